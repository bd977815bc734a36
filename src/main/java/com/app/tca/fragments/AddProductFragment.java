/*
 * Lets the user create a new product or edit an existing one: name, category, price, an optional
 * cropped image, and a list of modifiers that each hold priced options. onCreateView reads mode,
 * product_id and pass, then either loads the existing product through loadProductDetails (mode
 * "E") or only loads the category list through loadCategories. modifierList is the in-memory model
 * behind ModifierAdapter and every nested OptionAdapter; their holders change it in place and
 * notify the outer adapter, and generateModifierData turns it into the JSON sent by createProduct,
 * saveProduct and saveModifierGroup. The category spinner's positions are translated to server ids
 * through categoryList and categoryListReverse, which are rebuilt together with spinnerList. A
 * server reply with status "0" and auth "F" opens LoginActivity with a session extra.
 */
package com.app.tca.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductFragment extends DialogFragment {

    /**
     * Set to GONE as soon as the layout is inflated; no other code in this class changes its
     * visibility.
     */
    private RelativeLayout passContainer;
    /**
     * A single field shared by every loading HUD. Each request method stores a new HUD here, and
     * its callbacks dismiss whichever HUD the field holds when the reply arrives, which is the HUD
     * of the most recently started request.
     */
    KProgressHUD progressDialog;
    /**
     * Source of the user id, user token and merchant id sent with every request. It also supplies
     * the colour strings that Color.parseColor turns into tints for buttons, icons and
     * backgrounds.
     */
    MyPreference pref;

    //Add Modifiers View
    private EditText modifierName;
    /**
     * Adapter for the productCategory spinner, backed by spinnerList. It is attached in
     * onCreateView before any category request starts, so the loaders only need to refill
     * spinnerList and call notifyDataSetChanged.
     */
    private ArrayAdapter<String> categoryAdapter;
    private TextView addModifierText;
    private LinearLayout modifierContainer;
    /**
     * Belongs to the modifier-group dialog and is looked up again each time
     * openModifierGroupDialog builds that dialog, so it always refers to the dialog built most
     * recently.
     */
    private Spinner modifierGroupSpinner;
    private ArrayAdapter<String> modifierGroupAdapter;
    /**
     * Labels for the group spinner. Index 0 holds the "Modifier Groups" prompt, so spinner
     * position p corresponds to modifierGroupList index p - 1.
     */
    List<String> modifierGroupSpinnerList = new ArrayList<>();
    private ImageView modifierGroup;
    /**
     * Hidden in pass mode together with the other editing controls.
     */
    RelativeLayout modifierGroupContainer;

    private RelativeLayout addModifierContainer;
    private ImageView addModifierPlus;
    //Add Category View
    private EditText categoryName;
    private TextView addCategoryText;

    private LinearLayout categoryContainer;

    private ImageView addCategoryPlus;

    //Image View
    private LinearLayout productImageContainer;
    private ImageView productImage;
    private ProgressBar progressImage;

    private TextView productNameTxt;
    private LinearLayout addImageContainer;

    //Product Details Views
    private EditText productName;
    private Spinner productCategory;
    private EditText productPrice;


    //Buttons
    private Button btnSaveProduct;
    private Button btnDeleteProduct;

    private Button addModifierBtn;
    private Button addCategoryBtn;

    private LinearLayout addCategoryCotainer;

    //Variables
    boolean isPass = false;
    /**
     * Labels for the category spinner. Position 0 is the "Category" placeholder and positions 1..n
     * are category names, in the same order as the keys 1..n of categoryListReverse.
     */
    List<String> spinnerList = new ArrayList<>();
    /**
     * Maps a server category id to its spinner position, with 0 mapped to the placeholder at 0.
     * Edit mode uses it to preselect the product's current category.
     */
    public HashMap<Integer, Integer> categoryList  = new HashMap<>();
    /**
     * Maps a spinner position back to a server category id. createProduct and saveProduct send
     * category_id from here. Example: categories with ids 7 and 12 give {0:0, 7:1, 12:2} in
     * categoryList and {0:0, 1:7, 2:12} here, so choosing the second name (position 2) sends "12".
     */
    public HashMap<Integer, Integer> categoryListReverse  = new HashMap<>();
    private ModifierAdapter modifierAdapter;
    /**
     * Outer list with one expandable card per modifier. Each card contains its own nested
     * RecyclerView of options.
     */
    private RecyclerView modifierRecyclerView;
    private LinearLayout optionContainer;
    LinearLayout body;
    private EditText optionName;
    private EditText optionPrice;

    /**
     * The modifiers being edited. Cards read and change this list directly, new modifiers and
     * loaded groups are appended to it, and every save request serialises it through
     * generateModifierData.
     */
    private ArrayList<Modifier> modifierList = new ArrayList<>();
    /**
     * Groups fetched by getModifierDetails for the group dialog. The list is cleared each time
     * that dialog opens, and picking a group appends the same Modifier object to modifierList, not
     * a copy.
     */
    private ArrayList<Modifier> modifierGroupList = new ArrayList<>();

    private EndlessScrollView myScrollView;
    //Variables
    String mode="";
    /**
     * Empty when creating a product. When set, it is sent as product_id to the fetch, update and
     * delete endpoints.
     */
    String productID="";
    /**
     * Holds either empty (no image) or a local file path from the cropper or from
     * AndroidUtils.storeImage.
     * createProduct and saveProduct treat any non-empty value as a file path to upload.
     */
    String imageName="";
    int lastOptionSelectedPosition = -1;
    /**
     * Adapter position of the expanded modifier card, or -1 when none is open. onBindViewHolder
     * reads it to choose the "-" or "+" label, and ModifierAdapter's click and delete code keep it
     * equal to selectedItem.
     */
    int selectedExpandView = -1;


    /**
     * Empty public constructor, which the framework needs so it can re-create the fragment.
     */
    public AddProductFragment() { }
    View fragmentView;
    /**
     * Obtained by casting the host activity in onCreateView. It stays null when the host does not
     * implement the interface, and onDestroyView calls it on tablets.
     */
    public OnAddProductFragmentListener onAddProductFragmentListener;
    /**
     * Inflates the form, binds the views and reads the launch parameters, then wires the listeners
     * and starts the first request. The spinner adapter is attached before loadProductDetails or
     * loadCategories runs, so their replies can fill spinnerList. The pass-mode hiding runs last
     * so that it overrides the visibility chosen earlier in this method; the asynchronous replies
     * check isPass themselves.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_add_product, container, false);
        pref = new MyPreference(getActivity());
        body = fragmentView.findViewById(R.id.body);

        passContainer = fragmentView.findViewById(R.id.passContainer);
        passContainer.setVisibility(View.GONE);

        myScrollView = fragmentView.findViewById(R.id.my_scroll_view);

        productImageContainer = (LinearLayout) fragmentView.findViewById(R.id.productImageContainer);
        productImage = (ImageView) fragmentView.findViewById(R.id.productImage);
        progressImage = (ProgressBar) fragmentView.findViewById(R.id.progressImage);
        productNameTxt = (TextView) fragmentView.findViewById(R.id.productNameTxt);
        addImageContainer = (LinearLayout) fragmentView.findViewById(R.id.addImageContainer);
        productName   = (EditText)   fragmentView.findViewById(R.id.productName);


        modifierGroupContainer = fragmentView.findViewById(R.id.modifierGroupContainer);

        modifierGroup = fragmentView.findViewById(R.id.modifierGroup);
        modifierContainer = (LinearLayout) fragmentView.findViewById(R.id.modifierContainer);
        modifierName = (EditText)   fragmentView.findViewById(R.id.modifierName);
        addModifierContainer = (RelativeLayout) fragmentView.findViewById(R.id.addModifierContainer);
        addModifierPlus = (ImageView) fragmentView.findViewById(R.id.addModifierPlus);
        productCategory = (Spinner) fragmentView.findViewById(R.id.productCategory);
        categoryContainer = (LinearLayout) fragmentView.findViewById(R.id.categoryContainer);
        categoryName = (EditText)   fragmentView.findViewById(R.id.categoryName);
        addCategoryCotainer = (LinearLayout) fragmentView.findViewById(R.id.addCategoryCotainer);
        addCategoryPlus = (ImageView) fragmentView.findViewById(R.id.addCategoryPlus);
        productPrice = (EditText)   fragmentView.findViewById(R.id.productPrice);
        btnSaveProduct = (Button) fragmentView.findViewById(R.id.btn_save_product);
        btnDeleteProduct = (Button) fragmentView.findViewById(R.id.btn_delete_product);
        addModifierBtn = (Button) fragmentView.findViewById(R.id.addModifierBtn);
        addCategoryBtn = (Button) fragmentView.findViewById(R.id.addCategoryBtn);
        addModifierText = (TextView) fragmentView.findViewById(R.id.addModifierText);
        addCategoryText = (TextView) fragmentView.findViewById(R.id.addCategoryText);
        optionContainer = (LinearLayout) fragmentView.findViewById(R.id.optionContainer);
        optionName = (EditText)   fragmentView.findViewById(R.id.optionName);
        optionPrice = (EditText)   fragmentView.findViewById(R.id.optionPrice);
        modifierRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.modifierRecyclerView);
        modifierRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        modifierAdapter = new ModifierAdapter(modifierRecyclerView, modifierList);
        modifierRecyclerView.setAdapter(modifierAdapter);
        // Pixel gap placed below each modifier card by SpacesItemDecoration; tablets get the
        // smaller gap.
        int spacingInPixels = AndroidUtils.isTablet(getActivity()) ? 20 : 30;
        modifierRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        // On tablets the parameters come from the fragment arguments, which must be present; on
        // phones they come from the hosting activity's intent extras. Any key that is missing
        // falls back to "" or false.
        if(AndroidUtils.isTablet(getActivity())){

            mode  = getArguments().getString("mode", "");
            productID = getArguments().getString("product_id", "");
            isPass = getArguments().getBoolean("pass");
        }else{

            // When the intent has no extras at all, mode and productID stay "" and isPass stays
            // false, which is create mode with no product.
            Bundle b = getActivity().getIntent().getExtras();
            if(b!=null){
                productID = b.getString("product_id", "");
                mode = b.getString("mode", "");
                isPass = b.getBoolean("pass");

            }

        }

        // Edit mode shows the image area, and tapping it opens the cropper to replace the image.
        // Any other mode shows the "add image" prompt instead; loadProductDetails may later swap
        // the two depending on whether the product has an image.
        if(mode.equals("E")){
            productImageContainer.setVisibility(View.VISIBLE);
            addImageContainer.setVisibility(View.GONE);

        }else{
            productImageContainer.setVisibility(View.GONE);
            addImageContainer.setVisibility(View.VISIBLE);

        }

        Log.d("PRODUCTID", "A "+productID+" B");
        // Opens the inline new-category form and hides its own trigger. saveCategory shows the
        // trigger again after a successful save.
        addCategoryCotainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryContainer.setVisibility(View.VISIBLE);
                categoryName.requestFocus();
                addCategoryCotainer.setVisibility(View.GONE);
            }
        });

        // Opens the inline new-modifier form. While it is open, both the trigger and the
        // load-group icon are hidden, so the user cannot start two additions at once.
        addModifierContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifierContainer.setVisibility(View.VISIBLE);
                modifierName.requestFocus();
                modifierGroup.setVisibility(View.GONE);
                addModifierContainer.setVisibility(View.GONE);
            }
        });

        // A new product has no category list yet, so the spinner and the add-category trigger
        // start hidden. loadCategories decides what to show once the list arrives. Delete is
        // hidden because there is no stored product to delete.
        if(productID.equals("")){
            modifierContainer.setVisibility(View.GONE);
            addModifierContainer.setVisibility(View.VISIBLE);
            productCategory.setVisibility(View.GONE);
            addCategoryCotainer.setVisibility(View.GONE);
            btnDeleteProduct.setVisibility(View.GONE);
            categoryContainer.setVisibility(View.GONE);
            addModifierText.setText("Add New Modifier");
        }


        // Hides the keyboard, then calls saveCategory, which validates the name before it sends
        // anything.
        addCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(
                        categoryName.getWindowToken(), 0);
                saveCategory();
            }
        });
        addModifierBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adds the modifier only when toVerifyModifier accepts the typed name. The new
                // modifier has no options and an empty group id, which marks it as not yet saved
                // as a group; bind() later appends the add-option row to it. The shared input
                // field is cleared afterwards so the next modifier starts blank.
                if(toVerifyModifier()){
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(
                            modifierName.getWindowToken(), 0);

                    Modifier modifier = new Modifier();
                    modifier.setModifierName(modifierName.getText().toString());
                    modifier.setModifierEdit("N");
                    modifier.setModifierGroupID("");
                    modifierList.add(modifier);
                    modifierContainer.setVisibility(View.GONE);
                    modifierGroup.setVisibility(View.VISIBLE);
                    addModifierContainer.setVisibility(View.VISIBLE);
                    btnSaveProduct.setVisibility(View.VISIBLE);
                    modifierName.setText("");
                    modifierAdapter.notifyDataSetChanged();

                }


            }
        });

        // Starts the cropper with a fixed 4:3 frame, launched from the host activity. The cropped
        // file reaches onActivityResult below, which stores its path in imageName.
        addImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setActivityTitle("Product Image")
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setCropMenuCropButtonTitle("Done")
                        .setAspectRatio(4,3)
                        .setCropMenuCropButtonIcon(android.R.drawable.ic_menu_save)
                        .start(getActivity());

            }

        });
        // Same cropper settings as the add-image prompt, used to replace an image that is already
        // shown.
        productImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setActivityTitle("Product Image")
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setCropMenuCropButtonTitle("Done")
                        .setAspectRatio(4,3)
                        .setCropMenuCropButtonIcon(android.R.drawable.ic_menu_save)
                        .start(getActivity());

            }

        });

        // Both paths first pass toVerifyProduct. Mode "E" updates the product identified by
        // productID through saveProduct; any other mode creates a product through createProduct.
        btnSaveProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode.equals("E")){
                    if(toVerifyProduct()) {
                        saveProduct();
                    }
                }else{
                    if(toVerifyProduct()) {
                        Log.d("SAVE PRODUCT", "CHECK");
                        createProduct();
                    }
                }
            }
        });
        categoryAdapter = new ArrayAdapter<String>(getActivity(),R.layout.dropdown_item,spinnerList);
        categoryAdapter.setDropDownViewResource(R.layout.dropdown_items);
        productCategory.setAdapter(categoryAdapter);


        // Only the edit path creates its HUD here, because loadProductDetails does not create one
        // even though its callbacks dismiss progressDialog. loadCategories creates its own.
        if(mode.equals("E")){
            progressDialog = AndroidUtils.showLoadingDialog(getActivity(),"Fetching Product Details...");
            loadProductDetails();
        }else{
            loadCategories();
        }

        // If the host activity does not implement the listener, the ClassCastException is only
        // printed and the field stays null.
        try {
            onAddProductFragmentListener = (OnAddProductFragmentListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        btnDeleteProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteProduct();
            }
        });

        // Must run after all the findViewById calls above, because it tints those views using
        // colours from pref.
        setColors();

        // Pass mode hides the image, price, delete, category, modifier-add and group controls.
        // This runs after the mode-dependent setup so that pass mode wins.
        if(isPass){
            productImageContainer.setVisibility(View.GONE);
            addModifierContainer.setVisibility(View.GONE);
            addCategoryCotainer.setVisibility(View.GONE);
            productPrice.setVisibility(View.GONE);
            btnDeleteProduct.setVisibility(View.GONE);
            modifierGroupContainer.setVisibility(View.GONE);
            addImageContainer.setVisibility(View.GONE);
        }

        modifierGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openModifierGroupDialog();
            }
        });
        return fragmentView;
    }

    /**
     * Shared fields that each dialog builder assigns: openModifierGroupDialog sets all three, and
     * showDeleteDialog also sets layoutRoot.
     */
    LinearLayout layoutRoot;
    TextView textView1;
    Button btnLoadModifier;
    /**
     * Builds a new dialog on every call and clears both group lists first, so reopening it does
     * not show duplicate entries. The spinner starts empty until getModifierDetails, which runs
     * after show(), fills the lists and notifies modifierGroupAdapter.
     */
    public void openModifierGroupDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        modifierGroupSpinnerList.clear();
        modifierGroupList.clear();
        dialog.setContentView(R.layout.dialog_modifier_group);

        layoutRoot = (LinearLayout) dialog.findViewById(R.id.layout_root);
        textView1 = (TextView) dialog.findViewById(R.id.textView1);
        modifierGroupSpinner = (Spinner) dialog.findViewById(R.id.modifierGroup);
        btnLoadModifier = (Button) dialog.findViewById(R.id.btnLoadModifier);
        modifierGroupAdapter = new ArrayAdapter<String>(getActivity(),R.layout.dropdown_item,modifierGroupSpinnerList);
        modifierGroupAdapter.setDropDownViewResource(R.layout.dropdown_items);
        modifierGroupSpinner.setAdapter(modifierGroupAdapter);
        btnLoadModifier.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

        layoutRoot.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

        btnLoadModifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("GROUP", ""+modifierGroupList.size());
                // Position 0 is the prompt and is rejected with an alert. Any other position p
                // adds modifierGroupList.get(p - 1); for example, the second group, at position 2,
                // adds index 1. The group keeps its non-empty group id, so the card's "save group"
                // item reports that it is already saved until something edits it.
                if(modifierGroupSpinner.getSelectedItemPosition()!=0){
                    modifierList.add(modifierGroupList.get(modifierGroupSpinner.getSelectedItemPosition()-1));
                    modifierContainer.setVisibility(View.GONE);
                    addModifierContainer.setVisibility(View.VISIBLE);
                    btnSaveProduct.setVisibility(View.VISIBLE);
                    modifierName.setText("");
                    modifierAdapter.notifyDataSetChanged();
                    dialog.cancel();
                }else{
                    AndroidUtils.showAlertDialog(getActivity(),"Please select modifier group.");
                }

            }
        });

        // Sets the window to a fixed width from dimens and a height that fits the content; this is
        // applied after setContentView and before show.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.modifier_dialog_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        getModifierDetails();
    }
    /**
     * Posts the user and merchant credentials to fetchmodifiergroup. modifier_list is read as a
     * JSON object whose values are arrays of option rows. Each array becomes one Modifier, and the
     * spinner labels are rebuilt with the prompt first.
     */
    public void getModifierDetails(){
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(),"Fetching Modifier Groups...");

        HashMap<String,String> postparams = new HashMap<>();

        postparams.put("user_id",pref.getUserId());
        postparams.put("user_token",pref.getUserToken());
        postparams.put("merchant_id",pref.getMerchantID());
        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchmodifiergroup, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }


                Log.d("RESULT", result);
                try {
                    JSONObject obj = new JSONObject(result);

                    String status = obj.getString("status");
                    if(status.equals("1")){

                        JSONObject jsonObject = new JSONObject(obj.getString("modifier_list"));
                        // Modifiers are added in the order this key iterator returns the keys.
                        Iterator<String> keyIterator = jsonObject.keys();

                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            Modifier modifier = new Modifier();
                            modifier.setModifierEdit("N");

                            JSONArray arrOptions = jsonObject.getJSONArray(key);

                            List<Option> optionList = new ArrayList<>();



                            for(int i=0; i< arrOptions.length(); i++){
                                JSONObject objOptions = (JSONObject) arrOptions.get(i);

                                // Every option row repeats the modifier's name and id, and each
                                // row overwrites them, so the values from the last row are kept. A
                                // key with an empty array leaves the name and group id unset.
                                modifier.setModifierName(objOptions.getString("modifier_name"));

                                modifier.setModifierGroupID(objOptions.getString("modifier_id"));

                                Option option = new Option();
                                option.setOptionId(objOptions.getString("modifier_option_id"));
                                option.setOptionName(objOptions.getString("modifier_option_name"));
                                // The price arrives as text. A non-numeric value throws, and the
                                // outer catch stops parsing: the groups parsed so far remain in
                                // modifierGroupList, but the spinner labels are not added.
                                option.setOptionPrice(Double.parseDouble(objOptions.getString("modifier_option_price")));
                                // Any default flag other than "Y" is stored as "N", so later code
                                // only has to compare against these two values.
                                if(objOptions.getString("modifier_option_default").equals("Y")){
                                    option.setOptionDefault("Y");
                                }else{
                                    option.setOptionDefault("N");
                                }
                                // Loaded options start outside edit mode and are marked as real
                                // options (optionAdd "N"), not as the add-option row.
                                option.setOptionEdit("N");
                                option.setOptionAdd("N");
                                optionList.add(option);
                            }
                            modifier.setOptions(optionList);


                            modifierGroupList.add(modifier);

                        }

                        // The prompt is added after parsing so that it sits at index 0 and the
                        // group names start at index 1.
                        modifierGroupSpinnerList.add("Modifier Groups");
                        for(int j=0; j<modifierGroupList.size(); j++){
                            modifierGroupSpinnerList.add(modifierGroupList.get(j).getModifierName());
                        }

                        modifierGroupAdapter.notifyDataSetChanged();
                    }else{
                        // Only status "0" with auth "F" gets a reaction, which is opening
                        // LoginActivity. Other failures close the HUD and show nothing.
                        if(status.equals("0")){
                            if(obj.has("auth") && obj.getString("auth").equals("F")){
                                Intent my = new Intent(getActivity(), LoginActivity.class);
                                my.putExtra("session", "1");
                                getActivity().startActivity(my);
                            }
                        }

                    }


                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {

                // A transport error closes the HUD and shows the error text in an alert.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                AndroidUtils.showAlertDialog(getActivity(),result);
            }
        }, getActivity(), postparams);
    }

    /**
     * On tablets, the host is told through OnAddProductFragmentListener when this view is
     * destroyed. The phone paths leave through onBackPressed instead.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(AndroidUtils.isTablet(getActivity())){
            onAddProductFragmentListener.onAddProductFragmentChange();
        }
    }

    /**
     * Applies the stored component colour to the icons, buttons and labels. Color.parseColor
     * throws IllegalArgumentException for text it cannot parse, which would stop onCreateView.
     */
    public void setColors(){

        addModifierPlus.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
        addCategoryPlus.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
        productNameTxt.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnDeleteProduct.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnSaveProduct.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        modifierGroup.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
        addModifierBtn.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        addCategoryBtn.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        addModifierText.setTextColor(Color.parseColor(pref.getComponentColor()));
        addCategoryText.setTextColor(Color.parseColor(pref.getComponentColor()));


    }

    /**
     * Deletes the product identified by productID without asking for confirmation. On status "1",
     * tablets dismiss this dialog and phones go back. On status "0" with auth "F", LoginActivity
     * is opened, and errors are shown as a toast.
     */
    public void deleteProduct(){
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(),"Deleting Item...");

        HashMap<String,String> postparams = new HashMap<>();

        postparams.put("user_id",pref.getUserId());
        postparams.put("user_token",pref.getUserToken());
        postparams.put("product_id",productID);

        NetworkUtils.sendVolleyPostRequest(TcaAPI.deleteproduct, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject obj = new JSONObject(result);

                    String status = obj.getString("status");
                    if(status.equals("1")){
                        if(AndroidUtils.isTablet(getActivity())){
                            getDialog().dismiss();
                        }else{
                            getActivity().onBackPressed();
                        }


                    }else{
                        if(status.equals("0")){
                            if(obj.has("auth") && obj.getString("auth").equals("F")){
                                Intent my = new Intent(getActivity(), LoginActivity.class);
                                my.putExtra("session", "1");
                                getActivity().startActivity(my);
                            }
                        }

                    }


                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(getActivity(),result);
            }
        }, getActivity(), postparams);
    }

    /**
     * Relies on the caller having stored a HUD in progressDialog. On status "1" it fills the name
     * and price from product_list[0] and rebuilds modifierList from product_modifiers. It then
     * loads the image through Glide and builds the category maps before selecting the product's
     * category.
     */
    public void loadProductDetails(){
        HashMap<String,String> postparams = new HashMap<>();

        postparams.put("user_id",pref.getUserId());
        postparams.put("user_token",pref.getUserToken());
        postparams.put("product_id",productID);
        postparams.put("merchant_id",pref.getMerchantID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchproductdetails, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject obj = new JSONObject(result);

                    String status = obj.getString("status");
                    // The image area, add-image prompt and category form are set here according to
                    // the loaded data; pass mode keeps the image and add controls hidden.
                    if(status.equals("1")){
                        addImageContainer.setVisibility(View.GONE);
                        if(!isPass)
                            productImageContainer.setVisibility(View.VISIBLE);

                        categoryContainer.setVisibility(View.GONE);

                        JSONArray jsonProductData = obj.getJSONArray("product_list");

                        // Only the first element of product_list is read.
                        final JSONObject jsonData = (JSONObject) jsonProductData.get(0);
                        productName.setText(jsonData.getString("product_name"));

                        productPrice.setText(jsonData.getString("product_price"));

                        // Unlike the group fetch, each key here is the modifier name itself. The
                        // group id comes from the option rows.
                        JSONObject jsonObject = new JSONObject(jsonData.getString("product_modifiers"));
                        Iterator<String> keyIterator = jsonObject.keys();

                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            Modifier modifier = new Modifier();
                            modifier.setModifierName(key);
                            modifier.setModifierEdit("N");

                            JSONArray arrOptions = jsonObject.getJSONArray(key);

                            List<Option> optionList = new ArrayList<>();

                            for(int i=0; i< arrOptions.length(); i++){
                                JSONObject objOptions = (JSONObject) arrOptions.get(i);
                                Option option = new Option();
                                option.setOptionId(objOptions.getString("modifier_option_id"));
                                option.setOptionName(objOptions.getString("modifier_option_name"));
                                option.setOptionPrice(Double.parseDouble(objOptions.getString("modifier_option_price")));

                                // A group id of "null" or "" means the modifier is not linked to a
                                // saved group; both are stored as "". Any other value links it,
                                // and the last row decides.
                                if(objOptions.getString("modifier_group_id").equals("null") || objOptions.getString("modifier_group_id").equals("")){
                                    modifier.setModifierGroupID("");
                                }else{
                                    modifier.setModifierGroupID(objOptions.getString("modifier_group_id"));

                                }

                                if(objOptions.getString("modifier_option_default").equals("Y")){
                                    option.setOptionDefault("Y");
                                }else{
                                    option.setOptionDefault("N");
                                }
                                option.setOptionEdit("N");
                                option.setOptionAdd("N");
                                optionList.add(option);
                            }
                            modifier.setOptions(optionList);
                            // Appends to modifierList, which is still empty at this point because
                            // onCreateView calls this method once.
                            modifierList.add(modifier);

                        }
                        modifierAdapter.notifyDataSetChanged();


                        // The add-modifier trigger is shown unless pass mode is on; the inline
                        // form stays closed.
                        if(!isPass)
                            addModifierContainer.setVisibility(View.VISIBLE);
                        modifierContainer.setVisibility(View.GONE);

                        // imageName stays empty until Glide's onResourceReady stores a local copy.
                        imageName = "";
                        Log.d("IMAGE NAME", imageName+" A");
                        // An empty product_image hides the image area and shows the add prompt,
                        // except in pass mode.
                        if(!jsonData.getString("product_image").equals("")){

                            // Loads the base URL plus the file name as a 300x300 bitmap. When it
                            // is ready, the bitmap is shown and a local copy is written with
                            // AndroidUtils.storeImage, and the returned path becomes imageName. A
                            // save therefore uploads the image again as a file. A save made before
                            // the load finishes sends an empty product_image.
                            Glide.with(getActivity())
                                    .load(TcaAPI.productImageBaseUrl+jsonData.getString("product_image"))

                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>(300, 300) {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            productImage.setImageBitmap(resource);
                                            try {
                                                imageName = AndroidUtils.storeImage(resource,jsonData.getString("product_image"),getActivity().getPackageName(),getActivity());
                                                Log.d("CLICK", imageName);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                        }else{
                            productImageContainer.setVisibility(View.GONE);
                            if(!isPass)
                                addImageContainer.setVisibility(View.VISIBLE);
                        }


                        // Built like loadCategories, but without clearing first, because the maps
                        // are still empty at this point.
                        JSONArray jsonCatData = obj.getJSONArray("category_list");
                        categoryList.put(0,0);
                        categoryListReverse.put(0,0);
                        spinnerList.add("Category");

                        for(int i=0; i< jsonCatData.length(); i++){
                            JSONObject objData = (JSONObject) jsonCatData.get(i);
                            categoryList.put(Integer.parseInt(objData.getString("category_id")),i+1);
                            categoryListReverse.put(i+1,Integer.parseInt(objData.getString("category_id")));
                            spinnerList.add(objData.getString("category_name"));
                        }
                        categoryAdapter.notifyDataSetChanged();

                        // Selects the spinner row that maps to the product's category id. An id
                        // missing from category_list gives a null that cannot be unboxed; the
                        // outer catch then shows the "Something went wrong" toast, and the form
                        // stays hidden.
                        productCategory.setSelection(categoryList.get(Integer.parseInt(jsonData.getString("category_id"))));
                        // The form is revealed only after every field has been filled.
                        myScrollView.setVisibility(View.VISIBLE);
                    }else if(status.equals("0")){
                        if(obj.has("auth") && obj.getString("auth").equals("F")){
                            Intent my = new Intent(getActivity(), LoginActivity.class);
                            my.putExtra("session", "1");
                            startActivity(my);
                            getActivity().finish();
                        }
                        AndroidUtils.showAlertDialog(getActivity(), obj.getString("message"));
                    }


                }catch (Exception e){
                    e.printStackTrace();
                    AndroidUtils.showToast(getActivity(),"Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String result) {

                // The error toast appears only when the HUD was still showing at the time of the
                // error.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                    AndroidUtils.showToast(getActivity(),result);
                }
            }
        }, getActivity(), postparams);
    }
    /**
     * Builds the multipart form on the calling thread, then runs the blocking OkHttp call on a new
     * thread. Dialogs and toasts are posted back with runOnUiThread. On success, OK closes the
     * form the same way deleteProduct does.
     */
    private void createProduct() {
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Saving Product...");
        HashMap<String, String> postparams = new HashMap<>();
        File file = null;
        MediaType MEDIA_TYPE;
        // The media type is chosen from the file extension. A path with no recognised extension is
        // renamed to end in ".jpg" and sent as image/jpeg; for example, ".../cropped" is uploaded
        // as ".../cropped.jpg". Only the local file variable points at the new name; imageName
        // keeps the old path.
        if (!imageName.equals("")) {
            file = new File(imageName);
            Log.d("IMAGE", new File(imageName).getPath() + " " +
                    imageName.equals("") + " " + "check");
            Log.d("FILE", file.getPath());

            if (imageName.endsWith(".png")) {
                MEDIA_TYPE = MediaType.parse("image/png");
            } else if (imageName.endsWith(".gif")) {
                MEDIA_TYPE = MediaType.parse("image/gif");
            } else if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg")) {
                MEDIA_TYPE = MediaType.parse("image/jpeg");
            } else {
                MEDIA_TYPE = MediaType.parse("image/jpeg");
                file.renameTo(new File(imageName + ".jpg"));
                file = new File(imageName + ".jpg");
                Log.d("FILE", file.getPath());
            }
        } else {
            MEDIA_TYPE = null;
        }

        // Debug output of the selected spinner position and the reverse category map, for
        // positions 0 to size - 1.
        Log.d("SELECTED POSITION", productCategory.getSelectedItemPosition() + "");
        for (int i = 0; i < categoryListReverse.size(); i++) {
            Log.d("CATEGORIES", String.valueOf(categoryListReverse.get(i)) + "");
        }
        final RequestBody requestBody;

        if (!imageName.equals("")) {
            // With an image, product_image is a file part; without one, it is an empty text field.
            // category_id is taken from categoryListReverse at the selected position, which
            // toVerifyProduct has already checked is not 0.
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", pref.getUserId())
                    .addFormDataPart("user_token", pref.getUserToken())
                    .addFormDataPart("product_name", productName.getText().toString())
                    .addFormDataPart("product_image", file.getName(), RequestBody.create(MEDIA_TYPE, file))
                    .addFormDataPart("product_price", productPrice.getText().toString())
                    .addFormDataPart("category_id", "" + String.valueOf(categoryListReverse.get(
                            productCategory.getSelectedItemPosition())))
                    .addFormDataPart("product_modifiers", generateModifierData(modifierList))
                    .build();

        }else{
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", pref.getUserId())
                    .addFormDataPart("user_token", pref.getUserToken())
                    .addFormDataPart("product_name", productName.getText().toString())
                    .addFormDataPart("product_image", "")
                    .addFormDataPart("product_price", productPrice.getText().toString())
                    .addFormDataPart("category_id", "" + String.valueOf(categoryListReverse.get(
                            productCategory.getSelectedItemPosition())))
                    .addFormDataPart("product_modifiers", generateModifierData(modifierList))
                    .build();
        }
        // Runs on a new thread because execute() blocks until the server replies. The HUD is
        // dismissed once the reply has been parsed as JSON.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(TcaAPI.addproduct)
                                .post(requestBody)
                                .build();
                        try {
                            Response response = client.newCall(request).execute();
                            String result = response.body().string();
                            Log.d("RESULT ", result);
                            final JSONObject obj = new JSONObject(result);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Status "1" shows a confirmation dialog on the UI thread. Its OK
                            // button dismisses this dialog on tablets and goes back on phones.
                            if (obj.getString("status").equals("1")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
                                        builder.setTitle(getActivity().getResources().getString(R.string.app_name));
                                        builder.setMessage("Product created successfully.");

                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (AndroidUtils.isTablet(getActivity())) {
                                                            getDialog().dismiss();
                                                        } else {
                                                            getActivity().onBackPressed();
                                                        }
                                                    }
                                                }
                                        );
                                        builder.show();

                                    }
                                });
                            } else {
                                // Any other status shows the server's message field in an alert.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AndroidUtils.showAlertDialog(getActivity(), obj.getString("message"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } catch (Exception e) {
                            // An I/O error, a reply that is not JSON or a missing status ends up
                            // here: the HUD is closed and a generic toast is posted to the UI
                            // thread.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            e.printStackTrace();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidUtils.showToast(getActivity(), "Something went wrong! Please try again!");
                                }
                            });
                        }
                    }
                }
        ).start();


    }

    /**
     * Same request building and threading as createProduct, but it posts to updateproduct and adds
     * product_id, so the server changes the existing product. The image rule is the same: a
     * non-empty imageName is uploaded as a file, otherwise product_image is sent as "".
     */
    private void saveProduct() {
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Saving Product...");
        HashMap<String, String> postparams = new HashMap<>();
        File file = null;
        MediaType MEDIA_TYPE;
        // A path with no recognised extension is renamed to end in ".jpg", exactly as in
        // createProduct.
        if (!imageName.equals("")) {
            file = new File(imageName);
            if (imageName.endsWith(".png")) {
                MEDIA_TYPE = MediaType.parse("image/png");
            } else if (imageName.endsWith(".gif")) {
                MEDIA_TYPE = MediaType.parse("image/gif");
            } else if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg")) {
                MEDIA_TYPE = MediaType.parse("image/jpeg");
            } else {
                file.renameTo(new File(imageName + ".jpg"));
                file = new File(imageName + ".jpg");
                Log.d("FILE", file.getPath());
                MEDIA_TYPE = MediaType.parse("image/jpeg");
            }
        } else {
            MEDIA_TYPE = null;
        }
        final RequestBody requestBody;

        if (!imageName.equals("")) {
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", pref.getUserId())
                    .addFormDataPart("user_token", pref.getUserToken())
                    .addFormDataPart("product_name", productName.getText().toString())
                    .addFormDataPart("product_id", productID)
                    .addFormDataPart("product_price", productPrice.getText().toString())
                    .addFormDataPart("category_id", "" + String.valueOf(categoryListReverse.get(
                            productCategory.getSelectedItemPosition())))
                    .addFormDataPart("product_image", file.getName(), RequestBody.create(MEDIA_TYPE, file))
                    .addFormDataPart("product_modifiers", generateModifierData(modifierList))
                    .build();
        } else {
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", pref.getUserId())
                    .addFormDataPart("user_token", pref.getUserToken())
                    .addFormDataPart("product_name", productName.getText().toString())
                    .addFormDataPart("product_id", productID)
                    .addFormDataPart("product_price", productPrice.getText().toString())
                    .addFormDataPart("category_id", "" + String.valueOf(categoryListReverse.get(
                            productCategory.getSelectedItemPosition())))
                    .addFormDataPart("product_image", "")
                    .addFormDataPart("product_modifiers", generateModifierData(modifierList))
                    .build();
        }

        // Blocking call on a worker thread. The replies are handled as in createProduct, apart
        // from the success message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(TcaAPI.updateproduct)
                        .post(requestBody)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String result = response.body().string();
                    Log.d("RESULT ", result);
                    final JSONObject obj = new JSONObject(result);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (obj.getString("status").equals("1")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
                                builder.setTitle(getActivity().getResources().getString(R.string.app_name));
                                builder.setMessage("Product updated successfully.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (AndroidUtils.isTablet(getActivity())) {
                                                    getDialog().dismiss();
                                                } else {
                                                    getActivity().onBackPressed();
                                                }
                                            }
                                        }
                                );
                                builder.show();
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AndroidUtils.showAlertDialog(getActivity(), obj.getString("message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.showToast(getActivity(), "Something went wrong! Please try again!");
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Serialises modifiers as {"modifiers":[{modifier_name, modifier_group_id,
     * modifier_options:[...]}]}, where each option carries its name, price and default flag;
     * option ids are not sent. An empty list gives an empty modifiers array. Example: "Size" with
     * Small at 1.5 (default "Y") plus the add row produces one modifier object with a single
     * option entry.
     */
    public String generateModifierData(ArrayList<Modifier> modifierList){
        JSONObject obj = new JSONObject();
        JSONArray arrModifiers = new JSONArray();

        try{
            for(int i=0; i<modifierList.size(); i++){
                JSONObject objModifier = new JSONObject();
                objModifier.put("modifier_name", modifierList.get(i).getModifierName());
                objModifier.put("modifier_group_id", modifierList.get(i).getModifierGroupID());
                JSONArray arrOption = new JSONArray();
                for(int j=0; j<modifierList.get(i).getOptions().size(); j++){
                    // Options whose optionAdd is not "N" are skipped, which keeps the trailing
                    // add-option row that bind() inserts out of the request.
                    if(modifierList.get(i).getOptions().get(j).getOptionAdd().equals("N")) {
                        JSONObject objOption = new JSONObject();
                        objOption.put("modifier_option_name", modifierList.get(i).getOptions().get(j).getOptionName());
                        objOption.put("modifier_option_price", modifierList.get(i).getOptions().get(j).getOptionPrice());
                        objOption.put("modifier_option_default", modifierList.get(i).getOptions().get(j).getOptionDefault());
                        arrOption.put(objOption);
                    }
                }

                objModifier.put("modifier_options",arrOption);
                arrModifiers.put(objModifier);
            }
            // "modifiers" is put last, so if any getter throws inside the try, the catch logs the
            // error and "{}" is returned.
            obj.put("modifiers",arrModifiers);
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.d("MODIFIERDATA", obj.toString());
        return obj.toString();

    }

    /**
     * Checks the fields in order and stops at the first failure: name present, then category
     * position not 0, then price present, then every modifier has at least one real option. In
     * pass mode an empty price still marks the field but returns true at once, which also skips
     * the modifier check.
     */
    private boolean toVerifyProduct(){
        boolean status = true;
        if(productName.getText().toString().isEmpty()){
            status= false;
            productName.setError("Please enter product name.");
            productName.requestFocus();
            return status;
        }else if(productCategory.getSelectedItemPosition() == 0) {
            // A placeholder category produces an alert; status becomes false and is returned by
            // the last statement.
            AndroidUtils.showAlertDialog(getActivity(), "Please select category first.");
            status = false;
        }
        else if(productPrice.getText().toString().isEmpty()){
            status= false;
            productPrice.setError("Please enter product price.");
            productPrice.requestFocus();
            // Pass mode hides the price field, so an empty price is accepted here.
            if(isPass){
                return true;
            }else{
                return status;
            }

        }else{
            if(modifierList.size()>0){
                status = true;
                for(int i=0;i<modifierList.size(); i++){
                    // A modifier fails when it has no options, or when its only option is the add
                    // row. Example: [add] fails, while [Small, add] passes. Every modifier is
                    // checked, but the alert appears once.
                    if(modifierList.get(i).getOptions().size()<1 || (modifierList.get(i).getOptions().size()==1 && modifierList.get(i).getOptions().get(0).getOptionAdd().equals("Y"))){
                        status = false;
                    }
                }
                if(!status){
                    AndroidUtils.showAlertDialog(getActivity(),"Please add option to modifier.");
                }
            }
            return status;

        }
        return status;
    }

    /**
     * Handles the cropper result. On RESULT_OK the add prompt gives way to the image, which is
     * shown from the result Uri, and the Uri's path becomes imageName so the next save uploads it.
     * Cancelling leaves everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ONACTIVITYRESULT", "ONACTIVITYRESULT");

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                addImageContainer.setVisibility(View.GONE);
                productImageContainer.setVisibility(View.VISIBLE);
                productImage.setImageURI(result.getUri());
                imageName = result.getUri().getPath();
                Log.d("IOMAGE", imageName);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cropping error is shown as a long toast that includes the library's error.
                Toast.makeText(getActivity(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Validates the name, then posts it with the merchant id to addcategory. On status "1" the
     * form is reset and all three category structures are cleared before loadCategories rebuilds
     * them, so the new category appears and the selection returns to the placeholder.
     */
    public void saveCategory() {
        if (toVerify()) {

            progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Saving Category...");

            HashMap<String,String> postparams = new HashMap<>();
            postparams.put("user_id",pref.getUserId());
            postparams.put("user_token",pref.getUserToken());
            postparams.put("merchant_id",pref.getMerchantID());
            postparams.put("category_name",categoryName.getText().toString());


            NetworkUtils.sendVolleyPostRequest(TcaAPI.addcategory, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    Log.d("RESULT", result);
                    try {
                        JSONObject obj = new JSONObject(result);

                        String status = obj.getString("status");
                        if(status.equals("1")){

                            categoryContainer.setVisibility(View.GONE);
                            addCategoryCotainer.setVisibility(View.VISIBLE);
                            btnSaveProduct.setVisibility(View.VISIBLE);
                            categoryName.setText("");
                            categoryList.clear();
                            categoryListReverse.clear();
                            spinnerList.clear();
                            // loadCategories shows its own HUD, which replaces the one in
                            // progressDialog that was dismissed above.
                            loadCategories();

                        }else{
                            if(status.equals("0")){
                                if(obj.has("auth") && obj.getString("auth").equals("F")){
                                    Intent my = new Intent(getActivity(), LoginActivity.class);
                                    my.putExtra("session", "1");
                                    getActivity().startActivity(my);

                                }
                            }

                        }


                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String result) {

                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    AndroidUtils.showToast(getActivity(),result);
                }
            }, getActivity(), postparams);
        }


    }

    /**
     * Rejects only an empty category name; a name made of spaces passes.
     */
    private boolean toVerify() {
        boolean status = true;
        if (categoryName.getText().toString().isEmpty()) {
            status = false;
            categoryName.setError("Category Name is required.");
            categoryName.requestFocus();
        }
        return status;
    }

    /**
     * Rejects only an empty modifier name; a name made of spaces passes.
     */
    private boolean toVerifyModifier() {
        boolean status = true;
        if (modifierName.getText().toString().isEmpty()) {
            status = false;
            modifierName.setError("Modifier Name is required.");
            modifierName.requestFocus();
        }
        return status;
    }

    /**
     * Fetches category_data and rebuilds the three category structures with the placeholder first.
     * With categories, it shows the spinner and the add trigger and selects the placeholder. With
     * none, it hides the spinner and opens the inline form so the first category can be created.
     */
    public void loadCategories(){
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Fetching Categories...");



        HashMap<String, String> postparams = new HashMap<>();
        postparams.put("user_id", pref.getUserId());
        postparams.put("user_token", pref.getUserToken());
        postparams.put("merchant_id", pref.getMerchantID());


        NetworkUtils.sendVolleyPostRequest(TcaAPI.getcategory, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                categoryList.clear();
                Log.d("RESULT", result);
                try {
                    JSONObject obj = new JSONObject(result);

                    String status = obj.getString("status");
                    if (status.equals("1")) {


                        try {
                            // Parsing errors in this inner block are only printed, so the scroll
                            // view below is still revealed even if the list is incomplete.
                            JSONArray jsonData = obj.getJSONArray("category_data");

                            categoryList.clear();
                            categoryListReverse.clear();
                            spinnerList.clear();
                            categoryList.put(0, 0);
                            categoryListReverse.put(0, 0);

                            spinnerList.add("Category");

                            if (jsonData.length() > 0) {
                                for (int i = 0; i < jsonData.length(); i++) {
                                    JSONObject objData = (JSONObject) jsonData.get(i);
                                    // A category_id that is not an integer throws at this point,
                                    // leaving the maps filled only up to the previous entry.
                                    categoryList.put(Integer.parseInt(objData.getString("category_id")), i + 1);
                                    categoryListReverse.put(i + 1, Integer.parseInt(objData.getString("category_id")));
                                    spinnerList.add(objData.getString("category_name"));
                                    Log.d("CATEGORY ", Integer.parseInt(objData.getString("category_id"))+"");
                                }
                                categoryAdapter.notifyDataSetChanged();

                                productCategory.setVisibility(View.VISIBLE);
                                categoryContainer.setVisibility(View.GONE);
                                addCategoryCotainer.setVisibility(View.VISIBLE);
                                // Selection returns to the placeholder, so after adding a category
                                // the user has to choose one again.
                                productCategory.setSelection(0);
                            } else {
                                productCategory.setVisibility(View.GONE);
                                categoryContainer.setVisibility(View.VISIBLE);
                                addCategoryCotainer.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        myScrollView.setVisibility(View.VISIBLE);
                    } else if (status.equals("0")) {
                        // auth "F" opens LoginActivity; unlike loadProductDetails, this activity
                        // is not finished.
                        if (obj.has("auth") && obj.getString("auth").equals("F")) {
                            Intent my = new Intent(getActivity(), LoginActivity.class);
                            my.putExtra("session", "1");
                            startActivity(my);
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
                AndroidUtils.showToast(getActivity(), result);
            }
        }, getActivity(), postparams);
    }

    /**
     * Shows one expandable card per modifier. selectedItem records the single expanded card, and
     * its copy in selectedExpandView drives the "+"/"-" label. The constructor receives
     * modifierList itself, so itemList and modifierList are the same list here.
     */
    private class ModifierAdapter extends RecyclerView.Adapter<ModifierAdapter.ViewHolder> {

        /**
         * Value of selectedItem when no card is expanded.
         */
        private static final int UNSELECTED = -1;

        /**
         * Kept so onClick can find the holder of the previously expanded card and collapse it.
         */
        private RecyclerView recyclerView;
        private int selectedItem = UNSELECTED;
        ArrayList<Modifier> itemList;

        public ModifierAdapter(RecyclerView recyclerView, ArrayList<Modifier> itemList) {
            this.recyclerView = recyclerView;
            this.itemList = itemList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_modifier_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Sets the name and the "+"/"-" label, then delegates to bind(), which restores the
         * expansion state and rebuilds the option list.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            if(modifierList.size()>0){
                addModifierText.setText("Add New Modifier");
            }else{
                addModifierText.setText("Add New Modifier");
            }
            holder.modifierName.setText(modifierList.get(position).getModifierName());
            // Shows "-" on the expanded row and "+" on the others.
            if(position==selectedExpandView){
                holder.btnPlus.setText("-");
            }else{
                holder.btnPlus.setText("+");
            }


            holder.bind(itemList);
        }

        /**
         * The count comes from modifierList, which is the same list as itemList.
         */
        @Override
        public int getItemCount() {
            return modifierList.size();
        }

        /**
         * Each card holds a name label with an inline editor, a popup menu, an expand bar and a
         * nested option list. editFlag belongs to the holder, while the modifier's own
         * modifierEdit value ("Y" or "N") records whether it is being edited; the Edit menu item
         * brings the two back in line.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

            private ExpandableLayout expandableLayout;
            private LinearLayout expandButton;
            public boolean editFlag = false;
            private ImageView popupModifier;
            private EditText modifierEditText;
            private TextView btnPlus;
            private TextView modifierName;
            private RecyclerView modifierOptionList;

            public ViewHolder(View itemView) {
                super(itemView);
                expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandableLayout);
                // The overshoot interpolator animates expand and collapse; the listener lets
                // onExpansionUpdate scroll the card into view.
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);

                expandButton = (LinearLayout) itemView.findViewById(R.id.expand_button);
                popupModifier = (ImageView) itemView.findViewById(R.id.popupModifier);
                expandButton.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

                modifierEditText   = (EditText)   itemView.findViewById(R.id.modifierEditText);

                btnPlus = (TextView) itemView.findViewById(R.id.btnPlus);

                modifierName =(TextView) itemView.findViewById(R.id.modifierName);

                modifierOptionList = (RecyclerView) itemView.findViewById(R.id.modifierOptionList);

                // Nested scrolling is turned off so the inner option list scrolls with the outer
                // one; SpacesOptionDecoration puts 10 pixels on every side of each option.
                modifierOptionList.setLayoutManager(new LinearLayoutManager(getActivity()));
                modifierOptionList.setItemAnimator(new DefaultItemAnimator());
                modifierOptionList.setNestedScrollingEnabled(false);
                modifierOptionList.addItemDecoration(new SpacesOptionDecoration(10));

                popupModifier.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getActivity(), popupModifier);
                        popup.getMenuInflater().inflate(R.menu.popup_modifier, popup.getMenu());

                        // While editing, the edit item is renamed "Save" and the delete,
                        // set-default and save-group items are hidden.
                        if(editFlag){
                            popup.getMenu().findItem(R.id.edit).setTitle("Save");
                            popup.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popup.getMenu().findItem(R.id.setDefault).setVisible(false);
                            popup.getMenu().findItem(R.id.saveGroup).setVisible(false);

                        }else{
                            popup.getMenu().findItem(R.id.edit).setTitle("Edit");

                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.saveGroup:

                                        Log.d("GROUP ID", modifierList.get(getAdapterPosition()).getModifierGroupID()+" A");
                                        // Only a modifier with an empty group id is posted as a
                                        // new group. Editing a modifier's name, options, prices or
                                        // defaults clears the id, so an edited modifier can be
                                        // saved again as a new group.
                                        if(modifierList.get(getAdapterPosition()).getModifierGroupID().equals("")){
                                            saveModifierGroup(getAdapterPosition());
                                        }else{
                                            AndroidUtils.showAlertDialog(getActivity(),"Modifier Group is already saved.");
                                        }

                                        return true;
                                    case R.id.setDefault:

                                        // Marks all of this modifier's options as default; see
                                        // setDefaultModifierGroup.
                                        setDefaultModifierGroup(getAdapterPosition());

                                        return true;

                                    case R.id.edit:
                                        // Save path: saveModifier runs, then editFlag is read back
                                        // from modifierEdit, so a rejected empty name keeps the
                                        // card in edit mode. Edit path: editFlag becomes
                                        // checkEdit(), which is true only when no modifier is
                                        // being edited, and editModifier applies the same rule.
                                        // Example: while card A is being edited, choosing Edit on
                                        // card B leaves B's flag false and shows "Please save
                                        // modifier first."
                                        if(editFlag){
                                            saveModifier();
                                            editFlag = modifierList.get(getAdapterPosition()).getModifierEdit().equals("Y");
                                        }else{
                                            editFlag = checkEdit();
                                            editModifier();

                                        }
                                        return true;
                                    // Asks for confirmation before deleting; the removal itself is
                                    // done by deleteModifier.
                                    case R.id.deleteGroup:
                                        showDeleteDialog();

                                        return true;
                                    default:
                                        return true;
                                }
                            }
                        });

                        popup.show();
                    }
                });
                expandButton.setOnClickListener(this);
            }
            /**
             * Sets every option of the modifier, including the add row, to default "Y", and clears
             * the group id because the modifier no longer matches any saved group.
             * generateModifierData drops the add row, so its flag is never sent.
             */
            public void setDefaultModifierGroup(final int position){


                modifierList.get(position).setModifierGroupID("");

                    for(int i=0; i< modifierList.get(position).getOptions().size(); i++){
                        modifierList.get(position).getOptions().get(i).setOptionDefault("Y");
                        modifierAdapter.notifyItemChanged(position);
                    }



            }
            /**
             * Wraps this one modifier in a list so generateModifierData produces the same
             * "modifiers" JSON, then posts it as modifier_data. On status "1" it stores the
             * returned modifier_group_id, so choosing save-group again shows the "already saved"
             * alert.
             */
            public void saveModifierGroup(final int position){
                progressDialog = AndroidUtils.showLoadingDialog(getActivity(),"Saving Modifier Group...");
                HashMap<String,String> postparams = new HashMap<>();
                List<Modifier> modifierGroups = new ArrayList<>();
                modifierGroups.add(modifierList.get(position));
                postparams.put("user_id",pref.getUserId());
                postparams.put("user_token",pref.getUserToken());
                postparams.put("merchant_id",pref.getMerchantID());
                // The cast succeeds because modifierGroups was created as an ArrayList.
                postparams.put("modifier_data",generateModifierData((ArrayList<Modifier>) modifierGroups));
                NetworkUtils.sendVolleyPostRequest(TcaAPI.savemodifiergroupsinglenew, new NetworkUtils.VolleyCallbackString() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("RESULT", result);
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject obj = new JSONObject(result);

                            String status = obj.getString("status");
                            if(status.equals("1")){
                                modifierList.get(position).setModifierGroupID(obj.getString("modifier_group_id"));

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
                                builder.setTitle(getActivity().getResources().getString(R.string.app_name));
                                builder.setMessage("Modifiers Group saved successfully.");

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                );
                                builder.show();
                            }else if(status.equals("0")){
                                // auth "F" opens LoginActivity and finishes this activity; the
                                // server's message is shown in both status-"0" cases.
                                if(obj.has("auth") && obj.getString("auth").equals("F")){
                                    Intent my = new Intent(getActivity(), LoginActivity.class);
                                    my.putExtra("session", "1");
                                    startActivity(my);
                                    getActivity().finish();
                                }
                                AndroidUtils.showAlertDialog(getActivity(),obj.getString("message"));
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            AndroidUtils.showToast(getActivity(),"Something went wrong! Please try again!");
                        }
                    }

                    // As in the other callbacks, the error toast appears only when the HUD was
                    // still showing.
                    @Override
                    public void onError(String result) {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                            AndroidUtils.showToast(getActivity(),result);
                        }

                    }
                }, getActivity(), postparams);
            }


            /**
             * Buttons of the delete-confirmation dialog; they are assigned each time
             * showDeleteDialog runs.
             */
            Button btnYes, btnNo;
            /**
             * Builds a yes/no confirmation dialog with the same fixed width as the group dialog.
             * It reuses the outer layoutRoot field for the dialog's background colour.
             */
            public void showDeleteDialog(){
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_delete);
                layoutRoot = (LinearLayout) dialog.findViewById(R.id.layout_root);
                TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);
                btnYes = (Button) dialog.findViewById(R.id.btnYes);
                btnNo = (Button) dialog.findViewById(R.id.btnNo);
                textView1.setText("Are you sure you want to delete this modifier?");

                layoutRoot.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                btnYes.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
                btnNo.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

                // A view keeps one click listener, so the anonymous listeners set just below
                // replace these two. Yes deletes and closes the dialog; No only closes it.
                btnYes.setOnClickListener(this);
                btnNo.setOnClickListener(this);

                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteModifier();
                        dialog.cancel();
                    }
                });


                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = (int) getResources().getDimension(R.dimen.modifier_dialog_width);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
            /**
             * Removes the modifier at this card's position and shifts the expanded index to match.
             * Removing the expanded card clears the selection; removing a card above it moves the
             * index up by one. For example, with card 3 expanded, deleting card 1 leaves card 2
             * expanded.
             */
            public void deleteModifier(){

                int removedPosition = getAdapterPosition();
                modifierList.remove(removedPosition);
                if (removedPosition == selectedItem) {
                    selectedItem = UNSELECTED;
                    selectedExpandView = -1;
                } else if (removedPosition < selectedItem) {
                    selectedItem--;
                    selectedExpandView = selectedItem;
                }
                // The removal is announced, then every card from the removed position to the end
                // is rebound, so each card's position and its option adapter's parentPosition
                // match the shortened list. Example: with 5 cards, deleting index 1 rebinds
                // indices 1 to 3.
                modifierAdapter.notifyItemRemoved(removedPosition);
                modifierAdapter.notifyItemRangeChanged(removedPosition, modifierList.size() - removedPosition);
                // When the last modifier is removed, the trigger gives way to the open
                // new-modifier form.
                if(modifierList.size()<1){
                    addModifierContainer.setVisibility(View.GONE);
                    modifierContainer.setVisibility(View.VISIBLE);
                }


            }
            /**
             * An empty name leaves the card in edit mode with an error shown. Otherwise the
             * keyboard is hidden, the new name is stored and shown, and modifierEdit goes back to
             * "N".
             */
            public void saveModifier(){
                if(!modifierEditText.getText().toString().isEmpty()){
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(
                            modifierEditText.getWindowToken(), 0);
                    // Compares the text in the editor with the label, which still shows the name
                    // from before the edit. A different name clears the group id because the saved
                    // group no longer matches.
                    if(!modifierEditText.getText().toString().equals(modifierName.getText().toString())){
                        modifierList.get(getAdapterPosition()).setModifierGroupID("");

                    }

                    modifierEditText.setVisibility(View.GONE);
                    modifierList.get(getAdapterPosition()).setModifierName(modifierEditText.getText().toString());
                    modifierName.setText(modifierEditText.getText().toString());
                    modifierEditText.setText("");
                    modifierName.setVisibility(View.VISIBLE);
                    btnSaveProduct.setVisibility(View.VISIBLE);

                    modifierList.get(getAdapterPosition()).setModifierEdit("N");
                }else{
                    modifierEditText.setError("Please enter modifier name.");
                }

            }
            /**
             * Opens the inline editor, filled with the current name, only when no other modifier
             * is being edited. This keeps at most one modifier in edit mode at a time.
             */
            public void editModifier(){

                if(checkEdit()){
                    modifierEditText.setText(modifierList.get(getAdapterPosition()).getModifierName());
                    modifierEditText.setVisibility(View.VISIBLE);
                    modifierName.setVisibility(View.GONE);
                    modifierList.get(getAdapterPosition()).setModifierEdit("Y");
                }else{
                    AndroidUtils.showAlertDialog(getActivity(), "Please save modifier first.");
                }

            }
            /**
             * Holders are recycled, so the expansion state is set here without animation from
             * whether this position equals selectedItem. A new OptionAdapter is built on every
             * bind with the current position as parentPosition. It shares this modifier's option
             * list, so option edits change modifierList directly.
             */
            public void bind(ArrayList<Modifier> itemList) {
                final boolean isSelected = getAdapterPosition() == selectedItem;
                expandButton.setSelected(isSelected);
                expandableLayout.setExpanded(isSelected, false);
                // Make sure the option list always ends with the "add option" row
                if(itemList.get(getAdapterPosition()).getOptions().size()<1){

                        // An empty option list gets the add row as its only entry, so the card
                        // still offers a way to add an option.
                        Option op = new Option();
                        op.setOptionAdd("Y");
                        List<Option> optionList = itemList.get(getAdapterPosition()).getOptions();
                        optionList.add(op);
                        itemList.get(getAdapterPosition()).setOptions(optionList);

                }else if(itemList.get(getAdapterPosition()).getOptions().get(itemList.get(getAdapterPosition()).getOptions().size()-1).getOptionAdd().equals("N")){
                    // A list whose last entry is a real option gets the add row appended. When the
                    // last entry is already the add row nothing changes, so repeated binds keep
                    // one add row. Example: [Small, Large] becomes [Small, Large, add], and
                    // binding again leaves it unchanged.
                    Option op = new Option();
                    op.setOptionAdd("Y");
                    List<Option> optionList = itemList.get(getAdapterPosition()).getOptions();
                    optionList.add(op);
                    itemList.get(getAdapterPosition()).setOptions(optionList);
                }



                OptionAdapter optionAdapter = new OptionAdapter(getActivity(), itemList.get(getAdapterPosition()).getOptions(), getAdapterPosition());
                modifierOptionList.setAdapter(optionAdapter);
                optionAdapter.notifyDataSetChanged();
            }

            /**
             * Keeps at most one card expanded. The previously expanded card is collapsed first if
             * it is on screen; if it is not, findViewHolderForAdapterPosition returns null and
             * bind collapses it when it is next shown. Tapping the open card only closes it, and
             * tapping another card opens that one.
             */
            @Override
            public void onClick(View v) {
                final ViewHolder holder = (ViewHolder) recyclerView
                        .findViewHolderForAdapterPosition(selectedItem);

                if (holder != null) {
                    holder.expandButton.setSelected(false);
                    holder.expandableLayout.collapse();
                    holder.btnPlus.setText("+");
                }

                int position = getAdapterPosition();
                // The card tapped is the one already open, so it stays collapsed from the step
                // above and the selection is cleared.
                if (position == selectedItem) {
                    selectedItem = UNSELECTED;
                    selectedExpandView = -1;

                } else {
                    // Records the newly opened card in both trackers so the next bind shows "-"
                    // for it.
                    selectedExpandView = getAdapterPosition();
                    btnPlus.setText("-");
                    expandButton.setSelected(true);
                    expandableLayout.expand();
                    selectedItem = position;
                }
            }

            /**
             * While a card is expanding, the outer list scrolls toward it so the options that
             * appear are visible; each animation update in that state repeats the scroll.
             */
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                Log.d("ExpandableLayout", "State: " + state);
                if (state == ExpandableLayout.State.EXPANDING) {
                    recyclerView.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }
    }

    /**
     * True when no modifier has modifierEdit "Y"; an empty list also returns true.
     */
    public boolean checkEdit(){
        boolean flag = true;
        for(int i=0; i<modifierList.size(); i++){
            if(modifierList.get(i).getModifierEdit().equals("Y")){
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Same test for options: true when no option in the given list has optionEdit "Y", and an
     * empty list returns true.
     */
    public boolean checkEditOption(List<Option> optionItems){
        boolean flag = true;
        for(int i=0; i< optionItems.size(); i++){
            if(optionItems.get(i).getOptionEdit().equals("Y")){
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Two row types: type 1 is a real option (optionAdd "N") with its own popup menu, and type 2
     * is the add-option form, used for any other optionAdd value. parentPosition is the index in
     * modifierList of the modifier that owns these options; it is fixed when the adapter is built,
     * and the outer card rebuilds the adapter on every bind.
     */
    public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private Context context;
        private List<Option> itemList;
        public int parentPosition;


        public OptionAdapter(Context context,List<Option>itemList, int parentPosition){
            this.itemList = itemList;
            this.context = context;
            this.parentPosition = parentPosition;


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder = null;
            // Both holders receive the shared option list and the parent index when they are
            // created; the last argument is passed as 0.
            switch (viewType) {
                case 1:
                    view = mInflater.inflate(R.layout.list_card_edit_option_item, parent, false);
                    viewHolder = new OptionsHolder(view,itemList,parentPosition,0);
                    break;
                case 2:
                    view = mInflater.inflate(R.layout.list_card_add_option_item, parent, false);
                    viewHolder = new AddOptionsHolder(view,itemList,parentPosition,0);
                    break;

            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case 1:

                    setOptionHolder((OptionsHolder)holder, position);
                    break;
                case 2:

                    setAddOptionHolder((AddOptionsHolder)holder, position);
                    break;
            }
        }

        /**
         * Shows the price only when it is above zero, as "$" plus AndroidUtils.formattedNumber
         * applied to the double's text; for example, 2.5 is passed as "2.5". Default options take
         * the component colour and the others the grey setting colour.
         */
        private void setOptionHolder(final OptionsHolder holder, final int position){
            holder.optionName.setText(itemList.get(position).getOptionName());
            if(itemList.get(position).getOptionPrice()>0){
                holder.optionPrice.setVisibility(View.VISIBLE);
                holder.optionPrice.setText("$"+ AndroidUtils.formattedNumber(itemList.get(position).getOptionPrice()+""));
            }else{
                holder.optionPrice.setVisibility(View.GONE);
            }

            if(itemList.get(position).getOptionDefault().equals("Y")){
                holder.optionItem.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            }else {
                holder.optionItem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.setting_grey));
            }


        }

        /**
         * Nothing to bind; AddOptionsHolder sets up its form and listeners in its constructor.
         */
        private void setAddOptionHolder(final AddOptionsHolder holder, final int position){



        }


        /**
         * Any value other than "N" is treated as the add row.
         */
        @Override
        public int getItemViewType(int position) {
            if (itemList.get(position).getOptionAdd().equals("N")) {
                return 1;
            } else {
                return 2;
            }
        }
        @Override
        public int getItemCount() {
            return itemList.size();
        }

    }

    /**
     * A row for one real option with a read-only layout and an edit layout. It reaches its data as
     * modifierList.get(parentPosition).getOptions().get(getAdapterPosition()), so it always works
     * on the live model entry for its current position.
     */
    public class OptionsHolder extends RecyclerView.ViewHolder {
        private TextView optionName;
        private EditText optionTextBox;
        private TextView optionPrice;
        private EditText optionPriceTextBox;
        private LinearLayout normalLayout;
        private LinearLayout editLayout;
        /**
         * True while this row shows its editor. The same state is recorded in the option's
         * optionEdit value.
         */
        public boolean editFlag = false;
        private ImageView popupOption;
        private LinearLayout optionItem;

        public OptionsHolder(final View itemView, final List<Option> optionItems, final int parentPosition, int pos) {
            super(itemView);
            optionName = (TextView) itemView.findViewById(R.id.optionName);
            optionTextBox  = (EditText) itemView.findViewById(R.id.optionTextBox);
            optionPrice = (TextView) itemView.findViewById(R.id.optionPrice);
            optionPriceTextBox  = (EditText) itemView.findViewById(R.id.optionPriceTextBox);
            normalLayout = (LinearLayout) itemView.findViewById(R.id.normalLayout);
            editLayout = (LinearLayout) itemView.findViewById(R.id.editLayout);
            optionItem = itemView.findViewById(R.id.optionItem);

            // Grey until setOptionHolder applies the component colour to default options.
            optionItem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.setting_grey));

            popupOption = (ImageView) itemView.findViewById(R.id.popupOption);
                popupOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getActivity(), popupOption);
                        popup.getMenuInflater().inflate(R.menu.popup_option, popup.getMenu());

                        // While editing, the edit item reads "Save" and the delete and default
                        // items are hidden.
                        if(editFlag){
                            popup.getMenu().findItem(R.id.editOption).setTitle("Save");
                            popup.getMenu().findItem(R.id.deleteOption).setVisible(false);
                            popup.getMenu().findItem(R.id.setDefault).setVisible(false);
                        }else{
                            popup.getMenu().findItem(R.id.editOption).setTitle("Edit");

                        }
                        // The default item's label reflects the current flag, so one menu entry
                        // toggles between default and optional.
                        if(modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionDefault().equals("Y")){
                            popup.getMenu().findItem(R.id.setDefault).setTitle("Set as Optional");
                        }else{
                            popup.getMenu().findItem(R.id.setDefault).setTitle("Set as Default");
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {

                                    case R.id.setDefault:
                                        // Changing the default flag clears the group id because
                                        // the modifier no longer matches its saved group.
                                        // Rebinding the outer card rebuilds the option adapter,
                                        // which refreshes the colour.
                                        modifierList.get(parentPosition).setModifierGroupID("");

                                        if(modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionDefault().equals("Y")){
                                            modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionDefault("N");
                                        }else{
                                            modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionDefault("Y");
                                        }

                                        modifierAdapter.notifyItemChanged(parentPosition);
                                        return true;

                                    case R.id.editOption:
                                        // The save path clears editFlag and then calls saveOption;
                                        // the edit path opens the editor and then sets editFlag.
                                        if(editFlag){
                                            editFlag = false;
                                            saveOption(parentPosition);
                                        }else{
                                            editOption(parentPosition);
                                            editFlag = true;

                                        }
                                        return true;
                                    case R.id.deleteOption:
                                        // Removes this option; see deleteOption.
                                        deleteOption(parentPosition);

                                        return true;
                                    default:
                                        return true;
                                }
                            }
                        });

                        popup.show();
                    }
                });
        }

        /**
         * Requires a name and a price that AndroidUtils.isPrice accepts. When the name is empty
         * only the name error is shown; a non-empty but invalid price gets the price error; an
         * empty price with a name saves nothing and shows no error. On success the name and price
         * are written back, the labels are refreshed, the read-only layout returns and optionEdit
         * becomes "N".
         */
        public void saveOption(int parentPosition){
            if(optionTextBox.getText().toString().isEmpty() || optionPriceTextBox.getText().toString().isEmpty() || !AndroidUtils.isPrice(optionPriceTextBox.getText().toString())){
                if(optionTextBox.getText().toString().isEmpty()){
                    optionTextBox.setError("Please enter option name.");
                }else if(!optionPriceTextBox.getText().toString().isEmpty()){
                    optionPriceTextBox.setError("Please enter a valid price.");
                }

            }else{
                optionTextBox.setVisibility(View.GONE);
                optionPriceTextBox.setVisibility(View.GONE);

                // The entered price is compared as a number with the stored option price.
                if(!optionTextBox.getText().toString().equals(optionName.getText().toString()) || Double.parseDouble(optionPriceTextBox.getText().toString()) != modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionPrice()){
                    // A new name or a different numeric price clears the group id. For example,
                    // typing "1.50" over a stored 1.5 counts as unchanged, while renaming Small to
                    // Medium clears the id.
                    modifierList.get(parentPosition).setModifierGroupID("");

                }

                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(
                        optionTextBox.getWindowToken(), 0);
                if(optionPriceTextBox.getText().toString().equals("")){
                    optionPrice.setVisibility(View.GONE);
                }else{
                    // A zero price hides the label, matching setOptionHolder; for example, "0.00"
                    // parses to 0 and stays hidden.
                    if(Float.parseFloat(optionPriceTextBox.getText().toString()) == 0){
                        optionPrice.setVisibility(View.GONE);
                    }else{
                        optionPrice.setVisibility(View.VISIBLE);
                    }
                }
                // The label is filled from the editor before the editor is cleared; the same order
                // is used for the price below.
                modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionName(optionTextBox.getText().toString());
                optionName.setText(optionTextBox.getText().toString());
                optionTextBox.setText("");
                optionName.setVisibility(View.VISIBLE);
                // The price is stored as a double, while the label shows "$" plus the formatted
                // text that was typed.
                modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionPrice(Double.parseDouble(optionPriceTextBox.getText().toString()));
                optionPrice.setText("$"+AndroidUtils.formattedNumber(optionPriceTextBox.getText().toString()));
                optionPriceTextBox.setText("");

                btnSaveProduct.setVisibility(View.VISIBLE);

                normalLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);

                modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionEdit("N");
            }


        }
        /**
         * Switches to the edit layout with the current name and price filled in; the price appears
         * as a double's text, so 2 shows as "2.0". It marks optionEdit "Y", and other options of
         * the same modifier can be edited at the same time.
         */
        public void editOption(int parentPosition){
            normalLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);

            optionTextBox.setText(modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionName());
            optionTextBox.setVisibility(View.VISIBLE);
            optionPriceTextBox.setText(modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionPrice()+"");
            optionPriceTextBox.setVisibility(View.VISIBLE);
            optionName.setVisibility(View.GONE);
            optionPrice.setVisibility(View.GONE);
            modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionEdit("Y");
        }
        /**
         * Removes the option at this row's position from the modifier's list and rebinds the outer
         * card, which rebuilds the option adapter. It also clears the group id. Deleting the last
         * real option leaves only the add row, which toVerifyProduct rejects.
         */
        public void deleteOption(int parentPosition){
            modifierList.get(parentPosition).getOptions().remove(getAdapterPosition());
            modifierAdapter.notifyItemChanged(parentPosition);
            modifierList.get(parentPosition).setModifierGroupID("");

        }

        public void bind(Context context,List<Option>itemList) {
        }


    }

    /**
     * The trailing row of each option list. Its collapsed "add option" prompt opens a name and
     * price form, and a valid entry becomes a new real option inserted in front of this row.
     */
    public class AddOptionsHolder extends RecyclerView.ViewHolder {

        private EditText optionName;
        private EditText optionPrice;
        private LinearLayout addOptionContainer;
        private LinearLayout optionContainer;
        private Button addOptionBtn;
        private ImageView addOptionPlus;
        private TextView addOptionText;

        public AddOptionsHolder(View itemView, final List<Option> itemList, final int parentPosition, int pos) {
            super(itemView);
            addOptionContainer = (LinearLayout) itemView.findViewById(R.id.addOptionContainer);
            optionContainer = (LinearLayout) itemView.findViewById(R.id.optionContainer);

            optionName = (EditText) itemView.findViewById(R.id.optionName);
            optionPrice = (EditText) itemView.findViewById(R.id.optionPrice);
            addOptionBtn = (Button) itemView.findViewById(R.id.addOptionBtn);
            addOptionPlus = (ImageView) itemView.findViewById(R.id.addOptionPlus);
            addOptionText = (TextView) itemView.findViewById(R.id.addOptionText);
            addOptionPlus.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
            addOptionBtn.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            addOptionText.setTextColor(Color.parseColor(pref.getComponentColor()));

            // Starts collapsed, showing only the prompt; tapping the prompt shows the form.
            optionContainer.setVisibility(View.GONE);
            addOptionContainer.setVisibility(View.VISIBLE);
            addOptionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addOptionContainer.setVisibility(View.GONE);
                    optionContainer.setVisibility(View.VISIBLE);

                }
            });
            addOptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                            // A valid entry clears the parent's group id because the modifier now
                            // differs from its saved group. A blank price is stored as 0.0, which
                            // setOptionHolder hides. A new option is not default, is not being
                            // edited, and takes the parent's modifier id.
                            if(toVerifyOption()) {
                                modifierList.get(parentPosition).setModifierGroupID("");
                                Option op = new Option();
                                op.setOptionName(optionName.getText().toString());

                                if (!optionPrice.getText().toString().equals("")) {
                                    op.setOptionPrice(Double.parseDouble(optionPrice.getText().toString()));
                                } else {
                                    op.setOptionPrice(0.0);
                                }

                                op.setOptionEdit("N");
                                op.setOptionAdd("N");
                                op.setOptionDefault("N");
                                op.setModifierId(modifierList.get(parentPosition).getModifierId());
                                // Insert before the trailing "add option" row
                                itemList.add(itemList.size() - 1,op);
                                // The form is reset and collapsed before the outer card is
                                // rebound.
                                optionName.setText("");
                                optionPrice.setText("");
                                addOptionContainer.setVisibility(View.VISIBLE);
                                optionContainer.setVisibility(View.GONE);

                                // Rebinding the outer card builds a new option adapter over the
                                // changed list, which makes the new option appear.
                                modifierAdapter.notifyItemChanged(parentPosition);
                                InputMethodManager inputManager = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                                inputManager.hideSoftInputFromWindow(
                                        optionName.getWindowToken(), 0);
                            }



                }

            });
        }

        /**
         * The name is required. The price is optional, but when present it must pass
         * AndroidUtils.isPrice. Both errors can appear together, and focus ends on the price field
         * when both fail.
         */
        private boolean toVerifyOption() {
            boolean status = true;
            if (optionName.getText().toString().isEmpty()) {
                status = false;
                optionName.setError("Option Name is required.");
                optionName.requestFocus();
            }
            if (!optionPrice.getText().toString().isEmpty() && !AndroidUtils.isPrice(optionPrice.getText().toString())) {
                status = false;
                optionPrice.setError("Please enter a valid price.");
                optionPrice.requestFocus();
            }
            return status;
        }
    }

    /**
     * Adds the same margin on all four sides of each option row.
     */
    public class SpacesOptionDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesOptionDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.bottom = space;
            outRect.top    = space;
            outRect.left   = space;
            outRect.right  = space;

        }
    }

    /**
     * Adds a margin below each modifier card only.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.bottom = space;



        }
    }
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
    /**
     * Implemented by the host activity, which onDestroyView notifies on tablets.
     */
    public interface OnAddProductFragmentListener{
        void onAddProductFragmentChange();
    }

}
