/*
 * Shows a registration form for the company behind a voucher, checks it on Save and sends it to
 * RegisterWithCompanyIntentService, then opens the voucher's offer once the service reports
 * success. The voucher id in the arguments is loaded by readArguments. onActivityCreated marks the
 * fields that the company's registration lists as required and wires up the widgets. The Save item
 * validates the input, builds the submitted fields and starts the service. The inner receiver is
 * registered in onResume and removed in onPause, and it reacts to the service's result.
 * DatePickerFragment writes the chosen date back into this fragment's fields.
 */
package com.daldeza.samy.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.RegisterWithCompanyIntentService;
import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.util.SamyDataManager;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Field;
import net.eldavan.webservice.FieldSubmission;
import net.eldavan.webservice.Registration;
import net.eldavan.webservice.VoucherDetails;

public class OfferRegisterFragment extends SamyBaseFragment {
	private static final String TAG = OfferRegisterFragment.class.getName();
	
	/**
	 * Set only by DatePickerFragment.onDateSet and used there to show the date in the user's
	 * locale format.
	 */
	private Date dateOfBirth;
	
	/**
	 * All three stay 0 until a date is picked, and selectedMonth counts from 1. Save reads them to
	 * build the dd.MM.yyyy value, so a form with no date picked sends "00.00.0000".
	 */
	int selectedYear;
	int selectedMonth;
	int selectedDay;
	
	/**
	 * Locale date format set in onActivityCreated; the date picker uses it to render dobText.
	 */
	public Format userDateFormat;
	private ProgressDialog progressDialog;
	
	/**
	 * Inflated once and reused when the view is recreated, so the same widgets, with whatever was
	 * typed into them, come back.
	 */
	private View view;
	private CompanyDetails companyDetails;
	
	private EditText firstNameText;
	private EditText lastNameText;
	private EditText phoneText;
	private EditText emailText;
	
	private EditText dobText;
	private Button dob;
	
	private VoucherDetails voucher;
	/**
	 * Guards onComplete so that loaders are notified and the offer is opened at most once, even if
	 * more than one completion broadcast arrives.
	 */
	private boolean isCompleted;
	
    private static final int SAVE = Menu.FIRST;
    private RegisterWithCompanyReceiver localReceiver;
    
	/**
	 * Keys shared by the required-field map, the registration's Field variables and the variables
	 * of the submitted FieldSubmission objects.
	 */
	private final String FIRST_NAME = "firstname";
	private final String LAST_NAME = "lastname";
	private final String MOBILE_NUMBER = "mobilenumber";
	private final String EMAIL = "email";
	private final String DOB = "dob";
	
	/**
	 * Filled in onActivityCreated; Save reads it to decide whether bad or empty input blocks
	 * sending or is sent anyway.
	 */
	private HashMap<String, Boolean> isFieldRequired;
	
    
    
    public OfferRegisterFragment() {
    	isCompleted = false;
    }

