/*
 * Lists the authentication outcomes, each paired with a short name and an HTTP status code.
 * fromCode and fromName map those values back to constants and reject anything else.
 */
package com.oracle.determinations.util.authentication;

public enum AuthenticationStatus {
	OK("ok", 200), FORBIDDEN("forbid", 403), EXPIRED("expired", 401), ERROR("error", 500);

	private final String name;
	private final int statusCode;

	AuthenticationStatus(String name, int statusCode) {
		this.name = name;
		this.statusCode = statusCode;
	}

	public String getName() {
		return name;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The provider passes the remote call's HTTP response code here. Any other code, e.g. 404,
	 * throws IllegalArgumentException, which the provider's catch turns into ERROR.
	 */
	public static AuthenticationStatus fromCode(int code) {
		switch (code) {
        case 200:
            return OK;
        case 401:
            return EXPIRED;
        case 403:
            return FORBIDDEN;
        case 500:
            return ERROR;
        default:
            throw new IllegalArgumentException("Unrecognised status code: " + code);
        }
	}

	/**
	 * Matches only the exact lower-case names. A null name makes the string switch throw
	 * NullPointerException.
	 */
	public static AuthenticationStatus fromName(String name) {
        switch (name) {
        case "ok":
            return OK;
        case "forbid":
            return FORBIDDEN;
        case "expired":
            return EXPIRED;
        case "error":
            return ERROR;
        default:
            throw new IllegalArgumentException("Unrecognised name: " + name);
        }

	}

}
