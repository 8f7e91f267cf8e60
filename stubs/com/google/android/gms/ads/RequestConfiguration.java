/*
 * Stand-in for the Google Mobile Ads SDK's RequestConfiguration. Without an ad server no device is
 * told apart, so the test device ids are not kept.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    public static class Builder {

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
