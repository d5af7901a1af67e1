package com.ixtenix.funnetworks.util;

import java.io.IOException;

/**
 * A server answered with a response code other than 2xx.
 */
public class InvalidResponseCodeException extends IOException {

	/**
	 * The HTTP status that was received, kept for callers that branch on it.
	 */
	private final int responseCode;

	public InvalidResponseCodeException(int responseCode) {
		super("Invalid response code: " + responseCode);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
