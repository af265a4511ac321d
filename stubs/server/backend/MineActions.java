/*
 * Part of the backend stand-in (see StubServer): the user's own lists (cooperations joined,
 * browse history, collections, followed agents and their houses and articles, published listings)
 * and the push messages.
 *
 * It answers from the records DetailActions keeps (cooperations, cooJoins, shares, publishes,
 * collections, follows, browseRecords, articles) and the houses PublishActivity submits, and keeps
 * one table of its own:
 *   messages {msgId, userId, msgType, msgContent, planSendTime, received}   a push message sent to a
 *            user; received once the app acknowledges it (doPushAppReceivedMsgIds)
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MineActions {

    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetMyAuctionIn", req -> {
            State.User user = state.userByToken(req.get("token"));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject join : state.table("cooJoins")) {
                if (join.optString("userId").equals(user.id)) {
                    JSONObject coo = state.find("cooperations", "id", join.optString("cooId"));
                    JSONObject item = houseItem(state, coo, coo.optString("userId"));
                    item.put("auctionId", coo.optString("id")).put("cooperationId", coo.optString("id"))
                            .put("cooStatus", MyCooActions.status(state, coo));
                    items.add(item);
                }
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetMyCooDetail", req -> cooDetail(state, req, true));
        server.on("doGetMyJoinCooDetail", req -> cooDetail(state, req, false));

        server.on("doGetBrowseList", req -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject record : state.table("browseRecords")) {
                if (!record.optString("appId").isEmpty() && record.optString("appId").equals(req.get("appId"))) {
                    JSONObject target = target(state, record.optString("type"), record.optString("itemId"));
                    if (target != null) {
                        items.add(houseItem(state, target, target.optString("userId"))
                                .put("id", record.optString("itemId")).put("type", record.optString("type")));
                    }
                }
            }
            Collections.reverse(items);
            return page(items, req.get("pageNum"));
        });

        server.on("doGetCollectionsList", req -> {
            State.User user = state.userByToken(req.get("token"));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject c : state.table("collections")) {
                if (c.optString("userId").equals(user.id) && c.optString("type").equals(req.get("type"))) {
                    JSONObject target = target(state, c.optString("type"), c.optString("itemId"));
                    if (target != null) {
                        items.add(collectionItem(state, c.optString("type"), target));
                    }
                }
            }
            Collections.reverse(items);
            return page(items, req.get("pageNum"));
        });

        server.on("doGetFocusList", req -> {
            State.User user = state.userByToken(req.get("token"));
            List<JSONObject> items = new ArrayList<>();
            for (State.User agent : followed(state, user)) {
                JSONObject p = agent.profile;
                JSONObject item = new JSONObject().put("userId", agent.id).put("agentPhone", agent.phone);
                for (String key : new String[]{"userName", "agentCompany", "agentStore", "agentVillages", "avatar",
                        "userAvatarLevelUrl"}) {
                    item.put(key, p.optString(key, key.equals("userName") ? agent.phone : ""));
                }
                items.add(item.put("canPhoneStatus", p.optString("canPhoneStatus", "1")));
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetMyFocusSuperAgentList", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONArray agents = new JSONArray();
            for (State.User agent : followed(state, user)) {
                JSONObject p = agent.profile;
                agents.put(new JSONObject().put("agentId", agent.id).put("agentName", p.optString("userName", agent.phone))
                        .put("avatarUrl", p.optString("avatar", "")).put("area", p.optString("area", ""))
                        .put("canChatStatus", p.optString("canChatStatus", "1")).put("IMId", agent.imId));
            }
            return agents;
        });

        server.on("doGetMyFocusSuperAgentHouse", req -> {
            state.userByToken(req.get("token"));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject publish : state.table("publishes")) {
                if (publish.optString("userId").equals(req.get("agentId"))) {
                    State.User agent = DetailActions.userById(state, publish.optString("userId"));
                    items.add(DetailActions.hallItem(state, publish)
                            .put("userAvatarLevelUrl", agent.profile.optString("userAvatarLevelUrl", "")));
                }
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetMyFocusSuperAgentArticle", req -> {
            state.userByToken(req.get("token"));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject article : state.table("articles")) {
                if (article.optString("userId").equals(req.get("agentId"))) {
                    items.add(article);
                }
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetMyPubish", req -> {
            State.User user = state.userByToken(req.get("token"));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject publish : state.table("publishes")) {
                if (publish.optString("userId").equals(user.id)) {
                    JSONObject house = state.find("houses", "id", publish.optString("houseId"));
                    // 7 published; 2 also shared by the same agent (MyPublishAdapter's codes)
                    String status = "7";
                    for (JSONObject share : state.table("shares")) {
                        if (share.optString("houseId").equals(house.optString("id"))
                                && share.optString("userId").equals(user.id)) {
                            status = "7,2";
                        }
                    }
                    items.add(houseItem(state, publish, user.id).put("publishId", publish.optString("id"))
                            .put("status", status));
                }
            }
            Collections.reverse(items);
            return page(items, req.get("pageNum"));
        });

        server.on("doGetMyPublishDetail", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject publish = DetailActions.need(state, "publishes", req.get("publishId"), "房源不存在");
            if (!publish.optString("userId").equals(user.id)) {
                throw new StubServer.Refusal("这不是您发布的房源");
            }
            JSONObject house = DetailActions.need(state, "houses", publish.optString("houseId"), "房源不存在");
            return DetailActions.houseDetail(house).put("houseOwnerName", house.optString("houseOwnerName"))
                    .put("houseOwnerPhone", house.optString("houseOwnerPhone"))
                    .put("imgUrls", DetailActions.pictures(house).getJSONArray("main"));
        });

        // The home page pulls the messages not yet received, stores them, then acknowledges their ids.
        server.on("doPullMessages", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONArray out = new JSONArray();
            for (JSONObject m : state.table("messages")) {
                if (m.optString("userId").equals(user.id) && !m.optBoolean("received")) {
                    out.put(new JSONObject().put("msgId", m.optString("msgId")).put("userId", user.id)
                            .put("msgContent", m.optString("msgContent")).put("time", m.optString("planSendTime"))
                            .put("msgType", m.optString("msgType")));
                }
            }
            return out;
        });

        server.on("doPushAppReceivedMsgIds", req -> {
            State.User user = state.userByToken(req.get("token"));
            for (String id : req.get("msgIds").split(",")) {
                JSONObject m = state.find("messages", "msgId", id);
                if (m != null && m.optString("userId").equals(user.id)) {
                    m.put("received", true);
                }
            }
            return "";
        });

        server.on("doGetMessageDetail", req -> {
            JSONObject message = state.find("messages", "msgId", req.get("msgId"));
            if (message == null) {
                throw new StubServer.Refusal("消息不存在");
            }
            return new JSONObject().put("msgId", message.optString("msgId"))
                    .put("msgContent", message.optString("msgContent"))
                    .put("planSendTime", message.optString("planSendTime"));
        });
    }

    /** Sends a push message to a user: it is kept until the app asks for its detail. */
    public static JSONObject addMessage(State state, State.User user, String msgType, String content) throws JSONException {
        JSONObject message = new JSONObject().put("msgId", state.newId()).put("userId", user.id).put("msgType", msgType)
                .put("msgContent", content).put("planSendTime", DetailActions.now());
        state.table("messages").add(message);
        return message;
    }

    /**
     * The cooperation detail of doGetCooDetail, for its owner or for an agent who joined it. Its result
     * can be reported once the owner confirmed it (MyCooActions' "3") while it is still "open".
     */
    private static Object cooDetail(State state, StubServer.Req req, boolean own) throws Exception {
        State.User user = state.userByToken(req.get("token"));
        JSONObject coo = DetailActions.need(state, "cooperations", req.get("cooperationId"), "合作不存在");
        boolean joined = false;
        for (JSONObject join : state.table("cooJoins")) {
            joined |= join.optString("cooId").equals(coo.optString("id")) && join.optString("userId").equals(user.id);
        }
        if (own ? !coo.optString("userId").equals(user.id) : !joined) {
            throw new StubServer.Refusal(own ? "这不是您发起的合作" : "您未参与该合作");
        }
        JSONObject house = DetailActions.need(state, "houses", coo.optString("houseId"), "房源不存在");
        JSONObject data = DetailActions.houseDetail(house);
        data.put("houseComposition", data.get("houseRoomInfo")).put("acreage", house.optString("acreage"))
                .put("price", house.optString("price")).put("houseOwnerName", house.optString("houseOwnerName"))
                .put("houseOwnerPhone", house.optString("houseOwnerPhone"))
                .put("canReportCooResult", MyCooActions.status(state, coo).equals("3")
                        && coo.optString("status").equals("open") ? "1" : "0");
        JSONObject detail = new JSONObject();
        for (String key : new String[]{"cooperationDivideSellerPercentage", "cooperationDivideBuyerPercentage",
                "infoCost", "cooStartTime", "cooEndTime"}) {
            detail.put(key, coo.optString(key));
        }
        return data.put("cooDetail", detail).put("imageUrls", DetailActions.pictures(house));
    }

    /** The record a browse record or collection of a type ("1" cooperation, "2" share, "3" publish) names. */
    private static JSONObject target(State state, String type, String id) {
        String table = type.equals("1") ? "cooperations" : type.equals("2") ? "shares" : "publishes";
        return state.find(table, "id", id);
    }

    /** A list row for a record that names a house (houseId), by the agent of the record. */
    private static JSONObject houseItem(State state, JSONObject record, String agentId) throws JSONException {
        JSONObject house = state.find("houses", "id", record.optString("houseId"));
        JSONObject item = DetailActions.hallItem(state, new JSONObject().put("id", "").put("houseId", house.optString("id"))
                .put("userId", agentId));
        State.User agent = DetailActions.userById(state, agentId);
        return item.put("userAvatarLevelUrl", agent == null ? "" : agent.profile.optString("userAvatarLevelUrl", ""));
    }

    /** A collection row as AuctionHallAdapter shows it for its tab. */
    private static JSONObject collectionItem(State state, String type, JSONObject target) throws JSONException {
        JSONObject item = houseItem(state, target, target.optString("userId"));
        String key = type.equals("1") ? "cooperationId" : type.equals("2") ? "shareId" : "publishId";
        item.put(key, target.optString("id")).put("shareMoney", target.optString("shareMoney", "0"))
                .put("agentRegisterId", "");
        long left = 0;
        try {
            Date until = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(target.optString("utillTime"));
            left = Math.max(0, (until.getTime() - System.currentTimeMillis()) / 86400000L);
        } catch (java.text.ParseException e) {
            left = 0;
        }
        return item.put("remainingTime", String.valueOf(left)).put("remainingTimeUnit", "天");
    }

    private static List<State.User> followed(State state, State.User user) {
        List<State.User> agents = new ArrayList<>();
        for (JSONObject f : state.table("follows")) {
            State.User agent = DetailActions.userById(state, f.optString("agentId"));
            if (f.optString("userId").equals(user.id) && agent != null) {
                agents.add(agent);
            }
        }
        return agents;
    }

    /** A page of DetailActions.PAGE records; page "" or "0" is the first. */
    private static JSONArray page(List<JSONObject> all, String pageNum) {
        int page = pageNum.isEmpty() ? 0 : Integer.parseInt(pageNum);
        JSONArray out = new JSONArray();
        for (int i = page * DetailActions.PAGE; i < Math.min(all.size(), (page + 1) * DetailActions.PAGE); i++) {
            out.put(all.get(i));
        }
        return out;
    }
}
