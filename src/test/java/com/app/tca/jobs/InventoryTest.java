/*
 * Drives a signed-in merchant's inventory screens on a phone and checks both what is shown and
 * what Backend.state() holds afterwards. The UI helpers open the inventory, reach RecyclerView
 * rows by adapter position, read row texts, find shown dialogs and alerts, feed the picture picker
 * and drag rows. The backend helpers scan one JSON table for a merchant's rows. Each test starts
 * from Backend.reset(), and most steps go through host.waitUntil before reading lists or alerts.
 * InventoryTabletTest reuses the package-level helpers.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.ShadowContentResolverSource;
import com.app.tca.activities.AddProductActivity;
import com.app.tca.activities.InventoryActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.ManageCategoryActivity;
import com.app.tca.activities.ManageModifierGroupActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The inventory jobs on a phone (browse, products, categories, modifier groups). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowContentResolverSource.class)
public class InventoryTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    // ---- what the merchant sees and touches

    static Host openInventory(String user, String password) {
        Host host = Host.signIn(user, password);
        host.top(MainActivity.class);
        host.menu(R.id.drawerInventory);
        host.top(InventoryActivity.class);
        // Returns only once at least one tile is listed and no dialog is showing, so callers start
        // with the product list loaded.
        host.waitUntil(() -> !tiles(host).isEmpty() && host.dialog() == null, 20000, "the products");
        return host;
    }

    static RecyclerView.ViewHolder row(Host host, RecyclerView rv, int position) {
        // RecyclerView keeps view holders only for rows that are laid out; an off-screen position
        // gives null, so the list is scrolled there and the host settled first. A position past
        // the end still yields null.
        if (rv.findViewHolderForAdapterPosition(position) == null) {
            rv.scrollToPosition(position);
            host.settle();
        }
        return rv.findViewHolderForAdapterPosition(position);
    }

    static void clickRow(Host host, RecyclerView rv, int position, int viewId) {
        View item = row(host, rv, position).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        host.settle();
    }

    /** The texts of a view on each row of a list, in order. */
    static List<String> texts(Host host, RecyclerView rv, int viewId) {
        List<String> out = new ArrayList<>();
        // Walks every adapter position and lets row scroll as needed, so lists longer than the
        // screen are read in full.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView t = row(host, rv, i).itemView.findViewById(viewId);
            // A row without the view is recorded as "+". In the product grid that is the add tile,
            // so a grid with three products reads as four entries with "+" first.
            out.add(t == null ? "+" : t.getText().toString());
        }
        return out;
    }

    /** The product grid's tiles: "+" is the add tile. */
    static List<String> tiles(Host host) {
        return texts(host, (RecyclerView) host.view(R.id.itemRecyclerView), R.id.productName);
    }

    /** The showing dialog that holds this view. */
    static Dialog dialogWith(Host host, int viewId) {
        // Fails through waitUntil if no showing dialog holds the view within 20000; otherwise it
        // returns the first match in the order Robolectric recorded them.
        host.waitUntil(() -> find(viewId) != null, 20000, "a dialog with " + viewId);
        return find(viewId);
    }

    private static Dialog find(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs lists every dialog shown since the test began, dismissed ones
            // included, so isShowing filters them out.
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the alert with this message and presses its OK. */
    static void ok(Host host, String message) {
        host.waitUntil(() -> alert(message) != null, 20000, "the message " + message);
        // Presses the positive button and settles, so the alert's handler has run before the
        // caller goes on.
        alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialog instances match, and only on the exact text of the standard message
            // view; a dialog with other text or other views is skipped.
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView m = d.findViewById(android.R.id.message);
                if (m != null && m.getText().toString().equals(message)) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    /** Presses the keyboard's action key on a text box. */
    static void pressAction(Host host, EditText box) {
        // IME_MASK_ACTION keeps only the action bits of the box's imeOptions, so the box's
        // editor-action listener gets the same action id a keyboard would send.
        box.onEditorAction(box.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        host.settle();
    }

    /** An image the gallery holds, as the picker hands it over: a content Uri. */
    static Uri galleryImage(int color) {
        // An 800 by 600 bitmap of one colour, encoded as PNG; PNG is lossless, so the quality of
        // 100 has no effect.
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        // The colour in hex makes each colour's Uri distinct; Color.RED, for instance, ends the
        // path in "image%3Affff0000".
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + Integer.toHexString(color));
        // The supplier makes a new ByteArrayInputStream each time, so the image can be opened more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        return uri;
    }

    /** In the crop screen that the image tile opened: picks a picture in the picker, then Done. */
    static void pickAndCrop(Host host, int color) {
        host.top(CropImageActivity.class);
        // Answers the picker that the crop screen started with RESULT_OK and the image's Uri, and
        // then presses "Done" in the crop screen's menu.
        host.answerExternal(Activity.RESULT_OK, new Intent().setData(galleryImage(color)));
        host.clickMenu("Done");
    }

    /**
     * Long-presses a row and drags it just past another's middle, as ItemTouchHelper expects. The
     * row must not be dragged beyond the list's first or last row: there ItemTouchHelper scrolls on
     * every frame while the finger is held, and Robolectric's frames come without time passing.
     */
    static void drag(Host host, RecyclerView rv, int from, int to) {
        View item = row(host, rv, from).itemView;
        View over = row(host, rv, to).itemView;
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        // The drop point lies 5 pixels past the other row's middle, in the direction of travel.
        // With that row's top at 100 and height 80 the middle is 140, so dragging down aims at 145
        // and dragging up at 135.
        float target = over.getTop() + over.getHeight() / 2f + (to > from ? 5 : -5);
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout, plus 50 ms, starts the drag before any move arrives;
        // a move sent sooner would count as a scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Ten moves 50 ms apart, each a tenth of the way. From a y of 40 to a target of 145, each
        // step covers 10.5 pixels.
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (target - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The finger lifts at the target, and the 300 pause lets the list finish moving the row
        // before it is read.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target, 0));
        host.pause(300);
    }

    // ---- what the backend holds

    static JSONObject product(String merchant, String name) throws Exception {
        // Backend.state() keeps each table as a JSON object keyed by id. The lookup returns the
        // first product whose merchant and name both match, in the object's key order, or null if
        // none does.
        JSONObject all = Backend.state().getJSONObject("products");
        for (String k : iterable(all.keys())) {
            JSONObject p = all.getJSONObject(k);
            // String.valueOf lets merchant_id match whether it is stored as a number or as a
            // string.
            if (String.valueOf(p.get("merchant_id")).equals(merchant) && p.getString("product_name").equals(name)) {
                return p;
            }
        }
        return null;
    }

    static List<JSONObject> rows(String table, String merchant) throws Exception {
        // getJSONObject throws if the table is absent, so a misspelled table name fails the test
        // rather than returning an empty list.
        JSONObject all = Backend.state().getJSONObject(table);
        List<JSONObject> out = new ArrayList<>();
        for (String k : iterable(all.keys())) {
            if (String.valueOf(all.getJSONObject(k).get("merchant_id")).equals(merchant)) {
                out.add(all.getJSONObject(k));
            }
        }
        return out;
    }

    static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
        // The lambda hands back the same iterator on every call, so the Iterable serves a single
        // for-each loop only.
        return () -> it;
    }

    // ---- the jobs

    @Test
    public void browseAndSearchTheProducts() {
        Host host = openInventory("cafe.owner", "cafe1234");
        // The seeded cafe has three products after the add tile, and its category strip shows
        // "All" plus the first three letters of each category in capitals.
        assertEquals(Arrays.asList("+", "Coffee", "Tea", "Bagel"), tiles(host));
        RecyclerView strip = (RecyclerView) host.view(R.id.category_items);
        assertEquals(Arrays.asList("All", "DRI", "FOO"), texts(host, strip, R.id.menuItem));

        // Clicking the third strip entry filters the grid to that category, and clicking the same
        // entry again brings back every product.
        clickRow(host, strip, 2, R.id.menuItem);
        host.waitUntil(() -> tiles(host).equals(Arrays.asList("+", "Bagel")), 20000, "Food's products");
        clickRow(host, strip, 2, R.id.menuItem);
        host.waitUntil(() -> tiles(host).size() == 4, 20000, "all products again");

        host.clickMenu("Search");
        EditText search = (EditText) host.view(R.id.searchText);
        // "ea" matches only Tea; the search result has no add tile, since the expected list holds
        // "Tea" alone.
        host.type(R.id.searchText, "ea");
        pressAction(host, search);
        host.waitUntil(() -> tiles(host).equals(Arrays.asList("Tea")), 20000, "the products found");

        host.type(R.id.searchText, "pizza");
        pressAction(host, search);
        // With no match the empty message shows and the grid has no rows at all, not even the add
        // tile.
        host.waitUntil(() -> host.view(R.id.emptyMessage).isShown(), 20000, "nothing found");
        assertEquals("No inventories found.", host.text(R.id.emptyMessage));
        assertEquals(0, tiles(host).size());

        // Clearing the box restores all four tiles without pressing the action key.
        host.type(R.id.searchText, "");
        host.waitUntil(() -> tiles(host).size() == 4, 20000, "all products after the search is cleared");
    }

    @Test
    public void addEditAndDeleteAProductOnAPhone() throws Exception {
        Host host = openInventory("cafe.owner", "cafe1234");
        clickRow(host, (RecyclerView) host.view(R.id.itemRecyclerView), 0, 0);
        host.top(AddProductActivity.class);
        // The spinner is filled after loading; index 2 can be chosen only once it holds 3 entries.
        host.waitUntil(() -> ((Spinner) host.view(R.id.productCategory)).getCount() == 3, 20000, "the categories");
        host.click(R.id.addImageContainer);
        pickAndCrop(host, Color.RED);
        host.top(AddProductActivity.class);
        assertTrue(host.view(R.id.productImageContainer).isShown());
        host.type(R.id.productName, "Muffin");
        host.type(R.id.productPrice, "2.75");
        // Saving with a name, price and picture but no category is refused with an alert, and the
        // form stays open.
        host.click(R.id.btn_save_product);
        ok(host, "Please select category first.");
        ((Spinner) host.view(R.id.productCategory)).setSelection(2);
        host.click(R.id.btn_save_product);
        ok(host, "Product created successfully.");
        host.top(InventoryActivity.class);
        host.waitUntil(() -> tiles(host).contains("Muffin"), 20000, "the new product");
        JSONObject muffin = product("101", "Muffin");
        assertEquals("2.75", muffin.getString("product_price"));
        // Spinner index 2 is stored as category_id 2, and the edit form later shows it as "Food".
        assertEquals(2, muffin.getInt("category_id"));
        String image = muffin.getString("product_image");
        // The stored image path ends in ".jpg" even though the picker supplied a PNG.
        assertTrue(image, image.endsWith(".jpg"));

        clickRow(host, (RecyclerView) host.view(R.id.itemRecyclerView), tiles(host).indexOf("Muffin"), 0);
        host.top(AddProductActivity.class);
        host.waitUntil(() -> host.text(R.id.productName).equals("Muffin")
                && ((ImageView) host.view(R.id.productImage)).getDrawable() != null, 20000, "the product's details and picture");
        assertEquals("Food", ((Spinner) host.view(R.id.productCategory)).getSelectedItem());
        host.type(R.id.productName, "Blueberry Muffin");
        host.type(R.id.productPrice, "3.10");
        host.click(R.id.btn_save_product);
        ok(host, "Product updated successfully.");
        host.top(InventoryActivity.class);
        host.waitUntil(() -> tiles(host).contains("Blueberry Muffin"), 20000, "the renamed product");
        muffin = product("101", "Blueberry Muffin");
        assertEquals("3.10", muffin.getString("product_price"));
        // Editing without picking a new picture leaves the stored image set.
        assertNotEquals("", muffin.getString("product_image"));

        clickRow(host, (RecyclerView) host.view(R.id.itemRecyclerView), tiles(host).indexOf("Blueberry Muffin"), 0);
        host.top(AddProductActivity.class);
        host.waitUntil(() -> host.text(R.id.productName).equals("Blueberry Muffin"), 20000, "the product's details");
        // Deleting from the form needs no confirmation here; the grid returns to its seeded state.
        host.click(R.id.btn_delete_product);
        host.top(InventoryActivity.class);
        host.waitUntil(() -> tiles(host).equals(Arrays.asList("+", "Coffee", "Tea", "Bagel")), 20000, "the product gone");
        assertEquals(null, product("101", "Blueberry Muffin"));
    }

    @Test
    public void manageCategories() throws Exception {
        Host host = openInventory("cafe.owner", "cafe1234");
        host.click(R.id.btn_manage_category);
        // The manage button opens a dialog, and that dialog's category button leads to
        // ManageCategoryActivity.
        dialogWith(host, R.id.btnManageCategory).findViewById(R.id.btnManageCategory).performClick();
        host.top(ManageCategoryActivity.class);
        RecyclerView list = (RecyclerView) host.view(R.id.category_items);
        host.waitUntil(() -> list.getAdapter().getItemCount() == 2, 20000, "the categories");

        host.click(R.id.addNewCategory);
        host.click(R.id.addCategory);
        EditText name = host.view(R.id.addNewCategoryContainer).findViewById(R.id.categoryName);
        // Adding with an empty name is refused with an error on the name box, and nothing is
        // added.
        assertEquals("Category Name is required.", String.valueOf(name.getError()));
        name.setText("Snacks");
        host.click(R.id.addCategory);
        // A new category is appended at the end of the list.
        host.waitUntil(() -> texts(host, list, R.id.categoryName).equals(Arrays.asList("Drinks", "Food", "Snacks")), 20000, "the new category");

        // Edit mode, new text in the row's text box, then save: this renames the second row
        // ("Food") to "Bakery".
        clickRow(host, list, 1, R.id.categoryEdit);
        ((EditText) row(host, list, 1).itemView.findViewById(R.id.categoryTextBox)).setText("Bakery");
        clickRow(host, list, 1, R.id.categorySave);
        host.waitUntil(() -> texts(host, list, R.id.categoryName).get(1).equals("Bakery"), 20000, "the renamed category");

        // Dragging row 0 onto row 1 swaps them in the list only; nothing is stored until the order
        // is saved below.
        drag(host, list, 0, 1);
        assertEquals(Arrays.asList("Bakery", "Drinks", "Snacks"), texts(host, list, R.id.categoryName));

        // Deletes the third row, "Snacks", once the confirmation is answered Yes.
        clickRow(host, list, 2, R.id.categoryDelete);
        Dialog confirm = dialogWith(host, R.id.btnYes);
        assertEquals("Are you sure you want to delete this category?", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
        confirm.findViewById(R.id.btnYes).performClick();
        host.waitUntil(() -> list.getAdapter().getItemCount() == 2, 20000, "the category gone");
        // Saving writes the new order; the strip then shows the categories in that order.
        host.click(R.id.btn_save_category);
        ok(host, "Category order saved successfully.");
        host.top(InventoryActivity.class);
        RecyclerView strip = (RecyclerView) host.view(R.id.category_items);
        host.waitUntil(() -> texts(host, strip, R.id.menuItem).equals(Arrays.asList("All", "BAK", "DRI")), 20000, "the categories in their new order");
        List<JSONObject> cats = rows("categories", "101");
        assertEquals(2, cats.size());
        for (JSONObject c : cats) {
            // Bakery must have order 1 and Drinks order 2, matching the list after the drag.
            assertEquals(c.getString("category_name").equals("Bakery") ? 1 : 2, c.getInt("category_order"));
        }
    }

    @Test
    public void manageModifierGroupsAndGiveAProductItsModifiers() throws Exception {
        Host host = openInventory("cafe.owner", "cafe1234");
        host.click(R.id.btn_manage_category);
        dialogWith(host, R.id.btnManageModifierGroup).findViewById(R.id.btnManageModifierGroup).performClick();
        host.top(ManageModifierGroupActivity.class);
        RecyclerView groups = (RecyclerView) host.view(R.id.modifier_items);
        // The seeded cafe has one modifier group, "Milk".
        host.waitUntil(() -> groups.getAdapter().getItemCount() == 1, 20000, "the modifier groups");

        host.click(R.id.addNewModifier);
        host.click(R.id.addModifier);
        EditText name = host.view(R.id.addNewModifierContainer).findViewById(R.id.modifierName);
        assertEquals("Modifier Name is required.", String.valueOf(name.getError()));
        name.setText("Syrup");
        host.click(R.id.addModifier);
        // A new group shows at once, with no wait, appended after the seeded one.
        assertEquals(Arrays.asList("Milk", "Syrup"), texts(host, groups, R.id.modifierName));
        clickRow(host, groups, 1, R.id.expand_button);
        // Two options go in, the second with an empty price; only the first option's price is
        // checked later.
        addOption(host, groups, 1, "Vanilla", "0.50");
        addOption(host, groups, 1, "Caramel", "");
        host.click(R.id.btn_save_modifier);
        ok(host, "Modifiers Groups saved successfully.");
        // Waits for the save's dialog to close, with both groups still listed.
        host.waitUntil(() -> host.dialog() == null && groups.getAdapter().getItemCount() == 2, 20000, "the groups again");
        String syrupId = null;
        // Keeps Syrup's id so the product's modifier can later be shown to point at this saved
        // group.
        for (JSONObject g : rows("modifier_groups", "101")) {
            if (g.getString("modifier_name").equals("Syrup")) {
                syrupId = g.getString("modifier_id");
                JSONArray options = g.getJSONArray("options");
                assertEquals("Vanilla", options.getJSONObject(0).getString("modifier_option_name"));
                assertEquals(0.5, options.getJSONObject(0).getDouble("modifier_option_price"), 0.001);
                assertEquals("Caramel", options.getJSONObject(1).getString("modifier_option_name"));
            }
        }
        // Exactly two groups are stored for the merchant: the seeded one and Syrup.
        assertEquals(2, rows("modifier_groups", "101").size());

        host.back();
        host.top(InventoryActivity.class);
        host.waitUntil(() -> host.dialog() == null, 20000, "the products");
        clickRow(host, (RecyclerView) host.view(R.id.itemRecyclerView), tiles(host).indexOf("Tea"), 0);
        host.top(AddProductActivity.class);
        host.waitUntil(() -> host.text(R.id.productName).equals("Tea"), 20000, "the product's details");
        host.click(R.id.modifierGroup);
        Dialog picker = dialogWith(host, R.id.btnLoadModifier);
        Spinner choice = picker.findViewById(R.id.modifierGroup);
        // Three entries mean the saved groups have loaded; index 2 is then expected to be Syrup,
        // as the assertion after loading shows.
        host.waitUntil(() -> choice.getCount() == 3, 20000, "the saved groups");
        picker.findViewById(R.id.btnLoadModifier).performClick();
        // Loading with no group chosen is refused with an alert.
        ok(host, "Please select modifier group.");
        choice.setSelection(2);
        picker.findViewById(R.id.btnLoadModifier).performClick();
        host.settle();
        RecyclerView modifiers = (RecyclerView) host.view(R.id.modifierRecyclerView);
        assertEquals(Arrays.asList("Syrup"), texts(host, modifiers, R.id.modifierName));

        // Adds a modifier named "Lemon" to this product only; it is not yet a saved group.
        host.click(R.id.addModifierContainer);
        ((EditText) host.view(R.id.modifierContainer).findViewById(R.id.modifierName)).setText("Lemon");
        host.click(R.id.addModifierBtn);
        clickRow(host, modifiers, 1, R.id.popupModifier);
        // The row's popup action saves Lemon as a new group, which is why three groups are stored
        // at the end.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.saveGroup, 0);
        ok(host, "Modifiers Group saved successfully.");
        clickRow(host, modifiers, 1, R.id.expand_button);
        // The option "Slice" is added to the Lemon row.
        addOption(host, modifiers, 1, "Slice", "0.25");
        host.click(R.id.btn_save_product);
        ok(host, "Product updated successfully.");
        host.top(InventoryActivity.class);
        JSONArray teaModifiers = product("101", "Tea").getJSONArray("modifiers");
        // Tea ends with two modifiers: Syrup, linked to the saved group with both of its options,
        // and Lemon with its one priced option.
        assertEquals(2, teaModifiers.length());
        assertEquals("Syrup", teaModifiers.getJSONObject(0).getString("modifier_name"));
        assertEquals(syrupId, teaModifiers.getJSONObject(0).getString("modifier_group_id"));
        assertEquals(2, teaModifiers.getJSONObject(0).getJSONArray("options").length());
        JSONObject lemon = teaModifiers.getJSONObject(1);
        assertEquals("Lemon", lemon.getString("modifier_name"));
        assertEquals("Slice", lemon.getJSONArray("options").getJSONObject(0).getString("modifier_option_name"));
        assertEquals(0.25, lemon.getJSONArray("options").getJSONObject(0).getDouble("modifier_option_price"), 0.001);
        assertEquals(3, rows("modifier_groups", "101").size());
    }

    /** In a modifier row's options: the add row, then name, price and ADD. */
    static void addOption(Host host, RecyclerView modifiers, int position, String name, String price) {
        RecyclerView options = row(host, modifiers, position).itemView.findViewById(R.id.modifierOptionList);
        // The last row of a modifier's option list is the add row; its option name, price and
        // add-button views are all found inside it.
        int last = options.getAdapter().getItemCount() - 1;
        View add = row(host, options, last).itemView;
        add.findViewById(R.id.addOptionContainer).performClick();
        ((EditText) add.findViewById(R.id.optionName)).setText(name);
        ((EditText) add.findViewById(R.id.optionPrice)).setText(price);
        add.findViewById(R.id.addOptionBtn).performClick();
        // Settling after ADD lets the option list update before the next call reads it again.
        host.settle();
    }
}
