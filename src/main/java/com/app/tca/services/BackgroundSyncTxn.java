package com.app.tca.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.app.tca.helpers.DatabaseHelper;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Started service that uploads stored transactions one at a time. Each success deletes the row,
 * reloads the list and sends its first entry, so uploads never run in parallel.
 */
public class BackgroundSyncTxn extends Service {

    public BackgroundSyncTxn() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with an Intent; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    Context context = this;
    DatabaseHelper db;
    MyPreference pref;
    View mView;

    ArrayList<Payment> paymentList = new ArrayList<>();
    // Set while a chain runs; cleared when it ends and the instance stops.
    boolean syncing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ALARM", "ON SERVICE CREATE");
        context = this;

        db = new DatabaseHelper(this);
        pref = new MyPreference(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ALARM", "ON SERVICE START");
        if (syncing) {
            // The running chain reloads the list after each success, so it picks up new rows.
            return Service.START_NOT_STICKY;
        }
        syncing = true;
        // Reloaded on each start that begins a chain, so rows left over from an earlier run are retried.
        paymentList = db.getAllTxn("");
        syncTransactions();
        // Not recreated if killed. Unsent rows stay in the database until the next start.
        return Service.START_NOT_STICKY;
    }

    public void syncTransactions() {
        if (paymentList.size() > 0) {
            // Only the first row is sent here; the rest are chained from the success callback.
            syncTransaction(paymentList.get(0).getPaymentID(), true);
        } else {
            syncing = false;
            stopSelf();
        }
    }

    public void syncTransaction(final String paymentID, final boolean flag) {

        HashMap<String, String> map = new HashMap<>();

        Payment payment = db.fetchTxn(paymentID);

        TimeZone tz = TimeZone.getDefault();

        map.put("user_id", pref.getUserId());
        map.put("user_token", pref.getUserToken());
        map.put("timezone", tz.getID());

        map.put("payment_id", payment.getPaymentID());
        map.put("user_name", payment.getCardName());
        map.put("payment_reference", payment.getPaymentReference());
        map.put("txn_id", payment.getTxnID());
        map.put("payment_batchid", payment.getBatchID());
        map.put("card_number", payment.getCardNumber());
        map.put("card_type", payment.getCardType());
        map.put("status", "S");
        map.put("payment_method", payment.getPaymentMethod());
        map.put("sync", "Y");
        map.put("new", "Y");


        NetworkUtils.sendVolleyPostRequest(TcaAPI.makepaymentpax, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {

                Log.d("RESULT", result);

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    // Only status "1" or "3" deletes the row and continues. Any other status,
                    // parse failure, network error or offline check ends the chain, leaving the
                    // row for the next start; the service stops where the chain ends, so that the
                    // sale screen starts it again.
                    if (jsonObj.getString("status").equals("1")) {
                        db.deleteTxn(paymentID);
                        paymentList = db.getAllTxn("");
                        // With flag false only this one payment is sent.
                        if (flag && paymentList.size() > 0) {
                            syncTransaction(paymentList.get(0).getPaymentID(), true);
                            return;
                        }
                    } else if (jsonObj.getString("status").equals("3")) {
                        db.deleteTxn(paymentID);
                        paymentList = db.getAllTxn("");
                        if (flag && paymentList.size() > 0) {
                            syncTransaction(paymentList.get(0).getPaymentID(), true);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                syncing = false;
                stopSelf();
            }

            @Override
            public void onError(String result) {
                Log.d("Error", result);
                syncing = false;
                stopSelf();
            }
        }, context, map);

    }

}
