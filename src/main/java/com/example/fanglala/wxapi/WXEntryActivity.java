/*
 * Handles WeChat SDK callbacks for the app and turns a WeChat authorization result into a request
 * to the app's backend. onCreate and onNewIntent pass each incoming intent to the IWXAPI, which
 * calls back onResp. For a successful SendAuth response, the code is stored in wxCode and sent
 * over OkHttp as either a login request or a bind request, chosen by the shared flag
 * ConstUtils.wxAuthMode. OkHttp callbacks run off the main thread, so every outcome becomes a
 * Message for messageHandler, whose what value picks the handling: 0 or 1 show a toast and close,
 * 2 processes a login reply and 3 a bind reply. A successful login saves the session fields in
 * SharedPreferences and then signs in to JMessage with the returned IM credentials.
 */
package com.example.fanglala.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.example.fanglala.Activity.BindPhoneActivity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.chat.database.UserEntry;
import com.example.fanglala.chat.utils.SharePreferenceManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    /**
     * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
     * first.
     */
    private IWXAPI api;
    /**
     * The last authorization code received; it is sent as wxLoginCode and is also passed to
     * BindPhoneActivity as the "password" extra.
     */
    private String wxCode;
    /**
     * Set only in message case 2 just before loginJMessage reads it, together with imSecret.
     */
    private String imId;
    private String imSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxentry);
        // handleIntent parses the SDK data in the intent and calls onReq or onResp on this
        // activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this redelivered intent
        // rather than the one that first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);

    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat only show a toast, and the activity stays open.
        Toast.makeText(getApplicationContext(), "onReq", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onResp(BaseResp resp) {
        // ERR_OK continues below, a user cancel shows a toast and closes, and every other error
        // code closes without a message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only an authorization response carries a code; any other successful response
                // type shows a toast and closes at once.
                if (resp instanceof SendAuth.Resp) {
                    wxCode = ((SendAuth.Resp) resp).code;
                    // 0: log in with WeChat, 1: bind WeChat to the logged-in account
                    if (ConstUtils.wxAuthMode == 0) {
                        // A zero delay still queues the runnable on the current looper, so it runs
                        // after onResp returns; the request itself is then sent asynchronously by
                        // enqueue.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A new client is built for each request with a 3 second connect
                                // timeout; other timeouts keep OkHttp's defaults.
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3L, TimeUnit.SECONDS)
                                        .build();

                                // The stored registerId, or an empty string if none is saved, is
                                // sent as jpushCode.
                                String regId = SharedPreferencesUtils.getParam(WXEntryActivity.this, "registerId", "").toString();
                                PackageInfo packInfo = null;
                                try {
                                    PackageManager packageManager = getApplicationContext().getPackageManager();
                                    packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // packInfo is still null here if the lookup above threw.
                                String version = packInfo.versionName;
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doUserLoginWithWx")
                                        .add("device", "1")
                                        .add("jpushCode", regId)
                                        .add("appVersion", version)
                                        .add("wxLoginCode", wxCode)
                                        .build();
                                client.newCall(new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build()).enqueue(new Callback() {

                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                        // Transport failures, such as a connect timeout, become
                                        // message 0, which shows the fixed network text and closes
                                        // the activity.
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(message);

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only 2xx responses are read. Any other status closes the
                                        // response and shows the network message.
                                        if (response.isSuccessful()) {
                                            // string() reads the whole body and closes it, so this
                                            // branch needs no explicit close.
                                            String responseString = response.body().string();
                                            JSONObject responseObject = null;
                                            try {
                                                responseObject = new JSONObject(responseString);
                                                // Only "OK" and "NK" are handled. Any other result
                                                // value, or a JSON parse failure, sends no
                                                // message and leaves the activity open.
                                                if (responseObject.getString("result").equals("OK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 2;
                                                    // The data object is turned back into text so that
                                                    // case 2 can parse it again on the main thread.
                                                    message.obj = responseObject.get("data").toString();
                                                    messageHandler.sendMessage(message);

                                                } else if (responseObject.getString("result").equals("NK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    // The server's errorMsg text becomes the toast shown
                                                    // before the activity closes.
                                                    message.obj = responseObject.getString("errorMsg").toString();
                                                    messageHandler.sendMessage(message);

                                                }
                                            } catch (JSONException e) {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Closing the unread response releases its connection
                                            // before the failure message is posted.
                                            response.close();
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            messageHandler.sendMessage(message);
                                        }

                                    }
                                });
                            }
                        }, 0);

                    } else if (ConstUtils.wxAuthMode == 1) {
                        // Bind mode identifies the current account by the stored token; an empty
                        // string is sent if no token is saved.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3L, TimeUnit.SECONDS)
                                        .build();

                                String token = SharedPreferencesUtils.getParam(WXEntryActivity.this, "token", "").toString();
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doBindWx")
                                        .add("token", token)
                                        .add("wxLoginCode", wxCode)
                                        .build();
                                client.newCall(new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build()).enqueue(new Callback() {

                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(message);

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Same handling as the login branch, except that an OK
                                        // result maps to message 3 instead of 2.
                                        if (response.isSuccessful()) {
                                            String responseString = response.body().string();
                                            JSONObject responseObject = null;
                                            try {
                                                responseObject = new JSONObject(responseString);
                                                // The parsed reply is printed before the result
                                                // field is checked.
                                                System.out.println(responseObject);
                                                if (responseObject.getString("result").equals("OK")) {
                                                    Message message = Message.obtain();
                                                    // For a bind, the data value is used directly as the
                                                    // toast text rather than parsed.
                                                    message.what = 3;
                                                    message.obj = responseObject.get("data").toString();
                                                    messageHandler.sendMessage(message);

                                                } else if (responseObject.getString("result").equals("NK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    message.obj = responseObject.getString("errorMsg").toString();
                                                    messageHandler.sendMessage(message);

                                                }
                                            } catch (JSONException e) {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        } else {
                                            response.close();
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            messageHandler.sendMessage(message);
                                        }

                                    }
                                });
                            }
                        }, 0);
                        // The flag returns to login mode once the bind runnable is scheduled, so
                        // the next authorization logs in unless a caller sets mode 1 again; the
                        // login branch leaves the flag unchanged.
                        ConstUtils.wxAuthMode = 0;

                    }


                } else {
                    Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            // A cancelled authorization shows a toast and closes without sending any request.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "用户取消", Toast.LENGTH_SHORT).show();
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Signs in to JMessage with the imId and imSecret fields, so both must be assigned first, as
     * case 2 does. On result code 0 it caches the password and avatar path and records the user
     * locally, then closes with a success toast. A non-zero code shows the SDK's message appended
     * to the failure text, and the activity is not closed from here.
     */
    private void loginJMessage() {
        JMessageClient.login(imId, imSecret, new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                if (i == 0) {
                    SharePreferenceManager.setCachedPsw(imSecret);
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    // A user with no avatar file has the cached path set to null instead of
                    // keeping an older value.
                    File avatarFile = myInfo.getAvatarFile();
                    if (avatarFile != null) {
                        SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                    } else {
                        SharePreferenceManager.setCachedAvatarPath(null);
                    }
                    String username = myInfo.getUserName();
                    String appKey = myInfo.getAppKey();

                    // The lookup by username and app key keeps repeated logins from saving
                    // duplicate local entries.
                    if (UserEntry.getUser(username, appKey) == null) {
                        UserEntry entry = new UserEntry(username, appKey);
                        entry.save();
                    }
                    Toast.makeText(WXEntryActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(WXEntryActivity.this, "登陆失败" + s, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the toasts and activity starts below run there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(WXEntryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                // Handled the same way as case 0: the message text is shown and the activity
                // closes.
                case 1:
                    Toast.makeText(WXEntryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    try {
                        // msg.obj holds the data object's JSON text from the login reply; a
                        // missing key or bad JSON throws and skips the rest of this block.
                        JSONObject resp = new JSONObject(msg.obj.toString());
                        String isBindPhone = resp.get("isBindPhone").toString();
                        // The check compares text, so both a numeric 0 and a string "0" in the
                        // reply lead to phone binding.
                        if (isBindPhone.equals("0")) {
                            Toast.makeText(WXEntryActivity.this, "您尚未绑定手机号码，请绑定后使用", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(WXEntryActivity.this, BindPhoneActivity.class);
                            // String.valueOf keeps the reply's userName and userId as text,
                            // whatever JSON type they arrive as.
                            String mobile = String.valueOf(resp.get("userName"));
                            String userid = String.valueOf(resp.get("userId"));
                            intent.putExtra("userName", mobile);
                            intent.putExtra("password", wxCode);
                            intent.putExtra("userId", userid);
                            startActivity(intent);

                        } else {
                            // The session fields are written one at a time, so a missing key part
                            // way through leaves the earlier ones saved and skips loginJMessage.
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "token", resp.get("token").toString());
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "device_const_data_username", resp.get("userName").toString());
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "device_const_data_userid", resp.get("userId").toString());
                            // getString throws if IMId or IMSecret is absent, which ends this
                            // branch before the IM credentials are saved.
                            imId = resp.getString("IMId");
                            imSecret = resp.getString("IMSecret");
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "device_const_data_IMID", imId);
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "device_const_data_IMSecret", imSecret);
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "isAgent", resp.get("isHouseAgent").toString());
                            // Marks the account as bound to WeChat, as case 3 also does after a
                            // bind.
                            SharedPreferencesUtils.setParam(WXEntryActivity.this, "device_const_data_isBindWx", "1");
                            loginJMessage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    // Reached on both branches and after a JSON failure. On the login path,
                    // loginJMessage's callback runs later and also calls finish when it succeeds.
                    finish();
                    break;
                case 3:
                    Toast.makeText(WXEntryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    // A successful bind records the same bound flag that a login sets, then
                    // closes.
                    SharedPreferencesUtils.setParam(WXEntryActivity.this, "device_const_data_isBindWx", "1");
                    finish();
                    break;
            }
        }
    };


}
