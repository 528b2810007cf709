package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldeza.samy.adapters.CompanyDetailsListAdapter;
import com.daldeza.samy.fragments.AbstractCompanyDetailsListFragment;
import com.daldeza.samy.fragments.CompanyServicesListFragment;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.CompanyDetailsListIntentService;
import com.daldeza.samy.service.LocationIntentService;
import com.daldeza.samy.util.SamyDataManager;
import com.google.gson.Gson;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.RatingService;

/** The Companies and My companies lists and a company's services screen, run from the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CompaniesTest {

	private AppHarness harness;
	private SamyMainActivity activity;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness(RuntimeEnvironment.getApplication());
		// the device stands in Basel: Quickfix has a branch there, Threadline (Bern) is nearer than Bean Corner (Zurich)
		Location basel = new Location(LocationManager.GPS_PROVIDER);
		basel.setLatitude(47.5596);
		basel.setLongitude(7.5886);
		// The location is set before launch because every expected order and distance in this
		// class is measured from Basel; launching first would sort the first list from wherever
		// the device stood.
		shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(basel);
		activity = harness.launch();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Companies: the region's companies with logo, subline and offers; the filter menu and the chosen categories limit them. */
	@Test
	public void companiesListsTheRegionsCompaniesLimitedByFilterAndCategories() throws Exception {
		// Sorted by distance from Basel: Quickfix's branch there comes first, then Threadline in
		// Bern, then Bean Corner in Zurich.
		assertEquals(Arrays.asList("Quickfix", "Threadline", "Bean Corner"), rows());
		View bean = row(2);
		assertEquals("Coffee & bakery", text(bean, R.id.subtitle));
		assertEquals("2 offers", text(bean, R.id.offer_text));
		assertNotNull(((ImageView) bean.findViewById(R.id.tinyLogo)).getDrawable());

		// Quickfix has no offers, so only it drops out, and the other two keep their distance
		// order.
		option("With offers"); // keeps the sort by distance
		assertEquals(Arrays.asList("Threadline", "Bean Corner"), rows());
		option("All");
		assertEquals(3, rows().size());

		// Tapping Fashion among the chosen categories takes it out, so Threadline no longer shows
		// in Companies.
		harness.menu("Categories");
		tap("Fashion");
		harness.menu("Companies");
		assertEquals(Arrays.asList("Quickfix", "Bean Corner"), rows());
	}

	/** The search field narrows the list with each letter typed, on title or subline; another menu item ends the search. */
	@Test
	public void searchNarrowsTheListAsTextIsTyped() throws Exception {
		MenuItem search = item(activity.getString(R.string.search_label));
		search.expandActionView();
		EditText field = (EditText) search.getActionView();
		// Matching ignores case: "R" then "e" matches "thREadline" and "REpairs" in Quickfix's
		// subline, but not "Coffee & bakery".
		field.append("R");
		field.append("e"); // "Threadline", "Phone and bike repairs"; not "Coffee & bakery"
		assertEquals(Arrays.asList("Threadline", "Quickfix"), rows());
		// "ReP" is now only in "repairs".
		field.append("P");
		assertEquals(Arrays.asList("Quickfix"), rows());
		// With no match, the list holds one placeholder row with the no-results text rather than
		// no rows at all.
		field.append("x");
		assertEquals(Arrays.asList(activity.getString(R.string.no_search_results)), rows());

		// Choosing another menu item ends the search, so all three companies come back, now sorted
		// by name.
		option("By name");
		assertEquals(Arrays.asList("Bean Corner", "Quickfix", "Threadline"), rows());
	}

	/** Sort by distance orders by the nearest branch to the last location, also after another sort. */
	@Test
	public void sortByDistanceUsesTheLastLocation() throws Exception {
		option("By name");
		assertEquals(Arrays.asList("Bean Corner", "Quickfix", "Threadline"), rows());

		option("By distance");
		assertEquals(Arrays.asList("Quickfix", "Threadline", "Bean Corner"), rows());
		// The sort items behave as one group: checking one clears the other.
		assertTrue(item("By distance").isChecked() && !item("By name").isChecked());
	}

	/** A new device location while the list shows: the rows measure their distances from there, in the same order. */
	@Test
	public void distancesFollowTheDevicesLocation() throws Exception {
		assertEquals(Arrays.asList("Quickfix", "Threadline", "Bean Corner"), rows());
		// Under one kilometre the distance shows in metres with one decimal and " m"; above that
		// it shows in kilometres with " KM".
		assertEquals(Arrays.asList("237.2 m", "68.8 KM", "74.3 KM"), distances());

		Location bern = new Location(LocationManager.GPS_PROVIDER);
		bern.setLatitude(46.9470);
		bern.setLongitude(7.4440);
		shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bern);
		// The new location reaches the list only once the location service has run.
		harness.runServices();
		// The order is kept even though Threadline is now the nearest; only the distance texts are
		// measured again.
		assertEquals(Arrays.asList("Quickfix", "Threadline", "Bean Corner"), rows());
		assertEquals(Arrays.asList("68.8 KM", "281.0 m", "95.7 KM"), distances());
	}

	/** My companies: none gives the empty row; a company added (here through the Cards row's question) then shows alone. */
	@Test
	public void myCompaniesShowsOnlyAddedCompanies() throws Exception {
		// Bean Corner, company 1, starts in My Samy, so it is taken out first for My companies to
		// start empty.
		CompanyDetails bean = SamyDataManager.getDatabaseManager().getCompanyDetailsById(1); // in My Samy by its server settings
		bean.setMySamy(false);
		SamyDataManager.getDatabaseManager().updateCompanyDetailsNotChildren(bean);

		harness.menu("My companies");
		assertEquals("MyCompaniesListFragment", shown());
		assertEquals(activity.getString(R.string.menu_my_companies), activity.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList(activity.getString(R.string.no_companies)), rows());

		harness.menu("Companies");
		tap("Quickfix");
		tap(activity.getString(R.string.cards));
		// Opening Cards for a company not in My Samy asks first to add it.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.add_to_my_samy_alert_msg, "Quickfix"), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the opt-in the positive button starts; only then does the Cards screen open.
		harness.runServices();
		assertEquals("MembershipCardFragment", shown());

		harness.menu("My companies");
		assertEquals(Arrays.asList("Quickfix"), rows());
	}

	/** My companies, select all: a company then unchecked stays unchecked when its row is bound again, and stays in My Samy. */
	@Test
	public void aCompanyUncheckedAfterSelectAllIsKept() throws Exception {
		CompanyDetails threadline = SamyDataManager.getDatabaseManager().getCompanyDetailsById(2);
		threadline.setMySamy(true);
		SamyDataManager.getDatabaseManager().updateCompanyDetailsNotChildren(threadline);
		harness.menu("My companies");
		assertEquals(Arrays.asList("Threadline", "Bean Corner"), rows());
		// A long press puts the list into selection mode, so the rows show their checkboxes.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		CompanyDetailsListAdapter mine = (CompanyDetailsListAdapter) list().getAdapter();
		mine.selectAllCheckboxes();

		View bean = row(1);
		CheckBox box = (CheckBox) bean.findViewById(R.id.checkbox);
		box.performClick();
		// Binding the same row view again checks that the adapter keeps the user's uncheck over
		// the select-all.
		mine.getView(1, bean, list()); // scrolled out of view and back
		assertFalse(box.isChecked());
		// Only the rows still checked, here Threadline, are taken out of My Samy.
		mine.removeFromMyCompanies();
		assertEquals(Arrays.asList("Bean Corner"), rows());
	}

	/** A company's services: header and rows; "add to My Samy" adds it, then Messages opens without asking; each row opens its screen. */
	@Test
	public void companyServicesShowRowsAndAddToMySamy() throws Exception {
		tap("Threadline");
		harness.back();
		// a second visit within five minutes fetches nothing, so only the list's own adapter keeps the rows
		tap("Threadline");
		View header = harness.shown(R.id.content_frame).getView();
		assertEquals("Fashion for all seasons", text(header, R.id.subtitle));
		assertNotNull(((ImageView) header.findViewById(R.id.headerBarLogo)).getDrawable());
		assertEquals(Arrays.asList("Offers", "Messages", "Around me", "Size guide", "Contact", "Rate Threadline"), rows());
		// Row 1 is Messages; its badge counts one message.
		assertEquals("1", text(row(1), R.id.badge_text));

		header.findViewById(R.id.add_to_samy).performClick();
		harness.runServices();
		assertEquals(View.GONE, header.findViewById(R.id.add_to_samy).getVisibility());
		assertEquals(View.VISIBLE, header.findViewById(R.id.added_to_samy).getVisibility());
		// The server must have recorded an OptIn for detail 2, Threadline.
		assertTrue(harness.server.getInteractions().stream()
				.anyMatch(i -> "OptIn".equals(i.get("Type").getAsString()) && i.get("DetailId").getAsInt() == 2));

		// Messages first: the Offers row reads the company again itself
		String[] rows = { "Messages", "Offers", "Around me", "Size guide", "Contact", "Rate Threadline" };
		String[] screens = { "NewMessageListFragment", "OfferListFragment", "AroundMeListFragment", "MenuServiceItemWebFragment",
				"ContactFragment", "RatingFeedbackFragment" };
		// Cleared so that any dialog a row opens would show up; none should, since Threadline is
		// now in My Samy.
		ShadowDialog.reset();
		for (int i = 0; i < rows.length; i++) {
			tap(rows[i]);
			assertNull(ShadowDialog.getLatestDialog());
			assertEquals(screens[i], shown());
			// Index 3 is Size guide, whose web page loads the company's menu page from the server.
			if (i == 3) {
				WebView page = find(harness.shown(R.id.content_frame).getView(), WebView.class);
				assertEquals(harness.server.url() + "/page/menu/32", shadowOf(page).getLastLoadedUrl());
			}
			harness.back();
		}

		harness.menu("My companies");
		// Threadline, just added, now shows next to Bean Corner.
		assertEquals(Arrays.asList("Threadline", "Bean Corner"), rows());
	}

	/** A company's services list stays drawn when refreshes bring a row it did not have (here a rating). */
	@Test
	public void servicesListTakesARowThatARefreshBrings() throws Exception {
		tap("Quickfix");
		assertEquals(Arrays.asList("Cards", "Offers", "Messages", "Around me", "Contact"), rows());
		CompanyDetails quickfix = SamyDataManager.getDatabaseManager().getCompanyDetailsById(3);
		quickfix.setRatingService(new Gson().fromJson("{\"Title\":\"Rate Quickfix\",\"Url\":\"/rate/3\"}", RatingService.class));
		// This update stores the company with its children, unlike
		// updateCompanyDetailsNotChildren, so the rating service is saved too.
		SamyDataManager.getDatabaseManager().updateCompanyDetails(quickfix);
		// Two refreshes in a row; the list must stay drawn through the second as well.
		for (int refresh = 0; refresh < 2; refresh++) {
			SamyLoaderManager.getInstance(activity).notifyDataChangedOnAll(getClass());
			AppHarness.settleLoads(20);
		}
		assertEquals(Arrays.asList("Cards", "Offers", "Messages", "Around me", "Contact", "Rate Quickfix"), rows());
		// Counts the views actually laid out, not only the adapter's rows, so a list left undrawn
		// would fail here.
		assertEquals(6, list().getChildCount());
	}

	/** Back returns to the screen before: web page to services (action bar back), services to either list, My companies to Companies. */
	@Test
	public void backReturnsToTheScreenBefore() throws Exception {
		Fragment companies = harness.shown(R.id.content_frame);
		tap("Bean Corner");
		Fragment services = harness.shown(R.id.content_frame);
		// Bean Corner's Menu row opens a web page that hides the action bar.
		tap("Menu");
		assertFalse(activity.getSupportActionBar().isShowing());

		harness.back();
		assertSame(services, harness.shown(R.id.content_frame));
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("Company - Bean Corner", activity.getSupportActionBar().getTitle());
		harness.back();
		assertSame(companies, harness.shown(R.id.content_frame));
		assertEquals(Arrays.asList("Quickfix", "Threadline", "Bean Corner"), rows());

		harness.menu("My companies");
		Fragment mine = harness.shown(R.id.content_frame);
		tap("Bean Corner");
		assertEquals("CompanyServicesListFragment", shown());
		harness.back();
		assertSame(mine, harness.shown(R.id.content_frame));
		assertEquals(Arrays.asList("Bean Corner"), rows());
		harness.back();
		// Back from My companies leads to the Companies list, not out of the app.
		assertEquals("CompanyDetailsListFragment", shown());
	}

	/** A resume while the list's services run keeps one receiver of each, and the pause leaves none behind. */
	@Test
	public void resumeWhileTheListsServicesRunKeepsOneReceiverOfEach() throws Exception {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> service : new Class<?>[] { CompanyDetailsListIntentService.class, LocationIntentService.class }) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(activity, service);
			running.add(info);
		}
		// Both services are reported as running, so the resume takes the path that registers the
		// list's receivers while they work.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);

		harness.controller.pause().resume();
		// Exactly one receiver of each after pause and resume, with no duplicate.
		assertEquals("[LocalReceiver, LocationReceiver]", listReceivers());
		harness.controller.pause();
		assertEquals("[]", listReceivers());
		harness.controller.resume();
	}

	/** Services still being fetched while the screen is paused and resumed reach it: their cache time is kept. */
	@Test
	public void companyServicesFetchedAcrossAPauseAreKept() throws Exception {
		int at = rows().indexOf("Threadline");
		// The row is clicked directly, and only the main looper is idled, so the company's
		// services are still being fetched when the pause comes.
		list().performItemClick(row(at), at, at);
		shadowOf(Looper.getMainLooper()).idle();
		harness.controller.pause().resume();
		harness.runServices();
		// A cache timestamp shows that the fetched services were stored despite the pause.
		assertNotNull(SamyDataManager.getDatabaseManager().getCompanyDetailsById(2).getCacheTimeStamp());
	}

	/** A services screen given no company id opens with no rows. */
	@Test
	public void companyServicesWithoutACompanyOpenEmpty() throws Exception {
		// An empty bundle carries no company id.
		activity.switchContent(activity.currentMenu, CompanyServicesListFragment.newInstance(new Bundle()), true);
		harness.runServices();
		assertEquals("CompanyServicesListFragment", shown());
		assertEquals(0, list().getCount());
	}

	/** Back on a company's page where a link was followed goes back in the page, and the key goes no further. */
	@Test
	public void backOnAPageGoesBackInItsHistoryFirst() throws Exception {
		tap("Bean Corner");
		tap("Menu");
		Fragment page = harness.shown(R.id.content_frame);
		WebView web = find(page.getView(), WebView.class);
		shadowOf(web).pushEntryToHistory(harness.server.url() + "/page/menu/32");
		shadowOf(web).pushEntryToHistory(harness.server.url() + "/page/menu/32#drinks");
		// the WebView hands its keys to its key listener, the page
		assertTrue(((View.OnKeyListener) page).onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// One step back in the page's two-entry history.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	private void tap(String row) throws Exception {
		harness.tap(list(), rows().indexOf(row));
	}

	/** The lists' loaders load on a worker thread: waits (at most 5 s) until each started one has delivered. */
	private void settle() throws Exception {
		// At most 500 rounds of 10 ms, so 5 s; after that it returns without failing, and the
		// assertions that follow report.
		for (int i = 0; i < 500 && activity.getSupportLoaderManager().hasRunningLoaders(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String shown() {
		return harness.shown(R.id.content_frame).getClass().getSimpleName();
	}

	private ListView list() {
		return ((ListFragment) harness.shown(R.id.content_frame)).getListView();
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/** The title of each row of the list shown (company, service or category), or the text of its placeholder row. */
	private List<String> rows() throws Exception {
		settle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = row(i);
			TextView title = (TextView) row.findViewById(R.id.title);
			if (title == null)
				title = (TextView) row.findViewById(row.findViewById(R.id.loadingText) != null ? R.id.loadingText : R.id.category_name);
			rows.add(title.getText().toString());
		}
		return rows;
	}

	private List<String> distances() throws Exception {
		List<String> distances = new ArrayList<String>();
		for (int i = 0; i < rows().size(); i++)
			distances.add(text(row(i), R.id.distance));
		return distances;
	}

	/** The simple names of the company list's registered receivers. */
	private String listReceivers() {
		List<String> names = new ArrayList<String>();
		// Only receivers declared inside the company list fragment count; others the app registers
		// are ignored.
		for (ShadowApplication.Wrapper w : shadowOf(harness.app).getRegisteredReceivers())
			if (w.broadcastReceiver.getClass().getEnclosingClass() == AbstractCompanyDetailsListFragment.class)
				names.add(w.broadcastReceiver.getClass().getSimpleName());
		return names.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The options item with this title, in the action bar or in one of its submenus. */
	private MenuItem item(String title) {
		// Idles first so that a menu invalidated by the last action is built again before it is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle()))
				return item;
			// Submenus are searched one level deep only.
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (title.equals(item.getSubMenu().getItem(j).getTitle()))
					return item.getSubMenu().getItem(j);
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps an options item, then runs what that starts. */
	private void option(String title) throws Exception {
		// Goes through the activity the way the options panel would, rather than clicking the
		// item.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(title));
		harness.runServices();
	}

	/**
	 * Depth first, returning the first view of the type, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
