/*
 * Receives each built unit with its layout parameters and grid column and index.
 */
package com.cybeto.gamewall.tasks;

import android.widget.LinearLayout;

public interface GameWallTaskWorkerTaskListener {
	public void OnUnitGenerated(Object unit, LinearLayout.LayoutParams layoutParams, int column, int index);
}
