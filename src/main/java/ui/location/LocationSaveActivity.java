/*
 * Screen for creating or editing a place-triggered buzz, which is a message tied to a map point
 * and one or more recipients picked from synced contacts, with an optional repeat flag and an
 * optional daily time window. onCreate seeds the fields from the intent extras, builds the
 * controls and puts back any recipients named in the comma-joined contactNumber. It then finds the
 * address for the point, either on a worker thread or from the extras, and the save button stays
 * disabled until an address is found. Saving checks the input and asks for SMS permission when any
 * recipient lacks the app. It then posts one BuzzDetail per recipient as JSON with Volley, and on
 * success it rewrites the local queue rows and starts the place alarm manager. Contact sync, the
 * permission prompts and deletion follow the same pattern: show the progress dialog, send the
 * request, then update the views and the db in the callback.
 */
package ui.location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.MainActivity;

import utils.SQLiteHandler;
import utils.object.BuzzDetail;
import utils.object.ContactSyncDetail;
import utils.object.DeleteLocationBuzz;
import utils.object.LocationBuzzQueue;
import utils.object.LocationBuzzesDetail;
import utils.object.UserContactLight;
import utils.object.listobject.UserContactInfo;
import utils.widget.ContactsCompletionView;
import utils.widget.TimeRangePickerDialog;
import utils.widget.TooltipWindow;
import utils.widget.TooltipWindowTime;

