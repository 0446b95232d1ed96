/*
 * Covers the account screens against the backend: launch routing from the splash screen,
 * registering, signing in again after a logout, a refused sign-in and a profile save. Each test
 * types into the screen's fields, clicks its button and waits with Wait.until for the activity to
 * finish, or for a toast when nothing finishes. It then checks the user row through storedNumber,
 * the backend's user list and the next started activity. Numbers typed with a country code, plus
 * sign, brackets or spaces are expected to be stored as digits only.
 */
package ui.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import in.velsanor.buzzer.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import support.AppTestBase;
import support.Wait;
import ui.MainActivity;
import ui.SplashScreen;
import ui.setting.SettingActivity;
import utils.SQLiteHandler;

public class AccountsTest extends AppTestBase {

    /**
     * Replaces the text of the view with that id; the view must be an EditText or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String storedNumber() {
        // Gives null when no user row is stored, as the logout and refused sign-in tests expect.
        return new SQLiteHandler(app).getUserDetails().get("contactno");
    }

    @Test
    public void firstLaunchOpensTheRegisterScreen() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // No user is stored, so after four seconds of main-looper time the splash screen's delay
        // has run out and it has started the register screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(RegisterActivity.class.getName(), startedActivity());
    }

    @Test
    public void registerStoresTheNewUserAndOpensTheMainScreen() throws Exception {
        final Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.inputName, "Ann Lee");
        type(activity, R.id.inputEmail, "ann@mail.example");
        type(activity, R.id.inputCountryCode, "+1");
        // A +1 code with a bracketed, dashed number must end up as 12125550100 both on the phone
        // and on the backend.
        type(activity, R.id.inputPhone, "(212) 555-0100");
        type(activity, R.id.inputPassword, "secret");
        activity.findViewById(R.id.btnRegister).performClick();
        Wait.until(activity::isFinishing);
        assertEquals("12125550100", storedNumber());
        // The backend starts these tests with no users, so the first entry is the one just
        // registered.
        assertEquals("12125550100", server.users().get(0).contactno);
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void signInAfterALogoutStoresTheUserAgain() throws Exception {
        server.addUser("Ann Lee", "12125550100", "1", "secret");
        // This row stands for an earlier sign-in; the logout from settings must delete it and open
        // the sign-in screen.
        new SQLiteHandler(app).addUser(1, "Ann Lee", "", "12125550100", "", "1");
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.layout_Logout).performClick();
        assertNull(storedNumber());
        assertEquals(SignInActivity.class.getName(), startedActivity());

        final Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // This time the country code has no plus sign and the number has spaces; the stored value
        // is still digits only.
        type(activity, R.id.inputCountryCode, "1");
        type(activity, R.id.inputPhone, "212 555 0100");
        type(activity, R.id.inputPassword, "secret");
        activity.findViewById(R.id.btnSignIn).performClick();
        Wait.until(activity::isFinishing);
        assertEquals("12125550100", storedNumber());
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void refusedSignInStoresNothing() throws Exception {
        server.addUser("Ann Lee", "12125550100", "1", "secret");
        final Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(activity, R.id.inputCountryCode, "1");
        type(activity, R.id.inputPhone, "2125550100");
        type(activity, R.id.inputPassword, "wrong");
        activity.findViewById(R.id.btnSignIn).performClick();
        // A refused sign-in shows up only as a toast, so the test waits for that toast.
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertNull(storedNumber());
        assertNull(startedActivity());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void profileSaveUpdatesTheRow() throws Exception {
        BackendServer.User user = server.addUser("Ann Lee", "12125550100", "1", "secret");
        // The backend's user id is stored so that the profile save updates that same backend user,
        // as the last assert checks.
        new SQLiteHandler(app).addUser(user.userid, "Ann Lee", "", "12125550100", "", "1");
        final Activity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        type(activity, R.id.inputName, "Ann Roy");
        type(activity, R.id.inputEmail, "ann@mail.example");
        activity.findViewById(R.id.btnSave).performClick();
        Wait.until(activity::isFinishing);
        assertEquals("Ann Roy", new SQLiteHandler(app).getUserDetails().get("name"));
        assertEquals("Ann Roy", server.users().get(0).name);
    }
}
