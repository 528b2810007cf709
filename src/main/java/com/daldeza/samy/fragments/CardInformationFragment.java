/*
 * Shows one membership card of a company: a header with the company's title, subline and logo plus
 * the card's registration title and text, above a list that CardInformationAdapter builds from the
 * card. On each resume, readArguments looks up the company by the id stored in the arguments,
 * picks the card whose id matches the second stored id, and fills the header. onResume then
 * attaches the adapter and sets the action bar title. The inflated view is kept in a field and
 * reused, so resetHeaderView needs onCreateView to have run first.
 */
package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.CardInformationAdapter;
import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.HeaderBarLogo;
import net.eldavan.webservice.MembershipCardDetails;

public class CardInformationFragment extends SamyBaseListFragment {
    /**
     * The key is the fully qualified class name of CompanyDetails, so callers must put the company
     * id under that same string, as an int.
     */
    private static final String EXTRA_COMPANY_DETAILS_ID = CompanyDetails.class.getName();
    private MembershipCardDetails membershipCard;
    private CardInformationAdapter adapter;
    private CompanyDetails companyDetails;
    /**
     * Inflated once and kept for the fragment's lifetime; resetHeaderView looks up all header
     * widgets inside it.
     */
    private View view;
    private Button addToSamy;
    private Button companyAdded;

    /**
     * The bundle becomes the arguments that readArguments reads on every resume: the company id
     * under the CompanyDetails class name and the card id under the MembershipCardDetails class
     * name.
     */
    public static CardInformationFragment newInstance(Bundle bundle) {
		CardInformationFragment frag = new CardInformationFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Later calls detach the kept view from its old parent, because Android refuses to add a
		// view that already has a parent.
		if (view == null) {
			view = inflater.inflate(R.layout.card_info, container, false);
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view;
	}
	
	/**
	 * A missing id reads as -1. When no company matches, or it has no cards, the fields stay as
	 * they were and the header is not refreshed.
	 */
	public void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            int companyId = arguments.getInt(EXTRA_COMPANY_DETAILS_ID, -1);
            // The card id uses the MembershipCardDetails class name as its key, in the same way as
            // the company id.
            int cardId = arguments.getInt(MembershipCardDetails.class.getName(), -1);
            companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
            if (companyDetails != null) {
            	if (companyDetails.getMembershipCards() == null || companyDetails.getMembershipCards().isEmpty()) {
            		// Nothing below applies to a company without cards, so it stops after onBackPressed.
            		onBackPressed();
            		return;
            	}
            	
            	for (MembershipCardDetails card : companyDetails.getMembershipCards()) {
                	// Takes the first card whose id equals cardId; with no match, membershipCard
                	// keeps its previous value, which may be null.
                	if (card.getId().equals(cardId)) {
                	    membershipCard = card;
                	    break;
                	}
            	}
            	// Runs even when no card matched, and then shows the company header with empty
            	// registration fields.
            	resetHeaderView();
            }
        }
    }
    
    /**
     * Needs companyDetails to be non-null and the view to be inflated; the card part is filled
     * only when membershipCard is set. Both add buttons are hidden on this screen.
     */
    public void resetHeaderView(){
		TextView headerTitle = (TextView) view.findViewById(R.id.title);
		headerTitle.setText(companyDetails.getTitle());
		TextView headerSubline = (TextView) view.findViewById(R.id.subtitle);
		headerSubline.setText(companyDetails.getSubline());
		HeaderBarLogo logo = companyDetails.getHeaderBarLogo();
		ImageView imgView = (ImageView) view.findViewById(R.id.headerBarLogo);
		if (logo != null) {
		    imgView.setImageBitmap(logo.getBitmap());
		}
		else {
		    // Clears any logo left from an earlier company.
		    imgView.setImageBitmap(null);
		}
	    
	    addToSamy = (Button) view.findViewById(R.id.add_to_samy);
        companyAdded = (Button) view.findViewById(R.id.added_to_samy);
        addToSamy.setVisibility(View.GONE);
        companyAdded.setVisibility(View.GONE);

        
        TextView registrationTitle = (TextView) view.findViewById(R.id.registration_title);
        TextView registrationText = (TextView) view.findViewById(R.id.registration_text);
        // Cleared first so a previous card's texts don't stay when the current card has none.
        registrationTitle.setText("");
        registrationText.setText("");
        if (membershipCard != null) {
            if (membershipCard.getRegistrationTitle() != null) {
                registrationTitle.setText(membershipCard.getRegistrationTitle());
            }
            if (membershipCard.getRegistrationText() != null) {
                registrationText.setText(membershipCard.getRegistrationText());
                // Lets long registration text scroll inside its own TextView, and the scrollbar
                // stays visible instead of fading.
                registrationText.setMovementMethod(new ScrollingMovementMethod());
        		registrationText.setScrollbarFadingEnabled(false);
                
            }
        }

	    
	}

	@Override
	public void onResume() {
		super.onResume();
		readArguments();
		// Without the card (not found, or the company has none) the screen keeps its empty list.
		if (membershipCard == null) {
			return;
		}
		// The adapter is created on the first resume that has a card and is then reused.
		if(adapter == null) {
			adapter = new CardInformationAdapter(getSherlockActivity(), membershipCard);
			setListAdapter(adapter);
		}
		// The adapter also serves as the list's item click listener.
		getListView().setOnItemClickListener(adapter);
        // membershipCard is non-null here.
        String title = getSherlockActivity().getApplicationContext().getResources().getString(R.string.cards)+getSherlockActivity().getApplicationContext().getResources().getString(R.string.header_sep)+membershipCard.getName();
		// The title joins the cards string, the header separator string and the card's name.
		getSherlockActivity().getSupportActionBar().setTitle(title);
	}
}
