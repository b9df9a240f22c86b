package com.sap.rnz.payroll.env.operation.r3;

/**
 * Structure to hold the results of a special operation parse
 * 
 */
public class SpecialOperationParseResults {
	
	public String optext;
	public String opname;
	public char signature;
	public String operationDescription;
	public String fieldDescription;

	/**
	 * @return	- description that applies to the oepration and its field
	 */
	public String getViewDescription(){
	
		if (operationDescription!=null&&fieldDescription!=null)
			return operationDescription+"<br>"+fieldDescription;
		else if (operationDescription!=null&&fieldDescription==null)
			return operationDescription;
		else if (operationDescription==null&&fieldDescription!=null)
				return fieldDescription;
		
		return "";
	}

    /**
     * @return	- name of the operation
     */
    public String getOpName(){
    
        return opname;
    }
}
