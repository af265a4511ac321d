/*
 * Shows an agent's business card and lets the user share it to WeChat as an image. onCreate binds
 * the views, starts two independent POST requests to ConstUtils.apiUrl (agent info and QR code)
 * with the stored token, and wires the buttons; bindViews must run first because the other two use
 * its fields. OkHttp delivers each reply on a background thread, so the callbacks only pack it
 * into a Message for messageHandler, which runs on the main thread and fills the views: what 0
 * shows an error, 1 fills the profile and avatar, 2 loads the QR code. The share buttons render
 * the scroll view's content into a JPEG and send it through the WeChat SDK.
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

public class BusinessCard10Activity extends AppCompatActivity {
    private Button backButton;
    private Button shareFriendButton;
    private Button shareMomentsButton;
    private ScrollView cardScrollView;
    private TextView labelsText;
    private TextView addressText;
    private TextView signatureText;
    private TextView nameText;
    private TextView zoneText;
    private TextView secondZoneText;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;

    /**
     * Looks up every card view in activity_business_card10; it must run after setContentView in
     * onCreate, or findViewById returns null and later calls on these fields fail.
     */
    private void bindViews() {
        backButton = (Button) findViewById(R.id.businessCard10_button_back);
        shareFriendButton = (Button) findViewById(R.id.businessCard10_button_shareFriend);
        shareMomentsButton = (Button) findViewById(R.id.businessCard10_button_shareMoments);
        cardScrollView = (ScrollView) findViewById(R.id.businessCard10_scrollView);
        labelsText = (TextView) findViewById(R.id.businessCard10_agentLabels);
        addressText = (TextView) findViewById(R.id.businessCard10_address);
        signatureText = (TextView) findViewById(R.id.businessCard10_signature);
        qrCodeImage = (ImageView) findViewById(R.id.businessCard10_qrCode);
        nameText = (TextView) findViewById(R.id.businessCard10_agentName);
        avatarImage = (CircleImageView) findViewById(R.id.businessCard10_agentAvatar);
        zoneText = (TextView) findViewById(R.id.businessCard10_zoneName);
        secondZoneText = (TextView) findViewById(R.id.businessCard10_secondZoneName);
    }

    /**
     * Queues two requests that differ only in the action field and in the what code they report on
     * success (1 for agent info, 2 for the QR code). Each is posted with zero delay to a Handler
     * on the calling thread, so it runs after onCreate returns; the replies can arrive in either
     * order, and handleMessage treats them separately.
     */
    private void loadData() {
        Handler handler_agentInfo = new Handler();
        handler_agentInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is read when the runnable runs; if none is stored, an empty token is
                // sent.
                String token = SharedPreferencesUtils.getParam(BusinessCard10Activity.this, "token", "").toString();
                // A new client is built per request with a 3-second connect timeout; read and
                // write timeouts keep OkHttp's defaults.
                OkHttpClient httpClient = new OkHttpClient
                        .Builder().connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentInfoForBusinessCard")
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // enqueue runs the call on an OkHttp worker thread and returns at once, so the
                // callbacks below never touch views and instead hand results to messageHandler.
                httpClient.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Non-2xx replies are dropped without any message, so the views
                                // keep their layout defaults.
                                if (response.isSuccessful()) {
                                    try {
                                        String loginResult = response.body().string();
                                        JSONObject resultJson = new JSONObject(loginResult);
                                        // Only result OK or NK produces a message; any other value
                                        // is ignored, and a missing key throws JSONException,
                                        // which is only logged.
                                        if (resultJson.getString("result").equals("OK")) {
                                            // data is passed on as its JSON text, not parsed here;
                                            // case 1 of messageHandler parses it again on the main
                                            // thread. The variable holds that text, not a login
                                            // token.
                                            String token = resultJson.get("data").toString();
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            msg.obj = token;
                                            messageHandler.sendMessage(msg);
                                        }
                                        else if (resultJson.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            // NK replies carry errorMsg, which case 0 shows and
                                            // also compares against the token-expiry text.
                                            msg.obj = resultJson.getString("errorMsg");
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

        // Follows the same pattern as the agent-info request, but with action
        // doGetAgentHomePageQrCode and what 2 on success.
        Handler handler_qrCode = new Handler();
        handler_qrCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard10Activity.this, "token", "").toString();
                OkHttpClient httpClient = new OkHttpClient
                        .Builder().connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentHomePageQrCode")
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                httpClient.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String loginResult = response.body().string();
                                        JSONObject resultJson = new JSONObject(loginResult);
                                        if (resultJson.getString("result").equals("OK")) {
                                            // The data object is expected to hold qrCodeUrl, which
                                            // case 2 reads.
                                            String token = resultJson.get("data").toString();
                                            Message msg = Message.obtain();
                                            msg.what = 2;
                                            msg.obj = token;
                                            messageHandler.sendMessage(msg);
                                        }
                                        else if (resultJson.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = resultJson.getString("errorMsg");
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

    /**
     * Binds the three buttons; the two share handlers are identical except for the target scene.
     */
    private void setListeners() {
        /** 设置返回监听器 */
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a fresh IWXAPI and captures the card as it is currently laid
                // out, so the image contains whatever text and images have loaded by then.
                IWXAPI iwxapi = WXAPIFactory.createWXAPI(BusinessCard10Activity.this, "YOUR_WECHAT_APP_ID");
                Bitmap scrollBitmap = ConstUtils.getScrollViewBitmap(cardScrollView);  //截取名片图片
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                scrollBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                // Lowers JPEG quality 10 points at a time until the result is 200 KB or less,
                // measured with integer KB, so up to 204,799 bytes passes. Quality goes 100, 90, …
                // and stops at 0.
                while (baos.toByteArray().length / 1024 > 200 && options>0) { //循环判断如果压缩后图片是否大于200kb,大于继续压缩
                    baos.reset(); //重置baos即清空baos
                    options -= 10; //每次都减少10
                    scrollBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos); //这里压缩options%，把压缩后的数据存放到baos中
                }
                // 1、初始化一个WXImageObject对象
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());

                // 2、初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // 3、设置缩略图
                Bitmap thumbBmp = Bitmap.createScaledBitmap(scrollBitmap, 120, 120, true);
                // Frees the capture's pixel memory; nothing after this line reads scrollBitmap,
                // because the JPEG bytes already live in baos and thumbBmp was scaled above.
                scrollBitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);

                // 4、构造一个Req
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneSession sends the image to a chat picked in WeChat; this is the only line
                // where the moments handler differs.
                req.scene = SendMessageToWX.Req.WXSceneSession;

                // 5、发送
                iwxapi.sendReq(req);
            }
        });

        shareMomentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the friend-share handler step for step.
                IWXAPI iwxapi = WXAPIFactory.createWXAPI(BusinessCard10Activity.this, "YOUR_WECHAT_APP_ID");
                Bitmap scrollBitmap = ConstUtils.getScrollViewBitmap(cardScrollView);  //截取名片图片
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                scrollBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                // At most ten recompressions run (quality 90 down to 0); if the JPEG is still over
                // 200 KB at quality 0, those bytes are sent as they are.
                while (baos.toByteArray().length / 1024 > 200 && options>0) { //循环判断如果压缩后图片是否大于200kb,大于继续压缩
                    baos.reset(); //重置baos即清空baos
                    options -= 10; //每次都减少10
                    scrollBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos); //这里压缩options%，把压缩后的数据存放到baos中
                }

                // 1、初始化一个WXImageObject对象
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());

                // 2、初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // 3、设置缩略图
                Bitmap thumbBmp = Bitmap.createScaledBitmap(scrollBitmap, 120, 120, true);
                // Same ordering as the friend share: the thumbnail is built before the capture is
                // recycled.
                scrollBitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);

                // 4、构造一个Req
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneTimeline posts to WeChat Moments instead of a single chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                // 5、发送
                iwxapi.sendReq(req);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card10);

        /**透明状态栏*/
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Requires a theme that provides an action bar, since the returned bar is used directly.
        getSupportActionBar().hide();

        // Order matters: the views are bound before loadData and setListeners use the fields.
        bindViews();
        loadData();
        setListeners();
    }

    /**
     * Created during construction on the main thread, so it is tied to the main looper and
     * handleMessage runs where views may be changed.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(BusinessCard10Activity.this, "token", "").toString();
            // what 0 carries error text, 1 the agent-info JSON and 2 the QR-code JSON; other codes
            // are ignored.
            switch (msg.what) {
                case 0: {
                    // 提示相关错误信息
                    Toast.makeText(BusinessCard10Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server message clears the stored token, so later reads of
                    // token find an empty string.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard10Activity.this, "token", "");
                    }
                    break;
                }
                case 1: {
                    // Replies can arrive after the user has left, so views are not touched once
                    // the activity is finishing or, on API 17 and up where isDestroyed exists,
                    // destroyed.
                    if (BusinessCard10Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard10Activity.this.isDestroyed())) break;
                    // 加载用户信息
                    JSONObject resultObj = null;
                    try {
                        // A missing key below throws JSONException and skips every field after it,
                        // including the avatar load.
                        resultObj = new JSONObject(msg.obj.toString());
                        signatureText.setText(resultObj.get("userPersonalManifesto").toString());
                        nameText.setText(resultObj.get("agentName").toString());
                        String zoneStr = resultObj.get("zoneName").toString();
                        // zoneName is comma-separated: "A" fills only the first zone view; "A,B"
                        // also shows the second view with B; three or more parts, such as "A,B,C",
                        // set only A and leave the second view as laid out.
                        String[] res = zoneStr.split(",");
                        zoneText.setText(res[0]);
                        if (res.length == 2) {
                            secondZoneText.setVisibility(View.VISIBLE);
                            secondZoneText.setText(res[1]);
                        }
                        // The address is shown after a fixed label prefix.
                        addressText.setText("公司地址：" + resultObj.get("address").toString());
                        labelsText.setText(resultObj.get("agentLabels").toString());

                        //配置Glide
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        //加载图片
                        Glide.with(BusinessCard10Activity.this)
                                .load(resultObj.get("avatar").toString())
                                .apply(options)
                                .into(avatarImage);
                    } catch (JSONException e) {
                        // The error is only printed; views set before the failing key keep their
                        // new values.
                        e.printStackTrace();
                    }


                    break;
                }

                case 2: {
                    // Same lifecycle guard as case 1.
                    if (BusinessCard10Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard10Activity.this.isDestroyed())) break;
                    // 加载二维码
                    JSONObject resultObj = null;
                    try {
                        // The QR image is loaded with disk caching off, so it is downloaded again
                        // on each visit; the loading image shows meanwhile and the error image on
                        // failure.
                        resultObj = new JSONObject(msg.obj.toString());

                        //配置Glide
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        //加载图片
                        Glide.with(BusinessCard10Activity.this)
                                .load(resultObj.get("qrCodeUrl").toString())
                                .apply(options)
                                .into(qrCodeImage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }

            }
        }

    };
}
