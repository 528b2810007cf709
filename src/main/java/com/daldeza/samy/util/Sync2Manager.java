/*
 * Sends requests to a loyalty web service and turns each reply into a typed response model. Most
 * API methods follow the same path. They serialize the request model to JSON with Gson and pass
 * that JSON as one query parameter on BASE plus the model's endpoint. They then issue a GET
 * through a new RESTClient, read the body, strip a JSONP callback wrapper and deserialize the rest
 * into the matching response class. The server root and the URL prefixes built from it are static
 * state shared by every instance, so getServer (or setServer with force true) must run before any
 * request method reads BASE, HELP_BASE or RATING_BASE. The help and rating methods instead post
 * form fields or fetch a given URL, and hand the raw body to HtmlUtil.
 */
package com.daldeza.samy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldeza.samy.SamyMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.eldavan.webservice.exception.Sync2Exception;
import net.eldavan.webservice.request.AddCardMemberRequestModel;
import net.eldavan.webservice.request.AddInteractionsRequestModel;
import net.eldavan.webservice.request.AddTesterIdRequestModel;
import net.eldavan.webservice.request.AlertDetailsRequestModel;
import net.eldavan.webservice.request.AlertsRequestModel;
import net.eldavan.webservice.request.BranchesRequestModel;
import net.eldavan.webservice.request.CategoriesRequestModel;
import net.eldavan.webservice.request.CompaniesRequestModel;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.request.EndUserRequestModel;
import net.eldavan.webservice.request.LanguagesRequestModel;
import net.eldavan.webservice.request.LatestCategoryRevisionRequestModel;
import net.eldavan.webservice.request.LatestRegionRevisionRequestModel;
import net.eldavan.webservice.request.MembershipCardDetailsRequest;
import net.eldavan.webservice.request.MembershipCardsRequestModel;
import net.eldavan.webservice.request.RegionsRequestModel;
import net.eldavan.webservice.request.RegisterWithCompanyRequestModel;
import net.eldavan.webservice.request.RemoveCardMemberRequestModel;
import net.eldavan.webservice.request.RemoveTesterIdRequestModel;
import net.eldavan.webservice.request.SetEndUserDeviceRequestModel;
import net.eldavan.webservice.request.SetEndUserDeviceResponseModel;
import net.eldavan.webservice.request.SetLanguageRequestModel;
import net.eldavan.webservice.request.SetRegionRequestModel;
import net.eldavan.webservice.request.ValidateMembershipCardActivationCodeRequestModel;
import net.eldavan.webservice.request.VoucherDetailsRequestModel;
import net.eldavan.webservice.request.VouchersRequestModel;
import net.eldavan.webservice.response.AddCardMemberResponseModel;
import net.eldavan.webservice.response.AddInteractionResponseModel;
import net.eldavan.webservice.response.AddTesterIdResponseModel;
import net.eldavan.webservice.response.AlertDetailsResponseModel;
import net.eldavan.webservice.response.AlertsResponseModel;
import net.eldavan.webservice.response.BranchesResponseModel;
import net.eldavan.webservice.response.CategoriesResponseModel;
import net.eldavan.webservice.response.CompaniesResponseModel;
import net.eldavan.webservice.response.CompanyDetailsResponseModel;
import net.eldavan.webservice.response.EndUserResponseModel;
import net.eldavan.webservice.response.LanguagesResponseModel;
import net.eldavan.webservice.response.LatestCategoryRevisionResponseModel;
import net.eldavan.webservice.response.LatestRegionRevisionResponseModel;
import net.eldavan.webservice.response.MembershipCardDetailsResponseModel;
import net.eldavan.webservice.response.MembershipCardsResponseModel;
import net.eldavan.webservice.response.RegionsResponseModel;
import net.eldavan.webservice.response.RegisterWithCompanyResponseModel;
import net.eldavan.webservice.response.RemoveCardMemberResponseModel;
import net.eldavan.webservice.response.RemoveTesterIdResponseModel;
import net.eldavan.webservice.response.SetLanguageResponseModel;
import net.eldavan.webservice.response.SetRegionResponseModel;
import net.eldavan.webservice.response.ValidateMembershipCardActivationCodeResponseModel;
import net.eldavan.webservice.response.VoucherDetailsResponseModel;
import net.eldavan.webservice.response.VouchersResponseModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instances hold only a Gson with a Date adapter; the server root and the URL prefixes live in
 * static fields, so changing the server affects every instance at once.
 */
