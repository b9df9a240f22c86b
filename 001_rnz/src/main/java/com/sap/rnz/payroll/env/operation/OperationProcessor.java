package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Code generator for a payroll operation
 */
public interface OperationProcessor
{
	// Translate functions in ABAP like source
	public final boolean SMART_CONVERT = false;

	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception;

	public void generateExecCode( OperationStructure op, List output );

	public String generateVariantCode( OperationStructure op, String key, String value );
}
