/*
 * Builds a list-item cell for inner-app offers of the vault and reward kinds, with a live
 * countdown. onFinishInflate binds the views and a main-thread handler. The long update applies
 * the base state, font and a one-shot layout listener, then calls update(AppOffer). That method
 * chooses between a locked vault (key count), an opened vault (countdown), an active reward
 * ("free") and a cooling-down reward (countdown). startTime runs a Timer every 500 ms whose ticks
 * are posted to the handler. When a reward's countdown ends, the reward is activated and the cell
 * redrawn. Detaching cancels the timer, and reattaching restarts it from the saved interval and
 * start time. Clicks pass through a one-second debounce shared via GameWallView.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.gamewall.interfaces.Bee7InnerApp;
import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.gamewall.interfaces.OnRewardIconListener;
import com.cybeto.gamewall.interfaces.OnVideoClickListener;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.Timer;
import java.util.TimerTask;

public class GameWallUnitOfferListItemInnerApp extends GameWallUnitOffer {

	private static final String TAG = GameWallUnitOfferListItemInnerApp.class.toString();
	/**
	 * The last interval and start time given to startTime, kept so onAttachedToWindow can resume
	 * the same countdown.
	 */
	private int intervalSeconds;
	private long startTs;
	private View key;
	private View iconLayout;
	private Handler handler;
	private Timer timer;
	/**
	 * Set only when detaching cancelled a running timer. It tells onAttachedToWindow to restart
	 * it.
	 */
	private boolean timerPaused;
	private TextView iconLbl;
	private OnRewardIconListener rewardListener;

	public GameWallUnitOfferListItemInnerApp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Bound to the main looper so timer ticks, which run on the Timer's own thread, update
		// views on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		icon = (Bee7ImageView) findViewById(R.id.gamewallGamesListItemIcon);
		title = (TextView) findViewById(R.id.bee7_gamewallGamesListItemTitle);
		spinner = (ProgressBar) findViewById(R.id.gamewallGamesListItemSpinner);
		iconLayout = findViewById(R.id.icon_layout);
		key = findViewById(R.id.bee7_vault_key);
		iconLbl = (TextView) findViewById(R.id.bee7_gamewallListItemIconLbl);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (timerPaused) {
			timerPaused = false;
			// Uses the stored start time, so time spent detached still counts. A 60 s countdown
			// detached for 20 s resumes showing 40 s.
			startTime(intervalSeconds, startTs);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag is set only when a timer was running. Removing handler callbacks drops ticks
		// already queued, so none touch the detached view.
		if (timer != null) {
			timer.cancel();
			timer = null;
			timerPaused = true;
		}
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	public void update(AppOffer appOffer, OnOfferClickListener onOfferClickListener,
			OnVideoClickListener onVideoClickListener, AppOffersModel.VideoButtonPosition videoButtonPosition,
			AppOffersModel.VideoPrequalType videoPrequalType, int offerPosition,
			GameWallConfiguration.UnitType unitType, int offersInRow,
			int offerRows, float imageHeight, boolean textOnly) {

		// Hands the offer, listeners and layout data to the superclass before the view-specific
		// steps below.
		update(appOffer, offerPosition, onOfferClickListener, onVideoClickListener, videoPrequalType, 
				unitType, videoButtonPosition, offersInRow, offerRows, 1);

		try {
			String fileName = getContext().getResources().getString(R.string.bee7_font_file);
			if (com.cybeto.sdk.common.util.Utils.hasText(fileName)) {
				Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fileName);
				title.setTypeface(font);
				iconLbl.setTypeface(font);
			}
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to load font");
		}

		// The listener removes itself after the first layout pass, so it runs once per call of
		// this method.
		this.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
		// Returning false lets touches continue to the click listener that update(AppOffer)
		// installs on the icon.
		icon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		update(appOffer);

		// Notify listener that reward icon is shown
		if (rewardListener != null && this.appOffer instanceof Bee7InnerApp) {
			// Fires on every call of this update for an active or inactive reward offer, including
			// re-binds of the same cell.
			if (((Bee7InnerApp) this.appOffer).isReward()) {
				rewardListener.onRewardShow((Bee7InnerApp) this.appOffer);
			}
		}
	}

	@Override
	public void update(AppOffer appOffer) {
		// The superclass update runs first so the `this.appOffer` checks below see the new offer.
		super.update(appOffer);
		// Cleared so a countdown paused under an earlier binding is not resumed on reattach.
		// startTime below starts a fresh one if this offer needs it.
		timerPaused = false;

		icon.setOnClickListener(onClickListener);
		title.setOnClickListener(onClickListener);

		if (this.appOffer instanceof Bee7InnerApp) {
			Bee7InnerApp innerApp = (Bee7InnerApp) this.appOffer;
			if (innerApp.isVault()) {
				if (innerApp.isOpened()) {
					key.setVisibility(View.GONE);
					// Left padding is set equal to the right padding, dropping the indent that the
					// locked state reserves for the key icon.
					title.setPadding(title.getPaddingRight(), title.getPaddingTop(),
							title.getPaddingRight(), title.getPaddingBottom());
					title.setText(getFormattedTime(innerApp.getRemainingTime(), true));
					title.requestLayout();
					// When a timer is already running, startTime restarts it with the new interval
					// and start time.
					startTime(innerApp.getRemainingTime(), innerApp.getTimeStamp());
				} else {
					key.setVisibility(View.VISIBLE);
					// Indents the title so the visible key icon does not overlap it.
					title.setPadding(getResources().getDimensionPixelSize(
													R.dimen.bee7_gamewall_list_item_vault_text_left), 
									title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());	
					// Shows key progress, e.g. 2 of 5 keys as "2/5".
					title.setText(innerApp.currentKeys() + "/" + innerApp.requiredKeys());
				}
			} else if (innerApp.isReward()) {
				key.setVisibility(View.GONE);
				iconLbl.setVisibility(View.VISIBLE);
				iconLbl.setText(String.valueOf(innerApp.getAmount()));
				title.setPadding(title.getPaddingRight(), title.getPaddingTop(),
						title.getPaddingRight(), title.getPaddingBottom());	
				title.setTextColor(getContext().getResources().getColor(
										R.color.bee7_gamewall_list_item_text_color));
				if (innerApp.isActive()) {
						// An active reward shows the free text and starts no timer.
						title.setText(getResources().getText(R.string.bee7_free));
				} else {
					// An inactive reward shows h:mm:ss and counts down until it can be collected.
					title.setText(getFormattedTime(innerApp.getRemainingTime(), false));
					startTime(innerApp.getRemainingTime(), innerApp.getTimeStamp());
				}
			}
		}

	}

	@Override
	public void update() {
		update(appOffer);
	}

	@Override
	public AppOffer getAppOffer(String id) {
		return appOffer;
	}

	@Override
	public boolean isEmpty() {
		return appOffer == null;
	}
	
	/**
	 * 3725 s gives "1" + hours suffix + " 02" + minutes suffix. 125 s gives "2" + minutes suffix +
	 * " 05" + seconds suffix. Under an hour, `(seconds % 3600) / 60` equals `seconds / 60`.
	 */
	private String getVaultFormattedTime(int seconds) {
		String ts;
		if (seconds >= 3600) {
			ts = String.format("%d%s %02d%s",
					seconds / 3600, getContext().getResources().getString(R.string.bee7_time_h),
					(seconds % 3600) / 60, getContext().getResources().getString(R.string.bee7_time_m));
		} else {
			ts = String.format("%d%s %02d%s", 
					(seconds % 3600) / 60, getContext().getResources().getString(R.string.bee7_time_m),
					seconds % 60, getContext().getResources().getString(R.string.bee7_time_s));
		}
		return ts;
	}
	
	private String getFormattedTime(int seconds, boolean isVault) {
		if (isVault) {
			return getVaultFormattedTime(seconds);
		}
		
		// 3725 s gives "1:02:05". Hours are not wrapped, so 90000 s gives "25:00:00".
		String ts = String.format("%d:%02d:%02d", 
										seconds / 3600, 
										(seconds % 3600) / 60,
										seconds % 60);
		return ts;
	}

	/**
	 * Remaining time is recalculated from the start timestamp on every tick, not counted down, so
	 * a delayed tick does not make the time drift. A second call while a timer runs restarts it.
	 */
	private void startTime(int time, long startTs) {
		// Also clears queued posts, so ticks from the old timer cannot overwrite the new
		// countdown.
		if (timer != null) {
			timer.cancel();
			timer = null;
			handler.removeCallbacksAndMessages(null);
		}
		this.intervalSeconds = time;
		this.startTs = startTs;
		timer = new Timer();
		// The first tick runs at once and then every 500 ms, so the display changes within half a
		// second of each whole-second boundary.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						long now = System.currentTimeMillis();

						// Elapsed time is measured against `startTs` in wall-clock milliseconds.
						// With a 90 s interval and a start 30 500 ms ago, elapsed is 30, the title
						// shows "0:01:00" and the cooldown is set to 60 000 ms.
						long elapsedSeconds = (now - startTs) / 1000;
						// Stops here if the cell no longer holds an inner-app offer. The timer
						// itself keeps running.
						if (title == null || !(appOffer instanceof Bee7InnerApp)) {
							return;
						}
						Bee7InnerApp innerApp = (Bee7InnerApp) appOffer;
						if (elapsedSeconds < intervalSeconds) {
							title.setText(getFormattedTime((int) (intervalSeconds - elapsedSeconds), 
														innerApp.isVault()));
							
							title.requestLayout();
							innerApp.setCoolDownT((intervalSeconds - elapsedSeconds) * 1000);
						} else {
							// At expiry the title shows "0:00:00" and the timer is stopped.
							title.setText(getFormattedTime(0, false));
							if (timer != null) {
								timer.cancel();
							}
							timer = null;
							
							// Set reward active if cool down exceeded
							if (innerApp.isReward()) {
								// Only reward offers are activated and redrawn here; update then
								// shows them as free.
								innerApp.checkAndSetActive(getContext());
								if (rewardListener != null) {
									rewardListener.onRewardActive(innerApp);
								}
								update(innerApp);
							}
						}
					}
				});
			}
		

		}, 0, 500);
	}

	/**
	 * Sets the listener notified about reward icon events.
	 * @param rewardListener 
	 */
	public void setRewardListener(OnRewardIconListener rewardListener) {
		this.rewardListener = rewardListener;
	}

	/**
	 * Removes itself on its first call, so it runs once per registration. The older removal method
	 * is used below API 16, where removeOnGlobalLayoutListener does not exist.
	 */
	ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				getViewTreeObserver().removeOnGlobalLayoutListener(globalListener);
			} else {
				getViewTreeObserver().removeGlobalOnLayoutListener(globalListener);
			}
		
			getResources().getDimensionPixelSize(R.dimen.bee7_gamewall_list_item_text_horizontal_padding);

            // The title is made visible only after the first layout pass.
            title.setVisibility(VISIBLE);
		}
	};
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The timestamp is static and shared, so a click anywhere on the wall within the last
            // 1000 ms suppresses this one. Each ignored click also refreshes the timestamp: taps
            // at 0, 600 and 1300 ms open nothing after the first, because 1300 − 600 is under
            // 1000.
            synchronized (GameWallView.lastClickSync) {
                if (SystemClock.elapsedRealtime() - GameWallView.lastClickTimestamp < 1000) {
                    // ignore click
                    GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();
                } else {
                    GameWallView.lastClickTimestamp = SystemClock.elapsedRealtime();
                    if (appOffer instanceof Bee7InnerApp) {
                        Bee7InnerApp innerApp = (Bee7InnerApp) appOffer;
                        // Reward clicks always return here and never open the app. onRewardClick
                        // fires on every click, while collecting, notifying and redrawing happen
                        // only when the reward is active.
                        if (innerApp.isReward()) {
                            if (rewardListener != null) {
                                rewardListener.onRewardClick(innerApp);
                            }
                            if (innerApp.isActive()) {
                                if (rewardListener != null) {
                                    rewardListener.onRewardCollect(innerApp);
                                }
                                innerApp.setRewardCollected(getContext());
                                if (rewardListener != null) {
                                    rewardListener.onRewardActive(innerApp);
                                }
                                update(innerApp);
                            }
                            return;
                        }
                    }
                    // A non-reward offer opens only when it is CONNECTED and a click listener has
                    // been set.
                    if (GameWallUnitOfferListItemInnerApp.this.appOffer.getState() == AppOffer.State.CONNECTED) {
                        // Open inner app
                        if (onOfferClickListener != null) {
                            onOfferClickListener.onOfferClick(GameWallUnitOfferListItemInnerApp.this.appOffer,
                                    appOfferWithResult, false, Publisher.AppOfferStartOrigin.DEFAULT_BTN);
                        }
                    }
                }
            }
        }
    };
}
