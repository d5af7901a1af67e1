package com.ixtenix.talkingfriends.task;

import android.os.Handler;

/**
 * Passes a task's feedback on to the thread that made the wrapper (its looper), whatever thread
 * the task reports from.
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {

	private final TaskFeedback<T> feedback;
	/**
	 * Bound to the looper of the thread that builds the wrapper; building it on a thread without a
	 * looper throws.
	 */
	private final Handler handler = new Handler();

	public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
		this.feedback = feedback;
	}

	@Override
	public void onStart() {
		// Posted, not called: the feedback runs later, in the order the task reported it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onStart();
			}
		});
	}

	@Override
	public void onFinish(final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onFinish(result);
			}
		});
	}

	@Override
	public void onError(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onError(e);
			}
		});
	}

	@Override
	public void onCancel() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onCancel();
			}
		});
	}
}
