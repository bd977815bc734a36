/*
 * Shows one product with its modifier options, and adds it to, updates it in or removes it from
 * the shared cart list in MenuFragment.cartList. When mode is empty, the product is fetched from
 * the server and parsed into a new Inventory with Modifier and Option objects. Otherwise the cart
 * entry at cart_position is shown for editing. A RecyclerView of modifiers nests one RecyclerView
 * of options per row, and checking an option changes the inventory's running total price. On
 * tablets the fragment is a dialog fed by its arguments that reports changes to its target
 * fragment; on phones it reads the host activity's intent and closes with a back press.
 */
package com.app.tca.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Inventory;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works as a dialog or as an embedded screen. onCreateView must inflate fragmentView before
 * onViewCreated looks up every view through it.
 */
public class ProductDetailsFragment extends DialogFragment {

    /**
     * Receives onChange after the cart changes, and is assigned from the target fragment during
     * onViewCreated.
     */
    public OnChangeListener onChangeListener;

    /**
     * onChange carries no data, so a listener learns that the cart changed but not which entry.
     */
    interface OnChangeListener {
        void onChange();
    }

    View fragmentView;
    KProgressHUD progressDialog;
    AppCompatActivity currentActivity;
    Context context;
    LinearLayout body;
    private List<Modifier> modifierList;
    String productID;
    private TextView productNameTxt;
    MyPreference pref;
    RecyclerView modifierRecyclerView;
    private Button btnSaveProduct;
    private Button btnDeleteProduct;
    private Button btnAdd;
    private Button btnPlus;
    private Button btnMinus;
    Dialog dialog;
    private EditText quantityLabel;
    private LinearLayout quantityDiv;
    private TextView textView1;
    private Button btnAddMultiple;
    private ImageView productImage;
    private ProgressBar progressImage;
    private FrameLayout imageFrame;

