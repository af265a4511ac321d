/*
 * Builds a shareable picture of one house listing and sends it through the WeChat SDK, either to a
 * chat or to Moments. onCreate binds the views, then starts two background POSTs to
 * ConstUtils.apiUrl, one for the listing details and one for a QR code, and then wires the click
 * handlers. The OkHttp callbacks never touch views; they hand their results as Message objects to
 * the handler field, which fills in the title, tags, price, image URL list and QR image on the
 * main thread. Sharing saves a bitmap of the ScrollView to a file, then sends either that file or
 * a Luban-compressed copy.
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
 * Expects the launching Intent to carry the houseId, agentCommission and houseCode string extras,
 * which loadData reads.
 */
public class ScreenshotShareType2Activity extends AppCompatActivity {

    /**
     * The title is editable, so the user can change it before the capture; the cursor is shown
     * only while editing so it stays out of the shared image.
     */
    private EditText etTitle;
    private TextView tvArea;
    private TextView tvRoomInfo;
    /**
     * Rebuilt from scratch each time a detail message arrives: server labels first, then one red
     * commission tag.
     */
    private TextViewGroup tagGroup;
    private TextView tvPrice;
    private TextView tvHouseCode;
    private ImageView ivPic1;
    private ImageView ivPic2;
    private ImageView ivPic3;
    private ImageView ivPic4;
    private ImageView ivPic5;
    private ImageView ivPic6;
    /**
     * Filled only by the handler's what == 2 branch, from the qrCodeUrl returned by the QR
     * request.
     */
    private ImageView ivQrCode;
    private RelativeLayout rootLayout;
    private Button btnSendWeChat;
    private Button btnSendMoments;
    /**
     * The source of the shared image: both share buttons pass it to
     * ConstUtils.getScrollViewBitmap.
     */
    private ScrollView scrollView;

    /**
     * Stays null until the handler's what == 1 branch runs; each detail message replaces it with a
     * new list, which every SelectPicView then receives.
     */
    private ArrayList<String> imageUrls;
    /**
     * Assigned in bindListeners after the six picture click listeners are set, which works because
     * those listeners read this field at click time, not when they are created.
     */
    private ValueListener listener;
    //房源id
    private String houseId;
    /**
     * Comes from the Intent, not from the server, and is shown as the last, red tag.
     */
    private String agentCommission;
    /**
     * Only displayed in tvHouseCode; neither network request sends it.
     */
    private String houseCode;

