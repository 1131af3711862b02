/*
 * Reads release summaries in two JSON layouts. A release list maps keys to arrays of entries, and
 * createReleaseSummariesFrom flattens every array into one list through
 * createListReleaseSummaryFrom. The summary of a single release has flat fields and goes through
 * createSingleReleaseSummaryFrom. Each path calls a different ReleaseSummary constructor, so
 * fields that a layout lacks get that constructor's defaults.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Responsible for converting between JSON objects and ReleaseSummary objects
 */
public class ReleaseSummariesJsonTransform {

    private static final String EXTERNAL_ID = "external_id";
    private static final String INSTANCE_IDENTIFIER = "instance_identifier";
    private static final String TESTER_COUNT = "tester_count";
    private static final String TESTER_WITH_INSTALL_COUNT = "tester_with_install_count";
    private static final String OPEN_INVITATION_COUNT = "open_invitation_count";
    private static final String DISTRIBUTED_AT = "distributed_at";
    private static final String RECEIVED_AT = "received_at";
    private static final String LAST_ACTIVITY_AT = "last_activity_at";
    private static final String DISPLAY_VERSION = "display_version";
    private static final String BUILD_VERSION = "build_version";

    /**
     * Converts a JSONObject containing data about releases into a list of ReleaseSummary objects
     *
     * @param jsonObj represents data about releases
     * @return list of ReleaseSummary objects, or null if jsonObj is null
     */
    public List<ReleaseSummary> createReleaseSummariesFrom(JSONObject jsonObj) {
        if(jsonObj == null) {
            return null;
        }

        List<ReleaseSummary> releaseSummaries = new ArrayList<ReleaseSummary>();
        // Key names are ignored, and summaries are appended in the key set's iteration order and
        // then in array order. An object with no keys gives an empty list, not null.
        for (Object key : jsonObj.keySet()) {
            // Each value has to be a JSONArray, or this cast throws ClassCastException.
            JSONArray releaseSummariesJson = (JSONArray)jsonObj.get(key);
            for (Object releaseSummaryObj : releaseSummariesJson) {
                releaseSummaries.add(createListReleaseSummaryFrom((JSONObject) releaseSummaryObj));
            }
        }

        return releaseSummaries;
    }

    // Reads an entry of a release list; the versions are nested under build_version
    public ReleaseSummary createListReleaseSummaryFrom(JSONObject jsonObj) {
        String externalId = (String)jsonObj.get(EXTERNAL_ID);
        String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
        long testerCount = (Long)jsonObj.get(TESTER_COUNT);
        // This layout has no tester_with_install_count, and the list constructor used below
        // records it as -1.
        long openInvitationCount = (Long)jsonObj.get(OPEN_INVITATION_COUNT);

        Date receivedAt = ApiUtils.dateFromEpochSeconds((Long)jsonObj.get(RECEIVED_AT));
        Date lastActivityAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(LAST_ACTIVITY_AT));
        // The inner object has its own build_version key for the build number, for example
        // {"display_version": "1.4", "build_version": "42"}.
        JSONObject versionJson = (JSONObject)jsonObj.get(BUILD_VERSION);
        String displayVersion = (String) versionJson.get(DISPLAY_VERSION);
        // The build version stays a string here, but ReleaseSummary parses it with
        // Integer.parseInt. So "42" gives buildVersionAsInt 42, while a missing or non-numeric
        // value throws NumberFormatException as the summary is built.
        String buildVersion = (String) versionJson.get(BUILD_VERSION);

        return new ReleaseSummary(externalId,
                instanceIdentifier,
                testerCount,
                openInvitationCount,
                receivedAt,
                lastActivityAt,
                displayVersion,
                buildVersion);
    }

    // Reads the summary of a single release
    public ReleaseSummary createSingleReleaseSummaryFrom(JSONObject jsonObj) {
        String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
        long testerCount = (Long)jsonObj.get(TESTER_COUNT);
        // Only this layout carries tester_with_install_count; like the other counts it is unboxed,
        // so the key has to be present.
        long testerWithInstallCount = (Long)jsonObj.get(TESTER_WITH_INSTALL_COUNT);
        long openInvitationCount = (Long)jsonObj.get(OPEN_INVITATION_COUNT);
        // distributed_at goes to the constructor's distribution date, which ReleaseSummary stores
        // as receivedAt; externalId and lastActivityAt are left null.
        Date distributedAt = ApiUtils.dateFromEpochSeconds((Long)jsonObj.get(DISTRIBUTED_AT));
        String displayVersion = (String) jsonObj.get(DISPLAY_VERSION);
        String buildVersion = (String) jsonObj.get(BUILD_VERSION);

        return new ReleaseSummary(instanceIdentifier,
                testerCount,
                testerWithInstallCount,
                openInvitationCount,
                distributedAt,
                displayVersion,
                buildVersion);
    }
}
