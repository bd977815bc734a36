/*
 * Shows a splash screen on a secondary display and fills it with the merchant name read from
 * stored preferences when the presentation is created.
 */
package com.app.tca.helpers;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

import com.app.tca.R;

public class FrontFacingSplash extends Presentation {

    private TextView merchantName;

    public FrontFacingSplash(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById so that merchantName resolves.
        setContentView(R.layout.frontfacing_splash);
        merchantName = findViewById(R.id.merchantName);
        MyPreference pref = new MyPreference(getContext());
        merchantName.setText(pref.getMerchantName());
    }
}
