/*
 * Shows the user's phone contacts in a swipeable, searchable list and lets the user send a direct
 * buzz, start a place buzz, open a person screen or invite selected contacts by SMS. Contacts come
 * from the local SQLite store when it holds any; otherwise the READ_CONTACTS permission is checked
 * and RefreshContacts reads the device contacts, normalises their numbers, posts them as JSON and
 * writes the server's reply to the store and the adapter. A buzz is posted to the server, and a -1
 * reply switches to sending an SMS, whose successful send then posts an offline buzz and updates
 * recent history. Click handlers read rows from PhoneContactlist by position, and search replaces
 * that field with the adapter's filtered result. MainActivity's refresh callbacks and the tab
 * becoming visible re-run the load.
 */
package ui.tab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import common.CommonNotification;
import common.GlobalClass;

import in.velsanor.buzzer.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.MainActivity;
import ui.person.BuzzPersonActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import utils.SQLiteHandler;
import utils.SwipeListView.SwipeMenu;
import utils.SwipeListView.SwipeMenuCreator;
import utils.SwipeListView.SwipeMenuItem;
import utils.SwipeListView.SwipeMenuListView;
import utils.adapter.CustomListAdapter;
import utils.object.ContactSyncDetail;
import utils.object.LocationBuzzQueue;
import utils.object.UserContactLight;
import utils.object.listobject.ReceivedContactInfo;
import utils.object.listobject.UserContactInfo;

/**
 * Fragment that casts getActivity() to MainActivity in several places (logout, action bar, refresh
 * listeners), so it must be hosted by that activity.
 */
