/*
 * Loads a text resource from the plugin bundle's templates folder once, at construction, and fills
 * in copies of it. compile replaces each $word$ placeholder with the String found under that word
 * in a Hashtable, leaving the stored source unchanged so it can be reused.
 */
package com.sap.rnz.payrollconfigurator.wizards;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

    private String source;

    public Template(String sourceFileName) throws IOException {
        StringBuffer buf = new StringBuffer();
        URL file = PayrollconfiguratorPlugin.getDefault().getBundle().getEntry("templates/" + sourceFileName);
        InputStream is = file.openStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = in.readLine();
        // Lines are rejoined with the platform separator, including after the last line, whatever
        // line endings the resource itself uses.
        String lineSep = System.getProperty("line.separator");
        while (line != null) {
            buf.append(line);
            buf.append(lineSep);
            line = in.readLine();
        }

        is.close();
        this.source = buf.toString(); 
    }
    
    // replaces every $name$ placeholder that has a String value in the given variables
    public String compile(Hashtable variables) {
        Pattern pattern = Pattern.compile("\\$(\\w+)\\$");
        Matcher matcher = pattern.matcher(this.source);
        
        StringBuffer buffer = new StringBuffer();
        
        while (matcher.find()) {
            String varName = matcher.group(1);
            Object value = variables.get(varName);
            if (value instanceof String) {
                // quoteReplacement keeps $ and \ in values literal. A placeholder skipped here is
                // copied verbatim by the next append call, so "$id$ $x$" with only id="90" yields
                // "90 $x$".
                matcher.appendReplacement(buffer, Matcher.quoteReplacement((String)value));
            }
        }
        
        matcher.appendTail(buffer);
        
        return buffer.toString();
    }
    
}
