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
	 * @param loadAppCounts
	 *        Whether to load application counts.
	 *        Set to false if you only want organization names.
	 *        Set to true to also load application counts.
	 * @throws IOException
	 *         If there's an error reading the response or writing
	 *         the request, or if the API call returns anything but a
	 *         200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<Organization> getOrgs(boolean loadAppCounts)
			throws IOException, AuthenticationException;

	/**
	 * Reports through the callback's onRetrievedApps or onAppException.
	 */
	public abstract void fetchApps(final ApiCallback apiCallback);

	/**
	 * Retrieves applications for the given organization.
	 *
	 * @param org The organization
	 * @param loadIssues
	 *        Whether to load issues for the applications
	 *        Set to false if you only want application metadata.
	 *        Set to true to also load issues for the applications.
	 * @throws IOException
	 *         If there's an error reading the response or writing
	 *         the request, or if the API call returns anything but a
	 *         200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<App> getApps(Organization org, boolean loadIssues) throws IOException,
			AuthenticationException;

	/**
	 * Retrieves all applications accessible using the given auth token.
	 *
	 * @param loadIssues
	 *        Whether to load issues for the applications
	 *        Set to false if you only want application metadata.
	 *        Set to true to also load issues for the applications.
	 * @throws IOException
	 *         If there's an error reading the response or writing
	 *         the request, or if the API call returns anything but a
	 *         200 response.
	 * @throws AuthenticationException
	 *         If the authentication token is invalid.
	 */
	public abstract List<App> getApps(boolean loadIssues) throws IOException,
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
	public abstract List<Issue> getIssues(App app, boolean distinct) throws IOException,
			AuthenticationException;

	/**
	 * Uploads the file under uploadKey with extra form params; returns whether the upload
	 * succeeded.
	 */
	public abstract boolean sendFile(URL url, File file, String uploadKey, String contentType,
			Map<String, String> params) throws IOException;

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
	 * @param buildSecret
	 *        the build secret
	 * @return the software integration
	 * @throws IOException
	 *         the IO exception
	 */
	public abstract Software getSoftwareIntegration(Organization org,
			String platform,
			String bundleId,
			String buildSecret) throws IOException;


	/**
	 * Same lookup keyed by the organization's api key instead of an Organization object.
	 */
	public abstract Software getSoftwareIntegration(String orgApiKey,
			String platform,
			String bundleId,
			String buildSecret) throws IOException;

	/**
	 * Shorthand for fetching the Android SDK integration of an organization.
	 */
	public abstract Software getAndroidSDK(Organization org, String buildSecret)
			throws IOException;


	public abstract Software getAndroidSDK(String orgApiKey, String buildSecret)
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
     * @param organizationAlias the alias of the organization owning the release
     * @param appIdentifier the bundle id of the new distribution
     * @param appRelease the data of the release
     * @param distributionData the file to upload
     * @return true if the distribution was created, false otherwise
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
	 */
	public boolean createDistribution(String organizationAlias, String appIdentifier,
			AppRelease appRelease, DistributionData distributionData)
			throws AuthenticationException, IOException;

	/**
	 * Invites a tester to a distribution release.
	 * 
	 * @param organizationAlias
	 *        identifies the organization owning the release
	 * @param appIdentifier
	 *        the bundle id of the distribution
	 * @param email
	 *        the email address to grant access to
	 * @param name
	 *        the name of the tester
	 * @return the server's JSON response for the invited tester
	 * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
     */
	public JSONObject inviteTester(String organizationAlias, String appIdentifier, String email,
			String name) throws AuthenticationException, IOException;

    /**
     * Updates the release metadata
     *
     * @param organizationAlias the alias of the organization owning the release
     * @param appIdentifier the bundle id of the new distribution
     * @param releaseIdentifier the release identifier
     * @param releaseName the new name of the release
     * @param releaseNotes the new release notes
     * @param emailAddresses the list of emails to grant access, if empty allow access to all
     * @param groupIds the list of groups ids to grant access too, if empty allow access to all
     * @return true if the release was updated, false otherwise
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
	 */
	public boolean updateRelease(String organizationAlias, String appIdentifier, String releaseIdentifier, String releaseName, String releaseNotes,
			List<String> emailAddresses, List<String> groupIds)
			throws AuthenticationException, IOException;

	/**
	 * Returns a list of app versions (release identifiers) that match the
	 * given criteria.
	 *
	 * @param organizationAlias The organization alias to use for the call.
	 * @param appIdentifier The application identifier (bundle id or package name)
	 *        to use for the call.
	 * @return The list of versions that match the given criteria.
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
     */
	public List<AppVersion> getAppVersions(String organizationAlias, String appIdentifier)
			throws AuthenticationException, IOException;

	/**
	 * Lists testers of the app within the organization.
	 */
	public List<Tester> getTesters(String orgAlias, App app)
			throws IOException;

	/**
	 * buildVersion matters for Android; the returned notes carry their own format.
	 */
	public ReleaseNotes getReleaseNotes(String organizationAlias, String appIdentifier, String platform, String releaseIdentifier, String buildVersion)
			throws AuthenticationException, IOException;

	public boolean setReleaseNotes(String organizationAlias, String appIdentifier, String platform, String releaseIdentifier, String buildVersion, ReleaseNotes releaseNotes)
			throws AuthenticationException, IOException;

	/**
	 * Gets a summary of all releases for the specified app
	 * @param organizationAlias the alias of the organization owning the release
	 * @param appIdentifier the bundle id of the new distribution
	 * @return the list of all releases for the specified app
	 * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
	 */
	public List<ReleaseSummary> getReleaseSummaries(String organizationAlias, String appIdentifier)
			throws AuthenticationException, IOException;

	/**
	 * @param organizationAlias the alias of the organization owning the release
	 * @param appIdentifier the bundle id of the new distribution
	 * @param platform the platform the app
	 * @param releaseIdentifier The release id
	 * @param buildVersion The Android Build version if available 
	 * @return the matching release
	 */
	public Release getRelease(String organizationAlias, String appIdentifier, String platform, String releaseIdentifier, String buildVersion)
			throws AuthenticationException, IOException;
   
    /**
	 * Updates the access to a release
	 *
	 * @param organizationAlias the alias of the organization owning the release
	 * @param appIdentifier the bundle id of the new distribution
	 * @param platform the platform id of the app
	 * @param releaseIdentifier the release id
	 * @param buildVersion the android build version if available
	 * @param expiresAtSeconds Unix timestamp when access should be revoked or 0 if it should not expire
	 * @param allowDownload true iff direct download should be allowed for testers
     * @return true if the access was updated
     * @throws AuthenticationException The user couldn't be authenticated
     * @throws IOException The signature of the call wasn't able to be determined using the available parameters. Maybe the build_secret is missing?
     */
	public boolean updateAccess(String organizationAlias, String appIdentifier, String platform, String releaseIdentifier, String buildVersion,
			long expiresAtSeconds, boolean allowDownload) throws AuthenticationException, IOException;

	/**
	 * Notifies crashlytics that a new build event was seen
	 * 
	 * @param appIdentifier
	 *        the bundle id, or package name, of the event
	 * @param buildVersion
	 *        the version of the build event to notify
	 * @param platform
	 *        the platform of the build event
	 * @param status
	 *        the build status (eg. installed)
	 */
	public void asyncNotifyBuildEvent(String appIdentifier, String buildVersion, String platform,
			String status);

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
