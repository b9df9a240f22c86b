/*
 * Declares string constants for the keywords of schema statements (comments, copies, loops,
 * conditional branches and blocks), plus two arrays that group the comment markers and the tokens
 * that end an IF branch.
 */
package com.sap.rnz.payroll.code;

public interface SchemaName {
	public final static String Comment = "COM";
	public final static String Copy = "COPY";
	public final static String CheckCondition = "checkCondition";
	public final static String Loop = "LOOP";
	public final static String Run = "Run";
	public final static String LoopBegin = "LPBEG";
	public final static String LoopEnd = "LPEND";
	public final static String If = "IF";
	public final static String IfElse = "ELSE";
	public final static String IfEnd = "ENDIF";
	public final static String Block = "BLOCK";
	public final static String EndBlock = "ENDBLOCK";

	/**
	 * Besides COM, the comment markers include one or two asterisks and blanks of one to four
	 * spaces.
	 */
	public final static String Comments[] = { "COM", "*", "**", " ", "  ", "   ", "    " };
	public final static String IfEnds[] = { "ELSE", "ENDIF" };
}
