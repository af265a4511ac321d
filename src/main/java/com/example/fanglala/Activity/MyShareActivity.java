/*
 * Shows one of two paged lists of shares, chosen by pageTag, and reloads it on tab taps, on
 * pull-to-refresh and whenever refreshData is called from outside. refreshData restarts at page 0
 * and load asks for page pageNum. Each page that arrives with rows increments pageNum, so
 * load-more continues where the last page ended. load is told which handler codes to use, 1 and 2
 * for a first page or 3 and 4 for a further one, so a single request path serves both cases. All
 * list changes happen in the handler on the main thread, which also ends the refresh animations
 * and closes the progress dialog.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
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

/**
 * "我的分享", page 0 of the house-resources tab: the shares I made ("0") and the shares I joined
 * ("1"), each row opening MyShareDetailActivity with its shareID and that pageTag.
 */
public class MyShareActivity extends Activity {
    private ListView listView;
    /**
     * Each entry is one share's JSON object text; the adapter holds this same list, so it is
     * changed in place.
     */
    private ArrayList<String> shares = new ArrayList<String>();
    private AuctionHallAdapter adapter;
    private RefreshLayout refreshLayout;
    private LinearLayout loadingView;
    private TextView mineTab, joinedTab;
    private String pageTag = "0";
    /**
     * Page to ask for next. Example: after a refresh it is 0; a first page with rows makes it 1,
     * so the next load-more asks for page 1.
     */
    private int pageNum;
    /**
     * Set when refreshData shows the progress dialog and cleared by any handler message; onStop
     * reads it to close the dialog.
     */
    private boolean loading;

    /** 0 shows an error, 1 a first page, 2 an empty list, 3 a further page, 4 no further page. */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any answer ends the wait, so the progress dialog closes on errors too.
            loading = false;
            ProgressModule.dismissProgress();
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyShareActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // This server text means the token is no longer accepted; clearing it makes
                    // later refreshes show the empty layout without sending a request.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(MyShareActivity.this, "token", "");
                    }
                    // Both animations are ended as failed, because the same error path serves
                    // refresh and load-more.
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                    break;
                case 1:
                    loadingView.setVisibility(View.GONE);
                    // No break here: a first page clears the old rows and then falls into case 3,
                    // which appends, so both codes share the parsing below.
                    shares.clear();
                case 3:
                    try {
                        JSONArray data = new JSONObject(msg.obj.toString()).getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            shares.add(data.get(i).toString());
                        }
                        adapter.notifyDataSetChanged();
                        // Counts the pages received, which gives the next page number to request.
                        pageNum++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refreshLayout.finishRefresh(true);
                    refreshLayout.finishLoadMore(true);
                    break;
                case 2:
                    // An empty first page shows the empty layout and resets the page count.
                    loadingView.setVisibility(View.VISIBLE);
                    shares.clear();
                    adapter.notifyDataSetChanged();
                    pageNum = 0;
                    refreshLayout.finishRefresh(true);
                    break;
                case 4:
                    // An empty further page keeps the rows and pageNum, so another load-more asks
                    // for the same page again.
                    Toast.makeText(MyShareActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                    refreshLayout.finishLoadMore(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share);
        listView = findViewById(R.id.my_share_list);
        refreshLayout = findViewById(R.id.my_share_refresh_layout);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        // Load-more starts only when the user pulls up, never automatically at the end of the
        // list.
        refreshLayout.setEnableAutoLoadMore(false);
        loadingView = findViewById(R.id.my_share_empty_layout);
        mineTab = findViewById(R.id.my_share_mine_tab);
        joinedTab = findViewById(R.id.my_share_joined_tab);
        adapter = new AuctionHallAdapter(this, shares, 1, false, true, false, false);
        listView.setAdapter(adapter);
        // Sets the tag and colours only; no data is requested here, it comes through refreshData.
        showTab("0");
        initListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a refresh shows the dialog, so only then is there one to close when the screen
        // stops.
        if (loading) {
            ProgressModule.dismissProgress();
        }
    }

    /** Reloads the first page of the list shown (HouseResourceFragment calls it when the page shows). */
    public void refreshData() {
        pageNum = 0;
        String token = SharedPreferencesUtils.getParam(this, "token", "").toString();
        // Without a token no request is made and the empty layout shows.
        if (token.equals("")) {
            loadingView.setVisibility(View.VISIBLE);
            return;
        }
        loading = true;
        ProgressModule.showProgress(this, "数据加载中请稍后", true);
        // Codes 1 and 2: rows replace the list, and an empty answer shows the empty layout.
        load(token, 1, 2);
    }

    private void initListeners() {
        mineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showTab clears the rows first, so the other tab's entries never mix with these
                // while the request runs.
                showTab("0");
                refreshData();
            }
        });
        joinedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab("1");
                refreshData();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                refreshData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                // Codes 3 and 4: rows are appended and an empty page only shows a toast; no
                // progress dialog is shown for this path.
                load(SharedPreferencesUtils.getParam(MyShareActivity.this, "token", "").toString(), 3, 4);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyShareActivity.this, MyShareDetailActivity.class);
                try {
                    // The row's key is shareId, passed on under the extra name shareID; a row
                    // without it opens nothing.
                    intent.putExtra("shareID", new JSONObject(shares.get(position)).getString("shareId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // The detail screen is told which tab the row came from.
                intent.putExtra("pageTag", pageTag);
                startActivity(intent);
            }
        });
    }

    private void showTab(String tag) {
        pageTag = tag;
        // The chosen tab gets the darker text colour.
        mineTab.setTextColor(Color.parseColor(tag.equals("0") ? "#333333" : "#999999"));
        joinedTab.setTextColor(Color.parseColor(tag.equals("1") ? "#333333" : "#999999"));
        shares.clear();
        adapter.notifyDataSetChanged();
    }

    /** Asks for page pageNum of the list shown; rows come back as what rows, an empty page as what empty. */
    private void load(final String token, final int rows, final int empty) {
        // pageTag 0 asks for doGetMyShare, any other value for doGetMyInShare.
        FormBody body = new FormBody.Builder()
                .add("action", pageTag.equals("0") ? "doGetMyShare" : "doGetMyInShare")
                .add("token", token)
                .add("pageNum", String.valueOf(pageNum))
                .build();
        Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
        new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendMessage(handler.obtainMessage(0, "网络不给力，请刷新"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String text = response.body().string();
                    JSONObject json = new JSONObject(text);
                    if (json.getString("result").equals("OK")) {
                        // The whole answer text is passed on, not only data, so the handler reads
                        // data out of it again.
                        boolean none = json.getJSONArray("data").length() == 0;
                        handler.sendMessage(handler.obtainMessage(none ? empty : rows, text));
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, json.getString("errorMsg")));
                    }
                } catch (JSONException e) {
                    // An unparseable answer sends no message, so the handler does not run for it.
                    e.printStackTrace();
                }
            }
        });
    }
}
