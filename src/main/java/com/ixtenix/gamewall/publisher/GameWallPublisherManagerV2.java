/*
 * Passes the activity and placeholder to GameWallPublisherManager and returns that placeholder
 * through the Bee7GameWallManagerV2 getter.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

import com.cybeto.gamewall.interfaces.Bee7GameWallManagerV2;

/**
 * Gives the wall the placeholder view group it shows in.
 */
public abstract class GameWallPublisherManagerV2 extends GameWallPublisherManager implements Bee7GameWallManagerV2 {

	public GameWallPublisherManagerV2(Activity activity, ViewGroup placeholderViewGroup) {
		super(activity, placeholderViewGroup);
	}

	@Override
	public ViewGroup getPlaceholderViewGroup() {
		// The field is declared in the superclass.
		return placeholderViewGroup;
	}
}
