/*
 * Edits the agent's personal manifesto. The "manifesto" intent extra fills an EditText, and the
 * save button posts its text, with action doChangeUserPersonalManifesto and the stored token, to
 * ConstUtils.apiUrl. The HTTP callbacks run on OkHttp's thread and only post Messages. The handler
 * field handles them on the main thread, showing an error toast for what 0 and, for what 1, a
 * toast followed by finish().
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

public class EditAgentManifestoActivity extends AppCompatActivity {

    private RelativeLayout saveLayout;
    private RelativeLayout backLayout;
    /**
     * Read only when the save runnable runs, so the text at that moment is what gets sent.
     */
    private EditText manifestoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_agent_manifesto);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The action bar is hidden; the layout supplies its own back and save controls.
        getSupportActionBar().hide();

        initViews();
        initData();
        // initViews runs first because the other two use the fields it assigns.
        initListeners();
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        saveLayout = (RelativeLayout) findViewById(R.id.save_layout);
        manifestoEdit = (EditText) findViewById(R.id.manifesto_edit);
    }

    private void initData() {
        Intent intent = getIntent();
        // The literal text "null" is replaced by an empty field; comparing with the constant on
        // the left keeps a missing extra from throwing.
        String desc = intent.getStringExtra("manifesto");
        if("null".equals(desc)) {
            manifestoEdit.setText("");
        } else {
            manifestoEdit.setText(desc);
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
                submitManifesto();
            }
        });
    }

    /**
     * Posting with zero delay keeps this runnable on the UI thread, so reading manifestoEdit is
     * allowed; enqueue moves the request to a worker thread.
     */
    private void submitManifesto() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(EditAgentManifestoActivity.this, "token","").toString();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                RequestBody formBody = new FormBody.Builder()
                        .add("action", "doChangeUserPersonalManifesto")
                        .add("token",token)
                        .add("newPersonalManifesto",manifestoEdit.getText().toString())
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
                        // A non-2xx status skips parsing and posts no message.
                        if (response.isSuccessful()) {
                            try {
                                String responseBodyStr = response.body().string();
                                JSONObject response_json = new JSONObject(responseBodyStr);
                                // OK and NK are the only result values acted on. A missing key or
                                // an unparsable body throws JSONException, which is printed and
                                // shows the user nothing.
                                if(response_json.getString("result").equals("OK")) {
                                    // Holds the server's data value on success, stringified
                                    // whatever its type; it is the toast text shown before the
                                    // screen closes.
                                    String errorMsg = response_json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what=1;
                                    msg.obj=errorMsg;
                                    handler.sendMessage(msg);
                                } else if(response_json.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what=0;
                                    // The errorMsg text is passed through unchanged, so the
                                    // handler's string comparison for the rejected-token case
                                    // still matches it.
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
     * Built when the activity object is constructed, so it is already set when a callback sends;
     * messages are processed on the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(EditAgentManifestoActivity.this, "token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditAgentManifestoActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // clear the stored token when the server rejects it
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(EditAgentManifestoActivity.this, "token","");
                    }
                    break;
                // what 1 is sent only for an OK result, so the screen closes only after a
                // successful save.
                case 1:
                    Toast.makeText(EditAgentManifestoActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
}
