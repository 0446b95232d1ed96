/*
 * Puts the shared text layout on an activity and fills its title and body from string resources;
 * onCreate uses it for the about text.
 */
package ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import in.velsanor.buzzer.R;

/**
 * About the app. Its showText also serves the terms, privacy and licences screens.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showText(this, R.string.strAboutTitle, R.string.strAboutText);
    }

    /**
     * It calls setContentView itself, so the calling activity sets no layout of its own and reads
     * txtContent only after this call.
     */
    public static void showText(AppCompatActivity activity, int titleId, int textId) {
        activity.setContentView(R.layout.activity_text);
        activity.setTitle(titleId);
        ((TextView) activity.findViewById(R.id.txtContent)).setText(textId);
    }
}
