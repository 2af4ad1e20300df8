package com.fenrovan.util;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * Send a POST, PUT or GET to a restful web service.
 * Only application/x-www-form-urlencoded = Map<String,String> data is supported.
 */
public class RESTRequest implements ResponseHandler<Void> {
	
	/**
	 * Called on the request's worker thread, not the caller's thread.
	 */
	public interface RESTRequestListener {
		/**
		 * Implement this in your activity to handle the response from the
		 * request. The response param will be null if an error occurs.
		 * 
		 * @param response HttpResponse from the request
		 */
		void handleRESTResponse(RESTRequest request, HttpResponse response);
	}

	private int _timeout = 25000;
	private RESTRequestListener _responseHandler;
	
	String _username = null;
	String _password = null;
	boolean _useBasicAuth = false;
	Map<String,String> _additionalHeaders = null;
	
	public String api;
	
	public RESTRequest(RESTRequestListener listener) {
		super();
		this._responseHandler = listener;
	}

	public void setBasicAuthCredentials(String username, String password) {
		_username = username;
		_password = password;
		_useBasicAuth = true;
	}
	
	public void setAdditionalHeaders(Map<String,String> headers) {
		_additionalHeaders = headers;
	}
	
	/**
	 * Sends a request to the specified URL with the specified parameters. The
	 * method will return immediately and perform the request on its own
	 * thread. The final result will be delivered to the listener if set.
	 * 
	 * @param data Data to send
	 * @param baseURL
	 * @param api
	 * @param method POST, PUT or GET
	 */
	public void sendDataToURL(Map<String,String> data, String baseURL, String api, String method) {
		this.api = api;
		// Each call starts a new thread, and the listener is invoked from it.
		Thread thread = new Thread(new RESTRequestRunnable(this, data, baseURL, api, method), "sendDataToURL");

		thread.start();
	}

	private class RESTRequestRunnable implements Runnable {

		Map<String,String> _data = null;
		String _baseURL = null;
		String _api = null;
		RESTRequest _request = null;
		String _method = null;
		
		public RESTRequestRunnable(RESTRequest request, Map<String,String> data, String baseURL, String api, String method) {
			this._request = request;
			this._data = data;
			this._baseURL = baseURL;
			this._api = api;
			this._method = method;
		}
		
		public void run() {
			DefaultHttpClient httpClient = null;
			try {
				String url = _baseURL + _api;
				// This writes the shared api field, so overlapping requests on one instance
				// overwrite each other's value.
				api = _api;

				httpClient = new DefaultHttpClient();
				// Only the socket read timeout is set to 25000 ms. The connect timeout stays at
				// the client default.
				httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
						_timeout);

				// If we've set up basic auth, send the user and password along.
				if (_useBasicAuth) {
					UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
							_username, _password);
					// AuthScope.ANY offers these credentials to whatever host and realm sends a
					// challenge.
					httpClient.getCredentialsProvider().setCredentials(
							AuthScope.ANY, credentials);
				}

				UrlEncodedFormEntity entity = null;
				if(_data != null) {
					ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
					for(String key: _data.keySet()) {
						// Parameter order follows the map's iteration order.
						pairs.add(new BasicNameValuePair(key, _data.get(key)));
					}
					entity = new UrlEncodedFormEntity(pairs, "UTF-8");
				}
				
				// Look to see if we are doing a POST, PUT or GET
				HttpRequestBase method = null;
				HttpEntityEnclosingRequestBase enclosingMethod = null;
				if (_method.equalsIgnoreCase("POST")) {
					HttpPost post = new HttpPost(url);
					enclosingMethod = post;
					method = post;
				} else if (_method.equalsIgnoreCase("PUT")) {
					HttpPut put = new HttpPut(url);
					enclosingMethod = put;
					method = put;
				} else if (_method.equalsIgnoreCase("GET")) {
					if(entity != null) {
						// For GET the encoded pairs become the query string. For example, {a=1}
						// turns url into url?a=1, which assumes url has no query yet.
						url += "?" + EntityUtils.toString(entity);
					}
					// Any other method name leaves method null. The next use then throws, and the
					// listener receives null.
					method = new HttpGet(url);
				}

				if (enclosingMethod != null) {
					enclosingMethod.setEntity(entity);
				}

				if (_additionalHeaders != null) {
					Set<String> keys = _additionalHeaders.keySet();
					for (String key : keys) {
						String value = _additionalHeaders.get(key);
						method.addHeader(new BasicHeader(key, value));
					}
				}
				
				Log.d("PostData:PostDataRunnable", String.format("Post: %s\nData: %s\nBase: %s\nAPI: %s\nMethod: %s\nAuth: %b\nUser: %s\nPass: %s\nHeaders:%s",
						_request, _data, _baseURL, _api, _method, _useBasicAuth, _username, _password != null ? "****" : null, _additionalHeaders));
				// The listener runs inside execute through handleResponse. The response body must
				// be read there, because the finally block shuts the connection down.
				httpClient.execute(method, _request);
			} catch (Exception ex) {
				// An exception thrown by the listener inside handleResponse also lands here, so
				// the listener can be called a second time with null.
				if (_responseHandler != null) {
					_responseHandler.handleRESTResponse(_request, null);
				}
				ex.printStackTrace();
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}

	/**
	 * Runs on the worker thread while the connection is still open.
	 */
	@Override
	public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

		if (_responseHandler != null) {
			_responseHandler.handleRESTResponse(this, response);
		}
		return null;
	}
}
