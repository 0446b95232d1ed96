/*
 * Exercises the place jobs against the backend and the shared ShadowPlacesGeocoder: the map tab's
 * markers and list, dropping, dragging and searching a pin, saving a place buzz with a time range,
 * moving it, deleting it, failed replies and the rating prompt. The @Before step installs one
 * phone contact, signs in, places a GPS fix at LAT/LNG and loads two known places into the
 * geocoder. Screen helpers call idle so that requests, background tasks and two seconds of delays
 * run out before anything is asserted. openCentreMarker, nextSaveScreen and pickFirstPlace drive
 * the map and read the save intent it starts, and each nextSaveScreen call consumes one started
 * activity.
 */
package ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.AppController;

import backend.BackendServer;

import common.GlobalClass;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import in.velsanor.buzzer.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import phone.ContactsProvider;
import service.BestLocationAlarmReceiver;
import support.AppTestBase;
import support.ShadowPlacesGeocoder;
import support.Wait;
import ui.MainActivity;
import utils.SQLiteHandler;
import utils.object.LocationBuzz;
import utils.object.LocationBuzzQueue;
import utils.object.listobject.UserContactInfo;

/**
 * The place jobs: the map tab, a new place, saving, moving and deleting a place buzz, and the
 * rating asked for from the map. Ann (signed in) sets place buzzes for Bob, who is in her phone.
 */
@Config(shadows = ShadowPlacesGeocoder.class)
public class PlacesJobsTest extends AppTestBase {

    /**
     * Numbers of the signed-in user and of the one phone contact, written as the backend stores
     * them.
     */
    private static final String ANN = "12125550100", BOB = "12125550111";
    // The phone is at Times Square; Central Park is the other place the geocoder knows.
    private static final double LAT = 40.7580, LNG = -73.9855, PARK_LAT = 40.7829, PARK_LNG = -73.9654;

    /**
     * Kept so that single tests can turn the GPS provider off, clear the last fix or send a new
     * fix after setup.
     */
    private LocationManager locationManager;

    @Before
    public void phone() {
        ContactsProvider.install("Bob Ray", "+1 212 555 0111");
        signIn("Ann Lee", ANN);
        // A static that another test may have left set: a place chosen for a contact
        GlobalClass.BuzzContactNumber = "";
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, opening the map for a contact goes straight on; the two first-place tests
        // switch it off again to reach the settings prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // The fix carries the current time rather than zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The geocoder's list is static and survives between tests, so it is cleared before the
        // two places are added. Times Square sits exactly at the fix, at distance 0, so any lookup
        // at the fix sorts it first.
        ShadowPlacesGeocoder.reset();
        ShadowPlacesGeocoder.add("Times Square", "Times Square", "New York, NY 10036", LAT, LNG);
        ShadowPlacesGeocoder.add("Central Park", "Central Park", "New York, NY 10024", PARK_LAT, PARK_LNG);
    }

    /**
     * Wait.settle under a short name: it runs until no request or task is open, then runs two more
     * seconds of main-looper time.
     */
    private static void idle() {
        Wait.settle();
    }

    /** A place buzz for Bob at Central Park, on the backend and stored on the phone. */
    private void storePlace() {
        LocationBuzzQueue row = new LocationBuzzQueue();
        // BuzzerId comes from the backend copy, so a delete made on the phone matches the backend
        // row as well.
        row.BuzzerId = server.addPlaceBuzz(ANN, BOB, "Picnic", "Central Park, New York", PARK_LAT, PARK_LNG).BuzzerId;
        row.ContactNumber = BOB;
        row.ContactName = "Bob Ray";
        row.GivenPlaceName = "Picnic";
        row.PlaceName = "Central Park, New York";
        row.Latitude = PARK_LAT;
        row.Longitude = PARK_LNG;
        // repeatDays must be set: a row without it fails to store, as
        // aReplacementFailingOnAPlaceWithoutRepeatDaysKeepsTheStoredPlaces shows.
        row.repeatDays = "";
        row.lastSendTime = "";
        new SQLiteHandler(app).AddLocationBuzzQueueHistory(Collections.singletonList(row));
    }

