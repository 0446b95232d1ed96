/*
 * Robolectric tests for the settings screen, the notification settings screen, the text pages
 * opened from settings, and logout. Taps are simulated by clicking views by id. Results are read
 * from the app's shared preferences, toasts, the queue of started activities, the shadow alarm
 * manager and the SQLite tables. The logout tests first sign in; one of them also seeds one row in
 * each of four tables and sets a login session, then checks that everything is cleared and that
 * the app ends up on sign-in, even on the next launch.
 */
package ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import app.AppController;

import helper.SessionManager;

import in.velsanor.buzzer.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import phone.ContactsProvider;
import service.BestLocationAlarmReceiver;
import support.AppTestBase;
import ui.AboutActivity;
import ui.Accounts.SignInActivity;
import ui.Accounts.UserProfileActivity;
import ui.MainActivity;
import ui.SplashScreen;
import ui.TermsAndPolicies.LicencesActivity;
import ui.TermsAndPolicies.PrivacyPolicyActivity;
import ui.TermsAndPolicies.TermsOfUseActivity;
import utils.SQLiteHandler;
import utils.object.LocationBuzzQueue;
import utils.object.listobject.ReceivedContactInfo;
import utils.object.listobject.UserContactInfo;

public class SettingsJobsTest extends AppTestBase {

    /**
     * The same shared-preferences store that the screens write, fetched once from the
     * AppController singleton when the test instance is made.
     */
    private final SharedPreferences prefs = AppController.getInstance().getSharedVariable();

