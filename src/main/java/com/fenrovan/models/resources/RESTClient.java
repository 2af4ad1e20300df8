/*
 * Sends HTTP requests to one base address and reads back the replies as strings, JSON objects or
 * JSON arrays. Each call to executeRequest or postMultipart builds a fresh DefaultHttpClient with
 * a 45-second read timeout, an optional user agent, optional preemptive Basic credentials and any
 * extra headers set on the instance, so values changed through the setters apply from the next
 * request on. Callers run a request, pass the response to checkHttpStatus, which throws
 * RESTException for any status other than 200 or 201, and then hand the entity to getJSONObject,
 * getJSONArray or getBody.
 */
package com.fenrovan.models.resources;

import com.fenrovan.spot.SpotLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTClient {

    public static final String TAG = "RESTClient";

    /**
     * Every request URL is host + path + the per-call path joined with no separator added, so
     * slashes must come from the values themselves; for example host "H", path "/api" and call
     * path "/items.json" give "H/api/items.json".
     */
    String host;
    String path;
    String userAgent;
    /**
     * Applied only as the socket read timeout (SO_TIMEOUT), in milliseconds, so 45 seconds of
     * silence while reading ends the request; no connect timeout is set here.
     */
    private static final int TIMEOUT = 45000;

    /**
     * Both must be non-null for credentials and the preemptive interceptor to be added; if only
     * one is set, requests go out without authorization.
     */
    String username = null;
    String password = null;

    /**
     * When non-null, every entry is added as a header to each request, multipart posts included;
     * the map is kept by reference, so later changes to it show up in later requests.
     */
    Map<String, String> additionalHeaders = null;

    private static final String CONTENT_TYPE = "Content-type";

    public RESTClient(String host, String path, String userAgent) {
        this.host = host;
        this.path = path;
        this.userAgent = userAgent;
    }

    /**
     * Passes a null user agent, so no user agent parameter is set on the requests.
     */
    public RESTClient(String host, String path) {
        this(host, path, null);
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Takes effect on the next request, because the URL is built from host on every call.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Runs before each request on clients that registered it: if no auth scheme is chosen yet, it
     * looks up credentials for the target host and port and installs a BasicScheme with them, so
     * the Authorization header goes out on the first request instead of only after a 401
     * challenge.
     */
    HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // If not auth scheme has been initialized yet
            if (authState.getAuthScheme() == null) {
                // The credentials are stored under AuthScope.ANY, so this host-and-port scope
                // still finds them.
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                // Obtain credentials matching the target host
                Credentials creds = credsProvider.getCredentials(authScope);
                // If found, generate BasicScheme preemptively
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }
    };

    /**
     * setBasicAuthCredentials
     * Sets the username and password for authorization.
     * @param username The username for authorization
     * @param password The password for authorization
     */
    public void setBasicAuthCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * setAdditionalHeaders
     * Supply additional header key-value pairs to add to each request.
     * Pairs should be named using HTTP parameter name conventions.
     * @param headers The headers to add.
     */
    public void setAdditionalHeaders(Map<String, String> headers) {
        additionalHeaders = headers;
    }

    /**
     * type becomes the Content-type header, with "; charset=UTF-8" appended when body is non-null.
     */
    public HttpResponse post(String path, String body, String type) throws Exception {
        return executeRequest("POST", path, body, type);
    }

    public HttpResponse put(String path, String body, String type) throws Exception {
        return executeRequest("PUT", path, body, type);
    }

    /**
     * Content-type application/json is set only when the path ends in ".json"; for any other path
     * no content type header is sent.
     */
    public HttpResponse get(String path) throws Exception {
        return executeRequest("GET", path, null, (path.endsWith(".json") ? "application/json" : null));
    }

    @SuppressWarnings("unused")
    public HttpResponse delete(String path, String id) throws Exception {
        // Sends DELETE to host + path + the given path, with no body and no content type.
        return executeRequest("DELETE", path, null, null);
    }

    /**
     * Sets up the client the same way as executeRequest, then posts a browser-compatible multipart
     * body. Each entry of fields becomes a UTF-8 text part, and a non-null file becomes a part
     * named fileName; a null fields map or file just leaves those parts out. No Content-type
     * header is set by hand here.
     */
    public HttpResponse postMultipart(String path, Map<String, String> fields, String fileName, File file) throws Exception {
        String url = host + this.path + path;
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
        if(userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }

        HttpPost post = new HttpPost(url);

        // Add authorization if it is supplied
        if(username != null && password != null) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            // AuthScope.ANY makes these credentials match whatever host the request targets.
            client.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
            // Index 0 puts the interceptor at the front of the list, ahead of the client's
            // built-in ones, so the auth state it fills in is ready when the Authorization header
            // is generated.
            client.addRequestInterceptor(preemptiveAuth, 0);
        }

        // Add additional headers if supplied
        if( additionalHeaders != null ) {
            for( String key : additionalHeaders.keySet() ) {
                String value = additionalHeaders.get(key);
                post.addHeader(new BasicHeader(key, value));
            }
        }

        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if(fields != null) {
            Charset utf8 = Charset.forName("UTF-8");
            for(String field : fields.keySet()) {
                reqEntity.addPart(field, new StringBody(fields.get(field), utf8));
            }
        }
        if(file != null) {
            reqEntity.addPart(fileName, new FileBody(file));
        }
        post.setEntity(reqEntity);
        // Logs the call path and the fields map; the file content is not logged.
        SpotLogger.d(TAG, String.format("Multipart POST %s %s", path, fields));
        return client.execute(post);
    }

    /**
     * Matches method case-insensitively to POST, PUT, GET or DELETE, and only POST and PUT carry
     * the body, as a UTF-8 StringEntity. The method must be one of these four names: with any
     * other name request stays null, and the later header or execute call throws. On GET and
     * DELETE a body is not sent, but a non-null body still adds the charset suffix to the content
     * type.
     */
    protected HttpResponse executeRequest(String method, String path, String body, String type) throws Exception {
        String url = host + this.path + path;
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
        if(userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }

        // Add authorization if it is supplied
        if(username != null && password != null) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            client.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
            client.addRequestInterceptor(preemptiveAuth, 0);
        }

        // Create the request
        HttpRequestBase request = null;
        // Kept apart from request because only the entity-enclosing POST and PUT accept setEntity.
        HttpEntityEnclosingRequestBase enclosedRequest = null;

        StringEntity reqEntity = null;
        if(body != null) {
            reqEntity = new StringEntity(body, "UTF-8");
        }
        if(method.equalsIgnoreCase("POST")) {
            HttpPost post = new HttpPost(url);
            enclosedRequest = post;
            request = post;
        } else if(method.equalsIgnoreCase("PUT")) {
            HttpPut put = new HttpPut(url);
            enclosedRequest = put;
            request = put;
        } else if(method.equalsIgnoreCase("GET")) {
            request = new HttpGet(url);
        } else if(method.equalsIgnoreCase("DELETE")) {
            request = new HttpDelete(url);
        }

        // Set entity if it is supplied
        if( enclosedRequest != null ) {
            // A null body on POST or PUT sets a null entity, so the request is sent with no
            // content.
            enclosedRequest.setEntity(reqEntity);
        }

        // Set additional headers if supplied
        if( additionalHeaders != null ) {
            for( String key : additionalHeaders.keySet() ) {
                String value = additionalHeaders.get(key);
                request.addHeader(new BasicHeader(key, value));
            }
        }

        // Set the content type if supplied
        if (type != null) {
            // setHeader replaces any Content-type that came from additionalHeaders. For example,
            // type "application/json" with a body gives "application/json; charset=UTF-8", and
            // without a body it stays "application/json".
            request.setHeader(CONTENT_TYPE, (reqEntity != null) ? type + "; charset=UTF-8" : type);
        }

        // The full body text goes to the debug log.
        SpotLogger.d(TAG, String.format("%s %s %s", method, path, body));
        return client.execute(request);
    }

    /**
     * Accepts only 200 and 201. Any other status, including other 2xx codes such as 204, throws
     * RESTException with the status code and the reason phrase.
     */
    public final void checkHttpStatus(HttpResponse response) throws RESTException {
        final int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED ) {
            String message = response.getStatusLine().getReasonPhrase();
            // For 403 the reason phrase is replaced by the body's status_message when the body
            // parses as a JSON object with that key. Any failure while doing so keeps the reason
            // phrase. Either way the entity has been read by this point.
            if( status == HttpStatus.SC_FORBIDDEN ) {
                // There is more information in the response messsage
                try {
                    final String body = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(body);
                    String json_message = json.getString("status_message");
                    if( json_message != null ) {
                        message = json_message;
                    }
                } catch (Exception ex) {
                    // ignore.
                }
            }
            throw new RESTException(response.getStatusLine().getStatusCode(), message );
        }
    }

    /**
     * getJSONObject
     * Converts an HTTP entity into a JSONObject.
     * @param entity the response entity
     * @return A JSONObject for the response entity
     * @throws IllegalStateException
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject getJSONObject(HttpEntity entity) throws IllegalStateException, IOException, JSONException {
        // get the response.
        String body = getBody(entity);
        // getBody reads the entity to the end and then releases it, so the entity cannot be read
        // again after this call.
        return new JSONObject(body);
    }

    /**
     * getJSONArray
     * Converts an HTTP entity into a JSONArray.
     * @param entity the response entity
     * @return A JSONArray for the response entity
     * @throws IllegalStateException
     * @throws IOException
     * @throws JSONException
     */
    public JSONArray getJSONArray(final HttpEntity entity) throws IllegalStateException, IOException, JSONException {
        // get the response.
        String body = getBody(entity);
        return new JSONArray(body);
    }

    /**
     * getBody
     * Gets the string content of an HTTP entity.
     * @param entity the entity
     * @return A string representing the entity content
     * @throws IllegalStateException
     * @throws IOException
     */
    public String getBody(final HttpEntity entity) throws IllegalStateException, IOException {
        try {
            StringBuffer sb = new StringBuffer();
            // InputStreamReader without a charset decodes with the platform default, and reading
            // one char at a time holds the whole body in memory.
            BufferedReader bis = new BufferedReader(new InputStreamReader(entity.getContent()));
            int i;
            while ((i = bis.read()) != -1) {
                sb.append((char) i);
            }
            return sb.toString();
        } finally {
            if (entity != null) {
                // Runs even when reading fails, so the connection's content is released either
                // way; a null entity has already thrown at getContent above, and this check only
                // keeps the finally block from throwing again.
                entity.consumeContent();
            }
        }
    }

    /**
     * getStream
     * Gets the HTTP entity's content as a stream.
     * @param entity the entity
     * @return A BufferedReader for the response entity
     * @throws IllegalStateException
     * @throws IOException
     */
    public BufferedReader getStream(final HttpEntity entity) throws IllegalStateException, IOException {
        // Unlike getBody, this does not consume the entity; the caller must read and close the
        // reader to release it.
        return new BufferedReader(new InputStreamReader(entity.getContent()));
    }

    /**
     * Maps 4xx codes to their standard reason phrases. Any code not listed, including 400 itself
     * and every 5xx code, returns "Bad Request"; for example 418 is not listed, so it gives "Bad
     * Request".
     */
    public static String getRESTErrorMessage(int statusCode) {
        String message = "Bad Request";
        if (statusCode == 401) {
            message = "Unauthorized";
        } else if (statusCode == 402) {
            message = "Payment Required";
        } else if (statusCode == 403) {
            message = "Forbidden";
        } else if (statusCode == 404) {
            message = "Not found";
        } else if (statusCode == 405) {
            message = "Method Not Allowed";
        } else if (statusCode == 406) {
            message = "Not Acceptable";
        } else if (statusCode == 407) {
            message = "Proxy Authentication Required";
        } else if (statusCode == 408) {
            message = "Request Timeout";
        } else if (statusCode == 409) {
            message = "Conflict";
        } else if (statusCode == 410) {
            message = "Gone";
        } else if (statusCode == 411) {
            message = "Length Required";
        } else if (statusCode == 412) {
            message = "Precondition Failed";
        } else if (statusCode == 413) {
            message = "Request Entity Too Large";
        } else if (statusCode == 414) {
            message = "Request-URI Too Long";
        } else if (statusCode == 415) {
            message = "Unsupported Media Type";
        } else if (statusCode == 416) {
            message = "Requested Range Not Satisfiable";
        } else if (statusCode == 417) {
            message = "Expectation Failed";
        } else if (statusCode == 422) {
            message = "Unprocessable Entity";
        } else if (statusCode == 423) {
            message = "Locked";
        } else if (statusCode == 424) {
            message = "Failed Dependency";
        } else if (statusCode == 426) {
            message = "Upgrade Required";
        }
        return message;
    }
}
