package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool's jobs on a copy of the sample project, the way a build tool calls it.
 */
public class DeveloperToolsTest {

    static final String SECRET = "f6ff3e3958c573d873bb07d13ecf811ecbca83a95212076f135b027c2e6ba876";
    static final String API_KEY = "21244d5f59777e27d0da02456ac7964d9d47d7e2";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File project;

    @Before
    public void copySample() throws IOException {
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
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(output, expectedExitCode, process.waitFor());
        return output;
    }

    static String buildId(File resourceFile) throws IOException {
        String xml = FileUtils.readFileToString(resourceFile, StandardCharsets.UTF_8);
        return xml.replaceAll("(?s).*build_id\"[^>]*>([^<]*)<.*", "$1");
    }

    @Test
    public void helpPrintsTheOptions() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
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
        props.setProperty("projectPath", "/no/such/project");
        PropertiesUtils.write(options, props, null);

        run("-properties", options.getPath());

        assertTrue(resourceFile().isFile());
        assertEquals(SECRET, PropertiesUtils.read(options).getProperty("apiSecret"));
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
            run("-resourceCheck", "-generateResourceFile", "-apiSecret", SECRET);
            fail("missing resource file passed the check");
        } catch (DeveloperTools.PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/register/" + API_KEY + "/android/com.example.sampleapp"));
        }
        assertFalse(resourceFile().exists());

        run("-generateResourceFile", "-apiSecret", SECRET);
        run("-resourceCheck", "-generateResourceFile", "-apiSecret", SECRET);
    }

    @Test
    public void storeDeobsCachesTheMappingUnderTheBuildId() throws Exception {
        run("-generateResourceFile", "-obfuscating", "-storeDeobs", new File(project, "mapping.txt").getPath(),
                "-obfuscator", "proguard", "-obVer", "4.7", "-apiSecret", SECRET);
        String buildId = buildId(resourceFile());

        ZipFile zip = new ZipFile(new File(deobsDir(), buildId + ".zip"));
        try {
            assertEquals(FileUtils.readFileToString(new File(project, "mapping.txt"), StandardCharsets.UTF_8),
                    IOUtils.toString(zip.getInputStream(zip.getEntry("mapping.txt")), StandardCharsets.UTF_8));
        } finally {
            zip.close();
        }
        String meta = FileUtils.readFileToString(new File(deobsDir(), buildId + ".meta"), StandardCharsets.UTF_8);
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
            assertTrue(zip.getEntry("mapping.txt") != null);
        } finally {
            zip.close();
        }
        assertFalse(new File(deobsDir(), "mapping.txt").exists());
    }

    @Test
    public void zeroKeyEndsQuietly() throws Exception {
        File manifest = new File(project, "AndroidManifest.xml");
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, StandardCharsets.UTF_8)
                .replace(API_KEY, "0000000000000000000000000000000000000000"), StandardCharsets.UTF_8);
        run("-generateResourceFile", "-apiSecret", SECRET);
        assertFalse(resourceFile().exists());
    }

    @Test
    public void badInputEndsWithTheErrorAndTheHelp() throws Exception {
        String path = project.getPath();
        String noObfuscator = runInChildJvm(255, "-projectPath", path, "-generateResourceFile", "-obfuscating",
                "-storeDeobs", new File(project, "mapping.txt").getPath(), "-apiSecret", SECRET);
        assertTrue(noObfuscator, noObfuscator.contains("storeDeobs requires obfuscator and obVer"));

        String badSecret = runInChildJvm(255, "-projectPath", path, "-generateResourceFile", "-apiSecret", "ABC");
        assertTrue(badSecret, badSecret.contains("Invalid secret API key") && badSecret.contains("usage:"));

        String noAction = runInChildJvm(255, "-projectPath", path, "-apiSecret", SECRET);
        assertTrue(noAction, noAction.contains("Required argument(s) missing.") && noAction.contains("usage:"));

        File manifest = new File(project, "AndroidManifest.xml");
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, StandardCharsets.UTF_8)
                .replace(API_KEY, "NOT-A-KEY"), StandardCharsets.UTF_8);
        String badKey = runInChildJvm(255, "-projectPath", path, "-generateResourceFile", "-apiSecret", SECRET);
        assertTrue(badKey, badKey.contains("Invalid API key: NOT-A-KEY") && badKey.contains("usage:"));
    }
}
