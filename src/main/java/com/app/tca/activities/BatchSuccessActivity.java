/*
 * Shows a confirmation for a closed batch: it reads the batch number from the intent, builds the
 * message, colors the action bar and Done button from stored preferences, and finishes on Done or
 * on the up arrow. It also makes itself DeviceService's context and sets
 * DeviceService.currentActivity to "", where ReaderActivity sets "R".
 */
package com.app.tca.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;

/**
 * Shown once a batch has been closed (BatchDetailsActivity passes its number as "batchnumber").
 * Done or Back returns to the batch list, which reloads when it resumes.
 */
public class BatchSuccessActivity extends AppCompatActivity {

    MyPreference pref;
    /**
     * Stays empty when the intent has no extras or no "batchnumber" key, and the message then
     * shows no number after "#".
     */
    String batchnumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is fixed before the layout is set: landscape on tablets, portrait on phones.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DeviceService.context = this;
        DeviceService.currentActivity = "";
        setContentView(R.layout.activity_batch_success);
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        TextView actionBarLogo = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        actionBarLogo.setText("BATCH CLOSED");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            batchnumber = bundle.getString("batchnumber", "");
        }

        TextView batchMessage = findViewById(R.id.batchMessage);
        batchMessage.setText("Batch #" + batchnumber + " closed successfully.");

        Button btnDone = findViewById(R.id.btnDone);
        // Color.parseColor throws IllegalArgumentException if the stored color string is not a
        // valid color, and the same holds for the top bar color below.
        btnDone.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes, with no result set, so the screen underneath is shown again.
                finish();
            }
        });

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so both ways of leaving behave the same.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
