package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daldeza.samy.fragments.AroundMeBlackBerryFragment;
import com.daldeza.samy.fragments.AroundMeFragment;
import com.daldeza.samy.fragments.ContactFragment;
import com.daldeza.samy.fragments.SimpleWebContentFragment;
import com.daldeza.samy.uidata.CompanyServiceItemInterface;
import com.daldeza.samy.uidata.ContactClickableItem;
import com.daldeza.samy.uidata.ContactListItemInterface;
import com.daldeza.samy.util.SamyDataManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;

/** Around me (list, BlackBerry map, Google map), contact and rating, run from the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AroundMeContactRatingTest {

	private AppHarness harness;

	/** The device stands in Winterthur, 300 m from Bean Corner Winterthur and 19 km from its Zürich branch. */
	@Before
	public void setUp() throws Exception {
		// The location is set before any test launches, so the app finds it from the start.
		harness = new AppHarness(RuntimeEnvironment.getApplication());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.50);
		here.setLongitude(8.72);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The server sends the Zürich branch first; the list puts the nearest first, with its distance in the region's unit. */
	@Test
	public void aroundMeListSortsBranchesByDistance() throws Exception {
		harness.launch();
		tapRow("Bean Corner");
		tapRow("Around me");
		ListView list = list();
		// The sort puts Winterthur first though the server sends Hauptbahnhof first; metres below
		// 1 km, KM above.
		assertEquals("[Bean Corner Winterthur 309.8 m, Bean Corner Hauptbahnhof 19.2 KM]", each(list.getCount(), i -> {
			View row = list.getAdapter().getView(i, null, list);
			return ((TextView) row.findViewById(R.id.name_value)).getText() + " " + ((TextView) row.findViewById(R.id.location_value)).getText();
		}));
	}

	/** Call, directions and website of a branch row; info opens that branch's contact screen. */
	@Test
	public void aroundMeListRowButtonsCallDirectBrowseAndOpenContact() throws Exception {
		harness.launch();
		tapRow("Bean Corner");
		tapRow("Around me");
		// Position 1 is Hauptbahnhof once the list is sorted nearest first.
		press(1, R.id.call_button);
		assertEquals(Intent.ACTION_DIAL + " tel:+41 44 000 00 11", started());
		press(1, R.id.direction_button);
		// The start is the device's position (47.50 prints as 47.5); the destination is the
		// branch's address as stored, newline included.
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=47.5,8.72&daddr=Bahnhofplatz 1\n8001 Zürich", started());
		press(1, R.id.website_button);
		assertEquals("http://beancorner.example", webUrl());
		harness.back();
		press(1, R.id.info_button);
		assertEquals("[Address: Bahnhofplatz 1<br>8001 Zürich, phone: +41 44 000 00 11, email: hb@beancorner.example, website: http://beancorner.example]", contactRows());

		harness.back(); // and from south of the equator
		Location capeTown = new Location(LocationManager.GPS_PROVIDER);
		capeTown.setLatitude(-33.92);
		capeTown.setLongitude(18.42);
		shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(capeTown);
		// Idles the main looper, so the new location reaches the list before the next press.
		harness.runServices();
		press(0, R.id.direction_button);
		// A negative latitude must keep its sign in saddr.
		assertTrue(started().startsWith(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=-33.92,18.42&daddr="));
	}

	/** A branch that has no address shows none, also in a row that showed another branch's, and its directions start nothing. */
	@Test
	public void aBranchWithoutAnAddressShowsNoneAndStartsNoDirections() throws Exception {
		harness.launch();
		tapRow("Bean Corner");
		// Stored again without address fields; the company is set so the branch stays under
		// company 1.
		Branch winterthur = new Gson().fromJson("{\"Id\":12,\"Name\":\"Bean Corner Winterthur\",\"Latitude\":47.4997,\"Longitude\":8.7241}", Branch.class);
		winterthur.setCompanyDetails(SamyDataManager.getDatabaseManager().getCompanyDetailsById(1));
		SamyDataManager.getDatabaseManager().updateBranch(winterthur);
		tapRow("Around me");
		ListView list = list();
		// The view for Hauptbahnhof, which has an address, is reused for Winterthur below.
		View recycled = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, recycled, list);
		assertEquals("", ((TextView) recycled.findViewById(R.id.address_value)).getText().toString());
		press(0, R.id.direction_button);
		assertNull(shadowOf(harness.app).getNextStartedActivity());
	}

	/** On BlackBerry (os.name "qnx") the row opens the osmdroid map; a tap on a branch marker opens its contact screen. */
	@Test
	public void blackBerryMapMarksUserAndBranchesAndOpensContactOnTap() throws Exception {
		harness.launch();
		tapRow("Bean Corner");
		String os = System.getProperty("os.name");
		// Only the tap decides which map opens, so only it runs as BlackBerry; the finally keeps
		// other tests from running as BlackBerry.
		System.setProperty("os.name", "qnx");
		try {
			tapRow("Around me");
		} finally {
			System.setProperty("os.name", os);
		}
		MapView map = (MapView) harness.shown(R.id.content_frame).getView().findViewById(R.id.mapview);
		ItemizedIconOverlay<?> overlay = (ItemizedIconOverlay<?>) map.getOverlays().get(0);
		// On the map the user comes first and the branches keep the server's order, unlike the
		// sorted list.
		assertEquals("[You are here, Bean Corner Hauptbahnhof, Bean Corner Winterthur]", each(overlay.size(), i -> overlay.getItem(i).getTitle()));
		// the markers take their bounds when drawn, as on a device before any tap; no tiles are fetched
		map.setUseDataConnection(false);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// Item 2 is Winterthur; its map pixels less the screen's top left give view coordinates.
		Point at = map.getProjection().toMapPixels(overlay.getItem(2).getPoint(), null);
		Rect screen = map.getScreenRect(null);
		float x = at.x - screen.left, y = at.y - screen.top - 5;
		long time = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same point make a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		harness.runServices();
		assertEquals("[Address: Marktgasse 2<br>8400 Winterthur, phone: +41 52 000 00 12]", contactRows());
	}

	/** The Google map, created with a company id: the user's marker and one per branch; an info-window tap opens the branch's contact. */
	@Test
	public void googleMapMarksBranchesAndOpensContactFromInfoWindow() throws Exception {
		SamyMainActivity activity = harness.launch();
		tapRow("Bean Corner");
		AroundMeFragment mapScreen = openGoogleMap(activity);
		List<?> markers = markers(mapScreen);
		assertEquals("[You are here, Bean Corner Hauptbahnhof, Bean Corner Winterthur]", each(markers.size(), i -> ((Marker) markers.get(i)).getTitle()));
		((Marker) markers.get(1)).showInfoWindow(); // the user taps the marker, then its info window
		TextView name = (TextView) mapScreen.getView().findViewById(R.id.name);
		assertEquals("Bean Corner Hauptbahnhof", name.getText().toString());
		View window = name;
		// Climbs from the name to the first ancestor with a click listener, the info window
		// itself.
		while (!window.hasOnClickListeners())
			window = (View) window.getParent();
		window.performClick();
		harness.runServices();
		assertEquals("[Address: Bahnhofplatz 1<br>8001 Zürich, phone: +41 44 000 00 11, email: hb@beancorner.example, website: http://beancorner.example]", contactRows());
		// The contact screen gets Hauptbahnhof's latitude as its destination.
		assertEquals(47.3779, harness.shown(R.id.content_frame).getArguments().getDouble("dest_lat"), 1e-6);
	}

	/** The BlackBerry map as the system re-creates it, from its arguments alone: centred on the passed point, with the branches. */
	@Test
	public void blackBerryMapRecreatedFromItsArguments() throws Exception {
		SamyMainActivity activity = harness.launch();
		tapRow("Bean Corner");
		Bundle args = new Bundle();
		// The company id goes under the CompanyDetails class name, the key the screen reads.
		args.putInt(CompanyDetails.class.getName(), 1);
		args.putDouble("latitude", 47.50);
		args.putDouble("longitude", 8.72);
		activity.switchContent(activity.currentMenu, Fragment.instantiate(activity, AroundMeBlackBerryFragment.class.getName(), args), true);
		harness.runServices();
		MapView map = (MapView) harness.shown(R.id.content_frame).getView().findViewById(R.id.mapview);
		ItemizedIconOverlay<?> overlay = (ItemizedIconOverlay<?>) map.getOverlays().get(0);
		assertEquals("[You are here, Bean Corner Hauptbahnhof, Bean Corner Winterthur]", each(overlay.size(), i -> overlay.getItem(i).getTitle()));
		IGeoPoint you = overlay.getItem(0).getPoint(), centre = map.getMapCenter();
		// E6 is degrees times one million: 47.50 gives 47500000.
		assertEquals("47500000,8720000", you.getLatitudeE6() + "," + you.getLongitudeE6());
		// 1e-4 degrees is about 11 m of latitude.
		assertEquals(47.50, centre.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(8.72, centre.getLongitudeE6() / 1e6, 1e-4);
	}

	/** A branch stored without coordinates gets no marker on the Google map; leaving the map stops its location updates. */
	@Test
	public void googleMapLeavesOutABranchWithoutCoordinatesAndStopsUpdatesWhenLeft() throws Exception {
		SamyMainActivity activity = harness.launch();
		tapRow("Bean Corner");
		for (Branch branch : SamyDataManager.getDatabaseManager().getCompanyDetailsById(1).getBranches()) {
			if (branch.getId() == 11) {
				// The field is written directly, so the branch is stored with a null latitude.
				Field latitude = Branch.class.getDeclaredField("latitude");
				latitude.setAccessible(true);
				latitude.set(branch, null);
				SamyDataManager.getDatabaseManager().updateBranch(branch);
			}
		}
		AroundMeFragment mapScreen = openGoogleMap(activity);
		List<?> markers = markers(mapScreen);
		assertEquals("[You are here, Bean Corner Winterthur]", each(markers.size(), i -> ((Marker) markers.get(i)).getTitle()));
		LocationManager locations = (LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(mapScreen));

		harness.back();
		// Going back removes the map screen, which must unregister its listener.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(mapScreen));
	}

	/** A contact screen for a company that the database does not hold opens with no rows. */
	@Test
	public void contactOfACompanyNotStoredOpensEmpty() throws Exception {
		SamyMainActivity activity = harness.launch();
		Bundle args = new Bundle();
		// 99 is an id the database does not hold.
		args.putInt(CompanyDetails.class.getName(), 99);
		activity.switchContent(activity.currentMenu, ContactFragment.newInstance(args), true);
		harness.runServices();
		assertEquals("[]", contactRows());
	}

	/** The company's contact screen; a phone row dials, an e-mail row writes, a website row opens the page. */
	@Test
	public void contactListsCompanyDetailsAndDialsWritesOrOpens() throws Exception {
		harness.launch();
		tapRow("Bean Corner");
		tapRow("Contact");
		assertEquals("[Address: Bahnhofplatz 1, 8001 Zürich, Opening hours: Mon-Sat 7:00-19:00, Additional information: Free Wi-Fi, phone: +41 44 000 00 00, "
				+ "phone: +41 44 000 00 01, email: hello@beancorner.example, website: http://beancorner.example]", contactRows());
		// Rows counted from 0: 4 is the second phone, 5 the e-mail, 6 the website.
		harness.tap(list(), 4);
		assertEquals(Intent.ACTION_DIAL + " tel:+41 44 000 00 01", started());
		harness.tap(list(), 5);
		// The e-mail intent arrives wrapped as the started one's EXTRA_INTENT, so it is unwrapped
		// first.
		Intent email = shadowOf(harness.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO + " hello@beancorner.example", email.getAction() + " " + email.getData().getSchemeSpecificPart());
		harness.tap(list(), 6);
		assertEquals("http://beancorner.example", webUrl());
	}

	/** "Add to My Samy" saves the company again; its branch's phone and website still show on the branch's contact screen. */
	@Test
	public void contactRowsRemainAfterTheCompanyIsSavedAgain() throws Exception {
		harness.launch();
		tapRow("Quickfix");
		harness.shown(R.id.content_frame).getView().findViewById(R.id.add_to_samy).performClick();
		harness.runServices();
		tapRow("Around me");
		press(1, R.id.info_button);
		assertEquals("[Address: Freie Strasse 5<br>4001 Basel, phone: +41 61 000 00 03, website: http://quickfix.example]", contactRows());
	}

	/** The rating page gives title, subline and the form; sending posts the rating and shows the reply; once rated, no form. */
	@Test
	public void ratingShowsFormPostsRatingAndHidesFormOnceRated() throws Exception {
		SamyMainActivity activity = harness.launch();
		tapRow("Bean Corner");
		tapRow("Rate Bean Corner");
		// The rating page is fetched outside the loaders, so it is awaited rather than settled.
		await(() -> ratingPage().startsWith("Rate"));
		assertEquals("Rate Bean Corner | How was your visit? | form true", ratingPage());
		View page = harness.shown(R.id.content_frame).getView();
		((RatingBar) page.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) page.findViewById(R.id.email)).setText("anna@example.org");
		((EditText) page.findViewById(R.id.help_message_text)).setText("Great coffee");
		// Menu item 1 sends the rating.
		shadowOf(activity).clickMenuItem(1);
		await(() -> ratingPage().startsWith("Thank you"));
		Map<String, String> rating = harness.server.getRatings().get(0);
		assertEquals("1 4 anna@example.org Great coffee", rating.get("CompanyId") + " " + rating.get("Rating") + " " + rating.get("EmailAddress") + " " + rating.get("Comments"));
		assertEquals("Thank you | Your rating of Bean Corner has been received. | form false", ratingPage());

		harness.back(); // reopened once rated
		tapRow("Rate Bean Corner");
		await(() -> ratingPage().startsWith("Thank you"));
		assertEquals("Thank you | Your rating of Bean Corner has been received. | form false", ratingPage());
	}

	private ListView list() {
		return ((ListFragment) harness.shown(R.id.content_frame)).getListView();
	}

	/** Taps the row with the title in the shown companies or company-services list. */
	private void tapRow(String title) throws Exception {
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Rows are CompanyDetails in the companies list and service items in a company's
			// services list.
			if (title.equals(item instanceof CompanyDetails ? ((CompanyDetails) item).getTitle() : ((CompanyServiceItemInterface) item).getTitle())) {
				harness.tap(list, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Opens Bean Corner's Google map, created with the company id. */
	private AroundMeFragment openGoogleMap(SamyMainActivity activity) throws Exception {
		Bundle args = new Bundle();
		args.putInt(CompanyDetails.class.getName(), 1);
		activity.switchContent(activity.currentMenu, AroundMeFragment.newInstance(args), true);
		harness.runServices();
		return (AroundMeFragment) harness.shown(R.id.content_frame);
	}

	/** The markers that the map screen put on its map. */
	private static List<?> markers(AroundMeFragment mapScreen) throws Exception {
		Field field = GoogleMap.class.getDeclaredField("markers");
		field.setAccessible(true);
		return (List<?>) field.get(mapScreen.getMap());
	}

	/** The shown contact screen's rows: title (or type) and content. */
	private String contactRows() {
		ListView list = list();
		return each(list.getCount(), i -> {
			ContactListItemInterface item = (ContactListItemInterface) list.getItemAtPosition(i);
			return (item instanceof ContactClickableItem ? ((ContactClickableItem) item).getType() : item.getTitle()) + ": " + item.getContent();
		});
	}

	/** "[f(0), f(1), …, f(n - 1)]". */
	private static String each(int n, IntFunction<String> f) {
		return IntStream.range(0, n).mapToObj(f).collect(Collectors.toList()).toString();
	}

	/** Clicks a button in a row of the shown around-me list, then runs what that starts. */
	private void press(int position, int button) throws Exception {
		ListView list = list();
		// A fresh view for the row, so the click runs the adapter's listener for that position.
		list.getAdapter().getView(position, null, list).findViewById(button).performClick();
		harness.runServices();
	}

	/** Action and data of the next activity the app started. */
	private String started() {
		Intent intent = shadowOf(harness.app).getNextStartedActivity();
		// An intent without data prints "null" after the action.
		return intent.getAction() + " " + intent.getData();
	}

	/** The shown rating page: title | subline | whether the form shows. */
	private String ratingPage() {
		View page = harness.shown(R.id.content_frame).getView();
		return ((TextView) page.findViewById(R.id.rating_title)).getText() + " | " + ((TextView) page.findViewById(R.id.rating_subline)).getText() + " | form "
				+ (page.findViewById(R.id.ratingBar).getVisibility() == View.VISIBLE);
	}

	/** The page the shown web screen opens. */
	private String webUrl() {
		return harness.shown(R.id.content_frame).getArguments().getString(SimpleWebContentFragment.class.getName() + ".extra.URI");
	}

	/** Waits (at most 10 s) for the page's background fetch, idling the main looper for its reply. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 100 ms; a timeout does not fail here, so the caller's assertion fails
		// instead.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
