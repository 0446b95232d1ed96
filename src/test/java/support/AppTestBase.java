package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.AppController;

import backend.BackendServer;

import com.android.volley.RequestQueue;

import in.velsanor.buzzer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import utils.SQLiteHandler;

/**
 * What the jobs' tests share: the backend stand-in answering through the proxy settings, the
 * permissions of the manifest granted, the sent tone playable, and a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected BackendServer server;

    @Before
    public void startBackendAndGrantPermissions() throws Exception {
        server = BackendServer.start().pointAppAtIt();
        Wait.watch(AppController.getInstance().getRequestQueue());
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.senttone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * No answer of this test reaches the next one: its requests are cancelled (a cancelled request
     * is never delivered), its tasks run out and its queue stops before the backend stops.
     */
    @After
    public void stopBackend() {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.cancelAll(request -> true);
        Wait.settle();
        queue.stop();
        server.stop();
    }

    /**
     * A user registered on the backend and signed in on this phone, as sign-in leaves it.
     */
    protected BackendServer.User signIn(String name, String number) {
        BackendServer.User user = server.addUser(name, number, "1", "secret");
        new SQLiteHandler(app).addUser(user.userid, name, "", number, "", "1");
        AppController.getInstance().getSharedVariable().edit().putBoolean("isLoginDoneOnce", true).commit();
        return user;
    }

    /**
     * The class name of the next activity the app started, or null.
     */
    protected String startedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
