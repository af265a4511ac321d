/*
 * Builds the "mine" page of the app: the signed-in user's profile, balances, collection counts
 * and, for agents only, promotion and income figures. createView binds every view field, initView
 * attaches click handlers, and onResume plus loadData refresh the screen. Whether the user is
 * logged in is decided by whether the "token" preference is empty. fetchUserData sends up to four
 * asynchronous POST requests to ConstUtils.apiUrl. Each response is routed through messageHandler
 * as a Message whose what code picks the views to fill on the main thread. updateAgentViews shows
 * or hides the agent-only section from the "isAgent" preference.
 */
package com.example.fanglala.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.Activity.BalanceActivity;
import com.example.fanglala.Activity.BusinessCard.BusinessCardSelectActivity;
import com.example.fanglala.Activity.CallListActivity;
import com.example.fanglala.Activity.EventActivity;
import com.example.fanglala.Activity.InviteActivity;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Activity.MyBrowsingHistoryActivity;
import com.example.fanglala.Activity.MyCollectionActivity;
import com.example.fanglala.Activity.MyStarActivity;
import com.example.fanglala.Activity.Setting.SettingActivity;
import com.example.fanglala.Activity.UserInfoActivity;
import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field below is null until createView has inflated fragment_mine, so initView,
 * onResume and messageHandler all rely on createView having run first.
 */
public class MineFragment extends BasicFragment {
    private CircleImageView avatarImage;
    private TextView accountText, moneyText, mlbText;
    private ImageView settingsIcon;
    private RelativeLayout browsingHistoryLayout;
    private RelativeLayout collectionLayout;
    private RelativeLayout inviteLayout;
    private RelativeLayout starLayout;

    /**
     * Filled from the "doGetUserCollectionAndOtherInfo" reply (message what 2); that request is
     * sent even when the user is logged out.
     */
    private TextView browseNumText;
    private TextView collectionNumText;
    private TextView focusNumText;

    private RelativeLayout userInfoLayout;
    private RelativeLayout agentInfoLayout;
    private RelativeLayout businessCardLayout;
    private LinearLayout balanceLayout;
    private TextView shareNumText;
    private TextView activenessText;

    private RelativeLayout balanceLayout2;
    private RelativeLayout agentAuthLayout;

    /**
     * Container for the agent-only statistics, hidden together with the three dividers and the
     * agent layouts unless the "isAgent" preference is "1".
     */
    private RelativeLayout agentOnlyLayout;
    /**
     * The texts from here to myJoinShareNumText are filled by message what 3 (promotion figures)
     * and what 4 (income figures), and reset to "0" when no token is stored.
     */
    private TextView houseNumText;
    private TextView phoneCallNumText;
    private TextView housePromotionNumText;
    private TextView houseBrowseReadNumText;
    private TextView houseBrowseReadPersonNumText;
    private TextView redPacketIncomeText;
    private TextView popRedPacketMoneyText;
    private TextView myJoinShareNumText;

    private View agentDivider1;
    private View agentDivider2;
    private View agentDivider3;

    /**
     * Set only by a successful "doGetUserInfo" reply (what 1), and passed as the "userId" extra
     * when the agent-info page is opened; until then it stays empty.
     */
    private String userId = "";
    /**
     * Starts empty, is overwritten by the "agentCheckStatus" field of the user-info reply, and is
     * set to "0" when the token is rejected; only the value "2" lets the agent-auth entry open
     * EventActivity.
     */
    private String agentCheckStatus = "";


    /**
     * Creates the fragment with no arguments bundle; all state comes later from SharedPreferences
     * and the network.
     */
    public static MineFragment newInstance() {
        MineFragment fragment = new MineFragment();
        return fragment;

    }

