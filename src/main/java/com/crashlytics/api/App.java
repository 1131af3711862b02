/*
 * Represents one application from the web API, built either from explicit values or from a parsed
 * JSON object keyed by the JSON_ constants. The JSON path narrows the numeric counts to int and
 * maps the status text onto Status, falling back to UNKNOWN. Equality, hashing and toString all
 * rest on the bundle id, so the constructor rejects a null or empty one. getIconImageOrNull
 * resolves a relative icon URL against the shared web API's base URL before downloading.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class App {

	public static enum Status {
		ACTIVATED,
		BUILT,
		CONFIGURED,
		NEW,
		DELETED, // In trash / to be deleted
		UNKNOWN; // An status the api doesn't know yet
	}

	/**
	 * Matches case-insensitively by upper-casing first, so "configured" gives CONFIGURED; any
	 * failure, including a null or unrecognised value, is logged and yields UNKNOWN instead of
	 * propagating.
	 */
	private static Status statusFromString(String statusStr) {
		try {
			return Status.valueOf(statusStr.toUpperCase());
		} catch (Exception e) {
			DeveloperTools.logE("Unknown status string: " + statusStr, e);
			return Status.UNKNOWN;
		}
	}

	// JSON constants
	private static final String JSON_ID = "id";
	private static final String JSON_NAME = "name";
	private static final String JSON_BUNDLE_ID = "bundle_identifier";
	private static final String JSON_PLATFORM = "platform";
	private static final String JSON_STATUS = "status";
	private static final String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";
	private static final String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";
	private static final String JSON_ICON64_URL = "icon_url";

	private final String _id;
	private final String _name;
	private final String _bundleId;
	private final String _platform;
	private final String _icon64_url;
	private final int _impactedDeviceCount;
	private final int _unresolvedIssueCount;

	private final Organization _org;
	private final Status _status;

	public App(String id, String name, String bundleId, String platform, String icon64_url, int impactedDeviceCount,
			int unresolvedIssueCount, Organization org, Status status) {
		// Required because equals, hashCode, toString and bundleIdEquals all read the bundle id.
		if (bundleId == null || bundleId.isEmpty()) {
			throw new IllegalArgumentException("Invalid bundleId: " + bundleId);
		}
		_id = id;
		_name = name;
		_bundleId = bundleId;
		_platform = platform;
		_icon64_url = icon64_url;
		_org = org;
		_status = status;
		_impactedDeviceCount = impactedDeviceCount;
		_unresolvedIssueCount = unresolvedIssueCount;
	}

	public App(JSONObject json, Organization org) {
		// The counts are cast to Long, the type json-simple uses for integral numbers, and
		// narrowed to int; a missing count key throws NullPointerException while the arguments are
		// evaluated.
		this((String) json.get(JSON_ID), (String) json.get(JSON_NAME), (String) json.get(JSON_BUNDLE_ID),
				(String) json.get(JSON_PLATFORM), (String) json.get(JSON_ICON64_URL),
				((Long) json.get(JSON_IMPACTED_DEVICE_COUNT)).intValue(),
				((Long) json.get(JSON_UNRESOLVED_ISSUE_COUNT)).intValue(),
				org,
				statusFromString((String) json.get(JSON_STATUS)));
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getBundleIdForDisplay() {
		return _bundleId;
	}

	public boolean bundleIdEquals(String bundleId) {
		// Ignores case, whereas equals compares bundle ids exactly, so two apps can match here yet
		// be unequal.
		return _bundleId.equalsIgnoreCase(bundleId);
	}

	public String getPlatform() {
		return _platform;
	}

	public String getIcon64URL() {
		return _icon64_url;
	}

	public int getImpactedDeviceCount() {
		return _impactedDeviceCount;
	}

	public int getUnresolvedIssueCount() {
		return _unresolvedIssueCount;
	}

	public Organization getOrganization() {
		return _org;
	}

	public Status getStatus() {
		return _status;
	}

	@Override
	public int hashCode() {
		return _bundleId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && obj.getClass() == getClass()) {
			return _bundleId.equals(((App) obj)._bundleId);
		}
		return false;
	}

	@Override
	public String toString() {
		return _bundleId + ":" + _name;
	}

	public BufferedImage getIconImageOrNull() {
		BufferedImage returnIconImage = null;
		String iconURL = getIcon64URL();
		try {
			// A URL not starting with "http" is treated as relative and prefixed with the web
			// API's base URL; the icon URL must not be null.
			if (!iconURL.startsWith("http")) {
				// url is relative -- add the API URL to grab the remote icon resource
				iconURL = DeveloperTools.getWebApi().getBaseApiUrl() + iconURL;
			}
			// ImageIO.read returns null when no reader understands the data; an IOException is
			// logged and null is returned.
			returnIconImage = ImageIO.read(new URL(iconURL));
		} catch (IOException e) {
			DeveloperTools.logE("Could not get image from " + iconURL, e);
		}

		return returnIconImage;
	}
}
