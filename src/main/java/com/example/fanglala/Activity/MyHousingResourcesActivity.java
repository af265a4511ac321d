/*
 * Shows the house listings the server returns for the saved token in a pull-to-refresh list,
 * fetched page by page from ConstUtils.apiUrl with the "doGetMyHouse" form action, the token, a
 * page number, a search key and a status filter. refreshData, the pull-down listener and the
 * load-more listener each post a Runnable that sends the request through OkHttp. The network
 * callbacks run off the main thread and pass results as Message objects to main-thread Handlers,
 * which parse the JSON and then rebuild or extend the adapter. The shared houses list holds one
 * JSON string per house behind a placeholder at index 0, and pageNum counts pages already loaded,
 * so the next load-more asks for the following page. Choosing a new status in the spinner, or
 * hiding the keyboard, stores the new filter and reloads from page 0.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyHoursingResourcesAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.Listener.SoftKeyBoardListener;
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
import java.util.List;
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
 * Implements OnItemClickListener itself, so a tapped row opens MyHouseDetailActivity with that
 * house's id; every other listener is an anonymous class set up in setListeners.
 */
public class MyHousingResourcesActivity extends Activity implements AdapterView.OnItemClickListener {


    private Spinner statusSpinner;
    private ListView listView;


    /**
     * Refresh container around the list; pull-down and load-more each run their own request and
     * their own handler, separate from refreshData and messageHandler.
     */
    private RefreshLayout refreshLayout;

    private RelativeLayout backLayout;
    private LinearLayout emptyLayout;

    /**
     * Replaced on every first-page load; load-more only notifies it about rows appended to houses,
     * so the adapter and the activity must share the same houses list.
     */
    private MyHoursingResourcesAdapter adapter;
    /**
     * One JSON object string per house, preceded by an empty placeholder at index 0, so a list
     * position n maps to houses.get(n) in onItemClick.
     */
    private ArrayList<String> houses = new ArrayList<String>();

    /**
     * Parallel lists: the spinner shows statusNames, and the value at the same index in
     * statusValues is sent as houseStatus, e.g. position 2 sends "2".
     */
    private List<String> statusNames, statusValues;
    private ArrayAdapter<String> statusAdapter;

    private EditText searchEdit;

    /**
     * Sent as the searchKey form field; "all" is used whenever the search box is empty.
     */
    private String searchKey = "all";
    /**
     * Sent as the houseStatus form field; updated from statusValues when the spinner selection
     * changes.
     */
    private String houseStatus = "all";
    /**
     * Number of pages already loaded. A first-page load sends 0 and leaves it at 1, so the next
     * load-more asks for page 1, then 2, and so on.
     */
    private int pageNum;

    /**
     * Handed to every MyHoursingResourcesAdapter; its callback reaches messageHandler as what 3.
     */
    private MyListener refreshListener;

    /**
     * True between showProgress and hideProgress, so onStop only dismisses a dialog this activity
     * opened.
     */
    private boolean progressShowing;
    /**
     * Holds the search box and the status spinner; hidden when the intent's init extra is "1".
     */
    private RelativeLayout filterLayout;

    /**
     * Order matters: views are bound before initData fills the spinner and before setListeners
     * attaches to them, and the first load runs last, once filters and listeners exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_housing_resources);

        initViews();

        System.out.println("onCreate");
        initData();
        setListeners();
        // Opened on its own (init "0", from the home page) nothing else asks for the first page.
        if (!getIntent().getStringExtra("init").equals("1")) {
            refreshData();
        }
        System.out.println("我的房源页面加载");
    }

    /**
     * Pairs with hideProgress to keep progressShowing in step with the dialog ProgressModule
     * shows.
     */
    private void showProgress() {
        progressShowing = true;
        ProgressModule.showProgress(this, "数据加载中请稍后", true);
    }

