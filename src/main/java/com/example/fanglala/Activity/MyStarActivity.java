/*
 * Shows the user's followed agents as a paged list fetched from the server with the action
 * "doGetFocusList", and opens an agent's detail page on tap. Three paths post the same form
 * request (token, device id, page number) through OkHttp: loadData on create and resume,
 * pull-to-refresh, and pull-up load-more. Each path's callback runs on an OkHttp worker thread and
 * passes its result to its own main-thread Handler with a code: 0 for an error toast, 1 for a
 * non-empty page, 2 for an empty one. All three share dataList, adapter and pageNum, which the
 * handlers advance after a page arrives.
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

import com.example.fanglala.Adapter.EntityAdapter.AgentHallAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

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

/*
 * 我的关注
 */
public class MyStarActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private RefreshLayout refreshLayout;
    private LinearLayout emptyLayout;

    private ListView listView;
    private AgentHallAdapter adapter;

    /**
     * Zero-based index of the page the next request asks for; it is read when a request body is
     * built, not when the request is scheduled.
     */
    private int pageNum;
    /**
     * Each element is one list item kept as its JSON text; the adapter renders these strings and
     * onItemClick parses them again.
     */
    private ArrayList<String> dataList;

    /**
     * initView must run before loadData, because loadData binds the adapter to listView at once;
     * listeners are attached last, when the views exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mystar);
        // From API 21 the layout extends under a transparent status bar; the layout-stable flag
        // keeps the content insets steady when system bars change.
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

    @Override
    protected void onResume() {
        super.onResume();
        //更新局部数据
        loadData();
    }

    private void initView() {
        // 返回按钮
        backLayout = (RelativeLayout) findViewById(R.id.mystarlist_back);
        //没有数据时显示的背景
        emptyLayout = (LinearLayout) findViewById(R.id.mystarlist_rootview);

        // 下拉刷新RefreshLayout
        refreshLayout = (RefreshLayout) findViewById(R.id.mystarlist_refreshLayout);
        BezierRadarHeader mBezierRadarHeader = new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary);
        refreshLayout.setRefreshHeader(mBezierRadarHeader);
        // With auto load-more off, the next page is fetched only when the user pulls up, never
        // just by scrolling to the bottom.
        refreshLayout.setEnableAutoLoadMore(false);
        // 列表ListView
        listView = (ListView) findViewById(R.id.mystarlist_listview);
    }

    //加载代理list
    private void loadData() {
        // The reset happens here, but the page counter only moves on in the handler once a page
        // arrives. Two loads running at once can both ask for page 0; the handler then sets the
        // counter to 1 rather than adding to it.
        pageNum = 0;
        // A fresh list and adapter replace the previous ones, so the screen is empty until a
        // response arrives; handlers later fill whatever list the field holds at that moment.
        dataList = new ArrayList<>();
        adapter = new AgentHallAdapter(this, dataList);
        listView.setAdapter(adapter);

        // A Handler made here is bound to the main looper, so with a zero delay the runnable still
        // runs after the current lifecycle callback returns; the network work itself is only
        // enqueued inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //获取token
                String token = SharedPreferencesUtils.getParam(MyStarActivity.this, "token", "").toString();
                // A new client is built for each load, with a 3-second limit on opening the
                // connection.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                        .build();

                // pageNum is read here, when the runnable runs; after a reset in loadData it is 0,
                // so this asks for the first page.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetFocusList")
                        .add("appId", SharedPreferencesUtils.getParam(MyStarActivity.this, "deviceId", "").toString())
                        .add("pageNum", String.valueOf(pageNum))
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // enqueue returns at once; both callbacks run on an OkHttp worker thread, which is
                // why results reach the views only through Messages to the main-thread handler.
                client.newCall(request).enqueue(new Callback() {
                    //请求失败
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }

                    //请求成功
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // isSuccessful is true only for HTTP codes 200 to 299; any other status
                        // sends no message at all.
                        if (response.isSuccessful()) { //请求成功

                            try {
                                // The body can be read only once, so the text is kept in a local
                                // and parsed from there.
                                String data = response.body().string();
                                final JSONObject jsonObject = new JSONObject(data);
                                System.out.println(jsonObject);

                                // getString throws JSONException if "result" is missing; a result
                                // other than "OK" or "NK" sends no message.
                                if (jsonObject.getString("result").equals("OK")) {
                                    //如果已无数据
                                    if (jsonObject.get("data").toString().equals("[]")){
                                        // An empty "data" array serialises to exactly "[]", which
                                        // selects code 2; any non-empty array selects code 1.
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        msg.obj = jsonObject;
                                        handler.sendMessage(msg);
                                    }else{
                                        //设置消息
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        // Here the whole parsed response object is sent, unlike
                                        // the other two paths, which send the raw body text; the
                                        // handler rebuilds a JSONObject from its toString either
                                        // way.
                                        msg.obj = jsonObject;
                                        handler.sendMessage(msg);
                                    }

                                } else if (jsonObject.getString("result").equals("NK")) {//非正常请求
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    handler.sendMessage(msg);
                                }

                            } catch (JSONException e) {
                                // A malformed body is only logged, so the handler is not called
                                // and the list stays as loadData left it.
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
     * Created as a field while the activity is constructed on the main thread, so it runs on the
     * main looper and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyStarActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    emptyLayout.setVisibility(View.GONE);

                    // The list is emptied before filling, so a second response for page 0 replaces
                    // rows rather than doubling them.
                    dataList.clear();
                    try {
                        JSONObject jsonobject = new JSONObject(msg.obj.toString());
                        JSONArray items;
                        // The cast expects "data" to be a JSON array; each element is turned back
                        // into its JSON text below.
                        items = (JSONArray) jsonobject.get("data");
                        for (int i = 0; i < items.length(); i++) {
                            dataList.add(items.get(i).toString());
                        }
                        adapter.notifyDataSetChanged();

                        // Set only after a non-empty page is parsed, so after a first page the
                        // next load-more asks for page 1.
                        pageNum = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    // No rows need clearing here, since loadData already bound a new empty list
                    // before the request.
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    private void initListeners() {
        // 列表各项点击动作
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到该经纪人的详情页
                Intent intent = new Intent(MyStarActivity.this, AgentInfoActivity.class);
                try {
                    // The tapped row's stored JSON text is parsed again to pull out its "userId".
                    JSONObject jsonObject = new JSONObject(dataList.get(position));

                    intent.putExtra("userId", jsonObject.get("userId").toString());
                    // The item's userId is compared as text with the id saved on the device; for
                    // example a saved "42" and an item userId of 42 give "myself" = "1", anything
                    // else gives "0".
                    if (SharedPreferencesUtils.getParam(MyStarActivity.this, "device_const_data_userid", "").toString().equals(jsonObject.get("userId").toString())) {
                        intent.putExtra("myself", "1");
                    } else {
                        intent.putExtra("myself", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The detail page is started even if parsing failed, in which case it gets neither
                // extra.
                startActivity(intent);

            }
        });

        // 返回按钮点击动作
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // RefreshLayout下拉刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                //刷新时设置
                pageNum = 0;
                // The empty view is hidden while the refresh runs; refreshHandler shows or hides
                // it again when the result arrives.
                emptyLayout.setVisibility(View.INVISIBLE);

                // This builds the same request as loadData but keeps the current list on screen;
                // since pageNum was just set to 0, it asks for the first page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                                .build();
                        //获取token
                        String token = SharedPreferencesUtils.getParam(MyStarActivity.this, "token", "").toString();

                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetFocusList")
                                .add("appId", SharedPreferencesUtils.getParam(MyStarActivity.this, "deviceId", "").toString())
                                .add("pageNum", String.valueOf(pageNum))
                                .add("token", token)
                                .build();

                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();

                        client.newCall(request).enqueue(new Callback() {
                            //请求失败
                            @Override
                            public void onFailure(final Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                // Failures go to refreshHandler, which shows a toast and
                                // finishes the refresh animation.
                                refreshHandler.sendMessage(msg);
                            }

                            //请求成功
                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                if (response.isSuccessful()) { //请求成功

                                    try {
                                        String data = response.body().string();
                                        final JSONObject jsonObject = new JSONObject(data);
                                        System.out.println(jsonObject);

                                        if (jsonObject.getString("result").equals("OK")) {
                                            //如果已无数据
                                            if (jsonObject.get("data").toString().equals("[]")) {
                                                //设置消息
                                                Message msg = Message.obtain();
                                                msg.what = 2;
                                                // Code 2 carries no payload; refreshHandler only
                                                // needs to know the first page was empty.
                                                refreshHandler.sendMessage(msg);
                                            } else {
                                                //设置消息
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                // The raw body text is sent, and refreshHandler
                                                // parses it again on the main thread.
                                                msg.obj = data;
                                                refreshHandler.sendMessage(msg);
                                            }

                                        } else if (jsonObject.getString("result").equals("NK")) {//非正常请求
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            refreshHandler.sendMessage(msg);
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
        });

        // RefreshLayout上拉加载监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshlayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                                .build();
                        //获取token
                        String token = SharedPreferencesUtils.getParam(MyStarActivity.this, "token", "").toString();

                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetFocusList")
                                .add("appId", SharedPreferencesUtils.getParam(MyStarActivity.this, "deviceId", "").toString())
                                .add("pageNum", String.valueOf(pageNum))
                                .add("token", token)
                                .build();

                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();

                        client.newCall(request).enqueue(new Callback() {
                            //请求失败
                            @Override
                            public void onFailure(final Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                // Failures go to loadMoreHandler, which finishes load-more,
                                // like an "NK" result below.
                                loadMoreHandler.sendMessage(msg);
                            }

                            //请求成功
                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                if (response.isSuccessful()) { //请求成功

                                    try {
                                        String data = response.body().string();
                                        final JSONObject jsonObject = new JSONObject(data);
                                        System.out.println(jsonObject);

                                        if (jsonObject.getString("result").equals("OK")) {
                                            //如果有数据
                                            if (((JSONArray) jsonObject.get("data")).length() != 0) {
                                                //设置消息
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = data;
                                                loadMoreHandler.sendMessage(msg);
                                            } else {
                                                //设置消息
                                                Message msg = Message.obtain();
                                                msg.what = 2;
                                                loadMoreHandler.sendMessage(msg);
                                            }

                                        } else if (jsonObject.getString("result").equals("NK")) {//非正常请求
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            loadMoreHandler.sendMessage(msg);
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
        });
    }


    // 下拉刷新结果处理
    private Handler refreshHandler = new Handler() {
        // Handles pull-to-refresh results with the same codes as handler, and also ends the
        // refresh animation in each case it handles.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyStarActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    refreshLayout.finishRefresh(false);
                    break;
                case 1:
                    emptyLayout.setVisibility(View.GONE);

                    dataList.clear();
                    try {
                        JSONObject jsonobject = new JSONObject(msg.obj.toString());
                        JSONArray items;
                        items = (JSONArray) jsonobject.get("data");
                        for (int i = 0; i < items.length(); i++) {
                            dataList.add(items.get(i).toString());
                        }
                        // A new adapter is bound over the same dataList, so later load-more pages
                        // append to the list this adapter shows.
                        adapter = new AgentHallAdapter(MyStarActivity.this, dataList);
                        listView.setAdapter(adapter);
                        // pageNum was reset to 0 before the request, so this leaves it at 1: the
                        // first load-more asks for page 1.
                        pageNum++;
                        refreshLayout.finishRefresh(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    // The list is cleared and the adapter is told, so old rows are not kept
                    // drawn.
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(false);
                    break;
            }
        }

    };


    /**
     * Handles pull-up results; unlike the other two handlers it appends to dataList instead of
     * clearing it.
     */
    private Handler loadMoreHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyStarActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    refreshLayout.finishLoadMore(false);
                    break;
                case 1:
                    try {
                        JSONObject jsonobject = new JSONObject(msg.obj.toString());
                        JSONArray items;
                        items = (JSONArray) jsonobject.get("data");
                        for (int i = 0; i < items.length(); i++) {
                            // New rows go after the existing ones, so the list grows page by page.
                            dataList.add(items.get(i).toString());
                        }
                        adapter.notifyDataSetChanged();
                        // Advanced only after a page is appended: after a refresh pageNum is 1,
                        // this load asks for page 1 and leaves it at 2.
                        pageNum++;
                        System.out.println(pageNum);
                        refreshLayout.finishLoadMore(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    // pageNum is left unchanged, so the next pull-up asks for the same page again.
                    Toast.makeText(MyStarActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                    refreshLayout.finishLoadMore(false);
                    break;
            }
        }

    };
}
