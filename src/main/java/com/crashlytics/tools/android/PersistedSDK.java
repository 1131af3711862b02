package com.crashlytics.tools.android;

import java.io.File;

/**
 * SDK object backed by some persisted storage.
 */
public interface PersistedSDK extends SDK {

    /**
     * Replace this persisted SDK with another SDK.
     *
     * @param replacementSDK SDK to use for replacement.
     */
    public void replaceWith(SDK replacementSDK);

    /**
     * Get the location of this sdk.
     *
     * @return file describing this sdk.
     */
    public File getLocation();

}
