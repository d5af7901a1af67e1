package com.cybeto.gamewall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.List;

/**
 * The wall's view: a scrolling list of units, each an offer's icon, name and description; a tap
 * opens the offer.
 */
public class GameWallView extends ScrollView {

    private final GameWallImpl gameWall;
    private final LinearLayout list;

    public GameWallView(Context context, GameWallImpl gameWall) {
        super(context);
        this.gameWall = gameWall;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(getResources().getColor(R.color.bee7_gamewall_background));
        addView(list);
    }

    public void setOffers(List<AppOffer> offers) {
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final AppOffer offer : offers) {
            View unit = inflater.inflate(R.layout.gamewall_unit_offer, list, false);
            ((TextView) unit.findViewById(R.id.gamewallGamesListItemTitle)).setText(offer.getLocalizedName());
            ((TextView) unit.findViewById(R.id.gamewallGamesListItemDescription)).setText(offer.getLocalizedDescription());
            if (offer.getIconDrawable() != null) {
                ((ImageView) unit.findViewById(R.id.gamewallGamesListItemIcon)).setImageDrawable(offer.getIconDrawable());
            }
            unit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gameWall.startOffer(offer);
                }
            });
            list.addView(unit);
        }
    }
}
