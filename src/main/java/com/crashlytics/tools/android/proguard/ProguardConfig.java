package com.crashlytics.tools.android.proguard;

import com.crashlytics.tools.android.ObfuscatorConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Parses Proguard config files and determines whether obfuscation is enabled
 * and where the mapping file is written.
 */
public class ProguardConfig implements ObfuscatorConfig {
  
    /**
     * Always reports the same fixed version; the given directory is not consulted.
     */
    public static String getProguardVersion(File proguardHome) {
    return "4.7";
  }

  public static final String PROGUARD_ID = "proguard";

  /** 
   * The command-line option that declares that no obfuscation 
   * should be performed.
   */
  public static final String OPTION_DONT_OBFUSCATE = "-dontobfuscate";

  /**
   * The command-line option that enables printing of deobfuscation 
   * files, but does not (necessarily) enable obfuscation.
   */
  public static final String OPTION_PRINT_MAPPING = "-printmapping";
  
  /** 
   * The name of the property in the project properties file that
   * points to the Proguard config file.
   */
  private static final String PROGUARD_CONFIG_PROPERTY = "proguard.config";

  private static final String DEFAULT_MAPPING_FILE = "mapping.txt";

  
  /**
   * The Proguard obfuscation configuration files.
   */
  private List<File> _configFiles = null;
  
  /** 
   * The version of Proguard in use. 
   */
  private final String _version;
  
  /**
   * Only set to <code>true</code> if config files were given and none of them
   * disables obfuscation.
   */
  private boolean _obfuscates = false;
  
  /**
   * Will be non-null when {@link #_obfuscates} is set to <code>true</code>. 
   * Holds the path to the mapping file. 
   */
  private File _deobfuscationFile = null;
  
  
  /**
   * Constructor that takes the Proguard config files and Proguard version explicitly.
   * 
   * @param proguardConfigFiles the Proguard config files to parse
   * @param proguardVersion the version of Proguard in use
   * @throws IOException if a config file cannot be read
   */
  public ProguardConfig(List<File> proguardConfigFiles, String proguardVersion) throws IOException {
    // Cleared first so the object holds no config list until updateConfig has run.
    _configFiles = null;
    _version = proguardVersion;
    updateConfig(proguardConfigFiles);
  }

  public List<File> getConfigFiles() {
    return _configFiles;
  }
  
  /**
   * Parse a new set of Proguard config files.
   * 
   * @param proguardConfigFiles the config files to reference
   * @throws IOException if a config file cannot be read
   */
  @Override
  public void updateConfig(List<File> proguardConfigFiles) throws IOException {
    
    // Initial state
    _obfuscates = !proguardConfigFiles.isEmpty();
    // Reset before parsing so a reused instance never keeps a mapping path from an earlier call.
    _deobfuscationFile = null;
    // Stores a copy, so later changes to the caller's list do not affect this object.
    _configFiles = new LinkedList<File>(proguardConfigFiles);
    
    if (proguardConfigFiles.isEmpty()) {
      return; 
    }
    
    boolean dontObfuscate = false;
    // Used when no -printmapping line is seen; a subclass may supply a different default.
    String mappingFile = getDefaultMappingsFile();
    
    for (File proguardConfigFile : proguardConfigFiles) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(proguardConfigFile));
        
        String line;
        while ((line = reader.readLine()) != null) {
          
          /*
           * Strip every comment, including ones that follow a declaration on the
           * same line, then trim whitespace before matching options.
           */
          if (line.contains("#")) {
            // strip out the comment 
            line = line.substring(0, line.indexOf("#"));
          }
          line = line.trim();
          
          if (line.startsWith(OPTION_DONT_OBFUSCATE)) {
            dontObfuscate = true;
          } else if (line.startsWith(OPTION_PRINT_MAPPING)) {
            // user has explicitly asked to print the mapping file
            mappingFile = line.replaceFirst(OPTION_PRINT_MAPPING, "").trim();
          }
        }
      } catch (IOException e) {
        // Rethrown so the finally block still closes the reader before the error reaches the
        // caller.
        throw e;
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    }
    
    // Lack of DONT_OBFUSCATE implies obfuscation; keep the last mappingFile we found
    _obfuscates = !dontObfuscate;
    if (_obfuscates) { 
      _deobfuscationFile = new File(mappingFile);
    } 
  }

  protected String getDefaultMappingsFile() {
    return DEFAULT_MAPPING_FILE;
  }
  
  @Override
  public boolean isObsfucationEnabled() {
    return _obfuscates; 
  }

  @Override
  public File getDeobfuscationFile() {
    return _deobfuscationFile;
  }
  
  @Override
  public String getObfuscatorId() {
    return PROGUARD_ID;
  }
  
  @Override
  public String getObfuscatorVersion() {
    return _version;
  }
  
  /**
   * Returns null when the properties file has no proguard.config entry.
   */
  public static File findProguardConfigFile(File projectProperties) throws FileNotFoundException, IOException {
    if (!projectProperties.exists()) {
      throw new FileNotFoundException("Properties file not found: " + projectProperties);
    }
    
    Properties props = new Properties();
    // The reader opened here is never closed by this method.
    props.load(new FileReader(projectProperties));
    if (props.containsKey(PROGUARD_CONFIG_PROPERTY)) {
      String filename = (String) props.get(PROGUARD_CONFIG_PROPERTY);
      
      // Use immediate to support absolute path
      return new File(filename);
    }
    
    return null;
  }
}
