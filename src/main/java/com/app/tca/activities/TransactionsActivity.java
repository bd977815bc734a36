/*
 * Shows a paged list of payments fetched from a server, grouped by date by default or as a flat
 * list of card-search results once a search has been typed. onCreate wires the search box,
 * pull-to-refresh and scroll-to-bottom paging to loadTransactionData, which posts user, device and
 * paging parameters and passes a status "1" reply to prepareTransactionFeed. That method appends
 * to the shared transactionList, notifies whichever adapter matches SEARCH and advances OFFSET by
 * LIMIT. Grouped mode uses TransactionAdapter, where each date row hosts a nested
 * SubTransactionAdapter; search mode puts SubTransactionAdapter directly on the flat list. Callers
 * that rebuild the list reset OFFSET and clear the list before loading, and a details-screen
 * result of 1 triggers the same full reload.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollListener;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Transactions;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionsActivity extends AppCompatActivity {

    /**
     * Debounces search typing: each edit drops every pending message on this handler and posts
     * userStoppedTyping again, so it runs once, 500 ms after the last keystroke.
     */
    final Handler mHandler = new Handler();
    SwipeRefreshLayout swipeRefreshLayout;
    TransactionAdapter transactionAdapter;
    SubTransactionAdapter subTransactionAdapter;
    RecyclerView transactionRecyclerView;
    LinearLayoutManager mLayoutManager;
    EditText searchText;
    TextView heading;
    Runnable userStoppedTyping;
    /**
     * The search debounce and onActivityResult paths call loadTransactionData without checking
     * this flag; only pull-to-refresh and scroll paging test it.
     */
    private boolean loading = false;
    /**
     * Page size sent as "limit"; OFFSET is sent as "offset" and grows by this amount after each
     * parsed page, e.g. 0, 10, 20 after two pages.
     */
    private int LIMIT = 10;
    /**
     * Reset to 0 by every path that clears the list, so that prepareTransactionFeed sees a first
     * page and uses a full notifyDataSetChanged.
     */
    private int OFFSET = 0;
    /**
     * Empty means grouped history mode. Any other value is sent as payment_card and also selects
     * the endpoint, the parse branch, the adapter to notify, the time format and the detail-screen
     * extras. afterTextChanged updates it at once, but the adapter swap happens only when
     * userStoppedTyping runs 500 ms later.
     */
    public String SEARCH = "";
    MyPreference pref;
    /**
     * Refreshed on every scroll event; only totalItemCount is read, by the paging check.
     */
    private int totalItemCount, lastVisibleItem;
    /**
     * Backing list shared by both top-level adapters and read by the holders' click handlers; it
     * is cleared in place rather than replaced so the adapters keep pointing at it.
     */
    ArrayList<Transactions> transactionList = new ArrayList<>();
    /**
     * The activity itself, used by the inner classes for intents, layout managers and toasts.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is locked before the layout is inflated: landscape on tablets, portrait
        // elsewhere.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DeviceService.context = this;
        setContentView(R.layout.activity_transactions);

        pref = new MyPreference(this);
        DeviceService.currentActivity = "";
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0f);
        heading = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        heading.setText("TRANSACTIONS");

        searchText = findViewById(R.id.searchText);
        transactionRecyclerView = findViewById(R.id.transaction_recycler_view);
        // Replaced before either adapter is built, so both adapters get this instance; nothing
        // after this point reassigns it.
        transactionList = new ArrayList<>();
        Log.d("SIZE", "" + transactionList.size());

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Grouped-mode adapter: one row per date entry in the list.
        transactionAdapter = new TransactionAdapter(this, transactionList);
        // Search-mode adapter over the same flat list, with parent position 0 because search rows
        // have no date group.
        subTransactionAdapter = new SubTransactionAdapter(this, transactionList, 0);
        LinearLayoutManager layoutManager = mLayoutManager = new LinearLayoutManager(this);
        transactionRecyclerView.setLayoutManager(layoutManager);
        transactionRecyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionRecyclerView.setAdapter(transactionAdapter);
        // Paging is driven by the enclosing EndlessScrollView's scroll position, not by this
        // RecyclerView's own scrolling.
        transactionRecyclerView.setNestedScrollingEnabled(false);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Takes the raw, untrimmed text, including an empty string when the box is
                // cleared.
                SEARCH = editable.toString();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(userStoppedTyping, 500);
            }
        });


        // Both branches reset OFFSET and clear the list before loading with refresh true; they
        // differ only in the adapter attached. Text that is empty after trimming, such as three
        // spaces, takes the grouped branch and forces SEARCH to "" so the request goes to the
        // history endpoint. Other text keeps its untrimmed form, so " 1234" is sent with its
        // leading space.
        userStoppedTyping = new Runnable() {

            @Override
            public void run() {
                if (searchText.getText().toString().trim().equals("")) {

                    SEARCH = "";
                    OFFSET = 0;
                    transactionList.clear();
                    // Removing the child views and then attaching the adapter again makes the
                    // RecyclerView drop the rows it was showing before the new page arrives.
                    transactionRecyclerView.removeAllViews();
                    transactionRecyclerView.setAdapter(transactionAdapter);
                    loadTransactionData(true);


                } else {
                    Log.d("SEARCH", SEARCH);
                    OFFSET = 0;
                    transactionList.clear();
                    transactionRecyclerView.removeAllViews();
                    transactionRecyclerView.setAdapter(subTransactionAdapter);
                    loadTransactionData(true);
                }


            }
        };


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a request is in flight the pull is ignored; the spinner is switched off
                // when that request's reply or error arrives.
                if (!loading) {

                    SEARCH = "";
                    // Clearing the box fires afterTextChanged at once, which sets SEARCH to "" and
                    // posts userStoppedTyping for 500 ms later.
                    searchText.setText("");
                    // Must come after setText: it cancels the runnable the line above just posted,
                    // so only the load below starts instead of a second reload half a second
                    // later.
                    mHandler.removeCallbacks(userStoppedTyping);
                    OFFSET = 0;
                    transactionList.clear();
                    transactionRecyclerView.removeAllViews();
                    transactionRecyclerView.setAdapter(transactionAdapter);
                    loadTransactionData(true);
                }
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent);
        EndlessScrollView scrollView = findViewById(R.id.my_scroll_view);
        scrollView.setScrollViewListener(new EndlessScrollListener() {

            @Override
            public void onScrollChanged(EndlessScrollView scrollView, int x, int y, int oldX, int oldY) {

                // Example: content bottom 2000, view height 800, scrollY 1200 gives 2000 - (800 +
                // 1200 + 0) = 0, meaning the view is scrolled exactly to the bottom.
                int padding = 0;
                // distance between the bottom of the content and the bottom of the visible area
                int childHeight = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + padding));
                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // A page is requested only when that distance is exactly 0.
                if (childHeight == 0) {
                    if (!loading) {
                        // Compares the outer adapter's row count with the next offset. In search
                        // mode a full first page gives 10 rows and OFFSET 10, so 10 >= 10 loads
                        // more; a short page of 7 gives 7 < 10 and paging stops. In grouped mode
                        // the rows are date headings, not payments, so the count and the offset
                        // use different units.
                        if (totalItemCount >= OFFSET) {
                            loadTransactionData(false);
                        }
                    }
                }
            }
        });

        // First page on start-up; the list is still empty, so refresh false has the same effect as
        // true.
        loadTransactionData(false);
        setColors();
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored top-bar colour string cannot
     * be parsed.
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    /**
     * refresh only decides whether the list is cleared when a successful reply arrives; it does
     * not reset OFFSET, which callers must do first. The spinner is switched on for every call.
     */
    public void loadTransactionData(final boolean refresh) {

        swipeRefreshLayout.setRefreshing(true);
        TimeZone tzone = TimeZone.getDefault();
        String userID = pref.getUserId();
        String userToken = pref.getUserToken();
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userID);
        params.put("user_token", userToken);
        params.put("limit", "" + LIMIT);
        params.put("offset", "" + OFFSET);
        params.put("timezone", "" + tzone.getID());
        params.put("sn", pref.getDeviceSerial());

        // terminal_type is chosen from the device: PAX E500 sends "E", E800 sends "I", A80 sends
        // "8", any other PAX model sends "A", and every other manufacturer sends "M".
        if(AndroidUtils.getDeviceManufacturer().equals("PAX")){

            if(AndroidUtils.getDeviceModel().equals("E500")){
                params.put("terminal_type", "E");
            }else if(AndroidUtils.getDeviceModel().equals("E800")){
                params.put("terminal_type", "I");
            }else if(AndroidUtils.getDeviceModel().equals("A80")){
                params.put("terminal_type", "8");
            }else{
                params.put("terminal_type", "A");
            }
            
        }else{
            params.put("terminal_type", "M");
        }

        String url = TcaAPI.paymenthistory;
        // With an empty SEARCH the history endpoint is used with no card parameter; otherwise
        // payment_card is added and the search endpoint is used.
        if (SEARCH.equals("")) {
            url = TcaAPI.paymenthistory;
        } else {
            params.put("payment_card", SEARCH);
            url = TcaAPI.paymentsearch;
        }

        // This is set before the request and cleared when a response or error arrives. While it is
        // set, pull-to-refresh and scroll paging do nothing.
        loading = true;
        NetworkUtils.sendVolleyPostRequest(url, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String response) {
                // handle the response
                swipeRefreshLayout.setRefreshing(false);
                // Cleared here and again at the end of prepareTransactionFeed, so the flag also
                // drops for replies that are not parsed.
                loading = false;
                Log.d("RESULT", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // With refresh true the list is emptied before parsing, so
                    // prepareTransactionFeed measures previousSize as 0 and a reload replaces the
                    // rows rather than appending to them.
                    if (jsonObject.getString("status").equals("1")) {
                        if (refresh) {
                            transactionList.clear();
                        }
                        prepareTransactionFeed(response);
                    } else if (jsonObject.getString("status").equals("0")) {
                        // A status "0" reply without auth "F", or any other status, leaves the
                        // list, OFFSET and the adapters unchanged.
                        if (jsonObject.has("auth")) {
                            if (jsonObject.getString("auth").equals("F")) {
                                // session rejected, send the user back to login
                                Intent intent = new Intent(context, LoginActivity.class);
                                // The login screen receives session "1", and finishing this
                                // activity removes it from the back stack.
                                intent.putExtra("session", "1");
                                startActivity(intent);
                                finish();
                            }
                        }
                    }

                } catch (Exception ex) {
                    // A reply that is not JSON or has no status is only logged; the spinner and
                    // flag were already reset above.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // handle the error
                swipeRefreshLayout.setRefreshing(false);
                // OFFSET is untouched on error, so the next scroll or refresh asks for the same
                // page again.
                AndroidUtils.showToast(context, error);
                loading = false;
            }
        }, this, params);
    }

    /**
     * Parses one page in one of two shapes. In search mode payment_data is an array, and each
     * element becomes one flat row. In grouped mode it is an object keyed by date, and each key
     * becomes one heading entry holding that day's payments, with a total that sums their
     * payment_total values. For example, a day with amounts "12.50" and "7.25" gets the heading
     * total "19.75". Keys are added in the order the JSONObject iterator returns them.
     */
    public void prepareTransactionFeed(String response) {

        try {

            JSONObject jsonObject = new JSONObject(response);
            // Captured before appending so the inserted range can be reported; with 10 rows and a
            // new page of 10, rows 10 to 19 are announced.
            int previousSize = transactionList.size();
            if (!SEARCH.equals("")) {
                Log.d("TEST", "SEARCH NOT NULL" + SEARCH);
                JSONObject jsonObj = new JSONObject(response);
                JSONArray transactionArray = jsonObj.getJSONArray("payment_data");

                for (int i = 0; i < transactionArray.length(); i++) {
                    JSONObject item = (JSONObject) transactionArray.get(i);
                    Transactions transaction = new Transactions();
                    transaction.setTransactionID(item.getString("payment_id"));
                    transaction.setTransactionType(item.getString("payment_checkout_type"));
                    transaction.setTransactionTotal(item.getString("payment_total"));
                    transaction.setTransactionCardNumber(item.getString("payment_card_number"));
                    transaction.setTransactionCardType(item.getString("payment_card_type"));
                    transaction.setTransactionTip(item.getString("payment_tip"));
                    transaction.setTransactionDatetime(item.getString("payment_datetime"));
                    transaction.setTransactionStatus(item.getString("payment_status"));
                    transaction.setTransactionReference(item.getString("payment_reference"));
                    transactionList.add(transaction);
                }


            } else {

                Log.d("TEST", "SEARCH NULL" + SEARCH);
                // payments grouped by date: one heading entry per date key
                JSONObject item = new JSONObject(jsonObject.getString("payment_data"));
                Iterator<String> keys = item.keys();
                // Replaced for every key, so this first instance is never added to the list.
                Transactions transaction = new Transactions();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray transactionArray = item.getJSONArray(key);

                    transaction = new Transactions();
                    transaction.setTransactionDatetime(key);
                    ArrayList<Transactions> dayTransactions = new ArrayList<Transactions>();
                    float total = 0;
                    for (int i = 0; i < transactionArray.length(); i++) {
                        JSONObject object = (JSONObject) transactionArray.get(i);

                        Transactions t = new Transactions();
                        t.setTransactionID(object.getString("payment_id"));
                        t.setTransactionType(object.getString("payment_checkout_type"));
                        t.setTransactionTotal(object.getString("payment_total"));
                        t.setTransactionCardNumber(object.getString("payment_card_number"));
                        t.setTransactionCardType(object.getString("payment_card_type"));
                        t.setTransactionTip(object.getString("payment_tip"));
                        t.setTransactionDatetime(object.getString("payment_datetime"));
                        t.setTransactionStatus(object.getString("payment_status"));
                        t.setTransactionReference(object.getString("payment_reference"));
                        // A payment_total that is not numeric throws NumberFormatException, which
                        // reaches the outer catch. Headings already added for earlier keys stay in
                        // the list, but no adapter is notified and OFFSET does not advance.
                        total = total + Float.parseFloat(object.getString("payment_total"));
                        dayTransactions.add(t);
                    }
                    transaction.setTransactionTotal("" + total);
                    transaction.setTransactions(dayTransactions);
                    transactionList.add(transaction);
                }
            }

            // Must run before OFFSET is advanced: OFFSET 0 marks a first page and gets a full
            // refresh, and later pages get a range insert on the adapter that SEARCH selects.
            if (SEARCH.equals("")) {
                if (OFFSET == 0) {
                    transactionAdapter.notifyDataSetChanged();
                } else {
                    transactionAdapter.notifyItemRangeInserted(previousSize, transactionList.size() - previousSize);
                }
            } else {
                if (OFFSET == 0) {
                    subTransactionAdapter.notifyDataSetChanged();
                } else {
                    subTransactionAdapter.notifyItemRangeInserted(previousSize, transactionList.size() - previousSize);
                }
            }
            // Advances by LIMIT whatever the page held, e.g. a grouped page with three date
            // headings still moves OFFSET from 0 to 10.
            OFFSET = OFFSET + LIMIT;
            loading = false;
            swipeRefreshLayout.setRefreshing(false);

        } catch (Exception ex) {
            ex.printStackTrace();
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Top-level adapter for grouped mode; each row shows a date heading and its total, plus a
     * nested list of that day's payments.
     */
    public class TransactionAdapter extends RecyclerView.Adapter<TransactionHolder> {
        private List<Transactions> itemList;
        private Context context;
        public String type;

        public TransactionAdapter(Context context, List<Transactions> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public TransactionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_heading_card, parent, false);
            TransactionHolder transactionHolder = new TransactionHolder(view, itemList, 0, 0);
            return transactionHolder;
        }

        @Override
        public void onBindViewHolder(TransactionHolder holder, int position) {

            // The heading's key is parsed as yyyy-MM-dd and shown as the weekday name, in the
            // default locale, followed by MM/dd/yyyy. If parsing fails the text view keeps
            // whatever a recycled row showed before.
            String dateString = itemList.get(position).getTransactionDatetime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = formatter.parse(dateString);

                DateFormat sdf = new SimpleDateFormat("EEEE");
                DateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy");
                String day = sdf.format(date);
                String day2 = sdf2.format(date);
                holder.headingDateTime.setText(day + " " + day2);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The summed total is shown with two decimals, e.g. "19.5" becomes "$19.50".
            float totalAmount = Float.parseFloat(itemList.get(position).getTransactionTotal());
            holder.headingTotal.setText("$" + String.format("%.2f", totalAmount));
            // Binding builds a fresh nested adapter for this row each time it is bound.
            holder.bind(context, itemList);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

    }

    /**
     * One row per payment. It serves as the nested adapter inside each date heading and as the
     * top-level adapter in search mode; parentPosition is handed to every holder it creates so
     * clicks can find the payment in transactionList.
     */
    public class SubTransactionAdapter extends RecyclerView.Adapter<SubTransactionHolder> {
        private List<Transactions> itemList;
        private Context context;
        public int parentPosition;

        public SubTransactionAdapter(Context context, List<Transactions> itemList, int parentPosition) {
            this.itemList = itemList;
            this.context = context;
            this.parentPosition = parentPosition;
        }

        @Override
        public SubTransactionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_transaction_card, parent, false);
            SubTransactionHolder holder = new SubTransactionHolder(view, itemList, parentPosition, 0);
            return holder;

        }

        @Override
        public void onBindViewHolder(final SubTransactionHolder holder, final int position) {

            // The amount is rounded to two decimals first and then passed to
            // AndroidUtils.formattedNumber for display.
            holder.transactionAmount.setText("Amount: $" + AndroidUtils.formattedNumber(String.format("%.2f", Float.parseFloat(itemList.get(position).getTransactionTotal()))));
            // Checkout-type codes: C, D and E show the card type and number, G "Gift Card", Q
            // "Check", K "Cash", and O "Coupon:" with the reference. Any other code leaves the
            // label as it was.
            if (itemList.get(position).getTransactionType().equals("C") || itemList.get(position).getTransactionType().equals("D") || itemList.get(position).getTransactionType().equals("E")) {

                holder.transactionCardNumberType.setText(itemList.get(position).getTransactionCardType() + " " + itemList.get(position).getTransactionCardNumber());

            } else if (itemList.get(position).getTransactionType().equals("G")) {
                holder.transactionCardNumberType.setText("Gift Card");
            } else if (itemList.get(position).getTransactionType().equals("Q")) {
                holder.transactionCardNumberType.setText("Check");

            } else if (itemList.get(position).getTransactionType().equals("K")) {
                holder.transactionCardNumberType.setText("Cash");
            } else if (itemList.get(position).getTransactionType().equals("O")) {
                holder.transactionCardNumberType.setText("Coupon: " + itemList.get(position).getTransactionReference());
            }

            Log.d("COMPARE", (Float.parseFloat(itemList.get(position).getTransactionTip()) == 0.0f) + " " + Float.parseFloat(itemList.get(position).getTransactionTip()));

            // The tip line is hidden when the tip parses to zero, e.g. "0.00", and shown with two
            // decimals otherwise.
            if (Float.parseFloat(itemList.get(position).getTransactionTip()) == 0) {
                holder.transactionTip.setVisibility(View.GONE);
            } else {
                holder.transactionTip.setVisibility(View.VISIBLE);
                holder.transactionTip.setText("Tip: $" + AndroidUtils.formattedNumber(String.format("%.2f", Float.parseFloat(itemList.get(position).getTransactionTip()))));
            }
            Log.d("TEST", itemList.get(position).getTransactionID() + " " + itemList.get(position).getTransactionStatus() + " " + itemList.get(position).getTransactionCardNumber() + " " + itemList.get(position).getTransactionCardType() + " " + itemList.get(position).getTransactionDatetime() + " " + itemList.get(position).getTransactionTotal() + " " + itemList.get(position).getTransactionTip());
            // Payment times are parsed as yyyy-MM-dd HH:mm:ss. In grouped mode only the time is
            // shown because the heading already carries the date, and search results show the date
            // too; for example 13:05:00 becomes 01:05 followed by the AM/PM marker.
            String dateString = itemList.get(position).getTransactionDatetime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = formatter.parse(dateString);
                DateFormat sdf = null;
                // Reads the activity's SEARCH at bind time, not at the time the row's data was
                // loaded.
                if (SEARCH.equals("")) {
                    sdf = new SimpleDateFormat("hh:mm aaa");
                } else {
                    sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
                }
                String dateTime = sdf.format(date);
                holder.transactionDateTime.setText(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String status = itemList.get(position).getTransactionStatus();

            // Status codes: S shows "success" in green, F "failed" in red, V "voided" in yellow,
            // and any other value "refunded" in yellow.
            if (status.equals("S")) {
                holder.transactionStatus.setText("success");
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.green));
            } else if (status.equals("F")) {
                holder.transactionStatus.setText("failed");
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.red));
            } else if (status.equals("V")) {
                holder.transactionStatus.setText("voided");
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.yellow));
            } else {
                holder.transactionStatus.setTextColor(getResources().getColor(R.color.yellow));
                holder.transactionStatus.setText("refunded");
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

    }

    /**
     * Holder for a date heading row; its nested RecyclerView gets its own vertical layout manager
     * built from the activity context.
     */
    public class TransactionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView headingDateTime, headingTotal;
        RecyclerView transactionRecyclerView;

        public TransactionHolder(View itemView, List<Transactions> itemList, int flag, int position) {
            super(itemView);
            itemView.setOnClickListener(this);
            headingDateTime = itemView.findViewById(R.id.headingDateTime);
            headingTotal = itemView.findViewById(R.id.headingTotal);
            transactionRecyclerView = itemView.findViewById(R.id.transaction_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            transactionRecyclerView.setLayoutManager(layoutManager);
            transactionRecyclerView.setItemAnimator(new DefaultItemAnimator());
            transactionRecyclerView.setNestedScrollingEnabled(false);

        }

        public void bind(Context c, List<Transactions> transactionsList) {
            // The holder's adapter position picks this day's payments out of the list. The same
            // position becomes the nested adapter's parentPosition, which the click handler uses
            // to look the payment up again.
            SubTransactionAdapter subTransactionAdapter = new SubTransactionAdapter(c, transactionsList.get(getAdapterPosition()).getTransactions(), getAdapterPosition());
            transactionRecyclerView.setAdapter(subTransactionAdapter);
            subTransactionAdapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {

        }


    }

    /**
     * Holder for one payment row, used both in nested day lists and in search results.
     */
    public class SubTransactionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView transactionCardNumberType, transactionDateTime, transactionStatus, transactionAmount, transactionTip;
        RelativeLayout transactionItem;

        public SubTransactionHolder(View itemView, List<Transactions> itemList, final int parentPosition, int location) {
            super(itemView);
            itemView.setOnClickListener(this);
            transactionCardNumberType = itemView.findViewById(R.id.cardTypeNumber);
            transactionAmount = itemView.findViewById(R.id.transactionAmount);
            transactionTip = itemView.findViewById(R.id.transactionTip);
            transactionDateTime = itemView.findViewById(R.id.transactionDateTime);
            transactionStatus = itemView.findViewById(R.id.transactionStatus);
            transactionItem = itemView.findViewById(R.id.transaction_item);
            // Opens the details screen with request code 1. In grouped mode the payment is found
            // at transactionList[parent].getTransactions()[location], e.g. the third payment of
            // the second day sends parent 1 and location 2. In search mode the flat list is
            // indexed directly and parent is sent as 0.
            transactionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SEARCH.equals("")) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        Bundle b = new Bundle();
                        intent.putExtra("parent", parentPosition);
                        intent.putExtra("location", getAdapterPosition());
                        intent.putExtra("search", false);
                        intent.putExtra("card_number", transactionList.get(parentPosition).getTransactions().get(getAdapterPosition()).getTransactionCardNumber());
                        intent.putExtra("payment_id", transactionList.get(parentPosition).getTransactions().get(getAdapterPosition()).getTransactionID());
                        startActivityForResult(intent, 1);

                    } else {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        Bundle b = new Bundle();
                        intent.putExtra("parent", 0);
                        intent.putExtra("location", getAdapterPosition());
                        intent.putExtra("search", true);
                        intent.putExtra("card_number", transactionList.get(getAdapterPosition()).getTransactionCardNumber());
                        intent.putExtra("payment_id", transactionList.get(getAdapterPosition()).getTransactionID());
                       startActivityForResult(intent, 1);
                    }

                }
            });
        }

        public void bind(Context c, List<Transactions> transactionsList) {
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the details screen started from the row clicks, and result code 1
        // is the details screen's own value, distinct from the platform's RESULT_OK of -1.
        if (requestCode == 1) {
            if (resultCode == 1) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        int location = extras.getInt("location");
                        int parent = extras.getInt("parent");
                        boolean search = extras.getBoolean("search");
                        String status = extras.getString("payment_status");
                        String total = extras.getString("payment_total");
                        String tip = extras.getString("payment_tip");

                        // reload the list from the start after the details screen changed a payment
                        OFFSET = 0;
                        transactionList.clear();
                        // Notifying after the clear makes the adapter report zero rows before the
                        // new first page arrives.
                        transactionRecyclerView.getAdapter().notifyDataSetChanged();
                        transactionRecyclerView.removeAllViews();
                        loadTransactionData(true);
                    }
                }
            }
        }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The unsaved item opens UnsavedTransactionActivity, and the action-bar home arrow
            // acts as the back button.
            case R.id.action_unsaved:
                Intent intent = new Intent(this, UnsavedTransactionActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated unsaved menu visible in the action bar.
        getMenuInflater().inflate(R.menu.unsaved, menu);
        return true;
    }

}