public class Sync2Manager {

	/**
	 * Server roots a caller can pass to setServer; getServer stores ADMIN_SERVER when no root has
	 * been saved yet.
	 */
	public static final String MARKETING_SERVER = "http://marketing.loyalty.example";
	public static final String STAGING_SERVER = "http://staging.loyalty.example";
	public static final String ADMIN_SERVER	= "https://admin.loyalty.example";
	public static final String WEB_SERVER = "https://loyalty.example";
	private static final String TAG = Sync2Manager.class.getSimpleName();

	
	/**
	 * Shared-preferences key under which the chosen server root is persisted between runs.
	 */
	private static final String SERVER_URI = "server_uri";
	/**
	 * Current server root, shared process-wide; it stays null until getServer or setServer assigns
	 * it, and buildUrls derives all prefixes from it.
	 */
	private static String SERVER = null;
	
	/**
	 * Configured in the constructor with GsonDateTypeAdapter; it parses every response except
	 * those that build their own per-call Gson, and it serializes most requests.
	 */
	private Gson gson;
	
    /**
     * 1000 * 15 gives 15000, the keep-alive value handed to each RESTClient that getRESTClient
     * creates.
     */
    private static final long MAX_KEEP_ALIVE = 1000 * 15;

	/**
	 * Public date patterns at second and at millisecond precision; the class itself formats dates
	 * only through GsonDateTypeAdapter.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	
	/**
	 * Changes the server only when server is non-null and differs from SERVER; an equal or null
	 * value leaves memory and preferences untouched. With force false the prefixes keep the old
	 * root until buildUrls runs next, as it does inside getServer.
	 */
	public static void setServer(Context context, String server, boolean force)
	{
		if (server != null && !server.equals(SERVER)) {
			SERVER = server;
			// The preferences file name comes from the package's toString; getServer opens the
			// same name, so both calls must keep building it the same way or the saved root is
			// lost.
			SharedPreferences settings = context.getSharedPreferences(SamyMainActivity.class.getPackage().toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SERVER_URI, SERVER);
			// commit writes synchronously, so the new root is stored before this method returns.
			editor.commit();
			// Without force, BASE, HELP_BASE and RATING_BASE still point at the previous root
			// after this call.
			if (force) {
				buildUrls();
			}
		}
	}
	
	private static void buildUrls() {
		if (SERVER == null) Log.e(TAG, "Server WAS NULL AND SHOULD NOT BE!");
		BASE = SERVER + "/api/sync/";
		HELP_BASE = SERVER + "/api/Help/Submit";
		RATING_BASE = SERVER + "/api/Feedback/Rating";

	}
	
	/**
	 * Reloads SERVER from preferences on every call, falls back to ADMIN_SERVER when nothing is
	 * saved, and then rebuilds the prefixes. So it both reads and initializes the shared state
	 * that the request methods depend on.
	 */
	public static String getServer(Context context)
	{		
		SharedPreferences settings = context.getSharedPreferences(SamyMainActivity.class.getPackage().toString(), Context.MODE_PRIVATE);
		// Overwrites any in-memory SERVER with the saved value, including null when nothing is
		// saved, so a root set without being persisted is not kept.
		SERVER = settings.getString(SERVER_URI, null);
		if (SERVER == null) {
			// SERVER is null here, so setServer sees a different value, stores ADMIN_SERVER and
			// persists it. force is false because buildUrls runs on the next line anyway.
			setServer(context, ADMIN_SERVER, false);
		}
		buildUrls();
		
		return SERVER;
	}
	/**
	 * Builds its result from the value getServer returns, and as a side effect also refreshes
	 * SERVER, BASE, HELP_BASE and RATING_BASE.
	 */
	public static String getBase(Context context) { return getServer(context) + "/api/sync/"; }
	
	/**
	 * Prefix for every sync request; each request method appends its model's endpoint to it. It is
	 * null until buildUrls has run.
	 */
	public static String BASE = null;
	
	/**
	 * Target of FeedbackHelp's form post; it is set by buildUrls.
	 */
	public static String HELP_BASE = null;

