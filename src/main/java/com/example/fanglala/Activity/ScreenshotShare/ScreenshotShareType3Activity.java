/*
 * Builds a house-listing poster on screen and shares a screenshot of it to WeChat as an image. On
 * start it reads the house id, commission and house code from the launching Intent. It then sends
 * two independent POST requests to the same API endpoint: one for the listing details and one for
 * the agent's QR code. OkHttp runs their callbacks off the main thread, so results are passed to
 * messageHandler as Messages (what 0 is error text, 1 is listing JSON, 2 is QR JSON), and the
 * views are filled on the main thread. The user can swap any of the six photos from the returned
 * image list and edit the title. Each share button renders the scroll view to a file, compresses
 * it with Luban when it is large, and sends it with a 120-pixel thumbnail to either a chat or the
 * timeline.
 */
package com.example.fanglala.Activity.ScreenshotShare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Listener.ValueListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.SelectPicView;
import com.example.fanglala.View.TextViewGroup;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Holds view references, the Intent extras and the downloaded image list. onCreate rebuilds all of
 * this state, and the only inputs that come from outside are the Intent extras and the saved
 * token.
 */
public class ScreenshotShareType3Activity extends AppCompatActivity {

    /**
     * An EditText, so the user can change the title before taking the screenshot; the server title
     * only sets its starting text.
     */
    private EditText titleInput;
    private TextView locationText;
    private TextView layoutText;
    /**
     * Receives one TextView per comma-separated house label, followed by the commission tag.
     */
    private TextViewGroup labelGroup;
    private TextView priceText;
    private TextView codeText;
    /**
     * Six photo slots. The slot number 1-6 is passed to SelectPicView and comes back as the id in
     * imageListener.onValue.
     */
    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private ImageView photoView4;
    private ImageView photoView5;
    private ImageView photoView6;
    private ImageView qrCodeView;
    private RelativeLayout backLayout;
    private Button shareFriendButton;
    private Button shareTimelineButton;
    private ScrollView shareScrollView;
    //传过来的houseId
    private String houseId;
    /**
     * Taken from the Intent and shown only as the text of the final label in labelGroup.
     */
    private String agentCommission;
    /**
     * Taken from the Intent and shown as-is in codeText; neither request fetches it.
     */
    private String houseCode;
    //房源图片网址
    private ArrayList<String> imageUrls;
    /**
     * Assigned in bindListeners after the photo click listeners are registered. Those listeners
     * read this field when clicked, not when registered, so they pass the assigned listener.
     */
    private ValueListener imageListener;

