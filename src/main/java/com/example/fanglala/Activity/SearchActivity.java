/*
 * Runs the search screen, which offers three sources of keywords: hot tags from the server,
 * suggestions fetched from the server as the user types, and past searches kept through DBManager.
 * onCreate binds the views, loads the history, requests the first hot tags and only then installs
 * the listeners, because the listeners use the lists and adapters built in initData. Network
 * replies arrive on OkHttp's threads and are passed as Messages to messageHandler, which updates
 * views on the main thread: code 0 shows an error toast, code 1 rebuilds the hot tags and code 2
 * fills the suggestions. Picking a keyword saves it to history and stores it in searchKey, then
 * either returns it to the caller or opens SearchResultActivity before closing, and finish hands
 * searchKey back as the result.
 */
package com.example.fanglala.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.example.fanglala.Adapter.EntityAdapter.AddressSearchAdapter;
import com.example.fanglala.Entity.AddressSearchEntity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.DB.DBManager;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * Also implements the map input-tips listener, whose callback fills the same suggestion list that
 * the server suggestions use.
 */
public class SearchActivity extends AppCompatActivity implements Inputtips.InputtipsListener{
    private EditText searchEditText;
    private RelativeLayout backLayout;
    private TextView searchHintText;
    private ListView historyListView;
    private AddressSearchAdapter addressAdapter;
    /**
     * Backing list for addressAdapter, which was given this very list. It is cleared and refilled
     * in place, so notifyDataSetChanged shows the new rows.
     */
    private List<AddressSearchEntity> addressEntities;
    private RelativeLayout searchButtonLayout;
    private LinearLayout hotSearchLayout;
    private LinearLayout suggestionLayout;
    private ImageView clearButton;
    private LinearLayout hotTagLayout;
    private TextViewGroup hotTagGroup;
    /**
     * Holds the tag texts from the latest code-1 reply and is rebuilt on each one. Each tag view
     * also keeps its own text in its view tag for the click handler.
     */
    private List<String> hotTags;
    /**
     * Rows for historyAdapter, each a map with the single key "record" that matches the
     * SimpleAdapter's from-array. It must be cleared and refilled in place, not replaced, for the
     * adapter to show the change.
     */
    private List<Map<String,Object>> historyRecords;
    private SimpleAdapter historyAdapter;
    /**
     * Set to a fresh DBManager before each database use, because every use ends with
     * closeDatabase.
     */
    private DBManager dbManager;
    private ImageView deleteHistoryButton;
    /**
     * Sent as refreshNum with every hot-tag request and raised after each code-1 message is
     * handled. The first load sends 0, the next refresh after a handled reply sends 1, then 2, and
     * so on.
     */
    private int refreshCount = 0;
    private ImageView refreshButton;
    private ListView addressListView;
    //从哪个页面跳转过来的
    private boolean fromHall = false;
    /**
     * The keyword that finish hands back. It stays empty if the screen is left without picking
     * one.
     */
    private String searchKey = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // From API 21, lets the layout draw under a transparent status bar.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
                //全透明实现
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // Must run before initData, which uses searchEditText, hotTagLayout and the list views
        // found here.
        bindViews();

        initData();

