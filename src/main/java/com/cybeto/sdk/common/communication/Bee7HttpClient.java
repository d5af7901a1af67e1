/*
 * Sends GET or POST requests through RESTClient and wraps the outcome in an HttpResponse holding
 * the status code and the full body bytes, decompressing them when the Content-Encoding header is
 * gzip. HttpRequest carries the parsed URL, a header map, the method, an optional JSON body and a
 * user agent, and execute reads all of these, forwards them with the connection timeout, buffers
 * the whole body in memory and then closes the connection. Any exception inside that work is
 * rethrown as Bee7HttpClientException with code 0.
 */
package com.cybeto.sdk.common.communication;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AppOfferStartException;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Bee7HttpClient {

    String TAG = getClass().getName();

    /**
     * Defaults to 10000 and is passed to RESTClient on each execute call.
     */
    private int connectionTimeout = 10000;
    private int soTimeout;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public HttpResponse execute(HttpRequest httpRequest) throws IOException, AppOfferStartException {

        Logger.debug(TAG, "execute request");

        // A null request or URL yields null instead of an exception, so callers must check the
        // result.
        if (httpRequest == null || httpRequest.getUrl() == null) {
            return null;
        }

        MyHttpResponse response;

        StringBuilder responseErrorMsg = new StringBuilder();
        try {
            String body = httpRequest.getJsonEntity();
            // A POST with no entity sends an empty string body, while a GET keeps a null body.
            if (body == null && httpRequest.getHttpMethod() == HttpMethod.POST) {
                body = "";
            }

            response = RESTClient.getResponse(httpRequest.getUrl().toString(),
                    body,
                    httpRequest.getHttpMethod() == HttpMethod.POST ? RESTClient.RequestType.POST
                            : RESTClient.RequestType.GET,
                    httpRequest.getAgent(),
                    responseErrorMsg,
                    connectionTimeout,
                    httpRequest.getHeaderParameters());

            // If RESTClient returns null, this object is still returned with status 0 and a null
            // byte array.
            HttpResponse httpResponse = new HttpResponse();

            if (response != null) {
                try {
                    httpResponse.setStatusCode(response.getResponseCode());

                    if (response.getResponse() != null) {
                        InputStream is = response.getResponse();
                        String contentEncoding = response.getHeaderContentEncoding();
                        // The match ignores case, so "GZIP" also triggers decompression and the
                        // stored bytes are the decoded content.
                        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                        byte[] bytes = readBytes(is);
                        httpResponse.setByteArray(bytes);
                    }
                } finally {
                    // Runs even when reading or decompressing throws, so the connection is
                    // released before the exception reaches the outer catch.
                    response.closeConnection();
                }
            }

            Logger.debug(TAG, "Done");

            return httpResponse;

        } catch (Exception e) {
            // IOExceptions from reading land here too; only the message is kept, with status code
            // 0.
            throw new Bee7HttpClientException(0, e.getMessage());
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and leaves the stream open for
     * the caller to close.
     */
    public byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public enum HttpMethod {
        GET, POST
    }

    public static class HttpRequest {

        private final URL url;
        private Map<String, String> headerParameters;
        private HttpMethod httpMethod;
        private String jsonEntity;
        private String agent;

        /**
         * Shorthand for a GET that falls back to the default user agent.
         */
        public HttpRequest(String url) throws MalformedURLException {
            this(url, HttpMethod.GET, null);
        }

        /**
         * The URL is parsed here, so a malformed string fails at construction rather than at
         * execute.
         */
        public HttpRequest(String url, HttpMethod httpMethod, String agent) throws MalformedURLException {
            this.url = new URL(url);
            this.headerParameters = new HashMap<>();
            this.httpMethod = httpMethod;
            this.agent = agent;

            if (agent == null) {
                this.agent = getDefaultAgent();
            }

        }

        public void setHeader(String key, String value) {
            headerParameters.put(key, value);
        }

        /**
         * Gives the enum constant name, either "GET" or "POST".
         */
        public String getMethod() {
            return this.httpMethod.toString();
        }

        public HttpMethod getHttpMethod() {
            return httpMethod;
        }

        public URL getUrl() {
            return url;
        }

        /**
         * Returns the live map, so entries added through it are sent with the request.
         */
        public Map<String, String> getHeaderParameters() {
            return headerParameters;
        }

        public void setEntity(String jsonEntity) {
            this.jsonEntity = jsonEntity;
        }

        public String getJsonEntity() {
            return jsonEntity;
        }

        public String getAgent() {
            return agent;
        }

        /**
         * Prefers the http.agent system property and otherwise falls back to the platform string
         * from Utils.
         */
        protected String getDefaultAgent() {
            try {
                String userAgent = System.getProperty("http.agent");
                if (userAgent != null) {
                    // limit user agent string length
                    int maxLengthAllowed = 10000;
                    // A property longer than 10000 characters is dropped, for example a
                    // 12000-character value leads to the platform fallback.
                    if (userAgent.length() > maxLengthAllowed) {
                        userAgent = null;
                    }
                }
                if (userAgent != null) {
                    return userAgent;
                }
            } catch (Exception e) {
                // Failures reading the property are only logged and then fall through to the
                // platform string.
                Logger.debug("HttpRequest", e, "Exception retrieving user agent: {0}", e.getMessage());
            }

            return Utils.getPlatform();
        }
    }

    public static class HttpResponse {

        private int statusCode;
        private byte[] byteArray;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public byte[] getByteArray() {
            return byteArray;
        }

        public void setByteArray(byte[] byteArray) {
            this.byteArray = byteArray;
        }

        public String getContentString() {
            // Decodes with the platform default charset.
            return new String(byteArray);
        }
    }
}
