/*
 * Drives the settings side of the app through the real main activity under Robolectric: the
 * category list and its adapter, the settings rows and what each opens, region and language
 * changes that rebuild data from the harness's server, the feedback and help form, and the debug
 * screen for tester ids and switching server. Each test launches a fresh AppHarness and keeps its
 * activity. Work the app hands to plain threads is awaited with inThreads. Lists are compared as
 * one string built by titles, and shows retries that comparison until the loaders have delivered.
 */
package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldeza.samy.adapters.CategoryListAdapter;
import com.daldeza.samy.fragments.DebugSettingsFragment;
import com.daldeza.samy.fragments.SimpleWebContentFragment;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.DownloadCompanyDetailsIntentService;
import com.daldeza.samy.service.DownloadVoucherDetailsIntentService;
import com.daldeza.samy.uidata.DebugListItemInterface;
import com.daldeza.samy.uidata.SettingsItem;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.eldavan.webservice.Category;
import net.eldavan.webservice.Region;

/** Categories, settings, region and language change, help and feedback, debug settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AppHarness harness;
	private SamyMainActivity activity;
	/**
	 * Taken when JUnit builds the test object, before any test changes the default, so tearDown
	 * can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness(RuntimeEnvironment.getApplication());
		activity = harness.launch();
	}

	@After
	public void tearDown() {
		// The language tests change the default Locale for the whole process; without this, later
		// tests would start in German.
		Locale.setDefault(locale);
		harness.stop();
	}

	@Test
	public void categoryChoiceLimitsTheCompanies() throws Exception {
		harness.menu("Categories");
		shows("[Books & leisure, Fashion, Food & drink, Services]");
		// Row 1 is Fashion; unticking it and saving drops Threadline from the companies list, as
		// the final check shows.
		list().getAdapter().getView(1, null, list()).findViewById(R.id.category_checkbox).performClick();
		// The categories_save toast checked next is what shows this menu click saved the choice.
		shadowOf(activity).clickMenuItem(13);
		assertEquals(activity.getString(R.string.categories_save), ShadowToast.getTextOfLatestToast());

		harness.menu("Companies");
		shows("[Bean Corner, Quickfix]");
	}

	/** After a reload that brings a category, a tap on another row counts, and the new one is bound with its stored choice. */
	@Test
	public void aCategoryNewToAReloadIsBoundAndTapsStillWork() throws Exception {
		harness.menu("Categories");
		shows("[Books & leisure, Fashion, Food & drink, Services]");
		Category art = new Category();
		art.setId(7);
		art.setType(Category.TYPE_COMPANY);
		art.setTitle("Art");
		art.setSelected(true);
		SamyDataManager.getDatabaseManager().updateCategory(art);
		// Only the category list's loader is told, so only that list reloads; Art, id 7, sorts
		// first and pushes every other row down by one.
		SamyLoaderManager.getInstance(activity).notifyDataChanged(SamyLoaderConstants.LOADER_COMPANY_CATEGORY_LIST, getClass());
		shows("[Art, Books & leisure, Fashion, Food & drink, Services]");
		// After the insert, row 2 is Fashion, so the tap must reach the reloaded item: Fashion
		// ends unticked, while Art at row 0 keeps the selected flag it was stored with.
		harness.tap(list(), 2);
		assertFalse(checkbox(2).isChecked());
		assertTrue(checkbox(0).isChecked());
	}

	/** Filtered, then sorted: the sort and a cleared filter show every category. */
	@Test
	public void aSortAfterAFilterKeepsEveryCategory() throws Exception {
		harness.menu("Categories");
		shows("[Books & leisure, Fashion, Food & drink, Services]");
		CategoryListAdapter categories = (CategoryListAdapter) list().getAdapter();
		// "oo" matches only Books & leisure and Food & drink; Fashion and Services drop out.
		categories.getFilter().filter("oo");
		shows("[Books & leisure, Food & drink]");
		// The expected rows show that true sorts in descending order and that the sort covers all
		// four categories, not just the two left by the filter.
		categories.sortByName(true);
		shows("[Services, Food & drink, Fashion, Books & leisure]");
		categories.getFilter().filter(null);
		shows("[Services, Food & drink, Fashion, Books & leisure]");
	}

	@Test
	public void settingsShowTheRegionAndOpenEachRow() throws Exception {
		harness.menu("Settings");
		// The region row's title and region are joined by titles as "Region: Switzerland".
		shows("[" + activity.getString(R.string.build_version, "1") + ", Region: Switzerland, Feedback & help, About us, Terms of use, Legal notices]");

		harness.tap(list(), 1);
		AlertDialog regions = ShadowAlertDialog.getLatestAlertDialog();
		// Two regions are offered; position 0, Switzerland, is ticked as the active one.
		assertEquals(2, regions.getListView().getCount());
		assertEquals(0, regions.getListView().getCheckedItemPosition());

		// Legal notices opens a dialog rather than a fragment, so it is tapped outside the loop;
		// opened[1] stays null because row 1 opens the region dialog.
		harness.tap(list(), 5);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String[] opened = new String[5];
		for (int row : new int[] { 0, 2, 3, 4 }) {
			harness.tap(list(), row);
			Fragment shown = harness.shown(R.id.content_frame);
			// Web rows are told apart by the URI they were given; every other row by its
			// fragment's class.
			opened[row] = shown instanceof SimpleWebContentFragment ? shown.getArguments().getString(SimpleWebContentFragment.class.getName() + ".extra.URI")
					: shown.getClass().getSimpleName();
			harness.back();
		}
		// Both web pages carry the app's locale in their address.
		assertEquals("[DebugSettingsFragment, null, FeedbackHelpFragment, https://info.example/?page=about-us-clean&locale=en_CH,"
				+ " https://info.example/?page=terms-of-use-clean&locale=en_CH]", Arrays.toString(opened));
	}

	@Test
	public void regionChangeRebuildsTheDataForTheNewRegion() throws Exception {
		chooseRegion("United Kingdom");
		TextView splash = (TextView) activity.findViewById(R.id.splashInfoText);
		// Runs the services the region change started; the splash text is read after them.
		harness.runServices();

		assertEquals(activity.getString(R.string.splash_getting_offers), splash.getText().toString());
		// The server's user moves from region 2, as the refusal test shows, to 5.
		assertEquals(5, user().get("RegionId").getAsInt());
		shows("[Harbour Books]");
		assertEquals("United Kingdom", SamyDataManager.getDatabaseManager().getActiveRegion().getTitle());
	}

	@Test
	public void regionRefusedByTheServerKeepsTheOldRegion() throws Exception {
		// A region the app still lists but the server has withdrawn.
		SamyDataManager.getDatabaseManager().updateRegion(new Gson().fromJson("{\"Id\":9,\"Revision\":1,\"Title\":\"Atlantis\",\"DistanceUnit\":\"KM\"}", Region.class), false);
		chooseRegion("Atlantis");

		assertEquals(activity.getString(R.string.set_region_error), ShadowToast.getTextOfLatestToast());
		// The refusal leaves the server's user in region 2 and the local active region unchanged.
		assertEquals(2, user().get("RegionId").getAsInt());
		assertEquals("Switzerland", SamyDataManager.getDatabaseManager().getActiveRegion().getTitle());
		shows("[" + activity.getString(R.string.build_version, "1") + ", Region: Switzerland, Feedback & help, About us, Terms of use, Legal notices]");
	}

	@Test
	public void languageChangeRebuildsTheDataAndALocaleChangeRestarts() throws Exception {
		Locale.setDefault(Locale.GERMAN);
		// Resuming under a new default Locale sets off the language change; inThreads waits for
		// the threads it starts.
		inThreads(() -> harness.controller.pause().resume());
		harness.runServices();

		assertEquals("DE", user().get("LanguageCode").getAsString());
		shows("[Threadline, Bean Corner, Quickfix]");
		// A second resume under the same locale must start no further service.
		harness.controller.pause().resume();
		assertEquals(null, shadowOf(harness.app).peekNextStartedService());
		// The server keeps the code upper case, the local user lower case.
		assertEquals("de", SamyDataManager.getDatabaseManager().getEndUserDetails().getLanguageCode());

		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(Locale.FRENCH);
		// A changed configuration locale makes the activity finish and queue an intent to start
		// itself again.
		harness.controller.configurationChange(config);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(harness.app).getNextStartedActivity();
		assertEquals(SamyMainActivity.class.getName(), restart.getComponent().getClassName());
		harness.controller.pause().stop().destroy();
		// The old controller is torn down and the harness's controller replaced, so runServices
		// and tearDown act on the restarted activity.
		harness.controller = Robolectric.buildActivity(SamyMainActivity.class, restart).setup();
		harness.runServices();
		shows("[Threadline, Bean Corner, Quickfix]");
	}

	/** The wait for both running downloads, after a language change, is off the main thread: the screen comes back at once. */
	@Test
	public void languageChangeWhileBothDownloadsRunDoesNotHoldTheScreen() throws Exception {
		ShadowActivityManager manager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
		List<RunningServiceInfo> running = new ArrayList<RunningServiceInfo>();
		// Both download services are reported as running, so the language change has downloads to
		// wait for.
		for (Class<?> download : new Class<?>[] { DownloadCompanyDetailsIntentService.class, DownloadVoucherDetailsIntentService.class }) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(activity, download);
			running.add(info);
		}
		manager.setServices(running);
		Locale.setDefault(Locale.GERMAN);
		// An array lets the lambda hand the elapsed milliseconds back out.
		long[] resumed = new long[1];
		inThreads(() -> {
			long start = System.nanoTime();
			harness.controller.pause().resume();
			resumed[0] = (System.nanoTime() - start) / 1000000;
			// Emptying the running list lets the background wait end, so the joins in inThreads
			// return.
			manager.setServices(new ArrayList<RunningServiceInfo>());
		});
		// Under 3000 ms means the resume came back before the downloads were reported finished.
		assertTrue(resumed[0] + " ms", resumed[0] < 3000);
		harness.runServices();
		assertEquals("DE", user().get("LanguageCode").getAsString());
	}

	@Test
	public void helpIsSentAndTheEmptyFormComesBackAfterFiveSeconds() throws Exception {
		View view = openFeedback();
		((Spinner) view.findViewById(R.id.feedback_help_spinner)).setSelection(1);
		// Idling delivers the spinner's selection to its listener before the form is filled.
		shadowOf(Looper.getMainLooper()).idle();
		type(view, R.id.email, "ann@example.com");
		type(view, R.id.help_message_text, "How do I join?");
		shadowOf(activity).clickMenuItem(1);
		TextView reply = (TextView) view.findViewById(R.id.feedback_help_response);
		// settle does not assert; the checks that follow do.
		settle(() -> reply.getVisibility() == View.VISIBLE);

		assertEquals(activity.getString(R.string.support_thank_you), reply.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.help_message_text).getVisibility());
		assertEquals("Help,android,en_US", harness.server.getHelpPosts().get(0).get("tags"));
		assertEquals("How do I join?", harness.server.getHelpPosts().get(0).get("message"));

		// Moves the main looper's clock forward five seconds, running the delayed reset of the
		// form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, reply.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.help_message_text).getVisibility());
		assertEquals("", ((TextView) view.findViewById(R.id.help_message_text)).getText().toString());
	}

	@Test
	public void feedbackFormRefusesAnEmptyMessageOrABadAddress() throws Exception {
		View view = openFeedback();
		type(view, R.id.email, "ann@example.com");
		// An address but no message gives provide_all_fields.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(activity.getString(R.string.provide_all_fields), ShadowToast.getTextOfLatestToast());

		// An address with no @ gives invalid_email, and nothing reaches the server.
		type(view, R.id.email, "ann.example.com");
		type(view, R.id.help_message_text, "Nice app");
		shadowOf(activity).clickMenuItem(1);
		assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		assertEquals(0, harness.server.getHelpPosts().size());
		assertEquals(View.VISIBLE, view.findViewById(R.id.help_message_text).getVisibility());
	}

	@Test
	public void debugSettingsAddAndRemoveTesterIdsAndSwitchServer() throws Exception {
		harness.menu("Settings");
		harness.tap(list(), 0);
		View view = harness.shown(R.id.content_frame).getView();
		assertEquals(user().get("Id").getAsString(), ((TextView) view.findViewById(R.id.uuid)).getText().toString());
		assertEquals(harness.server.url().substring(7), ((TextView) view.findViewById(R.id.serverName)).getText().toString());

		for (String id : new String[] { "abc", "def" }) {
			type(view, R.id.addTestIdValue, id);
			// Each add calls the server on a plain thread; inThreads waits for it before the next
			// id.
			inThreads(() -> view.findViewById(R.id.actionButton).performClick());
		}
		shows("[abc, def]");
		assertEquals("[\"abc\",\"def\"]", user().get("TesterIds").toString());

		// Tapping a tester row asks to remove it; OK removes "abc" locally and on the server.
		harness.tap(list(), 0);
		inThreads(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		shows("[def]");
		assertEquals("[\"def\"]", user().get("TesterIds").toString());

		// This id switches the app to MARKETING_SERVER instead of being added, and the local end
		// user is cleared.
		type(view, R.id.addTestIdValue, "gnitekram");
		inThreads(() -> view.findViewById(R.id.actionButton).performClick());
		assertEquals(Sync2Manager.MARKETING_SERVER, ShadowToast.getTextOfLatestToast());
		assertEquals(Sync2Manager.MARKETING_SERVER, Sync2Manager.getServer(activity));
		assertEquals(null, SamyDataManager.getDatabaseManager().getEndUserDetails());
		// The marketing server is played by the stand-in.
		Sync2Manager.setServer(activity, harness.server.url(), true);
		harness.runServices();
		shows("[Threadline, Bean Corner, Quickfix]");
		harness.menu("Settings");
		harness.tap(list(), 0);
		shows("[def]");
	}

	/** A tester id whose answer comes once the screen is left is kept; a call failing after that gives the error message. */
	@Test
	public void debugSettingsLeftBeforeTheServerAnswers() throws Exception {
		harness.menu("Settings");
		harness.tap(list(), 0);
		DebugSettingsFragment debug = (DebugSettingsFragment) harness.shown(R.id.content_frame);
		type(debug.getView(), R.id.addTestIdValue, "abc");
		inThreads(() -> {
			// The click, the back press and the idle all run while the server's monitor is held,
			// so the fragment is already off screen when the answer arrives.
			synchronized (harness.server) { // the server answers once the user has gone back
				debug.getView().findViewById(R.id.actionButton).performClick();
				activity.onBackPressed();
				shadowOf(Looper.getMainLooper()).idle();
			}
		});
		assertEquals("[\"abc\"]", user().get("TesterIds").toString());
		harness.server.stop();
		// Called directly on the fragment after it has left the screen, with the server stopped,
		// it returns the error text.
		assertEquals(activity.getString(R.string.sending_info_to_server_error), debug.addTestId());
	}

	private View openFeedback() throws Exception {
		harness.menu("Settings");
		harness.tap(list(), 2);
		return harness.shown(R.id.content_frame).getView();
	}

	/** Settings, the region row, the region with the given title, OK; then what the app's thread starts. */
	private void chooseRegion(String title) throws Exception {
		harness.menu("Settings");
		harness.tap(list(), 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView regions = dialog.getListView();
		// Clicks the row whose item equals the title; if none matches, the dialog keeps its
		// current choice.
		for (int i = 0; i < regions.getCount(); i++)
			if (title.equals(regions.getItemAtPosition(i)))
				regions.performItemClick(regions.getAdapter().getView(i, null, regions), i, i);
		// The OK click is posted through the main looper, which inThreads idles.
		inThreads(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	/**
	 * Runs the action and what it posts (a dialog button's click comes through the main looper),
	 * then waits for the plain threads it started and idles the main looper.
	 */
	private void inThreads(Runnable action) throws Exception {
		// The threads alive before the action, so the ones it starts can be told apart.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only new threads named "Thread-...", the name a plain new Thread gets by default, are
		// joined, for up to 20 s each.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	private static void settle(BooleanSupplier condition) throws Exception {
		// At most 200 rounds of 50 ms, so 10 s.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The list on screen has the given rows, once the loaders have delivered (10 s at most). */
	private void shows(String rows) throws Exception {
		settle(() -> titles(list().getAdapter()).equals(rows));
		// Asserting after settle reports both lists if they never matched.
		assertEquals(rows, titles(list().getAdapter()));
	}

	private static void type(View form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	private JsonObject user() {
		return harness.server.getUsers().get(0);
	}

	private ListView list() {
		return ((ListFragment) harness.shown(R.id.content_frame)).getListView();
	}

	private CheckBox checkbox(int row) {
		return (CheckBox) list().getAdapter().getView(row, null, list()).findViewById(R.id.category_checkbox);
	}

	private static String titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Settings rows give their title plus ": region" when the region is not empty,
			// categories their title, debug rows their tester id; anything else the text before
			// its first comma.
			titles.add(item instanceof SettingsItem ? ((SettingsItem) item).getTitle() + (((SettingsItem) item).getRegion().isEmpty() ? "" : ": " + ((SettingsItem) item).getRegion())
					: item instanceof Category ? ((Category) item).getTitle()
					: item instanceof DebugListItemInterface ? ((DebugListItemInterface) item).getTestId() : String.valueOf(item).split(",")[0]);
		}
		return titles.toString();
	}
}
