/*
 * Shows the agents the signed-in user follows in a horizontal strip and, beneath it, a paged list
 * of the selected agent's houses or articles, chosen by two tabs and extended by pull-to-refresh
 * and pull-up load-more. Each request is a form POST to ConstUtils.apiUrl whose action field
 * selects the data, carrying the saved token. OkHttp runs it off the main thread, and its
 * callbacks pass results to main-thread Handlers as numbered messages. Start-up fetches the
 * agents, selects the first one and requests its first house page. The fields agentId, tabType,
 * pageNum and items carry selection and paging state between all listeners and handlers.
 */
package com.example.fanglala.Activity.NotificationCompFragmentActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Activity.ArticleDetailActivity;
import com.example.fanglala.Adapter.EntityAdapter.StarGroupListAdapter;
import com.example.fanglala.Adapter.EntityAdapter.StarGroupListItemArticleAdapter;
import com.example.fanglala.Adapter.EntityAdapter.StarGroupListItemHouseAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.Listener.RecyclerViewClickSupport;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is enqueued on OkHttp, and every view change is made on the main thread, either
 * through handler or through a per-request responseHandler created inside a listener.
 */
public class StarGroupListActivity extends Activity {
    /**
     * Horizontal strip of followed agents. It is shown when the agent request returns rows, and
     * hidden in favour of agentEmptyView when that request returns an empty array.
     */
    private RecyclerView agentRecyclerView;
    private int tabType = 0; //0 for house, 1 for article
    private LinearLayout houseTab;
    private TextView houseTabText;
    private View houseIndicator;
    private LinearLayout articleTab;
    private TextView articleTabText;
    private View articleIndicator;
    /**
     * Each followed agent as raw JSON text, in the order the server sent them. A click position in
     * agentRecyclerView indexes this list, and the chosen text is parsed again to read agentId.
     */
    private ArrayList<String> agentList;
    private StarGroupListAdapter agentAdapter;
    /**
     * Placeholder under the tabs for an agent with no houses or articles. It is hidden before each
     * listing request and made visible again by codes 5 and 7 or by an empty refresh.
     */
    private LinearLayout emptyView;
    /**
     * Shown in place of the agent strip when the user follows no agents.
     */
    private LinearLayout agentEmptyView;
    private RefreshLayout refreshLayout;
    /**
     * Zero-based index of the next page to request. Every listing that starts over sets it to 0,
     * and each page that arrives with rows adds 1. A tab click sends 0 and its reply moves it to
     * 1; the next load-more sends 1 and on success moves it to 2. An empty load-more reply leaves
     * it unchanged, so the same page is asked for again next time.
     */
    private int pageNum;
    /**
     * Selected agent, sent with every listing request. The empty string means none is selected or
     * the user follows nobody. Refresh, load-more and both tab clicks then show a toast instead of
     * making a request.
     */
    private String agentId = "";
    /**
     * Rows of the visible tab as JSON text. Load-more appends to it. Tab switches, agent clicks
     * and refresh replace it with a new list. Item clicks index into it by position.
     */
    private ArrayList<String> items;
    private ListView listView;
    private StarGroupListItemHouseAdapter houseAdapter;
    private StarGroupListItemArticleAdapter articleAdapter;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always lands in the toast branch.
     */
    private long lastBackTime;
    private MyListener refreshListener;
    /**
     * True between showLoading and hideLoading, so onStop dismisses the progress dialog only after
     * one was opened through showLoading.
     */
    private boolean loading;
    /**
     * Main-thread receiver for the start-up, agent-click and tab-click requests. Code 0 shows
     * msg.obj as a toast, 1 fills the agent strip, 2 handles an empty agent list and 3 reloads
     * everything. Codes 4 and 6 show a first page of houses or articles, and 5 and 7 show that tab
     * as empty. Created in a field initializer on the main thread, it is bound to the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch, so any message, error toasts included, closes the progress
            // dialog and clears loading.
            hideLoading();
            switch(msg.what) {
                case 0:
                    Toast.makeText(StarGroupListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    agentList = new ArrayList<>();
                    JSONObject json = null;
                    try {
                        // msg.obj is the JSONObject built in onResponse. It is turned back into
                        // text and parsed again, so a String payload would be handled the same
                        // way.
                        json = new JSONObject(msg.obj.toString());
                        JSONArray data = (JSONArray) json.get("data");
                        // Each array element is kept as its own JSON text. For an element whose
                        // agentId is 7, the stored string is that object's text, and parsing it
                        // later yields agentId "7".
                        for(int i = 0; i < data.length(); i++) {
                            agentList.add(data.get(i).toString());
                        }
                        LinearLayoutManager layoutManager = new LinearLayoutManager(StarGroupListActivity.this);
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        agentRecyclerView.setLayoutManager(layoutManager);
                        agentAdapter = new StarGroupListAdapter(agentList, StarGroupListActivity.this);
                        agentRecyclerView.setAdapter(agentAdapter);
                        agentRecyclerView.setVisibility(RecyclerView.VISIBLE);
                        agentEmptyView.setVisibility(View.GONE);

                        // The first agent in the reply becomes the selection, so after start-up or
                        // a reload the list always shows entry 0's houses, whichever agent was
                        // tapped before.
                        JSONObject agent = new JSONObject(agentList.get(0).toString());
                        agentId = agent.get("agentId").toString();
                        // loadHouses uses the pageNum of 0 that loadFocusedAgents set, so page 0
                        // is requested. Calling it at any other time sends whatever pageNum holds
                        // then.
                        loadHouses();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // No followed agents: the strip is swapped for agentEmptyView and agentId is
                // cleared. This makes refresh, load-more and the tabs refuse to send requests.
                case 2:
                    agentRecyclerView.setVisibility(RecyclerView.GONE);
                    agentEmptyView.setVisibility(View.VISIBLE);
                    agentId = "";
                    break;
                // Sent by refreshListener. initData starts the full reload from the agent list
                // again.
                case 3:
                    initData();
                    break;
                // First page of houses: items is replaced by the reply's rows, a new house adapter
                // is set on listView, and pageNum moves past the page just shown, for example from
                // 0 to 1.
                case 4:
                    items = new ArrayList<>();
                    emptyView.setVisibility(View.GONE);
                    try {
                        JSONObject data = new JSONObject(msg.obj.toString());
                        JSONArray list = (JSONArray) data.get("data");
                        for(int i = 0; i < list.length(); i++) {
                            items.add(list.get(i).toString());
                        }
                        houseAdapter = new StarGroupListItemHouseAdapter(StarGroupListActivity.this, items, refreshListener);
                        listView.setAdapter(houseAdapter);
                        houseAdapter.notifyDataSetChanged();
                        pageNum ++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // On every path that sends code 5, items was already replaced by an empty list
                // before the request went out, so this adapter starts with no rows and emptyView
                // is shown.
                case 5:
                    houseAdapter = new StarGroupListItemHouseAdapter(StarGroupListActivity.this, items, refreshListener);
                    listView.setAdapter(houseAdapter);
                    items = new ArrayList<>();
                    houseAdapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    break;
                // Same steps as code 4, but for the article tab and the article adapter.
                case 6:
                    items = new ArrayList<>();
                    emptyView.setVisibility(View.GONE);
                    try {
                        JSONObject data = new JSONObject(msg.obj.toString());
                        JSONArray list = (JSONArray) data.get("data");
                        for(int i = 0; i < list.length(); i++) {
                            items.add(list.get(i).toString());
                        }
                        articleAdapter = new StarGroupListItemArticleAdapter(StarGroupListActivity.this, items, refreshListener);
                        listView.setAdapter(articleAdapter);
                        articleAdapter.notifyDataSetChanged();
                        pageNum ++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Empty article page, handled like code 5. Only the article tab click sends it,
                // and that click has already emptied items.
                case 7:
                    articleAdapter = new StarGroupListItemArticleAdapter(StarGroupListActivity.this, items, refreshListener);
                    listView.setAdapter(articleAdapter);
                    items = new ArrayList<>();
                    articleAdapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_group_list);
        // initViews must run first, because initData and setupListeners use the views it looks up.
        initViews();
        // initData only posts its request, so setupListeners still runs before any reply reaches
        // handler. refreshListener is therefore set by the time any adapter is built.
        initData();
        setupListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes a progress dialog still open when the activity leaves the screen. The loading
        // flag is left as it is.
        if(loading) {
            ProgressModule.dismissProgress();
        }
    }

    /**
     * Starts the whole screen over: shows the progress dialog, resets paging, then fetches the
     * followed agents. A reply with rows sends code 1 and an empty array sends code 2. An NK
     * result sends code 0 with the server's errorMsg, and a network failure sends code 0 with a
     * fixed message. A non-success HTTP status, any other result, or a JSON parse error sends
     * nothing.
     */
    public void loadFocusedAgents() {
        showLoading();
        pageNum = 0;
        items = new ArrayList<>();
        // A zero delay still queues the Runnable, so it runs on the main thread after the current
        // callback returns. The request itself is enqueued, so the network wait happens on
        // OkHttp's threads.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // The token is read again for every request, so a token saved after start-up is
                // used by the next call.
                String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                // A new client is built for each request, with a 3-second limit on opening the
                // connection.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build()
                        ;
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetMyFocusSuperAgentList")
                        .add("token", token)
                        .build();
                Request request = new Request.Builder().post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                // enqueue calls onFailure or onResponse on a background thread. That is why every
                // outcome is passed to handler as a Message instead of touching views here.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(response.isSuccessful()) {
                            JSONObject json = null;
                            try {
                                // A response body can be read only once, so its text is kept in
                                // res and parsed from there.
                                String res = response.body().string();
                                json = new JSONObject(res);
                                System.out.println(json);
                                if(json.getString("result").equals("OK")) {
                                    // An empty JSON array prints as [], so this string test tells
                                    // a reply with no agents from one with rows.
                                    if(json.get("data").toString().equals("[]")) {
                                        Message mes = Message.obtain();
                                        mes.what = 2;
                                        handler.sendMessage(mes);
                                    } else {
                                        Message mes = Message.obtain();
                                        mes.what = 1;
                                        mes.obj = json;
                                        handler.sendMessage(mes);
                                    }
                                } else if(json.getString("result").equals("NK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 0;
                                    mes.obj = json.getString("errorMsg");
                                    handler.sendMessage(mes);
                                }
                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } , 0);
    }

