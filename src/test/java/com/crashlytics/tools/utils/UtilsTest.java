/*
 * Tests JarUtils' version comparator and PropertiesUtils.injectPropertyInFile. The comparator must
 * order version strings by number and then by qualifier. The injection must leave an unchanged
 * file as it is and rewrite a changed one with the new header while keeping its other keys.
 */
package com.crashlytics.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void versionsCompareByNumberThenQualifier() {
        // Parts compare as numbers, not text: 10 > 9 here and 2 < 10 below, where string order
        // would give the reverse.
        assertTrue(JarUtils.VERSION_STRING_COMPARATOR.compare("1.10.0", "1.9.0") > 0);
        // A version with an extra qualifier part sorts after the same version without it.
        assertTrue(JarUtils.VERSION_STRING_COMPARATOR.compare("1.2.3", "1.2.3.beta") < 0);
        assertTrue(JarUtils.VERSION_STRING_COMPARATOR.compare("2.0.0", "10.0.0") < 0);
        assertEquals(0, JarUtils.VERSION_STRING_COMPARATOR.compare("1.2.3", "1.2.3"));
    }

    @Test
    public void injectPropertyKeepsOtherKeysAndRewritesOnlyOnChange() throws IOException {
        File file = temp.newFile("crashlytics.properties");
        FileUtils.writeStringToFile(file, "#kept\nother=1\napiSecret=a\n", StandardCharsets.UTF_8);
        Properties update = new Properties();
        update.setProperty("apiSecret", "a");

        // apiSecret already equals "a", so the file is expected to stay untouched and still begin
        // with its "#kept" comment.
        PropertiesUtils.injectPropertyInFile(file, update, "header");
        assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).startsWith("#kept"));

        update.setProperty("apiSecret", "b");
        // Now the value changes, so the file is rewritten. It keeps other=1, takes apiSecret=b and
        // starts with the "#header" comment.
        PropertiesUtils.injectPropertyInFile(file, update, "header");
        Properties written = PropertiesUtils.read(file);
        assertEquals("b", written.getProperty("apiSecret"));
        assertEquals("1", written.getProperty("other"));
        assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).startsWith("#header"));
    }
}
