package com.crashlytics.tools.android.project;

import com.android.sdklib.xml.AndroidManifestParser;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parsed contents of an Android manifest file.
 */
public class DefaultManifestData implements ManifestData {

  /**
   * Supplies the manifest twice, because createManifest opens two separate streams on it, one per
   * parser.
   */
  public interface ManifestProvider {

    public InputStream getManifestStream() throws ManifestData.ManifestIOException;

    public File getManifestFile() throws ManifestData.ManifestIOException;
  }

  private static final String XMLTAG_VERSION_NAME = "android:versionName";
  private static final String XMLTAG_ICON = "android:icon";
  private static final String PNG_EXTENSION = ".png";
  private final File _resDir;
  private final String _versionName;
  private final Set<String> _services;
  private final Set<String> _usesPermissions;
  private final Hashtable<String, String> _metaData;
  private final String _packageName;
  private final Integer _versionCodeOrNull;
  private final String _launcherActivityName;

  /**
   * The icon name as extracted from the XML file.
   */
  private String _iconName = null;

  private String _applicationClass = null;

  /**
   * Reads the manifest from a file
   *
   * @throws ManifestIOException if the manifest cannot be found or parsed
   */
  public static DefaultManifestData createManifest(final File manifestFile)
      throws ManifestIOException {

    return createManifest(new ManifestProvider() {
      @Override
      public InputStream getManifestStream() throws ManifestIOException {
        try {
          return new FileInputStream(manifestFile);
        } catch (FileNotFoundException e) {
          throw new ManifestIOException(
            "Crashlytics could not find the manifest. Not found at "+manifestFile.getAbsolutePath());
        }
      }
      @Override
      public File getManifestFile() {
        return manifestFile;
      }

    });
  }

  public static DefaultManifestData createManifest(ManifestProvider manifestProvider)
      throws ManifestIOException {

    File manifestFile = manifestProvider.getManifestFile();
    // In this overload the resource directory is taken to be the "res" folder beside the manifest.
    File resDir = new File(manifestFile.getParentFile(), AndroidProject.ANDROID_RESOURCE_DIRECTORY);
    return createManifest(manifestProvider, manifestFile.getAbsolutePath(), resDir);
  }

  /**
   * Parses the manifest in two passes: the SDK parser gives the package, version code and launcher
   * activity, and a DOM pass gives the rest.
   */
  public static DefaultManifestData createManifest(ManifestProvider manifestProvider,
      String manifestPathOnDisk, File resDir)
      throws ManifestIOException {
    //load up the sdk parser so that when we parse,
    //its forgiving
    Set<String> services = new HashSet<String>();
    Set<String> usesPermissions = new HashSet<String>();
    Hashtable<String,String> metaData = new Hashtable<String, String>();
    String iconName = null;
    String applicationClass = null;

    // First stream; it is closed before the second pass opens a new one.
    InputStream inputStream = manifestProvider.getManifestStream();
    com.android.sdklib.xml.ManifestData data;
    try {
      data = AndroidManifestParser.parse(inputStream);
    } catch (Exception e) {
      throw new ManifestIOException("Crashlytics could not parse "+manifestPathOnDisk +" as an Android manifest.", e);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        // An error here replaces any parse exception already thrown from the try block.
        throw new ManifestIOException("Crashlytics could not close the manifest input stream.");
      }
    }

    String versionName;

