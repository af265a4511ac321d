/*
 * Tests the wallet screens end to end against the backend that Backend.server() returns: balance
 * and history, recharge through a WeChat Pay answer, withdrawal behind the pay-password dialog,
 * coupons, an event package paid from balance, the invitation code, the call fee, and an unknown
 * token. Each test seeds users, coupons, orders or listings straight into server.state. It signs
 * the app in by writing a fresh token to preferences and builds the screens with Robolectric. It
 * then checks both what the screens show or toast and the money left in the stored profile. Every
 * test uses its own phone number, so users seeded by different tests never share a profile.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fanglala.Activity.BalanceActivity;
import com.example.fanglala.Activity.DepositMoneyActivity;
import com.example.fanglala.Activity.EventActivity;
import com.example.fanglala.Activity.EventOrderActivity;
import com.example.fanglala.Activity.EventParticipatedActivity;
import com.example.fanglala.Activity.InviteActivity;
import com.example.fanglala.Activity.MyCoupnsListActivity;
import com.example.fanglala.Activity.PaymentResultActivity;
import com.example.fanglala.Activity.PhoneBalanceActivity;
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Activity.WithdrawCashActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import backend.StubServer;
import backend.WalletActions;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private final StubServer server = Backend.server();
    private Application app;

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so preferences written by login start
        // empty every time.
        app = RuntimeEnvironment.getApplication();
    }

    /** A logged-in agent with a balance and a pay password. */
    private State.User login(String phone, int money) throws Exception {
        // The user's password is "pw" plus the phone number. The pay password is fixed at
        // "123456", which is what confirmPayment must type for a payment to pass. Writing the
        // token and isAgent "1" to preferences makes every screen built afterwards act for this
        // user; a later login replaces the token.
        State.User user = server.state.addUser(phone, "pw" + phone);
        user.profile.put("money", money);
        user.profile.put("payPassword", "123456");
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        SharedPreferencesUtils.setParam(app, "isAgent", "1");
        return user;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen lacks it.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity) {
        // Waits until the activity has started something, then takes that Intent off the queue, so
        // a second call waits for a further start.
        Backend.waitFor("next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the pay password into the PaymentView dialog and confirms. */
    private static void confirmPayment(String password) {
        // getLatestDialog is the most recently created dialog; the assertion fails if the
        // pay-password dialog never opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password_field)).setText(password);
        dialog.findViewById(R.id.confirm_button).performClick();
    }

    /**
     * The balance is expected to read 1,234 from login plus the 30 of the paid order, which gives
     * ￥1,264 with a thousands separator. The coupon's 50 is shown apart, and the paid recharge is
     * the single history row.
     */
    @Test
    public void balanceAndHistoryShown() throws Exception {
        State.User user = login("13900060001", 1234);
        WalletActions.giveCoupon(server, user, "50");
        server.markWePayOrderPaid(newOrder(user, 30));
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        Backend.waitFor("balance", () -> text(balance, R.id.balance_money_total).equals("￥1,264"));
        assertEquals("￥50", text(balance, R.id.couponts_money_total));
        ListView history = balance.findViewById(R.id.tradeHistoryList);
        Backend.waitFor("history", () -> history.getAdapter().getCount() == 1);
        assertEquals(View.GONE, balance.findViewById(R.id.history_empty_layout).getVisibility());

        balance.findViewById(R.id.withdrawl_btn).performClick();
        assertEquals(WithdrawCashActivity.class.getName(), next(balance).getComponent().getClassName());
    }

    /** An order as doGetWePayPrepayInfo makes it, for tests that need a paid recharge behind them. */
    private String newOrder(State.User user, int fee) throws Exception {
        // outTradeNo is "TEST" plus the user id, so a second call for the same user adds a second
        // order with the same number. paid starts false until markWePayOrderPaid is called.
        JSONObject order = new JSONObject().put("outTradeNo", "TEST" + user.id).put("userId", user.id)
                .put("totalFee", fee).put("paid", false);
        server.state.table("wepayOrders").add(order);
        return order.getString("outTradeNo");
    }

    /** Starts WXPayEntryActivity as WeChat does after a payment, with a PayResp bundle. */
    private Intent weChatPayAnswer(int errCode) {
        // errCode is the WeChat Pay result: 0 for success and -2 for a payment the user cancelled.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        // The extras mimic what the WeChat app delivers. The checksum is computed by the SDK's own
        // routine over the same content, SDK version and package, so those three arguments must
        // match the extras above or the entry activity will not accept the intent.
        Intent intent = new Intent(app, WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0x27000D00)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x27000D00, "com.tencent.mm"));
        return intent;
    }

    /**
     * The WeChat answer says success while the order is still unpaid on the server. The first
     * result screen must therefore show "unknown", toast 订单未支付 ("order not paid") and leave the
     * money at 0. Only after the order is marked paid does a fresh result screen, built from the
     * same intent, credit 50.
     */
    @Test
    public void rechargeUnpaidThenPaidOnceMarked() throws Exception {
        State.User user = login("13900060002", 0);
        DepositMoneyActivity deposit = Robolectric.buildActivity(DepositMoneyActivity.class).setup().get();
        ((EditText) deposit.findViewById(R.id.amount)).setText("50");
        deposit.findViewById(R.id.deposit_submit).performClick();
        // The deposit screen finishes once it has its prepay order, and it leaves the order number
        // in the static ConstUtils.outTradeNo.
        Backend.waitFor("prepay", deposit::isFinishing);
        String outTradeNo = ConstUtils.outTradeNo;
        assertFalse(outTradeNo.isEmpty());

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayAnswer(0)).setup().get();
        Intent result = next(entry);
        assertEquals(PaymentResultActivity.class.getName(), result.getComponent().getClassName());

        PaymentResultActivity unpaid = Robolectric.buildActivity(PaymentResultActivity.class, result).setup().get();
        Backend.waitFor("unpaid", () -> text(unpaid, R.id.payment_result_status).equals("unknown"));
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals(0, user.profile.getInt("money"));

        server.markWePayOrderPaid(outTradeNo);
        PaymentResultActivity paid = Robolectric.buildActivity(PaymentResultActivity.class, result).setup().get();
        Backend.waitFor("paid", () -> text(paid, R.id.payment_result_message).equals("充值成功"));
        assertEquals("50", text(paid, R.id.payment_result_status));
        // Read as a double, because the credited amount may be stored as a decimal rather than an
        // int.
        assertEquals(50, user.profile.getDouble("money"), 0.001);
    }

    /**
     * An 11-digit amount is refused with the prompt to enter an amount, and because the screen
     * does not finish, no prepay order was requested.
     */
    @Test
    public void rechargeOfTooManyDigitsAsksForTheAmount() throws Exception {
        login("13900060014", 0);
        DepositMoneyActivity deposit = Robolectric.buildActivity(DepositMoneyActivity.class).setup().get();
        ((EditText) deposit.findViewById(R.id.amount)).setText("99999999999");
        deposit.findViewById(R.id.deposit_submit).performClick();
        assertEquals("请输入充值金额！", ShadowToast.getTextOfLatestToast());
        assertFalse(deposit.isFinishing());
    }

    @Test
    public void weChatPayCancelledOpensNoResult() {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayAnswer(-2)).setup().get();
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when nothing was started, so a cancelled payment opens
        // no result screen.
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void withdrawalAfterPayPassword() throws Exception {
        State.User user = login("13900060003", 100);
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        ((EditText) withdraw.findViewById(R.id.withdraw_editText_amount)).setText("30");
        withdraw.findViewById(R.id.withdraw_button_withdraw).performClick();
        confirmPayment("123456");
        Backend.waitFor("withdrawal", withdraw::isFinishing);
        assertEquals("提现成功，30元已转入微信钱包", ShadowToast.getTextOfLatestToast());
        // 100 from login minus the 30 withdrawn.
        assertEquals(70, user.profile.getDouble("money"), 0.001);
    }

    /**
     * The second tap is a real touch rather than performClick, which runs the listener even on a
     * disabled view. A confirm button disabled after the first tap therefore ignores the second
     * one, as it would under a finger. The extra second of waiting gives any duplicate request
     * time to land before the balance is checked.
     */
    @Test
    public void aSecondTapOnConfirmWithdrawsOnce() throws Exception {
        State.User user = login("13900060012", 100);
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        ((EditText) withdraw.findViewById(R.id.withdraw_editText_amount)).setText("30");
        withdraw.findViewById(R.id.withdraw_button_withdraw).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_field)).setText("123456");
        View confirm = dialog.findViewById(R.id.confirm_button);
        tap(confirm);
        // Runs whatever the first tap posted before the second tap arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(confirm);
        Backend.waitFor("withdrawal", withdraw::isFinishing);
        long settled = System.currentTimeMillis() + 1000;
        Backend.waitFor("any second withdrawal", () -> System.currentTimeMillis() > settled);
        assertEquals(70, user.profile.getDouble("money"), 0.001);
    }

    /** A finger's tap: down and up on the view, which a disabled view ignores. */
    private static void tap(View view) {
        // Both events fall at (5, 5) inside the view, 50 ms apart. A View posts its click on
        // ACTION_UP, so the main looper is idled afterwards to run it.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * 35 is not a multiple of 10, so the screen refuses before any pay dialog is created and the
     * balance stays 100.
     */
    @Test
    public void withdrawalOfNoMultipleOfTenRefused() throws Exception {
        State.User user = login("13900060004", 100);
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        ((EditText) withdraw.findViewById(R.id.withdraw_editText_amount)).setText("35");
        withdraw.findViewById(R.id.withdraw_button_withdraw).performClick();
        assertEquals("提现金额必须为10的整数倍，请重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100, user.profile.getInt("money"));
    }

    @Test
    public void wrongPayPasswordShowsErrorAndSendsNothing() throws Exception {
        State.User user = login("13900060005", 100);
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        ((EditText) withdraw.findViewById(R.id.withdraw_editText_amount)).setText("40");
        withdraw.findViewById(R.id.withdraw_button_withdraw).performClick();
        // "000000" differs from the "123456" set by login, so the refusal toast 支付密码错误 ("wrong pay
        // password") is expected and nothing is withdrawn.
        confirmPayment("000000");
        Backend.waitFor("refusal", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(withdraw.isFinishing());
        assertEquals(100, user.profile.getInt("money"));
    }

    @Test
    public void couponsListed() throws Exception {
        State.User user = login("13900060006", 0);
        WalletActions.giveCoupon(server, user, "20");
        // The second coupon gets statusName 已使用 ("used") on the object giveCoupon returns, and one
        // coupon is expected in each list.
        WalletActions.giveCoupon(server, user, "50").put("statusName", "已使用");
        MyCoupnsListActivity coupons = Robolectric.buildActivity(MyCoupnsListActivity.class).setup().get();
        ListView unused = coupons.findViewById(R.id.my_coupons_list_unused_list_view);
        ListView used = coupons.findViewById(R.id.my_coupons_list_used_list_view);
        Backend.waitFor("coupons", () -> unused.getAdapter().getCount() == 1 && used.getAdapter().getCount() == 1);
        // Passing a null convertView makes the adapter inflate a fresh row to read.
        View row = unused.getAdapter().getView(0, null, unused);
        assertEquals("20", ((TextView) row.findViewById(R.id.couponsMoney)).getText().toString());
        assertEquals("未使用", ((TextView) row.findViewById(R.id.couponsStatus)).getText().toString());
        // The load leaves the unused section folded; its header stays to unfold it.
        assertTrue(coupons.findViewById(R.id.my_coupons_list_unused_header).isShown());
        coupons.findViewById(R.id.my_coupons_list_unused_header).performClick();
        assertTrue(unused.isShown());
    }

    /**
     * Plan 1 costs 300.00, and the 50 coupon brings it to 250.00. From a balance of 500 that
     * leaves 250, and the coupon's status changes to used.
     */
    @Test
    public void eventPaidWithCouponThenListedAsJoined() throws Exception {
        State.User user = login("13900060007", 500);
        JSONObject coupon = WalletActions.giveCoupon(server, user, "50");
        EventActivity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        Backend.waitFor("packages", () -> text(event, R.id.activity_event_plan1_name).equals("铜牌经纪人季度套餐"));
        event.findViewById(R.id.activity_event_plan1_checkbox).performClick();
        event.findViewById(R.id.activity_event_buy_button).performClick();
        Intent orderIntent = next(event);
        // Ticking plan 1 sends type "1" to the order screen.
        assertEquals("1", orderIntent.getStringExtra("type"));

        EventOrderActivity order = Robolectric.buildActivity(EventOrderActivity.class, orderIntent).setup().get();
        Backend.waitFor("order", () -> text(order, R.id.event_order_total).equals("300.00"));
        ListView coupons = order.findViewById(R.id.existed_coupons_list);
        // Choosing the coupon at position 0 updates the total at once, so the next assertion needs
        // no wait.
        coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
        assertEquals("250.00", text(order, R.id.event_order_total));
        // performClick ignores layout, so this check is what catches a pay button laid out with no
        // room.
        assertTrue("the pay button has no width", order.findViewById(R.id.order_to_pay).getWidth() > 0);
        order.findViewById(R.id.order_to_pay).performClick();
        confirmPayment("123456");
        Intent joined = next(order);
        assertEquals(EventParticipatedActivity.class.getName(), joined.getComponent().getClassName());
        assertEquals(250, user.profile.getDouble("money"), 0.001);
        assertEquals("已使用", coupon.getString("statusName"));

        EventParticipatedActivity list = Robolectric.buildActivity(EventParticipatedActivity.class, joined).setup().get();
        ListView events = list.findViewById(R.id.my_participated_event_list);
        Backend.waitFor("joined", () -> events.getAdapter().getCount() == 1);
        View row = events.getAdapter().getView(0, null, events);
        assertEquals("铜牌经纪人季度套餐", ((TextView) row.findViewById(R.id.participated_event_name)).getText().toString());
    }

    /**
     * Package type "2" totals 600.00 against a balance of 100. Paying opens the recharge screen
     * with the toast 余额不足，请先充值 ("balance too low, recharge first").
     */
    @Test
    public void eventPaymentShortOfBalanceOpensRecharge() throws Exception {
        login("13900060008", 100);
        Intent intent = new Intent(app, EventOrderActivity.class).putExtra("type", "2");
        EventOrderActivity order = Robolectric.buildActivity(EventOrderActivity.class, intent).setup().get();
        Backend.waitFor("order", () -> text(order, R.id.event_order_total).equals("600.00"));
        order.findViewById(R.id.order_to_pay).performClick();
        confirmPayment("123456");
        assertEquals(DepositMoneyActivity.class.getName(), next(order).getComponent().getClassName());
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Type "99" names no package, so the detail load fails with 活动不存在 ("event does not exist").
     * Paying is still attempted. After the password dialog closes and the looper is idled, the
     * screen must still be open and the 500 untouched.
     */
    @Test
    public void eventWhoseDetailFailedIsNotPaid() throws Exception {
        State.User user = login("13900060013", 500);
        Intent intent = new Intent(app, EventOrderActivity.class).putExtra("type", "99");
        EventOrderActivity order = Robolectric.buildActivity(EventOrderActivity.class, intent).setup().get();
        Backend.waitFor("refusal", () -> "活动不存在".equals(ShadowToast.getTextOfLatestToast()));
        order.findViewById(R.id.order_to_pay).performClick();
        confirmPayment("123456");
        Backend.waitFor("password checked", () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(order.isFinishing());
        assertEquals(500, user.profile.getDouble("money"), 0.001);
    }

    @Test
    public void invitationCodeShownAndCopied() throws Exception {
        State.User user = login("13900060009", 0);
        // The code shown is expected to be "FL1" plus the user id padded to five digits; an id of
        // 42 gives FL100042. parseInt throws if the id is not numeric.
        SharedPreferencesUtils.setParam(app, "device_const_data_registerinvitationcode", WalletActions.invitationCode(user));
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        assertEquals("FL1" + String.format("%05d", Integer.parseInt(user.id)), text(invite, R.id.invite_code_text));
        invite.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(invite, R.id.invite_code_text), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // 复制成功！ means "copied!".
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallToTheAgentIsChargedToTheCallFeeBalanceAndListed() throws Exception {
        State.User user = login("13900060010", 0);
        // The first user owns the listing and starts with a 12.5 call-fee balance. The second
        // login makes another user the caller, so the call is charged to the owner and the
        // one-yuan charge leaves 11.50.
        user.profile.put("userchatPhoneMoney", "12.5");
        JSONObject house = new JSONObject().put("id", server.state.newId()).put("userId", user.id)
                .put("houseTitle", "来电的房源").put("price", "100").put("acreage", "50");
        server.state.table("houses").add(house);
        JSONObject publish = new JSONObject().put("id", server.state.newId()).put("houseId", house.getString("id"))
                .put("userId", user.id);
        server.state.table("publishes").add(publish);
        login("13900060011", 0);
        PublishDetailActivity detail = Robolectric.buildActivity(PublishDetailActivity.class,
                new Intent(app, PublishDetailActivity.class).putExtra("publishId", publish.getString("id"))).setup().get();
        Backend.waitFor("the listing", () -> text(detail, R.id.title_text).equals("来电的房源"));
        detail.findViewById(R.id.call_button).performClick();
        assertEquals(Intent.ACTION_DIAL, next(detail).getAction());

        // Switches the token back to the listing's owner to view the balance that was charged.
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        Backend.waitFor("balance", () -> text(balance, R.id.phone_money_total).equals("￥11.50"));
        balance.findViewById(R.id.phone_balance_layout).performClick();
        Intent intent = next(balance);
        // The balance screen passes the call-fee balance on as a string extra.
        assertEquals("11.50", intent.getStringExtra("money"));

        PhoneBalanceActivity phone = Robolectric.buildActivity(PhoneBalanceActivity.class, intent).setup().get();
        Backend.waitFor("call fee", () -> text(phone, R.id.phone_balance_text).equals("11.50元"));
        ListView list = phone.findViewById(R.id.phone_balance_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("通话扣费", ((TextView) row.findViewById(R.id.coin_action_name)).getText().toString());
        assertEquals("- 1元", ((TextView) row.findViewById(R.id.coin_action_money)).getText().toString());
    }

    @Test
    public void unknownTokenShowsErrorAndClearsIt() {
        SharedPreferencesUtils.setParam(app, "token", "no-such-token");
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        Backend.waitFor("refusal", () -> State.BAD_TOKEN.equals(ShadowToast.getTextOfLatestToast()));
        // The default "x" keeps a missing key from passing as cleared; only a stored empty string
        // passes.
        Backend.waitFor("token cleared", () -> "".equals(SharedPreferencesUtils.getParam(app, "token", "x")));
        // With the load refused, the history stays empty and its placeholder stays visible.
        assertEquals(View.VISIBLE, balance.findViewById(R.id.history_empty_layout).getVisibility());
    }
}
