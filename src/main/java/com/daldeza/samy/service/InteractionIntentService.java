/*
 * Uploads locally recorded interactions for the current end user to the web service in batches of
 * BATCH_SIZE, optionally tagged with a latitude and longitude taken from the intent. Each batch
 * obtained from processInteractions is then either removed from the database or passed to
 * cancelProcessingInteractions, depending on the server's answer or the error. Nothing is sent
 * while no end user details are stored.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.GsonDateTypeAdapter;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.request.AddInteractionsRequestModel;
import net.eldavan.webservice.response.AddInteractionResponseModel;

public class InteractionIntentService extends IntentService {
	private static final String TAG = InteractionIntentService.class.getSimpleName();
	/**
	 * Batch size used by partition; at 1, each interaction goes out in its own request. It must be
	 * at least 1, because partition advances by this amount.
	 */
	public static int BATCH_SIZE = 1;

	public InteractionIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			SamyDataManager dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
			DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
			Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
			EndUserDetails endUserDetails = dataManager.getEndUserDetails();
				
			if (endUserDetails != null) {
				List<Interaction> interactions = databaseManager.processInteractions();
				if (interactions != null && !interactions.isEmpty()) {
					List<List<Interaction>> interactionPartitions = partition(interactions);
					for (List<Interaction> interactionPartition : interactionPartitions) {
						try {
							AddInteractionsRequestModel request = new AddInteractionsRequestModel();
							request.updateFrom(endUserDetails);
							Location loc = new Location(LocationManager.GPS_PROVIDER);
							// A new timestamp is taken for each batch, while the coordinates come
							// from the same intent each time.
							Date d = new Date();
							// A missing extra defaults to -1; the location is attached only when
							// neither value equals -1.
							Double latitude = intent.getDoubleExtra("latitude", -1); 
							Double longitude = intent.getDoubleExtra("longitude", -1);
	
							if (latitude != -1 && longitude != -1) {
								loc.setLatitude(latitude);
								loc.setLongitude(longitude);
								request.updateFrom(loc, d);
							}
							request.setInteractions(interactionPartition);
							
							// Log how the request is serialized
							Gson prettyPrint = new GsonBuilder().serializeNulls().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).setPrettyPrinting().create();
							String prettyJson = prettyPrint.toJson(request, AddInteractionsRequestModel.class);
							Log.d(getClass().getSimpleName(), prettyJson);
	
							AddInteractionResponseModel response = sync2Manager.AddInteraction(request);
							// Any non-null response removes the batch, whether it reports success
							// or not; a null response hands the batch to
							// cancelProcessingInteractions instead.
							if (response != null) {
								databaseManager.removeInteractionCollection(interactionPartition);
								if (response.isSuccess()) {
									Log.d(TAG, "RESULT: " + response.toString());
								}
							} else {
								databaseManager.cancelProcessingInteractions(interactionPartition);
							}
						} catch (Exception err) {
							// Only UnknownHostException is treated as being offline and keeps the
							// batch; any other error removes it.
							if (err instanceof UnknownHostException) {
								Log.e(TAG, "No Internet, will try interaction later");
								databaseManager.cancelProcessingInteractions(interactionPartition);
							} else {
								Log.e(TAG, "Error: " + err.getMessage() + " removing the interaction");
								databaseManager.removeInteractionCollection(interactionPartition);
							}
						}
					}
				}
			}
		} catch (Exception err) {
			Log.e(TAG, "Error: " + err.getMessage());
		}
	}

	/**
	 * Splits the list into consecutive subList views, the last possibly shorter: 5 items with size
	 * 2 give [0,2), [2,4) and [4,5). The views are backed by the input list.
	 */
	private List<List<Interaction>> partition(List<Interaction> interactions) {
		int partitionSize = BATCH_SIZE;
		List<List<Interaction>> partitions = new LinkedList<List<Interaction>>();
		for (int i = 0; i < interactions.size(); i += partitionSize) {
			partitions.add(interactions.subList(i, i + Math.min(partitionSize, interactions.size() - i)));
		}
		return partitions;
	}

}
