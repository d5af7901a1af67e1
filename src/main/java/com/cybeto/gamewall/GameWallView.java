package com.cybeto.gamewall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cybeto.gamewall.tasks.GameWallTaskWorkerTask;
import com.cybeto.gamewall.tasks.GameWallTaskWorkerTaskListener;
import com.cybeto.gamewall.tasks.GenerateGameWallUnitVideoAsyncTask;
import com.cybeto.gamewall.views.CustomGameWallHeader;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.List;

/**
 * The wall's view: under its header, a scrolling list of units, one an offer (icon, name and
 * description) or an inner app; a tap opens the offer. The offer units are built by unit tasks.
 */
public class GameWallView extends ScrollView implements GameWallTaskWorkerTaskListener {

    /**
     * The time of the last click on an inner app unit, shared by the wall's units to drop taps
     * that follow it closely.
     */
    public static final Object lastClickSync = new Object();
    public static long lastClickTimestamp;

    private final GameWallImpl gameWall;
    private final LinearLayout list;
    private final CustomGameWallHeader header;

    public GameWallView(Context context, GameWallImpl gameWall) {
        super(context);
        this.gameWall = gameWall;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(getResources().getColor(R.color.bee7_gamewall_background));
        header = new CustomGameWallHeader(context, null);
        // Lets the list stretch to the wall's full height when its units are too few to fill it.
        setFillViewport(true);
        addView(list);
    }

    public void setOffers(List<AppOffer> offers) {
        // Each call rebuilds the list, with the header first so it stays on top.
        list.removeAllViews();
        list.addView(header);
        for (int i = 0; i < offers.size(); i++) {
            AppOffer offer = offers.get(i);
            if (offer.isInnerApp()) {
                // Inflated against list for its layout params but not attached; it is added below
                // in offer order.
                GameWallUnitOfferListItemInnerApp unit = (GameWallUnitOfferListItemInnerApp) LayoutInflater
                        .from(getContext()).inflate(R.layout.gamewall_unit_offer_list_item_inner_app, list, false);
                // i is the offer's place in the whole list, and offers.size() the total count.
                unit.update(offer, gameWall, null, AppOffersModel.VideoButtonPosition.LEFT,
                        AppOffersModel.VideoPrequalType.NO_VIDEO, i, GameWallConfiguration.UnitType.OFFER_BANNER, 1,
                        offers.size(), 0, false);
                list.addView(unit);
            } else {
                GameWallTaskWorkerTask task = new GenerateGameWallUnitVideoAsyncTask(getContext(),
                        DefaultPublisher.getInstance(), offer, gameWall, null, AppOffersModel.VideoPrequalType.NO_VIDEO,
                        GameWallConfiguration.UnitType.OFFER_VIDEO, 0, i);
                task.setTaskListener(this);
                // Both steps run here on the calling thread, not in the background. The built unit
                // comes back through OnUnitGenerated, set as listener above.
                task.onPostExecute(task.doInBackground());
            }
        }
    }

    @Override
    public void OnUnitGenerated(Object unit, LinearLayout.LayoutParams layoutParams, int column, int index) {
        // Appended at the end, so units follow the order their tasks report them.
        list.addView((View) unit, layoutParams);
    }
}
