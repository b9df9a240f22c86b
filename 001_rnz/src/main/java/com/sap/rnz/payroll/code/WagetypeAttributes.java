package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class processes wagetype characteristics and creates corresponding java classes.
 * 
 *
 */
public class WagetypeAttributes {

    /**
     * The valid values for a Attribute.
     *
     */
    protected static class AttributeValue extends BaseDataElement {
        
        /**
         * Instance constructor.
         * 
         * @param value Value name value, it may be empty string.
         * @param comment Value comment.
         * @param is_active True is this is real attribute value, false if the value is depricated.
         */
        protected AttributeValue(String value, String comment, boolean is_active) {
            super(value, comment, is_active);
        }

        
        /**
         * This method will write the xml representation of this attribute value.  
         * @param out Output stream to which the information will be exported.
         * @param country Country instance that is being processed.
         * @param name Attribute name (processing class name or evaluation class name).
         * @param naming Name for PCLASSVALUE or ECLASSVALUE.
         */
        protected void toXml(PrintWriter out, Country country, String name, NameProvider.NAME2 naming) {
            out.print("<");
            out.print(naming.getClassName());
            out.print("value id=\"");
            // The id joins the attribute and value names with a dot, e.g. "A" and "1" give "A.1".
            out.print(XmlGenerator.getPcvId(country.getCountryName(), name + "." + m_name));
            out.print("\" ");
            out.print(naming.getClassName());
            out.print("=\"");
            out.print(name);
            out.print("\" value=\"");
            out.print(m_name);
            out.println("\">");
            
            // The base element writes its own content between the opening and closing tags.
            toXml(out, country);
            
            out.print("</");
            out.print(naming.getClassName());
            out.println("value>");
        }


        /**
         * This method will generate java classes with given procesing classes and evaluation classes for this wagetype attributes.
         * 
         * @param out Ouput stream to print the java content.
         * @param country Country instance.
         * @param pcName Processing class name.
         * @param naming Either PCLASSVALUE or ECLASSVALUE name.
         */
        protected void toJava(PrintWriter out, Country country, String pcName, NameProvider.NAME2 naming) {
            
            String help = null;
            // Help is requested only for active values whose name is not blank, keyed by the
            // attribute name directly followed by the value, e.g. "A" and "1" give "A1".
            if (m_is_active && !Util.isEmptyStringOrSpaces(m_name)) {
                help = country.getHelpCache().provideHelp(naming.getHrCode(), pcName + m_name);
            }
           
            super.toJava(out, "\t", help);
            out.print("\tpublic final static ");
            // A processing class value is emitted as a char literal, so its name must be exactly
            // one character or the generated source will not compile; evaluation class values are
            // emitted as strings of any length.
            if (naming == NameProvider.PCLASSVALUE) {
                out.print("char Value");
                out.print(Util.normalizeJavaName(m_name));
                out.print(" = '");
                out.print(m_name);
                out.println("';");
            } else {
                out.print("String Value");
                out.print(Util.normalizeJavaName(m_name));
                out.print(" = \"");
                out.print(m_name);
                out.println("\";");
            }
        }
    }
    
    /**
     * The Attribute (processing class or evaluation class definition).
     *
     */
    protected static class Attribute extends BaseDataElement {
        
        /** Attribute values for this processing/evaluation class. */
        protected Map<String, AttributeValue> m_values = new TreeMap<String, AttributeValue>();
        
        /**
         * Instance constructor.
         *
         * @param name Attribute name.
         * @param comment Attribute comment.
         * @param is_active True is this is real attribtue, false if the attribute is depricated.
         */
        protected Attribute(String name, String comment, boolean is_active) {
            super(name, comment, is_active);
        }
        