public class TabContacts extends Fragment {
    /**
     * Rows behind the list: the adapter is built over it, row and swipe clicks index it by
     * position, and each search step reassigns it to the adapter's filtered result.
     */
    private List<UserContactInfo> PhoneContactlist = new ArrayList<UserContactInfo>();
    private CustomListAdapter adapter;
    /**
     * Local store for the signed-in user's details, synced contacts and recent buzz history;
     * opened on the application context in onCreateView.
     */
    SQLiteHandler db;
    /**
     * Request code for the READ_CONTACTS runtime request; onRequestPermissionsResult matches on it
     * to start a sync or explain the refusal.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    /**
     * Request code for the SEND_SMS runtime request; its result only records whether the user
     * chose never to be asked again.
     */
    private static final int PERMISSIONS_REQUEST_SEND_SMS = 150;
    /**
     * Passed when the permission-screen button opens the app's system settings, so
     * onActivityResult re-checks the contact permission on return.
     */
    private static final int SETTING_PERMISSIONS = 200;
    /**
     * Passed when the SMS rationale dialog opens the app's system settings.
     */
    private static final int SETTING_PERMISSIONS_SMS = 400;
    private FloatingActionButton fab_Invite;
    private static final String TAG = "TabContacts";
    /**
     * Read from the stored user details in onCreateView; getAllPhoneContacts parses it with
     * Integer.parseInt for every contact, so it must be numeric whenever a sync runs.
     */
    String myUserId;
    private SwipeMenuListView listView;
    /**
     * Private preferences named "helpTutorial", holding the flag that limits the swipe hint to one
     * showing.
     */
    SharedPreferences helpTutorial;
    /**
     * Shared preferences from AppController that hold the SMS flags isAskedSMSEnable and
     * SMSReqPermissionGranted across sends.
     */
    SharedPreferences userPreference;
    /**
     * Screen name reported to tracking each time onResume runs.
     */
    static final String ScreenName = "Contact";
    /**
     * Non-cancelable progress dialog shown only while the invite link is being generated.
     */
    ProgressDialog pDialog;
    private ProgressBar progressBarContacts;
    /**
     * fragment_Main anchors the permission snackbar; layout_permission is the panel with the
     * settings button, shown when contact access is refused and no rows exist.
     */
    RelativeLayout fragment_Main, layout_permission;
    Button btnSettings;
    private TextView txtProgressbar;
    /**
     * Order matters here: the views used by RefreshContacts (permission panel, progress bar and
     * text) are looked up before the first load, and that load runs before the adapter exists, so
     * getContactFromDB only sets the PhoneContactlist reference and the adapter built afterwards
     * wraps that list. A sync started here finishes asynchronously and reaches the adapter through
     * UpdateContacts, by which time the adapter has been created.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_contacts, container, false);
        setHasOptionsMenu(true);
        helpTutorial = getActivity().getSharedPreferences("helpTutorial", getActivity().MODE_PRIVATE);
        userPreference = AppController.getInstance().getSharedVariable();
        fragment_Main = (RelativeLayout) v.findViewById(R.id.fragment_Main);
        layout_permission = (RelativeLayout) v.findViewById(R.id.layout_permission);
        btnSettings=(Button)v.findViewById(R.id.btnSettings);
        progressBarContacts = (ProgressBar) v.findViewById(R.id.progressBarContacts);
        txtProgressbar = (TextView)v.findViewById(R.id.txtProgressbar);
        // SqLite database handler
        db = new SQLiteHandler(getActivity().getApplicationContext());
        // With no stored user row MainActivity logs out; myUserId stays null and the rest of the
        // setup still runs.
        HashMap<String, String> user = db.getUserDetails();
        if (user.size() > 0) {
            myUserId = user.get("userid");
        } else {
            ((MainActivity)getActivity()).logoutUser();
        }
        //Get Phone contacts
        if (db.getContactCount() > 0) {
            // A stored contact set is shown without any network call; only an empty store leads to
            // the permission check and a full sync.
            getContactFromDB();
        } else {
            RefreshContactWithPermission();
        }
        // Kept non-cancelable so the back key cannot dismiss it while the invite link is pending;
        // showDialog and hideDialog guard its state.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        fab_Invite = (FloatingActionButton) v.findViewById(R.id.fab);
        listView = (SwipeMenuListView) v.findViewById(R.id.list);
        // Wraps whichever list PhoneContactlist holds now: the stored contacts if they were loaded
        // above, otherwise the empty list from the field initialiser.
        adapter = new CustomListAdapter(getActivity(), PhoneContactlist);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        // Every row gets the same two swipe buttons, and the order they are added in fixes the
        // index values the click listener below switches on: 0 for buzz, 1 for place.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create buzz item
                SwipeMenuItem buzzButton = new SwipeMenuItem(getActivity());
                // set item background
                buzzButton.setBackground(R.color.blue);
                // set item width
                buzzButton.setWidth(dp2px(60));
                buzzButton.setIcon(R.mipmap.ic_action_buzz_button);
                // add to menu
                menu.addMenuItem(buzzButton);

                //Location button
                SwipeMenuItem locationButton = new SwipeMenuItem(getActivity());
                // set item background
                locationButton.setBackground(R.color.yellow);
                // set item width
                locationButton.setWidth(dp2px(60));
                // set a icon
                locationButton.setIcon(R.mipmap.ic_action_place_button);
                // add to menu
                menu.addMenuItem(locationButton);

            }
        };
        listView.setMenuCreator(creator);

        // listener item click event
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The position is applied directly to PhoneContactlist, which search reassigns to
                // the filtered list, so the row taken is the one at that position in the current
                // list.
                UserContactInfo item = PhoneContactlist.get(position);
                switch (index) {
                    case 0:
                        // Buzz
                        buzz(item);
                        break;
                    case 1:
                        // Index 1 is the second, yellow place button; any other index does
                        // nothing.
                        NavigateToLocationActivity(item);
                        break;
                }
                return false;
            }
        });

        // set SwipeListener
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        // Tapping a row opens BuzzPersonActivity with that contact's id, name, number, photo and
        // install flag, plus isFromContact set to true.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                UserContactInfo phoneContactInfo = PhoneContactlist.get(position);
                Intent intent = new Intent(getActivity(),BuzzPersonActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("contactUserid", phoneContactInfo.ContactUserId);
                bundle.putString("contactName", phoneContactInfo.ContactName);
                bundle.putString("contactNumber",phoneContactInfo.ContactNumber);
                bundle.putString("contactPhoto", phoneContactInfo.ContactProfileImage);
                bundle.putBoolean("hasInstalled", phoneContactInfo.HasInstalled);
                bundle.putBoolean("isFromContact",true);
                intent.putExtras(bundle);
                startActivity(intent);
                // The host activity is finished, so back navigation from the person screen does
                // not return to this instance of the list.
                getActivity().finish();
            }
        });

        fab_Invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is tracked before the invite runs, so it is counted even when no contact
                // is selected and nothing is sent.
                AppController.getInstance().trackEvent("Invite user", "Invite user from floating button", "User has clicked on invite from floating button.");
                InviteUserFromFab();
            }
        });

        // Opens this app's system settings page; the SETTING_PERMISSIONS request code makes
        // onActivityResult re-run the permission check and sync when the user comes back.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, SETTING_PERMISSIONS);
            }
        });

        ((MainActivity)getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            @Override
            public void onRefreshContact() {
                // MainActivity's contact refresh always runs the permission check and a full
                // network sync, even when contacts are already stored.
                RefreshContactWithPermission();
            }
        });


        ((MainActivity)getActivity()).setRefreshContactListener(new MainActivity.FragmentRefreshContactListener() {
            @Override
            public void onRefreshContactTab() {
                // The lighter refresh: it reloads from the store and syncs only when the store is
                // empty, through RefreshContactPageDisplay.
                RefreshContactPageDisplay();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Besides tracking, the adapter is told to redraw so rows reflect any change to its list made
     * while the fragment was paused.
     */
    @Override
    public void onResume() {
        // Set screen name.
        AppController.getInstance().trackScreenView(ScreenName);
        super.onResume();
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rule as the first load in onCreateView: show stored contacts if any exist, otherwise
     * check permission and sync.
     */
    public void RefreshContactPageDisplay(){
        if (db.getContactCount() > 0) {
            getContactFromDB();
        } else {
            RefreshContactWithPermission();
        }
    }
    /**
     * Kept so setRefreshActionButtonState can find the refresh item; it is null until
     * onPrepareOptionsMenu first runs, and until then the spinner calls do nothing.
     */
    private Menu optionsMenu;
    SearchView searchView;
    /**
     * The menu is cleared and re-inflated on every preparation, the custom action bar is reapplied
     * and the search view is rebound, then collapsed with an empty query and no focus.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.menu_contacts, menu);
        ShowCustomActionBar();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // The search text field is found by the appcompat resource id so its background can be
        // replaced.
        EditText searchEditText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchEditText.setBackgroundResource(R.drawable.edit_text_seach);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit and every text change both filter; the filtered list becomes
                // PhoneContactlist so click positions follow the rows the filter produced, and
                // only a submit is tracked.
                PhoneContactlist = adapter.filter(s);
                adapter.notifyDataSetChanged();
                AppController.getInstance().trackEvent("Contact", "Search Contact", "User has search contact from search bar.");
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                PhoneContactlist = adapter.filter(s);
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search filters with the empty string to get the full list back into
                // PhoneContactlist.
                PhoneContactlist = adapter.filter("");
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        searchView.onActionViewCollapsed();
        searchView.setQuery("", false);
        searchView.clearFocus();
    }

    /**
     * Called when this tab is shown or hidden, possibly before the fragment is attached, hence the
     * activity check. On becoming visible it shows the swipe hint the first time only, then
     * reloads contacts from the store.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (getActivity() != null) {
            if (visible) {
                //This code will execute when frag exists on old and then got visible............
                boolean isSwipeContactShown = helpTutorial.getBoolean("isSwipeContactShown", false);
                if (!isSwipeContactShown) {
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(listView)
                            .setUseAutoRadius(false)
                            .setRadius(0)
                            .setContentTextColor(Color.argb(255, 253, 222, 50))
                            .setMaskColour(Color.argb(150, 0, 0, 0))
                            .setDismissText("GOT IT")
                            .setDismissOnTouch(true)
                            .setContentText("Swipe left to send Buzz")
                            .setDelay(200)
                            .show();
                    // The flag is written with commit as soon as the hint is shown, so the hint
                    // never reappears even if it is not dismissed.
                    SharedPreferences.Editor edit = helpTutorial.edit();
                    edit.putBoolean("isSwipeContactShown", true);
                    edit.commit();
                }
                // Runs on every showing so that contacts synced from another screen appear without
                // a manual refresh.
                getContactFromDB();
            }
        }
    }

    /**
     * Replaces the action bar content with the shared custom layout titled "Direct Buzz".
     */
    private void ShowCustomActionBar() {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // setDisplayOptions with a single argument replaces all display flags, so only the custom
        // view and logo are shown and the default title is hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_USE_LOGO);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.actionbar, null);
        TextView textTitle = ((TextView) v.findViewById(R.id.txtLocationTitle));
        textTitle.setText("Direct Buzz");
        actionBar.setCustomView(v);
    }

    /**
     * Shows or removes the progress layout on the refresh menu item; returns true only when the
     * spinner was actually set, and false when clearing or when the menu or item is missing.
     */
    private boolean setRefreshActionButtonState(final boolean refreshing) {
        boolean isStart = false;
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_Refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_refresh_progress);
                    isStart = true;
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
        return isStart;
    }

