/*
 * Turns a Java class that describes one wage type into rows for the R/3 system and sends them
 * there through R3Functions. The class is walked through the Eclipse JDT syntax tree. parse checks
 * the class name against the "id" field and takes the description from the project's resource map.
 * Each nested type extending Configuration goes to parseConfig, which builds one row of column
 * values, plus one row per average, from its fields and from nested valuation and average types.
 * The rows are kept in m_cofigurations. commitCreate and commitUpdate run the inherited generate
 * and then commitToR3, which sends nothing if any warning has been recorded.
 */
package com.sap.rnz.javatopayroll.core;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.code.Attributes;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.util.Logger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class R3WageTypeGenerator  extends R3CodeGenerator{
    /**
     * Matches a path ending in a "src.config" directory, then "wagetypes", then
     * "WageType<name>.java" with one optional trailing character. Each separator may be a slash, a
     * backslash or a pipe. Group 1 holds the part after "WageType", e.g. "1A2B" from
     * ".../src.config/wagetypes/WageType1A2B.java".
     */
    private static final Pattern file_name_pattern = Pattern.compile(".*[\\\\|/]src[.]config[\\\\|/]wagetypes[\\\\|/]WageType(.*)[.]java.?");
    private static final String WAGETYPE_PREFIX = NameProvider.WAGETYPE.getClassName();
    private static final String WAGETYPE_CONFIG_PREFIX = "CONFIG_";
    private static final String START_DATE = "START_DATE";
    private static final String END_DATE = "END_DATE";
    private static final String ATTRIBUTE_VALUE = "Value";
    /**
     * Serves both as the prefix of the cumulation field names and as the key of the packed
     * cumulation column.
     */
    private static final String CUMULATION = "KUMUL";

    private static final String VALUATION = "ValuationBase";
    /**
     * The only accepted names of nested valuation types. Their first two letters prefix the three
     * output columns, so "GVALA" yields "GVBLA", "GVALA" and "GVPRO".
     */
    private static final String[] VALUATION_NAMES = new String []{"GVALA", "FZALA", "PZALA" };
    private static final String VALUATION_WAGE_TYPE = "NAME";
    private static final String VALUATION_TYPE = "TYPE";
    private static final String VALUATION_PERCENT = "PERCENT";

    private static final String AVERAGE = "AverageBase";
    private static final String AVERAGE_WAGE_TYPE = "NAME";
    /**
     * Positions in Average.values and in AVERAGE_PERCENT, so a field named "RATE" is stored at
     * values[1].
     */
    private static final int AVERAGE_AMOUNT = 0;
    private static final int AVERAGE_RATE = 1;
    private static final int AVERAGE_NUMBER = 2;
    private static final String []AVERAGE_PERCENT = new String [] {"AMOUNT", "RATE", "NUMBER"};

    /**
     * Fixed slot counts. They give a 100-character VKLAS column, 40 evaluation slots (two blanks
     * each by default) and 96 cumulation bits packed into 24 hex digits.
     */
    private static final int MAX_PROCESSING_CLASS = 100;
    private static final int MAX_EVALUATION_CLASS = 40;
    private static final int MAX_CUMULATION = 96;


    /**
     * Collects one nested valuation type. It is kept only if all four fields were set.
     */
    protected static final class Valuation {
        private String name;
        private String wagetype;
        private String type;
        private String percent;

        private boolean isComplete()
        {
            if (percent == null || type == null || wagetype == null || name == null) return false;
            return true;
        }
    }

    /**
     * Collects one nested average type. It is complete with a base wage type and at least one of
     * amount, rate or number.
     */
    protected static final class Average {
        private Double [] values = new Double[AVERAGE_PERCENT.length];
        private String wagetype;

        private boolean isComplete()
        {
            if (wagetype == null || (values[AVERAGE_AMOUNT] == null && values[AVERAGE_RATE] == null
                    && values[AVERAGE_NUMBER] == null)) return false;
            return true;
        }
    }

    private String m_wagetype = null;
    private String m_description = null;
    private String m_short_description = null;

    /**
     * Filled by parseConfig with one entry per accepted configuration. Read by commitToR3.
     */
    private List m_cofigurations = new Vector();


    /**
     * data is one row keyed by column name; averages_data holds one map per average of that
     * configuration.
     */
    protected static final class Configuration {
        protected Map data = new HashMap();
        protected List averages_data = new Vector();

    }

    public R3WageTypeGenerator(ProjectEnvironment projectEnvironment, R3Functions r3func, boolean checkMode)
    {
        super(projectEnvironment, r3func, checkMode);
    }

    public R3WageTypeGenerator(IProject project) {
        super(project);
    }

    @Override
    protected void init() {
        // resolveNameValue resolves named constants through their bindings, and JDT yields no
        // bindings unless this is requested before parsing.
        parser.setResolveBindings(true);
    }


    @Override
    public boolean commitUpdate(ICompilationUnit element) {
        // The same parse-and-send path serves create and update; the flag decides whether the wage
        // type is created first.
        generate(element);
        return commitToR3(false);
    }

    @Override
    public boolean commitCreate (ICompilationUnit element) {
        generate(element);
        return commitToR3(true);
    }

    @Override
    public boolean commitDelete (String element) {
        try {
            // The element is a file path, so getAbapName validates it. Any failure, including a
            // bad path, is logged and rethrown unchecked, so this method never returns false.
            m_wagetype = getAbapName(element);
            String country = getProjectEnvironment().getCountryCode();
            getR3Functions().deleteWageType(country, m_wagetype, isCheckMode());
        }
        catch (Exception e) {
            Logger.getDefault().error(null, e);
            throw new RuntimeException("Unable to delete wagetype", e);
        }
        return true;
    }

    @Override
    public String getAbapName(Object element)
    {
        String name = null;
        if (element instanceof String)
        {
            // A path must match the pattern in full, and the converted name must be exactly four
            // characters, or an exception is thrown.
            Matcher m = file_name_pattern.matcher((String)element);
            if (!m.matches()) throw new RuntimeException("Incorrect name format:"+ element);
            name = Util.javaName2AbapName(m.group(1));
            if (Util.isEmptyStringOrSpaces(name) || name.length()!=4)
                throw new RuntimeException("Incorrect name format:"+ element);
        }
        else if(element instanceof ICompilationUnit)
        {
            try{
                // Uses the first type of the compilation unit. A JavaModelException, or any
                // element of another kind, gives null.
                name = NameProvider.WAGETYPE.getAbapName(((ICompilationUnit)element).getTypes()[0].getFullyQualifiedName());
            }
            catch (JavaModelException e) {
                return null;
            }
        }
        return name;
    }

    @Override
    protected void parse(TypeDeclaration type) {
       super.parse(type);
       
       String wageTypeNameFromClass = type.getName().getFullyQualifiedName();
       
       // The class name must begin with the wage type prefix. The rest, converted to its ABAP
       // form, is the expected wage type name.
       if (!wageTypeNameFromClass.startsWith(WAGETYPE_PREFIX))
            throw new RuntimeException("Unable to extract wage type name from "+"\""+wageTypeNameFromClass+"\"");
       wageTypeNameFromClass = Util.javaName2AbapName(wageTypeNameFromClass.substring(WAGETYPE_PREFIX.length()));
       
       // Looks up the resource entry for that name and takes its "name" attribute as the
       // description.
       m_description = (String)((ResourceEnvironment)getProjectEnvironment().getResourceMap(ResourceEnvironment.WAGETYPE).get(wageTypeNameFromClass)).get("name");
       // strip the leading " - " separator or the wage type name from the description
       int index = 0;
       // Whichever of the two is found later wins. For "1A2B - Basic pay", name_index is 0 and
       // dash_index 4, so index is 7, giving "Basic pay". For "1A2B Basic pay" there is no dash,
       // so index is 0+4 and " Basic pay" keeps its leading space. If neither is found, both are
       // -1 and nothing is cut.
       int dash_index = m_description.indexOf(" - ");
       int name_index = m_description.indexOf(wageTypeNameFromClass);
       if (dash_index > name_index) index = dash_index + 3;
       else if (name_index > dash_index) index = name_index + 4;
       m_description = m_description.substring(index);
       // The short description is the same text as the long one.
       m_short_description = m_description;

       FieldDeclaration fields[] = type.getFields();

       for (int i = 0; i < fields.length; i++)
       {
          for (int j = 0; j < fields[i].fragments().size(); j++)
          {
              VariableDeclarationFragment fragment = (VariableDeclarationFragment)fields[i].fragments().get(j);
              // Only "id" is read, and its initializer must be a string literal; every other field
              // only raises a warning.
              if (fragment.getName().getFullyQualifiedName().equals("id")) {
                  m_wagetype = (((StringLiteral)fragment.getInitializer()).getLiteralValue());
              }
              else
              {
                  addWarning("Unhandled declaration", fragment.toString());
              }
          }
       }
       // The literal id must equal the name derived from the class name, so renaming one without
       // the other fails here.
       if (!wageTypeNameFromClass.equals(m_wagetype))
       {
            throw new RuntimeException("Wagetype name mismatch: \""+m_wagetype+"\" and \""+wageTypeNameFromClass+"\"");
       }

       TypeDeclaration types[] = type.getTypes();
       for (int i = 0; i < types.length; i++)
       {
            // The superclass is matched by the name as written in source, so only the plain name
            // "Configuration" is recognised.
            if (types[i].getSuperclass().getFullyQualifiedName().equals("Configuration"))
            {
              parseConfig(types[i]);
            }
       }
       
    }


    private void parseConfig(TypeDeclaration type)
    {
        String datePeriodFromClass =type.getName().toString();
        // A missing prefix only warns; the first seven characters are cut off anyway. The
        // remainder must later equal END_DATE.
        if (!datePeriodFromClass.startsWith(WAGETYPE_CONFIG_PREFIX))
        {
            addWarning("Incorrect configuration specification", type.toString());
        }
        datePeriodFromClass = datePeriodFromClass.substring(WAGETYPE_CONFIG_PREFIX.length());
        Configuration config = new Configuration();
        String start_date = null;
        String end_date = null;
        // Defaults fill every slot so the joined columns keep a fixed width: a blank per
        // processing class, two blanks per evaluation class and no cumulation bit.
        char processingClasses [] = new char [MAX_PROCESSING_CLASS];
        String evaluationClasses [] = new String [MAX_EVALUATION_CLASS];
        boolean cumulations [] = new boolean [MAX_CUMULATION];
        List averages = new Vector();
        List valuations = new Vector();

        //initializing
        for (int i = 0; i < processingClasses.length; i++)
        {
             processingClasses[i] = ' ';
        }
        for (int i = 0; i < evaluationClasses.length; i++)
        {
            evaluationClasses[i] = "  ";
        }
        for (int i = 0; i < cumulations.length; i++)
        {
           cumulations[i] = false;
        }

       FieldDeclaration fields[] = type.getFields();

       for (int i = 0; i < fields.length; i++)
       {
          for (int j = 0; j < fields[i].fragments().size(); j++)
          {
              VariableDeclarationFragment fragment = (VariableDeclarationFragment)fields[i].fragments().get(j);

              String fragmentName = fragment.getName().getFullyQualifiedName();
              if (fragmentName.equals(START_DATE)) {
                  Expression ex = fragment.getInitializer();
                  start_date = ((StringLiteral)ex).getLiteralValue();
              }
              else if (fragmentName.equals(END_DATE)) {
                  end_date = ((StringLiteral)fragment.getInitializer()).getLiteralValue();
              }
              else if (fragmentName.startsWith(NameProvider.PCLASS.getClassName())) {
                  // The slot comes from the matching two-digit suffixes, so a field and qualifier
                  // both ending in 05 fill position 4. The first character of the attribute value
                  // is stored.
                  processingClasses[this.getAttributeIndex(fragment)] = (getAttributeValue(fragment)).charAt(0);
              }
              else if (fragmentName.startsWith(NameProvider.ECLASS.getClassName())) {
                  evaluationClasses[this.getAttributeIndex(fragment)] = getAttributeValue(fragment);
              }
              else if (fragmentName.startsWith(CUMULATION)) {
                  // A field "KUMUL3" sets cumulations[2]. A suffix outside 1 to 96, or one that is
                  // not a number, throws.
                  cumulations[(Integer.parseInt(fragmentName.substring(CUMULATION.length())) - 1)] = true;
              }
              else
              {
                  addWarning("Unhandled declaration", fragment.toString());
              }
          }
       }
       // Both dates must be present, and the class name suffix must match END_DATE. START_DATE is
       // not compared with anything.
       if (start_date == null || end_date == null || !datePeriodFromClass.equals(end_date))
       {
           throw new RuntimeException("Configuration date range mismatch: \""+datePeriodFromClass+
                "\" and \""+end_date+"\"");
       }
       
       // Nested types become averages or valuations. Incomplete ones come back as null and are
       // left out, having already raised a warning.
       TypeDeclaration types[] = type.getTypes();
       for (int i = 0; i < types.length; i++)
       {
            String superClassName = types[i].getSuperclass().getFullyQualifiedName();
            if (superClassName.equals(AVERAGE))
            {
                Average tmp = parseAverage(types[i]);
                if (tmp != null)  averages.add(tmp);
            }
            else if (superClassName.equals(VALUATION))
            {
               Valuation tmp = parseValuation(types[i]);
               if (tmp != null) valuations.add(tmp);
            }
            else
            {
                addWarning("Unhandled declaration", types[i].toString());
            }
       }

        // Every row of this configuration carries the wage type and its validity period.
        config.data.put("LGART", m_wagetype);
        config.data.put("BEGDA", start_date);
        config.data.put("ENDDA", end_date);

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < processingClasses.length; i++)
        {
            result.append(processingClasses[i]);
        }
        // Slot i of the processing classes is character i of VKLAS.
        config.data.put("VKLAS", result.toString());

        result.setLength(0);

         for (int i = 0; i < evaluationClasses.length; i++)
         {
            result.append(evaluationClasses[i]);
         }

        // Slots are joined in order. With the defaults each takes two characters, giving 80 in
        // all.
        config.data.put("AKLAS", result.toString());

        // the leading 0xF keeps leading zero digits in the hex string and is cut off afterwards
        BigInteger kumul = new BigInteger("15");
        BigInteger one = new BigInteger("1");
        // Each step shifts in one bit, so cumulations[0] lands in the most significant position
        // after the marker. With only KUMUL1 set, the hex string is "f8" followed by 23 zeros, and
        // the stored value is "8" followed by 23 zeros.
        for (int i = 0; i < cumulations.length; i++)
        {
           kumul = kumul.shiftLeft(1);
           if (cumulations[i]) kumul = kumul.add(one);
        }
        // 4 marker bits plus 96 bits make 25 hex digits. substring(1, 25) drops the marker digit
        // and keeps 24.
        config.data.put("KUMUL",
                kumul.toString(16).substring(1,cumulations.length/4 + 1));

        // Each valuation adds three columns under its two-letter prefix. Two valuations with the
        // same prefix would overwrite each other's columns.
        Iterator it = valuations.iterator();
        while (it.hasNext())
        {
           Valuation valuation = (Valuation)it.next();
           config.data.put(valuation.name+"BLA",
                    valuation.type);
           config.data.put(valuation.name+"ALA",
                    valuation.wagetype);
           config.data.put(valuation.name+"PRO",
                    valuation.percent);
        }
        // Each average becomes its own row. A component that is present gets flag "X" with its
        // value; a missing one gets a blank flag and 100.0.
        Iterator ait = averages.iterator();
        while (ait.hasNext())
        {
            Average average = (Average)ait.next();
            Map avg = new HashMap();
            avg.put("LGART", m_wagetype);
            avg.put("BEGDA", start_date);
            avg.put("ENDDA", end_date);
            avg.put("AVBASE", average.wagetype);
            avg.put("USE_RTE",
                    average.values[AVERAGE_RATE] != null? "X" : " ");
            avg.put("PERCENT_RTE",
                    average.values[AVERAGE_RATE] != null? average.values[AVERAGE_RATE] : 100.0);
            avg.put("USE_NUM",
                    average.values[AVERAGE_NUMBER] != null? "X" : " ");
            avg.put("PERCENT_NUM",
                    average.values[AVERAGE_NUMBER] != null ? average.values[AVERAGE_NUMBER] : 100.0);
            avg.put("USE_AMT",
                    average.values[AVERAGE_AMOUNT] != null ? "X" : " ");
            avg.put("PERCENT_AMT",
                    average.values[AVERAGE_AMOUNT] != null ? average.values[AVERAGE_AMOUNT] : 100.0);

            config.averages_data.add(avg);
        }
        // Appends to the instance list that commitToR3 later reads in order.
        m_cofigurations.add(config);
    }


    /**
     * NAME gives the base wage type. AMOUNT, RATE and NUMBER are read as text and parsed as
     * doubles; any other field only warns.
     */
    private Average parseAverage(TypeDeclaration type)
    {
        Average average = new Average();
        FieldDeclaration fields[] = type.getFields();
       for (int i = 0; i < fields.length; i++)
       {
          for (int j = 0; j < fields[i].fragments().size(); j++)
          {
              VariableDeclarationFragment fragment = (VariableDeclarationFragment)fields[i].fragments().get(j);

              String fragmentName = fragment.getName().getFullyQualifiedName();
              if (fragmentName.equals(AVERAGE_WAGE_TYPE)) {
                  average.wagetype = getWageType(fragment.getInitializer());
               }
              else {
                  int k;
                  for (k = 0; k < AVERAGE_PERCENT.length; k++)
                  {
                      if (fragmentName.equals(AVERAGE_PERCENT[k])){
                           average.values[k] = Double.valueOf(resolveNameValue(fragment.getInitializer()));
                           break;}
                  }
                  // k reaches the array length only when the loop found no matching name.
                  if (k == AVERAGE_PERCENT.length)
                  addWarning("Unhandled average declaration", fragment.toString());
              }
          }
       }
        // An incomplete average is dropped as null after a warning.
        if (!average.isComplete()){
             addWarning("Incomplete average declaration", type.toString());
             average = null;
        }
       return average;
    }


    /**
     * The nested type's own name must be one of VALUATION_NAMES, or it is rejected with a warning
     * before any field is read.
     */
    private Valuation parseValuation(TypeDeclaration type)
    {
        Valuation valuation = null;

       for (int i = 0; i < VALUATION_NAMES.length; i++)
       {
          if (type.getName().toString().equals(VALUATION_NAMES[i]))
          {
             valuation = new Valuation();
             valuation.name = VALUATION_NAMES[i].substring(0,2);
             break;
          }
       }
       if (valuation == null)
       {
             addWarning ("Unknown valuation: ", type.toString());
             return null;
       }

       FieldDeclaration fields[] = type.getFields();
       for (int i = 0; i < fields.length; i++)
       {
          for (int j = 0; j < fields[i].fragments().size(); j++)
          {
              VariableDeclarationFragment fragment = (VariableDeclarationFragment)fields[i].fragments().get(j);

              String fragmentName = fragment.getName().getFullyQualifiedName();
              if (fragmentName.equals(VALUATION_WAGE_TYPE)) {
                  valuation.wagetype = getWageType(fragment.getInitializer());
              }
              else if (fragmentName.equals(VALUATION_TYPE)) {
                  // The whole fragment text is first tried as a wage type reference. If that
                  // yields a four-character name "/0" followed by two digits, e.g. "/012", the
                  // type is "12". Otherwise the initializer's value is used.
                  valuation.type = null;
                  String wagetype;
                  if (((wagetype = NameProvider.WAGETYPE.getAbapName(fragment.toString())) != null) &&
                      (wagetype.length() == 4) && (wagetype.startsWith("/0")) && Character.isDigit(wagetype.charAt(2))
                       && Character.isDigit(wagetype.charAt(3)))
                       valuation.type = wagetype.substring(2);
                  if (valuation.type == null)
                      valuation.type = resolveNameValue(fragment.getInitializer());
              }
              else if (fragmentName.startsWith(VALUATION_PERCENT)) {
                  // Any field starting with PERCENT sets the percentage; if several do, the last
                  // one read wins.
                  valuation.percent= resolveNameValue(fragment.getInitializer());
              }
              else
              {
                  addWarning("Unhandled valuation declaration", fragment.toString());
              }
          }
       }

      if (!valuation.isComplete()){
             addWarning("Incomplete valuation declaration", type.toString());
             valuation = null;
      }
       return valuation;
    }



    /**
     * The initializer must be a qualified name. Its last segment, minus the leading five
     * characters of "Value", is converted to its ABAP form.
     */
    private String getAttributeValue(VariableDeclarationFragment fragment)
    {
        return (Util.javaName2AbapName(((QualifiedName)fragment.getInitializer()).getName().toString().substring(ATTRIBUTE_VALUE.length())));
    }

    /**
     * Both the qualifier and the field name must end in the same two digits, which becomes a
     * zero-based slot. Text that is not a number makes parseInt throw.
     */
    private int getAttributeIndex(VariableDeclarationFragment fragment)
    {
        String qualifier = ((QualifiedName)fragment.getInitializer()).getQualifier().toString();
        int index =  Integer.parseInt(qualifier.substring(qualifier.length() - 2));
        String varName = fragment.getName().getFullyQualifiedName();
        if (Integer.parseInt(varName.substring(varName.length() - 2)) != index)
            throw new RuntimeException("Index mismatch: " + fragment.toString());
        return (index - 1); // numbering starts from zero
    }

    /**
     * For an initializer A.B.C, checks C first, then B, moving left until a segment starts with
     * the wage type prefix. That segment, without the prefix, is converted and returned.
     */
    private String getWageType(Expression expression) {
        while (expression != null)
        {
            if (((QualifiedName)expression).getName().toString().startsWith(WAGETYPE_PREFIX)) break;
            expression = ((QualifiedName)expression).getQualifier();
        }
        if (expression != null)
            return Util.javaName2AbapName(((QualifiedName)expression).getName().toString().substring(WAGETYPE_PREFIX.length()));
        return null;
    }

    /**
     * A string literal gives its value. A number literal gives its token exactly as written, e.g.
     * "50.0". A name gives the constant value of the variable it binds to. Anything else warns and
     * returns null.
     */
    private String resolveNameValue(Expression initializer)
    {
       if (initializer instanceof StringLiteral)
           return ((StringLiteral)initializer).getLiteralValue();
       else if (initializer instanceof NumberLiteral)
           return ((NumberLiteral)initializer).getToken();
       else if (initializer instanceof Name)
       {
           IBinding binding = (((Name)initializer).resolveBinding());
           if (binding.getKind() == IBinding.VARIABLE)
           {
               return ((IVariableBinding)binding).getConstantValue().toString();
           }
       }
       addWarning("Unable to resolve value", initializer.toString());
       return null;
    }

    private boolean commitToR3 (boolean create)
    {
        // Any warning recorded so far, from parsing or elsewhere, stops the commit before anything
        // is sent.
        if (getWarnings() != null) return false;

        // Rows from all configurations are flattened into two lists, keeping configuration order.
        List wagetype_data = new Vector();
        List wagetype_avg_data = new Vector();
        Iterator it = m_cofigurations.iterator();
        while (it.hasNext())
        {
            Configuration config = (Configuration)it.next();
            wagetype_data.add(config.data);
            wagetype_avg_data.addAll(config.averages_data);
        }
        try
        {
            String language = getProjectEnvironment().getClientEnvironment().getLanguage();
            String country = (getProjectEnvironment().getCountryCode().toUpperCase());
            if (create)
            {
               // Creation needs the model wage type recorded in the resource entry; without it
               // creation is refused with a warning.
               ResourceEnvironment env = (ResourceEnvironment)getProjectEnvironment().getResourceMap(ResourceEnvironment.WAGETYPE).get(m_wagetype);
               String modelwt = (String)env.get(Attributes.COPIEDFROM_SOURCE);
               if (modelwt == null)
               {
                   addWarning("Wagetype creation", "unable to retrieve base wagetype");
                   return false;
               }
               getR3Functions().createWageType(country, language, m_wagetype, modelwt, m_description,
                                                m_short_description, isCheckMode());
            }
            // Runs after the optional creation, so on create the new wage type exists before its
            // rows are written.
            getR3Functions().setWageTypes(country, wagetype_data, wagetype_avg_data, false);
        }
        catch (Exception e)
        {
            // Backend errors are logged and turned into a warning, so the caller gets false
            // instead of an exception.
            Logger.getDefault().warning(null, e);
            addWarning("Unable to save wagetype", e.getMessage());
            return false;
        }

       return true;
    }

    @Override
    public String getHrType ()
    {
        // Reports the HR object code the NameProvider keeps for wage types.
        return NameProvider.WAGETYPE.getHrCode();
    }

}
