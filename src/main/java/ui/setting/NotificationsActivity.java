/*
 * Settings screen for notification preferences that reads stored values from the shared
 * preferences returned by AppController, shows them in switches and text rows, and writes every
 * change back at once with commit. onCreate binds all views and only then runs the setup methods,
 * each of which loads its stored value into a widget and attaches listeners. Tapping a row
 * forwards the tap to its switch through performClick, so saving happens in the switch listener
 * alone. The tone row opens the system ringtone picker and onActivityResult stores the picked URI
 * and title. The light row opens a single-choice dialog. Back navigation opens SettingActivity and
 * finishes this screen.
 */
package ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.AppController;

import in.velsanor.buzzer.R;

public class NotificationsActivity extends ActionBarActivity {
	LinearLayout layout_buzzerConversation, layout_buzzerTone,  layout_buzzerVibration, layout_buzzerLight, layout_locationNotificationsOnOff;
	SwitchCompat switch_buzzerConversation, switch_buzzerVibration, switch_LocationNotificationOnOff;
    TextView txtSelectedRingtone, txtSelectedLight;
    Button btn_Reset;
    /**
     * Index into the light array that is pre-checked in the dialog; -1 means no item is checked.
     * Being a field, it keeps its last value when the shown light name matches no array entry.
     */
    public int selectedElement = -1;
    private AlertDialog alert;
	
	SharedPreferences userPreference;
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the picker's answer.
     */
    private static final int ACTION_RINGTONE_SELECT = 100;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
        setTitle(getString(R.string.notificationActivity));

		// Every read and write on this screen, including the resets, goes through this one
		// preferences object.
		userPreference = AppController.getInstance().getSharedVariable();
		layout_buzzerConversation = (LinearLayout)findViewById(R.id.layout_buzzerConversation);
		layout_buzzerTone = (LinearLayout)findViewById(R.id.layout_buzzerTone);
		layout_buzzerVibration = (LinearLayout)findViewById(R.id.layout_buzzerVibration);
		layout_buzzerLight = (LinearLayout)findViewById(R.id.layout_buzzerLight);
        layout_locationNotificationsOnOff = (LinearLayout)findViewById(R.id.layout_locaitonNotificationsOnOff);
		switch_buzzerConversation = (SwitchCompat)findViewById(R.id.switch_buzzerConversation);
        txtSelectedRingtone = (TextView)findViewById(R.id.txtSelectedRingtone);
		switch_buzzerVibration = (SwitchCompat)findViewById(R.id.switch_buzzerVibration);
        txtSelectedLight = (TextView)findViewById(R.id.txtSelectedLight);
        switch_LocationNotificationOnOff = (SwitchCompat)findViewById(R.id.switch_LocationNotificationOnOff);
        btn_Reset = (Button)findViewById(R.id.btn_Reset);

