package com.crashlytics.api;

import java.io.File;

/**
 * This class holds the app file to upload and its build date.
 */
public class DistributionData {
	public final File distributionFile;
	/**
	 * Build time in epoch seconds; ApiUtils.dateFromEpochSeconds turns it into a Date.
	 */
	public final long builtAtSeconds;


	public DistributionData(File distributionFile, long builtAtSeconds) {
		this.distributionFile = distributionFile;
		this.builtAtSeconds = builtAtSeconds;
	}
}
