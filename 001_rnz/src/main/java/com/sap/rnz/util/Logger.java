package com.sap.rnz.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A default log implementation.
 * 
 * 
 */
public class Logger implements ILogger {
	/**
	 * A entry implementation
	 * 
	 * 
	 */
	public class Entry implements IEntry {

		/**
		 * Constructor
		 * 
		 * @param severity
		 *            the severity
		 * @param message
		 *            the long message
		 * @param exception
		 *            the exception
		 */
		public Entry(int severity, String message, Throwable exception) {
			// The time field initializer runs before this body, so the entry carries its creation
			// time rather than the time listeners see it.
			this.severity = severity;
			this.message = message;
			this.exception = exception;
		}

		/**
		 * Returns the time (milliseconds) of an entry.
		 */
		public long getTime() {
			return time;
		}

		/**
		 * Returns the associated severity
		 * 
		 * @see com.sap.rnz.util.ILogger.Severity
		 */
		public int getSeverity() {
			return severity;
		}

		/**
		 * Returns the long message
		 * 
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * Returns the exception or null if none is present.
		 * 
		 */
		public Throwable getException() {
			return exception;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[Logger.Entry: ");
			// The SimpleDateFormat is one static instance shared by every entry and keeps mutable
			// state, so calls to format are serialized on it.
			synchronized (dateFormat) {
				buffer.append(dateFormat.format(new java.util.Date(time)));
			}
			buffer.append(' ');
			// Values that are not one of the Severity constants map to null, so such entries print
			// "null" here.
			buffer.append(Logger.severityToString(severity));
			if (message != null) {
				buffer.append(", message=");
				buffer.append(message);
			}
			if (exception != null) {
				buffer.append(',');
				buffer.append(exception);
			}
			buffer.append("]");
			return buffer.toString();
		}

		// Members
		protected long time = System.currentTimeMillis();
		protected int severity;
		protected String message;
		protected Throwable exception;
	}

	// Static stuff
	static DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");

	/**
	 * Converts the severity from integer to string.
	 * 
	 * @param severity
	 *            the severity to conver
	 * @return the converted string. Note that it is null if none is found.
	 */
	public static String severityToString(int severity) {
		// Only exact constant values have names. A value in between, such as 250, falls to the
		// default and yields null.
		switch (severity) {
		case ILogger.Severity.NONE:
			return "NONE";
		case ILogger.Severity.FATAL:
			return "FATAL";
		case ILogger.Severity.ERROR:
			return "ERROR";
		case ILogger.Severity.WARNING:
			return "WARNING";
		case ILogger.Severity.CONFIG:
			return "CONFIG";
		case ILogger.Severity.INFO:
			return "INFO";
		case ILogger.Severity.DEBUG:
			return "DEBUG";
		case ILogger.Severity.ALL:
			return "ALL";
		default:
			return null;
		}
	}

	/**
	 * Returns a safe string stack trace for a given exception.
	 * 
	 * @param ex
	 *            the exception.
	 * @return the stack trace.
	 */
	public static final String stackTrace(Throwable ex) {
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		// printStackTrace ends its lines with println, which the autoflush writer flushes into the
		// buffer, so the text is complete before toString.
		ex.printStackTrace(new PrintWriter(ostr, true));
		return ostr.toString();
	}

	// The default logger
	protected static Logger defaultLogger = new Logger();

	/**
	 * Returns the default logger
	 * 
	 * @return the default logger
	 */
	public static Logger getDefault() {
		// The same instance is returned on every call. It is created when the class loads.
		return defaultLogger;
	}

	/**
	 * Creates and emits an entry with its severity and message.
	 * 
	 * @param severity
	 *            the entry severity.
	 * @param message
	 *            the message
	 */
	public void log(int severity, String message) {
		// Numerically higher severity means less important. An entry passes only when its value is
		// at or below the current threshold. With the default ERROR (200), FATAL (100) and ERROR
		// pass and WARNING (300) is dropped. NONE (0) drops every defined level, and ALL passes
		// everything.
		if (this.severity < severity)
			return;
		notifyListeners(new Entry(severity, message, null));
	}

	/**
	 * Creates and emits an entry with its severity and exception.
	 * 
	 * @param severity
	 *            the entry severity.
	 * @param exception
	 *            the exception
	 */
	public void log(int severity, Throwable exception) {
		if (this.severity < severity)
			return;
		notifyListeners(new Entry(severity, null, exception));
	}

	/**
	 * Creates and emits an entry with its severity, message and exception.
	 * 
	 * @param severity
	 *            the entry severity.
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void log(int severity, String message, Throwable exception) {
		if (this.severity < severity)
			return;
		notifyListeners(new Entry(severity, message, exception));
	}

	/**
	 * Another way to log (calls listeners)
	 */
	public void log(IEntry entry) {
		// The entry's own severity is checked against the same threshold as the other overloads.
		// Entries above it are never delivered.
		if (this.severity < entry.getSeverity())
			return;
		notifyListeners(entry);
	}

	/**
	 * Notifies listeners with a FATAL severity.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void fatal(String message, Throwable exception) {
		log(ILogger.Severity.FATAL, message, exception);
	}

	/**
	 * Notifies listeners with an ERROR severity.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void error(String message, Throwable exception) {
		log(ILogger.Severity.ERROR, message, exception);
	}

	/**
	 * Notifies listeners with a WARNING severity.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void warning(String message, Throwable exception) {
		log(ILogger.Severity.WARNING, message, exception);
	}

	/**
	 * Notifies listeners with a CONFIG severity
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void config(String message, Throwable exception) {
		log(ILogger.Severity.CONFIG, message, exception);
	}

	/**
	 * Notifies listeners with an INFO severity.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void info(String message, Throwable exception) {
		log(ILogger.Severity.INFO, message, exception);
	}

	/**
	 * Notifies listeners with an DEBUG severity.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception
	 */
	public void debug(String message, Throwable exception) {
		log(ILogger.Severity.DEBUG, message, exception);
	}

	/**
	 * @see com.sap.rnz.util.ILogger#setSeverity(int)
	 */
	public void setSeverity(int severity) {
		// Any int is accepted. Levels between the constants work as thresholds because filtering
		// is a plain comparison.
		this.severity = severity;
	}

	/**
	 * @see com.sap.rnz.util.ILogger#addListener(com.sap.rnz.util.ILogger.IListener)
	 */
	public void addListener(IListener listener) {
		// Backed by a Set, so a listener registered twice is still notified only once per entry.
		if (listeners.contains(listener))
			return;
		synchronized (listeners) {
			listeners.add(listener);
		}

	}

	/**
	 * @see com.sap.rnz.util.ILogger#removeListener(com.sap.rnz.util.ILogger.IListener)
	 */
	public void removeListener(IListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Notifies listeners
	 * 
	 * @param entry
	 *            the entry to share
	 */
	protected void notifyListeners(IEntry entry) {
		IListener[] tlisteners;
		synchronized (listeners) {
			// Listeners are copied under the lock and called outside it. A listener may then add
			// or remove listeners from onEntry without disturbing this loop. Call order follows
			// HashSet iteration, not registration order.
			tlisteners = (IListener[]) listeners.toArray(new IListener[listeners.size()]);
		}
		for (int i = 0; i < tlisteners.length; i++) {
			IListener listener = tlisteners[i];
			listener.onEntry(entry);
		}
	}

	// The current severity
	protected int severity = Severity.ERROR;

	// The container of listeners...
	protected Set listeners = new HashSet();
}
