package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a list of all the types of data available for a single release
 */
public class Release {
    /**
     * Holds one release's summary together with its authorized devices and per-tester entries.
     */
    public final ReleaseSummary summary;
    public final List<String> authorizedDevices;
    public final List<ReleaseEntry> entries;

    /**
     * Constructs a Release object and makes copies of the incoming lists so that they are unmodifiable
     *
     * @param summary summary data about a release
     * @param authorizedDevices list of all authorized devices
     * @param entries list of data about each tester
     */
    public Release(ReleaseSummary summary, List<String> authorizedDevices, List<ReleaseEntry> entries) {
        this.summary = summary;
        // Copying before wrapping keeps later changes to the caller's lists from showing through.
        // A null list throws NullPointerException here.
        this.authorizedDevices = Collections.unmodifiableList(new ArrayList<String>(authorizedDevices));
        this.entries = Collections.unmodifiableList(new ArrayList<ReleaseEntry>(entries));
    }
}
