package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.fanglala.Activity.PublishDetailActivity;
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

import java.util.List;

import backend.State;
import backend.StubServer;
import cn.jpush.im.android.api.JMessageClient;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private final StubServer server = Backend.server();
    private Application app;
    private static int phones = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        JMessageClient.logout();
    }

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
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(u));
        SharedPreferencesUtils.setParam(app, "deviceId", "dev-" + u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_userid", u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMID", u.imId);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMSecret", u.imSecret);
    }

    /** A house as PublishActivity submits it, owned by the agent. */
    private JSONObject house(State.User agent, String title) throws Exception {
        JSONObject h = new JSONObject().put("id", server.state.newId()).put("userId", agent.id).put("status", "1")
                .put("houseTitle", title).put("price", "150").put("acreage", "90").put("roomNum", "3").put("hallNum", "2")
                .put("bathroomNum", "1").put("orientation", "南").put("decorationLevel", "精装").put("type", "普通住宅")
                .put("limitYear", "满五").put("villageName", "幸福小区").put("floor", "中层").put("houseCode8", "12345678")
                .put("houseDesc", "采光好").put("houseLabel", "近地铁,学区").put("mainSellPoint", "满五唯一")
                .put("area", "高新区").put("mainPicUrls", new JSONArray()).put("outPicUrls", new JSONArray())
                .put("designPicUrls", new JSONArray());
        server.state.table("houses").add(h);
        return h;
    }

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

    private static Intent intent(Class<?> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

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
        Backend.waitFor("title", () -> text(a, R.id.title_text).equals("阳光三居"));
        assertTrue(text(a, R.id.village_name).contains("幸福小区"));
        Backend.waitFor("browse record", () -> count("browseRecords", "itemId", p.optString("id")) == 1);

        a.findViewById(R.id.collect_layout).performClick();
        Backend.waitFor("collected", () -> count("collections", "itemId", p.optString("id")) == 1);
        Backend.waitFor("toast", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.collect_layout).performClick();
        Backend.waitFor("uncollected", () -> count("collections", "itemId", p.optString("id")) == 0);
    }
}