    /**
     * The bundle is expected to hold the voucher id under the VoucherDetails class name, which
     * readArguments reads.
     */
    public static OfferRegisterFragment newInstance(Bundle bundle) {
    	OfferRegisterFragment frag = new OfferRegisterFragment();
    	frag.setArguments(bundle);
    	return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
  
        // Only the first call inflates; later calls reuse the cached view.
        if (view == null) {
          view = inflater.inflate(R.layout.offer_register, container, false);
        } else {
          // Detach the cached view from its previous parent
          ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
      }

    
    public void readArguments(){
    	
	    // With no arguments, or an id of 0 or below, nothing is loaded and voucher and
	    // companyDetails keep their previous values.
	    Bundle bundle = getArguments();
	    if (bundle != null) {
	    	int voucherId = bundle.getInt(VoucherDetails.class.getName(), 0);

	    	if(voucherId>0){
	    		voucher = SamyDataManager.getDatabaseManager().getVoucherDetailsById(voucherId);
	    		companyDetails = voucher.getCompanyDetails();
	    	}
	    }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Must run before companyDetails is used below, since the company is taken from the
        // voucher loaded from the local database.
        readArguments();

		userDateFormat = android.text.format.DateFormat.getDateFormat(getSherlockActivity());
		
		// Every field starts optional, so only fields named in the company's registration become
		// required.
		isFieldRequired = new HashMap<String, Boolean>();
		isFieldRequired.put(FIRST_NAME, false);
		isFieldRequired.put(LAST_NAME, false);
		isFieldRequired.put(EMAIL, false);
		isFieldRequired.put(DOB, false);
		isFieldRequired.put(MOBILE_NUMBER, false);

		Registration reg = companyDetails.getRegistration();
		if(reg!=null){
			Collection<Field> fields = reg.getFields();
			if(fields!=null && !fields.isEmpty()){
				for(Field f: fields){
					// Field variables other than the five keys are ignored; a variable listed
					// twice just sets true again.
					if(isFieldRequired.containsKey(f.getVariable())){
						isFieldRequired.put(f.getVariable(), true);
						
						String name = f.getVariable();
						// Each required field's label is swapped for its "required" string; the
						// mobile label is looked up by the mobile_number_text id.
						if(FIRST_NAME.equals(name)){
							TextView label = (TextView) view.findViewById(R.id.first_name_label);
							label.setText(getActivity().getString(R.string.first_name_required));
						}
						if(LAST_NAME.equals(name)){
							TextView label = (TextView) view.findViewById(R.id.last_name_label);
							label.setText(getActivity().getString(R.string.last_name_required));
						}
						if(MOBILE_NUMBER.equals(name)){
							TextView label = (TextView) view.findViewById(R.id.mobile_number_text);
							label.setText(getActivity().getString(R.string.mobile_number_required));
						}
						if(EMAIL.equals(name)){
							TextView label = (TextView) view.findViewById(R.id.email_label);
							label.setText(getActivity().getString(R.string.email_address_required));
						}
						if(DOB.equals(name)){
							TextView label = (TextView) view.findViewById(R.id.dob_label);
							label.setText(getActivity().getString(R.string.dob_required));
						}
					}
				}
			}
		}
		
		// Both add buttons are hidden on this form.
		Button addToSamyButton = (Button) view.findViewById(R.id.add_to_samy);
        addToSamyButton.setVisibility(View.GONE);
        
        Button addedToSamyButton = (Button) view.findViewById(R.id.added_to_samy);
        addedToSamyButton.setVisibility(View.GONE);

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		ImageView headerBarLogo = (ImageView) view.findViewById(R.id.headerBarLogo);
		
		title.setText(companyDetails.getTitle());
		subtitle.setText(companyDetails.getSubline());
		headerBarLogo.setImageBitmap(companyDetails.getHeaderBarLogo().getBitmap());
		
		phoneText = (EditText) view.findViewById(R.id.mobile_number);
		// Formats the number as the user types.
		phoneText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		emailText = (EditText) view.findViewById(R.id.email);
		
		firstNameText = (EditText) view.findViewById(R.id.first_name);
		lastNameText = (EditText) view.findViewById(R.id.last_name);
		
		dobText = (EditText) view.findViewById(R.id.dob_text);
        // With no key listener the field can't be typed into, so its text only comes from the date
        // picker.
        dobText.setKeyListener(null);
        
        dob = (Button) view.findViewById(R.id.dob);
        dob.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// Passing this fragment lets the picker find it again through the target fragment.
				DialogFragment newFragment = new DatePickerFragment(OfferRegisterFragment.this);
			    newFragment.show(
			    		getSherlockActivity().getSupportFragmentManager(), "datePicker");
			}
		});
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The only menu item added here; its id is what onOptionsItemSelected switches on.
        menu.add(0, SAVE, 0, getActivity().getString(R.string.save))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The keyboard is hidden before any menu item is handled, through the form's window, which
		// is there whether or not a field has the focus.
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 
		                                     InputMethodManager.HIDE_NOT_ALWAYS);
		
	    int id = item.getItemId();
	    boolean isValid;
	    switch (id){
	        case SAVE:
	        	Log.e(TAG, "year: "+selectedYear+" month: "+selectedMonth+" day: "+selectedDay);
	        	// A required field that fails its pattern shows a toast and returns without
	        	// sending, leaving the form as it is. An optional one that fails is cleared and
	        	// sent empty, so an optional email "abc" is sent as "". An empty required email
	        	// also fails the pattern and gets the invalid-email toast.
	        	isValid = Patterns.EMAIL_ADDRESS.matcher(emailText.getText()).matches();
	        	boolean isValidPhone = Patterns.PHONE.matcher(phoneText.getText()).matches();
	        	
	        	if(isFieldRequired.get(EMAIL)){
	        		if(!isValid){
	        			Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
	        			return true;
	        		}
	        	}
	        	else{
	        		if(!isValid){
	        			emailText.setText("");
	        		}
	        	}
	        	
	          
                if(isFieldRequired.get(MOBILE_NUMBER)){
                	if(!isValidPhone){
                		Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                		return true;
                	}
                }
                else if(!isValidPhone){
                	phoneText.setText("");
                }
            
                
                
	        	// Names and the date are only checked for being empty, and only when required.
	        	if(isFieldRequired.get(FIRST_NAME) && firstNameText.getText().toString().isEmpty()){
	        		Toast.makeText(getActivity(), getActivity().getString(R.string.first_name_empty), Toast.LENGTH_SHORT).show();
	        		return true;
	        	}
	        	if(isFieldRequired.get(LAST_NAME) && lastNameText.getText().toString().isEmpty()){
	        		Toast.makeText(getActivity(), getActivity().getString(R.string.last_name_empty), Toast.LENGTH_SHORT).show();
	        		return true;
	        	}
	        	if(isFieldRequired.get(DOB) && dobText.getText().toString().isEmpty()){
	        		Toast.makeText(getActivity(), getActivity().getString(R.string.dob_empty), Toast.LENGTH_SHORT).show();
		        	return true;
	        	}
	        	
	        	
	        	
	        	// Date sent as dd.MM.yyyy
	        	String dobValue = "";

	        	// Day and month are zero-padded to two digits, so 5 March 1990 (day 5, month 3,
	        	// year 1990) becomes "05.03.1990".
	        	if(selectedDay < 10){
	        		dobValue = "0"+selectedDay;
	        	}
	        	else{
	        		dobValue = selectedDay+"";
	        	}
	        	
	        	// The month is padded the same way. It holds the picker's month plus one, so
	        	// March, stored as 3, appends ".03".
	        	if(selectedMonth < 10){
	        		dobValue = dobValue + ".0"+selectedMonth;
	        	}
	        	else{
	        		dobValue = dobValue +"."+selectedMonth;
	        	}
	        	// A year of 0 means no date was picked; it is written as four zeros.
	        	if(selectedYear == 0){
	        		dobValue = dobValue + ".0000";
	        	}
	        	else{
	        		dobValue = dobValue +"."+selectedYear;
	        	}
	        	
	        	
	        	// All five fields are sent, required or not and in this fixed order, typed "text"
	        	// except the date, which is "date".
	        	ArrayList<FieldSubmission> submittedFields = new ArrayList<FieldSubmission>();
	        	
	        	FieldSubmission fs = new FieldSubmission();
	        	fs.setVariable(FIRST_NAME);
	        	fs.setValue(firstNameText.getText().toString());
	        	fs.setType("text");
	        	
	        	submittedFields.add(fs);
	        	
	        	fs = new FieldSubmission();
	        	fs.setVariable(LAST_NAME);
	        	fs.setValue(lastNameText.getText().toString());
	        	fs.setType("text");
	        	
	        	submittedFields.add(fs);
	        	
	        	fs = new FieldSubmission();
	        	fs.setVariable(DOB);
	        	fs.setValue(dobValue);
	        	fs.setType("date");
	        	
	        	submittedFields.add(fs);
	        	
	        	fs = new FieldSubmission();
	        	fs.setVariable(MOBILE_NUMBER);
	        	fs.setValue(phoneText.getText().toString());
	        	fs.setType("text");
	        	
	        	submittedFields.add(fs);
	        	
	        	fs = new FieldSubmission();
	        	fs.setVariable(EMAIL);
	        	fs.setValue(emailText.getText().toString());
	        	fs.setType("text");
	        	
	        	submittedFields.add(fs);
	        	
	        	// The company id sent is the voucher's company, the same one readArguments loaded.
	        	CompanyDetails company = voucher.getCompanyDetails();
	        	
	        	// The receiver registered in onResume gets the service's broadcasts.
	        	Intent intent = new Intent(getActivity(), RegisterWithCompanyIntentService.class);
	        	intent.putExtra(CompanyDetails.class.getName(), company.getId());
	        	intent.putParcelableArrayListExtra(FieldSubmission.class.getName(), submittedFields);

				// The service runs on its own; the progress dialog below stays up until the
				// receiver's onComplete or onIncomplete dismisses it.
				getActivity().startService(intent);
	        	
				progressDialog = ProgressDialog.show(this.getActivity(), "", getActivity().getString(R.string.sending_info_to_server));
	        	
				break;

	        default:
	        	break;
	        }
	    return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
        try{
			// Broadcasts that arrive while paused are not handled by this fragment. Any exception
			// from unregistering is ignored, and the field is nulled in any case so that onResume
			// registers a fresh receiver.
			ServiceHelper.getInstance(null).unregisterReceiver(localReceiver);
        } catch (Exception e){
        	
        } finally {
			localReceiver = null;
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps a receiver from being registered twice.
		if(localReceiver == null){
			localReceiver = new RegisterWithCompanyReceiver();
			ServiceHelper.getInstance(null).registerReciver(localReceiver, RegisterWithCompanyIntentService.filter);
		}
	}
	
	
	/**
	 * An inner class, so it can reach the fragment's progressDialog, voucher and isCompleted; the
	 * started, progress and retry callbacks do nothing.
	 */
	class RegisterWithCompanyReceiver extends SamyBroadcastReceiver {

		public RegisterWithCompanyReceiver() {
			super(RegisterWithCompanyIntentService.class.getName());
		}

		@Override
		protected void onStarted(Context context, Intent intent) {

		}

		@Override
		protected void onProgress(Context context, Intent intent) {

		}

		@Override
		protected void onRetry(Context context, Intent intent) {

		}
		
		/*
		 * Notifies all loaders of the data change, then opens the offer
		 */
		@Override
		protected void onComplete(Context context, Intent intent) {
			// The dialog is dismissed before the isCompleted check, so a repeated completion still
			// clears it.
			progressDialog.dismiss();
			if(!isCompleted){
				isCompleted = true;
				// The class passed is the receiver's own, since getClass here runs inside the
				// inner class.
				SamyLoaderManager.getInstance(getActivity()).notifyDataChangedOnAll(getClass());
				useOffer(voucher);
			}
		}

		@Override
		protected void onIncomplete(Context context, Intent intent) {
			progressDialog.dismiss();
			// On failure the form stays as it is, so the user can correct it and save again. The
			// server's message is shown; after failed tries the service sends an exception instead.
			Object error = intent.getExtras().get("com.daldeza.samy.extra.ERROR");
			Toast.makeText(getActivity(), error instanceof String ? (String) error : getActivity().getString(R.string.sending_info_to_server_error), Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onStopped(Context context, Intent intent) {
			// Only logs; no dialog or form state is changed.
			Log.e(getClass().getSimpleName(), "onStopped");
		}
	}
	
	/**
	 * Replaces the current content with OfferFragment for the voucher, under the activity's
	 * current menu, passing the voucher id under the same key this fragment reads.
	 */
	private void useOffer(VoucherDetails voucher) {
		SamyMainActivity act = (SamyMainActivity) getActivity();
	    Bundle b = new Bundle();
	    b.putInt(VoucherDetails.class.getName(), voucher.getId());
	    
	    act.switchContent(act.currentMenu, OfferFragment.newInstance(b), true);
	}


	/**
	 * The warning is suppressed because this fragment takes its parent in a constructor. The
	 * system's recreation of fragments uses the no-argument constructor; the parent is kept as
	 * the target fragment, which the system restores.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Read from the target fragment in onCreateDialog, so it is found again after the dialog
		 * is recreated.
		 */
		OfferRegisterFragment offerRegisterFragment;
		
		public DatePickerFragment() {
		}

		public DatePickerFragment(OfferRegisterFragment offerRegisterFragment) {
			setTargetFragment(offerRegisterFragment, 0);
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // The cast assumes the target was set by the one-argument constructor; the dialog's
	        // callbacks then write straight into that fragment's fields.
	        offerRegisterFragment = (OfferRegisterFragment) getTargetFragment();
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        // Calendar.MONTH counts from 0, which is also what DatePickerDialog expects, so no
	        // adjustment is needed here.
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // The date is stored both as a Date, for display in the user's locale format, and as
	        // day, month (from 1) and year, which are used to build the submitted value.
	        Calendar c = Calendar.getInstance();
	        // Only the date is set; the time of day stays at the current time, which the date-only
	        // display does not show.
	        c.set(year, month, day);
	        offerRegisterFragment.dateOfBirth = c.getTime();
	        offerRegisterFragment.selectedYear = year;
	        // Picking March gives month 2 here, so 3 is stored and Save sends ".03".
	        offerRegisterFragment.selectedMonth = month + 1;
	        offerRegisterFragment.selectedDay = day;
	        // This also fills dobText, which is what the required-date check on Save looks at.
	        offerRegisterFragment.dobText.setText(offerRegisterFragment.userDateFormat.format(offerRegisterFragment.dateOfBirth));
	    }
	}

}
