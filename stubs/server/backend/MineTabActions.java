/*
 * Part of the backend stand-in (see StubServer): the figures of the mine tab (MineFragment), all
 * counted from the records the other actions keep:
 *   doGetUserCollectionAndOtherInfo  browses by this device (appId), collections and follows
 *   doGetPromotionEffects            the agent's houses, calls to the agent, shares of them, and
 *                                    browses of the agent's items (times and devices)
 *   doGetIncome                      red-packet money in and out (transactions named 红包), shares
 *                                    of others the user joined
 *   doGetCallList                    the calls to the agent (callCharges): house code, caller, time
 *   doGetAppVersion                  the newest of data("appVersions"), its package served as a file
 * and the profile figures doGetUserInfo adds (putFigures): mlb (user.profile "mlb"), shares
 * joined from the user's shares (twoNdShareNum), activeness (the user's records of every kind).
 */
package backend;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class MineTabActions {
    static void register(StubServer server) {
        State state = server.state;
        registerVersion(server);

        server.on("doGetCallList", req -> {
            State.User user = state.userByToken(req.get("token"));
            org.json.JSONArray rows = new org.json.JSONArray();
            for (JSONObject call : state.table("callCharges")) {
                if (call.optString("agentId").equals(user.id)) {
                    JSONObject house = state.find("houses", "id", call.optString("houseId"));
                    State.User caller = DetailActions.userById(state, call.optString("userId"));
                    rows.put(new JSONObject().put("houseCode", house == null ? "" : DetailActions.houseDetail(house).optString("houseCode"))
                            .put("userName", caller == null ? "" : caller.profile.optString("userName", caller.phone))
                            .put("phoneNum", caller == null ? "" : caller.phone).put("callTime", call.optString("addTime")));
                }
            }
            return rows;
        });

        server.on("doGetUserCollectionAndOtherInfo", req -> {
            // Also asked logged out: then only this device's browses count.
            State.User user = req.get("token").isEmpty() ? null : state.userByToken(req.get("token"));
            String userId = user == null ? "" : user.id;
            int browses = 0;
            for (JSONObject record : state.table("browseRecords")) {
                if (!req.get("appId").isEmpty() && record.optString("appId").equals(req.get("appId"))) {
                    browses++;
                }
            }
            return new JSONObject().put("browseNum", browses)
                    .put("collectionNum", count(state, "collections", "userId", userId))
                    .put("focusNum", count(state, "follows", "userId", userId));
        });

        server.on("doGetPromotionEffects", req -> {
            State.User user = state.userByToken(req.get("token"));
            int reads = 0;
            Set<String> readers = new HashSet<>();
            for (JSONObject record : state.table("browseRecords")) {
                JSONObject item = item(state, record.optString("itemId"));
                if (item != null && item.optString("userId").equals(user.id)) {
                    reads++;
                    readers.add(record.optString("appId"));
                }
            }
            return new JSONObject().put("houseNum", count(state, "houses", "userId", user.id))
                    .put("phoneCallNum", count(state, "callCharges", "agentId", user.id))
                    .put("housePromotionNum", count(state, "shares", "userId", user.id))
                    .put("houseBrowseReadNum", reads)
                    .put("houseBrowseReadPersonNum", readers.size());
        });

        server.on("doGetIncome", req -> {
            State.User user = state.userByToken(req.get("token"));
            double in = 0;
            double out = 0;
            for (JSONObject record : state.table("transactions")) {
                if (record.optString("userId").equals(user.id) && record.optString("actionName").contains("红包")) {
                    if (record.optString("changeType").equals("1")) {
                        in += record.optDouble("changeValue", 0);
                    } else {
                        out += record.optDouble("changeValue", 0);
                    }
                }
            }
            return new JSONObject().put("redPacketIncomeMoney", WalletActions.yuan(in))
                    .put("popRedPacketMoney", WalletActions.yuan(out))
                    .put("myJoinShareNum", count(state, "shareJoins", "userId", user.id));
        });
    }

    private static void registerVersion(StubServer server) {
        server.on("doGetAppVersion", req -> {
            org.json.JSONArray versions = server.state.data("appVersions");
            JSONObject newest = new JSONObject(versions.getJSONObject(versions.length() - 1).toString());
            String name = "fanglala-" + newest.getString("versionName") + ".apk";
            return newest.put("downloadUrl", server.storeFile(name, ("package " + name).getBytes("UTF-8")));
        });
    }

    /** The figures doGetUserInfo answers besides the profile and the wallet. */
    static void putFigures(State state, State.User user, JSONObject data) throws Exception {
        int joinedFromMine = 0;
        for (JSONObject join : state.table("shareJoins")) {
            JSONObject share = state.find("shares", "id", join.optString("shareId"));
            if (share != null && share.optString("userId").equals(user.id)) {
                joinedFromMine++;
            }
        }
        data.put("mlb", user.profile.optString("mlb", "0"));
        data.put("twoNdShareNum", joinedFromMine);
        data.put("activenessValue", activeness(state, user));
    }

    /** A user's activeness: their records of every kind. */
    static int activeness(State state, State.User user) {
        int activeness = 0;
        for (String table : new String[]{"houses", "shares", "shareJoins", "collections", "follows", "cooJoins"}) {
            activeness += count(state, table, "userId", user.id);
        }
        return activeness;
    }

    private static int count(State state, String table, String field, String value) {
        int n = 0;
        for (JSONObject record : state.table(table)) {
            if (!value.isEmpty() && record.optString(field).equals(value)) {
                n++;
            }
        }
        return n;
    }

    /** The house, publish, share or cooperation with this id (ids are unique across tables). */
    private static JSONObject item(State state, String id) {
        for (String table : new String[]{"houses", "publishes", "shares", "cooperations"}) {
            JSONObject item = state.find(table, "id", id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }
}
