/*
 * Robolectric tests for the user's own list screens and the notification screens, run against a
 * StubServer whose state tables each test fills in directly. Each test creates users with user(),
 * adds houses, cooperations and other rows through house(), cooperation() and record(), and signs
 * one user in with login() by writing the preference keys the screens read. It then builds the
 * activity, waits for the asynchronous load with Backend.waitFor or waitRows, and checks the text
 * the adapters bind and the Intent each tap starts. Error-path tests point the static
 * ConstUtils.apiUrl at a failing address and restore it in a finally block.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.Activity.AuctionDetailActivity;
import com.example.fanglala.Activity.AuctionStatusReportActivity;
import com.example.fanglala.Activity.MyAuctionDetailActivity;
import com.example.fanglala.Activity.MyBidActivity;
import com.example.fanglala.Activity.MyBrowsingHistoryActivity;
import com.example.fanglala.Activity.MyCollectionActivity;
import com.example.fanglala.Activity.MyMissionActivity;
import com.example.fanglala.Activity.MyPublishActivity;
import com.example.fanglala.Activity.MyPublishDetailActivity;
import com.example.fanglala.Activity.MyStarActivity;
import com.example.fanglala.Activity.NotificationCompFragmentActivity.StarGroupListActivity;
import com.example.fanglala.Activity.NotificationDetailActivity;
import com.example.fanglala.Activity.NotificationGroupListActivity;
import com.example.fanglala.Activity.NotificationListActivity;
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Activity.ShareDetailActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.DB.DBManager;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.MineActions;
import backend.State;
import backend.StubServer;

/** My lists (joined cooperations, history, collections, follows, publishes) and notifications. */
@RunWith(RobolectricTestRunner.class)
public class MineListTest {
    /**
     * The helpers below write straight into this server's state, and the screens under test read
     * it back over HTTP at ConstUtils.apiUrl.
     */
    private final StubServer server = Backend.server();
    private Application app;
    /**
     * Static, so it keeps counting across the fresh instance JUnit makes for each test method, and
     * every user in the run gets a distinct phone number.
     */
    private static int phones = 0;

