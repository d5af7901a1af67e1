/*
 * Lets a task report from any thread while its feedback runs on the handler's thread. Each of the
 * five callbacks wraps the call in a Runnable and posts it, so the calls reach the feedback later,
 * after the reporting method has returned. Calls posted without delay run in the order they were
 * posted.
 */
package com.cybeto.sdk.common.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands each call on to the wrapped feedback on the handler's thread (the main looper unless
 * given); a null feedback is ignored.
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {

    private final TaskFeedback<T> feedback;
    private final Handler handler;

    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
        // The handler is built on the main looper, so this constructor works from any thread.
        this(feedback, new Handler(Looper.getMainLooper()));
    }

    public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback, Handler handler) {
        this.feedback = feedback;
        this.handler = handler;
    }

    /**
     * The null check is made before posting, so a null feedback queues nothing.
     */
    private void post(Runnable runnable) {
        if (feedback != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void onStart() {
        post(new Runnable() {
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onCancel() {
        post(new Runnable() {
            public void run() {
                feedback.onCancel();
            }
        });
    }

    @Override
    public void onResults(final T result) {
        post(new Runnable() {
            public void run() {
                feedback.onResults(result);
            }
        });
    }

    @Override
    public void onFinish(final T result) {
        // The result is captured as it is and delivered later; a result changed before the handler
        // runs is seen changed.
        post(new Runnable() {
            public void run() {
                feedback.onFinish(result);
            }
        });
    }

    @Override
    public void onError(final Exception error) {
        post(new Runnable() {
            public void run() {
                feedback.onError(error);
            }
        });
    }
}