        // Runs last because the listeners use addressEntities, historyRecords and the adapters
        // that initData builds.
        setListeners();
    }

    private void bindViews() {
        searchEditText = findViewById(R.id.et_search);
        backLayout = findViewById(R.id.rl_back);
        searchHintText = findViewById(R.id.tv_search_title);
        clearButton = findViewById(R.id.img_clear);
        deleteHistoryButton = findViewById(R.id.img_delete_history);
        hotSearchLayout = findViewById(R.id.ll_hot_search);
        suggestionLayout = findViewById(R.id.ll_suggestion);
        addressListView = findViewById(R.id.lv_address);
        searchButtonLayout = findViewById(R.id.rl_search);
        historyListView = findViewById(R.id.lv_history);
        hotTagGroup = findViewById(R.id.tvg_hot_tag);
        refreshButton = findViewById(R.id.img_refresh);
        hotTagLayout = findViewById(R.id.ll_hot_tag);
    }

    /**
     * Every finish call in this class goes through here, so the caller gets result code 1008 with
     * the searchKey extra. The extra is empty when nothing was chosen, for example after a tap on
     * the back layout.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("searchKey",searchKey);
        setResult(1008,intent);
        super.finish();
    }

    private void initData() {
        Intent intent = getIntent();
        // A value of "1" marks a launch from the hall fragment. Picking a keyword then only
        // returns it to the caller instead of opening SearchResultActivity.
        String result = intent.getStringExtra("fromHallFragment");
        if(result.equals("1")) fromHall = true;
        result = intent.getStringExtra("hideHotTag");
        // A value of "1" changes the hint and hides the hot tag area, though the hot tag request
        // below is still sent.
        if(result.equals("1")){
            searchEditText.setHint("搜索经纪人");
            hotTagLayout.setVisibility(View.GONE);
        }
        addressEntities = new ArrayList<>();
        addressAdapter = new AddressSearchAdapter(SearchActivity.this,addressEntities);
        addressListView.setAdapter(addressAdapter);
        dbManager = new DBManager(SearchActivity.this);
        //设置历史记录listview
        historyRecords = new ArrayList<>();
        // Reads the stored records once. The database is closed right after the adapter is set, so
        // every later handler opens a new DBManager.
        List<String> strings = dbManager.getSearchRecords();
        for(int i = 0;i < strings.size();i++){
            Map<String,Object>  map= new HashMap<>();
            map.put("record",strings.get(i).toString());
            historyRecords.add(map);
        }
        // Maps the "record" value of each row into tv_history_record of the row layout.
        historyAdapter = new SimpleAdapter(SearchActivity.this,historyRecords,R.layout.lv_item_history_record,new String[]{"record"},new int[]{R.id.tv_history_record});
        historyListView.setAdapter(historyAdapter);
        dbManager.closeDatabase();
        //热搜标签组
        hotTags = new ArrayList<>();
        // A zero-delay post runs the block on this thread's looper after onCreate returns. enqueue
        // then does the network work on OkHttp's own threads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //创建okhttp对象
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                //创建一个FormBody
                FormBody formBody = new FormBody.Builder()
                        .add("action","doGetHotSearch")
                        .add("refreshNum",""+refreshCount)
                        .build();
                //创建请求
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // These callbacks run off the main thread, so they only post Messages and never
                // touch views.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx replies, and bodies whose "result" is neither "OK" nor "NK",
                        // post nothing and leave the screen as it was.
                        if(response.isSuccessful()){
                            try {
                                JSONObject responseObject = new JSONObject(response.body().string());
                                if(responseObject.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    // Passes the whole reply object; the handler reads its "data"
                                    // array.
                                    message.obj = responseObject;
                                    messageHandler.sendMessage(message);
                                }else if(responseObject.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = responseObject.getString("errorMsg");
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

    /**
     * Built when the activity object is created, so it is bound to that thread's looper.
     * handleMessage therefore runs where views may be changed, whichever thread sent the message.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // For code 0, msg.obj is a String: either the fixed network text or the
                    // server's errorMsg.
                    Toast.makeText(SearchActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // When the server's message is exactly this token text, the stored "token"
                    // preference is overwritten with an empty string.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(SearchActivity.this,"token","");
                    }
                    break;
                case 1:
                    try {
                        // Drops the old tags before parsing. Each element of "data" must carry
                        // "hotSearchTag"; for example, data
                        // [{"hotSearchTag":"A"},{"hotSearchTag":"B"}] gives hotTags ["A","B"] and
                        // two tag views.
                        hotTags.clear();
                        // msg.obj is the JSONObject from onResponse. It is turned back into text
                        // and parsed again to read "data".
                        JSONArray jsonArray = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                        for(int i = 0;i < jsonArray.length();i++){
                            JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                            hotTags.add(jsonObject.get("hotSearchTag").toString());
                        }
                        // Removes the previous tag views, so a refresh replaces the tags rather
                        // than appending to them.
                        hotTagGroup.removeAllViews();
                        LayoutInflater layoutInflater = getLayoutInflater();
                        for(int index = 0;index < hotTags.size();index++){
                            TextView textView = (TextView)layoutInflater.inflate(R.layout.lv_item_hot_tag,null);
                            textView.setText(hotTags.get(index));
                            // Stores the text on the view so the shared click code can read the
                            // keyword from whichever view was tapped.
                            textView.setTag(hotTags.get(index));
                            //给textview设置点击事件
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //保存搜索记录
                                    dbManager = new DBManager(SearchActivity.this);
                                    // Saves the keyword, then rebuilds the whole history from the
                                    // database. The list then shows the content and order that
                                    // DBManager keeps, not just an appended row.
                                    dbManager.saveSearchRecord(v.getTag().toString());
                                    //先清除数据源的内容
                                    if(historyRecords.size() > 0)historyRecords.clear();
                                    //再把最新的数据源的内容添加
                                    List<String> strings = dbManager.getSearchRecords();
                                    for(int i = 0;i < strings.size();i++){
                                        Map<String,Object>  map= new HashMap<>();
                                        map.put("record",strings.get(i).toString());
                                        historyRecords.add(map);
                                    }
                                    historyAdapter.notifyDataSetChanged();
                                    dbManager.closeDatabase();
                                    //把最新的搜索词准备传递到下一级页面
                                    searchKey = v.getTag().toString();
                                    // From the hall, finish alone returns the keyword. Otherwise
                                    // SearchResultActivity is started with it and this screen
                                    // still finishes, so the result is set in both cases.
                                    if(fromHall){//由查看更多关键词进入的,搜索完直接返回
                                        finish();
                                    }else{//由查看搜索词进入的
                                        Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
                                        intent.putExtra("searchKey",searchKey);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                            hotTagGroup.addView(textView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after the try block whether or not parsing succeeded, so the next
                    // request sends the following refresh number.
                    refreshCount++;
                    break;
                case 2:
                    try {
                        // Each suggestion needs "keyName" and "info". The entries replace what
                        // the list the adapter holds showed for the previous text.
                        JSONArray jsonArray = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                        addressEntities.clear();
                        for(int i = 0;i < jsonArray.length();i++){
                            JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                            AddressSearchEntity addressSearchEntity = new AddressSearchEntity(jsonObject.get("keyName").toString(),jsonObject.get("info").toString());
                            addressEntities.add(addressSearchEntity);
                        }
                        addressAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void setListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which switches back to the hot search
                // view before the button is hidden here.
                searchEditText.setText("");
                clearButton.setVisibility(View.INVISIBLE);
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the records in the database first, then empties historyRecords and
                // notifies the adapter so the list shows no rows.
                dbManager = new DBManager(SearchActivity.this);
                dbManager.clearSearchRecords();
                dbManager.closeDatabase();
                if(historyRecords.size() > 0) historyRecords.clear();
                historyAdapter.notifyDataSetChanged();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Tests the EditText's current text, which matches s at this point.
                if(!searchEditText.getText().toString().equals("")){//有输入框内容
                    clearButton.setBackgroundResource(R.mipmap.search_clear);
                    clearButton.setVisibility(View.VISIBLE);
                    hotSearchLayout.setVisibility(View.GONE);
                    suggestionLayout.setVisibility(View.VISIBLE);
                    // Shows the typed text in quotes after the prefix; typing ab shows the prefix
                    // followed by "ab".
                    searchHintText.setText("搜索"+"\""+s.toString()+"\"");//输入框变化时，修改底部的文字
                    //动态搜索列表地址
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //创建okhttp对象
                            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //创建一个FormBody
                            FormBody formBody = new FormBody.Builder()
                                    .add("action","doGetPreSearchKeyWordList")
                                    .add("keyword",searchEditText.getText().toString())
                                    .build();
                            //创建请求
                            Request request = new Request.Builder()
                                    .post(formBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            okHttpClient.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if(response.isSuccessful()){
                                        try {
                                            JSONObject responseObject = new JSONObject(response.body().string());
                                            if(responseObject.getString("result").equals("OK")){
                                                Message message = Message.obtain();
                                                // Code 2 sends the reply to the suggestion branch of
                                                // messageHandler instead of the hot tag branch.
                                                message.what = 2;
                                                message.obj = responseObject;
                                                messageHandler.sendMessage(message);
                                            }else if(responseObject.getString("result").equals("NK")){
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = responseObject.getString("errorMsg");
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
                }else{
                    // For empty text, swaps the clear icon and shows hot searches instead of
                    // suggestions. This branch leaves the button's visibility unchanged.
                    clearButton.setBackgroundResource(R.mipmap.search_like);
                    hotSearchLayout.setVisibility(View.VISIBLE);
                    suggestionLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hides the soft keyboard only for key events with code KEYCODE_UNKNOWN. Returning
                // false lets the EditText still handle every key.
                if ((keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return false;
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //请求最新的搜索词标签
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //创建okhttp对象
                        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        //创建一个FormBody
                        FormBody formBody = new FormBody.Builder()
                                .add("action","doGetHotSearch")
                                .add("refreshNum",""+refreshCount)
                                .build();
                        //创建请求
                        Request request = new Request.Builder()
                                .post(formBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        okHttpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if(response.isSuccessful()){
                                    try {
                                        JSONObject responseObject = new JSONObject(response.body().string());
                                        if(responseObject.getString("result").equals("OK")){
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = responseObject;
                                            messageHandler.sendMessage(message);
                                        }else if(responseObject.getString("result").equals("NK")){
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = responseObject.getString("errorMsg");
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
        });
        // Tapping a suggestion uses that entry's title as the keyword. The save, reload and exit
        // steps match those of a hot tag click.
        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //保存搜索记录
                dbManager = new DBManager(SearchActivity.this);
                dbManager.saveSearchRecord(addressEntities.get(position).getTitle());
                //先清除数据源的内容
                if(historyRecords.size() > 0)historyRecords.clear();
                //再把最新的数据源的内容添加
                List<String> strings = dbManager.getSearchRecords();
                for(int i = 0;i < strings.size();i++){
                    Map<String,Object>  map= new HashMap<>();
                    map.put("record",strings.get(i).toString());
                    historyRecords.add(map);
                }
                historyAdapter.notifyDataSetChanged();
                dbManager.closeDatabase();
                //把最新的搜索词准备传递到下一级页面
                searchKey = addressEntities.get(position).getTitle();
                if(fromHall){//由查看更多关键词进入的,搜索完直接返回
                    finish();
                }else{//由查看搜索词进入的
                    Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
                    intent.putExtra("searchKey",searchKey);
                    startActivity(intent);
                    finish();
                }
            }
        });
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存搜索记录
                dbManager = new DBManager(SearchActivity.this);
                // Saves and uses the typed text as it is, with no trimming and no check for empty
                // text.
                dbManager.saveSearchRecord(searchEditText.getText().toString());
                //先清除数据源的内容
                if(historyRecords.size() > 0)historyRecords.clear();
                //再把最新的数据源的内容添加
                List<String> strings = dbManager.getSearchRecords();
                for(int i = 0;i < strings.size();i++){
                    Map<String,Object>  map= new HashMap<>();
                    map.put("record",strings.get(i).toString());
                    historyRecords.add(map);
                }
                historyAdapter.notifyDataSetChanged();
                dbManager.closeDatabase();
                //把最新的搜索词准备传递到下一级页面
                searchKey = searchEditText.getText().toString();
                if(fromHall){//由查看更多关键词进入的,搜索完直接返回
                    finish();
                }else{//由查看搜索词进入的
                    Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
                    intent.putExtra("searchKey",searchKey);
                    startActivity(intent);
                    finish();
                }
            }
        });
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //保存搜索记录
                dbManager = new DBManager(SearchActivity.this);
                // Reads the record before the list is cleared below, because clearing would drop
                // the row at this position.
                String historyRecord = historyRecords.get(position).get("record").toString();
                // Whether an existing record is stored again or moved is up to DBManager. The list
                // is then rebuilt from what it returns.
                dbManager.saveSearchRecord(historyRecord);
                //先清除数据源的内容
                if(historyRecords.size() > 0)historyRecords.clear();
                //再把最新的数据源的内容添加
                List<String> strings = dbManager.getSearchRecords();
                for(int i = 0;i < strings.size();i++){
                    Map<String,Object>  map= new HashMap<>();
                    map.put("record",strings.get(i).toString());
                    historyRecords.add(map);
                }
                historyAdapter.notifyDataSetChanged();
                dbManager.closeDatabase();
                //把最新的搜索词准备传递到下一级页面
                searchKey = historyRecord;
                if(fromHall){//由查看更多关键词进入的,搜索完直接返回
                    finish();
                }else{//由查看搜索词进入的
                    Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
                    intent.putExtra("searchKey",searchKey);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Replaces the suggestion rows with one entry per tip, using the tip's name and address. An
     * empty list leaves no rows.
     */
    @Override
    public void onGetInputtips(List<Tip> list, int rCode) {
        if(addressEntities.size() != 0){
            addressEntities.clear();
        }
        for(int i = 0;i < list.size();i++){
            AddressSearchEntity addressSearchEntity = new AddressSearchEntity(list.get(i).getName(),list.get(i).getAddress());
            addressEntities.add(addressSearchEntity);
        }
        addressAdapter.notifyDataSetChanged();
    }
}