    /**
     * Attaches a click handler to each entry on the page; it dereferences the fields bound in
     * createView, so it must run after that. The token preference is read again on every click
     * rather than cached, so a login or logout made elsewhere takes effect immediately.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account text acts only as a login shortcut: with a stored token the click
                // does nothing, and without one it opens LoginActivity.
                if(SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {//判断SharedPreferences文件中是否存已登录标志

                    Intent intent = new Intent(hostActivity,LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });


        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings follows the login-gated pattern shared by most entries here: open the
                // target page when a token exists, otherwise show a "please log in" toast and open
                // LoginActivity.
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent=new Intent(getActivity(), SettingActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });
        // The two balance entries (balance1 and balance2) behave identically and both lead to
        // BalanceActivity.
        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent=new Intent(getActivity(), BalanceActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });
        balanceLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent=new Intent(getActivity(), BalanceActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });
        // Agent authentication needs two checks: a stored token, and an agentCheckStatus of "2"
        // taken from the last user-info reply.
        agentAuthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    // Any other value, including the empty initial value before the user-info
                    // reply has arrived, only shows a toast pointing the user to the profile page
                    // for agent certification.
                    if(agentCheckStatus.equals("2")) {
                        Intent intent = new Intent(getActivity(), EventActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), "请先前往我的资料页面进行中介认证！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent=new Intent(getActivity(), InviteActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });
        // Like the account text, tapping the avatar only opens the login page when no token is
        // stored.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent = new Intent(hostActivity,LoginActivity.class);
                    hostActivity.startActivity(intent);
                }

            }
        });
        // Browsing history, collections and starred agents open without checking for a token,
        // unlike the entries above.
        browsingHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MyBrowsingHistoryActivity.class);
                getActivity().startActivity(intent);
            }
        });
        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MyCollectionActivity.class);
                getActivity().startActivity(intent);
            }
        });
        starLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyStarActivity.class);
                getActivity().startActivity(intent);
            }
        });
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });
        agentInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SharedPreferencesUtils.getParam(getContext(), "token", "").toString().equals("")) {
                    Intent intent = new Intent(getActivity(), AgentInfoActivity.class);
                    // The "myself" extra set to "1" and the userId from the user-info reply are
                    // passed to AgentInfoActivity; if that reply has not arrived yet, userId is
                    // still empty.
                    intent.putExtra("myself","1");
                    intent.putExtra("userId",userId);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(hostActivity, LoginActivity.class);
                    hostActivity.startActivity(intent);
                }
            }
        });

        businessCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity,BusinessCardSelectActivity.class);
                // Here the fragment's own startActivity is used rather than the host activity's,
                // and no login check is made.
                startActivity(intent);
            }
        });
        // The calls counted in the agent's figures, listed (CallListActivity).
        phoneCallNumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the call-count figure opens the call list without a login check.
                getActivity().startActivity(new Intent(getActivity(), CallListActivity.class));
            }
        });
    }


    public MineFragment() {
        // Required empty public constructor
    }

    /**
     * Runs when the fragment becomes visible; it sets the inherited tag and re-applies the agent
     * visibility rules, while the network refresh itself happens in onResume.
     */
    @Override
    protected void loadData() {
        System.out.println("Fragment4已可见，加载数据");
        tag="MineFragment";

        /* 更新中介相关使用到的view的状态 */
        updateAgentViews();
    }

    /**
     * Nothing is paused or cancelled when the fragment is hidden, so requests already in flight
     * still deliver their results to messageHandler.
     */
    @Override
    protected void onInvisible() {

    }

