/*
 * Holds one issue of an App as shown by the tool, built either from explicit values or from a
 * parsed JSON object keyed by the JSON_ISSUE_ constants. The JSON path narrows numeric fields from
 * Long to int and turns the event_type code into an EventType. The constructor derives a shortened
 * subtitle once, so later setSubtitle calls leave it unchanged. Impact level, subtitle, count and
 * impacted device count have setters; the other fields never change after construction.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * Class encapsulating the information displayed by the Dev Tool for webapp issues.
 *
 */
@SuppressWarnings("unchecked")
public class Issue {

    /**
     * The types of events we might encounter
     */
    public enum EventType
    {
        CRASH, NONFATAL;

        /**
         *
         * @param eventType
         * @return the event type found, else null
         */
        private static EventType parseEventType(Long eventType)
        {
            // Maps code 1 to CRASH and code 2 to NONFATAL; any other code, or null, gives null.
            EventType returnEventType = null;

            // Calling equals on the constant keeps a null argument from throwing.
            if (CRASH_EVENT.equals(eventType))
            {
                returnEventType = EventType.CRASH;
            }
            else if (NONFATAL_EVENT.equals(eventType))
            {
                returnEventType = EventType.NONFATAL;
            }

            return returnEventType;
        }
    }

    /**
     * Codes compared against the value of the event_type field.
     */
    private static final Long CRASH_EVENT = 1L;
    private static final Long NONFATAL_EVENT = 2L;

	/**
	 * Keys for parsing json object
	 */
	public static String JSON_ISSUE_DISPLAY_ID = "display_id";
	public static String JSON_ISSUE_IMPACT_LEVEL = "impact_level";
	public static String JSON_ISSUE_TITLE = "title";
	public static String JSON_ISSUE_SUBTITLE = "subtitle";
	public static String JSON_ISSUE_CRASH_COUNT = "crashes_count";
	public static String JSON_ISSUE_IMPACTED_DEVICES_COUNT = "impacted_devices_count";
	public static String JSON_ISSUE_BUILD = "build";
	public static String JSON_ISSUE_URL = "url";
    public static String JSON_EVENT_TYPE = "event_type";

	/**
	 * member variables for issue to be displayed
	 */
	private final App _application;
	private int _impactLevel;
	private final String _title;
	private String _subtitle;
	private int _count;
	private int _impactedDeviceCount;
	private final int _displayId;
	private final String _build;
	private final String _url;
    private String _shortSubTitle;

    private EventType _eventType;

	/**
	 * Short subtitle trace for "com.example.Foo.bar": the last dot is at index 15, the last dot
	 * before it at 11, so the result is "Foo.bar"; with one dot or none the whole subtitle is
	 * kept, and a null subtitle throws NullPointerException.
	 */
	public Issue(App app, int impactLevel, String title, String subtitle, int count, int impactedDeviceCount, int displayId,
			String build, String url, EventType eventType) {
		_application = app;
		_impactLevel = impactLevel;
		_title = title;

		_subtitle = subtitle;
		_count = count;
		_impactedDeviceCount = impactedDeviceCount;
		_displayId = displayId;
		_build = build;
		_url = url;
        _eventType = eventType;
        // keep only the last two dot-separated segments of the subtitle
        _shortSubTitle = _subtitle.substring(subtitle
                .substring(0,Math.max(0, subtitle.lastIndexOf('.')))
                .lastIndexOf('.') + 1);
	}

	public Issue(JSONObject json, App app) {
		// A missing numeric key throws NullPointerException on unboxing; a missing or unknown
		// event_type leaves the event type null.
		this(
                app,
                ((Long)json.get(JSON_ISSUE_IMPACT_LEVEL)).intValue(),
                (String) json.get(JSON_ISSUE_TITLE),
                (String) json.get(JSON_ISSUE_SUBTITLE),
			    ((Long)json.get(JSON_ISSUE_CRASH_COUNT)).intValue(),
			    ((Long)json.get(JSON_ISSUE_IMPACTED_DEVICES_COUNT)).intValue(),
                ((Long)json.get(JSON_ISSUE_DISPLAY_ID)).intValue(),
                (String) json.get(JSON_ISSUE_BUILD),
                (String) json.get(JSON_ISSUE_URL), EventType.parseEventType((Long)json.get(JSON_EVENT_TYPE))
        );
	}

	public App getApplication() {
		return _application;
	}

	public int getImpactLevel() {
		return _impactLevel;
	}

	public void setImpactLevel(int impactLevel) {
		_impactLevel = impactLevel;
	}

	public String getTitle() {
		return _title;
	}

	public String getSubtitle() {
		return _subtitle;
	}

    public String getShortSubtitle() {
        return _shortSubTitle;
    }

	public void setSubtitle(String subtitle) {
		_subtitle = subtitle;
	}

	public int getCount() {
		return _count;
	}

	public void setCount(int count) {
		this._count = count;
	}

	public int getImpactedDeviceCount() {
		return _impactedDeviceCount;
	}

	public void setImpactedDeviceCount(int impactedDeviceCount) {
		_impactedDeviceCount = impactedDeviceCount;
	}

	public int getDisplayId() {
		return _displayId;
	}

	public String getBuild() {
		return _build;
	}

	public int getVersion() {
		// Takes the text between the last '(' and the last ')', so "1.2 (34)" gives 34; without
		// '(' the version is 0, and non-numeric content throws NumberFormatException.
		String version =_build.lastIndexOf('(') > -1 ? _build.substring(_build.lastIndexOf('(') + 1, _build.lastIndexOf(')')) : "0";
		return Integer.parseInt(version);
	}

	public String getUrl() {
		return _url;
	}

    public EventType getEventType(){
        return _eventType;
    }
}
