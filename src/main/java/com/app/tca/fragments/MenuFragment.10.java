package com.app.tca.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.app.tca.R;
import com.app.tca.activities.ProductDetailsActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the category bar, the product grid and the cart list, and updates the shared cart when
 * products are tapped or edited.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {

    private ArrayList<Category> categoryList;
    private ArrayList<Inventory> itemList;
    /**
     * Static, so one cart is shared by every instance of this fragment and outlives any single
     * one.
     */
    public static ArrayList<Inventory> cartList;

    /**
     * -1 means no category is selected.
     */
    private int lastSelectedPosition = -1;

    private ItemAdapter itemAdapter;
    private OrderItemAdapter orderItemAdapter;
    private CategoryAdapter categoryAdapter;

    RSAIFragment rsaiFragment;
    FragmentManager rsaiFragmentManager;
    AppCompatActivity currentActivity;

    MyPreference pref;
    Context context;

    String from = "";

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
            // Pass products always go through the pass dialog, on tablets and phones alike.
            if(itemList.get(getAdapterPosition()).isProductAsPass()) {
                rsaiFragmentManager = currentActivity.getSupportFragmentManager();
                rsaiFragment = new RSAIFragment();
                Bundle bundle = new Bundle();
                Log.d("ID", itemList.get(getAdapterPosition()).getInventoryID());
                bundle.putString("product_id", itemList.get(getAdapterPosition()).getInventoryID());
                bundle.putString("product_price", itemList.get(getAdapterPosition()).getInventoryPrice());
                rsaiFragment.setArguments(bundle);
                // The target fragment is set so the pass dialog can deliver its result back to
                // this fragment.
                rsaiFragment.setTargetFragment(MenuFragment.this, 0);

                rsaiFragment.show(rsaiFragmentManager, "RSAIFragment");
            } else {
                if (AndroidUtils.isTablet(context)) {
                    // Items without modifiers go straight into the cart. Items with modifiers open
                    // the detail dialog on tablets or the detail screen on phones.
                    if (itemList.get(getAdapterPosition()).getModifierCount() == 0) {
                        // An index above -1 means an equal line is already in the cart and only
                        // its quantity grows; otherwise a new line starts at quantity 1.
                        int index = AndroidUtils.compareItemWithCart(itemList.get(getAdapterPosition()));

                        if (index > -1) {
                            Log.d("MATCH", "ITEM MATCH");
                            cartList.get(index).setResumedProduct(false);
                            cartList.get(index).setInventoryQuantity(cartList.get(index).getInventoryQuantity() + 1);
                        } else {
                            Log.d("MATCH", "ITEM NOT MATCH");
                            // This is the same Inventory object held in the menu list, so setting
                            // its quantity also changes that menu entry.
                            Inventory inventory = itemList.get(getAdapterPosition());
                            inventory.setInventoryQuantity(1);
                            inventory.setResumedProduct(false);
                            cartList.add(inventory);
                        }

                        AndroidUtils.showToast(currentActivity, "Item added in cart.");

                        onActivityResult();
                    } else {
                        Log.d("ID", itemList.get(getAdapterPosition()).getInventoryID());
                        // An empty mode opens the dialog to add a new item by product id. Edit
                        // uses "E" with a cart position.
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

                        // Request code 1 is shared by the add and edit screens.
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemHolders> {

        private List<Inventory> itemList;
        private Context context;

        public ItemAdapter(Context context, List<Inventory> itemList){
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public MenuFragment.ItemHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the root's layout_ attributes from XML aren't
            // applied. The category rows pass the parent instead.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_menu_item, null);
            MenuFragment.ItemHolders rcv = new MenuFragment.ItemHolders(view);
            return rcv;
        }

        @Override
        public void onBindViewHolder(MenuFragment.ItemHolders holders, int position) {
            holders.productName.setText(itemList.get(position).getInventoryName());

            // getInventoryImage must not be null. An empty string shows the colored placeholder
            // instead of a loaded image.
            if(!itemList.get(position).getInventoryImage().equals("")) {
                holders.productImage.setVisibility(View.VISIBLE);
                holders.placeHolder.setVisibility(View.GONE);

                Glide.with(context).load(TcaAPI.productImageBaseUrl + itemList.get(position).getInventoryImage()).into(holders.productImage);

            } else {
                // parseColor throws IllegalArgumentException if the stored component color isn't a
                // format Color accepts.
                holders.placeHolder.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
                holders.productImage.setVisibility(View.GONE);
                holders.placeHolder.setVisibility(View.VISIBLE);

                if(itemList.get(position).isProductAsPass()) {
                    // Pass products without an image show the fixed label "KSF" in place of their
                    // name.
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
                    // The shown products are cleared first, so the previous category's items
                    // disappear while the new ones load.
                    itemList.clear();
                    itemAdapter.notifyDataSetChanged();

                    // Tapping the already selected category clears the selection and loads with an
                    // empty category id.
                    if (lastSelectedPosition == getAdapterPosition()) {
                        lastSelectedPosition = -1;
                        loadProducts("");
                    } else {
                        lastSelectedPosition = getAdapterPosition();
                        loadProducts(categoryList.get(getAdapterPosition()).getCategoryID());
                    }

                    // A full refresh is needed so the previously selected row redraws unchecked as
                    // well as the new one.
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

        /**
         * Rows read names from categoryList while getItemCount uses the list passed in, so both
         * must hold the same categories.
         */
        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            // The radio circle is removed, so selection shows only through the swapped text and
            // background colors.
            holder.selectionState.setButtonDrawable(null);
            holder.selectionState.setChecked(lastSelectedPosition == position);

            if (lastSelectedPosition == position) {
                holder.selectionState.setTextColor(ContextCompat.getColor(currentActivity, R.color.white));
                holder.selectionState.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
            } else {
                holder.selectionState.setTextColor(Color.parseColor(pref.getComponentColor()));
                holder.selectionState.setBackgroundColor(ContextCompat.getColor(currentActivity, R.color.white));
            }

            // Names over nine characters are cut to their first ten. For example, "BREAKFASTS!"
            // (11 characters) becomes "BREAKFASTS".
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

            // The delete icon is tinted with the configured component color.
            btnDelete.setColorFilter(Color.parseColor(pref.getComponentColor()), PorterDuff.Mode.SRC_ATOP);
            // A long press removes the whole line whatever its quantity.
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

            // A single tap lowers the quantity by one and removes the line only when the quantity
            // is 1.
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

                           // Cart totals and tax are recomputed after every removal or decrement.
                           calculateCartAmount();
                           calculateTaxAndNCA();
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                }
            });

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   if(AndroidUtils.isTablet(context)) {
                       // In edit mode the dialog gets the cart position as a string instead of a
                       // product id.
                       showItemDialog("E", String.valueOf(getAdapterPosition()));
                   } else {
                       Intent intent = new Intent(currentActivity, ProductDetailsActivity.class);
                       // Phones open the detail screen on the existing cart line by position, with
                       // mode "E".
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

        /**
         * Rows read from the static cartList while getItemCount uses the list passed in, so both
         * must hold the same items.
         */
        @Override
        public void onBindViewHolder(OrderItemHolders holders, int position) {
            LayoutInflater inflater;
            holders.cartProductName.setText(cartList.get(position).getInventoryName());
            // The line total is the unit total times quantity. For example, 4.50 × 3 = 13.50.
            double price = cartList.get(position).getProductTotalPrice() * cartList.get(position).getInventoryQuantity();

            // Quantity is shown only above 1, so a single item has no "x1".
            if(cartList.get(position).getInventoryQuantity() > 1) {
                holders.cartProductQuantity.setText( "x" + cartList.get(position).getInventoryQuantity());
            }else {
                holders.cartProductQuantity.setText("");
            }

            // Edit is offered only for lines that aren't resumed and that have modifiers.
            // INVISIBLE keeps the row layout stable.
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

            // Holders are recycled, so modifier rows from an earlier binding are cleared before
            // new ones are added.
            holders.orderModifierContainer.removeAllViews();

            for (int ctr = 0; ctr < cartList.get(position).getModifiers().size(); ctr++) {
                inflater = LayoutInflater.from(holders.orderModifierContainer.getContext());
                View modifierView = inflater.inflate(R.layout.list_order_item_modifiers, holders.orderModifierContainer, false);

                TextView modifierList = (TextView) modifierView.findViewById(R.id.modifierList);

                String options = "";
                boolean hasDefaultOptions = false;
                int ctr2 = 0;

                for(int ctrx = 0; ctrx < cartList.get(position).getModifiers().get(ctr).getOptions().size(); ctrx++) {
                    // Selected options are listed by name, with their price only when above zero;
                    // options that are on by default but deselected are listed as "No <name>". For
                    // example, "Size: Large ($1.00), No Onion".
                    if(cartList.get(position).getModifiers().get(ctr).getOptions().get(ctrx).getOptionSelected().equals("Y")) {
                        // ctr2 counts options already written, so only the second and later
                        // entries get a leading comma.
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

                // A modifier row is added only if at least one option was selected or removed from
                // its default, so untouched modifiers show nothing.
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

    /**
     * Adds a gap only on the left of each category chip.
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
        }
    }

    /**
     * Adds the same gap on all four sides, so adjacent items end up 2 × space apart. For example,
     * space 8 gives 16 between neighbors.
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
}