    /**
     * The user's own number is read from the stored details on each buzz rather than cached.
     */
    private void buzz(UserContactInfo phoneContactInfo) {
        AppController.getInstance().trackEvent("Contact", "Swipe and Send Direct buzz", "User has sent direct buzz.");
        String myPhoneNumber = db.getUserDetails().get("contactno");
        SendBuzz(getActivity(), myPhoneNumber, phoneContactInfo.ContactUserId, phoneContactInfo.ContactNumber, phoneContactInfo.ContactName,phoneContactInfo.ContactProfileImage);
    }

    /**
     * Posts a direct buzz. Reply 1 shows a toast, plays the sent sound and updates recent history
     * with the server's user id and photo; reply -1 switches to the SMS path, chosen by Android
     * version and SMS permission; any other code or unparsable JSON shows "Error". Network
     * failures go to GlobalClass.HandleError.
     */
    public void SendBuzz(final Context activity,final String fromNumber,final int toUserid, final String toNumber, final String toName,final String toProfileImage) {
        // Tag used to cancel the request
        String tag_string_req = "req_buzz";
        // Whitespace and plus signs are removed for the server, so "+1 555 0199" becomes
        // "15550199".
        final String strFinToNumber = toNumber.replaceAll("\\s+", "").replace("+", "");
        // The UTC send time is captured when the request is built, not when it reaches the server.
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_BUZZERSEND, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");
                    if (responseCode==1) {
                        int contactUserId = jObj.getInt("ToUserId");
                        String profileImage = jObj.getString("ToContactProfileImage");
                        Toast.makeText(activity,"Buzz Sent to : "+toName,Toast.LENGTH_SHORT).show();
                        CommonNotification.PlaySentSound(activity);
                        // The history entry uses the id and photo from the reply, so a contact who
                        // has since joined gets them stored.
                        updateRecentOnSend(activity, contactUserId, toNumber, toName, profileImage, false);
                    } else if(responseCode==-1) {
                        // Before Android M SMS needs no runtime permission, so the only gate is
                        // the one-time warning dialog controlled by isAskedSMSEnable.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            if(!userPreference.getBoolean("isAskedSMSEnable", false)){
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                String message = activity.getString(R.string.strSMSWarning);
                                // The flag is committed before the dialog appears, so pressing
                                // Cancel also counts as asked and every later -1 reply sends the
                                // SMS without prompting.
                                SharedPreferences.Editor edit =userPreference.edit();
                                edit.putBoolean("isAskedSMSEnable",true);
                                edit.commit();

                                builder.setMessage(message)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int id) {
                                                AppController.getInstance().trackEvent("Warning SMS", "Yes for SMS allow from Normal Buzz", "User has clicked on yes for SMS allow.");
                                                CommonNotification.PlaySentSound(activity);
                                                sendSMS(activity,fromNumber, toUserid, toNumber, toName,toProfileImage,GlobalClass.GetDirectBuzzMessageText(activity));
                                                Toast.makeText(activity,"Buzz Sent to : "+toName,Toast.LENGTH_SHORT).show();
                                                d.dismiss();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int id) {
                                                d.cancel();
                                            }
                                        });
                                builder.create().show();
                            }else{
                                CommonNotification.PlaySentSound(activity);
                                sendSMS(activity,fromNumber, toUserid, toNumber, toName,toProfileImage,GlobalClass.GetDirectBuzzMessageText(activity));
                                Toast.makeText(activity,"Buzz Sent to : "+toName,Toast.LENGTH_SHORT).show();
                            }
                        }else if(android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                            // From Android M on, a granted SEND_SMS permission sends at once;
                            // otherwise the stored flag chooses between the settings dialog and a
                            // fresh runtime request.
                            int hasSmsPermission =getActivity().checkSelfPermission(Manifest.permission.SEND_SMS);
                            if (hasSmsPermission ==PackageManager.PERMISSION_GRANTED) {
                                CommonNotification.PlaySentSound(activity);
                                sendSMS(activity,fromNumber, toUserid, toNumber, toName,toProfileImage,GlobalClass.GetDirectBuzzMessageText(activity));
                                Toast.makeText(activity,"Buzz Sent to : "+toName,Toast.LENGTH_SHORT).show();
                            }else {
                                // The flag defaults to true and is set false only by
                                // onRequestPermissionsResult after a refusal with no rationale,
                                // meaning the system will no longer show the request, so the user
                                // is sent to settings instead.
                                if(!userPreference.getBoolean("SMSReqPermissionGranted", true)) {
                                    showMessageOKCancel(getString(R.string.rationalSMS), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppController.getInstance().trackEvent("Contact", "Allow on SMS Permission sticky dialog (Swipe)", "Allow on SMS Permission sticky dialog (Swipe)");
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, SETTING_PERMISSIONS_SMS);
                                        }
                                    });
                                }else {
                                    // The result handler for this request only records a refusal;
                                    // a grant does not send this buzz, so the user sends it again.
                                    requestPermissions(new String[]{Manifest.permission.SEND_SMS}, PERMISSIONS_REQUEST_SEND_SMS);
                                }
                            }
                        }
                    } else {
                        // Any reply code other than 1 or -1 lands here.
                        Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                GlobalClass.HandleError(activity,error);
            }
        }) {

            // Fixed values for a direct buzz: no existing buzz id, not a location buzz, empty
            // place fields and zero coordinates. The key strings are part of the request format
            // and are sent exactly as written.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to send url.
                Map<String, String> params = new HashMap<String, String>();
                params.put("BuzzerId", "0");
                params.put("fromNumber", fromNumber);
                params.put("toNumber", strFinToNumber);
                params.put("userSendTime", strCurrDateTimeUtc);
                params.put("isLocationBuzz", "0");
                params.put("istoSend", "1");
                params.put("GivenPlaceName", "");
                params.put("placeName", "");
                params.put("placeAddress", "");
                params.put("latitiude","0");
                params.put("longitude","0");
                return params;
            }

        };
        // A 12.5 second timeout with zero retries, so each buzz is posted at most once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Inserts or updates the recent-history entry for a number. The stored list is searched for an
     * exact string match on ContactNumber; the first match has its user id, photo, time and read
     * flag replaced and the whole list is written back, otherwise a new entry is added. The name
     * of an existing entry is left as it was. Since the match is exact, "15550199" and "+15550199"
     * make separate entries.
     */
    public void updateRecentOnSend(Context ctx, int Userid, String Number, String Name, String ContactPhoto,boolean IsReadPending) {
        String currTime = GlobalClass.getCurrentDateTime();
        // A handler is opened on the given context, so this works from the SMS result receiver
        // without relying on the fragment's own db field.
        SQLiteHandler db = new SQLiteHandler(ctx);
        List<ReceivedContactInfo> historyList = db.getRecentHistory();
        ReceivedContactInfo receivedContactInfo=new ReceivedContactInfo();
        receivedContactInfo.ContactUserID = Userid;
        receivedContactInfo.ContactName = Name;
        receivedContactInfo.ContactNumber = Number;
        receivedContactInfo.ContactPhoto = ContactPhoto;
        receivedContactInfo.MessageTime = currTime;
        receivedContactInfo.IsReadPending = IsReadPending;
        boolean isExist = false;
        // A null or empty history skips the search and goes straight to an insert.
        if(historyList != null && historyList.size() > 0 ) {
            for (int i = 0; i < historyList.size(); i++) {
                if(historyList.get(i).ContactNumber.equals(Number)) {
                    historyList.get(i).ContactUserID = receivedContactInfo.ContactUserID;
                    historyList.get(i).ContactPhoto = receivedContactInfo.ContactPhoto;
                    historyList.get(i).MessageTime = receivedContactInfo.MessageTime;
                    historyList.get(i).IsReadPending = receivedContactInfo.IsReadPending;
                    isExist = true;
                    break;
                }
            }
        }
        if(!isExist) {
            db.addRecentHistory(receivedContactInfo);
        }
        else {
            db.UpdateRecentHistory(historyList);
        }

        // A user id of 0 means no known account, so the contact table is left alone; any other id
        // is stored with the photo on the contact row for that number.
        if(receivedContactInfo.ContactUserID!=0){
            db.updateContactbyContactNumber(receivedContactInfo.ContactUserID,receivedContactInfo.ContactNumber,receivedContactInfo.ContactPhoto);
        }
    }

    /**
     * Sends the buzz text as one SMS and listens for the sent result; only a successful send
     * continues to SendOfflineBuzz, which tells the server and then updates recent history.
     */
    public void sendSMS(final Context context, final String fromNumber, final int toUserid, final String toNumber, final String toName,final String toProfileImage,String message) {
        // System.nanoTime makes each send's action unique, so parallel sends each get their own
        // receiver and result.
        String SENT = "SMS_SENT" + System.nanoTime();
        String DELIVERED = "SMS_DELIVERED";
        // Both PendingIntents use request code 0 and flags 0. SENT is this message's own action,
        // so its result reaches only its own receiver; DELIVERED is fixed and has no receiver.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,new Intent(DELIVERED), 0);
        // Registered on the application, so the result still arrives after the activity finishes.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Each receiver handles the result of its own send only
                context.getApplicationContext().unregisterReceiver(this);
                // Result codes other than the five listed are ignored without a message.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        // The server is told about the buzz only after the radio reports the SMS
                        // as sent.
                        SendOfflineBuzz(context,fromNumber, toUserid, toNumber, toName,toProfileImage);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context.getApplicationContext(), "Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context.getApplicationContext(), "No service", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context.getApplicationContext(), "Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context.getApplicationContext(), "Radio off", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(SENT));
        SmsManager sms = SmsManager.getDefault();
        // The number is cleaned as for the server, then one plus is put in front to dial
        // internationally. For example "15550100" or "+1 555 0100" is sent to "+15550100".
        sms.sendTextMessage("+"+toNumber.replaceAll("\\s+", "").replace("+", ""), null, message, sentPI, deliveredPI);
    }

    /**
     * Posts the same fixed buzz parameters as SendBuzz to the offline endpoint after an SMS was
     * sent. Reply 1 updates recent history with the caller's user id and photo rather than values
     * from the reply; other codes and JSON errors only print a stack trace.
     */
    public void SendOfflineBuzz(final Context activity,final String fromNumber,final int toUserid, final String toNumber, final String toName,final String toProfileImage) {
        // Tag used to cancel the request
        String tag_string_req = "req_buzz";
        // Cleaned the same way as in SendBuzz, so both endpoints receive the number in one form.
        final String strFinToNumber = toNumber.replaceAll("\\s+", "").replace("+", "");
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_BUZZERSENDOFFLINE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");
                    if (responseCode==1) {
                        updateRecentOnSend(activity,toUserid, toNumber, toName, toProfileImage,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                GlobalClass.HandleError(activity,error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to send url.
                Map<String, String> params = new HashMap<String, String>();
                params.put("BuzzerId", "0");
                params.put("fromNumber", fromNumber);
                params.put("toNumber", strFinToNumber);
                params.put("userSendTime", strCurrDateTimeUtc);
                params.put("isLocationBuzz", "0");
                params.put("istoSend", "1");
                params.put("GivenPlaceName", "");
                params.put("placeName", "");
                params.put("placeAddress", "");
                params.put("latitiude", "0");
                params.put("longitude", "0");
                return params;
            }

        };
        // One attempt with a 12.5 second timeout and no retries, as for the online buzz.
        strReq.setRetryPolicy(new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Reads every phone row from the device contacts, sorted by display name, and keeps those that
     * pass GlobalClass.isPhoneNumberValid. Each kept number is parsed with the region for the
     * user's country code, formatted as E.164 and stripped of its plus. With country code "1",
     * "(555) 010-0199" becomes "+15550100199" and then "15550100199". A contact with several
     * numbers yields one row per number, and rows start with no account id, photo or install flag.
     * Needs READ_CONTACTS and runs on the calling thread.
     */
    public ArrayList<UserContactLight> getAllPhoneContacts(String CountryCode) {
        Log.d("START", "Getting all Contacts");
        PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        ArrayList<UserContactLight> arrContacts = new ArrayList<UserContactLight>();
        // Integer.parseInt throws for a null or non-numeric country code; a numeric code the
        // library does not know gives the region "ZZ".
        String region = mPhoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(CountryCode));
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; // the Uri to the Contacts table.
        Cursor cursor = getActivity().getBaseContext().getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID},
                null,  // No "where" clause.
                null,  // No "where" clause arguments.
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");  // Ascending order of name.

        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //Contacts info goes here...
            String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (GlobalClass.isPhoneNumberValid(contactNumber)) {
                try {
                    Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(contactNumber, region);
                    contactNumber = mPhoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }

                if (contactNumber.contains("+")) {
                    contactNumber = contactNumber.replace("+", "");
                }
                UserContactLight phoneContactInfo = new UserContactLight();
                // Every row carries the signed-in user's id, so myUserId must be set and numeric
                // before a sync.
                phoneContactInfo.UserId = Integer.parseInt(myUserId);
                phoneContactInfo.ContactUserId = 0;
                phoneContactInfo.ContactName = contactName;
                phoneContactInfo.ContactNumber = contactNumber;
                phoneContactInfo.ContactProfileImage = "";
                phoneContactInfo.HasInstalled = false;

                if (phoneContactInfo != null) {
                    arrContacts.add(phoneContactInfo);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        Log.d("END", "Got all Contacts");
        return arrContacts;
    }

    /**
     * Change dp to px.
     */
    private int dp2px(int dp) {
        // For example 60 dp on a density 3.0 screen gives 180 pixels; the float result is
        // truncated to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void getContactFromDB() {
        // Once the adapter exists, its list (the one PhoneContactlist holds) is refilled in place,
        // so clicks index the rows shown. Before that only the reference is set.
        if (adapter != null) {
            adapter.updateContactList(db.getContacts());
        } else {
            PhoneContactlist = db.getContacts();
        }
    }

    /**
     * From Android M on, a missing READ_CONTACTS permission triggers the runtime request and the
     * rest happens in onRequestPermissionsResult; with the permission, or before M where it is
     * granted at install, the permission panel is hidden and a sync starts.
     */
    public void RefreshContactWithPermission(){
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactPermission = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},PERMISSIONS_REQUEST_READ_CONTACTS);
            }else{
                layout_permission.setVisibility(View.GONE);
                RefreshContacts();
            }
        }
        else{
            layout_permission.setVisibility(View.GONE);
            RefreshContacts();
        }
    }

    /**
     * The Cancel button has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ExplainationOK, okListener)
                .setNegativeButton(R.string.ExplainationCancel, null)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, as when a request is interrupted, is ignored. A contact grant
     * starts a sync; a refusal shows the snackbar when the system will not ask again, or the
     * explanation dialog when it still will. For SMS only a permanent refusal is stored, which
     * turns the next -1 buzz reply into the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppController.getInstance().trackEvent("Contact", "Granted Read Contact Permission", "Read contact permission given");
                    // RefreshContacts hides the permission panel itself, so nothing else is needed
                    // here.
                    RefreshContacts();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                    if (!showRationale) {
                        AppController.getInstance().trackEvent("Contact", "Never ask clicked on Contact Permission", "Never ask clicked on Contact Permission");
                        showContactSnackBar();
                    } else {
                        AppController.getInstance().trackEvent("Contact", "Simply denied on Contact Permission", "Simply denied on Contact Permission");
                        showContactReadAlert();
                    }
                }
            }
            if (requestCode == PERMISSIONS_REQUEST_SEND_SMS) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.SEND_SMS);
                        if (showRationale) {
                            AppController.getInstance().trackEvent("Contact", "Simply denied on SMS Permission", "Simply denied on SMS Permission");
                        } else {
                            SharedPreferences.Editor edit = userPreference.edit();
                            edit.putBoolean("SMSReqPermissionGranted", false);
                            edit.commit();
                            AppController.getInstance().trackEvent("Contact", "Never ask clicked on SMS Permission", "Never ask clicked on SMS Permission");
                        }
                    }

                }
            }
        }
    }

    /**
     * Explains why contacts are needed: the positive button asks again through the runtime
     * request, and Skip falls back to the snackbar.
     */
    private void showContactReadAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.rationalcontact)
                .setPositiveButton(R.string.rationalGivePermission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                        AppController.getInstance().trackEvent("Contact", "Give Permission on Contact Permission Explanation", "Click on Give Permission on Contact Permission Explanation");
                    }
                })
                .setNegativeButton(R.string.rationalSkip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                        showContactSnackBar();
                        AppController.getInstance().trackEvent("Contact", "Click on SKIP on Contact Permission Explanation", "Click on SKIP on Contact Permission Explanation");
                    }
                });
        builder.create().show();
    }


    /**
     * The permission panel appears only when no rows exist, so previously synced contacts stay
     * visible after a refusal; the snackbar always offers a link to the app's settings.
     */
    private void showContactSnackBar() {
        if(PhoneContactlist.size()==0) {
            layout_permission.setVisibility(View.VISIBLE);
        }else{
            layout_permission.setVisibility(View.GONE);
        }
        Snackbar snackbar = Snackbar.make(fragment_Main, R.string.snackbarcontacts, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snackbarallow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    AppController.getInstance().trackEvent("Contact", "Clicked on allow in SnackBar", "Clicked on allow in SnackBar");
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    // Started through the activity with no request code, so this fragment's
                    // onActivityResult is not called on return, unlike the panel's settings
                    // button.
                    getActivity().startActivity(intent);
                }
            }
        });
        snackbar.show();
    }

    /**
     * Only a return from the panel's settings button re-runs the permission check and sync.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTING_PERMISSIONS) {
            RefreshContactWithPermission();
        }
    }

    /**
     * Reads the device contacts on the calling thread, posts them as a JSON ContactSyncDetail in
     * the contactDetail field, and on reply 1 turns the returned array into rows, saves them to
     * the store and the adapter, runs GlobalClass's name refresh and shows a toast. Any other
     * reply, a JSON error or a network error ends the sync, and every path hides the progress
     * indicators.
     */
    public void RefreshContacts() {
        layout_permission.setVisibility(View.GONE);
        final Context ctx = getActivity().getApplicationContext();
        String tag_string_req = "req_contactSync";
        final ContactSyncDetail contactSyncDetail = new ContactSyncDetail();
        final String userid = db.getUserDetails().get("userid");
        final String userCountryCode = db.getUserDetails().get("countrycode");
        contactSyncDetail.userid = userid;
        contactSyncDetail.phoneContactList = getAllPhoneContacts(userCountryCode);
        // With no rows a full indeterminate progress bar and text are shown; otherwise only the
        // menu spinner appears so existing rows stay usable.
        if(PhoneContactlist.size()==0) {
            progressBarContacts.setIndeterminate(true);
            progressBarContacts.setVisibility(View.VISIBLE);
            txtProgressbar.setVisibility(View.VISIBLE);
        }else{
            setRefreshActionButtonState(true);
        }

        Gson gson = new Gson();
        final String json = gson.toJson(contactSyncDetail);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CONTACTSYNC, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean isAnyContact = false;
                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");
                    if (responseCode==1) {
                        JSONArray jArray = jObj.getJSONArray("phoneContactList");
                        List<UserContactInfo> userContacts = new ArrayList<UserContactInfo>();
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                UserContactInfo p = new UserContactInfo();
                                JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                p.UserId = jobject.getInt("UserId");
                                p.ContactUserId = jobject.getInt("ContactUserId");
                                p.ContactName = jobject.getString("ContactName");
                                p.ContactNumber = jobject.getString("ContactNumber");
                                String profileImage = jobject.getString("ContactProfileImage");
                                // An empty photo or the literal text "null", in any case, is
                                // stored as "", so "NULL" and "" both become "".
                                if (profileImage.isEmpty() || profileImage.equalsIgnoreCase("null")) {
                                    p.ContactProfileImage = "";
                                } else {
                                    p.ContactProfileImage = profileImage;
                                }
                                p.HasInstalled = jobject.getBoolean("HasInstalled");
                                if (p.HasInstalled && !isAnyContact) {
                                    isAnyContact = true;
                                }
                                userContacts.add(p);
                            }
                        }
                        // The server list replaces the stored contacts and the adapter's rows
                        // together through UpdateContacts.
                        UpdateContacts(userContacts);
                        GlobalClass.RefreshContactNameifUpdated(ctx);
                        // The fragment may be detached by the time the reply arrives, so the toast
                        // is shown only when an activity is still attached.
                        Activity activity = getActivity();
                        if(activity!=null) {
                            Toast.makeText(activity, "Contact sync successful.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, after a reply code other than 1 and after a JSON error
                // alike.
                setRefreshActionButtonState(false);
                progressBarContacts.setIndeterminate(false);
                progressBarContacts.setVisibility(View.INVISIBLE);
                txtProgressbar.setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A missing connection gets its own message; every other failure shows the "API
                // down" text.
                if(error instanceof NoConnectionError){
                    String errormsg = ctx.getString(R.string.errorConnection);
                    Toast.makeText(ctx, errormsg, Toast.LENGTH_LONG).show();
                }else{
                    // 400–404 and 500–503 are reported as the API being down, and so is any
                    // other failure, including timeouts. Either way the sync ends here.
                    if (error.networkResponse != null && ((error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 404) || (error.networkResponse.statusCode >= 500 && error.networkResponse.statusCode <= 503))) {
                        String errormsg = ctx.getString(R.string.apidown);
                        Toast.makeText(ctx, errormsg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.apidown), Toast.LENGTH_LONG).show();
                    }
                }
                setRefreshActionButtonState(false);
                progressBarContacts.setIndeterminate(false);
                progressBarContacts.setVisibility(View.INVISIBLE);
                txtProgressbar.setVisibility(View.INVISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to contact sync url
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "contactsync");
                params.put("contactDetail", json);
                return params;
            }

        };
        // Zero retries, so each sync is posted once.
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The store is written first, then the adapter is given the same list, if it exists, so the
     * store and the screen match.
     */
    private void UpdateContacts(List<UserContactInfo> userContacts) {
        db.UpdateContacts(userContacts);
        if(adapter!=null) {
            adapter.updateContactList(userContacts);
        }
    }
    /**
     * After a sync, copies each contact's current user id and photo, looked up by number, onto the
     * recent history and the location buzz queue. Entries with no matching contact are kept as
     * they are, and each list is written back whole only when it is non-empty.
     */
    private void RefreshContactAtOtherPlace(){
        //Recent
        List<ReceivedContactInfo> historyList = db.getRecentHistory();
        List<ReceivedContactInfo> newUpdatedList = new ArrayList<ReceivedContactInfo>();
        if(historyList.size()>0){
            for(int i=0;i<historyList.size();i++){
                ReceivedContactInfo item = historyList.get(i);
                UserContactLight userContactLight=db.getContactByContactNumber(item.ContactNumber);
                if(userContactLight!=null) {
                    item.ContactUserID = userContactLight.ContactUserId;
                    item.ContactPhoto = userContactLight.ContactProfileImage == null ? ""
                            : userContactLight.ContactProfileImage;
                }
                newUpdatedList.add(item);
            }
            db.UpdateRecentHistory(newUpdatedList);
        }
        //Location buzz Queue
        List<LocationBuzzQueue>locations = db.getLocationBuzzQueueLocationService();
        if(locations.size()>0) {
            List<LocationBuzzQueue> newLocationsList=new ArrayList<LocationBuzzQueue>();
            for (int i = 0; i < locations.size(); i++) {
                LocationBuzzQueue item = locations.get(i);
                UserContactLight userContactLight=db.getContactByContactNumber(item.ContactNumber);
                if(userContactLight!=null) {
                    item.ContactUserID = userContactLight.ContactUserId;
                    item.ContactPhoto = userContactLight.ContactProfileImage == null ? ""
                            : userContactLight.ContactProfileImage;
                }
                newLocationsList.add(item);
            }
            db.UpdateLocationBuzzQueueHistory(newLocationsList);
        }
    }

    /**
     * Builds an SMS recipient string from the selected rows, each as a plus, the number and a
     * comma, so two selected numbers "15550100" and "15550199" give "+15550100,+15550199,". With
     * none selected nothing happens; otherwise a progress dialog covers the creation of a Branch
     * short link, and on success the SMS composer opens with the invite text and link while on
     * failure a connection error is shown.
     */
    private void InviteUserFromFab() {
        String phonenumbers ="";
        for(int i=0;i<PhoneContactlist.size();i++) {
            if (PhoneContactlist.get(i).isSelected()) {
                phonenumbers = phonenumbers + "+" + PhoneContactlist.get(i).ContactNumber + ",";
            }
        }
        final String strPhNo = phonenumbers;
        if (!strPhNo.isEmpty()) {
            pDialog.setMessage("Please wait...");
            showDialog();
            // A fresh handler and fresh user details are used here, and the local myUserId shadows
            // the field.
            SQLiteHandler db = new SQLiteHandler(getActivity().getApplicationContext());
            // Fetching user details from sqlite
            HashMap<String, String> user = db.getUserDetails();
            String userName = user.get("name");
            String myUserId = user.get("userid");
            // The tag combines the user's name and id, and the name and invite message travel as
            // link parameters.
            BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(getActivity())
                    .addTag(userName + ": " + myUserId)
                    .setChannel("AppInvite")
                    .setFeature("Invite")
                    .setStage("1")
                    .addParameters("name", userName)
                    .addParameters("message", getActivity().getString(R.string.strInviteMessage))
                    .addParameters("$og_title", "Buzzer Invite")
                    .addParameters("$og_description", "Buzzer App Invite")
                    .addParameters("$og_image_url", "http://app.example/images/logo.png");

            shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    // The dialog is hidden on both outcomes before anything else is shown.
                    if (error != null) {
                        Log.e("Branch Error", "Branch create short url failed. Caused by -" + error.getMessage());
                        hideDialog();
                        Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errorConnection), Toast.LENGTH_SHORT).show();
                    } else {
                        hideDialog();
                        String message = getActivity().getString(R.string.strInviteBranch) + " " + url;
                        // The smsto URI takes the comma-separated list built above as its
                        // recipients.
                        Uri uri = Uri.parse("smsto:" + strPhNo);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", message);
                        startActivity(it);
                    }
                }
            });
        }
    }

    /**
     * Guarded so repeated calls do not show the dialog twice.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Guarded so a call with no dialog showing does nothing.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Relaunches MainActivity with the contact's details, a zero buzz id, empty place names, zero
     * coordinates and isForEdit false, then finishes the current activity.
     */
    private void NavigateToLocationActivity(UserContactInfo item) {
        AppController.getInstance().trackEvent("Contact", "Swipe and Select Place Buzz", "User has select place buzz.");
        Intent intent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("BuzzerId", 0);
        bundle.putInt("contactUserid", item.ContactUserId);
        bundle.putString("contactName", item.ContactName);
        bundle.putString("contactNumber", item.ContactNumber);
        bundle.putString("contactPhoto", item.ContactProfileImage);
        bundle.putString("GivenPlaceName", "");
        bundle.putString("PlaceName", "");
        bundle.putString("PlaceAddress", "");
        bundle.putDouble("Latitude", 0);
        bundle.putDouble("Longitude", 0);
        bundle.putBoolean("isForEdit", false);
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().finish();
    }
}
