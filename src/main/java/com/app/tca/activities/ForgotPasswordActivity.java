/*
 * Sends a password reset request for a username. onCreate sets orientation using the
 * login-specific tablet check and builds an accent-colored action bar. findViews then brands the
 * screen with the reseller color, name and logo from preferences and wires the button to
 * verifyLogin. verifyLogin validates the field with toVerify, shows a loading HUD, and posts the
 * username with a fixed user type. The response callbacks close the HUD and show either the
 * server's message or an error.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText userUsername;
    private Button btnForgot;

    private ImageView resellerLogo;
    private TextView resellerInfo;

    MyPreference pref;
    Context context = this;
    /**
     * Reassigned on each submission; the callbacks read this field, so they act on the most recent
     * HUD.
     */
    KProgressHUD progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AndroidUtils.isTabletLogin(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DeviceService.context = this;
        setContentView(R.layout.activity_forgot_password);
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        DeviceService.currentActivity = "";

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorAccent)));
        TextView logo = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        logo.setText("Forgot Password");

        findViews();

    }

    /**
     * Only checks that the field is non-empty, so a whitespace-only username passes. On failure it
     * shows the error on the field and moves focus there.
     */
    private boolean toVerify(){
        boolean valid = true;
        if (userUsername.getText().toString().isEmpty()){
            userUsername.setError("Valid username is required.");
            userUsername.requestFocus();
            valid = false;
        }
        return valid;
    }

    private void verifyLogin() {
        if (toVerify()) {
            progressDialog = AndroidUtils.showLoadingDialog(context, "Submitting...");
            HashMap<String, String> paramApi = new HashMap<>();
            paramApi.put("user_username", userUsername.getText().toString());
            // The user type is fixed at "U" for every request from this screen.
            paramApi.put("user_type","U");
            NetworkUtils.sendVolleyPostRequest(TcaAPI.forgotpassword, new NetworkUtils.VolleyCallbackString() {

                @Override
                public void onSuccess(String result) {
                    Log.d("RESULT",result);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try{
                        // Expects a JSON object with "status" and "message" strings. The message
                        // is shown whatever the status is, and only status "1" clears the field. A
                        // missing key or non-JSON body throws and ends in the generic toast.
                        JSONObject jsonResponse = new JSONObject(result);
                        String response = jsonResponse.getString("status");
                        String message = jsonResponse.getString("message");
                        AndroidUtils.showAlertDialog(context,message);
                        if (response.equals("1")){
                            userUsername.setText("");
                        } else if (response.equals("0")){
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                    }
                }
                @Override
                public void onError(String error) {
                    // The error toast appears only while the HUD is still showing; if the HUD is
                    // already gone, the error is not reported.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AndroidUtils.showToast(context, error);
                    }
                }
            }, this, paramApi);
        }
    }
    private void findViews() {
        resellerLogo = findViewById(R.id.reseller_logo);
        resellerInfo = findViewById(R.id.reseller_info);
        userUsername = findViewById(R.id.user_username);
        btnForgot = findViewById(R.id.btn_forgot);
        // Color.parseColor throws IllegalArgumentException on a malformed stored reseller color.
        btnForgot.setBackgroundColor(Color.parseColor(pref.getResellerPrimaryColor()));
        resellerInfo.setText("Reset " + pref.getResellerName() + "  Account Password");
        // The logo URL is the reseller image base URL joined directly to the stored image name,
        // with no separator added.
        Glide.with(this).load(TcaAPI.resellerImageBaseUrl+pref.getResellerImage()).into(resellerLogo);

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyLogin();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
