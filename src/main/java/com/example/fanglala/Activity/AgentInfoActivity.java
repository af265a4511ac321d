/*
 * Shows one agent's profile screen. It has header details, follow and unfollow, report, chat and
 * phone actions, and a paged list that switches between the agent's houses and articles. Each
 * network call is an OkHttp POST to ConstUtils.apiUrl with an "action" form field. Callbacks run
 * off the main thread and pass results by message code to the main-thread messageHandler, or, for
 * pull-to-refresh and load-more, to a per-request resultHandler. onCreate binds views, works out
 * which agent is shown and attaches listeners, and every onResume refetches the profile and the
 * first house page. The tab kept in tabType and the shared pageNum counter decide which endpoint,
 * list and adapter each refresh, load-more, tab click or row tap uses.
 */
package com.example.fanglala.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
import com.example.fanglala.Adapter.EntityAdapter.StarGroupListItemArticleAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.chat.database.UserEntry;
import com.example.fanglala.chat.entity.Event;
import com.example.fanglala.chat.entity.EventType;
import com.example.fanglala.chat.utils.DialogCreator;
import com.example.fanglala.chat.utils.SharePreferenceManager;
import com.example.fanglala.Utils.ConstUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work is driven by user events and server replies. Button handlers and list listeners build
 * OkHttp calls, and their replies come back as numbered messages. The screen state in the fields
 * below is read by those handlers, so a flag such as canChat or isFocused always reflects the last
 * message processed, not a value fetched at tap time.
 */
public class AgentInfoActivity extends AppCompatActivity {

    /**
     * Whether the viewer follows this agent. Message 1 sets it from "hasFocus", and messages 2 and
     * 3 flip it. The follow button reads it to choose doAddFocus or doRemoveFocus, so if it gets
     * out of step with the server the next tap sends the opposite request.
     */
    private boolean isFocused = false;
    /**
     * Id of the agent being viewed, from the deep-link query parameter "userId" or the "userId"
     * intent extra. The profile, list, follow and chat requests send it as "agentId", and the
     * report screen gets it as "userId". The phone request sends agentUserId instead.
     */
    private String agentId;
    private RelativeLayout backLayout;
    private RelativeLayout reportLayout;
    private Button focusButton;
    private CircleImageView avatarImage;
    private ImageView levelBadgeView;
    private ImageView checkBadgeView;
    private TextView nameText;
    private TextView checkText;
    private TextView descText;
    private TextView descLabelText;
    private TextView companyText;
    /**
     * One ListView serves both tabs. The adapter on it is swapped by the tab clicks,
     * pull-to-refresh and message 4, so the attached adapter, not tabType, decides what is drawn.
     */
    private ListView listView;
    /**
     * Shown when a first page comes back empty. Tab clicks hide it with GONE and refreshes with
     * INVISIBLE before their requests.
     */
    private LinearLayout emptyLayout;
    /**
     * Zero-based page index sent as "pageNum". It is reset to 0 on resume on the house tab, on
     * pull-to-refresh and on each tab switch, and incremented only after a non-empty page is
     * shown. Both tabs share this one counter, so switching tabs always has to reset it.
     */
    private int pageNum;
    /**
     * Each entry is one element of a server "data" array, stored as its JSON text. houseAdapter
     * reads this same list object, which is why it is cleared and refilled in place and then
     * notified. Replacing the list object would leave the adapter showing the old one.
     */
    private ArrayList<String> houseList;
    private AuctionHallAdapter houseAdapter;
    private CircleImageView bannerAvatarView;
    /**
     * Gates the chat button. It starts true. initData clears it when no login token or IM
     * credentials are stored, onResume sets it from the token alone, and message 1 then sets it
     * from "canChatStatus" and forces it false on one's own profile.
     */
    private boolean canChat = true;
    /**
     * Starts false, so the call button does nothing until message 1 sets it from "canPhoneStatus".
     * Viewing one's own profile forces it back to false.
     */
    private boolean canCallPhone;
    /**
     * "1" when the viewed agent is the logged-in user and "0" otherwise. Every check compares
     * against "0", so any value other than "0" is handled as the viewer's own profile, which hides
     * follow and report and disables chat and call.
     */
    private String isSelf;

    private RefreshLayout refreshLayout;
    private Button chatButton;
    private Button callButton;
    /**
     * "1" selects the house tab and "2" the article tab. Pull-to-refresh, load-more, row taps,
     * message 4 and message 5 branch on it. The comparisons put the literal first, so they work
     * even if the value were null.
     */
    private String tabType = "1";
    private LinearLayout houseTabLayout;
    private LinearLayout articleTabLayout;
    private TextView houseTabText;
    private TextView articleTabText;
    private View houseIndicator;
    private View articleIndicator;

    private TextView manifestoText;
    private ArrayList<String> articleList;
    private StarGroupListItemArticleAdapter articleAdapter;
    /**
     * The profile's own "userId" as returned in message 1. The phone request sends it, and it
     * stays unset until the profile has loaded.
     */
    private String agentUserId;
    /**
     * Number handed to the dialer once doCallPhoneOfAgentHall answers "OK". It is filled from
     * "phoneNum" in message 1.
     */
    private String agentPhone;
    /**
     * JMessage user id of the agent, from the profile's "IMId". Message 7 uses it as the chat
     * target and as the key for finding or creating the single conversation.
     */
    private String imId;


    private TextView labelText;
    private TextView startYearText;
    private TextView areaText;
    private TextView villagesText;
    private TextView certPhotoText;
    private ImageView noCertIconView;
    private ScrollView contentScroll;
    /**
     * Image shown by the certificate popup. It starts empty and is set only when the profile has a
     * non-empty "agentCertificatePhotoUrl", so the popup loads nothing useful until then.
     */
    private String certPhotoUrl = "";
    private TextView certTypeText;
    private TextView yearText;
    private TextView mlbText;
    private TextView activenessText;
    private LinearLayout certLayout;

