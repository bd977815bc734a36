/*
 * Menu screen whose two buttons open PrivacyActivity, passing "T" for the terms of service or "P"
 * for the privacy policy in the "type" extra. It locks orientation by device size, registers
 * itself in DeviceService's static fields and colours the action bar and background from stored
 * preferences.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;

public class PrivacySettingsActivity extends AppCompatActivity {

    /**
     * Activity reference for the anonymous click listeners, where this would mean the listener
     * itself.
     */
    Context context = this;
    MyPreference pref;
    TextView heading;
    TextView btn_privacy;
    TextView btn_terms;

    LinearLayout settingBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are held in landscape, other devices in portrait.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // DeviceService keeps a static reference to the current screen; currentActivity is cleared
        // below.
        DeviceService.context = this;
        setContentView(R.layout.activity_privacy_settings);

        pref = new MyPreference(this);
        DeviceService.currentActivity = "";
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        // The custom action-bar layout must be set before getCustomView is read here.
        heading = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        heading.setText("Privacy & Legal");

        settingBackground = findViewById(R.id.settingBackground);
        btn_privacy = findViewById(R.id.btn_privacy);
        btn_terms = findViewById(R.id.btn_terms);

        btn_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PrivacyActivity.class);
                intent.putExtra("type", "T");
                startActivity(intent);
            }
        });

        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PrivacyActivity only tests for "T", so "P" reaches its privacy-policy branch.
                Intent intent = new Intent(context, PrivacyActivity.class);
                intent.putExtra("type", "P");
                startActivity(intent);
            }
        });

        // Runs after the views are found because it colours settingBackground.
        setColors();
    }

    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        // Color.parseColor throws IllegalArgumentException if a stored colour string is not a
        // valid colour.
        settingBackground.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
