/*
 * Displays an agent's business card built from two server replies and shares a snapshot of it to
 * WeChat. requestData queues two POST requests with the stored token, one asking for the agent's
 * profile and one for a QR code URL. Replies come back on OkHttp threads and are forwarded as
 * Messages to messageHandler, where what 0 carries an error text, 1 profile JSON and 2 QR JSON.
 * messageHandler writes into the views found by initViews, which onCreate binds first. The share
 * listeners render cardScrollView to a bitmap, reduce it to at most about 200 KB of JPEG and hand
 * it to the WeChat SDK.
 */
package com.example.fanglala.Activity.BusinessCard;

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

/**
 * All view fields are assigned once in initViews. The two reply handlers update separate views, so
 * reply order does not matter.
 */
public class BusinessCard14Activity extends AppCompatActivity {
    private Button backButton;
    private Button shareSessionButton;
    private Button shareTimelineButton;

    /**
     * The share listeners turn this view into the shared image through
     * ConstUtils.getScrollViewBitmap.
     */
    private ScrollView cardScrollView;
    private ImageView avatarImage;
    private TextView manifestoText;
    private TextView agentNameText;
    private TextView zoneText;
    /**
     * This view is shown only when zoneName has exactly two comma-separated parts; otherwise its
     * layout visibility stays as is.
     */
    private TextView zoneSecondText;
    private TextView addressText;
    private TextView labelsText;
    private ImageView qrCodeImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card14);
        //5.0以上修改状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar returns null when the theme has no support action bar, so this call
        // depends on one being present.
        getSupportActionBar().hide();
        initViews();
        // Runs after initViews so the handler always has bound views. Its runnables start only
        // after onCreate completes.
        requestData();
        setListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.businessCard14_backButton);
        shareSessionButton = findViewById(R.id.businessCard14_shareSessionButton);
        shareTimelineButton = findViewById(R.id.businessCard14_shareTimelineButton);
        cardScrollView = findViewById(R.id.businessCard14_cardScrollView);
        manifestoText = findViewById(R.id.businessCard14_manifestoText);
        agentNameText = findViewById(R.id.businessCard14_agentNameText);
        zoneText = findViewById(R.id.businessCard14_zoneText);
        zoneSecondText = findViewById(R.id.businessCard14_zoneSecondText);
        labelsText = findViewById(R.id.businessCard14_labelsText);
        addressText = findViewById(R.id.businessCard14_addressText);
        qrCodeImage = findViewById(R.id.businessCard14_qrCodeImage);
        avatarImage = findViewById(R.id.businessCard14_avatarImage);
    }

    private void requestData() {
        // With delay 0 the runnable is queued on the main looper and runs after onCreate returns,
        // not inline.
        new Handler().postDelayed(new Runnable(){
            public void run(){
                // Falls back to an empty token when nothing is stored; the server decides how to
                // answer such a request.
                final String token = SharedPreferencesUtils.getParam(BusinessCard14Activity.this,"token","").toString();
                // Each request gets its own client with a 3-second connect timeout; exceeding it
                // leads to onFailure.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetAgentInfoForBusinessCard")
                        .add("token",token)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // Callbacks run on OkHttp worker threads, so results are posted to messageHandler
                // rather than applied to views here.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any IO failure becomes what 0 with a fixed network-error text shown as a
                        // toast.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Unsuccessful HTTP statuses are dropped silently: no Message, no toast.
                        if (response.isSuccessful()){
                            String responseData = null;
                            try {
                                responseData = response.body().string();
                                JSONObject json = new JSONObject(responseData);
                                // Only OK and NK are handled. Other result values post nothing,
                                // and a missing key raises JSONException, which is only printed.
                                if (json.getString("result").equals("OK")){
                                    // The data object is sent on as a string and parsed again in
                                    // case 1 on the main thread.
                                    final String data = json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                }else if (json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    // The server's errorMsg travels unchanged because case 0
                                    // matches it against the token message.
                                    msg.obj = json.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
                                }
                            }catch (JSONException e){
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);

        // An independent QR request whose success code 2 lets the handler tell its reply apart
        // from the profile reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String token = SharedPreferencesUtils.getParam(BusinessCard14Activity.this,"token","").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetAgentHomePageQrCode")
                        .add("token",token)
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
                        if (response.isSuccessful()){
                            String responseData = null;
                            try {
                                responseData = response.body().string();
                                JSONObject json = new JSONObject(responseData);
                                // Identical to the profile callback except that OK posts what 2.
                                if (json.getString("result").equals("OK")){
                                    final String data = json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                }else if (json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
                                }
                            }catch (JSONException e){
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
     * Built during construction of the activity on the main thread, so this no-argument Handler
     * delivers messages on the UI thread.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final String token = SharedPreferencesUtils.getParam(BusinessCard14Activity.this, "token", "").toString();
            // Dispatch: 0 shows a toast, 1 fills the profile, 2 loads the QR image; other codes do
            // nothing.
            switch (msg.what) {
                case 0:
                    Toast.makeText(BusinessCard14Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the text equals the server's invalid-or-expired-token message exactly,
                    // the saved token is reset to empty.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        // 清空token
                        SharedPreferencesUtils.setParam(BusinessCard14Activity.this,"token","");
                    }
                    break;
                case 1:
                    // Skips updates once the activity is finishing or destroyed. isDestroyed is
                    // guarded by API 17, and Glide.with would reject a destroyed activity.
                    if (BusinessCard14Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard14Activity.this.isDestroyed())) break;
                    try {
                        // A missing key makes json.get throw JSONException, abandoning the setters
                        // after it, including the avatar load.
                        final JSONObject json = new JSONObject(msg.obj.toString());
                        manifestoText.setText(json.get("userPersonalManifesto").toString());
                        agentNameText.setText(json.get("agentName").toString());
                        String zoneData = json.get("zoneName").toString();
                        // Example: "A,B" gives two parts and both zone views are filled; "A" gives
                        // one part; "A,B,C" gives three, so only A is shown; an empty zoneName
                        // gives one empty part.
                        String[] zoneSplitArray = zoneData.split(",");
                        zoneText.setText(zoneSplitArray[0]);
                        if (zoneSplitArray.length == 2) {
                            // 两个板块
                            zoneSecondText.setVisibility(View.VISIBLE);
                            zoneSecondText.setText(zoneSplitArray[1]);
                        }
                        addressText.setText("公司地址：" + json.get("address").toString());
                        labelsText.setText(json.get("agentLabels").toString());
                        // Loading image while fetching, error image on failure, no disk cache, so
                        // the avatar is fetched again on every visit.
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(BusinessCard14Activity.this)
                                .load(json.get("avatar").toString())
                                .apply(requestOptions)
                                .into(avatarImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Same lifecycle guard as case 1 before handing the QR URL to Glide.
                    if (BusinessCard14Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard14Activity.this.isDestroyed())) break;
                    try {
                        final JSONObject json = new JSONObject(msg.obj.toString());
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(BusinessCard14Activity.this)
                                .load(json.get("qrCodeUrl").toString())
                                .apply(requestOptions)
                                .into(qrCodeImage);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
            }
        }
    };
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The capture reflects whatever is on screen when tapped, including placeholders if the
        // replies have not arrived yet.
        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //初始化 api
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard14Activity.this,"WX_APP_ID_PLACEHOLDER");
                // 截取名片视图
                Bitmap shareImage = ConstUtils.getScrollViewBitmap(cardScrollView);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                //设置压缩100%
                shareImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Quality drops from 100 in steps of 10 while the whole-KB size is over 200. For
                // example, 350 KB at 100 and 240 KB at 90 go on, and 170 KB at 80 ends the loop.
                // The loop also stops after quality 0, so there are at most ten re-encodes.
                int options = 100;
                //如果大小大于200kb进行压缩
                while (baos.toByteArray().length / 1024 > 200 && options>0) {
                    //清空baos
                    baos.reset();
                    //每次压缩少10%
                    options -= 10;
                    //重新压缩到baos
                    shareImage.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }

                // The last encoding is used even if quality 0 still leaves it above 200 KB.
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                //初始化 WXMediaMessage  填入图片的WXImageObject对象
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;


                // Scales the full capture to a 120x120 thumbnail regardless of aspect ratio. This
                // has to happen before recycle releases the capture's pixels.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(shareImage, 120, 120, true);
                shareImage.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);  //设置缩略图
                //初始化 SendMessageToWX.Req
                //transaction是用于唯一标识一个请求，最好使用分享的时间毫秒值
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneSession targets a WeChat chat.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                //调用api接口，发送数据到微信
                api.sendReq(req);
            }
        });

        // Same pipeline as the chat share, but posting the image to WeChat Moments.
        shareTimelineButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //初始化 api
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard14Activity.this,"WX_APP_ID_PLACEHOLDER");
                // 截取名片视图
                Bitmap shareImage = ConstUtils.getScrollViewBitmap(cardScrollView);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                //设置压缩100%
                shareImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                int options = 100;
                //如果大小大于200kb进行压缩
                while (baos.toByteArray().length / 1024 > 200 && options>0) {
                    //清空baos
                    baos.reset();
                    //每次压缩少10%
                    options -= 10;
                    //重新压缩到baos
                    shareImage.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                //初始化 WXMediaMessage  填入图片的WXImageObject对象
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                Bitmap thumbBmp = Bitmap.createScaledBitmap(shareImage, 120, 120, true);
                shareImage.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);  //设置缩略图
                //初始化 SendMessageToWX.Req
                //transaction是用于唯一标识一个请求，最好使用分享的时间毫秒值
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneTimeline is the only setting that differs from the chat share listener.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                //调用api接口，发送数据到微信
                api.sendReq(req);
            }
        });
    }

}
