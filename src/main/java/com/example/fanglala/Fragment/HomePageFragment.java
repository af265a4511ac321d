/*
 * Drives a home screen. It fetches banner names, agents, house lists, counts, ads, a game score
 * and pending messages by POSTing an "action" field to ConstUtils.apiUrl. Every OkHttp callback
 * turns its result into a numbered Message for messageHandler, which updates views on the main
 * thread; code 0 always means "show this error". Alongside this runs a coin game: each game-share
 * entry becomes a DragView placed at a random preset spot, and collecting or smashing it triggers
 * server calls and, after collection, a WeChat timeline share. Location comes from the AMap client
 * behind a permission check, and the unread badge is read from a local database.
 */
package com.example.fanglala.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.example.fanglala.R;
import com.example.fanglala.Activity.InviteActivity;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Activity.MainActivity;
import com.example.fanglala.Activity.MyBidActivity;
import com.example.fanglala.Activity.MyHousingResourcesActivity;
import com.example.fanglala.Activity.NotificationGroupListActivity;
import com.example.fanglala.Activity.SearchActivity;
import com.example.fanglala.Activity.ShareDetailActivity;
import com.example.fanglala.Adapter.EntityAdapter.HomepageAgentListAdapter;
import com.example.fanglala.Adapter.EntityAdapter.HomepageHouseListAdapter;
import com.example.fanglala.Adapter.EntityAdapter.HomepageUserListAdapter;
import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.Listener.CoinsListener;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.DB.DBManager;
import com.example.fanglala.Utils.GlideImageLoader;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.CoinBubbleView;
import com.example.fanglala.View.DragView;
import com.example.fanglala.View.HomePageGameRulesView;
import com.fadai.particlesmasher.ParticleSmasher;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.zaaach.citypicker.CityPicker;
import com.zaaach.citypicker.adapter.OnPickListener;
import com.zaaach.citypicker.model.City;
import com.zaaach.citypicker.model.HotCity;
import com.zaaach.citypicker.model.LocatedCity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

/**
 * Lifecycle order matters: createView binds the views, initView wires the clicks, loadData fires
 * the first requests, onFirstVisible builds the game listeners, and onResume refreshes the score,
 * the messages and the coins each time the screen comes back.
 */
public class HomePageFragment extends BasicFragment implements AMapLocationListener {
    private RecyclerView agentRecyclerView;
    private ListView userListView, houseListView;
    private TextView cityText, publishTabText, shareTabText, rewardText, coinText;
    private LinearLayout cityLayout, adContainerLayout, searchLayout, publishTabLayout, shareTabLayout;
    private RelativeLayout housingLayout, bidLayout, placeholderLayout, inviteLayout, notificationLayout, messageBadgeLayout;
    private RelativeLayout mainTabLayout, searchHotLayout, gameArea, gameRulesLayout;
    private View publishTabIndicator, shareTabIndicator;
    /**
     * Timer behind the auto-scrolling name ticker. A new one is made each time message 5 brings
     * names, and onInvisible cancels it.
     */
    private Timer scrollTimer;
    private ScrollView scrollView;
    private Banner bannerView;
    private TextView houseCountText, agentCountText, messageCountText;
    /**
     * House items from the current tab are split by parity into right and left lists; agentList
     * backs the horizontal agent strip.
     */
    private ArrayList<String> rightHouseList, leftHouseList, agentList;
    private HomepageAgentListAdapter agentListAdapter;
    private HomepageHouseListAdapter houseListAdapter;
    private HomepageUserListAdapter userListAdapter;
    /**
     * Updated by the banner page listener to the index of the banner page currently shown.
     */
    private int currentBannerPage;
    /**
     * Names shown in the ticker list, rebuilt from scratch on each message 5.
     */
    private List<String> userNames;
    /**
     * Parallel to dragViews: entry i holds the share id and the "isBig" flag of coin i, so a coin
     * index can be turned back into a share id.
     */
    private List<String> shareIds, bigFlags;
    /**
     * Per-coin left and top offsets in dp, copied from the ConstUtils position groups and
     * converted to pixels with dpToPx when a coin is placed.
     */
    private int[] xPositions, yPositions;
    /**
     * Index of the coin whose bubble was opened last; gameListener reads it on confirm to know
     * which coin to collect.
     */
    private int selectedIndex;
    private CoinsListener coinsListener;
    private MyListener gameListener;
    /**
     * Reassigned to a fresh MediaPlayer for each collect or cancel sound, so only the latest
     * player stays referenced.
     */
    private MediaPlayer mediaPlayer;
    /**
     * One view per game share; message 2 replaces the whole array and removes the old views from
     * gameArea first.
     */
    private DragView[] dragViews;
    /**
     * Written by loadShareBitmap on an OkHttp thread, scaled down by compressShareBitmap, then
     * used as the WeChat thumbnail in message 4.
     */
    private Bitmap shareBitmap;
    /**
     * Filled from the doGameShare reply in message 3 and read when message 4 builds the timeline
     * share.
     */
    private String shareUrl, shareTitle, shareDesc;

    /**
     * Takes no arguments, so the fragment needs no Bundle setup before it is attached.
     */
    public static HomePageFragment newInstance() {
        HomePageFragment fragment = new HomePageFragment();
        return fragment;
    }

    private int pendingRequests = 0;
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption;
    /**
     * Province and city from the last good fix, with province or city characters stripped. The
     * city picker treats an empty locatedCity as "not located yet".
     */
    private String locatedProvince = "", locatedCity = "", receivedMsgIds = "";

