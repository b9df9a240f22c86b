package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.util.Logger;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public class RNZDebugElement extends PlatformObject implements IDebugElement
{
	protected SchemaLogDebugTarget fDebugTarget;

	/**
	 * @param target
	 */
	public RNZDebugElement(IDebugTarget target)
	{
		super();
		setDebugTarget(target);
	}

	/**
	 * @see IDebugElement#getModelIdentifier()
	 */
	@Override
	public String getModelIdentifier()
	{
		return "com.sap.rnz.payroll.debug";
	}

	/**
	 * @see IDebugElement#getDebugTarget()
	 */
	@Override
	public IDebugTarget getDebugTarget()
	{
		return fDebugTarget;
	}

	/**
	 * @param target The fDebugTarget to set.
	 */
	public void setDebugTarget(IDebugTarget target)
	{
		fDebugTarget = (SchemaLogDebugTarget) target;
	}

	/**
	 * @see IDebugElement#getLaunch()
	 */
	@Override
	public ILaunch getLaunch()
	{
		return getDebugTarget().getLaunch();
	}

	/**
	 * Logs the given exception.
	 *
	 * @param ex
	 */
	protected void logError(Exception ex)
	{
		Logger.getDefault().error(null, ex);
	}

	/**
	 * Fires a creation event for this element.
	 */
	protected void fireCreationEvent()
	{
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}

	/**
	 * Fires the given event for this element.
	 *
	 * @param event debug event
	 */
	protected void fireEvent(DebugEvent event)
	{
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
	}

	public void fireResumeEvent(int detail)
	{
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, detail));
	}

	/**
	 * @param detail
	 */
	public void fireSuspendEvent(int detail)
	{
		if (fDebugTarget != null) {
			fDebugTarget.incrementSuspendCount();
		}
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
	}

	protected void fireTerminateEvent()
	{
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}
}
