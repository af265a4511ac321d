/*
 * Part of the backend stand-in (see StubServer): the cooperations I offered on my houses
 * (MyAuctionActivity, MyAuctionAdapter) and their confirmation (ConfirmAuctionView). A cooperation
 * (DetailActions' record) is "1" awaiting partners while nobody joined it, "2" awaiting my
 * confirmation once someone did (cooJoins), "3" confirmed once I confirmed it (its "confirmed").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class MyCooActions {
    static void register(StubServer server) {
        State state = server.state;

        server.on("doGetMyCooList", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONArray rows = new JSONArray();
            List<JSONObject> coos = state.table("cooperations");
            for (int i = coos.size() - 1; i >= 0; i--) {
                JSONObject coo = coos.get(i);
                if (coo.optString("userId").equals(user.id) && state.find("houses", "id", coo.optString("houseId")) != null) {
                    rows.put(DetailActions.hallItem(state, new JSONObject().put("houseId", coo.optString("houseId"))
                            .put("userId", user.id)).put("cooperationId", coo.optString("id")).put("cooStatus", status(state, coo)));
                }
            }
            return rows;
        });

        server.on("doConfirmCoo", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject coo = DetailActions.need(state, "cooperations", req.get("cooperationId"), "合作不存在");
            if (!coo.optString("userId").equals(user.id)) {
                throw new StubServer.Refusal("只能确认自己发起的合作");
            }
            if (!status(state, coo).equals("2")) {
                throw new StubServer.Refusal(status(state, coo).equals("1") ? "暂无经纪人参与合作" : "合作已确认");
            }
            coo.put("confirmed", "1");
            return "确认成功";
        });
    }

    static String status(State state, JSONObject coo) {
        if (coo.optString("confirmed").equals("1")) {
            return "3";
        }
        return state.find("cooJoins", "cooId", coo.optString("id")) == null ? "1" : "2";
    }
}
