/*
 * Runs on an alarm, takes one location fix accurate to under 500 m, and sends buzzes for stored
 * places the device has reached. onStartCommand builds a Play Services location client, and
 * onConnected asks for fused updates. The first accurate fix stops the updates and goes to
 * ProcessingLocation, which builds a bounding box and passes each queued row to SendLocationBuzz.
 * That method posts the buzz through SendPlaceBuzz, resets a repeating row once the user has left
 * the place, or resends a row that was queued while offline. A server answer of -1 falls back to
 * an SMS and then an offline post; a network error marks the row queued. The counters
 * locationProcessCount and locationCount track pending requests, so the wake lock is released once
 * every posted request has answered.
 */
package service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import common.CommonNotification;
import common.GlobalClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SQLiteHandler;
import utils.object.LocationBuzzQueue;

/**
 * The service implements the client's connection callbacks and the location listener itself, so
 * the client built in startTracking reports back to this instance.
 */
public class BestLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private boolean currentlyProcessingLocation = false;
    /**
     * Intent of the run in progress, kept so its wake lock can be released when the run ends. A
     * later start command does not replace it while a run is active.
     */
    private Intent wakefulIntent;

    /**
     * Half-width in degrees of the exit box that SendLocationBuzz checks. ProcessingLocation sets
     * it to the chosen precision but never below 0.01, which is about 1.1 km of latitude.
     */
    double offset = 0.01;
    /**
     * Arrival box around the current fix, rebuilt by ProcessingLocation for each fix. A place
     * counts as reached only when it lies strictly inside all four bounds.
     */
    double latmin, latmax, longmin, longmax;
    /**
     * locationProcessCount rises once per row in the loop, falls by one when a request is posted,
     * and rises again when that request answers. Example: three rows with one posted buzz leave it
     * at 2 after the loop, and it reaches 3 when the answer arrives.
     */
    int locationProcessCount = 0;
    int locationCount = 0;
    /**
     * Sender number taken from the local user record and sent as fromNumber in both POST requests.
     */
    public String myNumber;

    private static final String TAG = "BestLocationService";

    public BestLocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is cleared only when every buzz request has completed, or when location
        // permission is missing; the alarm's wake lock is released then. While it stays set,
        // further start commands are ignored and their wake locks released at once.
        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation = true;
            // Kept because processing finishes asynchronously, possibly long after this method has
            // returned.
            wakefulIntent = intent;
            startTracking();
        } else {
            BestLocationAlarmReceiver.completeWakefulIntent(intent);
        }

        // Not sticky: if the process is killed during a run, the service is not recreated without
        // a new start, and the next alarm begins a fresh run.
        return Service.START_NOT_STICKY;
    }

    private void startTracking() {
        Log.d(TAG, "startTracking");

        // Without Play Services no client is built, so no callbacks follow and only an error is
        // logged.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

            // A new client is built on each run, and this service receives its connection and
            // failure callbacks.
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }

        } else {
            Log.e(TAG, "unable to connect to google play services.");
        }
    }

    @Override
    public void onDestroy() {
        // Disconnecting the client ends any pending location updates when the service is torn
        // down.
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through start commands.
        return null;
    }

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {

            Log.e(TAG, "Position: " + location.getLatitude() + ", " + location.getLongitude() + " " + "Accuracy: " + location.getAccuracy());

            // getAccuracy is a radius in metres. Fixes of 500 m or worse are ignored, and updates
            // keep arriving until a better fix comes.
            boolean isAccurateEnough = location.getAccuracy() < 500;
            if (isAccurateEnough) {
                // Disconnecting before processing stops further callbacks, so each run processes
                // only one fix.
                stopLocationUpdates();
                ProcessingLocation(location);
            }
        }
    }

    private void stopLocationUpdates() {
        // Guarded, so calling this before a connection exists or after an earlier disconnect does
        // nothing.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Asks for fixes about every 5 s but accepts them as often as every 1 s, so a usable fix
        // comes soon after connecting.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);

        // Battery saving counts as on when the preference is unset, which picks balanced-power
        // accuracy over high accuracy.
        boolean isBatterySaveOn = AppController.getInstance().getSharedVariable().getBoolean("isBatterySaveOn", true);

        if (isBatterySaveOn) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        }

        // Either fine or coarse permission is enough for fused updates. With neither, the run ends
        // here and the wake lock is released, so the next alarm can try again.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            currentlyProcessingLocation = false;
            BestLocationAlarmReceiver.completeWakefulIntent(wakefulIntent);
            return;
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
        stopLocationUpdates();
        // After a failed connection the service stops itself.
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no run state changes here.
        Log.e(TAG, "GoogleApiClient connection has been suspend");
    }

    public void ProcessingLocation(Location location) {

        // The user record supplies the sender number. If there is no record, the rows are not read
        // and nothing is sent.
        SQLiteHandler db = new SQLiteHandler(getApplicationContext());
        HashMap<String, String> user = db.getUserDetails();

        if (user.size() > 0) {
            myNumber = user.get("contactno");
            double MyLatitude = location.getLatitude();
            double MyLongitude = location.getLongitude();

            // An unset preference falls back to Street, and an unrecognised value keeps the local
            // offset at 0.01.
            String savedPrecision = AppController.getInstance().getSharedVariable().getString("selectedPrecision", "Street - 200m");

            // Local precision offset; the field offset, which the exit check uses, keeps 0.01 unless
            // the chosen box is wider, so the exit box is never smaller than the arrival box.
            double offset = 0.01;
            // Half-widths in degrees at 111.32 km per degree of latitude: 0.002 is about 222 m,
            // 0.01 about 1.1 km and 0.1 about 11 km. A degree of longitude covers fewer metres
            // away from the equator.
            if (savedPrecision.equalsIgnoreCase("Street - 200m")) {
                offset = 0.002;
            } else if (savedPrecision.equalsIgnoreCase("Town or Village - 1km")) {
                offset = 0.01;
            } else if (savedPrecision.equalsIgnoreCase("City or District - 10km")) {
                offset = 0.1;
            }
            // Example: Street gives an arrival half-width of 0.002 but an exit half-width of 0.01.
            // A place reached within about 222 m is therefore reset only once it is more than 0.01
            // degrees away plus the fix's accuracy.
            this.offset = Math.max(0.01, offset);

            // Example: at latitude 51.5 with Street precision the box runs from 51.498 to 51.502.
            latmax = MyLatitude + offset;
            latmin = MyLatitude - offset;
            longmax = MyLongitude + offset;
            longmin = MyLongitude - offset;

            // Sent to the server as placeAddress, and used by sendSMS to decide whether the place
            // name goes into the text.
            boolean IsAddressInMessageOn = AppController.getInstance().getSharedVariable().getBoolean("isAddressInMessageOn", false);
            String strAddressInMessageOn = "0";

            if (IsAddressInMessageOn) {
                strAddressInMessageOn = "1";
            } else {
                strAddressInMessageOn = "0";
            }

            // Every returned row is handed to SendLocationBuzz; its isRepeat decides the flags
            // passed along.
            List<LocationBuzzQueue> locationBuzzQueues = db.getLocationBuzzQueueLocationService();
            // Fixed before the loop, so MakeCurrentProcessToFalse compares the counter against the
            // full row count for this fix.
            locationCount = locationBuzzQueues.size();

            for (int i = 0; i < locationBuzzQueues.size(); i++) {
                // Counted before SendLocationBuzz runs. If it posts a request, SendPlaceBuzz takes
                // the count back until that request answers.
                locationProcessCount++;

                LocationBuzzQueue locationBuzzQueue = locationBuzzQueues.get(i);

                // One-off rows pass false for the new-row flag and the exit-reset flag. Repeating
                // rows pass true for both, so the server is asked for a new row whose id is
                // stored, and the row can be reset after the user leaves.
                if (!locationBuzzQueue.isRepeat) {

                    SendLocationBuzz(db, locationBuzzQueue, location, true, true, false, locationBuzzQueue.repeatDays, false, strAddressInMessageOn);

                } else {
                    SendLocationBuzz(db, locationBuzzQueue, location, true, true, true, locationBuzzQueue.repeatDays, true, strAddressInMessageOn);
                }
            }

            // If there are no rows, or no row posted anything, the counter already equals
            // locationCount and the run ends here. Otherwise the last request callback ends it.
            MakeCurrentProcessToFalse();
        }
    }

    private void MakeCurrentProcessToFalse() {
        // Ends the run once no counted row has a request pending. The counter is reset for the
        // next run, which reassigns locationCount before its loop.
        if (locationProcessCount == locationCount) {
            currentlyProcessingLocation = false;
            locationProcessCount = 0;
            BestLocationAlarmReceiver.completeWakefulIntent(wakefulIntent);
        }
    }

    private void SendLocationBuzz(SQLiteHandler db, LocationBuzzQueue locationBuzzQueue, Location location, boolean IsSent, boolean IsSentDB, boolean IsCreateNewRowWithIsSentFalse, String repeatDays, boolean IsNeedToUpdateWhenNoLocation, String strAddressInMessageOn) {

        // A row not queued offline is sent only when the place is in the arrival box, the row is
        // unsent and the time window allows it. Queued rows skip the box and window checks.
        if (!locationBuzzQueue.isLocationBuzzQueued) {
            if (locationBuzzQueue.Latitude > latmin && locationBuzzQueue.Latitude < latmax && locationBuzzQueue.Longitude > longmin && locationBuzzQueue.Longitude < longmax) {

                if (!locationBuzzQueue.isBuzzSend) {
                    if (IsTimeFallInRange(repeatDays)) {
                        SendPlaceBuzz(db, locationBuzzQueue, IsSent, IsSentDB, IsCreateNewRowWithIsSentFalse, repeatDays, IsNeedToUpdateWhenNoLocation, false, strAddressInMessageOn);
                    }
                }

            } else {

                // Exit handling needs both the caller's flag, which is true only for repeating
                // rows, and the row's own IsNeedToUpdateWhenNoLocation.
                if (IsNeedToUpdateWhenNoLocation) {
                    if (locationBuzzQueue.IsNeedToUpdateWhenNoLocation) {

                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        // Turns the accuracy radius from metres into degrees at 111.32 km per
                        // degree, widening the exit box so a noisy fix is not taken as leaving.
                        double MyLatitudeLongitudeAccuracy = location.getAccuracy() * 0.001 / 111.32;

                        // Here offset is the field, 0.01 or the wider precision chosen above.
                        // Example: with 0.01 and 400 m accuracy the exit box half-width is about
                        // 0.0136 degrees.
                        double latitudeAccuracyMax = offset + latitude + MyLatitudeLongitudeAccuracy;
                        double latitudeAccuracyMin = latitude - offset - MyLatitudeLongitudeAccuracy;
                        double longitudeAccuracyMax = offset + longitude + MyLatitudeLongitudeAccuracy;
                        double longitudeAccuracyMin = longitude - offset - MyLatitudeLongitudeAccuracy;

                        if (locationBuzzQueue.Latitude > latitudeAccuracyMin && locationBuzzQueue.Latitude < latitudeAccuracyMax && locationBuzzQueue.Longitude > longitudeAccuracyMin && locationBuzzQueue.Longitude < longitudeAccuracyMax) {
                            Log.e(TAG, "Falling in accuracy offset.");
                        } else {
                            Log.e(TAG, "Falling in accuracy Exit offset.");
                            // Clears the row's flags so the repeating buzz can fire again on the
                            // next arrival.
                            db.updateLocationBuzzbyId(locationBuzzQueue.LocationBuzzQueueId, false, false, repeatDays);
                        }
                    }
                }
            }

        } else {
            // A row queued by an earlier failed send is resent even if the user has since moved,
            // and it reports its stored arrival time.
            if (!locationBuzzQueue.isBuzzSend) {
                SendPlaceBuzz(db, locationBuzzQueue, IsSent, IsSentDB, IsCreateNewRowWithIsSentFalse, repeatDays, IsNeedToUpdateWhenNoLocation, true, strAddressInMessageOn);
            }
        }
    }


    // for sending places buzz
    private void SendPlaceBuzz(SQLiteHandler db, LocationBuzzQueue locationBuzzQueue, boolean IsSent, boolean IsSentDB, boolean IsCreateNewRowWithIsSentFalse, String repeatDays, boolean IsNeedToUpdateWhenNoLocation, boolean IsLocationBuzzQueued, String strAddressInMessageOn) {

        // Given back by exactly one later step. That can be this request's success, other-code or
        // JSON-error branch, the missing-SMS-permission branch, SendOfflineBuzz after an SMS, or
        // the error listener.
        locationProcessCount--;

        // Tag used to cancel the request
        String tag_string_req = "req_buzz";

        // All whitespace and any '+' are removed before posting. Example: "+1 555 0100" becomes
        // "15550100".
        final String strFinToNumber = locationBuzzQueue.ContactNumber.replaceAll("\\s+", "").replace("+", "");

        // Captured once, so userReachTime and userSendTime share one instant, and the error path
        // stores the same value as the arrival time.
        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_BUZZERSENDLOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {

                    JSONObject jObj = new JSONObject(response);
                    // A response of 1 means success, -1 asks for the SMS fallback, and any other
                    // value just ends this row's request.
                    int jerror_code = jObj.getInt("response");

                    if (jerror_code == 1) {

                        int newBuzzerId = jObj.getInt("SendBuzzId");
                        int ContactUserId = jObj.getInt("ToUserId");
                        String ContactProfileImage = jObj.getString("ToContactProfileImage");
                        GlobalClass.updateRecentOnSend(getApplicationContext(), ContactUserId, locationBuzzQueue.ContactNumber, locationBuzzQueue.ContactName, ContactProfileImage, false);

                        // Stores the sent state and the exit flag. For repeating rows the stored
                        // buzzer id is then replaced by the server's new SendBuzzId.
                        db.updateLocationBuzzbyId(locationBuzzQueue.LocationBuzzQueueId, IsSentDB, IsNeedToUpdateWhenNoLocation, repeatDays);
                        CommonNotification.SentBuzzNotification(getApplicationContext(), locationBuzzQueue);

                        if (IsCreateNewRowWithIsSentFalse) {
                            db.updateBuzzerIdByLocationBuzzId(locationBuzzQueue.LocationBuzzQueueId, newBuzzerId);
                        }

                        locationProcessCount++;
                        MakeCurrentProcessToFalse();

                    } else if (jerror_code == -1) // fall back to SMS
                    {

                        // Below API 23 the SMS permission is granted at install. From 23 on it is
                        // checked at runtime. After an SMS, SendOfflineBuzz restores the counter;
                        // without the permission no SMS is sent and the counter is restored here.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                            sendSMS(getApplicationContext(), db, locationBuzzQueue, IsSent, IsSentDB, IsCreateNewRowWithIsSentFalse, repeatDays, IsNeedToUpdateWhenNoLocation, IsLocationBuzzQueued, strAddressInMessageOn);
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                            if (checkSelfPermission(Manifest.permission.SEND_SMS)
                                    == PackageManager.PERMISSION_GRANTED) {

                                sendSMS(getApplicationContext(), db, locationBuzzQueue, IsSent, IsSentDB, IsCreateNewRowWithIsSentFalse, repeatDays, IsNeedToUpdateWhenNoLocation, IsLocationBuzzQueued, strAddressInMessageOn);
                            } else {
                                locationProcessCount++;
                                MakeCurrentProcessToFalse();
                            }
                        }

                    } else {
                        locationProcessCount++;
                        MakeCurrentProcessToFalse();
                    }

                } catch (JSONException e) {
                    locationProcessCount++;
                    MakeCurrentProcessToFalse();
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a first failure changes the database. A row that is already queued stays
                // queued and is retried on a later run.
                if (!IsLocationBuzzQueued) {
                    if (locationBuzzQueue.isRepeat) {
                        // For repeating rows, the original row is updated and a queued copy is
                        // added, with this time as arrival and exit reset off. One-off rows are
                        // marked queued in place with this time.
                        db.updateLocationBuzzbyIdWhenOffline(locationBuzzQueue.LocationBuzzQueueId, true, false, false, repeatDays);

                        locationBuzzQueue.isLocationBuzzQueued = true;
                        locationBuzzQueue.arrivedTime = strCurrDateTimeUtc;
                        locationBuzzQueue.isBuzzSend = false;
                        locationBuzzQueue.isRepeat = true;
                        locationBuzzQueue.IsNeedToUpdateWhenNoLocation = false;

                        db.addtoLocationBuzzQueue(locationBuzzQueue);
                    } else {
                        db.updateIsQueuedByLocationBuzzId(locationBuzzQueue, strCurrDateTimeUtc);
                    }
                }
                locationProcessCount++;
                MakeCurrentProcessToFalse();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the request body, so lastSendTime is read then
                // and can be later than userSendTime.
                Map<String, String> params = new HashMap<String, String>();
                params.put("BuzzerId", String.valueOf(locationBuzzQueue.BuzzerId));
                params.put("fromNumber", myNumber);
                params.put("toNumber", strFinToNumber);

                if (IsLocationBuzzQueued) {
                    // Queued rows report their stored arrival time; fresh sends report the
                    // captured current time.
                    params.put("userReachTime", locationBuzzQueue.arrivedTime);
                } else {
                    params.put("userReachTime", strCurrDateTimeUtc);
                }

                params.put("userSendTime", strCurrDateTimeUtc);
                params.put("isLocationBuzz", "1");
                params.put("istoSend", "1");
                params.put("GivenPlaceName", locationBuzzQueue.GivenPlaceName);
                params.put("placeName", locationBuzzQueue.PlaceName);
                params.put("placeAddress", strAddressInMessageOn);
                params.put("latitiude", String.valueOf(locationBuzzQueue.Latitude));
                params.put("longitude", String.valueOf(locationBuzzQueue.Longitude));

                if (locationBuzzQueue.isRepeat) {
                    params.put("isRepeat", "1");
                } else {
                    params.put("isRepeat", "0");
                }

                params.put("repeatDays", repeatDays);
                params.put("lastSendTime", GlobalClass.getCurrentDateTimeUTC());

                if (IsCreateNewRowWithIsSentFalse) {
                    params.put("IsCreateNewRowWithIsSentFalse", "1");
                } else {
                    params.put("IsCreateNewRowWithIsSentFalse", "0");
                }

                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                7500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A 7500 ms timeout with no retries means a slow server reaches the error listener, which
        // queues the row instead of resending it.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    public void sendSMS(final Context context, final SQLiteHandler db, final LocationBuzzQueue locationBuzzQueue, final boolean IsSent, final boolean IsSentDB, final boolean IsCreateNewRowWithIsSentFalse, final String repeatDays, final boolean IsNeedToUpdateWhenNoLocation, final boolean IsLocationBuzzQueued, String strAddressInMessageOn) {

        String reachedTime;

        // A queued row's SMS shows its stored arrival time converted to local display form;
        // otherwise the current local time is shown.
        if (locationBuzzQueue.isLocationBuzzQueued) {
            reachedTime = GlobalClass.ConvertDateTimeUTCtoLocalDisplayLocale(context, locationBuzzQueue.arrivedTime);
        } else {
            reachedTime = GlobalClass.getCurrentDateTimeDisplay();
        }

        String message = "";

        // When the address flag is "0" only the given name heads the text; "1" adds the place name
        // on a second line.
        if (strAddressInMessageOn.equals("0")) {
            message = locationBuzzQueue.GivenPlaceName + "\nAt " + reachedTime + "\n" + GlobalClass.GetPlaceBuzzMessageText(context);
        } else {
            message = locationBuzzQueue.GivenPlaceName + "\n" + locationBuzzQueue.PlaceName + "\nat " + reachedTime + "\n" + GlobalClass.GetPlaceBuzzMessageText(context);
        }

        SmsManager sms = SmsManager.getDefault();
        // divideMessage splits text longer than one SMS. All parts go to the same number, cleaned
        // of whitespace and '+' as for the server, then prefixed with "+".
        ArrayList<String> parts = sms.divideMessage(message);
        sms.sendMultipartTextMessage("+" + locationBuzzQueue.ContactNumber.replaceAll("\\s+", "").replace("+", ""), null, parts, null, null);

        // The offline endpoint then records the buzz sent by SMS. Its callbacks give back the
        // count taken in SendPlaceBuzz.
        SendOfflineBuzz(context, db, locationBuzzQueue, IsSent, IsSentDB, IsCreateNewRowWithIsSentFalse, repeatDays, IsNeedToUpdateWhenNoLocation, IsLocationBuzzQueued, strAddressInMessageOn);
    }

    public void SendOfflineBuzz(final Context context, final SQLiteHandler db, final LocationBuzzQueue locationBuzzQueue, final boolean IsSent, final boolean IsSentDB, final boolean IsCreateNewRowWithIsSentFalse, final String repeatDays, final boolean IsNeedToUpdateWhenNoLocation, final boolean IsLocationBuzzQueued, final String strAddressInMessageOn) {

        // Tag used to cancel the request
        String tag_string_req = "req_buzz";

        final String strFinToNumber = locationBuzzQueue.ContactNumber.replaceAll("\\s+", "").replace("+", "");

        final String strCurrDateTimeUtc = GlobalClass.getCurrentDateTimeUTC();
        // Same parameters as SendPlaceBuzz but a different endpoint. A failed post here is not
        // queued, since the SMS has already gone out.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_BUZZERSENDOFFLINELOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(response);
                    int jerror_code = jObj.getInt("response");
                    // Only a success updates the row, the recent list and the notification. The
                    // count is restored whatever the answer is.
                    if (jerror_code == 1) {
                        int newBuzzerId = jObj.getInt("SendBuzzId");
                        int ContactUserId = jObj.getInt("ToUserId");
                        String ContactProfileImage = jObj.getString("ToContactProfileImage");
                        GlobalClass.updateRecentOnSend(context, ContactUserId, locationBuzzQueue.ContactNumber, locationBuzzQueue.ContactName, ContactProfileImage, false);

                        db.updateLocationBuzzbyId(locationBuzzQueue.LocationBuzzQueueId, IsSentDB, IsNeedToUpdateWhenNoLocation, repeatDays);
                        CommonNotification.SentBuzzNotification(context, locationBuzzQueue);

                        if (IsCreateNewRowWithIsSentFalse) {
                            db.updateBuzzerIdByLocationBuzzId(locationBuzzQueue.LocationBuzzQueueId, newBuzzerId);
                        }
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

                // Placed after the try, so JSON errors and other response codes also restore the
                // count.
                locationProcessCount++;
                MakeCurrentProcessToFalse();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure here only restores the count; the row keeps its current state
                // in the database.
                locationProcessCount++;
                MakeCurrentProcessToFalse();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("BuzzerId", String.valueOf(locationBuzzQueue.BuzzerId));
                params.put("fromNumber", myNumber);
                params.put("toNumber", strFinToNumber);

                if (IsLocationBuzzQueued) {
                    params.put("userReachTime", locationBuzzQueue.arrivedTime);
                } else {
                    params.put("userReachTime", strCurrDateTimeUtc);
                }

                params.put("userSendTime", strCurrDateTimeUtc);

                params.put("isLocationBuzz", "1");
                params.put("istoSend", "1");
                params.put("GivenPlaceName", locationBuzzQueue.GivenPlaceName);
                params.put("placeName", locationBuzzQueue.PlaceName);
                params.put("placeAddress", strAddressInMessageOn);
                params.put("latitiude", String.valueOf(locationBuzzQueue.Latitude));
                params.put("longitude", String.valueOf(locationBuzzQueue.Longitude));

                if (locationBuzzQueue.isRepeat) {
                    params.put("isRepeat", "1");
                } else {
                    params.put("isRepeat", "0");
                }
                params.put("repeatDays", repeatDays);
                params.put("lastSendTime", GlobalClass.getCurrentDateTimeUTC());

                if (IsCreateNewRowWithIsSentFalse) {
                    params.put("IsCreateNewRowWithIsSentFalse", "1");
                } else {
                    params.put("IsCreateNewRowWithIsSentFalse", "0");
                }

                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                7500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    // check repeat time falls under current time to start location based buzz.
    private boolean IsTimeFallInRange(String repeatDays) {
        // Starts as true, so an empty value or the text "null" means there is no window and
        // sending is allowed.
        boolean inRange = true;

        if (repeatDays.isEmpty() || repeatDays == "" || repeatDays.equalsIgnoreCase("null")) {
            // no time window set: always in range
        } else {
            // The value needs at least four comma-separated fields: start hour, start minute, end
            // hour, end minute. Example: "9,00,17,30" gives a window of 9:00 to 17:30.
            String[] strTimeInterval = repeatDays.split(",");
            String strStartTime = strTimeInterval[0] + ":" + strTimeInterval[1], strEndtime = strTimeInterval[2] + ":" + strTimeInterval[3];

            try {

                // Both ends and the current time are parsed with the same pattern, so all three
                // fall on the same day and compare by time of day to the minute.
                SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
                Date dateObjStart = sdf.parse(strStartTime);
                Date dateObjEnd = sdf.parse(strEndtime);

                // Current time of day
                String currentTime = new SimpleDateFormat("H:mm").format(new Date());

                Date currentDateTime = sdf.parse(currentTime);
                // With the end test below, the window includes both ends. In the example it is in
                // range at 9:00 and at 17:30, but not at 17:31.
                if ((currentDateTime.after(dateObjStart)) && (currentDateTime.before(dateObjEnd)) || (currentDateTime.equals(dateObjStart))) {
                    // within the window
                } else if (currentDateTime.equals(dateObjEnd)) {
                    // at the end of the window
                } else {
                    inRange = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // A window that cannot be parsed, such as one with a non-numeric hour, blocks
                // sending.
                inRange = false;
            }
        }

        return inRange;
    }

    public Date dateTime(Date date, Date time) {
        // getYear and getMonth return the same forms the deprecated constructor takes (years since
        // 1900, months from 0), so they pass straight through. Seconds come from time, and the
        // result uses the default time zone.
        return new Date(date.getYear(), date.getMonth(), date.getDate(), time.getHours(), time.getMinutes(), time.getSeconds());
    }

}
