/*
 * Shows a company's membership cards in a list fed by a loader, turning each loaded
 * MembershipCardDetails into a MembershipCardItem row. Cards with a hologram come first with a
 * green icon, followed by cards without one. Each item keeps its index in the loaded list so that
 * click handlers can fetch the details back through getDataByIndex. A tap either opens the card
 * information screen or logs an interaction and shows the card's HTML. A long press on a
 * registered card asks for confirmation, runs unregisterCard on a worker thread and posts the
 * result string to unregisterHandler.
 */
package com.daldeza.samy.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.CardInformationFragment;
import com.daldeza.samy.fragments.SimpleHtmlFragment;
import com.daldeza.samy.loaders.MembershipCardListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.uidata.MembershipCardItem;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.MembershipCardDetails;
import net.eldavan.webservice.request.RemoveCardMemberRequestModel;
import net.eldavan.webservice.response.RemoveCardMemberResponseModel;

public class MembershipCardAdapter extends
		SamyListLoaderAdapter<MembershipCardItem, MembershipCardDetails> implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * These are the result strings passed through the handler's bundle, and SUCCESS also serves as
	 * the bundle key.
	 */
	public static final String FAILIURE = "FAILIURE";
	public static final String SUCCESS = "SUCCESS";
	public static final String START = "START";
	/**
	 * Kept so that it can be cast to SamyMainActivity to read the last known location.
	 */
	private Context context;
	/**
	 * Dismissed and set to null once data conversion finishes.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Caches the child views of a card row; it is stored as the row's tag so that a recycled row
	 * skips findViewById.
	 */
	class CardViewHolder {
		private TextView title;
		private TextView subline;
		private ImageView icon;
		private ImageView badgeIcon;
		private TextView badgeText;
		private ProgressBar loading;
	}

	/**
	 * Starts with an empty list and registers for the membership-card loader id. The companyId is
	 * later read through getCompanyId to choose whose cards are loaded.
	 */
	public MembershipCardAdapter(Context context, int companyId) {
		super(context, R.layout.alerts, android.R.id.text1, companyId, new ArrayList<MembershipCardItem>(), 
				new int[] { SamyLoaderConstants.LOADER_MEMBERSHIP_CARDS_LIST });
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardViewHolder holder = null;

		if (convertView == null) {
			holder = new CardViewHolder();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.card_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subline = (TextView) convertView.findViewById(R.id.subline);
			holder.icon = (ImageView) convertView.findViewById(R.id.cs_item_icon);
			holder.badgeIcon = (ImageView) convertView.findViewById(R.id.badge_icon);
			holder.badgeText = (TextView) convertView.findViewById(R.id.badge_text);
			holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
			convertView.setTag(holder);
		} else {
			holder = (CardViewHolder) convertView.getTag();
		}
		// Rows are filled only when items holds data. Otherwise the row is returned as inflated or
		// recycled, still showing whatever it held before.
		if (items != null && !items.isEmpty() && getItem(position) != null) {
			MembershipCardItem item = getItem(position);
			holder.title.setText(item.getTitle());
			if (item.getTitle() != null)
				holder.title.setText(item.getTitle());
			if (item.getSubline() != null)
				holder.subline.setText(item.getSubline());
			// Zero is accepted as a resource id here, while a negative id leaves the previous
			// image in place.
			if (item.getIconResourceId() >= 0)
				holder.icon.setImageResource(item.getIconResourceId());
			// The badge shows only for positive counts. For example, a count of 3 shows the text
			// "3", while a count of 0 hides both badge views.
			if (item.getCount() > 0) {
				holder.badgeIcon.setVisibility(View.VISIBLE);
				holder.badgeText.setVisibility(View.VISIBLE);
				holder.badgeText.setText("" + item.getCount());
			} else {
				holder.badgeIcon.setVisibility(View.GONE);
				holder.badgeText.setVisibility(View.GONE);
			}
		} else
			Log.w(TAG, "Warning ZERO items in ArrayAdapter!");
		return convertView;
	}
	
	/**
	 * Builds the row for a card that is not yet registered, using the generic cards icon. The
	 * index is the card's position in the loaded list, not in the adapter's rows.
	 */
	public MembershipCardItem getCreateCard(final MembershipCardDetails card, int index) {
		MembershipCardItem item = new MembershipCardItem(card.getName(), card.getSubline(), R.drawable.cards_icon);
		item.setServiceIndex(index);
		return item;
	}

	@Override
	public List<MembershipCardItem> convertDataToList(
			List<MembershipCardDetails> list) {
		// The list must not be null, since its size is read straight away.
		Log.e(TAG, "convertDataToList  @ " + list.size());		
		ArrayList<MembershipCardItem> newItems = new ArrayList<MembershipCardItem>();
		
		// Registered cards first, then the cards that can still be created
		for (MembershipCardDetails details : list) {
			if(details.getHologram() != null) {
				MembershipCardItem cardItem = new MembershipCardItem(details.getName(), details.getSubline(), R.drawable.card_green);
				// indexOf returns the first equal element, so equal entries would share one index.
				// For example, loading [A without hologram, B with hologram] gives rows [B, A]
				// with service indexes 1 and 0.
				cardItem.setServiceIndex(list.indexOf(details));
				newItems.add(cardItem);
			}
		}
		
		for (MembershipCardDetails details : list) {
			if(details.getHologram() == null) {
				newItems.add(getCreateCard(details, list.indexOf(details)));
			}
		}

		
		// Any pending progress dialog is closed once converted data is ready.
		if (progressDialog != null) {
			Log.e(TAG, "dismissing dialog");
			progressDialog.dismiss();
			progressDialog = null;
		}

		Log.e(TAG, "DataConversion done!");
		
		return newItems;
	}

	@Override
	public Loader<List<MembershipCardDetails>> onCreateLoader(int id, Bundle args) {
		// The loader gets the application context rather than the activity, and forceLoad starts
		// loading at once.
		MembershipCardListLoader loader = new MembershipCardListLoader(getContext().getApplicationContext(), getCompanyId());
		loader.forceLoad();
		if (progressDialog != null)
			progressDialog.dismiss();
		return loader;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The adapter's context must be a SamyMainActivity, or this cast throws.
		SamyMainActivity act = (SamyMainActivity) getContext();
		MembershipCardItem item = getItem(position);
		if (item == null)
			Log.e(TAG, "item is null @ pos: " + position);
		else {
			Log.e(TAG, "item @ pos: " + position + " " + item.getTitle());

			// A negative service index means the item is not tied to loaded data, and the click is
			// ignored.
			if (item.getServiceIndex() > -1) {
				MembershipCardDetails details = getDataByIndex(item.getServiceIndex());
				// For a card without a hologram, the card information screen opens with the
				// company and card ids, each keyed by its class name.
				if (details.getHologram() == null) {
					Log.e(TAG, "Registration url: " + details.getRegistrationUrl());
					
					Bundle bundle = new Bundle();
					bundle.putInt(CompanyDetails.class.getName(), this.companyId);
					bundle.putInt(MembershipCardDetails.class.getName(), details.getId());
					CardInformationFragment frag = CardInformationFragment.newInstance(bundle);
					act.switchContent(act.currentMenu, frag, true);
				} else {
					// A registered card with no HTML does nothing on tap.
					if (details.getCardHtml() != null) {
						// The interaction is stored in the database first, and then
						// InteractionIntentService is started with the last-location bundle as
						// extras.
						Interaction interaction = new Interaction("Loyalty_Card_Opened");
						Location loc = ((SamyMainActivity) context).getLastLocation();
						if (loc != null)
							interaction.setInteractionLocation(loc, ((SamyMainActivity) context).getLastLocationTimeStamp());
						interaction.setDetailId(this.companyId);
						SamyDataManager.getDatabaseManager().addInteraction(interaction);

						Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
						interactionIntent.putExtras(((SamyMainActivity) context).getLastLocationBundle());
						getContext().startService(interactionIntent);					                      
						
						SimpleHtmlFragment frag = SimpleHtmlFragment.newInstance(details.getCardHtml(), true, details.getName());
						act.switchContent(act.currentMenu, frag, true);
					}
				}
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs the adapter. The result from the worker thread is handled on that thread.
	 */
	Handler unregisterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();			
			String success = data.getString(SUCCESS);
			// The value under the key SUCCESS is whatever unregisterCard returned, which is either
			// SUCCESS or FAILIURE.
			if (!success.equals(SUCCESS)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle(getContext().getString(R.string.sorry));
				alert.setMessage(getContext().getString(R.string.unable_to_unregister));
				alert.setPositiveButton(R.string.ok, null);
				AlertDialog dialog = alert.create();
				dialog.setCancelable(true);
				dialog.show();
			} else {				
				// On success, every loader registered for this adapter class is told that its data
				// changed.
				SamyLoaderManager.getInstance(getContext().getApplicationContext()).notifyDataChangedOnAll(MembershipCardAdapter.class);
			}
		}
	};
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter's context must be a SamyMainActivity, or this cast throws.
		SamyMainActivity act = (SamyMainActivity) getContext();
		MembershipCardItem item = getItem(position);
		if (item == null) {
			Log.e(TAG, "item is null @ pos: " + position);
			return false;
		} else {
			Log.e(TAG, "item @ pos: " + position + " " + item.getTitle());

			if (item.getServiceIndex() > -1) {
				final MembershipCardDetails details = getDataByIndex(item.getServiceIndex());
				// Only cards with a hologram get the unregister prompt. Other long presses still
				// return true without showing a dialog.
				if (details.getHologram() != null) {
					
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setTitle(act.getString(R.string.unregister_card_prompt, details.getName()));
					alert.setPositiveButton(act.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();		
							// Unregister off the UI thread, report the result through the handler
							new Thread(new Runnable() {
					            @Override
					            public void run() {     
									String res = unregisterCard(details);
									Message result = new Message();
									Bundle b = new Bundle();
									b.putString(SUCCESS, res);
									result.setData(b);									
									unregisterHandler.sendMessage(result);
					            }
							}).start();
						}
					});
					alert.setNegativeButton(act.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    dialog.cancel();
						}
					});
					
					AlertDialog dialog = alert.create();
					// The dialog is not cancelable, so the user must answer yes or no.
					dialog.setCancelable(false);
					dialog.show();
				}
			}
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
    /**
     * Builds a removal request from the card id, the stored end-user details and the last
     * location, then sends it through the sync manager. On success it clears the hologram and
     * saves the card, so the next conversion lists it among the unregistered cards. Any exception,
     * including a null or unsuccessful response, yields FAILIURE. It is called from the long-press
     * worker thread.
     */
    public String unregisterCard(MembershipCardDetails details) {
    	boolean success = false;
		try {	    	    
			RemoveCardMemberRequestModel request = new RemoveCardMemberRequestModel();
			request.setCardId(details.getId());
			
			SamyDataManager sdm = SamyDataManager.getSamyDataManager(getContext().getApplicationContext());
			EndUserDetails endUserDetails = sdm.getEndUserDetails();
			request.updateFrom(endUserDetails);
								
			Location loc = ((SamyMainActivity) context).getLastLocation();			
			// The last location may be null, and it is passed along as is.
			request.updateFrom(loc, ((SamyMainActivity) context).getLastLocationTimeStamp());
							
			RemoveCardMemberResponseModel removeCardMember = SamyDataManager.getSync2Manager().RemoveCardMember(request);
			
			if(removeCardMember == null)
				throw new Exception("Response is null! ");
			
			if (!removeCardMember.isSuccess())
				throw new Exception("Unable to process the request: " + removeCardMember.getMessage());
	    	
			details.setHologram(null);
			SamyDataManager.getDatabaseManager().updateMembershipCardDetails(details);

	    	success = true;
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "Unregister card error: " + ex.getMessage(), ex);
		}	
		
		return success ? SUCCESS : FAILIURE;
    }

}
