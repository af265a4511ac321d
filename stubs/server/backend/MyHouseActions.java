/*
 * Part of the backend stand-in (see StubServer): my houses (list, detail, submit for review, take
 * down, mark sold, delete), seeking cooperation on a house, paid shares charged to the balance,
 * second and free WeChat shares, and the shares I made or joined.
 *
 * A house's "status" is MyHousingResourcesActivity's code: "1" in review (a new house), "2" on
 * sale (the reviewer's part: a test sets it), "3" refused, "4" frozen, "5" sold, "6" down, "7" draft.
 * Records kept here besides DetailActions' shares and cooperations:
 *   shares      also durationDay, couponsIds, addTime
 *   shareJoins  {id, shareId, userId, shareType, readSum}   someone who shared a share on
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class MyHouseActions {
    static final String[] STATUS_NAMES = {"", "审核中", "审核通过", "被驳回", "冻结中", "已销售", "被下架", "存档"};

    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetMyHouse", req -> {
            State.User user = state.userByToken(req.get("token"));
            String key = req.get("searchKey");
            List<JSONObject> found = new ArrayList<>();
            List<JSONObject> houses = state.table("houses");
            for (int i = houses.size() - 1; i >= 0; i--) {
                JSONObject h = houses.get(i);
                boolean status = req.get("houseStatus").equals("all") || req.get("houseStatus").equals(h.optString("status"));
                boolean search = key.equals("all") || (h.optString("houseTitle") + h.optString("villageName")
                        + DetailActions.houseDetail(h).optString("houseCode")).contains(key);
                if (h.optString("userId").equals(user.id) && status && search) {
                    found.add(h);
                }
            }
            JSONArray rows = new JSONArray();
            int page = Integer.parseInt(req.get("pageNum"));
            for (int i = page * DetailActions.PAGE; i < Math.min(found.size(), (page + 1) * DetailActions.PAGE); i++) {
                JSONObject h = found.get(i);
                JSONArray main = DetailActions.pictures(h).getJSONArray("main");
                JSONObject row = stats(state, h);
                for (String k : new String[]{"id", "houseTitle", "roomNum", "hallNum", "villageName", "agentCommission"}) {
                    row.put(k, h.optString(k));
                }
                rows.put(row.put("price", (int) Double.parseDouble(h.optString("price", "0")))
                        .put("acreage", (int) Double.parseDouble(h.optString("acreage", "0")))
                        .put("zoneName", DetailActions.zoneName(state, h))
                        .put("houseCode", DetailActions.houseDetail(h).getString("houseCode"))
                        .put("addDate", h.optString("addDate", DetailActions.now()))
                        .put("imageUrl", main.length() > 0 ? main.getString(0) : "")
                        .put("statusName", statusName(h)));
            }
            return rows;
        });

        server.on("doGetHouseDetail", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject h = own(state, req);
            JSONObject d = DetailActions.houseDetail(h);
            for (String k : new String[]{"acreage", "price", "houseOwnerName", "houseOwnerPhone"}) {
                d.put(k, h.optString(k));
            }
            d.put("title", h.optString("houseTitle")).put("houseComposition", d.get("houseRoomInfo"));
            String s = h.optString("status");
            boolean onSale = s.equals("2");
            boolean shared = activeShare(state, h, user) != null;
            d.put("can1st", onSale && !shared ? "1" : "0").put("can2nd", onSale && shared ? "1" : "0")
                    .put("canSharePhoto", onSale ? "1" : "0").put("canShareH5", onSale ? "1" : "0")
                    .put("canCooperation", onSale ? "1" : "0")
                    .put("canUpdateStatusAsDown", onSale ? "1" : "0")
                    .put("canUpdateStatusAsSold", is(s, "2", "6") ? "1" : "0")
                    .put("canDelete", is(s, "3", "5", "6", "7") ? "1" : "0")
                    .put("canUpdate", is(s, "2", "3", "6", "7") ? "1" : "0")
                    .put("canSubmitForVerify", is(s, "3", "6", "7") ? "1" : "0")
                    .put("status", statusName(h)).put("imageUrls", DetailActions.pictures(h));
            return d;
        });

        server.on("doSubmitHouseForVerify", req -> change(state, req, "1", "房源已提交审核，请耐心等待", "3", "6", "7"));
        server.on("doChangeHouseStatusAsDown", req -> change(state, req, "6", "房源已下架", "2"));
        server.on("doChangeHouseStatusAsSold", req -> change(state, req, "5", "房源已标记为已销售", "2", "6"));

        server.on("doRemoveHouse", req -> {
            JSONObject h = own(state, req);
            if (!is(h.optString("status"), "3", "5", "6", "7")) {
                throw new StubServer.Refusal("该房源不可删除，请联系管理员");
            }
            state.table("houses").remove(h);
            return "";
        });

        server.on("doGetContractPreViewForAddCoo", req -> {
            state.userByToken(req.get("token"));
            return "甲方（发起合作的经纪人）与乙方（参与合作的经纪人）就甲方房源的销售开展合作：成交后佣金按约定的卖方、买方分成比例分配；"
                    + "乙方支付约定的信息费；合作在约定的合同起止时间内有效，双方报备的客户以报备列表为准。";
        });

        server.on("doAddCooperation", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject h = own(state, req);
            if (!h.optString("status").equals("2")) {
                throw new StubServer.Refusal("只有审核通过的房源才能发起合作");
            }
            for (JSONObject c : state.table("cooperations")) {
                if (c.optString("houseId").equals(h.optString("id")) && c.optString("status").equals("open")) {
                    throw new StubServer.Refusal("该房源已在合作中");
                }
            }
            int seller = Integer.parseInt(req.get("cooperationDivideSellerPercentage"));
            int buyer = Integer.parseInt(req.get("cooperationDivideBuyerPercentage"));
            if (seller < 0 || buyer < 0 || seller + buyer != 100) {
                throw new StubServer.Refusal("买卖双方分成之和应为100%");
            }
            JSONObject coo = new JSONObject().put("id", state.newId()).put("houseId", h.optString("id")).put("userId", user.id)
                    .put("sellerCustomerList", new JSONArray(req.get("sellerCustomerList"))).put("status", "open")
                    .put("addTime", DetailActions.now());
            for (String k : new String[]{"cooperationDivideSellerPercentage", "cooperationDivideBuyerPercentage",
                    "cooStartTime", "cooEndTime", "infoCost", "durationDay"}) {
                coo.put(k, req.get(k));
            }
            state.table("cooperations").add(coo);
            return "合作发布成功";
        });

        server.on("doGetCouponsListForShare", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONArray list = new JSONArray();
            for (JSONObject c : state.table("coupons")) {
                if (c.optString("userId").equals(user.id) && c.optString("statusName").equals(WalletActions.UNUSED)) {
                    list.put(new JSONObject().put("couponsId", c.optString("couponsId"))
                            .put("couponsMoney", c.optString("couponsMoney")).put("couponsImgUrl", c.optString("couponsImgUrl")));
                }
            }
            return list;
        });

        server.on("doAddHouseShare", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject h = own(state, req);
            if (!h.optString("status").equals("2") || activeShare(state, h, user) != null) {
                throw new StubServer.Refusal("该房源当前不能发布红包分享");
            }
            int money = Integer.parseInt(req.get("shareMoney"));
            if (money < 10 || money > 9999) {
                throw new StubServer.Refusal("红包金额需要大于等于10元并小于9999元，请重新输入");
            }
            JSONObject coupon = null;
            if (!req.get("couponsIds").isEmpty()) {
                coupon = state.find("coupons", "couponsId", req.get("couponsIds"));
                if (coupon == null || !coupon.optString("userId").equals(user.id)
                        || !coupon.optString("statusName").equals(WalletActions.UNUSED)) {
                    throw new StubServer.Refusal("优惠券不可用");
                }
            }
            double cost = Math.max(0, money - (coupon == null ? 0 : coupon.getDouble("couponsMoney")));
            if (WalletActions.money(user) < cost) {
                throw new StubServer.Refusal("用户余额不足");
            }
            WalletActions.addMoney(state, user, -cost, "发布红包分享");
            if (coupon != null) {
                coupon.put("statusName", WalletActions.USED);
            }
            int days = Integer.parseInt(req.get("durationDay"));
            state.table("shares").add(new JSONObject().put("id", state.newId()).put("houseId", h.optString("id"))
                    .put("userId", user.id).put("shareMoney", req.get("shareMoney")).put("durationDay", req.get("durationDay"))
                    .put("couponsIds", req.get("couponsIds")).put("addTime", DetailActions.now())
                    .put("utillTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                            .format(new Date(System.currentTimeMillis() + days * 86400000L))));
            return "";
        });

        server.on("do2ndShare", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject h = own(state, req);
            JSONObject share = activeShare(state, h, user);
            if (share == null) {
                throw new StubServer.Refusal("该房源没有进行中的分享");
            }
            String key = state.newId();
            return new JSONObject().put("shareId", share.optString("id")).put("shareKey", key)
                    .put("sign", Integer.toHexString((share.optString("id") + key).hashCode()))
                    .put("shareTitle", h.optString("houseTitle"));
        });

        server.on("doGetMyShare", req -> shareList(state, req, true));
        server.on("doGetMyInShare", req -> shareList(state, req, false));
        server.on("doGetMyShareDetail", req -> shareDetail(state, req, true));
        server.on("doGetMyInShareDetail", req -> shareDetail(state, req, false));
    }

    /** Someone shares a share on: they have joined it (DetailActions' doShareToWx). */
    static void joinShare(State state, JSONObject share, State.User user, String shareType) throws Exception {
        for (JSONObject j : state.table("shareJoins")) {
            if (j.optString("shareId").equals(share.optString("id")) && j.optString("userId").equals(user.id)) {
                return;
            }
        }
        state.table("shareJoins").add(new JSONObject().put("id", state.newId()).put("shareId", share.optString("id"))
                .put("userId", user.id).put("shareType", shareType).put("readSum", "0"));
    }

    /** Pages of the shares I made (mine) or joined, as AuctionHallAdapter's share rows with stats. */
    private static JSONArray shareList(State state, StubServer.Req req, boolean mine) throws Exception {
        State.User user = state.userByToken(req.get("token"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : state.table("shares")) {
            if (mine ? s.optString("userId").equals(user.id) : joined(state, s, user)) {
                found.add(0, s);
            }
        }
        JSONArray rows = new JSONArray();
        int page = Integer.parseInt(req.get("pageNum"));
        for (int i = page * DetailActions.PAGE; i < Math.min(found.size(), (page + 1) * DetailActions.PAGE); i++) {
            JSONObject s = found.get(i);
            JSONObject h = state.find("houses", "id", s.optString("houseId"));
            if (h == null) {
                continue;
            }
            State.User owner = DetailActions.userById(state, s.optString("userId"));
            JSONObject row = DetailActions.hallItem(state, new JSONObject().put("houseId", h.optString("id"))
                    .put("userId", s.optString("userId")));
            long left = Math.max(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(s.optString("utillTime")).getTime()
                    - System.currentTimeMillis());
            rows.put(row.put("shareId", s.optString("id")).put("shareMoney", s.optString("shareMoney"))
                    .put("remainingTime", left >= 86400000L ? left / 86400000L : left / 3600000L)
                    .put("remainingTimeUnit", left >= 86400000L ? "天" : "小时")
                    .put("agentName", owner == null ? "" : owner.profile.optString("userName", owner.phone)));
        }
        return rows;
    }

    private static JSONObject shareDetail(State state, StubServer.Req req, boolean mine) throws Exception {
        State.User user = state.userByToken(req.get("token"));
        JSONObject s = DetailActions.need(state, "shares", req.get("shareId"), "分享不存在");
        if (mine ? !s.optString("userId").equals(user.id) : !joined(state, s, user)) {
            throw new StubServer.Refusal("分享不存在");
        }
        JSONObject h = DetailActions.need(state, "houses", s.optString("houseId"), "房源不存在");
        JSONObject d = DetailActions.houseDetail(h);
        JSONArray sharers = new JSONArray();
        int reads = 0;
        for (JSONObject j : state.table("shareJoins")) {
            if (j.optString("shareId").equals(s.optString("id"))) {
                State.User sharer = DetailActions.userById(state, j.optString("userId"));
                sharers.put(new JSONObject().put("shareManName", sharer == null ? "" : sharer.profile.optString("userName", sharer.phone))
                        .put("readSum", j.optString("readSum")).put("shareType", j.optString("shareType")));
                reads += Integer.parseInt(j.optString("readSum", "0"));
            }
        }
        d.put("utillTime", s.optString("utillTime")).put("shareMoney", s.optString("shareMoney"))
                .put("shareManNumAll", String.valueOf(sharers.length())).put("shareReadNumAll", String.valueOf(reads))
                .put("imgUrls", DetailActions.pictures(h)).put("shareDetail", sharers);
        if (mine) {
            d.put("houseOwnerName", h.optString("houseOwnerName")).put("houseOwnerPhone", h.optString("houseOwnerPhone"));
        }
        return d;
    }

    private static boolean joined(State state, JSONObject share, State.User user) {
        for (JSONObject j : state.table("shareJoins")) {
            if (j.optString("shareId").equals(share.optString("id")) && j.optString("userId").equals(user.id)) {
                return true;
            }
        }
        return false;
    }

    /** The user's share of the house that has not run out yet, or null. */
    private static JSONObject activeShare(State state, JSONObject house, State.User user) {
        for (JSONObject s : state.table("shares")) {
            if (s.optString("houseId").equals(house.optString("id")) && s.optString("userId").equals(user.id) && running(s)) {
                return s;
            }
        }
        return null;
    }

    /** The share's end (utillTime) hasn't come yet. */
    static boolean running(JSONObject share) {
        return share.optString("utillTime").compareTo(DetailActions.now()) > 0;
    }

    /** Collections, shares on, reads and paid calls of a house's shares, cooperations and listings. */
    static JSONObject stats(State state, JSONObject house) throws JSONException {
        String id = house.optString("id");
        List<String> items = new ArrayList<>();
        int shareNum = 0;
        for (String table : new String[]{"shares", "cooperations", "publishes"}) {
            for (JSONObject r : state.table(table)) {
                if (r.optString("houseId").equals(id)) {
                    items.add(r.optString("id"));
                    if (table.equals("shares")) {
                        for (JSONObject j : state.table("shareJoins")) {
                            shareNum += j.optString("shareId").equals(r.optString("id")) ? 1 : 0;
                        }
                    }
                }
            }
        }
        int collection = 0, reads = 0, calls = 0;
        for (JSONObject c : state.table("collections")) {
            collection += items.contains(c.optString("itemId")) ? 1 : 0;
        }
        for (JSONObject b : state.table("browseRecords")) {
            reads += items.contains(b.optString("itemId")) ? 1 : 0;
        }
        for (JSONObject c : state.table("callCharges")) {
            calls += c.optString("houseId").equals(id) ? 1 : 0;
        }
        return new JSONObject().put("collection", String.valueOf(collection)).put("shareNum", String.valueOf(shareNum))
                .put("readNum", String.valueOf(reads)).put("phoneCallNum", String.valueOf(calls));
    }

    private static Object change(State state, StubServer.Req req, String to, String done, String... from) throws Exception {
        JSONObject h = own(state, req);
        if (!is(h.optString("status"), from)) {
            throw new StubServer.Refusal("房源当前状态为" + statusName(h) + "，不能进行此操作");
        }
        h.put("status", to);
        return done;
    }

    private static JSONObject own(State state, StubServer.Req req) throws Exception {
        State.User user = state.userByToken(req.get("token"));
        JSONObject h = DetailActions.need(state, "houses", req.get("houseId"), "房源不存在");
        if (!h.optString("userId").equals(user.id)) {
            throw new StubServer.Refusal("这不是您的房源");
        }
        return h;
    }

    private static boolean is(String status, String... any) {
        return Arrays.asList(any).contains(status);
    }

    private static String statusName(JSONObject house) {
        int s = Integer.parseInt(house.optString("status", "1"));
        return s > 0 && s < STATUS_NAMES.length ? STATUS_NAMES[s] : "";
    }
}
