/*
 * Downloads voucher details for one company and merges each voucher into the local database.
 * call() sends the request model as JSON in the serialisedModel parameter to the endpoint the
 * model names. It then strips a JSONP wrapper from the body and parses it, parsing again with a
 * millisecond date pattern after a JSON syntax error. The result is null when the URI cannot be
 * built, false when parsing or processing fails after a response arrives, and true otherwise,
 * including when no response came back.
 */
package com.daldeza.samy.async;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.daldeza.samy.util.RESTClient;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.SamyStringUtil;
import com.daldeza.samy.util.Sync2Manager;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.request.VoucherDetailsRequestModel;
import net.eldavan.webservice.response.VoucherDetailsResponseModel;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetVoucherDetailsCallable implements Callable<Boolean>{
	
	private static final String TAG = GetVoucherDetailsCallable.class.getSimpleName();

	private VoucherDetailsRequestModel request;	
	private Gson gson;
	
	private int companyId;
	
	public GetVoucherDetailsCallable(Context applicationContext,VoucherDetailsRequestModel request, int companyId)
	{
		this.request = request;
		gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
		this.companyId = companyId;
	}
	
	/**
	 * A new client is created each time this is called.
	 */
	public RESTClient getRESTClient(){		
		return new RESTClient(30000L);
	}
	
	
	@Override
	public Boolean call() throws Exception {
		Log.e(TAG, "GetVoucherDetailsCallable companyId: " + companyId);
		
		String jsonValue = gson.toJson(request, request.getClass());
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("serialisedModel",jsonValue));
		
		URI requestUri;

		try {
			requestUri = RESTClient.BuildUri(Sync2Manager.BASE + request.getAPIEndPoint(), params);
			Log.d(TAG, "URI for " + request.getAPIEndPoint() + ":" + requestUri.toString());
		} catch (URISyntaxException e) {
			Log.e(TAG, "Unable to build URI for " + request.getAPIEndPoint());					
			return null;	
		}	
		
		// A null response skips all parsing, and the method still returns true.
		HttpResponse response = getRESTClient().GETRequest(requestUri);
		
		//PRECONDITIONS PASSED PARSE THE RESPONSE AND DO THE SAVE
		if (response != null) 
		{										
			HttpEntity httpEntity = response.getEntity();
			// Reading the entity is outside the try, so an I/O error here is thrown out of call().
			InputStream is = httpEntity.getContent();
			String responseAsString = IOUtils.toString(is);
			responseAsString = SamyStringUtil.StripJSONPCallback(responseAsString);
			try 
			{			
				final Gson gsonDateFallback = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();					
				VoucherDetailsResponseModel GetVouchersResponse = null;			
				// Only a JsonSyntaxException triggers the second parse; other exceptions, or a
				// failed second parse, reach the outer catch and give false.
				try 
				{
					GetVouchersResponse = gson.fromJson(responseAsString, VoucherDetailsResponseModel.class);					
				}catch(JsonSyntaxException ex){
					//SECOND ATTEMPT
					com.google.analytics.tracking.android.Log.e("Bootstrap JSON Error: " + ex.getMessage());
					Log.e(TAG, "JSON Error: " + ex.getMessage());
					// The raw text is logged in the pieces SplitEvery returns for 100 before the
					// retry.
					for(String s : SamyStringUtil.SplitEvery(responseAsString, 100))
					{
						Log.e("WTFJSON",s);
					}
					GetVouchersResponse = gsonDateFallback.fromJson(responseAsString, VoucherDetailsResponseModel.class);    				
				}
								
				if(GetVouchersResponse != null && GetVouchersResponse.getVoucherDetails() != null)
				{										
					// The company is looked up once by the id given to the constructor and shared
					// by all vouchers.
					CompanyDetails companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
					for (VoucherDetails vd : GetVouchersResponse.getVoucherDetails())
					{									
							try{										
								// When that lookup found nothing, the voucher's own company id is
								// used and the result is kept for later vouchers: with id 5
								// missing and a first voucher of company 7 found, every later
								// voucher gets company 7, while each voucher looks again as long
								// as lookups return null.
								if(companyDetails == null)
								{
									Log.e(TAG, "Updating from " + vd.getCompanyId());																			
									companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(vd.getCompanyId());
									vd.setCompanyDetails(companyDetails);
								}else{						
									vd.setCompanyDetails(companyDetails);
								}
								// A failure to merge one voucher is logged and the rest are still
								// merged.
								SamyDataManager.getDatabaseManager().mergeSerializedVoucherWithDatabaseVoucher(vd);
								
							}catch (Exception ex){
								Log.e(TAG, "Database Error: " + ex.getMessage(), ex);						
							}																												
					}
					
				}							
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage(), e);
				return false;
			}
		}
		
		
		return true;
	}
}