    /**
     * Passed to each StarGroupListItemArticleAdapter. When the adapter calls onRefresh, message 4
     * is sent, which rebuilds the lists and reloads the article tab.
     */
    private MyListener refreshListener;

    /**
     * The order matters. initData writes to chatButton and listView, which initViews looks up, and
     * initListeners attaches handlers to those views. No data is requested here; the first load
     * comes from onResume, which the framework calls after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_info);

        // From API 21 on, the content is laid out under a transparent status bar. The
        // LAYOUT_STABLE flag keeps the insets the same as system bars show or hide.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The layout supplies its own back and report controls, so the theme's action bar is
        // hidden. getSupportActionBar() would return null under a theme without one.
        getSupportActionBar().hide();

        initViews();
        initData();
        initListeners();
    }

    /**
     * Finds every view field and configures the refresh layout. Any method that touches a view
     * field depends on this having run first.
     */
    private void initViews() {
        backLayout = findViewById(R.id.back_layout);
        focusButton = findViewById(R.id.button_focus);
        avatarImage = findViewById(R.id.image_avatar);
        bannerAvatarView = findViewById(R.id.image_banner_avatar);
        listView = findViewById(R.id.list_view);
        emptyLayout = findViewById(R.id.layout_empty);
        levelBadgeView = findViewById(R.id.level_badge_image);
        nameText = findViewById(R.id.text_name);
        checkText = findViewById(R.id.text_check);
        descText = findViewById(R.id.text_desc);
        companyText = findViewById(R.id.text_company);
        reportLayout = findViewById(R.id.report_layout);
        chatButton = findViewById(R.id.button_chat);
        callButton = findViewById(R.id.button_call);
        descLabelText = findViewById(R.id.text_desc_label);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        houseTabLayout = findViewById(R.id.house_tab_layout);
        articleTabLayout = findViewById(R.id.article_tab_layout);
        houseTabText = findViewById(R.id.text_house_tab);
        articleTabText = findViewById(R.id.text_article_tab);
        houseIndicator = findViewById(R.id.indicator_house);
        articleIndicator = findViewById(R.id.indicator_article);
        // The refresh header is a Bezier radar that can also be dragged sideways. Its colour comes
        // from the image-selector library's colorPrimary resource, not from this app's resources.
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(com.yuyh.library.imgsel.R.color.colorPrimary));
        // Auto load-more is off, so onLoadMore fires only when the user pulls up past the end of
        // the list, not merely by scrolling to the bottom.
        refreshLayout.setEnableAutoLoadMore(false);
        manifestoText = findViewById(R.id.text_manifesto);
        labelText = findViewById(R.id.text_label);
        startYearText = findViewById(R.id.text_start_year);
        areaText = findViewById(R.id.text_area);
        villagesText = findViewById(R.id.text_villages);
        certPhotoText = findViewById(R.id.text_cert_photo);
        noCertIconView = findViewById(R.id.image_no_cert_icon);
        checkBadgeView = findViewById(R.id.image_check_badge);
        contentScroll = findViewById(R.id.content_scroll);
        certTypeText = findViewById(R.id.text_cert_type);
        yearText = findViewById(R.id.text_year);
        mlbText = findViewById(R.id.text_mlb);
        activenessText = findViewById(R.id.text_activeness);
        certLayout = findViewById(R.id.layout_cert);

    }

    /**
     * Works out which agent to show and whether it is the viewer, starts the IM login when
     * credentials exist, and builds fresh lists and adapters with pageNum at 0. Message 4 runs it
     * again, which discards both lists, attaches a new house adapter and may start a second IM
     * login.
     */
    private void initData() {

        Uri uri = this.getIntent().getData();
        String token = SharedPreferencesUtils.getParam(this, "token", "").toString();
        String currentUserId = SharedPreferencesUtils.getParam(this, "device_const_data_userid", "").toString();
        // A deep link brings the agent id as the query parameter userId, and isSelf is found by
        // comparing it with the stored current user id. For example, a stored id "42" and a link
        // with userId=42 give "1". A normal launch passes both "userId" and "myself" as extras.
        if (uri != null) {
            this.agentId = uri.getQueryParameter("userId");
            if (currentUserId.equals(agentId)) {
                isSelf = "1";
            } else {
                isSelf = "0";
            }
        } else {
            Intent intent = getIntent();
            this.agentId = intent.getStringExtra("userId");
            this.isSelf = intent.getStringExtra("myself").toString();
        }

        // Chat needs an app login token as well as a stored IM id and secret. If any of them is
        // missing, the chat button is greyed out and canChat is cleared here. With all three
        // present, the IM login starts and shows its dialog.
        if (token != null && !token.equals("")) {
            String jpushId = SharedPreferencesUtils.getParam(this, "device_const_data_IMID", "").toString();
            String jpushSecretKey = SharedPreferencesUtils.getParam(this, "device_const_data_IMSecret", "").toString();
            if (!jpushId.equals("") && !jpushSecretKey.equals("")) {
                loginJMessage(jpushId, jpushSecretKey);
            } else {
                chatButton.setBackgroundColor(Color.parseColor("#666666"));
                canChat = false;
            }
        } else {
            chatButton.setBackgroundColor(Color.parseColor("#666666"));
            canChat = false;
        }
        // New list objects mean rows from any earlier run are dropped. The house adapter is
        // attached at once so that the first page from requestAgentData, handled in message 5,
        // fills it.
        this.pageNum = 0;
        this.houseList = new ArrayList<String>();
        this.houseAdapter = new AuctionHallAdapter(this, this.houseList, 2, false, false, true, true);
        this.listView.setAdapter(this.houseAdapter);

        this.articleList = new ArrayList<String>();
        // The article adapter is built here but not attached. The article tab click attaches it
        // and loads its first page.
        this.articleAdapter = new StarGroupListItemArticleAdapter(this, this.articleList, refreshListener);

    }

    /**
     * Sends two independent requests: doGetAgentInfo, answered in message 1, and
     * doGetAgentAllHouse, answered in message 5. Both read pageNum when they run, so onResume sets
     * it to 0 on the house tab first. The replies can arrive in either order, and message 5
     * ignores the house result while the article tab is showing.
     */
    private void requestAgentData() {
        // postDelayed with a delay of 0 only queues the runnable on the main looper. The network
        // work runs on OkHttp's own threads after enqueue.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String token = SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString();
                // Each request builds its own client with a 3-second connect timeout. Read and
                // write timeouts keep the OkHttp defaults.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                RequestBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentInfo")
                        .add("token", token)
                        .add("appId", SharedPreferencesUtils.getParam(AgentInfoActivity.this, "deviceId", "").toString())
                        .add("agentId", agentId)
                        .add("pageNum", String.valueOf(pageNum))
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only HTTP 2xx replies are read. Any other status, or a body that is not
                        // valid JSON, ends with only a log line and no message to the screen.
                        if (response.isSuccessful()) {
                            try {
                                String responseStr = response.body().string();
                                System.out.println(responseStr);
                                JSONObject jsonObject = new JSONObject(responseStr);
                                String result = jsonObject.getString("result");
                                // "result" is expected to be "OK" or "NK", and any other value
                                // sends nothing. The "data" value is passed on as text, and
                                // message 1 parses it again on the main thread.
                                if (result.equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                } else if (result.equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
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


        // Loads house page pageNum for the profile's list. The whole response object goes to
        // message 5, which reads its "data" array itself.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                RequestBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentAllHouse")
                        .add("agentId", agentId)
                        .add("pageNum", String.valueOf(pageNum))
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String responseStr = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseStr);
                                System.out.println(jsonObject);
                                String result = jsonObject.getString("result");
                                if (result.equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 5;
                                    msg.obj = jsonObject;
                                    messageHandler.sendMessage(msg);
                                } else if (result.equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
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
     * Attaches every click, refresh and load-more handler. Each handler that talks to the server
     * builds an OkHttp call and gets its result back as a message, so UI changes happen in the
     * handlers, not in the callbacks. The exception is the phone request, which starts the dialer
     * from its callback.
     */
    private void initListeners() {

        // Tapping the certificate text opens a full-height dialog showing certPhotoUrl. The dialog
        // closes on a tap on the image or outside it.
        certPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(AgentInfoActivity.this, R.style.FullHeightDialog);
                dialog.setContentView(R.layout.layout_popup_image);
                ImageView imageView = dialog.findViewById(R.id.image_view);
                // With DiskCacheStrategy.NONE the certificate is not stored on disk, so each popup
                // fetches it again unless Glide's memory cache still holds it.
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_placeholder).error(R.mipmap.no_image).diskCacheStrategy(DiskCacheStrategy.NONE);
                Glide.with(AgentInfoActivity.this)
                        .load(certPhotoUrl)
                        .apply(options)
                        .into(imageView);
                dialog.setCanceledOnTouchOutside(true);

                Window window = dialog.getWindow();
                WindowManager.LayoutParams windowManagerParams = window.getAttributes();
                windowManagerParams.x = 0; //设置x坐标
                windowManagerParams.y = 40; //设置y坐标
                dialog.onWindowAttributesChanged(windowManagerParams);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Article rows call onRefresh through this listener. Message 4 then reruns initData and,
        // on the article tab, clicks the tab so that page 0 is fetched again.
        this.refreshListener = new MyListener() {
            @Override
            public void onRefresh() {
                Message msg = Message.obtain();
                msg.what = 4;
                messageHandler.sendMessage(msg);
            }
        };

        this.backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a login token, the tap opens LoginActivity. When logged in and viewing someone
        // else, isFocused picks doAddFocus (message 2) or doRemoveFocus (message 3). On one's own
        // profile the tap does nothing.
        this.focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(AgentInfoActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AgentInfoActivity.this, LoginActivity.class);
                    AgentInfoActivity.this.startActivity(intent);
                } else {
                    if (isSelf.equals("0")) {

                    if (!isFocused) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                RequestBody requestBody = new FormBody.Builder()
                                        .add("action", "doAddFocus")
                                        .add("token", token)
                                        .add("appId", SharedPreferencesUtils.getParam(AgentInfoActivity.this, "deviceId", "").toString())
                                        .add("agentId", agentId)
                                        .build();
                                Request request = new Request.Builder()
                                        .post(requestBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String responseStr = response.body().string();
                                                JSONObject jsonObject = new JSONObject(responseStr);
                                                String result = jsonObject.getString("result");
                                                if (result.equals("OK")) {
                                                    // The server's "data" text is what message 2 shows
                                                    // as a toast before it switches the button to the
                                                    // followed state.
                                                    String data = jsonObject.get("data").toString();
                                                    Message msg = Message.obtain();
                                                    msg.what = 2;
                                                    msg.obj = data;
                                                    messageHandler.sendMessage(msg);
                                                } else if (result.equals("NK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = jsonObject.getString("errorMsg");
                                                    messageHandler.sendMessage(msg);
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
                                String token = SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString();
                                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                RequestBody requestBody = new FormBody.Builder()
                                        .add("action", "doRemoveFocus")
                                        .add("token", token)
                                        .add("appId", SharedPreferencesUtils.getParam(AgentInfoActivity.this, "deviceId", "").toString())
                                        .add("agentId", agentId)
                                        .build();
                                Request request = new Request.Builder()
                                        .post(requestBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String responseStr = response.body().string();
                                                JSONObject jsonObject = new JSONObject(responseStr);
                                                String result = jsonObject.getString("result");
                                                if (result.equals("OK")) {
                                                    String data = jsonObject.get("data").toString();
                                                    Message msg = Message.obtain();
                                                    msg.what = 3;
                                                    msg.obj = data;
                                                    messageHandler.sendMessage(msg);
                                                } else if (result.equals("NK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = jsonObject.getString("errorMsg");
                                                    messageHandler.sendMessage(msg);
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
            }
        });

        // Each row holds a JSON string. A house row opens its listing by publishId, an article row
        // (tab "2") its article by id; if parsing fails, the detail screen still opens, just
        // without that extra.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                boolean article = "2".equals(tabType);
                Intent intent = new Intent(AgentInfoActivity.this, article ? ArticleDetailActivity.class : PublishDetailActivity.class);
                try {
                    JSONObject obj = new JSONObject((article ? articleList : houseList).get(i).toString());
                    intent.putExtra(article ? "articleId" : "publishId", obj.get(article ? "id" : "publishId").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AgentInfoActivity.this.startActivity(intent);
            }
        });

        // Opens AgentReportActivity with the viewed agent's id as "userId". No login check is made
        // before this screen opens.
        this.reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AgentInfoActivity.this, AgentReportActivity.class);
                intent.putExtra("userId", agentId);
                AgentInfoActivity.this.startActivity(intent);
            }
        });

        // When logged in with canChat true, doStartChat is sent with an empty houseId, and on "OK"
        // message 7 opens the chat. When canChat is false the tap is ignored without any feedback.
        this.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String token = SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(AgentInfoActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AgentInfoActivity.this, LoginActivity.class);
                    AgentInfoActivity.this.startActivity(intent);
                } else {
                    if (canChat) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString();
                                RequestBody requestBody = new FormBody.Builder()
                                        .add("action", "doStartChat")
                                        .add("agentId", agentId)
                                        .add("houseId", "")
                                        .add("token", SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString())
                                        .build();
                                Request request = new Request.Builder()
                                        .post(requestBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String responseStr = response.body().string();
                                                JSONObject jsonObject = new JSONObject(responseStr);
                                                System.out.println(jsonObject);
                                                String result = jsonObject.getString("result");
                                                if (result.equals("OK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 7;
                                                    msg.obj = jsonObject.get("data").toString();
                                                    messageHandler.sendMessage(msg);
                                                } else if (result.equals("NK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = jsonObject.getString("errorMsg");
                                                    messageHandler.sendMessage(msg);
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

        // Pull-to-refresh reloads page 0 of the active tab. Each branch has its own resultHandler:
        // 1 means rows, 2 means an empty page, 0 means a server or network error.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // resultHandler is a field of the Runnable, so it is built on the main thread
                // inside this listener and delivers its messages there. Its codes are separate
                // from those of messageHandler.
                if ("1".equals(tabType)) {

                    // Setting pageNum before posting means run() sends page 0. When rows arrive it
                    // becomes 1, so the next load-more asks for page 1.
                    pageNum = 0;
                    AgentInfoActivity.this.emptyLayout.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        Handler resultHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0:
                                        Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishRefresh(false);
                                        break;
                                    // The full response text is parsed again here. houseList is
                                    // refilled and a new AuctionHallAdapter is attached around it,
                                    // and houseAdapter now points to that adapter, which later
                                    // load-more calls notify.
                                    case 1:
                                        houseList.clear();
                                        try {
                                            System.out.println(msg.obj.toString());
                                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                                            JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                            for(int i=0; i<resultArr.length(); i++) {
                                                houseList.add(resultArr.get(i).toString());
                                            }
                                            houseAdapter = new AuctionHallAdapter(AgentInfoActivity.this, houseList, 2, false, false, true, true);
                                            listView.setAdapter(houseAdapter);
                                            pageNum++;
                                            refreshLayout.finishRefresh(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        // With an empty first page, the list is cleared and the
                                        // adapter is notified. The empty layout is shown over it.
                                        houseList.clear();
                                        houseAdapter.notifyDataSetChanged();
                                        Toast.makeText(AgentInfoActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishRefresh(false);
                                        AgentInfoActivity.this.emptyLayout.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        };
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetAgentAllHouse")
                                    .add("agentId", agentId)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .build();
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    resultHandler.sendMessage(msg);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            String responseStr = response.body().string();
                                            JSONObject jsonObject = new JSONObject(responseStr);
                                            System.out.println(jsonObject);
                                            String result = jsonObject.getString("result");
                                            if (result.equals("OK")) {
                                                JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                                // An "OK" reply with an empty "data" array becomes
                                                // code 2 rather than 1, so an empty result is
                                                // handled apart from errors and never moves pageNum.
                                                if (resultArr.length() != 0) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    msg.obj = responseStr;
                                                    resultHandler.sendMessage(msg);
                                                } else {
                                                    Message msg = Message.obtain();
                                                    msg.what = 2;
                                                    resultHandler.sendMessage(msg);
                                                }
                                            } else if (result.equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jsonObject.getString("errorMsg");
                                                resultHandler.sendMessage(msg);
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

                    // articleList is cleared and then replaced with a new list, and a new adapter
                    // around the replacement is attached at once.
                    pageNum = 0;
                    articleList.clear();
                    articleList = new ArrayList<String>();
                    articleAdapter = new StarGroupListItemArticleAdapter(AgentInfoActivity.this, articleList, refreshListener);
                    listView.setAdapter(articleAdapter);
                    AgentInfoActivity.this.emptyLayout.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        Handler resultHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0:
                                        Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishRefresh(false);
                                        break;
                                    // Rows go into the replacement articleList created before the
                                    // request. Then one more adapter is built over it and
                                    // attached, and pageNum moves from 0 to 1.
                                    case 1:
                                        try {
                                            System.out.println(msg.obj.toString());
                                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                                            JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                            for(int i=0; i<resultArr.length(); i++) {
                                                articleList.add(resultArr.get(i).toString());
                                            }
                                            articleAdapter = new StarGroupListItemArticleAdapter(AgentInfoActivity.this, articleList, refreshListener);
                                            listView.setAdapter(articleAdapter);
                                            pageNum++;
                                            refreshLayout.finishRefresh(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // The article list is already empty here, because it was
                                    // replaced before the request, so the empty layout shows over
                                    // a blank list.
                                    case 2:
                                        Toast.makeText(AgentInfoActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishRefresh(false);
                                        AgentInfoActivity.this.emptyLayout.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        };
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetAgentAllArticle")
                                    .add("agentId", agentId)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .build();
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    resultHandler.sendMessage(msg);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            String responseStr = response.body().string();
                                            JSONObject jsonObject = new JSONObject(responseStr);
                                            System.out.println(jsonObject);
                                            String result = jsonObject.getString("result");
                                            if (result.equals("OK")) {
                                                JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                                if (resultArr.length() != 0) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    msg.obj = responseStr;
                                                    resultHandler.sendMessage(msg);
                                                } else {
                                                    Message msg = Message.obtain();
                                                    msg.what = 2;
                                                    resultHandler.sendMessage(msg);
                                                }
                                            } else if (result.equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jsonObject.getString("errorMsg");
                                                resultHandler.sendMessage(msg);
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

        // Fetches the next page using the current pageNum and appends it to the list of the active
        // tab. pageNum moves up only when a page has rows. After an empty reply it stays where it
        // is, so the next pull asks for the same page again: after pages 0 and 1 it is 2, and
        // stays 2.
        this.refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                if ("1".equals(tabType)) {
                    new Handler().postDelayed(new Runnable() {
                        Handler resultHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0:
                                        Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        // Load-more is finished on a server or network error so
                                        // the footer spinner does not keep spinning.
                                        refreshLayout.finishLoadMore(false);
                                        break;
                                    case 1:
                                        try {
                                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                                            JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                            for (int i = 0; i < resultArr.length(); i++) {
                                                houseList.add(resultArr.get(i).toString());
                                            }
                                            // Rows are appended in place and the existing adapter
                                            // is notified, instead of a new adapter being attached
                                            // as refresh does, so the list keeps its scroll
                                            // position.
                                            houseAdapter.notifyDataSetChanged();
                                            pageNum++;
                                            System.out.println(pageNum);
                                            refreshLayout.finishLoadMore(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // An empty page stops the footer and shows a toast. The rows
                                    // already loaded stay, and the empty layout is not shown.
                                    case 2:
                                        Toast.makeText(AgentInfoActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        break;
                                }
                            }
                        };

                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetAgentAllHouse")
                                    .add("agentId", agentId)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .build();
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    resultHandler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            String responseStr = response.body().string();
                                            JSONObject jsonObject = new JSONObject(responseStr);
                                            System.out.println(jsonObject);
                                            String result = jsonObject.getString("result");
                                            if (result.equals("OK")) {
                                                JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                                if (resultArr.length() != 0) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    msg.obj = responseStr;
                                                    resultHandler.sendMessage(msg);
                                                } else {
                                                    Message msg = Message.obtain();
                                                    msg.what = 2;
                                                    resultHandler.sendMessage(msg);
                                                }
                                            } else if (result.equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jsonObject.getString("errorMsg");
                                                resultHandler.sendMessage(msg);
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
                        Handler resultHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0:
                                        Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        break;
                                    case 1:
                                        try {
                                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                                            JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                            for (int i = 0; i < resultArr.length(); i++) {
                                                articleList.add(resultArr.get(i).toString());
                                            }
                                            // This notifies articleAdapter, so the adapter must be
                                            // the one built over the current articleList. Refresh
                                            // and initData replace the two together to keep them
                                            // paired.
                                            articleAdapter.notifyDataSetChanged();
                                            pageNum++;
                                            System.out.println(pageNum);
                                            refreshLayout.finishLoadMore(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        Toast.makeText(AgentInfoActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        break;
                                }
                            }
                        };
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetAgentAllArticle")
                                    .add("agentId", agentId)
                                    .add("pageNum", String.valueOf(pageNum))
                                    .build();
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    resultHandler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            String responseStr = response.body().string();
                                            JSONObject jsonObject = new JSONObject(responseStr);
                                            System.out.println(jsonObject);
                                            String result = jsonObject.getString("result");
                                            if (result.equals("OK")) {
                                                JSONArray resultArr = (JSONArray) jsonObject.get("data");
                                                if (resultArr.length() != 0) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    msg.obj = responseStr;
                                                    resultHandler.sendMessage(msg);
                                                } else {
                                                    Message msg = Message.obtain();
                                                    msg.what = 2;
                                                    resultHandler.sendMessage(msg);
                                                }
                                            } else if (result.equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jsonObject.getString("errorMsg");
                                                resultHandler.sendMessage(msg);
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

        // Switches to the house tab: restyles the tab headers, resets paging, reattaches the house
        // adapter, and reloads page 0 through message 5, which hides the loading dialog. If the
        // request fails or returns "NK", the loading dialog is hidden as well.
        this.houseTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                houseIndicator.setVisibility(View.VISIBLE);
                articleIndicator.setVisibility(View.INVISIBLE);
                houseTabText.setTextSize(15);
                articleTabText.setTextSize(12);
                houseTabText.setTextColor(Color.parseColor("#333333"));
                articleTabText.setTextColor(Color.parseColor("#666666"));
                tabType = "1";
                // pageNum is reset before the runnable is posted, so the request reads 0, and
                // message 5 moves it to 1 when rows come back.
                pageNum = 0;
                // The existing house adapter is attached at once, so the rows loaded last stay
                // visible until message 5 clears and refills them.
                listView.setAdapter(houseAdapter);
                emptyLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                        RequestBody requestBody = new FormBody.Builder()
                                .add("action", "doGetAgentAllHouse")
                                .add("agentId", agentId)
                                .add("pageNum", String.valueOf(pageNum))
                                .build();
                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                // onFailure runs on an OkHttp thread, so hideLoading is posted to
                                // the UI thread before the error goes to messageHandler.
                                AgentInfoActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideLoading();
                                    }
                                });
                                messageHandler.sendMessage(msg);
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String responseStr = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseStr);
                                        System.out.println("1111");
                                        System.out.println(jsonObject);
                                        String result = jsonObject.getString("result");
                                        if (result.equals("OK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 5;
                                            msg.obj = jsonObject;
                                            messageHandler.sendMessage(msg);
                                        } else if (result.equals("NK")) {
                                            AgentInfoActivity.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    hideLoading();
                                                }
                                            });
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            messageHandler.sendMessage(msg);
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

        // Switches to the article tab. It mirrors the house tab handler but reports through
        // message 6. Its failure and "NK" paths hide the loading dialog before toasting.
        this.articleTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                houseIndicator.setVisibility(View.INVISIBLE);
                articleIndicator.setVisibility(View.VISIBLE);
                houseTabText.setTextSize(12);
                articleTabText.setTextSize(15);
                houseTabText.setTextColor(Color.parseColor("#666666"));
                articleTabText.setTextColor(Color.parseColor("#333333"));
                tabType = "2";
                // The current articleAdapter is attached before the fetch, and message 6 then
                // clears and refills the list behind it.
                listView.setAdapter(articleAdapter);
                emptyLayout.setVisibility(View.GONE);
                // Unlike the house tab, pageNum is reset after the adapter swap. The request still
                // reads 0, because run() executes only after this click handler returns.
                pageNum = 0;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                        RequestBody requestBody = new FormBody.Builder()
                                .add("action", "doGetAgentAllArticle")
                                .add("agentId", agentId)
                                .add("pageNum", String.valueOf(pageNum))
                                .build();
                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                AgentInfoActivity.this.hideLoading();
                                messageHandler.sendMessage(msg);
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String responseStr = response.body().string();
                                        JSONObject jsonObject = new JSONObject(responseStr);
                                        System.out.println("2222");
                                        System.out.println(jsonObject);
                                        String result = jsonObject.getString("result");
                                        if (result.equals("OK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 6;
                                            msg.obj = jsonObject;
                                            messageHandler.sendMessage(msg);
                                        } else if (result.equals("NK")) {
                                            AgentInfoActivity.this.hideLoading();
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsonObject.getString("errorMsg");
                                            messageHandler.sendMessage(msg);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }, 0);
            }
        });

        // When logged in with canCallPhone true, doCallPhoneOfAgentHall is sent with agentUserId,
        // and on "OK" the dialer opens with agentPhone filled in. ACTION_DIAL only fills in the
        // number; the user still starts the call.
        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String token = SharedPreferencesUtils.getParam(AgentInfoActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(AgentInfoActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AgentInfoActivity.this, LoginActivity.class);
                    AgentInfoActivity.this.startActivity(intent);
                } else {
                    if (canCallPhone) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                RequestBody requestBody = new FormBody.Builder()
                                        .add("action", "doCallPhoneOfAgentHall")
                                        .add("agentId", agentUserId)
                                        .add("token", token)
                                        .build();
                                Request request = new Request.Builder()
                                        .post(requestBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String responseStr = response.body().string();
                                                JSONObject jsonObject = new JSONObject(responseStr);
                                                System.out.println(jsonObject);
                                                String result = jsonObject.getString("result");
                                                if (result.equals("OK")) {
                                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agentPhone));
                                                    // This intent is started straight from the OkHttp
                                                    // callback rather than through messageHandler, and
                                                    // it carries FLAG_ACTIVITY_NEW_TASK.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    AgentInfoActivity.this.startActivity(intent);
                                                } else if (result.equals("NK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = jsonObject.getString("errorMsg");
                                                    messageHandler.sendMessage(msg);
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

    }

    /**
     * Logs into the JMessage IM service with the stored credentials and shows a blocking dialog
     * meanwhile. On success, it caches the secret and avatar path and saves a local UserEntry once
     * per username and app key pair. On failure, the dialog is dismissed and a toast is shown.
     */
    private void loginJMessage(String jpushId, String jpushSecretKey) {
        // The loading dialog stays up until gotResult, which dismisses it on both success and
        // failure.
        final Dialog dialog = DialogCreator.createLoadingDialog(AgentInfoActivity.this, getString(R.string.logining));
        dialog.show();
        JMessageClient.login(jpushId, jpushSecretKey, new BasicCallback() {
            @Override
            public void gotResult(int status, String desc) {
                // BasicCallback reports status 0 for success. Any other status shows a toast
                // asking the user to log in, and the cached values are left as they were.
                if (status == 0) {
                    dialog.dismiss();
                    SharePreferenceManager.setCachedPsw(jpushSecretKey);
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    // A profile without an avatar file stores a null path, which replaces any path
                    // cached by an earlier login.
                    File avatarFile = myInfo.getAvatarFile();
                    if (avatarFile != null) {
                        SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                    } else {
                        SharePreferenceManager.setCachedAvatarPath(null);
                    }
                    String username = myInfo.getUserName();
                    String appKey = myInfo.getAppKey();
                    // UserEntry is looked up by username and app key before saving, so logging in
                    // again, for example through message 4 rerunning initData, does not add a
                    // second row.
                    UserEntry user = UserEntry.getUser(username, appKey);
                    if (null == user) {
                        UserEntry userEntry = new UserEntry(username, appKey);
                        userEntry.save();
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(AgentInfoActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The main-thread handler that the OkHttp callbacks post to. It is created when the activity
     * object is constructed, so it uses the main looper. Codes: 0 toast an error, 1 fill the
     * profile, 2 followed, 3 unfollowed, 4 reload after an article row asks, 5 first house page, 6
     * first article page, 7 open chat.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // A reply can arrive after the user has left. The profile update is then
                    // skipped, because Glide.with refuses an activity that is already destroyed.
                    // isDestroyed exists only from API 17.
                    if (AgentInfoActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && AgentInfoActivity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // The options show a placeholder while loading and a fallback image on
                        // error, and skip the disk cache. The same options serve both the header
                        // avatar and the banner avatar.
                        RequestOptions options = new RequestOptions().placeholder(R.mipmap.ic_placeholder)
                                .error(R.mipmap.no_image)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(AgentInfoActivity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(avatarImage);
                        Glide.with(AgentInfoActivity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(bannerAvatarView);
                        jsonObject.get("agentLevel").toString();
                        // An empty "userAvatarLevelUrl" hides the level badge. Otherwise the badge
                        // is loaded without the placeholder and error options used for the
                        // avatars.
                        if (jsonObject.get("userAvatarLevelUrl").toString().equals("")) {
                            levelBadgeView.setVisibility(View.GONE);
                        } else {
                            Glide.with(AgentInfoActivity.this)
                                    .load(jsonObject.get("userAvatarLevelUrl").toString())
                                    .into(levelBadgeView);
                        }
                        // Any "isAgentCheck" other than "1" writes the unverified text in the
                        // plain colour and hides the certificate block. With "1", the verified
                        // badge image is set as the background.
                        if (!jsonObject.get("isAgentCheck").toString().equals("1")) {
                            checkText.setText("未认证");
                            checkText.setTextColor(Color.parseColor("#333333"));
                            certLayout.setVisibility(View.GONE);
                        } else {
                            checkBadgeView.setBackgroundResource(R.mipmap.icon_cert_badge);
                        }
                        nameText.setText(jsonObject.get("userName").toString());
                        // The description and its label are hidden when "userDesc" is absent,
                        // empty or JSON null. org.json turns null into JSONObject.NULL, whose text
                        // is "null", which is why that string is checked.
                        if(!jsonObject.has("userDesc") || "null".equals(jsonObject.get("userDesc").toString()) || "".equals(jsonObject.get("userDesc").toString())) {
                            descText.setVisibility(View.GONE);
                            descLabelText.setVisibility(View.GONE);
                        } else {
                            descText.setVisibility(View.VISIBLE);
                            descLabelText.setVisibility(View.VISIBLE);
                            descText.setText(jsonObject.get("userDesc").toString());
                        }
                        // Company and store are joined with a hyphen. For example, "Alpha" and
                        // "North" display "Alpha-North". A JSON null in either shows as the text
                        // "null".
                        companyText.setText(jsonObject.get("agentCompany").toString() + "-" + jsonObject.get("agentStore").toString());

                        AgentInfoActivity.this.imId = jsonObject.get("IMId").toString();

                        AgentInfoActivity.this.labelText.setText(jsonObject.get("agentLabel").toString());
                        AgentInfoActivity.this.startYearText.setText(jsonObject.get("agentStartYear").toString());
                        // Area and zone name are joined the same way, for example "East" and "Zone
                        // 3" give "East-Zone 3".
                        AgentInfoActivity.this.areaText.setText(jsonObject.get("area").toString() + "-" + jsonObject.get("zoneName").toString());
                        AgentInfoActivity.this.villagesText.setText(jsonObject.get("agentVillages").toString());
                        AgentInfoActivity.this.agentUserId = jsonObject.get("userId").toString();
                        AgentInfoActivity.this.agentPhone = jsonObject.get("phoneNum").toString();
                        // A missing or JSON-null personal manifesto is replaced by a fixed default
                        // line, so the field is never left blank.
                        if (!"null".equals(jsonObject.get("userPersonalManifesto").toString()) && !"".equals(jsonObject.get("userPersonalManifesto").toString())) {
                            AgentInfoActivity.this.manifestoText.setText(jsonObject.get("userPersonalManifesto").toString());
                        } else {
                            AgentInfoActivity.this.manifestoText.setText("只上真房源, 我一直在努力!");
                        }
                        // With no certificate URL, the no-certificate icon is shown in place of
                        // the tappable text. Otherwise the URL is kept for the popup.
                        if ("".equals(jsonObject.get("agentCertificatePhotoUrl").toString())) {
                            AgentInfoActivity.this.noCertIconView.setVisibility(View.VISIBLE);
                            AgentInfoActivity.this.certPhotoText.setVisibility(View.GONE);
                        } else {
                            AgentInfoActivity.this.noCertIconView.setVisibility(View.GONE);
                            AgentInfoActivity.this.certPhotoText.setVisibility(View.VISIBLE);
                            certPhotoUrl = jsonObject.get("agentCertificatePhotoUrl").toString();
                        }

                        // "canChatStatus" "0" disables chat and any other value enables it. This
                        // overrides the token-only value from onResume, and the self check further
                        // down can override it again.
                        if ("0".equals(jsonObject.get("canChatStatus").toString())) {
                            AgentInfoActivity.this.chatButton.setBackgroundColor(Color.parseColor("#666666"));
                            AgentInfoActivity.this.canChat = false;
                        } else {
                            AgentInfoActivity.this.chatButton.setBackgroundColor(Color.parseColor("#5846ee"));
                            AgentInfoActivity.this.canChat = true;
                        }

                        AgentInfoActivity.this.certTypeText.setText(jsonObject.get("agentCertType").toString());
                        AgentInfoActivity.this.yearText.setText(jsonObject.get("agentYear").toString());
                        AgentInfoActivity.this.mlbText.setText(jsonObject.get("mlb").toString());
                        AgentInfoActivity.this.activenessText.setText(jsonObject.get("activenessValue").toString());

                        // The scroll view is returned to the top after the fields are filled, so a
                        // reload does not leave the user partway down the old content.
                        AgentInfoActivity.this.contentScroll.smoothScrollTo(0, 0);

                        // "canPhoneStatus" works like the chat flag. "0" greys out the button, and
                        // any other value enables the call request.
                        if ("0".equals(jsonObject.get("canPhoneStatus").toString())) {
                            AgentInfoActivity.this.callButton.setBackgroundColor(Color.parseColor("#666666"));
                            AgentInfoActivity.this.canCallPhone = false;
                        } else {
                            AgentInfoActivity.this.callButton.setBackgroundColor(Color.parseColor("#5846ee"));
                            AgentInfoActivity.this.canCallPhone = true;
                        }

                        // For another agent, "hasFocus" "1" sets the followed state. On one's own
                        // profile, follow and report are hidden, and chat and call are disabled
                        // whatever the status fields said above.
                        String hasFocus = jsonObject.get("hasFocus").toString();
                        if (isSelf.equals("0")) {
                            if (hasFocus.equals("1")) {
                                focusButton.setText("取消关注");
                                AgentInfoActivity.this.isFocused = true;
                            } else {
                                focusButton.setText("+关注");
                                AgentInfoActivity.this.isFocused = false;
                            }
                        } else {
                            focusButton.setVisibility(View.GONE);
                            reportLayout.setVisibility(View.GONE);
                            callButton.setBackgroundColor(Color.parseColor("#666666"));
                            chatButton.setBackgroundColor(Color.parseColor("#666666"));
                            canCallPhone = false;
                            canChat = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Follow succeeded. The server's text is shown and the button switches to the
                // unfollow label, so the next tap sends doRemoveFocus.
                case 2:
                    Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    focusButton.setText("取消关注");
                    AgentInfoActivity.this.isFocused = true;
                    break;
                // Unfollow succeeded. The button switches back to a follow label and isFocused is
                // cleared, so the next tap sends doAddFocus.
                case 3:
                    Toast.makeText(AgentInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    focusButton.setText("关注");
                    AgentInfoActivity.this.isFocused = false;
                    break;
                // initData replaces both lists and adapters and attaches the new house adapter
                // with pageNum 0. On the article tab, performClick then runs the article tab
                // handler, which attaches the new article adapter and fetches page 0. On the house
                // tab no fetch follows.
                case 4:
                    initData();
                    if ("2".equals(tabType)) {
                        articleTabLayout.performClick();
                    }
                    break;
                // First-page house load from onResume or the tab click. The list is cleared and
                // refilled in place, the house adapter is reattached, and pageNum moves to 1. An
                // empty page shows the empty layout instead. On the article tab it is ignored.
                case 5:
                    hideLoading();
                    if (!"1".equals(tabType)) {
                        break;
                    }
                    AgentInfoActivity.this.emptyLayout.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray resultArr = (JSONArray) jsonObject.get("data");
                        houseList.clear();
                        if (resultArr.length() > 0) {
                            AgentInfoActivity.this.emptyLayout.setVisibility(View.GONE);
                            for(int i=0; i<resultArr.length(); i++) {
                                houseList.add(resultArr.get(i).toString());
                            }
                            listView.setAdapter(houseAdapter);
                            houseAdapter.notifyDataSetChanged();
                            pageNum++;
                        } else {
                            // On an empty first page, the adapter is notified so that the cleared
                            // rows disappear under the empty layout. pageNum stays at 0.
                            houseAdapter.notifyDataSetChanged();
                            AgentInfoActivity.this.emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // The article counterpart of code 5: it clears the list, refills it, attaches
                // articleAdapter again and moves pageNum to 1. An empty page shows the empty
                // layout. It does not check tabType.
                case 6:
                    hideLoading();
                    AgentInfoActivity.this.emptyLayout.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray resultArr = (JSONArray) jsonObject.get("data");
                        articleList.clear();
                        if (resultArr.length() > 0) {
                            AgentInfoActivity.this.emptyLayout.setVisibility(View.GONE);
                            for(int i=0; i<resultArr.length(); i++) {
                                articleList.add(resultArr.get(i).toString());
                            }
                            listView.setAdapter(articleAdapter);
                            articleAdapter.notifyDataSetChanged();
                            pageNum++;
                        } else {
                            AgentInfoActivity.this.emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    // The chat screen gets the displayed agent name as its title and imId as the
                    // target, with an empty app key.
                    Intent intent = new Intent(AgentInfoActivity.this, ChatActivity.class);
                    String conversationTitle = AgentInfoActivity.this.nameText.getText().toString();
                    intent.putExtra("conv_title", conversationTitle);
                    intent.putExtra("targetId", AgentInfoActivity.this.imId);
                    intent.putExtra("targetAppKey", "");
                    AgentInfoActivity.this.startActivity(intent);
                    // If no single conversation with the agent exists yet, one is created and a
                    // createConversation event is posted on the JMessage EventBus so that
                    // subscribers can add it.
                    Conversation conversation = JMessageClient.getSingleConversation(AgentInfoActivity.this.imId, "");
                    if (null == conversation) {
                        conversation = Conversation.createSingleConversation(AgentInfoActivity.this.imId, "");
                        EventBus.getDefault().post(new Event.Builder()
                                .setType(EventType.createConversation)
                                .setConversation(conversation)
                                .build());
                    }
                    break;
            }
        }
    };

    /**
     * Runs after onCreate and again each time the user returns, so the profile and the first house
     * page are refetched every time. This picks up a login made in LoginActivity or a follow
     * changed elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // pageNum is reset only on the house tab. On the article tab, message 5 ignores the house
        // reply, and pageNum keeps counting the article pages already loaded.
        if ("1".equals(tabType)) {
            pageNum = 0;
        }
        String token = SharedPreferencesUtils.getParam(this, "token", "").toString();
        // The chat flag is set from the token alone for now. Message 1 replaces it with the
        // profile's "canChatStatus" once the reply arrives.
        if (token != null && !token.equals("")) {
            canChat = true;
            chatButton.setBackgroundColor(Color.parseColor("#5846ee"));
        } else {
            canChat = false;
            chatButton.setBackgroundColor(Color.parseColor("#666666"));
        }
        requestAgentData();

    }

    /**
     * Shows the progress dialog through ProgressModule. The house and article tab clicks call it,
     * and hideLoading dismisses it on each of their outcomes.
     */
    private void showLoading() {
        ProgressModule.showProgress(AgentInfoActivity.this, "努力加载中！您稍候", false);
    }

    private void hideLoading() {
        ProgressModule.dismissProgress();
    }

}
