/*
 * Runs the map tab: a MapView whose GoogleMap shows one draggable marker for each stored location
 * row from SQLiteHandler, a place search box, a sliding list of the same rows, and a single new
 * pin that the user drops and then opens in LocationSaveActivity. onCreateView wires the views,
 * the GoogleApiClient and the MainActivity listeners. onMapReady configures the map, and
 * onMapLoaded either redraws the stored rows or first syncs them from the server, then asks for
 * location permission and settings before moving the camera. The fields locationBuzzes,
 * allMarkers, markerLocal, isMarkerAdded and workingLocationBuzz are shared state:
 * LoadAllPreviousLocations resets them, and the click, drag and search handlers read them. Each
 * route that starts the save screen starts it for a result and then finishes the host activity.
 */
package ui.tab;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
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
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.GPSTracker;

import ui.MainActivity;
import ui.location.LocationSaveActivity;

import utils.SQLiteHandler;
import utils.adapter.LocationMapListAdapter;
import utils.adapter.PlaceAutocompleteAdapter;
import utils.object.LocationBuzz;
import utils.object.LocationBuzzQueue;

/**
 * A simple {@link Fragment} subclass.
 */
public class TabMap extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationSource, LocationListener {

    // Tag Related Declaration
    static final String ScreenName = "Map";
    /**
     * The request code for the save screen.
     */
    static final int EDIT_LOCATION_BUZZ_REQUEST = 1;
    private static final String TAG = "TabMap";

    /**
     * Request code that LoadMapAndLocate and the rationale dialog pass to requestPermissions;
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;

    // User Control Declaration
    private ImageButton btnMyLocation, btnChangeView, btnFavorite;
    private FloatingActionButton fab_addLocation;
    private LinearLayout layout_allBuzzImage, layout_AllLocation;
    private RelativeLayout container_map;
    private Button editSearchPlace, btnShowAll;

    private ListView listAllLocations;
    private LocationMapListAdapter listAdapter;
    private ProgressDialog pDialog;

    // Data Member
    private int DEFAULT_MAP_TYPE;
    /**
     * Maps each marker drawn from a stored row to that row's object, so info-window clicks, drags
     * and list taps can find the row behind a marker. The new pin held in markerLocal is never put
     * here.
     */
    private HashMap<Marker, LocationBuzz> allMarkers;

    /**
     * True while the single new pin is on the map, which stops addMarkerOnMap from adding a second
     * one. LoadAllPreviousLocations sets it back to false when it clears the map.
     */
    private boolean isMarkerAdded = false;
    /**
     * Rows last read from the database. The list adapter, the marker loop, the camera bounds and
     * the first-time checks all share this list. onDestroy sets it to null.
     */
    private List<LocationBuzz> locationBuzzes = new ArrayList<>();

    // Toolbar Searching Controls Declaration
    private ImageView search_icon, close_icon;
    private TextView txtLocationTitle;
    private AutoCompleteTextView mAutocompleteView;
    SearchView searchView;

    /**
     * isListShown records whether the bottom panel is open, and btnShowAll flips it after choosing
     * the up or down animation. isSatelliteView switches between hybrid and the map type captured
     * when the map was configured.
     */
    private boolean isListShown = false, isSatelliteView;
    /**
     * Set by the my-location button, or when no provider is on and there are no rows.
     * NavigateWithPermission then centres once on the user's fix and clears it.
     */
    boolean isMyLocationRequested = false;

    /**
     * Created in InitializeActivityControl, so it is null until that runs. The MainActivity
     * refresh listener, the server sync and the delete path use it later.
     */
    SQLiteHandler db;
    /**
     * Set from MainActivity's edit-refresh callback; only its contact fields are copied into
     * workingLocationBuzz.
     */
    LocationBuzzQueue editedLocationBuzz = null;
    /**
     * The location being created or edited. New pins, drags, searches and geocoding write
     * coordinates and place names into it, and navigatetoLocationSave sends its fields to the save
     * screen. A tap on a list row replaces it with that row's object.
     */
    LocationBuzz workingLocationBuzz;
    // MapView Declation
    MapView mMapView;
    /**
     * Null until onMapReady. Lifecycle methods check it; handlers that only run after the map has
     * loaded use it directly.
     */
    private GoogleMap googleMap;

    // Supported Google Controls
    private PlaceAutocompleteAdapter mAdapter;

    // Supported Controls Declration
    SharedPreferences helpTutorial;
    /**
     * Application-wide preferences from AppController. They hold the unread notification count,
     * the battery-saving flag, the app open count and the rating and first-time flags read here.
     */
    SharedPreferences userPreference;
    static boolean isSearchHintShown = false;
    /**
     * Assigned in onCreateOptionsMenu. The change-icon listener checks it for null because that
     * callback can arrive before the menu is inflated.
     */
    MenuItem menuItemNotif;
    Menu optionMenu;
    /**
     * Root layout of the hosting activity, looked up on the activity rather than on this tab's
     * view. It is passed to GlobalClass.ResizeView whenever the action bar is shown or hidden.
     */
    LinearLayout layout_main;


    /**
     * Serves both the location settings check and the Places lookups. It is built once in
     * ConfigureApiClient, reconnected in onResume when a location permission is held, and
     * disconnected in onPause and onDestroy.
     */
    GoogleApiClient googleApiClient;

    /**
     * Listener the map hands in through the LocationSource activate and deactivate pair.
     * onLocationChanged forwards fixes to it only while it is set.
     */
    private OnLocationChangedListener mMapLocationListener = null;

    /**
     * Inflates the tab, restores the MapView from its own nested bundle, and sets up state in a
     * fixed order. The API client is built before InitializeSearch because the Places adapter
     * takes it. InitializeActivityControl creates db and locationBuzzes before InitializeMap
     * starts the asynchronous map load, whose callbacks read them. The method then registers five
     * callbacks with MainActivity, for editing, first-use notification, refresh after removal,
     * location results and the notification icon.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.tab_map, container, false);

        // Without this the fragment never receives onCreateOptionsMenu, and the notification bell
        // is never set up.
        setHasOptionsMenu(true);

        // Create the shared preferences for Tutorial and user preference
        helpTutorial = getActivity().getSharedPreferences("helpTutorial", Context.MODE_PRIVATE);
        userPreference = AppController.getInstance().getSharedVariable();

        container_map = (RelativeLayout) v.findViewById(R.id.container_map);

        // onSaveInstanceState keeps the MapView's state in its own bundle under this key. On first
        // creation there is no saved state, so null is passed.
        Bundle mapViewSaveState = (savedInstanceState != null) ? savedInstanceState.getBundle("mapViewSaveState") : null;

        // Load Map View
        mMapView = (MapView) v.findViewById(R.id.map);
        // MapView needs its lifecycle forwarded by hand. onResume, onPause, onDestroy, onLowMemory
        // and onSaveInstanceState below do the rest of that forwarding.
        mMapView.onCreate(mapViewSaveState);


        // Initialize workingLocationBuzz
        workingLocationBuzz = new LocationBuzz();

        // Load Pin pointer
        allMarkers = new HashMap<>();


        // Must run before InitializeSearch so the Places adapter receives a non-null client.
        ConfigureApiClient();
        InitializeActionBar();
        InitializeSearch(v);
        // Creates db and loads locationBuzzes; the listeners registered below and the map
        // callbacks depend on both.
        InitializeActivityControl(v);
        InitializeMap();


        ((MainActivity) getActivity()).setFragmentRefreshMapEditListener(new MainActivity.FragmentRefreshMapEditListener() {
            @Override
            public void onRefreshMapForEdit(LocationBuzzQueue locBuzzQueue) {
                // Stores the queued item being edited and copies its contact onto
                // workingLocationBuzz, so a later new pin carries that contact.
                editedLocationBuzz = locBuzzQueue;
                isNeededtoFocusEditableMarker = true;
                // ContactUserID is an int on the queued item and a String on LocationBuzz, hence
                // the conversion.
                workingLocationBuzz.ContactUserID = String.valueOf(editedLocationBuzz.ContactUserID);
                workingLocationBuzz.ContactName = editedLocationBuzz.ContactName;
                workingLocationBuzz.ContactNumber = editedLocationBuzz.ContactNumber;
                workingLocationBuzz.ContactPhoto = editedLocationBuzz.ContactPhoto;
            }
        });


        /*
         * Get Notified for Location Needed
         */
        ((MainActivity) getActivity()).setFragmentNotifyMapListener(new MainActivity.FragmentNotifyMapListener() {
            @Override
            public void onMapNotify() {
                // With neither GPS nor network location on and no stored rows, the user goes
                // straight to the save screen with empty fields. With location on and no rows, the
                // first-time flow drops a pin at the user's fix instead. When rows exist, neither
                // branch does anything.
                if (!GlobalClass.isGPSorNetworkEnabled(getActivity().getApplicationContext())) {
                    if (locationBuzzes != null && locationBuzzes.size() == 0) {
                        navigatetoLocationSaveWithNoLocation();
                    }
                } else {
                    if (locationBuzzes != null && locationBuzzes.size() == 0) {
                        ShowFirstTimeCreatebuzz();
                    }
                }
            }
        });


