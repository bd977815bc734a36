package com.app.tca.jobs;

import static org.junit.Assert.assertEquals;

import com.app.tca.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11, job 1: where the launcher sends the user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void aNewUserIsSentToLogin() {
        assertEquals("LoginActivity", Host.launch().topName());
    }
}
