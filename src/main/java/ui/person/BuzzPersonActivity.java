/*
 * Shows the buzz history between the signed-in user and one contact, and sends new plain buzzes to
 * that contact. onCreate reads the contact from the launching intent and the user's own number
 * from the local database, then loadAllBuzz fills a BuzzArrayAdapter from the server; onResume
 * fetches the history again. The send button goes through SendBuzz; when the server answers -1,
 * the buzz goes out as an SMS through sendSMS, and only after the radio reports success does
 * SendOfflineBuzz record it on the server. The SMS permission flow is shared between SendBuzz,
 * onRequestPermissionsResult and the "SMSReqPermissionGranted" flag in AppController's shared
 * preferences. Menu items add launcher shortcuts and toggle a per-number mute flag, and back
 * navigation always lands in MainActivity.
 */
package ui.person;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import common.CommonNotification;
import common.GlobalClass;

import helper.SessionManager;

import in.velsanor.buzzer.R;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.Accounts.SignInActivity;
import ui.MainActivity;
import ui.SplashScreen;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import utils.SQLiteHandler;
import utils.adapter.BuzzArrayAdapter;

public class BuzzPersonActivity extends ActionBarActivity {
    private static final String TAG = "ChatActivity";
    /**
     * Request code passed to requestPermissions in SendBuzz and matched again in
     * onRequestPermissionsResult; the two uses must stay equal or the result is ignored.
     */
    private static final int PERMISSIONS_REQUEST_SEND_SMS = 150;
    /**
     * Request code used when SendBuzz opens the app-details settings screen; this class has no
     * onActivityResult, so the value only tags that launch.
     */
    private static final int SETTING_PERMISSIONS_SMS = 400;
    private BuzzArrayAdapter chatArrayAdapter;
    private ListView listView;
    private ImageButton buttonSend;
    private ImageButton buttonLocationSend;
    /**
     * Never changed in this class, so it stays true; bubbles built in SendBuzz take their side
     * from it, while history rows take theirs from the server's IsSent flag.
     */
    private boolean side = true;
    /**
     * Contact identity comes from the launch extras and is reused for sends, shortcuts, the
     * place-buzz screen and the mute key.
     */
    int personUserId;
    String contactNumber;
    String contactName;
    String contactPhoto;
    /**
     * The user's own number from the local user table; it stays null when that table has no row.
     */
    String myNumber;
    SQLiteHandler db;
    private SessionManager session;
    private Bitmap profileimage;
    static final String ScreenName = "Buzz Person";
    SharedPreferences helpTutorial;
    private LruCache<String, Bitmap> mMemoryCache; //Image Caching
    /**
     * Heap limit in kilobytes and one eighth of it as the cache budget, computed once at class
     * load; for example a 64 MB heap gives 65536 KB and a budget of 8192 KB.
     */
    static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    static int cacheSize = maxMemory / 8;
    private TextView txtDefaultSentence;
    private ImageView searchiconImage;
    private ProgressBar progressBarHistory;
    /**
     * Read from the extras only to hand back to MainActivity in onBackPressed.
     */
    boolean isFromContact;
    /**
     * Keys are contact numbers and values are true while that number is muted; a missing key reads
     * as not muted.
     */
    SharedPreferences userMutePreference; //Shared Preference for User Mute
    boolean hasInstalled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The database handler has to exist before getUserDetails below and before any send, which
        // reads the user row again.
        db = new SQLiteHandler(getApplicationContext());
        setContentView(R.layout.activity_buzzperson);
        session=new SessionManager(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        helpTutorial = getSharedPreferences("helpTutorial", MODE_PRIVATE);
        userMutePreference = getSharedPreferences("userMutePreference", MODE_PRIVATE);
        // sizeOf returns kilobytes so entries are measured in the same unit as cacheSize; a
        // 1024×1024 ARGB_8888 bitmap (4194304 bytes) counts as 4096.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        }; //Image Caching
        HashMap<String, String> user = db.getUserDetails();
        // Without a local user row the user is logged out; onCreate keeps running after that call,
        // with myNumber left null.
        if (user.size() > 0) {
            myNumber = user.get("contactno");
        } else {
            logoutUser();
        }
        // When the intent carries no extras, every contact field keeps its default.
        if (extras != null) {
            personUserId = extras.getInt("contactUserid");
            contactName = extras.getString("contactName");
            contactNumber = extras.getString("contactNumber");
            contactPhoto = extras.getString("contactPhoto");
            hasInstalled=extras.getBoolean("hasInstalled");
            isFromContact=extras.getBoolean("isFromContact");
        }
        // contactName must be non-null at this point; an empty name keeps the activity's default
        // title.
        if (!contactName.isEmpty()) {
            setTitle(contactName);
        }
        txtDefaultSentence= (TextView) findViewById(R.id.txtDefaultSentense);
        searchiconImage= (ImageView) findViewById(R.id.searchiconImage);
        buttonSend = (ImageButton) findViewById(R.id.buttonSend);
        buttonLocationSend = (ImageButton) findViewById(R.id.buttonLocationSend);
        progressBarHistory= (ProgressBar) findViewById(R.id.progressBarHistory);
        listView = (ListView) findViewById(R.id.listView1);

        chatArrayAdapter = new BuzzArrayAdapter(getApplicationContext(), R.layout.activity_buzzpersonsingle);
        listView.setAdapter(chatArrayAdapter);

        // First history fetch; onResume issues a second one right after, and each successful
        // response clears the list before refilling it, so rows are not doubled.
        loadAllBuzz(myNumber, contactNumber);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendChatMessage();
            }
        });

        buttonLocationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                StartLocationSett();
            }
        });

        // Together with the observer below, the list jumps to the newest row after every add or
        // clear, whether the change came from history or a new send.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(chatArrayAdapter.getCount() - 1);
            }
        });
        // The key is read and written with the same spelling; changing one without the other would
        // show the tip on every visit.
        boolean isAddShortcutShown = helpTutorial.getBoolean("isAddShotcutShown", false);
        if (!isAddShortcutShown) {
            new MaterialShowcaseView.Builder(this)
                    .setTarget(listView)
                    .setUseAutoRadius(false)
                    .setRadius(0)
                    .setContentTextColor(Color.argb(255, 253, 222, 50))
                    .setMaskColour(Color.argb(150, 0, 0, 0))
                    .setDismissText("GOT IT")
                    .setContentText("Add Shortcut of your favorite contact to send Buzz with just one Tap")
                    .setDismissOnTouch(true)
                    .setDelay(500)
                    .show();
            // The flag is committed right after show(), so the tip appears at most once for this
            // preferences file even if the user leaves before dismissing it.
            SharedPreferences.Editor edit = helpTutorial.edit();
            edit.putBoolean("isAddShotcutShown", true);
            edit.commit();
        }
        //For Reset count on notification
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedVariable();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("unreadNotificationCount", 0);
        editor.commit();
        // Clears the stored place-buzz notification text in its own preferences file.
        SharedPreferences placebuzzsent = getSharedPreferences("BuzzerPlaceSentNotification", MODE_PRIVATE);
        SharedPreferences.Editor placebuzzsenteditor = placebuzzsent.edit();
        placebuzzsenteditor.putString("sentNotification", "");
        placebuzzsenteditor.commit();
        // Removes the received-buzz notification by its fixed id from CommonNotification.
        cancelNotification(BuzzPersonActivity.this);//Cancel earlier notification
    }
    @Override
    protected void onResume() {
        AppController.getInstance().trackScreenView("Person Buzz");
        super.onResume();
        // Refreshing on every resume brings in buzzes that arrived while the screen was in the
        // background.
        loadAllBuzz(myNumber, contactNumber);
    }

    //load all buzz
    private void loadAllBuzz(String myNumber, String contactNumber) {
        // The spinner is hidden again in all three outcomes: parsed response, JSON failure and
        // network error.
        progressBarHistory.setIndeterminate(true);
        progressBarHistory.setVisibility(View.VISIBLE);
        // The queue tag includes the user's number, so requests for different users carry
        // different tags.
        String tag_string_req = "req_personhistory" + myNumber;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_PERSONALLHISTORYSYNC, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");

                    // Only code 1 replaces the list; any other code leaves the current rows in
                    // place and just hides the spinner.
                    if (responseCode == 1) {
                        JSONArray jArray = jObj.getJSONArray("RecentHistoryList");
                        // Clearing first makes repeated fetches, such as the onCreate and onResume
                        // pair, end with a single copy of the history.
                        chatArrayAdapter.clear();
                        chatArrayAdapter.notifyDataSetChanged();
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                // Each array element is re-parsed from its string form before its
                                // fields are read.
                                JSONObject jsonObject = new JSONObject(jArray.get(i).toString());
                                BuzzMessage buzzMessage = new BuzzMessage();
                                boolean IsSent = jsonObject.getBoolean("IsSent");
                                buzzMessage.isBuzzDelivered = jsonObject.getBoolean("IsBuzzDelivered");
                                buzzMessage.isBuzzSent = jsonObject.getBoolean("IsBuzzSent");
                                buzzMessage.isLocationBuzz = jsonObject.getBoolean("IsLocationBuzz");
                                String MessageTime = jsonObject.getString("MessageTime");
                                // Received buzzes are drawn on the left and buzzes the user sent
                                // on the right.
                                buzzMessage.left = !IsSent;
                                // The message text of a history row is the local display form of
                                // its UTC MessageTime, not a written message.
                                buzzMessage.message = GlobalClass.ConvertDateTimeUTCtoLocalDisplayLocale(BuzzPersonActivity.this, MessageTime);
                                buzzMessage.BuzzerId = jsonObject.getInt("BuzzerId");
                                buzzMessage.ContactUserId = jsonObject.getInt("ContactUserid");
                                buzzMessage.ContactName = jsonObject.getString("ContactName");
                                buzzMessage.ContactNumber = jsonObject.getString("ContactNumber");
                                // The server's ContactName is overwritten at once by the name
                                // found through the device contacts for the same number.
                                buzzMessage.ContactName = GlobalClass.getContactName(getApplicationContext(), buzzMessage.ContactNumber);
                                buzzMessage.ContactPhoto = jsonObject.getString("ContactPhoto");
                                buzzMessage.GivenPlaceName = jsonObject.getString("GivenPlaceName");
                                buzzMessage.PlaceName = jsonObject.getString("placeName");
                                buzzMessage.placeAddress = jsonObject.getString("placeAddress");
                                buzzMessage.latitude = jsonObject.getString("latitiude");
                                buzzMessage.longitude = jsonObject.getString("longitude");
                                String sendTime=jsonObject.getString("SendTime");
                                // JSONObject.getString turns a JSON null into the text "null", so
                                // that text is checked and the row falls back to its MessageTime
                                // display.
                                if(!sendTime.equalsIgnoreCase("null")) {
                                    buzzMessage.SendTime = GlobalClass.ConvertDateTimeUTCtoLocalDisplayLocale(BuzzPersonActivity.this, sendTime);
                                } else
                                {
                                    buzzMessage.SendTime = buzzMessage.message;
                                }
                                chatArrayAdapter.add(buzzMessage);
                                // Notifying inside the loop fires the scroll observer once per
                                // row.
                                chatArrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    progressBarHistory.setIndeterminate(false);
                    progressBarHistory.setVisibility(View.INVISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBarHistory.setIndeterminate(false);
                    progressBarHistory.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                }
                // The empty-state text and icon are only hidden here; nothing in this method shows
                // them again when the list is empty.
                if(chatArrayAdapter.getCount()>0){
                    txtDefaultSentence.setVisibility(View.GONE);
                    searchiconImage.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                GlobalClass.HandleError(BuzzPersonActivity.this, error);
                progressBarHistory.setIndeterminate(false);
                progressBarHistory.setVisibility(View.INVISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // String.valueOf turns a null number into the text "null", so the request is still
                // sent when no user row exists.
                Map<String, String> params = new HashMap<>();
                params.put("tag", "personhistory");
                params.put("fromNumber", String.valueOf(myNumber));
                params.put("toNumber", String.valueOf(contactNumber));
                return params;
            }
        };
        // 15000 ms timeout with zero retries, so each fetch is a single attempt.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_person, menu);
        MenuItem menuItem = menu.findItem(R.id.action_Mute);
        // The title names the action that would flip the stored state: an unmuted number shows the
        // mute label.
        boolean isMute = userMutePreference.getBoolean(contactNumber, false);
        if (!isMute) {
            menuItem.setTitle(R.string.strmute);
        } else {
            menuItem.setTitle(R.string.strunmute);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow goes through onBackPressed, so it also opens MainActivity rather
                // than the previous screen.
                onBackPressed();
                return true;
            case R.id.action_addShotCut:
                addShortcut();
                AppController.getInstance().trackEvent(ScreenName, "Added Shortcut", "User added shortcut.");
                return true;
            case R.id.action_addBuzzCut:
                addSmallShortcut();
                AppController.getInstance().trackEvent(ScreenName, "Added Buzzcut", "User added Buzzcut.");
                return true;
            case R.id.action_Mute:
                boolean isMute = userMutePreference.getBoolean(contactNumber, false);
                SharedPreferences.Editor edit = userMutePreference.edit();
                // Stores the inverse of the current value; the first tap on a number with no key
                // stores true.
                edit.putBoolean(contactNumber, isMute ? false : true);
                edit.commit();
                // The title is set from the old value so it now names the opposite of the new
                // state.
                if (!isMute) {
                    item.setTitle(R.string.strunmute);
                } else {
                    item.setTitle(R.string.strmute);
                }
                AppController.getInstance().trackEvent(ScreenName, "Muted Person", "User muted person.");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackPressed was added in Eclair (API 5); on older platforms the back key is routed to
        // it here, judged by parsing the Build.VERSION.SDK string.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        // Back always starts MainActivity and finishes this activity, passing isFromContact along.
        Intent i  = new Intent(this,MainActivity.class);
        Bundle extras=new Bundle();
        extras.putBoolean("isFromContact",isFromContact);
        i.putExtras(extras);
        startActivity(i);
        finish();
    }

    //Send Normal Buzz
    private void sendChatMessage() {
        // The user's number is read from the database again at each send instead of using the
        // myNumber field.
        String myPhoneNumber = null;
        HashMap<String, String> user = db.getUserDetails();
        myPhoneNumber = user.get("contactno");
        AppController.getInstance().trackEvent(ScreenName, "Normal Buzz", "User send normal buzz.");
        SendBuzz(myPhoneNumber, personUserId, contactNumber, contactName, contactPhoto);
    }
    private void StartLocationSett() {
        // Place buzzes are composed in MainActivity; BuzzerId 0, empty place fields, 0/0
        // coordinates and isForEdit false mark a new buzz, and this activity finishes.
        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("BuzzerId", 0);
        extras.putInt("contactUserid", personUserId);
        extras.putString("contactName", contactName);
        extras.putString("contactNumber", contactNumber);
        extras.putString("contactPhoto", contactPhoto);
        extras.putString("PlaceName", "");
        extras.putString("PlaceAddress", "");
        extras.putDouble("Latitude", 0);
        extras.putDouble("Longitude", 0);
        extras.putBoolean("isForEdit", false);
        intent.putExtras(extras);
        startActivity(intent);
        AppController.getInstance().trackEvent(ScreenName, "Place Buzz", "User clicked on place buzz.");
        finish();
    }

    /**
     * Posts a plain buzz to URL_BUZZERSEND and reacts to the response code: 1 means sent through
     * the server, -1 falls back to SMS, and any other code shows an "Error" toast.
     */
    private void SendBuzz(final String fromNumber, final int toUserId, final String toNumber, final String toName, final String toPhoto) {
        // Tag used to cancel the request
        String tag_string_req = "req_buzz";
        // Whitespace and "+" are removed before sending to the server. For example, "+1 555 0100"
        // becomes "15550100". The original toNumber is still passed to the recents update and to
        // sendSMS.
        String strFinToNumber = toNumber.replaceAll("\\s+", "").replace("+", "");
        // The UTC time is taken once while the request is built and goes to the server as
        // userSendTime.
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_BUZZERSEND, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");
                    if (responseCode == 1) {
                        // On success the recents entry uses the server's ToUserId and profile
                        // image, while the new bubble shows the local display time.
                        int contactUserId = jObj.getInt("ToUserId");
                        String profileImage = jObj.getString("ToContactProfileImage");
                        String strCurrDate = GlobalClass.getCurrentDateTimeDisplay();
                        Toast.makeText(getApplicationContext(), "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show();
                        CommonNotification.PlaySentSound(getApplicationContext());//Play sent sound when Buzz is sent
                        BuzzMessage _buzz = new BuzzMessage();
                        _buzz.ContactUserId = contactUserId;
                        _buzz.left = !side;
                        _buzz.message = strCurrDate;
                        _buzz.isLocationBuzz = false;
                        _buzz.PlaceName = "";
                        _buzz.isBuzzSent = true;
                        _buzz.isBuzzDelivered = false;
                        chatArrayAdapter.add(_buzz);
                        txtDefaultSentence.setVisibility(View.GONE);
                        searchiconImage.setVisibility(View.GONE);
                        GlobalClass.updateRecentOnSend(getApplicationContext(), contactUserId, toNumber, toName, profileImage, false);//Update recent on Send Buzz.
                    } else if (responseCode == -1) {
                            // Before Marshmallow SEND_SMS is granted at install time, so only a
                            // one-time warning dialog is shown.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                boolean isAskedSMSEnable = AppController.getInstance().getSharedVariable().getBoolean("isAskedSMSEnable", false);
                                if (!isAskedSMSEnable) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BuzzPersonActivity.this);
                                    String message = BuzzPersonActivity.this.getString(R.string.strSMSWarning);
                                    // The flag is committed before the dialog appears, so Cancel
                                    // also counts as asked, and later -1 replies send the SMS
                                    // without any dialog.
                                    SharedPreferences.Editor edit = AppController.getInstance().getSharedVariable().edit();
                                    edit.putBoolean("isAskedSMSEnable", true);
                                    edit.commit();
                                    builder.setMessage(message)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                //Yes for "Send SMS" from normal buzz.
                                                @SuppressLint("NewApi")
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    AppController.getInstance().trackEvent("Warning SMS", "Yes for SMS allow from Normal Buzz", "User has clicked on yes for SMS allow.");
                                                    CommonNotification.PlaySentSound(BuzzPersonActivity.this);//Play sent sound when Buzz is sent
                                                    String strCurrDate = GlobalClass.getCurrentDateTimeDisplay();
                                                    //Add sent Normal Buzz in List
                                                    BuzzMessage buzzMessage = new BuzzMessage();
                                                    // The bubble added from the dialog sets
                                                    // ContactUserId to 0 and its side to !side.
                                                    buzzMessage.ContactUserId = 0;
                                                    buzzMessage.left = !side;
                                                    buzzMessage.message = strCurrDate;
                                                    buzzMessage.isLocationBuzz = false;
                                                    buzzMessage.PlaceName = "";
                                                    buzzMessage.isBuzzSent = true;
                                                    buzzMessage.isBuzzDelivered = false;
                                                    chatArrayAdapter.add(buzzMessage);
                                                    txtDefaultSentence.setVisibility(View.GONE);
                                                    searchiconImage.setVisibility(View.GONE);
                                                    // The SMS text comes from GlobalClass; the server
                                                    // record is made later, only when sendSMS's receiver
                                                    // sees a successful send.
                                                    sendSMS(BuzzPersonActivity.this, fromNumber, toUserId, toNumber, toName, toPhoto, GlobalClass.GetDirectBuzzMessageText(BuzzPersonActivity.this));
                                                    Toast.makeText(BuzzPersonActivity.this, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancel sends nothing and adds no bubble.
                                                    dialog.cancel();
                                                }
                                            });
                                    builder.create().show();
                                } else {
                                    CommonNotification.PlaySentSound(BuzzPersonActivity.this);//Play sent sound when Buzz is sent
                                    String strCurrDate = GlobalClass.getCurrentDateTimeDisplay();
                                    //Add sent normal Buzz in List
                                    chatArrayAdapter.add(new BuzzMessage(side, strCurrDate, false, "", true, false));
                                    txtDefaultSentence.setVisibility(View.GONE);
                                    searchiconImage.setVisibility(View.GONE);
                                    sendSMS(BuzzPersonActivity.this, fromNumber, toUserId, toNumber, toName, toPhoto, GlobalClass.GetDirectBuzzMessageText(BuzzPersonActivity.this));
                                    Toast.makeText(BuzzPersonActivity.this, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show();
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // With the permission already granted, the SMS goes out straight
                                // away.
                                if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                                    CommonNotification.PlaySentSound(BuzzPersonActivity.this);//Play sent sound when Buzz is sent
                                    String strCurrDate = GlobalClass.getCurrentDateTimeDisplay();
                                    //Add sent normal Buzz in List
                                    chatArrayAdapter.add(new BuzzMessage(side, strCurrDate, false, "", true, false));
                                    txtDefaultSentence.setVisibility(View.GONE);
                                    searchiconImage.setVisibility(View.GONE);
                                    sendSMS(BuzzPersonActivity.this, fromNumber, toUserId, toNumber, toName, toPhoto, GlobalClass.GetDirectBuzzMessageText(BuzzPersonActivity.this));
                                    Toast.makeText(BuzzPersonActivity.this, "Buzz Sent to : " + toName, Toast.LENGTH_SHORT).show();
                                } else if(!AppController.getInstance().getSharedVariable().getBoolean("SMSReqPermissionGranted", true))
                                    {
                                    showMessageOKCancel(getString(R.string.rationalSMS), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppController.getInstance().trackEvent(ScreenName, "Allow on SMS Permission sticky dialog", "Allow on SMS Permission sticky dialog");
                                            // Opens this app's details page so the user can enable
                                            // SMS by hand.
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, SETTING_PERMISSIONS_SMS);
                                        }
                                    });
                                } else {
                                    // Only asks for the permission; this tap sends nothing, and
                                    // onRequestPermissionsResult just records the outcome, so the
                                    // SMS goes out on a later send.
                                    requestPermissions(new String[]{Manifest.permission.SEND_SMS}, PERMISSIONS_REQUEST_SEND_SMS);
                                }
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; no toast or bubble appears.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                GlobalClass.HandleError(BuzzPersonActivity.this, error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Fixed values mark a plain buzz: BuzzerId 0, isLocationBuzz 0, empty place fields
                // and 0 coordinates, with the cleaned number as toNumber.
                Map<String, String> params = new HashMap<>();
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
        // 12500 ms timeout with zero retries, a single attempt per send.
        strReq.setRetryPolicy(new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    //Send SMS
    public void sendSMS(final Context context, final String fromNumber, final int toUserid, final String toNumber, final String toName, final String toProfileImage, String message) {
        // ---sends an SMS message to another device---
        String SENT = "SMS_SENT";
        // Both PendingIntents use request code 0 and flags 0; only the SENT action has a receiver
        // here, so delivery reports go unhandled in this method.
        String DELIVERED = "SMS_DELIVERED";
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), 0);
        //---when the SMS has been sent---
        context.registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // This receiver is for one SMS only.
                context.unregisterReceiver(this);
                // The result code carries the SmsManager outcome of the send.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        //SERVER REQUEST SEND BUZZ
                        SendOfflineBuzz(context, fromNumber, toUserid, toNumber, toName, toProfileImage);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context.getApplicationContext(), "Generic failure",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context.getApplicationContext(), "No service",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context.getApplicationContext(), "Null PDU",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context.getApplicationContext(), "Radio off",
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Any other result code is ignored without a message.
                    default:
                        break;
                }
            }
        }, new IntentFilter(SENT));
        // getDefault uses the device's default SMS subscription.
        SmsManager sms = SmsManager.getDefault();
        // The number is cleaned as for the server, then one "+" is put in front. For example,
        // "+1 555 0100" and "15550100" both become "+15550100".
        sms.sendTextMessage("+" + toNumber.replaceAll("\\s+", "").replace("+", ""), null, message, sentPI, deliveredPI);
    }

    //Offline buzz
    public void SendOfflineBuzz(final Context activity, final String fromNumber, final int toUserid, final String toNumber, final String toName, final String toProfileImage) {
        // Tag used to cancel the request
        String tag_string_req = "req_buzz";
        // Same cleaning as in SendBuzz: "+1 555 0100" becomes "15550100".
        String strFinToNumber = toNumber.replaceAll("\\s+", "").replace("+", "");
        // The send time is taken when the SMS is confirmed sent, not when the user tapped.
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_BUZZERSENDOFFLINE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");
                    // Only code 1 updates recents, using the user id and photo passed by the
                    // caller; other codes and parse errors change nothing on screen.
                    if (responseCode == 1) {
                        GlobalClass.updateRecentOnSend(activity, toUserid, toNumber, toName, toProfileImage, false);//Update recent on Send Buzz.
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                GlobalClass.HandleError(activity, error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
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
        // 12500 ms timeout with zero retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Builds a launcher shortcut that opens SplashScreen with the contact's extras;
     * addSmallShortcut differs only in isBigShotcut false and its icon.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(),
                SplashScreen.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isFromShotcut", true);
        extras.putBoolean("isBigShotcut", true);
        extras.putInt("contactUserid", personUserId);
        extras.putString("contactName", contactName);
        extras.putString("contactNumber", contactNumber);
        extras.putString("contactPhoto", contactPhoto);
        shortcutIntent.putExtras(extras);
        // ACTION_MAIN is set so the launcher can start the target intent.
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, contactName);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(),
                        R.mipmap.ic_launcher1));
        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * Same shortcut as addShortcut, flagged isBigShotcut false and using the buzz-button icon.
     */
    private void addSmallShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(),
                SplashScreen.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isFromShotcut", true);
        extras.putBoolean("isBigShotcut", false);
        extras.putInt("contactUserid", personUserId);
        extras.putString("contactName", contactName);
        extras.putString("contactNumber", contactNumber);
        extras.putString("contactPhoto", contactPhoto);
        shortcutIntent.putExtras(extras);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, contactName);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(),
                        R.mipmap.ic_action_buzz_button));
        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * Logs the user out locally: clears the session and saved flags, empties the local tables,
     * logs out of Branch and opens SignInActivity.
     */
    private void logoutUser() {
        session.setLogin(false);
        SharedPreferences sharedpreferences = AppController.getInstance().getSharedVariable();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Reset so the recents list and app registration are redone after the next sign-in.
        editor.putBoolean("IsRecentLoaded", false);
        editor.putBoolean(getString(R.string.saved_App_Register), false);
        editor.commit();
        // Removes the user row and every cached contact, history and queued location buzz.
        db.deleteUsers();
        db.deleteContacts();
        db.deleteRecHistory();
        db.deleteLocationBuzzQueue();
        // Initialize the Branch object
        Branch branch = Branch.getInstance(getApplicationContext());
        //Branch logout
        branch.logout();
        Intent intent = new Intent(BuzzPersonActivity.this, SignInActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack; the sign-in screen is what remains.
        finish();
    }

    //to cancel the notification
    public static void cancelNotification(Context ctx) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        //Cancel Buzzer Recieved Notification on arrived of Buzz
        nMgr.cancel(CommonNotification.requestIdReceivedBuzzNotification);
    }

    //Show Negative and positive button on Dialog
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // The negative button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(BuzzPersonActivity.this)
                .setMessage(message)
                .setPositiveButton(R.string.ExplainationOK, okListener)
                .setNegativeButton(R.string.ExplainationCancel, null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runtime permissions exist only from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty result array, as when the request was interrupted, is ignored.
            if (grantResults.length > 0) {
                switch (requestCode) {
                    // Only the SEND_SMS request code is handled; any other code falls through with
                    // nothing done.
                    case PERMISSIONS_REQUEST_SEND_SMS:
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            AppController.getInstance().trackEvent(ScreenName, "Granted on SMS Permission", "Granted on SMS Permission");
                        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // After a denial, a false rationale means the user chose "never ask
                            // again", so the system won't show the request dialog again.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                                //just denied
                                AppController.getInstance().trackEvent(ScreenName, "Simply denied on SMS Permission", "Simply denied on SMS Permission");
                            } else {
                                //never ask checked
                                SharedPreferences sharedPreferences = AppController.getInstance().getSharedVariable();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // SendBuzz reads this false value and sends the user to settings;
                                // nothing in this class writes it back to true, but once SMS is
                                // enabled there the checkSelfPermission branch runs first.
                                editor.putBoolean("SMSReqPermissionGranted", false);
                                editor.commit();
                                AppController.getInstance().trackEvent(ScreenName, "Never ask clicked on SMS Permission", "Never ask clicked on SMS Permission");
                            }
                        }
                        break;
                }
            }
        }
    }
}
