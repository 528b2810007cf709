/*
 * Holds the action suffixes, extra keys and service list shared by the services and ServiceHelper.
 * Services build their broadcast actions by putting their own class name in front of a suffix, and
 * receivers read results under the extra keys.
 */
package com.daldeza.samy.service;

public class ServiceConstants {

	public static final String STATE_RUNNING = "state.RUNNING";
	
	public static final String ACTION_STARTED = "action.STARTED";
	public static final String ACTION_STOPPED = "action.STOPPED";
	public static final String ACTION_STOP = "action.STOP";
	public static final String ACTION_PROGRESS = "action.PROGRESS";
	public static final String ACTION_COMPLETE = "action.COMPLETE";
	public static final String ACTION_RETRY = "action.RETRY";
	public static final String ACTION_INCOMPLETE = "action.INCOMPLETE";
	
	public static final String INTENT_PACKAGE = "com.daldeza.samy";

	public static final String EXTRA_PROGRESS_VALUE = "com.daldeza.samy.extra.PROGRESS_VALUE";
	public static final String EXTRA_PROGRESS_TIME_ELAPSSED = "com.daldeza.samy.extra.PROGRESS_TIME_ELAPSSED";
	public static final String EXTRA_MAX_RETRIES = "com.daldeza.samy.extra.EXTRA_MAX_RETRIES";
	public static final String EXTRA_RETRY_VALUE = "com.daldeza.samy.extra.RETRY_VALUE";
	public static final String EXTRA_CONNECTION_ERROR = "com.daldeza.samy.extra.CONNECTION_ERROR";
	public static final String EXTRA_ERROR = "com.daldeza.samy.extra.ERROR";
	public static final String EXTRA_LOADER_ID = "com.daldeza.samy.extra.LOADER_ID";
	
	/**
	 * ServiceHelper.shutdownAllServices stops only the classes named here, matching each full
	 * class name against the running services.
	 */
	public static final String[]  ALL_SERVICES= {
			BootstrapIntentService.class.getName(),
			DownloadCompanyDetailsIntentService.class.getName()
	};
}