    /**
     * Created at field initialisation on the main thread with no Looper argument, so it runs on
     * the main looper. That makes it the one place where results from the network threads touch
     * views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SharedPreferencesUtils.getParam(ScreenshotShareType3Activity.this, "token", "").toString();
            int what = msg.what;
            switch (what) {
                case 0:
                    // Every error path ends here: network failures with the fixed retry text, and
                    // server replies with their errorMsg.
                    Toast.makeText(ScreenshotShareType3Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // An exact text match on the server's invalid or expired token message clears
                    // the saved token, so later requests send an empty token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareType3Activity.this, "token", "");
                    }
                    break;
                case 1:
                    try {
                        // obj is the "data" JSON string from doGetHouseInfoForPhotoShare. A
                        // missing key throws JSONException, which stops filling at that point and
                        // leaves the views already set as they are.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        titleInput.setText(jsonObject.get("title").toString());
                        // For example, area "X" and villageName "Y" are shown as "X-Y".
                        locationText.setText(jsonObject.get("area").toString() + "-" + jsonObject.get("villageName").toString());
                        // For example, houseRoomNum 3, houseHallNum 2 and acreage 89 give
                        // "3房2厅/89㎡".
                        layoutText.setText(jsonObject.get("houseRoomNum").toString() + "房" + jsonObject.get("houseHallNum").toString() + "厅/" + jsonObject.get("acreage").toString() + "㎡");
                        //录入标签
                        String[] houseLabel = jsonObject.get("houseLabel").toString().split(",");
                        // Cleared first so that a repeated response replaces the labels instead of
                        // adding a second set.
                        labelGroup.removeAllViews();
                        // "a,b" gives two labels. An empty houseLabel splits into one empty
                        // string, so one blank label is still added.
                        for (int i = 0; i < houseLabel.length; i++) {
                            TextView textView = (TextView) LayoutInflater.from(ScreenshotShareType3Activity.this).inflate(R.layout.item_textview, null);
                            textView.setText(houseLabel[i]);
                            textView.setTextSize(10);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(textView);
                        }
                        // Added after the loop, so the commission tag always comes last and is
                        // drawn in red.
                        TextView textView2 = (TextView) LayoutInflater.from(ScreenshotShareType3Activity.this).inflate(R.layout.item_textview_commission, null);
                        textView2.setText("佣金比例：" + agentCommission);
                        textView2.setTextSize(10);
                        textView2.setTextColor(Color.parseColor("#eb1a27"));
                        labelGroup.addView(textView2);
                        priceText.setText(jsonObject.get("price").toString());
                        JSONArray imageUrlJsonArray = jsonObject.getJSONArray("img");
                        // A fresh list on every listing response. The photo pickers read it
                        // through the field at click time.
                        imageUrls = new ArrayList<>();
                        for (int i = 0; i < imageUrlJsonArray.length(); i++) {
                            imageUrls.add(imageUrlJsonArray.get(i).toString());
                        }
                        System.out.println(imageUrls);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Glide.with throws for a destroyed activity, and the QR response can arrive
                    // after the user has left. isDestroyed only exists from API 17, hence the
                    // version check.
                    if (ScreenshotShareType3Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareType3Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // DiskCacheStrategy.NONE makes every load fetch the QR image from the
                        // network instead of reusing a disk copy.
                        RequestOptions requestOptions = new RequestOptions().
                                placeholder(R.drawable.banner_default).
                                error(R.mipmap.img_qr_error).
                                diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareType3Activity.this).
                                load(jsonObject.get("qrCodeUrl").toString()).
                                apply(requestOptions).
                                into(qrCodeView);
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
        setContentView(R.layout.activity_type3_screenshot_share);
        //设置状态栏透明
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            // From API 21 the layout extends under a transparent status bar; older versions keep
            // the default status bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        //去掉原有标题栏
        getSupportActionBar().hide();
        // findViews must run before loadData, because loadData writes codeText. bindListeners
        // needs the same views.
        findViews();
        loadData();
        bindListeners();
    }

    private void findViews() {
        titleInput = findViewById(R.id.houseName_input);
        locationText = findViewById(R.id.houseLoc);
        layoutText = findViewById(R.id.houseLayout);
        labelGroup = findViewById(R.id.houseLabelGroup);
        priceText = findViewById(R.id.housePrice);
        codeText = findViewById(R.id.houseCode);
        photoView1 = findViewById(R.id.houseImage1);
        photoView2 = findViewById(R.id.houseImage2);
        photoView3 = findViewById(R.id.houseImage3);
        photoView4 = findViewById(R.id.houseImage4);
        photoView5 = findViewById(R.id.houseImage5);
        photoView6 = findViewById(R.id.houseImage6);
        qrCodeView = findViewById(R.id.qrCode);
        backLayout = findViewById(R.id.type3_screenshot_back_layout);
        shareFriendButton = findViewById(R.id.share_type3_screenshot_friend);
        shareTimelineButton = findViewById(R.id.share_type3_screenshot_timeline);
        shareScrollView = findViewById(R.id.share_type3_screenshot_scrollview);
    }

    private void loadData() {
        Intent houseIdIntent = getIntent();
        // Sent as houseId in both requests.
        houseId = houseIdIntent.getStringExtra("houseId");
        agentCommission = houseIdIntent.getStringExtra("agentCommission");
        houseCode = houseIdIntent.getStringExtra("houseCode");
        codeText.setText(houseCode);
        // A delay of 0 queues the runnable on the main looper, so it runs after onCreate returns.
        // enqueue then moves the network work off the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(ScreenshotShareType3Activity.this, "token", "").toString();
                // Each request builds its own client with a 3-second connect timeout. A timeout
                // reaches onFailure, which sends message 0.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // The token comes from SharedPreferences and is an empty string when none is
                // saved.
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                // These callbacks run on an OkHttp worker thread, so they only build Messages and
                // never touch views.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx responses are dropped without any message. The body is read once
                        // with string().
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(body);
                                // "OK" forwards data as what 1 and "NK" forwards errorMsg as what
                                // 0. Any other result is ignored, and a missing "result" key
                                // throws JSONException, which is caught below.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg").toString();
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
        // An independent second request. Either reply may arrive first, so cases 1 and 2 in
        // messageHandler do not depend on each other.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(ScreenshotShareType3Activity.this, "token", "").toString();
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", token).add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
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
                            String body = response.body().string();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(body);
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    // what 2 sends this data to the QR branch of messageHandler.
                                    message.what = 2;
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg").toString();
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

    private void bindListeners() {
        // Each slot opens SelectPicView with the current imageUrls and its own slot number, 1 to
        // 6.
        photoView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType3Activity.this, imageUrls, imageListener, 1).show();
            }
        });
        photoView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType3Activity.this, imageUrls, imageListener, 2).show();
            }
        });
        photoView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType3Activity.this, imageUrls, imageListener, 3).show();
            }
        });
        photoView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType3Activity.this, imageUrls, imageListener, 4).show();
            }
        });
        photoView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType3Activity.this, imageUrls, imageListener, 5).show();
            }
        });
        photoView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType3Activity.this, imageUrls, imageListener, 6).show();
            }
        });
        // Loads the chosen image URL into the slot matching id. An id outside 1-6 does nothing.
        // The placeholder shows while loading, error_image shows on failure, and no disk cache is
        // used.
        imageListener = new ValueListener() {
            @Override
            public void onValue(int id, String image) {
                RequestOptions requestOptions = new RequestOptions().
                        placeholder(R.drawable.banner_default).
                        error(R.drawable.error_image).
                        diskCacheStrategy(DiskCacheStrategy.NONE);
                if (id == 1) {
                    Glide.with(ScreenshotShareType3Activity.this).
                            load(image).
                            apply(requestOptions).
                            into(photoView1);
                } else if (id == 2) {
                    Glide.with(ScreenshotShareType3Activity.this).
                            load(image).
                            apply(requestOptions).
                            into(photoView2);
                } else if (id == 3) {
                    Glide.with(ScreenshotShareType3Activity.this).
                            load(image).
                            apply(requestOptions).
                            into(photoView3);
                } else if (id == 4) {
                    Glide.with(ScreenshotShareType3Activity.this).
                            load(image).
                            apply(requestOptions).
                            into(photoView4);
                } else if (id == 5) {
                    Glide.with(ScreenshotShareType3Activity.this).
                            load(image).
                            apply(requestOptions).
                            into(photoView5);
                } else if (id == 6) {
                    Glide.with(ScreenshotShareType3Activity.this).
                            load(image).
                            apply(requestOptions).
                            into(photoView6);
                }
            }
        };
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen; the requests already sent are not cancelled here.
                finish();
            }
        });
        // Tapping shows the caret so the title looks editable. The share buttons hide it again
        // before capture.
        titleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleInput.setCursorVisible(true);
            }
        });
        shareFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caret is hidden before rendering so it does not appear in the shared image.
                titleInput.setCursorVisible(false);
                // Renders the whole scroll content into a bitmap through ConstUtils and writes it
                // to a file. That file's parent folder is reused as Luban's output folder below.
                File imgFile = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(shareScrollView));
                try {
                    // Screenshots under 200 (in the units ConstUtils.getFileSize returns) are
                    // shared directly; larger ones go through Luban first.
                    if (ConstUtils.getFileSize(imgFile) < 200) {
                        Bitmap bmp = BitmapFactory.decodeFile(imgFile.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType3Activity.this, "YOUR_WECHAT_APP_ID");
                        // The full screenshot bitmap becomes the message's image payload.
                        WXImageObject imgObj = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        //设置缩略图
                        int THUMB_SIZE = 120;
                        // Scales to exactly 120x120 whatever the screenshot's aspect ratio, so a
                        // tall poster is squashed in the thumbnail. The true argument turns on
                        // filtering for a smoother result.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int options = 100;
                        // The first attempt uses JPEG quality 100. While the size in whole KB
                        // (integer division) is over 32, it recompresses at a tenth of the
                        // quality: 100, then 10, then 1. For example, 40,000 bytes is 39 KB, so it
                        // retries at 10, while 33,791 bytes is 32 KB and is accepted.
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        while (out.toByteArray().length / 1024 > 32) {
                            // Clears the stream so that the next attempt replaces the bytes
                            // instead of appending to them.
                            out.reset();
                            options /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, out);
                        }
                        msg.thumbData = out.toByteArray();
                        // The current time in milliseconds, as a string, tags this request in the
                        // transaction field.
                        String temp = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = temp;
                        req.message = msg;
                        //如果是朋友消息则scene = WXSceneSession;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        // Hands the request to WeChat; the return value is not checked here.
                        api.sendReq(req);
                        // Frees the full bitmap's pixels after sending, so bmp must not be used
                        // after this line.
                        bmp.recycle();
                    } else {
                        // Luban compresses into the same folder. ignoreBy(400) leaves files under
                        // 400 KB uncompressed, and the filter skips empty paths and .gif files.
                        // The result arrives through the listener after launch() returns.
                        Luban.with(ScreenshotShareType3Activity.this)
                                .load(imgFile)
                                .ignoreBy(400)
                                .setTargetDir(imgFile.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String s) {
                                        return !TextUtils.isEmpty(s) && !s.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType3Activity.this, "YOUR_WECHAT_APP_ID");
                                        WXImageObject imgObj = new WXImageObject(bmp);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        //设置缩略图
                                        int THUMB_SIZE = 120;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        while (out.toByteArray().length / 1024 > 32) {
                                            out.reset();
                                            options /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, out);
                                        }
                                        msg.thumbData = out.toByteArray();
                                        // 构造一个Req
                                        String temp = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = temp;
                                        req.message = msg;
                                        //如果是朋友消息则scene = WXSceneSession;
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                        api.sendReq(req);
                                        bmp.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable throwable) {
                                        System.out.println(throwable.toString());
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                })
                                .launch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The same capture, compression and thumbnail steps as the friend button; only the target
        // scene differs.
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the caret for the same reason as in the friend share.
                titleInput.setCursorVisible(false);
                File imgFile = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(shareScrollView));
                try {
                    // Uses the same size threshold and branches as the friend share.
                    if (ConstUtils.getFileSize(imgFile) < 200) {
                        Bitmap bmp = BitmapFactory.decodeFile(imgFile.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType3Activity.this, "YOUR_WECHAT_APP_ID");
                        WXImageObject imgObj = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        //设置缩略图
                        int THUMB_SIZE = 120;
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        while (out.toByteArray().length / 1024 > 32) {
                            out.reset();
                            options /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, out);
                        }
                        msg.thumbData = out.toByteArray();
                        String temp = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = temp;
                        req.message = msg;
                        //如果是朋友消息则scene = WXSceneSession;
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                        // Recycled after sending, as in the friend share.
                        bmp.recycle();
                    } else {
                        // Uses the same Luban settings as the friend share, with the result
                        // delivered to the timeline listener below.
                        Luban.with(ScreenshotShareType3Activity.this)
                                .load(imgFile)
                                .ignoreBy(400)
                                .setTargetDir(imgFile.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String s) {
                                        return !TextUtils.isEmpty(s) && !s.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType3Activity.this, "YOUR_WECHAT_APP_ID");
                                        WXImageObject imgObj = new WXImageObject(bmp);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        //设置缩略图
                                        int THUMB_SIZE = 120;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        // Lowers the quality 100, then 10, then 1 while the
                                        // thumbnail is over 32 whole KB, the same as the other
                                        // three copies.
                                        while (out.toByteArray().length / 1024 > 32) {
                                            out.reset();
                                            options /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, out);
                                        }
                                        msg.thumbData = out.toByteArray();
                                        // 构造一个Req
                                        String temp = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = temp;
                                        req.message = msg;
                                        //如果是朋友消息则scene = WXSceneSession;
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                        // Sends the request to WeChat; no result is checked in
                                        // this activity.
                                        api.sendReq(req);
                                        bmp.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable throwable) {
                                        System.out.println(throwable.toString());
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                })
                                .launch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
