/*
 * Builds SDK objects behind the SDKFactory interface. A stream is wrapped as a StreamBasedSDK,
 * which buffers it so the version can be read and the stream rewound, and a file becomes a
 * FileBasedSDK.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.InputStream;

public class DefaultSDKFactory implements SDKFactory {

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKFactory#createFromStream(java.io.InputStream)
     */
    @Override
    public SDK createFromStream(InputStream sdkStream) {
        return new StreamBasedSDK(sdkStream);
    }

    /* (non-Javadoc)
     * @see com.crashlytics.tools.android.SDKFactory#createFromFile(java.io.File)
     */
    @Override
    public PersistedSDK createFromFile(File sdkFile) {
        return new FileBasedSDK(sdkFile);
    }
}
