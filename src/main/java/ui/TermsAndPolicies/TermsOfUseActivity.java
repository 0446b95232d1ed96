/*
 * Shows the terms of use title and text strings through the shared AboutActivity.showText screen
 * once the base activity is set up.
 */
package ui.TermsAndPolicies;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.velsanor.buzzer.R;

import ui.AboutActivity;

/**
 * The terms of use.
 */
public class TermsOfUseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AboutActivity.showText(this, R.string.strTermsTitle, R.string.strTermsText);
    }
}
