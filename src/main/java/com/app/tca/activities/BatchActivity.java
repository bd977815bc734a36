/*
 * Shows a list of card batches. On resume, on search or on refreshList, a background thread
 * queries the payment terminal through POSLink, first for credit counts per card type and then for
 * the batch number of each stored sale record. Those open batch numbers are posted with the user's
 * session values to a web endpoint, and the RecyclerView is filled from the returned batch_data
 * array. The fields batchList, batch, cardType, SEARCH and loading are shared across these steps.
 * loadData fills batch and cardType, loadBatchData reads batch and SEARCH and sets loading, and
 * prepareBatchFeed appends to batchList, which the adapter reads directly.
 */
package com.app.tca.activities;

import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchActivity extends AppCompatActivity
{
    Context context = this;
    MyPreference pref;
    TextView heading;
    BatchAdapter batchAdapter;
    LinearLayoutManager mLayoutManager;
    RecyclerView  batchRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    EditText searchText;
    /**
     * Handler made on the main thread when the activity is built and used only to debounce search
     * input, so removeCallbacksAndMessages(null) on it cancels any pending search.
     */
    final Handler mHandler = new Handler();
    Runnable userStoppedTyping;
    /**
     * The same list instance is handed to the adapter, so clearing or adding here changes what the
     * RecyclerView shows once notified; row clicks index into it by adapter position.
     */
    ArrayList<Batch> batchList = new ArrayList<>();
    /**
     * Current search text; empty means the history endpoint is used, otherwise it is sent as
     * batch_number to the search endpoint.
     */
    String SEARCH = "";
    /**
     * Maps a card type name to its stored credit transaction count; reset to zero at the start of
     * each load and filled from the terminal's total report.
     */
    HashMap<String,Integer> cardType = new HashMap<>();
    /**
     * Batch numbers read from the terminal's stored sale records, joined with commas into
     * open_batches; each record adds its own, so repeats are kept.
     */
    ArrayList<String>  batch = new ArrayList<>();
    /**
     * True from the moment the web request is sent until it succeeds, fails or its response is
     * parsed; only refreshList checks it.
     */
    Boolean loading=false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape, other devices to portrait.
        if(AndroidUtils.isTablet(BatchActivity.this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Gives DeviceService this screen as its context and clears its current activity name.
        DeviceService.context = BatchActivity.this;
        DeviceService.currentActivity = "";
        setContentView(R.layout.activity_batch);
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        TextView mTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        mTitle.setText("BATCHES");
        searchText = (EditText) findViewById(R.id.searchText);
        batchRecyclerView = (RecyclerView) findViewById(R.id.batch_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        batchAdapter = new BatchAdapter(BatchActivity.this, batchList);
        mLayoutManager = new LinearLayoutManager(BatchActivity.this);
        batchRecyclerView.setLayoutManager(mLayoutManager);
        batchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        batchRecyclerView.setAdapter(batchAdapter);
        batchRecyclerView.setNestedScrollingEnabled(false);
        searchText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each change records the text and restarts a 500 ms timer: typing "1", "2", "3" with
            // less than half a second between keys cancels each earlier post, so only one load
            // runs, 500 ms after the last key.
            @Override
            public void afterTextChanged(Editable s)
            {
                SEARCH = s.toString();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(userStoppedTyping, 500);
            }
        });
        // Assigned after the listener is added, which works because the listener only fires on
        // later text edits.
        userStoppedTyping =new Runnable()
        {
            public void run()
            {
                // Whitespace-only input counts as no search, so the history endpoint is used
                // rather than searching for spaces.
                if(searchText.getText().toString().trim().equals(""))
                {
                    SEARCH= "";
                }
                // Clears the rows before reloading; loadData(true) then goes through the terminal
                // and network steps again.
                batchList.clear();
                batchRecyclerView.removeAllViews();
                batchRecyclerView.setAdapter(batchAdapter);
                loadData(true);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh here only stops the spinner; loads are started by onResume,
                    // the search timer and refreshList.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        );
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent);
        setColors();
    }

    public void setColors()
    {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Setting the text to empty fires afterTextChanged, which posts the search Runnable;
        // removeCallbacksAndMessages below cancels it so only the loadData(false) call runs.
        SEARCH = "";
        searchText.setText("");
        batchList.clear();
        batchRecyclerView.removeAllViews();
        batchAdapter.notifyDataSetChanged();
        mHandler.removeCallbacksAndMessages(null);
        loadData(false);
    }

    /**
     * Resets the search and reloads with refresh true, but does nothing while a web request is in
     * flight.
     */
    public void refreshList()
    {
        if (!loading)
        {
            SEARCH = "";
            // As in onResume, setText posts a debounced search, which the line after it cancels.
            searchText.setText("");
            mHandler.removeCallbacksAndMessages(null);
            batchList.clear();
            batchRecyclerView.removeAllViews();
            batchRecyclerView.setAdapter(batchAdapter);
            loadData(true);
        }

    }

    /**
     * Runs the terminal queries on a new thread so the UI isn't blocked, then uses a Handler made
     * on the calling thread to run loadBatchData back on that thread. It must be called from a
     * thread with a Looper, as onResume and the search Runnable are.
     */
    public void loadData(final Boolean refresh)
    {
        // Batch numbers and all nine card counts start fresh each load, so results from a previous
        // run don't carry over.
        batch.clear();
        final Handler handler = new Handler();
        swipeRefreshLayout.setRefreshing(true);
        cardType.put("VISA",0);
        cardType.put("MASTERCARD",0);
        cardType.put("AMEX",0);
        cardType.put("DISCOVER",0);
        cardType.put("DINERCLUB",0);
        cardType.put("ENROUTE",0);
        cardType.put("JCB",0);
        cardType.put("REVOLUTIONCARD",0);
        cardType.put("OTHER",0);
        Runnable workerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                CommSetting commSetting = new CommSetting();
                // The two named terminal models talk over USB with a proxy, and every other device
                // uses AIDL; both give the terminal 60000 ms.
                if((AndroidUtils.getDeviceName().equals("PAX E500")) || (AndroidUtils.getDeviceName().equals("PAX E800")))
                {
                    commSetting.setType("USB");
                    commSetting.setTimeOut("60000");
                    commSetting.setEnableProxy(true);
                }
                else
                {
                    commSetting.setType("AIDL");
                    commSetting.setTimeOut("60000");
                }
                // Each load initialises POSLink again with these settings and creates a new
                // PosLink before sending any request.
                POSLinkAndroid.init(getApplicationContext(), commSetting);
                PosLink poslink = POSLinkCreator.createPoslink(getApplicationContext());
                new ProcessTransResult();
                ReportRequest reportRequest = new ReportRequest();
                ReportResponse reportResponse = new ReportResponse();
                poslink.SetCommSetting(commSetting);
                // A local total report for the CREDIT EDC type; the same request object is reused
                // below with a different card type on each pass.
                reportRequest.TransType = reportRequest.ParseTransType("LOCALTOTALREPORT");
                reportRequest.EDCType = reportRequest.ParseEDCType("CREDIT");
                // Count the stored credit transactions per card type on the terminal
                Set set = cardType.entrySet();
                Iterator iterator = set.iterator();
                // A put on a key already in a HashMap isn't a structural change, so updating
                // counts while iterating its entry set is allowed.
                while (iterator.hasNext())
                {
                    Map.Entry mentry = (Map.Entry)iterator.next();
                    Log.d("CURRENT CARD TYPE: ",mentry.getKey().toString());
                    reportRequest.CardType = reportRequest.ParseCardType(mentry.getKey().toString());
                    poslink.ReportRequest = reportRequest;
                    poslink.ProcessTrans();
                    reportResponse = poslink.ReportResponse;
                    try
                    {
                        Log.d("CURRENT COUNT: ",mentry.getKey().toString() + " " + reportResponse.CreditCount + " HO");
                        // An empty CreditCount becomes 0. A non-numeric one makes parseInt throw,
                        // which the catch logs, leaving that card's count at the 0 set at the
                        // start.
                        if(!reportResponse.CreditCount.equals(""))
                        {
                            cardType.put(mentry.getKey().toString(),Integer.parseInt(reportResponse.CreditCount));
                        }
                        else
                        {
                            cardType.put(mentry.getKey().toString(),0);
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Read each stored sale record to collect the open batch numbers
                Iterator iterator2 = set.iterator();
                while (iterator2.hasNext())
                {
                    Map.Entry mentry = (Map.Entry)iterator2.next();
                    for(int x=0;x<cardType.get(mentry.getKey().toString());x++)
                    {
                        Log.d("REF : ", x + "");
                        // The request fields are set again for every record because the same
                        // ReportRequest was last set up for the totals report.
                        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
                        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");
                        reportRequest.CardType = reportRequest.ParseCardType(mentry.getKey().toString());
                        reportRequest.PaymentType = reportRequest.ParsePaymentType("SALE");
                        reportRequest.RecordNum = String.valueOf(x+1);
                        poslink.ReportRequest = reportRequest;
                        poslink.ProcessTrans();
                        reportResponse = poslink.ReportResponse;
                        // A record with an empty batch number adds nothing; any other record adds
                        // its number even if that number is already in the list.
                        if(!reportResponse.BatchNum.equals(""))
                        {
                            batch.add(reportResponse.BatchNum);
                        }
                    }
                }
                // Switches back to the thread that called loadData before touching views or
                // starting the Volley request.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadBatchData(refresh);
                    }
                });
            }
        };
        new Thread(workerRunnable).start();
    }

    /**
     * Builds the POST form from the stored user and merchant values, the device time zone ID, the
     * terminal's open batches, the gateway type and the device serial, then sends it. On success
     * the rows are replaced; on failure the error is shown as a toast.
     */
    public void loadBatchData(boolean refresh)
    {
        TimeZone tz = TimeZone.getDefault();
        String URL;
        final boolean refill = refresh;
        final HashMap<String, String> params = new HashMap<String, String>();
        Log.d("BATCH", TextUtils.join(",", batch));
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("merchant_id",pref.getMerchantID());
        params.put("timezone", tz.getID());
        params.put("open_batches", TextUtils.join(",", batch));
        params.put("gateway_type",pref.getPaymentGateway());
        params.put("sn",Build.SERIAL);
        // With no search the history endpoint returns the list; with a search the text goes in
        // batch_number to the search endpoint. Both URLs carry a random query value from
        // AndroidUtils.
        if(SEARCH.equals(""))
        {
            URL = TcaAPI.batchhistory + "?random=" + AndroidUtils.generateRandom();
        }
        else
        {
            params.put("batch_number",SEARCH);
            URL = TcaAPI.batchsearch + "?random=" + AndroidUtils.generateRandom();
        }
        loading=true;
        NetworkUtils.sendVolleyPostRequest(URL, new NetworkUtils.VolleyCallbackString()
        {
            @Override
            public void onSuccess(String result)
            {
                // Rows are cleared on every success, whatever the refresh flag, so each response
                // fully replaces the list.
                batchList.clear();
                swipeRefreshLayout.setRefreshing(false);
                loading=false;
                Log.d("RESULT", result);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status "1" means there is data to show. Status "0" with auth "F" opens the
                    // login screen with session set to "1" and closes this one. Any other reply,
                    // or a parse error, leaves the list empty with the spinner stopped.
                    if (jsonObject.getString("status").equals("1"))
                    {
                        if (refill)
                        {
                            batchList.clear();
                        }
                        prepareBatchFeed(result);
                    }
                    else if (jsonObject.getString("status").equals("0"))
                    {
                        if (jsonObject.has("auth"))
                        {
                            if (jsonObject.getString("auth").equals("F"))
                            {
                                Intent rintent = new Intent(BatchActivity.this.context, LoginActivity.class);
                                rintent.putExtra("session", "1");
                                startActivity(rintent);
                                finish();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                swipeRefreshLayout.setRefreshing(false);
                AndroidUtils.showToast(BatchActivity.this.context, error);
                loading=false;

            }
        }, this, params);

    }

    /**
     * Parses batch_data into Batch objects, appending them in response order, then notifies the
     * adapter once. A missing key in any item throws, which ends the loop and skips the notify.
     */
    public void prepareBatchFeed(String x)
    {
        try
        {
            JSONObject responseObject = new JSONObject(x);
            Log.d("TEST","SEARCH NULL" + SEARCH);
            JSONArray feedArray = responseObject.getJSONArray("batch_data");
            for (int i=0;i<feedArray.length();i++)
            {
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                Batch data = new Batch();
                // Each value is read with getString, so a JSON null arrives as the text "null",
                // which onBindViewHolder checks for in the closing time.
                data.setBatchNumber(feedObj.getString("batch_number"));
                data.setBatchGross(feedObj.getString("batch_gross"));
                data.setBatchStatus(feedObj.getString("batch_status"));
                data.setBatchMethod(feedObj.getString("payment_batch_close_type"));
                data.setBatchSettlement(feedObj.getString("batch_settlement"));
                data.setBatchNca(feedObj.getString("total_nca"));
                data.setBatchClosingTime(feedObj.getString("payment_batch_close_datetime"));
                batchList.add(data);
            }
            batchAdapter.notifyDataSetChanged();
            loading=false;
            swipeRefreshLayout.setRefreshing(false);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Row view holder; a tap opens BatchDetailsActivity with that row's batch number and status.
     */
    public class BatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView batchTransactions;
        TextView batchNumber;
        TextView batchGross;
        TextView batchStatus;
        TextView batchMethod;
        TextView batchSettlement;
        TextView batchDate;
        TextView batchTime;
        LinearLayout methodContainer;

        public BatchHolder(View view, List<Batch> blist)
        {
            super(view);
            view.setOnClickListener(this);
            batchNumber = (TextView) view.findViewById(R.id.batchNumber);
            batchGross = (TextView) view.findViewById(R.id.batchGross);
            batchSettlement = (TextView) view.findViewById(R.id.batchSettlement);
            batchStatus = (TextView) view.findViewById(R.id.batchStatus);
            batchDate = (TextView) view.findViewById(R.id.batchDate);
            batchTime = (TextView) view.findViewById(R.id.batchTime);
            methodContainer = (LinearLayout) view.findViewById(R.id.methodContainer);
            batchMethod = (TextView) view.findViewById(R.id.batchMethod);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition indexes batchList, which is the same list the adapter holds, so
            // the position matches the tapped row.
            Intent i = new Intent(BatchActivity.this.context, BatchDetailsActivity.class);
            Log.d("BATCH NUMBER", batchList.get(getAdapterPosition()).getBatchNumber());
            i.putExtra("batchnumber", batchList.get(getAdapterPosition()).getBatchNumber());
            i.putExtra("batchstatus", batchList.get(getAdapterPosition()).getBatchStatus());
            startActivity(i);
        }


        public void bind(final Context context, final List<Batch> itemList)
        {

        }
    }

    /**
     * Adapter over the shared batch list. It keeps no copy, so callers must call
     * notifyDataSetChanged after changing the list.
     */
    public class BatchAdapter extends RecyclerView.Adapter<BatchHolder>
    {
        private List<Batch> itemList;
        private Context context;
        public String type;

        public BatchAdapter(Context context, List<Batch> itemList)
        {
            this.itemList = itemList;
            this.context = context;
        }
        @Override
        public BatchHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_batch_card, parent, false);
            BatchHolder amh = new BatchHolder(view, itemList);
            return amh;

        }

        @Override
        public void onBindViewHolder(BatchHolder holder, int position)
        {
            // The gross string is parsed as a float and shown with two decimals, so "12.5" gives
            // "Gross Total: $12.50"; a value that isn't a number makes parseFloat throw here.
            holder.batchGross.setText("Gross Total: $" + String.format("%.2f", Float.parseFloat(itemList.get(position).getBatchGross())));
            Log.d("SETTLE",pref.getTipEnabled()+ " " + pref.getTipAdjustEnabled() + " " + pref.getNCAEnabled());
            // The settlement line shows only when total_nca is above zero, and not when NCA is
            // enabled together with tip or tip adjust. For example, nca "1.50" with tip and tip
            // adjust both off shows the line.
            if(Float.parseFloat(itemList.get(position).getBatchNca()) > 0)
            {
                if((pref.getTipEnabled() || pref.getTipAdjustEnabled()) && pref.getNCAEnabled())
                {
                    holder.batchSettlement.setVisibility(View.GONE);
                }
                else
                {
                    holder.batchSettlement.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.batchSettlement.setVisibility(View.GONE);
            }
            holder.batchSettlement.setText("Settlement Total: $" + String.format("%.2f", Float.parseFloat(itemList.get(position).getBatchSettlement())));
            holder.batchNumber.setText("Batch #" + itemList.get(position).getBatchNumber());
            holder.bind(context, itemList);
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
                    holder.batchMethod.setText("Manual");
                }
                else
                {
                    holder.batchMethod.setText("Automatic");
                }
            }
            // "O" marks an open batch, which has no close time, so the date fields are hidden; any
            // other status shows as Closed.
            if (itemList.get(position).getBatchStatus().equals("O"))
            {
                holder.batchStatus.setText(" Open");
                holder.batchStatus.setTextColor(ContextCompat.getColor(context,R.color.green));
                holder.batchDate.setVisibility(View.GONE);
                holder.batchTime.setVisibility(View.GONE);
            }
            else
            {
                holder.batchStatus.setText(" Closed");
                holder.batchStatus.setTextColor(ContextCompat.getColor(context,R.color.red));
                String dateStr = itemList.get(position).getBatchClosingTime();
                // Date and time are shown only for a real time string; "null", empty and "Invalid
                // date" all hide both fields.
                if (!dateStr.equals("null") && !dateStr.equals(""))
                {
                    if(dateStr.equals("Invalid date"))
                    {
                        holder.batchDate.setVisibility(View.GONE);
                        holder.batchTime.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.batchDate.setVisibility(View.VISIBLE);
                        holder.batchTime.setVisibility(View.VISIBLE);
                        // The value is parsed as yyyy-MM-dd HH:mm:ss in the default time zone and
                        // shown as 12-hour time and MM/dd/yyyy, so 14:05:00 shows as "02:05 PM" in
                        // an English locale. If parsing fails, the fields stay visible with
                        // whatever text the recycled view already had.
                        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat displayFormat = null;
                        SimpleDateFormat displayFormat2 = null;
                        Date dateObj;
                        String newDateStr = "";
                        String newDateStr2 = "";
                        try
                        {
                            dateObj = curFormater.parse(dateStr);
                            displayFormat = new SimpleDateFormat("hh:mm aaa");
                            displayFormat2 = new SimpleDateFormat("MM/dd/yyyy");
                            newDateStr = displayFormat.format(dateObj);
                            newDateStr2 = displayFormat2.format(dateObj);
                            holder.batchTime.setText(newDateStr);
                            holder.batchDate.setText(newDateStr2);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    holder.batchDate.setVisibility(View.GONE);
                    holder.batchTime.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return itemList.size();
        }

    }
}
