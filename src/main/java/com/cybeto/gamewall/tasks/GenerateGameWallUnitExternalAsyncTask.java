/*
 * Builds the game wall unit for one external app offer in two steps. doInBackground constructs the
 * unit and tags it with the offer's id. onPostExecute then hands that object to the registered
 * listener, together with full-width layout parameters and the column and index given at
 * construction. setTaskListener must be called before onPostExecute, or the unit is not delivered.
 */
package com.cybeto.gamewall.tasks;

import android.content.Context;
import android.widget.LinearLayout;

import com.cybeto.gamewall.GameWallUnitOfferExternal;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

public class GenerateGameWallUnitExternalAsyncTask implements GameWallTaskWorkerTask {
	private static final String TAG = GenerateGameWallUnitExternalAsyncTask.class.getName(); 

	private Context context;
	private Publisher publisher;
	private AppOffer appOffer;
	private GameWallConfiguration.UnitType unitType;
	private int column;
	private int index;
	
	private GameWallTaskWorkerTaskListener onGameWallUnitGeneratedListener; 

	/**
	 * Clearing the listener makes any later onPostExecute deliver nothing, so a result that
	 * arrives after removal is dropped.
	 */
	@Override
	public void removeCallback(){
		onGameWallUnitGeneratedListener = null;
	};
	
	public GenerateGameWallUnitExternalAsyncTask(Context context, Publisher publisher, AppOffer appOffer, GameWallConfiguration.UnitType unitType, int column, int index){
		super();
		this.context = context;
		this.publisher = publisher;
		this.appOffer = appOffer;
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
		GameWallUnitOfferExternal external = new GameWallUnitOfferExternal(
    			context,
    			publisher,
    			this.appOffer,
    			unitType,
    			column,
    			0,
    			index
			);
		// appOffer must be non-null, since its id is read here to tag the unit.
		external.setTag(appOffer.getId());
		return external;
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
