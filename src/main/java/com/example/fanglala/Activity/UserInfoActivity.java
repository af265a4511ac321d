/*
 * Shows the signed-in user's profile and lets them edit it. onCreate binds the views, wires the
 * click listeners and picks the agent or non-agent section. onResume then closes the screen if no
 * token is stored, or calls getUserInfo. Each network call posts to ConstUtils.apiUrl through
 * OkHttp and returns its outcome to the main-thread handler as a Message: code 0 carries an error
 * text, 1 the profile JSON and 2 a finished avatar upload. The fields filled in by code 1 (the
 * statuses, description, manifesto, interests, concerns and gender) are what the click listeners
 * read or pass on to the edit screens. Because onResume fetches again, changes made on those
 * screens show up on return. The avatar path runs from the picker to onActivityResult, then a copy
 * or compression into the app's files directory, then uploadAvatar, then code 2, which stores the
 * path and fetches the profile again.
 */
package com.example.fanglala.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class UserInfoActivity extends AppCompatActivity {
    private RelativeLayout btnUserHead, btnBack, btnUsername, btnUserAddr, btnUserBinding, btnUserVerify, btnUserPassword, btnUserPhone, btnAgentVerify, btnCity, btnAgentLabels, btnAgentAddress, btnAgentStore, btnCompany, btnAgentVillages, btnUserDesc, btnManifesto, btnGender;
    private TextView tvUsername, tvUserPhone, tvUserBinding, tvUserVerify, tvAgentVerify, tvCityAreaZone, tvCompany, tvAgentStore, tvAgentAddress, tvAgentLabel, tvAgentVillages, tvGender;
    private LinearLayout agentLayout, nonAgentLayout;
    private ImageView ivBindingArrow;
    /**
     * Profile values that case 1 of the handler sets and the listeners read. Before the first load
     * they are all "", and no status branch matches that. For example, with realNameStatus "" a
     * tap on the real-name row does nothing, and the verify labels keep their layout text.
     */
    private String avatarUrl = "", userDesc = "", manifesto = "", interests = "", concerns = "", gender = "", realNameStatus = "", agentCheckStatus = "";
    /**
     * Rebuilt on each load by splitting the comma-separated interest and concern strings; they
     * feed the tag views in interestGroup and concernGroup.
     */
    private List<String> interestList = new ArrayList<>(), concernList = new ArrayList<>();
    private CircleImageView ivAvatar;
    private TextViewGroup interestGroup, concernGroup;
    /**
     * True from showProgress until hideProgress, so onStop knows whether a dialog may still be
     * showing.
     */
    private boolean isLoading;
    /**
     * Starts as the path the picker returns and is replaced by the copy in getFilesDir.
     * uploadAvatar reads it only when its Runnable runs, and case 2 saves it as the stored avatar.
     */
    private String avatarPath = "";
    /**
     * Built without a Looper argument during construction on the main thread, so every network
     * callback lands on the main thread here. Each message first hides the progress dialog,
     * whatever its code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            String token = SharedPreferencesUtils.getParam(UserInfoActivity.this, "token", "").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Compares against the server's exact expired-token text. On a match it clears
                    // the stored token, so the next onResume finishes this activity instead of
                    // fetching again.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(UserInfoActivity.this, "token", "");
                    }
                    break;
                case 1:
                    // Skips UI work when a late response arrives after the activity is closing.
                    // isDestroyed exists only from API 17, which is why the version check comes
                    // first.
                    if (UserInfoActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && UserInfoActivity.this.isDestroyed())) break;
                    try {
                        // msg.obj is the "data" string from getUserInfo's response. get throws
                        // JSONException on a missing key, which skips the rest of this block, but
                        // the status labels below still update from the last values held.
                        JSONObject jsonObj = new JSONObject(msg.obj.toString());
                        System.out.println(jsonObj);
                        realNameStatus = jsonObj.get("realNameStatus").toString();
                        agentCheckStatus = jsonObj.get("agentCheckStatus").toString();
                        tvCityAreaZone.setText(jsonObj.get("city").toString() + "-" + jsonObj.get("area").toString() + "-" + jsonObj.get("zone").toString());
                        tvCompany.setText(jsonObj.get("agentCompany").toString());
                        tvAgentStore.setText(jsonObj.get("agentStore").toString());
                        tvAgentAddress.setText(jsonObj.get("address").toString());
                        tvAgentLabel.setText(jsonObj.get("agentLabelIds").toString());
                        tvAgentVillages.setText(jsonObj.get("agentVillages").toString());
                        userDesc = jsonObj.get("userDesc").toString();
                        manifesto = jsonObj.get("userPersonalManifesto").toString();
                        gender = jsonObj.get("gender").toString();
                        // Only "1" shows 男; any other value, including "" or a missing gender,
                        // shows 女.
                        if("1".equals(gender)){
                            tvGender.setText("男");
                        }else{
                            tvGender.setText("女");
                        }
                        interests = jsonObj.get("userInterested").toString();
                        // For example "a,b" gives ["a","b"]. An empty string gives a one-element
                        // array [""], which is why the checks below test get(0) for "" and not
                        // only size().
                        String[] userInterests = interests.split(",");
                        interestList.clear();
                        for (int i = 0; i < userInterests.length; i++) {
                            interestList.add(userInterests[i]);
                        }
                        concerns = jsonObj.get("userFocused").toString();
                        String[] userConcerns = concerns.split(",");
                        concernList.clear();
                        for (int i = 0; i < userConcerns.length; i++) {
                            concernList.add(userConcerns[i]);
                        }
                        TextView tv;
                        interestGroup.setMargin(20);
                        // Clearing first keeps repeated loads (each onResume) from stacking
                        // duplicate tag views.
                        interestGroup.removeAllViews();
                        // With no interests a single 请选择 tag is shown. Otherwise each interest
                        // gets a tag view whose tag is its index in interestList.
                        if(interestList.size() == 0 || interestList.get(0).equals("")){
                            tv = (TextView) LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.textview_spec_layout,null);
                            tv.setText("请选择");
                            interestGroup.addView(tv);
                        }else{
                            for (int i = 0; i < interestList.size(); i++) {
                                tv = (TextView) LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.textview_spec_layout,null);
                                tv.setText(interestList.get(i));
                                tv.setTag(i);
                                interestGroup.addView(tv);
                            }
                        }

                        concernGroup.setMargin(20);
                        concernGroup.removeAllViews();
                        // Same rule as the interest group: an empty list or a lone "" shows one
                        // 请选择 placeholder.
                        if(concernList.size() == 0 || concernList.get(0).equals("")){
                            tv = (TextView) LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.textview_spec_layout,null);
                            tv.setText("请选择");
                            concernGroup.addView(tv);
                        }else{
                            for (int i = 0; i < concernList.size(); i++) {
                                tv = (TextView) LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.textview_spec_layout,null);
                                tv.setText(concernList.get(i));
                                tv.setTag(i);
                                concernGroup.addView(tv);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Real-name codes: 0 and 3 leave the label blank, 1 shows 审核中 and 2 shows 已认证.
                    // The same 0/3 pair is what lets the verify button open UserIdentifyActivity.
                    if (realNameStatus.equals("0")) {
                        tvUserVerify.setText("");
                    } else if (realNameStatus.equals("1")) {
                        tvUserVerify.setText("审核中");
                    } else if (realNameStatus.equals("2")) {
                        tvUserVerify.setText("已认证");
                    } else if (realNameStatus.equals("3")) {
                        tvUserVerify.setText("");
                    }
                    // Agent codes 0–3 map to blank, 待审核, 审核通过 and 审核不通过. btnAgentVerify's listener
                    // branches on the same codes.
                    if (agentCheckStatus.equals("0")) {
                        tvAgentVerify.setText("");
                    } else if (agentCheckStatus.equals("1")) {
                        tvAgentVerify.setText("待审核");
                    } else if (agentCheckStatus.equals("2")) {
                        tvAgentVerify.setText("审核通过");
                    } else if (agentCheckStatus.equals("3")) {
                        tvAgentVerify.setText("审核不通过");
                    }

                    // Avatar, username and phone come from SharedPreferences, not from this
                    // response. After an avatar upload, the avatar entry holds the local file path
                    // saved by case 2.
                    avatarUrl = SharedPreferencesUtils.getParam(UserInfoActivity.this, "device_const_data_avatar", "").toString();
                    tvUsername.setText(SharedPreferencesUtils.getParam(UserInfoActivity.this, "device_const_data_username", "").toString());
                    tvUserPhone.setText(SharedPreferencesUtils.getParam(UserInfoActivity.this, "device_const_data_phonenumber", "").toString());
                    // No disk cache, so each load reads the avatar again. A failed load shows the
                    // default avatar.
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.mipmap.bg_img_default)
                            .error(R.mipmap.touxiang_default)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    Glide.with(UserInfoActivity.this).load(avatarUrl).apply(options).into(ivAvatar);

                    // Only an exact "0" counts as unbound and hides the arrow. Any other value,
                    // including a missing key read as "", shows 已绑定 and makes the arrow INVISIBLE,
                    // so its space is kept.
                    if (SharedPreferencesUtils.getParam(UserInfoActivity.this, "device_const_data_isBindWx", "").toString().equals("0")) {
                        tvUserBinding.setText("");
                        ivBindingArrow.setVisibility(View.GONE);
                    } else {
                        tvUserBinding.setText("已绑定");
                        ivBindingArrow.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Upload succeeded: the server's data text is shown as a toast, the local copy's
                // path is stored as the avatar, and the profile is fetched again to redraw it.
                case 2:
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    SharedPreferencesUtils.setParam(UserInfoActivity.this, "device_const_data_avatar", avatarPath);
                    getUserInfo();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw the layout behind a transparent status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initView must run first, because initListener and initIdentityView both use the views it
        // looks up.
        initView();
        initListener();
        initIdentityView();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on return from every edit screen started here, so the profile is
        // reloaded after each edit. Without a stored token the screen closes.
        String token = SharedPreferencesUtils.getParam(UserInfoActivity.this, "token", "").toString();
        if(token.equals("")){
            finish();
        }else{
            getUserInfo();
        }
    }

    void initView() {
        btnBack = findViewById(R.id.btn_retmax);
        btnUserHead = findViewById(R.id.btn_choose_user_head);
        btnUsername = findViewById(R.id.btn_username);
        btnUserAddr = findViewById(R.id.btn_user_addr);
        btnUserBinding = findViewById(R.id.btn_user_binding);
        btnUserVerify = findViewById(R.id.btn_user_verify);
        tvUsername = findViewById(R.id.tv_username);
        tvUserPhone = findViewById(R.id.tv_user_phone);
        tvUserBinding = findViewById(R.id.tv_user_binding);
        tvUserVerify = findViewById(R.id.tv_user_verify);
        ivBindingArrow = findViewById(R.id.iv_alphabox_three);
        ivAvatar = findViewById(R.id.iv_user_head);
        btnUserPassword = findViewById(R.id.btn_user_password);
        btnUserPhone = findViewById(R.id.btn_user_phone);
        btnAgentVerify = findViewById(R.id.btn_agentverify);
        tvAgentVerify = findViewById(R.id.tv_agentverify);
        tvCityAreaZone = findViewById(R.id.tv_addr);
        tvCompany = findViewById(R.id.tv_company);
        tvAgentStore = findViewById(R.id.tv_agentstore);
        tvAgentAddress = findViewById(R.id.tv_agentaddress);
        tvAgentLabel = findViewById(R.id.tv_agentlabel);
        tvAgentVillages = findViewById(R.id.tv_agentvillages);
        btnCity = findViewById(R.id.btn_city);
        btnAgentLabels = findViewById(R.id.btn_agentlabels);
        btnAgentAddress = findViewById(R.id.btn_agentaddress);
        btnAgentStore = findViewById(R.id.btn_agentstore);
        btnCompany = findViewById(R.id.btn_company);
        btnAgentVillages = findViewById(R.id.btn_agentvillages);
        interestGroup = findViewById(R.id.linlayout_interests);
        concernGroup = findViewById(R.id.linlayout_concerns);
        btnUserDesc = findViewById(R.id.btn_mybody);
        btnManifesto = findViewById(R.id.btn_mymanifesto);
        btnGender = findViewById(R.id.btn_usersex);
        tvGender = findViewById(R.id.tv_usersex);
        agentLayout = findViewById(R.id.linlayout_agent);
        nonAgentLayout = findViewById(R.id.linlayout_nonagent);
    }

    void getUserInfo() {
        // A new Handler made on the main thread with delay 0 queues the request for the next loop
        // pass. OkHttp's enqueue then runs the call and its callbacks off the main thread, so
        // results reach the UI only through the handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(UserInfoActivity.this, "token", "").toString();
                // A new client is built for each request, with a 3-second connect timeout.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                final FormBody body = new FormBody.Builder().add("action", "doGetUserInfo").add("token", token).build();
                Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a successful HTTP response is parsed. result "OK" sends code 1 with
                        // the data string, "NK" sends code 0 with errorMsg, and any other result
                        // sends no message.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObj = new JSONObject(response.body().string());
                                System.out.println(jsonObj);
                                if (jsonObj.getString("result").equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = jsonObj.getString("data");
                                    handler.sendMessage(msg);
                                } else if (jsonObj.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObj.getString("errorMsg");
                                    handler.sendMessage(msg);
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

    void initListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnUserHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets its image loader (Glide with no disk cache) on every tap, before
                // Singleselect opens it.
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.bg_img_default)
                                .error(R.mipmap.bg_img_noimage)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context).load(path).apply(options).into(imageView);
                    }
                });
                Singleselect(v);
            }
        });

        btnUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditNicknameActivity.class);
                intent.putExtra("nickname", tvUsername.getText().toString());
                startActivity(intent);
            }
        });

        btnUserBinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exact "0" starts WeChat authorization with the user-info scope. The state
                // string set here is sent back by WeChat with its response. Any other value only
                // shows a toast.
                if (SharedPreferencesUtils.getParam(UserInfoActivity.this, "device_const_data_isBindWx", "").toString().equals("0")) {
                    // wxAuthMode is set before the auth request is sent. The value 1 lets whatever
                    // handles the WeChat callback tell binding apart from other auth flows.
                    ConstUtils.wxAuthMode = 1;
                    final IWXAPI wxapi = WXAPIFactory.createWXAPI(UserInfoActivity.this, "YOUR_WECHAT_APP_ID");
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "mlsbc_wx_login";
                    wxapi.sendReq(req);
                } else {
                    Toast.makeText(UserInfoActivity.this, "已绑定微信", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnUserVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens identity verification only for codes 0 and 3; codes 1 and 2, or "" before
                // the first load, do nothing.
                if (realNameStatus.equals("0") || realNameStatus.equals("3")) {
                    Intent intent = new Intent(UserInfoActivity.this, UserIdentifyActivity.class);
                    startActivity(intent);
                }
            }
        });

        btnUserPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditPasswordActivity.class);
                startActivity(intent);
            }
        });

        btnUserPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditPhoneNumberActivity.class);
                startActivity(intent);
            }
        });

        btnAgentVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 0 opens the first-time agent form. Codes 3 and 2 open the update form,
                // passing the code as "tag". Code 1 (pending) does nothing.
                if (agentCheckStatus.equals("0")) {
                    Intent intent = new Intent(UserInfoActivity.this, AgentAuActivity.class);
                    startActivity(intent);
                } else if(agentCheckStatus.equals("3")){
                    Intent intent = new Intent(UserInfoActivity.this, UpdateAgentAuActivity.class);
                    intent.putExtra("tag", "3");
                    startActivity(intent);
                }else if(agentCheckStatus.equals("2")){
                    Intent intent = new Intent(UserInfoActivity.this, UpdateAgentAuActivity.class);
                    intent.putExtra("tag", "2");
                    startActivity(intent);
                }
            }
        });

        btnCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditCityAreaZoneActivity.class);
                // Passes the displayed "city-area-zone" text built in the handler, not separate
                // values.
                intent.putExtra("area", tvCityAreaZone.getText().toString());
                startActivity(intent);
            }
        });

        btnAgentLabels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentLabelActivity.class);
                intent.putExtra("label", tvAgentLabel.getText().toString());
                startActivity(intent);
            }
        });

        btnAgentAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentAddressActivity.class);
                intent.putExtra("address", tvAgentAddress.getText().toString());
                startActivity(intent);
            }
        });

        btnAgentStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentStoreActivity.class);
                intent.putExtra("store", tvAgentStore.getText().toString());
                startActivity(intent);
            }
        });

        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentCompanyActivity.class);
                intent.putExtra("company", tvCompany.getText().toString());
                startActivity(intent);
            }
        });

        btnAgentVillages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentVillageActivity.class);
                intent.putExtra("village", tvAgentVillages.getText().toString());
                // The village editor also gets the same city-area-zone text shown on this screen.
                intent.putExtra("area", tvCityAreaZone.getText().toString());
                startActivity(intent);
            }
        });

        btnUserDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentDescActivity.class);
                intent.putExtra("desc", userDesc);
                startActivity(intent);
            }
        });

        btnManifesto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditAgentManifestoActivity.class);
                intent.putExtra("manifesto", manifesto);
                startActivity(intent);
            }
        });

        // The whole tag group is the tap target, and the raw comma-separated string is passed on
        // rather than interestList.
        interestGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditUserInterestActivity.class);
                intent.putExtra("interest", interests);
                startActivity(intent);
            }
        });

        // Like the interest group, it passes the raw comma-separated concerns string.
        concernGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditUserConcernActivity.class);
                intent.putExtra("concern", concerns);
                startActivity(intent);
            }
        });

        btnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditUserGenderActivity.class);
                // Passes the raw gender code from the last load, not the displayed 男/女 text.
                intent.putExtra("gender", gender);
                startActivity(intent);
            }
        });
    }

    /**
     * Only uploadAvatar calls this. The handler's hideProgress resets the flag when any reply
     * message arrives.
     */
    private void showProgress() {
        isLoading = true;
        ProgressModule.showProgress(UserInfoActivity.this, "努力加载中！您稍候", false);
    }

    private void hideProgress() {
        isLoading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses a dialog that may still be open when the screen stops.
        if (isLoading) {
            ProgressModule.dismissProgress();
        }
    }

    public void Singleselect(View view) {
        // Single image, with crop and camera enabled. Request code 1 is the code onActivityResult
        // checks.
        ISListConfig config = new ISListConfig.Builder().multiSelect(false).btnText("确定").btnTextColor(Color.WHITE).statusBarColor(Color.parseColor("#6d41f5")).backResId(R.mipmap.head_fanhui_back).title("请选择头像").titleColor(Color.WHITE).titleBgColor(Color.parseColor("#6d41f5")).allImagesText("所有图片").needCrop(true).needCamera(true).rememberSelected(false).build();
        ISNav.getInstance().toListActivity(this, config, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for the picker started by Singleselect (request code 1) when the user
        // confirmed a choice.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                // With multiSelect off, the first entry of the "result" list is the chosen image.
                ArrayList<String> resultList = data.getStringArrayListExtra("result");
                avatarPath = resultList.get(0);
                File imageFile = new File(resultList.get(0).toString());
                final String dir = getFilesDir().toString();

                try {
                    // Small images are copied as they are, larger ones are compressed first
                    if (ConstUtils.getFileSize(imageFile) < 200d) {
                        boolean success = ConstUtils.copyFile(imageFile, dir + "/" + imageFile.getName());
                        File proImageFile = new File(dir + "/" + imageFile.getName());
                        if (success) {
                            avatarPath = proImageFile.getAbsolutePath();
                            uploadAvatar();
                        } else {
                            Toast.makeText(UserInfoActivity.this, "您选择的图片中存在异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Luban compresses asynchronously, so avatarPath holds the picker path
                        // until onSuccess replaces it with the copy of the compressed file.
                        Luban.with(UserInfoActivity.this)
                                .load(avatarPath)
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        ProgressModule.showProgress(UserInfoActivity.this, "图片压缩中", true);
                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        ProgressModule.dismissProgress();
                                        boolean success = ConstUtils.copyFile(file, dir + "/" + file.getName());
                                        File proImageFile = new File(dir + "/" + file.getName());
                                        if (success) {
                                            avatarPath = proImageFile.getAbsolutePath();
                                            uploadAvatar();
                                        } else {
                                            Toast.makeText(UserInfoActivity.this, "您选择的图片中存在异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        ProgressModule.dismissProgress();
                                        Toast.makeText(UserInfoActivity.this, "您选择的图片中存在异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    }
                                }).launch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void uploadAvatar() {
        // The dialog opens at once, and any handler message (success or error) closes it.
        showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(UserInfoActivity.this, "token", "").toString();
                File file = new File(avatarPath);
                // The file is sent as the uploadAvatar part under its own name, next to the action
                // and token fields.
                MediaType MEDIA_TYPE_JPG = MediaType.parse("image/*");
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JPG, file);
                RequestBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("action", "doUploadUserAvatar")
                        .addFormDataPart("token", token)
                        .addFormDataPart("uploadAvatar", file.getName(), requestBody)
                        .build();
                Request request = new Request.Builder()
                        .url(ConstUtils.apiUrl)
                        .post(multipartBody)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String res = response.body().string();
                                JSONObject jsonObj = new JSONObject(res);
                                System.out.println(jsonObj);
                                // "OK" sends code 2 with the data text for the toast; "NK" sends
                                // code 0 with errorMsg.
                                if (jsonObj.getString("result").equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = jsonObj.getString("data");
                                    handler.sendMessage(msg);
                                } else if (jsonObj.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObj.getString("errorMsg");
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        } else {
                            // A non-success HTTP status closes the response and shows the same
                            // network error as a failed connection.
                            response.close();
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = "网络不给力，请刷新";
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        }, 0);
    }

    private void initIdentityView(){
        // Read only in onCreate. If "isAgent" is "1", the agent section is shown and the real-name
        // row hidden; any other value, including a missing key, gives the non-agent layout with
        // the real-name row shown.
        String identify = SharedPreferencesUtils.getParam(UserInfoActivity.this, "isAgent", "").toString();
        if("1".equals(identify)){
            nonAgentLayout.setVisibility(View.GONE);
            agentLayout.setVisibility(View.VISIBLE);
            btnUserVerify.setVisibility(View.GONE);
        }else{
            nonAgentLayout.setVisibility(View.VISIBLE);
            agentLayout.setVisibility(View.GONE);
            btnUserVerify.setVisibility(View.VISIBLE);
        }
    }
}
