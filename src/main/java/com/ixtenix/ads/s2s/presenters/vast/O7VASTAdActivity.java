/*
 * Plays a VAST video ad full screen, building a fresh MediaPlayer only once the activity is
 * resumed, focused and has a drawing surface, and tearing it down when any of those is lost. A
 * fixed-rate ticker hops onto the main thread every 250 ms. It updates the countdown circle, hides
 * the spinner, closes the ad if playback stalls, and steps through start, quartile and completion
 * tracking as the position crosses 25% marks. Each tracking event fires the VAST model's URLs and
 * calls a script function through Communication, keyed by the ad-instance hash taken from the
 * launching intent. The surface is letterboxed to the video's aspect ratio, and the activity
 * requests the other orientation when video and screen orientations differ. Close, replay, mute
 * and click are switched on from outside through the VASTCommunication methods, which post their
 * view changes to the main looper.
 */
package com.ixtenix.ads.s2s.presenters.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixtenix.ads.R;
import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.MainCommunication;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VASTAdActivity
    extends Activity
    implements SurfaceHolder.Callback, VASTCommunication
{
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(O7VASTAdActivity.class);
    /**
     * Bound to the main looper, so anything posted here touches views and the player on the UI
     * thread, whichever thread made the call.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ad-instance key from the intent extra "adInstance"; every Communication lookup (VAST model,
     * media URL, fingerprint, flags) and every script call goes through it, and onDestroy uses
     * null here to tell that onCreate bailed out early.
     */
    private String hash;
    private RelativeLayout rootLayout;
    private SurfaceView surfaceView;
    /**
     * Orientation at launch; it picks the sensor-locked orientation in onCreate and, inverted, the
     * one requested when video and screen orientations differ.
     */
    int startupOrientation;
    private ImageButton closeButton;
    private CounterCircle counterCircle;
    private ImageButton replayButton;
    private MuteButton muteButton;
    private ProgressBar progressBar;
    /**
     * Counts resume() calls minus pause() calls; the player exists only while it sits at
     * PLAY_STATE.
     */
    private int resumed;
    /**
     * Last position sampled while playing, in ms; a newly prepared player seeks here, so playback
     * picks up after a pause. Completion sets it to the duration and replay resets it to 0.
     */
    private int lastValidPos;
    /**
     * Index of the next tracking milestone: 0 start, 1 first quartile, 2 midpoint, 3 third
     * quartile, 4 complete; checkQuartiles advances it by one per call.
     */
    private int quartile;
    /**
     * Surface size applied last; an identical computed size makes setupSurfaceViewGeom return
     * early, so the layout change and the fullscreen report are not repeated.
     */
    private int prevSurfaceWidth;
    private int prevSurfaceHeight;
    /**
     * False until enableClick runs; until then taps on the root layout are ignored.
     */
    private boolean clickEnabled;
    /**
     * Replaced on every resume() that reaches PLAY_STATE and released on the matching pause().
     */
    private O7MediaPlayer mediaPlayer;
    /**
     * Executor for the progress ticker; it is created in onCreate and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Each square control's side is the shorter parent dimension divided by this; a 1080 x 1920
     * parent gives 90 px.
     */
    private static final float BTN_RATIO = 12F;
    /**
     * resume() is driven from three callbacks (onResume, window focus gained, surfaceCreated), so
     * the count reaches 3 only when all have happened.
     */
    private static final int PLAY_STATE = 3;
    
    
    /**
     * MediaPlayer that is its own listener for every event it needs, tracks seek and buffering
     * state for the stall check, and wraps calls that can throw IllegalStateException so they
     * yield defaults instead.
     */
    private class O7MediaPlayer
        extends MediaPlayer
        implements
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnInfoListener
    {
        /**
         * Outstanding seeks: incremented in seekTo, decremented in onSeekComplete; above zero the
         * player counts as seeking.
         */
        private int seeking;
        private boolean buffering;
        /**
         * Set when a seek completes or buffering ends, telling the ticker its position samples are
         * no longer comparable.
         */
        private boolean clearVideoTrackingPoints;
        boolean isPrepared;
        /**
         * Set after release so setupSurfaceViewGeom stops querying this player's video size.
         */
        boolean destroyed;
        /**
         * Cached duration in ms; only a positive value is treated as cached.
         */
        private int duration;
        
        
        O7MediaPlayer()
        {
            // Listeners are attached at construction, before the activity calls setDataSource and
            // prepareAsync, so onPrepared cannot be missed.
            init();
        }
        
        
        void init()
        {
            setOnCompletionListener(this);
            setOnErrorListener(this);
            setOnPreparedListener(this);
            setOnVideoSizeChangedListener(this);
            setOnBufferingUpdateListener(this);
            setOnSeekCompleteListener(this);
            setOnInfoListener(this);
            // Routes the ad through the music stream, so the volume keys for media control it.
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            // Runs on each player creation, i.e. every time resume() reaches PLAY_STATE.
            setFingerprintBarcode();
        }
        
        
        /**
         * Listeners are detached before release so no callback reaches the activity for a player
         * it has already dropped.
         */
        void destroy()
        {
            setOnCompletionListener(null);
            setOnErrorListener(null);
            setOnPreparedListener(null);
            setOnVideoSizeChangedListener(null);
            setOnBufferingUpdateListener(null);
            setOnSeekCompleteListener(null);
            setOnInfoListener(null);
            
            release();
            
            destroyed = true;
        }
        
        
        boolean isPrepared()
        {
            return isPrepared;
        }
        
        
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer)
        {
            mLogger.debug("onCompletion");
            
            // The completion work is posted to the main thread, where the ticker also updates
            // lastValidPos and quartile, so the two never interleave.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Setting lastValidPos to the full duration and passing it to checkQuartiles
                    // gives 100%, which satisfies any pending milestone; only one milestone
                    // advances per call, so completion is reported here only if the third quartile
                    // was already passed.
                    int duration = ((O7MediaPlayer) mediaPlayer).o7GetDuration();
                    lastValidPos = duration;
                    checkQuartiles(mediaPlayer, duration);
                    O7VASTAdActivity.this.stop();
                    
                    // Whether to close on completion comes from Communication for this ad;
                    // otherwise the activity stays open, for example so replay can be offered.
                    if (closeUponCompletion())
                    {
                        reportClose();
                        finish();
                    }
                }
            });
        }
        
        
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
        {
            mLogger.debug("onError");
            mLogger.debug("what = " + what);
            mLogger.debug("extra = " + extra);
            
            // Any player error fires the VAST error URLs and ends the activity.
            reportError();
            finish();
            
            // By MediaPlayer's contract, returning false also triggers the completion listener for
            // this error.
            return false;
        }
        
        
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
        {
            mLogger.debug("onVideoSizeChanged");
            // The video's real size is now known, so the surface can be fitted to its aspect
            // ratio.
            setupSurfaceViewGeom();
        }
        
        
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            mLogger.debug("onPrepared");
            isPrepared = true;
            // Playback starts as soon as preparation finishes; playVideo seeks back to
            // lastValidPos first.
            playVideo();
        }
        
        
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            mLogger.debug("onBufferingUpdate = " + percent);
        }
        
        
        private void incSeekCnt()
        {
            ++seeking;
        }
        
        
        private void decSeekCnt()
        {
            --seeking;
            // A finished seek invalidates the stall history, because positions before and after
            // the jump are not comparable.
            clearVideoTrackingPoints = true;
        }
        
        
        private boolean isSeeking()
        {
            return seeking > 0;
        }
        
        
        private void setBuffering(boolean buffering)
        {
            this.buffering = buffering;
            
            // Only the end of buffering requests a reset of the samples; the start is handled by
            // the ticker, which clears them each tick while buffering.
            if (!buffering)
            {
                clearVideoTrackingPoints = true;
            }
        }
        
        
        private boolean isBuffering()
        {
            return buffering;
        }
        
        
        private boolean isBufferingOrSeeking()
        {
            return isSeeking() || isBuffering();
        }
        
        
        /**
         * Reports the pending reset request to the ticker and consumes it.
         */
        private boolean clearVideoTrackingPoints()
        {
            if (!clearVideoTrackingPoints)
            {
                return false;
            }
            
            // Reached only with the flag true; the XOR assignment flips the flag and yields its
            // new value.
            return clearVideoTrackingPoints ^= true;
        }
        
        
        @Override
        public void seekTo(int msec)
            throws IllegalStateException
        {
            mLogger.debug("seekTo = " + msec);
            
            // Seeking to the start is skipped and not counted as a seek.
            if (msec == 0)
            {
                return;
            }
            
            // The count goes up before the seek starts so the ticker already sees seeking state on
            // its next tick.
            incSeekCnt();
            super.seekTo(msec);
        }
        
        
        @Override
        public void onSeekComplete(MediaPlayer mPlayer)
        {
            mLogger.debug("onSeekComplete");
            decSeekCnt();
        }
        
        
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
        {
            mLogger.debug("onInfo");
            
            // Other info codes are ignored; only buffering start and end feed the stall check.
            switch (what)
            {
                // Start buffering.
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mLogger.debug("+ buffering");
                    setBuffering(true);
                    break;
                
                // Stop buffering.
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mLogger.debug("- buffering");
                    setBuffering(false);
                    break;
            }
            // False leaves info events otherwise unhandled.
            return false;
        }
        
        
        /**
         * Duration that does not throw: e.g. before preparation, if getDuration throws
         * IllegalStateException, 0 is returned and nothing is cached, so a later call tries again.
         */
        public int o7GetDuration()
        {
            // Return the cached duration once it is known.
            if (duration > 0)
            {
                return duration;
            }
            
            try
            {
                duration = super.getDuration();
            }
            catch (IllegalStateException e)
            {
                mLogger.debug(e + "");
                return 0;
            }
            
            return duration;
        }
        
        
        /**
         * isPlaying that yields false instead of throwing IllegalStateException, for example when
         * the ticker queries a player already released.
         */
        public boolean o7IsPlaying()
        {
            try
            {
                return super.isPlaying();
            }
            catch (IllegalStateException e)
            {
                mLogger.debug(e + "");
                return false;
            }
        }
        
        
        /**
         * Stop that logs and ignores IllegalStateException when the player is in a state that does
         * not allow stopping.
         */
        public void o7Stop()
        {
            try
            {
                super.stop();
            }
            catch (IllegalStateException e)
            {
                mLogger.debug(e + "");
            }
        }
        
        
        /**
         * Position in ms, or 0 if the player is in a state that throws IllegalStateException.
         */
        public int o7GetCurrentPosition()
        {
            try
            {
                return super.getCurrentPosition();
            }
            catch (IllegalStateException e)
            {
                mLogger.debug(e + "");
                return 0;
            }
        }
        
    }
    
    
    /**
     * Square countdown badge in the bottom-right corner: a stretched circle drawable with centred
     * white monospace text showing the time left.
     */
    private class CounterCircle
        extends RelativeLayout
    {
        /**
         * Side length in px, fixed at the first measure from the parent's spec and reused
         * afterwards.
         */
        private int size;
        private TextView remaining;
        
        
        private void setupBgnd()
        {
            ImageView bgnd = new ImageView(O7VASTAdActivity.this);
            bgnd.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            bgnd.setScaleType(ImageView.ScaleType.FIT_XY);
            bgnd.setImageDrawable(getResources().getDrawable(R.drawable.o7clips_counter_circle));
            addView(bgnd);
        }
        
        
        private void setupCounter()
        {
            remaining = new TextView(O7VASTAdActivity.this);
            LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            remaining.setLayoutParams(rl);
            remaining.setTextColor(Color.WHITE);
            remaining.setTypeface(Typeface.MONOSPACE);
            addView(remaining);
        }
        
        
        /**
         * The MATCH_PARENT layout size is only a request; onMeasure forces the badge to a fixed
         * square.
         */
        CounterCircle()
        {
            super(O7VASTAdActivity.this);
            
            LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(rl);
            
            setBackgroundColor(Color.TRANSPARENT);
            
            setVisibility(View.VISIBLE);
            
            setupBgnd();
            setupCounter();
        }
        
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            // Computed once, so later layout passes, including after an orientation change, keep
            // the first size.
            if (size == 0)
            {
                int parentWidth = MeasureSpec.getSize(widthSpec);
                int parentHeight = MeasureSpec.getSize(heightSpec);
                size = (int) (Math.min(parentWidth, parentHeight) / BTN_RATIO);
                
                mLogger.debug("parentWidth = " + parentWidth);
                mLogger.debug("parentHeight = " + parentHeight);
                mLogger.debug("size = " + size);
                
                // Sets an initial two-digit text, so the text size is derived from the size just
                // computed.
                setText("00");
            }
            
            // Both dimensions are forced to EXACTLY size, making the view square whatever the
            // parent offers.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            );
        }
        
        
        /**
         * Scales the text size to the string length so longer formats still fit the circle.
         */
        void setText(String text)
        {
            final float textLen = text.length();
            // Divisor grows with length: "00" gives 2.5, "01:05" gives 4.5 and "01:02:05" gives
            // 6.5, so on a 90 px badge the text is 36, 20 and about 13.8 px.
            final float ratio = 2 + (textLen - 2) / 3 * 2 + 0.5f;
            remaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / ratio);
            remaining.setText(text);
        }
        
    }
    
    
    /**
     * Bottom-left square button that toggles the player's volume between silent and full and swaps
     * its icon to match.
     */
    private class MuteButton
        extends ImageButton
    {
        private int size;
        /**
         * Held by the button, not the player, so the choice survives a player being recreated on
         * resume.
         */
        private boolean mute;
        
        
        private void drawButton()
        {
            setImageDrawable(
                getResources().getDrawable((mute)
                    ? R.drawable.o7clips_btn_sound_off
                    : R.drawable.o7clips_btn_sound_on)
            );
        }
        
        
        MuteButton()
        {
            super(O7VASTAdActivity.this);
            
            LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(rl);
            setScaleType(ScaleType.FIT_XY);
            setPadding(0, 0, 0, 0);
            
            drawButton();
            
            setBackgroundColor(Color.TRANSPARENT);
            
            setVisibility(View.VISIBLE);
            setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The flag is flipped before the volume and icon are updated, so both reflect
                    // the new state.
                    mute = !mute;
                    setupMute();
                    drawButton();
                }
            });
            
            // A gray multiply filter darkens the icon while it is pressed.
            final PorterDuffColorFilter colorF = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // A gesture whose first pointer is not pointer 0 is consumed here, so it
                    // neither changes the tint nor reaches the click listener.
                    if (event.getPointerId(0) != 0)
                    {
                        return true;
                    }
                    
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setColorFilter(colorF);
                            break;
                        
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        // A second finger landing also clears the press tint.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            ((ImageView) v).setColorFilter(null);
                            break;
                    }
                    
                    // Returning false lets the normal click handling run after the tint change.
                    return false;
                }
            });
        }
        
        
        /**
         * Applies the mute flag to the current player; resume() calls it after creating a new
         * player so the state carries over.
         */
        void setupMute()
        {
            if (mute)
            {
                mediaPlayer.setVolume(0, 0);
            }
            else
            {
                mediaPlayer.setVolume(1, 1);
            }
        }
        
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            // Same square sizing as the counter circle, fixed at the first measure.
            if (size == 0)
            {
                int parentWidth = MeasureSpec.getSize(widthSpec);
                int parentHeight = MeasureSpec.getSize(heightSpec);
                size = (int) (Math.min(parentWidth, parentHeight) / BTN_RATIO);
                
                mLogger.debug("parentWidth = " + parentWidth);
                mLogger.debug("parentHeight = " + parentHeight);
                mLogger.debug("size = " + size);
            }
            
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            );
        }
        
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLogger.debug("onCreate = " + savedInstanceState);
        
        // A restored instance finishes at once without setting anything up, so hash stays null and
        // onDestroy skips its teardown.
        if (savedInstanceState != null)
        {
            finish();
            return;
        }
        
        // Locks to the launch orientation but lets the sensor choose between its two variants,
        // such as portrait or upside-down portrait.
        startupOrientation = getResources().getConfiguration().orientation;
        setRequestedOrientation(startupOrientation == Configuration.ORIENTATION_PORTRAIT
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            
        hash = getIntent().getStringExtra("adInstance");
        mLogger.debug("hash = " + hash);
        
        // Register this activity as the communication target for this ad instance.
        Communication.registerTarget(hash, this);
        
        // Order matters: the timer must exist before the player starts ticking, the root layout
        // before any child is added, and the surface is added first so the controls and spinner
        // draw over it.
        createTimers();
        createRootLayout();
        createSurface();
        
        createCloseButton();
        createReplayButton();
        createMuteButton();
        createCounterCircle();
        createProgressBar();
        
        // The impression is reported at creation, before the video has loaded or played.
        reportImpression();
    }
    
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mLogger.debug("onDestroy");
        mLogger.debug("hash = " + hash);
        
        // Null means onCreate returned early and created neither the timer nor the registration,
        // so there is nothing to tear down.
        if (hash == null)
        {
            return;
        }
        
        // shutdown() stops new ticks from being scheduled.
        destroyTimers();
        
        // Notifies the script side that the player screen has finished.
        Communication.execJS(hash, "finish();");
        
        // Lets the main side run its end-card closing routine once this activity is gone.
        Communication.submitCallAsync(hash, new Communication.CommRunnable()
        {
            @Override
            public void run(MainCommunication mainCommunication)
            {
                mainCommunication.runEndCardDelayedClosingRoutine();
            }
        });
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Immersive mode is reapplied on each resume, then the resume count is advanced toward
        // PLAY_STATE.
        Util.enableImmersiveMode(this);
        resume();
    }
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        pause();
    }
    
    
    /**
     * Focus changes count as a separate resume/pause source, so a dialog or shade taking focus
     * tears the player down and regaining focus rebuilds it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            resume();
        }
        else
        {
            pause();
        }
    }
    
    
    @Override
    public void onBackPressed()
    {
        // Back is ignored until the close button is visible; once it is, back reports a close
        // before the activity finishes.
        if (!closeButton.isShown())
        {
            // You can't close an ad that's not fully loaded.
            return;
        }
        else
        {
            reportClose();
        }
        
        super.onBackPressed();
    }
    
    
    /**
     * Fits the surface inside the root layout at the video's aspect ratio and handles orientation
     * mismatch; it needs a live player with known video size and otherwise waits for a later
     * layout or size-change call.
     */
    private void setupSurfaceViewGeom()
    {
        // If the video player is gone...
        if (mediaPlayer == null)
        {
            return;
        }
        
        // If it was destroyed...
        if (mediaPlayer.destroyed)
        {
            return;
        }
        
        // Video width unknown.
        int vw = mediaPlayer.getVideoWidth();
        if (vw == 0)
        {
            return;
        }
        
        // Video height unknown.
        int vh = mediaPlayer.getVideoHeight();
        if (vh == 0)
        {
            return;
        }
        
        // Example: a 1280 x 720 video gives about 1.778; a 1080 x 1920 portrait root gives 0.5625.
        final float videoAspect = 1f * vw / vh;
        final int sw = rootLayout.getWidth();
        final int sh = rootLayout.getHeight();
        final float screenAspect = 1f * sw / sh;
        
        mLogger.debug("setupSurfaceViewGeom");
        mLogger.debug("vw = " + vw);
        mLogger.debug("vh = " + vh);
        mLogger.debug("sw = " + sw);
        mLogger.debug("sh = " + sh);
        
        
        int w = sw;
        int h = sh;
        // A wider video fills the width with bars above and below; otherwise it fills the height
        // with bars at the sides. For 1280 x 720 on 1080 x 1920, h = 1080 / 1.778, which truncates
        // to 607.
        if (videoAspect > screenAspect)
        {
            h = (int) (sw / videoAspect);
        }
        else
        {
            w = (int) (sh * videoAspect);
        }
        
        // If no change in geometry reported...
        if (w == prevSurfaceWidth && h == prevSurfaceHeight)
        {
            mLogger.debug("No need to change surface geom");
            return;
        }
        
        
        // Positive when video and screen are both wider than tall or both taller than wide,
        // negative when they differ, and zero when either is exactly square.
        final float prod = (videoAspect - 1) * (screenAspect - 1);
        
        // If video and screen orientations differ, switch the screen orientation.
        if (prod < 0)
        {
            setRequestedOrientation(startupOrientation == Configuration.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                
            mLogger.debug("Changing orientation to landscape.");
            return;
        }
        
        // Stored only after the mismatch check, so an equal size seen before a rotation does not
        // block the later layout.
        prevSurfaceWidth = w;
        prevSurfaceHeight = h;
        
        // If both video and screen have same orientation...
        if (prod > 0)
        {
            mLogger.debug("Video and screen both have the same orientation.");
            reportEnterFullScreen();
        }
        
        
        LayoutParams surfaceViewLayout = (LayoutParams) surfaceView.getLayoutParams();
        surfaceViewLayout.width = w;
        surfaceViewLayout.height = h;
        surfaceViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(surfaceViewLayout);
        // Fixes the surface's buffer to the same size as its view, so the video is not scaled to a
        // different buffer.
        surfaceView.getHolder().setFixedSize(w, h);
        
        mLogger.debug("w = " + w);
        mLogger.debug("h = " + h);
    }
    
    
    private void createRootLayout()
    {
        rootLayout = new RelativeLayout(this)
        {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b)
            {
                super.onLayout(changed, l, t, r, b);
                
                // Geometry is recomputed only when the root's bounds actually changed, such as
                // after the orientation switch.
                if (!changed)
                {
                    return;
                }
                
                mLogger.debug("onLayout");
                
                setupSurfaceViewGeom();
            }
        };
        
        LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rl);
        setContentView(rootLayout);
        
        rootLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mLogger.debug("onClick");
                
                // Taps anywhere not taken by a control open the click-through, but only after
                // enableClick.
                if (clickEnabled)
                {
                    clicked();
                }
            }
        });
    }
    
    
    private void createSurface()
    {
        surfaceView = new SurfaceView(this);
        
        // A 1 x 1 surface stands in until the video size is known and setupSurfaceViewGeom resizes
        // it.
        LayoutParams rl = new LayoutParams(1, 1);
        surfaceView.setLayoutParams(rl);
        
        SurfaceHolder holder = surfaceView.getHolder();
        // The surface callbacks feed resume() and pause(), so the player is built only while there
        // is a surface to draw on.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        rootLayout.addView(surfaceView);
    }
    
    
    /**
     * Top-right close control; tapping it reports close and finishes, and it stays hidden until
     * enableCloseButton is called.
     */
    private void createCloseButton()
    {
        closeButton = new ImageButton(this)
        {
            private int size;
            
            {
                LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                setLayoutParams(rl);
                setScaleType(ScaleType.FIT_XY);
                setPadding(0, 0, 0, 0);
            }
            
            
            @Override
            protected void onMeasure(int widthSpec, int heightSpec)
            {
                if (size == 0)
                {
                    int parentWidth = MeasureSpec.getSize(widthSpec);
                    int parentHeight = MeasureSpec.getSize(heightSpec);
                    // Sized like the other controls, from the shorter parent side at the first
                    // measure.
                    size = (int) (Math.min(parentWidth, parentHeight) / BTN_RATIO);
                    
                    mLogger.debug("parentWidth = " + parentWidth);
                    mLogger.debug("parentHeight = " + parentHeight);
                    mLogger.debug("size = " + size);
                }
                
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                );
            }
            
        };
        
        final PorterDuffColorFilter colorF = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        closeButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Same press tint and pointer-0 filtering as the mute button.
                if (event.getPointerId(0) != 0)
                {
                    return true;
                }
                
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setColorFilter(colorF);
                        break;
                    
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        ((ImageView) v).setColorFilter(null);
                        break;
                }
                
                return false;
            }
        });
        
        Drawable drawable = getResources().getDrawable(R.drawable.o7clips_btn_close);
        closeButton.setImageDrawable(drawable);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reportClose();
                finish();
            }
        });
        // The hide is posted, so it takes effect on the next main-loop turn after the button is
        // added.
        disableCloseButton();
        rootLayout.addView(closeButton);
    }
    
    
    /**
     * Top-left replay control, hidden until enableReplayButton is called; tapping it restarts from
     * the beginning.
     */
    private void createReplayButton()
    {
        replayButton = new ImageButton(this)
        {
            private int size;
            
            {
                LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                setLayoutParams(rl);
                setScaleType(ScaleType.FIT_XY);
                setPadding(0, 0, 0, 0);
            }
            
            
            @Override
            protected void onMeasure(int widthSpec, int heightSpec)
            {
                if (size == 0)
                {
                    int parentWidth = MeasureSpec.getSize(widthSpec);
                    int parentHeight = MeasureSpec.getSize(heightSpec);
                    size = (int) (Math.min(parentWidth, parentHeight) / BTN_RATIO);
                    
                    mLogger.debug("parentWidth = " + parentWidth);
                    mLogger.debug("parentHeight = " + parentHeight);
                    mLogger.debug("size = " + size);
                }
                
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                );
            }
            
        };
        
        final PorterDuffColorFilter colorF = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        replayButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getPointerId(0) != 0)
                {
                    return true;
                }
                
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setColorFilter(colorF);
                        break;
                    
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        ((ImageView) v).setColorFilter(null);
                        break;
                }
                
                return false;
            }
        });
        
        Drawable drawable = getResources().getDrawable(R.drawable.o7clips_btn_reload);
        replayButton.setImageDrawable(drawable);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setVisibility(View.VISIBLE);
        replayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                replay();
            }
        });
        
        disableReplayButton();
        rootLayout.addView(replayButton);
    }
    
    
    private void createMuteButton()
    {
        muteButton = new MuteButton();
        rootLayout.addView(muteButton);
    }
    
    
    /**
     * Shows the mute button, posted to the main thread like the other VASTCommunication view
     * toggles.
     */
    @Override
    public void enableMuteButton()
    {
        mainHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                muteButton.setVisibility(View.VISIBLE);
                
            }
        });
    }
    
    
    @Override
    public void disableMuteButton()
    {
        mainHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                muteButton.setVisibility(View.GONE);
                
            }
        });
    }
    
    
    private void createCounterCircle()
    {
        counterCircle = new CounterCircle();
        rootLayout.addView(counterCircle);
    }
    
    
    /**
     * Only tells the script side that playback stopped; the player itself is left as it is.
     */
    private void stop()
    {
        mLogger.debug("stop");
        
        Communication.execJS(hash, "playerStopped();");
    }
    
    
    /**
     * Tells the script side first, then plays from 0; seekTo skips position 0, so the prepared
     * player simply starts again from where it is.
     */
    private void replay()
    {
        mLogger.debug("reportPrepare");
        
        Communication.execJS(hash, "replay();");
        
        lastValidPos = 0;
        playVideo();
    }
    
    
    /**
     * Fades the close button in over one second; the button becomes visible as the fade starts,
     * which also enables back-press closing.
     */
    @Override
    public void enableCloseButton()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1000);
                fadeIn.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    
                    
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }
                    
                    
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                closeButton.startAnimation(fadeIn);
            }
        });
    }
    
    
    public void disableCloseButton()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                closeButton.setVisibility(View.GONE);
            }
        });
    }
    
    
    @Override
    public void enableReplayButton()
    {
        mainHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                replayButton.setVisibility(View.VISIBLE);
                
            }
        });
    }
    
    
    @Override
    public void disableReplayButton()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                replayButton.setVisibility(View.GONE);
            }
        });
    }
    
    
    /**
     * Posted, so taps only start opening the click-through once the main thread has run this.
     */
    @Override
    public void enableClick()
    {
        mainHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                clickEnabled = true;
                
            }
        });
    }
    
    
    private void createTimers()
    {
        // Ten core threads; the only task this file schedules is the 250 ms progress ticker.
        final int minPoolSize = 10;
        timer = new ScheduledThreadPoolExecutor(minPoolSize);
    }
    
    
    private void destroyTimers()
    {
        timer.shutdown();
    }
    
    
    private void createProgressBar()
    {
        progressBar = new ProgressBar(this);
        
        LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(rl);
        
        rootLayout.addView(progressBar);
    }
    
    
    /**
     * Handle of the running ticker, so it can be cancelled before a new one starts or when the
     * player is torn down.
     */
    private ScheduledFuture progressBarTimer;
    
    
    /**
     * Each start cancels the previous ticker and builds a new one with an empty stall history
     * bound to the current player.
     */
    private void startProgressBarTimer()
    {
        stopProgressBarTimer();
        progressBarTimer = timer.scheduleAtFixedRate(
            new Runnable()
            {
                // Captured when the ticker is scheduled, so a tick still queued after teardown
                // talks to the player it started with, whose throwing calls are caught.
                O7MediaPlayer mp = mediaPlayer;
                
                // 20 samples at 250 ms is a window of about five seconds of unchanged position.
                private static final int MAX_VIDEO_TRACKING_POINTS = 20;
                
                private LinkedList<Integer> videoProgressTracker = new LinkedList<Integer>();;
                
                
                @Override
                public void run()
                {
                    // The scheduled thread only posts; all player and view work runs on the main
                    // thread.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (mp == null)
                                {
                                    return;
                                }
                                
                                // A completed seek or the end of buffering asks for the stall
                                // history to be dropped.
                                if (mp.clearVideoTrackingPoints())
                                {
                                    videoProgressTracker.clear();
                                }
                                
                                // Paused, stopped or released players produce no sample, countdown
                                // update or milestone check.
                                if (mp.o7IsPlaying())
                                {
                                    final int cp = mp.o7GetCurrentPosition();
                                    
                                    // Check for stuck playback: if the position has not moved over the
                                    // last MAX_VIDEO_TRACKING_POINTS samples, close the ad.
                                    
                                    mLogger.debug("videoProgressTracker = " + videoProgressTracker);
                                    // With a full window, the oldest sample is dropped and
                                    // compared with the newest; equal means the position has not
                                    // moved across the window, so the ad reports close and
                                    // finishes.
                                    if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS)
                                    {
                                        final int last = videoProgressTracker.removeFirst();
                                        if (videoProgressTracker.getLast().equals(last))
                                        {
                                            reportClose();
                                            finish();
                                            return;
                                        }
                                    }
                                    
                                    mLogger.debug("isBufferingOrSeeking = " + mp.isBufferingOrSeeking());
                                    // While buffering or seeking, samples are discarded each tick,
                                    // so a long buffer never counts as a stall.
                                    if (mp.isBufferingOrSeeking())
                                    {
                                        videoProgressTracker.clear();
                                    }
                                    else
                                    {
                                        videoProgressTracker.addLast(cp);
                                    }
                                    
                                    // Remaining time is the duration minus position; setCounter
                                    // clamps a negative result to 0.
                                    setCounter(mp.o7GetDuration() - cp);
                                    
                                    // Hide the progress bar once playback is running.
                                    if (progressBar.isShown())
                                    {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    
                                    // One milestone at most per tick; a position already past
                                    // several marks catches up on the following ticks.
                                    checkQuartiles(mp, cp);
                                    
                                    // Remembered so a player rebuilt after a pause seeks back to
                                    // this position.
                                    lastValidPos = cp;
                                }
                                
                            }
                            catch (IllegalStateException e)
                            {
                                mLogger.debug(e + "");
                            }
                        }
                    });
                    
                }
                
                
            },
            0,
            250,
            TimeUnit.MILLISECONDS);
    }
    
    
    /**
     * The first milestone fires both the creativeView and start URLs, then the script's start().
     */
    private void reportStart()
    {
        mLogger.debug("reportStart");
        
        final VASTModel currentModel = Communication.getVastModel(hash);
        
        fireUrls(currentModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.creativeView));
        
        fireUrls(currentModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
        Communication.execJS(hash, "start();");
    }
    
    
    /**
     * Each report method fires the VAST tracking URLs for its event from this ad's model, then
     * calls the matching script function.
     */
    private void reportFirstQuartile()
    {
        mLogger.debug("reportFirstQuartile");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.firstQuartile));
        Communication.execJS(hash, "firstQuartile();");
    }
    
    
    private void reportSecondQuartile()
    {
        mLogger.debug("reportSecondQuartile");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.midpoint));
        Communication.execJS(hash, "secondQuartile();");
    }
    
    
    private void reportThirdQuartile()
    {
        mLogger.debug("reportThirdQuartile");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.thirdQuartile));
        Communication.execJS(hash, "thirdQuartile();");
    }
    
    
    private void reportCompletion()
    {
        mLogger.debug("reportCompletion");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete));
        Communication.execJS(hash, "completed();");
    }
    
    
    private void reportPause()
    {
        mLogger.debug("reportPause");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.pause));
        Communication.execJS(hash, "pause();");
        
    }
    
    
    private void reportResume()
    {
        mLogger.debug("reportResume");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.resume));
        Communication.execJS(hash, "resume();");
    }
    
    
    /**
     * Called from setupSurfaceViewGeom each time it applies a new size with matching orientations.
     */
    private void reportEnterFullScreen()
    {
        mLogger.debug("reportEnterFullScreen");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.fullscreen));
        Communication.execJS(hash, "fullScreen();");
    }
    
    
    /**
     * Used by the close button, back press, stall detection, completion and close(), each before
     * finishing.
     */
    private void reportClose()
    {
        mLogger.debug("reportClose");
        
        fireUrls(Communication.getVastModel(hash).getTrackingUrls().get(TRACKING_EVENTS_TYPE.close));
        Communication.execJS(hash, "close();");
    }
    
    
    private void reportImpression()
    {
        mLogger.debug("reportImpression");
        fireUrls(Communication.getVastModel(hash).getImpressions());
        
        Communication.execJS(hash, "impression();");
    }
    
    
    /**
     * Fires the model's error URLs; the caller then finishes the activity.
     */
    private void reportError()
    {
        mLogger.debug("reportError");
        
        fireUrls(Communication.getVastModel(hash).getErrorUrl());
        Communication.execJS(hash, "error();");
    }
    
    
    private void reportClick()
    {
        mLogger.debug("reportClick");
        fireUrls(Communication.getVastModel(hash).getVideoClicks().getClickTracking());
        
        Communication.execJS(hash, "click();");
    }
    
    
    /**
     * Fires each URL in order through HttpTools.httpGetURL; a null list does nothing, and an empty
     * list fires nothing.
     */
    public static void fireUrls(List<String> urls)
    {
        if (urls == null)
        {
            return;
        }
        
        for (String url : urls)
        {
            mLogger.debug("firing url = " + url);
            HttpTools.httpGetURL(url);
        }
    }
    
    
    /**
     * Compares the played share with the next 25% milestone and reports it; with duration 20000
     * ms, a cp of 5000 gives 25, meeting the first-quartile threshold once quartile is 1.
     */
    private void checkQuartiles(final MediaPlayer mediaPlayer, final int cp)
    {
        final int duration = ((O7MediaPlayer) mediaPlayer).o7GetDuration();
        // An unknown duration, such as before preparation, would divide by zero, so no milestone
        // is checked.
        if (duration == 0)
        {
            return;
        }
        // Integer percent, truncated: 4999 of 20000 ms gives 24, short of the first quartile.
        final int percentPlayed = 100 * cp / duration;
        // Milestone 0 has a threshold of 0%, so the first sample while playing reports start.
        if (percentPlayed >= quartile * 25)
        {
            switch (quartile)
            {
                case 0:
                    reportStart();
                    break;
                
                case 1:
                    reportFirstQuartile();
                    break;
                
                case 2:
                    reportSecondQuartile();
                    break;
                
                case 3:
                    reportThirdQuartile();
                    break;
                
                case 4:
                    reportCompletion();
                    break;
            
            }
            mLogger.debug("quartile = " + quartile);
            // Advances even past 4, where no case matches, so each milestone is reported at most
            // once per activity.
            quartile++;
        }
    }
    
    
    private void stopProgressBarTimer()
    {
        if (progressBarTimer == null)
        {
            return;
        }
        
        // cancel(false) lets a tick already running finish but stops further runs.
        progressBarTimer.cancel(false);
    }
    
    
    /**
     * Clamping keeps the badge at 00 when the position runs past the cached duration.
     */
    private void setCounter(int msec)
    {
        if (msec < 0)
        {
            msec = 0;
        }
        
        counterCircle.setText("" + formatInterval(msec));
    }
    
    
    /**
     * Splits ms into hours, minutes and seconds, truncating the rest: 3725000 gives "01:02:05",
     * 65000 gives "01:05", 9400 gives "09".
     */
    private static String formatInterval(final long millis)
    {
        final long hr = TimeUnit.MILLISECONDS.toHours(millis);
        final long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) -
            TimeUnit.MINUTES.toMillis(min));
        // Leading fields are dropped when zero, so the shortest form is two digits of seconds.
        if (hr > 0)
        {
            return String.format("%02d:%02d:%02d", hr, min, sec);
        }
        if (min > 0)
        {
            return String.format("%02d:%02d", min, sec);
        }
        {
            return String.format("%02d", sec);
        }
        
    }
    
    
    private void createMediaPlayer()
    {
        mediaPlayer = new O7MediaPlayer();
    }
    
    
    /**
     * Builds and prepares the player only when the count first reaches PLAY_STATE, i.e. when
     * resumed, focused and with a surface. Example: onResume gives 1, surfaceCreated 2, focus
     * gained 3, and playback is set up.
     */
    private void resume()
    {
        ++resumed;
        if (resumed != PLAY_STATE)
        {
            return;
        }
        
        // The spinner stays up until the first tick that finds the player playing.
        progressBar.setVisibility(View.VISIBLE);
        createMediaPlayer();
        // The display is set before preparation, so decoded frames go to the current surface.
        mediaPlayer.setDisplay(surfaceView.getHolder());
        
        prepareVideo();
        
        // A new player starts at full volume, so the button's mute state is applied again.
        muteButton.setupMute();
    }
    
    
    /**
     * Tears down only when the count drops from PLAY_STATE, i.e. the first of the three conditions
     * is lost; e.g. losing focus moves 3 to 2 and releases the player, and regaining it moves 2 to
     * 3 and rebuilds it.
     */
    private void pause()
    {
        if (resumed-- != PLAY_STATE)
        {
            return;
        }
        
        destroyMediaPlayer();
        
        // Replay is hidden while there is no player to replay.
        disableReplayButton();
    }
    
    
    private void destroyMediaPlayer()
    {
        // The ticker is cancelled first so no new tick is scheduled while the player is being
        // released.
        stopProgressBarTimer();
        
        if (mediaPlayer.o7IsPlaying())
        {
            mediaPlayer.o7Stop();
        }
        
        mediaPlayer.destroy();
    }
    
    
    /**
     * Called from onPrepared and from replay; it restarts the ticker, resumes at lastValidPos and
     * starts playback.
     */
    private void playVideo()
    {
        startProgressBarTimer();
        // 0 is skipped by the seekTo override, so first starts and replays do not register as
        // seeks.
        mediaPlayer.seekTo(lastValidPos);
        mediaPlayer.start();
        
        Communication.execJS(hash, "playerStarted();");
    }
    
    
    private void prepareVideo()
    {
        try
        {
            final String mediaUrl = Communication.getMediaUrl(hash);
            mLogger.debug("media url = " + mediaUrl);
            // The media URL is resolved through Communication for this ad, and preparation is
            // asynchronous, ending in onPrepared.
            mediaPlayer.setDataSource(mediaUrl);
            
            // prepareAsync is called each time playback resumes with a new player.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            // An IOException from setDataSource is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * The new surface is one of the three resume conditions; losing it in surfaceDestroyed
     * releases the player.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mLogger.debug("surfaceCreated");
        resume();
    }
    
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        mLogger.debug("surfaceChanged");
        mLogger.debug("w = " + w);
        mLogger.debug("h = " + h);
    }
    
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mLogger.debug("surfaceDestroyed");
        pause();
    }
    
    
    /**
     * Opens the VAST click-through URL in whatever activity handles it, reporting the click and
     * finishing only if such an activity resolves.
     */
    private void clicked()
    {
        String clickUrl = Communication.getVastModel(hash).getVideoClicks().getClickThrough();
        
        try
        {
            Uri clickUri = Uri.parse(clickUrl);
            
            Intent clickThroughIntent = new Intent(Intent.ACTION_VIEW, clickUri);
            
            // If nothing handles the URL, no click is reported and the ad keeps playing.
            if (getPackageManager().resolveActivity(clickThroughIntent, 32) != null)
            {
                reportClick();
                
                // Open click through.
                startActivity(clickThroughIntent);
                // The ad screen finishes right after handing over to the click-through target.
                finish();
            }
        }
        catch (Exception e)
        {
            // IGNORE.
        }
    }
    
    
    private boolean closeUponCompletion()
    {
        return Communication.closeUponCompletion(hash);
    }
    
    
    private String getClickUrl()
    {
        return Communication.getClickUrl(hash);
    }
    
    
    /**
     * Close requested through VASTCommunication; it reports and finishes just as the close button
     * does.
     */
    @Override
    public void close()
    {
        reportClose();
        finish();
    }
    
    
    /**
     * Adds a 2 px black strip at the top of the root layout holding a barcode drawn from this ad's
     * fingerprint.
     */
    private void setFingerprintBarcode()
    {
        int fingerPrint = Communication.getFingerprint(hash);
        mLogger.debug("fingerPrint = " + fingerPrint);
        
        // Zero means no fingerprint was set, so no strip is added.
        if (fingerPrint == 0)
        {
            // No fingerprint set.
            return;
        }
        
        RelativeLayout fpRl = new RelativeLayout(this);
        LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        fpRl.setLayoutParams(rl);
        fpRl.setBackgroundColor(Color.BLACK);
        
        final boolean useExtendedBarcode = Communication.getUseExtendedBarcode(hash);
        mLogger.debug("O7VideoADActivity useExtendedBarcode = " + useExtendedBarcode);
        
        // The extended barcode also encodes the ad type (rewarded or interstitial video), the
        // payload and the timestamp from Communication; otherwise only the fingerprint is drawn.
        final View shortBarCodeRl =
            (useExtendedBarcode == true) ?
                AdBarcodePainter.setupExtendedBarCode(this, fingerPrint,
                    ((Communication.isRewarded(hash) ? O7S2SAdType.VIDEO_REWARDED : O7S2SAdType.VIDEO_INTERSTITIAL)
                        .getS2SAdType()), Communication
                        .getPayload(hash), Communication
                        .getTimestamp(hash)) :
                AdBarcodePainter
                    .setupShortBarCode(this, fingerPrint);
                    
        fpRl.addView(shortBarCodeRl);
        
        rootLayout.addView(fpRl);
    }
    
    
    /**
     * Hides the whole root layout, video and controls alike, while the activity stays open.
     */
    @Override
    public void makeBlank()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                rootLayout.setVisibility(View.GONE);
            }
        });
    }
    
    
    @Override
    public Context getContext()
    {
        return this;
    }
    
}
