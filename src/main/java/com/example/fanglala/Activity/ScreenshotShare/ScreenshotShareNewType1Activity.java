/*
 * Builds a poster screen for one house listing and shares a picture of it to WeChat, either to a
 * chat or to the timeline. onCreate binds the views and reads houseId, agentCommission and
 * houseCode from the launching Intent. It then fires two independent POST requests to
 * ConstUtils.apiUrl, one for the listing details and one for the agent's QR code. OkHttp answers
 * on worker threads, so each callback packs its result into a Message whose what value (0 error
 * text, 1 details, 2 QR code) tells messageHandler which views to fill on the main thread. The two
 * share buttons turn the scroll view into one bitmap, send it through Luban when it is large, and
 * hand it to the WeChat SDK with a small JPEG thumbnail.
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
import com.example.fanglala.R;
import com.example.fanglala.Listener.ValueListener;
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
 * The activity holds widget references bound once in initViews, the listing keys read from the
 * Intent, and the picture URL list that the details reply fills for the photo picker.
 */
public class ScreenshotShareNewType1Activity extends AppCompatActivity {

    private EditText titleEditText;
    private TextView areaText, roomInfoText, priceText, houseCodeText, agentNameText;
    private TextViewGroup labelGroup;
    private RelativeLayout rootLayout;
    /**
     * All three come from Intent extras in loadHouseData; houseId is sent with both requests,
     * agentCommission becomes the text of the last label chip, and houseCode is shown unchanged.
     */
    private String houseId, agentCommission, houseCode;
    private Button shareSessionButton, shareTimelineButton;
    private ScrollView screenshotScrollView;
    private ImageView photoImage1,photoImage2,photoImage3,photoImage4,qrCodeImage;
    private CircleImageView avatarImage;
    /**
     * Stays null until a what 1 message is handled, so a photo tapped before the details arrive
     * hands SelectPicView a null list; each later what 1 message replaces it with a fresh list.
     */
    private ArrayList<String> imageUrls;
    /**
     * Assigned in setListeners after the photo click listeners are attached; this works because
     * each onClick reads the field at tap time, not when the listener is created.
     */
    private ValueListener picSelectListener;
    //主线程Handle，接收消息并刷新UI
    private Handler messageHandler = new Handler(){
        // The no-argument Handler binds to the looper of the thread that constructs the activity,
        // which is the main thread, so handleMessage may touch views; the OkHttp callbacks never
        // update the UI themselves and send messages here instead.
        @Override
        public void handleMessage(Message msg) {
            //获取SharedPreferences里存储的用户登录信息
            String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType1Activity.this, "token", "").toString();
            //JSONObject对象用于解析json，下面声明供使用
            JSONObject jsonObject;
            //switch分支语句，判断消息的what值，根据不同的值，做出不同的更新操作
            switch (msg.what){
                // what 0 carries ready-made text, either the network failure notice or the
                // server's errorMsg for an "NK" result, and only shows it as a toast.
                case 0:{
                    Toast.makeText(ScreenshotShareNewType1Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    //token失效时清除本地保存的token
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        // equals compares string content because obj is a String here; only this
                        // exact server text clears the stored token, so later requests read the
                        // empty value back.
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType1Activity.this, "token", "");
                    }
                } break;
                case 1:{
                    // Replies can land after the user has left the screen; stopping when the
                    // activity is finishing or destroyed keeps Glide.with from being called on a
                    // destroyed activity, which Glide rejects with an exception, and isDestroyed
                    // only exists from API 17, hence the version guard.
                    if (ScreenshotShareNewType1Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType1Activity.this.isDestroyed())) break;
                    try {
                        // obj is the "data" object as JSON text; each get below throws
                        // JSONException on a missing key, so views set before that key keep their
                        // new values and the rest stay as they were.
                        jsonObject = new JSONObject(msg.obj.toString());
                        titleEditText.setText(jsonObject.get("title").toString());
                        // Joins two fields with a hyphen, e.g. area "Pudong" and villageName
                        // "Garden" give "Pudong-Garden".
                        areaText.setText(jsonObject.get("area").toString()+"-"+jsonObject.get("villageName").toString());
                        // Builds the room line from three fields, e.g. houseRoomNum 3,
                        // houseHallNum 2 and acreage 89 give "3房2厅/89㎡".
                        roomInfoText.setText(jsonObject.get("houseRoomNum").toString()+"房"+jsonObject.get("houseHallNum").toString()+"厅/"+jsonObject.get("acreage").toString()+"㎡");
                        // With no disk cache each load goes back to the URL; the loading image
                        // shows meanwhile and the default avatar replaces a failed load.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.loading)
                                .error(R.mipmap.avatar_default)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareNewType1Activity.this).load(jsonObject.get("avatar").toString()).apply(options).into(avatarImage);
                        agentNameText.setText(jsonObject.get("agentName").toString());
                        //对标签字符串进行拆分，获取到标签数组
                        String[] houseLabels = jsonObject.get("houseLabel").toString().split(",");
                        //如果标签容器中有子children，则清除所有children
                        labelGroup.removeAllViews();
                        //使用for循环，逐个创建TextView实例，然后添加到标签容器TextViewGroup中
                        for(int i=0; i<houseLabels.length; i++) {
                            //使用LayoutInflater inflate的方法创建TextView实例对象
                            TextView childText = (TextView) LayoutInflater.from(ScreenshotShareNewType1Activity.this).inflate(R.layout.text_child, null);
                            //给TextView实例对象设置文字
                            childText.setText(houseLabels[i]);
                            //给TextView实例对象定义字体大小
                            childText.setTextSize(9);
                            //给TextView实例对象定义字体颜色
                            childText.setTextColor(Color.parseColor("#ffffff"));
                            //将TextView实例添加到标签容器TextViewGroup中
                            labelGroup.addView(childText);
                        }
                        //单独创建佣金比例标签
                        TextView commissionText = (TextView) LayoutInflater.from(ScreenshotShareNewType1Activity.this).inflate(R.layout.text_child_2, null);
                        // The chips are rebuilt on every details message: removeAllViews drops the
                        // old ones, one white chip is inflated per comma-separated label, so "a,b"
                        // gives two chips and an empty houseLabel gives one empty chip because
                        // split returns one empty string, and this red commission chip is added
                        // after them.
                        commissionText.setText("佣金比例："+agentCommission);
                        commissionText.setTextSize(9);
                        commissionText.setTextColor(Color.parseColor("#FF3D2A"));
                        labelGroup.addView(commissionText);
                        // price is written after the chips, so a reply missing the price key
                        // leaves the chips rebuilt but the old price text in place.
                        priceText.setText(jsonObject.get("price").toString());
                        // This throws JSONException if "img" is not an array, and the catch below
                        // leaves the pictures as they were.
                        JSONArray array = jsonObject.getJSONArray("img");
                        //声明存放Url的ArrayList<String>数组
                        imageUrls = new ArrayList<>();
                        //使用for循环，将url逐个放到ArrayList<String>数组中去
                        for(int i=0; i<array.length(); i++) {
                            // Each element is stored in its string form; the list later feeds
                            // SelectPicView, where the user picks which of these URLs to show in
                            // each photo slot.
                            imageUrls.add(array.get(i).toString());
                        }
                        System.out.println(imageUrls);
                    } catch (JSONException e) {
                        // A parse error is only logged, and no toast is shown for it.
                        e.printStackTrace();
                    }
                } break;
                case 2:{
                    if (ScreenshotShareNewType1Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType1Activity.this.isDestroyed())) break;
                    try {
                        // obj is the QR-code reply's "data" object as JSON text; only its
                        // qrCodeUrl key is read, and a missing key is only logged.
                        jsonObject = new JSONObject(msg.obj.toString());
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.loading)
                                .error(R.mipmap.avatar_default)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // Uses the same placeholder, error image and no-disk-cache options as the
                        // avatar load.
                        Glide.with(ScreenshotShareNewType1Activity.this).load(jsonObject.get("qrCodeUrl").toString()).apply(options).into(qrCodeImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_share_new_layout_type1);

        //如果系统版本在21及其以上，需要更改状态栏颜色
        if (Build.VERSION.SDK_INT >= 21) {
            //获取当前Activity的DecorView
            View decorView = getWindow().getDecorView();
            //使用SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN和SYSTEM_UI_FLAG_LAYOUT_STABLE，使状态栏融到布局中
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //把状态栏设为透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // The order matters: loadHouseData writes to houseCodeText, so initViews must bind it
        // first, and setListeners wires clicks that read fields set by the other two.
        initViews();
        loadHouseData();
        setListeners();
    }

    /**
     * 方法说明：
     * 初始化布局中的各个控件
     */
    private void initViews(){
        // The casts assume each id in activity_screenshot_share_new_layout_type1 has the listed
        // view type; a mismatch fails with ClassCastException as soon as the screen opens.
        titleEditText = (EditText) findViewById(R.id.screenshot_share_new_type1_title_edittext);
        areaText = (TextView) findViewById(R.id.screenshot_share_new_type1_area_text);
        roomInfoText = (TextView) findViewById(R.id.screenshot_share_new_type1_roominfo_text);
        priceText = (TextView) findViewById(R.id.screenshot_share_new_type1_price_text);
        houseCodeText = (TextView) findViewById(R.id.screenshot_share_new_type1_houseCode_text);
        labelGroup = (TextViewGroup) findViewById(R.id.screenshot_share_new_type1_labelContainer);
        rootLayout = (RelativeLayout) findViewById(R.id.screenshot_share_new_type1_root_layout);
        shareSessionButton = (Button) findViewById(R.id.screenshot_share_new_type1_share_session_button);
        shareTimelineButton = (Button) findViewById(R.id.screenshot_share_new_type1_share_timeline_button);
        screenshotScrollView = (ScrollView) findViewById(R.id.screenshot_share_new_type1_root_scrollview);
        photoImage1 = (ImageView) findViewById(R.id.screenshot_share_new_type1_photo_1);
        photoImage2 = (ImageView) findViewById(R.id.screenshot_share_new_type1_photo_2);
        photoImage3 = (ImageView) findViewById(R.id.screenshot_share_new_type1_photo_3);
        photoImage4 = (ImageView) findViewById(R.id.screenshot_share_new_type1_photo_4);
        qrCodeImage = (ImageView) findViewById(R.id.screenshot_share_new_type1_qrcode_imageview);
        agentNameText = (TextView) findViewById(R.id.screenshot_share_new_type1_name);
        avatarImage = (CircleImageView) findViewById(R.id.screenshot_share_new_type1_icon_imageview);
    }

    /**
     * 方法说明：
     * 加载房源数据
     */
    private void loadHouseData(){
        //使用getIntent获取跳转时传过来的房源信息
        Intent intent = getIntent();
        // The caller must supply houseId, since both requests send it as the only key naming the
        // listing.
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode = intent.getStringExtra("houseCode");
        houseCodeText.setText(houseCode);
        // postDelayed with zero delay queues the runnable on the main looper, so it runs after
        // onCreate returns rather than inside it; enqueue then moves the network call itself off
        // the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取SharedPreferences里存储的用户登录信息
                String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType1Activity.this, "token", "").toString();
                //声明OkHttpClient对象，用于访问网络
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS);
                // A fresh client is built for each request with a three-second connect timeout;
                // read and write timeouts keep OkHttp's defaults.
                OkHttpClient client = builder.build();
                //构建FormBody对象，传入参数
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", token)
                        .add("houseId", houseId).build();
                //根据client及formBody，生成访问对象
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                //使用访问对象，异步访问网络
                Call call = client.newCall(request);
                // enqueue runs the call on an OkHttp worker thread and invokes the callback there,
                // which is why results go through messageHandler instead of touching views.
                call.enqueue(new Callback() {
                    //如果访问失败，则执行该方法
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //这里不能操作UI操作，可以通过Handler发送消息，由主线程Handler更新主线程UI
                        Message message = Message.obtain();
                        // Failure covers cases such as no network or passing the three-second
                        // connect limit; the user sees the refresh hint as a what 0 toast.
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        //停止指定的进度条显示
                        ProgressModule.dismissProgress();
                        //使用messageHandler发送更新消息到主UI线程
                        messageHandler.sendMessage(message);
                    }
                    //如果访问请求成功，则执行此方法
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //判断服务器返回信息
                        if (response.isSuccessful()) {
                            // A non-2xx response falls through with no message; only successful
                            // bodies are parsed.
                            try {
                                //在获取返回的json数据
                                JSONObject jsonObject;
                                // body().string() reads the whole body into memory and can be
                                // consumed only once.
                                String response_result = response.body().string();
                                jsonObject = new JSONObject(response_result);
                                //如果result为OK，则执行
                                if (jsonObject.getString("result").equals("OK")) {
                                    //解析JSONObject，获得"data"下的数据
                                    String data = jsonObject.get("data").toString();
                                    //实例化消息对象Message
                                    Message message = Message.obtain();
                                    //消息的what值设为1
                                    message.what = 1;
                                    // Only the "data" part is forwarded, as JSON text, so case 1
                                    // parses it again on the main thread.
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    // "NK" routes the server's errorMsg to case 0; any other
                                    // result value is dropped without a message.
                                    Message message1 = Message.obtain();
                                    message1.what = 0;
                                    message1.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message1);
                                }
                            } catch (JSONException e) {
                                // A malformed body or a missing "result" key is only logged.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);
        // Same pattern as the first runnable, but asks for the agent's QR code and routes success
        // to what 2; the two requests run in parallel and can answer in either order, which works
        // because cases 1 and 2 fill different views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取SharedPreferences里存储的用户登录信息
                String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType1Activity.this, "token", "").toString();
                //声明OkHttpClient对象，用于访问网络
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                //构建FormBody对象，传入参数
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", token)
                        .add("houseId",houseId).build();
                //根据client及formBody，生成访问对象
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                //使用访问对象，异步访问网络
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    //如果访问失败，则执行该方法
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //这里不能操作UI操作，可以通过Handler发送消息，由主线程Handler更新主线程UI
                        Message message = Message.obtain();
                        // Either request failing posts this toast, so losing both connections
                        // shows it twice.
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        //停止指定的进度条显示
                        ProgressModule.dismissProgress();
                        //使用messageHandler发送更新消息到主UI线程
                        messageHandler.sendMessage(message);
                    }
                    //如果访问请求成功，则执行此方法
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //判断服务器返回信息
                        if (response.isSuccessful()) {
                            try {
                                //在获取返回的json数据
                                JSONObject jsonObject;
                                String response_result = response.body().string();
                                //打印返回的信息
                                System.out.println(response_result);
                                jsonObject = new JSONObject(response_result);
                                //如果result为OK，则执行
                                if (jsonObject.getString("result").equals("OK")) {
                                    //解析JSONObject，获得"data"下的数据
                                    String data = jsonObject.get("data").toString();
                                    //实例化消息对象Message
                                    Message message = Message.obtain();
                                    //消息的what值设为2
                                    message.what = 2;
                                    // Only the "data" part is forwarded, as JSON text, for case 2
                                    // to parse.
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    // Same handling as the details request: errorMsg goes to case
                                    // 0, other result values are dropped.
                                    Message message1 = Message.obtain();
                                    message1.what = 0;
                                    message1.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message1);
                                }
                            } catch (JSONException e) {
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
     * 方法说明：
     * 设置控件监听器
     */
    private void setListeners(){
        // Each of the four photo slots opens the picker with its own slot number from 1 to 4,
        // which comes back as position so picSelectListener knows which ImageView to fill.
        photoImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType1Activity.this, imageUrls, picSelectListener, 1);
                selectPicView.show();
            }
        });
        photoImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType1Activity.this, imageUrls, picSelectListener, 2);
                selectPicView.show();
            }
        });
        photoImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType1Activity.this, imageUrls, picSelectListener, 3);
                selectPicView.show();
            }
        });
        photoImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType1Activity.this, imageUrls, picSelectListener, 4);
                selectPicView.show();
            }
        });
        // Loads the picked URL into the slot matching position; a position outside 1 to 4 is
        // ignored, and a failed load shows loading_failed rather than the default avatar.
        picSelectListener = new ValueListener() {
            @Override
            public void onValue(int position, String picUrl) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.loading)
                        .error(R.mipmap.loading_failed)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                if(position == 1){
                    Glide.with(ScreenshotShareNewType1Activity.this).load(picUrl).apply(options).into(photoImage1);
                } else if (position == 2){
                    Glide.with(ScreenshotShareNewType1Activity.this).load(picUrl).apply(options).into(photoImage2);
                } else if(position == 3){
                    Glide.with(ScreenshotShareNewType1Activity.this).load(picUrl).apply(options).into(photoImage3);
                } else if (position == 4){
                    Glide.with(ScreenshotShareNewType1Activity.this).load(picUrl).apply(options).into(photoImage4);
                }
            }
        };
        // Tapping the root layout closes the screen.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor shows only after the title is tapped; both share buttons hide it
                // again before capturing.
                titleEditText.setCursorVisible(true);
            }
        });
        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the cursor first keeps the caret out of the captured picture.
                titleEditText.setCursorVisible(false);
                // ConstUtils builds one bitmap from screenshotScrollView and saveBitmapToFile
                // writes it out; the size ConstUtils.getFileSize reports for that file then picks
                // the branch below.
                Bitmap longPic = ConstUtils.getScrollViewBitmap(ScreenshotShareNewType1Activity.this.screenshotScrollView);
                //将长图保存为文件
                File file = ConstUtils.saveBitmapToFile(longPic);
                try {
                    // Below 200 the saved file is decoded and shared directly; otherwise Luban
                    // compresses it first, and both branches build the same WeChat request.
                    if(ConstUtils.getFileSize(file) < 200){
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
                        // WXAPIFactory creates the SDK handle for the app id, and sendReq below
                        // hands the message to the WeChat app.
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType1Activity.this , appId);
                        WXImageObject imageObject = new WXImageObject(bitmap);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObject;

                        // 设置缩略图
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int quality = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                        // 设置微信缩略图大小不超过32k
                        while (baos.toByteArray().length / 1024 > 32) {
                            // compress appends to the stream, so without reset each attempt would
                            // add to the previous bytes and the measured size would only grow.
                            baos.reset(); //清除掉ByteArrayOutputStream
                            quality /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        // The current time in milliseconds becomes the transaction tag, which
                        // WeChat returns with its response so the reply can be matched to this
                        // request.
                        String transaction = String.valueOf (System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg ;
                        // WXSceneSession sends the picture to a chat the user picks in WeChat; the
                        // timeline button differs only in this scene value.
                        req.scene = SendMessageToWX.Req.WXSceneSession ;
                        api.sendReq(req);
                        // Frees the full decoded picture once the request has been handed over.
                        bitmap.recycle() ;
                    } else {
                        // Luban compresses in the background and reports the new file to
                        // onSuccess; ignoreBy(400) is the size below which Luban leaves a file
                        // uncompressed, and setTargetDir writes the output next to the original.
                        Luban.with(ScreenshotShareNewType1Activity.this)
                                .load(file)
                                .ignoreBy(400)
                                .setTargetDir(file.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        // Empty paths and paths ending in .gif, in any letter
                                        // case, are left uncompressed.
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        //开始压缩

                                    }

                                    // Receives the compressed file, whose parameter shadows the
                                    // outer file, then repeats the direct-share steps with the
                                    // chat scene.
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        //压缩成功后调用，返回压缩后的图片文件
                                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                        String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType1Activity.this , appId);
                                        WXImageObject imageObject = new WXImageObject(bitmap);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imageObject;

                                        // 设置缩略图
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int quality = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                        // 设置微信缩略图大小不超过32k
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset(); //清除掉ByteArrayOutputStream
                                            quality /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String transaction = String.valueOf (System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg ;
                                        req.scene = SendMessageToWX.Req.WXSceneSession ;
                                        api.sendReq(req);
                                        bitmap.recycle() ;
                                    }

                                    // A compression failure is only printed, so nothing is shared
                                    // and no toast appears.
                                    @Override
                                    public void onError(int index, Throwable e) {
                                        //当压缩过程出现问题时调用
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }

                } catch (Exception e) {
                    // Any exception on the share path is only logged, so the tap ends without
                    // feedback.
                    e.printStackTrace();
                }
            }
        });
        // Same capture, compress and send steps as the chat button; only req.scene differs, so
        // WeChat posts the picture to the user's timeline.
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleEditText.setCursorVisible(false);
                Bitmap longPic = ConstUtils.getScrollViewBitmap(ScreenshotShareNewType1Activity.this.screenshotScrollView);
                //将长图保存为文件
                File file = ConstUtils.saveBitmapToFile(longPic);
                try {
                    if(ConstUtils.getFileSize(file) < 200){
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType1Activity.this , appId);
                        WXImageObject imageObject = new WXImageObject(bitmap);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObject;

                        // 设置缩略图
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int quality = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                        // 设置微信缩略图大小不超过32k
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset(); //清除掉ByteArrayOutputStream
                            quality /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        String transaction = String.valueOf (System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg ;
                        // WXSceneTimeline is the only value that separates this path from the chat
                        // share.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline ;
                        api.sendReq(req);
                        bitmap.recycle() ;
                    } else {
                        Luban.with(ScreenshotShareNewType1Activity.this)
                                .load(file)
                                .ignoreBy(400)
                                .setTargetDir(file.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        //开始压缩

                                    }

                                    // Receives the compressed file and repeats the direct-share
                                    // steps with the timeline scene.
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        //压缩成功后调用，返回压缩后的图片文件
                                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                        String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType1Activity.this , appId);
                                        WXImageObject imageObject = new WXImageObject(bitmap);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imageObject;

                                        // 设置缩略图
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int quality = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                        // 设置微信缩略图大小不超过32k
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset(); //清除掉ByteArrayOutputStream
                                            quality /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String transaction = String.valueOf (System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg ;
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline ;
                                        api.sendReq(req);
                                        bitmap.recycle() ;
                                    }

                                    // A compression failure is only printed, and nothing is posted
                                    // to the timeline.
                                    @Override
                                    public void onError(int index, Throwable e) {
                                        //当压缩过程出现问题时调用
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }

                } catch (Exception e) {
                    // Any exception on the timeline path is only logged, with no message to the
                    // user.
                    e.printStackTrace();
                }
            }
        });
    }
}
