/*
 * Shows the houses listed by the agent whose id arrives in the "userId" intent extra, fetched by
 * an OkHttp POST of action doGetAgentAllHouse to ConstUtils.apiUrl. loadHouses creates a fresh
 * houses list and adapter and binds them before the request, so messageHandler only refills houses
 * in place and notifies the adapter. The network callbacks run off the main thread and reach the
 * UI only through messageHandler: what 0 shows a toast and what 1 fills the list. Tapping a row
 * parses its JSON string for publishId and opens PublishDetailActivity.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
import com.example.fanglala.R;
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

public class AgentHouseListActivity extends AppCompatActivity {
    //头部返回按钮
    private RelativeLayout backLayout;
    //房源列表
    private ListView houseListView;
    //无数据显示值
    private LinearLayout emptyView;
    //定义房源信息
    private ArrayList<String> houses;
    //房源适配器
    private AuctionHallAdapter houseAdapter;
    //定义经纪人id
    private String agentId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_house_list);

        //设置沉浸式状态栏
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

            //将主题色值设置为透明
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar() must not return null here, so the theme has to provide an action
        // bar.
        getSupportActionBar().hide();

        initViews();
        loadHouses();
        setListeners();
    }

    private void initViews(){
        //初始化头部返回
        backLayout=(RelativeLayout)findViewById(R.id.layout_agent_house_list_back);
        //初始化房源列表
        houseListView=(ListView)findViewById(R.id.lv_agent_house_list);
        //初始化无数据显示值
        emptyView=(LinearLayout)findViewById(R.id.layout_agent_house_list_empty);
    }

    /**
     * Must run after initViews, because it binds the adapter to houseListView straight away. The
     * "userId" extra is required, since a null from getStringExtra makes toString throw.
     */
    private void loadHouses(){
        //接收经纪人id
        agentId = getIntent().getStringExtra("userId").toString();
        // Each call replaces both the list and the adapter. The adapter holds this exact list, so
        // later code must change houses in place and never reassign it.
        houses=new ArrayList<String>();
        houseAdapter = new AuctionHallAdapter(AgentHouseListActivity.this, houses, 2,
                false, false, true, false);
        houseListView.setAdapter(houseAdapter);
        // A zero delay still runs the request only after onCreate returns, so setListeners has
        // already attached the click handlers.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new client is built per call, with a 3-second connect timeout; a timeout
                // arrives in onFailure as an IOException.
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3,TimeUnit.SECONDS).build();

                FormBody formBody = new FormBody.Builder()
                        .add("action","doGetAgentAllHouse")
                        .add("agentId",agentId)
                        .build();


                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);

                // Both callbacks run on an OkHttp worker thread, so they send messages to
                // messageHandler rather than touching views.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {



                        // A non-2xx response is ignored without a toast, leaving the empty adapter
                        // bound.
                        if(response.isSuccessful()){

                            try {

                                String json= response.body().string();

                                JSONObject object=new JSONObject(json);

                                // "OK" forwards the object and "NK" forwards errorMsg as a toast.
                                // Any other value sends nothing, and a missing "result" key lands
                                // in the catch below.
                                if (object.getString("result").equals("OK")){


                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = object;
                                    messageHandler.sendMessage(message);

                                }else if(object.getString("result").equals("NK")){

                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = object.getString("errorMsg");
                                    messageHandler.sendMessage(message);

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

    private void setListeners(){
        //头部返回监听
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgentHouseListActivity.this.finish();
            }
        });

        houseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The intent is created before parsing, so a row without "publishId" still opens
                // PublishDetailActivity, just without that extra.
                Intent intent = new Intent(AgentHouseListActivity.this,PublishDetailActivity.class);
                try {
                    // position indexes houses directly, which lines up with the rows because the
                    // adapter shares this list.
                    JSONObject houseObject = new JSONObject(houses.get(position).toString());
                    intent.putExtra("publishId",houseObject.get("publishId").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                
            }
        });
    }

    //定义数据通信Handler
    private Handler messageHandler = new Handler(){
        // The Handler was created with the no-argument constructor during activity construction,
        // so messages are handled on the main thread.
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(AgentHouseListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1:

                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // A missing "data" key throws before houses.clear(), so the current rows
                        // stay on screen.
                        JSONArray data= (JSONArray) object.get("data");
                        // Clearing in place keeps the adapter's reference valid; for example, 3
                        // old rows followed by a 2-item response leave 2 rows.
                        houses.clear();
                        if(data.length()>0){
                            houseListView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            for(int i=0;i<data.length();i++){
                                houses.add(data.get(i).toString());
                            }

                            // This makes the already-bound adapter redraw from the refilled houses
                            // list.
                            houseAdapter.notifyDataSetChanged();

                        }else{
                            // The empty branch does not notify the adapter, even though houses was
                            // just cleared; only the visibility of the list and emptyView changes.
                            houseListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