    /**
     * Created on the main thread while the activity is built, so handleMessage runs there and may
     * update views; what 0 carries error text, what 1 the detail JSON, and what 2 the QR JSON,
     * each as a String in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(ScreenshotShareType2Activity.this, "token", "").toString();
            switch (msg.what) {
                // obj is either the fixed network-failure text or the server's errorMsg; an exact
                // match with the token-rejection text clears the stored token, so later reads get
                // the empty default.
                case 0:
                    Toast.makeText(ScreenshotShareType2Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareType2Activity.this, "token", "");
                    }
                    break;
                case 1:
                    try {
                        // get throws JSONException for any missing key, which ends the update
                        // early; views already set above that key keep their new values, and
                        // imageUrls is left unchanged.
                        JSONObject jsonObjectData = new JSONObject(msg.obj.toString());
                        etTitle.setText(jsonObjectData.get("title").toString());
                        tvArea.setText(jsonObjectData.get("area").toString() + "-" + jsonObjectData.get("villageName").toString());
                        // Example: houseRoomNum 3, houseHallNum 2 and acreage 89 give "3房2厅/89㎡".
                        tvRoomInfo.setText(jsonObjectData.get("houseRoomNum").toString() + "房" + jsonObjectData.get("houseHallNum").toString() + "厅/" + jsonObjectData.get("acreage").toString() + "㎡");
                        String strLabel = jsonObjectData.get("houseLabel").toString();
                        // A value of "a,b" gives two tags; an empty houseLabel still yields one
                        // empty string and so one blank tag.
                        String[] labelArr = strLabel.split(",");
                        // Clearing first keeps a repeated detail message from stacking duplicate
                        // tags.
                        tagGroup.removeAllViews();
                        for (int i = 0; i < labelArr.length; i++) {
                            TextView textView = (TextView) LayoutInflater.from(ScreenshotShareType2Activity.this).inflate(R.layout.type2_tag_group, null);
                            textView.setText(labelArr[i]);
                            textView.setTextSize(10);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            tagGroup.addView(textView);
                        }
                        // Always appended after the server labels, even when there are none, so
                        // the commission tag is the last child.
                        TextView textView2 = (TextView) LayoutInflater.from(ScreenshotShareType2Activity.this).inflate(R.layout.type2_tag_group_red, null);
                        textView2.setText("佣金比例：" + agentCommission);
                        textView2.setTextSize(10);
                        textView2.setTextColor(Color.parseColor("#eb1a27"));
                        tagGroup.addView(textView2);
                        tvPrice.setText(jsonObjectData.get("price").toString());
                        // This throws JSONException if "img" is not an array, and the catch below
                        // handles it.
                        JSONArray jsonArray= jsonObjectData.getJSONArray("img");
                        // A fresh list per message, so URLs from an earlier response never mix
                        // with the current ones.
                        imageUrls=new ArrayList<String>();
                        for(int i=0;i<jsonArray.length();i++){
                            imageUrls.add(jsonArray.get(i).toString());
                        }
                        System.out.println(imageUrls);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Glide refuses to start a load for a destroyed activity, and a late QR
                    // response could arrive after the user closed the screen; isDestroyed exists
                    // only from API 17, so older devices check isFinishing alone.
                    if (ScreenshotShareType2Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareType2Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObjectData = new JSONObject(msg.obj.toString());
                        // No disk cache, so each load fetches the QR image again; a placeholder
                        // shows while it loads and a fixed image if the load fails.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.opacity)
                                .error(R.mipmap.listxq)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareType2Activity.this)
                                .load(jsonObjectData.get("qrCodeUrl").toString())
                                .apply(options)
                                .into(ivQrCode);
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
        // Must come before initViews, because findViewById looks up views in this layout.
        setContentView(R.layout.activity_screenshot_share_type2);
        // setStatusBarColor needs API 21; the two flags let the layout extend under the status
        // bar, which is made transparent here.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // The order matters: loadData writes to tvHouseCode, and bindListeners attaches to views,
        // so both need the views that initViews binds.
        initViews();
        loadData();
        bindListeners();


    }

    private void initViews() {
        etTitle = (EditText) findViewById(R.id.et_title);
        tvArea = (TextView) findViewById(R.id.tv_area);
        tvRoomInfo= (TextView) findViewById(R.id.tv_room_information);
        tvPrice= (TextView) findViewById(R.id.tv_price);
        tvHouseCode= (TextView) findViewById(R.id.tv_house_code);
        tagGroup= (TextViewGroup) findViewById(R.id.tv_group);
        rootLayout= (RelativeLayout) findViewById(R.id.rl_root_layout);
        btnSendWeChat= (Button) findViewById(R.id.btn_send_wechat);
        btnSendMoments= (Button) findViewById(R.id.btn_send_moments);
        scrollView= (ScrollView) findViewById(R.id.sv);
        ivPic1= (ImageView) findViewById(R.id.iv_pic_1);
        ivPic2= (ImageView) findViewById(R.id.iv_pic_2);
        ivPic3= (ImageView) findViewById(R.id.iv_pic_3);
        ivPic4= (ImageView) findViewById(R.id.iv_pic_4);
        ivPic5= (ImageView) findViewById(R.id.iv_pic_5);
        ivPic6= (ImageView) findViewById(R.id.iv_pic_6);
        ivQrCode= (ImageView) findViewById(R.id.iv_qr_code);
    }

    private void loadData() {
        Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission =intent.getStringExtra("agentCommission");
        houseCode=(intent.getStringExtra("houseCode"));
        // Shown right away from the Intent, before either network response arrives.
        tvHouseCode.setText(houseCode);
        // A zero delay still queues the runnable on the main looper, so it runs after onCreate
        // returns; the request itself is enqueued, so no network work happens on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取房源详细信息
                final String token= SharedPreferencesUtils.getParam(ScreenshotShareType2Activity.this, "token", "").toString();
                // Each request builds its own client, with a 3-second connect timeout.
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                FormBody requestBody=new FormBody.Builder()
                        .add("action","doGetHouseInfoForPhotoShare")
                        .add("token",token)
                        .add("houseId",houseId)
                        .build();
                Request request=new Request.Builder().post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // OkHttp calls these methods on its worker thread, so results reach the views only
                // through handler.sendMessage.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any IOException, including the connect timeout, shows the same fixed
                        // text through the what == 0 branch.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx HTTP status sends no message at all, so the screen stays as it
                        // was.
                        if (response.isSuccessful()) {
                            try {
                                // The body can be read only once, so it is kept in res for
                                // parsing.
                                String res = response.body().string();
                                JSONObject jsonObjectAll = new JSONObject(res);
                                // "OK" forwards data as a string to what == 1, and "NK" forwards
                                // errorMsg to what == 0; any other result sends nothing. A missing
                                // result key throws and lands in the catch.
                                if (jsonObjectAll.getString("result").equals("OK")) {
                                    String strData = jsonObjectAll.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = strData;
                                    handler.sendMessage(message);
                                } else if (jsonObjectAll.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObjectAll.getString("errorMsg");
                                    handler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // Parse failures are only logged; the user sees no toast.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);
        // The QR code request sends the houseId with the token.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取二维码链接
                final String token= SharedPreferencesUtils.getParam(ScreenshotShareType2Activity.this, "token", "").toString();
                // Same request pattern as the detail call, with a different action; its data goes
                // to what == 2 and must contain qrCodeUrl.
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                FormBody requestBody=new FormBody.Builder()
                        .add("action","doGetAgentHouseQrCode")
                        .add("token",token).add("houseId",houseId)
                        .build();
                Request request=new Request.Builder().post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String res = response.body().string();
                                JSONObject jsonObjectAll = new JSONObject(res);
                                // The data object is passed on as a string and parsed again on the
                                // main thread.
                                if (jsonObjectAll.getString("result").equals("OK")) {
                                    String strData = jsonObjectAll.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.obj = strData;
                                    handler.sendMessage(message);
                                } else if (jsonObjectAll.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObjectAll.getString("errorMsg");
                                    handler.sendMessage(message);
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
     * Wires the six picture slots to a picker, the picker's result back to the matching slot,
     * closing on a background tap, and the two share buttons.
     */
    private void bindListeners() {
        //选择图像
        ivPic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each slot passes its own index from 1 to 6; the picker reports the choice back
                // through listener.onValue with that same index.
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareType2Activity.this,imageUrls,listener,1);
                selectPicView.show();
            }
        });
        ivPic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareType2Activity.this,imageUrls,listener,2);
                selectPicView.show();
            }
        });
        ivPic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareType2Activity.this,imageUrls,listener,3);
                selectPicView.show();
            }
        });
        ivPic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareType2Activity.this,imageUrls,listener,4);
                selectPicView.show();
            }
        });
        ivPic5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareType2Activity.this,imageUrls,listener,5);
                selectPicView.show();
            }
        });
        ivPic6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareType2Activity.this,imageUrls,listener,6);
                selectPicView.show();
            }
        });
        // Maps the slot index to its ImageView and loads the chosen URL into it without a disk
        // cache; an index outside 1 to 6 changes nothing.
        listener=new ValueListener() {
            @Override
            public void onValue(int position, String url) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.opacity)
                        .error(R.mipmap.tupian)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                if(position==1) {
                    Glide.with(ScreenshotShareType2Activity.this)
                            .load(url)
                            .apply(options)
                            .into(ivPic1);
                }else if(position==2){
                    Glide.with(ScreenshotShareType2Activity.this)
                            .load(url)
                            .apply(options)
                            .into(ivPic2);
                }else if(position==3){
                    Glide.with(ScreenshotShareType2Activity.this)
                            .load(url)
                            .apply(options)
                            .into(ivPic3);
                }else if(position==4){
                    Glide.with(ScreenshotShareType2Activity.this)
                            .load(url)
                            .apply(options)
                            .into(ivPic4);
                }else if(position==5){
                    Glide.with(ScreenshotShareType2Activity.this)
                            .load(url)
                            .apply(options)
                            .into(ivPic5);
                }else if(position==6){
                    Glide.with(ScreenshotShareType2Activity.this)
                            .load(url)
                            .apply(options)
                            .into(ivPic6);
                }
            }
        };
        //结束当前activity
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the root layout closes the screen.
                finish();
            }
        });
        etTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the cursor for editing; each share button hides it again before the
                // capture.
                etTitle.setCursorVisible(true);
            }
        });
        //发送给微信好友
        btnSendWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the cursor so it does not appear in the captured bitmap.
                etTitle.setCursorVisible(false);
                // The saved file is the input to both branches below: it is sent as is when small
                // enough, or handed to Luban otherwise.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(scrollView);
                File file = ConstUtils.saveBitmapToFile(bitmap);
                try {
                    // Files whose ConstUtils.getFileSize value is under 200.0 are decoded and sent
                    // directly; all others go through Luban first.
                    if (ConstUtils.getFileSize(file) < 200.0) {
                        Bitmap decodeFilesBitmap = BitmapFactory.decodeFile(file.getPath());
                        IWXAPI iwxapi = WXAPIFactory.createWXAPI(ScreenshotShareType2Activity.this,
                                "YOUR_WECHAT_APP_ID");
                        WXImageObject wxImageObject = new WXImageObject(decodeFilesBitmap);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = wxImageObject;
                        // Scaled to exactly 120×120 pixels whatever the screenshot's aspect ratio,
                        // and used only as the thumbnail.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(decodeFilesBitmap, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options1 = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        // The size is compared in whole kilobytes after integer division: 33,000
                        // bytes gives 32 and passes, while 40,000 bytes gives 39 and triggers a
                        // retry. Quality drops 100, 10, 1 across retries.
                        while ((baos.toByteArray().length / 1024) > 32) {
                            baos.reset();
                            options1 /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options1, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        // The current time in milliseconds serves as the request's transaction
                        // tag.
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneSession sends the image to a chat; the Moments button uses
                        // WXSceneTimeline instead.
                        req.scene = SendMessageToWX.Req.WXSceneSession;//WXSceneSession = 0; // 聊天界面// WXSceneTimeline = 1; // 朋友圈
                        iwxapi.sendReq(req);
                        decodeFilesBitmap.recycle();
                    } else {
                        // The compressed output path comes from file.getParent(), so the output goes
                        // into the same directory.
                        Luban.with(ScreenshotShareType2Activity.this)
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
                                    public void onStart() {}

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // This file parameter shadows the outer one and is Luban's
                                        // output, written into the screenshot's own directory.
                                        Bitmap decodeFileBitmap = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI iwxapi = WXAPIFactory.createWXAPI(ScreenshotShareType2Activity.this,
                                                "YOUR_WECHAT_APP_ID");
                                        WXImageObject wxImageObject = new WXImageObject(decodeFileBitmap);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = wxImageObject;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(decodeFileBitmap, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset();
                                            options /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String transaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneSession;//WXSceneSession = 0; // 聊天界面// WXSceneTimeline = 1; // 朋友圈
                                        iwxapi.sendReq(req);
                                        decodeFileBitmap.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // A compression error is only printed, and nothing is
                                        // shared.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                } catch (Exception e) {
                    // Covers getFileSize, decoding, the thumbnail loop and the SDK call in the
                    // direct branch; any exception is logged and no share is sent.
                    e.printStackTrace();
                }
            }
        });

        //点击微信朋友圈
        btnSendMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same capture and send flow as the chat button; only req.scene differs.
                etTitle.setCursorVisible(false);
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(scrollView);
                File file = ConstUtils.saveBitmapToFile(bitmap);
                try {
                    //发送原图
                    if (ConstUtils.getFileSize(file) < 200.0) {
                        Bitmap decodeFileBitmap = BitmapFactory.decodeFile(file.getPath());
                        IWXAPI iwxapi = WXAPIFactory.createWXAPI(ScreenshotShareType2Activity.this,
                                "YOUR_WECHAT_APP_ID");
                        WXImageObject wxImageObject = new WXImageObject(decodeFileBitmap);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject =  wxImageObject;
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(decodeFileBitmap, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options1 = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        while ((baos.toByteArray().length / 1024) > 32) {
                            baos.reset();
                            options1 /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options1, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneTimeline posts to Moments instead of a chat.
                        req.scene =  SendMessageToWX.Req.WXSceneTimeline;//WXSceneSession = 0; // 聊天界面// WXSceneTimeline = 1; // 朋友圈
                        iwxapi.sendReq(req);
                        decodeFileBitmap.recycle();
                    } else { //压缩后发送
                        Luban.with(ScreenshotShareType2Activity.this)
                                .load(file)
                                .ignoreBy(400)
                                .setTargetDir(file.getParent())//缓存压缩图片路径
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override  public void onStart() {}

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // Decodes Luban's compressed output and builds the same
                                        // 120×120 thumbnail and size loop as the direct branch
                                        // before sending to Moments.
                                        Bitmap decodeFileBitmap = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI iwxapi = WXAPIFactory.createWXAPI(ScreenshotShareType2Activity.this,
                                                "YOUR_WECHAT_APP_ID");
                                        WXImageObject wxImageObject = new WXImageObject(decodeFileBitmap);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = wxImageObject;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(decodeFileBitmap, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset();
                                            options /= 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String transaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;//WXSceneSession = 0; // 聊天界面// WXSceneTimeline = 1; // 朋友圈
                                        iwxapi.sendReq(req);
                                        decodeFileBitmap.recycle();
                                    }

                                    @Override  public void onError(int index, Throwable e) {
                                        // Like the chat branch, a compression failure is only
                                        // printed, and nothing is posted.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
