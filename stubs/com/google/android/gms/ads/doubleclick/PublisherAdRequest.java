package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Ad Manager's ad request (not the real SDK): it keeps what the app sets, as
 * the Google Mobile Ads request does.
 */
public class PublisherAdRequest extends AdRequest {

    public static class Builder extends AdRequest.Builder {

        public Builder() {
            super(new PublisherAdRequest());
        }

        @Override
        public PublisherAdRequest build() {
            return (PublisherAdRequest) super.build();
        }
    }
}
