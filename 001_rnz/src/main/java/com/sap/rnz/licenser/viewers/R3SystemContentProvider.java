/*
 * Feeds a structured viewer the systems of an IR3SystemList and keeps it current. inputChanged
 * records the viewer and moves this listener from the old list to the new one. propertyChange then
 * schedules a refresh on the control's display thread for SYSTEM_LIST_CHANGED events, so
 * inputChanged must run first.
 */
package com.sap.rnz.licenser.viewers;

import com.sap.rnz.licenser.models.IR3SystemList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class R3SystemContentProvider implements IStructuredContentProvider,
											   IPropertyChangeListener {
	public Object[] getElements(Object inputElement) {
		return ((IR3SystemList)inputElement).getSystems();
	}

	public void dispose() {
		viewer = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = (StructuredViewer)viewer;
		// Re-setting the same list skips both steps, so the listener is not added twice.
		if( oldInput != newInput )
		{
			if( oldInput != null )
				((IR3SystemList)oldInput).removePropertyChangeListener( this );
			if( newInput != null )
				((IR3SystemList)newInput).addPropertyChangeListener( this );
		}
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		Control ctrl = viewer.getControl();
		// Events that arrive after the control is disposed are dropped.
		if( (ctrl != null) && (!ctrl.isDisposed()) )
		{
 			final PropertyChangeEvent myevent = event;
 			// Refresh on the UI thread
 			ctrl.getDisplay().asyncExec( new Runnable()
			{
				public void run()
				{
					if( myevent.getProperty() == "SYSTEM_LIST_CHANGED" )
					{
						viewer.refresh();
					}
				}
			} );
		}
	}

	private StructuredViewer viewer = null;
}
