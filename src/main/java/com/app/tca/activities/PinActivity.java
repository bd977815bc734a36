/*
 * PIN lock screen that collects up to four digits and checks them against the PIN stored in
 * preferences. Digits arrive from the on-screen keypad through onClick, or from hardware keys
 * typed into amountTextBox; both feed append and backButtonPress, which edit the PasscodeView
 * text. When the PasscodeView reports a finished entry, verifyPin either closes the screen or
 * opens MainActivity on a match, and clears the entry on a mismatch. Logout clears the session and
 * returns to LoginActivity.
 */
package com.app.tca.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;

import online.devliving.passcodeview.PasscodeView;

public class PinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Its text is the PIN being typed and is what verifyPin compares against the stored PIN.
     */
    private PasscodeView tvPin1;

    private Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btn0;
    private ImageButton btnBack;
    Context context = this;
    TextView btn_logout,pinLabel;

    private ImageView merchantLogo;
    private EditText amountTextBox;
    MyPreference pref;
    /**
     * Assigned only when the launching intent has extras, and it defaults to "" when the key is
     * absent. Any extra at all therefore makes it non-null, which decides verifyPin's branch.
     */
    String source;
    ProgressDialog progressDialog;

    /**
     * Set to true when verification starts and reset only on a mismatch. While it is true, onClick
     * ignores keypad taps, but the hardware key listener does not check it.
     */
    Boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Tablets are pinned to landscape and other devices to portrait. The orientation is only
        // requested when the current one differs.
        if (AndroidUtils.isTablet(PinActivity.this)){
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }else{
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

                Log.d("PORTRAIT","PORTRAIT");
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        setContentView(R.layout.activity_pin);
        // Stores this activity in DeviceService's static fields, which are shared process-wide
        // state, and blanks currentActivity.
        DeviceService.context = PinActivity.this;
        DeviceService.currentActivity = "";
        // Must be created before findViews and setColors, because both read the logo and colors
        // from it.
        pref = new MyPreference(context);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            source = extras.getString("source","");
            Log.d("source",""+source);
        }

        findViews();
        // Runs after findViews because it colors the buttons and label that findViews assigns.
        setColors();
    }

    private void findViews(){
        tvPin1 = (PasscodeView) findViewById(R.id.tv_pin1);
        pinLabel = (TextView) findViewById(R.id.pin_label);
        amountTextBox = (EditText) findViewById(R.id.paymentAmountEditText);
        pinLabel.setText("Enter your PIN");

        merchantLogo = (ImageView) findViewById(R.id.merchant_logo);
        // The logo URL is TcaAPI.imageBaseUrl with the stored logo path appended directly.
        Glide.with(this).load(TcaAPI.imageBaseUrl + pref.getLogo()).into(merchantLogo);

        btn1 = (Button)findViewById(R.id.btn_1);
        btn2 = (Button)findViewById(R.id.btn_2);
        btn3 = (Button)findViewById(R.id.btn_3);
        btn4 = (Button)findViewById(R.id.btn_4);
        btn5 = (Button)findViewById(R.id.btn_5);
        btn6 = (Button)findViewById(R.id.btn_6);
        btn7 = (Button)findViewById(R.id.btn_7);
        btn8 = (Button)findViewById(R.id.btn_8);
        btn9 = (Button)findViewById(R.id.btn_9);
        btn0 = (Button)findViewById(R.id.btn_0);
        btnBack = (ImageButton)findViewById(R.id.btn_back);
        btn_logout = (TextView) findViewById(R.id.btn_logout);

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
        // Verification is started by the PasscodeView itself once the entry is complete; there is
        // no submit button.
        tvPin1.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {
                verifyPin();
            }
        });

        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pref.clearSession();

                String manufacturer = AndroidUtils.getDeviceManufacturer();
                // DeviceService is stopped only when the manufacturer is not PAX; on PAX devices
                // it keeps running after logout.
                if (!manufacturer.equals("PAX")) {
                    Intent intent = new Intent(context, DeviceService.class);
                    context.stopService(intent);
                }

                Intent intent = new Intent(context, LoginActivity.class);
                // Clearing the task means Back cannot return to this PIN screen from the login
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN", false);
                startActivity(intent);
            }
        });

        // Receives physical key input. onResume gives it focus so that key events land here.
        amountTextBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // handle key details here
                    int c = event.getUnicodeChar();

                    Log.d("CODE","key down");

                    // The delete key removes the last digit, the same as the on-screen back button.
                    if (keyCode == KeyEvent.KEYCODE_DEL)
                    {
                        // Deletes one digit per key-down event, the same as the on-screen back
                        // button.
                        backButtonPress();
                    }
                    else if(event.getKeyCode() == 4 || event.getKeyCode() == 26 || event.getKeyCode() == 25 || event.getKeyCode() == 24 || event.getKeyCode() == 119){
                        // back, power, volume and function keys are ignored
                    }else
                    {
                        try {
                            // Converts a single typed character to a digit. For example, '7'
                            // appends 7, while 'a' throws NumberFormatException, which is caught
                            // and logged, so non-digits are dropped.
                            append(Integer.parseInt(String.valueOf((char) c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                //Do nothing at other times
                return false;
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // Refocuses the key-capturing field each time the screen returns, so hardware digits keep
        // reaching the listener.
        amountTextBox.requestFocus();
    }



    /**
     * Reads the color string from preferences for every view. Color.parseColor throws
     * IllegalArgumentException if the stored value is not a valid color.
     */
    public void setColors(){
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
        btn_logout.setTextColor(Color.parseColor(pref.getComponentColor()));
        pinLabel.setTextColor(Color.parseColor(pref.getComponentColor()));
    }

    @Override
    public void onClick(View v) {

        // Once verification has begun, every button, including back, is ignored until a mismatch
        // resets the flag.
        if(!loading) {
            if (v == btn1)
            {
                append(1);
            } else if (v == btn2)
            {
                append(2);
            } else if (v == btn3)
            {
                append(3);
            } else if (v == btn4)
            {
                append(4);
            } else if (v == btn5)
            {
                append(5);
            } else if (v == btn6)
            {
                append(6);
            } else if (v == btn7)
            {
                append(7);
            } else if (v == btn8)
            {
                append(8);
            } else if (v == btn9)
            {
                append(9);
            } else if (v == btn0)
            {
                append(0);
            } else if (v == btnBack)
            {
                backButtonPress();

            }
        }
    }

    private void backButtonPress() {
        // Does nothing when the entry is empty. Otherwise it drops the last character, so "123"
        // becomes "12".
        if(tvPin1.getText().toString().length()>0) {
            String prev = tvPin1.getText().toString();
            tvPin1.setText(prev.substring(0, prev.length() - 1));
        }
    }

    private void append(int number){

        // The entry is capped at four characters, so a fifth digit is ignored. For example, "12"
        // plus 5 gives "125", while "1234" plus 5 stays "1234".
        if(tvPin1.getText().toString().length()<4){
            if(tvPin1.getText().toString().length() == 3){
                tvPin1.setText(tvPin1.getText().toString() + number);
            }else{
                tvPin1.setText(tvPin1.getText().toString() + number);
            }
        }

    }

    private void verifyPin(){
        // Blocks keypad taps while the result is handled.
        loading = true;

        String submittedPin = tvPin1.getText().toString();
        String pin = pref.getUserPin();
        // This is a plain string comparison, so a null stored PIN never matches.
        if(submittedPin.equals(pin)){

            // With a source, the screen simply closes and returns to whatever covered it. Without
            // one, MainActivity starts as a fresh task.
            if(source != null){
                Log.d("SOURCE","RESUME CORRECT");
                finish();
            }else {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PIN", false);
                startActivity(intent);
                finish();
            }
        }else{
            // On a mismatch the entry is wiped and input is re-enabled, so the user can try again
            // without limit.
            tvPin1.setText("");
            loading = false;
        }

    }


    /**
     * Back is swallowed, so the only ways off this screen are a correct PIN or logout.
     */
    @Override
    public void onBackPressed() {
        // nothing
    }
}
