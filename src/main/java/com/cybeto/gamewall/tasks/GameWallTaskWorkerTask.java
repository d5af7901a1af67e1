/*
 * Splits building a game wall unit into a step that makes the unit and a step that delivers it to
 * a listener.
 */
package com.cybeto.gamewall.tasks;

public interface GameWallTaskWorkerTask {
	public Object doInBackground();
	public void onPostExecute(Object unit);

	public void setTaskListener(GameWallTaskWorkerTaskListener onGameWallUnitGeneratedListener);
	public void removeCallback();
}
