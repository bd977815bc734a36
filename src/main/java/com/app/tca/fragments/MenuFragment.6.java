package com.app.tca.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.models.Payment;
import com.app.tca.models.Tax;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sale screen that loads categories and products, keeps the cart, and switches between inventory
 * and keypad modes. cartList is static, so every instance shares one cart and it outlives a
 * recreated fragment.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {
    public TextView emptyMessage;
    Context context;
    MyPreference pref;
    public static ArrayList<Inventory> cartList;
    private ArrayList<Category> categoryList;
    private ArrayList<Inventory> itemList;
    private CategoryAdapter categoryAdapter;
    private ItemAdapter itemAdapter;
    private SplitAdapter splitAdapter;
    private OrderItemAdapter orderItemAdapter;
    String amount = "";
    AppCompatActivity currentActivity;
    LinearLayout rightSalepad;
    LinearLayout rightMenu;
    double amount_val = 0.00;
    private EditText paymentAmountEditText;
    RelativeLayout cartInfo;
    RelativeLayout btnCart;
    int salePadUse = 0, inventoryUse = 0, salepadFlag;
    private LinearLayout cartLayout;
    List<Payment> splitPayment = new ArrayList<>();
    private TabLayout tabLayout;
    FragmentManager fm;
    ProductDetailsFragment productDetailsFragment;
    KProgressHUD progressDialog;
    ArrayList<Tax> taxList = new ArrayList<>();
    private boolean taxExempt = false;
    EndlessScrollView endlessScrollView;
    private FrameLayout frameLayout;
    private View partition;
    Button btn_checkout;
    public Menu menu;
    String from = "";
    private int lastSelectedPosition = -1;
    LinearLayout menuOverlay;
    boolean shouldExecuteOnResume;

    /**
     * Keeps only categories whose product_count is above zero. Products load only when the
     * returned category array is non-empty; an empty array leaves both lists as they were.
     */
    public void loadCategories() {
        // Cleared before the request, so the list stays empty until a successful response arrives.
        categoryList.clear();
        progressDialog = AndroidUtils.showLoadingDialog(currentActivity,"Fetching Categories...");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        params.put("merchant_id", pref.getMerchantID());
        NetworkUtils.sendVolleyPostRequest(TcaAPI.getcategory, new NetworkUtils.VolleyCallbackString() {

            @Override
            public void onSuccess(String result) {

                try {
                    if (progressDialog!=null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("RESULT",result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status "1" is success. Status "0" with auth "F" sends the user to
                    // LoginActivity with session "1". Any other status is ignored.
                    if (jsonObject.getString("status").equals("1")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("category_data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = (JSONObject) jsonArray.get(i);
                                // product_count is parsed as an int. A non-numeric value throws,
                                // and the outer catch drops the rest of the response.
                                if (Integer.parseInt(temp.getString("product_count")) > 0) {
                                    Category category = new Category();
                                    category.setCategoryName(temp.getString("category_name"));
                                    category.setCategoryID(temp.getString("category_id"));
                                    category.setCategoryEdit("N");
                                    category.setCategoryProducts(temp.getString("product_count"));
                                    categoryList.add(category);
                                }
                            }
                            // Notified before loadProducts so the category list is drawn even if
                            // the product request fails.
                            categoryAdapter.notifyDataSetChanged();

                            // -1 means no category was picked. The empty id makes loadProducts
                            // leave out category_id and fetch every product.
                            if (lastSelectedPosition==-1) {
                                loadProducts("");
                            } else {
                                loadProducts(categoryList.get(lastSelectedPosition).getCategoryID());
                            }

                        }
                    } else {
                        if (jsonObject.getString("status").equals("0") && jsonObject.has("auth") && jsonObject.getString("auth").equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session","1");
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AndroidUtils.showToast(context,message);
            }
        }, currentActivity, params);
    }

    /**
     * An empty category_id leaves the parameter out of the request. itemList is cleared before the
     * request, so it stays empty while the request is pending.
     */
    public void loadProducts(String category_id) {
        progressDialog = AndroidUtils.showLoadingDialog(currentActivity,"Fetching Products...");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        if (!category_id.equals("")) {
            params.put("category_id", category_id);
        }
        params.put("merchant_id", pref.getMerchantID());
        itemList.clear();
        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchproducts, new NetworkUtils.VolleyCallbackString() {


            @Override
            public void onSuccess(String result) {

                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("RESULT",result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("1")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("product_list");
                        if (jsonArray.length() > 0) {
                            emptyMessage.setVisibility(View.GONE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = (JSONObject) jsonArray.get(i);
                                Inventory inventory = new Inventory();
                                inventory.setInventoryID(temp.getString("product_id"));
                                inventory.setInventoryName(temp.getString("product_name"));
                                inventory.setInventoryImage(temp.getString("product_image"));
                                // The price is stored both as the raw string and as a double. A
                                // non-numeric price throws and stops the parse at that item.
                                inventory.setInventoryPrice(temp.getString("product_price"));
                                inventory.setModifierCount(Integer.parseInt(temp.getString("modifiers")));
                                inventory.setProductTotalPrice(Double.parseDouble(temp.getString("product_price")));
                                // Only the exact value "Y" sets the flag; any other value clears
                                // it.
                                if (temp.getString("product_rsai").equals("Y")) {
                                    inventory.setProductAsPass(true);
                                } else {
                                    inventory.setProductAsPass(false);
                                }
                                // Products with no modifiers get an empty list up front. Products
                                // with modifiers keep whatever Inventory holds by default.
                                if (inventory.getModifierCount()==0) {
                                    inventory.setModifiers(new ArrayList<>());
                                }
                                itemList.add(inventory);
                            }
                            itemAdapter.notifyDataSetChanged();
                        } else {
                            emptyMessage.setVisibility(View.VISIBLE);
                            itemAdapter.notifyDataSetChanged();
                        }
                        // Runs for both the empty and the non-empty result, so the layout is
                        // recomputed for the new content.
                        fixLayout();
                    } else {
                        if (jsonObject.getString("status").equals("0") && jsonObject.has("auth") && jsonObject.getString("auth").equals("F")) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("session","1");
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onError(String message) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AndroidUtils.showToast(context,message);
            }
        }, currentActivity, params);
    }

    /**
     * Fits the tax scroll view and the bottom margin of frameLayout to the device. The height cap
     * is 90dp on tablets and 70dp on other devices. The cap applies only when taxes exist, the
     * sale is not tax exempt, and the view is taller than the cap; every other case falls through
     * to the wrap-content shrink methods.
     */
    public void fixLayout() {

        if(AndroidUtils.isTablet(context)) {
            if (taxList.size() >= 1) {
                if (taxExempt == false) {
                    // At a density of 2.0, 90dp is 180 px. A taller view is clamped to exactly
                    // that height.
                    int maxHeight = (int) AndroidUtils.convertDpToPixel(90, context); // Max Height
                    if (getHeightOfView(endlessScrollView) > maxHeight) {
                        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) endlessScrollView.getLayoutParams();
                        params.height = (int) AndroidUtils.convertDpToPixel(90, context);
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        endlessScrollView.setLayoutParams(params);
                        endlessScrollView.requestLayout();
                        // The screen position is read only for the log line below.
                        int[] position = new int[2];
                        partition.getLocationOnScreen(position);
                        if (pref.getSingleCheckout()) {
                            // The tab layout height is added only when single checkout is off,
                            // because its height is counted toward the margin only in that case.
                            // The 130 here and the 120 on the phone path are dp values converted
                            // to pixels.
                            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + AndroidUtils.convertToPX(context, 130));
                        } else {
                            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(tabLayout) + AndroidUtils.convertToPX(context, 130));
                        }
                        frameLayout.requestLayout();
                        Log.d("POSITION1", position[0] + " " + position[1] + " " + AndroidUtils.getScreenHeight() + " " + (AndroidUtils.getScreenHeight() - position[1]));
                    } else {
                        shrinkTaxExemptE500();
                    }
                } else {
                    shrinkTaxExemptE500();
                }
            } else {
                shrinkTaxExemptE500();
            }
        }
        else
        {
            if (taxList.size() >= 1) {
                if (taxExempt == false) {
                    int maxHeight = (int) AndroidUtils.convertDpToPixel(70, context); // Max Height
                    if (getHeightOfView(endlessScrollView) > maxHeight) {
                        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) endlessScrollView.getLayoutParams();
                        params.height = (int) AndroidUtils.convertDpToPixel(70, context);
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        endlessScrollView.setLayoutParams(params);
                        endlessScrollView.requestLayout();
                        int[] position = new int[2];
                        partition.getLocationOnScreen(position);
                        if (pref.getSingleCheckout()) {
                            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + AndroidUtils.convertToPX(context, 120));
                        } else {
                            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(tabLayout) + AndroidUtils.convertToPX(context, 120));
                        }
                        frameLayout.requestLayout();
                        Log.d("POSITION3", position[0] + " " + position[1] + " " + AndroidUtils.getScreenHeight() + " " + (AndroidUtils.getScreenHeight() - position[1]));
                    } else {
                        shrinkTaxExemptA920();
                    }
                } else {
                    Log.d("TAX", "EXEMPT");
                    shrinkTaxExemptA920();
                }
            } else {
                shrinkTaxExemptA920();
            }
        }
        // Set on every call, whichever branch ran.
        shouldExecuteOnResume = true;
    }

    /**
     * Tablet shrink: the scroll view wraps its content. The final bottom margin comes from the
     * second setMargins call, which adds the checkout button, the tab layout when single checkout
     * is off, and the scroll view height.
     */
    public void shrinkTaxExemptE500() {
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) endlessScrollView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        endlessScrollView.setLayoutParams(params);
        endlessScrollView.requestLayout();
        int[] position = new int[2];
        partition.getLocationOnScreen(position);
        setMargins(frameLayout, 0, 0, 0, AndroidUtils.getScreenHeight() - position[1]);
        if (pref.getSingleCheckout()) {
            // The extra 30 is in raw pixels; it is not converted from dp.
            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(endlessScrollView) + 30);
        } else {
            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(tabLayout) + getHeightOfView(endlessScrollView) + 30);
        }
        frameLayout.requestLayout();
        Log.d("POSITION2", position[0] + " " + position[1] + " " + AndroidUtils.getScreenHeight() + " " + (AndroidUtils.getScreenHeight() - position[1]));
    }

    /**
     * Same as shrinkTaxExemptE500, except the margin also counts btnCart and is set with a single
     * setMargins call.
     */
    public void shrinkTaxExemptA920() {
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) endlessScrollView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        endlessScrollView.setLayoutParams(params);
        endlessScrollView.requestLayout();
        int[] position = new int[2];
        partition.getLocationOnScreen(position);
        if (pref.getSingleCheckout()) {
            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(endlessScrollView) + getHeightOfView(btnCart) + 30);
        } else {
            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(tabLayout) + getHeightOfView(endlessScrollView) + getHeightOfView(btnCart) + 30);
        }
        Log.d("POSITION4", position[0] + " " + position[1] + " " + AndroidUtils.getScreenHeight() + " " + (AndroidUtils.getScreenHeight() - position[1]) + " " + getHeightOfView(btn_checkout) + " " + getHeightOfView(tabLayout) + " " + getHeightOfView(endlessScrollView) + " " + getHeightOfView(btnCart));
        frameLayout.requestLayout();
    }

    /**
     * Animates the height from its current pixel value to targetHeight. The view is made visible
     * first so the per-frame height changes are drawn.
     */
    public void expand(final View v, int duration, int targetHeight) {

        int prevHeight  = v.getHeight();
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the layout height directly and requests a new layout pass.
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Unlike expand, this never changes visibility. The view stays visible at targetHeight, even
     * when that is 0. Any exception is printed and the view is left as it is.
     */
    public void collapse(final View v, int duration, int targetHeight) {
        try {
            int prevHeight = v.getHeight();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    v.getLayoutParams().height = (int) animation.getAnimatedValue();
                    v.requestLayout();
                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(duration);
            valueAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Type "E" opens the dialog in edit mode and passes id as a cart position. Any other type
     * passes id as a product id. The target fragment lets the dialog call back into onChange.
     */
    public void showItemDialog(String type, String id) {

        fm = currentActivity.getSupportFragmentManager();
        productDetailsFragment = new ProductDetailsFragment();
        Bundle args = new Bundle();
        if (type.equals("E")) {
            args.putString("mode", "E");
            args.putString("cart_position",id);
        }
        else {
            Log.d("ID",id);
            args.putString("product_id",id);
        }
        productDetailsFragment.setArguments(args);
        productDetailsFragment.setTargetFragment(this, 0);
        productDetailsFragment.show(fm, "ProductDetailsFragment");
    }

    /**
     * Called after the product dialog changes the cart. A pending keypad amount is discarded
     * first, so a keypad total and inventory items are never combined.
     */
    @Override
    public void onChange() {
        Log.d("TEST","TEST");
        if (salePadUse==1) {
            amount_val = 0.00;
            salePadUse = 0;
            amount = "";
        }
        inventoryUse = 1;
        paymentAmountEditText.requestFocus();
        // The cart amount is recalculated before tax and NCA, which keeps that order.
        calculateCartAmount();
        calculateTaxAndNCA();
        orderItemAdapter.notifyDataSetChanged();
        // The cart info view is hidden once the cart has items; nothing here shows it again.
        if (cartList.size()>0) {
            cartInfo.setVisibility(View.GONE);
        }
    }

    /**
     * If a split bill is still in progress with an amount due, the split view reopens and the rest
     * is skipped; the menu items keep their inflated visibility. Otherwise all split state in
     * preferences is reset and the split list is cleared.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        this.menu = menu;
        MenuItem menuItemSalepad = menu.findItem(R.id.action_salepad);
        MenuItem menuItemClose = menu.findItem(R.id.action_close);

        if (pref.getSplitCheck()==true && pref.getSplitDueAmount()>0) {
            openSplitBill();
        }
        else
        {
            pref.setCheckoutCount(0);
            pref.setSplitCheck(false);
            pref.setSplitTotalAmount(0);
            pref.setSplitCount(0);
            pref.setSplitDueAmount(0);
            pref.setSplitByAmount(0);
            pref.setSplitTransaction("");


            splitPayment.clear();
            splitAdapter.notifyDataSetChanged();




            // Coming from "R" with a change amount above zero shows only the close action, and the
            // layout is left untouched.
            if (from.equals("R"))
            {
                if (pref.getChangeAmount() > 0)
                {
                    menuItemSalepad.setVisible(false);
                    menuItemClose.setVisible(true);
                }
                else
                {
                    menuItemSalepad.setVisible(true);
                    menuItemClose.setVisible(false);


                    // When merchant inventory is on, a default home page of "I" opens the
                    // inventory view (salepadFlag 0); any other value opens the keypad
                    // (salepadFlag 1). When it is off, the keypad is forced and salepadFlag is not
                    // changed.
                    if (pref.getMerchantInventory())
                    {

                        if (pref.getDefaultHomePage().equals("I"))
                        {
                            rightSalepad.setVisibility(View.GONE);
                            menuOverlay.setVisibility(View.GONE);
                            rightMenu.setVisibility(View.VISIBLE);
                            salepadFlag = 0;
                            // cartLayout is toggled only on devices that are neither tablets nor
                            // either named device model. On those devices it keeps its current
                            // visibility.
                            if (!(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800"))) {
                                cartLayout.setVisibility(View.VISIBLE);
                            }

                            MainActivity.heading.setText("Sale - Inventory");
                            menuItemSalepad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                        }
                        else
                        {
                            rightSalepad.setVisibility(View.VISIBLE);
                            menuOverlay.setVisibility(View.VISIBLE);
                            rightMenu.setVisibility(View.GONE);
                            salepadFlag = 1;
                            MainActivity.heading.setText("Sale - Keypad");
                            if (!(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")))
                            {
                                cartLayout.setVisibility(View.GONE);
                            }
                            menuItemSalepad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));

                        }

                    }
                    else
                    {
                        // The empty icon is used because there is no inventory view to switch to.
                        menuItemSalepad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.empty));
                        rightSalepad.setVisibility(View.VISIBLE);
                        menuOverlay.setVisibility(View.VISIBLE);
                        rightMenu.setVisibility(View.GONE);
                        MainActivity.heading.setText("Sale - Keypad");
                        if (!(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")))
                        {
                            cartLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {
                // This branch repeats the layout choice made for "R" with no change due.
                menuItemSalepad.setVisible(true);
                menuItemClose.setVisible(false);



                if (pref.getMerchantInventory())
                {

                    if (pref.getDefaultHomePage().equals("I"))
                    {
                        rightSalepad.setVisibility(View.GONE);
                        menuOverlay.setVisibility(View.GONE);
                        rightMenu.setVisibility(View.VISIBLE);
                        salepadFlag = 0;
                        if (!(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800"))) {
                            cartLayout.setVisibility(View.VISIBLE);
                        }

                        MainActivity.heading.setText("Sale - Inventory");
                        menuItemSalepad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                    }
                    else
                    {
                        rightSalepad.setVisibility(View.VISIBLE);
                        menuOverlay.setVisibility(View.VISIBLE);
                        rightMenu.setVisibility(View.GONE);
                        salepadFlag = 1;
                        MainActivity.heading.setText("Sale - Keypad");
                        if (!(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")))
                        {
                            cartLayout.setVisibility(View.GONE);
                        }
                        menuItemSalepad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));

                    }

                }
                else
                {
                    menuItemSalepad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.empty));
                    rightSalepad.setVisibility(View.VISIBLE);
                    menuOverlay.setVisibility(View.VISIBLE);
                    rightMenu.setVisibility(View.GONE);
                    MainActivity.heading.setText("Sale - Keypad");
                    if (!(AndroidUtils.isTablet(context) || AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")))
                    {
                        cartLayout.setVisibility(View.GONE);
                    }
                }

            }

        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
