/*
 * Shows tip choices for the payment stored in preferences, records the chosen tip on it, and
 * passes the payment on to the next screen. loadContent inflates the layout, reads the payment,
 * computes three percentage tips from its subtotal and wires the buttons. The percentage, no-tip
 * and custom-dialog choices set the tip and call goTopNext, which may recompute the NCA charge,
 * sets the total, saves the payment and starts the summary or reader screen. On a tablet or with
 * sign window "H", content is built only in landscape.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AddTipActivity extends AppCompatActivity {
    Context context = this;

    MyPreference pref;

    Payment payment;

    private Button tip1, tip2, tip3, tip4;
    private Button notip;
    float tipValue1, tipValue2, tipValue3;
    float tip = 0.00f;
    private EditText paymentAmountEditText;

    /**
     * Rebuilds the whole screen on a configuration change, re-inflating the layout and re-reading
     * the payment, so the landscape-only path gets its content once rotation completes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = new MyPreference(this);

        if (AndroidUtils.isTablet(context)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                loadContent();
            } else {
                // No content is built here; the layout appears only when a landscape configuration
                // reaches onCreate again or onConfigurationChanged.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (pref.getSignWindow().equals("H")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                loadContent();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            loadContent();
        }

    }

    public void loadContent() {
        setContentView(R.layout.activity_add_tip);

        pref = new MyPreference(this);

        // findViews must run before setColors and the listener setup below, since both use the
        // button fields it fills.
        findViews();

        setColors();

        // Read fresh on each call; the listeners mutate this instance and only the goTopNext
        // methods write it back.
        payment = pref.getPayment();

        // Mirrors the rule in onCreate: on a tablet or with sign window "H" the action bar is
        // hidden, otherwise a custom bar with an up arrow is shown.
        if (AndroidUtils.isTablet(context)) {
            getSupportActionBar().hide();
        } else if (pref.getSignWindow().equals("H")) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().setCustomView(R.layout.actionbar_layout);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
            getSupportActionBar().setElevation(0);

            TextView logo = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
            logo.setText("ADD TIP?");
        }

        // Each tip is a percentage of the subtotal: with a subtotal of 40 and a custom tip setting
        // of 15, tipValue1 is 40 * 15 / 100 = 6.
        tipValue1 = (payment.getSubtotal() * pref.getCustomTip1()) / 100;
        tipValue2 = (payment.getSubtotal() * pref.getCustomTip2()) / 100;
        tipValue3 = (payment.getSubtotal() * pref.getCustomTip3()) / 100;

        tip1.setText(pref.getCustomTip1() + "%" + "\n$" + AndroidUtils.formattedNumber(String.valueOf(tipValue1)));
        tip2.setText(pref.getCustomTip2() + "%" + "\n$" + AndroidUtils.formattedNumber(String.valueOf(tipValue2)));
        tip3.setText(pref.getCustomTip3() + "%" + "\n$" + AndroidUtils.formattedNumber(String.valueOf(tipValue3)));

        // With custom tips disabled, only the custom tip and no-tip buttons stay visible.
        if (!pref.getCustomTipEnabled()) {
            tip1.setVisibility(View.GONE);
            tip2.setVisibility(View.GONE);
            tip3.setVisibility(View.GONE);
        }

        tip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rounds to at most two decimals with US symbols so Float.parseFloat can read the
                // text whatever the device locale, e.g. 7.456 becomes 7.46.
                payment.setTip(Float.parseFloat(new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(tipValue1)));
                goTopNext();
            }
        });

        tip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payment.setTip(Float.parseFloat(new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(tipValue2)));
                goTopNext();
            }
        });

        tip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payment.setTip(Float.parseFloat(new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(tipValue3)));
                goTopNext();
            }
        });

        tip4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A tablet always gets the custom amount dialog; a phone with sign window "V"
                // saves the payment unchanged and opens the signature screen, with no tip or total
                // set.
                if (AndroidUtils.isTablet(context)) {
                    openCustomTipDialog();
                } else if (pref.getSignWindow().equals("V")) {
                    goTopNextSignature();
                } else {
                    openCustomTipDialog();
                }


            }
        });

        notip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero tip also skips the NCA recalculation in goTopNext, so the total equals
                // the stored subtotal.
                payment.setTip(0.0f);
                goTopNext();
            }
        });

        // Focus goes to the edit text so its key listener receives the Enter key that skips the
        // tip.
        if (paymentAmountEditText != null) {
            paymentAmountEditText.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (paymentAmountEditText != null) {
            paymentAmountEditText.requestFocus();
        }


    }

    /**
     * Saves the payment as is and opens the signature screen; the total is not recalculated on
     * this path.
     */
    public void goTopNextSignature() {
        pref.setPayment(payment);
        startActivity(new Intent(context, SignatureActivity.class));
    }

    public void goTopNext() {
        // The NCA charge is recomputed only for payment type "C" with NCA enabled, split bypass
        // off, NCA on tip on, NCA on amount off and a nonzero tip. Example: amount 100, tax 8, tip
        // 12 and rate 3 give nca = 120 * 3 / 100 = 3.6, subtotal 111.6 and total 123.6.
        if (payment.getPaymentType().equals("C") && pref.getNCAEnabled()) {
            if (!pref.getSplitNCABypass()) { // if bypass if false
                if (pref.getNCAOnTipEnabled() && !pref.getNCAAmountEnabled()) { // if NCA on PA is disabled then
                    if(payment.getTip()!=0) {
                        float nca = ((payment.getPaymentAmount() + payment.getTax()+payment.getTip()) * pref.getNca()) / 100;
                        payment.setNca(Float.parseFloat(new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(nca)));
                        payment.setSubtotal(payment.getPaymentAmount() + payment.getTax()+payment.getNca());
                        Log.d("BYPASS", pref.getSplitNCABypass() + " ");
                    }
                }
            }
        }
        // In every other case the stored subtotal is kept and the total is subtotal plus tip.
        payment.setTotal(payment.getSubtotal() + payment.getTip());

        Log.d("TOTAL", "" + payment.getTotal());
        // The payment is saved before the next screen starts, and this activity is not finished,
        // so back returns here.
        pref.setPayment(payment);

        if (pref.getSummaryEnabled()) {
            startActivity(new Intent(context, SummaryActivity.class));
        } else {
            startActivity(new Intent(context, ReaderActivity.class));
        }
    }

    /**
     * Builds a non-cancelable dialog for a custom tip; button listeners are attached in onShow
     * because the buttons exist only once shown, and replacing their default handlers keeps the
     * dialog open on an empty entry.
     */
    private void openCustomTipDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_custom_tip, null);

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(promptsView).
                setCancelable(false).
                setTitle("").
                setPositiveButton(android.R.string.ok, null).
                setNegativeButton(android.R.string.cancel, null).create();

        final EditText userInput = (EditText) promptsView.findViewById(R.id.customTipValue);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (TextUtils.isEmpty(userInput.getText().toString())) {
                            userInput.setError("Please enter tip value.");
                        } else {
                            // The entry is a dollar amount, not a percentage, rounded to two
                            // decimals like the preset tips.
                            tip = Float.parseFloat(userInput.getText().toString());
                            payment.setTip(Float.parseFloat(new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(tip)));
                            dialog.dismiss();
                            goTopNext();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    public void setColors() {
        tip1.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        tip2.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        tip3.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        tip4.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    private void findViews() {
        tip1 = (Button) findViewById(R.id.tip1);
        tip2 = (Button) findViewById(R.id.tip2);
        tip3 = (Button) findViewById(R.id.tip3);
        tip4 = (Button) findViewById(R.id.tip4);
        notip = (Button) findViewById(R.id.notip);
        paymentAmountEditText = (EditText) findViewById(R.id.paymentAmountEditText);
        // Enter on key down skips the tip like the no-tip button; returning false leaves the event
        // unconsumed for the edit text.
        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    keyEvent.getUnicodeChar();
                    // Enter key skips the tip
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {


                        Log.d("CODE", keyCode + " 4 67 " + keyEvent.getKeyCode());
                        payment.setTip(0.0f);
                        goTopNext();

                    }
                }
                return false;
            }
        });
    }

    /**
     * The up arrow in the action bar behaves as the back button.
     */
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
