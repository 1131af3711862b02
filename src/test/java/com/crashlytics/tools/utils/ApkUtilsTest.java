/*
 * Tests APK metadata extraction on sample files and the binary XML parser on a manifest built byte
 * by byte. utf8Manifest writes an XML chunk header with a size placeholder, then a UTF-8 string
 * pool. Element chunks follow, naming strings by their pool index, and the total size is patched
 * in last. The malformed cases reuse that builder by truncating its output.
 */
package com.crashlytics.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.utils.abx.AbxNode;
import com.crashlytics.tools.utils.abx.AbxParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ApkUtilsTest {

    @Test
    public void extractsTheAppDataFromAnApk() {
        AppRelease release = ApkUtils.extractAppDataFromApk(new File("src/test/resources/sample.apk"));
        assertEquals("Sample App", release.appName);
        assertEquals("com.example.sampleapp", release.packageName);
        assertEquals("acaf327c-16a4-4701-809b-f19f79b963ae", release.instanceIdentifier);
        assertEquals("1.2.0", release.displayVersion);
        assertEquals("7", release.buildVersion);
    }

    @Test
    public void anApkWithoutBuildIdGivesNull() {
        assertNull(ApkUtils.extractAppDataFromApk(new File("src/test/resources/sample-without-build-id.apk")));
        // A plain text file that is not an APK is also expected to yield null rather than throw.
        assertNull(ApkUtils.extractAppDataFromApk(new File("examples/sample-app/mapping.txt")));
    }

    @Test
    public void readsUtf8StringPools() throws IOException {
        AbxNode manifest = new AbxParser(utf8Manifest()).parseManifest();
        assertEquals("manifest", manifest.getName());
        assertEquals("com.example.\u00fc", manifest.getAttribute("package"));
        assertEquals("7", manifest.getAttribute("versionCode"));
        assertEquals("application", manifest.getChildren().get(0).getName());
    }

    @Test
    public void malformedDataIsAnIOException() {
        byte[] manifest = utf8Manifest();
        // Both the manifest cut short by 30 bytes and a lone 8-byte array must make parseManifest
        // throw IOException.
        for (byte[] bad : Arrays.asList(Arrays.copyOf(manifest, manifest.length - 30), new byte[] {2, 0, 8, 0, 8, 0, 0, 0})) {
            try {
                new AbxParser(bad).parseManifest();
                fail("parsed " + bad.length + " bytes");
            } catch (IOException expected) {
            }
        }
    }

    /**
     * A binary XML document, as aapt writes it, with a UTF-8 string pool:
     * &lt;manifest package="com.example.ü" versionCode="7"&gt;&lt;application/&gt;&lt;/manifest&gt;.
     */
    static byte[] utf8Manifest() {
        // The pool indices used below follow this order: 0 manifest, 1 package, 2 com.example.ü, 3
        // versionCode, 4 application.
        String[] strings = {"manifest", "package", "com.example.\u00fc", "versionCode", "application"};
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            byte[] bytes = strings[i].getBytes(StandardCharsets.UTF_8);
            offsets[i] = chars.size();
            // Each UTF-8 entry is its char count, its byte count, the bytes and a NUL. For
            // "com.example.ü" that is 13, then 14, since ü takes two bytes. Single-byte lengths
            // suffice because every string is under 128.
            chars.write(strings[i].length());
            chars.write(bytes.length);
            chars.write(bytes, 0, bytes.length);
            chars.write(0);
        }
        // Pads the character data to a 4-byte boundary so the chunks that follow stay aligned.
        while (chars.size() % 4 != 0) {
            chars.write(0);
        }
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // XML chunk header: type 3, header size 8, and a total size of 0 that the putInt at offset
        // 4 fills in later.
        b.putShort((short) 3).putShort((short) 8).putInt(0);
        // The string data begins after the 28-byte pool header and one 4-byte offset per string:
        // 28 + 4 × 5 = 48.
        int stringsStart = 28 + 4 * strings.length;
        // String pool header: type 1, header size 28, chunk size, string count, no styles, the
        // UTF-8 flag (1 << 8), the strings start and a styles start of 0.
        b.putShort((short) 1).putShort((short) 28).putInt(stringsStart + chars.size()).putInt(strings.length)
                .putInt(0).putInt(1 << 8).putInt(stringsStart).putInt(0);
        for (int offset : offsets) {
            b.putInt(offset);
        }
        b.put(chars.toByteArray());
        // package takes value type 3 (a string) with pool index 2. versionCode takes type 0x10 (a
        // decimal integer) with data 7, which the parser must render as "7".
        startElement(b, 0, new int[][] {{1, 3, 2}, {3, 0x10, 7}});
        startElement(b, 4, new int[0][]);
        endElement(b, 4);
        endElement(b, 0);
        // Overwrites the placeholder at offset 4 with the full document length.
        b.putInt(4, b.position());
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * Each attribute is {name, value type, value}.
     */
    private static void startElement(ByteBuffer b, int name, int[][] attributes) {
        b.putShort((short) 0x102).putShort((short) 16).putInt(36 + 20 * attributes.length).putInt(1).putInt(-1);
        b.putInt(-1).putInt(name).putShort((short) 20).putShort((short) 20).putShort((short) attributes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] attribute : attributes) {
            // The raw value repeats the pool index only for string attributes, otherwise -1. Each
            // typed value is size 8, a zero byte, the type and the data.
            b.putInt(-1).putInt(attribute[0]).putInt(attribute[1] == 3 ? attribute[2] : -1)
                    .putShort((short) 8).put((byte) 0).put((byte) attribute[1]).putInt(attribute[2]);
        }
    }

    private static void endElement(ByteBuffer b, int name) {
        b.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name);
    }
}
