/*
 * Tests SDK caching against a local web API server that is started once for the class from a seed
 * file. Each test builds a threaded manager around a default manager whose release notes URL
 * points into that server. The first test runs a full update: an availability check, the download,
 * one listener notification and the saved release notes. It then copies the cached SDK into an
 * older project jar and rebuilds an SDK from a stream. The second test expects a release notes
 * path under no.such.sdk to fail the whole update and leave no SDK cached.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.stubs.WebApiServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDKManagerTest {

    /**
     * Key under which every manager call in this class looks up and stores the cached SDK.
     */
    static final String API_KEY = "2142ab1ce71bd73ca99d810662ce49ea19fdf0de";

    static WebApiServer server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startWebApi() throws Exception {
        // Runs once before any test; the manager() helper and every test build URLs from this
        // server, so it must be up first.
        server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
    }

    @AfterClass
    public static void stopWebApi() {
        server.stop();
    }

    /**
     * The part of the release notes manager that the library's caller supplies.
     */
    static class TestReleaseNotesManager extends ReleaseNotesManager {
        final String url;
        /**
         * Kept only in memory, so each new manager starts with no pending release notes update.
         */
        boolean hasUpdate;

        TestReleaseNotesManager(File dataDir, String url) {
            super(dataDir);
            this.url = url;
        }

        @Override
        public String getReleaseNotesUrl() {
            return url;
        }

        @Override
        public String getBuiltInReleaseNotesPath() {
            return null;
        }

        @Override
        public boolean hasReleaseNotesUpdate() {
            return hasUpdate;
        }

        @Override
        public void setHasReleaseNotesUpdate(boolean val) {
            hasUpdate = val;
        }
    }

    /**
     * setWebApi is called on the class, so the API set here is shared state that each call
     * replaces. The notes URL is the server URL followed by notesPath, for example the server URL
     * plus "/downloads/com.crashlytics.android/release_notes.html".
     */
    SDKManager manager(RestfulWebApi api, File sdks, String notesPath) {
        DeveloperTools.setWebApi(api);
        return new ThreadedSDKManager(new DefaultSDKManager(sdks, new TestReleaseNotesManager(sdks, server.getUrl() + notesPath)));
    }

    @Test
    public void updateCachesTheNewerSdkAndCopyReplacesOnlyAnOlderOne() throws Exception {
        RestfulWebApi api = new RestfulWebApi(server.getUrl());
        File sdks = temp.newFolder("sdks");
        SDKManager manager = manager(api, sdks, "/downloads/com.crashlytics.android/release_notes.html");
        final AtomicInteger told = new AtomicInteger();
        manager.addSDKManagerListener(new SDKManagerListener() {
            @Override
            public void onNewReleaseNotesAvailable() {
                told.incrementAndGet();
            }
        });

        assertFalse(manager.isSdkAvailable(API_KEY));
        // The first update is expected to download the SDK and fire onNewReleaseNotesAvailable
        // exactly once. The second update, at the assertFalse below, is expected to report nothing
        // new.
        assertTrue(manager.updateCachedSDK(api, API_KEY));
        assertTrue(manager.isSdkAvailable(API_KEY));
        assertEquals(1, told.get());
        // Release notes are expected under sdks/.release_notes/release_notes.html and should name
        // the cached version 1.1.13.
        assertTrue(FileUtils.readFileToString(new File(sdks, ".release_notes/release_notes.html"), StandardCharsets.UTF_8)
                .contains("1.1.13"));
        assertFalse(manager.updateCachedSDK(api, API_KEY));

        File projectJar = temp.newFile("crashlytics.jar");
        // Downloads the 1.0.0 jar as the project's SDK, so the project starts older than the
        // cached 1.1.13.
        api.downloadFile(new URL(server.getUrl() + "/downloads/com.crashlytics.android/1.0.0.jar"), projectJar);
        PersistedSDK projectSdk = new FileBasedSDK(projectJar);
        // The copy replaces 1.0.0 with 1.1.13. A second copy finds equal versions and is expected
        // to return false.
        assertTrue(manager.copyCachedSDK(API_KEY, projectSdk));
        assertEquals("1.1.13", projectSdk.getVersion());
        assertFalse(manager.copyCachedSDK(API_KEY, projectSdk));
        manager.dispose();

        // A caller's SDK from a stream is read for its version, then copied whole.
        SDKFactory factory = new DefaultSDKFactory();
        // projectJar now holds 1.1.13 after the copy above, so the streamed SDK must report that
        // version.
        SDK streamed = factory.createFromStream(new FileInputStream(projectJar));
        assertEquals("1.1.13", streamed.getVersion());
        PersistedSDK copy = factory.createFromFile(temp.newFile("copy.jar"));
        copy.replaceWith(streamed);
        assertEquals("1.1.13", copy.getVersion());
    }

    @Test
    public void failedReleaseNotesFailTheWholeUpdate() throws Exception {
        RestfulWebApi api = new RestfulWebApi(server.getUrl());
        SDKManager manager = manager(api, temp.newFolder("sdks"), "/downloads/no.such.sdk/release_notes.html");
        // The release notes download fails, so the SDK must not be reported as available either.
        assertFalse(manager.updateCachedSDK(api, API_KEY));
        assertFalse(manager.isSdkAvailable(API_KEY));
        manager.dispose();
    }
}
