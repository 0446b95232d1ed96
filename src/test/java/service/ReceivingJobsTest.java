/*
 * Checks that buzzes sent to the signed-in user arrive when the poll alarm fires and are shown as
 * notifications. Each test first posts a buzz as another registered user with buzzFrom. It then
 * calls poll, which fires the next scheduled alarm, runs the service that alarm started and waits
 * until the unread count in shared preferences reaches the expected value, handing back the
 * received-buzz notification. tap fires that notification's intent and gives the activity intent
 * it started, so a test can build that screen and check what opening it clears. A buzz must be
 * posted before the poll that is meant to see it.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import app.AppController;

import common.CommonNotification;
import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import phone.ContactsProvider;
import support.AppTestBase;
import support.Wait;
import ui.MainActivity;
import ui.person.BuzzPersonActivity;
import utils.SQLiteHandler;
import utils.object.listobject.ReceivedContactInfo;

/**
 * Job 20: buzzes sent to this phone reach it through the poll alarm, as notifications.
 */
public class ReceivingJobsTest extends AppTestBase {

    private static final String BOB = "12125550101", CID = "12125550102";

    @Before
    public void signInWithTwoContacts() {
        // The signed-in number is the toNumber that every buzzFrom posts to.
        signIn("Ann Lee", "12125550100");
        server.addUser("Bob Roy", BOB, "1", "pw");
        server.addUser("Cid Poe", CID, "1", "pw");
        ContactsProvider.install("Bob Roy", "+1 212 555 0101", "Cid Poe", "+1 212 555 0102");
    }

    /** Another phone sends Ann a buzz, or a place buzz when place is given. */
    private void buzzFrom(String number, String place) throws Exception {
        // The form marks a place buzz by isLocationBuzz=1 and GivenPlaceName, and leaves both at 0
        // and empty otherwise. The send time is URL-encoded so that its characters cannot break
        // the form fields. Coordinates are always zero.
        String form = "BuzzerId=0&fromNumber=" + number + "&toNumber=12125550100&userSendTime="
                + URLEncoder.encode(GlobalClass.getCurrentDateTimeUTC(), "UTF-8") + "&isLocationBuzz=" + (place == null ? 0 : 1)
                + "&GivenPlaceName=" + (place == null ? "" : place) + "&placeName=&placeAddress=&latitiude=0&longitude=0";
        // The place decides the endpoint: SendLocationBuzzVC6 for a place buzz, SendBuzzerVC6 for
        // a plain one.
        HttpURLConnection http = (HttpURLConnection) new URL("http://backend.example/api/"
                + (place == null ? "SendBuzzerVC6" : "SendLocationBuzzVC6")).openConnection();
        http.setDoOutput(true);
        // Closing the stream in try-with-resources ends the request body before the response code
        // is read.
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A refused send fails here, so a later failure in poll points at the receiving side
        // rather than the sending one.
        assertEquals(200, http.getResponseCode());
    }

    /** The poll alarm AppController set goes off; the unread count reaches count. */
    private Notification poll(int count) throws Exception {
        // Fires the earliest scheduled alarm, which these tests take to be the poll alarm.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Running the main looper delivers the alarm's broadcast, which is what starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DirectBuzzService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is built from that exact
        // intent and given one start command (flags 0, start id 1).
        Robolectric.buildService(DirectBuzzService.class, service).create().startCommand(0, 1);
        // The service answers asynchronously; Wait.until idles the looper up to 250 times with 20
        // ms between tries (about 5 s). If the count never matches, the wait gives up silently and
        // the assertions on the returned notification fail instead.
        Wait.until(() -> AppController.getInstance().getSharedVariable().getInt("unreadNotificationCount", 0) == count);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CommonNotification.requestIdReceivedBuzzNotification);
    }

    /**
     * Sends the notification's content intent as a user tap would, then takes the activity intent
     * it started off the queue.
     */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anIncomingBuzzIsNotifiedAndOpensTheConversation() throws Exception {
        buzzFrom(BOB, null);
        Notification notification = poll(1);
        assertEquals("Bob Roy", notification.extras.getString(Notification.EXTRA_TITLE));
        // The first recent-history row is the buzz just received, still marked read-pending until
        // its conversation is opened.
        ReceivedContactInfo row = new SQLiteHandler(app).getRecentHistory().get(0);
        assertEquals(BOB, row.ContactNumber);
        assertTrue(row.IsReadPending);

        Intent opened = tap(notification);
        assertEquals(BOB, opened.getStringExtra("contactNumber"));
        Robolectric.buildActivity(BuzzPersonActivity.class, opened).setup();
        // Building the conversation screen must zero the count; the default of -1 makes a missing
        // key fail instead of passing as zero.
        assertEquals(0, AppController.getInstance().getSharedVariable().getInt("unreadNotificationCount", -1));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CommonNotification.requestIdReceivedBuzzNotification));
    }

    @Test
    public void thePollTakesAWakeLockThatItsAnswerReleases() throws Exception {
        buzzFrom(BOB, null);
        poll(1);
        // Once poll returns, the newest wake lock taken must already be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPlaceBuzzThenABuzzFromAnotherSenderOpensTheHistoryTab() throws Exception {
        buzzFrom(BOB, "Home");
        // A single place buzz shows its given place name as the notification text.
        assertEquals("Home", poll(1).extras.getString(Notification.EXTRA_TEXT));
        buzzFrom(CID, null);
        Notification notification = poll(2);
        // With a second sender unread, the text becomes a count, and tapping opens the main screen
        // on the recent tab rather than one conversation.
        assertEquals("2 new Buzz", notification.extras.getString(Notification.EXTRA_TEXT));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup().get();
        assertEquals(MainActivity.TAB_RECENT, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }
}
