/*
 * Robolectric tests drive the agent's own-house list, house detail, cooperation, paid and free
 * share, and my-share screens against a StubServer whose in-memory tables the tests seed and then
 * inspect. Each test makes a user with agent, seeds records with house or direct table inserts,
 * stores that user's session with login, then builds an activity and waits with Backend.waitFor
 * until the expected view or toast appears. The JSONObject a test adds to a table is the record
 * the server later changes, so assertions on it see the server's result. Dialog steps read
 * ShadowDialog.getLatestDialog, so they depend on which dialog opened last.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.fanglala.Activity.DepositMoneyActivity;
import com.example.fanglala.Activity.MyHouseDetailActivity;
import com.example.fanglala.Activity.MyHousingResourcesActivity;
import com.example.fanglala.Activity.MyShareActivity;
import com.example.fanglala.Activity.MyShareDetailActivity;
import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareSelectActivity;
import com.example.fanglala.Activity.UpdateHouseActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.time.Duration;

import backend.StubServer;
import backend.State;
import backend.WalletActions;

@RunWith(RobolectricTestRunner.class)
public class MyHouseTest {
    /**
     * Shared stub backend: tests add rows to its state tables and look them up afterwards to check
     * what the app sent.
     */
    private final StubServer server = Backend.server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counter behind unique phone numbers; it only grows, so two agents never share a number
     * within one run.
     */
    private static int phones = 0;

    /**
     * Registers a user whose phone is "1390911" plus the counter padded to four digits, so the
     * first call gives 13909110001. Past 9999 the %04d padding does not cut digits, and the number
     * simply grows a digit.
     */
    private State.User agent(String name) throws Exception {
        State.User u = server.state.addUser("1390911" + String.format("%04d", ++phones), "pw");
        u.profile.put("userName", name);
        return u;
    }

    /**
     * Puts the user's session into SharedPreferences under the keys the app reads, so any activity
     * built after this call acts as that user. Calling it again switches the user for later
     * activities.
     */
    private void login(State.User u) {
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(u));
        SharedPreferencesUtils.setParam(app, "deviceId", "dev-" + u.id);
        SharedPreferencesUtils.setParam(app, "device_const_data_userid", u.id);
    }

    /** A complete house with doSubmitHouse's fields, in the given status. */
    private JSONObject house(State.User owner, String title, String status) throws Exception {
        // The id must be all digits, because houseCode8 below parses it with Integer.parseInt; for
        // id "12" the code becomes "5100" plus "0012", that is "51000012".
        String id = server.state.newId();
        // Three generated pictures form the main set; outPics reuses the first one, designPics the
        // second, and agentPics stays empty.
        JSONArray main = new JSONArray();
        for (int i = 0; i < 3; i++) {
            main.put(server.placeholderPicture("myhouse" + id + "_" + i, new Color(0x80, 0x60, 0x40)));
        }
        JSONObject h = new JSONObject().put("id", id).put("userId", owner.id).put("status", status)
                .put("houseTitle", title).put("price", "200").put("acreage", "100").put("roomNum", "3").put("hallNum", "2")
                .put("bathroomNum", "1").put("orientation", "南").put("decorationLevel", "精装修").put("type", "住宅")
                .put("limitYear", "70年").put("propertyRightType", "商品房").put("villageName", "幸福小区").put("floor", "中层")
                .put("houseCode8", String.format("5100%04d", Integer.parseInt(id))).put("houseCode13", "").put("isExclusive", "否").put("houseCreateYear", "2008")
                .put("houseDesc", "南北通透，采光极好，小区环境安静，步行五分钟到地铁站，周边配套齐全，学校医院都很近。")
                .put("houseLabel", "近地铁,学区").put("mainSellPoint", "满五唯一").put("villageMatching", "商场")
                .put("sellerAttitude", "诚心卖").put("houseOwnerName", "张业主").put("houseOwnerPhone", "13800000000")
                .put("houseOwnerSex", "男").put("province", "四川").put("city", "成都").put("area", "高新区")
                .put("buildingType", "板楼").put("houseCertificateYear", "满五年").put("IsOnly", "是").put("hasElevator", "是")
                .put("elevatorAndHouseNumEachFloor", "2梯4户").put("agentCommission", "2").put("addDate", "2026-12-01 10:00:00")
                .put("agentStartTime", "").put("agentEndTime", "")
                .put("mainPics", main).put("outPics", new JSONArray().put(main.get(0)))
                .put("designPics", new JSONArray().put(main.get(1))).put("agentPics", new JSONArray());
        // The same object goes into the table, so later puts on it (price, houseDesc, status)
        // change what the server returns, and the server's status changes show up in it.
        server.state.table("houses").add(h);
        return h;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the detail screen for one house and waits until both the title is shown and
     * houseInfoForUpdate is set. The actions in the more bubble use that record, so tests call
     * more only after this returns.
     */
    private MyHouseDetailActivity detail(JSONObject h) {
        Intent i = new Intent(app, MyHouseDetailActivity.class).putExtra("houseID", h.optString("id"));
        MyHouseDetailActivity a = Robolectric.buildActivity(MyHouseDetailActivity.class, i).setup().get();
        Backend.waitFor("detail", () -> text(a, R.id.house_detail_title).equals(h.optString("houseTitle"))
                && ReflectionHelpers.getField(a, "houseInfoForUpdate") != null);
        return a;
    }

    /** Opens the "more" bubble and taps the button. */
    private void more(MyHouseDetailActivity a, int button) {
        // The first click opens the bubble as a dialog; the button is then looked up in that
        // newest dialog, so no other dialog may open in between.
        a.findViewById(R.id.more_layout_body).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private void toast(String text) {
        // Polls until the most recent toast has exactly this text; a toast shown earlier and since
        // replaced does not count.
        Backend.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myHousesAreListedAndFilteredByStatusAndOpenTheDetail() throws Exception {
        // Three houses by one owner with statuses 2, 6 and 1, which the screen shows as approved,
        // taken down and in review.
        State.User u = agent("房源甲");
        JSONObject onSale = house(u, "在售的三居室房源一号", "2");
        house(u, "已下架的两居室房源二号", "6");
        house(u, "审核中的一居室房源三号", "1");
        login(u);
        // With init "0" the list loads on its own when the activity starts.
        MyHousingResourcesActivity a = Robolectric.buildActivity(MyHousingResourcesActivity.class,
                new Intent(app, MyHousingResourcesActivity.class).putExtra("init", "0").putExtra("test", "11111")).setup().get();
        ListView list = a.findViewById(R.id.my_housing_resources_lv);
        // Four rows for three houses: row 0 is not a house (a click on it starts nothing below),
        // and the first house added shows last, at index 3.
        Backend.waitFor("houses", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("在售的三居室房源一号", ((TextView) row.findViewById(R.id.table)).getText().toString());
        assertEquals("审核通过", ((TextView) row.findViewById(R.id.status)).getText().toString());
        // Price "200" is shown with the ten-thousand unit appended.
        assertEquals("200万", ((TextView) row.findViewById(R.id.price)).getText().toString());

        // Runs the main-looper tasks due within one second, so work queued while the screen
        // started is finished before the filter is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Spinner status = a.findViewById(R.id.my_housing_resources_status_sp);
        // Picked from the drop-down (Robolectric's setSelection would report the pick twice).
        status.getOnItemSelectedListener().onItemSelected(status, null, 6, 6);
        // Position 6 of the status spinner keeps only the taken-down house: one house row plus the
        // extra row.
        Backend.waitFor("down only", () -> list.getAdapter().getCount() == 2);
        View down = list.getAdapter().getView(1, null, list);
        assertEquals("被下架", ((TextView) down.findViewById(R.id.status)).getText().toString());

        // Position 2 keeps only the approved house, which then sits at index 1.
        status.getOnItemSelectedListener().onItemSelected(status, null, 2, 2);
        Backend.waitFor("on sale only", () -> list.getAdapter().getCount() == 2
                && ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.table)).getText().toString()
                .equals("在售的三居室房源一号"));
        // Index 0 starts no activity; index 1 opens the detail screen with the house id under the
        // "houseID" extra.
        list.performItemClick(list, 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        list.performItemClick(list, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyHouseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(onSale.getString("id"), next.getStringExtra("houseID"));
    }

    @Test
    public void embeddedListLoadsWhenTheTabAsks() throws Exception {
        // Status 7 is shown as archived, the draft state.
        State.User u = agent("房源乙");
        house(u, "嵌入页里的一套好房子啊", "7");
        login(u);
        MyHousingResourcesActivity a = Robolectric.buildActivity(MyHousingResourcesActivity.class,
                new Intent(app, MyHousingResourcesActivity.class).putExtra("init", "1").putExtra("test", "11111")).setup().get();
        // With init "1" the screen is embedded in a tab: the filter bar is hidden and the test
        // calls refreshData itself, as the tab would.
        assertEquals(View.GONE, a.findViewById(R.id.my_housing_resources_filter_rl).getVisibility());
        a.refreshData();
        ListView list = a.findViewById(R.id.my_housing_resources_lv);
        // Again one house row plus the extra row.
        Backend.waitFor("house", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("存档", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void draftIsSubmittedForReview() throws Exception {
        State.User u = agent("房源丙");
        // Only a draft offers submitting: the first bubble button sends it to review.
        JSONObject h = house(u, "存档的房源准备提交审核", "7");
        login(u);
        MyHouseDetailActivity a = detail(h);
        assertEquals("存档", text(a, R.id.house_status_text));
        more(a, R.id.my_house_detail_activity_bar_btn_first);
        toast("房源已提交审核，请耐心等待");
        // The server moved the record to status 1, in review.
        assertEquals("1", h.getString("status"));
        Backend.waitFor("in review", () -> text(a, R.id.house_status_text).equals("审核中"));
        // An in-review house has no bubble actions, so the more entry is hidden.
        Backend.waitFor("no actions left", () -> a.findViewById(R.id.more_layout_body).getVisibility() == View.GONE);
    }

    @Test
    public void submitIsRefusedWhenTheHouseIsIncomplete() throws Exception {
        State.User u = agent("房源丁");
        JSONObject h = house(u, "详情太短的房源不能提交", "7");
        // A two-character description is rejected before anything is sent.
        h.put("houseDesc", "太短");
        login(u);
        MyHouseDetailActivity a = detail(h);
        more(a, R.id.my_house_detail_activity_bar_btn_first);
        toast("房源详情太短，请重新输入");

        // The second answer (the editable record) not come yet: the check waits instead of crashing.
        ReflectionHelpers.setField(a, "houseInfoForUpdate", null);
        // With the editable record cleared, the same button only shows a loading toast instead of
        // validating.
        more(a, R.id.my_house_detail_activity_bar_btn_first);
        toast("努力加载中！您稍候");

        h.put("houseDesc", "南北通透，采光极好，小区环境安静，步行五分钟到地铁站，周边配套齐全，学校医院都很近。");
        // A full description but no propertyRightType gives the incomplete-house toast; a new
        // detail screen is built so the record is loaded again from the changed server data.
        h.remove("propertyRightType");
        MyHouseDetailActivity b = detail(h);
        more(b, R.id.my_house_detail_activity_bar_btn_first);
        toast("房源信息不完整，请先编辑房源");
        // None of the three refusals changed the server record, which is still a draft.
        assertEquals("7", h.getString("status"));
    }

    @Test
    public void draftWithoutAPriceShowsItsDetailWithoutTheUnitPrice() throws Exception {
        State.User u = agent("房源庚");
        JSONObject h = house(u, "还没有定价的存档房源", "7");
        // With an empty price the unit-price field stays empty while the other fields, such as the
        // build year, still load.
        h.put("price", "");
        login(u);
        MyHouseDetailActivity a = detail(h);
        assertEquals("存档", text(a, R.id.house_status_text));
        assertEquals("2008", text(a, R.id.house_create_year_text));
        assertEquals("", text(a, R.id.unit_price_text));
    }

    @Test
    public void imageTabsOfAHouseThatFailedToLoadDoNothing() throws Exception {
        State.User u = agent("房源断网");
        JSONObject h = house(u, "断网的房源", "1");
        login(u);
        String api = ConstUtils.apiUrl;
        // Port 1 on the loopback address refuses connections, so every request fails and the
        // screen shows the network error toast.
        ConstUtils.apiUrl = "http://127.0.0.1:1/api/app/user/api.php";
        try {
            // Built directly, not with detail, because detail would wait for a title that never
            // loads.
            MyHouseDetailActivity a = Robolectric.buildActivity(MyHouseDetailActivity.class,
                    new Intent(app, MyHouseDetailActivity.class).putExtra("houseID", h.optString("id"))).setup().get();
            toast("网络不给力，请刷新");
            // With no house loaded, clicks on the three image tabs must return without throwing.
            a.findViewById(R.id.tab_house_out_images).performClick();
            a.findViewById(R.id.tab_house_design_images).performClick();
            a.findViewById(R.id.tab_house_main_images).performClick();
        } finally {
            // apiUrl is static, so it is put back in finally; otherwise later tests would keep the
            // broken address.
            ConstUtils.apiUrl = api;
        }
    }

    @Test
    public void houseOnSaleIsTakenDownThenMarkedSoldThenDeleted() throws Exception {
        State.User u = agent("房源戊");
        JSONObject h = house(u, "在售的房源要下架再售出", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        assertEquals("审核通过", text(a, R.id.house_status_text));
        // The fourth button takes an approved house down, status 6.
        more(a, R.id.my_house_detail_activity_bar_btn_fourth);
        toast("房源已下架");
        Backend.waitFor("down", () -> text(a, R.id.house_status_text).equals("被下架"));
        assertEquals("6", h.getString("status"));

        // The fifth button marks it sold, status 5.
        more(a, R.id.my_house_detail_activity_bar_btn_fifth);
        toast("房源已标记为已销售");
        Backend.waitFor("sold", () -> text(a, R.id.house_status_text).equals("已销售"));
        assertEquals("5", h.getString("status"));

        // The third button deletes after a confirm dialog; on success the screen finishes and the
        // row is gone from the server table.
        more(a, R.id.my_house_detail_activity_bar_btn_third);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("操作成功");
        assertTrue(a.isFinishing());
        assertNull(server.state.find("houses", "id", h.getString("id")));
    }

    @Test
    public void takingDownAHouseInReviewShowsTheRefusal() throws Exception {
        State.User u = agent("房源己");
        JSONObject h = house(u, "审核中的房源不能下架的", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        // The server record is moved back to in review after the screen loaded, so the screen
        // still offers take-down while the server refuses it.
        h.put("status", "1");
        more(a, R.id.my_house_detail_activity_bar_btn_fourth);
        toast("房源当前状态为审核中，不能进行此操作");
        // The refusal left the status unchanged.
        assertEquals("1", h.getString("status"));
    }

    @Test
    public void cooperationIsOffered() throws Exception {
        State.User u = agent("房源庚");
        JSONObject h = house(u, "在售的房源寻求合作伙伴", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        // The sixth button opens the cooperation dialog.
        more(a, R.id.my_house_detail_activity_bar_btn_sixth);
        Dialog auction = ShadowDialog.getLatestDialog();
        ((EditText) auction.findViewById(R.id.seller_percentage)).setText("60");
        // Typing the seller share fills the buyer share with the rest of 100: 60 gives 40.
        assertEquals("40", ((EditText) auction.findViewById(R.id.buyer_percentage)).getText().toString());
        ((EditText) auction.findViewById(R.id.infoCost)).setText("100");
        ((EditText) auction.findViewById(R.id.duration)).setText("30");

        // The contract-time button opens a second dialog, which becomes the latest one.
        auction.findViewById(R.id.contract_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        String[][] dates = {{"start_year", "2026"}, {"start_month", "12"}, {"start_day", "20"},
                {"end_year", "2027"}, {"end_month", "6"}, {"end_day", "20"}};
        for (String[] d : dates) {
            // The six date fields are found by resource name, built as
            // "dialog_contract_time_setting_" plus start or end year, month and day.
            int id = app.getResources().getIdentifier("dialog_contract_time_setting_" + d[0], "id", app.getPackageName());
            ((EditText) time.findViewById(id)).setText(d[1]);
        }
        time.findViewById(R.id.dialog_contract_time_setting_confirm).performClick();

        auction.findViewById(R.id.auction_preview).performClick();
        // The preview opens an AlertDialog once its data arrives, so the test waits for the latest
        // dialog to be one.
        Backend.waitFor("contract", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog contract = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("合同信息", shadowOf(contract).getTitle().toString());
        assertTrue(shadowOf(contract).getMessage().toString().contains("信息费"));
        // Dismissed so later lookups work on the cooperation dialog again.
        contract.dismiss();

        // addRow adds the customer row read below: child 0 is the name field, child 1 the phone
        // field.
        auction.findViewById(R.id.addRow).performClick();
        TableRow row = (TableRow) ((TableLayout) auction.findViewById(R.id.customerTable)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("客户甲");
        ((EditText) row.getChildAt(1)).setText("13700000000");
        auction.findViewById(R.id.sfdy).performClick();
        auction.findViewById(R.id.submit).performClick();
        toast("合作发布成功");
        // The saved cooperation keeps both shares as strings, the customer list and status "open".
        JSONObject coo = server.state.find("cooperations", "houseId", h.getString("id"));
        assertEquals("60", coo.getString("cooperationDivideSellerPercentage"));
        assertEquals("40", coo.getString("cooperationDivideBuyerPercentage"));
        assertEquals("客户甲", coo.getJSONArray("sellerCustomerList").getJSONObject(0).getString("userName"));
        assertEquals("open", coo.getString("status"));
    }

    @Test
    public void aShareTooLongForANumberClearsTheOtherShare() throws Exception {
        State.User u = agent("房源丑");
        JSONObject h = house(u, "在售的房源分成输得太长", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        more(a, R.id.my_house_detail_activity_bar_btn_sixth);
        Dialog auction = ShadowDialog.getLatestDialog();
        ((EditText) auction.findViewById(R.id.seller_percentage)).setText("60000000000");
        assertEquals("", ((EditText) auction.findViewById(R.id.buyer_percentage)).getText().toString());
        ((EditText) auction.findViewById(R.id.buyer_percentage)).setText("40000000000");
        assertEquals("", ((EditText) auction.findViewById(R.id.seller_percentage)).getText().toString());
    }

    @Test
    public void paidShareWithACouponChargesTheBalance() throws Exception {
        State.User u = agent("房源辛");
        // Balance 100 with a coupon worth 20.
        u.profile.put("money", 100).put("payPassword", "123456");
        JSONObject coupon = WalletActions.giveCoupon(server, u, "20");
        JSONObject h = house(u, "在售的房源发红包分享", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_button).getVisibility());
        a.findViewById(R.id.share_button).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        ListView coupons = share.findViewById(R.id.couponList);
        // The coupon list fills asynchronously; one unused coupon gives one row.
        Backend.waitFor("coupons", () -> coupons.getAdapter() != null && coupons.getAdapter().getCount() == 1);
        ((EditText) share.findViewById(R.id.shareMoneyInput)).setText("50");
        coupons.performItemClick(coupons, 0, 0);
        // Share 50 minus coupon 20 leaves 30 to pay.
        assertEquals("30", ((TextView) share.findViewById(R.id.remainingMoney)).getText().toString());
        share.findViewById(R.id.submitShare).performClick();

        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("支付确认", ((TextView) pay.findViewById(R.id.title_label)).getText().toString());
        // The payment confirm dialog asks for the 30 left after the coupon.
        assertEquals("30", ((TextView) pay.findViewById(R.id.amount_label)).getText().toString());
        ((EditText) pay.findViewById(R.id.password_field)).setText("123456");
        pay.findViewById(R.id.confirm_button).performClick();
        toast("发布分享成功");
        JSONObject made = server.state.find("shares", "houseId", h.getString("id"));
        assertEquals("50", made.getString("shareMoney"));
        // The balance drops by the 30 paid, 100 - 30 = 70, while the share records the full 50 and
        // the coupon is marked used.
        assertEquals(70.0, u.profile.getDouble("money"), 0.001);
        assertEquals("已使用", coupon.getString("statusName"));
        // After a share exists the screen swaps the first share button for the second one.
        Backend.waitFor("second share offered", () -> a.findViewById(R.id.second_share_button).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.share_button).getVisibility() == View.GONE);
    }

    @Test
    public void paidShareBeyondTheBalanceOpensTheDeposit() throws Exception {
        State.User u = agent("房源壬");
        // Balance 5 and no coupon, so a share of 10 cannot be paid.
        u.profile.put("money", 5).put("payPassword", "123456");
        JSONObject h = house(u, "余额不够的红包分享房源", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        a.findViewById(R.id.share_button).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.shareMoneyInput)).setText("10");
        share.findViewById(R.id.submitShare).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        ((EditText) pay.findViewById(R.id.password_field)).setText("123456");
        pay.findViewById(R.id.confirm_button).performClick();
        toast("用户余额不足");
        // The deposit screen is started from the application context, not from the detail
        // activity, so it is read from the application shadow.
        assertEquals(DepositMoneyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(server.state.find("shares", "houseId", h.getString("id")));
        // Nothing was charged and no share row was made.
        assertEquals(5.0, u.profile.getDouble("money"), 0.001);
    }

    @Test
    public void mySharesAreListedAndOpenTheirDetail() throws Exception {
        State.User owner = agent("分享人");
        State.User joiner = agent("转发人");
        JSONObject h = house(owner, "被分享的房源有红包可领", "2");
        // A share owned by owner, open until far in the future; the join row below gives joiner 3
        // reads.
        JSONObject share = new JSONObject().put("id", server.state.newId()).put("houseId", h.getString("id"))
                .put("userId", owner.id).put("shareMoney", "50").put("utillTime", "2099-01-01 00:00:00");
        server.state.table("shares").add(share);
        server.state.table("shareJoins").add(new JSONObject().put("id", server.state.newId()).put("shareId", share.getString("id"))
                .put("userId", joiner.id).put("shareType", "微信分享").put("readSum", "3"));

        login(owner);
        // With init "1" the list waits for refreshData, called next, as the tab would.
        MyShareActivity mine = Robolectric.buildActivity(MyShareActivity.class,
                new Intent(app, MyShareActivity.class).putExtra("init", "1").putExtra("test", "22222")).setup().get();
        mine.refreshData();
        ListView list = mine.findViewById(R.id.my_share_list);
        Backend.waitFor("my share", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list, 0, 0);
        Intent next = shadowOf(mine).getNextStartedActivity();
        assertEquals(MyShareDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(share.getString("id"), next.getStringExtra("shareID"));
        // pageTag "0" marks a share of one's own; the joined tab below passes "1".
        assertEquals("0", next.getStringExtra("pageTag"));
        MyShareDetailActivity d = Robolectric.buildActivity(MyShareDetailActivity.class, next).setup().get();
        Backend.waitFor("detail", () -> text(d, R.id.my_share_detail_title_text).equals("被分享的房源有红包可领"));
        assertEquals("张业主", text(d, R.id.my_share_detail_owner_name_text));
        assertEquals("红包金额：50元", text(d, R.id.my_share_detail_red_packet_text));
        assertEquals("所有转发次数：3次", text(d, R.id.my_share_detail_total_read_text));
        ListView sharers = d.findViewById(R.id.my_share_detail_share_list_view);
        View sharer = sharers.getAdapter().getView(0, null, sharers);
        // Each joiner row names the joining user.
        assertEquals("分享人：转发人", ((TextView) sharer.findViewById(R.id.sharer_text)).getText().toString());

        login(joiner);
        MyShareActivity joined = Robolectric.buildActivity(MyShareActivity.class,
                new Intent(app, MyShareActivity.class).putExtra("init", "1").putExtra("test", "22222")).setup().get();
        // The joined tab lists shares the current user took part in, here the one by owner.
        joined.findViewById(R.id.my_share_joined_tab).performClick();
        ListView list2 = joined.findViewById(R.id.my_share_list);
        Backend.waitFor("joined share", () -> list2.getAdapter().getCount() == 1);
        list2.performItemClick(list2, 0, 0);
        Intent next2 = shadowOf(joined).getNextStartedActivity();
        assertEquals("1", next2.getStringExtra("pageTag"));
        MyShareDetailActivity d2 = Robolectric.buildActivity(MyShareDetailActivity.class, next2).setup().get();
        Backend.waitFor("joined detail", () -> text(d2, R.id.my_share_detail_title_text).equals("被分享的房源有红包可领"));
        // In a joined share the owner's name is masked with asterisks.
        assertEquals("***********", text(d2, R.id.my_share_detail_owner_name_text));
    }

    @Test
    public void aShareOfSomeoneElseIsNotMine() throws Exception {
        State.User owner = agent("别人");
        State.User other = agent("外人");
        JSONObject h = house(owner, "别人的分享外人看不到的", "2");
        JSONObject share = new JSONObject().put("id", server.state.newId()).put("houseId", h.getString("id"))
                .put("userId", owner.id).put("shareMoney", "10").put("utillTime", "2099-01-01 00:00:00");
        server.state.table("shares").add(share);
        login(other);
        // pageTag "0" claims the share as the user's own; the server finds no share of this user
        // with that id, so the screen shows a not-found toast.
        Robolectric.buildActivity(MyShareDetailActivity.class, new Intent(app, MyShareDetailActivity.class)
                .putExtra("shareID", share.getString("id")).putExtra("pageTag", "0")).setup();
        toast("分享不存在");
    }

    @Test
    public void freeWeChatShareSendsMomentsToTheTimelineAndChatToTheSession() throws Exception {
        State.User u = agent("房源癸");
        JSONObject h = house(u, "在售的房源免费分享微信", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        a.findViewById(R.id.wechat_share_button).performClick();
        // The moments choice copies the description to the clipboard, shows a toast starting with
        // the copied notice, and picks the timeline scene.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_moments).performClick();
        Backend.waitFor("copied", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("房源详情的内容已经复制到剪切板"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, (int) ReflectionHelpers.getField(a, "shareScene"));
        a.findViewById(R.id.wechat_share_button).performClick();
        // The chat choice picks the session scene; the clipboard still holds the house
        // description.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wechat).performClick();
        assertEquals(SendMessageToWX.Req.WXSceneSession, (int) ReflectionHelpers.getField(a, "shareScene"));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(h.getString("houseDesc"), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void posterAndEditOpenTheirScreens() throws Exception {
        State.User u = agent("房源子");
        JSONObject h = house(u, "在售的房源做海报和编辑", "2");
        login(u);
        MyHouseDetailActivity a = detail(h);
        // The poster button passes the house id, the commission with "%" appended ("2" becomes
        // "2%") and houseCode8 behind its label.
        a.findViewById(R.id.photo_share_button).performClick();
        Intent poster = shadowOf(a).getNextStartedActivity();
        assertEquals(ScreenshotShareSelectActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals(h.getString("id"), poster.getStringExtra("houseId"));
        assertEquals("2%", poster.getStringExtra("agentCommission"));
        assertEquals("房源编码：" + h.getString("houseCode8"), poster.getStringExtra("houseCode"));

        // The second bubble button opens the edit screen for the same house id.
        more(a, R.id.my_house_detail_activity_bar_btn_second);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateHouseActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(h.getString("id"), edit.getStringExtra("houseId"));
    }
}
