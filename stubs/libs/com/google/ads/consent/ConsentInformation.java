// Stand-in for the Consent SDK's ConsentInformation (com.google.android.ads.consent): the
// consent status is kept in this stand-in's own SharedPreferences; the request location
// counts as in the EEA only when the debug geography says so.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static final String PREFS = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private static ConsentInformation sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final List<String> mTestDevices = new ArrayList<>();
    private DebugGeography mDebugGeography;

    private ConsentInformation(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        // One per application (a new application, as each Robolectric test has, starts afresh).
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ConsentInformation(app);
        }
        return sInstance;
    }

    public void addTestDevice(String deviceId) {
        mTestDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        mDebugGeography = debugGeography;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return mDebugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mPrefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(mPrefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }
}
