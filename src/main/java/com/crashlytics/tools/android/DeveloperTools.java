/*
 * Runs the command-line build helper for Android projects: it parses options, merges them over an
 * optional properties file, and carries out the requested build steps against a shared web API.
 * The flow runs from processArgs through getProperties into processProperties. processProperties
 * builds the project objects and runs each requested action in a fixed order: resource check,
 * resource generation, cleanup, mapping-file caching, mapping upload, distribution upload, then
 * build-event notification. Class loading first settles the per-user data folder. All messages go
 * through one swappable static Logger. The static WebApi must be set before processProperties
 * runs, because it writes tool and OS details into that object.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.android.project.DistributionUploader;
import com.crashlytics.tools.android.project.ResourceUpdateData;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.XmlBuildIdManager;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * Provides command line interface to Crashlytics plugins.
 */
public class DeveloperTools {

    /**
     * Public constant with no reader in this class.
     */
    public static final String CRASHLYTICS_JAR = "crashlytics.jar";
    /**
     * Unchecked exception for failures that processArgs passes on to its caller instead of
     * printing help and exiting. It is thrown when a required upload fails or the resource check
     * finds no resource file.
     */
    public static class PluginException extends RuntimeException {
        public PluginException(String message) {
            super(message);
        }
        public PluginException(String message, Exception parent) {
            super(message,parent);
        }
    }
    /**
     * Static initializers run in source order, so this folder is computed before the static block
     * below checks it. The projects root on the next lines is derived from it.
     */
    public final static File CRASHLYTICS_DATA_ROOT = getAppDataFolder();
    public final static String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";

