/*
 * Edits the agent's free-text description. The "desc" intent extra pre-fills an EditText, and the
 * save button posts whatever is typed as newDesc, with action doChangeUserDesc and the stored
 * token, to ConstUtils.apiUrl. The OkHttp callbacks run off the main thread and report through the
 * handler field. There, what 0 toasts an error and stays on screen, and what 1 toasts the server's
 * data text and closes the screen.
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAgentDescActivity extends AppCompatActivity {

    private RelativeLayout saveLayout;
    private RelativeLayout backLayout;
    /**
     * Its current text is read only when the save runnable executes, so edits made before tapping
     * save are what get sent.
     */
    private EditText descEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_agent_desc);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The three init calls depend on each other in this order: the views must be looked up
        // before the data and listeners use them.
        getSupportActionBar().hide();

        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        saveLayout = (RelativeLayout) findViewById(R.id.save_layout);
        descEdit = (EditText) findViewById(R.id.description_edit);
    }

    private void initData() {
        Intent intent = getIntent();
        String desc = intent.getStringExtra("desc");
        // The literal string "null" is shown as an empty box instead of the four letters; the
        // comparison is written with the constant first, so a missing extra (null) does not throw
        // and falls to the else branch.
        if("null".equals(desc)) {
            descEdit.setText("");
        } else {
            descEdit.setText(desc);
        }
    }

    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDesc();
            }
        });
    }

    /**
     * The zero-delay post keeps the runnable on the main thread, which is needed for reading
     * descEdit; only the HTTP call leaves it.
     */
    private void submitDesc() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(EditAgentDescActivity.this, "token","").toString();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                RequestBody formBody = new FormBody.Builder()
                        .add("action", "doChangeUserDesc")
                        .add("token",token)
                        .add("newDesc",descEdit.getText().toString())
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx responses post nothing, and a JSON parse error is only printed,
                        // so in those cases the screen gets no toast.
                        if (response.isSuccessful()) {
                            try {
                                String responseBodyStr = response.body().string();
                                JSONObject response_json = new JSONObject(responseBodyStr);
                                if(response_json.getString("result").equals("OK")) {
                                    // Despite the local name, this is the server's data value on
                                    // success; it becomes the toast shown just before finish().
                                    String errorMsg = response_json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what=1;
                                    msg.obj=errorMsg;
                                    handler.sendMessage(msg);
                                } else if(response_json.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what=0;
                                    msg.obj = response_json.getString("errorMsg");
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
        }, 0);

    }

    /**
     * Initialized with the instance, so it is non-null by the time either OkHttp callback sends to
     * it; handleMessage runs on the main thread, where Toast and finish() are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(EditAgentDescActivity.this, "token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditAgentDescActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // clear the stored token when the server rejects it
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(EditAgentDescActivity.this, "token","");
                    }
                    break;
                // A successful save closes this screen right after the toast.
                case 1:
                    Toast.makeText(EditAgentDescActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
}
