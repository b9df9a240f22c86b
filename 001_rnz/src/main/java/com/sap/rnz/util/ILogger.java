package com.sap.rnz.util;

import java.util.EventListener;

/**
 * Simple logger
 * 
 */
public interface ILogger {

	/**
	 * Well-known severities
	 * 
	 */
	public interface Severity {

		/**
		 * Indicates that no severity is defined, all messages are ignored.
		 */
		public static final int NONE = 0;

		/**
		 * Indicates that a Fatal condition has occurred that prevents further
		 * operation.
		 */
		public static final int FATAL = 100;

		/**
		 * Indicates that a Error condition has occurred but that operation can
		 * continue.
		 */
		public static final int ERROR = 200;

		/**
		 * Indicates that that operation can continue but an abnormal condition
		 * exits.
		 */
		public static final int WARNING = 300;

		/**
		 * Indicates that a configuration or environment condition has occurred
		 * that is normal for all calling programs.
		 */
		public static final int CONFIG = 400;

		/**
		 * Indicates that a condition has occurred that is expected and can be
		 * dealt with immediately.
		 */
		public static final int INFO = 500;

		/**
		 * Indicates that a condition has occurred that is not expected but can
		 * be ignored.
		 */
		public static final int DEBUG = 600;

		/**
		 * Indicates that all messages should be logged.
		 */
		public static final int ALL = Integer.MAX_VALUE;
	}

	/**
	 * Sets the current severity. Only messages of <b>equal</b> or
	 * <b>lesser</b> severity will be generated.
	 * 
	 * @param severity
	 *            the current Severity.
	 */
	public void setSeverity(int severity);

	/**
	 * Adds a listener for this logger.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addListener(IListener listener);

	/**
	 * Removes a listener for this logger.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeListener(IListener listener);

	/**
	 * Another way to log (calls listeners)
	 */
	public void log(IEntry entry);

	/**
	 * The generic log entry.
	 * 
	 */
	public interface IEntry {

		/**
		 * Returns the time (milliseconds) of an entry.
		 */
		public long getTime();

		/**
		 * Returns the associated severity
		 * 
		 * @see ILogger.Severity
		 */
		public int getSeverity();

		/**
		 * Returns the long message
		 * 
		 */
		public String getMessage();

		/**
		 * Returns the exception or null if none is present.
		 * 
		 */
		public Throwable getException();
	}

	/**
	 * The logger listener.
	 * 
	 */
	public interface IListener extends EventListener {

		/**
		 * Called when a new entry is reported. Typically this meant to provide
		 * and implementation for storing entries for later review by log
		 * analyzing tools.
		 * 
		 * @param entry
		 *            the entry that has been reported
		 */
		public void onEntry(IEntry entry);

	}

}
