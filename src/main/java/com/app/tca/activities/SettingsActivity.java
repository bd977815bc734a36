/*
 * Shows the settings menu under a custom action bar titled "SETTINGS" and opens the matching
 * settings screen for each tapped entry. onCreate fixes the orientation, sets up the action bar,
 * then calls findViews and setColors in that order. findViews hides every entry except the printer
 * one unless the stored user type is "M", and gives each entry a listener that starts its own
 * activity. Colours for the action bar and the scroll background come from the stored preferences,
 * and the home arrow acts like the Back key.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;

public class SettingsActivity extends AppCompatActivity {
    private TextView btnTax;
    private TextView btnSignature;
    private TextView btnTips;
    private TextView btnReceipts;
    private TextView btnSecurity;
    private TextView btnConfiguration;
    private TextView btnPrinter;
    /**
     * Read by findViews for the user type and by setColors for the theme colours.
     */
    MyPreference pref;
    private ScrollView settingBackground;
    private View taxRow;
    private Context context = this;
    private View signatureRow;
    private View tipsRow;
    private View receiptRow;
    private View securityRow;
    private View configurationRow;
    private View printerRow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets get landscape and other devices portrait, as on the other screens.
        if(AndroidUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stores this activity and an empty currentActivity in DeviceService's static fields for
        // other code to read.
        DeviceService.context = this;

        setContentView(R.layout.activity_settings);
        pref = new MyPreference(this);
        DeviceService.currentActivity = "";
        // The custom view has to be set before getCustomView is called below, or there is no view
        // to hold the title.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        // The title text view comes from the inflated action bar layout, not from the activity
        // layout.
        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        title.setText("SETTINGS");

        // findViews must come before setColors, because setColors uses settingBackground, which
        // findViews assigns.
        findViews();
        setColors();
    }

    private void findViews() {

        settingBackground = findViewById(R.id.settingBackground);
        btnTax = (TextView) findViewById(R.id.btn_tax);
        btnSignature = (TextView) findViewById(R.id.btn_signature);
        btnTips = (TextView) findViewById(R.id.btn_tips);
        btnReceipts = (TextView) findViewById(R.id.btn_receipts);
        receiptRow = findViewById(R.id.receipt_row);
        btnSecurity = (TextView) findViewById(R.id.btn_security);
        securityRow = findViewById(R.id.security_row);
        btnConfiguration = (TextView) findViewById(R.id.btn_configuration);
        configurationRow = findViewById(R.id.configuration_row);
        btnPrinter = (TextView) findViewById(R.id.btn_printer);
        taxRow = (View) findViewById(R.id.tax_row);
        signatureRow = findViewById(R.id.signature_row);
        tipsRow = findViewById(R.id.tips_row);
        printerRow = findViewById(R.id.printer_row);

        // Any user type other than "M" hides the tax, signature, tips, receipts, security and
        // configuration entries and their rows. The printer entry stays visible for every user.
        if(!pref.getUserType().equals("M")){
            btnTax.setVisibility(View.GONE);
            taxRow.setVisibility(View.GONE);
            btnSignature.setVisibility(View.GONE);
            signatureRow.setVisibility(View.GONE);
            btnTips.setVisibility(View.GONE);
            tipsRow.setVisibility(View.GONE);
            btnReceipts.setVisibility(View.GONE);
            receiptRow.setVisibility(View.GONE);
            btnSecurity.setVisibility(View.GONE);
            securityRow.setVisibility(View.GONE);
            btnConfiguration.setVisibility(View.GONE);
            configurationRow.setVisibility(View.GONE);
        }

        // Each entry starts its own settings activity without finishing this one, so Back returns
        // here.
        btnSignature.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, SignatureSettingsActivity.class);
                startActivity(intent);
            }
        });

        btnPrinter.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, NewPrinterActivity.class);
                startActivity(intent);
            }
        });

        btnTips.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, TipSettingsActivity.class);
                startActivity(intent);
            }
        });

        btnReceipts.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, ReceiptSettingsActivity.class);
                startActivity(intent);
            }
        });

        btnConfiguration.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, ConfigurationSettingsActivity.class);
                startActivity(intent);
            }
        });

        btnSecurity.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, SecuritySettingsActivity.class);
                startActivity(intent);
            }
        });

        btnTax.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(context, TaxSettingsActivity.class);
                startActivity(intent);
            }
        });


    }

    public void setColors(){

        // Both colours go through Color.parseColor, which throws IllegalArgumentException on a
        // string it cannot parse.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        settingBackground.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
