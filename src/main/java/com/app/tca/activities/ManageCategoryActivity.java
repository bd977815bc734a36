/*
 * Shows the category management screen. onCreate locks orientation by device class, loads the
 * layout, and sets a custom action bar titled "MANAGE CATEGORIES" and colored from preferences.
 * Both the system back and the up arrow go through onBackPressed, which returns result code 1 to
 * the caller and finishes.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;

public class ManageCategoryActivity extends AppCompatActivity {

    MyPreference pref;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AndroidUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stores this activity in DeviceService's shared static context and blanks the current
        // activity marker.
        DeviceService.context = this;
        setContentView(R.layout.activity_manage_category);
        DeviceService.currentActivity = "";
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        TextView logo = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        logo.setText("MANAGE CATEGORIES");
        setColors();
    }

    @Override
    public void onBackPressed() {
        // Each back press sets result 1 with an empty Intent, the code MainActivity needs before
        // it forwards the result to its menu fragment.
        setResult(1, new Intent());
        finish();
    }

    public void setColors(){
        // Color.parseColor throws IllegalArgumentException if the stored top bar color is
        // malformed.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow is routed through onBackPressed so it returns the same result code as
            // the system back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
