/*
 * Shows a screen where an agent edits a single store name and posts it to the server. onCreate
 * lays out the views, fills the text box from the "store" intent extra and wires the back and
 * submit buttons. Submit sends the current text and the saved token as a form post, which OkHttp
 * runs on its own threads. The network callbacks never touch views directly: they pass a Message
 * to the handler field, which runs on the main thread, shows the text as a toast and closes the
 * screen on success (what 1).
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAgentStoreActivity extends AppCompatActivity {
    private RelativeLayout backButton;
    private RelativeLayout submitButton;
    private EditText storeEditText;
    /**
     * Created without a Looper argument while the activity is being built on the main thread, so
     * handleMessage runs on that thread; this is what lets the OkHttp callbacks show toasts and
     * finish the activity. what 0 carries an error text and what 1 the server's success text.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage( Message msg) {
            SharedPreferencesUtils.getParam(EditAgentStoreActivity.this,"token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditAgentStoreActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text clears the saved token, so later requests send
                    // an empty token; any other error just shows the toast and keeps the screen
                    // open.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditAgentStoreActivity.this,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditAgentStoreActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The screen closes only on success, so after an error the edited text stays
                    // in place for another try.
                    EditAgentStoreActivity.this.finish();
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_agent_store_layout);
        // The fullscreen-layout flags and the transparent status bar need API 21; older versions
        // keep the default window.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar() is used without a null check, so the theme must supply an action
        // bar; it is hidden because the layout has its own back and submit buttons.
        getSupportActionBar().hide();
        // Order matters: initData and setListeners use the views that initViews looks up.
        initViews();
        initData();
        setListeners();
    }

    private void initViews(){
        backButton=(RelativeLayout)findViewById(R.id.edit_store_back_page_button);
        submitButton=(RelativeLayout)findViewById(R.id.edit_store_submit_button);
        storeEditText=(EditText)findViewById(R.id.edit_store_name_edit);
    }
    private void initData(){
        Intent intent=getIntent();
        // A missing "store" extra gives null, and setText(null) shows an empty box.
        String store=intent.getStringExtra("store");
        storeEditText.setText(store);
    }
    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditAgentStoreActivity.this.finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStore();
            }
        });
    }

    private void submitStore(){
        // A zero delay posts the Runnable to the main thread's queue, so it runs after this click
        // returns; it only builds and enqueues the request, and enqueue does the network work on
        // OkHttp's threads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token= SharedPreferencesUtils.getParam(EditAgentStoreActivity.this,"token","").toString();
                // A new client is built for each submit, with a three-second connect timeout; a
                // failed or timed-out connect ends in onFailure.
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                // The box is read when the Runnable runs and sent as typed, with no check, so an
                // empty box posts an empty agentStore.
                FormBody requestBody = new FormBody.Builder().add("action","doModifyAgentStore").add("token",token).add("agentStore",storeEditText.getText().toString()).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                Call call=client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any IOException, including the connect timeout, becomes a generic
                        // network toast and leaves the screen open.
                        Message msg = Message.obtain();
                        msg.what=0;
                        msg.obj="网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status, a result other than OK or NK, or unparseable JSON
                        // sends no message, so the user sees no toast and the screen stays open.
                        if(response.isSuccessful()) {
                            try {
                                String responseString=response.body().string();
                                JSONObject json=new JSONObject (responseString);
                                if(json.getString("result").equals("OK")){
                                    // data becomes the success toast text; get plus toString turns
                                    // any JSON value into text, and a missing data key throws
                                    // JSONException.
                                    String tokenString=json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what=1;
                                    msg.obj=tokenString;
                                    handler.sendMessage(msg);
                                }
                                else if(json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what=0;
                                    // errorMsg is passed on unchanged so the handler can match the
                                    // token-rejection text.
                                    msg.obj=json.getString("errorMsg");
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);
    }
}
