/*
 * Records an incoming buzz and alerts the user about it. Each broadcast increments a persisted
 * unread count. If the sender is not muted, it posts a buzz or location notification, then briefly
 * shows an overlay view. The notification carries a delete intent that an inner receiver listens
 * for, which resets the count to zero once the notification is dismissed. The overlay is added
 * through the WindowManager and removed after a fixed delay on the thread that ran onReceive.
 */
package service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;

import app.AppController;

import common.CommonNotification;
import common.GlobalClass;

import in.velsanor.buzzer.R;

public class BuzzNotificationReceiver extends BroadcastReceiver {

	static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 100;
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
	private WindowManager windowManager;
	private ImageView chatHead;
	SharedPreferences userMutePreference;
	public int unreadNotificationCount = 0;
	/**
	 * Listens for the dismissal broadcast. It resets both the field and the stored count to 0,
	 * then unregisters itself from the application context it was registered on.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unreadNotificationCount = 0;
			SharedPreferences.Editor edit = AppController.getInstance()
					.getSharedVariable().edit();
			edit.putInt("unreadNotificationCount", unreadNotificationCount);
			edit.commit();
			context.getApplicationContext().unregisterReceiver(this);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// The stored value, not the field, is the source of truth, so the count carries across
		// broadcasts and receiver instances.
		unreadNotificationCount = AppController.getInstance()
				.getSharedVariable().getInt("unreadNotificationCount", 0);
		// The package restriction keeps the dismissal broadcast inside this app, where only the
		// inner receiver's filter picks it up.
		Intent intentDelete = new Intent(NOTIFICATION_DELETED_ACTION);
		intentDelete.setPackage(context.getPackageName());
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, intentDelete, 0);

		SharedPreferences.Editor edit = AppController.getInstance()
				.getSharedVariable().edit();
		// The pre-increment stores and passes the new value. For example, a stored 2 becomes 3
		// both in preferences and in the notification, and the dismissal later writes 0.
		edit.putInt("unreadNotificationCount", ++unreadNotificationCount);
		edit.commit();

		int ContactUserId = intent.getIntExtra("ContactUserId", 0);
		String ContactUserName = intent.getStringExtra("ContactUserName");
		String ContactUserNumber = intent.getStringExtra("ContactUserNumber");
		String ContactUserPhoto = intent.getStringExtra("ContactUserPhoto");

		boolean isLocationBuzz = intent.getBooleanExtra("isLocationBuzz", false);
		String placeName = intent.getStringExtra("placeName");
		String buzzSendTime = intent.getStringExtra("buzzSendTime");
		String GivenPlaceName = intent.getStringExtra("GivenPlaceName");
		// The converted send time is passed only on the location path; the plain buzz notification
		// does not take it.
		buzzSendTime = GlobalClass.ConvertDateTimeUTCtoLocalDisplayLocale(context, buzzSendTime);


		userMutePreference = context.getSharedPreferences("userMutePreference",
				Context.MODE_PRIVATE);
		// Mute flags are keyed by the sender's number, and an unknown number defaults to not
		// muted. When muted, the count is still incremented, but nothing is shown and no dismissal
		// listener is registered.
		boolean isMute = userMutePreference.getBoolean(ContactUserNumber,
				false);

		if (!isMute) {
			// Registered only when a notification is shown, as only its dismissal unregisters it.
			context.getApplicationContext().registerReceiver(receiver,
					new IntentFilter(NOTIFICATION_DELETED_ACTION));
			if (isLocationBuzz) {
				CommonNotification.ReceiveLocationNotification(
						context,
						AppController.getInstance().getSharedVariable(),
						ContactUserId, ContactUserName, ContactUserNumber,
						ContactUserPhoto, placeName, buzzSendTime,GivenPlaceName,
						unreadNotificationCount, pendingDeleteIntent);

			} else {
				CommonNotification.ReceiveBuzzNotification(
						context,
						AppController.getInstance().getSharedVariable(),
						ContactUserId, ContactUserName, ContactUserNumber,
						ContactUserPhoto, placeName, unreadNotificationCount,
						pendingDeleteIntent);
			}

			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			chatHead = new ImageView(context);
			// From API level M, drawing an overlay needs the user's permission. Without it, a
			// settings notification asking for the permission is shown instead of the overlay.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						if (!Settings.canDrawOverlays(context)) { // if Setting permisson not allow yet
							CommonNotification.SmallSettingOnNotificationForBuzzView(
									context,
									context.getString(R.string.buzzViewDrawPermission));
						} else{
							CommonNotification.BuzzView(context,
									AppController.getInstance().getSharedVariable(),
									windowManager, chatHead);
							// The overlay is removed after BUZZ_VIEW_TIME_OUT, 3000 ms.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									windowManager.removeView(chatHead);
								}
							}, BUZZ_VIEW_TIME_OUT);
						}

			} else {
				// Below M, no permission check is made. The overlay is skipped only while the
				// phone state flag reports a call in progress.
				if (!GlobalClass.IsPhoneStateBusy) // showing sticker if Phone call not ongoing
				{
					CommonNotification.BuzzView(context,
							AppController.getInstance().getSharedVariable(),
							windowManager, chatHead);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							windowManager.removeView(chatHead);
						}
					}, BUZZ_VIEW_TIME_OUT);

				}
			}

		}

	}
	/**
	 * Delay in milliseconds that both postDelayed calls wait before removing the overlay view.
	 */
	private static int BUZZ_VIEW_TIME_OUT = 3000;

}
