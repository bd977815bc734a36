/*
 * Shows a dialog fragment where the merchant's modifier groups and their priced options are
 * listed, edited and sent back to the server. On creation it fetches the groups with a Volley
 * POST, turns the keyed JSON into Modifier objects with Option lists, and shows them in a
 * RecyclerView whose rows expand to show a nested option list. The fragment's modifierList is the
 * model every part shares: the group adapter, each nested OptionAdapter and the option holders
 * read and change it by position, then ask modifierAdapter to rebind a row. Edits stay local until
 * the save button serialises the list with generateModifierData and posts it; on success the list
 * is cleared and fetched again. The string flags "Y"/"N" on the models mark edit mode, default
 * options and the trailing add-option row.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifiersGroupFragment extends DialogFragment {

    View fragmentView;
    private MyPreference pref;
    private LinearLayout addNewModifierContainer, addNewModifier;
    private EditText modifierName;
    private Button addModifier, btnSaveModifier;
    /**
     * getActivity() is evaluated while the fragment is being constructed; onCreateView assigns
     * this field again once the fragment is attached, and the network callbacks, alerts and toasts
     * use that later value.
     */
    Context context = getActivity();
    /**
     * Shared model for the whole screen: ModifierAdapter and every OptionAdapter index into this
     * list, and the holders change its entries in place before asking for a rebind.
     */
    private ArrayList<Modifier> modifierList;
    private ModifierAdapter modifierAdapter;
    private RecyclerView modifierRecyclerView;
    /**
     * One field serves both loadModifiersGroup and saveModifiers; each call replaces it, and each
     * callback dismisses whichever dialog is stored when the response arrives.
     */
    KProgressHUD progressDialog;
    private RecyclerView modifierItems;
    private TextView manageModifierLabel;
    private EndlessScrollView myScrollView;
    private ImageView addModifierPlus;
    private TextView addModifierText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        fragmentView = inflater.inflate(R.layout.fragment_modifiers_group, container, false);
        // The preferences supply the user id, token and merchant id sent with every request, and
        // the colour strings used to theme the buttons, labels and rows.
        pref = new MyPreference(getActivity());
        context = getActivity();
        addModifierPlus=(ImageView)fragmentView.findViewById(R.id.addModifierPlus);

        // Tints the plus icon with the configured component colour; Color.parseColor throws
        // IllegalArgumentException if the stored colour string cannot be parsed.
        addModifierPlus.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
        modifierRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.modifier_items);
        modifierList = new ArrayList<Modifier>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(  context , LinearLayoutManager.VERTICAL, false);
        // The adapter gets the same list object as modifierList, so items added to or removed from
        // modifierList show up after a notify call, with no copy to keep in sync.
        modifierAdapter = new ModifierAdapter(modifierRecyclerView, modifierList);

        modifierRecyclerView.setLayoutManager(linearLayoutManager);
        modifierRecyclerView.setItemAnimator(new DefaultItemAnimator());
        modifierRecyclerView.setAdapter(modifierAdapter);
        // Nested scrolling is turned off on the group list, so it does not scroll on its own
        // inside the enclosing layout.
        modifierRecyclerView.setNestedScrollingEnabled(false);
        // Adds 20 pixels above every group row; see ModifierSpacesItemDecoration.
        modifierRecyclerView.addItemDecoration(new ModifierSpacesItemDecoration(20));
        myScrollView=fragmentView.findViewById(R.id.my_scroll_view);

        manageModifierLabel=fragmentView.findViewById(R.id.manage_modifier_label);
        addNewModifierContainer= fragmentView.findViewById(R.id.addNewModifierContainer);
        modifierName=fragmentView.findViewById(R.id.modifierName);
        addModifier=fragmentView.findViewById(R.id.addModifier);
        addNewModifier=fragmentView.findViewById(R.id.addNewModifier);
        addModifierPlus=fragmentView.findViewById(R.id.addModifierPlus);
        btnSaveModifier=fragmentView.findViewById(R.id.btn_save_modifier);
        addModifierText=fragmentView.findViewById(R.id.addModifierText);
        // Starts the asynchronous fetch. The list is empty at this point, so the response fills it
        // from scratch.
        loadModifiersGroup();

        // Swaps the "add new modifier" link for the name entry form.
        addNewModifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewModifierContainer.setVisibility(View.VISIBLE);
                addNewModifier.setVisibility(View.GONE);
            }
        });

        // Creates a group locally. Nothing reaches the server until the save button posts the
        // whole list.
        addModifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toVerify only rejects an empty name and flags the field; when it fails nothing
                // is added.
                if (toVerify()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(modifierName.getWindowToken(), 0);
                    Modifier newModifier = new Modifier();
                    newModifier.setModifierName(modifierName.getText().toString());
                    // "N" means the group is not being renamed, so checkEdit still lets another
                    // row enter edit mode.
                    newModifier.setModifierEdit("N");

                    // The new group has no server id yet; generateModifierData sends whatever id
                    // is stored here.
                    newModifier.setModifierId("");

                    // The group is appended at the end of the shared list. It has no options yet;
                    // its row's bind adds the trailing add-option row when it is first drawn.
                    modifierList.add(newModifier);
                    addNewModifierContainer.setVisibility(View.GONE);
                    addNewModifier.setVisibility(View.VISIBLE);
                    // The save button appears once there is something to post, which matches what
                    // a successful load does when groups exist.
                    btnSaveModifier.setVisibility(View.VISIBLE);
                    modifierName.setText("");
                    modifierAdapter.notifyDataSetChanged();
                }
            }
        });

        btnSaveModifier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModifiers();
            }
        });

        // Has to run after all the findViewById calls above, because setColors uses those fields
        // directly.
        setColors();

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Applies the merchant's configured component colour to the save button, the section label,
     * the "add modifier" text and the add button. Each call parses the stored colour string again.
     */
    public void setColors()
    {
        btnSaveModifier.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

        manageModifierLabel.setTextColor(Color.parseColor(pref.getComponentColor()));
        addModifierText.setTextColor(Color.parseColor(pref.getComponentColor()));
        addModifier.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }

    /**
     * Posts the whole local list, serialised by generateModifierData, together with the user,
     * token and merchant credentials. The loading dialog is stored in progressDialog so that the
     * callback can dismiss it.
     */
    public void saveModifiers() {
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Saving Modifiers...");

        HashMap<String, String> postParam = new HashMap<String, String>();
        postParam.put("user_id", pref.getUserId());
        postParam.put("user_token", pref.getUserToken());
        postParam.put("merchant_id", pref.getMerchantID());
        postParam.put("modifier_data", generateModifierData());

        // sendVolleyPostRequest delivers the outcome through the callback, either onSuccess with
        // the raw response body or onError with a message.
        NetworkUtils.sendVolleyPostRequest(TcaAPI.savemodifiergroupnew, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                Log.d("RESULT", result);
                // The dialog is dismissed only if it is still showing, so a dialog already closed
                // is not touched again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String statusResponse = jsonObject.getString("status");

                    // A status of "1" means the save succeeded. Pressing OK on the confirmation
                    // reloads from the server, so rows the server renumbered or gave ids to are
                    // shown as stored.
                    if (statusResponse.equals("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                R.style.Theme_AppCompat_Light_Dialog);
                        builder.setTitle(getActivity().getResources().getString(
                                R.string.app_name));
                        builder.setMessage("Modifiers Groups saved successfully.");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The list is cleared first because loadModifiersGroup appends to
                                // modifierList and does not reset it; without the clear every
                                // group would appear twice after the reload.
                                modifierList.clear();
                                modifierAdapter.notifyDataSetChanged();
                                loadModifiersGroup();
                            }
                        });
                        builder.show();
                    } else if (statusResponse.equals("0")) {
                        if (jsonObject.has("auth") && jsonObject.getString("auth").equals("F")) {
                            Intent in = new Intent(context, LoginActivity.class);
                            in.putExtra("session", "1");
                            startActivity(in);
                            getActivity().finish();
                        }

                        // The server's message is shown for every "0" status, including the auth
                        // failure just handled.
                        AndroidUtils.showAlertDialog(context, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    AndroidUtils.showToast(context, result);
                }
            }
        }, getActivity(), postParam);
    }

    /**
     * Builds the request body as
     * {"modifiers":[{"modifier_name","modifier_id","modifier_options":[...]}]}. Each option
     * contributes its name, price and default flag; option ids are not sent. For example, a group
     * whose options are [Cheese(N), Bacon(N), add-row(Y)] produces a modifier_options array of two
     * entries.
     */
    public String generateModifierData() {
        JSONObject modifierData = new JSONObject();
        JSONArray modifiers = new JSONArray();

        try {
            for (int i = 0; i < modifierList.size(); i++) {
                JSONObject modifier = new JSONObject();
                modifier.put("modifier_name", modifierList.get(i).getModifierName());
                modifier.put("modifier_id", modifierList.get(i).getModifierId());
                JSONArray options = new JSONArray();
                // Reads getOptions().size() for every group, so each Modifier in the list needs a
                // non-null option list when this runs.
                Log.d("SIZE", "" + modifierList.get(i).getOptions().size());
                for (int j = 0; j < modifierList.get(i).getOptions().size(); j++) {
                    // Only real options, with optionAdd "N", are sent; the trailing add-option row
                    // that bind inserts has optionAdd "Y" and is skipped.
                    if (modifierList.get(i).getOptions().get(j).getOptionAdd().equals("N")) {
                        JSONObject optionModifier = new JSONObject();
                        optionModifier.put("modifier_option_name",
                                modifierList.get(i).getOptions().get(j).getOptionName());
                        optionModifier.put("modifier_option_price",
                                modifierList.get(i).getOptions().get(j).getOptionPrice());

                        optionModifier.put("modifier_option_default",
                                modifierList.get(i).getOptions().get(j).getOptionDefault());

                        options.put(optionModifier);
                    }
                }
                modifier.put("modifier_options", options);
                modifiers.put(modifier);

            }

            modifierData.put("modifiers", modifiers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("MODIFIERDATA", modifierData.toString());
        return modifierData.toString();
    }

    /**
     * Returns false and puts an error on the name field, with focus, when the field is empty. Any
     * non-empty text, including spaces only, passes.
     */
    private boolean toVerify() {
        boolean valid = true;
        if (modifierName.getText().toString().isEmpty()) {
            modifierName.setError("Modifier Name is required.");
            modifierName.requestFocus();
            valid = false;
        }
        return valid;
    }

    /**
     * Fetches the merchant's groups and appends them to modifierList. It does not clear the list,
     * so a caller that wants a fresh list must clear it first, as the save confirmation does.
     */
    public void loadModifiersGroup() {
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Fetching Modifier Groups...");

        HashMap<String, String> postParam = new HashMap<String, String>();
        postParam.put("user_id", pref.getUserId());
        postParam.put("user_token", pref.getUserToken());
        postParam.put("merchant_id", pref.getMerchantID());

        NetworkUtils.sendVolleyPostRequest(TcaAPI.fetchmodifiergroup, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Log.d("RESULT", result);

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String statusResponse = jsonObject.getString("status");

                    if (statusResponse.equals("1")) {
                        // The value of "modifier_list" is parsed as an object whose keys each
                        // stand for one group and map to that group's option rows, as the inline
                        // comment below says.
                        JSONObject modifierListObject = new JSONObject(jsonObject.getString("modifier_list"));

                        Iterator<String> iter = modifierListObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            Modifier newModifier = new Modifier();
                            // Loaded groups start outside edit mode, so checkEdit allows editing
                            // right away.
                            newModifier.setModifierEdit("N");
                            // each key holds the option rows of one modifier group
                            JSONArray options = modifierListObject.getJSONArray(key);
                            ArrayList<Option> optionList = new ArrayList<Option>();
                            for(int i=0; i < options.length(); i++) {
                                JSONObject optionObj = (JSONObject) options.get(i);
                                Option option = new Option();
                                // Every option row repeats the group's id and name, so each pass
                                // overwrites them and the last row's values remain. A key whose
                                // array is empty leaves the group with no id or name set.
                                newModifier.setModifierId(optionObj.getString("modifier_id"));
                                newModifier.setModifierName(optionObj.getString("modifier_name"));
                                option.setOptionId(optionObj.getString("modifier_option_id"));
                                option.setOptionName(optionObj.getString("modifier_option_name"));
                                // The price arrives as a string; a value that is not numeric
                                // throws NumberFormatException, which the catch below turns into
                                // the generic error toast.
                                option.setOptionPrice(Double.parseDouble(optionObj.getString("modifier_option_price")));
                                // Any value other than "Y" is stored as "N", so later code only
                                // has to compare with "Y".
                                if (optionObj.getString("modifier_option_default").equals("Y")) {
                                    option.setOptionDefault("Y");
                                }else{
                                    option.setOptionDefault("N");
                                }
                                // Both flags are "N": the option is not being edited, and it is a
                                // real option rather than the add-option row, so getItemViewType
                                // draws it as an option card.
                                option.setOptionEdit("N");
                                option.setOptionAdd("N");
                                optionList.add(option);
                            }
                            newModifier.setOptions(optionList);

                            // The group is appended after any groups already in the list.
                            modifierList.add(newModifier);
                        }

                        modifierRecyclerView.removeAllViews();
                        // An empty result opens the name entry form straight away and hides the
                        // save button, because there is nothing to post yet.
                        if (modifierList.size() > 0) {
                            addNewModifierContainer.setVisibility(View.GONE);
                            addNewModifier.setVisibility(View.VISIBLE);
                            btnSaveModifier.setVisibility(View.VISIBLE);
                            modifierAdapter.notifyDataSetChanged();
                        } else {
                            addNewModifierContainer.setVisibility(View.VISIBLE);
                            addNewModifier.setVisibility(View.GONE);
                            btnSaveModifier.setVisibility(View.GONE);
                        }
                    } else if (jsonObject.getString("status").equals("0")){
                        if (jsonObject.has("auth") && jsonObject.getString("auth").equals("F")) {
                            Intent in = new Intent(context, LoginActivity.class);
                            in.putExtra("session", "1");
                            getActivity().startActivity(in);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    modifierAdapter.notifyDataSetChanged();
                    AndroidUtils.showToast(context, "Something went wrong! Please try again!");
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Unlike the save path, the error toast is shown whether or not the dialog was
                // still visible.
                AndroidUtils.showToast(context, result);
            }
        }, getActivity(), postParam);
    }


    /**
     * Adapter for the group rows. Each row can expand to show its options. Only one row is
     * expanded at a time; its index is kept in selectedItem, and the fragment's selectedExpandView
     * holds the same index so onBindViewHolder can draw "-" or "+".
     */
    private class ModifierAdapter extends RecyclerView.Adapter<ModifierAdapter.ViewHolder> {
        /**
         * Holds one group row and handles its popup menu (delete, rename, set default), the rename
         * box and the expand/collapse toggle. It also reacts to expansion updates so the list
         * scrolls to the row that is opening.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
            private RecyclerView modifierOptionList;
            private TextView modifierName;
            private TextView btnPlus;
            private EditText modifierEditText;
            /**
             * True while this holder's row shows the rename box; it decides whether the popup
             * offers "Edit" or "Save".
             */
            public boolean editFlag=false;
            private ImageView popupModifier;
            private ExpandableLayout expandableLayout;
            private LinearLayout expandButton;
            private LinearLayout layoutRoot;
            private TextView textView1;
            private Button btnYes;
            private Button btnNo;


            public ViewHolder(View itemView) {
                super(itemView);

                expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandableLayout);
                // The overshoot interpolator makes the expand animation run slightly past full
                // height before it settles.
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);
                expandButton = (LinearLayout) itemView.findViewById(R.id.expand_button);
                popupModifier=itemView.findViewById(R.id.popupModifier);
                // The header strip that toggles expansion uses the configured top-bar colour, not
                // the component colour.
                expandButton.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
                modifierEditText = (EditText) itemView.findViewById(R.id.modifierEditText);
                btnPlus = (TextView) itemView.findViewById(R.id.btnPlus);
                modifierName = (TextView) itemView.findViewById(R.id.modifierName);
                modifierOptionList = (RecyclerView) itemView.findViewById(R.id.modifierOptionList);
                modifierOptionList.setLayoutManager(new LinearLayoutManager(getActivity()));
                modifierOptionList.setItemAnimator(new DefaultItemAnimator());
                modifierOptionList.setNestedScrollingEnabled(false);
                // Adds 10 pixels on every side of each option card; see SpacesOptionDecoration.
                modifierOptionList.addItemDecoration(new SpacesOptionDecoration(10));
                popupModifier.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //creating a popup menu
                        PopupMenu popup = new PopupMenu(getActivity(), popupModifier);
                        //inflating menu from xml resource
                        popup.getMenuInflater().inflate(R.menu.popup_modifier, popup.getMenu());
                        // The "saveGroup" menu entry is hidden every time the menu opens.
                        popup.getMenu().findItem(R.id.saveGroup).setVisible(false);
                        // While renaming, the menu turns into a single "Save" action: delete and
                        // set-default are hidden, so a row cannot be removed or changed halfway
                        // through a rename.
                        if (editFlag)
                        {
                            popup.getMenu().findItem(R.id.edit).setTitle("Save");
                            popup.getMenu().findItem(R.id.deleteGroup).setVisible(false);
                            popup.getMenu().findItem(R.id.setDefault).setVisible(false);
                        }
                        else
                            popup.getMenu().findItem(R.id.edit).setTitle("Edit");

                        //adding click listener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.deleteGroup:
                                        // getAdapterPosition() is read when the menu item is
                                        // clicked, so it reflects the row's current index even
                                        // after earlier deletions.
                                        showDeleteDialog(getAdapterPosition());
                                        return true;
                                    case R.id.edit:
                                        // After saveModifier the flag is read back from the model.
                                        // If the name was empty, saveModifier only shows an error
                                        // and leaves the group at "Y", so the row stays in edit
                                        // mode with "Save" still offered.
                                        if (editFlag)
                                        {
                                            saveModifier();
                                            editFlag=modifierList.get(getAdapterPosition()).getModifierEdit().equals("Y");
                                        }
                                        else
                                        {
                                            // checkEdit is read before editModifier sets this
                                            // group to "Y". If another group is already being
                                            // renamed it returns false, so the flag stays false
                                            // and editModifier shows "Please save modifier first."
                                            // Otherwise the flag becomes true and the rename box
                                            // opens.
                                            editFlag=checkEdit();
                                            editModifier();
                                        }
                                        return true;
                                    case R.id.setDefault:
                                        // Sets every option of this group as default and rebinds
                                        // the row.
                                        setDefaultModifierGroup(getAdapterPosition());
                                        return true;
                                    default:
                                        return true;
                                }
                            }
                        });
                        //displaying the popup
                        popup.show();

                    }
                });
                expandButton.setOnClickListener(this);

            }


            /**
             * Marks every option of the group at position as default ("Y"), so all of them are
             * drawn in the component colour. The row is re-notified on each pass; the result is
             * the same as notifying once.
             */
            public void setDefaultModifierGroup(int position)
            {
                for (int i=0; i<modifierList.get(position).getOptions().size(); i++)
                {
                    modifierList.get(position).getOptions().get(i).setOptionDefault("Y");
                    modifierAdapter.notifyItemChanged(position);
                }
            }
            /**
             * Builds a custom delete confirmation with no title and themed colours. "Yes" removes
             * the group at the position captured when the menu was used, and "No" or a back press
             * just closes the dialog.
             */
            public void showDeleteDialog(int position)
            {
                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_delete);
                layoutRoot=dialog.findViewById(R.id.layout_root);
                textView1=dialog.findViewById(R.id.textView1);

                btnYes=dialog.findViewById(R.id.btnYes);
                btnNo=dialog.findViewById(R.id.btnNo);
                textView1.setText("Are you sure you want to delete this modifier?");
                layoutRoot.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                btnYes.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
                btnNo.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
                btnYes.setOnClickListener(this);
                btnNo.setOnClickListener(this);

                // These listeners replace the ones set just above, so the buttons run the handlers
                // below.
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteModifier(position);
                        dialog.cancel();
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                // Fixes the dialog's width from a dimension resource and lets its height fit the
                // content; this is set before show() so the first layout already uses it.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = (int)getResources().getDimension(R.dimen.modifier_dialog_width);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
                dialog.show();

            }

            /**
             * Removes the group locally; the server only learns of it on the next save. The
             * expanded index moves to match. For example, with row 3 expanded, deleting row 1
             * moves the expansion to row 2, deleting row 3 collapses it, and deleting row 5 leaves
             * it at 3.
             */
            public void deleteModifier(int position)
            {
                modifierList.remove(position);
                if (position == selectedItem) {
                    selectedItem = UNSELECTED;
                    selectedExpandView=-1;
                } else if (position < selectedItem) {
                    selectedItem--;
                    selectedExpandView=selectedItem;
                }
                Log.d("POSITION ", ""+position);
                modifierAdapter.notifyDataSetChanged();
                // When the last group is deleted, the name entry form opens again, as after an
                // empty load.
                if (modifierList.size() < 1) {
                    addNewModifierContainer.setVisibility(View.VISIBLE);
                    addNewModifier.setVisibility(View.GONE);
                }
            }

            /**
             * Commits the rename of this row to the model if the box is not empty; otherwise it
             * flags the box and leaves the group in edit mode.
             */
            public void saveModifier()
            {
                if (!modifierEditText.getText().toString().isEmpty())
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(modifierEditText.getWindowToken(), 0);
                    modifierEditText.setVisibility(View.GONE);
                    // The new name is written to the model and the label before the box is
                    // cleared; the reverse order would store an empty name.
                    modifierList.get(getAdapterPosition()).setModifierName(modifierEditText.getText().toString());
                    modifierName.setText(modifierEditText.getText().toString());
                    modifierEditText.setText("");
                    modifierName.setVisibility(View.VISIBLE);
                    btnSaveModifier.setVisibility(View.VISIBLE);
                    // Clearing the group's edit flag is what lets checkEdit allow another row to
                    // be renamed.
                    modifierList.get(getAdapterPosition()).setModifierEdit("N");

                }
                else{
                    modifierEditText.setError("Please enter modifier name.");
                }
            }

            /**
             * Opens the rename box filled with the current name, but only if no group is in edit
             * mode, so at most one rename is open across the whole list.
             */
            public void editModifier()
            {
                if (checkEdit()) {
                    modifierEditText.setText(modifierList.get(getAdapterPosition()).getModifierName());
                    modifierEditText.setVisibility(View.VISIBLE);
                    modifierName.setVisibility(View.GONE);
                    modifierList.get(getAdapterPosition()).setModifierEdit("Y");
                }
                else
                    AndroidUtils.showAlertDialog(getActivity(), "Please save modifier first.");
            }

            /**
             * Restores the expansion state without animation, because a recycled holder may last
             * have shown a different row. It then makes sure the option list ends with an
             * add-option row and attaches a new OptionAdapter over the group's own option list.
             */
            public void bind(ArrayList<Modifier> modifierList) {
                // Expansion is derived from selectedItem at bind time instead of being stored in
                // the holder, which keeps it right when holders are recycled.
                final boolean isSelected = getAdapterPosition() == selectedItem;
                expandButton.setSelected(isSelected);
                expandableLayout.setExpanded(isSelected, false);

                // make sure the last option row is the "add option" row
                if (modifierList.get(getAdapterPosition()).getOptions().size() < 1) {
                    Option addOption = new Option();
                    addOption.setOptionAdd("Y");
                    List<Option> newOptions =  modifierList.get(getAdapterPosition()).getOptions();
                    newOptions.add(addOption);
                    modifierList.get(getAdapterPosition()).setOptions(newOptions);
                }
                else if (modifierList.get(getAdapterPosition()).getOptions().get(modifierList.get(getAdapterPosition()).getOptions().size()-1).getOptionAdd().equals("N"))
                {
                    Option addOption = new Option();
                    addOption.setOptionAdd("Y");
                    List<Option> newOptions =  modifierList.get(getAdapterPosition()).getOptions();
                    newOptions.add(addOption);
                    modifierList.get(getAdapterPosition()).setOptions(newOptions);

                }
                // The adapter receives the same List the model holds, so options that
                // AddOptionsHolder inserts into it are part of the group at once.
                OptionAdapter optionAdapter = new OptionAdapter(getActivity(), modifierList.get(getAdapterPosition()).getOptions(), getAdapterPosition());
                modifierOptionList.setAdapter(optionAdapter);
                optionAdapter.notifyDataSetChanged();
            }

            /**
             * Toggles expansion. Any other expanded row that is on screen is collapsed first.
             * Tapping the expanded row collapses it and clears the selection; tapping a different
             * row expands it and makes it the selection. For example, with row 2 open, tapping row
             * 4 closes 2 and opens 4, and tapping row 4 again leaves none open.
             */
            @Override
            public void onClick(View view) {
                // findViewHolderForAdapterPosition returns null when the selected row is off
                // screen or nothing is selected; in that case only the index changes, and bind
                // collapses the row when it comes back.
                ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedItem);
                if (holder != null) {
                    holder.expandButton.setSelected(false);
                    holder.expandableLayout.collapse();
                    holder.btnPlus.setText("+");
                }

                int position = getAdapterPosition();
                if (position == selectedItem) {
                    selectedItem = UNSELECTED;
                    selectedExpandView=-1;
                } else {
                    selectedExpandView=getAdapterPosition();
                    btnPlus.setText("-");

                    expandButton.setSelected(true);
                    expandableLayout.expand();
                    selectedItem = position;
                }
            }

            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                Log.d("ExpandableLayout", "State: " + state);
                if (state == ExpandableLayout.State.EXPANDING) {
                    recyclerView.smoothScrollToPosition(getAdapterPosition());
                }
            }

        }
        /**
         * Sentinel for "no row expanded"; it equals the fragment's -1 default for
         * selectedExpandView.
         */
        private static final int UNSELECTED = -1;
        private RecyclerView recyclerView;
        private int selectedItem = UNSELECTED;
        ArrayList<Modifier> itemList;
        /**
         * Both arguments are kept by reference: recyclerView is used to find the previously
         * expanded holder, and itemList is the fragment's modifierList.
         */
        public ModifierAdapter(RecyclerView recyclerView, ArrayList<Modifier> itemList) {
            this.recyclerView = recyclerView;
            this.itemList = itemList;
        }

        @Override
        public ModifierAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_modifier_item, parent, false);
            return new ModifierAdapter.ViewHolder(v);
        }


        @Override
        public void onBindViewHolder(final ModifierAdapter.ViewHolder holder, final int position) {
            holder.modifierName.setText(modifierList.get(position).getModifierName());
            // The "+" / "-" marker follows selectedExpandView, which the holders keep in step with
            // selectedItem.
            if (position== selectedExpandView)
                holder.btnPlus.setText("-");
            else
                holder.btnPlus.setText("+");
            // itemList is the same object as modifierList, so bind sees the same data this method
            // read the name from.
            holder.bind(itemList);

        }

        @Override
        public int getItemCount() {
            return modifierList.size();
        }
    }
    /**
     * Adds equal padding on all four sides of each option card, with the value given to the
     * constructor.
     */
    public class SpacesOptionDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesOptionDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {

            outRect.bottom = space;
            outRect.top = space;
            outRect.left = space;
            outRect.right = space;
        }
    }

    /**
     * Holder for one real option card. It switches between a read layout (name plus price) and an
     * edit layout (two text boxes), and offers delete, edit/save and default toggling through a
     * popup. It reaches the option through modifierList, using the parent group index passed in
     * and its own adapter position.
     */
    public class OptionsHolder extends RecyclerView.ViewHolder {

        private TextView optionName;
        private EditText optionTextBox;
        private LinearLayout normalLayout, editLayout;
        private TextView optionPrice;
        private EditText optionPriceTextBox;
        /**
         * True while this card shows its edit boxes; it decides whether the popup offers "Edit" or
         * "Save".
         */
        public boolean editFlag=false;
        private LinearLayout optionItem;
        private ImageView popupOption;

        public OptionsHolder(View v, List<Option> itemList, int parentPosition, int choice) {
            super(v);
            optionName = v.findViewById(R.id.optionName);
            optionTextBox = v.findViewById(R.id.optionTextBox);
            optionPrice = v.findViewById(R.id.optionPrice);
            optionPriceTextBox = v.findViewById(R.id.optionPriceTextBox);
            normalLayout = v.findViewById(R.id.normalLayout);
            editLayout = v.findViewById(R.id.editLayout);
            optionItem = v.findViewById(R.id.optionItem);
            popupOption=itemView.findViewById(R.id.popupOption);
            // Each card starts grey; setOptionHolder changes this to the component colour for
            // default options.
            optionItem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.setting_grey));
            popupOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(getActivity(), popupOption);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.popup_option, popup.getMenu());
                    // While editing, only the "Save" action remains, so an option cannot be
                    // deleted or toggled halfway through an edit.
                    if (editFlag)
                    {
                        popup.getMenu().findItem(R.id.editOption).setTitle("Save");
                        popup.getMenu().findItem(R.id.deleteOption).setVisible(false);
                        popup.getMenu().findItem(R.id.setDefault).setVisible(false);
                    }
                    else
                        popup.getMenu().findItem(R.id.editOption).setTitle("Edit");

                    // The toggle's label describes the action: a default option offers "Set as
                    // Optional", any other option offers "Set as Default".
                    if (modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionDefault().equals("Y"))
                        popup.getMenu().findItem(R.id.setDefault).setTitle("Set as Optional");
                    else
                        popup.getMenu().findItem(R.id.setDefault).setTitle("Set as Default");

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.deleteOption:
                                    deleteOption(parentPosition);
                                    return true;
                                case R.id.editOption:
                                    if (editFlag)
                                    {
                                        editFlag=false;
                                        // The flag is cleared before saveOption runs, so if
                                        // validation fails the card keeps its edit boxes and
                                        // error, but the next menu shows "Edit" again.
                                        saveOption(parentPosition);
                                    }
                                    else
                                    {
                                        editOption(parentPosition);
                                        editFlag = true;
                                    }

                                    return true;

                                case R.id.setDefault:
                                    // Flips the option's default flag, then rebinds the parent
                                    // group row so the whole option list is rebuilt with the new
                                    // colour.
                                    if (modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).getOptionDefault().equals("Y"))
                                        modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionDefault("N");
                                    else
                                        modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionDefault("Y");
                                    modifierAdapter.notifyItemChanged(parentPosition);

                                    return true;

                                default:
                                    return true;
                            }
                        }
                    });
                    //displaying the popup
                    popup.show();

                }
            });
        }
        /**
         * Commits the edit boxes to the model when the name is non-empty and the price is
         * non-empty and passes AndroidUtils.isPrice. An empty name gets a name error; otherwise a
         * non-empty price that failed the check gets a price error. In both failure cases the card
         * stays in edit mode.
         */
        public void saveOption(int parentPosition)
        {
            if (!optionTextBox.getText().toString().isEmpty() && !optionPriceTextBox.getText().toString().isEmpty() && AndroidUtils.isPrice(optionPriceTextBox.getText().toString()))
            {
                optionTextBox.setVisibility(View.GONE);
                optionPriceTextBox.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(optionTextBox.getWindowToken(), 0);
                // A zero price hides the price label, matching setOptionHolder, which only shows
                // prices above 0. For example, "0.00" hides it and "1.5" shows "$" followed by the
                // formatted value.
                if (optionPriceTextBox.getText().toString().equals(""))
                    optionPrice.setVisibility(View.GONE);
                else if (Float.parseFloat(optionPriceTextBox.getText().toString())==0)
                    optionPrice.setVisibility(View.GONE);
                else
                    optionPrice.setVisibility(View.VISIBLE);
                modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionName(optionTextBox.getText().toString());
                optionName.setText(optionTextBox.getText().toString());
                optionTextBox.setText("");
                optionName.setVisibility(View.VISIBLE);
                // The price box is read here and at the label update before it is cleared at the
                // line after; moving the clear earlier would make Double.parseDouble fail on an
                // empty string.
                modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionPrice(Double.parseDouble(optionPriceTextBox.getText().toString()));
                optionPrice.setText("$"+ AndroidUtils.formattedNumber(optionPriceTextBox.getText().toString()));
                optionPriceTextBox.setText("");
                // Shows the save button so the changed option can be posted.
                btnSaveModifier.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                modifierList.get(parentPosition).getOptions().get(getAdapterPosition()).setOptionEdit("N");

            }
            else if (optionTextBox.getText().toString().isEmpty())
            {
                // The name check is reached only after the combined check failed, so an empty name
                // is reported first even if the price is also bad.
                optionTextBox.setError("Please enter option name.");
            }
            else if (!optionPriceTextBox.getText().toString().isEmpty())
            {
                optionPriceTextBox.setError("Please enter a valid price.");
            }


        }

        /**
         * Switches the card to its edit layout, fills the boxes from the model and marks the
         * option "Y". The price is shown as the double's string form, so 2.5 appears as "2.5" and
         * 0.0 as "0.0".
         */
        public void editOption(int parentPosition)
        {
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
         * Removes the option at this card's current position from its group, then rebinds the
         * group row so a new OptionAdapter shows the shorter list. The add row stays last, because
         * it sits after every real option.
         */
        public void deleteOption(int parentPos)
        {
            modifierList.get(parentPos).getOptions().remove(getAdapterPosition());
            modifierAdapter.notifyItemChanged(parentPos);
        }

        public void bind(Context context, List<Option> options) {
        }
    }

    /**
     * Holder for the trailing row of each option list. It starts collapsed to an "add option"
     * link; tapping the link shows name and price fields, and the add button inserts a new option
     * just before this row.
     */
    public class AddOptionsHolder extends RecyclerView.ViewHolder {

        private EditText optionName, optionPrice;
        private Button addOptionBtn;
        private ImageView addOptionPlus;
        private LinearLayout addOptionContainer,optionContainer;
        private TextView addOptionText;
        public AddOptionsHolder(View v, List<Option> itemList, int parentPosition, int choice) {
            super(v);
            addOptionContainer=v.findViewById(R.id.addOptionContainer);
            optionContainer = v.findViewById(R.id.optionContainer);
            optionName = v.findViewById(R.id.optionName);
            optionPrice = v.findViewById(R.id.optionPrice);
            addOptionBtn = v.findViewById(R.id.addOptionBtn);
            addOptionPlus=itemView.findViewById(R.id.addOptionPlus);
            addOptionText=itemView.findViewById(R.id.addOptionText);

            addOptionPlus.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
            addOptionBtn.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            addOptionText.setTextColor(Color.parseColor(pref.getComponentColor()));
            // The form starts hidden so each newly bound add row shows only the link.
            optionContainer.setVisibility(View.GONE);
            addOptionContainer.setVisibility(View.VISIBLE);

            addOptionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addOptionContainer.setVisibility(View.GONE);
                    optionContainer.setVisibility(View.VISIBLE);
                }
            });
            addOptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toVerifyOption())
                    {
                        Option newOption = new Option();
                        newOption.setOptionName(optionName.getText().toString());
                        // An empty price field is stored as 0.0, which setOptionHolder then shows
                        // with no price label.
                        if (!optionPrice.getText().toString().equals(""))
                            newOption.setOptionPrice(Double.parseDouble(optionPrice.getText().toString()));
                        else
                            newOption.setOptionPrice(0.0);
                        newOption.setOptionEdit("N");
                        newOption.setOptionAdd("N");
                        newOption.setOptionDefault("N");
                        // The new option copies its group's id; for a group created with the add
                        // button, that is the empty id set there.
                        newOption.setModifierId(modifierList.get(parentPosition).getModifierId());
                        // insert before the trailing "add option" row
                        itemList.add(itemList.size() - 1, newOption);
                        optionName.setText("");
                        optionPrice.setText("");
                        addOptionContainer.setVisibility(View.VISIBLE);
                        optionContainer.setVisibility(View.GONE);
                        // itemList is the group's own option list, so after the insert the list
                        // goes from [A, B, add] (size 3, insert at index 2) to [A, B, new, add].
                        // Rebinding the parent row rebuilds the option list from it.
                        modifierAdapter.notifyItemChanged(parentPosition);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(optionName.getWindowToken(), 0);
                    }
                }
            });
        }


        /**
         * Both checks always run, so both fields can show errors at once; focus ends on the price
         * field when both fail. An empty price is valid here and becomes 0.0 when the option is
         * added.
         */
        private boolean toVerifyOption() {
            boolean valid = true;
            if (optionName.getText().toString().isEmpty()) {
                optionName.setError("Option Name is required.");
                optionName.requestFocus();
                valid = false;
            }
            if (!optionPrice.getText().toString().isEmpty() && !AndroidUtils.isPrice(optionPrice.getText().toString())) {
                optionPrice.setError("Please enter a valid price.");
                optionPrice.requestFocus();
                valid = false;
            }
            return valid;
        }
    }

    /**
     * Adapter for one group's option list. Row types are taken from each option's optionAdd flag:
     * real options use OptionsHolder and the trailing add row uses AddOptionsHolder.
     * parentPosition is the group's index in modifierList, used by the holders to reach the same
     * options by position.
     */
    public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private Context context;
        /**
         * Fixed when bind creates the adapter; deleting or inserting groups rebinds the rows, so
         * each new adapter gets the current index.
         */
        public int parentPosition;
        private List<Option> itemList;

        public OptionAdapter(Context context, List<Option> itemList, int position) {
            this.itemList = itemList;
            this.context = context;
            this.parentPosition = position;
        }

        /**
         * viewType comes from getItemViewType: 1 uses the edit-option card layout and 2 the
         * add-option layout. Both holders get the adapter's list and parent index.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            View v;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {

                case 1:
                    v = inflater.inflate(R.layout.list_card_edit_option_item, parent, false);
                    vh = new OptionsHolder(v, itemList, parentPosition, 0);
                    break;
                case 2:
                    v = inflater.inflate(R.layout.list_card_add_option_item, parent, false);
                    vh = new AddOptionsHolder(v, itemList, parentPosition, 0);
                    break;
            }
            return vh;
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int parentPos) {
            switch (holder.getItemViewType()) {
                case 1:
                    setOptionHolder((OptionsHolder) holder, parentPos);
                    break;
                case 2:
                    setAddOptionHolder((AddOptionsHolder) holder, parentPos);
                    break;
            }
        }

        private void setOptionHolder(OptionsHolder holder, int position) {
            holder.optionName.setText(modifierList.get(parentPosition).getOptions().get(position).getOptionName());
            // Prices of 0 or less hide the price label; positive prices are shown as "$" followed
            // by AndroidUtils.formattedNumber of the double's string form.
            if (modifierList.get(parentPosition).getOptions().get(position).getOptionPrice() > 0)
            {
                holder.optionPrice.setVisibility(View.VISIBLE);
                holder.optionPrice.setText("$" + AndroidUtils.formattedNumber(modifierList.get(parentPosition).getOptions().get(position).getOptionPrice() + ""));
            }
            else
                holder.optionPrice.setVisibility(View.GONE);
            // Default options are filled with the component colour and the rest with the grey
            // setting colour, so the colour is reset every time a recycled card is bound.
            if (modifierList.get(parentPosition).getOptions().get(position).getOptionDefault().equals("Y") )
                holder.optionItem.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            else
            holder.optionItem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.setting_grey));
        }

        private void setAddOptionHolder(AddOptionsHolder holder, int position)
        {

        }


        /**
         * Only an optionAdd of exactly "N" gives a real option card; "Y", as on the add row,
         * selects the add layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (itemList.get(position).getOptionAdd().equals("N"))
                return TYPE_OPTION;
            else
                return TYPE_OPTION_ADD;
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }

    /**
     * These values match the literal case labels 1 and 2 used in OptionAdapter's switch
     * statements.
     */
    private static final int TYPE_OPTION = 1;
    private static final int TYPE_OPTION_ADD = 2;

    /**
     * Index of the expanded group row, mirroring ModifierAdapter.selectedItem; -1 means none.
     * onBindViewHolder uses it to choose "-" or "+".
     */
    int selectedExpandView=-1;

    /**
     * Returns true only when no group in modifierList has modifierEdit "Y". For example, flags [N,
     * Y, N] give false and [N, N] give true; an empty list gives true.
     */
    public boolean checkEdit()
    {
        boolean edit=true;
        for (int i=0; i < modifierList.size(); i++)
        {
            if (modifierList.get(i).getModifierEdit().equals("Y"))
                edit=false;
        }

        return edit;
    }

    /**
     * Same check for a list of options: true only if no option has optionEdit "Y", and true for an
     * empty list.
     */
    public boolean checkEditOption(List<Option> optionList)
    {
        boolean edit=true;
        for (int i=0; i < optionList.size(); i++)
        {
            if (optionList.get(i).getOptionEdit().equals("Y"))
                edit=false;
        }

        return edit;
    }

    /**
     * Adds space only above each group row, so the first row is also pushed down from the top of
     * the list.
     */
    public class ModifierSpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public ModifierSpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {


            // Left, right and bottom keep the default of 0 that RecyclerView passes in.
            outRect.top = space;

        }
    }
}
