/*
 * Runs an automated end-of-batch sequence when an alarm broadcast arrives for a logged-in user. A
 * background thread asks the card terminal, through POSLink, for every local sale record and
 * gathers their batch numbers. Back on the handler's thread the alarm is rescheduled and the first
 * batch found is sent to the batch-print endpoint. A successful print response builds a
 * BatchPrintController and triggers a terminal batch close, and a successful close requests batch
 * history and prints through that stored controller. The pref, batch and batchPrintController
 * fields carry state between these steps, so onReceive must set pref before the network methods
 * run.
 */
package com.app.tca.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.app.tca.R;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.poslink.POSLinkCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    MyPreference pref;
    /**
     * Created in printBatch from the print response and read later in loadBatchData; it stays null
     * until a print request succeeds on this receiver instance, and then the history step prints
     * nothing.
     */
    BatchPrintController batchPrintController;

    HashMap<String, Integer> cardType = new HashMap<>();
    /**
     * Batch numbers from the terminal's local records, in record order, one entry per record with
     * a non-empty batch number, so repeats are kept; filled on the worker thread in loadData and
     * read on the handler thread after the loop ends.
     */
    ArrayList<String> batch = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {

        pref = new MyPreference(context);
        // A user id of "-1" means nobody is logged in, and then nothing is queried or scheduled.
        if (!pref.getUserId().equals("-1")) {
            Log.d("ALARM", "ACTIVATED");
            loadData(context);
        }
    }

    public void closeBatch(Context context) {
        // Created on the calling thread so the result posted from the worker runs back on that
        // thread's looper; the calling thread must therefore have a Looper, as the main thread
        // that delivers broadcasts does.
        final Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CommSetting commSetting = new CommSetting();

                // USB with a proxy for the E500 and E800 models, AIDL for every other device; both
                // use a 60000 ms timeout.
                if (AndroidUtils.getDeviceModel().equals("E500") || AndroidUtils.getDeviceModel().equals("E800")) {
                    commSetting.setType("USB");
                    commSetting.setTimeOut("60000");
                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                    commSetting.setTimeOut("60000");
                }

                POSLinkAndroid.init(context.getApplicationContext(), commSetting);
                PosLink poslink = POSLinkCreator.createPoslink(context.getApplicationContext());
                ProcessTransResult ptResult;
                BatchRequest batRequest = new BatchRequest();

                BatchResponse batResponse;

                poslink.SetCommSetting(commSetting);
                // A BATCHCLOSE request for all EDC types; ProcessTrans blocks this worker thread
                // until the terminal answers or the timeout passes, and the reply is then read
                // from BatchResponse.
                batRequest.EDCType = batRequest.ParseEDCType("ALL");
                batRequest.TransType = batRequest.ParseTransType("BATCHCLOSE");
                poslink.BatchRequest = batRequest;
                ptResult = poslink.ProcessTrans();
                batResponse = poslink.BatchResponse;


                final String result = batResponse.ResultTxt;

                final String batch_num = batResponse.BatchNum;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact result text "OK" moves on to the history request; any
                        // other text is just logged and the sequence ends.
                        if (result.equals("OK")) {
                            Log.d("ALARM","BATCH CLOSE");
                            loadBatchData(context);
                        } else {
                            Log.d("ALARM",result);
                        }
                    }
                });
            }
        };

        Thread mythread = new Thread(runnable);
        mythread.start();

    }


    /**
     * Reads the terminal's local sale records and, once done, reschedules the alarm and starts
     * printing the first batch found.
     */
    public void loadData(Context context) {
        // Cleared first so batch numbers from an earlier run on this instance are not carried
        // over.
        batch.clear();
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CommSetting commSetting = new CommSetting();
                // Chosen here by full device name, with the same USB or AIDL settings as in
                // closeBatch.
                if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {
                    commSetting.setType("USB");
                    commSetting.setTimeOut("60000");
                    commSetting.setEnableProxy(true);
                } else {
                    commSetting.setType("AIDL");
                    commSetting.setTimeOut("60000");
                }
                POSLinkAndroid.init(context.getApplicationContext(), commSetting);
                PosLink poslink = POSLinkCreator.createPoslink(context.getApplicationContext());
                ProcessTransResult ptResult;

                ReportRequest rptRequest = new ReportRequest();
                ReportResponse rptResponse;
                poslink.SetCommSetting(commSetting);
                // This first request carries no record number and is used only to learn
                // TotalRecord.
                rptRequest.TransType = rptRequest.ParseTransType("LOCALDETAILREPORT");
                rptRequest.EDCType = rptRequest.ParseEDCType("ALL");
                rptRequest.CardType = rptRequest.ParseCardType("UNKNOWN");
                rptRequest.PaymentType = rptRequest.ParsePaymentType("SALE");
                poslink.ReportRequest = rptRequest;
                ptResult = poslink.ProcessTrans();
                rptResponse = poslink.ReportResponse;

                int i = 0;

                int k = 0;
                try {
                    // If TotalRecord is missing or not a number, k stays 0 and the loop below
                    // queries nothing; a value of "3" gives queries for records 0, 1 and 2.
                    k = Integer.parseInt(rptResponse.TotalRecord);
                    Log.d("TOTAL COUNT: ", rptResponse.TotalRecord + " HO");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Query each local record and collect the batch numbers it belongs to
                for (i = 0; i < k; i++) {
                    // Every field is set again on each pass along with the record index, reusing
                    // the same request and POSLink object.
                    rptRequest.TransType = rptRequest.ParseTransType("LOCALDETAILREPORT");
                    rptRequest.EDCType = rptRequest.ParseEDCType("ALL");
                    rptRequest.CardType = rptRequest.ParseCardType("UNKNOWN");
                    rptRequest.PaymentType = rptRequest.ParsePaymentType("SALE");
                    rptRequest.RecordNum = String.valueOf(i);
                    poslink.ReportRequest = rptRequest;
                    poslink.ProcessTrans();
                    rptResponse = poslink.ReportResponse;
                    try {
                        // Records with an empty batch number are skipped; a null BatchNum throws,
                        // which is caught so the loop goes on to the next record.
                        if (!rptResponse.BatchNum.equals("")) {
                            batch.add(rptResponse.BatchNum);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("HANDLER", "PROCESS");

                        Log.d("CARDTYPE", cardType.toString());
                        Log.d("BATCH", batch.toString());
                        // The next alarm is set whether or not any batch was found.
                        new AndroidUtils().setBatchCloseAlarm(context);

                        // Only the first collected number is printed; with records in batches 12,
                        // 12 and 13 the list holds all three entries and printBatch gets "12".
                        if(batch.size()>0){
                            printBatch(context,batch.get(0));
                        }
                    }
                });
            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();

    }


    /**
     * Asks the server for batch history after a successful terminal close and, on status "1",
     * prints through the controller built in printBatch.
     */
    public void loadBatchData(Context context){
        TimeZone tz = TimeZone.getDefault();

        HashMap<String, String> hashMap = new HashMap<>();
        batch.clear();
        hashMap.put("user_id", pref.getUserId());
        hashMap.put("user_token", pref.getUserToken());
        hashMap.put("merchant_id", pref.getMerchantID());
        hashMap.put("timezone", tz.getID());
        hashMap.put("open_batches",TextUtils.join(",",batch));
        hashMap.put("sn", Build.SERIAL);

        // A random value is appended as a query parameter to each request URL, and the field map
        // is handed to NetworkUtils with the application context.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.batchhistory + "?random=" + AndroidUtils.generateRandom(), new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // Only status "1" leads to printing; other statuses and JSON errors end the
                    // sequence with just a log entry.
                    if (status.equals("1")) {



                        if(batchPrintController != null) {
                            batchPrintController.print(context, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Log.d("ERROR", error);
            }
        }, context.getApplicationContext(), hashMap);
    }

    /**
     * Asks the server for print data for one batch with status "O" and, on status "1", prepares
     * the printout and then closes the batch on the terminal.
     */
    public void printBatch(Context context, String batchtag) {
        TimeZone tz = TimeZone.getDefault();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", pref.getUserId());
        hashMap.put("user_token", pref.getUserToken());
        hashMap.put("merchant_id", pref.getMerchantID());
        hashMap.put("timezone", tz.getID());
        hashMap.put("batch_number", batchtag);
        hashMap.put("batch_status", "O");
        hashMap.put("sn", Build.SERIAL);

        NetworkUtils.sendVolleyPostRequest(TcaAPI.batchprint + "?random=" + AndroidUtils.generateRandom(), new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {

                        // The print layout is inflated with the application context and no parent,
                        // and the controller keeps the batch_info and batch_data arrays from the
                        // response for the later print in loadBatchData.
                        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.print_batch, null);
                        batchPrintController = new BatchPrintController(view, context, batchtag, jsonObject.getJSONArray("batch_info"), jsonObject.getJSONArray("batch_data"), "C");

                        // The close starts only after the controller exists, so loadBatchData can
                        // use it when the close succeeds.
                        closeBatch(context);
                    }
                } catch (Exception e) {
                    // A missing key or bad JSON stops the sequence here, and the error text is
                    // shown as a toast.
                    e.printStackTrace();
                    AndroidUtils.showToast(context, e.toString());
                }
            }

            @Override
            public void onError(String error) {
                // On a network error the text is shown as a toast and no terminal close is
                // attempted.
                AndroidUtils.showToast(context, error);
            }
        }, context.getApplicationContext(), hashMap);
    }
}
