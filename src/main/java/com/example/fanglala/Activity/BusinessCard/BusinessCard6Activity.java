/*
 * Shows an agent's business card and lets the user share a picture of it to WeChat. onCreate binds
 * the views and then queues two POST requests to the same API endpoint, one for the card profile
 * and one for the QR code URL, each sending the saved login token. OkHttp callbacks run off the
 * main thread, so they only hand results to messageHandler, which fills the text views and starts
 * Glide image loads on the main thread. The two share buttons turn the scroll view into a bitmap,
 * compress it toward 200 KB and send it to a chat or to the timeline.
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCard6Activity extends AppCompatActivity {
    private TextView manifestoText, agentNameText, zoneNameText, addressText, agentLabelsText;
    private Button backButton, shareSessionButton, shareTimelineButton;
    private ScrollView cardScrollView;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper and every network callback can post here to touch views safely from
     * the UI thread. what 0 carries a text to toast, 1 the profile JSON string, 2 the QR code JSON
     * string.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(BusinessCard6Activity.this, "token", "").toString();
            switch (msg.what) {
                case 0:
                    // msg.obj is a String here: either the fixed network-failure text or the
                    // server's errorMsg value.
                    Toast.makeText(BusinessCard6Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    // When the server reports an invalid or expired token, the stored token is
                    // blanked, so later requests read "" until the user logs in again.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard6Activity.this, "token", "");
                    }
                    break;
                case 1:
                    // A reply can arrive after the user has left the screen, and Glide refuses to
                    // start a load for a destroyed activity, so the update is dropped. isDestroyed
                    // exists only from API 17, hence the version check.
                    if (BusinessCard6Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard6Activity.this.isDestroyed())) break;
                    try {
                        // get throws JSONException on a missing key, so fields are filled in order
                        // until the first absent one; for example, with no "address" key the
                        // manifesto, name and zone are shown but address, labels and avatar are
                        // not.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        manifestoText.setText(jsonObject.get("userPersonalManifesto").toString());
                        agentNameText.setText(jsonObject.get("agentName").toString());
                        zoneNameText.setText("主营商圈:"+jsonObject.get("zoneName").toString());
                        addressText.setText("地址:"+jsonObject.get("address").toString());
                        agentLabelsText.setText(jsonObject.get("agentLabels").toString());

                        // The placeholder shows while loading and the error image on failure;
                        // DiskCacheStrategy.NONE keeps the download off disk, so each visit
                        // fetches the image again.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        Glide.with(BusinessCard6Activity.this).load(jsonObject.get("avatar").toString()).apply(options).into(avatarImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Same lifecycle guard as the profile case, for the same reason.
                    if (BusinessCard6Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard6Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        // Only the qrCodeUrl field of the data object is used.
                        Glide.with(BusinessCard6Activity.this).load(jsonObject.get("qrCodeUrl").toString()).apply(options).into(qrCodeImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card6);

        // setStatusBarColor needs API 21; the flags let the layout extend under the status bar,
        // which is then made transparent so the card shows through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getSupportActionBar().hide();

        // initViews must run first, because the handler and the click listeners write to the
        // fields it assigns; replies come back through the message queue, so none can reach the
        // handler before onCreate returns.
        initViews();
        requestAgentData();
        setClickListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_button_simple);
        shareSessionButton = findViewById(R.id.share_session_button_simple1);
        shareTimelineButton = findViewById(R.id.share_timeline_button_simple1);
        cardScrollView = findViewById(R.id.normal_scrollView_simple1);
        qrCodeImage = findViewById(R.id.iv_qr_code1);
        manifestoText = findViewById(R.id.tv_manifestotext_normal_simple1);
        agentNameText = findViewById(R.id.tv_agent_name_normal_simple1);
        zoneNameText = findViewById(R.id.tv_zone_name_normal_simple1);
        agentLabelsText = findViewById(R.id.tv_agent_labels_normal_simple1);
        addressText = findViewById(R.id.tv_address_normal_simple1);
        avatarImage = findViewById(R.id.civ_head_normal_simple1);
    }

    /**
     * Sends two independent requests whose replies can arrive in either order; each updates only
     * its own views, so neither depends on the other.
     */
    private void requestAgentData() {
        // postDelayed with a zero delay queues the runnable on the main looper, so it runs after
        // onCreate finishes rather than inline.
        Handler handler1 = new Handler();
        Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard6Activity.this, "token", "").toString();
                // A new client per request with a 3-second connect timeout; read and write
                // timeouts stay at OkHttp's defaults.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody
                        .Builder()
                        .add("action", "doGetAgentInfoForBusinessCard")
                        .add("token", token)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // enqueue runs the call on OkHttp's worker threads, and both callbacks run there
                // too, which is why they only post messages.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx reply ends here with no message, so no toast appears and the
                        // card keeps its layout defaults.
                        if (response.isSuccessful()) {
                            try {
                                //返回网络数据值
                                String res = response.body().string();

                                final String errorMsg = "errorMsg";
                                String tag = "data";

                                // The body can be read only once, so it is kept in res and parsed
                                // again for each check. A result other than OK or NK is ignored; a
                                // body that is not JSON or lacks "result" falls into the catch.
                                // The "data" value is passed on as JSON text for the handler to
                                // parse.
                                if (new JSONObject(res).getString("result").equals("OK")) {
                                    final String result = new JSONObject(res).get(tag).toString();

                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = result;
                                    messageHandler.sendMessage(message);

                                } else if (new JSONObject(res).getString("result").equals("NK")) {
                                    final String result = new JSONObject(res).getString(errorMsg);

                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = result;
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
        };

        handler1.postDelayed(runnable1, 0);

        // Same flow as the profile request but with the QR code action; success is tagged 2 so the
        // handler loads the image into qrCodeImage.
        Handler handler2 = new Handler();
        Runnable runnable2 = new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard6Activity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody
                        .Builder()
                        .add("action", "doGetAgentHomePageQrCode")
                        .add("token", token)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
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
                                //返回网络数据值
                                String res = response.body().string();

                                final String errorMsg = "errorMsg";
                                String tag = "data";

                                if (new JSONObject(res).getString("result").equals("OK")) {
                                    final String result = new JSONObject(res).get(tag).toString();

                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.obj = result;
                                    messageHandler.sendMessage(message);

                                } else if (new JSONObject(res).getString("result").equals("NK")) {
                                    final String result = new JSONObject(res).getString(errorMsg);

                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = result;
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
        };

        handler2.postDelayed(runnable2, 0);
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //通过WXAPIFactory工厂获取IWXAPI的实例
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard6Activity.this, "YOUR_WECHAT_APP_ID");
                // The same bitmap feeds both the compressed image and the thumbnail, so it has to
                // stay alive until the thumbnail is made.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(cardScrollView);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Re-encodes 10 quality points lower each pass until the size in whole kilobytes,
                // rounded down, is at most 200. Because of integer division, 205,823 bytes counts
                // as 200 and stops the loop while 205,824 counts as 201. Once quality reaches 0
                // the loop ends whatever the size, so at most ten re-encodings run.
                while (baos.toByteArray().length / 1024 > 200 && options>0) {
                    // reset drops the previous attempt so the stream holds only the latest
                    // encoding.
                    baos.reset();
                    options -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }

                WXImageObject ob = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = ob;
                // Scaled to exactly 120 by 120 regardless of aspect ratio; this has to happen
                // before recycle frees the source pixels.
                Bitmap thbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thbBmp, true);  // 设置缩略图

                // The current time in milliseconds gives each request a transaction string that
                // differs for taps at least a millisecond apart.
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneSession sends the image to a chat; the other button uses the timeline
                // scene.
                req.scene = SendMessageToWX.Req.WXSceneSession;

                api.sendReq(req);
            }
        });

        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //通过WXAPIFactory工厂获取IWXAPI的实例
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard6Activity.this, "YOUR_WECHAT_APP_ID");
                // Same capture, compression and thumbnail steps as the chat button; only the scene
                // differs.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(cardScrollView);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Stops once the image is at most 200 whole kilobytes or quality has dropped to 0,
                // whichever comes first.
                while (baos.toByteArray().length / 1024 > 200 && options>0) {
                    baos.reset();
                    options -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }
                WXImageObject ob = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = ob;
                Bitmap thbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thbBmp, true);  // 设置缩略图

                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                api.sendReq(req);
            }
        });
    }
}
