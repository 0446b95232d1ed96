/*
 * Robolectric tests that drive the splash screen after a sign-in, the conversation screen for one
 * contact, and the shortcuts it installs, all against the base class's fake server. Before each
 * test a user is signed in, and a second user is registered on the server and added to the phone
 * book. Helpers build the conversation screen from intent extras, replay the last installed
 * shortcut into the splash screen, and read the first recent-history row. A send is checked
 * through the toast text, the server's recorded buzzes and the local history table. For numbers
 * not on the app, the shadow SMS manager and the sent-result intent are checked as well.
 */
package ui.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.AppController;

import backend.BackendServer;

import in.velsanor.buzzer.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import phone.ContactsProvider;
import support.AppTestBase;
import support.Wait;
import ui.MainActivity;
import ui.SplashScreen;
import utils.SQLiteHandler;
import utils.adapter.BuzzArrayAdapter;

/**
 * Jobs 1, 11 and 12: the launch after a sign-in, the conversation screen and its shortcuts.
 */
public class ConversationJobsTest extends AppTestBase {

    /**
     * The second registered user, set before each test; tests compare its contactno with the
     * number that each path sends to.
     */
    private BackendServer.User bob;

    /**
     * The server holds the second user's bare digits, while the phone book holds the spaced,
     * plus-prefixed form of the same number.
     */
    @Before
    public void signInWithAContact() {
        signIn("Ann Lee", "12125550100");
        bob = server.addUser("Bob Roy", "12125550101", "1", "pw");
        ContactsProvider.install("Bob Roy", "+1 212 555 0101");
    }

    /**
     * Sets the extras a tap on a known contact would carry; setup() runs the activity through
     * create, start and resume, so its views exist when it is returned.
     */
    private BuzzPersonActivity openConversation() {
        Intent intent = new Intent(app, BuzzPersonActivity.class).putExtra("contactUserid", bob.userid)
                .putExtra("contactName", bob.name).putExtra("contactNumber", bob.contactno).putExtra("contactPhoto", "");
        return Robolectric.buildActivity(BuzzPersonActivity.class, intent).setup().get();
    }

    /** The shortcut the launcher was asked to install, as its tap starts it. */
    private Intent installedShortcut() {
        // Takes the newest broadcast and checks its action, so the test fails rather than replays
        // some unrelated broadcast.
        Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // The nested intent is the one the launcher would start when the shortcut is tapped.
        return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /** The buzzcut's tap, for a number stored as the phone book writes it. */
    private SplashScreen buzzcutTo(String number) {
        // The extra keys are used exactly as spelled; isBigShotcut is false here and no
        // contactUserid is passed, only a name and a number.
        Intent intent = new Intent(app, SplashScreen.class).putExtra("isFromShotcut", true).putExtra("isBigShotcut", false)
                .putExtra("contactName", "Cy").putExtra("contactNumber", number).putExtra("contactPhoto", "");
        return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    }

    private String recentNumber() {
        // Each caller has sent exactly one buzz beforehand, so index 0 is that buzz.
        return new SQLiteHandler(app).getRecentHistory().get(0).ContactNumber;
    }

    @Test
    public void launchAfterASignInShowsTheVersionAndOpensTheMainScreen() {
        // Built with no intent, as a plain launch.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        // Advances virtual time by four seconds so the splash screen's delayed hand-off runs
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void aBuzzSentIsAmongThePastBuzzesNextTime() throws Exception {
        openConversation().findViewById(R.id.buttonSend).performClick();
        // The send finishes asynchronously, so the test waits for its toast before it checks the
        // server and the history.
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Buzz Sent to : Bob Roy", ShadowToast.getTextOfLatestToast());
        // The server and the local history both get the bare number, not the phone book's spaced
        // form.
        assertEquals(bob.contactno, server.buzzes().get(0).toNumber);
        assertEquals(bob.contactno, recentNumber());

        // A second, fresh screen has to load the past buzz from storage, because it shares no
        // memory with the first screen.
        final ListView list = (ListView) openConversation().findViewById(R.id.listView1);
        Wait.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(((BuzzMessage) list.getAdapter().getItem(0)).left);
    }

    @Test
    public void aPlaceBuzzNotYetSentShowsNoReachTimeOrAddressInARecycledRow() {
        BuzzPersonActivity screen = openConversation();
        ListView parent = (ListView) screen.findViewById(R.id.listView1);
        // Runs once with the layout for a sent buzz and once with the layout for a received one.
        for (boolean received : new boolean[] {false, true}) {
            BuzzArrayAdapter adapter = new BuzzArrayAdapter(screen, R.layout.activity_buzzpersonsingle);
            adapter.add(placeBuzz(received, true));
            adapter.add(placeBuzz(received, false));
            // The view for position 0, whose buzz is sent, is passed back as the recycled view for
            // position 1, whose buzz is not sent. The adapter therefore has to undo any visibility
            // the first bind set.
            View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
            assertEquals(View.GONE, row.findViewById(R.id.txtReachTime).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.txtPlaceAddress).getVisibility());
        }
    }

    private BuzzMessage placeBuzz(boolean received, boolean sent) {
        // Passes !received as the first constructor argument and the sent flag as the fifth; the
        // fields below are then set directly.
        BuzzMessage buzz = new BuzzMessage(!received, "Home", true, "Home Street", sent, false);
        buzz.ContactUserId = bob.userid;
        buzz.GivenPlaceName = "Home";
        buzz.placeAddress = "Home Street";
        buzz.SendTime = "5:30 PM";
        return buzz;
    }

    @Test
    public void theSentToneIsSilentDuringACall() throws Exception {
        final List<ShadowMediaPlayer> tones = new ArrayList<>();
        // Records the shadow of every MediaPlayer the app creates, so the test can see a tone that
        // was created but never started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        BuzzPersonActivity screen = openConversation();
        // The call state changes after the screen is open, so it is read at send time.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screen.findViewById(R.id.buttonSend).performClick();
        // A player is still created during a call; it just must not reach STARTED.
        Wait.until(() -> tones.size() == 1);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, tones.get(0).getState());

        // Back to idle, the second send makes a second player, and that one does start.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        screen.findViewById(R.id.buttonSend).performClick();
        Wait.until(() -> tones.size() == 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(1).getState());
    }

