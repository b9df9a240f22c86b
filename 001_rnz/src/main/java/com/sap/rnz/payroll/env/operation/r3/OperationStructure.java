package com.sap.rnz.payroll.env.operation.r3;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.ICountryReference;
import com.sap.rnz.payroll.code.TimeTypes;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.util.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to maintin a structure of a particular operation call
 * 
 */
public class OperationStructure {
	/**
	 * Generic unknown operation type parameter
	 */
	public static final int TYPE_UNKNOWN=   -1;
	/**  
	 * Wage type operation type parameter
	 */
	public static final int TYPE_WAGE_TYPE= 0;
	/**
	 * Rule parameter type operation
	 */
	public static final int TYPE_RULE=		1;
	/**
	 * Schema operation parameter type
	 */
	public static final int TYPE_SCHEMA=	2;
	/**
	 * Processing class parameter type
	 */
	public static final int TYPE_PROCESSING_CLASS=	3;
	/**
	 * Processing class value parameter type
	 */
	public static final int TYPE_PROCESSING_CLASS_VALUE=	4;
	/**
	 * Alhphanumeric value type for decision
	 */
	public static final int TYPE_ALPHA=		5;
	/**
	 * Numeric value type for decision
	 */
	public static final int TYPE_NUMERIC=		6;
	/**
	 * All paramters value type for decison
	 */
	public static final int TYPE_ALL=		7;
	/**
	 * Result of comparison value type fpr decison
	 */
	public static final int TYPE_COMPARISON_RESULT=8;
	/**
	 * Time type parameter type
	 */
	public static final int TYPE_TIME_TYPE = 9;
	
	/**
	 * Operation sign
	 */
	String sign=null;
	/**
	 * Operation field
	 */
	String field=null;
	/**
	 * Operation parameter
	 */
	String param=null;
	String paramDescription=null;
	/**
	 * Operation name
	 */
	String operation=null;
	/**
	 * Operation additional field
	 */
	String additional=null;
	/**
	 * Operation react field
	 */
	String react=null;
	/**
	 * Operation comments
	 */
	String comment=null;
    /**
     * Constant which gives the type parameter for descision operation
     */
    private int decisionResultType=TYPE_ALPHA;
	/**
	 * Program class of the operation
	 */
	private char programClass;
	/**
	 * Java element the parameter refers to
	 */
	private String element;
	/**
	 * Operation cuntry reference
	 */
	private ICountryReference country;
	/**
	 * May be null; extractElement then skips the signed field lookup and relies on the program
	 * class and country checks.
	 */
	private MetaOperation mop=null;

	/**
	 * Creates a structure for the given meta operation
	 */
	public OperationStructure(MetaOperation metaOperation)
	{
		mop = metaOperation;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){

		// Builds an argument list in the order sign, field, react, parameter, additional. Null
		// values are written as a bare null. Other values are quoted after conversion by
		// abapString2Java.
		StringBuffer buf=new StringBuffer();
		
		if (sign==null)
			buf.append(" null, ");
		else
			buf.append(" \"").append(Util.abapString2Java(sign)).append("\", ");
			
		if (field==null)
			buf.append("null, ");
		else
			buf.append("\"").append(Util.abapString2Java(field)).append("\", ");
		
		if (react==null)
			buf.append("null, ");
		else
			buf.append("\"").append(Util.abapString2Java(react)).append("\", ");

		// A derived element takes precedence over the raw param and is written as a constructor
		// call. Wage type classes receive wtype as their argument.
		if ((param==null)&&(element==null))
			buf.append("null, ");
		else{
			if (element!=null){
				
				if (NameProvider.WAGETYPE.matches(element))
					buf.append("new ").append(element).append("(wtype), ");
				else
					buf.append("new ").append(element).append("(), ");
			}
			else
				buf.append("\"").append(Util.abapString2Java(param)).append("\", ");
		}
			
		if (additional==null)
			buf.append("null ");
		else
			buf.append("\"").append(Util.abapString2Java(additional)).append("\"");

		return buf.toString();
	}
	
