/*
 * Builds a shareable poster for one house listing and sends a screenshot of it to WeChat. On
 * creation it reads the house id, commission and code from the launching intent, then fires two
 * independent form posts to ConstUtils.apiUrl, one for listing details and one for an agent QR
 * code. Both OkHttp callbacks run off the main thread and pass their JSON through the shared
 * handler, which fills the views by message code (1 details, 2 QR code, 0 error toast). Tapping
 * one of the four photo slots opens a SelectPicView that reports back through picListener. The two
 * share buttons capture the scroll view, compress the image with Luban when the file is large, and
 * send it to a WeChat chat or to the timeline.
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
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.SelectPicView;
import com.example.fanglala.View.TextViewGroup;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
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

public class ScreenshotShareNewType2Activity extends AppCompatActivity {

    private EditText titleEditText;
    private TextView locationText;
    private TextView layoutText;
    private TextView priceText;
    private TextView houseCodeText;
    private TextView agentNameText;
    private TextViewGroup labelGroup;
    private RelativeLayout backLayout;
    private Button sendSessionButton;//发到好友
    private Button sendTimelineButton;//发到朋友圈
    private ScrollView screenshotScroll;//要截屏的控件

    private ImageView pic1Image;
    private ImageView pic2Image;
    private ImageView pic3Image;
    private ImageView pic4Image;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;

    /**
     * Read from the launching intent in loadHouseData and sent as the houseId form field of both
     * server requests.
     */
    private String houseId;
    /**
     * Comes only from the intent, not from the server reply; shown verbatim after the
     * commission-ratio prefix in the red tag that the details case appends after the house labels.
     */
    private String agentCommission;
    /**
     * Displayed as is in houseCodeText as soon as loadHouseData runs; it is not sent to the
     * server.
     */
    private String houseCode;
    /**
     * Photo URLs from the details reply's img array; rebuilt as a new list on each successful
     * details message and passed to a photo picker each time one is opened.
     */
    private ArrayList<String> imageUrls;
    private ValueListener picListener;// 点击替换图片


    /**
     * Created while the activity is constructed on the main thread, so it dispatches on the main
     * looper; the OkHttp callbacks run on background threads and post here so that every view
     * update happens on the UI thread. Message codes: 1 carries the details JSON as a string, 2
     * the QR-code JSON as a string, and 0 a text to toast.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            String otoken = SharedPreferencesUtils.getParam(ScreenshotShareNewType2Activity.this, "token", "").toString();

            switch (msg.what) {
                case 1:
                    // Skip once the activity is finishing or destroyed, because a reply can arrive
                    // after the user has left and Glide will not start a load for a destroyed
                    // activity; isDestroyed exists only from API 17, so older devices rely on
                    // isFinishing alone.
                    if (ScreenshotShareNewType2Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType2Activity.this.isDestroyed())) break;
                    try {
                        // Fields are applied one after another, so a missing key throws
                        // JSONException partway: views set before it keep their new text while
                        // later ones, such as price and the photo list, stay as they were.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        titleEditText.setText(jsonObject.get("title").toString());//标题
                        locationText.setText(jsonObject.get("area").toString() + "-" + jsonObject.get("villageName").toString());//位置区域
                        // Example: houseRoomNum 3, houseHallNum 2 and acreage 89 give the text
                        // 3房2厅/89㎡.
                        layoutText.setText(jsonObject.get("houseRoomNum").toString() + "房" + jsonObject.get("houseHallNum").toString() + "厅/" + jsonObject.get("acreage").toString() + "㎡");//房型
                        // Disk caching is off, so the avatar is fetched again on every load
                        // instead of reusing a stored copy; a failed load shows error_icon.
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.drawable.default_icon)
                                .error(R.drawable.error_icon)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareNewType2Activity.this).load(jsonObject.get("avatar").toString()).apply(requestOptions).into(avatarImage);//头像
                        agentNameText.setText(jsonObject.get("agentName").toString());
                        // Labels arrive as one comma-separated string, so "a,b" makes two white
                        // tags; an empty string still splits into one empty element and therefore
                        // yields one blank tag.
                        String labels[] = jsonObject.get("houseLabel").toString().split(",");
                        labelGroup.removeAllViews();//清空之前的标签
                        for (int i = 0; i < labels.length; i++) {
                            TextView textView = (TextView) LayoutInflater.from(ScreenshotShareNewType2Activity.this).inflate(R.layout.label_view, null);
                            textView.setText(labels[i]);
                            textView.setTextSize(9);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(textView);
                        }
                        // The commission tag is always added last, after the house labels, so
                        // labels "a,b" leave the group with three children in total.
                        TextView textView = (TextView) LayoutInflater.from(ScreenshotShareNewType2Activity.this).inflate(R.layout.redlabel_view, null);
                        textView.setText("佣金比例：" + agentCommission);
                        textView.setTextSize(9);
                        textView.setTextColor(Color.parseColor("#FF3D2A"));
                        labelGroup.addView(textView);
                        priceText.setText(jsonObject.get("price").toString());
                        // Throws JSONException if "img" is not an array, which is caught here.
                        JSONArray imgUrls = jsonObject.getJSONArray("img");
                        // A fresh list replaces the old one, so any picker opened after this point
                        // sees the latest URLs.
                        imageUrls = new ArrayList<>();
                        for (int i = 0; i < imgUrls.length(); i++) {
                            imageUrls.add(imgUrls.get(i).toString());
                        }
                        System.out.println(imageUrls);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 0:
                    Toast.makeText(ScreenshotShareNewType2Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Any error text is toasted, but the stored token is cleared only when the
                    // text equals the server's token-invalid-or-expired message exactly; every
                    // other error keeps the token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType2Activity.this, "token", "");
                    }
                    break;
                case 2:
                    // Same guard as the details case. The QR reply may arrive before or after the
                    // details reply, and each case touches only its own views, so either order
                    // gives the same screen.
                    if (ScreenshotShareNewType2Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType2Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        RequestOptions requestOptions1 = new RequestOptions()
                                .placeholder(R.drawable.default_icon)
                                .error(R.drawable.error_icon)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // The QR image is loaded without disk caching; a bad qrCodeUrl shows
                        // error_icon in the QR slot.
                        Glide.with(ScreenshotShareNewType2Activity.this).load(jsonObject.get("qrCodeUrl").toString()).apply(requestOptions1).into(qrCodeImage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because the findViewById calls there only find views once
        // this layout is set.
        setContentView(R.layout.activity_screenshot_share_new_type2);

        // setStatusBarColor exists from API 21; the layout flags let content draw under the now
        // transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Relies on the theme supplying an action bar; getSupportActionBar returns null without
        // one, and hide would then throw.
        getSupportActionBar().hide();
        // Order matters: views must be bound before loadHouseData writes houseCodeText and before
        // initListeners attaches click handlers to them.
        initViews();
        loadHouseData();
        initListeners();
    }

    private void initViews() {
        titleEditText = findViewById(R.id.edittext_title);
        locationText = findViewById(R.id.location);
        layoutText = findViewById(R.id.layout);
        priceText = findViewById(R.id.houseTotalPrice);
        houseCodeText = findViewById(R.id.houseCode);
        labelGroup = findViewById(R.id.label);
        backLayout = findViewById(R.id.backlayout);
        sendSessionButton = findViewById(R.id.sendsession);
        sendTimelineButton = findViewById(R.id.sendtimeline);
        screenshotScroll = findViewById(R.id.scrollview);

        pic1Image = findViewById(R.id.pic1);
        pic2Image = findViewById(R.id.pic2);
        pic3Image = findViewById(R.id.pic3);
        pic4Image = findViewById(R.id.pic4);
        qrCodeImage = findViewById(R.id.qrcode);
        agentNameText = findViewById(R.id.agentname);
        avatarImage = findViewById(R.id.avatar);
    }

    /**
     * Reads the intent extras, shows the house code at once, then queues the details request and
     * the QR-code request; neither waits for the other.
     */
    private void loadHouseData() {
        final Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode = intent.getStringExtra("houseCode");
        houseCodeText.setText(houseCode);
        // A 0 ms postDelayed on a new main-thread Handler defers building and sending the request
        // to a later pass of the main looper, after onCreate has finished and the listeners are in
        // place.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Token from shared preferences, or an empty string when none is stored; it is
                // sent with the request either way.
                final String otoken = SharedPreferencesUtils.getParam(ScreenshotShareNewType2Activity.this, "token", "").toString();
                // 创建OkHttpClient对象.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                // The client above gets a 3-second connect timeout; its read and write timeouts
                // keep OkHttp's defaults. Each of the two requests builds its own client.
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", otoken)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // enqueue runs the call on OkHttp's thread pool and returns at once, which is why
                // the callbacks below pass results to the handler rather than touching views.
                Call call = okHttpClient.newCall(request);
                //请求加入调度
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        //在这里对异常情况进行处理

                        Message msg = android.os.Message.obtain();
                        // A network failure such as a timeout or no connection becomes an error
                        // toast, and any progress dialog shown through ProgressModule is
                        // dismissed.
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);


                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // Non-2xx replies are dropped without a message, and so is any reply whose
                        // result is neither OK nor NK.
                        if (response.isSuccessful()) {
                            try {
                                // The response body can be read only once, so it is kept as a
                                // string before parsing.
                                String re = response.body().string();

                                JSONObject jsonObject = new JSONObject(re);

                                // Reply shape: result OK carries data, which is forwarded as a
                                // string for the handler to parse again; NK carries errorMsg for a
                                // toast.
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    //发消息给handler
                                    android.os.Message msg = android.os.Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    handler.sendMessage(msg);

                                } else if (jsonObject.getString("result").equals("NK")) {
                                    android.os.Message msg = android.os.Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is only logged; the screen keeps its placeholders
                                // and the user sees no message.
                                System.out.println("json exception");
                                e.printStackTrace();

                            }
                        }
                    }
                });
            }
        }, 0);
        // Second request, independent of the first: same token and houseId but the QR-code action,
        // and its data is delivered as message code 2.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String otoken = SharedPreferencesUtils.getParam(ScreenshotShareNewType2Activity.this, "token", "").toString();
                // 创建OkHttpClient对象.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", otoken)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                //请求加入调度
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        //在这里对异常情况进行处理

                        Message msg = android.os.Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);


                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String re = response.body().string();
                                System.out.println(re);

                                JSONObject jsonObject = new JSONObject(re);

                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    //发消息给handler
                                    Message msg = Message.obtain();
                                    // Code 2 routes to the QR-code case in the handler, which
                                    // leaves the details views alone.
                                    msg.what = 2;
                                    msg.obj = data;
                                    handler.sendMessage(msg);

                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    handler.sendMessage(msg);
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
     * Wires the four photo slots, the back button, the title field and the two share buttons;
     * called after loadHouseData has queued its requests.
     */
    private void initListeners() {
        // Each slot opens a picker over imageUrls with its own slot number 1 to 4, and picListener
        // maps a what of 1 to 4 onto pic1Image to pic4Image.
        pic1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.example.fanglala.View.SelectPicView mSelectPicView = new com.example.fanglala.View.SelectPicView(ScreenshotShareNewType2Activity.this, imageUrls, picListener, 1);
                mSelectPicView.show();
            }
        });
        pic2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.example.fanglala.View.SelectPicView mSelectPicView = new com.example.fanglala.View.SelectPicView(ScreenshotShareNewType2Activity.this, imageUrls, picListener, 2);
                mSelectPicView.show();
            }
        });
        pic3Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.example.fanglala.View.SelectPicView mSelectPicView = new com.example.fanglala.View.SelectPicView(ScreenshotShareNewType2Activity.this, imageUrls, picListener, 3);
                mSelectPicView.show();
            }
        });
        pic4Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.example.fanglala.View.SelectPicView mSelectPicView = new com.example.fanglala.View.SelectPicView(ScreenshotShareNewType2Activity.this, imageUrls, picListener, 4);
                mSelectPicView.show();
            }
        });
        // Assigned after the four click listeners above are registered; they read this field when
        // tapped rather than when registered, so they still hand this listener to the picker.
        picListener = new ValueListener() {
            @Override
            public void onValue(int what, String data) {
                // A failed load shows wait1 here rather than error_icon, and a what outside 1 to 4
                // loads nothing.
                RequestOptions requestOptions1 = new RequestOptions()
                        .placeholder(R.drawable.default_icon)
                        .error(R.drawable.wait1)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                if (what == 1) {
                    Glide.with(ScreenshotShareNewType2Activity.this).load(data).apply(requestOptions1).into(pic1Image);
                } else if (what == 2) {
                    Glide.with(ScreenshotShareNewType2Activity.this).load(data).apply(requestOptions1).into(pic2Image);
                } else if (what == 3) {
                    Glide.with(ScreenshotShareNewType2Activity.this).load(data).apply(requestOptions1).into(pic3Image);
                } else if (what == 4) {
                    Glide.with(ScreenshotShareNewType2Activity.this).load(data).apply(requestOptions1).into(pic4Image);
                }
            }
        };
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen does not cancel requests already queued; the isFinishing and
                // isDestroyed checks in the handler keep late replies away from the views.
                finish();
            }
        });
        // Tapping the title shows the caret for editing; the share buttons hide it again so it
        // does not appear in the image.
        titleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleEditText.setCursorVisible(true);
            }
        });
        //发送到微信好友
        sendSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the caret first, so that the screenshot taken on the next line does not
                // include it.
                titleEditText.setCursorVisible(false);
                // Captures the whole scroll view content, not just the visible part, and writes it
                // to a file whose size then decides whether it is sent as captured or compressed
                // first.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(screenshotScroll);
                File qr = ConstUtils.saveBitmapToFile(bitmap);
                try {
                    // Below the 200 threshold from ConstUtils.getFileSize the capture is sent as
                    // is; otherwise Luban compresses it first. Both branches then build the same
                    // kind of request.
                    if (ConstUtils.getFileSize(qr) < 200) {
                        Bitmap bm = BitmapFactory.decodeFile(qr.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType2Activity.this, "YOUR_WECHAT_APP_ID");
                        //初始化WXImageObject和WXMediaMessage对象
                        WXImageObject imgObj = new WXImageObject(bm);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        //压缩
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        // Quality drops 100, 10, 1, 0 until the JPEG is at most 32 KB by integer
                        // division: 33,791 bytes gives 32 and is accepted, while 33,792 gives 33
                        // and is compressed again.
                        while (baos.toByteArray().length / 1024 > 32) {//循环判断压缩后图片是否大于32KB,大于继续压缩
                            baos.reset();//重置baos即清空baos
                            options /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                        }


                        msg.thumbData = baos.toByteArray();
                        //构造一个Req
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // Scene 0 sends to a chat with a friend or group; the timeline button uses
                        // 1 instead.
                        req.scene = 0;
                        //调用api接口发送数据到微信
                        api.sendReq(req);

                        // Recycled only after sendReq, the last use of bm in this branch.
                        bm.recycle();
                    } else {

                        // Luban leaves files under 400 KB uncompressed (ignoreBy) and writes its
                        // output into the same folder as the capture.
                        Luban.with(ScreenshotShareNewType2Activity.this)
                                .load(qr)
                                .ignoreBy(400)
                                .setTargetDir(qr.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        // Empty paths and GIF files are passed through without
                                        // compression.
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        // 压缩开始前调用，可以在方法内启动 loading UI
                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // Same send steps as the small-file branch, applied to the
                                        // compressed file that Luban returns.
                                        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType2Activity.this, "YOUR_WECHAT_APP_ID");
                                        //初始化WXImageObject和WXMediaMessage对象
                                        WXImageObject imgObj = new WXImageObject(bm);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        //压缩
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        // Same 32 KB thumbnail loop as above, run on a thumbnail
                                        // scaled from the compressed image.
                                        while (baos.toByteArray().length / 1024 > 32) {//循环判断压缩后图片是否大于32KB,大于继续压缩
                                            baos.reset();//重置baos即清空baos
                                            options /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                                        }


                                        msg.thumbData = baos.toByteArray();
                                        //构造一个Req
                                        String transaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg;
                                        req.scene = 0;
                                        //调用api接口发送数据到微信
                                        api.sendReq(req);

                                        bm.recycle();
                                    }

                                    // A compression failure is only logged; nothing is sent and
                                    // the user gets no message.
                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // 当压缩过程出现问题时调用
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                } catch (Exception e) {
                    // Any exception while sizing, decoding or sending is logged and the share is
                    // dropped without notice.
                    e.printStackTrace();
                }
            }
        });
        //发送到朋友圈
        sendTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the chat button, from hiding the caret to the size check; only the
                // target scene differs.
                titleEditText.setCursorVisible(false);
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(screenshotScroll);
                File qr = ConstUtils.saveBitmapToFile(bitmap);
                try {
                    if (ConstUtils.getFileSize(qr) < 200) {
                        Bitmap bm = BitmapFactory.decodeFile(qr.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType2Activity.this, "YOUR_WECHAT_APP_ID");
                        //初始化WXImageObject和WXMediaMessage对象
                        WXImageObject imgObj = new WXImageObject(bm);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        //压缩
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        while (baos.toByteArray().length / 1024 > 32) {//循环判断压缩后图片是否大于32KB,大于继续压缩
                            baos.reset();//重置baos即清空baos
                            options /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                        }


                        msg.thumbData = baos.toByteArray();
                        //构造一个Req
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // Scene 1 posts the image to the WeChat timeline instead of a chat.
                        req.scene = 1;
                        //调用api接口发送数据到微信
                        api.sendReq(req);

                        bm.recycle();

                    } else {

                        Luban.with(ScreenshotShareNewType2Activity.this)
                                .load(qr)
                                .ignoreBy(400)
                                .setTargetDir(qr.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        // 压缩开始前调用，可以在方法内启动 loading UI
                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType2Activity.this, "YOUR_WECHAT_APP_ID");
                                        //初始化WXImageObject和WXMediaMessage对象
                                        WXImageObject imgObj = new WXImageObject(bm);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        //压缩
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        // Same quality steps and 32 KB limit as the other
                                        // thumbnail loops.
                                        while (baos.toByteArray().length / 1024 > 32) {//循环判断压缩后图片是否大于32KB,大于继续压缩
                                            baos.reset();//重置baos即清空baos
                                            options /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                                        }


                                        msg.thumbData = baos.toByteArray();
                                        //构造一个Req
                                        String transaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg;
                                        // The compressed copy also goes to the timeline, matching
                                        // this button.
                                        req.scene = 1;
                                        //调用api接口发送数据到微信
                                        api.sendReq(req);

                                        bm.recycle();

                                    }

                                    // As with the chat button, a compression failure only logs and
                                    // nothing reaches WeChat.
                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // 当压缩过程出现问题时调用
                                        System.out.println(e.toString());
                                    }
                                }).launch();

                    }

                } catch (Exception e) {
                    // Logged only; the user sees no toast when the timeline share fails.
                    e.printStackTrace();
                }
            }
        });
    }

}
