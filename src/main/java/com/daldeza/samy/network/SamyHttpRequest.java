package com.daldeza.samy.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldeza.samy.util.SamyStringUtil;
import com.daldeza.samy.util.Sync2Manager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.eldavan.webservice.request.APIRequest;
import net.eldavan.webservice.response.BaseResponseModel;

/**
 * Sends a GET request to the server and parses the response
 */
public class SamyHttpRequest<Request extends APIRequest, Response extends BaseResponseModel> {
    /**
     * The tag names the runnable class, so log lines from this class appear under the runnable's
     * name.
     */
    private static final String TAG = SamyHttpRequestRunnable.class.getSimpleName();

    /**
     * The base URL of the server
     */
    private static final String BASE = Sync2Manager.BASE;
    /**
     * Success, a response was parsed
     */
    public static final int MSG_SUCCESS = 1;
    /**
     * Failure, the request threw an error
     */
    public static final int MSG_FAIL = 2;
    /**
     * Retry of the request
     */
    public static final int MSG_RETRY = 3;
    /**
     * Empty resulted in an non valid result
     */
    public static final int MSG_EMPTY = 4;
    /**
     * API Request object
     */
    private Request request;

    /**
     * Serialization for GSON request format
     */
    private Gson gson;

    /**
     * The type of the response
     */
    final Class<Response> responseClass;

    /**
     * Create a new request
     *
     * @param request       The request object
     * @param responseClass The type of the response
     */
    public SamyHttpRequest(Request request, Class<Response> responseClass) {
        super();
        gson = new GsonBuilder().create();
        this.request = request;
        this.responseClass = responseClass;
    }


    /**
     * Build the url for the request
     *
     * @param request The model request
     * @return null if failed otherwise the correct usage of URL
     */
    public URL buildUrl(Request request) {

        URL result
                = null;
        String url = null;
        try {
            String json = gson.toJson(request, request.getClass());
            // The whole request is sent as one JSON query parameter; encoding it keeps characters
            // such as braces, quotes and ampersands from breaking the query string.
            url = BASE + request.getAPIEndPoint() + "?serialisedModel=" + URLEncoder.encode(json, "UTF-8");
            result = new URL(url);
        } catch (Exception e) {
            // Any failure in serialising or building the URL is logged and turns into a null
            // return, which callers treat as "no URL".
            Log.e(TAG, "Unable to encode url[" + url + "] " + e.getMessage());
        }

        return result;
    }

    /**
     * Makes a request to the server using the HttpUrlConnection
     */
    public Response sendRequest() {

        Log.d(
                TAG, "Starting");
        Response result
                = null;
        try {
            URL url = buildUrl(request);
            if (url != null) {
                HttpURLConnection urlConnection = null;

                try {

                    // Only a read timeout is set, so the connect phase uses the platform default.
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(15000);
                    urlConnection.connect();

                    // Read the response
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // The body may come wrapped as a JSONP callback; the wrapper is stripped
                    // before Gson parses it.
                    String rawJson = SamyStringUtil.StripJSONPCallback(SamyStringUtil.ConvertStreamToString(in));
                    result = gson.fromJson(rawJson, responseClass);

                } catch (Exception e) {
                    // Network, parse and stream errors all end here, and the method returns null,
                    // the same as an empty body.
                    Log.e(TAG, "Exception: ", e);
                } finally {
                    // Release the connection
                    urlConnection.disconnect();
                }
            } else {
                Log.w(TAG, "Empty URL");
            }
            // This is logged on every path, including when the URL could not be built.
            Log.e(TAG, "Finish Runnable");
        } catch (Exception ee) {
            Log.e(TAG, "Exception: ", ee);
        }
        // Callers get null on any failure, so null cannot tell a failed request from an empty
        // response.
        return result;
    }
}
