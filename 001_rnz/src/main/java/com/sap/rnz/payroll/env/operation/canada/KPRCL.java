package com.sap.rnz.payroll.env.operation.canada;

import com.sap.rnz.payroll.env.operation.OperationProcessor;
import com.sap.rnz.payroll.env.operation.VWTCL;

/**
 * Operation: KPRCL (Canada)
 * <p>
 * Queries the value of a processing class of the current wage type with the Canadian rules;
 * the value is the decision key of the rule.
 */
public class KPRCL extends VWTCL
{
	private KPRCL()
	{
	}

	@Override
	protected String getValueMethod()
	{
		return "getValueCanada";
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return KPRCL.m_processor;
	}
	private static OperationProcessor m_processor = new KPRCL();
}
