package com.daldeza.samy;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.uidata.SamyMenuItemInterface;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import standin.server.StandInServer;

/**
 * The host's part of a start on Robolectric: the stand-in server, the app pointed at it through its
 * own setting, and the services that the app starts run one after the other, with the main looper
 * idled in between so that broadcasts arrive and fragments are committed.
 */
public class AppHarness {

	public final StandInServer server;
	public final Application app;
	public ActivityController<SamyMainActivity> controller;

	public AppHarness(Application app) throws Exception {
		this.app = app;
		// Reset before the server setting is written, so nothing left by an earlier test keeps the
		// old setting or database.
		resetStatics();
		server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
		Sync2Manager.setServer(app, server.url(), true);
	}

	/** Launches SamyMainActivity and runs what it starts until nothing is left. */
	public SamyMainActivity launch() throws Exception {
		// setup() takes the activity through create, start and resume to visible.
		controller = Robolectric.buildActivity(SamyMainActivity.class).setup();
		runServices();
		return controller.get();
	}

	/** The fragment shown in the given frame (R.id.content_frame or R.id.menu_frame). */
	public Fragment shown(int frame) {
		return controller.get().getSupportFragmentManager().findFragmentById(frame);
	}

	/** Taps the sliding menu's row with the given title, then runs what that starts. */
	public void menu(String title) throws Exception {
		ListView list = ((ListFragment) shown(R.id.menu_frame)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((SamyMenuItemInterface) list.getItemAtPosition(i)).getTitle())) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no menu row " + title);
	}

	/** Taps a list's row, then runs what that starts. */
	public void tap(ListView list, int position) throws Exception {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		runServices();
	}

	/** The back key, then what that starts. */
	public void back() throws Exception {
		controller.get().onBackPressed();
		runServices();
	}

	/**
	 * Runs each started service in turn (at most 50) and idles the main looper after each; stops
	 * once the activity is closing.
	 */
	public void runServices() throws Exception {
		// Idled first, so that work posted to the main thread can start services before the queue
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The cap of 50 ends a chain of services that keep starting one another.
		for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			// STOP intents are dropped, not run.
			if (intent.getAction() != null && intent.getAction().endsWith("STOP"))
				continue;
			// asSubclass throws if the started service is not an IntentService.
			run(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent);
		}
	}

	/** Runs one service's work for the intent, as its worker thread would. */
	public void run(Class<? extends IntentService> type, Intent intent) throws Exception {
		// Only create() runs, never onStartCommand, so IntentService's worker thread never starts;
		// the work runs on the test thread below.
		IntentService service = Robolectric.buildService(type, intent).create().get();
		// Installed before the work runs, so every broadcast it sends goes through the wrapper.
		deliverEachBroadcast(service);
		// Looked up on IntentService, where it is declared; invoke still runs the subclass's
		// override.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper at least the given number of times, 20 ms apart, then on while the
	 * loaders' pool has loads running or queued (10 s at most), and once more for their results.
	 */
	public static void settleLoads(int times) throws Exception {
		Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		pool.setAccessible(true);
		ThreadPoolExecutor loads = (ThreadPoolExecutor) pool.get(null);
		// With times 20: at least 20 rounds (about 400 ms), then at most 500 rounds, 10 s, while
		// loads run or wait.
		for (int i = 0; i < times || (i < 500 && loads.getActiveCount() + loads.getQueue().size() > 0); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The app keeps its data manager, service helper and ORMLite's helper statically, and they
	 * outlive a test in Robolectric's sandbox; each test starts without them and so on a new database.
	 */
	public static void resetStatics() throws Exception {
		for (Class<?> type : new Class<?>[] { SamyDataManager.class, ServiceHelper.class }) {
			for (Field field : type.getDeclaredFields()) {
				// Only fields of the class's own type, the held instance, are cleared; other
				// statics stay.
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Field helpers = OpenHelperManager.class.getDeclaredField("instanceCount");
		helpers.setAccessible(true);
		// Each release lowers the count, so the next helper asked for is opened anew.
		while (helpers.getInt(null) > 0)
			OpenHelperManager.releaseHelper();
	}

	/**
	 * Robolectric sets an ordered broadcast's result on the receiver when it is sent, not when it is
	 * delivered, so two ordered broadcasts queued for one receiver collide. A device delivers them one
	 * at a time; here the main looper is idled after each broadcast that the service sends.
	 */
	private static void deliverEachBroadcast(Service service) throws Exception {
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		// The service's context calls pass through its base, so only the two sends below change;
		// everything else reaches the old base.
		base.set(service, new ContextWrapper(service.getBaseContext()) {
			@Override
			public void sendOrderedBroadcast(Intent intent, String permission) {
				super.sendOrderedBroadcast(intent, permission);
				shadowOf(Looper.getMainLooper()).idle();
			}

			@Override
			public void sendBroadcast(Intent intent) {
				super.sendBroadcast(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
		});
	}

	public void stop() {
		// Null when the test failed before launching.
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}
}
