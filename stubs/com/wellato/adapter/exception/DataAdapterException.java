// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.exception;

public class DataAdapterException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataAdapterException(String message) {
        super(message);
    }

    public DataAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}