    /**
     * The repeating place alarm's interval, or 0 when it is not set.
     */
    private long placeAlarmInterval() {
        // Scans every scheduled alarm and returns the interval of the first one whose
        // PendingIntent targets BestLocationAlarmReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(BestLocationAlarmReceiver.class.getName())) {
                return alarm.getIntervalMs();
            }
        }
        // A cancelled or never-set place alarm reads as 0.
        return 0;
    }

    private static int[] rowCounts(SQLiteHandler db) {
        // The order is rows, contacts, recent history, then place queue; the logout assertions
        // depend on this order.
        return new int[]{db.getRowCount(), db.getContactCount(), db.getRecHistoryCount(), db.getLocationBuzzQueueCount()};
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void settingsOpenFromTheMainScreenMenu() {
        signIn("Ann Lee", "12125550100");
        ContactsProvider.install("Bob Stone", "+1 212 555 0101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), startedActivity());
    }

    @Test
    public void settingsSwitchesAreSavedAndSetThePlaceAlarm() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Tapping the row turns tracking off, shows the toast and leaves no place alarm.
        tap(activity, R.id.layout_buzzerOnOff);
        assertFalse(prefs.getBoolean("isBuzzerAppOn", true));
        assertEquals("Buzzer Location Tracking is OFF.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, placeAlarmInterval());
        // Tapping the switch itself turns tracking back on with a repeat of 5 × 60 × 1000 = 300000
        // ms.
        tap(activity, R.id.switch_app);
        assertTrue(prefs.getBoolean("isBuzzerAppOn", false));
        assertEquals(5 * 60 * 1000, placeAlarmInterval());

        // Turning battery save off shortens the repeat to 60 × 1000 = 60000 ms.
        tap(activity, R.id.layout_BatterySaveOnOff);
        assertFalse(prefs.getBoolean("isBatterySaveOn", true));
        assertEquals(60 * 1000, placeAlarmInterval());

        tap(activity, R.id.layout_AddressOnOff);
        assertTrue(prefs.getBoolean("isAddressInMessageOn", false));

        tap(activity, R.id.layout_PlacePrecision);
        // Item index 2 of the precision dialog is stored as its full label text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("City or District - 10km", prefs.getString("selectedPrecision", ""));
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(activity, R.id.layout_notifications);
        assertEquals(NotificationsActivity.class.getName(), startedActivity());
        tap(activity, R.id.layout_profile);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen is opened with both flags false.
        assertFalse(profile.getBooleanExtra("IsFirstLoad", true));
        assertFalse(profile.getBooleanExtra("IsFromMain", true));
    }

    @Test
    public void textScreensFromTheSettingsShowTheirText() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each pair is a settings row id and the string its page must show; screens lists the
        // matching activities at the same index.
        int[][] rows = {
                {R.id.layout_about, R.string.strAboutText},
                {R.id.layout_terms, R.string.strTermsText},
                {R.id.layout_privacy, R.string.strPrivacyText},
                {R.id.layout_licences, R.string.strLicencesText}};
        Class<?>[] screens = {AboutActivity.class, TermsOfUseActivity.class, PrivacyPolicyActivity.class, LicencesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(settings, rows[i][0]);
            // The started intent is handed to the built screen, so the screen gets whatever extras
            // settings put on it.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            assertEquals(app.getString(rows[i][1]), ((TextView) screen.findViewById(R.id.txtContent)).getText().toString());
        }
    }

    @Test
    public void notificationSettingsAreSavedAndReset() {
        Activity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Three taps switch settings off, and the fourth opens the light dialog, where item 2 is
        // "Red".
        tap(activity, R.id.layout_buzzerConversation);
        tap(activity, R.id.layout_buzzerVibration);
        tap(activity, R.id.layout_locaitonNotificationsOnOff);
        tap(activity, R.id.layout_buzzerLight);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(prefs.getBoolean("isBuzzOutgoingTone", true));
        assertFalse(prefs.getBoolean("isBuzzerVibration", true));
        assertFalse(prefs.getBoolean("isLocationNotification", true));
        assertEquals("Red", prefs.getString("selectedLight", ""));
        assertEquals("Red", ((TextView) activity.findViewById(R.id.txtSelectedLight)).getText().toString());

        // Each default below is the opposite of the expected value, so each assertion proves that
        // reset stored something; selectedLight becomes an empty string.
        tap(activity, R.id.btn_Reset);
        assertTrue(prefs.getBoolean("isBuzzOutgoingTone", false));
        assertTrue(prefs.getBoolean("isBuzzerVibration", false));
        assertTrue(prefs.getBoolean("isLocationNotification", false));
        assertEquals("", prefs.getString("selectedLight", "Red"));
        assertEquals("All settings were reset to default.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtonePickedOrSilentIsSaved() {
        Activity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        TextView label = (TextView) activity.findViewById(R.id.txtSelectedRingtone);
        // A resource URI for the bundled sent tone. It is registered with ShadowMediaPlayer as
        // 1000 ms long with no preparation delay, so the shadow player has media for it.
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.senttone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));

        tap(activity, R.id.layout_buzzerTone);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Answers the picker with the tone's URI; the URI is saved, and the label shows the saved
        // tone name.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("customToneURI", ""));
        assertEquals(prefs.getString("customToneName", ""), label.getText().toString());

        tap(activity, R.id.layout_buzzerTone);
        picker = shadow.getNextStartedActivityForResult().intent;
        // The second picker opens with the saved tone as its existing choice.
        assertEquals(tone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // A result with no picked URI is stored and shown as "None".
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("None", prefs.getString("customToneURI", ""));
        assertEquals("None", label.getText().toString());
    }

    @Test
    public void logoutClearsTheTablesAndOpensSignIn() {
        signIn("Ann Lee", "12125550100");
        SQLiteHandler db = new SQLiteHandler(app);
        UserContactInfo contact = new UserContactInfo();
        contact.ContactName = "Bob Stone";
        contact.ContactNumber = "12125550101";
        contact.ContactProfileImage = "";
        db.addContacts(contact);
        ReceivedContactInfo recent = new ReceivedContactInfo();
        recent.ContactNumber = "12125550101";
        recent.MessageTime = "2024-01-01 10:00:00";
        db.addRecentHistory(recent);
        LocationBuzzQueue place = new LocationBuzzQueue();
        // The chained assignment sets all three fields to empty strings before the insert.
        place.repeatDays = place.lastSendTime = place.arrivedTime = "";
        db.addtoLocationBuzzQueue(place);
        new SessionManager(app).setLogin(true);
        // One row in each table before logout, in rowCounts order.
        assertArrayEquals(new int[]{1, 1, 1, 1}, rowCounts(db));

        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(activity, R.id.layout_Logout);
        // Logout empties all four tables, clears the session, starts sign-in and finishes the
        // settings screen.
        assertArrayEquals(new int[]{0, 0, 0, 0}, rowCounts(db));
        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals(SignInActivity.class.getName(), startedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchAfterALogoutOpensSignIn() {
        signIn("Ann Lee", "12125550100");
        tap(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.layout_Logout);
        // Drops what logout started, so the next checks see only what the launch does.
        shadowOf(app).clearNextStartedActivities();
        // The package's launch intent, as the launcher would send it.
        Robolectric.buildActivity(SplashScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The splash screen still forwards to the main screen; built with that forwarded intent,
        // the main screen then sends the user to sign-in.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(SignInActivity.class.getName(), startedActivity());
    }
}
