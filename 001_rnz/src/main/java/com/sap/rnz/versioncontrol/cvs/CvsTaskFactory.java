package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.Task;
import com.sap.rnz.versioncontrol.TaskFactory;

/**
 * Task factory for the CVS repository driver
 * 
 */

public class CvsTaskFactory implements TaskFactory {

	/**
	 * Create a task by name
	 * 
	 * @param name -
	 *            the name of the task
	 * @return Task
	 */

	public Task create(String name) {

		if (name.equalsIgnoreCase("checkout"))
			return new CvsCheckoutTask();
		if (name.equalsIgnoreCase("submit"))
			return new CvsCommitTask();
		if (name.equalsIgnoreCase("tag"))
			return new CvsRTagTask();
		if (name.equalsIgnoreCase("delete"))
			return new CvsDeleteTask();
		if (name.equalsIgnoreCase("add"))
			return new CvsAddTask();
		return null;
	}

}
