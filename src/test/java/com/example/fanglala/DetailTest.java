/*
 * Tests the listing, share, agent, article, cooperation, report and chat screens under Robolectric
 * against a StubServer. The helpers fill the server's tables directly: user adds a named user with
 * a counted phone number, house adds a complete house record, record adds any row, and login
 * writes the preferences of a logged-in device. A test then opens an activity with its Intent
 * extras, waits with Backend.waitFor for the replies, clicks, and checks both the views and the
 * tables through count and find. record returns the same JSONObject it stores, so a test can read
 * fields the server later changes on it, as the cooperation status tests do.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.fanglala.Activity.AgentArticleListActivity;
import com.example.fanglala.Activity.AgentHouseListActivity;
import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.Activity.ArticleListActivity;
import com.example.fanglala.Activity.ArticleWebActivity;
import com.example.fanglala.Activity.AgentReportActivity;
import com.example.fanglala.Activity.ArticleDetailActivity;
import com.example.fanglala.Activity.AuctionDetailActivity;
import com.example.fanglala.Activity.AuctionStatusReportActivity;
import com.example.fanglala.Activity.HouseReportActivity;
import com.example.fanglala.Activity.MyPublishDetailActivity;
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Activity.ShareDetailActivity;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import android.app.Dialog;

import backend.State;
import backend.StubServer;
import cn.jpush.im.android.api.JMessageClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private final StubServer server = Backend.server();
    private Application app;
    /**
     * Static counter, increased before each use: the first user gets phone 13908000001, the next
     * 13908000002. Photo file names draw from it too, which only skips numbers. Past 9999 the
     * padded part grows to five digits.
     */
    private static int phones = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Chat tests check JMessage conversations, so no IM login may carry over from an earlier
        // test.
        JMessageClient.logout();
    }

    /**
     * Adds a user with password pw and a fresh phone number, then sets the profile userName that
     * agent pages and lists show.
     */
    private State.User user(String name) {
        State.User u = server.state.addUser("1390800" + String.format("%04d", ++phones), "pw");
        try {
            u.profile.put("userName", name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return u;
    }

    /** Logs the user in on the device as LoginActivity stores a login. */
    private void login(State.User u) {
        // Together with the device id and user id, these are the preferences the detail screens
        // read to act as this user.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(u));
        SharedPreferencesUtils.setParam(app, "deviceId", "dev-" + u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_userid", u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMID", u.imId);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMSecret", u.imSecret);
    }

    /** A house as PublishActivity submits it, owned by the agent. */
    private JSONObject house(State.User agent, String title) throws Exception {
        // Status 1 and the three empty picture lists give the detail screens a listing with every
        // field set and no images to load.
        JSONObject h = new JSONObject().put("id", server.state.newId()).put("userId", agent.id).put("status", "1")
                .put("houseTitle", title).put("price", "150").put("acreage", "90").put("roomNum", "3").put("hallNum", "2")
                .put("bathroomNum", "1").put("orientation", "南").put("decorationLevel", "精装修").put("type", "住宅")
                .put("limitYear", "满五").put("villageName", "幸福小区").put("floor", "中层").put("houseCode8", "12345678")
                .put("houseDesc", "采光好").put("houseLabel", "近地铁,学区").put("mainSellPoint", "满五唯一")
                .put("area", "高新区").put("mainPicUrls", new JSONArray()).put("outPicUrls", new JSONArray())
                .put("designPicUrls", new JSONArray());
        // Screens reach the house through publish, share or cooperation records that hold its id.
        server.state.table("houses").add(h);
        return h;
    }

    /**
     * kv alternates field name and value, so each name must be a String; an odd count throws
     * ArrayIndexOutOfBoundsException on the last value. An id from newId is always added first.
     */
    private JSONObject record(String table, Object... kv) throws Exception {
        JSONObject r = new JSONObject().put("id", server.state.newId());
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        server.state.table(table).add(r);
        return r;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Same alternation as record, but every value is a String extra; the Intent targets the class
     * within the test application.
     */
    private static Intent intent(Class<?> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    /**
     * Counts rows whose field, read with optString, equals value; a row without the field reads as
     * an empty string, so it matches only when value is empty.
     */
    private int count(String table, String field, String value) {
        int n = 0;
        for (JSONObject r : server.state.table(table)) {
            if (r.optString(field).equals(value)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void publishDetailShowsTheListingCollectsAndRecordsTheBrowse() throws Exception {
        State.User agent = user("王经纪");
        State.User buyer = user("买家");
        JSONObject h = house(agent, "阳光三居");
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        login(buyer);

        PublishDetailActivity a = Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", p.getString("id"))).setup().get();
        // The title appears only after the detail reply, and the browse record is written by a
        // separate request, hence the second wait.
        Backend.waitFor("title", () -> text(a, R.id.title_text).equals("阳光三居"));
        assertTrue(text(a, R.id.village_name).contains("幸福小区"));
        Backend.waitFor("browse record", () -> count("browseRecords", "itemId", p.optString("id")) == 1);

        // The collect control toggles: the first tap adds a collection for this publish, the
        // second removes it.
        a.findViewById(R.id.collect_layout).performClick();
        Backend.waitFor("collected", () -> count("collections", "itemId", p.optString("id")) == 1);
        Backend.waitFor("toast", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.collect_layout).performClick();
        Backend.waitFor("uncollected", () -> count("collections", "itemId", p.optString("id")) == 0);
    }
    @Test
    public void agentPageFollowsThenUnfollowsAndListsHousesAndArticles() throws Exception {
        State.User agent = user("李经纪");
        // The agent page joins area and zone with a hyphen, which is what the text_area check
        // expects.
        agent.profile.put("area", "湖里").put("zone", "五缘湾");
        State.User buyer = user("看客");
        JSONObject h = house(agent, "湖景两居");
        record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        JSONObject article = record("articles", "userId", agent.id, "title", "选房心得", "content", "多看几套", "addDate", "2026-12-01",
                "readNum", "3", "authorName", "李经纪");
        login(buyer);

        AgentInfoActivity a = Robolectric.buildActivity(AgentInfoActivity.class,
                intent(AgentInfoActivity.class, "userId", agent.id, "myself", "0")).setup().get();
        Backend.waitFor("name", () -> text(a, R.id.text_name).equals("李经纪"));
        assertEquals("湖里-五缘湾", text(a, R.id.text_area));
        // The same ListView shows the houses and, after the tab switch, the articles; its adapter
        // count shows which tab's data is loaded.
        ListView list = a.findViewById(R.id.list_view);
        Backend.waitFor("houses", () -> list.getAdapter().getCount() == 1);

        a.findViewById(R.id.button_focus).performClick();
        Backend.waitFor("followed", () -> count("follows", "agentId", agent.id) == 1);
        // The button text changes only after the follow reply, so both the table and the label are
        // waited on before tapping again.
        Backend.waitFor("the follow shown", () -> text(a, R.id.button_focus).equals("取消关注"));
        a.findViewById(R.id.button_focus).performClick();
        Backend.waitFor("unfollowed", () -> count("follows", "agentId", agent.id) == 0);

        a.findViewById(R.id.article_tab_layout).performClick();
        Backend.waitFor("articles", () -> list.getAdapter().getCount() == 1
                && list.getAdapter().getItem(0).toString().contains("选房心得"));
        // A click on row 0 must start ArticleDetailActivity with that article's id as the
        // articleId extra.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(article.getString("id"), next.getStringExtra("articleId"));
    }

    @Test
    public void agentPageKeepsItsArticlesWhenTheUserComesBackFromOne() throws Exception {
        State.User agent = user("回看经纪");
        JSONObject h = house(agent, "回看时的房");
        record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        JSONObject article = record("articles", "userId", agent.id, "title", "回看的文章", "content", "内容",
                "addDate", "2026-12-04", "readNum", "0", "authorName", "回看经纪");
        // The controller is kept so the test can drive the page through stop and restart as if the
        // user came back.
        org.robolectric.android.controller.ActivityController<AgentInfoActivity> page = Robolectric.buildActivity(
                AgentInfoActivity.class, intent(AgentInfoActivity.class, "userId", agent.id, "myself", "0")).setup();
        AgentInfoActivity a = page.get();
        ListView list = a.findViewById(R.id.list_view);
        Backend.waitFor("houses", () -> list.getAdapter().getCount() == 1);
        a.findViewById(R.id.article_tab_layout).performClick();
        Backend.waitFor("articles", () -> list.getAdapter().getCount() == 1
                && list.getAdapter().getItem(0).toString().contains("回看的文章"));
        list.performItemClick(null, 0, 0);
        assertEquals(ArticleDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The name change lets the test see when the restart's reload has reached the screen.
        agent.profile.put("userName", "回看经纪二");
        // Leaving and coming back reloads the page; the articles tab was open, so the list must
        // still show articles afterwards.
        page.pause().stop().restart().start().resume();
        Backend.waitFor("the page reloaded", () -> text(a, R.id.text_name).equals("回看经纪二"));
        // A fixed second lets a late house reply arrive; if it took over the list, the count and
        // row checks below would fail.
        long settled = System.currentTimeMillis() + 1000;
        Backend.waitFor("the house page answered", () -> System.currentTimeMillis() > settled);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("回看的文章"));
        list.performItemClick(null, 0, 0);
        assertEquals(article.getString("id"), shadowOf(a).getNextStartedActivity().getStringExtra("articleId"));

        com.scwang.smart.refresh.layout.SmartRefreshLayout layout = a.findViewById(R.id.refresh_layout);
        // The load-more listener is private inside SmartRefreshLayout, so reflection reads it and
        // calls it directly instead of simulating a pull.
        java.lang.reflect.Field field = com.scwang.smart.refresh.layout.SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        field.setAccessible(true);
        ((com.scwang.smart.refresh.layout.listener.OnLoadMoreListener) field.get(layout))
                .onLoadMore((com.scwang.smart.refresh.layout.api.RefreshLayout) layout);
        // With one article and no further page, load-more ends with a no-more-data toast and
        // leaves the list at one row.
        Backend.waitFor("no more", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void houseTabTappedWithTheServerUnreachableClosesTheLoadingDialog() throws Exception {
        State.User agent = user("断网经纪");
        AgentInfoActivity a = Robolectric.buildActivity(AgentInfoActivity.class,
                intent(AgentInfoActivity.class, "userId", agent.id, "myself", "0")).setup().get();
        Backend.waitFor("name", () -> text(a, R.id.text_name).equals("断网经纪"));
        String api = com.example.fanglala.Utils.ConstUtils.apiUrl;
        // Keeps the API path but swaps in an unreachable host, so only the house tab's request
        // fails after the page has loaded.
        com.example.fanglala.Utils.ConstUtils.apiUrl = "http://127.0.0.1:1" + StubServer.API_PATH;
        try {
            a.findViewById(R.id.house_tab_layout).performClick();
            // The loading dialog must show right after the tap and must be closed once the error
            // toast appears.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Backend.waitFor("the error", () -> "网络不给力，请刷新".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            com.example.fanglala.Utils.ConstUtils.apiUrl = api;
        }
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chatOpenedFromAgentPageSendsAMessage() throws Exception {
        State.User agent = user("赵经纪");
        State.User buyer = user("聊天者");
        login(buyer);
        AgentInfoActivity a = Robolectric.buildActivity(AgentInfoActivity.class,
                intent(AgentInfoActivity.class, "userId", agent.id, "myself", "0")).setup().get();
        Backend.waitFor("name", () -> text(a, R.id.text_name).equals("赵经纪"));
        a.findViewById(R.id.button_chat).performClick();
        // peekNextStartedActivity leaves the Intent queued; getNextStartedActivity below then
        // takes it.
        Backend.waitFor("chat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The chat opens with the agent's IM id as its target, and a chats record for the agent is
        // written first.
        assertEquals(agent.imId, next.getStringExtra("targetId"));
        assertEquals(1, count("chats", "agentId", agent.id));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("这套房还在吗");
        chat.findViewById(R.id.chat_send).performClick();
        ListView messages = chat.findViewById(R.id.chat_messages);
        Backend.waitFor("message shown", () -> messages.getAdapter().getCount() == 1);
        // The message list holds the sent text itself, and the IM conversation with the agent
        // holds one message.
        assertEquals("这套房还在吗", messages.getAdapter().getItem(0));
        assertEquals(1, JMessageClient.getSingleConversation(agent.imId, "").getAllMessage().size());
    }

    @Test
    public void leavingADetailBeforeItArrivesIsHarmless() throws Exception {
        State.User agent = user("回复慢的经纪");
        JSONObject h = house(agent, "回复慢的房源");
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        JSONObject share = record("shares", "houseId", h.getString("id"), "userId", agent.id, "shareMoney", "5",
                "utillTime", "2099-12-31");
        login(agent);
        // the stand-in answers only once the lock is free, so the replies come after the screens are gone
        synchronized (server.state) {
            Robolectric.buildActivity(AgentInfoActivity.class,
                    intent(AgentInfoActivity.class, "userId", agent.id, "myself", "0")).setup().pause().stop().destroy();
            Robolectric.buildActivity(ShareDetailActivity.class,
                    intent(ShareDetailActivity.class, "shareId", share.getString("id"))).setup().pause().stop().destroy();
            Robolectric.buildActivity(PublishDetailActivity.class,
                    intent(PublishDetailActivity.class, "publishId", p.getString("id"))).setup().pause().stop().destroy();
            Robolectric.buildActivity(MyPublishDetailActivity.class,
                    intent(MyPublishDetailActivity.class, "publishID", p.getString("id"))).setup().pause().stop().destroy();
        }
        // After the lock is released, the late replies reach destroyed screens; the test passes if
        // that second of waiting throws nothing.
        long end = System.currentTimeMillis() + 1000;
        Backend.waitFor("the late replies", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void shareDetailShowsTheHouseAndItsChatSendsTheListing() throws Exception {
        State.User agent = user("钱经纪");
        State.User buyer = user("分享读者");
        JSONObject h = house(agent, "江景大平层");
        JSONObject share = record("shares", "houseId", h.getString("id"), "userId", agent.id, "shareMoney", "5",
                "utillTime", "2026-12-31");
        login(buyer);
        ShareDetailActivity a = Robolectric.buildActivity(ShareDetailActivity.class,
                intent(ShareDetailActivity.class, "shareId", share.getString("id"))).setup().get();
        Backend.waitFor("title", () -> text(a, R.id.tv_house_title).equals("江景大平层"));
        assertEquals("钱经纪", text(a, R.id.tv_agent_name));

        a.findViewById(R.id.btn_chat).performClick();
        Backend.waitFor("chat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // Opening the chat from a share also sends one message into the conversation with the
        // agent.
        assertTrue(JMessageClient.getSingleConversation(agent.imId, "").getAllMessage().size() == 1);
    }

    @Test
    public void joiningACooperationStoresTheBuyersCustomers() throws Exception {
        State.User agent = user("孙经纪");
        State.User other = user("合作者");
        JSONObject h = house(agent, "地铁口一居");
        JSONObject coo = record("cooperations", "houseId", h.getString("id"), "userId", agent.id,
                "cooperationDivideSellerPercentage", "60", "cooperationDivideBuyerPercentage", "40", "infoCost", "100",
                "cooStartTime", "2026-12-01", "cooEndTime", "2026-12-31", "status", "open");
        login(other);
        AuctionDetailActivity a = Robolectric.buildActivity(AuctionDetailActivity.class,
                intent(AuctionDetailActivity.class, "cooperationId", coo.getString("id"))).setup().get();
        Backend.waitFor("browse record", () -> count("browseRecords", "itemId", coo.optString("id")) == 1);

        a.findViewById(R.id.bt_detail_composition).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The add button puts a customer row into the table; its first two cells take the
        // customer's name and phone.
        dialog.findViewById(R.id.add_button).performClick();
        TableRow row = (TableRow) ((TableLayout) dialog.findViewById(R.id.tableLayout)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("张三");
        ((EditText) row.getChildAt(1)).setText("13700000000");
        dialog.findViewById(R.id.submit_button).performClick();
        Backend.waitFor("joined", () -> count("cooJoins", "cooId", coo.optString("id")) == 1);
        // After joining, the server stores the customer list with the join, and the button text
        // changes.
        Backend.waitFor("button", () -> ((TextView) a.findViewById(R.id.bt_detail_composition)).getText().toString().equals("已参与"));
        JSONObject join = server.state.find("cooJoins", "cooId", coo.getString("id"));
        assertEquals("张三", join.getJSONArray("buyerCustomerList").getJSONObject(0).getString("userName"));
    }

    @Test
    public void cooperationReportedUnsold() throws Exception {
        State.User agent = user("周经纪");
        JSONObject h = house(agent, "老城区三居");
        JSONObject coo = record("cooperations", "houseId", h.getString("id"), "userId", agent.id, "status", "open");
        State.User joiner = user("吴经纪");
        // The joiner must already be in cooJoins for the status report screen to accept a report
        // from them.
        record("cooJoins", "cooId", coo.getString("id"), "userId", joiner.id, "buyerCustomerList", new JSONArray());
        login(joiner);
        AuctionStatusReportActivity a = Robolectric.buildActivity(AuctionStatusReportActivity.class,
                intent(AuctionStatusReportActivity.class, "cooId", coo.getString("id"))).setup().get();
        a.findViewById(R.id.checkbox_fail).performClick();
        a.findViewById(R.id.btn_submit).performClick();
        // coo is the object held in the table, so the server's status change shows on it directly.
        Backend.waitFor("unsold", () -> coo.optString("status").equals("unsold"));
    }

    /**
     * Writes a tiny file of fixed bytes under a new name in the cache directory and returns its
     * path in the list shape the picker's result uses.
     */
    private ArrayList<String> photo() throws Exception {
        File f = new File(app.getCacheDir(), "report" + (++phones) + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(f.getAbsolutePath());
        return paths;
    }

    /** Taps the grid's add cell and answers the picker with one photo. */
    private void pickPhoto(Activity a, int gridId) throws Exception {
        AdapterView<?> grid = a.findViewById(gridId);
        // Row 0 is taken as the grid's add cell; the click starts the picker, whose Intent is then
        // answered with the photo path under the result extra.
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", photo()));
    }

    @Test
    public void reportingAHouseWithAPhoto() throws Exception {
        State.User agent = user("吴经纪");
        State.User buyer = user("举报人");
        JSONObject h = house(agent, "虚假房源");
        login(buyer);
        HouseReportActivity a = Robolectric.buildActivity(HouseReportActivity.class,
                intent(HouseReportActivity.class, "houseId", h.getString("id"))).setup().get();
        a.findViewById(R.id.no_viewing_layout).performClick();
        pickPhoto(a, R.id.house_report_photo_gridview);
        a.findViewById(R.id.house_report_submit).performClick();
        Backend.waitFor("report", () -> count("reports", "targetId", h.optString("id")) == 1);
        JSONObject r = server.state.find("reports", "targetId", h.getString("id"));
        // Choosing the no-viewing reason sends that reason text, and the single picked photo is
        // stored in pics.
        assertEquals("该房源无法带看", r.getString("reportReason"));
        assertEquals(1, r.getJSONArray("pics").length());
    }

    @Test
    public void reportingAUserWithAPhoto() throws Exception {
        State.User agent = user("郑经纪");
        State.User buyer = user("举报者");
        login(buyer);
        AgentReportActivity a = Robolectric.buildActivity(AgentReportActivity.class,
                intent(AgentReportActivity.class, "userId", agent.id)).setup().get();
        a.findViewById(R.id.layout_reason_2).performClick();
        pickPhoto(a, R.id.grid_view_images);
        a.findViewById(R.id.button_submit).performClick();
        Backend.waitFor("report", () -> count("reports", "targetId", agent.id) == 1);
        // Reports against a user are stored with kind user, in the same reports table as house
        // reports.
        assertEquals("user", server.state.find("reports", "targetId", agent.id).getString("kind"));
    }

    @Test
    public void reportingAUserWithALargeThenASmallPhotoSendsBoth() throws Exception {
        State.User agent = user("大图经纪");
        login(user("大图举报者"));
        AgentReportActivity a = Robolectric.buildActivity(AgentReportActivity.class,
                intent(AgentReportActivity.class, "userId", agent.id)).setup().get();
        a.findViewById(R.id.layout_reason_1).performClick();
        File big = new File(app.getCacheDir(), "report-big" + (++phones) + ".png");
        // 400 by 400 pixels of seeded random colour, about 480,000 bytes of pixel data that PNG
        // can barely shrink, puts the file over the size that triggers compression.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        javax.imageio.ImageIO.write(image, "png", big);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(big.getAbsolutePath()); // over 200 KB: compressed first
        // The small photo follows the large one, so both the compressed and the plain upload path
        // are taken in one report.
        paths.addAll(photo());
        AdapterView<?> grid = a.findViewById(R.id.grid_view_images);
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
        a.findViewById(R.id.button_submit).performClick();
        Backend.waitFor("report", () -> count("reports", "targetId", agent.id) == 1);
        assertEquals(2, server.state.find("reports", "targetId", agent.id).getJSONArray("pics").length());
    }

    @Test
    public void readingAnArticleCountsTheRead() throws Exception {
        State.User agent = user("冯经纪");
        JSONObject art = record("articles", "userId", agent.id, "title", "税费怎么算", "content", "契税个税",
                "addDate", "2026-12-02", "readNum", "7", "authorName", "冯经纪");
        ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class,
                intent(ArticleDetailActivity.class, "articleId", art.getString("id"))).setup().get();
        Backend.waitFor("title", () -> text(a, R.id.text_article_title).equals("税费怎么算"));
        // Opening the article increments its read count on the server, here from 7 to 8.
        assertEquals("8", art.getString("readNum"));
    }
    @Test
    public void chatFromAListingSendsTheListingAndOpensTheChat() throws Exception {
        State.User agent = user("陈经纪");
        State.User buyer = user("询价人");
        JSONObject h = house(agent, "花园洋房");
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        login(buyer);
        PublishDetailActivity a = Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", p.getString("id"))).setup().get();
        Backend.waitFor("title", () -> text(a, R.id.title_text).equals("花园洋房"));
        a.findViewById(R.id.chat_button).performClick();
        Backend.waitFor("chat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("陈经纪", next.getStringExtra("conv_title"));
        assertEquals(1, count("chats", "agentId", agent.id));
        String sent = ((cn.jpush.im.android.api.content.TextContent) JMessageClient
                .getSingleConversation(agent.imId, "").getAllMessage().get(0).getContent()).getText();
        // The listing message sent before the chat opens contains the house title and ends with
        // the publish id.
        assertTrue(sent.contains("花园洋房") && sent.endsWith(p.getString("id")));
    }

    @Test
    public void paidCallIsChargedThenDials() throws Exception {
        State.User agent = user("林经纪");
        State.User buyer = user("来电人");
        JSONObject h = house(agent, "小户型");
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        login(buyer);
        PublishDetailActivity a = Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", p.getString("id"))).setup().get();
        Backend.waitFor("title", () -> text(a, R.id.title_text).equals("小户型"));
        a.findViewById(R.id.call_button).performClick();
        Backend.waitFor("dialer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent dial = shadowOf(a).getNextStartedActivity();
        // The call is charged on the server before the dialer opens with the agent's phone number.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + agent.phone, dial.getDataString());
        assertEquals(1, count("callCharges", "agentId", agent.id));
    }

    @Test
    public void aMissingListingShowsTheServersError() {
        login(user("迷路者"));
        Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", "no-such-id")).setup();
        Backend.waitFor("error toast", () -> "房源不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callOnAListingThatDidNotLoadDoesNothing() {
        login(user("拨号者"));
        PublishDetailActivity a = Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", "no-such-id")).setup().get();
        Backend.waitFor("error toast", () -> "房源不存在".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.call_button).performClick();
        // The main looper is drained first, so any activity a delayed handler would start has been
        // started before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void aReportWithoutReasonOrPhotoIsRefused() throws Exception {
        State.User agent = user("何经纪");
        JSONObject h = house(agent, "待举报");
        login(user("空举报"));
        HouseReportActivity a = Robolectric.buildActivity(HouseReportActivity.class,
                intent(HouseReportActivity.class, "houseId", h.getString("id"))).setup().get();
        // The reason is checked before the photo: the first submit fails on the reason, the
        // second, with a reason chosen, on the missing photo.
        a.findViewById(R.id.house_report_submit).performClick();
        Backend.waitFor("no reason", () -> "请至少选择一个举报原因".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.photo_mismatches).performClick();
        a.findViewById(R.id.house_report_submit).performClick();
        Backend.waitFor("no photo", () -> "请至少添加一张图片证据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("reports", "targetId", h.getString("id")));
    }

    @Test
    public void agentHouseAndArticleListsOpenTheirDetails() throws Exception {
        State.User agent = user("罗经纪");
        JSONObject h = house(agent, "全部房源之一");
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        JSONObject art = record("articles", "userId", agent.id, "title", "全部文章之一", "content", "内容",
                "addDate", "2026-12-03", "readNum", "0", "authorName", "罗经纪");

        AgentHouseListActivity houses = Robolectric.buildActivity(AgentHouseListActivity.class,
                intent(AgentHouseListActivity.class, "userId", agent.id)).setup().get();
        ListView hl = houses.findViewById(R.id.lv_agent_house_list);
        // The adapter may still be null before the first reply, hence the null check inside the
        // wait.
        Backend.waitFor("houses", () -> hl.getAdapter() != null && hl.getAdapter().getCount() == 1);
        hl.performItemClick(null, 0, 0);
        Intent next = shadowOf(houses).getNextStartedActivity();
        assertEquals(PublishDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(p.getString("id"), next.getStringExtra("publishId"));

        AgentArticleListActivity articles = Robolectric.buildActivity(AgentArticleListActivity.class,
                intent(AgentArticleListActivity.class, "userId", agent.id)).setup().get();
        ListView al = articles.findViewById(R.id.lv_agent_article_list);
        Backend.waitFor("articles", () -> al.getAdapter() != null && al.getAdapter().getCount() == 1);
        al.performItemClick(null, 0, 0);
        next = shadowOf(articles).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(art.getString("id"), next.getStringExtra("articleId"));
    }

    @Test
    public void articleListShowsTheNewsAndOpensOne() {
        ArticleListActivity a = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        // ArticleListActivity does not load on its own here; refreshData starts the load.
        a.refreshData(); // as HouseResourceFragment does when its articles page shows
        ListView list = a.findViewById(R.id.article_list);
        Backend.waitFor("news", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The second row opens ArticleWebActivity with that item's url.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://articles.housing.example/news/2", next.getStringExtra("url"));
    }
    @Test
    public void articleRowsStillShownWhenAPullToRefreshStartsCanBeTapped() throws Exception {
        ArticleListActivity a = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        a.refreshData();
        ListView list = a.findViewById(R.id.article_list);
        Backend.waitFor("news", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        com.scwang.smart.refresh.layout.SmartRefreshLayout layout = a.findViewById(R.id.refresh_view);
        java.lang.reflect.Field field = com.scwang.smart.refresh.layout.SmartRefreshLayout.class.getDeclaredField("mRefreshListener");
        field.setAccessible(true);
        ((com.scwang.smart.refresh.layout.listener.OnRefreshListener) field.get(layout)).onRefresh(layout);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
        }
        Backend.waitFor("the refreshed news", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 1);
        Intent next = null;
        // The taps during the refresh may have started activities too; the loop drains the queue
        // and keeps only the last Intent, the one from the final tap.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            next = i;
        }
        assertEquals("https://articles.housing.example/news/2", next.getStringExtra("url"));
    }
    @Test
    public void followingAListingsAgentFromItsAgentList() throws Exception {
        State.User agent = user("黄经纪");
        State.User buyer = user("关注者");
        JSONObject h = house(agent, "临河三居");
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        login(buyer);
        PublishDetailActivity a = Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", p.getString("id"))).setup().get();
        ListView agents = a.findViewById(R.id.agent_list);
        Backend.waitFor("agents", () -> agents.getAdapter() != null && agents.getAdapter().getCount() == 1);
        // Builds row 0 from the adapter and uses its follow control to toggle following the
        // listing's agent.
        View row = agents.getAdapter().getView(0, null, agents);
        assertEquals("黄经纪", ((TextView) row.findViewById(R.id.tv_agent_name)).getText().toString());
        row.findViewById(R.id.rl_agent_focus).performClick();
        Backend.waitFor("followed", () -> count("follows", "agentId", agent.id) == 1);
        Backend.waitFor("toast", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        row.findViewById(R.id.rl_agent_focus).performClick();
        Backend.waitFor("unfollowed", () -> count("follows", "agentId", agent.id) == 0);
    }

    @Test
    public void chatFromACooperationGoesToItsAgent() throws Exception {
        State.User agent = user("梁经纪");
        JSONObject h = house(agent, "合作房源");
        JSONObject coo = record("cooperations", "houseId", h.getString("id"), "userId", agent.id, "status", "open");
        login(user("合作询问"));
        AuctionDetailActivity a = Robolectric.buildActivity(AuctionDetailActivity.class,
                intent(AuctionDetailActivity.class, "cooperationId", coo.getString("id"))).setup().get();
        // The browse record and the agent list show that the detail has loaded, which the chat
        // button needs for the agent's IM id.
        Backend.waitFor("browse record", () -> count("browseRecords", "itemId", coo.optString("id")) == 1);
        Backend.waitFor("agents", () -> ((ListView) a.findViewById(R.id.list_detail_agent)).getAdapter().getCount() == 1);
        a.findViewById(R.id.bt_detail_chat).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(agent.imId, next.getStringExtra("targetId"));
        assertNotNull(JMessageClient.getSingleConversation(agent.imId, ""));
    }

    @Test
    public void imageTabsOfACooperationThatFailedToLoadDoNothing() throws Exception {
        State.User agent = user("断网经纪");
        JSONObject coo = record("cooperations", "houseId", house(agent, "断网的合作房").getString("id"), "userId", agent.id,
                "status", "open");
        String api = ConstUtils.apiUrl;
        ConstUtils.apiUrl = "http://127.0.0.1:1/api/app/user/api.php";
        try {
            AuctionDetailActivity a = Robolectric.buildActivity(AuctionDetailActivity.class,
                    intent(AuctionDetailActivity.class, "cooperationId", coo.getString("id"))).setup().get();
            // With the detail never loaded, tapping each picture tab must not throw.
            Backend.waitFor("network error", () -> "网络不给力，请刷新".equals(ShadowToast.getTextOfLatestToast()));
            a.findViewById(R.id.ll_detail_out_pic_tab).performClick();
            a.findViewById(R.id.ll_detail_design_pic_tab).performClick();
            a.findViewById(R.id.ll_detail_main_pic_tab).performClick();
        } finally {
            ConstUtils.apiUrl = api;
        }
    }
    @Test
    public void shareDetailThatFailedToLoadIgnoresTheCallButton() throws Exception {
        login(user("来电者"));
        ShareDetailActivity a = Robolectric.buildActivity(ShareDetailActivity.class,
                intent(ShareDetailActivity.class, "shareId", "999997")).setup().get();
        // The share id does not exist, so the detail is refused and the call button must start
        // nothing.
        Backend.waitFor("refusal", () -> "分享不存在".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.rl_call_btn).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
    }
    @Test
    public void shareDetailCollectsAndFollows() throws Exception {
        State.User agent = user("谢经纪");
        State.User buyer = user("收藏者");
        JSONObject h = house(agent, "分享的房");
        JSONObject share = record("shares", "houseId", h.getString("id"), "userId", agent.id, "shareMoney", "0",
                "utillTime", "2026-12-31");
        login(buyer);
        ShareDetailActivity a = Robolectric.buildActivity(ShareDetailActivity.class,
                intent(ShareDetailActivity.class, "shareId", share.getString("id"))).setup().get();
        Backend.waitFor("title", () -> text(a, R.id.tv_house_title).equals("分享的房"));
        a.findViewById(R.id.rl_collect_btn).performClick();
        Backend.waitFor("collected", () -> count("collections", "itemId", share.optString("id")) == 1);
        // A collection made from a share is stored with type 2.
        assertEquals("2", server.state.find("collections", "itemId", share.getString("id")).getString("type"));
        a.findViewById(R.id.rl_focus_btn).performClick();
        Backend.waitFor("followed", () -> count("follows", "agentId", agent.id) == 1);
        Backend.waitFor("the follow shown", () -> text(a, R.id.tv_focus).equals("取消关注"));
        a.findViewById(R.id.rl_focus_btn).performClick();
        Backend.waitFor("unfollowed", () -> count("follows", "agentId", agent.id) == 0);
    }
    @Test
    public void sharingAListingToWeChatCopiesItsDescription() throws Exception {
        State.User agent = user("邓经纪");
        JSONObject h = house(agent, "可分享的房");
        // Gives the listing a main picture the server can serve, for the share to WeChat.
        h.put("mainPicUrls", new JSONArray().put(server.placeholderPicture("share-main", new java.awt.Color(0x33, 0x99, 0xCC))));
        JSONObject p = record("publishes", "houseId", h.getString("id"), "userId", agent.id);
        login(user("分享者"));
        ShareTest.installWeChat(app);
        PublishDetailActivity a = Robolectric.buildActivity(PublishDetailActivity.class,
                intent(PublishDetailActivity.class, "publishId", p.getString("id"))).setup().get();
        Backend.waitFor("title", () -> text(a, R.id.title_text).equals("可分享的房"));
        a.findViewById(R.id.share_layout).performClick();
        // The moments button copies the description to the clipboard, shows a toast, and then
        // hands a timeline share to WeChat.
        ShadowDialog.getLatestDialog().findViewById(R.id.friend_circle_btn).performClick();
        Backend.waitFor("copied", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("房源详情的内容已经复制到剪切板"));
        // A one-slot array lets the lambda keep the Intent it took off the queue.
        Intent[] sent = new Intent[1];
        Backend.waitFor("handed to WeChat", () -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(sent[0].getExtras()).scene);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard holds the house description, the houseDesc value set in house().
        assertEquals("采光好", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
    @Test
    public void cooperationReportedSoldToAJoinedCustomer() throws Exception {
        State.User agent = user("唐经纪");
        JSONObject h = house(agent, "已成交房");
        JSONObject coo = record("cooperations", "houseId", h.getString("id"), "userId", agent.id, "status", "open");
        State.User joiner = user("钱经纪");
        // The joined customer is what fills the buyer spinner on the report screen.
        record("cooJoins", "cooId", coo.getString("id"), "userId", joiner.id,
                "buyerCustomerList", new JSONArray("[{\"userName\":\"王五\",\"phoneNum\":\"13600000000\"}]"));
        login(joiner);
        AuctionStatusReportActivity a = Robolectric.buildActivity(AuctionStatusReportActivity.class,
                intent(AuctionStatusReportActivity.class, "cooId", coo.getString("id"))).setup().get();
        android.widget.Spinner buyers = a.findViewById(R.id.spinner_buyer);
        Backend.waitFor("customers", () -> buyers.getAdapter() != null && buyers.getAdapter().getCount() == 1);
        a.findViewById(R.id.checkbox_success).performClick();
        pickPhoto(a, R.id.grid_images);
        a.findViewById(R.id.btn_submit).performClick();
        // A sold report with the one customer and a photo sets the status to sold and stores that
        // customer's name.
        Backend.waitFor("sold", () -> coo.optString("status").equals("sold"));
        assertEquals("王五", coo.getString("buyerCustomerName"));
    }
}
