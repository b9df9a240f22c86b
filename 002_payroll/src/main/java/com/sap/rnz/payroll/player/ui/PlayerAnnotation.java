/*
 * Marks a player position in a text editor, keyed to a stack frame.
 */
package com.sap.rnz.payroll.player.ui;

import org.eclipse.jface.text.source.Annotation;

public class PlayerAnnotation extends Annotation {
	
	protected Object stackFrame;
	
	public PlayerAnnotation(Object stackFrame, String type, boolean isPersistent, String text) {
		super(type, isPersistent, text);
		this.stackFrame = stackFrame;
	}
	
	/**
	 * Equality and hashing both use only the stack frame, so annotations with different text or
	 * type still match.
	 */
	public boolean equals(Object other) {
		if (other instanceof PlayerAnnotation)
			return this.stackFrame.equals(((PlayerAnnotation)other).stackFrame);
		return false;
	}
	
	public int hashCode() {
		return this.stackFrame.hashCode();
	}
}