    @Before
    public void setUp() {
        // Context passed to SharedPreferencesUtils and DBManager, so login() and the database
        // writes land where the activities built on the same application look.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a user with password "pw" and sets profile.userName, the name the list rows show
     * for an agent. Because the counter is pre-incremented and padded to four digits, the first
     * call in a run gets phone "13909000001" and the second "13909000002".
     */
    private State.User user(String name) throws Exception {
        State.User u = server.state.addUser("1390900" + String.format("%04d", ++phones), "pw");
        u.profile.put("userName", name);
        return u;
    }

    /** Logs the user in on the device as LoginActivity stores a login. */
    private void login(State.User u) {
        // The token comes from server state, so the server accepts this user's requests. The other
        // three keys give the device id, the user id and the IM id that the screens send or use
        // locally.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(u));
        // The same "dev9-" + id string is used as the appId of the browsing-history records, so
        // those rows belong to this device.
        SharedPreferencesUtils.setParam(app, "deviceId", "dev9-" + u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_userid", u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMID", u.imId);
    }

    /** A house as PublishActivity submits it, owned by the agent. */
    private JSONObject house(State.User agent, String title) throws Exception {
        // Builds every field the detail screens show. The owner name and phone are what the
        // own-cooperation and publish detail tests expect, and mainPicUrls holds one picture
        // served from the server's /files path while the other picture lists are empty.
        JSONObject h = new JSONObject().put("id", server.state.newId()).put("userId", agent.id).put("status", "1")
                .put("houseTitle", title).put("price", "150").put("acreage", "90").put("roomNum", "3").put("hallNum", "2")
                .put("bathroomNum", "1").put("orientation", "南").put("decorationLevel", "精装修").put("type", "住宅")
                .put("limitYear", "满五").put("villageName", "幸福小区").put("floor", "中层").put("houseCode8", "12345678")
                .put("houseDesc", "采光好").put("houseLabel", "近地铁,学区").put("area", "高新区")
                .put("houseOwnerName", "房东甲").put("houseOwnerPhone", "13500000000")
                .put("mainPicUrls", new JSONArray().put(server.baseUrl() + "/files/m.png"))
                .put("outPicUrls", new JSONArray()).put("designPicUrls", new JSONArray());
        // Adding the house to the "houses" table lets the cooperation, share and publish rows that
        // refer to it by houseId be resolved.
        server.state.table("houses").add(h);
        return h;
    }

    /**
     * Takes alternating key/value arguments, so record("follows", "userId", a, "agentId", b)
     * yields {id, userId, agentId}. The fresh id is put first, so an "id" pair in kv would replace
     * it. An odd-length kv throws ArrayIndexOutOfBoundsException on the last key, and a non-String
     * key throws ClassCastException.
     */
    private JSONObject record(String table, Object... kv) throws Exception {
        JSONObject r = new JSONObject().put("id", server.state.newId());
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        server.state.table(table).add(r);
        return r;
    }

    /**
     * Creates a new house for the agent and a cooperation on it owned by the same agent. It has a
     * 60/40 seller/buyer split, which the detail screen shows as "卖方占比：60%", along with an info
     * cost of 500 and status "open".
     */
    private JSONObject cooperation(State.User agent, String title) throws Exception {
        return record("cooperations", "houseId", house(agent, title).getString("id"), "userId", agent.id,
                "cooperationDivideSellerPercentage", "60", "cooperationDivideBuyerPercentage", "40", "infoCost", "500",
                "cooStartTime", "2026-12-01", "cooEndTime", "2027-01-01", "status", "open");
    }

    /**
     * Extras are read in key/value pairs; an odd count throws on the last key. Every value is put
     * as a String, which is how the screens read them back with getStringExtra.
     */
    private static Intent intent(Class<?> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    /**
     * Assumes the id names a TextView; any other view type fails with ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of a view in row `position` of the list, as the adapter binds it. */
    private static String rowText(ListView list, int position, int id) {
        // Asks the adapter to bind a fresh row, with no recycled view and a throwaway parent. The
        // result reflects the data for that position even when the ListView has laid out no
        // children under Robolectric.
        View row = list.getAdapter().getView(position, null, new FrameLayout(list.getContext()));
        TextView view = row.findViewById(id);
        // A null result means the row layout has no view with that id, as opposed to an empty
        // text.
        return view == null ? null : view.getText().toString();
    }

    private static void waitRows(ListView list, int n) {
        // Requires the count to equal n exactly and an adapter to be set, so a list that loads
        // more rows than expected does not satisfy the wait.
        Backend.waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == n);
    }

    private static Intent open(Activity a, ListView list, int position) {
        // Fires the screen's OnItemClickListener with a null view and the position as the id.
        // getNextStartedActivity then pops the most recent started Intent, so each call consumes
        // the Intent that tap produced.
        list.performItemClick(null, position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void myBidListsJoinedCooperationsAndOpensTheirDetailAndReport() throws Exception {
        State.User agent = user("卖方经纪");
        State.User me = user("买方经纪");
        // The "confirmed" flag is added to the returned object after creation, and the list later
        // shows this row as confirmed, while the other joined cooperation stays unconfirmed.
        JSONObject coo = cooperation(agent, "参与的合作房").put("confirmed", "1");
        // No cooJoins row refers to this cooperation, so it must not show up in the list.
        cooperation(agent, "未参与的合作房");
        JSONObject unconfirmed = cooperation(agent, "待确认的合作房");
        record("cooJoins", "cooId", coo.getString("id"), "userId", me.id, "buyerCustomerList", new JSONArray());
        record("cooJoins", "cooId", unconfirmed.getString("id"), "userId", me.id, "buyerCustomerList", new JSONArray());
        login(me);

        MyBidActivity a = Robolectric.buildActivity(MyBidActivity.class).setup().get();
        ListView list = a.findViewById(R.id.action_list);
        // Two rows: only the cooperations the user joined are listed, with the confirmed one at
        // position 0.
        waitRows(list, 2);
        assertEquals("参与的合作房", rowText(list, 0, R.id.bid_house_name));
        assertEquals("卖方经纪", rowText(list, 0, R.id.bid_agent_name));
        // The status text follows the confirmed flag: "已确认" for the row that has it and "待确认" for
        // the one without.
        assertEquals("状态:已确认", rowText(list, 0, R.id.bid_house_status));
        assertEquals("状态:待确认", rowText(list, 1, R.id.bid_house_status));
        Intent next = open(a, list, 0);
        assertEquals(MyAuctionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(coo.getString("id"), next.getStringExtra("cooperationId"));

        // Built from the captured Intent, so the detail screen receives exactly the extras the
        // list put on it.
        MyAuctionDetailActivity d = Robolectric.buildActivity(MyAuctionDetailActivity.class, next).setup().get();
        Backend.waitFor("detail", () -> text(d, R.id.title_text).equals("参与的合作房"));
        assertEquals("卖方占比：60%", text(d, R.id.seller_percent_text));
        // Opened from the bid list, the detail hides the owner's phone behind asterisks; the
        // own-cooperation test below shows the full number instead.
        assertEquals("***********", text(d, R.id.owner_phone_text));
        // Switching to the outside-picture tab resets the pager indicator, which reads "1/1" here.
        d.findViewById(R.id.out_tab_layout).performClick();
        assertEquals("1/1", text(d, R.id.page_indicator));
        // The report button is visible on the joined cooperation's detail, and tapping it starts
        // the status report screen for the same cooperation id.
        assertEquals(View.VISIBLE, d.findViewById(R.id.report_button).getVisibility());
        d.findViewById(R.id.report_button).performClick();
        Intent report = shadowOf(d).getNextStartedActivity();
        assertEquals(AuctionStatusReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(coo.getString("id"), report.getStringExtra("cooId"));
    }

    @Test
    public void ownCooperationDetailShowsTheOwnerContact() throws Exception {
        State.User me = user("发起合作的经纪");
        JSONObject coo = cooperation(me, "我发起的合作");
        login(me);
        // pageTag "0": a cooperation the user started (no screen in the build opens it so yet)
        MyAuctionDetailActivity d = Robolectric.buildActivity(MyAuctionDetailActivity.class,
                intent(MyAuctionDetailActivity.class, "cooperationId", coo.getString("id"), "pageTag", "0")).setup().get();
        // The title is checked first because the detail loads asynchronously; once it matches, the
        // remaining fields are already bound.
        Backend.waitFor("detail", () -> text(d, R.id.title_text).equals("我发起的合作"));
        assertEquals("房东甲", text(d, R.id.owner_name_text));
        // With pageTag "0" the owner's real name and unmasked phone are shown, unlike the masked
        // phone on the bid-list path.
        assertEquals("13500000000", text(d, R.id.owner_phone_text));
    }

    @Test
    public void cooperationDetailOfOneNotJoinedShowsTheRefusal() throws Exception {
        State.User agent = user("卖方经纪二");
        State.User me = user("旁观经纪");
        // The viewer neither owns nor joined this cooperation, so the pageTag "1" request is
        // answered with the "您未参与该合作" refusal toast.
        JSONObject coo = cooperation(agent, "别人的合作");
        login(me);
        MyAuctionDetailActivity d = Robolectric.buildActivity(MyAuctionDetailActivity.class,
                intent(MyAuctionDetailActivity.class, "cooperationId", coo.getString("id"), "pageTag", "1")).setup().get();
        Backend.waitFor("refusal", () -> "您未参与该合作".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void cooperationDetailAnsweredWithAnHttpErrorClosesItsDialog() throws Exception {
        State.User me = user("出错页面经纪");
        JSONObject coo = cooperation(me, "出错的合作");
        login(me);
        // ConstUtils.apiUrl is a static shared by every later test, so it is saved here and
        // restored in finally even when an assertion fails.
        String api = ConstUtils.apiUrl;
        // the stand-in's file server answers 404 for a file it does not hold
        ConstUtils.apiUrl = server.baseUrl() + "/files/none";
        try {
            // The request reaches a server that answers with an HTTP 404 status rather than
            // failing to connect, which exercises the screen's error-status branch.
            Robolectric.buildActivity(MyAuctionDetailActivity.class,
                    intent(MyAuctionDetailActivity.class, "cooperationId", coo.getString("id"), "pageTag", "0")).setup();
            Backend.waitFor("network error", () -> "网络不给力，请刷新".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            // After the error toast, the progress dialog the screen opened for the load must no
            // longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ConstUtils.apiUrl = api;
        }
    }

    @Test
    public void myBidWithAnExpiredTokenShowsTheErrorAndClearsTheToken() throws Exception {
        // No user is logged in and the token is unknown to the server, so the first request is
        // rejected with State.BAD_TOKEN.
        SharedPreferencesUtils.setParam(app, "token", "expired-token");
        MyBidActivity a = Robolectric.buildActivity(MyBidActivity.class).setup().get();
        Backend.waitFor("error", () -> State.BAD_TOKEN.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The default "x" tells a missing key apart from a cleared one: the screen must have
        // written an empty string, not removed the entry.
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"));
    }

    @Test
    public void myBidLoadsMoreAfterAFailedFirstLoad() throws Exception {
        State.User agent = user("卖方经纪三");
        State.User me = user("买方经纪三");
        JSONObject coo = cooperation(agent, "断网后参与的合作房");
        record("cooJoins", "cooId", coo.getString("id"), "userId", me.id, "buyerCustomerList", new JSONArray());
        login(me);
        String api = ConstUtils.apiUrl;
        // Port 1 on the loopback address accepts no connection here, so the first page load fails
        // and shows the network-error toast.
        ConstUtils.apiUrl = "http://127.0.0.1:1/api/app/user/api.php";
        MyBidActivity a;
        try {
            a = Robolectric.buildActivity(MyBidActivity.class).setup().get();
            Backend.waitFor("network error", () -> "网络不给力，请刷新".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The real address is restored before the load-more, so the retry below reaches the
            // server and returns the joined row.
            ConstUtils.apiUrl = api;
        }

        // Pulls the list up past its end, as the refresh layout reports it to its listener.
        SmartRefreshLayout layout = a.findViewById(R.id.refreshLayout);
        // Reads the listener the activity registered on the refresh layout, a private library
        // field, and calls onLoadMore directly instead of simulating a drag gesture. A rename of
        // that field in the library makes getDeclaredField throw NoSuchFieldException.
        Field field = SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        field.setAccessible(true);
        ((OnLoadMoreListener) field.get(layout)).onLoadMore(layout);
        ListView list = a.findViewById(R.id.action_list);
        // One row means load-more fetched the data even though the first page never arrived.
        waitRows(list, 1);
        assertEquals("断网后参与的合作房", rowText(list, 0, R.id.bid_house_name));
    }

    @Test
    public void browsingHistoryListsTheDeviceRecordsNewestFirstAndOpensEachByType() throws Exception {
        State.User agent = user("历史经纪");
        State.User me = user("看房人");
        login(me);
        // Must equal the deviceId stored by login(), since browse records are matched by device,
        // not by user.
        String appId = "dev9-" + me.id;
        JSONObject coo = cooperation(agent, "看过的合作");
        JSONObject share = record("shares", "houseId", house(agent, "看过的分享").getString("id"), "userId", agent.id,
                "shareMoney", "5", "utillTime", "2027-01-01");
        JSONObject pub = record("publishes", "houseId", house(agent, "看过的发布").getString("id"), "userId", agent.id);
        // The record types are 1 for a cooperation, 2 for a share and 3 for a publish, and each
        // opens a different detail screen below.
        record("browseRecords", "appId", appId, "type", "1", "itemId", coo.getString("id"));
        record("browseRecords", "appId", appId, "type", "2", "itemId", share.getString("id"));
        record("browseRecords", "appId", appId, "type", "3", "itemId", pub.getString("id"));
        // A record from another device for the same publish; the expected count of three shows it
        // is left out.
        record("browseRecords", "appId", "another-device", "type", "3", "itemId", pub.getString("id"));

        MyBrowsingHistoryActivity a = Robolectric.buildActivity(MyBrowsingHistoryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_my_browsing_history);
        waitRows(list, 3);
        // The record added last (the publish) is row 0, and the one added first (the cooperation)
        // is row 2.
        assertEquals("看过的发布", rowText(list, 0, R.id.browsing_history_house_title));
        assertEquals("看过的合作", rowText(list, 2, R.id.browsing_history_house_title));
        // Each row opens the detail screen for its type and passes the item id under that screen's
        // own extra key: publishId, shareId or cooperationId.
        Intent next = open(a, list, 0);
        assertEquals(PublishDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pub.getString("id"), next.getStringExtra("publishId"));
        next = open(a, list, 1);
        assertEquals(ShareDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(share.getString("id"), next.getStringExtra("shareId"));
        next = open(a, list, 2);
        assertEquals(AuctionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(coo.getString("id"), next.getStringExtra("cooperationId"));
    }

    @Test
    public void collectionsShowEachTabAndOpenTheDetail() throws Exception {
        State.User agent = user("收藏经纪");
        State.User me = user("收藏人");
        login(me);
        JSONObject coo = cooperation(agent, "收藏的合作");
        JSONObject share = record("shares", "houseId", house(agent, "收藏的分享").getString("id"), "userId", agent.id,
                "shareMoney", "5", "utillTime", "2027-01-01");
        JSONObject pub = record("publishes", "houseId", house(agent, "收藏的发布").getString("id"), "userId", agent.id);
        record("collections", "userId", me.id, "type", "1", "itemId", coo.getString("id"));
        record("collections", "userId", me.id, "type", "2", "itemId", share.getString("id"));
        record("collections", "userId", me.id, "type", "3", "itemId", pub.getString("id"));

        MyCollectionActivity a = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        ListView list = a.findViewById(R.id.collection_list);
        // The screen opens on the publish tab, so the single row is the type-3 collection.
        waitRows(list, 1);
        Intent next = open(a, list, 0);
        assertEquals(PublishDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pub.getString("id"), next.getStringExtra("publishId"));

        // Each tab click reloads the same ListView with that tab's collection type, and the
        // started Intent's class confirms which type is now listed.
        a.findViewById(R.id.auction_collection_tab).performClick();
        waitRows(list, 1);
        next = open(a, list, 0);
        assertEquals(AuctionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(coo.getString("id"), next.getStringExtra("cooperationId"));

        a.findViewById(R.id.share_collection_tab).performClick();
        waitRows(list, 1);
        next = open(a, list, 0);
        assertEquals(ShareDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(share.getString("id"), next.getStringExtra("shareId"));
    }

    @Test
    public void myStarListsFollowedAgentsAndOpensTheAgentPage() throws Exception {
        State.User agent = user("关注的经纪");
        // The row joins company and store with a hyphen, giving "好房公司-一店".
        agent.profile.put("agentCompany", "好房公司").put("agentStore", "一店");
        // This agent is not followed by the viewer, so the list holds one row.
        user("没关注的经纪");
        State.User me = user("粉丝");
        record("follows", "userId", me.id, "agentId", agent.id);
        login(me);

        MyStarActivity a = Robolectric.buildActivity(MyStarActivity.class).setup().get();
        ListView list = a.findViewById(R.id.mystarlist_listview);
        waitRows(list, 1);
        assertEquals("关注的经纪", rowText(list, 0, R.id.agent_hall_name));
        assertEquals("好房公司-一店", rowText(list, 0, R.id.tv_agent_company));
        Intent next = open(a, list, 0);
        assertEquals(AgentInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(agent.id, next.getStringExtra("userId"));
        // "0" is passed because the agent being opened is not the logged-in user.
        assertEquals("0", next.getStringExtra("myself"));
    }

    @Test
    public void myPublishListsMyListingsAndOpensTheirDetail() throws Exception {
        State.User me = user("发布经纪");
        State.User other = user("别的经纪");
        JSONObject h = house(me, "我发布的房");
        JSONObject pub = record("publishes", "houseId", h.getString("id"), "userId", me.id);
        // A share on the same house makes the row's state list both publishing and forwarding,
        // "发布中,转发中".
        record("shares", "houseId", h.getString("id"), "userId", me.id, "shareMoney", "5", "utillTime", "2027-01-01");
        // Another user's publish, excluded from the list of my publishes.
        record("publishes", "houseId", house(other, "别人发布的房").getString("id"), "userId", other.id);
        login(me);

        // as HouseResourceFragment starts its pages: init "1"
        MyPublishActivity a = Robolectric.buildActivity(MyPublishActivity.class,
                intent(MyPublishActivity.class, "init", "1")).setup().get();
        ListView list = a.findViewById(R.id.list_my_publish);
        waitRows(list, 1);
        assertEquals("我发布的房", rowText(list, 0, R.id.my_publish_table));
        assertEquals("状态:发布中,转发中", rowText(list, 0, R.id.my_publish_state));
        Intent next = open(a, list, 0);
        assertEquals(MyPublishDetailActivity.class.getName(), next.getComponent().getClassName());
        // This screen's extra key is "publishID", with a different case from the "publishId" that
        // PublishDetailActivity receives.
        assertEquals(pub.getString("id"), next.getStringExtra("publishID"));

        MyPublishDetailActivity d = Robolectric.buildActivity(MyPublishDetailActivity.class, next).setup().get();
        Backend.waitFor("detail", () -> text(d, R.id.tv_detail_title).equals("我发布的房"));
        assertEquals("13500000000", text(d, R.id.tv_detail_owner_phone));
        // One main picture, so the pager indicator reads "1/1".
        assertEquals("1/1", text(d, R.id.tv_page_indicator));
    }

    @Test
    public void starGroupShowsFollowedAgentsHousesAndArticles() throws Exception {
        State.User agent = user("大V经纪");
        State.User me = user("大V粉丝");
        JSONObject pub = record("publishes", "houseId", house(agent, "大V的房").getString("id"), "userId", agent.id);
        record("articles", "userId", agent.id, "title", "大V的文章", "content", "内容", "addDate", "2026-12-03",
                "readNum", "0", "authorName", "大V经纪");
        record("follows", "userId", me.id, "agentId", agent.id);
        login(me);

        StarGroupListActivity a = Robolectric.buildActivity(StarGroupListActivity.class).setup().get();
        RecyclerView agents = a.findViewById(R.id.star_group_agent_list);
        ListView list = a.findViewById(R.id.listview);
        // The horizontal strip of followed agents is a RecyclerView, separate from the ListView
        // that shows the selected agent's houses or articles.
        Backend.waitFor("agents", () -> agents.getAdapter() != null && agents.getAdapter().getItemCount() == 1);
        waitRows(list, 1);
        assertEquals("大V的房", rowText(list, 0, R.id.star_group_house_title_text));
        a.findViewById(R.id.star_group_tab_article).performClick();
        // The condition reads list.getAdapter() on every check, so it still holds if switching
        // tabs sets a new adapter on the list.
        Backend.waitFor("articles", () -> list.getAdapter().getCount() == 1
                && "大V的文章".equals(rowText(list, 0, R.id.title_text)));
    }

    @Test
    public void starGroupChatsWithAFollowedAgentAndRefusesOneWhoTakesNoChats() throws Exception {
        State.User agent = user("可咨询大V");
        State.User quiet = user("不可咨询大V");
        // canChatStatus "0" marks this agent as one who takes no chats.
        quiet.profile.put("canChatStatus", "0");
        record("publishes", "houseId", house(quiet, "安静大V的房").getString("id"), "userId", quiet.id);
        State.User me = user("咨询的粉丝");
        record("follows", "userId", me.id, "agentId", agent.id);
        record("follows", "userId", me.id, "agentId", quiet.id);
        login(me);

        StarGroupListActivity a = Robolectric.buildActivity(StarGroupListActivity.class).setup().get();
        RecyclerView agents = a.findViewById(R.id.star_group_agent_list);
        Backend.waitFor("agents", () -> agents.getAdapter() != null && agents.getAdapter().getItemCount() == 2);
        RecyclerView.Adapter adapter = agents.getAdapter();
        // Builds and binds strip rows by hand with view type 0, so the chat button's listener is
        // attached without relying on the strip's layout. Position 1 is the quiet agent, the
        // second one followed.
        RecyclerView.ViewHolder quietRow = adapter.createViewHolder(agents, 0);
        adapter.bindViewHolder(quietRow, 1);
        quietRow.itemView.findViewById(R.id.chat_button).performClick();
        Backend.waitFor("no request", () -> true);
        // Tapping chat on the quiet agent must create no chat record for that agent.
        assertEquals(0, count("chats", quiet.id));

        RecyclerView.ViewHolder row = adapter.createViewHolder(agents, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("可咨询大V", ((TextView) row.itemView.findViewById(R.id.name_text)).getText().toString());
        row.itemView.findViewById(R.id.chat_button).performClick();
        // A chat with the agent who accepts chats creates exactly one record on the server before
        // the chat screen starts.
        Backend.waitFor("chat", () -> count("chats", agent.id) == 1);
        Backend.waitFor("chat screen", () -> {
            // peekNextStartedActivity leaves the Intent in place, so getNextStartedActivity below
            // can still read its targetId.
            Intent next = shadowOf(a).peekNextStartedActivity();
            return next != null && ChatActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The chat is addressed by the agent's IM id, not by the user id.
        assertEquals(agent.imId, shadowOf(a).getNextStartedActivity().getStringExtra("targetId"));

        // tapping the second agent of the strip loads that agent's houses
        ListView list = a.findViewById(R.id.listview);
        // Clicks on strip children need the RecyclerView to have laid out both rows first.
        Backend.waitFor("strip laid out", () -> agents.getChildCount() == 2);
        agents.getChildAt(1).performClick();
        Backend.waitFor("quiet agent's houses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && "安静大V的房".equals(rowText(list, 0, R.id.star_group_house_title_text)));
    }

    @Test
    public void starGroupTabsAskForAFollowWhenTheAgentsCannotLoad() throws Exception {
        login(user("断网的粉丝"));
        String api = ConstUtils.apiUrl;
        // No connection can be made, so the followed-agent list stays empty.
        ConstUtils.apiUrl = "http://127.0.0.1:1" + StubServer.API_PATH;
        try {
            StarGroupListActivity a = Robolectric.buildActivity(StarGroupListActivity.class).setup().get();
            Backend.waitFor("error", () -> "网络不给力，请刷新".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            a.findViewById(R.id.star_group_tab_house).performClick();
            // Checked right after the click without waiting: with no agent loaded, the house tab
            // only prompts the user to follow one.
            assertEquals("请先关注一位大V", ShadowToast.getTextOfLatestToast());
        } finally {
            ConstUtils.apiUrl = api;
        }
    }

    /**
     * Counts rows whose agentId matches. optString gives "" for a row without agentId, so such
     * rows are not counted for a real id.
     */
    private int count(String table, String agentId) {
        int n = 0;
        for (JSONObject r : server.state.table(table)) {
            if (r.optString("agentId").equals(agentId)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void missionScreenShows() {
        // No user is logged in and no data is seeded here; the screen is expected to list four
        // rows, with the fixed title below in row 0.
        MyMissionActivity m = Robolectric.buildActivity(MyMissionActivity.class).setup().get();
        ListView list = m.findViewById(R.id.list_my_mission);
        waitRows(list, 4);
        assertEquals("xhsjshshsg", rowText(list, 0, R.id.mission_table));
    }

    @Test
    public void notificationGroupListAndDetailMarkAMessageRead() throws Exception {
        State.User me = user("收消息的人");
        login(me);
        // Adds a group-"1" message on the server for this user; its msgId, content and send time
        // are reused below.
        JSONObject msg = MineActions.addMessage(server.state, me, "1", "您的房源已通过审核");
        // as the home page stores each pushed message
        DBManager db = new DBManager(app);
        // Stores the same message locally, because the group list reads its unread count from this
        // database and shows "1".
        db.savePushMessage(msg.getInt("msgId"), Integer.parseInt(me.id), msg.getString("msgContent"),
                msg.getString("planSendTime"), "1", 0);
        // The database is closed before the screens open their own DBManager on it.
        db.closeDatabase();

        NotificationGroupListActivity g = Robolectric.buildActivity(NotificationGroupListActivity.class).setup().get();
        ListView groups = g.findViewById(R.id.grouplist_listview);
        waitRows(groups, 1);
        assertEquals("您的房源已通过审核", rowText(groups, 0, R.id.tv_notification_type_desc));
        assertEquals("1", rowText(groups, 0, R.id.tv_notification_type_unreadcount_desc));
        Intent next = open(g, groups, 0);
        assertEquals(NotificationListActivity.class.getName(), next.getComponent().getClassName());
        // The tapped group passes its type, "1", which the message list uses to pick its messages
        // and the "系统通知" title.
        assertEquals("1", next.getStringExtra("groupId"));

        NotificationListActivity l = Robolectric.buildActivity(NotificationListActivity.class, next).setup().get();
        ListView messages = l.findViewById(R.id.notificationlist_listview);
        waitRows(messages, 1);
        assertEquals("系统通知", text(l, R.id.notificationlist_txtTitle));
        // The row is rebound before and after the tap, so the change in the unread badge comes
        // from the data, not from the old view.
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_notification_type_one_unreadcount_desc).getVisibility());
        // Opening the message marks it read: the rebound row hides the badge and the local unread
        // count drops to 0.
        next = open(l, messages, 0);
        row = messages.getAdapter().getView(0, null, messages);
        assertEquals(View.GONE, row.findViewById(R.id.tv_notification_type_one_unreadcount_desc).getVisibility());
        db = new DBManager(app);
        assertEquals(0, db.getUnreadCount());
        db.closeDatabase();

        assertEquals(NotificationDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail receives msgId as a string and loads the content and send time from the
        // server.
        assertEquals(msg.getString("msgId"), next.getStringExtra("msgId"));
        NotificationDetailActivity d = Robolectric.buildActivity(NotificationDetailActivity.class, next).setup().get();
        Backend.waitFor("detail", () -> text(d, R.id.notificationDetail_txtContent).equals("您的房源已通过审核"));
        assertEquals(msg.getString("planSendTime"), text(d, R.id.notificationDetail_txtTime));
    }

    @Test
    public void notificationDetailOfAnUnknownMessageShowsTheError() {
        NotificationDetailActivity d = Robolectric.buildActivity(NotificationDetailActivity.class,
                intent(NotificationDetailActivity.class, "msgId", "999999")).setup().get();
        Backend.waitFor("error", () -> "消息不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void noNotificationsShowsTheEmptyView() throws Exception {
        login(user("没消息的人"));
        NotificationGroupListActivity g = Robolectric.buildActivity(NotificationGroupListActivity.class).setup().get();
        // Checked straight after setup: with no messages, the empty view shows and the group list
        // is not visible.
        assertEquals(View.VISIBLE, g.findViewById(R.id.notificationgrouplist_default_rootview).getVisibility());
        assertFalse(g.findViewById(R.id.grouplist_listview).getVisibility() == View.VISIBLE);
    }
}
