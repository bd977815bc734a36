/*
 * Checks which screen the launcher opens. It opens LoginActivity with no session, MainActivity for
 * a signed-in user without the PIN lock, and PinActivity for one with it. Each screen is compared
 * by its class name through topName.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.SetPinActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the launcher sends the user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @Test
    public void aNewUserIsSentToLogin() {
        assertEquals("LoginActivity", Host.launch().topName());
    }

    @Test
    public void aSignedInUserWithoutThePinLockGoesToMain() {
        Host owner = Host.signIn("cafe.owner", "cafe1234");
        owner.top(MainActivity.class);
        assertEquals("MainActivity", owner.relaunch().topName());
    }

    @Test
    public void aSignedInUserWithThePinLockGoesToThePinScreen() {
        // cafe.clerk's sign-in leads straight to SetPinActivity, so a PIN is entered and confirmed
        // before relaunching.
        Host clerk = Host.signIn("cafe.clerk", "clerk1234");
        clerk.top(SetPinActivity.class);
        clerk.keyIn("2580");
        clerk.keyIn("2580");
        clerk.top(MainActivity.class);
        assertEquals("PinActivity", clerk.relaunch().topName());
    }
}
