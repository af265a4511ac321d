/*
 * Drives the app's welcome screen under Robolectric against a local backend server and checks
 * where startup leads: each test must end with MainActivity being started, which waitForMain
 * confirms by taking that intent off the screen's queue. Each test first seeds SharedPreferences
 * (the first-run flag, a login token, IM credentials) and, where needed, users in the server's
 * state. It then launches the screen and either taps skip or lets the countdown run. setUp grants
 * permissions, fakes a device id and ends any IM session, so no test inherits an IM login from
 * another.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.example.fanglala.Activity.MainActivity;
import com.example.fanglala.Activity.WelcomeActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.chat.database.UserEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.State;
import backend.StubServer;
import cn.jpush.im.android.api.JMessageClient;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final StubServer server = Backend.server();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts; reading the device id through TelephonyManager
        // requires READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        JMessageClient.logout();
    }

    /**
     * Builds the screen through create, start and resume, then taps skip so the test does not wait
     * out the countdown.
     */
    private WelcomeActivity launchAndSkip() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        controller.get().findViewById(R.id.btn_skip).performClick();
        return controller.get();
    }

    private static void waitForMain(WelcomeActivity welcome) {
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity still takes it; the check fails if that first start was anything
        // but MainActivity.
        Backend.waitFor("MainActivity", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutTokenOpensMainLoggedOut() {
        // With the first-run flag already "done" the guide is not shown, and with no token stored
        // no IM login is tried.
        SharedPreferencesUtils.setParam(app, "first_time_init", "done");
        waitForMain(launchAndSkip());
        assertNull(JMessageClient.getMyInfo());
    }

    @Test
    public void tokenWithKnownImCredentialsLogsInToIm() {
        // A server-issued token plus this user's IM id and secret are stored as the device's saved
        // credentials, which startup uses to log in to IM.
        State.User user = server.state.addUser("13800000001", "secret1");
        SharedPreferencesUtils.setParam(app, "first_time_init", "done");
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        SharedPreferencesUtils.setParam(app, "device_const_data_IMID", user.imId);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMSecret", user.imSecret);

        waitForMain(launchAndSkip());

        assertEquals(user.imId, JMessageClient.getMyInfo().getUserName());
        assertNotNull(UserEntry.getUser(user.imId, JMessageClient.getMyInfo().getAppKey()));
        assertEquals(user.token, SharedPreferencesUtils.getParam(app, "token", ""));
    }

    @Test
    public void rejectedImCredentialsWipeTheStoredAccount() {
        SharedPreferencesUtils.setParam(app, "first_time_init", "done");
        // Neither the token nor the IM id is known to the server, so the IM login is refused;
        // startup must then clear the token and account, set isBindWx to "0" and leave no IM
        // session.
        SharedPreferencesUtils.setParam(app, "token", "stale-token");
        SharedPreferencesUtils.setParam(app, "device_const_data_account", "13800000002");
        SharedPreferencesUtils.setParam(app, "device_const_data_IMID", "im-unknown");
        SharedPreferencesUtils.setParam(app, "device_const_data_IMSecret", "wrong");

        waitForMain(launchAndSkip());

        assertEquals("", SharedPreferencesUtils.getParam(app, "token", ""));
        assertEquals("", SharedPreferencesUtils.getParam(app, "device_const_data_account", ""));
        assertEquals("0", SharedPreferencesUtils.getParam(app, "device_const_data_isBindWx", ""));
        assertNull(JMessageClient.getMyInfo());
    }

    @Test
    public void countdownEndingOnItsOwnLeavesNoSkipToStartAgain() {
        SharedPreferencesUtils.setParam(app, "first_time_init", "done");
        // No skip tap here, so only the countdown can start MainActivity; afterwards skip must be
        // disabled so a late tap cannot start it a second time.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForMain(welcome);
        assertFalse(welcome.findViewById(R.id.btn_skip).isEnabled());
    }

    @Test
    public void splashPictureArrivingAfterTheGuideLeftIsHarmless() {
        // Makes the screen request a splash picture; the field is static, so it stays set for
        // later tests in the same process.
        ConstUtils.showWelcomePic = true;
        // the stand-in answers only once the lock is free, so the picture comes after the screen is gone
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);
        synchronized (server.state) {
            controller.setup();
            ((ViewPager) controller.get().findViewById(R.id.vp_container)).setCurrentItem(2);
            controller.get().findViewById(R.id.guide_go_button).performClick();
            waitForMain(controller.get());
            controller.pause().stop().destroy();
        }
        // Waits a full second of wall-clock time so the late picture reply has come back, then
        // checks that the destroyed screen's splash view never got a drawable.
        long end = System.currentTimeMillis() + 1000;
        Backend.waitFor("the late picture", () -> System.currentTimeMillis() > end);
        assertNull(((ImageView) controller.get().findViewById(R.id.img_splash)).getDrawable());
    }

    @Test
    public void guideShowsOnTheFirstRunOnly() {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // No first-run flag is set in this test, so the guide shows; the tests move to its last
        // page, index 2, before tapping go.
        ViewPager guide = first.findViewById(R.id.vp_container);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(3, guide.getAdapter().getCount());
        guide.setCurrentItem(2);
        first.findViewById(R.id.guide_go_button).performClick();
        waitForMain(first);
        assertEquals("done", SharedPreferencesUtils.getParam(app, "first_time_init", ""));

        // A second launch reads the flag the first one stored, so the guide stays hidden.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.vp_container).getVisibility());
    }
}
