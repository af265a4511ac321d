/*
 * Shows an agent's business card, where up to two business zones appear in separate text views,
 * and lets the user share a picture of the card to WeChat. onCreate binds the views and then
 * queues two POST requests to one API endpoint, for the profile and for the QR code URL, each
 * carrying the saved login token. OkHttp callbacks run on worker threads and only post results to
 * messageHandler, which fills the views and starts Glide loads on the main thread. The share
 * buttons turn the scroll view into a bitmap, compress it toward 200 KB and send it to a chat or
 * the timeline.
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

public class BusinessCard7Activity extends AppCompatActivity {
    private TextView manifestoText, agentNameText, zoneNameText, zoneNameSecondText, agentLabelsText, addressText;
    private Button backButton, shareSessionButton, shareTimelineButton;
    private ScrollView cardScrollView;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;

    /**
     * Bound to the main thread's looper because it is created during construction, so posted
     * results can touch views. what 0 means a text to toast, 1 the profile JSON, 2 the QR code
     * JSON.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(BusinessCard7Activity.this, "token", "").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(BusinessCard7Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    // When the server says the token is invalid or has expired, the saved token is
                    // cleared, so later requests send "" until the next login.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard7Activity.this, "token", "");
                    }
                    break;
                case 1:
                    // Skips the update once the screen is finishing or destroyed, since Glide will
                    // not load into a destroyed activity; isDestroyed needs API 17.
                    if (BusinessCard7Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard7Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        manifestoText.setText(jsonObject.get("userPersonalManifesto").toString());
                        agentNameText.setText(jsonObject.get("agentName").toString());
                        // zoneName holds comma-separated zones. "A,B" yields two entries and
                        // reveals the second view with B; "A" or "A," (split drops trailing empty
                        // strings) yields one, leaving the second view as the layout set it; with
                        // three or more entries only the first is shown.
                        String zoneNames = jsonObject.get("zoneName").toString();
                        String[] zoneNamesArray = zoneNames.split(",");

                        //主营商圈
                        zoneNameText.setText(zoneNamesArray[0]);

                        if (zoneNamesArray.length == 2){
                            zoneNameSecondText.setVisibility(View.VISIBLE);
                            zoneNameSecondText.setText(zoneNamesArray[1]);
                        }


                        // Any key missing before this point throws, leaving this and later fields
                        // unset.
                        addressText.setText("公司地址："+jsonObject.get("address").toString());
                        agentLabelsText.setText(jsonObject.get("agentLabels").toString());

                        // The placeholder shows while loading and the error image on failure; with
                        // no disk cache the avatar is downloaded again on each visit.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        Glide.with(BusinessCard7Activity.this).load(jsonObject.get("avatar").toString()).apply(options).into(avatarImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Same lifecycle guard as the profile case.
                    if (BusinessCard7Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCard7Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        // Only qrCodeUrl is read from the data object.
                        Glide.with(BusinessCard7Activity.this).load(jsonObject.get("qrCodeUrl").toString()).apply(options).into(qrCodeImage);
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
        setContentView(R.layout.activity_business_card7);

        // Lets the layout draw under a transparent status bar; setStatusBarColor needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getSupportActionBar().hide();

        // Views are bound before the requests start and the listeners are set, because both use
        // these fields; replies arrive through the message queue, so none can be handled before
        // onCreate ends.
        initViews();
        requestAgentData();
        setClickListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_button_two_zone);
        shareSessionButton = findViewById(R.id.share_session_button_two_zone);
        shareTimelineButton = findViewById(R.id.share_timeline_button_two_zone);
        cardScrollView = findViewById(R.id.normal_scrollView_two_zone);
        qrCodeImage = findViewById(R.id.iv_qr_code_two_zone);
        manifestoText = findViewById(R.id.tv_manifestotext_normal_two_zone);
        agentNameText = findViewById(R.id.tv_agent_name_normal_two_zone);
        zoneNameText = findViewById(R.id.tv_zone_a_normal_two_zone);
        zoneNameSecondText = findViewById(R.id.tv_zone_b_normal_two_zone);
        agentLabelsText = findViewById(R.id.tv_agent_labels_normal_two_zone);
        addressText = findViewById(R.id.tv_address_normal_two_zone);
        avatarImage = findViewById(R.id.civ_head_normal_two_zone);
    }

    private void requestAgentData() {
        // Two independent requests; their replies can come back in either order, and each updates
        // only its own views.
        Handler handler1 = new Handler();
        Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard7Activity.this, "token", "").toString();
                // A fresh client per request with a 3-second connect timeout; other timeouts use
                // OkHttp's defaults.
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

                // Both callbacks run on OkHttp's worker threads, so they post messages instead of
                // touching views.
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
                        // A non-2xx status is ignored silently: no toast and no update.
                        if (response.isSuccessful()) {
                            try {
                                //返回网络数据值
                                String res = response.body().string();

                                final String errorMsg = "errorMsg";
                                String tag = "data";

                                // res is parsed again for each check because the body can be read
                                // only once. Results other than OK or NK do nothing, and malformed
                                // JSON or a missing "result" key lands in the catch. On OK the
                                // "data" value is forwarded as JSON text.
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

        // A zero delay still queues the runnable, so it runs on the main thread after onCreate
        // returns.
        handler1.postDelayed(runnable1, 0);

        // Same pattern as above for the QR code action; success is tagged 2 so the handler fills
        // qrCodeImage.
        Handler handler2 = new Handler();
        Runnable runnable2 = new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCard7Activity.this, "token", "").toString();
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
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard7Activity.this, "YOUR_WECHAT_APP_ID");
                // This bitmap is used for both the full image and the thumbnail, so it is recycled
                // only after scaling.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(cardScrollView);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Lowers quality by 10 per pass while the size in whole kilobytes, rounded down,
                // exceeds 200. For example, 350 KB at quality 100 is re-encoded at 90, 80 and so
                // on until it fits; at quality 0 the loop ends even if the image is still larger.
                while (baos.toByteArray().length / 1024 > 200 && options>0) {
                    // Clears the last attempt so only the newest encoding remains in the stream.
                    baos.reset();
                    options -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }

                WXImageObject ob = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = ob;
                // Scaled to a fixed 120 by 120, ignoring aspect ratio, before the source bitmap is
                // recycled.
                Bitmap thbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thbBmp, true);  // 设置缩略图

                // The timestamp string serves as the request's transaction id, differing for taps
                // at least a millisecond apart.
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // Sends to a chat; the timeline button below differs only in this scene value.
                req.scene = SendMessageToWX.Req.WXSceneSession;

                api.sendReq(req);
            }
        });

        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //通过WXAPIFactory工厂获取IWXAPI的实例
                IWXAPI api = WXAPIFactory.createWXAPI(BusinessCard7Activity.this, "YOUR_WECHAT_APP_ID");
                // Same capture, compression and thumbnail steps as the chat button.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(cardScrollView);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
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
                // Posts the image to the timeline instead of a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                api.sendReq(req);
            }
        });
    }
}
