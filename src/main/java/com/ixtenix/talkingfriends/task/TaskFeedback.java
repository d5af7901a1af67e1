package com.ixtenix.talkingfriends.task;

/**
 * Reports the course of an asynchronous task: started, finished with a result, failed, or
 * canceled.
 */
public interface TaskFeedback<T> {

	/**
	 * The wrapper delivers these on its handler's thread.
	 */
	void onStart();

	void onFinish(T result);

	void onError(Exception e);

	void onCancel();
}
