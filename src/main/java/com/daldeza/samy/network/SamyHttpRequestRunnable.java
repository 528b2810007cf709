package com.daldeza.samy.network;

import android.os.Handler;
import android.os.Message;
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
 * Sends a GET request to the server and reports the result to a handler
 */
public class SamyHttpRequestRunnable<Request extends APIRequest, Response extends BaseResponseModel>
        implements Runnable {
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
     * Message handler
     */
    private Handler handler;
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
     * Create a new request runnable
     *
     * @param handler       The UI handler
     * @param request       The request object
     * @param responseClass The type of the response
     */
    public SamyHttpRequestRunnable(Handler handler, Request request, Class<Response> responseClass) {
        super();
        this.handler = handler;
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
            url = BASE + request.getAPIEndPoint() + "?serialisedModel=" + URLEncoder.encode(json, "UTF-8");
            result = new URL(url);
        } catch (Exception e) {
            Log.e(TAG, "Unable to encode url[" + url + "] " + e.getMessage());
        }

        return result;
    }

    /**
     * Makes a request to the server using the HttpUrlConnection
     */
    @Override
    public void run() {

        Log.e(
                TAG, "Starting Runnable: ");
        // Message delivered to the handler
        Message msgObj = new Message();
        // The handler is set as the target so that sendMessage delivers this same message object.
        msgObj.setTarget(this.handler);

        // A null URL sends no message, so the handler hears nothing in that case.
        URL url = buildUrl(request);
        if (url != null) {
            HttpURLConnection urlConnection = null;

            try {

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(15000);
                urlConnection.connect();

                // Read the response
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String rawJson = SamyStringUtil.StripJSONPCallback(SamyStringUtil.ConvertStreamToString(in));
                Response response = gson.fromJson(rawJson, responseClass);
                // Gson returns null for an empty body, and that is reported as MSG_EMPTY rather
                // than as a failure.
                if (response != null) {
                    // Only the status code is set; the parsed response is not attached to the
                    // message.
                    msgObj.what = MSG_SUCCESS;
                    handler.sendMessage(msgObj);
                } else {
                    // This sends a fresh message, so msgObj is never delivered on this path.
                    handler.sendEmptyMessage(MSG_EMPTY);
                }

            } catch (Exception e) {
                // Every exception, including a timeout or a parse error, is reported as MSG_FAIL;
                // MSG_RETRY is never sent from here.
                msgObj.what = MSG_FAIL;
                handler.sendMessage(msgObj);
            } finally {
                // Release the connection
                urlConnection.disconnect();
            }
        } else {
            Log.e(TAG, "Empty URL");


        }
        // This is logged whether or not a message was sent.
        Log.e(TAG, "Finish Runnable");

    }
}
