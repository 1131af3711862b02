/*
 * Creates a distribution for an APK. It reads release data from the APK with ApkUtils and pairs
 * the file with its build time in seconds. Both go to WebApi.createDistribution along with the two
 * keys, and that call's boolean result is returned.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.io.IOException;

public class DistributionUploader {

	private final WebApi _webApi;
	
	public DistributionUploader(WebApi api) {
		_webApi = api;
	}
	
	public boolean uploadDistribution(String apkPath, String apiKey, String secretApiKey) throws IOException, AuthenticationException {
		File apkFile = new File(apkPath);
		
		// File.lastModified is in milliseconds, and is 0 when the file is missing.
		long builtAtSeconds = apkFile.lastModified() / 1000;
		AppRelease appRelease = ApkUtils.extractAppDataFromApk(apkFile);
		// Integer division truncates, so a lastModified of 1,700,999 ms gives 1700 seconds.
		DistributionData distributionData = new DistributionData(apkFile, builtAtSeconds);
		return _webApi.createDistribution(apiKey, secretApiKey, appRelease, distributionData);
	}

}