    public final static File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT, DEVELOPER_TOOLS_ROOT);

    private static final String CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON = "had a problem uploading the deobs file. Please check network connectivity and try again.";
    private static final String CRASHLYTICS_FAILED_DIST_UPLOAD_REASON = "had a problem uploading the distribution. Please check network connectivity and try again.";

    static {
        if (DeveloperTools.CRASHLYTICS_DATA_ROOT.isFile()) {
            throw new RuntimeException("Crashlytics data directory at " + DeveloperTools.CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " is not a directory");
        } else if (!DeveloperTools.CRASHLYTICS_DATA_ROOT.exists()) {
            if (!DeveloperTools.CRASHLYTICS_DATA_ROOT.mkdir()) {
                throw new RuntimeException("Crashlytics data directory at " + DeveloperTools.CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " could not be created.");
            }
        }
    }

    /**
     * Picks the per-user data folder from the OS name. Any name containing "MAC" (compared in
     * upper case) maps to home/Library/Caches/com.crashlytics; every other OS maps to
     * home/.crashlytics.
     */
    private static File getAppDataFolder() {
        String os = System.getProperty("os.name").toUpperCase();
        String dataFile;
        if (os.contains("MAC")) {
            dataFile = "Library/Caches/com.crashlytics";
        } else {
            dataFile = ".crashlytics";
        }
        return new File(System.getProperty("user.home"), dataFile);
    }

    public static final String STANDARD_LOGGER = "log4j.standard.properties";
    public static final String COMMAND_LINE_LOGGER = "log4j.commandline.properties";

    public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory) {
        return configureCrashlyticsLogger(outputDirectory, STANDARD_LOGGER);

    }

    /**
     * Loads a log4j properties file from the classpath and applies it, then returns the
     * "com.crashlytics" logger. An IOException while reading is reported on stderr, and the logger
     * is still returned.
     */
    public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory, String logConfigurationPath) {
        // Set before the configuration is applied, so any ${crashlytics.logger.home} reference in
        // the properties resolves to outputDir/crashlytics.log.
        System.setProperty("crashlytics.logger.home", new File(outputDirectory.getAbsolutePath(), "crashlytics.log").getAbsolutePath());
        final Properties l4jProps = new Properties();

        InputStream l4jStream = DeveloperTools.class.getClassLoader().getResourceAsStream(logConfigurationPath);
        try {
            l4jProps.load(l4jStream);
            PropertyConfigurator.configure(l4jProps);
        } catch (IOException e) {
            System.err.println("Logger properties could not be intialized.");
            e.printStackTrace(System.err);
        } finally {
            // Closes the classpath stream on every path, including when loading fails.
            IOUtils.closeQuietly(l4jStream);
        }
        return org.apache.log4j.Logger.getLogger("com.crashlytics");
    }

    /**
     * Starts as a stdout logger, so messages logged before processArgs installs the log4j wrapper
     * still appear.
     */
    private static Logger customLogger = new StdOutLogger();

    /**
     * Null until setWebApi is called. processProperties and the uploaders dereference it, so
     * processArgs sets it first.
     */
    private static WebApi sharedWebApi;

    public static WebApi getWebApi() {
        return sharedWebApi;
    }

    /**
     * Warns when the API's base URL differs from WebApi.DEFAULT_BASE_API_URL, which makes a
     * redirected host visible in the log. The api argument is dereferenced, so it must be
     * non-null.
     */
    public static void setWebApi(WebApi api) {
        if (!WebApi.DEFAULT_BASE_API_URL.equals(api.getBaseApiUrl())) {
            logW("Crashlytics API host: " + api.getBaseApiUrl(), null);
        }

        sharedWebApi = api;
    }

    public static void setLogger(Logger l) {
        customLogger = l;
    }

    public static void logD(String msg) {
        customLogger.logD(msg);
    }

    public static void logI(String msg) {
        customLogger.logI(msg);
    }

    public static void logW(String msg, Throwable t) {
        customLogger.logW(msg, t);
    }

    public static void logE(String msg, Throwable t) {
        customLogger.logE(msg, t);
    }

    // Logs the message followed by the caller's stack trace.
    public static void logStackW(String msg) {
        // Passing 3 skips the top frames, which on a typical JVM are getStackTrace,
        // currentStackAsString and this method, so the trace starts at the caller.
        logW(msg + "\n" + currentStackAsString(3), null);
    }

    public static void logStackE(String msg) {
        logE(msg + "\n" + currentStackAsString(3), null);
    }

    /**
     * Builds one tab-indented line per stack frame from frameStartIndex to the bottom of the
     * stack. An index past the end yields an empty buffer.
     */
    private static StringBuffer currentStackAsString(int frameStartIndex) {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        final StringBuffer sb = new StringBuffer();

        for (int i = frameStartIndex; i < trace.length; i++) {
            sb.append("\t" + trace[i] + "\n");
        }
        return sb;
    }

    /**
     * Four-level logging sink. The static logD/logI/logW/logE helpers forward to whichever
     * implementation setLogger installed.
     */
    public interface Logger {
        public void logD(String msg);

        public void logI(String msg);

        public void logW(String msg, Throwable t);

        public void logE(String msg, Throwable t);
    }

    /**
     * Fans each call out to every wrapped logger in the order given. The methods are synchronized
     * on this instance, so concurrent messages reach all sinks in the same order.
     */
    public static class MultiLogger implements Logger {
        private final Logger[] _loggers;

        public MultiLogger(Logger... loggers) {
            _loggers = loggers;
        }

        public synchronized void logD(String msg) {
            for (Logger l : _loggers) {
                l.logD(msg);
            }
        }

        public synchronized void logI(String msg) {
            for (Logger l : _loggers) {
                l.logI(msg);
            }
        }

        public synchronized void logW(String msg, Throwable t) {
            for (Logger l : _loggers) {
                l.logW(msg, t);
            }
        }

        public synchronized void logE(String msg, Throwable t) {
            for (Logger l : _loggers) {
                l.logE(msg, t);
            }
        }
    }

    /**
     * Adapts a log4j logger to the Logger interface, mapping D/I/W/E to debug/info/warn/error.
     */
    public static class L4JWrappedLogger implements Logger {
        private final org.apache.log4j.Logger _logger;

        public L4JWrappedLogger(org.apache.log4j.Logger logger) {
            _logger = logger;
        }

        public synchronized void logD(String msg) {
            _logger.debug(msg);
        }

        public synchronized void logI(String msg) {
            _logger.info(msg);
        }

        public synchronized void logW(String msg, Throwable t) {
            _logger.warn(msg, t);
        }

        public synchronized void logE(String msg, Throwable t) {
            _logger.error(msg, t);
        }
    }

    /**
     * Writes debug, info and warn lines to stdout and error lines to stderr. Any Throwable passed
     * in is printed with its stack trace to stderr.
     */
    public static class StdOutLogger implements Logger {
        public synchronized void logD(String msg) {
            System.out.println("[CLSLOG DEBUG] " + msg);
        }

        public synchronized void logI(String msg) {
            System.out.println("[CLSLOG INFO] " + msg);
        }

        public synchronized void logW(String msg, Throwable t) {
            System.out.println("[CLSLOG WARN] " + msg);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }

        public synchronized void logE(String msg, Throwable t) {
            System.err.println("[CLSLOG ERR] " + msg);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }
    }

    /**
     * System property that overrides the web API base URL in processArgs.
     */
    private static final String BASE_API_URL_PROP = "crashlytics.webApiUrl";

    protected static final String OPT_HELP = "help";

    public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
    public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";

    public static final String OPT_NOTIFY_BUILD_EVENT = "buildEvent";

    public static final String OPT_STORE_DEOBS = "storeDeobs";
    protected static final String OPT_STORE_DEOBS_ARG = "file";
    public static final String OPT_UPLOAD_DIST = "uploadDist";
    protected static final String OPT_UPLOAD_DIST_ARG = "file";
    public static final String OPT_BUILD_SECRET = "apiSecret";
    protected static final String OPT_BUILD_SECRET_ARG = "key";

    public static final String OPT_OBFUSCATING = "obfuscating";
    public static final String OPT_OBFUSCATOR = "obfuscator";
    protected static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
    public static final String OPT_OBFUSCATOR_VERSION = "obVer";
    protected static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";

    public static final String OPT_UPLOAD_DEOBS = "uploadDeobs";

    public static final String OPT_PATH = "projectPath";
    protected static final String OPT_PATH_ARG = "path";
    public static final String DEFAULT_PATH = ".";

    public static final String OPT_MANIFEST_PATH = "androidManifest";
    protected static final String OPT_MANIFEST_PATH_ARG = "androidManifestPath";

    public static final String OPT_RES_PATH = "androidRes";
    protected static final String OPT_RES_PATH_ARG = "androidResPath";

    public static final String OPT_VERBOSE = "verbose";
    public static final String OPT_QUIET = "quiet";

    public static final String OPT_RESOURCE_CHECK = "resourceCheck";

    public static final String OPT_BUILD_EVENT = "buildEvent";

    public static final String OPT_TOOL_ID = "tool";
    public static final String OPT_TOOL_VERSION = "version";

    public static final String OPT_PROPERTIES_PATH = "properties";

    public static final String OPT_REQUIRE_UPLOAD_SUCCESS = "requireUploadSuccess";

    /**
     * API keys matching this pattern make processProperties return early after a debug message,
     * skipping every requested action.
     */
    private static final String OPEN_SOURCE_API_KEY_PATTERN = "^0[0]*$";
    protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";
    public static final String TEST_API_KEY = "testkey";
    public static final String STRINGS_API_KEY = "@string/api_key";

    public static final String LOCAL_DATA_SUBDIR = ".data";

    /**
     * Accepts lowercase hex only, so a key in upper case fails format validation.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");

    /**
     * Accepts the literal test key or the string-resource reference outright. Otherwise the key
     * must be exactly 40 characters, all matching [0-9a-f]. For example, 40 lowercase hex
     * characters pass, 39 fail on length, and 40 upper-case hex characters fail the pattern.
     */
    public static boolean isValidApiKeyFormat(final String probe) {
        if (probe == null) {
            return false;
        }

        /* if apikey is a test key, then exit now */
        if (probe.equals(TEST_API_KEY) || (probe.equals(STRINGS_API_KEY))) {
            logD("ApiKey is " + probe);
            return true;
        }
        /* otherwise do normal match testing */
        if (probe.length() != 40) {
            return false;
        }

        return HEX_PATTERN.matcher(probe).matches();
    }

    /**
     * A build secret must be exactly 64 lowercase hex characters. Null or any other length is
     * rejected before the pattern is tried.
     */
    public static boolean isValidBuildSecretFormat(final String probe) {
        if (probe == null) {
            return false;
        }
        if (probe.length() != 64) {
            return false;
        }
        return HEX_PATTERN.matcher(probe).matches();
    }


    /**
     * Command-line entry point; it uses the command-line log4j configuration.
     */
    public static void main(String[] args) {
        DeveloperTools.processArgs(args, COMMAND_LINE_LOGGER);
    }

    /**
     * Entry point for embedding callers; it uses the standard log4j configuration.
     */
    public static void processArgs(String[] args) {
        processArgs(args, STANDARD_LOGGER);
    }

    /**
     * Installs the log4j-backed logger, parses the arguments, sets the shared web API, then hands
     * the merged properties to processProperties. PluginException propagates to the caller. Any
     * other exception is logged, prints usage and ends the JVM with status -1.
     */
    private static void processArgs(String[] args, String loggerPath) {
        org.apache.log4j.Logger l4jLogger = DeveloperTools.configureCrashlyticsLogger(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT, loggerPath);
        DeveloperTools.setLogger(new L4JWrappedLogger(l4jLogger));

        try {
            final Options options = createOptions();
            final CommandLineParser parser = new GnuParser();
            final CommandLine line = parser.parse( options, args );

            // Help is handled before the web API is created, so -help does nothing beyond printing
            // usage.
            if (line.hasOption(OPT_HELP)) {
                // automatically generate the help statement
                final HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(DeveloperTools.class.getName(), options);
                return;
            }

            // The web API must be set here, ahead of processProperties, which calls setToolId and
            // the uploaders on it.
            final String baseApiUrl = System.getProperty(BASE_API_URL_PROP, WebApi.DEFAULT_BASE_API_URL);

            setWebApi(new RestfulWebApi(baseApiUrl));

            final Properties properties = getProperties(line);
            DeveloperTools.processProperties(properties);
        }
        catch (PluginException ex) {
            throw ex;
        }
        catch (Exception e) {
            logE("Crashlytics Developer Tools error.", e);
            final HelpFormatter formatter = new HelpFormatter();
            final Options options = createOptions();
            formatter.printHelp(DeveloperTools.class.getName(), options);
            System.exit(-1);
        }
    }

    /**
     * Returns the properties file's entries (if -properties is given), with every parsed option
     * written over them. Flags without a value are stored as "true". For example, a file line
     * projectPath=/a plus -projectPath /b gives /b, and a bare -uploadDeobs gives
     * uploadDeobs=true.
     */
    private static Properties getProperties(CommandLine line) throws Exception {
        Properties propertiesFromDisk = new Properties();

        File propertiesFile = null;
        if (line.hasOption(OPT_PROPERTIES_PATH)) {
            propertiesFile = new File(line.getOptionValue(OPT_PROPERTIES_PATH));
            try {
                propertiesFromDisk = PropertiesUtils.read(propertiesFile);
            }
            catch (IOException io) {
                // Replaces the read error with one that names the file. The original exception is
                // not attached.
                throw new IOException("Crashlytics could not load the specified properties file: " + propertiesFile);
            }
        }

        Properties optionsProperties = new Properties();

        for (Option opt : line.getOptions()) {
            if (opt.getValue() != null) {
                optionsProperties.put(opt.getOpt(), opt.getValue());
            }
            else {
                optionsProperties.put(opt.getOpt(), "true");
            }
        }

        //Override the set from disk;
        propertiesFromDisk.putAll(optionsProperties);
        return propertiesFromDisk;
    }

    /**
     * Checks that at least one action is requested, records tool and OS details on the shared web
     * API, resolves project paths, then validates the API key and build secret before running
     * actions. Actions run in the order they appear below. A failure stops every later action.
     */
    private static void processProperties(Properties properties) throws Exception {
        // Logs a copy so the masking below never changes the values used later.
        Properties loggedProperties = new Properties();
        loggedProperties.putAll(properties);
        // Keep the build secret out of the log
        if (loggedProperties.containsKey(OPT_BUILD_SECRET)) {
            loggedProperties.setProperty(OPT_BUILD_SECRET, "****");
        }
        DeveloperTools.logD("Invoked Crashlytics Developer Tools with arguments: " + PropertiesUtils.toString(loggedProperties));
        if (!properties.containsKey(OPT_GENERATE_RESOURCE_FILE) &&
                !properties.containsKey(OPT_CLEANUP_RESOURCE_FILE) &&
                !properties.containsKey(OPT_STORE_DEOBS) &&
                !properties.containsKey(OPT_UPLOAD_DEOBS) &&
                !properties.containsKey(OPT_UPLOAD_DIST)) {
            throw new IllegalArgumentException("Required argument(s) missing.");
        }

        //Check if build tool info was set
        if (properties.containsKey(OPT_TOOL_ID)) {
            sharedWebApi.setToolId(properties.getProperty(OPT_TOOL_ID));
            //Check if version was set
            if (properties.containsKey(OPT_TOOL_VERSION)) {
                sharedWebApi.setToolVersion(properties.getProperty(OPT_TOOL_VERSION));
            }
        }
        else {
            sharedWebApi.setToolId(DEVELOPER_TOOLS_ROOT);
            sharedWebApi.setToolVersion(DeveloperTools.class.getPackage().getImplementationVersion());
        }

        sharedWebApi.setOperatingSystem(System.getProperty("os.name"));

        final String buildSecret = properties.getProperty(OPT_BUILD_SECRET);
        // The manifest and res folder default to paths under the project root unless overridden.
        // The project root itself defaults to the working directory ".".
        final File projectPath = new File(properties.getProperty(OPT_PATH, DEFAULT_PATH));
        final File manifestPath;
        if (properties.containsKey(OPT_MANIFEST_PATH)) {
            manifestPath = new File(properties.getProperty(OPT_MANIFEST_PATH));
        }
        else {
            manifestPath = new File(projectPath, AndroidProject.ANDROID_MANIFEST_FILENAME);
        }
        final File resPath;
        if (properties.containsKey(OPT_RES_PATH)) {
            resPath = new File(properties.getProperty(OPT_RES_PATH));
        }
        else {
            resPath = new File(projectPath, AndroidProject.ANDROID_RESOURCE_DIRECTORY);
        }

        final File propertiesFile;
        // The properties file passed to the project structure is the -properties file when given,
        // otherwise the project's default location.
        final File defaultFile = StandardAndroidProject.getPropertiesLoc(projectPath);
        if (properties.containsKey(OPT_PROPERTIES_PATH)) {
            propertiesFile = new File(properties.getProperty(OPT_PROPERTIES_PATH));
        }
        else {
            propertiesFile = defaultFile;
        }

        final AndroidProjectStructure structure = new AndroidProjectStructure(projectPath, manifestPath, resPath, StandardAndroidProject.getDataDirectory(projectPath), propertiesFile);
        AndroidProject project = StandardAndroidProject.createDefaultProject(structure, buildSecret);

        final DeobfuscationManager deobsManager = new DataDirDeobsManager(project, XmlBuildIdManager.createManager(project.getResourceFile()));
        final AndroidBuildHandler buildHandler = new DefaultAndroidBuildHandler(project);

        final String apiKey = project.getApiKey();
        final String packageName = project.getManifestData().getPackageName();

        // The key comes from the project, not the command line. A pattern match ends the run
        // without error. A valid key continues. Null or any other key throws.
        if (apiKey != null && apiKey.matches(OPEN_SOURCE_API_KEY_PATTERN)) {
            logD("Crashlytics API key is empty. To enable real-time crash reporting with Crashlytics, visit http://www.crashlytics.com.");
            return;
        }
        else if (apiKey != null && isValidApiKeyFormat(apiKey)) {
            logD("apiKey is " + apiKey);
            // A secret is mandatory only when uploading a distribution. Whenever a secret is
            // supplied, though, it must pass the 64-hex check, even if no upload needs it.
            final boolean buildSecretRequired = properties.containsKey(OPT_UPLOAD_DIST);
            if ((buildSecret == null && buildSecretRequired) || (buildSecret != null && !isValidBuildSecretFormat(buildSecret))) {
                throw new IllegalArgumentException("Invalid secret API key. Check the Crashlytics plugin to make sure that the application has been added successfully! Contact support@crashlytics.com for assistance.");
            }
        }
        else {
            throw new IllegalArgumentException("Invalid API key: " + apiKey + ". Check the Crashlytics plugin to make sure that the application has been added successfully! Contact support@crashlytics.com for assistance.");
        }

        // Fails the run with a PluginException when the project's resource file is missing. The
        // message includes the package name when the manifest supplies one.
        if (properties.containsKey(OPT_RESOURCE_CHECK)) {
            logD("Checking for Resource");
            File resourceFile = project.getResourceFile();

            if (!resourceFile.exists()) {
                String failMessage;
                if(packageName != null) {
                    failMessage = new StringBuilder()
                            .append("Your team has updated ")
                            .append(packageName)
                            .append(" to include real-time crash reporting with Crashlytics.\n")
                            .append("Confirm you're part of this team and set up Android Studio here:\n")
                            .append("https://crashlytics.com/register/").append(apiKey)
                            .append("/android/").append(packageName).toString();
                } else {
                    failMessage = "Your team has updated this project to include real-time crash reporting with Crashlytics.\n" +
                    "Confirm you're part of this team and set up Android Studio here:\n" +
                    "https://crashlytics.com";
                }
                logD(failMessage);
                throw new PluginException(failMessage);
            }
        }

        if (properties.containsKey(OPT_GENERATE_RESOURCE_FILE)) {
            logD("Generating Crashlytics Resources");
            ResourceUpdateData updatedResources = buildHandler.updateBuildResources();
            logD("Set build id to " + updatedResources.getBuildId());
        }

        if (properties.containsKey(OPT_CLEANUP_RESOURCE_FILE)) {
            logD("Cleaning Crashlytics Resources");
            buildHandler.cleanBuildResources();
        }

        if (properties.containsKey(OPT_OBFUSCATING) && properties.containsKey(OPT_STORE_DEOBS)) {
            logD("Caching deobfuscation file");
            File deobsFile = new File(properties.getProperty(OPT_STORE_DEOBS));

            if (!properties.containsKey(OPT_OBFUSCATOR) || !properties.containsKey(OPT_OBFUSCATOR_VERSION)) {
                throw new IllegalArgumentException("storeDeobs requires obfuscator and obVer");
            }

            if (deobsFile.exists()) {
                final String obfuscator = properties.getProperty(OPT_OBFUSCATOR);
                final String obfuscatorVer = properties.getProperty(OPT_OBFUSCATOR_VERSION);
                logD("Saving deobfuscation file: " + deobsFile);
                deobsManager.storeDeobfuscationFile(deobsFile, obfuscator, obfuscatorVer);
            }
            else {
                logD("Crashlytics detected deobfuscation, but did not find a mapping file at " + deobsFile);
            }

        }

        // A failed or throwing mapping upload is only a warning unless -requireUploadSuccess is
        // set, in which case it becomes a PluginException. No cached files means nothing is sent.
        if (properties.containsKey(OPT_UPLOAD_DEOBS)) {
            logD("Uploading deobfuscation file");
            final boolean hasFiles = deobsManager.hasCachedDeobfuscationFiles();
            final DeobsUploader uploader = new DeobsUploader(getWebApi());

            if (hasFiles) {
                final boolean requireSuccess = properties.containsKey(OPT_REQUIRE_UPLOAD_SUCCESS);
                boolean result = false;
                try {
                    result = uploader.uploadDeobfuscationFiles(deobsManager, apiKey);
                    if (result) {
                        logD("Deobfuscation file(s) uploaded.");
                    }
                    else {
                        logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON + "..", null);
                        if (requireSuccess) {
                            throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON + "..");
                        }
                    }
                }
                catch (Exception e) {
                    logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                    if (requireSuccess) {
                        throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                    }
                }
            }
            else {
                DeveloperTools.logD("Crashlytics found no deobfuscation files.");
            }
        }

        // Unlike the mapping upload, any distribution upload failure always halts with a
        // PluginException. This covers both a false result and an exception.
        if (properties.containsKey(OPT_UPLOAD_DIST)) {
            final String path = properties.getProperty(OPT_UPLOAD_DIST);
            logD("Uploading distribution at" + path);

            final DistributionUploader uploader = new DistributionUploader(getWebApi());
            try {
                final boolean result = uploader.uploadDistribution(path, apiKey, buildSecret);
                if (!result) {
                    logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON + "..", null);
                    throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON + "..");
                }
                logD("Distribution uploaded.");
            }
            catch (Exception e) {
                logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
                throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
            }
        }


        // Runs last, after every upload has succeeded or been tolerated.
        if (properties.containsKey(OPT_NOTIFY_BUILD_EVENT)) {
            buildHandler.notifyBuildEvent();
        }
    }

    /**
     * Builds the option set for both parsing and help output. OptionBuilder keeps static state
     * that create() consumes and resets, so each withArgName/hasArg/withDescription run must be
     * followed by its own create() before the next option begins.
     */
    protected static Options createOptions() {
        Options options = new Options();

        Option buildId = new Option(OPT_GENERATE_RESOURCE_FILE, "Generate Crashlytics-required resources for the project.");
        Option deleteStrings = new Option(OPT_CLEANUP_RESOURCE_FILE, "Remove Crashlytics-generated resource files");

        OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Store the specified deobfuscation file in preparation for upload.");
        Option saveDeobs = OptionBuilder.create(OPT_STORE_DEOBS);

        Option obfuscating = new Option(OPT_OBFUSCATING, "This build included obfuscation.");

        OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optionally specify an obfuscator vendor identifier for use with storeDeobs.");
        Option obfuscatorId = OptionBuilder.create(OPT_OBFUSCATOR);

        OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optionally specify the obfuscator vendor software version for use with obfuscator.");
        Option obfuscatorVer = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);

        Option uploadDeobs = new Option(OPT_UPLOAD_DEOBS, "Attempt to upload deobfuscation file(s) to Crashlytics servers.");

        OptionBuilder.withArgName(OPT_UPLOAD_DIST_ARG);
        OptionBuilder.hasArg();
        // This option has no description, so its help line shows only the name and argument.
        Option uploadDist = OptionBuilder.create(OPT_UPLOAD_DIST);

        OptionBuilder.withArgName(OPT_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android project root");
        Option projectPath = OptionBuilder.create(OPT_PATH);

        OptionBuilder.withArgName(OPT_MANIFEST_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to AndroidManifest.xml)");
        Option manifestPath = OptionBuilder.create(OPT_MANIFEST_PATH);

        OptionBuilder.withArgName(OPT_RES_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android resources (res/ folder)");
        Option resPath = OptionBuilder.create(OPT_RES_PATH);

        OptionBuilder.withArgName(OPT_BUILD_SECRET_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("API Secret for the project");
        Option buildSecret = OptionBuilder.create(OPT_BUILD_SECRET);

        Option verbose = new Option(OPT_VERBOSE, "Verbose command line output");
        Option quiet = new Option(OPT_QUIET, "Silent command line output");

        Option help = new Option(OPT_HELP, "Display command help.");

        Option check = new Option(OPT_RESOURCE_CHECK, "Check if a resource file already exists.");

        OptionBuilder.withArgName("toolarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the build tool");
        Option toolName = OptionBuilder.create(OPT_TOOL_ID);

        OptionBuilder.withArgName("versionarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Version of the build tool");
        Option toolVersion = OptionBuilder.create(OPT_TOOL_VERSION);

        OptionBuilder.withArgName("propertiesarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Properties file that overrides the input properties");
        Option propertiesPath = OptionBuilder.create(OPT_PROPERTIES_PATH);

        Option buildEvent = new Option(OPT_BUILD_EVENT, "Notify Crashlytics that a build event has occurred");

        Option requireUploadSuccess = new Option(OPT_REQUIRE_UPLOAD_SUCCESS, "Throw an exception if the deobfuscation upload was not successful");

        // The order in which options are added has no effect on parsing. Help output sorts options
        // by name by default.
        options.addOption(buildId);
        options.addOption(deleteStrings);
        options.addOption(saveDeobs);
        options.addOption(obfuscating);
        options.addOption(obfuscatorId);
        options.addOption(obfuscatorVer);
        options.addOption(uploadDeobs);
        options.addOption(uploadDist);
        options.addOption(projectPath);
        options.addOption(manifestPath);
        options.addOption(quiet);
        options.addOption(resPath);
        options.addOption(buildSecret);
        options.addOption(verbose);
        options.addOption(help);
        options.addOption(check);
        options.addOption(requireUploadSuccess);
        options.addOption(toolName);
        options.addOption(toolVersion);
        options.addOption(buildEvent);
        options.addOption(propertiesPath);

        return options;
    }
}
