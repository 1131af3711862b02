package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Manages a directory that contains files providing deobfuscation support for released builds. This
 * directory is generally contained within another directory to which the versioned deobfuscation
 * files will be uploaded.
 * <p>
 * The buildId is used to have multiple deobs files for different releases.
 */
public class DataDirDeobsManager implements DeobfuscationManager {


  static final String OBFUSCATOR_ID_PROGUARD = "proguard";

  /**
   * The directory for storing deobfuscation files not yet uploaded for this project.
   */
  private final File _deobsPath;

  /**
   * The directory for storing deobfuscation files that have been uploaded.
   */
  private final File _deobsStoragePath;

  /**
   * An object that has access to the public buildId
   */
  private final BuildIdManager _buildIDManager;

  private final File _manifestFile;

  /**
   * Creates an instance of this class from an Android project.
   */
  public DataDirDeobsManager(AndroidProject project, BuildIdManager buildIdManager) {
    this(buildIdManager,
      project.getManifestFile(),
      new File(project.getDataDirectory(), AndroidProject.DEOBS_SUBDIR),
      new File(project.getDataDirectory(), AndroidProject.DEOBS_STORAGE_DIR));
  }

  /**
   * Creates an instance of this class from explicitly provided directories. The directories need
   * not exist at construction time.
   */
  public DataDirDeobsManager(BuildIdManager buildIdManager,
      File manifestFile,
      File deobsPath,
      File deobsStoragePath) {
    _buildIDManager = buildIdManager;
    _manifestFile = manifestFile;
    _deobsPath = deobsPath;
    _deobsStoragePath = deobsStoragePath;
  }

  /**
   * A generic file filter for deobfuscation data files.
   */
  protected static final FilenameFilter DEOBS_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      // Case-insensitive, so both "x.ZIP" and "x.zip" count as cached deobs files.
      return name.toLowerCase().endsWith(DeobsMetadata.DEOBS_EXTENSION);
    }
  };

  @Override
  public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion)
      throws IOException {

    // If the thing we're storing isn't a file, throw an exception.
    if (!deobsFile.isFile()) {
      // Thrown for directories and for paths that do not exist.
      throw new IllegalArgumentException("Invalid deobfuscation file: " + deobsFile);
    }
    
    // Ensure our deobs directory exists
    FileUtils.verifyDirectory(_deobsPath);

    // The build ID names the cached archive, so each build gets one zip and one metadata file.
    UUID buildId = _buildIDManager.getBuildId();
    File cachedDeobsFile = new File(_deobsPath, buildId.toString() + DeobsMetadata.DEOBS_EXTENSION);

    // A deobs file for this build id is already cached.
    if (cachedDeobsFile.exists()) {
      DeveloperTools.logI("Crashlytics has already stored this deobs file.");
      return;
    }
    
    // The entry inside the zip should be named mapping.txt; a file already named that way is
    // zipped as it is.
    if (deobsFile.getName().equals("mapping.txt")) {
      DeveloperTools.logD("Crashlytics is caching deobs file at " + cachedDeobsFile);
      FileUtils.zip(deobsFile, cachedDeobsFile, false);
    }
    else {
      // Proguard file - we're going to have to copy it temporarily to compress and close it.
      File deobsFileCopy = new File(_deobsPath, "mapping.txt");
      DeveloperTools.logI("Crashlytics is caching deobs file at " + cachedDeobsFile
          + " via copying " + deobsFile + " to " + deobsFileCopy);
      FileUtils.copyFile(deobsFile, deobsFileCopy);
      FileUtils.zip(deobsFileCopy, cachedDeobsFile, false);
      deobsFileCopy.delete();
    }
    
    DeobsMetadata deobs = new DeobsMetadata(buildId.toString(), _manifestFile);
    deobs.setObfuscatorId(obfuscatorId);
    deobs.setObfuscatorVersion(obfuscatorVersion);
    
    File deobsDataFile = new File(_deobsPath, buildId.toString() + DeobsMetadata.DEOBS_DATA_EXTENSION);
    deobs.store(deobsDataFile);
  }
  
  @Override
  public boolean hasCachedDeobfuscationFiles() {
    // list returns null if the path exists but is not a directory, which would make this throw.
    return _deobsPath.exists() && _deobsPath.list(DEOBS_FILTER).length > 0;
  }

  @Override
  public List<File> getDeobfuscationFiles() throws IOException {
    // A deobs directory that was never created means nothing is cached, so an empty list is
    // returned.
    if (!_deobsPath.exists()) {
      return Collections.emptyList();
    }
    FileUtils.verifyDirectory(_deobsPath);
    
    List<File> deobsFiles = new LinkedList<File>();
    for (String deobsFileName : _deobsPath.list(DEOBS_FILTER)) {
      deobsFiles.add(new File(_deobsPath, deobsFileName));
    }
    return deobsFiles;
  }

  @Override
  public File getDeobfuscationDirectory() {
    return _deobsPath;
  }

  @Override
  public File getDeobfuscationStorageDirectory() {
    return _deobsStoragePath;
  }
}
