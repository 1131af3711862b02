/*
 * This code is an HTTP client for a JSON REST server, built on Apache HttpClient and json-simple.
 * It signs a user in by email and password or by token, lists organizations, Android apps, issues
 * and testers, moves files up and down, and drives the release and distribution endpoints. Most
 * calls follow the same path: build the request, add the shared headers with applyCommonHeadersTo,
 * read proxy settings from the JVM system properties for the URL's scheme, get a fresh client from
 * those settings, execute, and judge the status with isSuccess. The signed-in user and the org,
 * app and issue lists are kept in fields that are mostly read and written inside synchronized
 * methods. The user and org JSON is also written to files so that a new instance can restore the
 * session, and the async variants run the matching blocking call on a new thread and report to an
 * ApiCallback.
 */
package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.AppVersionJsonTransform;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseJsonTransform;
import com.crashlytics.api.ota.ReleaseSummariesJsonTransform;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.api.ota.Tester;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Building an instance reads the cached user and org files at once, so a session stored by an
 * earlier run sends its access token on the very first request without signing in again.
 */
public class RestfulWebApi implements WebApi {

    /**
     * These values are sent as the event_type_equals query parameter and also prefix the issue
     * cache key, so the two kinds of issues are fetched and cached separately.
     */
    private static final String FATAL_TYPE    = "fatal";
    private static final String NONFATAL_TYPE = "nonfatal";

    /**
     * Names of the JVM system properties that give the proxy for plain HTTP requests. They are
     * read again on every request through ProtocolScheme, so a change made at runtime applies to
     * the next call.
     */
    private static final String HTTP_PROXY_PORT_PROP     = "http.proxyPort";
    private static final String HTTP_PROXY_HOST_PROP     = "http.proxyHost";
    private static final String HTTP_PROXY_USER_PROP     = "http.proxyUser";
    private static final String HTTP_PROXY_PASSWORD_PROP = "http.proxyPassword";

    /**
     * The HTTPS requests use their own set of property names, so an HTTP proxy setting has no
     * effect on HTTPS URLs.
     */
    private static final String HTTPS_PROXY_PORT_PROP     = "https.proxyPort";
    private static final String HTTPS_PROXY_HOST_PROP     = "https.proxyHost";
    private static final String HTTPS_PROXY_USER_PROP     = "https.proxyUser";
    private static final String HTTPS_PROXY_PASSWORD_PROP = "https.proxyPassword";

    /**
     * Request header names. The API key and build secret headers are set only by the release and
     * distribution methods. The access token header is added by applyCommonHeadersTo while a user
     * is signed in, and by authenticateWithToken for its own request.
     */
    private static final String ACCEPT_HEADER             = "Accept";
    private static final String USER_AGENT_HEADER         = "User-Agent";
    private static final String DEV_TOKEN_HEADER          = "X-CRASHLYTICS-DEVELOPER-TOKEN";
    private static final String ACCESS_TOKEN_HEADER       = "X-CRASHLYTICS-ACCESS-TOKEN";
    private static final String REQUEST_ID_HEADER         = "X-Request-Id";
    private static final String API_KEY_HEADER            = "X-CRASHLYTICS-API-KEY";
    private static final String API_CLIENT_ID             = "X-CRASHLYTICS-API-CLIENT-ID";
    private static final String API_CLIENT_BUILD_VERSION  = "X-CRASHLYTICS-API-CLIENT-BUILD-VERSION";
    private static final String API_CLIENT_DISPLAY_VERSION= "X-CRASHLYTICS-API-CLIENT-DISPLAY-VERSION";
    private static final String BUILD_SECRET_HEADER       = "X-CRASHLYTICS-BUILD-SECRET";

    /**
     * These two headers are sent only after setClientType or setClientVersion has stored a
     * non-null value.
     */
    private static final String API_CLIENT_TYPE_HEADER    = "X-CRASHLYTICS-API-CLIENT-TYPE";
    private static final String API_CLIENT_VERSION_HEADER = "X-CRASHLYTICS-API-CLIENT-VERSION";

    /**
     * applyCommonHeadersTo appends this value as the developer token header on every request that
     * passes through it.
     */
    private static final String DEV_TOKEN                 = "YOUR_DEVELOPER_TOKEN";
    private static final String APPLICATION_JSON          = "application/json";
    private static final String APPLICATION_OCTET_STREAM  = "application/octet-stream";
    private static final String TEXT_PLAIN                = "text/plain";
    /**
     * Base names of the session cache files; each is written as the tag plus .json under the data
     * root, which gives User.json and Orgs.json.
     */
    private static final String USER_TAG                  = "User";
    private static final String ORGS_TAG                  = "Orgs";
    private static final String JSON_FILE_EXTENSION       = ".json";


    /**
     * Every JSON body, form entity and response reader in this class uses this charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Maps a URL scheme to the system property names that configure its proxy. Other has null
     * names, so all four getters return null for it and no proxy or proxy credentials are used.
     */
    public enum ProtocolScheme {
        HTTP(HTTP_PROXY_HOST_PROP, HTTP_PROXY_USER_PROP, HTTP_PROXY_PASSWORD_PROP, HTTP_PROXY_PORT_PROP),
        HTTPS(HTTPS_PROXY_HOST_PROP, HTTPS_PROXY_USER_PROP, HTTPS_PROXY_PASSWORD_PROP, HTTPS_PROXY_PORT_PROP),
        Other(null, null, null, null);

        /**
         * Property names, not values; the values are read from System properties on each getter
         * call.
         */
        private String _proxyHostProp;
        private String _proxyUserProp;
        private String _proxyPasswordProp;
        private String _proxyPortProp;

        ProtocolScheme(String hostProp, String userProp, String passwordProp, String portProp) {
            _proxyHostProp = hostProp;
            _proxyUserProp = userProp;
            _proxyPasswordProp = passwordProp;
            _proxyPortProp = portProp;
        }

        /**
         * Takes the scheme from the request's URI, so the request must hold an absolute URI with a
         * scheme.
         */
        public static ProtocolScheme getType(HttpRequestBase request) {
            return getType(request.getURI().getScheme());
        }

        public static ProtocolScheme getType(URL url) {
            return getType(url.getProtocol());
        }

        /**
         * The comparison ignores case, so "http" and "HTTP" both give HTTP, while any other
         * scheme, such as "ftp", gives Other. The argument must not be null, because
         * equalsIgnoreCase is called on it.
         */
        public static ProtocolScheme getType(String protocolString) {

            if (protocolString.equalsIgnoreCase("HTTP")) {
                return HTTP;
            } else if (protocolString.equalsIgnoreCase("HTTPS")) {
                return HTTPS;
            } else {
                return Other;
            }
        }

