package com.crashlytics.tools.android.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProguardConfigTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File write(String name, String text) throws IOException {
        File file = temp.newFile(name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void theLastPrintMappingNamesTheMappingFile() throws IOException {
        File first = write("a.cfg", "-printmapping first.txt\n");
        File second = write("b.cfg", "  -printmapping out/map.txt # where it goes\n# -dontobfuscate\n");
        ProguardConfig config = new ProguardConfig(Arrays.asList(first, second), "4.7");
        assertTrue(config.isObsfucationEnabled());
        assertEquals(new File("out/map.txt"), config.getDeobfuscationFile());

        config = new ProguardConfig(Arrays.asList(write("c.cfg", "-keep class *\n")), "4.7");
        // With no -printmapping at all, the expected mapping file is the relative path
        // mapping.txt.
        assertEquals(new File("mapping.txt"), config.getDeobfuscationFile());
    }

    @Test
    public void dontObfuscateOrNoConfigMeansNoMapping() throws IOException {
        ProguardConfig config = new ProguardConfig(Arrays.asList(
                write("a.cfg", "-printmapping m.txt\n"), write("b.cfg", "-dontobfuscate\n")), "4.7");
        assertFalse(config.isObsfucationEnabled());
        assertNull(config.getDeobfuscationFile());

        config.updateConfig(Collections.<File>emptyList());
        assertFalse(config.isObsfucationEnabled());
    }

    @Test
    public void findsTheConfigFileInTheProjectProperties() throws IOException {
        assertEquals(new File("proguard-project.txt"),
                ProguardConfig.findProguardConfigFile(write("project.properties", "proguard.config=proguard-project.txt\n")));
        assertNull(ProguardConfig.findProguardConfigFile(write("other.properties", "target=android-19\n")));
        // A FileNotFoundException returns from the test as a pass. If the call returns normally,
        // control falls through to the AssertionError.
        try {
            ProguardConfig.findProguardConfigFile(new File(temp.getRoot(), "none.properties"));
        } catch (FileNotFoundException expected) {
            return;
        }
        throw new AssertionError("a missing properties file was read");
    }
}
