/*
 * Checks the welcome view that SecondaryScreenService puts on a second display. The test sets the
 * build's manufacturer and model, adds a display, signs in, and waits for the service's static
 * merchantName view to be attached to a window. It then rings a cash sale through to the summary
 * and sees that view detached. Going back brings a welcome view up again, and logging out leaves
 * the welcome with an empty merchant name. The service's static merchantWelcome and merchantName
 * fields are the shared state that every assertion reads, and they are read afresh after each
 * wait.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.SummaryActivity;
import com.app.tca.services.SecondaryScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;

/** The welcome screen that a PAX E800 shows its customers on its second display. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    /**
     * True only for a non-null view that is still attached; a view the static field still points
     * to after it was taken off screen counts as not shown.
     */
    private static boolean shown(TextView view) {
        return view != null && view.isAttachedToWindow();
    }

    @Test
    public void welcomeOnTheCustomerDisplay() {
        // The build fields are set before sign-in, so they are already in place when the main
        // screen starts.
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("E800");
        // The qualifier string sets the added display's size; the id it returns is compared below
        // with the display that the welcome view sits on.
        int customerDisplay = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        Host host = Host.signIn("market.owner", "market1234");
        host.top(MainActivity.class);
        host.waitUntil(() -> shown(SecondaryScreenService.merchantName), 10000, "the welcome screen");
        // The welcome text and the merchant name are joined with a space, so one assertion covers
        // both views.
        assertEquals("WELCOME TO Parkside Market", SecondaryScreenService.merchantWelcome.getText() + " " + SecondaryScreenService.merchantName.getText());
        assertEquals(customerDisplay, SecondaryScreenService.merchantName.getDisplay().getDisplayId());

        // Checkout takes the welcome screen away; back on the sale screen it shows again.
        host.keyIn("250");
        SaleScreenTest.tab(host, "K");
        host.click(R.id.btn_checkout);
        SaleScreenTest.cashKeys(host, "500");
        // Keeps the view shown before checkout, because the static field may point to another view
        // by the time the test looks again.
        TextView before = SecondaryScreenService.merchantName;
        host.click(R.id.btn_ccheckout);
        host.top(SummaryActivity.class);
        assertFalse(shown(before));
        host.back();
        host.top(MainActivity.class);
        // Polls the field again rather than the saved view: the welcome that comes back need not
        // be the same object as before.
        host.waitUntil(() -> shown(SecondaryScreenService.merchantName), 10000, "the welcome screen again");

        // Logged out, the customer sees a plain welcome.
        host.menu(R.id.drawerLogout);
        host.waitUntil(() -> "LoginActivity".equals(host.topName()), 10000, "the login screen");
        // The "|" separator makes an empty name visible: "WELCOME|" means the merchant-name text
        // is empty after logout.
        assertEquals("WELCOME|", SecondaryScreenService.merchantWelcome.getText() + "|" + SecondaryScreenService.merchantName.getText());
    }
}
