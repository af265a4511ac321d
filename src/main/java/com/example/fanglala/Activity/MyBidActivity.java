/*
 * Shows a paged list of the user's auction entries. It fetches them from ConstUtils.apiUrl with
 * the stored token, supports pull-to-refresh and pull-up paging, and opens MyAuctionDetailActivity
 * when a row is tapped. Each of the three fetch paths (first load, refresh, load more) builds an
 * OkHttp POST on the main thread and receives the reply on an OkHttp callback thread. The reply is
 * forwarded as a Message whose what code (0 error, 1 data, 2 empty) is handled by a main-thread
 * Handler that updates the views. The paths share pageNum, dataList and adapter: pageNum is the
 * next page index to request, and dataList keeps each item as raw JSON text that the click
 * listener parses again.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyBidAdapter;
import com.example.fanglala.Utils.ProgressModule;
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
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OkHttp callbacks change none of these fields. They only build Messages and send them to a
 * Handler, so the list, adapter and page counter are written from the main thread.
 */
public class MyBidActivity extends Activity {
    /**
     * Index of the next page to request. loadData sets it to 0, and each page that arrives with
     * data adds one. After the first page (page 0) it is 1, so the next load-more asks for page 1.
     */
    private int pageNum;
    /**
     * Backing list for the adapter, with one entry per element of the reply's data array, kept as
     * that element's JSON text. The first load and a refresh replace it with a new list, while
     * load-more appends to it, so ListView positions match indexes here.
     */
    private ArrayList<String> dataList=new ArrayList<String>();
    /**
     * A new adapter is created whenever the first page or a refresh arrives. Load-more reuses the
     * current one and only calls notifyDataSetChanged after appending to dataList.
     */
    private MyBidAdapter adapter;
    private RelativeLayout backLayout;
    private boolean loading;
    private ListView listView;
    private RefreshLayout refreshLayout;
    /**
     * Made visible when the first load gets an empty data array, and hidden when it gets items.
     */
    private LinearLayout emptyLayout;

    /**
     * Handles replies to the first load. It is created with the no-argument Handler constructor
     * while the activity is constructed, so it is bound to the main thread's looper and may touch
     * views. For what 0, obj holds an error text; for 1, the full reply JSON text; 2 means the
     * data array was empty.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every reply, errors included, closes the progress dialog that loadData opened.
            MyBidActivity.this.hideLoading();
            JSONArray dataArray;
            switch (message.what) {
                case 0:
                    //错误信息
                    Toast.makeText(MyBidActivity.this,
                            message.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                    // obj is a String here, either the fixed network text or the server's
                    // errorMsg, so equals compares texts. On the token error message the stored
                    // token is cleared. Unlike the refresh and load-more handlers, this one does
                    // not start LoginActivity.
                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {

                        //清空原来的token
                        SharedPreferencesUtils.setParam(MyBidActivity.this, "token", "");


                    }
                    break;
                case 1:
                    emptyLayout.setVisibility(View.GONE);
                    try {
                        // Only text crosses from the callback thread, so the reply is parsed again
                        // here. onResponse has already checked that result is OK and that data is
                        // not an empty array.
                        JSONObject dataJson = new JSONObject(message.obj.toString());
                        dataArray = (JSONArray) dataJson.get("data");
                        //增加数据
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Appends to the fresh list loadData created just before the request,
                            // so this page starts the list. Each element is kept as its JSON text
                            // so the click listener can read auctionId from it later.
                            dataList.add(dataArray.get(i).toString());
                        }
                        // A new adapter is built over dataList and attached. notifyDataSetChanged
                        // is called both before and after setAdapter.
                        adapter = new MyBidAdapter(MyBidActivity.this, dataList);
                        adapter.notifyDataSetChanged();
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Page 0 has been consumed, so pageNum moves from 0 to 1 and the next
                        // load-more asks for page 1.
                        pageNum ++;

                    }

                    catch (JSONException err) {
                        // A malformed reply leaves the list and pageNum as they were; the dialog
                        // was already closed at the top of handleMessage.
                        err.printStackTrace();
                    }  break;
                case 2:
                    // Empty first page: the placeholder is shown, and the list and adapter are
                    // swapped for empty ones so no stale rows remain.
                    emptyLayout.setVisibility(View.VISIBLE);
                    //nodata
                    dataList = new ArrayList<String>();
                    adapter = new MyBidAdapter(MyBidActivity.this, dataList);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // pageNum stays at 0, so a later load-more asks for page 0 again. As the last
                    // case, it needs no break.
                    pageNum = 0;
            }
        }
    };
    /**
     * Opens the progress dialog through ProgressModule. hideLoading, which runs at the top of
     * messageHandler, closes it again.
     */
    private void showLoading() {
        loading = true;
        ProgressModule.showProgress(this,"努力加载中！您稍候",false);
    }

