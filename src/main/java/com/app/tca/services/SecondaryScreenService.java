/*
 * Shows a full-screen welcome overlay on the device's second display, and the overlay ignores
 * touch and focus. onCreate inflates the splash layout, fills its two text views from the stored
 * preferences, builds overlay window parameters and adds the view through a window manager tied to
 * the second display. onDestroy detaches the view and clears every reference.
 */
package com.app.tca.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.tca.R;
import com.app.tca.helpers.MyPreference;

public class SecondaryScreenService extends Service {

    public SecondaryScreenService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    View mView;
    MyPreference pref;
    /**
     * These are static, so code outside the service can reach the overlay's text views. They are
     * set in onCreate and reset to null in onDestroy, so they are null before the first onCreate
     * and after each destruction.
     */
    public static TextView merchantName;
    public static TextView merchantWelcome;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("DM", "ON CREATE");

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = layoutInflater.inflate(R.layout.frontfacing_splash, null);

        pref = new MyPreference(this);

        merchantName = mView.findViewById(R.id.merchantName);
        merchantWelcome = mView.findViewById(R.id.merchantWelcome);

        // A stored user id of "-1" means no merchant is logged in, so the name is blanked and only
        // "WELCOME" shows. Otherwise "WELCOME TO" sits above the stored merchant name.
        if(pref.getUserId().equals("-1")) {
            merchantName.setText("");
            merchantWelcome.setText("WELCOME");
        } else {
            merchantName.setText(pref.getMerchantName());
            merchantWelcome.setText("WELCOME TO");
        }


        Integer type;
        // From Android 8.0 (API 26), overlays must use TYPE_APPLICATION_OVERLAY, and TYPE_PHONE is
        // accepted only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        //Specify the view position
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, //Not being able to interact with UI components.
                PixelFormat.TRANSLUCENT);

//Specifying the position to the top right of the screen.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.setTitle("Load Average");

        DisplayManager displayManager = (DisplayManager) getApplicationContext().getSystemService(DISPLAY_SERVICE);

        if (displayManager != null) {
            Log.d("DM", "NOT NULL");
            // With a single display nothing is added, so the view stays detached and onDestroy
            // skips its removal.
            Display[] displays = displayManager.getDisplays();
            // The overlay goes on the secondary display, so one must exist
            if (displays.length > 1)
            {
                Log.d("DM", "DISP ARRAY > 0");
                // A context made for displays[1] gives a WindowManager that places the view on
                // that screen instead of the default one.
                android.content.Context displayContext = getApplicationContext().createDisplayContext(displays[1]);
                WindowManager windowManager = (WindowManager) displayContext.getSystemService(WINDOW_SERVICE);
                windowManager.addView(mView, params);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        //remove the view from window manager
        if (mView != null && mView.isAttachedToWindow()) {
            wm.removeView(mView);
        }
        //set the view to null
        mView = null;
        merchantName = null;
        merchantWelcome = null;
    }
}
