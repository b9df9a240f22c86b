package com.sap.rnz.exception;

public class ToolsException extends Exception {
    /** Contains the exception which was the cause of this one. */
    private Exception nestedException = null;

    /**  Standard constructor for the class. */
    public ToolsException() {
        super();
    }

    /**  Standard constructor for the class. */
    public ToolsException(String msg) {
        super(msg);
    }

    /**  Standard constructor for the class. */
    public ToolsException(Exception ex) {
        super(ex.toString());
        nestedException = ex;
    }

    /**  Standard constructor for the class. */
    public ToolsException(String msg, Exception ex) {
        super(msg);
        nestedException = ex;
    }

    /** Get the nested exception.
     *  @return Could be null.
     */
    public Exception getNestedException() {
        return nestedException;
    }

    /** For debugging purpose.
     *  @return Message including exception nesting informations.
     */
    @Override
    public String getMessage() {
        if (nestedException == null)
            return super.getMessage();
        else
            return super.getMessage() + '\n' + "Nested exception:" + '\n' + nestedException.toString();
    }
}
