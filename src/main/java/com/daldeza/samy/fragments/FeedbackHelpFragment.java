/*
 * Lets the user write a feedback or help message with a reply email and send it to a server. Each
 * resume reads the language and region from the arguments or from defaults, and refills the
 * spinner; the spinner's selection sets the help flag. The Send action hides the keyboard and
 * validates the form, which copies the message and email into fields. It then starts a background
 * task that passes those fields, the language code and the help flag to the sync manager. When the
 * task finishes, a result text replaces the form, and the handler restores an empty form five
 * seconds later.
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
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.daldeza.samy.R;
import com.daldeza.samy.util.SamyDataManager;

import java.util.Locale;

import net.eldavan.webservice.Region;

public class FeedbackHelpFragment extends SamyBaseFragment implements AdapterView.OnItemSelectedListener{
	private static final String TAG = FeedbackHelpFragment.class.getSimpleName();
	private static final int MENU_SEND = 1;
	/**
	 * Keys under which readArguments looks up the language string and the integer region in the
	 * arguments bundle.
	 */
	private static final String EXTRA_LANGUAGE = FeedbackHelpFragment.class.getName() + ".extra.LANGUAGE";
    private static final String EXTRA_REGION = FeedbackHelpFragment.class.getName() + ".extra.REGION";
    
    /**
     * Kept across onCreateView calls so the same inflated layout, and whatever the user typed, is
     * reused when the fragment's view is recreated.
     */
    private View view;
    private View contentView;
    private View responseView;
    
    /**
     * False means feedback, true means help; it picks the thank-you text and is sent with the
     * message.
     */
    private boolean help;
    /**
     * Filled only by validateFields, so the send task sees the values from the most recent
     * successful validation.
     */
    private String email;
    private String message;
    private int region;
    private String languageCode;
    
    private ArrayAdapter<String> adapter;
    
    // UI references.
 	private EditText emailAddressText;
 	private EditText messageText;
 	private Spinner spinner;
 	private TextView helpOrFeebackLabel;
 	private TextView emailAddressLabel;
 	private TextView messageLabel;
 	private TextView feedbackHelpResponseText;
 	
 	// clears the form and shows it again five seconds after a message arrives
 	private Handler handler = new Handler() {
 		  @Override
 		  public void handleMessage(Message msg) {
 		    super.handleMessage(msg);
 		    
 		    // The message's contents are ignored, and each message schedules its own reset, so two
 		    // sends within five seconds reset the form twice.
 		    this.postDelayed(new Runnable() {
 		    	@Override
 		    	public void run() {
 		    		clearForm();
 		    		showForm();
 		    	}
 		    }, 5000);
 		    
 		  }
 		};
 		
 	/**
 	 * The bundle becomes the fragment's arguments, which readArguments checks for the language and
 	 * region keys.
 	 */
 	public static FeedbackHelpFragment newInstance(Bundle bundle) {
 		FeedbackHelpFragment frag = new FeedbackHelpFragment();
 		frag.setArguments(bundle);
		return frag;
 	}
 	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null) {
			//this is where we set which xml we will use for this fragment
			view =  inflater.inflate(R.layout.feedback_help, container, false);
		} else {
			// A view can have only one parent, so the reused view is detached from its old
			// container before it is returned for attaching again.
			ViewParent parent = view.getParent();
			if(parent != null) {
				((ViewGroup)parent).removeView(view);
			}
		}
		
		
		// Widget references are looked up again on every call so that they always point into the
		// view being returned.
		helpOrFeebackLabel = (TextView) view.findViewById(R.id.help_or_feedback_label);
		spinner = (Spinner) view.findViewById(R.id.feedback_help_spinner);
		
		emailAddressLabel = (TextView) view.findViewById(R.id.email_label);
		emailAddressText = (EditText) view.findViewById(R.id.email);
		
		messageLabel = (TextView) view.findViewById(R.id.help_message_label);
		messageText = (EditText) view.findViewById(R.id.help_message_text);
		
		feedbackHelpResponseText = (TextView) view.findViewById(R.id.feedback_help_response);
		// Starts with the form visible and the response text hidden, the same state that showForm
		// produces.
		feedbackHelpResponseText.setVisibility(View.GONE);
		
		return view;
	}

	/**
	 * With arguments, a missing key gives a null language or region 0. Without arguments, the
	 * default locale string (for example "en_US") and the active region's id, or 0, are used. Both
	 * paths reset help to false.
	 */
	public void readArguments() {
        Bundle b = getArguments();
        if (b != null) {
            languageCode = b.getString(EXTRA_LANGUAGE);
            region = b.getInt(EXTRA_REGION);
            help = false;
        }else{
        	languageCode = Locale.getDefault().toString();
			Region currentRegion = SamyDataManager.getDatabaseManager().getActiveRegion();
			if(currentRegion != null) {
				region = currentRegion.getId();
			}else{
				region = 0;
			}
        	help = false;
        }
	}
	
	/**
	 * Builds a fresh two-entry adapter on each resume, feedback at position 0 and help at position
	 * 1, because onPause drops the previous one.
	 */
	public void initAdapter(){
		spinner.setOnItemSelectedListener(this);
				
		adapter = new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.feedback));
        adapter.add(getResources().getString(R.string.help));
        spinner.setAdapter(adapter);
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		adapter = null;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();		
		readArguments();
		initAdapter();
		// The title is set again on every resume so it is restored when returning to this screen.
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.feedback_help));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Items are localized strings, so the choice is made by comparing text with the help
		// string; selecting position 1 yields the help string and sets help to true.
		String helpFeedback = adapter.getItem(pos);
        
        if (helpFeedback != null) {
        	if(helpFeedback.equalsIgnoreCase(getResources().getString(R.string.help))){
        		help = true;
        	}else{
        		help = false;
        	}
        }
        
        Log.d(TAG, "Selected: " + helpFeedback + " - isHelp?: " + help);
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	
	/**
	 * Validates the fields on the form.
	 */
	public boolean validateFields() {
		boolean result = true;
		
		// A message and a valid email are required.

		if (messageText != null) {
			if(messageText.getText().toString() != null && !messageText.getText().toString().isEmpty()){
				message = messageText.getText().toString();
				email = emailAddressText.getText().toString();
				
				Log.d(TAG, "Message: " + message);
				Log.d(TAG, "Email: " + email);
				
				result = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
				
				Log.d(TAG, "Valid email: "
						+ android.util.Patterns.EMAIL_ADDRESS.matcher(
								email).matches());
				
				if(!result){
					Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
				}

			}else{
				result = false;
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.provide_all_fields), Toast.LENGTH_LONG).show();
			}

		}else{
			// Reached when the widgets have not been looked up yet, because onCreateView has not
			// run.
			result = false;
			Toast.makeText(getSherlockActivity(), getResources().getString(R.string.provide_all_fields), Toast.LENGTH_LONG).show();
		}

		return result;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// MENU_SEND identifies this item in onOptionsItemSelected; it shows in the action bar with
		// its text when there is room.
		MenuItem send = menu.add(Menu.NONE, MENU_SEND, Menu.NONE, getResources().getString(R.string.send));
		send.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Runs for every menu item before the switch; when nothing has focus, getCurrentFocus
		// returns null and the resulting exception is only logged.
		try {
			InputMethodManager inputManager = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getSherlockActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e(TAG, "Unable to close keyboard");
		}

		// Handle item selection
		switch (item.getItemId()) {
			case MENU_SEND:
				if(validateFields()){
					Log.e(TAG, "Fields are VALID!");				
					try{							
						// A new task is created for each send, since an AsyncTask instance can be
						// executed only once.
						SendFeedbackHelp sendFeedback = new SendFeedbackHelp();
						sendFeedback.execute();
					}catch(Exception e){
						Log.e(TAG, "Error sending feedback");
					}
				}else{
					Log.e(TAG, "Fields are INVALID!");
				}
				
				break;
		}
		// Returns true for every item, including items this switch does not handle.
		return true;
	}
	
	/**
	 * Also empties the response text, so an old result is not shown the next time the response is
	 * revealed.
	 */
	public void clearForm() {
		emailAddressText.setText("");
		messageText.setText("");
		
		feedbackHelpResponseText.setText("");
	}
	
	/**
	 * Hides the same six widgets that showForm reveals and shows the response text instead; the
	 * two methods are exact inverses.
	 */
	public void hideForm() {
		//hide the form and show only the response text
		helpOrFeebackLabel.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		emailAddressLabel.setVisibility(View.GONE);
		emailAddressText.setVisibility(View.GONE);
		messageLabel.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);
		
		feedbackHelpResponseText.setVisibility(View.VISIBLE);
	}
	
	
	public void showForm() {
		helpOrFeebackLabel.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		emailAddressLabel.setVisibility(View.VISIBLE);
		emailAddressText.setVisibility(View.VISIBLE);
		messageLabel.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.VISIBLE);
		
		feedbackHelpResponseText.setVisibility(View.GONE);
	}

	/**
	 * doInBackground runs the network call off the UI thread, and onPostExecute updates the
	 * widgets on the UI thread.
	 */
	private class SendFeedbackHelp extends AsyncTask<Void, Void, Boolean> {


		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;			
			
			try {		
				// Any exception, including one from unboxing a null response, is caught and
				// reported as failure.
				Boolean b = SamyDataManager.getSync2Manager().FeedbackHelp(message, email, languageCode, help);		
				Log.e(TAG, "Response: " + b);
				result = b.booleanValue();
			} catch (Exception e) {
				Log.e(TAG, "Feedback error", e);
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			
			// On success, help false gives feedback_thank_you and help true gives
			// support_thank_you; a failure shows the server error text in either case.
			if(success){
				if(!help){
					feedbackHelpResponseText.setText(getResources().getString(R.string.feedback_thank_you));
				}else{
					feedbackHelpResponseText.setText(getResources().getString(R.string.support_thank_you));
				}
				
			}else{
				feedbackHelpResponseText.setText(getResources().getString(R.string.sending_info_to_server_error));
			}
			
			// The form comes back, cleared, five seconds later through the handler.
			hideForm();
			// The message number 0 has no meaning; the handler reacts to any message.
			handler.sendEmptyMessage(0);
		}
	}		
}
