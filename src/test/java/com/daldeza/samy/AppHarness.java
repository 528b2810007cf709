package com.daldeza.samy;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.daldeza.samy.util.Sync2Manager;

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
		server = StandInServer.start(0, Paths.get("stubs/server/data.json"));
		Sync2Manager.setServer(app, server.url(), true);
	}

	/** Launches SamyMainActivity and runs what it starts until nothing is left. */
	public SamyMainActivity launch() throws Exception {
		controller = Robolectric.buildActivity(SamyMainActivity.class).setup();
		runServices();
		return controller.get();
	}

	/**
	 * Runs each started service in turn (at most 50) and idles the main looper after each; stops
	 * once the activity is closing.
	 */
	public void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			if (intent.getAction() != null && intent.getAction().endsWith("STOP"))
				continue;
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			IntentService service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
			deliverEachBroadcast(service);
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Robolectric sets an ordered broadcast's result on the receiver when it is sent, not when it is
	 * delivered, so two ordered broadcasts queued for one receiver collide. A device delivers them one
	 * at a time; here the main looper is idled after each broadcast that the service sends.
	 */
	private static void deliverEachBroadcast(Service service) throws Exception {
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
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
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}
}
