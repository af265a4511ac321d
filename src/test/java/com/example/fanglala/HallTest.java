/*
 * Robolectric tests that drive the hall tab of MainActivity against a stub server whose tables
 * each test seeds through server.state before or while the screen loads. The helpers agent, house
 * and record put users, houses and publish, cooperation or share records into the server's state.
 * openHall then starts the app and waits for the first load, and tab switches between the four
 * lists. rows reads each row's text back out of the adapter, and clickRow returns the screen the
 * row opens. Most waits compare adapter identity, because each finished load installs a new
 * adapter. The asserts check started intents, row contents against the stored houses, and toasts.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.Activity.AuctionDetailActivity;
import com.example.fanglala.Activity.MainActivity;
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Activity.SearchActivity;
import com.example.fanglala.Activity.ShareDetailActivity;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.State;
import backend.StubServer;

/** The hall tab: its four lists, their filters and paging, and the keyword search. */
@RunWith(RobolectricTestRunner.class)
public class HallTest {
    /**
     * Filled once per test instance; tests add users and records through server.state, mostly
     * before openHall so the first requests already see them.
     */
    private final StubServer server = Backend.server();
    private Application app;
    /**
     * Static, because JUnit makes a new instance for each test, so the counter keeps rising across
     * the run and each added user gets its own phone number.
     */
    private static int phones = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The home tab (tab 0) asks for the location permission when it shows; granted, it asks nothing.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Adds a user marked as a house agent (isHouseAgent "1") with company, store, villages, area
     * and zone in the profile. The user is returned so tests can put more profile fields, such as
     * superVTypeId, agentLabelIds or canPhoneStatus, before the hall asks for agents.
     */
    private State.User agent(String name) throws Exception {
        // The counter is zero-padded to four digits, so the first call gives "1370900" + "0001" =
        // "13709000001".
        State.User u = server.state.addUser("1370900" + String.format("%04d", ++phones), "pw");
        u.profile.put("userName", name).put("isHouseAgent", "1").put("agentCompany", "链家地产")
                .put("agentStore", "思明店").put("agentVillages", "中山花园").put("area", "思明").put("zone", "中山路");
        return u;
    }

    /** A house as PublishActivity submits it. */
    private JSONObject house(State.User agent, String title, String area, String zoneId, String price) throws Exception {
        // Every field is a string, as the form sends them; price is in units of ten thousand yuan,
        // so "120" falls in the "100-150万元" preset. Titles must differ between houses, because
        // rows and state.find look a house up by its title.
        JSONObject h = new JSONObject().put("id", server.state.newId()).put("userId", agent.id).put("status", "1")
                .put("city", "厦门").put("area", area).put("houseZoneId", zoneId).put("villageName", "中山花园")
                .put("houseTitle", title).put("price", price).put("acreage", "90").put("roomNum", "3").put("hallNum", "2")
                .put("bathroomNum", "1").put("floor", "8").put("decorationLevel", "精装修").put("type", "住宅")
                .put("houseCode8", "12345678").put("houseLabel", "近地铁").put("agentCommission", "1")
                .put("mainPicUrls", new JSONArray()).put("outPicUrls", new JSONArray()).put("designPicUrls", new JSONArray());
        server.state.table("houses").add(h);
        return h;
    }

    /**
     * Takes alternating key and value arguments after the table name; keys must be Strings. For
     * example, record("publishes", "houseId", h, "userId", u) stores {id, houseId, userId}, and
     * the record's own id is what detail screens receive.
     */
    private JSONObject record(String table, Object... kv) throws Exception {
        JSONObject r = new JSONObject().put("id", server.state.newId());
        for (int i = 0; i < kv.length; i += 2) {
            // The id is put before the pairs, so an "id" key among the pairs would replace it.
            r.put((String) kv[i], kv[i + 1]);
        }
        server.state.table(table).add(r);
        return r;
    }

