/*
 * Shows the user's recent buzz history as a swipeable list and sends buzzes from it. The list
 * comes either from the local SQLite table, when it has rows and the shared flag IsRecentLoaded is
 * true, or from a server sync in RefreshHistory that writes back to that table. Swiping a row
 * either sends a direct buzz or opens MainActivity to pick a place. A direct buzz is posted by
 * SendBuzz; on a -1 reply it is sent as an SMS by sendSMS, whose SENT broadcast calls
 * SendOfflineBuzz, whose success calls updateRecentOnSend to save the row and reload the list. The
 * list field, adapter, database handler and two preference stores are shared by all these paths.
 */
package ui.tab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import common.CommonNotification;
import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import utils.adapter.CustomRecListAdapter;
import utils.object.LocationBuzzQueue;
import utils.object.listobject.ReceivedContactInfo;

public class TabRecent extends Fragment {
    private static final String TAG = "TabRecent";
    /**
     * Created in onCreateView and used afterwards by the load, read-flag and permission paths, so
     * those paths expect onCreateView to have run first.
     */
    SQLiteHandler db;
    RelativeLayout Layout_NoItems;
    private CustomRecListAdapter adapter;
    /**
     * Bound to the adapter at creation; getRecentHistoryFromDB later replaces this reference with
     * a fresh list from the database. The swipe and click handlers look up rows by position in
     * whatever list this field holds at that moment.
     */
    private List<ReceivedContactInfo> ReceivedHistoryList = new ArrayList<ReceivedContactInfo>();
    /**
     * Taken from the "userid" entry of the stored user details and parsed to an int when
     * RefreshHistory builds its request.
     */
    String mystrUserId;
    private SwipeMenuListView listViewRecent;
    private ProgressBar progressBarHistory;
    private ImageButton fab_image_button;
    SharedPreferences helpTutorial;
    SharedPreferences userPreference;
    TextView txtProgressbar;
    /**
     * Request code passed to requestPermissions for SEND_SMS and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SEND_SMS = 300;
    /**
     * Request code passed to startActivityForResult when the app's system settings page is opened
     * from the SMS rationale dialog.
     */
    private static final int SETTING_PERMISSIONS_SMS = 400;
    
    /**
     * Inflates the tab, reads the logged-in user, picks the data source for the list, and installs
     * the swipe menu, row click, refresh and floating-button handlers. The handlers read
     * ReceivedHistoryList when they fire, not when they are installed, so later reloads are seen
     * by them.
     */
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate (R.layout.tab_recents, container, false);
        setHasOptionsMenu (true);

        // helpTutorial holds one-time tutorial flags. userPreference is the app-wide store that
        // holds IsRecentLoaded, isAskedSMSEnable and SMSReqPermissionGranted.
        helpTutorial = getActivity ().getSharedPreferences ("helpTutorial", getActivity ().MODE_PRIVATE);
        userPreference = AppController.getInstance ().getSharedVariable ();
        Layout_NoItems = (RelativeLayout) v.findViewById (R.id.Layout_NoItems);
        txtProgressbar = (TextView) v.findViewById (R.id.txtProgressbar);

        progressBarHistory = (ProgressBar) v.findViewById (R.id.progressBarHistory);
        // SqLite database handler
        db = new SQLiteHandler (getActivity ().getApplicationContext ());

        // Get User details if logged in
        final HashMap<String, String> user = db.getUserDetails ();
        // An empty details map means nobody is logged in, so MainActivity logs out. The rest of
        // this method still runs in that case, with mystrUserId left null.
        if(user.size () > 0) {
            mystrUserId = user.get ("userid");
        }
        else {
            MainActivity mainActivity = (MainActivity) getActivity ();

            mainActivity.logoutUser ();
        }

        listViewRecent = (SwipeMenuListView) v.findViewById (R.id.listRecent);
        // The adapter starts with the same list instance as the field. Later loads pass new lists
        // to it through updateRecentHistoryList.
        adapter = new CustomRecListAdapter (getActivity (), ReceivedHistoryList);
        listViewRecent.setAdapter (adapter);

        fab_image_button = (ImageButton) v.findViewById (R.id.fab_image_button);
        // The server is used on a fresh install with an empty table and whenever the flag is
        // false. For example, with 5 stored rows and the flag true, only the database is read.
        // onStart sets the flag, and nothing in this class sets it back to false.
        boolean isRecentLoaded = AppController.getInstance ().getSharedVariable ().getBoolean ("IsRecentLoaded", false);
        if(db.getRecHistoryCount () != 0 && isRecentLoaded == true) {
            getRecentHistoryFromDB ();
        }
        else {
            RefreshHistory ();
        }

