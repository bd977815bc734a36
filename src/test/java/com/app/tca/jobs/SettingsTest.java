package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.SettingsActivity;
import com.app.tca.activities.TipSettingsActivity;
import com.app.tca.helpers.MyPreference;
import com.suke.widget.SwitchButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The merchant's settings screens, reached from the side menu: each loads from and saves to the backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    /** Signs in as the café owner and opens one row of the settings menu. */
    private static Host open(int row) {
        Host host = Host.signIn("cafe.owner", "cafe1234");
        host.menu(R.id.drawerSettings);
        host.top(SettingsActivity.class);
        host.click(row);
        return host;
    }

    /** Waits until the screen has loaded its settings from the backend and shows them. */
    private static void loaded(Host host) {
        host.waitUntil(() -> host.view(R.id.body).getVisibility() == View.VISIBLE, 20000, "the settings to load");
    }

    private static boolean on(Host host, int toggle) {
        return ((SwitchButton) host.view(toggle)).isChecked();
    }

    private static JSONObject saved() {
        return Backend.user("cafe.owner").optJSONObject("settings");
    }

    /** Logs out from the side menu and in again. */
    private static void relogin(Host host) {
        host.back();
        host.menu(R.id.drawerLogout);
        host.logIn("cafe.owner", "cafe1234");
    }

    @Test
    public void tips() {
        Host host = open(R.id.btn_tips);
        host.top(TipSettingsActivity.class);
        loaded(host);
        assertFalse(on(host, R.id.tipSignToggle));
        host.tap(R.id.tipSignToggle);
        host.click(R.id.tipValueLayout1);
        host.type(R.id.tipValue1, "12.5");
        host.click(R.id.tipValueLayout3);
        host.type(R.id.tipValue3, "1..5");
        assertEquals("0.0", host.text(R.id.tipValue3));
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("Y", saved().optString("user_tip_on_sign_enabled"));
        assertEquals("12.5", saved().optString("user_custom_tip1"));
        assertEquals("0.0", saved().optString("user_custom_tip3"));

        host.click(R.id.btn_tips);
        host.top(TipSettingsActivity.class);
        loaded(host);
        assertTrue(on(host, R.id.tipSignToggle));
        assertEquals("12.5", host.text(R.id.tipValue1));
        host.tap(R.id.tipToggle);
        assertEquals(View.GONE, host.view(R.id.settingContainer).getVisibility());
        host.back();
        host.top(SettingsActivity.class);
        assertEquals("N", saved().optString("user_tip_enabled"));

        relogin(host);
        assertFalse(new MyPreference(RuntimeEnvironment.getApplication()).getTipEnabled());
        host.menu(R.id.drawerSettings);
        host.click(R.id.btn_tips);
        host.top(TipSettingsActivity.class);
        loaded(host);
        assertFalse(on(host, R.id.tipToggle));
        assertEquals("12.5", host.text(R.id.tipValue1));
    }
}
