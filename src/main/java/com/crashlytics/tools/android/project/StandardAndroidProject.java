package com.crashlytics.tools.android.project;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Representation of a standard Android project on disk
 */
public class StandardAndroidProject implements AndroidProject {
	
	/**
	 * Project type used by createDefaultProject.
	 */
	private static final String STANDARD_TYPE = "STANDARD_PROJECT";

	private final File _manifestFile, _dataPath, _rootPath, _propertyFilePath, _resourceFile;
	private final ManifestData _manifestData;
	private final String _projectType;
	private final String _buildSecret;
	
	/**
	 * Set after the first try in getDataDirectory, whether or not it worked, so the directory is
	 * checked at most once.
	 */
	private boolean hasVerified =false;

	
	public static File getPropertiesLoc(File projLoc) {
		return new File(projLoc, PROPERTY_FILENAME);
	}

	public static  File getDataDirectory(File projectRootDirectory) {
		// One data directory per project, under the shared projects root, named by the identifier
		// of the root directory.
		return new File(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT, FileUtils.getIdentifier(projectRootDirectory));
	}

	/**
	 * Throws if the res directory is missing; the values directory and the file itself are not
	 * required to exist.
	 */
	public static File getStringResourceLoc(File projectResDirectory) {
        if (!projectResDirectory.isDirectory()){
            throw new IllegalArgumentException("Invalid resource path: " + 
                    projectResDirectory.getAbsolutePath());
        }
    
        File valuesPath = new File(projectResDirectory, BuildIdManager.VALUES_DIRECTORY);
		return new File(valuesPath, BuildIdManager.RESOURCE_FILENAME);
	}
	
	/**
	 * Create a default implementation of an AndroidProject.
	 * 
	 * @param structure structure implementation to fill in the projects data dir, manifest file, 
	 * 	property file, and root path data
	 * @param buildSecret to use when reporting build related information to the Crashlytics service
	 * 	use null if you do not know the secret at the time.  If the secret is not provided, we will
	 *  try to find it by looking up the project's default Crashlytics service instance.
	 * 
	 * @return project instance
	 * @throws IOException if the manifest cannot be read
	 */
	public static AndroidProject createDefaultProject(AndroidProjectStructure structure, 
			String buildSecret) throws IOException {
		return createTypedProject(structure, buildSecret, STANDARD_TYPE);
	}
	
	/**
	 * Create an AndroidProject implementation.
	 * 
	 * @param structure structure implementation to fill in the projects data dir, manifest file, 
	 * 	property file, and root path data
	 * @param buildSecret secret to embed in the project instance.  If null, the project will attempt to resolve
	 * 	the build secret for the project.
	 * @param typeData type data about the project
	 * @return project instance
	 * @throws IOException if the manifest cannot be read
	 */
	public static StandardAndroidProject createTypedProject(AndroidProjectStructure structure, 
	            String buildSecret, String typeData) throws IOException {
        File projectPath = structure.getProjectRootDir();
        if (projectPath.exists() && projectPath.isDirectory()) {
			File manifestFile = structure.getManifestFile();
			File dataPath = structure.getProjectDataPath();
	        File resDir = structure.getResourceDir();
			// This throws IllegalArgumentException before the manifest is read if the res
			// directory is missing.
			File resourceFile = getStringResourceLoc(resDir);
			ManifestData data;
			// Reads the manifest a second time through the structure rather than the local
			// manifestFile; both come from the same getter.
			data = DefaultManifestData.createManifest(structure.getManifestFile());
	        
			if (projectPath.exists() && projectPath.isDirectory()) {
				// A supplied secret is never replaced; the network lookup happens only when it is
				// null.
				if (buildSecret == null) {
					// Resolve the build secret from the organization owning the project's API key
					try {
						WebApi api = DeveloperTools.getWebApi();
						if (api != null) {
							// If the manifest has no API key, null is passed to getOrg.
							Organization org = api.getOrg(data.getMetaData().get(ManifestData.METADATA_API_KEY));
							if (org != null) {
								buildSecret = org.getBuildSecret();
							}
						}
					} catch (AuthenticationException e) {
					}
				}
				return new StandardAndroidProject(
		                projectPath,
		                manifestFile, 
		                dataPath, 
		                structure.getPropertyFile(),
		                resourceFile,
		                data,
		                typeData,
		                buildSecret);
			}
			// Only reached if the directory disappears after the first check.
			throw new IllegalArgumentException("Project path is not a directory: " + projectPath);
        }
        throw new IllegalArgumentException("Project path is not a directory: " + projectPath);
	}
	
	/**
	 * @param projectPath
	 * @param manifestFile
	 * @param projectDataPath
	 * @param propertyFilePath
	 * @param data
	 */
	public StandardAndroidProject(File projectPath, File manifestFile, File projectDataPath,
            File propertyFilePath, File resourceFile, ManifestData data, 
            String projectType, String buildSecret) {
		_manifestFile = manifestFile;
		_manifestData = data;
		_dataPath = projectDataPath;
		_rootPath = projectPath;
		_propertyFilePath = propertyFilePath;
		_resourceFile = resourceFile;
		_projectType = projectType;
		_buildSecret = buildSecret;
	}
	
	/**
	 * Synchronized so that concurrent callers do not both try to create the directory.
	 */
	protected synchronized void createDataDir() throws IOException {
		FileUtils.verifyDirectory(_dataPath);
	}
	
	@Override
	public File getManifestFile() {
		return _manifestFile;
	}
	@Override
	public ManifestData getManifestData() {
		return _manifestData;
	}
	@Override
	public File getLauncherIcon() {
		return _manifestData.getLauncherIcon();
	}
	@Override
	public File getDataDirectory() {
	    // A failure to create the directory is ignored, and the path is returned even if it does
	    // not exist.
	    if (!hasVerified) {
			try {
				FileUtils.verifyDirectory(_dataPath);
			} catch (IOException e) {
			}
			hasVerified = true;
	    }
		return _dataPath;
	}

    @Override
    public File getResourceFile() {
        return _resourceFile;
    }
	
	@Override
	public File getRootPath() {
		return _rootPath;
	}

	@Override
	public String getApiKey() {
		// Read from the manifest each time; null when the key is not declared.
		return getManifestData().getMetaData().get(ManifestData.METADATA_API_KEY);
	}

	@Override
	public File getPropertiesPath() {
		return _propertyFilePath;
	}

	@Override
	public String getProjectType() {
		return _projectType;
	}

	@Override
	public String getBuildSecret() {
		return _buildSecret;
	}
}
