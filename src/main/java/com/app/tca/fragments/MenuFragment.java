package com.app.tca.fragments;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.app.tca.R;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.models.Order;
import com.app.tca.models.Payment;
import com.app.tca.models.Tax;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that acts as its own click listener, product-details change listener and
 * print-completion listener, so those callbacks arrive here.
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
     * Static, so one cart list is shared by every instance and outlives any single fragment.
     */
    public static ArrayList<Inventory> cartList;
    private Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnC0, btnC1, btnC2, btnC3, btnC4, btnC5, btnC6, btnC7, btnC8, btnC9;
    RelativeLayout ncaContainer;
    ArrayAdapter savedOrderAdapter;
    int salepadFlag;
    String amount = "";


    double amount_val = 0.00;
    double amount_val_keypad = 0.00;

    Payment payment;

    String amountc = "";


    double amount_valc = 0.00;

    int salePadUse = 0;
    int inventoryUse = 0;
    double amountInventory_val = 0;

    private int cashChargeSalePadLayout = 0;
    int splitLayoutFlag = 0;
    private int cartFlag = 0;

    private String currentReferenceNumber = "";
    private int changeGiveLayout = 0;

    RSAIFragment rsaiFragment;
    FragmentManager rsaiFragmentManager;
    TextView ncaLabel, ncaValue;

    MyPreference pref;
    //========== for split payment pad ======================
    List<Payment> splitPayment = new ArrayList<>();

    ArrayList<Tax> taxList = new ArrayList<>();
    private boolean taxExempt = false;
    private boolean applyNCA = true;
    private boolean bypassNCA = false;
    /**
     * Parallel to splitText by index. Position 0 is the "Select Any" placeholder and maps to 0, so
     * 0 means no split count was chosen. The other entries hold the counts shown.
     */
    Integer[] split = {0, 2, 3, 4, 5};
    /**
     * Keep the same length and order as split, or the labels and counts stop matching.
     */
    String[] splitText = {"Select Any", "2", "3", "4", "5"};
    public Menu menu;

    String from = "";
    boolean splitByAmountFlag = false;
    boolean suspendFlag = false;
    List<String> saveOrderSpinnerList = new ArrayList<>();
    Spinner saveOrderSpinner;
    List<Order> savedOrderList = new ArrayList<>();
    int savedOrderID = 0;
    private Handler handler;
    boolean shouldExecuteOnResume;

    RelativeLayout cartInfo;
    FrameLayout cart;

    ProductDetailsFragment productDetailsFragment;
    PopupMenu popup;

    KProgressHUD progressDialog;

    /**
     * Icons are listed in the tab order card, debit, cash, gift, check, ebt. Reordering them
     * changes which icon each position gets.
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
     * -1 means no position has been selected yet.
     */
    private int lastSelectedPosition = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for any Context, but currentActivity is set only when the host is an
        // AppCompatActivity. Otherwise currentActivity stays null, so callers must null-check it.
        this.context = context;
        if (context instanceof AppCompatActivity) {
            this.currentActivity = (AppCompatActivity) context;
        }

    }

    @Override
    public void onDetach() {
        // Both references are cleared so the detached fragment keeps no hold on its host. Any code
        // that runs after detach sees null here.
        super.onDetach();
        this.context = null;
        this.currentActivity = null;
    }

}
