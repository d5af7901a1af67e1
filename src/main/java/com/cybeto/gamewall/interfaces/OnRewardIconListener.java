package com.cybeto.gamewall.interfaces;

/**
 * Calls back when the user triggers a reward icon handled interaction.
 * Handled interaction is when user collect the reward, or click/show on the inner app with reward bound into it
 */
public interface OnRewardIconListener {
	/**
	 * Fires when the user is collecting the reward bound to the inner app
	 *
	 * @param app - the app with reward bound into it
	 */
	void onRewardCollect(Bee7InnerApp app);

	/**
	 * Fires when the user is clicking/showing the inner app with reward bound into it
	 *
	 * @param app - the app with reward bound into it
	 */
	void onRewardActive(Bee7InnerApp app);

	/**
	 * Fires when the reward icon should be hidden (when link is hidden or the content should be updated)
	 *
	 * @param app - the app with reward bound into it
	 */
	void onRewardShow(Bee7InnerApp app);

	/**
	 * Fires when the reward icon is clicked
	 *
	 * @param app - the app with reward bound into it
	 */
	void onRewardClick(Bee7InnerApp app);
}
