/*
 * Robolectric tests that start the app from its launcher screen and follow where it leads in three
 * cases: no one logged in, the seeded admin logging in, and a newly registered user logging in.
 * Screens are driven through the static helpers of TestSupport, and each case follows one activity
 * to the next. Calling start() again after a login checks that the logged-in state outlasts the
 * screen that created it.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.click;
import static com.brivodor.app.TestSupport.start;
import static com.brivodor.app.TestSupport.type;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brivodor.app.Account.LoginActivity;
import com.brivodor.app.Account.UserInfoInseartActivity;
import com.brivodor.app.Account.WelcomeActivity;
import com.brivodor.app.Dashboard.DashboardActivity;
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

    @Test
    public void seededAdminLogsInAndStartReachesDashboard() throws Exception {
        // Getting Started leads to the login screen; the admin's credentials come from
        // TestSupport.admin rather than being written here.
        Activity login = click(start(), R.id.btnGetStarted);
        assertTrue(logIn(login, TestSupport.admin("mobile"), TestSupport.admin("password")) instanceof DashboardActivity);
        // A second launch after logging in goes straight to the dashboard, so the login is kept
        // beyond the login screen itself.
        assertTrue(start() instanceof DashboardActivity);
    }

    @Test
    public void newUserRegistersLogsInAndStartReachesFirstProfileForm() {
        // A fresh mobile number each run keeps registration from failing on a number already used
        // by an earlier test.
        String mobile = TestSupport.newMobile();
        Activity register = click(start(), R.id.btnSignUp);
        type(register, R.id.etName, "New Pharmacist");
        type(register, R.id.etMobileNumber, mobile);
        type(register, R.id.etPassword, "pw1234");
        type(register, R.id.etConfirmPassword, "pw1234");
        // Registration needs the agreement box ticked; it is clicked directly because the click
        // helper would also return the next activity.
        register.findViewById(R.id.checkboxAgree).performClick();
        Activity login = click(register, R.id.btnSignUp);
        assertTrue(login instanceof LoginActivity);
        // A user who has not yet filled in the profile lands on the profile form after logging in,
        // and again on every later launch.
        assertTrue(logIn(login, mobile, "pw1234") instanceof UserInfoInseartActivity);
        assertTrue(start() instanceof UserInfoInseartActivity);
    }

    /**
     * Fills mobile and password and presses Sign In, returning whatever activity the click starts.
     */
    static Activity logIn(Activity login, String mobile, String password) {
        type(login, R.id.etMobile, mobile);
        type(login, R.id.etPassword, password);
        return click(login, R.id.btnSignIn);
    }
}
