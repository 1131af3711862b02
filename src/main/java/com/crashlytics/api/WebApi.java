package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.api.ota.Tester;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Client for the remote API; the JSON key constants here are shared by Organization and User
 * parsing.
 */
public interface WebApi {

	public static final String JSON_USER_EMAIL = "email";
	public static final String JSON_USER_NAME = "name";
	public static final String JSON_USER_PASSWORD = "password";
	public static final String JSON_SESSION_TOKEN = "token";

	public static final String JSON_ORGS_ARRAY = "organizations";
	public static final String JSON_ORG_ID = "id";
	public static final String JSON_ORG_ALIAS = "alias";
	public static final String JSON_ORG_APPS_COUNTS = "apps_counts";
	public static final String JSON_ORG_NAME = "name";
	public static final String JSON_ORG_API_KEY = "api_key";
	public static final String JSON_ORG_BUILD_SECRET = "build_secret";

	public static final String JSON_PLATFORM_ANDROID = "android";

	////////////////////////////////////////////////////
	public static final String DEFAULT_BASE_API_URL =
			"https://api.crashlytics.com";
	public static final String URL_SIGNUP = "http://www.crashlytics.com";
	public static final String URL_FORGOT_PW =
			"http://www.crashlytics.com/accounts/password/new";
	public static final String URL_SECURITY = "http://crash.io/LKHyRj";

	public static final String MIME_TYPE_ZIP = "application/zip";
	public static final String MIME_TYPE_JSON = "application/json";

	public static final String PLATFORM_ANDROID = "android";

	/**
	 * Only CONFIGURED is declared; App.Status holds the full set read from JSON.
	 */
	public enum AppStatus {
		CONFIGURED;
	}

	/**
	 * Login out of the dev tool
	 */
	public abstract void logout();

	/**
    * Authenticates as a user of crashlytics and retrieves a
    * crashlytics User if successful.
    *
    * @param email the email address of the User
    * @param password the crashlytics password of the User
    *
    * @return a User if authentication was successful.
    *
    * @throws IOException If there's an error reading the response or writing
    *                     the request, or if the API call returns anything but a
    *                     200 response.
    */
	public abstract User authenticateUser(String email, String password)
			throws IOException;

	/**
	 * Authenticates as once as a user of crashlytics and retrieves a
	 * crashlytics User if successful, running the callback methods on success
	 * or failure.
	 * 
	 * @param email
	 *        the email address of the User
	 * @param password
	 *        the crashlytics password of the User
	 * @param apiCallback
	 *        the ApiCallback to call when authentication and
	 *        retrieval of user organizations is done
	 * 
	 *        Successful authentication: callback methods in order:
	 *        onAuthenticated, onRetrievedOrganizations
	 *        
	 *        Authentication fails: callback methods in order:
	 *        onAuthenticateException
	 *        
	 *        Authentication passes, but retrieval of organizations fails:
	 *        callback methods in order: onAuthenticated, onOrganizationException
	 */
	public abstract void asyncAuthenticate(String email, String password,
			ApiCallback apiCallback);

	/**
	 * Users can have multiple sessions open. We track the current session and make
	 * all API calls from the context of that session.
	 * 
	 * @param authToken
	 *		  the current session
	 * @return a fully logged in user
	 * @throws IOException
	 */
	public abstract User authenticateWithToken(String authToken) throws IOException;

	/**
	 * Authenticates as once as a user of crashlytics and retrieves a
	 * crashlytics User if successful, running the callback methods on success
	 * or failure.
	 * 
	 * @param token
	 *        the authorization token
	 * @param apiCallback
	 *        the ApiCallback to call when authentication and
	 *        retrieval of user organizations is done
	 * 
	 *        Successful authentication: callback methods in order:
	 *        onAuthenticated, onRetrievedOrganizations
	 *        
	 *        Authentication fails: callback methods in order:
	 *        onAuthenticateException
	 *        
	 *        Authentication passes, but retrieval of organizations fails:
	 *        callback methods in order: onAuthenticated, onOrganizationException
	 */
	public abstract void asyncAuthenticateWithToken(final String token, final ApiCallback apiCallback);

	/**
	 * Fetches organizations accessible with the given authorization token.
	 *
	 * @param clearCache
	 *        Whether to fetch the organizations again.
	 *        Set to false to get the cached list, if there is one.
	 *        Set to true to replace the cache with a fresh list.
	 * @throws IOException
	 *         If there's an error reading the response or writing
	 *         the request, or if the API call returns anything but a
	 *         200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<Organization> getOrgs(boolean clearCache)
			throws IOException, AuthenticationException;

	/**
	 * Reports through the callback's onRetrievedApps or onAppException.
	 */
	public abstract void fetchApps(final ApiCallback apiCallback);

