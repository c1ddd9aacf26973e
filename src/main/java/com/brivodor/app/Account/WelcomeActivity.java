/*
 * Entry screen with two buttons: Get Started opens LoginActivity and Sign Up opens
 * RegisterActivity, each stacked on top, so Back returns here. The layout is inflated under the
 * stored language through LocaleManager.
 */
package com.brivodor.app.Account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.btnGetStarted).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.btnSignUp).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }
}
