/*
 * Shows an agent's business card: on creation it sends two independent form POSTs to
 * ConstUtils.apiUrl, one for the agent profile and one for a home-page QR code, each carrying the
 * saved login token. OkHttp answers on a worker thread, so the callbacks wrap results in Messages
 * for messageHandler: what 0 is text to toast, 1 is profile JSON and 2 is QR JSON. The handler
 * fills the views on the UI thread. onCreate must run initViews before loadData and
 * setClickListeners, because both read the view fields. The two share buttons capture the card's
 * scroll view, shrink it as JPEG toward 200 KB and send it through the WeChat SDK, either to a
 * chat or to the timeline scene.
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

import de.hdodenhof.circleimageview.CircleImageView;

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

public class BusinessCard8Activity extends AppCompatActivity {
    /**
     * Assigned only in initViews. The handler and the click listeners use these fields without
     * null checks, so initViews has to run first.
     */
    private Button backButton,shareFriendButton,shareTimelineButton;
    private TextView manifestoText,agentNameText,zoneText,secondZoneText,addressText,labelsText;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;
    /**
     * The container whose content becomes the image that both share buttons send.
     */
    private ScrollView cardScrollView;

    //消息处理
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // The no-argument Handler is built while the activity is constructed on the main thread,
        // so it binds to the main Looper. handleMessage therefore runs where views may be touched,
        // which is why the OkHttp callbacks post here instead of updating views themselves.
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(BusinessCard8Activity.this, "token", "").toString();
            // msg.what selects the payload. 0 carries a string to show, 1 the profile "data"
            // object as JSON text, 2 the QR "data" object. Any other code is ignored.
            switch (msg.what) {
                case 0://返回信息类
                    Toast.makeText(BusinessCard8Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text clears the stored token, so later requests send
                    // an empty token. Any other message is only toasted.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(BusinessCard8Activity.this, "token", "");
                    }
                    break;
                case 1://个人信息
                    // A response can arrive after the user has left. Skipping the update then
                    // avoids setting views and starting a Glide load for an activity that is going
                    // away.
                    if (BusinessCard8Activity.this.isFinishing()) {
                        break;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        manifestoText.setText(jsonObject.get("userPersonalManifesto").toString());
                        agentNameText.setText(jsonObject.get("agentName").toString());
                        // zoneName is comma-separated. "A" fills only zoneText. "A,B" also makes
                        // secondZoneText visible with "B". Three or more parts leave
                        // secondZoneText untouched. An empty string still splits into one empty
                        // element.
                        String[] zoneNames = jsonObject.get("zoneName").toString().split(",");
                        zoneText.setText(zoneNames[0]);
                        if (zoneNames.length == 2) {
                            secondZoneText.setVisibility(View.VISIBLE);
                            secondZoneText.setText(zoneNames[1]);
                        }
                        addressText.setText("公司地址："+jsonObject.get("address").toString());
                        labelsText.setText(jsonObject.get("agentLabels").toString());
                        //头像
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.person_ic_moren)
                                .error(R.mipmap.person_ic_buhuahead)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // With DiskCacheStrategy.NONE the avatar is kept out of Glide's disk
                        // cache, so each opening fetches it again. One mipmap shows while it loads
                        // and another if the load fails.
                        Glide.with(BusinessCard8Activity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(avatarImage);
                    } catch (JSONException e) {
                        // A missing key stops the remaining fields. Views set before the failing
                        // key keep their new text, and the rest stay as laid out.
                        e.printStackTrace();
                    }
                    break;
                case 2://首页二维码
                    // Same guard as the profile branch, since this branch also starts a Glide load
                    // into the activity.
                    if (BusinessCard8Activity.this.isFinishing()) {
                        break;
                    }
                    try {
                        // Only qrCodeUrl is read from the QR payload.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.person_ic_moren)
                                .error(R.mipmap.person_ic_buhuahead)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(BusinessCard8Activity.this)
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
        // The layout has to be set before initViews, because findViewById searches it.
        setContentView(R.layout.activity_businesscard8);
        // setStatusBarColor exists from API 21, so older devices keep their normal status bar. The
        // two flags let the card draw underneath the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        //隐藏ActionBar
        getSupportActionBar().hide();
        initViews();
        //加载数据
        loadData();
        //点击事件
        setClickListeners();
    }

    //初始化视图
    private void initViews() {
        backButton = findViewById(R.id.btn_bc8_back);
        shareFriendButton = findViewById(R.id.btn_bc8_sendtofriend);
        shareTimelineButton = findViewById(R.id.btn_bc8_sendtotimeline);
        cardScrollView = findViewById(R.id.sv_bc8_scrollview);
        manifestoText = findViewById(R.id.tv_bc8_manifesto);
        agentNameText = findViewById(R.id.tv_bc8_agent_name);
        zoneText = findViewById(R.id.tv_bc8_zone_name1);
        secondZoneText = findViewById(R.id.tv_bc8_zone_name2);
        labelsText = findViewById(R.id.tv_bc8_labels);
        addressText = findViewById(R.id.tv_bc8_address);
        qrCodeImage = findViewById(R.id.img_bc8_qrcode);
        avatarImage = findViewById(R.id.img_bc8_avatar);
    }

    //加载数据
    private void loadData() {
        // Posting with delay 0 queues the Runnable behind the current main-thread work, so it runs
        // after onCreate returns. The request itself is asynchronous through enqueue.
        Handler loadingHandler = new Handler();
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is read when the Runnable runs. If none was saved, an empty string is
                // sent.
                String token = SharedPreferencesUtils.getParam(BusinessCard8Activity.this, "token", "").toString();
                // A fresh client per request with a 3-second connect timeout. A server not reached
                // in time ends in onFailure and the network toast.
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
                // enqueue runs the call off the main thread, so neither callback may touch views
                // directly.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Message.obtain takes a pooled Message instead of allocating one.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only 2xx responses are parsed. Other statuses, and results other than
                        // "OK" or "NK", post nothing, so the card stays unfilled without a toast.
                        if (response.isSuccessful()) {
                            try {
                                String request = response.body().string();
                                JSONObject jsonObject = new JSONObject(request);
                                // For example, {"result":"OK","data":{...}} sends data's JSON text
                                // with what 1. {"result":"NK","errorMsg":"..."} sends the error
                                // text with what 0 to be toasted.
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
                                // A body that is not JSON or lacks "result" stops here, and the
                                // screen gets no message.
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
        // This request is independent of the profile request and may finish first. Each response
        // updates different views, so their order does not matter.
        qrcodeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard8Activity.this, "token", "").toString();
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
                                    // what 2 routes the payload to the QR-image branch of the
                                    // handler.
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
                // After finish, any late response is dropped by the handler's isFinishing checks.
                finish();
            }
        });

        //分享给朋友按钮
        shareFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new API object is created on every click.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(BusinessCard8Activity.this, "YOUR_WECHAT_APP_ID");
                //获取视图截图
                Bitmap bmp = ConstUtils.getScrollViewBitmap(cardScrollView);
                //压缩图片
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Compression loop example: if quality 100 gives 350 KB, the bitmap is re-encoded
                // at 90, 80 and so on while the byte count divided by 1024 (rounded down) exceeds
                // 200. The loop stops once options reaches 0, so there are at most ten passes,
                // even if the result is still larger.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
                int options = 100;
                while (output.toByteArray().length / 1024 > 200 && options>0) {
                    // reset discards the previous pass's bytes; without it each encoding would be
                    // appended to the last.
                    output.reset();
                    options -= 10;
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                }
                //构造待发送的信息
                WXImageObject imgObj = new WXImageObject(output.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                // The thumbnail has to be scaled before recycle frees bmp. It is forced to 120x120
                // whatever the screenshot's aspect ratio.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                String transaction = String.valueOf(System.currentTimeMillis());//transaction字段用于唯一标识一个请求
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneSession sends the image to a single chat picked in WeChat.
                req.scene = SendMessageToWX.Req.WXSceneSession;//发送到好友
                wxapi.sendReq(req);
            }
        });
        //分享到朋友圈按钮
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWXAPI wxapi = WXAPIFactory.createWXAPI(BusinessCard8Activity.this, "YOUR_WECHAT_APP_ID");
                //获取视图截图
                Bitmap bmp = ConstUtils.getScrollViewBitmap(cardScrollView);
                //压缩图片
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Same size-reduction loop as the friend button: quality drops by 10 from 100
                // until the JPEG is at most 200 KB by integer division, or quality hits 0.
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
                // Scaled before recycle, because the recycled bitmap can no longer be read.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                String transaction = String.valueOf(System.currentTimeMillis());//transaction字段用于唯一标识一个请求
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // Only the scene differs from the friend button: WXSceneTimeline posts to the
                // timeline.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;//发送到朋友圈
                wxapi.sendReq(req);
            }
        });
    }

}
