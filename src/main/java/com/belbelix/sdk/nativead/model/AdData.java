/*
 * Pairs an immutable core native ad record with an optional VAST tag, which holds raw VAST XML and
 * a parsed VAST model, and builds both through nested builders. AdData.Builder forwards image,
 * icon, text, rating and ad-choice setters to the core builder and keeps its own VastTag.Builder
 * for the tag. At build time the core record is built first, and any VAST XML it carries is copied
 * into the tag builder before the tag is built. Both newBuilder methods seed a builder from
 * existing values, so an instance can be copied and edited rather than mutated.
 */
package com.belbelix.sdk.nativead.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

/**
 * Native ad data
 */

public class AdData {

    @NonNull
    public final NativeAdData.AdData coreAdData;

    @Nullable
    public final VastTag vastTag;

    private AdData(
            @NonNull NativeAdData.AdData adData,
            @Nullable VastTag vastTag) {
        this.coreAdData = adData;
        this.vastTag = vastTag;
    }

    @Nullable
    public VastMediaModel getMediaModel() {
        // Returns null when there is no tag or the tag has no parsed model, so callers get null
        // rather than an exception at either missing step.
        final VastModel vast = getVastModel();
        return vast != null ? vast.mediaModel : null;
    }

    @Deprecated
    @Nullable
    public VastModel getVastModel() {
        return vastTag != null ? vastTag.vast : null;
    }

    @NonNull
    public AdData.Builder newBuilder() {
        return new Builder(this);
    }

    public static class VastTag implements com.belbelix.sdk.nativeassets.model.VastTag {

        @Nullable
        public final String xml;

        @Nullable
        public final VastModel vast;

        private VastTag(@Nullable String xml, @Nullable VastModel vast) {
            this.xml = xml;
            this.vast = vast;
        }

        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        @Nullable
        public String getXml() {
            return xml;
        }

        public static class Builder {
            @Nullable
            private String xml;

            @Nullable
            private VastModel.Builder vast;

            public Builder() {

            }

            public Builder(@NonNull VastTag vastTag) {
                this.xml = vastTag.xml;
                // The parsed model is turned back into a builder so that a later setVast(Setter)
                // call edits the existing values instead of starting empty.
                this.vast = vastTag.vast == null ? null : vastTag.vast.newBuilder();
            }

            @NonNull
            public Builder setXml(@Nullable String xml) {
                this.xml = xml;
                return this;
            }

            @NonNull
            public Builder setVast(@Nullable VastModel vast) {
                this.vast = vast == null ? null : vast.newBuilder();
                return this;
            }

            @NonNull
            public Builder setVast(@NonNull VastModel.Setter<VastModel.Builder> vastBuilder) {
                // Creates an empty VastModel.Builder when none is held, so the setter always
                // receives a builder; whatever the setter returns replaces the held builder.
                if (vast == null) {
                    vast = new VastModel.Builder();
                }
                vast = vastBuilder.set(vast);
                return this;
            }

            @Nullable
            public VastTag build() {

                // No tag is produced when there is neither a VAST builder nor XML; null and empty
                // XML count as missing. XML with no model still yields a tag whose vast is null.
                if (vast == null && TextUtils.isEmpty(xml)) {
                    return null;
                }

                return new VastTag(xml, vast == null ? null : vast.build());
            }

        }

    }

    public static class Builder {
        @NonNull
        private final NativeAdData.AdData.Builder adDataBuilder;
        @NonNull
        private VastTag.Builder vastTagBuilder;

        public Builder() {
            this.adDataBuilder = new NativeAdData.AdData.Builder();
            this.vastTagBuilder = new VastTag.Builder();
        }

        public Builder(@NonNull AdData adData) {
            this.adDataBuilder = adData.coreAdData.newBuilder();
            // An AdData that has no tag gets a fresh, empty tag builder, so vastTagBuilder is
            // never null.
            this.vastTagBuilder = adData.vastTag == null
                    ? new VastTag.Builder()
                    : adData.vastTag.newBuilder();
        }

        public Builder(@NonNull NativeAdData.AdData coreAdData) {
            this.adDataBuilder = coreAdData.newBuilder();
            this.vastTagBuilder = new VastTag.Builder();
        }

        @NonNull
        public Builder setImage(@NonNull NativeAdData.Setter<NativeAdData.AdData.Image.Builder> imageSetter) {
            adDataBuilder.setImage(imageSetter);
            return this;
        }

        @NonNull
        public Builder setIcon(@NonNull NativeAdData.Setter<NativeAdData.AdData.Image.Builder> iconSetter) {
            adDataBuilder.setIcon(iconSetter);
            return this;
        }

        @NonNull
        public Builder setVastTag(@NonNull NativeAdData.Setter<VastTag.Builder> tagSetter) {
            // The builder returned by the setter replaces the held one, so a setter may return a
            // different builder instance.
            vastTagBuilder = tagSetter.set(vastTagBuilder);
            return this;
        }

        @NonNull
        public Builder setText(@Nullable String text) {
            adDataBuilder.setText(text);
            return this;
        }

        @NonNull
        public Builder setTitle(@Nullable String title) {
            adDataBuilder.setTitle(title);
            return this;
        }

        @NonNull
        public Builder setCallToAction(@Nullable String callToAction) {
            adDataBuilder.setCallToAction(callToAction);
            return this;
        }

        @NonNull
        public Builder setStarRating(@NonNull NativeAdData.Setter<NativeAdData.AdData.Rating.Builder> ratingSetter) {
            adDataBuilder.setStarRating(ratingSetter);
            return this;
        }

        /**
         * This overload and the Setter overload below are both passed straight to the core
         * builder, which decides how each is applied.
         */
        @NonNull
        public Builder setAdChoice(@Nullable NativeAdData.AdData.AdChoice.Builder adChoiceBuilder) {
            adDataBuilder.setAdChoice(adChoiceBuilder);
            return this;
        }

        @NonNull
        public Builder setAdChoice(@NonNull NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder> adChoiceSetter) {
            adDataBuilder.setAdChoice(adChoiceSetter);
            return this;
        }

        @NonNull
        public AdData build() {
            final NativeAdData.AdData adData = adDataBuilder.build();

            // XML from the core record's VAST tag overwrites any XML set through setVastTag.
            // Because it is written into the held builder, it persists across repeated build
            // calls.
            if (adData.vastTag != null) {
                vastTagBuilder.setXml(adData.vastTag.xml);
            }

            // The tag may be null under VastTag.Builder.build's rules, which is why AdData.vastTag
            // is nullable.
            return new AdData(adData, vastTagBuilder.build());
        }

    }

}
