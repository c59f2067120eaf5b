package com.velsavex.statistics.params;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's params that go with every request: the advertising id and the install referral.
 * No Google Play services library is at hand, so the id is the device's ANDROID_ID and the
 * referral the package name of the app's installer.
 */
public class PlatformParams {
    private final String advertisingId;
    private final String referrer;

    private PlatformParams(String advertisingId, String referrer) {
        this.advertisingId = advertisingId;
        this.referrer = referrer;
    }

    /**
     * Suppresses the deprecation of getInstallerPackageName.
     */
    @SuppressWarnings("deprecation")
    public static PlatformParams GetParamsForPlatform(Context context) {
        // On Android 8.0 and later, ANDROID_ID differs per app signing key and per user.
        String advertisingId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This is null when the installer is unknown, as for an app installed with adb, so
        // referrer may be null.
        String referrer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return new PlatformParams(advertisingId, referrer);
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getReferrer() {
        return referrer;
    }
}
