/*
 * Writes the build secret into a properties file under the DeveloperTools.OPT_BUILD_SECRET key,
 * creating the file first if it is missing. Only file creation can throw; a failed injection is
 * logged at debug level and swallowed.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Maintains the build secret given the current project structure
 */
public class BuildSecretMaintainer {

  private final String _buildSecret;
  private final File _propertiesPath;

  public BuildSecretMaintainer(String buildSecret, File propertiesPath) {
    _buildSecret = buildSecret;
    _propertiesPath = propertiesPath;
  }

  public void maintainBuildSecret() throws IOException {

    // With a null secret or path there is nothing to persist, so the method returns before
    // touching disk.
    if (_buildSecret == null || _propertiesPath == null) {
      return;
    }

    if (!_propertiesPath.exists()) {
      // An IOException from creating the file is not caught and reaches the caller.
      _propertiesPath.createNewFile();
    }

    //we don't really care if this fails
    try {
      Properties props = new Properties();
      props.put(DeveloperTools.OPT_BUILD_SECRET, _buildSecret);

      PropertiesUtils.injectPropertyInFile(
          _propertiesPath,
          props,
          "Contains API Secret used to validate your application. Commit to internal source control; avoid making secret public.");
    } catch (IOException io) {
      DeveloperTools.logD("Crashlytics was unable to inject property into file: "+_propertiesPath);
    }
  }
}
