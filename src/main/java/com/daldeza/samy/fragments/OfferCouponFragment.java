/*
 * The voucher id in the arguments is turned into a database record, and its page is shown once in
 * the WebView. Showing the page also stores a Voucher_Redemption interaction, with the last known
 * location when there is one. It then starts InteractionIntentService with the last location
 * bundle. The hologram view's sensor is registered on resume and unregistered on pause, and the
 * owning OfferFragment is passed to newInstance and kept only as a field.
 */
package com.daldeza.samy.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.HtmlUtil;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.view.HologramView;

import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.VoucherDetails;

/**
 * Shows the coupon page of an untimed offer: the voucher's scan HTML and the hologram view.
 * TimedOfferCouponFragment adds the expiration counter.
 */
public class OfferCouponFragment extends SamyBaseFragment {

	protected View view;
	protected WebView webView;
	protected String data;
	protected Animation anim;
	protected HologramView hologramView;
	/**
	 * This is set in onActivityCreated; onCreateView runs earlier and casts getActivity itself.
	 */
	protected SamyMainActivity activity;
	/**
	 * This stays null when there are no arguments, when the id is 0 or less, or when the lookup
	 * gives null. In those cases the page stays empty and no interaction is stored.
	 */
	private VoucherDetails voucher;
	private OfferFragment parent;

	/**
	 * The parent is held in a field, not in the arguments bundle.
	 */
	public static OfferCouponFragment newInstance(OfferFragment parent, Bundle bundle) {
		OfferCouponFragment frag = new OfferCouponFragment();
		frag.setArguments(bundle);
		frag.setParent(parent);
		return frag;
	}

	public void readArguments() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			// The key is the VoucherDetails class name; a missing key gives 0.
			int voucherId = bundle.getInt(VoucherDetails.class.getName(), 0);
			if (voucherId > 0) {
				voucher = SamyDataManager.getDatabaseManager().getVoucherDetailsById(voucherId);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup happens only on the first inflation, which also records the redemption.
		if (view == null) {
			view = inflater.inflate(R.layout.offer_coupon, container, false);
			webView = (WebView) view.findViewById(R.id.webview);
			hologramView = (HologramView) view.findViewById(R.id.hologram_view);
			// the counter parts are used by the timed coupon only
			view.findViewById(R.id.arc_sweeper).setVisibility(View.GONE);
			view.findViewById(R.id.remain_text).setVisibility(View.GONE);
			readArguments();

			if (voucher != null) {
				data = voucher.getVoucherScanHtml();
				if (data != null) {
					// embed the referenced images as image data
					data = HtmlUtil.ReplaceImgTagsWithImageData(data);
				} else {
					// A null name or subline appears as the text null, because string
					// concatenation writes null that way.
					data = "<h1>" + voucher.getName() + "</h1>"
							+ "<p>" + voucher.getSubline() + "</p>";
				}
				webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", "");
				hologramView.setTitle(voucher.getName());

				SamyMainActivity act = (SamyMainActivity) getActivity();
				// The interaction is added to the database before the service is started.
				Interaction interaction = new Interaction("Voucher_Redemption");
				interaction.setDetail(voucher);
				Location loc = act.getLastLocation();
				if (loc != null) {
					interaction.setInteractionLocation(loc, act.getLastLocationTimeStamp());
				}
				SamyDataManager.getDatabaseManager().addInteraction(interaction);

				Intent interactionIntent = new Intent(act.getApplicationContext(), InteractionIntentService.class);
				interactionIntent.putExtras(act.getLastLocationBundle());
				act.startService(interactionIntent);
			}
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (SamyMainActivity) getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		// hologramView is null until the first onCreateView, so the sensor calls are guarded.
		if (hologramView != null) {
			hologramView.unregisterSensor();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hologramView != null) {
			hologramView.registerSensor();
		}
	}

	public OfferFragment getParent() {
		return parent;
	}

	public void setParent(OfferFragment parent) {
		this.parent = parent;
	}
}
