/*
 * Reads version strings from jar manifests and orders them. getVersion looks up
 * Specification-Version inside a named manifest section. extractManifestVersion and
 * getMaybeManifest open a jar, read its manifest and close the jar; they log any exception and
 * return null. getVersionComparator joins getVersion to VERSION_STRING_COMPARATOR so manifests can
 * be sorted by that section's version.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtils {

    /**
     * <p>
     * Jars are versioned with the manifest's Specification-Version attribute.
     * </p>
     */
    private static final String VERSION_ATTRIBUTE = "Specification-Version";
    /**
     * <p>
     * Compares two strings of the format [int].[int].[int].[qualifier]
     * Use this comparator to order java version strings
     * </p>
     */
    public static final Comparator<String> VERSION_STRING_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String v1, String v2) {
            // The limit of 4 keeps everything after the third dot as the qualifier, so
            // "1.2.3.beta.1" gives the qualifier "beta.1".
            String[] v1parts = v1.split("\\.", 4);
            String[] v2parts = v2.split("\\.", 4);

            // The first three parts compare as numbers, so "1.10.0" is greater than "1.9.0". Fewer
            // than three parts or a non-numeric part throws instead of returning.
            for (int i = 0; i < 3; i++) {
                int v1x = Integer.parseInt(v1parts[i]);
                int v2x = Integer.parseInt(v2parts[i]);
                if (v1x < v2x) {
                    return -1;
                } else if (v1x > v2x) {
                    return 1;
                }
            }

            // A missing qualifier becomes "", which sorts before any non-empty one, so "1.2.3"
            // comes before "1.2.3.rc".
            String v1q = v1parts.length > 3 ? v1parts[3] : "";
            String v2q = v2parts.length > 3 ? v2parts[3] : "";
            return v1q.compareTo(v2q);
        }
    };

    public static final Comparator<Manifest> getVersionComparator(String attributeKey) {
        return new Comparator<Manifest>() {
            public int compare(Manifest m1, Manifest m2) {
                return VERSION_STRING_COMPARATOR.compare(getVersion(m1, attributeKey), getVersion(m2, attributeKey));
            }
        };
    }


    public static String getVersion(Manifest manifest, String attributesKey) {
        // getAttributes(name) returns a named section of the manifest, not the main attributes,
        // and null if no such section exists.
        Attributes attrs = manifest.getAttributes(attributesKey);
        if (attrs != null) {
            return attrs.getValue(VERSION_ATTRIBUTE);
        } else {
            return null;
        }
    }

    public static String extractManifestVersion(File jarFile, String attributesKey) {
        String thisVersion = null;
        // A null or missing file returns null without logging; only failures while reading an
        // existing jar are logged.
        if (jarFile != null && jarFile.exists()) {
            try {
                JarFile jar = new JarFile(jarFile);
                try {
                    thisVersion = getVersion(jar.getManifest(), attributesKey);
                } finally {
                    jar.close();
                }
            } catch (Exception e) {
                DeveloperTools.logW("Exception while retrieving version from " + jarFile + ".", e);
                thisVersion = null;
            }
        }

        return thisVersion;
    }

    public static Manifest getMaybeManifest(File jarFile) {
        Manifest result = null;
        try {
            // A null jarFile throws here, and the catch below logs it, so the method still returns
            // null.
            if (!jarFile.exists()) {
                return result;
            }

            JarFile jar = new JarFile(jarFile);
            try {
                result = jar.getManifest();
            } finally {
                jar.close();
            }
        } catch (Exception e) {
            DeveloperTools.logW("Could not read manifest from " + jarFile, e);
        }
        return result;
    }
}
