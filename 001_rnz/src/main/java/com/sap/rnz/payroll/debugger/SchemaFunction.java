/*
 * String codes for schema functions: comments, copy, loops, conditionals and blocks. The arrays
 * group several codes so one list holds each family.
 */
package com.sap.rnz.payroll.debugger;

public interface SchemaFunction {
	public static final String Comment = "COM";
	public static final String doSchema = "doSchema";
	public static final String Copy = "COPY";
	
	public static final String CheckCondition = "checkCondition";
	public static final String Loop = "LOOP";
	public static final String LoopBegin = "LPBEG";
	public static final String LoopEnd = "LPEND";
	public static final String If = "IF";
	public static final String IfElse = "ELSE";
	public static final String IfEnd = "ENDIF";
	public static final String Block = "BLOCK";
	public static final String EndBlock = "ENDBLOCK";
	
	/**
	 * Besides COM, lists asterisk markers and strings of one to four spaces.
	 */
	public static final String[] Comments = { Comment, "*", "**", " ", "  ", "   ", "    "};
	/**
	 * Groups ELSE and ENDIF, the two codes that follow an IF.
	 */
	public static final String[] IfEnds = { IfElse, IfEnd };
}
