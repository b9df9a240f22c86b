package com.sap.rnz.payroll.debugger;

import com.sap.rnz.payroll.log.LogTable;

import java.util.ArrayList;
import java.util.List;

/** Extension of LogTable for debugger plugin */
public class Table extends LogTable implements Cloneable {
	public Table(LogTable table) {
		super(table);
	}
	
	public Table(String name, String type) {
		super(name, type);
	}
	
	/** Tokenizes a string.
	 * 
	 * @param text - the string to be tokenized;
	 * @param separator - the delimiter string;
	 * @return the trimmed string tokens. */
	public static List getTokens(String text, String separator) {
		// Splitting "a, b,,c" on "," gives [a, b, "", c]. A trailing separator adds a final empty
		// token, and empty text yields one empty token.
		List v = new ArrayList();
		
		for (int i = 0; i <= text.length(); i++) {
			int i0 = i;
			i = text.indexOf(separator, i0);
			v.add(text.substring(i0, i != -1 ? i : text.length()).trim());
			if (i == -1) {
				break;
			}
			// Together with the loop's i++, this steps past the whole separator.
			i += Math.max(0, separator.length() - 1);
		}
		return v;
	}
}
