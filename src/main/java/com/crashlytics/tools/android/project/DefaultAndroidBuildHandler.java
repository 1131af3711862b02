/*
 * Runs the per-build steps for an Android project: updating resources persists the build secret
 * and then refreshes the build ID, cleaning removes the ID, and notifying reports the package,
 * current build ID, API key and secret through DeveloperTools' web API. The one-argument
 * constructor derives an XML-backed ID manager and a secret maintainer from the project.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.IOException;

public class DefaultAndroidBuildHandler implements AndroidBuildHandler {

  protected final AndroidProject _project;

  private final BuildIdManager _buildIdManager;
  private final BuildSecretMaintainer _buildSecretMaintainer;

  public DefaultAndroidBuildHandler(AndroidProject androidProject)  {
    this(
        androidProject,
        XmlBuildIdManager.createManager(androidProject.getResourceFile()),
        new BuildSecretMaintainer(androidProject.getBuildSecret(), androidProject.getPropertiesPath())
    );


  }

  public DefaultAndroidBuildHandler(AndroidProject project,
      BuildIdManager buildIdManager,
      BuildSecretMaintainer buildSecretMaintainer) {
    _project = project;
    _buildIdManager = buildIdManager;
    _buildSecretMaintainer = buildSecretMaintainer;
  }

  @Override
  public ResourceUpdateData updateBuildResources() throws IOException {
    // Runs before the ID update, so an IOException here leaves the build ID unchanged.
    _buildSecretMaintainer.maintainBuildSecret();
    return new ResourceUpdateData(_buildIdManager.updateBuildId());
  }

  @Override
  public void cleanBuildResources() {
    _buildIdManager.removeBuildId();
  }

  @Override
  public void notifyBuildEvent() {

    // Any exception, including one from reading the build ID, is logged and dropped rather than
    // propagated.
    try {
      DeveloperTools.getWebApi().asyncNotifyBuildEvent(
        _project.getManifestData().getPackage(),
        _buildIdManager.getBuildId().toString(),
        _project.getApiKey(),
        _project.getBuildSecret());
    } catch (Exception e) {
      DeveloperTools.logD("Crashlytics was unable to note a build event");
    }
  }

}
