/*
 * Shows a splash screen while a bootstrap service loads data, then swaps in a sliding-menu layout
 * that keeps one fragment back stack per menu entry. onCreate and onResume set up the shared
 * managers and register a BootstrapReceiver, which turns the service's progress, retry and
 * completion broadcasts into splash text and, on completion, a call to startSamy. startSamy builds
 * the fragments and stacks; onBackPressed, switchContent and popFragments then move screens on and
 * off the stack of the current menu. Locations from the Play services LocationClient are kept in
 * LastLocation and sent as latitude and longitude extras to the bootstrap, interaction and
 * download services. Region or language changes drop and recreate the local tables and run the
 * bootstrap again.
 */
package com.daldeza.samy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.millennialmedia.android.MMSDK;
import com.slidingmenu.lib.SlidingMenu;
import com.daldeza.samy.fragments.AlertsListFragment;
import com.daldeza.samy.fragments.CategoryListFragment;
import com.daldeza.samy.fragments.CompanyDetailsListFragment;
import com.daldeza.samy.fragments.MyCompaniesListFragment;
import com.daldeza.samy.fragments.MyOffersListFragment;
import com.daldeza.samy.fragments.NewCompaniesListFragment;
import com.daldeza.samy.fragments.NewMessageListFragment;
import com.daldeza.samy.fragments.NewOffersListFragment;
import com.daldeza.samy.fragments.SamyBaseFragment;
import com.daldeza.samy.fragments.SamyBaseListFragment;
import com.daldeza.samy.fragments.SamyMenuFragment;
import com.daldeza.samy.fragments.SamyOnBackPressed;
import com.daldeza.samy.fragments.SamySettingsFragment;
import com.daldeza.samy.fragments.TimedOfferCouponFragment;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.BootstrapIntentService;
import com.daldeza.samy.service.DownloadCompanyDetailsIntentService;
import com.daldeza.samy.service.DownloadVoucherDetailsIntentService;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.service.LocationIntentService;
import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.service.UpdateRegionsIntentService;
import com.daldeza.samy.slidingmenu.BaseActivity;
import com.daldeza.samy.util.RESTClient;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.SamyStringUtil;
import com.daldeza.samy.util.Sync2Manager;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Interaction;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The activity itself is handed to the LocationClient in onCreate as both the connection callback
 * and the failure listener.
 */
