/*
 * Shows one payment batch: its totals, its transactions, a card-number search, pull-to-refresh,
 * manual printing and closing the batch. loadBatchData posts to the details or search endpoint
 * depending on SEARCH, and prepareBatchFeed turns the reply into the summary views and into
 * paymentList, which BatchAdapter renders and BatchHolder reads on click. Closing is a chain that
 * must run in order: confirm dialog, a worker thread sends BATCHCLOSE to the terminal, printBatch
 * builds batchPrintController from server print data, then batchClose tells the server and prints.
 * The steps share the loading flag, the SEARCH text and a single progressDialog reference that
 * each step replaces.
 */
package com.app.tca.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.BatchPrintController;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Transactions;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.poslink.POSLinkCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchDetailsActivity extends AppCompatActivity {
    private RecyclerView batchRecyclerView;
    TextView heading;
    /**
     * The single list shared with BatchAdapter and read by BatchHolder clicks. It is only cleared
     * and appended in place, never reassigned, so the adapter always sees the current rows.
     */
    ArrayList<Transactions> paymentList = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    BatchAdapter batchAdapter;
    BatchPrintController batchPrintController;
    /**
     * Summary views at the top of the screen. They are only written by unfiltered loads, so a
     * search leaves the last batch totals on display.
     */
    private TextView batchStatus,batchSettlement,batchDateTime, batchTransactions, batchNca, batchTip, batchTax, batchGross;
    /**
     * Read from the launching intent's extras, with an empty string as the default. Every request
     * sends it as batch_number.
     */
    String batchnumber;
    /**
     * Batch state from the launching intent. "O" is shown as Open and makes the close button
     * visible; any other value is treated as closed.
     */
    String batchstatus;
    Context context = this;
    private LinearLayoutManager mLayoutManager;
    /**
     * Created with the activity on the main thread and used only for the search debounce.
     * removeCallbacksAndMessages(null) clears every pending post on it.
     */
    final Handler mHandler = new Handler();
    RelativeLayout body;
    EditText searchText;
    /**
     * Empty means the whole batch is loaded from the details endpoint. Any other value is sent as
     * card_number to the search endpoint.
     */
    String SEARCH = "";
    HashMap<String, Integer> cardType = new HashMap<>();
    ArrayList<String> batch = new ArrayList<>();
    /**
     * One reference shared by loading, printing and closing. Each step dismisses it only if it is
     * showing, then may replace it with a new dialog.
     */
    KProgressHUD progressDialog;
    /**
     * True while a batch-details request is in flight; refreshList ignores pull-to-refresh while
     * it is set. It is cleared once the request answers, whether it succeeds or fails.
     */
    Boolean loading = false;
    Button btn_batch_close;
    /**
     * Settlement row, hidden or shown by prepareBatchFeed from the batch's non-cash adjustment and
     * the tip and NCA preferences.
     */
    public RelativeLayout settlementLayout;
    private TextView ncaLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Records this activity in DeviceService's static fields, with an empty activity name.
        DeviceService.context = this;
        DeviceService.currentActivity = "";
        setContentView(R.layout.activity_batch_details);
        pref = new MyPreference(this);
        // Replaces the title with a custom action bar view. Its actionBarLogo text later carries
        // the batch number.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout_plus);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);

        getSupportActionBar().setElevation(0);
        TextView actionBarLogo = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        actionBarLogo.setText("BATCH #");
        Bundle bundle = getIntent().getExtras();

        // Without extras the heading stays "BATCH #" and batchnumber and batchstatus keep their
        // field defaults.
        if (bundle != null) {
            batchnumber = bundle.getString("batchnumber", "");
            batchstatus = bundle.getString("batchstatus", "");
            actionBarLogo.setText("BATCH #" + batchnumber);
        }

        body = (RelativeLayout) findViewById(R.id.body);
        searchText = findViewById(R.id.searchText);
        batchRecyclerView = (RecyclerView) findViewById(R.id.batch_recycler_view);
        snapshot = (ImageView) findViewById(R.id.snapshot);
        btn_batch_close = (Button) findViewById(R.id.btn_close_batch);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        settlementLayout = (RelativeLayout) findViewById(R.id.settlementLayout);

        batchStatus = (TextView) findViewById(R.id.batchStatus);
        batchDateTime = (TextView) findViewById(R.id.batchDateTime);
        batchTransactions = (TextView) findViewById(R.id.batchTransactions);
        batchNca = (TextView) findViewById(R.id.batchNca);
        batchTip = (TextView) findViewById(R.id.batchTip);
        batchTax = (TextView) findViewById(R.id.batchTax);
        batchGross = (TextView) findViewById(R.id.batchGross);
        batchSettlement = (TextView) findViewById(R.id.batchSettlement);
        ncaLabel=(TextView) findViewById(R.id.ncaLabel);

        batchAdapter = new BatchAdapter(this, paymentList);
        mLayoutManager = new LinearLayoutManager(this);
        batchAdapter = new BatchAdapter(this, paymentList);
        mLayoutManager = new LinearLayoutManager(this);
        // The adapter is attached here once. Search and refresh attach it again after clearing the
        // list.
        batchRecyclerView.setLayoutManager(mLayoutManager);
        batchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        batchRecyclerView.setAdapter(batchAdapter);


        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // SEARCH changes at once, but the request waits for the debounce below.
                SEARCH = s.toString();

                // Debounce: reload only once typing has paused
                mHandler.removeCallbacksAndMessages(null);
                // Each keystroke cancels the pending load and schedules a new one 500 ms later.
                // For example, typing four digits quickly causes one load, 500 ms after the last
                // digit.
                mHandler.postDelayed(userStoppedTyping, 500);
            }
        });

        // Assigned after the watcher is registered. That is enough, because the watcher reads this
        // field only when text changes after onCreate has finished.
        userStoppedTyping = new Runnable() {
            @Override
            public void run() {
                // Whitespace-only input counts as empty. For example, "  " resets SEARCH to "", so
                // the full batch endpoint is used instead of the search endpoint.
                if (searchText.getText().toString().trim().equals(""))
                    SEARCH = "";
                // Empties the rows before the new load so the results of the new query replace the
                // old rows rather than being added to them.
                paymentList.clear();
                batchRecyclerView.removeAllViews();
                batchRecyclerView.setAdapter(batchAdapter);
                loadBatchData(true);
            }
        };


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshList ignores the gesture while a request is in flight. That request's
                // callback then stops the spinner.
                refreshList();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        setColors();
        // Shown before the first load and dismissed by either loadBatchData callback.
        progressDialog = AndroidUtils.showLoadingDialog(context, "Fetching Batch Details...");
        // Passes clear=false because paymentList is still empty on first load.
        loadBatchData(false);

        btn_batch_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before anything is sent to the terminal. Cancel does
                // nothing.
                final AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
                builder.setTitle(context.getResources().getString(R.string.app_name));
                builder.setMessage("Are you sure you are ready to close this batch ?");
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Created in the click callback on the main thread, so handler.post below
                        // brings the worker's result back to the UI thread.
                        final Handler handler = new Handler();
                        progressDialog = AndroidUtils.showLoadingDialog(context, "Closing Batch...");
                        Runnable closeBatchRunnable = new Runnable() {
                            @Override
                            public void run() {
                                CommSetting commSetting = new CommSetting();
                                // The PAX E500 and E800 models talk over USB with the proxy
                                // enabled. Every other device uses AIDL. Both use a 60000 ms
                                // timeout.
                                if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {
                                    commSetting.setType("USB");
                                    commSetting.setTimeOut("60000");
                                    commSetting.setEnableProxy(true);
                                } else {
                                    commSetting.setType("AIDL");
                                    commSetting.setTimeOut("60000");
                                }
                                // POSLink is initialised with the settings before the PosLink
                                // instance is created from the same application context.
                                POSLinkAndroid.init(getApplicationContext(), commSetting);
                                PosLink posLink = POSLinkCreator.createPoslink(getApplicationContext());

                                ProcessTransResult result = new ProcessTransResult();
                                BatchRequest batchRequest = new BatchRequest();
                                BatchResponse batchResponse = new BatchResponse();

                                posLink.SetCommSetting(commSetting);
                                // Asks the terminal to close the batch for all EDC types.
                                batchRequest.EDCType = batchRequest.ParseEDCType("ALL");
                                batchRequest.TransType = batchRequest.ParseTransType("BATCHCLOSE");
                                posLink.BatchRequest = batchRequest;
                                // ProcessTrans blocks until the terminal answers or times out,
                                // which is why this runs on its own thread.
                                result = posLink.ProcessTrans();
                                // Success needs both an OK result code and a non-null
                                // BatchResponse. A null result or any other code counts as
                                // failure.
                                final boolean closed = result != null && result.Code == ProcessTransResult.ProcessTransResultCode.OK && posLink.BatchResponse != null;
                                // On success the terminal's ResultTxt is used. Otherwise the
                                // result's Msg is used, or a fixed text when there is no result or
                                // no message.
                                final String responseMessage = closed ? posLink.BatchResponse.ResultTxt : (result != null && result.Msg != null ? result.Msg : "Unable to close batch on terminal.");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the dialog is dismissed and the message is
                                        // shown as a toast, and the close button stays. On success
                                        // the button is hidden and the server side of the close
                                        // begins with printBatch(true, "B").
                                        if (!closed) {
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            AndroidUtils.showToast(context, responseMessage);
                                            return;
                                        }
                                        btn_batch_close.setVisibility(View.GONE);
                                        printBatch(true,"B");
                                    }
                                });
                            }
                        };
                        // A plain thread runs the terminal call so the UI thread is not blocked
                        // for up to the 60-second timeout.
                        Thread thread = new Thread(closeBatchRunnable);
                        thread.start();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
        // An empty service-fee name from preferences falls back to a two-line default label.
        if(pref.getServiceFeeName().equals(""))
            ncaLabel.setText("Non-Cash\nAdjs.");
        else
            ncaLabel.setText(pref.getServiceFeeName());
        setColors();
    }

    /**
     * Last step of the close flow, called only from printBatch after print data has arrived. It
     * reads batchPrintController, which printBatch has just built. On status "1" it prints, and
     * when printZ is true it opens BatchSuccessActivity and finishes this screen.
     */
    public void batchClose(final Boolean printZ) {
        TimeZone tz = TimeZone.getDefault();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("merchant_id", pref.getMerchantID());
        params.put("timezone", tz.getID());
        params.put("batch_number", batchnumber + "");
        params.put("sn", Build.SERIAL);

        // Each URL gets a value from AndroidUtils.generateRandom as its random query parameter.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.batchclose + "?random=" + AndroidUtils.generateRandom(), new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                // The loading dialog is dismissed before the print call receives it.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(result);
                    // Only status "1" counts as success. Status "0" with auth "F" sends the user
                    // to LoginActivity with session "1". Every other reply is ignored without any
                    // message.
                    if (jObj.getString("status").equals("1")) {
                        batchPrintController.print(context, snapshot, progressDialog);
                        if(printZ) {
                            Intent intent = new Intent(context, BatchSuccessActivity.class);
                            intent.putExtra("batchnumber", batchnumber);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        if (jObj.getString("status").equals("0")) {
                            if (jObj.has("auth")) {
                                if (jObj.getString("auth").equals("F")) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("session", "1");
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                    // A malformed reply is only logged, and the dialog has already been dismissed
                    // above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AndroidUtils.showToast(context, message);
            }
        }, this, params);
    }

    /**
     * Resets the search and reloads the whole batch, unless a request is already running.
     */
    public void refreshList() {
        if(!loading) {
            SEARCH = "";
            // Clearing the field fires the TextWatcher, which schedules userStoppedTyping. The
            // removeCallbacksAndMessages call right after cancels it, so only the load below runs.
            // Swapping these two lines would cause a second load 500 ms later.
            searchText.setText("");
            mHandler.removeCallbacksAndMessages(null);
            paymentList.clear();
            batchRecyclerView.removeAllViews();
            batchRecyclerView.setAdapter(batchAdapter);
            loadBatchData(true);
        }
    }

    public void setColors() {
        // The top bar colour string from preferences is parsed with Color.parseColor, which throws
        // IllegalArgumentException on a string it cannot read.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    public ImageView snapshot;
    /**
     * Fetches print data for the batch. With caller "M" (menu) it sends the stored batch status
     * and prints at once. With any other caller (the close flow uses "B") it sends status "O",
     * builds the controller with "C", and hands off to batchClose(printZ) without printing here.
     */
    public void printBatch(final boolean printZ, final String caller) {

        // The closing dialog, if still shown, is replaced by a printing dialog, so only one dialog
        // is referenced at a time.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = AndroidUtils.showLoadingDialog(context, "Printing...");
        TimeZone tz = TimeZone.getDefault();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("merchant_id", pref.getMerchantID());
        params.put("timezone", tz.getID());
        params.put("batch_number", batchnumber + "");
        // For example, a menu print of a closed batch sends its own status, while the close flow
        // always asks for the open batch.
        if (caller.equals("M"))
            params.put("batch_status", batchstatus);
        else
            params.put("batch_status", "O");
        params.put("sn",Build.SERIAL);
        Log.d("BATCH ", params.get("batch_number") + " " + params.get("batch_status"));
        NetworkUtils.sendVolleyPostRequest(TcaAPI.batchprint + "?random=" + AndroidUtils.generateRandom(), new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(result);
                    if (jObj.getString("status").equals("1")) {
                        // The receipt layout is inflated with no parent. The controller then
                        // renders it through the snapshot ImageView.
                        View printView = getLayoutInflater().inflate(R.layout.print_batch, null);
                        if (caller.equals("M")) {
                            batchPrintController = new BatchPrintController(printView, context, batchnumber, jObj.getJSONArray("batch_info"), jObj.getJSONArray("batch_data"), batchstatus);
                            batchPrintController.print(context, snapshot, progressDialog);
                        } else {
                            batchPrintController = new BatchPrintController(printView, context, batchnumber, jObj.getJSONArray("batch_info"), jObj.getJSONArray("batch_data"), "C");
                            // Printing for the close flow happens inside batchClose, only after
                            // the server accepts the close.
                            batchClose(printZ);
                        }
                    } else {
                        if (jObj.getString("status").equals("0")) {
                            if (jObj.has("auth")) {
                                if (jObj.getString("auth").equals("F")) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("session", "1");
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AndroidUtils.showToast(context, message);
            }
        }, this, params);
    }

    /**
     * Set in onCreate and posted by the search TextWatcher after the debounce delay.
     */
    Runnable userStoppedTyping;

    /**
     * Loads either the whole batch or a card-number search and fills the screen through
     * prepareBatchFeed. clear=true empties paymentList only once a successful reply arrives. The
     * loading flag is set for the request's lifetime.
     */
    public void loadBatchData(final boolean clear) {
        TimeZone tz = TimeZone.getDefault();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("merchant_id", pref.getMerchantID());
        params.put("timezone", tz.getID());
        params.put("batch_number", batchnumber + "");
        params.put("batch_status", batchstatus + "");
        params.put("sn", Build.SERIAL);
        Log.d("ALARM", "TIMEZONE " + tz.getID());
        String url = "";
        if (SEARCH.equals("")) {
            url = TcaAPI.batchdetails + "?random=" + AndroidUtils.generateRandom();
            // Only unfiltered loads adjust the close button. A search keeps whatever visibility
            // the last full load set.
            if (batchstatus.equals("O")) {
                btn_batch_close.setVisibility(View.VISIBLE);
                // ActionBar.LayoutParams inherits MATCH_PARENT and WRAP_CONTENT from
                // ViewGroup.LayoutParams, so these are the usual size values.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
                // Leaves 60 dp below the list while the close button is visible. The closed branch
                // below removes that margin.
                params1.setMargins(0, 0, 0,  AndroidUtils.convertToPX(context, 60));
                swipeRefreshLayout.setLayoutParams(params1);
            } else {
                btn_batch_close.setVisibility(View.GONE);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
                params1.setMargins(0, 0, 0, 0);
                swipeRefreshLayout.setLayoutParams(params1);
            }
        } else {
            // The search text is sent as-is, for example "4111" as card_number.
            params.put("card_number", SEARCH);
            url = TcaAPI.batchdetailssearch + "?random=" + AndroidUtils.generateRandom();
        }

        // Set before sending so pull-to-refresh is ignored until one of the callbacks clears it.
        loading = true;
        NetworkUtils.sendVolleyPostRequest(url, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                // The spinner and the flag are cleared before parsing, so a parse error cannot
                // leave the screen stuck in the loading state.
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
                Log.d("RESULT", result);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(result);
                    if (jObj.getString("status").equals("1")) {
                        // Clearing waits until a successful reply arrives. The callers have
                        // usually emptied the list already, so this also drops any rows from an
                        // earlier reply.
                        if (clear)
                            paymentList.clear();
                        prepareBatchFeed(result);
                    } else {
                        // Same session check as in the print and close replies: status "0" with
                        // auth "F" opens LoginActivity with session "1" and finishes.
                        if (jObj.getString("status").equals("0")) {
                            if (jObj.has("auth")) {
                                if (jObj.getString("auth").equals("F")) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("session", "1");
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                // On a network error the list stays as it was and the message is shown as a toast.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                AndroidUtils.showToast(context, message);
                loading = false;
            }
        }, this, params);
    }

    /**
     * Parses a successful reply. Unfiltered loads fill the summary from the first batch_data entry
     * inside their own try, so a bad summary still lets the rows load. payment_data is then
     * appended to paymentList for both kinds of load.
     */
    public void prepareBatchFeed(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            Log.d("TEST", "SEARCH NULL" + SEARCH);
            body.setVisibility(View.VISIBLE);

            if (SEARCH.equals("")) {
                try {
                    JSONArray dataobj=obj.getJSONArray("batch_data");
                    // Only the first entry is read. An empty batch_data array throws here, and the
                    // inner catch leaves the summary views unchanged.
                    JSONObject next= (JSONObject) dataobj.get(0);
                    if (next.getString("batch_status").equals("O")) {
                        batchStatus.setText(" Open");
                        batchStatus.setTextColor(ContextCompat.getColor(context, R.color.green));
                        batchDateTime.setVisibility(View.GONE);
                    } else {
                        batchStatus.setText(" Closed");
                        batchStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
                        batchDateTime.setVisibility(View.VISIBLE);
                        String batchdatetime = next.getString("payment_batch_close_datetime");
                        // Checks the literal text "null" as well as empty, because the close time
                        // is read with getString.
                        if (batchdatetime.equals("null") || batchdatetime.equals("")) {
                            batchDateTime.setVisibility(View.GONE);
                        } else {
                            batchDateTime.setVisibility(View.VISIBLE);
                            // The server's 24-hour time is shown as month/day/year with a 12-hour
                            // clock and an AM/PM marker. Text that cannot be parsed leaves the
                            // view's previous text.
                            SimpleDateFormat sourceFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                            try {
                                Date parsed = sourceFormat.parse(batchdatetime);
                                SimpleDateFormat destFormat = new SimpleDateFormat("MM/dd/yyyy   hh:mm aaa");
                                String result1 = destFormat.format(parsed);
                                batchDateTime.setText(result1);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Each amount is parsed as a float and formatted to two decimals. For example,
                    // "12.5" becomes "$12.50". A value that is not a number throws and skips the
                    // rest of the summary.
                    batchGross.setText("$" + String.format("%.2f", Float.parseFloat(next.getString("batch_gross"))));
                    batchSettlement.setText("$" + String.format("%.2f", Float.parseFloat(next.getString("batch_settlement"))));
                    batchTax.setText("$" + String.format("%.2f", Float.parseFloat(next.getString("batch_tax"))));
                    batchTip.setText("$" + String.format("%.2f", Float.parseFloat(next.getString("batch_tip"))));
                    batchNca.setText("$" + String.format("%.2f", Float.parseFloat(next.getString("batch_nca"))));
                    batchTransactions.setText(next.getString("batch_transaction"));
                    // The settlement row is shown only when NCA is above zero and not both of
                    // these hold: tip or tip adjust enabled, and NCA enabled. For example, NCA
                    // 3.00 with tips and NCA enabled hides it, NCA 3.00 with NCA disabled shows
                    // it, and NCA 0 always hides it.
                    if(Float.parseFloat(next.getString("batch_nca"))>0) {
                        if((pref.getTipEnabled() || pref.getTipAdjustEnabled()) && pref.getNCAEnabled())
                            settlementLayout.setVisibility(View.GONE);
                        else
                        settlementLayout.setVisibility(View.VISIBLE);
                    } else {
                        settlementLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                e.printStackTrace();
                }
            }
            // Any missing field here throws to the outer catch. That catch resets the loading flag
            // and the spinner but does not notify the adapter.
            JSONArray feed = obj.getJSONArray("payment_data");
            for (int i = 0; i < feed.length(); i++) {
                JSONObject next = (JSONObject) feed.get(i);
                Transactions transactions = new Transactions();
                transactions.setTransactionCardType(next.getString("payment_card_type"));
                transactions.setTransactionID(next.getString("payment_id"));
                transactions.setTransactionTotal(next.getString("payment_total"));
                transactions.setTransactionCardNumber(next.getString("payment_card_number"));
                transactions.setTransactionCardType(next.getString("payment_card_type"));
                transactions.setTransactionTip(next.getString("payment_tip"));
                transactions.setTransactionDatetime(next.getString("payment_datetime"));
                transactions.setTransactionStatus(next.getString("payment_status"));
                paymentList.add(transactions);
            }
            // One full notify after all rows are added, because this method only appends rows.
            batchAdapter.notifyDataSetChanged();
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    MyPreference pref;

    /**
     * The home arrow goes back. The print item prints the current batch without closing it, using
     * printBatch(false, "M").
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_print:
                printBatch(false,"M");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.batch, menu);
        return true;
    }

    /**
     * Renders each transaction in paymentList as a card showing amount, card, optional tip, time
     * and status.
     */
    public class BatchAdapter extends RecyclerView.Adapter<BatchHolder> {
        private List<Transactions> itemList;
        private Context context;
        public String type;

        public BatchAdapter(Context context, List<Transactions> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public BatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_batch_details_card, parent, false);
            BatchHolder rcv = new BatchHolder(layoutView, itemList);
            return rcv;
        }

        @Override
        public void onBindViewHolder(BatchHolder holder, int position) {
            holder.bind(context, itemList);
            // The total is parsed, formatted to two decimals and passed through
            // AndroidUtils.formattedNumber. For example, "1234.5" becomes "1234.50" before
            // formatting.
            holder.transactionAmount.setText("Amount: $" + AndroidUtils.formattedNumber(String.format("%.2f", Float.parseFloat(itemList.get(position).getTransactionTotal()))));
            holder.transactionCardNumberType.setText(itemList.get(position).getTransactionCardType() + " " + itemList.get(position).getTransactionCardNumber());
            Log.d("COMPARE", (Float.parseFloat(itemList.get(position).getTransactionTip()) == 0)+" "+Float.parseFloat(itemList.get(position).getTransactionTip()));
            // Both branches set the tip view's visibility, so a recycled card never keeps the tip
            // of an earlier row. A zero tip hides it.
            if (Float.parseFloat(itemList.get(position).getTransactionTip()) != 0) {
                holder.transactionTip.setVisibility(View.VISIBLE);
                holder.transactionTip.setText("Tip: $" + AndroidUtils.formattedNumber(String.format("%.2f", Float.parseFloat(itemList.get(position).getTransactionTip()))));
            }
            else
                holder.transactionTip.setVisibility(View.GONE);
            Log.d("TEST", itemList.get(position).getTransactionID() + " " + itemList.get(position).getTransactionStatus() + " " + itemList.get(position).getTransactionCardNumber() + " " + itemList.get(position).getTransactionCardType() + " " + itemList.get(position).getTransactionDatetime() + " " + itemList.get(position).getTransactionTotal() + " " + itemList.get(position).getTransactionTip());
            // Same date conversion as the batch close time. A parse failure leaves the recycled
            // view's old text.
            String transactionDateTime = itemList.get(position).getTransactionDatetime();
            SimpleDateFormat sourceFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            try {
                Date parsed = sourceFormat.parse(transactionDateTime);
                SimpleDateFormat destFormat = new SimpleDateFormat(SEARCH.equals("")?"MM/dd/yyyy hh:mm aaa":"MM/dd/yyyy hh:mm aaa");
                String result = destFormat.format(parsed);
                holder.transactionDateTime.setText(result);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // "S", "F" and "R" map to success, failed and refunded with green, red and yellow. Any
            // other code leaves the text and colour the recycled view already had.
            String status = itemList.get(position).getTransactionStatus();
            if (status.equals("S")) {
                holder.transactionStatus.setText("success");
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.green));
            } else if (status.equals("F")) {
                holder.transactionStatus.setText("failed");
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.red));
            } else if (status.equals("R")) {
                holder.transactionStatus.setText("refunded");
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.yellow));
            }
        }

        @Override
        public int getItemCount() {
            return this.itemList.size();
        }
    }

    /**
     * Holds one transaction card's views. Tapping the card opens that transaction's details.
     */
    public class BatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView transactionAmount, transactionCardNumberType, transactionDateTime, transactionTip, transactionStatus;
        RelativeLayout transactionItem;

        public BatchHolder(View itemView, final List<Transactions> itemList) {
            super(itemView);
            // The item view's own listener is the empty onClick below. Navigation is handled by
            // the transaction_item listener.
            itemView.setOnClickListener(this);
            transactionCardNumberType = (TextView) itemView.findViewById(R.id.cardTypeNumber);
            transactionAmount = (TextView) itemView.findViewById(R.id.transactionAmount);
            transactionTip = (TextView) itemView.findViewById(R.id.transactionTip);
            transactionDateTime = (TextView) itemView.findViewById(R.id.transactionDateTime);
            transactionStatus = (TextView) itemView.findViewById(R.id.transactionStatus);
            transactionItem = (RelativeLayout) itemView.findViewById(R.id.transaction_item);
            transactionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the current adapter position plus the card number and payment id read
                    // from paymentList at that position, with parent 0 and search true.
                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                    Bundle bundleObject = new Bundle();
                    intent.putExtra("parent", 0);
                    intent.putExtra("location", getAdapterPosition());
                    intent.putExtra("search", true);
                    intent.putExtra("card_number", paymentList.get(getAdapterPosition()).getTransactionCardNumber());
                    intent.putExtra("payment_id", paymentList.get(getAdapterPosition()).getTransactionID());
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onClick(View v) {

        }

        public void bind(final Context context, final List<Transactions> item) {

        }

    }

}
