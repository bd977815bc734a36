/*
 * A full-screen dialog redeems a pass in one of three ways: typing an account number, scanning a
 * barcode into that same field, or searching by last name and tapping a result. Each path ends in
 * processAccount. It posts the pass value to the validatepass endpoint, along with the product
 * data taken from the fragment arguments and fixed zero-amount payment fields, and closes the
 * dialog when the status is "1". A search posts to searchpass and fills the shared passList, then
 * refreshes PassAdapter, whose rows feed their barcode back into processAccount. The views,
 * preferences and product values are all set in onCreateView, before any click can be handled.
 */
package com.app.tca.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Pass;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RSAIFragment extends DialogFragment implements View.OnClickListener{
    View fragmentView;
    MyPreference pref;
    LinearLayout searchLastNameContainer, listContainer;
    private LinearLayout optionContainer, acctContainer, searchContainer;
    private Button btnAcct, btnScan, btnSearch, btnContinue, btnContinueSearch;
    private EditText acctText, searchText;
    private TextView resultCount;
    private RecyclerView rsaiList;
    /**
     * The adapter wraps passList itself, so rows added to passList appear once
     * notifyDataSetChanged is called.
     */
    PassAdapter passAdapter;
    private LinearLayoutManager mLayoutManager;
    ArrayList<Pass> passList = new ArrayList<Pass>();
    /**
     * Holds the loading dialog of the latest request; the request callbacks dismiss whichever
     * dialog is stored here when they run.
     */
    private KProgressHUD progressDialog;
    /**
     * These defaults are sent unchanged to the server when the fragment gets no arguments, or when
     * the arguments lack these keys.
     */
    String productPrice =  "0";
    String productID = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_rsai, container, false);
        // pref must exist before findViews, because findViews colors every button with
        // pref.getComponentColor().
        pref = new MyPreference(getActivity());
        findViews();
        // Makes the dialog title-less, white, full screen and without the dimmed backdrop, so it
        // covers the screen like a page.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.white);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Bundle extras = getArguments();
        if (extras != null) {
            productID = extras.getString("product_id", "");
            productPrice = extras.getString("product_price", "0");
            Log.d("EXTRAS", productID + " " + productPrice);
        }

        // The list setup must follow findViews, since rsaiList is only found there.
        passAdapter = new PassAdapter(getActivity(), passList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rsaiList.setLayoutManager(mLayoutManager);
        rsaiList.setItemAnimator(new DefaultItemAnimator());
        rsaiList.setAdapter(passAdapter);

        return fragmentView;
    }

    /**
     * Looks up every panel, field and button in the inflated layout and routes all five buttons to
     * this fragment's onClick. Color.parseColor throws IllegalArgumentException if the stored
     * component color is not a parsable color string.
     */
    private void findViews() {
        optionContainer = (LinearLayout) fragmentView.findViewById(R.id.optionContainer);
        btnAcct = (Button) fragmentView.findViewById(R.id.btn_acct);
        btnScan = (Button) fragmentView.findViewById(R.id.btn_scan);
        btnSearch = (Button) fragmentView.findViewById(R.id.btn_search);

        acctContainer = (LinearLayout) fragmentView.findViewById(R.id.acctContainer);
        acctText = (EditText) fragmentView.findViewById(R.id.acct_text);
        btnContinue = (Button) fragmentView.findViewById(R.id.btn_continue);

        searchContainer= (LinearLayout) fragmentView.findViewById(R.id.searchContainer);
        searchLastNameContainer =  (LinearLayout) fragmentView.findViewById(R.id.searchLastNameContainer);
        listContainer = (LinearLayout) fragmentView.findViewById(R.id.listContainer);
        searchContainer= (LinearLayout) fragmentView.findViewById(R.id.searchContainer);
        searchText = (EditText) fragmentView.findViewById(R.id.search_text);
        btnContinueSearch = (Button) fragmentView.findViewById(R.id.btnContinueSearch);
        resultCount = (TextView) fragmentView.findViewById(R.id.resultCount);
        rsaiList = (RecyclerView) fragmentView.findViewById(R.id.rsaiList);

        btnAcct.setOnClickListener(this);
        btnScan.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        btnContinueSearch.setOnClickListener(this);
        btnAcct.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnScan.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnSearch.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnContinue.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnContinueSearch.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }
    /**
     * Buttons are told apart by reference equality with the fields set in findViews.
     */
    @Override
    public void onClick(View view) {
        if (view == btnAcct) {
            // Swaps the option menu for the account panel, then focuses the field and asks for the
            // soft keyboard so typing can start at once.
            optionContainer.setVisibility(View.GONE);
            acctContainer.setVisibility(View.VISIBLE);
            acctText.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(acctText, InputMethodManager.SHOW_IMPLICIT);
        } else if (view == btnScan) {
            // The scanner activity's result comes back through onActivityResult below.
            IntentIntegrator.forSupportFragment(RSAIFragment.this).initiateScan();
        } else if (view == btnSearch) {
            optionContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            searchText.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        } else if (view == btnContinue) {
            // Only emptiness is checked here, so any non-empty text is sent as an account ("A")
            // redemption.
            if(!acctText.getText().toString().equals("")) {
                processAccount(acctText.getText().toString(), "A");
            } else {
                Toast.makeText(getActivity(), "Please enter valid RSAI Acct #.", Toast.LENGTH_SHORT).show();
            }
        } else if(view == btnContinueSearch) {
            searchUser();
        }
    }

    /**
     * Sends the typed last name to the search endpoint. Matches are shown as tappable rows; an
     * empty field only shows a toast and makes no request.
     */
    public void searchUser() {
        Log.d("SEARCH", "USER");
        if(!searchText.getText().toString().equals("")) {
            progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Searching  Account...");
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", pref.getUserId());
            params.put("user_token", pref.getUserToken());
            params.put("merchant_id", pref.getMerchantID());
            params.put("reseller_id", pref.getResellerID());
            params.put("search", searchText.getText().toString());
            Log.d("RESELLER", pref.getResellerID());
            NetworkUtils.sendVolleyPostRequest(TcaAPI.searchpass, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    Log.d("RESULT", result);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        if (status.equals("1")) {
                            // Reads "data" as text and parses it into its own object before
                            // reading total and passes.
                            JSONObject data = new JSONObject(jsonObject.getString("data"));
                            String total = data.getString("total");
                            // total must be an integer string; any other value throws
                            // NumberFormatException, which the catch below turns into the generic
                            // toast. For total "3", the search panel hides, the list panel shows
                            // and the text reads "3 results found.".
                            if (Integer.parseInt(total) > 0) {
                                searchLastNameContainer.setVisibility(View.GONE);
                                listContainer.setVisibility(View.VISIBLE);
                                // The count shown comes from the server's total, not from the
                                // length of the passes array.
                                resultCount.setText(total + " results found.");
                                JSONArray passArray = data.getJSONArray("passes");
                                // Each entry in passes becomes a Pass holding parent and child
                                // names and the barcode, and is appended to passList.
                                for (int i = 0; i < passArray.length(); i++) {
                                    JSONObject pass_info = (JSONObject) passArray.get(i);
                                    Pass pass = new Pass();
                                    pass.setParentFirst(pass_info.getString("parent_first"));
                                    pass.setParentLast(pass_info.getString("parent_last"));
                                    pass.setChildFirst(pass_info.getString("child_first"));
                                    pass.setChildLast(pass_info.getString("child_last"));
                                    pass.setBarCode(pass_info.getString("barcode"));
                                    passList.add(pass);
                                }
                                passAdapter.notifyDataSetChanged();
                            } else {
                                AndroidUtils.showToast(getActivity(), "No records found.");
                            }
                        } else if (status.equals("0")) {
                            String message = jsonObject.getString("message");
                            AndroidUtils.showAlertDialog(getActivity(), message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidUtils.showToast(getActivity(), "Something went wrong!! Please try again !!");
                    }
                }

                @Override
                public void onError(String result) {
                    // The error toast shows only while the loading dialog is still up; if the
                    // dialog is already gone, nothing is shown.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AndroidUtils.showToast(getActivity(), result);
                    }
                }
            }, getActivity(), params);
        } else {
            Toast.makeText(getActivity(), "Please enter valid last name.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one digit to the end of the account text; for example, "12" with 3 becomes "123".
     */
    private void append(int number) {
        acctText.setText(acctText.getText().toString()+number);
    }
    /**
     * Deletes the last character, so "123" becomes "12"; an empty field is left as it is.
     */
    private void backButtonPress() {
        if(acctText.getText().toString().length() > 0) {
            String str = acctText.getText().toString();
            str = str.substring(0, str.length() - 1);
            acctText.setText(str);
        }
    }

    /**
     * Redeems a pass by value. The same pin fills pass, payment_reference and card_number, and the
     * request is sent as a zero-amount "Coupon" payment with no tip or tax.
     */
    public void processAccount(String pin, String type) { // A = RSAI Account #  L = Last Name
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Verifying Account #...");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("merchant_id", pref.getMerchantID());
        params.put("reseller_id",  pref.getResellerID());
        params.put("pass", pin);
        params.put("product_id", productID);
        params.put("product_price", productPrice);
        params.put("signature_file", "");
        params.put("tip", "0.0");
        params.put("tax_data", "[]");
        params.put("tax", "0.0");
        params.put("payment_checkout_type", "O");
        params.put("payment_mode", "P");
        params.put("nca", "0.0");
        params.put("amount", "0");
        params.put("total", "0");
        // The device serial is sent only when the manufacturer is "PAX"; otherwise sn is empty.
        if(AndroidUtils.getDeviceManufacturer().equals("PAX"))
            params.put("sn", Build.SERIAL);
        else
            params.put("sn", "");
        params.put("user_name", "");
        params.put("payment_reference", pin);
        params.put("txn_id", "");
        params.put("payment_batchid", "");
        params.put("card_number", pin);
        params.put("card_type", "O");
        params.put("payment_method", "Coupon");
        // The device model picks a one-letter terminal code: A920 gives A, E500 gives E, A80 gives
        // 8, E800 gives I, and any other model gives M.
        if(AndroidUtils.getDeviceModel().equals("A920"))
            params.put("terminal_type", "A");
        else if(AndroidUtils.getDeviceModel().equals("E500"))
            params.put("terminal_type", "E");
        else if(AndroidUtils.getDeviceModel().equals("A80"))
            params.put("terminal_type", "8");
        else if(AndroidUtils.getDeviceModel().equals("E800"))
            params.put("terminal_type", "I");
        else
            params.put("terminal_type", "M");
        params.put("tip_adjustment_enabled", "N");
        params.put("status", "S");

        NetworkUtils.sendVolleyPostRequest(TcaAPI.validatepass, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("PIN", result);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if(status.equals("1")) {
                        AndroidUtils.showAlertDialog(getActivity(), "Pass redeemed sucessfully.");
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // type only decides which field's keyboard is hidden; any value other than
                        // "A" hides the search field's keyboard.
                        if(type.equals("A")) {
                            imm.hideSoftInputFromWindow(acctText.getWindowToken(), 0);
                        } else {
                            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                        }
                        // The dialog closes only on success. On status "0" it stays open, so the
                        // user can read the message and try again.
                        getDialog().dismiss();
                    } else if(status.equals("0")) {
                        String message = jsonObject.getString("message");
                        AndroidUtils.showAlertDialog(getActivity(), message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.showToast(getActivity(), "Something went wrong!! Please try again !!");
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(getActivity(), result);
                }
            }
        }, getActivity(), params);
    }

    /**
     * parseActivityResult returns null for requests that did not come from the scanner, and those
     * go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled or left without a result.
            if (result.getContents() == null) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                optionContainer.setVisibility(View.GONE);
                acctContainer.setVisibility(View.VISIBLE);
                // The scanned value is placed in the account panel but not submitted; the user
                // still presses Continue, which runs the normal account check.
                acctText.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Each search result row holds one button. Tapping it redeems that row's pass by its barcode
     * with type "L", which later hides the search field's keyboard.
     */
    public class PassHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Button btnUser;
        public PassHolder(View itemView, List<Pass> list) {
            super(itemView);
            itemView.setOnClickListener(this);
            btnUser = (Button) itemView.findViewById(R.id.btnUser);
            btnUser.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            btnUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition indexes passList directly; this works because the adapter
                    // was built on that same list.
                    Log.d("BARCODE", passList.get(getAdapterPosition()).getBarCode());
                    processAccount(passList.get(getAdapterPosition()).getBarCode(), "L");
                }
            });
        }

        @Override
        public void onClick(View v) {

        }

        public void bind(Context context, List<Pass> list) {

        }
    }

    /**
     * Renders itemList, which in this fragment is passList itself, so the rows follow whatever
     * searchUser adds to that list.
     */
    public class PassAdapter extends RecyclerView.Adapter<PassHolder> {

        private ArrayList<Pass> itemList;
        private Context context;
        public String type;

        public PassAdapter(Context context, ArrayList<Pass> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public PassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rsai_search_item, parent, false);
            return new PassHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(PassHolder holder, int position) {
            // The button label is the parent's name as "Last, First"; for example, last "Smith"
            // and first "Ann" give "Smith, Ann".
            holder.btnUser.setText(itemList.get(position).getParentLast() + ", " + itemList.get(position).getParentFirst());
            holder.bind(context, itemList);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }
}
