package service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import common.GlobalClass;

import java.util.List;

import utils.SQLiteHandler;
import utils.object.LocationBuzzQueue;

/**
 * This BestLocationAlarmReceiver class extends {@link android.support.v4.content.WakefulBroadcastReceiver}
 * in This class onReceive method calls the {@link BestLocationService} service,
 * or cancels the place alarm when no location buzz is queued
 */
public class BestLocationAlarmReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "TrackerAlarmReceiver";

    /**
     * onReceive method for {@link android.content.BroadcastReceiver}
     * @param context {@link Context} the context in which the receiver is running
     * @param intent {@link  Intent} from where it has been called an {@link Intent} will be
     *              passed
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The application context is used so the handler does not keep this receiver's short-lived
        // context.
        SQLiteHandler db = new SQLiteHandler(context.getApplicationContext());

        List<LocationBuzzQueue> locationBuzzQueues = db.getLocationBuzzQueueLocationService();

        // An empty queue cancels the place alarm so it stops firing. Otherwise BestLocationService
        // runs to handle the queued buzzes, under a wake lock it releases when they are done.
        if(locationBuzzQueues.size() == 0) GlobalClass.cancelPlaceAlarmManager(context);
        else startWakefulService(context, new Intent(context,BestLocationService.class));

    }

}
