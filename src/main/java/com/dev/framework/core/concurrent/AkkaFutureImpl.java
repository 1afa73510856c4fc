/*
 * Adapts a Scala future to the java.util.concurrent Future interface so callers of the Akka task
 * executor can wait on its work. Both get methods poll isDone every 10 ms instead of blocking on
 * the Scala future, then unwrap its completed value: a success is returned and a failure is
 * rethrown inside ExecutionException. Cancellation is not supported, and the wrapped future must
 * be set, by constructor or setFuture, before any query.
 */
package com.dev.framework.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 任务执行Future实现
 *
 * @param <V> result value
 */
@SuppressWarnings("unchecked")
public class AkkaFutureImpl<V> implements Future<V> {

    /**
     * The wrapped Scala future; isDone and both get methods read it directly.
     */
    private scala.concurrent.Future<V> future;

    public AkkaFutureImpl() {
    }

    public AkkaFutureImpl(scala.concurrent.Future<V> future) {
        this.future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Always reports that nothing was cancelled; the running task is left untouched.
        return false;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        // Sleeping in 10 ms steps means a result is seen up to about 10 ms after completion, and
        // an interrupt during the sleep ends the wait with InterruptedException.
        while (!isDone()) {
            Thread.sleep(10);
        }
        V result = null;
        // value() is an Option of a Try; a failed task's exception comes wrapped in
        // ExecutionException.
        if (future.value() != null && future.value().get() != null) {
            if (future.value().get().isFailure()) {
                throw new ExecutionException(future.value().get().failed().get());
            }
            result = future.value().get().get();
        }
        return result;
    }

    /**
     * 超时等待返回结果时需要注意，微秒、纳秒换算成毫秒后可能为0，
     * 这时若任务未完成则直接返回null；超时时不抛出异常，而是返回null
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        long startTime = System.currentTimeMillis();
        boolean timeoutFlag = false;
        // A null unit matches no branch below, so the raw value is then taken as milliseconds; for
        // example 2 SECONDS becomes 2000 and 1500 MICROSECONDS becomes 1.
        long millisTimeout = timeout;
        if (TimeUnit.DAYS.equals(unit)) {
            millisTimeout = 24 * 60 * 60 * 1000L * timeout;
        } else if (TimeUnit.HOURS.equals(unit)) {
            millisTimeout = 60 * 60 * 1000L * timeout;
        } else if (TimeUnit.MINUTES.equals(unit)) {
            millisTimeout = 60 * 1000L * timeout;
        } else if (TimeUnit.SECONDS.equals(unit)) {
            millisTimeout = 1000L * timeout;
        } else if (TimeUnit.MILLISECONDS.equals(unit)) {
            millisTimeout = timeout;
        } else if (TimeUnit.MICROSECONDS.equals(unit)) {
            millisTimeout = timeout / 1000;
        } else if (TimeUnit.NANOSECONDS.equals(unit)) {
            millisTimeout = timeout / 1000 / 1000;
        }

        while (!isDone()) {
            // Elapsed wall-clock time is checked before each sleep, so a zero timeout on an
            // unfinished task exits at once.
            if (System.currentTimeMillis() - startTime >= millisTimeout) {
                timeoutFlag = true;
                break;
            }
            Thread.sleep(10);
        }
        V result = null;
        if (!timeoutFlag && future.value() != null && future.value().get() != null) {
            if (future.value().get().isFailure()) {
                throw new ExecutionException(future.value().get().failed().get());
            }
            result = future.value().get().get();
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return future.isCompleted();
    }

    public void setFuture(scala.concurrent.Future<V> future) {
        this.future = future;
    }
}