public class SamyMainActivity extends BaseActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	private static final String TAG = SamyMainActivity.class.getSimpleName();

	/**
	 * Static, so it is shared across activity instances; it holds the dialog last shown by
	 * onResume or checkGPS, each of which dismisses the previous one before replacing it, and
	 * onPause dismisses and clears it.
	 */
	private static AlertDialog alertDialog = null;
	private ProgressBar progressBar;
	/**
	 * Both sentinels are negative and are passed to updateProgressText instead of a percentage;
	 * that method shows an error text for them and resets the bar to 0.
	 */
	public static final Integer RECONNECTING = -1;
	public static final Integer NO_INTERNET = -2;
	private ProgressDialog progressDialog;
	
	private SamyDataManager mgr = null;
	/**
	 * Fragment placed in content_frame by startSamy or switchContent; startSamy reads it back from
	 * the saved bundle under the key "content".
	 */
	private Fragment content;
	private BootstrapReceiver bootstrapReceiver;
	private Location LastLocation = null;
	private Date LastLocationTimeStamp = null;
	private ServiceHelper serviceHelper;
	/**
	 * One Stack per SliderMenu name, keyed by toString(); the top of the currentMenu stack is the
	 * screen on display. It stays null until startSamy runs, which onBackPressed uses to tell the
	 * splash phase apart.
	 */
	public HashMap<String, Stack<Fragment>> stacks;
	/**
	 * Keys are the menu name joined to the fragment class name, e.g. "COMPANIES" +
	 * "com.daldeza.samy.fragments.CompanyDetailsListFragment".
	 */
	public HashMap<String, Fragment> allFragments;
    private SamyMenuFragment menuFragment;
	/**
	 * Key into stacks for the menu whose screens are being navigated.
	 */
	public String currentMenu;
	public TextView splashInfoText;
	private Toast toast;
	private LocationClient mLocationClient;

	private boolean newerVersionAvailable = false;
	private boolean forceUpdate = false;
	/**
	 * Volatile because the version thread in isNewerVersionAvailable writes it while the UI thread
	 * reads it; -1 means no answer has arrived yet.
	 */
	private volatile int serverVersionNumber = -1;
	/**
	 * True while the splash is up; onConfigurationChanged locks portrait while it is set and
	 * startSamy clears it.
	 */
	public boolean blockOrientation = false;
	/**
	 * Set by startSamy so onResume does not build the main screen a second time.
	 */
	private boolean started = false;
	/**
	 * One flag for both region and language changes; while set, back presses are ignored and
	 * BootstrapReceiver.onComplete restarts the company download.
	 */
	private boolean changingRegionOrLanguage = false;
	protected Dialog splashDialog;
	private Dialog errorDialog = null;
	/**
	 * Kept from onCreate so startSamy, which runs later from the receiver, can restore the content
	 * fragment.
	 */
	private Bundle lastSavedInstanceState;
	/**
	 * Request code passed to startResolutionForResult in onConnectionFailed.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private Locale currentLocale;
	/**
	 * Static map replaced with an empty one on every startSamy call.
	 */
	public static HashMap<String, Fragment> timedOfferCoupons;

	/**
	 * Forwards each location update from the LocationClient to updateLocation.
	 */
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}
	};

	/**
	 * Constant names serve as keys in stacks and as prefixes of allFragments keys; toString
	 * returns the plain constant name.
	 */
	public enum SliderMenu {
		COMPANIES, MY_OFFERS, MY_COMPANIES, SETTINGS, CATEGORIES, ALERTS;
		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Hands the title resource to BaseActivity.
	 */
	public SamyMainActivity() {
		super(R.string.app_name);
	}

	/**
	 * Example: NO_INTERNET (-2) shows the internet error text and sets the bar to 0; a value of 40
	 * shows the getting-offers text and sets the bar to 40. equals compares the boxed values, not
	 * references.
	 */
	public void updateProgressText(Integer percent) {
		if (percent.equals(NO_INTERNET)) {
			updateSplashInfoText(getResources().getString(
					R.string.splash_error_internet));
			percent = 0;
		} else if (percent.equals(RECONNECTING)) {
			updateSplashInfoText(getResources().getString(
					R.string.splash_error_retry));
			percent = 0;
		} else {
			updateSplashInfoText(getResources().getString(R.string.splash_getting_offers));
		}
		// the progress bar may not have been looked up yet
		if (progressBar == null) {
			// The view is looked up lazily because the splash layout can be set again after a
			// region change, which nulls this field.
			try {
				progressBar = (ProgressBar) findViewById(R.id.splashProgressBar);
			} catch (Exception err) {
				Log.e(TAG, err.toString(), err);
			}
		}
		// If the lookup failed or the splash layout is not shown, only the text is updated.
		if (progressBar != null)
			progressBar.setProgress(percent);
	}

	public boolean isChangingRegion() {
		return changingRegionOrLanguage;
	}

	public void setChangingRegion(boolean changingRegion) {
		this.changingRegionOrLanguage = changingRegion;
	}

	public void closeProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Builds the main UI once the bootstrap has finished: fresh fragment maps and stacks, the
	 * initial content, the sliding menu and a Start_App interaction.
	 */
	private void startSamy() {
		started = true;
		blockOrientation = false;
		getSupportActionBar().show();
		// New maps on every call, so a run after a region or language change discards the earlier
		// fragment instances and their stacks.
		this.allFragments = new HashMap<String, Fragment>();
		timedOfferCoupons = new HashMap<String, Fragment>();
		this.stacks = new HashMap<String, Stack<Fragment>>();

		// One empty stack for each of the six menu entries.
		for (SliderMenu menu : SliderMenu.values()) {
			this.stacks.put(menu.toString(), new Stack<Fragment>());
		}

		MyOffersListFragment myOffersListFrag = MyOffersListFragment
				.newInstance(null);
		MyCompaniesListFragment myCompFrag = MyCompaniesListFragment
				.newInstance(null);
		CompanyDetailsListFragment compFrag = CompanyDetailsListFragment
				.newInstance(null);
		SamySettingsFragment settingsFrag = SamySettingsFragment
				.newInstance(null);
		CategoryListFragment categoryFrag = CategoryListFragment
				.newInstance(null);
		AlertsListFragment alertsFrag = AlertsListFragment.newInstance(null);

		// Each root fragment is stored under menu name plus class name so onBackPressed can look
		// up the companies list again.
		allFragments.put(
				SliderMenu.MY_OFFERS + myOffersListFrag.getClass().getName(),
				myOffersListFrag);
		allFragments.put(
				SliderMenu.MY_COMPANIES + myCompFrag.getClass().getName(),
				myCompFrag);
		allFragments
				.put(SliderMenu.COMPANIES + compFrag.getClass().getName(),
						compFrag);
		allFragments.put(
				SliderMenu.SETTINGS + settingsFrag.getClass().getName(),
				settingsFrag);
		allFragments
				.put(SliderMenu.CATEGORIES + categoryFrag.getClass().getName(),
						categoryFrag);
		allFragments
				.put(SliderMenu.ALERTS + alertsFrag.getClass().getName(),
						alertsFrag);

		menuFragment = SamyMenuFragment
				.newInstance(this);
		// The region list is refreshed on every start.
		Intent updateRegions = new Intent(this.getApplicationContext(), UpdateRegionsIntentService.class);
		startService(updateRegions);

		// On recreation the previous content fragment is taken from the saved bundle instead of
		// choosing a new one.
		if (lastSavedInstanceState != null) {
			content = getSupportFragmentManager().getFragment(
					lastSavedInstanceState, "content");
		}

		// A region or language change always goes back to the companies list, even if a fragment
		// was restored.
		if (content == null || changingRegionOrLanguage) {
			if (changingRegionOrLanguage) {
				this.currentMenu = SliderMenu.COMPANIES.toString();
				content = this.allFragments.get(SliderMenu.COMPANIES
						+ compFrag.getClass().getName());
			} else {
				// With switchToFragment fixed at 3 the default case runs, so the first screen is
				// the companies list.
				int switchToFragment = 3;

				switch (switchToFragment) {
				case 1:
					this.currentMenu = SliderMenu.MY_OFFERS.toString();
					content = this.allFragments.get(SliderMenu.MY_OFFERS
							+ myOffersListFrag.getClass().getName());
					break;
				case 2:
					this.currentMenu = SliderMenu.MY_COMPANIES.toString();
					content = this.allFragments.get(SliderMenu.MY_COMPANIES
							+ myCompFrag.getClass().getName());
					break;
				default:
					this.currentMenu = SliderMenu.COMPANIES.toString();
					content = this.allFragments.get(SliderMenu.COMPANIES
							+ compFrag.getClass().getName());
				}
			}
			// Only a freshly chosen fragment is pushed, onto the stack of the menu just selected.
			this.stacks.get(this.currentMenu).push(content);
		}
		// The content frame layout must be set before the transaction so that R.id.content_frame
		// exists when the replace is committed.
		setContentView(R.layout.sliding_menu_content_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, content).commit();
		// Sets the layout behind the content for the sliding menu, then fills its menu_frame with
		// the menu fragment.
		setBehindContentView(R.layout.sliding_menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment).commit();
		// Re-enables swiping the menu open from anywhere; the region change path sets it to none
		// while the splash is shown.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		// The start interaction carries the location only if one has already arrived.
		Interaction interaction = new Interaction("Start_App");
		if (LastLocation != null)
			interaction
					.setInteractionLocation(LastLocation, LastLocationTimeStamp);
		SamyDataManager.getDatabaseManager().addInteraction(interaction);
		// send the stored interactions along with the last location
		Intent interactionIntent = new Intent(this.getApplicationContext(),
				InteractionIntentService.class);
		// The bundle is empty when no location is known yet.
		interactionIntent.putExtras(getLastLocationBundle());
		startService(interactionIntent);
	}

	/**
	 * Caches the splash text view on first use; if the view cannot be found, the resulting
	 * exception is logged and the text is dropped.
	 */
	public void updateSplashInfoText(String text) {
		try {
			if (splashInfoText == null) {
				splashInfoText = (TextView) findViewById(R.id.splashInfoText);
			}
			splashInfoText.setText(text);
		} catch (Exception ex) {
			Log.e(TAG, "Unable to update splashInfoText: " + ex.getMessage(),
					ex);
		}
	}

	/**
	 * Starts a fresh bootstrap run: the old receiver is unregistered with any exception swallowed,
	 * and a new one is registered before the service starts so the run's broadcasts have a
	 * receiver.
	 */
	public void newBootstrap() {
		if (bootstrapReceiver != null) {
			try {
				unregisterReceiver(bootstrapReceiver);
			} catch (Exception ex) {
				// catch and move on
			}
		}
		bootstrapReceiver = new BootstrapReceiver(this);

		Intent bootstrapIntent = new Intent(this.getApplicationContext(),
				BootstrapIntentService.class);
		// The service is allowed three retries; each retry reaches the receiver's onRetry.
		bootstrapIntent.putExtra("com.daldeza.samy.extra.EXTRA_MAX_RETRIES", 3);
		// Location extras are added only when a location is known; otherwise the service gets
		// none.
		Location loc = getLastLocation();
		if (loc != null) {
			bootstrapIntent.putExtra("latitude",
					loc.getLatitude());
			bootstrapIntent.putExtra("longitude",
					loc.getLongitude());
		}
		// Registering with BOOTSTRAP_PERMISSION means only senders holding that permission reach
		// this receiver.
		registerReceiver(bootstrapReceiver, BootstrapIntentService.filter,
				BootstrapIntentService.BOOTSTRAP_PERMISSION, null);
		startService(bootstrapIntent);

	}

	/**
	 * Sets up the data manager, loader manager and service helper. With
	 * replace set, the data manager and loader manager are recreated.
	 */
	public void initSingletons(boolean replace) {
		if (replace) {
			SamyDataManager.reinitializeSamyDataManager(this);
		} else {
			SamyDataManager.getSamyDataManager(SamyMainActivity.this);
		}
		SamyLoaderManager.getInstance(SamyMainActivity.this, replace);
		// The service helper is fetched in both cases.
		this.serviceHelper = ServiceHelper.getInstance(SamyMainActivity.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastSavedInstanceState = savedInstanceState;
		blockOrientation = true;
		setContentView(R.layout.splash_screen);
		getSupportActionBar().hide();
		
		Configuration config = getResources().getConfiguration();
		// Remembered so onConfigurationChanged can tell a locale change from other changes.
		currentLocale = config.locale;
		
		// connect() returns at once; the result arrives later through onConnected or
		// onConnectionFailed.
		this.mLocationClient = new LocationClient(this, this, this);
		this.mLocationClient.connect();

		MMSDK.trackConversion(this, "YOUR_MM_GOAL_ID");
		
		// Here isNewerVersionAvailable always returns false, so this branch always runs; the server
		// version is fetched on a thread of its own.
		if (!this.isNewerVersionAvailable()) {
			initSingletons(true);
			newBootstrap();
		}		
	}

	@Override
	public void onConfigurationChanged(Configuration configure) {
		super.onConfigurationChanged(configure);
		if (blockOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (configure.locale.equals(currentLocale) == false) {
			currentLocale = configure.locale;
			restartActivity();
		}
	}

	/**
	 * Runs the UI reset on the UI thread, but the wait, the table drop and the rebuild run on the
	 * calling thread; called from the UI thread, they run on a new thread, so the sleep loop does
	 * not block it.
	 */
	public void dropDatabaseAndChangeRegionOrLanguage(final boolean isChangeRegion, final boolean isServerChange) {
		// On the main thread the method calls itself again on a new thread and returns, so the
		// rest always runs off the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					dropDatabaseAndChangeRegionOrLanguage(isChangeRegion, isServerChange);
				}
			}).start();
			return;
		}
		// Set before anything else so back presses are ignored from here on and the receiver's
		// onComplete knows to restart the download.
		changingRegionOrLanguage = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The splash layout replaces the main layout, and the sliding menu is closed and
				// locked while the data is rebuilt.
				setContentView(R.layout.splash_screen);
				// the new splash's views are looked up again on the next progress
				progressBar = null;
				splashInfoText = null;
				getSupportActionBar().hide();
				getSlidingMenu().showContent(true);
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

				// Only a region change shows the progress dialog; the receiver's onProgress and
				// onStopped close it.
				if (isChangeRegion) {
					progressDialog= ProgressDialog.show(SamyMainActivity.this, "",
							SamyMainActivity.this
								.getString(R.string.changing_region_message));
						progressDialog.setCancelable(true);
				}
			}
		});
		
		// Each download service gets an ACTION_STOP intent through startService and is then asked
		// to stop by stopService.
		Intent stopDownloadService = new Intent(this, DownloadCompanyDetailsIntentService.class);
		stopDownloadService.setAction(DownloadCompanyDetailsIntentService.ACTION_STOP);		
		startService(stopDownloadService);
		stopService(stopDownloadService);
		
		Intent stopDownloadVoucherService = new Intent(this, DownloadVoucherDetailsIntentService.class);
		stopDownloadVoucherService.setAction(DownloadVoucherDetailsIntentService.ACTION_STOP);		
		startService(stopDownloadVoucherService);
		stopService(stopDownloadVoucherService);
		
		Log.w(TAG, "Download IntentServices running: " + ServiceHelper.getInstance(this).isServiceRunning(DownloadCompanyDetailsIntentService.class) + ", " + ServiceHelper.getInstance(this).isServiceRunning(DownloadVoucherDetailsIntentService.class));
		// Polls once a second while both download services report running; count is checked after
		// each sleep, so the loop ends after at most seven sleeps, about 7 seconds (count 0 to 5
		// continue, 6 breaks).
		int count = 0;
		while (ServiceHelper.getInstance(this).isServiceRunning(DownloadCompanyDetailsIntentService.class) &&
				ServiceHelper.getInstance(this).isServiceRunning(DownloadVoucherDetailsIntentService.class)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.w(TAG, "Download IntentServices still running: " + ServiceHelper.getInstance(this).isServiceRunning(DownloadCompanyDetailsIntentService.class) + ", " + ServiceHelper.getInstance(this).isServiceRunning(DownloadVoucherDetailsIntentService.class));
			if (count++ > 5)
				break;
		}
		
		// Notifications refer to data that is about to be dropped, so all of them are cleared.
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		// restart with a new database on a location change
		SamyDataManager.getDatabaseManager().dropTablesForRegionOrLanguageChange();
		if (isServerChange)
			SamyDataManager.getDatabaseManager().recreateEndUserDetailsTable(); // required
		// Order matters: drop, optionally recreate the end-user table, create, then reinitialize
		// the managers so they work on the new tables, and finally bootstrap to refill them.
		SamyDataManager.getDatabaseManager().createTablesForRegionOrLanguageChange();

		SamyDataManager.reinitializeSamyDataManager(this);
		SamyLoaderManager.getInstance(this);
		serviceHelper = ServiceHelper.getInstance(this);
		
		newBootstrap();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		String currentServer = Sync2Manager.getServer(this.getApplicationContext());
		Log.d(TAG, "Current server is " + currentServer);
		if (!mLocationClient.isConnected() || mLocationClient.isConnecting()) {
			mLocationClient.connect();
		}

	}

	// make sure we unregister the BootstrapReceiver
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (bootstrapReceiver != null) {
			try {
				unregisterReceiver(bootstrapReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Trying to unregister a not registered receiver");
			} finally {
				bootstrapReceiver = null;
			}
		}
		// The receiver is released before the state is saved; the finally clause nulls it so
		// onResume registers a new one.
		super.onSaveInstanceState(outState);
	}

	public SamyDataManager getManager() {
		return mgr;
	}
	
	/**
	 * Shows a fragment on the current menu's stack and closes the sliding menu; with shouldAdd
	 * false the stack is left as it is and only the screen changes.
	 */
	public void switchContent(String tag, Fragment fragment, boolean shouldAdd) {
		content = fragment;
		pushFragments(tag, fragment, shouldAdd);
		getSlidingMenu().showContent();
	}

	/**
	 * Shows the screen under the top one and drops the top; example: stack [A, B, C] shows B and
	 * becomes [A, B]. Needs at least two entries, which onBackPressed ensures by calling it only
	 * when the size is not 1.
	 */
	public void popFragments() {
		/*
		 * pop top screen from correct stack
		 */
		Fragment fragment = stacks.get(currentMenu).elementAt(
				stacks.get(currentMenu).size() - 2);
		stacks.get(currentMenu).pop();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Fragment oldFrag = manager.findFragmentById(R.id.content_frame);
		if (oldFrag != null) {
			ft.remove(oldFrag);
		}
		ft.add(R.id.content_frame, fragment);
		// Uses commit, not commitAllowingStateLoss as pushFragments does.
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		if (stacks == null) {
			finish();
			if (bootstrapReceiver != null) {
				try {
					unregisterReceiver(bootstrapReceiver);
				} catch (Exception ex) {
					// catch and move on
				}
			}
			return;
		}

        // Back is ignored while the region or language is being changed.
        if (changingRegionOrLanguage) return;

		// size of the current menu's stack
		int size = stacks.get(currentMenu).size();
		// At the root of the companies menu, two presses within 3.5 seconds exit. Example: a press
		// at t=0 shows the toast and records 0; a press at t=2000 exits since 2000 is not over
		// 3500; a press at t=4000 would show the toast again.
		if (size == 1 && currentMenu.equals(SliderMenu.COMPANIES.toString())) {

			long currTime = System.currentTimeMillis();
			// lastBackPressTime starts at 0, so the first press always shows the toast.
			if (currTime - lastBackPressTime > 3500) { // 3.5 seconds
				// Record the time of when the user last pressed the back button
				// so we can decide whether to exit the activity when back button
				// is pressed again.
				lastBackPressTime = System.currentTimeMillis();
				toast = Toast.makeText(this, getString(R.string.press_back_to_exit),
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				if (toast != null) toast.cancel();
				finish();
				if (bootstrapReceiver != null) {
					try {
						unregisterReceiver(bootstrapReceiver);
					} catch (Exception ex) {
						// catch and move on
					}
				}
			}
		} else {
			// At the root of any other menu, back switches to the companies menu, clears its stack
			// and pushes the companies list.
			if (size == 1) {
				currentMenu = SliderMenu.COMPANIES.toString();
				stacks.get(currentMenu).clear();

				Fragment fragment = allFragments.get(SliderMenu.COMPANIES
						+ CompanyDetailsListFragment.class.getName());
				pushFragments(currentMenu, fragment, true);

			} else {
				/*
				 * first get the last fragment and call its on back pressed
				 * functionality
				 */
				Fragment frag;
				// An empty stack makes lastElement throw; the error is logged and the press
				// ignored.
				try {
					frag = stacks.get(currentMenu).lastElement();
				} catch (NoSuchElementException nse) {
					Log.e(TAG, nse.toString(), nse);
					return;
				}

				// A coupon that has not expired asks first; Yes expires it and pops via
				// OkOnClickListener, No only dismisses and the coupon stays.
				if (frag instanceof TimedOfferCouponFragment &&
                    !((TimedOfferCouponFragment) frag).isExpired()) {

					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.offer_time_limit_warning_title));
					alert.setMessage(getString(R.string.offer_time_limit_warning_back_pressed_msg));
					alert.setPositiveButton(getString(R.string.yes),
							new OkOnClickListener().init((TimedOfferCouponFragment)frag));
					alert.setNegativeButton(getString(R.string.no),
							new CancelOnClickListener());
					// This local dialog is not stored in the static field, so onPause does not
					// dismiss it.
					final AlertDialog alertDialog = alert.create();
					alertDialog.setCancelable(false);
					alertDialog.show();

				} else {
					// The fragment gets its own back handling before it is popped.
					if (frag instanceof SamyBaseFragment) {
						((SamyBaseFragment) frag).onBackPressed();
					} else if (frag instanceof SamyBaseListFragment) {
						((SamyBaseListFragment) frag).onBackPressed();
					} else if (frag instanceof SamyOnBackPressed) {
						((SamyOnBackPressed) frag).onBackPressed();
					}
					/*
					 * pop top screen from correct stack
					 */
					popFragments();
				}
			}
		}
	}

	/**
	 * Pushes the fragment only if shouldAdd, then swaps it into content_frame.
	 * commitAllowingStateLoss lets this run after state has been saved, e.g. from onNewIntent; any
	 * exception is logged and the stack keeps the push.
	 */
	private void pushFragments(String tag, Fragment fragment, boolean shouldAdd) {
		if (shouldAdd) {
			this.stacks.get(tag).push(fragment);
		}
		try {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			Fragment oldFrag = manager.findFragmentById(R.id.content_frame);
			if (oldFrag != null) {
				ft.remove(oldFrag);
			}
			ft.add(R.id.content_frame, fragment);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, "pushFragment() error", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bootstrapReceiver != null) {
			try {
				unregisterReceiver(bootstrapReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Trying to unregister a not registered receiver");
			} finally {
				bootstrapReceiver = null;
			}
		}
		if (alertDialog != null)
			alertDialog.dismiss();
		alertDialog = null;
	}

	@Override
	public void onStop() {
		// Disconnecting ends the location updates requested in onConnected; a failure to store the
		// Close_App interaction is logged only.
		EasyTracker.getInstance().activityStop(this);
		this.mLocationClient.disconnect();
		
		try {
			Interaction interaction = new Interaction("Close_App");
			if (LastLocation != null)
				interaction.setInteractionLocation(LastLocation, LastLocationTimeStamp);
			
			SamyDataManager.getDatabaseManager().addInteraction(interaction);
		} catch (Exception ex) {
			Log.w(TAG, "Unable to add interaction", ex);
		}
		
		if (bootstrapReceiver != null) {
			try {
				unregisterReceiver(bootstrapReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Trying to unregister a not registered receiver");
			} finally {
				bootstrapReceiver = null;
			}
		}
		super.onStop();
	}

	/**
	 * Time of the last back press that showed the exit toast, in milliseconds.
	 */
	private long lastBackPressTime = 0;

	@Override
	public void onResume() {
		super.onResume();

		if (isNewerVersionAvailable()) {
			if (alertDialog != null && alertDialog.isShowing())
				alertDialog.dismiss();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			if (forceUpdate) {
				alert.setMessage(getResources().getString(
						R.string.new_version_samy_force));
				alert.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								try {
									// The market URI is tried first; if no app handles it, the web
									// store page is opened instead.
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.daldeza.samy&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5tb2JpbGViaXRzLnNhbXkiXQ"));
									startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.daldeza.samy&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5tb2JpbGViaXRzLnNhbXkiXQ")));
								}
							}
						});
			} else {
				alert.setMessage(getResources().getString(
						R.string.new_version_samy));
				alert.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								try {
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.daldeza.samy&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5tb2JpbGViaXRzLnNhbXkiXQ"));
									startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.daldeza.samy&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5tb2JpbGViaXRzLnNhbXkiXQ")));
								}
							}
						});
				alert.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								// Same steps as the else branch below, started from the dialog's
								// No button and checking services with showDialog true.
								initSingletons(true);
								if (bootstrapReceiver == null) {
									bootstrapReceiver = new BootstrapReceiver(
											SamyMainActivity.this);
									registerReceiver(
											bootstrapReceiver,
											BootstrapIntentService.filter,
											BootstrapIntentService.BOOTSTRAP_PERMISSION,
											null);

									if (serviceHelper
											.isServiceRunning(BootstrapIntentService.class) == false) {
										SamyLoaderManager.getInstance(
												SamyMainActivity.this)
												.notifyDataChangedOnAll(
														this.getClass());
										if (!started)
											startSamy();
									}
								}
								if (servicesConnected(true)) {
									Log.e(TAG, "Service Connected");
								} else {
									Log.e(TAG, "Service not Connected");
								}

								if (started) {
									EndUserDetails det = SamyDataManager
											.getDatabaseManager()
											.getEndUserDetails();
									if (det != null
											&& !det.getLanguageCode().equals(
													Locale.getDefault()
															.getLanguage())) {
										dropDatabaseAndChangeRegionOrLanguage(
												false, false);
									}
								}
								if (!isOnline())
									Toast.makeText(
											SamyMainActivity.this,
											getResources()
													.getString(
															R.string.cached_internet),
											Toast.LENGTH_LONG).show();
								checkGPS();

								try {
									Settings.publishInstallAsync(
											getApplicationContext(),
											"YOUR_FACEBOOK_APP_ID");
								} catch (Exception err2) {
									Log.e(TAG, "Facebook sucks", err2);
								}

							}
						});
			}
			alertDialog = alert.create();
			alertDialog.setCancelable(false);
			alertDialog.show();

		} else {
			// Each resume recreates the data and loader managers.
			initSingletons(true);
			// A receiver is registered only if none exists; if the bootstrap service is not
			// running the data is taken as loaded, the loaders are notified and startSamy runs
			// once.
			if (bootstrapReceiver == null) {
				bootstrapReceiver = new BootstrapReceiver(this);
				registerReceiver(bootstrapReceiver,
						BootstrapIntentService.filter,
						BootstrapIntentService.BOOTSTRAP_PERMISSION, null);
				if (serviceHelper
						.isServiceRunning(BootstrapIntentService.class) == false) {
					SamyLoaderManager.getInstance(SamyMainActivity.this)
							.notifyDataChangedOnAll(this.getClass());
					if (!started)
						startSamy();
				}
			}
			if (servicesConnected(false)) {
				Log.e(TAG, "Service Connected");
			} else {
				Log.e(TAG, "Service not Connected");
			}
			// If the stored end-user language differs from the device language, e.g. "en" against
			// "fr", the data is rebuilt without the region dialog.
			if (started) {
				EndUserDetails det = SamyDataManager.getDatabaseManager()
						.getEndUserDetails();
				if (det != null && det.getLanguageCode().equals(
						Locale.getDefault().getLanguage()) == false) {
					dropDatabaseAndChangeRegionOrLanguage(false, false);
				}
			}

			// Offline only shows a toast saying cached data is used; startup goes on.
			if (!isOnline())
				Toast.makeText(this,
						getResources().getString(R.string.cached_internet),
						Toast.LENGTH_LONG).show();

			checkGPS();

			// A failure of the install publish call is logged and ignored.
			try {
				Settings.publishInstallAsync(this.getApplicationContext(),
						"YOUR_FACEBOOK_APP_ID");
			} catch (Exception err) {
				Log.e(TAG, "Facebook sucks", err);
			}
		}
	}

	/**
	 * Dismisses the dialog and leaves the current screen as it is.
	 */
	class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Carries the coupon fragment chosen in onBackPressed; init returns this so it can be set up
	 * inside the setPositiveButton call.
	 */
	class OkOnClickListener implements DialogInterface.OnClickListener {
		private TimedOfferCouponFragment frag;
		private OkOnClickListener init(TimedOfferCouponFragment frag) {
			this.frag = frag;
			return this;
		}

		/**
		 * Expires the offer first, then runs the fragment's back handling and pops it off the
		 * stack.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			frag.expireTheOfferNow();
			frag.onBackPressed();
			popFragments();
		}
	}

	/**
	 * Asks the user only when both the GPS and network providers are off; Yes opens the system
	 * location settings. The new dialog replaces the shared one.
	 */
	public void checkGPS() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !manager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(this.getString(R.string.no_gps_message));
			alert.setPositiveButton(this.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							startActivity(new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					});
			alert.setNegativeButton(this.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			if (alertDialog != null)
				alertDialog.dismiss();
			alertDialog = alert.create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	/**
	 * True when the active network is connected or connecting; no active network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				int alertId = data.getInt(AlertDetails.class.getName());
				if (alertId > 0) {
					AlertDetails alert = SamyDataManager.getDatabaseManager().getAlertDetailsById(alertId);
					if (alert != null) {
						String type = alert.getType();
						// The alert type is matched ignoring case; a type other than company,
						// message, special offer or voucher does nothing.
						if (type.equalsIgnoreCase("company")) {
							// Need to make sure we switch our fragments properly
							NewCompaniesListFragment frag;
							Bundle bundle = new Bundle();
							try {
								frag = NewCompaniesListFragment.newInstance(bundle);
								Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
								// If a fragment of the same type is already on display, the new
								// instance replaces it without a push so the stack does not grow.
								if (activeFragment != null && activeFragment instanceof NewCompaniesListFragment)
									switchContent(currentMenu, frag, false);
								else
									switchContent(currentMenu, frag, true);
							} catch (Exception e) {
								Log.e(TAG, "onNewIntent() error", e);
							}
						} else if (type.equalsIgnoreCase("message") || type.equalsIgnoreCase("special offer")) {
							NewMessageListFragment frag;
							Bundle bundle = new Bundle();
							try {
								frag = NewMessageListFragment.newInstance(bundle);
								Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
								if (activeFragment != null && activeFragment instanceof NewMessageListFragment)
									switchContent(currentMenu, frag, false);
								else
									switchContent(currentMenu, frag, true);
							} catch (Exception e) {
								Log.e(TAG, "onNewIntent() error", e);
							}
						} else if (type.equalsIgnoreCase("voucher")) {
							NewOffersListFragment frag;
							try {
								frag = NewOffersListFragment.newInstance(null);
								Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
								if (activeFragment != null && activeFragment instanceof NewOffersListFragment)
									switchContent(currentMenu, frag, false);
								else
									switchContent(currentMenu, frag, true);
							} catch (Exception e) {
								Log.e(TAG, "onNewIntent() error", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the location with the time it arrived; LocationIntentService is started with no
	 * extras.
	 */
	private void updateLocation(Location location) {
		Log.d(TAG, "WE GOT A NEW LOCATION ON lat:" + location.getLatitude()
				+ " lon: " + location.getLongitude());
		this.LastLocation = location;
		this.LastLocationTimeStamp = new Date();

		Intent locationIntent = new Intent(this.getApplicationContext(),
				LocationIntentService.class);
		startService(locationIntent);

	}

	public Location getLastLocation() {
		return this.LastLocation;
	}

	/**
	 * Puts latitude and longitude in a new bundle only when a location is known, so callers may
	 * get an empty bundle.
	 */
	public Bundle getLastLocationBundle() {
		Bundle bundle = new Bundle();
		Location loc = getLastLocation();
		if (loc != null) {
			bundle.putDouble("latitude",
					loc.getLatitude());
			bundle.putDouble("longitude",
					loc.getLongitude());
		}

		return bundle;
	}

	public Date getLastLocationTimeStamp() {
		return LastLocationTimeStamp;
	}

	/**
	 * Rebuilds the region and language tables, stops any running bootstrap and relaunches the
	 * activity with the intent it was started with.
	 */
	private void restartActivity() {
		// restart the app with a new database on a locale change
		SamyDataManager.getDatabaseManager()
				.dropTablesForRegionOrLanguageChange();
		SamyDataManager.getDatabaseManager()
				.createTablesForRegionOrLanguageChange();
		stopService(new Intent(this.getApplicationContext(),
				BootstrapIntentService.class));
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Relays BootstrapIntentService broadcasts to the activity. Each handler calls abortBroadcast,
	 * which ends delivery of an ordered broadcast to other receivers.
	 */
	private class BootstrapReceiver extends SamyBroadcastReceiver {

		private SamyMainActivity mainActivity;

		public BootstrapReceiver(SamyMainActivity mainActivity) {
			super(BootstrapIntentService.class.getName());

			this.mainActivity = mainActivity;
		}

		@Override
		protected void onStarted(Context context, Intent intent) {
			abortBroadcast();
		}

		@Override
		protected void onProgress(Context context, Intent intent) {
			// The first progress broadcast closes the region-change dialog; a missing
			// PROGRESS_VALUE reads as 0.
			abortBroadcast();
			mainActivity.closeProgressDialog();
			Bundle extras = intent.getExtras();
			int progress = extras
					.getInt("com.daldeza.samy.extra.PROGRESS_VALUE");

			// added for progressbar
			mainActivity.updateProgressText(progress);
		}

		@Override
		protected void onRetry(Context context, Intent intent) {
			// Shows the retry text and resets the bar to 0.
			abortBroadcast();
			// retry
			mainActivity.updateProgressText(SamyMainActivity.RECONNECTING);
		}

		@Override
		protected void onComplete(Context context, Intent intent) {
			// startSamy runs before the flag is cleared, so it still sees changingRegionOrLanguage
			// and opens the companies list.
			abortBroadcast();
			mainActivity.startSamy();
			if (mainActivity.isChangingRegion()) {
				mainActivity.setChangingRegion(false);
				// the location client stays connected, so the companies are fetched again here
				mainActivity.startDownloadIntentService();
			}
		}

		@Override
		protected void onIncomplete(Context context, Intent intent) {
			abortBroadcast();
			Bundle extras = intent.getExtras();
			if (extras.get("com.daldeza.samy.extra.CONNECTION_ERROR") != null) {
				Toast.makeText(
						mainActivity.getApplicationContext(),
						getResources().getString(
								R.string.splash_error_internet),
						Toast.LENGTH_LONG).show();
				mainActivity.startSamy();
			} else if (extras.get("com.daldeza.samy.extra.ERROR") != null) {
				Exception ex = (Exception) extras
						.get("com.daldeza.samy.extra.ERROR");
				Log.e(TAG, "Stopping samy, Unable to start samy", ex);
				Toast.makeText(
						mainActivity.getApplicationContext(),
						getResources().getString(
								R.string.splash_error_internet),
						Toast.LENGTH_LONG).show();
				mainActivity.finish();
			}
		}

		@Override
		protected void onStopped(Context context, Intent intent) {
			abortBroadcast();
			mainActivity.closeProgressDialog();
		}
	}

	/**
	 * Shows whatever dialog was handed to setDialog; until then onCreateDialog returns null.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;

		public ErrorDialogFragment() {
			super();
		}

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	/**
	 * Returns true only when Play services reports SUCCESS; the manufacturer is logged on every
	 * call.
	 */
	public boolean servicesConnected(Boolean showDialog) {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		Log.i(TAG, "Manufacturer: " + Build.MANUFACTURER);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d(TAG, "Google Play Services is available");
			// Continue
			return true;
		} 
		// Google Play services was not available for some reason
		return false;
	}

	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		Log.d(TAG, "onConnectionFailed");
		if (connectionResult.hasResolution()) {
			try {

				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);

				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */

			} catch (IntentSender.SendIntentException e) {
				// Log the error
				Log.e(TAG, "Error:", e);
			}
		}

		// The download starts whether or not the failure was resolved, with location extras only
		// if a location is known.
		startDownloadIntentService();
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
	}

	/**
	 * Starts the company download on the application context; latitude and longitude are added
	 * only when a location is known, and any failure is logged.
	 */
	private void startDownloadIntentService() {
		try {
			Intent startDownloadIntent = new Intent(this.getApplicationContext(),DownloadCompanyDetailsIntentService.class);
			if (LastLocation != null) {
				startDownloadIntent.putExtra("latitude", LastLocation.getLatitude());                        
				startDownloadIntent.putExtra("longitude", LastLocation.getLongitude());
			}
			getApplicationContext().startService(startDownloadIntent);
		} catch (Exception ex) {
			Log.e(TAG, "Fatal error", ex);
		}
	}

	@Override
	public void onConnected(Bundle savedInstanceState) {
		Log.i(TAG, "onConnected");
		this.LastLocation = this.mLocationClient.getLastLocation();
		this.LastLocationTimeStamp = new Date();
		this.mLocationClient.requestLocationUpdates(LocationRequest.create(), listener);
		
		startDownloadIntentService();
	}

	/**
	 * Compares the installed versionCode with the version the server reports, fetched once on a
	 * background thread; each call returns the stored result until the number arrives.
	 */
	private boolean isNewerVersionAvailable() 
	{
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Evaluate the result
		if (status != ConnectionResult.SUCCESS) {
			// Without Play services no fetch is made and the stored result is returned.
			return newerVersionAvailable;
		} else {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				int code = pInfo.versionCode;
				// Used to determine if there is a new version
				if (serverVersionNumber == -1) {
					final Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							String url = "https://androidquery.appspot.com/api/market";
							java.net.URI uri = null;
							// The request times out after 15000 ms.
							RESTClient restClient = new RESTClient(15000);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("app",
									"com.daldeza.samy"));
							try {
								uri = RESTClient.BuildUri(url, params);
							} catch (URISyntaxException e) {
								Log.e(TAG, "Unable to build uri", e);
							}

							HttpResponse response;
							try {
								response = restClient.GETRequest(uri);
								if (response != null) {
									// Read callbackJson response
									HttpEntity entity = response.getEntity();
									InputStream is = entity.getContent();
									String callbackJson = SamyStringUtil
											.ConvertStreamToString(is);
									// The JSONP callback wrapper is stripped before the text is
									// parsed as JSON.
									callbackJson = SamyStringUtil
											.StripJSONPCallback(callbackJson);
									JSONObject jo = new JSONObject(callbackJson);
									String version = jo.getString("version");
									// Dots are removed, so "1.0.6" becomes 106, which is compared
									// with versionCode as a plain integer.
									version = version.replaceAll("\\.", "");
									serverVersionNumber = Integer
											.valueOf(version);
									Log.e(TAG, "ServerVersionNumber is: "
											+ serverVersionNumber);
								}
							} catch (Exception e) {
								Log.e(TAG,
										"Serious Error retrieving serverVersionNumber",
										e);
							}
						}
					});
					t.start();
					// Not waited for: the caller is usually the UI thread (onCreate, onResume), and
					// the request may take up to the RESTClient timeout of 15000 ms. Until it has
					// answered, serverVersionNumber stays -1 and the last result is returned.
					Log.e(TAG, "Thread is started");
				}
				if (serverVersionNumber == -1) {
					Log.e(TAG, "ServerVersionNumber is still -1");
					return newerVersionAvailable;
				} else {
					// A server number below the installed code means no newer version.
					if (serverVersionNumber < code) {
						newerVersionAvailable = false;
						return newerVersionAvailable;
					}
				}
				/*
				 * Force the users update if the diff in versionNumber is greater than 3 (0.0.3)
				 * ex server version 1.0.6 app version 1.0.2
				 */
				if (serverVersionNumber - code > 3) {
					// Example: server 106 and installed 102 differ by 4, which is over 3, so the
					// update is forced.
					forceUpdate = true;
				} else {
					forceUpdate = false;
				}

				newerVersionAvailable = false;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return newerVersionAvailable;
	}
}
