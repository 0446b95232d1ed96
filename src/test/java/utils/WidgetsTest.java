/*
 * Exercises two widgets directly on bare activities, without the app's screens. SwipeMenuListView
 * gets a two-item menu from a SwipeMenuCreator, and its tap, swipe and menu-tap behaviour is
 * checked. TimeRangePickerDialog is started from a range string and confirmed. Touches go straight
 * to the list, and each one advances the main looper by a second so that swipe animations finish
 * before the next step.
 */
package utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import in.velsanor.buzzer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import utils.SwipeListView.SwipeMenu;
import utils.SwipeListView.SwipeMenuCreator;
import utils.SwipeListView.SwipeMenuItem;
import utils.SwipeListView.SwipeMenuListView;
import utils.widget.TimeRangePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void rowSwipedLeftShowsItsTwoItemsAndTheSecondReportsIndexOne() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"Ann", "Bob", "Cy"}));
        list.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Two items, each 80 px wide; the checks after the swipe expect both to be shown
                // at exactly that width.
                for (int colour : new int[]{R.color.blue, R.color.yellow}) {
                    SwipeMenuItem item = new SwipeMenuItem(activity);
                    item.setBackground(colour);
                    item.setWidth(80);
                    menu.addMenuItem(item);
                }
            }
        });
        // The slots hold the menu position, the menu index and the item-click position; -1 means
        // that callback never ran.
        final int[] clicked = {-1, -1, -1};
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                clicked[0] = position;
                clicked[1] = index;
                // The final scrollX check expects the row to close after this returns false.
                return false;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked[2] = position;
            }
        });
        activity.setContentView(list);
        // Idles so the list lays out its rows before they are measured.
        shadowOf(getMainLooper()).idle();
        View row = list.getChildAt(1);
        int y = row.getTop() + row.getHeight() / 2;
        // The list fills the activity from its left edge, so its width is the right edge of every
        // row in the touch coordinates used here.
        int right = list.getWidth();

        // A tap on a closed row is an item click.
        touch(list, MotionEvent.ACTION_DOWN, right - 40, y);
        touch(list, MotionEvent.ACTION_UP, right - 40, y);
        assertEquals(1, clicked[2]);
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        // While the row is closed, the second menu item has no visible area.
        assertFalse(menu.getChildAt(1).getGlobalVisibleRect(new Rect()));

        // Same swipe as in ContactsJobsTest: down 20 px inside the right edge, a move 40 px left
        // to start the drag, then 20 px from the left edge, then up.
        touch(list, MotionEvent.ACTION_DOWN, right - 20, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, 20, y);
        touch(list, MotionEvent.ACTION_UP, 20, y);
        for (int i = 0; i < 2; i++) {
            Rect shown = new Rect();
            assertTrue(menu.getChildAt(i).getGlobalVisibleRect(shown));
            assertEquals(80, shown.width());
        }

        // The open menu covers the last 160 px. The second item spans right-80 to right, so a tap
        // at right-40 hits index 1 on row 1, while clicked[2] keeps 1 from the first tap.
        touch(list, MotionEvent.ACTION_DOWN, right - 40, y);
        touch(list, MotionEvent.ACTION_UP, right - 40, y);
        assertArrayEquals(new int[]{1, 1, 1}, clicked);
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void timeRangePickerReportsTheRangeItStartedFrom() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final int[] range = new int[4];
        TimeRangePickerDialog picker = TimeRangePickerDialog.newInstance(
                new TimeRangePickerDialog.OnTimeRangeSelectedListener() {
                    @Override
                    public void onTimeRangeSelected(int startHour, int startMin, int endHour, int endMin) {
                        range[0] = startHour;
                        range[1] = startMin;
                        range[2] = endHour;
                        range[3] = endMin;
                    }
                }, false, "9,30,17,0");
        picker.show(activity.getSupportFragmentManager(), "timeRange");
        // Runs the show transaction now, so getDialog returns the shown dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new int[]{9, 30, 17, 0}, range);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idles for a full second of clock time, not just the tasks already due, so that delayed
        // steps of a swipe animation also run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
