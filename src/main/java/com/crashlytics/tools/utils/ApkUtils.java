/*
 * Reads an APK as a zip stream, keeps the raw bytes of the binary manifest and of an .arsc
 * resource table, parses both, and builds an AppRelease. The release holds the package name,
 * version code, version name, application label and the build ID string. Every failure ends the
 * method with a logged warning and a null result: a read error, a missing entry, a parse error or
 * an empty required value. Callers therefore get either a release with every field non-empty or
 * null. The label may be written inline in the manifest or given as a numeric resource id, which
 * is resolved through the parsed string table.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.BuildIdManager;
import com.crashlytics.tools.utils.abx.AbxConstants;
import com.crashlytics.tools.utils.abx.AbxNode;
import com.crashlytics.tools.utils.abx.AbxParser;
import com.crashlytics.tools.utils.abx.AbxUtils;
import com.crashlytics.tools.utils.abx.StringResourcesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.TextUtils;

public class ApkUtils {

    private static final String TAG = "[ApkUtils] ";
    public static final boolean DEBUG_LOGGING = false;

    public static final AppRelease extractAppDataFromApk(File apk) {
        ZipInputStream zin = null;
        ZipEntry ze = null;
        byte[] manifestBinaryXml = null;
        byte[] stringsBinaryXml = null;

        // First, read the binary AndroidManifest.xml and resource files.
        try {
            zin = new ZipInputStream(new FileInputStream(apk));
            // Every entry is visited; if the archive holds more than one .arsc entry, the last one
            // read replaces the earlier ones.
            while ((ze = zin.getNextEntry()) != null) {
                AbxConstants.AbxFileType type = getFileType(ze);
                if (type == null)
                    continue;

                // ZipInputStream reports end-of-stream at the end of the current entry, so this
                // reads only that entry's bytes, and it must run before the next getNextEntry
                // call.
                byte[] binaryXml = IOUtils.toByteArray(zin);
                if (type == AbxConstants.AbxFileType.MANIFEST)
                    manifestBinaryXml = binaryXml;
                else if (type == AbxConstants.AbxFileType.STRINGS)
                    stringsBinaryXml = binaryXml;
            }
        } catch (IOException e) {
            logW("Error opening APK file.", e);
            return null;
        } finally {
            // closeQuietly also covers the case where the FileInputStream constructor threw and
            // zin is still null.
            IOUtils.closeQuietly(zin);
        }

        // Both entries are checked before any parsing, so a half-read APK is never parsed.
        if (manifestBinaryXml == null) {
            logW("Could not find AndroidManifest.xml in APK.", null);
            return null;
        }
        if (stringsBinaryXml == null) {
            logW("Could not find resources file in APK.", null);
            return null;
        }

        // Second, parse the AndroidManifest.xml binary file.
        AbxNode manifest;
        try {
            manifest = new AbxParser(manifestBinaryXml).parseManifest();
            if (manifest == null) {
                logW("AndroidManifest.xml is blank.", null);
                return null;
            }
        } catch (IOException e) {
            logW("Could not parse AndroidManifest.xml file.", e);
            return null;
        }

        // Third, parse the .arsc resource table binary file.
        StringResourcesMap strings;
        try {
            strings = new AbxParser(stringsBinaryXml).parseResourceTable();
            log("Extracted these strings: " + strings);
        } catch (IOException e) {
            logW("Could not parse resources file.", e);
            return null;
        }

        String packageName = manifest.getAttribute("package");
        // TextUtils.isEmpty treats a missing attribute (null from getAttribute) and an empty value
        // alike.
        if (TextUtils.isEmpty(packageName)) {
            logW("Could not extract package name from APK.", null);
            return null;
        }

        String buildVersion = manifest.getAttribute("versionCode");
        if (TextUtils.isEmpty(buildVersion)) {
            logW("Could not extract build version from APK.", null);
            return null;
        }

        String displayVersion = manifest.getAttribute("versionName");
        if (TextUtils.isEmpty(displayVersion)) {
            logW("Could not extract display version from APK.", null);
            return null;
        }

        // Find the <application> tag in the manifest.
        AbxNode application = null;
        // Only direct children of the root are searched, and the loop does not stop early, so the
        // last <application> child wins.
        for (AbxNode node : manifest.getChildren()) {
            if ("application".equals(node.getName()))
                application = node;
        }
        if (application == null) {
            logW("Could not find <application> tag in APK manifest file.", null);
            return null;
        }

        String appNameOrId = application.getAttribute("label");
        if (TextUtils.isEmpty(appNameOrId)) {
            logW("Could not extract application name from APK manifest file.", null);
            return null;
        }

        // see whether the app name is provided inline, or is in the resources
        String appName = null;
        // Any label that Integer.parseInt accepts takes the resource path; a label such as "My
        // App" throws NumberFormatException and is used as written.
        try {
            // see if it's fully-qualified (if so, will be an int), and extract
            // that id
            int appId = Integer.parseInt(appNameOrId);
            // Ids whose package part is not the default package are rejected rather than looked
            // up.
            if (!AbxUtils.verifyPackageIdFromResIdIsDefault(appId)) {
                logW("Extracting app name from other than the application's own package is currently not supported.",
                        null);
                return null;
            }

            // entryIndex is only used in the log message below.
            int entryIndex = AbxUtils.entryIndexFromResId(appId);

            // The lookup uses the full resource id, not the entry index.
            appNameOrId = strings.findStringValueByResId(appId);

            log("appNameOrId: " + appId + "; " + appNameOrId + "; " + entryIndex);

            if (TextUtils.isEmpty(appNameOrId)) {
                logW("Could not find application name in resources file.", null);
                return null;
            }

            appName = appNameOrId;
        } catch (NumberFormatException nfe) {
            // if it's inline, then we set the value here
            log(TAG + "Encountered hard-coded app name in AndroidManifest.xml: " + appNameOrId);
            appName = appNameOrId;
        }

        // in debug builds, it could be the case that there is no id in the
        // resources file
        String instanceIdentifier =
                strings.getStringValue(BuildIdManager.BUILD_ID_NAME);
        // The build ID is required, so an APK whose resource table lacks that string yields null
        // even when every manifest value was found.
        if (TextUtils.isEmpty(instanceIdentifier)) {
            logW("Could not find Crashlytics Build ID in resources file.", null);
            return null;
        }

        // The constructor takes its arguments in this order: name, package, build ID, display
        // version, build version.
        return new AppRelease(appName, packageName, instanceIdentifier, displayVersion, buildVersion);
    }

    /**
     * The manifest must match ANDROID_MANIFEST_FILENAME exactly, while any non-directory entry
     * whose name ends in .arsc counts as the string table; every other entry returns null and is
     * skipped.
     */
    private static AbxConstants.AbxFileType getFileType(ZipEntry ze) {
        if (!ze.isDirectory()) {
            String name = ze.getName();
            if (name.equals(AndroidProject.ANDROID_MANIFEST_FILENAME))
                return AbxConstants.AbxFileType.MANIFEST;
            else if (name.endsWith(".arsc"))
                return AbxConstants.AbxFileType.STRINGS;
        }
        return null;
    }

    /**
     * Its body is empty, so debug messages passed here go nowhere.
     */
    public static void log(String s) {
    }

    public static void logW(String s, Throwable t) {
        // Warnings get the TAG prefix before going to DeveloperTools.
        DeveloperTools.logW(TAG + s, t);
    }
}
