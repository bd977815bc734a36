/*
 * Watches activity resumes and memory-trim signals to keep background services running and to ask
 * for the PIN when the app returns to the foreground. onTrimMemory with TRIM_MEMORY_UI_HIDDEN sets
 * a static background flag, and the next onActivityResumed clears it and acts on the return. On
 * every resume, a device whose manufacturer is not PAX also starts DeviceService for a logged-in
 * user, or gives its terminal default settings when the service already runs and has none. On
 * return from background, a PAX E800 starts or stops the secondary screen service depending on the
 * activity class, and activities outside an exclusion list then open PinActivity when PIN is
 * enabled.
 */
package com.app.tca.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.DisclosureActivity;
import com.app.tca.activities.ForgotPasswordActivity;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.PinActivity;
import com.app.tca.activities.PostSignatureActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.ReceiptActivity;
import com.app.tca.activities.SetPinActivity;
import com.app.tca.activities.SignatureActivity;
import com.app.tca.activities.SplashActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.activities.TransactionDetailsActivity;
import com.app.tca.services.DeviceService;
import com.app.tca.services.SecondaryScreenService;
import com.google.gson.Gson;
import com.elvevo.core.CoreSettings;
import com.theartofdev.edmodo.cropper.CropImageActivity;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = "ACTIVITY";
    /**
     * Static so the flag set in onTrimMemory is seen in onActivityResumed; it starts false, so the
     * first resume after launch does not trigger the PIN screen unless a trim signal came first.
     */
    private static boolean isInBackground;

    Activity activity;
    MyPreference pref;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        pref = new MyPreference(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.activity = activity;

        pref = new MyPreference(activity);

        // Service setup is skipped on devices reporting manufacturer "PAX"; a user id of "-1"
        // means nobody is logged in.
        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            if (!pref.getUserId().equals("-1")) {
                // When DeviceService is not running it is only started here; terminal setup waits
                // for a later resume that finds the service running.
                if (!AndroidUtils.isMyServiceRunning(activity, DeviceService.class)) {
                    Log.d("SERVICE", "START SERVICE");
                    activity.startService(new Intent(activity, DeviceService.class));
                } else {
                    Log.d("START SERVICE", "SERVICE1");

                    MyPreference preference = new MyPreference(activity);

                    // Only payment gateway "W" gets the terminal initialised here, and only while
                    // DeviceService.terminal exists and has no settings, so a terminal that is
                    // already configured is left alone.
                    if (preference.getPaymentGateway().equals("W")) {
                        Log.d("START SERVICE", "SERVICE2");
                        if ((DeviceService.terminal != null) && (activity != null)) {
                            if (DeviceService.terminal.getSettings() == null) {
                                Log.d("START SERVICE", "SERVICE3");


                                Gson gson = new Gson();

                                // Gson parses this literal into a starting CoreSettings with empty
                                // lists, USD currency and fixed feature flags, which is passed
                                // along with the stored gateway id and secret pass.
                                CoreSettings coreSettings = gson.fromJson("{'applications': [],'caCertificates': [],'revokedCaCertificates': [],'currency': 'USD','emvTags': [],'features': {    'allowTip': false,    'allowMsrFallback': true,    'allowTax': false,    'allowCardholderSignatureBypass': false,    'avsCompulsory': false,    'payconexSdk': false,    'avsEnabled': false,    'allowUnreferenced': false,    'enableCardHolderReceipt': true,    'allowKeyed': true  },  'merchantDetails': {},  'taxList': [],  'tipList': []}", CoreSettings.class);

                                Log.d("SETTINGS", "FETCH");
                                DeviceService.terminal.initWithConfiguration(activity, preference.getPaymentGatewayID(), preference.getPaymentGatewaySecretPass(), coreSettings);
                            }
                        }
                    }

                }
            }
        }

        // The flag is cleared before anything else, so later resumes take the else branch until
        // the next trim signal.
        if (isInBackground) {
            Log.d("RESUME", "START");
            isInBackground = false;
            // Only the "PAX E800" device name manages the secondary screen service.
            if (AndroidUtils.getDeviceName().equals("PAX E800")) {
                // Outside the listed transaction-flow activities, the service is started if
                // overlay permission is granted and it is not already running; inside them, it is
                // stopped if running.
                if (!activity.getClass().getSimpleName().equals(DisclosureActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(AddTipActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(DisclosureActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(SummaryActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(SignatureActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(PostSignatureActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(ReceiptActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(ReaderActivity.class.getSimpleName()) &&
                        !activity.getClass().getSimpleName().equals(PostSignatureActivity.class.getSimpleName())
                ) {

                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("PERMISSION", "GRANTED");
                        if (!AndroidUtils.isMyServiceRunning(activity, SecondaryScreenService.class)) {
                            Log.d("PERMISSION", "SERVICE RUNNING");
                            activity.startService(new Intent(activity, SecondaryScreenService.class));
                        }
                    }
                } else {
                    if (AndroidUtils.isMyServiceRunning(activity, SecondaryScreenService.class)) {
                        activity.stopService(new Intent(activity, SecondaryScreenService.class));
                    }
                }
            }

            Log.d("RESUME", "1");
            // Splash, login, PIN setup and the other listed screens never trigger the PIN prompt
            // on return.
            if (!activity.getClass().getSimpleName().equals(SplashActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(LoginActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(ForgotPasswordActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(SetPinActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(PinActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(SplashActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(ReaderActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(TransactionDetailsActivity.class.getSimpleName()) &&
                    !activity.getClass().getSimpleName().equals(CropImageActivity.class.getSimpleName())) {
                Log.d("RESUME", "2");
                // Defaults to asking for the PIN; getExtras() returns null when the intent has no
                // extras, and the resulting exception is caught with pin left true.
                boolean pin = true;
                try {
                    pin = activity.getIntent().getExtras().getBoolean("PIN", true);

                    // Removed after reading so the flag applies to one return only.
                    activity.getIntent().removeExtra("PIN");
                    Log.d("RESUME", "PIN1 " + pin);
                } catch (Exception e) {
                    Log.d("RESUME", "PIN2 " + pin);
                    e.printStackTrace();
                }

                Log.d("RESUME", "PIN3 " + pin);
                // Both the stored PIN setting and the per-intent flag must be true; PinActivity is
                // then started with source "resume".
                if (pref.getPinEnabled()) {
                    Log.d("RESUME", "3");
                    if (pin) {
                        Log.d("RESUME", "4");
                        Intent intent = new Intent(activity, PinActivity.class);
                        intent.putExtra("source", "resume");
                        activity.startActivity(intent);
                    }
                }
            }
        } else {
            // Resumes that are not returns from background also drop the PIN extra, so a PIN=false
            // passed to a fresh activity cannot suppress a later prompt.
            try {
                activity.getIntent().removeExtra("PIN");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onTrimMemory(int i) {
        // Only TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI is hidden, sets the flag;
        // other trim levels leave it unchanged.
        if (i == TRIM_MEMORY_UI_HIDDEN) {
            Log.d("RESUME", "STOP");
            Log.d(TAG, "app went to background");
            isInBackground = true;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {

    }

    @Override
    public void onLowMemory() {
    }
}