    /** Starts the app's main screen and opens the hall tab, as a tap on the bottom bar does. */
    private MainActivity openHall() {
        // setup() takes the activity through create, start and resume, so its first requests are
        // already sent when it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_hall).performClick();
        ListView counties = main.findViewById(R.id.countyListView);
        ListView labels = main.findViewById(R.id.labelListView);
        // Both lists must hold more than one entry before the tests look up a county or a label by
        // its text.
        Backend.waitFor("areas and labels", () -> counties.getAdapter().getCount() > 1
                && labels.getAdapter() != null && labels.getAdapter().getCount() > 1);
        ListView list = main.findViewById(R.id.WaterfallFragment_ListView);
        View empty = main.findViewById(R.id.loadingView);
        // The loading view counts as done too, so the method also returns when the first list
        // comes back empty.
        Backend.waitFor("the first list", () -> list.getAdapter().getCount() > 0 || empty.getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Taps a list tab and waits until the list holds a row with the text. The agent tab keeps the
     * filters of the tab before, so the listings tab, which resets them, is tapped first.
     */
    private ListView tab(MainActivity main, int tabId, String shown) {
        ListView list = main.findViewById(R.id.WaterfallFragment_ListView);
        // For the agent tab, the listings tab is tapped first, and the wait ends only once its
        // reload has replaced the adapter seen before the tap.
        if (tabId == R.id.AgentFragment_Title_RelativeLayout) {
            android.widget.ListAdapter listings = list.getAdapter();
            main.findViewById(R.id.PublishFragment_Title_RelativeLayout).performClick();
            Backend.waitFor("the listings", () -> list.getAdapter() != listings);
        }
        android.widget.ListAdapter before = list.getAdapter();
        main.findViewById(tabId).performClick();
        // The new adapter is required as well as the text, so rows left over from the previous tab
        // cannot satisfy the wait.
        Backend.waitFor(shown, () -> list.getAdapter() != before && rows(list).contains(shown));
        return list;
    }

    /** The main text of each row: a house title, or an agent's name. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.auction_hall_house_title);
            if (title == null) {
                title = row.findViewById(R.id.agent_hall_name);
            }
            out.add(title.getText().toString());
        }
        return out;
    }

    /**
     * The text must be among the rows. The click goes to the list's item listener, and
     * getNextStartedActivity takes the intent it started off the queue, or returns null.
     */
    private static Intent clickRow(MainActivity main, ListView list, String text) {
        int position = rows(list).indexOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Searches the word from the hall's search bar through SearchActivity. */
    private void search(MainActivity main, String word) {
        ListView list = main.findViewById(R.id.WaterfallFragment_ListView);
        android.widget.ListAdapter before = list.getAdapter();
        main.findViewById(R.id.searchBar).performClick();
        // Tapping the bar starts SearchActivity for a result; the intent marks that it came from
        // the hall.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("1", request.getStringExtra("fromHallFragment"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText(word);
        search.findViewById(R.id.rl_search).performClick();
        assertTrue(search.isFinishing());
        // Hands the search screen's result code and intent back to the main screen under the same
        // request, as the system would after the search screen finishes.
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The result triggers a new load; the wait ends when its adapter replaces the one from
        // before the search.
        Backend.waitFor("the search's answer", () -> list.getAdapter() != before);
    }

    @Test
    public void publishListShowsListingsAndOpensTheDetail() throws Exception {
        State.User a = agent("林经纪");
        JSONObject publish = record("publishes", "houseId", house(a, "鼓浪屿海景三房", "思明", "11", "300").optString("id"),
                "userId", a.id);
        MainActivity main = openHall();
        ListView list = tab(main, R.id.PublishFragment_Title_RelativeLayout, "鼓浪屿海景三房");

        Intent detail = clickRow(main, list, "鼓浪屿海景三房");
        assertEquals(PublishDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail gets the publish record's id, not the house's id.
        assertEquals(publish.optString("id"), detail.getStringExtra("publishId"));
    }

    @Test
    public void cooperationListOpensTheCooperation() throws Exception {
        State.User a = agent("陈经纪");
        JSONObject coo = record("cooperations", "houseId", house(a, "湖里合作两房", "湖里", "13", "200").optString("id"),
                "userId", a.id, "status", "1");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AuctionFragment_Title_RelativeLayout, "湖里合作两房");

        Intent detail = clickRow(main, list, "湖里合作两房");
        assertEquals(AuctionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(coo.optString("id"), detail.getStringExtra("cooperationId"));
    }

    @Test
    public void shareListOpensTheShare() throws Exception {
        State.User a = agent("黄经纪");
        JSONObject share = record("shares", "houseId", house(a, "分享的江景房", "思明", "12", "250").optString("id"),
                "userId", a.id, "shareMoney", "50", "utillTime", "2099-12-31");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.ShareFragment_Title_RelativeLayout, "分享的江景房");

        Intent detail = clickRow(main, list, "分享的江景房");
        assertEquals(ShareDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(share.optString("id"), detail.getStringExtra("shareId"));
    }

    @Test
    public void agentListOpensTheAgentsPage() throws Exception {
        State.User a = agent("吴大厅经纪");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "吴大厅经纪");

        Intent page = clickRow(main, list, "吴大厅经纪");
        assertEquals(AgentInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(a.id, page.getStringExtra("userId"));
        // No token is stored in this test, so the page is opened as someone else's ("0").
        assertEquals("0", page.getStringExtra("myself"));
    }

    @Test
    public void keywordSearchNarrowsTheListAndLoadMoreBringsTheNextPage() throws Exception {
        State.User a = agent("郑经纪");
        // Twelve matching listings: the first page shows ten, 10 + 2 = 12 after one load-more, and
        // a third request finds nothing.
        for (int i = 1; i <= 12; i++) {
            record("publishes", "houseId", house(a, "翻页小区" + i, "思明", "11", "100").optString("id"), "userId", a.id);
        }
        // A house with no publish record and without the keyword; it must not count toward the
        // twelve.
        house(a, "不相干的房", "思明", "11", "100");
        MainActivity main = openHall();
        // Waiting for the newest listing makes sure the unfiltered list has loaded before the
        // search replaces it.
        tab(main, R.id.PublishFragment_Title_RelativeLayout, "翻页小区12");

        search(main, "翻页小区");
        ListView list = main.findViewById(R.id.WaterfallFragment_ListView);
        // The newest listing, 翻页小区12, comes first, so the page is in reverse order of creation.
        Backend.waitFor("the first page", () -> rows(list).size() == 10 && rows(list).get(0).equals("翻页小区12"));
        assertEquals("翻页小区", ((TextView) main.findViewById(R.id.searchInput)).getText().toString());

        loadMore(main);
        Backend.waitFor("the second page", () -> rows(list).size() == 12);
        // The last row is the oldest listing, 翻页小区1.
        assertEquals("翻页小区1", rows(list).get(11));

        loadMore(main);
        // Once the list is exhausted, a further load only shows a toast and the row count stays at
        // 12.
        Backend.waitFor("no more", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, rows(list).size());
    }

    /** Pulls the list up past its end, as the refresh layout reports it to its listener. */
    private static void loadMore(MainActivity main) throws Exception {
        // Calls the layout's private load-more listener by reflection instead of simulating a
        // drag. The field name is the library's own; if that name changes, getDeclaredField throws
        // NoSuchFieldException.
        SmartRefreshLayout layout = main.findViewById(R.id.refreshLayout);
        Field field = SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        field.setAccessible(true);
        ((OnLoadMoreListener) field.get(layout)).onLoadMore((RefreshLayout) layout);
    }

    @Test
    public void areaFilterNarrowsTheListToTheCountysZone() throws Exception {
        State.User a = agent("区域经纪");
        record("publishes", "houseId", house(a, "湖里五缘湾房", "湖里", "13", "180").optString("id"), "userId", a.id);
        record("publishes", "houseId", house(a, "思明中山路房", "思明", "11", "180").optString("id"), "userId", a.id);
        MainActivity main = openHall();
        ListView list = tab(main, R.id.PublishFragment_Title_RelativeLayout, "思明中山路房");

        main.findViewById(R.id.areaFilter).performClick();
        ListView counties = main.findViewById(R.id.countyListView);
        // Stays -1 if no county contains the text; if several do, the last match is kept.
        int huli = -1;
        for (int i = 0; i < counties.getAdapter().getCount(); i++) {
            if (counties.getAdapter().getItem(i).toString().contains("湖里")) {
                huli = i;
            }
        }
        // A null view is passed; the listener only needs the position.
        counties.performItemClick(null, huli, huli);
        ListView zones = main.findViewById(R.id.areaListView);
        // The county's zones load after the tap; this county has three entries, and position 1 is
        // the zone the label later shows as 五缘湾.
        Backend.waitFor("zones", () -> zones.getAdapter().getCount() == 3);
        zones.performItemClick(null, 1, 1);
        main.findViewById(R.id.areaConfirmButton).performClick();

        Backend.waitFor("the area's houses", () -> !rows(list).contains("思明中山路房"));
        assertTrue(rows(list).contains("湖里五缘湾房"));
        View row = list.getAdapter().getView(rows(list).indexOf("湖里五缘湾房"), null, list);
        // The row's area line joins county, zone and village with hyphens.
        assertEquals("湖里-五缘湾-中山花园", ((TextView) row.findViewById(R.id.auction_hall_area)).getText().toString());
        for (String title : rows(list)) {
            // Each shown title is checked against the stored house, so a house from the wrong
            // county fails even if the wanted one is present.
            JSONObject house = server.state.find("houses", "houseTitle", title);
            assertEquals("湖里", house.optString("area"));
        }
        assertEquals("五缘湾", ((TextView) main.findViewById(R.id.areaText)).getText().toString());
    }

    @Test
    public void floorFilterKeepsTheHighFloors() throws Exception {
        State.User a = agent("楼层经纪");
        // The floor is overwritten on the returned house before its id is read; the titles say
        // which floor each house has.
        record("publishes", "houseId", house(a, "十五层的房", "思明", "11", "160").put("floor", "15").optString("id"),
                "userId", a.id);
        record("publishes", "houseId", house(a, "三层的房", "思明", "11", "160").put("floor", "3").optString("id"),
                "userId", a.id);
        MainActivity main = openHall();
        ListView list = tab(main, R.id.PublishFragment_Title_RelativeLayout, "三层的房");

        main.findViewById(R.id.moreFilter).performClick();
        android.view.ViewGroup floors = main.findViewById(R.id.tagGroup3);
        // Confirms that the third tag of the floor group is the 12-and-up choice before tapping
        // it.
        assertEquals("12层以上", ((TextView) floors.getChildAt(2)).getText().toString());
        floors.getChildAt(2).performClick();
        android.widget.ListAdapter before = list.getAdapter();
        main.findViewById(R.id.moreConfirmButton).performClick();

        // The filter applies on confirm; the new adapter marks the filtered load.
        Backend.waitFor("the high floors", () -> list.getAdapter() != before);
        assertTrue(rows(list).contains("十五层的房"));
        for (String title : rows(list)) {
            // Parses every shown house's stored floor, so 15 passes and 3 fails.
            assertTrue(title, Integer.parseInt(server.state.find("houses", "houseTitle", title).optString("floor")) >= 12);
        }
        assertEquals("12层以上", ((TextView) main.findViewById(R.id.moreText)).getText().toString());
    }

    @Test
    public void pricePresetKeepsTheHousesInItsRange() throws Exception {
        State.User a = agent("价格经纪");
        record("publishes", "houseId", house(a, "一百二十万的房", "思明", "11", "120").optString("id"), "userId", a.id);
        record("publishes", "houseId", house(a, "四百五十万的房", "思明", "11", "450").optString("id"), "userId", a.id);
        MainActivity main = openHall();
        ListView list = tab(main, R.id.PublishFragment_Title_RelativeLayout, "四百五十万的房");

        main.findViewById(R.id.priceFilter).performClick();
        ListView prices = main.findViewById(R.id.priceListView);
        android.widget.ListAdapter before = list.getAdapter();
        // Tapping a price preset applies it at once, with no confirm button; position 2 is the 100
        // to 150 range.
        prices.performItemClick(null, 2, 2);

        Backend.waitFor("the range's houses", () -> list.getAdapter() != before);
        assertTrue(rows(list).contains("一百二十万的房"));
        for (String title : rows(list)) {
            double price = Double.parseDouble(server.state.find("houses", "houseTitle", title).optString("price"));
            // The range is inclusive at both ends: 120 passes and 450 fails.
            assertTrue(title, price >= 100 && price <= 150);
        }
        assertEquals("100-150万元", ((TextView) main.findViewById(R.id.priceText)).getText().toString());
    }

    @Test
    public void bigVFilterNarrowsTheAgents() throws Exception {
        State.User bigV = agent("房产大V经纪");
        // Type "3" matches the entry at position 3 of the big V list, which the label then shows
        // as 房产大V.
        bigV.profile.put("superVTypeId", "3");
        agent("普通的经纪");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "普通的经纪");

        main.findViewById(R.id.bigVFilter).performClick();
        ((ListView) main.findViewById(R.id.bigVListView)).performItemClick(null, 3, 3);
        main.findViewById(R.id.bigVConfirmButton).performClick();
        Backend.waitFor("the big V agents", () -> !rows(list).contains("普通的经纪"));
        assertTrue(rows(list).contains("房产大V经纪"));
        assertEquals("房产大V", ((TextView) main.findViewById(R.id.bigVText)).getText().toString());

        // Like the labels, the big V filter outlives the tab switches; "不限" lifts it again.
        main.findViewById(R.id.bigVFilter).performClick();
        ((ListView) main.findViewById(R.id.bigVListView)).performItemClick(null, 0, 0);
        main.findViewById(R.id.bigVConfirmButton).performClick();
        // The ordinary agent coming back shows that position 0 removed the filter.
        Backend.waitFor("every agent", () -> rows(list).contains("普通的经纪"));
    }

    @Test
    public void labelFilterNarrowsTheAgents() throws Exception {
        State.User school = agent("学区标签经纪");
        // The labels are stored as ids; the test finds the school-district label by its text, not
        // by its id.
        school.profile.put("agentLabelIds", "3");
        State.User shop = agent("商铺标签经纪");
        shop.profile.put("agentLabelIds", "5");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "商铺标签经纪");

        main.findViewById(R.id.labelFilter).performClick();
        ListView labels = main.findViewById(R.id.labelListView);
        int schoolLabel = -1;
        for (int i = 0; i < labels.getAdapter().getCount(); i++) {
            if (labels.getAdapter().getItem(i).toString().contains("学区房")) {
                schoolLabel = i;
            }
        }
        labels.performItemClick(null, schoolLabel, schoolLabel);
        // Only the agent whose label id matches the chosen label should stay.
        main.findViewById(R.id.labelConfirmButton).performClick();
        Backend.waitFor("the labelled agents", () -> !rows(list).contains("商铺标签经纪"));
        assertTrue(rows(list).contains("学区标签经纪"));

        // The label filter outlives the tab switches; "不限" lifts it again.
        main.findViewById(R.id.labelFilter).performClick();
        // The same list view is reused; the panel reopens with its adapter unchanged.
        labels.performItemClick(null, 0, 0);
        main.findViewById(R.id.labelConfirmButton).performClick();
        Backend.waitFor("every agent", () -> rows(list).contains("商铺标签经纪"));
    }

    @Test
    public void agentSearchKeepsTheKeywordOnRefresh() throws Exception {
        agent("搜索用的经纪人");
        agent("另一个经纪人");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "另一个经纪人");

        search(main, "搜索用");
        // The search matches part of the agent's name, so only one of the two agents stays.
        Backend.waitFor("the found agent", () -> rows(list).equals(java.util.Collections.singletonList("搜索用的经纪人")));

        android.widget.ListAdapter found = list.getAdapter();
        SmartRefreshLayout layout = main.findViewById(R.id.refreshLayout);
        // Calls the private refresh listener the same way loadMore does, to check that a
        // pull-to-refresh keeps the keyword.
        Field field = SmartRefreshLayout.class.getDeclaredField("mRefreshListener");
        field.setAccessible(true);
        ((com.scwang.smart.refresh.layout.listener.OnRefreshListener) field.get(layout)).onRefresh(layout);
        Backend.waitFor("the refreshed list", () -> list.getAdapter() != found);
        // Still exactly one row after the refresh, so the reload used the keyword and did not
        // return every agent.
        assertEquals(java.util.Collections.singletonList("搜索用的经纪人"), rows(list));
    }

    @Test
    public void agentLoadMoreAfterAnEmptyPageShowsTheNewAgents() throws Exception {
        agent("在册的经纪人");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "在册的经纪人");

        search(main, "新入职");
        View empty = main.findViewById(R.id.loadingView);
        // An empty answer shows the loading view and leaves no rows.
        Backend.waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE && rows(list).isEmpty());

