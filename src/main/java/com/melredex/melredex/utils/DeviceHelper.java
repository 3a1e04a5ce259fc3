/*
 * Builds a readable device label from Build, dropping the manufacturer when the model already
 * starts with it in any case, and returns the Android release string.
 */
package com.melredex.melredex.utils;

import android.os.Build;

public class DeviceHelper {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
