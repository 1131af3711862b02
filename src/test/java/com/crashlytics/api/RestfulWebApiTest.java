/*
 * Checks RestfulWebApi's calls against a WebApiServer that is loaded from the seed file and
 * started once for the whole class. Before each test a new client is created, registered with
 * DeveloperTools and signed in with the seed's credentials, and after each test it is logged out.
 * The tests cover session restore, callbacks for asynchronous calls, refusal of bad credentials
 * and unknown keys, and organizations, apps and issue order. They also cover SDK update offers and
 * downloads, and the whole beta distribution flow from upload to tester access.
 */
package com.crashlytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.api.ota.Tester;
import com.crashlytics.stubs.WebApiServer;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.FileBasedSDK;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client library's calls against the in-process stand-in, signed in as the seed's developer.
 */
public class RestfulWebApiTest {

    /**
     * Credentials that the seed accepts. wrongCredentialsAndUnknownKeysAreRefused shows that
     * another password is refused.
     */
    static final String EMAIL = "dev@example.com";
    static final String PASSWORD = "correct-horse";
    /**
     * The API key and build secret of the seed's first organization: organizationsAndApps asserts
     * that getOrg(API_KEY).getBuildSecret() equals SECRET.
     */
    static final String API_KEY = "2142ab1ce71bd73ca99d810662ce49ea19fdf0de";
    static final String SECRET = "f6fd659707a355594d0f25c3d95ce10b2279b43239c6f599a927e768af43e4ee";
    /**
     * Has the same 40-character length as a real key but matches no organization, so lookups
     * return null or throw AuthenticationException.
     */
    static final String UNKNOWN_KEY = "ffffffffffffffffffffffffffffffffffffffff";

    static WebApiServer server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    RestfulWebApi api;

    @BeforeClass
    public static void startWebApi() throws Exception {
        // Port 0 leaves the choice of port to the server; tests read the actual address through
        // getUrl, so no port is fixed.
        server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
    }

