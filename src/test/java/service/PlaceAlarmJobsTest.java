/*
 * Robolectric tests of the place-buzz path, from a saved place to a sent buzz. savePlaceBuzz posts
 * a buzz to the backend, stores the returned rows and starts the place alarm. alarmThenFix fires
 * that alarm, runs the location service it starts and feeds it one network fix. The tests then
 * read the backend's received buzzes, notification 102, the rows still waiting and the SMS shadow;
 * the service controller is kept in a field so that later alarms meet the same service.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import app.AppController;

import backend.BackendServer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.android.internal.telephony.ISms;

import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import phone.ContactsProvider;
import support.AppTestBase;
import support.Wait;
import utils.SQLiteHandler;
import utils.object.BuzzDetail;
import utils.object.LocationBuzzQueue;
import utils.object.LocationBuzzesDetail;

public class PlaceAlarmJobsTest extends AppTestBase {

    /**
     * One degree of latitude is about 111 km, so the offsets below put a fix about 111 m (0.001),
     * 555 m (0.005) or 111 km (1) from this point.
     */
    private static final double HOME_LAT = 40.7128, HOME_LNG = -74.0060;
    /**
     * Bob in digits only; the phone book holds him as "+1 212-555-0111", and setup registers him
     * on the backend, so buzzes to him go through the app.
     */
    private static final String BOB = "12125550111";

    private LocationManager locationManager;
    private ServiceController<BestLocationService> service;

    @Before
    public void signInWithLocationOn() {
        // Cy Poe is in the phone book, but setup adds only Bob to the backend, so Cy's number is
        // the one the SMS tests use.
        ContactsProvider.install("Bob Roy", "+1 212-555-0111", "Cy Poe", "+1 212-555-0122");
        signIn("Ann Lee", "12125550100");
        server.addUser("Bob Roy", BOB, "1", "secret");
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * A place buzz as the save screen leaves it: saved on the backend, its rows stored, the place
     * alarm started.
     */
    private void savePlaceBuzz(String place, String toNumber, double lat, double lng, String repeatDays) throws Exception {
        BuzzDetail d = new BuzzDetail();
        d.fromNumber = "12125550100";
        d.toNumber = toNumber;
        d.userSendTime = d.lastSendTime = GlobalClass.getCurrentDateTimeUTC();
        d.isLocationBuzz = 1;
        d.GivenPlaceName = place;
        d.placeName = d.placeAddress = place + " Street";
        d.latitiude = String.valueOf(lat);
        d.longitude = String.valueOf(lng);
        d.repeatDays = repeatDays;
        LocationBuzzesDetail all = new LocationBuzzesDetail();
        all.buzzerIds = "";
        all.buzzDetails = Collections.singletonList(d);
        HttpURLConnection http = (HttpURLConnection) new URL("http://backend.example/api/SaveLocationBuzzVC6").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // The body is one form field, locationBuzzes, holding the URL-encoded JSON of all the
            // buzzes.
            out.write(("locationBuzzes=" + URLEncoder.encode(new Gson().toJson(all), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        JsonObject answer = new Gson().fromJson(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        List<LocationBuzzQueue> rows = new ArrayList<>();
        // Each element of buzzDetails becomes one stored row, with the buzzer ID the backend gave
        // it.
        for (JsonElement e : answer.getAsJsonArray("buzzDetails")) {
            JsonObject o = e.getAsJsonObject();
            LocationBuzzQueue q = new LocationBuzzQueue();
            q.BuzzerId = o.get("BuzzerId").getAsInt();
            q.ContactUserID = o.get("ContactUserid").getAsInt();
            q.ContactNumber = o.get("ContactNumber").getAsString();
            q.ContactName = GlobalClass.getContactName(app, q.ContactNumber);
            q.ContactPhoto = o.get("ContactPhoto").getAsString();
            q.GivenPlaceName = place;
            q.PlaceName = q.PlaceAddress = place + " Street";
            q.Latitude = lat;
            q.Longitude = lng;
            q.repeatDays = repeatDays;
            q.lastSendTime = GlobalClass.ConvertUTCDateTimeToLocalFromString(o.get("lastSendTime").getAsString());
            rows.add(q);
        }
        new SQLiteHandler(app).AddLocationBuzzQueueHistory(rows);
        // The rows are stored before the alarm starts, so its first run finds them.
        GlobalClass.startPlaceAlarmManager(app);
    }

    private ShadowAlarmManager.ScheduledAlarm placeAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (BestLocationAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The place alarm goes off, the service it starts gets this fix, and the requests it makes are
     * answered.
     */
    private void alarmThenFix(double lat, double lng, BooleanSupplier until) throws Exception {
        // Firing the alarm sends its intent, and idling the looper runs the receiver, which is
        // expected to start BestLocationService.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(placeAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BestLocationService.class.getName(), started.getComponent().getClassName());
        // The service lives on between alarms, as on a phone.
        if (service == null) {
            // Created only on the first alarm: later alarms deliver a start command to the same
            // instance, with no second onCreate.
            service = Robolectric.buildService(BestLocationService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The send completes later, so the test waits for the caller's condition instead of
        // asserting at once.
        Wait.until(until);
    }

    /** The big text of the "sent" notification, or null. */
    private String sentNotification() {
        // 102 is the id of the "sent" notification; its big text reads, for example, "Sent: Home".
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    private List<LocationBuzzQueue> waitingRows() {
        return new SQLiteHandler(app).getLocationBuzzQueueLocationService();
    }

    @Test
    public void arrivalSendsThePlaceBuzz() throws Exception {
        savePlaceBuzz("Home", BOB, HOME_LAT, HOME_LNG, "");
        // The fix 0.001 degrees north, about 111 m off, falls inside the 200 m street precision,
        // so Home is sent, and afterwards neither the backend's place-buzz list nor the waiting
        // rows keep it.
        alarmThenFix(HOME_LAT + 0.001, HOME_LNG, () -> sentNotification() != null);
        BackendServer.Buzz buzz = server.buzzes().get(0);
        assertEquals(BOB, buzz.toNumber);
        assertEquals("Home", buzz.GivenPlaceName);
        assertTrue(server.placeBuzzes().isEmpty());
        assertTrue(waitingRows().isEmpty());
        assertEquals("Sent: Home", sentNotification());
    }

    @Test
    public void theAlarmTakesAWakeLockThatTheSentPlaceBuzzReleases() throws Exception {
        savePlaceBuzz("Home", BOB, HOME_LAT, HOME_LNG, "");
        alarmThenFix(HOME_LAT, HOME_LNG, () -> sentNotification() != null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The place names of the buzzes the backend received, in order. */
    private List<String> sentPlaces() {
        List<String> places = new ArrayList<>();
        for (BackendServer.Buzz buzz : server.buzzes()) {
            places.add(buzz.GivenPlaceName);
        }
        return places;
    }

    @Test
    public void onlyPlacesInsideThePrecisionAndTheTimeWindowAreSent() throws Exception {
        // Gym's window starts two hours from now, so it is shut: at hour 14 it reads "16,0,17,0",
        // and at hour 23 the modulo gives "1,0,2,0". Home's "0,0,23,59" spans the day, and Park,
        // about 555 m off, lies beyond 200 m, so only Home goes.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Saved first, so that a wrong send would reach the backend before the right one.
        savePlaceBuzz("Gym", BOB, HOME_LAT, HOME_LNG, (hour + 2) % 24 + ",0," + (hour + 3) % 24 + ",0");
        savePlaceBuzz("Park", BOB, HOME_LAT + 0.005, HOME_LNG, "");
        savePlaceBuzz("Home", BOB, HOME_LAT, HOME_LNG, "0,0,23,59");
        alarmThenFix(HOME_LAT, HOME_LNG, () -> sentNotification() != null);
        assertEquals(Arrays.asList("Home"), sentPlaces());

        // The park, some 550 m away, lies outside the street's 200 m but inside the town's 1 km.
        AppController.getInstance().getSharedVariable().edit().putString("selectedPrecision", "Town or Village - 1km").commit();
        // The second alarm, at the 1 km precision, sends Park but not Home again, and Gym stays
        // waiting.
        alarmThenFix(HOME_LAT, HOME_LNG, () -> server.buzzes().size() == 2);
        assertEquals(Arrays.asList("Home", "Park"), sentPlaces());
        assertEquals("Gym", waitingRows().get(0).GivenPlaceName);
    }

    /** The phone's SMS service, which the platform asks for the SIM that sends. */
    public static class SmsService implements IInterface {
        public int getPreferredSmsSubscription() {
            return 1;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    @Test
    public void aNumberNotOnTheAppGetsAnSms() throws Exception {
        // Cy's number has no account on the backend, so the buzz goes as an SMS to the number with
        // a plus added, starting with the place name and "\nAt ". The backend still records it,
        // marked as sent by SMS.
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
        savePlaceBuzz("Home", "12125550122", HOME_LAT, HOME_LNG, "");
        alarmThenFix(HOME_LAT, HOME_LNG, () -> sentNotification() != null);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+12125550122", sms.getDestinationAddress());
        assertTrue(sms.getParts().get(0).startsWith("Home\nAt "));
        assertTrue(server.buzzes().get(0).bySms);
        assertTrue(waitingRows().isEmpty());
    }

    @Test
    public void withoutTheSmsPermissionTheNextAlarmStillSends() throws Exception {
        // With SEND_SMS denied, the first send cannot go; its condition returns at once and settle
        // lets the attempt finish. The second place, about 111 km north with the fix there, must
        // still reach the backend, and Home never does.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        savePlaceBuzz("Home", "12125550122", HOME_LAT, HOME_LNG, "");
        alarmThenFix(HOME_LAT, HOME_LNG, () -> true);
        Wait.settle();
        savePlaceBuzz("Park", BOB, HOME_LAT + 1, HOME_LNG, "");
        alarmThenFix(HOME_LAT + 1, HOME_LNG, () -> sentNotification() != null);
        assertEquals(Arrays.asList("Park"), sentPlaces());
    }

    @Test
    public void aStoredNumberWithPlusAndSpacesGetsTheSmsAtTheCleanedNumber() throws Exception {
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
        savePlaceBuzz("Home", "12125550122", HOME_LAT, HOME_LNG, "");
        List<LocationBuzzQueue> rows = waitingRows();
        // The stored number is rewritten with a plus and spaces; the SMS goes to "+12125550122",
        // with the spaces dropped and the plus kept.
        rows.get(0).ContactNumber = "+1 212 555 0122";
        new SQLiteHandler(app).UpdateLocationBuzzQueueHistory(rows);
        alarmThenFix(HOME_LAT, HOME_LNG, () -> sentNotification() != null);
        assertEquals("+12125550122", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aTappedSentNotificationIsNotAddedToByTheNextSend() throws Exception {
        savePlaceBuzz("Home", BOB, HOME_LAT, HOME_LNG, "");
        savePlaceBuzz("Park", BOB, HOME_LAT + 0.001, HOME_LNG, "");
        // Home and Park, about 111 m apart, both lie within 200 m of the fix, so one alarm sends
        // both.
        alarmThenFix(HOME_LAT, HOME_LNG, () -> server.buzzes().size() == 2);
        Wait.settle();
        // A tap opens the history tab and takes the notification away, without its delete intent.
        app.getSystemService(NotificationManager.class).cancel(102);
        savePlaceBuzz("Gym", BOB, HOME_LAT + 1, HOME_LNG, "");
        alarmThenFix(HOME_LAT + 1, HOME_LNG, () -> sentNotification() != null);
        // After the cancel, the next send shows only its own place instead of adding to the
        // earlier text.
        assertEquals("Sent: Gym", sentNotification());
    }

    @Test
    public void aFailedSendIsQueuedAndSentOnTheNextAlarm() throws Exception {
        savePlaceBuzz("Home", BOB, HOME_LAT, HOME_LNG, "");
        // The socket closes as the try block ends, so its port refuses connections, and HTTP
        // through that proxy port fails until pointAppAtIt sets the port again.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The failed send leaves the row queued with an arrival time recorded, and shows no "sent"
        // notification.
        alarmThenFix(HOME_LAT, HOME_LNG, () -> waitingRows().get(0).isLocationBuzzQueued);
        String arrived = waitingRows().get(0).arrivedTime;
        assertNotNull(arrived);
        assertNull(sentNotification());

        // Back online, and elsewhere: the queued buzz goes with the time of arrival.
        server.pointAppAtIt();
        // The second fix is 111 km away, yet the queued buzz is sent with the recorded arrival as
        // its reach time, and the row is removed.
        alarmThenFix(HOME_LAT + 1, HOME_LNG, () -> sentNotification() != null);
        assertEquals(Arrays.asList("Home"), sentPlaces());
        assertEquals(arrived, server.buzzes().get(0).reachTime);
        assertTrue(waitingRows().isEmpty());
    }

    @Test
    public void aQueuedRowThatFailsToStoreLeavesNoTransactionOpen() {
        SQLiteHandler db = new SQLiteHandler(app);
        LocationBuzzQueue row = new LocationBuzzQueue();
        row.lastSendTime = "";
        row.repeatDays = "";
        // A row with empty send time and days is added; after it, and after a store that fails on
        // null repeatDays, no transaction may stay open.
        db.addtoLocationBuzzQueue(row);
        assertFalse(db.getWritableDatabase().inTransaction());
        row.repeatDays = null;
        db.AddLocationBuzzQueueHistory(Collections.singletonList(row));
        assertFalse(db.getWritableDatabase().inTransaction());
        row.repeatDays = "";
        row.arrivedTime = GlobalClass.getCurrentDateTimeUTC();
        db.addtoLocationBuzzQueue(row);
        // A later add with an arrival time shows up as one waiting row, so the database still
        // accepts writes.
        assertEquals(1, waitingRows().size());
    }

    @Test
    public void locationOffCancelsTheAlarmAndAsksToTurnItOnAndOnRestartsIt() throws Exception {
        savePlaceBuzz("Home", BOB, HOME_LAT, HOME_LNG, "");
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper idles, both providers being off has removed the place alarm and
        // shown one notification asking to turn location on, whose tap opens the location
        // settings.
        assertNull(placeAlarm());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.strTurnOnLocationServiceSetting), String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(shown.get(0).contentIntent).getSavedIntent().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the network provider back on by itself is enough to set the alarm again.
        assertNotNull(placeAlarm());
    }
}