    private void hideLoading() {
        loading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before loadData, because the reply handler writes to listView and
        // emptyLayout. The listeners are attached after the first request has been queued.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaction);
        initViews();
        loadData();
        initListeners();

    }



    private void initViews() {
        listView = (ListView) findViewById(R.id.action_list);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Pull-to-refresh header: a Bezier radar that can be dragged sideways, tinted with
        // colorPrimary.
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        // Load-more fires only when the user pulls up, not automatically when the list reaches its
        // end.
        refreshLayout.setEnableAutoLoadMore(false);
        backLayout = (RelativeLayout)findViewById(R.id.action_back);
        emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
    }
    /**
     * First fetch. pageNum and dataList are reset before the request, so the page sent is 0 and
     * the reply starts a new list.
     */
    private void loadData()
    {
        showLoading();
        pageNum=0;
        dataList=new ArrayList<String>();
        // A zero delay queues the request-building Runnable on the current thread's looper. Called
        // from onCreate, it runs after onCreate returns rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each request with a 3 second connect timeout; all
                // other timeouts keep OkHttp's defaults.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                        .build();
                // With no stored token the default is an empty string, and the request still goes
                // out with an empty token field.
                String token = SharedPreferencesUtils.getParam(MyBidActivity.this, "token", "").toString();
                // Form fields are the action name, the stored token, and pageNum, which is 0 here
                // because loadData reset it.
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetMyAuctionIn")
                        .add("token", token)
                        .add("pageNum", String.valueOf(pageNum))
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                // enqueue runs the call on OkHttp's worker threads. Both callbacks therefore run
                // off the main thread and only pass Messages to messageHandler.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj ="网络不给力，请刷新";
                        // The dialog is dismissed here, and hideLoading dismisses it again when
                        // this message is handled.
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A response that is not successful sends the error message, so the
                        // loading dialog opened in showLoading is dismissed on that path too.
                        if (response.isSuccessful()) {
                            try {
                                // A response body can be read only once, so its text is kept in
                                // result and forwarded whole for the handler to parse.
                                String result = response.body().string();
                                JSONObject resultJson = new JSONObject(result);
                                System.out.println(resultJson);

                                // OK means the data field is present, and NK means the server put
                                // an error in errorMsg. Only these two values are acted on.
                                if (resultJson.getString("result").equals("OK")) {

                                    String data = resultJson.get("data").toString();
                                    System.out.println(data);
                                    // For an array, toString of an empty array is exactly "[]".
                                    // "[]" therefore sends what 2, and any other data sends the
                                    // whole reply as what 1.
                                    if (!data.equals("[]")) {
                                        System.out.println("有数据4");

                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        msg.obj = result;

                                        messageHandler.sendMessage(msg);
                                    } else {
                                        System.out.println("没数据");
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        messageHandler.sendMessage(msg);

                                    }
                                } else if (resultJson.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    // getString throws if errorMsg is absent. That lands in the
                                    // catch below, which shows the network error text instead.
                                    msg.obj = resultJson.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
                                }
                            } catch (JSONException err) {
                                System.out.println("json exception");
                                err.printStackTrace();
                                // A reply that is not JSON, or that lacks result, is reported with
                                // the same text as a network failure.
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj ="网络不给力，请刷新";
                                messageHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj ="网络不给力，请刷新";
                            messageHandler.sendMessage(msg);
                        }
                    }

                });

            }
        },0);
    }
    /**
     * Attaches the back button, pull-to-refresh, pull-up load-more and item click handlers.
     * Refresh and load-more each have their own Handler and reply parsing instead of sharing
     * messageHandler, and neither opens the progress dialog.
     */
    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                //下拉刷新
                new Handler().postDelayed(new Runnable() {
                    // Created when this Runnable object is built inside onRefresh, which runs on
                    // the main thread, so it is bound to the main looper. It handles only what 0
                    // and 1, because the refresh request never sends 2.
                    Handler handler = new Handler() {

                        @Override
                        public void handleMessage(Message message) {
                            JSONArray dataArray;
                            switch (message.what) {
                                case 0:
                                {
                                    //错误信息
                                    Toast.makeText(MyBidActivity.this,
                                            message.obj.toString(),
                                            Toast.LENGTH_SHORT).show();
                                    // The refresh header is closed with false on both the error
                                    // path and the success path.
                                    refreshLayout.finishRefresh(false);
                                    // On the token error the stored token is cleared and
                                    // LoginActivity is started on top of this screen; this
                                    // activity is not finished.
                                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {

                                        //清空原来的token，重新登录
                                        SharedPreferencesUtils.setParam(MyBidActivity.this, "token", "");
                                        Intent intent = new Intent(MyBidActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                }
                                case 1:
                                    //界面加载第一页的数据
                                    try {
                                        // The refresh reply has no empty check, so an empty data
                                        // array also comes here. The list becomes empty,
                                        // emptyLayout keeps its current visibility, and pageNum
                                        // still ends at 1.
                                        JSONObject dataJson = new JSONObject(message.obj.toString());
                                        dataArray = (JSONArray) dataJson.get("data");
                                        // pageNum and dataList are reset only after the reply
                                        // parses, so a refresh whose reply fails to parse keeps
                                        // the rows already shown.
                                        pageNum=0;
                                        dataList= new ArrayList<String>();
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            dataList.add(dataArray.get(i).toString());
                                        }

                                        adapter = new MyBidAdapter(MyBidActivity.this, dataList);
                                        listView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        // Page 0 was loaded again, so pageNum ends at 1 whatever
                                        // page load-more had reached. For example, after pages 0
                                        // to 2 (pageNum 3) a refresh sets it back to 1.
                                        pageNum ++;
                                        refreshLayout.finishRefresh(false);
                                    }

                                    catch (JSONException err) {
                                        err.printStackTrace();
                                    }

                            }
                        }
                    };

                    @Override
                    public void run() {

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                                .build();
                        String token = SharedPreferencesUtils.getParam(MyBidActivity.this, "token", "").toString();
                        FormBody body = new FormBody.Builder()
                                .add("action", "doGetMyAuctionIn")
                                .add("token", token)
                                .add("pageNum", "0")
                                .build();
                        Request request = new Request.Builder()
                                .post(body)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj ="网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                handler.sendMessage(msg);
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String result = response.body().string();
                                        JSONObject resultJson = new JSONObject(result);
                                        System.out.println(resultJson);

                                        // Any OK reply is forwarded as what 1, including one with
                                        // an empty data array.
                                        if (resultJson.getString("result").equals("OK")) {

                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            msg.obj = result;

                                            handler.sendMessage(msg);
                                        } else if (resultJson.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = resultJson.getString("errorMsg");
                                            handler.sendMessage(msg);
                                        }
                                    } catch (JSONException err) {
                                        System.out.println("json exception");
                                        err.printStackTrace();
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj ="网络不给力，请刷新";
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj ="网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }
                            }
                        });
                    }
                },0);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                new Handler().postDelayed(new Runnable() {
                    // Main-thread handler for load-more replies. what 0 is an error, 1 is a
                    // non-empty next page, and 2 is an empty page.
                    Handler handler = new Handler() {

                        @Override
                        public void handleMessage(Message message) {
                            JSONArray dataArray;
                            switch (message.what) {
                                case 0:
                                {
                                    //错误信息
                                    Toast.makeText(MyBidActivity.this,
                                            message.obj.toString(),
                                            Toast.LENGTH_SHORT).show();
                                    // On error finishLoadMore(false) is called, as on the success
                                    // and no-more paths.
                                    refreshLayout.finishLoadMore(false);
                                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {

                                        //清空原来的token，重新登录
                                        SharedPreferencesUtils.setParam(MyBidActivity.this, "token", "");
                                        Intent intent = new Intent(MyBidActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                }
                                case 1:
                                    try {
                                        JSONObject dataJson = new JSONObject(message.obj.toString());
                                        dataArray = (JSONArray) dataJson.get("data");
                                        // Appends the page after the existing rows, so list
                                        // positions stay aligned with dataList for the click
                                        // listener.
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            dataList.add(dataArray.get(i).toString());
                                        }

                                        // This uses the adapter from a first load when one exists.
                                        // If no first page has loaded, the adapter is created here.
                                        if (adapter == null) {
                                            adapter = new MyBidAdapter(MyBidActivity.this, dataList);
                                            listView.setAdapter(adapter);
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Only a non-empty page advances pageNum, for example from
                                        // 1 to 2 after page 1 arrives. An empty page (what 2)
                                        // leaves it, so the same page is requested next time.
                                        pageNum ++;
                                        System.out.println(pageNum);
                                        refreshLayout.finishLoadMore(false);
                                    }

                                    catch (JSONException err) {
                                        err.printStackTrace();
                                    }
                                    break;
                                // Tells the user there is nothing more and closes the footer;
                                // pageNum and the list are unchanged.
                                case 2:
                                    //没有更多的数据了
                                    Toast.makeText(MyBidActivity.this,
                                            "没有更多数据了",
                                            Toast.LENGTH_SHORT).show();
                                    refreshLayout.finishLoadMore(false);
                                    break;
                            }
                        }
                    };

                    @Override
                    public void run() {

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                                .build();
                        // pageNum is read when this Runnable runs, so the request asks for the
                        // page after the last one that arrived with data.
                        String token = SharedPreferencesUtils.getParam(MyBidActivity.this, "token", "").toString();
                        FormBody body = new FormBody.Builder()
                                .add("action", "doGetMyAuctionIn")
                                .add("token", token)
                                .add("pageNum", String.valueOf(pageNum))
                                .build();
                        Request request = new Request.Builder()
                                .post(body)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj ="网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                handler.sendMessage(msg);
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String result = response.body().string();
                                        JSONObject resultJson = new JSONObject(result);
                                        System.out.println(resultJson);
                                        if (resultJson.getString("result").equals("OK")) {
                                            JSONArray dataArray = (JSONArray) resultJson.get("data");
                                            // Emptiness is tested here by array length, where
                                            // loadData compares the data text with "[]".
                                            if (dataArray.length() != 0) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = result;

                                                handler.sendMessage(msg);
                                            }
                                            else {
                                                Message msg = Message.obtain();
                                                msg.what = 2;
                                                handler.sendMessage(msg);
                                            }

                                        } else if (resultJson.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = resultJson.getString("errorMsg");
                                            handler.sendMessage(msg);
                                        }
                                    } catch (JSONException err) {
                                        System.out.println("json exception");
                                        err.printStackTrace();
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj ="网络不给力，请刷新";
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj ="网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }
                            }
                        });
                    }
                },0);
            }
        });

        //添加点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reparses the tapped row's stored JSON text and passes its auctionId, as the
                // cooperationId extra with pageTag "1", to MyAuctionDetailActivity.
                Intent intent = new Intent(MyBidActivity.this,MyAuctionDetailActivity.class);
                try {
                    // position indexes dataList directly. That holds because the adapter is
                    // constructed with dataList, and load-more only appends to it.
                    JSONObject jsonObject = new JSONObject(dataList.get(position));
                    // get throws JSONException if auctionId is missing. In that case pageTag is
                    // absent too, because it is added after cooperationId.
                    intent.putExtra("cooperationId",jsonObject.get("auctionId").toString());
                    intent.putExtra("pageTag","1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The detail screen opens even if parsing failed. In that case the intent carries
                // no cooperationId extra.
                startActivity(intent);
            }
        });
    }
}