    /**
     * Looks up every view used later and configures the refresh layout. It must run before any
     * listener or handler touches these fields.
     */
    private void initViews() {
        agentRecyclerView = (RecyclerView) findViewById(R.id.star_group_agent_list);
        listView = (ListView) findViewById(R.id.listview);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // The refresh header is a BezierRadarHeader tinted with colorPrimary and allowed to follow
        // horizontal drags.
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        refreshLayout.setEnableAutoLoadMore(false);
        //empty view
        emptyView = (LinearLayout) findViewById(R.id.article_list_empty_view);
        // tabs
        houseTab = (LinearLayout) findViewById(R.id.star_group_tab_house);
        houseTabText = (TextView) findViewById(R.id.star_group_tab_house_text);
        houseIndicator = findViewById(R.id.star_group_tab_house_indicator);
        articleTab = (LinearLayout) findViewById(R.id.star_group_tab_article);
        articleTabText = (TextView) findViewById(R.id.star_group_tab_article_text);
        articleIndicator = findViewById(R.id.star_group_tab_article_indicator);
        agentEmptyView = (LinearLayout) findViewById(R.id.article_list_agent_empty_view);
    }

    /**
     * Single entry point for a full reload, used by onCreate and by handler code 3.
     */
    private void initData() {
        loadFocusedAgents();
    }

