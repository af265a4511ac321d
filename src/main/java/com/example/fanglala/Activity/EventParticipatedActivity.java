/*
 * Lists the activities the user has joined. onCreate posts a doGetMyJoinActivity request, and the
 * OkHttp callback, running off the main thread, forwards the reply or an error text to
 * messageHandler, which updates the screen on the main thread. items is created once in loadData
 * and shared with the adapter; the handler refills it in place, calls notifyDataSetChanged, and
 * switches between the list and an empty-state layout depending on whether anything came back.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.EventParticipatedAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParticipatedActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private ListView listView;
    private EventParticipatedAdapter adapter;
    /**
     * The adapter's backing list; each entry is one joined activity as JSON text.
     */
    private ArrayList<String> items;
    private LinearLayout emptyLayout;

    /**
     * Created on the main thread at field initialisation, so messages from the network thread are
     * handled where views may be changed.
     */
    private Handler messageHandler = new Handler()           //处理子线程命令
    {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0: server error or network failure; the invalid-or-expired-token message
                // also sets the stored token to an empty string.
                case 0: {
                    Toast.makeText(EventParticipatedActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(EventParticipatedActivity.this, "token", "");   //清除token
                    }
                    break;
                }
                // Code 1: msg.obj is the whole OK response object; its toString is parsed again
                // and its "data" entry read.
                case 1: {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        // "data" must be a JSON array here.
                        JSONArray data = (JSONArray) json.get("data");
                        // Clearing first means a repeated response replaces the list instead of
                        // appending to it.
                        items.clear();
                        if (data.length() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            for (int i = 0; i < data.length(); i++) {
                                items.add(data.get(i).toString());
                            }
                            adapter.notifyDataSetChanged();
                        }else{
                            listView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_participated);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        initViews();
        loadData();
        initListeners();

    }

    void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.my_event_back_layout);
        listView = (ListView) findViewById(R.id.my_participated_event_list);
        emptyLayout=(LinearLayout)findViewById(R.id.empty_join_event_layout);
    }

    void loadData() {
        // The list and adapter are set up before the request is queued, so the handler always has
        // a list to fill.
        items = new ArrayList<>();
        adapter = new EventParticipatedAdapter(this, items);
        listView.setAdapter(adapter);
        // The zero delay defers the request to a later main-looper pass, after onCreate has
        // returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //execute the task
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                        .build();//初始化OKhttp的实例对象
                String token = SharedPreferencesUtils.getParam(EventParticipatedActivity.this, "token", "").toString();

                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetMyJoinActivity")
                        .add("token", token)
                        .build();
                final Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response or a result other than OK or NK sends nothing, so
                        // neither the list nor the empty layout changes visibility.
                        if (response.isSuccessful()) {
                            try {
                                String responses = response.body().string();
                                JSONObject json = new JSONObject(responses);
                                System.out.println(json);
                                if (json.getString("result").equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // The whole JSONObject is sent here, unlike the order screen,
                                    // which passes only the "data" string.
                                    msg.obj = json;
                                    messageHandler.sendMessage(msg);
                                } else if (json.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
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

    void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Loading happens only from onCreate, so returning to this screen shows the list as it was
     * loaded when the screen was created.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