		// These setup calls read the fields assigned above, so they must stay after the
		// findViewById calls or they would hit null views.
		BuzzerConversationToneOnOff();
        SelectBuzzerTone();
		BuzzerVibrationOnOff();
        SelectBuzzerLight();
        BuzzerLocationNotificationOnOff();
        Reset();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
        AppController.getInstance().trackScreenView("Notification Setting");
    }

    private void BuzzerConversationToneOnOff(){
        // Defaults to true when the key was never written, so a fresh install shows the switch ON.
        boolean isBuzzOutgoingTone = userPreference.getBoolean("isBuzzOutgoingTone", true);
        switch_buzzerConversation.setChecked(isBuzzOutgoingTone);
        switch_buzzerConversation.setTextOff("OFF");
        switch_buzzerConversation.setTextOn("ON");
        switch_buzzerConversation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // Runs both for user taps and for programmatic setChecked calls that change the
                // state, which is how Reset gets these values saved.
                Editor ed = userPreference.edit();
                ed.putBoolean("isBuzzOutgoingTone", isCheck);
                ed.commit();
                if (isCheck) {
                    AppController.getInstance().trackEvent("Notification Setting", "On Buzz Outgoing Tone", "Enable Buzz Outgoing Tone");
                } else {
                    AppController.getInstance().trackEvent("Notification Setting", "Off Buzz Outgoing Tone", "Disable Buzz Outgoing Tone");
                }
            }
        });

        // Lets the whole row act as the switch's touch target.
        layout_buzzerConversation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the switch, which fires the checked-change listener above,
                // so row taps are saved and tracked the same way as direct switch taps.
                switch_buzzerConversation.performClick();

            }
        });
    }

    private void SelectBuzzerTone(){
        // After Reset both keys hold "", and after choosing silent in the picker both hold "None".
        String userSavedToneURL = userPreference.getString("customToneURI","");                    // if user never select custom, return ""
        String userSavedToneName = userPreference.getString("customToneName","");                  // if user never select custom, return ""

        // An empty value in either key counts as never chosen, so the default title is shown. A
        // stored "None" reaches the else branch and is shown as the name "None".
        if (userSavedToneName.isEmpty() || userSavedToneURL.isEmpty()) {
            // No saved URL -> Use default default
            txtSelectedRingtone.setText(getString(R.string.titleDefaultRingtone));
        }else{
            if (userSavedToneURL.equals(getString(R.string.DefaultRingtoneURL))) {
                // Saved URL is the default ringtone -> show default title
                txtSelectedRingtone.setText(getString(R.string.titleDefaultRingtone));
            }else{
                txtSelectedRingtone.setText(userSavedToneName);
            }
        }

        layout_buzzerTone.setOnClickListener(new  OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().trackEvent("Notification Setting", "Select Buzzer Tone", "User Select Buzzer Tone to change.");
                // Read again on each click rather than captured at setup, so it reflects a pick
                // made earlier in the same session.
                String localSavedURI = userPreference.getString("customToneURI","");

                final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select buzzer ringtone:");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true); // show the default entry in the picker
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(getString(R.string.DefaultRingtoneURL))); // default ringtone
                 // When "None" was stored, no existing URI is passed, so the picker opens without
                 // a preselected sound. An empty value preselects the default ringtone URL.
                 if (!localSavedURI.equalsIgnoreCase("None")) {
                    if (!localSavedURI.isEmpty()) {
                        // use last setting
                        Uri uri = Uri.parse(localSavedURI);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri);
                    }else{
                        // User not saved before -> default default
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(getString(R.string.DefaultRingtoneURL)));
                    }
                }

                // The chosen sound arrives in onActivityResult under ACTION_RINGTONE_SELECT.
                startActivityForResult(intent, ACTION_RINGTONE_SELECT);
            }
        });



    }

	private void BuzzerVibrationOnOff(){
		// Same pattern as the outgoing tone switch: a missing key reads as true and each change is
		// committed under isBuzzerVibration.
		boolean isBuzzerVibration = userPreference.getBoolean("isBuzzerVibration", true);
		switch_buzzerVibration.setChecked(isBuzzerVibration);
		switch_buzzerVibration.setTextOff("OFF");
		switch_buzzerVibration.setTextOn("ON");
		switch_buzzerVibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                Editor ed = userPreference.edit();
                ed.putBoolean("isBuzzerVibration",isCheck);
                ed.commit();
                if(isCheck){
                    AppController.getInstance().trackEvent("Notification Setting", "On Buzzer Vibration", "Enable Buzzer Vibration");
                }else{
                    AppController.getInstance().trackEvent("Notification Setting", "Off Buzzer Vibration", "Disable Buzzer Vibration");
                }
			}
		});

		layout_buzzerVibration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch_buzzerVibration.performClick();

			}
		});
	}

    private void BuzzerLocationNotificationOnOff(){
        // A missing key reads as true, so location notifications start enabled.
        boolean isLocationNotify = userPreference.getBoolean("isLocationNotification", true);
        switch_LocationNotificationOnOff.setChecked(isLocationNotify);
        switch_LocationNotificationOnOff.setTextOff("OFF");
        switch_LocationNotificationOnOff.setTextOn("ON");
        switch_LocationNotificationOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                Editor ed = userPreference.edit();
                ed.putBoolean("isLocationNotification",isCheck);
                ed.commit();
                if(isCheck){
                    AppController.getInstance().trackEvent("Notification Setting", "On Buzzer Location notification On", "Enable location notifications");
                }else{
                    AppController.getInstance().trackEvent("Notification Setting", "Off Buzzer Location notification Off", "Disable location notifications");
                }
            }
        });

        layout_locationNotificationsOnOff.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch_LocationNotificationOnOff.performClick();

            }
        });
    }

    private void SelectBuzzerLight(){
        // "Yellow" is returned only when the key is missing. Reset stores "" instead, which the
        // empty check below also shows as Yellow.
        String userSavedLight = userPreference.getString("selectedLight","Yellow");

        if (userSavedLight.isEmpty()) {
            // No saved
            txtSelectedLight.setText("Yellow");
        }else{
            txtSelectedLight.setText(userSavedLight);
        }

        layout_buzzerLight.setOnClickListener(new  OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().trackEvent("Notification Setting", "Buzzer Light", "User Select Buzzer light to change.");
                showLightDialog();
            }
        });
    }

    private void showLightDialog(){
        // Array order defines the item indices held in selectedElement, for example "Yellow" is
        // index 3. The saved value is the name string, not the index.
        final String[] selectLight = {"None", "White", "Red", "Yellow", "Green", "Cyan", "Blue"};


        // The current choice is read from the label rather than from preferences. The match
        // ignores case, so "yellow" still pre-checks index 3.
        String savedLight = txtSelectedLight.getText().toString();
        for (int i = 0; i < selectLight.length; i++) {
            if ( savedLight.equalsIgnoreCase(selectLight[i]) ) {
                selectedElement = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Light");
        // Each tap on an item saves and updates the label at once. The dialog has no cancel path
        // that restores the earlier choice.
        builder.setSingleChoiceItems(selectLight, selectedElement , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                selectedElement = item;
                Editor ed = userPreference.edit();
                ed.putString("selectedLight", selectLight[item]);
                ed.commit();
                txtSelectedLight.setText(selectLight[item]);

            }
        });
        // OK only closes the dialog, because the selection was already committed by the item
        // listener.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Keeps a reference to the most recently shown dialog. Each click creates a new one.
        alert = builder.create();
        alert.show();
    }

    private void Reset(){
        // The switches are not written to preferences here. setChecked(true) fires each switch's
        // listener when its state changes, and that listener commits the value. A switch that is
        // already ON triggers nothing, and its stored true needs no update.
        btn_Reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset all to default
                // -- Buzz outgoing
                switch_buzzerConversation.setChecked(true);
                // -- location notification
                switch_LocationNotificationOnOff.setChecked(true);
                // -- ringtone
                txtSelectedRingtone.setText(getString(R.string.titleDefaultRingtone));
                // Empty tone strings are what SelectBuzzerTone and the picker treat as never
                // chosen, so both fall back to the default ringtone.
                Editor ed = userPreference.edit();
                ed.putString("customToneURI","");
                ed.putString("customToneName","");
                ed.commit();
                // -- vibration
                switch_buzzerVibration.setChecked(true);
                // -- light
                txtSelectedLight.setText("Yellow");
                // The same editor is reused after its first commit, so this second commit writes
                // only the light key.
                ed.putString("selectedLight", "");
                ed.commit();

                Toast.makeText(getApplicationContext(), "All settings were reset to default.", Toast.LENGTH_LONG).show();

                AppController.getInstance().trackEvent("Notification Setting", "Reset All Settings", "User has reset all settings.");
            }
        });
    }

    /**
     * Changes only the direct children of the row, not deeper descendants, and turns the row's own
     * clickability on or off to match.
     */
    private void layoutEnable(LinearLayout layout,boolean isEnable){
        if(isEnable){
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                    child.setEnabled(true);
            }
            layout.setClickable(true);
        }else{
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                    child.setEnabled(false);
            }
            layout.setClickable(false);
        }
    }



    //event when press back(top Left)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // android.R.id.home is the action bar's up arrow. It is routed to onBackPressed so both
        // kinds of back share one path.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }
    // event when press back button (Hardware button)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is a string and must be parsed before comparing. The branch runs only
        // below ECLAIR, where the framework does not call onBackPressed for the back key. A repeat
        // count of 0 means only the first press is handled, not auto-repeats from holding the key.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
        }
        // On newer versions only this call runs, and the framework's own back handling reaches the
        // onBackPressed override below.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        // Starts a new SettingActivity and finishes this one, instead of returning to whatever
        // screen sits below in the back stack.
        Intent i = new Intent(this, SettingActivity.class);
        startActivity(i);
        finish();
    }



    // handles the ringtone picker result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks and results for other request codes are ignored, so the stored tone
        // stays unchanged.
        if (resultCode == RESULT_OK && requestCode == ACTION_RINGTONE_SELECT) {
            // A null picked URI means the silent entry was chosen, handled in the else branch by
            // storing "None" in both keys.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);

                String ringtoneTitle = ringtone.getTitle(this);


                // The URI is compared as a string with the default ringtone URL. A match shows the
                // localized default title, while the picker's own title is still stored below.
                if (uri.toString().equals(getString(R.string.DefaultRingtoneURL))) {
                    txtSelectedRingtone.setText(getString(R.string.titleDefaultRingtone));
                }else{
                    txtSelectedRingtone.setText(ringtoneTitle);
                }

                //save the selection as default
                Editor ed = userPreference.edit();
                // These two keys are what SelectBuzzerTone reads to build the label, and what the
                // picker's click handler reads to preselect the sound next time.
                ed.putString("customToneURI",uri.toString());
                ed.putString("customToneName",ringtoneTitle);
                ed.commit();
            }else{
                // user select None

                txtSelectedRingtone.setText("None");
                //save the selection as default
                Editor ed = userPreference.edit();
                // Storing "None" rather than "" keeps silence separate from never chosen. The
                // picker click handler then passes no existing URI, and SelectBuzzerTone shows the
                // name "None".
                ed.putString("customToneURI","None");
                ed.putString("customToneName","None");
                ed.commit();

            }
        }

    }

}