        /**
         * Returns null when the scheme is Other or when the property is not set.
         */
        public String getHost() {
            return _proxyHostProp == null ? null : System.getProperty(_proxyHostProp);
        }

        public String getUser() {
            return _proxyUserProp == null ? null : System.getProperty(_proxyUserProp);
        }

        public String getPassword() {
            return _proxyPasswordProp == null ? null : System.getProperty(_proxyPasswordProp);
        }

        /**
         * The port comes back as the raw property string; ProxySettings.create turns it into a
         * number.
         */
        public String getPort() {
            return _proxyPortProp == null ? null : System.getProperty(_proxyPortProp);
        }
    }

    /**
     * An immutable snapshot of proxy host, port and credentials, taken for a single request. It
     * yields both the per-request RequestConfig and the HttpClient that carries the proxy
     * credentials.
     */
    public static class ProxySettings {

        private final String _proxyHost;
        private final Integer _proxyPort;
        private final String _proxyUser;
        private final String _proxyPassword;

        public ProxySettings(String proxyHost, Integer proxyPort, String proxyUser, String proxyPassword) {
            _proxyHost = proxyHost;
            _proxyPort = proxyPort;
            _proxyUser = proxyUser;
            _proxyPassword = proxyPassword;
        }

        /**
         * Reads the four values for the scheme and parses the port. For example, a port property
         * of "8080" becomes 8080, an unset port stays null, and "80a" turns the
         * NumberFormatException into an IOException, so the request is never sent.
         */
        public static ProxySettings create(ProtocolScheme scheme) throws IOException {
            String proxyHost = scheme.getHost();
            String proxyUser = scheme.getUser();
            String proxyPassword = scheme.getPassword();

            String proxyPortString = scheme.getPort();
            Integer proxyPort = null;
            // An unset port leaves proxyPort null, and getConfig then uses no proxy even when a
            // host is set.
            if (proxyPortString != null) {
                try {
                    proxyPort = Integer.parseInt(proxyPortString);
                } catch (NumberFormatException nfe) {
                    throw new IOException("Crashlytics could not read proxy port string.");
                }
            }

            return new ProxySettings(proxyHost, proxyPort, proxyUser, proxyPassword);
        }

        /**
         * A proxy is used only when both host and port are known. A host without a port, or no
         * host at all, falls back to RequestConfig.DEFAULT.
         */
        public RequestConfig getConfig() {
            if (_proxyHost != null && _proxyPort != null) {
                DeveloperTools.logD("Crashlytics using custom proxy settings: " + _proxyHost + ":" + _proxyPort);
                HttpHost proxy = new HttpHost(_proxyHost, _proxyPort);
                return RequestConfig.custom()
                                    .setProxy(proxy)
                                    .build();

            }

            return RequestConfig.DEFAULT;
        }

        /**
         * Proxy authentication is set up only when host, port, user and password are all present;
         * if any one is missing, a plain default client is returned. Each call builds a new
         * client.
         */
        public HttpClient getClient() throws IOException {
            if (_proxyHost != null && _proxyPort != null && _proxyUser != null &&
                _proxyPassword != null) {

                DeveloperTools.logD("Crashlytics using proxy auth:" + _proxyUser);
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                Credentials credentials = new UsernamePasswordCredentials(_proxyUser, _proxyPassword);
                // The scope is limited to the proxy's host and port, so the credentials are
                // offered only when that proxy asks for them.
                AuthScope authScope = new AuthScope(_proxyHost, _proxyPort);
                credsProvider.setCredentials(authScope, credentials);

                CloseableHttpClient httpclient = HttpClients.custom()
                                                            .setDefaultCredentialsProvider(credsProvider)
                                                            .build();

                return httpclient;
            } else {
                // The default client has no credentials provider of its own here, so an
                // authenticating proxy with partial settings gets no credentials.
                return HttpClients.createDefault();
            }
        }
    }

    /**
     * Fixed values for the app[type] and slice arch parts of a distribution upload.
     */
    private static final String DISTRIBUTION_ANDROID_APP_TYPE = "android_app";
    private static final String DISTRIBUTION_SLICE_JAVA_ARCH  = "java";

    /**
     * The current session; null means signed out. applyCommonHeadersTo adds its token to outgoing
     * requests.
     */
    private User                     _user         = null;
    /**
     * Null means the app list has not been loaded; once set, it holds only the apps whose platform
     * matches the Android constant, across all orgs.
     */
    private List<App>                _appsCache    = null;
    /**
     * Null means not loaded. It is filled by sign-in, by getOrgs, or from Orgs.json at
     * construction.
     */
    private List<Organization>       _orgsCache    = null;
    /**
     * Keyed by issue type, a colon and the app's display bundle id, so each app has at most two
     * entries.
     */
    private Map<String, List<Issue>> _issuesCache;
    /**
     * Holds the tester list from the last successful getTesters call for each app.
     */
    private Map<App, List<Tester>>     _testersCache;
    /**
     * Header values set through the setters; while null, their headers are left off.
     */
    private String                   _userAgent;
    private String                   _clientVersion;
    private String                   _clientType;
    /**
     * Tool identity for build event notifications. _toolId and _toolVersion are sent as headers,
     * while _toolDetail appears only in the log line.
     */
    private String _toolId;
    private String _toolVersion;
    private String _toolDetail;

    /**
     * Prefix for every endpoint. Each path is appended verbatim and starts with a slash, so a base
     * ending in a slash gives a double slash in the URL.
     */
    private String                   _baseApiUrl;

    /**
     * Uses the DEFAULT_BASE_API_URL constant as the server address.
     */
    public RestfulWebApi() {
        this(DEFAULT_BASE_API_URL);
    }

    /**
     * The issue and tester maps are created before loadUserFromCache runs, and that call may set
     * _user and _orgsCache from the files on disk.
     */
    public RestfulWebApi(String baseApiUrl) {
        _baseApiUrl      = baseApiUrl;
        _issuesCache     = new HashMap<String, List<Issue>>();
        _testersCache    = new HashMap<App, List<Tester>>();
        // A missing or unreadable cache leaves the instance signed out, with no exception thrown.
        loadUserFromCache();
    }

    /**
     * Clears the session in memory and on disk, and drops the cached apps and orgs so the next
     * getApps or getOrgs goes to the server. The issue and tester maps are left as they are.
     */
    @Override
    public final synchronized void logout() {
        setUser(null);
        deleteFileInCache(USER_TAG);
        deleteFileInCache(ORGS_TAG);
        _appsCache = null;
        _orgsCache = null;
    }

    @Override
    public synchronized void setUserAgent(String userAgent) {
        _userAgent = userAgent;
    }

    @Override
    public synchronized void setClientType(String clientType) {
        _clientType = clientType;
    }

    @Override
    public synchronized void setClientVersion(String clientVersion) {
        _clientVersion = clientVersion;
    }

