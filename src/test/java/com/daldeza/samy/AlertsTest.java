package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldeza.samy.fragments.CompanyServicesListFragment;
import com.daldeza.samy.fragments.MessageViewFragment;
import com.daldeza.samy.fragments.NewCompaniesListFragment;
import com.daldeza.samy.fragments.NewMessageListFragment;
import com.daldeza.samy.fragments.NewOffersListFragment;
import com.daldeza.samy.fragments.OfferFragment;
import com.daldeza.samy.fragments.OfferRegisterFragment;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.BootstrapIntentService;
import com.daldeza.samy.service.DownloadVoucherDetailsIntentService;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;

/** Alerts: the sync, notifications and their taps, the Alerts screens and the "ready" notification. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private AppHarness harness;
	private DatabaseManager db;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness(RuntimeEnvironment.getApplication());
		harness.launch();
		settle();
		// Taken only after the harness has reset the app's statics and launched, so it is this
		// test's database manager.
		db = SamyDataManager.getDatabaseManager();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Alerts 1 (company) and 2 (voucher) gone locally: the sync brings them back with one notification each. */
	@Test
	public void syncStoresNewAlertsNotifiesAndFollowsThem() throws Exception {
		db.deleteAlertDetails(db.getAlertDetailsById(1));
		db.deleteAlertDetails(db.getAlertDetailsById(2));
		CompanyDetails quickfix = db.getCompanyDetailsById(3);
		// Cleared here so that the last assertion shows the sync marking Quickfix as new again.
		quickfix.setIsNew(false);
		db.updateCompanyDetails(quickfix);
		// Any notifications from the launch are dropped, so the list below holds only what the
		// sync posted.
		notifications().cancelAll();

		harness.run(AlertsIntentService.class, new Intent(harness.app, AlertsIntentService.class));

		assertEquals("New: Quickfix", db.getAlertDetailsById(1).getTitle());
		assertEquals("Happy hour at Bean Corner", db.getAlertDetailsById(2).getTitle());
		List<String> shown = new ArrayList<String>();
		for (Notification n : shadowOf(notifications()).getAllNotifications())
			shown.add(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		// The order matters: the company alert's notification comes before the voucher alert's.
		assertEquals("[Quickfix / New: Quickfix, Bean Corner / Happy hour at Bean Corner]", shown.toString());
		// The voucher alert also starts a download of its voucher, id 103, passed as an extra
		// named after the VoucherDetails class.
		Intent download = shadowOf(harness.app).getNextStartedService();
		assertEquals(DownloadVoucherDetailsIntentService.class.getName(), download.getComponent().getClassName());
		assertEquals(103, download.getIntExtra(VoucherDetails.class.getName(), 0));
		assertTrue(db.getCompanyDetailsById(3).getIsNew());
	}

	/** Each alert's notification, tapped, opens its list; the company one while the app is in the background. */
	@Test
	public void notificationTapOpensTheAlertsList() throws Exception {
		// Paused, state saved and stopped, as when the app goes to the background; the tap's
		// intent then arrives on the restart.
		harness.controller.pause().saveInstanceState(new Bundle()).stop();
		harness.controller.newIntent(tapIntent(1)).restart().resume();
		settle();
		assertTrue(shown() instanceof NewCompaniesListFragment);

		// With the activity in front, the new intent alone must switch the screen.
		harness.controller.newIntent(tapIntent(2));
		settle();
		assertTrue(shown() instanceof NewOffersListFragment);

		harness.controller.newIntent(tapIntent(4));
		settle();
		assertTrue(shown() instanceof NewMessageListFragment);
	}

	/** Item counts and unread badges from the database; a sync that ends after a pause and resume refreshes them. */
	@Test
	public void alertsOverviewCountsAndRefreshes() throws Exception {
		// Alert 3 removed, the Messages badge starts at 1; the sync below restores it, so the
		// badge goes to 2.
		db.deleteAlertDetails(db.getAlertDetailsById(3));
		harness.menu("Alerts");
		assertEquals("[New companies 1, New offers 2, Messages 1]", rows());

		// The sync runs after a pause and resume, so the refresh must come from the resumed
		// screen.
		harness.controller.pause().resume();
		harness.run(AlertsIntentService.class, new Intent(harness.app, AlertsIntentService.class));
		settle();
		assertEquals("[New companies 1, New offers 2, Messages 2]", rows());
	}

	/** A tap marks the company alert read and opens the company; a long press deletes the alert. */
	@Test
	public void newCompaniesOpenAndDelete() throws Exception {
		harness.menu("Alerts");
		tap("New companies");
		// " *" is the unread dot that rows() adds.
		assertEquals("[New: Quickfix *]", rows());

		tap("New: Quickfix");
		assertTrue(db.getAlertDetailsById(1).getRead());
		assertEquals(3, ((CompanyServicesListFragment) shown()).getCompanyDetails().getId().intValue());
		// The server records the read as an Alert_Read interaction for alert 1.
		assertTrue(harness.server.getInteractions().toString().contains("{\"Type\":\"Alert_Read\",\"DetailId\":1,"));

		harness.back();
		// Lets the list reload after going back, before its rows are read.
		settle();
		delete("New: Quickfix");
		assertNull(db.getAlertDetailsById(1));
		assertEquals("[No new companies]", rows());
	}

	/** A tap marks a new offer read and opens it; a long press deletes it; a locked one asks to register first. */
	@Test
	public void newOffersOpenRegisterAndDelete() throws Exception {
		harness.menu("Alerts");
		tap("New offers");
		assertEquals("[Happy hour at Bean Corner *, Members save 20% at Threadline *]", rows());

		tap("Happy hour at Bean Corner"); // Bean Corner is in My Samy
		assertTrue(db.getAlertDetailsById(2).getRead());
		assertTrue(shown() instanceof OfferFragment);

		harness.back();
		settle();
		delete("Happy hour at Bean Corner");
		assertNull(db.getAlertDetailsById(2));
		assertEquals("[Members save 20% at Threadline *]", rows());

		tap("Members save 20% at Threadline");
		confirm(); // add Threadline to My Samy
		// The second dialog is the exclusive-offer one, which leads to registering.
		assertEquals(harness.app.getString(R.string.exclusive_offer_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm();
		Fragment register = shown();
		assertTrue(register instanceof OfferRegisterFragment);
		assertEquals("Threadline", ((TextView) register.getView().findViewById(R.id.title)).getText().toString());
	}

	/** A new offer whose company has no logo shows none, also in a row that showed another company's logo before. */
	@Test
	public void aNewOfferWithoutALogoShowsNoneInARecycledRow() throws Exception {
		CompanyDetails threadline = db.getCompanyDetailsById(2);
		threadline.setHeaderBarLogo(null);
		db.updateCompanyDetailsNotChildren(threadline);
		harness.menu("Alerts");
		tap("New offers");
		View recycled = row(position("Happy hour at Bean Corner"));
		assertNotNull(logo(recycled));
		// The Bean Corner row is passed as the view to reuse, as a ListView does when scrolling
		// recycles a row; its logo must be cleared.
		list().getAdapter().getView(position("Members save 20% at Threadline"), recycled, list());
		assertNull(logo(recycled));
	}

	/** A company's services row "Messages" lists its messages; a tap shows the message. */
	@Test
	public void companyMessagesShowTheMessage() throws Exception {
		// The companies list shown after launch holds Threadline.
		tap("Threadline");
		tap(harness.app.getString(R.string.messages));
		confirm(); // add Threadline to My Samy
		assertEquals("[The spring collection is here *]", rows());

		tap("The spring collection is here");
		WebView web = (WebView) ((MessageViewFragment) shown()).getView().findViewById(R.id.webview);
		assertEquals("<p>Come and see the new colours.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		// Alert 3 belongs to this message, and viewing it marks the alert read.
		assertTrue(db.getAlertDetailsById(3).getRead());
	}

	/** The "no new messages" row of an emptied list does nothing when tapped. */
	@Test
	public void tapOnTheEmptyListRowDoesNothing() throws Exception {
		harness.menu("Alerts");
		tap("Messages");
		delete("Double stamps this week");
		delete("The spring collection is here");
		assertEquals("[No new messages]", rows());

		tap("No new messages");
		// Still the same list: the empty row opened nothing.
		assertTrue(shown() instanceof NewMessageListFragment);
	}

	/** The last message deleted: its row stays as the list knows it until the main thread takes the deletion. */
	@Test
	public void aDeletionChangesTheRowsOnlyOnTheMainThread() throws Exception {
		harness.menu("Alerts");
		tap("Messages");
		delete("Double stamps this week");
		int position = position("The spring collection is here");
		// The long press happens here rather than through delete(), because confirm() would settle
		// the loaders before the check below.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
		// Threads alive before the click, so that the deletion's new thread can be told apart.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int task = 0; task < 50 && dialog.isShowing(); task++) // main looper tasks up to the click, which closes the dialog and starts the deletion's thread
			shadowOf(Looper.getMainLooper()).runOneTask();
		// New threads with the default "Thread-" name are joined (20 s at most each), so the
		// deletion has finished in the background.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(20000);
		// The deletion is done, but its result waits on the main looper, so the list still shows
		// the old row.
		assertEquals("[The spring collection is here *]", rows());
		settle();
		assertEquals("[No new messages]", rows());
	}

	/** A bootstrap ending while the activity listens is not announced; one ending while paused is. */
	@Test
	public void readyNotificationWhenNotListening() throws Exception {
		// Nothing is under the ready notification's id after a launch during which the activity
		// listened.
		assertNull(shadowOf(notifications()).getNotification(31337));

		// Paused, the activity no longer listens for the bootstrap's end.
		harness.controller.pause();
		harness.run(BootstrapIntentService.class, new Intent(harness.app, BootstrapIntentService.class));

		Notification ready = shadowOf(notifications()).getNotification(31337);
		assertEquals(harness.app.getString(R.string.samy_is_ready), shadowOf(ready).getContentTitle());
		assertEquals(SamyMainActivity.class.getName(), shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private Fragment shown() {
		return harness.shown(R.id.content_frame);
	}

	/** Lets loaders finish their background work and delivers what they post. */
	private void settle() throws Exception {
		// At least 20 idles, about 400 ms, before the wait on running loads.
		AppHarness.settleLoads(20);
	}

	private ListView list() {
		return ((ListFragment) shown()).getListView();
	}

	private View row(int position) {
		// A fresh view for every call (no view to reuse), so reading a row does not depend on what
		// the ListView laid out.
		return list().getAdapter().getView(position, null, list());
	}

	private static Bitmap logo(View row) {
		Drawable logo = ((ImageView) row.findViewById(R.id.tiny_logo)).getDrawable();
		return logo instanceof BitmapDrawable ? ((BitmapDrawable) logo).getBitmap() : null;
	}

	private String title(View row) {
		TextView title = (TextView) row.findViewById(R.id.title);
		// Rows without a title view read as "".
		return title == null ? "" : title.getText().toString();
	}

	/** Each row's title, then its unread badge (Alerts overview) or " *" for an unread dot (lists of new items). */
	private String rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = row(i), badge = row.findViewById(R.id.badgeText), dot = row.findViewById(R.id.new_indicator);
			// A hidden badge reads as "0"; the dot counts only when visible and drawn from
			// new_selected_dot.
			rows.add(title(row) + (badge == null ? "" : " " + (badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText() : "0"))
					+ (dot != null && dot.getVisibility() == View.VISIBLE
							&& shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId() == R.drawable.new_selected_dot ? " *" : ""));
		}
		return rows.toString();
	}

	private void tap(String title) throws Exception {
		harness.tap(list(), position(title));
		settle();
	}

	/** Long press, then "yes" to the deletion. */
	private void delete(String title) throws Exception {
		int position = position(title);
		list().getOnItemLongClickListener().onItemLongClick(list(), row(position), position, position);
		confirm();
	}

	private int position(String title) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (title(row(i)).equals(title))
				return i;
		// Lists every row title, so a failure shows what the screen held.
		throw new AssertionError("no row " + title + " in " + rows());
	}

	/** "Yes" in the dialog on screen. */
	private void confirm() throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Guards against clicking a dialog left over from an earlier step.
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the services the answer started before the loaders reload.
		harness.runServices();
		settle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** What tapping the alert's notification sends to the activity. */
	private Intent tapIntent(int alertId) {
		// The notification is looked up by its alert's id, the id the app posts it under.
		return shadowOf(shadowOf(notifications()).getNotification(alertId).contentIntent).getSavedIntent();
	}
}
