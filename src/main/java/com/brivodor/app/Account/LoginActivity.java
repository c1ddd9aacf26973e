/*
 * Signs a user in. onCreate wires the sign-in button and the sign-up link, and loginUser checks
 * that both fields are filled before posting them to the login endpoint on the app-wide Volley
 * queue. When the reply has success true, the session is stored through SessionManager and the
 * role is stored in the EssentialPrefs preferences. The whole task is then replaced with the
 * screen that the role and the profile state call for. Any other parsed reply only shows the
 * server's message.
 */
package com.brivodor.app.Account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.Dashboard.DashboardActivity;
import com.brivodor.app.MainActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.ApiConfig;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity_Log";

    private TextInputEditText etMobile, etPassword;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the inflated layout and every getString call use the stored
        // language, which is "bn" unless another was saved.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnSignIn).setOnClickListener(v -> loginUser());
        findViewById(R.id.tvSignUpLink).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void loginUser() {
        // Both values are trimmed, so input made only of spaces counts as empty, and a password is
        // sent without its leading or trailing spaces.
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Nothing is sent while either field is empty; the toast is the only feedback.
        if (mobile.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_empty_login_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // Volley delivers both callbacks on the main thread, so the toasts and startActivity calls
        // inside them run on the UI thread. Network failures go to the error listener, which only
        // logs under TAG, so the user sees no toast for them.
        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.LOGIN_URL,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            JSONObject user = jsonObject.getJSONObject("user");
                            // A missing role counts as "user", so only an explicit other role
                            // leads to the dashboard.
                            String role = user.optString("role", "user");
                            // getBoolean, getLong and getString throw JSONException on a missing
                            // key. That goes to the catch below, and no session is stored, because
                            // every argument is read before createLoginSession is called.
                            boolean isInfoCompleted = user.getBoolean("is_info_completed");

                            new SessionManager(this).createLoginSession(user.getLong("user_id"),
                                    user.getString("full_name"), user.getString("mobile"), isInfoCompleted);
                            // SplasScreenActivity routes on this value; it must be rewritten on every login.
                            getSharedPreferences("EssentialPrefs", MODE_PRIVATE).edit().putString("user_role", role).apply();

                            Toast.makeText(this, getString(R.string.msg_login_success), Toast.LENGTH_SHORT).show();

                            // The comparison ignores case. Role "sales_admin" opens
                            // DashboardActivity whatever is_info_completed says. Role "USER" with
                            // is_info_completed false opens UserInfoInseartActivity. Role "user"
                            // with true opens MainActivity.
                            Class<?> next;
                            if (!"user".equalsIgnoreCase(role)) next = DashboardActivity.class;
                            else if (!isInfoCompleted) next = UserInfoInseartActivity.class;
                            else next = MainActivity.class;

                            Intent intent = new Intent(this, next);
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back
                            // from the next screen leaves the app instead of returning to this
                            // form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            // optString returns an empty string when the reply has no message, so
                            // this toast can be blank.
                            Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> Log.e(TAG, "Network/Server Error: " + (error != null ? error.toString() : "Unknown"))) {
            // Volley calls getParams while building the form-encoded POST body; the captured
            // mobile and password are the trimmed values read when the button was tapped.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("mobile", mobile);
                params.put("password", password);
                return params;
            }
        };

        // Adding to the queue starts the request. Each tap queues a new one, since nothing here
        // blocks a second tap while a reply is pending.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }
}
