/*
 * Shows a voucher's scan page with a hologram view and a countdown that expires the offer. On the
 * first activity creation it records a Voucher_Redemption interaction, starts the interaction
 * service and then calls startOffer. startOffer runs two timers: one redraws a progress arc every
 * 150 ms in proportion to the elapsed time, and one updates the seconds text once a second and
 * triggers expiry when the elapsed time passes EXPIRATION_TIME. startTime is the shared state: it
 * is null before the offer starts and again after expiry. onPause stops both timers, and onResume
 * restarts them with the remaining time. Expiry saves the voucher as expired, notifies loaders and
 * shows a dialog that leaves the screen.
 */
package com.daldeza.samy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.HtmlUtil;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.view.HologramView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.VoucherDetails;

/**
 * Shows a coupon page which holds an hologram view and a expiration counter.
 * 
 */
public class TimedOfferCouponFragment extends OfferCouponFragment {

	private final static String TAG = TimedOfferCouponFragment.class.getName();
	/**
	 * Offer lifetime in milliseconds, 180000 by default. onCreateView replaces it with the
	 * voucher's time limit when that is positive, and it is compared with millisecond deltas
	 * everywhere.
	 */
	private int EXPIRATION_TIME = 1000 * 60 * 3; // 3 min
	/**
	 * The hologram click thread sleeps this long (3000 ms) before it reports success to the
	 * hologram view.
	 */
	private static final int ROTATION_MS = 1000 * 3;
	private static final String RESULT = "result";
	private static final String SUCCESS = "success";
	/**
	 * Seconds shown in the countdown text, starting at 180 from the default lifetime. onResume
	 * recomputes it from the actual time left.
	 */
	private int counter = EXPIRATION_TIME / 1000;
	/**
	 * Becomes true when the elapsed time passes the lifetime or a UI handoff fails. Both timer
	 * tasks stop posting work once it is true.
	 */
	private boolean expired = false;
	/**
	 * Start angle of the progress arc. ArcShape measures angles clockwise from 3 o'clock, so 270
	 * puts the start at 12 o'clock.
	 */
	private int offset = 270;
	private VoucherDetails voucher;
	private Timer timer;
	private Timer arcTimer;
	private ShapeDrawable progressArc;
	private int arcColor;
	private int arcColorExpired;
	private ImageView circleView;
	/**
	 * Null before the offer starts and again after it expires. Every timer tick and every
	 * lifecycle check derives the elapsed time from it.
	 */
	private Date startTime;
	private long deltaTime;

	public static OfferCouponFragment newInstance(
			OfferFragment fragment, Bundle bundle) {
		// Delegates to newTimedInstance, so callers of the base factory get the timed variant.
		return newTimedInstance(fragment, bundle);
	}

	public static TimedOfferCouponFragment newTimedInstance(
			OfferFragment parent, Bundle bundle) {
		TimedOfferCouponFragment frag = new TimedOfferCouponFragment();
		frag.setArguments(bundle);
		// This parent offer fragment is told when the offer expires.
		frag.setParent(parent);
		return frag;
	}

