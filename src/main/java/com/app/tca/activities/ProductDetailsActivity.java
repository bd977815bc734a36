/*
 * Sets up an item-editing screen with a themed custom action bar and returns result code 1 to its
 * caller when left by either the back key or the home arrow. It locks orientation by device size
 * and registers itself in DeviceService's static fields.
 */
package com.app.tca.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;

public class ProductDetailsActivity extends AppCompatActivity  {

    MyPreference pref;
    TextView heading;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and other devices to portrait.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // DeviceService keeps a static reference to this screen; currentActivity is cleared below.
        DeviceService.context = this;

        setContentView(R.layout.activity_product_details);
        pref = new MyPreference(this);

        DeviceService.currentActivity = "";
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        // The custom layout set above must be in place before its toolbar and heading can be
        // looked up.
        toolbar = getSupportActionBar().getCustomView().findViewById(R.id.toolbar);

        heading = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        heading.setText("Sale - Edit Item");

        setColors();
    }

    @Override
    public void onBackPressed(){
        setResult(1, new Intent());
        finish();
    }

    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home arrow goes through onBackPressed, so it yields the same result code 1.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
