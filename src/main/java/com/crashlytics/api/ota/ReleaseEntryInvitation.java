package com.crashlytics.api.ota;

import java.util.Date;

/**
 * Represents information about an invitation
 */
public class ReleaseEntryInvitation {
    /**
     * id is a primitive long, so building this from JSON needs the id present; a missing id fails
     * while unboxing.
     */
    public final long id;
    public final String status;
    public final Date modifiedAt;

    /**
     * Constructs a ReleaseEntryInvitation object
     *
     * @param id invitation ID
     * @param status invitation status
     * @param modifiedAt date when the invitation status was last modified
     */
    public ReleaseEntryInvitation(long id, String status, Date modifiedAt) {
        this.id = id;
        this.status = status;
        this.modifiedAt = modifiedAt;
    }
}
