/*
 * Displays an agent's business card using this activity's own layout. onCreate fires two
 * asynchronous POSTs with the stored token, one for profile fields and one for a QR-code URL. The
 * OkHttp callbacks, running on a worker thread, send a Message to messageHandler: what 0 for toast
 * text, 1 for the profile JSON, 2 for the QR JSON. The handler applies each Message on the main
 * thread unless the activity is finishing or destroyed. initViews has to come before loadData and
 * setClickListeners, since both depend on the view fields. Two buttons turn the scroll view into a
 * JPEG of roughly 200 KB or less and share it through the WeChat SDK to a chat or to the timeline.
 */
package com.example.fanglala.Activity.BusinessCard;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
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

public class BusinessCard9Activity extends AppCompatActivity {
    /**
     * Filled by initViews. Later code uses them unchecked, so the order in onCreate matters.
     */
    private Button backButton,shareFriendButton,shareTimelineButton;
    private TextView manifestoText,agentNameText,zoneText,secondZoneText,addressText,labelsText;
    /**
     * avatarImage is a plain ImageView here, and Glide loads into it directly.
     */
    private ImageView qrCodeImage,avatarImage;
    /**
     * Its rendered content is the image both share buttons send.
     */
    private ScrollView cardScrollView;


    //消息处理
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // Built during construction on the main thread, so this Handler uses the main Looper. View
        // work from the network callbacks is funnelled through here because those callbacks run on
        // another thread.
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(BusinessCard9Activity.this, "token", "").toString();
            // 0 means a string to toast, 1 the profile data object, 2 the QR data object. Other
            // values are ignored.
            switch (msg.what) {
                case 0://返回信息类
                    Toast.makeText(BusinessCard9Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The stored token is cleared only when the server sends this exact text. Any
                    // other error is just shown.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(BusinessCard9Activity.this, "token", "");
                    }
                    break;
                case 1://个人信息
                    // isDestroyed exists from API 17, so older devices check isFinishing alone.
                    // Either state skips the update, so no view is set and Glide is not started
                    // for an activity being torn down.
                    if (BusinessCard9Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard9Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        manifestoText.setText(jsonObject.get("userPersonalManifesto").toString());
                        agentNameText.setText(jsonObject.get("agentName").toString());
                        // A single zone fills zoneText only. Two comma-separated zones also show
                        // secondZoneText; for example "East,West" puts "West" there. Three or more
                        // leave secondZoneText as it was.
                        String[] zoneNames = jsonObject.get("zoneName").toString().split(",");
                        zoneText.setText(zoneNames[0]);
                        if (zoneNames.length == 2) {
                            secondZoneText.setVisibility(View.VISIBLE);
                            secondZoneText.setText(zoneNames[1]);
                        }
                        // The address is shown behind a fixed label prefix.
                        addressText.setText("公司地址："+jsonObject.get("address").toString());
                        labelsText.setText(jsonObject.get("agentLabels").toString());
                        //头像
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.person_ic_moren)
                                .error(R.mipmap.person_ic_buhuahead)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // Avatar loads bypass Glide's disk cache and are fetched again each time.
                        // Separate mipmaps cover loading and failure.
                        Glide.with(BusinessCard9Activity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(avatarImage);
                    } catch (JSONException e) {
                        // A missing field aborts the rest of the fill. Fields already set keep
                        // their values.
                        e.printStackTrace();
                    }
                    break;
                case 2://首页二维码
                    // Guarded like the profile branch, since it also starts a Glide load.
                    if (BusinessCard9Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard9Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.person_ic_moren)
                                .error(R.mipmap.person_ic_buhuahead)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // The QR image comes from qrCodeUrl, loaded with the same placeholder,
                        // error image and no disk caching.
                        Glide.with(BusinessCard9Activity.this)
                                .load(jsonObject.get("qrCodeUrl").toString())
                                .apply(options)
                                .into(qrCodeImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede initViews so findViewById can locate the views in this layout.
        setContentView(R.layout.activity_businesscard9);
        // The transparent status bar needs API 21. The layout flags let content extend beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        //隐藏ActionBar
        getSupportActionBar().hide();
        // View lookup comes first because loadData's callbacks and the click listeners use the
        // fields.
        initViews();
        //加载数据
        loadData();
        //点击事件
        setClickListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_bc9_back);
        shareFriendButton = findViewById(R.id.btn_bc9_sendtofriend);
        shareTimelineButton = findViewById(R.id.btn_bc9_sendtotimeline);
        cardScrollView = findViewById(R.id.sv_bc9_scrollview);
        manifestoText = findViewById(R.id.tv_bc9_manifesto);
        agentNameText = findViewById(R.id.tv_bc9_agent_name);
        zoneText = findViewById(R.id.tv_bc9_zone_name1);
        secondZoneText = findViewById(R.id.tv_bc9_zone_name2);
        labelsText = findViewById(R.id.tv_bc9_labels);
        addressText = findViewById(R.id.tv_bc9_address);
        qrCodeImage = findViewById(R.id.img_bc9_qrcode);
        avatarImage = findViewById(R.id.img_bc9_avatar);
    }

