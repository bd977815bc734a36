/*
 * Lists payments kept in the local database that have not yet reached the server, lets the user
 * filter them, and resends them either singly or all in sequence. paymentList is the shared state:
 * database reads replace it, the adapter and holders read it by position, and the sync code takes
 * items from it. Typing in the search box is debounced through a Handler, and pull-to-refresh
 * clears the filter and reloads. A successful send deletes the local row and reloads the list; in
 * queue mode the new first item is then sent, so payments go out one after another.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.DatabaseHelper;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Payment;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class UnsavedTransactionActivity extends AppCompatActivity {

    private RecyclerView transactionRecyclerView;
    private TransactionsAdapter transactionsAdapter;
    private LinearLayoutManager layoutManger;
    /**
     * Reloads assign a new list to this field instead of filling the old one; the adapter reads
     * the field on every call, so reassigning and then calling notifyDataSetChanged is enough.
     */
    public ArrayList<Payment> paymentList = new ArrayList<>();

    private MyPreference pref;
    Context context = this;
    private KProgressHUD progressDialog;
    private DatabaseHelper db;

    private EditText searchText;
    /**
     * Current filter passed to db.getAllTxn on every reload, including reloads after a sync or a
     * delete.
     */
    String SEARCH = "";
    /**
     * Created on the main thread, so runnables posted to it run on the UI thread and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned at the end of onCreate; the text watcher only posts it after the text changes, by
     * which time it is set.
     */
    private Runnable userStoppedTyping;

    private EndlessScrollView myScrollView;
    private SwipeRefreshLayout swipeRefreshLayout;
    public TextView heading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AndroidUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DeviceService.currentActivity = "";
        DeviceService.context = this;
        setContentView(R.layout.activity_unsaved_transaction);
        pref = new MyPreference(this);
        db = new DatabaseHelper(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        heading = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        heading.setText("Unsaved Transactions");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        findViews();

        // Loaded before the adapter exists; the adapter reads paymentList only when it binds rows.
        paymentList = db.getAllTxn(SEARCH);
        transactionsAdapter = new TransactionsAdapter(this);
        layoutManger = new LinearLayoutManager(this);
        transactionRecyclerView.setLayoutManager(layoutManger);
        transactionRecyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionRecyclerView.setAdapter(transactionsAdapter);
        transactionRecyclerView.setNestedScrollingEnabled(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the search text also fires afterTextChanged, which schedules one more
                // debounced reload 500 ms later.
                SEARCH = "";
                searchText.setText("");
                paymentList.clear();
                transactionRecyclerView.removeAllViews();
                // Setting the adapter again makes the RecyclerView drop its old rows and build
                // them anew.
                transactionRecyclerView.setAdapter(transactionsAdapter);
                paymentList = db.getAllTxn(SEARCH);
                transactionsAdapter.notifyDataSetChanged();
                // The database read above is synchronous, so the spinner can stop at once.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SEARCH = s.toString();
                // Debounce: search once typing has paused
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(userStoppedTyping, 500);
            }

        });

        userStoppedTyping = new Runnable() {
            @Override
            public void run() {
                paymentList.clear();
                transactionRecyclerView.removeAllViews();
                // Text of only spaces, such as "  ", resets the filter to an empty string.
                if (searchText.getText().toString().trim().equals("")){
                    SEARCH = "";
                }
                paymentList = db.getAllTxn(SEARCH);
                transactionsAdapter.notifyDataSetChanged();

            }
        };
    }

    private void findViews() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        myScrollView = findViewById(R.id.my_scroll_view);
        searchText = findViewById(R.id.searchText);
        transactionRecyclerView = findViewById(R.id.transaction_recycler_view);
    }

    /**
     * Starts a queued run with the first listed item; onSuccess of each send moves on to the next
     * one.
     */
    public void syncTransactions(){
        if (paymentList.size() > 0){
            syncTransaction(paymentList.get(0),true);
        } else {
            AndroidUtils.showAlertDialog(context,"There are no unsaved transactions.");
        }
    }

    /**
     * Sends one stored payment as form fields; queueCall true makes a successful send start the
     * next one. Each call opens its own loading dialog and stores it in progressDialog.
     */
    public void syncTransaction(final Payment payment, final boolean queueCall) {
        progressDialog = AndroidUtils.showLoadingDialog(context, "Processing Payment...");
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("timezone",TimeZone.getDefault().getID());
        postDataParams.put("merchant_id",payment.getMerchantID());
        postDataParams.put("user_id",payment.getUserID());
        // A payment with no signature sends an empty string instead.
        if (payment.getSignature() != null) {
            postDataParams.put("signature_file", payment.getSignature());
        } else {
            postDataParams.put("signature_file", "");
        }
        postDataParams.put("payment_id",payment.getPaymentID());
        // The token and parent ID come from the current session's preferences, while merchant and
        // user IDs come from the stored payment.
        postDataParams.put("user_token",pref.getUserToken());
        // Numbers become text through string concatenation, so a tip of 2.5 is sent as "2.5".
        postDataParams.put("tip", ""+payment.getTip());
        postDataParams.put("tax_data","[]");
        postDataParams.put("tax", ""+payment.getTax());
        postDataParams.put("payment_checkout_type",payment.getPaymentCheckoutType());
        // payment_mode, status and new are fixed values, the same for every resent payment.
        postDataParams.put("payment_mode","P");
        postDataParams.put("nca", ""+payment.getNca());
        postDataParams.put("amount", ""+payment.getPaymentAmount());
        postDataParams.put("total", ""+payment.getTotal());
        postDataParams.put("payment_parent_id", ""+pref.getParentId());
        postDataParams.put("sn", payment.getSn());
        postDataParams.put("user_name", payment.getCardName());
        postDataParams.put("payment_reference", payment.getPaymentReference());
        postDataParams.put("txn_id", payment.getTxnID());
        postDataParams.put("payment_batchid", payment.getBatchID());
        postDataParams.put("card_number", payment.getCardNumber());
        postDataParams.put("card_type", payment.getCardType());
        postDataParams.put("status", "S");
        postDataParams.put("payment_method", payment.getPaymentMethod());
        postDataParams.put("product_details", payment.getProductDetails());
        postDataParams.put("terminal_type", payment.getTerminalType());
        postDataParams.put("tip_adjustment_enabled", payment.getTipAdjustFlag());
        postDataParams.put("saved_order_id", payment.getSavedOrderID());
        postDataParams.put("new", "Y");

        NetworkUtils.sendVolleyPostRequest(TcaAPI.makepaymentpax, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("1")) {
                        // The local row is deleted only after status "1", so a failed send keeps
                        // it for another try.
                        db.deleteTxn(payment.getPaymentID());
                        // Reloads with the current filter, so a queued run only works through rows
                        // that match the search text.
                        paymentList = db.getAllTxn(SEARCH);
                        transactionsAdapter.notifyDataSetChanged();
                        // Queued sync continues with the next remaining transaction
                        if (queueCall) {
                            // The chain ends once the list is empty; it also stops after status
                            // "0", any other status, onError or an exception, because only this
                            // branch sends again.
                            if (paymentList.size() > 0) {
                                syncTransaction(paymentList.get(0), true);
                            }
                        }
                    } else if (jsonObject.getString("status").equals("0")) {
                        // Status "0" shows the server's message; other status values show nothing.
                        AndroidUtils.showToast(context, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(context, result);
            }
        }, context, postDataParams);
    }

    /**
     * Takes only the ID and looks the payment up when Sync is pressed, so if the row is already
     * gone nothing is sent. TextUtils.equals also accepts null IDs, and the loop stops at the
     * first match.
     */
    public void showSyncDialog(final String paymentID){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage("What do you want to do with this transaction ?");
        builder.setPositiveButton("Sync", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (Payment payment : paymentList) {
                    if (TextUtils.equals(payment.getPaymentID(), paymentID)) {
                        syncTransaction(payment, false);
                        break;
                    }
                }
            }
        });

        builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the local row without contacting the server, then reloads with the
                // current filter.
                db.deleteTxn(paymentID);
                paymentList = db.getAllTxn(SEARCH);
                transactionsAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_sync:
                syncTransactions();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Row view for one stored payment; a tap opens the Sync/Delete/Cancel dialog for that row.
     */
    public class TransactionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout paymentContainer;
        private TextView paymentCard, paymentDatetime, paymentTotal;

        public TransactionsHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            paymentContainer = itemView.findViewById(R.id.paymentContainer);
            paymentCard = itemView.findViewById(R.id.paymentCard);
            paymentDatetime = itemView.findViewById(R.id.paymentDatetime);
            paymentTotal = itemView.findViewById(R.id.paymentTotal);
        }

        @Override
        public void onClick(View v) {
            // Converts the tapped row position into the payment ID from the current list.
            showSyncDialog(paymentList.get(getAdapterPosition()).getPaymentID());
        }

        public void bind(Context mContext, final List<Payment> items) {

        }
    }

    public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsHolder> {

        private Context context;

        public TransactionsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public TransactionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_unsaved_transaction_item, parent, false);
            TransactionsHolder transaction = new TransactionsHolder(v);
            return transaction;
        }

        @Override
        public void onBindViewHolder(TransactionsHolder holder, int position) {

            // Rows alternate colours: even positions are white and odd positions grey.
            if (position % 2 == 0) {
                holder.paymentContainer.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                holder.paymentContainer.setBackgroundColor(getResources().getColor(R.color.search_grey));
            }
            // Card number on the first line and card type on the second.
            holder.paymentCard.setText(paymentList.get(position).getCardNumber() + "\n" + paymentList.get(position).getCardType());

            String paymentDateTime = paymentList.get(position).getPaymentDateTime();
            // A stored time of 14:05:00 shows as "02:05 PM", with the day and full month name on
            // the next line. If parsing fails, the date text is cleared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a\ndd MMMM");
            Date date = null;
            try {
                // Both formats use the device's default time zone and locale, so the displayed
                // time is not shifted.
                date = sdf.parse(paymentDateTime);
                holder.paymentDatetime.setText(timeFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.paymentDatetime.setText("");
            }
            // The total is turned into a float and shown with two decimals, so 12.5 shows as
            // "$12.50".
            holder.paymentTotal.setText("$" + String.format("%.2f", Float.valueOf(paymentList.get(position).getTotal())));

        }

        @Override
        public int getItemCount() {
            // The row count follows whichever list paymentList currently holds.
            return paymentList.size();
        }
    }

}
