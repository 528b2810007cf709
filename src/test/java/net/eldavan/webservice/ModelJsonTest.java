/*
 * Parses one hand-written GetCompanyDetails reply with the same Gson setup used for the wire data,
 * then checks that every nested part maps onto the model. The parts checked are the scalars, the
 * NewSince date, both logos, the contact lists, settings, menu items, the rating service, branch
 * coordinates and category ids.
 */
package net.eldavan.webservice;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.daldeza.samy.util.GsonDateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.eldavan.webservice.response.CompanyDetailsResponseModel;

/**
 * The model classes read from the server's JSON by Gson as Sync2Manager builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

	/**
	 * With GsonDateTypeAdapter registered, NewSince, a timestamp without a zone, parses into a
	 * Date.
	 */
	private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateTypeAdapter()).create();

	/** A GetCompanyDetails reply in the wire form (see stubs/server/data.json and the stand-in server). */
	private static final String REPLY = ("{'Success':true,'Message':null,'Companies':[{'Id':1,'Revision':3,'Title':'Bean Corner',"
			+ "'NewSince':'2024-01-02T03:04:05','VoucherCount':2,'NumberOfBranches':1,'_LogoColour':'#6F4E37',"
			+ "'TinyLogo':{'Url':'http://h/t.png','Width':64,'Height':64},'HeaderBarLogo':{'Url':'http://h/h.png','Width':240,'Height':80},"
			+ "'ContactDetails':{'OpeningHours':'7-19','Hotline':{'Value':'+41 1'},'PhoneNumbers':[{'Value':'+41 2'}],"
			+ "'EmailAddresses':[{'Value':'a@b.example'}],'Websites':[{'Value':'http://b.example'}]},"
			+ "'Settings':[{'Variable':'want_messages','Value':true}],'MenuServiceItems':[{'Id':31,'Revision':1,'Title':'Menu','Type':'web'}],"
			+ "'RatingService':{'Title':'Rate us','Url':'http://h/r'},'Branches':[{'Latitude':47.5,'Longitude':8.5}],'Categories':[1,4]}]}")
			.replace('\'', '"');

	@Test
	public void aCompanyDetailsReplyReadsIntoTheModel() {
		// The whole reply is parsed in one call, so a mismatch in any nested type fails either
		// here or in the assertions below.
		CompanyDetailsResponseModel reply = gson.fromJson(REPLY, CompanyDetailsResponseModel.class);

		assertTrue(reply.isSuccess());
		CompanyDetails c = reply.getCompanies().get(0);
		assertEquals(Integer.valueOf(1), c.getId());
		assertEquals(Long.valueOf(3), c.getRevision());
		assertEquals("Bean Corner", c.getTitle());
		// The expected Date is built in the default time zone with month 0 meaning January, so the
		// adapter must read NewSince as local time.
		assertEquals(new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime(), c.getNewSince());
		assertEquals(2, c.getVoucherCount());
		// NumberOfBranches in the JSON must surface through getBranchCount.
		assertEquals(Integer.valueOf(1), c.getBranchCount());
		assertEquals("http://h/t.png 64", c.getTinyLogo().getUrl() + " " + c.getTinyLogo().getWidth());
		assertEquals("http://h/h.png 80", c.getHeaderBarLogo().getUrl() + " " + c.getHeaderBarLogo().getHeight());
		ContactDetails contact = c.getContactDetails();
		assertEquals("7-19 +41 1", contact.getOpeningHours() + " " + contact.getHotline().getValue());
		// The phone value from the JSON is read back here through getNumber rather than getValue.
		assertEquals("+41 2", contact.getPhoneNumbers().iterator().next().getNumber());
		assertEquals("a@b.example", contact.getEmailAddresses().iterator().next().getValue());
		assertEquals("http://b.example", contact.getWebsites().iterator().next().getValue());
		Setting setting = c.getSettings().iterator().next();
		// The boolean true in the JSON must print as "true" when concatenated.
		assertEquals("want_messages true", setting.getVariable() + " " + setting.getValue());
		MenuServiceItem item = c.getMenuServiceItems().iterator().next();
		assertEquals("31 Menu web", item.getId() + " " + item.getTitle() + " " + item.getType());
		assertEquals("Rate us http://h/r", c.getRatingService().getTitle() + " " + c.getRatingService().getUrl());
		// Branches that carry only coordinates read into SimpleBranch objects through
		// getSimpleBranches.
		SimpleBranch branch = c.getSimpleBranches().iterator().next();
		assertEquals("47.5 8.5", branch.getLatitude() + " " + branch.getLongitude());
		// The plain id array [1, 4] must become a list of Integers in the same order.
		assertEquals(List.of(1, 4), c.getCategoryIds());
	}
}
