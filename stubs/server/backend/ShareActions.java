/*
 * Part of the backend stand-in (see StubServer): what the house posters and the business cards
 * show. The templates on offer are data("businessCardCodes") and data("houseCardCodes"). A
 * poster is computed from a house of state.table("houses") (PublishActivity's doSubmitHouse
 * fields, "id", "userId", the picture groups "mainPics", "outPics", "designPics") and its agent;
 * a card from the agent's profile (userPersonalManifesto, zone, address, agentLabelIds, avatar).
 * The agent's name is the real name of the latest certification request, else the user name.
 * QR codes are placeholder pictures named after the house or the agent.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;

class ShareActions {
    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doGetAPPBusinessCardAdAndHouseAdList", req -> {
            state.userByToken(req.get("token"));
            return new JSONObject()
                    .put("businesCardCodeList", state.data("businessCardCodes"))
                    .put("houseCardCodeList", state.data("houseCardCodes"));
        });

        server.on("doGetAgentInfoForBusinessCard", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject profile = user.profile;
            JSONArray labels = new JSONArray();
            JSONArray known = state.data("agentLabels");
            for (String id : profile.optString("agentLabelIds").split(",")) {
                for (int i = 0; i < known.length(); i++) {
                    if (known.getJSONObject(i).getString("id").equals(id.trim())) {
                        labels.put(known.getJSONObject(i).getString("labelName"));
                    }
                }
            }
            StringBuilder labelText = new StringBuilder();
            for (int i = 0; i < labels.length(); i++) {
                labelText.append(i == 0 ? "" : " ").append(labels.getString(i));
            }
            return new JSONObject()
                    .put("userPersonalManifesto", profile.optString("userPersonalManifesto"))
                    .put("agentName", agentName(state, user))
                    .put("zoneName", profile.optString("zone"))
                    .put("address", profile.optString("address"))
                    .put("agentLabels", labelText.toString())
                    .put("avatar", avatar(server, user));
        });

        server.on("doGetAgentHomePageQrCode", req -> {
            State.User user = state.userByToken(req.get("token"));
            return new JSONObject().put("qrCodeUrl", server.placeholderPicture("qr_agent_" + user.id, new Color(0x21, 0x21, 0x21)));
        });

        server.on("doGetHouseInfoForPhotoShare", req -> {
            state.userByToken(req.get("token"));
            JSONObject house = house(state, req);
            State.User agent = owner(state, house);
            JSONArray img = new JSONArray();
            for (String group : new String[]{"mainPics", "outPics", "designPics"}) {
                JSONArray pictures = house.optJSONArray(group);
                for (int i = 0; pictures != null && i < pictures.length(); i++) {
                    img.put(pictures.getString(i));
                }
            }
            return new JSONObject()
                    .put("title", house.optString("houseTitle"))
                    .put("area", house.optString("area"))
                    .put("villageName", house.optString("villageName"))
                    .put("houseRoomNum", house.optString("roomNum"))
                    .put("houseHallNum", house.optString("hallNum"))
                    .put("acreage", house.optString("acreage"))
                    .put("houseLabel", house.optString("houseLabel"))
                    .put("price", house.optString("price"))
                    .put("img", img)
                    .put("avatar", agent == null ? "" : avatar(server, agent))
                    .put("agentName", agent == null ? "" : agentName(state, agent));
        });

        server.on("doGetAgentHouseQrCode", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject house = house(state, req);
            return new JSONObject().put("qrCodeUrl",
                    server.placeholderPicture("qr_house_" + house.getString("id") + "_agent_" + user.id, new Color(0x1B, 0x5E, 0x20)));
        });
    }

    private static JSONObject house(State state, StubServer.Req req) throws StubServer.Refusal {
        JSONObject house = state.find("houses", "id", req.get("houseId"));
        if (house == null) {
            throw new StubServer.Refusal("房源不存在");
        }
        return house;
    }

    private static State.User owner(State state, JSONObject house) {
        for (State.User user : state.users) {
            if (user.id.equals(house.optString("userId"))) {
                return user;
            }
        }
        return null;
    }

    private static String agentName(State state, State.User user) {
        String name = "";
        for (JSONObject check : state.table("agentChecks")) {
            if (user.id.equals(check.optString("userId"))) {
                name = check.optString("realName");
            }
        }
        return name.isEmpty() ? user.profile.optString("userName", user.phone) : name;
    }

    private static String avatar(StubServer server, State.User user) {
        String avatar = user.profile.optString("avatar");
        return avatar.isEmpty() ? server.placeholderPicture("avatar_default", new Color(0x64, 0xB5, 0xF6)) : avatar;
    }
}
