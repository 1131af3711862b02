package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Handles existence, storage, and retrieval of deobfuscation files.
 */
public interface DeobfuscationManager {

  /**
   * Stores the deobfuscation file wherever it is expected to be, for some subsequent upload.
   *
   * @param deobsFile The deobfuscation file representing the mapping/deobs/debug data.
   * @param obfuscatorId A unique ID identifying the type of obfuscator that generated this file
   * @param obfuscatorVersion The version of the obfuscator that generated this file.
   * @throws IOException If a file write/read error occurs
   */
  public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion)
      throws IOException;

  /**
   * Determines if the deobfuscation file exists, ready to be uploaded.
   *
   * @return Whether the deobfuscation file is cached and ready to be uploaded to our servers
   */
  public boolean hasCachedDeobfuscationFiles();

  /**
   * Returns the files holding the data backing this deobfuscator, instances
   * of which may require different configurations.
   */
  public List<File> getDeobfuscationFiles() throws IOException;

  /**
   * A folder that contains all the cached deobfuscation data, including deobfuscation files
   * that have not yet been uploaded to our servers.
   */
  public File getDeobfuscationDirectory();

  /**
   * A folder containing deobfuscation files that were succesfully uploaded to our servers.
   */
  public File getDeobfuscationStorageDirectory();
}
