// Stand-in for the host framework's API (com.wellato.mobilefabric), written from this project's call sites: not the real framework.
package com.wellato.mobilefabric.exceptions;

public class MobileFabricRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MobileFabricRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}