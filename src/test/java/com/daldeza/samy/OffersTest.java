package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldeza.samy.fragments.OfferFragment;
import com.daldeza.samy.fragments.OfferListFragment;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.view.HologramView;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;

/** Offers, coupons, My offers and registering with a company, run from the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness(RuntimeEnvironment.getApplication());
		harness.launch();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** A company's offers under its header; one opens on its terms page with both buttons, and its impression is sent. */
	@Test
	public void aCompanysOfferOpensOnItsTermsPage() throws Exception {
		tapRow("Bean Corner", "Offers");
		// The remaining days depend on today's date, so every count is replaced by N before the
		// comparison.
		assertEquals("[Bean Corner|2, Free croissant|With any coffee|N days, Happy hour|Half price for 5 minutes|N days]",
				rows().toString().replaceAll("\\d+ days", "N days"));
		tapRow("Free croissant");
		assertEquals("OfferFragment", shown().getClass().getSimpleName());
		assertEquals("Save to My Samy|Use offer", screen());
		assertTrue(page().contains("<h2>Free croissant</h2>"));
		// The server records each interaction with its type and the offer's id; 101 is the id that
		// voucher(101) reads back as Free croissant.
		assertTrue(sent("Voucher_Impression", 101));
	}

	/** Untimed: the coupon, its redemption sent, back to the offer. Timed: the countdown, a spinning hologram, back asks and "yes" uses it up. */
	@Test
	public void usingAnOfferShowsItsCoupon() throws Exception {
		tapRow("Bean Corner", "Offers", "Free croissant");
		// Free croissant has no time limit, so using it goes straight to its coupon with no
		// confirmation.
		click(R.id.use_offer);
		assertEquals("OfferCouponFragment", shown().getClass().getSimpleName());
		assertTrue(page().contains("Code: BC-CROISSANT"));
		assertTrue(sent("Voucher_Redemption", 101));
		harness.back();
		assertEquals("Save to My Samy|Use offer", screen());
		harness.back();
		tapRow("Happy hour");
		click(R.id.use_offer);
		// A timed offer asks for confirmation first, because starting the countdown cannot be
		// undone.
		yes(R.string.offer_time_limit_warning_title);
		assertEquals("TimedOfferCouponFragment", shown().getClass().getSimpleName());
		// The countdown is read while it runs, so any value from 290 to 300 passes. Up to ten
		// ticks may go by before the check.
		await(() -> screen().matches("29\\d|300"));
		HologramView hologram = (HologramView) view(R.id.hologram_view);
		assertEquals("Happy hour", hologram.getTitle());
		// The hologram only spins after a tap.
		hologram.performClick();
		assertTrue(hologram.isRotating());
		// Leaving a running timed coupon asks first, and "yes" counts as using the offer.
		harness.back();
		assertEquals(harness.app.getString(R.string.offer_time_limit_warning_back_pressed_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes(R.string.offer_time_limit_warning_title);
		assertTrue(voucher(103).isExpired());
		assertEquals("Offer used", screen());
	}

	/** A timed coupon left through the menu and used again once its time is over records its redemption once. */
	@Test
	public void aTimedCouponUsedAgainIsRedeemedOnce() throws Exception {
		VoucherDetails happyHour = voucher(103);
		// A 3000 limit makes the sleep below outlast it. The value is written to the database
		// because the app reads the limit from there.
		happyHour.setTimeLimit(3000);
		SamyDataManager.getDatabaseManager().updateVoucherDetails(happyHour);
		tapRow("Bean Corner", "Offers", "Happy hour");
		click(R.id.use_offer);
		yes(R.string.offer_time_limit_warning_title);
		// Leaving through the menu rather than back skips the back-press dialog, so the coupon is
		// left without being used up.
		harness.menu("Settings");
		Thread.sleep(3000); // the coupon's time passes while the user is elsewhere
		harness.menu("Companies");
		tapRow("Bean Corner", "Offers", "Happy hour");
		click(R.id.use_offer);
		yes(R.string.offer_time_limit_warning_title);
		assertEquals("TimedOfferCouponFragment", shown().getClass().getSimpleName());
		// The second use must not record a second redemption.
		assertEquals(1, count("Voucher_Redemption", 103));
	}

	/** When a timed coupon's time runs out, the offer is saved as used up and the expiry dialog takes the user back. */
	@Test
	public void aTimedCouponExpires() throws Exception {
		tapRow("Bean Corner", "Offers", "Happy hour");
		VoucherDetails happyHour = voucher(103);
		// The limit is stored before "Use offer" is pressed, so the coupon starts with 1000
		// instead of its usual time.
		happyHour.setTimeLimit(1000);
		SamyDataManager.getDatabaseManager().updateVoucherDetails(happyHour);
		click(R.id.use_offer);
		yes(R.string.offer_time_limit_warning_title);
		// Expiry comes from a timer thread, so the test waits for the dialog instead of checking
		// straight away.
		await(() -> harness.app.getString(R.string.offer_has_expired).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(voucher(103).isExpired());
		yes(R.string.offer_has_expired);
		assertEquals("Offer used", screen());
	}

	/** A company stored only after its offers list was built (here removed, then stored again): the list then shows its offers. */
	@Test
	public void offersOfACompanyStoredAfterTheListWasBuilt() throws Exception {
		CompanyDetails bean = SamyDataManager.getDatabaseManager().getCompanyDetailsById(1);
		// With the company gone, the list is built while it is missing. It can no longer be
		// reached by tapping, so it is opened directly below.
		SamyDataManager.getDatabaseManager().deleteCompanyDetails(bean);
		Bundle args = new Bundle();
		// The list takes the company id under the class name as key; 1 is Bean Corner, whose
		// offers are expected below.
		args.putInt(CompanyDetails.class.getName(), 1);
		SamyMainActivity activity = harness.controller.get();
		activity.switchContent(activity.currentMenu, OfferListFragment.newInstance(args), true);
		// This lets the first, empty load finish before the company comes back.
		harness.runServices();
		SamyDataManager.getDatabaseManager().updateCompanyDetails(bean);
		// The write went straight to the database, so the loaders are told to reload.
		SamyLoaderManager.getInstance(harness.app).notifyDataChangedOnAll(getClass());
		// Row 0 is the company header, so the two offers sit at rows 1 and 2.
		assertEquals(2, row("Happy hour"));
		assertTrue(rows().get(1).startsWith("Free croissant|"));
	}

	/** Saving sends the favourite; My offers groups it under its company, whose header opens the company; a long press removes it. */
	@Test
	public void savedOffersAreListedInMyOffers() throws Exception {
		tapRow("Bean Corner", "Offers", "Free croissant");
		click(R.id.save_to_samy);
		assertEquals("Saved in My Samy|Use offer", screen());
		assertTrue(sent("Favourite_Voucher", 101));
		harness.menu("My offers");
		// Waits until the list has loaded, so rows() below does not read an empty list.
		row("Free croissant");
		assertEquals("[Bean Corner, Free croissant|With any coffee|N days]", rows().toString().replaceAll("\\d+ days", "N days"));
		tapRow("Bean Corner");
		assertEquals("CompanyServicesListFragment", shown().getClass().getSimpleName());
		harness.back();
		ListView list = ((ListFragment) shown()).getListView();
		// The long press is fired through the listener with the row's position; no row view is
		// needed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row("Free croissant"), 0);
		yes(R.string.remove_offer_title);
		// Removal reloads the list asynchronously.
		await(() -> rows().toString().equals("[You have not saved any offers yet]"));
		assertFalse(voucher(101).isMySamy());
	}

	/** My offers on screen: another company's offer saved meanwhile (here straight into the data, as a sync would) gets its own section, which goes again once unsaved. */
	@Test
	public void myOffersFollowASectionThatLoadsAddAndRemove() throws Exception {
		tapRow("Bean Corner", "Offers", "Free croissant");
		click(R.id.save_to_samy);
		harness.menu("My offers");
		row("Free croissant");
		CompanyDetails threadline = SamyDataManager.getDatabaseManager().getCompanyDetailsById(2);
		threadline.setMySamy(true);
		// Marks the company as saved without touching its offers, whose saved flag the loop below
		// sets itself.
		SamyDataManager.getDatabaseManager().updateCompanyDetailsNotChildren(threadline);
		String[] shown = { "[Bean Corner, Free croissant|With any coffee|N days]",
				"[Bean Corner, Free croissant|With any coffee|N days, Threadline, Members: 20% off|For registered customers|N days]" };
		// Saving the offer adds the Threadline section, and unsaving removes it again. The list
		// must follow both changes.
		for (boolean saved : new boolean[] { true, false }) {
			VoucherDetails members = voucher(102);
			members.setMySamy(saved);
			SamyDataManager.getDatabaseManager().updateVoucherDetails(members);
			SamyLoaderManager.getInstance(harness.app).notifyDataChangedOnAll(getClass());
			await(() -> rows().toString().replaceAll("\\d+ days", "N days").equals(shown[saved ? 1 : 0]));
		}
	}

	/** A locked offer asks to register; the company's form marks its required fields, and a sent form unlocks and opens the offer. */
	@Test
	public void registeringWithACompanyUnlocksItsOffer() throws Exception {
		openRegisterForm();
		// The asterisks mark the fields the company requires; mobile number and date of birth are
		// optional.
		assertEquals("Threadline|Fashion for all seasons|First name *|Last name *|Mobile number|E-mail address *|Date of birth|Choose date", screen());
		fill("Ana", "Muster", "ana@example.com");
		click(R.id.dob);
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// The month is zero-based: (1990, 2, 15) is 15 March, stored as "15.03.1990" below.
		picker.updateDate(1990, 2, 15);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		harness.runServices();
		save();
		assertEquals("OfferFragment", shown().getClass().getSimpleName());
		assertTrue(page().contains("<h2>20% off</h2>"));
		assertFalse(voucher(102).isLocked());
		// The stored registration is the failure message, so a mismatch shows what was sent.
		assertTrue(registrationKeptForThreadline(), registrationKeptForThreadline().matches(".*\"Ana\".*\"Muster\".*\"15.03.1990\".*\"ana@example.com\".*"));
	}

	/** A required field left empty stops the form before anything is sent. */
	@Test
	public void registrationNeedsItsRequiredFields() throws Exception {
		openRegisterForm();
		fill("Ana", "", "ana@example.com");
		save();
		assertEquals(harness.app.getString(R.string.last_name_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("OfferRegisterFragment", shown().getClass().getSimpleName());
		// No entry under the company's id means nothing reached the server. String.valueOf turns
		// the missing value into "null".
		assertEquals("null", registrationKeptForThreadline());
	}

	/** The server refuses a blank name: its message is shown once, the form stays and the offer stays locked. */
	@Test
	public void aFailedRegistrationShowsTheServersMessage() throws Exception {
		openRegisterForm();
		// A single space gets past the form's own empty check, so the refusal comes from the
		// server.
		fill(" ", "Muster", "ana@example.com");
		int toasts = ShadowToast.shownToastCount();
		save();
		assertEquals("Please fill in firstname", ShadowToast.getTextOfLatestToast());
		// Exactly one toast is shown for the failure, not one from the form and another from the
		// server.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("OfferRegisterFragment", shown().getClass().getSimpleName());
		assertTrue(voucher(102).isLocked());
	}

	/** An offer still listed but gone from the database (a sync withdrew it) opens on the empty page; left, it shows no loading dialog. */
	@Test
	public void anOfferGoneFromTheDatabaseOpensEmpty() throws Exception {
		tapRow("Bean Corner", "Offers");
		// The position is taken while the offer still exists, and the tap below uses it after the
		// offer is deleted.
		int croissant = row("Free croissant");
		SamyDataManager.getDatabaseManager().deleteVoucherDetails(voucher(101));
		harness.tap(((ListFragment) shown()).getListView(), croissant);
		OfferFragment offer = (OfferFragment) shown();
		// With no offer to read, the title falls back to the generic one.
		assertEquals(harness.app.getString(R.string.offer), harness.controller.get().getSupportActionBar().getTitle());
		click(R.id.use_offer);
		shadowOf(harness.controller.get()).clickMenuItem(4);
		// The actions on an empty offer leave the screen where it is.
		assertEquals(offer, shown());

		harness.back();
		offer.showLoadingState();
		// Once the fragment has been left, a late loading state must not create a progress dialog.
		assertEquals(null, offer.getProgressDialog());
	}

	/** Saved with no field focused, the form is checked as ever. */
	@Test
	public void registrationSavedWithNoFieldFocused() throws Exception {
		openRegisterForm();
		// With every field empty, the e-mail check gives the message that shows last.
		save();
		assertEquals(harness.app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
	}

	/** The date picker, open while the activity is recreated, comes back with it, and a date can be picked. */
	@Test
	public void theDatePickerSurvivesARecreatedActivity() throws Exception {
		openRegisterForm();
		click(R.id.dob);
		// Recreating the activity while the picker is open brings back a new picker, so the dialog
		// is looked up afresh.
		harness.controller.recreate();
		harness.runServices();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.updateDate(1990, 2, 15);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissal is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picker.isShowing());
	}

	private void openRegisterForm() throws Exception {
		tapRow("Threadline", "Offers");
		// Threadline is not in My Samy yet, so opening its offers first asks to add it.
		yes(R.string.add_to_my_samy);
		tapRow("Members: 20% off");
		// The offer is locked, so opening it asks to register.
		yes(R.string.exclusive_offer_title);
	}

	private String registrationKeptForThreadline() {
		// The first registered user holds each company's registration under the company id; "2" is
		// Threadline.
		return String.valueOf(harness.server.getUsers().get(0).getAsJsonObject("Companies").get("2"));
	}

	private static VoucherDetails voucher(int id) {
		return SamyDataManager.getDatabaseManager().getVoucherDetailsById(id);
	}

	private boolean sent(String type, int detailId) {
		return count(type, detailId) > 0;
	}

	private long count(String type, int detailId) {
		return harness.server.getInteractions().stream().filter(i -> i.get("Type").getAsString().equals(type) && i.get("DetailId").getAsInt() == detailId).count();
	}

	/** Presses the latest dialog's positive button, after checking its title. */
	private void yes(int title) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(harness.app.getString(title), shadowOf(dialog).getTitle().toString());
		// Runs what is pending on the main looper before the button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click may start services, so they are run before the next step.
		harness.runServices();
	}

	private Fragment shown() {
		return harness.shown(R.id.content_frame);
	}

	private View view(int id) {
		return shown().getView().findViewById(id);
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		harness.runServices();
	}

	/** Types the names and e-mail as a user does, each field taking the focus (Robolectric reports it only when told). */
	private void fill(String... texts) {
		int[] ids = { R.id.first_name, R.id.last_name, R.id.email };
		for (int i = 0; i < ids.length; i++) {
			view(ids[i]).requestFocus();
			shadowOf(harness.controller.get()).setCurrentFocus(view(ids[i]));
			((TextView) view(ids[i])).setText(texts[i]);
		}
	}

	private void save() throws Exception {
		shadowOf(harness.controller.get()).clickMenuItem(1);
		harness.runServices();
	}

	private String page() {
		return shadowOf((WebView) view(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	private String screen() {
		return texts(shown().getView());
	}

	private List<String> rows() {
		ListView list = ((ListFragment) shown()).getListView();
		// Each row is built fresh from the adapter, so rows that are off screen are read too.
		return IntStream.range(0, list.getAdapter().getCount()).mapToObj(i -> texts(list.getAdapter().getView(i, null, list))).collect(Collectors.toList());
	}

	private static String texts(View v) {
		// Hidden views give nothing, so only what the user sees is compared.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (!(v instanceof ViewGroup)) return v instanceof TextView ? ((TextView) v).getText().toString() : "";
		ViewGroup group = (ViewGroup) v;
		// Empty texts are dropped, so the screen reads "Bean Corner|2" and not "Bean Corner||2".
		return IntStream.range(0, group.getChildCount()).mapToObj(i -> texts(group.getChildAt(i))).filter(t -> !t.isEmpty()).collect(Collectors.joining("|"));
	}

	/** Waits for the loaders' and timers' threads, idling the main looper, until the condition holds. */
	private static void await(BooleanSupplier condition) throws Exception {
		// 100 rounds of 50 ms give at most 5 s before the assertion below fails.
		for (int wait = 0; wait < 100 && !condition.getAsBoolean(); wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Taps, one after the other, the first row that shows each text, once the list's loaders have delivered it. */
	private void tapRow(String... texts) throws Exception {
		// Each tap may replace the shown fragment, so the list is looked up again for every text.
		for (String text : texts)
			harness.tap(((ListFragment) shown()).getListView(), row(text));
	}

	private int row(String text) throws Exception {
		await(() -> rows().stream().anyMatch(r -> r.contains(text)));
		// Returns the first matching row, the same match that await waited for.
		return rows().indexOf(rows().stream().filter(r -> r.contains(text)).findFirst().get());
	}
}
