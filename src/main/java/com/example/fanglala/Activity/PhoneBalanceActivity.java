/*
 * Shows the user's phone balance and a list of balance events loaded from the server. onCreate
 * sets up the window, binds the views, attaches MyChatHistoryAdapter to eventList and wires the
 * back button. onResume then calls fetchBalanceEvents, so the data reloads each time the screen
 * comes to the front. That method posts the token to ConstUtils.apiUrl, and its OkHttp callback,
 * off the main thread, sends handler a Message. handleMessage then refills eventList and the
 * balance text, shows the empty view, or shows an error toast. eventList is changed in place and
 * the adapter notified, so the adapter always works on the list created in initAdapter.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyChatHistoryAdapter;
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

public class PhoneBalanceActivity extends AppCompatActivity{
    private RelativeLayout backButton;
    private LinearLayout emptyView;
    private TextView balanceText;
    private ListView listView;
    private MyChatHistoryAdapter chatHistoryAdapter;
    private ArrayList<String> eventList;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_balance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initViews must come before initAdapter, which sets the adapter on listView.
        initViews();


        initAdapter();

        setupBackClick();
    }

    void initViews(){
        backButton = findViewById(R.id.phone_balance_back);
        balanceText = findViewById(R.id.phone_balance_text);
        emptyView = findViewById(R.id.phone_balance_empty_view);
        listView = findViewById(R.id.phone_balance_list);
    }

    /**
     * handler clears and refills this same list instead of assigning a new one, then calls
     * notifyDataSetChanged, so the list passed here stays the adapter's data.
     */
    void initAdapter(){
        eventList = new ArrayList<>();
        chatHistoryAdapter = new MyChatHistoryAdapter(PhoneBalanceActivity.this,eventList);
        listView.setAdapter(chatHistoryAdapter);
    }


    void setupBackClick(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * onResume also runs right after onCreate on first start, so the first load happens here,
     * after eventList and the adapter exist. Returning from a screen opened on top loads the data
     * again.
     */
    protected void onResume() {
        super.onResume();
        fetchBalanceEvents();
    }

    private void fetchBalanceEvents(){
        // A zero delay only defers the work to a later pass of the main looper; the network call
        // is asynchronous through enqueue.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // When no token is stored, the default "" is sent as the token value.
                Object token = SharedPreferencesUtils.getParam(PhoneBalanceActivity.this,"token","");
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetUserChatPhoneMoneyEvent")
                        .add("token",token.toString())
                        .build();

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status, or a reply whose result is neither "OK" nor "NK",
                        // sends no message and leaves the screen unchanged.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject json = new JSONObject(response.body().string());
                                System.out.println(json);
                                if(json.getString("result").equals("OK")){
                                    // data is turned back into text, both to compare it with the
                                    // empty array "[]" and because Message.obj carries it to the
                                    // main thread, where it is parsed again. A data of [] gives
                                    // what 2; any other data, which handler expects to be an
                                    // object, gives what 1.
                                    String dataList = json.get("data").toString();
                                    if(!dataList.equals("[]")){
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        msg.obj = dataList;
                                        handler.sendMessage(msg);

                                    }else {
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        handler.sendMessage(msg);
                                    }
                                }else if(json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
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

    // 0: error message in obj, 1: balance data in obj, 2: no data
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, since the Handler was created there during activity
            // construction.
            switch (msg.what){
                case 1:
                    emptyView.setVisibility(View.GONE);
                    // The list is cleared before refilling, so each onResume reload replaces the
                    // entries instead of appending duplicates. Each array element is stored as its
                    // toString, so an object element becomes its JSON text.
                    eventList.clear();
                    try {
                        JSONObject obj =  new JSONObject(msg.obj.toString());
                        JSONArray events  = (JSONArray)obj.get("eventList");
                        for(int i = 0;i<events.length();i++){
                            eventList.add(events.get(i).toString());
                        }
                        // Example: data {"eventList":["a","b"],"userchatPhoneMoney":"12.5"} leaves
                        // two list rows and shows "12.5元". A missing key throws JSONException,
                        // which is only printed.
                        balanceText.setText(obj.get("userchatPhoneMoney").toString() + "元");
                        chatHistoryAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    Toast.makeText(PhoneBalanceActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Only this exact error text resets the saved token to an empty string.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(PhoneBalanceActivity.this,"token","");
                    }
                    break;
                case 2:
                    // Only the empty view changes here; the list entries and balance from an
                    // earlier load stay.
                    emptyView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
