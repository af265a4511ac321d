/*
 * Part of the backend stand-in (see StubServer): detail screens (a published listing, a shared
 * house, a cooperation, an agent's page), collections, follows, browse records, chats started,
 * call charges, joining and closing cooperations, reports, articles.
 *
 * Records (state.table): houses are PublishActivity's (doSubmitHouse fields + id, userId, status,
 * picture URL arrays under keys that name main/out/design); the rest are kept here:
 *   publishes     {id, houseId, userId}                       an agent's listing in the hall
 *   shares        {id, houseId, userId, shareMoney, utillTime}
 *   cooperations  {id, houseId, userId, cooperationDivideSellerPercentage,
 *                  cooperationDivideBuyerPercentage, infoCost, cooStartTime, cooEndTime,
 *                  status ("open"; "sold" or "unsold" once its result is reported)}
 *   cooJoins      {id, cooId, userId, buyerCustomerList: [{userName, phoneNum}]}
 *   collections   {id, userId, type ("1" cooperation, "2" share, "3" publish), itemId, addTime}
 *   follows       {id, userId, agentId, addTime}
 *   browseRecords {id, appId, type, itemId, addTime}
 *   chats         {id, userId, agentId, houseId, addTime}
 *   callCharges   {id, userId, agentId, houseId, money, addTime}   a call, charged to the agent's
 *                 call-fee balance (WalletActions' userchatPhoneMoney and phoneMoneyEvents)
 *   reports       {id, userId, kind ("house"/"user"), targetId, reportReason, pics: [url]}
 *   articles      {id, userId, title, content, addDate, readNum, authorName}
 * Fixed reference data (data.txt): wxmaterial, the news items of the official account.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class DetailActions {
    static final int PAGE = 10;
    /** What a call costs the called agent, in yuan. */
    static final double CALL_FEE = 1;

    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetPublishDetail", req -> {
            JSONObject publish = need(state, "publishes", req.get("publishId"), "房源不存在");
            JSONObject house = need(state, "houses", publish.optString("houseId"), "房源不存在");
            State.User viewer = viewer(state, req);
            JSONObject data = houseDetail(house);
            data.put("imgUrls", pictures(house));
            JSONArray agents = new JSONArray();
            JSONArray others = new JSONArray();
            for (JSONObject p : state.table("publishes")) {
                if (p.optString("houseId").equals(house.optString("id"))) {
                    agents.put(agentEntry(state, agentOf(state, p), viewer).put("publishId", p.optString("id")));
                } else if (!p.optString("id").equals(publish.optString("id"))) {
                    others.put(hallItem(state, p));
                }
            }
            data.put("agentInfo", agents);
            data.put("otherPublishList", others);
            return data;
        });

        server.on("doGetHouseShareDetail", req -> {
            JSONObject share = need(state, "shares", req.get("shareId"), "分享不存在");
            JSONObject house = need(state, "houses", share.optString("houseId"), "房源不存在");
            JSONObject data = houseDetail(house);
            data.put("utillTime", share.optString("utillTime"));
            data.put("shareMoney", share.optString("shareMoney", "0"));
            data.put("showGuide", "0");
            data.put("imgUrls", pictures(house));
            State.User agent = userById(state, share.optString("userId"));
            data.put("agentInfo", new JSONArray().put(agentEntry(state, agent, viewer(state, req)).put("publishId", "")));
            return data;
        });

        server.on("doGetCooDetail", req -> {
            JSONObject coo = need(state, "cooperations", req.get("cooperationId"), "合作不存在");
            JSONObject house = need(state, "houses", coo.optString("houseId"), "房源不存在");
            JSONObject data = houseDetail(house);
            data.put("houseComposition", data.get("houseRoomInfo"));
            data.put("acreage", house.optString("acreage"));
            data.put("price", house.optString("price"));
            data.put("houseOwnerName", house.optString("houseOwnerName"));
            data.put("houseOwnerPhone", house.optString("houseOwnerPhone"));
            JSONObject cooDetail = new JSONObject();
            for (String key : new String[]{"cooperationDivideSellerPercentage", "cooperationDivideBuyerPercentage",
                    "infoCost", "cooStartTime", "cooEndTime"}) {
                cooDetail.put(key, coo.optString(key));
            }
            data.put("cooDetail", cooDetail);
            data.put("imageUrls", pictures(house));
            State.User agent = userById(state, coo.optString("userId"));
            JSONObject entry = agentEntry(state, agent, viewer(state, req)).put("publishId", "");
            data.put("agentInfo", new JSONArray().put(entry));
            for (String key : new String[]{"agentCertType", "agentYear", "mlb", "activenessValue", "IMId"}) {
                data.put(key, entry.get(key));
            }
            return data;
        });

        server.on("checkCollectionStatus", req -> {
            State.User user = state.userByToken(req.get("token"));
            return new JSONObject().put("collectionStatus", collection(state, user, req) == null ? "0" : "1");
        });

        server.on("doAddCollection", req -> {
            State.User user = state.userByToken(req.get("token"));
            if (collection(state, user, req) != null) {
                throw new StubServer.Refusal("已经收藏过了");
            }
            state.table("collections").add(new JSONObject().put("id", state.newId()).put("userId", user.id)
                    .put("type", req.get("type")).put("itemId", req.get("id")).put("addTime", now()));
            return "收藏成功";
        });

        server.on("doRemoveCollection", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject record = collection(state, user, req);
            if (record == null) {
                throw new StubServer.Refusal("尚未收藏");
            }
            state.table("collections").remove(record);
            return "已取消收藏";
        });

        server.on("doAddBrowseRecords", req -> {
            state.table("browseRecords").add(new JSONObject().put("id", state.newId()).put("appId", req.get("appId"))
                    .put("type", req.get("type")).put("itemId", req.get("id")).put("addTime", now()));
            return "";
        });

        server.on("doAddFocus", req -> {
            State.User user = state.userByToken(req.get("token"));
            State.User agent = userById(state, req.get("agentId"));
            if (agent == null) {
                throw new StubServer.Refusal("经纪人不存在");
            }
            if (follow(state, user.id, agent.id) != null) {
                throw new StubServer.Refusal("已经关注过了");
            }
            state.table("follows").add(new JSONObject().put("id", state.newId()).put("userId", user.id)
                    .put("agentId", agent.id).put("addTime", now()));
            return "关注成功";
        });

        server.on("doRemoveFocus", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject record = follow(state, user.id, req.get("agentId"));
            if (record == null) {
                throw new StubServer.Refusal("尚未关注");
            }
            state.table("follows").remove(record);
            return "已取消关注";
        });

        server.on("doStartChat", req -> {
            State.User user = state.userByToken(req.get("token"));
            if (userById(state, req.get("agentId")) == null) {
                throw new StubServer.Refusal("经纪人不存在");
            }
            state.table("chats").add(new JSONObject().put("id", state.newId()).put("userId", user.id)
                    .put("agentId", req.get("agentId")).put("houseId", req.get("houseId")).put("addTime", now()));
            return "";
        });

        server.on("doCallPhoneMoney", req -> callCharge(state, req));
        server.on("doCallPhoneOfAgentHall", req -> callCharge(state, req));

        server.on("doShareToWxWithoutMoney", req -> {
            state.userByToken(req.get("token"));
            JSONObject house = need(state, "houses", req.get("houseId"), "房源不存在");
            return new JSONObject().put("shareUrl", server.baseUrl() + "/house.html?houseId=" + house.optString("id"))
                    .put("shareTitle", house.optString("houseTitle"));
        });

        server.on("doShareToWx", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject share = need(state, "shares", req.get("shareId"), "分享不存在");
            if (!share.optString("userId").equals(user.id)) {
                MyHouseActions.joinShare(state, share, user, "微信分享");
            }
            JSONObject house = need(state, "houses", share.optString("houseId"), "房源不存在");
            String key = state.newId();
            return new JSONObject().put("shareKey", key).put("sign", Integer.toHexString((share.optString("id") + key).hashCode()))
                    .put("shareTitle", house.optString("houseTitle"));
        });

        server.on("doGetAgentInfo", req -> {
            State.User agent = userById(state, req.get("agentId"));
            if (agent == null) {
                throw new StubServer.Refusal("经纪人不存在");
            }
            JSONObject entry = agentEntry(state, agent, viewer(state, req));
            JSONObject p = agent.profile;
            for (String key : new String[]{"agentLevel", "userAvatarLevelUrl", "userDesc", "agentCompany", "agentStore",
                    "agentLabel", "agentStartYear", "area", "agentVillages", "userPersonalManifesto",
                    "agentCertificatePhotoUrl"}) {
                entry.put(key, p.optString(key, ""));
            }
            entry.put("zoneName", p.optString("zone", ""));
            entry.put("isAgentCheck", p.optString("isAgentCheck", "0"));
            return entry;
        });

        server.on("doGetAgentAllHouse", req -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject p : state.table("publishes")) {
                if (p.optString("userId").equals(req.get("agentId"))) {
                    mine.add(hallItem(state, p));
                }
            }
            return page(mine, req.get("pageNum"));
        });

        server.on("doGetAgentAllArticle", req -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject a : state.table("articles")) {
                if (a.optString("userId").equals(req.get("agentId"))) {
                    mine.add(a);
                }
            }
            return page(mine, req.get("pageNum"));
        });

        server.on("doGetArticleDetail", req -> {
            JSONObject article = need(state, "articles", req.get("articleId"), "文章不存在");
            article.put("readNum", String.valueOf(article.optInt("readNum") + 1));
            return new JSONObject().put("title", article.optString("title")).put("content", article.optString("content"))
                    .put("readNum", article.optString("readNum")).put("addTime", article.optString("addDate"))
                    .put("authorName", article.optString("authorName"));
        });

        server.on("doGetWxmaterial", req -> {
            JSONArray all = state.data("wxmaterial");
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString("type").equals(req.get("type"))) {
                    items.add(all.getJSONObject(i));
                }
            }
            return page(items, req.get("offset"));
        });

        server.on("doJoinCoo", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject coo = need(state, "cooperations", req.get("cooperationId"), "合作不存在");
            if (coo.optString("userId").equals(user.id)) {
                throw new StubServer.Refusal("不能参与自己发起的合作");
            }
            JSONArray customers = new JSONArray(req.get("buyerCustomerList"));
            if (customers.length() == 0) {
                throw new StubServer.Refusal("请填写客户信息");
            }
            for (JSONObject join : state.table("cooJoins")) {
                if (join.optString("cooId").equals(coo.optString("id")) && join.optString("userId").equals(user.id)) {
                    throw new StubServer.Refusal("您已参与该合作");
                }
            }
            state.table("cooJoins").add(new JSONObject().put("id", state.newId()).put("cooId", coo.optString("id"))
                    .put("userId", user.id).put("buyerCustomerList", customers));
            return "参与成功";
        });

        server.on("doGetMyJoinCustomerList", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject coo = need(state, "cooperations", req.get("cooId"), "合作不存在");
            JSONArray customers = new JSONArray();
            for (JSONObject join : joinsOf(state, coo, user)) {
                JSONArray list = join.getJSONArray("buyerCustomerList");
                for (int i = 0; i < list.length(); i++) {
                    customers.put(list.get(i));
                }
            }
            return customers;
        });

        server.on("doUpdateCooStatus", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject coo = need(state, "cooperations", req.get("cooId"), "合作不存在");
            joinsOf(state, coo, user);
            if (req.get("actionType").equals("1")) {
                if (req.uploads.isEmpty()) {
                    throw new StubServer.Refusal("请上传成交凭证");
                }
                coo.put("status", "sold").put("buyerCustomerName", req.get("buyerCustomerName"))
                        .put("successImgUrl", server.storeFile("coo" + coo.optString("id") + "_" + req.uploads.get(0).fileName,
                                req.uploads.get(0).bytes));
                return "已报告成交";
            }
            coo.put("status", "unsold");
            return "已报告未成交";
        });

        server.on("doReportFalseHouse", req -> report(server, req, "house", req.get("houseId"),
                need(state, "houses", req.get("houseId"), "房源不存在") != null));
        server.on("doReportUser", req -> report(server, req, "user", req.get("userId"),
                userById(state, req.get("userId")) != null));
    }

    private static Object report(StubServer server, StubServer.Req req, String kind, String targetId, boolean exists)
            throws Exception {
        State state = server.state;
        State.User user = state.userByToken(req.get("token"));
        if (!exists) {
            throw new StubServer.Refusal("举报对象不存在");
        }
        if (req.get("reportReason").isEmpty()) {
            throw new StubServer.Refusal("请选择举报原因");
        }
        if (req.uploads.isEmpty() || req.uploads.size() > 5) {
            throw new StubServer.Refusal("请上传1到5张图片");
        }
        String id = state.newId();
        JSONArray pics = new JSONArray();
        for (int i = 0; i < req.uploads.size(); i++) {
            pics.put(server.storeFile("report" + id + "_" + i + "_" + req.uploads.get(i).fileName, req.uploads.get(i).bytes));
        }
        state.table("reports").add(new JSONObject().put("id", id).put("userId", user.id).put("kind", kind)
                .put("targetId", targetId).put("reportReason", req.get("reportReason")).put("pics", pics));
        return "举报成功，我们会尽快处理";
    }

    /** A call: CALL_FEE off the called agent's call-fee balance. */
    private static Object callCharge(State state, StubServer.Req req) throws Exception {
        State.User user = state.userByToken(req.get("token"));
        State.User agent = userById(state, req.get("agentId"));
        if (agent == null) {
            throw new StubServer.Refusal("经纪人不存在");
        }
        if (agent.profile.optString("canPhoneStatus", "1").equals("0")) {
            throw new StubServer.Refusal("该经纪人暂不接听电话");
        }
        state.table("callCharges").add(new JSONObject().put("id", state.newId()).put("userId", user.id)
                .put("agentId", agent.id).put("houseId", req.get("houseId")).put("money", WalletActions.yuan(CALL_FEE))
                .put("addTime", now()));
        WalletActions.addPhoneMoney(state, agent, -CALL_FEE, "通话扣费");
        return "";
    }

    /** A page of PAGE records; page "" or "0" is the first. */
    private static JSONArray page(List<JSONObject> all, String pageNum) {
        int page = pageNum.isEmpty() ? 0 : Integer.parseInt(pageNum);
        JSONArray out = new JSONArray();
        for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++) {
            out.put(all.get(i));
        }
        return out;
    }

    static JSONObject need(State state, String table, String id, String missing) throws StubServer.Refusal {
        JSONObject record = state.find(table, "id", id);
        if (record == null) {
            throw new StubServer.Refusal(missing);
        }
        return record;
    }

    static State.User userById(State state, String id) {
        for (State.User user : state.users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user of the request's token, or null: the detail screens may be read logged out. */
    private static State.User viewer(State state, StubServer.Req req) {
        try {
            return state.userByToken(req.get("token"));
        } catch (StubServer.Refusal refusal) {
            return null;
        }
    }

    private static State.User agentOf(State state, JSONObject record) {
        return userById(state, record.optString("userId"));
    }

    private static JSONObject collection(State state, State.User user, StubServer.Req req) {
        for (JSONObject c : state.table("collections")) {
            if (c.optString("userId").equals(user.id) && c.optString("type").equals(req.get("type"))
                    && c.optString("itemId").equals(req.get("id"))) {
                return c;
            }
        }
        return null;
    }

    static JSONObject follow(State state, String userId, String agentId) {
        for (JSONObject f : state.table("follows")) {
            if (f.optString("userId").equals(userId) && f.optString("agentId").equals(agentId)) {
                return f;
            }
        }
        return null;
    }

    /** An agent as the detail screens list one. */
    static JSONObject agentEntry(State state, State.User agent, State.User viewer) throws JSONException {
        JSONObject p = agent.profile;
        return new JSONObject().put("userId", agent.id).put("userName", p.optString("userName", agent.phone))
                .put("phoneNum", agent.phone).put("avatar", p.optString("avatar", ""))
                .put("canPhoneStatus", p.optString("canPhoneStatus", "1")).put("canChatStatus", p.optString("canChatStatus", "1"))
                .put("IMId", agent.imId)
                .put("hasFocus", viewer != null && follow(state, viewer.id, agent.id) != null ? "1" : "0")
                .put("agentCertType", p.optString("agentCertType", "无")).put("agentYear", p.optString("agentYear", "0"))
                .put("mlb", p.optString("mlb", "0")).put("activenessValue", String.valueOf(MineTabActions.activeness(state, agent)));
    }

    /** A house's facts under the keys the detail screens read. */
    static JSONObject houseDetail(JSONObject house) throws JSONException {
        JSONObject d = new JSONObject();
        for (String key : new String[]{"houseTitle", "orientation", "decorationLevel", "type", "limitYear", "villageName",
                "floor", "mainSellPoint", "sellerAttitude", "villageMatching", "buildingType", "houseCertificateYear",
                "IsOnly", "houseCreateYear", "hasElevator", "elevatorAndHouseNumEachFloor", "agentCommission",
                "houseDesc", "houseLabel"}) {
            d.put(key, house.optString(key, ""));
        }
        d.put("houseId", house.optString("id"));
        d.put("houseRoomInfo", house.optString("roomNum") + "室" + house.optString("hallNum") + "厅"
                + house.optString("bathroomNum") + "卫");
        d.put("houseAcreage", house.optString("acreage", "0"));
        d.put("housePrice", house.optString("price", "0"));
        d.put("houseCode", house.optString("houseCode8").isEmpty() ? house.optString("houseCode13") : house.optString("houseCode8"));
        return d;
    }

    /** {main, out, design}: the house's picture URL arrays (keys naming main, out or design). */
    static JSONObject pictures(JSONObject house) throws JSONException {
        JSONObject urls = new JSONObject();
        for (String kind : new String[]{"main", "out", "design"}) {
            JSONArray found = new JSONArray();
            for (Iterator<String> keys = house.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.toLowerCase(Locale.ROOT).contains(kind) && house.get(key) instanceof JSONArray) {
                    found = house.getJSONArray(key);
                }
            }
            urls.put(kind, found);
        }
        return urls;
    }

    /** A hall list item (AuctionHallAdapter) for a published listing, with its house's figures. */
    static JSONObject hallItem(State state, JSONObject publish) throws JSONException {
        JSONObject house = state.find("houses", "id", publish.optString("houseId"));
        State.User agent = agentOf(state, publish);
        JSONArray main = pictures(house).getJSONArray("main");
        JSONObject item = MyHouseActions.stats(state, house);
        for (String key : new String[]{"houseLabel", "agentCommission", "houseTitle", "roomNum", "hallNum", "area",
                "villageName"}) {
            item.put(key, house.optString(key, ""));
        }
        item.put("publishId", publish.optString("id")).put("houseId", house.optString("id"))
                .put("houseCode", houseDetail(house).getString("houseCode"))
                .put("acreage", (int) Double.parseDouble(house.optString("acreage", "0")))
                .put("housePrice", (int) Double.parseDouble(house.optString("price", "0")))
                .put("zoneName", zoneName(state, house))
                .put("imageUrl", main.length() > 0 ? main.getString(0) : "")
                .put("agentName", agent == null ? "" : agent.profile.optString("userName", agent.phone))
                .put("avatarUrl", agent == null ? "" : agent.profile.optString("avatar", ""));
        return item;
    }

    /** The name of the house's zone (its houseZoneId in data.txt's zones), "" for none. */
    static String zoneName(State state, JSONObject house) throws JSONException {
        JSONArray zones = state.data("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).optString("zoneId").equals(house.optString("houseZoneId"))) {
                return zones.getJSONObject(i).optString("zoneName");
            }
        }
        return "";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** The user's joins of a cooperation (the reporter of its result is an agent who joined it); NK for none. */
    private static java.util.List<JSONObject> joinsOf(State state, JSONObject coo, State.User user) throws StubServer.Refusal {
        java.util.List<JSONObject> joins = new java.util.ArrayList<>();
        for (JSONObject join : state.table("cooJoins")) {
            if (join.optString("cooId").equals(coo.optString("id")) && join.optString("userId").equals(user.id)) {
                joins.add(join);
            }
        }
        if (joins.isEmpty()) {
            throw new StubServer.Refusal("您未参与该合作");
        }
        return joins;
    }
}