    /**
     * Signs in by POSTing email and password as JSON to the session endpoint. On a 2xx response
     * the JSON becomes the User, is saved to User.json, and its embedded organizations fill both
     * Orgs.json and _orgsCache. A 401 or 403 is caught, and any other non-2xx status makes
     * requestJSON return null, so both cases return null with the user signed out.
     */
    @Override
    public final synchronized User authenticateUser(String email, String password) throws IOException {
        // Logging out first means a failed attempt cannot leave the previous user's token in
        // place, and that token is also kept off this request's headers.
        logout();

        JSONObject request = new JSONObject();
        request.put("email", email);
        request.put("password", password);

        JSONObject response = null;
        String urlStr = getBaseApiUrl() + "/api/v2/session";
        try {
            // The cast expects the session endpoint to answer with a JSON object; an array here
            // would throw ClassCastException.
            response = (JSONObject) postJSON(urlStr, request);
        } catch (AuthenticationException ae) {
            response = null;
        }

        if (response != null) {
            setUser(new User(response));
            writeJSONToFile(USER_TAG, response);
            // Orgs that come with the session are stored right away, so getOrgs(false) and the
            // next construction need no extra request.
            JSONArray jsonOrgs = (JSONArray) response.get("organizations");
            if (jsonOrgs != null) {
                writeJSONToFile(ORGS_TAG, jsonOrgs);
                _orgsCache = new LinkedList<Organization>();
                for (int i = 0; i < jsonOrgs.size(); ++i) {
                    _orgsCache.add(new Organization((JSONObject) jsonOrgs.get(i)));
                }
            }
        }
        return _user;
    }

    /**
     * Runs authenticateUser on a new thread. An exception goes to onAuthenticateException and
     * skips onAuthenticated, but rejected credentials give no exception, so onAuthenticated then
     * receives null. Both callbacks run on the worker thread, and a null callback is allowed.
     */
    @Override
    public void asyncAuthenticate(final String email, final String password, final ApiCallback callback) {

        Thread authThread = new Thread(new Runnable() {
            @Override
            public void run() {
                User user = null;
                try {
                    user = authenticateUser(email, password);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAuthenticateException(RestfulWebApi.this, e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onAuthenticated(RestfulWebApi.this, user);
                }
            }
        }, "Crashlytics User Authenticator");

        authThread.start();
    }

    /**
     * Checks an existing token by GETting the session endpoint with that token in the access token
     * header. Unlike authenticateUser, it does not log out first and writes no cache files. On a
     * 401 or 403 it returns null and leaves _user as it was.
     */
    @Override
    public final synchronized User authenticateWithToken(final String token) throws IOException {
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put(ACCESS_TOKEN_HEADER, token);

        String uriStr = getBaseApiUrl() + "/api/v2/session";
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            DeveloperTools.logE("bad URI: " + uri, e);
            return null;
        }

        // A non-2xx status other than 401 or 403 gives a null response, and _user is then returned
        // unchanged.
        JSONObject response;
        try {
            response = (JSONObject) getJSON(uri, headerParams);
            if (response != null) {
                setUser(new User(response));
            }
        } catch (AuthenticationException e) {
            DeveloperTools.logE("Unable to authenticate user.", e);
            return null;
        }

        return _user;
    }

    /**
     * This works like asyncAuthenticate but calls authenticateWithToken, so a null user can again
     * reach onAuthenticated.
     */
    @Override
    public void asyncAuthenticateWithToken(final String token, final ApiCallback callback) {

        Thread authThread = new Thread(new Runnable() {
            @Override
            public void run() {
                User user = null;
                try {
                    user = authenticateWithToken(token);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAuthenticateException(RestfulWebApi.this, e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onAuthenticated(RestfulWebApi.this, user);
                }
            }
        }, "Crashlytics Tokenized Authenticator");

        authThread.start();
    }

    /**
     * Returns a read-only view of the cached orgs unless clearCache is true or nothing is cached
     * yet. A refresh replaces the list object, so views returned earlier keep showing the old
     * contents. On success the raw array is also written to Orgs.json.
     */
    @Override
    public synchronized List<Organization> getOrgs(boolean clearCache) throws IOException, AuthenticationException {
        // This cache may already have come from Orgs.json at construction, so the first call can
        // be answered without a network request.
        if (!clearCache && _orgsCache != null) {
            return Collections.unmodifiableList(_orgsCache);
        }

        _orgsCache = new LinkedList<Organization>();
        String uriStr = getBaseApiUrl() + "/api/v2/organizations";
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            DeveloperTools.logE("bad URI: " + uri, e);
            return null;
        }

        // A non-2xx status other than 401 or 403 gives null here, and the method then returns an
        // empty list.
        JSONArray response = (JSONArray) getJSON(uri, Collections.<String, String>emptyMap());
        if (response != null) {
            for (int i = 0; i < response.size(); ++i) {
                _orgsCache.add(new Organization((JSONObject) response.get(i)));
            }
            writeJSONToFile(ORGS_TAG, response);
        }
        return Collections.unmodifiableList(_orgsCache);
    }

