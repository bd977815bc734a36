/*
 * Shows the merchant's payment batches from the server in a searchable list and lets the user
 * force-close all batches. Open batch numbers can be read from a PAX terminal through POSLink on a
 * worker thread. They are handed back to the main thread and sent with the batch history or search
 * request. Typing in the search box is debounced, then the list is cleared and reloaded; the
 * server's batch_data array fills batchList, which the adapter shares by reference. Force-closing
 * runs a terminal BATCHCLOSE first and calls the server close endpoint only when the terminal
 * answers "OK". Two flags guard reloads: loadBatch stops a second terminal read, and loading stops
 * refreshList while a server request is pending.
 */
package com.app.tca.activities;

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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Batch;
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
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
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

public class NewBatchActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a field so anonymous listeners and the nested adapter and
     * holder classes can use it as a Context.
     */
    Context             context = this;
    MyPreference        pref;
    /**
     * Created with the activity, so it posts to the main thread; it is used only for the search
     * debounce, which is why afterTextChanged can safely wipe every pending message on it.
     */
    final Handler       mHandler = new Handler();
    /**
     * Rows shown by the list; the adapter holds this same object, so clearing or filling it here
     * changes what the adapter reports after notifyDataSetChanged.
     */
    ArrayList<Batch>    batchList = new ArrayList<>();
    /**
     * Current search term; empty means the batch history endpoint is used, anything else sends
     * batch_number to the search endpoint.
     */
    String              SEARCH = "";
    HashMap<String,Integer> cardType = new HashMap<>();
    /**
     * Batch numbers read from the terminal by loadData, joined with commas into the open_batches
     * post value; it stays empty until a terminal read completes.
     */
    ArrayList<String>       batch = new ArrayList<>();



    //Views
    TextView            heading;
    EditText            searchText;
    RecyclerView        batchRecyclerView;
    SwipeRefreshLayout  swipeRefreshLayout;
    BatchAdapter        batchAdapter;

    LinearLayoutManager mLayoutManager;
    /**
     * True from the moment loadBatchData sends its request until the server answers or the request
     * fails.
     */
    Boolean             loading = false;
    private KProgressHUD progressDialog;
    /**
     * Lets only one terminal read run at a time: loadData clears it before starting, and it is set
     * back only in the loadBatchData callbacks.
     */
    boolean loadBatch =  true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are fixed to landscape and other devices to portrait before the layout is set.
        if(AndroidUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DeviceService.context = this;
        DeviceService.currentActivity = "";
        setContentView(R.layout.activity_batch);
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0.0f);
        // The title text view lives in the custom action bar view set just above, so it must be
        // looked up through getCustomView.
        TextView actionBarLogo = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo) ;
        actionBarLogo.setText("BATCHES");

        searchText      =   (EditText)findViewById(R.id.searchText);
        batchRecyclerView = (RecyclerView)findViewById(R.id.batch_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        batchAdapter       = new BatchAdapter(this, batchList);
        mLayoutManager     = new LinearLayoutManager(this);
        batchRecyclerView.setLayoutManager(mLayoutManager);
        batchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        batchRecyclerView.setAdapter(batchAdapter);
        batchRecyclerView.setNestedScrollingEnabled(false);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each change stores the raw text, cancels any pending run and schedules a new one
                // 500 ms out, so only the last of quick keystrokes reaches the server: typing "1",
                // "12", "123" within half a second gives one request for "123".
                SEARCH = (s.toString());
                mHandler.removeCallbacksAndMessages(null);
                Log.d("TEXT CHANGE", "CHANGE");
                mHandler.postDelayed(userStoppedTyping, 500);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh only hides the spinner here; it starts no reload.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        setColors();
    }

    public void setColors()
    {
        // The stored top bar colour must be a string Color.parseColor accepts, such as "#RRGGBB";
        // anything else throws IllegalArgumentException.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }


    /**
     * Debounced search action, built in onResume and posted by the text watcher.
     */
    Runnable userStoppedTyping;

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts from an unfiltered, empty list; the text in the search box itself is
        // not cleared.
        SEARCH = "";
        batchList.clear();
        batchRecyclerView.removeAllViews();
        batchAdapter.notifyDataSetChanged();
        userStoppedTyping = new Runnable() {
            @Override
            public void run() {
                //Clear the search term when the search box is empty
                if(searchText.getText().toString().trim().equals("")) {
                    // Whitespace counts as empty because of the trim, so typing only spaces
                    // reloads the history rather than searching for spaces.
                    SEARCH = "";
                }
                batchList.clear();
                batchRecyclerView.removeAllViews();
                // Setting the same adapter again makes the RecyclerView drop its current views and
                // rebind from the emptied list before the reload.
                batchRecyclerView.setAdapter(batchAdapter);
                // Reloads with whatever batch numbers the last terminal read left in batch; the
                // terminal is not read again here.
                loadBatchData(true) ;
                }
        };
        // The first load after a resume also skips the terminal, so open_batches carries whatever
        // batch holds, empty if no read has finished yet.
        loadBatchData(false);
    }

    /**
     * Clears the search and the list, then goes through a terminal read before the history is
     * reloaded.
     */
    public void refreshList()
    {
        // Ignored while a server request is in flight; loading is cleared when the server answers
        // or the request fails.
        if(!loading) {
            SEARCH = "";
            batchList.clear();
            batchRecyclerView.removeAllViews();
            batchRecyclerView.setAdapter(batchAdapter);
            loadData(true);
        }
    }

    public void loadData(Boolean refresh)
    {
        if(loadBatch) {
            loadBatch = false;
            batch.clear();
            // Built on the calling thread so the result is handled back on it; the worker thread
            // started below has no looper of its own.
            final Handler handler =  new Handler();
            swipeRefreshLayout.setRefreshing(true);
            Runnable runnable = new Runnable() {
                public void run() {
                    CommSetting commSetting = new CommSetting();

                    // E500 and E800 talk to the terminal over USB with the proxy enabled; other
                    // devices use AIDL. Both wait up to 60000 ms, passed as a string.
                    if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800"))
                    {
                        commSetting.setType("USB");
                        commSetting.setTimeOut("60000");
                        commSetting.setEnableProxy(true);
                    }
                    else {
                        commSetting.setType("AIDL");
                        commSetting.setTimeOut("60000");
                    }

                    // POSLink is initialised with these settings on every read, and the same
                    // settings are then set on the link instance.
                    POSLinkAndroid.init(getApplicationContext(), commSetting);
                    PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());

                    final ProcessTransResult ptr = new ProcessTransResult();
                    ReportRequest reportRequest = new ReportRequest();
                    ReportResponse reportResponse = new ReportResponse();
                    poslink.SetCommSetting(commSetting);

                    reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
                    reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
                    reportRequest.CardType = reportRequest.ParseCardType("UNKNOWN");
                    reportRequest.PaymentType = reportRequest.ParsePaymentType("SALE");
                    // This first LOCALDETAILREPORT request carries no RecordNum and is used only
                    // for its TotalRecord count.
                    poslink.ReportRequest = reportRequest;
                    poslink.ProcessTrans();
                    reportResponse = poslink.ReportResponse;
                    final ArrayList<String> found = new ArrayList<>();
                    int count = 0;
                    try {
                        // A missing or non-numeric TotalRecord is logged and leaves count at 0, so
                        // no records are read and open_batches is sent empty.
                        count = Integer.parseInt(reportResponse.TotalRecord);
                        Log.d("TOTAL COUNT: ", reportResponse.TotalRecord +" HO");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Records are read one at a time with RecordNum from 0 to count - 1. For
                    // example, TotalRecord "3" gives queries 0, 1 and 2, over all EDC types as counted.
                    for (int i = 0; i < count; i++) {
                        // The same request object is reused for every record, with only RecordNum
                        // changing between passes.
                        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
                        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
                        reportRequest.CardType = reportRequest.ParseCardType("UNKNOWN");
                        reportRequest.PaymentType = reportRequest.ParsePaymentType("SALE");
                        reportRequest.RecordNum = String.valueOf(i);
                        poslink.ReportRequest = reportRequest;
                        poslink.ProcessTrans();
                        reportResponse = poslink.ReportResponse;
                        // Records with an empty BatchNum are skipped; a batch number is added once
                        // per record that carries it, so two sales in batch 12 give "12,12".
                        if (!reportResponse.BatchNum.equals("")) {
                            found.add(reportResponse.BatchNum);
                        }
                    }
                    // batch and the network call are touched only on the handler's thread, after
                    // every record has been read.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            batch.clear();
                            batch.addAll(found);
                            Log.d("BATCH", batch.toString());
                            // loadBatch is still false at this point; it is set back only in
                            // loadBatchData's callbacks.
                            loadBatchData(refresh);
                        }
                    });
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Posts the user, merchant, time zone, open batch numbers, gateway and device serial, then
     * rebuilds the list from the reply. refresh only adds a second clear on status "1", since
     * onSuccess already clears the list first.
     */
    public  void        loadBatchData(boolean refresh)
    {

        TimeZone         timeZone      = TimeZone.getDefault();
        HashMap<String,String> postValues = new HashMap<>();
        postValues.put("user_id", pref.getUserId());
        postValues.put("user_token",pref.getUserToken());
        postValues.put("merchant_id",pref.getMerchantID());
        postValues.put("timezone",timeZone.getID());
        // TextUtils.join gives "" for an empty list and "12,13" for ["12","13"].
        postValues.put("open_batches", TextUtils.join(",", batch));
        postValues.put("gateway_type", pref.getPaymentGateway());
        postValues.put("sn", Build.SERIAL);
        String URL = "";
        if(SEARCH.equals(""))
        {
            // A random query value is appended to both endpoints.
            URL = TcaAPI.batchhistory + "?random=" + AndroidUtils.generateRandom();
        }
        else
        {
            postValues.put("batch_number",SEARCH);
            URL = TcaAPI.batchsearch  + "?random=" + AndroidUtils.generateRandom();
        }

        // Blocks refreshList until the server answers or the request fails.
        loading = true;
        NetworkUtils.sendVolleyPostRequest(URL, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                // The old rows are dropped as soon as any reply arrives, before its status is
                // checked.
                batchList.clear();
                batchAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                Log.d("RESULT", result);
                // Both flags are released on every reply, even one that fails to parse, so the
                // next terminal read and refreshList are allowed again.
                loadBatch = true;
                loading = false;
                try
                {
                    JSONObject trans = new JSONObject(result);
                    // Status "1" fills the list; "0" with auth "F" sends the user to LoginActivity
                    // with session "1" and closes this screen. Any other reply leaves the list
                    // empty, and a reply without status throws JSONException, which is only
                    // logged.
                    if(trans.getString("status").equals("1"))
                    {
                        if(refresh)
                        {
                            batchList.clear();
                        }
                        prepareBatchFeed(result);
                    }
                    else if(trans.getString("status").equals("0"))
                    {
                        if(trans.has("auth")) {
                            if (trans.getString("auth").equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session","1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // On failure the error text is shown as a toast and the list keeps whatever it
                // held.
                loadBatch = true;
                swipeRefreshLayout.setRefreshing(false);
                AndroidUtils.showToast(context, error);
                loading = false;

            }
        },this,postValues);
    }

    /**
     * Appends one Batch per batch_data entry without clearing first; its only caller clears
     * batchList before calling it.
     */
    public void        prepareBatchFeed(String result)
    {
        try
        {
            JSONObject batchDetail = new JSONObject(result);
            Log.d("TEST","SEARCH NULL" + SEARCH);
            JSONArray batchArray = batchDetail.getJSONArray("batch_data");
            for(int i = 0; i < batchArray.length();i++)
            {
                JSONObject batchData = (JSONObject)batchArray.get(i);
                Batch batch = new Batch();
                // Every key must be present or getString throws and the loop stops; entries added
                // before that stay in batchList. JSON null values come back as the text "null",
                // which the adapter checks for the closing time.
                batch.setBatchNumber(batchData.getString("batch_number"));
                batch.setBatchGross(batchData.getString("batch_gross"));
                batch.setBatchMethod(batchData.getString("payment_batch_close_type"));
                batch.setBatchStatus(batchData.getString("batch_status"));
                batch.setBatchSettlement(batchData.getString("batch_settlement"));
                batch.setBatchNca(batchData.getString("total_nca"));
                batch.setBatchClosingTime(batchData.getString("payment_batch_close_datetime"));
                batchList.add(batch);
            }
            batchAdapter.notifyDataSetChanged();
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Asks for confirmation, then runs BATCHCLOSE on the terminal for all EDC types on a worker
     * thread and reports back through a main-thread handler.
     */
    public void forceClose()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
        alertDialog.setTitle(context.getResources().getString(R.string.app_name))
                .setMessage("Are you sure you are ready to close this batch ?");
        alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Handler handler = new Handler();
                // Kept in a field because it is dismissed later, either on the terminal failure
                // path below or in forceCloseBatch's callbacks.
                progressDialog = AndroidUtils.showLoadingDialog(context,"Closing Batch...");
                Runnable runnable = new Runnable() {
                    public void run() {
                        CommSetting commSetting = new CommSetting();

                        // Unlike loadData, the E700 is also in the USB list here.
                        if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E700") || AndroidUtils.getDeviceName().equals("PAX E800"))
                        {
                            commSetting.setType("USB");
                            commSetting.setTimeOut("60000");
                            commSetting.setEnableProxy(true);
                        }
                        else {
                            commSetting.setType("AIDL");
                            commSetting.setTimeOut("60000");
                        }

                        POSLinkAndroid.init(getApplicationContext(), commSetting);
                        PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());

                        final ProcessTransResult ptr = new ProcessTransResult();
                        BatchRequest   batchRequest  = new BatchRequest();
                        BatchResponse  batchResponse = new BatchResponse();
                        poslink.SetCommSetting(commSetting);
                        batchRequest.EDCType         = batchRequest.ParseEDCType("ALL");
                        batchRequest.TransType       = batchRequest.ParseTransType("BATCHCLOSE");
                        poslink.BatchRequest         = batchRequest;
                        poslink.ProcessTrans();
                        // A null BatchResponse becomes a fixed message, so the alert below has
                        // text to show.
                        final String data = poslink.BatchResponse != null ? poslink.BatchResponse.ResultTxt : "Unable to close batch on terminal.";
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the exact result text "OK" moves on to the server close;
                                // any other text, including the fallback message, is shown in an
                                // alert.
                                if(data.equals("OK")) {
                                    forceCloseBatch();
                                }
                                else
                                {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    AndroidUtils.showAlertDialog(context,data);
                                }
                            }
                        });
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Tells the server to close all batches; it runs only after the terminal reported "OK". It
     * sends user, merchant, time zone and serial, with no batch numbers.
     */
    public void        forceCloseBatch()
    {
        TimeZone         timeZone       = TimeZone.getDefault();
        HashMap<String,String> postValues = new HashMap<>();
        postValues.put("user_id",pref.getUserId());
        postValues.put("user_token",pref.getUserToken());
        postValues.put("merchant_id",pref.getMerchantID());
        postValues.put("timezone",timeZone.getID());
        postValues.put("sn", Build.SERIAL);
        NetworkUtils.sendVolleyPostRequest(TcaAPI.allbatchclose + "?random=" + AndroidUtils.generateRandom(), new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                // The progress dialog from forceClose is dismissed on every reply before its
                // status is read.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try
                {
                    JSONObject trans = new JSONObject(result);
                    // Status "1" confirms the close; "0" with auth "F" returns to login; any other
                    // reply shows nothing further.
                    if(trans.getString("status").equals("1"))
                    {
                        AndroidUtils.showAlertDialog(context,"All batches are closed forcefully.");
                    }
                    else if(trans.getString("status").equals("0"))
                    {
                        if(trans.has("auth")) {
                            if (trans.getString("auth").equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session","1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AndroidUtils.showToast(context, error);
            }
        },this,postValues);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId())
        {
            // The close item from R.menu.batchclose starts the force-close flow; the home arrow
            // acts as back.
            case R.id.action_batch_close:
                forceClose();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.batchclose, menu);
        return true;
    }

    /**
     * Adapter over the activity's batchList; it keeps the list reference it was given and reads
     * the activity's preferences for the settlement rule.
     */
    public class  BatchAdapter extends  RecyclerView.Adapter<BatchHolder>
    {
        private List<Batch> itemList;
        public String  type;
        private Context context;

        public BatchAdapter(Context context, List<Batch> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public BatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_batch_card, parent, false);
            return new BatchHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(BatchHolder holder, final int position) {
            // batch_gross must be numeric text, or Float.parseFloat throws NumberFormatException;
            // it is shown with two decimals, so "12.5" becomes "Gross Total: $12.50".
            holder.batchGross.setText("Gross Total: $" + String.format("%.2f",Float.parseFloat(itemList.get(position).getBatchGross())));
            Log.d("SETTLE",pref.getTipEnabled() + " " + pref.getTipAdjustEnabled() + " " + pref.getNCAEnabled());
            // Settlement shows only when total_nca is above zero and either both tip options are
            // off or NCA is disabled. For example nca "1.50" with tip on and NCA on is hidden, the
            // same with NCA off is shown, and nca "0" is hidden. INVISIBLE keeps the row's layout
            // space.
            if(Float.parseFloat(itemList.get(position).getBatchNca()) > 0.0f) {
                if (pref.getTipEnabled() || pref.getTipAdjustEnabled()) {
                    if (pref.getNCAEnabled()) {
                        holder.batchSettlement.setVisibility(View.INVISIBLE);
                    } else {
                        holder.batchSettlement.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.batchSettlement.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.batchSettlement.setVisibility(View.INVISIBLE);
            }
            holder.batchSettlement.setText("Settlement Total: $" + String.format("%.2f",Float.parseFloat(itemList.get(position).getBatchSettlement())));
            holder.batchNumber.setText("Batch #" + itemList.get(position).getBatchNumber());
            holder.bind(context, itemList);
            Log.d("TYPE", itemList.get(position).getBatchMethod() + " A");
            // An empty close type hides the method row; "M" shows Manual and any other value shows
            // Automatic.
            if(itemList.get(position).getBatchMethod().equals(""))
            {
                holder.methodContainer.setVisibility(View.GONE);
            }
            else
            {
                holder.methodContainer.setVisibility(View.VISIBLE);
                if(itemList.get(position).getBatchMethod().equals("M"))
                {
                    holder.batchMethod.setText(" Manual");
                }
                else
                {
                    holder.batchMethod.setText(" Automatic");
                }
            }

            // "O" marks an open batch, shown in green with no closing time; every other status is
            // shown as Closed in red.
            if(itemList.get(position).getBatchStatus().equals("O"))
            {
                holder.batchStatus.setText(" Open");
                holder.batchStatus.setTextColor(ContextCompat.getColor(context, R.color.green));
                holder.batchDate.setVisibility(View.GONE);
                holder.batchTime.setVisibility(View.GONE);
            }
            else
            {
                holder.batchStatus.setText(" Closed");
                holder.batchStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
                String date = itemList.get(position).getBatchClosingTime();
                // "null" is the text getString returns for a JSON null value.
                if(date.equals("null") || date.equals(""))
                {
                    holder.batchDate.setVisibility(View.GONE);
                    holder.batchTime.setVisibility(View.GONE);
                }
                else
                {
                    if(date.equals("Invalid date"))
                    {
                        holder.batchDate.setVisibility(View.GONE);
                        holder.batchTime.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.batchDate.setVisibility(View.VISIBLE);
                        holder.batchTime.setVisibility(View.VISIBLE);
                        // Parsing and formatting both use the default time zone, so the clock time
                        // passes through unchanged: 14:05:00 is shown as 02:05 PM. On a parse
                        // failure the views stay visible and their text is not set.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date batch_time = sdf.parse(date);
                            SimpleDateFormat dateTime    = new SimpleDateFormat("hh:mm aaa");
                            SimpleDateFormat dateFormat  = new SimpleDateFormat("MM/dd/yyyy");
                            String time = dateTime.format(batch_time);
                            String dateOfBatch = dateFormat.format(batch_time);
                            holder.batchTime.setText(time);
                            holder.batchDate.setText(dateOfBatch);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }

    /**
     * Holds one card's views; a tap opens the details screen for that row's batch.
     */
    public class  BatchHolder extends   RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView    batchNumber;
        TextView    batchGross;
        TextView    batchSettlement;
        TextView    batchStatus;
        TextView    batchDate;
        TextView    batchTime;
        LinearLayout methodContainer;
        TextView    batchMethod;
        TextView    batchTransactions;

        public BatchHolder(View itemView, List<Batch> itemList) {
            super(itemView);
            // The whole card is the click target.
            itemView.setOnClickListener(this);
            batchNumber        =    (TextView)itemView.findViewById(R.id.batchNumber);
            batchGross         =    (TextView)itemView.findViewById(R.id.batchGross);
            batchSettlement    =    (TextView)itemView.findViewById(R.id.batchSettlement);
            batchStatus        =    (TextView)itemView.findViewById(R.id.batchStatus);
            batchDate          =    (TextView)itemView.findViewById(R.id.batchDate);
            batchTime          =    (TextView)itemView.findViewById(R.id.batchTime);
            methodContainer    =    (LinearLayout)itemView.findViewById(R.id.methodContainer);
            batchMethod        =    (TextView)itemView.findViewById(R.id.batchMethod);
        }

        public void bind(Context context, List<Batch> itemList) {

        }

        @Override
        public void onClick(View v) {
            // The row is looked up in batchList by its current adapter position, and its number
            // and status go to BatchDetailsActivity as "batchnumber" and "batchstatus".
            Intent intent = new Intent(NewBatchActivity.this.context,BatchDetailsActivity.class);
            Log.d("BATCH NUMBER",batchList.get(getAdapterPosition()).getBatchNumber());
            intent.putExtra("batchnumber",batchList.get(getAdapterPosition()).getBatchNumber());
            intent.putExtra("batchstatus",batchList.get(getAdapterPosition()).getBatchStatus());
            startActivity(intent);
        }
    }
}
