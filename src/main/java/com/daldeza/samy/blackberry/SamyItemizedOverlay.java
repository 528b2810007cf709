/*
 * Marks company branches on an osmdroid map and opens a contact screen when a marker is tapped.
 * The listener given to the superclass declines every gesture. onSingleTapUpHelper instead packs
 * companyId and the tapped item's branch id into a Bundle and has the hosting SamyMainActivity
 * switch to a ContactFragment.
 */
package com.daldeza.samy.blackberry;

import android.content.Context;
import android.os.Bundle;

import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.ContactFragment;

import java.util.List;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SamyItemizedOverlay extends ItemizedIconOverlay<OverlayItem> {

	private List<Integer> branchesId;
	private String toIgnore;
	private int companyId;
	protected Context context;


	public SamyItemizedOverlay(Context pContext, List<OverlayItem> pList, List<Integer> branchesId, String toIgnore,
			int companyId) {
		super(pContext, pList, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			public boolean onItemLongPress(int pIndex, OverlayItem pItem) {
				return false;
			}

			public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
				return false;
			}
		});
		this.companyId = companyId;
		this.context = pContext;
		this.toIgnore = toIgnore;
		this.branchesId = branchesId;
	}

	protected boolean onSingleTapUpHelper(final int index, final OverlayItem item, final MapView mapView) {
		if(!item.getTitle().equalsIgnoreCase(toIgnore)) {
			// Throws ClassCastException unless the constructor's context is a SamyMainActivity.
			SamyMainActivity act = (SamyMainActivity) context;
			Bundle bundle = new Bundle();
			bundle.putInt(CompanyDetails.class.getName(), companyId);
			
			// Item index i maps to branchesId.get(i - 1), so tapping item 3 opens branch
			// branchesId.get(2); an item at index 0 is reached safely only if its title matches
			// toIgnore.
			bundle.putInt(Branch.class.getName(), branchesId.get(index-1));
			act.switchContent(act.currentMenu, ContactFragment.newInstance(bundle), true);
		}
		return true;
	}
}
