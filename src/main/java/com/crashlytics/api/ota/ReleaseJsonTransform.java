/*
 * Turns the JSON for one release into a Release. The summary object goes through
 * ReleaseSummariesJsonTransform's single-release reader, the authorized_devices array is passed on
 * as the device list, and each element of entries becomes a ReleaseEntry. Each entry is built from
 * its own fields plus its nested events, devices and invitation object, which the private helpers
 * convert in that order. Timestamps in entries, events and invitations are epoch-second numbers
 * passed through ApiUtils.dateFromEpochSeconds. Numbers are cast to Long because json-simple
 * parses JSON integers as Long.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Responsible for converting between JSON object and Release object
 */
public class ReleaseJsonTransform {

    /**
     * Key names in the release JSON; ID is read both for the tester in an entry and for the
     * entry's nested invitation.
     */
    private static final String SUMMARY = "summary";
    private static final String AUTHORIZED_DEVICES = "authorized_devices";
    private static final String ENTRIES = "entries";
    private static final String ID = "id";
    private static final String EMAIL_STATUS = "email_status";
    private static final String INVITATION_ID = "invitation_id";
    private static final String OVERALL_STATUS_MODIFIED_AT = "overall_status_modified_at";
    private static final String EMAIL = "email";
    private static final String EVENTS = "events";
    private static final String NAME = "name";
    private static final String OVERALL_STATUS = "overall_status";
    private static final String DEVICES = "devices";
    private static final String INVITATION = "invitation";
    private static final String ACCESS = "access";
    private static final String STATUS = "status";
    private static final String MODIFIED_AT = "modified_at";
    private static final String EVENT = "event";
    private static final String EVENT_AT = "event_at";
    private static final String BUILD_INSTANCE_ID = "build_instance_id";

    /**
     * Created once per instance and reused for every release converted.
     */
    private final ReleaseSummariesJsonTransform releaseSummaryTransform;

    /**
     * Constructs a ReleaseJsonTransform object
     */
    public ReleaseJsonTransform() {
        this.releaseSummaryTransform = new ReleaseSummariesJsonTransform();
    }

    /**
     * Converts a JSONObject containing data about a Release into a Release object.
     *
     * @param releaseJson data about a single release, may be null
     * @return Release, or null if releaseJson is null
     */
    public Release createReleaseFrom(JSONObject releaseJson) {
        if (releaseJson == null) {
            return null;
        }

        // The summary is read with the flat single-release layout, with distributed_at,
        // display_version and build_version at its top level, not the nested list layout.
        JSONObject summaryJson = (JSONObject)releaseJson.get(SUMMARY);
        ReleaseSummary summary = releaseSummaryTransform.createSingleReleaseSummaryFrom(summaryJson);
        // The JSONArray is assigned to List<String> without checking its elements, and Release
        // copies it into an unmodifiable list.
        List<String> authorizedDevices = (JSONArray)releaseJson.get(AUTHORIZED_DEVICES);

        // The loop iterates this array directly, so entries has to be present; an empty array
        // gives a Release with no entries.
        JSONArray entriesJson = (JSONArray)releaseJson.get(ENTRIES);
        List<ReleaseEntry> entries = new ArrayList<ReleaseEntry>();
        for (Object obj : entriesJson) {
            JSONObject entryJson = (JSONObject) obj;
            entries.add(createReleaseEntryFrom(entryJson));
        }

        return new Release(summary, authorizedDevices, entries);
    }

    private ReleaseEntry createReleaseEntryFrom(JSONObject jsonObject) {
        Long testerId = (Long) jsonObject.get(ID);
        String emailStatus = (String) jsonObject.get(EMAIL_STATUS);
        Long invitationId = (Long) jsonObject.get(INVITATION_ID);
        // Like event_at and modified_at below, this is an epoch-seconds value converted by
        // ApiUtils.dateFromEpochSeconds.
        Date overallStatusModifiedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(OVERALL_STATUS_MODIFIED_AT));
        String email = (String) jsonObject.get(EMAIL);

        JSONArray eventsJson = (JSONArray)jsonObject.get(EVENTS);
        // The list is sized to the array up front; both events and devices keep the order of their
        // JSON arrays.
        List<ReleaseEntryEvent> events = new ArrayList<ReleaseEntryEvent>(eventsJson.size());
        for (Object obj : eventsJson) {
            JSONObject eventJson = (JSONObject)obj;
            events.add(createReleaseEntryEventFrom(eventJson));
        }

        String name = (String) jsonObject.get(NAME);
        String overallStatus = (String) jsonObject.get(OVERALL_STATUS);
        String access = (String) jsonObject.get(ACCESS);

        JSONArray devicesJson = (JSONArray)jsonObject.get(DEVICES);
        List<Device> devices = new ArrayList<Device>(devicesJson.size());
        for (Object obj : devicesJson) {
            JSONObject deviceJson = (JSONObject)obj;
            devices.add(new Device(deviceJson));
        }

        // The whole invitation object is converted; its id is unboxed to a primitive long, so that
        // key has to be present.
        ReleaseEntryInvitation releaseEntryInvitation = createReleaseEntryInvitationFrom((JSONObject)jsonObject.get(INVITATION));

        // The arguments follow the ReleaseEntry constructor's order, which differs from the read
        // order: events sits between email and name, and access comes last after the invitation.
        return new ReleaseEntry(
                testerId,
                emailStatus,
                invitationId,
                overallStatusModifiedAt,
                email,
                events,
                name,
                overallStatus,
                devices,
                releaseEntryInvitation,
                access);
    }

    private ReleaseEntryEvent createReleaseEntryEventFrom(JSONObject jsonObject) {
        String event = (String) jsonObject.get(EVENT);
        Date eventAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(EVENT_AT));
        String buildInstanceId = (String) jsonObject.get(BUILD_INSTANCE_ID);
        return new ReleaseEntryEvent(event, eventAt, buildInstanceId);
    }

    private ReleaseEntryInvitation createReleaseEntryInvitationFrom(JSONObject jsonObject) {
        long id = (Long) jsonObject.get(ID);
        String status = (String) jsonObject.get(STATUS);
        Date modifiedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(MODIFIED_AT));
        return new ReleaseEntryInvitation(id, status, modifiedAt);
    }
}
