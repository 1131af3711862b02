package com.crashlytics.tools.android.project;

import java.util.UUID;

/**
 * Bundle of data that we need to report on our resource update operation.
 */
public class ResourceUpdateData {

	/**
	 * Id created by the resource update whose result this object reports.
	 */
	private UUID _buildId;	
	
	public ResourceUpdateData(UUID buildId) {
		_buildId = buildId;
	}
	
	public UUID getBuildId() {
		return _buildId;
	}

	
}
