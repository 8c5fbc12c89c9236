package com.wellato.rdbms.adapter.exception;

/**
 * @description RDBMSServiceException is a sub-class of class {@link RDBMSException}.
 *              <p>
 *              <code>RDBMSServiceException</code> is a checked exception raised when exceptional conditions have
 *              occurred while testing connectivity between adapter and the RDBMS. e.g. If the Database being asked
 *              to connect is not reachable.
 *              <p>
 */
public class RDBMSServiceException extends RDBMSException {

    private static final long serialVersionUID = 1L;

    /**
     * Raised with a message only when there is no underlying exception to chain.
     */
    public RDBMSServiceException(String message) {

	super(message);
    }

    /**
     * Typically wraps the connection failure that made the database unreachable, keeping it as the
     * cause.
     */
    public RDBMSServiceException(String message, Throwable exception) {

	super(message, exception);
    }
}
