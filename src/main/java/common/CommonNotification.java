/*
 * Builds and posts the app's status-bar notifications for received buzzes, received location
 * buzzes, sent buzzes and settings prompts, and plays the outgoing tone. Received notifications
 * all post under id 101, so each new one replaces the last. The sent notification posts under id
 * 102 and is built from a place-to-names map kept as Gson JSON in the
 * "BuzzerPlaceSentNotification" preferences file. SentBuzzNotification reads that map, adds the
 * new contact, saves it and renders it, and the static receiver blanks the stored JSON when that
 * notification is dismissed. The received builders pass their builder to setVibrateAndLight after
 * setting the sound, so vibration and light follow the user's shared settings.
 */
package common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import app.AppController;

import com.google.gson.Gson;

import in.velsanor.buzzer.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ui.MainActivity;
import ui.person.BuzzPersonActivity;

import utils.object.LocationBuzzQueue;

public class CommonNotification {
    /**
     * Used both as the PendingIntent request code and as the notification id for every received
     * buzz and location buzz, so a new received notification replaces whatever received
     * notification is showing instead of stacking beside it.
     */
    public static int requestIdReceivedBuzzNotification=101;
    /**
     * Action of the broadcast fired when the sent notification is dismissed; the same string
     * builds the delete Intent and the receiver's IntentFilter, so both must stay equal for the
     * stored map to be reset.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "SENT_NOTIFICATION_DELETED";

    /**
     * Request code and notification id of the combined sent notification; it differs from 101, so
     * sent and received notifications each replace only their own kind. SentBuzzNotification also
     * looks for this id among the active notifications.
     */
    private static int requestIdSendBuzzNotification=102;
    /**
     * Posts the notification for a plain received buzz. With unreadNotificationCount above one,
     * say 3, it shows the app title with "3 new Buzz" and opens MainActivity on its recent tab.
     * With one or fewer it shows the contact's name with "Buzz" and opens that contact's
     * BuzzPersonActivity. The caller's delete intent is attached in both cases.
     */
    public static void ReceiveBuzzNotification(Context context, SharedPreferences userPreference, int ContactUserId, String ContactUserName,
                                               String ContactUserNumber,String ContactUserPhoto, String PlaceName,int unreadNotificationCount,PendingIntent pendingDeleteIntent) {
        if(unreadNotificationCount > 1){
            String message = unreadNotificationCount+" new Buzz";
            // The "RecentTab" extra is what asks MainActivity for its recent list in the summary
            // case.
            Intent resultIntent = new Intent(context, MainActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("RecentTab", true);
            resultIntent.putExtras(b);
            int SmallIcon;
            // Lollipop and later draw small icons as white silhouettes, so a separate icon
            // resource is picked there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SmallIcon = R.mipmap.ic_buznotification_lol;
            } else {
                SmallIcon = R.mipmap.ic_buznotification;
            }

            // FLAG_UPDATE_CURRENT with request code 101 replaces the extras of a matching existing
            // PendingIntent, so a tap delivers the latest bundle rather than one from an earlier
            // buzz.
            PendingIntent pIntent = PendingIntent.getActivity(context, requestIdReceivedBuzzNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(SmallIcon).setTicker(message)
                    .setContentTitle(context.getString(R.string.notificationtitle))
                    .setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pIntent).setDeleteIntent(pendingDeleteIntent)
                    .setAutoCancel(true);

            // setColor only has an effect from Lollipop on; blue marks plain buzzes, while
            // location notifications use yellow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int buzzerBlueColor = context.getResources().getColor(R.color.blue);
                mBuilder.setColor(buzzerBlueColor);
            }

            // An empty preference means no custom tone was chosen, so the tone bundled in res/raw
            // is addressed through an android.resource URI; otherwise the stored string is parsed
            // as the tone's URI.
            String userSavedToneURL=userPreference.getString("customToneURI","");
            if(userSavedToneURL.isEmpty())
            {
                Uri buzz_sound = Uri.parse("android.resource://in.velsanor.buzzer/" + R.raw.buzztone);
                mBuilder.setSound(buzz_sound);
            }
            else {
                Uri customTone=Uri.parse(userSavedToneURL);
                mBuilder.setSound(customTone);
            }

            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Passing false keeps the sound set just above; true would make setVibrateAndLight
            // replace it with the system default notification sound.
            boolean IsPlayNotificationTone=false; //Not playing any default notification tone.
            setVibrateAndLight(context,mBuilder,IsPlayNotificationTone);
            // Reusing id 101 updates an already visible received notification in place.
            mNotificationManager.notify(requestIdReceivedBuzzNotification, mBuilder.build());

        }
        else {
            String message = "Buzz";
            // These extras make BuzzPersonActivity open on the buzzing contact; hasInstalled true
            // and isFromContact false are fixed for every received buzz.
            Intent resultIntent = new Intent(context, BuzzPersonActivity.class);
            Bundle b = new Bundle();
            b.putInt("contactUserid",ContactUserId);
            b.putString("contactName",ContactUserName);
            b.putString("contactNumber",ContactUserNumber);
            b.putString("contactPhoto", ContactUserPhoto);
            b.putBoolean("hasInstalled", true);
            b.putBoolean("isFromContact", false);
            resultIntent.putExtras(b);
            int SmallIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SmallIcon = R.mipmap.ic_buznotification_lol;
            } else {
                SmallIcon = R.mipmap.ic_buznotification;
            }

