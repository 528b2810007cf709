package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldeza.samy.fragments.CardInformationFragment;
import com.daldeza.samy.fragments.CardRegistationFragment;
import com.daldeza.samy.fragments.MembershipCardFragment;
import com.daldeza.samy.fragments.SimpleHtmlFragment;
import com.daldeza.samy.fragments.SimpleWebContentFragment;
import com.daldeza.samy.uidata.CompanyServiceItemInterface;
import com.daldeza.samy.uidata.MembershipCardItem;
import com.google.gson.JsonObject;
import com.slidingmenu.lib.SlidingMenu;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.MembershipCardDetails;

/** Membership cards of a company (Quickfix: card 21 "Quickfix Club" with an activation code, card 22 "Quickfix Gold"). */
@RunWith(RobolectricTestRunner.class)
public class MembershipCardsTest {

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

	/** The cards come from the server; a card the user holds is listed first, with the registered icon. */
	@Test
	public void companysCardsAreFetchedWithRegisteredOnesFirst() throws Exception {
		// Registered on the server before the cards are opened, so the first fetch already lists
		// it as held.
		holdGoldCard();

		ListView cards = openCards();

		// The held Gold card comes first with card_green; Club, not held, follows with cards_icon.
		assertEquals("[Quickfix Gold card_green, Quickfix Club cards_icon]", rows(cards));
		Dialog updating = ShadowDialog.getLatestDialog();
		// The progress dialog was shown for the fetch and is dismissed once the cards arrive.
		assertTrue(updating instanceof ProgressDialog && !updating.isShowing());
	}

	/** A card not yet held: its registration title and text, a sign-up page and the activation form. */
	@Test
	public void cardInformationShowsHowToRegister() throws Exception {
		// Row 0 is Quickfix Club, which the user does not hold.
		harness.tap(openCards(), 0);

		CardInformationFragment info = (CardInformationFragment) harness.shown(R.id.content_frame);
		assertEquals("Get a Quickfix Club card", text(info.getView(), R.id.registration_title));
		assertEquals("Ask for your activation code in any Quickfix shop.", text(info.getView(), R.id.registration_text));
		assertEquals("[Get a card now card_green, I have an activation code card_green]", rows(info.getListView()));

		harness.tap(info.getListView(), 0);
		SimpleWebContentFragment page = (SimpleWebContentFragment) harness.shown(R.id.content_frame);
		// The fragment reads its page from an argument keyed by its class name plus ".extra.URI".
		assertEquals(harness.server.url() + "/page/register/21", page.getArguments().getString(SimpleWebContentFragment.class.getName() + ".extra.URI"));
	}

	/** The form shows the card's fields; a valid form registers the card on the server and opens it. */
	@Test
	public void validFormRegistersAndOpensTheCard() throws Exception {
		View form = openForm();
		assertEquals("Activate your card", text(form, R.id.form_title));
		// 0 is View.VISIBLE and 8 is View.GONE: this card's form asks for no card number.
		assertEquals("[0, 0, 0, 8]", visibility(form, R.id.activation_code, R.id.first_name, R.id.last_name, R.id.card_number));

		save(form, "QF-2024", "Anna", "Muster");

		assertTrue(cardPage().contains("Quickfix Club"));
		// The server keeps the user's cards keyed by card id as text.
		assertTrue(user().getAsJsonObject("Cards").has("21"));
	}

	/** A wrong activation code, then a missing last name: each refused with its message, nothing registered. */
	@Test
	public void formRefusesWrongCodeAndMissingField() throws Exception {
		View form = openForm();

		save(form, "QF-9999", "Anna", "Muster");
		// A refused code shows a toast and keeps the form open.
		assertEquals(harness.app.getString(R.string.invalid_activation_code_text), ShadowToast.getTextOfLatestToast());

		save(form, "QF-2024", "Anna", "");
		assertEquals(harness.app.getString(R.string.invalid_last_name), ShadowToast.getTextOfLatestToast());

		assertTrue(harness.shown(R.id.content_frame) instanceof CardRegistationFragment);
		// Neither refusal registered anything on the server.
		assertEquals(0, user().getAsJsonObject("Cards").size());
	}

	/** A held card opens its card page; a confirmed long press unregisters it and the list moves it back. */
	@Test
	public void registeredCardOpensAndLongPressUnregisters() throws Exception {
		holdGoldCard();
		ListView cards = openCards();

		harness.tap(cards, 0);
		assertTrue(cardPage().contains("Quickfix Gold"));
		harness.back();

		final ListView list = ((ListFragment) harness.shown(R.id.content_frame)).getListView();
		// Row 0 is the held Gold card, listed first.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove the card Quickfix Gold?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the list has been fetched again and Club is back on top.
		settle(() -> rows(list).startsWith("[Quickfix Club"));

		assertEquals("[Quickfix Club cards_icon, Quickfix Gold cards_icon]", rows(list));
		assertEquals(0, user().getAsJsonObject("Cards").size());
	}

	/** A card page turns the menu's swipe off, and again when the app comes back to it. */
	@Test
	public void cardPageKeepsTheMenuSwipeOffWhenTheAppReturns() throws Exception {
		holdGoldCard();
		harness.tap(openCards(), 0);
		// A full pause, stop, restart, start and resume, as when the user leaves the app and comes
		// back to it.
		harness.controller.pause().stop().restart().start().resume();
		assertTrue(cardPage().contains("Quickfix Gold"));
		assertEquals(SlidingMenu.TOUCHMODE_MARGIN, harness.controller.get().getSlidingMenu().getTouchModeAbove());
	}

