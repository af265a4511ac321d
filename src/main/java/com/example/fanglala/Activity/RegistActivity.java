/*
 * Registers a phone number in two server steps: first doGetRigsterCode sends an SMS code, then
 * doRegister submits the phone, code and password. Both go through post, which runs the request on
 * OkHttp's thread and reports to messageHandler with a code: 1 for code sent, 2 for registered, 0
 * for any failure. The handler shows every message as a toast and then acts on the code. The
 * get-code button is disabled while its request runs and is enabled again only by a failure.
 */
package com.example.fanglala.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registration with a phone number, the SMS code of doGetRigsterCode and a password (the parts of
 * BindPhoneActivity that need no WeChat login); on success back to LoginActivity.
 */
public class RegistActivity extends AppCompatActivity {
    private EditText phoneEdit, codeEdit, passwordEdit;
    private Button getCodeButton;

    /**
     * Created without a looper argument while the activity is built, so it runs on the main
     * thread; each message's obj is the toast text.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(RegistActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            if (msg.what == 1) {
                // The button stays disabled after a code is sent, so a second code cannot be
                // requested from this screen.
                getCodeButton.setText("已发送");
            } else if (msg.what == 2) {
                // Registration is done, and closing returns to the screen that opened this one.
                finish();
            } else {
                // Every failure re-enables the get-code button, a failed registration included.
                getCodeButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        getSupportActionBar().hide();
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        codeEdit = (EditText) findViewById(R.id.edit_code);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        getCodeButton = (Button) findViewById(R.id.button_getcode);
        ((RelativeLayout) findViewById(R.id.layout_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked here; the number's format is left to the server.
                if (phoneEdit.getText().toString().equals("")) {
                    Toast.makeText(RegistActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled before sending, so repeated taps cannot start several code requests.
                getCodeButton.setEnabled(false);
                post(new FormBody.Builder().add("action", "doGetRigsterCode")
                        .add("phoneNum", phoneEdit.getText().toString()).build(), 1, "验证码已发送");
            }
        });
        ((Button) findViewById(R.id.button_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneEdit.getText().toString().equals("")) {
                    Toast.makeText(RegistActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else if (codeEdit.getText().length() != 4) {
                    Toast.makeText(RegistActivity.this, "验证码输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                } else if (passwordEdit.getText().length() < 6 || passwordEdit.getText().length() > 16) {
                    Toast.makeText(RegistActivity.this, "密码需要由6-16位数字,字母或符号组成", Toast.LENGTH_SHORT).show();
                } else {
                    // Fixed fields: every account made here is sent with device 1 and isHouseAgent
                    // 0.
                    post(new FormBody.Builder().add("action", "doRegister")
                            .add("phoneNum", phoneEdit.getText().toString())
                            .add("code", codeEdit.getText().toString())
                            .add("password", passwordEdit.getText().toString())
                            .add("device", "1")
                            .add("isHouseAgent", "0")
                            .build(), 2, "注册成功,请登录");
                }
            }
        });
    }

    /** Posts the form; an OK answer sends message what with the text, an NK one its errorMsg. */
    private void post(FormBody body, final int what, final String okText) {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
        client.newCall(new Request.Builder().post(body).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                messageHandler.sendMessage(messageHandler.obtainMessage(0, "网络不给力，请刷新"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    if (result.getString("result").equals("OK")) {
                        // The success toast uses the caller's text, not anything from the server.
                        messageHandler.sendMessage(messageHandler.obtainMessage(what, okText));
                    } else {
                        messageHandler.sendMessage(messageHandler.obtainMessage(0, result.getString("errorMsg")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike the network-failure path, a parse error gets its own message here,
                    // which also re-enables the get-code button.
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, "网络不给力，请刷新"));
                }
            }
        });
    }
}
