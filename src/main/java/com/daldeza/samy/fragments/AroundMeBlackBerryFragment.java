/*
 * Shows an osmdroid map centred on the passed coordinates, with a "you are here" marker plus one
 * marker for each branch of a company that has coordinates. An "Aroundme_Opened" interaction is
 * recorded when the map opens. The company id and coordinates come from the arguments bundle and
 * are copied to fields either by newInstance or by readArguments. The map and its overlays are
 * built once in onCreateView, and the same view is reattached later. onActivityCreated stores the
 * interaction and starts InteractionIntentService.
 */
package com.daldeza.samy.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.blackberry.SamyItemizedOverlay;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class AroundMeBlackBerryFragment extends SamyBaseFragment {
   private static final String TAG = AroundMeBlackBerryFragment.class
         .getSimpleName();
   protected View view;
   private MapController mapController;
   private MapView mapView;

   private int companyId;
   private double latitude, longitude;

   public static AroundMeBlackBerryFragment newInstance(Bundle bundle) {
      AroundMeBlackBerryFragment frag = new AroundMeBlackBerryFragment();
      frag.setArguments(bundle);
      // The company id is stored under the CompanyDetails class name; the bundle must be non-null
      // here because it is read directly.
      frag.companyId = bundle.getInt(CompanyDetails.class.getName());
      frag.latitude = bundle.getDouble("latitude");
      frag.longitude = bundle.getDouble("longitude");
      return frag;
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      if (view == null) {
         // Fills the fields when the system re-creates the fragment without newInstance.
         readArguments();
         view = inflater.inflate(R.layout.blackberry_map, container, false);
         mapView = (MapView) view.findViewById(R.id.mapview);
         mapView.setBuiltInZoomControls(true);
         mapView.setMultiTouchControls(true);
         mapController = mapView.getController();
         mapController.setZoom(16);
         mapController.setCenter(new GeoPoint(latitude, longitude));

         // Setting a marker on customer's location
         OverlayItem startOverlayItem = new OverlayItem(
               getString(R.string.you_are_here), "", new GeoPoint(latitude, longitude));
         
         Drawable startMarker = getResources().getDrawable(R.drawable.you_are_here);
         startOverlayItem.setMarker(startMarker);
         ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
         // Branch ids are added in the same order as the branch markers, and the start marker is
         // at index 0, so overlays entry i matches branchesId entry i - 1.
         List<Integer> branchesId = new ArrayList<Integer>();
         overlays.add(startOverlayItem);
         // create branches markers from company details
         CompanyDetails companyDetails = SamyDataManager.getDatabaseManager()
               .getCompanyDetailsById(companyId);
         Drawable branchMarker = getResources().getDrawable(R.drawable.branch_marker);
         for(Branch branch: companyDetails.getBranches()){
            // A branch missing either coordinate adds neither a marker nor an id: 3 branches with
            // one latitude missing give 3 overlays (start plus 2) and 2 ids.
            if (branch.getLatitude() == null || branch.getLongitude() == null) continue;
            OverlayItem branchOverlayItem = new OverlayItem(
                  branch.getName(), branch.getAddress(), 
                  new GeoPoint(branch.getLatitude().doubleValue(), branch.getLongitude().doubleValue()));
            branchOverlayItem.setMarker(branchMarker);
            overlays.add(branchOverlayItem);
            branchesId.add(branch.getId());
         }
         
         SamyItemizedOverlay itemizedArray = new SamyItemizedOverlay(
               getActivity(), overlays, branchesId, getString(R.string.you_are_here), companyId);
         mapView.getOverlays().add(itemizedArray);
      } else {
         if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
         }
      }
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      readArguments();
      // getInt returns 0 when the key is absent, so a missing id skips recording the interaction.
      if (companyId > 0) {
         try {
            Interaction interaction = new Interaction(
                  "Aroundme_Opened");
            interaction.setDetailId(companyId);
            Location loc = ((SamyMainActivity)getActivity()).getLastLocation();
            if(loc!=null){
               // Location is attached only if one is known, together with the time it was taken.
               interaction.setInteractionLocation(loc, ((SamyMainActivity)getActivity()).getLastLocationTimeStamp());
            }
            Intent sendInteraction = new Intent(getSherlockActivity(),
                  InteractionIntentService.class);
            // The intent carries only the last-location bundle as extras; the interaction itself
            // is stored through addInteraction after the service is started.
            sendInteraction.putExtras(((SamyMainActivity)getActivity()).getLastLocationBundle());
            getSherlockActivity().startService(sendInteraction);
            SamyDataManager.getDatabaseManager().addInteraction(interaction);
         } catch (Exception err) {
            // Any failure here is only logged, so the map still shows when recording the
            // interaction fails.
            Log.e(TAG, err.toString(), err);
         }
      }
   }
   
   /**
    * Reads the id and the coordinates from the arguments only when newInstance did not already set
    * a positive id, as after re-creation.
    */
   public void readArguments() {
      if (companyId <= 0) {
         Bundle bundle = getArguments();
         if (bundle != null) {
            companyId = bundle.getInt(CompanyDetails.class.getName());
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
         } else {
            // With no arguments, the id and coordinates stay 0, and onActivityCreated records
            // nothing.
            Log.e(TAG, "Company ID is NULL");
         }
      }
   }
}
