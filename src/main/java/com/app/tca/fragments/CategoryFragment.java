/*
 * Shows the signed-in merchant's categories in a fragment that can also run as a dialog, and lets
 * the user add, rename, delete and drag-reorder them. Each change is a POST request whose JSON
 * reply carries a "status" of "1" for success or "0" for failure. categoryList is the one list
 * shared by the fragment, the adapter and every row holder: loadCategories appends the server's
 * rows to it, drags swap entries in it, and saveCategoryOrder sends its current order. A
 * per-category edit flag of "Y" or "N" works as a lock, so while any row is being renamed,
 * checkEdit returns false and drags, deletes and further edits are refused; a status "0" reply
 * with auth "F" opens LoginActivity with a session extra.
 */
package com.app.tca.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.EndlessScrollListener;
import com.app.tca.helpers.EndlessScrollView;
import com.app.tca.helpers.ItemTouchHelperAdapter;
import com.app.tca.helpers.ItemTouchHelperViewHolder;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.OnStartDragListener;
import com.app.tca.helpers.SimpleItemTouchHelperCallback;
import com.app.tca.models.Category;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the drag-start callback so a row holder can ask the fragment to begin a drag, and the
 * endless-scroll callback, which is left empty so no paging happens.
 */
public class CategoryFragment extends DialogFragment implements EndlessScrollListener,OnStartDragListener{
    private CategoryAdapter categoryAdapter;
    private EditText categoryName;
    private Button addCategory,btnSaveCategory;
    private LinearLayout addNewCategoryContainer,addNewCategory;
    /**
     * Backing list for the adapter; the same instance is handed to CategoryAdapter and read there
     * as both itemList and categoryList, so it must be changed in place (clear, add, remove, swap)
     * and never replaced by a new list.
     */
    private ArrayList<Category> categoryList;

    View fragmentView;
    /**
     * Set again to the host activity in onCreateView; the network callbacks, toasts and login
     * intents all read this field.
     */
    Context context=getActivity();
    int currentAdapterPosition=-1;

    /**
     * Created in onCreateView once the adapter exists; onStartDrag uses it, so a drag can start
     * only after the view has been built.
     */
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView categoryItems;
    private EndlessScrollView myScrollView;
    private TextView manageCategoryLabel,addCategoryText;
    private MyPreference pref;
    /**
     * Shared by every request: each request overwrites it with a new loading dialog, and each
     * reply dismisses whichever dialog the field holds at that moment.
     */
    KProgressHUD progressDialog;

    private ImageView  addCategoryPlus;
    private RecyclerView categoryRecyclerView;

    /**
     * Taken from the host activity in onCreateView; it stays null when the activity does not
     * implement the interface.
     */
    public OnCategoryChangeListener onCategoryChangeListener;

