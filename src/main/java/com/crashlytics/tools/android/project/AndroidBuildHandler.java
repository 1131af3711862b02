package com.crashlytics.tools.android.project;

import java.io.IOException;

/**
 * Steps a build tool runs for each build: refresh resources, clean them, and report the build.
 */
public interface AndroidBuildHandler {

  /**
   * Updates any build-specific information that we will store in a project. Notably, we store
   * a buildID. That buildID has to be updated every build, so this method does that.
   *
   * @throws IOException if it cannot update the Crashlytics note in the res folder
   */
  ResourceUpdateData updateBuildResources() throws IOException;

  /**
   * Cleans the resources for this build
   */
  void cleanBuildResources();

  /**
   * This notifies our servers about a new build.
   */
  void notifyBuildEvent();
  
}
