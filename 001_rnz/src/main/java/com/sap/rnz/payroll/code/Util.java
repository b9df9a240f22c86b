/*
 * Static helpers for a code generator. normalizeJavaName turns names containing punctuation or
 * non-ASCII characters into Java identifiers, and javaName2AbapName reverses that mapping using
 * the same letter codes and 'h' hex escapes. sapHtmlToJavadoc turns HTML help text into Javadoc:
 * replaceHRRef first rewrites the custom HRREF anchors into {@link} tags whose targets come from
 * NameProvider, and the HTML table then cleans up the remaining markup. The other helpers convert
 * dates through one shared yyyyMMdd formatter, read and write files, escape XML, and double or
 * halve backslashes. getOutputWriter reads the public CHARSET field, so that field must be set
 * before any writer is created.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.text.SimpleDateFormat;
import com.sap.rnz.util.RandomAccessFileReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Holds static members only; the private constructor at the end stops instances from being
 * created.
 */
public final class Util {
    /**
     * When null, getOutputWriter falls back to FileWriter and the platform default encoding;
     * otherwise it is used as the charset name for OutputStreamWriter.
     */
    public static String CHARSET = null;
    /**
     * Matches one whitespace character; replaceHRRef uses it to turn each space in a link label
     * into &nbsp;.
     */
    private static final Pattern m_spaces_pattern = Pattern.compile("\\s");
    /**
     * Matches non-overlapping pairs of whitespace characters, so three spaces become one
     * &nbsp;&nbsp; followed by one plain space.
     */
    private static final Pattern m_2spaces_pattern = Pattern.compile("\\s\\s");

    /**
     * The regex matches one literal backslash; abapString2Java doubles each match.
     */
    private static final Pattern m_java_string_normilizer = Pattern.compile("\\\\");
    /**
     * Matches two literal backslashes in a row; javaString2Abap collapses each pair to one.
     */
    private static final Pattern m_abap_string_normilizer = Pattern.compile("\\\\\\\\"); //4 slashes

    /**
     * Parallel to m_html_replace_text: the pattern at index i is replaced by the text at index i,
     * and sapHtmlToJavadoc applies the pairs in array order.
     */
    private static final Pattern[] m_html_search_patterns;
    private static final String[] m_html_replace_text;
    /**
     * Shared by both date converters; it uses the default time zone as read when the class is
     * loaded.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", TimeZone.getDefault());

    static {
        // Order matters: H3 becomes "<br><b>" and <P> is lowercased before "<br>\s*<p>" runs, so
        // that rule can collapse a break that precedes a paragraph. Anchors still present after
        // replaceHRRef are replaced by a single space.
        String[][] data = {{ "<HTML>.*<BODY.*?>", "" },
                           { "\r\n", "\n" },
                           { "</BODY>\\s*</HTML>", "" },
                           { "<H3>", "<br><b>" },
                           { "</H3>", "</b>" },
                           { "<P>|<p>", "<p>" },
                           { "</P>|</p>", "</p>" },
                           { "<br>\\s*<p>", "<p>" },
                           { "<!--.*-->", "" },
                           { "<A [^>]*>|</A>", " "}};

        m_html_search_patterns = new Pattern[data.length];
        m_html_replace_text    = new String[data.length];

        for (int i = 0; i < data.length; i++) {
            // Each pattern is compiled once when the class loads and then reused for every
            // conversion.
            m_html_search_patterns[i] = Pattern.compile(data[i][0]);
            m_html_replace_text[i] = data[i][1];
        }
    }

    /**
     * Parses an eight-digit year, month and day string with the shared formatter; input that does
     * not parse raises ParseException.
     */
    public static Date convertStadardStringToDate(String date) throws ParseException {
        return df.parse(date);
    }
    public static String convertDateToStandardString(Date date) {
        return df.format(date);
    }

    /**
     * Replaces the pattern as literal text, not as a regex, scanning left to right without
     * overlaps; for example, replace("aaa", "aa", "b") finds "aa" at 0, appends "b", resumes at 2,
     * finds nothing more and appends "a", giving "ba".
     */
    public static String replace(String in, String pattern, String replacement) {
        StringBuffer ret = new StringBuffer(in.length());
        int j = 0;
        int i = in.indexOf(pattern, j);

        while (i != -1) {
            ret.append(in.substring(j, i));
            ret.append(replacement);

            j = i + pattern.length();
            i = in.indexOf(pattern, j);
        }

        // Copies whatever follows the last match, or the whole input when there was no match.
        ret.append(in.substring(j));

        return ret.toString();
    }

