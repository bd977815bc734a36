/*
 * Drives the reader settings screen through Robolectric to search for, connect and disconnect a
 * card reader under two signed-in accounts. It checks the rows of the reader list and the reader
 * type kept in MyPreference. Each test reaches the screen through readers(), taps the add action,
 * answers the dialogs that follow and polls rows() until the list shows the connected reader. The
 * first test declines the location request before granting the permission through shadowOf, while
 * the second grants it before signing in.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.ReaderSettingsActivity;
import com.app.tca.helpers.MyPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing the card reader (the BBPOS stand-in) from the reader screen of the side menu. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    @Before
    public void seed() {
        // Runs before every test through JUnit's @Before, so each test begins from the backend
        // state reset() gives.
        Backend.reset();
    }

    /**
     * Signs in, opens the drawer's readers entry and expects ReaderSettingsActivity on top before
     * handing the same Host back for further steps.
     */
    private static Host readers(String user, String password) {
        Host host = Host.signIn(user, password);
        host.menu(R.id.drawerReaders);
        host.top(ReaderSettingsActivity.class);
        return host;
    }

    /**
     * Joins each laid-out row as "heading total;", so one connected reader reads "WISEPAD-0119
     * Battery: 87%;" and an empty list reads "". It walks child views, not adapter items, so only
     * rows already laid out count; the 200 ms pause comes first so the list can update before it
     * is read.
     */
    private static String rows(Host host) {
        RecyclerView list = (RecyclerView) host.view(R.id.reader_recycler_view);
        host.pause(200);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.headingDateTime)).getText()).append(' ')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.headingTotal)).getText()).append(';');
        }
        return b.toString();
    }

    /**
     * Grants the permission on Robolectric's shadow of the application; until it is granted, the
     * add action raises the permission dialog instead of searching.
     */
    private static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void gatewayMFindsAndConnectsTheReader() {
        Host host = readers("cafe.owner", "cafe1234");
        host.option(R.id.action_add);
        // Without the location permission, the first tap on add only asks for it; answering "No"
        // leaves it ungranted, and the grant then comes from allowLocation().
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Please allow location permission to the app."), 5000, "the permission request");
        host.choose("No");
        allowLocation();

        host.option(R.id.action_add);
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Bluetooth devices"), 20000, "the readers found");
        // The device picked from the search dialog; this account's list row then shows the same
        // name.
        host.choose("WISEPAD-0119");
        host.waitUntil(() -> rows(host).equals("WISEPAD-0119 Battery: 87%;"), 20000, "the reader connected");
        // Connecting stores reader type "B"; disconnecting clears it to "", as the end of this
        // test checks.
        assertEquals("B", new MyPreference(RuntimeEnvironment.getApplication()).getReaderType());

        host.option(R.id.action_add);
        // A second add while a reader is connected is refused instead of starting a new search.
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Device is already connected. Please disconnect other devices."), 5000, "the refusal");
        host.choose("OK");

        ((RecyclerView) host.view(R.id.reader_recycler_view)).getChildAt(0).performClick();
        // Tapping the row and answering YES disconnects; this test reads the list at once, while
        // the other test polls until it is empty.
        host.choose("YES");
        assertEquals("", rows(host));
        assertEquals("", new MyPreference(RuntimeEnvironment.getApplication()).getReaderType());
    }

    @Test
    public void gatewayWFindsAndConnectsTheReader() {
        allowLocation();
        Host host = readers("grill.owner", "grill1234");
        host.option(R.id.action_add);
        // This account first asks for the kind of connection, and Bluetooth leads to the same
        // device search.
        host.choose("Bluetooth");
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Bluetooth devices"), 20000, "the readers found");
        host.choose("WISEPAD-0119");
        // For the same device picked, this account's row shows a different heading than the first
        // test's, "WPC2190119".
        host.waitUntil(() -> rows(host).equals("WPC2190119 Battery: 87%;"), 20000, "the reader connected");
        // Neither the search's spinner nor the connection's is left over the screen.
        assertEquals(null, host.dialogText());
        assertEquals("B", new MyPreference(RuntimeEnvironment.getApplication()).getReaderType());

        ((RecyclerView) host.view(R.id.reader_recycler_view)).getChildAt(0).performClick();
        host.choose("YES");
        // Waits up to 10000 ms for rows() to come back empty before checking that the stored
        // reader type was cleared.
        host.waitUntil(() -> rows(host).isEmpty(), 10000, "the reader disconnected");
        assertEquals("", new MyPreference(RuntimeEnvironment.getApplication()).getReaderType());
    }
}
