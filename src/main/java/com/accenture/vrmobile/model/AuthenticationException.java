/*
 * A checked exception that carries an HTTP status code beside its message, so a caller can tell a
 * refusal by the server from a failure with no response at all.
 */
package com.accenture.vrmobile.model;

/**
 * A failed login or logout: the HTTP status the server answered with (0 when no status was
 * received) and the status line or a description.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public AuthenticationException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
