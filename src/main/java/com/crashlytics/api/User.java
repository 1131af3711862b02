/*
 * Holds the signed-in account: email, optional display name and session token, built from values
 * or from a parsed JSON object keyed by the WebApi JSON_USER_ and JSON_SESSION_TOKEN constants.
 * Equality and hashing rest on email and token together.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * User account
 *
 */
@SuppressWarnings("unchecked")
public class User {
	private final String _email;
	private final String _name;
	private final String _token;

	public User(String email, String name, String token) {
		// Email and token must be non-empty; a null one throws NullPointerException, while the
		// name may be null.
		if (email.isEmpty() || token.isEmpty()) {
			throw new IllegalArgumentException("Unexpected empty value: " +
					email + ", " + token);
		}
		_email = email;
		_name = name;
		_token = token;
	}

	public User(JSONObject json) {
		this((String) json.get(WebApi.JSON_USER_EMAIL),
				(String) json.get(WebApi.JSON_USER_NAME),
				(String) json.get(WebApi.JSON_SESSION_TOKEN));
	}

	public String getEmail() {
		return _email;
	}

	/**
	 * @return User's name, which can be null
	 */
	public String getName() {
		return _name;
	}

	public String getToken() {
		return _token;
	}

	/**
	 * Like equals, ignores the name.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_email == null) ? 0 : _email.hashCode());
		result = prime * result + ((_token == null) ? 0 : _token.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && getClass() == obj.getClass()) {
			User other = (User) obj;
			// name not used for comparison
			return _email.equals(other._email) && _token.equals(other._token);
		}
		return false;
	}

	@Override
	public String toString() {
		// Shows only the email, leaving the token out of printed text.
		return _email;
	}

}
