/*
 * Registers a membership card on a background thread and then opens it in the activity.
 * doInBackground sends the add-card request and, if the server reports success, asks for the
 * details of that card. It stores the first detail that has a company id, with its company
 * attached, and returns it. onPostExecute then either opens the card or shows an
 * unable-to-register toast, and clears the activity reference, which is held weakly so the task
 * does not keep the activity alive.
 */
package com.daldeza.samy.async;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.SimpleHtmlFragment;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.SamyDataManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.MembershipCardDetails;
import net.eldavan.webservice.request.AddCardMemberRequestModel;
import net.eldavan.webservice.request.MembershipCardDetailsRequest;
import net.eldavan.webservice.response.AddCardMemberResponseModel;
import net.eldavan.webservice.response.MembershipCardDetailsResponseModel;

public class RegisterCardAsyncTask extends AsyncTask<AddCardMemberRequestModel, Integer, MembershipCardDetails>{

	/**
	 * Cleared and set to null in onPostExecute, so openCard and unableToRegister work only during
	 * that call.
	 */
	private WeakReference<SamyMainActivity> act;
	
	public RegisterCardAsyncTask(SamyMainActivity act){
		this.act = new WeakReference<SamyMainActivity>(act);
	}
	
	@Override
	protected MembershipCardDetails doInBackground(
			AddCardMemberRequestModel... params) {
		
		// Only the first request is used; a null request gives a null result and so the toast.
		AddCardMemberRequestModel request = params[0];
		if(request != null){
			
			
			AddCardMemberResponseModel addCardResponse = null;
			try {
				// Network and runtime errors are swallowed here, and a null response then ends in
				// the "unable to register" toast.
				addCardResponse = SamyDataManager.getSync2Manager().AddCardMember(request);
			} catch (RuntimeException e) {
				
			} catch (IOException e) {
				
			}
			
			if(addCardResponse != null && addCardResponse.isSuccess()){
				
				//DOWNLOAD CARD DETAILS
				MembershipCardDetailsRequest membershipCardDetailsRequest  = new MembershipCardDetailsRequest();
				// The details request asks for the registered card id and carries the end-user
				// details plus the location and its timestamp from the add request.
				membershipCardDetailsRequest.addCardId(request.getCardId());
				membershipCardDetailsRequest.updateFrom(SamyDataManager.getSamyDataManager(null).getEndUserDetails());
				membershipCardDetailsRequest.updateFrom(request.getLocation(),request.getLocationTimestamp());
			
				List<MembershipCardDetails> localCards = new ArrayList<MembershipCardDetails>();
							
				try {
					MembershipCardDetailsResponseModel cardDetailsResponse = SamyDataManager.getSync2Manager().GetMembershipCardDetails(membershipCardDetailsRequest);
						
					if(cardDetailsResponse != null && cardDetailsResponse.isSuccess()){
	
						for(MembershipCardDetails detail : cardDetailsResponse.getMembershipCardDetails()){																					
											
							// Details without a company id are skipped and not saved; if none has
							// one, the result is null and the toast is shown even though the add
							// call succeeded.
							if(detail.getCompanyId() != null){
								CompanyDetails companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(detail.getCompanyId());
								detail.setCompanyDetails(companyDetails);
								
								SamyDataManager.getDatabaseManager().updateMembershipCardDetails(detail);
																										
								return detail;
							}
						}
					}
				} catch (RuntimeException e) {
					
				} catch (IOException e) {					
				}
			}
		}
		
		
		
		return null;
	}
	
	@Override
	protected void onPostExecute(MembershipCardDetails result) {
		super.onPostExecute(result);
		if(result != null){
			openCard(result);
		}else{
			unableToRegister();
		}
		act.clear();
		act = null;
	}
	
	private void unableToRegister(){
		if(act.get() != null)
			Toast.makeText(act.get(), R.string.unable_to_register, Toast.LENGTH_LONG).show();
	}
	
	private void openCard(MembershipCardDetails details){		
		if(act.get() != null){
			SamyMainActivity samy = act.get();
			
			final SamyLoaderManager mgr = SamyLoaderManager.getInstance(samy);
			// All loaders are told that data changed, so the new card reaches lists even when it
			// is not opened below.
			mgr.notifyDataChangedOnAll(getClass());
			
			// Only a card with both a hologram and HTML is recorded as opened and shown; otherwise
			// only the loader refresh happens.
			if(details.getHologram() != null && details.getCardHtml() != null){
			
				Interaction interaction =	new Interaction("Loyalty_Card_Opened");
				
				Location lastLocation = samy.getLastLocation();
				if(lastLocation != null){					
					interaction.setInteractionLocation(lastLocation,samy.getLastLocationTimeStamp());
				}
				
				interaction.setDetail(details);
				// The interaction is stored first, then InteractionIntentService is started with
				// the last location bundle.
				SamyDataManager.getDatabaseManager().addInteraction(interaction);							
				
				Intent intent = new Intent(samy.getApplicationContext(),InteractionIntentService.class);
				intent.putExtras(samy.getLastLocationBundle());
				samy.getApplicationContext().startService(intent);									
				
				SimpleHtmlFragment frag = SimpleHtmlFragment.newInstance(details.getCardHtml(),true,details.getName());
				samy.switchContent(samy.currentMenu,frag,false);
			}
		}
	}

}