	/**
	 * Retrieves applications for the given organization.
	 *
	 * @param org The organization
	 * @param clearCache
	 *        Whether to fetch the applications again.
	 *        Set to false to get the cached list, if there is one.
	 *        Set to true to replace the cache with a fresh list.
	 * @throws IOException
	 *         If there's an error reading the response or writing
	 *         the request, or if the API call returns anything but a
	 *         200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<App> getApps(Organization org, boolean clearCache) throws IOException,
			AuthenticationException;

	/**
	 * Retrieves all applications accessible using the given auth token.
	 *
	 * @param clearCache
	 *        Whether to fetch the applications again.
	 *        Set to false to get the cached list, if there is one.
	 *        Set to true to replace the cache with a fresh list.
	 * @throws IOException
	 *         If there's an error reading the response or writing
	 *         the request, or if the API call returns anything but a
	 *         200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<App> getApps(boolean clearCache) throws IOException,
			AuthenticationException;

	/**
	 * Retrieves issues for a given application
	 *
	 * @param app
	 *        the application for which the issues should be returned
	 * @return a List of issues for the given application
	 * @throws IOException
	 *         If there's an error reading the response or writing the request,
	 *         or if the API call returns anything but a 200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<Issue> getIssues(App app, boolean clearCache) throws IOException,
			AuthenticationException;

	/**
	 * Uploads the file of the given MIME type under fileParamName with the extra form fields of
	 * bodyParams; returns whether the upload succeeded.
	 */
	public abstract boolean sendFile(URL url, File file, String mimeType, String fileParamName,
			Map<String, String> bodyParams) throws IOException;

	public abstract boolean downloadFile(URL url, File downloadFile) throws IOException;

	/**
	 * Retrieve information about all sdks from the global collection
	 *
	 * @param org
	 *        the org
	 * @param platform
	 *        the platform
	 * @param bundleId
	 *        the bundle id
	 * @param version
	 *        the version in use
	 * @return the software integration
	 * @throws IOException
	 *         the IO exception
	 */
	public abstract Software getSoftwareIntegration(Organization org,
			String platform,
			String bundleId,
			String version) throws IOException;


	/**
	 * Same lookup keyed by the organization's api key instead of an Organization object.
	 */
	public abstract Software getSoftwareIntegration(String orgApiKey,
			String platform,
			String bundleId,
			String version) throws IOException;

	/**
	 * Shorthand for fetching the Android SDK integration of an organization.
	 */
	public abstract Software getAndroidSDK(Organization org, String currentVersion)
			throws IOException;


	public abstract Software getAndroidSDK(String orgApiKey, String currentVersion)
			throws IOException;

	/**
	 * Returns the base API URL to use.
	 *
	 * @return The base API's URL as a String.
	 */
	public abstract String getBaseApiUrl();
        
        /**
         * Returns the current user.
         * @return the current user.
         */
        public abstract User getCurrentUser();
        
        /**
         * Sets an user agent string to use for API calls in this WebApi instance.
         * 
         * @param userAgent The user agent string to use.
         */
        public abstract void setUserAgent(String userAgent);
        
        /**
         * Sets an client type string to use for API calls in this WebApi instance.
         * 
         * @param clientType The client type string to use.
         */
		public abstract void setClientType(String clientType);

		/**
		 * Sets an client version string to use for API calls in this WebApi instance.
		 * 
		 * @param clientVersion The client version string to use.
		 */
		public abstract void setClientVersion(String clientVersion);

		/**
		 * Sets an tool id string to use for API calls in this WebApi instance.
		 * 
		 * @param toolId The tool id to use.
		 */
		public abstract void setToolId(String toolId);

		/**
		 * Sets an tool version string to use for API calls in this WebApi instance.
		 * 
		 * @param toolVersion The tool version to use.
		 */
		public abstract void setToolVersion(String toolVersion);

		/**
		 * Sets an operating system string to use for API calls in this WebApi instance.
		 * 
		 * @param operatingSystem The operating system string to use.
		 */
		public abstract void setOperatingSystem(String operatingSystem);

    /**
     * Creates a distribution.
     *
     * @param apiKey the API key of the organization owning the release
     * @param buildSecret the build secret of that organization
     * @param appRelease the data of the release
     * @param distributionData the file to upload
     * @return true if the distribution was created, false otherwise
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
	 */
	public boolean createDistribution(String apiKey, String buildSecret,
			AppRelease appRelease, DistributionData distributionData)
			throws AuthenticationException, IOException;

	/**
	 * Invites a tester to a distribution release.
	 * 
	 * @param apiKey
	 *        identifies the organization owning the release
	 * @param appPackageName
	 *        the package name of the distribution
	 * @param email
	 *        the email address to grant access to
	 * @param name
	 *        the name of the tester
	 * @return the server's JSON response for the invited tester
	 * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
     */
	public JSONObject inviteTester(String apiKey, String appPackageName, String email,
			String name) throws AuthenticationException, IOException;

