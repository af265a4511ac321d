/*
 * Part of the backend stand-in (see StubServer): accounts (log in, register, reset and change the
 * password, change the phone, WeChat login and binding) and the reference lists that the profile
 * pickers show (cities, areas, zones, villages, companies, labels, sign-up tags).
 *
 * SMS codes that a real server would text are kept in state.table("smsCodes") as records
 * {phoneNum, code, action} and printed. WeChat's own server is played by state.table("wxCodes"):
 * records {code, openId} that a test (doing WeChat's part) adds before it hands the code to
 * WXEntryActivity. Bound WeChat ids are kept as {openId, userId} in state.table("wxBindings").
 */
package backend;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountActions {
    private static final Random RANDOM = new Random();

    static void register(final StubServer server) {
        final State state = server.state;

        server.on("doLogin", req -> {
            if (req.get("phoneNum").isEmpty()) {
                throw new StubServer.Refusal("请输入手机号码");
            }
            State.User user = state.userByPhone(req.get("phoneNum"));
            if (user == null || !user.password.equals(req.get("password"))) {
                throw new StubServer.Refusal("手机号或密码错误");
            }
            return loginData(state, user);
        });

        server.on("doGetRigsterCode", req -> {
            requirePhone(req.get("phoneNum"));
            if (state.userByPhone(req.get("phoneNum")) != null) {
                throw new StubServer.Refusal("该手机号已注册");
            }
            return sendCode(state, req.get("phoneNum"), "doGetRigsterCode");
        });

        server.on("doRegister", req -> {
            checkCode(state, req.get("phoneNum"), "doGetRigsterCode", req.get("code"));
            checkPassword(req.get("password"));
            if (state.userByPhone(req.get("phoneNum")) != null) {
                throw new StubServer.Refusal("该手机号已注册");
            }
            State.User user = state.addUser(req.get("phoneNum"), req.get("password"));
            putProfile(user, req);
            return "注册成功";
        });

        server.on("doGetForgetPasswordCodeForUnLogin", req -> {
            requirePhone(req.get("phoneNum"));
            if (state.userByPhone(req.get("phoneNum")) == null) {
                throw new StubServer.Refusal("该手机号尚未注册");
            }
            return sendCode(state, req.get("phoneNum"), "doGetForgetPasswordCodeForUnLogin");
        });

        server.on("doResetPasswordForUnLogin", req -> {
            checkCode(state, req.get("phoneNum"), "doGetForgetPasswordCodeForUnLogin", req.get("code"));
            checkPassword(req.get("newPassword"));
            State.User user = state.userByPhone(req.get("phoneNum"));
            user.password = req.get("newPassword");
            user.token = "";
            return "密码重置成功";
        });

        server.on("doGetChangePasswordCode", req -> {
            State.User user = state.userByToken(req.get("token"));
            return sendCode(state, user.phone, "doGetChangePasswordCode");
        });

        server.on("doChangePassword", req -> {
            State.User user = state.userByToken(req.get("token"));
            if (!user.password.equals(req.get("oldPassword"))) {
                throw new StubServer.Refusal("原密码错误");
            }
            checkCode(state, user.phone, "doGetChangePasswordCode", req.get("code"));
            checkPassword(req.get("newPassword"));
            user.password = req.get("newPassword");
            user.token = "";
            return "密码修改成功";
        });

        server.on("doGetChangePhoneCode", req -> {
            state.userByToken(req.get("token"));
            requirePhone(req.get("newPhone"));
            if (state.userByPhone(req.get("newPhone")) != null) {
                throw new StubServer.Refusal("该手机号已注册");
            }
            return sendCode(state, req.get("newPhone"), "doGetChangePhoneCode");
        });

        server.on("doChangePhone", req -> {
            State.User user = state.userByToken(req.get("token"));
            checkCode(state, req.get("newPhone"), "doGetChangePhoneCode", req.get("code"));
            if (state.userByPhone(req.get("newPhone")) != null) {
                throw new StubServer.Refusal("该手机号已注册");
            }
            user.phone = req.get("newPhone");
            user.token = "";
            return "手机号修改成功";
        });

        server.on("doUserLoginWithWx", req -> {
            String openId = openIdOf(state, req.get("wxLoginCode"));
            JSONObject binding = state.find("wxBindings", "openId", openId);
            State.User user;
            if (binding == null) {
                // A first WeChat login makes an account without a phone; BindPhoneActivity completes it.
                user = state.addUser("", "");
                user.imId = "imwx" + user.id;
                user.profile.put("userName", "微信用户" + user.id);
                user.profile.put("isBindWx", "1");
                state.table("wxBindings").add(new JSONObject().put("openId", openId).put("userId", user.id));
            } else {
                user = userById(state, binding.getString("userId"));
            }
            JSONObject data = loginData(state, user);
            data.put("isBindPhone", user.phone.isEmpty() ? "0" : "1");
            return data;
        });

        server.on("doBindPhoneForWxLogin", req -> {
            State.User user = userById(state, req.get("userId"));
            if (user == null || !user.phone.isEmpty()) {
                throw new StubServer.Refusal("用户信息错误");
            }
            checkCode(state, req.get("phoneNum"), "doGetRigsterCode", req.get("code"));
            checkPassword(req.get("password"));
            if (state.userByPhone(req.get("phoneNum")) != null) {
                throw new StubServer.Refusal("该手机号已注册");
            }
            user.phone = req.get("phoneNum");
            user.password = req.get("password");
            putProfile(user, req);
            return "绑定成功";
        });

        server.on("doBindWx", req -> {
            State.User user = state.userByToken(req.get("token"));
            String openId = openIdOf(state, req.get("wxLoginCode"));
            JSONObject binding = state.find("wxBindings", "openId", openId);
            if (binding != null) {
                throw new StubServer.Refusal("该微信已绑定其他账号");
            }
            if (state.find("wxBindings", "userId", user.id) != null) {
                throw new StubServer.Refusal("该账号已绑定微信");
            }
            state.table("wxBindings").add(new JSONObject().put("openId", openId).put("userId", user.id));
            user.profile.put("isBindWx", "1");
            return "微信绑定成功";
        });

        server.on("doGetUserAgreement", req -> new JSONObject().put("content", state.data("userAgreement").getString(0)));

        server.on("doGetUserRegisterFocusLabel", req -> new JSONObject()
                .put("interested", state.data("registerInterested"))
                .put("focused", state.data("registerFocused")));

        server.on("doGetAgentAuthCityList", req -> state.data("cities"));
        server.on("doGetAgentAuthAreaList", req -> select(state.data("areas"), "city", req.get("city")));
        server.on("doGetAgentAuthZoneList", req -> select(state.data("zones"), "area", req.get("area")));

        server.on("doSearchVillage", req -> containing(select(select(state.data("villages"), "city", req.get("city")),
                "area", req.get("area")), req.get("searchKey")));

        server.on("doGetAgentCompanyList", req -> containing(state.data("companies"), req.get("searchKey")));

        server.on("doGetAgentLabel", req -> state.data("agentLabels"));
    }

    /** What doLogin answers (a new token each time), and doUserLoginWithWx for a bound user. */
    private static JSONObject loginData(State state, State.User user) throws Exception {
        return new JSONObject()
                .put("token", state.newToken(user))
                .put("userName", user.profile.optString("userName", user.phone))
                .put("isBindWx", state.find("wxBindings", "userId", user.id) == null ? "0" : "1")
                .put("userId", user.id)
                .put("IMId", user.imId)
                .put("IMSecret", user.imSecret)
                .put("isHouseAgent", user.profile.optString("isHouseAgent", "0"));
    }

    /** Keeps the profile fields of a registration or a binding under the names the app sends. */
    private static void putProfile(State.User user, StubServer.Req req) throws Exception {
        for (String field : new String[]{"isHouseAgent", "gender", "userInterested", "userFocused", "city", "area",
                "zone", "agentCompany", "agentStore", "address", "agentLabelIds", "agentVillages",
                "fromRegisterInvitationCode", "wechatNum"}) {
            if (req.fields.containsKey(field)) {
                user.profile.put(field, req.get(field));
            }
        }
    }

    private static State.User userById(State state, String id) {
        synchronized (state) {
            for (State.User user : state.users) {
                if (user.id.equals(id)) {
                    return user;
                }
            }
            return null;
        }
    }

    private static String openIdOf(State state, String code) throws Exception {
        JSONObject record = state.find("wxCodes", "code", code);
        if (record == null || code.isEmpty()) {
            throw new StubServer.Refusal("微信授权失败，请重试");
        }
        state.table("wxCodes").remove(record);
        return record.getString("openId");
    }

    private static void requirePhone(String phone) throws StubServer.Refusal {
        if (!phone.matches("1\\d{10}")) {
            throw new StubServer.Refusal("请输入正确的手机号码");
        }
    }

    private static void checkPassword(String password) throws StubServer.Refusal {
        if (password.length() < 6 || password.length() > 16) {
            throw new StubServer.Refusal("密码需要由6-16位字符组成");
        }
    }

    /** "Sends" a new 4-digit code to the phone: keeps it and prints it. */
    private static String sendCode(State state, String phone, String action) throws Exception {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        List<JSONObject> codes = state.table("smsCodes");
        synchronized (state) {
            codes.removeIf(record -> record.optString("phoneNum").equals(phone) && record.optString("action").equals(action));
            codes.add(new JSONObject().put("phoneNum", phone).put("code", code).put("action", action));
        }
        System.out.println("SMS to " + phone + ": " + code);
        return "验证码已发送";
    }

    /** Refuses unless the code is the one last sent to the phone for that purpose; a used code is spent. */
    private static void checkCode(State state, String phone, String action, String code) throws Exception {
        synchronized (state) {
            for (JSONObject record : state.table("smsCodes")) {
                if (record.optString("phoneNum").equals(phone) && record.optString("action").equals(action)
                        && record.optString("code").equals(code)) {
                    state.table("smsCodes").remove(record);
                    return;
                }
            }
        }
        throw new StubServer.Refusal("验证码错误");
    }

    private static JSONArray select(JSONArray items, String field, String value) throws Exception {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(field).equals(value)) {
                selected.put(items.getJSONObject(i));
            }
        }
        return selected;
    }

    /** The items whose name contains the search key; all for an empty key or "all". */
    private static JSONArray containing(JSONArray items, String key) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (key.isEmpty() || key.equals("all") || items.getJSONObject(i).getString("name").contains(key)) {
                found.put(items.getJSONObject(i));
            }
        }
        return found;
    }
}
