/*
 * Signs a user in with phone number and password against the app's HTTP API, then logs the
 * returned account into the JMessage IM service; it also starts WeChat authorization,
 * registration, password reset and the user agreement. A click on the login button shows a loading
 * dialog and enqueues an OkHttp form POST. The OkHttp callback parses the JSON reply and hands the
 * outcome to the handler as message 0 (error text to toast) or message 1 (success). On success the
 * handler writes the account fields to shared preferences and calls loginIm, which closes the
 * activity once the IM login succeeds. The callback, handler and loginIm share userInfoList, imId,
 * imSecret and isAgent, so these must be filled before message 1 is sent.
 */
package com.example.fanglala.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.UserContractView;
import com.example.fanglala.chat.database.UserEntry;
import com.example.fanglala.chat.utils.DialogCreator;
import com.example.fanglala.chat.utils.SharePreferenceManager;
import com.example.fanglala.Utils.ConstUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button loginButton;
    private EditText phoneEditText,passwordEditText;
    private RelativeLayout backLayout;
    private TextView registerText,agreementText,forgetPasswordText;
    /**
     * Filled by the login callback in a fixed order: phone, password, token, userName, isBindWx,
     * userId. The handler reads it by these indices, so adding or reordering entries shifts every
     * preference key it writes.
     */
    private List<String> userInfoList;
    private LinearLayout wechatLoginLayout;
    /**
     * IM credentials and agent flag from the login response, kept in fields because the handler
     * and loginIm read them later on the UI thread.
     */
    private String imId,imSecret,isAgent;
    /**
     * Created on each login-button click and closed by the handler on error or by loginIm; it is
     * null until the login button has been pressed once.
     */
    private Dialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // From Lollipop on, content is laid out under a transparent status bar; older versions
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        initViews();
    }

    /**
     * Registers this activity as the click listener of all six clickable views, so onClick
     * dispatches on the view id.
     */
    private void initViews(){
        phoneEditText = (EditText) findViewById(R.id.input_phone_number_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        loginButton = (Button) findViewById(R.id.login_btn);
        registerText = (TextView) findViewById(R.id.register_text);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        wechatLoginLayout = (LinearLayout) findViewById(R.id.wechat_login_layout);
        agreementText = (TextView) findViewById(R.id.agreement_text);
        forgetPasswordText = (TextView) findViewById(R.id.forget_password_text);
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        wechatLoginLayout.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.login_btn:
                loadingDialog = DialogCreator.createLoadingDialog(this, getString(R.string.login_loading));
                loadingDialog.show();
                // The request is built inside a Runnable posted with zero delay, so it runs on a
                // later pass of the main looper after the dialog is shown; the network call itself
                // does not block, because enqueue runs it asynchronously.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        //创建一个OkHttpClient对象
                        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                        // The push registration id comes from preferences with an empty default
                        // and is sent as jpushCode; when none is stored the field is sent empty.
                        String registrationID =  SharedPreferencesUtils.getParam(LoginActivity.this, "registerId","").toString();
                        String versionName = null;
                        try {
                            // versionName stays null if the package lookup throws.
                            versionName = LoginActivity.this.getApplicationContext().getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        //创建表单请求对象
                        FormBody formBody;
                        if(!registrationID.equals(""))
                            formBody = new FormBody.Builder().add("action","doLogin")
                                    .add("phoneNum",phoneEditText.getText().toString())
                                    .add("password",passwordEditText.getText().toString())
                                    .add("device","1")
                                    .add("jpushCode",registrationID)
                                    .add("appVersion",versionName)
                                    .build();
                        else
                            formBody = new FormBody.Builder().add("action","doLogin")
                                    .add("phoneNum",phoneEditText.getText().toString())
                                    .add("password",passwordEditText.getText().toString())
                                    .add("device","1")
                                    .add("jpushCode","")
                                    .add("appVersion",versionName)
                                    .build();
                        //创建一个请求对象
                        Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();

                        //发送请求获取响应
                        Call call = okHttpClient.newCall(request);

                        //回调方法响应，解析响应数据
                        okhttp3.Callback callback = new okhttp3.Callback(){
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Non-2xx responses and unparseable JSON are reported to the user
                                // the same way as network failures.
                                if (response.isSuccessful()){
                                    try {
                                        String jsonData = response.body().string();
                                        JSONObject jsonObject = new JSONObject(jsonData);
                                        // The server signals success with result "OK" and a nested
                                        // data object; a missing key in either throws
                                        // JSONException and lands in the catch below. "NK" carries
                                        // a server-written errorMsg shown as the toast. Any other
                                        // result value sends no message.
                                        if(jsonObject.getString("result").equals("OK")) {
                                            String data = jsonObject.getString("data");
                                            JSONObject dataJson = new JSONObject(data);
                                            userInfoList = new ArrayList<String>();
                                            userInfoList.add(phoneEditText.getText().toString());
                                            userInfoList.add(passwordEditText.getText().toString());
                                            userInfoList.add(dataJson.getString("token"));
                                            userInfoList.add(dataJson.getString("userName"));
                                            userInfoList.add(dataJson.getString("isBindWx"));
                                            userInfoList.add(dataJson.getString("userId"));
                                            imId = dataJson.getString("IMId");
                                            imSecret = dataJson.getString("IMSecret");
                                            // isHouseAgent is read with get().toString(), so a
                                            // number or boolean in that field is stored as its
                                            // text form.
                                            isAgent = dataJson.get("isHouseAgent").toString();
                                            // Message 1 is sent only after every shared field
                                            // above is set, because the handler reads them all.
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            handler.sendMessage(msg);
                                        }else if(jsonObject.getString("result").equals("NK")){
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            handler.sendMessage(msg);
                                        }

                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }
                            }};
                        call.enqueue(callback);
                    }}, 0);
                break;
            case R.id.register_text:
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
                startActivity(intent);
                break;
            case R.id.back_layout:
                finish();
                break;
            case R.id.wechat_login_layout:
                // Sends a WeChat authorization request asking for the user-info scope; the state
                // string travels with the request and comes back with WeChat's reply.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "mlsbc_wx_login";
                wxapi.sendReq(req);
                // The activity closes right after sending the request, without waiting for
                // WeChat's answer.
                finish();
                break;
            case R.id.agreement_text:
                new UserContractView(LoginActivity.this).show();
                break;
            case R.id.forget_password_text:
                Intent forgetIntent = new Intent(LoginActivity.this, FrogetPasswordActivity.class);
                startActivity(forgetIntent);
                break;
        }
    }

    /**
     * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
     * there and can show toasts for messages sent from the OkHttp callback thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0:
                    // hide keeps the dialog object; the next login click replaces it with a new
                    // one.
                    loadingDialog.hide();
                    Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Each preference key is paired with a fixed index of userInfoList: 0 is the
                    // phone number, 2 the token, 3 the user name, 4 isBindWx and 5 the user id.
                    SharedPreferencesUtils.setParam(LoginActivity.this, "device_const_data_account",userInfoList.get(0));
                    // The password itself is not kept on the device; nothing reads it back.
                    SharedPreferencesUtils.setParam(LoginActivity.this,"device_const_data_password","");
                    SharedPreferencesUtils.setParam(LoginActivity.this,"token",userInfoList.get(2));
                    SharedPreferencesUtils.setParam(LoginActivity.this,"device_const_data_username",userInfoList.get(3));
                    SharedPreferencesUtils.setParam(LoginActivity.this,"device_const_data_isBindWx",userInfoList.get(4));
                    SharedPreferencesUtils.setParam(LoginActivity.this,"device_const_data_userid",userInfoList.get(5));
                    SharedPreferencesUtils.setParam(LoginActivity.this,"device_const_data_IMID",imId);
                    SharedPreferencesUtils.setParam(LoginActivity.this,"device_const_data_IMSecret",imSecret);
                    SharedPreferencesUtils.setParam(LoginActivity.this,"isAgent",isAgent);
                    // The IM login starts only after all account data has been saved, so the IM
                    // step can fail without losing the API login.
                    loginIm();
                    break;
            }

        }
    };

    private void loginIm() {
        // A responseCode of 0 means success. Any other code keeps the user on this screen, with
        // the SDK's message appended to the failure toast.
        JMessageClient.login(imId, imSecret, new BasicCallback() {
            @Override
            public void gotResult(final int responseCode, String responseMessage) {
                if (responseCode == 0) {
                    loadingDialog.dismiss();
                    // The IM secret is cached as the IM password.
                    SharePreferenceManager.setCachedPsw(imSecret);
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    File avatarFile = myInfo.getAvatarFile();
                    if (avatarFile != null) {
                        SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                    } else {
                        // Storing null clears any avatar path cached from an earlier account.
                        SharePreferenceManager.setCachedAvatarPath(null);
                    }
                    String username = myInfo.getUserName();
                    String appKey = myInfo.getAppKey();
                    // A local UserEntry is saved only when none exists for this username and
                    // appKey, so repeated logins don't create duplicate rows.
                    UserEntry user = UserEntry.getUser(username, appKey);
                    if (null == user) {
                        UserEntry entry = new UserEntry(username, appKey);
                        entry.save();
                    }
                    Toast.makeText(LoginActivity.this,"登录成功!", Toast.LENGTH_SHORT).show();

                    // Closing the activity returns the user to the previous screen, now logged in
                    // to both services.
                    finish();
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(LoginActivity.this,"登陆失败" + responseMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
