package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

/**
 * Represents the Android project structure for both gradle and ant.
 */
public class AndroidProjectStructure {

  /**
   * Labels used by toString to report whether each path is present on disk.
   */
  public static String EXISTS = "Exists";
  public static String DOES_NOT_EXIST = "Doesn't Exist";

  private final File _projectRootDir;
  private final File _manifestFile;
  private final File _resDir;
  private final File _dataPath;
  private final File _propertyFile;

  /**
   * Creates a new representation of a project structure for an Android project
   *
   * @param projectRootDir The root dir, above the source.
   * @param manifestFile The Android Manifest
   * @param resDir the resource directory
   * @param dataPath the path where we intend to store data
   * @param propertyFile the file the properties will be stored in
   */
  public AndroidProjectStructure(File projectRootDir, File manifestFile, File resDir, File dataPath,
      File propertyFile) {
    _projectRootDir = projectRootDir;
    _manifestFile = manifestFile;
    _resDir = resDir;
    _dataPath = dataPath;
    _propertyFile = propertyFile;
  }

  /**
   * @return The Manifest File
   */
  public File getManifestFile() {
    return _manifestFile;
  }

  /**
   * @return the Root Directory of the project, not necessarily where ant/gradle build
   */
  public File getProjectRootDir() {
    return _projectRootDir;
  }

  public File getResourceDir() {
    return _resDir;
  }

  /**
   * The data path and property file are not checked, because they may not exist yet.
   */
  public boolean allExists() {
    return _projectRootDir.exists() && _manifestFile.exists() && _resDir.exists();
  }

  @Override
  public String toString() {
    // Checks each path's existence while the string is built, so the output shows the disk state
    // at that moment.
    return String.format("Root: %s (%s), Manifest: %s (%s), Res: %s (%s), Data: %s (%s)",
        _projectRootDir, existsString(_projectRootDir.exists()),
        _manifestFile, existsString(_manifestFile.exists()),
        _resDir, existsString(_resDir.exists()),
        _dataPath, existsString(_dataPath.exists()));
  }

  public String existsString(boolean exists) {
    return exists ? EXISTS : DOES_NOT_EXIST;
  }

  /**
   * @return The directory for storing data, may need maintenance
   * @throws IOException
   */
  public File getProjectDataPath() throws IOException {
    return _dataPath;
  }

  /**
   * @return The user configurable properties for the project
   */
  public File getPropertyFile() {
    return _propertyFile;
  }
}
