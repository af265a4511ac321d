/*
 * Runs the launch screen: on first run it shows three guide pages, otherwise a countdown on the
 * skip button, while it fetches a welcome picture from the server in the background. The countdown
 * reaching zero, the skip button or the last guide page's button each call the permission
 * dispatcher, and a grant leads to onPermissionGranted. That stores a device id. dataHandler
 * message 1 then checks the saved token and IM credentials, verifies them with the server, and
 * either logs in to JMessage or clears the saved login, then opens MainActivity. The two handlers
 * bring timer ticks and network replies back to the main thread, sharing secondsLeft,
 * countdownLive and the static ConstUtils.showWelcomePic flag.
 */
package com.example.fanglala.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.bumptech.glide.Glide;
import com.example.fanglala.Adapter.EntityAdapter.InvoiceHelperPagerAdapter;
import com.example.fanglala.Listener.CustomClickListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.chat.database.UserEntry;
import com.example.fanglala.chat.utils.SharePreferenceManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

public class WelcomeActivity extends AppCompatActivity {
    private ImageView splashImage;
    private Button skipButton;

    /**
     * secondsLeft counts down the seconds shown on the skip button. countdownLive is 1 while the
     * countdown is live and 0 after it has finished or been skipped.
     */
    private int secondsLeft = 2;
    private int countdownLive = 1;

    /**
     * guidePager is shown only on first run; guideViews holds its three pages in order and backs
     * guideAdapter.
     */
    private ViewPager guidePager;
    private InvoiceHelperPagerAdapter guideAdapter;
    private List<View> guideViews = new ArrayList<>();

