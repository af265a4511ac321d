/*
 * Part of the backend stand-in (see StubServer): the wallet (balance, transactions, WeChat Pay
 * recharge, withdrawal, pay password), coupons, the paid activity packages, and invitations.
 *
 * Each user's balance is user.profile "money" (yuan), the call-fee balance "userchatPhoneMoney",
 * the pay password "payPassword". Tables: "transactions" {userId, actionName, time, changeType
 * ("1" in, "2" out), changeValue}, "wepayOrders" {outTradeNo, userId, totalFee, paid},
 * "coupons" {couponsId, userId, couponsMoney, couponsImgUrl, statusName}, "phoneMoneyEvents"
 * {userId, actionName, date, changeType, changeValue}, "activityJoins" {userId, activityId,
 * activityName, startTime, endTime}. The packages on offer are data("activities").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WalletActions {
    static final String UNUSED = "未使用";
    static final String USED = "已使用";

    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetUserInfo", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject data = new JSONObject(user.profile.toString());
            data.remove("payPassword");
            ProfileActions.putProfile(user, data);
            putWallet(state, user, data);
            MineTabActions.putFigures(state, user, data);
            return data;
        });

        server.on("doGetUserTransactionRecord", req -> {
            State.User user = state.userByToken(req.get("token"));
            return newestFirst(state.table("transactions"), user);
        });

        server.on("doGetWePayPrepayInfo", req -> {
            State.User user = state.userByToken(req.get("token"));
            int fee = positiveInt(req.get("totalFee"), "请输入充值金额！");
            JSONObject order = new JSONObject();
            order.put("outTradeNo", "T" + state.newId() + System.currentTimeMillis());
            order.put("userId", user.id);
            order.put("totalFee", fee);
            order.put("paid", false);
            state.table("wepayOrders").add(order);
            JSONObject data = new JSONObject();
            // The prepayId here is a random "wx"-prefixed string made locally, and partnerId and
            // mchKey are fixed values, whereas WeChat Pay issues a real prepay id only through its
            // own order API; a WeChat SDK payment started with these values would not be accepted
            // by WeChat, so in this stub the order becomes paid only through markPaid.
            data.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
            data.put("partnerId", "1900000109");
            data.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            data.put("mchKey", "stand-in-merchant-key");
            data.put("outTradeNo", order.getString("outTradeNo"));
            return data;
        });

        server.on("doAppCheckWePayResult", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject order = state.find("wepayOrders", "outTradeNo", req.get("outTradeNo"));
            if (order == null || !order.getString("userId").equals(user.id)) {
                throw new StubServer.Refusal("订单不存在");
            }
            if (!order.getBoolean("paid")) {
                throw new StubServer.Refusal("订单未支付");
            }
            return "充值成功";
        });

        server.on("doCheckPay", req -> {
            State.User user = state.userByToken(req.get("token"));
            String password = user.profile.optString("payPassword");
            if (password.isEmpty()) {
                throw new StubServer.Refusal("请先设置支付密码");
            }
            if (!password.equals(req.get("password"))) {
                throw new StubServer.Refusal("支付密码错误");
            }
            return "密码验证成功";
        });

        server.on("doGetMoneyToWxWallet", req -> {
            State.User user = state.userByToken(req.get("token"));
            int fee = positiveInt(req.get("totalFee"), "请输入提现金额！");
            if (fee % 10 != 0) {
                throw new StubServer.Refusal("提现金额必须为10的整数倍，请重新输入");
            }
            if (fee > money(user)) {
                throw new StubServer.Refusal("余额不足");
            }
            addMoney(state, user, -fee, "提现到微信钱包");
            return "提现成功，" + fee + "元已转入微信钱包";
        });

        server.on("doGetUserChatPhoneMoneyEvent", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject data = new JSONObject();
            data.put("eventList", newestFirst(state.table("phoneMoneyEvents"), user));
            data.put("userchatPhoneMoney", yuan(user.profile.optDouble("userchatPhoneMoney", 0)));
            return data;
        });

        server.on("doGetUserCouponsList", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject data = new JSONObject();
            data.put("noUsed", coupons(state, user, UNUSED));
            data.put("used", coupons(state, user, USED));
            return data;
        });

        server.on("doGetCanJoinActivityInfo", req -> {
            state.userByToken(req.get("token"));
            JSONArray offer = new JSONArray();
            for (int i = 0; i < state.data("activities").length(); i++) {
                JSONObject activity = state.data("activities").getJSONObject(i);
                offer.put(new JSONObject().put("activityId", activity.getString("activityId"))
                        .put("activityName", activity.getString("activityName")).put("cost", activity.getString("cost")));
            }
            return offer;
        });

        server.on("doGetAgentActivityDetailAndUserCoupons", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject activity = activity(state, req.get("activityId"));
            JSONObject data = new JSONObject();
            data.put("activityInfo", new JSONObject().put("activityId", activity.getString("activityId"))
                    .put("activityName", activity.getString("activityName")).put("cost", activity.getString("cost")));
            data.put("couponsInfo", coupons(state, user, UNUSED));
            JSONArray gifts = new JSONArray();
            JSONArray giftMoneys = activity.getJSONArray("giftCoupons");
            for (int i = 0; i < giftMoneys.length(); i++) {
                gifts.put(new JSONObject().put("couponsMoney", giftMoneys.getString(i))
                        .put("couponsImgUrl", couponPicture(server, giftMoneys.getString(i))));
            }
            data.put("giftCouponsList", gifts);
            return data;
        });

        server.on("doPayForActivity", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject activity = activity(state, req.get("activityId"));
            List<JSONObject> chosen = new ArrayList<>();
            double due = Double.parseDouble(activity.getString("cost"));
            for (String id : req.get("couponsIds").split(",")) {
                if (id.isEmpty()) {
                    continue;
                }
                JSONObject coupon = state.find("coupons", "couponsId", id);
                if (coupon == null || !coupon.getString("userId").equals(user.id) || !UNUSED.equals(coupon.getString("statusName"))) {
                    throw new StubServer.Refusal("优惠券不可用");
                }
                chosen.add(coupon);
                due -= coupon.getDouble("couponsMoney");
            }
            due = Math.max(due, 0);
            double sent;
            try {
                sent = Double.parseDouble(req.get("money"));
            } catch (NumberFormatException e) {
                throw new StubServer.Refusal("支付金额有误");
            }
            if (Math.abs(sent - due) > 0.001) {
                throw new StubServer.Refusal("支付金额有误");
            }
            if (due > money(user)) {
                throw new StubServer.Refusal("余额不足，请先充值");
            }
            for (JSONObject coupon : chosen) {
                coupon.put("statusName", USED);
            }
            addMoney(state, user, -due, "购买" + activity.getString("activityName"));
            JSONArray giftMoneys = activity.getJSONArray("giftCoupons");
            for (int i = 0; i < giftMoneys.length(); i++) {
                giveCoupon(server, user, giftMoneys.getString(i));
            }
            JSONObject join = new JSONObject();
            join.put("userId", user.id);
            join.put("activityId", activity.getString("activityId"));
            join.put("activityName", activity.getString("activityName"));
            join.put("startTime", now());
            join.put("endTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 90L * 24 * 3600 * 1000)));
            state.table("activityJoins").add(join);
            return "支付成功";
        });

        server.on("doGetMyJoinActivity", req -> {
            State.User user = state.userByToken(req.get("token"));
            return newestFirst(state.table("activityJoins"), user);
        });

        server.on("doGetInvitationCodeAndAppDownloadQrCode", req -> {
            State.User user = state.userByToken(req.get("token"));
            return server.placeholderPicture("invite_poster_" + user.id, new Color(0x3A, 0x5B, 0xD5));
        });
    }

    /** The wallet fields that doGetUserInfo answers, put into data. */
    public static void putWallet(State state, State.User user, JSONObject data) throws Exception {
        double coupons = 0;
        JSONArray unused = coupons(state, user, UNUSED);
        for (int i = 0; i < unused.length(); i++) {
            coupons += unused.getJSONObject(i).getDouble("couponsMoney");
        }
        data.put("money", yuan(money(user)));
        data.put("sumNoUsedCoupons", yuan(coupons));
        data.put("userchatPhoneMoney", yuan(user.profile.optDouble("userchatPhoneMoney", 0)));
        data.put("registerInvitationCode", invitationCode(user));
    }

    /** The user's invitation code, made once. */
    public static String invitationCode(State.User user) throws Exception {
        if (!user.profile.has("registerInvitationCode")) {
            user.profile.put("registerInvitationCode", "FL" + (100000 + Integer.parseInt(user.id)));
        }
        return user.profile.getString("registerInvitationCode");
    }

    /** WeChat's payment notice: marks the order paid and credits the recharge, once. */
    static void markPaid(State state, String outTradeNo) throws Exception {
        JSONObject order = state.find("wepayOrders", "outTradeNo", outTradeNo);
        if (order == null) {
            throw new IllegalArgumentException("no order " + outTradeNo);
        }
        if (!order.getBoolean("paid")) {
            order.put("paid", true);
            for (State.User user : state.users) {
                if (user.id.equals(order.getString("userId"))) {
                    addMoney(state, user, order.getInt("totalFee"), "微信充值");
                }
            }
        }
    }

    /** Gives the user an unused coupon of the amount, as a paid package's gift does. */
    public static JSONObject giveCoupon(StubServer server, State.User user, String couponsMoney) throws Exception {
        JSONObject coupon = new JSONObject();
        coupon.put("couponsId", server.state.newId());
        coupon.put("userId", user.id);
        coupon.put("couponsMoney", couponsMoney);
        coupon.put("couponsImgUrl", couponPicture(server, couponsMoney));
        coupon.put("statusName", UNUSED);
        server.state.table("coupons").add(coupon);
        return coupon;
    }

    private static String couponPicture(StubServer server, String couponsMoney) {
        return server.placeholderPicture("coupon_" + couponsMoney, new Color(0xF8, 0x34, 0x4C));
    }

    static void addMoney(State state, State.User user, double change, String actionName) throws Exception {
        user.profile.put("money", money(user) + change);
        JSONObject record = new JSONObject();
        record.put("userId", user.id);
        record.put("actionName", actionName);
        record.put("time", now());
        record.put("changeType", change < 0 ? "2" : "1");
        record.put("changeValue", yuan(Math.abs(change)));
        state.table("transactions").add(record);
    }

    /** Changes the user's call-fee balance and records the event PhoneBalanceActivity lists. */
    static void addPhoneMoney(State state, State.User user, double change, String actionName) throws Exception {
        user.profile.put("userchatPhoneMoney", user.profile.optDouble("userchatPhoneMoney", 0) + change);
        state.table("phoneMoneyEvents").add(new JSONObject().put("userId", user.id).put("actionName", actionName)
                .put("date", now()).put("changeType", change < 0 ? "2" : "1").put("changeValue", yuan(Math.abs(change))));
    }

    static double money(State.User user) {
        return user.profile.optDouble("money", 0);
    }

    private static JSONArray coupons(State state, State.User user, String statusName) {
        JSONArray list = new JSONArray();
        for (JSONObject coupon : state.table("coupons")) {
            if (coupon.optString("userId").equals(user.id) && coupon.optString("statusName").equals(statusName)) {
                list.put(coupon);
            }
        }
        return list;
    }

    private static JSONArray newestFirst(List<JSONObject> table, State.User user) {
        JSONArray list = new JSONArray();
        for (int i = table.size() - 1; i >= 0; i--) {
            if (table.get(i).optString("userId").equals(user.id)) {
                list.put(table.get(i));
            }
        }
        return list;
    }

    private static JSONObject activity(State state, String activityId) throws Exception {
        JSONArray all = state.data("activities");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("activityId").equals(activityId)) {
                return all.getJSONObject(i);
            }
        }
        throw new StubServer.Refusal("活动不存在");
    }

    private static int positiveInt(String value, String refusal) throws StubServer.Refusal {
        try {
            int amount = Integer.parseInt(value);
            if (amount > 0) {
                return amount;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new StubServer.Refusal(refusal);
    }

    /** An amount in yuan as the app shows it: whole yuan without decimals, else two decimals. */
    static String yuan(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.format("%.2f", amount);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
