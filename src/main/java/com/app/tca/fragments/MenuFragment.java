/*
 * Runs the sale screen of the point-of-sale app. It loads categories and products from the server
 * into grids, keeps a shared cart plus an amount typed on a keypad, and recomputes tax, the
 * non-cash adjustment fee (NCA) and the checkout total through calculateTaxAndNCA after every
 * change. Checkout goes from btnCheckout through an optional cash-given pad to fetchUserSettings,
 * which refreshes the stored settings and calls loadNextPage to start the next activity. Split
 * payments, suspended orders, receipt printing and the cash drawer are reached from the cart's
 * popup menu. Much of the state is kept in MyPreference, so split progress, the fee bypass and the
 * chosen checkout type survive leaving the screen and coming back.
 */
package com.app.tca.fragments;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.app.tca.R;
import com.app.tca.activities.AddTipActivity;
import com.app.tca.activities.DisclosureActivity;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ProductDetailsActivity;
import com.app.tca.activities.ReaderActivity;
import com.app.tca.activities.SignatureActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.app.tca.models.Order;
import com.app.tca.models.Payment;
import com.app.tca.models.PrinterSettings;
import com.app.tca.models.Tax;
import com.app.tca.services.BackgroundSyncTxn;
import com.app.tca.services.DeviceService;
import com.app.tca.services.SecondaryScreenService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.LogSetting;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both number pads, as the change listener of the product details
 * dialog and, after a suspended order is printed, as the print-complete listener; callback() has
 * an empty body, so that last role does nothing here.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {
    View fragmentView;
    Context context;
    FragmentManager fm;
    AppCompatActivity currentActivity;
    private RecyclerView itemRecyclerView;
    private ItemAdapter itemAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    EndlessScrollView endlessScrollView;
    private ArrayList<Inventory> itemList;
    private RecyclerView categoryRecyclerView;
    private CategoryAdapter categoryAdapter;
    private ArrayList<Category> categoryList;
    private RecyclerView orderItemsRecyclerView;
    private RecyclerView taxRecyclerView;
    private RecyclerView splitRecyclerView;

    private OrderItemAdapter orderItemAdapter;
    private TaxAdapter taxAdapter;
    private SplitAdapter splitAdapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager mLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private FrameLayout frameLayout;
    private AppBarLayout appBarLayout;
    private LinearLayout bottomLayout;
    RelativeLayout cashChargeSalePad;
    private RelativeLayout splitByCountLayout;
    private RelativeLayout splitByAmountLayout;
    private LinearLayout cartLayout;
    LinearLayout menuOverlay;
    private LinearLayout splitLayout;
    private TextView orderQuantity;
    private TextView orderPrice;
    private TextView dueAmount;
    private TextView paymentAmount;
    private TextView paymentCashAmount;
    private EditText paymentAmountEditText;
    private EditText cashAmount;
    private TextView changeAmount;
    private EditText splitByAmount;
    private TextView splitDetails;
    private TextView splitTotalAmount;
    private Spinner splitSpinner;

    public TextView emptyMessage;
    private TabLayout tabLayout;
    private LinearLayout marginLayout;
    Button btn_checkout;
    private Button btn_clear;
    RelativeLayout btnCart;
    private RelativeLayout confirmCashGiven;
    private Button btnClear;
    private ImageButton btnBack;
    private Button btnCcheckout;
    private Button btnCclear;
    private ImageButton btnCback;
    RelativeLayout normalMenu;
    LinearLayout rightMenu;

    private ImageView btn_down1;
    private ImageView btn_down;
    private Button btnCashgiven;

    LinearLayout rightSalepad;
    private Runnable runnable;
    private View partition;
    View view1, view2, view3, view4, view5, view6;
    private ImageView snapshot;
    /**
     * Public and static, so other classes can reach the cart without a fragment reference;
     * onViewCreated replaces it with a new empty list each time the view is built, and
     * orderItemAdapter is bound to that new list.
     */
    public static ArrayList<Inventory> cartList;
    private Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnC0, btnC1, btnC2, btnC3, btnC4, btnC5, btnC6, btnC7, btnC8, btnC9;
    RelativeLayout ncaContainer;
    ArrayAdapter savedOrderAdapter;
    /**
     * 0 while the inventory grid is the active page, 1 while the sale keypad is;
     * onCreateOptionsMenu sets it from the default home page, the sale pad menu item toggles it,
     * and closing the cash pad or change panel reads it to pick the heading and icon to restore.
     */
    int salepadFlag;
    /**
     * Digits typed on the sale keypad, read as cents: typing 1, 2, 5, 0 gives "1250", which append
     * turns into 12.50 in amount_val_keypad; an empty string means zero.
     */
    String amount = "";


    /**
     * Total of the cart lines from calculateCartAmount; amount_val_keypad below holds the keypad
     * amount in dollars, and the sale total everywhere is the sum of the two.
     */
    double amount_val = 0.00;
    double amount_val_keypad = 0.00;

    Payment payment;

    /**
     * Cents digits typed on the cash-given pad, handled like amount; amount_valc below is the same
     * value in dollars and is compared with the payment subtotal in btnCheckoutC.
     */
    String amountc = "";


    double amount_valc = 0.00;

    /**
     * Set to 1 by append when a keypad digit is typed; onChange then discards the keypad amount
     * and sets it back to 0, so adding a product through the details dialog drops an unfinished
     * keypad entry.
     */
    int salePadUse = 0;
    int inventoryUse = 0;
    double amountInventory_val = 0;

    /**
     * 1 while the cash, check or gift charge pad is visible; the close menu item reads it to close
     * that pad before anything else except the change panel.
     */
    private int cashChargeSalePadLayout = 0;
    int splitLayoutFlag = 0; //0->NORMAL 1->SPLIT
    /**
     * 0 while the compact cart panel is collapsed and 1 while expanded; openCloseCart flips it on
     * each tap of btnCart.
     */
    private int cartFlag = 0;

    /**
     * Reference of the order that was just suspended or resumed, printed on the ticket as
     * "Transaction #"; clearCart empties it.
     */
    private String currentReferenceNumber = "";
    /**
     * 1 while the change-due panel from a returning cash sale is visible; btnCashGiven sets it
     * back to 0.
     */
    private int changeGiveLayout = 0;

    RSAIFragment rsaiFragment;
    FragmentManager rsaiFragmentManager;
    TextView ncaLabel, ncaValue;

    MyPreference pref;
    //========== for split payment pad ======================
    List<Payment> splitPayment = new ArrayList<>();

    ArrayList<Tax> taxList = new ArrayList<>();
    /**
     * taxExempt hides the tax rows and adds no tax, applyNCA decides whether the fee is added, and
     * bypassNCA is the cashier's manual fee bypass from the cart menu; calculateTaxAndNCA
     * recomputes applyNCA from bypassNCA and the checkout type each time it runs.
     */
    private boolean taxExempt = false;
    private boolean applyNCA = true;
    private boolean bypassNCA = false;
    /**
     * Parallel arrays for the split spinner: position 0 is the placeholder with count 0, and
     * position n shows splitText[n] and splits into split[n] parts, so position 2 means three
     * parts; checkout treats a count of 0 as no count chosen.
     */
    Integer[] split = {0, 2, 3, 4, 5};
    String[] splitText = {"Select Any", "2", "3", "4", "5"};
    public Menu menu;

    /**
     * Value of the "from" extra on the hosting activity's intent; "R" together with a stored
     * change amount above zero opens the change-due panel on arrival.
     */
    String from = "";
    /**
     * True once the split amount field or spinner holds a usable value; set false when the typed
     * amount fails to parse, and checkout then refuses split-by-amount with "Please enter valid
     * amount."
     */
    boolean splitByAmountFlag = false;
    /**
     * Set when a suspend request succeeds so that the next printTicket registers this fragment as
     * print-complete listener; printTicket clears it again after use.
     */
    boolean suspendFlag = false;
    List<String> saveOrderSpinnerList = new ArrayList<>();
    Spinner saveOrderSpinner;
    List<Order> savedOrderList = new ArrayList<>();
    /**
     * Server id of the saved order the cart was resumed from, or 0; suspendOrder sends it so the
     * server knows which saved order the cart came from, and clearCart resets it.
     */
    int savedOrderID = 0;
    private Handler handler;
    /**
     * False after onCreateView and true once fixLayout has run; onViewCreated loads categories
     * only while it is false and onResume only when it is true, so the first load is not repeated.
     */
    boolean shouldExecuteOnResume;

    RelativeLayout cartInfo;
    FrameLayout cart;

    ProductDetailsFragment productDetailsFragment;
    PopupMenu popup;

    KProgressHUD progressDialog;

    /**
     * Icons in tab order: credit, debit, cash, gift, check, EBT; setupTabIcons picks them by these
     * fixed indexes, so the order must stay in step with the tab blocks there.
     */
    private int[] tabIcons = {

            R.mipmap.card,
            R.mipmap.debit,
            R.mipmap.cash,
            R.mipmap.gift,
            R.mipmap.check,
            R.mipmap.ebt
    };
    /**
     * Adapter position of the highlighted category chip, or -1 for all products; loadCategories
     * reuses it after a refresh and CategoryAdapter reads it to color the chips.
     */
    private int lastSelectedPosition = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof AppCompatActivity) {
            this.currentActivity = (AppCompatActivity) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
        this.currentActivity = null;
    }


    /**
     * Adds the same space on every side of each grid cell, so two neighbouring products end up 2 ×
     * space apart while the outer edges get a single space.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;


        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;

        }
    }
    /**
     * Adds space only on the left of each category chip, giving a fixed gap between chips in the
     * horizontal list; onViewCreated passes 20 pixels.
     */
    public class CategorySpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public CategorySpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;


        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the POSLink log mode and level as a toast every time the view is created.
        AndroidUtils.showToast(currentActivity,"Log Mode:"+LogSetting.isLoggable()+" Log Level:"+LogSetting.getLevel());
        pref = new MyPreference(currentActivity);
        Log.d("SIGN", ""+pref.getSignEnabled());
        categoryRecyclerView = fragmentView.findViewById(R.id.category_items);
        menuOverlay = fragmentView.findViewById(R.id.menuOverlay);
        rightMenu = fragmentView.findViewById(R.id.rightMenu);
        rightSalepad = fragmentView.findViewById(R.id.rightSalepad);
        appBarLayout = fragmentView.findViewById(R.id.appbar);
        tabLayout = fragmentView.findViewById(R.id.tabs);
        ncaContainer = fragmentView.findViewById(R.id.ncaContainer);
        cartLayout = fragmentView.findViewById(R.id.cartLayout);
        btnCart = fragmentView.findViewById(R.id.btnCart);
        btn_down = fragmentView.findViewById(R.id.btn_down);
        btn_down1 = fragmentView.findViewById(R.id.btn_down1);
        ncaLabel = (TextView) fragmentView.findViewById(R.id.ncaLabel);
        ncaValue = (TextView) fragmentView.findViewById(R.id.ncaValue);
        paymentAmountEditText = fragmentView.findViewById(R.id.paymentAmountEditText);
        btn_checkout = fragmentView.findViewById(R.id.btn_checkout);
        btn_clear = fragmentView.findViewById(R.id.btn_clear);
        paymentAmount = (TextView) fragmentView.findViewById(R.id.paymentAmount);
        btn1 = fragmentView.findViewById(R.id.btn_1);
        btn2 = fragmentView.findViewById(R.id.btn_2);
        btn3 = fragmentView.findViewById(R.id.btn_3);
        btn4 = fragmentView.findViewById(R.id.btn_4);
        btn5 = fragmentView.findViewById(R.id.btn_5);
        btn6 = fragmentView.findViewById(R.id.btn_6);
        btn7 = fragmentView.findViewById(R.id.btn_7);
        btn8 = fragmentView.findViewById(R.id.btn_8);
        btn9 = fragmentView.findViewById(R.id.btn_9);
        btnCcheckout = fragmentView.findViewById(R.id.btn_ccheckout);
        snapshot = fragmentView.findViewById(R.id.snapshot);

        // The cash pad's checkout button has its own listener rather than going through onClick,
        // which has no branch for it.
        btnCcheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CHECKOUT", "CHECKOUT");
                btnCheckoutC();
            }
        });


        cashChargeSalePad = fragmentView.findViewById(R.id.cashChargeSalePad);
        normalMenu = fragmentView.findViewById(R.id.normalMenu);
        cashAmount = fragmentView.findViewById(R.id.cashAmount);
        paymentCashAmount = (TextView) fragmentView.findViewById(R.id.paymentCashAmount);
        btnC1 = fragmentView.findViewById(R.id.btn_c1);
        btnC2 = fragmentView.findViewById(R.id.btn_c2);
        btnC3 = fragmentView.findViewById(R.id.btn_c3);
        btnC4 = fragmentView.findViewById(R.id.btn_c4);
        btnC5 = fragmentView.findViewById(R.id.btn_c5);
        btnC6 = fragmentView.findViewById(R.id.btn_c6);
        btnC7 = fragmentView.findViewById(R.id.btn_c7);
        btnC8 = fragmentView.findViewById(R.id.btn_c8);
        btnC9 = fragmentView.findViewById(R.id.btn_c9);
        btnCclear = fragmentView.findViewById(R.id.btn_cclear);
        btnC0 = fragmentView.findViewById(R.id.btn_c0);
        btnCback = fragmentView.findViewById(R.id.btn_cback);

        confirmCashGiven = fragmentView.findViewById(R.id.confirmCashGiven);
        changeAmount = (TextView) fragmentView.findViewById(R.id.changeAmount);
        btnCashgiven = fragmentView.findViewById(R.id.btn_cashgiven);

        splitByAmountLayout = fragmentView.findViewById(R.id.splitByAmountLayout);
        splitByCountLayout = fragmentView.findViewById(R.id.splitByCountLayout);

        // The cash pad's digits, clear and back buttons route through onClick into appendC,
        // clearButtonPressC and backButtonPressC.
        btnC1.setOnClickListener(this);
        btnC2.setOnClickListener(this);
        btnC3.setOnClickListener(this);
        btnC4.setOnClickListener(this);
        btnC5.setOnClickListener(this);
        btnC6.setOnClickListener(this);
        btnC7.setOnClickListener(this);
        btnC8.setOnClickListener(this);
        btnC9.setOnClickListener(this);
        btnCclear.setOnClickListener(this);
        btnC0.setOnClickListener(this);
        btnCback.setOnClickListener(this);

        btnClear = fragmentView.findViewById(R.id.btn_clear);
        btn0 = fragmentView.findViewById(R.id.btn_0);
        btnBack = fragmentView.findViewById(R.id.btn_back);
        endlessScrollView = fragmentView.findViewById(R.id.endlessScrollView);
        frameLayout = fragmentView.findViewById(R.id.frameLayout);
        marginLayout = fragmentView.findViewById(R.id.marginLayout);
        swipeRefreshLayout = fragmentView.findViewById(R.id.swipeRefreshLayout);

        cart = fragmentView.findViewById(R.id.cart);

        cartInfo = fragmentView.findViewById(R.id.cartInfo);
        splitLayout = fragmentView.findViewById(R.id.splitLayout);
        splitTotalAmount = (TextView) fragmentView.findViewById(R.id.splitTotalAmount);
        dueAmount = (TextView) fragmentView.findViewById(R.id.dueAmount);
        splitSpinner = fragmentView.findViewById(R.id.splitSpinner);
        splitByAmount = fragmentView.findViewById(R.id.splitByAmount);
        splitDetails = fragmentView.findViewById(R.id.splitDetails);
        splitRecyclerView = fragmentView.findViewById(R.id.splitTransactions);

        // Compact phones, meaning anything that is neither a tablet nor one of the two device
        // names checked here, also get the cart summary bar (orderQuantity, orderPrice,
        // bottomLayout); those fields stay null elsewhere, so any code that touches them must test
        // the same conditions, as calculateCartAmount does.
        if (!AndroidUtils.isTablet(context)) {

            if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {
                partition = fragmentView.findViewById(R.id.partition);

            } else {
                orderQuantity = fragmentView.findViewById(R.id.orderQuantity);
                orderPrice = fragmentView.findViewById(R.id.orderPrice);
                bottomLayout = fragmentView.findViewById(R.id.bottomLayout);

                // A component color that Color.parseColor rejects is only logged here, leaving the
                // default text color.
                try {
                    orderQuantity.setTextColor(Color.parseColor(pref.getComponentColor()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                partition = fragmentView.findViewById(R.id.partition);
            }
        } else {
            partition = fragmentView.findViewById(R.id.partition);
        }


        emptyMessage = fragmentView.findViewById(R.id.emptyMessage);
        emptyMessage.setVisibility(View.GONE);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btn0.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btn_checkout.setOnClickListener(this);

        // All three lists are created before their adapters so that each adapter holds the same
        // list object that the load and cart methods later fill and clear.
        categoryList = new ArrayList<>();
        itemList = new ArrayList<>();
        cartList = new ArrayList<>();

        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(currentActivity, LinearLayoutManager.HORIZONTAL, false);
        categoryAdapter = new CategoryAdapter(currentActivity, categoryList);
        categoryRecyclerView.setLayoutManager(horizontalLayoutManagaer);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.addItemDecoration(new CategorySpacesItemDecoration(20));

        // btn_down1 opens the popup with source "S" and btn_down with "I"; cartPopup hides Clear
        // for btn_down1 and shows Suspend and Resume only for "I".
        btn_down1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartPopup(btn_down1, "S");
            }
        });
        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartPopup(btn_down, "I");

            }
        });
        // Four product columns on tablets and three elsewhere; SpacesItemDecoration then adds
        // item_spacing around every cell.
        if (AndroidUtils.isTablet(context)) {
            gridLayoutManager
                    = new GridLayoutManager(currentActivity, 4);
        } else {
            gridLayoutManager
                    = new GridLayoutManager(currentActivity, 3);
        }

        itemRecyclerView = fragmentView.findViewById(R.id.itemRecyclerView);
        itemRecyclerView.setHasFixedSize(true);
        itemRecyclerView.setLayoutManager(gridLayoutManager);
        int spacingInPixels = (int) getResources().getDimension(R.dimen.item_spacing);
        itemRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        itemAdapter = new ItemAdapter(currentActivity, itemList);
        itemRecyclerView.setAdapter(itemAdapter);

        linearLayoutManager
                = new LinearLayoutManager(currentActivity);

        orderItemsRecyclerView = fragmentView.findViewById(R.id.order_items);
        orderItemsRecyclerView.setHasFixedSize(true);
        orderItemsRecyclerView.setLayoutManager(linearLayoutManager);

        orderItemAdapter = new OrderItemAdapter(currentActivity, cartList);
        orderItemsRecyclerView.setAdapter(orderItemAdapter);


        // The overlay starts hidden; onCreateOptionsMenu and the menu handlers show it whenever
        // the keypad, a charge pad or the split view covers the product area.
        menuOverlay.setVisibility(View.GONE);

        btn_down.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
        btn_down1.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);


        // On compact phones the cart starts closed: collapse with a duration of 0 and a target of
        // 0 sets the height to 0 at once, and btnCart later toggles it through openCloseCart.
        if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800")) {
            collapse(cart, 0, 0);
            btnCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCloseCart();
                }
            });
        }


        // The tax rows are bound to taxList, which onResume fills from the stored tax map and
        // calculateTaxAndNCA updates with computed amounts.
        taxRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.tax_recycler_view);
        taxAdapter = new TaxAdapter(currentActivity, taxList);
        mLayoutManager = new LinearLayoutManager(currentActivity);
        taxRecyclerView.setNestedScrollingEnabled(false);
        taxRecyclerView.setLayoutManager(mLayoutManager);
        taxRecyclerView.setItemAnimator(new DefaultItemAnimator());
        taxRecyclerView.setAdapter(taxAdapter);


        // Only ACTION_DOWN is acted on, so one press is not handled twice.
        paymentAmountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The key's character is parsed as a digit; for a letter or symbol
                    // Integer.parseInt throws, the exception is only logged, and the keypad amount
                    // stays as it was. Pressing 7 calls append(7).
                    char c = (char) event.getUnicodeChar();
                    Log.d("CODE", keyCode + " 4 67 " + event.getKeyCode());


                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        backButtonPress();
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        btnCheckout();
                    } else if (event.getKeyCode() == 4 || event.getKeyCode() == 26 || event.getKeyCode() == 25 || event.getKeyCode() == 24 || event.getKeyCode() == 119) {
                        // Back, power, volume and function keys are ignored
                    } else {
                        try {
                            int number = Integer.parseInt(String.valueOf(c));
                            append(number);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false; // the view still handles the key
            }
        });

        // Mirrors the keypad listener for the cash-given field, except that Delete is ignored and
        // Enter confirms the cash given through btnCheckoutC.
        cashAmount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char c = (char) event.getUnicodeChar();
                    Log.d("CODE", keyCode + " 4 67 " + event.getKeyCode());


                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Delete is not handled for the cash amount
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        btnCheckoutC();
                    } else if (event.getKeyCode() == 4 || event.getKeyCode() == 26 || event.getKeyCode() == 25 || event.getKeyCode() == 24 || event.getKeyCode() == 119) {
                        // Back, power, volume and function keys are ignored
                    } else {
                        try {
                            int number = Integer.parseInt(String.valueOf(c));
                            appendC(number);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false; // the view still handles the key
            }
        });

        // Starts as credit ("C"); setupTabIcons and onResume replace the type from the default
        // checkout or the selected tab before checkout reads it.
        payment = new Payment();
        payment.setPaymentType("C");

        // First load: the flag is still false from onCreateView, so categories load here when the
        // merchant has inventory; later returns to the screen reload from onResume once fixLayout
        // has set the flag.
        if (!shouldExecuteOnResume) {
            if (pref.getMerchantInventory()) {
                loadCategories();
            }
        }
        // Pull to refresh empties both lists and tells the adapters before reloading, so old
        // products are not shown next to new ones; the refresh spinner stops at once and the
        // loading dialog from loadCategories shows progress instead.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                categoryList.clear();
                itemList.clear();
                categoryAdapter.notifyDataSetChanged();
                itemAdapter.notifyDataSetChanged();
                loadCategories();
            }

        });
        // With a split in progress, the earlier split payments are read back from the JSON that
        // openSplitBill stored and the adapter is bound to that restored list; otherwise it is
        // bound to the live splitPayment list.
        if (pref.getSplitCheck()) {

            Gson gson = new Gson();
            String jsonArray = pref.getSplitTransaction();
            Log.d("JSON", jsonArray);
            Payment[] splitArray = gson.fromJson(jsonArray, Payment[].class);
            ArrayList<Payment> splitList = new ArrayList<>(Arrays.asList(splitArray));
            splitAdapter = new SplitAdapter(currentActivity, splitList);
        } else {
            splitAdapter = new SplitAdapter(currentActivity, splitPayment);
        }

        mLayoutManager = new LinearLayoutManager(currentActivity);
        splitRecyclerView.setNestedScrollingEnabled(false);
        splitRecyclerView.setLayoutManager(mLayoutManager);
        splitRecyclerView.setItemAnimator(new DefaultItemAnimator());
        splitRecyclerView.setAdapter(splitAdapter);

        // Choosing a count stores it, marks the split as count type "T" and clears the amount
        // field so only one split method is active; the placeholder at position 0 changes nothing,
        // which is also what happens when the amount watcher resets the spinner.
        splitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position != 0) {
                    pref.setSplitCount(split[position]);
                    pref.setSplitCheck(true);
                    pref.setSplitType("T");
                    splitByAmountFlag = true;
                    splitByAmount.setText("");
                    calculateTaxAndNCA();
                    Log.d("SPLIT", split[position] + "");

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        // Only onTextChanged does any work; typed text is read as a dollar amount for split type
        // "A".
        splitByAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Empty text is ignored, which covers the spinner clearing this field. For "25.5"
                // the stored split amount becomes 25.5, the spinner goes back to its placeholder,
                // the type becomes "A" and totals are recomputed; for "." parsing fails, the flag
                // becomes false and checkout refuses the amount.
                if (s.length() != 0) {

                    try {
                        Log.d("TEXT", "CHANGE");
                        pref.setSplitByAmount(Float.parseFloat(s.toString()));
                        pref.setSplitCheck(true);
                        splitSpinner.setSelection(0);
                        pref.setSplitType("A");
                        calculateTaxAndNCA();
                        splitByAmountFlag = true;
                    } catch (Exception e) {
                        splitByAmountFlag = false;
                        e.printStackTrace();
                    }

                }
            }
        });
        // Both run after the views are bound and payment exists, because setupTabIcons writes the
        // payment type and may call calculateTaxAndNCA, which reads tabLayout, taxList and the fee
        // views.
        setColors();
        setupTabIcons();


        btnCashgiven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCashGiven();
            }
        });

        // A sale screen reopened with "from" = "R" and a stored change amount above zero shows the
        // change-due panel and locks the drawer button until btnCashGiven or the close item
        // dismisses it.
        Bundle extras = currentActivity.getIntent().getExtras();
        if (extras != null) {
            from = extras.getString("from", "");
            if (from.equals("R")) {
                if (pref.getChangeAmount() > 0) {

                    confirmCashGiven.setVisibility(View.VISIBLE);
                    changeGiveLayout = 1;
                    if (AndroidUtils.isTablet(context))
                        menuOverlay.setVisibility(View.VISIBLE);
                    currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                    currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                    MainActivity.heading.setPadding(40, 0, 0, 0);
                    // Shows the change from the last cash-given entry, which btnCheckoutC stored
                    // as cash given minus subtotal.
                    changeAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())));
                    MainActivity.heading.setText("CASH DUE");
                }

            }


        }


        // The spinner adapter is attached last; the initial selection of the placeholder at
        // position 0 then reaches onItemSelected and is ignored there.
        ArrayList<String> spinList = new ArrayList<>(Arrays.asList(splitText));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(currentActivity, android.R.layout.simple_spinner_dropdown_item, spinList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splitSpinner.setAdapter(dataAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_menu, container, false);

        setHasOptionsMenu(true);
        shouldExecuteOnResume = false;

        return fragmentView;

    }

    /**
     * Closes the change-due panel and restores the action bar either to the sale state (drawer
     * icon, sale pad item) or to the split state, depending on splitLayoutFlag. It uses menu, so
     * onCreateOptionsMenu must have run. Setting the stored change to 0 at the end stops the panel
     * from opening again the next time the screen is built with "from" = "R".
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
            // The heading and icon follow the active page: 0 keeps the inventory grid, so on
            // tablets the overlay is hidden again, while 1 keeps the keypad.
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
        pref.setChangeAmount(0.0F);
    }

    /**
     * Opens the cash drawer through POSLinkCashDrawer on a new thread so the UI thread does not
     * wait for the device; the runnable is kept in a field and is not reused.
     */
    public void openDrawer() {
        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {
                POSLinkCashDrawer.getInstance(context).open();
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Builds a fresh popup on each tap and sets which items are visible from the current state:
     * the button pressed, the tax exempt and fee bypass toggles, the stored settings and the
     * device.
     */
    public void cartPopup(final ImageView btn_down, final String source) {
        popup = new PopupMenu(currentActivity, btn_down);
        popup.getMenuInflater().inflate(R.menu.cart, popup.getMenu());
        if (btn_down == btn_down1) {
            popup.getMenu().findItem(R.id.action_clear).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_clear).setVisible(true);
        }
        // The tax item's title names the action it will take, so it reads "Apply Tax" while the
        // cart is exempt.
        if (taxExempt) {
            popup.getMenu().findItem(R.id.action_tax).setTitle("Apply Tax");
        } else {
            popup.getMenu().findItem(R.id.action_tax).setTitle("Tax Exempt");
        }
        // Bypass Fee is offered only when the fee is enabled, bypassing is allowed and the
        // checkout type is credit, taken from the default checkout in single-checkout mode or else
        // from the selected tab, which must exist then.
        if (pref.getNCAEnabled()) {
            if (pref.getBypassNCAEnabled()) {
                String checkoutTab;
                if (pref.getSingleCheckout()) {
                    checkoutTab = pref.getDefaultCheckout();
                } else {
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
        if (source.equals("I")) {
            popup.getMenu().findItem(R.id.action_suspend).setVisible(true);
            popup.getMenu().findItem(R.id.action_resume).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_suspend).setVisible(false);
            popup.getMenu().findItem(R.id.action_resume).setVisible(false);
        }
        // Devices reporting the PAX manufacturer always offer printing; others need printer
        // settings at index 0, and their printer status is read through a StarIO port with a 10000
        // ms timeout on a background thread.
        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            popup.getMenu().findItem(R.id.action_print).setVisible(true);
        } else {
            final PrinterSettings settings = new PrinterSettingManager(context).getPrinterSettings(0);
            if (settings != null) {
                // Check the printer status off the UI thread and show the print item only when it is online
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StarIOPort port = null;
                        try {
                            port = StarIOPort.getPort(settings.getPortName(), settings.getPortSettings(), 10000, context);
                            StarPrinterStatus status = port.retreiveStatus();

                            if (!status.offline) {
                                // The popup is already showing when this result arrives, so the
                                // print item appears or disappears afterwards; the menu change is
                                // posted to the UI thread because views may be touched only there.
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
                            // The port is released in finally, so it is given back whether the
                            // status read succeeded or threw.
                            try {
                                Log.d("PRINTER", "RELEASE");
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
        // The drawer item appears only on the three device names checked here.
        if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800") || AndroidUtils.getDeviceName().equals("PAX E700")) {
            popup.getMenu().findItem(R.id.action_drawer).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_drawer).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Split needs a positive sale total; that total is stored first because
                    // openSplitBill and calculateTaxAndNCA read it from the preferences.
                    case R.id.action_split:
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
                    // Both toggles flip their flag, recompute totals and call fixLayout, because
                    // showing or hiding the tax and fee rows changes the height of the summary
                    // above the grid.
                    case R.id.action_tax:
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
        // Both branches show the popup the same way.
        if (AndroidUtils.isTablet(context)) {
            popup.show();
        } else {
            popup.show();
        }
    }

    /**
     * Requires a non-empty cart; it posts the cart, both prices and, for a resumed order, its
     * saved id.
     */
    public void suspendOrder() {
        if (cartList.size() == 0) {
            AndroidUtils.showAlertDialog(currentActivity, "Please add items in the cart first.");
        } else {
            progressDialog = AndroidUtils.showLoadingDialog(currentActivity, "Suspending Order...");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", pref.getUserId());
            params.put("user_token", pref.getUserToken());
            params.put("cart_price", "" + amount_val);
            params.put("keypad_price", "" + amount_val_keypad);

            params.put("orderinfo", AndroidUtils.processProductOrder(cartList));
            params.put("merchant_id", pref.getMerchantID());

            // The id is sent only when the cart came from a resumed order; clearCart resets it to
            // 0.
            if(savedOrderID!=0) {
                params.put("saved_order_id", "" + savedOrderID);
            }

            NetworkUtils.sendVolleyPostRequest(TcaAPI.saveorder, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String response) {
                    // The flag is set before the status is read, so with a failed status it stays
                    // true until the next printTicket call.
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
                        // On success the order is used in this order: the reference is stored,
                        // printTicket reads it and copies the cart, and only then clearCart
                        // empties the cart and the reference; reversing these steps would print an
                        // empty ticket without a transaction number.
                        if (jsonObject.getString("status").equals("1")) {
                            AndroidUtils.showAlertDialog(context, "Order suspended successully.");
                            currentReferenceNumber = jsonObject.getString("reference");
                            printTicket("I");
                            clearCart();
                        } else if (jsonObject.getString("status").equals("0") && jsonObject.has("auth")) {
                            // An "auth" of "F" means the session was refused; LoginActivity is
                            // started with session = "1".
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
        // Shows the suspended-orders dialog at once with the current spinner list, then
        // fetchSavedOrder refills that list and tells the adapter; savedOrderAdapter is created
        // here, before the fetch that uses it.
        final Dialog dialog = new Dialog(currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_suspended_orders);

        LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.layout_root);
        TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);

        saveOrderSpinner = (Spinner) dialog.findViewById(R.id.modifierGroup);

        Button btnLoadModifier = (Button) dialog.findViewById(R.id.btnLoadModifier);

        Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);

        savedOrderAdapter = new ArrayAdapter<String>(currentActivity, R.layout.dropdown_item, saveOrderSpinnerList);
        savedOrderAdapter.setDropDownViewResource(R.layout.dropdown_items);
        saveOrderSpinner.setAdapter(savedOrderAdapter);

        // Button and background colors come from the stored colors, which must parse as color
        // strings.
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
                // clearCart runs first so the resumed items replace the cart rather than joining
                // it; because clearCart resets savedOrderID and the reference, both are set after
                // processSavedOrder. For spinner position 2 the order at savedOrderList index 1 is
                // loaded.
                if (saveOrderSpinner.getSelectedItemPosition() >= 1) {
                    clearCart();
                    processSavedOrder(savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1));
                    savedOrderID = Integer.parseInt(savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1).getOrderID());
                    currentReferenceNumber = savedOrderList.get(saveOrderSpinner.getSelectedItemPosition() - 1).getOrderNumber();
                    dialog.cancel();
                } else {
                    AndroidUtils.showAlertDialog(currentActivity, "Please select order.");
                }
            }
        });

        // The dialog width comes from a dimension resource and the height wraps its content; the
        // attributes must be set on the window before show.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.modifier_dialog_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        dialog.show();

        fetchSavedOrder();
    }

    /**
     * Position is the spinner position, so the spinner list and the order list are trimmed at
     * different indexes: for spinner position 2, spinner entry 2 and order 1 are removed, keeping
     * the one-slot offset of the placeholder.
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
                    // The lists change only after the server confirms the removal; any other
                    // status leaves the dialog as it was.
                    if (jsonObject.getString("status").equals("1")) {
                        AndroidUtils.showAlertDialog(currentActivity, jsonObject.getString("message"));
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

    public void fetchSavedOrder() {
        // Asks for the saved orders in the device's time zone and, on success, rebuilds
        // savedOrderList and saveOrderSpinnerList together so that order i always sits at spinner
        // position i + 1.
        progressDialog = AndroidUtils.showLoadingDialog(currentActivity, "Fetching Orders...");
        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", pref.getUserId());
        param.put("user_token", pref.getUserToken());
        param.put("timezone", TimeZone.getDefault().getID());
        param.put("merchant_id", pref.getMerchantID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchorder, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getString("status").equals("1")) {

                        savedOrderList.clear();
                        saveOrderSpinnerList.clear();
                        savedOrderAdapter.notifyDataSetChanged();
                        JSONArray resultArray = resultObject.getJSONArray("orders");
                        // The placeholder goes in first; the dialog's buttons refuse position 0.
                        saveOrderSpinnerList.add("Orders");

                        if (resultArray.length() > 0) {
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject innerObject = (JSONObject) resultArray.get(i);
                                Order order = new Order();
                                order.setOrderID(innerObject.getString("saved_id"));
                                order.setOrderNumber(innerObject.getString("saved_number"));
                                order.setOrderInfo(innerObject.getString("saved_info"));
                                // The shown price includes the keypad amount: a saved price of
                                // 18.00 and a keypad price of 2.50 give 20.50 in the spinner text
                                // "#number - datetime - $20.50".
                                order.setOrderPrice(Double.parseDouble(innerObject.getString("saved_price")) + Double.parseDouble(innerObject.getString("keypad_price")));
                                order.setKeypadPrice(Double.parseDouble(innerObject.getString("keypad_price")));
                                order.setOrderDateTime(innerObject.getString("saved_datetime"));
                                savedOrderList.add(order);
                                saveOrderSpinnerList.add("#" + order.getOrderNumber() + " - " + order.getOrderDateTime() + " - $" + AndroidUtils.formattedNumber(order.getOrderPrice() + ""));
                            }
                            savedOrderAdapter.notifyDataSetChanged();
                        }

                    } else if (resultObject.getString("status").equals("0") && resultObject.has("auth")) {
                        // session expired: send the user back to login
                        if (resultObject.getString("auth").equals("F")) {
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
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(context, result);
            }
        }, currentActivity, param);
    }

    /**
     * Turns a saved order's JSON into cart lines and appends them to cartList; resumeOrders clears
     * the cart first. Parse errors stop the loop, keeping any products already added.
     */
    public void processSavedOrder(Order order) {
        try {
            Log.d("result", "" + (int) (order.getKeypadPrice() * 100));
            JSONArray jsonArray = new JSONObject(order.getOrderInfo()).getJSONArray("products");
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = (JSONObject) jsonArray.get(i);

                Inventory inventory = new Inventory();
                inventory.setInventoryID(object.getString("product_id"));
                inventory.setInventoryName(object.getString("product_name"));
                inventory.setInventoryImage(object.getString("product_image"));
                // Marks the line as resumed, which hides its edit button in OrderItemAdapter;
                // tapping the same plain product in the grid clears the mark.
                inventory.setResumedProduct(true);
                double product_price = Double.parseDouble(object.getString("product_price"));
                int product_quantity = Integer.parseInt(object.getString("product_quantity"));
                // stored price is the line total; keep the unit price
                double val = product_price / product_quantity;
                inventory.setProductTotalPrice(val);
                // The price is the unit price without its selected options, which
                // processProductOrder adds again when the order is paid.
                double unitPrice = val;

                inventory.setInventoryQuantity(Integer.parseInt(object.getString("product_quantity")));

                JSONArray modifierArray = object.getJSONArray("modifiers");
                List<Modifier> modifiers = new ArrayList<>();
                for (int j = 0; j < modifierArray.length(); j++) {
                    JSONObject modifierObject = (JSONObject) modifierArray.get(j);
                    Modifier modifier = new Modifier();
                    modifier.setModifierId(modifierObject.getString("modifier_id"));
                    modifier.setModifierName(modifierObject.getString("modifier_name"));
                    JSONArray optionArray = modifierObject.getJSONArray("modifier_options");
                    List<Option> options = new ArrayList<>();
                    for (int k = 0; k < optionArray.length(); k++) {
                        JSONObject optionObject = (JSONObject) optionArray.get(k);
                        Option option = new Option();
                        option.setOptionId(optionObject.getString("modifier_option_id"));
                        option.setOptionName(optionObject.getString("modifier_option_name"));
                        option.setOptionPrice(Double.parseDouble(optionObject.getString("modifier_option_price")));
                        option.setOptionDefault(optionObject.getString("modifier_option_default"));
                        option.setOptionSelected(optionObject.getString("modifier_option_selected"));
                        if (option.getOptionSelected().equals("Y")) {
                            // Example: product_price "24.00" with quantity "2" gives 12.00 per
                            // unit; a selected option priced 1.50 lowers the inventory price to
                            // 10.50, while getProductTotalPrice stays 12.00 and drives the cart
                            // total.
                            unitPrice -= option.getOptionPrice();
                        }
                        options.add(option);
                    }
                    modifier.setOptions(options);
                    modifiers.add(modifier);
                }
                inventory.setModifiers(modifiers);
                inventory.setInventoryPrice(String.valueOf(unitPrice));
                cartList.add(inventory);
                // The keypad amount is restored inside the product loop, so it is set once per
                // product with the same value; an order with an empty product list leaves the
                // keypad and the totals untouched.
                if (order.getKeypadPrice() > 0) {
                    // The keypad amount is kept as a cents string, so 12.50 becomes "1250".
                    amount = "" + Math.round(order.getKeypadPrice() * 100);
                    paymentAmount.setText("$" + AndroidUtils.formattedNumber(order.getKeypadPrice() + ""));
                    amount_val_keypad = order.getKeypadPrice();
                } else {
                    amount = "";
                    amount_val_keypad = 0;
                    paymentAmount.setText("$0.00");
                }
                orderItemAdapter.notifyDataSetChanged();

                // Totals are recomputed after each product, so the displayed total grows as lines
                // are added.
                calculateCartAmount();
                calculateTaxAndNCA();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the cart and resets the cart total, the reference and the saved order id, then
     * recomputes; the keypad amount is not reset, so a typed amount stays in the total.
     */
    public void clearCart() {
        cartList.clear();
        orderItemAdapter.notifyDataSetChanged();
        amount_val = 0;
        currentReferenceNumber = "";
        savedOrderID = 0;
        calculateCartAmount();
        calculateTaxAndNCA();

    }

    public void printTicket(String paymentNonce) {
        // Builds a PrintController from the current payment figures, which calculateTaxAndNCA
        // keeps up to date, then prints once the signature image lookup finishes.
        getLayoutInflater().inflate(R.layout.print_receipt, null);

        Log.d("PRINT", cartList.size() + " .");

        String referenceLabel = "";
        if (!currentReferenceNumber.equals("")) {
            referenceLabel = "Transaction #: " + currentReferenceNumber;
        }
        // The cart lines are copied into a new list because suspendOrder calls clearCart right
        // after this method; the copy holds the same Inventory objects, so clearing cartList does
        // not empty the ticket.
        List<Inventory> inventoryList = new ArrayList<>();
        for (int i = 0; i < cartList.size(); i++) {
            inventoryList.add(cartList.get(i));
        }
        PrintController printController = new PrintController(context, 0.0f, pref.getTax(), payment.getSubtotal(), (float) (amount_val + amount_val_keypad), payment.getNca(), referenceLabel, "", "", inventoryList, "", "", "", false, "", taxExempt ? "Y" : "N", "", (float) amount_val_keypad);
        // Only a ticket printed after a successful suspend registers this fragment as listener;
        // the flag is cleared so later prints do not.
        if (suspendFlag) {
            printController.printCompleteListener = this;
            suspendFlag = false;
        }
        printController.printFrom = "H";
        // Printing goes ahead whether the signature loads (the bitmap is passed, sized 300 × 200)
        // or not (null is passed), and also when setting up the request throws.
        try {
            Glide
                    .with(context)
                    .load(TcaAPI.signatureBaseUrl + printController.signaturepath)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(300, 200) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Log.d("SIGNATURE", "FOUND IMAGE");
                            printController.print(currentActivity, snapshot, progressDialog, "", "", resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Log.d("SIGNATURE", "NOT FOUND IMAGE");
                            printController.print(currentActivity, snapshot, progressDialog, "", "", null);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            printController.print(currentActivity, snapshot, progressDialog, "", "", null);
        }
    }

    /**
     * Switches the screen to the split view. With no split payment taken yet (checkout count 0) it
     * starts a fresh split; otherwise it resumes one, taking the tax exempt choice back from the
     * preferences. It uses menu, so onCreateOptionsMenu must have run.
     */
    public void openSplitBill() {
        splitLayoutFlag = 1;

        // A fresh split stores the current tax exempt and fee bypass choices so every part uses
        // them, and clears both split inputs so the cashier picks a method anew.
        if (pref.getCheckoutCount() == 0) {
            pref.setSplitTaxExempt(taxExempt);
            pref.setSplitNCABypass(bypassNCA);
            splitByAmountFlag = true;
            splitByAmount.setText("");
            splitSpinner.setSelection(0);
            splitByAmountLayout.setVisibility(View.VISIBLE);
            splitByCountLayout.setVisibility(View.VISIBLE);

        } else {
            taxExempt = pref.getSplitTaxExempt();
        }

        if (AndroidUtils.isTablet(currentActivity)) {
            menuOverlay.setVisibility(View.VISIBLE);
        }

        rightMenu.setVisibility(View.GONE);
        rightSalepad.setVisibility(View.GONE);
        splitLayout.setVisibility(View.VISIBLE);
        if (!AndroidUtils.isTablet(currentActivity)) {
            cartLayout.setVisibility(View.GONE);
        }

        endlessScrollView.setVisibility(View.GONE);


        // A total of zero means the cart is gone, as when the screen is rebuilt during a split, so
        // the stored total and due amount are shown; otherwise the sale total is both the split
        // total and the amount due. Example: 60.00 due, and after a 20.00 part the stored due
        // amount drops to 40.00.
        if ((amount_val + amount_val_keypad) == 0) {
            splitTotalAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getSplitTotalAmount())));
            dueAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getSplitDueAmount())));
        } else {
            splitTotalAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(amount_val + amount_val_keypad)));
            dueAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(amount_val + amount_val_keypad)));
            pref.setSplitDueAmount((float) (amount_val + amount_val_keypad));
        }

        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);

        currentActivity.getSupportActionBar().setHomeButtonEnabled(false);

        MenuItem item = menu.findItem(R.id.action_salepad);
        MainActivity.heading.setPadding(40, 0, 0, 0);
        item.setVisible(false);
        menu.findItem(R.id.action_close).setVisible(true);
        if (AndroidUtils.isTablet(context)) {
            menuOverlay.setVisibility(View.VISIBLE);
        }

        // Once a part is paid the method is fixed: for amount splits only the amount field stays,
        // and for count splits both inputs are hidden.
        if (pref.getCheckoutCount() > 0) {

            if (pref.getSplitType().equals("A")) {
                splitByCountLayout.setVisibility(View.GONE);

            } else {
                splitByCountLayout.setVisibility(View.GONE);
                splitByAmountLayout.setVisibility(View.GONE);
            }

        } else {
            // For a fresh split the payment list is stored as JSON so onViewCreated can restore
            // the split list after the screen is rebuilt.
            Gson gson = new Gson();
            String jsonInString = gson.toJson(splitPayment);
            Log.d("JSON", jsonInString);
            pref.setSplitTransaction(jsonInString);
        }

        MainActivity.heading.setText("Split");

    }

    private void setupTabIcons() {
        // Single checkout hides the tabs and takes the type from the default checkout; the fee
        // applies only to credit and, during a split, only while the stored split bypass is off.
        if (pref.getSingleCheckout()) {
            payment.setPaymentType(pref.getDefaultCheckout());
            if (pref.getDefaultCheckout().equals("C")) {
                if (pref.getNCAEnabled()) {   //for split check with NCA
                    if (pref.getSplitCheck()) {
                        if (pref.getSplitNCABypass()) {
                            applyNCA = false;
                        } else {
                            applyNCA = true;
                        }
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                applyNCA = false;
            }
            pref.setCurrentSplitCheckoutType(pref.getDefaultCheckout());
            calculateTaxAndNCA();
            Log.d("TYPE", payment.getPaymentType());
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            // Tabs are added in a fixed order (credit, debit, cash, gift, check, EBT), with debit
            // and EBT only for gateway "P"; the custom views below are attached in the same order
            // through the counter i, so the two sequences must keep the same conditions and order.
            if (pref.getCheckoutCredit()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("C");
                tabLayout.addTab(tab);
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutDebit()) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setTag("D");
                    tabLayout.addTab(tab);
                }
            }


            if (pref.getCheckoutCash()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("K");
                tabLayout.addTab(tab);
            }
            if (pref.getCheckoutGift()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("G");
                tabLayout.addTab(tab);
            }
            Log.d("CHHECK", pref.getCheckoutCheck() + "");
            if (pref.getCheckoutCheck()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("Q");
                tabLayout.addTab(tab);
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutEbt()) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setTag("E");
                    tabLayout.addTab(tab);
                }
            }
            // i is the index of the next tab that still needs a custom view; each enabled block
            // uses it and moves it on.
            int i = 0;
            // The credit tab is drawn in the selected style (white fill, colored text and icon)
            // and every other tab in the unselected style (colored fill, white text and icon).
            if (pref.getCheckoutCredit()) {
                view1 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view1.findViewById(R.id.icon);
                TextView textView = (TextView) view1.findViewById(R.id.tab_name);
                textView.setText("CREDIT");
                textView.setTextColor(Color.parseColor(pref.getComponentColor()));
                imageView.setImageResource(tabIcons[0]);
                imageView.getDrawable().setColorFilter(Color.parseColor(pref.getComponentColor()),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view1.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor("#ffffff"));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view1);
                i++;
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutDebit()) {
                    view2 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                    ImageView imageView = (ImageView) view2.findViewById(R.id.icon);
                    TextView textView = (TextView) view2.findViewById(R.id.tab_name);
                    textView.setText("DEBIT");
                    imageView.setImageResource(tabIcons[1]);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                            PorterDuff.Mode.MULTIPLY);
                    RelativeLayout relativeLayout = (RelativeLayout) view2.findViewById(R.id.tab1);
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        relativeLayout.setBackgroundDrawable(getProcessed);
                    } else {
                        relativeLayout.setBackground(getProcessed);
                    }
                    tabLayout.getTabAt(i).setCustomView(view2);
                    i++;
                }
            }
            if (pref.getCheckoutCash()) {
                view3 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view3.findViewById(R.id.icon);
                TextView textView = (TextView) view3.findViewById(R.id.tab_name);
                textView.setText("CASH");
                textView.setTextColor(Color.parseColor("#ffffff"));
                imageView.setImageResource(tabIcons[2]);
                imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view3.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view3);
                i++;
            }
            if (pref.getCheckoutGift()) {
                view4 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view4.findViewById(R.id.icon);
                TextView textView = (TextView) view4.findViewById(R.id.tab_name);
                textView.setText("GIFT");
                textView.setTextColor(Color.parseColor("#ffffff"));
                imageView.setImageResource(tabIcons[3]);
                imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view4.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view4);
                i++;
            }
            if (pref.getCheckoutCheck()) {
                view5 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view5.findViewById(R.id.icon);
                TextView textView = (TextView) view5.findViewById(R.id.tab_name);
                textView.setText("CHECK");
                textView.setTextColor(Color.parseColor("#ffffff"));
                imageView.setImageResource(tabIcons[4]);
                imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view5.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view5);
                i++;
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutEbt()) {
                    view6 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                    ImageView imageView = (ImageView) view6.findViewById(R.id.icon);
                    TextView textView = (TextView) view6.findViewById(R.id.tab_name);
                    textView.setText("EBT");
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    imageView.setImageResource(tabIcons[5]);
                    imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                            PorterDuff.Mode.MULTIPLY);
                    RelativeLayout relativeLayout = (RelativeLayout) view6.findViewById(R.id.tab1);
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        relativeLayout.setBackgroundDrawable(getProcessed);
                    } else {
                        relativeLayout.setBackground(getProcessed);
                    }
                    tabLayout.getTabAt(i).setCustomView(view6);
                }
            }
            // The listener is attached after all tabs are added, so the automatic selection of the
            // first tab does not reach it; the type and fee for that first tab are therefore set
            // by hand after this block.
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pref.setCurrentSplitCheckoutType(tab.getTag().toString());
                    payment.setPaymentType(tab.getTag().toString());
                    if (pref.getNCAEnabled()) {
                        if (tab.getTag().toString().equals("C")) {
                            applyNCA = true;
                            calculateTaxAndNCA();
                        } else {
                            applyNCA = false;
                            calculateTaxAndNCA();
                        }
                    } else {
                        applyNCA = false;
                        calculateTaxAndNCA();
                    }
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor("#ffffff"));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        tab.getCustomView().setBackgroundDrawable(getProcessed);
                    } else {
                        tab.getCustomView().setBackground(getProcessed);
                    }
                    TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
                    ImageView imageView1 = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                    imageView1.getDrawable().setColorFilter(Color.parseColor(pref.getComponentColor()),
                            PorterDuff.Mode.MULTIPLY);
                    textView.setTextColor(Color.parseColor(pref.getComponentColor()));
                    // Tax and fee rows may appear or disappear with the new type, so the layout is
                    // measured again.
                    fixLayout();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        tab.getCustomView().setBackgroundDrawable(getProcessed);
                    } else {
                        tab.getCustomView().setBackground(getProcessed);
                    }
                    TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
                    ImageView imageView1 = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                    imageView1.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                            PorterDuff.Mode.MULTIPLY);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    fixLayout();
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the first tab only expands the app bar.
                    if (tab.getPosition() == 0) {
                        appBarLayout.setExpanded(true);
                    }
                }
            });
            // Sets the payment type and fee for the tab selected by default, which onTabSelected
            // never saw.
            payment.setPaymentType(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
            pref.setCurrentSplitCheckoutType(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
            Log.d("TAB", tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString().equals("C")) {
                if (pref.getNCAEnabled()) {   //for split check with NCA
                    if (pref.getSplitCheck()) {
                        if (pref.getSplitNCABypass()) {
                            applyNCA = false;
                        } else {
                            applyNCA = true;
                        }
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                applyNCA = false;
            }
        }
    }


    /**
     * Expands the compact cart to 250 dp or collapses it to 0 over 500 ms and flips cartFlag to
     * match.
     */
    public void openCloseCart() {
        if (cartFlag == 0) {
            expand(cart, 500, (int) AndroidUtils.convertDpToPixel(250, currentActivity));
            cartFlag = 1;

        } else {
            collapse(cart, 500, 0);
            cartFlag = 0;
        }


    }


    /**
     * Changes margins only when the view's layout params support margins; other params are left as
     * they are.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Measures with an unspecified spec, so the result is the view's natural height, not the
     * height it has on screen.
     */
    private int getHeightOfView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * Applies the stored component color to the keypads, the amount displays and the checkout
     * buttons; every call parses the same color string.
     */
    public void setColors() {
        btn1.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn2.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn3.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn4.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn5.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn6.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn7.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn8.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn0.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn9.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnClear.setTextColor(Color.parseColor(pref.getComponentColor()));
        paymentAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn_checkout.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnCashgiven.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        changeAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        splitDetails.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnC1.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC2.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC3.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC4.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC5.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC6.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC7.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC8.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC0.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC9.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnCclear.setTextColor(Color.parseColor(pref.getComponentColor()));
        paymentCashAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnCcheckout.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * Empties the category list before the request so a refresh never duplicates chips, then loads
     * products for the remembered category.
     */
    public void loadCategories() {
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
                    if (jsonObject.getString("status").equals("1")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("category_data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = (JSONObject) jsonArray.get(i);
                                // Categories with no products are skipped, so chip positions count
                                // only the non-empty categories.
                                if (Integer.parseInt(temp.getString("product_count")) > 0) {
                                    Category category = new Category();
                                    category.setCategoryName(temp.getString("category_name"));
                                    category.setCategoryID(temp.getString("category_id"));
                                    category.setCategoryEdit("N");
                                    category.setCategoryProducts(temp.getString("product_count"));
                                    categoryList.add(category);
                                }
                            }
                            categoryAdapter.notifyDataSetChanged();

                            // A remembered position past the end of the new list is dropped: with
                            // position 5 and three categories it becomes -1 and all products load.
                            // An empty category array loads no products at all.
                            if (lastSelectedPosition==-1 || lastSelectedPosition>=categoryList.size()) {
                                lastSelectedPosition = -1;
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

    public void loadProducts(String category_id) {
        // Loads the product grid, sending category_id only when one is given.
        progressDialog = AndroidUtils.showLoadingDialog(currentActivity,"Fetching Products...");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", pref.getUserId());
        params.put("user_token", pref.getUserToken());
        if (!category_id.equals("")) {
            params.put("category_id", category_id);
        }
        params.put("merchant_id", pref.getMerchantID());
        // The list is emptied before the request, but the grid is only told after the response
        // arrives.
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
                                // The price string is kept for display and the details screen, and
                                // the parsed value becomes the per-unit total that cart sums use.
                                inventory.setInventoryPrice(temp.getString("product_price"));
                                inventory.setModifierCount(Integer.parseInt(temp.getString("modifiers")));
                                inventory.setProductTotalPrice(Double.parseDouble(temp.getString("product_price")));
                                // Products flagged "Y" for RSAI open RSAIFragment when tapped and
                                // show the "KSF" placeholder when they have no image.
                                if (temp.getString("product_rsai").equals("Y")) {
                                    inventory.setProductAsPass(true);
                                } else {
                                    inventory.setProductAsPass(false);
                                }
                                // Products without modifiers get an empty list so OrderItemAdapter
                                // can read the modifier count safely once such a product is in the
                                // cart.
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
                        // The layout is measured again after every load, which also sets
                        // shouldExecuteOnResume for later returns.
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
     * Sizes the tax and fee summary and the bottom margin of the product grid so the grid ends
     * above the checkout area. With tax rows shown and a summary taller than its cap (90 dp on
     * tablets, 70 dp otherwise), the summary is fixed at the cap and scrolls; in every other case
     * shrinkTaxExempt wraps it. The margin covers the checkout button, the tabs when several
     * checkout types exist, and a fixed 130 or 120 passed through AndroidUtils.convertToPX.
     */
    public void fixLayout() {

        if(AndroidUtils.isTablet(context)) {
            if (taxList.size() >= 1) {
                if (taxExempt == false) {
                    int maxHeight = (int) AndroidUtils.convertDpToPixel(90, context); // Max Height
                    if (getHeightOfView(endlessScrollView) > maxHeight) {
                        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) endlessScrollView.getLayoutParams();
                        params.height = (int) AndroidUtils.convertDpToPixel(90, context);
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        endlessScrollView.setLayoutParams(params);
                        endlessScrollView.requestLayout();
                        int[] position = new int[2];
                        partition.getLocationOnScreen(position);
                        if (pref.getSingleCheckout()) {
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
        // Lets onResume reload the categories from now on.
        shouldExecuteOnResume = true;
    }

    /**
     * Lets the summary wrap its content and sets the grid's bottom margin to the checkout button,
     * the tabs when shown and the summary, plus 30 pixels; the first setMargins call, based on the
     * partition's screen position, is replaced by the next one.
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
            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(endlessScrollView) + 30);
        } else {
            setMargins(frameLayout, 0, 0, 0, getHeightOfView(btn_checkout) + getHeightOfView(tabLayout) + getHeightOfView(endlessScrollView) + 30);
        }
        frameLayout.requestLayout();
        Log.d("POSITION2", position[0] + " " + position[1] + " " + AndroidUtils.getScreenHeight() + " " + (AndroidUtils.getScreenHeight() - position[1]));
    }

    /**
     * Same as the tablet version, but the margin also covers the cart button's height.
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
     * Animates the view's layout height from its current height to the target with a decelerating
     * curve; it is made visible first so the growth can be seen.
     */
    public void expand(final View v, int duration, int targetHeight) {

        int prevHeight  = v.getHeight();
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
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
    }

    /**
     * Animates the height down to the target without hiding the view; with a duration of 0 the new
     * height applies at once.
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
     * Opens ProductDetailsFragment as a dialog: mode "E" edits the cart line at the given
     * position, any other type adds the product with the given id. This fragment is set as target,
     * and it implements the fragment's OnChangeListener.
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

    @Override
    public void onChange() {
        Log.d("TEST","TEST");
        if (salePadUse==1) {
            amount_val_keypad = 0.00;
            paymentAmount.setText("$0.00");
            salePadUse = 0;
            amount = "";
        }
        inventoryUse = 1;
        paymentAmountEditText.requestFocus();
        calculateCartAmount();
        calculateTaxAndNCA();
        orderItemAdapter.notifyDataSetChanged();
        if (cartList.size()>0) {
            cartInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        this.menu = menu;
        MenuItem menuItemSalepad = menu.findItem(R.id.action_salepad);
        MenuItem menuItemClose = menu.findItem(R.id.action_close);

        // A split with money still due is reopened; otherwise every stored split value is reset
        // and the split list cleared, so a finished or abandoned split does not carry over. This
        // uses splitAdapter, so onViewCreated must already have run.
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




            // When returning with change due, only the close item is shown, because the change
            // panel is open; otherwise the page is chosen as on a normal arrival.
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


                    if (pref.getMerchantInventory())
                    {

                        // Home page "I" opens the inventory grid and shows the compact cart bar
                        // where it exists; any other value opens the keypad and hides that bar.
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
                        // Merchants without inventory always get the keypad and a blank sale pad
                        // icon; salepadFlag is left unchanged here.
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

    @Override
    public void onResume() {
        super.onResume();
        // During a split the stored bypass wins over the in-memory toggle, so a screen rebuilt
        // mid-split keeps the bypass chosen when the split began.
        if(pref.getSplitCheck()) {
            bypassNCA = pref.getSplitNCABypass();
        }

        if (pref.getSingleCheckout()) {
            pref.setCurrentSplitCheckoutType(pref.getDefaultCheckout());
            payment.setPaymentType(pref.getDefaultCheckout());
        } else {
            if (!pref.getCurrentSplitCheckoutType().equals("")) {
                payment.setPaymentType(pref.getCurrentSplitCheckoutType());
            } else {
                Log.d("TAB", "" + tabLayout.getSelectedTabPosition());
            }
        }

        // The tax exempt toggle from the cart menu is overwritten here by the stored tax setting.
        if (pref.getTaxEnabled()) {
            taxExempt = false;
        } else {
            taxExempt = true;

        }
        if (pref.getNCAEnabled()) {
            if (pref.getSingleCheckout()) {
                if (pref.getDefaultCheckout().equals("C")) {
                    if (bypassNCA) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                // Without a stored checkout type the fee is applied unless bypassed, as for
                // credit.
                if (!pref.getCurrentSplitCheckoutType().equals("")) {
                    if (pref.getCurrentSplitCheckoutType().equals("C")) {
                        if (bypassNCA) {
                            applyNCA = false;
                        } else {
                            applyNCA = true;
                        }
                    } else {
                        applyNCA = false;
                    }
                } else {
                    if (bypassNCA) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                }
            }
        } else {
            applyNCA = false;
        }

        Log.d("RESUME", amount_val + " ");
        paymentAmountEditText.requestFocus();
        // The cart total is recomputed only while the inventory page is active.
        if (salepadFlag == 0) {
            calculateCartAmount();
        }
        orderItemAdapter.notifyDataSetChanged();

        // A changed default home page rebuilds the options menu, and onCreateOptionsMenu then
        // switches the page.
        if (pref.getDefaultHomePageChanged()) {
            currentActivity.invalidateOptionsMenu();
            pref.setDefaultHomePageChanged(false);
        }

        // The summary is hidden when there is neither tax nor fee; in the split view it is left
        // hidden.
        if (!applyNCA && taxExempt) {
            endlessScrollView.setVisibility(View.GONE);
        } else {
            if (splitLayoutFlag == 0) { //IF NOT SPLIT LAYOUT
                endlessScrollView.setVisibility(View.VISIBLE);
            }
        }

        if (applyNCA) {
            ncaContainer.setVisibility(View.VISIBLE);
            String serviceFeeName;
            // A stored fee name of "null" or empty is replaced by "Non-Cash Adj."; the label shows
            // a dollar amount in fixed-fee mode and a percentage otherwise, for example "(3.0%)".
            if (!pref.getServiceFeeName().equals("null") && !pref.getServiceFeeName().equals("")) {
                serviceFeeName = pref.getServiceFeeName();
            } else {
                serviceFeeName = "Non-Cash Adj.";
            }

            if (pref.getNCAAmountEnabled()) {
                ncaLabel.setText(serviceFeeName + " ($" + pref.getNca() + ")");
            } else {
                ncaLabel.setText(serviceFeeName + " (" + pref.getNca() + "%)");
            }

        } else {
            ncaContainer.setVisibility(View.GONE);
        }

        // The tax rows are rebuilt from the stored name-to-rate map; each entry is removed from
        // the map returned by pref.getTax() as it is copied. Example: a rate of 8 on a 25.00 sale
        // gives a first estimate of 2.00, which calculateTaxAndNCA then replaces with the rounded
        // figure.
        if (!taxExempt) {
            taxRecyclerView.setVisibility(View.VISIBLE);
            taxList.clear();
            for (Iterator<Map.Entry<String, String>> it = pref.getTax().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();

                Tax tax = new Tax();
                tax.setTaxLabel(entry.getKey() + "");
                tax.setTaxValue(Double.parseDouble(entry.getValue() + ""));
                if (amount_val + amount_val_keypad != 0) {
                    tax.setTaxValueCalculate((float) Double.parseDouble(entry.getValue() + "") * (amount_val + amount_val_keypad) / 100D);
                } else {
                    tax.setTaxValueCalculate(0.0);
                }

                it.remove();
                taxList.add(tax);

            }
            calculateTaxAndNCA();
            taxAdapter.notifyDataSetChanged();
        } else {
            taxRecyclerView.setVisibility(View.GONE);
        }


        if (cartList.size() > 0) {
            cartInfo.setVisibility(View.GONE);
        }

        // On tablets the visible panel is reset to the default home page on every resume,
        // whichever page was toggled before.
        if (AndroidUtils.isTablet(context)) {
            if (pref.getMerchantInventory()) {
                if (pref.getDefaultHomePage().equals("I")) {
                    rightSalepad.setVisibility(View.GONE);
                    menuOverlay.setVisibility(View.GONE);
                    rightMenu.setVisibility(View.VISIBLE);
                } else {
                    rightSalepad.setVisibility(View.VISIBLE);
                    menuOverlay.setVisibility(View.VISIBLE);
                    rightMenu.setVisibility(View.GONE);
                }
            } else {
                rightSalepad.setVisibility(View.VISIBLE);
                menuOverlay.setVisibility(View.VISIBLE);
                rightMenu.setVisibility(View.GONE);
            }
        }
        if (shouldExecuteOnResume) {
            if (pref.getMerchantInventory()) {
                loadCategories();
            }
        }

        // Starts BackgroundSyncTxn whenever it is not running, so it is restarted after being
        // stopped.
        if (!AndroidUtils.isMyServiceRunning(context, BackgroundSyncTxn.class)) {
            Intent intent = new Intent(currentActivity, BackgroundSyncTxn.class);
            currentActivity.startService(intent);
        }
        Log.d("RESUME1", amount_val + " ");
    }


    @Override
    public void onClick(View v) {
        Log.d("CLICK", v.getId() + "");
        if (v == btn1) {
            append(1);
        } else if (v == btn2) {
            append(2);
        } else if (v == btn3) {
            append(3);
        } else if (v == btn4) {
            append(4);
        } else if (v == btn5) {
            append(5);
        } else if (v == btn6) {
            append(6);
        } else if (v == btn7) {
            append(7);
        } else if (v == btn8) {
            append(8);
        } else if (v == btn9) {
            append(9);
        } else if (v == btn0) {
            append(0);
        } else if (v == btnBack) {
            backButtonPress();
        } else if (v == btn_checkout) {
            btnCheckout();
        } else if (v == btn_clear) {
            clearButtonPress();
        }

        if (v == btnC1) {
            appendC(1);
        } else if (v == btnC2) {
            appendC(2);
        } else if (v == btnC3) {
            appendC(3);
        } else if (v == btnC4) {
            appendC(4);
        } else if (v == btnC5) {
            appendC(5);
        } else if (v == btnC6) {
            appendC(6);
        } else if (v == btnC7) {
            appendC(7);
        } else if (v == btnC8) {
            appendC(8);
        } else if (v == btnC9) {
            appendC(9);
        } else if (v == btnCclear) {
            clearButtonPressC();
        } else if (v == btnC0) {
            appendC(0);
        } else if (v == btnCback) {
            backButtonPressC();
        }
    }

    /**
     * Starts checkout. Entering it always empties the cash-given pad. With no split part paid yet
     * (count 0) the total must be positive: the split total in the split view, else cart plus
     * keypad. Cash, check and gift ("K", "Q", "G") open the charge pad; other types go straight to
     * fetchUserSettings once any split choice is valid.
     */
    public void btnCheckout() {
        Log.d("AMOUNT", amount_val + payment.getPaymentType());
        paymentCashAmount.setText("$0.00");
        amount_valc = 0;
        amountc = "";
        if (pref.getCheckoutCount() == 0) {
            // The bypass is stored at the start so split parts, and a screen rebuilt mid-split,
            // keep the same fee decision.
            pref.setSplitNCABypass(bypassNCA);
            if ((splitLayoutFlag == 1 ? pref.getSplitTotalAmount() : (float) (amount_val + amount_val_keypad)) > 0) {
                if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("Q") || payment.getPaymentType().equals("G")) {
                    // Cash, check and gift payments go through the cash charge pad first
                    if (!splitSelectionValid()) {
                        return;
                    }
                    cashChargeSalePad.setVisibility(View.VISIBLE);
                    cashChargeSalePadLayout = 1;
                    if (AndroidUtils.isTablet(context)) {
                        menuOverlay.setVisibility(View.VISIBLE);
                    }
                    currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                    currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                    MenuItem item = menu.findItem(R.id.action_salepad);
                    MainActivity.heading.setPadding(40, 0, 0, 0);
                    item.setVisible(false);
                    menu.findItem(R.id.action_close).setVisible(true);
                    if (payment.getPaymentType().equals("K")) {
                        MainActivity.heading.setText("CASH CHARGE");
                        Log.d("CHARGE", "CASH");
                    } else if (payment.getPaymentType().equals("Q")) {
                        MainActivity.heading.setText("CHECK CHARGE");
                        Log.d("CHARGE", "CHECK");
                    } else if (payment.getPaymentType().equals("G")) {
                        MainActivity.heading.setText("GIFT CHARGE");
                        Log.d("CHARGE", "GIFT");
                    }
                    Log.d("CHARGE", "INVALIDATE");
                    // The pad is already open here; this only records the split type and amount,
                    // whose validity splitSelectionValid has just confirmed.
                    if (splitLayoutFlag == 1) {
                        if (!(splitByAmount.getText().toString().equals(""))) {
                            if (splitByAmountFlag) {
                                if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                                    AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                                } else {
                                    pref.setSplitType("A");
                                    pref.setSplitCheck(true);
                                    pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                                }
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                            }
                        } else {
                            if (split[splitSpinner.getSelectedItemPosition()] != 0) {
                                pref.setSplitType("T");
                                pref.setSplitCheck(true);
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please select split type.");
                            }
                        }
                    }
                } else {
                    // For card types a split must have a valid amount no greater than the amount
                    // due, or a chosen count, before settings are fetched. Example: with 40.00
                    // due, typing 50 shows the due amount alert and nothing is charged.
                    if (splitLayoutFlag == 1) {
                        if (!(splitByAmount.getText().toString().equals(""))) {
                            if (splitByAmountFlag) {
                                if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                                    AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                                } else {
                                    pref.setSplitType("A");
                                    pref.setSplitCheck(true);
                                    pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                                    fetchUserSettings();
                                }
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                            }
                        } else {
                            if (split[splitSpinner.getSelectedItemPosition()] != 0) {
                                pref.setSplitType("T");
                                pref.setSplitCheck(true);
                                fetchUserSettings();
                            } else {
                                AndroidUtils.showAlertDialog(currentActivity, "Please select split type.");
                            }
                        }
                    } else {

                        fetchUserSettings();

                    }
                }
            } else {
                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
            }
        } else {

            // Later split parts keep the split type chosen for the first part; only amount splits
            // need a new amount each time, which must be present and no greater than the amount
            // due.
            if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("Q") || payment.getPaymentType().equals("G")) {
                // The amount is checked before the pad opens, so a refused amount is not charged.
                if (pref.getSplitType().equals("A")) {
                    if (splitByAmountFlag) {
                        if (splitByAmount.getText().toString().isEmpty()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Please enter due amount.");
                            return;
                        } else if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                            return;
                        } else {
                            pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                        }
                    } else {
                        AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                        return;
                    }
                }
                cashChargeSalePad.setVisibility(View.VISIBLE);
                cashChargeSalePadLayout = 1;
                if (AndroidUtils.isTablet(context)) {
                    menuOverlay.setVisibility(View.VISIBLE);
                }
                currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                MenuItem item = menu.findItem(R.id.action_salepad);
                MainActivity.heading.setPadding(40, 0, 0, 0);
                item.setVisible(false);
                menu.findItem(R.id.action_close).setVisible(true);
                if (payment.getPaymentType().equals("K")) {
                    MainActivity.heading.setText("CASH CHARGE");
                    Log.d("CHARGE", "CASH");
                } else if (payment.getPaymentType().equals("Q")) {
                    MainActivity.heading.setText("CHECK CHARGE");
                    Log.d("CHARGE", "CHECK");
                } else if (payment.getPaymentType().equals("G")) {
                    MainActivity.heading.setText("GIFT CHARGE");
                    Log.d("CHARGE", "GIFT");
                }
                Log.d("CHARGE", "INVALIDATE");
            } else {
                if (pref.getSplitType().equals("A")) {
                    if (splitByAmountFlag) {
                        if (splitByAmount.getText().toString().isEmpty()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Please enter due amount.");
                        } else if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                            AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                        } else {
                            pref.setSplitByAmount(Float.parseFloat(splitByAmount.getText().toString()));
                            fetchUserSettings();
                        }
                    } else {
                        AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                    }
                } else {
                    fetchUserSettings();
                }
            }
        }
    }

    /**
     * Returns true outside the split view. In the split view a typed amount must have parsed and
     * must not exceed the amount due, and without an amount a split count must be chosen. Each
     * refusal shows its reason before returning false.
     */
    private boolean splitSelectionValid() {
        if (splitLayoutFlag != 1) {
            return true;
        }
        if (!(splitByAmount.getText().toString().equals(""))) {
            if (!splitByAmountFlag) {
                AndroidUtils.showAlertDialog(currentActivity, "Please enter valid amount.");
                return false;
            }
            if (Float.parseFloat(splitByAmount.getText().toString()) > pref.getSplitDueAmount()) {
                AndroidUtils.showAlertDialog(currentActivity, "Amount must not be greater than due amount.");
                return false;
            }
            return true;
        }
        if (split[splitSpinner.getSelectedItemPosition()] != 0) {
            return true;
        }
        AndroidUtils.showAlertDialog(currentActivity, "Please select split type.");
        return false;
    }

    /**
     * Accepts the cash given once it covers the payment subtotal, tax and fee included. Example:
     * subtotal 27.96 and 30.00 given gives change of 2.04, which is added to the payment's cash
     * charges and stored with the amount given, so the change panel can show it when the screen
     * returns with "from" = "R".
     */
    public void btnCheckoutC() {
        Log.d("AMOUNTC", amount_valc + "");
        if ((float) amount_valc >= payment.getSubtotal()) {
            cashChargeSalePadLayout = 0;
            cashChargeSalePad.setVisibility(View.GONE);

            // Restores the action bar to the page the pad covered, the sale page or the split
            // view.
            if (splitLayoutFlag == 0) { //IF NOT SPLIT LAYOUT
                currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
                currentActivity.getSupportActionBar().setHomeButtonEnabled(true);

                MenuItem item = menu.findItem(R.id.action_salepad);
                MainActivity.heading.setPadding(0, 0, 0, 0);
                item.setVisible(true);
                menu.findItem(R.id.action_close).setVisible(false);

                if (salepadFlag == 0) {
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                    MainActivity.heading.setText("Sale - Inventories");
                } else {
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                    MainActivity.heading.setText("Sale - Keypad");
                }
            } else {
                currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                currentActivity.getSupportActionBar().setHomeButtonEnabled(false);

                MenuItem item = menu.findItem(R.id.action_salepad);
                MainActivity.heading.setPadding(40, 0, 0, 0);
                item.setVisible(false);
                menu.findItem(R.id.action_close).setVisible(true);
                MainActivity.heading.setText("Split");
            }

            List<Float> cashCharge = payment.getCashCharge();
            float change = (float) amount_valc - payment.getSubtotal();
            cashCharge.add(change);
            payment.setCashCharge(cashCharge);
            pref.setChangeGivenAmount((float) amount_valc);
            pref.setChangeAmount(change);
            fetchUserSettings();

        } else {
            AndroidUtils.showAlertDialog(currentActivity, "Amount should not be less than total.");
        }

    }

    /**
     * Recomputes totals, fills the payment and stores it in the preferences, then starts the next
     * screen. Outside a split the checkout count is reset and the payment amount is the full cart
     * plus keypad; during a split calculateTaxAndNCA has already set the part amount. On the
     * device name checked here, the secondary screen service is stopped first.
     */
    public void loadNextPage()
    {
        calculateTaxAndNCA();
        Log.d("SUBTOTAL",payment.getTax() + " " + payment.getNca() + " " + payment.getSubtotal());
        if(AndroidUtils.getDeviceName().equals("PAX E800") && AndroidUtils.isMyServiceRunning(currentActivity, SecondaryScreenService.class)) {
            Intent service = new Intent(currentActivity, SecondaryScreenService.class);
            currentActivity.stopService(service);
        }
        if (!pref.getSplitCheck()) {
            pref.setCheckoutCount(0);
            payment.setPaymentAmount((float) (amount_val + amount_val_keypad));
            payment.setKeypadPrice((float) amount_val_keypad);
        }
        payment.setInventories(cartList);
        if (taxExempt)
            payment.setTaxExempt(true);
        else
            payment.setTaxExempt(false);
        payment.setSavedOrderID(""+savedOrderID);
        payment.setTip(0);
        pref.setPayment(payment);
        // With the disclosure enabled and the fee applied, the disclosure screen comes first; in
        // every other case the route is the same: with tips off, the summary or the card reader;
        // with tips on, cash, gift and check go to the summary or reader, while other types go to
        // the signature screen when tip-on-sign and signature are on, and to the tip screen
        // otherwise.
        if (pref.getDisclosureEnabled()) {
            if (applyNCA)
                startActivity(new Intent(context, DisclosureActivity.class));
            else {
                if (pref.getTipEnabled()) {
                    if (pref.getSignEnabled()) {
                        if (pref.getTipOnSignEnabled()) {
                            if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                                if (pref.getSummaryEnabled()) {
                                    startActivity(new Intent(context, SummaryActivity.class));
                                } else {
                                    startActivity(new Intent(context, ReaderActivity.class));
                                }
                            }
                            else {
                                startActivity(new Intent(context, SignatureActivity.class));
                            }
                        } else {
                            if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                                if (pref.getSummaryEnabled()) {
                                    startActivity(new Intent(context, SummaryActivity.class));
                                } else {
                                    startActivity(new Intent(context, ReaderActivity.class));
                                }
                            }
                            else {
                                startActivity(new Intent(context, AddTipActivity.class));
                            }
                        }
                    } else {
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            if (pref.getSummaryEnabled()) {
                                startActivity(new Intent(context, SummaryActivity.class));
                            } else {
                                startActivity(new Intent(context, ReaderActivity.class));
                            }
                        }
                        else {
                            startActivity(new Intent(context, AddTipActivity.class));
                        }
                    }
                } else {
                    if (pref.getSummaryEnabled()) {
                        startActivity(new Intent(context, SummaryActivity.class));
                    } else {
                        startActivity(new Intent(context, ReaderActivity.class));
                    }
                }
            }
        }
        else
        {
            if (pref.getTipEnabled()) {
                if (pref.getSignEnabled()) {
                    if (pref.getTipOnSignEnabled()) {
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            if (pref.getSummaryEnabled()) {
                                startActivity(new Intent(context, SummaryActivity.class));
                            } else {
                                startActivity(new Intent(context, ReaderActivity.class));
                            }
                        }
                        else {
                            startActivity(new Intent(context, SignatureActivity.class));
                        }
                    } else {
                        if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                            if (pref.getSummaryEnabled()) {
                                startActivity(new Intent(context, SummaryActivity.class));
                            } else {
                                startActivity(new Intent(context, ReaderActivity.class));
                            }
                        }
                        else {
                            startActivity(new Intent(context, AddTipActivity.class));
                        }
                    }
                } else {
                    if (payment.getPaymentType().equals("K") || payment.getPaymentType().equals("G") || payment.getPaymentType().equals("Q")) {
                        if (pref.getSummaryEnabled()) {
                            startActivity(new Intent(context, SummaryActivity.class));
                        } else {
                            startActivity(new Intent(context, ReaderActivity.class));
                        }
                    }
                    else {
                        startActivity(new Intent(context, AddTipActivity.class));
                    }
                }
            } else {
                if (pref.getSummaryEnabled()) {
                    startActivity(new Intent(context, SummaryActivity.class));
                } else {
                    startActivity(new Intent(context, ReaderActivity.class));
                }
            }
        }
    }

    /**
     * Refreshes all stored merchant settings before payment so the next screens use current rules,
     * then calls loadNextPage. If the request fails it still continues with the settings already
     * stored.
     */
    public void fetchUserSettings()
    {
        progressDialog = AndroidUtils.showLoadingDialog(context,"Processing...");
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("user_id", pref.getUserId());
        postParams.put("user_token", pref.getUserToken());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchusersettings, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                Log.d("RESULT",result);
                try {
                    JSONObject response = new JSONObject(result);
                    if(response.getString("status").equals("1"))
                    {
                        String userInfo = response.getString("user_settings");
                        JSONObject user = new JSONObject(userInfo);
                        pref.setUserPin(user.getString("user_pin"));
                        pref.setUserType(user.getString("user_type"));
                        if(user.getString("user_tax_enabled").equals("Y"))
                        {
                            pref.setTaxEnabled(true);
                        }
                        else
                        {
                            pref.setTaxEnabled(false);
                        }
                        if(user.getString("user_tablet_portrait_enabled").equals("Y"))
                        {
                            pref.setUserPortraitEnabled(true);
                        }
                        else
                        {
                            pref.setUserPortraitEnabled(false);
                        }
                        if(user.getString("user_tip_enabled").equals("Y"))
                        {
                            pref.setTipEnabled(true);
                            if(user.getString("user_custom_tip_enabled").equals("Y"))
                            {
                                pref.setCustomTipEnabled(true);
                            }
                            else
                            {
                                pref.setCustomTipEnabled(false);
                            }
                            if(user.getString("user_tip_on_sign_enabled").equals("Y"))
                            {
                                pref.setTipOnSignEnabled(true);
                            }
                            else
                            {
                                pref.setTipOnSignEnabled(false);
                            }
                        }
                        else
                        {
                            pref.setTipEnabled(false);
                            pref.setCustomTipEnabled(false);
                            pref.setTipOnSignEnabled(false);
                        }
                        if(user.getString("merchant_rsai_enabled").equals("Y"))
                        {
                            pref.setRSAIEnabled(true);
                        }
                        else
                        {
                            pref.setRSAIEnabled(false);
                        }
                        if(user.getString("merchant_tip_nca_enabled").equals("Y"))
                        {
                            pref.setNCAOnTipEnabled(true);
                        }
                        else
                        {
                            pref.setNCAOnTipEnabled(false);
                        }
                        if(user.getString("user_tip_adjustment_enabled").equals("Y"))
                        {
                            pref.setTipAdjustEnabled(true);
                        }
                        else
                        {
                            pref.setTipAdjustEnabled(false);
                        }
                        pref.setSignWindow(user.getString("user_sign_window"));
                        pref.setDefaultTip1(Float.parseFloat(user.getString("user_default_tip1")));
                        pref.setDefaultTip2(Float.parseFloat(user.getString("user_default_tip2")));
                        pref.setDefaultTip3(Float.parseFloat(user.getString("user_default_tip3")));
                        pref.setCustomTip1(Float.parseFloat(user.getString("user_custom_tip1")));
                        pref.setCustomTip2(Float.parseFloat(user.getString("user_custom_tip2")));
                        pref.setCustomTip3(Float.parseFloat(user.getString("user_custom_tip3")));
                        if(user.getString("user_sign_enabled").equals("Y"))
                        {
                            pref.setSignEnabled(true);
                        }
                        else
                        {
                            pref.setSignEnabled(false);
                        }
                        // Every enabled checkout type overwrites the default, so the last enabled
                        // one in the order credit, debit, cash, check, gift, EBT wins. With credit
                        // and cash on, the default becomes "K" and the count 2 turns single
                        // checkout off; with only debit on, the default is "D" and single checkout
                        // is on. With none on, the count is 0 and the default is left as it was.
                        int checkCount=0;
                        if(user.getString("merchant_checkout_credit").equals("Y"))
                        {
                            pref.setCheckoutCredit(true);
                            pref.setDefaultCheckout("C");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutCredit(false);
                        }
                        if(user.getString("merchant_checkout_debit").equals("Y"))
                        {
                            pref.setCheckoutDebit(true);
                            pref.setDefaultCheckout("D");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutDebit(false);
                        }
                        if(user.getString("merchant_checkout_cash").equals("Y"))
                        {
                            pref.setCheckoutCash(true);
                            pref.setDefaultCheckout("K");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutCash(false);
                        }
                        if(user.getString("merchant_checkout_check").equals("Y"))
                        {
                            pref.setCheckoutCheck(true);
                            pref.setDefaultCheckout("Q");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutCheck(false);
                        }
                        if(user.getString("merchant_checkout_gift").equals("Y"))
                        {
                            pref.setCheckoutGift(true);
                            pref.setDefaultCheckout("G");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutGift(false);
                        }
                        if(user.getString("merchant_checkout_ebt").equals("Y"))
                        {
                            pref.setCheckoutEbt(true);
                            pref.setDefaultCheckout("E");
                            checkCount++;
                        }
                        else
                        {
                            pref.setCheckoutEbt(false);
                        }
                        if(checkCount!=1)
                        {
                            pref.setSingleCheckout(false);
                        }
                        else
                        {
                            pref.setSingleCheckout(true);
                        }
                        if(user.getString("user_sign_threshold_enabled").equals("Y"))
                        {
                            pref.setSignatureThresholdEnabled(true);
                        }
                        else
                        {
                            pref.setSignatureThresholdEnabled(false);
                        }
                        pref.setSignatureThreshold(Float.parseFloat(user.getString("user_sign_threshold_value")));
                        if(user.getString("user_summary_enabled").equals("Y"))
                        {
                            pref.setSummaryEnabled(true);
                        }
                        else
                        {
                            pref.setSummaryEnabled(false);
                        }
                        if(user.getString("user_nca_enabled").equals("Y"))
                        {
                            pref.setNCAEnabled(true);
                        }
                        else
                        {
                            pref.setNCAEnabled(false);
                        }
                        if(user.getString("user_disclosure_enabled").equals("Y"))
                        {
                            pref.setDisclosureEnabled(true);
                        }
                        else
                        {
                            pref.setDisclosureEnabled(false);
                        }
                        if(user.getString("user_inventory_enabled").equals("Y"))
                        {
                            pref.setMerchantInventory(true);
                        }
                        else
                        {
                            pref.setMerchantInventory(false);
                        }
                        pref.setDefaultHomePage(user.getString("user_default_homepage"));
                        if(user.getString("user_pin_enabled").equals("Y"))
                        {
                            pref.setPinEnabled(true);
                        }
                        else {
                            pref.setPinEnabled(false);
                        }
                        if(user.getString("user_receipt_enabled").equals("Y"))
                        {
                            pref.setReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setReceiptEnabled(false);
                        }
                        if(user.getString("user_customer_receipt_enabled").equals("Y"))
                        {
                            pref.setCustomerReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setCustomerReceiptEnabled(false);
                        }
                        if(user.getString("user_text_receipt_enabled").equals("Y"))
                        {
                            pref.setTextReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setTextReceiptEnabled(false);
                        }
                        if(user.getString("user_email_receipt_enabled").equals("Y"))
                        {
                            pref.setEmailReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setEmailReceiptEnabled(false);
                        }
                        if(user.getString("user_print_receipt_enabled").equals("Y"))
                        {
                            pref.setPrintReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setPrintReceiptEnabled(false);
                        }
                        if(user.getString("user_sign_receipt_enabled").equals("Y"))
                        {
                            pref.setSignReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setSignReceiptEnabled(false);
                        }
                        if(user.getString("user_product_receipt_enabled").equals("Y"))
                        {
                            pref.setProductReceiptEnabled(true);
                        }
                        else
                        {
                            pref.setProductReceiptEnabled(false);
                        }
                        pref.setReceiptHeader(user.getString("user_receipt_header1"),"1");
                        pref.setReceiptHeader(user.getString("user_receipt_header2"),"2");
                        pref.setReceiptHeader(user.getString("user_receipt_header3"),"3");
                        pref.setReceiptHeader(user.getString("user_receipt_header4"),"4");
                        pref.setReceiptHeader(user.getString("user_receipt_header5"),"5");
                        pref.setReceiptFooter(user.getString("user_receipt_footer1"),"1");
                        pref.setReceiptFooter(user.getString("user_receipt_footer2"),"2");
                        pref.setReceiptFooter(user.getString("user_receipt_footer3"),"3");
                        pref.setReceiptFooter(user.getString("user_receipt_footer4"),"4");
                        pref.setReceiptFooter(user.getString("user_receipt_footer5"),"5");
                        pref.setNca(Float.parseFloat(user.getString("merchant_nca")));
                        pref.setServiceFeeName(user.getString("user_nca_name"));
                        if(user.getString("user_nca_amount_enabled").equals("Y"))
                        {
                            pref.setNCAAmountEnabled(true);
                        }
                        else
                        {
                            pref.setNCAAmountEnabled(false);
                        }
                        // Any value other than "N" enables the automatic batch close, using the
                        // server time or, when it is "null" or empty, a fixed fallback time; "N"
                        // stores an empty time. Only devices reporting the PAX manufacturer then
                        // set the batch close alarm.
                        if(!user.getString("merchant_batch_auto_close_enabled").equals("N"))
                        {
                            if(user.getString("merchant_batch_close_time").equals("null") || user.getString("merchant_batch_close_time").equals(""))
                            {
                                pref.setBatchCloseTime("17:30:00");
                            }
                            else {
                                Log.d("BATCH TIME", user.getString("merchant_batch_close_time"));
                                pref.setBatchCloseTime(user.getString("merchant_batch_close_time"));
                            }
                        }
                        else
                        {
                            pref.setBatchCloseTime("");
                        }
                        if (AndroidUtils.getDeviceManufacturer().equals("PAX"))
                            new AndroidUtils().setBatchCloseAlarm(context);
                        // Taxes are stored twice, as the raw JSON and as a name-to-rate map;
                        // onResume rebuilds the tax rows from the map.
                        HashMap<String,String> hMap = new HashMap<>();
                        JSONArray tax = user.getJSONArray("user_tax");
                        for(int i=0;i<tax.length();i++)
                        {
                            JSONObject taxObj = (JSONObject)tax.get(i);
                            hMap.put(taxObj.getString("tax_name"),taxObj.getString("tax_value"));
                        }
                        pref.setTaxJSONData(user.getString("user_tax"));
                        pref.setTax(hMap);
                        loadNextPage();
                    }
                    else if(response.getString("status").equals("0") && response.has("auth"))
                    {
                        // A refused session clears the stored session, stops DeviceService on
                        // devices not made by PAX, opens login and finishes the activity.
                        if(response.getString("auth").equals("F"))
                        {
                            pref.clearSession();
                            if(!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                                Intent stopIntent = new Intent(currentActivity, DeviceService.class);
                                currentActivity.stopService(stopIntent);
                            }
                            Intent login = new Intent(context,LoginActivity.class);
                            login.putExtra("session","1");
                            startActivity(login);
                            currentActivity.finish();
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                loadNextPage();
                Log.d("ERROR",result);
            }
        },currentActivity,postParams);
    }

    /**
     * Resets the cash-given entry to zero, both the digit string and the field.
     */
    public void clearButtonPressC()
    {
        amountc = "";
        amount_valc = 0;
        paymentCashAmount.setText("$0.00");
        cashAmount.setText("");
    }

    /**
     * Resets only the keypad part of the sale; cart lines stay, and totals are recomputed without
     * the keypad amount.
     */
    public void clearButtonPress()
    {
        amount = "";
        amount_val_keypad = 0;
        paymentAmount.setText("$0.00");
        paymentAmountEditText.setText("");
        payment.setPaymentAmount(0);
        calculateTaxAndNCA();
    }

    /**
     * Drops the last cents digit: "125" (1.25) becomes "12" (0.12), and removing the final digit
     * shows 0.00. Totals are recomputed even when there was nothing to remove.
     */
    public void backButtonPress()
    {
        if(amount.length()>0)
        {
            amount = amount.substring(0, amount.length() - 1);
            if (amount.length() == 0) {
                paymentAmount.setText("$" + String.format(Locale.US, "%.2f", 0.00));
                amount_val_keypad = Double.parseDouble(String.format(Locale.US, "%.2f", 0.00));
            } else {
                String value = String.format(Locale.US, "%.2f", Double.parseDouble(amount) / 100);
                paymentAmount.setText("$" + AndroidUtils.formattedNumber(value));
                amount_val_keypad = Double.parseDouble(String.format(Locale.US, "%.2f", Double.parseDouble(amount) / 100));
            }
        }
        calculateTaxAndNCA();
    }

    /**
     * Same as backButtonPress for the cash-given digits, without recomputing totals, since the
     * cash given does not affect them.
     */
    public void backButtonPressC()
    {
        if(amountc.length()>0)
        {
            amountc = amountc.substring(0, amountc.length() - 1);
            if (amountc.length() == 0) {
                paymentCashAmount.setText("$" + String.format(Locale.US, "%.2f", 0.00));
                amount_valc = Double.parseDouble(String.format(Locale.US, "%.2f", 0.00));
            } else {
                String value = String.format(Locale.US, "%.2f", Double.parseDouble(amountc) / 100);
                paymentCashAmount.setText("$" + AndroidUtils.formattedNumber(value));
                amount_valc = Double.parseDouble(String.format(Locale.US, "%.2f", Double.parseDouble(amountc) / 100));
            }
        }
    }

    /**
     * Accepts a digit only while the displayed text, dollar sign included, is shorter than 10
     * characters. The digits are read as cents: "12" plus 5 gives "125", shown as 1.25 and stored
     * in amount_val_keypad.
     */
    private void append(int number) {
        if(paymentAmount.getText().toString().length() < 10) {
            amount = amount + number;
            Log.d("AMOUNT", amount);
            String value = String.format(Locale.US, "%.2f", Double.parseDouble(amount) / 100);
            paymentAmount.setText("$" + AndroidUtils.formattedNumber(value));
            amount_val_keypad = Double.parseDouble(String.format(Locale.US, "%.2f", Double.parseDouble(amount) / 100));
            calculateTaxAndNCA();
            salePadUse=1;
        }
    }

    // Appends a digit to the cash amount, which is kept in cents.
    private void appendC(int value) {
        amountc = amountc + value;
        String formattedAmount = String.format(Locale.US, "%.2f", (Double.parseDouble(amountc) / 100));
        paymentCashAmount.setText("$" + AndroidUtils.formattedNumber(formattedAmount));
        amount_valc = Double.parseDouble(String.format(Locale.US, "%.2f", (Double.parseDouble(amountc) / 100)));
    }

    /**
     * Sums unit total times quantity over the cart: two lines of 12.00 × 2 and 3.50 × 1 give
     * 27.50. Only compact phones update the summary bar, since the bar's views exist only there.
     */
    public void calculateCartAmount() {
        if (cartList.size() > 0) {
            cartInfo.setVisibility(View.GONE);
        }
        double total = 0;
        for (int i = 0; i < cartList.size(); i++) {
            total = total + cartList.get(i).getProductTotalPrice() * cartList.get(i).getInventoryQuantity();
        }
        amount_val = total;
        if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800")) {
            Log.d("CART", cartList.size() + " Items Added");
            orderQuantity.setText(cartList.size() + " Items Added");
            orderPrice.setText("$" + AndroidUtils.formattedNumber(String.valueOf(total)));
        }
    }

    /**
     * Recomputes tax, fee and total and writes them into payment and onto the checkout button.
     * Each tax line and the fee are rounded to two decimals with DecimalFormat, whose default
     * rounding is half-even. Outside a split the base is cart plus keypad; during a split it is
     * the current part. When single checkout is off the selected tab decides the fee, so a tab
     * must be selected.
     */
    public void calculateTaxAndNCA() {
        float nca = 0.0f;

        if (pref.getSplitCheck() == true) {
            if (pref.getSingleCheckout() == true) {
                if (pref.getDefaultCheckout().equals("C")) {
                    if (pref.getSplitNCABypass() == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString().equals("C")) {
                    if (pref.getSplitNCABypass() == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            }

            // A count split divides the split total evenly and rounds to cents: 100.00 in 3 parts
            // gives round(10000 / 3) / 100 = 33.33, and the last part (checkout count 2) takes the
            // stored amount due, 33.34, so the parts add up to 100.00.
            float splitAmount = 0.0f;

            // Type "T" divides the split total evenly, so getSplitCount() must be non-zero; its
            // last share is what is still due, so the shares add up to the total. Any other type
            // uses a fixed amount per split.
            if (pref.getSplitType().equals("T")) {
                splitAmount = Math.round(pref.getSplitTotalAmount() * 100 / pref.getSplitCount()) / 100f;
                if (pref.getCheckoutCount() == pref.getSplitCount() - 1) {
                    splitAmount = pref.getSplitDueAmount();
                }
            } else {
                splitAmount = pref.getSplitByAmount();
            }

            float tax = 0.0f;

            if (!taxExempt) {
                taxRecyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < taxList.size(); i++) {

                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
                    // Each rate is applied to the part: 8% of 33.33 is 2.6664, which becomes 2.67.
                    float totalTax = Float.parseFloat(df.format((float) (splitAmount * taxList.get(i).getTaxValue()) / 100));
                    tax = tax + totalTax;
                    taxList.get(i).setTaxValueCalculate(Double.parseDouble(df.format(totalTax)));
                }
                payment.setTax(tax);
                taxAdapter.notifyDataSetChanged();
            } else {
                payment.setTax(tax);
                taxRecyclerView.setVisibility(View.GONE);
            }

            if (applyNCA) {
                ncaContainer.setVisibility(View.VISIBLE);
                if (pref.getNCAAmountEnabled()) {
                    float amount = pref.getNca();
                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
                    nca = Float.parseFloat(df.format(amount));
                } else {
                    // A percentage fee applies to the part plus its tax: 3% of 36.00 is 1.08; in
                    // fixed mode the stored amount is used whatever the sale total.
                    float amount = (float) (pref.getNca() * (splitAmount + tax)) / 100;
                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
                    nca = Float.parseFloat(df.format(amount));
                }
                ncaValue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(nca)));
                payment.setNca(nca);
            } else {
                ncaContainer.setVisibility(View.GONE);
                payment.setNca(nca);
            }
            double total = splitAmount + nca + tax;

            // Subtotal keeps part plus fee plus tax, while total is set again below to the part
            // alone, so afterwards getSubtotal and getTotal differ by the tax and fee.
            payment.setSubtotal((float) total);
            payment.setTotal((float) total);
            if (total > 0.0) {
                btn_checkout.setText("Checkout $" + AndroidUtils.formattedNumber(String.valueOf(total)));
            } else {
                btn_checkout.setText("Checkout");
            }
            payment.setPaymentAmount((float) splitAmount);
            payment.setTotal((float) splitAmount);

        } else {
            if (pref.getSingleCheckout() == true) {
                if (pref.getDefaultCheckout().equals("C")) {
                    if (bypassNCA == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString().equals("C")) {
                    if (bypassNCA == true) {
                        applyNCA = false;
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            }
            float tax = 0.0f;
            if (!taxExempt) {
                taxRecyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < taxList.size(); i++) {
                    // Example: a 25.00 sale at 7.5% gives exactly 1.875, which half-even rounding
                    // makes 1.88.
                    float amount = (float) ((amount_val + amount_val_keypad) * taxList.get(i).getTaxValue()) / 100;
                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
                    float totalTax = Float.parseFloat(df.format(amount));
                    tax = tax + totalTax;
                    taxList.get(i).setTaxValueCalculate(Double.parseDouble(df.format(totalTax)));
                }
                payment.setTax(tax);
                taxAdapter.notifyDataSetChanged();
            } else {
                payment.setTax(tax);
                taxRecyclerView.setVisibility(View.GONE);
            }
            Log.d("APPLYNCA", applyNCA + "");

            if (applyNCA) {
                ncaContainer.setVisibility(View.VISIBLE);
                if (pref.getNCAAmountEnabled()) {
                    float amount = pref.getNca();
                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
                    nca = Float.parseFloat(df.format(amount));
                } else {
                    // With the 1.88 tax, a 4% fee on 26.88 is 1.0752, which becomes 1.08, and the
                    // total is 25.00 + 1.08 + 1.88 = 27.96. In fixed-fee mode an empty sale still
                    // totals the fee, so the button shows that amount.
                    float amount = pref.getNca() * ((float) (amount_val + amount_val_keypad) + tax) / 100;
                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
                    nca = Float.parseFloat(df.format(amount));
                }
                ncaValue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(nca)));
                payment.setNca(nca);
            } else {
                ncaContainer.setVisibility(View.GONE);
                payment.setNca(nca);
            }
            double total = (amount_val + amount_val_keypad) + nca + tax;
            payment.setSubtotal((float) total);
            payment.setTotal((float) total);
            if (total > 0) {
                btn_checkout.setText("Checkout $" + AndroidUtils.formattedNumber(String.valueOf(total)));
            } else {
                btn_checkout.setText("Checkout");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("CLICK", "MENU");
        // Close is handled for every merchant; the sale pad toggle only for merchants with
        // inventory. Anything else goes to the superclass.
        if (pref.getMerchantInventory() || item.getItemId() == R.id.action_close) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_close) {
                // Close acts on the topmost overlay first: the change panel, then the charge pad,
                // and last the split view, which asks for confirmation.
                if (changeGiveLayout == 1) {
                    btnCashGiven();
                } else if (cashChargeSalePadLayout == 1) {
                    cashChargeSalePadLayout = 0;
                    cashChargeSalePad.setVisibility(View.GONE);
                    if (splitLayoutFlag == 0) {
                        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
                        currentActivity.getSupportActionBar().setHomeButtonEnabled(true);
                        MenuItem keypad = menu.findItem(R.id.action_salepad);
                        MainActivity.heading.setPadding(0, 0, 0, 0);
                        keypad.setVisible(true);
                        menu.findItem(R.id.action_close).setVisible(false);

                        if (salepadFlag == 0) {
                            keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                            MainActivity.heading.setText("Sale - Inventories");
                            if (AndroidUtils.isTablet(context))
                                menuOverlay.setVisibility(View.GONE);
                        } else {
                            keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                            MainActivity.heading.setText("Sale - Keypad");
                        }
                    } else {
                        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.empty);
                        currentActivity.getSupportActionBar().setHomeButtonEnabled(false);
                        MenuItem keypad = menu.findItem(R.id.action_salepad);
                        MainActivity.heading.setPadding(40, 0, 0, 0);
                        keypad.setVisible(false);
                        menu.findItem(R.id.action_close).setVisible(true);
                        MainActivity.heading.setText("Split");

                    }
                } else if (splitLayoutFlag == 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
                    alertDialog.setTitle(context.getResources().getString(R.string.app_name));
                    alertDialog.setMessage("Do you want to exit the transaction process ? This will remove all the remaining transactions.");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving a split erases every stored split value and the split list,
                            // turns the tax exempt and bypass toggles off, switches the fee back
                            // on whenever it is enabled, and recomputes totals for the plain sale
                            // before restoring the page recorded in salepadFlag.
                            splitLayoutFlag = 0;
                            pref.setSplitCheck(false);
                            pref.setSplitDueAmount(0.0f);
                            pref.setSplitTotalAmount(0.0f);
                            pref.setCheckoutCount(0);
                            pref.setSplitCount(0);
                            pref.setParentId(0);
                            pref.setSplitInventories("");
                            pref.setCurrentSplitCheckoutType("");
                            pref.setSplitTaxExempt(false);
                            pref.setSplitNCABypass(false);
                            pref.setSplitTransaction("");
                            splitPayment.clear();
                            splitAdapter.notifyDataSetChanged();
                            splitRecyclerView.removeAllViews();
                            splitRecyclerView.setVisibility(View.GONE);
                            taxExempt = false;
                            bypassNCA = false;
                            if (pref.getNCAEnabled()) {
                                applyNCA = true;
                            } else {
                                applyNCA = false;
                            }
                            calculateTaxAndNCA();
                            splitLayout.setVisibility(View.GONE);
                            endlessScrollView.setVisibility(View.VISIBLE);

                            if (AndroidUtils.isTablet(currentActivity)) {
                                menuOverlay.setVisibility(View.GONE);
                            } else {
                                cartLayout.setVisibility(View.VISIBLE);
                            }


                            currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            currentActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
                            currentActivity.getSupportActionBar().setHomeButtonEnabled(true);
                            MenuItem keypad = menu.findItem(R.id.action_salepad);
                            MainActivity.heading.setPadding(0, 0, 0, 0);
                            keypad.setVisible(true);
                            menu.findItem(R.id.action_close).setVisible(false);
                            if (salepadFlag != 0) {
                                rightSalepad.setVisibility(View.VISIBLE);
                                rightMenu.setVisibility(View.GONE);
                                if (!AndroidUtils.isTablet(currentActivity))
                                    cartLayout.setVisibility(View.GONE);
                                keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));
                                MainActivity.heading.setText("Sale - Keypad");
                            } else {
                                rightSalepad.setVisibility(View.GONE);
                                rightMenu.setVisibility(View.VISIBLE);
                                if (AndroidUtils.isTablet(context))
                                    menuOverlay.setVisibility(View.GONE);
                                keypad.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                                MainActivity.heading.setText("Sale - Inventories");

                            }
                        }
                    });

                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
                return true;
            }

            // Swaps between keypad and inventory grid; the icon always shows the page the next tap
            // will open.
            if (itemId == R.id.action_salepad) {
                if (salepadFlag != 0) {
                    rightSalepad.setVisibility(View.GONE);
                    menuOverlay.setVisibility(View.GONE);
                    rightMenu.setVisibility(View.VISIBLE);
                    salepadFlag = 0;
                    MainActivity.heading.setText("Sale - Inventory");

                    if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800"))
                        cartLayout.setVisibility(View.VISIBLE);
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.salepad));
                } else {
                    if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800"))
                        cartLayout.setVisibility(View.GONE);
                    rightSalepad.setVisibility(View.VISIBLE);
                    menuOverlay.setVisibility(View.VISIBLE);
                    rightMenu.setVisibility(View.GONE);
                    salepadFlag = 1;
                    MainActivity.heading.setText("Sale - Keypad");
                    item.setIcon(ContextCompat.getDrawable(currentActivity, R.mipmap.inventories));

                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void callback() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult();
    }


    /**
     * Recomputes the cart total, tax and fee, redraws the cart and hides the empty-cart hint once
     * a line exists; unlike onChange it keeps the keypad amount.
     */
    public void onActivityResult() {
        Log.d("ONACTIVITYRESULT", "ONACTIVITYRESULT");
        inventoryUse = 1;
        paymentAmountEditText.requestFocus();
        calculateCartAmount();
        calculateTaxAndNCA();
        orderItemAdapter.notifyDataSetChanged();
        if (cartList.size() > 0) {
            cartInfo.setVisibility(View.GONE);
        }

    }

    /**
     * Holds one tax row; its click handler and bind have empty bodies.
     */
    public class TaxHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView taxLabel;
        private TextView taxValue;

        public TaxHolder(View itemView, List<Tax> current) {
            super(itemView);
            itemView.setOnClickListener(this);
            taxLabel = (TextView) itemView.findViewById(R.id.taxLabel);
            taxValue = (TextView) itemView.findViewById(R.id.taxValue);

        }

        @Override
        public void onClick(View v) {

        }

        public void bind(Context current, List<Tax> list) {

        }
    }

    /**
     * Adapter over the fragment's taxList; onBindViewHolder reads taxList directly, the same list
     * given to the constructor.
     */
    public class TaxAdapter extends RecyclerView.Adapter<TaxHolder> {

        private List<Tax> itemList;
        private Context context;
        public String type;

        public TaxAdapter(Context context, List<Tax> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public TaxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_tax_item, parent, false);
            return new TaxHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(TaxHolder holder, final int listPosition) {
            // The label shows the rate as stored, for example "Sales (8.0%)", and the amount goes
            // back through DecimalFormat so it has at most two decimals.
            holder.taxLabel.setText(taxList.get(listPosition).getTaxLabel() + " (" + taxList.get(listPosition).getTaxValue() + "%)");
            Float taxValue = Float.parseFloat(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(taxList.get(listPosition).getTaxValueCalculate()));
            holder.taxValue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(taxValue)));
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }

    /**
     * Holds one row of a paid split part; splitAuthCode is never looked up, so it stays null.
     */
    public class SplitHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView splitRef, splitMode, splitAmount, splitAuthCode;

        public SplitHolder(View itemView, List<Payment> current) {
            super(itemView);
            itemView.setOnClickListener(this);
            splitMode = (TextView) itemView.findViewById(R.id.splitMode);
            splitAmount = (TextView) itemView.findViewById(R.id.splitAmount);
            splitRef = (TextView) itemView.findViewById(R.id.splitRef);
        }

        @Override
        public void onClick(View v) {

        }

        public void bind(Context current, List<Payment> list) {

        }
    }

    /**
     * Lists the split parts already paid, showing type, total and reference for each.
     */
    public class SplitAdapter extends RecyclerView.Adapter<SplitHolder> {

        private List<Payment> itemList;
        private Context context;
        public String type;

        public SplitAdapter(Context context, List<Payment> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public SplitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_split_transactions, parent, false);
            return new SplitHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(SplitHolder holder, final int listPosition) {
            // Maps the stored type codes to labels; any other code leaves whatever text the
            // recycled row showed before.
            if (itemList.get(listPosition).getPaymentType().equals("C")) {
                holder.splitMode.setText("CREDIT");
            } else if (itemList.get(listPosition).getPaymentType().equals("D")) {
                holder.splitMode.setText("DEBIT");
            } else if (itemList.get(listPosition).getPaymentType().equals("K")) {
                holder.splitMode.setText("CASH");
            } else if (itemList.get(listPosition).getPaymentType().equals("Q")) {
                holder.splitMode.setText("CHECK");
            } else if (itemList.get(listPosition).getPaymentType().equals("G")) {
                holder.splitMode.setText("GIFT");
            } else if (itemList.get(listPosition).getPaymentType().equals("E")) {
                holder.splitMode.setText("EBT");
            }
            holder.splitAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(itemList.get(listPosition).getTotal())));
            holder.splitRef.setText(itemList.get(listPosition).getPaymentReference());
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }

    /**
     * Holds one product cell; a tap adds the product to the cart or opens the screen needed to
     * configure it.
     */
    public class ItemHolders extends RecyclerView.ViewHolder implements  View.OnClickListener{

        private TextView productName;
        private CardView inventoryItem;
        private ImageView productImage;
        private ImageView deleteBtn;
        private RelativeLayout placeHolder;
        private TextView productPlaceHolder;

        public ItemHolders(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            productName = (TextView)itemView.findViewById(R.id.productName);
            inventoryItem = (CardView)itemView.findViewById(R.id.inventory_item);
            productImage = itemView.findViewById(R.id.productImage);
            productName = itemView.findViewById(R.id.productName);
            deleteBtn = itemView.findViewById(R.id.deleteBtn);
            placeHolder = itemView.findViewById(R.id.placeHolder);
            productPlaceHolder = itemView.findViewById(R.id.productPlaceHolder);
        }

        @Override
        public void onClick(View view) {
            Log.d("PASS", itemList.get(getAdapterPosition()).isProductAsPass() + " " + pref.getRSAIEnabled());
            // Products flagged for RSAI skip the cart logic and open RSAIFragment with their id
            // and price, with this fragment as target.
            if(itemList.get(getAdapterPosition()).isProductAsPass()) {
                rsaiFragmentManager = currentActivity.getSupportFragmentManager();
                rsaiFragment = new RSAIFragment();
                Bundle bundle = new Bundle();
                Log.d("ID", itemList.get(getAdapterPosition()).getInventoryID());
                bundle.putString("product_id", itemList.get(getAdapterPosition()).getInventoryID());
                bundle.putString("product_price", itemList.get(getAdapterPosition()).getInventoryPrice());
                rsaiFragment.setArguments(bundle);
                rsaiFragment.setTargetFragment(MenuFragment.this, 0);

                rsaiFragment.show(rsaiFragmentManager, "RSAIFragment");
            } else {
                if (AndroidUtils.isTablet(context)) {
                    // A product without modifiers is merged: compareItemWithCart returns the index
                    // of a matching line, or -1. Tapping the same plain product three times gives
                    // one line with quantity 3.
                    if (itemList.get(getAdapterPosition()).getModifierCount() == 0) {
                        int index = AndroidUtils.compareItemWithCart(itemList.get(getAdapterPosition()));

                        if (index > -1) {
                            Log.d("MATCH", "ITEM MATCH");
                            cartList.get(index).setResumedProduct(false);
                            cartList.get(index).setInventoryQuantity(cartList.get(index).getInventoryQuantity() + 1);
                        } else {
                            Log.d("MATCH", "ITEM NOT MATCH");
                            // The grid's own Inventory object goes into the cart, so its quantity
                            // is shared with the grid entry until loadProducts creates new
                            // objects.
                            Inventory inventory = itemList.get(getAdapterPosition());
                            inventory.setInventoryQuantity(1);
                            inventory.setResumedProduct(false);
                            cartList.add(inventory);
                        }

                        AndroidUtils.showToast(currentActivity, "Item added in cart.");

                        // onActivityResult() is called directly to recompute the totals and redraw
                        // the cart.
                        onActivityResult();
                    } else {
                        Log.d("ID", itemList.get(getAdapterPosition()).getInventoryID());
                        // Products with modifiers open the details dialog on tablets; phones open
                        // ProductDetailsActivity for result code 1, and onActivityResult refreshes
                        // the cart when it returns.
                        showItemDialog("", itemList.get(getAdapterPosition()).getInventoryID());

                    }
                } else {
                    if (itemList.get(getAdapterPosition()).getModifierCount() == 0) {
                        int index = AndroidUtils.compareItemWithCart(itemList.get(getAdapterPosition()));

                        if (index > -1) {
                            Log.d("MATCH", "ITEM MATCH");
                            cartList.get(index).setResumedProduct(false);
                            cartList.get(index).setInventoryQuantity(cartList.get(index).getInventoryQuantity() + 1);
                        } else {
                            Log.d("MATCH", "ITEM NOT MATCH");
                            Inventory inventory = itemList.get(getAdapterPosition());
                            inventory.setInventoryQuantity(1);
                            inventory.setResumedProduct(false);
                            cartList.add(inventory);
                        }

                        AndroidUtils.showToast(currentActivity, "Item added in cart.");

                        onActivityResult();
                    } else {
                        Intent intent = new Intent(currentActivity, ProductDetailsActivity.class);
                        intent.putExtra("product_id", itemList.get(getAdapterPosition()).getInventoryID());

                        startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    /**
     * Adapter for the product grid; it shows the image when there is one and otherwise a colored
     * placeholder with text.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemHolders> {

        private List<Inventory> itemList;
        private Context context;

        public ItemAdapter(Context context, List<Inventory> itemList){
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public MenuFragment.ItemHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_menu_item, null);
            MenuFragment.ItemHolders rcv = new MenuFragment.ItemHolders(view);
            return rcv;
        }

        @Override
        public void onBindViewHolder(MenuFragment.ItemHolders holders, int position) {
            holders.productName.setText(itemList.get(position).getInventoryName());

            // An empty image name shows the placeholder instead: "KSF" for RSAI products, the
            // product name for all others.
            if(!itemList.get(position).getInventoryImage().equals("")) {
                holders.productImage.setVisibility(View.VISIBLE);
                holders.placeHolder.setVisibility(View.GONE);

                Glide.with(context).load(TcaAPI.productImageBaseUrl + itemList.get(position).getInventoryImage()).into(holders.productImage);

            } else {
                holders.placeHolder.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                holders.productImage.setVisibility(View.GONE);
                holders.placeHolder.setVisibility(View.VISIBLE);

                if(itemList.get(position).isProductAsPass()) {
                    holders.productPlaceHolder.setText( "KSF");
                } else {
                    holders.productPlaceHolder.setText( itemList.get(position).getInventoryName());
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.itemList.size();
        }

    }

    /**
     * Holds one category chip; the radio button's listener does the work, while a tap on the row
     * itself only logs.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout btnItem;
        public RadioButton selectionState;

        public CategoryHolder(@NonNull View itemView, final List<Category> mObjects) {
            super(itemView);
            itemView.setOnClickListener(this);

            selectionState = (RadioButton) itemView.findViewById(R.id.menuItem);
            selectionState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemList.clear();
                    itemAdapter.notifyDataSetChanged();

                    // Tapping the highlighted chip again clears the selection and loads all
                    // products; any other chip becomes the selection and loads its category. The
                    // product grid is emptied first so old products are not shown during loading.
                    if (lastSelectedPosition == getAdapterPosition()) {
                        lastSelectedPosition = -1;
                        loadProducts("");
                    } else {
                        lastSelectedPosition = getAdapterPosition();
                        loadProducts(categoryList.get(getAdapterPosition()).getCategoryID());
                    }

                    categoryAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onClick(View view) {
            Log.d("CATEGORY", "CLICK");
        }

        public void bind(final Context context, final List<Category> mObjects) {

        }
    }

    /**
     * Adapter for the category chips; it reads the fragment's categoryList, the same list passed
     * in.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        private List<Category> itemList;
        private Context context;
        public String type;

        public CategoryAdapter(Context context, List<Category> itemList){
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_menu_item, parent, false);

            return new CategoryHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            // Removing the radio drawable makes the button look like a chip; the highlighted chip
            // is filled with the component color and has white text.
            holder.selectionState.setButtonDrawable(null);
            holder.selectionState.setChecked(lastSelectedPosition == position);

            if (lastSelectedPosition == position) {
                holder.selectionState.setTextColor(ContextCompat.getColor(currentActivity, R.color.white));
                holder.selectionState.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            } else {
                holder.selectionState.setTextColor(Color.parseColor(pref.getComponentColor()));
                holder.selectionState.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.white));
            }

            // Names of ten characters or more are cut to their first ten: "APPETIZERS & SIDES"
            // becomes "APPETIZERS".
            if(categoryList.get(position).getCategoryName().length() > 9) {
                holder.selectionState.setText(categoryList.get(position).getCategoryName().toUpperCase().substring(0, 10));
            }else {
                holder.selectionState.setText(categoryList.get(position).getCategoryName().toUpperCase());
            }

            holder.bind(context, itemList);

        }

        @Override
        public int getItemCount() {
            return this.itemList.size();
        }


    }

    /**
     * Holds one cart line with its edit and delete buttons; both act on the line's adapter
     * position in cartList.
     */
    public class OrderItemHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView cartProductName;
        TextView cartProductPrice;

        private LinearLayout scheduleItem;

        private ImageView btnEdit;
        private ImageView btnDelete;
        TextView cartProductQuantity;

        private LinearLayout orderModifierContainer;



        public OrderItemHolders(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            cartProductName = (TextView) itemView.findViewById(R.id.productName);
            cartProductPrice = (TextView) itemView.findViewById(R.id.productPrice);
            scheduleItem = (LinearLayout) itemView.findViewById(R.id.schedule_item);
            btnEdit = (ImageView) itemView.findViewById(R.id.btnEdit);
            btnDelete = (ImageView) itemView.findViewById(R.id.btnDelete);
            cartProductQuantity = (TextView) itemView.findViewById(R.id.productQuantity);
            orderModifierContainer = (LinearLayout)itemView.findViewById(R.id.orderModifierContainer);

            btnDelete.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
            // A long press removes the whole line whatever its quantity and recomputes the totals.
            btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (cartList.size() > 0) {
                            cartList.remove(getAdapterPosition());
                            orderItemAdapter.notifyItemRemoved(getAdapterPosition());

                            calculateCartAmount();
                            calculateTaxAndNCA();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });

            // A tap lowers the quantity by one, so 3 becomes 2, and removes the line when the
            // quantity is 1; totals are recomputed either way.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   try {
                       if (cartList.size() > 0) {
                           if(cartList.get(getAdapterPosition()).getInventoryQuantity() > 1) {
                               cartList.get(getAdapterPosition()).setInventoryQuantity(cartList.get(getAdapterPosition()).getInventoryQuantity() - 1);
                               orderItemAdapter.notifyItemChanged(getAdapterPosition());
                           }else {
                               cartList.remove(getAdapterPosition());
                               orderItemAdapter.notifyItemRemoved(getAdapterPosition());
                           }

                           calculateCartAmount();
                           calculateTaxAndNCA();
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                }
            });

            // Editing passes the cart position: tablets use the details dialog in mode "E", phones
            // ProductDetailsActivity with mode "E" for result code 1.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   if(AndroidUtils.isTablet(context)) {
                       showItemDialog("E", String.valueOf(getAdapterPosition()));
                   } else {
                       Intent intent = new Intent(currentActivity, ProductDetailsActivity.class);
                       intent.putExtra("cart_position", String.valueOf(getAdapterPosition()));
                       intent.putExtra("mode", "E");

                       startActivityForResult(intent, 1);
                   }
                }
            });
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Adapter for the cart lines; it binds from the static cartList, which is the list passed in.
     */
    public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemHolders> {

        private List<Inventory> itemList;
        private Context context;

        public OrderItemAdapter(Context context, List<Inventory> itemList){
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public OrderItemHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_order_item, null);
            OrderItemHolders rcv = new OrderItemHolders(view);
            return rcv;
        }

        @Override
        public void onBindViewHolder(OrderItemHolders holders, int position) {
            LayoutInflater inflater;
            holders.cartProductName.setText(cartList.get(position).getInventoryName());
            // The line price is unit total times quantity: 12.00 × 2 shows 24.00, and the "x2"
            // label appears only when the quantity is above 1.
            double price = cartList.get(position).getProductTotalPrice() * cartList.get(position).getInventoryQuantity();

            if(cartList.get(position).getInventoryQuantity() > 1) {
                holders.cartProductQuantity.setText( "x" + cartList.get(position).getInventoryQuantity());
            }else {
                holders.cartProductQuantity.setText("");
            }

            // Only non-resumed lines with modifiers can be edited; INVISIBLE keeps the button's
            // space so the rows stay aligned.
            if(!cartList.get(position).isResumedProduct()) {
                if (cartList.get(position).getModifiers().size() > 0) {
                    holders.btnEdit.setVisibility(View.VISIBLE);
                } else {
                    holders.btnEdit.setVisibility(View.INVISIBLE);
                }
            } else {
                holders.btnEdit.setVisibility(View.INVISIBLE);
            }

            holders.cartProductPrice.setText("$" + AndroidUtils.formattedNumber(String.valueOf(price)));

            // Modifier rows are rebuilt on every bind, because recycled rows still hold the views
            // of their previous line.
            holders.orderModifierContainer.removeAllViews();

            for (int ctr = 0; ctr < cartList.get(position).getModifiers().size(); ctr++) {
                inflater = LayoutInflater.from(holders.orderModifierContainer.getContext());
                View modifierView = inflater.inflate(R.layout.list_order_item_modifiers, holders.orderModifierContainer, false);

                TextView modifierList = (TextView) modifierView.findViewById(R.id.modifierList);

                String options = "";
                boolean hasDefaultOptions = false;
                int ctr2 = 0;

                // Selected options are listed with their price when above zero, and unselected
                // default options as "No" plus the name. Example: modifier "Bread" with Wheat
                // selected at 0.50 and White as an unselected default gives "Bread: Wheat ($0.50),
                // No White".
                for(int ctrx = 0; ctrx < cartList.get(position).getModifiers().get(ctr).getOptions().size(); ctrx++) {
                    if(cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionSelected().equals("Y")) {
                        if(ctr2 != 0) {
                            options += ", " + cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionName() + " ";
                        }else {
                            options += cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionName() + " ";
                        }

                        ctr2++;

                        if(cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionPrice() > 0) {
                            options+="($" + AndroidUtils.formattedNumber(String.valueOf(cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionPrice())) + ")";
                        }

                        hasDefaultOptions = true;
                    } else if(cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionDefault().equals("Y")) {

                        if(ctr2 != 0) {
                            options += ", " + "No " + cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionName();
                        }else {
                            options += "No " + cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionName();
                        }

                        ctr2++;
                        hasDefaultOptions = true;
                    }
                }

                // A modifier with nothing to show adds no row. The name and its colon are enlarged
                // by a factor of 1.1, and the rest of the text gets the component color.
                if(hasDefaultOptions) {
                    String formattedText = cartList.get(position).getModifiers().get(ctr).getModifierName() + ": " + options;

                    // Create a SpannableString with the formatted text
                    SpannableString spannableString = new SpannableString(formattedText);


                    // Enlarge the modifier name prefix
                    spannableString.setSpan(new RelativeSizeSpan(1.1f), 0, cartList.get(position).getModifiers().get(ctr).getModifierName().length() + 1, 0);


                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(pref.getComponentColor())), cartList.get(position).getModifiers().get(ctr).getModifierName().length() + 1, formattedText.length(), 0);

                    // Set the SpannableString to the TextView
                    modifierList.setText(spannableString);

                    holders.orderModifierContainer.addView(modifierList);
                }


            }


        }

        @Override
        public int getItemCount() {
            return this.itemList.size();
        }

    }
}
