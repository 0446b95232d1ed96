/*
 * Drives the main screen opened on its History tab. Tests either post buzzes to the backend over
 * HTTP as another phone would, or write rows into SQLiteHandler and set the loaded flag, and then
 * start MainActivity with the RecentTab extra. The checks cover newest-first order, unread
 * highlighting, tap to conversation, a swipe buzz moving its row up, failed syncs and
 * all-or-nothing replacement of stored history. Phone set-up and swipes come from
 * ContactsJobsTest.
 */
package ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.AppController;

import in.velsanor.buzzer.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import support.AppTestBase;
import support.Wait;
import ui.MainActivity;
import ui.person.BuzzPersonActivity;
import utils.SQLiteHandler;
import utils.object.listobject.ReceivedContactInfo;

public class HistoryJobsTest extends AppTestBase {

    /**
     * Each tone created is added here by the hook that preparePhone installs.
     */
    private final List<ShadowMediaPlayer> tones = new ArrayList<>();
    private MainActivity activity;
    private ListView list;

    /** Ann signed in (Zed on the app too), the main screen opened on its History tab. */
    private void startOnTheHistoryTab(int rows) throws Exception {
        ContactsJobsTest.preparePhone(app, tones);
        // The RecentTab extra makes the screen open on its History tab.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("RecentTab", true)).setup().get();
        list = (ListView) activity.findViewById(R.id.listRecent);
        // Waiting for 0 rows can pass at once on an empty adapter, so the failure tests follow it
        // with Wait.settle.
        Wait.until(() -> list.getAdapter().getCount() == rows);
    }