    /**
     * Always refreshes, because getApps(true) reloads both orgs and apps. An exception goes to
     * onAppException, and the list goes to onRetrievedApps on the worker thread.
     */
    @Override
    public void fetchApps(final ApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<App> apps = null;
                try {
                    apps = getApps(true);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAppException(RestfulWebApi.this, e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onRetrievedApps(RestfulWebApi.this, apps);
                }
            }
        }, "Crashlytics App Fetcher").start();
    }

    /**
     * Filters the full app list by the app's organization using equals, and returns a new
     * modifiable list. The clearCache flag is passed through, so true refreshes the apps of all
     * orgs.
     */
    @Override
    public List<App> getApps(Organization org, boolean clearCache) throws IOException, AuthenticationException {
        List<App> allApps = getApps(clearCache);
        List<App> orgApps = new LinkedList<App>();
        for (App app : allApps) {
            if (app.getOrganization().equals(org)) {
                orgApps.add(app);
            }
        }
        return orgApps;
    }

    /**
     * On a refresh, the org list is reloaded first and then one apps request is made per org; two
     * orgs, for example, cost three requests. Only apps whose platform equals PLATFORM_ANDROID,
     * ignoring case, are kept.
     */
    @Override
    public synchronized List<App> getApps(boolean clearCache) throws IOException, AuthenticationException {
        if (!clearCache && _appsCache != null) {
            return Collections.unmodifiableList(_appsCache);
        }

        _appsCache = new LinkedList<App>();
        // Refreshing the apps always refreshes the orgs too, so the app list never refers to orgs
        // that are missing from the current org cache.
        List<Organization> orgs = getOrgs(true);

        for (Organization org : orgs) {

            String uriStr = getBaseApiUrl() +
                    "/api/v2/organizations/" + org.getId() + "/platforms/android/apps";
            URI uri = null;
            try {
                uri = new URI(uriStr);
            } catch (URISyntaxException e) {
                DeveloperTools.logE("bad URI: " + uri, e);
                return null;
            }

            JSONArray response = (JSONArray) getJSON(uri, Collections.<String, String>emptyMap());
            if (response != null) {
                for (int i = 0; i < response.size(); ++i) {
                    App app = new App((JSONObject) response.get(i), org);
                    // Apps on other platforms are dropped even when the endpoint returns them.
                    if (app.getPlatform().equalsIgnoreCase(PLATFORM_ANDROID)) {
                        _appsCache.add(app);
                    }
                }
            }
        }
        return Collections.unmodifiableList(_appsCache);
    }

    /**
     * Returns a new mutable list with the fatal issues first and the non-fatal ones after them.
     * Each half comes from the per-type cache unless clearCache is set.
     */
    @Override
    public synchronized List<Issue> getIssues(App app, boolean clearCache) throws IOException, AuthenticationException {
        List<Issue> allIssues = new LinkedList<Issue>();

        allIssues.addAll(getIssues(app, clearCache, FATAL_TYPE));
        allIssues.addAll(getIssues(app, clearCache, NONFATAL_TYPE));

        return allIssues;
    }

    /**
     * When clearCache is set, the whole map is replaced, which also drops the cached issues of
     * every other app.
     */
    private synchronized List<Issue> getIssues(App app, boolean clearCache, String issueType) throws IOException, AuthenticationException {
        // The caller makes two calls, one per type, and each call with clearCache true replaces
        // the map again.
        if (clearCache) {
            _issuesCache = new HashMap<String, List<Issue>>();
        }

        // Fatal and non-fatal issues of an app are cached apart.
        final String cacheKey = issueType + ":" + app.getBundleIdForDisplay();
        // An empty list is cached too, so an app with no issues is not fetched again until a
        // refresh.
        if (!_issuesCache.containsKey(cacheKey)) {
            String uriStr = getBaseApiUrl() +
                    "/api/v2/organizations/" + app.getOrganization().getId() + "/apps/" +
                    app.getId() + "/issues?event_type_equals=" + issueType;
            URI uri = null;
            try {
                uri = new URI(uriStr);
            } catch (URISyntaxException e) {
                DeveloperTools.logE("bad URI: " + uri, e);
                return null;
            }

            JSONArray response = (JSONArray) getJSON(uri, Collections.<String, String>emptyMap());
            DeveloperTools.logD("Issue RESPONSE:" + response);

            LinkedList<Issue> issues = new LinkedList<Issue>();

            if (response != null) {
                for (int i = 0; i < response.size(); ++i) {
                    // Each element is parsed on its own, so a malformed issue is logged and
                    // skipped while the others are still returned.
                    try {
                        issues.add(new Issue((JSONObject) response.get(i), app));
                    } catch (Exception e) {
                        DeveloperTools.logE("Couldn't parse issue", e);
                    }
                }
            }
            DeveloperTools.logD("Issues:" + issues.size());

            _issuesCache.put(cacheKey, issues);
        }

        return _issuesCache.containsKey(cacheKey) ? Collections.unmodifiableList(_issuesCache.get(cacheKey)) : Collections.<Issue>emptyList();
    }

    /**
     * Uploads a file as a multipart POST in which each body parameter is a text part and the file
     * is one more part named by fileParamName. Every part, text parts included, uses the one
     * mimeType given. It returns true only for a 2xx status, and bodyParams must not be null
     * because its entries are iterated.
     */
    @Override
    public boolean sendFile(URL url, File file, String mimeType, String fileParamName, Map<String, String> bodyParams) throws IOException {
        DeveloperTools.logD("POST file: " + file + " to URL: " + url);
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(url.toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        ContentType mimeContentType = ContentType.create(mimeType);

        applyCommonHeadersTo(httpPost);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The parameters are added before the file, so they come first in the multipart body.
        for (Map.Entry<String, String> param : bodyParams.entrySet()) {
            builder.addPart(param.getKey(),
                    new StringBody(param.getValue(), mimeContentType));
        }

        builder.addPart(fileParamName, new FileBody(file, mimeContentType));

        httpPost.setEntity(builder.build());
        ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(url));
        HttpClient client = getClient(settings);
        httpPost.setConfig(settings.getConfig());
        HttpResponse response = client.execute(httpPost);
        int result = response.getStatusLine().getStatusCode();

        DeveloperTools.logD("POST response: [reqId=" + getRequestId(response) + "] " + result);

        return isSuccess(result);
    }

    /**
     * GETs the URL and, on a 200 status only, writes the response body to destination, replacing
     * any existing file. Any other status, 204 and other 2xx codes included, returns false without
     * creating the file.
     */
    @Override
    public boolean downloadFile(URL url, File destination) throws IOException {

        HttpGet get = null;
        try {
            get = new HttpGet(url.toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        applyCommonHeadersTo(get);

        get.addHeader(ACCEPT_HEADER, APPLICATION_OCTET_STREAM);
        ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(url));
        HttpClient client = getClient(settings);
        get.setConfig(settings.getConfig());

        logRequest(get);
        HttpResponse response = client.execute(get);
        int statusCode = response.getStatusLine().getStatusCode();
        logResponse(response, statusCode);

        // The check is for exactly 200, not isSuccess, because only a full response carries the
        // file content.
        if (statusCode == 200) {
            OutputStream out = null;
            try {
                // The stream is closed in finally, so a failed writeTo still releases the file
                // before the IOException propagates.
                out = new FileOutputStream(destination);
                response.getEntity().writeTo(out);
                out.flush();
                return true;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        return false;
    }

    /**
     * The developer token and the access token are appended with addHeader, so a header of the
     * same name that is already on the request stays alongside them. User agent, client type and
     * client version use setHeader, which replaces any earlier value.
     */
    private void applyCommonHeadersTo(HttpRequestBase request) {
        // Added to every request built in this class, because each request path calls this method.
        request.addHeader(DEV_TOKEN_HEADER, DEV_TOKEN);

        if (_userAgent != null) {
            request.setHeader(USER_AGENT_HEADER, _userAgent);
        }

        if (_clientType != null) {
            request.setHeader(API_CLIENT_TYPE_HEADER, _clientType);
        }

        if (_clientVersion != null) {
            request.setHeader(API_CLIENT_VERSION_HEADER, _clientVersion);
        }

        // Reads _user without locking, so a request built while another thread signs in may or may
        // not carry the new token.
        if (_user != null) {
            request.addHeader(ACCESS_TOKEN_HEADER, _user.getToken());
        }
    }

    /**
     * Posts with no extra headers.
     */
    private Object postJSON(String url, JSONObject requestJSON) throws IOException, AuthenticationException {
        return postJSON(url, requestJSON, Collections.<String, String>emptyMap());
    }

    /**
     * Serializes the JSON as UTF-8 bytes with an application/json content type. With a null
     * requestJSON, the POST is sent with no body.
     */
    private Object postJSON(String url, JSONObject requestJSON, Map<String, String> headers) throws IOException, AuthenticationException {
        HttpEntityEnclosingRequestBase post = new HttpPost(url);

        if (requestJSON != null) {
            ByteArrayEntity entity = new ByteArrayEntity(requestJSON.toString().getBytes(UTF_8));

            entity.setContentType(APPLICATION_JSON);
            post.setEntity(entity);
        }

        return requestJSON(post, requestJSON, headers);
    }

    private Object getJSON(URI uri, Map<String, String> headerParams) throws IOException, AuthenticationException {
        HttpGet get = new HttpGet(uri);

        return requestJSON(get, null, headerParams);
    }

    /**
     * Shared path for the JSON endpoints. It adds the common headers, forces Accept to JSON,
     * appends the caller's headers with trimmed values, applies the proxy and executes. On a 2xx
     * it returns the parsed body, which the caller casts to JSONObject or JSONArray. A 401 or 403
     * throws AuthenticationException, and any other status returns null.
     */
    private Object requestJSON(HttpRequestBase request, JSONObject requestJSON, Map<String, String> headerParams) throws IOException, AuthenticationException {
        applyCommonHeadersTo(request);

        // setHeader replaces any Accept header, so only one is sent.
        request.setHeader(ACCEPT_HEADER, APPLICATION_JSON);

        // Header values are trimmed, so each value in headerParams must be non-null.
        for (Map.Entry<String, String> header : headerParams.entrySet()) {
            request.addHeader(header.getKey(), header.getValue().trim());
        }

        // Proxy settings are taken fresh for every request, so a change to the system properties
        // applies to the next call.
        ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(request));
        HttpClient client = getClient(settings);
        request.setConfig(settings.getConfig());
        logRequest(request);
        HttpResponse response = client.execute(request);
        int result = response.getStatusLine().getStatusCode();

        Object responseJSON = null;
        // Only a 2xx body is parsed; an error body is never handed to the caller as data.
        if (isSuccess(result)) {
            responseJSON = JSONValue.parse(
                    new InputStreamReader(
                            response.getEntity().getContent(),
                            UTF_8));
        } else {
            // Everything outside 2xx but an authentication failure falls through and returns null.
            throwIfRefused(response, result);
        }

        logResponse(response, result, responseJSON);

        return responseJSON;
    }

    /**
     * Only 401 and 403 are treated as an authentication failure.
     */
    private static void throwIfRefused(HttpResponse response, int result) throws AuthenticationException {
        // The request id taken from the response header goes into the message, so the failed call
        // can be matched with the server's own logs.
        if (result == 401 || result == 403) {
            throw new AuthenticationException("Crashlytics Authentication failed [reqId=" + getRequestId(response) + "] " + result);
        }
    }

    /**
     * Only the URI is logged, so header values such as tokens and secrets do not appear in this
     * line.
     */
    private void logRequest(HttpRequestBase request) {
        DeveloperTools.logD("REQUEST: " + request.getURI());
    }

    private void logResponse(HttpResponse response, int statusCodeResult, Object responseJSON) {
        DeveloperTools.logD("RESPONSE: " + statusCodeResult + " [reqId=" + getRequestId(response) + "]; " + responseJSON);
    }

    /**
     * Used by the calls that do not read the body. A failure while logging is caught, so it cannot
     * abort a download or a status-only request.
     */
    private void logResponse(HttpResponse response, int statusCodeResult) {
        try {
            DeveloperTools.logD("RESPONSE: " + statusCodeResult + " [reqId=" + getRequestId(response) + "]");
        } catch (Exception e) {
            DeveloperTools.logE("Crashlytics experienced an error while logging a response.", e);
        }
    }

    /**
     * Looks up the integration through the org's API key.
     */
    @Override
    public Software getSoftwareIntegration(Organization org,
                                           String platform,
                                           String bundleId,
                                           String version) throws IOException {
        return getSoftwareIntegration(org.getApiKey(), platform, bundleId, version);
    }

    /**
     * Builds the URL by plain concatenation with no encoding, so a value that is illegal in a URI,
     * such as a version with a space, makes the URI constructor throw, and that is rethrown
     * unchecked. A 401 or 403 is logged and returns null, as does any other non-2xx status.
     */
    @Override
    public Software getSoftwareIntegration(String apiKey,
                                           String platform,
                                           String bundleId,
                                           String version) throws IOException {
        URI uri = null;
        try {
            // This method reads _baseApiUrl directly, while the session methods call
            // getBaseApiUrl; a subclass that overrides getBaseApiUrl changes only the latter.
            uri = new URI(_baseApiUrl + "/api/v2/keys/" + apiKey
                    + "/platforms/" + platform + "/integrations/" + bundleId
                    + "?current_version=" + version);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        JSONObject result = null;
        try {
            result = (JSONObject) getJSON(uri, Collections.<String, String>emptyMap());
        } catch (AuthenticationException e) {
            // Log and consume the exception; null is returned below.
            DeveloperTools.logW("Unexpected failed authentication", e);
        }
        return (result == null) ? null : Software.createFromJSON(result);
    }

    @Override
    public Software getAndroidSDK(Organization org, String currentVersion) throws IOException {
        return getAndroidSDK(org.getApiKey(), currentVersion);
    }

    /**
     * Same request shape as getSoftwareIntegration, but with a fixed SDK path under the Android
     * platform constant. The current version is passed as a query parameter so the server can
     * answer relative to it.
     */
    @Override
    public Software getAndroidSDK(String apiKey, String currentVersion) throws IOException {
        URI uri = null;
        try {
            uri = new URI(_baseApiUrl + "/api/v2/keys/" + apiKey
                    + "/platforms/" + PLATFORM_ANDROID + "/sdks/com.crashlytics.android"
                    + "?current_version=" + currentVersion);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        JSONObject result = null;
        try {
            result = (JSONObject) getJSON(uri, Collections.<String, String>emptyMap());
        } catch (AuthenticationException e) {
            // Log and consume the exception; null is returned below.
            DeveloperTools.logW("Unexpected failed authentication", e);
        }
        return (result == null) ? null : Software.createFromJSON(result);
    }

    @Override
    public String getBaseApiUrl() {
        return _baseApiUrl;
    }

    @Override
    public User getCurrentUser() {
        return _user;
    }

    /**
     * Every change to the session goes through this single assignment.
     */
    private void setUser(User newUser) {
        _user = newUser;
    }

    /**
     * Turns the object into a JSON string, encodes it as UTF-8 and hands the bytes to the
     * byte-array writer.
     */
    private void writeJSONToFile(final String tag, JSONObject json) {
        writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
    }

    private void writeJSONToFile(final String tag, JSONArray json) {
        writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
    }

    /**
     * Overwrites the tag's .json file under the data root. Open, write and close errors are logged
     * and swallowed, so a failed cache write never fails a sign-in or org refresh. If the data
     * root directory does not exist, the open fails and only an error is logged.
     */
    private void writeJSONToFile(final String tag, byte[] bytes) {
        // Must build the same path as loadFromCache and deleteFileInCache, or the cache would be
        // written to one place and read from another.
        File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } catch (IOException e) {
            DeveloperTools.logE("Could not write " + file, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    DeveloperTools.logE("Could not close " + file, e);
                }
            }
        }
    }

    /**
     * Restores the session from User.json and, only when that exists, adds the orgs from Orgs.json
     * to _orgsCache. An Orgs.json without a User.json is ignored. The cached token is not checked
     * with the server here.
     */
    private void loadUserFromCache() {
        JSONObject userObject = (JSONObject) loadFromCache(USER_TAG);
        if (userObject != null) {
            User newUser = new User(userObject);
            if (newUser != null) {
                // The cast expects the file to hold a JSON array, as writeJSONToFile(ORGS_TAG,
                // JSONArray) writes it.
                JSONArray orgsArray = (JSONArray) loadFromCache(ORGS_TAG);
                if (orgsArray != null) {
                    if (_orgsCache == null) {
                        _orgsCache = new LinkedList<Organization>();
                    }
                    for (int i = 0; i < orgsArray.size(); ++i) {
                        _orgsCache.add(new Organization((JSONObject) orgsArray.get(i)));
                    }
                }
                setUser(newUser);
            }
        }
    }

    /**
     * Returns the parsed JSON value of the tag's file, or null when the file is missing or cannot
     * be read; callers cast it to the shape they stored.
     */
    private Object loadFromCache(final String tag) {
        File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
        if (file.exists()) {
            try {
                String jsonString = FileUtils.fileToString(file);
                return JSONValue.parse(jsonString);
            } catch (IOException e) {
                DeveloperTools.logE("Could not read cache file " + file, e);
                return null;
            }
        }
        return null;
    }

    /**
     * The delete result is ignored, so logging out when no file exists is fine.
     */
    private void deleteFileInCache(final String tag) {
        File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
        file.delete();
    }

    /**
     * An absent header gives the literal string "null", so log and error lines keep the same
     * shape.
     */
    private static String getRequestId(HttpResponse response) {
        Header requestIdHeader = response.getFirstHeader(REQUEST_ID_HEADER);
        return requestIdHeader == null ? "null" : requestIdHeader.getValue();
    }

    /**
     * sendFile, downloadFile, requestJSON and notifyBuildEvent get their client through this
     * method, so an override here reaches them. The release, tester and distribution methods call
     * ProxySettings.getClient directly.
     */
    public HttpClient getClient(ProxySettings settings) throws IOException {
        return settings.getClient();
    }

    /**
     * Uploads a build as a multipart POST, authorized by the API key and build secret headers. The
     * session token is also added when a user is signed in. built_at is sent as decimal seconds,
     * and the instance identifier fills both the app instance id and the single slice's uuid. The
     * result is true only for a 2xx status; a 401 or 403 gives false rather than an
     * AuthenticationException.
     */
    @Override
    public boolean createDistribution(final String apiKey,
                                      final String buildSecret,
                                      final AppRelease appRelease,
                                      final DistributionData distributionData) throws AuthenticationException, IOException {
        // The file part takes the file's own name as its filename and a generic binary content
        // type. The other parts are text.
        HttpEntity multipartEntity = MultipartEntityBuilder.create()
                .addPart("distribution[file]", new FileBody(distributionData.distributionFile,
                        ContentType.DEFAULT_BINARY, distributionData.distributionFile.getName()))
                .addPart("distribution[built_at]", new StringBody(Long.toString(distributionData.builtAtSeconds),
                        ContentType.DEFAULT_TEXT))
                .addPart("app[instance_identifier]", new StringBody(appRelease.instanceIdentifier,
                        ContentType.DEFAULT_TEXT))
                .addPart("app[display_version]", new StringBody(appRelease.displayVersion,
                        ContentType.DEFAULT_TEXT))
                .addPart("app[build_version]", new StringBody(appRelease.buildVersion,
                        ContentType.DEFAULT_TEXT))
                .addPart("app[type]", new StringBody(DISTRIBUTION_ANDROID_APP_TYPE,
                        ContentType.DEFAULT_TEXT))
                .addPart("app[slices][][arch]", new StringBody(DISTRIBUTION_SLICE_JAVA_ARCH,
                        ContentType.DEFAULT_TEXT))
                .addPart("app[slices][][uuid]", new StringBody(appRelease.instanceIdentifier,
                        ContentType.DEFAULT_TEXT))
                .build();
        // The package name goes into the path unencoded.
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appRelease.packageName + "/distributions";
        HttpPost post = new HttpPost(url);
        post.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        post.setHeader(API_KEY_HEADER, apiKey);
        post.setHeader(BUILD_SECRET_HEADER, buildSecret);
        post.setEntity(multipartEntity);
        // Proxy settings come from the request's scheme, so an https base URL reads the HTTPS
        // proxy properties.
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(post));
        post.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(post);
        logRequest(post);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(post);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    /**
     * Sends email and name as a UTF-8 form body. On a 2xx it returns the parsed response object;
     * otherwise it returns null without throwing, so a 401 or 403 also gives null.
     */
    @Override
    public JSONObject inviteTester(String apiKey, String appPackageName, String email, String name) throws AuthenticationException,
            IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("name", name));
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appPackageName + "/invitations";
        HttpPost post = new HttpPost(url);
        post.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        post.setHeader(API_KEY_HEADER, apiKey);
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(post));
        post.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(post);
        logRequest(post);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        if (isSuccess(statusCode)) {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(new InputStreamReader(
                    response.getEntity().getContent(), UTF_8));
            logResponse(response, statusCode, jsonObject);
            return jsonObject;
        } else {
            logResponse(response, statusCode);
            return null;
        }
    }

    /**
     * Fetches the testers of an app using the API key and the app's display bundle id. The body
     * must be an object whose "testers" array holds one entry per tester; a missing array gives an
     * empty list. A non-2xx status also returns an empty list and leaves the tester cache
     * untouched.
     */
    @Override
    public List<Tester> getTesters(String apiKey, App app) throws IOException {
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                app.getBundleIdForDisplay() + "/testers";
        HttpGet get = new HttpGet(url);
        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(get));
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(get);
        int statusCode = response.getStatusLine().getStatusCode();
        ArrayList<Tester> testers = new ArrayList<Tester>();
        if (isSuccess(statusCode)) {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(new InputStreamReader(
                    response.getEntity().getContent(), UTF_8));
            logResponse(response, statusCode, jsonObject);

            // A 2xx body that is not a JSON object throws ClassCastException here.
            JSONArray jsonArray = (JSONArray)jsonObject.get("testers");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); ++i) {
                    testers.add(new Tester((JSONObject) jsonArray.get(i)));
                }
            }
            // Stores the mutable list, while the caller gets a read-only view of the same list.
            _testersCache.put(app, testers);
        } else {
            logResponse(response, statusCode);
        }

        return Collections.unmodifiableList(testers);
    }

    /**
     * Sets the testers and invitations of a release with a PUT form body. The versions come first,
     * then one tester_ids[] pair per tester and one invitation_ids[] pair per invitation. For
     * example, testers "7" and "9" with no invitations add two tester_ids[] pairs and no
     * invitation_ids[] pair. Both lists must be non-null.
     */
    @Override
    public boolean updateRelease(final String apiKey,
                                 final String appPackageName,
                                 final String instanceId,
                                 final String displayVersion,
                                 final String buildVersion,
                                 final List<String> testerIds,
                                 final List<String> invitationIds) throws AuthenticationException, IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]", displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]", buildVersion));

        // Repeating the same key with [] is how the form carries an array; a duplicate id is sent
        // twice.
        for (String tester : testerIds) {
            nameValuePairs.add(new BasicNameValuePair("tester_ids[]", tester));
        }

        for (String invitation : invitationIds) {
            nameValuePairs.add(new BasicNameValuePair("invitation_ids[]", invitation));
        }

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appPackageName + "/releases/" + instanceId + "/testers";
        HttpPut put = new HttpPut(url);
        put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        put.setHeader(API_KEY_HEADER, apiKey);
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(put));
        put.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(put);
        logRequest(put);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(put);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    /**
     * Lists app versions with the API key. This is the only release method that throws
     * AuthenticationException on 401 or 403. Any other non-2xx gives an empty list, and each array
     * element is converted by one shared AppVersionJsonTransform.
     */
    @Override
    public List<AppVersion> getAppVersions(String apiKey, String appPackageName) throws AuthenticationException, IOException {
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appPackageName + "/versions";
        HttpGet get = new HttpGet(url);
        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);
        applyCommonHeadersTo(get);
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(get));
        get.setConfig(proxySettings.getConfig());
        logRequest(get);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(get);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        // The check runs after logging, so a refused call still appears in the debug log.
        throwIfRefused(response, result);

        // An error answer's body is not a list of versions.
        JSONArray jsonAppVersions = !isSuccess(result) ? null :
                (JSONArray) JSONValue.parse(new InputStreamReader(
                        response.getEntity().getContent(), UTF_8));

        // Sized to the array so the list does not grow while it is filled; an empty or missing
        // array gives capacity 0.
        List<AppVersion> appVersions = new ArrayList<AppVersion>(jsonAppVersions == null ? 0 : jsonAppVersions.size());
        AppVersionJsonTransform appVersionTransform = new AppVersionJsonTransform();
        if (jsonAppVersions != null) {
            for (Object jsonAppVersion : jsonAppVersions) {
                appVersions.add(appVersionTransform.transform((JSONObject) jsonAppVersion));
            }
        }
        return appVersions;
    }

    /**
     * Reads a release's notes. The display and build versions go in the query string rather than a
     * body, because this is a GET. The parsed JSON object is wrapped in ReleaseNotes.
     */
    @Override
    public ReleaseNotes getReleaseNotes(String apiKey,
                                        String appPackageName,
                                        String instanceId,
                                        String displayVersion,
                                        String buildVersion) throws AuthenticationException, IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]", displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]", buildVersion));

        // URLEncodedUtils encodes names and values, so the brackets become %5B and %5D and a space
        // becomes a plus sign. For example, display version "1.0 beta" is sent as
        // app%5Bdisplay_version%5D=1.0+beta.
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" + appPackageName + "/releases/"
                + instanceId + "/notes?" + URLEncodedUtils.format(nameValuePairs, UTF_8);
        HttpGet get = new HttpGet(url);
        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(get));
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(get);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        JSONObject releaseNotesRaw =
                (JSONObject) JSONValue.parse(new InputStreamReader(
                        response.getEntity().getContent(), UTF_8));
        return new ReleaseNotes(releaseNotesRaw);
    }

    /**
     * Replaces a release's notes with a PUT form body carrying the versions, the note format and
     * the body text. It returns true only for a 2xx status.
     */
    @Override
    public boolean setReleaseNotes(String apiKey,
                                   String appPackageName,
                                   String instanceId,
                                   String displayVersion,
                                   String buildVersion,
                                   ReleaseNotes releaseNotes) throws AuthenticationException, IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]", displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]", buildVersion));
        // The format is sent as its enum constant name in lower case, so a constant named ABC is
        // sent as abc.
        nameValuePairs.add(new BasicNameValuePair("release_notes[format]",
                releaseNotes.getFormat().name().toLowerCase()));
        nameValuePairs.add(new BasicNameValuePair("release_notes[body]", releaseNotes.getBody()));

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appPackageName + "/releases/" + instanceId + "/notes";
        HttpPut put = new HttpPut(url);
        put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        put.setHeader(API_KEY_HEADER, apiKey);
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(put));
        put.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(put);
        logRequest(put);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(put);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    /**
     * Fetches a release summary, with versions in an encoded query string. It returns the Release
     * built by ReleaseJsonTransform on a 2xx with a parseable object. Otherwise it returns null,
     * and a 401 or 403 is not thrown.
     */
    @Override
    public Release getRelease(String apiKey,
                              String appPackageName,
                              String instanceId,
                              String displayVersion,
                              String buildVersion) throws AuthenticationException, IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]", displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]", buildVersion));
        // Asks the server to include disabled entries in the summary.
        nameValuePairs.add(new BasicNameValuePair("include_disabled", "true"));

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" + appPackageName
                + "/releases/" + instanceId + "/summary?"
                + URLEncodedUtils.format(nameValuePairs, UTF_8);
        HttpGet get = new HttpGet(url);
        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(get));
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(get);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        // The body is read only on success. The reader is closed quietly in finally, so a close
        // failure cannot hide the parsed result or an earlier exception.
        if (isSuccess(result)) {
            Reader entityContentReader = null;
            try {
                entityContentReader = new InputStreamReader(response.getEntity().getContent(), UTF_8);
                JSONObject releaseSummaryJson = (JSONObject) JSONValue.parse(entityContentReader);
                if (releaseSummaryJson != null) {
                    return new ReleaseJsonTransform().createReleaseFrom(releaseSummaryJson);
                } else {
                    DeveloperTools.logW("Release summary JSON failed to parse.", null);
                }
            }
            finally {
                IOUtils.closeQuietly(entityContentReader);
            }
        }

        return null;
    }

    /**
     * Same flow as getRelease, with no query string, on the endpoint that groups releases by
     * display version. The object is converted by ReleaseSummariesJsonTransform, and the method
     * returns null on a non-2xx status or an unparseable body.
     */
    @Override
    public List<ReleaseSummary> getReleaseSummaries(String apiKey, String appPackageName) throws AuthenticationException, IOException {
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" + appPackageName
            + "/releases_by_display_versions";
        HttpGet get = new HttpGet(url);
        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(get));
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(get);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        if (isSuccess(result)) {
            Reader entityContentReader = null;
            try {
                entityContentReader = new InputStreamReader(response.getEntity().getContent(), UTF_8);
                JSONObject releaseSummariesJson = (JSONObject) JSONValue.parse(entityContentReader);
                if (releaseSummariesJson != null) {
                    return new ReleaseSummariesJsonTransform().createReleaseSummariesFrom(releaseSummariesJson);
                } else {
                    DeveloperTools.logW("Release summary JSON failed to parse.", null);
                }
            }
            finally {
                IOUtils.closeQuietly(entityContentReader);
            }
        }

        return null;
    }

    /**
     * Turns a release's access for one invitation on or off with a PUT. desiredAccess picks the
     * last path segment, and the invitation id is sent in decimal, so 42 is sent as
     * invitation_ids[]=42. It returns true only for a 2xx status.
     */
    @Override
    public boolean updateAccess(String apiKey,
                                String appPackageName,
                                String instanceId,
                                String displayVersion,
                                String buildVersion,
                                long invitationId,
                                boolean desiredAccess) throws AuthenticationException, IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]", displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]", buildVersion));
        nameValuePairs.add(new BasicNameValuePair("invitation_ids[]", Long.toString(invitationId)));

        // The URL ends in enable when desiredAccess is true and in disable when it is false.
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appPackageName + "/releases/" + instanceId + "/access/" +
                (desiredAccess ? "enable" : "disable");
        HttpPut put = new HttpPut(url);
        put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        put.setHeader(API_KEY_HEADER, apiKey);
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));
        ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(put));
        put.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(put);
        logRequest(put);

        HttpClient client = proxySettings.getClient();
        HttpResponse response = client.execute(put);

        int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    /**
     * For example, 200, 201 and 204 pass, while 304, 401 and 500 fail.
     */
    private boolean isSuccess(int resultCode) {
        // 200s are generally resultCodes that imply successful server execution.
        return (resultCode >= 200 && resultCode < 300);
    }

    /**
     * A fire-and-forget wrapper with no callback; the outcome is visible only in the debug log
     * written by notifyBuildEvent.
     */
    @Override
    public void asyncNotifyBuildEvent(final String appPackageName,
                                      final String instanceId,
                                      final String apiKey,
                                      final String buildSecretOrNull) {
        Thread notificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                notifyBuildEvent(appPackageName, instanceId, apiKey, buildSecretOrNull);
            }
        }, "Build Event Notification");

        notificationThread.start();
    }

    /**
     * POSTs a one-part multipart body holding the package name to the built endpoint, with the
     * tool id, the tool version and the API key as headers. The build secret header is added only
     * when one is given. Only IOException is caught and logged, so runtime exceptions reach the
     * caller, or end the thread when run through asyncNotifyBuildEvent.
     */
    public void notifyBuildEvent(String appPackageName,
                                 String instanceId,
                                 String apiKey,
                                 String buildSecretOrNull) {
        DeveloperTools.logD("Build Event: " + appPackageName + " ID:" + instanceId + " ApiKey:" +
                apiKey + " Tool:" + _toolId + " " + _toolVersion + " " + _toolDetail +
                                " API Secret Null? " + (buildSecretOrNull == null));
        // Stays -1 unless a response arrives, and is read only within this method.
        int result = -1;
        try {
            String url = getBaseApiUrl() + "/spi/v1/platforms/android/apps/" + appPackageName + "/built";

            ContentType mimeContentType = ContentType.create(TEXT_PLAIN);

            HttpPost httpPost = new HttpPost(url);

            // The same _toolVersion fills both the build version and the display version headers.
            httpPost.setHeader(API_CLIENT_ID, _toolId);
            httpPost.setHeader(API_CLIENT_BUILD_VERSION, _toolVersion);
            httpPost.setHeader(API_CLIENT_DISPLAY_VERSION, _toolVersion);
            httpPost.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
            httpPost.setHeader(API_KEY_HEADER, apiKey);
            // Without a secret, the request is authorized by the API key and any session token
            // alone.
            if (buildSecretOrNull != null) {
                httpPost.setHeader(BUILD_SECRET_HEADER, buildSecretOrNull);
            }
            applyCommonHeadersTo(httpPost);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addPart("app_name", new StringBody(appPackageName, mimeContentType));

            httpPost.setEntity(builder.build());
            ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(httpPost));
            HttpClient client = getClient(settings);
            httpPost.setConfig(settings.getConfig());
            logRequest(httpPost);
            HttpResponse response = client.execute(httpPost);

            result = response.getStatusLine().getStatusCode();

            DeveloperTools.logD("POST response: [reqId=" + getRequestId(response) + "] " + result);

        } catch (IOException e) {
            DeveloperTools.logD("Crashlytics was unable to notify of build event. " +
                            e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Stored for notifyBuildEvent, which sends it as the client id header.
     */
    @Override
    public void setToolId(String toolId) {
        _toolId = toolId;
    }

    @Override
    public void setToolVersion(String toolVersion) {
        _toolVersion = toolVersion;
    }

    /**
     * The value is kept in _toolDetail, which appears only in the build event log line.
     */
    @Override
    public void setOperatingSystem(String os) {
        _toolDetail = os;
    }

    /**
     * Searches the cached app list, loading it on first use with getApps(false), and returns the
     * first app whose bundleIdEquals matches. A null package name returns null without a request.
     */
    @Override
    public App getApp(String packageName) throws IOException, AuthenticationException {
        if (packageName != null) {
            for (App app : getApps(false)) {
                if (app.bundleIdEquals(packageName)) {
                    return app;
                }
            }
        }

        return null;
    }

    /**
     * Searches the cached orgs for the first whose API key equals the given one; a null key
     * returns null without touching the cache or the network.
     */
    @Override
    public Organization getOrg(String apiKey) throws IOException, AuthenticationException {
        if (apiKey != null) {
            for (Organization org : getOrgs(false)) {
                if (apiKey.equals(org.getApiKey())) {
                    return org;
                }
            }
        }

        return null;
    }

}
