/*
 * Prepares a promo creative by loading its background image and, when the creative has an overlay
 * URL, its overlay image through handlers taken from a pool, and merges the two handlers' progress
 * into one caller feedback. prepareAsync checks canPrepare under the object lock and then runs
 * prepare, which resets the first-event state and starts each image handler with an inner
 * feedback. With two images, the check methods pass only the first start through and hold back the
 * first terminal event until the second one arrives. Done and ready states are both images' states
 * combined.
 */
package com.ixtenix.funnetworks.promo.creative;

import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandler;
import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class PromoCreativeHandler {

    protected final String TAG = getClass().getSimpleName();


    /**
     * Source of the image URLs and id used in log lines; the constructor rejects null.
     */
    private PromoCreativeData creativeData;

    private PromoCreativeImageHandler backgroundImageHandler;
    /**
     * Stays null when the creative has no overlay URL; shouldUseOverlayImage tests exactly this.
     */
    private PromoCreativeImageHandler overlayImageHandler;


    /**
     * The background handler is always requested from the pool, but the overlay handler only when
     * the overlay URL has text.
     */
    public PromoCreativeHandler(PromoCreativeData creativeData, PromoCreativeImageHandlerPool pool, String clearCachePrefix) {
        super();

        Assert.notNull(creativeData, "data must not be null");

        this.creativeData = creativeData;
        this.backgroundImageHandler = pool.getOrCreate(creativeData.getBackgroundImageUrl(), clearCachePrefix);
        if (StringUtils.hasText(creativeData.getOverlayImageUrl())) {
            this.overlayImageHandler = pool.getOrCreate(creativeData.getOverlayImageUrl(), clearCachePrefix);
        }

    }


    /**
     * Set by prepare and only ever set to true here, so after the first prepare, isPreparing
     * depends only on isDone.
     */
    private boolean preparingRequested;

    /**
     * Feedback may be null. The check and the start of preparation happen under one lock, so two
     * concurrent callers cannot both start preparing.
     */
    public void prepareAsync(TaskFeedback feedback, boolean force) {

        synchronized (this) {
            if (canPrepare(force)) {
                prepare(feedback, force);
                return;
            }
        }

        // When preparation is refused, a non-null caller still gets a start followed by a cancel,
        // so it always sees a finished sequence.
        if ( feedback != null ) {
            feedback.onStart();
            feedback.onCancel();
        }

    }

    /**
     * Order matters: a ready creative is never re-prepared even with force; force overrides a
     * done-but-not-ready state; otherwise only a creative that was never requested may start.
     * Example: a failed image leaves isDone true and isReady false, so force false gives false and
     * force true gives true.
     */
    public boolean canPrepare(boolean force) {
        synchronized (this) {
            if (isReady()) {
                return false;
            }
            if (force) {
                return true;
            }
            if (isDone()) {
                return false;
            }
            return !preparingRequested;
        }
    }

    /**
     * Called with the lock held from prepareAsync. The first-event fields must be reset before any
     * handler starts, or leftovers from an earlier run would suppress or misroute the new
     * callbacks.
     */
    protected void prepare(TaskFeedback feedback, boolean force) {

        preparingRequested = true;

        firstStarted = false;
        firstCanceled = false;
        firstFinished = false;
        firstError = null;

        TaskFeedback<byte[]> backgroundImageHandlerFeedback = new TaskFeedback<byte[]>() {

            @Override
            public void onStart() {
                Log.d(TAG, "Started preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl());

                checkStartedAndCallback(feedback);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Canceled preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl());

                checkCanceledAndCallback(feedback);
            }

            @Override
            public void onFinish(byte[] result) {
                Log.d(TAG, "Finished preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl());

                checkFinishedAndCallback(feedback);
            }

            @Override
            public void onError(Exception exception) {
                Log.w(TAG, "Error preparing background image: " + creativeData.getId() + " - " + creativeData.getBackgroundImageUrl(), exception);

                checkErrorAndCallback(feedback, exception);
            }

        };

        // The background image is started before the overlay, but the two may complete in either
        // order; the check methods make the combined result independent of that order.
        backgroundImageHandler.prepareAsync(backgroundImageHandlerFeedback, force);

        if (shouldUseOverlayImage()) {

            TaskFeedback<byte[]> overlayImageHandlerFeedback = new TaskFeedback<byte[]>() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Started preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());

                    checkStartedAndCallback(feedback);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Canceled preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());

                    checkCanceledAndCallback(feedback);
                }

                @Override
                public void onFinish(byte[] result) {
                    Log.d(TAG, "Finished preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl());

                    checkFinishedAndCallback(feedback);
                }

                @Override
                public void onError(Exception exception) {
                    Log.w(TAG, "Error preparing overlay image: " + creativeData.getId() + " - " + creativeData.getOverlayImageUrl(), exception);

                    checkErrorAndCallback(feedback, exception);
                }

            };

            overlayImageHandler.prepareAsync(overlayImageHandlerFeedback, force);

        }
    }


    /**
     * Shared by both inner feedbacks of one prepare run; firstCanceled, firstFinished and
     * firstError record the first image's terminal event while the second is pending.
     */
    private boolean firstStarted;
    private boolean firstCanceled;
    private boolean firstFinished;
    private Exception firstError;

    /**
     * With one image, the start passes straight through. With two, only whichever image starts
     * first reaches the caller.
     */
    protected void checkStartedAndCallback(TaskFeedback feedback) {

        if ( feedback == null ){
            return;
        }

        if ( !shouldUseOverlayImage() ) {

            feedback.onStart();

        } else {

            synchronized (this) {

                if (firstStarted) {
                    return;
                }

                firstStarted = true;
            }

            feedback.onStart();

        }
    }

    /**
     * A cancel that arrives first is only recorded. A cancel that arrives second reports the
     * stored error if the first image failed, otherwise a cancel, even when the first image had
     * finished.
     */
    protected void checkCanceledAndCallback(TaskFeedback feedback) {

        if ( feedback == null ){
            return;
        }

        if ( !shouldUseOverlayImage() ) {

            feedback.onCancel();

        } else {

            synchronized (this) {

                if (firstCanceled || firstFinished || firstError != null) {
                    // Do nothing
                } else {
                    firstCanceled = true;
                    return;
                }

            }

            // firstError is read outside the lock here; it was set, if at all, by the earlier
            // terminal event.
            if (firstError != null) {
                feedback.onError(firstError);
            } else {
                feedback.onCancel();
            }

        }

    }

    /**
     * The combined finish is reported only when the second image finishes and the first one also
     * finished. Example: the overlay is canceled first, then the background finishes, so the
     * caller gets onCancel. The result passed is always null; callers read the bytes through the
     * getters.
     */
    private void checkFinishedAndCallback(TaskFeedback feedback) {

        if ( feedback == null ){
            return;
        }

        if ( !shouldUseOverlayImage() ) {

            feedback.onFinish(null);

        } else {

            synchronized (this) {

                if (firstCanceled || firstFinished || firstError != null) {
                    // Do nothing
                } else {
                    firstFinished = true;
                    return;
                }

            }

            if (firstError != null) {
                feedback.onError(firstError);
            } else if (firstCanceled) {
                feedback.onCancel();
            } else {
                feedback.onFinish(null);
            }

        }

    }

    /**
     * An error that arrives first is stored and reported later. An error that arrives second
     * reports the first stored error if there is one, else this exception. Example: the background
     * finishes and then the overlay fails, so the caller gets onError with the overlay exception.
     */
    private void checkErrorAndCallback(TaskFeedback feedback, Exception exception) {

        if ( feedback == null ){
            return;
        }

        if ( !shouldUseOverlayImage() ) {

            feedback.onError(exception);

        } else {

            synchronized (this) {

                if (firstCanceled || firstFinished || firstError != null) {
                    // Do nothing
                } else {
                    firstError = exception;
                    return;
                }

            }

            feedback.onError(firstError != null ? firstError : exception);

        }

    }

    @Override
    public String toString() {
        return String.format("[PromoCreativeHandler: CreativeData=%s, ShouldUseOverlayImage=%b, IsPreparing=%b, IsDone=%b, IsReady=%b]", creativeData, shouldUseOverlayImage(), isPreparing(), isDone(), isReady());
    }


    public byte[] getBackgroundImageData() {
        return backgroundImageHandler.getImageData();
    }

    /**
     * Returns null when the creative has no overlay, instead of touching the null handler.
     */
    public byte[] getOverlayImageData() {
        return shouldUseOverlayImage() ? overlayImageHandler.getImageData() : null;
    }


    public boolean shouldUseOverlayImage() {
        return overlayImageHandler != null;
    }

    /**
     * True from the first prepare request until both used images are done.
     */
    public boolean isPreparing() {

        synchronized (this) {
            if (isDone()) {
                return false;
            }

            return preparingRequested;
        }

    }

    /**
     * Done means every image in use has completed, whether it succeeded or not; only isReady says
     * the images are usable.
     */
    public boolean isDone() {
        synchronized (this) {
            if (!backgroundImageHandler.isDone()) {
                return false;
            }

            if (!shouldUseOverlayImage()) {
                return true;
            }

            return overlayImageHandler.isDone();
        }

    }

    /**
     * Same structure as isDone, but it requires each image in use to be ready.
     */
    public boolean isReady() {
        synchronized (this) {
            if (!backgroundImageHandler.isReady()) {
                return false;
            }

            if (!shouldUseOverlayImage()) {
                return true;
            }

            return overlayImageHandler.isReady();
        }
    }


    public PromoCreativeData getCreativeData() {
        return creativeData;
    }

    public PromoCreativeImageHandler getBackgroundImageHandler() {
        return backgroundImageHandler;
    }

    public PromoCreativeImageHandler getOverlayImageHandler() {
        return overlayImageHandler;
    }

}