        /**
         * Creates xml representation.
         *
         * @param out Output stream.
         * @param country Country.
         * @param naming Naming (PCLASS or ECLASS).
         * @param childNaming Naming of the content (PCLASSVALUE or ECLASSVALUE).
         */
        protected void toXml(PrintWriter out, Country country, NameProvider.NAME naming, NameProvider.NAME2 childNaming) {
            
            out.print("<");
            out.print(naming.getClassName());
            out.print(" id=\"");
            out.print(XmlGenerator.getPrclId(country.getCountryName(), m_name));
            out.print("\" country=\"");
            // The country is written through its string form.
            out.print(country);
            out.print("\" value=\"");
            out.print(m_name);
            out.println("\">");
            
            super.toXml(out, country);
            
            out.print("<");
            out.print(naming.getClassName());
            out.println("values>");
            
            // Values are emitted in the sorted order of their names.
            Iterator valueIt = m_values.values().iterator();
            while (valueIt.hasNext()) {
                AttributeValue attributeValue = (AttributeValue) valueIt.next();
                attributeValue.toXml(out, country, m_name, childNaming);
            }
            
            out.print("</");
            out.print(naming.getClassName());
            out.println("values>");

            out.print("</");
            out.print(naming.getClassName());
            out.println(">");
        }
        
        /**
         * Creates corresponding java files.
         *
         * @param out Output stream.
         * @param country Country.
         * @param naming Naming (PCLASS or ECLASS).
         * @param childNaming Naming of the content (PCLASSVALUE or ECLASS VALUE).
         */
        protected void toJava(PrintWriter out, Country country,NameProvider.NAME naming, NameProvider.NAME2 childNaming) {
        	m_attributes.toJavaHeaderStream(out);
        	String help = null;
        	if (m_is_active) {
        		help = country.getHelpCache().provideHelp(naming.getHrCode(), m_name);
        	}
        	super.toJava(out, "", help);
            out.print("public final class  ");
            // The class name is the base class name followed by the normalized attribute name.
            out.print(naming.getClassName() + Util.normalizeJavaName(m_name));
            out.println(" extends " + naming.getClassName() + " { ");
            out.print("\tpublic final static String id = \"");
            out.print(m_name);
            out.println("\";");
            
            // Constants are emitted in the sorted order of value names.
            Iterator valueIt = m_values.values().iterator(); 
            while (valueIt.hasNext()) {
                AttributeValue attributeValue =(AttributeValue) valueIt.next(); 
                attributeValue.toJava(out, country, m_name, childNaming );
            }
            out.println("}");
        }
    }

    /**
     * Instance constructor.
     *
     * @param naming NameProvider.PCLASS or NameProvider.ECLASS
     */
    public WagetypeAttributes(NameProvider.NAME naming) {
        // Without a country, toJavaFiles and toXmlFile cannot run, since both write through
        // m_country.
        m_country = null;
        m_naming = naming;
    }

    /**
     * Instance constructor.
     *
     * @param country Country.
     * @param naming NameProvider.PCLASS or NameProvider.ECLASS.
     */
    public WagetypeAttributes(Country country, NameProvider.NAME naming) {
        // Both fields must be set before initFromR3, which reads them.
        m_country = country;
        m_naming = naming;
        initFromR3();
    }
    
    /**
     * Adds a new attribute for this country.
     * 
     * @param name Attribute name.
     * @param comment Attribute comment.
     */
    public void  addAttribute(String name, String comment) {
        addAttributeData(name, comment, true);  
    }

    /**
     * Adds a new depricated attribute for this country.
     * 
     * @param name Attribute name.
     */
    public void  addDepricatedAttribute(String name) {
        addAttributeData(name, null, false);  
    }
    
    /**
     * Adds a new possible attribute value for this country.
     * 
     * @param name Attribute name.
     * @param value Possible attribute value.
     * @param comment Possible attribute value comment.
     */
    public void addAttributeValue(String name, String value, String comment) {
        addAttributeValueData(name, value, comment, true);
    }
    
    /**
     * Adds a new depricated possible attribute value for this country.
     * 
     * @param name Attribute name.
     * @param value Possible attribute value.
     */
    public void addDepricatedAttributeValue(String name, String value) {
        addAttributeValueData(name, value, null, false);
    }
    
