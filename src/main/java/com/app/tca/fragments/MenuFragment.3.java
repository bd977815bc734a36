package com.app.tca.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.Inventory;
import com.app.tca.models.Order;
import com.app.tca.models.PrinterSettings;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {

    /**
     * This field is static, so every instance of this fragment shares one cart.
     */
    public static ArrayList<Inventory> cartList;
    private ImageView btn_down1;
    Context context;
    FrameLayout cart;
    Spinner saveOrderSpinner;
    View fragmentView;
    AppCompatActivity currentActivity;
    MyPreference pref;
    int salepadFlag;
    KProgressHUD progressDialog;
    PopupMenu popup;
    boolean shouldExecuteOnResume;
    private RelativeLayout confirmCashGiven;
    private TabLayout tabLayout;
    double amount_val = 0.0;
    double amount_val_keypad = 0.0;
    int splitLayoutFlag = 0;
    private String currentReferenceNumber = "";
    private int changeGiveLayout = 0;
    private Handler handler;
    private Runnable runnable;
    private boolean taxExempt = false;
    private boolean bypassNCA = false;
    ArrayAdapter savedOrderAdapter;

    List<String> saveOrderSpinnerList = new ArrayList<>();
    List<Order> savedOrderList = new ArrayList<>();
    int savedOrderID = 0;
    public Menu menu;
    LinearLayout menuOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_menu, container, false);

        // This lets the fragment add options items. The menu field that btnCashGiven uses belongs
        // to this options menu.
        setHasOptionsMenu(true);
        shouldExecuteOnResume = false;

        return fragmentView;

    }

    /**
     * Closes the cash-given view and restores the toolbar. splitLayoutFlag 0 gives the normal sale
     * bar with the drawer indicator. Any other value gives the split bar, with up disabled and
     * close shown. The menu field must already be set before this runs.
     */
    public void btnCashGiven() {
        confirmCashGiven.setVisibility(View.GONE);
        changeGiveLayout = 0;
        if (splitLayoutFlag == 0) {
            currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
            currentActivity.getSupportActionBar().setHomeButtonEnabled(true);

            MenuItem menuItem = menu.findItem(R.id.action_salepad);
            MainActivity.heading.setPadding(0, 0, 0, 0);
            menuItem.setVisible(true);
            menu.findItem(R.id.action_close).setVisible(false);
            // The icon shows the view that a tap switches to: salepad while inventories are on
            // screen, inventories while the keypad is.
            if (salepadFlag == 0) {
                menuItem.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                MainActivity.heading.setText("Sale - Inventories");
                if (AndroidUtils.isTablet(context))
                    menuOverlay.setVisibility(View.GONE);
            } else {
                menuItem.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                MainActivity.heading.setText("Sale - Keypad");
            }
        } else {
            currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
            currentActivity.getSupportActionBar().setHomeButtonEnabled(false);

            MenuItem menuItem = menu.findItem(R.id.action_salepad);
            MainActivity.heading.setPadding(40, 0, 0, 0);
            menuItem.setVisible(false);
            menu.findItem(R.id.action_close).setVisible(true);

            MainActivity.heading.setText("Split");
        }
        // The stored change amount goes back to 0 once the cash has been confirmed.
        pref.setChangeAmount(0.0F);
    }

    public void openDrawer() {
        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {
                // POSLinkCashDrawer opens the drawer on a new thread, so the UI thread does not
                // wait for it.
                POSLinkCashDrawer.getInstance(context).open();
            }
        };

        new Thread(runnable).start();
    }

    public void cartPopup(final ImageView btn_down, final String source) {
        popup = new PopupMenu(currentActivity, btn_down);
        popup.getMenuInflater().inflate(R.menu.cart, popup.getMenu());
        // Clear is hidden only when the popup is anchored on btn_down1.
        if (btn_down == btn_down1) {
            popup.getMenu().findItem(R.id.action_clear).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_clear).setVisible(true);
        }
        // The title names the action a tap will take, so it reads the opposite of the current
        // state.
        if (taxExempt) {
            popup.getMenu().findItem(R.id.action_tax).setTitle("Apply Tax");
        } else {
            popup.getMenu().findItem(R.id.action_tax).setTitle("Tax Exempt");
        }
        // The bypass item is shown only when NCA and bypass are both enabled and the active
        // checkout is "C". In every other case it is hidden.
        if (pref.getNCAEnabled()) {
            if (pref.getBypassNCAEnabled()) {
                String checkoutTab;
                if (pref.getSingleCheckout()) {
                    checkoutTab = pref.getDefaultCheckout();
                } else {
                    // With several checkouts, the tag of the selected tab names the checkout, so
                    // every tab must carry a non-null tag.
                    checkoutTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString();
                }
                if (checkoutTab.equals("C")) {
                    if (bypassNCA)
                        popup.getMenu().findItem(R.id.action_bypass).setTitle("Apply Fee");
                    else
                        popup.getMenu().findItem(R.id.action_bypass).setTitle("Bypass Fee");
                    popup.getMenu().findItem(R.id.action_bypass).setVisible(true);
                } else {
                    popup.getMenu().findItem(R.id.action_bypass).setVisible(false);
                }
            } else {
                popup.getMenu().findItem(R.id.action_bypass).setVisible(false);
            }
        } else {
            popup.getMenu().findItem(R.id.action_bypass).setVisible(false);
        }
        if (pref.getTaxEnabled()) {
            popup.getMenu().findItem(R.id.action_tax).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_tax).setVisible(false);
        }
        // Suspend and resume are offered only when the popup comes from source "I".
        if (source.equals("I")) {
            popup.getMenu().findItem(R.id.action_suspend).setVisible(true);
            popup.getMenu().findItem(R.id.action_resume).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_suspend).setVisible(false);
            popup.getMenu().findItem(R.id.action_resume).setVisible(false);
        }
        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            popup.getMenu().findItem(R.id.action_print).setVisible(true);
        } else {
            // On devices other than PAX, the print item depends on printer 0 being configured. Its
            // visibility is set from a background thread, and the popup may already be open when
            // that happens.
            final PrinterSettings settings = new PrinterSettingManager(context).getPrinterSettings(0);
            if (settings != null) {
                // Check the printer status off the UI thread and show the print item only when it is online
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StarIOPort port = null;
                        try {
                            // The port open waits up to 10000 ms. If it fails, the print item
                            // keeps whatever visibility the menu resource gives it.
                            port = StarIOPort.getPort(settings.getPortName(), settings.getPortSettings(), 10000, context);
                            StarPrinterStatus status = port.retreiveStatus();

                            if (!status.offline) {
                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        popup.getMenu().findItem(R.id.action_print).setVisible(true);
                                    }
                                });
                            } else {
                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        popup.getMenu().findItem(R.id.action_print).setVisible(false);
                                    }
                                });
                            }
                        } catch (StarIOPortException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                Log.d("PRINTER", "RELEASE");
                                // The port is released in finally, so it is freed whether the
                                // status read succeeds or throws.
                                StarIOPort.releasePort(port);
                            } catch (StarIOPortException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else {
                popup.getMenu().findItem(R.id.action_print).setVisible(false);
            }
        }
        // The drawer item is shown only on the three PAX models named here.
        if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800") || AndroidUtils.getDeviceName().equals("PAX E700")) {
            popup.getMenu().findItem(R.id.action_drawer).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_drawer).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_split:
                        // Split needs a positive combined total. For example, 10.0 + 2.5 stores
                        // 12.5 as a float. A total of 0 shows an alert instead.
                        if (amount_val + amount_val_keypad > 0) {
                            pref.setSplitTotalAmount((float) (amount_val + amount_val_keypad));
                            openSplitBill();
                        } else {
                            AndroidUtils.showAlertDialog(currentActivity, "Amount must be greater than zero.");
                        }
                        return true;
                    case R.id.action_clear:
                        clearCart();
                        return true;
                    case R.id.action_print:
                        printTicket(source);
                        return true;
                    case R.id.action_tax:
                        // Each toggle flips its flag and then recalculates tax and NCA before the
                        // layout is refreshed, so the totals match the new state.
                        if (taxExempt) {
                            taxExempt = false;
                            calculateTaxAndNCA();
                            fixLayout();
                        } else {
                            taxExempt = true;
                            calculateTaxAndNCA();
                            fixLayout();
                        }
                        return true;
                    case R.id.action_bypass:
                        if (bypassNCA) {
                            bypassNCA = false;
                            calculateTaxAndNCA();
                            fixLayout();
                        } else {
                            bypassNCA = true;
                            calculateTaxAndNCA();
                            fixLayout();
                        }
                        return true;
                    case R.id.action_drawer:
                        openDrawer();
                        return true;
                    case R.id.action_suspend:
                        suspendOrder();
                        return true;
                    case R.id.action_resume:
                        resumeOrders();
                        return true;
                    default:
                        return true;
                }
            }
        });
        if (AndroidUtils.isTablet(context)) {
            popup.show();
        } else {
            popup.show();
        }
    }

    boolean suspendFlag = false;

    public void suspendOrder() {
        if (cartList.size() == 0) {
            AndroidUtils.showAlertDialog(currentActivity, "Please add items in the cart first.");
        } else {
            progressDialog = AndroidUtils.showLoadingDialog(currentActivity, "Suspending Order...");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", pref.getUserId());
            params.put("user_token", pref.getUserToken());
            // The totals are sent as Java's text form of a double. For example, 12.5 becomes
            // "12.5".
            params.put("cart_price", "" + amount_val);
            params.put("keypad_price", "" + amount_val_keypad);

            params.put("orderinfo", AndroidUtils.processProductOrder(cartList));
            params.put("merchant_id", pref.getMerchantID());

            // 0 means no order was resumed, and the request goes without saved_order_id. After a
            // resume, the id of that order is sent with the cart.
            if(savedOrderID!=0) {
                params.put("saved_order_id", "" + savedOrderID);
            }

            NetworkUtils.sendVolleyPostRequest(TcaAPI.saveorder, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String response) {
                    // This is set on any successful HTTP response, even when status is not "1".
                    suspendFlag = true;
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("RESULT", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("1")) {
                            AndroidUtils.showAlertDialog(context, "Order suspended successully.");
                            // The server's reference is kept as currentReferenceNumber before the
                            // ticket is printed and the cart is cleared.
                            currentReferenceNumber = jsonObject.getString("reference");
                            printTicket("I");
                            clearCart();
                        } else if (jsonObject.getString("status").equals("0") && jsonObject.has("auth")) {
                            if (jsonObject.getString("auth").equals("F")) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session", "1");
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    AndroidUtils.showToast(context, error);
                }
            }, currentActivity, params);
        }
    }

    public void resumeOrders() {
        final Dialog dialog = new Dialog(currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_suspended_orders);

        LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.layout_root);
        TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);

        saveOrderSpinner = (Spinner) dialog.findViewById(R.id.modifierGroup);

        Button btnLoadModifier = (Button) dialog.findViewById(R.id.btnLoadModifier);

        Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);

        // The adapter wraps the shared saveOrderSpinnerList field, so the later changes made by
        // deleteOrder show up after notifyDataSetChanged.
        savedOrderAdapter = new ArrayAdapter<String>(currentActivity, R.layout.dropdown_item, saveOrderSpinnerList);
        savedOrderAdapter.setDropDownViewResource(R.layout.dropdown_items);
        saveOrderSpinner.setAdapter(savedOrderAdapter);

        // Color.parseColor throws IllegalArgumentException if a stored colour string is not in a
        // form it accepts.
        btnLoadModifier.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
        btnDelete.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

        layout_root.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

        // Spinner position 0 is a placeholder, so saved orders are offset by one
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveOrderSpinner.getSelectedItemPosition() >= 1) {
                    deleteOrder(savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1).getOrderID(), saveOrderSpinner.getSelectedItemPosition());
                } else {
                    AndroidUtils.showAlertDialog(currentActivity, "Please select order.");
                }
            }
        });

        btnLoadModifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLICK FGA", "" + saveOrderSpinner.getSelectedItemPosition());
                if (saveOrderSpinner.getSelectedItemPosition() >= 1) {
                    // The cart is cleared before the saved order is loaded, so the resumed order
                    // is not merged with items already in the cart.
                    clearCart();
                    processSavedOrder(savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1));
                    // Once savedOrderID is non-zero, the next suspendOrder sends saved_order_id
                    // with the cart. getOrderID must hold a plain integer string, or parseInt
                    // throws NumberFormatException.
                    savedOrderID = Integer.parseInt(savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1).getOrderID());
                    currentReferenceNumber = savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1).getOrderNumber();
                    dialog.cancel();
                } else {
                    AndroidUtils.showAlertDialog(currentActivity, "Please select order.");
                }
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog width comes from a dimension resource, and the height wraps its content.
        lp.width = (int) getResources().getDimension(R.dimen.modifier_dialog_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.show();

        // This is called after show(), so the dialog is already on screen while it runs.
        fetchSavedOrder();
    }

    /**
     * Removes one saved order on the server. position is the spinner position, not the index in
     * savedOrderList. Both lists are trimmed only when the server answers status "1"; any other
     * answer leaves them unchanged.
     */
    public void deleteOrder(final String savedOrderID, final int position) {
        progressDialog = AndroidUtils.showLoadingDialog(currentActivity, "Removing Order...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("saved_order_id", savedOrderID);
        Log.d("SAVED ORDER", saveOrderSpinnerList.get(position) + " " + savedOrderID);

        NetworkUtils.sendVolleyPostRequest(TcaAPI.deleteorder, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("RESULT", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("1")) {
                        AndroidUtils.showAlertDialog(currentActivity, jsonObject.getString("message"));
                        // The spinner list has a placeholder at 0, so the same order sits at
                        // position in saveOrderSpinnerList and at position - 1 in savedOrderList.
                        // Removing from both keeps them aligned. For example, spinner position 2
                        // removes savedOrderList index 1.
                        saveOrderSpinnerList.remove(position);
                        savedOrderList.remove(position - 1);
                        savedOrderAdapter.notifyDataSetChanged();
                    } else if (jsonObject.getString("status").equals("0") && jsonObject.has("auth")) {
                        if (jsonObject.getString("auth").equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session", "1");
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                AndroidUtils.showToast(context, error);
            }
        }, currentActivity, params);
    }

}
