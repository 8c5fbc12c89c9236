package com.wellato.rdbms.adapter.exception;

/**
 * @description RDBMSDeleteException is a sub-class of class {@link RDBMSException}.
 *              <p>
 *              <code>RDBMSDeleteException</code> is a checked exception raised when exceptional conditions have
 *              occurred while deleting an entity record.
 *              <p>
 */
public class RDBMSDeleteException extends RDBMSException {

    private static final long serialVersionUID = 1L;

    /**
     * Raised with a message only when no lower-level exception caused the delete to fail.
     */
    public RDBMSDeleteException(String message) {

	super(message);
    }

    /**
     * The cause is kept as the chained exception so the underlying failure stays visible in stack
     * traces.
     */
    public RDBMSDeleteException(String message, Throwable exception) {

	super(message, exception);
    }
}