public class LocationSaveActivity extends AppCompatActivity implements TimeRangePickerDialog.OnTimeRangeSelectedListener {
    private static final String TAG = "LocationSaveActivity";
    private static final String EventScreenName = "Save Place";
    /**
     * Request code for location edits; onActivityResult accepts a RESULT_OK reply with this code
     * as new Latitude and Longitude extras, and forces a fresh address lookup.
     */
    private static final int REQUEST_LOCATION_EDIT = 3;
    /**
     * Request code for the app-settings screen opened from the contact rationale dialog. On
     * return, the contact load is retried if the local list is still empty.
     */
    private static final int SETTING_PERMISSIONS_Contact = 200;
    /**
     * The READ_CONTACTS request made when the contact box gains focus; a grant here only syncs
     * contacts and does not refill the recipient tokens.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    /**
     * The READ_CONTACTS request made at startup to put back recipients; a grant here syncs
     * contacts and then refills the recipient box from contactNumber.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS_LOAD = 125;
    /**
     * The SEND_SMS request made from SaveButtonClick; a grant runs SaveButtonClick again, so the
     * save continues without another tap.
     */
    private static final int PERMISSIONS_REQUEST_SEND_SMS = 150;
    private static final int SETTING_PERMISSIONS_SMS = 400;
    SQLiteHandler db;
    TextView txtPlaceName;
    TextView txtPlaceLatitude;
    TextView txtPlaceLongitude;
    EditText txtGivenPlaceName;
    TextView txtSelectLocation;
    LinearLayout layout_address;
    /**
     * Backs both adapters given to the contact box. InitializeControls fills it from the db, and
     * RefreshContactsFromServer clears and refills it from the sync reply; an empty list on focus
     * triggers a sync.
     */
    private ArrayList<UserContactLight> PhoneContactlist = new ArrayList<UserContactLight>();
    private ArrayAdapter<UserContactLight> mAdapter;
    private ContactsCompletionView mAutocompleteView;
    CheckBox chkIsRepeat;
    CheckBox chkIsTimely;
    LinearLayout layout_TimeSelection;
    Button btnDeleteLocationBuzz;
    /**
     * Together with locationBuzzQueueId, this chooses the mode: when both are empty the screen
     * creates a new buzz, delete is disabled and both checkboxes start unchecked; otherwise it
     * edits an existing one.
     */
    String BuzzerId;
    String locationBuzzQueueId;
    /**
     * contactName, contactNumber, personUserId and contactPhoto are comma-joined lists in
     * recipient order, as built in the layout_address click handler and split again by
     * LoadContactWithPermission.
     */
    String contactName;
    String contactNumber;
    String personUserId;
    String contactPhoto;
    String GivenPlaceName;
    Double Latitude;
    String PlaceAddress;
    Double Longitude;
    String PlaceName;
    /**
     * Held as the inverse of chkIsRepeat: a checked box means IsRepeat is false. Both the read at
     * startup and the writes before saving or editing flip the value.
     */
    boolean IsRepeat;
    /**
     * Holds the daily time window as "startHour,startMin,endHour,endMin" with unpadded numbers,
     * for example "9,5,17,30". It is empty, or the text "null" from the server, when there is no
     * window.
     */
    String RepeatDays;
    LocationBuzzQueue locationBuzzQueue;
    Button btnselect_days;
    Button btnsetLocationBuzz;
    boolean isFromContact = false;
    SharedPreferences helpTutorial;
    /**
     * True means updateLocationAddress must geocode Latitude and Longitude again; false means the
     * PlaceName from the extras is shown as is. If extras exist but lack the key, getBoolean
     * yields false.
     */
    boolean isLatLngChange = true;
    LinearLayout bSelectTimeRangeFragment;
    TextView timeRangeSelectedTextView;
    public static final String TIMERANGEPICKER_TAG = "timerangepicker";
    ImageView imgHelp;
    ImageView imgHelpTime;
    TooltipWindow tipWindow;
    TooltipWindowTime tipWindowTime;
    private ProgressDialog pDialog;
    /**
     * Labels for the multi-choice days dialog; the index of each label is the "which" value that
     * the dialog passes back.
     */
    protected CharSequence[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /**
     * Days ticked in the dialog, in the order they were ticked rather than in week order.
     */
    protected ArrayList<CharSequence> selecteddays = new ArrayList<CharSequence>();
    /**
     * Highest number of recipient tokens the box accepts; SaveButtonClick checks it again, and its
     * toast text has the value 20 written out.
     */
    private static final int Token_Limit = 20;
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;
    private boolean isHelpClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before InitializeControls because that method writes Latitude,
        // Longitude, BuzzerId and RepeatDays into the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationsave);
        setTitle(getString(R.string.title_locationsaveactivity));
        txtPlaceName = (TextView) findViewById(R.id.txtPlaceName);
        btnsetLocationBuzz = (Button) findViewById(R.id.btnsetLocationBuzz);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            BuzzerId = bundle.getString("BuzzerId");
            locationBuzzQueueId = bundle.getString("LocationBuzzQueueId");
            personUserId = bundle.getString("contactUserid");
            contactName = bundle.getString("contactName");
            contactNumber = bundle.getString("contactNumber");
            contactPhoto = bundle.getString("contactPhoto");
            GivenPlaceName = bundle.getString("GivenPlaceName");
            PlaceName = bundle.getString("PlaceName");
            PlaceAddress = bundle.getString("PlaceAddress");
            // getDouble returns 0.0 for a missing key, so a missing coordinate turns into 0.0 and
            // not into null.
            Latitude = bundle.getDouble("Latitude");
            Longitude = bundle.getDouble("Longitude");
            IsRepeat = bundle.getBoolean("isRepeat");
            RepeatDays = bundle.getString("repeatDays");
            isLatLngChange = bundle.getBoolean("isLatLngChange");
        }
        helpTutorial = getSharedPreferences("helpTutorial", MODE_PRIVATE);
        db = new SQLiteHandler(getApplicationContext());
        // Every view field, the progress dialog and the contact adapter are set up here; every
        // later step in onCreate and every click handler depends on them.
        InitializeControls();
        locationBuzzQueue = new LocationBuzzQueue();
        btnsetLocationBuzz
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SaveButtonClick();
                    }
                });
        // The delete button is enabled only when there is a saved buzz to delete, meaning at least
        // one of the two ids is non-empty.
        if (BuzzerId.isEmpty() && locationBuzzQueueId.isEmpty()) {
            btnDeleteLocationBuzz.setEnabled(false);
            btnDeleteLocationBuzz.setBackgroundResource(R.drawable.button_grey);
        } else {
            btnDeleteLocationBuzz.setEnabled(true);
            btnDeleteLocationBuzz.setBackgroundResource(R.drawable.button_blue);
        }
        btnDeleteLocationBuzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDeleteDialog(BuzzerId, locationBuzzQueueId);
            }
        });
        // Needs mAutocompleteView and PhoneContactlist from InitializeControls. The address lookup
        // then runs last, and it disables save until it ends.
        LoadContactsInMultiBox();
        updateLocationAddress();
    }

    @Override
    protected void onDestroy() {
        // Any tooltip still showing is dismissed before the activity goes away, because its popup
        // is tied to this activity's window.
        if (tipWindow != null && tipWindow.isTooltipShown()) {
            tipWindow.dismissTooltip();
        }
        if (tipWindowTime != null && tipWindowTime.isTooltipShown()) {
            tipWindowTime.dismissTooltip();
        }
        // The contact box and adapter are released; the sync callback checks isDestroyed before it
        // touches them.
        mAutocompleteView = null;
        mAdapter = null;
        PhoneContactlist.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button goes through onBackPressed, so up and back lead to the same place.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        android.util.Log.d("CDA", "onBackPressed Called");
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so coming back from another screen counts as a new view.
        AppController.getInstance().trackScreenView(getString(R.string.title_analyticslocationsaveactivity));
    }

    /**
     * Looks up the views, fills the contact box from the db, and sets each control's starting
     * state from the fields read in onCreate. It also attaches every click, touch and focus
     * handler, including the address tap that moves the whole current state to
     * LocationEditActivity.
     */
    private void InitializeControls() {
        // One non-cancelable progress dialog is shared by save, contact sync and delete;
        // showDialog and hideDialog change only its visibility.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        PhoneContactlist = db.getContactsArray();
        mAdapter = new ArrayAdapter<UserContactLight>(this, R.layout.list_location_contact, PhoneContactlist);
        mAutocompleteView = (ContactsCompletionView) findViewById(R.id.editTextContact);
        mAutocompleteView.setAdapter(mAdapter);
        mAutocompleteView.allowCollapse(false);
        // The box refuses tokens beyond this count, which matches the check in SaveButtonClick.
        mAutocompleteView.setTokenLimit(Token_Limit);
        mAutocompleteView.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
        mAutocompleteView.setThreshold(0);
        mAutocompleteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextContact) {
                    // While a finger is down on the box, the parent ScrollView is stopped from
                    // taking the gesture, so the box can scroll its own tokens. The block is
                    // lifted on ACTION_UP, and the keyboard is hidden at the same time.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            hideKeyboard(mAutocompleteView);
                            break;
                    }
                }
                // Returning false lets the box handle the touch as usual, for token editing and
                // the dropdown.
                return false;
            }
        });
        isFromContact = true;
        txtGivenPlaceName = (EditText) findViewById(R.id.txtGivenPlaceName);
        txtSelectLocation = (TextView) findViewById(R.id.txtSelectLocation);
        txtPlaceLatitude = (TextView) findViewById(R.id.txtPlaceLatitude);
        txtPlaceLongitude = (TextView) findViewById(R.id.txtPlaceLongitude);
        chkIsRepeat = ((CheckBox) findViewById(R.id.chkIsRepeat));
        btnselect_days = (Button) findViewById(R.id.btnselect_days);
        timeRangeSelectedTextView = (TextView) findViewById(R.id.tvSelectedTimeRangeFragment);
        chkIsTimely = ((CheckBox) findViewById(R.id.chkIsTimely));
        layout_TimeSelection = (LinearLayout) findViewById(R.id.layout_TimeSelection);
        bSelectTimeRangeFragment = (LinearLayout) findViewById(R.id.bSelectTimeRangeFragment);
        btnDeleteLocationBuzz = (Button) findViewById(R.id.btnDeleteLocationBuzz);
        //Handle touches in scroll view to move focus everywhere and detect which one lost focus.
        ScrollView view = (ScrollView) findViewById(R.id.container_locationSave);
        // The scroll view takes focus before its children and asks for focus on every touch. A tap
        // on empty space therefore takes focus from the text fields, and their focus listeners put
        // their hints back.
        view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
        //Handle hint lost focus for both edit text.
        txtGivenPlaceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared while the field has focus and put back when focus leaves,
                // including when focus moves to the scroll view.
                if (hasFocus) {
                    txtGivenPlaceName.setHint("");
                } else {
                    txtGivenPlaceName.setHint(getString(R.string.hint_notificationtext));
                }
            }
        });
        mAutocompleteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAutocompleteView.setHint("");
                    // Gaining focus with an empty contact list starts the permission check and
                    // sync, so suggestions can appear; an empty list here usually means the db had
                    // no contacts.
                    if (PhoneContactlist != null && PhoneContactlist.size() == 0) {
                        RefreshContactWithPermission();
                    }
                } else {
                    mAutocompleteView.setHint(getString(R.string.hint_selectcontact));
                }
            }
        });
        txtPlaceLatitude.setText(Latitude.toString());
        txtPlaceLongitude.setText(Longitude.toString());
        txtGivenPlaceName.setText(GivenPlaceName);
        // In create mode the repeat box starts unchecked, which means IsRepeat is taken as true
        // when saving. In edit mode it shows the inverse of IsRepeat from the extras.
        if (BuzzerId.isEmpty() && locationBuzzQueueId.isEmpty()) {
            chkIsRepeat.setChecked(false);
        } else {
            chkIsRepeat.setChecked(!IsRepeat);
        }
        if (BuzzerId.isEmpty() && locationBuzzQueueId.isEmpty()) {
            chkIsTimely.setChecked(false);
            layout_TimeSelection.setVisibility(View.GONE);
        } else if (RepeatDays.isEmpty() || RepeatDays == "" || RepeatDays.equalsIgnoreCase("null")) {
            chkIsTimely.setChecked(false);
            timeRangeSelectedTextView.setVisibility(View.GONE);
            layout_TimeSelection.setVisibility(View.GONE);
        } else {
            // Needs at least four comma parts. For example, "9,5,17,30" gives "9:5" and "17:30",
            // which timeTo12HourFormat shows as "09:05 AM - 05:30 PM" in an English locale.
            String[] strTimeInterval = RepeatDays.split(",");
            String strStartTime = strTimeInterval[0] + ":" + strTimeInterval[1];
            String strEndtime = strTimeInterval[2] + ":" + strTimeInterval[3];
            chkIsTimely.setChecked(true);
            layout_TimeSelection.setVisibility(View.VISIBLE);
            timeRangeSelectedTextView.setVisibility(View.VISIBLE);
            timeRangeSelectedTextView.setText(timeTo12HourFormat(strStartTime, strEndtime));
        }
        chkIsTimely.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the visibility of the picker row changes here. RepeatDays keeps its value,
                // and SaveButtonClick clears it if the box is unchecked at save time.
                if (b)
                    layout_TimeSelection.setVisibility(View.VISIBLE);
                else
                    layout_TimeSelection.setVisibility(View.GONE);
            }
        });
        bSelectTimeRangeFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the current RepeatDays and reports back through
                // onTimeRangeSelected. If the box is unchecked, the row is hidden.
                if (chkIsTimely.isChecked()) {
                    TimeRangePickerDialog timePickerDialog = TimeRangePickerDialog.newInstance(LocationSaveActivity.this, false, RepeatDays);
                    timePickerDialog.show(getSupportFragmentManager(), TIMERANGEPICKER_TAG);
                } else {
                    layout_TimeSelection.setVisibility(View.GONE);
                }
            }
        });
        btnselect_days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectDaysDialog();
            }
        });
        imgHelp = (ImageView) findViewById(R.id.imgHelp);
        imgHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tipWindow is read at click time, so creating it a few lines below is enough. A
                // tooltip already showing is not shown a second time.
                if (!tipWindow.isTooltipShown())
                    tipWindow.showToolTip(v);
            }
        });
        tipWindow = new TooltipWindow(LocationSaveActivity.this);
        imgHelpTime = (ImageView) findViewById(R.id.imgHelpTime);
        imgHelpTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tipWindowTime.isTooltipShown())
                    tipWindowTime.showToolTip(v);
            }
        });
        tipWindowTime = new TooltipWindowTime(LocationSaveActivity.this);
        layout_address = (LinearLayout) findViewById(R.id.layout_address);
        layout_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is collected the same way as in SaveButtonClick, including the
                // inverted repeat flag, so it is not lost when this screen finishes.
                GivenPlaceName = txtGivenPlaceName.getText().toString().trim();
                IsRepeat = !chkIsRepeat.isChecked();
                List<UserContactLight> listOfRecipients =  mAutocompleteView.getObjects();
                String locContactNumber = "";
                String locContactName = "";
                String locPersonUserId = "";
                String loccontactPhoto = "";
                // Tokens are joined with commas in order. For example, two recipients with
                // ContactUserId 12 and 0 give "12,0", and names, numbers and photos are joined the
                // same way.
                if (listOfRecipients.size() > 0) {
                    for (int i = 0; i < listOfRecipients.size(); i++) {
                        UserContactLight item = listOfRecipients.get(i);
                        if(i==0) {
                            locPersonUserId = String.valueOf(item.ContactUserId);
                            locContactName = item.ContactName;
                            locContactNumber = item.ContactNumber;
                            loccontactPhoto = item.ContactProfileImage;
                        }else{
                            locPersonUserId += "," + item.ContactUserId;
                            locContactName += "," + item.ContactName;
                            locContactNumber += "," + item.ContactNumber;
                            loccontactPhoto += "," + item.ContactProfileImage;
                        }
                    }
                } else {
                    // With no tokens, the recipient lists that came in with the extras are passed
                    // on unchanged.
                    locPersonUserId = personUserId;
                    locContactName = contactName;
                    locContactNumber = contactNumber;
                    loccontactPhoto = contactPhoto;
                }
                Intent intent = new Intent(LocationSaveActivity.this, LocationEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("LocationBuzzQueueId", locationBuzzQueueId);
                bundle.putString("BuzzerId", BuzzerId);
                bundle.putString("contactUserid", locPersonUserId);
                bundle.putString("contactName", locContactName);
                bundle.putString("contactNumber", locContactNumber);
                bundle.putString("contactPhoto", loccontactPhoto);
                bundle.putString("GivenPlaceName", GivenPlaceName);
                bundle.putString("PlaceName", PlaceName);
                bundle.putString("PlaceAddress", PlaceAddress);
                bundle.putDouble("Latitude", Latitude);
                bundle.putDouble("Longitude", Longitude);
                bundle.putBoolean("isRepeat", IsRepeat);
                bundle.putString("repeatDays", RepeatDays);
                // lastSendTime is passed as an empty string. Every other value mirrors what this
                // screen received or what the user changed.
                bundle.putString("lastSendTime", "");
                bundle.putBoolean("isLatLngChange", isLatLngChange);
                intent.putExtras(bundle);
                startActivity(intent);
                // This screen finishes after starting the editor, so the extras above are its only
                // state that carries over.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new point from the edit screen sets isLatLngChange, so updateLocationAddress geocodes
        // again and keeps save disabled until an address comes back.
        if (requestCode == REQUEST_LOCATION_EDIT && resultCode == RESULT_OK) {
            Bundle bundleEdited = data.getExtras();
            if (bundleEdited != null) {
                Latitude = bundleEdited.getDouble("Latitude");
                Longitude = bundleEdited.getDouble("Longitude");
                isLatLngChange = true;
                updateLocationAddress();
            }
        }
        // Any return from the settings screen opened for contacts comes here.
        // RefreshContactWithPermission checks the permission again, so a user who did not grant it
        // gets the rationale once more.
        if (requestCode == SETTING_PERMISSIONS_Contact) {
            if (PhoneContactlist != null && PhoneContactlist.size() == 0)
                RefreshContactWithPermission();
        }
    }

    /**
     * Either shows PlaceName from the extras and enables save at once, or geocodes the point away
     * from the UI thread and enables save only when a non-empty address is found. Both the success
     * path and the failure path update the views through runOnUiThread.
     */
    private void updateLocationAddress() {
        if (isLatLngChange) {
            // Save is disabled while the lookup runs, so a buzz cannot be sent with the PlaceName
            // of the previous point.
            txtPlaceName.setText("Loading...");
            btnsetLocationBuzz.setEnabled(false);
            btnsetLocationBuzz.setBackgroundResource(R.drawable.button_grey);
            // Geocoder.getFromLocation blocks, often on network I/O, so it runs on a plain worker
            // thread, not on the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = null;
                    Geocoder geocoder = new Geocoder(LocationSaveActivity.this.getApplicationContext(), Locale.getDefault());
                    try {
                        // One result is enough, because only the first address is used.
                        addresses = geocoder.getFromLocation(Latitude, Longitude, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (addresses != null && addresses.size() > 0) {
                        // The first address line must exist; a second one, if any, is joined as
                        // "line0, line1". Current geocoders give the whole address in line 0.
                        if (addresses.get(0).getAddressLine(0) != null) {
                            String finalAddress = addresses.get(0).getAddressLine(0) + (addresses.get(0).getAddressLine(1) != null ? ", " + addresses.get(0).getAddressLine(1) : "");
                            // Views may only be changed on the UI thread, so the result is posted
                            // back.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalAddress != null && !finalAddress.isEmpty()) {
                                        PlaceName = finalAddress;
                                        // The whole address text goes into PlaceName and
                                        // PlaceAddress is cleared; SavePlaceBuzzAfterCheck sends
                                        // both.
                                        PlaceAddress = "";
                                        btnsetLocationBuzz.setEnabled(true);
                                        btnsetLocationBuzz.setBackgroundResource(R.drawable.button_blue);
                                        txtPlaceName.setText(PlaceName);
                                        txtSelectLocation.setText(getString(R.string.text_changeLocation));
                                    } else {
                                        // With no usable address, the location is shown as not set
                                        // and save stays disabled until a new point arrives.
                                        txtPlaceName.setText(getString(R.string.text_locationNotSet));
                                        txtSelectLocation.setText(getString(R.string.text_selectLocation));
                                        btnsetLocationBuzz.setEnabled(false);
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txtPlaceName.setText(getString(R.string.text_locationNotSet));
                                    txtSelectLocation.setText(getString(R.string.text_selectLocation));
                                    btnsetLocationBuzz.setEnabled(false);
                                }
                            });
                        }
                    } else {
                        // Runs when Geocoder gave no result or threw. The helper runs on this same
                        // worker thread, and its empty or null result is treated as not found.
                        String finalAddress = GlobalClass.GetLocationAddressFromLatLong(LocationSaveActivity.this, Latitude, Longitude);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalAddress != null && !finalAddress.isEmpty()) {
                                    PlaceName = finalAddress;
                                    PlaceAddress = "";
                                    btnsetLocationBuzz.setEnabled(true);
                                    btnsetLocationBuzz.setBackgroundResource(R.drawable.button_blue);
                                    txtPlaceName.setText(PlaceName);
                                    txtSelectLocation.setText(getString(R.string.text_changeLocation));
                                } else {
                                    txtPlaceName.setText(getString(R.string.text_locationNotSet));
                                    txtSelectLocation.setText(getString(R.string.text_selectLocation));
                                    btnsetLocationBuzz.setEnabled(false);
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        } else {
            // No lookup is needed: PlaceName from the extras is shown and save is enabled at once.
            txtPlaceName.setText(PlaceName);
            btnsetLocationBuzz.setEnabled(true);
            btnsetLocationBuzz.setBackgroundResource(R.drawable.button_blue);
        }
    }

    /**
     * Does nothing unless contactNumber holds recipients. If the local contact list is empty and
     * READ_CONTACTS is missing on Android M or later, the permission is requested with the load
     * code, whose grant syncs and then refills. In every other case, tokens are filled straight
     * from the db.
     */
    private void LoadContactsInMultiBox() {
        if (contactNumber != null && !contactNumber.equals("")) {
            //Load autocomplete with contact detail.
            if (PhoneContactlist.size() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS_LOAD);
                } else {
                    LoadContactWithPermission();
                }
            } else
                LoadContactWithPermission();
        }
    }

    /**
     * Splits contactNumber on commas, trims each part, and looks it up in the db. For example,
     * "111, 222" looks up "111" and "222"; if only the first is found, one token is added and one
     * toast is shown.
     */
    private void LoadContactWithPermission() {
        if (contactNumber != null && !contactNumber.equals("")) {
            String[] contactNumberArray = contactNumber.split(",");
            boolean isDeletedContacts = false;
            for (int i = 0; i < contactNumberArray.length; i++) {
                UserContactLight userContactLight = db.getContactByContactNumber(contactNumberArray[i].trim());
                // A number with no db row, or with a row that has no name, counts as missing and
                // gets no token.
                if (userContactLight != null && userContactLight.ContactName != null) {
                    mAutocompleteView.addObject(userContactLight);
                } else
                    isDeletedContacts = true;
            }
            // One toast for any number of missing contacts, shown after the loop.
            if (isDeletedContacts)
                Toast.makeText(getApplicationContext(), R.string.missingContact, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the input in a fixed order: non-empty message, at least one recipient, then the token
     * limit. It clears the time window if its box is unchecked and checks SMS consent when any
     * recipient lacks the app, and only then calls SavePlaceBuzzAfterCheck. Any failed check shows
     * a toast and returns without saving.
     */
    private void SaveButtonClick() {
        HashMap<String, String> user = db.getUserDetails();
        // The user's own number from the db becomes fromNumber on every BuzzDetail.
        String myPhoneNumber = user.get("contactno");
            GivenPlaceName = txtGivenPlaceName.getText().toString().trim();
            IsRepeat = !chkIsRepeat.isChecked();
            List<UserContactLight> listOfRecipients =  mAutocompleteView.getObjects();
            if (GivenPlaceName.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Enter notification message", Toast.LENGTH_SHORT).show();
            } else if (listOfRecipients == null || listOfRecipients.size()==0) {
                Toast.makeText(getApplicationContext(), "Please select contact.", Toast.LENGTH_SHORT).show();
            } else {
                // One recipient without the app is enough to need SMS consent; the scan stops at
                // the first one it finds.
                boolean isNotInstalledUser = false;
                for (int i = 0; i < listOfRecipients.size(); i++) {
                    UserContactLight item = listOfRecipients.get(i);
                    if(!item.isHasInstalled()){
                        isNotInstalledUser = true;
                        break;
                    }
                }
                if (listOfRecipients.size() > Token_Limit) {
                    Toast.makeText(getApplicationContext(), "Maximum 20 contacts are allowed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!chkIsTimely.isChecked()) {
                    // Clears any window chosen before the box was unchecked, so none is sent.
                    RepeatDays = "";
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (isNotInstalledUser) {
                        // Before Android M there is no runtime SMS permission, so a one-time
                        // warning is shown instead.
                        boolean isAskedSMSEnable = AppController.getInstance().getSharedVariable()
                                .getBoolean("isAskedSMSEnable", false);
                        if (!isAskedSMSEnable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            String message = getString(R.string.strSMSWarning);
                            // The flag is stored before the user answers, so the warning appears
                            // at most once per install. After a Cancel, the next save goes through
                            // without it.
                            final SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
                            editor.putBoolean("isAskedSMSEnable", true);
                            editor.commit();
                            builder.setMessage(message)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int id) {
                                            AppController.getInstance().trackEvent("Warning SMS", "Yes for SMS allow", "User has clicked on yes for SMS allow.");
                                            SavePlaceBuzzAfterCheck(listOfRecipients, myPhoneNumber);
                                            d.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int id) {
                                            d.cancel();
                                        }
                                    });
                            builder.create().show();
                            return;
                        }
                    }
                    SavePlaceBuzzAfterCheck(listOfRecipients, myPhoneNumber);
                } else {
                    if (isNotInstalledUser) {
                        // Needed only when some recipient lacks the app and SEND_SMS is not yet
                        // granted; otherwise the save goes ahead.
                        if (checkSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            // This flag defaults to true and is set false only after a denial with
                            // "never ask again". In that case a runtime request would fail
                            // silently, so the user is sent to the app settings instead.
                            boolean isPermissionGranted = AppController.getInstance().getSharedVariable()
                                    .getBoolean("SMSReqPermissionGranted", true);
                            //SMS permission is needed to send the buzz to contacts without the app.
                            if (!isPermissionGranted) {
                                showMessageOKCancel(getString(R.string.rationalSMS),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppController.getInstance().trackEvent("Save Place", "Allow on SMS Permission sticky dialog", "Allow on SMS Permission sticky dialog");
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivityForResult(intent, SETTING_PERMISSIONS_SMS);
                                                return;
                                            }
                                        });
                            } else
                                requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, PERMISSIONS_REQUEST_SEND_SMS);
                        } else {
                            SavePlaceBuzzAfterCheck(listOfRecipients, myPhoneNumber);
                        }
                    } else
                        SavePlaceBuzzAfterCheck(listOfRecipients, myPhoneNumber);
                }
            }
    }

    /**
     * Builds one BuzzDetail per recipient, sharing the message, the place, the coordinates, the
     * repeat flag and the time window. It records which kind of buzz was saved and passes the list
     * to SetLocationBuzz.
     */
    private void SavePlaceBuzzAfterCheck(List<UserContactLight> listOfRecipients, String myPhoneNumber) {
        ArrayList<BuzzDetail> buzzDetails = new ArrayList<BuzzDetail>();
        for (int i = 0; i < listOfRecipients.size(); i++) {
            UserContactLight item = listOfRecipients.get(i);
            String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
            BuzzDetail buzzDetail = new BuzzDetail();
            buzzDetail.BuzzerId = 0;
            buzzDetail.fromNumber = myPhoneNumber;
            // Whitespace and the plus sign are removed from the number, so "+1 555 0100" becomes
            // "15550100", which matches the form getAllPhoneContacts stores.
            buzzDetail.toNumber = item.ContactNumber.replaceAll("\\s+", "").replace("+", "");
            // The UTC timestamp is read once for each recipient, and again for lastSendTime, so
            // the values can differ slightly between details.
            buzzDetail.userSendTime = strCurrDateTimeUtc;
            buzzDetail.isLocationBuzz = 1;
            buzzDetail.istoSend = 0;
            buzzDetail.GivenPlaceName = GivenPlaceName;
            buzzDetail.placeName = PlaceName;
            buzzDetail.placeAddress = PlaceAddress;
            // The coordinates are sent as decimal strings; the field name "latitiude" is what the
            // server reply is parsed with as well.
            buzzDetail.latitiude = String.valueOf(Latitude);
            buzzDetail.longitude = String.valueOf(Longitude);
            buzzDetail.isRepeat = IsRepeat;
            buzzDetail.repeatDays = RepeatDays;
            buzzDetail.lastSendTime = GlobalClass.getCurrentDateTimeUTC();
            buzzDetails.add(buzzDetail);
        }
        // An unchecked repeat box means IsRepeat is true, so this branch records the repeating
        // event.
        if (!chkIsRepeat.isChecked()) {
            AppController.getInstance().trackEvent(EventScreenName, "Repetition Place buzz", "User save Repeat place buzz");
        } else {
            AppController.getInstance().trackEvent(EventScreenName, "One time Place buzz", "User save place buzz for one time only.");
        }
        //Call API to save place buzz.
        SetLocationBuzz(buzzDetails);
    }

    /**
     * Posts all details with the current BuzzerId as one form field. On a response code of 1 it
     * rebuilds the local queue from the server's reply, flags the map for refresh, starts the
     * place alarm manager and returns to MainActivity. Any other reply keeps the user on this
     * screen with the input intact.
     */
    private void SetLocationBuzz(final ArrayList<BuzzDetail> buzzDetails) {
        pDialog.setMessage("Saving ...");
        showDialog();
        String tag_string_req = "req_buzz";
        LocationBuzzesDetail locationBuzzesDetail = new LocationBuzzesDetail();
        locationBuzzesDetail.buzzerIds = BuzzerId;
        locationBuzzesDetail.buzzDetails = buzzDetails;
        Gson gson = new Gson();
        // Gson turns the wrapper into the JSON text that getParams sends as the locationBuzzes
        // field.
        String json = gson.toJson(locationBuzzesDetail);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_BUZZERSAVELOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be a JSON object with an integer "response"; a missing key or
                    // malformed JSON ends in the catch below.
                    JSONObject jObj = new JSONObject(response);
                    int responseCode = jObj.getInt("response");
                    if (responseCode == 1) {
                        JSONArray jArray = jObj.getJSONArray("buzzDetails");
                        List<LocationBuzzQueue> locationBuzzQueues = new ArrayList<LocationBuzzQueue>();
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                LocationBuzzQueue p = new LocationBuzzQueue();
                                p.BuzzerId = jobject.getInt("BuzzerId");
                                p.ContactUserID = jobject.getInt("ContactUserid");
                                p.ContactName = jobject.getString("ContactName");
                                p.ContactNumber = jobject.getString("ContactNumber");
                                p.ContactPhoto = jobject.getString("ContactPhoto");
                                // The name from the server is replaced by the name found in the
                                // phone's contacts for the same number.
                                p.ContactName = GlobalClass.getContactName(getApplicationContext(), p.ContactNumber);
                                p.GivenPlaceName = jobject.getString("GivenPlaceName");
                                p.PlaceName = jobject.getString("placeName");
                                p.PlaceAddress = jobject.getString("placeAddress");
                                p.Latitude = Double.parseDouble(jobject.getString("latitiude"));
                                p.Longitude = Double.parseDouble(jobject.getString("longitude"));
                                p.isRepeat = jobject.getBoolean("isRepeat");
                                // The server may send the literal text "null" for no window; that
                                // is stored as an empty string, the same as no window set here.
                                p.repeatDays = (jobject.getString("repeatDays").equals("null") ? "" : jobject.getString("repeatDays"));
                                String strdate = jobject.getString("lastSendTime");
                                // lastSendTime arrives in UTC and is stored in local time.
                                p.lastSendTime = GlobalClass.ConvertUTCDateTimeToLocalFromString(strdate);
                                p.IsNeedToUpdateWhenNoLocation = false;
                                locationBuzzQueues.add(p);
                            }
                        }
                        // Old rows for this BuzzerId are deleted before the new ones are inserted,
                        // so an edit replaces its queue entries and does not duplicate them.
                        db.deleteLocationBuzzesByBuzzerId(BuzzerId);
                        db.AddLocationBuzzQueueHistory(locationBuzzQueues);
                        // Every detail has the same placeName, so the first one is enough for the
                        // toast.
                        String PlaceName = buzzDetails.get(0).placeName;
                        final SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
                        // Read elsewhere as a signal that the map must reload the saved places.
                        editor.putBoolean("IsMapNeedToRefresh", true);
                        editor.commit();
                        String message = "Place Buzz at " + PlaceName + " is set.";
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        GlobalClass.startPlaceAlarmManager(LocationSaveActivity.this);
                        hideDialog();
                        Intent intent = new Intent(LocationSaveActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        hideDialog();
                        Toast.makeText(getApplicationContext(), getString(R.string.apidown), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                    Toast.makeText(getApplicationContext(), getString(R.string.apidown), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP errors go to the shared handler; the screen stays open with its
            // input.
            @Override
            public void onErrorResponse(VolleyError error) {
                GlobalClass.HandleError(LocationSaveActivity.this, error);
                hideDialog();
            }
        }) {

            // Sent as form fields: a fixed tag and the JSON text built above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "locationbuzz");
                params.put("locationBuzzes", json);
                return params;
            }

        };
        // A timeout of 0 and no retries, so Volley sends the save only once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * On Android M and later without READ_CONTACTS, this either shows the settings rationale
     * (after a "never ask again" denial) or asks at runtime with the plain contact code. With the
     * permission, or before Android M, it syncs at once without refilling tokens.
     */
    public void RefreshContactWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // A missing key counts as true, meaning the runtime dialog can still be shown.
            boolean isPermissionGranted = AppController.getInstance().getSharedVariable()
                    .getBoolean("ContactReqPermissionGranted", true);
            if (!isPermissionGranted) {
                showMessageOKCancel(getString(R.string.rationalcontact),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().trackEvent(EventScreenName, "Allow on Contact Permission sticky dialog", "Allow on Contact Permission sticky dialog");
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, SETTING_PERMISSIONS_Contact);
                            }
                        });
            } else
                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            RefreshContactsFromServer(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, is ignored. Each request code
        // handles a grant by continuing its own work, a denial with "never ask again" by storing a
        // flag that later routes to app settings, and a plain denial by showing an explanation
        // that can ask again.
        if (grantResults.length > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //get the phone contact details.
                        RefreshContactsFromServer(false);
                        AppController.getInstance().trackEvent(EventScreenName, "Granted Contact read Permission", "Granted Contact read Permission");
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // shouldShowRequestPermissionRationale returning false after a denial
                        // means "never ask again" was chosen, so storing false sends later
                        // attempts to the settings screen.
                        boolean showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS);
                        if (!showRationale) {
                            final SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
                            editor.putBoolean("ContactReqPermissionGranted", false);
                            editor.commit();
                            AppController.getInstance().trackEvent(EventScreenName, "Never ask clicked on Contact Permission", "Never ask clicked on Contact Permission");
                        } else {
                            showContactReadAlert();
                            AppController.getInstance().trackEvent(EventScreenName, "Simply denied on Contact Permission", "Simply denied on Contact Permission");
                        }
                    }
                }
                // Same handling as above, except that a grant also refills the recipient tokens
                // once the sync finishes.
                if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS_LOAD) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //get the phone contact details.
                        RefreshContactsFromServer(true);
                        AppController.getInstance().trackEvent(EventScreenName, "Granted Contact read Permission", "Granted Contact read Permission");
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS);
                        if (!showRationale) {
                            final SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
                            editor.putBoolean("ContactReqPermissionGranted", false);
                            editor.commit();
                            AppController.getInstance().trackEvent(EventScreenName, "Never ask clicked on Contact Permission", "Never ask clicked on Contact Permission");
                        } else {
                            showContactReadAlert();
                            AppController.getInstance().trackEvent(EventScreenName, "Simply denied on Contact Permission", "Simply denied on Contact Permission");
                        }
                    }
                }
                if (requestCode == PERMISSIONS_REQUEST_SEND_SMS) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Runs the whole save again, checks included, now that SMS sending is
                        // allowed.
                        SaveButtonClick();
                        AppController.getInstance().trackEvent(EventScreenName, "Granted on SMS Permission", "Granted on SMS Permission");
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.SEND_SMS);
                        if (!showRationale) {
                            AppController.getInstance().trackEvent(EventScreenName, "Never ask clicked on SMS Permission", "Never ask clicked on SMS Permission");
                            final SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
                            editor.putBoolean("SMSReqPermissionGranted", false);
                            editor.commit();
                        } else {
                            AppController.getInstance().trackEvent(EventScreenName, "Simply denied on SMS Permission", "Simply denied on SMS Permission");
                            showSMSAlert();
                        }
                    }
                }
            }
        }
    }

    /**
     * Explains why contacts are needed. "Give permission" asks again using the plain contact code,
     * so a grant from here syncs but does not refill tokens.
     */
    private void showContactReadAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rationalcontact)
                .setPositiveButton(R.string.rationalGivePermission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                        }
                        AppController.getInstance().trackEvent(EventScreenName, "Give Permission on Contact Permission Explanation", "Click on Give Permission on Contact Permission Explanation");
                    }
                })
                .setNegativeButton(R.string.rationalSkip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                        AppController.getInstance().trackEvent(EventScreenName, "Click on SKIP on Contact Permission Explanation", "Click on SKIP on Contact Permission Explanation");
                    }
                });
        builder.create().show();
    }

    /**
     * Explains why SMS is needed. "Give permission" asks again with the SMS code, whose grant runs
     * SaveButtonClick again.
     */
    private void showSMSAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rationalSMS)
                .setPositiveButton(R.string.rationalGivePermission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, PERMISSIONS_REQUEST_SEND_SMS);
                        }
                        AppController.getInstance().trackEvent(EventScreenName, "Give Permission on SMS Permission Explanation", "Give Permission on SMS Permission Explanation");
                    }
                })
                .setNegativeButton(R.string.rationalSkip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                        AppController.getInstance().trackEvent(EventScreenName, "Click on SKIP on SMS Permission Explanation", "Click on SKIP on SMS Permission Explanation");
                    }
                });
        builder.create().show();
    }

    /*Syncs phone contacts with the server and reloads the contact list.*/
    public void RefreshContactsFromServer(final boolean isAutoComplete) {
        // The device contacts are read on the calling thread, then sent with the user id. The
        // reply replaces PhoneContactlist, the db contacts and the box adapter; when
        // isAutoComplete is true, recipient tokens are refilled afterwards.
        final Context ctx = getApplicationContext();
        pDialog.setMessage("Setting up contacts...");
        showDialog();
        String tag_string_req = "req_contactSync";
        ContactSyncDetail contactSyncDetail = new ContactSyncDetail();
        String userid = db.getUserDetails().get("userid");
        String userCountryCode = db.getUserDetails().get("countrycode");
        contactSyncDetail.userid = userid;
        contactSyncDetail.phoneContactList = getAllPhoneContacts(userid, userCountryCode);
        Gson gson = new Gson();
        String json = gson.toJson(contactSyncDetail);
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_CONTACTSYNC,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // A screen destroyed meanwhile, e.g. rotated, has let go of its contact box.
                        if (isDestroyed()) return;
                        // Becomes true if any returned contact has the app installed; it is stored
                        // as IsAnyContact.
                        boolean isAnyContact = false;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            int responseCode = jObj.getInt("response");
                            if (responseCode == 1) {
                                JSONArray jArray = jObj.getJSONArray("phoneContactList");
                                List<UserContactInfo> userContacts = new ArrayList<UserContactInfo>();
                                // The list is cleared before parsing. A JSONException partway
                                // through leaves it holding only the entries read so far, while
                                // the db keeps its old rows.
                                PhoneContactlist.clear();
                                if (jArray != null) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        UserContactInfo p = new UserContactInfo();
                                        JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                        p.UserId = jobject.getInt("UserId");
                                        p.ContactUserId = jobject.getInt("ContactUserId");
                                        p.ContactName = jobject.getString("ContactName");
                                        p.ContactNumber = jobject.getString("ContactNumber");
                                        p.ContactProfileImage = jobject.getString("ContactProfileImage");
                                        p.HasInstalled = jobject.getBoolean("HasInstalled");
                                        if (p.HasInstalled && !isAnyContact)
                                            isAnyContact = true;
                                        userContacts.add(p);
                                        UserContactLight userContactLight = CopyUserContact(p);
                                        PhoneContactlist.add(userContactLight);
                                    }
                                }
                                db.UpdateContacts(userContacts);
                                // A new adapter over the refilled list is attached, so the
                                // dropdown filters the synced contacts.
                                mAdapter = new ArrayAdapter<UserContactLight>(getApplicationContext(), R.layout.list_location_contact, PhoneContactlist);
                                mAutocompleteView.setAdapter(mAdapter);
                                // Tokens are refilled only after the db holds the synced contacts,
                                // because LoadContactWithPermission looks numbers up there.
                                if (isAutoComplete)
                                    LoadContactWithPermission();
                                GlobalClass.RefreshContactNameifUpdated(ctx);
                                final SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
                                editor.putBoolean("IsAnyContact", isAnyContact);
                                editor.commit();
                                hideDialog();
                            } else {
                                hideDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.apidown), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideDialog();
                            Toast.makeText(getApplicationContext(), getString(R.string.apidown), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                String errormsg;
                // No connection gives the connection toast; HTTP 400 to 404 and 500 to 503 give
                // the service-down toast. Any other error only hides the dialog, with no message.
                if (error instanceof NoConnectionError) {
                    errormsg = getString(R.string.errorConnection);
                    Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_LONG).show();
                } else if (error.networkResponse != null && ((error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 404) || (error.networkResponse.statusCode >= 500 && error.networkResponse.statusCode <= 503))) {
                    errormsg = getString(R.string.apidown);
                    Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_LONG).show();
                }
            }
        }) {

            // Sent as form fields: a fixed tag and the JSON with the user id and the phone contact
            // list.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "contactsync");
                params.put("contactDetail", json);
                return params;
            }

        };
        // A timeout of 0 and no retries, so the sync is sent only once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Copies the six fields one by one into a new UserContactLight, the type that the adapter and
     * the tokens use.
     */
    public UserContactLight CopyUserContact(UserContactInfo userContactInfo) {
        UserContactLight userContactLight = new UserContactLight();
        userContactLight.UserId = userContactInfo.UserId;
        userContactLight.ContactUserId = userContactInfo.ContactUserId;
        userContactLight.ContactName = userContactInfo.ContactName;
        userContactLight.ContactNumber = userContactInfo.ContactNumber;
        userContactLight.ContactProfileImage = userContactInfo.ContactProfileImage;
        userContactLight.HasInstalled = userContactInfo.HasInstalled;
        return userContactLight;
    }

    /**
     * Reads every phone number row from the device contacts, sorted by display name, and turns
     * each valid one into an E.164 number without the plus sign. It tags the user's id, a
     * ContactUserId of 0 and HasInstalled false, leaving the server to fill in the real values. A
     * contact with several numbers gives several entries.
     */
    public ArrayList<UserContactLight> getAllPhoneContacts(String myUserId, String CountryCode) {
        Log.d("START", "Getting all Contacts");
        PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        ArrayList<UserContactLight> arrContacts = new ArrayList<UserContactLight>();
        // The numeric country code is mapped to a region, for example "1" to "US", so numbers
        // without a country code are read as local to the user.
        String region = mPhoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(CountryCode));
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor cursor = getBaseContext().getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone._ID},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Rows that fail the app's validity check are skipped entirely.
            if (GlobalClass.isPhoneNumberValid(contactNumber)) {
                try {
                    // With region "US", "(202) 555-0100" formats to "+12025550100", and removing
                    // the plus below gives "12025550100". If parsing fails, the raw text
                    // continues, with any plus removed.
                    Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(contactNumber, region);
                    contactNumber = mPhoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                if (contactNumber.contains("+"))
                    contactNumber = contactNumber.replace("+", "");
                UserContactLight phoneContactInfo = new UserContactLight();
                // myUserId must be numeric; it is parsed again for each row.
                phoneContactInfo.UserId = Integer.parseInt(myUserId);
                phoneContactInfo.ContactUserId = 0;
                phoneContactInfo.ContactName = contactName;
                phoneContactInfo.ContactNumber = contactNumber;
                phoneContactInfo.ContactProfileImage = "";
                phoneContactInfo.HasInstalled = false;
                if (phoneContactInfo != null)
                    arrContacts.add(phoneContactInfo);
            }
            cursor.moveToNext();
        }
        cursor.close();
        Log.d("END", "Got all Contacts");
        return arrContacts;
    }

    /**
     * Cancel has no listener, so it only closes the dialog; only OK runs the given action.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LocationSaveActivity.this)
                .setMessage(message)
                .setPositiveButton(R.string.ExplainationOK, okListener)
                .setNegativeButton(R.string.ExplainationCancel, null)
                .create()
                .show();
    }

    /**
     * Rebuilds the ticked state from selecteddays each time it opens. Each tap updates the list
     * and the button label at once, so OK only closes the dialog.
     */
    protected void showSelectDaysDialog() {
        boolean[] checkedDays = new boolean[days.length];
        int count = days.length;
        for (int i = 0; i < count; i++)
            checkedDays[i] = selecteddays.contains(days[i]);
        DialogInterface.OnMultiChoiceClickListener daysDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked)
                    selecteddays.add(days[which]);
                else
                    selecteddays.remove(days[which]);
                onChangeSelectedDays();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Days");
        builder.setMultiChoiceItems(days, checkedDays, daysDialogListener);
        // Set the action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the first three letters of each day, each followed by a comma. Ticking Friday and then
     * Monday gives "Fri,Mon,", in tick order and with a trailing comma.
     */
    protected void onChangeSelectedDays() {
        StringBuilder stringBuilder = new StringBuilder();
        for (CharSequence day : selecteddays)
            stringBuilder.append(day.toString().substring(0, 3) + ",");
        btnselect_days.setText(stringBuilder.toString());
    }

    /**
     * Guarded, so a second call while the dialog is showing does nothing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Guarded, so calling it when the dialog is already hidden does nothing; every request
     * callback calls it on each of its exit paths.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Asks for confirmation first; only OK starts the delete request, passing both ids.
     */
    private void ShowDeleteDialog(String BuzzerIds, String LocationBuzzQueueIds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.strLocationDelete);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        DeleteBuzz(BuzzerIds, LocationBuzzQueueIds);
                        d.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Posts the BuzzerIds argument as the buzzerId form field. On a reply of 1 it removes the
     * local row by queue id and finishes. Unlike the save and sync requests, this one keeps
     * Volley's default retry policy.
     */
    private void DeleteBuzz(String BuzzerIds, final String LocationBuzzQueueIds) {
        pDialog.setMessage("Deleting ...");
        showDialog();
        String tag_string_req = "req_deleteLocations";
        Gson gson = new Gson();
        DeleteLocationBuzz deleteLocationBuzz = new DeleteLocationBuzz();
        deleteLocationBuzz.buzzerIds = BuzzerId;
        gson.toJson(deleteLocationBuzz);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_REQUESTDELETELOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The body is a number wrapped in double quotes. The quotes are removed before
                // parsing, and only 1 counts as success. Any other body is told as the service
                // being down.
                int responseCode;
                try {
                    responseCode = Integer.parseInt(response.replace("\"", ""));
                } catch (NumberFormatException e) {
                    hideDialog();
                    Toast.makeText(getApplicationContext(), getString(R.string.apidown), Toast.LENGTH_LONG).show();
                    return;
                }
                // Any other number only hides the dialog, with no message, and the screen stays
                // open.
                if (responseCode == 1) {
                    db.deleteLocationBuzzByLocationBuzzId(LocationBuzzQueueIds);
                    finish();
                }
                hideDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                GlobalClass.HandleError(LocationSaveActivity.this, error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "deletehistory");
                params.put("buzzerId", BuzzerIds);
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Called by TimeRangePickerDialog. Picking 9:05 to 17:30 stores "9,5,17,30" in RepeatDays and
     * shows "09:05 AM - 05:30 PM". The minutes stay unpadded, and InitializeControls can read that
     * form back.
     */
    @Override
    public void onTimeRangeSelected(int startHour, int startMin, int endHour, int endMin) {
        RepeatDays = startHour + "," + startMin + "," + endHour + "," + endMin;
        String startTime = startHour + ":" + startMin;
        String endTime = endHour + ":" + endMin;
        chkIsTimely.setChecked(true);
        layout_TimeSelection.setVisibility(View.VISIBLE);
        timeRangeSelectedTextView.setVisibility(View.VISIBLE);
        timeRangeSelectedTextView.setText(timeTo12HourFormat(startTime, endTime));
    }

    /**
     * Parses "H:mm" text such as "9:5" and formats it as "hh:mm a" in the default locale. If
     * parsing fails, the raw text is joined with " - ", for example "9:5 - 17:30".
     */
    private String timeTo12HourFormat(String startTime, String endTime) {
        String s;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            Date dateObjStart = sdf.parse(startTime);
            Date dateObjEnd = sdf.parse(endTime);
            s = new SimpleDateFormat("hh:mm a").format(dateObjStart) + " - " + new SimpleDateFormat("hh:mm a").format(dateObjEnd);
        } catch (final ParseException e) {
            e.printStackTrace();
            s = startTime + " - " + endTime;
        }
        return s;
    }

    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of whichever window the given view is attached to.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Background task that turns the first LatLng argument into an address with the GlobalClass
     * helper. On the UI thread it then stores the address in PlaceName, clears PlaceAddress, shows
     * the address and enables save, with no check for an empty result.
     */
    class AddressFromLocation extends AsyncTask<LatLng, Void, String> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(LatLng... latLngs) {
            LatLng latLng = latLngs[0];
            return GlobalClass.GetLocationAddressFromLatLong(LocationSaveActivity.this, latLng.latitude, latLng.longitude);
        }

        @Override
        protected void onPostExecute(String address) {
            PlaceName = address;
            PlaceAddress = "";
            btnsetLocationBuzz.setEnabled(true);
            btnsetLocationBuzz.setBackgroundResource(R.drawable.button_blue);
            txtPlaceName.setText(PlaceName);

        }
    }

}
