package com.ixtenix.funnetworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An open HTTP response: its code, body stream and content encoding. Close it when read.
 */
public class MyHttpResponse {

	private final HttpURLConnection connection;
	private final int responseCode;

	/**
	 * Reading the code sends the request if it was not sent yet and waits for the status, which is
	 * why construction can throw.
	 */
	MyHttpResponse(HttpURLConnection connection) throws IOException {
		this.connection = connection;
		this.responseCode = connection.getResponseCode();
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** The body; the error body for a code of 400 or more (null when there is none). */
	public InputStream getResponse() throws IOException {
		// getInputStream throws for these codes, so the error stream is read instead.
		return responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
	}

	public String getHeaderContentEncoding() {
		return connection.getContentEncoding();
	}

	/** The status line, for example "HTTP/1.1 200 OK". */
	public String getStatusLine() {
		return connection.getHeaderField(0);
	}

	public java.util.Map<String, java.util.List<String>> getHeaderFieldList() {
		return connection.getHeaderFields();
	}

	public void closeConnection() {
		// Read the body before this; the stream belongs to the connection being released.
		connection.disconnect();
	}
}
