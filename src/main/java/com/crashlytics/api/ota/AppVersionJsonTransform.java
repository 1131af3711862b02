/*
 * Builds an AppVersion from one json-simple object by reading four keys: major becomes the display
 * version, minor is parsed into the build number, created_at is parsed as a date, and
 * distribution_count is taken as a Long.
 */
package com.crashlytics.api.ota;

import com.crashlytics.tools.android.DeveloperTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

public class AppVersionJsonTransform {

    /**
     * The trailing Z is quoted, so it is matched as literal text and the parsed time is read in
     * the JVM's default time zone.
     */
    static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    static final String MAJOR="major";
    static final String MINOR="minor";
    static final String CREATED_AT="created_at";
    static final String DISTRIBUTION_COUNT="distribution_count";

    public AppVersion transform(JSONObject jsonAppVersion) {
        String displayVersion = (String)jsonAppVersion.get(MAJOR);

        int buildVersion = 0;
        try {
            // A missing or non-numeric minor, such as "1.2", makes parseInt throw
            // NumberFormatException and leaves the build version at 0.
            buildVersion = Integer.parseInt((String)jsonAppVersion.get(MINOR));
        } catch (NumberFormatException e) {
            // build version stays 0 when it is not numeric
        }

        String timestampString = (String)jsonAppVersion.get(CREATED_AT);
        SimpleDateFormat jsonDateFormat = new SimpleDateFormat(JSON_DATE_FORMAT);
        Date timestamp = null;
        try {
            timestamp = jsonDateFormat.parse(timestampString);
        } catch (ParseException e) {
            DeveloperTools.logE("Could not parse date string: " + timestampString, e);
            // On an unparseable date the error is logged and the current time is used, so the
            // result still has a timestamp.
            timestamp = new Date();
        }

        long distributionCount = (Long)jsonAppVersion.get(DISTRIBUTION_COUNT);

        return new AppVersion(displayVersion, buildVersion, timestamp, distributionCount);
    }
}
