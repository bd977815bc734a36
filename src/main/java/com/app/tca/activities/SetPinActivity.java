/*
 * Lets the user choose a PIN by entering it twice on a passcode view, then registers it with the
 * server. Digits come from the on-screen buttons through onClick, or from a key listener on an
 * edit text that takes focus in onResume. Both paths edit the passcode view's text through append
 * and backButtonPress. The view's entry listener keeps the first complete code in firstAttempt,
 * checks the second against it and, on a match, calls savePin. savePin posts the PIN and then,
 * depending on the type extra, either opens the main screen after a login or just closes after a
 * reset.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import online.devliving.passcodeview.PasscodeView;

import org.json.JSONObject;

public class SetPinActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout pinLayout;
    private TextView pinLabel;
    private PasscodeView tvPin1;
    private EditText pinInputBox;
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private Button btn5;
    private Button btn6;
    private Button btn7;
    private Button btn8;
    private Button btn9;
    private Button btn0;
    private ImageButton btnBack;
    private ImageView merchantLogo;
    private TextView btnLogout;
    /**
     * Null until the first complete entry. No shown code sets it back to null, so every later
     * entry is checked against that first one.
     */
    private String firstAttempt;
    KProgressHUD progressDialog;
    /**
     * Taken when the activity is built, so the anonymous listeners and network callbacks can use
     * it as their Context.
     */
    Context context = this;
    /**
     * Read from the launching intent and compared with "login" or "reset" in savePin. It stays
     * null when the intent has no extras.
     */
    private String type;
    private String user_id;
    private MyPreference pref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and everything else to portrait.
        if(AndroidUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Stores this activity and an empty currentActivity in DeviceService's static fields,
        // which other code can read.
        DeviceService.context = this;

        setContentView(R.layout.activity_pin);
        pref = new MyPreference(this);
        Bundle extras = getIntent().getExtras();
        DeviceService.currentActivity = "";
        // Without extras, type and user_id stay null, and user_id is then put into the request map
        // as null.
        if(extras!=null){
            type = extras.getString("type","");
            user_id = extras.getString("user_id","");
        }

        // findViews must run first, because setColors uses the buttons and label that findViews
        // assigns.
        findViews();
        setColors();


    }

    public void setColors(){

        // Color.parseColor throws IllegalArgumentException if the stored colour string is not in a
        // form it accepts, such as "#RRGGBB".
        btn0.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn1.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn2.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn3.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn4.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn5.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn6.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn7.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn8.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn9.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnLogout.setTextColor(Color.parseColor(pref.getComponentColor()));
        pinLabel.setTextColor(Color.parseColor(pref.getComponentColor()));

    }


    private void findViews() {

        pinLayout = findViewById(R.id.pin_layout);
        pinLabel = findViewById(R.id.pin_label);
        tvPin1 = findViewById(R.id.tv_pin1);
        pinInputBox = findViewById(R.id.paymentAmountEditText);
        btn1 = findViewById(R.id.btn_1);
        btn2 = findViewById(R.id.btn_2);
        btn3 = findViewById(R.id.btn_3);
        btn4 = findViewById(R.id.btn_4);
        btn5 = findViewById(R.id.btn_5);
        btn6 = findViewById(R.id.btn_6);
        btn7 = findViewById(R.id.btn_7);
        btn8 = findViewById(R.id.btn_8);
        btn9 = findViewById(R.id.btn_9);
        btn0 = findViewById(R.id.btn_0);
        btnBack = findViewById(R.id.btn_back);
        merchantLogo = findViewById(R.id.merchant_logo);
        btnLogout = findViewById(R.id.btn_logout);

        // The logo URL is the image base URL joined directly to the stored logo path.
        Glide.with(this)
                .load(TcaAPI.imageBaseUrl+pref.getLogo())
                .into(merchantLogo);

        btnLogout.setVisibility(View.GONE);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn0.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        // The first complete code is moved into firstAttempt and the view is cleared for
        // confirmation. The second is compared with it.
        tvPin1.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {

                // A null firstAttempt means no first entry yet.
                if(firstAttempt==null){
                    firstAttempt =  tvPin1.getText().toString();
                    tvPin1.setText("");
                    pinLabel.setText("Confirm your PIN");
                }else{
                    // On a mismatch only the confirmation is cleared. firstAttempt is kept, so the
                    // user retypes just the second entry.
                    if(tvPin1.getText().toString().equals(firstAttempt)){
                        savePin();
                    }else{
                        tvPin1.setText("");
                        AndroidUtils.showAlertDialog(context,"PIN does not match. Try again !!");
                    }
                }


            }
        });

        // Routes hardware and soft keyboard input from the focused edit text into the passcode
        // view, on key-down only.
        pinInputBox.setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char unicode = (char) event.getUnicodeChar();
                    Log.d("CODE","key down");
                    // Delete removes the last digit, the same as the on-screen back button.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        backButtonPress();
                    } else if(event.getKeyCode()==4||event.getKeyCode()==26||event.getKeyCode()==25||event.getKeyCode()==24||event.getKeyCode()==119){
                       //DO NOTHING
                    }else {
                        try {
                            // Parsing the one typed character gives 0–9 for a digit. Any other
                            // character, for example 'a', throws, the exception is printed, and
                            // nothing is appended.
                            append(Integer.parseInt(String.valueOf(unicode)));
                        }catch (Exception ex){ex.printStackTrace();}
                    }
                }
                // Returning false leaves the event unconsumed, so the edit text still handles it
                // as well.
                return false;
            }
        });

    }

    private void backButtonPress(){

            // Drops the last character, so "123" becomes "12". An empty code is left unchanged.
            if(tvPin1.getText().toString().length()>0){
                String a = tvPin1.getText().toString();
                a = a.substring(0, a.length() - 1);

                tvPin1.setText(a);
            }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus on the edit text makes key events reach the listener set in findViews.
        pinInputBox.requestFocus();

    }

    private void append(int i){
        // Adds the digit to the end of the current text, so "12" plus 3 gives "123".
        tvPin1.setText(tvPin1.getText().toString()+i);

    }

    @Override
    public void onClick(android.view.View v) {
        // Each button is matched by reference against the fields from findViews.
        if(v==btn1){
            append(1);
        }else if(v==btn2){
            append(2);
        }else if(v==btn3){
            append(3);
        }else if(v==btn4){
            append(4);
        }else if(v==btn5){
            append(5);
        }else if(v==btn6){
            append(6);
        }else if(v==btn7){
            append(7);
        }else if(v==btn8){
            append(8);
        }else if(v==btn9){
            append(9);
        }else if(v==btn0){
            append(0);
        }else if(v==btnBack){

            backButtonPress();


        }
    }

    private void savePin(){

        // The loading dialog is kept in a field so the network callbacks can dismiss it.
        progressDialog = AndroidUtils.showLoadingDialog(context,"Setting up PIN...");
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id",user_id);
        // The PIN is sent as the first entry.
        map.put("user_pin",""+firstAttempt);
        map.put("user_token",pref.getUserToken());
        NetworkUtils.sendVolleyPostRequest(TcaAPI.setpin, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("PIN",result);
                if(progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // A status of "1" means success and "0" means failure. Any other value is
                    // ignored, and the dialog has already been dismissed.
                    if(status.equals("1")){
                        // If type is null, this equals call throws, and the catch below shows the
                        // generic toast.
                        if(type.equals("login")){
                            pref.setUserId(user_id);
                            pref.setUserPin(""+firstAttempt);
                            Intent intent = new Intent(context, MainActivity.class);
                            // Clearing the task removes this screen and everything beneath it, so
                            // Back cannot return to PIN setup.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("PIN", false);
                            startActivity(intent);
                            SetPinActivity.this.finish();
                        }else if(type.equals("reset")){
                            pref.setUserPin(""+firstAttempt);
                            SetPinActivity.this.finish();
                        }

                    }else if(status.equals("0")){
                        // An auth value of "F" sends the user to LoginActivity with session "1"
                        // and finishes this activity. The error alert below is still shown
                        // afterwards.
                        if(jsonObject.getString("auth").equals("F")){
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session","1");
                            startActivity(intent);
                            SetPinActivity.this.finish();
                        }

                       AndroidUtils.showAlertDialog(context,jsonObject.getString("error"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.showToast(context,"Something went wrong!! Please try again !!");
                }
            }

            @Override
            public void onError(String result) {
                // The error text is shown only while the loading dialog is still showing.
                if(progressDialog.isShowing()){  progressDialog.dismiss();
                    AndroidUtils.showToast(context,result);
                }

            }
        },SetPinActivity.this,map);

    }
}
