package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.List;

/**
 * Specific operation code generator needed for Variables processing.
 */
public class Variables extends DefaultOperationProcessor {


    /**
     * Private constructor disables constructor calling.
     */
    private Variables(){};

    /**
     * @see com.sap.rnz.payroll.env.operation.DefaultOperationProcessor#generateExecCode(OperationStructure, List)
     */
    public void generateExecCode(OperationStructure op, List calls) {
        // For SCOND the field encodes the call. Character 0 '=' means set, otherwise get.
        // Character 3 'I' selects the IF state, otherwise LOOP. On set, character 1 'T' gives
        // true, otherwise false. The field needs at least four characters, so "=T IF" yields
        // OperationEnvironment.setStateIF(true).
        if(op.getOperation().equalsIgnoreCase("SCOND")){
            StringBuffer call = new StringBuffer("OperationEnvironment.");
            if(op.getField().charAt(0)=='=') call.append("set"); else call.append("get");
            if(op.getField().charAt(3)=='I') call.append("StateIF("); else call.append("StateLOOP(");
            if(op.getField().charAt(0)=='=') {
                if(op.getField().charAt(1)=='T') call.append("true"); else call.append("false");
            }
            call.append(")");
            calls.add(call.toString());

        }
        else{
            // Every other operation maps to setComparisonLength, with the raw parameter inserted
            // as the argument text.
            calls.add(new StringBuilder("OperationEnvironment.setComparisonLength(").append(op.getParam()).append(")").toString());
        }
    }

    /**
     * Method generates code which represents this operation.
     * @param abapParser which encapsulates information about just parsed ABAP program.
     * @param javaPath destination path where java file should be generated.
     */
    public void generateInitCode(OpParser   abapParser, String javaPath, String packetName) throws Exception {
        // The method names written here must match the calls built in generateExecCode and the
        // names getAbapParameter searches for, such as calculateDate and
        // getDoubleSystemVariableValue.
        PrintWriter javacode = Util.getOutputWriter(javaPath, "OperationEnvironment.java");
        javacode.println("package "+"operations"+";");
        javacode.println("public final class OperationEnvironment{");
        javacode.println("\tpublic static double getDoubleVariableValue(String name){return 0;}");
        javacode.println("\tpublic static double getDoubleSystemVariableValue(String name){return 0;}");
        javacode.println("\tpublic static void setComparisonLength(int length){}");
        javacode.println("\tpublic static void setStateIF(boolean value){}");
        javacode.println("\tpublic static void setStateLOOP(boolean value){}");
        javacode.println("\tpublic static String getStateIF(){return null;}");
        javacode.println("\tpublic static String getStateLOOP(){return null;}");
        javacode.println("\tpublic static String calculateDate(String format){return null;}");
        javacode.println("\tpublic static String checkCumulations(wagetypes.WageType.ID wtype){return null;}");
        javacode.println("\tpublic static void reset(String attributes){}");
        javacode.println("}");
        javacode.close();
    }

    /**
     * Builds the ABAP SCOND field string from the parts of the java call.
     * @param javaAction "set" or "get".
     * @param javaActionType "IF" or the loop state.
     * @param javaTypeValue "true", "false" or null.
     * @return ABAP SCOND field string.
     */
    public static String getAbap4SCOND(String javaAction, String javaActionType, String javaTypeValue){
        StringBuffer result = new StringBuffer();
        // This is the inverse of generateExecCode and puts the IF/AL marker at index 3.
        // "set","IF","true" gives "=T IF", and "get", loop, null gives "?  AL".
        if(javaAction.equalsIgnoreCase("set")) result.append('='); else result.append('?');
        if(javaTypeValue != null){
            if(javaTypeValue.equalsIgnoreCase("true")) result.append('T'); else result.append('F');
        }
        else result.append(' ');
        result.append(' ');
        if(javaActionType.equalsIgnoreCase("IF")) result.append("IF"); else result.append("AL");
        return result.toString();
    }

    /**
     * @see com.sap.rnz.payroll.env.operation.DefaultOperationProcessor#getInstance(Object)
     */
    public static OperationProcessor getInstance(Object object){
        // The argument is ignored, and all callers share one stateless instance.
        return m_processor;
    }


    /**
     * Used as a singletone for the java code generation.
     */
    private static OperationProcessor m_processor = new Variables() ;

}
