/*
 * Shows a registration form for one membership card of one company, with only the inputs that the
 * card's server-defined form lists, and submits the entered values as a card-member request.
 * onCreateView inflates the layout and hides every input. onActivityCreated then sets the date
 * format, calls readArguments (look up company, card and end user, reveal fields, fill
 * presentFields) and then autofillFields, which depends on that field list and map. Saving from
 * the menu or the button goes through save: when an activation code field is shown and not yet
 * validated, an async server check runs first and calls save again on success; otherwise
 * validateFields gates submit. The submit step updates stored user details, builds field
 * submissions and starts a RegisterCardAsyncTask. State shared across these steps is
 * validActivationCode, dateOfBirth (also written by the nested date picker), presentFields and
 * progressDialog.
 */
package com.daldeza.samy.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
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
import com.daldeza.samy.async.RegisterCardAsyncTask;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.GsonDateTypeAdapter;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.UnicodePatterns;

import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Field;
import net.eldavan.webservice.FieldSubmission;
import net.eldavan.webservice.Form;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.MembershipCardDetails;
import net.eldavan.webservice.request.AddCardMemberRequestModel;
import net.eldavan.webservice.request.ValidateMembershipCardActivationCodeRequestModel;
import net.eldavan.webservice.response.ValidateMembershipCardActivationCodeResponseModel;

/**
 * Implements OnFocusChangeListener so the fragment itself can react when the activation code input
 * loses focus.
 */
