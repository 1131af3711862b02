package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

/**
 * Access to the files and settings of an Android project, whatever its build layout.
 */
public interface AndroidProject {
  /**
   * Prefix for Gradle project layout.
   */
  public static final String GRADLE_PREFIX = "src/main/";
  
  /**
   * ANT style layout projects have their manifest file at the root of the project.
   */
  public static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";

  /** Subdirectory of the data directory where deobfuscation files are stored */
  public static final String DEOBS_SUBDIR = "deobs";
  
  /** Subdirectory of the data directory where uploaded deobfuscation files should be moved */
  public static final String DEOBS_STORAGE_DIR = "deobs_uploaded";

  /**
   * ANT style layout projects have their resources directory at the root of the project.
   */
  public static final String ANDROID_RESOURCE_DIRECTORY = "res";

  /**
   * Filename where properties are stored. ANT Only.
   */
  public static final String PROPERTY_FILENAME = "crashlytics.properties";

  /**
   * Location of AndroidManifest.xml for this project's layout.
   */
  public File getManifestFile();

  /**
   * Returns Parsed Android Manifest
   *
   * @return A ManifestData object containing all of the relevant parsed information
   */
  public ManifestData getManifestData();

  /**
   * Should contain the source DATA. Eclipse: Cached in local.properties, overriden by build.xml
   * AndroidStudio: module/build/class Ant: AndroidManifest
   */
  public File getDataDirectory();

  // Finds Launcher icon, just for uploading to ui
  public File getLauncherIcon() throws IOException;

  // Where the string is stored. Eclipse: local.properties Ant: build.xml AndroidStudio :
  // module/src/build.gradle
  public File getResourceFile();

  /**
   * Root directory of the project.
   */
  public File getRootPath();

  public String getApiKey();

  public File getPropertiesPath();

  public String getProjectType();

  /**
   * Build secret for this project; it may be null, in which case BuildSecretMaintainer writes
   * nothing.
   */
  public String getBuildSecret();


}
