/*
 * Exercises MainActivity's bottom-bar tabs and the screens they open, under Robolectric with the
 * LocalActivityHost shadow and a local backend server whose tables the tests fill directly. login
 * stores a server-issued token and the user's ids in SharedPreferences, and record adds JSON rows
 * with fresh ids. open starts the main screen, taps a tab and empties the started-activity queue,
 * so later checks see only starts caused by their own clicks. Figures loaded over the network are
 * awaited with Backend.waitFor before they are asserted. Some state is static and shared across
 * tests: the phone counter, ConstUtils fields and ProgressModule's dialog, which setUp clears.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fanglala.Activity.AgentAuActivity;
import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.Activity.BalanceActivity;
import com.example.fanglala.Activity.BusinessCard.BusinessCardSelectActivity;
import com.example.fanglala.Activity.CallListActivity;
import com.example.fanglala.Activity.EventActivity;
import com.example.fanglala.Activity.InviteActivity;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Activity.MainActivity;
import com.example.fanglala.Activity.MyAuctionActivity;
import com.example.fanglala.Activity.MyAuctionDetailActivity;
import com.example.fanglala.Activity.MyBrowsingHistoryActivity;
import com.example.fanglala.Activity.MyCollectionActivity;
import com.example.fanglala.Activity.MyStarActivity;
import com.example.fanglala.Activity.PublishActivity;
import com.example.fanglala.Activity.Setting.SettingActivity;
import com.example.fanglala.Activity.UpdateAgentAuActivity;
import com.example.fanglala.Activity.UserInfoActivity;
import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.Fragment.HallFragment;
import com.example.fanglala.Fragment.HomePageFragment;
import com.example.fanglala.Fragment.HouseResourceFragment;
import com.example.fanglala.Fragment.MineFragment;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.NoPreloadViewPager;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.View.ConfirmAuctionView;
import com.example.fanglala.View.MainActivityBarView;
import com.example.fanglala.View.VersionInfoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import backend.State;
import backend.StubServer;

/** MainActivity's tabs: switching, the mine tab's figures, login gate and entries, the house-resources tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalActivityHost.class)
public class TabsTest {
    private final StubServer server = Backend.server();
    private Application app;
    /**
     * Static so phone numbers stay distinct across every test in the process: the third call to
     * login gets "13714000003", and the other users' prefixes differ from login's.
     */
    private static int phones = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the app's one progress dialog is static: a dialog left by an earlier test's screen
        ReflectionHelpers.setStaticField(ProgressModule.class, "dialog", null);
    }

    /**
     * Sets isAgent to "1" or "0"; the deviceId is built from the user id so browse records can
     * name this device (see appId in mineTabShowsTheUsersFigures).
     */
    private State.User login(boolean agent) {
        State.User u = server.state.addUser("1371400" + String.format("%04d", ++phones), "pw");
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(u));
        SharedPreferencesUtils.setParam(app, "deviceId", "dev14-" + u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_userid", u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_username", "用户" + u.id);
        SharedPreferencesUtils.setParam(app, "isAgent", agent ? "1" : "0");
        return u;
    }

    /**
     * kv holds keys and values in turn, so its length must be even; an odd length throws
     * ArrayIndexOutOfBoundsException at the last key. The row returned is the same object passed
     * to add, and the "confirmed" checks later read fields set on it.
     */
    private JSONObject record(String table, Object... kv) throws Exception {
        JSONObject r = new JSONObject().put("id", server.state.newId());
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        server.state.table(table).add(r);
        return r;
    }

    /** Starts the main screen and taps a tab of its bottom bar. */
    private MainActivity open(int tabId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        // Each getNextStartedActivity call removes one intent, so the loop runs until the queue is
        // empty.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the home tab's location permission request
        }
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A start made through the application context is queued on the application rather than
        // the activity, so an empty activity queue falls back to it; null means neither queue held
        // a start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? shadowOf(app()).getNextStartedActivity() : started;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void tappingTheBarShowsOneTabAtATime() {
        SharedPreferencesUtils.setParam(app, "token", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] bar = {R.id.main_tab_home, R.id.main_tab_hall, R.id.main_tab_house, R.id.main_tab_mine};
        Class<?>[] shown = {HomePageFragment.class, HallFragment.class, HouseResourceFragment.class, MineFragment.class};
        // Runs from mine back to home, so each tap leaves a different tab; tapping tab i must set
        // currentTabIndex to i and leave only that tab's fragment unhidden among the
        // BasicFragments.
        for (int i = bar.length - 1; i >= 0; i--) {
            main.findViewById(bar[i]).performClick();
            assertEquals(i, ConstUtils.currentTabIndex);
            assertTrue(main.findViewById(bar[i]).isSelected());
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (shown[i] != null && f instanceof BasicFragment) {
                    assertEquals(f.getClass().getSimpleName(), f.getClass() == shown[i], !f.isHidden());
                }
            }
        }
        // selectTab(3) switches without a tap and must move the selection from home, the last tab
        // tapped, to mine.
        main.selectTab(3);
        assertTrue(main.findViewById(R.id.main_tab_mine).isSelected());
        assertFalse(main.findViewById(R.id.main_tab_home).isSelected());
    }

    @Test
    public void mineTabShowsTheUsersFigures() throws Exception {
        State.User u = login(true);
        // Worked figures: money 12345.5 must show as "12,345.50", and mlb "30" is shown unchanged.
        u.profile.put("money", 12345.5).put("mlb", "30");
        State.User other = server.state.addUser("1371488" + String.format("%04d", ++phones), "pw");
        JSONObject h = house(u, "海景房");
        house(u, "江景房");
        JSONObject share = record("shares", "userId", u.id, "houseId", h.getString("id"));
        record("shareJoins", "shareId", share.getString("id"), "userId", other.id);
        record("collections", "userId", u.id, "type", "2", "itemId", share.getString("id"));
        record("follows", "userId", u.id, "agentId", other.id);
        // appId must equal the deviceId login stored, "dev14-" plus the user id, for this browse
        // to be counted.
        record("browseRecords", "appId", "dev14-" + u.id, "type", "2", "itemId", share.getString("id"));
        // The other user calls u as agent about house h, so the call list later shows the caller's
        // phone and h's houseCode8, "51000001".
        record("callCharges", "userId", other.id, "agentId", u.id, "houseId", h.getString("id"), "money", 1, "addTime", "2026-12-14 09:00:00");
        // An income of "8.00" is expected to show as "8" in redPacketIncome.
        record("transactions", "userId", u.id, "actionName", "红包收入", "changeType", "1", "changeValue", "8.00");

        MainActivity main = open(R.id.main_tab_mine);
        // Each wait watches one figure; once all three match, the remaining fields are read
        // without waiting.
        Backend.waitFor("the profile", () -> text(main, R.id.mlb).equals("30"));
        Backend.waitFor("the income", () -> text(main, R.id.redPacketIncome).equals("8"));
        // houseNum counts both houses u owns.
        Backend.waitFor("the promotion", () -> text(main, R.id.houseNum).equals("2"));
        assertEquals("用户" + u.id, text(main, R.id.account));
        assertEquals("12,345.50", text(main, R.id.money));
        assertEquals("1", text(main, R.id.shareNum));
        assertEquals("1", text(main, R.id.browseNum));
        assertEquals("1", text(main, R.id.collectionNum));
        assertEquals("1", text(main, R.id.focusNum));
        assertEquals("1", text(main, R.id.phoneCallNum));
        assertEquals("1", text(main, R.id.housePromotionNum));
        assertEquals("1", text(main, R.id.houseBrowseReadNum));
        assertTrue(main.findViewById(R.id.agentOnlyLayout).isShown());
        // Worked example: for user id "7" the stored code is "FL100007".
        assertEquals("FL" + (100000 + Integer.parseInt(u.id)),
                SharedPreferencesUtils.getParam(app, "device_const_data_registerinvitationcode", ""));

        // the call figure opens the calls
        Intent calls = clickAndGetStarted(main, R.id.phoneCallNum);
        // The list screen is built from the intent the click produced, so it gets the extras the
        // mine tab put on it.
        CallListActivity list = Robolectric.buildActivity(CallListActivity.class, calls).setup().get();
        ListView rows = list.findViewById(R.id.call_list_list);
        Backend.waitFor("the call", () -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(other.phone, ((TextView) row.findViewById(R.id.call_item_phone)).getText().toString());
        assertEquals("51000001", ((TextView) row.findViewById(R.id.call_item_code)).getText().toString());
    }

    @Test
    public void mineTabAsksALoggedOutUserToLogIn() {
        // An empty token means logged out; isAgent is emptied too, so the agent-only block stays
        // hidden.
        SharedPreferencesUtils.setParam(app, "token", "");
        SharedPreferencesUtils.setParam(app, "isAgent", "");
        MainActivity main = open(R.id.main_tab_mine);
        assertEquals("点击登录/注册", text(main, R.id.account));
        assertFalse(main.findViewById(R.id.agentOnlyLayout).isShown());
        // Each of these entries must send a logged-out user to LoginActivity with the "请先登录！"
        // toast; the account line opens login too, and the collection screen opens with no login.
        for (int id : new int[]{R.id.settingsIcon, R.id.balance1, R.id.balance2, R.id.invite, R.id.userInfo}) {
            Intent started = clickAndGetStarted(main, id);
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(LoginActivity.class.getName(), clickAndGetStarted(main, R.id.account).getComponent().getClassName());
        assertEquals(MyCollectionActivity.class.getName(), clickAndGetStarted(main, R.id.collection).getComponent().getClassName());
    }

    @Test
    public void mineTabAnExpiredTokenLogsOut() {
        // A token the server does not know, so the mine tab's requests are refused with
        // State.BAD_TOKEN.
        SharedPreferencesUtils.setParam(app, "token", "expired-token");
        SharedPreferencesUtils.setParam(app, "isAgent", "1");
        MainActivity main = open(R.id.main_tab_mine);
        // The default "x" makes the wait end only once the token is stored as "", not while it is
        // simply missing.
        Backend.waitFor("the refusal", () -> "".equals(SharedPreferencesUtils.getParam(app, "token", "x")));
        assertEquals(State.BAD_TOKEN, ShadowToast.getTextOfLatestToast());
        assertEquals("点击登录/注册", text(main, R.id.account));
        assertEquals("", SharedPreferencesUtils.getParam(app, "isAgent", "x"));
    }

    @Test
    public void mineTabEntriesOpenTheirScreens() throws Exception {
        State.User u = login(true);
        // With agentCheckStatus "2" the events entry opens EventActivity
        // (mineTabEventsNeedACertifiedAgent covers the other case); the mlb wait makes sure the
        // profile has loaded before any entry is tapped.
        u.profile.put("agentCheckStatus", "2").put("mlb", "7");
        MainActivity main = open(R.id.main_tab_mine);
        Backend.waitFor("the profile", () -> text(main, R.id.mlb).equals("7"));
        Object[][] entries = {
                {R.id.settingsIcon, SettingActivity.class}, {R.id.balance1, BalanceActivity.class},
                {R.id.balance2, BalanceActivity.class}, {R.id.agentAuth, EventActivity.class},
                {R.id.invite, InviteActivity.class}, {R.id.browsingHistory, MyBrowsingHistoryActivity.class},
                {R.id.collection, MyCollectionActivity.class}, {R.id.star, MyStarActivity.class},
                {R.id.userInfo, UserInfoActivity.class}, {R.id.agentInfo, AgentInfoActivity.class},
                {R.id.businessCard, BusinessCardSelectActivity.class}};
        for (Object[] entry : entries) {
            Intent started = clickAndGetStarted(main, (Integer) entry[0]);
            assertTrue(entry[1].toString(), started != null);
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // The agent page opens on the user's own profile: "myself" is "1" and userId is u's
            // id.
            if (entry[1] == AgentInfoActivity.class) {
                assertEquals("1", started.getStringExtra("myself"));
                assertEquals(u.id, started.getStringExtra("userId"));
            }
        }
    }

    @Test
    public void mineTabEventsNeedACertifiedAgent() throws Exception {
        // No agentCheckStatus is set, so the events entry must only show the toast and start
        // nothing.
        login(true).profile.put("mlb", "5");
        MainActivity main = open(R.id.main_tab_mine);
        Backend.waitFor("the profile", () -> text(main, R.id.mlb).equals("5"));
        main.findViewById(R.id.agentAuth).performClick();
        assertEquals("请先前往我的资料页面进行中介认证！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leavingTheMainScreenBeforeTheFiguresArriveIsHarmless() throws Exception {
        login(true);
        // apiUrl is static, so the finally block puts it back for later tests even when this one
        // fails.
        String api = ConstUtils.apiUrl;
        try {
            try (ServerSocket silent = new ServerSocket(0)) {
                // the requests wait on a server that never answers; closing it after the screen is
                // gone ends them in network errors
                ConstUtils.apiUrl = "http://127.0.0.1:" + silent.getLocalPort() + StubServer.API_PATH;
                // The socket is bound but never accepts, so requests sent to it get no reply until
                // it is closed.
                ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
                screen.get().findViewById(R.id.main_tab_mine).performClick();
                // Idling the main looper runs the work the tap queued, so the requests go out
                // before the screen is destroyed.
                shadowOf(getMainLooper()).idle();
                screen.pause().stop().destroy();
            }
            // One second of wall-clock time lets the network errors come back after the screen is
            // gone.
            long end = System.currentTimeMillis() + 1000;
            Backend.waitFor("the network errors", () -> System.currentTimeMillis() > end);
        } finally {
            ConstUtils.apiUrl = api;
        }
    }

    /** A house as doSubmitHouse keeps it (the fields the lists show), on sale. */
    private JSONObject house(State.User owner, String title) throws Exception {
        // Status "2" is the on-sale state the Javadoc names; the picture lists are empty arrays
        // rather than absent.
        return record("houses", "userId", owner.id, "status", "2", "houseTitle", title, "price", "200", "acreage", "100",
                "roomNum", "3", "hallNum", "2", "villageName", "幸福小区", "houseCode8", "51000001", "houseLabel", "近地铁",
                "agentCommission", "2", "addDate", "2026-12-01 10:00:00", "mainPics", new JSONArray(),
                "outPics", new JSONArray(), "designPics", new JSONArray(), "agentPics", new JSONArray());
    }

    @Test
    public void houseTabShowsMySharesMyHousesAndArticles() throws Exception {
        State.User u = login(true);
        JSONObject h = house(u, "房源页签里的房源");
        // A share of h whose utillTime lies far ahead, so it still counts as running when the
        // first page lists it.
        record("shares", "houseId", h.getString("id"), "userId", u.id, "shareMoney", "50", "utillTime", "2099-01-01 00:00:00");
        MainActivity main = open(R.id.main_tab_house);
        NoPreloadViewPager pager = main.findViewById(R.id.viewpager);
        // Three pages: my shares at 0, my houses at 1 (agents only) and articles at 2;
        // agent_layout, the publish button, shows only on page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.second_tab_layout).isShown());
        assertFalse(main.findViewById(R.id.agent_layout).isShown());
        // rows returns -1 until the page's list has an adapter, so the wait also covers the page
        // being laid out.
        Backend.waitFor("my share", () -> rows(main, R.id.my_share_list) == 1);

        main.findViewById(R.id.second_tab_layout).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.agent_layout).isShown());
        assertEquals(15f, ((TextView) main.findViewById(R.id.my_share_label)).getTextSize(), 0.01f);
        // row 0 is the banner, then the house
        Backend.waitFor("my house", () -> rows(main, R.id.my_housing_resources_lv) == 2);

        main.findViewById(R.id.third_tab_layout).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(main.findViewById(R.id.agent_layout).isShown());
        Backend.waitFor("the articles", () -> rows(main, R.id.article_list) > 0);
    }

    /** The rows of a list on a page of the house tab; -1 while the page isn't laid out. */
    private static int rows(MainActivity main, int listId) {
        android.view.ViewGroup pager = main.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // each page is an activity's decor view, a root the activity's own findViewById starts at
            ListView list = pager.getChildAt(i).findViewById(listId);
            if (list != null && list.getAdapter() != null) {
                // Header and footer views are left out of the count, while a banner that is an
                // ordinary row, as on the houses page, is counted.
                return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
            }
        }
        return -1;
    }

    @Test
    public void houseTabHidesMyHousesFromANonAgent() {
        login(false);
        MainActivity main = open(R.id.main_tab_house);
        // For a non-agent both the my-houses tab and the third tab's indicator are hidden.
        assertFalse(main.findViewById(R.id.second_tab_layout).isShown());
        assertFalse(main.findViewById(R.id.third_indicator).isShown());
    }

    private MainActivity publish(String agentCheckStatus) throws Exception {
        // The profile status decides what the publish button does: "2" opens PublishActivity,
        // while "0" and "3" prompt for certification.
        login(true).profile.put("agentCheckStatus", agentCheckStatus);
        MainActivity main = open(R.id.main_tab_house);
        main.findViewById(R.id.second_tab_layout).performClick();
        main.findViewById(R.id.agent_layout).performClick();
        return main;
    }

    @Test
    public void aCertifiedAgentPublishes() throws Exception {
        MainActivity main = publish("2");
        Backend.waitFor("the publish screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PublishActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUncertifiedAgentIsSentToCertification() throws Exception {
        MainActivity main = publish("0");
        // The message is checked too, so only the certification prompt ends the wait.
        Backend.waitFor("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "请您先完成经纪人认证".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请您先完成经纪人认证", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted, so the AgentAuActivity start is queued
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AgentAuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity refused = publish("3");
        // Comparing against prompt makes the wait ignore the first screen's dialog and end only on
        // the new one.
        Backend.waitFor("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt
                && "请您先完成经纪人认证".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent update = shadowOf(refused).getNextStartedActivity();
        assertEquals(UpdateAgentAuActivity.class.getName(), update.getComponent().getClassName());
        // A refused certification ("3") opens UpdateAgentAuActivity and passes that status on as
        // the "tag" extra.
        assertEquals("3", update.getStringExtra("tag"));
    }

    @Test
    public void publishWithAnExpiredLoginShowsTheRefusal() {
        // The expired-token case again, reached through the publish button: the refusal toast
        // shows and the token is stored as "".
        SharedPreferencesUtils.setParam(app, "token", "expired-token");
        SharedPreferencesUtils.setParam(app, "isAgent", "1");
        MainActivity main = open(R.id.main_tab_house);
        main.findViewById(R.id.second_tab_layout).performClick();
        main.findViewById(R.id.agent_layout).performClick();
        Backend.waitFor("the refusal", () -> State.BAD_TOKEN.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"));
    }

    private static Intent bubble(MainActivity main, int button) {
        // The centre tab opens a MainActivityBarView dialog rather than a tab, and any of its
        // buttons must close it; the result is null when the button starts no screen.
        main.findViewById(R.id.main_tab_publish).performClick();
        Dialog bar = ShadowDialog.getLatestDialog();
        assertTrue(bar instanceof MainActivityBarView);
        bar.findViewById(button).performClick();
        assertFalse(bar.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theCentreButtonsBubbleOpensPublishMyHousesAndCooperations() {
        login(true);
        MainActivity main = open(R.id.main_tab_home);
        assertEquals(PublishActivity.class.getName(), bubble(main, R.id.main_activity_btn_first).getComponent().getClassName());
        // The second button starts no screen; it moves to the house tab (index 2) and that tab's
        // my-houses page (1).
        assertEquals(null, bubble(main, R.id.main_activity_btn_second));
        assertEquals(2, ConstUtils.currentTabIndex);
        assertTrue(main.findViewById(R.id.main_tab_house).isSelected());
        assertEquals(1, ((NoPreloadViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(MyAuctionActivity.class.getName(),
                bubble(main, R.id.main_activity_btn_third).getComponent().getClassName());
    }

    @Test
    public void theBubbleAsksALoggedOutUserToLogIn() {
        SharedPreferencesUtils.setParam(app, "token", "");
        MainActivity main = open(R.id.main_tab_home);
        assertEquals(LoginActivity.class.getName(), bubble(main, R.id.main_activity_btn_first).getComponent().getClassName());
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
    }

    private static String rowText(ListView list, int row, int id) {
        // The row view is built anew from the adapter on each call, so it reflects the adapter's
        // current data.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aCooperationSomeoneJoinedIsConfirmedFromMyCooperations() throws Exception {
        State.User u = login(true);
        State.User partner = server.state.addUser("1371499" + String.format("%04d", ++phones), "pw");
        // Only this cooperation gets a join, by partner with an empty buyerCustomerList; the other
        // has none.
        JSONObject joined = record("cooperations", "houseId", house(u, "有人参与的合作房源").getString("id"), "userId", u.id);
        record("cooJoins", "cooId", joined.getString("id"), "userId", partner.id, "buyerCustomerList", new JSONArray());
        JSONObject waiting = record("cooperations", "houseId", house(u, "无人参与的合作房源").getString("id"), "userId", u.id);
        Intent intent = bubble(open(R.id.main_tab_home), R.id.main_activity_btn_third);
        MyAuctionActivity mine = Robolectric.buildActivity(MyAuctionActivity.class, intent).setup().get();
        ListView list = mine.findViewById(R.id.my_auction_list);
        Backend.waitFor("my cooperations", () -> list.getAdapter().getCount() == 2);
        // The unjoined cooperation is expected in row 0 as "状态:待合作" and the joined one in row 1 as
        // "状态:待确认".
        assertEquals("无人参与的合作房源", rowText(list, 0, R.id.trusteeship_house_name));
        assertEquals("状态:待合作", rowText(list, 0, R.id.trusteeship_house_status));
        assertEquals("状态:待确认", rowText(list, 1, R.id.trusteeship_house_status));

        // Tapping row 1 opens the detail of the joined cooperation, passing its id and pageTag
        // "0".
        list.performItemClick(list, 1, 1);
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyAuctionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(joined.getString("id"), detail.getStringExtra("cooperationId"));
        assertEquals("0", detail.getStringExtra("pageTag"));

        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.trusteeship_status).getVisibility());
        // The confirm control shows on the joined row; it opens the confirm dialog, whose confirm
        // button sends the confirmation.
        row.findViewById(R.id.trusteeship_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_auction_confirm).performClick();
        Backend.waitFor("confirmed", () -> "状态:已确认".equals(rowText(list, 1, R.id.trusteeship_house_status)));
        assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
        // Only the joined cooperation ends up confirmed: "1" there and nothing on the waiting one.
        assertEquals("1", joined.getString("confirmed"));
        assertEquals("", waiting.optString("confirmed"));
    }

    @Test
    public void aCooperationNobodyJoinedCannotBeConfirmed() throws Exception {
        State.User u = login(true);
        JSONObject waiting = record("cooperations", "houseId", house(u, "等待参与的房源").getString("id"), "userId", u.id);
        // Built without an intent and used only to host the dialog, which is given the waiting
        // cooperation's id directly.
        MyAuctionActivity mine = Robolectric.buildActivity(MyAuctionActivity.class).setup().get();
        new ConfirmAuctionView(mine, waiting.getString("id"), new MyListener() {
        }).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_auction_confirm).performClick();
        // With no join the confirmation is refused with "暂无经纪人参与合作" and the cooperation stays
        // unconfirmed.
        Backend.waitFor("the refusal", () -> "暂无经纪人参与合作".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", waiting.optString("confirmed"));
    }

    @Test
    public void settingsOfferTheNewerVersionAndInstallIt() throws Exception {
        login(false);
        // A logged-in non-agent; asked for updates, the server offers version "1.1".
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.check_update_button).performClick();
        Backend.waitFor("the offer", () -> ShadowDialog.getLatestDialog() instanceof VersionInfoView);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("1.1", ((TextView) offer.findViewById(R.id.id_version_name)).getText().toString());
        // The dismiss button is visible, so the user may decline the offer.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.dismiss_version_button).getVisibility());
        offer.findViewById(R.id.download_button).performClick();
        Backend.waitFor("the installer", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer is started as ACTION_VIEW with the Android package MIME type, and
        // kuoke.apk in external storage must hold the downloaded body "package fanglala-1.1.apk".
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "kuoke.apk");
        assertEquals("package fanglala-1.1.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void aFailedUpdateDownloadClosesItsProgress() throws Exception {
        login(false);
        // a folder where the package is to be written makes the download fail
        File apk = new File(Environment.getExternalStorageDirectory(), "kuoke.apk");
        // Asserting mkdirs makes sure the folder exists before the download starts.
        assertTrue(apk.mkdirs());
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.check_update_button).performClick();
            Backend.waitFor("the offer", () -> ShadowDialog.getLatestDialog() instanceof VersionInfoView);
            ShadowDialog.getLatestDialog().findViewById(R.id.download_button).performClick();
            Backend.waitFor("the failure", () -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
            // The latest dialog is the download's progress dialog, which must be closed after the
            // failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Deleting the empty folder in finally keeps it from breaking a later download test.
            apk.delete();
        }
    }
}