	/** Analyzes an operation description block
	 * @param node	- a node describing operation includes several fields and thier values
	 */
	private void handleOperationBlock(Node node){
		// Only direct children named sign or field are read, ignoring case. If a name repeats, the
		// last one wins.
		Node mynode= node.getFirstChild();
		
		while (mynode!=null){
			Element el=(mynode instanceof Element)?(Element) mynode:null;
			
			if (el!=null){
				
				if (el.getNodeName().equalsIgnoreCase("sign"))
					sign=Util.getNodeValueText(el);
				else if (el.getNodeName().equalsIgnoreCase("field"))
					field=Util.getNodeValueText(el,false);

			}
			
			mynode=mynode.getNextSibling();
		}
		
		
		
	}
	/**
	 * 
	 * @param node			- operation xml node to process 
	 * @param country		- operation country
	 * @param parser		- operation parser to process structure
	 * @return Operation structure defined by input parameters
	 */
	public static OperationStructure createOperationStructure(Element node,ICountryReference country,OpParser parser){
		// An empty name skips the meta operation lookup, and a failed lookup is only logged. In
		// both cases mop stays null, which extractElement allows for.
		String operation=node.getAttribute("name");
		node.getAttribute("country");
		String pClass=node.getAttribute("programtype");
		MetaOperation mop=null;
		try{
			if (!Util.isEmptyString(operation))
				mop=parser.getOperationStructure(operation,pClass);
		}catch (Exception e){
			Logger.getDefault().error(null,e);
		}
		OperationStructure structure=new OperationStructure(mop);
		Node mynode= node.getFirstChild();
		
		structure.country=country;
		structure.operation=node.getAttribute("name");
		// A missing or empty programtype attribute gives program class 'C'. Otherwise only its
		// first character is kept, in upper case.
		structure.programClass=(pClass!=null)&&(pClass.length()>0)?pClass.toUpperCase().charAt(0):'C';
		
		while (mynode!=null){
			Element el=(mynode instanceof Element)?(Element) mynode:null;
			
			if (el!=null){
				
				// The param_a and param_r checks must come before the plain "param" check, because
				// indexOf("param") also matches those names. Matching is by substring, so any
				// element name containing "param" ends up in one of these three fields.
				if (el.getNodeName().equalsIgnoreCase("block"))
					structure.handleOperationBlock(el);
				else if (el.getNodeName().indexOf("param_a")!=-1)
						structure.additional=Util.getNodeValueText(el,false);
				else if (el.getNodeName().indexOf("param_r")!=-1)
						structure.react=Util.getNodeValueText(el,false);
				else if (el.getNodeName().indexOf("param")!=-1){
						structure.param=Util.getNodeValueText(el,false);
				}
				else if (el.getNodeName().equalsIgnoreCase("description"))
						structure.paramDescription=Util.getNodeValueText(el);
				else if (el.getNodeName().equalsIgnoreCase("comment"))
						structure.comment=Util.getNodeValueText(el);
				
			}
			
			mynode=mynode.getNextSibling();
		}
		
		return structure;
	}

	/**
	 * @return Returns the element.
	 */
	public String getElement() {
		return element;
	}
	/**
	 * @return Returns the param.
	 */
	public String getParam() {
		return param;
	}
	/**
	 * @return Returns the param description
	 */
	public String getParamDescription() {
	    return paramDescription;
	}
	/**
	 * @return Returns the field.
	 */
	public String getField() {
		return field;
	}
	/**
	 * @return Return the program class.
	 */
	public char getProgramClass() {
		return programClass;
	}
	/**
	 * @return Returns name of the operation.
	 */
	public String getOperation() {
		return operation;
	}
	/**
	 * @return Returns the sign.
	 */
	public String getSign() {
		return sign;
	}
	/**
	 * @return Returns the additional.
	 */
	public String getAdditional() {
		return additional;
	}
	/**
	 * @return Returns the react of ABAP operation.
	 */
	public String getReact() {
		return react;
	}
	/**
	 * @return Returns the comment.
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @return Returns the country.
	 */
	public ICountryReference getCountry() {
		return country;
	}
	/**
	 * @param newOperation The operation to set.
	 */
	public void setOperation(String newOperation) {
		operation = newOperation;
	}
	/**
	 * @param newParam The param to set.
	 */
	public void setParam(String newParam) {
		param = newParam;
	}
	/**
	 * @param newParamDescription Set the parameter description
	 */
	public void setParamDescription(String newParamDescription) {
	    paramDescription = newParamDescription;
	}
	/**
	 * @param newSign The sign to set.
	 */
	public void setSign(String newSign) {
		sign = newSign;
	}
	/**
	 * @param newField The field to set.
	 */
	public void setField(String newField) {
		field = newField;
	}
	/**
	 * @param newAdditional The additional to set.
	 */
	public void setAdditional(String newAdditional) {
		additional = newAdditional;
	}
	/**
	 * @param newReact The react to set.
	 */
	public void setReact(String newReact) {
		react = newReact;
	}
    /**
     * Return type of parameter for decision operation, in other cases  - not applicable
     * @return Returns the decision Result Type.
     */
    public int getDecisionResultType() {
        return decisionResultType;
    }
    /**
     * @param newDecisionResultType The decision result type to set.
     */
    public void setDecisionResultType(int newDecisionResultType) {
        decisionResultType = newDecisionResultType;
    }

