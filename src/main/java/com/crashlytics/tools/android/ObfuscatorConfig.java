/*
 * Declares a configuration that refreshes itself from class-path files and reports an enabled
 * flag, a File, an id and a version.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ObfuscatorConfig {
    public void updateConfig(List<File> classPath) throws IOException;

    public boolean isObsfucationEnabled();

    public File getDeobfuscationFile();

    public String getObfuscatorId();

    public String getObfuscatorVersion();
}
