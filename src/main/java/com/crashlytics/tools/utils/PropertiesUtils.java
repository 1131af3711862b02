/*
 * Reads and writes java.util.Properties files and merges new entries into an existing file. read
 * decodes the file as UTF-8, while write hands an OutputStream to Properties.store, which writes
 * ISO-8859-1 with escapes. injectPropertyInFile chains the two: it reads the file, creates it if
 * missing, applies the changed entries and rewrites the file only if something differed.
 */
package com.crashlytics.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PropertiesUtils {

    public static Properties read(File propertiesFile) throws IOException {
        Properties propertiesFromDisk = new Properties();
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8");
            propertiesFromDisk.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return propertiesFromDisk;
    }

    public static void write(File propertiesFile, Properties props, String comment) throws IOException {
        OutputStream out = new FileOutputStream(propertiesFile);
        try {
            props.store(out, comment);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static void injectPropertyInFile(File propertiesFile, Properties propertiesToUpdate, String header) throws IOException {
        Properties props = null;
        try {
            props = read(propertiesFile);
        } catch (IOException io) {
            // A missing file is created below; an existing one that can't be read is not replaced.
            if (propertiesFile.exists()) {
                throw io;
            }
        }

        // props is still null only when the read failed and the file does not exist, so an empty
        // file is created and filled from scratch.
        if (props == null) {
            propertiesFile.delete();
            propertiesFile.createNewFile();
            props = new Properties();
        }

        boolean changedAny = false;
        for (Map.Entry e : propertiesToUpdate.entrySet()) {
            // An entry counts as changed when its key is absent or its stored value is not equal,
            // so identical entries leave changedAny false.
            if (!props.containsKey(e.getKey()) || !e.getValue().equals(props.get(e.getKey()))) {
                props.put(e.getKey(), e.getValue());
                changedAny = true;
            }
        }

        // When nothing changed, the file is not rewritten and keeps its existing contents and
        // layout.
        if (changedAny) {
            write(propertiesFile, props, header);
        }
    }

    public static String toString(Properties properties) {
        StringBuilder argsStr = new StringBuilder();
        for (Map.Entry argEntry : properties.entrySet()) {
            // Each entry starts with a newline, so a non-empty result begins with "\n", and an
            // empty Properties gives "". Entries follow the Hashtable's iteration order.
            argsStr.append("\n-" + argEntry.getKey() + " " + argEntry.getValue());
        }
        return argsStr.toString();
    }
}
