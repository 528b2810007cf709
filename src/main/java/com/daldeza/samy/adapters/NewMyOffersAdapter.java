/*
 * Binds voucher records to offer list rows, colouring each row's expiry label by the days left and
 * showing a lock icon for locked vouchers. Data reaches the adapter through the one loader id
 * given to the constructor. onCreateLoader builds an OfferListLoader for the company and forces it
 * to load, and setItems takes the results and then notifies an optional header listener. A click
 * opens the offer fragment, first asking for confirmation when the voucher is locked. A long click
 * works only when myOffers is true and asks before removing the voucher.
 */
package com.daldeza.samy.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.async.RemoveOfferMySamy;
import com.daldeza.samy.fragments.OfferFragment;
import com.daldeza.samy.loaders.OfferListLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.eldavan.webservice.VoucherDetails;

public class NewMyOffersAdapter extends SamyListLoaderAdapter<VoucherDetails, VoucherDetails> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  private static final String TAG = NewMyOffersAdapter.class.getSimpleName();

  /**
   * These three backgrounds are loaded once per adapter and shared by every row. Java runs field
   * initialisers after the superclass constructor, so getContext() can already be used here.
   */
  private Drawable red = this.getContext().getResources().getDrawable(R.drawable.rounded_edges_red);
  private Drawable yellow = this.getContext().getResources().getDrawable(R.drawable.rounded_edges_yellow);
  private Drawable green = this.getContext().getResources().getDrawable(R.drawable.rounded_edges_green);
  /**
   * Turns on long-click removal. The two-argument constructor leaves it false, so long clicks are
   * ignored.
   */
  private boolean myOffers = false;

  /**
   * Holds a row's child views on the row's tag, so a recycled row skips the findViewById lookups.
   */
  static class OfferListViewHolder {
    TextView expires;
    TextView name;
    TextView subline;
    ImageView lock;
  }

  public NewMyOffersAdapter(Context context, int companyId) {
    // Registers the fixed myOffersLoaderId. That id is handled by the non-dynamic branch of
    // onCreateLoader unless it lies at or above LOADER_DYNAMIC.
    super(context, R.layout.offers_list_item, android.R.id.text1, companyId, new ArrayList<VoucherDetails>(), new int[]{R.id.myOffersLoaderId});
  }

  public NewMyOffersAdapter(Context context, int companyId, int dynamicLoaderId, boolean myOffers) {
    // dynamicLoaderId is the only loader id registered, and onCreateLoader picks the loader
    // variant by comparing it with LOADER_DYNAMIC.
    super(context, R.layout.offers_list_item, android.R.id.text1, companyId, new ArrayList<VoucherDetails>(), new int[]{dynamicLoaderId});
    this.myOffers = myOffers;
  }

  private HeaderChildUpdatedListener headerChildUpdatedListener;

  public void setHeaderChildUpdatedListener(HeaderChildUpdatedListener headerChildUpdatedListener) {
    this.headerChildUpdatedListener = headerChildUpdatedListener;
  }

  @SuppressLint("NewApi")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // This holder is thrown away when convertView is recycled, because the cached holder from its
    // tag replaces it.
    OfferListViewHolder vHolder = new OfferListViewHolder();
    try {
      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.offers_list_item, null);
        vHolder.name = (TextView) convertView.findViewById(R.id.offerName);
        vHolder.subline = (TextView) convertView.findViewById(R.id.offerSubline);
        vHolder.expires = (TextView) convertView.findViewById(R.id.expiration);
        vHolder.lock = (ImageView) convertView.findViewById(R.id.lock);
        convertView.setTag(vHolder);
      } else {
        vHolder = (OfferListViewHolder) convertView.getTag();
      }
      // With no items, or a null item at this position, the row is returned without binding and a
      // warning is logged.
      if (items != null && !items.isEmpty() && getItem(position) != null) {
        VoucherDetails voucher = getItem(position);
        vHolder.name.setText(voucher.getName());
        vHolder.subline.setText(voucher.getSubline());

        // Example: an end date 2.5 days away truncates to 2, which gives yellow and "2 days". An
        // end date 12 hours away gives 0, which is red with the singular unit. A past date gives
        // -1, which matches neither range, so it stays green and reads "-1 days".
        long expTime = expiresIn(voucher.getEnd());

        String expTimeStr = String.format("%s %s", expTime, this.getContext().getString(R.string.days));
        Drawable d = green;

        if (expTime >= 0 && expTime <= 1) {
          expTimeStr = String.format("%s %s", expTime, this.getContext().getString(R.string.day));
          d = red;
        } else if (expTime > 1 && expTime < 4) {
          d = yellow;
        }

        // setBackground needs API 16 (Jelly Bean), so older devices fall back to the deprecated
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          vHolder.expires.setBackground(d);
        } else {
          //noinspection deprecation
          vHolder.expires.setBackgroundDrawable(d);
        }
        vHolder.expires.setText(expTimeStr);

        if (voucher.isLocked()) {
          vHolder.lock.setVisibility(ImageView.VISIBLE);
        } else {
          vHolder.lock.setVisibility(ImageView.GONE);
        }
      } else {
        Log.w(TAG, "Warning ZERO items in ArrayAdapter!");
      }
    } catch (Exception e) {
      // Any exception while binding, including a null end date, is only logged, and the row is
      // returned as it stands, possibly inflated but unbound.
      Log.w(TAG, "Unable to getView at position maybe not added yet? " + position, e);
    }
    return convertView;
  }

  // Whole days until the given date, or -1 if it has already passed
  private long expiresIn(Date expires) {
    // expires must not be null: getTime() on null throws a NullPointerException, which reaches
    // getView's catch.
    long end = expires.getTime();
    long now = new Date().getTime();

    long expiresTime = end - now;

    if (expiresTime < 0) {
      return -1;
    } else {

      // toDays truncates toward zero, so 47 hours gives 1 and 23 hours gives 0.
      return TimeUnit.MILLISECONDS.toDays(expiresTime);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    final VoucherDetails voucher = getItem(position);

    if (voucher != null) {

      if (voucher.isLocked()) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getContext().getString(R.string.exclusive_offer_title));
        alert.setMessage(getContext().getString(R.string.exclusive_offer_msg));
        // init() hands the voucher to the listener
        alert.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
          private VoucherDetails voucher;
          private DialogInterface.OnClickListener init(VoucherDetails voucher) {
            this.voucher = voucher;
            return this;
          }
          public void onClick(DialogInterface dialog, int whichButton) {
            useOffer(voucher);
            dialog.cancel();
          }
        }.init(voucher));
        alert.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }
        });
        AlertDialog alertDialog = alert.create();
        // Making the dialog non-cancelable means only Yes or No can dismiss it. Yes opens the
        // offer, and No does nothing.
        alertDialog.setCancelable(false);
        alertDialog.show();

      } else {
        useOffer(voucher);
      }
    }
  }

  private void useOffer(VoucherDetails voucher) {
    Bundle args = new Bundle();

    // Only the voucher id is passed, keyed by the VoucherDetails class name, so OfferFragment must
    // read it back under that same key.
    args.putInt(VoucherDetails.class.getName(), voucher.getId());
    switchContent(OfferFragment.newInstance(args), true);
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    Log.e(TAG, "onItemLongClick");

    // The method stays false, leaving the long click unhandled, when the item is null or myOffers
    // is false.
    boolean r = false;

    final VoucherDetails voucher = getItem(position);
    // getItem is used without any emptiness guard here, unlike in getView.
    if (voucher != null && myOffers) {

      AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
      alert.setTitle(getContext().getString(R.string.remove_offer_title));
      alert.setMessage(getContext().getString(R.string.remove_offer_message));

      alert.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
        private VoucherDetails voucher;
        private DialogInterface.OnClickListener init(VoucherDetails voucher) {
          this.voucher = voucher;
          return this;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // remove selected offer from myOffers
          RemoveOfferMySamy offerRemover = new RemoveOfferMySamy(getContext());
          offerRemover.execute(voucher);
          dialog.cancel();
        }
      }.init(voucher));

      alert.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.cancel();
        }
      });
      AlertDialog alertDialog = alert.create();
      // The dialog is non-cancelable, so removal happens only if the user presses Yes.
      alertDialog.setCancelable(false);
      alertDialog.show();

      // show() returns without waiting for an answer, so this refresh runs before any removal has
      // started.
      notifyDataSetChanged();
      r = true;
    }
    return r;
  }

  @Override
  public void setItems(List<VoucherDetails> items) {
    // The header listener is called only after the superclass has taken the new items, and only if
    // a listener was set.
    super.setItems(items);
    if (headerChildUpdatedListener != null) {
      Log.w(TAG, "onHeaderChildUpdated() getCompanyId()" + getCompanyId());
      headerChildUpdatedListener.onHeaderChildUpdated();
    }
  }

  @Override
  public List<VoucherDetails> convertDataToList(List<VoucherDetails> data) {
    // The loader already yields VoucherDetails, so the same list is passed through unchanged.
    return data;
  }

  @Override
  public Loader<List<VoucherDetails>> onCreateLoader(int id, Bundle bundle) {
    Log.w(TAG, "onCreateLoader(List<VoucherDetails>) getCompanyId()" + getCompanyId() + " loaderId: " + id);

    Loader<List<VoucherDetails>> loader;
    // loader ids from 2000 upwards are dynamic loaders
    if (id >= SamyLoaderConstants.LOADER_DYNAMIC) {
      Log.w(TAG, "CALLED FROM DYNAMIC: " + id);
      // Ids at or above LOADER_DYNAMIC get the loader built with the extra true flag. Lower ids
      // get the two-argument form. Both use the company id held by the superclass.
      loader = new OfferListLoader(getContext(), getCompanyId(), true);
    } else {
      loader = new OfferListLoader(getContext(), getCompanyId());
    }

    // forceLoad asks for a fresh load as soon as the loader is created.
    loader.forceLoad();
    return loader;
  }
}
