/*
 * Runs DeveloperTools.processArgs on a fresh copy of the sample project for each test, with the
 * tool pointed at a WebApiServer through the crashlytics.webApiUrl system property. Most tests run
 * the tool in this JVM and then check the files it leaves: the resource file's build id,
 * crashlytics.properties and the deobs folders. They also check the records that uploads add to
 * the server's data, found with waitForEntry. Runs that end in System.exit instead go to a child
 * JVM started with the same classpath, home directory and API URL, and their exit code and output
 * are checked.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.stubs.WebApiServer;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool's jobs on a copy of the sample project, the way a build tool calls it.
 */
public class DeveloperToolsTest {

    /**
     * The sample organization's build secret and API key. setApiKey looks for this key text in the
     * copied manifest.
     */
    static final String SECRET = "f6fd659707a355594d0f25c3d95ce10b2279b43239c6f599a927e768af43e4ee";
    static final String API_KEY = "2142ab1ce71bd73ca99d810662ce49ea19fdf0de";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static WebApiServer server;

    File project;

    @BeforeClass
    public static void startWebApi() throws Exception {
        server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
        // The tool reads its API address from this property, so every run in this class, including
        // runs in child JVMs, reaches this server.
        System.setProperty("crashlytics.webApiUrl", server.getUrl());
    }

    @AfterClass
    public static void stopWebApi() {
        // Cleared before the server stops, so later test classes in the same JVM do not reach a
        // stopped server.
        System.clearProperty("crashlytics.webApiUrl");
        server.stop();
    }

    /**
     * The stand-in's record of the sample organization.
     */
    static JSONObject sampleOrganization() {
        // The first entry of the server's "organizations" list, read from the live data so that
        // records added by uploads show up in it.
        return (JSONObject) ((List<?>) server.getData().get("organizations")).get(0);
    }

    /**
     * The entries of the list under the key, waiting a few seconds for one that holds the value.
     */
    static JSONObject waitForEntry(JSONObject parent, String key, String field, Object value) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about 5 seconds, so records that arrive after run has
        // returned are still found.
        for (int tries = 0; tries < 50; tries++) {
            // The list is read while holding the server object's monitor.
            synchronized (server) {
                List<?> entries = (List<?>) parent.get(key);
                // A missing list counts as empty, so the loop keeps waiting instead of throwing.
                for (Object entry : entries == null ? new ArrayList<Object>() : entries) {
                    if (value.equals(((JSONObject) entry).get(field))) {
                        return (JSONObject) entry;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + key + " entry with " + field + " " + value);
    }

    void setApiKey(String apiKey) throws IOException {
        File manifest = new File(project, "AndroidManifest.xml");
        // Plain text replacement: if the manifest no longer holds API_KEY, nothing changes.
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, StandardCharsets.UTF_8)
                .replace(API_KEY, apiKey), StandardCharsets.UTF_8);
    }

    @Before
    public void copySample() throws IOException {
        // Each test works on its own copy, so files generated by one run never reach another test.
        project = temp.newFolder("app");
        FileUtils.copyDirectory(new File("examples/sample-app"), project);
    }

    File resourceFile() {
        return new File(project, "res/values/com_crashlytics_export_strings.xml");
    }

    File deobsDir() {
        return new File(StandardAndroidProject.getDataDirectory(project), "deobs");
    }

    String run(String... args) {
        // -projectPath always comes first, followed by the test's own arguments. Exceptions such
        // as PluginException reach the test.
        List<String> all = new ArrayList<String>(Arrays.asList("-projectPath", project.getPath()));
        all.addAll(Arrays.asList(args));
        DeveloperTools.processArgs(all.toArray(new String[0]));
        return project.getPath();
    }

    /**
     * Runs the tool's main in a JVM of its own, for the runs that end in System.exit.
     */
    static String runInChildJvm(int expectedExitCode, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path")));
        if (System.getProperty("crashlytics.webApiUrl") != null) {
            command.add("-Dcrashlytics.webApiUrl=" + System.getProperty("crashlytics.webApiUrl"));
        }
        command.add(DeveloperTools.class.getName());
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so the returned output holds the error text and the help.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a wrong exit code shows what the child printed.
        assertEquals(output, expectedExitCode, process.waitFor());
        return output;
    }

