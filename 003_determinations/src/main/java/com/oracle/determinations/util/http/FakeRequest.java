/*
 * Describes an HTTP request as plain values: method, path, host, credentials, content type and
 * body stream, with headers and parameters held as flat arrays of alternating keys and values.
 * Builder gathers these either field by field or by copying an HttpClientRequestBuilder, and
 * buildRequest checks the required method and path before creating the instance. Array getters
 * hand out copies, so callers cannot alter a built request's headers or parameters.
 */
package com.oracle.determinations.util.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FakeRequest {

    /**
     * Shared zero-length array returned when no headers or parameters were set, and passed to
     * toArray as its type hint.
     */
    private final static String[] EMPTY_PARAMS = new String[0];

    private final String method;
    private final String path;
    private final String contentType;
    private final InputStream inputStream;
    private final String[] headers;
    private final String[] parameters;
    private final String username;
    private final String password;
    private final String hostname;
    private final String queryParams;

    private FakeRequest(String method, String path, String contentType, InputStream inputStream,
            String[] headers, String[] parameters, String username, String password, String hostname,
            String queryParams) {
        // Method and path are mandatory; every other field may be null.
        this.method = Objects.requireNonNull(method);
        this.path = Objects.requireNonNull(path);
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.headers = headers;
        this.parameters = parameters;
        this.username = username;
        this.password = password;
        this.hostname = hostname;
        this.queryParams = queryParams;
    }

    public String getMethod() {
        return this.method;
    }

    public String getPath() {
        return this.path;
    }

    public String getHostname() {
        return this.hostname;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getContentType() {
        return this.contentType;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public String[] getHeaders() {
        // A clone is returned so the stored array stays unchanged; for example {"Accept",
        // "text/plain"} holds one header.
        return (this.headers == null ? EMPTY_PARAMS : this.headers.clone());
    }

    public String[] getParameters() {
        return (this.parameters == null ? EMPTY_PARAMS : this.parameters.clone());
    }

    public String getQueryParameters() {
        return this.queryParams;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String method;
        private String path;
        private String contentType;
        private InputStream inputStream;
        private List<String> headers;
        private List<String> parameters;
        private String username;
        private String password;
        /**
         * Defaults to a local URL; fromHttpClientRequestBuilder leaves it as it is.
         */
        private String hostname = "http://localhost:8080";
        private String queryString;

        public Builder() {
            this.method = "GET";
        }

        /**
         * Takes the method's name through String.valueOf, only the URL path of the location, and
         * the body stream and content type, so location must be set. A user agent is added first
         * as a header named "UserAgent", then the request headers in order, then queryParams as
         * parameters; queryString stays unset.
         */
        public Builder fromHttpClientRequestBuilder(HttpClientRequestBuilder requestBuilder) {
            this.method = String.valueOf(requestBuilder.method);
            this.path = requestBuilder.location.getPath();
            this.inputStream = requestBuilder.inputStream;
            this.contentType = requestBuilder.requestContentType;

            if (requestBuilder.userAgent != null) {
                withHeaders("UserAgent", requestBuilder.userAgent);
            }

            for (HttpClientRequestBuilder.HttpHeader h : requestBuilder.requestParams) {
                withHeaders(h.name, h.value);
            }

            for (Map.Entry<String, String> entry : requestBuilder.queryParams.entrySet()) {
                withParameters(entry.getKey(), entry.getValue());
            }

            return this;
        }

        public Builder withMethod(String method) {
            this.method = Objects.requireNonNull(method);
            return this;
        }

        public Builder withPath(String path) {
            this.path = Objects.requireNonNull(path);
            return this;
        }

        public Builder withQueryString(String queryString) {
            this.queryString = queryString;
            return this;
        }

        public Builder withHostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder withContentType(String contentType) {
            this.contentType = Objects.requireNonNull(contentType);
            return this;
        }

        public Builder withInputStream(InputStream stream) {
            this.inputStream = stream;
            return this;
        }

        /**
         * Arguments come in key, value pairs: an odd count throws and zero arguments change
         * nothing. Calls accumulate, so withHeaders("A", "1") then withHeaders("B", "2") stores A,
         * 1, B, 2.
         */
        public final Builder withHeaders(String... headers) {
            if ((headers.length % 2) != 0) {
                throw new IllegalArgumentException("Headers array must be a pair of keys and values");
            }
            if (headers.length != 0) {
                if (this.headers == null || this.headers.isEmpty()) {
                    // Copied into an ArrayList because Arrays.asList is fixed-size and later calls
                    // append to this list.
                    this.headers = new ArrayList<>(Arrays.asList(headers));
                } else {
                    this.headers.addAll(Arrays.asList(headers));
                }
            }
            return this;
        }

        /**
         * Follows the same pairing and appending rules as withHeaders.
         */
        public final Builder withParameters(String... parameters) {
            if ((parameters.length % 2) != 0) {
                throw new IllegalArgumentException("Parameters array must be a pair of keys and values");
            }
            if (parameters.length != 0) {
                if (this.parameters == null || this.parameters.isEmpty()) {
                    this.parameters = new ArrayList<>(Arrays.asList(parameters));
                } else {
                    this.parameters.addAll(Arrays.asList(parameters));
                }
            }
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * The path has no default and must come from withPath or fromHttpClientRequestBuilder.
         * Lists become arrays, while unset lists stay null so the getters return the shared empty
         * array.
         */
        public FakeRequest buildRequest() {
            if (this.method == null) {
                throw new IllegalStateException("Request method is required");
            }
            if (this.path == null) {
                throw new IllegalStateException("Request path is required");
            }

            return new FakeRequest(this.method, this.path, this.contentType, this.inputStream,
                    (this.headers == null ? null : this.headers.toArray(EMPTY_PARAMS)),
                    (this.parameters == null ? null : this.parameters.toArray(EMPTY_PARAMS)), this.username,
                    this.password, this.hostname, this.queryString);
        }
    }
}
