package com.wellato.rdbms.adapter.exception;

/**
 * @description RDBMSReadException is a sub-class of class {@link RDBMSException}.
 *              <p>
 *              <code>RDBMSReadException</code> is a checked exception raised when exceptional conditions have
 *              occurred while reading an entity records.
 *              <p>
 */
public class RDBMSReadException extends RDBMSException {

    private static final long serialVersionUID = 1L;

    /**
     * Raised with a message only when no lower-level exception caused the read to fail.
     */
    public RDBMSReadException(String message) {

	super(message);
    }

    /**
     * The cause is kept as the chained exception so the underlying failure stays visible in stack
     * traces.
     */
    public RDBMSReadException(String message, Throwable exception) {

	super(message, exception);
    }
}
