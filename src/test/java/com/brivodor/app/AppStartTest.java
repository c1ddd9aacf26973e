package com.brivodor.app;

import static org.junit.Assert.assertTrue;

import com.brivodor.app.Account.WelcomeActivity;
import com.brivodor.app.OthersActivity.SplasScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void loggedOutStartReachesWelcome() {
        SplasScreenActivity splash = Robolectric.buildActivity(SplasScreenActivity.class).setup().get();
        assertTrue(TestSupport.next(splash) instanceof WelcomeActivity);
    }
}
