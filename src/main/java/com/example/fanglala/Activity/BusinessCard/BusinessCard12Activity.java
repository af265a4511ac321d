/*
 * Renders the logged-in agent's business card and shares a snapshot of it to a WeChat chat or to
 * Moments. After the views are bound, loadData posts two asynchronous form requests with the saved
 * token, one for the profile and one for the QR code link. Their callbacks run off the main thread
 * and only forward Messages to messageHandler, which shows errors as toasts (what 0), fills the
 * card text and avatar (1) and loads the QR image (2). Sharing turns contentScroll into a JPEG of
 * about 200 KB or less plus a 120 by 120 thumbnail and hands both to the WeChat SDK.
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

public class BusinessCard12Activity extends AppCompatActivity {
    //定义控件变量
    private Button backButton;
    private Button wechatSessionButton;
    private Button momentsButton;
    /**
     * Its whole content is the source of the shared picture, so layout changes inside it change
     * what gets shared.
     */
    private ScrollView contentScroll;
    private TextView manifestoText;
    private TextView nameText;
    private TextView zoneText;
    /**
     * Shown only when the zone string splits into exactly two parts at commas.
     */
    private TextView secondZoneText;
    private TextView labelsText;
    private TextView addressText;
    private ImageView qrCodeImage;
    /**
     * A plain ImageView, so the avatar keeps whatever shape the layout and image give it.
     */
    private ImageView avatarImage;

    //创建消息处理器
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message message){
            // Created as a field during activity construction, this Handler is bound to the main
            // looper, so view updates here are on the UI thread.
            int messageWhat = message.what;
            String token = SharedPreferencesUtils.getParam(BusinessCard12Activity.this, "token", "").toString();

            // what values outside 0, 1 and 2 fall through with no effect.
            switch (messageWhat){
                case 0:
                    Toast.makeText(BusinessCard12Activity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text clears the saved token to an empty string; other
                    // error texts leave it alone.
                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard12Activity.this, "token", "");
                    }
                    break;
                case 1 :
                    // Skips the update once the activity is finishing or destroyed, so late
                    // replies neither touch released views nor start Glide on a dead activity; the
                    // API 17 check is needed because isDestroyed does not exist earlier.
                    if (BusinessCard12Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard12Activity.this.isDestroyed())) break;
                    try {
                        // Each data.get throws on a missing key, which stops filling at that field
                        // and leaves the fields after it unchanged.
                        JSONObject data = new JSONObject(message.obj.toString());
                        //设置宣言
                        manifestoText.setText(data.get("userPersonalManifesto").toString());
                        //设置名字
                        nameText.setText(data.get("agentName").toString());
                        //设置标签
                        String zoneNameText = data.get("zoneName").toString();
                        // Example: "East,West" sets "East" on zoneText and shows "West" below it;
                        // a single zone leaves the second view as it was, and three or more zones
                        // show only the first.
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
                        // Placeholder while loading, error image on failure; with disk caching
                        // off, the avatar is not reused from disk, so an updated picture under an
                        // unchanged URL still shows.
                        Glide.with(BusinessCard12Activity.this).load(data.get("avatar").toString()).apply(requestoptions).into(avatarImage);
                    } catch (JSONException e) {
                        // Parsing errors are only printed; the user sees a partly filled card with
                        // no message.
                        e.printStackTrace();
                    }
                    break;
                case 2 :
                    // The QR reply may land after the user has left too, so it is guarded the same
                    // way.
                    if (BusinessCard12Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard12Activity.this.isDestroyed())) break;
                    try {
                        JSONObject data = new JSONObject(message.obj.toString());
                        RequestOptions requestoptions = new RequestOptions()
                                .placeholder(R.mipmap.loadimg)
                                .error(R.mipmap.loaderror)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // The QR image and the profile load independently; either may finish first
                        // without affecting the other.
                        Glide.with(BusinessCard12Activity.this).load(data.get("qrCodeUrl").toString()).apply(requestoptions).into(qrCodeImage);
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
        setContentView(R.layout.activity_business_card12);

        //状态栏透明，布局延伸到状态栏下
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later the content is laid out behind a transparent status bar; the
            // stable flag keeps the layout fixed when system bars change.
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(0x00000000);
        }
        // Hidden because the screen provides its own back button in the layout.
        getSupportActionBar().hide();
        // Views are bound before loadData and setListeners, since replies and click handlers both
        // dereference these fields.
        this.initViews();
        this.loadData();
        this.setListeners();

    }

    //初始化控件
    private void initViews(){
        backButton = findViewById(R.id.business_card_12_back);
        wechatSessionButton = findViewById(R.id.share_business_card_12_to_wechat);
        momentsButton = findViewById(R.id.share_business_card_12_to_moments);
        contentScroll = findViewById(R.id.card12_scroll);
        manifestoText = findViewById(R.id.card_12_manifesto);
        nameText = findViewById(R.id.card_12_target_name);
        zoneText = findViewById(R.id.card_12_target_zone);
        secondZoneText = findViewById(R.id.card_12_target_zone_second);
        labelsText = findViewById(R.id.card_12_target_labels);
        addressText = findViewById(R.id.card_12_company_url);
        qrCodeImage = findViewById(R.id.img_qrcode_card_12);
        avatarImage = findViewById(R.id.img_avatar_card_12);
    }

    //加载指定信息
    private void loadData(){
        //拿到我的信息
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is fetched when the runnable runs; with no saved token the empty
                // default is posted.
                String token = SharedPreferencesUtils.getParam(BusinessCard12Activity.this, "token", "").toString();
                // Each request builds its own client; only the connect timeout of 3 seconds is
                // set.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                FormBody requestBody = new FormBody.Builder().add("action", "doGetAgentInfoForBusinessCard").add("token", token).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();

                // Callbacks arrive on an OkHttp background thread, which is why results go through
                // messageHandler instead of straight to the views.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //发送错误信息
                        Message msg = Message.obtain();
                        // Timeouts and other connection failures all show this one text; when both
                        // requests fail the toast appears twice.
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        // Responses with a non-2xx status are ignored without telling the user.
                        if(response.isSuccessful()){
                            try {
                                //读取返回信息
                                String na = response.body().string();
                                JSONObject jsonObject = new JSONObject(na);
                                // Results other than "OK" and "NK" are silently ignored.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    //发送通知信息
                                    Message msg = Message.obtain();
                                    // The data object is passed as a JSON string and parsed again
                                    // on the UI thread.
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
                                // Invalid JSON or a missing result, data or errorMsg key only
                                // reaches the log.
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
                String token = SharedPreferencesUtils.getParam(BusinessCard12Activity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                // Identical steps to the profile request except for the action, with success
                // mapped to what 2.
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
                // Only closes the screen; outstanding requests still complete and their card
                // updates are dropped by the finishing guard.
                finish();
            }
        });

        // Session and Moments sharing differ only in the scene set on the request.
        wechatSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //分享到微信好友会话
                String appId = "YOUR_WECHAT_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard12Activity.this, appId);

                // Captured when tapped, so any field whose reply has not arrived is shared in its
                // current state.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(contentScroll);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Starts at full JPEG quality. Example: 260 KB at 100 leads to a retry at 90; if
                // that is 190 KB the loop stops, and at quality 0 it stops regardless of size.
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // Lowers JPEG quality in steps of 10 until the size is 200 KB or less, using whole
                // KB, so 200.9 KB passes, or quality reaches 0. WeChat is sent these bytes.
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
                // The scaled copy must exist before the source is recycled, because recycled
                // pixels cannot be read; 120 by 120 ignores the card's aspect ratio.
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumb, true);

                // A timestamp string identifies this request so WeChat's response can be matched
                // to it.
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                //发送到好友
                req.scene = SendMessageToWX.Req.WXSceneSession;
                // sendReq's boolean result is not checked, so a failed hand-off is silent.
                api.sendReq(req);
            }
        });

        // Repeats the capture, compression and thumbnail steps of the chat share, ending with the
        // timeline scene.
        momentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //分享到朋友圈
                String appId = "YOUR_WECHAT_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard12Activity.this, appId);
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(contentScroll);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // Quality drops by 10 per pass until the size is at most 200 whole KB or quality
                // reaches 0.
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
                // Recycled after the thumbnail is made, as the scaled copy needs the source
                // pixels.
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumb, true);

                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                //发送到朋友圈
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                // The timeline scene sends the image to Moments; the return value is again
                // ignored.
                api.sendReq(req);
            }
        });
    }
}
