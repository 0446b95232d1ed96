/*
 * Robolectric tests of GlobalClass helpers: the round trip from UTC text to local text to a Date,
 * the add-or-update of Recent history rows in SQLite, and the setting and cancelling of the place
 * alarm. One test changes the JVM's default time zone, which the @After method puts back.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import app.AppController;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import service.BestLocationAlarmReceiver;
import utils.SQLiteHandler;
import utils.object.listobject.ReceivedContactInfo;

@RunWith(RobolectricTestRunner.class)
public class GlobalClassTest {

    /**
     * Read when the test instance is built, before any test changes the zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void utcTimeComesBackAsTheSameMomentInLocalTime() {
        // Kolkata's offset of plus 5:30 includes a half hour, so a conversion that drops the
        // offset or its minutes lands hours away from now.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        long now = System.currentTimeMillis();
        String local = GlobalClass.ConvertDateTimeUTCtoLocal(GlobalClass.getCurrentDateTimeUTC());
        Date back = GlobalClass.ConvertDateTimeFromString(local);
        // Two seconds allow for text that keeps no milliseconds and for time passing during the
        // calls.
        assertTrue(Math.abs(back.getTime() - now) < 2000);
        assertEquals(local.substring(0, 16), GlobalClass.getCurrentDateTime().substring(0, 16));
    }

    @Test
    public void recentRowIsAddedForANewNumberAndUpdatedForAKnownOne() {
        // The second send with Ann's number updates her row: the first name stays, while user ID,
        // photo and unread flag take the new values; Bob's number adds the second row.
        GlobalClass.updateRecentOnSend(ctx, 0, "12125550100", "Ann", "", false);
        GlobalClass.updateRecentOnSend(ctx, 7, "12125550100", "Other name", "ann.jpg", true);
        GlobalClass.updateRecentOnSend(ctx, 0, "12125550111", "Bob", "", false);
        List<ReceivedContactInfo> rows = new SQLiteHandler(ctx).getRecentHistory();
        assertEquals(2, rows.size());
        ReceivedContactInfo ann = rows.get(0).ContactNumber.equals("12125550100") ? rows.get(0) : rows.get(1);
        assertEquals("Ann", ann.ContactName);
        assertEquals(7, ann.ContactUserID);
        assertEquals("ann.jpg", ann.ContactPhoto);
        assertTrue(ann.IsReadPending);
    }

    private int placeAlarms() {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(BestLocationAlarmReceiver.class.getName())) count++;
        }
        return count;
    }

    @Test
    public void placeAlarmIsSetAndCancelledAndNotSetWhileTrackingIsOff() {
        GlobalClass.startPlaceAlarmManager(ctx);
        assertEquals(1, placeAlarms());
        GlobalClass.cancelPlaceAlarmManager(ctx);
        assertEquals(0, placeAlarms());
        // commit writes the preference synchronously, so the next start already sees tracking off.
        AppController.getInstance().getSharedVariable().edit().putBoolean("isBuzzerAppOn", false).commit();
        GlobalClass.startPlaceAlarmManager(ctx);
        assertEquals(0, placeAlarms());
    }
}
