package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;

import com.app.tca.Backend;
import com.app.tca.Host;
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
        Host.signIn("cafe.owner", "cafe1234").top(MainActivity.class);
    }
}
