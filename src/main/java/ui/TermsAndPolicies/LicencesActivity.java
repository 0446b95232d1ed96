package ui.TermsAndPolicies;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.velsanor.buzzer.R;

import ui.AboutActivity;

/**
 * The licences of the libraries the app is built with.
 */
public class LicencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AboutActivity.showText(this, R.string.strLicencesTitle, R.string.strLicencesText);
    }
}
