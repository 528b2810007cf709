package com.daldeza.samy.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * GET and form POST requests with a connect and read timeout in milliseconds. The response of any
 * HTTP status is returned with its body buffered, so it stays readable after the call.
 */
public class RESTClient {

	private final int timeout;

	public RESTClient(long timeout)
	{
		// The long is cast to int; a value above Integer.MAX_VALUE wraps around.
		this.timeout = (int) timeout;
	}

	/**
	 * Returns url + "?" + the form-encoded (UTF-8) params, or url alone when there are none.
	 */
	public static URI BuildUri(String url, List<NameValuePair> params) throws URISyntaxException
	{
		if (params == null || params.isEmpty()) {
			return new URI(url);
		}
		// Example: url "base" with a=1 and b="x y" gives "base?a=1&b=x+y".
		return new URI(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
	}

	public HttpResponse GETRequest(URI uri) throws IOException
	{
		return execute(new HttpGet(uri));
	}

	public HttpResponse POSTRequest(URI uri, HttpEntity entity) throws IOException
	{
		HttpPost post = new HttpPost(uri);
		post.setEntity(entity);
		return execute(post);
	}

	private HttpResponse execute(HttpUriRequest request) throws IOException
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		// The connect and read timeouts get the same value; 0 means no limit.
		HttpConnectionParams.setSoTimeout(params, timeout);
		// A new client per request. Its connection manager is shut down in finally, even when
		// execute throws.
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(request);
			if (response.getEntity() != null) {
				// The body is read fully into memory before shutdown closes the connection. A
				// response without an entity is returned as it is.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
