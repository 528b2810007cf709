/*
 * Shows the contact data of one company, or of one of its branches, as a tappable list.
 * onActivityCreated reads a company id, a branch id and two coordinate pairs from the arguments,
 * loads the company from the local database, switches to the matching branch's contact details,
 * records a "Contact_Opened" interaction, starts InteractionIntentService and fills the header.
 * initializeAdapter then turns the contact details into rows. onListItemClick dispatches on each
 * clickable row's type string to a maps URL, an in-app web page, the dialer or an email chooser.
 * Once a company has loaded, later calls skip the load and the interaction record.
 */
package com.daldeza.samy.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.adapters.ContactListAdapter;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.uidata.ContactClickableItem;
import com.daldeza.samy.uidata.ContactListItemInterface;
import com.daldeza.samy.uidata.ContactTextItem;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Iterator;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.ContactDetails;
import net.eldavan.webservice.EmailAddress;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.PhoneNumber;
import net.eldavan.webservice.Website;

public class ContactFragment extends SamyBaseListFragment
{
  /**
   * Coordinates read from the "src_lat"/"src_lon" and "dest_lat"/"dest_lon" arguments, 0 when
   * absent; onListItemClick puts them into the maps URL.
   */
  private double sourceLat, destLat;
  private double sourceLon, destLon;
  private static final String TAG = ContactFragment.class.getSimpleName();
  /**
   * Inflated once per fragment instance and returned again when the view is recreated, so the
   * header filled in onActivityCreated stays in place.
   */
  private View view;
  private ContactListAdapter adapter;
  /**
   * Stays null until the company is found; while it is set, onActivityCreated skips the whole load
   * and does not record a second interaction.
   */
  private CompanyDetails companyDetails;
  /**
   * Set only when a branch of the company has the id passed in the arguments; it then becomes the
   * interaction's detail.
   */
  private Branch branchDetails;
  /**
   * The company's own contact details, or those built from the matching branch; initializeAdapter
   * needs it non-null.
   */
  private ContactDetails contactDetails;
  
