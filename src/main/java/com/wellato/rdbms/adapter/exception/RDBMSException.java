package com.wellato.rdbms.adapter.exception;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * @description RDBMSException is a sub-class of class {@link DataAdapterException}.
 *              <p>
 *              <code>RDBMSException</code> is a checked exception raised when exceptional conditions have
 *              occurred while performing CRUD operations on any RDBMS database.
 *              <p>
 */
public class RDBMSException extends DataAdapterException {

    /**
     * Base of the create, read, update, delete and service exceptions, so callers can catch all
     * RDBMS failures through one type.
     */
    private static final long serialVersionUID = 1L;

    public RDBMSException(String message) {

	super(message);
    }

    /**
     * The cause is passed up to DataAdapterException unchanged.
     */
    public RDBMSException(String message, Throwable exception) {

	super(message, exception);
    }
}