    /**
     * Lets the host learn that categories may have changed; the fragment calls it from
     * onDestroyView on tablets only.
     */
    public interface OnCategoryChangeListener {
        public void onCategoryChange();
    }


    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Reordering is blocked while a category is being edited
        if(checkEdit()) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_category, container, false);
        pref = new MyPreference(getActivity());
        context = getActivity();

        addCategoryPlus=(ImageView)fragmentView.findViewById(R.id.addCategoryPlus);
        // Tints the plus icon with the stored component color; Color.parseColor throws
        // IllegalArgumentException unless the stored value is a color string it accepts, such as
        // "#RRGGBB", and the same holds for every parseColor call below.
        addCategoryPlus.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);

        try
        {
            // The cast fails when the host does not implement OnCategoryChangeListener; the
            // exception is only printed, and the listener stays null.
            onCategoryChangeListener=(OnCategoryChangeListener)getActivity();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }

        categoryRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.category_items);
        categoryList = new ArrayList<>();

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context
                , RecyclerView.VERTICAL, false);
        // The adapter gets the shared list and this fragment as its drag listener, so row handles
        // reach onStartDrag.
        categoryAdapter = new CategoryAdapter(context, categoryList,this);
        categoryRecyclerView.setLayoutManager(mLinearLayoutManager);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);
        // The list sits inside the endless scroll view, so it does not take part in nested
        // scrolling on its own.
        categoryRecyclerView.setNestedScrollingEnabled(false);
        // Every row gets a 20-pixel gap above it.
        categoryRecyclerView.addItemDecoration(new CategorySpacesItemDecoration(20));


        myScrollView=(EndlessScrollView)fragmentView.findViewById(R.id.my_scroll_view);
        manageCategoryLabel=(TextView)fragmentView.findViewById(R.id.manage_category_label);

        addNewCategoryContainer=(LinearLayout)fragmentView.findViewById(R.id.addNewCategoryContainer);
        categoryName=(EditText)fragmentView.findViewById(R.id.categoryName);
        addCategory=(Button)fragmentView.findViewById(R.id.addCategory);
        addNewCategory=(LinearLayout)fragmentView.findViewById(R.id.addNewCategory);
        addCategoryPlus=(ImageView)fragmentView.findViewById(R.id.addCategoryPlus);
        btnSaveCategory=(Button) fragmentView.findViewById(R.id.btn_save_category);
        addCategoryText=(TextView)fragmentView.findViewById(R.id.addCategoryText);

        // Fills categoryList for the first time; it must run after the lookups above, because its
        // reply toggles addNewCategoryContainer, addNewCategory and btnSaveCategory.
        this.loadCategories();

        // Tapping the add link hides the link and shows the name form; saveCategory swaps them
        // back after a successful save.
        addNewCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCategoryContainer.setVisibility(View.VISIBLE);
                addNewCategory.setVisibility(View.GONE);
            }
        });


        addCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               saveCategory();
            }
        });

        // Built after the adapter exists, since the callback receives the adapter as its
        // ItemTouchHelperAdapter.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(categoryAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(categoryRecyclerView);

        btnSaveCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCategoryOrder();
            }
        });

        // Must follow the view lookups, since setColors writes to four of the views found above.
        setColors();

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On tablets, closing this view tells the host activity that categories may have changed;
        // on phones no call is made here.
        if(AndroidUtils.isTablet(getActivity())){
            onCategoryChangeListener.onCategoryChange();
        }
    }

    /**
     * Paints the save-order button, the two labels and the add button with the stored component
     * color, parsed again for each widget.
     */
    public void setColors(){
        btnSaveCategory.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        manageCategoryLabel.setTextColor(Color.parseColor(pref.getComponentColor()));
        addCategoryText.setTextColor(Color.parseColor(pref.getComponentColor()));
        addCategory.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }


    /**
     * Sends the list order with the user id and token. On status "1" it shows a confirmation whose
     * OK button closes the dialog on tablets or goes back on phones. On "0" with auth "F" it
     * starts LoginActivity and finishes the current activity; any "0" then shows the server
     * message. A parse failure ends in a generic toast.
     */
    public void saveCategoryOrder(){
        progressDialog= AndroidUtils.showLoadingDialog(getActivity(),"Saving category order...");
        HashMap<String,String> params=new HashMap<>();
        // The order comes from positions in categoryList as drags left them; no separate index is
        // kept, so the list itself is the order that gets sent.
        String cat_order = AndroidUtils.processCategoryOrder(categoryList);
        params.put("category_order",cat_order);
        params.put("user_id",pref.getUserId());
        params.put("user_token",pref.getUserToken());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatecategoryorder, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT",result);
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject resultObject=new JSONObject(result);
                    String status_code=resultObject.getString("status");

                    if(status_code.equals("1")){
                        // getActivity() is read when the reply arrives, so the fragment must still
                        // be attached to its activity at that point.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_AppCompat_Light_Dialog);
                        builder.setTitle(getActivity().getResources().getString(R.string.app_name));
                        builder.setMessage("Category order saved successfully.");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // As a tablet dialog the fragment dismisses itself; on phones it
                                // sits in the back stack, so a back press closes it.
                                if(AndroidUtils.isTablet(getActivity())){
                                    getDialog().dismiss();
                                }else {
                                    getActivity().onBackPressed();
                                }
                            }
                        });

                        builder.show();
                    }else if(status_code.equals("0")){
                        if (resultObject.has("auth")) {
                            if (resultObject.getString("auth").equals("F")) {
                                Intent ni = new Intent(context, LoginActivity.class);
                                ni.putExtra("session", "1");
                                startActivity(ni);
                                getActivity().finish();
                            }
                        }
                        // Runs for every status "0" reply, including after the login screen was
                        // started above.
                        AndroidUtils.showAlertDialog(context,resultObject.getString("message"));
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String result) {

                // The error text is toasted only when the loading dialog was still showing; if it
                // was already gone, the error passes silently.
                if (progressDialog.isShowing()) {

                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, result);
                }
            }

        }, getActivity(), params);
    }


    /**
     * Checks the name field, then posts the new name with the user and merchant ids. On status "1"
     * it closes the form, empties the list and reloads everything from the server, so the new
     * category appears in whatever order the server returns.
     */
    public void saveCategory(){
        if (toVerify()){


            progressDialog= AndroidUtils.showLoadingDialog(getActivity(),"Saving Category...");
            HashMap<String,String> params=new HashMap<>();
            params.put("user_id",pref.getUserId());
            params.put("user_token",pref.getUserToken());
            params.put("merchant_id",pref.getMerchantID());
            params.put("category_name",categoryName.getText().toString());

            NetworkUtils.sendVolleyPostRequest(TcaAPI.addcategory, new NetworkUtils.VolleyCallbackString() {
                @Override
                public void onSuccess(String result) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.d("RESULT",result);
                    try {
                        JSONObject categoryAddResult=new JSONObject(result);
                        String message=categoryAddResult.getString("status");

                        if (message.equals("1")){
                            addNewCategoryContainer.setVisibility(View.GONE);
                            addNewCategory.setVisibility(View.VISIBLE);
                            categoryName.setText("");
                            // loadCategories appends rather than replaces, so without this clear
                            // every existing category would show twice after the reload.
                            categoryList.clear();
                            categoryAdapter.notifyDataSetChanged();
                            loadCategories();
                        }else if (categoryAddResult.getString("status").equals("0")) {
                            if (categoryAddResult.has("auth")) {
                                if (categoryAddResult.getString("auth").equals("F")) {
                                    Intent ni = new Intent(context, LoginActivity.class);
                                    ni.putExtra("session", "1");
                                    getActivity().startActivity(ni);
                                }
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

            }, getActivity(), params);
        }
    }

    /**
     * Rejects only an empty field; a name of a single space is not empty and passes to the server.
     */
    private boolean toVerify(){
        boolean ret= true;

        if (categoryName.getText().toString().isEmpty()){
            categoryName.setError("Category Name is required.");
            categoryName.requestFocus();
            ret=false;
        }

        return ret;
    }

    /**
     * Posts the user and merchant ids and, on status "1", appends one Category per entry of
     * "category_data" with its edit flag set to "N". With no entries it opens the add form; with
     * one entry it hides the save-order button; with two or more it shows it. For example, three
     * categories give three rows and a visible save-order button.
     */
    public void loadCategories(){
        progressDialog= AndroidUtils.showLoadingDialog(getActivity(),"Fetching Categories...");
        HashMap<String,String> params=new HashMap<>();
        params.put("user_id",pref.getUserId());
        params.put("user_token",pref.getUserToken());
        params.put("merchant_id",pref.getMerchantID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.getcategory, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("RESULT",result);
                try {
                    JSONObject resultSetCategory = new JSONObject(result);
                    String status_code=resultSetCategory.getString("status");

                    if (status_code.equals("1")){
                        JSONArray categoryData=resultSetCategory.getJSONArray("category_data");
                        if(categoryData.length() > 0){
                            addNewCategoryContainer.setVisibility(View.GONE);
                            addNewCategory.setVisibility(View.VISIBLE);
                            // Reordering needs at least two rows, so the save-order button appears
                            // only when the server returns more than one category.
                            if(categoryData.length() > 1){
                                btnSaveCategory.setVisibility(View.VISIBLE);
                            }else{
                                btnSaveCategory.setVisibility(View.GONE);
                            }

                            for (int i = 0;i < categoryData.length(); i++) {

                                // Each entry must be a JSON object holding "category_name" and
                                // "category_id"; a missing key throws a JSONException, which the
                                // catch below only prints.
                                JSONObject singleCategoryData = (JSONObject) categoryData.get(i);
                                Category myCategory=new Category();
                                myCategory.setCategoryName(singleCategoryData.getString("category_name"));
                                myCategory.setCategoryID(singleCategoryData.getString("category_id"));
                                // "N" marks the row as not being edited, so checkEdit still
                                // permits drags, deletes and edits.
                                myCategory.setCategoryEdit("N");

                                categoryList.add(myCategory);
                            }
                            categoryAdapter.notifyDataSetChanged();
                        }else{
                            addNewCategoryContainer.setVisibility(View.VISIBLE);
                            addNewCategory.setVisibility(View.GONE);
                        }


                    }else if (status_code.equals("0")) {
                        if (resultSetCategory.has("auth")) {
                            if (resultSetCategory.getString("auth").equals("F")) {
                                Intent ni = new Intent(context, LoginActivity.class);
                                ni.putExtra("session", "1");
                                getActivity().startActivity(ni);
                            }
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

        }, getActivity(), params);
    }

    /**
     * Posts the category id to be removed and, on status "1", drops the entry at adapterPos, which
     * is the position captured when the delete dialog opened, not a lookup by id.
     */
    public void deleteCategory(String categoryID,final int adapterPos){
        progressDialog= AndroidUtils.showLoadingDialog(getActivity(),"Removing Category...");
        HashMap<String,String> params=new HashMap<>();
        params.put("user_id",pref.getUserId());
        params.put("user_token",pref.getUserToken());
        params.put("category_id",categoryID);

        NetworkUtils.sendVolleyPostRequest(TcaAPI.deletecategory, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("RESULT",result);
                try {
                    JSONObject removeCategoryResult=new JSONObject(result);
                    String status_code=removeCategoryResult.getString("status");

                    if (status_code.equals("1")){
                        // Removes by index, then tells the adapter that exact position went away
                        // so only that row animates out.
                        categoryList.remove(adapterPos);
                        categoryAdapter.notifyItemRemoved(adapterPos);

                        // The same rule as loadCategories: the save-order button needs at least
                        // two remaining categories; deleting down to one hides it.
                        if(categoryList.size() > 1){
                            btnSaveCategory.setVisibility(View.VISIBLE);
                        }else{
                            btnSaveCategory.setVisibility(View.GONE);
                        }
                    }else if (status_code.equals("0")) {
                        if (removeCategoryResult.has("auth")) {
                            if (removeCategoryResult.getString("auth").equals("F")) {
                                Intent ni = new Intent(context, LoginActivity.class);
                                ni.putExtra("session", "1");
                                getActivity().startActivity(ni);
                            }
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

        }, getActivity(), params);
    }

    // Returns false while any category is in edit mode
    public boolean checkEdit(){
        boolean ret=true;

        // Scans the whole list on each call, without stopping at the first "Y".
        for (int i=0; i<categoryList.size();i++){
            if(categoryList.get(i).getCategoryEdit().equals("Y")){
                ret=false;
            }
        }
        return ret;
    }


    /**
     * Binds rows from the shared list and carries out drag moves by swapping entries in that same
     * list.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> implements ItemTouchHelperAdapter{

        private static final int UNSELECTED = -1;
        private ArrayList<Category> itemList;
        private final OnStartDragListener mDragStartListener;

        /**
         * The context argument is not kept; rows use the fragment's own context field.
         */
        public CategoryAdapter(Context context, ArrayList<Category> itemList,OnStartDragListener dragListener) {
            mDragStartListener = dragListener;
            this.itemList=itemList;
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater
                    .inflate(R.layout.list_card_edit_category, parent, false);
            return new CategoryHolder(view,itemList);
        }

        @Override
        public void onBindViewHolder(final CategoryHolder holder, int position) {
            // Reads categoryList rather than itemList; both point to the same list, so the two
            // give the same entry.
            Category item = categoryList.get(position);
            holder.categoryName.setText(item.getCategoryName());

            // bind has an empty body, so the setText above does all the binding; edit-mode views
            // set on a holder are not reset here.
            holder.bind(context, itemList);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps the two entries in the shared list, so categoryList holds the new order that
            // saveCategoryOrder later sends; for example, [A, B, C] moved from 0 to 1 becomes [B,
            // A, C].
            Collections.swap(itemList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Swipe dismissal does nothing; the entry stays in the list.
         */
        @Override
        public void onItemDismiss(int position) {

        }
    }

   /**
    * One category row, switching between display mode (name, edit, delete and move icons) and edit
    * mode (text box and save icon), with the fragment's edit flag tracking which mode each entry
    * is in.
    */
   public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener,ItemTouchHelperViewHolder{
        private TextView categoryName;
        private EditText categoryTextBox;
        private ImageView categoryEdit,categoryDelete,categorySave,btnMove;
        LinearLayout categoryItem;


        public CategoryHolder(View itemView,List<Category> itemList) {
            super(itemView);
            // A tap on the row itself only logs; the icons below carry the actions.
            itemView.setOnClickListener(this);

            categoryItem=(LinearLayout)itemView.findViewById(R.id.categoryItem);
            categoryName=(TextView)itemView.findViewById(R.id.categoryName);
            categoryTextBox=(EditText)itemView.findViewById(R.id.categoryTextBox);
            categoryEdit=(ImageView)itemView.findViewById(R.id.categoryEdit);
            categoryDelete=(ImageView)itemView.findViewById(R.id.categoryDelete);
            categorySave=(ImageView)itemView.findViewById(R.id.categorySave);
            btnMove=(ImageView) itemView.findViewById(R.id.btnMove);
            // The row color is set once when the holder is created, not on each bind.
            categoryItem.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

            categoryDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkEdit()){
                        // The position is read at click time and passed to the dialog, which keeps
                        // it until the user confirms.
                        showDeleteDialog(categoryList.get(getAdapterPosition()).getCategoryID(),getAdapterPosition());
                    }else{
                        AndroidUtils.showAlertDialog(getActivity(),"Please save category first.");
                    }

                }
            });

            // Enters edit mode only when no row is already editing, so at most one entry carries
            // "Y" through this path.
            categoryEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ADAPTER",""+getAdapterPosition());
                    if(checkEdit()){
                        // INVISIBLE keeps the delete icon's space in the row, while the other
                        // views use GONE and give up theirs.
                        categoryDelete.setVisibility(View.INVISIBLE);
                        categoryName.setVisibility(View.GONE);
                        categorySave.setVisibility(View.VISIBLE);
                        categoryEdit.setVisibility(View.GONE);
                        categoryTextBox.setVisibility(View.VISIBLE);
                        btnMove.setVisibility(View.GONE);
                        // Hidden during an edit so the order cannot be saved while a rename is
                        // pending; the save reply shows it again when there are two or more
                        // categories.
                        btnSaveCategory.setVisibility(View.GONE);
                        // Setting "Y" makes checkEdit return false, which blocks drags, deletes
                        // and edits on every row until this save succeeds.
                        categoryList.get(getAdapterPosition()).setCategoryEdit("Y");
                         categoryTextBox.setText(categoryList.get(getAdapterPosition()).getCategoryName());
                    }else{
                        AndroidUtils.showAlertDialog(getActivity(),"Please save category first.");
                    }
                }
            });

            // An empty text box only shows an error; otherwise it posts the new name with this
            // row's category id and merchant id. The row stays in edit mode until the server
            // answers "1".
            categorySave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!categoryTextBox.getText().toString().isEmpty()){


                        progressDialog= AndroidUtils.showLoadingDialog(getActivity(),"Saving Category...");
                        HashMap<String,String> params=new HashMap<>();
                        params.put("user_id",pref.getUserId());
                        params.put("user_token",pref.getUserToken());
                        params.put("category_id",categoryList.get(getAdapterPosition()).getCategoryID());
                        params.put("merchant_id",pref.getMerchantID());
                        params.put("category_name",categoryTextBox.getText().toString());

                        NetworkUtils.sendVolleyPostRequest(TcaAPI.updatecategory, new NetworkUtils.VolleyCallbackString() {
                            @Override
                            public void onSuccess(String result) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Log.d("RESULT",result);
                                try {
                                    JSONObject categoryAddResult=new JSONObject(result);
                                    String status_code=categoryAddResult.getString("status");

                                    if (status_code.equals("1")){
                                        // getAdapterPosition is read again when the reply arrives,
                                        // so the name and flag go to the row's position at that
                                        // moment.
                                        categoryList.get(getAdapterPosition()).setCategoryName(categoryTextBox.getText().toString());
                                        categoryList.get(getAdapterPosition()).setCategoryEdit("N");
                                        categoryEdit.setVisibility(View.VISIBLE);
                                        categoryDelete.setVisibility(View.VISIBLE);
                                        categoryName.setVisibility(View.VISIBLE);
                                        categorySave.setVisibility(View.GONE);
                                        categoryTextBox.setVisibility(View.GONE);
                                        // Rebinding the row makes the name label show the text
                                        // that was just saved.
                                        categoryAdapter.notifyItemChanged(getAdapterPosition());
                                        btnMove.setVisibility(View.VISIBLE);
                                        if(categoryList.size() > 1){
                                            btnSaveCategory.setVisibility(View.VISIBLE);
                                        }else{
                                            btnSaveCategory.setVisibility(View.GONE);
                                        }
                                    }else if (status_code.equals("0")) {
                                        if (categoryAddResult.has("auth")) {
                                            if (categoryAddResult.getString("auth").equals("F")) {
                                                Intent ni = new Intent(context, LoginActivity.class);
                                                ni.putExtra("session", "1");
                                                getActivity().startActivity(ni);
                                            }
                                        }else{
                                            // Unlike the other handlers, a "0" reply without an
                                            // auth key shows the server's message here.
                                            AndroidUtils.showAlertDialog(getActivity(),categoryAddResult.getString("message"));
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

                        }, getActivity(), params);
                    }else{
                        categoryTextBox.setError("Category Name is required.");
                        categoryTextBox.requestFocus();
                    }
                }
            });
        }

       /**
        * Builds a confirmation dialog in the component and top-bar colors; Yes calls
        * deleteCategory with the given id and position and then cancels the dialog, No only
        * cancels. The dialog can also be cancelled from outside it.
        */
       public void showDeleteDialog(final String catID, final int adapterPost){

           final Dialog dialog = new Dialog(getActivity());

           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setCancelable(true);
           dialog.setContentView(R.layout.dialog_delete);
           LinearLayout rootLayout=(LinearLayout)dialog.findViewById(R.id.layout_root);
           TextView txtDeleteLabel=(TextView)dialog.findViewById(R.id.textView1);
           Button btnYes=(Button)dialog.findViewById(R.id.btnYes);
           Button btnNo=(Button)dialog.findViewById(R.id.btnNo);

           txtDeleteLabel.setText("Are you sure you want to delete this category?");

           rootLayout.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
           btnYes.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
           btnNo.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

           btnYes.setOnClickListener(this);
           btnNo.setOnClickListener(this);

           // This listener replaces the one set just above, so Yes runs only the delete path.
           btnYes.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   deleteCategory(catID,adapterPost);
                   dialog.cancel();
               }
           });

           btnNo.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   dialog.cancel();
               }
           });



           // getAttributes returns the window's WindowManager.LayoutParams, which is why the cast
           // back is valid; the width comes from a dimension resource and the height wraps the
           // content.
           ViewGroup.LayoutParams params=dialog.getWindow().getAttributes();
           params.width=(int)getResources().getDimension(R.dimen.modifier_dialog_width);
           params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
           dialog.getWindow().setAttributes((WindowManager.LayoutParams)params);

           dialog.show();

       }


       public void bind(Context context, List<Category> itemList){

        }

        @Override
        public void onClick(View v) {
            Log.d("CATEGORY","CLICK");
        }

        @Override
        public void onItemSelected() {
            // While a row is dragged, its background turns light gray.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // A value of 0 is fully transparent, so after the drag the row goes back to whatever
            // lies beneath it.
            itemView.setBackgroundColor(0);
        }




    }


    /**
     * Adds a fixed gap in pixels above every row, the first one included; the other sides get no
     * offset.
     */
    public class CategorySpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public CategorySpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.top = space;
   }
    }

    /**
     * Left empty, so scrolling to the end loads nothing more; the whole list comes from the single
     * loadCategories reply.
     */
    @Override
    public void onScrollChanged(EndlessScrollView scrollView, int x, int y, int old_x, int old_y) {

    }
}
