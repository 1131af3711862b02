/*
 * Immutable value object carrying the name, package name, instance identifier, display version and
 * build version of a release, all set once by the constructor.
 */
package com.crashlytics.api;

public class AppRelease {

	public final String appName;
	public final String packageName;
	public final String instanceIdentifier;
	public final String displayVersion;
	public final String buildVersion;

	public AppRelease(String appName, String packageName, String instanceIdentifier, String displayVersion, String buildVersion)
	{
		this.appName = appName;
		this.packageName = packageName;
		this.instanceIdentifier = instanceIdentifier;
		this.displayVersion = displayVersion;
		this.buildVersion = buildVersion;
	}

	@Override
	public String toString()
	{
		// The printed text is labelled AppData, not AppRelease.
		return "AppData [name: " + appName + "; package: " + packageName + "; instanceIdentifier: " + instanceIdentifier + "; displayVersion: " + displayVersion
				+ "; buildVersion: " + buildVersion + "]";
	}

}
