package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DeobsUploader {
		
	private static final String REQUEST_DEOBS_FORMAT = "%s/api/v1/%s/deobs";

	private final WebApi _webApi;
	
	/** 
	 * Simple constructor for dependency injection
	 *  
	 * @param api initialized web api to access the server
	 */
	public DeobsUploader(WebApi api) {
		_webApi = api;
	}
	/**
	 * Uploads deobs files found by DeobfuscationManager.getDeobfuscationFiles and *moves* each
	 * successfully uploaded file to the deobs archive directory, *deleting* it if the move fails.
	 *   
	 * @param deobfuscationManager instance that included all the data to collect and store deobfuscation files
	 * @param apiKey to identify which Crashlytics org to send the deobfuscation files to
	 * @return True if all files were successfully uploaded (and archived)
	 * 		or no files were available to upload, false otherwise.
	 * @throws IOException if reading metadata, uploading or archiving fails
	 */
	public boolean uploadDeobfuscationFiles(DeobfuscationManager deobfuscationManager, String apiKey) throws IOException {
		List<File> deobsFiles = deobfuscationManager.getDeobfuscationFiles();
		
		int sentFiles = 0;
		File deobsStoreDir = deobfuscationManager.getDeobfuscationStorageDirectory();
		if (deobsStoreDir != null) {
			// With no storage directory nothing is sent, so the result is false unless the file
			// list is empty.
			for (File deobsFile : deobfuscationManager.getDeobfuscationFiles()) {
				boolean success = uploadDeobsFile(deobsFile, apiKey, deobsStoreDir);
				
				if (success) {
					sentFiles++;
				}
			}
		}
		
		// An upload that returns false leaves its files in place, so they are found again on the
		// next call.
		return sentFiles == deobsFiles.size();
	}
	
	private boolean uploadDeobsFile(File deobsFile, String apiKey, File deobsStoreDir) throws IOException {
		// The sidecar path comes from the archive name: "abc.zip" reads "abc.meta" in the same
		// directory.
		String buildId = buildIdFromFilename(deobsFile);
		File deobsData = new File(deobsFile.getParent(), buildId + DeobsMetadata.DEOBS_DATA_EXTENSION);
		DeobsMetadata meta = new DeobsMetadata();
		meta.load(deobsData);
		
		// Send the file (including parameters)
		Map<String, String> params = meta.toMap();
		URL url = new URL(String.format(REQUEST_DEOBS_FORMAT, _webApi.getBaseApiUrl(), apiKey));
		boolean success = _webApi.sendFile(url, deobsFile, WebApi.MIME_TYPE_ZIP, DeobsMetadata.PARAM_DEOBS_FILE, params);
		if (success) {
			// Archive the files if successful
			FileUtils.verifyDirectory(deobsStoreDir);
			// Each file is moved on its own; if a move fails the file is deleted instead, so it is
			// not uploaded a second time.
			if (!deobsData.renameTo(new File(deobsStoreDir, deobsData.getName()))) {
				deobsData.delete();
			}
			if (!deobsFile.renameTo(new File(deobsStoreDir, deobsFile.getName()))) {
				deobsFile.delete();
			}
		}
		return success;
	}
	
	/**
	 * Takes everything before the last ".zip"; a name without ".zip" makes substring throw,
	 * because lastIndexOf returns -1.
	 */
	private String buildIdFromFilename(File f) {
		String name = f.getName();
		int extensionIndex = name.lastIndexOf(DeobsMetadata.DEOBS_EXTENSION);
		return name.substring(0, extensionIndex);
	}
}
