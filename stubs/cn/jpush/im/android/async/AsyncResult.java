/*
 * Stand-in for the JMessage IM SDK's asynchronous result (a task that completes once with a value
 * or an error): not the SDK. Continuations run on the executor given, or on the completing thread.
 */
package cn.jpush.im.android.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Completion records the value and error under the lock, then runs the queued callbacks outside
 * it. Any later completion is dropped, and a callback queued after completion runs at once.
 * continueWith turns a continuation's return or exception into a new result. continueWithTask
 * waits on the inner result returned, or passes on the outer error when that inner result is null.
 */
public class AsyncResult<T> {
    private static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public static <T> AsyncResult<T> forResult(T value) {
        AsyncResult<T> r = new AsyncResult<>();
        r.complete(value, null);
        return r;
    }

    public static <T> AsyncResult<T> of(T value) {
        return forResult(value);
    }

    public static <T> AsyncResult<T> call(final Callable<T> callable, Executor executor) {
        final AsyncResult<T> r = new AsyncResult<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    r.complete(callable.call(), null);
                } catch (Exception e) {
                    r.complete(null, e);
                }
            }
        });
        return r;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getError() {
        return error;
    }

    public <R> AsyncResult<R> continueWith(Continuation<T, R> continuation) {
        return continueWith(continuation, IMMEDIATE);
    }

    public <R> AsyncResult<R> continueWith(final Continuation<T, R> continuation, final Executor executor) {
        final AsyncResult<R> next = new AsyncResult<>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            next.complete(continuation.then(AsyncResult.this), null);
                        } catch (Exception e) {
                            next.complete(null, e);
                        }
                    }
                });
            }
        });
        return next;
    }

    public <R> AsyncResult<R> continueWithTask(Continuation<T, AsyncResult<R>> continuation) {
        return continueWithTask(continuation, IMMEDIATE);
    }

    public <R> AsyncResult<R> continueWithTask(Continuation<T, AsyncResult<R>> continuation, Executor executor) {
        final AsyncResult<R> next = new AsyncResult<>();
        final AsyncResult<AsyncResult<R>> outer = continueWith(continuation, executor);
        outer.whenDone(() -> {
            final AsyncResult<R> inner = outer.getResult();
            if (inner == null) {
                next.complete(null, outer.getError());
            } else {
                inner.whenDone(() -> next.complete(inner.getResult(), inner.getError()));
            }
        });
        return next;
    }

    private void whenDone(Runnable action) {
        synchronized (this) {
            if (!done) {
                pending.add(action);
                return;
            }
        }
        action.run();
    }

    private void complete(T value, Exception e) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            result = value;
            error = e;
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }
}
