/*
 * Stand-in for the Android SDK library's parsed manifest, which no package registry serves. It
 * holds only what this project reads: the package, the version code and the launcher activity.
 */
package com.android.sdklib.xml;

public class ManifestData {

    /**
     * An activity declared in the manifest, with its class name as written there, or made whole
     * with the package when it starts with a dot.
     */
    public static class Activity {
        private final String _name;

        public Activity(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }

    private final String _package;
    private final Integer _versionCode;
    private final Activity _launcherActivity;

    public ManifestData(String packageName, Integer versionCode, Activity launcherActivity) {
        _package = packageName;
        _versionCode = versionCode;
        _launcherActivity = launcherActivity;
    }

    /**
     * @return the package, or null when the manifest has none
     */
    public String getPackage() {
        return _package;
    }

    /**
     * @return the version code, or null when the manifest has none
     */
    public Integer getVersionCode() {
        return _versionCode;
    }

    /**
     * @return the activity whose intent filter has action MAIN and category LAUNCHER, or null
     */
    public Activity getLauncherActivity() {
        return _launcherActivity;
    }
}