        /**
         * Refresh map and Location Buzzes in List
         */
        ((MainActivity) getActivity()).setFragmentRefreshMapListener(new MainActivity.FragmentRefreshMapListener() {
            @Override
            public void onMapRefresh(String locationBuzzQueueIds) {
                // Removes the rows named by the id string that MainActivity passes, rebuilds the
                // list and markers from what remains, then shows either the list or the empty
                // image to match.
                db.deleteLocationBuzzByLocationBuzzId(locationBuzzQueueIds);
                LoadAllPreviousLocations();

                if (locationBuzzes.size() > 0) {
                    listAllLocations.setVisibility(View.VISIBLE);
                    layout_allBuzzImage.setVisibility(View.GONE);
                } else {
                    layout_allBuzzImage.setVisibility(View.VISIBLE);
                    listAllLocations.setVisibility(View.GONE);
                }

            }
        });

        /**
         * Navigate to my Location
         */
        ((MainActivity) getActivity()).setFragmentNotifyMapToGoOnLocationListener(new MainActivity.FragmentNotifyMapToGoOnLocationListener() {
            @Override
            public void GoMyLocation(int resultCode) {
                Context c = getActivity();
                // On RESULT_OK from the settings dialog the flow continues only if a provider is
                // now actually on; otherwise nothing happens. Any other result takes the
                // no-location path, which only frames stored rows.
                if (resultCode == getActivity().RESULT_OK) {
                    if (GlobalClass.isGPSorNetworkEnabled(getActivity().getApplicationContext())) {
                        // Handle Specific thing when GPS needed
                        NavigateWithPermission();
                    }
                } else {
                    // Handle Specific thing with NO GPS needed
                    NavigateWithoutPermission();
                }
            }
        });


        //Notify the mapfragment and get active on noyification bell

