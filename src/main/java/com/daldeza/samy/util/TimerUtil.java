package com.daldeza.samy.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple utility class that should simplify using of timers used for simply performance measurement
 * 
 */

@SuppressLint("SimpleDateFormat")
public class TimerUtil {

	private static final String TAG = TimerUtil.class.getSimpleName();

	// lets map each timer by a unique key and hold their start point in the map
	private static ConcurrentHashMap<String, Long> timerMap = new ConcurrentHashMap<String, Long>();

	// some simple format to show how date/time looks like
	private static final String format = "yyyy.MM.dd '@' HH:mm:ss z";

	/**
	 * This method should be called to mark the point when some timer started
	 */
	public static void startTimer(String timerId) {
		long currentTime = System.currentTimeMillis();
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and timers
		// may be started from any thread.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format); // we show when timer started in beautiful human readable form
		timerMap.put(timerId, currentTime);

		Log.d(TAG, "Timer '" + timerId + "' started at " + dateFormat.format(new Date(currentTime)));

	}

	/**
	 * This method should be called to mark the point when some timer was stopped
	 */
	public static void completeTimer(String timerId) {
		long currentTime = System.currentTimeMillis();
		// An id that was never started, or was already completed, only logs a message. The entry
		// is removed below, so each start can be completed once.
		if (timerMap.containsKey(timerId)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);

			long startTimeMS = timerMap.get(timerId);
			timerMap.remove(timerId);
			Log.d(TAG, "Timer '" + timerId + "' completed at " + dateFormat.format(new Date(currentTime)) + ", total MS: "
					+ (currentTime - startTimeMS));
		} else {
			Log.d(TAG, "Timer '" + timerId + "' was not started");
		}
	}

}