    /**
     * Lazily builds the AMap client and options once, then attaches this fragment as listener and
     * starts locating; onLocationChanged destroys the client after a good fix, so the next call
     * creates a new one.
     */
    private void startLocation() {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getActivity());
        }
        if (locationOption == null) {
            locationOption = new AMapLocationClientOption();
            // High-accuracy mode is set only when the option object is first created; later calls
            // reuse it unchanged.
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        }
        // Listener and options are set on every call, so a client built on an earlier call is
        // still wired to this fragment.
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    /**
     * Called by the AMap client with each fix. An error code of 0 is the library's success value;
     * every other case falls to the "待定位" branch.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            locatedProvince = aMapLocation.getProvince();
            locatedCity = aMapLocation.getCity();
            // replace removes every occurrence, not only a suffix: "广东省" becomes "广东" and "上海市"
            // becomes "上海". Both characters are stripped from both fields.
            locatedProvince = locatedProvince.replace("省", "");
            locatedProvince = locatedProvince.replace("市", "");
            locatedCity = locatedCity.replace("市", "");
            locatedCity = locatedCity.replace("省", "");
            // The cleaned names are stored under device-wide preference keys, so other screens can
            // read the last located region.
            SharedPreferencesUtils.setParam(getActivity(), "device_const_data_user_province", locatedProvince);
            SharedPreferencesUtils.setParam(getActivity(), "device_const_data_user_city", locatedCity);
            // After one good fix the client is torn down and nulled, so location is not tracked
            // continuously; a new request needs startLocation again.
            locationClient.onDestroy();
            locationClient = null;
            cityText.setText(locatedCity);
            // Hands the fix to the shared CityPicker singleton so its "located city" row updates
            // even if the picker is already open.
            CityPicker.getInstance().locateComplete(new LocatedCity(locatedCity, locatedProvince, aMapLocation.getCityCode()), 132);
        } else {
            if (aMapLocation != null) {
                Log.d(tag, "onLocationChanged: " + aMapLocation.getErrorCode() + aMapLocation.getErrorInfo());
            }
            // On failure, or with no fix at all, the label shows the pending text and the picker's
            // located city is cleared.
            cityText.setText("待定位");
            CityPicker.getInstance().setLocatedCity((LocatedCity) null);
        }
    }

    //////////////////////////////////////////// 定位权限检查 //////////////////////////////////////////////

    public void onLocationPermissionGranted() {
        // Reached through the permissions dispatcher once location access is granted; this only
        // logs and starts locating.
        Log.d("PermissionCheck:", "已获得GPS权限");
        startLocation();
    }

    /**
     * Continuing the PermissionRequest makes the dispatcher go on to the system permission prompt.
     */
    void proceedPermissionRequest(PermissionRequest request) {
        request.proceed();
    }

    /**
     * Only shows a short toast; the location stays unset, so the city label keeps whatever it
     * showed before.
     */
    public void onLocationPermissionDenied() {
        Toast.makeText(getActivity(), "已拒绝示例应用使用GPS定位的权限", Toast.LENGTH_SHORT).show();
    }

    /**
     * The system will not prompt again in this case, so the toast points the user to system
     * settings.
     */
    public void onLocationPermissionNeverAsk() {
        Toast.makeText(getActivity(), "您已拒绝示例应用使用GPS定位的权限，请前往系统设置界面打开", Toast.LENGTH_SHORT).show();
    }

    /**
     * Count of coins still waiting for an outcome. Message 2 sets it to the coin count; messages 3
     * and 14 each lower it by one.
     */
    private int pendingTasks = 0;

    /**
     * First data load for the screen. It sets the default tab style, checks location permission,
     * shows the stored unread count, registers the refresh receiver and fires the initial
     * requests.
     */
    @Override
    protected void loadData() {
        // The share tab starts as the selected one (visible indicator, 15sp dark text), matching
        // the doGetHomePageShareData request below, whose reply fills the house list as message 8.
        this.publishTabIndicator.setVisibility(View.INVISIBLE);
        this.shareTabIndicator.setVisibility(View.VISIBLE);
        this.publishTabText.setTextSize(12);
        this.shareTabText.setTextSize(15);
        this.publishTabText.setTextColor(Color.parseColor("#666666"));
        this.shareTabText.setTextColor(Color.parseColor("#333333"));

        // Sets the inherited log tag used by the Log.d call in onLocationChanged.
        this.tag = "HomePageFragment";

        // Goes through the generated dispatcher, so startLocation runs only once the permission
        // check passes.
        HomePageFragmentPermissionsDispatcher.requestLocationWithPermissionCheck(this);

        // Same badge logic as refreshMessageBadge, run here before any message pull so the badge
        // shows stored counts right away.
        DBManager dbManager = new DBManager(getActivity());
        int count = dbManager.getUnreadCount();
        if (count > 0) {
            this.messageBadgeLayout.setVisibility(View.VISIBLE);
            this.messageCountText.setText("" + count);
        } else {
            this.messageBadgeLayout.setVisibility(View.INVISIBLE);
        }
        dbManager.closeDatabase();
        // The receiver reacts to the "action_refresh_homepage" broadcast by recounting unread
        // messages from the database.
        IntentFilter filter = new IntentFilter("action_refresh_homepage");
        getActivity().registerReceiver(this.refreshReceiver, filter);

        // The lists are created here, before any reply can arrive, because messages 6, 7 and 8 add
        // to them.
        agentList = new ArrayList<>();
        rightHouseList = new ArrayList<>();
        leftHouseList = new ArrayList<>();

        // The token is read once here and captured by the house and agent count request below; an
        // empty default means logged out.
        String token = SharedPreferencesUtils.getParam(getActivity(), "token", "").toString();

        // Builds the coin game from the server's current share list; the reply arrives as message
        // 2.
        loadGameShareList();

        // A zero delay posts the work to the looper's queue rather than running it inline. The
        // request is enqueued, so the network call itself runs on OkHttp's threads.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A 3 second connect timeout; when it trips, onFailure sends the generic network
                // toast as message 0.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHomePageTopBannerData")
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // OkHttp's asynchronous enqueue calls back on a worker thread, so results are
                // handed to messageHandler instead of touching views here.
                client.newCall(request).enqueue(new okhttp3.Callback() {


                    // Any transport failure becomes message 0 with a fixed "poor network" text,
                    // which the handler shows as a toast.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx replies are dropped silently; only a 2xx body is parsed as JSON.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                System.out.println("tset:::" + jsonObject);
                                String result = jsonObject.getString("result");

                                // "OK" passes the whole JSON object on as message 5, whose data
                                // array is the list of ticker names.
                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 5;
                                    message.obj = jsonObject;
                                    messageHandler.sendMessage(message);

                                } else if (result.equals("NK")) {
                                    // "NK" carries the server's errorMsg to message 0; any other
                                    // result value sends nothing.
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON, or lacks "result", is only
                                // printed, so the view keeps its previous state.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);

        // Agent strip request; an OK reply becomes message 6, which appends each data entry to
        // agentList.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHomePageMiddleAgentData")
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {


                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                System.out.println(jsonObject);
                                String result = jsonObject.getString("result");

                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 6;
                                    message.obj = jsonObject;
                                    messageHandler.sendMessage(message);

                                } else if (result.equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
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

        // Same share-list request that the share tab sends; an OK reply becomes message 8. Here it
        // is started from a plain Thread, but the call is still asynchronous.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHomePageShareData")
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {


                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                System.out.println(jsonObject);
                                String result = jsonObject.getString("result");

                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 8;
                                    message.obj = jsonObject;
                                    messageHandler.sendMessage(message);

                                } else if (result.equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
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
        }).start();

        // Counts request; this is the only initial request that sends the token. Its OK reply
        // passes just the data object's text as message 12.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHomePageHouseAndAgentNumData")
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {


                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                String result = jsonObject.getString("result");

                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 12;
                                    // Only the "data" part is forwarded, as a string, so message
                                    // 12 parses houseNum and agentNum straight from it.
                                    message.obj = jsonObject.get("data").toString();
                                    messageHandler.sendMessage(message);

                                } else if (result.equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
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
     * Inflates the layout and caches every view this fragment uses. The field names do not match
     * their layout ids, so check the id before reusing a field.
     */
    @Override
    protected View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Attach is false because the base fragment, not the inflater, adds the view to its
        // container.
        View rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
        this.housingLayout = rootView.findViewById(R.id.homepage_housing_url);// 我的房源
        this.bidLayout = rootView.findViewById(R.id.homepage_housing_bid_url);
        this.mainTabLayout = rootView.findViewById(R.id.homepage_housing_newRegister_url);
        this.cityLayout = rootView.findViewById(R.id.homepage_user_list_view);
        this.cityText = rootView.findViewById(R.id.homepage_cityText);
        this.searchLayout = rootView.findViewById(R.id.homepage_house_count_view);
        this.inviteLayout = rootView.findViewById(R.id.homepage_empty_url);// 邀请好友
        this.placeholderLayout = rootView.findViewById(R.id.homepage_placeholder);// 占位
        this.messageCountText = rootView.findViewById(R.id.homepage_invite_message_count);
        this.rewardText = rootView.findViewById(R.id.homepage_invite_count);
        this.notificationLayout = rootView.findViewById(R.id.homepage_invite_word_url);
        this.messageBadgeLayout = rootView.findViewById(R.id.homepage_invite_word_mark);
        this.searchHotLayout = rootView.findViewById(R.id.homepage_search_box);
        this.gameArea = rootView.findViewById(R.id.homepage_root_view);
        this.coinText = rootView.findViewById(R.id.coins_text);
        this.gameRulesLayout = rootView.findViewById(R.id.homepage_game_rules_url);
        this.userListView = rootView.findViewById(R.id.homepage_user_list);
        this.agentRecyclerView = rootView.findViewById(R.id.homepage_new_registered_list);
        this.publishTabLayout = rootView.findViewById(R.id.homepage_window_screen_tab);
        this.shareTabLayout = rootView.findViewById(R.id.homepage_recommend_tab);
        this.publishTabText = rootView.findViewById(R.id.homepage_window_screen_tabText);
        this.shareTabText = rootView.findViewById(R.id.homepage_recommend_tabText);
        this.publishTabIndicator = rootView.findViewById(R.id.homepage_window_screen_tabIndicator);
        this.shareTabIndicator = rootView.findViewById(R.id.homepage_recommend_tabIndicator);
        this.bannerView = rootView.findViewById(R.id.homepage_top_banner);
        this.houseCountText = rootView.findViewById(R.id.homepage_house_count);
        this.agentCountText = rootView.findViewById(R.id.homepage_new_registered_count);
        this.houseListView = rootView.findViewById(R.id.homepage_house_list_view);
        this.scrollView = rootView.findViewById(R.id.main_page_scrollview);
        this.adContainerLayout = rootView.findViewById(R.id.homepage_middle_ad_view);

        // The house list sits inside the page's scrolling container. On each touch it asks its
        // parent not to intercept, so vertical drags scroll the list rather than the page.
        this.houseListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the direct parent is asked, but a disallow request travels up through that
                // parent to its ancestors as well.
                HomePageFragment.this.houseListView.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the ListView still handles taps
                // and scrolling as usual.
                return false;
            }
        });
        return rootView;
    }

    /**
     * Wires every click target on the home screen. Most targets check the stored token first and
     * send logged-out users to LoginActivity.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        // Opens the user's housing resources; without a token it shows the login-needed toast and
        // opens the login screen instead.
        this.housingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getContext(), "token", "").toString();
                // getParam is given "" as its default and then toString()'d, so an empty string is
                // what marks a logged-out user here.
                if (token == null || token.equals("")) {
                    Toast.makeText(HomePageFragment.this.getContext(), "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(HomePageFragment.hostActivity, LoginActivity.class);
                    HomePageFragment.this.startActivity(intent);
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(HomePageFragment.this.getActivity(), MyHousingResourcesActivity.class);
                // Passes "0" as the "init" extra to the target activity; the bid shortcut below
                // does the same.
                intent.putExtra("init", "0");
                HomePageFragment.this.startActivity(intent);
            }
        });

        // Same login gate as the housing entry, leading to MyBidActivity. Here the login screen is
        // started from the host activity rather than the fragment.
        this.bidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getContext(), "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(HomePageFragment.this.getContext(), "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(HomePageFragment.hostActivity, LoginActivity.class);
                    HomePageFragment.hostActivity.startActivity(intent);
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(HomePageFragment.this.getActivity(), MyBidActivity.class);
                intent.putExtra("init", "0");
                HomePageFragment.this.startActivity(intent);
            }
        });

        // Asks the hosting MainActivity to switch to tab 1; this cast assumes the host is a
        // MainActivity.
        this.mainTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) HomePageFragment.hostActivity).selectTab(1);
            }
        });

        // Opens the city picker. If no city has been located yet, it first runs the
        // permission-checked location request again.
        this.cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty locatedCity means no successful fix so far in this fragment instance.
                if (HomePageFragment.this.locatedCity.equals("")) {
                    HomePageFragmentPermissionsDispatcher.requestLocationWithPermissionCheck(HomePageFragment.this);
                }

                // The fixed hot-city row is rebuilt on every open of the picker.
                List<HotCity> hotCities = new ArrayList<>();
                hotCities.add(new HotCity("北京", "北京", "101010100"));
                hotCities.add(new HotCity("上海", "上海", "101020100"));
                hotCities.add(new HotCity("广州", "广东", "101280101"));
                hotCities.add(new HotCity("深圳", "广东", "101280601"));
                hotCities.add(new HotCity("杭州", "浙江", "101210101"));

                // The picker's located row is set only when a fix exists, reusing the stored city
                // and province names.
                if (!HomePageFragment.this.locatedCity.equals("")) {
                    CityPicker.getInstance().setLocatedCity(new LocatedCity(HomePageFragment.this.locatedCity, HomePageFragment.this.locatedProvince, "00000000"));
                }

                // Configures the shared CityPicker singleton anew on each open, so listener and
                // hot cities never carry over from an earlier use.
                CityPicker.getInstance().setFragmentManager(HomePageFragment.this.getFragmentManager())
                        .enableAnimation(true)
                        .setAnimationStyle(R.style.CityPickerAnimation)
                        .setHotCities(hotCities)
                        .setOnPickListener(new OnPickListener() {
                            // Only the label changes on pick; locatedCity and the stored
                            // preferences keep the last GPS result.
                            public void onPick(int position, City data) {
                                if (data != null) {
                                    cityText.setText(data.getName());
                                }
                            }

                            // When the user taps re-locate inside the picker, the
                            // permission-checked request runs again after 3000 ms;
                            // onLocationChanged then pushes the result into the picker.
                            public void onLocate() {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        HomePageFragmentPermissionsDispatcher.requestLocationWithPermissionCheck(HomePageFragment.this);
                                    }
                                }, 3000);
                            }
                        }).show();
            }
        });

        // Opens SearchActivity with both flags set to "0"; the hot search box below starts the
        // same screen with the same extras.
        this.searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("fromHallFragment", "0");
                intent.putExtra("hideHotTag", "0");
                intent.setClass(HomePageFragment.this.getActivity(), SearchActivity.class);
                HomePageFragment.this.startActivity(intent);

            }
        });

        // Shares a fixed invite image to a WeChat chat. It needs no token and no server call.
        this.inviteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The API object is created per click from the app id string; nothing here
                // registers the app with WeChat.
                IWXAPI wxApi = WXAPIFactory.createWXAPI(HomePageFragment.this.getActivity(), "YOUR_WECHAT_APP_ID");

                Bitmap bitmap = BitmapFactory.decodeResource(HomePageFragment.this.getResources(), R.mipmap.img_invite_share);
                WXImageObject imageObject = new WXImageObject(bitmap);
                WXMediaMessage msg = new WXMediaMessage(imageObject);
                msg.title = "邀请好友";
                msg.description = "快来加入吧";
                // The thumbnail is a separate small resource image, and it is recycled as soon as
                // setThumbImage returns.
                Bitmap thumb = BitmapFactory.decodeResource(HomePageFragment.this.getResources(), R.mipmap.img_qr_error);
                msg.setThumbImage(thumb);
                thumb.recycle();

                // WeChat gets a transaction tag built from the current time in milliseconds.
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                String transaction = String.valueOf(System.currentTimeMillis());
                // Usually a 13-digit value, of which only the first 10 characters are kept;
                // strings of 10 or fewer characters pass through unchanged.
                req.transaction = transaction.length() > 10 ? transaction.substring(0, 10) : transaction;
                req.message = msg;
                // WXSceneSession targets a chat, while the coin share in message 4 uses the
                // timeline scene.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxApi.sendReq(req);
            }
        });

        // Setting an empty listener makes the view clickable, so taps on it are consumed instead
        // of reaching views underneath.
        this.placeholderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Opens the notification groups from the host activity, with no login check.
        this.notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomePageFragment.this.getActivity(), NotificationGroupListActivity.class);
                HomePageFragment.this.getActivity().startActivity(intent);
            }
        });

        // Second search entry; it starts the same SearchActivity with the same extras as
        // searchLayout.
        this.searchHotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("fromHallFragment", "0");
                intent.putExtra("hideHotTag", "0");
                intent.setClass(HomePageFragment.this.getActivity(), SearchActivity.class);
                HomePageFragment.this.startActivity(intent);
            }
        });

        // Switches the highlight to the publish tab (indicator shown, 15sp dark text) and loads
        // its house list; the reply is message 7.
        this.publishTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomePageFragment.this.publishTabIndicator.setVisibility(View.VISIBLE);
                HomePageFragment.this.shareTabIndicator.setVisibility(View.INVISIBLE);
                HomePageFragment.this.publishTabText.setTextSize(15);
                HomePageFragment.this.shareTabText.setTextSize(12);
                HomePageFragment.this.publishTabText.setTextColor(Color.parseColor("#333333"));
                HomePageFragment.this.shareTabText.setTextColor(Color.parseColor("#666666"));

                // Each tap starts a new request with no cancel of the previous one; whichever
                // reply is handled last decides the list shown.
                new Thread(new Runnable() {
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetHomePagePublishData")
                                .build();

                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();

                        client.newCall(request).enqueue(new okhttp3.Callback() {


                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        String result = jsonObject.getString("result");

                                        if (result.equals("OK")) {
                                            Message message = Message.obtain();
                                            // Publish data goes to message 7, which builds the
                                            // adapter in mode 1; the share tab's data uses mode 2.
                                            message.what = 7;
                                            message.obj = jsonObject;
                                            messageHandler.sendMessage(message);

                                        } else if (result.equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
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
                }).start();
            }
        });

        // The reverse of the publish tab: it restores the share tab style and reloads the share
        // list as message 8.
        this.shareTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomePageFragment.this.publishTabIndicator.setVisibility(View.INVISIBLE);
                HomePageFragment.this.shareTabIndicator.setVisibility(View.VISIBLE);
                HomePageFragment.this.publishTabText.setTextSize(12);
                HomePageFragment.this.shareTabText.setTextSize(15);
                HomePageFragment.this.publishTabText.setTextColor(Color.parseColor("#666666"));
                HomePageFragment.this.shareTabText.setTextColor(Color.parseColor("#333333"));

                new Thread(new Runnable() {
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetHomePageShareData")
                                .build();

                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();

                        client.newCall(request).enqueue(new okhttp3.Callback() {


                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        String result = jsonObject.getString("result");

                                        if (result.equals("OK")) {
                                            Message message = Message.obtain();
                                            // Same code 8 as the initial share request in
                                            // loadData, so both paths fill the house list the same
                                            // way.
                                            message.what = 8;
                                            message.obj = jsonObject;
                                            messageHandler.sendMessage(message);

                                        } else if (result.equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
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
                }).start();
            }
        });

        // Fetches the game rules text when logged in and shows it as message 13; otherwise it
        // shows the login toast and opens LoginActivity.
        this.gameRulesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getActivity(), "token", "").toString();
                // This check also guards against a null token, unlike the banner click handler
                // below.
                if (token != null && !token.equals("")) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            FormBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetHomePageGameDesc")
                                    .add("token", token)
                                    .build();

                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();

                            client.newCall(request).enqueue(new okhttp3.Callback() {


                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            String result = jsonObject.getString("result");

                                            if (result.equals("OK")) {
                                                Message message = Message.obtain();
                                                // The rules text is taken from "data" as a string
                                                // and handed to HomePageGameRulesView in message 13.
                                                message.what = 13;
                                                message.obj = jsonObject.get("data").toString();
                                                messageHandler.sendMessage(message);

                                            } else if (result.equals("NK")) {
                                                Message message = Message.obtain();
                                                message.what = 0;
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
                } else {
                    // The toast uses the host activity as its context, while startActivity is
                    // still called on the fragment.
                    Toast.makeText(HomePageFragment.hostActivity, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(HomePageFragment.hostActivity, LoginActivity.class);
                    HomePageFragment.this.startActivity(intent);
                }
            }
        });

        // Only page selection is tracked, in currentBannerPage; scroll progress and scroll state
        // are ignored.
        this.bannerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                HomePageFragment.this.currentBannerPage = position;
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // Only the banner at position 1 reacts to a tap, by opening InviteActivity for logged-in
        // users; taps on every other position do nothing.
        this.bannerView.setOnBannerListener(new OnBannerListener() {
            public void OnBannerClick(int position) {
                if (position == 1) {
                    String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getContext(), "token", "").toString();
                    if (!token.equals("")) {
                        Intent intent = new Intent(HomePageFragment.hostActivity, InviteActivity.class);
                        HomePageFragment.this.startActivity(intent);
                    } else {
                        Toast.makeText(HomePageFragment.this.getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HomePageFragment.hostActivity, LoginActivity.class);
                        HomePageFragment.hostActivity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Runs once when the screen first becomes visible. It requests the middle ads (message 9) and
     * creates the two game listeners used by the coin views and the coin bubble.
     */
    @Override
    protected void onFirstVisible() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHomePageMiddleAds")
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {


                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                String result = jsonObject.getString("result");

                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    // An OK ads reply goes to message 9, which loads its image
                                    // URLs into the banner.
                                    message.what = 9;
                                    message.obj = jsonObject;
                                    messageHandler.sendMessage(message);

                                } else if (result.equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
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
        System.out.println("HomePageFragment first time");

        // The coin views built by message 2 capture whatever coinsListener holds at the time they
        // are created, and call it with their own index when released.
        this.coinsListener = new CoinsListener() {
            // The index matches positions in dragViews and shareIds. Outside the existing
            // left/right check it only branches on login, sending logged-out users to
            // LoginActivity.
            @Override
            public void onCoinReleased(int index) {
                String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getActivity(), "token", "").toString();
                // The token is read per release, so a logout between two drags takes effect at
                // once.
                if (!token.equals("")) {
                    // dropped at or beyond its start point: collect the coin, otherwise smash it and cancel the share
                    if (HomePageFragment.this.dragViews[index].getRetX() >= HomePageFragment.this.dragViews[index].getxPoint()) {
                        // Collect path: it plays the collect sound, then asks for the updated game
                        // number; the OK reply goes to message 10 together with this coin's index.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();

                                FormBody requestBody = new FormBody.Builder()
                                        .add("action", "doGetHomePageGameNum")
                                        .add("token", token)
                                        .build();

                                Request request = new Request.Builder()
                                        .post(requestBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();

                                // The sound starts before the request is sent, so it plays even if
                                // the request later fails.
                                HomePageFragment.this.mediaPlayer = MediaPlayer.create(HomePageFragment.hostActivity, R.raw.coin_collect);
                                HomePageFragment.this.mediaPlayer.start();

                                client.newCall(request).enqueue(new okhttp3.Callback() {


                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.body().string());
                                                String result = jsonObject.getString("result");

                                                if (result.equals("OK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 10;
                                                    // Packs the reward value and the coin index as
                                                    // "value,index", for example "120,2"; message 10
                                                    // splits on the comma to get both back.
                                                    message.obj = jsonObject.get("data").toString() + "," + index;
                                                    messageHandler.sendMessage(message);
                                                } else if (result.equals("NK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 0;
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
                    } else {
                        // Smash path: the particle effect takes the coin view before it is removed
                        // from gameArea, then the server is told to cancel this share.
                        new ParticleSmasher(HomePageFragment.this.getActivity()).with(HomePageFragment.this.dragViews[index]).start();
                        // The view leaves the layout, but its slot in dragViews stays filled, so
                        // indexes of the other coins do not shift.
                        HomePageFragment.this.gameArea.removeView(HomePageFragment.this.dragViews[index]);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();

                                FormBody requestBody = new FormBody.Builder()
                                        .add("action", "doCancelGameShare")
                                        .add("token", token)
                                        .add("shareId", HomePageFragment.this.shareIds.get(index))
                                        .build();

                                Request request = new Request.Builder()
                                        .post(requestBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();

                                // The cancel sound starts before the cancel request is sent.
                                HomePageFragment.this.mediaPlayer = MediaPlayer.create(HomePageFragment.hostActivity, R.raw.coin_cancel);
                                HomePageFragment.this.mediaPlayer.start();

                                client.newCall(request).enqueue(new okhttp3.Callback() {


                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                // The body is parsed only to confirm it is JSON; its
                                                // result value is not read. Any 2xx reply counts as
                                                // a finished cancel and sends message 14.
                                                new JSONObject(response.body().string());
                                                Message message = Message.obtain();
                                                message.what = 14;
                                                messageHandler.sendMessage(message);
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
                } else {
                    // A release while logged out sends the user to LoginActivity, and the coin
                    // stays where it was dropped.
                    Intent intent = new Intent(HomePageFragment.hostActivity, LoginActivity.class);
                    HomePageFragment.this.startActivity(intent);
                }
            }
        };

        // Used by CoinBubbleView when the user confirms inside the bubble. It collects the coin
        // stored in selectedIndex through the same message 10 path as a drag release.
        this.gameListener = new MyListener() {
            @Override
            public void onConfirm() {
                String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getActivity(), "token", "").toString();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        FormBody requestBody = new FormBody.Builder()
                                .add("action", "doGetHomePageGameNum")
                                .add("token", token)
                                .build();

                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();

                        client.newCall(request).enqueue(new okhttp3.Callback() {


                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        String result = jsonObject.getString("result");

                                        if (result.equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 10;
                                            // selectedIndex is read only when the reply arrives,
                                            // so it names the coin whose bubble was opened last.
                                            message.obj = jsonObject.get("data").toString() + "," + HomePageFragment.this.selectedIndex;
                                            messageHandler.sendMessage(message);
                                        } else if (result.equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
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
        };
    }

    /**
     * Runs when the screen is hidden. It sets the inherited firstVisit flag and stops the two
     * repeating motions, banner autoplay and the ticker timer.
     */
    @Override
    protected void onInvisible() {
        // The first-visit flag lives in BasicFragment; this fragment only sets it.
        this.firstVisit = true;
        if (this.bannerView != null) {
            this.bannerView.stopAutoPlay();
        }
        // A cancelled Timer cannot be reused; message 5 creates a new one when fresh names arrive.
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("onPause");
    }

    /**
     * Timer task that advances a ListView by one pixel per tick. The Timer runs it on its own
     * thread, so it posts to a Handler rather than scrolling directly.
     */
    public class TimeTaskScroll extends TimerTask {
        private ListView listView;

        public TimeTaskScroll(Context context, ListView listView) {
            this.listView = listView;
        }

        /**
         * A no-argument Handler binds to the looper of the thread that creates it. Instances are
         * made inside message 5 on the main thread, so the scroll runs there.
         */
        private Handler scrollHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // smoothScrollBy(1, 0) moves one pixel with zero duration; with the 20 ms period
                // set in message 5 that comes to about 50 pixels per second.
                TimeTaskScroll.this.listView.smoothScrollBy(1, 0);
            }
        };

        /**
         * Each tick only sends an empty message; the scroll step itself happens in scrollHandler.
         */
        @Override
        public void run() {
            Message message = scrollHandler.obtainMessage();
            scrollHandler.sendMessage(message);
        }
    }

    /**
     * Central main-thread dispatcher for every network result. Each case number is a message kind:
     * 0 error toast, 1 pulled messages, 2 coin list, 3 share data, 4 bitmap ready, 5 ticker names,
     * 6 agents, 7 and 8 house lists, 9 ads, 10 coin collected, 11 reward text, 12 counts, 13
     * rules, 14 cancel done.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message message) {
            // Replies can arrive after the fragment is detached. A null context stops all view and
            // preference updates for such late messages.
            if (getContext() == null) {
                return;
            }
            // The token is read at handling time, and cases 1 and 10 use it in their follow-up
            // requests.
            String token = SharedPreferencesUtils.getParam(HomePageFragment.this.getActivity(), "token", "").toString();
            switch (message.what) {
                // Shows the given text. When the text is exactly the token-invalid message, the
                // stored token is also cleared, so later login checks treat the user as logged
                // out.
                case 0:
                    Toast.makeText(HomePageFragment.this.getActivity(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Compares by exact string equality with the server's message, so any change
                    // to that wording on the server stops the token from being cleared.
                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(HomePageFragment.this.getActivity(), "token", "");
                    }
                    break;
                // Sent by loadShareBitmap once the image decodes. It builds a web-page share from
                // the shareUrl, shareTitle and shareDesc that message 3 stored.
                case 4:
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(HomePageFragment.this.getActivity(), "YOUR_WECHAT_APP_ID");
                    WXWebpageObject webpageObject = new WXWebpageObject();
                    webpageObject.webpageUrl = HomePageFragment.this.shareUrl;
                    WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
                    mediaMessage.title = HomePageFragment.this.shareTitle;
                    mediaMessage.description = HomePageFragment.this.shareDesc;

                    // Shrinks shareBitmap in place before it is set as the thumbnail.
                    HomePageFragment.this.compressShareBitmap();
                    mediaMessage.setThumbImage(HomePageFragment.this.shareBitmap);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    String transaction = String.valueOf(System.currentTimeMillis());

                    req.transaction = transaction.length() > 10 ? transaction.substring(0, 10) : transaction;
                    req.message = mediaMessage;
                    // Timeline scene: the collected coin's share goes to the user's moments feed,
                    // not to a chat.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    wxApi.sendReq(req);

                    break;
                // Ticker names. The list is rebuilt, and with at least one name the adapter is
                // reset and a new 20 ms scroll timer starts; an empty array leaves the old adapter
                // and timer untouched.
                case 5:
                    try {
                        HomePageFragment.this.userNames = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        // With an empty array no timer is created, so onInvisible finds either an
                        // older timer or null.
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HomePageFragment.this.userNames.add(jsonArray.get(i).toString());
                            }

                            HomePageFragment.this.userListAdapter = new HomepageUserListAdapter(HomePageFragment.hostActivity, HomePageFragment.this.userNames);
                            HomePageFragment.this.userListView.setAdapter(HomePageFragment.this.userListAdapter);
                            HomePageFragment.this.userListView.setSelection(0);
                            // Each non-empty reply creates a new timer, and the previous one is
                            // not cancelled at this point.
                            HomePageFragment.this.scrollTimer = new Timer();
                            // The first tick comes after 20 ms and later ticks every 20 ms, each
                            // scrolling the list by one pixel.
                            HomePageFragment.this.scrollTimer.schedule(new TimeTaskScroll(HomePageFragment.hostActivity, HomePageFragment.this.userListView), 20L, 20L);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Agents reply: entries are appended to agentList, which is only reset in
                // loadData, and a horizontal RecyclerView gets a new adapter over the list.
                case 6:
                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            HomePageFragment.this.agentList.add(jsonArray.get(i).toString());
                        }
                        LinearLayoutManager layoutManager = new LinearLayoutManager(HomePageFragment.hostActivity);
                        // Orientation 0 is the horizontal constant of RecyclerView, so the agent
                        // cards scroll sideways.
                        layoutManager.setOrientation(0);
                        HomePageFragment.this.agentRecyclerView.setLayoutManager(layoutManager);
                        HomePageFragment.this.agentListAdapter = new HomepageAgentListAdapter(HomePageFragment.this.agentList, HomePageFragment.hostActivity);
                        HomePageFragment.this.agentRecyclerView.setAdapter(HomePageFragment.this.agentListAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Publish-tab houses. Both lists are cleared first so a reply replaces the
                // previous tab's content, then the entries are split by parity.
                case 7:
                    HomePageFragment.this.rightHouseList.clear();
                    HomePageFragment.this.leftHouseList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            // Even indexes go to the right list, odd ones to the left: with 5
                            // entries (0 to 4) the right list gets 0, 2 and 4 and the left list
                            // gets 1 and 3.
                            if ((i + 1) % 2 != 0) {
                                HomePageFragment.this.rightHouseList.add(jsonArray.get(i).toString());
                            } else {
                                HomePageFragment.this.leftHouseList.add(jsonArray.get(i).toString());
                            }
                        }
                        // The last argument 1 marks publish data; the share case passes 2 to the
                        // same adapter.
                        HomePageFragment.this.houseListAdapter = new HomepageHouseListAdapter(HomePageFragment.hostActivity, HomePageFragment.this.rightHouseList, HomePageFragment.this.leftHouseList, 1);

                        HomePageFragment.this.houseListView.setAdapter(HomePageFragment.this.houseListAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Share-tab houses, filled by the same parity split as case 7, both at start-up
                // and from the share tab.
                case 8:
                    HomePageFragment.this.rightHouseList.clear();
                    HomePageFragment.this.leftHouseList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if ((i + 1) % 2 != 0) {
                                HomePageFragment.this.rightHouseList.add(jsonArray.get(i).toString());
                            } else {
                                HomePageFragment.this.leftHouseList.add(jsonArray.get(i).toString());
                            }
                        }
                        // Mode 2 tells HomepageHouseListAdapter that these rows come from the
                        // share list.
                        HomePageFragment.this.houseListAdapter = new HomepageHouseListAdapter(HomePageFragment.hostActivity, HomePageFragment.this.rightHouseList, HomePageFragment.this.leftHouseList, 2);
                        HomePageFragment.this.houseListView.setAdapter(HomePageFragment.this.houseListAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Builds the coin game from the share list. It removes old coins, records each
                // share's id and isBig flag, picks spots, creates one DragView per share in
                // gameArea and resets pendingTasks.
                case 2:
                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        final JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        System.out.println(jsonObject);

                        HomePageFragment.this.shareIds = new ArrayList<>();
                        HomePageFragment.this.bigFlags = new ArrayList<>();
                        // These arrays are sized here and then sized again inside both placement
                        // branches below.
                        HomePageFragment.this.xPositions = new int[jsonArray.length()];
                        HomePageFragment.this.yPositions = new int[jsonArray.length()];

                        // Old coin views are removed before the arrays are replaced, so a reload
                        // never leaves stale coins on screen.
                        if (HomePageFragment.this.dragViews != null) {
                            for (int i = 0; i < HomePageFragment.this.dragViews.length; i++) {
                                HomePageFragment.this.gameArea.removeView(HomePageFragment.this.dragViews[i]);
                            }
                        }

                        // Each entry is re-parsed as its own JSONObject; the index order here
                        // fixes the coin index used by every later message.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = new JSONObject(jsonArray.get(i).toString());
                            HomePageFragment.this.shareIds.add(jsonObject1.get("shareId").toString());
                            HomePageFragment.this.bigFlags.add(jsonObject1.get("isBig").toString());
                        }

                        // With 1 to 3 shares, all spots come from the first group:
                        // randomIndexes(n, 6) gives n picks with bound 6 that index firstGroupX
                        // and firstGroupY.
                        if (jsonArray.length() < 4) {
                            int[] pickPositions = ConstUtils.randomIndexes(jsonArray.length(), 6);
                            HomePageFragment.this.xPositions = new int[jsonArray.length()];
                            HomePageFragment.this.yPositions = new int[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HomePageFragment.this.xPositions[i] = ConstUtils.firstGroupX[pickPositions[i]];
                                HomePageFragment.this.yPositions[i] = ConstUtils.firstGroupY[pickPositions[i]];
                            }
                        } else {
                            // With 4 or more shares, the first three use the first group (bound 6)
                            // and the rest use the second group (bound 14). For 7 shares, coins 0
                            // to 2 take first-group spots and coins 3 to 6 take pickPositions2[0]
                            // to [3].
                            int[] pickPositions1 = ConstUtils.randomIndexes(3, 6);
                            int[] pickPositions2 = ConstUtils.randomIndexes(jsonArray.length() - 3, 14);
                            HomePageFragment.this.xPositions = new int[jsonArray.length()];
                            HomePageFragment.this.yPositions = new int[jsonArray.length()];
                            for (int i = 0; i < 3; i++) {
                                HomePageFragment.this.xPositions[i] = ConstUtils.firstGroupX[pickPositions1[i]];
                                HomePageFragment.this.yPositions[i] = ConstUtils.firstGroupY[pickPositions1[i]];
                            }

                            for (int i = 3; i < jsonArray.length(); i++) {
                                HomePageFragment.this.xPositions[i] = ConstUtils.secondGroupX[pickPositions2[i - 3]];
                                HomePageFragment.this.yPositions[i] = ConstUtils.secondGroupY[pickPositions2[i - 3]];
                            }
                        }

                        // Coin index i here matches shareIds, bigFlags and the positions arrays at
                        // i.
                        HomePageFragment.this.dragViews = new DragView[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // An isBig value of "1" selects the large coin; any other value,
                            // including a missing-looking one, builds the small coin. The index
                            // string and the pixel x are also passed in.
                            if (HomePageFragment.this.bigFlags.get(i).toString().equals("1")) {
                                HomePageFragment.this.dragViews[i] = new DragView(HomePageFragment.hostActivity, true, "" + i, HomePageFragment.this.coinsListener, HomePageFragment.this.dpToPx(HomePageFragment.this.xPositions[i]));
                            } else {
                                HomePageFragment.this.dragViews[i] = new DragView(HomePageFragment.hostActivity, false, "" + i, HomePageFragment.this.coinsListener, HomePageFragment.this.dpToPx(HomePageFragment.this.xPositions[i]));

                            }

                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Coins are placed by left and top margins inside the RelativeLayout,
                            // converted from dp so spots scale with screen density.
                            lp.setMargins(HomePageFragment.this.dpToPx(HomePageFragment.this.xPositions[i]), HomePageFragment.this.dpToPx(HomePageFragment.this.yPositions[i]), 0, 0);
                            HomePageFragment.this.dragViews[i].setLayoutParams(lp);
                            HomePageFragment.this.gameArea.addView(HomePageFragment.this.dragViews[i]);
                        }

                        // A tap records the coin's index in selectedIndex and opens a
                        // CoinBubbleView for its share id, which reports a confirm through
                        // gameListener.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The final copy of i lets each click listener keep its own coin
                            // index.
                            final int index = i;
                            HomePageFragment.this.dragViews[i].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    HomePageFragment.this.selectedIndex = index;
                                    CoinBubbleView coinBubbleView = new CoinBubbleView(HomePageFragment.this.getActivity(), HomePageFragment.this.shareIds.get(index), HomePageFragment.this.gameListener);
                                    // Feature 1 is the platform's no-title window feature, so the
                                    // bubble dialog opens without a title bar.
                                    coinBubbleView.requestWindowFeature(1);
                                    coinBubbleView.show();
                                }
                            });
                        }
                        // Starts the countdown at the number of coins shown: with 4 coins, four
                        // outcomes have to arrive before a cancel can bring the count to zero.
                        HomePageFragment.this.pendingTasks = HomePageFragment.this.dragViews.length;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // doGameShare reply after a collect. It lowers pendingTasks, stores the share link
                // fields, then downloads the image, which leads to message 4.
                case 3:
                    // The count is lowered before parsing, so a malformed reply still counts as an
                    // outcome.
                    HomePageFragment.this.pendingTasks--;
                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        HomePageFragment.this.shareUrl = jsonObject.get("shareUrl").toString();
                        HomePageFragment.this.shareTitle = jsonObject.get("shareTitle").toString();
                        HomePageFragment.this.shareDesc = jsonObject.get("shareDesc").toString();
                        HomePageFragment.this.loadShareBitmap(jsonObject.get("img").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Cancel finished. The coin list is fetched again only when this cancel brings
                // pendingTasks to exactly zero; case 3 lowers the count but never reloads.
                case 14:
                    HomePageFragment.this.pendingTasks--;
                    // Example: 3 coins, one collected (3 to 2), then two cancelled (2 to 1, 1 to
                    // 0); only the second cancel triggers loadGameShareList.
                    if (HomePageFragment.this.pendingTasks == 0) {
                        HomePageFragment.this.loadGameShareList();
                    }
                    break;
                // Pulled messages. Each one is saved to the local database as unread, its id is
                // gathered, the badge is refreshed, and the ids are reported back to the server.
                case 1:
                    // Reset per batch, so the acknowledgement sent below lists only this reply's
                    // message ids.
                    HomePageFragment.this.receivedMsgIds = "";
                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        DBManager dbManager = new DBManager(HomePageFragment.this.getActivity());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = new JSONObject(jsonArray.get(i).toString());
                            // Ids are joined with commas and no trailing comma: messages 7, 9 and
                            // 12 give "7,9,12".
                            receivedMsgIds += jsonObject1.get("msgId").toString();
                            dbManager.savePushMessage(Integer.valueOf(jsonObject1.get("msgId").toString()).intValue(), Integer.valueOf(jsonObject1.get("userId").toString()).intValue(), jsonObject1.get("msgContent").toString(), jsonObject1.get("time").toString(), jsonObject1.get("msgType").toString(), 0);
                            // The separator is added after every entry except the last.
                            if (i != jsonArray.length() - 1) {
                                receivedMsgIds += ",";
                            }
                        }
                        dbManager.closeDatabase();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Recounted only after all saves are done, so the badge already includes the
                    // new messages.
                    HomePageFragment.this.refreshMessageBadge();
                    // The acknowledgement is sent even for an empty batch, then with an empty id
                    // string.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // receivedMsgIds is read when this request is built, after the loop
                            // above has finished filling it.
                            FormBody requestBody = new FormBody.Builder()
                                    .add("action", "doPushAppReceivedMsgIds")
                                    .add("token", token)
                                    .add("msgIds", HomePageFragment.this.receivedMsgIds)
                                    .build();

                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();

                            client.newCall(request).enqueue(new okhttp3.Callback() {


                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            // The acknowledgement reply is parsed but not used; a
                                            // successful send has no visible effect.
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }, 0);
                    break;
                // Coin collected. It shows the new reward, replaces the coin with a spinning coin
                // animation at its drop point, briefly flashes coinText, then sends doGameShare
                // for that coin's share.
                case 10:
                    // obj is "value,index" from the coin or bubble listener; datas[0] is the text
                    // for rewardText and datas[1] the coin index.
                    final String[] datas = message.obj.toString().split(",");
                    HomePageFragment.this.rewardText.setText(datas[0]);
                    // Only the view is removed; the array slot stays, so getRetX and getRetY below
                    // still read the collected coin's last position.
                    HomePageFragment.this.gameArea.removeView(HomePageFragment.this.dragViews[Integer.parseInt(datas[1])]);
                    final ImageView coinView = new ImageView(HomePageFragment.hostActivity);
                    // The drawable must be an AnimationDrawable for the cast on the next line, and
                    // start() runs its frames.
                    coinView.setImageResource(R.drawable.anim_coin_spin);
                    ((AnimationDrawable) coinView.getDrawable()).start();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(HomePageFragment.this.dpToPx(24), HomePageFragment.this.dpToPx(24));
                    // The spinning coin is 24 by 24 dp, placed by margins at the coin's release
                    // coordinates.
                    lp.setMargins(HomePageFragment.this.dragViews[Integer.parseInt(datas[1])].getRetX(), HomePageFragment.this.dragViews[Integer.parseInt(datas[1])].getRetY(), 0, 0);
                    coinView.setLayoutParams(lp);
                    HomePageFragment.this.gameArea.addView(coinView);
                    // coinText is shown with a 250 ms animation and hidden again in the delayed
                    // task below.
                    ConstUtils.animateView(HomePageFragment.this.coinText, ConstUtils.AnimationState.STATE_SHOW, 250);
                    // After 501 ms, which is just past two 250 ms animations, the spinning coin is
                    // removed and coinText fades out.
                    HomePageFragment.this.messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomePageFragment.this.gameArea.removeView(coinView);
                            ConstUtils.animateView(HomePageFragment.this.coinText, ConstUtils.AnimationState.STATE_HIDDEN, 250);
                        }
                    }, 501L);

                    // Registers the share on the server; an OK reply brings the share link data as
                    // message 3.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            FormBody requestBody = new FormBody.Builder()
                                    .add("action", "doGameShare")
                                    .add("token", token)
                                    .add("shareId", HomePageFragment.this.shareIds.get(Integer.parseInt(datas[1])))
                                    .build();

                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();

                            client.newCall(request).enqueue(new okhttp3.Callback() {


                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            System.out.println(jsonObject);
                                            String result = jsonObject.getString("result");

                                            if (result.equals("OK")) {
                                                Message message = Message.obtain();
                                                // Only "data" is forwarded, as a string, and message
                                                // 3 reads shareUrl, shareTitle, shareDesc and img
                                                // from it.
                                                message.what = 3;
                                                message.obj = jsonObject.get("data").toString();
                                                messageHandler.sendMessage(message);
                                            } else if (result.equals("NK")) {
                                                Message message = Message.obtain();
                                                message.what = 0;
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
                    break;
                // Middle ads. The image URLs go into bannerView with the Glide loader, and start()
                // begins the banner, which is what onInvisible stops.
                case 9:
                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        JSONArray images = (JSONArray) jsonObject.get("data");
                        List<String> imageUrlList = new ArrayList<>();
                        for (int i = 0; i < images.length(); i++) {
                            imageUrlList.add(images.get(i).toString());
                        }

                        // The image loader is set before setImages and start, so the banner has a
                        // loader when it draws its pages.
                        HomePageFragment.this.bannerView.setImageLoader(new GlideImageLoader());
                        HomePageFragment.this.bannerView.setImages(imageUrlList);
                        HomePageFragment.this.bannerView.start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The reward value from onResume is shown as plain text.
                case 11:
                    HomePageFragment.this.rewardText.setText(message.obj.toString());
                    break;
                // Counts reply: houseNum and agentNum are inserted before fixed labels, for
                // example houseNum 35 shows "35套可校验真房源".
                case 12:
                    try {
                        JSONObject jsonObject = new JSONObject(message.obj.toString());
                        HomePageFragment.this.houseCountText.setText(jsonObject.get("houseNum").toString() + "套可校验真房源");
                        HomePageFragment.this.agentCountText.setText(jsonObject.get("agentNum").toString() + "位注册经纪人为您服务");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Opens the rules dialog with the text from the server, using the host activity as
                // its context.
                case 13:
                    HomePageGameRulesView view = new HomePageGameRulesView(hostActivity, message.obj.toString());
                    view.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requests the current game share list with the stored token; an OK reply becomes message 2,
     * which rebuilds every coin. It is called from loadData, onResume and a cancel that finishes
     * the round.
     */
    private void loadGameShareList() {
        // The token is read at call time, so a user who has just logged in gets their own list on
        // the next resume.
        String token = SharedPreferencesUtils.getParam(getActivity(), "token", "").toString();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetGameShareList")
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {


                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                String result = jsonObject.getString("result");

                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    // The whole JSON object is passed on, and message 2 reads its
                                    // "data" array of share entries.
                                    message.what = 2;
                                    message.obj = jsonObject;
                                    messageHandler.sendMessage(message);

                                } else if (result.equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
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
     * Receives the refresh broadcast registered in loadData and only recounts the badge from the
     * local database; nothing is fetched from the network.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomePageFragment.this.refreshMessageBadge();
        }
    };

    /**
     * On each resume the game number is refreshed (message 11), pending messages are pulled, and
     * the coin list is rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();
        String token = SharedPreferencesUtils.getParam(getActivity(), "token", "").toString();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHomePageGameNum")
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {


                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                String result = jsonObject.getString("result");

                                // Only an OK reply updates the reward text; NK replies are ignored
                                // here, so no error toast appears on resume.
                                if (result.equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 11;
                                    message.obj = jsonObject.get("data").toString();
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
        // Pulls server messages (message 1), or, when logged out, just refreshes the badge from
        // the database.
        loadPendingMessages();
        loadGameShareList();
    }

    /**
     * Hands the result to the generated dispatcher so the flow started by
     * requestLocationWithPermissionCheck can finish.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HomePageFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Pulls undelivered messages for a logged-in user; they come back as message 1, which stores
     * them and acknowledges their ids.
     */
    public void loadPendingMessages() {
        final String token = SharedPreferencesUtils.getParam(getActivity(), "token", "").toString();
        // Without a token nothing can be pulled, so the else branch only syncs the badge with what
        // is already stored.
        if (!token.equals("")) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();

                    FormBody requestBody = new FormBody.Builder()
                            .add("action", "doPullMessages")
                            .add("token", token)
                            .build();

                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(ConstUtils.apiUrl)
                            .build();

                    client.newCall(request).enqueue(new okhttp3.Callback() {


                        @Override
                        public void onFailure(Call call, IOException e) {
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = "网络不给力，请刷新";
                            messageHandler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    String result = jsonObject.getString("result");
                                    if (result.equals("OK")) {
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        message.obj = jsonObject;
                                        messageHandler.sendMessage(message);
                                    } else if (result.equals("NK")) {
                                        Message message = Message.obtain();
                                        message.what = 0;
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
        } else {
            // The logged-out path still recounts, so the badge stays in step with the database.
            refreshMessageBadge();
        }
    }

    /**
     * Reads the unread count from the database and shows the badge with the number when it is
     * positive; zero hides it. The database is closed each time.
     */
    public void refreshMessageBadge() {
        DBManager dbManager = new DBManager(getActivity());
        int count = dbManager.getUnreadCount();
        if (count > 0) {
            this.messageBadgeLayout.setVisibility(View.VISIBLE);
            this.messageCountText.setText("" + count);
        } else {
            this.messageBadgeLayout.setVisibility(View.INVISIBLE);
        }
        dbManager.closeDatabase();
    }

    /**
     * Multiplies by display density and adds 0.5 before the int cast to round: 15 dp at density
     * 1.5 gives 22.5 plus 0.5, which is 23 px.
     */
    public int dpToPx(float dps) {
        return (int) (dps * hostActivity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Estimates the bitmap's size by encoding it as PNG, then shrinks both sides so the pixel
     * count falls in proportion to the excess size.
     */
    private void compressShareBitmap() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();

        // Integer division rounds down to whole KB, so a 25.9 KB image counts as 25 and is not
        // scaled.
        int sizeOfImage = bytes.length / 1024;
        double compressionRatio = 1;

        // keep the thumbnail at about 25 KB
        if (sizeOfImage > 25) {
            // The ratio is how many times too large the image is: 100 KB gives 100 / 25.0 = 4.0.
            compressionRatio = sizeOfImage / 25.0;
            // Each side is divided by the square root of the ratio so the area shrinks by the
            // ratio: with ratio 4, a 400 by 300 bitmap becomes 200 by 150.
            this.shareBitmap = ShareDetailActivity.scaleBitmap(this.shareBitmap, this.shareBitmap.getWidth() / Math.sqrt(compressionRatio), this.shareBitmap.getHeight() / Math.sqrt(compressionRatio));
        }
    }

    /**
     * Downloads the share image from the URL in message 3. If it decodes, message 4 starts the
     * timeline share; a body that fails to decode sends nothing, so no share happens.
     */
    private void loadShareBitmap(String urlString) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(urlString).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "网络不给力，请刷新";
                messageHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = response.body().byteStream();
                // Assigned on OkHttp's callback thread; message 4 is sent only after this write,
                // so the handler sees the decoded bitmap.
                HomePageFragment.this.shareBitmap = BitmapFactory.decodeStream(is);

                // decodeStream returns null when the bytes are not a supported image, which ends
                // the share flow quietly.
                if (HomePageFragment.this.shareBitmap != null) {
                    Message message = Message.obtain();
                    message.what = 4;
                    messageHandler.sendMessage(message);
                }
            }
        });
    }
}
