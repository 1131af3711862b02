/*
 * Tests DefaultManifestData.createManifest on the sample app's manifest, on a minimal manifest and
 * on unreadable input. The sample manifest must yield its package, versions, API key meta-data,
 * permissions, services, main activity, application class and launcher icon. Absent values must
 * come back as null, and a missing or truncated file must raise ManifestIOException.
 */
package com.crashlytics.tools.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultManifestDataTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsTheSampleManifest() throws IOException {
        // The path is relative, so the test must run from the project root where
        // examples/sample-app exists.
        ManifestData data = DefaultManifestData.createManifest(new File("examples/sample-app/AndroidManifest.xml"));
        assertEquals("com.example.sampleapp", data.getPackage());
        assertEquals(Integer.valueOf(7), data.getVersionCodeOrNull());
        assertEquals("1.2.0", data.getVersionName());
        assertEquals("2142ab1ce71bd73ca99d810662ce49ea19fdf0de", data.getMetaData().get(ManifestData.METADATA_API_KEY));
        assertTrue(data.usesPermission(ManifestData.PERMISSION_INTERNET));
        assertFalse(data.usesPermission("android.permission.CAMERA"));
        // The service is looked up by its short form starting with a dot, as written in the
        // manifest.
        assertTrue(data.declaresService(".SyncService"));
        assertEquals("com.example.sampleapp.MainActivity", data.getMainActivity());
        assertEquals("com.example.sampleapp.SampleApplication", data.getApplicationClass());
        // The icon resource is expected to resolve to an absolute file under the sample app's
        // res/drawable folder.
        assertEquals(new File("examples/sample-app/res/drawable/ic_launcher.png").getAbsoluteFile(), data.getLauncherIcon());
    }

    @Test
    public void missingValuesAreNull() throws IOException {
        File manifest = temp.newFile("AndroidManifest.xml");
        // This manifest has no package, no version attributes, no icon and an activity without an
        // intent-filter.
        FileUtils.writeStringToFile(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + "<application><activity android:name=\"Main\"/></application></manifest>", StandardCharsets.UTF_8);
        ManifestData data = DefaultManifestData.createManifest(manifest);
        assertNull(data.getPackage());
        assertNull(data.getVersionCodeOrNull());
        // Main has no MAIN/LAUNCHER intent-filter, so no main activity is expected.
        assertNull(data.getMainActivity());
        assertNull(data.getLauncherIcon());
    }

    @Test
    public void aMissingOrBrokenManifestIsAManifestIOException() throws IOException {
        File broken = temp.newFile("broken.xml");
        FileUtils.writeStringToFile(broken, "<manifest", StandardCharsets.UTF_8);
        // fail() throws an AssertionError, which this catch does not take. So a file that parses
        // without error still fails the test.
        for (File manifest : new File[] {new File(temp.getRoot(), "none.xml"), broken}) {
            try {
                DefaultManifestData.createManifest(manifest);
                fail("read " + manifest);
            } catch (ManifestData.ManifestIOException expected) {
            }
        }
    }
}
