/*
 * Shows a pricing notice before a card payment and then hands off to the next payment screen.
 * onCreate locks orientation by device class, builds the custom action bar, fills the view fields
 * through findViews, colors them with setColors, and then writes the notice amount and the confirm
 * button label from preferences. findViews has to run before setColors and the text setup, because
 * both use the fields it fills. Only the first notice panel is made visible; the second is hidden.
 * A tap on the confirm button and an Enter key in the amount field both call btnConfirm, which
 * picks the next activity from preference flags and the payment type.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;

public class DisclosureActivity extends AppCompatActivity {
    MyPreference pref;
    Payment payment;
    /**
     * Holds the activity itself so the anonymous listeners and btnConfirm can pass it to Intent
     * constructors.
     */
    Context context = this;
    private FrameLayout disclosureLayout;
    private RelativeLayout tcaDisclosure;

    private EditText paymentAmountEditText;
    private TextView firstLine1;
    private TextView secondLine1;
    private TextView thirdLine1;
    private TextView fourthLine1;

    private RelativeLayout dtiDisclosure;
    private TextView firstLine2;
    private TextView secondLine2;
    private TextView thirdLine2;
    private TextView fourthLine2;

    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AndroidUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // DeviceService keeps this activity in a static field shared across screens, and
        // currentActivity is blanked for this screen.
        DeviceService.context = this;
        setContentView(R.layout.activity_disclosure);
        DeviceService.currentActivity = "";
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        TextView logo = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        logo.setText("PRICING NOTICE");

        findViews();
        setColors();

        // Read once here; btnConfirm branches on this copy's payment type, while the button label
        // below calls pref.getPayment() again.
        payment = pref.getPayment();

        tcaDisclosure.setVisibility(View.VISIBLE);
        dtiDisclosure.setVisibility(View.GONE);

        // The NCA flag picks the notation for the same value. For example, a stored "3.5" is
        // formatted with "%.2f" to "3.50" and shown as "$3.50" when the flag is set, or as "3.50%"
        // otherwise. Float.valueOf throws if the stored string is not numeric.
        if (pref.getNCAAmountEnabled()){
            secondLine1.setText("$" + AndroidUtils.formattedNumber(String.format("%.2f", Float.valueOf(pref.getNca()))));
        } else {
            secondLine1.setText(AndroidUtils.formattedNumber(String.format("%.2f", Float.valueOf(pref.getNca())))+"%");

        }
        btnConfirm.setText("Pay with Card - $" + AndroidUtils.formattedNumber(String.format("%.2f", Float.valueOf(pref.getPayment().getSubtotal()))));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnConfirm();
            }
        });


        // Returns false so the EditText still handles every key itself. Only ENTER on ACTION_DOWN
        // confirms, so the matching key-up does not trigger a second confirm.
        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    int c = event.getUnicodeChar();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            Log.d("CODE",""+keyCode+ " 4 " + KeyEvent.KEYCODE_DEL + " " + event.getKeyCode());
                            btnConfirm();
                            break;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Payment types "K", "G" and "Q" skip tip and signature and go straight to SummaryActivity or
     * ReaderActivity, depending on the summary flag; when tips are off, every type goes that way.
     * For other types with tips on, the signature screen opens only when both signing and
     * tip-on-sign are enabled; otherwise AddTipActivity opens. Example: tip on, sign on,
     * tip-on-sign off, type "C" gives AddTipActivity. This activity is not finished, so going back
     * returns here.
     */
    public void btnConfirm(){
        if(pref.getTipEnabled()){
            if (pref.getSignEnabled()){
                if (pref.getTipOnSignEnabled()){
                    if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")){
                        if (pref.getSummaryEnabled()){
                            startActivity(new Intent(context, SummaryActivity.class));
                        }else {
                            startActivity(new Intent(context,ReaderActivity.class));
                        }
                    } else {
                        startActivity(new Intent(context,SignatureActivity.class));
                    }
                } else {
                    if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")){
                        if (pref.getSummaryEnabled()){
                            startActivity(new Intent(context, SummaryActivity.class));
                        }else {
                            startActivity(new Intent(context,ReaderActivity.class));
                        }
                    } else {
                        startActivity(new Intent(context,AddTipActivity.class));
                    }
                }
            } else {
                if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")){
                    if (pref.getSummaryEnabled()){
                        startActivity(new Intent(context, SummaryActivity.class));
                    }else {
                        startActivity(new Intent(context,ReaderActivity.class));
                    }
                } else {
                    startActivity(new Intent(context,AddTipActivity.class));
                }
            }
        } else {
            if (pref.getSummaryEnabled()){
                startActivity(new Intent(context,SummaryActivity.class));
            }else {
                startActivity(new Intent(context,ReaderActivity.class));
            }
        }
    }

    /**
     * Binds both notice panels and the confirm button from activity_disclosure. Every field used
     * later in onCreate must be assigned here first.
     */
    private void findViews(){
        disclosureLayout = findViewById(R.id.disclosureLayout);
        tcaDisclosure = findViewById(R.id.tca_disclosure);
        paymentAmountEditText = findViewById(R.id.paymentAmountEditText);

        firstLine1 =findViewById(R.id.firstLine1);
        secondLine1 =findViewById(R.id.secondLine1);
        thirdLine1 =findViewById(R.id.thirdLine1);
        fourthLine1 =findViewById(R.id.fourthLine1);

        dtiDisclosure = findViewById(R.id.dti_disclosure);
        firstLine2 =findViewById(R.id.firstLine2);
        secondLine2 =findViewById(R.id.secondLine2);
        thirdLine2 =findViewById(R.id.thirdLine2);
        fourthLine2 =findViewById(R.id.fourthLine2);

        btnConfirm = findViewById(R.id.btn_confirm);

    }

    public void setColors(){
        // Color.parseColor throws IllegalArgumentException if a stored color string is malformed,
        // which would stop onCreate.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        btnConfirm.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the amount field on each resume so the Enter-key listener receives hardware key
        // input without a tap.
        paymentAmountEditText.requestFocus();
    }
     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow acts as back; any other item goes to the superclass.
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
