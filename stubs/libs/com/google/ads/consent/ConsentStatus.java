// Stand-in for the Consent SDK's ConsentStatus (com.google.android.ads.consent).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