            PendingIntent pIntent = PendingIntent.getActivity(context, requestIdReceivedBuzzNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Unlike the summary case, the title here is the contact's name rather than the app
            // title.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(SmallIcon).setTicker(message)
                    .setContentTitle(ContactUserName).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pIntent).setDeleteIntent(pendingDeleteIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int buzzerBlueColor = context.getResources().getColor(R.color.blue);
                mBuilder.setColor(buzzerBlueColor);
            }

            String userSavedToneURL=userPreference.getString("customToneURI","");
            if(userSavedToneURL.isEmpty())
            {
                Uri buzz_sound = Uri.parse("android.resource://in.velsanor.buzzer/" + R.raw.buzztone);
                mBuilder.setSound(buzz_sound);
            }
            else {
                Uri customTone=Uri.parse(userSavedToneURL);
                mBuilder.setSound(customTone);
            }

            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean IsPlayNotificationTone=false; //Not playing any default notification tone.
            setVibrateAndLight(context,mBuilder,IsPlayNotificationTone);
            mNotificationManager.notify(requestIdReceivedBuzzNotification, mBuilder.build());
        }
    }

    /**
     * Same split as ReceiveBuzzNotification but for a location buzz, with yellow color, the
     * location icon and low priority. Above one unread it shows "N new Buzz" and opens the recent
     * tab. Otherwise the title is the contact's name, the text is GivenPlaceName, and the expanded
     * view adds "At " plus buzzSendTime, so a passed "10:30 AM" reads "At 10:30 AM".
     */
    public static void ReceiveLocationNotification(Context context, SharedPreferences userPreference, int ContactUserId,
                                                   String ContactUserName, String ContactUserNumber, String ContactUserPhoto, String PlaceName,
                                                   String buzzSendTime, String GivenPlaceName, int unreadNotificationCount, PendingIntent pendingDeleteIntent) {
        if(unreadNotificationCount > 1) {
            String message1 = unreadNotificationCount + " new Buzz";

            Intent resultIntent = new Intent(context, MainActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("RecentTab", true);
            resultIntent.putExtras(b);
            int SmallIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SmallIcon = R.mipmap.ic_locnotification_lol;
            } else {
                SmallIcon = R.mipmap.ic_locnotification;
            }

            PendingIntent pIntent = PendingIntent.getActivity(context, requestIdReceivedBuzzNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(SmallIcon)
                    .setContentTitle(context.getString(R.string.notificationtitle))
                    .setContentText(message1).setDeleteIntent(pendingDeleteIntent).setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int buzzerYellowColor = context.getResources().getColor(R.color.yellow);
                mBuilder.setColor(buzzerYellowColor);
            }

            String userSavedToneURL = userPreference.getString("customToneURI", "");
            if (userSavedToneURL.isEmpty()) {
                Uri buzz_sound = Uri.parse("android.resource://in.velsanor.buzzer/" + R.raw.buzztone);
                mBuilder.setSound(buzz_sound);
            } else {
                Uri customTone = Uri.parse(userSavedToneURL);
                mBuilder.setSound(customTone);
            }

            // The expanded style is built separately so its big title can differ from the
            // collapsed title; in this summary case both show the app title.
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(message1);
            bigText.setBigContentTitle(context.getString(R.string.notificationtitle));
            mBuilder.setStyle(bigText);
            // PRIORITY_LOW ranks location notifications below default ones on versions that honour
            // the builder's priority.
            mBuilder.setPriority(Notification.PRIORITY_LOW);
            mBuilder.setContentIntent(pIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean IsPlayNotificationTone=false; //Not playing any default notification tone.
            setVibrateAndLight(context,mBuilder,IsPlayNotificationTone);
            mNotificationManager.notify(requestIdReceivedBuzzNotification, mBuilder.build());
        }
        else {
            String message1 = GivenPlaceName;
            String summaryText = "At " + buzzSendTime;

            // The application context is used to build the intent; only the component and extras
            // decide which activity opens and with what.
            Intent resultIntent = new Intent(context.getApplicationContext(), BuzzPersonActivity.class);
            Bundle b = new Bundle();
            b.putInt("contactUserid", ContactUserId);
            b.putString("contactName", ContactUserName);
            b.putString("contactNumber", ContactUserNumber);
            b.putString("contactPhoto", ContactUserPhoto);
            b.putBoolean("hasInstalled", true);
            b.putBoolean("isFromContact", false);
            resultIntent.putExtras(b);
            int SmallIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SmallIcon = R.mipmap.ic_locnotification_lol;
            } else {
                SmallIcon = R.mipmap.ic_locnotification;
            }

            PendingIntent pIntent = PendingIntent.getActivity(context, requestIdReceivedBuzzNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(SmallIcon)
                    .setContentTitle(ContactUserName).setContentText(message1).setDeleteIntent(pendingDeleteIntent).setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int buzzerYellowColor = context.getResources().getColor(R.color.yellow);
                mBuilder.setColor(buzzerYellowColor);
            }

            String userSavedToneURL = userPreference.getString("customToneURI", "");
            if (userSavedToneURL.isEmpty()) {
                Uri buzz_sound = Uri.parse("android.resource://in.velsanor.buzzer/" + R.raw.buzztone);
                mBuilder.setSound(buzz_sound);
            } else {
                Uri customTone = Uri.parse(userSavedToneURL);
                mBuilder.setSound(customTone);
            }

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(message1);
            bigText.setBigContentTitle(ContactUserName);
            // The summary line appears only in the expanded view, under the place name.
            bigText.setSummaryText(summaryText);
            mBuilder.setStyle(bigText);
            mBuilder.setPriority(Notification.PRIORITY_LOW);
            mBuilder.setContentIntent(pIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean IsPlayNotificationTone=false; //Not playing any default notification tone.
            setVibrateAndLight(context,mBuilder,IsPlayNotificationTone);
            // Same id 101 as plain buzzes, so a location buzz and a plain buzz replace each other.
            mNotificationManager.notify(requestIdReceivedBuzzNotification, mBuilder.build());
        }
    }

    /**
     * Adds this buzz's contact to a persisted map of place to contact names, then shows one
     * aggregated "sent" notification under id 102. The map survives across calls while the
     * notification is shown, so repeated sends keep growing the same notification.
     */
    public static void SentBuzzNotification(Context context,LocationBuzzQueue locationBuzzQueue) {

        NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The delete PendingIntent uses request code 0 and no flags, so repeated calls get back
        // the same broadcast intent.
        Intent intentDelete = new Intent(NOTIFICATION_DELETED_ACTION);
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentDelete, 0);
        // Registering on the application context keeps the receiver alive after the calling
        // component ends; the receiver unregisters itself after its first delivery.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
        // The returned map is a working copy; changes reach storage only through
        // SavePlaceBuzzSentNotification.
        HashMap<String, String> sentNotifications=getSentNotificationMap(context);
        // A tap takes the notification away without its delete intent, so the names kept for a
        // sent notification no longer shown are dropped and the list starts afresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications exists from API 23, hence the M check; below that the stored
            // map is reset only by the delete broadcast.
            boolean isSentShown = false;
            for (StatusBarNotification shown : mNotificationManager.getActiveNotifications()) {
                if (shown.getId() == requestIdSendBuzzNotification) isSentShown = true;
            }
            if (!isSentShown) sentNotifications.clear();
        }
        // Entries are keyed by GivenPlaceName and hold comma-joined contact names. Example: with
        // "Office" -> "Ann" stored, a send to Bob at Office makes it "Office" -> "Ann, Bob", while
        // a send to Cy at Home adds a second entry "Home" -> "Cy".
        if(sentNotifications.containsKey(locationBuzzQueue.GivenPlaceName)){
            String PreviousContactName=sentNotifications.get(locationBuzzQueue.GivenPlaceName);
            String NewContactNames=PreviousContactName+", "+locationBuzzQueue.ContactName;
            sentNotifications.put(locationBuzzQueue.GivenPlaceName,NewContactNames);//This will update the previous data with new person name
            // Saved before rendering, so the next call builds on this contact.
            SavePlaceBuzzSentNotification(context,sentNotifications);
        }
        else {
            sentNotifications.put(locationBuzzQueue.GivenPlaceName,locationBuzzQueue.ContactName);

            SavePlaceBuzzSentNotification(context,sentNotifications);
        }

        if(sentNotifications.size() > 0) {
            String message1 = "";
            String summaryText = "";
            String reachedTime = GlobalClass.getCurrentDateTimeDisplay();
            // A queued location buzz carries its arrival time in UTC, which is converted to a
            // local display string; otherwise the current time is used.
            if (locationBuzzQueue.isLocationBuzzQueued) {
                reachedTime = GlobalClass.ConvertDateTimeUTCtoLocalDisplayLocale(context, locationBuzzQueue.arrivedTime);
            } else {
                reachedTime = GlobalClass.getCurrentDateTimeDisplay();
            }
            boolean isSingle=false;
            // isSingle is true only when one place holds one name: splitting "Ann" on commas gives
            // one part, while "Ann, Bob" gives two, "Ann" and " Bob".
            if(sentNotifications.size() == 1){
                Iterator<Map.Entry<String, String>> iter = sentNotifications.entrySet().iterator();
                while(iter.hasNext()) {

                    Map.Entry pair = iter.next();
                    String[] val = pair.getValue().toString().split(",");
                    if(val.length == 1){
                        isSingle=true;
                    }
                    else{
                        isSingle=false;
                    }

                }
            }
            Intent resultIntent;
            // Several contacts or places open the recent tab in MainActivity; a single contact
            // opens BuzzPersonActivity with the extras of this send.
            if(isSingle==false) {
                 resultIntent = new Intent(context, MainActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("RecentTab", true);
                resultIntent.putExtras(b);
            }
            else{
                resultIntent = new Intent(context.getApplicationContext(), BuzzPersonActivity.class);
                Bundle b = new Bundle();
                b.putInt("contactUserid", locationBuzzQueue.ContactUserID);
                b.putString("contactName", locationBuzzQueue.ContactName);
                b.putString("contactNumber", locationBuzzQueue.ContactNumber);
                b.putString("contactPhoto", locationBuzzQueue.ContactPhoto);
                b.putBoolean("hasInstalled", true);
                b.putBoolean("isFromContact", false);
                resultIntent.putExtras(b);
            }
            // Request code 102 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose target and
            // extras follow the latest send.
            PendingIntent pIntent = PendingIntent.getActivity(context, requestIdSendBuzzNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int SmallIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SmallIcon = R.mipmap.ic_locnotification_lol;
            } else {
                SmallIcon = R.mipmap.ic_locnotification;
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(SmallIcon)
                    .setContentTitle(context.getString(R.string.notificationtitle))
                    .setContentText(message1).setDeleteIntent(pendingDeleteIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int buzzerYellowColor=context.getResources().getColor(R.color.yellow);
                mBuilder.setColor(buzzerYellowColor);
            }
            // Two or more places use an inbox layout, with a header line and one line per place
            // giving its name count, e.g. "2 contact(s): Office". HashMap iteration decides the
            // order of these lines.
            if(sentNotifications.size() > 1) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(context.getString(R.string.notificationtitle));
                inboxStyle.addLine("Buzz sent to");
                Iterator<Map.Entry<String, String>> iter = sentNotifications.entrySet().iterator();
                while (iter.hasNext()) {

                    Map.Entry pair = iter.next();
                    String[] val = pair.getValue().toString().split(",");
                    inboxStyle.addLine(val.length+" contact(s): "+pair.getKey());

                }
                mBuilder.setStyle(inboxStyle);
            }
            // With one place the loop runs once, and summaryText takes the stored names for that
            // place.
            if(sentNotifications.size() == 1){
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                Iterator<Map.Entry<String, String>> iter = sentNotifications.entrySet().iterator();
                while(iter.hasNext()) {

                    Map.Entry pair = iter.next();

                    // With a single key, that key is this send's GivenPlaceName, because it was
                    // put into the map just above.
                    message1 = "Sent: "+locationBuzzQueue.GivenPlaceName;

                    summaryText=pair.getValue().toString();

                }
                bigText.bigText(message1);
                mBuilder.setContentText(message1);
                // A single name becomes the big title itself; several names keep the app title and
                // list them as "To: Ann, Bob".
                if(isSingle){
                    bigText.setBigContentTitle(summaryText);
                }
                else {
                    bigText.setBigContentTitle(context.getString(R.string.notificationtitle));
                    bigText.setSummaryText("To: " + summaryText);
                }
                mBuilder.setStyle(bigText);
            }
            // PRIORITY_MAX ranks the sent notification above the received ones, which use default
            // or low priority.
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setContentIntent(pIntent);
            // Notification.DEFAULT_ALL turns on the default sound, vibration and lights for this
            // notification.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);

            // Posting under 102 replaces the previous sent notification, which is how repeated
            // sends grow one notification.
            mNotificationManager.notify(requestIdSendBuzzNotification, mBuilder.build());
        }
        else{
            // Builds one sentence naming the contact, the place and the reached time, e.g. "Buzz
            // sent to Ann. You reached Office at 10:30". This notification has no delete intent,
            // so dismissing it does not touch the stored map.
            String reachedTime = GlobalClass.getCurrentDateTimeDisplay();
            if (locationBuzzQueue.isLocationBuzzQueued) {
                reachedTime = GlobalClass.ConvertDateTimeUTCtoLocalDisplayLocale(context, locationBuzzQueue.arrivedTime);
            } else {
                reachedTime = GlobalClass.getCurrentDateTimeDisplay();
            }
            String message1 = "Buzz sent to "+locationBuzzQueue.ContactName+". You reached "+locationBuzzQueue.PlaceName+" at "+reachedTime;
            Intent resultIntent = new Intent(context.getApplicationContext(), BuzzPersonActivity.class);
            Bundle b = new Bundle();
            b.putInt("contactUserid", locationBuzzQueue.ContactUserID);
            b.putString("contactName", locationBuzzQueue.ContactName);
            b.putString("contactNumber", locationBuzzQueue.ContactNumber);
            b.putString("contactPhoto", locationBuzzQueue.ContactPhoto);
            b.putBoolean("hasInstalled", true);
            b.putBoolean("isFromContact", false);
            resultIntent.putExtras(b);
            PendingIntent pIntent = PendingIntent.getActivity(context, requestIdSendBuzzNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int SmallIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SmallIcon = R.mipmap.ic_locnotification_lol;
            } else {
                SmallIcon = R.mipmap.ic_locnotification;
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(SmallIcon)
                    .setContentTitle(context.getString(R.string.notificationtitle))
                    .setContentText(message1)
                    .setAutoCancel(true);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int buzzerYellowColor=context.getResources().getColor(R.color.yellow);
                mBuilder.setColor(buzzerYellowColor);
            }

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(message1);
            bigText.setBigContentTitle(context.getString(R.string.notificationtitle));
            mBuilder.setStyle(bigText);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);

            mNotificationManager.notify(requestIdSendBuzzNotification, mBuilder.build());
        }
    }

    /**
     * Runs when the sent notification is dismissed. Writing an empty string makes
     * getSentNotificationMap return an empty map, so the next send starts a fresh list. A send
     * also starts one when the sent notification is no longer shown, as after a tap.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // This must be the same file and key that the map helpers below read and write.
            SharedPreferences placebuzzsent = context.getSharedPreferences("BuzzerPlaceSentNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = placebuzzsent.edit();
            editor.putString("sentNotification", "");
            // commit writes synchronously, so the next getSentNotificationMap call sees the blank
            // string and returns an empty map.
            editor.commit();
            // Pairs with the registration in SentBuzzNotification, which registers the receiver
            // again on each send.
            context.getApplicationContext().unregisterReceiver(this);
        }
    };
    /**
     * Shows chatHead as a floating image near the top-left of the screen, outside any activity.
     * TYPE_PHONE windows need the draw-over-apps permission, and
     * SmallSettingOnNotificationForBuzzView sends the user to grant it. Adding a view that is
     * already attached makes WindowManager throw, so chatHead must not already be shown.
     */
    public static void BuzzView(Context context,SharedPreferences userPreference, WindowManager windowManager,ImageView chatHead ) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        chatHead.setImageResource(R.drawable.boom);
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath, and TRANSLUCENT
        // keeps the image's transparent parts see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner: 50 across and
        // 100 down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 50;
        params.y = 100;

        windowManager.addView(chatHead, params);

    }

    /**
     * Applies the user's vibration and light choices from the app's shared preferences to a
     * builder before it is built. Vibration defaults to on. The light defaults to yellow, any name
     * not matched below also leaves it yellow, and "None" turns it off.
     */
    public static void setVibrateAndLight(Context context,NotificationCompat.Builder mBuilder,boolean IsPlayNotificationTone){

        boolean isBuzzerVibration=AppController.getInstance().getSharedVariable().getBoolean("isBuzzerVibration",true);
        if(isBuzzerVibration) {
            // The pattern alternates off and on durations in milliseconds: wait one second, then
            // vibrate for one second, once.
            long[] pattern = new long[]{1000, 1000};
            mBuilder.setVibrate(pattern);
        }
        int lightColor = Color.YELLOW;
        boolean IsBlinkLight = true;
        String userSavedLight=AppController.getInstance().getSharedVariable().getString("selectedLight","Yellow");
        // An empty string skips the switch and keeps the yellow default.
        if(userSavedLight.isEmpty()==false) {
            switch (userSavedLight){
                case "Red":
                    lightColor = Color.RED;
                    break;
                case "Yellow":
                    lightColor = Color.YELLOW;
                    break;
                case "Cyan":
                    lightColor = Color.CYAN;
                    break;
                case "Green":
                    lightColor = Color.GREEN;
                    break;
                case "White":
                    lightColor = Color.WHITE;
                    break;
                case "Blue":
                    lightColor = Color.BLUE;
                    break;
                case "None":
                    IsBlinkLight = false;
                    break;
            }
        }

        // The light stays on for 2000 ms and off for 4000 ms in each cycle, on devices with a
        // notification LED.
        if(IsBlinkLight)
          mBuilder.setLights(lightColor, 2000, 4000);

        // Because callers set their sound before this runs, true overrides any tone already chosen
        // with the system default notification sound.
        if(IsPlayNotificationTone) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }
    }

    /**
     * Posts a prompt that opens the system location source settings when tapped. The id comes from
     * the clock, so calls made at different moments post separate notifications rather than
     * replacing one another.
     */
    public static void SmallSettingOnNotification(Context context, String message)
    {
        Intent resultIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Casting the millisecond clock to int keeps only its low 32 bits, so the id can be
        // negative; it serves as both request code and notification id.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pIntent = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int SmallIcon;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SmallIcon=R.mipmap.ic_locnotification_lol;
        }
        else {
            SmallIcon=R.mipmap.ic_locnotification;
        }
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(SmallIcon)
                .setContentTitle(context.getString(R.string.notificationtitle))
                .setContentText(message)
                .setAutoCancel(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int buzzerYellowColor=context.getResources().getColor(R.color.yellow);
            mBuilder.setColor(buzzerYellowColor);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        bigText.setBigContentTitle(context.getString(R.string.notificationtitle));
        mBuilder.setStyle(bigText);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mBuilder.setContentIntent(pIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(requestID, mBuilder.build());
    }
    /**
     * Posts a prompt that opens the overlay permission screen, which BuzzView's window needs. The
     * fixed id 1000 means repeated calls replace one notification.
     */
    public static void SmallSettingOnNotificationForBuzzView(Context context, String message)
    {
        // The "package:" URI narrows the settings screen to this app.
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        int requestID = 1000;
        PendingIntent pIntent = PendingIntent.getActivity(context, requestID, i, PendingIntent.FLAG_UPDATE_CURRENT);
        int SmallIcon;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SmallIcon=R.mipmap.ic_buznotification_lol;
        }
        else {
            SmallIcon=R.mipmap.ic_buznotification;
        }
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(SmallIcon)
                .setContentTitle(context.getString(R.string.notificationtitle))
                .setContentText(message)
                .setAutoCancel(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int buzzerYellowColor=context.getResources().getColor(R.color.yellow);
            mBuilder.setColor(buzzerYellowColor);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        bigText.setBigContentTitle(context.getString(R.string.notificationtitle));
        mBuilder.setStyle(bigText);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mBuilder.setContentIntent(pIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(requestID, mBuilder.build());
    }

    /**
     * Plays the sent tone once if the "isBuzzOutgoingTone" preference, on by default, allows it.
     * The tone is skipped when the ringer is silent or on vibrate, or while
     * GlobalClass.IsPhoneStateBusy is set.
     */
    public static void PlaySentSound(Context context){
        boolean isBuzzOutgoingTone=AppController.getInstance().getSharedVariable().getBoolean("isBuzzOutgoingTone",true);
        if(isBuzzOutgoingTone) {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.senttone);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isSilentOrVibrate = false;
            // A ringer mode not listed leaves isSilentOrVibrate false, so the tone plays.
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    isSilentOrVibrate = true;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    isSilentOrVibrate = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    isSilentOrVibrate = false;
                    break;
            }
            // The player is released when the tone ends, or at once when it does not play.
            if (!isSilentOrVibrate && !GlobalClass.IsPhoneStateBusy) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
            } else {
                mp.release();
            }
        }
    }

    /**
     * Overwrites the stored map with a single entry from this buzz, keyed by PlaceName, dropping
     * every entry saved before.
     */
    public static void storePlaceBuzzSentNotification(Context ctx, LocationBuzzQueue locationBuzzQueue){
        SentNotificationMapper sentNotificationMapper=new SentNotificationMapper();
        sentNotificationMapper.sent=new HashMap<>();
        sentNotificationMapper.sent.put(locationBuzzQueue.PlaceName ,locationBuzzQueue.ContactName);

        Gson gson = new Gson();
        // Gson serializes the wrapper object, so the JSON holds the map under the wrapper's sent
        // field; getSentNotificationMap reads it back through the same wrapper class.
        String serializedMap=gson.toJson(sentNotificationMapper);
        SharedPreferences placebuzzsent=ctx.getSharedPreferences("BuzzerPlaceSentNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = placebuzzsent.edit();
        editor.putString("sentNotification", serializedMap);
        editor.commit();
    }

    /**
     * Returns the stored place-to-names map, or a new empty map when the stored string is blank or
     * missing, as after the receiver resets it. The result is not tied to storage, so callers save
     * their changes with SavePlaceBuzzSentNotification.
     */
    public static HashMap<String,String> getSentNotificationMap(Context ctx){
        Gson gson = new Gson();
        HashMap<String,String> mapResponse= new HashMap<>();
        SentNotificationMapper wrapper;
        SharedPreferences placebuzzsent=ctx.getSharedPreferences("BuzzerPlaceSentNotification", Context.MODE_PRIVATE);
        String wrapperStr=placebuzzsent.getString("sentNotification", "");
        if(wrapperStr.isEmpty() == false) {
            wrapper = gson.fromJson(wrapperStr, SentNotificationMapper.class);
            mapResponse = wrapper.getSent();
        }

        return mapResponse;
    }

    /**
     * Replaces the stored JSON with the given map in full and merges nothing, so callers pass the
     * complete map they read and changed.
     */
    public static void SavePlaceBuzzSentNotification(Context ctx,HashMap<String,String> mapResponse){
        SentNotificationMapper sentNotificationMapper=new SentNotificationMapper();
        sentNotificationMapper.sent=mapResponse;
        Gson gson = new Gson();
        String serializedMap=gson.toJson(sentNotificationMapper);
        SharedPreferences placebuzzsent=ctx.getSharedPreferences("BuzzerPlaceSentNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = placebuzzsent.edit();
        editor.putString("sentNotification", serializedMap);
        // commit blocks until written, so a following getSentNotificationMap reads this map.
        editor.commit();
    }

}
