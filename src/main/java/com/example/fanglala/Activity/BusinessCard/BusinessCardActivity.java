/*
 * Shows one of several business-card layouts for the signed-in agent, fills it from two server
 * calls, and shares a picture of it to WeChat. The integer "style" extra picks the layout, and
 * style N always reads index N-1 of the parallel view arrays built in initViews. loadCardData
 * posts two form requests that carry the stored token. Their OkHttp callbacks run off the main
 * thread and pass results to messageHandler, which writes text and images into the chosen card on
 * the main thread. The share buttons turn the same card into a JPEG and send it either to a chat
 * or to the timeline.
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
 * All card layouts are looked up at once, but only the one matching the requested style is
 * switched to visible here.
 */
public class BusinessCardActivity extends AppCompatActivity {

    private Button backButton;
    private Button shareSessionButton, shareTimelineButton;
    /**
     * Holds one scroll view per card style, indexed by style minus one. It is both the view made
     * visible and the view captured when sharing.
     */
    private ScrollView[] cardViews;
    /**
     * Style number read from the intent, counted from 1. Every array lookup subtracts one, so
     * style 1 uses index 0 and style 15 uses index 14.
     */
    private int cardStyle;

    /**
     * Parallel arrays with 15 slots per card field. Only the slots for styles bound in initViews
     * are filled; the rest stay null. Styles 7 to 15 also get a second zone line in zoneSubViews.
     */
    private TextView[] manifestoViews, nameViews, zoneViews, zoneSubViews, addressViews, labelViews;
    /**
     * qrCodeViews gets the QR image for every bound style. photoViews holds the rectangular
     * picture that styles 9, 12, 14 and 15 show instead of a round avatar.
     */
    private ImageView[] qrCodeViews, photoViews;
    /**
     * Round avatar targets for the bound styles that do not use a full photo.
     */
    private CircleImageView[] avatarViews;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card);
        // From API 21 the layout extends under the status bar, which is made transparent so the
        // card background shows through it.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // Order matters: the arrays must exist before loadCardData indexes them, and the buttons
        // must be found before listeners are attached.
        initViews();
        loadCardData();
        setClickListeners();
    }

    private void initViews() {
        // Size 15 covers styles 1 to 15, with array index equal to style minus one.
        cardViews = new ScrollView[15];

        manifestoViews = new TextView[15];
        nameViews = new TextView[15];
        zoneViews = new TextView[15];
        zoneSubViews = new TextView[15];
        addressViews = new TextView[15];
        labelViews = new TextView[15];

        qrCodeViews = new ImageView[15];
        photoViews = new ImageView[15];

        avatarViews = new CircleImageView[15];

        backButton = findViewById(R.id.back_bt);
        shareSessionButton = findViewById(R.id.share_session_bt);
        shareTimelineButton = findViewById(R.id.share_timeline_bt);

        // Only these card slots are looked up and slots 1 to 4 stay empty, so the style passed in
        // must be 1 or 6 to 15.
        cardViews[0] = findViewById(R.id.business_card_1);
        cardViews[5] = findViewById(R.id.business_card_6);
        cardViews[6] = findViewById(R.id.business_card_7);
        cardViews[7] = findViewById(R.id.business_card_8);
        cardViews[8] = findViewById(R.id.business_card_9);
        cardViews[9] = findViewById(R.id.business_card_10);
        cardViews[10] = findViewById(R.id.business_card_11);
        cardViews[11] = findViewById(R.id.business_card_12);
        cardViews[12] = findViewById(R.id.business_card_13);
        cardViews[13] = findViewById(R.id.business_card_14);
        cardViews[14] = findViewById(R.id.business_card_15);

        manifestoViews[0] = findViewById(R.id.business_1_manifesto);
        nameViews[0] = findViewById(R.id.business_1_name);
        zoneViews[0] = findViewById(R.id.business_1_zone);
        labelViews[0] = findViewById(R.id.business_1_label);
        addressViews[0] = findViewById(R.id.business_1_address);
        qrCodeViews[0] = findViewById(R.id.business_1_qrcode);
        avatarViews[0] = findViewById(R.id.business_1_avatar);

        manifestoViews[5] = findViewById(R.id.business_6_manifesto);
        nameViews[5] = findViewById(R.id.business_6_name);
        zoneViews[5] = findViewById(R.id.business_6_zone);
        labelViews[5] = findViewById(R.id.business_6_label);
        addressViews[5] = findViewById(R.id.business_6_address);
        qrCodeViews[5] = findViewById(R.id.business_6_qrcode);
        avatarViews[5] = findViewById(R.id.business_6_avatar);

        manifestoViews[6] = findViewById(R.id.business_7_manifesto);
        nameViews[6] = findViewById(R.id.business_7_name);
        zoneViews[6] = findViewById(R.id.business_7_zone);
        // From style 7 on, each card has an extra zone line that the handler fills from the second
        // comma-separated part of the zone name.
        zoneSubViews[6] = findViewById(R.id.business_7_zone_sub);
        labelViews[6] = findViewById(R.id.business_7_label);
        addressViews[6] = findViewById(R.id.business_7_address);
        qrCodeViews[6] = findViewById(R.id.business_7_qrcode);
        avatarViews[6] = findViewById(R.id.business_7_avatar);

        manifestoViews[7] = findViewById(R.id.business_8_manifesto);
        nameViews[7] = findViewById(R.id.business_8_name);
        zoneViews[7] = findViewById(R.id.business_8_zone);
        zoneSubViews[7] = findViewById(R.id.business_8_zone_sub);
        labelViews[7] = findViewById(R.id.business_8_label);
        addressViews[7] = findViewById(R.id.business_8_address);
        qrCodeViews[7] = findViewById(R.id.business_8_qrcode);
        avatarViews[7] = findViewById(R.id.business_8_avatar);

        manifestoViews[8] = findViewById(R.id.business_9_manifesto);
        nameViews[8] = findViewById(R.id.business_9_name);
        zoneViews[8] = findViewById(R.id.business_9_zone);
        zoneSubViews[8] = findViewById(R.id.business_9_zone_sub);
        labelViews[8] = findViewById(R.id.business_9_label);
        addressViews[8] = findViewById(R.id.business_9_address);
        qrCodeViews[8] = findViewById(R.id.business_9_qrcode);
        // Style 9 binds a photo view instead of an avatar, matching the photo branch in the
        // handler. Styles 12, 14 and 15 below do the same.
        photoViews[8] = findViewById(R.id.business_9_photo);

        manifestoViews[9] = findViewById(R.id.business_10_manifesto);
        nameViews[9] = findViewById(R.id.business_10_name);
        zoneViews[9] = findViewById(R.id.business_10_zone);
        zoneSubViews[9] = findViewById(R.id.business_10_zone_sub);
        labelViews[9] = findViewById(R.id.business_10_label);
        addressViews[9] = findViewById(R.id.business_10_address);
        qrCodeViews[9] = findViewById(R.id.business_10_qrcode);
        avatarViews[9] = findViewById(R.id.business_10_avatar);

        manifestoViews[10] = findViewById(R.id.business_11_manifesto);
        nameViews[10] = findViewById(R.id.business_11_name);
        zoneViews[10] = findViewById(R.id.business_11_zone);
        zoneSubViews[10] = findViewById(R.id.business_11_zone_sub);
        labelViews[10] = findViewById(R.id.business_11_label);
        addressViews[10] = findViewById(R.id.business_11_address);
        qrCodeViews[10] = findViewById(R.id.business_11_qrcode);
        avatarViews[10] = findViewById(R.id.business_11_avatar);

        manifestoViews[11] = findViewById(R.id.business_12_manifesto);
        nameViews[11] = findViewById(R.id.business_12_name);
        zoneViews[11] = findViewById(R.id.business_12_zone);
        zoneSubViews[11] = findViewById(R.id.business_12_zone_sub);
        labelViews[11] = findViewById(R.id.business_12_label);
        addressViews[11] = findViewById(R.id.business_12_address);
        qrCodeViews[11] = findViewById(R.id.business_12_qrcode);
        photoViews[11] = findViewById(R.id.business_12_photo);

        manifestoViews[12] = findViewById(R.id.business_13_manifesto);
        nameViews[12] = findViewById(R.id.business_13_name);
        zoneViews[12] = findViewById(R.id.business_13_zone);
        zoneSubViews[12] = findViewById(R.id.business_13_zone_sub);
        labelViews[12] = findViewById(R.id.business_13_label);
        addressViews[12] = findViewById(R.id.business_13_address);
        qrCodeViews[12] = findViewById(R.id.business_13_qrcode);
        avatarViews[12] = findViewById(R.id.business_13_avatar);

        manifestoViews[13] = findViewById(R.id.business_14_manifesto);
        nameViews[13] = findViewById(R.id.business_14_name);
        zoneViews[13] = findViewById(R.id.business_14_zone);
        zoneSubViews[13] = findViewById(R.id.business_14_zone_sub);
        labelViews[13] = findViewById(R.id.business_14_label);
        addressViews[13] = findViewById(R.id.business_14_address);
        qrCodeViews[13] = findViewById(R.id.business_14_qrcode);
        photoViews[13] = findViewById(R.id.business_14_photo);

        manifestoViews[14] = findViewById(R.id.business_15_manifesto);
        nameViews[14] = findViewById(R.id.business_15_name);
        zoneViews[14] = findViewById(R.id.business_15_zone);
        zoneSubViews[14] = findViewById(R.id.business_15_zone_sub);
        labelViews[14] = findViewById(R.id.business_15_label);
        addressViews[14] = findViewById(R.id.business_15_address);
        qrCodeViews[14] = findViewById(R.id.business_15_qrcode);
        photoViews[14] = findViewById(R.id.business_15_photo);
    }

    private void loadCardData() {
        // Defaults to 0 when the extra is missing. The lookups below need a value from 1 to 15
        // whose card was bound in initViews.
        cardStyle = getIntent().getIntExtra("style", 0);
        // Only the chosen card is revealed. Its text and images are filled later, when the server
        // replies.
        cardViews[cardStyle - 1].setVisibility(View.VISIBLE);

        // A zero delay still defers this work to a later pass of this thread's message loop, after
        // onCreate returns. The request is enqueued, so the network call itself runs on an OkHttp
        // worker thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The stored token identifies the agent to the server. An empty string is sent if
                // none is saved.
                String getToken = SharedPreferencesUtils.getParam(BusinessCardActivity.this, "token", "").toString();

                // A new client is built for each request with a 3 second connect timeout. A
                // timeout reaches onFailure like any other I/O error.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentInfoForBusinessCard")
                        .add("token", getToken)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // onFailure and onResponse run on an OkHttp background thread, so results go
                // through messageHandler instead of touching views here.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // what = 0 marks an error whose text the handler shows as a toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response sends no message, and neither does a result other
                        // than "OK" or "NK". In those cases the card simply stays unfilled.
                        if (response.isSuccessful()) {
                            try {
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                // On "OK", the data object is passed on as JSON text with what =
                                // 1, the agent-info case in the handler.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // A malformed body or a missing key is only logged. No message
                                // goes out, so the user sees no toast.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);

        // Second request, sent independently of the first. Either reply may arrive first, and each
        // updates different views, so their order does not matter.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String getToken = SharedPreferencesUtils.getParam(BusinessCardActivity.this, "token", "").toString();

                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentHomePageQrCode")
                        .add("token", getToken)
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
                                String responseData = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseData);
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    // what = 2 routes the data to the QR-code case of the handler.
                                    message.what = 2;
                                    message.obj = data;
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

    /**
     * Created as a field while the activity is constructed on the main thread, so it is bound to
     * the main looper and handleMessage may update views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String getToken = SharedPreferencesUtils.getParam(BusinessCardActivity.this, "token", "").toString();
            // Message codes: 0 is error text, 1 is agent profile JSON, 2 is QR-code JSON.
            switch (msg.what) {
                case 0:
                    Toast.makeText(BusinessCardActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text clears the saved token, so later lookups return
                    // an empty token. Any other error just shows the toast.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCardActivity.this, "token", "");
                    }
                    break;
                case 1:
                    // A reply can arrive after the user has left. Skipping finished or destroyed
                    // activities keeps Glide from starting a load on them. isDestroyed exists only
                    // from API 17, hence the version check.
                    if (BusinessCardActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCardActivity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // Styles 1 to 6 get prefixed single-line zone and address text. Styles 7
                        // and up use the split-zone layout below.
                        if (cardStyle < 7) {
                            manifestoViews[cardStyle - 1].setText(jsonObject.get("userPersonalManifesto").toString());
                            nameViews[cardStyle - 1].setText(jsonObject.get("agentName").toString());
                            zoneViews[cardStyle - 1].setText("主营商圈:" + jsonObject.get("zoneName").toString());
                            addressViews[cardStyle - 1].setText("地址:" + jsonObject.get("address").toString());
                            labelViews[cardStyle - 1].setText(jsonObject.get("agentLabels").toString());

                            // Disk caching is off, so every opening of the screen downloads the
                            // image again. The placeholder shows while loading and the error
                            // drawable shows if the load fails.
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.error)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(BusinessCardActivity.this).load(jsonObject.get("avatar").toString()).apply(options).into(avatarViews[cardStyle - 1]);
                        } else {
                            manifestoViews[cardStyle - 1].setText(jsonObject.get("userPersonalManifesto").toString());
                            nameViews[cardStyle - 1].setText(jsonObject.get("agentName").toString());
                            // The zone name may carry a second part after a comma. "A,B" puts "A"
                            // in the zone view and shows "B" in the sub view. "A" or "A," gives
                            // one part, because split drops trailing empty strings, and the sub
                            // view is left as laid out. "A,B,C" also leaves it, since only exactly
                            // two parts count.
                            String zoneAddress[] = jsonObject.get("zoneName").toString().split(",");
                            zoneViews[cardStyle - 1].setText(zoneAddress[0]);
                            if (zoneAddress.length == 2) {
                                zoneSubViews[cardStyle - 1].setVisibility(View.VISIBLE);
                                zoneSubViews[cardStyle - 1].setText(zoneAddress[1]);
                            }
                            // Long styles use a different address prefix from the short styles
                            // above.
                            addressViews[cardStyle - 1].setText("公司地址：" + jsonObject.get("address").toString());
                            labelViews[cardStyle - 1].setText(jsonObject.get("agentLabels").toString());

                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.error)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            // These styles show the avatar as a full photo instead of a round image
                            if (cardStyle == 9 || cardStyle == 12 || cardStyle == 14 || cardStyle == 15) {
                                Glide.with(BusinessCardActivity.this).load(jsonObject.get("avatar").toString()).apply(options).into(photoViews[cardStyle - 1]);
                            } else {
                                // The remaining styles from 7 up load into their round avatar.
                                Glide.with(BusinessCardActivity.this).load(jsonObject.get("avatar").toString()).apply(options).into(avatarViews[cardStyle - 1]);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Same lifecycle guard as case 1, since the QR reply is independent and may
                    // also arrive late.
                    if (BusinessCardActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCardActivity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // Loads into the QR view of the visible style; every bound style has one.
                        Glide.with(BusinessCardActivity.this).load(jsonObject.get("qrCodeUrl").toString()).apply(options).into(qrCodeViews[cardStyle - 1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Both share listeners read cardStyle only when tapped. They capture the chosen card whether
     * or not the server data has arrived yet.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The API object is created on each tap, and sendReq hands the finished request to
                // WeChat.
                final IWXAPI api = WXAPIFactory.createWXAPI(BusinessCardActivity.this, "YOUR_WECHAT_APP_ID");
                // Captures the visible card's scroll view as a bitmap through the shared utility.
                // It is compressed and shrunk below.
                Bitmap bmp = ConstUtils.getScrollViewBitmap(cardViews[cardStyle - 1]);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int options = 100;
                // Example: a card of 500 KB at quality 100 is retried at 90, 80 and so on until
                // the check passes. The test uses whole KB, so anything under 201 × 1024 = 205824
                // bytes passes. At quality 0 the loop stops whatever the size.
                bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                // Lower the JPEG quality until the image is at most 200 KB
                while (output.toByteArray().length / 1024 > 200 && options>0) {
                    // Reset discards the previous attempt; without it the new JPEG would be
                    // appended to the old bytes and the size would only grow.
                    output.reset();
                    options -= 10;
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                }
                // The image payload is the final compressed bytes, not the bitmap itself.
                WXImageObject imgObj = new WXImageObject(output.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                // The 120 × 120 thumbnail is squeezed to a square whatever the card's aspect
                // ratio.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                // Recycling must follow the last compress and the scaling above, since a recycled
                // bitmap can no longer be compressed or drawn. The thumbnail is a separate bitmap
                // and stays usable.
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                // The current time in milliseconds is the transaction id, so taps at different
                // moments get different ids.
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // The session scene sends the image to a chat. The timeline listener below differs
                // only in this value.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
            }
        });
        // Repeats the chat share step by step, so any change to sizing, thumbnail or compression
        // must be made in both listeners.
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IWXAPI api = WXAPIFactory.createWXAPI(BusinessCardActivity.this, "YOUR_WECHAT_APP_ID");
                Bitmap bmp = ConstUtils.getScrollViewBitmap(cardViews[cardStyle - 1]);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int options = 100;
                bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                // Lower the JPEG quality until the image is at most 200 KB
                while (output.toByteArray().length / 1024 > 200 && options>0) {
                    // As in the chat share, the buffer is cleared so each attempt is measured on
                    // its own.
                    output.reset();
                    options -= 10;
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
                }
                WXImageObject imgObj = new WXImageObject(output.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                String transaction = String.valueOf(System.currentTimeMillis());
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // The timeline scene posts the image to the WeChat timeline instead of a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(req);
            }
        });
    }

}