    /**
     * Adds attribute data for this country.
     * 
     * @param name Processing class name or evaluation class name.
     * @param comment Processing class or evaluation class comment.
     * @param is_active True if this is real processing class or evaluation class, false if it is depricated.
     */
    protected Attribute addAttributeData(String name, String comment, boolean is_active) {

        // A null name is rejected because it would become the map key and the generated class
        // name.
        if (name == null) {
            throw new IllegalArgumentException("Attribute value must be specified");
        }
        
        // An existing attribute keeps its original active flag, so a later active or deprecated
        // add never changes it; only a non-null comment replaces the stored one.
        Attribute attr = m_attributes.get(name);
        
        if (attr == null) {
            attr = new Attribute(name, comment, is_active);
            m_attributes.put(name, attr);
        } else if (comment != null) {
            attr.m_comment = comment; 
        }
             
        return attr;
    }
    
    /**
     * This method is used to check if the processing class/evaluation class exists for this country.
     * @param name Attribute name.
     * @param value Attribute value.
     * @return True if the attribute has the given value.
     */
    public boolean exists(String name, String value) {
       
    	Attribute attribute = m_attributes.get(name);
    	if (attribute!=null)
    	{
    		// Returns false for an unknown attribute name or for a value that was never added.
    		if(attribute.m_values!= null && attribute.m_values.containsKey(value))
    			return true;
    		else
    		 	return false;
    	}    	
    	else 
    	{
    		return false;	
    	}
    }

    /**
     * Adds attribute value data for this country.
     * 
     * @param name Processing class name or evaluation class name.
     * @param value Processing class or evaluation class value.
     * @param comment Processing class or evaluation class value comment.
     * @param is_active True if this is real processing class or evaluation class value, false if it is depricated.
     */
    protected void addAttributeValueData(String name, String value, String comment, boolean is_active) {
        
        if (name == null) {
            throw new IllegalArgumentException("Attribute name must be specified");
        }
        // A null comment leaves the attribute's comment as it is; if the attribute is new, it
        // takes the active flag of this value.
        Attribute attribute = addAttributeData(name, null, is_active);
        
        // A null value only ensures that the attribute exists.
        if (value != null) {
            AttributeValue attributeValue = attribute.m_values.get(value);
            // As with attributes, a repeated value keeps its first active flag and only a non-null
            // comment replaces the stored one.
            if (attributeValue == null) {
                attributeValue = new AttributeValue(value, comment, is_active);
                attribute.m_values.put(value, attributeValue);
            } else if (comment != null) {
                attributeValue.m_comment = comment;
            }
        }
    }
    
