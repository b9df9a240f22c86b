/*
 * Maps a task name, compared without regard to case, to a new file-based task instance.
 */
package com.sap.rnz.versioncontrol.file;

import com.sap.rnz.versioncontrol.Task;
import com.sap.rnz.versioncontrol.TaskFactory;

public class FileTaskFactory implements TaskFactory {

	/**
	 * @see com.sap.rnz.versioncontrol.TaskFactory#create(String)
	 */
	public Task create(String name) {

		if (name.equalsIgnoreCase ("checkout"))
			return new FileCheckoutTask ();
			
		// "add" and "submit" both create a FileSubmitTask.
		if (name.equalsIgnoreCase ("add")) {
			return new FileSubmitTask ();
		}
			
		if (name.equalsIgnoreCase ("submit") ) { 
			return new FileSubmitTask (); 
		}
		
		if (name.equalsIgnoreCase ("history"))
			return new FileHistoryTask ();
			
		if (name.equalsIgnoreCase ("delete"))
			return new FileDeleteTask ();

		// An unrecognised name yields null, and a null name throws a NullPointerException at the
		// first comparison.
		return null;
	}

}
