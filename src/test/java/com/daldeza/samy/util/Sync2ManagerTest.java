package com.daldeza.samy.util;

import static org.junit.Assert.*;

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
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.daldeza.samy.AppHarness;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.BootstrapIntentService;
import com.daldeza.samy.service.DownloadCompanyDetailsIntentService;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.exception.Sync2Exception;
import net.eldavan.webservice.request.CompaniesRequestModel;
import net.eldavan.webservice.request.SetRegionRequestModel;


/** The app's sync path (Sync2Manager, SamyDataManager, the download services) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Sync2ManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness(app);
		// The services tell the loaders of the activity, which the app always starts before them.
		SamyLoaderManager.getInstance(Robolectric.buildActivity(SherlockFragmentActivity.class).create().get(), true);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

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
		run(BootstrapIntentService.class);
		assertEquals(stored.getId(), SamyDataManager.getSamyDataManager(app).getEndUserDetails().getId());
		assertEquals("en", stored.getLanguageCode());
		assertEquals(Integer.valueOf(2), stored.getRegionId());
		assertEquals(6, SamyDataManager.getDatabaseManager().getAllCategories().size());
	}

	@Test
	public void downloadStoresTheRegionsCompaniesWithCategoriesLogosAndMySamy() throws Exception {
		run(BootstrapIntentService.class);
		run(DownloadCompanyDetailsIntentService.class);
		DatabaseManager db = SamyDataManager.getDatabaseManager();
		assertEquals(List.of("Bean Corner", "Threadline", "Quickfix"), titles(db.getAllCompanyDetailsByChosenCategories()));
		assertEquals(List.of("Bean Corner"), titles(db.getAllCompaniesInMySamy()));
		assertTrue(db.getCompanyDetailsById(1).getHeaderBarLogo().getImageData().length > 0);
	}

	@Test
	public void downloadDeletesCompaniesTheServerNoLongerLists() throws Exception {
		run(BootstrapIntentService.class);
		run(DownloadCompanyDetailsIntentService.class);
		SetRegionRequestModel region = new SetRegionRequestModel();
		region.updateFrom(SamyDataManager.getSamyDataManager(app).getEndUserDetails());
		region.setRegionId("5");
		assertTrue(SamyDataManager.getSync2Manager().SetRegion(region).isSuccess());
		run(DownloadCompanyDetailsIntentService.class);
		assertEquals(List.of("Harbour Books"), titles(SamyDataManager.getDatabaseManager().getAllCompanyDetails()));
	}

	@Test
	public void refusedGetCompaniesRaisesSync2ExceptionWithTheServersMessage() throws Exception {
		EndUserDetails stranger = new EndUserDetails();
		stranger.setId("no-such-user");
		CompaniesRequestModel request = new CompaniesRequestModel();
		request.updateFrom(stranger);
		try {
			new Sync2Manager().GetCompanies(request);
			fail("no Sync2Exception");
		} catch (Sync2Exception e) {
			assertEquals("Unknown user no-such-user", e.getMessage());
		}
	}
}