    /**
     * This method will merge the wagetype attributes of other country with current one.
     * 
     * @param other Other country wagetype attributes information to merge.
     */
    public void merge(WagetypeAttributes other) {
        
        // Everything from the other country is added as deprecated, and no comments are copied;
        // entries already present here keep their own flags and comments.
        Iterator it = other.m_attributes.values().iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute)it.next();
            Iterator valueIt = attribute.m_values.values().iterator();
            while (valueIt.hasNext()) {
                AttributeValue attributeValue = (AttributeValue)valueIt.next();
                addDepricatedAttributeValue(attribute.m_name, attributeValue.m_name);
            }
            // Attributes without values are still carried over, so their generated classes exist
            // here as well.
            if (attribute.m_values.values().size() == 0) {
                addDepricatedAttribute(attribute.m_name);   
            }
            
        }
        
        
    }
    
    /**
     * This method will generate java files for recognized processing classes/evaluation classes.
     * 
     * @param outputDir Output directory where the java classes will be created.
     * @throws IOException In case of io problem.
     */
    public void toJavaFiles(String outputDir) throws IOException {

    	String className = m_naming.getClassName(); 
        // Evaluation classes are assumed for any naming other than PCLASS.
        NameProvider.NAME2 childNaming =  m_naming == NameProvider.PCLASS ? NameProvider.PCLASSVALUE : NameProvider.ECLASSVALUE;
        
        
        // The lowercased package name is also the directory path below outputDir, e.g. "a.B"
        // becomes a/b.
        String packageName = m_naming.getPackageName().toLowerCase();
        String outputPath = outputDir + File.separator + packageName.replace('.', File.separatorChar);
        
        new File(outputPath).mkdirs();
        
        // The base class is written before the subclasses that extend it.
        createSuperClass(outputPath, packageName, className);
        
        // Attributes are kept in a HashMap, so the order in which files are written is
        // unspecified.
        Iterator it = m_attributes.values().iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute)it.next();
            
            // The file name must match the public class name built in Attribute.toJava from the
            // same class name and normalized attribute name.
            String fileName = className + Util.normalizeJavaName(attribute.m_name) + ".java";

            PrintWriter out = m_country.getOutputWriter(outputPath, fileName);
            
            out.print("package ");
            out.print(packageName);
            out.println(";");
            
            attribute.toJava(out, m_country, m_naming, childNaming);

            out.flush();
            out.close();
        }
    }
    
    /**
     * Dumps wagetype attributes to xml file.
     * 
     * @param path Path to directory where to write the <code>file</code>.
     * @param file File name.
     * @throws IOException In case of io problem.
     */
    public void toXmlFile(String path, String file) throws IOException {

        
        
        NameProvider.NAME2 childNaming = m_naming == NameProvider.PCLASS ? NameProvider.PCLASSVALUE : NameProvider.ECLASSVALUE;
        
        PrintWriter out = m_country.getOutputWriter(path, file);
        
        // The encoding is declared in the XML header; the writer comes from the country.
        out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        out.print("<root type=\"");
        out.print(m_naming.getClassName());
        out.println("\">");

        // Attribute order in the XML follows the HashMap and is unspecified; the values inside
        // each attribute come out sorted because they are kept in a TreeMap.
        Iterator it = m_attributes.values().iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute)it.next();
            attribute.toXml(out, m_country, m_naming, childNaming);
        }

        out.println("</root>");

        out.flush();
        out.close();
    }
    

    /**
     * Initializes wagetype attributes from the information present in the R3 system.
     */
    protected void initFromR3() {
        try {
            // Each row is read as name, attribute comment, value and value comment, in that order.
            List attr = m_country.getR3Functions().getAttributesInformation(m_country.getCountryName(), m_naming == NameProvider.PCLASS);
            
            Iterator it = attr.iterator();
            Attribute last = null;
            while (it.hasNext()) {
                String[] result = (String[])it.next(); 
                
                // Rows are grouped by attribute name, so the attribute is looked up again only
                // when the name changes from the previous row; a name that reappears later still
                // resolves to the same entry through addAttributeData.
                if (last == null ||  !last.m_name.equals(result[0])) {
                    last = addAttributeData(result[0], result[1], true);
                }
                
                AttributeValue attributeValue = last.m_values.get(result[2]);
                if (attributeValue == null) {
                    // An empty value is stored as one space for processing classes and two spaces
                    // for evaluation classes, so the generated constant is a one-character char
                    // literal or a two-character string.
                    if (result[2].length() == 0) { // no value
                        if (m_naming == NameProvider.PCLASS) {
                            result[2] = " "; // one space
                        } else {
                            result[2] = "  "; // two spaces
                        }
                    }
                    attributeValue = new AttributeValue(result[2], result[3], true);
                    last.m_values.put(result[2], attributeValue);
                } 
            }

        } catch (Exception e) {
            Logger.getDefault().log(ILogger.Severity.WARNING, e);
        }
    }

    
    /**
     * Generates the common base class that every generated attribute class extends; its only field
     * is a char named value.
     */
    protected void createSuperClass(String outputDir,String packageName, String className) throws IOException{
    	PrintWriter out = m_country.getOutputWriter(outputDir, className + ".java");
        
    	out.println("package " + packageName + ";");
        
    	out.println("public class " + className + " {");
        out.println("\tpublic char value;");
    	out.println("}");
        
    	out.flush();
        out.close();
        
    }
    /**
     * Initializes wagetype attributes from the information present in the xml file.
     * 
     * <p>WARNING: This method is not implemented yet.</p>
     * @param xmlFile Xml file containing the attributes information.
     */
    protected void initFromXml(String xmlFile) {
        
    }

    /**
     * Attributes available for this country.
     */
    protected Map<String, Attribute> m_attributes = new HashMap<String, Attribute>();

    /**
     * Country.
     */
    protected Country m_country;
    
    /**
     * PCLASS or ECLASS enum.
     */
    protected  NameProvider.NAME m_naming;
}
