/*
 * Stands for an absent SDK that never exists and returns null for its version and stream.
 */
package com.crashlytics.tools.android;

import java.io.InputStream;

public class EmptySDK implements SDK {

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public InputStream getStream() {
        return null;
    }

}