	/** Card information for a card that the company does not list, or for a company without cards, opens with no rows. */
	@Test
	public void cardInformationWithoutTheCardOpensEmpty() throws Exception {
		openCards();
		SamyMainActivity activity = harness.controller.get();
		for (int company : new int[] { 3, 1 }) { // Quickfix lists cards 21 and 22; Bean Corner has none
			Bundle args = new Bundle();
			args.putInt(CompanyDetails.class.getName(), company);
			// Card 23 is listed by neither company.
			args.putInt(MembershipCardDetails.class.getName(), 23);
			activity.switchContent(activity.currentMenu, CardInformationFragment.newInstance(args), true);
			harness.runServices();
			assertEquals(0, ((ListFragment) harness.shown(R.id.content_frame)).getListView().getCount());
		}
	}

	// ---- helpers ----

	/** Companies → Quickfix → Cards (agreeing to add Quickfix to My Samy), once the cards are listed. */
	private ListView openCards() throws Exception {
		ListView companies = ((ListFragment) harness.shown(R.id.content_frame)).getListView();
		harness.tap(companies, indexOf(companies, "Quickfix"));
		ListView services = ((ListFragment) harness.shown(R.id.content_frame)).getListView();
		harness.tap(services, indexOf(services, "Cards"));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// The question comes only while Quickfix is not yet in My Samy.
		if (add != null && add.isShowing()) {
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			harness.runServices();
		}
		assertTrue(harness.shown(R.id.content_frame) instanceof MembershipCardFragment);
		final ListView cards = ((ListFragment) harness.shown(R.id.content_frame)).getListView();
		// The cards load in the background; waits until both are listed.
		settle(() -> cards.getAdapter().getCount() == 2);
		return cards;
	}

	/** The Quickfix Club card's registration form. */
	private View openForm() throws Exception {
		harness.tap(openCards(), 0);
		harness.tap(((ListFragment) harness.shown(R.id.content_frame)).getListView(), 1);
		return harness.shown(R.id.content_frame).getView();
	}

	/** Fills the form and taps Save; waits for the code check and, when sent, the registration. */
	private void save(View form, String code, String first, String last) throws Exception {
		((EditText) form.findViewById(R.id.activation_code)).setText(code);
		((EditText) form.findViewById(R.id.first_name)).setText(first);
		((EditText) form.findViewById(R.id.last_name)).setText(last);
		// Cleared so that only a toast from this save ends the wait below.
		ShadowToast.reset();
		form.findViewById(R.id.save_form_btn).performClick();
		// A refusal shows a toast; a registration opens the card page.
		settle(() -> ShadowToast.shownToastCount() > 0 || harness.shown(R.id.content_frame) instanceof SimpleHtmlFragment);
		harness.runServices();
	}

	/** The HTML the card page shows. */
	private String cardPage() {
		SimpleHtmlFragment page = (SimpleHtmlFragment) harness.shown(R.id.content_frame);
		// The card page loads its HTML with loadDataWithBaseURL, so the HTML is read from there
		// rather than from a URL.
		return shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
	}

	/** The user holds the Gold card already, registered elsewhere with the card's form. */
	private void holdGoldCard() throws Exception {
		// Registers as the server's first user, with card 22's fields as the form would send them.
		String model = "{\"UserId\":\"" + user().get("Id").getAsString() + "\",\"CardId\":22,\"SubmittedFields\":["
				+ "{\"Variable\":\"card_number\",\"Value\":\"G-1\"},{\"Variable\":\"firstname\",\"Value\":\"Anna\"},"
				+ "{\"Variable\":\"lastname\",\"Value\":\"Muster\"}]}";
		// The model goes URL-encoded as a query parameter; the reply must report success.
		try (InputStream in = new URL(harness.server.url() + "/api/sync/AddCardMember?serialisedModel=" + URLEncoder.encode(model, "UTF-8")).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"Success\":true"));
		}
	}

	private JsonObject user() {
		// The server's first user is the one the app signed in as.
		return harness.server.getUsers().get(0);
	}

	/** Idles the main looper while background work (loaders, threads, async tasks) runs, until the condition holds. */
	private static void settle(BooleanSupplier done) throws Exception {
		// At most 100 rounds of 50 ms, so 5 s; if the condition never holds it returns quietly,
		// and the caller's assertions report.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static int indexOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Service rows match on their title; other rows on their text up to the first comma.
			if (title.equals(item instanceof CompanyServiceItemInterface ? ((CompanyServiceItemInterface) item).getTitle() : item.toString().split(",")[0]))
				return i;
		}
		throw new AssertionError("no row " + title);
	}

	/** Each card row's title and icon name. */
	private static String rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MembershipCardItem item = (MembershipCardItem) list.getAdapter().getItem(i);
			// The icon is given by its resource entry name, for example card_green.
			rows.add(item.getTitle() + " " + list.getResources().getResourceEntryName(item.getIconResourceId()));
		}
		return rows.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String visibility(View view, int... ids) {
		List<Integer> shown = new ArrayList<Integer>();
		for (int id : ids)
			shown.add(view.findViewById(id).getVisibility());
		return shown.toString();
	}
}
