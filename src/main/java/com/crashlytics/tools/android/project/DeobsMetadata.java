package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class DeobsMetadata {
	
	static final String PARAM_DEOBS_FILE = "resource[file]";
	static final String PARAM_BUILD_ID = "resource[uuid]";
	static final String PARAM_VERSION_NAME = "resource[short_version_number]";
	static final String PARAM_VERSION_CODE = "resource[version_number]";
	static final String PARAM_PACKAGE = "resource[bundle_identifier]";
	static final String PARAM_OBFUSCATOR_ID = "resource[vendor]";
	static final String PARAM_OBFUSCATOR_VERSION = "resource[vendor_version]";
	
	/**
	 * An archive "<buildId>.zip" sits next to its metadata file "<buildId>.meta". DeobsUploader
	 * recovers the build id from the archive name to find the metadata file.
	 */
	static final String DEOBS_EXTENSION = ".zip";
	static final String DEOBS_DATA_EXTENSION = ".meta";

	private String _buildId;
	private String _obfuscatorId = null;
	private String _obfuscatorVersion = null;
	
	// Package info
	private String _packageId = null;
	/**
	 * Stays 0 when no version code is known, and toMap always emits it.
	 */
	private int _versionCode = 0;
	private String _versionName = null;
	
	public DeobsMetadata() {
	}
	
	public DeobsMetadata(String buildId, File androidManifest) throws IOException {
		_buildId = buildId;
		
		ManifestData manifest = DefaultManifestData.createManifest(androidManifest);
		_packageId = manifest.getPackage();
		
		Integer manifestVersionCode = manifest.getVersionCodeOrNull();
		if (manifestVersionCode == null) {
			DeveloperTools.logD("Crashlytics did not find a version code and is interpreting it to be 0 by default");
			_versionCode = 0;
		} else {
			_versionCode = manifestVersionCode;
		}
		_versionName = manifest.getVersionName();
	}
	
	/**
	 * Null string fields are left out of the map rather than stored as null, so a later load reads
	 * them back as null.
	 */
	public Map<String,String> toMap() {
		Map<String,String> props = new HashMap<String,String>();
		
		if (_buildId != null) {
			props.put(DeobsMetadata.PARAM_BUILD_ID, _buildId);
		}
		
		if (_obfuscatorId != null) {
			props.put(DeobsMetadata.PARAM_OBFUSCATOR_ID, _obfuscatorId);
		}
		
		if (_obfuscatorVersion != null) {
			props.put(DeobsMetadata.PARAM_OBFUSCATOR_VERSION, _obfuscatorVersion);
		}
		
		if (_packageId != null) {
			props.put(DeobsMetadata.PARAM_PACKAGE, _packageId);
		}
		
		// The only field written unconditionally, as decimal text: 42 becomes "42".
		props.put(DeobsMetadata.PARAM_VERSION_CODE, Integer.toString(_versionCode));
		
		if (_versionName != null) {
			props.put(DeobsMetadata.PARAM_VERSION_NAME, _versionName);
		}
		return props;
	}
	
	/**
	 * Overwrites every field, so any key absent from the file sets its field to null, or 0 for the
	 * version code.
	 */
	public void load(File file) throws IOException {
		JSONParser parser = new JSONParser();
		JSONObject props = null;
		FileReader reader = new FileReader(file);
		
		try {
			props = (JSONObject) parser.parse(reader);
		} catch (ParseException e) {
			throw new IOException("Exception while parsing JSON file: " + file, e);
		} finally {
			// Runs whether parsing succeeds or fails, so the file handle is released before the
			// ParseException is rethrown as an IOException.
			reader.close();
		}
		
		_buildId = (String) props.get(PARAM_BUILD_ID);
		_packageId = (String) props.get(PARAM_PACKAGE);
		
		// The code is read as a string because store writes it as one. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		String versionCodeStr = (String) props.get(PARAM_VERSION_CODE);
		if (versionCodeStr == null) {
			DeveloperTools.logD("Crashlytics did not find a version code and is interpreting it to be 0 by default");
			_versionCode = 0;
		} else {
			_versionCode = Integer.parseInt(versionCodeStr);
		}
		
		_versionName = (String) props.get(PARAM_VERSION_NAME);
		_obfuscatorId = (String) props.get(PARAM_OBFUSCATOR_ID);
		_obfuscatorVersion = (String) props.get(PARAM_OBFUSCATOR_VERSION);
	}

	/**
	 * Goes through toMap, so the file holds exactly the keys an upload would send.
	 */
	public void store(File file) throws IOException {
		JSONObject props = new JSONObject();
		
		for (Map.Entry<String,String> entry: toMap().entrySet()) {
			props.put(entry.getKey(), entry.getValue());
		}
		FileWriter writer = new FileWriter(file);
		// FileWriter(File) truncates any existing file, so the JSON fully replaces earlier
		// contents.
		writer.write(props.toJSONString());
		writer.close();
	}
	
	public String getBuildId() {
		return _buildId;
	}

	public void setBuildId(String buildId) {
		_buildId = buildId;
	}

	public String getPackageId() {
		return _packageId;
	}

	public void setPackageId(String packageId) {
		_packageId = packageId;
	}

	public int getVersionCode() {
		return _versionCode;
	}

	public void setVersionCode(int versionCode) {
		_versionCode = versionCode;
	}

	public String getVersionName() {
		return _versionName;
	}

	public void setVersionName(String versionName) {
		_versionName = versionName;
	}

	public String getObfuscatorId() {
		return _obfuscatorId;
	}

	public void setObfuscatorId(String obfuscatorId) {
		_obfuscatorId = obfuscatorId;
	}

	public String getObfuscatorVersion() {
		return _obfuscatorVersion;
	}

	public void setObfuscatorVersion(String obfuscatorVersion) {
		_obfuscatorVersion = obfuscatorVersion;
	}
	
}
