package service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each alarm to DirectBuzzService, which polls the server for a waiting buzz under a wake
 * lock it releases when the poll is answered.
 */
public class DirectBuzzAlarmReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "DirectBuzzAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent myService = new Intent(context, DirectBuzzService.class);
		startWakefulService(context, myService);


	}
}
