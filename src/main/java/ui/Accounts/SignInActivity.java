/*
 * Handles sign-in and holds the account helpers that the registration and profile screens reuse. A
 * form is posted by post with a single-try policy, and accountAnswer parses the answer. A
 * successful answer goes to signedIn, which replaces the stored user, sets the login flags and
 * opens the main screen. toE164Digits gives the one number format that both sign-in and
 * registration send. The progress dialog is shown before each post and closed by whichever
 * listener runs.
 */
package ui.Accounts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import common.GlobalClass;

import helper.SessionManager;

import in.velsanor.buzzer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.MainActivity;
import utils.SQLiteHandler;

/**
 * Sign-in with country code, phone number and password. The user the backend answers with is
 * stored in the login table and the main screen opens.
 */
public class SignInActivity extends AppCompatActivity {

    private EditText inputCountryCode, inputPhone, inputPassword;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        inputCountryCode = (EditText) findViewById(R.id.inputCountryCode);
        inputPhone = (EditText) findViewById(R.id.inputPhone);
        inputPassword = (EditText) findViewById(R.id.inputPassword);
        // The dialog cannot be cancelled; only the response or error listener closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        findViewById(R.id.linkToRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignInActivity.this, RegisterActivity.class));
                finish();
            }
        });
    }

    private void signIn() {
        // This is the same cleaning as on the registration screen, so both screens send the same
        // code for the same input.
        String countryCode = inputCountryCode.getText().toString().trim().replace("+", "");
        String phone = inputPhone.getText().toString().trim();
        String password = inputPassword.getText().toString();
        if (countryCode.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.strFillAllFields, Toast.LENGTH_LONG).show();
            return;
        }
        String contactNo = toE164Digits(countryCode, phone);
        pDialog.setMessage(getString(R.string.strSigningIn));
        pDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("contactno", contactNo);
        params.put("password", password);
        params.put("countrycode", countryCode);
        // The login form has no name or email, so on success those come only from the backend's
        // answer.
        post(this, pDialog, AppConfig.URL_LOGIN, params, accountAnswer(this, pDialog, params));
    }

    /**
     * Posts the form; a failed request dismisses the dialog and tells the user why.
     */
    static void post(final Activity activity, final ProgressDialog pDialog, String url, final Map<String, String> params,
                     Response.Listener<String> listener) {
        StringRequest strReq = new StringRequest(Request.Method.POST, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed first, so it never stays up after a failure, whatever
                // HandleError shows.
                pDialog.dismiss();
                GlobalClass.HandleError(activity, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as the form-encoded POST body.
                return params;
            }
        };
        // The timeout is 12.5 s with no retries, so each form is sent once. A timeout reaches the
        // error listener, where HandleError shows nothing, because a timeout is not a
        // NoConnectionError and carries no network response.
        strReq.setRetryPolicy(new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "req_account");
    }

    /**
     * The answer to register or login: 1 signs the user in, with the fields of the answer or else
     * of the form; any other answer shows its message.
     */
    static Response.Listener<String> accountAnswer(final Activity activity, final ProgressDialog pDialog, final Map<String, String> form) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is closed before parsing, so an unparsable answer, which only logs
                // the JSONException, still ends the wait.
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-numeric "response" field also throws JSONException and is
                    // only logged, with no message to the user.
                    if (jObj.getInt("response") == 1) {
                        // The userid field must be present or the answer is dropped as a
                        // JSONException. The other fields fall back to the posted form values, and
                        // profileimage falls back to an empty string.
                        signedIn(activity, jObj.getInt("userid"), jObj.optString("name", form.get("name")), jObj.optString("email", form.get("email")),
                                jObj.optString("contactno", form.get("contactno")), jObj.optString("profileimage", ""), jObj.optString("countrycode", form.get("countrycode")));
                    } else {
                        Toast.makeText(activity, jObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The number as the app stores it everywhere: E.164 digits without the "+". For example
     * code "1" and "(212) 555-0100" give "12125550100".
     */
    public static String toE164Digits(String countryCode, String phone) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // An unknown calling code gives the unknown region, so a national number without its
            // own "+" fails to parse and takes the fallback.
            String region = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
            return phoneNumberUtil.format(phoneNumberUtil.parse(phone, region), PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", "");
        } catch (NumberParseException | NumberFormatException e) {
            // The fallback keeps only the digits of code and phone together. Code "00 44" fails
            // parseInt, so with phone "20 7946 0000" the result is "00442079460000".
            return (countryCode + phone).replaceAll("\\D", "");
        }
    }

    /**
     * Stores the signed-in user, marks the login done and opens the main screen.
     */
    public static void signedIn(Activity activity, int userId, String name, String email, String contactNo, String profileImage, String countryCode) {
        SQLiteHandler db = new SQLiteHandler(activity.getApplicationContext());
        // Old rows are removed before the new one is added; in the other order the new user would
        // be deleted too.
        db.deleteUsers();
        db.addUser(userId, name, email, contactNo, profileImage, countryCode);
        SharedPreferences.Editor editor = AppController.getInstance().getSharedVariable().edit();
        editor.putBoolean("isLoginDoneOnce", true);
        editor.putBoolean(activity.getString(R.string.saved_App_Register), true);
        // commit writes synchronously, so both flags are saved before the main screen is started.
        editor.commit();
        new SessionManager(activity.getApplicationContext()).setLogin(true);
        activity.startActivity(new Intent(activity, MainActivity.class));
        // Finishing removes the account screen from the back stack, so the back key on the main
        // screen does not return to it.
        activity.finish();
    }
}
