/*
 * Creates an account. registerUser checks the form in a fixed order and stops at the first failure
 * with its own toast. Only then does it post the name, mobile and password to the register
 * endpoint. The server's message is shown whenever the reply parses. On success the screen hands
 * back to LoginActivity through openLogin, which the sign-in link also uses.
 */
package com.brivodor.app.Account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.ApiConfig;
import com.brivodor.app.utils.LocaleManager;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity_Log";

    private TextInputEditText etName, etMobileNumber, etPassword, etConfirmPassword;
    private CheckBox checkboxAgree;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etName = findViewById(R.id.etName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        checkboxAgree = findViewById(R.id.checkboxAgree);

        findViewById(R.id.btnSignUp).setOnClickListener(v -> registerUser());
        findViewById(R.id.tvSignInLink).setOnClickListener(v -> openLogin());
    }

    private void registerUser() {
        String name = etName.getText().toString().trim();
        String mobile = etMobileNumber.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // The order of the checks sets what the user hears first: an empty field is reported
        // before a password mismatch, and a mismatch before the unticked terms box, so each tap
        // names one problem.
        if (name.isEmpty() || mobile.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        // The comparison runs after trimming, so "pw1234 " and "pw1234" match, and the trimmed
        // value is the one registered.
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, getString(R.string.error_password_mismatch), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkboxAgree.isChecked()) {
            Toast.makeText(this, getString(R.string.error_terms_unchecked), Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.REGISTER_URL,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The toast comes before the success check, so it also shows refusals such
                        // as a mobile that is already taken.
                        Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                        // getBoolean throws when "success" is absent, which lands in the catch
                        // with the message already shown.
                        if (jsonObject.getBoolean("success")) {
                            openLogin();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> Log.e(TAG, "Network/Server Error: " + (error != null ? error.toString() : "Unknown"))) {
            // Network errors reach only the log above. Here Volley builds the POST body from
            // values trimmed at tap time. confirmPassword and the checkbox state are not sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("full_name", name);
                params.put("mobile", mobile);
                params.put("password", password);
                return params;
            }
        };

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    // Returns to an open LoginActivity instead of stacking a second one.
    private void openLogin() {
        // When a LoginActivity is already in the task, CLEAR_TOP closes everything above it.
        // Otherwise a new one starts, and finish() keeps Back from returning to this form.
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
