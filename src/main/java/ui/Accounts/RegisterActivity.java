/*
 * Collects the registration form and checks that every field is filled. It turns country code and
 * phone into the stored number and posts the form through SignInActivity's shared post helper. The
 * backend's answer goes to SignInActivity.accountAnswer, which either signs the user in or shows
 * the server's message. A failed request only closes the progress dialog and may show a reason.
 */
package ui.Accounts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.AppConfig;

import in.velsanor.buzzer.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration: name, email, country code, phone number and password create the user on the
 * backend; the new user is stored in the login table and the main screen opens.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText inputName, inputEmail, inputCountryCode, inputPhone, inputPassword;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        inputName = (EditText) findViewById(R.id.inputName);
        inputEmail = (EditText) findViewById(R.id.inputEmail);
        inputCountryCode = (EditText) findViewById(R.id.inputCountryCode);
        inputPhone = (EditText) findViewById(R.id.inputPhone);
        inputPassword = (EditText) findViewById(R.id.inputPassword);
        // The dialog cannot be cancelled, so it stays up until the response or error listener of
        // the request closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        findViewById(R.id.linkToSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegisterActivity.this, SignInActivity.class));
                // Finishing removes registration from the back stack, so the back key on the
                // sign-in screen does not return here.
                finish();
            }
        });
    }

    private void register() {
        String name = inputName.getText().toString().trim();
        String email = inputEmail.getText().toString().trim();
        // A typed "+" is removed, so "+44" and "44" give the same code, both for the stored number
        // and for the countrycode field.
        String countryCode = inputCountryCode.getText().toString().trim().replace("+", "");
        String phone = inputPhone.getText().toString().trim();
        // The password is not trimmed: leading or trailing spaces are sent as typed, and a
        // password made only of spaces passes the empty check.
        String password = inputPassword.getText().toString();
        if (name.isEmpty() || email.isEmpty() || countryCode.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.strFillAllFields, Toast.LENGTH_LONG).show();
            return;
        }
        // This uses the same conversion as sign-in, so the same input gives the same contact
        // number on both screens.
        String contactNo = SignInActivity.toE164Digits(countryCode, phone);
        pDialog.setMessage(getString(R.string.strRegistering));
        pDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("email", email);
        params.put("contactno", contactNo);
        params.put("countrycode", countryCode);
        // Name and email also go in the form because accountAnswer falls back on these values when
        // the backend's answer lacks them.
        params.put("password", password);
        SignInActivity.post(this, pDialog, AppConfig.URL_REGISTER, params, SignInActivity.accountAnswer(this, pDialog, params));
    }
}
