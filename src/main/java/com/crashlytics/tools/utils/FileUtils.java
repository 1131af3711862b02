package com.crashlytics.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers shared by the project, deobfuscation and SDK code.
 */
public class FileUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Reads the whole file as UTF-8 text.
     */
    public static String fileToString(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, UTF_8);
    }

    /**
     * A stable name for a folder, usable as a single path segment: the folder's name followed by
     * the SHA-1 of its normalized absolute path, so "." and the same folder's full path agree.
     */
    public static String getIdentifier(File folder) {
        // normalize removes "." and ".." but does not resolve symbolic links, so a link and its
        // target get different identifiers.
        String path = folder.getAbsoluteFile().toPath().normalize().toString();
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_": a
        // folder "My App" gives "My_App-" followed by 40 hex digits.
        String name = new File(path).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        return name + "-" + DigestUtils.shaHex(path);
    }

    /**
     * Creates the folder, with any missing parents, when it does not exist.
     *
     * @throws IOException if the path is a plain file or the folder cannot be created
     */
    public static void verifyDirectory(File dir) throws IOException {
        // A plain file at the path is reported instead of being replaced.
        if (dir.exists() && !dir.isDirectory()) {
            throw new IOException("Not a directory: " + dir.getAbsolutePath());
        }
        // mkdirs is only tried when nothing exists there, so its false result always means
        // failure.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Could not create directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * Writes a zip holding the one source file, as an entry named after it.
     *
     * @param deleteSource whether the source file is deleted once the zip is written
     */
    public static void zip(File source, File zipFile, boolean deleteSource) throws IOException {
        // The zip file is created before the source is opened.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            out.putNextEntry(new ZipEntry(source.getName()));
            redirect(in, out);
            out.closeEntry();
        } finally {
            IOUtils.closeQuietly(in);
            out.close();
        }
        // Deletion is reached only when the zip was written without an exception; a failed delete
        // is not reported.
        if (deleteSource) {
            source.delete();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, destination);
    }

    /**
     * Copies everything from the input to the output; neither stream is closed.
     */
    public static void redirect(InputStream in, OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }
}
