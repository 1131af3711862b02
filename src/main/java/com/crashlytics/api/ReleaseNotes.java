package com.crashlytics.api;

import org.json.simple.JSONObject;

public class ReleaseNotes {
	public static enum Format {
		TEXT, // plain text
		MARKDOWN; // Markdown - need to pass the body string to a markdown reader for rendering
	}

	private final Format format;
	private final String body;

	/**
	 * Format values are matched case-insensitively; an unknown or missing format throws.
	 */
	public ReleaseNotes(JSONObject json) {
		this((String) json.get("format"), (String) json.get("body"));
	}

	public ReleaseNotes(String format, String body) {
		this.format = Format.valueOf(format.toUpperCase());
		this.body = body;
	}

	public Format getFormat() {
		return format;
	}

	public String getBody() {
		return body;
	}
}
