/*
 * Settings screen that shows three on/off switches and a place-precision picker, all backed by
 * flags in the app-wide SharedPreferences from AppController. onCreate binds every row, wires
 * navigation rows to other screens, shows the installed version name, then calls the three switch
 * setup methods, which restore each switch before attaching its listener. Each listener writes its
 * flag with commit, logs an analytics event, and, for every switch and for a precision pick, calls
 * GlobalClass to start or cancel the place alarm so the new value takes effect. Back and the
 * action-bar home button both return to MainActivity, and logout clears session, preferences and
 * local tables before opening sign-in.
 */
package ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.AppController;

import common.GlobalClass;

import helper.SessionManager;

import in.velsanor.buzzer.R;

import io.branch.referral.Branch;

import ui.AboutActivity;
import ui.Accounts.SignInActivity;
import ui.Accounts.UserProfileActivity;
import ui.MainActivity;
import ui.TermsAndPolicies.LicencesActivity;
import ui.TermsAndPolicies.PrivacyPolicyActivity;
import ui.TermsAndPolicies.TermsOfUseActivity;

import utils.SQLiteHandler;

/**
 * Each LinearLayout row is the tap target for its setting; the switch rows forward taps to their
 * SwitchCompat so one listener path handles both.
 */
public class SettingActivity extends ActionBarActivity {

    LinearLayout layout_buzzerOnOff, layout_notifications, layout_profile, layout_about;
    LinearLayout layout_BatterySaveOnOff, layout_AddressOnOff, layout_PlacePrecision;
    LinearLayout layout_terms, layout_privacy, layout_licences, layout_Logout;
    SwitchCompat switch_app, switch_BatterySaveOnOff, switch_AddressOnOff;
    TextView txtVersion;
    /**
     * Shared preference store obtained once in onCreate and read or edited by every setting
     * handler below.
     */
    SharedPreferences userPreference;

