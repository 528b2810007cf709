/*
 * Fetches details for one company request, decodes and stores them, and starts follow-up
 * downloads. call serialises the request to JSON and sends it as the only query parameter of a GET
 * request. It strips a JSONP wrapper from the reply and parses it, retrying with a millisecond
 * date format if the first parse fails. Companies with a true want_messages or want_vouchers
 * setting are flagged MySamy; each company passes through SamyDataManager into a list that is
 * saved as a whole, then voucher and membership-card services start for each flagged id. It
 * returns that list, an empty list when the reply carries no companies, or null when the URI, the
 * response or decoding fails.
 */
package com.daldeza.samy.async;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.daldeza.samy.service.DownloadVoucherDetailsIntentService;
import com.daldeza.samy.service.MembershipCardIntentService;
import com.daldeza.samy.util.RESTClient;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.SamyStringUtil;
import com.daldeza.samy.util.Sync2Manager;

import java.io.InputStream;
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
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetCompanyDetailsCallable implements Callable<List<CompanyDetails>> {

    private static final String TAG = GetCompanyDetailsCallable.class.getSimpleName();
    private CompanyDetailsRequestModel request;
    private Gson gson;
    private Context applicationContext;
    /**
     * Used only to label log lines, so concurrent callables can be told apart.
     */
    private int id;
    /**
     * Recreated at every call; its ids get download services once the collection is saved.
     */
    private LinkedList<Integer> mySamyCompanyIds;

    public GetCompanyDetailsCallable(Context applicationContext, CompanyDetailsRequestModel request, int id) {
        this.request = request;
        // Primary pattern without fractional seconds; a value whose seconds carry a fraction fails
        // here and triggers the fallback at 411.
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        this.applicationContext = applicationContext;
        this.id = id;
    }

    public RESTClient getRESTClient() {
        return new RESTClient(30000L);
    }

    @Override
    public List<CompanyDetails> call() throws Exception {
        List<CompanyDetails> list = null;
        mySamyCompanyIds = new LinkedList<>();

        // Serialize the request to a JSON
        String jsonValue = gson.toJson(request, request.getClass());

        // Parameter
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("serialisedModel", jsonValue));

        URI uri;
        try {
            // The request model chooses the endpoint path, and the whole JSON travels in the GET
            // query string.
            uri = RESTClient.BuildUri(Sync2Manager.BASE + request.getAPIEndPoint(), params);
            Log.d(TAG, "URI for CompanyDetailsRequestModel:" + uri.toString());
        } catch (URISyntaxException e1) {
            Log.e(TAG, "Unable to build URI for CompanyDetailsRequestModel");
            // The caller sees the same null as for a null response or a decoding failure.
            return null;
        }

        long start = System.currentTimeMillis();
        HttpResponse response = getRESTClient().GETRequest(uri);
        // Elapsed milliseconds; integer division in the log, e.g. 1999 ms prints "0 sec".
        long end = System.currentTimeMillis() - start;
        Log.d("HTTP REQUEST " + id, "HTTP REQUEST " + id + " => " + (end / 1000) + " sec" + " | " + uri.toString());

        if (response != null) {
            list = new ArrayList<CompanyDetails>();
            HttpEntity httpEntity = response.getEntity();
            InputStream inputStream = httpEntity.getContent();
            String callbackJson = IOUtils.toString(inputStream);
            // The JSONP wrapper is removed so Gson receives bare JSON.
            callbackJson = SamyStringUtil.StripJSONPCallback(callbackJson);

            CompanyDetailsResponseModel responseModel = null;
            try {

                // Fallback parser for dates that carry milliseconds
                Gson gsonDateFallback = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();

                start = System.currentTimeMillis();

                try {
                    responseModel = gson.fromJson(callbackJson, CompanyDetailsResponseModel.class);
                } catch (JsonSyntaxException jsonEx) {
                    // The failure goes to analytics and logcat, and the body is dumped in
                    // 100-character chunks before the fallback parse.
                    com.google.analytics.tracking.android.Log.e("Bootstrap JSON Error: " + jsonEx.getMessage());
                    Log.e(TAG, "JSON Error: " + jsonEx.getMessage());
                    int chunkSize = 100;
                    for (String s : SamyStringUtil.SplitEvery(callbackJson, chunkSize)) {
                        Log.e("WTFJSON", s);
                    }

                    // If this parse throws as well, the outer catch logs it and call returns null.
                    responseModel = gsonDateFallback.fromJson(callbackJson, CompanyDetailsResponseModel.class);
                }

                end = System.currentTimeMillis() - start;

                if (responseModel != null && responseModel.getCompanies() != null) {
                    start = System.currentTimeMillis();
                    for (CompanyDetails companyDetails : responseModel.getCompanies()) {

                        // The first true want setting flags the company and breaks; false values
                        // keep scanning, and the flag is never cleared here.
                        if (companyDetails.getSettings() != null && !companyDetails.getSettings().isEmpty()) {
                            for (Setting setting : companyDetails.getSettings()) {
                                if (setting.getVariable().equalsIgnoreCase("want_messages") ||
                                        setting.getVariable().equalsIgnoreCase("want_vouchers")) {

                                    if (setting.getValue()) {
                                        companyDetails.setMySamy(true);

                                        try {
                                            mySamyCompanyIds.add(companyDetails.getId());
                                        } catch (Exception e) {
                                            Log.w(TAG, "Failed to start downloading offers for my samy company: "
                                                    + companyDetails.getTitle()
                                                    + " (id=" + companyDetails.getId() + ")", e);
                                        }

                                        Log.i(TAG, "Server says that " + companyDetails.getTitle() + " ("
                                                + companyDetails.getId() + ")" + " is a MySamy Company");

                                        break;
                                    }
                                }
                            }
                        }

                        try {
                            // The returned object replaces the parsed one. If this throws, the
                            // company is left out of the saved list, but its id, already queued
                            // above, still gets download services.
                            companyDetails = SamyDataManager.getSamyDataManager(applicationContext).updateCompanyDetailsAndImages(companyDetails);
                            list.add(companyDetails);
                        } catch (Exception e) {
                            Log.e(TAG, "We couldn't update CompanyDetails and Images during Bootstrap", e);
                        }
                    }

                    try {
                        // Services start only after the collection is saved; if saving throws,
                        // none start and the list is still returned.
                        SamyDataManager.getDatabaseManager().updateCompanyDetailsCollection(list);
                        try {
                            for (Integer companyId : mySamyCompanyIds) {
                                Intent intent = new Intent(applicationContext, DownloadVoucherDetailsIntentService.class);
                                intent.putExtra(CompanyDetails.class.getName(), companyId);
                                applicationContext.startService(intent);

                                Intent cardIntent = new Intent(applicationContext, MembershipCardIntentService.class);
                                cardIntent.putExtra(CompanyDetails.class.getName(), companyId);
                                applicationContext.startService(cardIntent);
                            }
                        } catch (Exception e) {
                            // Logs this callable's id, not the company's.
                            Log.w(TAG, "Failed to start downloading offers for my samy company: (id=" + id + ")", e);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "We couldn't update NEW CompanyDetails " + "to the Database during Bootstrap", e);
                        com.google.analytics.tracking.android.Log.e("We couldn't update NEW CompanyDetails " +
                                "to the Database during Bootstrap" + e.getMessage());
                    }
                    // Measures company processing, saving and service starts together.
                    end = System.currentTimeMillis() - start;

                    Log.v(TAG, "ID: " + id + " TIME IT TOOK: " + (end / 1000));
                }

            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage(), e);
                list = null;
            }

        } else {
            Log.e(TAG, "HTTP RESPONSE WAS NULL, WE COULDN'T GET COMPANIES FOR THREAD ID: " + id + " during Bootstrap");
        }

        return list;
    }
}
