/*
 * Builds a native ad view from a JSON layout template. inflate picks the layout for the current
 * screen orientation and hands it to DynamicView.createView along with the parent and the
 * DynamicViewItems class. The children of the resulting tree are then moved into this view. The
 * DynamicViewItems object found in the root's tag supplies the icon, media, text, title, rating
 * and ad-choice views, which are registered through the NativeAdView setters. BUILDER creates
 * instances bound to a parent ViewGroup.
 */
package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.NativeAdView;

import org.json.JSONObject;

/**
 * A {@link NativeAdView} that inflates {@link DynamicView} tree of views in the specified container
 */
@Keep
public class DynamicNativeAdView extends NativeAdView {

    /**
     * Shared builder; the native ad pool compares a caller's viewBuilder to this exact instance by
     * reference to flag dynamic-layout ads, so pass this constant rather than a new Builder.
     */
    @NonNull
    public static final Builder BUILDER = new Builder() {
        @NonNull
        @Override
        public NativeAdView createAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
            return new DynamicNativeAdView(context, parent);
        }
    };

    /**
     * Holder whose fields carry the template's view ids; its class is given to
     * DynamicView.createView, and inflate expects an instance of it as the root view's tag.
     */
    private static class DynamicViewItems {

        @DynamicViewId(id = "native_ad_icon")
        @Nullable
        public ImageView iconView;

        @DynamicViewId(id = "native_ad_media_container")
        @Nullable
        public ViewGroup mediaContainerView;

        @DynamicViewId(id = "native_ad_image")
        @Nullable
        public ImageView coverImageView;

        @DynamicViewId(id = "native_ad_text")
        @Nullable
        public TextView textView;

        @DynamicViewId(id = "native_ad_title")
        @Nullable
        public TextView titleView;

        @DynamicViewId(id = "native_ad_call_to_action")
        @Nullable
        public TextView callToActionView;

        @DynamicViewId(id = "native_ad_star_rating")
        @Nullable
        public RatingBar starRatingView;

        @DynamicViewId(id = "native_ad_choices_container")
        @Nullable
        public ViewGroup adChoiceContainerView;

        @DynamicViewId(id = "native_ad_choices_icon")
        @Nullable
        public ImageView adChoiceIconView;

        @DynamicViewId(id = "native_ad_attribution")
        @Nullable
        public TextView adAttributionView;

        public DynamicViewItems() {
        }
    }

    /**
     * Set only by the (Context, ViewGroup) constructor, which BUILDER uses; with the other
     * constructors it stays null when passed to createView.
     */
    @Nullable
    private ViewGroup parent;

    public DynamicNativeAdView(@NonNull final Context context) {
        super(context);
    }

    public DynamicNativeAdView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNativeAdView(@NonNull final Context context,
                               @Nullable final AttributeSet attrs,
                               final int attrsDefRes) {
        super(context, attrs, attrsDefRes);
    }

    public DynamicNativeAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
        super(context);
        this.parent = parent;
    }

    public void inflate(@NonNull final Context context, @NonNull final DynamicLayoutTemplate dynamicLayoutFile) {

        final int orientation = context.getResources().getConfiguration().orientation;
        // The orientation value from Configuration, portrait or landscape, selects which layout
        // the template returns.
        final JSONObject json = dynamicLayoutFile.getLayout(orientation);

        if (json == null) {
            // Without a layout for this orientation, the view is left unchanged.
            Logger.error("No template found for DynamicNativeAdView");
            return;
        }

        inflate(context, json);
    }

    private void inflate(@NonNull final Context context, @NonNull final JSONObject json) {

        final View adView = DynamicView.createView(context, json, parent, DynamicViewItems.class);
        // Both checks are needed: the root must be a NativeAdView so its children can be moved,
        // and its tag must be the items holder for the cast below.
        if (adView instanceof NativeAdView && adView.getTag() instanceof DynamicViewItems) {
            final NativeAdView nativeAdView = (NativeAdView) adView;

            // Takes the template root's layout params so this view is sized as the template
            // specifies.
            setLayoutParams(nativeAdView.getLayoutParams());

            // move all child views from the inflated {@link NativeAdView} to this {@link DynamicNativeAdView}
            final int childrenCount = nativeAdView.getChildCount();
            // The count is read once and index 0 is always taken, because each removal shifts the
            // rest down; with three children, each pass moves the current first one, so their
            // order is kept.
            for (int i = 0; i < childrenCount; i++) {
                final View view = nativeAdView.getChildAt(0);
                if (view != null) {
                    nativeAdView.removeView(view);
                    this.addView(view);
                }
            }

            // Fields may be null where the template lacks a view with that id, and the setters
            // receive those nulls as they are.
            final DynamicViewItems viewItems = (DynamicViewItems) adView.getTag();
            setIconView(viewItems.iconView);
            setMediaContainerView(viewItems.mediaContainerView);
            setCoverImageView(viewItems.coverImageView);
            setTextView(viewItems.textView);
            setTitleView(viewItems.titleView);
            setCallToActionView(viewItems.callToActionView);
            setStarRatingView(viewItems.starRatingView);
            setAdChoiceContainerView(viewItems.adChoiceContainerView);
            setAdChoiceIconView(viewItems.adChoiceIconView);
            setAdAttributionView(viewItems.adAttributionView);

        } else {
            // On failure this view keeps no template children and no registered asset views.
            Logger.error("Fail to create DynamicNativeView");
        }

    }
}