    /**
     * The ticks come from the timer thread, and this handler updates the button on the main
     * thread. Example: secondsLeft = 2 shows "2 跳过" then "1 跳过", and at 0 it checks permissions.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                if (secondsLeft > 0 && countdownLive == 1) {
                    skipButton.setText(secondsLeft-- + " 跳过");
                } else if (secondsLeft == 0) {
                    skipButton.setText("跳过");
                    secondsLeft = 2;
                    countdownLive = 0;

                    WelcomeActivityPermissionsDispatcher.checkPermissions(WelcomeActivity.this);
                    // Disabling the button stops a skip tap from starting the permission flow a
                    // second time.
                    skipButton.setEnabled(false);
                }
            }
            super.handleMessage(message);
        }
    };

    /**
     * Carries network results to the main thread: 0 delivers the welcome picture URL, 1 starts the
     * login check once permissions are granted, and 3 shows a failure text from either request.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // The picture reply can arrive after the screen has closed, so the load is
                    // skipped once the activity is finishing or, on API 17 and later where
                    // isDestroyed exists, destroyed.
                    if (WelcomeActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && WelcomeActivity.this.isDestroyed())) break;
                    // showWelcomePic is static and is set to false by a skip and by a failed
                    // login, so a reply that arrives after a skip is not shown.
                    if (ConstUtils.showWelcomePic) {
                        Glide.with(WelcomeActivity.this).load(message.obj.toString()).into(splashImage);
                    }
                    break;
                case 1:
                    String token = SharedPreferencesUtils.getParam(WelcomeActivity.this, "token", "").toString();
                    // With no saved token the screen goes straight to MainActivity.
                    if (token.equals("")) {
                        Intent intentLogin = new Intent(WelcomeActivity.this, MainActivity.class);
                        startActivity(intentLogin);
                        finish();
                    } else {
                        final String imId = SharedPreferencesUtils.getParam(WelcomeActivity.this, "device_const_data_IMID", "").toString();
                        final String imSecret = SharedPreferencesUtils.getParam(WelcomeActivity.this, "device_const_data_IMSecret", "").toString();
                        // With a token but an empty IM id or secret, no request is made and
                        // nothing here leaves this screen.
                        if (!imId.equals("") && !imSecret.equals("")) {
                            // The zero-delay post sets up the request on the main queue after this
                            // message is handled; the final imId and imSecret are captured for the
                            // callbacks.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(3, TimeUnit.SECONDS)
                                            .build();

                                    FormBody requestBody = new FormBody.Builder()
                                            .add("action", "doCheckImInfo")
                                            .add("IMId", imId)
                                            .add("IMSecret", imSecret)
                                            .build();

                                    Request request = new Request.Builder()
                                            .post(requestBody)
                                            .url(ConstUtils.apiUrl)
                                            .build();
                                    client.newCall(request).enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message msg = Message.obtain();
                                            // A failed request only shows a toast through message
                                            // 3; it does not navigate.
                                            msg.what = 3;
                                            msg.obj = "网络不给力，请刷新";
                                            dataHandler.sendMessage(msg);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String responseData = response.body().string();
                                                    JSONObject jsonobj = new JSONObject(responseData);
                                                    System.out.println(jsonobj);
                                                    // Any result other than OK takes the else branch
                                                    // below, which clears the saved login.
                                                    if (jsonobj.getString("result").equals("OK")) {
                                                        //此处执行登录操作
                                                        JCoreInterface.onResume(WelcomeActivity.this);
                                                        JMessageClient.login(imId, imSecret, new BasicCallback() {
                                                            @Override
                                                            public void gotResult(int status, String desc) {
                                                                // Status 0 means the login succeeded; any other code
                                                                // comes with desc, which is appended to the toast.
                                                                if (status == 0) {
                                                                    //ps 获得当前登录用户的信息
                                                                    SharePreferenceManager.setCachedPsw(imSecret);

                                                                    final UserInfo myInfo = JMessageClient.getMyInfo();
                                                                    File avatarFile = myInfo.getAvatarFile();
                                                                    if (avatarFile != null) {
                                                                        SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                                                                    } else {
                                                                        SharePreferenceManager.setCachedAvatarPath(null);
                                                                    }
                                                                    final String username = myInfo.getUserName();
                                                                    final String appKey = myInfo.getAppKey();
                                                                    //用户如果已经登录过，则不需要再同步到本地
                                                                    UserEntry user = UserEntry.getUser(username, appKey);
                                                                    if (user == null) {
                                                                        UserEntry userEntry = new UserEntry(username, appKey);
                                                                        userEntry.save();
                                                                    }

                                                                    // Both outcomes open MainActivity and finish; only
                                                                    // the failure path clears the login and turns off
                                                                    // the welcome picture.
                                                                    Intent intentOpenAppSuc = new Intent(WelcomeActivity.this, MainActivity.class);
                                                                    startActivity(intentOpenAppSuc);
                                                                    finish();
                                                                }else{
                                                                    Toast.makeText(WelcomeActivity.this, "登陆失败"+desc, Toast.LENGTH_SHORT).show();
                                                                    // Empties the saved account, password, token and
                                                                    // username, sets isBindWx to "0", and logs out of
                                                                    // JMessage before leaving.
                                                                    SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_account", "");
                                                                    SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_password", "");
                                                                    SharedPreferencesUtils.setParam(WelcomeActivity.this, "token", "");
                                                                    SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_username", "");
                                                                    SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_isBindWx", "0");
                                                                    JMessageClient.logout();
                                                                    Intent intentLogin = new Intent(WelcomeActivity.this, MainActivity.class);
                                                                    startActivity(intentLogin);
                                                                    ConstUtils.showWelcomePic=false;
                                                                    finish();
                                                                }
                                                            }
                                                        });

                                                    } else {
                                                        SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_account", "");
                                                        SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_password", "");
                                                        SharedPreferencesUtils.setParam(WelcomeActivity.this, "token", "");
                                                        SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_username", "");
                                                        SharedPreferencesUtils.setParam(WelcomeActivity.this, "device_const_data_isBindWx", "0");
                                                        JMessageClient.logout();
                                                        Intent intentLogin = new Intent(WelcomeActivity.this, MainActivity.class);
                                                        startActivity(intentLogin);
                                                        ConstUtils.showWelcomePic=false;
                                                        finish();
                                                    }
                                                } catch (JSONException e) {
                                                    // Bad JSON is only logged; no message is sent, so
                                                    // this screen stays as it is.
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
                    break;
                case 3:
                    Toast.makeText(WelcomeActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Kept as a field so that the guide page's go button can cancel it; the Timer itself is local
     * to startCountdown.
     */
    private TimerTask countdownTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (Build.VERSION.SDK_INT >= 21) { //透明状态栏
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // bindViews must run first, because loadGuideOrWelcome uses guidePager and startCountdown
        // uses skipButton.
        bindViews();
        loadGuideOrWelcome();
        startCountdown();

    }


