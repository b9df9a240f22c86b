/*
 * Extends the player with a second model and moves between differences.
 */
package com.sap.rnz.payroll.player;

public interface IPlayer2 extends IPlayer
{
	Object getModel2();
	
	void nextDifference();
	
	void prevDifference();
	
	public enum Event2
	{
		Previous, Next,
	}	
}
