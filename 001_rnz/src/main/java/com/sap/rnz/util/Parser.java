package com.sap.rnz.util;

import com.sap.rnz.payroll.access.DataSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * A sax parser mockup through a scanner
 * 
 */
public class Parser {

	/**
	 * The Handler interface.
	 * 
	 */
	public interface IHandler {

		/**
		 * Assign the related partser already initialized
		 * 
		 * @param parser
		 *            the related parser
		 */
		public void initialize(Parser parser);

		/**
		 * Indicates whether this handler is ready to handle the next token
		 * returned by the scanner.
		 * 
		 * @param token
		 *            the token to compare against
		 * @return true if it can, otherwise false
		 */
		public boolean equals(DataSet token);

		/**
		 * Gets the handler for the current token. In some situations the handler
		 * can be reused but in other cases a specific instance must be returned.
		 * 
		 * @return the instance to use as the next handler.
		 */
		public IHandler getInstance();

		/**
		 * Called when the handler is starting to process its associated token.
		 * This method lets the handler initialize itself to a very initial
		 * state.
		 * 
		 * @param token
		 *            the token it is about to process.
		 * @param input
		 *            the scanner currently in use
		 * @return true if no further processing should occur otherwise false
		 */
		public boolean onBegin(DataSet token, Scanner input);

		/**
		 * Called when the handler is about to process its associated token.
		 * 
		 * @param token
		 *            The token to process.
		 * @param input
		 *            the scanner currently in use
		 * @exception Exception
		 *                if something goes run
		 */
		public void onProcess(DataSet token, Scanner input) throws Exception;

		/**
		 * Called when the handle has just processed it associated token.
		 * 
		 * @param token
		 *            The token just processed
		 * @param input
		 *            the scanner currently in use
		 * @return true if no further processing should occur otherwise false
		 */
		public boolean onEnd(DataSet token, Scanner input);

		/**
		 * This method is notified whenever it has a child handler about to
		 * process its own token. This is the case when the containher hadler
		 * is about to process her token.
		 * 
		 * @param token
		 *            the token about to be processed.
		 * @param input
		 *            the scanner currently in use
		 * @return true if no further processing should occur otherwise false
		 */
		public boolean preProcessChildToken(DataSet token, Scanner input);

		/**
		 * This method is notified whenever it has a child handler having just
		 * processed its own token. This is the case when the containher hadler
		 * is about to process her token.
		 * 
		 * @param token
		 *            the token about to be processed.
		 * @param input
		 *            the scanner currently in use
		 * @return true if no further processing should occur otherwise false
		 */
		public boolean postProcessChildToken(DataSet token, Scanner input);
	}

	/**
	 * Resets this parser
	 * 
	 */
	public void reset(Scanner scanner) {
		m_stack.clear();
		m_handlers.clear();
		m_properties.clear();
	}

	/**
	 * Returns a run-time property by name.
	 * 
	 * @param name
	 *            the property name
	 * @return the property value or null if none
	 */
	public Object getProperty(Object name) {
		return m_properties.get(name);
	}

	/**
	 * Sets the property and returns the old value if any one was present.
	 * 
	 * @param name
	 *            the property name
	 * @param value
	 *            the property value
	 * @return the old value or null if none
	 */
	public Object setProperty(String name, Object value) {
		return m_properties.put(name, value);
	}

	/**
	 * Register a handler. Handlers can be also registered durring execution
	 * time of others handlers.
	 * 
	 * @param handler
	 *            the handler to register.
	 */
	public void registerHandler(IHandler handler) {
		handler.initialize(this);
		m_handlers.add(handler);
	}

	/**
	 * Unregisters a handler
	 * 
	 * @param handler
	 *            the instance to unregister.
	 */
	public void unRegisterHandler(IHandler handler) {
		m_handlers.remove(handler);
	}

	/**
	 * Compares an id against the leading values of a token. Empty parts of the
	 * id match any value.
	 *
	 * @param id
	 *            the id parts
	 * @param token
	 *            the token to compare against
	 * @return true if equals, otherwise false
	 */
	public static boolean equals(String[] id, DataSet token) {
		if (id.length > token.getElementCount())
			throw new IllegalArgumentException("id.length > token.values.lenght");
		for (int i = 0; i < id.length; i++) {
			String subId = id[i];
			if (subId.length() == 0)
				continue;
			if (!subId.equals(token.getValue(i)))
				return false;
		}
		return true;
	}

	/**
	 * Returns the active parent. During execution time the parent changes when
	 * there is a new processing element in progress.
	 * 
	 * @return the active parent. May be null if root.
	 */
	public IHandler getParent() {
		return m_stack.size() == 0 ? null : (IHandler) m_stack.peek();
	}

	/**
	 * Pushes a new parent.
	 *
	 * @param handler
	 *            the new parent
	 */
	public void pushParent(IHandler handler) {
		m_stack.push(handler);
	}

	/**
	 * Removes the active parent and returns it.
	 * 
	 * @return the last parent just removed
	 */
	public IHandler popParent() {
		return (IHandler) m_stack.pop();
	}

	/**
	 * Parses the input
	 * 
	 * @param input
	 *            the scanner input
	 * @exception Exception
	 *                if something goes run
	 */
	@SuppressWarnings("unchecked")
	public void parse(Scanner input) throws Exception {
		while (input.hasNext()) {
			DataSet token = input.nextToken();
			for (Iterator it = m_handlers.iterator(); it.hasNext();) {
				IHandler handler = (IHandler) it.next();
				if (handler.equals(token)) {
					// Reassign the handler!
					handler = handler.getInstance();

					// Pre-process the parent first...
					IHandler parent = getParent();
					// Notify that this parent has a child handler about to
					// process its own token.
					if (parent != null && parent.preProcessChildToken(token, input))
						return;

					if (handler.onBegin(token, input)) {
						return;
					}

					// Turn this handler as the new parent
					pushParent(handler);

					// Process with exceptions
					handler.onProcess(token, input);

					// Old parent again!
					popParent();

					// Ask the handler
					if (handler.onEnd(token, input)) {
						return;
					}

					// The current parent can remove the token here...
					if (parent != null && parent.postProcessChildToken(token, input))
						return;

					// Continue tokenising...
					break;
				}
			}
		}
	}

	// Some known properties
	interface Property {

		/** The Input scanner */
		public static final String Input = "Input";
	}

	// A container of nested parents
	protected Stack m_stack = new Stack();

	// The registered handlers
	@SuppressWarnings("unchecked")
	protected List m_handlers = new ArrayList();

	// The run-time properties
	@SuppressWarnings("unchecked")
	protected Hashtable m_properties = new Hashtable();
}
