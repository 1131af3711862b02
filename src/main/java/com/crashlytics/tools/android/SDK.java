package com.crashlytics.tools.android;

import java.io.InputStream;

/**
 * Object representing a release of the Crashlytics SDK.
 */
public interface SDK {
    /**
     * Manifest section name that both the file-backed and stream-backed SDKs pass to
     * JarUtils.getVersion to read the version.
     */
    public static final String CRASHLYTICS_ATTRIBUTES_KEY = "com/crashlytics/android/";

    /**
     * Determine whether this sdk instance exists or not.
     *
     * @return true if and only if the sdk exists, otherwise false.
     */
    public boolean exists();

    /**
     * Get the version of the SDK.
     *
     * @return The version of the SDK, or null if it could not be determined.
     */
    public String getVersion();

    /**
     * Get an input stream of the sdk.
     *
     * @return InputStream or null if none could be created.
     */
    public InputStream getStream();

}
