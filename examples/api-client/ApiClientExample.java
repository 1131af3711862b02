/*
 * Walks through the client API from the command line, taking the API URL, email and password as
 * its three arguments. main signs in with RestfulWebApi and prints each organization, each of its
 * apps and each app's issues. It then checks for a newer Android SDK for the first organization's
 * API key. The nested ReleaseNotesManager subclass supplies the release-notes URL, built from the
 * API's base URL, and keeps the update flag. The SDK manager is wrapped in a ThreadedSDKManager
 * and is disposed in a finally block.
 */
import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.api.Organization;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DefaultSDKManager;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.ThreadedSDKManager;

import java.io.File;

/**
 * Signs in, lists the user's organizations, their Android apps and the apps' issues, and updates
 * the cached SDK of the first organization.
 *
 * Usage: java -cp JAR examples/api-client/ApiClientExample.java API_URL EMAIL PASSWORD
 */
public class ApiClientExample {

    /**
     * The library's caller says where the release notes are and keeps the "has update" flag.
     */
    static class ExampleReleaseNotesManager extends ReleaseNotesManager {
        private final String _url;
        /**
         * Starts false and changes only through setHasReleaseNotesUpdate.
         */
        private boolean _hasUpdate;

        ExampleReleaseNotesManager(File dataDir, String url) {
            super(dataDir);
            _url = url;
        }

        public String getReleaseNotesUrl() {
            return _url;
        }

        public String getBuiltInReleaseNotesPath() {
            return null;
        }

        public boolean hasReleaseNotesUpdate() {
            return _hasUpdate;
        }

        public void setHasReleaseNotesUpdate(boolean val) {
            _hasUpdate = val;
        }
    }

    public static void main(String[] args) throws Exception {
        // The library's own messages go to the log file under the tool's data folder.
        DeveloperTools.setLogger(new DeveloperTools.L4JWrappedLogger(
                DeveloperTools.configureCrashlyticsLogger(DeveloperTools.CRASHLYTICS_DATA_ROOT)));
        // With fewer than three arguments, the args lookups here and below throw
        // ArrayIndexOutOfBoundsException before any request is made.
        WebApi api = new RestfulWebApi(args[0]);
        // Registered before the SDK manager is built, so the library's shared access point uses
        // this same signed-in client.
        DeveloperTools.setWebApi(api);

        User user = api.authenticateUser(args[1], args[2]);
        // A null user means the sign-in was refused. Returning here matters, because the
        // organization calls below throw AuthenticationException when there is no session.
        if (user == null) {
            System.out.println("Sign-in refused for " + args[1]);
            return;
        }
        System.out.println("Signed in as " + user.getName() + " <" + user.getEmail() + ">");
        for (Organization org : api.getOrgs(true)) {
            System.out.println("Organization " + org.getName() + " (" + org.getAppCount() + " apps)");
            for (App app : api.getApps(org, false)) {
                System.out.println("  App " + app.getName() + " [" + app.getBundleIdForDisplay() + "]: "
                        + app.getUnresolvedIssueCount() + " unresolved issues on " + app.getImpactedDeviceCount() + " devices");
                for (Issue issue : api.getIssues(app, false)) {
                    System.out.println("    #" + issue.getDisplayId() + " " + issue.getEventType() + " " + issue.getTitle()
                            + " (" + issue.getShortSubtitle() + "), " + issue.getCount() + " events, build " + issue.getBuild());
                }
            }
        }

        // Only the first organization is updated. A user with no organizations makes get(0) throw.
        String apiKey = api.getOrgs(false).get(0).getApiKey();
        File sdks = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT, "sdks");
        // The same sdks folder is the data folder for both the SDK manager and the release-notes
        // manager. The notes URL is the API's base URL with the fixed downloads path appended.
        SDKManager sdkManager = new ThreadedSDKManager(new DefaultSDKManager(sdks, new ExampleReleaseNotesManager(sdks,
                api.getBaseApiUrl() + "/downloads/com.crashlytics.android/release_notes.html")));
        try {
            boolean updated = sdkManager.updateCachedSDK(api, apiKey);
            // The file in this message is only a path assembled from sdks and the API key; nothing
            // here checks that the file exists.
            System.out.println(updated ? "Downloaded a newer SDK to " + new File(sdks, apiKey + "/crashlytics.jar")
                    : "The cached SDK is up to date");
        } finally {
            // Runs whether the update succeeds or throws, so the threaded manager is always
            // disposed.
            sdkManager.dispose();
        }
    }
}
