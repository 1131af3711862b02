package com.crashlytics.tools.android;

import java.io.File;
import java.io.InputStream;

/**
 * Creates SDK objects.
 */
public interface SDKFactory {

    /**
     * Create an SDK instance from a given inputstream representing the Crashlytics Android SDK JAR.
     *
     * @param sdkStream stream of JAR file.
     * @return an instance of the SDK object or null.
     */
    public SDK createFromStream(InputStream sdkStream);

    /**
     * Create a persisted SDK instance from a File representing the Crashlytics Android SDK JAR.
     *
     * @param sdkFile File denoting the location of the JAR file.
     * @return an instance of the SDK object or null.
     */
    public PersistedSDK createFromFile(File sdkFile);

}
