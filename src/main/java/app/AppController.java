package app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import common.GlobalClass;

import service.DirectBuzzAlarmReceiver;

/**
 * The application: one shared preferences file, one Volley request queue, the analytics calls
 * (logged, as no analytics service is used), the repeating alarm that polls for incoming buzzes
 * and the call state that GlobalClass.IsPhoneStateBusy follows.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private static final String PREF_NAME = "BuzzerPreference";
    /**
     * How often DirectBuzzAlarmReceiver asks the server for a waiting buzz.
     */
    public static final long BUZZ_POLL_INTERVAL = 60 * 1000;

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        startBuzzPollAlarm();
        // The buzz tone and overlay wait while a call rings or is on.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                GlobalClass.IsPhoneStateBusy = state != TelephonyManager.CALL_STATE_IDLE;
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public SharedPreferences getSharedVariable() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag == null || tag.isEmpty() ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void trackScreenView(String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
    }

    /**
     * Schedules the repeating alarm that reaches DirectBuzzAlarmReceiver; the same PendingIntent
     * replaces any earlier one.
     */
    private void startBuzzPollAlarm() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, DirectBuzzAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + BUZZ_POLL_INTERVAL,
                BUZZ_POLL_INTERVAL, pendingIntent);
    }
}