public class CardRegistationFragment extends SamyBaseFragment implements
		OnFocusChangeListener {
	public static final String TAG = CardRegistationFragment.class
			.getSimpleName();
	/**
	 * These keys are compared with Field.getVariable() from the card's form; they also key
	 * presentFields and choose the toast text in showInvalidMessage.
	 */
	public static final String TYPE_ACTIVATION_CODE = "activation_code";

	public static final String TYPE_CARD_NUMBER = "card_number";
	public static final String TYPE_MEMBERSHIP_NUMBER = "membership_number";
	public static final String TYPE_LICENSE_NUMBER = "licence_number";
	public static final String TYPE_CLUB = "club";
	public static final String TYPE_DOB = "dob";
	public static final String TYPE_FIRSTNAME = "firstname";
	public static final String TYPE_LASTNAME = "lastname";
	public static final String TYPE_PHONE = "mobile";

	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int SAVE = 0x07d1;
	/**
	 * registrationState only changes through onProgressUpdate of the validation task;
	 * getLoadingStateText reads it to pick a message.
	 */
	private static int STATE_NONE = 0;
	private static int STATE_VALIDATING = 1;
	private static int STATE_DOWNLOADING = 2;
	private int registrationState = STATE_NONE;

	private View view;

	private ImageView headerBarLogo;
	private TextView title;
	private TextView subtitle;
	private Button dob;
	/**
	 * Set by the date picker; when still null at submit time it is parsed from dobText, so an
	 * autofilled date works without the picker.
	 */
	private Date dateOfBirth;
	private EditText dobText;
	private TextView formTitle;
	private TextView formText;
	private EditText activationCode;
	private EditText cardNumber;
	private EditText firstname;
	private EditText membershipNumber;
	private EditText phone;
	private EditText lastname;
	private EditText licenseNumber;
	private EditText club;

	private TextView activationCodeLabel;
	private TextView cardNumberLabel;
	private TextView firstnameLabel;
	private TextView membershipNumberLabel;
	private TextView phoneLabel;
	private TextView lastnameLabel;
	private TextView licenseNumberLabel;
	private TextView clubLabel;
	private TextView dobLabel;
	private Button saveButton;

	private CompanyDetails companyDetails;
	private MembershipCardDetails cardDetails;

	/**
	 * Holds only the inputs the form asked for, keyed by type constant; the date of birth maps to
	 * dobText, not the dob button.
	 */
	private HashMap<String, EditText> presentFields;

	private DatabaseManager databaseManager;

	private Form registrationForm;
	/**
	 * Copy of the card form's fields in form order; stays empty when the form or its field list is
	 * null.
	 */
	private List<Field> registrationFields;

	private EndUserDetails endUser;
	private ProgressDialog progressDialog;

	/**
	 * Locale date format set in onActivityCreated before readArguments; used both to show and to
	 * parse the date of birth, so text and parsing agree.
	 */
	public Format userDateFormat;
	/**
	 * Reset to false when an activation code field is present and set from the server's isValid
	 * answer; once true, focus loss and save skip validation.
	 */
	boolean validActivationCode;

	public CardRegistationFragment() {
		databaseManager = SamyDataManager.getDatabaseManager();
	}

	/**
	 * The bundle is expected to hold int ids keyed by the class names of CompanyDetails and
	 * MembershipCardDetails; Bundle.getInt yields 0 for a missing key.
	 */
	public static CardRegistationFragment newInstance(Bundle bundle) {
		CardRegistationFragment frag = new CardRegistationFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public String getLoadingStateTitle() {
		return getSherlockActivity().getResources().getString(
				R.string.please_wait);
	}

	/**
	 * Returns an empty string while in STATE_NONE.
	 */
	@Override
	public String getLoadingStateText() {
		String title = "";
		if (registrationState == STATE_VALIDATING)
			title = getSherlockActivity().getResources().getString(
					R.string.card_validating);
		else if (registrationState == STATE_DOWNLOADING)
			title = getSherlockActivity().getResources().getString(
					R.string.card_downloading);
		return title;
	}

	/**
	 * Needs the views from onCreateView. Throws IllegalStateException when the company id has no
	 * stored CompanyDetails or when no end user is stored. With a null bundle nothing is set up.
	 */
	public void readArguments() {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			int companyId = bundle.getInt(CompanyDetails.class.getName());
			int cardId = bundle.getInt(MembershipCardDetails.class.getName());
			companyDetails = SamyDataManager.getDatabaseManager()
					.getCompanyDetailsById(companyId);
			if (companyDetails == null)
				throw new IllegalStateException(
						"CompanyDetails is null for company id: " + companyId);
			headerBarLogo.setImageBitmap(companyDetails.getHeaderBarLogo()
					.getBitmap());
			headerBarLogo.setVisibility(View.VISIBLE);
			saveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					save();
				}
			});

			title.setText(companyDetails.getTitle());
			title.setVisibility(View.VISIBLE);
			subtitle.setText(companyDetails.getSubline());
			subtitle.setVisibility(View.VISIBLE);

			// cardId is autoboxed for equals, so it is compared by value with the card's id; the
			// first matching card wins.
			for (MembershipCardDetails card : companyDetails
					.getMembershipCards()) {
				if (card.getId().equals(cardId)) {
					cardDetails = card;
					// Created before the form check so later loops see an empty list instead of
					// null when the form is missing.
					registrationFields = new ArrayList<Field>();
					registrationForm = cardDetails.getForm();
					if (registrationForm == null
							|| registrationForm.getFields() == null) {
						Log.e(TAG,
								"Registration form is null for company: "
										+ companyId + " - "
										+ companyDetails.getTitle());
					} else {
						formTitle.setText(registrationForm.getTitle());
						formTitle.setVisibility(View.VISIBLE);
						formText.setText(registrationForm.getText());
						formText.setVisibility(View.VISIBLE);
						registrationFields
								.addAll(cardDetails.getForm().getFields());
					}
					break;
				}
			}

			endUser = SamyDataManager.getSamyDataManager(getSherlockActivity())
					.getEndUserDetails();

			if (endUser == null)
				throw new IllegalStateException("EndUser is null");

			// Capacity 9 matches the nine field types handled below.
			presentFields = new HashMap<String, EditText>(9);
			// For each form field, its input and label are made visible and the input is
			// registered; an unknown variable is logged with Log.wtf and gets no input.
			for (Field f : registrationFields) {
				if (f.getVariable().equals(TYPE_CARD_NUMBER)) {
					cardNumber.setVisibility(View.VISIBLE);
					cardNumberLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_CARD_NUMBER, cardNumber);
				} else if (f.getVariable().equals(TYPE_CLUB)) {
					club.setVisibility(View.VISIBLE);
					clubLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_CLUB, club);
				} else if (f.getVariable().equals(TYPE_DOB)) {
					dob.setVisibility(View.VISIBLE);
					dob.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							DialogFragment newFragment = new DatePickerFragment(
									CardRegistationFragment.this);
							newFragment.show(getSherlockActivity()
									.getSupportFragmentManager(), "datePicker");
						}
					});

					// The text box is disabled, so its value only comes from the picker or from
					// autofill; the button opens the picker.
					dobText.setEnabled(false);
					dobText.setVisibility(View.VISIBLE);
					dobText.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							if (hasFocus) {
								DialogFragment newFragment = new DatePickerFragment(
										CardRegistationFragment.this);
								newFragment
										.show(getSherlockActivity()
												.getSupportFragmentManager(),
												"datePicker");
							}
							Log.e(TAG, "onFocusChange");
						}
					});
					dobLabel.setVisibility(View.VISIBLE);
					// The text box rather than the button is registered, so validation and
					// submission read the formatted date.
					presentFields.put(TYPE_DOB, dobText);
				} else if (f.getVariable().equals(TYPE_FIRSTNAME)) {
					firstname.setVisibility(View.VISIBLE);
					firstnameLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_FIRSTNAME, firstname);
				} else if (f.getVariable().equals(TYPE_LASTNAME)) {
					lastname.setVisibility(View.VISIBLE);
					lastnameLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_LASTNAME, lastname);
				} else if (f.getVariable().equals(TYPE_LICENSE_NUMBER)) {
					licenseNumber.setVisibility(View.VISIBLE);
					licenseNumberLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_LICENSE_NUMBER, licenseNumber);
				} else if (f.getVariable().equals(TYPE_MEMBERSHIP_NUMBER)) {
					membershipNumber.setVisibility(View.VISIBLE);
					membershipNumberLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_MEMBERSHIP_NUMBER, membershipNumber);
				} else if (f.getVariable().equals(TYPE_PHONE)) {
					phone.setVisibility(View.VISIBLE);
					phoneLabel.setVisibility(View.VISIBLE);
					presentFields.put(TYPE_PHONE, phone);
				} else if (f.getVariable().equals(TYPE_ACTIVATION_CODE)) {
					activationCode.setVisibility(View.VISIBLE);
					// Losing focus here triggers onFocusChange, which starts a server check of the
					// typed code.
					activationCode.setOnFocusChangeListener(this);
					// Enter clears focus, which fires onFocusChange with hasFocus false and so
					// starts validation without the user leaving the field by touch.
					activationCode.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean handled = false;
							if (event.getAction() == KeyEvent.ACTION_DOWN
									&& keyCode == KeyEvent.KEYCODE_ENTER) {
								Log.d(this.getClass().getSimpleName(),
										"Pressed done!");
								v.clearFocus();
								handled = true;
							}
							return handled;
						}
					});
					activationCodeLabel.setVisibility(View.VISIBLE);
					validActivationCode = false;
					presentFields.put(TYPE_ACTIVATION_CODE, activationCode);
				} else {
					Log.wtf(TAG, "Unsupported field: " + f.toString());
				}
			}
		}
	}

	/**
	 * Must run after readArguments, which fills registrationFields and presentFields. Only fields
	 * flagged autofill are filled: names from the stored end user, date of birth formatted with
	 * userDateFormat, mobile never.
	 */
	public void autofillFields() {
		if (endUser != null) {
			Log.e(TAG,"Got user details:" + endUser.toString());
			for (Field f : registrationFields) {
				if (f.isAutofill()) {
					// some are not supported yet or handled
					if (f.getVariable().equals(TYPE_DOB)) {
						if (endUser.getDob() != null) {
							// dateOfBirth stays null here; buildSubmission and
							// updateEndUserDetails later parse this text back with the same
							// format.
							dobText.setText(userDateFormat.format(endUser
									.getDob()));
						}
					} else if (f.getVariable().equals(TYPE_PHONE)) {
						// the mobile number is not autofilled
					} else if (f.getVariable().equals(TYPE_FIRSTNAME)) {
						presentFields.get(f.getVariable()).setText(
								endUser.getFirstname());
					} else if (f.getVariable().equals(TYPE_LASTNAME)) {
						presentFields.get(f.getVariable()).setText(
								endUser.getLastname());
					}
				}
			}
		}
	}

	/**
	 * Starting point for readArguments, which then reveals only the fields the form lists.
	 */
	public void hideAllFields() {
		activationCode.setVisibility(View.GONE);
		cardNumber.setVisibility(View.GONE);
		firstname.setVisibility(View.GONE);
		membershipNumber.setVisibility(View.GONE);
		phone.setVisibility(View.GONE);
		lastname.setVisibility(View.GONE);
		licenseNumber.setVisibility(View.GONE);
		club.setVisibility(View.GONE);
		dob.setVisibility(View.GONE);
		dobText.setVisibility(View.GONE);

		activationCodeLabel.setVisibility(View.GONE);
		cardNumberLabel.setVisibility(View.GONE);
		firstnameLabel.setVisibility(View.GONE);
		membershipNumberLabel.setVisibility(View.GONE);
		phoneLabel.setVisibility(View.GONE);
		lastnameLabel.setVisibility(View.GONE);
		licenseNumberLabel.setVisibility(View.GONE);
		clubLabel.setVisibility(View.GONE);
		dobLabel.setVisibility(View.GONE);
	}

	/**
	 * The inflated view is cached in the field; on a later call it is detached from its old parent
	 * first, because Android refuses to add a view that already has a parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (view == null) {
			view = inflater.inflate(R.layout.create_card, container, false);

			headerBarLogo = (ImageView) view.findViewById(R.id.headerBarLogo);
			headerBarLogo.setVisibility(View.GONE);

			title = (TextView) view.findViewById(R.id.title);
			title.setVisibility(View.GONE);

			subtitle = (TextView) view.findViewById(R.id.subtitle);
			subtitle.setVisibility(View.GONE);

			// Both buttons from the shared layout are hidden; this screen uses save_form_btn
			// instead.
			Button addToSamy = (Button) view.findViewById(R.id.add_to_samy);
			addToSamy.setVisibility(View.GONE);
			Button addedToSamy = (Button) view
					.findViewById(R.id.added_to_samy);
			addedToSamy.setVisibility(View.GONE);

			formTitle = (TextView) view.findViewById(R.id.form_title);
			formTitle.setVisibility(View.GONE);
			formText = (TextView) view.findViewById(R.id.form_text);
			formText.setVisibility(View.GONE);

			activationCode = (EditText) view
					.findViewById(R.id.activation_code);
			cardNumber = (EditText) view.findViewById(R.id.card_number);
			firstname = (EditText) view.findViewById(R.id.first_name);
			membershipNumber = (EditText) view
					.findViewById(R.id.membership_number);
			phone = (EditText) view.findViewById(R.id.phone);
			lastname = (EditText) view.findViewById(R.id.last_name);
			licenseNumber = (EditText) view.findViewById(R.id.license_number);
			club = (EditText) view.findViewById(R.id.club_text);
			dobText = (EditText) view.findViewById(R.id.dob_text);
			dob = (Button) view.findViewById(R.id.dob);

			activationCodeLabel = (TextView) view
					.findViewById(R.id.activation_code_label);
			cardNumberLabel = (TextView) view
					.findViewById(R.id.card_number_label);
			firstnameLabel = (TextView) view
					.findViewById(R.id.first_name_label);
			membershipNumberLabel = (TextView) view
					.findViewById(R.id.membership_number_label);
			phoneLabel = (TextView) view.findViewById(R.id.phone_label);
			lastnameLabel = (TextView) view
					.findViewById(R.id.last_name_label);
			licenseNumberLabel = (TextView) view
					.findViewById(R.id.license_label);
			clubLabel = (TextView) view.findViewById(R.id.club_label);
			dobLabel = (TextView) view.findViewById(R.id.dob_label);
			saveButton = (Button) view.findViewById(R.id.save_form_btn);

			hideAllFields();
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	
	
	/**
	 * Order matters: userDateFormat must exist before readArguments and autofillFields format
	 * dates, and readArguments must run before autofill and before the interaction reads
	 * companyDetails.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		userDateFormat = DateFormat.getDateFormat(getSherlockActivity());
		readArguments();
		autofillFields();
		phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		// The interaction is stored locally first and the service is then started with the last
		// location extras; location is attached only when one is known.
		Interaction interaction = new Interaction(
				"Loyalty_Card_Registration_Started");
		Location loc = ((SamyMainActivity) getActivity()).getLastLocation();
		if (loc != null)
			interaction.setInteractionLocation(loc,((SamyMainActivity) getActivity()).getLastLocationTimeStamp());
		interaction.setDetail(companyDetails);
		databaseManager.addInteraction(interaction);
		Intent interactionIntent = new Intent(getActivity(),InteractionIntentService.class);
		interactionIntent.putExtras(((SamyMainActivity) getActivity()).getLastLocationBundle());
		getActivity().startService(interactionIntent);
	
	}

	/**
	 * Builds a request from the card id, the typed code, the stored end user and the last
	 * location, replaces any open progress dialog with a cancelable one, and runs the check off
	 * the UI thread. triggerSave tells the task whether to resume save afterwards.
	 */
	private void validateActivationCode(boolean triggerSave) {
		ValidateMembershipCardActivationCodeRequestModel request = new ValidateMembershipCardActivationCodeRequestModel();
		request.setCardId(cardDetails.getId());
		request.setActivationCode(activationCode.getText().toString());
		request.updateFrom(SamyDataManager.getSamyDataManager(
				getSherlockActivity()).getEndUserDetails());
		request.updateFrom(((SamyMainActivity) getActivity()).getLastLocation(),((SamyMainActivity) getActivity()).getLastLocationTimeStamp());
	ValidateMembershipCard validate = new ValidateMembershipCard(triggerSave);
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(getActivity(), null,
				getSherlockActivity().getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		
		validate.execute(request);
		
	}

	private class ValidateMembershipCard
			extends
			AsyncTask<ValidateMembershipCardActivationCodeRequestModel, Integer, ValidateMembershipCardActivationCodeResponseModel> {
		private boolean triggerSave;

		public ValidateMembershipCard(boolean triggerSave) {
			this.triggerSave = triggerSave;
		}

		/**
		 * Sends each request in turn and returns the first response whose call succeeded; returns
		 * null when none succeed or an exception occurs. Whether the code itself is valid is read
		 * later from isValid.
		 */
		@Override
		protected ValidateMembershipCardActivationCodeResponseModel doInBackground(
				ValidateMembershipCardActivationCodeRequestModel... params) {

			try {
				for (ValidateMembershipCardActivationCodeRequestModel r : params) {
					ValidateMembershipCardActivationCodeResponseModel response = SamyDataManager
							.getSync2Manager()
							.ValidateMembershipCardActivationCode(r);

					if ((response != null) && response.isSuccess()) {
						// Delivered to onProgressUpdate on the UI thread, switching the loading
						// text to the validating message.
						publishProgress(STATE_VALIDATING);
						return response;
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Valid code: text turns green, dialog is dismissed and save runs again if requested;
		 * because validActivationCode is now true, that save goes straight to validateFields.
		 * Invalid code: text turns red and a short toast names the activation code.
		 */
		@Override
		protected void onPostExecute(
				ValidateMembershipCardActivationCodeResponseModel result) {
			try{
			hideLoadingState();
			if (result != null) {
				validActivationCode = result.isValid();
				if (validActivationCode) {
					activationCode.setTextColor(getResources().getColor(
							R.color.green_btn));
					if (progressDialog != null)
						progressDialog.dismiss();
					if (triggerSave){
						save();
					}
				} else {
					activationCode.setTextColor(getResources().getColor(
							R.color.red));
					if (progressDialog != null)
						progressDialog.dismiss();
					showInvalidMessage(TYPE_ACTIVATION_CODE, Toast.LENGTH_SHORT);
				}
			}}catch(Exception e){
				
				
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try{
			// Stores the published state for getLoadingStateText.
			registrationState = values[0];
			}
			catch(Exception e){
				
			}
		}
	}

	/**
	 * Validates only when focus leaves the field and the code is not yet known valid; triggerSave
	 * is false, so the result only colours the text or shows a toast.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus || validActivationCode) {
			return;
		}
		validateActivationCode(false);
		return;

	}

	/**
	 * Same message choice as the two-argument form, shown for Toast.LENGTH_LONG.
	 */
	public void showInvalidMessage(String type) {
		this.showInvalidMessage(type, Toast.LENGTH_LONG);
	}

	/**
	 * Any type not matched below keeps the generic provide_all_fields text.
	 */
	public void showInvalidMessage(String type, int LENGTH) {
		String text = getResources().getString(R.string.provide_all_fields);
		if (type.equals(TYPE_PHONE)) {
			text = getResources().getString(R.string.invalid_phone);
		} else if (type.equals(TYPE_DOB)) {
			text = getResources().getString(R.string.invalid_dob);
		} else if (type.equals(TYPE_CARD_NUMBER)) {
			text = getResources().getString(R.string.invalid_card_number_text);
		} else if (type.equals(TYPE_FIRSTNAME)) {
			text = getResources().getString(R.string.invalid_first_name);
		} else if (type.equals(TYPE_MEMBERSHIP_NUMBER)) {
			text = getResources().getString(
					R.string.invalid_membership_number_text);
		} else if (type.equals(TYPE_LASTNAME)) {
			text = getResources().getString(R.string.invalid_last_name);
		} else if (type.equals(TYPE_LICENSE_NUMBER)) {
			text = getResources().getString(
					R.string.invalid_license_number_text);
		} else if (type.equals(TYPE_ACTIVATION_CODE)) {
			text = getResources().getString(
					R.string.invalid_activation_code_text);
		} else if (type.equals(TYPE_CLUB)) {
			text = getResources().getString(R.string.invalid_club);
		}
		Toast.makeText(getSherlockActivity(), text, LENGTH).show();
	}

	/**
	 * Checks presentFields in HashMap order, so which failing field is reported first is not
	 * fixed. Stops at the first failure, colouring it red and showing its message; fields that
	 * pass turn green. If the activation code is shown and not validated, the first entry fails
	 * with that entry's own message.
	 */
	public boolean validateFields() {
		
		for (Entry<String, EditText> f : presentFields.entrySet()) {
			if (activationCode.getVisibility() == View.VISIBLE
					&& !validActivationCode) {
				Log.e(TAG, "Invalid activation code");
				showInvalidMessage(f.getKey());
				return false;
			} else if (f.getKey().equals(TYPE_PHONE)) {
				// Patterns.PHONE decides phone validity; the text may contain the separators added
				// by PhoneNumberFormattingTextWatcher.
				boolean isValid = Patterns.PHONE.matcher(phone.getText())
						.matches();
				if (isValid) {
					f.getValue().setTextColor(
							getResources().getColor(R.color.green));
					continue;
				} else {
					Log.e(TAG,
							"Invalid field: " + f.getKey() + " value: "
									+ f.getValue().getText());
					f.getValue().setTextColor(
							getResources().getColor(R.color.red));
					showInvalidMessage(f.getKey());
					return false;
				}
			} else if (f.getKey().equals(TYPE_DOB)) {
				// The date only needs to be non-empty here; whether it parses is checked in
				// buildSubmission.
				if (f.getValue().getText().length() > 0) {
					f.getValue().setTextColor(
							getResources().getColor(R.color.green));
					continue;
				} else {
					f.getValue().setTextColor(
							getResources().getColor(R.color.red));
					showInvalidMessage(f.getKey());
					return false;
				}
			} else if (f.getValue().getText().length() > 0) {
				boolean setMatches = UnicodePatterns.UNICODE_ALPHA_NUMERIC
						.matcher(f.getValue().getText().toString()).matches();
				if (setMatches) {
					f.getValue().setTextColor(
							getResources().getColor(R.color.green));
					continue;
				}
			} else {
				Log.e(TAG,
						"Invalid field: " + f.getKey() + " value: "
								+ f.getValue().getText());
				f.getValue()
						.setTextColor(getResources().getColor(R.color.red));
				showInvalidMessage(f.getKey());
				return false;
			}
			f.getValue().setTextColor(getResources().getColor(R.color.red));
			showInvalidMessage(f.getKey());
			return false;
		}
		return true;
	}

	/**
	 * Produces one FieldSubmission per form field, in form order, with its variable and type.
	 * Fields without a registered input are sent as an empty string. Returns null if a typed date
	 * of birth cannot be parsed, which makes submit stop.
	 */
	public ArrayList<FieldSubmission> buildSubmission() {
		ArrayList<FieldSubmission> submittedFields = new ArrayList<FieldSubmission>();
		GsonDateTypeAdapter dateFormatter = new GsonDateTypeAdapter();

		for (Field f : registrationFields) {
			FieldSubmission fs = new FieldSubmission();
			fs.setVariable(f.getVariable());
			fs.setType(f.getType());
			EditText editText = presentFields.get(f.getVariable());
			if (f.getVariable().equals(TYPE_DOB)) {
				if (dateOfBirth == null) {
					try {
						// DateFormat.parseObject returns a Date; the parsed value is kept in
						// dateOfBirth so later calls reuse it.
						dateOfBirth = (Date) userDateFormat
								.parseObject(editText.getText().toString());
					} catch (ParseException e1) {
						return null;
					}
				}
				// Sent in the wire format of GsonDateTypeAdapter rather than the user's locale
				// format.
				fs.setValue(dateFormatter.dateToString(dateOfBirth));
			} else {
				if (editText == null || editText.getText() == null) {
					fs.setValue("");
					Log.e(TAG, "buildSubmission editText value is null");
				} else
					fs.setValue(editText.getText().toString());
			}

			submittedFields.add(fs);
		}
		return submittedFields;
	}

	/**
	 * The host fragment is kept as the target fragment, which the fragment manager restores with a
	 * re-created instance; the system re-creates it through the public empty constructor.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		public DatePickerFragment() {
		}

		/**
		 * Request code 0; onDateSet reads the host back through getTargetFragment.
		 */
		public DatePickerFragment(CardRegistationFragment f) {
			setTargetFragment(f, 0);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Default the picker to 34 years before today
			final Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, -34);
			int year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, which is the form DatePickerDialog expects.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Casts the target to the registration fragment and writes both its dateOfBirth and
			// the visible text, so later parsing is skipped.
			CardRegistationFragment cardRegistationFragment = (CardRegistationFragment) getTargetFragment();
			Calendar c = Calendar.getInstance();
			// The picker's zero-based month goes straight into Calendar.set; for example, choosing
			// 5 March 1990 gives month 2. The current time of day is kept.
			c.set(year, month, day);
			cardRegistationFragment.dateOfBirth = c.getTime();
			cardRegistationFragment.dobText
					.setText(cardRegistationFragment.userDateFormat
							.format(cardRegistationFragment.dateOfBirth));
		}
	}

	/**
	 * At most one registration runs at a time; submit starts a new task only when none exists or
	 * the last one finished.
	 */
	RegisterCardAsyncTask registerTask;

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Always shown in the action bar, with its text.
		menu.add(0, SAVE, 0, getActivity().getString(R.string.save))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Hides the keyboard first; getCurrentFocus can be null, and the resulting exception is only
	 * logged. Returns true for every item, saving only for SAVE.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e(TAG, "Hide keyboard error! onOptionsItemSelected()");
		}

		switch (item.getItemId()) {
		case SAVE:
			save();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Two phases: an unvalidated activation code first goes to the server with triggerSave true,
	 * and the task calls save again on success; only then do field checks and submit run.
	 */
	private void save() {
		if (activationCode.getVisibility() == View.VISIBLE
				&& !validActivationCode) {
			validateActivationCode(true);
		} else {
			// Closes any dialog left from validation before checking fields.
			if (progressDialog != null)
				progressDialog.dismiss();
			if (validateFields())
				submit();
		}
	}

	/**
	 * Copies first name, last name and date of birth from the shown inputs into the stored end
	 * user, and writes to the database only when at least one of these inputs is present. A date
	 * that fails to parse is stored as null.
	 */
	private void updateEndUserDetails() {
		boolean updated = false;
		EndUserDetails endUserDetails = SamyDataManager.getSamyDataManager(
				getSherlockActivity()).getEndUserDetails();
		for (Entry<String, EditText> f : presentFields.entrySet()) {
			if (f.getKey().equals(TYPE_FIRSTNAME)) {
				endUserDetails.setFirstname(f.getValue().getText().toString());
				updated = true;
			} else if (f.getKey().equals(TYPE_LASTNAME)) {
				endUserDetails.setLastname(f.getValue().getText().toString());
				updated = true;
			} else if (f.getKey().equals(TYPE_DOB)) {
				if (dateOfBirth == null) {
					try {
						dateOfBirth = (Date) userDateFormat.parseObject(f
								.getValue().getText().toString());
					} catch (ParseException e1) {
						dateOfBirth = null;
					}
				}
				endUserDetails.setDob((dateOfBirth));
				updated = true;
			}
		}
		if (updated) {
			SamyDataManager.getDatabaseManager().updateEndUserDetails(
					endUserDetails);
		}

	}

	/**
	 * User details are saved before the submission is built, so they are updated even when the
	 * date later fails to parse and nothing is sent. A null or empty submission list ends the call
	 * silently.
	 */
	private void submit() {
		updateEndUserDetails();
		ArrayList<FieldSubmission> submissions = buildSubmission();
		if (submissions == null || submissions.isEmpty())
			return;

		AddCardMemberRequestModel request = new AddCardMemberRequestModel();
		request.updateFrom(SamyDataManager.getSamyDataManager(
				getSherlockActivity()).getEndUserDetails());
		Location loc = ((SamyMainActivity) getActivity()).getLastLocation();
		// Uses the current time as the location timestamp, unlike the validation request, which
		// uses the last location's timestamp.
		if (loc != null)
			request.updateFrom(loc, new Date());
		request.setSubmittedFields(submissions);
		request.setCardId(cardDetails.getId());
		// Repeated taps while a registration is pending start no second request.
		if (registerTask == null
				|| registerTask.getStatus() == AsyncTask.Status.FINISHED) {
			registerTask = new RegisterCardAsyncTask(
					(SamyMainActivity) (getSherlockActivity()));
			registerTask.execute(request);
		}
	}

	/**
	 * Returns without effect when the card lacks a hologram or HTML. Otherwise it records a
	 * card-opened interaction, starts the interaction service, and swaps in a SimpleHtmlFragment
	 * showing the card HTML under the card's name.
	 */
	private void openCard(MembershipCardDetails memberCard) {

		if ((memberCard.getHologram() == null)
				|| (memberCard.getCardHtml() == null))
			return;
		SamyMainActivity act = ((SamyMainActivity) getSherlockActivity());
		Interaction interaction = new Interaction(
				"Loyalty_Card_Opened");
		Location loc = ((SamyMainActivity) getActivity()).getLastLocation();
		if (loc != null)
			interaction.setInteractionLocation(loc,((SamyMainActivity) getActivity()).getLastLocationTimeStamp());
		interaction.setDetail(memberCard);
		SamyDataManager.getDatabaseManager().addInteraction(interaction);
		Intent interactionIntent = new Intent(getSherlockActivity()
				.getApplicationContext(), InteractionIntentService.class);
		interactionIntent.putExtras(((SamyMainActivity) getActivity())
				.getLastLocationBundle());
		getSherlockActivity().getApplicationContext().startService(
				interactionIntent);

		SimpleHtmlFragment frag = SimpleHtmlFragment.newInstance(
				memberCard.getCardHtml(), true, memberCard.getName());
		act.switchContent(act.currentMenu,frag,false);
	
	}
}