    private List<String> shownNumbers() {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((ReceivedContactInfo) list.getAdapter().getItem(i)).ContactNumber);
        }
        return numbers;
    }

    /** A history stored by an earlier run: Zed buzzed last and is not read yet, Bob before. */
    private void storedHistory() {
        SQLiteHandler db = new SQLiteHandler(app);
        db.addRecentHistory(row(0, "Bob", "12125550111", "2024-05-01 10:00:00", false));
        db.addRecentHistory(row(2, "Zed", "12125550199", "2024-05-01 11:00:00", true));
        // commit writes synchronously, so the flag is in place before the activity is built.
        AppController.getInstance().getSharedVariable().edit().putBoolean("IsRecentLoaded", true).commit();
    }

    private static ReceivedContactInfo row(int userId, String name, String number, String time, boolean unread) {
        ReceivedContactInfo row = new ReceivedContactInfo();
        row.ContactUserID = userId;
        row.ContactName = name;
        row.ContactNumber = number;
        row.ContactPhoto = "";
        row.MessageTime = time;
        row.IsReadPending = unread;
        return row;
    }

    @Test
    public void historyTabShowsTheBackendsHistoryNewestFirst() throws Exception {
        signIn("Ann Lee", "12125550100");
        server.addUser("Zed", "12125550199", "1", "secret");
        // Bob has no account, so this buzz goes by the offline endpoint; Zed's buzz an hour later
        // goes by the normal one.
        post("SendOfflineBuzz", "fromNumber", "12125550100", "toNumber", "12125550111", "userSendTime", "2024-05-01 10:00:00");
        post("SendBuzzerVC6", "fromNumber", "12125550100", "toNumber", "12125550199", "userSendTime", "2024-05-01 11:00:00");
        startOnTheHistoryTab(2);
        assertEquals(List.of("12125550199", "12125550111"), shownNumbers());
        // The backend never learns Bob's name, so the name on this row comes from the phone's
        // contacts.
        assertEquals("Bob", ((ReceivedContactInfo) list.getAdapter().getItem(1)).ContactName);
        // The sync also stored both rows locally.
        assertEquals(2, new SQLiteHandler(app).getRecHistoryCount());
    }

    @Test
    public void storedHistoryIsNewestFirstUnreadHighlightedAndATapClearsItAndOpensTheConversation() throws Exception {
        signIn("Ann Lee", "12125550100");
        storedHistory();
        startOnTheHistoryTab(2);
        assertEquals(List.of("12125550199", "12125550111"), shownNumbers());
        int highlight = activity.getResources().getColor(R.color.messageHighlight);
        // Row 0 is the unread Zed and gets the highlight colour; the read Bob row must show a
        // different colour.
        assertEquals(highlight, ((TextView) list.getChildAt(0).findViewById(R.id.reccontact_name)).getCurrentTextColor());
        assertTrue(highlight != ((TextView) list.getChildAt(1).findViewById(R.id.reccontact_name)).getCurrentTextColor());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Checks every stored row, so after the tap no row is left pending.
        for (ReceivedContactInfo row : new SQLiteHandler(app).getRecentHistory()) {
            assertFalse(row.IsReadPending);
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BuzzPersonActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("12125550199", intent.getStringExtra("contactNumber"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buzzFromASwipedHistoryRowMovesItToTheTop() throws Exception {
        signIn("Ann Lee", "12125550100");
        // With Bob on the app, the buzz goes to the backend instead of by SMS.
        server.addUser("Bob", "12125550111", "1", "secret");
        storedHistory();
        startOnTheHistoryTab(2);
        ContactsJobsTest.swipeAndTap(list, 1, 0);
        Wait.until(() -> ShadowToast.showedToast("Buzz Sent to : Bob"));
        assertEquals("12125550111", server.buzzes().get(0).toNumber);
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(0).getState());
        // Bob's row was second before the buzz and is now first.
        assertEquals(List.of("12125550111", "12125550199"), shownNumbers());
    }

    @Test
    public void aHistoryReplacementFailingOnARowWithoutATimeKeepsTheStoredHistory() {
        SQLiteHandler db = new SQLiteHandler(app);
        db.UpdateRecentHistory(List.of(row(0, "Bob", "12125550111", "2024-05-01 10:00:00", false)));
        // The Cy row has no time, so this replacement fails; the checks show it rolled back and
        // ended its transaction.
        db.UpdateRecentHistory(List.of(row(2, "Zed", "12125550199", "2024-05-01 11:00:00", true),
                row(3, "Cy", "12125550122", null, true)));
        assertFalse(db.getWritableDatabase().inTransaction());
        assertEquals("12125550111", db.getRecentHistory().get(0).ContactNumber);
        assertEquals(1, db.getRecHistoryCount());
    }

    @Test
    public void smsBuzzToAHistoryRowStoredWithAPlusGoesToThatNumber() throws Exception {
        signIn("Ann Lee", "12125550100");
        // The number is stored with a plus and spaces, and Cy is not on the app, so the buzz goes
        // by SMS.
        new SQLiteHandler(app).addRecentHistory(row(0, "Cy", "+1 212 555 0122", "2024-05-01 10:00:00", false));
        AppController.getInstance().getSharedVariable().edit().putBoolean("IsRecentLoaded", true).commit();
        startOnTheHistoryTab(1);
        ContactsJobsTest.swipeAndTap(list, 0, 0);
        Wait.until(() -> ShadowToast.showedToast("Buzz Sent to : Cy"));
        // The SMS goes to "+12125550122": only digits after a single plus, with no second plus
        // added.
        assertEquals("+12125550122", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void historySyncAnsweredWithAnUnlistedStatusEndsWithTheServiceMessage() throws Exception {
        signIn("Ann Lee", "12125550100");
        post("SendOfflineBuzz", "fromNumber", "12125550100", "toNumber", "12125550111", "userSendTime", "2024-05-01 10:00:00");
        // Only the next HistorySync request gets a 504, although the backend holds a buzz.
        server.answerNext("HistorySync", 504, "Gateway Timeout");
        startOnTheHistoryTab(0);
        Wait.settle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.apidown)));
        // The failed sync leaves nothing shown.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void failedHistorySyncHidesItsSpinner() throws Exception {
        signIn("Ann Lee", "12125550100");
        server.answerNext("HistorySync", 503, "Service Unavailable");
        startOnTheHistoryTab(0);
        Wait.settle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.apidown)));
        // The spinner and its text are siblings of the list in the tab's layout.
        View tab = (View) list.getParent();
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.progressBarHistory).getVisibility());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.txtProgressbar).getVisibility());
    }

    @Test
    public void historySyncAnsweredAfterTheScreenClosedIsStillStored() throws Exception {
        signIn("Ann Lee", "12125550100");
        post("SendOfflineBuzz", "fromNumber", "12125550100", "toNumber", "12125550111", "userSendTime", "2024-05-01 10:00:00");
        ContactsJobsTest.preparePhone(app, tones);
        // The server's lock is held while the activity is built and torn down, so the history
        // answer comes back only after destroy.
        synchronized (server) { // the backend answers once the screen has closed
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        Wait.settle();
        // The late answer is still written to the store.
        assertEquals(1, new SQLiteHandler(app).getRecHistoryCount());
    }

    /** A form POST to the backend stand-in, as another phone's app makes it. */
    private static void post(String endpoint, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://backend.example/api/" + endpoint).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 200 fails the test that posted.
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }
}
