/*
 * Shows a rating and feedback screen for one company. On each resume it loads the company by the
 * id in its arguments, fills the header, and starts a background fetch of a title, subline and
 * status from the company's rating service URL. Both background tasks store a three-string reply
 * into the shared title, subline and status fields and post message 0 to updateTitleSubline, whose
 * handler calls resetHeaderView to redraw; exceptions, and a null send reply, post 1, which shows
 * an error toast. The form and the Send action appear only when status reads true. onCreateView
 * must have run before resetHeaderView, since it sets the widget fields that method uses.
 */
package com.daldeza.samy.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.daldeza.samy.R;
import com.daldeza.samy.util.SamyDataManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.HeaderBarLogo;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RatingFeedbackFragment extends SamyBaseFragment {
	private static final String TAG = FeedbackHelpFragment.class.getSimpleName();
	public static final String EXTRA_URL = FeedbackHelpFragment.class.getName() + ".extra.URL";
	private static final int MENU_SEND = Menu.FIRST;
	private static final String UTF8 = "UTF-8";

	private CompanyDetails companyDetails;
	private int companyId;
	private boolean sendingEnabled;

	private View view;
	private TextView emailAddressLabel;
	private EditText emailAddressText;
	private TextView messageLabel;
	private EditText messageText;
	private RatingBar ratingBar;
	private TextView ratingTitle;
	private TextView ratingSubline;
	private boolean emailValid = false;
	private MenuItem sendItem;
	private String url;
	private List<NameValuePair> params;
	private Button addToSamy;
	private Button companyAdded;

	private String title;
	private String subline;
	private String status;

	public static RatingFeedbackFragment newInstance(Bundle bundle) {
		final RatingFeedbackFragment frag = new RatingFeedbackFragment();
		frag.setArguments(bundle);
		return frag;
	}

	public void readArguments() {
		Bundle b = getArguments();
		if (b != null) {
			// The company id is stored under the CompanyDetails class name, and a missing key
			// yields -1. Only positive ids load anything; otherwise url and companyDetails keep
			// their earlier values.
			companyId = b.getInt(CompanyDetails.class.getName(), -1);
			if (companyId > 0) {
				companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
				if (companyDetails != null) {
					// This first draw uses whatever title, subline and status the last fetch left.
					// On the first run they are all null, which hides the rating text and the
					// form; the task below then refreshes them.
					resetHeaderView();
					url = companyDetails.getRatingService().getUrl();

					try {
						// The task starts before the URL is parsed, so a URL that fails parsing is
						// logged here while the header fetch still runs.
						GetTitleSubline update = new GetTitleSubline();
						update.execute();

						params = URLEncodedUtils.parse(new URI(url), UTF8);
					} catch (Exception e) {
						Log.e(TAG, "Error parsing url parameters: " + url, e);
					}

				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept in a field and reused, so widget state survives the fragment's
		// view being torn down and rebuilt.
		if (view == null) {
			view = inflater.inflate(R.layout.rating_feedback, container, false);
		} else {
			// Do not inflate the layout again.
			// Recreating the view may cause the crash "The specified child
			// already has a parent.
			// You must call removeView() on the child's parent first"
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		// Widget fields are looked up again on each call, because resetHeaderView, hideForm and
		// showForm dereference them without null checks.
		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		emailAddressLabel = (TextView) view.findViewById(R.id.email_label);
		emailAddressText = (EditText) view.findViewById(R.id.email);
		messageLabel = (TextView) view.findViewById(R.id.help_message_label);
		messageText = (EditText) view.findViewById(R.id.help_message_text);
		ratingTitle = (TextView) view.findViewById(R.id.rating_title);
		ratingSubline = (TextView) view.findViewById(R.id.rating_subline);
		return view;
	}

	/**
	 * Redraws the header text and logo from companyDetails, then reveals the rating text and form
	 * from the last fetched values. It needs companyDetails set, and does nothing until
	 * onCreateView has stored the view.
	 */
	public void resetHeaderView() {
		if (view != null) {
			TextView headerTitle = (TextView) view.findViewById(R.id.title);
			headerTitle.setText(companyDetails.getTitle());

			TextView headerSubline = (TextView) view.findViewById(R.id.subtitle);
			headerSubline.setText(companyDetails.getSubline());
			
			HeaderBarLogo logo = companyDetails.getHeaderBarLogo();
			ImageView imgView = (ImageView) view.findViewById(R.id.headerBarLogo);
			if (logo != null) {
				imgView.setImageBitmap(logo.getBitmap());
			} else {
				imgView.setImageBitmap(null);
			}
	

			// Both buttons are hidden each time the header is redrawn here.
			addToSamy = (Button) view.findViewById(R.id.add_to_samy);
			companyAdded = (Button) view.findViewById(R.id.added_to_samy);
			addToSamy.setVisibility(View.GONE);
			companyAdded.setVisibility(View.GONE);

			// Everything starts hidden and is shown again only for non-empty values, so a null or
			// empty field leaves its view hidden.
			ratingTitle.setVisibility(View.GONE);
			ratingSubline.setVisibility(View.GONE);
			hideForm();
			if ( title != null && !title.isEmpty() ) {
				ratingTitle.setText(title);
				ratingTitle.setVisibility(View.VISIBLE);
			}
			if ( subline != null && !subline.isEmpty() ) {
				ratingSubline.setText(subline);
				ratingSubline.setVisibility(View.VISIBLE);
			}
			
			// Only a status equal to true, ignoring case, enables sending, for example TRUE or
			// True. false, null or any other text disables sending and leaves the form hidden.
			if ( status != null && !status.isEmpty() && status.equalsIgnoreCase("true") ) {
				sendingEnabled = true;
				showForm();
			} else {
				sendingEnabled = false;
			}
			
			// sendItem is null until the options menu is built; onCreateOptionsMenu then reads
			// sendingEnabled itself.
			if ( sendItem != null ) {
				Log.e(TAG, "sendingEnabled: "+sendingEnabled);
				// Invalidating makes the menu rebuild through onCreateOptionsMenu, and the current
				// item is also updated at once.
				getSherlockActivity().supportInvalidateOptionsMenu();
				sendItem.setEnabled(sendingEnabled);
				sendItem.setVisible(sendingEnabled);
			}
			
			
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Arguments are re-read on every resume, so the header is fetched again each time the
		// fragment returns to the foreground.
		readArguments();
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.rating_feedback));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The item starts in whatever state sendingEnabled holds when the menu is built.
		sendItem = menu.add(Menu.NONE, MENU_SEND, Menu.NONE, getResources().getString(R.string.send) );
		sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		sendItem.setEnabled(sendingEnabled);
		sendItem.setVisible(sendingEnabled);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Hack the Android keyboard doesn't go away when menu item is pressed.
		try {
			// getCurrentFocus can return null when nothing has focus; the resulting exception is
			// caught so the selected action still runs.
			InputMethodManager inputManager = (InputMethodManager) getSherlockActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getSherlockActivity().getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			Log.e(TAG, "Unable to close keyboard");
		}

		int id = item.getItemId();
		switch (id) {
		case MENU_SEND:
			send();
			break;
		default:
			break;
		}
		return true;
	}

	public boolean validateFields() {
		boolean result = true;

		// Email address
		emailValid = android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddressText.getText()).matches();
		if (!emailValid) {
			final String msg = getResources().getString(R.string.invalid_email);
			Toast.makeText(getSherlockActivity(), msg, Toast.LENGTH_LONG).show();
			result = false;
		}

		return result;
	}

	public void send() {
		// Both checks gate the request, and they short-circuit: with sending disabled nothing
		// happens, not even validation's toast.
		if ( sendingEnabled && validateFields() ) {
			try {
				// The float rating is truncated, so 3.5 stars is sent as 3.
				int rating = (int) ratingBar.getRating();
				// A fresh list of the rating URL's parameters each time (parse may give an
				// unmodifiable empty list), so a second send does not repeat the fields.
				params = new ArrayList<NameValuePair>(URLEncodedUtils.parse(new URI(url), UTF8));
				// Example: a URL whose query is a=1 yields a=1, Rating=3, EmailAddress and
				// Comments, in that order.
				params.add(new BasicNameValuePair("Rating", Integer.toString(rating)));
				params.add(new BasicNameValuePair("EmailAddress", emailAddressText.getText().toString()));
				params.add(new BasicNameValuePair("Comments", messageText.getText().toString()));

				Log.e(TAG, "Rating: " + rating);

				for (NameValuePair p : params) {
					Log.e(TAG, "&" + p.getName() + "=" + p.getValue());
				}

				// The task reads the params field when it runs, so this list must be complete
				// before execute.
				SendFeedbackHelp sendFeedback = new SendFeedbackHelp();
				sendFeedback.execute();
			} catch (Exception e) {
				Log.e(TAG, "Error sending feedback");
			}
		}
	}

	
	/**
	 * Posts params through RatingFeedback and reads the reply as title, subline and status at
	 * indices 0 to 2, then redraws through message 0. A null reply or any exception, including a
	 * reply with fewer than three entries, posts 1 for the error toast.
	 */
	private class SendFeedbackHelp extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... taskparams) {
			try {
			
				String[] result  = SamyDataManager.getSync2Manager().RatingFeedback( params );
				if ( result != null ) {
					title = result[0];
					subline = result[1];
					status = result[2];
					updateTitleSubline.sendEmptyMessage(0);
				} else {
					Log.e(TAG, "result is null");
					updateTitleSubline.sendEmptyMessage(1);
				}

			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				updateTitleSubline.sendEmptyMessage(1);
				return null;
			} 
			return null;
		}
	}


	/**
	 * Empties both text fields; the rating bar keeps its value.
	 */
	public void clearForm() {
		emailAddressText.setText("");
		messageText.setText("");
	}

	/**
	 * hideForm and showForm toggle the same five form widgets; resetHeaderView picks between them
	 * from status.
	 */
	public void hideForm() {
		emailAddressLabel.setVisibility(View.GONE);
		emailAddressText.setVisibility(View.GONE);
		messageLabel.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);
		ratingBar.setVisibility(View.GONE);
		
	}
	public void showForm() {
		emailAddressLabel.setVisibility(View.VISIBLE);
		emailAddressText.setVisibility(View.VISIBLE);
		messageLabel.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.VISIBLE);
		ratingBar.setVisibility(View.VISIBLE);
		
	}

	
	
	/**
	 * Built with the no-argument constructor, the handler runs on the looper of the thread that
	 * creates the fragment, which lets the background tasks hand results back for view updates.
	 * Message 0 redraws the header, and any other what value shows the send error toast.
	 */
	private Handler updateTitleSubline = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					resetHeaderView();
				} catch (Exception ex) {
					Log.e(TAG, "Error parsing url parameters: " + url, ex);
				}
				break;
			default:
				try {
					// Exceptions here, such as the fragment no longer being attached, are logged
					// instead of thrown.
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.sending_info_to_server_error),
							Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					Log.d(TAG, "Unable to make a Toast!", ex);
				}

			}
		}
	};

	/**
	 * Fetches the header strings from the rating URL. Unlike the send task, a null reply posts no
	 * message and leaves the screen as it was, while an exception posts 1.
	 */
	private class GetTitleSubline extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {
			try {
				String[] result  = SamyDataManager.getSync2Manager().RatingFeedbackHeader( url );
				if ( result != null ) {
					title = result[0];
					subline = result[1];
					status = result[2];
					updateTitleSubline.sendEmptyMessage(0);
				} else {
					Log.e(TAG, "result is null");
				}
			} catch (Exception ex) {
				updateTitleSubline.sendEmptyMessage(1);
			}
			
			return null;
		}

	}

}
