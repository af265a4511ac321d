/*
 * Lists the user's collected items in three tabs (auction 0, share 1, publish 2) and loads them
 * page by page with OkHttp POST requests to ConstUtils.apiUrl. Each request sends action
 * doGetCollectionsList, the stored token and deviceId, the tab index plus one as type, and
 * pageNum. OkHttp callbacks run on a background thread and pass results as Messages to Handlers,
 * which update views on the main thread. Three paths share currentType, pageNum, dataList and
 * adapter: loadCollections for the first page on resume and on tab change, pull-to-refresh, which
 * builds a fresh list, and load-more, which appends. pageNum goes up by one after each non-empty
 * page.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionActivity extends AppCompatActivity {
    private ListView listView;
    /**
     * Selected tab: 0 auction, 1 share, 2 publish, as set by the tab listeners and read by the
     * item click handler. Starting at 2 means the first onResume loads the publish tab, which is
     * sent to the server as type 3.
     */
    private int currentType = 2;
    private RelativeLayout backButton;
    /**
     * Holds the raw JSON text of each item, one string per element of the response's data array.
     * The adapter holds this same list object, so adding to it and calling notifyDataSetChanged
     * updates the rows, while assigning a new list also needs a new adapter.
     */
    private ArrayList<String> dataList;
    private AuctionHallAdapter adapter;
    private RelativeLayout auctionTab;
    private RelativeLayout shareTab;
    private RelativeLayout publishTab;
    /**
     * Page number sent with the next request. loadCollections and refresh reset it to 0, and it
     * goes up by one after each non-empty page. For example, the first load sends 0 and leaves 1,
     * so the first load-more asks for page 1.
     */
    private int pageNum;
    private RefreshLayout refreshLayout;
    /**
     * Shown when the server returns an empty data array and hidden again when items arrive.
     */
    private LinearLayout loadingLayout;
    private RelativeLayout auctionIndicator;
    private RelativeLayout shareIndicator;
    private RelativeLayout publishIndicator;
    private TextView auctionLabel;
    private TextView shareLabel;
    private TextView publishLabel;


    /**
     * Created by the field initializer on the main thread, so its messages are handled there. The
     * OkHttp callbacks of loadCollections run off that thread and send it messages instead of
     * touching views. what 0 shows obj as a toast, 1 carries the full response text, and 2 means
     * the data array was empty.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyCollectionActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    loadingLayout.setVisibility(View.GONE);
                    // Clears whichever list dataList points to when the message arrives. If a tab
                    // change has replaced dataList since the request was sent, that is a different
                    // list from the one the request was made for.
                    dataList.clear();
                    try {
                        // The response is parsed a second time here, from the raw text carried in
                        // msg.obj.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            dataList.add(jsonArray.get(i).toString());
                        }
                        adapter.notifyDataSetChanged();
                        // Raised only for a non-empty page, so an empty first page leaves pageNum
                        // at 0.
                        pageNum = pageNum+1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Follows an empty data array. loadCollections has already emptied the list, so
                // only loadingLayout changes here.
                case 2:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        // From API 21, the layout draws under a transparent status bar, and LAYOUT_STABLE keeps
        // the insets fixed.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initViews must run before setListeners, which attaches handlers to the views that
        // initViews looks up.
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the current tab is reloaded from page 0 each time
        // and any pages added by load-more are dropped.
        loadCollections(currentType);
    }

    public void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.make_edit_info_back);
        auctionTab = (RelativeLayout) findViewById(R.id.auction_collection_tab);
        auctionIndicator = (RelativeLayout) findViewById(R.id.auction_indicator);
        shareTab = (RelativeLayout) findViewById(R.id.share_collection_tab);
        shareIndicator = (RelativeLayout) findViewById(R.id.share_indicator);
        publishTab = (RelativeLayout) findViewById(R.id.publish_collection_tab);
        publishIndicator = (RelativeLayout) findViewById(R.id.publish_indicator);
        auctionLabel = (TextView) findViewById(R.id.auction_collection_label);
        shareLabel = (TextView) findViewById(R.id.share_collection_label);
        publishLabel = (TextView) findViewById(R.id.publish_collection_label);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        listView=(ListView) findViewById(R.id.collection_list);
        refreshLayout = (RefreshLayout) findViewById(R.id.collection_list_refresh);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        // With auto load-more off, the next page loads only when the user pulls up at the bottom
        // of the list.
        refreshLayout.setEnableAutoLoadMore(false);
    }

    /**
     * Resets paging, replaces the list and adapter, then requests page 0 of the given tab. type is
     * the tab index 0 to 2: it goes to the adapter as is and to the server as type plus one.
     */
    public void loadCollections(final int type) {
        pageNum = 0;
        dataList = new ArrayList<String>();
        // The adapter receives the same list object that messageHandler later fills.
        adapter = new AuctionHallAdapter(MyCollectionActivity.this, dataList, type, false, false, true,false);
        listView.setAdapter(adapter);
        // A delay of 0 queues the runnable on the main thread's queue, so it runs after the
        // current work. The request itself goes out asynchronously through enqueue, so it does not
        // block the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // A new client is built for each request, with a 3 second connect timeout.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // the server numbers collection types from 1
                int tempType = type + 1;
                // Token and device id are read from SharedPreferences with an empty-string
                // default.
                String token = SharedPreferencesUtils.getParam(MyCollectionActivity.this, "token", "").toString();
                // pageNum is read when the runnable runs, by which time loadCollections has set it
                // to 0.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetCollectionsList")
                        .add("appId", SharedPreferencesUtils.getParam(MyCollectionActivity.this, "deviceId", "").toString())
                        .add("type", tempType + "")
                        .add("token", token)
                        .add("pageNum",String.valueOf(pageNum))
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                // Callbacks arrive on an OkHttp background thread, so each reported outcome is
                // passed to messageHandler as a Message.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Message.obtain takes a Message from the shared pool; what 0 makes
                        // messageHandler show obj as a toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a 2xx response is examined; any other status sends no message from
                        // this callback.
                        if (response.isSuccessful()) {
                            try {
                                String jsonString = response.body().string();
                                JSONObject jsonObject = new JSONObject(jsonString);
                                System.out.println(jsonObject);
                                // result OK leads to case 1 or 2, and NK forwards errorMsg as a
                                // toast. Any other result value sends nothing.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String tempString = jsonObject.get("data").toString();
                                    System.out.println(tempString);
                                    // Emptiness is judged on the text form of data, so only an
                                    // exact [] counts as empty.
                                    if (!tempString.equals("[]")) {
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        message.obj = jsonString;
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
        }, 0);
    }

    public void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Each row's item is rebuilt from its stored JSON text. The target screen and
                    // the key passed on depend on currentType; for example, tab 1 opens
                    // ShareDetailActivity with shareId. A missing key throws JSONException, and
                    // the tap then does nothing.
                    JSONObject jsonObject = new JSONObject(dataList.get(position));
                    if (currentType == 0) {
                        Intent intent = new Intent(MyCollectionActivity.this, AuctionDetailActivity.class);
                        intent.putExtra("cooperationId", jsonObject.get("cooperationId").toString());
                        startActivity(intent);
                    } else if (currentType == 1) {
                        Intent intent = new Intent(MyCollectionActivity.this, ShareDetailActivity.class);
                        intent.putExtra("shareId", jsonObject.get("shareId").toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyCollectionActivity.this, PublishDetailActivity.class);
                        System.out.println("publish:"+jsonObject.get("publishId").toString());
                        intent.putExtra("publishId", jsonObject.get("publishId").toString());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The back button only closes this screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tab listener highlights its own indicator and label, greys the other two, stores
        // its index in currentType and reloads that tab from page 0.
        auctionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auctionIndicator.setBackgroundResource(R.color.colorPrimary);
                shareIndicator.setBackgroundResource(R.color.tab_indicator_unchecked);
                publishIndicator.setBackgroundResource(R.color.tab_indicator_unchecked);
                auctionLabel.setTextColor(getResources().getColor(R.color.tab_label_checked));
                shareLabel.setTextColor(getResources().getColor(R.color.tab_label_unchecked));
                publishLabel.setTextColor(getResources().getColor(R.color.tab_label_unchecked));
                auctionLabel.setTextSize(16);
                shareLabel.setTextSize(14);
                publishLabel.setTextSize(14);
                // currentType is set before loadCollections, so the item click handler and any
                // later refresh or load-more use the new tab.
                currentType = 0;
                loadCollections(currentType);
            }
        });

        shareTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auctionIndicator.setBackgroundResource(R.color.tab_indicator_unchecked);
                shareIndicator.setBackgroundResource(R.color.colorPrimary);
                publishIndicator.setBackgroundResource(R.color.tab_indicator_unchecked);
                auctionLabel.setTextColor(getResources().getColor(R.color.tab_label_unchecked));
                shareLabel.setTextColor(getResources().getColor(R.color.tab_label_checked));
                publishLabel.setTextColor(getResources().getColor(R.color.tab_label_unchecked));
                currentType = 1;
                loadCollections(currentType);
            }
        });

        publishTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auctionIndicator.setBackgroundResource(R.color.tab_indicator_unchecked);
                shareIndicator.setBackgroundResource(R.color.tab_indicator_unchecked);
                publishIndicator.setBackgroundResource(R.color.colorPrimary);
                auctionLabel.setTextColor(getResources().getColor(R.color.tab_label_unchecked));
                shareLabel.setTextColor(getResources().getColor(R.color.tab_label_unchecked));
                publishLabel.setTextColor(getResources().getColor(R.color.tab_label_checked));
                currentType = 2;
                auctionLabel.setTextSize(14);
                shareLabel.setTextSize(14);
                publishLabel.setTextSize(16);
                loadCollections(currentType);
            }
        });

        // Pull-to-refresh repeats the first-page load using its own handler. It starts from a new,
        // empty list at page 0.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                pageNum = 0;
                // A new list is created here instead of clearing the old one. The adapter and
                // dataList keep the old list until case 1 below swaps in this one with a new adapter.
                final ArrayList<String> refreshList = new ArrayList<String>();
                // Hides loadingLayout while the refresh runs; INVISIBLE keeps its space in the
                // layout.
                loadingLayout.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    // This Handler is a field of the Runnable and is built in onRefresh on the
                    // main thread, so its messages are handled there. Each case it handles calls
                    // finishRefresh to end the header animation.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            switch (message.what) {
                                case 0:
                                    Toast.makeText(MyCollectionActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                                    refreshLayout.finishRefresh(false);
                                    break;
                                case 1:
                                    loadingLayout.setVisibility(View.GONE);
                                    try {
                                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            refreshList.add(jsonArray.get(i).toString());
                                        }
                                        // After this assignment, later load-more calls append to
                                        // this list and the item click handler reads from it.
                                        dataList = refreshList;
                                        // Uses currentType at delivery time, which a tab listener
                                        // may have changed after the request was sent.
                                        adapter = new AuctionHallAdapter(MyCollectionActivity.this, dataList, currentType, false, false, true,false);
                                        listView.setAdapter(adapter);
                                        // A successful refresh leaves pageNum at 1, so the next
                                        // load-more asks for page 1.
                                        pageNum= pageNum+1;
                                        refreshLayout.finishRefresh(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                // An empty refresh keeps the previous list and adapter on screen
                                // and shows loadingLayout.
                                case 2:
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    refreshLayout.finishRefresh(false);
                                    break;
                            }
                        }
                    };

                    @Override
                    public void run() {
                        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        // currentType is read when the runnable builds the request, not when the
                        // pull started.
                        int tempType = currentType + 1;
                        String token = SharedPreferencesUtils.getParam(MyCollectionActivity.this, "token", "").toString();
                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetCollectionsList")
                                .add("appId", SharedPreferencesUtils.getParam(MyCollectionActivity.this, "deviceId", "").toString())
                                .add("type", tempType + "")
                                .add("token", token)
                                .add("pageNum",String.valueOf(pageNum))
                                .build();
                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        Call call = okHttpClient.newCall(request);
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String jsonString = response.body().string();
                                        JSONObject jsonObject = new JSONObject(jsonString);
                                        System.out.println(jsonObject);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            String tempString = jsonObject.get("data").toString();
                                            if (!tempString.equals("[]")) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = jsonString;
                                                handler.sendMessage(message);
                                            } else {
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                handler.sendMessage(message);
                                            }
                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
                                            handler.sendMessage(message);
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                } else {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    handler.sendMessage(message);
                                }
                            }

                        });
                    }

                }, 0);
            }
        });

        // Load-more requests the page after the last one loaded and appends it to the current
        // dataList, keeping the existing adapter.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshlayout) {
                new Handler().postDelayed(new Runnable() {
                    // Created on the main thread like the refresh handler. Case 2 means the server
                    // returned no more items; pageNum is left as it is, so a later pull asks for
                    // the same page again.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            switch (message.what) {
                                case 0:
                                    Toast.makeText(MyCollectionActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                                    refreshlayout.finishLoadMore(false);
                                    break;
                                case 1:
                                    try {
                                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Appends to the list the adapter already holds, so
                                            // notifyDataSetChanged is enough and no new adapter is
                                            // needed.
                                            dataList.add(jsonArray.get(i).toString());
                                        }
                                        adapter.notifyDataSetChanged();
                                        // For example, after pages 0 and 1 have loaded, pageNum is
                                        // 2 for the next pull.
                                        pageNum = pageNum+1;
                                        System.out.println(pageNum);
                                        refreshlayout.finishLoadMore(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2:
                                    // Reached when the server's data array has no elements.
                                    Toast.makeText(MyCollectionActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                    refreshlayout.finishLoadMore(false);
                                    break;
                            }
                        }
                    };

                    @Override
                    public void run() {
                        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        int tempType = currentType + 1;
                        String token = SharedPreferencesUtils.getParam(MyCollectionActivity.this, "token", "").toString();
                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetCollectionsList")
                                .add("appId", SharedPreferencesUtils.getParam(MyCollectionActivity.this, "deviceId", "").toString())
                                .add("type", tempType + "")
                                .add("token", token)
                                .add("pageNum",String.valueOf(pageNum))
                                .build();
                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        Call call = okHttpClient.newCall(request);
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String jsonString = response.body().string();
                                        JSONObject jsonObject = new JSONObject(jsonString);
                                        System.out.println(jsonObject);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            // Here emptiness is tested by the array's length
                                            // rather than by its text form.
                                            JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                                            if (jsonArray.length() != 0) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = jsonString;
                                                handler.sendMessage(message);
                                            } else {
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                handler.sendMessage(message);
                                            }
                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
                                            handler.sendMessage(message);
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
}