        // The matching agent is added only after the empty page, so the next load-more has to ask
        // the server again and cannot stop early.
        agent("新入职的经纪人");
        loadMore(main);
        Backend.waitFor("the new agent", () -> rows(list).contains("新入职的经纪人"));
    }

    @Test
    public void searchScreenShowsHotTagsAndSavesTheHistory() throws Exception {
        // The village is renamed so that the typed text matches a different amount as it grows.
        house(agent("提示经纪"), "提示用房", "思明", "11", "100").put("villageName", "提示花园");
        Intent request = new Intent(app, SearchActivity.class).putExtra("fromHallFragment", "1").putExtra("hideHotTag", "0");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        android.view.ViewGroup tags = search.findViewById(R.id.tvg_hot_tag);
        // Four hot tags load from the server, with the school-district tag first.
        Backend.waitFor("hot tags", () -> tags.getChildCount() == 4);
        assertEquals("学区房", ((TextView) tags.getChildAt(0)).getText().toString());

        ((EditText) search.findViewById(R.id.et_search)).setText("提示");
        ListView suggestions = search.findViewById(R.id.lv_address);
        Backend.waitFor("suggestions", () -> suggestions.getAdapter().getCount() == 2);
        // Clears the box before typing again, so the suggestions are requested for the longer
        // text.
        search.findViewById(R.id.img_clear).performClick();
        ((EditText) search.findViewById(R.id.et_search)).setText("提示花");
        assertEquals(View.VISIBLE, search.findViewById(R.id.img_clear).getVisibility());
        Backend.waitFor("the suggestions of the longer text", () -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        assertEquals("提示花园", shadowOf(search).getResultIntent().getStringExtra("searchKey"));
        // The picked suggestion becomes the result's searchKey, with result code 1008.
        assertEquals(1008, shadowOf(search).getResultCode());

        // A second search screen built from the same request lists the picked word in its history,
        // so the history outlives the first screen.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ListView history = again.findViewById(R.id.lv_history);
        assertNotNull(history.getAdapter());
        assertTrue(history.getAdapter().getItem(0).toString().contains("提示花园"));
    }

    @Test
    public void callingAnAgentFromTheHallDialsAfterTheServerAgrees() throws Exception {
        State.User caller = server.state.addUser("1370900" + String.format("%04d", ++phones), "pw");
        // Stores a valid token for a separate caller, so the call request is made while logged in.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(caller));
        State.User a = agent("拨号经纪");
        State.User quiet = agent("免打扰经纪");
        quiet.profile.put("canPhoneStatus", "0");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "拨号经纪");
        View row = list.getAdapter().getView(rows(list).indexOf("拨号经纪"), null, list);
        row.findViewById(R.id.iv_agent_wx_phone).performClick();
        // peek leaves the intent queued, and the next line takes it.
        Backend.waitFor("the dialer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + a.phone, dial.getData().toString());

        // The same row view shown for an agent who takes no calls does not respond.
        list.getAdapter().getView(rows(list).indexOf("免打扰经纪"), row, list);
        row.findViewById(R.id.iv_agent_wx_phone).performClick();
        Backend.waitFor("the click", () -> true);
        // The sleep and the waits around it give any server answer time to arrive before the test
        // asserts that nothing happened.
        Thread.sleep(500);
        Backend.waitFor("an answer, if any", () -> true);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Clears the token this test stored.
        SharedPreferencesUtils.setParam(app, "token", "");
    }

    @Test
    public void callingWithAnExpiredLoginShowsTheServersRefusal() throws Exception {
        // Set before the screen starts, so the home tab's own requests meet the server's refusal.
        SharedPreferencesUtils.setParam(app, "token", "expired-token");
        agent("过期登录经纪");
        MainActivity main = openHall();
        // The home tab forgets a login the server refuses; the hall's call is made with it again.
        SharedPreferencesUtils.setParam(app, "token", "expired-token");
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "过期登录经纪");
        View row = list.getAdapter().getView(rows(list).indexOf("过期登录经纪"), null, list);
        row.findViewById(R.id.iv_agent_wx_phone).performClick();
        // The toast text is the server's bad-token message from the state class.
        Backend.waitFor("the refusal", () -> State.BAD_TOKEN.equals(ShadowToast.getTextOfLatestToast()));
        // the home tab shows the same refusal, so the call's own answer may still be on its way
        Thread.sleep(500);
        Backend.waitFor("the call's answer", () -> true);
        assertEquals(State.BAD_TOKEN, ShadowToast.getTextOfLatestToast());
        // A refused call must not open the dialer.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        SharedPreferencesUtils.setParam(app, "token", "");
    }

    @Test
    public void callingAnAgentFromTheHallNeedsALogin() throws Exception {
        // With an empty token, the hall treats the user as logged out.
        SharedPreferencesUtils.setParam(app, "token", "");
        agent("电话经纪");
        MainActivity main = openHall();
        ListView list = tab(main, R.id.AgentFragment_Title_RelativeLayout, "电话经纪");
        int position = rows(list).indexOf("电话经纪");
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.iv_agent_wx_phone).performClick();
        // Checked right after the click, with no wait, so the login message is shown before any
        // request.
        assertEquals("该功能需要登录后才能使用，请先登录", ShadowToast.getTextOfLatestToast());
    }
}
