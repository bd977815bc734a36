/*
 * Shows a support screen with contact details, the merchant and the user, all read from stored
 * preferences, plus a button that uploads the merchant's log file to the server. onCreate fixes
 * the orientation, registers this screen in DeviceService's static fields and sets up the custom
 * action bar. It then calls findViews to fill the text and wire the upload button, and after that
 * setColors, which needs the button fields findViews assigns. The upload builds a multipart form
 * on the UI thread, sends it with OkHttp on a worker thread, and returns to the UI thread to show
 * the server's answer.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {

    MyPreference pref;
    /**
     * Holds the activity itself so anonymous listeners and runnables can pass it to dialogs;
     * inside them `this` would mean the listener.
     */
    Context context = this;

    private TextView userPhone, userEmail, merchantName, merchantNumber, appVersion, appUser;
    private LinearLayout btnPhone, btnEmail;
    /**
     * Reassigned on every upload click and read by the worker thread, which dismisses it once the
     * request ends or fails.
     */
    KProgressHUD progressDialog;
    private Button btnHelpcenter;
    String imageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AndroidUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // These static fields are overwritten whenever this screen is created, so they follow the
        // most recently created screen.
        DeviceService.context = this;
        setContentView(R.layout.activity_support);
        DeviceService.currentActivity ="";

        pref = new MyPreference(SupportActivity.this);
        TextView textView;

        // Assumes the theme supplies an action bar; getSupportActionBar returns null otherwise and
        // these calls would throw.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        textView = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        textView.setText("SUPPORT");

        // Order matters: setColors reads btnHelpcenter, btnPhone and btnEmail, which stay null
        // until findViews assigns them.
        findViews();
        setColors();

    }


    private void findViews() {
        btnPhone = findViewById(R.id.btn_phone);
        userPhone = findViewById(R.id.user_phone);

        btnEmail = findViewById(R.id.btn_email);
        userEmail = findViewById(R.id.user_email);

        merchantNumber = findViewById(R.id.merchant_number);
        merchantName = findViewById(R.id.merchant_name);

        appVersion = findViewById(R.id.app_version);
        appUser = findViewById(R.id.app_user);

        btnHelpcenter = findViewById(R.id.btn_helpcenter);

        // Stored preference values are shown exactly as saved, with no formatting.
        userPhone.setText(pref.getSupportPhone());
        userEmail.setText(pref.getSupportEmail());
        merchantName.setText(pref.getMerchantName());
        merchantNumber.setText(pref.getMID());
        appUser.setText(pref.getUserUsername());
        appVersion.setText("5.2");

        btnHelpcenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading dialog stays up until the worker thread dismisses it after a
                // response or an exception.
                progressDialog = AndroidUtils.showLoadingDialog(context, "Pushing Logs...");
                HashMap<String, String> postDataParams = new HashMap<>();

                // Per-merchant log file written under external storage
                String rootFile = Environment.getExternalStorageDirectory() + "/TakeCharge";
                // The file sits under the external storage root, in a log subfolder, named after
                // the merchant ID; MID "123" gives "log-123.txt".
                File root = new File(rootFile);
                File source = new File(root+"/log");
                File logFile = new File(source, "log-"+pref.getMID()+".txt");

                MediaType MEDIA_TYPE = MediaType.parse("text/plain");
                // OkHttp reads the file only when the request body is written, so a missing or
                // unreadable file surfaces as an exception from execute on the worker thread.
                final RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("merchant_logs", logFile.getName(), RequestBody.create(MEDIA_TYPE, logFile))
                        .addFormDataPart("user_id",pref.getUserId())
                        .addFormDataPart("user_token",pref.getUserToken())
                        .build();

                // Android does not allow network calls on the main thread, so the blocking execute
                // call runs here and UI work goes back through runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        OkHttpClient okHttpClient = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(TcaAPI.uploadlogs)
                                .post(body)
                                .build();

                        try {
                            Response response = okHttpClient.newCall(request).execute();
                            // The HTTP status code is not checked; a body that is not JSON makes
                            // the JSONObject constructor throw into the catch below.
                            String result = response.body().string();
                            Log.d("RESULT ",result);
                            JSONObject jsonObject = new JSONObject(result);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Only status "1" counts as success; any other value shows the
                            // server's "message" field instead.
                            if (jsonObject.getString("status").equals("1")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A screen left during the upload has no window for a dialog.
                                        if (isFinishing() || isDestroyed()) return;
                                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
                                        builder.setTitle(getResources().getString(R.string.app_name));
                                        builder.setMessage("Logs uploaded successfully.");
                                        // The empty listener is enough because the dialog closes
                                        // itself when a button is pressed.
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() || isDestroyed()) return;
                                        try {
                                            // getString throws JSONException when the key is
                                            // absent, hence the local try.
                                            AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Network, I/O and JSON failures all end here; the user sees only the
                            // loading dialog close, with no message.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, so the stored
     * colours must be valid, for example "#FF0000".
     */
    public void setColors(){
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        btnHelpcenter.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnPhone.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnEmail.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
