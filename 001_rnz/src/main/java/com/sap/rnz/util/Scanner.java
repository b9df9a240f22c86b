package com.sap.rnz.util;

import com.sap.rnz.payroll.access.DataSet;

import java.util.Iterator;
import java.util.Stack;

/**
 * A lean scanner.
 * 
 */
public class Scanner {
    /**
     * Constructor
     * 
     * @param it
     *            the token source
     */
    public Scanner(Iterator it) {
        reset(it);
    }

    /**
     * Resets the scanner to the beginning of the given iterator.
     * 
     */
    public void reset(Iterator it) {
        m_it = it;
        m_stack.clear();
    }

    /**
     * Indicates whether there are more tokens to process.
     * 
     * @return true if there are, otherwise false.
     */
    public boolean hasNext() {
        if (m_stack.size() != 0)
            return true;
        return m_it.hasNext();
    }

    /**
     * Advances and gets the next token.
     * 
     * @return the next token
     */
    public DataSet nextToken() {
        DataSet token = null;
        if (m_stack.size() != 0)
            token = (DataSet) m_stack.pop();
        else
            try {
                token = (DataSet) m_it.next();
            } catch (ClassCastException e) {
                throw new ClassCastException("Scanner input has to implement DataSet interface");
            }
        return token;
    }

    /**
     * Pushes the given token back to the scanner so it can return it again
     * later.
     * 
     * @param token
     *            the token to push back
     */
    @SuppressWarnings("unchecked")
    public void pushTokenBack(DataSet token) {
        m_stack.push(token);
    }

    // The internal iterator
    protected Iterator m_it;

    // For pushback tokens
    @SuppressWarnings("unchecked")
    protected Stack m_stack = new Stack();
}
