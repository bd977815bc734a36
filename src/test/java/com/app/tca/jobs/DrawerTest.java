/*
 * Opens the main screen's side menu through the toolbar icon and checks each menu row against the
 * screen it starts. It also checks that one merchant's menu hides the card-reader row, and that
 * logout clears the stored user and stops the device service. Every open or close of the drawer is
 * followed by waitForMenu. That helper draws a frame on each check until the static
 * MainActivity.drawer reports the wanted state, so each step starts with the menu either fully
 * open or fully shut.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.view.GravityCompat;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.InventoryActivity;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.NewBatchActivity;
import com.app.tca.activities.PrivacySettingsActivity;
import com.app.tca.activities.ReaderSettingsActivity;
import com.app.tca.activities.SettingsActivity;
import com.app.tca.activities.SupportActivity;
import com.app.tca.activities.TransactionsActivity;
import com.app.tca.services.DeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's side menu. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @Test
    public void theMenuOpensEachScreenItLists() {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        Activity main = host.top(MainActivity.class);
        // rows and screens are parallel arrays: rows[i] must open screens[i], so an entry added to
        // one needs its match at the same index in the other.
        int[] rows = {R.id.drawerTransactions, R.id.drawerBatches, R.id.drawerInventory, R.id.drawerSettings,
                R.id.drawerReaders, R.id.drawerSupport, R.id.drawerPrivacy};
        Class<?>[] screens = {TransactionsActivity.class, NewBatchActivity.class, InventoryActivity.class,
                SettingsActivity.class, ReaderSettingsActivity.class, SupportActivity.class, PrivacySettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            openMenu(host);
            host.click(rows[i]);
            host.top(screens[i].asSubclass(Activity.class));
            host.back();
            // Back must return to the very MainActivity instance kept before the loop, not a newly
            // created one.
            assertEquals(main, host.top(MainActivity.class));
            // Waits for the drawer to be shut, so the next pass's openMenu starts from a closed
            // menu.
            waitForMenu(host, false);
        }
        openMenu(host);
        // The sale row opens no new screen: the drawer closes and the same MainActivity stays on
        // top.
        host.click(R.id.drawerSale);
        waitForMenu(host, false);
        assertEquals(main, host.top());
    }

    @Test
    public void thePaxMerchantsMenuHasNoCardReaders() {
        Host host = Host.signIn("market.owner", "market1234");
        host.top(MainActivity.class);
        openMenu(host);
        // The card-reader row must be GONE, which is stricter than merely hidden, since it then
        // takes no space in the menu.
        assertEquals(View.GONE, host.view(R.id.drawerReaders).getVisibility());
        assertEquals("Parkside Market", host.text(R.id.merchantName));
        assertEquals("Jordan Market", host.text(R.id.userName));
    }

    @Test
    public void theOwnerLogsOutFromTheMenu() {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        host.top(MainActivity.class);
        openMenu(host);
        host.click(R.id.drawerLogout);
        host.top(LoginActivity.class);
        // After logout the stored user id is "-1" and the token is empty.
        assertEquals("-1", PinTest.pref().getUserId());
        assertEquals("", PinTest.pref().getUserToken());
        assertNull(host.service(DeviceService.class));
        // A relaunch must also land on the login screen, so the logout outlives the running
        // activities.
        assertEquals("LoginActivity", host.relaunch().topName());
    }

    /** Taps the menu icon at the start of the toolbar. */
    private static void openMenu(Host host) {
        ViewGroup toolbar = (ViewGroup) host.view(R.id.toolbar);
        View icon = null;
        // Keeps the last ImageButton child of the toolbar; if there is none, icon stays null and
        // the assertion below fails with its message.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                icon = toolbar.getChildAt(i);
            }
        }
        // performClick returns false when the view has no click listener, so the assertion also
        // fails if tapping the icon does nothing.
        assertTrue("the toolbar has a menu icon", icon != null && icon.performClick());
        waitForMenu(host, true);
    }

    private static void waitForMenu(Host host, boolean open) {
        host.waitUntil(() -> {
            // Drawing a frame on each check lets the drawer's slide move forward while waiting;
            // 5000 is the limit handed to waitUntil.
            host.drawFrame();
            return MainActivity.drawer.isDrawerOpen(GravityCompat.START) == open;
        }, 5000, open ? "the menu to open" : "the menu to close");
    }
}