	/**
	 * Target of RatingFeedback's form post; it is set by buildUrls.
	 */
	public static String RATING_BASE = null;
			
	/**
	 * Every request builds its own RESTClient with the same keep-alive value; no client is stored
	 * on the instance.
	 */
	private RESTClient getRESTClient()
	{
		return new RESTClient(MAX_KEEP_ALIVE);
	}
	
	/**
	 * Registering GsonDateTypeAdapter makes Date fields in request and response models use that
	 * adapter's format instead of Gson's default.
	 */
	public Sync2Manager()
	{
		gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
	}
	
	/**
	 * Unlike the other request methods, a URI build failure here throws Sync2Exception instead of
	 * returning null. A parsed reply whose isSuccess is false also throws Sync2Exception with the
	 * server's message. It returns null when there is no HTTP response or Gson yields no model.
	 */
	public CompaniesResponseModel GetCompanies(CompaniesRequestModel req) throws IllegalStateException, IOException, Sync2Exception {
		// Passing the runtime class makes Gson serialize the fields of req's actual class, not
		// just those of a declared supertype.
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        // The whole request travels as the value of a single query parameter named
        // serialisedModel; RESTClient.BuildUri combines it with the endpoint URL.
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri = null;
		try {
			// The path is BASE followed by the endpoint the request model supplies; a malformed
			// result surfaces as URISyntaxException.
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
		} catch (URISyntaxException e1) {
			throw new Sync2Exception("Unable to build URI");
		}

		HttpResponse response = getRESTClient().GETRequest(uri);
		
		// A null response is not an error here; the method simply returns null.
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        // Removes the JSONP callback wrapper so that the remaining text is the JSON Gson
	        // expects.
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	            
	        CompaniesResponseModel resp = gson.fromJson(callbackJson, CompaniesResponseModel.class);
	        
	        if (resp != null) {
	        	// The success flag is checked only after parsing, so a body that fails to parse
	        	// reaches the caller as a Gson runtime exception, not as Sync2Exception.
	        	if (!resp.isSuccess()) {
	        		throw new Sync2Exception(resp.getMessage());
	        	} else {
	        		return resp;
	        	}
	        } else {
	        	return null;
	        }
	    }
		return null;
	}
	
	/**
	 * Follows the shared pipeline but never checks isSuccess: the parsed model is returned
	 * whatever its success flag. A URI failure is logged and returns null.
	 */
	public BranchesResponseModel GetBranches(BranchesRequestModel req) throws IllegalStateException, IOException {
		BranchesResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for BranchesRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for BranchesRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        // The full body is logged at verbose level before parsing, so a malformed reply can be
	        // inspected even when fromJson then throws.
	        Log.v(TAG, "GetBranches Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, BranchesResponseModel.class);
	    }
		return resp;
	}
	
	/**
	 * This is the only request method that catches every exception from fromJson, logging it and
	 * returning null. The others catch nothing, or catch only IllegalStateException.
	 */
	public LatestRegionRevisionResponseModel GetLatestRegionRevision(LatestRegionRevisionRequestModel req) throws IllegalStateException, IOException {
		LatestRegionRevisionResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	        Log.d(TAG, "URI for LatestRegionRevisionRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for LatestRegionRevisionRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);

	        Log.v(TAG, "GetLatestRegionRevision Response: " + callbackJson);

	        // Any parse failure leaves resp null, so callers cannot tell a malformed reply from a
	        // missing response.
	        try {
		        resp = gson.fromJson(callbackJson, LatestRegionRevisionResponseModel.class);
	        } catch (Exception err) {
	        	Log.e(TAG, "JSON error", err);
	        }
	    }
		return resp;
	}

	
	/**
	 * Parse errors from fromJson propagate to the caller, unlike in the region revision variant.
	 */
	public LatestCategoryRevisionResponseModel GetLatestCategoryRevision(LatestCategoryRevisionRequestModel req) throws IllegalStateException, IOException {
		LatestCategoryRevisionResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for LatestCategoryRevisionRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for LatestCategoryRevisionRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetLatestCategoryRevision Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, LatestCategoryRevisionResponseModel.class);
	    }
		return resp;
	}
	

	/**
	 * Even this call, which sets a value, goes out as a GET with the serialized model in the query
	 * string; the success flag is left for the caller to check.
	 */
	public SetRegionResponseModel SetRegion(SetRegionRequestModel req) throws IllegalStateException, IOException {
		SetRegionResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for SetRegionRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for SetRegionRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "SetRegion Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, SetRegionResponseModel.class);
	    }
		return resp;
	}
	

	/**
	 * Same GET-and-parse pipeline; a null response or a URI failure gives null, and parse
	 * exceptions propagate.
	 */
	public RegionsResponseModel GetRegions(RegionsRequestModel req) throws IllegalStateException, IOException {
		RegionsResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for RegionsRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for RegionsRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetRegions Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, RegionsResponseModel.class);
	    }
		return resp;
	}
	

	/**
	 * Before parsing, the body is logged twice: first in pieces that SamyStringUtil.SplitEvery
	 * cuts at size 100, then whole at verbose level.
	 */
	public CompanyDetailsResponseModel GetCompanyDetails(CompanyDetailsRequestModel req) throws IllegalStateException, IOException {
		CompanyDetailsResponseModel comp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	        Log.d(TAG, "URI for CompanyDetailsRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for CompanyDetailsRequestModel");
			return comp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        List<String> lines = SamyStringUtil.SplitEvery(callbackJson, 100);
	        for (String line : lines) {
		        // Pieces containing "Fields" are logged at warning level so they stand out in the
		        // log; the others go out at debug level.
		        if (line.contains("Fields")) {
		        	Log.w(TAG, "GetCompanyDetails: " + line);
		        } else {
		        	Log.d(TAG, "GetCompanyDetails: " + line);
		        }
	        }

	        Log.v(TAG, "CompanyDetailsResponse: " + callbackJson);
	        
	        comp = gson.fromJson(callbackJson, CompanyDetailsResponseModel.class);
	    }
		return comp;
	}

	/**
	 * Same pipeline as the other plain getters; the parsed model is returned without checking its
	 * success flag.
	 */
	public EndUserResponseModel GetEndUser(EndUserRequestModel req) throws IllegalStateException, IOException {
		EndUserResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for EndUserRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for EndUserRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetEndUser Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, EndUserResponseModel.class);
	    }
		return resp;
	}
	
	/**
	 * Its log lines reuse the EndUserRequestModel and GetEndUser wording, so search for that text
	 * when tracing this call in the log.
	 */
	public SetEndUserDeviceResponseModel SetEndUserDeviceDetails(SetEndUserDeviceRequestModel req) throws IllegalStateException, IOException {
		SetEndUserDeviceResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for EndUserRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for EndUserRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetEndUser Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, SetEndUserDeviceResponseModel.class);
	    }
		return resp;
	}
	
	/**
	 * Returns whatever Gson parses, or null when there is no response or the URI cannot be built.
	 */
	public LanguagesResponseModel GetLanguages(LanguagesRequestModel req) throws IllegalStateException, IOException {
		LanguagesResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for LanguagesRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for LanguagesRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetLanguages Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, LanguagesResponseModel.class);
	    }
		return resp;
	}
	
	/**
	 * Like SetRegion, it changes server state through a GET; the reply's success flag is not
	 * checked here.
	 */
	public SetLanguageResponseModel SetLanguage(SetLanguageRequestModel req) throws IllegalStateException, IOException {
		SetLanguageResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for SetLanguageRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for SetLanguageRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "SetLanguage Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, SetLanguageResponseModel.class);
	    }
		return resp;
	}
	
	
	/**
	 * When parsing yields a model, its toString is also logged at info level.
	 */
	public CategoriesResponseModel GetCategories(CategoriesRequestModel req) throws IllegalStateException, IOException {
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri = null;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for CategoriesRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for CategoriesRequestModel");
			return null;
		}
        
        // resp is declared only after the URI succeeds; the early return above yields null
        // directly.
        CategoriesResponseModel resp = null;
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetCategories Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, CategoriesResponseModel.class);
	        if (resp != null) {
	        	Log.i(TAG, resp.toString());
	        }
	    }
		return resp;
	}
	
	/**
	 * Parses with a separate Gson built the same way as the field gson. Only IllegalStateException
	 * is caught and logged, and it gives null; other runtime exceptions from Gson reach the
	 * caller.
	 */
	public MembershipCardsResponseModel GetMembershipCards(MembershipCardsRequestModel req) throws IllegalStateException, IOException {
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri = null;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for GetMembershipCardsRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for GetMembershipCardsRequestModel");
			return null;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        // A new Gson is built on each call with the same Date adapter as the shared gson.
	        Gson htmlGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
	        try {
	        	return htmlGson.fromJson(callbackJson, MembershipCardsResponseModel.class);
	        	} catch (IllegalStateException ex) {
	        		Log.e(TAG, "IllegalStateException: ", ex);
	        	}
	        }
		return null;
	}
	
	/**
	 * Plain pipeline; the result is null when there is no response, when the URI fails, or when
	 * Gson returns null.
	 */
	public VouchersResponseModel GetVouchers(VouchersRequestModel req) throws IllegalStateException, IOException {
		VouchersResponseModel vouchers = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for VouchersRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for VouchersRequestModel");
			return vouchers;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);

	        Log.v(TAG, "GetVouchers Response: " + callbackJson);

	        vouchers = gson.fromJson(callbackJson, VouchersResponseModel.class);
	    }
		return vouchers;
	}
	
	/**
	 * Logs the body in the pieces SplitEvery produces, then parses with a per-call Gson. It
	 * returns null without any log line when parsing throws IllegalStateException, and with only a
	 * URI error logged when the URI cannot be built.
	 */
	public RegisterWithCompanyResponseModel RegisterWithCompany(RegisterWithCompanyRequestModel req) throws IllegalStateException, IOException {
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri = null;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for RegisterWithCompanyRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for RegisterWithCompanyRequestModel");
			return null;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);

	        // The body is logged in pieces of size 100 at debug level before parsing is attempted.
	        List<String> lines = SamyStringUtil.SplitEvery(callbackJson, 100);
	        for (String line : lines) {
	        	Log.d(TAG, "RegisterWithCompanyResponse: " + line);
	        }

	        Gson htmlGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
	        try 
	        {
	        	// The parsed model is returned directly, with no null check and no success check.
	        	RegisterWithCompanyResponseModel data = htmlGson.fromJson(callbackJson, RegisterWithCompanyResponseModel.class);
	        	Log.e("Parsed vouchers", "Parsed vouchers");
	        	return data;
	        	} catch (IllegalStateException ex) {


	        	}
	        }
		return null;
	}
	

	/**
	 * Same pipeline; the reply is returned unchecked, so the caller must inspect its success
	 * fields.
	 */
	public AddTesterIdResponseModel AddTesterId(AddTesterIdRequestModel req) throws IllegalStateException, IOException {
		AddTesterIdResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for AddTesterIdRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for AddTesterIdRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "AddTesterId Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, AddTesterIdResponseModel.class);
	    }
		return resp;
	}
	
	/**
	 * Mirror of AddTesterId using the removal models; the parse behavior and null cases are the
	 * same.
	 */
	public RemoveTesterIdResponseModel RemoveTesterId(RemoveTesterIdRequestModel req) throws IllegalStateException, IOException {
		RemoveTesterIdResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for RemoveTesterIdRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for RemoveTesterIdRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "RemoveTesterId Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, RemoveTesterIdResponseModel.class);
	    }
		return resp;
	}
	

	/**
	 * Parses with a per-call Gson. An IllegalStateException is swallowed without logging and gives
	 * null, as does a missing response or a URI failure.
	 */
	public VoucherDetailsResponseModel GetVoucherDetails(VoucherDetailsRequestModel req) throws IllegalStateException, IOException {
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for VoucherDetailsRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for VoucherDetailsRequestModel");
			return null;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);

	       Gson htmlGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
	        try {
	        	
	        	VoucherDetailsResponseModel voucher = htmlGson.fromJson(callbackJson, VoucherDetailsResponseModel.class);
	            Log.e(TAG, "Parsed vouchers");
	        	return voucher;
	        	} catch (IllegalStateException ex) {
	        	}
	        }
		return null;
	}
	
	/**
	 * Same pipeline; null is returned for a URI failure or a missing response, and parse
	 * exceptions propagate.
	 */
	public AlertsResponseModel GetAlerts(AlertsRequestModel req) throws IllegalStateException, IOException {
		AlertsResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for AlertsRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for AlertsRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetAlerts Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, AlertsResponseModel.class);
	    }
		return resp;
	}
	
	/**
	 * The verbose log tag text reads "GetAlertsDetails", which is what appears in the log for this
	 * call.
	 */
	public AlertDetailsResponseModel GetAlertDetails(AlertDetailsRequestModel req) throws IllegalStateException, IOException {
		AlertDetailsResponseModel resp = null;
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for AlertDetailsRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for AlertDetailsRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "GetAlertsDetails Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, AlertDetailsResponseModel.class);
	    }
		return resp;
	}



	/**
	 * Returns the parsed model only when Gson yields one. A null parse logs the body in pieces at
	 * error level and falls through to null, and an IllegalStateException during parsing is
	 * swallowed silently.
	 */
	public MembershipCardDetailsResponseModel GetMembershipCardDetails(MembershipCardDetailsRequest req) throws IllegalStateException, IOException {
		
		String serialisedModel = gson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri = null;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for MembershipCardDetailsRequest:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for MembershipCardDetailsRequest");
			return null;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	       Gson htmlGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
	        try {
	        	
	        	MembershipCardDetailsResponseModel resp = htmlGson.fromJson(callbackJson, MembershipCardDetailsResponseModel.class);
	           if (resp != null) {
            	// The count falls back to 0 when the card list is null, so this log line does not
            	// dereference a null list.
            	Log.e("MembershipCardDetailsResponseModel", "Parsed cards (" + (resp.getMembershipCardDetails() == null ? 0 : resp.getMembershipCardDetails().size()) + ")");
	           	return resp;
	           } else {
	        		Log.e(TAG, "Something went wrong: ");
	        		// The body is dumped only when parsing produced no model, to show what the
	        		// server actually sent.
	        		List<String> jsonData = SamyStringUtil.SplitEvery(callbackJson, 100);
	        		for (String line : jsonData) {	
	        			Log.e(TAG, "MembershipCardDetailsResponse: " + line);
	        		}
	           }
	        	
	        	} catch (IllegalStateException ex) {
	        	}
	        }
		return null;
	}

	/**
	 * Serializes the request with a per-call Gson that has the Date adapter, but parses the reply
	 * with the shared gson; both are configured the same way, so Date fields round-trip in one
	 * format.
	 */
	public AddInteractionResponseModel AddInteraction(AddInteractionsRequestModel req) throws IllegalStateException, IOException {
		AddInteractionResponseModel resp = null;
	
		
		// A new Gson is built here for each call instead of reusing the field gson.
		Gson requestGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
		
		String serialisedModel = requestGson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for AddInteractionResponseModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for AddInteractionResponseModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.v(TAG, "AddInteraction Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, AddInteractionResponseModel.class);
	    }
		return resp;
	}



	/**
	 * Same shape as AddInteraction: a per-call Gson for the request and the shared gson for the
	 * reply, with the body logged at warning level.
	 */
	public AddCardMemberResponseModel AddCardMember(AddCardMemberRequestModel req) throws IllegalStateException, IOException {
		AddCardMemberResponseModel resp = null;
	
		
		Gson requestGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
		
		String serialisedModel = requestGson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for AddCardMemberRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for AddCardMemberRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.w(TAG, "AddCardMember Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, AddCardMemberResponseModel.class);
	    }
		return resp;
	}


	/**
	 * Mirror of AddCardMember for removal, with the same serialization, logging level and null
	 * cases.
	 */
	public RemoveCardMemberResponseModel RemoveCardMember(RemoveCardMemberRequestModel req) throws IllegalStateException, IOException {
		RemoveCardMemberResponseModel resp = null;
	
		
		Gson requestGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
		
		String serialisedModel = requestGson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for RemoveCardMemberRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for RemoveCardMemberRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.w(TAG, "RemoveCardMember Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, RemoveCardMemberResponseModel.class);
	    }
		return resp;
	}


	/**
	 * Same pattern as the card member calls; the parsed reply is returned without checking whether
	 * the code was accepted.
	 */
	public ValidateMembershipCardActivationCodeResponseModel ValidateMembershipCardActivationCode(ValidateMembershipCardActivationCodeRequestModel req) throws IllegalStateException, IOException {
		ValidateMembershipCardActivationCodeResponseModel resp = null;
	
		
		Gson requestGson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
		
		String serialisedModel = requestGson.toJson(req, req.getClass());
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("serialisedModel", serialisedModel));
        URI uri;
		try {
			uri = RESTClient.BuildUri(BASE + req.getAPIEndPoint(), qparams);
	
	        Log.d(TAG, "URI for ValidateMembershipCardActivationCodeRequestModel:" + uri.toString());
		} catch (URISyntaxException e1) {
			Log.e(TAG, "Unable to build URI for ValidateMembershipCardActivationCodeRequestModel");
			return resp;
		}
        
		HttpResponse response = getRESTClient().GETRequest(uri);
		
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
	        
	        callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);
	        
	        Log.w(TAG, "ValidateMembershipCardActivationCode Response: " + callbackJson);
	        
	        resp = gson.fromJson(callbackJson, ValidateMembershipCardActivationCodeResponseModel.class);
	    }
		return resp;
	}



	/**
	 * Posts a URL-encoded form to HELP_BASE and returns true only for HTTP 200; a null response
	 * gives false. help chooses the first tag. For example, help true with languageCode "en" sends
	 * tags "Help,android,en".
	 */
	public boolean FeedbackHelp(String message, String email, String languageCode, boolean help) throws IOException, URISyntaxException
	{
		String kind = "Feedback";
       
		if (help) {
			kind = "Help";
		}

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("tags", kind + ",android," + languageCode));
        qparams.add(new BasicNameValuePair("email", email));
        qparams.add(new BasicNameValuePair("message", message));
        qparams.add(new BasicNameValuePair("languageCode", languageCode));

        // HELP_BASE must already be built; new URI throws NullPointerException when given null,
        // and URISyntaxException for malformed text.
        URI uri = new URI(HELP_BASE);
 		// The form is encoded as UTF-8, so non-ASCII message text is percent-encoded from its
 		// UTF-8 bytes.
 		HttpResponse response = getRESTClient().POSTRequest(uri, new UrlEncodedFormEntity(qparams, "UTF-8"));

		return response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	}

	
	/**
	 * Fetches ratingUrl directly, not under BASE. It applies no JSONP stripping and no status
	 * check, so any non-null response, including an error page, yields an array. The result is
	 * null only when there is no response.
	 */
	public String[] RatingFeedbackHeader(String ratingUrl) throws IllegalStateException, IOException, URISyntaxException
	{
 		HttpResponse response = getRESTClient().GETRequest(new URI(ratingUrl));
		String result[] = null;
		if (response != null) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
			String ratingTitle = HtmlUtil.GetRatingTitle(callbackJson);
			String ratingSubline = HtmlUtil.GetRatingSubline(callbackJson);
			String ratingStatus = HtmlUtil.GetRatingStatus(callbackJson);
			// Fixed layout that RatingFeedback also uses: index 0 is the title, 1 the subline, 2
			// the status. Each entry is whatever HtmlUtil returns and may be null.
			result = new String[3];
			result[0] = ratingTitle;
			result[1] = ratingSubline;
			result[2] = ratingStatus;
			Log.e(TAG, "STatus: " + ratingStatus);
		}

        return result;
	}
	
	/**
	 * Posts the caller's form pairs to RATING_BASE as UTF-8 and builds the three-entry array only
	 * for an HTTP 200 reply; any other status, or no response, returns null.
	 */
	public String[] RatingFeedback(List<NameValuePair> postData) throws IOException, URISyntaxException
	{
        URI uri = new URI(RATING_BASE);
 		HttpResponse response = getRESTClient().POSTRequest(uri, new UrlEncodedFormEntity(postData, "UTF-8"));
		String result[] = null;
		// The status check comes before reading the entity, so a non-200 body is never read or
		// parsed.
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        HttpEntity entity = response.getEntity();
	
	        InputStream is = entity.getContent();
	        
	        String callbackJson = SamyStringUtil.ConvertStreamToString(is);
			String ratingTitle = HtmlUtil.GetRatingTitle(callbackJson);
			String ratingSubline = HtmlUtil.GetRatingSubline(callbackJson);
			String ratingStatus = HtmlUtil.GetRatingStatus(callbackJson);
			result = new String[3];
			result[0] = ratingTitle;
			result[1] = ratingSubline;
			result[2] = ratingStatus;
			Log.e(TAG, "Status: " + ratingStatus);
        }
 		return result;
	}
}