    private MainActivity openMapTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(MainActivity.TAB_MAP);
        // idle lets the tab's map and its backend requests finish before the caller looks at
        // markers or rows.
        idle();
        return activity;
    }

    /** The main screen as a contact's "place buzz" opens it. */
    private MainActivity openMapForBob() {
        // These extras carry BuzzerId 0, empty place fields, zero coordinates and isForEdit false,
        // with BOB as the contact.
        Intent intent = new Intent(app, MainActivity.class).putExtra("BuzzerId", 0).putExtra("contactUserid", 0)
                .putExtra("contactName", "Bob Ray").putExtra("contactNumber", BOB).putExtra("contactPhoto", "")
                .putExtra("PlaceName", "").putExtra("PlaceAddress", "").putExtra("Latitude", 0d)
                .putExtra("Longitude", 0d).putExtra("isForEdit", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The save screen as the map opens it for a new pin at Times Square (or a saved place). */
    private LocationSaveActivity openSaveScreen(String buzzerId, String queueId) throws Exception {
        UserContactInfo bob = new UserContactInfo();
        bob.ContactName = "Bob Ray";
        bob.ContactNumber = BOB;
        bob.ContactProfileImage = "";
        // BOB is written into the synced-contacts table, so the save screen can find him without a
        // contact sync.
        new SQLiteHandler(app).UpdateContacts(Collections.singletonList(bob));
        final LocationSaveActivity activity = Robolectric.buildActivity(LocationSaveActivity.class, saveIntent(buzzerId, queueId)).setup().get();
        // The tests take an enabled save button to mean that the screen has finished loading.
        Wait.until(() -> activity.findViewById(R.id.btnsetLocationBuzz).isEnabled());
        return activity;
    }

    private Intent saveIntent(String buzzerId, String queueId) {
        // With isLatLngChange true, the screen looks up LAT/LNG. Times Square sorts first at
        // distance 0, and its two lines joined give "Times Square, New York, NY 10036", the
        // placeName the save test expects.
        return new Intent(app, LocationSaveActivity.class)
                .putExtra("BuzzerId", buzzerId).putExtra("LocationBuzzQueueId", queueId)
                .putExtra("contactNumber", BOB).putExtra("GivenPlaceName", "")
                .putExtra("Latitude", LAT).putExtra("Longitude", LNG)
                .putExtra("repeatDays", "").putExtra("isLatLngChange", true);
    }

    /** The save screen with no contacts synced yet, its contact box tapped: the sync under way. */
    private ActivityController<LocationSaveActivity> syncContactsOnTheSaveScreen() {
        // No UpdateContacts call is made, so the contacts table is empty. The controller is
        // returned so that a test can end the screen while the sync is still open.
        ActivityController<LocationSaveActivity> screen = Robolectric.buildActivity(LocationSaveActivity.class, saveIntent("", "")).setup();
        screen.get().findViewById(R.id.editTextContact).requestFocus();
        return screen;
    }

    private static GoogleMap mapOf(MapView view) {
        // A one-element array lets the callback hand the map out of the lambda. idle makes the
        // callback run before it is read; if it never runs, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, with no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Dispatch is synchronous, so the event can go back to the pool straight away.
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Idling after each tap lets the map's click handling, and anything it starts, finish
        // before the next touch.
        idle();
    }

    /** Taps the marker at the map's centre, then its pop-up. */
    private void openCentreMarker(MapView map) {
        // The first tap lands half an icon above the centre, on the pin drawn above the centre
        // point. The second lands 3 px above the icon, where its pop-up appears. For example, an
        // 800 px high map with a 96 px icon gives taps at y 352 and y 305.
        int icon = app.getDrawable(R.mipmap.ic_action_place_button).getIntrinsicHeight();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - icon / 2f);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f - icon - 3);
    }

    /** Types into a place field and taps the first suggestion; gives that suggestion's text. */
    private static String pickFirstPlace(final AutoCompleteTextView field, String typed) throws Exception {
        // The field gets focus before the text is set, as when the user types into it.
        field.requestFocus();
        field.setText(typed);
        // Suggestions come from geocoder lookups that are not immediate, so the test waits until
        // the adapter holds any.
        Wait.until(() -> field.getAdapter().getCount() > 0);
        String first = field.getAdapter().getItem(0).toString();
        // Robolectric reports the window as gone, so the drop-down the phone shows is opened here.
        field.showDropDown();
        idle();
        // The latest list pop-up is this field's drop-down, and its first row is clicked as the
        // user would.
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        idle();
        return first;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private boolean placeAlarmSet() {
        // Looks for any alarm whose pending intent names BestLocationAlarmReceiver; alarms with an
        // intent that has no component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BestLocationAlarmReceiver.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private Intent nextSaveScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails unless the next started activity is the save screen.
        assertEquals(LocationSaveActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mapTabTakesThePlacesFromTheBackendAsMarkersAndList() throws Exception {
        // This place exists only on the backend, so the tab has to fetch it, store it and set the
        // place alarm.
        server.addPlaceBuzz(ANN, BOB, "Meet here", "Times Square, New York", LAT, LNG);
        MainActivity activity = openMapTab();
        Wait.until(() -> new SQLiteHandler(app).getLocationBuzzQueueGroupBy().size() == 1);
        assertTrue(placeAlarmSet());

        activity.findViewById(R.id.btnShowAll).performClick();
        ListView list = (ListView) activity.findViewById(R.id.listAllLocations);
        assertEquals("Bob Ray", ((LocationBuzz) list.getAdapter().getItem(0)).ContactName);

        // The place sits at the fix, so its marker is the one at the map centre.
        openCentreMarker((MapView) activity.findViewById(R.id.map));
        assertEquals("Meet here", nextSaveScreen().getStringExtra("GivenPlaceName"));
        // Opening the save screen from the marker also finishes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapControlsSwitchTheTypeGoToMyLocationAndRingTheBell() {
        // An unread count above zero is what the bell menu item is expected to show for.
        AppController.getInstance().getSharedVariable().edit().putInt("unreadNotificationCount", 2).commit();
        storePlace();
        MainActivity activity = openMapTab();
        GoogleMap map = mapOf((MapView) activity.findViewById(R.id.map));
        // The camera starts at the stored place in the park, not at the phone's fix in Times
        // Square.
        assertEquals(PARK_LAT, map.getCameraPosition().target.latitude, 1e-6);

        // Each click toggles the map type, so two clicks go to hybrid and back to normal.
        activity.findViewById(R.id.btnChangeView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.btnChangeView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        activity.findViewById(R.id.btnMyLocation).performClick();
        idle();
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_notification).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_notification);
        assertEquals(MainActivity.TAB_RECENT, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void mapWithNoFixYetGoesToTheFirstFixThatComes() {
        // With no last fix, the map has to wait for the next fix before it moves.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity activity = openMapTab();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PARK_LAT);
        fix.setLongitude(PARK_LNG);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(PARK_LAT, mapOf((MapView) activity.findViewById(R.id.map)).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void addButtonDropsAPinWhosePopUpOpensTheSaveScreen() {
        storePlace();
        MainActivity activity = openMapTab();
        activity.findViewById(R.id.fab_addLocation).performClick();
        idle();
        openCentreMarker((MapView) activity.findViewById(R.id.map));
        Intent save = nextSaveScreen();
        // The dropped pin takes the camera centre, which storePlace put at the park. The empty
        // BuzzerId and isLatLngChange mark it as a new place.
        assertEquals(PARK_LAT, save.getDoubleExtra("Latitude", 0), 1e-6);
        assertEquals("", save.getStringExtra("BuzzerId"));
        assertTrue(save.getBooleanExtra("isLatLngChange", false));
    }

    @Test
    public void pinDraggedToAPlaceWithOneAddressLineIsNamedByThatLine() {
        ShadowPlacesGeocoder.reset();
        // Only one address line is given; the second is null, so the name has to come from the
        // first line alone.
        ShadowPlacesGeocoder.add("Times Square", "Times Square, New York, NY 10036, USA", null, LAT, LNG);
        MainActivity activity = openMapTab();
        MapView map = (MapView) activity.findViewById(R.id.map);
        // The touch starts 5 px above the centre, where the pin is, and moves 40 px right and down
        // before the up.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 5;
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_MOVE, x + 40, y + 40);
        touch(map, MotionEvent.ACTION_UP, x + 40, y + 40);
        idle();
        openCentreMarker(map);
        assertEquals("Times Square, New York, NY 10036, USA", nextSaveScreen().getStringExtra("PlaceName"));
    }

    @Test
    public void placeSearchedForAContactOpensTheSaveScreen() throws Exception {
        MainActivity activity = openMapForBob();
        // This toast shows the contact is set and the search is ready for input.
        Wait.until(() -> "Now select your place".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Central Park, New York, NY 10024",
                pickFirstPlace((AutoCompleteTextView) activity.findViewById(R.id.editTextSearch), "central"));

        openCentreMarker((MapView) activity.findViewById(R.id.map));
        Intent save = nextSaveScreen();
        assertEquals(BOB, save.getStringExtra("contactNumber"));
        // The suggestion shows the address lines, but the save screen gets the feature name as
        // PlaceName.
        assertEquals("Central Park", save.getStringExtra("PlaceName"));
        assertEquals(PARK_LAT, save.getDoubleExtra("Latitude", 0), 1e-6);
    }

    @Test
    public void firstPlaceOpensAtMyPositionOnceLocationIsTurnedOn() throws Exception {
        // With GPS off, opening the map for a contact starts the location-settings screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = openMapForBob();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Even a cancelled settings result carries on once the provider is on, using the fix at
        // LAT/LNG, and sets FirstTimeCreateBuzz.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        Intent save = nextSaveScreen();
        assertEquals(BOB, save.getStringExtra("contactNumber"));
        assertEquals(LAT, save.getDoubleExtra("Latitude", 0), 1e-6);
        assertTrue(AppController.getInstance().getSharedVariable().getBoolean("FirstTimeCreateBuzz", false));
    }

    @Test
    public void firstPlaceWaitsForAFixWhenLocationWasJustTurnedOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off and no last fix, the screen has nothing to open at after settings return.
        // Only the park fix sent below opens the save screen, with the park's latitude.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity activity = openMapForBob();
        Intent settings = shadowOf(app).getNextStartedActivity();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PARK_LAT);
        fix.setLongitude(PARK_LNG);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(PARK_LAT, nextSaveScreen().getDoubleExtra("Latitude", 0), 1e-6);
    }

    @Test
    public void savingAPlaceBuzzStoresItAndStartsThePlaceAlarm() throws Exception {
        LocationSaveActivity activity = openSaveScreen("", "");
        ((EditText) activity.findViewById(R.id.txtGivenPlaceName)).setText("Meet at the gate");
        activity.findViewById(R.id.chkIsRepeat).performClick();
        activity.findViewById(R.id.chkIsTimely).performClick();
        activity.findViewById(R.id.bSelectTimeRangeFragment).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TimePicker) picker.findViewById(R.id.timePickerStart)).setCurrentHour(9);
        ((TimePicker) picker.findViewById(R.id.timePickerStart)).setCurrentMinute(30);
        ((TimePicker) picker.findViewById(R.id.timePickerEnd)).setCurrentHour(17);
        ((TimePicker) picker.findViewById(R.id.timePickerEnd)).setCurrentMinute(0);
        answer(DialogInterface.BUTTON_POSITIVE);

        activity.findViewById(R.id.btnsetLocationBuzz).performClick();
        Wait.until(activity::isFinishing);
        BackendServer.PlaceBuzz saved = server.placeBuzzes().get(0);
        assertEquals(BOB, saved.toNumber);
        assertEquals("Meet at the gate", saved.GivenPlaceName);
        assertEquals("Times Square, New York, NY 10036", saved.placeName);
        assertEquals("9,30,17,0", saved.repeatDays);
        assertFalse(saved.isRepeat);
        LocationBuzz row = new SQLiteHandler(app).getLocationBuzzQueueGroupBy().get(0);
        // The stored row's BuzzerId is the backend's id in text form, which ties the two copies
        // together.
        assertEquals(String.valueOf(saved.BuzzerId), row.BuzzerId);
        assertEquals("Bob Ray", row.ContactName);
        assertTrue(placeAlarmSet());
        assertEquals(MainActivity.class.getName(), startedActivity());
        // A fresh main screen opens on the map tab after a save.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.TAB_MAP, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void movingAPlaceBySearchAndDragGoesBackToTheSaveScreen() throws Exception {
        // Tapping the address opens the move screen at the save intent's position, LAT/LNG.
        openSaveScreen("", "").findViewById(R.id.layout_address).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        LocationEditActivity activity = Robolectric.buildActivity(LocationEditActivity.class, edit).setup().get();
        idle();
        MapView mapView = (MapView) activity.findViewById(R.id.map);
        GoogleMap map = mapOf(mapView);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);

        assertEquals("Central Park, New York, NY 10024",
                pickFirstPlace((AutoCompleteTextView) activity.findViewById(R.id.editTextSearch), "central"));
        // Picking the suggestion moves the camera to the park.
        assertEquals(PARK_LAT, map.getCameraPosition().target.latitude, 1e-6);

        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 5;
        touch(mapView, MotionEvent.ACTION_DOWN, x, y);
        touch(mapView, MotionEvent.ACTION_MOVE, x + 40, y + 40);
        touch(mapView, MotionEvent.ACTION_UP, x + 40, y + 40);
        idle();
        double lat = map.getCameraPosition().target.latitude, lng = map.getCameraPosition().target.longitude;
        // After the drag, the camera target lies south-east of the park by less than 0.01 degree
        // in each direction.
        assertTrue(lat < PARK_LAT && lat > PARK_LAT - 0.01 && lng > PARK_LNG && lng < PARK_LNG + 0.01);

        activity.findViewById(R.id.fab_SaveLocation).performClick();
        Intent save = nextSaveScreen();
        // The save intent carries exactly the camera target after the drag, to within 1e-9.
        assertEquals(lat, save.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(lng, save.getDoubleExtra("Longitude", 0), 1e-9);
        assertEquals(BOB, save.getStringExtra("contactNumber"));
        assertTrue(save.getBooleanExtra("isLatLngChange", false));
    }

    @Test
    public void deletingAPlaceFromTheMapListRemovesItEverywhere() throws Exception {
        storePlace();
        MainActivity activity = openMapTab();
        activity.findViewById(R.id.btnShowAll).performClick();
        idle();
        final ListView list = (ListView) activity.findViewById(R.id.listAllLocations);
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The list empties only once the backend's delete has answered, so the test waits for a
        // count of 0.
        Wait.until(() -> list.getAdapter().getCount() == 0);
        assertTrue(server.placeBuzzes().isEmpty());
        assertTrue(new SQLiteHandler(app).getLocationBuzzQueueGroupBy().isEmpty());
        // Once no place is left, the empty-state image shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_allBuzzImage).getVisibility());
    }

    @Test
    public void aDeleteAnsweredWithTextHidesTheProgressAndShowsTheServiceError() throws Exception {
        storePlace();
        MainActivity activity = openMapTab();
        activity.findViewById(R.id.btnShowAll).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listAllLocations);
        // The next DeleteLocationBuzz call gets a 200 with a plain-text body; it must be treated
        // as a failure and the row kept.
        server.answerNext("DeleteLocationBuzz", 200, "Server error");
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.apidown)));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deletingAPlaceFromTheSaveScreenRemovesItEverywhere() throws Exception {
        storePlace();
        LocationBuzz place = new SQLiteHandler(app).getLocationBuzzQueueGroupBy().get(0);
        LocationSaveActivity activity = openSaveScreen(place.BuzzerId, place.LocationBuzzQueueId);
        activity.findViewById(R.id.btnDeleteLocationBuzz).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Wait.until(activity::isFinishing);
        assertTrue(server.placeBuzzes().isEmpty());
        assertTrue(new SQLiteHandler(app).getLocationBuzzQueueGroupBy().isEmpty());
    }

    @Test
    public void aDeleteFromTheSaveScreenAnsweredWithTextKeepsThePlaceAndSaysSo() throws Exception {
        storePlace();
        LocationBuzz place = new SQLiteHandler(app).getLocationBuzzQueueGroupBy().get(0);
        LocationSaveActivity activity = openSaveScreen(place.BuzzerId, place.LocationBuzzQueueId);
        // Same plain-text reply, here on the save screen: the screen stays open and the stored row
        // is kept.
        server.answerNext("DeleteLocationBuzz", 200, "Server error");
        activity.findViewById(R.id.btnDeleteLocationBuzz).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> ShadowToast.showedToast(activity.getString(R.string.apidown)));
        assertFalse(activity.isFinishing());
        assertEquals(1, new SQLiteHandler(app).getLocationBuzzQueueGroupBy().size());
    }

    @Test
    public void aReplacementFailingOnAPlaceWithoutRepeatDaysKeepsTheStoredPlaces() {
        storePlace();
        SQLiteHandler db = new SQLiteHandler(app);
        // The batch is the stored row renamed "Lunch" plus a row without repeatDays. The whole
        // replacement must fail, leave no transaction open and keep "Picnic".
        LocationBuzzQueue lunch = db.getLocationBuzzQueueLocationService().get(0);
        lunch.GivenPlaceName = "Lunch";
        LocationBuzzQueue noDays = new LocationBuzzQueue();
        noDays.lastSendTime = "";
        db.UpdateLocationBuzzQueueHistory(Arrays.asList(lunch, noDays));
        assertFalse(db.getWritableDatabase().inTransaction());
        assertEquals(1, db.getLocationBuzzQueueCount());
        assertEquals("Picnic", db.getLocationBuzzQueueLocationService().get(0).GivenPlaceName);
    }

    @Test
    public void favouriteButtonAfterThreeOpensAsksForARating() {
        // This build counts as the first open. The next openMapTab is the second and still hides
        // the button; the third shows it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, openMapTab().findViewById(R.id.btnFavorite).getVisibility());
        MainActivity activity = openMapTab();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFavorite).getVisibility());
        activity.findViewById(R.id.btnFavorite).performClick();
        // Two dialogs are answered yes in turn before the store page opens and AppRatingGiven is
        // set.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(AppController.getInstance().getSharedVariable().getBoolean("AppRatingGiven", false));
    }

    @Test
    public void aFailedSaveReplyHidesTheProgressAndSaysSo() throws Exception {
        LocationSaveActivity activity = openSaveScreen("", "");
        ((EditText) activity.findViewById(R.id.txtGivenPlaceName)).setText("Meet at the gate");
        // A well-formed reply whose response field is 0 counts as a failed save: the progress
        // closes, a toast shows and the screen stays.
        server.answerNext("SaveLocationBuzzVC6", 200, "{\"response\":0}");
        activity.findViewById(R.id.btnsetLocationBuzz).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.apidown), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aMalformedContactSyncReplyHidesTheProgressAndSaysSo() {
        // A body that is not JSON at all must close the progress dialog and show the same toast.
        server.answerNext("ContactSync", 200, "<html>");
        syncContactsOnTheSaveScreen();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.apidown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aContactSyncAnsweredAfterTheSaveScreenIsGoneIsLeftAlone() {
        // The screen is ended while the sync is open; the test passes as long as the late reply
        // throws nothing.
        syncContactsOnTheSaveScreen().pause().stop().destroy();
        idle();
    }

    @Test
    public void anAddressGivenInOneLineIsThePlaceName() throws Exception {
        ShadowPlacesGeocoder.reset();
        ShadowPlacesGeocoder.add("Times Square", "Times Square, New York, NY 10036", null, LAT, LNG);
        LocationSaveActivity activity = openSaveScreen("", "");
        // A one-line address still lets the screen finish loading, and that line becomes the place
        // name.
        assertTrue(activity.findViewById(R.id.btnsetLocationBuzz).isEnabled());
        assertEquals("Times Square, New York, NY 10036", ((TextView) activity.findViewById(R.id.txtPlaceName)).getText().toString());
    }

    @Test
    public void aMapTypeTapBeforeTheMoveMapIsReadyChangesNothing() {
        // Only created: the map is handed over on a later turn of the main looper.
        LocationEditActivity activity = Robolectric.buildActivity(LocationEditActivity.class,
                saveIntent("", "").setClass(app, LocationEditActivity.class)).create().get();
        // This tap comes before the map is handed over and must not take effect. After mapOf, a
        // single tap gives hybrid, which shows the earlier tap was dropped.
        activity.findViewById(R.id.btnChangeView).performClick();
        GoogleMap map = mapOf((MapView) activity.findViewById(R.id.map));
        activity.findViewById(R.id.btnChangeView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }
}
