package com.crashlytics.tools.utils.abx;

/**
 * Reads the parts of a resource id, laid out as 0xPPTTEEEE: package, type and entry index.
 */
public class AbxUtils {

    /**
     * The package id that aapt gives the application's own resources.
     */
    public static final int DEFAULT_PACKAGE_ID = 0x7f;

    public static boolean verifyPackageIdFromResIdIsDefault(int resId) {
        // The shift is unsigned, so the top byte compares as 0..255: 0x7f010003 gives 0x7f.
        return (resId >>> 24) == DEFAULT_PACKAGE_ID;
    }

    public static int entryIndexFromResId(int resId) {
        // The type byte is dropped: 0x7f0b0002 gives entry index 2.
        return resId & 0xffff;
    }
}
