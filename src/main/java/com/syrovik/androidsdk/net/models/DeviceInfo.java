package com.syrovik.androidsdk.net.models;

import android.os.Build;

/**
 * Describes the client device. The field values are fixed when the object is constructed and
 * cannot change later.
 */
public class DeviceInfo extends BaseApiModel {
    /**
     * The SDK version
     */
    private final String syrovikSdkVer = "2.4.5";
    /**
     * The OEM identity of the end-user device
     */
    private final String deviceVendor = Build.MANUFACTURER;
    /**
     * The brand marketing name of the end-user device
     */
    private final String deviceName = Build.MODEL;
    /**
     * The API level of the Android version being used on end-user device
     */
    private final int androidApiLevel = Build.VERSION.SDK_INT;

    public String getOs() {
        return "Android";
    }

    public String getSdkType() {
        // Always returns this constant, whatever the host app is built with.
        return "React Native";
    }

    public String getSyrovikSdkVer() {
        return syrovikSdkVer;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getAndroidApiLevel() {
        return androidApiLevel;
    }

    @Override
    public String toString() {
        // The os and sdkType values are written inline and must match their getters.
        return "DeviceInfo{" +
                "os='Android'" +
                ", sdkType='React Native'" +
                ", syrovikSdkVer='" + syrovikSdkVer + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", androidApiLevel=" + androidApiLevel +
                '}';
    }
}
