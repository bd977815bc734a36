package com.app.tca.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.helpers.MyPreference;

/**
 * The launcher. A new user goes to LoginActivity; a signed-in one to PinActivity (no extras: a
 * cold start, after which PinActivity opens MainActivity) when the PIN lock is on, else straight to
 * MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyPreference pref = new MyPreference(this);
        Intent intent;
        if (pref.getUserId().equals("-1")) {
            intent = new Intent(this, LoginActivity.class);
        } else if (pref.getPinEnabled()) {
            intent = new Intent(this, PinActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("PIN", false);
        }
        startActivity(intent);
        finish();
    }
}
