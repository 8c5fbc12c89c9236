package com.wellato.rdbms;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;

/** The host's side of one asynchronous adapter call: waits for the callback and hands on its result. */
public class Await<T> implements AsyncHandler<T> {
    /** One asynchronous call, made with the handler it is given (raw, so that any call's handler type fits). */
    @SuppressWarnings("rawtypes")
    public interface Call<T> {
        void run(AsyncHandler handler) throws Exception;
    }

    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on the callback thread and read after the latch opens; countDown before await
     * returns makes these writes visible to the waiting thread.
     */
    private T result;
    private Context context;
    private DataAdapterException error;

    @Override
    public void onSuccess(T result, Context context) {
        this.result = result;
        this.context = context;
        done.countDown();
    }

    @Override
    public void onError(DataAdapterException error, Context context) {
        this.error = error;
        this.context = context;
        done.countDown();
    }

    /** The call's result; its error is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Call<T> call) throws Exception {
        Await<T> handler = new Await<>();
        call.run(handler);
        // A missing callback fails the test instead of hanging it.
        if (!handler.done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("no callback within 30 s");
        }
        // The error is checked first, so a failed call never looks like a successful null result.
        if (handler.error != null) {
            throw handler.error;
        }
        return handler.result;
    }

    /** The context that the call answered with. */
    @SuppressWarnings("unchecked")
    public static <T> Context context(Call<T> call) throws Exception {
        // Returns the context of either callback, but throws first if the call failed.
        Await<T> handler = new Await<>();
        call.run(handler);
        handler.done.await(30, TimeUnit.SECONDS);
        if (handler.error != null) {
            throw handler.error;
        }
        return handler.context;
    }
}
