package com.crashlytics.api.ota;

import java.util.Date;

/**
 * Represents summary data about a single release
 */
public class ReleaseSummary {
    /**
     * Marks a count that the source data does not provide.
     */
    private static final int UNINITIALIZED_NUMBER = -1;

    public final String externalId; // null when built from single release data, which has no external id
    public final String instanceIdentifier;
    public final long testerCount;
    public final long testerWithInstallCount; // -1 when built from release list data, which has no tester with install count
    public final long openInvitationCount;

    public final Date receivedAt;
    public final Date lastActivityAt;

    public final String displayVersion;
    public final String buildVersion;
    public final int buildVersionAsInt;

    /**
     * For data from a release list
     *
     * @param externalId release ID
     * @param instanceIdentifier release instance ID
     * @param testerCount number of testers
     * @param openInvitationCount number of open invitations for this release
     * @param receivedAt date the data was received
     * @param lastActivityAt date the last activity occurred
     * @param displayVersion release display version
     * @param buildVersion release build version
     */
    public ReleaseSummary(String externalId, String instanceIdentifier, long testerCount,
            long openInvitationCount, Date receivedAt, Date lastActivityAt, String displayVersion,
            String buildVersion) {
        // List data has no tester-with-install count, so it becomes -1.
        this(externalId, instanceIdentifier, testerCount, UNINITIALIZED_NUMBER, openInvitationCount,
                receivedAt, lastActivityAt, displayVersion, buildVersion);
    }

    /**
     * For data about a single release; the distribution date is stored as receivedAt
     *
     * @param instanceIdentifier release instance ID
     * @param testerCount number of testers
     * @param testerWithInstallCount number of testers with install
     * @param openInvitationCount number of open invitations for this release
     * @param distributedAt date of when this release was distributed
     * @param displayVersion release display version
     * @param buildVersion release build version
     */
    public ReleaseSummary(String instanceIdentifier, long testerCount, long testerWithInstallCount,
            long openInvitationCount, Date distributedAt, String displayVersion,
            String buildVersion) {
        // distributedAt fills receivedAt, and externalId and lastActivityAt stay null.
        this(null, instanceIdentifier, testerCount, testerWithInstallCount,
                openInvitationCount, distributedAt, null, displayVersion, buildVersion);
    }

    private ReleaseSummary(String externalId, String instanceIdentifier, long testerCount, long testerWithInstallCount,
            long openInvitationCount, Date receivedAt, Date lastActivityAt, String displayVersion,
            String buildVersion) {
        this.externalId = externalId;
        this.instanceIdentifier = instanceIdentifier;
        this.testerCount = testerCount;
        this.testerWithInstallCount = testerWithInstallCount;
        this.openInvitationCount = openInvitationCount;

        this.receivedAt = receivedAt;
        this.lastActivityAt = lastActivityAt;

        this.displayVersion = displayVersion;
        this.buildVersion = buildVersion;
        // buildVersion must be a decimal int string: "34" gives 34, while null or "1.2" throws
        // NumberFormatException, so a bad build version fails the whole summary.
        this.buildVersionAsInt = Integer.parseInt(buildVersion);
    }
}