    /**
     * Index of the precision option last shown or picked; -1 leaves the dialog with no item
     * checked.
     */
    public int selectedElement = -1;
    /**
     * Last precision dialog built by showPrecisionDialog; kept as a field but only shown, never
     * dismissed from here.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setTitle(getString(R.string.settingactivity));

        // Must be assigned before the setup calls at the end of onCreate, which read it to restore
        // switch states.
        userPreference = AppController.getInstance().getSharedVariable();

        layout_buzzerOnOff = (LinearLayout) findViewById(R.id.layout_buzzerOnOff);
        layout_BatterySaveOnOff = (LinearLayout) findViewById(R.id.layout_BatterySaveOnOff);
        layout_AddressOnOff = (LinearLayout) findViewById(R.id.layout_AddressOnOff);
        layout_PlacePrecision = (LinearLayout) findViewById(R.id.layout_PlacePrecision);
        layout_notifications = (LinearLayout) findViewById(R.id.layout_notifications);
        layout_profile = (LinearLayout) findViewById(R.id.layout_profile);
        layout_about = (LinearLayout) findViewById(R.id.layout_about);
        layout_terms = (LinearLayout) findViewById(R.id.layout_terms);
        layout_privacy = (LinearLayout) findViewById(R.id.layout_privacy);
        layout_licences = (LinearLayout) findViewById(R.id.layout_licences);
        layout_Logout = (LinearLayout) findViewById(R.id.layout_Logout);

        switch_app = (SwitchCompat) findViewById(R.id.switch_app);
        switch_BatterySaveOnOff = (SwitchCompat) findViewById(R.id.switch_BatterySaveOnOff);
        switch_AddressOnOff = (SwitchCompat) findViewById(R.id.switch_AddressOnOff);

        txtVersion = (TextView) findViewById(R.id.txtVersion);

        layout_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingActivity.this, NotificationsActivity.class);
                startActivity(i);
            }
        });

        layout_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, UserProfileActivity.class);
                // The profile screen is opened with both flags false, the same extras it receives
                // from this screen every time.
                Bundle b = new Bundle();
                b.putBoolean("IsFirstLoad", false);
                b.putBoolean("IsFromMain", false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        layout_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        layout_PlacePrecision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrecisionDialog();
                // The event is logged when the dialog opens, separately from the per-choice event
                // logged inside the dialog.
                AppController.getInstance().trackEvent("Settings", "Place Precision", "User has select place precision");
            }
        });

        layout_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, TermsOfUseActivity.class);
                startActivity(intent);
            }
        });
        layout_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        layout_licences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, LicencesActivity.class);
                startActivity(intent);
            }
        });

        layout_Logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutUser();
            }
        });

        // getPackageInfo on the app's own package name; if it throws, pInfo stays null and
        // txtVersion keeps its layout text.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            String version = pInfo.versionName;
            txtVersion.setText(version);
        }

        // Order matters only in that each method sets the switch from preferences before attaching
        // its listener, so restoring state here does not write preferences, toast or touch the
        // alarm.
        BuzzerAppOnOff();
        BatterySaveOnOff();
        AddressInMessageOnOff();
    }

    /**
     * Binds the address-in-message switch; the flag defaults to false when never saved.
     */
    private void AddressInMessageOnOff() {
        switch_AddressOnOff.setChecked(userPreference.getBoolean("isAddressInMessageOn", false));
        switch_AddressOnOff.setTextOff("OFF");
        switch_AddressOnOff.setTextOn("ON");

        switch_AddressOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both branches differ only in the stored value and event label; the alarm restart
                // after them runs for either state.
                if (isChecked) {
                    SharedPreferences.Editor edit = userPreference.edit();
                    edit.putBoolean("isAddressInMessageOn", true);
                    edit.commit();
                    AppController.getInstance().trackEvent("Settings", "Address in Message is ON", "User has enable Address in Message.");
                } else {
                    SharedPreferences.Editor edit = userPreference.edit();
                    edit.putBoolean("isAddressInMessageOn", false);
                    edit.commit();
                    AppController.getInstance().trackEvent("Settings", "Address in Message is OFF", "User has disable Address in Message.");
                }
                // Restarted on every change so the alarm picks up the new address flag.
                GlobalClass.startPlaceAlarmManager(SettingActivity.this);
            }
        });

        layout_AddressOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the switch, which fires the checked-change listener above
                // exactly as a direct tap would.
                switch_AddressOnOff.performClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning from a sub-screen such as Notifications counts as
        // another view.
        AppController.getInstance().trackScreenView("Settings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action-bar home button is routed to onBackPressed, so it also relaunches
            // MainActivity instead of just closing this screen.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Platforms below API 5 don't dispatch onBackPressed, so route the back key manually.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is the API level as a string, hence the parse; repeat events are
        // skipped so a held key calls onBackPressed once, and super.onKeyDown still runs
        // afterwards.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds the main tracking switch; the flag defaults to true, so a fresh install shows it on.
     */
    private void BuzzerAppOnOff() {
        switch_app.setChecked(userPreference.getBoolean("isBuzzerAppOn", true));
        switch_app.setTextOff("OFF");
        switch_app.setTextOn("ON");

        switch_app.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // On enable the alarm is started, on disable it is cancelled; this is the only
                // handler that cancels it.
                if (b) {
                    Toast.makeText(getApplicationContext(), "Buzzer Location Tracking is ON.", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor edit = userPreference.edit();
                    edit.putBoolean("isBuzzerAppOn", true);
                    edit.commit();
                    GlobalClass.startPlaceAlarmManager(SettingActivity.this);
                    AppController.getInstance().trackEvent("Settings", "Buzzer Place Service On", "User has enable buzzer location service.");
                } else {
                    Toast.makeText(getApplicationContext(), "Buzzer Location Tracking is OFF.", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor edit = userPreference.edit();
                    edit.putBoolean("isBuzzerAppOn", false);
                    edit.commit();
                    GlobalClass.cancelPlaceAlarmManager(SettingActivity.this);
                    AppController.getInstance().trackEvent("Settings", "Buzzer Place Service Off", "User has disable buzzer location service.");
                }
            }
        });

        layout_buzzerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch_app.performClick();
            }
        });
    }

    /**
     * Binds the battery-saving switch; like the tracking switch it defaults to true when unsaved.
     */
    private void BatterySaveOnOff() {
        switch_BatterySaveOnOff.setChecked(userPreference.getBoolean("isBatterySaveOn", true));
        switch_BatterySaveOnOff.setTextOff("OFF");
        switch_BatterySaveOnOff.setTextOn("ON");

        switch_BatterySaveOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Toast.makeText(getApplicationContext(), "Battery saving mode is ON.", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor edit = userPreference.edit();
                    edit.putBoolean("isBatterySaveOn", true);
                    edit.commit();
                    AppController.getInstance().trackEvent("Settings", "Battery saving mode is ON", "User has enable Battery saving mode.");
                } else {
                    Toast.makeText(getApplicationContext(), "Battery saving mode is OFF.", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor edit = userPreference.edit();
                    edit.putBoolean("isBatterySaveOn", false);
                    edit.commit();
                    AppController.getInstance().trackEvent("Settings", "Battery saving mode is OFF", "User has disable Battery saving mode.");
                }
                // The alarm is restarted whichever way the switch moved, including turning it on
                // while the tracking switch is off.
                GlobalClass.startPlaceAlarmManager(SettingActivity.this);
            }
        });

        layout_BatterySaveOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch_BatterySaveOnOff.performClick();
            }
        });
    }

    /**
     * Starts MainActivity and finishes this one rather than popping the back stack, so leaving
     * settings always lands on a fresh main screen.
     */
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        this.finish();
    }

    private void showPrecisionDialog() {
        // The display strings themselves are what get stored, so renaming one makes older saved
        // values match nothing.
        final String[] selectPrecision = {"Street - 200m", "Town or Village - 1km", "City or District - 10km"};
        // Default is the first option when nothing was saved yet.
        String savedPrecision = userPreference.getString("selectedPrecision", "Street - 200m");

        // Case-insensitive match of the saved text to an option, e.g. "town or village - 1km"
        // yields index 1; if nothing matches, selectedElement keeps whatever value it held before
        // this call.
        for (int i = 0; i < selectPrecision.length; i++) {
            if (savedPrecision.equalsIgnoreCase(selectPrecision[i])) {
                selectedElement = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Place Precision");

        builder.setSingleChoiceItems(selectPrecision, selectedElement,
                new DialogInterface.OnClickListener() {
                    // Each tap on an option saves it immediately and restarts the alarm, even
                    // while the dialog stays open; OK only closes it.
                    public void onClick(DialogInterface dialog, int which) {
                        selectedElement = which;
                        SharedPreferences.Editor edit = userPreference.edit();
                        // which indexes selectPrecision, so for 2 the stored value is "City or
                        // District - 10km".
                        edit.putString("selectedPrecision", selectPrecision[which]);
                        edit.commit();
                        GlobalClass.startPlaceAlarmManager(SettingActivity.this);
                        AppController.getInstance().trackEvent("Settings", "Place Precision: " + selectPrecision[which], "User has select place precision");
                    }
                });
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Signs the user out in a fixed order: session flag, then preference flags, then local tables,
     * then Branch, then the sign-in screen.
     */
    public void logoutUser() {
        SessionManager session = new SessionManager(getApplicationContext());

        session.setLogin(false);

        SQLiteHandler db = new SQLiteHandler(getApplicationContext());
        // Fetched again from AppController rather than using userPreference, so this method works
        // without onCreate's assignment.
        SharedPreferences.Editor edit = AppController.getInstance().getSharedVariable().edit();
        edit.putBoolean("IsRecentLoaded", false);
        edit.putBoolean(getString(R.string.saved_App_Register), false);
        // commit writes synchronously, so the cleared flags are on disk before sign-in starts.
        edit.commit();
        // Clears users, contacts, received history and the location buzz queue so the next account
        // starts without the previous user's local data.
        db.deleteUsers();
        db.deleteContacts();
        db.deleteRecHistory();
        db.deleteLocationBuzzQueue();

        Branch.getInstance(getApplicationContext()).logout();

        Intent intent = new Intent(SettingActivity.this, SignInActivity.class);
        startActivity(intent);
        // finish removes settings so back from sign-in does not return to a logged-out settings
        // screen.
        finish();
    }


}
