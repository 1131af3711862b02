package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the Crashlytics string resource file.
 */
public class ResourceHelper {

  /**
   * The resources element is the document's first node, with nothing before it but the XML
   * declaration.
   */
  private static final String EMPTY_RESOURCE_FILE =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n</resources>\n";

  /**
   * The text is plain ASCII, so the platform's default charset gives the same bytes on any
   * ASCII-compatible platform.
   */
  public static InputStream createEmptyResourceFileStream() {
    return new ByteArrayInputStream(EMPTY_RESOURCE_FILE.getBytes());
  }

  /**
   * Writes the stream to the file, replacing its contents, and closes the stream.
   */
  public static void writeInputStreamToFile(InputStream is, File file) throws IOException {
    // Opening with FileOutputStream truncates an existing file, so nothing of the old contents
    // stays.
    OutputStream out = new FileOutputStream(file);
    try {
      IOUtils.copy(is, out);
    } finally {
      // The input is closed even when the copy fails; closing the output may still throw after a
      // complete copy.
      IOUtils.closeQuietly(is);
      out.close();
    }
  }

  /**
   * The string element named after the build id, or null when the document has none.
   */
  public static Element getBuildIdElement(Document doc) {
    // Nodes are visited in document order, so the first matching string element wins when the name
    // repeats.
    NodeList strings = doc.getElementsByTagName(BuildIdManager.XML_STRING_TAG);
    for (int i = 0; i < strings.getLength(); i++) {
      Element element = (Element) strings.item(i);
      if (BuildIdManager.BUILD_ID_NAME.equals(element.getAttribute(BuildIdManager.XML_NAME_ATTRIBUTE))) {
        return element;
      }
    }
    return null;
  }
}