    /**
     * Returns text of xml node
     *
     * @param node - xml node
     * @return certain text 
     *
     */
    public static String getNodeValueText(Node node) {
        // Trims the result by default.
        return getNodeValueText(node, true);
    }

    /**
     * Returns text of xml node
     *
     * @param node - xml node
     * @param trim - if is true then resulting string will be trimmed
     * @return certain text
     *
     */
    public static String getNodeValueText(Node node, boolean trim) {
        // Concatenates only the direct Text children, which includes CDATA sections because they
        // are Text nodes; text nested inside child elements is skipped.
        StringBuffer buf = new StringBuffer();

        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Text) {
                buf.append(((Text)child).getData());
            }
        }

        if (trim) {
            return buf.toString().trim();
        }

        return buf.toString();
    }

    /**
     * Reverses normalizeJavaName: an underscore followed by a code letter becomes the punctuation
     * character that letter stands for, and an underscore followed by any other character is kept
     * as it is along with that character.
     */
    public static String javaName2AbapName(String name) {
        StringBuffer      sb = new StringBuffer();
        int               currentPos;
        StringCharacterIterator  it = new StringCharacterIterator(name);
        char              currentChar;

        currentChar = it.current();
        // currentPos is kept equal to the iterator's index so that the hex escape can be read with
        // substring.
        currentPos  = 0;

        while (currentChar != StringCharacterIterator.DONE) {
            if (currentChar == '_') {
                // Steps past the underscore so the switch below looks at the code letter.
                currentPos++;
                currentChar = it.next();

                switch (currentChar) {
                    case 'a':
                        sb.append('&');
                        break;
                    case 'b':
                        sb.append('\\');
                        break;
                    case 'c':
                        sb.append(')');
                        break;
                    case 'd':
                        sb.append('.');
                        break;
                    case 'e':
                        sb.append('=');
                        break;
                    case 'f':
                        sb.append('$');
                        break;
                    case 'g':
                        sb.append('>');
                        break;
                    case 'l':
                        sb.append('<');
                        break;
                    case 'm':
                        sb.append('-');
                        break;
                    case 'o':
                        sb.append('(');
                        break;
                    case 'p':
                        sb.append('+');
                        break;
                    case 'q':
                        sb.append('?');
                        break;
                    case 'r':
                        sb.append('*');
                        break;
                    case 's':
                        sb.append('/');
                        break;
                    case 't':
                        sb.append('%');
                        break;
                   case 'w':
                        sb.append(' ');
                        break;
                   case 'x':
                        sb.append('!');
                        break;
                    default:
                        sb.append('_');
                        sb.append(currentChar);
                        break;
                }
            } else if (currentChar == 'h') {
                        // Any 'h' starts an escape, and the four characters after it are parsed as
                        // one hexadecimal char; for "h0023x", "0023" gives '#', currentPos moves
                        // from 0 to 4, and the next step resumes at 'x'.
                        sb.append((char)Integer.parseInt(name.substring(currentPos + 1,currentPos + 5), 16));
                        currentPos += 4;
                        // skip the four hex digits just decoded
                        it.setIndex(currentPos);
            } else {
                sb.append(currentChar);
            }
            // Advancing here also steps past the code letter or the last hex digit, so currentPos
            // is bumped together with the iterator.
            currentChar = it.next();
            currentPos++;

        }

        return sb.toString();
    }

    /**
     * Non-strict: a leading digit or an empty result is left as it is.
     */
    public static String normalizeJavaName(String name) {
        return normalizeJavaName(name, false);
    }

    /**
     * In the replacement string each escaped pair stands for one literal backslash, so every
     * single backslash becomes two; for example, a\b becomes a\\b.
     */
    public static String abapString2Java(String name) {
        return m_java_string_normilizer.matcher(name).replaceAll("\\\\\\\\");
    }

    /**
     * Inverse of abapString2Java: each pair of backslashes becomes one.
     */
    public static String javaString2Abap(String name) {
        return m_abap_string_normilizer.matcher(name).replaceAll("\\\\");
    }

    /**
     * Punctuation becomes an underscore plus a code letter, and any character above 0x7F or not
     * valid in a Java identifier becomes 'h' plus hex digits; '#' (0x23) gives "h00" + "23" =
     * "h0023", and 0x20AC gives "h20ac".
     */
    public static String normalizeJavaName(String name, boolean strict) {
        StringBuffer      sb = new StringBuffer();
        char              currentChar;
        StringCharacterIterator  it = new StringCharacterIterator(name);

        for (currentChar = it.current(); currentChar != StringCharacterIterator.DONE; currentChar = it.next()) {
            switch (currentChar) {
                case '<':  sb.append("_l"); break;
                case '>':  sb.append("_g"); break;
                case '/':  sb.append("_s"); break;
                case '?':  sb.append("_q"); break;
                case '+':  sb.append("_p"); break;
                case '-':  sb.append("_m"); break;
                case '*':  sb.append("_r"); break;
                case '(':  sb.append("_o"); break;
                case ')':  sb.append("_c"); break;
                case '&':  sb.append("_a"); break;
                case '%':  sb.append("_t"); break;
                case '$':  sb.append("_f"); break;
                case '.':  sb.append("_d"); break;
                case ' ':  sb.append("_w"); break;
                case '=':  sb.append("_e"); break;
                case '!':  sb.append("_x"); break;
                case '\\': sb.append("_b"); break;
                default:
                   // OR-ing with 0x7F leaves 0x7F only for characters in the ASCII range, so every
                   // non-ASCII character takes the hex branch.
                   if ((currentChar | 0x7F) != 0x7F || !Character.isJavaIdentifierPart(currentChar)) {
                      if (currentChar <= 0xFF) {
                          sb.append("h00");
                      } else if (currentChar <= 0xFFF) {
                          sb.append("h0");
                      } else {
                          sb.append('h');
                      }
                      sb.append(Integer.toHexString(currentChar));
                   } else {
                       sb.append(currentChar);
                   }
            }
        }

        // Trailing underscores are removed, so "A_" becomes "A".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') {
            sb.setLength(sb.length() - 1);
        }

        // In strict mode, a leading underscore is added when the result is empty or starts with a
        // digit; "1A" becomes "_1A".
        if (strict && (sb.length() == 0 || Character.isDigit(sb.charAt(0)))) {
            sb.insert(0, '_');
        }

        return sb.toString();
    }

    /**
     * Returns i copies of c; zero gives an empty string, and a negative count makes the
     * StringBuffer constructor throw NegativeArraySizeException.
     */
    public static String fillString(int i, char c) {
       StringBuffer b = new StringBuffer(i);

       for (int j = 0; j < i; j++) {
           b.append(c);
       }

       return b.toString();
    }

    public static String getIdentation(int i) {
        // One tab per indentation level.
        return fillString(i, '\t');
    }

    //FIXME: look for an appropriate category of IDs (HR?)
    private static String replaceHRRef(String sapHelp, String country) {
        // Scans for anchors that open with the HRREF attribute. The four characters after the
        // quote select a link kind, and the text up to the next quote is the object name. Each
        // anchor, up to and including </A>, is replaced by a {@link} tag, or dropped when the kind
        // is unknown or parsing fails.
        if (isEmptyString(sapHelp)) {
           return "";
        }

        String id = "<A HRREF=\"";

        StringBuffer output = new StringBuffer();

        String classname = "";
        String name;
        String type;
        String text;
        String link = null;
        String pclass;
        String pvalue;
        String eclass;
        String evalue;

        int index_begin;
        int index_end;
        int last_index = 0;
        int index;

        index_begin = sapHelp.indexOf(id);

        while(index_begin >= 0) {
            // Copies the text before the anchor, turning double spaces into &nbsp; pairs.
            output.append(m_2spaces_pattern.matcher(sapHelp.substring(last_index, index_begin)).replaceAll("&nbsp;&nbsp;"));

            index_begin += id.length();
            index_end  = sapHelp.indexOf("</A>", index_begin);
            if (index_end == -1) {
                break;
            }

            try {
                // With HRREF="FUNCXYZ", the type is "FUNC" and the text is "XYZ".
                type  = sapHelp.substring(index_begin, index_begin + 4);
                index = sapHelp.indexOf('"', index_begin);
                text  = sapHelp.substring(index_begin + 4 , index).trim();

                // The class name prefix is used only by the FUNC, FUNT, OPEC and OPET links; "*"
                // gives "Common", "99" gives "Base", and anything else gives no prefix.
                if (country.equalsIgnoreCase("*")) {
                    classname = "Common";
                } else if (country.equalsIgnoreCase("99")) {
                    classname = "Base";
                } else {
                    classname = "";
                }

                name = normalizeJavaName(text);

                link = null;
                m_spaces_pattern.matcher(text).replaceAll("");

                if (type.equalsIgnoreCase(NameProvider.RULE.getHrCode())) {
                    link = NameProvider.RULE.getFullClassName() + name;
                    text = "Rule " + text;
                }
                else if (type.equalsIgnoreCase(NameProvider.SCHEMA.getHrCode()) ) {
                    link = NameProvider.SCHEMA.getFullClassName() + name;
                    text = "Schema " + text;
                }
                else if (type.equalsIgnoreCase("FUNC")) {
                    link = NameProvider.SCHEMA.getPackageName() + '.' + classname + NameProvider.SCHEMA.getClassName() + '#' + name;
                    text = "Function " + text;
                }
                else if (type.equalsIgnoreCase("FUNT")) {
                    link = NameProvider.SCHEMA_TM.getPackageName() + '.' + classname + NameProvider.SCHEMA.getClassName() + '#' + name;
                    text = "Function " + text;
                }
                else if (type.equalsIgnoreCase("OPEC")) {
                    link = NameProvider.RULE.getPackageName() + '.' + classname + NameProvider.RULE.getClassName() + '#' + name;
                    text = "Operation " + text;
                }
                else if (type.equalsIgnoreCase("OPET")) {
                    link = NameProvider.RULE_TM.getPackageName() + '.' + classname + NameProvider.RULE.getClassName() + '#' + name;
                    text = "Operation " + text;
                }
                else if (type.equalsIgnoreCase(NameProvider.PCLASS.getHrCode())) {
                    // Only the first two characters of the normalized name identify the class.
                    link = NameProvider.PCLASS.getFullClassName() + name.substring(0,2);
                    text = "Processing class " + text;
                }
                else if (type.equalsIgnoreCase(NameProvider.PCLASSVALUE.getHrCode())) {
                    // The first two characters are the class. The value sits at index 2 unless
                    // that character is a separator, in which case it is shifted one place: "01 5"
                    // gives class "01" and value "5".
                    pclass = text.substring(0, 2);

                    if (Character.isJavaIdentifierPart(text.charAt(2))) {
                        pvalue = normalizeJavaName(text.substring(2, 3), false);
                    } else {
                        pvalue = normalizeJavaName(text.substring(3, 4), false);
                    }

                    link = NameProvider.PCLASSVALUE.getFullClassName() + pclass + '#' + NameProvider.PCLASSVALUE.getValueName() + pvalue;
                    text = "Processing class " + pclass + " Value " + pvalue;
                }
                else if (type.equalsIgnoreCase(NameProvider.ECLASS.getHrCode())) {
                    link = NameProvider.ECLASS.getFullClassName() + name.substring(0,2);
                    text = "Evaluation class " + text;
                }
                else if (type.equalsIgnoreCase(NameProvider.ECLASSVALUE.getHrCode())) {
                    // The same split as the processing class value, but the value is two
                    // characters long: "01 AB" and "01AB" both give class "01" and value "AB".
                    eclass = text.substring(0, 2);

                    if (Character.isJavaIdentifierPart(text.charAt(2))) {
                        evalue = normalizeJavaName(text.substring(2, 4), false);
                    }
                    else {
                        evalue = normalizeJavaName(text.substring(3, 5), false);
                    }

                    link = NameProvider.ECLASSVALUE.getFullClassName() + eclass + '#' + NameProvider.ECLASSVALUE.getValueName() + evalue;
                    text = "Evaluation class " + eclass + " Value " + evalue;
                }

                if (link != null) {
                    output.append("{@link " + link + " " + m_spaces_pattern.matcher(text).replaceAll("&nbsp;") + "}");
                }
            }
            catch(Throwable e) {
            }

            // Resumes after the four characters of "</A>".
            last_index = index_end + 4;
            index_begin = sapHelp.indexOf(id, index_end);

        }

        // last_index stays 0 when no anchor was completed, and then the built output is discarded
        // and the original text is kept.
        if (last_index != 0) {
           output.append(sapHelp.substring(last_index));
           sapHelp = output.toString();
        }

        // Applied again to the whole result; the &nbsp; entities already inserted contain no
        // whitespace, so they are not changed.
        return m_2spaces_pattern.matcher(sapHelp).replaceAll("&nbsp;&nbsp;");
    }


    /**
     * Writes a Javadoc block; for null or empty help it writes only the opening and closing lines.
     */
    public static final void printHelp(PrintWriter out, String help) {
        out.println("/**");

        if (!isEmptyString(help)) {
            out.println(help);
        }

        out.println("*/");
    }

    public static final String sapHtmlToJavadoc(String sapHelp, String country) {
        if (isEmptyString(sapHelp)) {
            return "";
        }

        // HRREF anchors must be converted before the table runs, because the table's anchor rule
        // would otherwise replace them with plain spaces.
        String help = replaceHRRef(sapHelp, country);

        for (int i = 0; i < m_html_search_patterns.length; i++) {
            help = m_html_search_patterns[i].matcher(help).replaceAll(m_html_replace_text[i]);
        }

        return help.trim();
    }

    /**
     * Appends the platform line separator after every line, including the last one, so non-empty
     * content always ends with a separator.
     */
    public static final String readTextFile(String fileName) throws FileNotFoundException, IOException {
        RandomAccessFileReader input   = null;
        String                 line    = null;
        StringBuffer           contents = new StringBuffer();

        input = new RandomAccessFileReader(fileName, "r", 1024);

        try {
            while ((line = input.readLine()) != null) {
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
        }
        finally {
            // Closing in finally releases the file even when readLine throws; if the constructor
            // itself throws, there is nothing to close.
            input.close();
        }

        return contents.toString();
    }

    public static boolean isEmptyString(String value) {
       if (value == null || value.length() == 0) {
           return true;
       }

       return false;
    }

    /**
     * trim() also removes control characters at or below a space, so strings made only of such
     * characters count as empty too.
     */
    public static boolean isEmptyStringOrSpaces(String value) {
        if (value == null || value.length() == 0 || value.trim().length() == 0) {
            return true;
        }

        return false;
     }

    /**
     * Only 'T' or 't' selects time management; every other character, including unknown ones,
     * selects payroll.
     */
    public static final String getPackageByType(char type) {
        switch (type) {
            case 'T':
            case 't':
                return "timemanagement";
            default:
                return "payroll";
        }
    }

    public static final boolean isPayrollObject(char type) {
        if (type == 'C' || type == 'c') {
            return true;
        }

        return false;
    }

    /**
     * Index i holds the four-bit binary form of hex digit i.
     */
    private final static String[] hex2bit_convert =
        {"0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111",
         "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111"};

    public static String hex2Bit(String value) {
        StringBuffer result = new StringBuffer();
        int i;

        for (i = 0; i < value.length() ; i++) {
            // Each hex digit is expanded on its own, so "A3" becomes "1010" followed by "0011"; a
            // non-hex character makes parseInt throw NumberFormatException.
            result.append(hex2bit_convert[Integer.parseInt(value.substring(i, i+1),16)]);
        }

        return result.toString();
    }

    /**
     * Creates or overwrites path/file. The writer is buffered, so the caller must flush or close
     * it for the content to reach the file.
     */
    public static PrintWriter getOutputWriter(String path, String file) throws IOException {
      if (CHARSET != null) {
          return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path + File.separator+ file),CHARSET)));
      }
      else {
         return new PrintWriter(new BufferedWriter(new FileWriter(path + File.separator+ file)));
      }
    }

    public static String getJavaErrorLine(String message) {
        return "//FIXME: " + message;
    }

    public static String stringToXML( String in )
    {
      // Null becomes an empty string rather than an error.
      if( in == null ) return "";

      // The first pass counts the characters to escape and the extra length each one adds: for
      // example, '<' grows from 1 to 4 characters ("&lt;"), which adds 3.
      int inCount = 0, i, addChar = 0;
      for( i = 0 ; i < in.length() ; i++ ) {
        switch( in.charAt( i ) ) {
          case '<':  inCount++; addChar += 3; break;
          case '>':  inCount++; addChar += 3; break;
          case '&':  inCount++; addChar += 4; break;
          case '\t': inCount++; addChar += 5; break;
          case '"':  inCount++; addChar += 5; break;
        }
      }
      // When nothing needs escaping, the input is returned as it is; otherwise the buffer is sized
      // exactly, so "a<b" gets capacity 3 + 3 = 6, which fits "a&lt;b".
      if( inCount > 0 ) {
        StringBuffer strBuf = new StringBuffer( in.length()+addChar );
        for( i = 0 ; i < in.length() ; i++ ) {
          char ch = in.charAt( i );
          switch( ch ) {
            case '<':  strBuf.append("&lt;"); break;
            case '>':  strBuf.append("&gt;"); break;
            case '&':  strBuf.append("&amp;"); break;
            case '\t': strBuf.append("&#x09;"); break;
            case '"':  strBuf.append("&quot;"); break;
            default:   strBuf.append(in.charAt(i));
          }
        }
        return strBuf.toString();
      } else {
        return in;
      }
    }

    private Util() {

    }



}