    /**
     * Requests the house page at the current pageNum for the current agentId and reports through
     * handler codes 4, 5 or 0, as the house tab click does, but without opening the progress
     * dialog. Its only caller, handler code 1, relies on loadFocusedAgents having set pageNum and
     * items first.
     */
    private void loadHouses() {
        emptyView.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build()
                        ;
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetMyFocusSuperAgentHouse")
                        .add("token", token)
                        .add("pageNum", String.valueOf(pageNum))
                        .add("agentId", agentId)
                        .build();
                Request request = new Request.Builder().post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(response.isSuccessful()) {
                            JSONObject json = null;
                            try {
                                String res = response.body().string();
                                json = new JSONObject(res);
                                System.out.println(json);
                                if(json.getString("result").equals("OK")) {
                                    // Same [] test as for agents: an empty page sends code 5, and
                                    // a page with rows sends code 4.
                                    if(json.get("data").toString().equals("[]")) {
                                        Message mes = Message.obtain();
                                        mes.what = 5;
                                        handler.sendMessage(mes);
                                    } else {
                                        Message mes = Message.obtain();
                                        mes.what = 4;
                                        mes.obj = json;
                                        handler.sendMessage(mes);
                                    }
                                } else if(json.getString("result").equals("NK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 0;
                                    mes.obj = json.getString("errorMsg");
                                    handler.sendMessage(mes);
                                }
                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } , 0);
    }

    /**
     * Wires every user action. It is called once from onCreate, after initData, and also creates
     * refreshListener, which adapters built later depend on.
     */
    private void setupListeners() {
        //on click listener for agents
        new RecyclerViewClickSupport(agentRecyclerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // agentList is the list the adapter was given in handler code 1, so the tapped
                // child's adapter position is used as an index into it.
                int position = agentRecyclerView.getChildAdapterPosition(v);
                try {
                    JSONObject agent = new JSONObject(agentList.get(position).toString());
                    // The tapped agent becomes the selection for every later refresh, load-more
                    // and tab click.
                    agentId = agent.get("agentId").toString();

                    // switch to house
                    tabType = 0;
                    // Switches the tab look back to houses. The selected tab gets #333333 text at
                    // size 15 and a visible indicator. The other tab gets #666666 text at size 12
                    // and an indicator that is invisible but keeps its space.
                    houseIndicator.setVisibility(View.VISIBLE);
                    houseTabText.setTextColor(Color.parseColor("#333333"));
                    houseTabText.setTextSize(15);
                    articleIndicator.setVisibility(View.INVISIBLE);
                    articleTabText.setTextColor(Color.parseColor("#666666"));
                    articleTabText.setTextSize(12);
                    // From here the steps match the house tab click: progress dialog, page 0 and
                    // empty items, then a request whose reply comes back as code 4, 5 or 0.
                    showLoading();
                    pageNum = 0;
                    items = new ArrayList<>();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build()
                                    ;
                            FormBody body = new FormBody.Builder()
                                    .add("action", "doGetMyFocusSuperAgentHouse")
                                    .add("token", token)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("agentId", agentId)
                                    .build();
                            Request request = new Request.Builder().post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    handler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Here a non-success HTTP status sends no message, while the
                                    // refresh and load-more requests report it as code 0.
                                    if(response.isSuccessful()) {
                                        JSONObject json = null;
                                        try {
                                            String res = response.body().string();
                                            json = new JSONObject(res);
                                            System.out.println(json);
                                            if(json.getString("result").equals("OK")) {
                                                if(json.get("data").toString().equals("[]")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 5;
                                                    handler.sendMessage(mes);
                                                } else {
                                                    Message mes = Message.obtain();
                                                    mes.what = 4;
                                                    mes.obj = json;
                                                    handler.sendMessage(mes);
                                                }
                                            } else if(json.getString("result").equals("NK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 0;
                                                mes.obj = json.getString("errorMsg");
                                                handler.sendMessage(mes);
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } , 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
        new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        //listener for refresh and load more
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // No agent selected: the spinner is stopped at once and no request is made.
                if(agentId.equals("")) {
                    Toast.makeText(StarGroupListActivity.this, "请先关注一位大V", Toast.LENGTH_SHORT).show();
                    refreshLayout.finishRefresh(false);
                } else {
                    // Refresh restarts the current tab at page 0 but keeps items until the reply
                    // arrives, so the old rows stay on screen meanwhile. The agent strip itself is
                    // not reloaded.
                    pageNum = 0;
                    emptyView.setVisibility(View.GONE);
                    // Of these two calls the second wins, leaving emptyView invisible but still
                    // taking its layout space.
                    emptyView.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable(){
                        // Created when the Runnable is constructed inside onRefresh on the main
                        // thread, so this Handler is bound to the main looper and may touch views.
                        // Code 0 shows a toast and stops the spinner. Code 1 rebuilds the list for
                        // the current tabType.
                        Handler responseHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch(msg.what) {
                                    case 0: {
                                        Toast.makeText(StarGroupListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishRefresh(false);
                                        break;
                                    }
                                    case 1: {
                                        JSONObject json = null;
                                        try {
                                            // Here msg.obj is the raw response text, not a
                                            // JSONObject.
                                            json = new JSONObject(msg.obj.toString());
                                            JSONArray data = (JSONArray) json.get("data");
                                            items = new ArrayList<>();
                                            for (int i = 0; i < data.length(); i++) {
                                                // Rows are added to the items list that was just
                                                // made. A new adapter is then built around that
                                                // list.
                                                items.add(data.get(i).toString());
                                            }
                                            if(tabType == 0) {
                                                houseAdapter = new StarGroupListItemHouseAdapter(StarGroupListActivity.this, items, refreshListener);
                                                listView.setAdapter(houseAdapter);
                                            } else {
                                                articleAdapter = new StarGroupListItemArticleAdapter(StarGroupListActivity.this, items, refreshListener);
                                                listView.setAdapter(articleAdapter);
                                            }
                                            pageNum ++;
                                            // An empty first page still replaces the list with no
                                            // rows and then shows emptyView, and pageNum is still
                                            // increased, for example from 0 to 1.
                                            if(data.length() == 0) {
                                                emptyView.setVisibility(View.VISIBLE);
                                            }
                                            // The spinner is stopped here on success, and by code 0
                                            // on an error.
                                            refreshLayout.finishRefresh(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            }
                        };
                        // Chooses the house or article action from tabType at the moment the
                        // Runnable runs.
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build()
                                    ;
                            FormBody body = null;
                            if(tabType == 0) {
                                body = new FormBody.Builder()
                                        .add("action", "doGetMyFocusSuperAgentHouse")
                                        .add("token", token)
                                        .add("pageNum", String.valueOf(pageNum))
                                        .add("agentId", agentId)
                                        .build();
                            } else {
                                body = new FormBody.Builder()
                                        .add("action", "doGetMyFocusSuperAgentArticle")
                                        .add("token", token)
                                        .add("pageNum", String.valueOf(pageNum))
                                        .add("agentId", agentId)
                                        .build();
                            }
                            Request request = new Request.Builder().post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    // Network failures go to responseHandler, which shows the
                                    // toast and stops the refresh spinner.
                                    responseHandler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Every OK reply goes to code 1, even one with an empty data
                                    // array. The empty case is handled inside responseHandler.
                                    if(response.isSuccessful()) {
                                        JSONObject json = null;
                                        try {
                                            String res = response.body().string();
                                            json = new JSONObject(res);
                                            System.out.println(json);
                                            if(json.getString("result").equals("OK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 1;
                                                mes.obj = res;
                                                responseHandler.sendMessage(mes);
                                            } else if(json.getString("result").equals("NK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 0;
                                                mes.obj = json.getString("errorMsg");
                                                responseHandler.sendMessage(mes);
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        responseHandler.sendMessage(mes);
                                    }
                                }
                            });
                        }
                    } , 0);
                }
            }
        });
        // Load-more appends the page at pageNum to items for the current tab. Code 1 carries rows,
        // code 2 means the server sent an empty array, and code 0 is an error. Each of these codes
        // stops the load-more footer.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                if(agentId.equals("")) {
                    Toast.makeText(StarGroupListActivity.this, "请先关注一位大V", Toast.LENGTH_SHORT).show();
                    refreshLayout.finishLoadMore(false);
                } else {
                    // Unlike refresh, pageNum and items are kept, so the request asks for the page
                    // after the last one loaded.
                    new Handler().postDelayed(new Runnable(){
                        // Bound to the main looper for the same reason as the refresh handler.
                        Handler responseHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch(msg.what) {
                                    case 0: {
                                        Toast.makeText(StarGroupListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        break;
                                    }
                                    case 1: {
                                        JSONObject json = null;
                                        try {
                                            json = new JSONObject(msg.obj.toString());
                                            JSONArray data = (JSONArray) json.get("data");
                                            // New rows go after the existing ones. For a list with
                                            // 10 rows and a page of 10, items ends with 20.
                                            for (int i = 0; i < data.length(); i++) {
                                                items.add(data.get(i).toString());
                                            }
                                            // Notifies whichever adapter matches tabType, or builds
                                            // it when no first page has loaded on that tab.
                                            if(tabType == 0 && houseAdapter == null) {
                                                houseAdapter = new StarGroupListItemHouseAdapter(StarGroupListActivity.this, items, refreshListener);
                                                listView.setAdapter(houseAdapter);
                                            } else if(tabType == 0) {
                                                houseAdapter.notifyDataSetChanged();
                                            } else if(articleAdapter == null) {
                                                articleAdapter = new StarGroupListItemArticleAdapter(StarGroupListActivity.this, items, refreshListener);
                                                listView.setAdapter(articleAdapter);
                                            } else {
                                                articleAdapter.notifyDataSetChanged();
                                            }
                                            // Advances only after rows were added. Code 2 leaves
                                            // pageNum alone.
                                            pageNum ++;
                                            refreshLayout.finishLoadMore(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    // Empty page: a no-more-data toast, with items, the adapters
                                    // and pageNum left untouched.
                                    case 2: {
                                        Toast.makeText(StarGroupListActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        break;
                                    }
                                }
                            }
                        };
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build()
                                    ;
                            FormBody body = null;
                            if(tabType == 0) {
                                body = new FormBody.Builder()
                                        .add("action", "doGetMyFocusSuperAgentHouse")
                                        .add("token", token)
                                        .add("pageNum", String.valueOf(pageNum))
                                        .add("agentId", agentId)
                                        .build();
                            } else {
                                body = new FormBody.Builder()
                                        .add("action", "doGetMyFocusSuperAgentArticle")
                                        .add("token", token)
                                        .add("pageNum", String.valueOf(pageNum))
                                        .add("agentId", agentId)
                                        .build();
                            }
                            Request request = new Request.Builder().post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    responseHandler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if(response.isSuccessful()) {
                                        JSONObject json = null;
                                        try {
                                            String res = response.body().string();
                                            json = new JSONObject(res);
                                            System.out.println(json);
                                            if(json.getString("result").equals("OK")) {
                                                // Unlike the other requests, emptiness is tested by
                                                // array length, and an empty page sends code 2 with
                                                // no payload.
                                                if(((JSONArray) json.get("data")).length() != 0) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 1;
                                                    mes.obj = res;
                                                    responseHandler.sendMessage(mes);
                                                } else {
                                                    Message mes = Message.obtain();
                                                    mes.what = 2;
                                                    responseHandler.sendMessage(mes);
                                                }
                                            } else if(json.getString("result").equals("NK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 0;
                                                mes.obj = json.getString("errorMsg");
                                                responseHandler.sendMessage(mes);
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A non-success status ends as code 0, which stops the
                                        // footer and shows the network-failure text.
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        responseHandler.sendMessage(mes);
                                    }
                                }
                            });
                        }
                    } , 0);
                }
            }
        });

        // Assigned during onCreate. Any adapter built later in a handler message receives this
        // non-null listener. An onRefresh() call from an adapter sends message 3, which runs
        // initData.
        refreshListener = new MyListener() {
            @Override
            public void onRefresh() {
                // Goes through handler instead of calling initData directly, so the reload runs on
                // the main thread after handler's hideLoading, whichever thread calls onRefresh.
                Message message = Message.obtain();
                message.what = 3;
                handler.sendMessage(message);
            }
        };

        // listview click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only the article tab opens a detail screen; taps on house rows do nothing here.
                if(tabType != 0) {
                    JSONObject json = null;
                    try {
                        // position is used as an index into items, and that row's id field becomes
                        // the articleId extra for ArticleDetailActivity.
                        json = new JSONObject(items.get(position).toString());
                        Intent intent = new Intent(StarGroupListActivity.this, ArticleDetailActivity.class);
                        intent.putExtra("articleId", json.get("id").toString());
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // tab click listeners
        houseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected agent the tab does not switch and no request is sent.
                if(agentId.equals("")) {
                    Toast.makeText(StarGroupListActivity.this, "请先关注一位大V", Toast.LENGTH_SHORT).show();
                } else {
                    // Switching tabs always restarts at page 0 with an empty items list, even when
                    // the house tab is already selected.
                    tabType = 0;
                    houseIndicator.setVisibility(View.VISIBLE);
                    houseTabText.setTextColor(Color.parseColor("#333333"));
                    houseTabText.setTextSize(15);
                    articleIndicator.setVisibility(View.INVISIBLE);
                    articleTabText.setTextColor(Color.parseColor("#666666"));
                    articleTabText.setTextSize(12);
                    showLoading();
                    pageNum = 0;
                    items = new ArrayList<>();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build()
                                    ;
                            FormBody body = new FormBody.Builder()
                                    .add("action", "doGetMyFocusSuperAgentHouse")
                                    .add("token", token)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("agentId", agentId)
                                    .build();
                            Request request = new Request.Builder().post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    handler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if(response.isSuccessful()) {
                                        JSONObject json = null;
                                        try {
                                            String res = response.body().string();
                                            json = new JSONObject(res);
                                            System.out.println(json);
                                            if(json.getString("result").equals("OK")) {
                                                if(json.get("data").toString().equals("[]")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 5;
                                                    handler.sendMessage(mes);
                                                } else {
                                                    Message mes = Message.obtain();
                                                    mes.what = 4;
                                                    mes.obj = json;
                                                    handler.sendMessage(mes);
                                                }
                                            } else if(json.getString("result").equals("NK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 0;
                                                mes.obj = json.getString("errorMsg");
                                                handler.sendMessage(mes);
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } , 0);
                }
            }
        });
        // Mirror of the house tab click for articles: it selects tab 1, restarts paging and
        // requests doGetMyFocusSuperAgentArticle. The reply comes back to handler as code 6, 7 or
        // 0.
        articleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(agentId.equals("")) {
                    Toast.makeText(StarGroupListActivity.this, "请先关注一位大V", Toast.LENGTH_SHORT).show();
                } else {
                    tabType = 1;
                    articleIndicator.setVisibility(View.VISIBLE);
                    articleTabText.setTextColor(Color.parseColor("#333333"));
                    articleTabText.setTextSize(15);
                    houseIndicator.setVisibility(View.INVISIBLE);
                    houseTabText.setTextColor(Color.parseColor("#666666"));
                    houseTabText.setTextSize(12);
                    showLoading();
                    pageNum = 0;
                    items = new ArrayList<>();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(StarGroupListActivity.this, "token", "").toString();
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build()
                                    ;
                            FormBody body = new FormBody.Builder()
                                    .add("action", "doGetMyFocusSuperAgentArticle")
                                    .add("token", token)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .add("agentId", agentId)
                                    .build();
                            Request request = new Request.Builder().post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    handler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if(response.isSuccessful()) {
                                        JSONObject json = null;
                                        try {
                                            String res = response.body().string();
                                            json = new JSONObject(res);
                                            System.out.println(json);
                                            if(json.getString("result").equals("OK")) {
                                                // An empty article page sends code 7, and a page
                                                // with rows sends code 6.
                                                if(json.get("data").toString().equals("[]")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 7;
                                                    handler.sendMessage(mes);
                                                } else {
                                                    Message mes = Message.obtain();
                                                    mes.what = 6;
                                                    mes.obj = json;
                                                    handler.sendMessage(mes);
                                                }
                                            } else if(json.getString("result").equals("NK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 0;
                                                mes.obj = json.getString("errorMsg");
                                                handler.sendMessage(mes);
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } , 0);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to handleBackPress, so the default back
        // handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("press");
            handleBackPress();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two back presses within 2000 ms leave the app. A press at time t shows the toast and stores
     * t. A second press at t+1500 gives a gap of 1500, not over 2000, so the activity finishes and
     * the process exits through System.exit(0). A second press at t+2500 shows the toast again and
     * starts a new window.
     */
    public void handleBackPress() {
        if(System.currentTimeMillis() - lastBackTime > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Sets loading before the dialog opens, so onStop knows a dialog may be showing.
     */
    private void showLoading() {
        loading = true;
        ProgressModule.showProgress(StarGroupListActivity.this, "努力加载中！您稍候", false);
    }

    /**
     * Called first by every message to the main handler. The refresh and load-more handlers do not
     * call it, and those requests do not call showLoading either.
     */
    private void hideLoading() {
        loading = false;
        ProgressModule.dismissProgress();
    }
}