    static String buildId(File resourceFile) throws IOException {
        String xml = FileUtils.readFileToString(resourceFile, StandardCharsets.UTF_8);
        // (?s) lets .* cross line breaks. The text between the first ">" after build_id" and the
        // next "<" is kept, so name="…build_id">abc</string> gives abc. With no match, the whole
        // XML comes back unchanged.
        return xml.replaceAll("(?s).*build_id\"[^>]*>([^<]*)<.*", "$1");
    }

    @Test
    public void helpPrintsTheOptions() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Restored in finally, so a failure inside processArgs still leaves System.out as it was
        // for later tests.
        System.setOut(new PrintStream(captured));
        try {
            DeveloperTools.processArgs(new String[] {"-help"});
        } finally {
            System.setOut(out);
        }
        String help = captured.toString();
        assertTrue(help, help.contains("-generateResourceFile") && help.contains("-storeDeobs <file>"));
    }

    @Test
    public void generateResourceFileWritesANewBuildIdAndKeepsTheSecret() throws Exception {
        run("-generateResourceFile", "-apiSecret", SECRET);
        String first = buildId(resourceFile());
        run("-generateResourceFile", "-apiSecret", SECRET);
        String second = buildId(resourceFile());

        // 36 characters of lowercase hex and dashes, the length of a UUID string. The second run
        // must produce a different value.
        assertTrue(first, first.matches("[0-9a-f-]{36}"));
        assertNotEquals(first, second);
        assertEquals(SECRET, PropertiesUtils.read(new File(project, "crashlytics.properties")).getProperty("apiSecret"));
        assertTrue(new File(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT, "crashlytics.log").isFile());
    }

    @Test
    public void propertiesFileSuppliesOptionsAndKeepsTheSecret() throws Exception {
        File options = temp.newFile("options.properties");
        Properties props = new Properties();
        props.setProperty("apiSecret", SECRET);
        props.setProperty("generateResourceFile", "true");
        // The command-line -projectPath that run adds wins: the resource file is created in the
        // copied project and not in this path.
        props.setProperty("projectPath", "/no/such/project");
        PropertiesUtils.write(options, props, null);

        run("-properties", options.getPath());

        assertTrue(resourceFile().isFile());
        assertEquals(SECRET, PropertiesUtils.read(options).getProperty("apiSecret"));
        // The secret given in the options file is not copied into the project's
        // crashlytics.properties.
        assertFalse(new File(project, "crashlytics.properties").exists());
    }

    @Test
    public void cleanupResourceFileRemovesIt() {
        run("-generateResourceFile", "-apiSecret", SECRET);
        run("-cleanupResourceFile", "-apiSecret", SECRET);
        assertFalse(resourceFile().exists());
    }

    @Test
    public void resourceCheckFailsOnlyWhenTheFileIsMissing() {
        try {
            // With no resource file, the check fails before the file is generated. The message
            // gives the registration path for this key and package.
            run("-resourceCheck", "-generateResourceFile", "-apiSecret", SECRET);
            fail("missing resource file passed the check");
        } catch (DeveloperTools.PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/register/" + API_KEY + "/android/com.example.sampleapp"));
        }
        assertFalse(resourceFile().exists());

        run("-generateResourceFile", "-apiSecret", SECRET);
        // Passing without an exception shows the check fails only when the file is missing.
        run("-resourceCheck", "-generateResourceFile", "-apiSecret", SECRET);
    }

    @Test
    public void storeDeobsCachesTheMappingUnderTheBuildId() throws Exception {
        run("-generateResourceFile", "-obfuscating", "-storeDeobs", new File(project, "mapping.txt").getPath(),
                "-obfuscator", "proguard", "-obVer", "4.7", "-apiSecret", SECRET);
        String buildId = buildId(resourceFile());

        // The stored zip is named after the build id that the same run wrote into the resource
        // file.
        ZipFile zip = new ZipFile(new File(deobsDir(), buildId + ".zip"));
        try {
            assertEquals(FileUtils.readFileToString(new File(project, "mapping.txt"), StandardCharsets.UTF_8),
                    IOUtils.toString(zip.getInputStream(zip.getEntry("mapping.txt")), StandardCharsets.UTF_8));
        } finally {
            zip.close();
        }
        String meta = FileUtils.readFileToString(new File(deobsDir(), buildId + ".meta"), StandardCharsets.UTF_8);
        // The metadata is checked as raw JSON text: vendor proguard and version_number "7" are
        // expected even though the run passed -obVer 4.7.
        assertTrue(meta, meta.contains("\"resource[vendor]\":\"proguard\"") && meta.contains("\"resource[version_number]\":\"7\""));
    }

    @Test
    public void storeDeobsCopiesAMappingFileOfAnotherName() throws Exception {
        File renamed = new File(project, "out.map");
        FileUtils.copyFile(new File(project, "mapping.txt"), renamed);
        run("-generateResourceFile", "-obfuscating", "-storeDeobs", renamed.getPath(),
                "-obfuscator", "proguard", "-obVer", "4.7", "-apiSecret", SECRET);

        ZipFile zip = new ZipFile(new File(deobsDir(), buildId(resourceFile()) + ".zip"));
        try {
            // The entry is named mapping.txt even though the source file is out.map.
            assertTrue(zip.getEntry("mapping.txt") != null);
        } finally {
            zip.close();
        }
        // No loose mapping.txt copy is left in the deobs folder.
        assertFalse(new File(deobsDir(), "mapping.txt").exists());
    }

    @Test
    public void zeroKeyEndsQuietly() throws Exception {
        setApiKey("0000000000000000000000000000000000000000");
        run("-generateResourceFile", "-apiSecret", SECRET);
        assertFalse(resourceFile().exists());
    }

    @Test
    public void badInputEndsWithTheErrorAndTheHelp() throws Exception {
        String path = project.getPath();
        // Each call gets a new child JVM because a failed run ends in System.exit. 255 is the exit
        // code every bad-input case here must give.
        String noObfuscator = runInChildJvm(255, "-projectPath", path, "-generateResourceFile", "-obfuscating",
                "-storeDeobs", new File(project, "mapping.txt").getPath(), "-apiSecret", SECRET);
        assertTrue(noObfuscator, noObfuscator.contains("storeDeobs requires obfuscator and obVer"));

        String badSecret = runInChildJvm(255, "-projectPath", path, "-generateResourceFile", "-apiSecret", "ABC");
        assertTrue(badSecret, badSecret.contains("Invalid secret API key") && badSecret.contains("usage:"));

        String noAction = runInChildJvm(255, "-projectPath", path, "-apiSecret", SECRET);
        assertTrue(noAction, noAction.contains("Required argument(s) missing.") && noAction.contains("usage:"));

        // Changes the copied manifest, so this must come last; the earlier calls rely on the valid
        // key.
        setApiKey("NOT-A-KEY");
        String badKey = runInChildJvm(255, "-projectPath", path, "-generateResourceFile", "-apiSecret", SECRET);
        assertTrue(badKey, badKey.contains("Invalid API key: NOT-A-KEY") && badKey.contains("usage:"));
    }

    @Test
    public void withoutApiSecretTheSignedInUsersOrganizationGivesIt() throws Exception {
        File properties = new File(project, "crashlytics.properties");
        // Without a secret and without a signed-in user, the resource file is still written, but
        // no crashlytics.properties is created.
        run("-generateResourceFile");
        assertTrue(resourceFile().isFile());
        assertFalse(properties.exists());

        RestfulWebApi api = new RestfulWebApi(server.getUrl());
        // The session persists past this client, as RestfulWebApiTest shows, so the tool's own
        // client finds this user and takes the secret from the user's organization.
        api.authenticateUser("dev@example.com", "correct-horse");
        try {
            run("-generateResourceFile");
            assertEquals(SECRET, PropertiesUtils.read(properties).getProperty("apiSecret"));
        } finally {
            // Logging out in finally keeps a signed-in session from carrying into later tests.
            api.logout();
        }
    }

    @Test
    public void uploadDeobsSendsAndMovesTheCachedFiles() throws Exception {
        String mapping = new File(project, "mapping.txt").getPath();
        run("-generateResourceFile", "-obfuscating", "-storeDeobs", mapping, "-obfuscator", "proguard", "-obVer", "4.7",
                "-apiSecret", SECRET);
        String buildId = buildId(resourceFile());
        run("-uploadDeobs", "-apiSecret", SECRET);

        // The upload is matched by its uuid, which is the build id.
        JSONObject upload = waitForEntry(sampleOrganization(), "deobs", "uuid", buildId);
        assertEquals("com.example.sampleapp", upload.get("bundle_identifier"));
        assertEquals("proguard", upload.get("vendor"));
        // After a successful upload, the zip moves to deobs_uploaded and the metadata file leaves
        // deobs.
        assertTrue(new File(StandardAndroidProject.getDataDirectory(project), "deobs_uploaded/" + buildId + ".zip").isFile());
        assertFalse(new File(deobsDir(), buildId + ".meta").exists());
    }

    @Test
    public void aRefusedDeobsUploadKeepsTheFiles() throws Exception {
        // A key no organization has, so the server refuses the upload.
        setApiKey("ffffffffffffffffffffffffffffffffffffffff");
        run("-generateResourceFile", "-obfuscating", "-storeDeobs", new File(project, "mapping.txt").getPath(),
                "-obfuscator", "proguard", "-obVer", "4.7", "-apiSecret", SECRET);
        File zip = new File(deobsDir(), buildId(resourceFile()) + ".zip");
        File meta = new File(deobsDir(), buildId(resourceFile()) + ".meta");

        run("-uploadDeobs", "-apiSecret", SECRET);
        assertTrue(zip.isFile());
        // Each entry of /proc/self/fd is an open descriptor of this process. None may resolve to
        // the metadata file once the refused upload has returned.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("the metadata file is left open", meta.getCanonicalFile(), fd.getCanonicalFile());
        }
        try {
            // -requireUploadSuccess turns the same refusal into a PluginException; the zip stays
            // in place either way.
            run("-uploadDeobs", "-requireUploadSuccess", "-apiSecret", SECRET);
            fail("a refused upload did not halt");
        } catch (DeveloperTools.PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Crashlytics halted compilation"));
        }
        assertTrue(zip.isFile());
    }

    @Test
    public void uploadDistSendsTheApkWithItsData() throws Exception {
        File apk = new File("src/test/resources/sample.apk");
        run("-uploadDist", apk.getPath(), "-apiSecret", SECRET);

        JSONObject app = waitForEntry(sampleOrganization(), "apps", "bundle_identifier", "com.example.sampleapp");
        // The instance identifier comes from sample.apk, so this finds the release that this
        // upload created.
        JSONObject release = waitForEntry(app, "releases", "instance_identifier", "acaf327c-16a4-4701-809b-f19f79b963ae");
        assertEquals("1.2.0", release.get("display_version"));
        assertEquals("7", release.get("build_version"));
        // built_at is the file's modification time in whole seconds, and file_size is its length
        // in bytes.
        assertEquals(apk.lastModified() / 1000, release.get("built_at"));
        assertEquals(apk.length(), release.get("file_size"));

        try {
            // Changing every 'f' in the secret to 'e' makes a wrong secret of the same length,
            // which must surface as a PluginException.
            run("-uploadDist", apk.getPath(), "-apiSecret", SECRET.replace('f', 'e'));
            fail("a wrong secret was accepted");
        } catch (DeveloperTools.PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("had a problem uploading the distribution"));
        }
    }

    @Test
    public void buildEventNotifiesTheBuild() throws Exception {
        run("-generateResourceFile", "-buildEvent", "-apiSecret", SECRET);
        JSONObject build = waitForEntry(sampleOrganization(), "builds", "bundle_identifier", "com.example.sampleapp");
        // The build record names the tool as DEVELOPER_TOOLS_ROOT.
        assertEquals(DeveloperTools.DEVELOPER_TOOLS_ROOT, build.get("tool"));
    }
}
