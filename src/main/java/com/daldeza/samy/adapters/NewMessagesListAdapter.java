/*
 * Lists alert messages as loaded AlertDetails, either unscoped or, when built with a
 * CompanyDetails, through a loader given that company's id; the list is shown unchanged. Each row
 * shows the alert title, its company's logo looked up in the database and a dot for its read
 * state, and an empty list shows one placeholder row. A tap marks the alert read, records
 * interactions and opens the message. A long tap asks for confirmation, then deletes on a worker
 * thread that hands its result to deleteHandler. databaseManager is fetched lazily in getView, and
 * the tap and delete paths use that same field.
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
import com.daldeza.samy.fragments.MessageViewFragment;
import com.daldeza.samy.loaders.AlertMessagesLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;

public class NewMessagesListAdapter extends
		SamyListLoaderAdapter<AlertDetails, AlertDetails> implements
		android.widget.AdapterView.OnItemClickListener,
		android.widget.AdapterView.OnItemLongClickListener {

	private static final String TAG = NewMessagesListAdapter.class
			.getSimpleName();
	/**
	 * Cast to SamyMainActivity when interactions are recorded, so the adapter must be built with
	 * that activity.
	 */
	private Context context;

	public static final String START = "START";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILIURE = "FAILIURE";
	private boolean isEmpty;
	/**
	 * Null until the first getView call. onItemClick and deleteAlert read it without a null check,
	 * so they depend on a row having been drawn first.
	 */
	DatabaseManager databaseManager;
	CompanyDetails company;

	public NewMessagesListAdapter(Context context) {
		super(context, R.layout.alerts, android.R.id.text1,
				new ArrayList<AlertDetails>(),
				new int[] { SamyLoaderConstants.LOADER_ALERT_DETAILS_LIST });
		this.context = context;

	}

	public NewMessagesListAdapter(Context context, CompanyDetails details) {
		// Passes the company id to the base class, and onCreateLoader reads it back through
		// getCompanyId to scope the loader.
		super(context, R.layout.alerts, android.R.id.text1, details.getId(),
				new ArrayList<AlertDetails>(),
				new int[] { SamyLoaderConstants.LOADER_ALERT_DETAILS_LIST });

		company = details;
		this.context = context;

	}

	@Override
	public int getCount() {
		// An empty result still reports one row, for the no-messages placeholder; n items report
		// n.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (this.databaseManager == null) {
			this.databaseManager = SamyDataManager.getDatabaseManager();
		}

		NewAlertDetailsHolder holder;
		if (convertView == null) {
			holder = new NewAlertDetailsHolder();

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.alerts_new_item, null);

			holder.headerBarLogo = (ImageView) convertView
					.findViewById(R.id.tiny_logo);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.isNew = (ImageView) convertView
					.findViewById(R.id.new_indicator);
			convertView.setTag(holder);

		} else {
			holder = (NewAlertDetailsHolder) convertView.getTag();
		}

		if (data != null && !data.isEmpty()) {

			AlertDetails item = this.getItem(position);
			// Queries the database once per drawn row to find the alert's company. That company
			// must exist, since the result is dereferenced without a check.
			CompanyDetails company = databaseManager
					.getCompanyDetailsById(item.getCompanyId());
			holder.title.setText(item.getTitle());
			// Cleared first so that a recycled row does not keep another company's logo.
			holder.headerBarLogo.setImageBitmap(null);
			if (company.getHeaderBarLogo() != null) {
				holder.headerBarLogo.setImageBitmap(company.getHeaderBarLogo()
						.getBitmap());
				holder.headerBarLogo.setVisibility(View.VISIBLE);
			}
			if (!item.getRead()) {
				// The dot drawables are fetched from resources for each row on every call.
				Drawable newSelectedDrawable = parent.getResources()
						.getDrawable(R.drawable.new_selected_dot);
				holder.isNew.setImageDrawable(newSelectedDrawable);
			} else {

				Drawable newUnSelectedDrawable = parent.getResources()
						.getDrawable(R.drawable.new_unselected_dot);
				holder.isNew.setImageDrawable(newUnSelectedDrawable);

			}
			holder.isNew.setVisibility(View.VISIBLE);

		} else {
			holder.title.setText(this.context
					.getString(R.string.no_new_messages));
			holder.headerBarLogo.setVisibility(View.GONE);
			holder.isNew.setVisibility(View.GONE);

		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d(TAG, "Chosen: " + position + " with id " + id);

		AlertDetails alert = this.getItem(position);

		if (alert != null) {
			// Marks the alert read on every tap, whether or not it was read already. It stores
			// both a "Message_Read" and an "Alert_Read" interaction with the same location and
			// timestamp, then starts InteractionIntentService once with the last location bundle.
			databaseManager.markAlertDetailRead(alert);
			Interaction messageInteraction = new Interaction("Message_Read");
			Interaction alertInteraction = new Interaction("Alert_Read");

			Location loc = ((SamyMainActivity) context).getLastLocation();
			if (loc != null) {
				messageInteraction.setInteractionLocation(loc,
						((SamyMainActivity) context).getLastLocationTimeStamp());
				alertInteraction.setInteractionLocation(loc,
						((SamyMainActivity) context).getLastLocationTimeStamp());
			}

			messageInteraction.setDetail(alert);
			alertInteraction.setDetail(alert);

			databaseManager.addInteraction(messageInteraction);
			databaseManager.addInteraction(alertInteraction);

			Intent interactionIntent = new Intent(getContext(),
					InteractionIntentService.class);
			interactionIntent
					.putExtras(((SamyMainActivity) context).getLastLocationBundle());
			getContext().startService(interactionIntent);

			Bundle arg = new Bundle();
			// The fragment receives the full alert as a Parcelable under the AlertDetails class
			// name.
			arg.putParcelable(AlertDetails.class.getName(), alert);
			MessageViewFragment frag = MessageViewFragment.newInstance(arg);

			switchContent(frag, true);
		}
	}

	@Override
	public List<AlertDetails> convertDataToList(List<AlertDetails> data) {
		return data;
	}

	@Override
	public Loader<List<AlertDetails>> onCreateLoader(int id, Bundle args) {

		AlertMessagesLoader loader;
		// A positive company id selects the company-scoped loader; zero or less uses the loader
		// built without an id. forceLoad starts loading at once in both cases.
		if (getCompanyId() > 0) {
			Log.e(TAG, "Loader got company id:" + getCompanyId());

			loader = new AlertMessagesLoader(getContext(), getCompanyId());
		} else {
			loader = new AlertMessagesLoader(getContext());
		}
		loader.forceLoad();
		return loader;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		Log.d(TAG, "Chosen: " + position + " with id " + id);

		AlertDetails alert = this.getItem(position);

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
			alertDialog.setCancelable(false);
			alertDialog.show();
		}

		return true;
	}

	/**
	 * Binds the alert to the yes button. On click it runs deleteAlert on a new thread and sends
	 * the SUCCESS or FAILIURE string to deleteHandler under the SUCCESS key.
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
	 * Bound to the looper of the thread that creates the adapter. Any result other than SUCCESS
	 * shows an error dialog; success asks the loaders of this class to reload and redraws the
	 * list. Exceptions are only logged.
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
					NewMessagesListAdapter.this.notifyDataSetChanged();

				}
			} catch (Exception ex) {
				Log.e(TAG, "Error in handler: ", ex);

			}

		}
	};

	/**
	 * Records an "Alert_Deleted" interaction, starts InteractionIntentService and deletes the
	 * alert in the database. It then schedules the alert's removal from data and asks the loaders
	 * of this class to reload. An exception at any step returns FAILIURE; SUCCESS is returned only
	 * when every step has finished.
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

	static class NewAlertDetailsHolder {

		ImageView headerBarLogo;
		TextView title;
		ImageView isNew;
	}

}
