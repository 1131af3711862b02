package com.crashlytics.tools.android;

import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.JarUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

/**
 * SDK object backed by a File on the filesystem.
 */
public class FileBasedSDK implements PersistedSDK {

    /**
     * May be null. Then exists, getVersion and toString return their empty results.
     */
    private File _location;

    /**
     * Create an SDK instance based on a File location from the filesystem.
     *
     * @param location location of sdk.
     */
    public FileBasedSDK(File location) {
        _location = location;
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDK#exists()
     */
    @Override
    public boolean exists() {
        return (_location != null) && _location.exists();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (_location != null) {
            // Used in log lines such as the update message in DefaultSDKManager.
            return String.format("SDK File:( %s )", _location.getAbsolutePath());
        }
        return String.format("SDK File:( empty )");
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.PersistedSDK#getLocation()
     */
    @Override
    public File getLocation() {
        return _location;
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDK#getVersion()
     */
    @Override
    public String getVersion() {
        if (_location == null) {
            return null;
        }

        // Null when the file has no readable manifest. The version is then null, which callers
        // treat as unknown.
        Manifest manifest = JarUtils.getMaybeManifest(_location);

        if (manifest == null) {
            return null;
        }

        return JarUtils.getVersion(manifest, SDK.CRASHLYTICS_ATTRIBUTES_KEY);
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.PersistedSDK#replaceWith(com.crashlytics.tools.android.SDK)
     */
    @Override
    public void replaceWith(SDK replacementSDK) {
        // If the sdk wasn't downloaded, leave the static sdk in place.
        if (replacementSDK.exists()) {

            FileOutputStream fos = null;
            try {
                // Opening with append false truncates the target before copying, so a failure
                // midway leaves a partial or empty file.
                fos = new FileOutputStream(_location, false);
                FileUtils.redirect(replacementSDK.getStream(), fos);
                fos.flush();
            } catch (Exception e) {
                // Errors are logged, not thrown, so the caller sees the same result whether or not
                // the write succeeded.
                DeveloperTools.logE("An error occurred creating the default SDK at " + _location, e);
            } finally {
                closeIfNonNull(fos, "SDK Stream");
            }
        } else {
            DeveloperTools.logI("Crashlytics could not replace an SDK with an empty one.");
        }
    }

    /**
     * Utility method to close anything that implements the {@link Closeable} interface.
     * <p>
     * If the object is null, this method does nothing.
     * <p>
     * Any {@link IOException} raised while closing is logged rather than thrown.
     *
     * @param closable a resource to be closed.
     * @param name     name of resource
     */
    private void closeIfNonNull(Closeable closable, String name) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                DeveloperTools.logE("Could not close " + name, e);
            }
        }
    }

    @Override
    public InputStream getStream() {
        try {
            // Each call opens a new stream that the caller must close. The result is null when the
            // file is missing.
            return new FileInputStream(_location);
        } catch (FileNotFoundException e) {
            DeveloperTools.logE("Crashlytics could not create a file stream for an sdk.", e);
        }
        return null;
    }

}
