// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.handler;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;

/** The answer to one asynchronous adapter call: exactly one of the two is called. */
public interface AsyncHandler<T> {
    void onSuccess(T result, Context context);

    void onError(DataAdapterException exception, Context context);
}