/*
 * Launches the main activity under Robolectric against the harness's server and checks both ways a
 * start can end: a finished bootstrap that lists the region's companies with the side menu behind,
 * or a first start with no reachable server that closes with an error. Each test gets a fresh
 * AppHarness in setUp, which does not launch, so a test can change the server before calling
 * launch; tearDown stops it. The titles helper flattens any list adapter into one bracketed
 * string, so a whole list is compared in one assertion.
 */
package com.daldeza.samy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;

import com.daldeza.samy.uidata.SamyMenuItemInterface;
import com.daldeza.samy.util.Sync2Manager;

/**
 * Native graphics mode makes draw render real pixels into the bitmap, and the fixed screen
 * qualifiers keep the picture's size the same from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SamyMainActivityTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		// No launch here: the no-server test must stop the server before the activity starts.
		harness = new AppHarness(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Launch: bootstrap, then the region's companies under Companies, the menu behind; the screen goes to target/start.png. */
	@Test
	public void startListsTheRegionsCompaniesWithTheMenuBehind() throws Exception {
		SamyMainActivity activity = harness.launch();

		assertEquals("[Threadline, Bean Corner, Quickfix]", titles(((ListFragment) harness.shown(R.id.content_frame)).getListAdapter()));
		assertEquals("[My Samy, My offers, My companies, , Companies, Alerts, Categories, Settings]",
				titles(((ListFragment) harness.shown(R.id.menu_frame)).getListAdapter()));
		// The bootstrap registers exactly one user on the server.
		assertEquals(1, harness.server.getUsers().size());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist;
		// try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** No server on a first start: the bootstrap ends INCOMPLETE and the activity closes with the error. */
	@Test
	public void firstStartWithoutServerClosesWithError() throws Exception {
		String url = harness.server.url();
		harness.server.stop();
		// Stores the stopped server's address as the app's server, so the launch's bootstrap has
		// nothing to reach.
		Sync2Manager.setServer(harness.app, url, true);

		SamyMainActivity activity = harness.launch();

		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.splash_error_internet), ShadowToast.getTextOfLatestToast());
	}

	private static String titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Menu items give their own title; any other item, such as a company row, is cut to
			// the text before the first comma of its toString.
			titles.add(item instanceof SamyMenuItemInterface ? ((SamyMenuItemInterface) item).getTitle() : item.toString().split(",")[0]);
		}
		return titles.toString();
	}
}