        ((MainActivity) getActivity()).setFragmentNotifyMapToChangeIconListener(new MainActivity.FragmentNotifyMapToChangeIconListener() {
            @Override
            public void ChangeIcon() {
                // Null until the options menu has been inflated; once it exists, the bell is shown
                // with its active icon.
                if (menuItemNotif != null) {
                    menuItemNotif.setVisible(true);
                    menuItemNotif.setIcon(R.mipmap.ic_notifications_white_24dp);
                }
            }
        });
        return v;
    }

    /**
     * Turns the blue my-location dot back on and reconnects the API client only when fine or
     * coarse location is granted. When the map exists but neither permission is granted, the
     * method returns early and skips the screen-view tracking call. super.onResume runs exactly
     * once on every path.
     */
    @Override
    public void onResume() {
        mMapView.onResume();
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                googleApiClient.connect();
            } else {
                super.onResume();
                return;
            }
        }
        // ENABLED TRACKING ON APP
        AppController.getInstance().trackScreenView(ScreenName);

        super.onResume();
    }

    /**
     * Mirrors onResume: the dot is switched off and the client disconnected only when a permission
     * is held. super.onPause runs exactly once on every path.
     */
    @Override
    public void onPause() {
        mMapView.onPause();
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(false);
                if (googleApiClient != null && googleApiClient.isConnected())
                    googleApiClient.disconnect();
            } else {
                super.onPause();
                return;
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {


        // The client is disconnected before the MapView is destroyed; then the marker map and the
        // row list are dropped by setting them to null.
        if (googleApiClient != null && googleApiClient.isConnected())
            googleApiClient.disconnect();

        mMapView.onDestroy();
        allMarkers = null;
        locationBuzzes = null;
        super.onDestroy();


    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // outState is copied into a fresh bundle for the MapView to write into. That bundle is
        // then nested under mapViewSaveState, the key onCreateView reads back.
        Bundle mapViewSaveState = new Bundle(outState);
        mMapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }


    /**
     * Option Menu in ActionBar
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_map, menu);


        //initialize notification icon
        menuItemNotif = menu.findItem(R.id.action_notification);
        // The bell shows only when the stored unread count is positive. A missing key counts as
        // zero and hides it.
        int unreadNotificationCount = userPreference.getInt("unreadNotificationCount", 0);
        if (unreadNotificationCount > 0) {
            menuItemNotif.setVisible(true);
            menuItemNotif.setIcon(R.mipmap.ic_notifications_white_24dp);
        } else {
            menuItemNotif.setVisible(false);
            menuItemNotif.setIcon(R.mipmap.ic_notifications_simple);
        }

        // Keep a reference to the menu
        optionMenu = menu;
    }


    /**
     * Google Map Control
     */

    @Override
    public void onMapReady(GoogleMap map) {
        // Kept for every later map call. ConfigureGoogleMap registers onMapLoaded, which drives
        // the first data load.
        googleMap = map;
        ConfigureGoogleMap();
    }

    /**
     * Called when the map has finished loading.
     */
    @Override
    public void onMapLoaded() {

        // When rows are already in memory, they are redrawn and location is sought at once. With
        // no rows, or a null list, the server is asked first, and its response does the same after
        // storing the rows. For example, an empty local database always goes through
        // getLocationBuzzQueueFromServer.
        if (locationBuzzes != null && locationBuzzes.size() != 0) {
            LoadAllPreviousLocations();
            LoadMapAndLocate();
        } else {
            getLocationBuzzQueueFromServer();
        }
    }

    /**
     * Permissions Control for Location services
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only the fine-location request. A grant continues to the GPS settings check. A
        // denial with no rationale to show means the system will not ask again, so a snackbar
        // points to app settings and the map only frames stored rows. A plain denial shows the
        // explanation dialog, which can ask again.
        if (grantResults.length > 0 && requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)   //Permission Granted
            {
                // Granted Event for Permission
                AppController.getInstance().trackEvent(ScreenName, "Granted Location Permission", "Granted Location Permission");

                DisplayGPSPopup();
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED)    //Permission denied
                {
                    // Never ask again event or Simply denied
                    boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

                    if (!showRationale) {
                        // user also CHECKED "never ask again"
                        AppController.getInstance().trackEvent(ScreenName, "Never ask clicked on Location Permission", "Never ask clicked on Location Permission");

                        showLocationSnackBar();
                        NavigateWithoutPermission();
                    } else {
                        // user did NOT check "never ask again"
                        AppController.getInstance().trackEvent(ScreenName, "Simply denied on Location Permission", "Simply denied on Location Permission");

                        showLocationReadAlert();
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fused-location fix is passed on only while the map has a listener activated.
        if (mMapLocationListener != null) {
            mMapLocationListener.onLocationChanged(location);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mMapLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mMapLocationListener = null;
    }

    /**
     * Configure GoogleApiClient
     */
    private void ConfigureApiClient() {
        // The client is built only once, however often this is called. It combines fused location
        // and Places Geo Data, and connecting here lets the settings check and place lookups use
        // it.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        }
    }

    /**
     * Initialize the Map of Google
     */
    private void InitializeMap() {
        // Gets to GoogleMap from the MapView and does initialization stuff
        try {
            // A failure to initialise the maps SDK is only logged; getMapAsync is still called
            // afterwards.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
    }

    /**
     * Configure all the functionalities of Google Map
     */
    private void ConfigureGoogleMap() {
        // Remembers the map's starting type, so the view toggle can return to it from hybrid.
        DEFAULT_MAP_TYPE = googleMap.getMapType();
        isSatelliteView = false;
        // The built-in map toolbar, my-location button and compass are turned off; btnMyLocation
        // drives locating instead.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        // The custom adapter renders every marker's info window and splits its title on ';'.
        googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
        // Registered here, so onMapLoaded, and with it the first data load, can only run after
        // onMapReady.
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                InfoWindowClick(marker);
            }
        });


        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker arg0) {
                Log.d("System out", "onMarkerDragStart..." + arg0.getPosition().latitude + "..." + arg0.getPosition().longitude);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onMarkerDragEnd(Marker arg0) {
                // Dragging a stored marker re-geocodes and updates that row's object in memory.
                // Dragging the new pin updates workingLocationBuzz instead.
                LocationBuzz locationitem = allMarkers.get(arg0);
                if (locationitem != null) {
                    SetCameraPositionUsingExistingMarker(arg0, locationitem);
                } else {
                    SetCameraPositionUsingMarker(arg0);
                }
            }

            @Override
            public void onMarkerDrag(Marker arg0) {
                Log.i("System out", "onMarkerDrag...");
            }
        });

        /**
         * Map Click
         */
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Restore your actionBar visibility
                ((MainActivity) getActivity()).getSupportActionBar().show();

                // Restore your UI to original
                GlobalClass.ResizeView(layout_main);

                // A map tap brings back the new pin's info window, so its prompt stays in view.
                if (isMarkerAdded && markerLocal != null) {
                    markerLocal.showInfoWindow();
                }
            }
        });
    }

    /**
     * Load all existing locations from sqlite database and mark all in map.
     */
    private void LoadAllPreviousLocations() {


        // Re-reads the grouped rows and hands them to the list adapter before redrawing every
        // marker from scratch.
        locationBuzzes = db.getLocationBuzzQueueGroupBy();

        listAdapter.updateLocationMapList(locationBuzzes);

        // clear the previous set of items in google map as it could duplicate on reload. The new
        // pin goes with them, so another can be added.
        googleMap.clear();
        isMarkerAdded = false;
        markerLocal = null;

        if (locationBuzzes.size() > 0) {
            allMarkers.clear();
            // Each row becomes one draggable marker. Its title is the contact name and the given
            // name joined by ';', with a placeholder when no name was given, and its snippet is
            // the place name. The info-window adapter splits the title back on ';'.
            for (int i = 0; i < locationBuzzes.size(); i++) {
                LocationBuzz item = locationBuzzes.get(i);
                LatLng latLng = new LatLng(item.Latitude, item.Longitude);


                final Marker historyMarker;
                historyMarker = googleMap.addMarker(new MarkerOptions().position(latLng).
                        title(item.ContactName + ";" + ("".equals(item.GivenPlaceName) ? "(Place not saved)" : item.GivenPlaceName)).
                        snippet(item.PlaceName).
                        draggable(true));

                // Change marker icon as per need
                if (!item.isRepeat) {
                    // Rows that do not repeat get the plain pin. Repeating rows get the repeat
                    // icon, the same icon the new pin uses.
                    historyMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_place_button));
                } else {
                    historyMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_placerepeat));
                }

                // Keyed by the marker object, so the drag and info-window handlers get the row
                // back from the marker they receive.
                allMarkers.put(historyMarker, item);
            }
        }
    }

    /**
     * Requests the location permission if needed, otherwise shows the GPS settings popup
     */
    private void LoadMapAndLocate() {
        // From API 23 onwards, fine location must be granted at run time. Without it the request
        // goes out, and onRequestPermissionsResult continues the flow. Older versions grant it at
        // install and go straight to the settings check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                DisplayGPSPopup();
            }
        } else {
            DisplayGPSPopup();
        }
    }

    /**
     * Navigate to user or other things when permission is given to do things
     */
    private void NavigateWithPermission() {
        // Does nothing while workingLocationBuzz is marked for edit.
        if (!workingLocationBuzz.isForEdit) {

            Context c = getActivity();
            if (c != null) {
                // With no provider on, an empty map records that the user's location is wanted,
                // and stored rows are framed. With a provider on, a pending request centres on the
                // fix; otherwise stored rows are framed, and an empty map centres on the fix and
                // drops the new pin there.
                if (!GlobalClass.isGPSorNetworkEnabled(c.getApplicationContext())) {
                    if (locationBuzzes.size() == 0) {
                        isMyLocationRequested = true;
                    } else {
                        setBoundForAllLocationCameraPosition();
                    }
                } else {
                    if (isMyLocationRequested) {
                        SetCameraPositionUsingGPS();
                        isMyLocationRequested = false;
                    } else if (locationBuzzes.size() > 0) {
                        setBoundForAllLocationCameraPosition();
                    } else {
                        SetCameraPositionUsingGPSAndMoveCamera();
                    }
                }
            }

            // A contact number left in GlobalClass by another screen becomes the new buzz's
            // contact. navigatetoLocationSave clears it once it has been used.
            if (!GlobalClass.BuzzContactNumber.isEmpty()) {
                Toast.makeText(getActivity(), "Now select your place", Toast.LENGTH_LONG).show();
                workingLocationBuzz.ContactNumber = GlobalClass.BuzzContactNumber;
            }
        }

    }

    /**
     * Navigate to user or other things when permission is declined to do things
     */
    private void NavigateWithoutPermission() {
        if (!workingLocationBuzz.isForEdit) {
            Context c = getActivity();
            if (c != null) {
                Context ctx = c.getApplicationContext();

                // Without location, the only camera move is to frame stored rows; an empty map
                // stays where it is.
                if (locationBuzzes.size() > 0) {
                    setBoundForAllLocationCameraPosition();
                }
            }
            if (!GlobalClass.BuzzContactNumber.isEmpty()) {
                Toast.makeText(getActivity(), "Now select your place", Toast.LENGTH_LONG).show();
                workingLocationBuzz.ContactNumber = GlobalClass.BuzzContactNumber;
            }

        }
    }

    /**
     * Show location read permission
     */
    private void showLocationReadAlert() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.rationallocation)
                .setPositiveButton(R.string.rationalGivePermission, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Asks for the same permission again. The answer comes back through
                        // onRequestPermissionsResult, which can show this dialog again after
                        // another plain denial.
                        d.dismiss();
                        // User clicked OK button
                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                        // Given permission event
                        AppController.getInstance().trackEvent(ScreenName, "Give Permission on Location Permission Explanation", "Click on Give Permission on Location Permission Explanation");
                    }
                })
                .setNegativeButton(R.string.rationalSkip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // User cancelled the dialog
                        d.cancel();

                        // Skipping has the same effect as a permanent denial: a hint to open
                        // settings, then framing of stored rows only.
                        showLocationSnackBar();
                        NavigateWithoutPermission();

                        // Skip for permission Requided
                        AppController.getInstance().trackEvent(ScreenName, "Click on SKIP on Location Permission Explanation", "Click on SKIP on Location Permission Explanation");
                    }
                });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * SnackBar through user to setting for permission
     */
    private void showLocationSnackBar() {
        // Anchored to the map container. Its action opens this app's system details page, where
        // the permission can be switched on by hand.
        Snackbar snackbar = Snackbar
                .make(container_map, R.string.snackbarlocation, Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.snackbarallow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the action if the tab has left its activity before the user taps it.
                if (getActivity() != null) {
                    AppController.getInstance().trackEvent(ScreenName, "Clicked on allow in SnackBar", "Clicked on allow in SnackBar");

                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                }
            }
        });
        snackbar.show();
    }

    /**
     * Show GPS popUp for user to enable or open location setting
     */
    private void DisplayGPSPopup() {
        // Asks Play services whether the current settings can serve a location request; nothing
        // here requests updates. The battery-saving preference, which is true when unset, picks
        // balanced accuracy over high accuracy. The 30 s interval, the 5 s fastest interval and
        // the single update only describe the request being checked. Nothing happens before the
        // client exists.
        if (googleApiClient != null) {
            LocationRequest locationRequest = LocationRequest.create();
            boolean isBatterySaveOn = userPreference.getBoolean("isBatterySaveOn", true);
            if (isBatterySaveOn) {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            } else {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            locationRequest.setNumUpdates(1);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    // SUCCESS moves the camera at once. RESOLUTION_REQUIRED opens the system
                    // dialog, whose result the activity receives under REQUEST_LOCATION_SETTINGS.
                    // SETTINGS_CHANGE_UNAVAILABLE falls back to framing stored rows. Any other
                    // code does nothing.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            NavigateWithPermission();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult()
                                status.startResolutionForResult(
                                        getActivity(), MainActivity.REQUEST_LOCATION_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            NavigateWithoutPermission();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Actionbar Construction
     */
    private void InitializeActionBar() {
        //Initilize ActionBar
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // Shows a custom view with the logo in place of the default title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO);
        // Inflate your custom layout
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.actionbar, null);

        TextView txtLocationTitle = (TextView) v.findViewById(R.id.txtLocationTitle);
        // The title text lives in the inflated custom layout, not in the action bar's own title.
        txtLocationTitle.setText(getString(R.string.app_name));

        // Set your custom layout
        actionBar.setCustomView(v);


    }

    /**
     * Initialize all user control
     *
     * @param view
     */
    private void InitializeActivityControl(final View view) {

        layout_AllLocation = (LinearLayout) view.findViewById(R.id.layout_AllLocation);
        // Looked up on the activity because this layout belongs to the host, not to the tab.
        layout_main = (LinearLayout) getActivity().findViewById(R.id.layout_main);
        listAllLocations = (ListView) view.findViewById(R.id.listAllLocations);

        // Create database handler for list control
        db = new SQLiteHandler(getActivity().getApplicationContext());
        // First read of the rows, before the map exists. The adapter holds this list until
        // LoadAllPreviousLocations hands it a new one.
        locationBuzzes = db.getLocationBuzzQueueGroupBy();

        listAdapter = new LocationMapListAdapter(getActivity(), locationBuzzes);
        listAllLocations.setAdapter(listAdapter);

        // Floating Action Map Item
        fab_addLocation = (FloatingActionButton) view.findViewById(R.id.fab_addLocation);

        // ImageButton
        btnChangeView = (ImageButton) view.findViewById(R.id.btnChangeView);
        btnMyLocation = (ImageButton) view.findViewById(R.id.btnMyLocation);
        btnFavorite = (ImageButton) view.findViewById(R.id.btnFavorite);

        // Button
        btnShowAll = (Button) view.findViewById(R.id.btnShowAll);

        // Image and text
        layout_allBuzzImage = (LinearLayout) view.findViewById(R.id.layout_allBuzzImage);

        // A single non-cancellable progress dialog is reused by each geocoding and search step
        // through showDialog and hideDialog.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        /**
         * Floating map of AddLocation button click event
         */
        fab_addLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true means that when a pin already exists, a tap re-centres on it with a
                // hint instead of adding another.
                addMarkerOnMap(true);


                // Add Location Event
                AppController.getInstance().trackEvent(ScreenName, "Add Place", "User has clicked on add place.");
            }
        });


        /**
         * Changes Maps view on button click
         */
        btnChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips first, so the branch below applies the new state.
                isSatelliteView = !isSatelliteView;
                if (isSatelliteView) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    googleMap.setMapType(DEFAULT_MAP_TYPE);
                }

                // Maps Type Event
                AppController.getInstance().trackEvent(ScreenName, "Change Map View", "User has clicked Map View change.");
            }
        });

        /**
         * Navigate to my location button click event
         */
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the request as coming from the user, so once settings pass,
                // NavigateWithPermission centres on the fix instead of framing rows.
                isMyLocationRequested = true;
                LoadMapAndLocate();

                // My Location Event
                AppController.getInstance().trackEvent(ScreenName, "My Location", "User has clicked Map View change.");
            }
        });

        /**
         * Show and Hide Entire location on click of button
         */
        btnShowAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Restore your actionBar visibility
                ((MainActivity) getActivity()).getSupportActionBar().show();

                // Restore your UI to original
                GlobalClass.ResizeView(layout_main);

                Animation animation;
                // Opening slides the panel up, shows either the list or the empty image depending
                // on the row count, and frames all rows. Closing hides both and slides the panel
                // down. The flag flips last, after the branch has read it.
                if (!isListShown) {
                    animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.bottom_up);

                    if (locationBuzzes.size() > 0) {
                        listAllLocations.setVisibility(View.VISIBLE);
                        layout_allBuzzImage.setVisibility(View.GONE);
                    } else {
                        layout_allBuzzImage.setVisibility(View.VISIBLE);
                        listAllLocations.setVisibility(View.GONE);
                    }

                    layout_AllLocation.setVisibility(View.VISIBLE);
                    layout_AllLocation.startAnimation(animation);
                    setBoundForAllLocationCameraPosition();
                } else {
                    animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.bottom_down);

                    listAllLocations.setVisibility(View.GONE);
                    layout_allBuzzImage.setVisibility(View.GONE);

                    layout_AllLocation.setVisibility(View.GONE);
                    layout_AllLocation.startAnimation(animation);
                }
                isListShown = !isListShown;
            }
        });

        /**
         * Item click of list view
         */
        listAllLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The tapped row becomes the working item. Its marker is then found by comparing
                // BuzzerId, so the marker's position goes to the save screen along with the row.
                LocationBuzz locationbuzzClickedItem = locationBuzzes.get(position);
                workingLocationBuzz = locationbuzzClickedItem;


                Marker selected = null;
                LocationBuzz value = null;
                Iterator myVeryOwnIterator = allMarkers.keySet().iterator();
                while (myVeryOwnIterator.hasNext()) {
                    Marker key = (Marker) myVeryOwnIterator.next();
                    value = allMarkers.get(key);
                    if (value.BuzzerId == locationbuzzClickedItem.BuzzerId) {
                        selected = key;
                        break;
                    }
                }

                // When no marker matches, the tap does nothing.
                if (selected != null && value != null) {

                    LocationMarker locationMarker = new LocationMarker();
                    locationMarker.latLng = selected.getPosition();
                    locationMarker.locationBuzz = value;
                    navigatetoObjectLocationSave(locationMarker);
                }
            }
        });


        // Show favorite button or not
        CheckBtnFavoriteVisible();

        /**
         * Favorite Button Click Listener
         */

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteBtnClick();
            }
        });


    }

    /**
     * Initialize the search box for usage by google places library
     *
     * @param v
     */
    private void InitializeSearch(View v) {
        // Close Search in ActionBar on click of search item
        close_icon = (ImageView) v.findViewById(R.id.close_icon);

        Drawable closeicon = ContextCompat.getDrawable(getActivity(), R.mipmap.ic_close_black_24dp);
        // The grey tint is applied with SRC_ATOP, so only the icon's own pixels are coloured.
        closeicon.setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        close_icon.setImageDrawable(closeicon);

        search_icon = (ImageView) v.findViewById(R.id.search_icon);


        // Searching Control Declaration
        mAutocompleteView = (AutoCompleteTextView)
                v.findViewById(R.id.editTextSearch);

        // Set the width of a dropdown to Full Screen
        mAutocompleteView.setDropDownWidth(getResources().getDisplayMetrics().widthPixels - 10);

        // Register a listener that receives callbacks when a suggestion has been selected
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);

        // Suggestions are fetched through googleApiClient, with BOUNDS_GREATER_SYDNEY passed as
        // the bounds argument.
        mAdapter = new PlaceAutocompleteAdapter(getActivity(), android.R.layout.simple_list_item_1,
                googleApiClient, BOUNDS_GREATER_SYDNEY, null);
        mAutocompleteView.setAdapter(mAdapter);

        mAutocompleteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The action bar is hidden while the box has focus and shown again when focus
                // leaves; the main layout is resized either way.
                if (hasFocus) {
                    ((MainActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    // Restore your actionBar visibility
                    ((MainActivity) getActivity()).getSupportActionBar().show();
                }

                // Restore your UI to original
                GlobalClass.ResizeView(layout_main);
            }
        });

        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text also empties the suggestion list before the keyboard is
                // hidden.
                mAutocompleteView.setText("");

                // Restore your actionBar visibility
                ((MainActivity) getActivity()).getSupportActionBar().show();

                // Restore your UI to original
                GlobalClass.ResizeView(layout_main);

                hideKeyboard(mAutocompleteView);
            }
        });

        mAutocompleteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus and the keyboard are requested by hand. Returning false lets the view's
                // own touch handling run as well.
                mAutocompleteView.requestFocus();
                InputMethodManager manager =
                        (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(mAutocompleteView, 0);

                // Hide your actionBar
                ((MainActivity) getActivity()).getSupportActionBar().hide();

                // resize your layoutn
                GlobalClass.ResizeView(layout_main);
                return false;
            }
        });
    }

    /**
     * Perform action when any item has been selected.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/*
             Retrieve the place ID of the selected item from the Adapter.
			 The adapter stores each Place suggestion in a PlaceAutocomplete object from which we
			 read the place ID.
			 */
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            // A suggestion carries only an id. Details such as coordinates need a second Places
            // call, whose answer arrives in mUpdatePlaceDetailsCallback.
            final String placeId = String.valueOf(item.placeId);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };


    /**
     * Callback for results from a Places Geo Data API query that shows the first place result in
     * the details view on screen.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The buffer must be released on both paths, so the failure path releases it before
            // returning. On success only the first place is used.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }

            // Get the Place object from the buffer.
            final Place place = places.get(0);

            // Restore your actionBar visibility
            ((MainActivity) getActivity()).getSupportActionBar().show();

            // Restore your UI to original
            GlobalClass.ResizeView(layout_main);

            hideKeyboard(mAutocompleteView);
            // Moves the camera, drops or moves the pin, and fills workingLocationBuzz with the
            // place's name, address and coordinates.
            setCameraSelectedPlace(place);

            places.release();

        }
    };

    /**
     * Handles a click on a marker's info window
     */
    private void InfoWindowClick(Marker marker) {
        // The new pin is recognised by its default title and opens the save screen with
        // workingLocationBuzz. Any other marker is looked up in allMarkers, and
        // navigatetoObjectLocationSave resolves the row again from the database.
        if (marker.getTitle().equals(getActivity().getString(R.string.markerDefaultTitle))) {
            // Added marker click event
            AppController.getInstance().trackEvent(ScreenName, "Newly added marker click", "User has clicked new added marker.");


            navigatetoLocationSave();
        } else {
            AppController.getInstance().trackEvent(ScreenName, "Saved marker click", "User has clicked on saved marker.");

            LocationBuzz locationitem = allMarkers.get(marker);
            // While editing, a marker with no entry in allMarkers is represented by the working
            // item.
            if (locationitem == null && workingLocationBuzz.isForEdit) {
                locationitem = workingLocationBuzz;
            }

            LocationMarker locationMarker = new LocationMarker();
            locationMarker.locationBuzz = locationitem;
            locationMarker.latLng = marker.getPosition();

            navigatetoObjectLocationSave(locationMarker);
        }
    }


    /**
     * Bounds argument for the autocomplete adapter, built from its south-west and north-east
     * corners.
     */
    private static final LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    /**
     * google maps - pin pointer functionality
     */
    Marker markerLocal = null;

    /**
     * Add Marker on map
     */
    private void addMarkerOnMap(boolean isLocalFocus) {
        // Drops the single new pin at the camera's centre target and stores that point in
        // workingLocationBuzz. When a pin already exists, a call with isLocalFocus true re-centres
        // and re-geocodes it, while a call with it false, as from a search, does nothing. The last
        // branch is reached only when workingLocationBuzz is null.
        if (workingLocationBuzz != null && !isMarkerAdded) {

            LatLng latLng = googleMap.getCameraPosition().target;
            workingLocationBuzz.Latitude = latLng.latitude;
            workingLocationBuzz.Longitude = latLng.longitude;

            markerLocal = googleMap.addMarker(new MarkerOptions().position(latLng).
                    title(getActivity().getString(R.string.markerDefaultTitle)).
                    snippet(getActivity().getString(R.string.markerDefaultSubText)).
                    draggable(true).
                    icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_placerepeat)));

            // The bounce animation ends by showing the info window again.
            dropPinEffect(markerLocal);

            // Show by default marker info window
            markerLocal.showInfoWindow();

            isMarkerAdded = true;
        } else if (isMarkerAdded) {
            if (isLocalFocus) {
                // Toast saying that marker is already added to map
                Toast.makeText(getActivity().getApplicationContext(), "Already added. Configure it.", Toast.LENGTH_SHORT).show();

                // Set camera positon as the marker
                SetCameraPositionUsingMarker(markerLocal);
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Search your destination Location", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Add Marker on map using latitude and longitude
     */
    private void addMarkerOnMapUsingLatLng(boolean isLocalFocus, LatLng latLng) {
        // Works like addMarkerOnMap, but places the pin at the given point, such as the user's
        // fix, instead of the camera target.
        if (workingLocationBuzz != null && !isMarkerAdded) {

            workingLocationBuzz.Latitude = latLng.latitude;
            workingLocationBuzz.Longitude = latLng.longitude;

            markerLocal = googleMap.addMarker(new MarkerOptions().position(latLng).
                    title(getActivity().getString(R.string.markerDefaultTitle)).
                    snippet(getActivity().getString(R.string.markerDefaultSubText)).
                    draggable(true).
                    icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_placerepeat)));

            dropPinEffect(markerLocal);

            // Show by default marker info window
            markerLocal.showInfoWindow();

            isMarkerAdded = true;
        } else if (isMarkerAdded) {
            if (isLocalFocus) {
                // Toast saying that marker is already added to map
                Toast.makeText(getActivity().getApplicationContext(), "Already added. Configure it.", Toast.LENGTH_SHORT).show();

                // Set camera positon as the marker
                SetCameraPositionUsingMarker(markerLocal);
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Search your destination Location", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For Empty Location Save intent along with parameter
     */
    private void navigatetoLocationSaveWithNoLocation() {
        // Every field is empty and the coordinates are 0.0.
        Intent intent = new Intent(getActivity(), LocationSaveActivity.class);

        Bundle bundle = new Bundle();
        // Put all parameters here
        bundle.putString("LocationBuzzQueueId", "");
        bundle.putString("BuzzerId", "");
        bundle.putString("contactUserid", "");
        bundle.putString("contactName", "");
        bundle.putString("contactNumber", "");
        bundle.putString("contactPhoto", "");
        bundle.putString("GivenPlaceName", "");
        bundle.putString("PlaceName", "");
        bundle.putString("PlaceAddress", "");
        bundle.putDouble("Latitude", 0.0);
        bundle.putDouble("Longitude", 0.0);
        bundle.putBoolean("isRepeat", false);
        bundle.putString("repeatDays", "");
        bundle.putString("lastSendTime", "");
        bundle.putBoolean("isLatLngChange", true);
        intent.putExtras(bundle);

        // Uses a custom transition from API 16, where these ActivityOptions exist; both branches
        // use the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bndlanimation =
                    ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.animator.animation, R.animator.animation2).toBundle();
            getActivity().startActivityForResult(intent, EDIT_LOCATION_BUZZ_REQUEST, bndlanimation);
        } else {
            getActivity().startActivityForResult(intent, EDIT_LOCATION_BUZZ_REQUEST);
        }
        getActivity().finish();
    }

    /**
     * Navigate to LocationSaveActivity with the newly added marker
     */
    private void navigatetoLocationSave() {
        Intent intent = new Intent(getActivity(), LocationSaveActivity.class);

        Bundle bundle = new Bundle();
        // Put all parameters here
        bundle.putString("LocationBuzzQueueId", "");
        bundle.putString("BuzzerId", "");
        // Sends the working item's contact, place name, address and coordinates, with empty ids,
        // an empty given name and repeat off.
        bundle.putString("contactUserid", workingLocationBuzz.ContactUserID);
        bundle.putString("contactName", workingLocationBuzz.ContactName);
        bundle.putString("contactNumber", workingLocationBuzz.ContactNumber);
        bundle.putString("contactPhoto", workingLocationBuzz.ContactPhoto);
        bundle.putString("GivenPlaceName", "");
        bundle.putString("PlaceName", workingLocationBuzz.PlaceName);
        bundle.putString("PlaceAddress", workingLocationBuzz.PlaceAddress);
        bundle.putDouble("Latitude", workingLocationBuzz.Latitude);
        bundle.putDouble("Longitude", workingLocationBuzz.Longitude);
        bundle.putBoolean("isRepeat", false);
        bundle.putString("repeatDays", "");
        bundle.putString("lastSendTime", "");
        bundle.putBoolean("isLatLngChange", true);
        intent.putExtras(bundle);

        // The contact carried in GlobalClass is used once; clearing it stops
        // NavigateWithPermission from applying it to the next pin.
        GlobalClass.BuzzContactNumber = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bndlanimation =
                    ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.animator.animation, R.animator.animation2).toBundle();
            getActivity().startActivityForResult(intent, EDIT_LOCATION_BUZZ_REQUEST, bndlanimation);
        } else {
            getActivity().startActivityForResult(intent, EDIT_LOCATION_BUZZ_REQUEST);
        }
        getActivity().finish();
    }

    /**
     * Navigate to the Location Save Screen with all necessary informations
     *
     * @param locationMarker
     */
    private void navigatetoObjectLocationSave(LocationMarker locationMarker) {
        Intent intent = new Intent(getActivity(), LocationSaveActivity.class);

        Bundle bundle = new Bundle();


        // Rows are re-read from the database and matched by LocationBuzzQueueId. If the row is
        // gone by now, the user gets the 'Already sent.' toast and a redraw instead of the save
        // screen.
        locationBuzzes = db.getLocationBuzzQueueGroupBy();
        LocationBuzz locationbuzzClickedItem = null;
        if (locationBuzzes.size() > 0) {
            for (int i = 0; i < locationBuzzes.size(); i++) {
                LocationBuzz item = locationBuzzes.get(i);
                if (item.LocationBuzzQueueId.equals(locationMarker.locationBuzz.LocationBuzzQueueId)) {
                    locationbuzzClickedItem = item;
                    break;
                }
            }
        }

        if (locationbuzzClickedItem != null) {

            // Put all parameters here
            bundle.putString("LocationBuzzQueueId", locationbuzzClickedItem.LocationBuzzQueueId);
            // Ids and contact fields come from the fresh database row. Place, coordinates, repeat
            // data and isLatLngChange come from the marker's object, which a drag may have changed
            // in memory.
            bundle.putString("BuzzerId", locationbuzzClickedItem.BuzzerId);
            bundle.putString("contactUserid", locationbuzzClickedItem.ContactUserID);
            bundle.putString("contactName", locationbuzzClickedItem.ContactName);
            bundle.putString("contactPhoto", locationbuzzClickedItem.ContactPhoto);
            bundle.putString("contactNumber", locationbuzzClickedItem.ContactNumber);
            bundle.putString("contactPhoto", "");
            bundle.putString("GivenPlaceName", locationMarker.locationBuzz.GivenPlaceName);
            bundle.putString("PlaceName", locationMarker.locationBuzz.PlaceName);
            bundle.putString("PlaceAddress", locationMarker.locationBuzz.PlaceAddress);
            bundle.putDouble("Latitude", locationMarker.locationBuzz.Latitude);
            bundle.putDouble("Longitude", locationMarker.locationBuzz.Longitude);
            bundle.putBoolean("isRepeat", locationMarker.locationBuzz.isRepeat);
            bundle.putString("repeatDays", locationMarker.locationBuzz.repeatDays);
            bundle.putString("lastSendTime", locationMarker.locationBuzz.lastSendTime);
            bundle.putBoolean("isLatLngChange", locationMarker.locationBuzz.isLatLngChange);
            intent.putExtras(bundle);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle bndlanimation =
                        ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.animator.animation, R.animator.animation2).toBundle();
                getActivity().startActivityForResult(intent, EDIT_LOCATION_BUZZ_REQUEST, bndlanimation);
            } else {
                getActivity().startActivityForResult(intent, EDIT_LOCATION_BUZZ_REQUEST);
            }
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), "Already sent.", Toast.LENGTH_LONG).show();
            LoadAllPreviousLocations();
        }


    }

    /**
     * Posts the user id with the tag 'historysync'. On response flag 1 it rebuilds
     * LocationBuzzQueue objects from RecentHistoryList, stores them, redraws, locates, and starts
     * the place alarm when any rows arrived. Any other flag leaves everything as it was.
     * Integer.parseInt just below throws if the stored userid is missing or not numeric.
     */
    private void getLocationBuzzQueueFromServer() {

        // Tag used to cancel the request
        String tag_string_req = "req_locationQueueSync";

        // Get User Id from local database
        int myUserid = Integer.parseInt(db.getUserDetails().get("userid"));
        // The answer can come after the tab has left its activity, so it uses the application.
        final Context ctx = getActivity().getApplicationContext();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOCATIONBUZZQUEUE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                try {
                    JSONObject jObj = new JSONObject(response);
                    int responseFlag = jObj.getInt("response");

                    if (responseFlag == 1) {

                        JSONArray jArray = jObj.getJSONArray("RecentHistoryList");

                        List<LocationBuzzQueue> locationBuzzQueues = new ArrayList<LocationBuzzQueue>();

                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); i++) {
                                // Each element is turned into text and parsed again into its own
                                // JSONObject.
                                JSONObject jobject = new JSONObject(jArray.get(i).toString());

                                LocationBuzzQueue p = new LocationBuzzQueue();
                                p.BuzzerId = jobject.getInt("BuzzerId");
                                p.ContactUserID = jobject.getInt("ContactUserid");
                                p.ContactName = jobject.getString("ContactName");
                                p.ContactNumber = jobject.getString("ContactNumber");
                                p.ContactPhoto = jobject.getString("ContactPhoto");
                                // The contact name sent by the server is replaced by the name
                                // GlobalClass finds for the number on the device.
                                p.ContactName = GlobalClass.getContactName(getActivity().getApplicationContext(), p.ContactNumber);
                                p.GivenPlaceName = jobject.getString("GivenPlaceName");
                                p.PlaceName = jobject.getString("placeName");
                                p.PlaceAddress = jobject.getString("placeAddress");
                                // Coordinates arrive as strings and are parsed; the key
                                // 'latitiude' must match the server's field exactly, spelling
                                // included.
                                p.Latitude = Double.parseDouble(jobject.getString("latitiude"));
                                p.Longitude = Double.parseDouble(jobject.getString("longitude"));
                                p.isRepeat = jobject.getBoolean("isRepeat");
                                // org.json returns a JSON null read with getString as the text
                                // 'null', which is stored here as empty.
                                p.repeatDays = jobject.getString("repeatDays").equals("null") ? "" : jobject.getString("repeatDays");


                                String strdate = jobject.getString("lastSendTime");
                                // lastSendTime arrives in UTC and is stored as converted local
                                // time text.
                                p.lastSendTime = GlobalClass.ConvertUTCDateTimeToLocalFromString(strdate);
                                p.IsNeedToUpdateWhenNoLocation = false;
                                p.isBuzzSend = false;

                                locationBuzzQueues.add(p);
                            }
                        }


                        // Order matters here. The rows must be written before
                        // LoadAllPreviousLocations reads them back, and the markers must exist
                        // before LoadMapAndLocate moves the camera over them. A tab that has left
                        // its activity locates nothing.
                        db.UpdateLocationBuzzQueueHistory(locationBuzzQueues);

                        LoadAllPreviousLocations();

                        if (getActivity() != null) {
                            LoadMapAndLocate();
                        }


                        // The alarm starts only when at least one row came back.
                        if (locationBuzzQueues.size() > 0) {
                            GlobalClass.startPlaceAlarmManager(ctx);
                        }


                    }
                } catch (JSONException e) {
                    // JSON error: told as the service being down
                    e.printStackTrace();
                    Toast.makeText(ctx, ctx.getString(R.string.apidown), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors go to the shared handler with the application context,
                // which still works after the tab has left its activity.
                GlobalClass.HandleError(ctx, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "historysync");
                params.put("userid", Integer.toString(myUserid));

                return params;
            }
        };

        //Create new RetryPolicy
        int socketTimeout = 300000;// 300 seconds
        // A 300 000 ms timeout with a retry count of zero gives one attempt that may wait up to
        // 300 seconds.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        //Set Policy to Volley
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    boolean isNeededtoFocusEditableMarker = false;

    /**
     * Finds the row whose comma-separated BuzzerId list contains the queued item's id and makes
     * that row the working item. For example, the list '12,40' matches id 40. Both loops stop at
     * the first match.
     */
    private void LoadEditableMarker(LocationBuzzQueue item) {
        if (item != null) {
            boolean isLocationbuzzfound = false;
            for (int i = 0; i < locationBuzzes.size(); i++) {
                LocationBuzz locationbuzz = locationBuzzes.get(i);
                // Grouped rows join several buzzer ids with commas, and each part must parse as an
                // int, or parseInt throws.
                String[] buzzerIds = locationbuzz.BuzzerId.split(",");

                for (int j = 0; j < buzzerIds.length; j++) {
                    int buzzerId = Integer.parseInt(buzzerIds[j]);
                    if (buzzerId == item.BuzzerId) {
                        workingLocationBuzz = locationbuzz;
                        isLocationbuzzfound = true;
                        break;
                    }
                }

                if (isLocationbuzzfound) {
                    break;
                }
            }

            // This runs even when no row matched. In that case it focuses whatever
            // workingLocationBuzz already held.
            focusEditableMarker();

        }
    }

    /**
     * Shows the info window of the marker being edited and focuses the camera on it
     */
    private void focusEditableMarker() {
        // Finds the marker whose row has the working item's BuzzerId, opens its info window, and
        // zooms to level 15 on the working coordinates.
        Marker selected = null;
        LocationBuzz value = null;
        Iterator<Marker> myVeryOwnIterator = allMarkers.keySet().iterator();
        while (myVeryOwnIterator.hasNext()) {
            Marker key = myVeryOwnIterator.next();
            value = allMarkers.get(key);
            if (value.BuzzerId == workingLocationBuzz.BuzzerId) {
                selected = key;
                break;
            }
        }

        if (selected != null) {
            selected.showInfoWindow();
        }

        // A coordinate of exactly 0 on either axis is treated as unset, and the camera does not
        // move.
        if (workingLocationBuzz.Latitude != 0 && workingLocationBuzz.Longitude != 0) {
            CameraUpdate cameraUpdate = null;
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(workingLocationBuzz.Latitude, workingLocationBuzz.Longitude), 15);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Focuses camera to search place selected
     *
     * @param place
     */
    private void setCameraSelectedPlace(Place place) {

        // The camera animation only starts here, so addMarkerOnMap may drop a new pin at the old
        // centre. The code below overwrites the working coordinates and moves the pin to the
        // place.
        pDialog.setMessage("Loading ...");
        showDialog();
        CharSequence name = place.getName();

        CharSequence address = place.getAddress();
        String placeId = place.getId();
        LatLng latLng = place.getLatLng();

        CameraUpdate cameraUpdate = null;
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
        googleMap.animateCamera(cameraUpdate);

        addMarkerOnMap(false);


        workingLocationBuzz.PlaceName = name.toString();
        workingLocationBuzz.PlaceAddress = address.toString();
        workingLocationBuzz.Latitude = latLng.latitude;
        workingLocationBuzz.Longitude = latLng.longitude;
        workingLocationBuzz.isBuzzSend = false;

        if (isMarkerAdded && markerLocal != null) {

            // While editing, the pin keeps its position. Only its snippet changes to name the new
            // place, and the marker is hidden and shown around the change before its info window
            // reopens.
            if (workingLocationBuzz.isForEdit) {
                markerLocal.setVisible(false);
                markerLocal.setSnippet(getString(R.string.locationpinSnippet) + workingLocationBuzz.PlaceName);
                markerLocal.setVisible(true);
                markerLocal.showInfoWindow();
            } else {
                markerLocal.setPosition(latLng);
            }
        }
        hideDialog();


        AppController.getInstance().trackEvent(ScreenName, "Navigate to Place", "User has search place.");
    }

    /**
     * Method to toggle search functionalty for dynamic control
     *
     * @param reset
     */
    protected void toggleSearch(boolean reset) {
        // reset true restores the menu group, the title and the search icon and hides the
        // keyboard. false swaps them for the autocomplete box and asks for the keyboard.
        if (reset) {
            if (optionMenu != null) {
                optionMenu.setGroupVisible(R.id.grp_menumap, true);
            }

            // Clear Item in search
            mAutocompleteView.setText("");

            mAutocompleteView.setVisibility(View.GONE);
            search_icon.setVisibility(View.VISIBLE);
            txtLocationTitle.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);
        } else {
            if (optionMenu != null) {
                optionMenu.setGroupVisible(R.id.grp_menumap, false);
            }
            // Remove Menu Item
            search_icon.setVisibility(View.GONE);
            txtLocationTitle.setVisibility(View.GONE);
            mAutocompleteView.setVisibility(View.VISIBLE);
            mAutocompleteView.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mAutocompleteView, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    /**
     * Provides camera position using GPS of user available
     */
    private LatLng SetCameraPositionUsingGPS() {
        // Prefers the map's own my-location fix, which throws IllegalStateException while that
        // layer is off, and falls back to GPSTracker. A usable fix zooms to level 15 and is
        // returned. A null return means no fix; ShowFirstTimeCreatebuzz retries a second later.
        LatLng latLng = null;
        Location location = null;

        if (googleMap != null) {
            try {
                location = googleMap.getMyLocation();
            } catch (java.lang.IllegalStateException ex) {
                location = null;
                ex.printStackTrace();
            }
        }

        if (location == null) {
            GPSTracker gt = new GPSTracker(getActivity());
            location = gt.getGPSLocation();
        }

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // A fix at exactly 0 on either axis is taken as not yet available, and the lookup runs
            // again.
            if (latitude != 0 && longitude != 0) {
                latLng = new LatLng(latitude, longitude);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                googleMap.animateCamera(cameraUpdate);

                // The my-location layer is turned on only when a permission is held; the point is
                // returned either way.
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                } else {
                    return latLng;
                }
            } else {
                SetCameraPositionUsingGPS();
            }
        }

        return latLng;
    }

    /**
     * Navigate To Location get after given permission using GPS provided location
     */
    private void SetCameraPositionUsingGPSAndMoveCamera() {
        // Uses the same lookup as SetCameraPositionUsingGPS. An empty map gets the new pin at the
        // fix once the camera reaches it, or once a cut-short animation is replaced by a jump
        // there. A fix at exactly 0 on either axis does nothing and is not retried.
        Location location = null;

        if (googleMap != null) {
            try {
                location = googleMap.getMyLocation();
            } catch (java.lang.IllegalStateException ex) {
                location = null;
                ex.printStackTrace();
            }
        }

        if (location == null) {
            GPSTracker gt = new GPSTracker(getActivity());
            location = gt.getGPSLocation();
        }

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            if (latitude != 0 && longitude != 0) {
                final LatLng latLng = new LatLng(latitude, longitude);
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);

                googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // Rows are counted when the animation ends, not when it starts.
                        if (locationBuzzes != null && locationBuzzes.size() == 0) {
                            addMarkerOnMapUsingLatLng(false, latLng);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // An interrupted animation, for example one stopped by a user gesture,
                        // still ends with the camera on the fix.
                        googleMap.moveCamera(cameraUpdate);
                        if (locationBuzzes.size() == 0) {
                            addMarkerOnMapUsingLatLng(false, latLng);
                        }
                    }
                });

                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        } else {
            // With no location from either source, the lookup is attempted again a second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) SetCameraPositionUsingGPSAndMoveCamera();
                }
            }, 1000);
        }
    }

    /**
     * Provides camera position using marker dragged or draged by the user
     *
     * @param marker
     */
    @SuppressWarnings("null")
    private void SetCameraPositionUsingMarker(final Marker marker) {

        // Runs the geocoder on the calling thread while the progress dialog shows and names the
        // working item from the first result. For example, the address lines 'Main St' and
        // 'Springfield' give 'Main St, Springfield'. An IOException keeps the old name, but the
        // coordinates are always updated.
        pDialog.setMessage("Loading ...");
        showDialog();

        LatLng latLng = marker.getPosition();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
        googleMap.animateCamera(cameraUpdate);

        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses;
        try {
            // maxResults is 1, so at most one address comes back.
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                // An address of one line is named by that line alone.
                workingLocationBuzz.PlaceName = addresses.get(0).getAddressLine(0) + (addresses.get(0).getAddressLine(1) == null ? "" : ", " +
                        addresses.get(0).getAddressLine(1));
                workingLocationBuzz.PlaceAddress = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        workingLocationBuzz.Latitude = latLng.latitude;
        workingLocationBuzz.Longitude = latLng.longitude;
        // Moving the pin clears isBuzzSend on the working item.
        workingLocationBuzz.isBuzzSend = false;

        hideDialog();
    }

    /**
     * Provides camera position using marker dragged or draged by the user
     *
     * @param marker
     */
    @SuppressWarnings("null")
    private void SetCameraPositionUsingExistingMarker(final Marker marker, LocationBuzz locationitem) {

        // Works like SetCameraPositionUsingMarker, but writes into the row object held in
        // allMarkers and sets isLatLngChange, which navigatetoObjectLocationSave passes on.
        // Nothing is written to the database; the next LoadAllPreviousLocations replaces these
        // objects with fresh rows.
        pDialog.setMessage("Loading ...");
        showDialog();

        LatLng latLng = marker.getPosition();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
        googleMap.animateCamera(cameraUpdate);

        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                // An address of one line is named by that line alone.
                locationitem.PlaceName = addresses.get(0).getAddressLine(0) + (addresses.get(0).getAddressLine(1) == null ? "" : ", " +
                        addresses.get(0).getAddressLine(1));
                locationitem.PlaceAddress = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        locationitem.Latitude = latLng.latitude;
        locationitem.Longitude = latLng.longitude;
        locationitem.isBuzzSend = false;
        locationitem.isLatLngChange = true;

        hideDialog();
    }


    /**
     * Drop pin bounce effect on marker
     *
     * @param marker
     */
    private void dropPinEffect(final Marker marker) {
        // Moves the anchor's vertical offset from 6 down to 1 over about a second along a bouncing
        // curve, rescheduling every 15 ms on the main thread. t is 1 minus the bounce value of
        // elapsed over duration, clamped at 0. For example, t = 0.5 gives an anchor of 1 + 5 × 0.5
        // = 3.5, which draws the pin 2.5 marker heights above its point.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1000;
        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = Math.max(1 -
                        interpolator.getInterpolation((float) elapsed / duration), 0);
                marker.setAnchor(0.5f, 1 + 5 * t);

                if (t > 0.0) {
                    // Post again 15ms later.
                    handler.postDelayed(this, 15);
                } else {
                    // Animation ended, show the info window.
                    marker.showInfoWindow();
                }
            }
        });
    }

    /**
     * google maps - pin pointer functionality end here
     */

    /**
     * To create Focus to the Bound formed by Location Buzzes so that end user can see all places
     */
    private void setBoundForAllLocationCameraPosition() {
        // Two or more rows are framed by their bounding box with 60 px padding. A single row gets
        // zoom level 15 on its point. With no rows, or a null list, the camera stays where it is.
        if (locationBuzzes != null && locationBuzzes.size() > 0) {
            if (locationBuzzes.size() > 1) {
                LatLngBounds.Builder bc = new LatLngBounds.Builder();

                for (int i = 0; i < locationBuzzes.size(); i++) {
                    bc.include(new LatLng(locationBuzzes.get(i).Latitude, locationBuzzes.get(i).Longitude));
                }

                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 60));
            } else {
                LocationBuzz item = locationBuzzes.get(0);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(item.Latitude, item.Longitude), 15);
                googleMap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Asks the user to confirm deleting a location buzz
     *
     * @param locationBuzz
     */
    private void ShowDeleteDialog(final LocationBuzz locationBuzz) {
        // OK deletes through DeleteBuzz, which removes the local row only after the server
        // confirms; Cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getActivity().getString(R.string.strLocationDelete);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        DeleteBuzz(locationBuzz);
                        d.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes a location buzz on the server and then locally
     *
     * @param locationBuzz
     */
    private void DeleteBuzz(final LocationBuzz locationBuzz) {

        // Tag used to cancel the request
        String tag_string_req = "req_deleteLocations";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_REQUESTDELETELOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Delete Response: " + response.toString());

                // The body is expected to be a number, possibly quoted. For example, "\"1\""
                // becomes 1. A non-numeric body is told as the service being down. The local row
                // is removed only after the server confirms with 1.
                int responseCode;
                try {
                    responseCode = Integer.parseInt(response.replace("\"", ""));
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.apidown), Toast.LENGTH_LONG).show();
                    return;
                }
                if (responseCode == 1) {
                    // The local delete and the redraw run only on the confirmed branch, so a
                    // failed request leaves the marker in place.
                    db.deleteLocationBuzzByLocationBuzzId(locationBuzz.BuzzerId);
                    LoadAllPreviousLocations();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors go to the shared handler with the current activity.
                GlobalClass.HandleError(getActivity(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "deletehistory");
                params.put("buzzerId", String.valueOf(locationBuzz.BuzzerId));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Custom adapater for Google Map Info Window
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * One view is inflated once and reused for every marker. The map draws the returned view
         * as an image each time, so refilling it in render is enough.
         */
        private final View myContentsView;

        MyInfoWindowAdapter() {
            myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here matters little, because getInfoWindow always returns a full view
            // and that view is the one the map uses.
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

            String title;
            // Titles have the form 'names;place'. A names part with more than two comma-separated
            // entries is cut, so 'A,B,C;Home' shows 'A,B,...' above 'Home'. A title without ';'
            // hides the second line.
            final String[] dataString = marker.getTitle().split(";");

            String[] names = dataString[0].split(",");

            if (names.length > 2) {
                title = names[0] + "," + names[1] + ",...";
            } else {
                title = dataString[0];
            }
            if (dataString.length == 1) {
                tvTitle.setText(title);
                txtMarkerPlaceName.setVisibility(View.GONE);
                txtMarkerPlaceName.setText("");
            } else {
                tvTitle.setText(title);
                txtMarkerPlaceName.setVisibility(View.VISIBLE);
                txtMarkerPlaceName.setText(dataString[1]);
            }

            TextView tvSnippet = ((TextView) view.findViewById(R.id.txtMarkerAddress));
            tvSnippet.setText(marker.getSnippet());
        }
    }

    /**
     * Function to show progress dialog
     */
    private void showDialog() {
        // The check lets repeated show calls pass without error.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Function to hide progress dialog
     */
    private void hideDialog() {
        // The check lets hide run when the dialog was never shown.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    // Key Board Control
    protected void hideKeyboard(View v) {
        // Uses the view's window token, so any view in the same window closes the keyboard.
        InputMethodManager imm = (InputMethodManager) v.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard's state rather than only showing it; v supplies only the
     * context.
     */
    protected void showKeyboard(View v) {
        ((InputMethodManager) v.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Pairs a marker position with its location buzz
     */
    class LocationMarker {
        /**
         * The marker's current position; AddressFromLocationExistingMarker geocodes this point
         * rather than the row's stored coordinates.
         */
        public LatLng latLng;
        public LocationBuzz locationBuzz;

    }

    /**
     * Resolves the address of a position in the background
     */
    class AddressFromLocation extends AsyncTask<LatLng, Void, String> {
        private Exception exception;

        /**
         * Shows the progress dialog on the main thread, geocodes the point on a background thread
         * through GlobalClass, then names the working item after the address and opens the save
         * screen. The result is stored without any emptiness check.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setMessage("Please wait...");
            showDialog();
        }

        @Override
        protected String doInBackground(LatLng... locationMarkers) {
            LatLng latLng = locationMarkers[0];
            return GlobalClass.GetLocationAddressFromLatLong(getActivity(), latLng.latitude, latLng.longitude);
        }

        @Override
        protected void onPostExecute(String address) {
            workingLocationBuzz.PlaceName = address;
            workingLocationBuzz.PlaceAddress = "";
            hideDialog();
            navigatetoLocationSave();
        }
    }

    /**
     * Resolves the address of an existing marker in the background
     */
    class AddressFromLocationExistingMarker extends AsyncTask<LocationMarker, Void, String> {
        private Exception exception;
        private LocationMarker locationMarker;

        /**
         * Runs the same steps as AddressFromLocation, but for a stored marker, and ends in
         * navigatetoObjectLocationSave instead.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setMessage("Please wait...");
            showDialog();
        }

        @Override
        protected String doInBackground(LocationMarker... locationMarkers) {
            // Kept in a field, so onPostExecute can pass the same object on to the save screen.
            locationMarker = locationMarkers[0];
            LatLng latLng = locationMarker.latLng;
            return GlobalClass.GetLocationAddressFromLatLong(getActivity(), latLng.latitude, latLng.longitude);
        }

        @Override
        protected void onPostExecute(String address) {
            // An empty address keeps the previous names. A non-empty address is written both to
            // the working item and to the marker's row object, whose names the save screen
            // receives.
            if (!address.isEmpty()) {
                workingLocationBuzz.PlaceName = address;
                workingLocationBuzz.PlaceAddress = "";

                locationMarker.locationBuzz.PlaceName = address;
                locationMarker.locationBuzz.PlaceAddress = "";
            }
            hideDialog();
            navigatetoObjectLocationSave(locationMarker);
        }
    }

    /**
     * Construction of Favorite Button
     */

    private void markRatingGiven() {
        // commit writes synchronously. Once the flag is set, CheckBtnFavoriteVisible stops showing
        // the button on later creations.
        SharedPreferences.Editor edit = userPreference.edit();
        edit.putBoolean("AppRatingGiven", true);
        edit.commit();
    }

    private void favoriteBtnClick() {
        // A two-level prompt: 'Yes!' leads to an offer to rate in the store, and 'Not really' to
        // an offer to send feedback by email. Accepting either offer, or declining at the second
        // level, records the rating as given. Only declining hides the button at once.
        AppController.getInstance().trackEvent("Rating", "Clicked for Rating", "User has clicked for rating");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // First Level set positive click

                AppController.getInstance().trackEvent("Rating", "Say Yes for Enjoying Buzzer", "User has clicked Yes Enjoying Buzzer");

                //Start building another alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton("Ok, sure", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        markRatingGiven();

                        // The market URI opens the store page for this package. When no app can
                        // handle it, the exception is swallowed and the dialog still closes.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {

                        }
                        dialog.dismiss();

                        AppController.getInstance().trackEvent("Rating", "Say Yes for Rating", "User has clicked Yes on rating");
                    }
                })
                        .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                markRatingGiven();
                                btnFavorite.setVisibility(View.GONE);

                                dialog.cancel();
                                AppController.getInstance().trackEvent("Rating", "Say No for Rating", "User has clicked No on rating");
                            }
                        });

                designDialog(builder, "Would you like to give rating?", R.drawable.buzzerlogo);

            }
        }).setNegativeButton("Not really", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppController.getInstance().trackEvent("Rating", "Say No for Enjoying Buzzer", "User No clicked yes Enjoying Buzzer");

                //Start building another alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton("Ok, sure", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        markRatingGiven();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The recipient comes from AppConfig, and the subject is filled in for the
                        // user's mail app.
                        intent.setData(Uri.parse("mailto:" + AppConfig.FEEDBACK_EMAIL));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Buzzer App Feedback");
                        startActivity(intent);

                        AppController.getInstance().trackEvent("Rating", "Say Yes for feedback", "User has clicked Yes for feedback.");
                    }
                })
                        .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                markRatingGiven();
                                btnFavorite.setVisibility(View.GONE);

                                dialog.cancel();
                                AppController.getInstance().trackEvent("Rating", "Say No for feedback", "User has clicked NO for feedback.");
                            }
                        });

                designDialog(builder, "Tell us, how can we improve?", R.drawable.buzzerlogo);
            }
        });

        designDialog(builder, "Enjoying Buzzer?", R.drawable.yesnosmile);

    }

    /**
     * Method to dynamically improve design of alert dialog
     *
     * @param builder
     * @param Message
     * @param ResId
     */
    private void designDialog(AlertDialog.Builder builder, String Message, int ResId) {
        final AlertDialog dialog = builder.create(); // must call create before setting over stuffs.

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialogimg, null);

        TextView textView = (TextView) dialogLayout.findViewById(R.id.messageText);
        textView.setText(Message);

        dialog.setView(dialogLayout);

        // requestWindowFeature has to come before show; the custom layout's text takes the place
        // of a title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // The dialog's buttons exist only after show, so their text size is set last.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(22);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(22);
    }

    /**
     * Check whether Fav Btn needs to be visible or not
     */
    private void CheckBtnFavoriteVisible() {
        // The button appears from the third recorded app open until a rating answer is stored. For
        // example, AppOpenCount 2 leaves it alone, while 3 with AppRatingGiven false shows it.
        // This method never hides it.
        int appOpenCount = userPreference.getInt("AppOpenCount", 0);

        if (appOpenCount >= 3) {
            boolean isRatingGiven = userPreference.getBoolean("AppRatingGiven", false);
            if (!isRatingGiven) {
                btnFavorite.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * For a first-time user, adds a marker if needed and opens the location save screen for it
     */
    private void ShowFirstTimeCreatebuzz() {
        // The recursive call ends only because the pin just added sets markerLocal. That depends
        // on locationBuzzes being empty, which onMapNotify checks before calling here.
        boolean FirstTimeCreateBuzz = userPreference.getBoolean("FirstTimeCreateBuzz", false);
        if (!FirstTimeCreateBuzz) {


            // Once a pin exists, clicking its info window opens the save screen. The one-time flag
            // is then written, so later notifications skip this flow.
            if (markerLocal != null) {
                InfoWindowClick(markerLocal);

                SharedPreferences.Editor edit1 = userPreference.edit();
                edit1.putBoolean("FirstTimeCreateBuzz", true);
                edit1.commit();
            } else {
                // With no usable fix yet, the first place is offered again a second later.
                LatLng latLng = SetCameraPositionUsingGPS();
                if (latLng == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) ShowFirstTimeCreatebuzz();
                        }
                    }, 1000);
                    return;
                }
                // A pin is dropped at the fix only when there are no rows; the follow-up call then
                // finds markerLocal set.
                if (locationBuzzes.size() == 0) {
                    addMarkerOnMapUsingLatLng(false, latLng);
                }
                ShowFirstTimeCreatebuzz();
            }
        }
    }
}
