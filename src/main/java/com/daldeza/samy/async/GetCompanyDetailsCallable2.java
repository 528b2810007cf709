/*
 * Fetches company details from the server on a worker thread, stores them, and starts follow-up
 * downloads for companies the server marks as wanting messages or vouchers. call() serialises the
 * request model to JSON and sends it as the serialisedModel query parameter to GetCompanyDetails.
 * It reads the body, strips a JSONP wrapper and parses it, parsing again with a millisecond date
 * pattern if the first parse throws. Each company is saved with its images one at a time, the
 * saved results are written as one collection, and only then are the offers and membership card
 * services started for each collected id. The method returns the saved list, or null when the URI,
 * the HTTP read or later processing fails.
 */
package com.daldeza.samy.async;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.service.CompanyServicesIntentService;
import com.daldeza.samy.service.MembershipCardIntentService;
import com.daldeza.samy.util.RESTClient;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.SamyStringUtil;
import com.daldeza.samy.util.Sync2Manager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Setting;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.response.CompanyDetailsResponseModel;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetCompanyDetailsCallable2 implements Callable<List<CompanyDetails>> {

	private Gson gson;
	private Context applicationContext;

	private static final String TAG = GetCompanyDetailsCallable2.class
			.getSimpleName();

	private int id;
	private CompanyDetailsRequestModel request;

	/**
	 * Ids of companies found to be MySamy during the current call; rebuilt at the start of each
	 * call() and read only after the collection write.
	 */
	private LinkedList<Integer> mySamyCompanyIds;

	public GetCompanyDetailsCallable2(Context applicationContext,
			CompanyDetailsRequestModel request, int id) {
		this.request = request;
		gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		this.applicationContext = applicationContext;
		this.id = id;
	}

	@Override
	public List<CompanyDetails> call() throws Exception {

		// lowest thread priority
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		mySamyCompanyIds = new LinkedList<Integer>();
		String jsonValue = gson.toJson(request, request.getClass());

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serialisedModel",
				jsonValue));

		URI requestUri;

		try {
			requestUri = RESTClient.BuildUri(Sync2Manager.BASE
					+ "GetCompanyDetails",
					params);

		} catch (URISyntaxException e) {
			Log.e(TAG, "Unable to build URI for CompanyDetailsRequestModel");
			return null;
		}

		String response = null;
		InputStream in;
		HttpURLConnection urlConnection;
		// Start of the timing that covers connecting and reading the whole body.
		long t = System.currentTimeMillis();

		// Opening the connection sits outside the try, so a failure here is thrown out of call()
		// rather than logged.
		urlConnection = (HttpURLConnection) requestUri.toURL()
				.openConnection();
		// A failed read is only logged and leaves response null, which leads to the error log and
		// a null result further down; disconnect runs either way.
		try {
			in = new BufferedInputStream(urlConnection.getInputStream());

			response = IOUtils.toString(in);

		} catch (Exception e) {

			Log.e(TAG, "Error: " + e.getMessage(), e);
		} finally {
			urlConnection.disconnect();
		}

		long responseTime = System.currentTimeMillis() - t;

		Log.d(TAG, "HTTP REQUEST " + id + " => " + responseTime
				+ " millisec | " + requestUri.toString());
	
		//PRECONDITIONS PASSED PARSE THE RESPONSE AND DO THE SAVE
		if (response != null) 
		{						
			List<CompanyDetails> updatedCompanyDetails = new ArrayList<CompanyDetails>();			
			response = SamyStringUtil.StripJSONPCallback(response);
			CompanyDetailsResponseModel companyResponse = null;
			try {
				
				// Fallback Gson deserialiser with ".SSS" in Date
				Gson gsonDateFallback = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();

				// The timer is reset here, so responseTime now measures parsing only; it is
				// overwritten again after the save loop.
				t = System.currentTimeMillis();
				try {
					companyResponse = gson.fromJson(response,CompanyDetailsResponseModel.class);
				}catch(Exception ex){
					//SECOND ATTEMPT
					com.google.analytics.tracking.android.Log.e("Bootstrap JSON Error: " + ex.getMessage());
					Log.e(TAG, "JSON Error: " + ex.getMessage());
					// Any exception from the first parse leads to a second parse of the same text
					// with the pattern that adds milliseconds; if that also throws, the outer
					// catch returns null.
					companyResponse = gsonDateFallback.fromJson(response,CompanyDetailsResponseModel.class);
				}
				
				responseTime = System.currentTimeMillis() - t;

				// A missing model or company list skips all saving and falls through to return the
				// empty list.
				if (companyResponse != null && companyResponse.getCompanies() != null) 
				{

					t = System.currentTimeMillis();

					for (CompanyDetails entryUpdate : companyResponse.getCompanies()) 
					{
						if(entryUpdate.getSettings() != null && !entryUpdate.getSettings().isEmpty())
						{
							for(Setting setting : entryUpdate.getSettings())
							{
								// Only the first setting whose variable is want_messages or
								// want_vouchers, in any case, with a true value counts; the break
								// keeps a company from being added twice when both settings are
								// true.
								if ((setting.getVariable().equalsIgnoreCase("want_messages") || setting.getVariable().equalsIgnoreCase("want_vouchers")) && setting.getValue())
								{									
									entryUpdate.setMySamy(true);
									try {
										// Sync Offers for the newly added
										// MySamy
										// company
										mySamyCompanyIds.add(entryUpdate.getId());
									} catch (Exception ex) {
										Log.w(TAG , "Failed to start downloading offers for my samy company: " + entryUpdate.getTitle() + " (id=" + entryUpdate.getId() + ")",ex);
									}									
									Log.i(TAG, "Server says that " + entryUpdate.getTitle() + " is a MySamy Company");
									break;					
								}								
							}
						}						
						// Each company is saved on its own, so a failure drops only that company
						// from the result while the loop goes on; the object returned by the data
						// manager, not the parsed one, is what gets collected.
						try {
							// UPDATE THE UPDATES COLLECTIONS
							CompanyDetails cd = SamyDataManager.getSamyDataManager(applicationContext).updateCompanyDetailsAndImages(entryUpdate);							
							updatedCompanyDetails.add(cd);

						} catch (Exception e) {
							Log.e(TAG,"We couldn't update CompanyDetails and Images during Bootstrap",e);	
						}
					}

					try {
						// The offers and card services start only after this collection write
						// succeeds; if it throws, the error is logged and no service starts, but
						// the list is still returned.
						SamyDataManager.getDatabaseManager().updateCompanyDetailsCollection(updatedCompanyDetails);
							
							try {
								// Any exception inside this loop ends it for all remaining ids.
								for(Integer companyId: mySamyCompanyIds){
																		
									Intent offersIntent = new Intent(applicationContext,CompanyServicesIntentService.class);
									offersIntent.putExtra(CompanyDetails.class.getName(),companyId);
									
									//add last Location
									Location lastLocation = ((SamyMainActivity)applicationContext).getLastLocation();
									if(lastLocation != null){
										offersIntent.putExtra("latitude",lastLocation.getLatitude());
										offersIntent.putExtra("longitude",lastLocation.getLongitude());										
									}								

									//GET NEW OFFERS
									applicationContext.startService(offersIntent);
							
									//download my cards
									Intent membershipCardIntent = new Intent(applicationContext,MembershipCardIntentService.class);
									membershipCardIntent.putExtra(CompanyDetails.class.getName(),companyId);
									applicationContext.startService(membershipCardIntent);
								}	
								
							} catch (Exception ex) {
								Log.w(TAG , "Failed to start downloading offers for my samy company: (id=" + id + ")",ex);								
							}						
					} catch (Exception e) {
						Log.e(TAG,"We couldn't update NEW CompanyDetails to the Database during Bootstrap",e);							
						com.google.analytics.tracking.android.Log.e("We couldn't update NEW CompanyDetails to the Database during Bootstrap" + e.getMessage());
						
					}
					// TIME FOR UPDATES
					responseTime = System.currentTimeMillis() - t;
					
					// Integer division turns milliseconds into whole seconds, so 1999 ms is logged
					// as 1.
					Log.v(TAG, "ID: " + id + " TIME IT TOOK: " + responseTime / 1000);

					return updatedCompanyDetails;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage(), e);
				return null;
			}
			return updatedCompanyDetails;
		} else {
			Log.e(TAG, "HTTP RESPONSE WAS NULL, WE COULDN'T GET COMPANIES FOR THREAD ID: "+ id + " during Bootstrap");			
		}
		// Reached only when the HTTP read produced no body.
		return null;
	}
}