        // The order in which items are added fixes the index that onMenuItemClick receives: the
        // buzz button is 0 and the place button is 1. Each button is 60 dp wide, converted to
        // pixels by dp2px.
        final SwipeMenuCreator creator = new SwipeMenuCreator () {
            @Override
            public void create (SwipeMenu menu) {
                // create "buzz" item
                SwipeMenuItem buzzButton = new SwipeMenuItem (
                        getActivity ());
                // set item background
                buzzButton.setBackground (R.color.blue);
                // set item width
                buzzButton.setWidth (dp2px (60));
                // set a icon
                buzzButton.setIcon (R.mipmap.ic_action_buzz_button);
                // add to menu
                menu.addMenuItem (buzzButton);

                // create "Location Buzz" item
                SwipeMenuItem locationButton = new SwipeMenuItem (
                        getActivity ());
                // set item background
                locationButton.setBackground (R.color.yellow);
                // set item width
                locationButton.setWidth (dp2px (60));
                // set a icon
                locationButton.setIcon (R.mipmap.ic_action_place_button);
                // add to menu
                menu.addMenuItem (locationButton);
            }
        };
        listViewRecent.setMenuCreator (creator);
        listViewRecent.setOnMenuItemClickListener (new SwipeMenuListView.OnMenuItemClickListener () {
            @Override
            public boolean onMenuItemClick (int position, SwipeMenu menu, int index) {
                // Position is an index into ReceivedHistoryList, so it lines up with the row only
                // while that field holds the list the adapter is showing.
                ReceivedContactInfo item = ReceivedHistoryList.get (position);
                switch (index) {
                    case 0:
                        buzz (item);
                        AppController.getInstance ().trackEvent ("Recent", "Swipe and Send Direct buzz",
                                "User has sent direct buzz.");
                        break;
                    case 1:
                        // Opens a fresh MainActivity in place-buzz mode. BuzzerId 0 and isForEdit
                        // false mark a new buzz, the contact fields are filled from the row, and
                        // the place fields are empty with zero coordinates. The current activity
                        // then finishes, so Back does not return to it.
                        Intent intent = new Intent (getActivity (), MainActivity.class);
                        AppController.getInstance ().trackEvent ("Recent", "Swipe and Select Place Buzz", "User has select place buzz.");
                        Bundle bundle = new Bundle ();
                        bundle.putInt ("BuzzerId", 0);

                        bundle.putInt ("contactUserid", item.ContactUserID);
                        bundle.putString ("contactName", item.ContactName);
                        bundle.putString ("contactNumber", item.ContactNumber);
                        bundle.putString ("contactPhoto", item.ContactPhoto);
                        bundle.putString ("GivenPlaceName", "");
                        bundle.putString ("PlaceName", "");
                        bundle.putString ("PlaceAddress", "");
                        bundle.putDouble ("Latitude", 0);
                        bundle.putDouble ("Longitude", 0);
                        bundle.putBoolean("isForEdit", false);
                        intent.putExtras (bundle);
                        startActivity (intent);
                        getActivity ().finish ();
                        break;
                }
                return false;
            }
        });
        listViewRecent.setOnSwipeListener (new SwipeMenuListView.OnSwipeListener () {
            @Override
            public void onSwipeStart (int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd (int position) {
                // swipe end
            }
        });

        listViewRecent.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, int position, long l) {
                // Skips the click when the list is empty. Otherwise the row is marked read in
                // memory, and in the database through updateListReadPending, before the person
                // screen opens.
                if(ReceivedHistoryList != null && ReceivedHistoryList.size () > 0) {
                    ReceivedContactInfo receivedContactInfo = ReceivedHistoryList.get (position);
                    if(receivedContactInfo != null) {
                        receivedContactInfo.IsReadPending = false;
                        updateListReadPending (receivedContactInfo);

                        // The person screen gets the row's contact details with hasInstalled true
                        // and isFromContact false. The current activity finishes after it starts.
                        Intent BuzzPersonActivityIntent = new Intent (getActivity (), BuzzPersonActivity.class);
                        Bundle bundle = new Bundle ();
                        bundle.putInt ("contactUserid", receivedContactInfo.ContactUserID);
                        bundle.putString ("contactName", receivedContactInfo.ContactName);
                        bundle.putString ("contactNumber", receivedContactInfo.ContactNumber);
                        bundle.putString ("contactPhoto", receivedContactInfo.ContactPhoto);
                        bundle.putBoolean ("hasInstalled", true);
                        bundle.putBoolean ("isFromContact", false);

                        BuzzPersonActivityIntent.putExtras (bundle);
                        startActivity (BuzzPersonActivityIntent);
                        getActivity ().finish ();
                    }
                }
            }
        });

        ((MainActivity) getActivity ()).setFragmentRefreshHistoryListener (new MainActivity
                .FragmentRefreshHistoryListener () {
            @Override
            public void onRefreshHistory () {
                // MainActivity calls this when it needs the history refreshed, for example after a
                // buzz is received. It reloads from the local table only and makes no server call.
                updateOnBuzzReceive ();
            }
        });
        // The button is hidden, but its handler is still installed. When it runs, it starts
        // MainActivity with an empty contact (contactUserid 0) and, unlike the swipe path, does
        // not finish the current activity.
        fab_image_button.setVisibility (View.GONE);
        fab_image_button.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                Intent intent = new Intent (getActivity (), MainActivity.class);
                Bundle bundle = new Bundle ();
                bundle.putInt ("BuzzerId", 0);

                bundle.putInt ("contactUserid", 0);
                bundle.putString ("contactName", "");
                bundle.putString ("contactNumber", "");
                bundle.putString ("contactPhoto", "");
                bundle.putString ("GivenPlaceName", "");
                bundle.putString ("PlaceName", "");
                bundle.putString ("PlaceAddress", "");
                bundle.putDouble ("Latitude", 0);
                bundle.putDouble ("Longitude", 0);
                bundle.putBoolean("isForEdit", false);
                intent.putExtras (bundle);
                startActivity (intent);

                AppController.getInstance ().trackEvent ("Recent", "Select Place Buzz float button", "User has select place buzz.");
            }
        });
        return v;
    }

    /**
     * Marks the history as loaded with a synchronous commit. After this, any recreate or
     * visibility change with rows in the table reads from the database instead of syncing.
     */
    @Override
    public void onStart () {
        super.onStart ();
        SharedPreferences.Editor edit = AppController.getInstance ().getSharedVariable ().edit ();
        edit.putBoolean ("IsRecentLoaded", true);
        edit.commit ();
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
    }

    /**
     * Rebuilds the menu from menu_main each time the menu is prepared, and puts back this tab's
     * custom action bar, because another tab may have changed both.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        MenuInflater inflater = getActivity ().getMenuInflater ();
        menu.clear ();
        inflater.inflate (R.menu.menu_main, menu);
        ShowCustomActionBar ();
        super.onPrepareOptionsMenu (menu);
    }

    /**
     * The pager calls this as tabs gain or lose focus. Work is done only when the tab becomes
     * visible and is attached to an activity. The same database-or-server choice as in
     * onCreateView runs again, and then the tutorial overlay is shown once.
     */
    @Override
    public void setMenuVisibility (boolean visible) {
        super.setMenuVisibility (visible);

        if(getActivity () != null && visible) {
            boolean isRecentLoaded = AppController.getInstance ().getSharedVariable ().getBoolean ("IsRecentLoaded", false);

            if(db.getRecHistoryCount () != 0 && isRecentLoaded == true) {
                getRecentHistoryFromDB ();
            }
            else {
                RefreshHistory ();
            }
            boolean isRecentContactShown = helpTutorial.getBoolean ("isRecentContactShown", false);
            if(!isRecentContactShown) {
                // A rectangular highlight (auto radius off, radius 0) over the list. The text is
                // opaque yellow, and the mask is black at alpha 150 of 255, about 59 percent.
                new MaterialShowcaseView.Builder (getActivity ())
                        .setTarget (listViewRecent)
                        .setUseAutoRadius (false)
                        .setRadius (0)
                        .setContentTextColor (Color.argb (255, 253, 222, 50))
                        .setMaskColour (Color.argb (150, 0, 0, 0))
                        .setDismissText ("GOT IT")
                        .setDismissOnTouch (true)
                        .setContentText ("Your recent contacts will be here")
                        .setDelay (200)
                        .show ();
                // The flag is saved right after show() is called, so the overlay appears at most
                // once even if the user never taps GOT IT.
                SharedPreferences.Editor edit = helpTutorial.edit ();
                edit.putBoolean ("isRecentContactShown", true);
                edit.commit ();
            }
        }
    }

    @Override
    public void onResume () {
        AppController.getInstance ().trackScreenView ("Recent");
        super.onResume ();
    }

    /**
     * Replaces the action bar contents with the actionbar layout titled "History".
     * DISPLAY_SHOW_CUSTOM is what makes the custom view appear at all. The layout is inflated with
     * a null parent, so its root layout parameters are not applied.
     */
    private void ShowCustomActionBar () {
        ActionBar actionBar = ((MainActivity) getActivity ()).getSupportActionBar ();
        actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_USE_LOGO);
        final LayoutInflater inflater = (LayoutInflater) getActivity ()
                .getSystemService (Activity.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate (R.layout.actionbar, null);

        TextView title = (TextView) v.findViewById (R.id.txtLocationTitle);
        title.setText ("History");

        actionBar.setCustomView (v);
    }

    /**
     * Entry point for the MainActivity refresh callback. It only rereads the local table.
     */
    private void updateOnBuzzReceive () {
        getRecentHistoryFromDB ();
    }

    /**
     * Updates the first row whose ContactUserID matches, copying its read flag, repainting the row
     * if it is on screen and saving the whole list back to the database. If no row matches,
     * nothing is saved. If several rows share the same id, only the first is changed.
     */
    private void updateListReadPending (ReceivedContactInfo receivedContactInfo) {
        for(int i = 0; i < ReceivedHistoryList.size (); i++) {
            if(receivedContactInfo.ContactUserID != ReceivedHistoryList.get (i).ContactUserID) {
                continue;
            }
            ReceivedContactInfo r = ReceivedHistoryList.get (i);
            r.IsReadPending = receivedContactInfo.IsReadPending;

            adapter.notifyDataSetChanged ();
            // The call passes true, so the row is painted in the read colour whatever the copied
            // flag holds.
            updateView (i, true);
            db.UpdateRecentHistory (ReceivedHistoryList);
            break;
        }
    }

    /**
     * Finds the on-screen view for an adapter position by subtracting the first visible position.
     * For example, position 7 with first visible 5 gives child 2. A row that is scrolled off
     * screen has no child view, so getChildAt returns null and the method returns.
     */
    private void updateView (int index, boolean isRead) {
        View v = listViewRecent.getChildAt (
                index - listViewRecent.getFirstVisiblePosition ());
        TextView textName;
        TextView receivedTime;
        if(v == null)
            return;

        if(v != null) {
            textName = (TextView) v.findViewById (R.id.reccontact_name);
            receivedTime = (TextView) v.findViewById (R.id.reclastMessageTime);

            // Unread rows get the messageHighlight colour on both the name and the time, and read
            // rows get black.
            if(!isRead) {
                receivedTime.setTextColor (getResources ().getColor (R.color.messageHighlight));
                textName.setTextColor (getResources ().getColor (R.color.messageHighlight));
            }
            else {
                receivedTime.setTextColor (getResources ().getColor (R.color.black));
                textName.setTextColor (getResources ().getColor (R.color.black));
            }
        }
    }

    /**
     * Reads the sender's own number from the "contactno" user detail and sends a direct buzz to
     * the row's contact, using the activity as the context for toasts, dialogs and the later SMS.
     */
    private void buzz (ReceivedContactInfo receivedContactInfo) {
        String myPhoneNumber = "";
        HashMap<String, String> user = db.getUserDetails ();
        myPhoneNumber = user.get ("contactno");
        SendBuzz (getActivity (), myPhoneNumber, receivedContactInfo.getContactUserID (),
                receivedContactInfo.getContactNumber (), receivedContactInfo.getContactName (),
                receivedContactInfo.getContactPhoto ());
    }

    /**
     * Posts a direct buzz. Response 1 records the send in history. Response -1 falls back to
     * sending an SMS from the device. Any other code, or a reply that is not the expected JSON,
     * shows "Error".
     */
    public void SendBuzz (final Context activity, final String fromNumber, final int toUserid, final String toNumber, final String
            toName, final String toProfileImage) {
        String tag_string_req = "req_buzz";
        // Removes whitespace and plus signs before sending to the server. For example, "+1 555
        // 0100" becomes "15550100". The raw toNumber is still what gets passed on to the history
        // and SMS code.
        final String strFinToNumber = toNumber.replaceAll ("\\s+", "").replace ("+", "");
        // The send time is taken when SendBuzz is called, not when the request goes out.
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC ();

        StringRequest strReq = new StringRequest (Request.Method.POST,
                AppConfig.URL_BUZZERSEND, new Response.Listener<String> () {

            @Override
            public void onResponse (String response) {
                try {
                    JSONObject jObj = new JSONObject (response);
                    int responseCode = jObj.getInt ("response");
                    if(responseCode == 1) {
                        // On success, the history row uses the user id and photo returned by the
                        // server, not the values passed in. It is saved with IsReadPending false.
                        final int contactUserId = jObj.getInt ("ToUserId");
                        final String profileImage = jObj.getString ("ToContactProfileImage");
                        Toast.makeText (activity, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show ();
                        CommonNotification.PlaySentSound (activity);
                        updateRecentOnSend (activity, contactUserId, toNumber, toName, profileImage, false);
                    }
                    else if(responseCode == -1) {
                        // Below Android M, SMS permission comes with install, so the only gate is
                        // a warning shown once. The flag is saved before the dialog appears, so
                        // even Cancel counts as asked, and every later -1 reply sends the SMS
                        // straight away.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            boolean isAskedSMSEnable = userPreference.getBoolean ("isAskedSMSEnable", false);
                            if(!isAskedSMSEnable) {
                                AlertDialog.Builder builder = new AlertDialog.Builder (activity);
                                String message = activity.getString (R.string.strSMSWarning);
                                SharedPreferences.Editor edit = userPreference.edit ();
                                edit.putBoolean ("isAskedSMSEnable", true);
                                edit.commit ();
                                builder.setMessage (message)
                                        .setPositiveButton ("OK", new DialogInterface.OnClickListener() {
                                            public void onClick (DialogInterface d, int id) {
                                                AppController.getInstance ().trackEvent ("Warning SMS", "Yes for SMS allow from Normal Buzz",
                                                        "User has clicked on yes for SMS allow.");
                                                CommonNotification.PlaySentSound (activity);
                                                sendSMS (activity, fromNumber, toUserid, toNumber, toName, toProfileImage, GlobalClass.GetDirectBuzzMessageText (
                                                        activity));
                                                Toast.makeText (activity, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show ();
                                                d.dismiss ();
                                            }
                                        })
                                        .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick (DialogInterface d, int id) {
                                                d.cancel ();
                                            }
                                        });
                                builder.create ().show ();
                            }
                            else {
                                CommonNotification.PlaySentSound (activity);
                                sendSMS (activity, fromNumber, toUserid, toNumber, toName, toProfileImage, GlobalClass.GetDirectBuzzMessageText (activity));
                                Toast.makeText (activity, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show ();

                            }
                        }
                        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On M and above, SMS goes out only if SEND_SMS is already granted. If
                            // the user earlier chose never to be asked again
                            // (SMSReqPermissionGranted false), a dialog points to the settings
                            // page. Otherwise the permission is requested. When a request is
                            // granted this buzz is not sent again; the user has to swipe again.
                            if(getActivity ().checkSelfPermission (Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                                CommonNotification.PlaySentSound (activity);
                                sendSMS (activity, fromNumber, toUserid, toNumber, toName, toProfileImage, GlobalClass.GetDirectBuzzMessageText (activity));
                                Toast.makeText (activity, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show ();

                            }
                            else if(userPreference.getBoolean ("SMSReqPermissionGranted", true) == false) {
                                showMessageOKCancel (getString (R.string.rationalSMS),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick (DialogInterface dialog, int which) {
                                                AppController.getInstance ().trackEvent ("Recent", "Allow on SMS Permission sticky dialog",
                                                        "Allow on SMS Permission sticky dialog");
                                                Intent intent = new Intent ();
                                                intent.setAction (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // A package: URI built from this app's name opens
                                                // its own app details page, where the user can turn
                                                // SMS on by hand.
                                                Uri uri = Uri.fromParts ("package", getActivity ().getPackageName (), null);
                                                intent.setData (uri);
                                                startActivityForResult (intent, SETTING_PERMISSIONS_SMS);
                                            }
                                        }
                                );
                            }
                            else {
                                requestPermissions (new String[]{Manifest.permission.SEND_SMS},
                                        PERMISSIONS_REQUEST_SEND_SMS);
                            }
                        }
                    }
                    else {
                        // Any code other than 1 or -1 shows the generic error.
                        Toast.makeText (activity, "Error", Toast.LENGTH_LONG).show ();
                    }
                } catch(JSONException e) {
                    e.printStackTrace ();
                    Toast.makeText (activity, "Error", Toast.LENGTH_LONG).show ();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                // Volley failures such as timeouts, no connection and HTTP errors are passed to
                // the shared error handler.
                GlobalClass.HandleError (activity, error);
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams () {
                // BuzzerId "0" and isLocationBuzz "0" together with empty place fields and "0"
                // coordinates describe a direct buzz with no place. The key names go to the server
                // exactly as written here.
                Map<String, String> params = new HashMap<String, String> ();
                params.put ("BuzzerId", "0");
                params.put ("fromNumber", fromNumber);
                params.put ("toNumber", strFinToNumber);
                params.put ("userSendTime", strCurrDateTimeUtc);
                params.put ("isLocationBuzz", "0");
                params.put ("istoSend", "1");
                params.put ("GivenPlaceName", "");
                params.put ("placeName", "");
                params.put ("placeAddress", "");
                params.put ("latitiude", "0");
                params.put ("longitude", "0");
                return params;
            }
        };
        // A 12.5 second timeout with 0 retries means one attempt. A timeout goes straight to
        // onErrorResponse.
        int socketTimeout = 12500;
        RetryPolicy policy = new DefaultRetryPolicy (socketTimeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy (policy);
        // Adding request to request queue
        AppController.getInstance ().addToRequestQueue (strReq, tag_string_req);
    }

    private void sendSMS (final Context context, final String fromNumber, final int toUserid, final String toNumber, final String
            toName, final String toProfileImage, final String message) {
        // sentPI broadcasts SENT, which the receiver below listens for. SENT is this message's
        // own, so each receiver gets its own result. The DELIVERED intent has no receiver here.
        String SENT = "SMS_SENT" + System.nanoTime ();
        String DELIVERED = "SMS_DELIVERED";

        // Both intents use request code 0 and flags 0. PendingIntents match on their intent's
        // action, so the per-call SENT action gives each message its own sent intent. The fixed
        // DELIVERED action returns the same delivered intent on every call.
        PendingIntent sentPI = PendingIntent.getBroadcast (context, 0,
                new Intent (SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast (context, 0,
                new Intent (DELIVERED), 0);

        //---when the SMS has been sent---
        // Registered on the application, so the result still arrives after the activity finishes.
        context.getApplicationContext ().registerReceiver (new BroadcastReceiver() {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                // one receiver per message; drop it once its result arrives
                context.getApplicationContext ().unregisterReceiver (this);
                // SmsManager sets the result code on the sent broadcast. RESULT_OK reports the
                // buzz to the server through SendOfflineBuzz, and the four listed failures show a
                // short toast. Any other code does nothing after the receiver is removed.
                switch (getResultCode ()) {
                    case Activity.RESULT_OK:

                        SendOfflineBuzz (context, fromNumber, toUserid, toNumber, toName, toProfileImage);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText (context.getApplicationContext (), "Generic failure",
                                Toast.LENGTH_SHORT).show ();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText (context.getApplicationContext (), "No service",
                                Toast.LENGTH_SHORT).show ();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText (context.getApplicationContext (), "Null PDU",
                                Toast.LENGTH_SHORT).show ();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText (context.getApplicationContext (), "Radio off",
                                Toast.LENGTH_SHORT).show ();
                        break;
                }
            }
        }, new IntentFilter (SENT));

        SmsManager sms = SmsManager.getDefault ();
        // The number is cleaned as for the server, then dialled with one plus in front.
        sms.sendTextMessage ("+" + toNumber.replaceAll ("\\s+", "").replace ("+", ""), null, message, sentPI,
                deliveredPI);
    }

    /**
     * Reports a buzz already sent by SMS to the offline endpoint, with the same parameters and
     * one-try 12.5 second policy as SendBuzz. Only a response of 1 records history, using the
     * caller's user id and photo. Any other code, and JSON errors, end silently after the stack
     * trace.
     */
    public void SendOfflineBuzz (final Context activity, final String fromNumber, final int toUserid, final String toNumber, final String
            toName, final String toProfileImage) {
        String tag_string_req = "req_buzz";
        // Same cleanup as in SendBuzz, so the server sees the same number form for online and SMS
        // buzzes.
        final String strFinToNumber = toNumber.replaceAll ("\\s+", "").replace ("+", "");
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC ();
        StringRequest strReq = new StringRequest (Request.Method.POST,
                AppConfig.URL_BUZZERSENDOFFLINE, new Response.Listener<String> () {
            @Override
            public void onResponse (String response) {
                try {
                    JSONObject jObj = new JSONObject (response);
                    int responseCode = jObj.getInt ("response");
                    if(responseCode == 1) {
                        updateRecentOnSend (activity, toUserid, toNumber, toName, toProfileImage, false);
                    }
                } catch(JSONException e) {
                    e.printStackTrace ();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                GlobalClass.HandleError (activity, error);
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams () {
                Map<String, String> params = new HashMap<String, String> ();
                params.put ("BuzzerId", "0");
                params.put ("fromNumber", fromNumber);
                params.put ("toNumber", strFinToNumber);
                params.put ("userSendTime", strCurrDateTimeUtc);
                params.put ("isLocationBuzz", "0");
                params.put ("istoSend", "1");
                params.put ("GivenPlaceName", "");
                params.put ("placeName", "");
                params.put ("placeAddress", "");
                params.put ("latitiude", "0");
                params.put ("longitude", "0");
                return params;
            }
        };
        int socketTimeout = 12500;
        RetryPolicy policy = new DefaultRetryPolicy (socketTimeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy (policy);
        // Adding request to request queue
        AppController.getInstance ().addToRequestQueue (strReq, tag_string_req);
    }

    /**
     * Upserts one history row keyed by exact ContactNumber text, stamps it with the current local
     * time, reloads the list, and then updates the contacts table. The number passed in is the
     * raw, uncleaned one, so "+1 555 0100" and "15550100" count as different rows.
     */
    public void updateRecentOnSend (Context ctx, int Userid, String Number, String Name, String ContactPhoto, boolean IsReadPending) {

        String currTime = GlobalClass.getCurrentDateTime ();
        boolean isExist = false;
        // A separate handler on the given context does the writes here. The reload further down
        // reads through the field db.
        SQLiteHandler db = new SQLiteHandler (ctx);
        List<ReceivedContactInfo> historyList = db.getRecentHistory ();

        ReceivedContactInfo receivedContactInfo = new ReceivedContactInfo ();

        receivedContactInfo.ContactUserID = Userid;
        receivedContactInfo.ContactName = Name;
        receivedContactInfo.ContactNumber = Number;
        receivedContactInfo.ContactPhoto = ContactPhoto;
        receivedContactInfo.MessageTime = currTime;
        receivedContactInfo.IsReadPending = IsReadPending;
        if(historyList != null && historyList.size () > 0) {
            for(int i = 0; i < historyList.size (); i++) {
                // A match updates the user id, photo, time and read flag, but keeps the stored
                // name. With no match, the new record, including the passed name, is added.
                if(historyList.get (i).ContactNumber.equals (Number)) {
                    historyList.get (i).ContactUserID = receivedContactInfo.ContactUserID;
                    historyList.get (i).ContactPhoto = receivedContactInfo.ContactPhoto;
                    historyList.get (i).MessageTime = receivedContactInfo.MessageTime;
                    historyList.get (i).IsReadPending = receivedContactInfo.IsReadPending;
                    isExist = true;
                    break;
                }
            }
        }
        if(isExist == false)
            db.addRecentHistory (receivedContactInfo);
        else if(isExist == true)
            db.UpdateRecentHistory (historyList);
        getRecentHistoryFromDB ();
        // Contacts are updated only for a known user. A user id of 0, such as an unreturned id,
        // leaves the contacts table unchanged.
        if(receivedContactInfo.ContactUserID != 0)
            db.updateContactbyContactNumber (receivedContactInfo.ContactUserID, receivedContactInfo.ContactNumber, receivedContactInfo.ContactPhoto);
    }

    /**
     * Handles only the SMS request code. A grant is just logged. A denial while Android would
     * still show a rationale is a plain denial. A denial with no rationale means "don't ask again"
     * was chosen, so SMSReqPermissionGranted is saved as false and the next -1 reply shows the
     * settings dialog instead.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // this will  basically handle all the requested permission here
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(grantResults.length > 0 && requestCode == PERMISSIONS_REQUEST_SEND_SMS) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppController.getInstance ().trackEvent ("Recent", "Granted on SMS Permission", "Granted on SMS Permission");
                }
                else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(shouldShowRequestPermissionRationale (Manifest.permission.SEND_SMS)) {
                        AppController.getInstance ().trackEvent ("Recent", "Simply denied on SMS Permission", "Simply denied on SMS Permission");
                    }
                    else {
                        SharedPreferences.Editor edit = userPreference.edit ();
                        edit.putBoolean ("SMSReqPermissionGranted", false);
                        edit.commit ();
                        AppController.getInstance ().trackEvent ("Recent", "Never ask clicked on SMS Permission", "Never ask clicked on SMS Permission");
                    }
                }
            }
        }
    }

    /**
     * Replaces the field with the stored rows and passes them to the adapter. When there is at
     * least one row, the empty-state layout is hidden and the rows are sorted newest first. With
     * zero rows, the layout is left as it was, not shown.
     */
    private void getRecentHistoryFromDB () {
        ReceivedHistoryList = db.getRecentHistory ();
        if(ReceivedHistoryList.size () >= 1) {
            Layout_NoItems.setVisibility (View.GONE);
            ReceivedHistoryList = SortList (ReceivedHistoryList);
        }
        adapter.updateRecentHistoryList (ReceivedHistoryList);
    }

    /**
     * Sorts in place, newest first, by comparing m2 with m1, and returns the same list instance.
     * For example, rows at 10:00 and 11:00 end up as 11:00 then 10:00.
     */
    private List<ReceivedContactInfo> SortList (List<ReceivedContactInfo> receivedContactInfos) {
        Collections.sort (receivedContactInfos, new Comparator<ReceivedContactInfo>() {

            @Override
            public int compare (ReceivedContactInfo m1, ReceivedContactInfo m2) {
                return m2.getMessageDateTime ().compareTo (m1.getMessageDateTime ());
            }

        });
        return receivedContactInfos;
    }

    /**
     * Syncs history from the server for mystrUserId, with a spinner showing while it runs. On
     * success, the rows go to both the database and the adapter in server order, unsorted. The
     * ReceivedHistoryList field is not replaced here. A response other than 1 only hides the
     * spinner.
     */
    private void RefreshHistory () {
        Layout_NoItems.setVisibility (View.GONE);
        progressBarHistory.setIndeterminate (true);
        progressBarHistory.setVisibility (View.VISIBLE);
        txtProgressbar.setVisibility (View.VISIBLE);
        String tag_string_req = "req_historySync";
        // mystrUserId must hold a numeric id by this point, or parseInt throws before any request
        // is made.
        final int myUserid = Integer.parseInt (mystrUserId);
        // The answer can come after the tab has left its activity, so it uses the application.
        final Context ctx = getActivity ().getApplicationContext ();

        StringRequest strReq = new StringRequest (Request.Method.POST, AppConfig.URL_HISTORYSYNC, new Response.Listener<String>() {

            @Override
            public void onResponse (String response) {
                try {
                    JSONObject jObj = new JSONObject (response);
                    int responseCode = jObj.getInt ("response");
                    if(responseCode == 1) {
                        JSONArray jArray = jObj.getJSONArray ("RecentHistoryList");
                        List<ReceivedContactInfo> receivedContactInfoList = new ArrayList<ReceivedContactInfo> ();
                        if(jArray != null) {
                            for(int i = 0; i < jArray.length (); i++) {
                                ReceivedContactInfo p = new ReceivedContactInfo ();
                                // Each array element is parsed again from its string form, so
                                // every entry must be a JSON object with all five keys, or a
                                // JSONException stops the whole parse.
                                JSONObject jobject = new JSONObject (jArray.get (i).toString ());

                                p.ContactUserID = jobject.getInt ("ContactUserid");
                                p.ContactName = jobject.getString ("ContactName");
                                p.ContactNumber = jobject.getString ("ContactNumber");
                                p.ContactPhoto = jobject.getString ("ContactPhoto");

                                String time = jobject.getString ("MessageTime");
                                // org.json's getString returns the text "null" for a JSON null, so
                                // such entries keep no MessageTime instead of going through the
                                // UTC-to-local conversion.
                                if(!time.equals ("null")) {
                                    p.MessageTime = GlobalClass.ConvertDateTimeUTCtoLocal (time);
                                }
                                // The server's name is overwritten with the name from the device
                                // contacts for that number.
                                p.ContactName = GlobalClass.getContactName (ctx, p.ContactNumber);
                                receivedContactInfoList.add (p);
                            }
                        }
                        // An empty array from the server shows the empty-state layout. Any rows
                        // hide it.
                        if(receivedContactInfoList.size () == 0) {
                            Layout_NoItems.setVisibility (View.VISIBLE);
                        }
                        else {
                            Layout_NoItems.setVisibility (View.GONE);
                        }
                        db.UpdateRecentHistory (receivedContactInfoList);
                        adapter.updateRecentHistoryList (receivedContactInfoList);
                    }
                } catch(JSONException e) {
                    e.printStackTrace ();
                }
                // The spinner is hidden both after success and after a JSONException.
                progressBarHistory.setIndeterminate (false);
                progressBarHistory.setVisibility (View.INVISIBLE);
                txtProgressbar.setVisibility (View.INVISIBLE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse (VolleyError error) {
                // With no connection, local history is shown instead. HTTP 400-404 and 500-503
                // show the API-down message, and so does any other error. Each ends the sync.
                if(error instanceof NoConnectionError) {
                    String errormsg = ctx.getString (R.string.errorConnection);
                    Toast.makeText (ctx,
                            errormsg, Toast.LENGTH_LONG).show ();
                    getRecentHistoryFromDB ();
                }
                else if(error.networkResponse != null && ((error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 404) ||
                        (error.networkResponse.statusCode >= 500 && error.networkResponse.statusCode <= 503))) {
                    String errormsg = ctx.getString (R.string.apidown);
                    Toast.makeText (ctx,
                            errormsg, Toast.LENGTH_LONG).show ();

                }
                else {
                    Toast.makeText (ctx, ctx.getString (R.string.apidown), Toast.LENGTH_LONG).show ();
                }
                progressBarHistory.setIndeterminate (false);
                progressBarHistory.setVisibility (View.INVISIBLE);
                txtProgressbar.setVisibility (View.INVISIBLE);
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams () {
                Map<String, String> params = new HashMap<String, String> ();
                params.put ("tag", "historysync");
                params.put ("userid", Integer.toString (myUserid));
                return params;
            }
        };
        // A 300 second timeout with 0 retries gives the sync one long attempt.
        int socketTimeout = 300000; //300 seconds
        RetryPolicy policy = new DefaultRetryPolicy (socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy (policy);
        AppController.getInstance ().addToRequestQueue (strReq, tag_string_req);
    }

    /**
     * A two-button dialog in which only OK runs the given listener. Cancel, with a null listener,
     * just closes the dialog.
     */
    private void showMessageOKCancel (String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder (getActivity ())
                .setMessage (message)
                .setPositiveButton (R.string.ExplainationOK, okListener)
                .setNegativeButton (R.string.ExplainationCancel, null)
                .create ()
                .show ();
    }

    /**
     * Looks up the device contact name again for every history row and every queued location buzz.
     * Only entries whose name comes back non-empty go into the lists passed to the two database
     * update calls and the adapter. If the history table is empty, the adapter is left unchanged.
     */
    private void RefreshContactNameifUpdated () {
        List<ReceivedContactInfo> historyList = db.getRecentHistory ();
        List<ReceivedContactInfo> newUpdatedList = new ArrayList<ReceivedContactInfo> ();
        Context ctx = getActivity ().getApplicationContext ();

        if(historyList.size () > 0) {
            for(int i = 0; i < historyList.size (); i++) {
                ReceivedContactInfo item = historyList.get (i);
                item.ContactName = GlobalClass.getContactName (ctx, item.ContactNumber);
                if(!item.ContactName.isEmpty ()) {
                    newUpdatedList.add (item);
                }
            }
            db.UpdateRecentHistory (newUpdatedList);
            adapter.updateRecentHistoryList (newUpdatedList);
        }

        List<LocationBuzzQueue> locations = db.getLocationBuzzQueueLocationService ();
        if(locations.size () > 0) {
            List<LocationBuzzQueue> newLocationsList = new ArrayList<LocationBuzzQueue> ();
            for(int i = 0; i < locations.size (); i++) {
                LocationBuzzQueue item = locations.get (i);
                item.ContactName = GlobalClass.getContactName (ctx, item.ContactNumber);
                if(!item.ContactName.isEmpty ()) {
                    newLocationsList.add (item);
                }
            }
            db.UpdateLocationBuzzQueueHistory (newLocationsList);
        }
    }

    /**
     * Converts dp to pixels with the screen density, and the int cast truncates the result. For
     * example, 60 dp at density 1.5 is 90 px, and at 2.625 it is 157.5, which becomes 157.
     */
    private int dp2px (int dp) {
        return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources ().getDisplayMetrics ());
    }
}
