/*
 * Builds the same file and stream SDKs as DefaultSDKFactory, but wraps each one in a decorator
 * that reports version "0.0.0". The decorator passes existence, stream, replacement and location
 * through to the wrapped SDK. DefaultSDKManager.copyCachedSDK replaces only when the cached
 * version compares above the current one, so a project SDK made here is replaced by any cached jar
 * ranked above "0.0.0".
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.InputStream;

public class OldSDKFactory implements SDKFactory {

    @Override
    public PersistedSDK createFromFile(File sdk) {
        return new ForcedOldPersistedSDK(new FileBasedSDK(sdk));
    }

    @Override
    public SDK createFromStream(InputStream stream) {
        return new ForcedOldSDK(new StreamBasedSDK(stream));
    }

    private static class ForcedOldPersistedSDK implements PersistedSDK {

        private PersistedSDK _parentSDK;

        public ForcedOldPersistedSDK(PersistedSDK parentSDK) {
            _parentSDK = parentSDK;
        }

        @Override
        public boolean exists() {
            return _parentSDK.exists();
        }

        @Override
        public String toString() {
            return String.format("Old: %s", _parentSDK.toString());
        }

        @Override
        public String getVersion() {
            // Fixed whatever the wrapped jar's manifest says.
            return "0.0.0";
        }

        @Override
        public InputStream getStream() {
            return _parentSDK.getStream();
        }

        @Override
        public void replaceWith(SDK sdk) {
            // Replacement writes through to the wrapped SDK, so a FileBasedSDK overwrites its own
            // file.
            _parentSDK.replaceWith(sdk);
        }

        @Override
        public File getLocation() {
            return _parentSDK.getLocation();
        }

    }

    /**
     * Stream-only counterpart without replaceWith or getLocation, used for createFromStream.
     */
    private static class ForcedOldSDK implements SDK {

        private SDK _parentSDK;

        public ForcedOldSDK(SDK parentSDK) {
            _parentSDK = parentSDK;
        }

        @Override
        public boolean exists() {
            return _parentSDK.exists();
        }

        @Override
        public String toString() {
            return String.format("Old: %s", _parentSDK.toString());
        }

        @Override
        public String getVersion() {
            return "0.0.0";
        }

        @Override
        public InputStream getStream() {
            return _parentSDK.getStream();
        }
    }

}
