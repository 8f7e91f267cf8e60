/*
 * Stand-in for the Google consent SDK's ConsentStatus (not served from Maven Central).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
