/*
 * Shows the logged-in agent's business card and lets the user share it as an image to WeChat.
 * onCreate sets up the views, then loadData starts two asynchronous POSTs to ConstUtils.apiUrl,
 * each carrying the stored token: one fetches the profile, the other a QR code URL. OkHttp calls
 * back on a worker thread, so each outcome is wrapped in a Message for messageHandler, which
 * updates views on the main thread: what 0 shows an error toast, 1 fills the profile and 2 loads
 * the QR image. The two share buttons snapshot contentScroll, compress it to about 200 KB of JPEG
 * and send it with a 120 by 120 thumbnail.
 */
package com.example.fanglala.Activity.BusinessCard;

import android.graphics.Bitmap;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCard11Activity extends AppCompatActivity {

    //定义控件变量
    private Button backButton;
    private Button wechatSessionButton;
    private Button momentsButton;
    /**
     * The card inside this scroll view is what both share buttons turn into a bitmap, so anything
     * placed in it appears in the shared image.
     */
    private ScrollView contentScroll;
    private TextView manifestoText;
    private TextView nameText;
    private TextView zoneText;
    /**
     * Made visible only when zoneName splits into exactly two comma-separated parts; otherwise it
     * keeps whatever state the layout gives it.
     */
    private TextView secondZoneText;
    private TextView labelsText;
    private TextView addressText;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;

    //创建消息处理器
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message message){
            // The Handler is built while the activity is constructed on the main thread, so this
            // runs on the main thread and is the one place network results reach the views.
            int messageWhat = message.what;
            String token = SharedPreferencesUtils.getParam(BusinessCard11Activity.this, "token", "").toString();

            // Any what value other than 0, 1 or 2 is ignored.
            switch (messageWhat){
                case 0:
                    // obj is either the fixed network-failure text or the server's errorMsg
                    // string.
                    Toast.makeText(BusinessCard11Activity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the server text is exactly this re-login message, the saved token is
                    // reset to an empty string, so later requests read and send an empty token.
                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard11Activity.this, "token", "");
                    }
                    break;
                case 1 :
                    // A reply can arrive after the user has left the screen; breaking out then
                    // avoids writing to dead views and calling Glide.with on a destroyed activity,
                    // which Glide does not allow. isDestroyed exists only from API 17, hence the
                    // version check.
                    if (BusinessCard11Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard11Activity.this.isDestroyed())) break;
                    try {
                        // data.get throws JSONException for a missing key, so fields are filled in
                        // order and filling stops at the first absent one; fields set before it
                        // keep their new text.
                        JSONObject data = new JSONObject(message.obj.toString());
                        //设置宣言
                        manifestoText.setText(data.get("userPersonalManifesto").toString());
                        //设置名字
                        nameText.setText(data.get("agentName").toString());
                        //设置标签
                        String zoneNameText = data.get("zoneName").toString();
                        // Example: "A,B" puts "A" in zoneText and shows "B" in the second view;
                        // "A" fills only the first; "A,B,C" also fills only the first and leaves
                        // the second view untouched.
                        String[] zoneNameTextArr = zoneNameText.split(",");
                        zoneText.setText(zoneNameTextArr[0]);
                        if(zoneNameTextArr.length == 2){
                            secondZoneText.setVisibility(View.VISIBLE);
                            secondZoneText.setText(zoneNameTextArr[1]);
                        }
                        //设置公司地址
                        addressText.setText("公司地址："+data.get("address").toString());
                        //设置标签
                        labelsText.setText(data.get("agentLabels").toString());
                        //设置头像
                        RequestOptions requestoptions = new RequestOptions()
                                .placeholder(R.mipmap.loadimg)
                                .error(R.mipmap.loaderror)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // The loading image shows until the fetch ends and the error image
                        // replaces it on failure; DiskCacheStrategy.NONE keeps the avatar off
                        // disk, so a new picture at the same URL is not served from disk cache.
                        Glide.with(BusinessCard11Activity.this).load(data.get("avatar").toString()).apply(requestoptions).into(avatarImage);
                    } catch (JSONException e) {
                        // A malformed payload is only logged; the card stays partly filled and no
                        // toast appears.
                        e.printStackTrace();
                    }
                    break;
                case 2 :
                    // The QR request finishes on its own schedule, so it needs the same finishing
                    // and destroyed guard as the profile reply.
                    if (BusinessCard11Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard11Activity.this.isDestroyed())) break;
                    try {
                        JSONObject data = new JSONObject(message.obj.toString());
                        RequestOptions requestoptions = new RequestOptions()
                                .placeholder(R.mipmap.loadimg)
                                .error(R.mipmap.loaderror)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // Replies 1 and 2 arrive in whichever order the two requests finish; they
                        // touch different views, so neither depends on the other.
                        Glide.with(BusinessCard11Activity.this).load(data.get("qrCodeUrl").toString()).apply(requestoptions).into(qrCodeImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    //启动Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card11);

        //状态栏透明，布局延伸到状态栏下
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the layout is drawn under a status bar made fully transparent;
            // LAYOUT_STABLE keeps the layout from shifting as system bars show or hide.
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(0x00000000);
        }
        getSupportActionBar().hide();
        // initViews must come first because loadData's replies and setListeners both use the view
        // fields it fills.
        this.initViews();
        this.loadData();
        this.setListeners();
    }

    //初始化控件
    private void initViews(){
        backButton = findViewById(R.id.business_card_11_back);
        wechatSessionButton = findViewById(R.id.share_business_card_11_to_wechat);
        momentsButton = findViewById(R.id.share_business_card_11_to_moments);
        contentScroll = findViewById(R.id.card11_scroll);
        manifestoText = findViewById(R.id.card_11_manifesto);
        nameText = findViewById(R.id.card_11_target_name);
        zoneText = findViewById(R.id.card_11_target_zone);
        secondZoneText = findViewById(R.id.card_11_target_zone_second);
        labelsText = findViewById(R.id.card_11_target_labels);
        addressText = findViewById(R.id.card_11_company_url);
        qrCodeImage = findViewById(R.id.img_qrcode_card_11);
        avatarImage = findViewById(R.id.card_11_avatar);
    }

    //加载指定信息
    private void loadData(){
        //拿到我的信息
        new Handler().postDelayed(new Runnable() {
            // Posted with zero delay from the main thread, so the request starts on a later pass
            // of the main loop after onCreate returns.
            @Override
            public void run() {
                // The token is read when the request is built; a missing token falls back to an
                // empty string and is sent as is.
                String token = SharedPreferencesUtils.getParam(BusinessCard11Activity.this, "token", "").toString();
                // A new client per request with a 3-second connect timeout; read and write
                // timeouts keep OkHttp's defaults.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                FormBody requestBody = new FormBody.Builder().add("action", "doGetAgentInfoForBusinessCard").add("token", token).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();

                // enqueue returns at once and the callbacks run on an OkHttp worker thread, so
                // they pass results to messageHandler instead of touching views.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //发送错误信息
                        Message msg = Message.obtain();
                        // Any connection failure, a timeout included, gives the same text; if both
                        // requests fail, two toasts are shown.
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        // A non-2xx response is dropped without any message to the user.
                        if(response.isSuccessful()){
                            try {
                                //读取返回信息
                                String na = response.body().string();
                                JSONObject jsonObject = new JSONObject(na);
                                // Only "OK" and "NK" are handled; any other result value also
                                // passes silently.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    //发送通知信息
                                    Message msg = Message.obtain();
                                    // The data object travels as JSON text and is parsed again on
                                    // the main thread in case 1.
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    //发送错误信息
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON, or lacks result, data or errorMsg, ends
                                // here and is only logged.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);

        //拿到二维码信息
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard11Activity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                // Same flow as the profile request with a different action; its success reply is
                // sent as what 2.
                FormBody requestBody = new FormBody.Builder().add("action", "doGetAgentHomePageQrCode").add("token", token).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //发送错误信息
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        if(response.isSuccessful()){
                            try {
                                //读取返回信息
                                String na = response.body().string();
                                JSONObject jsonObject = new JSONObject(na);
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    //发送通知信息
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    //发送错误信息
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

    //设置监听器
    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen only; requests still in flight complete, and their what 1 and
                // 2 replies are skipped by the finishing check.
                finish();
            }
        });

        // The two share buttons build the same message and differ only in the scene they send to.
        wechatSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //分享到微信好友会话
                String appId = "YOUR_WECHAT_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard11Activity.this, appId);

                // The snapshot is taken at tap time, so it shows whatever the card holds then,
                // including fields still waiting for a reply.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(contentScroll);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // options is the JPEG quality from 0 to 100. Example: 350 KB at 100 triggers a
                // retry at 90, then 80 and so on, until the output fits or quality reaches 0
                // whatever the size.
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // Steps JPEG quality down by 10 until the output is at most 200 KB, counted in
                // whole KB by integer division, so 200.9 KB passes, or quality reaches 0. The
                // image object below gets these bytes.
                while (baos.toByteArray().length / 1024 > 200 && options>0) {
                    baos.reset();
                    options -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }

                //初始化WXImageObject和WXMediaMessage对象
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                //初始化缩略图
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                // The thumbnail is made before recycle because a recycled bitmap can no longer be
                // read; forcing 120 by 120 squashes a tall card rather than cropping it.
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumb, true);

                // The millisecond timestamp labels the request so that WeChat's reply can be
                // matched to it.
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                //发送到好友
                req.scene = SendMessageToWX.Req.WXSceneSession;
                // The boolean sendReq returns is ignored, so a failed hand-off to WeChat gives no
                // feedback here.
                api.sendReq(req);
            }
        });

        // Capture, compression and thumbnail follow the session button step for step; only the
        // scene differs.
        momentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //分享到朋友圈
                String appId = "YOUR_WECHAT_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard11Activity.this, appId);
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(contentScroll);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // Same quality loop: from 100 down in steps of 10 until at most 200 whole KB or
                // quality 0.
                while (baos.toByteArray().length / 1024 > 200 && options>0){
                    baos.reset();
                    options -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }

                //初始化WXImageObject和WXMediaMessage对象
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                //初始化缩略图
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                // Recycled only once the thumbnail copy exists, for the same reason as in the
                // session share.
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumb, true);

                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                //发送到朋友圈
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                // Sent with the timeline scene so the image goes to Moments rather than a chat;
                // the return value is ignored here too.
                api.sendReq(req);
            }
        });
    }
}
