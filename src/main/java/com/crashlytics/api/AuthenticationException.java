/*
 * Checked exception signalling failed authentication, with an optional message.
 */
package com.crashlytics.api;

@SuppressWarnings("serial")
public class AuthenticationException extends Exception {

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String msg) {
		super(msg);
	}
}
