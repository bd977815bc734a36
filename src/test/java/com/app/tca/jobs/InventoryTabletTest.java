/*
 * Runs the product add, edit and delete job under a large landscape configuration. There the
 * product form is the fragment tagged "AddProductFragment" inside InventoryActivity, not a
 * separate activity. form waits for that fragment and finds a view in it, and tap clicks a view
 * and then settles the host. Rows, dialogs, alerts, the picture picker and the backend lookups all
 * come from InventoryTest's package helpers, so both tests drive the same screens in the same way.
 */
package com.app.tca.jobs;

import static com.app.tca.jobs.InventoryTest.clickRow;
import static com.app.tca.jobs.InventoryTest.dialogWith;
import static com.app.tca.jobs.InventoryTest.ok;
import static com.app.tca.jobs.InventoryTest.openInventory;
import static com.app.tca.jobs.InventoryTest.pickAndCrop;
import static com.app.tca.jobs.InventoryTest.product;
import static com.app.tca.jobs.InventoryTest.row;
import static com.app.tca.jobs.InventoryTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.ShadowContentResolverSource;
import com.app.tca.activities.InventoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a tablet the product form is a dialog over the inventory. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = ShadowContentResolverSource.class)
public class InventoryTabletTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    /** A view of the product form that shows as a dialog. */
    static <T extends View> T form(Host host, int id) {
        // Every call waits for the fragment and then looks it up by tag again, so callers always
        // get a view of the fragment that is current at that moment; requireView throws if the
        // fragment has no view yet.
        host.waitUntil(() -> ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("AddProductFragment") != null,
                20000, "the product form");
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("AddProductFragment").requireView().findViewById(id);
    }

    static void tap(Host host, View v) {
        // The settle after the click lets whatever the click queued run before the next step reads
        // the form.
        v.performClick();
        host.settle();
    }

    @Test
    public void addEditAndDeleteAProductOnATablet() throws Exception {
        Host host = openInventory("cafe.owner", "cafe1234");
        RecyclerView grid = (RecyclerView) host.view(R.id.itemRecyclerView);
        // Position 0 is the add tile ("+"), so this opens an empty form.
        clickRow(host, grid, 0, 0);
        // Three spinner entries mean the categories have loaded; index 2 is chosen only after this
        // wait.
        host.waitUntil(() -> ((Spinner) form(host, R.id.productCategory)).getCount() == 3, 20000, "the categories");
        tap(host, form(host, R.id.addImageContainer));
        pickAndCrop(host, Color.BLUE);
        // Once cropping is done, InventoryActivity is back on top with the form fragment still
        // inside it.
        host.top(InventoryActivity.class);
        assertTrue(form(host, R.id.productImageContainer).isShown());
        ((Spinner) form(host, R.id.productCategory)).setSelection(2);
        ((EditText) form(host, R.id.productPrice)).setText("2.40");
        // This first save has no name, so the form stays open with an error on the name box.
        tap(host, form(host, R.id.btn_save_product));
        assertEquals("Please enter product name.", String.valueOf(((EditText) form(host, R.id.productName)).getError()));
        ((EditText) form(host, R.id.productName)).setText("Scone");
        tap(host, form(host, R.id.btn_save_product));
        ok(host, "Product created successfully.");
        host.waitUntil(() -> tiles(host).contains("Scone"), 20000, "the new product");
        // The price is kept as the string typed; product looks the row up by merchant id "101" and
        // product name.
        assertEquals("2.40", product("101", "Scone").getString("product_price"));
        assertNotEquals("", product("101", "Scone").getString("product_image"));

        // The new product's place in the grid is not fixed, so its row is found by the name's
        // index in tiles.
        clickRow(host, grid, tiles(host).indexOf("Scone"), 0);
        host.waitUntil(() -> ((EditText) form(host, R.id.productName)).getText().toString().equals("Scone")
                && ((ImageView) form(host, R.id.productImage)).getDrawable() != null, 20000, "the product's details and picture");
        ((EditText) form(host, R.id.productPrice)).setText("2.60");
        tap(host, form(host, R.id.btn_save_product));
        ok(host, "Product updated successfully.");
        // Waiting for no dialog makes sure the form has closed before the grid is read.
        host.waitUntil(() -> tiles(host).contains("Scone") && host.dialog() == null, 20000, "the products again");
        assertEquals("2.60", product("101", "Scone").getString("product_price"));

        // A long press on the row comes first, then the host settles before the row's delete
        // button is clicked.
        row(host, grid, tiles(host).indexOf("Scone")).itemView.performLongClick();
        host.settle();
        clickRow(host, grid, tiles(host).indexOf("Scone"), R.id.deleteBtn);
        Dialog confirm = dialogWith(host, R.id.deleteLabel);
        assertEquals("Are you sure you want to delete Scone?", ((TextView) confirm.findViewById(R.id.deleteLabel)).getText().toString());
        // Answering No must keep the product and close the confirmation, whose fragment tag is
        // then gone.
        tap(host, confirm.findViewById(R.id.btnNo));
        host.waitUntil(() -> tiles(host).contains("Scone") && host.dialog() == null, 20000, "the products again");
        assertNull(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("fragment_delete_product"));
        clickRow(host, grid, tiles(host).indexOf("Scone"), R.id.deleteBtn);
        tap(host, dialogWith(host, R.id.deleteLabel).findViewById(R.id.btnYes));
        // Four tiles are the add tile and the three seeded products, so only the new product was
        // removed.
        host.waitUntil(() -> !tiles(host).contains("Scone") && tiles(host).size() == 4, 20000, "the product gone");
        assertNull(product("101", "Scone"));
    }
}
