/*
 * Steps a current position through the element tree of a LogModel built from LogData and reports
 * each move to listeners. open must come before any navigation. Every move goes through navigate,
 * which shifts the old current into previous and fires a Navigate event. stepInto and stepOver use
 * step, which halts only where isStoppable agrees. The two Position objects are created once and
 * then mutated, so events and getCurrent hand out the same live instances.
 */
package com.sap.rnz.payroll.player;

import com.sap.rnz.model.IElement;
import com.sap.rnz.model.IModel;
import com.sap.rnz.model.IPosition;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.log.LogData;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.util.Utilities;

import java.util.List;

public class Player implements IPlayer
{
	public class Notifier extends com.sap.rnz.model.NotifyHelper<IPlayer.IListener>
	{
		void notify(final IPlayer.Event event)
		{
			notifyListeners(new com.sap.rnz.model.NotifyHelper.IContext<IListener>()
			{
				public void invoke(IPlayer.IListener listener)
				{
					listener.onPlayerEvent(event);
				}
			});
		}
	}

	/**
	 * Null and commented elements never stop, and neither do types not listed here. Function and
	 * Rule always stop. An Operation stops unless its name starts with an OperationsToSkip prefix.
	 * A Schema stops unless its parent is a Period.
	 */
	protected static boolean isStoppable(IElement element)
	{
		if (element == null)
			return false;
		
		if (element.getProperty("comment") != null)
			return false;

		if (element.getType().equals("Function"))
		{
			return true;
		}
		else if (element.getType().equals("Operation"))
		{
			for (int i = 0; i < LogModel.Name.OperationsToSkip.length; i++)
			{
				if (element.getName().startsWith(LogModel.Name.OperationsToSkip[i]))
					return false;
			}
			return true;
		}
		else if (element.getType().equals("Schema"))
		{
			if (element.getParent().getType().equals("Period"))
				return false;
			return true;
		}
		else if (element.getType().equals("Rule"))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * A depth-first pre-order search that checks each child before that child's own children. It
	 * returns the first stoppable descendant, or null.
	 */
	protected static IElement stepDown(IElement element)
	{
		List<IElement> children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			IElement child = children.get(i);
			if (isStoppable(child))
				return child;

			IElement result = stepDown(child);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Climbs until an ancestor has a following sibling and returns that sibling, which need not be
	 * stoppable. Reaching a child of a Period yields null.
	 */
	protected static IElement stepUp(IElement element)
	{
		IElement parent = element.getParent();
		if (parent.getType().equals("Period"))
			return null;
		else
		{
			List<IElement> children = parent.getParent().getChildren();
			int index = Utilities.indexOfByInstance(children, parent) + 1;
			if (index < children.size())
			{
				return children.get(index);
			}
			else
			{
				return stepUp(parent);
			}
		}
	}

	/**
	 * Searches forward in tree order. With into set, it looks at the descendants first. Then it
	 * checks the later siblings, and with into their descendants too. Then it moves to the next
	 * sibling up the tree and loops from there. For example, stepOver from a Function with Rule
	 * children skips those Rules. It returns null once the Period level is reached.
	 */
	protected IElement step(IElement element, boolean into)
	{
		while (element != null)
		{
			IElement e = element;
			if (into)
			{
				e = stepDown(e);
				if (e != null)
					return e;
			}
			
			IElement parent = element.getParent();
			List<IElement> children = parent.getChildren();
			for (int i = Utilities.indexOfByInstance(children, element) + 1; i < children.size(); ++i)
			{
				e = children.get(i);
				if (isStoppable(e))
					return e;
	
				if (into)
				{
					e = stepDown(e);
					if (e != null)
						return e;
				}
			}
			
			element = stepUp(element);
			if (isStoppable(element))
				return element;
		}
		
		return null;
	}
	
	
	/*
	 * Model
	 */

	public void open(Object data) // LogData
	{
		// Closing first means listeners receive Terminate before Create.
		if (model != null)
			close();

		model = new LogModel((LogData) data);
		// Positions are reused so references held by listeners stay valid, and both start empty.
		if (current == null)
			current = new Position((IElement) null);
		if (previous == null)
			previous = new Position((IElement) null);
		current.setElement(null);
		previous.setElement(null);

		notifier.notify(new Event(this, Event.Id.Create));
	}

	public void close()
	{
		if (model == null)
			return;
		model = null;
		current.setElement(null);
		previous.setElement(null);

		notifier.notify(new Event(this, Event.Id.Terminate));
	}

	public void pause()
	{
		notifier.notify(new Event(this, Event.Id.Suspend));
	}
	
	public void play()
	{
		
	}
	
	public void stop()
	{
		close();
	}

	/*
	 * Navigation
	 */

	public void navigate(IPosition position)
	{
		if (position == null)
			return;
		navigate(null, position.getElement());
	}

	protected void navigate(Event.Navigate id, IElement element)
	{
		if (model == null)
			throw new IllegalStateException("invalid model");
		// An identity comparison. Moving to the same element fires nothing. When step finds
		// nothing, element is null and current becomes empty.
		if (element == current.getElement())
			return;
		
		previous.setElement(current.getElement());
		current.setElement(element);

		notifier.notify(new Event(this, Event.Id.Navigate, current, previous));
	}

	public void stepBack()
	{
		// Calling this twice swaps back. With current B and previous A, one call gives current A
		// and previous B.
		navigate(Event.Navigate.StepBack, previous.getElement());
	}

	public void stepInto()
	{
		navigate(Event.Navigate.StepInto, step(current.getElement(), true));
	}

	public void stepOver()
	{
		navigate(Event.Navigate.StepOver, step(current.getElement(), false));
	}

	public void stepReturn()
	{

	}

	public void setBreakpoints()
	{

	}

	public void getBreakpoints()
	{

	}


	/*
	 * Listeners
	 */

	public void addListener(IListener listener)
	{
		notifier.addListener(listener);
	}

	public void removeListener(IListener listener)
	{
		notifier.removeListener(listener);
	}

	public IModel getModel()
	{
		return model;
	}

	public IPosition getCurrent()
	{
		return current;
	}

	/**
	 * current and previous stay null until the first open. navigate checks model first, so calling
	 * it before open throws IllegalStateException.
	 */
	Notifier notifier = new Notifier();
	IModel model;
	Position current;
	Position previous;
}
