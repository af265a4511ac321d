/*
 * Shows the signed-in user's balance figures and transaction history, and links to the deposit,
 * withdrawal, coupon and phone-balance screens. Each onResume calls loadData, which sends two
 * POSTs to ConstUtils.apiUrl with the stored token: one for the transaction record and one for the
 * user info. Both OkHttp callbacks run off the main thread, so they only build Messages and hand
 * them to messageHandler. The handler updates the views on the main thread: code 0 is an error
 * toast, 1 is the balance figures, 2 is the history rows and 3 is an empty history. The phone
 * balance received in the user info is kept so it can be passed on to the next screen.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyTradeHistoryAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
    private RelativeLayout backLayout,rechargeLayout, withdrawLayout;
    private TextView totalMoneyText,couponMoneyText,phoneMoneyText;
    private LinearLayout emptyLayout,couponLayout,phoneBalanceLayout;
    private MyTradeHistoryAdapter historyAdapter;
    private ArrayList<String> historyList;
    private ListView historyListView;
    /**
     * Set only by message code 1 and read by the phone-balance click listener, so it stays null
     * until the first user-info reply has been handled.
     */
    private String phoneMoney;

    /**
     * Created on the main thread, so handleMessage runs there and may touch views; both loadData
     * requests report through this single handler.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    Toast.makeText(BalanceActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the error text equals the invalid-or-expired token message, the stored
                    // token is blanked so the next request is not sent with it again.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(BalanceActivity.this, "token","");
                    }
                    break;
                case 1:
                    try {
                        // Here msg.obj is the "data" value as a JSON string and not a JSONObject,
                        // so it is parsed again before the fields are read.
                        JSONObject dataOb = new JSONObject(msg.obj.toString());
                        // The lookarounds insert a comma before every run of three digits that
                        // reaches the end of the string, so "1234567" becomes "1,234,567" and
                        // "123" stays unchanged.
                        String tmp = dataOb.get("money").toString().replaceAll("(?<=\\d)(?=(?:\\d{3})+$)", ",");
                        totalMoneyText.setText("￥"+tmp);
                        couponMoneyText.setText("￥"+dataOb.get("sumNoUsedCoupons").toString());
                        phoneMoneyText.setText("￥"+dataOb.get("userchatPhoneMoney").toString());
                        phoneMoney=dataOb.get("userchatPhoneMoney").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    emptyLayout.setVisibility(View.GONE);
                    // Cleared before refilling so a repeat onResume replaces the rows rather than
                    // appending duplicates.
                    historyList.clear();
                    try {
                        // For this code msg.obj is the whole response JSONObject; it is turned
                        // back into text and parsed again to reach its "data" array.
                        JSONObject dataOb = (JSONObject) new JSONObject(msg.obj.toString());
                        JSONArray array = (JSONArray) dataOb.get("data");

                        for (int i=0;i< array.length();i++){
                            // Each array element is stored as its JSON text, and
                            // MyTradeHistoryAdapter receives these strings.
                            historyList.add(array.get(i).toString());
                        }
                        // historyList is the same list the adapter was built with in initData, so
                        // this call is what makes the ListView show the new rows.
                        historyAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // Code 3 only shows the empty layout and leaves historyList as it was.
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets the layout draw behind the status bar, which is made transparent on API 21 and
            // above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // The order matters: initData and initListeners both use views that initViews looks up,
        // and initData must create the adapter before any message code 2 arrives.
        initViews();
        initData();
        initListeners();
    }

    void initViews(){
        backLayout = (RelativeLayout)findViewById(R.id.balance_back);
        rechargeLayout = (RelativeLayout)findViewById(R.id.rechare_btn);
        totalMoneyText = (TextView) findViewById(R.id.balance_money_total);
        couponMoneyText = (TextView) findViewById(R.id.couponts_money_total);
        phoneMoneyText = (TextView) findViewById(R.id.phone_money_total);
        emptyLayout = (LinearLayout) findViewById(R.id.history_empty_layout);
        couponLayout = (LinearLayout) findViewById(R.id.coupon_layout);
        phoneBalanceLayout = (LinearLayout) findViewById(R.id.phone_balance_layout);
        historyListView = (ListView) findViewById(R.id.tradeHistoryList);
        withdrawLayout = (RelativeLayout)findViewById(R.id.withdrawl_btn);
    }

    void initData(){
        historyList = new ArrayList<>();
        historyAdapter = new MyTradeHistoryAdapter(this, historyList);
        historyListView.setAdapter(historyAdapter);

        // The agent-only coupon and phone-balance rows are made visible only when the stored flag
        // is exactly "1"; any other value, including the empty default, leaves the layout's own
        // visibility.
        String isAgent = SharedPreferencesUtils.getParam(this, "isAgent", "").toString();
        if("1".equals(isAgent)){
            phoneBalanceLayout.setVisibility(View.VISIBLE);
            couponLayout.setVisibility(View.VISIBLE);
        }
    }

    void initListeners(){
        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rechargeIntent = new Intent(BalanceActivity.this, DepositMoneyActivity.class);
                startActivity(rechargeIntent);
            }
        });

        withdrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rechargeIntent = new Intent(BalanceActivity.this, WithdrawCashActivity.class);
                startActivity(rechargeIntent);
            }
        });

        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent couponIntent = new Intent(BalanceActivity.this, MyCoupnsListActivity.class);
                startActivity(couponIntent);
            }
        });

        phoneBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent couponIntent = new Intent(BalanceActivity.this, PhoneBalanceActivity.class);
                // phoneMoney is passed as text, for example "12.50", and is null if the user info
                // has not been loaded yet.
                couponIntent.putExtra("money", phoneMoney);
                startActivity(couponIntent);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Data is loaded here and not in onCreate, so coming back from the deposit or withdrawal
     * screens refreshes both the balance and the history.
     */
    protected void onResume() {
        super.onResume();

        loadData();
    }

    private void loadData(){
        // A zero delay only puts the runnable at the back of the main thread's queue; the network
        // work itself happens asynchronously through enqueue.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // A new client with a 3-second connect timeout is built for each request, so a
                // host that cannot be reached in time ends in onFailure.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();

                String token = SharedPreferencesUtils.getParam(BalanceActivity.this, "token", "").toString();
                FormBody body = new FormBody.Builder().add("action", "doGetUserTransactionRecord").add("token", token).build();
                Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                okhttp3.Call call = client.newCall(request);
                call.enqueue(new okhttp3.Callback(){

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // On failure a code 0 message with the fixed network-error text is sent,
                        // which the handler shows as a toast.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // A non-2xx response sends no message, and neither does a result that is
                        // neither "OK" nor "NK".
                        if(response.isSuccessful()){
                            try {
                                JSONObject result = new JSONObject(response.body().string());
                                System.out.println(result);
                                if(result.getString("result").equals("OK")){
                                    // An empty history is detected by comparing the "data" value's
                                    // text with "[]"; anything else is treated as rows.
                                    if(!result.get("data").toString().equals("[]")){
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        msg.obj = result;
                                        messageHandler.sendMessage(msg);
                                    }else {
                                        Message msg = Message.obtain();
                                        msg.what = 3;
                                        messageHandler.sendMessage(msg);
                                    }

                                } else if(result.getString("result").equals("NK")) {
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

        // The second request is posted straight after the first and is not chained to it, so the
        // two replies can reach the handler in either order.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();

                String token = SharedPreferencesUtils.getParam(BalanceActivity.this, "token", "").toString();
                FormBody body = new FormBody.Builder().add("action", "doGetUserInfo").add("token", token).build();
                Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                okhttp3.Call call = client.newCall(request);
                call.enqueue(new okhttp3.Callback(){

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        if(response.isSuccessful()){
                            try {
                                JSONObject result = new JSONObject(response.body().string());
                                System.out.println(result);
                                if(result.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // getString gives the "data" object as JSON text, which
                                    // handler case 1 parses again.
                                    msg.obj = result.getString("data");
                                    messageHandler.sendMessage(msg);

                                } else if(result.getString("result").equals("NK")) {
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
