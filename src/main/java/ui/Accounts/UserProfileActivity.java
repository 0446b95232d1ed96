/*
 * Loads the stored user into the form, lets the user pick a new photo and saves in up to two
 * requests through SignInActivity's post helper. A picked photo is kept as Base64 JPEG until save.
 * Save then uploads it, takes the file name the backend returns and only then calls saveProfile
 * with that name; a failed upload stops before the profile is sent. The progress dialog stays up
 * across both requests and is closed by saveProfile's success, by failed or by post's error
 * listener. Leaving always goes through onBackPressed, which picks the next screen from the launch
 * extras.
 */
package ui.Accounts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;

import com.android.volley.Response;
import com.bumptech.glide.Glide;

import in.velsanor.buzzer.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.MainActivity;
import utils.SQLiteHandler;

/**
 * The user's own profile: name, email and photo. A picked photo is uploaded first, then the
 * profile is saved on the backend and in the login table, and the screen goes back to where it
 * was opened from.
 */
public class UserProfileActivity extends AppCompatActivity {

    private static final int PICK_IMAGE_REQUEST = 1;

    private EditText inputName, inputEmail;
    private ImageView imgProfile;
    private ProgressDialog pDialog;
    private SQLiteHandler db;
    private HashMap<String, String> user;
    /**
     * Holds the stored photo's file name on the server, replaced by the name an upload returns;
     * null or empty means no photo.
     */
    private String profileImage;
    /**
     * Holds the Base64 JPEG of the picked photo, set in onActivityResult; it is null when there is
     * nothing to upload.
     */
    private String pickedImageBase64;
    /**
     * Both flags stay false when the activity is started without extras; onBackPressed reads them.
     */
    private boolean isFirstLoad, isFromMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFirstLoad = bundle.getBoolean("IsFirstLoad", false);
            isFromMain = bundle.getBoolean("IsFromMain", false);
        }
        inputName = (EditText) findViewById(R.id.inputName);
        inputEmail = (EditText) findViewById(R.id.inputEmail);
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        db = new SQLiteHandler(getApplicationContext());
        user = db.getUserDetails();
        profileImage = user.get("profileimage");
        inputName.setText(user.get("name"));
        inputEmail.setText(user.get("email"));
        ((TextView) findViewById(R.id.txtNumber)).setText("+" + user.get("contactno"));
        if (profileImage != null && !profileImage.isEmpty()) {
            // The stored file name is appended to the profile picture URL. The default picture
            // shows while loading and also when loading fails.
            Glide.with(this).load(AppConfig.URL_PROFILEPICLOAD + profileImage).placeholder(R.drawable.defaultprofile).error(R.drawable.defaultprofile).into(imgProfile);
        }

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, cancelled picks and results without a content URI are
        // ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // The photo is decoded at full size. The result is null when the content is not an
                // image, and then the current photo and pending upload stay as they were.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The photo is re-encoded as JPEG at quality 90 whatever format was picked.
                    // NO_WRAP keeps the Base64 on one line for the form field.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    pickedImageBase64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    imgProfile.setImageBitmap(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void save() {
        if (inputName.getText().toString().trim().isEmpty() || inputEmail.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.strFillAllFields, Toast.LENGTH_LONG).show();
            return;
        }
        pDialog.setMessage(getString(R.string.strSaving));
        pDialog.show();
        // With no new photo, only the profile request is sent and the current file name is kept.
        if (pickedImageBase64 == null) {
            saveProfile();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", user.get("userid"));
        params.put("image", pickedImageBase64);
        post(AppConfig.FILE_UPLOAD_URL, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getInt("response") == 1) {
                        // The backend's file name replaces the old one. Clearing the Base64 keeps
                        // a later save from uploading the same photo again.
                        profileImage = jObj.getString("profileimage");
                        pickedImageBase64 = null;
                        saveProfile();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is reached for any answer other than 1 and for unparsable JSON; the profile
                // request is then not sent.
                failed();
            }
        });
    }

    private void saveProfile() {
        // The fields are read once into finals, so the same values go to the backend and, on
        // success, into the login table.
        final String name = inputName.getText().toString().trim();
        final String email = inputEmail.getText().toString().trim();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", user.get("userid"));
        params.put("name", name);
        params.put("email", email);
        // A user without a photo sends an empty string, not the text "null".
        params.put("profileimage", profileImage == null ? "" : profileImage);
        post(AppConfig.URL_PROFILE, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (new JSONObject(response).getInt("response") == 1) {
                        pDialog.dismiss();
                        // The login table changes only after the backend accepted the profile; the
                        // contact number is kept as stored.
                        db.updateUser(name, email, user.get("contactno"), profileImage);
                        Toast.makeText(getApplicationContext(), R.string.strProfileSaved, Toast.LENGTH_LONG).show();
                        // Saving leaves the screen through the same navigation as the back key.
                        onBackPressed();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                failed();
            }
        });
    }

    private void failed() {
        pDialog.dismiss();
        Toast.makeText(getApplicationContext(), R.string.strProfileNotSaved, Toast.LENGTH_LONG).show();
    }

    private void post(String url, Map<String, String> params, Response.Listener<String> listener) {
        // This reuses the account helper, so an error response also dismisses this screen's dialog
        // and shows HandleError's message.
        SignInActivity.post(this, pDialog, url, params, listener);
    }

    @Override
    public void onBackPressed() {
        // Opened on the first run or from the main screen, it goes on to the main screen;
        // opened from the settings, it goes back there.
        if (isFirstLoad || isFromMain) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // In both cases the profile screen is finished, so it does not stay on the back stack.
        finish();
    }
}
