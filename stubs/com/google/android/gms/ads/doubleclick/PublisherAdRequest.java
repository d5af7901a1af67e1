package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Ad Manager's ad request (not the real SDK): nothing the app sets is kept, as
 * with the Google Mobile Ads request.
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
