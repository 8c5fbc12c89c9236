package com.wellato.rdbms.adapter.exception;

/**
 * @description RDBMSCreateException is a sub-class of class {@link RDBMSException}.
 *              <p>
 *              <code>RDBMSCreateException</code> is a checked exception raised when exceptional conditions have
 *              occurred while creating a new record.
 *              <p>
 */
public class RDBMSCreateException extends RDBMSException {

    private static final long serialVersionUID = 1L;

    /**
     * Raised with a message only when there is no underlying exception to chain.
     */
    public RDBMSCreateException(String message) {

	super(message);
    }

    /**
     * The cause is kept as the chained exception so the underlying failure stays visible in stack
     * traces.
     */
    public RDBMSCreateException(String message, Throwable exception) {

	super(message, exception);
    }
}
