/*
 * Hosts the Unity game view and wires the ad, game wall, splash and bridge setup around it.
 * onCreate builds the views in layers: the Unity view wrapped for banner placement, then a hidden
 * full-screen game wall placeholder, then a splash container on top. Each lifecycle callback fires
 * a negative id on the shared EventBus with the activity as data (-5 create, -3 start, -1 resume,
 * -2 pause, -4 stop, -6 destroy), and -9 carries an ActivityResult. Listeners elsewhere can follow
 * the activity this way without subclassing it.
 */
package com.ixtenix.talkingtomjetski2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybeto.sdk.advertiser.DefaultAdvertiser;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.gamewall.publisher.GameWallPublisherManager;

import com.ixtenix.funnetworks.splash.SplashCallback;
import com.ixtenix.funnetworks.splash.SplashManagerExoplayer;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;
import com.welletec.o7bridge.AGM;
import com.welletec.o7bridge.CFC;
import com.welletec.o7bridge.CPC;
import com.welletec.o7bridge.PHC;
import com.welletec.o7bridge.PRC;

/**
 * The app's main activity, in the manner of a Unity player activity: it shows the game's view,
 * starts the bridges the game calls and forwards its lifecycle on the EventBus.
 */
public class MainActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    protected GameWallManager gameWallManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is made first, as the content view set below encloses it.
        mUnityPlayer = new UnityPlayer(this);
        O7SDK.init(this);
        O7SDK.setCrossPromoController(new CPC());
        // Later addContentView calls stack over this view, so their order decides what draws on
        // top: game wall under splash.
        setContentView(ADC.encloseForBannerPlacement(this, mUnityPlayer));
        FrameLayout gameWallPlaceholder = new FrameLayout(this);
        // The placeholder starts hidden; GameWallManager.hideView sets it back to GONE when the
        // wall hides.
        gameWallPlaceholder.setVisibility(View.GONE);
        addContentView(gameWallPlaceholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        gameWallManager = new GameWallManager(this, gameWallPlaceholder);
        // The publisher id from resources is shared with the advertiser start below; each reward
        // is sent as text to OnReward of the Unity object GameWall.
        gameWallManager.startPublisher(getString(R.string.gamewall_publisher_id), null, EventBus.getInstance(),
                new GameWallPublisherManager.RewardInterface() {
                    public void giveReward(Reward reward) {
                        UnityPlayer.UnitySendMessage("GameWall", "OnReward", String.valueOf(reward.getVirtualCurrencyAmount()));
                    }
                });
        // the app is an advertiser too: its rewarded session is claimed in the publisher
        DefaultAdvertiser.getInstance().start(this, getString(R.string.gamewall_publisher_id));
        // The splash video plays over the game at its start; its container goes when it ends.
        final FrameLayout splash = new FrameLayout(this);
        splash.setId(R.id.splash_container);
        addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        new SplashManagerExoplayer(this, R.id.splash_container, new SplashCallback() {
            public void onVideoStarted() {
            }

            public void onVideoCompleted() {
                ((ViewGroup) splash.getParent()).removeView(splash);
            }
        }).play();

        AGM.onCreate();
        CFC.onCreate();
        ADC.onCreate();
        // The banner moves into each new safe area (a display cutout).
        DisplayObstructionsHelper.setSafeAreaListener(new Runnable() {
            @Override
            public void run() {
                ADC.handleDisplayObstruction(O7SDK.getSafeArea());
            }
        });
        PHC.onCreate();
        PRC.onCreate(this);

        // Fired last, so listeners of -5 see an activity whose views and bridges are already set
        // up.
        EventBus.getInstance().fireEvent(-5, this);
    }

    public GameWallManager getGameWallManager() {
        return gameWallManager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getInstance().fireEvent(-3, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getInstance().fireEvent(-1, this);
        O7SDK.getInterstitialManager().onResume(this);
        DefaultAdvertiser.getInstance().resume();
    }

    @Override
    protected void onPause() {
        // On pause and stop the event fires before the super call, while on start and resume it
        // fires after it.
        EventBus.getInstance().fireEvent(-2, this);
        O7SDK.getInterstitialManager().onPause(this);
        DefaultAdvertiser.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getInstance().fireEvent(-4, this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBus.getInstance().fireEvent(-9, new ActivityResult(requestCode, resultCode, data));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the new intent, so later getIntent calls return it and not the launch intent.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The game wall, O7SDK and PHC are asked in that order, and the first that returns true
        // consumes the press; only when none does, the default back handling runs.
        if (!gameWallManager.onBackPressed() && !O7SDK.onBackPressed() && !PHC.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners hear -6 before ADC is torn down and the Unity player quits.
        EventBus.getInstance().fireEvent(-6, this);
        ADC.onDestroy();
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
