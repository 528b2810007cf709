/*
 * Runs DatabaseManager and DatabaseHelper under Robolectric on records parsed from
 * stubs/server/data.json, with a fresh manager and helper built in setUp for every test. The
 * helpers wire and ofCompany pull entries by Id or CompanyId out of the parsed arrays, and
 * saveCompany stores one company with its categories, branches and vouchers. daos finds every
 * table through reflection over the helper's no-argument Dao getters. Read-back checks flatten
 * entities into strings or sorted sets, so the comparisons do not depend on the order of foreign
 * collections.
 */
package com.daldeza.samy.util;

import static org.junit.Assert.*;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldeza.samy.AppHarness;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.Category;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.ContactDetailBaseModel;
import net.eldavan.webservice.ContactDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.MembershipCardDetails;
import net.eldavan.webservice.Region;
import net.eldavan.webservice.Setting;
import net.eldavan.webservice.TesterId;
import net.eldavan.webservice.VoucherDetails;

/**
 * The database layer on Robolectric's SQLite, fed with the stand-in server's data (stubs/server/data.json)
 * read by Gson as Sync2Manager reads the wire.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	/**
	 * Date fields are parsed by GsonDateTypeAdapter rather than by Gson's own date handling, so
	 * the date strings in data.json become Date values.
	 */
	private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();
	/**
	 * Root object of data.json, parsed again in every setUp; wire and ofCompany search its
	 * top-level arrays such as Companies, Branches, Vouchers, Categories, Regions and Cards.
	 */
	private JsonObject data;
	/**
	 * Used only by daos to reach the table getters, and released in tearDown.
	 */
	private DatabaseHelper helper;
	private DatabaseManager dm;

	@Before
	public void setUp() throws Exception {
		// Runs first, before this test creates any manager or helper.
		AppHarness.resetStatics();
		Context app = RuntimeEnvironment.getApplication();
		// Built before the test fetches its own helper, and both use the helper that
		// OpenHelperManager shares.
		dm = new DatabaseManager(app, false);
		// OpenHelperManager counts each getHelper call, and it closes the helper only after every
		// acquisition has been released.
		helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// The path is relative to the directory the tests run from, and try-with-resources closes
		// the reader even if parsing throws.
		try (Reader r = new FileReader("stubs/server/data.json")) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	@After
	public void tearDown() {
		// one release for the DatabaseManager's helper, one for the test's
		OpenHelperManager.releaseHelper();
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void createsEveryTableItLists() throws Exception {
		// Each public no-argument Dao getter of DatabaseHelper counts as one table, so adding or
		// removing such a getter changes this count and breaks the equality below.
		List<Dao<?, ?>> daos = daos();
		assertEquals(37, daos.size());
		// A listed table that is absent from the database fails, and the assertion message is its
		// entity's simple name.
		for (Dao<?, ?> dao : daos)
			assertTrue(dao.getDataClass().getSimpleName(), dao.isTableExists());
	}

	@Test
	public void aRegionOrLanguageChangeEmptiesAllTablesButUserRegionAndTesterIds() throws Exception {
		// Fills the company, category, branch and voucher tables, so the drop has rows to remove.
		saveCompany(1);
		EndUserDetails user = new EndUserDetails();
		user.setId("user-1");
		user.setTesterIds(List.of(new TesterId(7, "tester-7")));
		dm.updateEndUserDetails(user);
		// Region 2 is stored so that the Region table also holds a row before the drop.
		dm.updateRegion(wire("Regions", 2, Region.class), false);

		// Drop and create run as a pair, and after both every listed table must exist again, not
		// only the kept ones.
		dm.dropTablesForRegionOrLanguageChange();
		dm.createTablesForRegionOrLanguageChange();

		// The test writes TesterId rows only through updateEndUserDetails, so their survival shows
		// the user's tester ids are kept with the user.
		Set<Class<?>> kept = Set.of(EndUserDetails.class, Region.class, TesterId.class);
		for (Dao<?, ?> dao : daos()) {
			assertTrue(dao.getDataClass().getSimpleName(), dao.isTableExists());
			// Having rows must match membership in kept: a kept table that is empty fails, and so
			// does any other table with rows left in it.
			assertEquals(dao.getDataClass().getSimpleName(), kept.contains(dao.getDataClass()), dao.countOf() > 0);
		}
		// Checks that the tester id string itself survived, not just the row count.
		assertEquals("tester-7", dm.getTesterIdAll().get(0).getTesterId());
	}

	@Test
	public void aCompanyWithItsChildrenReadsBackWhole() {
		saveCompany(1);

		// Read back from the database rather than from the saved object, so each assertion covers
		// the children loaded on read.
		CompanyDetails c = dm.getCompanyDetailsById(1);
		assertEquals("Bean Corner", c.getTitle());
		assertEquals(Long.valueOf(3), c.getRevision());
		assertEquals(240, c.getHeaderBarLogo().getWidth());
		assertTrue(c.getRatingService().getUrl().endsWith("Rating?CompanyId=1"));
		ContactDetails contact = c.getContactDetails();
		assertEquals("Mon-Sat 7:00-19:00", contact.getOpeningHours());
		assertEquals("+41 44 000 00 00", contact.getHotline().getValue());
		// Phone, email and website values are joined as three bracketed lists, each holding one
		// element for this company.
		assertEquals("[+41 44 000 00 01][hello@beancorner.example][http://beancorner.example]",
				values(contact.getPhoneNumbers()) + values(contact.getEmailAddresses()) + values(contact.getWebsites()));
		assertEquals(List.of("want_messages=true", "want_vouchers=true"), settings(c));
		assertEquals(Integer.valueOf(31), c.getMenuServiceItems().iterator().next().getId());
		// Both sides become sorted strings with each branch's contact lists, compared against
		// data.json's branches for company 1.
		assertEquals(branches(ofCompany("Branches", 1, Branch.class)), branches(c.getBranches()));
		// The TreeSet makes the id comparison independent of order, and only 101 and 103 are
		// expected as active.
		Set<Integer> vouchers = new TreeSet<>();
		for (VoucherDetails v : c.getActiveVouchers())
			vouchers.add(v.getId());
		assertEquals(Set.of(101, 103), vouchers);
		// saveCompany stores all categories before the company, so this lookup can resolve company
		// 1's category.
		assertEquals("Food & drink", dm.getCategoriesForCompanyDetails(c).get(0).getTitle());
	}

	@Test
	public void reSavingAStoredCompanyKeepsItsBranchesContacts() {
		saveCompany(1);

		// as NewCompaniesListAdapter does with a company read from the database
		dm.markCompanyDetailRead(dm.getCompanyDetailsById(1));

		// Compares the branches, with their contact lists, against the source data after the
		// second save, so a save that drops or duplicates them fails.
		assertEquals(branches(ofCompany("Branches", 1, Branch.class)), branches(dm.getCompanyDetailsById(1).getBranches()));
	}

	@Test
	public void anOfferPastItsEndIsNotKept() {
		// Company 2 is saved without branches or vouchers, and the returned object is what the
		// vouchers below refer to.
		CompanyDetails company = dm.updateCompanyDetails(wire("Companies", 2, CompanyDetails.class));

		// as CompanyServicesIntentService stores the offers it fetched: 102 runs until 2099, 105 ended in 2020
		for (VoucherDetails v : ofCompany("Vouchers", 2, VoucherDetails.class)) {
			// Each voucher gets its company before the merge.
			v.setCompanyDetails(company);
			// The merge must return null for 105 and an object for 102, and the equality enforces
			// exactly that pairing.
			assertEquals(v.getId() == 105, dm.mergeSerializedVoucherWithDatabaseVoucher(v) == null);
		}

		// 105 must leave no row, and 102 must be the only voucher of company 2.
		assertNull(dm.getVoucherDetailsById(105));
		assertEquals(Integer.valueOf(102), dm.getVoucherDetails(company).get(0).getId());
		assertEquals(1, dm.getVoucherDetails(company).size());
	}

	@Test
	public void aServerRefreshOfAStoredOfferKeepsTheUsersMySamy() {
		CompanyDetails company = dm.updateCompanyDetails(wire("Companies", 1, CompanyDetails.class));
		VoucherDetails stored = wire("Vouchers", 101, VoucherDetails.class);
		stored.setCompanyDetails(company);
		stored = dm.mergeSerializedVoucherWithDatabaseVoucher(stored);
		// MySamy is set locally on the merged voucher and then saved with updateVoucherDetails.
		stored.setMySamy(true);
		dm.updateVoucherDetails(stored);

		// A fresh parse carries only what data.json holds for 101, plus the changed name.
		VoucherDetails fromServer = wire("Vouchers", 101, VoucherDetails.class);
		fromServer.setName("Two croissants");
		fromServer.setCompanyDetails(company);
		dm.mergeSerializedVoucherWithDatabaseVoucher(fromServer);

		// The read-back must show the server's new name together with the locally set MySamy, so
		// the merge overwrites server fields but keeps that flag.
		VoucherDetails read = dm.getVoucherDetailsById(101);
		assertEquals("Two croissants", read.getName());
		assertTrue(read.isMySamy());
	}

	@Test
	public void aCompanyGoesThroughAParcelWithItsListsAndWithoutIdOrRevision() {
		CompanyDetails whole = wire("Companies", 1, CompanyDetails.class);
		whole.setBranches(ofCompany("Branches", 1, Branch.class));
		// deepCopy keeps the key removals off the shared data object; index 2 is the third company
		// in the array.
		JsonObject bare = data.getAsJsonArray("Companies").get(2).getAsJsonObject().deepCopy();
		for (String key : new String[] { "Id", "Revision", "VoucherService", "VouchersActivated" })
			bare.remove(key);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(whole, 0);
		parcel.writeParcelable(gson.fromJson(bare, CompanyDetails.class), 0);
		// The trailing string shows that both parcelables consumed exactly the bytes they wrote,
		// since any over- or under-read would misread it.
		parcel.writeString("after");
		// Rewinds so that reading starts from the first parcelable.
		parcel.setDataPosition(0);

		CompanyDetails read = parcel.readParcelable(CompanyDetails.class.getClassLoader());
		assertEquals(Long.valueOf(3), read.getRevision());
		assertEquals(List.of("want_messages=true", "want_vouchers=true"), settings(read));
		assertEquals(Integer.valueOf(31), read.getMenuServiceItems().iterator().next().getId());
		assertEquals(2, read.getBranches().size());
		assertEquals("Bean Corner Hauptbahnhof", read.getBranches().iterator().next().getName());
		CompanyDetails readBare = parcel.readParcelable(CompanyDetails.class.getClassLoader());
		// An absent Id and Revision must come back null rather than 0, so the parcel form has to
		// encode null apart from any number.
		assertNull(readBare.getId());
		assertNull(readBare.getRevision());
		assertEquals("Quickfix", readBare.getTitle());
		assertEquals(List.of("want_messages=false", "want_vouchers=false"), settings(readBare));
		assertEquals("after", parcel.readString());
		parcel.recycle();
	}

	@Test
	public void categoriesWithOneIdAreOneInASetAndACardFromTheWirePrints() {
		// Two separate parses of category 1 must collapse into one HashSet entry, which needs
		// equals and hashCode based on the id rather than on identity.
		Set<Category> categories = new HashSet<>(List.of(wire("Categories", 1, Category.class), wire("Categories", 1, Category.class)));
		assertEquals(1, categories.size());
		assertTrue(categories.contains(wire("Categories", 1, Category.class)));

		// The toString of card 21 must contain its companyId and its name.
		assertTrue(wire("Cards", 21, MembershipCardDetails.class).toString().contains("companyId=3, name=Quickfix Club"));
	}

	/** Saves company `id` of data.json with its categories, branches and offers, as the app's sync hands them over. */
	private void saveCompany(int id) {
		List<Category> categories = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("Categories"))
			categories.add(gson.fromJson(e, Category.class));
		// All categories are stored before the company, so the company's category links can
		// resolve.
		dm.updateCategoryCollection(categories);
		CompanyDetails c = wire("Companies", id, CompanyDetails.class);
		c.setBranches(ofCompany("Branches", id, Branch.class));
		c.setVouchers(ofCompany("Vouchers", id, VoucherDetails.class));
		// Branches and vouchers are attached first, so updateCompanyDetails receives them with the
		// company, and a null result fails at once.
		assertNotNull(dm.updateCompanyDetails(c));
	}

	/** The DAOs of every table DatabaseHelper lists, through its own getters. */
	private List<Dao<?, ?>> daos() throws Exception {
		List<Dao<?, ?>> daos = new ArrayList<>();
		// getMethods includes inherited public methods, and any of them that returns Dao and takes
		// no arguments is invoked and collected.
		for (Method m : DatabaseHelper.class.getMethods())
			if (m.getReturnType() == Dao.class && m.getParameterCount() == 0)
				daos.add((Dao<?, ?>) m.invoke(helper));
		return daos;
	}

	/**
	 * Parses the entry of the named array whose Id equals id, and an absent id fails with the
	 * array name and id, for example "Vouchers 999".
	 */
	private <T> T wire(String list, int id, Class<T> type) {
		for (JsonElement e : data.getAsJsonArray(list))
			if (e.getAsJsonObject().get("Id").getAsInt() == id)
				return gson.fromJson(e, type);
		throw new AssertionError(list + " " + id);
	}

	/**
	 * Parses every entry of the named array whose CompanyId equals companyId, in file order, and
	 * gives an empty list when none match.
	 */
	private <T> List<T> ofCompany(String list, int companyId, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray(list))
			if (e.getAsJsonObject().get("CompanyId").getAsInt() == companyId)
				found.add(gson.fromJson(e, type));
		return found;
	}

	/**
	 * Builds variable=value strings in the collection's iteration order, so the list comparisons
	 * in the tests depend on that order.
	 */
	private static List<String> settings(CompanyDetails c) {
		List<String> settings = new ArrayList<>();
		for (Setting s : c.getSettings())
			settings.add(s.getVariable() + "=" + s.getValue());
		return settings;
	}

	/**
	 * Formats with List.toString, for example "[a, b]", or "[]" when the collection is empty.
	 */
	private static String values(Collection<? extends ContactDetailBaseModel> entries) {
		List<String> values = new ArrayList<>();
		for (ContactDetailBaseModel e : entries)
			values.add(e.getValue());
		return values.toString();
	}

	/** Each branch as "id name phones emails websites", in id order. */
	private static Set<String> branches(Collection<Branch> branches) {
		Set<String> lines = new TreeSet<>();
		for (Branch b : branches)
			lines.add(b.getId() + " " + b.getName() + " " + values(b.getPhoneNumbers()) + values(b.getEmailAddresses()) + values(b.getWebsites()));
		return lines;
	}
}
