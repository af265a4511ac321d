/*
 * Shows a scrollable list of articles fetched from ConstUtils.apiUrl by form POSTs whose action is
 * doGetWxmaterial, type news, plus a numeric offset, and opens a tapped article's url in
 * ArticleWebActivity. Pull-to-refresh restarts from offset 0 with a fresh list and adapter, while
 * pull-up load-more sends the current offset and appends what comes back. OkHttp runs each call
 * off the UI thread, and its callbacks never touch views: they post numbered Messages to Handlers
 * built on the UI thread, which then change the shared articles list, the adapter and offset. The
 * back key is intercepted so that leaving takes two presses within two seconds.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.ArticleListAdapter;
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

public class ArticleListActivity extends Activity {
    private ListView listView;
    /**
     * Each element is one article's JSON object kept as a string; the adapter renders these and
     * item clicks parse them again for "url". Every path that swaps in a new list also builds and
     * sets a new adapter over it.
     */
    private ArrayList<String> articles;
    private ArticleListAdapter adapter;
    /**
     * Number of pages applied since the last reset, sent as the "offset" form field. It is zeroed
     * on refresh and raised by one each time a page of results is applied, so a successful refresh
     * leaves it at 1 and the next load-more asks for offset 1.
     */
    private int offset;
    private RefreshLayout refreshLayout;
    private LinearLayout loadingView;
    /**
     * Cleared by dismissProgress on every message the main handler receives; onStop dismisses the
     * ProgressModule indicator only while this is still true.
     */
    private boolean loading;
    /**
     * Epoch milliseconds of the last back press that showed the exit hint; it starts at 0, so the
     * first press always falls outside the two-second window.
     */
    private long lastBackPressTime;

    private int page = 1;

    /**
     * Built without a Looper argument while the activity is constructed on the UI thread, so
     * handleMessage runs on that thread and may touch views. what 0 shows msg.obj as a toast, 1
     * replaces the list with the response's "data" array, 2 shows loadingView over an emptied
     * list, and 3 calls initData.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs first for every message, whatever its what code, so a success, an empty result
            // or an error all end the loading state.
            dismissProgress();
            switch (msg.what) {
                case 0:
                    Toast.makeText(ArticleListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text for a bad or expired token clears the stored
                    // token; any other error message leaves it in place.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(ArticleListActivity.this,"token","");
                    }
                    break;
                case 1:
                    loadingView.setVisibility(View.GONE);
                    // Unlike load-more, this path replaces the list contents instead of appending,
                    // so applying a response twice does not duplicate rows.
                    articles.clear();
                    try {
                        JSONArray jsonArray = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            articles.add(jsonArray.get(i).toString());
                        }
                        adapter.notifyDataSetChanged();
                        // Counts this page as applied, so a later load-more asks for the next
                        // offset.
                        offset++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    loadingView.setVisibility(View.VISIBLE);
                    // An empty page installs a fresh empty list and adapter, shows loadingView and
                    // resets offset to 0, so the next load-more asks for the first page again.
                    articles = new ArrayList<String>();
                    adapter = new ArticleListAdapter(ArticleListActivity.this, articles);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    offset = 0;
                    break;
                case 3:
                    initData();
                    break;
            }
        }
    };

    /**
     * Ends the loading state both in this activity's flag and in ProgressModule; the main handler
     * calls it on the UI thread.
     */
    private void dismissProgress() {
        loading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_list_layout);
        initView();
        initData();
        initListeners();
        System.out.println("我的分享页面加载");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loading) {
            ProgressModule.dismissProgress();
        }
    }

    /**
     * Clears the screen to an empty list at offset 0 and refetches the first page through the main
     * handler: a non-empty data array fills the list (what 1), an empty one resets it (what 2), a
     * server NK shows its errorMsg (what 0) and a network failure shows a retry toast (what 0).
     */
    public void refreshData() {
        System.out.println("我的分享页面refreshData");
        page = 1;
        // INVISIBLE rather than GONE, so the view keeps its space in the layout while the request
        // runs.
        loadingView.setVisibility(View.INVISIBLE);

        offset = 0;
        articles = new ArrayList<String>();
        adapter = new ArticleListAdapter(ArticleListActivity.this, articles);
        listView.setAdapter(adapter);

        // A zero delay still defers the request to a later pass of the UI thread's message queue,
        // after the empty adapter above is in place.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A new client is built for every request with only the connect timeout set, at 3
                // seconds, so an unreachable host fails within about that time.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                String token = SharedPreferencesUtils.getParam(ArticleListActivity.this, "token", "").toString();
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetWxmaterial")
                        .add("type", "news")
                        .add("offset", String.valueOf(offset))
                        .build();
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call = client.newCall(request);
                // enqueue returns at once and calls back on an OkHttp worker thread, which is why
                // results reach the handler as Messages instead of touching views here.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                // The body can be read only once, so the raw string is kept and
                                // passed on as msg.obj for the handler to parse again.
                                String responseString = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseString);
                                System.out.println(jsonObject);
                                if (jsonObject.getString("result").equals("OK")) {
                                    String temp = jsonObject.get("data").toString();
                                    System.out.println(temp);
                                    // data is compared in string form: an array with no items
                                    // prints as "[]" and JSON null as "null", and both count as an
                                    // empty page.
                                    if (!temp.equals("[]")&&!temp.equals("null")){
                                        System.out.println("有数据1");
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        msg.obj = responseString;
                                        handler.sendMessage(msg);
                                    }else {
                                        System.out.println("没数据");
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        handler.sendMessage(msg);
                                    }

                                } else if (jsonObject.getString("result").equals("NK")) {
                                    // Any result other than OK or NK sends no message, so the
                                    // handler does not run for it.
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

    private void initView() {
        listView = findViewById(R.id.article_list);
        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        // Load-more then runs only when the user pulls up, not automatically on reaching the end
        // of the list.
        refreshLayout.setEnableAutoLoadMore(false);
        loadingView = findViewById(R.id.loading_layout);

    }

    /**
     * Only logs; onCreate calls it, and what 3 on the main handler calls it again.
     */
    private void initData() {
        System.out.println("我的分享页面initData");

    }

    private void initListeners() {

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                // A pull-to-refresh starts again from page zero with a new backing list. An
                // adapter over the new list is installed at once, and the response installs
                // another one.
                offset = 0;
                articles = new ArrayList<>();
                adapter = new ArticleListAdapter(ArticleListActivity.this, articles);
                listView.setAdapter(adapter);
                loadingView.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    // Created when this Runnable is constructed inside onRefresh on the UI thread,
                    // so messages sent from the OkHttp callbacks below are handled on that thread.
                    // It closes the refresh header for what 0, 1 and 3.
                    Handler responseHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(ArticleListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    refreshlayout.finishRefresh(false);
                                    break;
                                case 1:
                                    try {
                                        // getJSONArray throws JSONException when "data" is missing
                                        // or not an array, such as JSON null, and the catch below
                                        // closes the header.
                                        JSONArray jsonArray = new JSONObject(msg.obj.toString()).getJSONArray("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            articles.add(jsonArray.get(i).toString());
                                        }
                                        // A new adapter is set over articles after appending,
                                        // instead of notifying the one set in onRefresh.
                                        adapter = new ArticleListAdapter(ArticleListActivity.this, articles);
                                        listView.setAdapter(adapter);
                                        // offset was 0 when the request went out, so a successful
                                        // refresh leaves it at 1 for the next load-more.
                                        offset++;
                                        // The refresh header is closed here on a successful parse;
                                        // every other outcome closes it as well.
                                        refreshlayout.finishRefresh(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        refreshlayout.finishRefresh(false);
                                    }

                                    break;
                                case 3:
                                    refreshlayout.finishRefresh(false);
                                    break;
                            }
                        }
                    };

                    public void run() {

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        // Set to 0 again here as well, so the request asks for the first page even
                        // if offset changed after onRefresh returned.
                        offset = 0;
                        String token = SharedPreferencesUtils.getParam(ArticleListActivity.this, "token", "").toString();
                        FormBody formBody = new FormBody.Builder()
                                .add("action", "doGetWxmaterial")
                                .add("type", "news")
                                .add("offset", String.valueOf(offset))
                                .build();
                        Request request = new Request.Builder()
                                .post(formBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                responseHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String responseString = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseString);
                                        System.out.println(jsonObject);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            msg.obj = responseString;
                                            responseHandler.sendMessage(msg);
                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            responseHandler.sendMessage(msg);
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                        // A body that is not valid JSON or lacks "result" sends
                                        // what 3, which only closes the refresh header.
                                        responseHandler.sendEmptyMessage(3);
                                    }
                                } else {
                                    // An HTTP status outside 200 to 299 also closes the header
                                    // through what 3, without a toast.
                                    responseHandler.sendEmptyMessage(3);
                                }

                            }
                        });
                    }
                }, 0);


            }
        });
        // Load-more requests the page at the current offset and appends it to the existing list;
        // its own responseHandler closes the footer for what 0 and 2 and after a page is appended.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshlayout) {
                new Handler().postDelayed(new Runnable() {
                    Handler responseHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(ArticleListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    refreshlayout.finishLoadMore(false);
                                    break;
                                case 1:
                                    try {
                                        JSONArray jsonArray = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Appended to the list the current adapter was built
                                            // over, so notifyDataSetChanged is enough and no new
                                            // adapter is set.
                                            articles.add(jsonArray.get(i).toString());
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Example: after a refresh offset is 1; this request sent
                                        // offset=1 and, with items returned, offset becomes 2 for
                                        // the next pull-up.
                                        offset++;
                                        System.out.println(offset);

                                        refreshlayout.finishLoadMore(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                case 2:
                                    // An empty page leaves offset unchanged, so pulling up again
                                    // asks for the same offset.
                                    Toast.makeText(ArticleListActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                    refreshlayout.finishLoadMore(false);
                                    break;
                            }
                        }
                    };

                    public void run() {

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        String token = SharedPreferencesUtils.getParam(ArticleListActivity.this, "token", "").toString();
                        // Sends offset as it stands when the runnable runs, which is the number of
                        // pages applied so far.
                        FormBody formBody = new FormBody.Builder()
                                .add("action", "doGetWxmaterial")
                                .add("type", "news")
                                .add("offset", String.valueOf(offset))
                                .build();
                        Request request = new Request.Builder()
                                .post(formBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                responseHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String responseString = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseString);
                                        System.out.println(jsonObject);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            // If "data" is not an array, such as JSON null, it is
                                            // treated as an empty result.
                                            JSONArray data = jsonObject.optJSONArray("data");
                                            // Zero items, whether from an empty array or no array,
                                            // sends what 2 for the no-more-data toast; any other
                                            // count sends the raw response as what 1.
                                            int temp = data == null ? 0 : data.length();
                                            if (temp!=0){
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = responseString;
                                                responseHandler.sendMessage(msg);
                                            }else {
                                                Message msg = Message.obtain();
                                                msg.what = 2;
                                                responseHandler.sendMessage(msg);
                                            }

                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            responseHandler.sendMessage(msg);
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
        // Each row maps to articles at the same position; the stored string is parsed and its
        // "url" value passed to ArticleWebActivity as the "url" extra. A row that is not valid
        // JSON or has no url is only logged and nothing opens.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(ArticleListActivity.this, ArticleWebActivity.class);
                    intent.putExtra("url", new JSONObject(articles.get(position).toString()).get("url").toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//监控/拦截/屏蔽返回键
            System.out.println("press");
            handleBackKey();
            // Returning true consumes the back key, so Activity's default back handling does not
            // run and only handleBackKey decides when to leave.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press, or one more than 2000 ms after the last hint, shows the hint and records
     * the time; a press within 2000 ms exits. Example: hint at 10000, a press at 11500 is 1500 ms
     * later and exits, while one at 12500 is 2500 ms later and shows the hint again, restarting
     * the window there.
     */
    public void handleBackKey() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            // After finish, System.exit(0) ends the whole app process, not just this activity.
            System.exit(0);
        }

    }

}
