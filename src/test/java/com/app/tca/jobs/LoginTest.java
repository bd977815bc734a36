package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;

import com.app.tca.Backend;
import com.app.tca.Host;
import com.app.tca.R;
import com.app.tca.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void seed() {
        Backend.reset();
    }

    @Test
    public void aMerchantLogsIn() {
        Host host = Host.launch();
        host.type(R.id.user_username, "cafe.owner");
        host.type(R.id.user_password, "cafe1234");
        host.click(R.id.btn_login);
        host.top(MainActivity.class);
    }
}
