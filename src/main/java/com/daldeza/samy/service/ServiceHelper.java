package com.daldeza.samy.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton that starts, stops and queries services through the latest activity it
 * was given.
 */
public class ServiceHelper {
	private static String TAG = ServiceHelper.class.getSimpleName();

	private static ServiceHelper sServiceHelper = null;
	
	private SherlockFragmentActivity activity;

	private ServiceHelper(SherlockFragmentActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Creates a new instance of ServiceHelper or returns an existing instance
	 * 
	 * @param activity
	 * @return Returns an singleton instance of ServiceHelper
	 */
	public static ServiceHelper getInstance(SherlockFragmentActivity activity) {
		if (sServiceHelper == null) {
			sServiceHelper = new ServiceHelper(activity);
		} else if (activity != null) {
			// A new activity, e.g. after a rotation, replaces the destroyed one.
			sServiceHelper.activity = activity;
		}

		return sServiceHelper;
	}

	/**
	 * Starts an IntentService
	 * 
	 * @param intent
	 * @param receiver
	 * @param filter
	 */
	public void startService(Intent intent, BroadcastReceiver receiver, IntentFilter filter) {
		// Does nothing when no activity was given; the receiver is registered before starting so
		// no early broadcast is missed.
		if (sServiceHelper != null && activity != null) {
			if (receiver != null) {
				registerReciver(receiver, filter);
			} else {
				Log.w(TAG, "NULL receiver");
			}
			Log.e(TAG, "Starting service: " + intent.toString());
			activity.startService(intent);
		}
	}

	/**
	 * Stops all samy services
	 */
	public void shutdownAllServices() {
		if (sServiceHelper != null && activity != null) {
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service so none of ours is cut off.
			List<RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
			for (String ourService : ServiceConstants.ALL_SERVICES) {
				for (RunningServiceInfo service: runningServices) {
					if (ourService.equals(service.service.getClassName())) {
						try {
							activity.stopService(new Intent(activity, Class.forName(ourService)));
							Log.e(TAG, "STOP SERVICE: " + ourService);
						} catch (ClassNotFoundException e) {
							Log.e(TAG, "shutdownAllServices(): ClassNotFoundException Class.forName(" + ourService + ")", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if a service is running
	 * 
	 * @param serviceClass
	 * @return
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {
		if (sServiceHelper != null && activity != null) {
			ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			for (RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Register a BroadcastReceiver to handle actions specified by intentFilter
	 * 
	 * @param receiver
	 * @param intentFilter
	 */
	public void registerReciver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		// Registers on the stored activity, so receivers must be unregistered on that same
		// activity.
		if (sServiceHelper != null && activity != null) {
			activity.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Unregisters a broadcast receiver
	 * 
	 * @param receiver
	 */
	public void unregisterReceiver(BroadcastReceiver receiver){
		if (sServiceHelper != null && activity != null) {
			try {
				// Unregistering a receiver that is not registered throws; this is logged and
				// ignored so callers can unregister unconditionally.
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
				Log.w(TAG, "Trying to Unregister a non registered Receiver");
			}
		}
	}
	
	/**
	 * Merges only the actions of the given filters; categories, data and priority are dropped.
	 * Returns null when the array itself is null.
	 */
	public static IntentFilter CombineFilters(IntentFilter... intentFilters){
		    IntentFilter result = null;
		    if(intentFilters != null){
		        result = new IntentFilter();
		        for(IntentFilter filter : intentFilters){
		            Iterator<String> actions = filter.actionsIterator();
		            while(actions.hasNext()){
		                result.addAction(actions.next());
		            }
		        }
		    }
		    return result;
	}
}
