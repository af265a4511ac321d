/*
 * Shows one notification's content and planned send time, fetched from the server by the msgId
 * that the caller puts in the intent. onCreate binds the views, then loadData posts a
 * "doGetMessageDetail" request through OkHttp. The OkHttp callback runs off the main thread and
 * hands either an error text (code 0) or the JSON text of the message (code 1) to a main-thread
 * Handler, which alone updates the two TextViews. The back button just finishes the activity.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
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

public class NotificationDetailActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    /**
     * titleView receives the message's "msgContent" and timeView its "planSendTime".
     */
    private TextView titleView, timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationdetail);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        initView();
        loadData();
        initListeners();
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.notificationDetail_txtContent);
        timeView = (TextView) findViewById(R.id.notificationDetail_txtTime);
        //返回按钮
        backLayout = (RelativeLayout) findViewById(R.id.notificationDetail_back);

    }

    private void loadData() {
        // Read once and declared final so the posted runnable can capture it.
        final String msgId = getIntent().getStringExtra("msgId");
        // Posting with zero delay to a main-looper Handler runs the runnable after onCreate
        // returns; the request inside is only enqueued, so the main thread never blocks on the
        // network.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                        .build();

                // Only the action and msgId are sent; no token or device id is added here.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetMessageDetail")
                        .add("msgId", msgId)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A status outside 200 to 299, a missing "result", or a result other than
                        // "OK" or "NK" sends no message, so the screen keeps its layout's text.
                        if (response.isSuccessful()) { //请求成功
                            try {
                                String data = response.body().string();
                                final JSONObject jsonObject = new JSONObject(data);
                                System.out.println(jsonObject);

                                //正常请求
                                if (jsonObject.getString("result").equals("OK")) {
                                    //设置消息
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // org.json's getString turns a nested object into its JSON
                                    // text, so the handler gets a string it can parse again.
                                    msg.obj = jsonObject.getString("data").toString();
                                    handler.sendMessage(msg);

                                } else if (jsonObject.getString("result").equals("NK")) {//非正常请求
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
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

    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Bound to the main looper, so the text views are set on the UI thread; code 0 shows a toast
     * and code 1 fills both fields.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(NotificationDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        JSONObject jsonobject = new JSONObject(msg.obj.toString());
                        System.out.println(jsonobject);
                        System.out.println(jsonobject.get("msgContent").toString());
                        // get throws JSONException if the key is absent; it is caught below, and
                        // timeView is then left unset too.
                        titleView.setText(jsonobject.get("msgContent").toString());
                        timeView.setText(jsonobject.get("planSendTime").toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

    };
}
