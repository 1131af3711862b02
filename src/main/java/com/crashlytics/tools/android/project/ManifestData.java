/*
 * Defines read access to parsed Android manifest contents: package, version fields, application
 * and main activity classes, launcher icon, meta-data entries, and service and permission checks.
 * The meta-data key constant is how callers look up the API key.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public interface ManifestData {
	public static final String PERMISSION_INTERNET = "android.permission.INTERNET";
	public static final String METADATA_API_KEY = "com.crashlytics.ApiKey";

	public boolean declaresService(String className);
	public String getApplicationClass();
	public File getLauncherIcon();
	public Hashtable<String, String> getMetaData();
	public String getMainActivity();
	public String getPackage();
	public String getPackageName();
	/**
	 * Returns null when the manifest has no version code. DeobsMetadata treats that as 0.
	 */
	public Integer getVersionCodeOrNull();
	public String getVersionName();
	public boolean usesPermission(String name);
	/**
	 * An IOException subtype with two constructors: message only, or message plus a cause.
	 */
	public static class ManifestIOException extends IOException {
        public ManifestIOException(String userFriendlyMessage) {
            super(userFriendlyMessage);
        }
        
        public ManifestIOException(String userFriendlyMessage, Throwable stackTraceForTheLogs) {
            super (userFriendlyMessage,stackTraceForTheLogs);
        }
    }
}
