/*
 * Drives the account screens under Robolectric against a StubServer, whose state tables the tests
 * fill and then inspect: users, SMS codes, WeChat codes and WeChat bindings. A typical test builds
 * an activity, types into its fields, clicks, and calls Backend.waitFor until the asynchronous
 * server reply has landed. It then checks toasts, SharedPreferences, the JMessage login and the
 * server records. The WeChat side is played by hand: wechatAnswers puts an auth code into the
 * wxCodes table and starts WXEntryActivity with the Intent the SDK reads. Tests change two static
 * fields, ConstUtils.wxAuthMode and ConstUtils.apiUrl; setUp resets the first, and finally blocks
 * restore the second.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fanglala.Activity.BindPhoneActivity;
import com.example.fanglala.Activity.EditPasswordActivity;
import com.example.fanglala.Activity.EditPhoneNumberActivity;
import com.example.fanglala.Activity.FrogetPasswordActivity;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Activity.RegistActivity;
import com.example.fanglala.Activity.Setting.SettingActivity;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.View.AgentLocationPicker;
import com.example.fanglala.View.AgentVillagePicker;
import com.example.fanglala.View.CompanySearchView;
import com.example.fanglala.View.SpecialistLabelPicker;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import backend.StubServer;
import cn.jpush.im.android.api.JMessageClient;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every test reaches the server through this object's state: it adds users and bindings before
     * acting, and reads records and user fields afterwards.
     */
    private final StubServer server = Backend.server();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests assert on JMessageClient.getMyInfo(), either null or the user's IM id, so no IM
        // login may carry over from an earlier test.
        JMessageClient.logout();
        // The field is static and the binding tests set it to 1, so it goes back to 0 here; with
        // 0, the WXEntryActivity tests take the login path.
        ConstUtils.wxAuthMode = 0;
    }

    /**
     * The view with this id must be an EditText, or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so a later toast hides an earlier one; tests that
        // expect two toasts in a row must wait for each one in turn.
        Backend.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The code the server last "texted" to the phone for the action. */
    private String smsCode(String phone, String action) {
        // The lookup runs twice: once inside the wait until a record exists, and once more to
        // return its code.
        Backend.waitFor("SMS code to " + phone, () -> findCode(phone, action) != null);
        return findCode(phone, action);
    }

    /**
     * Returns the code of the first record, in table order, whose phoneNum and action both match,
     * or null if there is none. Every test uses its own phone number, so a match by phone cannot
     * pick up another test's code.
     */
    private String findCode(String phone, String action) {
        // The lock on the state is the one the server's request handling also waits for
        // (DetailTest relies on this), so the table does not change while this loop walks it.
        synchronized (server.state) {
            for (JSONObject record : server.state.table("smsCodes")) {
                if (record.optString("phoneNum").equals(phone) && record.optString("action").equals(action)) {
                    return record.optString("code");
                }
            }
        }
        return null;
    }

    /**
     * Returns before the server answers; callers wait for the toast that shows the outcome.
     */
    private LoginActivity logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_phone_number_edit_text, phone);
        type(login, R.id.password_edit_text, password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /**
     * Puts the device into a logged-in state without the login screen: a fresh server token plus
     * the account, IM id and IM secret that later screens read, with WeChat marked as not bound.
     */
    private void loggedIn(State.User user) {
        SharedPreferencesUtils.setParam(app, "token", server.state.newToken(user));
        SharedPreferencesUtils.setParam(app, "device_const_data_account", user.phone);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMID", user.imId);
        SharedPreferencesUtils.setParam(app, "device_const_data_IMSecret", user.imSecret);
        SharedPreferencesUtils.setParam(app, "device_const_data_isBindWx", "0");
    }

    /**
     * Consumes the Intent the from activity started, checks that it targets the expected class,
     * and builds that activity from the same Intent so its extras carry over. Fails with a
     * NullPointerException if nothing was started.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Plays WeChat's part for a user: WeChat gives an auth code and answers the app with it. */
    private WXEntryActivity wechatAnswers(String openId) {
        // The nanoTime suffix makes each code unique, so a code left in the table from an earlier
        // call can never match.
        String code = "wxcode-" + openId + "-" + System.nanoTime();
        try {
            // The server later exchanges this code for the openId; JSONObject.put declares a
            // checked exception, hence the wrapping.
            server.state.table("wxCodes").add(new JSONObject().put("code", code).put("openId", openId));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // The same state string the login request sends, as aWeChatLoginLeavesForWeChat checks.
        resp.state = "mlsbc_wx_login";
        return wechatAnswers(resp, ConstantsAPI.COMMAND_SENDAUTH);
    }

    /** WeChat starts WXEntryActivity with the Intent that the SDK's handleIntent reads. */
    private WXEntryActivity wechatAnswers(BaseResp resp, int command) {
        // resp.toBundle writes the response fields (code, state, errCode) into the extras that
        // WXEntryActivity hands to the SDK.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        Intent intent = new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", command);
        // setup() runs onCreate, and with it the SDK's handling of the response, before this
        // returns; so share and cancel results can be checked at once without waiting.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void logInWithTheRightPassword() {
        State.User user = server.state.addUser("13900000401", "abc123");
        LoginActivity login = logIn("13900000401", "abc123");
        waitForToast("登录成功!");
        assertTrue(login.isFinishing());
        // The stored token must be the user's current server token, and the user id and IM user
        // name must also have been written during login.
        assertEquals(user.token, SharedPreferencesUtils.getParam(app, "token", ""));
        assertEquals(user.id, SharedPreferencesUtils.getParam(app, "device_const_data_userid", ""));
        assertEquals(user.imId, JMessageClient.getMyInfo().getUserName());
        // The password must not be kept on the device after a successful login.
        assertEquals("", SharedPreferencesUtils.getParam(app, "device_const_data_password", ""));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        server.state.addUser("13900000402", "abc123");
        LoginActivity login = logIn("13900000402", "wrong99");
        waitForToast("手机号或密码错误");
        assertFalse(login.isFinishing());
        // A refused login leaves the screen open and never logs into IM.
        assertNull(JMessageClient.getMyInfo());
    }

    @Test
    public void anEmptyPhoneIsRefused() {
        logIn("", "abc123");
        waitForToast("请输入手机号码");
        // The empty phone is caught before any request, so nobody is logged into IM.
        assertNull(JMessageClient.getMyInfo());
    }

    @Test
    public void theAgreementShowsTheServersText() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agreement_text).performClick();
        // The agreement dialog opens at once; its content is filled only when the server replies,
        // hence the wait on the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.agreement_content_text);
        Backend.waitFor("agreement", () -> content.getText().toString().startsWith("用户协议"));
    }

    @Test
    public void registerThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_text).performClick();
        // The register link must start RegistActivity, and follow opens that same Intent.
        RegistActivity regist = follow(login, RegistActivity.class);
        type(regist, R.id.edit_phone, "13900000403");
        regist.findViewById(R.id.button_getcode).performClick();
        // Clicking get-code sends the request; smsCode then waits for the server to store the code
        // under the register action and types it back.
        type(regist, R.id.edit_code, smsCode("13900000403", "doGetRigsterCode"));
        type(regist, R.id.edit_password, "pass123");
        regist.findViewById(R.id.button_submit).performClick();
        // The register screen finishes only on success, and the user must then exist on the server
        // with a password that logs in.
        Backend.waitFor("registered", regist::isFinishing);
        assertNotNull(server.state.userByPhone("13900000403"));

        logIn("13900000403", "pass123");
        waitForToast("登录成功!");
    }

    @Test
    public void aWrongCodeDoesNotRegister() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.edit_phone, "13900000404");
        regist.findViewById(R.id.button_getcode).performClick();
        // Waiting for the code makes sure the code request has finished before the wrong code is
        // submitted.
        smsCode("13900000404", "doGetRigsterCode");
        type(regist, R.id.edit_code, "xxxx");
        type(regist, R.id.edit_password, "pass123");
        regist.findViewById(R.id.button_submit).performClick();
        waitForToast("验证码错误");
        assertNull(server.state.userByPhone("13900000404"));
    }

    @Test
    public void resetThePasswordThenLogInWithTheNewOne() {
        State.User user = server.state.addUser("13900000405", "old123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password_text).performClick();
        FrogetPasswordActivity forget = follow(login, FrogetPasswordActivity.class);
        type(forget, R.id.forget_phone_input, "13900000405");
        forget.findViewById(R.id.get_code_button).performClick();
        // The forgot-password flow uses its own SMS action, so a code issued for another action
        // would not match.
        type(forget, R.id.forget_code_input, smsCode("13900000405", "doGetForgetPasswordCodeForUnLogin"));
        type(forget, R.id.forget_newpwd_input, "new456");
        type(forget, R.id.forget_renewpwd_input, "new456");
        forget.findViewById(R.id.forget_submit_button).performClick();
        Backend.waitFor("reset", forget::isFinishing);
        // The server changes the User object in place, so the new password shows up on the object
        // the test already holds.
        assertEquals("new456", user.password);

        logIn("13900000405", "new456");
        waitForToast("登录成功!");
    }

    @Test
    public void aWeChatLoginLeavesForWeChat() {
        // With WeChat installed, the login click hands off to WeChat and closes the login screen.
        ShareTest.installWeChat(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.wechat_login_layout).performClick();
        assertTrue(login.isFinishing());
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // SendAuth.Req reads back from the Intent extras the request the app sent, so its scope
        // and state can be checked.
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("mlsbc_wx_login", req.state);
    }

    @Test
    public void weChatLoginOfABoundUserLogsIn() throws Exception {
        State.User user = server.state.addUser("13900000406", "abc123");
        // A binding from this openId to the user makes the server treat the WeChat login as that
        // user's.
        server.state.table("wxBindings").add(new JSONObject().put("openId", "openid-406").put("userId", user.id));
        WXEntryActivity entry = wechatAnswers("openid-406");
        waitForToast("登录成功!");
        assertTrue(entry.isFinishing());
        assertEquals(user.token, SharedPreferencesUtils.getParam(app, "token", ""));
        // A WeChat login records on the device that WeChat is bound.
        assertEquals("1", SharedPreferencesUtils.getParam(app, "device_const_data_isBindWx", ""));
        assertEquals(user.imId, JMessageClient.getMyInfo().getUserName());
    }

    @Test
    public void weChatLoginOfANewUserBindsAPhone() {
        WXEntryActivity entry = wechatAnswers("openid-407");
        waitForToast("您尚未绑定手机号码，请绑定后使用");
        BindPhoneActivity bind = follow(entry, BindPhoneActivity.class);
        ViewGroup interests = bind.findViewById(R.id.textview_interests);
        ViewGroup focus = bind.findViewById(R.id.textview_focus);
        // The tag rows fill only when the server replies; clicking before then would find no
        // children.
        Backend.waitFor("sign-up tags", () -> interests.getChildCount() > 0 && focus.getChildCount() > 0);
        // Picks the first interest tag and the second focus tag; the profile values asserted below
        // are the labels of those two tags as the server serves them.
        interests.getChildAt(0).performClick();
        focus.getChildAt(1).performClick();
        type(bind, R.id.edit_phone, "13900000407");
        bind.findViewById(R.id.button_getcode).performClick();
        type(bind, R.id.edit_code, smsCode("13900000407", "doGetRigsterCode"));
        type(bind, R.id.edit_password, "abc123");
        bind.findViewById(R.id.button_submit).performClick();
        waitForToast("绑定成功,请重新登录");
        // After binding, the user is sent back to LoginActivity to log in again.
        assertEquals(LoginActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        State.User user = server.state.userByPhone("13900000407");
        // The buyer path stores isHouseAgent as 0 and the chosen tags in the profile.
        assertEquals("0", user.profile.optString("isHouseAgent"));
        assertEquals("浦东", user.profile.optString("userInterested"));
        assertEquals("二室", user.profile.optString("userFocused"));
        logIn("13900000407", "abc123");
        waitForToast("登录成功!");
        assertEquals("1", SharedPreferencesUtils.getParam(app, "device_const_data_isBindWx", ""));
    }

    @Test
    public void anAgentBindsWithThePickers() {
        WXEntryActivity entry = wechatAnswers("openid-408");
        waitForToast("您尚未绑定手机号码，请绑定后使用");
        BindPhoneActivity bind = follow(entry, BindPhoneActivity.class);
        // Ticking the agent box is what the picker layouts and agent fields below depend on.
        bind.findViewById(R.id.checkbox_agent).performClick();

        bind.findViewById(R.id.layout_agent_location).performClick();
        // The location picker is looked up by type, because a progress dialog may sit above it in
        // the shown list.
        Dialog location = shownDialog(AgentLocationPicker.class);
        // The location picker loads its lists in a chain of requests under a progress dialog;
        // confirming before it closes would confirm empty lists.
        waitForLoading("cities, areas and zones");
        // Confirming without choosing takes the first entry of each list; the text shows them
        // joined as city-area-zone.
        location.findViewById(R.id.location_picker_confirm).performClick();
        TextView area = bind.findViewById(R.id.text_agent_location);
        assertEquals("上海-浦东-陆家嘴", area.getText().toString());

        bind.findViewById(R.id.layout_company).performClick();
        Dialog company = shownDialog(CompanySearchView.class);
        // These pickers get a fixed half second for their lists to arrive instead of a condition.
        idle();
        company.findViewById(R.id.dialog_company_search_confirm).performClick();
        assertEquals("链家地产", ((TextView) bind.findViewById(R.id.text_company)).getText().toString());

        ViewGroup labels = bind.findViewById(R.id.textview_labels);
        // The first label cell opens the picker, and once confirmed, that cell shows the chosen
        // label.
        labels.getChildAt(0).performClick();
        Dialog label = shownDialog(SpecialistLabelPicker.class);
        idle();
        label.findViewById(R.id.confirmAgentLabel).performClick();
        assertEquals("二手房", ((TextView) labels.getChildAt(0)).getText().toString());

        ViewGroup villages = bind.findViewById(R.id.textview_villages);
        villages.getChildAt(0).performClick();
        Dialog village = shownDialog(AgentVillagePicker.class);
        idle();
        village.findViewById(R.id.village_picker_confirm).performClick();
        assertEquals("仁恒滨江园", ((TextView) villages.getChildAt(0)).getText().toString());

        type(bind, R.id.edit_agent_store, "人民路店");
        type(bind, R.id.edit_agent_address, "人民路1号");
        type(bind, R.id.edit_phone, "13900000408");
        bind.findViewById(R.id.button_getcode).performClick();
        type(bind, R.id.edit_code, smsCode("13900000408", "doGetRigsterCode"));
        type(bind, R.id.edit_password, "abc123");
        bind.findViewById(R.id.button_submit).performClick();
        waitForToast("绑定成功,请重新登录");

        JSONObject profile = server.state.userByPhone("13900000408").profile;
        // Agent binding stores isHouseAgent as 1, together with the city, zone, company, village
        // and label picked above.
        assertEquals("1", profile.optString("isHouseAgent"));
        assertEquals("上海", profile.optString("city"));
        assertEquals("陆家嘴", profile.optString("zone"));
        assertEquals("链家地产", profile.optString("agentCompany"));
        assertEquals("仁恒滨江园", profile.optString("agentVillages"));
        assertEquals("二手房", profile.optString("agentLabelIds"));
    }

    @Test
    public void theSignUpFormStaysUsableWhenItsTagsFailToLoad() {
        String api = ConstUtils.apiUrl;
        // Port 1 on the loopback address has no server, so every request fails and the screen
        // takes its network-error path.
        ConstUtils.apiUrl = "http://127.0.0.1:1/api/app/user/api.php";
        BindPhoneActivity bind;
        try {
            Intent intent = new Intent(app, BindPhoneActivity.class).putExtra("userName", "wx-user").putExtra("userId", "1");
            bind = Robolectric.buildActivity(BindPhoneActivity.class, intent).setup().get();
            waitForToast("网络不给力，请刷新");
        } finally {
            // Restored in finally so that a failed wait cannot leave later tests pointed at the
            // dead address.
            ConstUtils.apiUrl = api;
        }
        // With all fields empty, the password rule is the check that answers.
        bind.findViewById(R.id.button_submit).performClick();
        waitForToast("密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符");
        // The form must still react to input after the tag load failed.
        bind.findViewById(R.id.checkbox_buyer).performClick();
        assertTrue(((CheckBox) bind.findViewById(R.id.checkbox_buyer)).isChecked());
        assertFalse(bind.isFinishing());
    }

    /** The last shown dialog of the type (the pickers show a progress dialog over themselves). */
    private static <T extends Dialog> T shownDialog(Class<T> type) {
        // Walks the shown dialogs from newest to oldest, so the most recently shown dialog of the
        // type wins; a missing one fails the test.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Runs the main looper for half a second, long enough for the stand-in server to answer. */
    private static void idle() {
        // The condition only becomes true once the wall clock has passed the deadline, so the wait
        // lasts about half a second.
        long end = System.currentTimeMillis() + 500;
        Backend.waitFor("half a second", () -> System.currentTimeMillis() > end);
    }

    /** Waits until no progress dialog shows: the picker's chain of requests is done. */
    private static void waitForLoading(String what) {
        // True as soon as no ProgressDialog is showing, so it returns at once if called before the
        // picker has shown its progress dialog.
        Backend.waitFor(what, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void bindWeChatToALoggedInAccount() {
        State.User user = server.state.addUser("13900000409", "abc123");
        loggedIn(user);
        // Mode 1 makes WXEntryActivity bind the WeChat account to the logged-in user instead of
        // logging in.
        ConstUtils.wxAuthMode = 1;
        WXEntryActivity entry = wechatAnswers("openid-409");
        waitForToast("微信绑定成功");
        assertTrue(entry.isFinishing());
        assertEquals("1", SharedPreferencesUtils.getParam(app, "device_const_data_isBindWx", ""));
        // A finished binding sets the mode back to 0, so the next WeChat answer is a login again.
        assertEquals(0, ConstUtils.wxAuthMode);
        // The new binding must tie this openId to the logged-in user's id.
        assertEquals(user.id, server.state.find("wxBindings", "openId", "openid-409").optString("userId"));
    }

    @Test
    public void aWeChatBoundElsewhereIsRefused() throws Exception {
        State.User other = server.state.addUser("13900000410", "abc123");
        server.state.table("wxBindings").add(new JSONObject().put("openId", "openid-410").put("userId", other.id));
        // The logged-in user is a different account from the one that owns the binding.
        loggedIn(server.state.addUser("13900000411", "abc123"));
        ConstUtils.wxAuthMode = 1;
        wechatAnswers("openid-410");
        waitForToast("该微信已绑定其他账号");
        // A refused binding leaves the device flag at 0.
        assertEquals("0", SharedPreferencesUtils.getParam(app, "device_const_data_isBindWx", ""));
    }

    @Test
    public void aShareResultIsShown() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity entry = wechatAnswers(resp, ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        // No wait is needed: the share result toast is shown while the activity is being set up.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aCancelledLoginLogsNobodyIn() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity entry = wechatAnswers(resp, ConstantsAPI.COMMAND_SENDAUTH);
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // A cancelled auth never reaches the server, so no token is stored.
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", ""));
    }

    @Test
    public void aDeniedLoginClosesTheWeChatScreen() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        WXEntryActivity entry = wechatAnswers(resp, ConstantsAPI.COMMAND_SENDAUTH);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void changeThePassword() {
        State.User user = server.state.addUser("13900000412", "old123");
        loggedIn(user);
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        edit.findViewById(R.id.get_code).performClick();
        type(edit, R.id.code_input, smsCode("13900000412", "doGetChangePasswordCode"));
        type(edit, R.id.password_old_input, "old123");
        type(edit, R.id.passwordInput, "new789");
        type(edit, R.id.confirm_password_input, "new789");
        edit.findViewById(R.id.submitPassword).performClick();
        Backend.waitFor("changed", edit::isFinishing);
        assertEquals("new789", user.password);
        // The default x tells a removed token apart from one set to empty: only an empty token on
        // the device passes.
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"));
    }

    @Test
    public void aWrongOldPasswordIsRefused() {
        State.User user = server.state.addUser("13900000413", "old123");
        loggedIn(user);
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        edit.findViewById(R.id.get_code).performClick();
        type(edit, R.id.code_input, smsCode("13900000413", "doGetChangePasswordCode"));
        type(edit, R.id.password_old_input, "bad123");
        type(edit, R.id.passwordInput, "new789");
        type(edit, R.id.confirm_password_input, "new789");
        edit.findViewById(R.id.submitPassword).performClick();
        waitForToast("原密码错误");
        assertEquals("old123", user.password);
    }

    @Test
    public void aCodeRequestWithoutNetworkGivesTheButtonBack() {
        loggedIn(server.state.addUser("13900000418", "abc123"));
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        TextView getCode = edit.findViewById(R.id.get_code);
        String api = ConstUtils.apiUrl;
        ConstUtils.apiUrl = "http://127.0.0.1:1/api/app/user/api.php";
        try {
            getCode.performClick();
            waitForToast("网络不给力，请刷新");
        } finally {
            ConstUtils.apiUrl = api;
        }
        // After a failed code request, the button's label must be back to its initial text and the
        // button enabled again for a retry.
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void changeThePhone() {
        State.User user = server.state.addUser("13900000414", "abc123");
        loggedIn(user);
        EditPhoneNumberActivity edit = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        type(edit, R.id.phone_input, "13900000415");
        edit.findViewById(R.id.get_code).performClick();
        type(edit, R.id.code_input, smsCode("13900000415", "doGetChangePhoneCode"));
        edit.findViewById(R.id.submitPhone).performClick();
        Backend.waitFor("changed", edit::isFinishing);
        assertEquals("13900000415", user.phone);
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"));
    }

    @Test
    public void aCodeForAnEmptyPhoneIsRefusedAndTheButtonComesBack() {
        loggedIn(server.state.addUser("13900000417", "abc123"));
        EditPhoneNumberActivity edit = Robolectric.buildActivity(EditPhoneNumberActivity.class).setup().get();
        TextView getCode = edit.findViewById(R.id.get_code);
        // Without a phone number, the request is refused on the device and the button must not
        // stay in its countdown state.
        getCode.performClick();
        waitForToast("请输入手机号码");
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void logOut() {
        State.User user = server.state.addUser("13900000416", "abc123");
        logIn("13900000416", "abc123");
        waitForToast("登录成功!");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.logout_button).performClick();
        assertTrue(setting.isFinishing());
        // Logging out clears the token and IM id on the device, ends the IM session and closes the
        // settings screen.
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"));
        assertEquals("", SharedPreferencesUtils.getParam(app, "device_const_data_IMID", "x"));
        assertNull(JMessageClient.getMyInfo());
    }
}
