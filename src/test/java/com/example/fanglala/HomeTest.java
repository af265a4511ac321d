/*
 * Drives the home tab, the search screens and the coin game under Robolectric against the one
 * backend from Backend.server(). Each test seeds that server's State tables first, with users,
 * houses, publishes and shares. It then opens MainActivity or a search activity and uses
 * Backend.waitFor to run the main looper until the network answer has changed a view. Nothing here
 * resets the server's state between tests, so assertions look for each test's own titles and names
 * rather than fixed totals. Every test starts logged out, because setUp clears the stored token;
 * tests that need a user call logIn before opening an activity.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.example.fanglala.Activity.InviteActivity;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Activity.MainActivity;
import com.example.fanglala.Activity.MyBidActivity;
import com.example.fanglala.Activity.MyHousingResourcesActivity;
import com.example.fanglala.Activity.NotificationGroupListActivity;
import com.example.fanglala.Activity.SearchActivity;
import com.example.fanglala.Activity.SearchResultActivity;
import com.example.fanglala.Fragment.HomePageFragment;
import com.example.fanglala.Utils.DB.DBManager;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.DragView;
import com.example.fanglala.View.HomePageGameRulesView;
import com.youth.banner.Banner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.MineActions;
import backend.State;
import backend.StubServer;

/** The home tab: its lists from the server, the city, search and results, messages, the coin game. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Shared by every test instance: Backend.server() starts the server only once and sets the
     * "fanglala.api" property to it before any activity reads it.
     */
    private final StubServer server = Backend.server();
    private Application app;
    /**
     * Static because JUnit makes a new HomeTest for each test, and the counter must keep rising
     * across them so each user gets a distinct phone number.
     */
    private static int phones = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants fine location to the shadow application, so the app finds the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty token stands for logged out here; logIn overwrites it with a real one.
        SharedPreferencesUtils.setParam(app, "token", "");
        // ShadowMediaPlayer refuses a data source it has no MediaInfo for, so both coin sounds are
        // registered by their resource URI; MediaInfo(100, 0) gives a 100 ms duration and no
        // preparation delay.
        for (int sound : new int[]{R.raw.coin_collect, R.raw.coin_cancel}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    private State.User user(String name, boolean agent) throws Exception {
        // The phone number is "1361200" plus the counter padded to four digits, so the third user
        // made in a run gets "13612000003".
        State.User u = server.state.addUser("1361200" + String.format("%04d", ++phones), "pw");
        u.profile.put("userName", name);
        if (agent) {
            // Only agents get isHouseAgent "1"; other users have no such key at all.
            u.profile.put("isHouseAgent", "1");
        }
        return u;
    }

    private void logIn(State.User u) {
        // Writes the token the server state issues for this user, plus the user id, under the
        // preference keys the app reads.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(u));
        SharedPreferencesUtils.setParam(app, "device_const_data_userid", u.id);
    }

    /** A house as PublishActivity submits it. */
    private JSONObject house(State.User agent, String title, String price) throws Exception {
        // Every house starts with status "1", floor "8", area 思明 and zone "11". Tests change
        // single fields on the returned object after it has been added, for example status "2",
        // floor "18" or area 湖里.
        JSONObject h = new JSONObject().put("id", server.state.newId()).put("userId", agent.id).put("status", "1")
                .put("city", "厦门").put("area", "思明").put("houseZoneId", "11").put("villageName", "首页花园")
                .put("houseTitle", title).put("price", price).put("acreage", "90").put("roomNum", "3").put("hallNum", "2")
                .put("bathroomNum", "1").put("floor", "8").put("decorationLevel", "精装修").put("type", "住宅")
                .put("houseCode8", "12120012").put("houseLabel", "近地铁,学区").put("agentCommission", "1")
                .put("orientation", "南").put("mainPicUrls", new JSONArray()).put("outPicUrls", new JSONArray())
                .put("designPicUrls", new JSONArray());
        server.state.table("houses").add(h);
        return h;
    }

    private JSONObject record(String table, Object... kv) throws Exception {
        // Each record gets a fresh server id, and the varargs alternate key and value.
        // record("publishes", "houseId", h, "userId", u) puts keys at i = 0 and 2 and values at i
        // = 1 and 3. A non-String key throws ClassCastException, and an odd count throws at kv[i +
        // 1].
        JSONObject r = new JSONObject().put("id", server.state.newId());
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        server.state.table(table).add(r);
        return r;
    }

    private JSONObject share(State.User agent, String title, String money) throws Exception {
        // Creates a fresh house priced "200" and a share of it that ends in a far future year. It
        // returns the share record, not the house.
        return record("shares", "houseId", house(agent, title, "200").optString("id"), "userId", agent.id,
                "shareMoney", money, "utillTime", "2099-01-01");
    }

    private static MainActivity openMain() {
        // setup() takes the activity through create, start, resume and visible, so the home
        // fragment exists and its requests have been sent.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static HomePageFragment home(MainActivity main) {
        // Searches the attached fragments by type rather than by tag or id.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomePageFragment) {
                return (HomePageFragment) f;
            }
        }
        throw new AssertionError("no home tab");
    }

    private static String rowsText(ListView list) {
        StringBuilder out = new StringBuilder();
        // Joins each adapter item's toString on its own line, so contains() matches any text that
        // an item's string form includes.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(list.getAdapter().getItem(i)).append('\n');
        }
        return out.toString();
    }

    @Test
    public void homeTabShowsTheServersBannerAgentsCountsAndFeed() throws Exception {
        State.User agent = user("首页新经纪", true);
        share(agent, "首页分享两房", "30");
        // This share's end date is moved into the past, and the feed is expected to leave it out.
        share(agent, "首页过期分享", "30").put("utillTime", "2026-01-01");
        // A published house with status "2"; it is the one the listing tab is expected to show.
        record("publishes", "houseId", house(agent, "首页发布三房", "300").put("status", "2").optString("id"), "userId", agent.id);
        int onSale = 0;
        // Counted over the whole table, because houses left by earlier tests are still there. With
        // four status "2" houses, the expected text is "4套可校验真房源".
        for (JSONObject h : server.state.table("houses")) {
            onSale += h.optString("status").equals("2") ? 1 : 0;
        }

        MainActivity main = openMain();
        TextView houses = main.findViewById(R.id.homepage_house_count);
        // An empty text means the count request has not answered yet.
        Backend.waitFor("the counts", () -> houses.getText().length() > 0);
        assertEquals(onSale + "套可校验真房源", houses.getText().toString());
        TextView agents = main.findViewById(R.id.homepage_new_registered_count);
        assertTrue(agents.getText().toString().endsWith("位注册经纪人为您服务"));

        Banner banner = main.findViewById(R.id.homepage_top_banner);
        Backend.waitFor("the banner", () -> banner.getViewPager().getAdapter() != null);
        assertEquals(3, banner.getViewPager().getAdapter().getCount());

        RecyclerView newAgents = main.findViewById(R.id.homepage_new_registered_list);
        Backend.waitFor("the new agents", () -> newAgents.getAdapter() != null);
        assertTrue(newAgents.getAdapter().getItemCount() >= 1);

        ListView rank = main.findViewById(R.id.homepage_user_list);
        Backend.waitFor("the rank", () -> rank.getAdapter() != null);
        View ranked = null;
        // Builds rows one at a time until this test's agent turns up; the user count caps the loop
        // because the rank can list any stored user.
        for (int i = 0; i < server.state.users.size() && ranked == null; i++) {
            View row = rank.getAdapter().getView(i, null, rank);
            if (((TextView) row.findViewById(R.id.item_homepage_user_name_tv)).getText().toString().equals("首页新经纪")) {
                ranked = row;
            }
        }
        // activeness as the mine tab counts it: the agent's three houses and two shares
        assertEquals("5", ((TextView) ranked.findViewById(R.id.item_homepage_user_activeness_tv)).getText().toString());

        ListView feed = main.findViewById(R.id.homepage_house_list_view);
        Backend.waitFor("the share feed", () -> feed.getAdapter() != null && rowsText(feed).contains("首页分享两房"));
        assertFalse(rowsText(feed).contains("首页过期分享"));
        // The current adapter is kept so the wait below can tell when the listing tab has swapped
        // in a new adapter instance.
        android.widget.ListAdapter shares = feed.getAdapter();
        main.findViewById(R.id.homepage_window_screen_tab).performClick();
        Backend.waitFor("the listing feed", () -> feed.getAdapter() != shares);
        assertTrue(rowsText(feed).contains("首页发布三房"));
    }

    @Test
    public void theNewAgentsHeaderOpensTheHall() {
        MainActivity main = openMain();
        main.findViewById(R.id.homepage_housing_newRegister_url).performClick();
        assertTrue(main.findViewById(R.id.main_tab_hall).isSelected());
    }

    @Test
    public void pickingACityShowsItAndTheLocatedCityIsOffered() {
        MainActivity main = openMain();
        HomePageFragment home = home(main);
        // Error code 0 marks a successful location. The test expects the suffixes to be dropped:
        // 厦门市 shows as 厦门 and 福建省 is stored as 福建.
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setProvince("福建省");
        fix.setCity("厦门市");
        fix.setCityCode("0592");
        home.onLocationChanged(fix);
        TextView city = main.findViewById(R.id.homepage_cityText);
        assertEquals("厦门", city.getText().toString());
        assertEquals("厦门", SharedPreferencesUtils.getParam(app, "device_const_data_user_city", ""));
        assertEquals("福建", SharedPreferencesUtils.getParam(app, "device_const_data_user_province", ""));

        main.findViewById(R.id.homepage_user_list_view).performClick();
        // Idling the looper lets the fragment transaction that shows the city picker run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CityPicker");
        assertNotNull(picker);
        ListView cities = (ListView) picker.getView();
        // Row 0 offers the located city, and the fixed city list follows it, with 杭州 at position
        // 5.
        assertEquals("定位城市：厦门", cities.getAdapter().getItem(0));
        int hangzhou = 5;
        assertEquals("杭州", cities.getAdapter().getItem(hangzhou));
        // No row view is needed; the click listener only gets the position and id, both 5.
        cities.performItemClick(null, hangzhou, hangzhou);
        assertEquals("杭州", city.getText().toString());
    }

    @Test
    public void aFailedFixShowsToBeLocated() {
        MainActivity main = openMain();
        AMapLocation fix = new AMapLocation("gps");
        // Any nonzero error code is treated as a failed location, and the city text falls back to
        // 待定位.
        fix.setErrorCode(12);
        home(main).onLocationChanged(fix);
        assertEquals("待定位", ((TextView) main.findViewById(R.id.homepage_cityText)).getText().toString());
    }

    @Test
    public void keywordSearchWithASuggestionOpensResultsAndKeepsTheHistory() throws Exception {
        State.User agent = user("搜索经纪", true);
        // The house's villageName is 首页搜索花园, and the suggestion list is expected to offer that
        // name for the keyword 首页搜索.
        house(agent, "首页搜索房", "150").put("villageName", "首页搜索花园");
        record("publishes", "houseId", server.state.table("houses").get(server.state.table("houses").size() - 1).optString("id"),
                "userId", agent.id);
        MainActivity main = openMain();
        // The house count opens SearchActivity and passes fromHallFragment "0".
        main.findViewById(R.id.homepage_house_count_view).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("0", request.getStringExtra("fromHallFragment"));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("首页搜索");
        ListView suggestions = search.findViewById(R.id.lv_address);
        Backend.waitFor("suggestions", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
        // Picking the first suggestion starts the results screen with the suggestion itself as
        // searchKey.
        suggestions.performItemClick(null, 0, 0);
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("首页搜索花园", results.getStringExtra("searchKey"));

        // The picked name must already be in the local search history when the results screen
        // opens; the database is closed again so later tests can open it.
        DBManager db = new DBManager(app);
        assertTrue(db.getSearchRecords().contains("首页搜索花园"));
        db.closeDatabase();

        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, results).setup().get();
        ListView list = result.findViewById(R.id.list_result);
        Backend.waitFor("the results", () -> list.getAdapter().getCount() > 0);
        assertTrue(rowsText(list).contains("首页搜索房"));
    }

    @Test
    public void aPriceFilterNarrowsTheResults() throws Exception {
        State.User agent = user("筛选经纪", true);
        // Both titles start with the key 筛选, so both match before filtering. Prices are 90 and
        // 420.
        for (String[] h : new String[][]{{"筛选便宜房", "90"}, {"筛选贵房", "420"}}) {
            record("publishes", "houseId", house(agent, h[0], h[1]).optString("id"), "userId", agent.id);
        }
        Intent intent = new Intent(app, SearchResultActivity.class).putExtra("searchKey", "筛选");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        ListView list = result.findViewById(R.id.list_result);
        Backend.waitFor("the results", () -> list.getAdapter().getCount() == 2);

        result.findViewById(R.id.layout_price_tab).performClick();
        ListView prices = result.findViewById(R.id.list_price);
        // Price row 7 is 400-500万元, so only the house priced 420 stays.
        prices.performItemClick(null, 7, 7);
        assertEquals("400-500万元", ((TextView) result.findViewById(R.id.text_price)).getText().toString());
        Backend.waitFor("the filtered results", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowsText(list).contains("筛选贵房"));
    }

    @Test
    public void aFloorFilterFindsTheHousesOnThoseFloors() throws Exception {
        State.User agent = user("楼层经纪", true);
        record("publishes", "houseId", house(agent, "楼层低层房", "200").optString("id"), "userId", agent.id);
        // One house keeps the default floor "8", the other is set to "18".
        record("publishes", "houseId", house(agent, "楼层高层房", "200").put("floor", "18").optString("id"), "userId", agent.id);
        Intent intent = new Intent(app, SearchResultActivity.class).putExtra("searchKey", "楼层");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        ListView list = result.findViewById(R.id.list_result);
        Backend.waitFor("the results", () -> list.getAdapter().getCount() == 2);

        // Child 2 of the floor group is the 12层以上 choice. The filter is only applied once the
        // confirm button is clicked.
        result.findViewById(R.id.layout_more_tab).performClick();
        ((android.view.ViewGroup) result.findViewById(R.id.group_floor)).getChildAt(2).performClick();
        result.findViewById(R.id.button_more_confirm).performClick();
        assertEquals("12层以上", ((TextView) result.findViewById(R.id.text_more)).getText().toString());
        Backend.waitFor("the filtered results", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowsText(list).contains("楼层高层房"));
    }

    @Test
    public void aPulledMessageIsCountedAsUnreadAndAcknowledged() throws Exception {
        State.User me = user("消息用户", false);
        logIn(me);
        // The message is added straight to the server state, and the app is expected to pull it
        // when the home tab opens.
        JSONObject msg = MineActions.addMessage(server.state, me, "1", "您的房源已通过审核");
        MainActivity main = openMain();
        View badge = main.findViewById(R.id.homepage_invite_word_mark);
        Backend.waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) main.findViewById(R.id.homepage_invite_message_count)).getText().toString());
        // The app is expected to report the pulled message back, and the server then marks the
        // record as received.
        Backend.waitFor("the acknowledgement", () -> msg.optBoolean("received"));

        main.findViewById(R.id.homepage_invite_word_url).performClick();
        assertEquals(NotificationGroupListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void drag(View view, float dx) {
        // Sends down, two moves and up at 50 ms steps along x only, starting at (100, 100). A
        // positive dx drags right and a negative one drags left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }

    private static DragView coin(ViewGroup area) {
        // Returns the first DragView child, or null while the coins have not been added yet.
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof DragView) {
                return (DragView) area.getChildAt(i);
            }
        }
        return null;
    }

    /** The user's game record (a fresh user plays one coin in a test). */
    private JSONObject game(State.User user) {
        // Returns the first game record for the user; a fresh user plays only one coin per test,
        // so one match is expected.
        for (JSONObject g : server.state.table("gameShares")) {
            if (g.optString("userId").equals(user.id)) {
                return g;
            }
        }
        return null;
    }

    @Test
    public void aCoinDraggedRightIsCollectedAndShared() throws Exception {
        State.User agent = user("金币经纪", true);
        share(agent, "金币分享房", "80");
        State.User me = user("玩家", false);
        logIn(me);
        MainActivity main = openMain();
        ViewGroup area = main.findViewById(R.id.homepage_root_view);
        Backend.waitFor("the coins", () -> coin(area) != null);
        DragView coin = null;
        // Unlike coin(), this loop keeps overwriting, so it picks the last DragView child.
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof DragView) {
                coin = (DragView) area.getChildAt(i);
            }
        }
        // The child count before the drag is kept, to check that the collected coin is removed and
        // nothing new is added in its place.
        int before = area.getChildCount();
        drag(coin, 200);
        Backend.waitFor("the share", () -> game(me) != null);
        assertEquals("shared", game(me).optString("status"));
        assertTrue(game(me).optInt("coins") > 0);
        // The collected coin view itself must no longer be a child of the area.
        assertTrue(area.indexOfChild(coin) < 0);
        assertTrue(area.getChildCount() <= before);
    }

    @Test
    public void aCoinDraggedLeftIsSmashedAndNotCounted() throws Exception {
        State.User agent = user("碎币经纪", true);
        share(agent, "碎币分享房", "10");
        State.User me = user("碎币玩家", false);
        logIn(me);
        MainActivity main = openMain();
        ViewGroup area = main.findViewById(R.id.homepage_root_view);
        Backend.waitFor("the coins", () -> coin(area) != null);
        DragView last = null;
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof DragView) {
                last = (DragView) area.getChildAt(i);
            }
        }
        // A drag of −200 goes left, which the test expects to end as a cancelled game record.
        drag(last, -200);
        Backend.waitFor("the cancel", () -> game(me) != null);
        assertEquals("cancelled", game(me).optString("status"));
    }

    @Test
    public void aTappedCoinShowsItsHouseAndConfirmCollectsIt() throws Exception {
        State.User agent = user("气泡经纪", true);
        share(agent, "气泡分享房", "20");
        State.User me = user("气泡玩家", false);
        logIn(me);
        MainActivity main = openMain();
        ViewGroup area = main.findViewById(R.id.homepage_root_view);
        Backend.waitFor("the coins", () -> coin(area) != null);
        // A click on a coin opens a dialog, and the shared house's title fills in only after the
        // server answers.
        coin(area).performClick();
        android.app.Dialog bubble = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView title = bubble.findViewById(R.id.dialog_coin_bubble_housetitle);
        Backend.waitFor("the house", () -> title.getText().length() > 0);
        bubble.findViewById(R.id.dialog_coin_bubble_confirm).performClick();
        Backend.waitFor("the share", () -> game(me) != null);
        assertEquals("shared", game(me).optString("status"));
    }

    @Test
    public void theGameRulesNeedALoginAndShowTheServersPage() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.homepage_game_rules_url).performClick();
        // When logged out, the rules link shows this toast and starts LoginActivity instead.
        assertEquals("该功能需要登录后才能使用，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logIn(user("规则玩家", false));
        main.findViewById(R.id.homepage_game_rules_url).performClick();
        // The rules dialog appears only after the page content has come back from the server, so
        // the test waits for the dialog's type.
        Backend.waitFor("the rules", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof HomePageGameRulesView);
        android.webkit.WebView page = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.content_view_layout_webview);
        // The page is loaded as data with a base URL, so the shadow's last loaded data holds the
        // HTML text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("金币游戏规则"));
    }

    @Test
    public void myListingsOpenForALoggedInUserOnly() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.homepage_housing_url).performClick();
        assertEquals("该功能需要登录后才能使用，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logIn(user("房源用户", true));
        main.findViewById(R.id.homepage_housing_url).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(MyHousingResourcesActivity.class.getName(), mine.getComponent().getClassName());
        // init "0" is passed along with the logged-in user's listings screen.
        assertEquals("0", mine.getStringExtra("init"));
        main.findViewById(R.id.homepage_housing_bid_url).performClick();
        assertEquals(MyBidActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSecondBannerPictureOpensInvitations() throws Exception {
        logIn(user("邀请用户", false));
        MainActivity main = openMain();
        Banner banner = main.findViewById(R.id.homepage_top_banner);
        Backend.waitFor("the banner", () -> banner.getViewPager().getAdapter() != null);
        // Jumps to page 1 without animation, then idles the looper so the pager lays out before
        // its child 1 is clicked.
        banner.getViewPager().setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        banner.getViewPager().getChildAt(1).performClick();
        assertEquals(InviteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredLoginIsToldAndForgotten() {
        // The server has never issued this token, so the first request that uses it is refused.
        SharedPreferencesUtils.setParam(app, "token", "expired-home-token");
        MainActivity main = openMain();
        // The default "x" lets the wait tell a missing key apart from the cleared value "".
        Backend.waitFor("the refusal", () -> "".equals(SharedPreferencesUtils.getParam(app, "token", "x")));
        assertEquals(State.BAD_TOKEN, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAreaAndZoneFilterNarrowsTheResults() throws Exception {
        State.User agent = user("区域经纪人", true);
        record("publishes", "houseId", house(agent, "区域中山路房", "200").optString("id"), "userId", agent.id);
        // The second house differs only by area 湖里 and zone "13". The first keeps 思明 and zone
        // "11", which the chosen zone is expected to match.
        JSONObject other = house(agent, "区域五缘湾房", "200").put("area", "湖里").put("houseZoneId", "13");
        record("publishes", "houseId", other.optString("id"), "userId", agent.id);
        Intent intent = new Intent(app, SearchResultActivity.class).putExtra("searchKey", "区域");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        ListView list = result.findViewById(R.id.list_result);
        Backend.waitFor("the results", () -> list.getAdapter().getCount() == 2);

        result.findViewById(R.id.layout_area_tab).performClick();
        ListView counties = result.findViewById(R.id.list_county);
        // Three county rows are expected; row 1 is then picked, and its zones load in a second
        // step.
        Backend.waitFor("the counties", () -> counties.getAdapter().getCount() == 3);
        counties.performItemClick(null, 1, 1);
        ListView zones = result.findViewById(R.id.list_zone);
        Backend.waitFor("the zones", () -> zones.getAdapter() != null && zones.getAdapter().getCount() == 3);
        zones.performItemClick(null, 1, 1);
        result.findViewById(R.id.button_area_confirm).performClick();
        // The tab shows the chosen zone's name, 中山路, not the county's.
        assertEquals("中山路", ((TextView) result.findViewById(R.id.text_area)).getText().toString());
        Backend.waitFor("the filtered results", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowsText(list).contains("区域中山路房"));
    }

    @Test
    public void aFeedCardOpensItsShareAndANewAgentOpensTheAgentsPage() throws Exception {
        State.User agent = user("点开经纪", true);
        JSONObject share = share(agent, "点开分享房", "30");
        MainActivity main = openMain();
        ListView feed = main.findViewById(R.id.homepage_house_list_view);
        Backend.waitFor("the share feed", () -> feed.getAdapter() != null && rowsText(feed).contains("点开分享房"));
        // The row is built straight from the adapter, since getView does not need the list to be
        // laid out.
        View card = feed.getAdapter().getView(0, null, feed);
        card.findViewById(R.id.item_homepage_house_layout).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(com.example.fanglala.Activity.ShareDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(share.optString("id"), detail.getStringExtra("shareId"));

        RecyclerView newAgents = main.findViewById(R.id.homepage_new_registered_list);
        Backend.waitFor("the new agents", () -> newAgents.getAdapter() != null);
        // The holder is created and bound by hand, so row 0 gets its click listener without a
        // RecyclerView layout pass. Row 0 is expected to be this test's newest agent.
        RecyclerView.ViewHolder holder = newAgents.getAdapter().createViewHolder(newAgents, 0);
        newAgents.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(com.example.fanglala.Activity.AgentInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(agent.id, page.getStringExtra("userId"));
        assertEquals("0", page.getStringExtra("myself"));
    }

    @Test
    public void aFeedRowWithoutASecondHouseShowsNoSecondCardWhenItReusesARow() throws Exception {
        MainActivity main = openMain();
        ListView feed = main.findViewById(R.id.homepage_house_list_view);
        // The titles go to alternate lists: with both lists the same size a title goes right,
        // otherwise left. So right gets 首页一 and 首页三 and left gets 首页二. Row 0 then holds two houses
        // and row 1 only one.
        java.util.List<String> right = new java.util.ArrayList<>();
        java.util.List<String> left = new java.util.ArrayList<>();
        for (String title : new String[]{"首页一", "首页二", "首页三"}) {
            (right.size() == left.size() ? right : left).add(new JSONObject().put("publishId", title).put("imageUrl", "")
                    .put("houseTitle", title).put("houseCode", "12120012").put("housePrice", "100").put("houseLabel", "近地铁")
                    .put("avatarUrl", "").put("userAvatarLevelUrl", "").toString());
        }
        com.example.fanglala.Adapter.EntityAdapter.HomepageHouseListAdapter adapter =
                new com.example.fanglala.Adapter.EntityAdapter.HomepageHouseListAdapter(main, right, left, 1);
        // Row 0 has a left house, so its second card is shown.
        View row = adapter.getView(0, null, feed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.second_ll).getVisibility());
        // scrolled down: the first row's view is reused for the last row, which has one house
        row = adapter.getView(1, row, feed);
        // Passing row 0's view back in as convertView tests reuse; the right card must show 首页三
        // and the leftover second card must be hidden.
        assertEquals("首页三", ((TextView) row.findViewById(R.id.item_homepage_house_name_tv)).getText().toString());
        assertTrue(row.findViewById(R.id.second_ll).getVisibility() != View.VISIBLE);
    }
}
