package app.util.misc;

import android.os.Build;

/** Describes the device the app runs on. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** Manufacturer and model, e.g. "Google Pixel 7"; the model alone when it already names the maker. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer.isEmpty() ? model
                : Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + model;
    }
}
