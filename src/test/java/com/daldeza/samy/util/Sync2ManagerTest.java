/*
 * Drives the app's intent services and Sync2Manager end to end under Robolectric, with AppHarness
 * supplying the server and running the services. After each run the tests check what reached the
 * database through SamyDataManager's static managers, and which broadcasts and started services
 * the application shadow recorded. Most tests run BootstrapIntentService first so that an end user
 * exists before any download.
 */
package com.daldeza.samy.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.daldeza.samy.AppHarness;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.BootstrapIntentService;
import com.daldeza.samy.service.CompanyDetailsListIntentService;
import com.daldeza.samy.service.DownloadCompanyDetailsIntentService;
import com.daldeza.samy.service.DownloadVoucherDetailsIntentService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.exception.Sync2Exception;
import net.eldavan.webservice.request.CompaniesRequestModel;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.request.SetRegionRequestModel;


/** The app's sync path (Sync2Manager, SamyDataManager, the download services) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Sync2ManagerTest {

	/**
	 * The same application object backs the shared preferences, broadcasts and started services
	 * that the tests inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		// A new harness is created for each test and stopped in tearDown.
		harness = new AppHarness(app);
		// The services tell the loaders of the activity, which the app always starts before them.
		SamyLoaderManager.getInstance(Robolectric.buildActivity(SherlockFragmentActivity.class).create().get(), true);
	}

	@After
	public void tearDown() {
		// Paired with the harness created in setUp.
		harness.stop();
	}

	/**
	 * Starts the service with an intent that carries no extras, so tests that need extras call
	 * harness.run directly.
	 */
	private void run(Class<? extends IntentService> type) throws Exception {
		harness.run(type, new Intent(app, type));
	}

	private static List<String> titles(List<CompanyDetails> companies) {
		List<String> titles = new ArrayList<>();
		for (CompanyDetails c : companies)
			titles.add(c.getTitle());
		return titles;
	}

	@Test
	public void bootstrapStoresTheUserTheServerCreatedAndKeepsItOnTheNextStart() throws Exception {
		run(BootstrapIntentService.class);
		EndUserDetails stored = SamyDataManager.getDatabaseManager().getEndUserDetails();
		// The second bootstrap must find the stored user and keep its id rather than create
		// another user.
		run(BootstrapIntentService.class);
		assertEquals(stored.getId(), SamyDataManager.getSamyDataManager(app).getEndUserDetails().getId());
		assertEquals("en", stored.getLanguageCode());
		assertEquals(Integer.valueOf(2), stored.getRegionId());
		// Bootstrap must also have stored six categories.
		assertEquals(6, SamyDataManager.getDatabaseManager().getAllCategories().size());
	}

	@Test
	public void downloadStoresTheRegionsCompaniesWithCategoriesLogosAndMySamy() throws Exception {
		run(BootstrapIntentService.class);
		run(DownloadCompanyDetailsIntentService.class);
		DatabaseManager db = SamyDataManager.getDatabaseManager();
		// This order comes from getAllCompanyDetailsByChosenCategories and differs from the order
		// that getAllCompanyDetails gives in the company-list test.
		assertEquals(List.of("Bean Corner", "Threadline", "Quickfix"), titles(db.getAllCompanyDetailsByChosenCategories()));
		assertEquals(List.of("Bean Corner"), titles(db.getAllCompaniesInMySamy()));
		// A non-empty byte array shows that the logo image was downloaded, not merely that its URL
		// was parsed.
		assertTrue(db.getCompanyDetailsById(1).getHeaderBarLogo().getImageData().length > 0);
	}

	@Test
	public void downloadDeletesCompaniesTheServerNoLongerLists() throws Exception {
		run(BootstrapIntentService.class);
		run(DownloadCompanyDetailsIntentService.class);
		SetRegionRequestModel region = new SetRegionRequestModel();
		region.updateFrom(SamyDataManager.getSamyDataManager(app).getEndUserDetails());
		// Moves the user to region 5 on the server directly, so the next download sees a different
		// company list.
		region.setRegionId("5");
		assertTrue(SamyDataManager.getSync2Manager().SetRegion(region).isSuccess());
		run(DownloadCompanyDetailsIntentService.class);
		// Only the single company of region 5 may remain, and the three companies stored before
		// must be gone.
		assertEquals(List.of("Harbour Books"), titles(SamyDataManager.getDatabaseManager().getAllCompanyDetails()));
	}

	@Test
	public void withNoStoredServerTheDefaultServerIsReachedOverHttps() {
		// Clears the preferences file named by the main activity's package string, so no stored
		// server address is left.
		app.getSharedPreferences(SamyMainActivity.class.getPackage().toString(), Context.MODE_PRIVATE).edit().clear().commit();
		assertTrue(Sync2Manager.getServer(app).startsWith("https://"));
	}

	@Test
	public void helpMessagesReachTheServerWithTheirNonLatinCharacters() throws Exception {
		// The text mixes Cyrillic and Chinese characters, and the server recording it unchanged
		// shows that the request kept them.
		assertTrue(new Sync2Manager().FeedbackHelp("Как вступить? 如何加入？", "ana@example.org", "ru", true));
		assertEquals("Как вступить? 如何加入？", harness.server.getHelpPosts().get(0).get("message"));
	}

	@Test
	public void companyListSyncStoresTheCompaniesAndReportsAnUnreachableServerAsIncomplete() throws Exception {
		run(BootstrapIntentService.class);
		run(CompanyDetailsListIntentService.class);
		assertEquals(List.of("Bean Corner", "Quickfix", "Threadline"), titles(SamyDataManager.getDatabaseManager().getAllCompanyDetails()));
		// The list service broadcasts STARTED, then COMPLETE or INCOMPLETE, then STOPPED.
		assertEquals(List.of("STARTED", "COMPLETE", "STOPPED"), companyListBroadcasts());

		// Clears the first run's broadcasts so the second sequence is checked on its own.
		shadowOf(app).clearBroadcastIntents();
		// Port 1 on loopback refuses connections, which makes the server unreachable for this run.
		Sync2Manager.setServer(app, "http://127.0.0.1:1", true);
		run(CompanyDetailsListIntentService.class);
		assertEquals(List.of("STARTED", "INCOMPLETE", "STOPPED"), companyListBroadcasts());
	}

	@Test
	public void eachMySamyCompanyGetsOneVoucherDownload() throws Exception {
		run(BootstrapIntentService.class);
		CompanyDetailsRequestModel request = new CompanyDetailsRequestModel();
		request.updateFrom(SamyDataManager.getSamyDataManager(app).getEndUserDetails());
		request.setCompanyIds(List.of(1, 2, 4)); // 1 and 4 want messages and vouchers
		List<CompanyDetails> companies = SamyDataManager.getSync2Manager().GetCompanyDetails(request).getCompanies();
		// Drains the services started during the fetch, so only those started by
		// checkMySamyCompanies are counted below.
		while (shadowOf(app).getNextStartedService() != null)
			;

		// Builds the service directly and calls checkMySamyCompanies without going through
		// onHandleIntent.
		Robolectric.buildService(DownloadCompanyDetailsIntentService.class).create().get().checkMySamyCompanies(companies);

		List<Integer> downloads = new ArrayList<>();
		// Collects the company id extra of each started voucher download, defaulting to 0 if it is
		// absent, and ignores other started services.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(DownloadVoucherDetailsIntentService.class.getName()))
				downloads.add(started.getIntExtra(CompanyDetails.class.getName(), 0));
		// Company 2 gets no download, while 1 and 4 get exactly one each, in list order.
		assertEquals(List.of(1, 4), downloads);
	}

	@Test
	public void voucherDownloadDeletesAStoredVoucherTheServerNoLongerLists() throws Exception {
		run(BootstrapIntentService.class);
		run(DownloadCompanyDetailsIntentService.class);
		Intent vouchers = new Intent(app, DownloadVoucherDetailsIntentService.class).putExtra(CompanyDetails.class.getName(), 1);
		harness.run(DownloadVoucherDetailsIntentService.class, vouchers);
		DatabaseManager db = SamyDataManager.getDatabaseManager();
		// the server lists 101 and 103; the stored 103 becomes 109, one it has replaced
		OpenHelperManager.getHelper(app, DatabaseHelper.class).getVoucherDetailsManager().updateId(db.getVoucherDetailsById(103), 109);
		// Releases the helper acquired on the line above so OpenHelperManager's count stays
		// balanced.
		OpenHelperManager.releaseHelper();

		// A second download with the same intent must delete 109 and store 103 again from the
		// server.
		harness.run(DownloadVoucherDetailsIntentService.class, vouchers);

		assertNull(db.getVoucherDetailsById(109));
		assertEquals("Happy hour", db.getVoucherDetailsById(103).getName());
	}

	/** The actions that CompanyDetailsListIntentService broadcast, without their prefix. */
	private List<String> companyListBroadcasts() {
		// Keeps actions that start with the service's class name and strips everything up to the
		// last dot, so an action ending in ".COMPLETE" yields "COMPLETE".
		List<String> actions = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.getAction().startsWith(CompanyDetailsListIntentService.class.getName()))
				actions.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	@Test
	public void refusedGetCompaniesRaisesSync2ExceptionWithTheServersMessage() throws Exception {
		EndUserDetails stranger = new EndUserDetails();
		// A user id the server has no record of makes GetCompanies fail.
		stranger.setId("no-such-user");
		CompaniesRequestModel request = new CompaniesRequestModel();
		request.updateFrom(stranger);
		try {
			new Sync2Manager().GetCompanies(request);
			// Reached only if GetCompanies returns normally.
			fail("no Sync2Exception");
		} catch (Sync2Exception e) {
			// The exception message must be the server's own text.
			assertEquals("Unknown user no-such-user", e.getMessage());
		}
	}
}
