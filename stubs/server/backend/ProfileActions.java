/*
 * Part of the backend stand-in (see StubServer): the user's profile and its editors, the avatar,
 * the real-name check, agent certification and its certificate types. The reference lists the
 * profile pickers share with registration (focus labels, cities/areas/zones, companies, agent
 * labels, villages) are AccountActions' answers.
 *
 * Profile fields live in user.profile under the app's names (gender, userInterested, userFocused,
 * city, area, zone, agentCompany, agentStore, address, agentLabelIds, agentVillages, userDesc,
 * userPersonalManifesto, avatar, realNameStatus, agentCheckStatus). Tables: "realNameChecks"
 * {userId, realName, IdNum, photo}, "agentChecks" {userId, realName, IDNumber, agentStartYear,
 * agentWechatNum, registerId, registerIdPhoto, agentCertificateTypeId, agentCertificateTypeName,
 * agentCertificatePhoto, IDNumberPhoto, businessCertificatePhoto, remark}. Status "1" is pending
 * review; a reviewer (a test) sets "2" passed or "3" refused with a remark.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActions {
    static final String[] FIELDS = {"gender", "userInterested", "userFocused", "city", "area", "zone",
            "agentCompany", "agentStore", "address", "agentLabelIds", "agentVillages", "userDesc",
            "userPersonalManifesto", "avatar", "phoneNum", "isBindWx"};

    static void register(final StubServer server) {
        final State state = server.state;

        field(server, "doChangeUserName", "newUserName", "userName", "修改成功");
        field(server, "doModifyGender", "newGender", "gender", "修改成功！");
        field(server, "doModifyUserFocused", "newFocused", "userFocused", "修改成功");
        field(server, "doModifyUserInterested", "newInterested", "userInterested", "修改成功");
        field(server, "doModifyAddress", "address", "address", "修改成功");
        field(server, "doModifyAgentCompany", "agentCompany", "agentCompany", "修改成功");
        field(server, "doChangeUserDesc", "newDesc", "userDesc", "修改成功");
        field(server, "doModifyAgentLabel", "agentLabelIds", "agentLabelIds", "修改成功");
        field(server, "doChangeUserPersonalManifesto", "newPersonalManifesto", "userPersonalManifesto", "修改成功");
        field(server, "doModifyAgentStore", "agentStore", "agentStore", "修改成功");
        field(server, "doModifyAgentVillages", "agentVillages", "agentVillages", "修改成功");

        server.on("doModifyCityAreaZone", req -> {
            State.User user = state.userByToken(req.get("token"));
            for (String key : new String[]{"city", "area", "zone"}) {
                if (req.get(key).isEmpty()) {
                    throw new StubServer.Refusal("请选择城市区域");
                }
            }
            for (String key : new String[]{"city", "area", "zone"}) {
                user.profile.put(key, req.get(key));
            }
            return "修改成功";
        });

        server.on("doUploadUserAvatar", req -> {
            State.User user = state.userByToken(req.get("token"));
            StubServer.Upload upload = picture(req, "uploadAvatar", "请选择头像");
            user.profile.put("avatar", server.storeFile("avatar_" + user.id + "_" + state.newId() + "_" + upload.fileName, upload.bytes));
            return "头像上传成功";
        });

        server.on("doRealPersonCheck", req -> {
            State.User user = state.userByToken(req.get("token"));
            if (req.get("realName").isEmpty() || !req.get("IdNum").matches("[0-9]{17}[0-9xX]")) {
                throw new StubServer.Refusal("姓名或身份证号有误");
            }
            StubServer.Upload upload = picture(req, "uploadRealPersonCheckPhoto", "请上传身份证照片");
            JSONObject check = new JSONObject();
            check.put("userId", user.id);
            check.put("realName", req.get("realName"));
            check.put("IdNum", req.get("IdNum"));
            check.put("photo", store(server, state, user, upload));
            state.table("realNameChecks").add(check);
            user.profile.put("realNameStatus", "1");
            return "提交成功，请等待审核";
        });

        server.on("doGetAgentCertificateType", req -> state.data("agentCertificateTypes"));

        server.on("doAgentCheck", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject type = null;
            JSONArray types = state.data("agentCertificateTypes");
            for (int i = 0; i < types.length(); i++) {
                if (types.getJSONObject(i).getString("id").equals(req.get("agentCertificateTypeId"))) {
                    type = types.getJSONObject(i);
                }
            }
            if (type == null || req.get("realName").isEmpty() || req.get("IdNum").isEmpty() || req.get("agentStartYear").isEmpty()) {
                throw new StubServer.Refusal("请填写完整的认证信息");
            }
            JSONObject check = new JSONObject();
            check.put("userId", user.id);
            check.put("realName", req.get("realName"));
            check.put("IDNumber", req.get("IdNum"));
            check.put("agentStartYear", req.get("agentStartYear"));
            check.put("agentWechatNum", req.get("wechatNum"));
            check.put("registerId", req.get("registerId"));
            check.put("agentCertificateTypeId", type.getString("id"));
            check.put("agentCertificateTypeName", type.getString("agentCertificateTypeName"));
            check.put("IDNumberPhoto", store(server, state, user, picture(req, "realNameCheckPhoto", "请上传身份证照片")));
            check.put("businessCertificatePhoto", store(server, state, user, picture(req, "agentCheckPhotoOfBusinessCert", "请上传工牌或名片照片")));
            check.put("agentCertificatePhoto", "4".equals(type.getString("id")) ? ""
                    : store(server, state, user, picture(req, "agentCheckPhoto", "请上传证书照片")));
            check.put("registerIdPhoto", req.get("registerId").isEmpty() ? ""
                    : store(server, state, user, picture(req, "registerIdPhoto", "请上传从业登记卡照片")));
            check.put("remark", "");
            state.table("agentChecks").add(check);
            user.profile.put("agentCheckStatus", "1");
            return "提交成功，请等待审核";
        });

        server.on("doGetAgentCheckInfo", req -> {
            State.User user = state.userByToken(req.get("token"));
            JSONObject last = null;
            for (JSONObject check : state.table("agentChecks")) {
                if (check.getString("userId").equals(user.id)) {
                    last = check;
                }
            }
            if (last == null) {
                throw new StubServer.Refusal("没有认证记录");
            }
            return last;
        });
    }

    /** Fills a doGetUserInfo answer with the profile fields the profile screen reads. */
    static void putProfile(State.User user, JSONObject data) throws Exception {
        for (String field : FIELDS) {
            if (!data.has(field)) {
                data.put(field, field.equals("phoneNum") ? user.phone : field.equals("isBindWx") ? "0" : "");
            }
        }
        data.put("realNameStatus", user.profile.optString("realNameStatus", "0"));
        data.put("agentCheckStatus", user.profile.optString("agentCheckStatus", "0"));
        data.put("userId", user.id);
    }

    private static void field(StubServer server, String action, String sent, String kept, String answer) {
        server.on(action, req -> {
            State.User user = server.state.userByToken(req.get("token"));
            user.profile.put(kept, req.get(sent));
            return answer;
        });
    }

    private static StubServer.Upload picture(StubServer.Req req, String part, String missing) throws StubServer.Refusal {
        StubServer.Upload upload = req.files.get(part);
        if (upload == null || upload.bytes.length == 0) {
            throw new StubServer.Refusal(missing);
        }
        return upload;
    }

    private static String store(StubServer server, State state, State.User user, StubServer.Upload upload) {
        return server.storeFile("u" + user.id + "_" + state.newId() + "_" + upload.fileName, upload.bytes);
    }
}
