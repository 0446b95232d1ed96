import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import phone.ContactsProvider;

/**
 * The app's start (not a test: `mvn -q test -Dtest=AppStart`). Robolectric is the phone: the
 * backend stand-in is started and the app pointed at it, the phone's contacts and the permissions
 * of the manifest are given, and the launcher activity of the manifest is launched as a phone
 * would. Each screen it opens is followed and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start().pointAppAtIt();
        ContactsProvider.install("Ann Lee", "+1 212-555-0100", "Bob Roy", "(212) 555-0111");
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        new File("target/screens").mkdirs();
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shot(activity, String.format("target/screens/%02d-%s.png", screen, activity.getClass().getSimpleName()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            intent = shadowOf(app).getNextStartedActivity();
        }
        server.stop();
    }

    private static void shot(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
