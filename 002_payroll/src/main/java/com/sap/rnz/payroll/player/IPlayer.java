/*
 * Declares a player that opens data into an IModel, moves a current IPosition through it by
 * stepping or direct navigation, and reports each change to registered listeners as an Event.
 */
package com.sap.rnz.payroll.player;

import com.sap.rnz.model.IModel;
import com.sap.rnz.model.IPosition;

public interface IPlayer
{
	void open(Object data);

	void close();

	IModel getModel();

	/*
	 * Navigation
	 */

	IPosition getCurrent();

	void navigate(IPosition position);

	void play();
	
	void pause();

	void stop();

	void stepBack();

	void stepInto();

	void stepOver();

	void stepReturn();

	void setBreakpoints();

	void getBreakpoints();

	class Event
	{
		public enum Id
		{
			Create, Terminate, Suspend, Resume, Navigate, Breakpoint,
		}
		
		public enum Navigate
		{
			StepBefore, StepAfter, StepBack, StepInto, StepOver, StepReturn,
		}

		public Id id;
		public IPlayer source;
		public IPosition current; // position after the navigation
		public IPosition previous; // position before the navigation

		/**
		 * Events such as Create or Terminate leave both positions null. The constructors are
		 * package-private, so only code in this package creates events.
		 */
		Event(IPlayer source, Id id)
		{
			this(source, id, null, null);
		}

		Event(IPlayer source, Id id, IPosition current, IPosition previous)
		{
			this.id = id;
			this.source = source;
			this.current = current;
			this.previous = previous;
		}
	}

	interface IListener
	{
		void onPlayerEvent(Event event);
	}

	void addListener(IListener listener);

	void removeListener(IListener listener);
}