    private void checkDeviceId() {
        // The id is computed only once; once a device id is stored, later launches go straight to
        // setting the crash-report user id.
        if (SharedPreferencesUtils.getParam(WelcomeActivity.this, "deviceId", "").toString().equals("")) {
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // 检查权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Without READ_PHONE_STATE the method returns here, so CrashReport.setUserId is
                // skipped as well.
                return;
            }else {
                String sdcard_save_info = ConstUtils.encode(TelephonyMgr.getDeviceId(), null);
                // The encoded value is stored in upper case under deviceId.
                SharedPreferencesUtils.setParam(WelcomeActivity.this, "deviceId", sdcard_save_info.toUpperCase());
            }
        }
        CrashReport.setUserId(this, SharedPreferencesUtils.getParam(WelcomeActivity.this, "deviceId", "").toString());
    }

    public void startCountdown() {
        // The Timer is local, so only the skip listener below, which captures it, can cancel it;
        // the go button cancels only the task.
        final Timer timer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // On first run first_time_init is empty, so no ticks are sent and the countdown
                // does not move while the guide pages are showing.
                if(!SharedPreferencesUtils.getParam(WelcomeActivity.this, "first_time_init", "").toString().equals("")) {
                    Message meg = new Message();
                    meg.what = 1;
                    timerHandler.sendMessage(meg);
                }
            }
        };
        // The first tick comes after 1 second and then one every second, on the timer's own
        // thread.
        timer.schedule(countdownTask, 1000, 1000);

        // onFastClick is empty, so only taps that CustomClickListener routes to onSingleClick have
        // any effect.
        skipButton.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick() {
                skipButton.setText("跳过");
                // secondsLeft = 3 together with countdownLive = 0 matches neither handler branch, so a
                // tick already queued cannot trigger the permission flow a second time.
                secondsLeft = 3;
                countdownLive = 0;

                if (countdownTask != null) {
                    countdownTask.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }

                // Stops a late welcome-picture reply from being shown after a skip.
                ConstUtils.showWelcomePic=false;

                WelcomeActivityPermissionsDispatcher.checkPermissions(WelcomeActivity.this);

                skipButton.setEnabled(false);
            }

            @Override
            protected void onFastClick() {
            }
        });
    }

    public void loadGuideOrWelcome() {
        // An empty first_time_init marks the first launch.
        if (SharedPreferencesUtils.getParam(WelcomeActivity.this, "first_time_init", "").toString().equals("")) {

            LayoutInflater mLi = LayoutInflater.from(this);
            View view1 = mLi.inflate(R.layout.activity_guide_view_one, null);
            guideViews.add(view1);
            View view2 = mLi.inflate(R.layout.activity_guide_view_two, null);
            guideViews.add(view2);
            View view3 = mLi.inflate(R.layout.activity_guide_view_three, null);
            RelativeLayout goButton = view3.findViewById(R.id.guide_go_button);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // countdownTask is assigned by startCountdown, which onCreate calls right
                    // after this method and before any click can arrive; the flag is stored before
                    // the permission check.
                    countdownTask.cancel();
                    SharedPreferencesUtils.setParam(WelcomeActivity.this, "first_time_init", "done");
                    WelcomeActivityPermissionsDispatcher.checkPermissions(WelcomeActivity.this);
                }
            });
            guideViews.add(view3);

            // The adapter receives the three pages in the order they were added.
            guideAdapter = new InvoiceHelperPagerAdapter(guideViews);
            guidePager.setAdapter(guideAdapter);
            guidePager.setCurrentItem(0);
        } else {
            guidePager.setVisibility(View.GONE);
        }

        // The welcome picture is fetched on every launch, first run or not; the zero-delay post
        // runs the request after the current main-thread work finishes.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody body = new FormBody.Builder()
                        .add("action", "doGetWelcomePic")
                        .build();

                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = "网络不给力，请刷新";
                        dataHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String responseData = response.body().string();
                                JSONObject jsonobj = new JSONObject(responseData);
                                System.out.println(responseData);
                                // Only an OK result sends the picture URL; other results and
                                // failed parses send nothing, so the splash image stays as laid
                                // out.
                                if (jsonobj.getString("result").equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonobj.getString("data");
                                    dataHandler.sendMessage(msg);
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

    public void bindViews() {
        skipButton = findViewById(R.id.btn_skip);
        splashImage = findViewById(R.id.img_splash);
        guidePager = findViewById(R.id.vp_container);
    }

    /**
     * Called by the dispatcher once both permissions are held; it stores the device id first, then
     * message 1 starts the login check on the main thread.
     */
    public void onPermissionGranted() {
        Log.d("PermissionCheck:", "已获得读写权限");
        checkDeviceId();

        dataHandler.sendEmptyMessage(1);
    }

    /**
     * Proceeds at once, so the system permission dialog opens without any explanation shown first.
     */
    void showRationale(final PermissionRequest request) {
        request.proceed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The dispatcher calls onPermissionGranted only when every requested permission was
        // granted.
        WelcomeActivityPermissionsDispatcher.handlePermissionResult(this, requestCode, grantResults);
    }
}
