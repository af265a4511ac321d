/*
 * Part of the backend stand-in (see StubServer): the home tab. Its rank list and new agents (the
 * agents: users whose profile has isHouseAgent "1"; activeness as the mine tab counts it), the
 * counts of houses on sale (MyHouseActions' status "2") and of agents, the share and listing feeds
 * (DetailActions' shares that haven't ended, and publishes), the ads (data.txt homeAds, picture
 * names), and the coin game.
 *
 * Coin game: each share of another agent that hasn't ended is a coin for a user until the user
 * collects it (and shares the house) or smashes it. Records (state.table):
 *   gameShares  {id, userId, shareId, status ("shared" or "cancelled"), coins, addTime}
 * A share of shareMoney BIG_MONEY or more is a big coin, worth 2; a small one is worth 1. The
 * user's game number is the coins of the shares collected. The rules page is data.txt gameRules.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HomeActions {
    static final int FEED = 10;
    static final int COINS = 17;
    static final double BIG_MONEY = 50;

    static void register(final StubServer server) {
        final State state = server.state;

        // The rank: agents by the shares they made, most first; top is the place (1, 2, 3, ...).
        server.on("doGetHomePageTopBannerData", req -> {
            List<State.User> agents = agents(state);
            agents.sort((a, b) -> sharesOf(state, b) - sharesOf(state, a));
            JSONArray out = new JSONArray();
            for (int i = 0; i < agents.size(); i++) {
                State.User agent = agents.get(i);
                out.put(agent(state, agent).put("shareNum", String.valueOf(sharesOf(state, agent)))
                        .put("activenessValue", String.valueOf(MineTabActions.activeness(state, agent)))
                        .put("top", String.valueOf(i + 1)));
            }
            return out;
        });

        server.on("doGetHomePageMiddleAgentData", req -> {
            List<State.User> agents = agents(state);
            Collections.reverse(agents);
            JSONArray out = new JSONArray();
            for (State.User agent : agents.subList(0, Math.min(FEED, agents.size()))) {
                out.put(agent(state, agent).put("userId", agent.id));
            }
            return out;
        });

        server.on("doGetHomePageMiddleAds", req -> {
            JSONArray names = state.data("homeAds");
            JSONArray out = new JSONArray();
            Color[] colors = {new Color(0x4A90E2), new Color(0x50E3C2), new Color(0xF5A623)};
            for (int i = 0; i < names.length(); i++) {
                out.put(server.placeholderPicture(names.getString(i), colors[i % colors.length]));
            }
            return out;
        });

        server.on("doGetHomePageHouseAndAgentNumData", req -> {
            int onSale = 0;
            for (JSONObject house : state.table("houses")) {
                onSale += house.optString("status").equals("2") ? 1 : 0;
            }
            return new JSONObject().put("houseNum", onSale).put("agentNum", agents(state).size());
        });

        server.on("doGetHomePageShareData", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject share : newest(state, "shares")) {
                out.put(feedItem(state, share).put("shareId", share.optString("id"))
                        .put("shareMoney", share.optString("shareMoney", "0"))
                        .put("remainingTime", String.valueOf(daysLeft(share.optString("utillTime"))))
                        .put("remainingTimeUnit", "天"));
            }
            return out;
        });

        server.on("doGetHomePagePublishData", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject publish : newest(state, "publishes")) {
                out.put(feedItem(state, publish));
            }
            return out;
        });

        server.on("doGetHomePageGameDesc", req -> {
            state.userByToken(req.get("token"));
            return state.data("gameRules").getString(0);
        });

        server.on("doGetGameShareList", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONArray out = new JSONArray();
            for (JSONObject share : state.table("shares")) {
                if (out.length() < COINS && !share.optString("userId").equals(user.id) && MyHouseActions.running(share)
                        && game(state, user, share.optString("id")) == null) {
                    out.put(new JSONObject().put("shareId", share.optString("id")).put("isBig", coins(share) == 2 ? "1" : "0"));
                }
            }
            return out;
        });

        server.on("doGetHomePageGameNum", req -> String.valueOf(gameNum(state, state.userByToken(req.get("token")))));

        server.on("doGameShare", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject share = DetailActions.need(state, "shares", req.get("shareId"), "分享不存在");
            if (game(state, user, share.optString("id")) != null) {
                throw new StubServer.Refusal("这枚金币已经领过了");
            }
            JSONObject house = DetailActions.need(state, "houses", share.optString("houseId"), "房源不存在");
            state.table("gameShares").add(new JSONObject().put("id", state.newId()).put("userId", user.id)
                    .put("shareId", share.optString("id")).put("status", "shared").put("coins", coins(share))
                    .put("addTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())));
            JSONArray main = DetailActions.pictures(house).getJSONArray("main");
            return new JSONObject().put("shareUrl", server.baseUrl() + "/share/" + share.optString("id"))
                    .put("shareTitle", house.optString("houseTitle"))
                    .put("shareDesc", house.optString("villageName") + " " + house.optString("price") + "万")
                    .put("img", main.length() > 0 ? main.getString(0) : server.placeholderPicture("share_thumb", new Color(0xFF5A5F)));
        });

        server.on("doCancelGameShare", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject share = DetailActions.need(state, "shares", req.get("shareId"), "分享不存在");
            if (game(state, user, share.optString("id")) == null) {
                state.table("gameShares").add(new JSONObject().put("id", state.newId()).put("userId", user.id)
                        .put("shareId", share.optString("id")).put("status", "cancelled").put("coins", 0));
            }
            return "";
        });
    }

    private static List<State.User> agents(State state) {
        List<State.User> out = new ArrayList<>();
        for (State.User user : state.users) {
            if (user.profile.optString("isHouseAgent").equals("1")) {
                out.add(user);
            }
        }
        return out;
    }

    private static JSONObject agent(State state, State.User agent) throws JSONException {
        JSONObject p = agent.profile;
        return new JSONObject().put("userName", p.optString("userName", agent.phone)).put("avatar", p.optString("avatar", ""))
                .put("mlb", p.optString("mlb", "0")).put("superAgentLevel", level(state, agent))
                .put("userAvatarLevelUrl", p.optString("userAvatarLevelUrl", ""));
    }

    /**
     * An agent's level: the highest agent package (data.txt activities, ids 1 bronze to 3 gold) that
     * the agent bought and whose term hasn't ended (WalletActions' activityJoins), "0" for none.
     */
    private static String level(State state, State.User agent) {
        int level = 0;
        for (JSONObject join : state.table("activityJoins")) {
            if (join.optString("userId").equals(agent.id) && join.optString("endTime").compareTo(DetailActions.now()) > 0) {
                level = Math.max(level, Integer.parseInt(join.optString("activityId")));
            }
        }
        return String.valueOf(level);
    }

    private static int sharesOf(State state, State.User agent) {
        int n = 0;
        for (JSONObject share : state.table("shares")) {
            if (share.optString("userId").equals(agent.id)) {
                n++;
            }
        }
        return n;
    }

    /** The newest FEED records of the table whose house is there (shares: that haven't ended). */
    private static List<JSONObject> newest(State state, String table) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject record : state.table(table)) {
            if (state.find("houses", "id", record.optString("houseId")) != null
                    && (!table.equals("shares") || MyHouseActions.running(record))) {
                out.add(record);
            }
        }
        Collections.reverse(out);
        return out.subList(0, Math.min(FEED, out.size()));
    }

    /** A feed card (HomepageHouseListAdapter's keys): the hall item of the record, with its agent's level. */
    private static JSONObject feedItem(State state, JSONObject record) throws JSONException {
        JSONObject item = DetailActions.hallItem(state, record);
        State.User agent = DetailActions.userById(state, record.optString("userId"));
        return item.put("userAvatarLevelUrl", agent == null ? "" : agent.profile.optString("userAvatarLevelUrl", ""));
    }

    private static int coins(JSONObject share) {
        try {
            return Double.parseDouble(share.optString("shareMoney", "0")) >= BIG_MONEY ? 2 : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static JSONObject game(State state, State.User user, String shareId) {
        for (JSONObject g : state.table("gameShares")) {
            if (g.optString("userId").equals(user.id) && g.optString("shareId").equals(shareId)) {
                return g;
            }
        }
        return null;
    }

    private static int gameNum(State state, State.User user) {
        int n = 0;
        for (JSONObject g : state.table("gameShares")) {
            if (g.optString("userId").equals(user.id)) {
                n += g.optInt("coins");
            }
        }
        return n;
    }

    private static long daysLeft(String until) {
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(until);
            return Math.max(0, (end.getTime() - System.currentTimeMillis()) / 86_400_000L);
        } catch (Exception e) {
            return 0;
        }
    }
}
