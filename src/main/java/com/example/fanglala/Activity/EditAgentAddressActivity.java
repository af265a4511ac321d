/*
 * Lets an agent edit an address and save it to the server. The address passed in the "address"
 * extra fills the text field. The save button posts a doModifyAddress request with the stored
 * token and the current field text. The asynchronous reply reaches messageHandler on the main
 * thread: code 0 shows an error toast, and code 1 shows the server's "data" text and closes the
 * screen.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAgentAddressActivity extends AppCompatActivity {
    private RelativeLayout backLayout,saveLayout;
    private EditText addressEdit;

    /**
     * Runs on the main thread, which the OkHttp callbacks are not on, so toasts and finish are
     * called only from here.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            SharedPreferencesUtils.getParam(EditAgentAddressActivity.this, "token", "").toString();
            switch(msg.what){
                case 0:
                    Toast.makeText(EditAgentAddressActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the error text equals the token-expiry message, the stored token is
                    // cleared so it is not reused.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditAgentAddressActivity.this, "token","");
                    }
                    break;
                case 1:
                    // The toast text is whatever the server put in "data", and finish only runs
                    // after a successful save.
                    Toast.makeText(EditAgentAddressActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_agent_address);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        initViews();
        loadAddress();
        initListeners();
    }

    private void initViews(){
        backLayout = (RelativeLayout)findViewById(R.id.editAddr_back);
        saveLayout = (RelativeLayout)findViewById(R.id.editAddr_save);
        addressEdit = (EditText) findViewById(R.id.edit_address);
    }

    private void loadAddress(){
        Intent intent = getIntent();
        // A missing extra gives null, and the field then starts empty.
        String agentName = intent.getStringExtra("address");
        addressEdit.setText(agentName);
    }

    private void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAddress();
            }
        });
    }

    /**
     * The field text is read inside the runnable, which runs on the main thread, so the value sent
     * is the text at the moment the request is built.
     */
    private void submitAddress(){
        new Handler().postDelayed(new Runnable(){
            public void run() {
                String token = SharedPreferencesUtils.getParam(EditAgentAddressActivity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // The address is sent exactly as typed, including empty text, because no check is
                // made before the request.
                FormBody body = new FormBody.Builder().add("action", "doModifyAddress").add("token", token).add("address", addressEdit.getText().toString()).build();
                okhttp3.Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                okhttp3.Call call = client.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // Non-2xx responses and results other than "OK" or "NK" send no message,
                        // so the screen stays open with no toast.
                        if(response.isSuccessful()){
                            try {
                                String str = response.body().string();
                                JSONObject result = new JSONObject(str);
                                if(result.getString("result").equals("OK")){
                                    // get(...).toString() gives text even when "data" is not a
                                    // JSON string; that text becomes the toast in handler case 1.
                                    String data = result.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);

                                } else if(result.getString("result").equals("NK")) {
                                    //不成功
                                    Message msg1 = Message.obtain();
                                    msg1.what = 0;
                                    msg1.obj = result.getString("errorMsg");
                                    messageHandler.sendMessage(msg1);
                                }
                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }},0);
    }

}
