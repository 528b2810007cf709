/*
 * Stops a HologramView's rotation when a Message's data bundle has "result" equal to "success";
 * any other or missing value does nothing.
 */
package com.daldeza.samy.handlers;

import android.os.Handler;
import android.os.Message;

import com.daldeza.samy.view.HologramView;

import java.lang.ref.WeakReference;

public class HologramMessageHandler extends Handler {
	/**
	 * Weak, so a queued message does not keep the view alive; get() returns null once it is
	 * collected.
	 */
	private final WeakReference<HologramView> mTarget;

	public HologramMessageHandler(HologramView hologramView) {
		mTarget = new WeakReference<HologramView>(hologramView);
	}

	@Override
	public void handleMessage(Message msg) {
		String result = msg.getData().getString("result");
		if (result != null) {
			if (result.equals("success")) {
				// message is success
				HologramView hologramView = mTarget.get();
				if (hologramView != null) {
					hologramView.setRotating(false);
				}
			}
		}

	}
}
