/*
 * Holds one organization from the web API, including its API key and build secret, built from
 * explicit values or from a parsed JSON object keyed by the WebApi JSON_ORG_ constants. The JSON
 * path first delegates with an app count of zero, then replaces it with the sum of the values in
 * the apps_counts object. Equality and hashing use alias, API key and name only, so id, app count
 * and build secret never affect them.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class Organization {

	private final String _id;
	private final String _alias;
	private final String _name; // display name
	private final String _apiKey;
	private int _appCount;
	private final String _buildSecret;

	public Organization(String id, String alias, String name, String apiKey, int appCount, String buildSecret) {
		// Alias, name and API key must be non-empty; a null one throws NullPointerException from
		// isEmpty.
		if (alias.isEmpty() || name.isEmpty() || apiKey.isEmpty()) {
			throw new IllegalArgumentException("Unexpected empty parameter: " +
					alias + ", " + name + ", " + apiKey);
		}
		_id = id;
		_alias = alias;
		_name = name;
		_apiKey = apiKey;
		_appCount = appCount;
		_buildSecret = buildSecret;
	}

	public Organization(JSONObject json) {
		this(
				(String) json.get(WebApi.JSON_ORG_ID),
				(String) json.get(WebApi.JSON_ORG_ALIAS),
				(String) json.get(WebApi.JSON_ORG_NAME),
				(String) json.get(WebApi.JSON_ORG_API_KEY),
				0,
				(String) json.get(WebApi.JSON_ORG_BUILD_SECRET)
				);

		// Sums every value of the apps_counts object, so counts of 3 and 2 give 5; a missing
		// object throws NullPointerException.
		int count = 0;
		JSONObject appsCounts = (JSONObject) json.get(WebApi.JSON_ORG_APPS_COUNTS);
		for (Object obj : appsCounts.values()) {
			Number i = (Number) obj;
			count += i.intValue();
		}
		_appCount = count;
	}

	public String getAlias() {
		return _alias;
	}

	public String getName() {
		return _name;
	}

	public String getApiKey() {
		return _apiKey;
	}

	public int getAppCount() {
		return _appCount;
	}
	public String getId()
	{
		return _id;
	}
	public String getBuildSecret()
	{
		return _buildSecret;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_alias == null) ? 0 : _alias.hashCode());
		result = prime * result
				+ ((_apiKey == null) ? 0 : _apiKey.hashCode());
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && getClass() == obj.getClass()) {
			Organization other = (Organization) obj;
			// appCount not used for comparison
			return _alias.equals(other._alias) && _apiKey.equals(other._apiKey) &&
					_name.equals(other._name);
		}
		return false;
	}

	@Override
	public String toString() {
		return _name;
	}

}
