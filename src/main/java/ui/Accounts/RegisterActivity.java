package ui.Accounts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import common.GlobalClass;

import in.velsanor.buzzer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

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
                finish();
            }
        });
    }

    private void register() {
        final String name = inputName.getText().toString().trim();
        final String email = inputEmail.getText().toString().trim();
        final String countryCode = inputCountryCode.getText().toString().trim().replace("+", "");
        String phone = inputPhone.getText().toString().trim();
        final String password = inputPassword.getText().toString();
        if (name.isEmpty() || email.isEmpty() || countryCode.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.strFillAllFields, Toast.LENGTH_LONG).show();
            return;
        }
        final String contactNo = SignInActivity.toE164Digits(countryCode, phone);
        pDialog.setMessage(getString(R.string.strRegistering));
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getInt("response") == 1) {
                        SignInActivity.signedIn(RegisterActivity.this, jObj.getInt("userid"), name, email, contactNo, "", countryCode);
                    } else {
                        Toast.makeText(RegisterActivity.this, jObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                GlobalClass.HandleError(RegisterActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("email", email);
                params.put("contactno", contactNo);
                params.put("countrycode", countryCode);
                params.put("password", password);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "req_register");
    }
}