    @Test
    public void placeBuzzOpensTheMapForThisContact() {
        BuzzPersonActivity screen = openConversation();
        screen.findViewById(R.id.buttonLocationSend).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob.contactno, opened.getStringExtra("contactNumber"));
        // The place button hands off to the main screen with this contact's number and closes the
        // conversation.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void muteAndUnmuteAreKeptForTheContact() {
        BuzzPersonActivity screen = openConversation();
        shadowOf(screen).clickMenuItem(R.id.action_Mute);
        // The mute flag is keyed by the bare number; the default false means true can only come
        // from a stored value.
        assertTrue(app.getSharedPreferences("userMutePreference", 0).getBoolean(bob.contactno, false));
        shadowOf(screen).clickMenuItem(R.id.action_Mute);
        // The default true here means false can only come from a stored false, not from a missing
        // key.
        assertFalse(app.getSharedPreferences("userMutePreference", 0).getBoolean(bob.contactno, true));
    }

    @Test
    public void theBigShortcutOpensTheConversation() {
        shadowOf(openConversation()).clickMenuItem(R.id.action_addShotCut);
        Robolectric.buildActivity(SplashScreen.class, installedShortcut()).setup();
        // The big shortcut goes through the splash screen and forwards to the conversation with
        // the same number.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BuzzPersonActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob.contactno, opened.getStringExtra("contactNumber"));
    }

    @Test
    public void theBuzzcutSendsABuzzWithNoScreen() throws Exception {
        shadowOf(openConversation()).clickMenuItem(R.id.action_addBuzzCut);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, installedShortcut()).setup().get();
        // The buzzcut closes the splash without starting any screen, yet the buzz still reaches
        // the server and the history.
        assertTrue(splash.isFinishing());
        assertNull(startedActivity());
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(bob.contactno, server.buzzes().get(0).toNumber);
        assertEquals(bob.contactno, recentNumber());
    }

    @Test
    public void eachBuzzcutToANumberNotOnTheAppGoesAsOneSmsReportedOnce() throws Exception {
        // A number that is not registered on the server, in the spaced phone-book form.
        sendTwiceBySms(() -> buzzcutTo("+1 212 555 0111"));
    }

    /** Each of two sends goes as an SMS to the cleaned number, and its sent result is reported once. */
    private void sendTwiceBySms(Runnable send) throws Exception {
        // Two rounds show that the first send's result is not reported again: after round n the
        // server holds exactly n buzzes.
        for (int sent = 1; sent <= 2; sent++) {
            send.run();
            Wait.settle();
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            // The destination has its spaces removed and its plus kept: "+1 212 555 0111" becomes
            // "+12125550111".
            assertEquals("+12125550111", sms.getDestinationAddress());
            // Fires the sent PendingIntent with RESULT_OK, as the radio would; only after this
            // does the server count the buzz.
            sms.getSentIntent().send(Activity.RESULT_OK);
            Wait.settle();
            assertEquals(sent, server.buzzes().size());
        }
    }

    @Test
    public void aBuzzcutWithTheSmsPermissionBlockedShowsWhyWithNoDialog() throws Exception {
        // Both the system permission and the app's saved grant flag are off, so neither can let
        // the send go ahead.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        AppController.getInstance().getSharedVariable().edit().putBoolean("SMSReqPermissionGranted", false).commit();
        buzzcutTo("12125550111");
        Wait.settle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(app.getString(R.string.rationalSMS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachBuzzToANumberNotOnTheAppGoesAsOneSmsReportedOnce() throws Exception {
        // There is no contactUserid extra, so the contact is not an app user and the send goes by
        // SMS.
        Intent intent = new Intent(app, BuzzPersonActivity.class).putExtra("contactName", "Cy")
                .putExtra("contactNumber", "+1 212 555 0111").putExtra("contactPhoto", "");
        BuzzPersonActivity screen = Robolectric.buildActivity(BuzzPersonActivity.class, intent).setup().get();
        sendTwiceBySms(() -> screen.findViewById(R.id.buttonSend).performClick());
    }
}