    /**
     * Updates the release metadata
     *
     * @param apiKey the API key of the organization owning the release
     * @param appPackageName the package name of the distribution
     * @param instanceId the release identifier
     * @param displayVersion the display version of the release
     * @param buildVersion the build version of the release
     * @param testerIds the ids of the testers to grant access
     * @param invitationIds the ids of the invitations to grant access
     * @return true if the release was updated, false otherwise
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
	 */
	public boolean updateRelease(String apiKey, String appPackageName, String instanceId, String displayVersion, String buildVersion,
			List<String> testerIds, List<String> invitationIds)
			throws AuthenticationException, IOException;

	/**
	 * Returns a list of app versions (release identifiers) that match the
	 * given criteria.
	 *
	 * @param apiKey The organization API key to use for the call.
	 * @param appPackageName The application package name
	 *        to use for the call.
	 * @return The list of versions that match the given criteria.
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
     */
	public List<AppVersion> getAppVersions(String apiKey, String appPackageName)
			throws AuthenticationException, IOException;

	/**
	 * Lists testers of the app within the organization.
	 */
	public List<Tester> getTesters(String apiKey, App app)
			throws IOException;

	/**
	 * buildVersion matters for Android; the returned notes carry their own format.
	 */
	public ReleaseNotes getReleaseNotes(String apiKey, String appPackageName, String instanceId, String displayVersion, String buildVersion)
			throws AuthenticationException, IOException;

	public boolean setReleaseNotes(String apiKey, String appPackageName, String instanceId, String displayVersion, String buildVersion, ReleaseNotes releaseNotes)
			throws AuthenticationException, IOException;

	/**
	 * Gets a summary of all releases for the specified app
	 * @param apiKey the API key of the organization owning the release
	 * @param appPackageName the package name of the app
	 * @return the list of all releases for the specified app
	 * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
	 */
	public List<ReleaseSummary> getReleaseSummaries(String apiKey, String appPackageName)
			throws AuthenticationException, IOException;

	/**
	 * @param apiKey the API key of the organization owning the release
	 * @param appPackageName the package name of the app
	 * @param instanceId The release id
	 * @param displayVersion The display version of the release
	 * @param buildVersion The Android Build version if available 
	 * @return the matching release
	 */
	public Release getRelease(String apiKey, String appPackageName, String instanceId, String displayVersion, String buildVersion)
			throws AuthenticationException, IOException;
   
    /**
	 * Updates the access to a release
	 *
	 * @param apiKey the API key of the organization owning the release
	 * @param appPackageName the package name of the app
	 * @param instanceId the release id
	 * @param displayVersion the display version of the release
	 * @param buildVersion the android build version if available
	 * @param invitationId the invitation whose access changes
	 * @param desiredAccess true to enable the access, false to disable it
     * @return true if the access was updated
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
     */
	public boolean updateAccess(String apiKey, String appPackageName, String instanceId, String displayVersion, String buildVersion,
			long invitationId, boolean desiredAccess) throws AuthenticationException, IOException;

	/**
	 * Notifies crashlytics that a new build event was seen
	 * 
	 * @param appPackageName
	 *        the bundle id, or package name, of the event
	 * @param instanceId
	 *        the build id of the build event to notify
	 * @param apiKey
	 *        the API key of the organization owning the app
	 * @param buildSecretOrNull
	 *        the build secret, or null when it is not known
	 */
	public void asyncNotifyBuildEvent(String appPackageName, String instanceId, String apiKey,
			String buildSecretOrNull);

	/**
	 * Fetches a full represnetation of the given app
	 * 
	 * @param appIdentifier
	 *        the package name, or bundleId, of the app to get
	 * @return a full representation of the app
	 */
	public App getApp(String appIdentifier) throws IOException, AuthenticationException;

	/**
	 * Looks up the organization that owns the given api key.
	 */
	public Organization getOrg(String appOrgApiKey) throws IOException, AuthenticationException;

	/**
	 * Callbacks follow the ordering given on asyncAuthenticate: onAuthenticated comes before
	 * either organization callback.
	 */
	public static interface ApiCallback {
		void onAuthenticated(WebApi webApi, User user);

		void onAuthenticateException(WebApi webApi, Exception exception);

		void onRetrievedOrganizations(WebApi webApi, List<Organization> orgs);

		void onOrganizationException(WebApi webApi, Exception exception);

		void onRetrievedApps(WebApi webApi, List<App> apps);

		void onAppException(WebApi webApi, Exception exception);
	}

	/**
	 * Every method does nothing, so callers override only the events they handle.
	 */
	public static class ApiCallbackAdapter implements ApiCallback {
		@Override
		public void onAuthenticated(WebApi webApi, User user) {
		}

		@Override
		public void onRetrievedOrganizations(WebApi webApi, List<Organization> orgs) {
		}

		@Override
		public void onRetrievedApps(WebApi webApi, List<App> apps) {
		}

		@Override
		public void onAuthenticateException(WebApi webApi, Exception exception) {
		}

		@Override
		public void onOrganizationException(WebApi webApi, Exception exception) {
		}

		@Override
		public void onAppException(WebApi webApi, Exception exception) {
		}
	}
}