    /**
     * Receives results from the OkHttp callbacks, which run on background threads, and applies
     * them on the looper of the thread that created this field, so views are only touched there.
     * The what codes are: 0 error text, 1 user info, 2 collection counts, 3 promotion figures, 4
     * income figures; obj always carries a String.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the fragment has lost its context is dropped, so no Toast
            // or preference write is attempted without one.
            if (getContext() == null) {
                return;
            }
            switch (msg.what) {
                // Shows the error text as a toast; network failures and "NK" replies from all four
                // requests end up here.
                case 0://错误
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server message is treated as a rejected token: the stored
                    // token, WeChat-binding flag, avatar and agent flag are cleared, which makes
                    // later clicks and refreshes behave as logged out.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(getActivity(), "token", "");//覆盖原token凭证
                        SharedPreferencesUtils.setParam(getActivity(), "device_const_data_isBindWx", "0");//0为未绑定
                        SharedPreferencesUtils.setParam(getActivity(), "device_const_data_avatar", "");
                        SharedPreferencesUtils.setParam(getActivity(), "isAgent", "");
                        agentCheckStatus = "0";
                        accountText.setText("点击登录/注册");
                    }
                    break;
                case 1://个人资料
                    try {
                        JSONObject result1 = new JSONObject(msg.obj.toString());
                        System.out.println(result1);
                        // The regex inserts a comma before every run of three digits that reaches
                        // the end of the integer part, so "1234567.89" becomes "1,234,567.89",
                        // while "999" is left unchanged because no digit precedes its only group.
                        moneyText.setText(result1.get("money").toString().replaceAll("(?<=\\d)(?=(?:\\d{3})+(?:\\.\\d*)?$)", ","));//加上逗号占位符
                        mlbText.setText(result1.get("mlb").toString());
                        shareNumText.setText(result1.get("twoNdShareNum").toString());
                        activenessText.setText(result1.get("activenessValue").toString());

                        // These profile values are stored in preferences so that other screens can
                        // read them without a request of their own.
                        SharedPreferencesUtils.setParam(getActivity(), "device_const_data_registerinvitationcode", result1.get("registerInvitationCode").toString());//邀请码
                        SharedPreferencesUtils.setParam(getActivity(), "device_const_data_avatar", result1.get("avatar").toString());//头像链接
                        SharedPreferencesUtils.setParam(getActivity(), "device_const_data_phonenumber", result1.get("phoneNum").toString());//手机号
                        SharedPreferencesUtils.setParam(getContext(), "device_const_data_isBindWx", result1.get("isBindWx").toString());
                        // Stored for the agent-auth click handler; a missing key here throws
                        // JSONException, which skips the avatar load and the userId update that
                        // follow.
                        agentCheckStatus = result1.get("agentCheckStatus").toString();
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.drawable.dontknow)
                                .error(R.drawable.jiazaishibai)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // The avatar URL is read back from the preference just written. With
                        // DiskCacheStrategy.NONE, Glide fetches the image again each time instead
                        // of showing a stale disk copy.
                        Glide.with(getContext())//上下文
                                .load(SharedPreferencesUtils.getParam(getActivity(), "device_const_data_avatar", "").toString())//图片地址
                                .apply(requestOptions)//上叙的配置
                                .into(avatarImage);
                        // userId is assigned last, so it is only updated when every earlier field
                        // in the reply has parsed.
                        userId = result1.get("userId").toString();//用户id
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Counts for browsing history, collected houses and followed agents; a missing key
                // stops the remaining texts from being set.
                case 2://个人收藏信息
                    try {
                        JSONObject result2 = new JSONObject(msg.obj.toString());
                        browseNumText.setText(result2.get("browseNum").toString());//个人浏览房源历史
                        collectionNumText.setText(result2.get("collectionNum").toString());//个人收藏的房源
                        focusNumText.setText(result2.get("focusNum").toString());//个人关注的中介
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Agent promotion figures; they are only requested when a token is stored.
                case 3://宣传效果和我自己的宣传数据
                    try {
                        JSONObject result3 = new JSONObject(msg.obj.toString());
                        houseNumText.setText(result3.get("houseNum").toString());
                        phoneCallNumText.setText(result3.get("phoneCallNum").toString());
                        housePromotionNumText.setText(result3.get("housePromotionNum").toString());
                        houseBrowseReadNumText.setText(result3.get("houseBrowseReadNum").toString());
                        houseBrowseReadPersonNumText.setText(result3.get("houseBrowseReadPersonNum").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Income and red-packet figures, also requested only when a token is stored.
                case 4://收支信息
                    try {
                        JSONObject result4 = new JSONObject(msg.obj.toString());
                        redPacketIncomeText.setText(result4.get("redPacketIncomeMoney").toString());
                        popRedPacketMoneyText.setText(result4.get("popRedPacketMoney").toString());
                        myJoinShareNumText.setText(result4.get("myJoinShareNum").toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 个人数据异步更新
     */
    private void fetchUserData() {
        // The token is read once and captured by all four runnables, so every request in one
        // refresh uses the same value even if the preference changes meanwhile.
        String token = SharedPreferencesUtils.getParam(getActivity(), "token", "").toString();
        // Posting with a zero delay to the current thread's looper defers building and enqueuing
        // the request until the current message has finished. The network work itself runs on
        // OkHttp's threads through enqueue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                /*获取用户收藏信息 */
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();


                // This is the only request that also sends an "appId", taken from the "deviceId"
                // preference. It is sent even when the token is empty.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetUserCollectionAndOtherInfo")
                        .add("token", token)
                        .add("appId", SharedPreferencesUtils.getParam(getActivity(), "deviceId", "").toString())
                        .build();


                final Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call = okHttpClient.newCall(request);
                // Both callbacks run on an OkHttp background thread, so they only build Messages
                // and hand them to messageHandler instead of touching views.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // Any connection failure, including hitting the 3-second connect timeout,
                        // becomes a what-0 message carrying the same network-error text.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx HTTP status produces no message at all, so the views keep
                        // their previous values.
                        if (response.isSuccessful()) {
                            //正常访问后台
                            try {
                                JSONObject result = new JSONObject(response.body().string());
                                System.out.println("mine："+result);
                                // The body must be JSON with a "result" field: "OK" forwards the
                                // "data" string, "NK" forwards "errorMsg", and any other value is
                                // ignored. A malformed body is only logged.
                                if ((result.getString("result")).equals("OK")) {//有这个result字段，并判断是否等于OK
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.obj = result.getString("data");//填入data字段中的数据
                                    messageHandler.sendMessage(message);
                                } else if ((result.getString("result")).equals("NK")) {//http连接成功，返回状态码不为ok
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = result.getString("errorMsg");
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
        }, 0L);



        // The remaining three requests need a logged-in user; without a token the agent figures
        // are reset to "0" instead.
        if(!token.equals("") ) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    /*获取用户个人信息 */
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();


                    // Unlike the collection request, only the action and the token are sent here.
                    FormBody requestBody = new FormBody.Builder()
                            .add("action", "doGetUserInfo")
                            .add("token", token)
                            .build();


                    final Request request = new Request.Builder()
                            .post(requestBody)
                            .url(ConstUtils.apiUrl)
                            .build();
                    final Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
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
                                //正常访问后台
                                try {
                                    JSONObject result = new JSONObject(response.body().string());
                                    System.out.println(result);
                                    if ((result.getString("result")).equals("OK")) {//有这个result字段，并判断是否等于OK
                                        Message message = Message.obtain();
                                        // what 1 routes the "data" string to the profile branch,
                                        // which also refreshes agentCheckStatus, userId and the
                                        // cached avatar.
                                        message.what = 1;
                                        message.obj = result.getString("data");//填入data字段中的数据
                                        messageHandler.sendMessage(message);
                                    } else if ((result.getString("result")).equals("NK")) {//http连接成功，返回状态码不为ok
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = result.getString("errorMsg");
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
            }, 0L);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    /*获取宣传效果和我的宣传数据 */
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();


                    FormBody requestBody = new FormBody.Builder()
                            .add("action", "doGetPromotionEffects")
                            .add("token", token)
                            .build();


                    final Request request = new Request.Builder()
                            .post(requestBody)
                            .url(ConstUtils.apiUrl)
                            .build();
                    final Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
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
                                //正常访问后台
                                try {
                                    JSONObject result = new JSONObject(response.body().string());
                                    System.out.println(result);
                                    if ((result.getString("result")).equals("OK")) {//有这个result字段，并判断是否等于OK
                                        Message message = Message.obtain();
                                        // what 3 fills the promotion figures shown in the
                                        // agent-only section.
                                        message.what = 3;
                                        message.obj = result.getString("data");//填入data字段中的数据
                                        messageHandler.sendMessage(message);
                                    } else if ((result.getString("result")).equals("NK")) {//http连接成功，返回状态码不为ok
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = result.getString("errorMsg");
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
            }, 0L);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    /*获取收支信息 */
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();


                    FormBody requestBody = new FormBody.Builder()
                            .add("action", "doGetIncome")
                            .add("token", token)
                            .build();


                    final Request request = new Request.Builder()
                            .post(requestBody)
                            .url(ConstUtils.apiUrl)
                            .build();
                    final Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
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
                                //正常访问后台
                                try {
                                    JSONObject result = new JSONObject(response.body().string());
                                    System.out.println(result);
                                    if ((result.getString("result")).equals("OK")) {//有这个result字段，并判断是否等于OK
                                        Message message = Message.obtain();
                                        // what 4 fills the red-packet and share figures.
                                        message.what = 4;
                                        message.obj = result.getString("data");//填入data字段中的数据
                                        messageHandler.sendMessage(message);
                                    } else if ((result.getString("result")).equals("NK")) {//http连接成功，返回状态码不为ok
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = result.getString("errorMsg");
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
            }, 0L);
        } else {
            // The zeros make a logged-out screen show no leftover figures from a previous session.
            houseNumText.setText("0");
            phoneCallNumText.setText("0");
            housePromotionNumText.setText("0");
            houseBrowseReadNumText.setText("0");
            houseBrowseReadPersonNumText.setText("0");
            redPacketIncomeText.setText("0");
            popRedPacketMoneyText.setText("0");
            myJoinShareNumText.setText("0");
        }


    }

