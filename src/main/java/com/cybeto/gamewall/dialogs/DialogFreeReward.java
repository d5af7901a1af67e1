package com.cybeto.gamewall.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybeto.gamewall.R;
import com.cybeto.sdk.common.util.Utils;

/**
 * Creates a dialog used to inform the users if they've collected some virtual currency or not
 */
public class DialogFreeReward extends Bee7Dialog {
	private LinearLayout dialogContainer;

	private TextView textRewardAmount;
	private ImageView iconVirtualCurrency;

	/**
	 * Creates the free reward dialog
	 *
	 * @param context - the context
	 * @param isCanceable - indicates if the dialog can be canceled or not
	 */
	public DialogFreeReward(Context context, boolean isCanceable) {
		super(context, isCanceable);
		setContentView(R.layout.gamewall_dialog_free_reward);

		this.dialogContainer = (LinearLayout) findViewById(R.id.dialog_free_reward_container);
		this.textRewardAmount = (TextView) findViewById(R.id.bee7_dialog_reward_free_text_amount);
		this.iconVirtualCurrency = (ImageView) findViewById(R.id.bee7_dialog_reward_free_virtualcurrency);

		// A missing or unloadable font asset is swallowed here, so the dialog falls back to the
		// default typeface instead of failing construction.
		try {
            String fontFile = getContext().getResources().getString(R.string.bee7_font_file);

            if (Utils.hasText(fontFile))
                textRewardAmount.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFile));
        } catch (Exception e) {
        }

		// The container may be absent from the layout; without it the dialog can only close by
		// cancel or the timed dismiss.
		if (dialogContainer != null) {
			dialogContainer.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					DialogFreeReward.this.dismiss();
				}
			});
		}
	}

	/**
	 * Shows the current dialog
	 *
	 * @param rewardAmount - a string to be shown into the text view
	 * @param icon - the icon to be set when ready to show
	 */
	public void show(String rewardAmount, Drawable icon) {
		// A null or empty amount leaves whatever text the layout already holds, so a reused dialog
		// keeps its previous amount.
		if (!TextUtils.isEmpty(rewardAmount))
			textRewardAmount.setText(rewardAmount);

		try {
			if (icon != null)
				iconVirtualCurrency.setImageDrawable(icon);
		} catch (Exception e) { /* don't crash if it's an invalid drawable */}

		// The dialog must be shown before the timer is posted, so the 7500 ms count starts from
		// the moment it is on screen.
		show();

		// close the dialog automatically after 7,5 s.
		new Handler().postDelayed(
				new Runnable() {
					// The timer still fires if the user already closed the dialog; dismiss on a
					// hidden dialog is then called a second time.
					public void run() {
						DialogFreeReward.this.dismiss();
					}
				},
				7500);
	}

}
