package com.crashlytics.tools.android;

/**
 * Called on the thread running the SDK update, not on the thread that registered the listener.
 */
public interface SDKManagerListener {

    /**
     * Notification that the SDK manager has found that new release notes are available.
     */
    public void onNewReleaseNotesAvailable();

}
