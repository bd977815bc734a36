/*
 * Shows either the terms of service or the privacy policy in a WebView, chosen by the "type"
 * intent extra: "T" selects the terms URL and heading, any other value the privacy policy. It also
 * fixes orientation by device size and registers itself in DeviceService's static fields.
 */
package com.app.tca.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.TcaAPI;

public class PrivacyActivity extends AppCompatActivity {

    String type = "";
    MyPreference pref;
    TextView heading;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and every other device to portrait.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // DeviceService keeps a static reference to the current screen; currentActivity is cleared
        // below.
        DeviceService.context = this;

        setContentView(R.layout.activity_privacy);

        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        Bundle extras = getIntent().getExtras();
        DeviceService.currentActivity = "";
        // With no extras, type keeps its initial "" and the privacy policy is shown.
        if (extras != null) {
            type = extras.getString("type");
        }

        pref = new MyPreference(this);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        heading = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);

        if(type.equals("T")){
            heading.setText("Terms of Service");
        }
        else{
            heading.setText("Privacy Policy");
        }

        // findViews must run before loadURL, which uses webView.
        findViews();
        setColors();
        loadURL();
    }

    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    private void findViews() {
        webView = findViewById(R.id.webView);
    }

    public void loadURL(){
        // Uses the same "T" test as the heading, so the title and the page always match.
        if(type.equals("T")){
            webView.loadUrl(TcaAPI.tos);
        }
        else{
            webView.loadUrl(TcaAPI.privacypolicy);
        }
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
