package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Keeps a build ID in an XML string resource so that each build can be told apart.
 */
public interface BuildIdManager {

  /**
   * Resource file, under the values directory, that holds the build ID string.
   */
  public static final String RESOURCE_FILENAME = "com_crashlytics_export_strings.xml";

  public static final String VALUES_DIRECTORY = "values";
  public static final String BUILD_ID_NAME = "com.crashlytics.android.build_id";
  public static final String XML_STRING_TAG = "string";
  public static final String XML_NAME_ATTRIBUTE = "name";
  public static final String XML_TRANSLATABLE_ATTRIBUTE = "translatable";

  /**
   * Whether or not a buildIdManager exists
   */
  public boolean fileExists();

  /**
   * Updates or generates a new buildID, returns the new buildID
   *
   * @throws IOException if it cannot generate the buildID
   */
  public UUID updateBuildId() throws IOException;

  /**
   * Gets the current buildID
   * @throws IOException if it doesn't exist
   *
   */
  public UUID getBuildId() throws IOException;

  /**
   * Remove the current buildID
   */
  public void removeBuildId();

  /**
   * The resource file that holds the build ID.
   */
  public File getResourceFile();

}
