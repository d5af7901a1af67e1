package com.google.android.gms.ads;

import java.util.Date;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * Stand-in for Google Mobile Ads' ad request (not the real SDK): the stand-in's ads do not depend
 * on what the app sets, so none of it is kept.
 */
public class AdRequest {

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        private final AdRequest mRequest;

        public Builder() {
            this(new AdRequest());
        }

        protected Builder(AdRequest request) {
            mRequest = request;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return mRequest;
        }
    }
}
