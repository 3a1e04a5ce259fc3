// Stand-in for the Consent SDK's DebugGeography (com.google.android.ads.consent).
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
