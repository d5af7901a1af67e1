/*
 * Builds the game wall unit for one video app offer in two steps. doInBackground constructs the
 * unit, passing on the click listeners and the video prequalification type, and tags it with the
 * offer's id. onPostExecute then hands that object to the registered listener, with full-width
 * layout parameters and the column and index given at construction. The listener is read only at
 * delivery time, so it can be set or removed at any point before then.
 */
package com.cybeto.gamewall.tasks;

import android.content.Context;
import android.widget.LinearLayout;

import com.cybeto.gamewall.GameWallUnitOfferVideo;
import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.gamewall.interfaces.OnVideoClickListener;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

public class GenerateGameWallUnitVideoAsyncTask implements GameWallTaskWorkerTask {
	private static final String TAG = GenerateGameWallUnitVideoAsyncTask.class.getName(); 

	private Context context;
	private Publisher publisher;
	private AppOffer appOffer;
	private OnOfferClickListener onOfferClickListener;
	private OnVideoClickListener onVideoClickListener;
	/**
	 * The prequalification type is stored unchanged and passed straight to the video unit; this
	 * class does not read it itself.
	 */
	private AppOffersModel.VideoPrequalType videoPrequaificationlType;
	private GameWallConfiguration.UnitType unitType;
	private int column;
	private int index;
	
	private GameWallTaskWorkerTaskListener onGameWallUnitGeneratedListener; 

	/**
	 * Clearing the listener makes any later onPostExecute deliver nothing, so a unit built after
	 * the caller has moved on is dropped.
	 */
	@Override
	public void removeCallback(){
		onGameWallUnitGeneratedListener = null;
	};
	
	public GenerateGameWallUnitVideoAsyncTask(Context context, Publisher publisher, AppOffer appOffer, OnOfferClickListener onOfferClickListener, OnVideoClickListener onVideoClickListener, AppOffersModel.VideoPrequalType videoPrequaificationlType, GameWallConfiguration.UnitType unitType, int column, int index){
		super();
		this.context = context;
		this.publisher = publisher;
		this.appOffer = appOffer;
		this.onOfferClickListener = onOfferClickListener;
		this.onVideoClickListener = onVideoClickListener;
		this.videoPrequaificationlType = videoPrequaificationlType;
		this.unitType = unitType;
		this.column = column;
		this.index = index;
	}
	
	public void setTaskListener(GameWallTaskWorkerTaskListener onGameWallUnitGeneratedListener){
		this.onGameWallUnitGeneratedListener = onGameWallUnitGeneratedListener;
	}
	
	@Override
	public Object doInBackground() {
		Logger.debug(TAG, "GameWallUnitOfferBanner doInBackground");
		// The offer and video click listeners go to the unit itself; the task only keeps them
		// until this call.
		GameWallUnitOfferVideo video = new GameWallUnitOfferVideo(
    			context,
    			publisher,
    			this.appOffer,
    			this.onOfferClickListener,
    			this.onVideoClickListener, 
    			this.videoPrequaificationlType,
    			unitType,
    			column,
    			0,
    			index
			);
    	// appOffer must be non-null, since its id is read here to tag the unit.
    	video.setTag(appOffer.getId());
		return video;
	}

	@Override
	public void onPostExecute(Object unit) {
		// Nothing is delivered if no listener was set, if removeCallback ran first, or if the unit
		// passed in is null.
		if(this.onGameWallUnitGeneratedListener != null && unit != null){
			// Each unit takes the full width of its column and its own content height.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.onGameWallUnitGeneratedListener.OnUnitGenerated(unit, layoutParams, column, index);
		}
	}
	
}
