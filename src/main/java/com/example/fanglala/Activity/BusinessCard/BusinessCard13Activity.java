/*
 * Shows an agent's business card screen: it fetches the agent's profile and a QR code image from
 * the server, then lets the user share a snapshot of the card to WeChat. requestData sends two
 * OkHttp POST calls to ConstUtils.apiUrl, each carrying the stored token. Their callbacks run off
 * the main thread, so they pass results to messageHandler as Messages: what 0 for an error text, 1
 * for profile JSON and 2 for QR JSON. messageHandler fills the views that initViews looked up, so
 * initViews must run before any reply can arrive. Each share button captures cardScrollView as a
 * bitmap, shrinks it to JPEG and sends it through the WeChat SDK, either to a chat or to Moments.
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

/**
 * View references are bound once in initViews and never reassigned. The profile and QR replies
 * touch different views, so they may land in either order.
 */
public class BusinessCard13Activity extends AppCompatActivity {
    private Button backButton;
    private Button shareSessionButton;
    private Button shareTimelineButton;

    /**
     * Both share listeners capture this view through ConstUtils.getScrollViewBitmap to build the
     * image sent to WeChat.
     */
    private ScrollView cardScrollView;
    private CircleImageView avatarImage;
    private TextView manifestoText;
    private TextView agentNameText;
    private TextView zoneText;
    /**
     * This view is made visible only when zoneName splits into exactly two parts. Otherwise it
     * keeps whatever visibility the layout gives it.
     */
    private TextView zoneSecondText;
    private TextView addressText;
    private TextView labelsText;
    private ImageView qrCodeImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card13);
        //5.0以上修改状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Relies on the theme supplying a support action bar, because getSupportActionBar returns
        // null when there is none.
        getSupportActionBar().hide();
        // Views are bound before requestData so the handler always has targets. The request
        // runnables are only posted here and run after onCreate returns.
        initViews();
        requestData();
        setListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.businessCard13_backButton);
        shareSessionButton = findViewById(R.id.businessCard13_shareSessionButton);
        shareTimelineButton = findViewById(R.id.businessCard13_shareTimelineButton);
        cardScrollView = findViewById(R.id.businessCard13_cardScrollView);
        manifestoText = findViewById(R.id.businessCard13_manifestoText);
        agentNameText = findViewById(R.id.businessCard13_agentNameText);
        zoneText = findViewById(R.id.businessCard13_zoneText);
        zoneSecondText = findViewById(R.id.businessCard13_zoneSecondText);
        labelsText = findViewById(R.id.businessCard13_labelsText);
        addressText = findViewById(R.id.businessCard13_addressText);
        qrCodeImage = findViewById(R.id.businessCard13_qrCodeImage);
        avatarImage = findViewById(R.id.businessCard13_avatarImage);
    }

    private void requestData() {
        // A zero delay still defers the runnable to a later turn of the main loop. The network
        // call therefore starts only after onCreate, including setListeners, has finished.
        new Handler().postDelayed(new Runnable(){
            public void run(){
                // The token defaults to an empty string when none is stored. The request is still
                // sent, and any NK reply from the server ends up as a toast.
                final String token = SharedPreferencesUtils.getParam(BusinessCard13Activity.this,"token","").toString();
                // A new client is built for each request, with a 3-second connect timeout. A
                // timeout is reported through onFailure like any other transport error.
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
                // enqueue runs the call on OkHttp background threads. The callbacks therefore
                // never touch views directly; they post Messages to messageHandler, which runs on
                // the main thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Every transport failure maps to what 0 with a fixed network-error text,
                        // which case 0 shows as a toast.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx replies post nothing, so the card stays unfilled and no toast
                        // appears.
                        if (response.isSuccessful()){
                            String responseData = null;
                            try {
                                responseData = response.body().string();
                                JSONObject json = new JSONObject(responseData);
                                // Only result values OK and NK are handled. Any other value, or a
                                // missing result key (JSONException), leaves the screen unchanged
                                // apart from the printed stack trace.
                                if (json.getString("result").equals("OK")){
                                    // data is forwarded as JSON text and parsed again on the main
                                    // thread in case 1.
                                    final String data = json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                }else if (json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    // errorMsg is passed through verbatim, because case 0 compares
                                    // it with the server's token message to decide whether to
                                    // clear the stored token.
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

        // A second, independent request fetches the QR code. Its success reply uses what 2 and may
        // arrive before or after the profile reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String token = SharedPreferencesUtils.getParam(BusinessCard13Activity.this,"token","").toString();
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
                                // This mirrors the profile callback, except the success code is 2
                                // so the handler loads the QR image instead of the text fields.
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
     * The Handler is created as a field while the activity is constructed on the main thread. The
     * no-argument constructor binds it to that thread's looper, so handleMessage runs where views
     * may be changed.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final String token = SharedPreferencesUtils.getParam(BusinessCard13Activity.this, "token", "").toString();
            // Codes: 0 shows an error toast, 1 fills the profile views, 2 loads the QR image. Any
            // other code is ignored.
            switch (msg.what) {
                case 0:
                    Toast.makeText(BusinessCard13Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The error text must match the server's invalid-or-expired-token message
                    // exactly. On a match the stored token is emptied, so later requests send an
                    // empty token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        // 清空token
                        SharedPreferencesUtils.setParam(BusinessCard13Activity.this,"token","");
                    }
                    break;
                case 1:
                    // A reply may arrive after the user has left the screen. isDestroyed exists
                    // only from API 17, hence the version check, and Glide.with rejects a
                    // destroyed activity, so both cases skip the update.
                    if (BusinessCard13Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard13Activity.this.isDestroyed())) break;
                    try {
                        final JSONObject json = new JSONObject(msg.obj.toString());
                        // json.get throws JSONException on a missing key. That skips every later
                        // setter in this case, including the avatar load.
                        manifestoText.setText(json.get("userPersonalManifesto").toString());
                        agentNameText.setText(json.get("agentName").toString());
                        String zoneData = json.get("zoneName").toString();
                        // zoneName is comma-separated. "A,B" fills both zone views, "A" fills only
                        // zoneText, and "A,B,C" shows only A because the check needs exactly two
                        // parts. An empty string splits into one empty element, leaving zoneText
                        // blank.
                        String[] zoneSplitArray = zoneData.split(",");
                        zoneText.setText(zoneSplitArray[0]);
                        if (zoneSplitArray.length == 2) {
                            // 两个板块
                            zoneSecondText.setVisibility(View.VISIBLE);
                            zoneSecondText.setText(zoneSplitArray[1]);
                        }
                        addressText.setText("公司地址：" + json.get("address").toString());
                        labelsText.setText(json.get("agentLabels").toString());
                        // Shows a loading image while fetching and an error image on failure. With
                        // no disk cache, every visit downloads the avatar again.
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(BusinessCard13Activity.this)
                                .load(json.get("avatar").toString())
                                .apply(requestOptions)
                                .into(avatarImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Uses the same lifecycle guard as case 1, so Glide never loads into a
                    // finishing or destroyed activity.
                    if (BusinessCard13Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard13Activity.this.isDestroyed())) break;
                    try {
                        final JSONObject json = new JSONObject(msg.obj.toString());
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(BusinessCard13Activity.this)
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

        // The payload is built from the card as currently rendered. A tap before the replies
        // arrive shares empty fields or placeholders.
        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //初始化 api
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard13Activity.this,"WX_APP_ID_PLACEHOLDER");
                // 截取名片视图
                Bitmap shareImage = ConstUtils.getScrollViewBitmap(cardScrollView);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                //设置压缩100%
                shareImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Starting at quality 100, the JPEG is re-encoded in steps of 10 until its size in
                // whole KB is at most 200 or quality reaches 0. For example, 480 KB at 100 and 310
                // KB at 90 go on, and 190 KB at 80 stops. Integer division lets up to 200.99 KB
                // pass, and there are at most ten re-encodes.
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

                // The last encoding becomes the shared image. When quality has reached 0 it may
                // still be above 200 KB.
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                //初始化 WXMediaMessage  填入图片的WXImageObject对象
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;


                // The 120x120 thumbnail is scaled from the full capture without keeping its aspect
                // ratio. It must be made before recycle frees the capture's pixels, which is why
                // recycle comes only after this line.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(shareImage, 120, 120, true);
                shareImage.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);  //设置缩略图
                //初始化 SendMessageToWX.Req
                //transaction是用于唯一标识一个请求，最好使用分享的时间毫秒值
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneSession sends the image to a WeChat chat that the user picks.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                //调用api接口，发送数据到微信
                api.sendReq(req);
            }
        });

        // Same capture, compression and thumbnail pipeline as the chat share, but aimed at WeChat
        // Moments.
        shareTimelineButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //初始化 api
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard13Activity.this,"WX_APP_ID_PLACEHOLDER");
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
                // WXSceneTimeline posts to Moments; this scene is the only difference from the
                // chat share listener.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                //调用api接口，发送数据到微信
                api.sendReq(req);
            }
        });
    }
}
