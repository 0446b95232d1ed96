/*
 * Drives the main screen's Contacts tab through its UI under Robolectric. Each test signs in,
 * fakes the phone with preparePhone, builds MainActivity and waits for the sync toast before
 * acting on the contact list. The results are read from the test base's server, the SMS manager
 * shadow, started intents and the SQLiteHandler store. preparePhone and swipeAndTap are static so
 * the history tests can reuse them. touch idles the main looper after every event, so each gesture
 * step is fully handled before the next one.
 */
package ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import in.velsanor.buzzer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import phone.ContactsProvider;
import support.AppTestBase;
import support.Wait;
import ui.MainActivity;
import ui.person.BuzzPersonActivity;
import utils.SQLiteHandler;
import utils.object.listobject.ReceivedContactInfo;
import utils.object.listobject.UserContactInfo;

public class ContactsJobsTest extends AppTestBase {

    /**
     * Gets the shadow of each MediaPlayer the app creates, in creation order, so tones.get(0) is
     * the first tone played.
     */
    private final List<ShadowMediaPlayer> tones = new ArrayList<>();
    /**
     * Set by startMainScreen; shownNames and rowView read the list, so a test must call
     * startMainScreen before using them.
     */
    private MainActivity activity;
    private ListView list;

    /** Ann signed in, Zed on the app too; the main screen once its contacts are synced. */
    private void startMainScreen() throws Exception {
        signIn("Ann Lee", "12125550100");
        // Zed's number matches the phone entry "212 555 0199" by its digits, which makes Zed the
        // only app user among the three contacts.
        server.addUser("Zed", "12125550199", "1", "secret");
        // Called before the activity is built, so the first sync and the map tab find the
        // contacts, the fix and the tone hooks already in place.
        preparePhone(app, tones);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sync runs asynchronously, so the list is only final once this toast appears.
        Wait.until(() -> ShadowToast.showedToast("Contact sync successful."));
        list = (ListView) activity.findViewById(R.id.list);
    }

    /**
     * The phone: Bob and Cy (not on the app) and Zed among its contacts, a location fix (the map
     * tab, kept by the pager, asks for one) and tones that play, each kept in tones.
     */
    static void preparePhone(Context app, final List<ShadowMediaPlayer> tones) {
        ContactsProvider.install("Bob", "(212) 555-0111", "Zed", "212 555 0199", "Cy", "2125550122");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
    }

    /**
     * Reads the names from the adapter, not the row views, so rows that are not laid out are
     * counted as well.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((UserContactInfo) list.getAdapter().getItem(i)).ContactName);
        }
        return names;
    }

    @Test
    public void contactsTabListsThePhoneContactsSyncedWithAppUsersFirst() throws Exception {
        startMainScreen();
        // Zed is on the app and comes first; Bob and Cy follow in the phone's order.
        assertEquals(List.of("Zed", "Bob", "Cy"), shownNames());
        server.addUser("Cy", "12125550122", "1", "secret");
        // Clears the first sync's toast; without this the wait below would pass at once on the old
        // toast.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_Refresh);
        Wait.until(() -> ShadowToast.showedToast("Contact sync successful."));
        // Once Cy has joined, both app users come ahead of Bob.
        assertEquals(List.of("Cy", "Zed", "Bob"), shownNames());
        // The lookup uses the eleven-digit form, so the phone's ten-digit entry for Cy is stored
        // with a leading 1.
        assertTrue(new SQLiteHandler(app).getContactByContactNumber("12125550122").HasInstalled);
    }

    @Test
    public void swipedBuzzReachesTheBackendAndTheHistory() throws Exception {
        startMainScreen();
        // Row 0 is Zed after the sync, and menu item 0 of the revealed menu sends the buzz.
        swipeAndTap(list, 0, 0);
        Wait.until(() -> ShadowToast.showedToast("Buzz Sent to : Zed"));
        BackendServer.Buzz buzz = server.buzzes().get(0);
        assertEquals("12125550100", buzz.fromNumber);
        assertEquals("12125550199", buzz.toNumber);
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(0).getState());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(MainActivity.TAB_RECENT);
        ListView recent = (ListView) activity.findViewById(R.id.listRecent);
        assertEquals("12125550199", ((ReceivedContactInfo) recent.getAdapter().getItem(0)).ContactNumber);
    }

    @Test
    public void buzzToANumberNotOnTheAppGoesAsAnSmsAndIsReportedOffline() throws Exception {
        startMainScreen();
        // Row 1 is Bob, who is not on the app, so the buzz takes the SMS path.
        swipeAndTap(list, 1, 0);
        Wait.until(() -> ShadowToast.showedToast("Buzz Sent to : Bob"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The phone entry "(212) 555-0111" is sent as "+12125550111": digits only, with a plus and
        // the country code.
        assertEquals("+12125550111", sms.getDestinationAddress());
        assertEquals(activity.getString(R.string.strDirectBuzzSMS), sms.getText());
        // Nothing is recorded on the backend until the SMS is reported as sent.
        assertTrue(server.buzzes().isEmpty());

        // Fires the sent intent as the radio would. Only then does the backend get an SMS buzz and
        // the history get a row, and that row stores the number without the plus.
        sms.getSentIntent().send(Activity.RESULT_OK);
        Wait.until(() -> !new SQLiteHandler(app).getRecentHistory().isEmpty());
        assertTrue(server.buzzes().get(0).bySms);
        assertEquals("12125550111", new SQLiteHandler(app).getRecentHistory().get(0).ContactNumber);
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        startMainScreen();
        // The SearchView sits in the action bar, not in the activity's content, so the search
        // starts at the decor view.
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // The search button expands the view. The query "c" then leaves only Cy, whose name has a
        // capital C, so the matching ignores case.
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        ((EditText) search.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText("c");
        assertEquals(List.of("Cy"), shownNames());
    }

    @Test
    public void inviteOpensTheSmsComposerWithALinkForTheTickedContacts() throws Exception {
        startMainScreen();
        // Rows 1 and 2 are Bob and Cy; ticking them makes the invite button visible.
        rowView(1).findViewById(R.id.btn_invite).performClick();
        rowView(2).findViewById(R.id.btn_invite).performClick();
        View invite = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        // Runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        // Each ticked number is written in row order, in plus form and followed by a comma.
        assertEquals("smsto:+12125550111,+12125550122,", compose.getDataString());
        // The body must start with the invite text, a space and then the link.
        assertTrue(compose.getStringExtra("sms_body").startsWith(activity.getString(R.string.strInviteBranch) + " https://app.example/"));
    }

    @Test
    public void tappingAContactOpensItsConversation() throws Exception {
        startMainScreen();
        // Row 0 is Zed. The intent carries his number and installed flag, and the main screen
        // finishes itself.
        list.performItemClick(rowView(0), 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BuzzPersonActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("12125550199", intent.getStringExtra("contactNumber"));
        assertTrue(intent.getBooleanExtra("hasInstalled", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefreshFailingOnAContactWithoutANameKeepsTheStoredContacts() {
        // Works on the store alone, with no sign-in or screen.
        SQLiteHandler db = new SQLiteHandler(app);
        db.UpdateContacts(List.of(contact("Bob", "12125550111")));
        // The null name makes this whole replacement fail. The checks below show it ended its
        // transaction and rolled back to Bob alone.
        db.UpdateContacts(List.of(contact("Cy", "12125550122"), contact(null, "12125550199")));
        assertFalse(db.getWritableDatabase().inTransaction());
        assertEquals("Bob", db.getContacts().get(0).ContactName);
        assertEquals(1, db.getContactCount());
    }

    /**
     * The image is set to an empty string, so only the name and number differ between contacts.
     */
    private static UserContactInfo contact(String name, String number) {
        UserContactInfo contact = new UserContactInfo();
        contact.ContactName = name;
        contact.ContactNumber = number;
        contact.ContactProfileImage = "";
        return contact;
    }

