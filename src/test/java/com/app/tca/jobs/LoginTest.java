/*
 * Robolectric tests that drive the login and forgot-password screens through Host and check both
 * what the screens show and what Backend holds afterwards. Each test types into fields by view id,
 * clicks, and waits for the dialog that replaces the progress text. It reads that dialog's message
 * through PinTest.message. The login test then compares what the app stored in MyPreference with
 * the backend's record of the user.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.ForgotPasswordActivity;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.helpers.MyPreference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Logging in, and a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void seed() {
        // Runs before each test, so the outbox count and token list checked below start from the
        // same backend state.
        Backend.reset();
    }

    @Test
    public void aMerchantLogsInAfterAWrongPassword() throws Exception {
        Host host = Host.launch();
        host.type(R.id.user_username, "grill.owner");
        host.type(R.id.user_password, "grill9999");
        host.click(R.id.btn_login);
        // The progress dialog's text contains "Logging in"; the wait ends once a dialog with other
        // text is showing, or fails after 20000 ms naming the login error.
        host.waitUntil(() -> host.dialogText() != null && !host.dialogText().contains("Logging in"), 20000, "the login error");
        assertEquals("Invalid username or password.", PinTest.message(host));
        // A refused login must leave the app on LoginActivity.
        host.top(LoginActivity.class);
        // Dismissing the error closes it before the retry, so a later dialog lookup cannot find
        // it.
        host.dialog().dismiss();

        // Only the password is retyped; the username field still holds "grill.owner" from the
        // first attempt.
        host.type(R.id.user_password, "grill1234");
        host.click(R.id.btn_login);
        host.top(MainActivity.class);
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        assertEquals("Robin Grill", pref.getUserName());
        assertEquals("W", pref.getPaymentGateway());
        assertEquals("TCA0000102", pref.getPaymentGatewayID());
        // The app must keep the last token in the backend user's list, which is the one issued by
        // the successful login.
        JSONArray tokens = Backend.user("grill.owner").getJSONArray("tokens");
        assertEquals(tokens.getString(tokens.length() - 1), pref.getUserToken());
    }

    @Test
    public void aForgottenPasswordGetsTheBackendsAnswer() throws Exception {
        Host host = Host.launch();
        // The same id names the link on the login screen and the submit button on
        // ForgotPasswordActivity.
        host.click(R.id.btn_forgot);
        host.top(ForgotPasswordActivity.class);

        host.type(R.id.user_username, "nobody");
        host.click(R.id.btn_forgot);
        host.waitUntil(() -> host.dialogText() != null && !host.dialogText().contains("Submitting"), 20000, "the backend's answer");
        assertEquals("No account was found for this username.", PinTest.message(host));
        host.dialog().dismiss();
        // After the one dismiss, no shown dialog may still be open; a second copy of the refusal
        // would fail here.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("the refusal is shown once", d.isShowing());
        }

        host.type(R.id.user_username, "cafe.clerk");
        host.click(R.id.btn_forgot);
        host.waitUntil(() -> host.dialogText() != null && !host.dialogText().contains("Submitting"), 20000, "the backend's answer");
        assertEquals("Password reset instructions have been sent to clerk@cafe.example.", PinTest.message(host));
        // A successful request clears the username field.
        assertEquals("", host.text(R.id.user_username));
        JSONArray outbox = Backend.state().getJSONArray("outbox");
        // Exactly one mail: the refusal for "nobody" must not have added one.
        assertEquals(1, outbox.length());
        assertEquals("clerk@cafe.example", outbox.getJSONObject(0).getString("to"));
    }
}
