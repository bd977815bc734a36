/*
 * Shows a merchant's inventory as a strip of categories above a grid of products, both fetched
 * from the server and fetched again after any edit. loadCategories posts the user's credentials,
 * rebuilds categoryList behind a blank first tile that opens category management, and then calls
 * loadProducts for the remembered category or for all products. loadProducts appends to itemList
 * behind a blank "add product" tile, or calls the search endpoint with no tile when a search is
 * active. Both loaders only append, so each reload path (fragment callbacks, dialog dismissal,
 * activity results, pull to refresh) clears both lists first. Editing happens in dialog fragments
 * on tablets and in separate activities on phones.
 */
package com.app.tca.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.tca.R;
import com.app.tca.fragments.AddProductFragment;
import com.app.tca.fragments.CategoryFragment;
import com.app.tca.fragments.DeleteProductFragment;
import com.app.tca.fragments.ModifiersGroupFragment;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the inventory screen and receives change callbacks from the category and add-product
 * dialog fragments. Each callback clears both lists and reloads categories, which in turn reloads
 * products.
 */
public class InventoryActivity extends AppCompatActivity implements CategoryFragment.OnCategoryChangeListener
        , AddProductFragment.OnAddProductFragmentListener {
    TextView heading;
    Context context = this;
    MyPreference pref;
    private Button btnManageCategory;
    private RecyclerView categoryRecyclerView;
    private ArrayList<Category> categoryList;
    private CategoryAdapter categoryAdapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private ArrayList<Inventory> itemList;
    private ItemAdapter itemAdapter;
    private RecyclerView itemRecyclerView;
    private Button btnEditCategory;
    private Button btnManageModifierGroup;
    private LinearLayout layoutRoot;
    private TextView emptyMessage;
    SwipeRefreshLayout swipeRefreshLayout;
    Toolbar toolbar;
    private LinearLayout rightMenu;
    private LinearLayout rightSalepad;
    private LinearLayout searchContainer;
    private EditText searchText;
    /**
     * Search text last submitted with Done. Empty means browse mode with the add tile; anything
     * else means search mode.
     */
    private String SEARCH = "";
    /**
     * Posted 100 ms after each text change. It acts only when the search box is blank, and then
     * returns the grid to browse mode. It is assigned after the TextWatcher is attached, which
     * works because the watcher only reads it once text changes.
     */
    Runnable userStoppedTyping;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread. It
     * only ever carries userStoppedTyping, so clearing all of its callbacks cancels just the
     * pending blank-box check.
     */
    final Handler mHandler = new Handler();
    /**
     * 0 hides product delete icons and 1 shows them, on tablets only. A long press toggles it, and
     * opening a product on a tablet resets it to 0.
     */
    public int deleteFlag = 0;
    /**
     * Adapter index of the highlighted category tile. -1 means none and 0 is the manage tile; real
     * server categories start at 1.
     */
    private int lastSelectedPosition = -1;
    /**
     * ID of the last real category picked. Positions shift when the category set changes, so
     * loadCategories uses this ID to find the new index.
     */
    private String selectedCategoryID = "";
    /**
     * Holds only the most recent loading HUD. Each load replaces the reference, so a callback
     * dismisses whichever HUD was shown last.
     */
    KProgressHUD progressDialog;
    /**
     * 0 while the category strip is visible and 1 while the search box replaces it. The search
     * menu item flips it.
     */
    int searchFlag = 0;

    /**
     * Wires the screen in a fixed order: orientation, action bar, views, lists and adapters, then
     * the first category load, then the search and refresh listeners, then colours.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait, which keeps the isTablet-based
        // layout choices below consistent with the orientation.
        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DeviceService.context = this;
        setContentView(R.layout.activity_inventory);
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout_plus);
        DeviceService.currentActivity = "";
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0f);
        // The heading lookup works only because setCustomView above has already inflated the
        // custom action bar layout.
        heading = ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo));
        heading.setText("INVENTORY");
        btnManageCategory = (Button) findViewById(R.id.btn_manage_category);
        categoryRecyclerView = (RecyclerView) findViewById(R.id.category_items);
        emptyMessage = (TextView) findViewById(R.id.emptyMessage);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        rightMenu = (LinearLayout) findViewById(R.id.rightMenu);
        rightSalepad = (LinearLayout) findViewById(R.id.rightSalepad);
        searchContainer = (LinearLayout) findViewById(R.id.searchContainer);
        searchText = (EditText) findViewById(R.id.searchText);
        categoryList = new ArrayList<>();
        itemList = new ArrayList<>();
        // Phones lay the category strip out horizontally, except for the two named device models.
        // Tablets and those two models get a vertical list.
        linearLayoutManager = !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800") ? AndroidUtils.isTablet(context) ? new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) : new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                : new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The adapter is handed the same list object as categoryList, so clearing or appending
        // here is exactly what it shows after notifyDataSetChanged.
        categoryAdapter = new CategoryAdapter(context, categoryList);
        categoryRecyclerView.setLayoutManager(linearLayoutManager);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.addItemDecoration(new CategorySpacesItemDecoration(20));
        categoryAdapter.notifyDataSetChanged();
        // The product grid has 4 columns on tablets and 3 on phones.
        if (AndroidUtils.isTablet(context)) {
            gridLayoutManager = new GridLayoutManager(this, 4);
        } else {
            gridLayoutManager = new GridLayoutManager(this, 3);
        }
        itemRecyclerView = (RecyclerView) findViewById(R.id.itemRecyclerView);
        // Tells RecyclerView that its own size does not depend on its contents, so item changes
        // don't trigger a relayout of the whole view.
        itemRecyclerView.setHasFixedSize(true);
        itemRecyclerView.setLayoutManager(gridLayoutManager);
        int spacingInPixels = (int) getResources().getDimension(R.dimen.item_spacing);
        itemRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        itemAdapter = new ItemAdapter(context, itemList);
        itemRecyclerView.setAdapter(itemAdapter);
        btnManageCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openManageInventoryDialog();
            }
        });
        // The first load. Products are requested only after categories arrive.
        loadCategories();
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d("SEARCH", s.toString());
                // Debounce: every edit cancels the pending check and schedules a new one 100 ms
                // later. Only the last edit in a quick burst reaches userStoppedTyping.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(userStoppedTyping, 100);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });

        userStoppedTyping = new Runnable() {

            @Override
            public void run() {
                // Only a cleared box acts here; non-empty text waits for the Done key. Resetting
                // SEARCH to empty makes loadProducts use the browse endpoint and add the add tile
                // back.
                if (searchText.getText().toString().trim().equals("")) {
                    SEARCH = "";
                    itemList.clear();
                    // Dropping the views and attaching the adapter again discards old holders.
                    // Position 0 then gets its view type recomputed for the new mode, since
                    // getItemViewType reads SEARCH.
                    itemRecyclerView.removeAllViews();
                    itemRecyclerView.setAdapter(itemAdapter);
                    // Browse mode after a search always shows every product, not the highlighted
                    // category.
                    loadProducts("");
                }
            }
        };

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning true consumes every editor action,
                // including the ones ignored here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Unlike the blank check in userStoppedTyping, this text is not trimmed, so
                    // input made only of spaces is sent as a search term.
                    SEARCH = searchText.getText().toString();
                    if (!SEARCH.equals("")) {
                        itemList.clear();
                        itemRecyclerView.removeAllViews();
                        itemRecyclerView.setAdapter(itemAdapter);
                        // A search is sent without a category filter.
                        loadProducts("");
                        hideKeyboard((Activity) context);
                    }
                }

                return true;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; the loading HUD from loadCategories shows
                // progress instead.
                swipeRefreshLayout.setRefreshing(false);
                // Both lists must be emptied first because the loaders only append. Otherwise a
                // second manage tile and duplicate rows would appear.
                categoryList.clear();
                itemList.clear();
                loadCategories();
            }
        });
        setColors();
    }

    /**
     * Shows a small dialog with two buttons, one for categories and one for modifier groups,
     * coloured from preferences. On tablets each button opens a dialog fragment. On phones each
     * starts an activity with request code 1, and a result code of 1 from it reloads the screen.
     */
    public void openManageInventoryDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_manage_inventory);
        // These views are found again every time the dialog opens, so the fields always point at
        // the newest dialog.
        layoutRoot = (LinearLayout) dialog.findViewById(R.id.layout_root);
        TextView heading = (TextView) dialog.findViewById(R.id.textView1);
        btnEditCategory = (Button) dialog.findViewById(R.id.btnManageCategory);
        btnManageModifierGroup = (Button) dialog.findViewById(R.id.btnManageModifierGroup);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
        // stored colours must be in a form such as "#RRGGBB".
        btnManageModifierGroup.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
        btnEditCategory.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
        layoutRoot.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnEditCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AndroidUtils.isTablet(context)) {
                    openCategoryDialog();
                    dialog.cancel();
                } else {
                    dialog.cancel();
                    Intent intent = new Intent(context, ManageCategoryActivity.class);
                    startActivityForResult(intent, 1);
                    dialog.cancel();
                }
            }
        });
        btnManageModifierGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AndroidUtils.isTablet(context)) {
                    // On tablets the modifier dialog opens on top of this dialog, which stays
                    // open, unlike in the category branch.
                    openModifierDialog();
                } else {
                    Intent intent = new Intent(context, ManageModifierGroupActivity.class);
                    startActivityForResult(intent, 1);
                    dialog.cancel();
                }
            }
        });
        // The dialog window gets a fixed width from resources, and its height wraps its content.
        ViewGroup.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.modifier_dialog_width);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes((WindowManager.LayoutParams) params);
        dialog.show();
    }

    /**
     * Shows the modifier-group dialog fragment with an empty argument bundle, under a tag the
     * fragment manager can look up.
     */
    public void openModifierDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ModifiersGroupFragment modifiersGroup = new ModifiersGroupFragment();
        Bundle bundle = new Bundle();
        modifiersGroup.setArguments(bundle);
        modifiersGroup.show(fm, "ModifiersGroupFragment");
    }

    /**
     * Shows the category dialog fragment. This activity implements that fragment's change
     * listener, whose callback reloads the screen.
     */
    public void openCategoryDialog() {
        FragmentManager fm = getSupportFragmentManager();
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        categoryFragment.setArguments(bundle);
        categoryFragment.show(fm, "CategoryFragment");
    }

    /**
     * Applies the stored top-bar and component colours. It must run after the views are found in
     * onCreate.
     */
    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        searchContainer.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnManageCategory.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * Shows a HUD, adds the blank manage tile at index 0, and posts user id, token and merchant id
     * to the category endpoint. On success it keeps categories that have products, finds the
     * selected category again, then loads products. Callers must clear categoryList beforehand, or
     * another blank tile and duplicate categories are appended.
     */
    public void loadCategories() {
        progressDialog = AndroidUtils.showLoadingDialog(this,"Fetching Categories...");
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user_id", pref.getUserId());
        postData.put("user_token", pref.getUserToken());
        postData.put("merchant_id", pref.getMerchantID());
        // The blank Category at index 0 becomes the manage tile, because getItemViewType(0)
        // returns 1. Notifying now shows the tile before the request returns, even if the request
        // fails.
        categoryList.add(new Category());
        categoryAdapter.notifyDataSetChanged();
        NetworkUtils.sendVolleyPostRequest(TcaAPI.getcategory, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status "1" means success. Status "0" with auth "F" sends the user to the
                    // login screen with a session extra of "1".
                    if(jsonObject.getString("status").equals("1")){
                        JSONArray jsonArray = jsonObject.getJSONArray("category_data");

                        // With an empty category_data array nothing more runs. loadProducts is not
                        // called, and the grid keeps whatever itemList held.
                        if (jsonArray.length() > 0) {
                            for (int a = 0; a < jsonArray.length(); a++) {
                                JSONObject categoryData = (JSONObject) jsonArray.get(a);
                                // Categories with a product count of zero are skipped. A count
                                // that is not a number throws, and the catch below ends the loop,
                                // leaving the categories added so far.
                                if(Integer.parseInt(categoryData.getString("product_count")) > 0){
                                    Category category = new Category();
                                    category.setCategoryName(categoryData.getString("category_name"));
                                    category.setCategoryID(categoryData.getString("category_id"));
                                    category.setCategoryEdit("N");
                                    category.setCategoryProducts(categoryData.getString("product_count"));
                                    categoryList.add(category);
                                }
                            }
                            // Positions move when categories appear or drop out, so the saved ID
                            // is looked up again. Example: "17" sat at 3, an earlier category now
                            // has zero products, and "17" is found at 2. A missing ID gives -1,
                            // which shows all products. A selection of 0 or -1 is left as it is.
                            if (lastSelectedPosition > 0) {
                                lastSelectedPosition = indexOfCategory(selectedCategoryID);
                            }
                            categoryAdapter.notifyDataSetChanged();
                            Log.d("SELECT ITEM",lastSelectedPosition+" ");
                            // Index 0 is the manage tile, so only positions from 1 up filter by
                            // category.
                            if(lastSelectedPosition > 0){
                                loadProducts(categoryList.get(lastSelectedPosition).getCategoryID());
                            }else {
                                loadProducts("");
                            }
                        }
                    }else if(jsonObject.getString("status").equals("0")){
                        if(jsonObject.has("auth")){
                            if(jsonObject.getString("auth").equals("F")){
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session",1+"");
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                // On a network error the HUD is dismissed and the message is shown as a toast. The
                // manage tile added before the request stays in the list.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(context, msg);
            }
        }, this, postData);
    }

    /**
     * Linear search that starts at 1, skipping the blank tile at 0. It returns the first match or
     * -1. Example: [tile, A "5", B "9"] searched for "9" returns 2.
     */
    private int indexOfCategory(String categoryID) {
        for (int i = 1; i < categoryList.size(); i++) {
            if (categoryID.equals(categoryList.get(i).getCategoryID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a HUD and builds the request from credentials, an optional category and the merchant.
     * It picks the browse or search endpoint from SEARCH and appends the results to itemList.
     * Callers must clear itemList first.
     */
    public void loadProducts(String categoryID) {
        progressDialog = AndroidUtils.showLoadingDialog(this,"Fetching Products...");
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user_id", pref.getUserId());
        postData.put("user_token", pref.getUserToken());
        // An empty ID leaves out category_id, which asks for products in every category.
        if (!categoryID.equals("")) {
            postData.put("category_id", categoryID);
        }
        postData.put("merchant_id", pref.getMerchantID());
        String API = "";
        // In browse mode a blank Inventory at index 0 becomes the add tile, because
        // getItemViewType gives type 1 to position 0 only while SEARCH is empty. In search mode
        // product_search is sent, no tile is added, and position 0 is a real product.
        if (SEARCH.equals("")) {
            Log.d("TEST", "TEST");
            API = TcaAPI.fetchproducts;
            itemList.add(new Inventory());
            itemAdapter.notifyDataSetChanged();
        } else {
            API = TcaAPI.searchproducts;
            postData.put("product_search", SEARCH);
        }
        NetworkUtils.sendVolleyPostRequest(API, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.getString("status").equals("1")){
                        JSONArray jsonArray = jsonObject.getJSONArray("product_list");
                        // A non-empty list hides the empty message. An empty list shows it, while
                        // the add tile, if added above, stays in the grid.
                        if (jsonArray.length() > 0) {
                            emptyMessage.setVisibility(View.GONE);
                            for (int a = 0; a < jsonArray.length(); a++) {
                                JSONObject categoryData = (JSONObject) jsonArray.get(a);
                                Inventory item = new Inventory();
                                item.setInventoryID(categoryData.getString("product_id"));
                                item.setInventoryName(categoryData.getString("product_name"));
                                item.setInventoryImage(categoryData.getString("product_image"));
                                // Only the exact value "Y" sets the pass flag; any other value
                                // clears it.
                                if(categoryData.getString("product_rsai").equals("Y")){
                                    item.setProductAsPass(true);
                                }else {
                                    item.setProductAsPass(false);
                                }

                                itemList.add(item);
                            }
                        }else{
                            emptyMessage.setText("No inventories found.");
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                        // Notifying even when no products came back refreshes the grid, including
                        // the add tile.
                        itemAdapter.notifyDataSetChanged();
                    }else if(jsonObject.getString("status").equals("0")){
                        if(jsonObject.has("auth")){
                            if(jsonObject.getString("auth").equals("F")){
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("session",1+"");
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(context,msg);
            }
        }, this, postData);
    }

    /**
     * Called after the category dialog changes categories. Both lists are cleared because the
     * reload only appends.
     */
    @Override
    public void onCategoryChange() {
        categoryList.clear();
        itemList.clear();
        loadCategories();
    }

    /**
     * The most recently opened add/edit product dialog. Crop results from onActivityResult are
     * forwarded to it.
     */
    AddProductFragment addProductFragment;

    @Override
    public void onAddProductFragmentChange() {
        categoryList.clear();
        itemList.clear();
        loadCategories();
        Log.d("DIALOG","DISMISS");
    }

    /**
     * Opens the add/edit product dialog with product_id, mode and pass arguments. Editing passes
     * mode "E" and an ID; adding passes empty strings and false.
     */
    public void showItemDialog(String productID, String mode, boolean pass) {
        FragmentManager fm = getSupportFragmentManager();
        addProductFragment = new AddProductFragment();
        Bundle bundle = new Bundle();
        bundle.putString("product_id", productID);
        bundle.putString("mode", mode);
        bundle.putBoolean("pass", pass);
        addProductFragment.setArguments(bundle);
        addProductFragment.show(fm, "AddProductFragment");
    }

    /**
     * Removes any fragment in the list95 container, shows the delete dialog with the product's id,
     * name and image, and reloads everything when the dialog closes, whether or not a product was
     * deleted.
     */
    public void showDeleteDialog(String productID, String productName, String productImage) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentById(R.id.list95);
        if (prev != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prev).commit();
        }
        Bundle args = new Bundle();
        args.putString("product_id", productID);
        args.putString("product_name", productName);
        args.putString("product_image", productImage);
        DeleteProductFragment dialogFragment = new DeleteProductFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(fm, "fragment_delete_product");
        // Runs the show transaction now, so the fragment's dialog exists before the dismiss
        // listener is attached below.
        fm.executePendingTransactions();
        dialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                categoryList.clear();
                itemList.clear();
                loadCategories();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory_manage, menu);
        return true;
    }

    /**
     * Home goes back. The search item switches between the category strip and the search box.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_search:
                Log.d("SEARCH","SEARCH");
                // Opening search hides the strip with INVISIBLE, which keeps its space. It then
                // shows the box, focuses it and raises the keyboard.
                if (searchFlag == 0) {
                    categoryRecyclerView.setVisibility(View.INVISIBLE);
                    searchContainer.setVisibility(View.VISIBLE);
                    searchText.requestFocus();
                    searchFlag = 1;
                    openKeyboard();
                } else {
                    categoryRecyclerView.setVisibility(View.VISIBLE);
                    searchContainer.setVisibility(View.GONE);
                    searchFlag = 0;
                    hideKeyboard((Activity) context);
                    // Closing an active search clears the search and the category selection and
                    // shows all products again. setText("") makes the TextWatcher post
                    // userStoppedTyping right away, and the removeCallbacksAndMessages call just
                    // after cancels it, so products load only once.
                    if (!SEARCH.equals("")) {
                        SEARCH = "";
                        itemList.clear();
                        searchText.setText("");
                        mHandler.removeCallbacksAndMessages(null);
                        lastSelectedPosition = -1;
                        categoryAdapter.notifyDataSetChanged();
                        itemRecyclerView.removeAllViews();
                        loadProducts("");
                    }
                }
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * toggleSoftInput flips the keyboard's state, so it is called only when the search box opens,
     * while the keyboard is expected to be hidden.
     */
    public void openKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Static, so any activity can be passed in. It hides the soft keyboard for that activity's
     * window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Request code 1 comes from the category and modifier activities, and 2 from the add/edit
     * product activity. Only result code 1 reloads the screen; other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("BACK PRESSED","PRESS");
        if(requestCode == 1){
            if (resultCode == 1) {
                categoryList.clear();
                itemList.clear();
                loadCategories();
            }
        }else if(requestCode == 2){
            if (resultCode == 1) {
                categoryList.clear();
                itemList.clear();
                loadCategories();
            }
        }else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // addProductFragment is assigned only in showItemDialog, so the cropper's request relies on that
            // dialog having been opened in this activity instance.
            addProductFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Holder for real category tiles. Tapping the radio button toggles the category filter; a tap
     * elsewhere on the tile only logs.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RadioButton selectionState;
        public TextView productQty;
        LinearLayout btnItem;
        public CategoryHolder(View itemView, final List<Category> mCountries) {
            super(itemView);
            itemView.setOnClickListener(this);
            selectionState = (RadioButton) itemView.findViewById(R.id.menuItem);
            productQty = (TextView) itemView.findViewById(R.id.productQty);
            selectionState.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("CATEGORY",categoryList.get(getAdapterPosition()).getCategoryID());
                    // itemList is cleared first because loadProducts only appends.
                    itemList.clear();
                    // Example: category 2 is selected. Tapping 2 again sets -1 and loads all
                    // products. Tapping 3 selects it, saves its ID for later lookups and loads
                    // only its products.
                    if(lastSelectedPosition == getAdapterPosition()){
                        lastSelectedPosition = -1;
                        loadProducts("");
                    }else{
                        lastSelectedPosition = getAdapterPosition();
                        selectedCategoryID = categoryList.get(getAdapterPosition()).getCategoryID();
                        loadProducts(categoryList.get(getAdapterPosition()).getCategoryID());
                    }
                    // Rebinding every tile moves the highlight to the new selection.
                    categoryAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onClick(View v) {
            Log.d("CATEGORY","CLICK");
        }

        public void bind(Context context, final List<Category> mCountries) {
        }
    }

    /**
     * Holder for the manage tile at position 0. Tapping it marks position 0 selected without
     * reloading products, then opens category management: a dialog on tablets, or an activity with
     * request code 1 on phones. loadCategories treats a selection of 0 as "all products".
     */
    public class FirstCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RadioButton selectionState;
        LinearLayout btnItem;
        public FirstCategoryHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            selectionState = (RadioButton) itemView.findViewById(R.id.menuItem);
            selectionState.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    lastSelectedPosition = getAdapterPosition();
                    categoryAdapter.notifyDataSetChanged();
                    if (AndroidUtils.isTablet(context)) {
                        openCategoryDialog();
                    } else {
                        Intent intent = new Intent(context, ManageCategoryActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            Log.d("CATEGORY","CLICK");
        }

        public void bind(Context context, final List<Category> mCountries) {
        }
    }

    /**
     * Backed by the same list object as categoryList. Position 0 is view type 1 (the manage tile)
     * and every other position is type 2; phones use a more compact tile layout than tablets.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Category> itemList;
        private Context context;
        public String type;

        public CategoryAdapter(Context context, List<Category> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {
                case 1:
                    View v1 = inflater.inflate(R.layout.list_card_menu_item_1, parent, false);
                    viewHolder = new FirstCategoryHolder(v1);
                    break;
                case 2:
                    View v2;
                    if (AndroidUtils.isTablet(context)) {
                        v2 = inflater.inflate(R.layout.list_card_category_item, parent, false);
                    } else {
                        v2 = inflater.inflate(R.layout.list_card_menu_item, parent, false);
                    }

                    viewHolder = new CategoryHolder(v2, itemList);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            switch (viewHolder.getItemViewType()) {
                case 1:
                    setFirstHolder((FirstCategoryHolder) viewHolder, position);
                    break;
                case 2:
                    setCategoryHolder((CategoryHolder) viewHolder, position);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * On phones other than the two named models, the radio indicator is removed and the
         * checked state follows the selection. Elsewhere the tile keeps its default look.
         */
        private void setFirstHolder(FirstCategoryHolder holder, int position) {
            if (!AndroidUtils.isTablet(context) && !AndroidUtils.getDeviceName().equals("PAX E500") && !AndroidUtils.getDeviceName().equals("PAX E800")) {
                holder.selectionState.setButtonDrawable(null);
                holder.selectionState.setChecked(lastSelectedPosition == position);
                holder.bind(context, itemList);
            }
            holder.bind(context, itemList);
        }

        /**
         * Both branches set the text colour and background, so a recycled holder never keeps an
         * old highlight. The selected tile has white text on the component colour; the others are
         * the reverse. Tablets add an "N items" count label.
         */
        private void setCategoryHolder(CategoryHolder holder, int position) {
            holder.selectionState.setButtonDrawable(null);
            holder.selectionState.setChecked(lastSelectedPosition == position);
            if (lastSelectedPosition == position) {
                holder.selectionState.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.selectionState.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                if (AndroidUtils.isTablet(context)) {
                    holder.productQty.setText(categoryList.get(position).getCategoryProducts() + " items");
                    holder.productQty.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            } else {
                holder.selectionState.setTextColor(Color.parseColor(pref.getComponentColor()));
                if (AndroidUtils.isTablet(context)) {
                    holder.productQty.setText(categoryList.get(position).getCategoryProducts() + " items");
                    holder.productQty.setTextColor(Color.parseColor(pref.getComponentColor()));
                }
                holder.selectionState.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
            // categoryList is the same list as this adapter's itemList, so both give the same row.
            String text = categoryList.get(position).getCategoryName();
            if (AndroidUtils.isTablet(context)) {
                holder.selectionState.setText(categoryList.get(position).getCategoryName());
            } else {
                // Phones show the first three letters in upper case. Example: "Drinks" shows
                // "DRI", and "Ta" shows "TA".
                if (text.length() > 2) {
                    holder.selectionState.setText(categoryList.get(position).getCategoryName().toUpperCase().substring(0, 3));
                } else {
                    holder.selectionState.setText(categoryList.get(position).getCategoryName().toUpperCase());
                }
            }

            holder.bind(context, itemList);
        }
    }

    /**
     * Holder for a product tile. A tap opens it for editing, a long press toggles delete mode, and
     * the delete icon opens the delete dialog.
     */
    public class ItemHolders extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private CardView inventoryItem;
        private ImageView productImage;
        private TextView productName;
        private ImageView deleteBtn;
        private RelativeLayout placeHolder;
        private TextView productPlaceHolder;

        public ItemHolders(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            inventoryItem = (CardView) itemView.findViewById(R.id.inventory_item);
            productImage = (ImageView) itemView.findViewById(R.id.productImage);
            productName = (TextView) itemView.findViewById(R.id.productName);
            deleteBtn = (ImageView) itemView.findViewById(R.id.deleteBtn);
            placeHolder = (RelativeLayout) itemView.findViewById(R.id.placeHolder);
            productPlaceHolder = (TextView) itemView.findViewById(R.id.productPlaceHolder);
            // The delete icon is visible only on tablets in delete mode, so only tablets reach
            // this listener.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog(itemList.get(getAdapterPosition()).getInventoryID(), itemList.get(getAdapterPosition()).getInventoryName(), itemList.get(getAdapterPosition()).getInventoryImage());
                }
            });
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            // Tablets open the edit dialog with mode "E" and leave delete mode. Phones start the
            // product activity with request code 2, whose result code 1 reloads the screen.
            if (AndroidUtils.isTablet(context)) {
                showItemDialog(itemList.get(getAdapterPosition()).getInventoryID(), "E",itemList.get(getAdapterPosition()).isProductAsPass());
                deleteFlag = 0;
                itemAdapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(context, AddProductActivity.class);
                intent.putExtra("product_id", itemList.get(getAdapterPosition()).getInventoryID());
                intent.putExtra("mode", "E");
                intent.putExtra("pass",itemList.get(getAdapterPosition()).isProductAsPass());
                startActivityForResult(intent, 2);
            }

            Toast.makeText(v.getContext(), "Clicked Country Position = " + getPosition(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onLongClick(View view) {
            Log.d("LONG", "CLICK");
            // Toggles delete mode and rebinds every tile so all delete icons appear or hide
            // together. Returning true consumes the press, so no click follows it.
            if (deleteFlag == 0) {
                deleteFlag = 1;
                itemAdapter.notifyDataSetChanged();
            } else {
                deleteFlag = 0;
                itemAdapter.notifyDataSetChanged();
            }
            return true;
        }
    }

    /**
     * Holder for the add tile. It opens the product editor with an empty ID and mode: a dialog on
     * tablets, or an activity with request code 2 on phones.
     */
    public class FirstItemHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FirstItemHolders(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (AndroidUtils.isTablet(context)) {
                showItemDialog("", "",false);
            } else {
                Intent intent = new Intent(context, AddProductActivity.class);
                intent.putExtra("product_id", "");
                intent.putExtra("mode", "");
                startActivityForResult(intent, 2);
            }
            Toast.makeText(v.getContext(), "Clicked Country Position = " + getPosition(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Backed by the same list object as itemList. getItemViewType reads the activity's SEARCH, so
     * the type of position 0 depends on the current mode.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Inventory> itemList;
        private Context context;

        public ItemAdapter(Context context, List<Inventory> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    View v1 = inflater.inflate(R.layout.list_menu_item_1, parent, false);
                    viewHolder = new FirstItemHolders(v1);
                    break;
                case 2:
                    View v = inflater.inflate(R.layout.list_menu_item, parent, false);
                    viewHolder = new ItemHolders(v);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            switch (viewHolder.getItemViewType()) {
                case 1:
                    setFirstHolder((FirstItemHolders) viewHolder, position);
                    break;
                case 2:
                    setItemHolder((ItemHolders) viewHolder, position);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && SEARCH.equals("")) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        private void setFirstHolder(FirstItemHolders holder, int position) {

        }

        /**
         * A non-empty image name loads productImageBaseUrl plus that name through Glide. Otherwise
         * a coloured placeholder shows the product name, or the fixed text "KSF" for pass
         * products. Each branch sets both visibilities, so recycled tiles don't keep the other
         * state.
         */
        private void setItemHolder(ItemHolders holder, int position) {
            holder.productName.setText(itemList.get(position).getInventoryName());
            if (!itemList.get(position).getInventoryImage().equals("")) {
                holder.productImage.setVisibility(View.VISIBLE);
                holder.placeHolder.setVisibility(View.GONE);
                Glide.with(context).load(TcaAPI.productImageBaseUrl + itemList.get(position).getInventoryImage()).into(holder.productImage);
            } else {
                holder.placeHolder.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                holder.productImage.setVisibility(View.GONE);
                holder.placeHolder.setVisibility(View.VISIBLE);
                if(itemList.get(position).isProductAsPass()){
                    holder.productPlaceHolder.setText("KSF");
                }else{
                    holder.productPlaceHolder.setText(itemList.get(position).getInventoryName());
                }
            }
            // The delete icon shows only on tablets while deleteFlag is 1; phones always hide it.
            if (AndroidUtils.isTablet(context)) {
                if (deleteFlag == 0) {
                    holder.deleteBtn.setVisibility(View.GONE);
                } else {
                    holder.deleteBtn.setVisibility(View.VISIBLE);
                }
            } else {
                holder.deleteBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the same space on all four sides of every tile, so neighbouring tiles end up twice that
     * far apart. Example: 8 px gives 16 px between columns and 8 px at the grid's outer edges.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }

    /**
     * On phones only a left gap is added. Tablets also get right and top gaps, which suits their
     * vertical strip. outRect starts at zero, so any side not set here gets no space. With the 20
     * px from onCreate, phone tiles sit 20 px apart side by side.
     */
    public class CategorySpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public CategorySpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            if (AndroidUtils.isTablet(context)) {
                outRect.right = space;
                outRect.top = space;
            }
        }
    }
}