  /**
   * The bundle should carry the company id under CompanyDetails' class name, the branch id under
   * Branch's class name and the four coordinate keys.
   */
  public static ContactFragment newInstance(Bundle bundle)
  {
    ContactFragment frag = new ContactFragment();
    frag.setArguments(bundle);
    return frag;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // A reused view may still hang in the previous container; it is detached first because Android
    // throws when a view that has a parent is added to another.
    if (view == null) {
      view = inflater.inflate(R.layout.contact_list, container, false);
      
    } else if (view.getParent() != null) {
      ((ViewGroup)view.getParent()).removeView(view);
    }
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    if (view != null) {
      // Both add-to-Samy markers in the list layout are hidden on this screen.
      view.findViewById(R.id.add_to_samy).setVisibility(View.GONE);
      view.findViewById(R.id.added_to_samy).setVisibility(View.GONE);      
    }

    if (getArguments() != null) {
      Bundle b = getArguments();
      
      if (companyDetails == null) {
        // Bundle.getInt returns 0 for a missing key, so without a branch id only a branch whose id
        // is 0 would match.
        int companyId = b.getInt(CompanyDetails.class.getName());
        int branchId = b.getInt(Branch.class.getName());
        sourceLat = b.getDouble("src_lat", 0);
        sourceLon = b.getDouble("src_lon", 0);
        destLat = b.getDouble("dest_lat", 0);
        destLon = b.getDouble("dest_lon", 0);

        companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
        if (companyDetails != null) {
          contactDetails = companyDetails.getContactDetails();
          
          // use the contact details of the requested branch when it exists
          if (companyDetails.getBranches() != null && companyDetails.getBranches().size() > 0) {
            // Stops at the first branch with the requested id; when none matches, the company's
            // details stay in use.
            Iterator<Branch> iterator = companyDetails.getBranches().iterator();
            while(iterator.hasNext()) {
              Branch branch = iterator.next();
              if (branch.getId().intValue() == branchId) {
                branchDetails = branch;
                Log.e(TAG, "Found branch with email: " + branchDetails.getEmailAddresses().size());
                contactDetails = ContactDetails.fromBranch(branchDetails);
                break;
              }                 
            }
          }
          
          // The interaction carries the last known location only when one exists, and names the
          // branch when one matched, else the company. It is stored in the local database before
          // the service is started with the activity's last location bundle as extras.
          Interaction interaction = new Interaction("Contact_Opened");
          Location loc = ((SamyMainActivity) getActivity()).getLastLocation();
          if (loc != null) {
            interaction.setInteractionLocation(loc, ((SamyMainActivity) getActivity()).getLastLocationTimeStamp());
          }
          if (branchDetails != null) {
            interaction.setDetail(branchDetails);
          } else {
            interaction.setDetail(companyDetails);
          }
          SamyDataManager.getDatabaseManager().addInteraction(interaction);
          Intent interactionIntent = new Intent(getActivity(), InteractionIntentService.class);
          interactionIntent.putExtras(((SamyMainActivity) getActivity()).getLastLocationBundle());
          getActivity().startService(interactionIntent);
                    
          // set the title and subline since all data is here
          if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            title.setText(companyDetails.getTitle());
            subtitle.setText(companyDetails.getSubline());
            ImageView imgView = ((ImageView) view.findViewById(R.id.headerBarLogo));
            if (imgView != null && companyDetails != null && companyDetails.getHeaderBarLogo() != null) {
              imgView.setImageBitmap(companyDetails.getHeaderBarLogo().getBitmap());
            } else {
              Log.e(TAG, "ERROR can't put the image view logo");
            }
            
          }
        }
      }

      // Without contact details (company not found) no rows are built.
      if (contactDetails != null) {
        // Runs on every onActivityCreated that has details, so a recreated view gets a fresh
        // adapter even when the load was skipped.
        initializeAdapter();
      }
    } else {
      Log.e(TAG, "Contact Details WAS NOT PASSED");
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Set in onResume so the title is restored each time the screen returns to the foreground.
    getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.contact));    
  }

  @Override
  public void onListItemClick(ListView lv, View v, int position, long id)
  {
    // Text rows are ignored; only ContactClickableItem rows start an action.
    ContactListItemInterface item = (ContactListItemInterface) getListAdapter().getItem(position);
    if (item instanceof ContactClickableItem) {
      
      // launch directions
      ContactClickableItem clickItem = (ContactClickableItem) item;
      // A source latitude of 0 (not passed) skips the directions.
      if (clickItem.getType().equals("address") && sourceLat != 0) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
              Uri.parse("http://maps.google.com/maps?saddr=" + sourceLat + "," + sourceLon + "&daddr=" + destLat + "," + destLon));
        startActivity(intent);
      }
      
      if (clickItem.getType().equals("website")) {
        String website = clickItem.getContent();
        SamyMainActivity activity = (SamyMainActivity) getActivity();
        activity.switchContent(activity.currentMenu, SimpleWebContentFragment.newInstance(website), true);
        
      } else if (clickItem.getType().equals("phone")) {
        // "tel:+1-555-555-5555"
        String phoneNumber = clickItem.getContent();
        phoneNumber = "tel:" + phoneNumber;
        
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
        getActivity().startActivity(dialIntent);
      } else if (clickItem.getType().equals("email")) {
        String emailAddress = clickItem.getContent();
        // A mailto URI with ACTION_SENDTO limits the targets to apps that send email, and the
        // chooser lets the user pick one, with the subject prefilled from resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto", emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_email_subject));
        getActivity().startActivity(Intent.createChooser(emailIntent, "Send email with: "));

      }
    }
  }
  
  /**
   * Builds the rows in a fixed order: address, opening hours, additional information, hotline,
   * then each phone number, email address and website. A row is added only when its value is
   * non-null and non-empty, so a null list or a list of blank entries adds nothing; for example
   * two phone numbers, one with an empty value, give a single phone row. Must only be called with
   * contactDetails set.
   */
  public void initializeAdapter()
  {
    ArrayList<ContactListItemInterface> items = new ArrayList<ContactListItemInterface>();
    
    if (contactDetails.getContact() != null && contactDetails.getContact().length() > 0) {
      ContactTextItem item = new ContactTextItem(
          getResources().getString(R.string.address), contactDetails.getContact(), R.drawable.contact_icon);
      items.add(item);
    }

    if (contactDetails.getOpeningHours() != null && contactDetails.getOpeningHours().length() > 0) {
      ContactTextItem item = new ContactTextItem(
          getResources().getString(R.string.store_hours), contactDetails.getOpeningHours(), R.drawable.opening_times);
      items.add(item);      
    }
    
    if (contactDetails.getAdditionalInformation() != null && contactDetails.getAdditionalInformation().length() > 0) {
      ContactTextItem item = new ContactTextItem(
          getResources().getString(R.string.additional_info), contactDetails.getAdditionalInformation(), R.drawable.addl_info_icon);
      items.add(item);      
    }
    
    if (contactDetails.getHotline()!= null && contactDetails.getHotline().getValue() != null && contactDetails.getHotline().getValue().length() > 0) {
      // The hotline becomes a "phone" row like the numbers below, so tapping it opens the dialer
      // too.
      ContactClickableItem item = new ContactClickableItem(
          "phone", contactDetails.getHotline().getValue(), contactDetails.getHotline().getNumber(), R.drawable.phone_white);
      items.add(item);      
    }
    
    // handle phone numbers array
    if (contactDetails.getPhoneNumbers() != null && !contactDetails.getPhoneNumbers().isEmpty()) {
      for (PhoneNumber e : contactDetails.getPhoneNumbers()) {
        if (e.getValue() != null && !e.getValue().isEmpty()) {
          ContactClickableItem item = new ContactClickableItem("phone", e.getValue(), e.getNumber(), R.drawable.phone_white);
          items.add(item);
        }
      }
    }

    // handle email addresses array
    if (contactDetails.getEmailAddresses() != null && !contactDetails.getEmailAddresses().isEmpty()) {
      for (EmailAddress e : contactDetails.getEmailAddresses()) {
        if (e.getValue() != null && !e.getValue().isEmpty()) {
          ContactClickableItem item = new ContactClickableItem("email", e.getValue(), e.getEmailAddress(), R.drawable.email_white);
          items.add(item);
        }
      }
    }
    
    // handle website array
    if (contactDetails.getWebsites() != null && !contactDetails.getWebsites().isEmpty()) {
      for (Website e : contactDetails.getWebsites()) {
        if (e.getValue() != null && !e.getValue().isEmpty()) {
          ContactClickableItem item = new ContactClickableItem("website", e.getValue(), e.getWebsite(), R.drawable.website_white);
          items.add(item);          
        }
      }
    }
    
    // setListAdapter replaces any adapter from an earlier call.
    adapter = new ContactListAdapter(getActivity(), R.layout.contact_list, android.R.id.text1, items);
    setListAdapter(adapter);
  }
}
