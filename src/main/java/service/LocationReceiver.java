/*
 * Reacts to location providers being switched on or off while location buzzes are queued. When
 * location is available, it starts the place alarm. When it is not, it cancels the alarm and posts
 * a single reminder to turn location back on. A stored flag makes sure repeated "off" broadcasts
 * do not post the reminder again. The flag is cleared when location returns, so the next
 * switch-off warns again.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import app.AppController;

import common.CommonNotification;
import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.util.List;

import utils.SQLiteHandler;
import utils.object.LocationBuzzQueue;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            // A missing preference counts as enabled, so this only stops when the user has
            // explicitly set it to false.
            boolean isLocationNotification = AppController.getInstance().getSharedVariable().getBoolean("isLocationNotification", true);
            if(isLocationNotification) {
                SQLiteHandler db = new SQLiteHandler(context.getApplicationContext());
                List<LocationBuzzQueue> locationBuzzQueues  =  db.getLocationBuzzQueueLocationService();
                int locationCount =  locationBuzzQueues.size();
                // With no queued location buzzes, provider changes are ignored entirely: the alarm
                // is not touched and no reminder is shown.
                if(locationCount>0){
                    boolean isLocationServiceOn = GlobalClass.isGPSorNetworkEnabled(context.getApplicationContext());

                    SharedPreferences idpref=context.getSharedPreferences("locationnotification", Context.MODE_PRIVATE);
                    // Records whether the turn-on reminder has already been shown since location
                    // last went off.
                    boolean isNotified= idpref.getBoolean("isNotified", false);
                    // The flag is reset here so a later switch-off produces a fresh reminder.
                    if(isLocationServiceOn)
                    {
                        GlobalClass.startPlaceAlarmManager(context);
                        if(isNotified){
                            SharedPreferences.Editor edit = idpref.edit();
                            edit.putBoolean("isNotified",false);
                            edit.commit();
                        }
                    }
                    else
                    {
                        GlobalClass.cancelPlaceAlarmManager(context);
                            // The reminder is posted only on the first switch-off. For example,
                            // turning location off twice in a row gives one notification, because
                            // the second broadcast finds the flag already true.
                            if(!isNotified)
                        {
                                CommonNotification.SmallSettingOnNotification(context.getApplicationContext(), context.getString(R.string.strTurnOnLocationServiceSetting));
                                SharedPreferences.Editor edit = idpref.edit();
                                edit.putBoolean("isNotified",true);
                                edit.commit();
                        }
                    }

                }

            }
        }


    }

}
