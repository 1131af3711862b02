package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents all the information about a specific tester for a specific release
 */
public class ReleaseEntry {

    public final Long testerId;

    public final String emailStatus;
    public final Long invitationId;
    public final Date overallStatusModifiedAt;
    public final String email;

    public final List<ReleaseEntryEvent> events;
    public final String name;
    public final String overallStatus;
    public final List<Device> devices;
    public final ReleaseEntryInvitation invitation;
    public final String access;

    /**
     * Compared with equals against the access value, so a null access counts as not enabled.
     */
    private static final String ENABLED = "enabled";

    /**
     * Constructs a ReleaseEntry object and makes copies of the events and devices lists so that they are unmodifiable
     *
     * @param id tester ID
     * @param emailStatus tester's email status
     * @param invitationId invitation ID
     * @param overallStatusModifiedAt date the overall status was last modified
     * @param email tester email
     * @param events list of release events
     * @param name tester name
     * @param overallStatus overall status
     * @param devices list of devices
     * @param invitation invitation information
     * @param access tester's access
     */
    public ReleaseEntry(Long id, String emailStatus, Long invitationId, Date overallStatusModifiedAt,
            String email, List<ReleaseEntryEvent> events, String name, String overallStatus,
            List<Device> devices, ReleaseEntryInvitation invitation, String access) {
        this.testerId = id;
        this.emailStatus = emailStatus;
        this.invitationId = invitationId;
        this.overallStatusModifiedAt = overallStatusModifiedAt;
        this.email = email;
        // events and devices are copied and made read-only, so both must be non-null; the other
        // fields are stored as passed.
        this.events = Collections.unmodifiableList(new ArrayList<ReleaseEntryEvent>(events));
        this.name = name;
        this.overallStatus = overallStatus;
        this.devices = Collections.unmodifiableList(new ArrayList<Device>(devices));
        this.invitation = invitation;
        this.access = access;
    }

    /**
     * Determines if this tester is able to access the release
     *
     * @return true if this tester is able to access the release
     */
    public boolean isAccessEnabled() {
        // Calling equals on the constant keeps a null access from throwing.
        return ENABLED.equals(access);
    }
}
