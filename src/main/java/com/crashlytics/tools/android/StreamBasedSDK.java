package com.crashlytics.tools.android;

import com.crashlytics.tools.utils.JarUtils;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Object representing a release of the Crashlytics SDK backed by an input stream.
 */
public class StreamBasedSDK implements SDK {

    /**
     * Null when constructed with null. Then exists is false and the version and stream are null.
     */
    private InputStream _inputStream;

    /**
     * Create an SDK instance from a given inputstream representing the Crashlytics Android SDK JAR.
     *
     * @param inputStream stream of JAR file.
     */
    public StreamBasedSDK(InputStream inputStream) {
        // Buffered, so that reading the version can rewind the stream for getStream.
        _inputStream = (inputStream == null) ? null : new BufferedInputStream(inputStream);
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDK#exists()
     */
    @Override
    public boolean exists() {
        // True whenever a stream was given. The content is not checked to be a jar.
        return _inputStream != null;
    }

    @Override
    public String toString() {
        if (_inputStream == null) {
            return String.format("SDK stream:( empty )");
        }
        return String.format("SDK stream:( %s )", _inputStream.hashCode());
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDK#getVersion()
     */
    @Override
    public String getVersion() {
        if (_inputStream == null) {
            return null;
        }

        String version = null;
        JarInputStream jarStream = null;

        // The Integer.MAX_VALUE mark limit lets the whole jar be buffered in memory if the scan
        // reads that far, so reset can always return to the start.
        try {
            // Getting the manifest takes the hit
            // of scanning the jar. The SDK's own stream is kept open, and rewound below.
            _inputStream.mark(Integer.MAX_VALUE);
            // close does nothing, so closing the JarInputStream below leaves the SDK's own stream
            // open.
            jarStream = new JarInputStream(new FilterInputStream(_inputStream) {
                @Override
                public void close() {
                }
            });
        } catch (IOException e) {
            DeveloperTools.logW("Crashlytics could not get version information from manifest.", e);
        } finally {
            if (jarStream != null) {
                try {
                    jarStream.close();
                } catch (IOException e) {
                    DeveloperTools.logE("Crashlytics could not close manifest jar.", e);
                }
            }
            try {
                _inputStream.reset();
            } catch (IOException e) {
                DeveloperTools.logE("Crashlytics could not rewind the SDK stream.", e);
            }
        }

        if (jarStream == null) {
            return null;
        }

        // JarInputStream reads the manifest in its constructor, so the manifest is still available
        // after the close and reset above.
        Manifest manifest = jarStream.getManifest();
        if (manifest != null) {
            version = JarUtils.getVersion(manifest, CRASHLYTICS_ATTRIBUTES_KEY);
        }

        return version;
    }

    @Override
    public InputStream getStream() {
        // Always the same shared stream. Reading it consumes it, and a later call gets it at its
        // current position.
        return _inputStream;
    }
}
