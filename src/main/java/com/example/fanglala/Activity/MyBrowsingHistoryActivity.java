/*
 * Shows the user's browsing history as a paged list with pull-down refresh and pull-up load-more,
 * and opens a detail screen for a tapped entry. Each of the three load paths (loadHistory on every
 * resume, refresh, and load-more) posts a form with the stored deviceId and the current pageNum to
 * ConstUtils.apiUrl. The OkHttp callback turns the reply into a Message coded 0 (error text), 1
 * (raw reply with rows) or 2 (no rows) for a Handler on the main thread. That Handler is the only
 * place that changes historyItems, the adapter, the empty view and pageNum. Rows are kept as JSON
 * strings and parsed again only when clicked.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.BrowsingHistoryAdapter;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBrowsingHistoryActivity extends AppCompatActivity {

    /**
     * Tapping this row finishes the activity.
     */
    private RelativeLayout backLayout;
    /**
     * Made visible when the server answers with an empty data array, and hidden again once rows
     * arrive.
     */
    private LinearLayout emptyLayout;
    private ListView listView;
    /**
     * Drives both pull-down refresh and pull-up load-more, and each path must end its own
     * indicator.
     */
    private RefreshLayout refreshLayout;

    /**
     * Number of pages loaded since the last reset, which is also the page index the next request
     * sends. Example: the first load sends 0 and leaves 1, and a load-more then sends 1 and leaves
     * 2.
     */
    private int pageNum = 0;
    /**
     * Each entry is one record's JSON text, parsed again on click to read its "type" and "id".
     */
    private ArrayList<String> historyItems;
    /**
     * Wraps historyItems itself, so clearing or adding to that list followed by
     * notifyDataSetChanged updates the rows shown.
     */
    private BrowsingHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_browsing_history);

        /**
         * 状态栏透明
         */
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // On API 21+ the layout extends under the status bar and the bar is made transparent.
            // Older versions keep the default bar.
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        /**
         * 去除标题栏
         */
        ActionBar bar = getSupportActionBar();
        bar.hide();

        // initViews must run first because initListeners attaches listeners to the views it
        // assigns.
        initViews();
        initListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen comes back into view, for example after returning from a
        // detail screen, so the list is rebuilt from page 0 each time.
        loadHistory();
    }

    public void initViews() {
        backLayout = findViewById(R.id.rl_my_browsing_history_back);
        emptyLayout = findViewById(R.id.ll_empty);
        listView = findViewById(R.id.lv_my_browsing_history);
        refreshLayout = findViewById(R.id.refreshLayout);

        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        // With auto load-more off, load-more starts only from an explicit pull-up and not when the
        // list is scrolled to its end.
        refreshLayout.setEnableAutoLoadMore(false);
    }

    public void loadHistory() {
        // Starts paging over, so this request asks for page 0.
        pageNum = 0;

        // A fresh list and adapter drop rows from the previous visit. The list stays empty until
        // the reply is handled.
        historyItems = new ArrayList<>();
        adapter = new BrowsingHistoryAdapter(MyBrowsingHistoryActivity.this, historyItems, true);
        listView.setAdapter(adapter);

        // Created on the main thread, since onResume runs there. The runnable is posted with no
        // delay, so it runs on a later turn of the main loop rather than inside this call.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Built inside the runnable, which runs on the main thread, so this Handler is
                // bound to the main Looper. The OkHttp callbacks run on a worker thread and only
                // send messages here, so every view change happens on the UI thread.
                final Handler messageHandler = new Handler() {
                    @Override
                    public void handleMessage(final Message msg) {
                        // Code 0 carries a text to show, code 1 carries the whole reply string,
                        // and code 2 means the data array was empty.
                        if (msg.what == 0)//toast出错原因
                            Toast.makeText(MyBrowsingHistoryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        else if (msg.what == 1) {//初始化浏览历史
                            // The reply is parsed a second time here because only its raw text
                            // crossed threads. A data array of 10 records becomes 10 strings, and
                            // pageNum goes from 0 to 1.
                            emptyLayout.setVisibility(View.GONE);
                            historyItems.clear();

                            //转json
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(msg.obj.toString());
                                JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    historyItems.add(jsonArray.get(i).toString());
                                }
                                adapter.notifyDataSetChanged();
                                pageNum++;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (msg.what == 2)
                            emptyLayout.setVisibility(View.VISIBLE);
                    }
                };

                // A connection not made within 3 seconds ends in onFailure and shows the network
                // toast.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                SharedPreferencesUtils.getParam(MyBrowsingHistoryActivity.this, "token", "").toString();
                //建立请求表单，添加上传服务器的参数
                RequestBody body = new FormBody.Builder()
                        .add("action", "doGetBrowseList")
                        .add("appId", SharedPreferencesUtils.getParam(MyBrowsingHistoryActivity.this, "deviceId", "").toString())
                        .add("pageNum", String.valueOf(pageNum))
                        .build();

                // pageNum is read when the runnable runs, which for this path is the 0 set at the
                // start. A missing deviceId preference is sent as an empty string.
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();//创建Request 对象

                Call call = client.newCall(request);
                // Runs asynchronously. Both callbacks arrive off the main thread, which is why
                // they only build messages.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A connection or I/O failure becomes code 0 with a fixed network message.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // A non-2xx status sends no message, so the list stays empty and the empty
                        // view is not changed.
                        if (response.isSuccessful()) {
                            try {
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                // Only "OK" and "NK" produce a message. Any other result value
                                // sends nothing.
                                if (jsonObject.getString("result").equals("OK")) {
                                    //判断是否有数据，有数据更新到messageHandler进行UI显示
                                    if (!jsonObject.get("data").toString().equals("[]")) {
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        message.obj = responseData;
                                        messageHandler.sendMessage(message);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = 2;
                                        messageHandler.sendMessage(message);
                                    }
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    // For "NK", the server's errorMsg text is what the toast
                                    // shows.
                                    message.obj = jsonObject.getString("errorMsg");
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
        };
        // Queues the request setup on the main thread instead of running it inline.
        handler.postDelayed(runnable, 0);
    }

    public void initListeners() {
        //item监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item;
                try {
                    // position indexes historyItems directly. The stored string is parsed again,
                    // and "type" is compared as text, so both 1 and "1" in the JSON match.
                    // Example: {"type":2,"id":7} opens ShareDetailActivity with shareId "7". Any
                    // type other than 1 or 2 opens PublishDetailActivity, and a record with no
                    // "type" or "id" throws JSONException, which is logged while nothing opens.
                    item = new JSONObject(historyItems.get(position));
                    //按类型跳转详情页
                    if (item.get("type").toString().equals("1")) {
                        Intent intent = new Intent(MyBrowsingHistoryActivity.this, AuctionDetailActivity.class);
                        // Each detail screen reads the item id under its own extra key:
                        // "cooperationId", "shareId" or "publishId".
                        intent.putExtra("cooperationId", item.get("id").toString());
                        startActivity(intent);
                    } else if (item.get("type").toString().equals("2")) {
                        Intent intent = new Intent(MyBrowsingHistoryActivity.this, ShareDetailActivity.class);
                        intent.putExtra("shareId", item.get("id").toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyBrowsingHistoryActivity.this, PublishDetailActivity.class);
                        intent.putExtra("publishId", item.get("id").toString());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        //返回按钮
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the previous one in the back stack.
                MyBrowsingHistoryActivity.this.finish();
            }
        });


        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                //下拉刷新清零
                pageNum = 0;
                // INVISIBLE hides the empty view but keeps its space while the request is pending.
                // The reply's handling then hides it with GONE or shows it again.
                emptyLayout.setVisibility(View.INVISIBLE);

                //获取新数据
                final Handler handler = new Handler();
                // Same request as loadHistory with pageNum reset to 0, but every branch of its
                // handler also ends the pull-down indicator.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final Handler messageHandler = new Handler() {
                            @Override
                            public void handleMessage(final Message msg) {
                                // The codes match loadHistory's messages: 0 for an error text, 1
                                // for rows, 2 for no rows.
                                switch (msg.what) {
                                    case 0://toast出错原因
                                        Toast.makeText(MyBrowsingHistoryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        // The indicator must be ended here too, or the header
                                        // would stay in its refreshing state after an error.
                                        refreshLayout.finishRefresh(false);
                                        break;
                                    case 1:  // 初始化
                                        emptyLayout.setVisibility(View.GONE);
                                        historyItems.clear();

                                        //转json
                                        JSONObject jsonObject = null;
                                        try {
                                            jsonObject = new JSONObject(msg.obj.toString());
                                            JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                historyItems.add(jsonArray.get(i).toString());
                                            }
                                            // Rather than notifying the existing adapter, a new
                                            // adapter is set over the same historyItems list.
                                            adapter = new BrowsingHistoryAdapter(MyBrowsingHistoryActivity.this, historyItems, true);
                                            listView.setAdapter(adapter);
                                            // After a refresh, pageNum is 1, so the next load-more
                                            // asks for page 1.
                                            pageNum++;
                                            refreshLayout.finishRefresh(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        // An empty reply clears rows shown before the refresh, so
                                        // a history emptied on the server disappears from the
                                        // screen.
                                        historyItems.clear();
                                        adapter.notifyDataSetChanged();
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        refreshLayout.finishRefresh(false);
                                        break;
                                }
                            }
                        };

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        SharedPreferencesUtils.getParam(MyBrowsingHistoryActivity.this, "token", "").toString();
                        //建立请求表单，添加上传服务器的参数
                        RequestBody body = new FormBody.Builder()
                                .add("action", "doGetBrowseList")
                                .add("appId", SharedPreferencesUtils.getParam(MyBrowsingHistoryActivity.this, "deviceId", "").toString())
                                .add("pageNum", String.valueOf(pageNum))
                                .build();

                        // Identical to the initial request apart from running in the refresh path.
                        Request request = new Request.Builder()
                                .post(body)
                                .url(ConstUtils.apiUrl)
                                .build();//创建Request 对象

                        Call call = client.newCall(request);
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                // As with the initial load, a response that fails this check sends
                                // no message, so the refresh indicator is not ended.
                                if (response.isSuccessful()) {
                                    try {
                                        String responseData = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseData);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            //判断是否有数据，有数据更新到messageHandler进行UI显示
                                            if (!jsonObject.get("data").toString().equals("[]")) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = responseData;
                                                messageHandler.sendMessage(message);
                                            } else {
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                messageHandler.sendMessage(message);
                                            }
                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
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
                };
                handler.postDelayed(runnable, 0);
            }

        });

        //加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                // pageNum is not reset here, so the request asks for the next unseen page.
                // Example: after the first load and one load-more, pageNum is 2 and this sends 2.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final Handler messageHandler = new Handler() {
                            @Override
                            public void handleMessage(final Message msg) {
                                // Each branch ends the load-more indicator.
                                if (msg.what == 0) {//toast出错原因
                                    Toast.makeText(MyBrowsingHistoryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    refreshLayout.finishLoadMore(false);
                                } else if (msg.what == 1) {//刷新数据
                                    //转json
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject(msg.obj.toString());
                                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // New rows are appended after the existing ones
                                            // instead of replacing them.
                                            historyItems.add(jsonArray.get(i).toString());
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Advanced only after rows were added, so a failed or
                                        // empty load-more leaves pageNum pointing at the same page
                                        // for the next pull-up.
                                        pageNum++;
                                        refreshLayout.finishLoadMore(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (msg.what == 2) {//没有更多数据
                                    // No rows on this page: the list and pageNum are left
                                    // unchanged and only a toast is shown.
                                    Toast.makeText(MyBrowsingHistoryActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                    refreshLayout.finishLoadMore(false);
                                }
                            }
                        };

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        SharedPreferencesUtils.getParam(MyBrowsingHistoryActivity.this, "token", "").toString();
                        //建立请求表单，添加上传服务器的参数
                        RequestBody body = new FormBody.Builder()
                                .add("action", "doGetBrowseList")
                                .add("appId", SharedPreferencesUtils.getParam(MyBrowsingHistoryActivity.this, "deviceId", "").toString())
                                .add("pageNum", String.valueOf(pageNum))
                                .build();

                        Request request = new Request.Builder()
                                .post(body)
                                .url(ConstUtils.apiUrl)
                                .build();//创建Request 对象

                        // Same form as the other paths, but with the current pageNum as the page
                        // index.
                        Call call = client.newCall(request);
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                if (response.isSuccessful()) {
                                    try {
                                        String responseData = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseData);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            //判断是否有数据，有数据更新到messageHandler进行UI显示
                                            if (((JSONArray) jsonObject.get("data")).length() != 0) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = responseData;
                                                messageHandler.sendMessage(message);
                                            } else {
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                messageHandler.sendMessage(message);
                                            }
                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
                                            // The server's error text goes to the toast branch,
                                            // which also ends the load-more indicator.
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
                };
                // Queues the setup on the main thread like the other two load paths.
                handler.postDelayed(runnable, 0);
            }
        });
    }
}
