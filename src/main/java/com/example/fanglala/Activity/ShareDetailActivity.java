/*
 * Shows one shared house listing with grouped photos, house and agent details, collection and
 * follow toggles, phone and chat contact, reporting, and sharing a link to WeChat. onCreate binds
 * views, takes the share id from a deep-link URI or intent extra, logs into JMessage IM when
 * credentials are stored and records a browse; each onResume fetches the detail and collection
 * status again. Every server call is an OkHttp form POST whose background callback posts a Message
 * to messageHandler, which hides the loading dialog and updates views by message code. Code 1
 * fills agentInfo, houseId, imId and the image lists that later click handlers read.
 */
package com.example.fanglala.Activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Adapter.PageAdapter.DetailPageAdapter;
import com.example.fanglala.Entity.AgentListEntity;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.chat.database.UserEntry;
import com.example.fanglala.chat.entity.Event;
import com.example.fanglala.chat.entity.EventType;
import com.example.fanglala.chat.utils.DialogCreator;
import com.example.fanglala.chat.utils.SharePreferenceManager;
import com.example.fanglala.Utils.ConstUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
 * The activity is also the ViewPager's page-change listener. It registers itself only after the
 * photo lists exist, because onPageSelected indexes mainImages and outImages without a null check.
 */
public class ShareDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    //分享ID
    private String shareId;
    //适配器及控件
    private DetailPageAdapter pageAdapter;
    /**
     * Holds one ImageView per entry of allImages, in the same order; both lists go to
     * DetailPageAdapter together, so their sizes must match. loadHouseDetail creates a new list so
     * that a reload does not append to the previous pages.
     */
    private List<ImageView> imageViews;
    //三种图片
    private ArrayList<String> mainImages;
    /**
     * Photo groups taken from the imgUrls object. A group that comes back empty holds a single
     * placeholder string instead, so after a successful parse each group has at least one page.
     */
    private ArrayList<String> outImages;
    private ArrayList<String> designImages;
    /**
     * Concatenation of the main, out and design groups in that order. Page index i falls in the
     * main group when it is below mainImages.size(), in the out group when it is below
     * mainImages.size() plus outImages.size(), and in the design group otherwise.
     */
    private ArrayList<String> allImages;
    //顶部图片控制按钮 标签
    private TextView pageCounter;
    /**
     * The three tab labels mark the current photo group: the active one uses 15sp with dark text
     * and the other two use 12sp with grey text. The same styling is applied in onResume, in each
     * tab click and in onPageSelected.
     */
    private TextView mainTab;
    private TextView outTab;
    private TextView designTab;
    private RelativeLayout mainTabButton;
    private RelativeLayout outTabButton;
    private RelativeLayout designTabButton;
    /**
     * A click on this layout opens the share action sheet rather than switching photo groups.
     */
    private RelativeLayout mainTabLayout;
    private RelativeLayout collectButton;
    private ImageView collectIcon;
    //分享图片
    private Bitmap thumbBitmap;
    /**
     * Set only by message code 3, after the first main photo has been downloaded and compressed.
     * shareToWechat refuses to send while it is false, so a listing whose main photo cannot be
     * downloaded or decoded cannot be shared.
     */
    private boolean isThumbReady = false;
    /**
     * Scene picked in the share sheet: 0 for a chat session and 1 for the timeline. It is kept in
     * a field because the choice is only used later, when message code 2 calls shareToWechat.
     */
    private int shareScene;
    //基本信息view
    private TextView titleView;
    private TextView priceView;
    private TextView unitPriceView;
    private TextView roomInfoView;
    private TextView areaView;
    private TextView orientationView;
    private TextView floorView;
    private TextView typeView;
    private TextView decorationView;
    private TextView villageView;
    private TextView descView;
    private TextView createYearView;
    private TextView shareMoneyView;
    private TextView utilTimeView;
    private LinearLayout agentInfoLayout;
    private TextView sellPointView;
    private TextView attitudeView;
    /**
     * Custom tag container, refilled from the comma-separated houseLabel field on every detail
     * load.
     */
    private TextViewGroup tagGroup;
    private TextView matchingView;
    private TextView houseCodeView;
    private TextView limitYearView;
    /**
     * Inquiry button. Its colour and the canChat flag both come from the first agent's
     * canChatStatus.
     */
    private Button chatButton;
    private RelativeLayout backButton;
    /**
     * Opens HouseReportActivity with houseId, which stays null until the first detail load has
     * finished.
     */
    private LinearLayout reportLayout;
    //下方经纪人信息view
    private TextView agentNameView;
    private CircleImageView agentAvatarSmall;
    private RelativeLayout callButton;
    private CircleImageView agentAvatar;
    private Button callAgentButton;
    private TextView focusView;
    private RelativeLayout focusButton;
    /**
     * Mirrors the server's follow state for the displayed agent. Message code 1 initialises it
     * from the agent's concern tag, codes 8 and 9 flip it, and the focus button picks doAddFocus
     * or doRemoveFocus from its value.
     */
    private boolean isFocused;
    private TextView buildingTypeView;
    private TextView certYearView;
    private TextView isOnlyView;
    private TextView elevatorView;
    private TextView elevatorHouseView;
    private TextView commissionView;
    private TextView certTypeView;
    private ImageView certIcon;
    private TextView workingTimeView;
    private TextView creditView;
    private TextView activeView;
    //引导说明
    private RelativeLayout guideLayout;
    /**
     * Guide overlay views. shareMoneyValueView and utilTimeHintView are filled from the shareMoney
     * and utillTime fields, and the overlay's visibility follows the showGuide field.
     */
    private TextView shareMoneyValueView;
    private TextView utilTimeHintView;
    private ImageView closeGuideButton;
    //房源标签
    private List<String> houseLabels = new ArrayList<String>();
    /**
     * Scrolled back to the top after each detail load.
     */
    private ScrollView scrollView;
    //经济人数据
    private AgentListEntity agentInfo;
    //房源ID
    private String houseId;
    //加载动画相关
    private boolean isLoading;
    /**
     * JMessage user id of the first agent, read from its IMId field. Message code 10 uses it as
     * the conversation target and passes it to ChatActivity.
     */
    private String imId;
    /**
     * False until a detail load reports a canChatStatus other than "0" for the first agent. While
     * it is false, the chat button does nothing after its login check.
     */
    private boolean canChat;
    /**
     * Decides whether a tap on the collect button sends doAddCollection or doRemoveCollection.
     * Message code 5 sets it from the server, and codes 4 and 6 update it after a change.
     */
    private boolean isCollected = false;
    /**
     * Sets isLoading and shows the progress dialog. The dialog is dismissed through hideLoading,
     * which messageHandler calls at the start of every message it handles.
     */
    private void showLoading() {
        isLoading = true;
        ProgressModule.showProgress(ShareDetailActivity.this, "努力加载中！您稍候", false);
    }

    /**
     * Dismisses the progress dialog. Because messageHandler calls this for every message code, any
     * reply closes a dialog that another request opened, including an error toast, a clipboard
     * hint or a follow result.
     */
    private void hideLoading() {
        isLoading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks views up. bindViews runs before
        // handleIntentData and setClickListeners, because both use the view fields.
        // handleIntentData also sets shareId before onResume sends the first detail request.
        setContentView(R.layout.activity_share_detail);
        //设置状态栏为透明
        if (Build.VERSION.SDK_INT >= 21) {

            // On API 21 and later the layout extends behind the status bar, and the status bar is
            // made transparent, so the photo pager starts at the very top of the screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
        //去掉标题栏
        getSupportActionBar().hide();
        //绑定控件
        bindViews();
        //获取传递过来的数据
        handleIntentData();
        //绑定点击事件
        setClickListeners();
        //初始显示引导说明
        guideLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("resume");
        // The tabs are reset to the main group because loadHouseDetail installs a new adapter that
        // starts at page zero. Since the detail and the collection status are reloaded on every
        // resume, changes made on the login screen or other screens show when the user comes back.
        mainTab.setTextSize(15);
        mainTab.setTextColor(Color.parseColor("#333333"));
        outTab.setTextSize(12);
        outTab.setTextColor(Color.parseColor("#999999"));
        designTab.setTextSize(12);
        designTab.setTextColor(Color.parseColor("#999999"));
        loadHouseDetail();
    }

    /**
     * Only logs this lifecycle step; the data loading happens in onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("start");
    }



    /**
     * Looks up every view field. It must run before any other setup step, because the later steps
     * and the click handlers dereference these fields without null checks.
     */
    private void bindViews() {

        pageCounter = (TextView) findViewById(R.id.tv_page_counter);
        titleView = (TextView) findViewById(R.id.tv_house_title);
        priceView = (TextView) findViewById(R.id.tv_house_price);
        roomInfoView = (TextView) findViewById(R.id.tv_house_room_info);
        areaView = (TextView) findViewById(R.id.tv_house_area);
        unitPriceView = (TextView) findViewById(R.id.tv_unit_price);
        orientationView = (TextView) findViewById(R.id.tv_house_orientation);
        floorView = (TextView) findViewById(R.id.tv_house_floor);
        typeView = (TextView) findViewById(R.id.tv_house_type);
        limitYearView = (TextView) findViewById(R.id.tv_limit_year);
        decorationView = (TextView) findViewById(R.id.tv_decoration);
        villageView = (TextView) findViewById(R.id.tv_village);
        backButton = (RelativeLayout) findViewById(R.id.rl_back);
        // imageViewPager is declared further down, next to loadHouseDetail, but it is assigned
        // here like the other views.
        imageViewPager = (ViewPager) findViewById(R.id.vp_detail);
        descView = (TextView) findViewById(R.id.tv_desc);
        mainTabButton = (RelativeLayout) findViewById(R.id.rl_main_tab);
        outTabButton = (RelativeLayout) findViewById(R.id.rl_out_tab);
        designTabButton = (RelativeLayout) findViewById(R.id.rl_design_tab);
        tagGroup = (TextViewGroup) findViewById(R.id.tv_grp);
        mainTab = (TextView) findViewById(R.id.tv_main_tab);
        outTab = (TextView) findViewById(R.id.tv_out_tab);
        designTab = (TextView) findViewById(R.id.tv_design_tab);
        agentNameView = (TextView) findViewById(R.id.tv_agent_name);
        callButton = (RelativeLayout) findViewById(R.id.rl_call_btn);
        focusButton = (RelativeLayout) findViewById(R.id.rl_focus_btn);
        agentAvatarSmall = (CircleImageView) findViewById(R.id.iv_icon_small);
        focusView = (TextView) findViewById(R.id.tv_focus);
        collectButton = (RelativeLayout) findViewById(R.id.rl_collect_btn);
        mainTabLayout = (RelativeLayout) findViewById(R.id.rl_tab_1);
        collectIcon = (ImageView) findViewById(R.id.iv_collect);
        houseCodeView = (TextView) findViewById(R.id.tv_house_code);
        reportLayout = (LinearLayout) findViewById(R.id.ll_report);
        sellPointView = (TextView) findViewById(R.id.tv_main_sell_point);
        attitudeView = (TextView) findViewById(R.id.tv_seller_attitude);
        matchingView = (TextView) findViewById(R.id.tv_matching_service);
        chatButton = (Button) findViewById(R.id.btn_chat);
        scrollView = (ScrollView) findViewById(R.id.sv_content);
        buildingTypeView = (TextView) findViewById(R.id.tv_building_type);
        certYearView = (TextView) findViewById(R.id.tv_cert_year);
        isOnlyView = (TextView) findViewById(R.id.tv_is_only);
        elevatorView = (TextView) findViewById(R.id.tv_elevator);
        elevatorHouseView = (TextView) findViewById(R.id.tv_elevator_and_house_each_floor);
        callAgentButton = (Button) findViewById(R.id.btn_call_agent);
        agentAvatar = (CircleImageView) findViewById(R.id.iv_agent_avatar);
        commissionView = (TextView) findViewById(R.id.tv_commission);
        createYearView = (TextView) findViewById(R.id.tv_create_year);
        utilTimeView = (TextView) findViewById(R.id.tv_util_time);
        shareMoneyView = (TextView) findViewById(R.id.tv_share_money);
        certTypeView = (TextView) findViewById(R.id.tv_cert_type);
        certIcon = (ImageView) findViewById(R.id.btn_condition_icon);
        workingTimeView = (TextView) findViewById(R.id.tv_working_time);
        creditView = (TextView) findViewById(R.id.tv_credit);
        activeView = (TextView) findViewById(R.id.tv_active);
        guideLayout = (RelativeLayout) findViewById(R.id.rl_guide_money);
        shareMoneyValueView = (TextView) findViewById(R.id.tv_share_money_value);
        utilTimeHintView = (TextView) findViewById(R.id.tv_until_time_hint);
        closeGuideButton = (ImageView) findViewById(R.id.iv_close_guide);
        agentInfoLayout = (LinearLayout) findViewById(R.id.ll_agent_info);
    }

    /**
     * Appends count new ImageViews that fill the pager page and scale the photo to fit inside it.
     * The caller passes allImages.size(), so every URL, including each placeholder, gets its own
     * view at the same index.
     */
    private void addImageViews(int count) {
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViews.add(imageView);
        }
    }

    private ViewPager imageViewPager;

    /**
     * Sends two independent requests, one for the share detail and one for the collection status.
     * Their replies arrive as message codes 1 and 5 in whatever order the server answers them, and
     * a failure of either becomes code 0. The progress dialog opened here is closed by whichever
     * message is handled first.
     */
    private void loadHouseDetail() {
        showLoading();
        //图片集合初始化（重复加载防止变量重复）
        imageViews = new ArrayList<ImageView>();
        // A zero delay queues the runnable on the main thread to run after the current lifecycle
        // callback. The request itself is still sent asynchronously through OkHttp's enqueue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each request in this class builds a new client with a three-second connect
                // timeout.
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                // The action field names the server operation. appId comes from the stored
                // deviceId and token from the stored login token; both fall back to an empty
                // string when nothing is stored.
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetHouseShareDetail")
                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                        .add("token", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString())
                        .add("shareId", shareId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                // These callbacks run on an OkHttp worker thread, so the results are handed to
                // messageHandler instead of touching views here.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Message.obtain takes a Message from the pool. Code 0 makes the handler
                        // show obj as a toast.
                        Message mes = Message.obtain();
                        mes.what = 0;
                        mes.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(mes);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a successful HTTP status is parsed. Of the parsed replies, only the
                        // results OK and NK post a message; any other result, an unsuccessful
                        // status or a JSON error is at most logged and posts nothing.
                        if (response.isSuccessful()) {
                            try {
                                String echo = response.body().string();
                                JSONObject j = new JSONObject(echo);
                                System.out.println(j);
                                if (j.getString("result").equals("OK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 1;
                                    // The data member is passed on as JSON text and parsed again
                                    // on the main thread by message code 1.
                                    mes.obj = j.get("data").toString();
                                    messageHandler.sendMessage(mes);
                                } else if (j.getString("result").equals("NK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 0;
                                    // An NK reply carries an errorMsg text, which code 0 shows as
                                    // a toast.
                                    mes.obj = j.getString("errorMsg");
                                    messageHandler.sendMessage(mes);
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

        // The collection check sends type 2 with the share id, the same pair that doAddCollection
        // and doRemoveCollection use. Its data object arrives as message code 5.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "checkCollectionStatus")
                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                        .add("id", shareId)
                        .add("type", "2")
                        .add("token", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString())
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message mes = Message.obtain();
                        mes.what = 0;
                        mes.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(mes);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String echo = response.body().string();
                                JSONObject j = new JSONObject(echo);
                                if (j.getString("result").equals("OK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 5;
                                    mes.obj = j.get("data").toString();
                                    messageHandler.sendMessage(mes);
                                } else if (j.getString("result").equals("NK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 0;
                                    mes.obj = j.getString("errorMsg");
                                    messageHandler.sendMessage(mes);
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
     * Reads the share id, signs into IM when the stored credentials allow it, and records the
     * visit. A deep-link URI takes precedence through its shareID query parameter; otherwise the
     * shareId intent extra is used. Either source gives null when the value is absent.
     */
    private void handleIntentData() {
        Uri uri = getIntent().getData();
        //获取之前保存的验证信息
        String mToken = SharedPreferencesUtils.getParam(this, "token", "").toString();
        String userId = SharedPreferencesUtils.getParam(this, "device_const_data_userid", "").toString();
        if (uri != null) {
            shareId = uri.getQueryParameter("shareID");
        } else {
            //获取传递来的shareId
            shareId = getIntent().getStringExtra("shareId");
        }
        // Without a stored token, only a hint is shown and the IM login is skipped. The browse
        // record below is still sent, because its form carries no token.
        if (mToken == null || mToken.equals("")) {
            Toast.makeText(ShareDetailActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
        } else {
            String mIImId = SharedPreferencesUtils.getParam(this, "device_const_data_IMID", "").toString();
            String mIMSecret = SharedPreferencesUtils.getParam(this, "device_const_data_IMSecret", "").toString();
            // The IM login needs both the stored IM id and the stored secret. If either one is an
            // empty string, the user only sees the login hint.
            if ((mIImId.equals("")) || (mIMSecret.equals(""))) {
                //没有数据，提示登录
                Toast.makeText(ShareDetailActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
            } else {
                //有数据，直接使用
                loginIm(mIImId, mIMSecret);
            }

        }
        //图片集合初始化（重复加载防止变量重复）
        imageViews = new ArrayList<ImageView>();
        // The browse record uses type 2 and sends no token. A successful reply is only printed,
        // while an NK reply becomes a toast through code 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "doAddBrowseRecords")
                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                        .add("id", shareId)
                        .add("type", "2")
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message mes = Message.obtain();
                        mes.what = 0;
                        mes.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(mes);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String echo = response.body().string();
                                JSONObject j = new JSONObject(echo);
                                if (j.getString("result").equals("OK")) {
                                    System.out.println(j.get("data").toString());
                                } else if (j.getString("result").equals("NK")) {
                                    Message mes = Message.obtain();
                                    mes.what = 0;
                                    mes.obj = j.getString("errorMsg");
                                    messageHandler.sendMessage(mes);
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
     * Wires every click handler. Most handlers first read the stored token; when it is empty they
     * show a hint and open LoginActivity instead of calling the server.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDetailActivity.this.finish();
            }
        });
        // Jumps to page zero and shows the main group's size in the counter. The null check
        // ignores taps made before the first detail load has built the lists.
        mainTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainImages == null) return;
                mainTab.setTextSize(15);
                mainTab.setTextColor(Color.parseColor("#333333"));
                outTab.setTextSize(12);
                outTab.setTextColor(Color.parseColor("#999999"));
                designTab.setTextSize(12);
                designTab.setTextColor(Color.parseColor("#999999"));
                pageCounter.setText("1/" + mainImages.size());
                imageViewPager.setCurrentItem(0);
            }
        });
        // Jumps to the first out page, which sits right after all main pages in allImages. With 3
        // main and 2 out photos it selects index 3 and shows "1/2". The out and design lists are
        // created in the same step as mainImages, so checking mainImages covers them too.
        outTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainImages == null) return;
                mainTab.setTextSize(12);
                mainTab.setTextColor(Color.parseColor("#999999"));
                outTab.setTextSize(15);
                outTab.setTextColor(Color.parseColor("#333333"));
                designTab.setTextSize(12);
                designTab.setTextColor(Color.parseColor("#999999"));
                pageCounter.setText("1/" + outImages.size());
                imageViewPager.setCurrentItem(mainImages.size());
            }
        });
        // The first design page follows all main and out pages. With 3 main and 2 out photos it
        // selects index 5, and the counter shows the design group's size.
        designTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainImages == null) return;
                mainTab.setTextSize(12);
                mainTab.setTextColor(Color.parseColor("#999999"));
                outTab.setTextSize(12);
                outTab.setTextColor(Color.parseColor("#999999"));
                designTab.setTextSize(15);
                designTab.setTextColor(Color.parseColor("#333333"));
                pageCounter.setText("1/" + designImages.size());
                imageViewPager.setCurrentItem(mainImages.size() + outImages.size());
            }
        });
        // Toggles the collection state of this share. When isCollected is false it sends
        // doAddCollection, answered as code 4; otherwise it sends doRemoveCollection, answered as
        // code 6. The flag changes only when the reply is handled.
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否已经登录，并改变相关内容
                String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                if (mToken == null || mToken.equals("")) {
                    Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    //跳转到登录页面
                    Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                    startActivity(i);
                } else {
                    if (!isCollected) {
                        //弹出等待动画
                        showLoading();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                final OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doAddCollection")
                                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                                        .add("id", shareId)
                                        .add("token", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString())
                                        .add("type", "2")
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        messageHandler.sendMessage(mes);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {

                                            try {
                                                String echo = response.body().string();
                                                JSONObject j = new JSONObject(echo);
                                                // Code 4 shows the reply's data text as a toast,
                                                // switches the icon and sets isCollected.
                                                if (j.getString("result").equals("OK")) {
                                                    //设为已收藏
                                                    Message mes = Message.obtain();
                                                    mes.what = 4;
                                                    mes.obj = j.get("data").toString();
                                                    messageHandler.sendMessage(mes);
                                                } else if (j.getString("result").equals("NK")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 0;
                                                    mes.obj = j.getString("errorMsg");
                                                    messageHandler.sendMessage(mes);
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
                    } else {
                        //弹出等待动画
                        showLoading();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                final OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doRemoveCollection")
                                        .add("token", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString())
                                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                                        .add("id", shareId)
                                        .add("type", "2")
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        messageHandler.sendMessage(mes);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {

                                            try {
                                                String echo = response.body().string();
                                                JSONObject j = new JSONObject(echo);
                                                // Code 6 shows the data text, restores the grey icon
                                                // and clears isCollected.
                                                if (j.getString("result").equals("OK")) {
                                                    //设为未收藏
                                                    Message mes = Message.obtain();
                                                    mes.what = 6;
                                                    mes.obj = j.get("data").toString();
                                                    messageHandler.sendMessage(mes);
                                                } else if (j.getString("result").equals("NK")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 0;
                                                    mes.obj = j.getString("errorMsg");
                                                    messageHandler.sendMessage(mes);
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
                }
            }
        });
        // The header call button acts only when an agent has loaded and its canPhoneStatus is "1".
        // It first asks the server through doCallPhoneMoney and opens the dialer only on an OK
        // reply. No loading dialog is shown for this request.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agentInfo != null && agentInfo.getCanPhoneStatus().equals("1")) {
                    //判断是否已经登录，并改变相关内容
                    final String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                    if (mToken == null || mToken.equals("")) {
                        Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                        //跳转到登录页面
                        Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                        startActivity(i);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                final OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();
                                // The agent and house ids come from agentInfo, which holds the
                                // last agent entry parsed by message code 1.
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doCallPhoneMoney")
                                        .add("agentId", agentInfo.getUserId())
                                        .add("token", mToken)
                                        .add("houseId", agentInfo.getHouseId())
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        messageHandler.sendMessage(mes);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String echo = response.body().string();
                                                JSONObject j = new JSONObject(echo);
                                                System.out.println(j);
                                                if (j.getString("result").equals("OK")) {
                                                    // ACTION_DIAL opens the dialer with the number
                                                    // filled in but does not place the call. The intent
                                                    // is started directly from the OkHttp callback, with
                                                    // FLAG_ACTIVITY_NEW_TASK set.
                                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agentInfo.getPhoneNumber()));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                } else if (j.getString("result").equals("NK")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 0;
                                                    mes.obj = j.getString("errorMsg");
                                                    messageHandler.sendMessage(mes);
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
                }
            }
        });
        // Follows or unfollows the displayed agent, depending on isFocused. Replies arrive as code
        // 8 after doAddFocus and as code 9 after doRemoveFocus, and only those codes change the
        // flag and the label.
        focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agentInfo == null) return;
                System.out.println("关注中介");
                //判断是否已经登录，并改变相关内容
                String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                if (mToken == null || mToken.equals("")) {
                    Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    //跳转到登录页面
                    Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                    startActivity(i);
                } else {
                    if (!isFocused) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The token is read again when the runnable runs instead of
                                // reusing the value checked at click time.
                                final String isToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                                final OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doAddFocus")
                                        .add("token", isToken)
                                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                                        .add("agentId", agentInfo.getUserId())
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        messageHandler.sendMessage(mes);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {

                                            try {
                                                String echo = response.body().string();
                                                JSONObject j = new JSONObject(echo);
                                                if (j.getString("result").equals("OK")) {
                                                    // The data member becomes the toast text that code 8
                                                    // shows.
                                                    String mes = j.get("data").toString();
                                                    //设为取消关注
                                                    Message m = Message.obtain();
                                                    m.what = 8;
                                                    m.obj = mes;
                                                    messageHandler.sendMessage(m);
                                                } else if (j.getString("result").equals("NK")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 0;
                                                    mes.obj = j.getString("errorMsg");
                                                    messageHandler.sendMessage(mes);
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
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                final String isToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                                final OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doRemoveFocus")
                                        .add("token", isToken)
                                        .add("appId", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "deviceId", "").toString())
                                        .add("agentId", agentInfo.getUserId())
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        messageHandler.sendMessage(mes);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {

                                            try {
                                                String echo = response.body().string();
                                                JSONObject j = new JSONObject(echo);
                                                if (j.getString("result").equals("OK")) {
                                                    // The data member becomes the toast text that code 9
                                                    // shows.
                                                    String mes = j.get("data").toString();
                                                    //设为关注
                                                    Message m = Message.obtain();
                                                    m.what = 9;
                                                    m.obj = mes;
                                                    messageHandler.sendMessage(m);
                                                } else if (j.getString("result").equals("NK")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 0;
                                                    mes.obj = j.getString("errorMsg");
                                                    messageHandler.sendMessage(mes);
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
                }
            }
        });
        // Opens a bottom action sheet with two share targets and a cancel entry. Both share
        // entries run the same steps and differ only in shareScene: queue the clipboard hint (code
        // 7), check the login, copy the description to the clipboard, then request share
        // credentials with doShareToWx. Its reply, code 2, builds the link and calls
        // shareToWechat.
        mainTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出一个分享方式框
                final Dialog dialog = new Dialog(ShareDetailActivity.this, R.style.Select_Dialog);
                View view = LayoutInflater.from(ShareDetailActivity.this).inflate(R.layout.actionsheet_dialog, null);
                //分享至微信会话
                view.findViewById(R.id.tv_share_to_apl).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The sheet closes first. Code 7 is queued before the login check, so its
                        // clipboard hint toast also appears when the user is sent to
                        // LoginActivity.
                        dialog.dismiss();
                        Message m = Message.obtain();
                        m.what = 7;
                        messageHandler.sendMessage(m);
                        // Session scene. Message code 2 reads it later, once the link is ready.
                        shareScene = 0;
                        //获取之前保存的验证信息
                        String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                        if (mToken == null || mToken.equals("")) {
                            Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                            //跳转到登录页面
                            Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                            startActivity(i);
                        } else {
                            //修改剪切板内容为房源描述
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clipboard receives the text currently shown in descView, which
                            // holds the houseDesc field once the detail has loaded.
                            ClipData mClipData = ClipData.newPlainText("text", descView.getText().toString());
                            cmb.setPrimaryClip(mClipData);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    final OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(3, TimeUnit.SECONDS)
                                            .build();
                                    String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                                    // Only the token and shareId are sent. The reply's data
                                    // carries shareKey, sign and shareTitle, which code 2 reads.
                                    FormBody body = new FormBody.Builder()
                                            .add("action", "doShareToWx")
                                            .add("token", mToken)
                                            .add("shareId", shareId)
                                            .build();
                                    Request request = new Request.Builder()
                                            .post(body)
                                            .url(ConstUtils.apiUrl)
                                            .build();
                                    client.newCall(request).enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message mes = Message.obtain();
                                            mes.what = 0;
                                            mes.obj = "网络不给力，请刷新";
                                            ProgressModule.dismissProgress();
                                            messageHandler.sendMessage(mes);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String echo = response.body().string();
                                                    JSONObject j = new JSONObject(echo);
                                                    if (j.getString("result").equals("OK")) {
                                                        Message m = Message.obtain();
                                                        m.what = 2;
                                                        m.obj = j.get("data").toString();
                                                        messageHandler.sendMessage(m);
                                                    } else if (j.getString("result").equals("NK")) {
                                                        Message mes = Message.obtain();
                                                        mes.what = 0;
                                                        mes.obj = j.getString("errorMsg");
                                                        messageHandler.sendMessage(mes);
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
                    }
                });
                //分享至朋友圈
                view.findViewById(R.id.tv_share_to_wx).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        Message m = Message.obtain();
                        m.what = 7;
                        messageHandler.sendMessage(m);
                        // Timeline scene; the rest of this handler repeats the session branch.
                        shareScene = 1;
                        //获取之前保存的验证信息
                        String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                        if (mToken == null || mToken.equals("")) {
                            Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                            //跳转到登录页面
                            Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                            startActivity(i);
                        } else {
                            //修改剪切板内容为房源描述
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText("text", descView.getText().toString());
                            cmb.setPrimaryClip(mClipData);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    final OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(3, TimeUnit.SECONDS)
                                            .build();
                                    String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                                    FormBody body = new FormBody.Builder()
                                            .add("action", "doShareToWx")
                                            .add("token", mToken)
                                            .add("shareId", shareId)
                                            .build();
                                    Request request = new Request.Builder()
                                            .post(body)
                                            .url(ConstUtils.apiUrl)
                                            .build();
                                    client.newCall(request).enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message mes = Message.obtain();
                                            mes.what = 0;
                                            mes.obj = "网络不给力，请刷新";
                                            ProgressModule.dismissProgress();
                                            messageHandler.sendMessage(mes);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String echo = response.body().string();
                                                    JSONObject j = new JSONObject(echo);
                                                    if (j.getString("result").equals("OK")) {
                                                        Message m = Message.obtain();
                                                        m.what = 2;
                                                        m.obj = j.get("data").toString();
                                                        messageHandler.sendMessage(m);
                                                    } else if (j.getString("result").equals("NK")) {
                                                        Message mes = Message.obtain();
                                                        mes.what = 0;
                                                        mes.obj = j.getString("errorMsg");
                                                        messageHandler.sendMessage(mes);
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
                    }
                });
                // Cancel only closes the sheet.
                view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                //对话框铺满宽度并停靠底部
                android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                params.copyFrom(window.getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(params);
            }
        });
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //传递房源编号并跳转
                Intent i = new Intent(ShareDetailActivity.this, HouseReportActivity.class);
                // houseId is set by message code 1, so before the first load the report screen
                // receives null.
                i.putExtra("houseId", houseId);
                startActivity(i);
            }
        });
        // Starts a chat with the first agent. After the login check, and only when canChat is
        // true, it sends doStartChat with the agent and house ids. The OK reply becomes code 10,
        // which sends a house summary over IM and then opens ChatActivity.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否已经登录，并改变相关内容
                String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                if (mToken == null || mToken.equals("")) {
                    Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    //跳转到登录页面
                    Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                    startActivity(i);
                } else {
                    //可以聊天时才发起
                    if (canChat) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                final OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();
                                String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                                // agentInfo is non-null here, because canChat only becomes true
                                // inside the agent loop of message code 1, right after agentInfo
                                // is assigned.
                                FormBody body = new FormBody.Builder()
                                        .add("action", "doStartChat")
                                        .add("agentId", agentInfo.getUserId())
                                        .add("houseId", houseId)
                                        .add("token", SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString())
                                        .build();
                                Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // This failure path does not dismiss the progress dialog
                                        // itself; messageHandler does so when it handles code 0.
                                        Message mes = Message.obtain();
                                        mes.what = 0;
                                        mes.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(mes);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String echo = response.body().string();
                                                JSONObject j = new JSONObject(echo);
                                                System.out.println(j);
                                                if (j.getString("result").equals("OK")) {
                                                    Message message = Message.obtain();
                                                    // The data text itself is not used by code 10; the
                                                    // code acts on imId and the shown title, price and
                                                    // houseId.
                                                    message.what = 10;
                                                    message.obj = j.get("data").toString();
                                                    messageHandler.sendMessage(message);
                                                } else if (j.getString("result").equals("NK")) {
                                                    Message mes = Message.obtain();
                                                    mes.what = 0;
                                                    mes.obj = j.getString("errorMsg");
                                                    messageHandler.sendMessage(mes);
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
                }
            }
        });
        // Bottom call button. Unlike the header button, it does not check canPhoneStatus on the
        // client and leaves that decision to the doCallPhoneMoney reply. An OK reply opens the
        // dialer with the agent's number.
        callAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agentInfo == null) return;
                //判断是否已经登录，并改变相关内容
                final String mToken = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "token", "").toString();
                if (mToken == null || mToken.equals("")) {
                    Toast.makeText(ShareDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    //跳转到登录页面
                    Intent i = new Intent(ShareDetailActivity.this, LoginActivity.class);
                    startActivity(i);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            final OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            FormBody body = new FormBody.Builder()
                                    .add("action", "doCallPhoneMoney")
                                    .add("agentId", agentInfo.getUserId())
                                    .add("token", mToken)
                                    .add("houseId", agentInfo.getHouseId())
                                    .build();
                            Request request = new Request.Builder()
                                    .post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message mes = Message.obtain();
                                    mes.what = 0;
                                    mes.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    messageHandler.sendMessage(mes);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            String echo = response.body().string();
                                            JSONObject j = new JSONObject(echo);
                                            System.out.println(j);
                                            if (j.getString("result").equals("OK")) {
                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agentInfo.getPhoneNumber()));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } else if (j.getString("result").equals("NK")) {
                                                Message mes = Message.obtain();
                                                mes.what = 0;
                                                mes.obj = j.getString("errorMsg");
                                                messageHandler.sendMessage(mes);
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
            }
        });
        // Hides the guide overlay until the next detail load, where showGuide decides again.
        closeGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(View.GONE);
            }
        });
        // Setting a listener makes the overlay clickable, so taps on it are consumed and do not
        // reach the views underneath.
        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Opens the agent's profile with the agent's user id. myself is "1" when the stored user
        // id equals the agent's id and "0" otherwise.
        agentInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agentInfo == null) return;
                Intent i = new Intent(ShareDetailActivity.this, AgentInfoActivity.class);
                i.putExtra("userId", agentInfo.getUserId());
                String mine = SharedPreferencesUtils.getParam(ShareDetailActivity.this, "device_const_data_userid", "").toString();
                if (mine.equals(agentInfo.getUserId())) {
                    i.putExtra("myself", "1");
                } else {
                    i.putExtra("myself", "0");
                }
                startActivity(i);
            }
        });
    }

    //分享房源详情至微信
    private void shareToWechat(String url, int result, String title) {
        //分享房源详情
        if (isThumbReady) {
            // Sends a web-page share only when isThumbReady is set. result picks the scene, and
            // title becomes the card title. The description is the house title currently shown in
            // titleView.
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            WXWebpageObject webpage = new WXWebpageObject();
            String url_tmp = url;
            webpage.webpageUrl = url_tmp;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = titleView.getText().toString();
            //设置分享缩略图
            compressThumbnail();
            // The thumbnail is compressed a second time here. A bitmap already at or under 25 KB
            // after the first pass in code 3 is left as is; a larger one shrinks again before
            // setThumbImage takes it.
            msg.setThumbImage(thumbBitmap);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            String _t = String.valueOf(System.currentTimeMillis());
            // The transaction id is the current time in milliseconds, cut to its first 10 digits
            // when it is longer. A 13-digit value such as 1234567890123 becomes 1234567890.
            req.transaction = _t.length() > 10 ? _t.substring(0, 10) : _t;
            req.message = msg;
            //设置分享场景
            if (result == 0) {
                // Scene 0 sends to a chat session and 1 to the timeline; any other value leaves
                // the request's default scene.
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else if (result == 1) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // The boolean returned by sendReq is only printed; nothing about it is shown to the
            // user.
            boolean flag = api.sendReq(req);
            System.out.println("result=" + flag);
        } else {
            // This hint appears whenever no thumbnail is ready, including for a listing whose main
            // group holds only the placeholder.
            Toast.makeText(ShareDetailActivity.this, "努力加载中！您稍候", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Required by OnPageChangeListener; scrolling needs no handling here.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Maps the pager index back to its photo group and updates the tab styles and the counter.
     * With 3 main, 2 out and 4 design photos, index 1 gives main and "2/3", index 4 gives out and
     * 4 + 1 − 3 = "2/2", and index 6 falls to the design branch, which sets the counter to "1/1".
     */
    @Override
    public void onPageSelected(int i) {
        if (i < mainImages.size()) {
            mainTab.setTextSize(15);
            mainTab.setTextColor(Color.parseColor("#333333"));
            outTab.setTextSize(12);
            outTab.setTextColor(Color.parseColor("#999999"));
            designTab.setTextSize(12);
            designTab.setTextColor(Color.parseColor("#999999"));
            pageCounter.setText((i + 1) + "/" + mainImages.size());
        } else if (i < mainImages.size() + outImages.size()) {
            mainTab.setTextSize(12);
            mainTab.setTextColor(Color.parseColor("#999999"));
            outTab.setTextSize(15);
            outTab.setTextColor(Color.parseColor("#333333"));
            designTab.setTextSize(12);
            designTab.setTextColor(Color.parseColor("#999999"));
            pageCounter.setText((i + 1 - mainImages.size()) + "/" + outImages.size());
        } else {
            mainTab.setTextSize(12);
            mainTab.setTextColor(Color.parseColor("#999999"));
            outTab.setTextSize(12);
            outTab.setTextColor(Color.parseColor("#999999"));
            designTab.setTextSize(15);
            designTab.setTextColor(Color.parseColor("#333333"));
            pageCounter.setText("1/1");
        }
    }

    /**
     * Required by OnPageChangeListener; state changes need no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Downloads the first main photo to use as the share thumbnail. On success it posts code 3,
     * which compresses the bitmap and sets isThumbReady. A network failure posts code 0, and a
     * body that does not decode posts nothing, so sharing stays unavailable.
     */
    private void loadFirstImage() {
        // Without a main picture the list holds a placeholder, not a URL: no thumbnail then.
        if (okhttp3.HttpUrl.parse(mainImages.get(0).toString()) == null) return;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(mainImages.get(0).toString())
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message mes = Message.obtain();
                mes.what = 0;
                mes.obj = "网络不给力，请刷新";
                ProgressModule.dismissProgress();
                messageHandler.sendMessage(mes);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is decoded without checking the HTTP status, and decodeStream returns
                // null for data it cannot decode. thumbBitmap is written here on the OkHttp thread
                // and read later on the main thread.
                InputStream is = response.body().byteStream();
                thumbBitmap = BitmapFactory.decodeStream(is);
                if (thumbBitmap != null) {
                    Message m = Message.obtain();
                    m.what = 3;
                    messageHandler.sendMessage(m);
                }
            }
        });
    }

    /**
     * Shrinks thumbBitmap toward roughly 25 KB of JPEG. The size is measured by encoding at
     * quality 100; above 25 KB both sides are divided by the square root of size/25, so the pixel
     * count falls by that ratio. For example, 100 KB at 800×600 gives scale 4, divisor 2 and a
     * 400×300 bitmap.
     */
    private void compressThumbnail() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//压缩位图
        // The integer division happens before the conversion to double. 26,521 bytes counts as 25
        // KB and is therefore not scaled.
        double size = baos.toByteArray().length / 1024;//换算为KB
        if (size > 25) {
            //按大小比例缩小宽高
            double scale = size / 25;
            thumbBitmap = scaleBitmap(thumbBitmap, thumbBitmap.getWidth() / Math.sqrt(scale), thumbBitmap.getHeight() / Math.sqrt(scale));
        }
    }

    /**
     * Returns a new bitmap stretched to about width × height through a scale matrix, with
     * filtering on to smooth the result. Only the ratios of the targets to the source size are
     * used, so targets that are not whole numbers are accepted.
     */
    public static Bitmap scaleBitmap(Bitmap originalImage, double width, double height) {
        float w = originalImage.getWidth();
        float h = originalImage.getHeight();
        Matrix m = new Matrix();
        //给Matrix设置长宽的伸缩范围  width/w height/h分别为要缩放到的尺寸/原始的尺寸
        m.postScale((float) width / w, (float) height / h);
        return Bitmap.createBitmap(originalImage, 0, 0, (int) w, (int) h, m, true);
    }
    /**
     *  登录极光IM
     * */
    private void loginIm(final String id, final String password) {
        // Signs into JMessage with the stored IM id and secret while a loading dialog is shown.
        // The dialog is dismissed on both the success and the failure path.
        final Dialog dialog = DialogCreator.createLoadingDialog(ShareDetailActivity.this, getString(R.string.login_hint));
        dialog.show();
        JMessageClient.login(id, password, new BasicCallback() {
            @Override
            public void gotResult(int status, String msg) {
                // Status 0 means success: the password and avatar path are cached, and a UserEntry
                // is stored. Any other status only shows the login hint.
                if (status == 0) {
                    dialog.dismiss();
                    SharePreferenceManager.setCachedPsw(password);
                    //获取极光用户名称
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    //获取极光用户头像
                    File avatarFile = myInfo.getAvatarFile();
                    // A missing avatar file is cached as a null path, which replaces any path
                    // cached earlier.
                    if (avatarFile != null) {
                        SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                    } else {
                        SharePreferenceManager.setCachedAvatarPath(null);
                    }
                    String username = myInfo.getUserName();
                    String appKey = myInfo.getAppKey();

                    // The existence check keeps a single UserEntry per user name and app key
                    // across repeated logins.
                    if (null == UserEntry.getUser(username, appKey)) {
                        UserEntry userEntry = new UserEntry(username, appKey);
                        userEntry.save();
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(ShareDetailActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Created on the main thread during field initialisation, so it runs on the main looper and is
     * where server replies update views. Codes: 0 error toast, 1 detail, 2 share link, 3 thumbnail
     * ready, 4 and 6 collection changed, 5 collection status, 7 clipboard hint, 8 and 9 follow
     * changed, 10 chat started.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //隐藏加载动画
            hideLoading();
            switch (msg.what) {
                case 0://提示错误信息
                    // msg.obj holds either the server's errorMsg or the network message set by the
                    // sender.
                    Toast.makeText(ShareDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1://数据加载成功
                    // Skips the update when the activity is finishing or, on API 17 and later
                    // where isDestroyed exists, already destroyed. No views are filled and no
                    // Glide load starts for a screen that is going away.
                    if (ShareDetailActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ShareDetailActivity.this.isDestroyed())) break;
                    // Every field below is read with get, which throws JSONException when the key
                    // is missing. The catch then abandons the rest of the update, so the later
                    // views, the agent and the photo pager keep their earlier state.
                    try {
                        //解析结果
                        JSONObject j = new JSONObject(msg.obj.toString());
                        //populate House info
                        titleView.setText(j.get("houseTitle").toString());
                        roomInfoView.setText(j.get("houseRoomInfo").toString());
                        // The area and the price get their units appended as text; the unit price
                        // further down parses the raw fields again.
                        areaView.setText(j.get("houseAcreage").toString()+"㎡");
                        orientationView.setText(j.get("orientation").toString());
                        decorationView.setText(j.get("decorationLevel").toString());
                        typeView.setText(j.get("type").toString());
                        limitYearView.setText(j.get("limitYear").toString()+"年");
                        villageView.setText(j.get("villageName").toString());
                        priceView.setText(j.get("housePrice").toString()+"万元");
                        floorView.setText(j.get("floor").toString());
                        descView.setText(j.get("houseDesc").toString());
                        houseCodeView.setText("房源编码："+j.get("houseCode").toString());
                        sellPointView.setText(j.get("mainSellPoint").toString());
                        attitudeView.setText(j.get("sellerAttitude").toString());
                        matchingView.setText(j.get("villageMatching").toString());
                        createYearView.setText(j.get("houseCreateYear").toString());
                        // houseId is kept for the report screen, the chat request and the chat
                        // message text.
                        houseId = j.get("houseId").toString();
                        buildingTypeView.setText(j.get("buildingType").toString());
                        certYearView.setText(j.get("houseCertificateYear").toString());
                        isOnlyView.setText(j.get("IsOnly").toString());
                        elevatorView.setText(j.get("hasElevator").toString());
                        elevatorHouseView.setText(j.get("elevatorAndHouseNumEachFloor").toString());
                        commissionView.setText(j.get("agentCommission").toString()+"%");
                        utilTimeView.setText(j.get("utillTime").toString());
                        // The same utillTime value fills both the detail line and the guide hint.
                        utilTimeHintView.setText("请"+j.get("utillTime").toString()+"后");
                        shareMoneyView.setText("￥"+j.get("shareMoney").toString());
                        shareMoneyValueView.setText(j.get("shareMoney").toString());
                        // The server's showGuide value replaces the visibility set in onCreate;
                        // only "1" keeps the overlay visible.
                        if (j.get("showGuide").toString().equals("1")){
                            guideLayout.setVisibility(View.VISIBLE);
                        } else{
                            guideLayout.setVisibility(View.GONE);

                        }
                        //populate agent info
                        JSONArray jsonArray = (JSONArray) j.get("agentInfo");
                        // Each agent entry replaces agentInfo, so after the loop it holds the last
                        // entry. The name, small avatar, follow state, call icon and credentials
                        // below come from that entry, while chat status, imId, the large avatar
                        // and the bottom call button colour come from entry 0. With a single
                        // agent, both are the same.
                        for (int i = 0; i<jsonArray.length();i++){
                            JSONObject json = new JSONObject(jsonArray.get(i).toString());
                            // The house id passed to the entity comes from the top-level detail,
                            // not from the agent entry.
                            agentInfo = new AgentListEntity(json.get("userId").toString(),json.get("userName").toString(),json.get("phoneNum").toString(),json.get("canPhoneStatus").toString(),json.get("publishId").toString(),json.get("avatar").toString(),json.get("hasFocus").toString(),j.get("houseId").toString(),json.get("agentCertType").toString(),json.get("agentYear").toString(),json.get("mlb").toString(),json.get("activenessValue").toString());
                            if (i==0){
                                //设置是否可以询问
                                String status = json.get("canChatStatus").toString();
                                // Only "0" disables chat. Any other value enables it and colours
                                // the button.
                                if ("0".equals(status)) {
                                    chatButton.setBackgroundColor(Color.parseColor("#666666"));
                                    canChat = false;
                                } else {
                                    chatButton.setBackgroundColor(Color.parseColor("#5846ee"));
                                    canChat = true;
                                }
                                // imId is read with getString and only from the first entry.
                                imId = json.getString("IMId");
                                // Disk caching is off for avatars, so each load fetches the image
                                // again. The placeholder shows while loading and the error image
                                // on failure.
                                RequestOptions headicon_options = new RequestOptions()
                                        .placeholder(R.mipmap.agent_icon_default)
                                        .error(R.mipmap.agent_icon_error)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                                Glide.with(ShareDetailActivity.this)
                                        .load(agentInfo.getImgUrl())
                                        .apply(headicon_options)
                                        .into(agentAvatar);
                                // canPhoneStatus "0" greys the bottom call button and "1" colours
                                // it; any other value leaves its colour unchanged.
                                if (agentInfo.getCanPhoneStatus().equals("0")){
                                    callAgentButton.setBackgroundColor(Color.parseColor("#666666"));
                                } else if (agentInfo.getCanPhoneStatus().equals("1")){
                                    callAgentButton.setBackgroundColor(Color.parseColor("#5846ee"));
                                }
                            }
                        }
                        agentNameView.setText(agentInfo.getUserName());
                        //加载小图标
                        RequestOptions headicon_options = new RequestOptions()
                                .placeholder(R.mipmap.agent_icon_default)
                                .error(R.mipmap.agent_icon_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ShareDetailActivity.this)
                                .load(agentInfo.getImgUrl())
                                .apply(headicon_options)
                                .into(agentAvatarSmall);
                        //如果已经被关注设置为取消关注
                        if (agentInfo.getConcernTag().equals("0")){
                            focusView.setText("+关注");
                            isFocused = false;
                        } else{
                            focusView.setText("+取消关注");
                            isFocused = true;
                        }
                        // The header call icon follows the same "0"/"1" rule, using the last agent
                        // entry.
                        if (agentInfo.getCanPhoneStatus().equals("0")){
                            callButton.setBackgroundResource(R.mipmap.online_gray);
                        } else if (agentInfo.getCanPhoneStatus().equals("1")){
                            callButton.setBackgroundResource(R.mipmap.online_blue);
                        }
                        certTypeView.setText(agentInfo.getAgentCertType());
                        workingTimeView.setText(agentInfo.getAgentWorkingTime());
                        creditView.setText(agentInfo.getAgentCredit());
                        activeView.setText(agentInfo.getAgentActive());
                        //当是认证经济人的时候设置mlb
                        if (certTypeView.getText().toString().equals("无")){
                            certIcon.setBackgroundResource(R.mipmap.agent_icon_blue);
                        } else{
                            certIcon.setBackgroundResource(R.mipmap.mlb);
                        }
                        //显示单价
                        try {
                        Double price = Double.parseDouble(j.get("housePrice").toString());
                        Double area = Double.parseDouble(j.get("houseAcreage").toString());
                        // housePrice is in units of ten thousand yuan, hence the factor of 10000
                        // to get yuan per square metre. For example, 300 and 100 ㎡ give 30000.
                        // Because these are Double values, a zero area yields infinity rather than
                        // an exception. A non-numeric field throws NumberFormatException, which
                        // is caught around this block so the rest of the detail still loads.
                        Double unitPrice = price*10000/area;
                        DecimalFormat df = new DecimalFormat("#0.00");
                        // Results of 10000 or more are shown in units of ten thousand. 300 over
                        // 100 ㎡ gives 30000 and "3.00万元/㎡", while 80 over 100 ㎡ gives 8000 and
                        // "8000.00元/㎡".
                        if (unitPrice >= 10000) {
                            Double portitionPrice = unitPrice/10000;
                            unitPriceView.setText(df.format(portitionPrice) + "万元/㎡");
                        } else {
                            unitPriceView.setText(df.format(unitPrice) + "元/㎡");
                        }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        //图片集合初始化
                        mainImages = new ArrayList<String>();
                        // New lists are created on each load, so a reload does not append to the
                        // previous photos.
                        outImages = new ArrayList<String>();
                        designImages = new ArrayList<String>();
                        allImages = new ArrayList<String>();
                        //填入房源标签
                        String LabelString = j.get("houseLabel").toString();
                        String [] LabelArray =LabelString.split(",");
                        houseLabels.clear();
                        for(int i=0;i<LabelArray.length;i++){
                            houseLabels.add(LabelArray[i]);
                        }
                        // Old tags are removed first, so reloading on each resume does not
                        // duplicate them.
                        tagGroup.removeAllViews();
                        for(int i=0;i<houseLabels.size();i++) {
                            TextView tagView = (TextView) LayoutInflater.from(ShareDetailActivity.this).inflate(R.layout.text_tag_template, null);
                            tagView.setText(houseLabels.get(i));
                            tagView.setTextSize(9);
                            tagView.setTextColor(Color.parseColor("#ffffff"));
                            tagGroup.addView(tagView);
                        }
                        //图片信息处理
                        JSONObject imageJson = new JSONObject(j.get("imgUrls").toString());
                        System.out.println("json:"+imageJson.get("main"));
                        if (imageJson.get("main").toString().equals("[]")){
                            mainImages.add("safsdf.error.error");
                            allImages.add("safsdf.error.error");
                        }else {
                            JSONArray mainJson = new JSONArray(imageJson.get("main").toString());
                            for(int i=0;i<mainJson.length();i++) {
                                mainImages.add(mainJson.get(i).toString());
                                allImages.add(mainJson.get(i).toString());
                            }
                        }
                        // The counter starts at the first main photo, matching the adapter's
                        // initial page.
                        pageCounter.setText("1/"+mainImages.size());
                        if (imageJson.get("out").toString().equals("[]")){
                            outImages.add("safsdf.error.error");
                            allImages.add("safsdf.error.error");
                        }else {
                            JSONArray outJson = new JSONArray(imageJson.get("out").toString());
                            for (int i = 0; i < outJson.length(); i++) {
                                outImages.add(outJson.get(i).toString());
                                allImages.add(outJson.get(i).toString());
                            }
                        }
                        if (imageJson.get("design").toString().equals("[]")){
                            designImages.add("safsdf.error.error");
                            allImages.add("safsdf.error.error");
                        }else {
                            JSONArray designJson = new JSONArray(imageJson.get("design").toString());
                            for (int i = 0; i < designJson.length(); i++) {
                                designImages.add(designJson.get(i).toString());
                                allImages.add(designJson.get(i).toString());
                            }
                        }
                        //添加ImageView对象到图片集合(传递想要添加的图片数量)
                        addImageViews(allImages.size());
                        // The listener is added only now, because onPageSelected reads the lists
                        // built above.
                        imageViewPager.addOnPageChangeListener(ShareDetailActivity.this);
                        // imageViews and allImages are index-aligned, with one view per URL,
                        // placeholders included.
                        pageAdapter = new DetailPageAdapter(ShareDetailActivity.this,imageViews,allImages,2);
                        //为viewPager添加适配器，生成页面并设置监听器
                        imageViewPager.setAdapter(pageAdapter);
                        // Returns to the top after the content changes.
                        scrollView.smoothScrollTo(0,0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The thumbnail download starts only after a parse that built mainImages;
                    // loadFirstImage then skips the placeholder itself.
                    if (mainImages != null && !mainImages.isEmpty()) loadFirstImage();
                    break;
                case 2://分享链接生成成功
                    // The share link's query carries the share id, the server's shareKey and its
                    // sign. shareScene, set by the tapped sheet entry, chooses the WeChat scene.
                    try {
                        //解析结果
                        JSONObject j = new JSONObject(msg.obj.toString());
                        String key = j.get("shareKey").toString();
                        String sign = j.get("sign").toString();
                        String title = j.get("shareTitle").toString();
                        String shareIdStr = "shareId=" +shareId+"&shareKey=" + key;
                        String url = "https://www.house-share.example/mobile/index.html?"+shareIdStr+"&sign="+sign;
                        System.out.println("url:"+url);
                        shareToWechat(url,shareScene,title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    //已经完成分享准备
                    compressThumbnail();
                    isThumbReady = true;
                    break;
                case 4:
                    Toast.makeText(ShareDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    //重新设置收藏状态
                    collectIcon.setBackgroundResource(R.mipmap.follow);
                    isCollected = true;
                    break;
                case 5:
                    try {
                        JSONObject j = new JSONObject(msg.obj.toString());
                        // A collectionStatus of "1" means collected; any other value shows the
                        // grey square and clears the flag.
                        if (j.get("collectionStatus").toString().equals("1")){
                            collectIcon.setBackgroundResource(R.mipmap.follow);
                            isCollected = true;
                        } else {
                            collectIcon.setBackgroundResource(R.mipmap.rounded_gray_square);
                            isCollected = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    Toast.makeText(ShareDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    //重新设置收藏状态
                    collectIcon.setBackgroundResource(R.mipmap.rounded_gray_square);
                    isCollected = false;
                    break;
                case 7:
                    // Code 7 is queued by both share entries right after the sheet closes.
                    Toast.makeText(ShareDetailActivity.this,"房源详情的内容已经复制到剪切板，记得粘贴到朋友圈评论区霸屏哦！",Toast.LENGTH_LONG).show();
                    break;
                case 8:
                    Toast.makeText(ShareDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    //重新设置关注状态
                    focusView.setText("取消关注");
                    // Codes 8 and 9 change the follow label and flag only after the server
                    // confirms the change.
                    isFocused = true;
                    break;
                case 9:
                    Toast.makeText(ShareDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    //重新设置关注状态
                    focusView.setText("+关注");
                    isFocused = false;
                    break;
                case 10:
                    //聊天json返回
                    Conversation conversation = JMessageClient.getSingleConversation(imId, "");
                    if (conversation == null) {
                        conversation = Conversation.createSingleConversation(imId, "");
                        EventBus.getDefault().post(new Event.Builder()
                                .setType(EventType.createConversation)
                                .setConversation(conversation)
                                .build());
                    }
                    // The message text joins the displayed title, the displayed price, a fixed
                    // prompt and houseId, so it reflects whatever the views show when the reply
                    // arrives.
                    final cn.jpush.im.android.api.model.Message textMessage = conversation.createSendMessage(new TextContent(titleView.getText().toString()+" "+priceView.getText().toString()+" "+"点击查看房源详情："+houseId));
                    //判断消息发送是否成功
                    textMessage.setOnSendCompleteCallback(new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseMessage) {
                            if (responseCode == 0) {
                                Intent intent = new Intent(ShareDetailActivity.this, ChatActivity.class);
                                intent.putExtra("conv_title", agentNameView.getText().toString());
                                intent.putExtra("targetId", imId);
                                intent.putExtra("targetAppKey", "");
                                startActivity(intent);
                            }
                        }
                    });
                    //发送消息
                    MessageSendingOptions options = new MessageSendingOptions();
                    options.setRetainOffline(true);
                    options.setNeedReadReceipt(false);
                    JMessageClient.sendMessage(textMessage);
                    break;
                default:
                    break;
            }
        }
    };
}