    /**
	 * @param newElement The element to set.
	 */
	public void setElement(String newElement,int elementType) {
		// Null, blank, and wildcard values all clear the element, so a previous element never
		// survives a rejected value.
		if (newElement==null){
			element=null;
			return;
		}
			
		newElement=newElement.trim();
		
		if (newElement.trim().length()==0){
			element=null;
			return;

		}
		// values containing * are not turned into elements
		if (newElement.indexOf('*')>-1){
			element=null;
			return;
		}
		
		String normilizedValue=Util.normalizeJavaName(newElement);
		
		// Time types, wage types, and processing classes use the full class name and register the
		// trimmed value with the country. Rules use the short class name and register nothing. Any
		// other type clears the element.
		switch (elementType)
		{
			case OperationStructure.TYPE_TIME_TYPE:
				element=NameProvider.TIMETYPE.getFullClassName()+normilizedValue;
				country.addTT(newElement);
				break;
			case OperationStructure.TYPE_WAGE_TYPE:
				element=NameProvider.WAGETYPE.getFullClassName()+normilizedValue;
				country.addWT(newElement);
				break;
			case OperationStructure.TYPE_PROCESSING_CLASS:
				element=NameProvider.PCLASS.getFullClassName()+normilizedValue;
				country.addProcessingClassValue(newElement,null);
				break;
			case OperationStructure.TYPE_RULE:
				element=NameProvider.RULE.getClassName()+normilizedValue;
				break;	
			default:
				element=null;	
		}		
			
	}

	/**
	 * 
	 * @param javaElement	- Java string
	 * @return	returns the ABAP element
	 */
	public static String getAbapFromElement(String javaElement) {
		// The first special class name found in the text wins. The name between it and the next
		// '(' is converted back. For example, a wage type class name followed by "1234(wtype)"
		// yields the conversion of "1234". If there is no '(', the rest of the text is used. Input
		// without any special name is returned unchanged.
		String[] specialElements = { 	NameProvider.TIMETYPE.getClassName(), 
										NameProvider.WAGETYPE.getClassName(),
                                        NameProvider.PCLASS.getClassName(),
				                        NameProvider.RULE.getClassName()
									};
				
		for (int i=0;i<specialElements.length;i++){
			int idx = javaElement.indexOf(specialElements[i]);
			if (idx >= 0){				
				idx += specialElements[i].length();
				int idx2= javaElement.indexOf('(', idx);
				
				if  (idx2>-1) 
					// (...)
					return Util.javaName2AbapName(javaElement.substring(idx,idx2));
				else
					// (....
					return Util.javaName2AbapName(javaElement.substring(idx));
			}
		}

		return javaElement;	
	}

	/**
	 * Derives a wage type or time type element from the parameter
	 */
	public void extractElement() {
		// Only acts when no element is set yet and the trimmed param has exactly 4 characters. A
		// meta field type of wage type or time type decides the kind and forces the element.
		// Otherwise the kind follows the program class, and the country must already know the
		// value.
		if (this.element==null){

			boolean wt=Util.isPayrollObject(getProgramClass());
			if (TimeTypes.ACTIVE||wt){
			    
			    if (Util.isEmptyStringOrSpaces(getParam()))
			        return;
				
				String paramValue=getParam().trim();
				
				if (paramValue.length()==4){
					boolean force=false;
					// A null field is looked up as an empty string, with "*" as the country.
					MetaSignedField mf=(mop==null)?null:mop.getSignedField((field==null)?"":field,"*");
					if (mf!=null&&mf.getType()==TYPE_WAGE_TYPE)
					{
						wt=true;
						force=true;
					}
					else 
						if (mf!=null&&mf.getType()==TYPE_TIME_TYPE)
						{
							wt=false;
							force=true;
						}
						
					

						
					if (wt){
						if (force||country.isWT(paramValue))
							setElement(paramValue,OperationStructure.TYPE_WAGE_TYPE);
					}
					else	
						if (force||country.isTT(paramValue))
							setElement(paramValue,OperationStructure.TYPE_TIME_TYPE);
				}
			}
		}
	}
}