    @Test
    public void contactSyncAnsweredWithAnUnlistedStatusEndsWithTheServiceMessage() throws Exception {
        signIn("Ann Lee", "12125550100");
        preparePhone(app, tones);
        // Only the next ContactSync request gets a 504.
        server.answerNext("ContactSync", 504, "Gateway Timeout");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for all work to settle rather than for a condition, because the success toast must
        // never appear.
        Wait.settle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.apidown)));
        assertFalse(ShadowToast.showedToast("Contact sync successful."));
    }

    @Test
    public void tappingARowRightAfterTheTabIsShownAgainOpensTheContactOfThatRow() throws Exception {
        startMainScreen();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        ((EditText) search.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText("c");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Passing false switches tabs without a smooth scroll; the idle lets the tab change run
        // before switching back.
        pager.setCurrentItem(MainActivity.TAB_RECENT, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(MainActivity.TAB_CONTACTS, false);
        // Passes a null view, so the click handler has to take the contact from the adapter at
        // position 0 and not from a row view.
        list.performItemClick(null, 0, 0);
        String shown = ((UserContactInfo) list.getAdapter().getItem(0)).ContactNumber;
        assertEquals(shown, shadowOf(app).getNextStartedActivity().getStringExtra("contactNumber"));
    }

    private View rowView(int position) {
        // getChildAt indexes laid-out children only, so the first visible position is subtracted.
        // A row that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Swipes the row left on the screen, as a finger does, and taps the item it reveals. */
    static void swipeAndTap(ListView list, int position, int index) {
        // Window coordinates are used because the events are sent to the root view, so they take
        // the same route as a real touch.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        View screen = list.getRootView();
        int y = at[1] + row.getHeight() / 2;
        int right = at[0] + row.getWidth();
        // For a row at x 0 and 480 wide, the finger goes down at 460, moves to 420 to start the
        // swipe, reaches 20 to open the menu fully, then lifts.
        touch(screen, MotionEvent.ACTION_DOWN, right - 20, y);
        touch(screen, MotionEvent.ACTION_MOVE, right - 60, y);
        touch(screen, MotionEvent.ACTION_MOVE, at[0] + 20, y);
        touch(screen, MotionEvent.ACTION_UP, at[0] + 20, y);
        // The row's second child holds the menu, and index picks one of its items; the tap lands
        // on the item's centre at the row's height.
        View item = ((ViewGroup) row.getChildAt(1)).getChildAt(index);
        item.getLocationInWindow(at);
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + item.getWidth() / 2, y);
        touch(screen, MotionEvent.ACTION_UP, at[0] + item.getWidth() / 2, y);
    }

    private static void touch(View view, int action, int x, int y) {
        // Gives the down time and the event time the same value; recycle returns the event to the
        // pool once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first in child order and returns the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
