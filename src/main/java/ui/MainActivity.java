/*
 * Checks for a stored user first and, with none, signs out and stops; otherwise it counts the
 * open, builds the three-tab pager, picks the starting tab from a one-shot preference flag and the
 * intent extras, and, when opened to edit a contact's place, posts the edit to the map tab after
 * the first layout. The tabs hand their callbacks to the setters below. Menu actions, buzz
 * broadcasts received between onResume and onPause, location-settings results and place deletions
 * are then relayed to whichever callback is set, and dropped where none is.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import app.AppController;

import common.GlobalClass;

import helper.SessionManager;

import in.velsanor.buzzer.R;

import io.branch.referral.Branch;

import service.DirectBuzzService;
import ui.Accounts.SignInActivity;
import ui.setting.SettingActivity;
import ui.tab.TabContacts;
import ui.tab.TabMap;
import ui.tab.TabRecent;
import utils.SQLiteHandler;
import utils.object.LocationBuzzQueue;

/**
 * The main screen: the contacts, map and history tabs in a pager. The tabs register their
 * listeners here, and this screen calls each one when its moment comes (menu items, a buzz
 * received while open, a place buzz started for a contact, results of the location settings).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Page positions in the pager: TabsAdapter.getItem and the main_tabs title array are indexed
     * by them, so they must stay 0 to 2 and match the array's order.
     */
    public static final int TAB_CONTACTS = 0;
    public static final int TAB_MAP = 1;
    public static final int TAB_RECENT = 2;
    /**
     * Request code of the location settings resolution that TabMap starts.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 1000;

    /**
     * Assigned only once a stored user was found; when onCreate signs out early it stays null.
     */
    private ViewPager viewPager;

    /**
     * Each slot holds at most one callback, the last one set; every call site checks for null, so
     * an event with no callback set is simply dropped.
     */
    private FragmentRefreshListener fragmentRefreshListener;
    private FragmentRefreshContactListener refreshContactListener;
    private FragmentRefreshHistoryListener fragmentRefreshHistoryListener;
    private FragmentRefreshMapEditListener fragmentRefreshMapEditListener;
    private FragmentRefreshMapListener fragmentRefreshMapListener;
    private FragmentNotifyMapListener fragmentNotifyMapListener;
    private FragmentNotifyMapToGoOnLocationListener fragmentNotifyMapToGoOnLocationListener;
    private FragmentNotifyMapToChangeIconListener fragmentNotifyMapToChangeIconListener;

    public interface FragmentRefreshListener {
        void onRefreshContact();
    }

    public interface FragmentRefreshContactListener {
        void onRefreshContactTab();
    }

    public interface FragmentRefreshHistoryListener {
        void onRefreshHistory();
    }

    /**
     * Receives the record built by locationBuzzQueueFrom, with isForEdit set.
     */
    public interface FragmentRefreshMapEditListener {
        void onRefreshMapForEdit(LocationBuzzQueue locBuzzQueue);
    }

    /**
     * Receives the ids string given to RefreshMap, unchanged.
     */
    public interface FragmentRefreshMapListener {
        void onMapRefresh(String locationBuzzQueueIds);
    }

    public interface FragmentNotifyMapListener {
        void onMapNotify();
    }

    /**
     * resultCode is the result the location settings screen returned to onActivityResult.
     */
    public interface FragmentNotifyMapToGoOnLocationListener {
        void GoMyLocation(int resultCode);
    }

    public interface FragmentNotifyMapToChangeIconListener {
        void ChangeIcon();
    }

    /**
     * A buzz received while this screen is open refreshes the history and lights the bell.
     */
    private final BroadcastReceiver buzzReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (fragmentRefreshHistoryListener != null) fragmentRefreshHistoryListener.onRefreshHistory();
            if (fragmentNotifyMapToChangeIconListener != null) fragmentNotifyMapToChangeIconListener.ChangeIcon();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signed out (the launcher still comes here): the tabs need a user, so sign-in opens.
        if (new SQLiteHandler(getApplicationContext()).getUserDetails().isEmpty()) {
            // logoutUser also empties the local tables and finishes this activity; the return
            // keeps the layout and tabs from being built for it.
            logoutUser();
            return;
        }
        setContentView(R.layout.activity_main);

        SharedPreferences userPreference = AppController.getInstance().getSharedVariable();
        SharedPreferences.Editor editor = userPreference.edit();
        // Adds one to the stored open count, starting from 0 when none is stored, so the third
        // open stores 3; commit writes it before going on.
        editor.putInt("AppOpenCount", userPreference.getInt("AppOpenCount", 0) + 1);
        editor.commit();

        viewPager = (ViewPager) findViewById(R.id.pager);
        // With three pages, a limit of two keeps the other two pages alive around any selected
        // one, so a tab once made is not destroyed by paging and its callbacks stay registered.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires on each change of page to the contacts tab, letting it reload on return
                // from the other tabs.
                if (position == TAB_CONTACTS && refreshContactListener != null) refreshContactListener.onRefreshContactTab();
            }
        });

        final Bundle bundle = getIntent().getExtras();
        // Later steps override earlier ones: contacts by default, the map when the refresh flag is
        // set, then from the extras recent, contacts or recent by isFromContact, or the map for a
        // BuzzerId. With the flag set and RecentTab true the recent tab opens, and the flag is
        // still cleared.
        int tab = TAB_CONTACTS;
        // A contact's place is chosen only when this screen is opened for that contact.
        GlobalClass.BuzzContactNumber = "";
        if (userPreference.getBoolean("IsMapNeedToRefresh", false)) {
            // The flag is cleared as soon as it is read, so only the first open after it was set
            // starts on the map.
            editor.putBoolean("IsMapNeedToRefresh", false);
            editor.commit();
            tab = TAB_MAP;
        }
        if (bundle != null) {
            if (bundle.getBoolean("RecentTab", false)) {
                tab = TAB_RECENT;
            } else if (bundle.containsKey("isFromContact")) {
                // A present isFromContact key decides both ways: false opens the recent tab, not
                // the default contacts tab.
                tab = bundle.getBoolean("isFromContact") ? TAB_CONTACTS : TAB_RECENT;
            } else if (bundle.containsKey("BuzzerId")) {
                // Opened to choose a place for this contact
                GlobalClass.BuzzContactNumber = bundle.getString("contactNumber", "");
                tab = TAB_MAP;
            }
        }
        viewPager.setCurrentItem(tab);
        // The tabs register their listeners when their views are made, during the first layout.
        if (bundle != null && bundle.containsKey("BuzzerId")) {
            // Delayed until the pager's pending layout has run, so the map tab's edit callback is
            // set by then; without isForEdit the map tab is only selected and nothing is sent to
            // it.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (bundle.getBoolean("isForEdit", false) && fragmentRefreshMapEditListener != null) {
                        fragmentRefreshMapEditListener.onRefreshMapForEdit(locationBuzzQueueFrom(bundle));
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the place from the extras; absent numbers read as 0, absent strings as empty, and
     * isForEdit is always true.
     */
    private static LocationBuzzQueue locationBuzzQueueFrom(Bundle bundle) {
        LocationBuzzQueue locationBuzzQueue = new LocationBuzzQueue();
        locationBuzzQueue.BuzzerId = bundle.getInt("BuzzerId");
        locationBuzzQueue.ContactUserID = bundle.getInt("contactUserid");
        locationBuzzQueue.ContactName = bundle.getString("contactName", "");
        locationBuzzQueue.ContactNumber = bundle.getString("contactNumber", "");
        locationBuzzQueue.ContactPhoto = bundle.getString("contactPhoto", "");
        locationBuzzQueue.GivenPlaceName = bundle.getString("GivenPlaceName", "");
        locationBuzzQueue.PlaceName = bundle.getString("PlaceName", "");
        locationBuzzQueue.PlaceAddress = bundle.getString("PlaceAddress", "");
        locationBuzzQueue.Latitude = bundle.getDouble("Latitude");
        locationBuzzQueue.Longitude = bundle.getDouble("Longitude");
        locationBuzzQueue.isForEdit = true;
        return locationBuzzQueue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause, so buzzes
        // broadcast while this screen is in the background do not reach the tabs.
        registerReceiver(buzzReceiver, new IntentFilter(DirectBuzzService.BuzzReceivedAction));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(buzzReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh goes to the contacts callback, notifications switch to the recent tab, settings
        // opens the settings screen; other ids get the default handling.
        switch (item.getItemId()) {
            case R.id.action_Refresh:
                if (fragmentRefreshListener != null) fragmentRefreshListener.onRefreshContact();
                return true;
            case R.id.action_notification:
                viewPager.setCurrentItem(TAB_RECENT);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                // Finishing here means leaving settings does not come back to this instance.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the location settings the map tab goes on, then, with no places yet, opens the
        // first place (at the user's position, or with none when location stayed off).
        if (requestCode == REQUEST_LOCATION_SETTINGS && fragmentNotifyMapToGoOnLocationListener != null) {
            // The notify callback runs only inside this check, so it is skipped when no
            // go-on-location callback is set, and it always runs after GoMyLocation.
            fragmentNotifyMapToGoOnLocationListener.GoMyLocation(resultCode);
            if (fragmentNotifyMapListener != null) fragmentNotifyMapListener.onMapNotify();
        }
    }

    /**
     * Called when a saved place was deleted: the map drops it and reloads.
     */
    public void RefreshMap(String locationBuzzQueueIds) {
        // The ids string is passed to the map tab unchanged.
        if (fragmentRefreshMapListener != null) fragmentRefreshMapListener.onMapRefresh(locationBuzzQueueIds);
    }

    /**
     * Clears the login state, the register and recents flags, all local tables and the Branch
     * session, then opens sign-in and finishes this activity.
     */
    public void logoutUser() {
        // It touches no views, so onCreate can call it before any layout is set. The AppOpenCount
        // and IsMapNeedToRefresh preferences are not reset here.
        new SessionManager(getApplicationContext()).setLogin(false);
        SharedPreferences.Editor edit = AppController.getInstance().getSharedVariable().edit();
        edit.putBoolean("IsRecentLoaded", false);
        edit.putBoolean(getString(R.string.saved_App_Register), false);
        edit.commit();
        SQLiteHandler db = new SQLiteHandler(getApplicationContext());
        db.deleteUsers();
        db.deleteContacts();
        db.deleteRecHistory();
        db.deleteLocationBuzzQueue();
        Branch.getInstance(getApplicationContext()).logout();
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    /**
     * Each setter replaces the slot's previous callback; passing null stops that event from
     * reaching any tab.
     */
    public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
        this.fragmentRefreshListener = fragmentRefreshListener;
    }

    public void setRefreshContactListener(FragmentRefreshContactListener refreshContactListener) {
        this.refreshContactListener = refreshContactListener;
    }

    public void setFragmentRefreshHistoryListener(FragmentRefreshHistoryListener fragmentRefreshHistoryListener) {
        this.fragmentRefreshHistoryListener = fragmentRefreshHistoryListener;
    }

    public void setFragmentRefreshMapEditListener(FragmentRefreshMapEditListener fragmentRefreshMapEditListener) {
        this.fragmentRefreshMapEditListener = fragmentRefreshMapEditListener;
    }

    public void setFragmentRefreshMapListener(FragmentRefreshMapListener fragmentRefreshMapListener) {
        this.fragmentRefreshMapListener = fragmentRefreshMapListener;
    }

    public void setFragmentNotifyMapListener(FragmentNotifyMapListener fragmentNotifyMapListener) {
        this.fragmentNotifyMapListener = fragmentNotifyMapListener;
    }

    public void setFragmentNotifyMapToGoOnLocationListener(FragmentNotifyMapToGoOnLocationListener listener) {
        this.fragmentNotifyMapToGoOnLocationListener = listener;
    }

    public void setFragmentNotifyMapToChangeIconListener(FragmentNotifyMapToChangeIconListener listener) {
        this.fragmentNotifyMapToChangeIconListener = listener;
    }

    /**
     * FragmentPagerAdapter asks getItem only for a page whose fragment the fragment manager does
     * not already hold, so each tab is normally created once.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position but 1 or 2 falls through to the contacts tab.
            switch (position) {
                case TAB_MAP:
                    return new TabMap();
                case TAB_RECENT:
                    return new TabRecent();
                default:
                    return new TabContacts();
            }
        }

        @Override
        public int getCount() {
            // Must match the tab constants and be no more than the length of main_tabs, since
            // getPageTitle indexes that array directly.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getStringArray(R.array.main_tabs)[position];
        }
    }
}