    //now, parse the version information
    inputStream = manifestProvider.getManifestStream();
    try {

      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs from the manifest
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilderFactory.setExpandEntityReferences(false);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(inputStream);
      Element manifestRoot = doc.getDocumentElement();
      // getAttribute returns an empty string, not null, when versionName is missing.
      versionName = manifestRoot.getAttribute(XMLTAG_VERSION_NAME);

      services.clear();

      NodeList appNodes = manifestRoot.getElementsByTagName("application");
      // With no application element, icon, application class, services, meta-data and permissions
      // all stay empty or null.
      if (appNodes.getLength() != 0) {
        Element applicationEl = (Element) appNodes.item(0);
        if (applicationEl.hasAttribute(XMLTAG_ICON)) {
                // An icon given as "@drawable/ic_launcher" becomes "ic_launcher"; other references
                // such as "@mipmap/..." are left as they are.
                iconName =
                        applicationEl.getAttribute(XMLTAG_ICON).replaceFirst("@drawable/", "");
        }
        if (applicationEl.hasAttribute("android:name")) {
          applicationClass = applicationEl.getAttribute("android:name");
          //Handle custom application classes
          if (applicationClass.startsWith(".") ) {
            applicationClass = data.getPackage()+applicationClass;
          }
        }

        NodeList serviceNodes = applicationEl.getElementsByTagName("service");

        for (int i = 0; i < serviceNodes.getLength(); i++) {
          String serviceName = ((Element) serviceNodes.item(i)).getAttribute("android:name");
          // getAttribute returns an empty string for a missing name, so this check never skips
          // anything and "" can be added.
          if (serviceName != null) {
            services.add(serviceName);
          }
        }

        NodeList metaDataNodes = applicationEl.getElementsByTagName("meta-data");
        for (int i = 0; i < metaDataNodes.getLength(); i++) {
          Element e = (Element)metaDataNodes.item(i);
          String name = e.getAttribute("android:name");
          String value = e.getAttribute("android:value");
          // Later meta-data entries with the same name replace earlier ones.
          metaData.put(name, value);
        }

        // These are read from the root element, but only when an application element is also
        // present.
        NodeList usesPermissionNodes = manifestRoot.getElementsByTagName("uses-permission");
        for (int i = 0; i < usesPermissionNodes.getLength(); i++) {
          Element e = (Element)usesPermissionNodes.item(i);
          String permission = e.getAttribute("android:name");
          usesPermissions.add(permission);
        }
      }

    }
    catch (Exception e) {
      throw new ManifestIOException("Crashlytics could not parse the manifest found at "
          +manifestPathOnDisk, e);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        throw new ManifestIOException("Crashlytics could not close the manifest input stream.");
      }
    }

    // A missing package is only logged, and the null is kept in the result.
    if (data.getPackage() == null) {
      DeveloperTools.logD("Crashlytics could not find a package name. "
          + "This will likely cause issues during upload deobs files.");
    }

    String packageName = data.getPackage();
    Integer versionCode = data.getVersionCode();
    com.android.sdklib.xml.ManifestData.Activity launcherActivity = data.getLauncherActivity();

    String launcherActivityName = (launcherActivity == null) ? null :launcherActivity.getName();

    return new DefaultManifestData(resDir,
                            versionName,
                            services,
                            usesPermissions,
                            metaData,
                            iconName,
                            applicationClass,
                            packageName,
                            versionCode,
                            launcherActivityName);
  }

  /**
   * Creates a new ManifestData from a pre-parsed manifest, so all values are filled in
   *
   * @param resDir the resource directory
   * @param versionName the build version based on the android manifest
   * @param services services within the application
   * @param usesPermissions permissions the application uses
   * @param metaData meta-data entries of the application
   * @param iconName the name of the launcher icon
   * @param applicationClass the application class declared in the manifest
   * @param packageName the java package declared in the manifest
   * @param versionCodeOrNull the version code declared in the manifest
   * @param launcherActivityName the name of the default activity (used for displaying the icon
   *                             within the SDK)
   */
  public DefaultManifestData(File resDir,
      String versionName,
      Set<String> services,
      Set<String> usesPermissions,
      Hashtable<String, String> metaData,
      String iconName,
      String applicationClass,
      String packageName,
      Integer versionCodeOrNull,
      String launcherActivityName) {
    _resDir = resDir;
    _versionName = versionName;
    _services = services;
    _usesPermissions = usesPermissions;
    _metaData = metaData;
    _iconName = iconName;
    _applicationClass = applicationClass;
    _packageName = packageName;
    _versionCodeOrNull = versionCodeOrNull;
    _launcherActivityName = launcherActivityName;
  }

  /**
   * Builds an empty DefaultManifestData.
   */
  protected DefaultManifestData() {
    _resDir = null;
    _versionName = null;
    _services = null;
    _usesPermissions = null;
    _metaData = null;
    _iconName = null;
    _applicationClass = null;
    _packageName = null;
    _versionCodeOrNull = null;
    _launcherActivityName = null;
  }

  //Example: drawable
  private static final FilenameFilter DRAWABLE_FOLDER_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(final File dir, final String name) {
      // Matches qualified folders such as drawable-hdpi as well as plain drawable.
      return name.startsWith("drawable") && new File(dir, name).isDirectory();
    }
  };

  //Filter for files that end in .png
  private static final FilenameFilter PNG_FILE_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(final File dir, final String name) {
      return name.toLowerCase().endsWith(PNG_EXTENSION);
    }
  };

  /**
   * Searches the {@code drawable*} directories of the resource directory for a {@code .png}
   * file named after the launcher icon and returns the first one found.
   *
   * @return The .png icon, or null if none is found
   */
  @Override
  public File getLauncherIcon() {
    // Also returns null when the icon reference had no "@drawable/" prefix, because no file name
    // can match it then.
    if (_iconName == null || !_resDir.exists()) {
      return null;
    }

    // The match needs the exact length plus a prefix check, so "ic" + ".png" gives 6 and matches
    // ic.png but not icon.png.
    int iconNameLength = _iconName.length() + PNG_EXTENSION.length();

    // Folders are searched in the order listFiles returns, so which density's icon comes back is
    // not fixed.
    for (File drawableDir : _resDir.listFiles(DRAWABLE_FOLDER_FILTER)) {
      for (String drawable : drawableDir.list(PNG_FILE_FILTER)) {
        if (drawable.length() == iconNameLength && drawable.startsWith(_iconName)) {
          return new File(drawableDir.getAbsoluteFile(), drawable);
        }
      }
    }
    return null;
  }

  /**
   * Returns Package value from the parsed manifest file.
   * @return The package name
   */
  @Override
  public String getPackage() {
    return _packageName;
  }

  /**
   * Returns Version Code from the Parsed manifest
   * @return The version code, or null.
   */
  @Override
  public Integer getVersionCodeOrNull() {
    return _versionCodeOrNull;
  }

  /**
   * Returns Version Name from the Parsed manifest
   * @return The version name as a String.
   */
  @Override
  public String getVersionName() {
    return _versionName;
  }

  /**
   * Find if a certain service is declared within the application.<br>
   *
   *
   * @return True if the specified service is declared, false otherwise
   */
  @Override
  public boolean declaresService(String serviceName) {
    return _services.contains(serviceName);
  }

  @Override
  public String getMainActivity() {
    return _launcherActivityName;
  }

  @Override
  public String getApplicationClass() {
    return _applicationClass;
  }

  @Override
  public Hashtable<String, String> getMetaData() {
    return _metaData;
  }

  @Override
  public boolean usesPermission(String permission) {
    return _usesPermissions.contains(permission);
  }

  @Override
  public String getPackageName() {
    return _packageName;
  }

}
