/*
 * Lets the user choose a location on a map, by dragging a single marker or picking a place
 * suggestion, then reopens LocationSaveActivity with the chosen coordinates and every other value
 * it received in its intent extras. onCreate reads the extras, requests the map, builds the API
 * client and sets up the buttons and search. When the map has loaded, the location permission is
 * checked. LoadData then shows a marker at the received coordinates, or asks Play services about
 * location settings and reads a fix. Latitude and Longitude are shared by most methods, and the
 * pair 0,0 is treated as "no location yet". googleMap and markerLocal stay null until the map and
 * the first marker exist, and both Save and back finish by starting the save screen.
 */
package ui.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.AppController;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.velsanor.buzzer.R;

import service.GPSTracker;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import utils.adapter.PlaceAutocompleteAdapter;
import utils.widget.ClearableAutoCompleteTextView;

/**
 * Implements the map-ready callback and the client callbacks itself, so the activity is the
 * listener passed to getMapAsync and to the GoogleApiClient builder.
 */
public class LocationEditActivity extends ActionBarActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the location-settings resolution dialog started in DisplayGPSPopup;
     * onActivityResult reads a fix and places the marker when it returns RESULT_OK.
     */
    static final int REQUEST_LOCATION = 1000;
    static final int REQUEST_SEARCHPLACE = 5;
    static final int GPS_LOC = 2;
    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
     */
    static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;
    /**
     * Request code for the app details settings screen opened from the snackbar; on return the
     * permission is checked again whatever result code that screen gives.
     */
    static final int REQUEST_ACCESS_FINE_LOCATION = 200;
    private static final String TAG = "LocationEditActivity";
    /**
     * Screen label attached to every analytics event and screen view sent from this activity.
     */
    static final String ScreenName = "Map Edit";
    /**
     * Passed to the place autocomplete adapter as its bounds argument.
     */
    private static final LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    GoogleApiClient googleApiClient;
    FloatingActionButton fab_SaveLocation;
    ImageButton btnChangeView;
    RelativeLayout layout_map;
    MapView mMapView;
    /**
     * Null until LoadMarker or moveToSearchPlace adds a marker; Save refuses to continue while it
     * is null.
     */
    Marker markerLocal = null;
    /**
     * Null until onMapReady; the marker-placing code relies on the map-loaded callback having run
     * before it.
     */
    private GoogleMap googleMap;
    private boolean isSatelliteView;
    /**
     * Captured in ConfigureGoogleMap before the view button can change anything, so leaving hybrid
     * view restores the map's starting type.
     */
    private int DEFAULT_MAP_TYPE;

    private ClearableAutoCompleteTextView mAutocompleteView;
    private TextView txtLocationTitle;
    private Button editSearchPlace;
    private PlaceAutocompleteAdapter mAdapter;
    private ImageView search_icon;

    String locationBuzzQueueId, BuzzerId, personUserId, contactName, contactNumber, contactPhoto, GivenPlaceName, PlaceName, PlaceAddress, RepeatDays;
    /**
     * Compared with 0 after unboxing; because Bundle.getDouble returns 0 for a missing key, an
     * absent location arrives as 0,0 and is treated as no location.
     */
    Double Latitude, Longitude;
    boolean IsRepeat, isFromContact = false;
    /**
     * Starts true but is overwritten whenever extras exist, and getBoolean yields false for a
     * missing key; back passes it on unchanged while Save always sends true.
     */
    boolean isLatLngChange = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationedit);
        layout_map = (RelativeLayout) findViewById(R.id.layout_map);
        mMapView = (MapView) findViewById(R.id.map);
        // MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate
        // before the map is requested; the other lifecycle methods below do the same.
        mMapView.onCreate(savedInstanceState);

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
            Latitude = bundle.getDouble("Latitude");
            Longitude = bundle.getDouble("Longitude");

            IsRepeat = bundle.getBoolean("isRepeat");
            RepeatDays = bundle.getString("repeatDays");
            isLatLngChange = bundle.getBoolean("isLatLngChange");
        }

        // Runs setup in a fixed order; the map request here is asynchronous and answers later in
        // onMapReady, while the remaining steps run at once.
        InitializeMap();
        ConfigureApiClient();
        InitializeControls();
        InitializeSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the resolution dialog shown by DisplayGPSPopup; any result other than
        // RESULT_OK leaves the map unchanged.
        if (requestCode == REQUEST_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                //If Result is ok then read GPS Location, Load Map
                GetLatLngFromGPS();
                LoadMarker();
            }
        }

        // Return from the app settings screen, which reports nothing about permissions, so the
        // permission is checked again and requested once more if still missing.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            // Below Android M permissions are granted at install time, so data loads straight
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    LoadData();
                }
            } else {
                LoadData();
            }
        }
    }

    /**
     * Stores the coordinates, then, when the map exists, moves the marker there and recentres.
     * Before the map is ready it sets isPlaceLocateNeed and requests the map again instead.
     */
    private void setCameraSelectedPlaceUsingLatLng(double lat, double lng) {
        Latitude = lat;
        Longitude = lng;
        LatLng newLatLng = new LatLng(lat, lng);

        if (googleMap != null) {
            markerLocal.setPosition(new LatLng(lat, lng));
            SetCameraPositionUsingMarker(markerLocal);
        } else {
            isPlaceLocateNeed = true;
            InitializeMap();
        }
        //Analytics
        AppController.getInstance().trackEvent(ScreenName, "Navigate to Place", "User has search place.");
    }

    boolean isPlaceLocateNeed = false;

    /**
     * Shows a one-time tutorial highlight over the search icon; the flag is written as soon as the
     * hint is shown, so it appears once unless the helpTutorial preferences are cleared.
     */
    private void ShowSearchHint() {
        SharedPreferences sharedPreferences = getSharedPreferences("helpTutorial", Context.MODE_PRIVATE);
        boolean isSearchPlaceShown = sharedPreferences.getBoolean("isSearchPlaceShown", false);

        if (!isSearchPlaceShown) {
            new MaterialShowcaseView.Builder(this).setTarget(search_icon)
                    .setContentTextColor(Color.argb(255, 253, 222, 50))
                    .setMaskColour(Color.argb(150, 0, 0, 0))
                    .setDismissText("GOT IT").setContentText("Search Place here")
                    .setDismissOnTouch(true).setDelay(500).show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isSearchPlaceShown", true);
            // commit writes synchronously, so the flag is stored before this method returns.
            editor.commit();
        }
    }

    private void InitializeSearch() {
        search_icon = (ImageView) findViewById(R.id.search_icon);

        mAutocompleteView = (ClearableAutoCompleteTextView)
                findViewById(R.id.editTextSearch);

        // Drop-down spans the screen width minus 10 pixels; on a 1080-pixel-wide display it is
        // 1070 pixels.
        mAutocompleteView.setDropDownWidth((getResources().getDisplayMetrics().widthPixels - 10));
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
        // The adapter receives googleApiClient as it is at this moment, which is why
        // ConfigureApiClient must run before this method; built the other way round it would get
        // null.
        mAdapter = new PlaceAutocompleteAdapter(this, android.R.layout.simple_list_item_1,
                googleApiClient, BOUNDS_GREATER_SYDNEY,
                null);
        mAutocompleteView.setAdapter(mAdapter);
        // Prefills the search box with the place name received in the extras.
        mAutocompleteView.setText(PlaceName);
    }

    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that
     * displays Place suggestions.
     * Gets the place id of the selected item and issues a request to the Places Geo Data API
     * to retrieve more details about the place.
     *
     * @see com.google.android.gms.location.places.GeoDataApi#getPlaceById(com.google.android.gms.common.api.GoogleApiClient,
     * String...)
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the adapter's current suggestions; the place id is turned into a
            // string for the lookup.
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);

            // The lookup is asynchronous; its answer arrives in mUpdatePlaceDetailsCallback, which
            // moves the map.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query that moves the map to the first
     * place result.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // A failed query leaves map and marker as they were, yet the buffer is still released
            // before returning.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());

                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            hideKeyboard(mAutocompleteView);
            moveToSearchPlace(place);

            // Released only after moveToSearchPlace has read the place, since Place objects taken
            // from a PlaceBuffer are backed by that buffer.
            places.release();
        }
    };

    /**
     * Wires the two buttons: Save hands the marker position to the save screen, and the view
     * button switches between hybrid and the starting map type.
     */
    private void InitializeControls() {
        btnChangeView = (ImageButton) findViewById(R.id.btnChangeView);
        fab_SaveLocation = (FloatingActionButton) findViewById(R.id.fab_SaveLocation);

        fab_SaveLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A marker exists only after received coordinates, a GPS fix or a chosen
                // suggestion has been placed.
                if (markerLocal != null) {
                    // The marker's current position, which drags and suggestions change, is copied
                    // into the fields, so the save screen gets where the pin is now rather than
                    // the coordinates received.
                    LatLng MarkerLocation = markerLocal.getPosition();
                    Latitude = MarkerLocation.latitude;
                    Longitude = MarkerLocation.longitude;

                    Intent intent = new Intent(LocationEditActivity.this, LocationSaveActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("LocationBuzzQueueId", locationBuzzQueueId);
                    bundle.putString("BuzzerId", BuzzerId);
                    bundle.putString("contactUserid", personUserId);
                    bundle.putString("contactName", contactName);
                    bundle.putString("contactNumber", contactNumber);
                    bundle.putString("contactPhoto", contactPhoto);
                    bundle.putString("GivenPlaceName", GivenPlaceName);
                    bundle.putString("PlaceName", PlaceName);
                    bundle.putString("PlaceAddress", PlaceAddress);
                    bundle.putDouble("Latitude", Latitude);
                    bundle.putDouble("Longitude", Longitude);
                    bundle.putBoolean("isRepeat", IsRepeat);
                    bundle.putString("repeatDays", RepeatDays);
                    // On this path lastSendTime is sent empty and isLatLngChange is forced to
                    // true.
                    bundle.putString("lastSendTime", "");
                    bundle.putBoolean("isLatLngChange", true);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    //Analytics
                    AppController.getInstance().trackEvent(ScreenName, "Save edited location", "User has clicked on Save from edit location");

                    // Finishing removes this screen, so going back from the save screen does not
                    // return to the map.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Search and select place first.", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the map is ready changes nothing.
                if (googleMap == null) return;
                // Each tap flips the flag: the first shows hybrid, the second restores
                // DEFAULT_MAP_TYPE, and so on.
                isSatelliteView = !isSatelliteView;
                if (isSatelliteView) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    googleMap.setMapType(DEFAULT_MAP_TYPE);
                }

                //Analytics
                AppController.getInstance().trackEvent(ScreenName, "Change Map View", "User has clicked Map View change.");
            }
        });
    }

    /**
     * Asks Play services whether the device settings satisfy a one-shot location request, then
     * reads a fix at once, shows the system dialog to change settings, or does nothing. Skipped
     * entirely when the client is null.
     */
    private void DisplayGPSPopup() {
        if (googleApiClient != null) {
            LocationRequest locationRequest = LocationRequest.create();
            // The preference defaults to true, so unless it was explicitly turned off the check
            // asks for balanced power accuracy rather than high accuracy.
            boolean isBatterySaveOn = AppController.getInstance().getSharedVariable().getBoolean("isBatterySaveOn", true);

            if (isBatterySaveOn) {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); //Battery Save On
            } else {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }

            // Intervals of 30 s and 5 s and a single update describe the request being checked;
            // here it is used only for the settings check.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            locationRequest.setNumUpdates(1);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // Marks location as required, which changes how the resolution dialog is presented.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            GetLatLngFromGPS();
                            LoadMarker();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(LocationEditActivity.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        // Settings cannot be changed from here, so no fix is read and the map
                        // stays without a new marker.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Fills Latitude and Longitude from the map's my-location fix, falling back to GPSTracker when
     * the map is missing, throws IllegalStateException or has no fix. If neither source has a
     * location, the fields keep their old values, so a caller starting from 0,0 still sees 0,0.
     */
    private void GetLatLngFromGPS() {
        Location mCurrentLocation = null;

        if (googleMap != null)
            try {
                mCurrentLocation = googleMap.getMyLocation();
            } catch (IllegalStateException ex) {
                mCurrentLocation = null;
                ex.printStackTrace();
            }

        if (mCurrentLocation == null) {
            GPSTracker gt = new GPSTracker(this);
            mCurrentLocation = gt.getGPSLocation();
        }

        if (mCurrentLocation != null) {
            Latitude = mCurrentLocation.getLatitude();
            Longitude = mCurrentLocation.getLongitude();
        }
    }

    /**
     * Same two-source lookup as GetLatLngFromGPS, but the fields are left alone: it moves
     * markerLocal, animates the camera to zoom 15 and returns the position, or null when no usable
     * fix is found.
     */
    private LatLng SetCameraPositionUsingGPS() {
        LatLng Pos = null;
        Location mCurrentLocation = null;

        if (googleMap != null)
            try {
                mCurrentLocation = googleMap.getMyLocation();
            } catch (IllegalStateException ex) {
                mCurrentLocation = null;
                ex.printStackTrace();
            }

        if (mCurrentLocation == null) {
            GPSTracker gt = new GPSTracker(this);
            mCurrentLocation = gt.getGPSLocation();
        }

        if (mCurrentLocation != null) {
            double lat = mCurrentLocation.getLatitude();
            double lng = mCurrentLocation.getLongitude();

            // Both coordinates must be non-zero here, stricter than LoadMarker's either-non-zero
            // test; a fix at latitude 0 and longitude 30 is skipped here but accepted there.
            if (lat != 0 && lng != 0) {
                Pos = new LatLng(lat, lng);
                markerLocal.setPosition(Pos);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(Pos, 15);
                // animateCamera glides to the position, unlike the instant moveCamera used
                // elsewhere.
                googleMap.animateCamera(cameraUpdate);
            }
        }

        return Pos;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // The action bar's up arrow takes the same path as the back button, so both hand the
            // current values to the save screen.
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {
        // Back opens the save screen rather than simply closing. Latitude and Longitude come from
        // the fields, which marker drags and chosen suggestions do not update, so only Save
        // carries the pin's current position.
        Intent intent = new Intent(LocationEditActivity.this, LocationSaveActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LocationBuzzQueueId", locationBuzzQueueId);
        bundle.putString("BuzzerId", BuzzerId);
        bundle.putString("contactUserid", personUserId);
        bundle.putString("contactName", contactName);
        bundle.putString("contactNumber", contactNumber);
        bundle.putString("contactPhoto", contactPhoto);
        bundle.putString("GivenPlaceName", GivenPlaceName);
        bundle.putString("PlaceName", PlaceName);
        bundle.putString("PlaceAddress", PlaceAddress);
        bundle.putDouble("Latitude", Latitude);
        bundle.putDouble("Longitude", Longitude);

        bundle.putBoolean("isRepeat", IsRepeat);
        bundle.putString("repeatDays", RepeatDays);
        bundle.putString("lastSendTime", "");
        // Unlike Save, the received isLatLngChange value is passed on unchanged.
        bundle.putBoolean("isLatLngChange", isLatLngChange);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        // Connected on every resume and disconnected on every pause, so the client is connected
        // while the screen is in the foreground, besides the connect made when it is first built.
        googleApiClient.connect();
        AppController.getInstance().trackScreenView(ScreenName);
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        googleApiClient.disconnect();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        googleApiClient.disconnect();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        ConfigureGoogleMap();
    }

    /**
     * Client connection events are not acted on, and requests made through the client do not wait
     * for onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * MapsInitializer errors are only logged; the map is requested regardless and answers through
     * onMapReady. This also runs again from setCameraSelectedPlaceUsingLatLng while the map is
     * still missing.
     */
    private void InitializeMap() {
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
    }

    private void ConfigureGoogleMap() {
        // Records the starting type before the view toggle can change it.
        DEFAULT_MAP_TYPE = googleMap.getMapType();
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The built-in toolbar, my-location button and compass are all turned off.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        // Location work starts only after the map has finished loading: on Android M and later
        // without permission the user is prompted and onRequestPermissionsResult continues;
        // otherwise LoadData runs at once.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @SuppressWarnings("ResourceType")
            @Override
            public void onMapLoaded() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        LoadData();
                    }
                } else {
                    LoadData();
                }
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker arg0) {

            }

            @Override
            public void onMarkerDragEnd(Marker arg0) {
                // After a drag the camera recentres on where the marker was dropped; the
                // coordinate fields are not changed here, because Save reads the marker itself.
                SetCameraPositionUsingMarker(arg0);
            }

            @Override
            public void onMarkerDragStart(Marker arg0) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as happens when the prompt is interrupted, is ignored.
        if (grantResults.length > 0 && requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoadData();
                AppController.getInstance().trackEvent(ScreenName, "Granted Location Permission", "Granted Location Permission");
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Should we show an explanation?
                boolean showRationale = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // After a denial, no rationale means the system will not show the prompt again, so
                // only the settings snackbar is offered; with a rationale an explanation dialog
                // can ask once more.
                if (!showRationale) {
                    showLocationSnackBar();
                    // Without permission a marker is still shown for received coordinates; with
                    // 0,0 the map stays empty, since this check keeps LoadMarker from trying GPS.
                    if (Latitude != 0 || Longitude != 0) {
                        LoadMarker();
                    }
                    AppController.getInstance().trackEvent(ScreenName, "Never ask clicked on Location Permission", "Never ask clicked on Location Permission");
                } else {
                    showLocationReadAlert();
                    AppController.getInstance().trackEvent(ScreenName, "Simply denied on Location Permission", "Simply denied on Location Permission");
                }
            }
        }
    }

    /**
     * Explains why location is needed: the positive button asks again and leads back to
     * onRequestPermissionsResult, and the negative one falls back to the snackbar and any received
     * coordinates.
     */
    private void showLocationReadAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rationallocation)
                .setPositiveButton(R.string.rationalGivePermission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // This dialog is reached only when a rationale is shown, which needs
                        // Android M or later, so this check always passes here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        }

                        AppController.getInstance().trackEvent(ScreenName, "Give Permission on Location Permission Explanation", "Click on Give Permission on Location Permission Explanation");
                    }
                })
                .setNegativeButton(R.string.rationalSkip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        showLocationSnackBar();
                        if (Latitude != 0 || Longitude != 0) {
                            LoadMarker();
                        }
                        AppController.getInstance().trackEvent(ScreenName, "Click on SKIP on Location Permission Explanation", "Click on SKIP on Location Permission Explanation");
                    }
                });
        builder.create().show();
    }

    /**
     * Offers a shortcut to this app's system settings page; the round trip ends in
     * onActivityResult with REQUEST_ACCESS_FINE_LOCATION.
     */
    private void showLocationSnackBar() {
        Snackbar snackbar = Snackbar.make(layout_map, R.string.snackbarlocation, Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.snackbarallow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Analytics
                AppController.getInstance().trackEvent(ScreenName, "Clicked on allow in SnackBar", "Clicked on allow in SnackBar");

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI built from this app's package name selects its own details page.
                Uri uri = Uri.fromParts("package", LocationEditActivity.this.getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_ACCESS_FINE_LOCATION);
            }
        });
        snackbar.show();
    }

    /**
     * With received coordinates of 0,0 the settings check runs and may read a GPS fix; otherwise
     * the received location is shown directly, so extras of 10.5 and 20.25 skip GPS entirely.
     */
    private void LoadData() {
        if (Latitude == 0 && Longitude == 0) {
            DisplayGPSPopup();
        } else {
            LoadMarker();
        }
    }

    /**
     * Places the draggable marker at Latitude and Longitude, first trying one GPS read when they
     * are 0,0. The map is cleared before adding, so each call leaves exactly one marker, with its
     * icon chosen by IsRepeat.
     */
    private void LoadMarker() {
        if (Latitude == 0 && Longitude == 0) {
            GetLatLngFromGPS();
            // Only retry once a location has been obtained, otherwise this would recurse forever
            if (Latitude != 0 || Longitude != 0) {
                LoadMarker();
            }
        } else {
            LatLng ll = new LatLng(Latitude, Longitude);

            googleMap.clear();
            markerLocal = googleMap.addMarker(new MarkerOptions().position(ll).draggable(true));

            if (!IsRepeat)
                markerLocal.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_place_button));
            else
                markerLocal.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_placerepeat));

            // moveCamera jumps without animation to zoom 15 on the new marker.
            SetCameraPositionUsingMarker(markerLocal);
        }
    }

    /**
     * Builds the client once, with location services and the Places API, and connects at once; the
     * null check stops a second call from replacing an existing client.
     */
    private void ConfigureApiClient() {

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        }
    }

    /**
     * Recentres instantly at zoom 15 on the given marker's position; the default snippet always
     * goes on markerLocal, whichever marker is passed.
     */
    private void SetCameraPositionUsingMarker(Marker marker) {
        LatLng latLngMarker = marker.getPosition();
        markerLocal.setSnippet(getString(R.string.markerDefaultSubText));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngMarker, 15);
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * Moves pin and camera to a chosen suggestion: an existing marker is reused; otherwise the map
     * is cleared and a new draggable marker with the IsRepeat icon is added, as LoadMarker does.
     * The coordinate and place-name fields are not updated here.
     */
    private void moveToSearchPlace(Place gotPlace) {
        gotPlace.getName();
        gotPlace.getAddress();
        gotPlace.getId();
        LatLng place = gotPlace.getLatLng();

        if (markerLocal != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(place, 15);
            googleMap.moveCamera(update);
            markerLocal.setPosition(place);
        } else {
            googleMap.clear();
            markerLocal = googleMap.addMarker(new MarkerOptions().position(place).draggable(true));

            if (!IsRepeat)
                markerLocal.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_place_button));
            else
                markerLocal.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_placerepeat));

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(place, 15);
            googleMap.moveCamera(update);
            markerLocal.setPosition(place);
        }
    }

    /**
     * reset true brings the search icon back and hides the keyboard; false hides the icon and asks
     * for the keyboard on the search field.
     */
    protected void toggleSearch(boolean reset) {
        if (reset) {
            // hide search
            search_icon.setVisibility(View.VISIBLE);
            // hide the soft keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);
        } else {
            // show the search field
            search_icon.setVisibility(View.GONE);
            // show the soft keyboard for the edit text
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mAutocompleteView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void hideKeyboard(View view) {
        // Uses the view's window token, so the keyboard closes only if the view is attached to a
        // window.
        InputMethodManager in = (InputMethodManager) view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Animates a drop-and-bounce by moving the marker's vertical anchor from 6 down to 1 over 1000
     * ms, redrawn every 15 ms through a Handler on the calling thread's looper.
     */
    private void dropPinEffect(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1000;

        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t runs from 1 down to 0: at elapsed 0 the interpolation is 0, so t is 1 and the
                // anchor is 1 + 5 = 6, lifting the icon five heights above its point; at 1000 ms
                // the interpolation is 1, t is 0 and the anchor rests at 1. The max keeps t from
                // going negative.
                float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / duration), 0);
                marker.setAnchor(0.5f, 1 + 5 * t);

                // Once t reaches 0 nothing is posted again, which ends the animation.
                if (t > 0.0) {
                    // Post again 15ms later.
                    handler.postDelayed(this, 15);
                }
            }
        });
    }

    /**
     * getInfoWindow replaces the whole info window with a custom view; getInfoContents is
     * consulted only when getInfoWindow returns null.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyInfoWindowAdapter() {
            // Inflated once with no parent and reused for every marker, so render must reset each
            // field it fills.
            myContentsView = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, myContentsView);
            return myContentsView;
        }

        private void render(Marker marker, View view) {
            TextView tvTitle = ((TextView) view.findViewById(R.id.txtTitle));
            TextView txtMarkerPlaceName = ((TextView) view.findViewById(R.id.txtMarkerPlaceName));
            ImageView ImgUser = ((ImageView) view.findViewById(R.id.ImgUser));
            ImgUser.setVisibility(View.GONE);

            String data = marker.getTitle();
            // The title is split on semicolons: "Office" fills only the title and hides the
            // place-name line, while "Office;Lobby" puts "Office" in the title and "Lobby" in the
            // place-name line; any parts after the second are ignored.
            String[] dataString = data.split(";");

            if (dataString.length == 1) {
                tvTitle.setText(dataString[0]);
                txtMarkerPlaceName.setVisibility(View.GONE);
                txtMarkerPlaceName.setText("");
            } else {
                tvTitle.setText(dataString[0]);
                txtMarkerPlaceName.setVisibility(View.VISIBLE);
                txtMarkerPlaceName.setText(dataString[1]);
            }

            TextView tvSnippet = ((TextView) view.findViewById(R.id.txtMarkerAddress));
            // The snippet, set by SetCameraPositionUsingMarker, is shown in the address field.
            tvSnippet.setText(marker.getSnippet());
        }
    }

}
