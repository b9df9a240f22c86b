package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Specific operation code generator needed for Zero processing.
 */
public class Zero extends DefaultOperationProcessor {


    /**
     * Private constructor disables constructor calling.
     */
    private Zero(){};

    /**
     * @see com.sap.rnz.payroll.env.operation.DefaultOperationProcessor#generateExecCode(OperationStructure, List)
     */
    public void generateExecCode(OperationStructure op, List calls) {
        if(op.getSign()!=null && op.getSign().equals("&")){
            calls.add(new StringBuilder("Tables.VAR.delete(\"").append(op.getParam().trim()).append("\")").toString());
        }
        else{
            if(op.getParam()==null) {
                calls.add(new StringBuilder("//").append(op.getOperation()).toString());
                return;
            }
            calls.add(new StringBuilder("OperationEnvironment.reset(\"").append(op.getParam()).append("\")").toString());
        }
    }

    /**
     * @see com.sap.rnz.payroll.env.operation.DefaultOperationProcessor#getInstance(Object)
     */
    public static OperationProcessor getInstance(Object object){
        return m_processor;
    }


    /**
     * Used as a singletone for the java code generation.
     */
    private static OperationProcessor m_processor = new Zero() ;
}
