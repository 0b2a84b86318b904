/*
 * Root unchecked exception of the expression library; its constructors only pass message and cause
 * on to RuntimeException.
 */
package com.bradafen.wicket.el.behaviour.exception;

public class WELException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WELException() {
        super();
    }

    public WELException(String msg) {
        super(msg);
    }

    public WELException(Throwable cause) {
        super(cause);
    }

    public WELException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
