/*
 * Part of the backend stand-in (see StubServer): the hall's four lists (cooperations, shares,
 * published listings, agents) filtered and paged as the request asks, and the search screen's hot
 * tags and keyword suggestions.
 *
 * Lists are computed from DetailActions' tables (cooperations, shares that haven't ended, publishes,
 * each naming a house by houseId) and the houses (PublishActivity's doSubmitHouse fields). Newest
 * first, PAGE records a page, pageNum from 0. A filter that is "" or "all" is no filter. Filters:
 *   searchKey       a word found in the house's title, village, area or labels (agents: name,
 *                   company, store or villages)
 *   area            the house's (agent's) area;  houseZoneId  zone ids joined by "|"
 *   price           "min,max" in 万;  acreage, floor  "a,b|c,d" ranges;  decorationLevel, type  names
 *                   joined by "|";  shareMoney  "min,max" in 元;  orderType  priceLow2High,
 *                   priceHigh2Low or acreageHigh2Low
 *   houseZone       (agents) zone names joined by "|";  agentLabel  label names joined by "|"
 *                   (profile agentLabelIds are ids of data.txt's agentLabels);  superVTypeId  ids
 *                   joined by "|" (profile superVTypeId)
 * Agents are the users whose profile has isHouseAgent "1". Hot tags: data.txt's hotSearchTags,
 * four a turn of refreshNum.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HallActions {
    static final int PAGE = DetailActions.PAGE;

    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetCooperitionList", req -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject coo : houses(state, req, "cooperations")) {
                JSONObject house = state.find("houses", "id", coo.optString("houseId"));
                items.add(item(state, coo, house).put("cooperationId", coo.optString("id")));
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetAllShare", req -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject share : houses(state, req, "shares")) {
                double money = number(share.optString("shareMoney", "0"));
                if (!inRanges(money, req.get("shareMoney")) || !MyHouseActions.running(share)) {
                    continue;
                }
                JSONObject house = state.find("houses", "id", share.optString("houseId"));
                JSONObject item = item(state, share, house).put("shareId", share.optString("id"))
                        .put("shareMoney", share.optString("shareMoney", "0"));
                long days = daysLeft(share.optString("utillTime"));
                item.put("remainingTime", String.valueOf(days)).put("remainingTimeUnit", "天");
                items.add(item);
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetPublishList", req -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject publish : houses(state, req, "publishes")) {
                JSONObject house = state.find("houses", "id", publish.optString("houseId"));
                items.add(item(state, publish, house));
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetAgentList", req -> {
            List<JSONObject> items = new ArrayList<>();
            List<State.User> users = new ArrayList<>(state.users);
            Collections.reverse(users);
            for (State.User agent : users) {
                JSONObject p = agent.profile;
                if (!p.optString("isHouseAgent").equals("1")
                        || !anyOf(req.get("area"), p.optString("area"))
                        || !anyOf(req.get("houseZone"), p.optString("zone"))
                        || !anyOf(req.get("superVTypeId"), p.optString("superVTypeId"))
                        || !labelled(state, p.optString("agentLabelIds"), req.get("agentLabel"))
                        || !contains(req.get("searchKey"), p.optString("userName", agent.phone),
                        p.optString("agentCompany"), p.optString("agentStore"), p.optString("agentVillages"))) {
                    continue;
                }
                items.add(new JSONObject().put("userId", agent.id).put("userName", p.optString("userName", agent.phone))
                        .put("agentCompany", p.optString("agentCompany")).put("agentStore", p.optString("agentStore"))
                        .put("agentVillages", p.optString("agentVillages")).put("agentPhone", agent.phone)
                        .put("avatar", p.optString("avatar")).put("userAvatarLevelUrl", p.optString("userAvatarLevelUrl"))
                        .put("canPhoneStatus", p.optString("canPhoneStatus", "1")));
            }
            return page(items, req.get("pageNum"));
        });

        server.on("doGetHotSearch", req -> {
            JSONArray tags = state.data("hotSearchTags");
            int turn = req.get("refreshNum").isEmpty() ? 0 : Integer.parseInt(req.get("refreshNum"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < Math.min(4, tags.length()); i++) {
                out.put(new JSONObject().put("hotSearchTag", tags.getString((turn * 4 + i) % tags.length())));
            }
            return out;
        });

        server.on("doGetPreSearchKeyWordList", req -> {
            String keyword = req.get("keyword");
            JSONArray out = new JSONArray();
            List<String> seen = new ArrayList<>();
            for (JSONObject house : state.table("houses")) {
                for (String name : new String[]{house.optString("villageName"), house.optString("houseTitle")}) {
                    if (!keyword.isEmpty() && name.contains(keyword) && !seen.contains(name)) {
                        seen.add(name);
                        out.put(new JSONObject().put("keyName", name)
                                .put("info", house.optString("city") + house.optString("area")));
                    }
                }
            }
            return out;
        });
    }

    /** The records of the table whose house passes the request's filters, newest first, ordered. */
    private static List<JSONObject> houses(State state, StubServer.Req req, String table) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject record : state.table(table)) {
            JSONObject house = state.find("houses", "id", record.optString("houseId"));
            if (house != null && passes(house, req)) {
                out.add(record);
            }
        }
        Collections.reverse(out);
        Comparator<JSONObject> order = null;
        if (req.get("orderType").equals("priceLow2High") || req.get("orderType").equals("priceHigh2Low")) {
            order = Comparator.comparingDouble(r -> number(state.find("houses", "id", r.optString("houseId")).optString("price")));
        } else if (req.get("orderType").equals("acreageHigh2Low")) {
            order = Comparator.comparingDouble(r -> -number(state.find("houses", "id", r.optString("houseId")).optString("acreage")));
        }
        if (order != null) {
            out.sort(req.get("orderType").equals("priceHigh2Low") ? order.reversed() : order);
        }
        return out;
    }

    private static boolean passes(JSONObject house, StubServer.Req req) {
        return contains(req.get("searchKey"), house.optString("houseTitle"), house.optString("villageName"),
                house.optString("area"), house.optString("houseLabel"))
                && anyOf(req.get("area"), house.optString("area"))
                && anyOf(req.get("houseZoneId"), house.optString("houseZoneId"))
                && inRanges(number(house.optString("price")), req.get("price"))
                && inRanges(number(house.optString("acreage")), req.get("acreage"))
                && inRanges(number(house.optString("floor")), req.get("floor"))
                && anyOf(req.get("decorationLevel"), house.optString("decorationLevel"))
                && anyOf(req.get("type"), house.optString("type"));
    }

    private static boolean none(String filter) {
        return filter.isEmpty() || filter.equals("all") || filter.equals("-1");
    }

    /** The filter is none, or one of its "|"-joined values is the value. */
    private static boolean anyOf(String filter, String value) {
        return none(filter) || Arrays.asList(filter.split("\\|")).contains(value);
    }

    /** The filter is none, or the value lies in one of its "min,max" ranges. */
    private static boolean inRanges(double value, String filter) {
        if (none(filter)) {
            return true;
        }
        for (String range : filter.split("\\|")) {
            String[] ends = range.split(",");
            if (ends.length == 2 && value >= number(ends[0]) && value <= number(ends[1])) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String key, String... texts) {
        if (none(key)) {
            return true;
        }
        for (String text : texts) {
            if (text.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** The agent's label ids name one of the filter's label names. */
    private static boolean labelled(State state, String labelIds, String filter) throws JSONException {
        if (none(filter)) {
            return true;
        }
        List<String> names = Arrays.asList(filter.split("\\|"));
        JSONArray labels = state.data("agentLabels");
        List<String> ids = Arrays.asList(labelIds.split(","));
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.getJSONObject(i);
            if (ids.contains(label.optString("id")) && names.contains(label.optString("labelName"))) {
                return true;
            }
        }
        return false;
    }

    /** The leading number of a text ("12" of "12层"), 0 for none. */
    private static double number(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+(\\.\\d+)?)").matcher(text);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** A hall row (AuctionHallAdapter's keys) for a record naming a house and its agent. */
    private static JSONObject item(State state, JSONObject record, JSONObject house) throws JSONException {
        JSONObject item = DetailActions.hallItem(state, record);
        State.User agent = DetailActions.userById(state, record.optString("userId"));
        return item.put("userAvatarLevelUrl", agent == null ? "" : agent.profile.optString("userAvatarLevelUrl"))
                .put("agentRegisterId", agent == null ? "" : agent.profile.optString("registerId"))
                .put("area", house.optString("area"));
    }

    private static long daysLeft(String until) {
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(until);
            return Math.max(0, (end.getTime() - System.currentTimeMillis()) / 86_400_000L);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONArray page(List<JSONObject> all, String pageNum) {
        int page = pageNum.isEmpty() ? 0 : Integer.parseInt(pageNum);
        JSONArray out = new JSONArray();
        for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++) {
            out.put(all.get(i));
        }
        return out;
    }
}
