/*
 * Adds the V3 manager interface on top of the V2 manager, and the constructor only forwards the
 * activity and the placeholder to the superclass.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

import com.cybeto.gamewall.interfaces.Bee7GameWallManagerV3;

public abstract class GameWallPublisherManagerV3 extends GameWallPublisherManagerV2 implements Bee7GameWallManagerV3 {

	public GameWallPublisherManagerV3(Activity activity, ViewGroup placeholderViewGroup) {
		super(activity, placeholderViewGroup);
	}

}