    /**
     * Empty for a new product loaded from the server. Any other value means the cart entry at
     * cartPosition is being edited, and the option list treats "E" as that edit mode.
     */
    String mode = "";
    /**
     * Index into MenuFragment.cartList of the entry being edited or removed. It only matters when
     * mode is not empty.
     */
    int cartPosition = 0;
    /**
     * Quantity used by the Save button. It starts at 1, takes the cart entry's quantity in edit
     * mode, and is reset to 1 each time the quantity dialog opens.
     */
    private int quantity = 1;
    int lastOptionSelectedPosition = -1;
    private RelativeLayout placeHolder;
    private TextView productPlaceHolder;
    ModifierAdapter modifierAdapter;
    /**
     * The product being built or edited. It is created on a successful fetch or taken from the
     * cart in edit mode, and the option checkboxes change its total price directly.
     */
    Inventory inventory;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof AppCompatActivity) {
            currentActivity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
        this.currentActivity = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts a fresh list for each view creation. The fetch appends to it, while edit mode
        // replaces the field with the cart entry's modifier list.
        modifierList = new ArrayList<>();

        pref=new MyPreference(currentActivity);

        try {
            // Only the tablet paths of saving and removing call onChange, so on tablets the target
            // fragment must implement OnChangeListener. If the cast fails, the listener stays
            // unset.
            onChangeListener = (OnChangeListener) getTargetFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // The body stays hidden until product data is shown, either from the cart below or when
        // the fetch succeeds.
        body=(LinearLayout)fragmentView.findViewById(R.id.body);
        body.setVisibility(View.GONE);
        productImage = (ImageView) fragmentView.findViewById(R.id.productImage);
        progressImage = (ProgressBar) fragmentView.findViewById(R.id.progressImage);
        productNameTxt=(TextView)fragmentView.findViewById(R.id.productNameTxt);
        modifierRecyclerView =(RecyclerView) fragmentView.findViewById(R.id.modifierRecyclerView);
        btnSaveProduct=(Button) fragmentView.findViewById(R.id.btn_save_product);
        btnDeleteProduct=(Button) fragmentView.findViewById(R.id.btn_delete_product);
        btnAddMultiple=(Button) fragmentView.findViewById(R.id.btn_add_multiple);
        placeHolder = (RelativeLayout)fragmentView.findViewById(R.id.placeHolder);
        productPlaceHolder = (TextView)fragmentView.findViewById(R.id.productPlaceHolder);
        imageFrame = (FrameLayout)fragmentView.findViewById(R.id.imageFrame);


        // The component color is a color string from preferences, parsed with Color.parseColor.
        placeHolder.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnAddMultiple.setBackgroundColor(Color.parseColor(pref.getComponentColor()));


        // Tablets pass the product through fragment arguments; phones pass the same keys as intent
        // extras. cart_position arrives as a string, so "2" is parsed to 2 and a missing key gives
        // 0.
        if (AndroidUtils.isTablet(currentActivity)){

            Bundle bundle = getArguments();

            productID = bundle.getString("product_id","");
            mode = bundle.getString("mode","");
            cartPosition = Integer.parseInt(bundle.getString("cart_position","0"));

        }else{

            Bundle bundle = currentActivity.getIntent().getExtras();

            // Without extras, productID stays null and mode stays empty, so the fetch path runs.
            if (bundle != null) {

                productID = bundle.getString("product_id","");
                mode = bundle.getString("mode","");
                cartPosition = Integer.parseInt(bundle.getString("cart_position","0"));

                Log.d("INTENT1",cartPosition + " " + mode + " ");

            }
        }

        modifierRecyclerView = (RecyclerView)fragmentView.findViewById(R.id.modifierRecyclerView);
        modifierRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built around the current list, but its count and bindings read the
        // fragment's modifierList field. So when that field is reassigned later, the adapter picks
        // up the new list after notifyDataSetChanged.
        modifierAdapter = new ModifierAdapter(modifierRecyclerView, modifierList);

        modifierRecyclerView.setAdapter(modifierAdapter);

        // Gap in pixels under each modifier row: 20 on tablets, 30 on phones.
        int spaceHeight = AndroidUtils.isTablet(currentActivity)?20:30;
        modifierRecyclerView.addItemDecoration(new SpacesItemDecoration(spaceHeight));

        // A new product is fetched from the server. An edited entry fills the view from the cart
        // without a request.
        if (mode.equals("")) {

            loadProductDetails();

        }else{

            // Adding several copies applies only to new items, so the multiple-add button is
            // hidden while editing.
            btnAddMultiple.setVisibility(View.GONE);

            // Edit mode uses the cart entry at cartPosition as the inventory, so option checks and
            // saveProduct act on that entry.
            inventory = MenuFragment.cartList.get(cartPosition);
            productNameTxt.setText(inventory.getInventoryName());
            // Taking the entry's quantity lets Save keep it: an entry with quantity 3 is saved
            // again with 3.
            quantity = inventory.getInventoryQuantity();

            Log.d("IMAGE",inventory.getInventoryImage() + " HI");

            // An empty image name shows the placeholder with the product name instead. Otherwise
            // the image path is appended to the API's base URL and loaded by Glide.
            if (!inventory.getInventoryImage().equals("")) {
                imageFrame.setVisibility(View.VISIBLE);
                placeHolder.setVisibility(View.GONE);
                Glide.with(currentActivity).load(TcaAPI.productImageBaseUrl+inventory.getInventoryImage()).into(productImage);
            } else {
                imageFrame.setVisibility(View.GONE);
                placeHolder.setVisibility(View.VISIBLE);
                productPlaceHolder.setText(inventory.getInventoryName());
            }

            Log.d("MODIFIER SIZE",inventory.getModifiers().size() + "");
            // Replaces the list built earlier in this method; the adapter sees the new list
            // because it reads this field.
            modifierList=inventory.getModifiers();
            modifierAdapter.notifyDataSetChanged();

            body.setVisibility(View.VISIBLE);
        }

        btnSaveProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A quantity below 2 is saved as 1. For example, if the quantity dialog's plus
                // button raised quantity to 4 and the dialog was then cancelled, Save adds 4.
                if (quantity>1){
                    saveProduct(quantity);
                }else{
                    saveProduct(1);
                }

            }
        });


        btnAddMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultipleDialog();
            }
        });

        // Labels depend on mode: a new product can only be added, while a cart entry can be saved
        // or deleted.
        if (mode.equals("")) {
            btnDeleteProduct.setVisibility(View.GONE);
            btnSaveProduct.setText("ADD ITEM");
        }else{
            btnSaveProduct.setText("SAVE ITEM");
            btnDeleteProduct.setVisibility(View.VISIBLE);
        }

        btnDeleteProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry by position, so cartPosition must still point at the entry
                // that was opened.
                MenuFragment.cartList.remove(cartPosition);

                // Tablets show a toast, notify the target fragment and close the dialog; phones
                // leave through the activity's back navigation.
                if (AndroidUtils.isTablet(currentActivity)) {
                    AndroidUtils.showToast(currentActivity,"Item removed from cart.");
                    onChangeListener.onChange();
                    getDialog().dismiss();
                }else{
                    AndroidUtils.showToast(currentActivity,"Item removed from cart.");
                    currentActivity.onBackPressed();
                }

            }
        });

        if (mode.equals("")) {
            btnDeleteProduct.setVisibility(View.GONE);
        }

        // Applied last, so the name bar and both action buttons take the preference colors in
        // either mode.
        setColors();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment returns the view and
        // the framework attaches it.
        fragmentView = inflater.inflate(R.layout.fragment_product_details,container,false);
        return fragmentView;
    }


    /**
     * Writes the current modifier selections and the given quantity into inventory, then stores it
     * in the cart. A new product merges with a matching cart entry when
     * AndroidUtils.compareItemWithCart returns an index above -1. An edit overwrites the entry at
     * cartPosition. The screen then closes as it does on removal.
     */
    public void saveProduct(int quantity){
        inventory.setModifiers(modifierList);
        inventory.setInventoryQuantity(quantity);

        if (mode.equals("")) {

            int index = AndroidUtils.compareItemWithCart(inventory);

            if (index > -1) {
                Log.d("MATCH", "ITEM MATCH");

                // Merging adds the quantities: a matching entry holding 2, saved with 3, ends at
                // 5, and inventory itself is not added.
                MenuFragment.cartList.get(index).setInventoryQuantity(MenuFragment.cartList.get(index).getInventoryQuantity() + quantity);
            } else {
                Log.d("MATCH", "ITEM NOT MATCH");

                // Without a match, the whole inventory, with its selections and quantity, becomes
                // a new cart entry.
                MenuFragment.cartList.add(inventory);
            }
        }else{
            // Edit mode replaces the entry in place, so it keeps its position in the cart.
            MenuFragment.cartList.set(cartPosition,inventory);
        }

        if (AndroidUtils.isTablet(currentActivity)) {
            AndroidUtils.showToast(currentActivity,"Item added in cart.");
            onChangeListener.onChange();
            getDialog().dismiss();
        }else{
            AndroidUtils.showToast(currentActivity,"Item added in cart.");
            currentActivity.onBackPressed();
        }
    }

    /**
     * Opens a separate quantity dialog whose minus and plus buttons step the value within 1 to 99.
     * Pressing Add saves with the amount currently in the text field.
     */
    public void showMultipleDialog(){

        dialog=new Dialog(currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_quantity);

        textView1=(TextView)dialog.findViewById(R.id.textView1);
        quantityDiv=(LinearLayout)dialog.findViewById(R.id.quantityDiv);
        btnMinus=(Button)dialog.findViewById(R.id.btnMinus);
        quantityLabel=(EditText)dialog.findViewById(R.id.quantity);
        btnPlus=(Button)dialog.findViewById(R.id.btnPlus);
        btnAdd=(Button)dialog.findViewById(R.id.btnAdd);

        quantityDiv.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnAdd.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnMinus.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

        // Each opening starts from 1, dropping any value stepped earlier.
        quantity = 1;
        quantityLabel.setText(""+quantity);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog closes before validation, so a zero entry shows its alert after the
                // dialog is gone.
                dialog.dismiss();

                // Empty text saves one item, a positive number saves that many, and zero or less
                // shows an alert and saves nothing. The amount is read from the text, so a typed
                // value above 99 is used as typed.
                if (quantityLabel.getText().toString().isEmpty()){
                    saveProduct(1);
                }else{
                    if (Integer.parseInt(quantityLabel.getText().toString())>0) {
                        saveProduct(Integer.parseInt(quantityLabel.getText().toString()));
                    }else{
                        AndroidUtils.showAlertDialog(currentActivity,"Please select atleast oen quantity.");
                    }
                }

            }
        });


        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps down only while the value is above 1, so 3 becomes 2, 1 stays 1, and empty
                // text is left alone.
                if (!quantityLabel.getText().toString().isEmpty() && Integer.parseInt(quantityLabel.getText().toString())>1){
                    quantityLabel.setText(""+(Integer.parseInt(quantityLabel.getText().toString() )- 1));
                    quantity = Integer.parseInt(quantityLabel.getText().toString());
                }
            }
        });


        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps up only while the value is below 99, so 98 becomes 99 and 99 stays.
                if (!quantityLabel.getText().toString().isEmpty() && Integer.parseInt(quantityLabel.getText().toString())<99){
                    quantityLabel.setText(""+(Integer.parseInt(quantityLabel.getText().toString() )+ 1));
                    quantity = Integer.parseInt(quantityLabel.getText().toString());
                }
            }
        });

        dialog.show();

    }

    public void setColors() {
        // On phones, except the two named device models, the product name bar also takes the
        // component color. Tablets leave it unchanged.
        if (!AndroidUtils.isTablet(currentActivity) && !AndroidUtils.getDeviceModel().equals("E500") && !AndroidUtils.getDeviceModel().equals("E800")) {
            productNameTxt.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        }
        btnDeleteProduct.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnSaveProduct.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }


    /**
     * Posts the stored user ID and token, the merchant ID and productID to the product details
     * endpoint behind a loading dialog. From the reply it builds inventory and fills modifierList.
     * If parsing fails, the exception is printed and the body stays hidden.
     */
    public void loadProductDetails(){

        progressDialog = AndroidUtils.showLoadingDialog(currentActivity, "Fetching Product Details...");

        HashMap<String,String> params = new HashMap<>();

        params.put("user_id",pref.getUserId());
        params.put("user_token",pref.getUserToken());
        params.put("product_id",productID);
        params.put("merchant_id",pref.getMerchantID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchproductdetails, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {

                // The loading dialog is dismissed before parsing, so it closes even when parsing
                // fails.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                Log.d("RESULT",result);

                JSONObject resultobj = null;

                try{

                    resultobj = new JSONObject(result);

                    String status = resultobj.getString("status");

                    // Status "1" carries the product. Status "0" carries a message and may also
                    // flag a failed session.
                    if (status.equals("1")) {

                        inventory = new Inventory();

                        JSONArray contents = resultobj.getJSONArray("product_list");

                        // Only the first entry of product_list is used.
                        JSONObject jsonObject = (JSONObject) contents.get(0);

                        productNameTxt.setText(jsonObject.getString("product_name"));

                        inventory.setInventoryName(jsonObject.getString("product_name"));
                        inventory.setInventoryPrice(jsonObject.getString("product_price"));
                        inventory.setInventoryID(jsonObject.getString("product_id"));
                        // Quantity starts at 0 here; saveProduct sets the real quantity before the
                        // item enters the cart.
                        inventory.setInventoryQuantity(0);

                        // The running total starts at the base price and grows by each default
                        // option's price below. For example, price "5.00" with default options at
                        // 1.50 and 0.75 gives 7.25.
                        inventory.setProductTotalPrice(Double.parseDouble(jsonObject.getString("product_price")));

                        // product_modifiers is a JSON object sent as a string, so it is parsed a
                        // second time. Each key is a modifier name mapped to an array of that
                        // modifier's options.
                        JSONObject modifierObj = new JSONObject(jsonObject.getString("product_modifiers"));

                        Iterator<String> keys = modifierObj.keys();

                        while (keys.hasNext()) {

                            String keyValue = keys.next();

                            Modifier modifier = new Modifier();
                            modifier.setModifierName(keyValue);

                            JSONArray options  =  modifierObj.getJSONArray(keyValue);

                            ArrayList<Option> optionList = new ArrayList<>();

                            for( int i = 0; i < options.length(); i++ ) {

                                JSONObject obj = (JSONObject)options.get(i);

                                Option option = new Option();

                                // The modifier ID is written for every option, so the value from
                                // the last option of the array is the one kept.
                                modifier.setModifierId(obj.getString("modifier_id"));

                                option.setOptionId(obj.getString("modifier_option_id"));
                                option.setOptionName(obj.getString("modifier_option_name"));
                                option.setOptionPrice(Double.parseDouble(obj.getString("modifier_option_price")));

                                // The selected flag set here drives both the checkbox state and
                                // the price total once the options are shown.
                                option.setOptionEdit("N");

                                // The total is read and written back once per option, so each
                                // default option adds its price exactly once.
                                double totalAmount = inventory.getProductTotalPrice();

                                if (obj.getString("modifier_option_default").equals("Y")){
                                    option.setOptionDefault("Y");
                                    option.setOptionSelected("Y");
                                    totalAmount +=option.getOptionPrice();
                                }else{
                                    option.setOptionDefault("N");
                                    option.setOptionSelected("N");
                                }

                                inventory.setProductTotalPrice(totalAmount);

                                option.setModifierId(obj.getString("modifier_id"));
                                option.setProductId(obj.getString("product_id"));

                                optionList.add(option);

                            }

                            modifier.setOptions(optionList);

                            modifierList.add(modifier);

                        }

                        // Rows are refreshed once, after all modifiers have been added.
                        modifierAdapter.notifyDataSetChanged();

                        inventory.setInventoryImage(jsonObject.getString("product_image"));

                        if (!inventory.getInventoryImage().equals("")) {
                            imageFrame.setVisibility(View.VISIBLE);
                            placeHolder.setVisibility(View.GONE);
                            Glide.with(currentActivity).load(TcaAPI.productImageBaseUrl+inventory.getInventoryImage()).into(productImage);
                        } else {
                            imageFrame.setVisibility(View.GONE);
                            placeHolder.setVisibility(View.VISIBLE);
                            productPlaceHolder.setText(inventory.getInventoryName());
                        }

                        body.setVisibility(View.VISIBLE);

                    } else if (status.equals("0")) {

                        // An auth value of "F" opens the login screen with a session extra of "1"
                        // and finishes the host activity. Every status "0" reply then shows the
                        // server message.
                        if (resultobj.has("auth")){

                            if(resultobj.getString("auth").equals("F")){

                                Intent mIntent = new Intent(currentActivity, LoginActivity.class);

                                mIntent.putExtra("session", "1");

                                startActivity(mIntent);

                                currentActivity.finish();
                            }
                        }

                        AndroidUtils.showAlertDialog(currentActivity,resultobj.getString("message"));
                    }

                } catch (Exception e) {e.printStackTrace();}
            }

            @Override
            public void onError(String error) {
                // The error toast appears only if the loading dialog was still open.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(currentActivity, error);
                }
            }


        }, currentActivity, params);

    }

    /**
     * Lists the modifiers, with at most one row expanded. selectedItem holds that row's adapter
     * position, or UNSELECTED (-1) when none is open.
     */
    private class ModifierAdapter extends RecyclerView.Adapter<ModifierHolder> {

        private int selectedItem = UNSELECTED;
        private List<Modifier> itemList;
        private RecyclerView recyclerView;
        private static final int UNSELECTED = -1;

        public ModifierAdapter(RecyclerView recyclerView,List<Modifier> itemList) {
            this.recyclerView=recyclerView;
            this.itemList = itemList;
        }

        @Override
        public ModifierHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_modifier_item,parent,false);
            return new ModifierHolder(view);
        }

        @Override
        public void onBindViewHolder(final ModifierHolder holder, final int position) {
            // Binding reads the fragment's modifierList rather than the list passed to the
            // constructor.
            holder.modifierName.setText(modifierList.get(position).getModifierName());
            holder.bind(modifierList);
        }

        @Override
        public int getItemCount() {
            return modifierList.size();
        }

    }

    /**
     * One modifier row: a header that toggles an expandable area holding a nested list of that
     * modifier's options.
     */
    public class ModifierHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

        private TextView modifierName, btnPlus;
        private LinearLayout expandButton;
        private ExpandableLayout expandableLayout;
        private static final int UNSELECTED = -1;
        private RecyclerView modifierOptionList;
        private ImageView popupModifier;

        public ModifierHolder(View view) {
            super(view);

            expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandableLayout);
            btnPlus= (TextView) view.findViewById(R.id.btnPlus);
            // The overshoot interpolator lets the expand animation pass its end slightly before
            // settling. This holder also receives progress updates so it can scroll the row into
            // view.
            expandableLayout.setInterpolator(new OvershootInterpolator());
            expandableLayout.setOnExpansionUpdateListener(this);


            expandButton = (LinearLayout) view.findViewById(R.id.expand_button);
            modifierName = (TextView) view.findViewById(R.id.modifierName);

            expandButton.setOnClickListener(this);

            modifierOptionList =(RecyclerView) view.findViewById(R.id.modifierOptionList);
            popupModifier = (ImageView)view.findViewById(R.id.popupModifier);

            // The popup icon is hidden for every row in this screen.
            popupModifier.setVisibility(View.GONE);

            modifierOptionList.setLayoutManager(new LinearLayoutManager(currentActivity));
            modifierOptionList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off, so the inner option list moves with the outer modifier list
            // instead of scrolling on its own.
            modifierOptionList.setNestedScrollingEnabled(false);
            modifierOptionList.addItemDecoration(new SpacesOptionDecoration(10));


            // The header uses the top bar color from preferences, not the component color used
            // elsewhere.
            expandButton.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
        }

        public void bind(final List<Modifier> itemList) {
            // The expanded state is restored from the adapter's record without animation, so a
            // recycled view does not keep another row's open or closed state.
            boolean isExpanded = getAdapterPosition() == modifierAdapter.selectedItem;
            expandButton.setSelected(isExpanded);
            expandableLayout.setExpanded(isExpanded,false);
            btnPlus.setText(isExpanded ? "-" : "+");

            // Each bind builds a new OptionsAdapter with this row's position, which the options
            // use to find their Modifier in modifierList.
            OptionsAdapter optionsAdapter = new OptionsAdapter(currentActivity, itemList.get(getAdapterPosition()).getOptions(),getAdapterPosition());
            modifierOptionList.setAdapter(optionsAdapter);
            optionsAdapter.notifyDataSetChanged();
        }

        /**
         * This collapses the row recorded in the adapter's selectedItem. Clicking the same row
         * again clears the record. Otherwise this row expands and is recorded.
         */
        @Override
        public void onClick(View view) {
            // The holder is null when nothing is recorded or the recorded row is off screen. Then
            // only the record changes, and bind shows that row collapsed when it is displayed
            // again.
            ModifierHolder holder = (ModifierHolder) modifierRecyclerView
                    .findViewHolderForAdapterPosition(modifierAdapter.selectedItem);
            if (holder != null) {
                holder.expandButton.setSelected(false);
                holder.expandableLayout.collapse();
                holder.btnPlus.setText("+");
            }
            int position = getAdapterPosition();
            if (position == modifierAdapter.selectedItem) {
                modifierAdapter.selectedItem = UNSELECTED;
            } else {
                expandButton.setSelected(true);
                btnPlus.setText("-");
                expandableLayout.expand();
                modifierAdapter.selectedItem = position;
            }
        }

        @Override
        public void onExpansionUpdate(float expansionFraction, int state) {
            Log.d("ExpandableLayout", "State: " + state);
            if (state == ExpandableLayout.State.EXPANDING) {
                modifierRecyclerView.smoothScrollToPosition(getAdapterPosition());
            }
        }

    }

    /**
     * Lists the options of one modifier, found in modifierList through parentPosition. Each
     * checkbox's state comes from its Option's selected flag.
     */
    public class OptionsAdapter extends RecyclerView.Adapter<OptionsHolder> {

        private List<Option> itemList;
        private Context context;
        public int parentPosition;

        public OptionsAdapter(Context context, List<Option> itemList,int parentPosition) {
            this.itemList = itemList;
            this.context = context;
            this.parentPosition=parentPosition;
        }

        @Override
        public OptionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_option_item,parent,false);
            // Each holder captures this adapter's parent position for its checkbox listener.
            return new OptionsHolder(view,itemList,parentPosition,0);
        }

        @Override
        public void onBindViewHolder(final OptionsHolder holder, final int position) {
            // The checkbox mark is removed, so selection shows only through the background color
            // set below.
            holder.optionItem.setButtonDrawable(null);

            Log.d("parentPosition",parentPosition+"");

            holder.optionItem.setText(modifierList.get(parentPosition).getOptions().get(position).getOptionName());
            holder.optionItem.setTextColor(ContextCompat.getColor(currentActivity, R.color.white));

            // Detach the listener so restoring the checked state does not change the total price
            holder.optionItem.setOnCheckedChangeListener(null);

            // Both the empty mode and mode "E" set the checked state and color from the selected
            // flag; any other mode skips both branches.
            if(mode.equals("") && modifierList.get(parentPosition).getOptions().get(position).getOptionSelected().equals("Y")){
                holder.optionItem.setChecked(true);

                holder.optionItem.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

            } else if (mode.equals("")) {
                holder.optionItem.setBackgroundColor(ContextCompat.getColor(currentActivity,R.color.setting_grey));
                holder.optionItem.setChecked(false);
            }

            if(mode.equals("E")) {

                if (modifierList.get(parentPosition).getOptions().get(position).getOptionSelected().equals("Y")){
                    holder.optionItem.setChecked(true);
                    holder.optionItem.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                } else {
                    holder.optionItem.setBackgroundColor(ContextCompat.getColor(currentActivity,R.color.setting_grey));
                    holder.optionItem.setChecked(false);
                }

            }

            // The price is formatted by AndroidUtils.formattedNumber with a dollar sign, and
            // hidden when it is exactly 0.
            holder.optionPrice.setText("$"+AndroidUtils.formattedNumber(String.valueOf(modifierList.get(parentPosition).getOptions().get(position).getOptionPrice())));

            if (modifierList.get(parentPosition).getOptions().get(position).getOptionPrice()==0){
                holder.optionPrice.setVisibility(View.GONE);
            } else {
                holder.optionPrice.setVisibility(View.VISIBLE);
            }

            // Reattached only after the state is restored, so later taps update the flag and the
            // total.
            holder.optionItem.setOnCheckedChangeListener(holder.onCheckedChangeListener);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

    }

    /**
     * Holds one option checkbox. Its listener keeps the option's selected flag and the inventory
     * total in step with the checkbox.
     */
    public class OptionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CheckBox optionItem;
        TextView optionPrice;
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener;


        public OptionsHolder(View view, final List<Option> itemList, final int parentPosition, int child) {
            super(view);
            view.setOnClickListener(this);
            optionItem=(CheckBox)view.findViewById(R.id.menuItem);
            optionPrice=(TextView)view.findViewById(R.id.optionPrice);

            // The option is looked up through getAdapterPosition when the change happens, so it
            // follows the row's current position rather than its position at creation.
            onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking adds the option price and unchecking subtracts it. For example,
                    // with a total of 7.25, checking a 2.00 option gives 9.25 and unchecking it
                    // returns to 7.25.
                    if (b) {

                        modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionSelected("Y");
                        optionItem.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

                        double totalPrice = inventory.getProductTotalPrice() + modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionPrice();

                        Log.d("TOTAL",totalPrice+"");

                        inventory.setProductTotalPrice(totalPrice);

                    } else {
                        optionItem.setBackgroundColor(ContextCompat.getColor(currentActivity,R.color.setting_grey));

                        modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionSelected("N");

                        double totalPrice = inventory.getProductTotalPrice() - modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionPrice();

                        Log.d("TOTAL",totalPrice + " " + inventory.getProductTotalPrice() + " -" + modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionPrice());

                        inventory.setProductTotalPrice(totalPrice);

                    }
                }
            };

            // The adapter detaches and reattaches this same listener on every bind.
            optionItem.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        @Override
        public void onClick(View view) {

        }

        public void bind(Context context, List<Inventory> itemList) {

        }
    }

    /**
     * Pads every side of each option by the given number of pixels; the option lists use 10.
     */
    public class SpacesOptionDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesOptionDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
            outRect.top = space;
            outRect.left = space;
            outRect.right = space;
        }
    }

    /**
     * Adds the gap only below each modifier row, so rows are spaced without an outer margin.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
        }
    }

}
