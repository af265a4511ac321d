/*
 * Part of the backend stand-in (see StubServer): publishing a house and editing it, with the
 * reference lists the house form's pickers load, the house labels and the house-code check (the
 * village search, doSearchVillage, is AccountActions').
 *
 * A house is a record of state.table("houses"): every field PublishActivity sends to doSubmitHouse
 * under its own name, plus "id", the owner's user id "userId", "status" ("1", waiting) and the four
 * picture groups as JSON arrays of URLs: "mainPics", "outPics", "designPics", "agentPics".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class HouseActions {
    /** The picture group each upload action fills. */
    private static final String[][] PICTURE_ACTIONS = {
            {"doUploadHousePicMain", "doModifyHousePicMain", "mainPics"},
            {"doUploadHousePicOut", "doModifyHousePicOut", "outPics"},
            {"doUploadHousePicDesign", "doModifyHousePicDesign", "designPics"},
            {"doUploadHousePicAgent", "doModifyHousePicAgent", "agentPics"},
    };

    static void register(final StubServer server) {
        final State state = server.state;

        String[][] lists = {
                {"doGetHouseForword", "houseForwards"},
                {"doGetHouseType", "houseTypes"},
                {"doGetYearLimit", "houseYearLimits"},
                {"doGetPropertyRightType", "propertyRightTypes"},
                {"doGetFitmentType", "fitmentTypes"},
                {"doGetHouseCertificateYear", "houseCertificateYears"},
                {"doGetHouseBuildingType", "houseBuildingTypes"},
        };
        for (final String[] list : lists) {
            server.on(list[0], req -> {
                state.userByToken(req.get("token"));
                return state.data(list[1]);
            });
        }

        server.on("doGetHouseLabel", req -> state.data("houseLabels"));

        server.on("doCheckHouseCode", req -> {
            state.userByToken(req.get("token"));
            String code = req.get("houseCode");
            if (!code.matches("\\d{8}|\\d{13}")) {
                throw new StubServer.Refusal("房源编码格式错误");
            }
            StringBuilder html = new StringBuilder("<html><body><h3>房源编码 " + code + "</h3>");
            int count = 0;
            for (JSONObject house : state.table("houses")) {
                if (code.equals(house.optString("houseCode8")) || code.equals(house.optString("houseCode13"))) {
                    count++;
                    html.append("<p>").append(house.optString("villageName")).append(" ")
                            .append(house.optString("houseTitle")).append("</p>");
                }
            }
            html.append(count == 0 ? "<p>未查到使用此编码的房源</p>" : "<p>已登记 " + count + " 套</p>");
            return html.append("</body></html>").toString();
        });

        server.on("doSubmitHouse", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject house = new JSONObject();
            copyFields(req, house);
            house.put("id", state.newId());
            house.put("userId", user.id);
            house.put("status", "1");
            house.put("addDate", DetailActions.now());
            for (String[] group : PICTURE_ACTIONS) {
                house.put(group[2], new JSONArray());
            }
            state.table("houses").add(house);
            return new JSONObject().put("id", house.getString("id"));
        });

        server.on("doGetHouseInfoForUpdate", req -> {
            JSONObject house = ownHouse(state, req);
            JSONObject answer = new JSONObject(house.toString());
            answer.put("img", new JSONObject()
                    .put("main", house.getJSONArray("mainPics"))
                    .put("out", house.getJSONArray("outPics"))
                    .put("design", house.getJSONArray("designPics")));
            JSONArray agent = house.getJSONArray("agentPics");
            answer.put("ExclusiveHouseImg", agent.length() == 0 ? "" : agent.toString());
            return answer;
        });

        server.on("doModifyHouseInfo", req -> {
            JSONObject house = ownHouse(state, req);
            copyFields(req, house);
            return "";
        });

        for (final String[] group : PICTURE_ACTIONS) {
            // Publishing adds the pictures to the group; editing sends the whole group anew.
            server.on(group[0], req -> {
                JSONObject house = ownHouse(state, req);
                storePictures(server, req, house.getJSONArray(group[2]));
                return "";
            });
            server.on(group[1], req -> {
                JSONObject house = ownHouse(state, req);
                JSONArray pictures = new JSONArray();
                storePictures(server, req, pictures);
                house.put(group[2], pictures);
                return "";
            });
        }
    }

    /** The form's fields, under the names the app sends, except the request's own. */
    private static void copyFields(StubServer.Req req, JSONObject house) throws Exception {
        for (java.util.Map.Entry<String, String> field : req.fields.entrySet()) {
            if (!field.getKey().equals("action") && !field.getKey().equals("token") && !field.getKey().equals("houseId")) {
                house.put(field.getKey(), field.getValue());
            }
        }
    }

    /** The house of the request's houseId, when the token's user owns it. */
    private static JSONObject ownHouse(State state, StubServer.Req req) throws Exception {
        State.User user = state.userByToken(req.get("token"));
        JSONObject house = state.find("houses", "id", req.get("houseId"));
        if (house == null || !house.getString("userId").equals(user.id)) {
            throw new StubServer.Refusal("房源不存在");
        }
        return house;
    }

    /** Keeps each non-empty uploaded picture and adds its URL to the group. */
    private static void storePictures(StubServer server, StubServer.Req req, JSONArray group) {
        for (StubServer.Upload upload : req.uploads) {
            if (upload.bytes.length > 0) {
                String name = "house_" + server.state.newId() + "_" + upload.fileName.replaceAll("[^\\w.]", "_");
                group.put(server.storeFile(name, upload.bytes));
            }
        }
    }
}
