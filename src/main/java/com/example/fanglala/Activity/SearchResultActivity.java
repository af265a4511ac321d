/*
 * Shows the house listings that match a keyword passed in the launching Intent, and lets the user
 * narrow them with three drop-down panels: area (county, then zone), price (a preset bucket or a
 * typed range) and "more" (floor, decoration, type, acreage and sort chips). Each filter is kept
 * as a string field in the form the server expects, and search() posts the keyword with all of
 * them to ConstUtils.apiUrl through OkHttp. OkHttp callbacks run off the UI thread, so each reply
 * becomes a Message for the activity's Handler, whose "what" code picks the UI update: 0 is an
 * error toast, 1 the result list, 3 the county list and 4 the zone list. Chip taps edit snapshot
 * arrays that only become committed filters when applyMoreFilter runs. refreshPanels redraws the
 * tabs from three panel-open flags, and the tab listeners keep at most one of those flags true.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchAreaAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchCountyAdapter;
import com.example.fanglala.Adapter.EntityAdapter.SearchPriceAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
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

public class SearchResultActivity extends AppCompatActivity {
    private String searchKey; //搜索关键字
    private RelativeLayout backLayout;
    private TextView keywordText; //搜索关键字
    private ListView resultListView; //结果列表
    private LinearLayout emptyView; //空列表显示
    private ArrayList<String> resultList; //结果列表
    private AuctionHallAdapter resultAdapter;
    /**
     * Holds the confirmed zone name, or several names joined by "|" when more than one zone is
     * chosen; applyAreaFilter is its only writer and sets it to empty for county-level filters.
     */
    private String zoneName = "";
    /**
     * Sent as the price parameter in the form "low,high" in units of 万. It is empty until the user
     * picks a price and becomes "all" after the 不限 bucket; an open top uses 9999999, so typing
     * only a minimum of 300 gives "300,9999999".
     */
    private String priceRange = ""; //价格
    /**
     * These more-panel strings are rebuilt by applyMoreFilter from the snapshot arrays. Several
     * choices in one group are joined with "|", and an empty string means that group is not
     * filtered.
     */
    private String floorFilter = ""; //楼层
    private String decorationFilter = ""; //装修等级
    private String typeFilter = ""; //房屋类型
    private String acreageFilter = ""; //面积
    private String orderFilter = ""; //排序顺序
    /**
     * Starts as "all", so the first search is not limited by area; applyAreaFilter sets it back to
     * "all" for the 不限 county, or to the chosen county's area name.
     */
    private String areaFilter = "all"; //所在的镇
    /**
     * Starts as "all", but applyAreaFilter writes an empty string whenever no single real zone is
     * chosen, and "|"-joined zone ids when several are chosen.
     */
    private String zoneIdFilter = "all"; //小区id
    private int pageNum;

    private RelativeLayout priceTab; //价格筛选
    private RelativeLayout moreTab; //更多筛选
    private RelativeLayout areaTab; //区域筛选
    private RelativeLayout filterPanelTab; //筛选底部有按钮的tab
    private TextView priceText;
    private TextView moreText;
    private TextView areaText;
    private ImageView priceArrow;
    private ImageView moreArrow;
    private ImageView areaArrow;
    private LinearLayout pricePanel; //价格面板
    private ScrollView morePanel; //更多面板
    private LinearLayout areaPanel; //区域面板
    private Button areaConfirmButton;
    private Button moreConfirmButton; //筛选确认
    private Button resetButton; //筛选重置
    private Button priceConfirmButton; //价格确认
    private EditText maxPriceInput; //最大价格
    private EditText minPriceInput; //最小价格
    /**
     * The index of each label is the position that the price list click handler maps to a
     * priceRange, so the order and length here must match that if-chain.
     */
    private String[] priceOptions = new String[]{"不限", "100万元以下", "100-150万元", "150-200万元", "200-250万元", "250-300万元", "300-400万元", "400-500万元", "500-700万元", "700-1000万元", "1000-1500万元", "1500万元以上"};
    /**
     * Shares its indexes with priceOptions and is handed by reference to SearchPriceAdapter. Both
     * price handlers clear it, and a preset click then sets exactly one entry.
     */
    private boolean[] priceChecked = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * applyMoreFilter maps floor index 0, 1 and 2 to the server ranges "0,6", "6,12" and
     * "12,99999".
     */
    private String[] floorOptions = new String[]{"6层以下", "6-12层", "12层以上"};
    /**
     * Each chip group has a committed array, used to draw the chips when the more panel opens, and
     * a snapshot array that chip taps edit. applyMoreFilter copies snapshot into committed, so
     * closing the panel without confirming drops the taps.
     */
    private boolean[] floorChecked = new boolean[]{false, false, false};
    private boolean[] floorCheckedSnapshot = new boolean[]{false, false, false};
    /**
     * Decoration and type filters send these labels themselves as values, so changing a label here
     * changes what the server receives.
     */
    private String[] decorationOptions = new String[]{"毛坯", "简单装修", "中等装修", "精装修", "豪华装修"};
    private boolean[] decorationChecked = new boolean[]{false, false, false, false, false};
    private boolean[] decorationCheckedSnapshot = new boolean[]{false, false, false, false, false};
    private String[] typeOptions = new String[]{"住宅", "公寓", "别墅", "平房", "其他"};
    private boolean[] typeChecked = new boolean[]{false, false, false, false, false};
    private boolean[] typeCheckedSnapshot = new boolean[]{false, false, false, false, false};
    /**
     * Index i maps to the range string at the same index in applyMoreFilter, from "0,50" up to
     * "200,99999".
     */
    private String[] acreageOptions = new String[]{"50以下", "50-70", "70-90", "90-110", "110-130", "130-150", "150-200", "200以上"};
    private boolean[] acreageChecked = new boolean[]{false, false, false, false, false, false, false, false};
    private boolean[] acreageCheckedSnapshot = new boolean[]{false, false, false, false, false, false, false, false};
    /**
     * Sort chips are single-select: a tap clears every other sort snapshot entry, so at most one
     * order token reaches orderFilter.
     */
    private String[] sortOptions = new String[]{"总价从低到高", "总价从高到低", "面积从大到小"};
    private boolean[] sortChecked = new boolean[]{false, false, false};
    private boolean[] sortCheckedSnapshot = new boolean[]{false, false, false};
    /**
     * refreshPanels reads these three flags. Every tab that opens a panel clears the other two, so
     * at most one panel shows, and the bottom button bar is visible exactly while one is open.
     */
    private boolean pricePanelOpen = false; //价格面板默认关闭状态
    private boolean morePanelOpen = false;
    private boolean areaPanelOpen = false;
    private TextViewGroup acreageGroup; //面积布局
    private TextViewGroup floorGroup; //楼层布局
    private TextViewGroup decorationGroup; //装修等级
    private TextViewGroup typeGroup;//房屋类型布局
    private TextViewGroup sortGroup; //排序布局
    private ListView priceListView; //价格列表布局，选择不限、单选
    private ListView countyListView; //选择区县
    private SearchCountyAdapter countyAdapter; //区县adapter
    private ArrayList<String> countyJsons; //存放每个区县的吗json
    private ListView zoneListView; //选择小区，支持多选
    private ArrayList<String> zoneJsons; //存放每个小区的信息json
    private SearchAreaAdapter zoneAdapter; //小区adapter
    private SearchPriceAdapter priceAdapter; //选择价格adapter
    private boolean[] zoneChecked; //小区选择，多选按钮的标志位
    private boolean[] zoneCheckedSnapshot; //小区选择，多选按钮的标志位快照
    /**
     * County position saved by the last applyAreaFilter. refreshPanels highlights a closed area
     * tab only while the adapter's current selection still equals it. It starts at 0, the 不限
     * entry.
     */
    private int selectedCountyIndex;
    /**
     * Built with the no-argument constructor, so it handles messages on the Looper of the thread
     * that constructs the activity, the main thread. OkHttp callbacks send Messages here so that
     * every view and list change happens on that thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 3 and 4 carry the whole JSONObject from the reply, which is turned back
            // into text and parsed again here; code 0 carries a plain error string.
            switch (msg.what){
                case 0: //服务器返回错误，显示错误信息返回
                    Toast.makeText(SearchResultActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Only this exact server message blanks the stored token in shared
                    // preferences; any other error just shows the toast.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(SearchResultActivity.this, "token", "");
                    }
                    break;
                case 1:
                    // The list is cleared before parsing, so each search replaces the results
                    // rather than adding to them. If parsing throws part-way, the entries already
                    // added stay and notifyDataSetChanged is skipped, but the visibility switch
                    // below still runs.
                    resultList.clear();
                    JSONArray jsonArray1 = null;
                    try {
                        JSONObject jsonObject1 = new JSONObject(msg.obj.toString());
                        jsonArray1 = (JSONArray) jsonObject1.get("data");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject jsonobject = new JSONObject(jsonArray1.get(i).toString());
                            // Each element is kept as its JSON text; the result item click handler
                            // parses it again to read publishId.
                            resultList.add(jsonArray1.get(i).toString());
                        }
                        resultAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An empty data array or an unparsable reply leaves the list empty, which
                    // swaps the ListView for the empty-state layout.
                    if (resultList.size()>0) {
                        resultListView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        resultListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3: //加载区县列表
                    System.out.println(msg.obj.toString());
                    // Clearing first keeps a repeated county reply from duplicating entries.
                    // Position 0 is the synthetic 不限 county, which the county click handler and
                    // applyAreaFilter treat as "no area filter".
                    countyJsons.clear();
                    countyJsons.add("{\"area\":\"不限\"}");
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            countyJsons.add(jsonArray.get(i).toString());
                        }
                        countyAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The zone list gets a 不限 placeholder with zoneId -1, so index 0 of the zone
                    // list likewise stands for no particular zone.
                    zoneJsons.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");
                    zoneAdapter = new SearchAreaAdapter(SearchResultActivity.this, zoneJsons);
                    // The flag arrays are sized to the zone list here and in case 4. refreshPanels
                    // and applyAreaFilter index them by zone position, so they must exist before
                    // the area panel is used; the loop sets every entry to false.
                    zoneChecked = new boolean[zoneJsons.size()];
                    zoneCheckedSnapshot = new boolean[zoneJsons.size()];
                    for (int i = 0; i < zoneCheckedSnapshot.length; i++) {
                        zoneChecked[i] = false;
                        zoneCheckedSnapshot[i] = false;
                    }
                    zoneListView.setAdapter(zoneAdapter);
                    break;
                case 4:
                    System.out.println(msg.obj.toString());
                    // A county's zone reply replaces the whole list: the placeholder first, then
                    // the server zones, then a new adapter and fresh all-false flag arrays, so
                    // checks left over from a previous county are dropped.
                    zoneJsons.clear();
                    zoneJsons.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            zoneJsons.add(jsonArray.get(i).toString());
                        }
                        zoneAdapter = new SearchAreaAdapter(SearchResultActivity.this, zoneJsons);
                        zoneChecked = new boolean[zoneJsons.size()];
                        zoneCheckedSnapshot = new boolean[zoneJsons.size()];
                        for (int i = 0; i < zoneCheckedSnapshot.length; i++) {
                            zoneChecked[i] = false;
                            zoneCheckedSnapshot[i] = false;
                        }
                        zoneListView.setAdapter(zoneAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // Order matters: initData uses the views found by initViews, and the listeners read
        // adapters and lists that initData creates.
        initViews();
        initData();
        initListeners();
    }
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.layout_back);
        keywordText = (TextView) findViewById(R.id.text_keyword);
        resultListView = (ListView) findViewById(R.id.list_result);
        emptyView = (LinearLayout) findViewById(R.id.layout_empty);
        priceTab = (RelativeLayout) findViewById(R.id.layout_price_tab);
        moreTab = (RelativeLayout) findViewById(R.id.layout_more_tab);
        filterPanelTab = (RelativeLayout) findViewById(R.id.layout_filter_panel_tab);
        priceText = (TextView) findViewById(R.id.text_price);
        moreText = (TextView) findViewById(R.id.text_more);
        priceArrow = (ImageView) findViewById(R.id.image_price_arrow);
        moreArrow = (ImageView) findViewById(R.id.image_more_arrow);
        pricePanel = (LinearLayout) findViewById(R.id.layout_price_panel);
        morePanel = (ScrollView) findViewById(R.id.layout_more_panel);
        maxPriceInput = (EditText) findViewById(R.id.input_max_price);
        minPriceInput = (EditText) findViewById(R.id.input_min_price);
        priceConfirmButton = (Button) findViewById(R.id.button_price_confirm);
        moreConfirmButton = (Button) findViewById(R.id.button_more_confirm);
        resetButton = (Button) findViewById(R.id.button_reset);
        priceListView = (ListView) findViewById(R.id.list_price);
        acreageGroup = (TextViewGroup) findViewById(R.id.group_acreage);
        decorationGroup = (TextViewGroup) findViewById(R.id.group_decoration);
        floorGroup = (TextViewGroup) findViewById(R.id.group_floor);
        sortGroup = (TextViewGroup) findViewById(R.id.group_sort);
        typeGroup = (TextViewGroup) findViewById(R.id.group_type);
        areaTab = (RelativeLayout) findViewById(R.id.layout_area_tab);
        areaText = (TextView) findViewById(R.id.text_area);
        areaArrow = (ImageView) findViewById(R.id.image_area_arrow);
        areaPanel = (LinearLayout) findViewById(R.id.layout_area_panel);
        countyListView = (ListView) findViewById(R.id.list_county);
        zoneListView = (ListView) findViewById(R.id.list_zone);
        areaConfirmButton = (Button) findViewById(R.id.button_area_confirm);
    }
    private void initData() {
        searchKey = this.getIntent().getStringExtra("searchKey");
        resultList = new ArrayList<>();
        // resultList is not reassigned after this line; handler case 1 clears and refills it and
        // then notifies this adapter.
        resultAdapter = new AuctionHallAdapter(this, resultList, 2, false, false, true, false);
        resultListView.setAdapter(resultAdapter);
        keywordText.setText("搜索\"" + searchKey + "\"的结果");
        // The first search runs with the default filters: area and zone are "all" and the rest are
        // empty. Like every search, it is posted to the main queue and sent asynchronously.
        search();
        priceAdapter = new SearchPriceAdapter(this, priceOptions, priceChecked);
        priceListView.setAdapter(priceAdapter);
        // zoneJsons is also created here, before any reply can arrive, because handler case 3 adds
        // the zone placeholder to it.
        countyJsons = new ArrayList<>();
        countyAdapter = new SearchCountyAdapter(this, countyJsons);
        countyListView.setAdapter(countyAdapter);
        zoneJsons = new ArrayList<>();
        // postDelayed with a delay of 0 queues the runnable on the main Looper, so it runs after
        // onCreate returns; enqueue then sends the request on OkHttp's own threads.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Each request builds its own client with a 3-second connect timeout, in the same
                // way as search and loadZones.
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // Asks for the county (area) list of a fixed city; an OK reply becomes handler
                // message 3.
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentAuthAreaList")
                        .add("city", "厦门")
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only successful HTTP replies are parsed. A non-2xx status, or a result
                        // other than OK or NK, sends no message, and the county list stays empty.
                        if (response.isSuccessful()) {
                            JSONObject jsonObject = null;
                            try {
                                // A body that is not JSON ends up in the catch below, and nothing
                                // is shown to the user.
                                jsonObject = new JSONObject(response.body().string());
                                System.out.println(jsonObject);
                                if (jsonObject.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    message.obj = jsonObject;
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
        search();
    }

    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the detail screen for the tapped listing and passes its publishId as a string
        // extra; an entry without publishId throws JSONException and nothing opens.
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject jsonObject = new JSONObject(resultList.get(position));
                    Intent intent = new Intent(SearchResultActivity.this, PublishDetailActivity.class);
                    System.out.println("publish:" + jsonObject.get("publishId").toString());
                    intent.putExtra("publishId", jsonObject.get("publishId").toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Opening the area panel closes the other two. Closing it clears only its own flag, which
        // is enough because the other flags are already false whenever this one is true.
        areaTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!areaPanelOpen) {
                    areaPanelOpen = true;
                    pricePanelOpen = false;
                    morePanelOpen = false;
                    refreshPanels();
                } else {
                    areaPanelOpen = false;
                    refreshPanels();
                }
            }
        });
        priceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the price panel and always closes the other two, so a second tap on the
                // price tab closes everything.
                if (pricePanelOpen) {
                    pricePanelOpen = false;
                } else {
                    pricePanelOpen = true;
                }
                morePanelOpen = false;
                areaPanelOpen = false;
                refreshPanels();
            }
        });
        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (morePanelOpen) {
                    morePanelOpen = false;
                } else {
                    morePanelOpen = true;
                }
                pricePanelOpen = false;
                areaPanelOpen = false;
                // showMoreOptions(true) runs on every tap, whether the panel is opening or
                // closing. It resets the snapshots to the committed choices, so chip taps made
                // without confirming are discarded.
                showMoreOptions(true);
                refreshPanels();
            }
        });
        // The bottom button bar confirms whichever panel is open. With the price panel open, it
        // only runs search again with the current priceRange and leaves the panel open.
        filterPanelTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areaPanelOpen) {
                    applyAreaFilter();
                } else if (morePanelOpen) {
                    applyMoreFilter();
                } else {
                    search();
                }
            }
        });
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //重置价格标志位
                for (int i = 0; i < priceChecked.length; i++) {
                    priceChecked[i] = false;
                }
                // Preset prices are single-choice: every flag is cleared, then only the tapped one
                // is set.
                priceChecked[position] = true;
                pricePanelOpen = false;
                //设置价格筛选面板文字
                priceText.setText(priceOptions[position]);
                //清空自定义价格输入框
                minPriceInput.setText("");
                // Clearing the custom boxes fires both text watchers, which disable the custom
                // confirm button again.
                maxPriceInput.setText("");
                refreshPanels();
                // Positions map to "low,high" bounds in 万 that match priceOptions. For example,
                // position 3, "150-200万元", gives "150,200"; position 0 sends "all", and the last
                // bucket uses 9999999 as an open upper bound.
                if(position == 0) {
                    priceRange = "all";
                } else if(position == 1) {
                    priceRange = "0,100";
                } else if(position == 2) {
                    priceRange = "100,150";
                } else if(position == 3) {
                    priceRange = "150,200";
                } else if(position == 4) {
                    priceRange = "200,250";
                } else if(position == 5) {
                    priceRange = "250,300";
                } else if(position == 6) {
                    priceRange = "300,400";
                } else if(position == 7) {
                    priceRange = "400,500";
                } else if(position == 8) {
                    priceRange = "500,700";
                } else if(position == 9) {
                    priceRange = "700,1000";
                } else if(position == 10) {
                    priceRange = "1000,1500";
                } else if(position == 11) {
                    priceRange = "1500,9999999";
                }
                search();
            }
        });
        minPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The custom confirm is enabled once either box has text and disabled when both
                // are empty. Each watcher checks both boxes, not only its own.
                if(minPriceInput.getText().toString().equals("") && maxPriceInput.getText().toString().equals("")) {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, getResources().getColorStateList(R.color.price_confirm_disabled));
                    priceConfirmButton.setEnabled(false);
                } else {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, getResources().getColorStateList(com.yuyh.library.imgsel.R.color.colorPrimary));
                    priceConfirmButton.setEnabled(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        maxPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the minimum-box watcher, so typing in or clearing either box updates the
                // button the same way.
                if(minPriceInput.getText().toString().equals("") && maxPriceInput.getText().toString().equals("")) {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, getResources().getColorStateList(R.color.price_confirm_disabled));
                    priceConfirmButton.setEnabled(false);
                } else {
                    ViewCompat.setBackgroundTintList(priceConfirmButton, getResources().getColorStateList(com.yuyh.library.imgsel.R.color.colorPrimary));
                    priceConfirmButton.setEnabled(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        priceConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重置价格列表标志位
                for (int i = 0; i < priceChecked.length; i++) {
                    // A custom range deselects every preset bucket.
                    priceChecked[i] = false;
                }
                pricePanelOpen = false;
                // A missing bound is filled in. Only a minimum of 300 gives the label "300万以上" and
                // "300,9999999"; only a maximum of 80 gives "80万以下" and "0,80"; 120 and 180 give
                // "120-180万" and "120,180". The values are sent as typed.
                if(maxPriceInput.getText().toString().equals("")) {
                    priceText.setText(minPriceInput.getText().toString() + "万以上");
                    priceRange = minPriceInput.getText().toString() + ",9999999";
                } else if(minPriceInput.getText().toString().equals("")) {
                    priceText.setText(maxPriceInput.getText().toString() + "万以下");
                    priceRange = "0," + maxPriceInput.getText().toString();
                } else {
                    priceText.setText(minPriceInput.getText().toString() + "-" + maxPriceInput.getText().toString()+"万");
                    priceRange = minPriceInput.getText().toString() + "," + maxPriceInput.getText().toString();
                }
                refreshPanels();
                search();
            }
        });
        moreConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyMoreFilter();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears only the snapshot arrays, then applyMoreFilter commits them. All
                // more filters become empty, the tab text returns to 更多, the panel closes and a
                // new search runs.
                for (int i = 0; i < floorCheckedSnapshot.length; i++) {
                    floorCheckedSnapshot[i] = false;
                }
                for (int i = 0; i < decorationCheckedSnapshot.length; i++) {
                    decorationCheckedSnapshot[i] = false;
                }
                for (int i = 0; i < typeCheckedSnapshot.length; i++) {
                    typeCheckedSnapshot[i] = false;
                }
                for (int i = 0; i < acreageCheckedSnapshot.length; i++) {
                    acreageCheckedSnapshot[i] = false;
                }
                for (int i = 0; i < sortCheckedSnapshot.length; i++) {
                    sortCheckedSnapshot[i] = false;
                }
                applyMoreFilter();
            }
        });
        countyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A real county triggers loadZones, whose reply replaces the zone list through
                // message 4. The county selection shows at once, but nothing is sent as a filter
                // until applyAreaFilter runs.
                if (position != 0) {
                    loadZones(position);
                } else {
                    // Choosing 不限 resets the zone list to only the placeholder, without a request,
                    // and puts the tab label back to 区域.
                    if (zoneJsons.size() > 0) {
                        zoneJsons.clear();
                        zoneJsons.add("{\"zoneId\":\"-1\",\"zoneName\":\"不限\"}");
                        zoneAdapter = new SearchAreaAdapter(SearchResultActivity.this, zoneJsons);
                        zoneListView.setAdapter(zoneAdapter);
                    }
                    areaText.setText("区域");
                }
                // The adapter holds the selected county; applyAreaFilter and refreshPanels read it
                // back with getSelectedPosition.
                countyAdapter.setSelectedPosition(position);
                countyAdapter.notifyDataSetChanged();
            }
        });
        zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Zones are multi-select. Each tap toggles both the adapter's check state and the
                // matching zoneChecked entry, and the filter is built from the adapter's state
                // when the user confirms.
                if (!zoneAdapter.isChecked(position)) {
                    zoneAdapter.check(position);
                    zoneChecked[position] = true;
                } else {
                    zoneAdapter.uncheck(position);
                    zoneChecked[position] = false;
                }
                zoneAdapter.notifyDataSetChanged();
            }
        });
        areaConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAreaFilter();
            }
        });
    }
    private void refreshPanels() {
        // When the area panel opens, the adapter's check state is copied into zoneChecked and its
        // snapshot. This indexes both arrays by zone position, so handler case 3 or 4 must already
        // have sized them.
        if (areaPanelOpen) {
            areaText.setTextColor(Color.parseColor("#ff5861ee"));
            areaArrow.setBackgroundResource(R.mipmap.icon_arrow_up_blue);
            areaPanel.setVisibility(View.VISIBLE);
            for (int i = 0; i < zoneJsons.size(); i++) {
                zoneChecked[i] = zoneAdapter.isChecked(i);
                zoneCheckedSnapshot[i] = zoneAdapter.isChecked(i);
            }
        } else {
            // the zone list is only there once the county list has loaded
            if (zoneAdapter != null) {
                for (int i = 0; i < zoneChecked.length; i++) {
                    if (zoneChecked[i] != zoneChecked[i]) {
                        break;
                    }
                }
                // Makes the zone rows redraw from the adapter's current check state once the panel
                // is hidden.
                zoneAdapter.notifyDataSetChanged();
            }
            // A non-default area label is highlighted only while the county selected in the panel
            // still equals the last confirmed one. If the user tapped another county and closed
            // the panel without confirming, the tab keeps the colour and arrow it had.
            if (!areaText.getText().toString().equals("区域")) {
                if (selectedCountyIndex == countyAdapter.getSelectedPosition()) {
                    areaText.setTextColor(Color.parseColor("#ff5861ee"));
                    areaArrow.setBackgroundResource(R.mipmap.icon_arrow_down_blue);
                }
            } else {
                areaText.setTextColor(Color.parseColor("#666666"));
                areaArrow.setBackgroundResource(R.mipmap.icon_arrow_down_gray);
            }
            areaPanel.setVisibility(View.GONE);
        }
        if (pricePanelOpen) {
            priceText.setTextColor(Color.parseColor("#ff5861ee"));
            priceArrow.setBackgroundResource(R.mipmap.icon_arrow_up_blue);
            pricePanel.setVisibility(View.VISIBLE);
        } else {
            // A closed price tab is highlighted whenever its text differs from the default 价格,
            // that is, once any price has been applied.
            if (!priceText.getText().toString().equals("价格")) {
                priceText.setTextColor(Color.parseColor("#ff5861ee"));
                priceArrow.setBackgroundResource(R.mipmap.icon_arrow_down_blue);
            } else {
                priceText.setTextColor(Color.parseColor("#666666"));
                priceArrow.setBackgroundResource(R.mipmap.icon_arrow_down_gray);
            }
            pricePanel.setVisibility(View.GONE);
        }
        if (morePanelOpen) {
            moreText.setTextColor(Color.parseColor("#ff5861ee"));
            moreArrow.setBackgroundResource(R.mipmap.icon_arrow_up_blue);
            morePanel.setVisibility(View.VISIBLE);
        } else {
            // Works like the price tab: any label other than 更多 means at least one more-filter is
            // committed, so the tab is highlighted.
            if (!moreText.getText().toString().equals("更多")) {
                moreText.setTextColor(Color.parseColor("#ff5861ee"));
                moreArrow.setBackgroundResource(R.mipmap.icon_arrow_down_blue);
            } else {
                moreText.setTextColor(Color.parseColor("#666666"));
                moreArrow.setBackgroundResource(R.mipmap.icon_arrow_down_gray);
            }
            morePanel.setVisibility(View.GONE);
        }
        // The bottom bar exists only while a panel is open, because its click handler confirms the
        // open panel.
        if (areaPanelOpen || pricePanelOpen || morePanelOpen) {
            filterPanelTab.setVisibility(View.VISIBLE);
        } else {
            filterPanelTab.setVisibility(View.GONE);
        }
    }

    private void search() {
        // Every filter field is read inside run(), so the values sent are those current when the
        // queued runnable runs on the main thread, not those at the moment search() was called.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // Values go out exactly as stored: ranges as "low,high" and multiple choices
                // joined with "|". For example, floor chips 0 and 2 send floor=0,6|12,99999, and
                // unset groups send an empty string.
                FormBody formBody = new FormBody.Builder()
                        .add("action","doSerchForPublish")
                        .add("action","doGetPublishList")
                        .add("pageNum",String.valueOf(pageNum))
                        .add("searchKey",searchKey)
                        .add("area",areaFilter)
                        .add("houseZoneId",zoneIdFilter)
                        .add("price",priceRange)
                        .add("acreage",acreageFilter)
                        .add("floor",floorFilter)
                        .add("decorationLevel",decorationFilter)
                        .add("type",typeFilter)
                        .add("orderType",orderFilter)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message=Message.obtain();
                        message.what=0;
                        message.obj="网络不给力，请刷新";
                        handler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Same handling as the county request: OK becomes message 1 with the whole
                        // JSONObject, NK becomes message 0 with errorMsg, and a network failure
                        // becomes a fixed retry toast.
                        if (response.isSuccessful()) {
                            JSONObject jsonObject = null;
                            try {
                                String jsonData = response.body().string();
                                System.out.println(jsonData);
                                jsonObject = new JSONObject(jsonData);
                                if (jsonObject.getString("result").equals("OK")){
                                    Message message=Message.obtain();
                                    message.what=1;
                                    message.obj=jsonObject;
                                    handler.sendMessage(message);
                                } else if(jsonObject.getString("result").equals("NK")) {
                                    Message message=Message.obtain();
                                    message.what=0;
                                    message.obj=jsonObject.getString("errorMsg");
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

    /**
     * Rebuilds every chip in the more panel from scratch. With initial true, it first copies each
     * committed array into its snapshot and draws from the committed arrays; with false, it draws
     * from the snapshots. Each chip tap edits a snapshot and calls this again with false, so the
     * views always mirror the snapshots and nothing reaches a filter until applyMoreFilter.
     */
    private void showMoreOptions(boolean initial) {
        /*** Initialize the group layouts***/
        acreageGroup.setMargin(20);
        floorGroup.setMargin(20);
        decorationGroup.setMargin(20);
        typeGroup.setMargin(20);
        sortGroup.setMargin(20);
        // Only the acreage group is emptied before the branch; the other groups are emptied inside
        // whichever branch runs, so each group is cleared once before its chips are added.
        acreageGroup.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // Right after the copy, committed and snapshot hold the same values, so drawing from the
        // committed arrays in this branch shows exactly the snapshot state.
        if (initial) {
            /*** Initialize the snapshots***/
            for (int i = 0; i < floorChecked.length; i++) {
                floorCheckedSnapshot[i] = floorChecked[i];
            }
            for (int i = 0; i < acreageChecked.length; i++) {
                acreageCheckedSnapshot[i] = acreageChecked[i];
            }
            for (int i = 0; i < decorationChecked.length; i++) {
                decorationCheckedSnapshot[i] = decorationChecked[i];
            }
            for (int i = 0; i < typeChecked.length; i++) {
                typeCheckedSnapshot[i] = typeChecked[i];
            }
            for (int i = 0; i < sortChecked.length; i++) {
                sortCheckedSnapshot[i] = sortChecked[i];
            }
            /*** Acreage ***/
            for (int i = 0; i < acreageChecked.length; i++) {
                TextView text;
                if (acreageChecked[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(acreageOptions[i]);
                // The chip keeps its index in its tag, and the listener reads it back with
                // parseInt, because the loop variable i changes each pass and cannot be captured
                // by the anonymous class.
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        // A tap only flips the snapshot entry and redraws; the committed
                        // acreageChecked array stays unchanged until confirm.
                        if (acreageCheckedSnapshot[position]) {
                            acreageCheckedSnapshot[position] = false;
                        } else {
                            acreageCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                acreageGroup.addView(text);
            }
            /*** Floor ***/
            floorGroup.removeAllViews();
            for (int i = 0; i < floorChecked.length; i++) {
                TextView text;
                if (floorChecked[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(floorOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (floorCheckedSnapshot[position]) {
                            floorCheckedSnapshot[position] = false;
                        } else {
                            floorCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                floorGroup.addView(text);
            }
            /*** Decoration Level ***/
            decorationGroup.removeAllViews();
            for (int i = 0; i < decorationChecked.length; i++) {
                TextView text;
                if (decorationChecked[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(decorationOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (decorationCheckedSnapshot[position]) {
                            decorationCheckedSnapshot[position] = false;
                        } else {
                            decorationCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                decorationGroup.addView(text);
            }
            /*** House Type ***/
            typeGroup.removeAllViews();
            for (int i = 0; i < typeChecked.length; i++) {
                TextView text;
                if (typeChecked[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(typeOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (typeCheckedSnapshot[position]) {
                            typeCheckedSnapshot[position] = false;
                        } else {
                            typeCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                typeGroup.addView(text);
            }
            /*** Order Type ***/
            sortGroup.removeAllViews();
            for (int i = 0; i < sortChecked.length; i++) {
                TextView text;
                if (sortChecked[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(sortOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (sortCheckedSnapshot[position]) {
                            sortCheckedSnapshot[position] = false;
                        } else {
                            sortCheckedSnapshot[position] = true;
                        }
                        // After the toggle, every other sort entry is cleared. Tapping the
                        // selected order deselects it, and tapping a different one replaces it.
                        for (int i = 0; i < sortCheckedSnapshot.length; i++) {
                            if (i != position) {
                                sortCheckedSnapshot[i] = false;
                            }
                        }
                        showMoreOptions(false);
                    }
                });
                sortGroup.addView(text);
            }
        } else {
            // The same five groups as above, drawn from the snapshot arrays so that pending,
            // unconfirmed taps show as checked.
            for (int i = 0; i < acreageCheckedSnapshot.length; i++) {
                TextView text;
                if (acreageCheckedSnapshot[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(acreageOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (acreageCheckedSnapshot[position]) {
                            acreageCheckedSnapshot[position] = false;
                        } else {
                            acreageCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                acreageGroup.addView(text);
            }
            /*** Floor ***/
            floorGroup.removeAllViews();
            for (int i = 0; i < floorCheckedSnapshot.length; i++) {
                TextView text;
                if (floorCheckedSnapshot[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(floorOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (floorCheckedSnapshot[position]) {
                            floorCheckedSnapshot[position] = false;
                        } else {
                            floorCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                floorGroup.addView(text);
            }
            /*** Decoration Level ***/
            decorationGroup.removeAllViews();
            for (int i = 0; i < decorationCheckedSnapshot.length; i++) {
                TextView text;
                if (decorationCheckedSnapshot[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(decorationOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (decorationCheckedSnapshot[position]) {
                            decorationCheckedSnapshot[position] = false;
                        } else {
                            decorationCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                decorationGroup.addView(text);
            }
            /*** House Type ***/
            typeGroup.removeAllViews();
            for (int i = 0; i < typeCheckedSnapshot.length; i++) {
                TextView text;
                if (typeCheckedSnapshot[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(typeOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (typeCheckedSnapshot[position]) {
                            typeCheckedSnapshot[position] = false;
                        } else {
                            typeCheckedSnapshot[position] = true;
                        }
                        showMoreOptions(false);
                    }
                });
                typeGroup.addView(text);
            }
            /*** Order Type ***/
            sortGroup.removeAllViews();
            for (int i = 0; i < sortCheckedSnapshot.length; i++) {
                TextView text;
                if (sortCheckedSnapshot[i]) {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_checked, null);
                } else {
                    text = (TextView) inflater.inflate(R.layout.search_result_chip_unchecked, null);
                }
                text.setText(sortOptions[i]);
                text.setTag(i);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        if (sortCheckedSnapshot[position]) {
                            sortCheckedSnapshot[position] = false;
                        } else {
                            sortCheckedSnapshot[position] = true;
                        }
                        for (int i = 0; i < sortCheckedSnapshot.length; i++) {
                            if (i != position) {
                                sortCheckedSnapshot[i] = false;
                            }
                        }
                        showMoreOptions(false);
                    }
                });
                sortGroup.addView(text);
            }
        }
    }

    /**
     * Runs on the main queue like search. The county at this position in countyJsons names the
     * area to request, and an OK reply goes to handler case 4, which rebuilds the zone list and
     * its flag arrays.
     */
    private void loadZones(final int position) { //get zone list of the county
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // The county name is read inside run() from the county's JSON; if that entry
                // cannot be parsed, an empty area is sent.
                String area = "";
                try {
                    JSONObject jsonObject = new JSONObject(countyJsons.get(position).toString());
                    area = jsonObject.get("area").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentAuthZoneList")
                        .add("area", area)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // NK shows errorMsg as a toast. Any other status or result leaves the
                        // current zone list unchanged.
                        if (response.isSuccessful()) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response.body().string());
                                if (jsonObject.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 4;
                                    message.obj = jsonObject;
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the price or more panel open closes it and consumes the key; in any other
        // state, back finishes the activity. Other keys go to the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            //侧滑面板打开，点击被返回键关闭
            if(pricePanelOpen || morePanelOpen) {
                pricePanelOpen = false;
                morePanelOpen = false;
                refreshPanels();
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns the selected county and the zones checked in the adapter into areaFilter, zoneIdFilter
     * and the tab label, then closes the panel and searches. The result depends on how many zones
     * are checked: none, or only the 不限 placeholder, filters by county; one real zone filters by
     * that zone; several are joined with "|".
     */
    private void applyAreaFilter() {
        String area = "";
        // Saved so that refreshPanels can tell whether the county shown in the panel was
        // confirmed.
        selectedCountyIndex = countyAdapter.getSelectedPosition();
        // County 0 is the 不限 entry: no area limit and an empty zone id. The tab label is not
        // changed here; tapping 不限 in the county list sets it back to 区域.
        if (countyAdapter.getSelectedPosition() == 0) {
            areaFilter = "all";
            zoneIdFilter = "";
        } else {
            try {
                JSONObject jsonObject = new JSONObject(countyJsons.get(countyAdapter.getSelectedPosition()));
                area = jsonObject.get("area").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int checkedCount = 0;
            int checkedPosition = 0;
            // Counts the checked zones and remembers the last checked index; zoneChecked only
            // gains true entries here and none are cleared.
            for (int i = 0; i < zoneJsons.size(); i++) {
                if (zoneAdapter.isChecked(i)) {
                    zoneChecked[i] = true;
                    checkedCount++;
                    checkedPosition = i;
                }
            }
            // No zone checked filters by the whole county and shows the county name on the tab.
            if (checkedCount == 0) {
                areaText.setText(area);
                areaFilter = area;
                zoneIdFilter = "";
                zoneName = "";
            } else if (checkedCount == 1) {
                areaFilter = area;
                // Position 0 is the 不限 placeholder, so checking only it is treated like checking
                // nothing.
                if (checkedPosition != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(zoneJsons.get(checkedPosition));
                        areaText.setText(jsonObject.get("zoneName").toString());
                        zoneIdFilter = jsonObject.get("zoneId").toString();
                        zoneName = jsonObject.get("zoneName").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    areaText.setText(area);
                    zoneIdFilter = "";
                    zoneName = "";
                }
            } else {
                // Several zones: ids and names are joined with "|" in list order. For example,
                // checked zones with ids 12 and 30 give zoneIdFilter "12|30", and the
                // placeholder's -1 is included if it is among the checked ones.
                zoneIdFilter = "";
                zoneName = "";
                areaText.setText("多选");
                for (int i = 0; i < zoneChecked.length; i++) {
                    if (zoneAdapter.isChecked(i)) {
                        try {
                            JSONObject jsonObject = new JSONObject(zoneJsons.get(i));
                            if (!zoneIdFilter.equals("")) {
                                zoneIdFilter += "|";
                            }
                            zoneIdFilter += jsonObject.get("zoneId").toString();
                            if (!zoneName.equals("")) {
                                zoneName += "|";
                            }
                            zoneName += jsonObject.get("zoneName").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The panel is closed after the filter and labels are set, so refreshPanels already sees
        // the new label and selectedCountyIndex when it colours the tab.
        areaPanelOpen = false;
        refreshPanels();
        search();
    }

    /**
     * Commits the more-panel snapshots. For each group it builds the server string from the
     * snapshot, copies the snapshot into the committed array, and counts the checked chips across
     * all groups to label the tab.
     */
    private void applyMoreFilter() {
        /*** Get Floor Filters***/
        floorFilter = "";
        // checkedNum and textName carry across all five groups. textName ends as the label of the
        // last checked chip in the order floor, decoration, type, acreage, sort, and is used only
        // when exactly one chip is checked.
        int checkedNum = 0;
        String textName = "";
        for (int i = 0; i < floorCheckedSnapshot.length; i++) {
            if (floorCheckedSnapshot[i]) {
                checkedNum++;
                textName = floorOptions[i];
                // The separator goes before every value except the first; floors 0 and 2 give
                // "0,6|12,99999".
                if (!floorFilter.equals("")) {
                    floorFilter += "|";
                }
                if (i == 0) {
                    floorFilter += "0,6";
                } else if (i == 1) {
                    floorFilter += "6,12";
                } else if (i == 2) {
                    floorFilter += "12,99999";
                }
            }
        }
        // The committed array is updated after the string is built, so the next time the panel
        // opens it shows what was applied.
        for (int i = 0; i < floorChecked.length; i++) {
            floorChecked[i] = floorCheckedSnapshot[i];
        }
        /*** Get Decoration Filters ***/
        decorationFilter = "";
        for (int i = 0; i < decorationCheckedSnapshot.length; i++) {
            if (decorationCheckedSnapshot[i]) {
                checkedNum++;
                textName = decorationOptions[i];
                if (!decorationFilter.equals("")) {
                    decorationFilter += "|";
                }
                // Decoration and type send the option text itself as the value, not a range.
                if (i == 0) {
                    decorationFilter += "毛坯";
                } else if (i == 1) {
                    decorationFilter += "简单装修";
                } else if (i == 2) {
                    decorationFilter += "中等装修";
                } else if (i == 3) {
                    decorationFilter += "精装修";
                } else if (i == 4) {
                    decorationFilter += "豪华装修";
                }
            }
        }
        for (int i = 0; i < decorationChecked.length; i++) {
            decorationChecked[i] = decorationCheckedSnapshot[i];
        }
        /*** Get House Type Filters ***/
        typeFilter = "";
        for (int i = 0; i < typeCheckedSnapshot.length; i++) {
            if (typeCheckedSnapshot[i]) {
                checkedNum++;
                textName = typeOptions[i];
                if (!typeFilter.equals("")) {
                    typeFilter += "|";
                }
                if (i == 0) {
                    typeFilter += "住宅";
                } else if (i == 1) {
                    typeFilter += "公寓";
                } else if (i == 2) {
                    typeFilter += "别墅";
                } else if (i == 3) {
                    typeFilter += "平房";
                } else if (i == 4) {
                    typeFilter += "其他";
                }
            }
        }
        for (int i = 0; i < typeChecked.length; i++) {
            typeChecked[i] = typeCheckedSnapshot[i];
        }
        /*** Get Acreage Filters***/
        acreageFilter = "";
        for (int i = 0; i < acreageCheckedSnapshot.length; i++) {
            if (acreageCheckedSnapshot[i]) {
                checkedNum++;
                textName = acreageOptions[i];
                if (!acreageFilter.equals("")) {
                    acreageFilter += "|";
                }
                if (i == 0) {
                    acreageFilter += "0,50";
                } else if (i == 1) {
                    acreageFilter += "50,70";
                } else if (i == 2) {
                    acreageFilter += "70,90";
                } else if (i == 3) {
                    acreageFilter += "90,110";
                } else if (i == 4) {
                    acreageFilter += "110,130";
                } else if (i == 5) {
                    acreageFilter += "130,150";
                } else if (i == 6) {
                    acreageFilter += "150,200";
                } else if (i == 7) {
                    acreageFilter += "200,99999";
                }
            }
        }
        for (int i = 0; i < acreageChecked.length; i++) {
            acreageChecked[i] = acreageCheckedSnapshot[i];
        }
        /*** Get Sort Type Filters***/
        orderFilter = "";
        for (int i = 0; i < sortCheckedSnapshot.length; i++) {
            if (sortCheckedSnapshot[i]) {
                checkedNum++;
                textName = sortOptions[i];
                if (!orderFilter.equals("")) {
                    orderFilter += "|";
                }
                // Each sort choice maps to a fixed order token; because sort chips are
                // single-select, this yields at most one token.
                if (i == 0) {
                    orderFilter += "priceLow2High";
                } else if (i == 1) {
                    orderFilter += "priceHigh2Low";
                } else if (i == 2) {
                    orderFilter += "acreageHigh2Low";
                }
            }
        }
        for (int i = 0; i < sortChecked.length; i++) {
            sortChecked[i] = sortCheckedSnapshot[i];
        }
        // For example, 6-12层 alone gives the tab text "6-12层", 6-12层 plus 200以上 gives "多选", and
        // nothing checked restores "更多", which refreshPanels then draws in the default grey.
        if (checkedNum != 0) {
            if (checkedNum == 1) {
                moreText.setText(textName);
            } else {
                moreText.setText("多选");
            }
        } else {
            moreText.setText("更多");
        }
        // The panel is closed before the search, so the tab colours already reflect the new label
        // while the request is in flight.
        morePanelOpen = false;
        refreshPanels();
        search();
    }
}
