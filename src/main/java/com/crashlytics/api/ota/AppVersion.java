package com.crashlytics.api.ota;

import java.util.Date;

/**
 * Represents a possible application version that could be available to download and install
 */
public class AppVersion {
    /**
     * The fields are final, but timestamp is a mutable Date shared with whoever passed it in, so
     * changes to that Date show through here.
     */
    public final String displayVersion;
    public final int buildVersion;
    public final Date timestamp;
    public final long distributionCount;

    /**
     * Constructs a new AppVersion
     *
     * @param displayVersion human readable version of the app
     * @param buildVersion machine readable version of the app
     * @param timestamp version timestamp
     * @param distributionCount number of times this version has been distributed
     */
    public AppVersion(String displayVersion, int buildVersion, Date timestamp, long distributionCount) {
        this.displayVersion = displayVersion;
        this.buildVersion = buildVersion;
        this.timestamp = timestamp;
        this.distributionCount = distributionCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AppVersion={");
        sb.append("displayVersion: ");
        sb.append(displayVersion);
        sb.append(", buildVersion: ");
        sb.append(buildVersion);
        sb.append(", timestamp: ");
        sb.append(timestamp);
        sb.append(", distributionCount: ");
        sb.append(distributionCount);
        // The output opens with "{" and closes with "]"; anything parsing this string must expect
        // that pair.
        sb.append("]");
        return sb.toString();
    }
}
