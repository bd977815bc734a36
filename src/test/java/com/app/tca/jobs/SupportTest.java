/*
 * Drives the Support and Privacy screens from the side menu. One test checks the contact and
 * merchant details shown, then the refusal to upload an empty log file. Another waits for the
 * app's own log for a gateway W merchant, uploads it and compares the backend's copy with the
 * local file. The last opens the privacy and terms pages, checks the URL each WebView was given
 * and fetches that URL to check its heading.
 */
package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.PrivacyActivity;
import com.app.tca.activities.PrivacySettingsActivity;
import com.app.tca.activities.SupportActivity;
import com.app.tca.webservices.TcaAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The support screen and its log upload, and the privacy and terms pages, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @Test
    public void supportDetailsAndLogUpload() throws Exception {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        host.menu(R.id.drawerSupport);
        host.top(SupportActivity.class);
        assertEquals("+1 555 010 0100", host.text(R.id.user_phone));
        assertEquals("support@reseller.example", host.text(R.id.user_email));
        // The four details are joined with spaces into one assertion, so a failure shows all of
        // them at once.
        assertEquals("Corner Cafe 880000000101 cafe.owner 5.2", host.text(R.id.merchant_name) + " "
                + host.text(R.id.merchant_number) + " " + host.text(R.id.app_user) + " " + host.text(R.id.app_version));

        // The screen uploads TakeCharge/log/log-<MID>.txt of the external storage; gateway M's
        // reader writes none, so the test puts an empty one there.
        File log = new File(Environment.getExternalStorageDirectory(), "TakeCharge/log/log-880000000101.txt");
        // mkdirs creates the log folders, and writing an empty byte array leaves a zero-length
        // file, for which the screen reports that no log was sent.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[0]);
        host.click(R.id.btn_helpcenter);
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("No log file was sent."), 20000, "the refusal");
        host.choose("OK");
    }

    /** Gateway W: the card SDK's log lines, kept by the app while it runs, are what Support uploads. */
    @Test
    public void theLogTheAppWritesIsUploaded() throws Exception {
        Host host = Host.signIn("grill.owner", "grill1234");
        File log = new File(Environment.getExternalStorageDirectory(), "TakeCharge/log/log-880000000102.txt");
        // The log file is named after this merchant's number; the wait ends once the app has
        // written anything into it.
        host.waitUntil(() -> log.length() > 0, 20000, "the SDK's log");
        host.menu(R.id.drawerSupport);
        host.top(SupportActivity.class);
        host.click(R.id.btn_helpcenter);
        host.waitUntil(() -> String.valueOf(host.dialogText()).contains("Logs uploaded successfully."), 20000, "the upload");
        // The backend records each upload in its state; the first entry is the one just made.
        JSONObject upload = Backend.state().getJSONArray("uploads").getJSONObject(0);
        assertEquals("logs", upload.getString("kind"));
        assertTrue(upload.getString("file").endsWith("log-880000000102.txt"));
        String sent = new String(Files.readAllBytes(new File("target/backend-data/uploads/logs", upload.getString("file")).toPath()), StandardCharsets.UTF_8);
        // The local log may keep growing after the upload, so the check is that it starts with
        // what was sent, not that the two are equal.
        assertTrue(sent, !sent.isEmpty() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith(sent));
    }

    /**
     * Reads the whole body of the URL as UTF-8; try-with-resources closes the stream even if the
     * read throws.
     */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void privacyPolicyAndTerms() throws Exception {
        Host host = Host.signIn("grill.owner", "grill1234");
        host.menu(R.id.drawerPrivacy);
        host.top(PrivacySettingsActivity.class);
        host.click(R.id.btn_privacy);
        host.top(PrivacyActivity.class);
        assertEquals("Privacy Policy", host.text(R.id.actionBarLogo));
        // Robolectric's shadow records the URL the WebView was asked to load instead of rendering
        // it.
        String url = shadowOf((WebView) host.view(R.id.webView)).getLastLoadedUrl();
        assertEquals(TcaAPI.privacypolicy, url);
        assertTrue(page(url).contains("<h1>Privacy Policy</h1>"));

        host.back();
        host.click(R.id.btn_terms);
        host.top(PrivacyActivity.class);
        assertEquals("Terms of Service", host.text(R.id.actionBarLogo));
        url = shadowOf((WebView) host.view(R.id.webView)).getLastLoadedUrl();
        assertEquals(TcaAPI.tos, url);
        assertTrue(page(url).contains("<h1>Terms of Service</h1>"));
    }
}
