package com.google.android.gms.ads;

import java.util.Date;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * Stand-in for Google Mobile Ads' ad request (not the real SDK): it keeps what the app sets.
 */
public class AdRequest {

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public Date birthday;
    public int gender = GENDER_UNKNOWN;
    public Boolean childDirected;
    public AdMobExtras extras;
    public String testDevice;

    public static class Builder {
        private final AdRequest mRequest;

        public Builder() {
            this(new AdRequest());
        }

        protected Builder(AdRequest request) {
            mRequest = request;
        }

        public Builder setBirthday(Date birthday) {
            mRequest.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            mRequest.gender = gender;
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            mRequest.childDirected = childDirected;
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            mRequest.extras = extras;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            mRequest.testDevice = deviceId;
            return this;
        }

        public AdRequest build() {
            return mRequest;
        }
    }
}
