/*
 * Shows one cooperation listing for a house. On creation it reads cooperationId from the launching
 * Intent and sends three POST requests to ConstUtils.apiUrl: the detail, the collection status and
 * a browse record. It then fills the screen from the replies. OkHttp callbacks run off the main
 * thread and never touch views; they pack each reply into a Message whose what code the handler
 * field dispatches on the UI thread (0 error, 1 detail, 2 or 3 collected, 4 status, 5
 * uncollected). The detail reply sets the state later clicks depend on (houseId, targetUserId,
 * agent list, image URL lists, pager adapters), and only the handler changes the collected flag,
 * after the server replies.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.eventbus.EventBus;

import com.example.fanglala.R;
import com.example.fanglala.Adapter.EntityAdapter.AgentListAdapter;
import com.example.fanglala.Adapter.PageAdapter.DetailPageAdapter;
import com.example.fanglala.Entity.AgentListEntity;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.ParticipateCooperationView;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.chat.entity.Event;
import com.example.fanglala.chat.entity.EventType;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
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
 * Implements the pager's page-change callback itself so the page indicator can follow swipes; only
 * onPageSelected does any work.
 */
public class AuctionDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    //主要信息
    private TextView priceText,pageIndicator,houseTitle,houseComposition,acreage,pricePerSquareMeter;
    private TextView orientation,floor,houseType,houseOwnerName,limitYear,decorationLevel,villageName,ownerPhone;
    private ListView agentListView;

    //无代理人时显示的布局
    private LinearLayout emptyAgentLayout;

    //图片滑动ViewPager
    private ViewPager imagePager;

    /**
     * One adapter per image category; they are created only when the detail reply arrives, and the
     * tab listeners swap them into imagePager.
     */
    private DetailPageAdapter mainPageAdapter,outPageAdapter,designPageAdapter;

    /**
     * Image URLs per category; null until the detail reply is handled, which is what the tab
     * listeners test to ignore taps made before loading finishes.
     */
    private ArrayList<String> mainImageUrls,outImageUrls,designImageUrls;

    //房源描述
    private TextView houseDescText;

    //图片分类标签
    private RelativeLayout mainTabLayout,outTabLayout,designTabLayout;

    //合作信息、图片分类标签文字
    private TextView sellerPercentageText,buyerPercentageText,infoCostText,cooperationStartText,cooperationEndText;
    private TextView mainTabText,outTabText,designTabText;

    /**
     * Labels from the detail reply's comma-separated houseLabel value; the list is appended to and
     * never cleared in this class.
     */
    private List<String> houseLabels = new ArrayList<>();

    //标签布局
    private TextViewGroup labelGroup;


    //收藏布局
    private RelativeLayout collectLayout;
    /**
     * Its background drawable shows the collection state: icon_collected_1 when collected,
     * icon_collected_0 when not.
     */
    private ImageView collectIcon;

    //房源编码
    private TextView houseCodeText;

    //举报
    private LinearLayout reportLayout;

    //小区配套、卖家态度、主要卖点
    private TextView villageMatching,sellerAttitude,mainSellPoint;

    //参与合作
    private Button participateButton;

    //返回
    private RelativeLayout backLayout;

    //聊天
    private Button chatButton;

    //滑动框
    private ScrollView scrollView;

    //其他信息模块
    private TextView buildingType,certificateYear,isOnly,hasElevator,elevatorAndHouseNum,agentCommission,houseCreateYear;

    /**
     * Mirrors the server's collection state for this listing; written only by the handler (codes 2
     * to 5) and read by the collect click to choose between add and remove.
     */
    private boolean collected = false;

    /**
     * Backs agentAdapter; the same list instance is filled in place by the detail handler so
     * notifyDataSetChanged can show the new rows. Item clicks and the chat button index into it.
     */
    private List<AgentListEntity> agentEntities;
    private AgentListAdapter agentAdapter;

    /**
     * Read from the launching Intent's cooperationId extra and sent with every request, under the
     * key cooperationId or id.
     */
    private String cooperationId;
    /**
     * Filled from the detail reply; it is null if the report area is tapped before that reply is
     * handled.
     */
    private String houseId;
    /**
     * IM id of the first agent in the detail reply; stays null when the listing has no agents.
     */
    private String targetUserId;

    /**
     * One ImageView per URL for each category, built by addImageViews and handed to the matching
     * DetailPageAdapter.
     */
    private List<ImageView> mainImageViews,outImageViews,designImageViews;

    /**
     * Page count of the category currently in imagePager; the indicator shows position plus one
     * over this value. Starts at 1 and is reset whenever a category's adapter is set.
     */
    private int pageCount = 1;

    /**
     * Set by showLoading and cleared by hideLoading, so it records whether the progress dialog was
     * last shown or hidden.
     */
    private boolean loading;

    /**
     * Shows the shared progress dialog; it stays up until hideLoading runs, which the handler does
     * for every message it receives.
     */
    private void showLoading(){
        loading = true;
        ProgressModule.showProgress(this,"努力加载中！您稍候",false);
    }

    /**
     * Called at the top of every handled message, so whichever reply arrives first closes the
     * dialog, even while the detail reply is still pending.
     */
    private void hideLoading(){
        loading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auction_detail);
        // On Lollipop and later the content is laid out under the status bar (fullscreen and
        // stable layout flags) and the bar is given color 0, which is fully transparent, so the
        // top of the layout shows through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();//获取一个顶级窗口装饰View
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;//定义一个flag
            decorView.setSystemUiVisibility(option);//设置flag
            getWindow().setStatusBarColor(0);//实现状态栏透明
        }
        // The layout supplies its own back control (backLayout), so the action bar is hidden.
        getSupportActionBar().hide();
        // Order matters: loadData sets the adapter on agentListView and setListeners attaches to
        // the views, so both need findViews to have filled the fields first.
        findViews();
        loadData();
        setListeners();
    }

    /**
     * These lifecycle hooks only print a marker line to standard output.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("resume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("start");
    }

    //控件寻址
    private void findViews(){

        // Looks up every view field by id in activity_auction_detail; findViewById returns null
        // for an id missing from that layout, and later calls on the field would then throw.
        agentListView = (ListView) findViewById(R.id.list_detail_agent);
        pageIndicator = (TextView) findViewById(R.id.tv_detail_page);
        houseTitle = (TextView) findViewById(R.id.tv_detail_title);
        priceText = (TextView) findViewById(R.id.tv_detail_price);
        houseComposition = (TextView) findViewById(R.id.tv_detail_composition);
        acreage = (TextView) findViewById(R.id.tv_detail_acreage);
        pricePerSquareMeter = (TextView) findViewById(R.id.tv_detail_ppsm);
        orientation = (TextView) findViewById(R.id.tv_detail_orientation);
        floor = (TextView) findViewById(R.id.tv_detail_floor);
        emptyAgentLayout = (LinearLayout) findViewById(R.id.ll_empty_agent_header);
        houseType = (TextView) findViewById(R.id.tv_detail_type);
        houseOwnerName = (TextView) findViewById(R.id.tv_detail_owner_name);
        limitYear = (TextView) findViewById(R.id.tv_detail_limit_year);
        decorationLevel = (TextView) findViewById(R.id.tv_detail_decoration);
        villageName = (TextView) findViewById(R.id.tv_detail_village_name);
        ownerPhone = (TextView) findViewById(R.id.tv_detail_owner_phone);

        participateButton = (Button) findViewById(R.id.bt_detail_composition);

        backLayout = (RelativeLayout) findViewById(R.id.ll_detail_back);

        imagePager = (ViewPager) findViewById(R.id.vp_detail_pager);

        houseDescText = (TextView) findViewById(R.id.tv_detail_desc);

        mainTabLayout = (RelativeLayout) findViewById(R.id.ll_detail_main_pic_tab);
        outTabLayout = (RelativeLayout) findViewById(R.id.ll_detail_out_pic_tab);
        designTabLayout = (RelativeLayout) findViewById(R.id.ll_detail_design_pic_tab);

        sellerPercentageText = (TextView) findViewById(R.id.tv_detail_seller_percentage);
        buyerPercentageText = (TextView) findViewById(R.id.tv_detail_buyer_percentage);
        infoCostText = (TextView) findViewById(R.id.tv_detail_info_cost);
        cooperationStartText = (TextView) findViewById(R.id.tv_detail_cp_start_time);
        cooperationEndText = (TextView) findViewById(R.id.tv_detail_cp_end_time);

        mainTabText = (TextView) findViewById(R.id.tv_detail_main_pic_tab);
        outTabText = (TextView) findViewById(R.id.tv_detail_out_pic_tab);
        designTabText = (TextView) findViewById(R.id.tv_detail_design_pic_tab);

        // Container that the detail handler fills with one inflated label view per house label.
        labelGroup = (TextViewGroup) findViewById(R.id.tv_detail_label);

        collectLayout = (RelativeLayout) findViewById(R.id.rl_detail_collect);
        collectIcon = (ImageView) findViewById(R.id.iv_detail_collect);

        houseCodeText = (TextView) findViewById(R.id.tv_detail_code);

        reportLayout = (LinearLayout) findViewById(R.id.ll_detail_report);

        villageMatching = (TextView) findViewById(R.id.tv_detail_village_matching);
        sellerAttitude = (TextView) findViewById(R.id.tv_detail_seller_attitude);
        mainSellPoint = (TextView) findViewById(R.id.tv_detail_main_sell_point);

        chatButton = (Button) findViewById(R.id.bt_detail_chat);

        scrollView = (ScrollView) findViewById(R.id.sc_detail);

        buildingType = (TextView) findViewById(R.id.tv_detail_building_type);
        certificateYear = (TextView) findViewById(R.id.tv_detail_certificate_year);
        isOnly = (TextView) findViewById(R.id.tv_detail_is_only);
        hasElevator = (TextView) findViewById(R.id.tv_detail_has_elevator);
        elevatorAndHouseNum = (TextView) findViewById(R.id.tv_detail_elevator_house_num);
        agentCommission = (TextView) findViewById(R.id.tv_detail_agent_commission);
        houseCreateYear = (TextView) findViewById(R.id.tv_detail_house_create_year);

    }

    //加载View数据
    private void addImageViews(int number,int id){

        // Appends number new ImageViews, each filling its parent and scaled with FIT_CENTER, to
        // the list chosen by id: 1 main, 2 out, 3 design; any other id builds the views and drops
        // them. The lists are not cleared here, so addImageViews(4, 2) grows outImageViews by four
        // on top of whatever it held.
        for(int i = 0 ;i < number;i ++){
            ImageView imgView = new ImageView(this);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if(id == 1) {
                mainImageViews.add(imgView);
            }else if(id == 2){
                outImageViews.add(imgView);
            }else if(id == 3){
                designImageViews.add(imgView);
            }
        }

    }


    //加载数据
    private void loadData(){
        // The adapter is bound to an empty list before any data arrives; the detail handler later
        // adds to this same list.
        agentEntities = new ArrayList<>();
        agentAdapter = new AgentListAdapter(this,agentEntities);
        agentListView.setAdapter(agentAdapter);
        // The dialog stays up until the first message reaches the handler.
        showLoading();
        //获取合作ID
        cooperationId = getIntent().getStringExtra("cooperationId");

        // These lists must exist before the detail reply, because the handler's addImageViews
        // calls add to them.
        mainImageViews = new ArrayList<>();
        outImageViews = new ArrayList<>();
        designImageViews = new ArrayList<>();
        //请求数据
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Posted with zero delay on a Handler created on the main thread, so this runs on
                // the main thread after onCreate returns; only enqueue happens here, and OkHttp
                // performs the request on its own threads. Each request builds its own client with
                // a 3-second connect timeout.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .build();

                //请求参数
                FormBody body = new FormBody.Builder()
                        .add("action","doGetCooDetail")
                        .add("appId",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "deviceId", "").toString())
                        .add("token",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString())
                        .add("cooperationId",cooperationId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = client.newCall(request);
                // enqueue returns at once; the callbacks run on an OkHttp worker thread, so they
                // hand results to the handler instead of touching views.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network error or connect timeout becomes code 0 with a fixed text,
                        // which the handler shows as a toast.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        // The progress dialog is dismissed here and again by hideLoading when the
                        // handler receives the message.
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException{
                        // Only an HTTP success status is handled; any other status sends no
                        // message, and a JSON parse failure is only printed, so in those cases
                        // this request never reaches the handler.
                        if(response.isSuccessful()){
                            try {
                                // string() reads the whole body. The reply is expected to hold
                                // result OK plus data, or result NK plus errorMsg; any other
                                // result value sends nothing.
                                String result = response.body().string();
                                JSONObject json = new JSONObject(result);
                                if(json.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // The data value travels as a string and is parsed again on
                                    // the UI thread by case 1.
                                    msg.obj = json.get("data").toString();
                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                    Message msg1 = Message.obtain();
                                }else if(json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    // errorMsg goes out as code 0; the handler compares it with a
                                    // fixed token-expiry text to decide whether to log the user
                                    // out.
                                    msg.obj = json.getString("errorMsg");
                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                }
                            }catch (JSONException e)
                            {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);


        //获取收藏状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Asks for the collection status of this cooperation; type 1 is sent with every
                // collection and browse-record request in this class. The OK data goes to case 4.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .build();

                //请求参数
                FormBody body = new FormBody.Builder()
                        .add("action","checkCollectionStatus")
                        .add("appId",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "deviceId", "").toString())
                        .add("id",cooperationId)
                        .add("type","1")
                        .add("token",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString())
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException{
                        if(response.isSuccessful()){
                            try {
                                String result = response.body().string();
                                JSONObject json = new JSONObject(result);
                                if(json.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 4;
                                    msg.obj = json.get("data").toString();
                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                }else if(json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                }
                            }catch (JSONException e)
                            {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);

        //加入房源浏览记录
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Records a view of this listing. Unlike the other requests it sends no token. Its
                // OK reply is only printed, but an NK reply still reaches the handler as code 0,
                // which shows a toast and closes the progress dialog.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .build();

                //请求参数
                FormBody body = new FormBody.Builder()
                        .add("action","doAddBrowseRecords")
                        .add("appId",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "deviceId", "").toString())
                        .add("id",cooperationId)
                        .add("type","1")
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException{
                        if(response.isSuccessful()){
                            try {
                                String result = response.body().string();
                                JSONObject json = new JSONObject(result);
                                if(json.getString("result").equals("OK")){
                                    System.out.println(json.get("data").toString());
                                }else if(json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                }
                            }catch (JSONException e)
                            {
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
     * Attaches all click handlers. Several of them read state that only the detail reply sets
     * (image URL lists, houseId, agentEntities, targetUserId), so a tap made before loading
     * finishes sees that state still unset.
     */
    private void setListeners(){

        mainTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the detail reply the URL lists are null and the tap does nothing. The
                // selected tab gets 15sp dark text and the other two 12sp grey. Swapping the
                // adapter returns the pager to its first page, which is why the indicator is reset
                // to 1/N; five main URLs give pageCount 5 and the text 1/5.
                if(mainImageUrls == null) return;
                mainTabText.setTextSize(15);
                mainTabText.setTextColor(Color.parseColor("#333333"));
                outTabText.setTextSize(12);
                outTabText.setTextColor(Color.parseColor("#999999"));
                designTabText.setTextSize(12);
                designTabText.setTextColor(Color.parseColor("#999999"));
                pageCount = mainImageUrls.size();
                pageIndicator.setText("1/" + pageCount);
                imagePager.setAdapter(mainPageAdapter);
            }
        });
        outTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the main tab for the out category. Because the detail handler
                // adds an entry for an empty array, pageCount here is at least 1.
                if(outImageUrls == null) return;
                mainTabText.setTextSize(12);
                mainTabText.setTextColor(Color.parseColor("#999999"));
                outTabText.setTextSize(15);
                outTabText.setTextColor(Color.parseColor("#333333"));
                designTabText.setTextSize(12);
                designTabText.setTextColor(Color.parseColor("#999999"));
                pageCount = outImageUrls.size();
                pageIndicator.setText("1/" + pageCount);
                imagePager.setAdapter(outPageAdapter);
            }
        });
        designTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Design category; its adapter was built with 2 as the last constructor argument,
                // where the other two categories use 1.
                if(designImageUrls == null) return;
                mainTabText.setTextSize(12);
                mainTabText.setTextColor(Color.parseColor("#999999"));
                outTabText.setTextSize(12);
                outTabText.setTextColor(Color.parseColor("#999999"));
                designTabText.setTextSize(15);
                designTabText.setTextColor(Color.parseColor("#333333"));
                pageCount = designImageUrls.size();
                pageIndicator.setText("1/" + pageCount);
                imagePager.setAdapter(designPageAdapter);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuctionDetailActivity.this.finish();
            }
        });

        //参与合作按钮
        participateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty stored token counts as logged in. The dialog receives cooperationId,
                // and on success the button is relabelled and made unclickable so the user cannot
                // join again from this screen.
                if(!SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString().equals("")){
                    ParticipateCooperationView pcv = new ParticipateCooperationView(AuctionDetailActivity.this, cooperationId);
                    pcv.setClickListener(new ParticipateCooperationView.clickListener() {
                        @Override
                        public void onSuccess() {
                            participateButton.setText("已参与");
                            participateButton.setClickable(false);
                        }
                    });
                    pcv.show();
                }else{
                    // Without a token the user is sent to LoginActivity; hideLoading here also
                    // dismisses any progress dialog still shown.
                    hideLoading();
                    Intent intent = new Intent(AuctionDetailActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        //收藏布局
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored token means logged out: the user is told so and sent to
                // LoginActivity.
                String token = SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString();
                if(token == null || token.equals("")){
                    Toast.makeText(AuctionDetailActivity.this,"该功能需要登录后才能使用，请先登录",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AuctionDetailActivity.this,LoginActivity.class);
                    startActivity(intent);
                }else{
                    // The branch follows the local collected flag, which only the handler changes,
                    // after the server replies.
                    if(!collected){
                        showLoading();
                        //请求数据
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Adds the collection; an OK reply becomes code 3, which shows the
                                // reply's data as a toast, sets the filled icon and sets collected
                                // to true.
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3L, TimeUnit.SECONDS)
                                        .build();

                                //请求参数
                                FormBody body = new FormBody.Builder()
                                        .add("action","doAddCollection")
                                        .add("appId",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "deviceId", "").toString())
                                        .add("id",cooperationId)
                                        .add("token",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString())
                                        .add("type","1")
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                Call call = client.newCall(request);
                                call.enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        handler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException{
                                        if(response.isSuccessful()){
                                            try {
                                                String result = response.body().string();
                                                JSONObject json = new JSONObject(result);
                                                if(json.getString("result").equals("OK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 3;
                                                    msg.obj = json.get("data").toString();
                                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                                }else if(json.getString("result").equals("NK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = json.getString("errorMsg");
                                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                                }
                                            }catch (JSONException e)
                                            {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        },0);
                    }else{
                        showLoading();
                        //请求数据
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Removes the collection; an OK reply becomes code 5, which
                                // restores the empty icon and sets collected to false.
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3L, TimeUnit.SECONDS)
                                        .build();

                                //请求参数
                                FormBody body = new FormBody.Builder()
                                        .add("action","doRemoveCollection")
                                        .add("appId",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "deviceId", "").toString())
                                        .add("token",SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString())
                                        .add("id",cooperationId)
                                        .add("type","1")
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                Call call = client.newCall(request);
                                call.enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        handler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException{
                                        if(response.isSuccessful()){
                                            try {
                                                String result = response.body().string();
                                                JSONObject json = new JSONObject(result);
                                                if(json.getString("result").equals("OK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 5;
                                                    msg.obj = json.get("data").toString();
                                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                                }else if(json.getString("result").equals("NK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = json.getString("errorMsg");
                                                    AuctionDetailActivity.this.handler.sendMessage(msg);
                                                }
                                            }catch (JSONException e)
                                            {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        },0);
                    }
                }
            }
        });

        //代理人列表单个代理人的点击监听
        agentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes agentEntities directly, one row per entity. myself is "1" when
                // the tapped agent's userId equals the stored device_const_data_userid and "0"
                // otherwise, and it is passed along with the userId.
                Intent intent = new Intent(AuctionDetailActivity.this, AgentInfoActivity.class);
                intent.putExtra("userId", agentEntities.get(position).getUserId());
                if(SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "device_const_data_userid", "").toString().equals(agentEntities.get(position).getUserId())){
                    intent.putExtra("myself", "1");
                }else{
                    intent.putExtra("myself", "0");
                }
                startActivity(intent);
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the house id, not cooperationId, to the report screen.
                Intent intent = new Intent(AuctionDetailActivity.this,HouseReportActivity.class);
                intent.putExtra("houseId",houseId);
                startActivity(intent);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same login check as the collect area: an empty token sends the user to
                // LoginActivity.
                String token = SharedPreferencesUtils.getParam(AuctionDetailActivity.this, "token", "").toString();
                if(token == null || token.equals("")){
                    Toast.makeText(AuctionDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AuctionDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                        // With no agents loaded there is nobody to chat with, so the tap is
                        // ignored. The chat title is the first agent's name, and the target is
                        // targetUserId, that same agent's IM id, with an empty app key.
                        if(agentEntities.isEmpty()) return;
                        Intent intent = new Intent(AuctionDetailActivity.this, ChatActivity.class);
                        intent.putExtra("conv_title", agentEntities.get(0).getUserName());
                        intent.putExtra("targetId", targetUserId);
                        intent.putExtra("targetAppKey", "");
                        startActivity(intent);
                        //会话不存在时创建会话
                        if (JMessageClient.getSingleConversation(targetUserId, "") == null) {
                            Conversation conversation = Conversation.createSingleConversation(targetUserId, "");
                            //立即通知这个会话
                            EventBus.getDefault().post(new Event.Builder()
                                    .setType(EventType.createConversation)
                                    .setConversation(conversation)
                                    .build());
                        }
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and
     * handleMessage runs on the UI thread; this is the only place network results reach the views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every message, including errors and the status reply, dismisses the progress dialog.
            hideLoading();
            switch (msg.what){
                case 0:
                    Toast.makeText(AuctionDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text logs the user out: the stored token is cleared,
                    // so the token checks on this screen then treat the user as logged out, and
                    // LoginActivity is opened.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(AuctionDetailActivity.this, "token", "");
                        Intent intent1 = new Intent(AuctionDetailActivity.this,LoginActivity.class);
                        startActivity(intent1);
                    }
                    break;
                case 1:
                    try {
                        //数据加载
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        System.out.println(jsonObject);

                        // Text fields are shown as returned, with fixed unit suffixes added to
                        // acreage (㎡), limit year (年) and price (万元).
                        houseTitle.setText(jsonObject.get("houseTitle").toString());
                        houseComposition.setText(jsonObject.get("houseComposition").toString());
                        acreage.setText(jsonObject.get("acreage").toString() + "㎡");
                        orientation.setText(jsonObject.get("orientation").toString());
                        decorationLevel.setText(jsonObject.get("decorationLevel").toString());
                        houseType.setText(jsonObject.get("type").toString());
                        limitYear.setText(jsonObject.get("limitYear").toString() + "年");
                        houseOwnerName.setText(jsonObject.get("houseOwnerName").toString());
                        ownerPhone.setText(jsonObject.get("houseOwnerPhone").toString());
                        villageName.setText(jsonObject.get("villageName").toString());
                        priceText.setText(jsonObject.get("price").toString() + "万元");
                        floor.setText(jsonObject.get("floor").toString());
                        houseCodeText.setText("房源编码：" + jsonObject.get("houseCode").toString());
                        mainSellPoint.setText(jsonObject.get("mainSellPoint").toString());
                        sellerAttitude.setText(jsonObject.get("sellerAttitude").toString());
                        villageMatching.setText(jsonObject.get("villageMatching").toString());
                        houseDescText.setText(jsonObject.get("houseDesc").toString());

                        //合作数据加载
                        JSONObject cooDetailjson = new JSONObject(jsonObject.get("cooDetail").toString());
                        sellerPercentageText.setText("卖方占比：" + cooDetailjson.get("cooperationDivideSellerPercentage").toString() + "%");
                        buyerPercentageText.setText("买方占比：" + cooDetailjson.get("cooperationDivideBuyerPercentage").toString() + "%");
                        infoCostText.setText("信息费：" + cooDetailjson.get("infoCost").toString() + "元");
                        cooperationStartText.setText("合作开始时间：" + cooDetailjson.get("cooStartTime").toString());
                        cooperationEndText.setText("合作终止时间：" + cooDetailjson.get("cooEndTime").toString());

                        // houseId is kept for the report screen and is also read again for each
                        // agent entity below.
                        houseId = jsonObject.get("houseId").toString();

                        //其他信息加载
                        buildingType.setText(jsonObject.get("buildingType").toString());
                        certificateYear.setText(jsonObject.get("houseCertificateYear").toString());
                        isOnly.setText(jsonObject.get("IsOnly").toString());
                        hasElevator.setText(jsonObject.get("hasElevator").toString());
                        elevatorAndHouseNum.setText(jsonObject.get("elevatorAndHouseNumEachFloor").toString());
                        agentCommission.setText(jsonObject.get("agentCommission").toString() + "%");
                        houseCreateYear.setText(jsonObject.get("houseCreateYear").toString());

                        // Unit price in 元 per ㎡: price in 万元 times 10000, divided by acreage.
                        // Price 150 and acreage 100 give 15000, which is at least 10000 and shows
                        // as 1.50万元/㎡; price 80 and acreage 100 give 8000, shown as 8000.00元/㎡. A
                        // non-numeric value throws NumberFormatException, which the JSONException
                        // catch does not handle.
                        Double unitPrice = Double.parseDouble(jsonObject.get("price").toString()) * 10000 / Double.parseDouble(jsonObject.get("acreage").toString());
                        DecimalFormat df = new DecimalFormat("#0.00");
                        if(unitPrice >= 10000){
                            pricePerSquareMeter.setText(df.format(unitPrice / 10000) + "万元/㎡");
                        }else{
                            pricePerSquareMeter.setText(df.format(unitPrice) + "元/㎡");
                        }
                        // "A,B" adds two labels, and an empty string still splits into one empty
                        // label. houseLabels is not cleared first, so the group shows every label
                        // added while this activity lives.
                        String[] labels = jsonObject.get("houseLabel").toString().split(",");
                        for(int i = 0;i < labels.length;i ++){
                            houseLabels.add(labels[i]);
                        }
                        // The group is emptied first and then gets one inflated list_item_label
                        // TextView per label, with 9sp white text.
                        labelGroup.removeAllViews();
                        for(int i = 0;i < houseLabels.size();i ++){
                            TextView tv = (TextView)LayoutInflater.from(AuctionDetailActivity.this).inflate(R.layout.list_item_label,null);
                            tv.setText(houseLabels.get(i));
                            tv.setTextSize(9);
                            tv.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(tv);
                        }


                        //图片
                        mainImageUrls = new ArrayList<>();
                        outImageUrls = new ArrayList<>();
                        designImageUrls = new ArrayList<>();

                        //获取图片数据
                        JSONObject jsonObjectImage = new JSONObject(jsonObject.get("imageUrls").toString());
                        //加载主图数据
                        System.out.println("json:" + jsonObjectImage.get("main"));
                        // The array is compared as text with "[]". An empty array is replaced by a
                        // single fixed string entry, so every category has at least one page and
                        // pageCount is never 0. Main ["u1","u2"] gives pageCount 2 and the
                        // indicator 1/2.
                        if(!jsonObjectImage.get("main").toString().equals("[]")){
                            JSONArray mainArray = new JSONArray(jsonObjectImage.get("main").toString());
                            for(int i = 0 ;i < mainArray.length();i ++){
                                mainImageUrls.add(mainArray.get(i).toString());
                            }
                        }else{
                            mainImageUrls.add("safsdf.error.error");
                        }
                        // The indicator starts on the main category because its adapter is the one
                        // set on the pager below.
                        pageCount = mainImageUrls.size();
                        pageIndicator.setText("1/" + pageCount);

                        //加载外景数据
                        if(!jsonObjectImage.get("out").toString().equals("[]")){
                            JSONArray mainArray = new JSONArray(jsonObjectImage.get("out").toString());
                            for(int i = 0 ;i < mainArray.length();i ++){
                                outImageUrls.add(mainArray.get(i).toString());
                            }
                        }else{
                            outImageUrls.add("safsdf.error.error");
                        }

                        //加载设计图数据
                        if(!jsonObjectImage.get("design").toString().equals("[]")){
                            JSONArray mainArray = new JSONArray(jsonObjectImage.get("design").toString());
                            for(int i = 0 ;i < mainArray.length();i ++){
                                designImageUrls.add(mainArray.get(i).toString());
                            }
                        }else{
                            designImageUrls.add("safsdf.error.error");
                        }

                        //加载View
                        addImageViews(mainImageUrls.size(),1);
                        addImageViews(outImageUrls.size(),2);
                        addImageViews(designImageUrls.size(),3);

                        //设置监听
                        imagePager.addOnPageChangeListener(AuctionDetailActivity.this);

                        //请求显示图片
                        mainPageAdapter = new DetailPageAdapter(AuctionDetailActivity.this, mainImageViews, mainImageUrls,1);
                        outPageAdapter = new DetailPageAdapter(AuctionDetailActivity.this, outImageViews, outImageUrls,1);
                        designPageAdapter = new DetailPageAdapter(AuctionDetailActivity.this, designImageViews, designImageUrls,2);
                        imagePager.setAdapter(mainPageAdapter);

                        //代理人部分

                        JSONArray agentArray = (JSONArray)jsonObject.get("agentInfo");
                        if(agentArray.length() > 0){
                            agentListView.setVisibility(View.VISIBLE);
                            emptyAgentLayout.setVisibility(View.GONE);
                            for(int i = 0;i < agentArray.length();i ++){
                                JSONObject agentObj = new JSONObject(agentArray.get(i).toString());
                                // Per-agent values come from each agentObj, but houseId,
                                // agentCertType, agentYear, mlb and activenessValue are read from
                                // the top-level detail object, so every agent entity gets the same
                                // values for those.
                                AgentListEntity ale = new AgentListEntity(
                                        agentObj.get("userId").toString(),
                                        agentObj.get("userName").toString(),
                                        agentObj.get("phoneNum").toString(),
                                        agentObj.get("canPhoneStatus").toString(),
                                        agentObj.get("publishId").toString(),
                                        agentObj.get("avatar").toString(),
                                        agentObj.get("hasFocus").toString(),
                                        jsonObject.get("houseId").toString(),
                                        jsonObject.get("agentCertType").toString(),
                                        jsonObject.get("agentYear").toString(),
                                        jsonObject.get("mlb").toString(),
                                        jsonObject.get("activenessValue").toString());
                                agentEntities.add(ale);
                                // The chat goes to the first agent's IM id.
                                if (i == 0) targetUserId = agentObj.get("IMId").toString();
                            }
                            // The adapter holds agentEntities itself, so notifying it is enough to
                            // show the added rows.
                            agentAdapter.notifyDataSetChanged();
                        }else{
                            agentListView.setVisibility(View.GONE);
                            emptyAgentLayout.setVisibility(View.VISIBLE);
                        }

                        // Returns the scroll view to the top after the content and the agent list
                        // have been filled.
                        scrollView.smoothScrollTo(0,0);
                    }catch (JSONException e){e.printStackTrace();}
                    break;
                case 2:
                // Codes 2 and 3 share this branch: the reply's data text is shown and the listing
                // is marked collected. The add-collection reply sends 3.
                case 3:
                    Toast.makeText(AuctionDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    collectIcon.setBackgroundResource(R.drawable.icon_collected_1);
                    collected = true;
                    break;
                case 4:
                    try{
                        // Status JSON from checkCollectionStatus: collectionStatus "1" means
                        // collected, and any other value, "0" included, shows the empty icon.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        if(json.get("collectionStatus").toString().equals("1")){
                            collectIcon.setBackgroundResource(R.drawable.icon_collected_1);
                            collected = true;
                        }else{
                            collectIcon.setBackgroundResource(R.drawable.icon_collected_0);
                            collected = false;
                        }
                    }catch(JSONException e){e.printStackTrace();}
                    break;
                case 5:
                    // Reply to doRemoveCollection: the data text is shown and the listing is
                    // marked not collected.
                    Toast.makeText(AuctionDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    collectIcon.setBackgroundResource(R.drawable.icon_collected_0);
                    collected = false;
                    break;
            }
        }
    };

    /**
     * ViewPager positions start at 0, so the third page of five shows 3/5. pageCount belongs to
     * the category whose adapter is current, because each tab click and the detail reply reset it
     * together with the adapter.
     */
    @Override
    public void onPageSelected(int position) {
        pageIndicator.setText((position + 1) + "/" + pageCount);
    }

    /**
     * Scroll progress and scroll state changes are not used; the interface requires these methods.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

}