	@Override
	public void readArguments() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			// The voucher id is stored under the VoucherDetails class name. An id of 0 or below,
			// including a missing key, leaves voucher null.
			int voucherId = bundle.getInt(VoucherDetails.class.getName(), 0);
			if (voucherId > 0) {
				voucher = SamyDataManager.getDatabaseManager().getVoucherDetailsById(voucherId);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built only once. Later calls detach the kept view from its old parent and
		// return it, so the setup below runs a single time.
		if (view == null) {
			view = inflater.inflate(R.layout.offer_coupon, container, false);
			webView = (WebView) view.findViewById(R.id.webview);
			readArguments();

			if (voucher != null) {
				if (voucher.getTimeLimit() > 0)
					EXPIRATION_TIME = voucher.getTimeLimit();

				data = voucher.getVoucherScanHtml();


				if (data != null) {
					// embed the referenced images as image data
					data = HtmlUtil.ReplaceImgTagsWithImageData(data);
				} else {
					// When there is no scan HTML, a minimal page is built from the voucher name as
					// a heading and its subline as a paragraph.
					data = "<h1>" + voucher.getName() + "</h1>"
							+ "<p>" + voucher.getSubline() + "</p>";
				}
				webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", "");

				// One full turn about the view's own centre (pivots 0.5 and 0.5 relative to
				// itself), lasting 3000 ms.
				anim = new RotateAnimation(0.0f, 360.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(3000);
					
				arcColor = getActivity().getResources().getColor(
						R.color.green_btn);
				arcColorExpired = getActivity().getResources().getColor(
						R.color.red_btn);

				hologramView = (HologramView) view
						.findViewById(R.id.hologram_view);
				hologramView.setTitle(voucher.getName());
			}
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);

		}

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated");

		activity = (SamyMainActivity) getActivity();

		// Keeps the hologram's rotating flag in step with the animation: it is turned on at the
		// start and off at the end.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				hologramView.setRotating(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hologramView.setRotating(false);
			}
		});

		hologramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hologramView.setRotating(true);
				// The wait runs off the UI thread, so the click returns at once. After
				// ROTATION_MS, a message carrying result=success is sent through the handler the
				// hologram view holds.
				new Thread(new Runnable() {
					@Override
					public void run() {
						SystemClock.sleep(ROTATION_MS);
						Bundle b = new Bundle();
						b.putString(RESULT, SUCCESS);
						Message result = new Message();
						result.setData(b);

						if (hologramView != null) {
							hologramView.getHandler().sendMessage(result);
						}
					}
				}).start();
			}
		});

		// start offer timer
		if (!expired) {
			// the redemption is recorded once, when the offer starts; startOffer sets startTime
			if (voucher != null && startTime == null) {
			// use voucher
				Interaction interaction = new Interaction("Voucher_Redemption");
				// The interaction carries the voucher and is flagged as the voucher's first use.
				interaction.setDetail(voucher);
				interaction.setVoucherFirstUse(true);
				Location loc = ((SamyMainActivity) getActivity()).getLastLocation();
				// A location is attached only when one is known, together with the time it was
				// taken.
				if (loc != null) {
					interaction.setInteractionLocation(loc, ((SamyMainActivity) getActivity()).getLastLocationTimeStamp());
				}
				// The interaction is stored in the database first; then the service is started
				// with the last location bundle as extras.
				SamyDataManager.getDatabaseManager().addInteraction(interaction);

				Intent interactionIntent = new Intent(getActivity().getApplicationContext(), InteractionIntentService.class);
				interactionIntent.putExtras(((SamyMainActivity) getActivity()).getLastLocationBundle());
				getActivity().startService(interactionIntent);
			}

			startOffer();
		} else {
			// An offer that has already expired gets no timers: the sensor is released and the
			// expiry path runs at once.
			hologramView.unregisterSensor();

			// show expire alert and disable offer
			offerExpire();
		}
	}

	// counter based offer
	private void startOffer() {
		// init arg
		if (startTime == null) {
			// Runs only on the first call: it records the start and builds a zero-sweep arc in the
			// active colour, 36 by 36 intrinsic size, inside the arc_sweeper view.
			startTime = new Date();
			progressArc = new ShapeDrawable(
					new ArcShape((float) offset, (float) 0));
			progressArc.setIntrinsicHeight(36);
			progressArc.setIntrinsicWidth(36);
			progressArc.getPaint().setColor(arcColor);

			circleView = (ImageView) view.findViewById(R.id.arc_sweeper);
			circleView.setImageDrawable(progressArc);
		}

		// stop timer if already running
		if (timer != null)
			timer.cancel();
		// Both old timers are cancelled before new ones are made, so a resume does not leave two
		// sets of ticks running.
		if (arcTimer != null)
			arcTimer.cancel();

		// define separate timer for arc sweeper animation
		final Runnable arcTimerRunnable = new Runnable() {
			public void run() {
				Date currTime = new Date();
				// startTime is null after expiry. The tick then cancels its own timer and draws
				// the full circle in the expired colour.
				if (startTime == null) {
					arcTimer.cancel();
					progressArc = new ShapeDrawable(new ArcShape(
							(float) offset, (float) 360));
					progressArc.setIntrinsicHeight(36);
					progressArc.setIntrinsicWidth(36);
					progressArc.getPaint().setColor(arcColorExpired);
					circleView.setImageDrawable(progressArc);
				} else {
					if (startTime != null)
						deltaTime = currTime.getTime() - startTime.getTime();
					else
						deltaTime = EXPIRATION_TIME + 1; // set
																	// timeout

					if (deltaTime > EXPIRATION_TIME) {
						// Once past the lifetime, the arc timer stops; the counter timer handles
						// the expiry itself.
						arcTimer.cancel();
					} else {
						// DRAW ARC
						double currDelta = ((double) deltaTime * 360)
								/ ((double) EXPIRATION_TIME);
						// The sweep grows with the elapsed time. For example, 90000 ms of a 180000
						// ms lifetime gives 90000 * 360 / 180000 = 180 degrees, half the circle
						// clockwise from the top.
						progressArc = new ShapeDrawable(new ArcShape(
								(float) offset,
								(float) Math.round(currDelta)));
						progressArc.setIntrinsicHeight(36);
						progressArc.setIntrinsicWidth(36);
						progressArc.getPaint().setColor(arcColor);
						circleView.setImageDrawable(progressArc);
					}
				}
			}
		};

		// define separate timer for counter animation
		final Runnable setCounterRunnable = new Runnable() {
			public void run() {
				Date currTime = new Date();

				// This local offset holds elapsed milliseconds, not the arc start angle. It
				// defaults to just past the lifetime, so a null startTime counts as expired.
				long offset = EXPIRATION_TIME + 1;
				if (startTime != null)
					offset = currTime.getTime() - startTime.getTime();

				if (offset > EXPIRATION_TIME) {
					// Setting expired first makes both timer tasks skip further handoffs from the
					// next tick on.
					expired = true;
					Log.e(TAG, "EXPIRATION");
					timer.cancel();

					// show expire alert and disable offer
					offerExpire();
				} else {
					TextView text = (TextView) view
							.findViewById(R.id.remain_text);
					// The counter is shown and then decremented: with 180, the first tick shows
					// 180 and the next one shows 179.
					if (text != null)
						text.setText("" + counter);
					counter--;
				}
			}
		};

		arcTimer = new Timer();
		// Timer tasks run on a background thread, so views are only touched inside the runnables
		// posted to the UI thread. This one ticks every 150 ms, starting at once.
		arcTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (!expired) {
						activity.runOnUiThread(arcTimerRunnable);
					}
				} catch (Exception e) {
					Log.e(TAG, "arcTimer got Interrupted", e);
					arcTimer.cancel();
				}
			}
		}, 0, 150);

		// start countdown time
		timer = new Timer();
		// Ticks once a second, starting at once. If a handoff fails, the offer is marked expired,
		// the hologram sensor is released and this timer stops, without the expiry dialog.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// only check for expiration when offer is not expired
				if (!expired) {
					try {
						activity.runOnUiThread(setCounterRunnable);
					} catch (Exception e) {
						expired = true;
						Log.e(TAG,
								"runOnUiThread got interrupted by an external event",
								e);
						hologramView.unregisterSensor();
						timer.cancel();
					}
				}
			}
		}, 0, 1000);
	}

	/**
	 * Runs the same expiry steps as offerExpire but shows no dialog: the parent and the voucher
	 * are marked expired, the voucher is saved, loaders are notified, and the display shows 0 with
	 * a full arc in the expired colour.
	 */
	public void expireTheOfferNow() {
		// prevent progress bar timer to start again
		getParent().setHasExpired(true);
		voucher.setExpired(true);
		SamyDataManager.getDatabaseManager().updateVoucherDetails(voucher);
		SamyLoaderManager.getInstance(getActivity()).notifyDataChangedOnAll(getClass());
		// Clearing startTime makes the arc tick stop at its next run and keeps onResume from
		// restarting the timers.
		startTime = null;

		TextView text = (TextView) view
				.findViewById(R.id.remain_text);
		text.setText("0");
		progressArc = new ShapeDrawable(
				new ArcShape((float)offset, (float) 360));
		progressArc.setIntrinsicHeight(36);
		progressArc.setIntrinsicWidth(36);
		progressArc.getPaint().setColor(arcColorExpired);
		circleView.setImageDrawable(progressArc);
	}

	private void offerExpire() {
		// prevent progress bar timer to start again
		getParent().setHasExpired(true);
		// The voucher is saved as expired, and all loaders are notified so that views built on
		// them can reload.
		voucher.setExpired(true);
		SamyDataManager.getDatabaseManager().updateVoucherDetails(voucher);
		SamyLoaderManager.getInstance(getActivity()).notifyDataChangedOnAll(getClass());
		startTime = null;

		TextView text = (TextView) view
				.findViewById(R.id.remain_text);
		text.setText("0");
		progressArc = new ShapeDrawable(
				new ArcShape((float)offset, (float) 360));
		progressArc.setIntrinsicHeight(36);
		progressArc.setIntrinsicWidth(36);
		progressArc.getPaint().setColor(arcColorExpired);
		circleView.setImageDrawable(progressArc);

		// activity is set in onActivityCreated, and no dialog is shown while it is null.
		if (activity != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setTitle(activity.getResources().getString(R.string.offer_has_expired));
			alert.setPositiveButton(activity.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							activity.onBackPressed();
						}
					});

			AlertDialog alertDialog = alert.create();
			// The dialog cannot be cancelled, so OK, which calls the activity's back handling, is
			// the only way out.
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause() orig start Time: " + startTime);

		// Timers are always stopped while paused; onResume restarts them from the stored
		// startTime.
		if (timer != null) {
			timer.cancel();
		}
		if (arcTimer != null)
			arcTimer.cancel();

		// check if timer is expired
		if (startTime != null) {
			Date currTime = new Date();
			long delta = currTime.getTime() - startTime.getTime();

			// An offer that ran out during the pause is marked expired here and startTime is
			// cleared, so onResume does not restart it.
			if (delta > EXPIRATION_TIME) {
				expired = true;
				progressArc = new ShapeDrawable(
						new ArcShape((float)offset, (float) 360));
				progressArc.setIntrinsicHeight(36);
				progressArc.setIntrinsicWidth(36);
				progressArc.getPaint().setColor(arcColor);
				circleView.setImageDrawable(progressArc);
				startTime = null;
			}
		}

		// The sensor is released while paused and registered again in onResume.
		hologramView.unregisterSensor();
	}

	@Override
	public void onResume() {
		super.onResume();

		hologramView.registerSensor();

		Date currTime = new Date();
		Log.e(TAG, "onResume() OrigStartTime: " + startTime);
		// When startTime is null (not yet started, or expired), nothing is restarted here.
		if (startTime != null) {
			long offset = currTime.getTime() - startTime.getTime();
			if (offset > EXPIRATION_TIME) {
				expired = true;
				offerExpire();
			} else {
				// The remaining seconds are rounded. For example, with a 180000 ms lifetime and
				// 61400 ms elapsed, 118600 / 1000 = 118.6, which becomes 119.
				double val = ((double) (EXPIRATION_TIME - offset)) / 1000.0;
				counter = (int) Math.round(val);

				Log.e(TAG, "resume timer");
				startOffer();
			}
		}
	}

	public boolean isExpired() {
		return expired;
	}

}
