package com.wellato.rdbms.adapter.exception;

/**
 * @description RDBMSUpdateException is a sub-class of class {@link RDBMSException}.
 *              <p>
 *              <code>RDBMSUpdateException</code> is a checked exception raised when exceptional conditions have occurred
 *              while updating existing records.
 *              <p>
 */
public class RDBMSUpdateException extends RDBMSException {

    private static final long serialVersionUID = 1L;

    /**
     * Raised with a message only when no lower-level exception caused the update to fail.
     */
    public RDBMSUpdateException(String message) {

	super(message);
    }

    /**
     * The cause is kept as the chained exception so the underlying failure stays visible in stack
     * traces.
     */
    public RDBMSUpdateException(String message, Throwable exception) {

	super(message, exception);
    }
}
