package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.JarUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one cached SDK jar per API key under the storage directory, and copies it into projects
 * when it is newer.
 */
public class DefaultSDKManager implements SDKManager {

    private final File _sdksDir;
    /**
     * Copy-on-write, so listeners may add or remove themselves during a notification without
     * breaking the loop. Duplicates are allowed, and each entry is notified once.
     */
    private final List<SDKManagerListener> listeners = new CopyOnWriteArrayList<SDKManagerListener>();
    private final ReleaseNotesManager _releaseNotesManager;

    /**
     * @param sdksDir directory to use for storage
     */
    public DefaultSDKManager(File sdksDir, ReleaseNotesManager releaseNotesManager) {
        _sdksDir = sdksDir;
        _releaseNotesManager = releaseNotesManager;
    }


    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKManager#copyCachedSDK(java.lang.String, com.crashlytics.tools.android.PersistedSDK)
     */
    @Override
    public boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException {
        // Update to the latest for all projects.
        String currentVersion = currentSDK.getVersion();
        // When nothing is cached this is an EmptySDK, and its null version stops the copy below.
        SDK cachedSDK = getCachedSdk(apiKey);
        String replaceVersion = cachedSDK.getVersion();

        // If there isn't an updated cached sdk, then don't overwrite.
        if (replaceVersion == null) {
            return false;
        }

        // Don't want to rewrite the exact same sdk.
        if (currentVersion != null) {
            // With no readable current version, any cached SDK that has a version replaces it.
            // Otherwise only a strictly later cached version does, and equal versions are skipped.
            int comparison = JarUtils.VERSION_STRING_COMPARATOR.compare(replaceVersion, currentVersion);
            if (comparison <= 0) {
                return false;
            }
        }

        DeveloperTools.logD("Updating " + currentSDK + " (" + currentVersion + " -> " + replaceVersion + ")");
        currentSDK.replaceWith(cachedSDK);

        return true;
    }

    /**
     * Attempts to update the cached sdk to the most recent compatible version.
     *
     * @return true if the cached sdk was updated, otherwise false.
     */
    @Override
    public boolean updateCachedSDK(WebApi api, String apiKey) throws IOException {

        String currentVersion = getCachedSdk(apiKey).getVersion();

        // A missing or unreadable cached jar is sent as version 0.0.0, so the request always
        // carries a version.
        if (currentVersion == null) {
            DeveloperTools.logD("Unable to parse cached SDK version for API key " + apiKey + ". Assuming no SDK present.");
            // If we were unable to get a version
            currentVersion = "0.0.0";
        }

        Software sw = api.getAndroidSDK(apiKey, currentVersion);

        // API call failed or current version is up to date
        if (sw == null) {
            return false;
        }

        // Release notes are fetched first. If that fails, nothing is written to the SDK directory.
        boolean releaseNotesDownloaded = _releaseNotesManager.downloadReleaseNotes();

        if (!releaseNotesDownloaded) {
            DeveloperTools.logW("Failed to download release notes during SDK update - propagating failure to entire download.",
                                null);
            return false;
        }

        // Must match the path built in getCachedSdkFile, or later lookups will not find the
        // download.
        File destDir = new File(_sdksDir, apiKey);
        //noinspection ResultOfMethodCallIgnored
        destDir.mkdirs();

        URL sdkDownload = new URL(sw.getDownloadUrl());
        File sdkDest = new File(destDir, DeveloperTools.CRASHLYTICS_JAR);

        boolean sdkDownloadSuccess = api.downloadFile(sdkDownload, sdkDest);

        if (sdkDownloadSuccess) {

            // Runs only after the jar download succeeded. A failed commit throws
            // ReleaseNotesCommitException out of this method even though the jar is already saved.
            boolean reCommitSuccess = _releaseNotesManager.commitDownloadedReleaseNotes();

            if (reCommitSuccess) {
                // Only notify listeners when the committed release notes changed.
                fireNewReleaseNotesAvailable();
            }
        }

        return sdkDownloadSuccess;
    }


    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKManager#dispose()
     */
    @Override
    public void dispose() {
        // No clean up necessary.
    }


    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKManager#isSdkAvailable(java.lang.String)
     */
    @Override
    public boolean isSdkAvailable(String apiKey) {
        return getCachedSdkFile(apiKey).exists();
    }

    private SDK getCachedSdk(String apiKey) {
        File sdkFile = getCachedSdkFile(apiKey);
        return sdkFile.exists() ? new FileBasedSDK(sdkFile) : new EmptySDK();
    }

    private File getCachedSdkFile(String apiKey) {
        return new File(_sdksDir, apiKey + File.separator + DeveloperTools.CRASHLYTICS_JAR);
    }

    private void fireNewReleaseNotesAvailable() {
        for (SDKManagerListener listener : listeners) {
            listener.onNewReleaseNotesAvailable();
        }
    }

    @Override
    public void addSDKManagerListener(SDKManagerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeSDKManagerListener(SDKManagerListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
}
