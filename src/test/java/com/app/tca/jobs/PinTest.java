/*
 * Tests of the PIN lock for cafe.clerk, whose first login asks for a new PIN to be typed twice,
 * and of cafe.owner, who has no lock. clerkWithPin brings the clerk to the main screen with a PIN
 * set; most tests then relaunch the app or send it to the background and back to meet PinActivity.
 * The pref, entry and message helpers read stored preferences, the PIN field and the current
 * dialog's message. LoginTest also uses message.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.PinActivity;
import com.app.tca.activities.PrivacyActivity;
import com.app.tca.activities.PrivacySettingsActivity;
import com.app.tca.activities.SetPinActivity;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.devliving.passcodeview.PasscodeView;

/** The PIN lock of a clerk (cafe.clerk, PIN on). */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    @Before
    public void seed() {
        // Runs before each test, so cafe.clerk starts with no PIN.
        Backend.reset();
    }

    @Test
    public void aClerkCreatesAPinAtFirstLogin() throws Exception {
        Host host = Host.signIn("cafe.clerk", "clerk1234");
        host.top(SetPinActivity.class);
        host.keyIn("1234");
        assertEquals("Confirm your PIN", host.text(R.id.pin_label));
        host.keyIn("4321");
        host.waitUntil(() -> host.dialog() != null, 5000, "the mismatch alert");
        // The first PIN is kept while the confirmation is cleared.
        assertEquals("PIN does not match. Try again !!", message(host));
        host.dialog().dismiss();
        assertEquals("", entry(host));
        // A mismatch stores nothing on the backend.
        assertEquals("", Backend.user("cafe.clerk").getString("user_pin"));

        // Only the confirmation is typed again; "1234" from the first entry still stands.
        host.keyIn("1234");
        host.top(MainActivity.class);
        assertEquals("1234", Backend.user("cafe.clerk").getString("user_pin"));
        assertEquals("1234", pref().getUserPin());
        assertEquals(Backend.user("cafe.clerk").getString("user_id"), pref().getUserId());
    }

    @Test
    public void aPinStartingWithZeroIsKeptAsTyped() throws Exception {
        // The PIN must be kept as a string, since as an integer "0123" would lose its leading zero
        // and become 123.
        Host host = clerkWithPin("0123");
        assertEquals("0123", Backend.user("cafe.clerk").getString("user_pin"));
        host = host.relaunch();
        host.keyIn("0123");
        host.top(MainActivity.class);
    }

    @Test
    public void theRightPinUnlocksAndAWrongOneIsRefused() {
        Host host = clerkWithPin("2580").relaunch();
        host.top(PinActivity.class);
        // Back does not get past the lock screen.
        host.back();
        host.keyIn("2581");
        host.top(PinActivity.class);
        // A wrong PIN keeps the lock screen and clears the entry.
        assertEquals("", entry(host));
        host.keyIn("2580");
        host.top(MainActivity.class);
    }

    @Test
    public void theClerkLogsOutFromThePinScreen() {
        Host host = clerkWithPin("2580").relaunch();
        host.top(PinActivity.class);
        host.click(R.id.btn_logout);
        host.top(LoginActivity.class);
        // Logging out resets the stored user id to "-1" and the token to "", and stops
        // DeviceService.
        assertEquals("-1", pref().getUserId());
        assertEquals("", pref().getUserToken());
        assertNull(host.service(DeviceService.class));
        // After logout, a fresh launch starts at the login screen.
        assertEquals("LoginActivity", host.relaunch().topName());
    }

    @Test
    public void comingBackFromTheBackgroundAsksForThePin() {
        Host host = clerkWithPin("2580");
        Activity main = host.top(MainActivity.class);
        host.toBackground();
        host.toForeground();
        host.top(PinActivity.class);
        host.keyIn("2580");
        // assertSame checks that the unlocked app resumes the same MainActivity instance rather
        // than a new one.
        assertSame(main, host.top(MainActivity.class));
    }

    @Test
    public void aScreenOpenedWithExtrasIsLockedToo() {
        Host host = clerkWithPin("2580");
        host.menu(R.id.drawerPrivacy);
        host.top(PrivacySettingsActivity.class);
        host.click(R.id.btn_terms);
        Activity terms = host.top(PrivacyActivity.class);
        host.toBackground();
        host.toForeground();
        host.top(PinActivity.class);
        host.keyIn("2580");
        // The unlocked app returns to the same PrivacyActivity instance.
        assertSame(terms, host.top(PrivacyActivity.class));
    }

    @Test
    public void withoutThePinLockComingBackShowsTheSameScreen() {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        Activity main = host.top(MainActivity.class);
        host.toBackground();
        host.toForeground();
        // With no PIN set, the top activity is the same MainActivity and no lock screen comes
        // between.
        assertSame(main, host.top());
    }

    /** cafe.clerk logs in and sets the PIN at the first login; returns on the main screen. */
    static Host clerkWithPin(String pin) {
        Host host = Host.signIn("cafe.clerk", "clerk1234");
        host.top(SetPinActivity.class);
        // The first entry sets the PIN and the second confirms it.
        host.keyIn(pin);
        host.keyIn(pin);
        host.top(MainActivity.class);
        return host;
    }

    static MyPreference pref() {
        // A new MyPreference on each call, reading the application's stored values.
        return new MyPreference(RuntimeEnvironment.getApplication());
    }

    private static String entry(Host host) {
        // Reads what has been keyed so far into the PasscodeView at tv_pin1.
        return ((PasscodeView) host.view(R.id.tv_pin1)).getText().toString();
    }

    static String message(Host host) {
        // android.R.id.message is the framework id of an AlertDialog's message text.
        return ((android.widget.TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
