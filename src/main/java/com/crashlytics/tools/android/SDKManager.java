package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.IOException;

/**
 * Objects that abstract the operations and policies around providing and updating SDKs into a project.
 */
public interface SDKManager {

    /**
     * Updates the {@link SDK} in the current project from the cached sdk.
     *
     * @param currentSDK SDK to replace.
     * @return true if the sdk was replaced, otherwise false.
     */
    public boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException;

    /**
     * Attempts to update the cached sdk to the most recent compatible version.
     *
     * @param api WebApi object for communication to crashlytics site.
     * @return true if the cached sdk was updated, otherwise false.
     */
    public boolean updateCachedSDK(WebApi api, String apiKey) throws IOException;

    /**
     * Tear down any threads or services that may be necessary.
     */
    public void dispose();

    /**
     * Add a listener to the manager that will fire events for it.
     *
     * @param listener listener, ignored if null
     */
    public void addSDKManagerListener(SDKManagerListener listener);

    /**
     * Remove a listener to the manager that will fire events for it.
     *
     * @param listener listener, ignored if null
     */
    public void removeSDKManagerListener(SDKManagerListener listener);

    /**
     * Reports whether a cached SDK is stored for the key. The default manager only checks that the
     * file exists, so a jar with an unreadable version still counts as available.
     */
    boolean isSdkAvailable(String apiKey);
}