    @AfterClass
    public static void stopWebApi() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // A fresh client for every test, so no state is held between tests except the session that
        // the sign-in restores.
        api = new RestfulWebApi(server.getUrl());
        DeveloperTools.setWebApi(api);
        // The result is not checked here; if sign-in failed, the first session-bound call in the
        // test fails instead.
        api.authenticateUser(EMAIL, PASSWORD);
    }

    @After
    public void signOut() {
        // Needed because, as theSignedInUserIsRestoredUntilLogout shows, a newly built
        // RestfulWebApi picks up the signed-in user until logout. Without this, the next test's
        // client would start already signed in.
        api.logout();
    }

    static <T> T next(BlockingQueue<Object> results, Class<T> type) throws InterruptedException {
        // poll returns null after 10 seconds without a result. isInstance rejects null, so a
        // callback that never fires fails the test with "got null" instead of hanging.
        Object result = results.poll(10, TimeUnit.SECONDS);
        // Results and exceptions share one queue; this type check turns an exception delivered
        // through a callback into a failure.
        if (!type.isInstance(result)) {
            throw new AssertionError("expected a " + type.getSimpleName() + ", got " + result);
        }
        return type.cast(result);
    }

    /**
     * Puts whatever a callback hands over into the queue.
     */
    static WebApi.ApiCallback callbackInto(final BlockingQueue<Object> results) {
        // Only the sign-in and app-list callbacks are overridden; these are the only ones the
        // tests below wait on.
        return new WebApi.ApiCallbackAdapter() {
            @Override
            public void onAuthenticated(WebApi webApi, User user) {
                results.add(user);
            }

            @Override
            public void onAuthenticateException(WebApi webApi, Exception exception) {
                results.add(exception);
            }

            @Override
            public void onRetrievedApps(WebApi webApi, List<App> apps) {
                results.add(apps);
            }

            @Override
            public void onAppException(WebApi webApi, Exception exception) {
                results.add(exception);
            }
        };
    }

    @Test
    public void theSignedInUserIsRestoredUntilLogout() throws Exception {
        User user = api.getCurrentUser();
        assertEquals("Dana Developer", user.getName());

        // A second client built without signing in must report the same user, reach the same 2
        // organizations and accept the first client's token.
        RestfulWebApi restored = new RestfulWebApi(server.getUrl());
        assertEquals(user, restored.getCurrentUser());
        assertEquals(2, restored.getOrgs(false).size());
        assertEquals(user, restored.authenticateWithToken(user.getToken()));

        // Logout clears the user for this client and for any client created afterwards.
        restored.logout();
        assertNull(restored.getCurrentUser());
        assertNull(new RestfulWebApi(server.getUrl()).getCurrentUser());
    }

    @Test
    public void asyncSignInReportsToTheCallback() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        String token = api.getCurrentUser().getToken();
        // The token path and the email/password path each deliver a User to the callback.
        api.asyncAuthenticateWithToken(token, callbackInto(results));
        assertEquals(token, next(results, User.class).getToken());

        api.asyncAuthenticate(EMAIL, PASSWORD, callbackInto(results));
        User user = next(results, User.class);
        assertEquals(EMAIL, user.getEmail());
        // After an asynchronous sign-in, the client's current user is the one handed to the
        // callback.
        assertEquals(user, api.getCurrentUser());
    }

    @Test
    public void wrongCredentialsAndUnknownKeysAreRefused() throws Exception {
        // A refused sign-in returns null and also leaves no current user, so the session-bound
        // getOrgs call below throws.
        assertNull(api.authenticateUser(EMAIL, "wrong"));
        assertNull(api.getCurrentUser());
        try {
            api.getOrgs(true);
            fail("organizations without a session");
        } catch (AuthenticationException expected) {
        }
        assertNull(api.authenticateWithToken("not-a-token"));

        // With an unknown key, the three calls fail in three different ways: null for the SDK,
        // AuthenticationException for versions, and false for a distribution.
        assertNull(api.getAndroidSDK(UNKNOWN_KEY, "1.0.0"));
        try {
            api.getAppVersions(UNKNOWN_KEY, "com.example.sampleapp");
            fail("versions with an unknown key");
        } catch (AuthenticationException expected) {
        }
        AppRelease release = new AppRelease("Sample App", "com.example.sampleapp", "unknown-key-release", "1.0", "1");
        assertFalse(api.createDistribution(UNKNOWN_KEY, SECRET, release,
                new DistributionData(new File("src/test/resources/sample.apk"), 1L)));
    }

    @Test
    public void organizationsAndApps() throws Exception {
        assertEquals(2, api.getOrgs(true).size());
        Organization sample = api.getOrg(API_KEY);
        assertEquals("Sample Team", sample.getName());
        assertEquals(SECRET, sample.getBuildSecret());
        assertEquals(2, sample.getAppCount());
        // An unknown key gives null rather than an exception.
        assertNull(api.getOrg(UNKNOWN_KEY));

        // Two apps across both organizations, but only one belongs to the sample organization.
        assertEquals(2, api.getApps(false).size());
        List<App> sampleApps = api.getApps(sample, false);
        assertEquals(1, sampleApps.size());
        assertEquals(12, sampleApps.get(0).getImpactedDeviceCount());
        assertEquals(2, sampleApps.get(0).getUnresolvedIssueCount());

        App notes = api.getApp("com.example.notes");
        assertEquals("Notes", notes.getName());
        assertEquals("Side Project", notes.getOrganization().getName());
        // getApp matches the bundle identifier, not the display name, so "Notes" finds nothing.
        assertNull(api.getApp("Notes"));
        assertEquals(64, notes.getIconImageOrNull().getWidth());

        BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        api.fetchApps(callbackInto(results));
        assertEquals(2, next(results, List.class).size());
    }

    @Test
    public void issuesAreTheFatalThenTheNonFatalOnes() throws Exception {
        App app = api.getApp("com.example.sampleapp");
        // Running the query twice checks that the order stays the same on a repeated call.
        for (int call = 0; call < 2; call++) {
            List<Integer> ids = new ArrayList<Integer>();
            List<Issue.EventType> types = new ArrayList<Issue.EventType>();
            for (Issue issue : api.getIssues(app, false)) {
                ids.add(issue.getDisplayId());
                types.add(issue.getEventType());
            }
            // Display ids 1, 3, 2: both crashes come before the non-fatal issue, so the order is
            // by event type and not by id.
            assertEquals(Arrays.asList(1, 3, 2), ids);
            assertEquals(Arrays.asList(Issue.EventType.CRASH, Issue.EventType.CRASH, Issue.EventType.NONFATAL), types);
        }
    }

    @Test
    public void softwareUpdatesAreOfferedOnlyWhenNewer() throws Exception {
        Software sdk = api.getAndroidSDK(API_KEY, "1.0.0");
        assertEquals("1.1.13", sdk.getLatestVersion());
        // Asking from the latest version itself gets null, so an update is offered only when the
        // given version is older.
        assertNull(api.getAndroidSDK(API_KEY, "1.1.13"));
        assertEquals("2.3.0", api.getSoftwareIntegration(API_KEY, "android", "com.example.integration", "2.2.9").getLatestVersion());
        assertNull(api.getSoftwareIntegration(API_KEY, "android", "com.example.integration", "2.3.0"));

        File jar = temp.newFile("crashlytics.jar");
        assertTrue(api.downloadFile(new URL(sdk.getDownloadUrl()), jar));
        // Reading the version out of the downloaded jar shows that the download URL serves the
        // advertised 1.1.13.
        assertEquals("1.1.13", new FileBasedSDK(jar).getVersion());
        File notes = temp.newFile("notes.html");
        assertTrue(api.downloadFile(new URL(sdk.getReleaseNotes()), notes));
        // A path the server does not serve makes downloadFile return false instead of throwing.
        assertFalse(api.downloadFile(new URL(server.getUrl() + "/downloads/no.such.sdk/release_notes.html"), notes));
    }

    @Test
    public void betaDistributionTestersAndAccess() throws Exception {
        File apk = new File("src/test/resources/sample.apk");
        // The release metadata (package, instance id, versions) comes from the APK, so the calls
        // below address the same release as the upload.
        AppRelease release = ApkUtils.extractAppDataFromApk(apk);
        String pkg = release.packageName;
        String id = release.instanceIdentifier;
        assertTrue(api.createDistribution(API_KEY, SECRET, release, new DistributionData(apk, 1700000000L)));
        // Changing every 'f' in the secret to 'e' makes a wrong secret of the same length, which
        // must be refused.
        assertFalse(api.createDistribution(API_KEY, SECRET.replace('f', 'e'), release, new DistributionData(apk, 1L)));

        JSONObject invited = api.inviteTester(API_KEY, pkg, "tess@example.com", "Tess");
        // The invitation's invitation_id is used later to match the tester, the release entry and
        // the access change.
        long invitationId = (Long) invited.get("invitation_id");
        List<Tester> testers = api.getTesters(API_KEY, api.getApp(pkg));
        assertEquals(1, testers.size());
        assertEquals("tess@example.com", testers.get(0).email);
        assertEquals(Long.valueOf(invitationId), testers.get(0).invitationId);

        // Versions 1.2.0 and 7 must match what the APK reports, because every later call looks up
        // the release by these values and the instance id.
        assertTrue(api.updateRelease(API_KEY, pkg, id, "1.2.0", "7",
                Arrays.asList(invited.get("id").toString()), Collections.<String>emptyList()));
        List<AppVersion> versions = api.getAppVersions(API_KEY, pkg);
        assertEquals(1, versions.size());
        assertEquals("1.2.0", versions.get(0).displayVersion);
        assertEquals(7, versions.get(0).buildVersion);
        assertEquals(1, versions.get(0).distributionCount);

        assertTrue(api.setReleaseNotes(API_KEY, pkg, id, "1.2.0", "7", new ReleaseNotes("markdown", "# What's new")));
        ReleaseNotes notes = api.getReleaseNotes(API_KEY, pkg, id, "1.2.0", "7");
        assertEquals(ReleaseNotes.Format.MARKDOWN, notes.getFormat());
        assertEquals("# What's new", notes.getBody());

        Release details = api.getRelease(API_KEY, pkg, id, "1.2.0", "7");
        assertEquals(id, details.summary.instanceIdentifier);
        assertEquals(1, details.summary.testerCount);
        assertEquals("tess@example.com", details.entries.get(0).email);
        assertEquals(invitationId, details.entries.get(0).invitation.id);
        assertTrue(details.entries.get(0).isAccessEnabled());

        List<ReleaseSummary> summaries = api.getReleaseSummaries(API_KEY, pkg);
        assertEquals(1, summaries.size());
        assertEquals(7, summaries.get(0).buildVersionAsInt);

        // Turning access off for the invitation is visible at once through getRelease.
        assertTrue(api.updateAccess(API_KEY, pkg, id, "1.2.0", "7", invitationId, false));
        assertFalse(api.getRelease(API_KEY, pkg, id, "1.2.0", "7").entries.get(0).isAccessEnabled());
    }
}
