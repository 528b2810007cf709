/*
 * Shows alerts about new companies as a list fed by a loader that yields a Hashtable mapping each
 * AlertDetails to its CompanyDetails. convertDataToList turns that table into row holders sorted
 * unread first, and getView draws them, or a single placeholder row when there are none. A tap
 * marks the alert and its company read, records an interaction and opens the company's services. A
 * long tap asks to delete the alert. Deletion runs on a worker thread and reports back through
 * deleteHandler, which must run on the main thread because the rows read the shared data there.
 */
package com.daldeza.samy.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.CompanyServicesListFragment;
import com.daldeza.samy.holders.NewAlertsDataHolder;
import com.daldeza.samy.loaders.NewCompaniesListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;

public class NewCompaniesListAdapter extends
		SamyMapLoaderAdapter<NewAlertsDataHolder<AlertDetails>, AlertDetails, CompanyDetails> implements
		android.widget.AdapterView.OnItemClickListener,
		android.widget.AdapterView.OnItemLongClickListener {
	private static final String TAG = NewCompaniesListAdapter.class
			.getSimpleName();
	/**
	 * Expected to be a SamyMainActivity: readAlertDetail and deleteAlert cast it to read the last
	 * known location, so another Context type would throw a ClassCastException there.
	 */
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Both dot drawables are loaded once in the constructor and shared by every row, rather than
	 * fetched on each getView call.
	 */
	private Drawable new_selected_dot;
	private Drawable new_unselected_dot;
	private boolean isEmpty;
	private DatabaseManager databaseManager;
	public static final String START = "START";
	public static final String SUCCESS = "SUCCESS";
	/**
	 * SUCCESS is also the Bundle key under which the worker thread passes its result string to
	 * deleteHandler.
	 */
	public static final String FAILIURE = "FAILIURE";

	public NewCompaniesListAdapter(Context context) {
		// Starts with an empty row list; the loader id ties this adapter to the new-company list
		// loader built in onCreateLoader.
		super(context, R.layout.alerts, android.R.id.text1,
				new ArrayList<NewAlertsDataHolder<AlertDetails>>(),
				new int[] { SamyLoaderConstants.LOADER_ALERT_NEW_COMPANY_LIST });

		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (databaseManager == null) {
			databaseManager = SamyDataManager.getDatabaseManager();
		}

		new_selected_dot = context.getResources().getDrawable(
				R.drawable.new_selected_dot);
		new_unselected_dot = context.getResources().getDrawable(
				R.drawable.new_unselected_dot);
	}

	@Override
	public int getCount() {
		int size = super.getCount();
		if (size == 0) {
			isEmpty = true;
			size = 1;
		} else {
			isEmpty = false;
			size = super.getCount();
		}

		return size;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Each row holder keeps its AlertDetails as the key, and getDataItem returns the
		// CompanyDetails paired with it. Nothing happens if either one is missing.
		NewAlertsDataHolder<AlertDetails> item = this.getItem(position);
		if (item != null && item.getKey() != null) {
			CompanyDetails company = getDataItem(item.getKey());
			if (company != null) {
				// mark business
				readAlertDetail(position, item);

				// The company is marked read after the alert. The services list then gets only the
				// company id, stored under the CompanyDetails class name.
				databaseManager.markCompanyDetailRead(company);

				Bundle arg = new Bundle();
				arg.putInt(CompanyDetails.class.getName(), company.getId());
				CompanyServicesListFragment frag = CompanyServicesListFragment
						.newInstance(arg);
				switchContent(frag, true);
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view brings its holder in its tag, so findViewById runs only when a row is
		// inflated. With no data, the single placeholder row hides both images and shows the
		// no-new-companies text.
		NewAlertDetailsHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.alerts_new_item, null);
			holder = new NewAlertDetailsHolder();
			holder.headerBarLogo = (ImageView) convertView
					.findViewById(R.id.tiny_logo);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.isNew = (ImageView)convertView.findViewById(R.id.new_indicator);
			convertView.setTag(holder);

		} else {
			holder = (NewAlertDetailsHolder) convertView.getTag();
		}

		if (data == null || data.isEmpty()) {

			holder.title.setText(this.context
					.getString(R.string.no_new_companies));
			holder.isNew.setVisibility(View.GONE);
			holder.headerBarLogo.setVisibility(View.GONE);

		} else {

			NewAlertsDataHolder<AlertDetails> item = this.getItem(position);


				if (item != null) {
					holder.title.setText(item.getTitle());
					// The bitmap is cleared first so that a recycled row does not keep the
					// previous company's logo when this item has none.
					holder.headerBarLogo.setImageBitmap(null);
					if (item.getHeaderBarLogo() != null){
						holder.headerBarLogo.setImageBitmap(item.getHeaderBarLogo());
						holder.headerBarLogo.setVisibility(View.VISIBLE);
					}
					
					// The dot follows the holder's new flag, which convertDataToList sets to the
					// inverse of the alert's read flag.
					if (item.isNew()){
						holder.isNew.setImageDrawable(new_selected_dot);
					} else {
						holder.isNew.setImageDrawable(new_unselected_dot);
					}
					
					holder.isNew.setVisibility(View.VISIBLE);
				

			}

		}

		return convertView;
	}

	/**
	 * Does nothing if the alert is already read, so repeated taps record no extra interactions.
	 * Otherwise it saves the read state and stores an "Alert_Read" interaction, with the last
	 * location when one is known. It then starts InteractionIntentService, clears the row's new
	 * flag and asks every loader registered for this adapter class to reload.
	 */
	public void readAlertDetail(int position,
			NewAlertsDataHolder<AlertDetails> item) {
		AlertDetails alert = item.getKey();
		if (alert.getRead().equals(false)) {
			alert.setRead(true);

			databaseManager.markAlertDetailRead(alert);
			Interaction interaction = new Interaction("Alert_Read");
			Location loc = ((SamyMainActivity) context).getLastLocation();
			if (loc != null) {
				interaction.setInteractionLocation(loc,
						((SamyMainActivity) context).getLastLocationTimeStamp());
			}

			interaction.setDetail(alert);

			databaseManager.addInteraction(interaction);

			Intent interactionIntent = new Intent(getContext(),
					InteractionIntentService.class);
			interactionIntent
					.putExtras(((SamyMainActivity) context).getLastLocationBundle());
			getContext().startService(interactionIntent);
			
			item.setNew(false);
			this.replaceItem(position, item);
			SamyLoaderManager.getInstance(getContext()).notifyDataChangedOnAll(
					this.getClass());
		}

	}

	static class NewAlertDetailsHolder {
		
		
		ImageView headerBarLogo;
		TextView title;
		ImageView isNew;	
	}

	/**
	 * Sorts by read flag first, then by title. Boolean ordering puts false before true, so unread
	 * alerts come first: unread "Zed", read "Acme" and unread "Bay" sort as Bay, Zed, Acme. Titles
	 * must be non-null, because compareTo is called on them.
	 */
	public static ArrayList<AlertDetails> sortKeys(
			Hashtable<AlertDetails, CompanyDetails> data) {
		ArrayList<AlertDetails> keys = new ArrayList<AlertDetails>(data.keySet());
		Collections.sort(keys, new Comparator<AlertDetails>() {

			@Override
			public int compare(AlertDetails a1, AlertDetails a2) {
				int sort = a1.getRead().compareTo(a2.getRead());
				if (sort == 0) {
					sort = a1.getTitle().compareTo(a2.getTitle());
				}

				return sort;
			}

		});
		return keys;

	}

	/**
	 * Builds one holder per alert in sortKeys order, so the rows keep that order. The logo bitmap
	 * comes from the paired company when it has one and is null otherwise, and the new flag is the
	 * inverse of the alert's read flag.
	 */
	@Override
	public List<NewAlertsDataHolder<AlertDetails>> convertDataToList(
			Hashtable<AlertDetails, CompanyDetails> data) {
		List<NewAlertsDataHolder<AlertDetails>> newData = new ArrayList<NewAlertsDataHolder<AlertDetails>>();
		ArrayList<AlertDetails> keys = sortKeys(data);

		for (AlertDetails key : keys) {
			CompanyDetails company = data.get(key);
			Log.e(TAG, "trying Adding data: " + key.getTitle());

			if (company != null && company.getHeaderBarLogo() != null) {
				newData.add(new NewAlertsDataHolder<AlertDetails>(company.getHeaderBarLogo().getBitmap(), key.getTitle(), !key.getRead(), key));
			} else {
				newData.add(new NewAlertsDataHolder<AlertDetails>(null, key.getTitle(), !key.getRead(), key));
			}
			
			
		}

		return newData;
	}

	@Override
	public Loader<Hashtable<AlertDetails, CompanyDetails>> onCreateLoader(int id, Bundle args) {

		Log.e(TAG, "$$ Creating loader with companyId: " + getCompanyId());
		// forceLoad starts a load as soon as the loader is created.
		NewCompaniesListLoader loader = new NewCompaniesListLoader(getContext());
		loader.forceLoad();
		return loader;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		NewAlertsDataHolder<AlertDetails> item = this.getItem(position);
		if (item != null && item.getKey() != null) {

			Log.d(TAG, "Chosen: " + position + " with id " + id);

			AlertDetails alert = item.getKey();
			if (alert != null) {
				AlertDialog.Builder alertConfirm = new AlertDialog.Builder(
						getContext());
				alertConfirm.setTitle(getContext().getString(
						R.string.delete_alert_prompt, alert.getTitle()));
				alertConfirm.setPositiveButton(
						getContext().getString(R.string.yes),
						new DeleteAlertClickListener().init(alert));
				alertConfirm.setNegativeButton(
						getContext().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = alertConfirm.create();
				// The dialog is not cancelable, so back or an outside tap cannot dismiss it; the
				// user must answer yes or no.
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		}

		return true;
	}

	/**
	 * Carries the alert to delete into the dialog callback. init returns this, so the listener can
	 * be created and bound in one expression.
	 */
	private class DeleteAlertClickListener implements
			DialogInterface.OnClickListener {

		private AlertDetails details;

		private DeleteAlertClickListener init(AlertDetails details) {
			this.details = details;
			return this;
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {

			dialog.cancel();

			// deleteAlert touches the database and starts a service, so it runs off the main
			// thread. Its SUCCESS or FAILIURE string goes back to deleteHandler in a Message
			// bundle.
			Thread deleteThread = new Thread(new Runnable() {
				public void run() {
					String res = deleteAlert(details);
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString(SUCCESS, res);
					msg.setData(b);
					deleteHandler.sendMessage(msg);
				}
			});

			deleteThread.start();
		}
	}

	/**
	 * Created without a Looper, so it is bound to the thread that builds the adapter; it runs both
	 * the posted data removal and this result message. Any result other than SUCCESS shows an
	 * error dialog. On success it asks the loaders of NewMessagesListAdapter to reload and redraws
	 * this list. Any exception here is only logged.
	 */
	private Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {

				if (!msg.getData().getString(SUCCESS).equals(SUCCESS)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							getContext());
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(getContext().getString(R.string.sorry));
					alert.setMessage(getContext().getString(
							R.string.unable_to_delete_alert));
					alert.setPositiveButton(R.string.ok, null);
					AlertDialog alertDialog = alert.create();
					alertDialog.setCancelable(true);
					alertDialog.show();
				} else {

					SamyLoaderManager.getInstance(
							getContext().getApplicationContext())
							.notifyDataChangedOnAll(
									NewMessagesListAdapter.class);
					NewCompaniesListAdapter.this.notifyDataSetChanged();

				}
			} catch (Exception ex) {
				Log.e(TAG, "Error in handler: ", ex);

			}

		}
	};

	/**
	 * Stores an "Alert_Deleted" interaction with the last location when known, then starts
	 * InteractionIntentService. It deletes the alert from the database, removes it from data on
	 * the handler's thread and asks this adapter's loaders to reload. Any exception leaves success
	 * false, so FAILIURE is returned.
	 */
	private String deleteAlert(AlertDetails alert) {
		boolean success = false;
		try {
			Interaction interaction = new Interaction("Alert_Deleted");
			Location loc = ((SamyMainActivity) context).getLastLocation();
			if (loc != null) {
				interaction.setInteractionLocation(loc,
						((SamyMainActivity) context).getLastLocationTimeStamp());
			}

			interaction.setDetail(alert);

			databaseManager.addInteraction(interaction);

			Intent interactionIntent = new Intent(getContext(),
					InteractionIntentService.class);
			interactionIntent
					.putExtras(((SamyMainActivity) context).getLastLocationBundle());
			getContext().startService(interactionIntent);

			databaseManager.deleteAlertDetails(alert);
			// The rows read data on the main thread, so it is changed there, before the result
			// message that deleteHandler gets next.
			deleteHandler.post(new Runnable() {
				public void run() {
					data.remove(alert);
				}
			});

			SamyLoaderManager.getInstance(context.getApplicationContext())
					.notifyDataChangedOnAll(this.getClass());

			success = true;

		} catch (Exception ex) {
			Log.e(this.getClass().getSimpleName(),
					"Delete Alert error: " + ex.getMessage(), ex);
		}

		if (success) {
			return SUCCESS;
		} else {
			return FAILIURE;
		}
	}

}