    private void hideProgress() {
        progressShowing = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressShowing) ProgressModule.dismissProgress();
    }

    /**
     * Reloads from the first page with the current searchKey and houseStatus, keeping the progress
     * dialog up until messageHandler gets a result. It is called from onCreate, the keyboard-hide
     * listener and spinner changes, and unlike the pull-down path it reports an empty result as
     * what 2.
     */
    public void refreshData() {
        System.out.println("我的房源页面refreshData");
        // pageNum is read inside the posted Runnable, so the request goes out with page 0.
        pageNum =0;
        System.out.println("showProgress");
        showProgress();
        // getParam falls back to "" when no token is saved, and the check below treats that as
        // signed out.
        String token = SharedPreferencesUtils.getParam(MyHousingResourcesActivity.this, "token", "").toString();
        // With no token only the empty layout appears.
        if (token == null || token.equals("")) {
            hideProgress();
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Cleared before the request, so an earlier empty state does not stay over new results.
        emptyLayout.setVisibility(View.GONE);
        // A zero-delay post queues the request setup on the main thread after this call returns;
        // the network call itself runs asynchronously through enqueue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new client per request with a 3-second connect timeout; a timeout arrives in
                // onFailure as the network error text.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetMyHouse")
                        .add("token", token)
                        .add("pageNum", String.valueOf(pageNum))
                        .add("searchKey", searchKey)
                        .add("houseStatus", houseStatus)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                // Both callbacks run on an OkHttp worker thread, so results go to messageHandler
                // instead of touching views here.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        // Closes the dialog at once; messageHandler's hideProgress then also
                        // clears progressShowing.
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a successful HTTP status is parsed; the "result" field then picks
                        // between data ("OK") and an errorMsg to show ("NK").
                        if (response.isSuccessful()) {
                            try {
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                System.out.println(jsonObject);
                                if (jsonObject.getString("result").equals("OK")) {

                                    String data2String = jsonObject.get("data").toString();
                                    System.out.println(data2String);
                                    //当返回房源为0时，这里的长度是2[]
                                    if (!data2String.equals("[]")) {
                                        System.out.println("有数据2");
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        // Passes the whole response text; messageHandler parses
                                        // "data" again on the main thread.
                                        message.obj = responseData;
                                        messageHandler.sendMessage(message);
                                    } else {
                                        System.out.println("没数据");
                                        Message message = Message.obtain();
                                        message.what = 2;
                                        messageHandler.sendMessage(message);
                                    }
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    // messageHandler compares this text against the expired-token
                                    // message to decide whether to clear the saved token.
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

    /**
     * Binds the views and sets up the refresh header; auto load-more is switched off, so more rows
     * load only when the user pulls up.
     */
    private void initViews() {
        listView =  (ListView) findViewById(R.id.my_housing_resources_lv);
        refreshLayout = (RefreshLayout) findViewById(R.id.my_housing_resources_refreshLayout);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        refreshLayout.setEnableAutoLoadMore(false);
        backLayout = (RelativeLayout) findViewById(R.id.my_housing_resources_back_rl);
        emptyLayout = (LinearLayout) findViewById(R.id.my_housing_resources_empty_ll);
        filterLayout = (RelativeLayout) findViewById(R.id.my_housing_resources_filter_rl);
        searchEdit = (EditText) findViewById(R.id.my_housing_resources_search_ed);
        statusSpinner = (Spinner) findViewById(R.id.my_housing_resources_status_sp);
    }

    /**
     * Sets the filter bar's visibility from the init extra and fills the spinner. messageHandler's
     * what 3 runs it again, which rebuilds both status lists and sets a fresh adapter on the
     * spinner.
     */
    private void initData() {
        if (this.getIntent().getStringExtra("init").equals("1")) {
            filterLayout.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.VISIBLE);
        }
        System.out.println("我的房源页面initData");

        // Index order here is the spinner order, so a new status must be added to both lists at
        // the same position.
        statusNames = new ArrayList<String>();
        statusValues = new ArrayList<String>();
        statusNames.add("全部");
        statusValues.add("all");
        statusNames.add("审核中");
        statusValues.add("1");
        statusNames.add("审核通过");
        statusValues.add("2");
        statusNames.add("被驳回");
        statusValues.add("3");
        statusNames.add("冻结中");
        statusValues.add("4");
        statusNames.add("已销售");
        statusValues.add("5");
        statusNames.add("被下架");
        statusValues.add("6");
        statusNames.add("存档");
        statusValues.add("7");
        // The spinner displays statusNames by position; the matching statusValues entry is read in
        // onItemSelected.
        statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusNames);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
    }

    private void setListeners() {
        //返回按钮
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Passed to each adapter. Its onRefresh() posts what 3, which rebuilds the filter data
        // rather than reloading the list.
        refreshListener = new MyListener() {
            @Override
            public void onRefresh() {
                System.out.println("test");
                Message message = Message.obtain();
                message.what = 3;
                messageHandler.sendMessage(message);
                System.out.println("refreshMyHousingResourcesActivity");
            }
        };
        // Pull-down reload: the same request as refreshData, but with its own handler, no progress
        // dialog, and the page sent as a fixed "0".
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout layout) {
                // Reset before the request; case 1 below then advances it to 1.
                pageNum = 0;
                final String token = SharedPreferencesUtils.getParam(MyHousingResourcesActivity.this, "token", "").toString();
                // With no token the pull-down animation ends at once and the user is asked to sign
                // in.
                if (token == null || token.equals("")) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    layout.finishRefresh(false);
                    Toast.makeText(MyHousingResourcesActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                    return;
                }
                emptyLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    // Created as a field of the Runnable while onRefresh runs on the main thread,
                    // so its messages are handled there; it captures layout to end the pull-down
                    // animation.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(MyHousingResourcesActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    layout.finishRefresh(false);
                                    // Matching this exact error text clears the saved token, so
                                    // the next attempt takes the no-token branch.
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        SharedPreferencesUtils.setParam(MyHousingResourcesActivity.this, "token", "");
                                    }
                                    break;
                                case 1:
                                    // An empty data array also arrives here and leaves only the
                                    // placeholder; this path never makes the empty layout visible.
                                    houses.clear();
                                    houses.add("");
                                    try {
                                        JSONArray data = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            houses.add(data.get(i).toString());
                                        }
                                        // A new adapter over the same houses list, so later
                                        // load-more pages can append to it.
                                        adapter = new MyHoursingResourcesAdapter(MyHousingResourcesActivity.this, houses,refreshListener);
                                        listView.setAdapter(adapter);
                                        // After a pull-down pageNum becomes 1, the same as after
                                        // refreshData.
                                        pageNum++;
                                        layout.finishRefresh(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    };

                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        String token = SharedPreferencesUtils.getParam(MyHousingResourcesActivity.this, "token", "").toString();
                        // The page is sent as the literal "0" here instead of being read from
                        // pageNum.
                        FormBody body = new FormBody.Builder()
                                .add("action", "doGetMyHouse")
                                .add("token", token)
                                .add("pageNum", "0")
                                .add("searchKey", searchKey)
                                .add("houseStatus", houseStatus)
                                .build();
                        Request request = new Request.Builder()
                                .post(body)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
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
                                if (response.isSuccessful()) {
                                    try {
                                        String responseData = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseData);
                                        System.out.println(jsonObject);
                                        // This path sends no what 2; an empty list is handled by
                                        // case 1 above.
                                        if (jsonObject.getString("result").equals("OK")) {//当涉接口数据正确时，封装数据
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = responseData;
                                            handler.sendMessage(message);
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

        // Pull-up paging: appends the next page to houses and keeps the current adapter when there
        // is one.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout layout) {
                // Without a token, loading stops at once and the user is asked to sign in.
                final String token = SharedPreferencesUtils.getParam(MyHousingResourcesActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    layout.finishLoadMore(false);
                    Toast.makeText(MyHousingResourcesActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unlike the other paths this uses INVISIBLE, which keeps the empty layout's space
                // in the screen layout.
                emptyLayout.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(MyHousingResourcesActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();//输出提醒信息
                                    layout.finishLoadMore(false);//取消刷新
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")){//如果是超时，则把key重置为空
                                        SharedPreferencesUtils.setParam(MyHousingResourcesActivity.this, "token", "");
                                    }
                                    break;
                                case 1:
                                    try {
                                        JSONArray data = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                                        for (int i = 0; i < data.length(); i++) {//便利到houses
                                            // New rows go after the existing ones; e.g. with the
                                            // placeholder plus 10 houses loaded, page 1 rows start
                                            // at index 11.
                                            houses.add(data.get(i).toString());
                                        }
                                        // Reuses the adapter built by an earlier refresh, or
                                        // builds it here when no first page has been shown.
                                        if (adapter == null) {
                                            // The placeholder goes to index 0 ahead of the rows
                                            // just added, so list positions still match houses
                                            // indexes.
                                            houses.add(0, "");
                                            adapter = new MyHoursingResourcesAdapter(MyHousingResourcesActivity.this, houses, refreshListener);
                                            listView.setAdapter(adapter);
                                        }
                                        adapter.notifyDataSetChanged();
                                        // Only a non-empty page advances pageNum; an empty page
                                        // (what 2) leaves it unchanged, so the same page is asked
                                        // for next time.
                                        pageNum++;//页码+1
                                        System.out.println(pageNum);
                                        layout.finishLoadMore(false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2:
                                    // Sent when data is an empty array, meaning there are no
                                    // further pages.
                                    Toast.makeText(MyHousingResourcesActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                    layout.finishLoadMore(false);
                            }
                        }
                    };

                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        String token = SharedPreferencesUtils.getParam(MyHousingResourcesActivity.this, "token", "").toString();
                        FormBody body = new FormBody.Builder()
                                .add("action", "doGetMyHouse")
                                .add("token", token)
                                .add("pageNum", String.valueOf(pageNum))
                                .add("searchKey", searchKey)
                                .add("houseStatus", houseStatus)
                                .build();
                        Request request = new Request.Builder()
                                .post(body)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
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
                                if (response.isSuccessful()) {
                                    try {
                                        String responseData = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseData);
                                        System.out.println(jsonObject);
                                        if (jsonObject.getString("result").equals("OK")) {//如果接口回传数据正常
                                            // Checks the array length here, where refreshData
                                            // compares the text against "[]".
                                            JSONArray dataJSON = (JSONArray) jsonObject.get("data");//返回data
                                            if (dataJSON.length() == 0) {//如果data长度为0
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                handler.sendMessage(message);//发送消息
                                            } else {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = responseData;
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
        listView.setOnItemClickListener(this);
        // The Search key only hides the keyboard; the reload itself happens in keyBoardHide below.
        // Returning false leaves the event unconsumed, so the editor's default handling also runs.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    // Hiding needs a focused view's window token; without one the keyboard is left
                    // as it is.
                    if (manager.isActive() && getCurrentFocus() != null) {
                        if (getCurrentFocus().getWindowToken() != null) {
                            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
                return false;
            }
        });
        // Every keyboard hide, from the Search key or any other way, copies the search box into
        // searchKey and reloads from page 0.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int keyboardHeight) {
            }

            @Override
            public void keyBoardHide(int keyboardHeight) {
                // an empty search box searches everything
                if (searchEdit.getText().toString().equals("")) {
                    searchKey = "all";
                } else {
                    searchKey = searchEdit.getText().toString();
                }
                refreshData();
            }
        });
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Set before the first-selection check, so the first callback still stores the
                // value at position 0.
                houseStatus = statusValues.get(position).toString();
                // A Spinner reports its initial selection once after its adapter is set; that
                // first callback skips refreshData, because onCreate decides whether the first
                // load runs.
                if (firstSelection) {
                    firstSelection = false;
                } else {
                    refreshData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Cleared by the first onItemSelected call; every later selection reloads the list.
     */
    private boolean firstSelection = true;

    /**
     * Main-thread handler of refreshData and the adapter callback. what 0 shows an error text.
     * 1 appends a first page of rows and rebuilds the adapter. 2 shows the empty layout with only
     * the placeholder entry. 3 rebuilds the status lists. Every message hides the progress dialog
     * first.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyHousingResourcesActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Matching this exact error text clears the saved token, so the next
                    // refreshData finds no token and shows the empty layout.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(MyHousingResourcesActivity.this, "token", "");
                    }
                    break;
                case 1:
                    // Hides an empty state left by an earlier what 2.
                    emptyLayout.setVisibility(View.GONE);
                    // Every successful refresh restarts the list from one empty entry, so server
                    // rows start at index 1 and earlier pages are dropped.
                    houses.clear();
                    houses.add("");
                    try {
                        JSONArray data = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                        for (int i = 0; i < data.length(); i++) {
                            houses.add(data.get(i).toString());
                        }
                        // A new adapter over the same houses list, so load-more can keep appending
                        // to it.
                        adapter = new MyHoursingResourcesAdapter(MyHousingResourcesActivity.this, houses,refreshListener);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();//更新数据
                        // refreshData reset pageNum to 0, so this leaves it at 1.
                        pageNum++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Keeps the placeholder entry while the empty layout is visible.
                    emptyLayout.setVisibility(View.VISIBLE);
                    houses.clear();
                    houses.add("");

                    adapter = new MyHoursingResourcesAdapter(MyHousingResourcesActivity.this, houses,refreshListener);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();//更新数据
                    // With no rows, the next load-more asks for page 0 again.
                    pageNum = 0;
                    break;
                case 3:
                    // Reached through refreshListener from the adapter; it resets the filters'
                    // view state but does not reload the list.
                    initData();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the banner, not a house.
        if (position == 0) {
            return;
        }
        Intent intent = new Intent(MyHousingResourcesActivity.this, MyHouseDetailActivity.class);
        try {
            // The row at this position is parsed as JSON to get its "id".
            intent.putExtra("houseID", new JSONObject(houses.get(position)).get("id").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    /**
     * Time of the last back press in epoch milliseconds; it starts at 0, so the first press always
     * falls outside the two-second window.
     */
    private long lastBackTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so it never reaches the default handling that finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("press");
            handleBackPress();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two presses within 2000 ms exit. For example, a press at t=0 shows the toast; another at
     * t=1500 finishes and exits, while one at t=2500 only shows the toast again and restarts the
     * window.
     */
    public void handleBackPress() {
        if (System.currentTimeMillis() - this.lastBackTime > 2000L) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            finish();
            // System.exit(0) ends the whole app process, not just this activity.
            System.exit(0);
        }
    }
}
