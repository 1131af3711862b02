package com.crashlytics.api.ota;

import java.util.Date;

/**
 * Represents an event a tester took related to a specific release
 */
public class ReleaseEntryEvent {
    /**
     * Any field may be null when its JSON key was absent.
     */
    public final String event;
    public final Date eventAt;
    public final String buildInstanceId;

    /**
     * Constructs a ReleaseEntryEvent object
     *
     * @param event event type
     * @param eventAt date when the event occurred
     * @param buildInstanceId build instance ID
     */
    public ReleaseEntryEvent(String event, Date eventAt, String buildInstanceId) {
        this.event = event;
        this.eventAt = eventAt;
        this.buildInstanceId = buildInstanceId;
    }

}
