package com.cybeto.sdk.common.task;

/**
 * Progress and result of an asynchronous task.
 */
public interface TaskFeedback<T> {

    void onStart();

    void onCancel();

    /**
     * Intermediate results, whereas onFinish carries the final one.
     */
    void onResults(T result);

    void onFinish(T result);

    void onError(Exception error);
}
