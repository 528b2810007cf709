/*
 * Debug screen that lists the tester ids kept in the local database and lets the user add or
 * remove them on the server. The action button reads the text field: three keywords switch the
 * server and have the activity drop the database, "datadump" exports the database, and any other
 * text is sent as a new tester id. Tapping a row asks for confirmation, then removes that id.
 * Adding and removing run on their own threads and post a result string to allHandler, which
 * reloads the list when the result is "success" and toasts it.
 */
package com.daldeza.samy.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.adapters.DebugSettingsAdapter;
import com.daldeza.samy.uidata.DebugListItem;
import com.daldeza.samy.uidata.DebugListItemInterface;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.TesterId;
import net.eldavan.webservice.request.AddTesterIdRequestModel;
import net.eldavan.webservice.request.RemoveTesterIdRequestModel;
import net.eldavan.webservice.response.AddTesterIdResponseModel;
import net.eldavan.webservice.response.RemoveTesterIdResponseModel;

public class DebugSettingsFragment extends SamyBaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
  // reversed keywords that switch the server when entered as a test id
  private static final String ADMIN = "nimda";
  private static final String MARKETING = "gnitekram";
  private static final String STAGING = "gnigats";
  /**
   * Used both as the bundle key for results and as the result value meaning the server call
   * worked.
   */
  private static final String SUCCESS = "success";

  private static final String TAG = DebugSettingsFragment.class.getSimpleName();
  private View view;
  private EditText addField;
  private DebugSettingsAdapter adapter;
  /**
   * Field initializers run when the fragment is constructed, before it is attached, so
   * getActivity() returns null here; onActivityCreated asks for the data manager again with the
   * attached activity.
   */
  SamyDataManager samyDataManager = SamyDataManager.getSamyDataManager(getActivity());
  Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
  DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
  /**
   * Empty until newInstance copies the "title" argument; onResume shows it as the action bar
   * title.
   */
  private String buildVersion = "";
  
  public static DebugSettingsFragment newInstance(Bundle bundle)
  {
    DebugSettingsFragment frag = new DebugSettingsFragment();
    frag.setArguments(bundle);
    // The bundle must not be null, since its "title" is read here.
    frag.buildVersion = bundle.getString("title");
    return frag;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The click listener and addField are bound only on the first inflation; a reused view keeps
    // them and is detached from its old parent before being returned.
    if (view == null) {
      view = inflater.inflate(R.layout.debug_settings, container, false);
      ImageView actionButton = ((ImageView) view.findViewById(R.id.actionButton));
      actionButton.setOnClickListener(this);
      addField = (EditText) view.findViewById(R.id.addTestIdValue);
    } else if (view.getParent() != null) {
      ((ViewGroup)view.getParent()).removeView(view);
    }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    TextView uuid = (TextView) view.findViewById(R.id.uuid);
    TextView serverName = (TextView) view.findViewById(R.id.serverName);
    EndUserDetails endUserDetails = SamyDataManager.getSamyDataManager(getSherlockActivity()).getEndUserDetails();
    uuid.setText(endUserDetails.getId());
    String serverNameValue = Sync2Manager.getServer(getActivity());
    if (!(serverNameValue.equals(Sync2Manager.ADMIN_SERVER))) {
      serverName.setText(serverNameValue.replaceAll("http://", "").replaceAll("https://", ""));
    }
    initializeAdapter();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    getSherlockActivity().getSupportActionBar().setTitle(buildVersion);
  }
  
  public void initializeAdapter() 
  {
    ArrayList<DebugListItemInterface> items = new ArrayList<DebugListItemInterface>();
    // Rows come straight from the database, one per stored tester id, in the order getTesterIdAll
    // returns them.
    List<TesterId> testerIds = databaseManager.getTesterIdAll();
    for (TesterId testerId:testerIds) {
      DebugListItem item = new DebugListItem(testerId.getTesterId(), R.drawable.delete_settings);
      items.add(item);
    }
    adapter = new DebugSettingsAdapter(getActivity(), R.layout.debug_settings, android.R.id.text1, items);
    setListAdapter(adapter);
    // Clicks go through this fragment's onItemClick instead of the list fragment's
    // onListItemClick.
    getListView().setOnItemClickListener(this);

  }
  /**
   * Called off the main thread. Returns SUCCESS when the server accepts the id, after saving it
   * locally with the current end user details; otherwise the server's message or a generic error
   * text, which allHandler shows as a toast.
   */
  public String addTestId() {
    String testId = addField.getText().toString();
    EndUserDetails endUserDetails = samyDataManager.getEndUserDetails();
    AddTesterIdRequestModel request = new AddTesterIdRequestModel();
    request.updateFrom(endUserDetails);
    request.setTesterId(testId);
    String s;
    try {
      AddTesterIdResponseModel result = sync2Manager.AddTesterId(request);
      if (result.isSuccess()) {
        TesterId t = new TesterId();
        t.setTesterId(testId);
        t.setEndUserDetails(endUserDetails);
        databaseManager.updateTesterId(t);
        s = SUCCESS;
      } else {
        s = result.getMessage();
      }
    } catch (Exception err) {
      Log.e(TAG, err.toString(), err);
      // the view's resources, which stay at hand once the user has left the screen
      s = view.getResources().getString(R.string.sending_info_to_server_error);
    }
    return s;
  }

  /**
   * Same contract as addTestId; on success every local row with this id is deleted, so duplicates
   * go too.
   */
  public String removeTestId(String testId) {
    EndUserDetails endUserDetails = samyDataManager.getEndUserDetails();
    RemoveTesterIdRequestModel request = new RemoveTesterIdRequestModel();
    request.updateFrom(endUserDetails);
    request.setTesterId(testId);
    String message;
    try {
      RemoveTesterIdResponseModel result = sync2Manager.RemoveTesterId(request);
      if (result.isSuccess()) {
        List<TesterId>testIds = databaseManager.getAllTesterIdByTestId(testId);
        for (TesterId testerId:testIds) {
          databaseManager.deleteTesterId(testerId);
        }
        return SUCCESS;
      } else {
        message = result.getMessage();
      }
    } catch (Exception err) {
      Log.e(TAG, err.toString(), err);
      message = view.getResources().getString(R.string.sending_info_to_server_error);
    }
    return message;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id)
  {
    // Final so the dialog and thread callbacks below can read it.
    final DebugListItemInterface item = adapter.getItem(position);
    Log.i(TAG, "Clicked " + item.getTestId());
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getResources().getString(R.string.debug_remove))
      .setMessage(getResources().getString(R.string.debug_remove_confirm))
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The server call runs on a new thread; its result reaches the views only through
          // allHandler.
          new Thread(new Runnable() {
            @Override
            public void run() {
                String res = removeTestId(item.getTestId());
                Message result = new Message();
                Bundle b = new Bundle();
                b.putString(SUCCESS, res);
                result.setData(b);
                allHandler.sendMessage(result);
            }
          }).start();
        }})
      .setNegativeButton(R.string.no, null).show();    
  }

  @Override
  public void onClick(View v)
  {
    Log.d(TAG, "view clicked: " + v.getId());

    // The keyboard is hidden before the input is handled, whatever the input is.
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(addField.getWindowToken(), 0);
    String fieldValue = addField.getText().toString(); 
    if (fieldValue.length() > 0) {
      // Keywords are matched ignoring case. Each one stores the new server, shows its value in a
      // toast and has the activity drop the database.
      if (fieldValue.equalsIgnoreCase(MARKETING)) {
        SamyMainActivity activity = (SamyMainActivity) getActivity();
        Sync2Manager.setServer(activity, Sync2Manager.MARKETING_SERVER, true);
        Toast.makeText(getActivity(), Sync2Manager.MARKETING_SERVER, Toast.LENGTH_LONG).show();
        activity.dropDatabaseAndChangeRegionOrLanguage(false, true);
      } else if (fieldValue.equalsIgnoreCase(ADMIN)) {
        SamyMainActivity activity = (SamyMainActivity) getActivity();
        Sync2Manager.setServer(getActivity(), Sync2Manager.ADMIN_SERVER, true);
        Toast.makeText(activity, Sync2Manager.ADMIN_SERVER, Toast.LENGTH_LONG).show();
        activity.dropDatabaseAndChangeRegionOrLanguage(false, true);
      } else if (fieldValue.equalsIgnoreCase(STAGING)) {
        SamyMainActivity activity = (SamyMainActivity) getActivity();
        Sync2Manager.setServer(activity, Sync2Manager.STAGING_SERVER, true);
        Toast.makeText(activity, Sync2Manager.STAGING_SERVER, Toast.LENGTH_LONG).show();
        activity.dropDatabaseAndChangeRegionOrLanguage(false, true);
      } else if (fieldValue.equalsIgnoreCase("datadump")){
        String file;
        try {
          // Exports the database and logs the returned file; the field text tells the user whether
          // it worked.
          file = SamyDataManager.getDatabaseManager().exportDatabase();
          addField.setText("datadump!");
          Log.e(TAG, "EXPORTED DATABASE: " + file);
        } catch (Exception ex) {
          addField.setText("Error: " + ex.getMessage());
          Log.e(TAG, "Error: " + ex.getMessage(), ex);
        }        
      } else {
        // Any other text is treated as a tester id and sent on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = addTestId();
                Message result = new Message();
                Bundle b = new Bundle();
                b.putString(SUCCESS, res);
                result.setData(b);
                allHandler.sendMessage(result);
            }
          }).start();
        }
    } else {
        // Empty input skips the server and posts the hint straight to allHandler, which only
        // toasts it since it is not SUCCESS.
        Message result = new Message();
        Bundle b = new Bundle();
        b.putString(SUCCESS, "Please enter a valid test id");
        result.setData(b);
        allHandler.sendMessage(result);
    }
  }
  /**
   * Created on the thread that constructs the fragment, normally the main thread, so handleMessage
   * runs there and may touch views.
   */
  private Handler allHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Once the user has left the screen there is nothing to show; the list is read from the
      // database again when the screen comes back.
      if (getActivity() == null) {
        return;
      }
      String result = msg.getData().getString(SUCCESS);
      // On success the rows are rebuilt from the database rather than edited, so adding and
      // removing share one refresh path.
      if (result.equals(SUCCESS)) {
        List<TesterId> allTesterIds = databaseManager.getTesterIdAll();
        List<DebugListItemInterface> items = new ArrayList<DebugListItemInterface>();
        for (TesterId testerId:allTesterIds) {
          items.add(new DebugListItem(testerId.getTesterId(), R.drawable.delete_settings));
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
      }
    }
  };
}