    //加载数据
    private void loadData() {
        // A zero delay still defers the Runnable until the main thread finishes its current work,
        // which includes the rest of onCreate.
        Handler loadingHandler = new Handler();
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A missing token is sent as an empty string. The server's reply then decides
                // whether an error is shown.
                String token = SharedPreferencesUtils.getParam(BusinessCard9Activity.this, "token", "").toString();
                // Each request builds its own client. Failing to connect within 3 seconds calls
                // onFailure, which posts the network toast.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentInfoForBusinessCard")
                        .add("token", token)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // Callbacks arrive on an OkHttp worker thread, never the main thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx replies are ignored. So are results that are neither "OK" nor
                        // "NK", and no message is posted for them.
                        if (response.isSuccessful()) {
                            try {
                                String request = response.body().string();
                                JSONObject jsonObject = new JSONObject(request);
                                // For "OK" the data object is passed on as JSON text under what 1.
                                // For "NK" the server's errorMsg goes under what 0.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String markers = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = markers;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // Unparseable bodies or a missing "result" end here, leaving the
                                // card unchanged.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);

        //二维码
        Handler qrcodeHandler = new Handler();
        // Runs alongside the profile request. Each fills its own views, so whichever response
        // arrives first is fine.
        qrcodeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard9Activity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentHomePageQrCode")
                        .add("token", token)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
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
                                String request = response.body().string();
                                JSONObject jsonObject = new JSONObject(request);
                                if (jsonObject.getString("result").equals("OK")) {
                                    String markers = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    // what 2 sends the payload to the QR branch.
                                    message.what = 2;
                                    message.obj = markers;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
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

    //点击事件
    private void setClickListeners() {
        //返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After finish, late responses are discarded by the handler's finishing and
                // destroyed checks.
                finish();
            }
        });

        //分享给朋友按钮
        shareFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new API instance is made on each click.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(BusinessCard9Activity.this, "YOUR_WECHAT_APP_ID");
                //获取视图截图
                Bitmap bmp = ConstUtils.getScrollViewBitmap(cardScrollView);
                //压缩图片
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // For example, a 300 KB JPEG at quality 100 is re-encoded at 90, then 80, until
                // length/1024 is no more than 200. The loop also ends when quality reaches 0,
                // after ten passes at most.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
                int options = 100;
                while (output.toByteArray().length / 1024 > 200 && options>0) {
                    // Clearing the stream keeps each pass from being appended to the previous one.
                    output.reset();
                    options -= 10;
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                }
                //构造待发送的信息
                WXImageObject imgObj = new WXImageObject(output.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                // The 120x120 thumbnail is taken before recycle, since a recycled bitmap cannot be
                // read. Its aspect ratio is not preserved.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                // The current time in milliseconds serves as the request's transaction string.
                String transaction = String.valueOf(System.currentTimeMillis());//transaction字段用于唯一标识一个请求
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // The session scene delivers the image to one chat.
                req.scene = SendMessageToWX.Req.WXSceneSession;//发送到好友
                wxapi.sendReq(req);
            }
        });
        //分享到朋友圈按钮
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWXAPI wxapi = WXAPIFactory.createWXAPI(BusinessCard9Activity.this, "YOUR_WECHAT_APP_ID");
                //获取视图截图
                Bitmap bmp = ConstUtils.getScrollViewBitmap(cardScrollView);
                //压缩图片
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Identical reduction: quality falls by 10 from 100 until the output is within 200
                // KB by integer division, or quality is 0.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
                int options = 100;
                while (output.toByteArray().length / 1024 > 200 && options>0) {
                    output.reset();
                    options -= 10;
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                }
                //构造待发送的信息
                WXImageObject imgObj = new WXImageObject(output.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                // Thumbnail first, then recycle, for the same reason as the friend button.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                String transaction = String.valueOf(System.currentTimeMillis());//transaction字段用于唯一标识一个请求
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneTimeline is the only difference from the friend button.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;//发送到朋友圈
                wxapi.sendReq(req);
            }
        });
    }

}