    /**
     * Every return to this page refreshes the data, so changes made in the pages opened from here
     * (login, settings, balance) appear once the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        // fetchUserData only enqueues work, so the account text and reset values below are applied
        // before any reply arrives, and later replies then overwrite them.
        fetchUserData();
        String token, username;
        token = SharedPreferencesUtils.getParam(getContext(), "token", "").toString();
        username = SharedPreferencesUtils.getParam(getContext(), "device_const_data_username","").toString();

        // The username preference replaces the account value set in createView whenever a token is
        // stored.
        if(!token.equals("")) {
            accountText.setText(username);
        } else {
            accountText.setText("点击登录/注册");
            // The logged-out branch clears the same preferences as the rejected-token branch in
            // messageHandler, so both paths leave the same stored state.
            SharedPreferencesUtils.setParam(getActivity(), "device_const_data_isBindWx", "0");//0为未绑定
            SharedPreferencesUtils.setParam(getActivity(), "device_const_data_avatar", "");
            SharedPreferencesUtils.setParam(getActivity(), "isAgent", "");
            moneyText.setText("0");
            mlbText.setText("0");
            shareNumText.setText("0");
            activenessText.setText("0");
            // Reloads the avatar from the preference that was just cleared, which replaces any
            // avatar left from a previous login.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.dontknow)
                    .error(R.drawable.jiazaishibai)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(getContext())//上下文
                    .load(SharedPreferencesUtils.getParam(getActivity(), "device_const_data_avatar", "").toString())//图片地址
                    .apply(requestOptions)//上叙的配置
                    .into(avatarImage);
        }


        /* 更新中介相关使用到的view的状态 */
        updateAgentViews();
    }



    /**
     * Inflates fragment_mine and binds every view field; nothing is wired or filled here apart
     * from the initial account text.
     */
    @Override
    protected View createView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        avatarImage = (CircleImageView) view.findViewById(R.id.avatar);//头像
        inviteLayout = view.findViewById(R.id.invite);
        accountText = (TextView) view.findViewById(R.id.account);
        // This first account text comes from the "device_const_data_account" preference and is
        // replaced in onResume by the username or the login prompt.
        accountText.setText(SharedPreferencesUtils.getParam(view.getContext(), "device_const_data_account","").toString());

        moneyText = (TextView) view.findViewById(R.id.money);
        mlbText = (TextView) view.findViewById(R.id.mlb);

        settingsIcon = (ImageView) view.findViewById(R.id.settingsIcon);//设置

        browsingHistoryLayout = view.findViewById(R.id.browsingHistory);//浏览历史
        collectionLayout = view.findViewById(R.id.collection);//收藏

        browseNumText = (TextView) view.findViewById(R.id.browseNum);
        collectionNumText = (TextView) view.findViewById(R.id.collectionNum);
        focusNumText = (TextView) view.findViewById(R.id.focusNum);

        starLayout = view.findViewById(R.id.star);//收藏的商家

        userInfoLayout = view.findViewById(R.id.userInfo);//个人资料
        businessCardLayout = view.findViewById(R.id.businessCard);
        agentInfoLayout = view.findViewById(R.id.agentInfo);//中介资料

        balanceLayout = view.findViewById(R.id.balance1);//余额
        //资金info
        shareNumText = (TextView) view.findViewById(R.id.shareNum);
        activenessText = (TextView) view.findViewById(R.id.activeness);

        balanceLayout2 = view.findViewById(R.id.balance2);
        //中介info
        agentAuthLayout = view.findViewById(R.id.agentAuth);

        agentDivider1 = view.findViewById(R.id.agentDivider1);
        agentDivider2 = view.findViewById(R.id.agentDivider2);
        agentDivider3 = view.findViewById(R.id.agentDivider3);
        agentOnlyLayout = view.findViewById(R.id.agentOnlyLayout);

        houseNumText = (TextView) view.findViewById(R.id.houseNum);
        phoneCallNumText = (TextView) view.findViewById(R.id.phoneCallNum);
        housePromotionNumText = (TextView) view.findViewById(R.id.housePromotionNum);
        houseBrowseReadNumText = (TextView) view.findViewById(R.id.houseBrowseReadNum);
        houseBrowseReadPersonNumText = (TextView) view.findViewById(R.id.houseBrowseReadPersonNum);
        redPacketIncomeText = (TextView) view.findViewById(R.id.redPacketIncome);
        popRedPacketMoneyText = (TextView) view.findViewById(R.id.popRedPacketOut);
        myJoinShareNumText = (TextView) view.findViewById(R.id.myJoinShare);

        return view;
    }

    /**
     * Only the string "1" in the "isAgent" preference counts as an agent. An empty value, which
     * logout and token rejection both write, hides the three dividers, the agent info,
     * business-card and auth entries, and the agent-only statistics.
     */
    private void updateAgentViews() {
        if (!"1".equals(SharedPreferencesUtils.getParam(getContext(), "isAgent","").toString())) {
            // 非中介
            agentDivider1.setVisibility(View.GONE);
            agentDivider2.setVisibility(View.GONE);
            agentDivider3.setVisibility(View.GONE);
            agentInfoLayout.setVisibility(View.GONE);
            businessCardLayout.setVisibility(View.GONE);
            agentAuthLayout.setVisibility(View.GONE);
            agentOnlyLayout.setVisibility(View.GONE);
        } else {
            agentDivider1.setVisibility(View.VISIBLE);
            agentDivider2.setVisibility(View.VISIBLE);
            agentDivider3.setVisibility(View.VISIBLE);
            agentInfoLayout.setVisibility(View.VISIBLE);
            businessCardLayout.setVisibility(View.VISIBLE);
            agentAuthLayout.setVisibility(View.VISIBLE);
            agentOnlyLayout.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Only logs a message; all listeners are attached in initView.
     */
    @Override
    protected void initListener() {
        System.out.println("MineFragment first time");
    }
}
