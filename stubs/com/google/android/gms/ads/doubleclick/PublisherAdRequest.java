package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Date;

/**
 * Stand-in for Google Ad Manager's ad request (not the real SDK): it keeps what the app sets.
 */
public class PublisherAdRequest {

    public Date birthday;
    public int gender = AdRequest.GENDER_UNKNOWN;
    public Boolean childDirected;
    public AdMobExtras extras;
    public String testDevice;

    public static class Builder {
        private final PublisherAdRequest mRequest = new PublisherAdRequest();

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

        public PublisherAdRequest build() {
            return mRequest;
        }
    }
}
