/*
 * Describes a piece of software known to the web API together with its newest version, download
 * link and release notes. createFromJSON reads name, bundle id, platform and latest_version from
 * the top level, while the download URL and release notes come from the nested latest object.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Software {
	public static final String JSON_NAME = "name";
	public static final String JSON_BUNDLE_ID = "bundle_identifier";
	public static final String JSON_PLATFORM = "platform";
	public static final String JSON_LATEST = "latest";
	public static final String JSON_LATEST_VERSION = "latest_version";
	public static final String JSON_DOWNLOAD_URL = "download_url";
	public static final String JSON_RELEASE_NOTES = "release_notes";

	private final String _name;
	private final String _bundleId;
	private final String _platform;
	private final String _latestVersion;
	private final String _downloadUrl;
	private final String _releaseNotes;

	public static Software createFromJSON(JSONObject json) {
		String name = (String) json.get(JSON_NAME);
		String bundleId = (String) json.get(JSON_BUNDLE_ID);
		String platform = (String) json.get(JSON_PLATFORM);
		String latestVersion = (String) json.get(JSON_LATEST_VERSION);
		// The nested latest object must be present, otherwise reading from it throws
		// NullPointerException.
		JSONObject latest = (JSONObject) json.get(JSON_LATEST);
		String downloadUrl = (String) latest.get(JSON_DOWNLOAD_URL);
		String releaseNotes = (String) latest.get(JSON_RELEASE_NOTES);

		return new Software(name, bundleId, platform, latestVersion, downloadUrl, releaseNotes);
	}

	/**
	 * Stores the values as given without validation, so any of them may be null.
	 */
	public Software(String name, String bundleId, String platform, String latestVersion,
			String downloadUrl, String releaseNotes) {
		this._name = name;
		this._bundleId = bundleId;
		this._platform = platform;
		this._latestVersion = latestVersion;
		this._downloadUrl = downloadUrl;
		this._releaseNotes = releaseNotes;
	}

	public String getName() {
		return _name;
	}

	public String getBundleId() {
		return _bundleId;
	}

	public String getPlatform() {
		return _platform;
	}

	public String getLatestVersion() {
		return _latestVersion;
	}

	public String getDownloadUrl() {
		return _downloadUrl;
	}

	public String getReleaseNotes() {
		return _releaseNotes;
	}

	@Override
	public String toString() {
		// Prints name, bundle id and latest version, for example "Tool (com.example.tool 1.4)".
		return _name + " (" + _bundleId + " " + _latestVersion + ")";
	}
}
