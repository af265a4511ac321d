/*
 * Shows a house listing as a shareable poster and sends a screenshot of it to WeChat. getDataMThod
 * reads the house id, commission and code from the launching Intent and posts two form requests to
 * ConstUtils.apiUrl, one for house details and one for a QR code. Their OkHttp callbacks run off
 * the main thread, so they pass results as Messages to messageHandler, which fills the views and
 * stores the image URL list surl. Tapping an image slot opens SelectPicView with surl, and the
 * chosen URL comes back through VListener into that slot. The two share buttons capture the scroll
 * view, compress it if it is large, and send it to a WeChat chat or to Moments.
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
 * Activity holding the poster views; every view update runs on the main thread, either in click
 * handlers or in messageHandler.
 */
public class ScreenshotShareNewType7Activity extends AppCompatActivity {

    /**
     * Editable title; its cursor is shown on tap and hidden before each screenshot so the caret is
     * not captured in the shared picture.
     */
    private EditText Json_title;
    private TextView Json_location,Json_room,Json_price,housecode;
    /**
     * Label container; case 1 of messageHandler empties it and refills it with one chip per label
     * plus a trailing commission chip.
     */
    private TextViewGroup Json_label;
    private RelativeLayout returnlayout;
    private Button sharewx,shareframe;
    /**
     * Passed to ConstUtils.getScrollViewBitmap by both share buttons to produce the picture that
     * is sent.
     */
    private ScrollView scrollView;

    /**
     * Four picture slots, numbered 1 to 4 in the SelectPicView calls and in the checks inside
     * VListener.onValue.
     */
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    /**
     * Filled by Glide from the qrCodeUrl field of the QR-code response in case 2.
     */
    private ImageView qrcodeImageView;

    /**
     * Intent extras read in getDataMThod; houseId is sent with both requests, agentCommission goes
     * into the commission chip and houseCode straight into the housecode view.
     */
    private String houseId;
    private String agentCommission;
    private String houseCode;

    /**
     * Assigned in setonclick after the image click listeners are attached; those listeners read
     * the field only when tapped, so they get the assigned instance.
     */
    private ValueListener VListener;
    /**
     * Image URLs from the latest successful detail response, rebuilt in case 1; it stays null
     * until that message is handled.
     */
    private ArrayList<String> surl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshare_newtype7);
        // On API 21 and up the layout extends under a transparent status bar; older versions keep
        // the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // init must run first, because getDataMThod writes to housecode and setonclick attaches
        // listeners to the views that init looks up.
        init();
        getDataMThod();
        setonclick();
    }

    private void init() {
        Json_title=(EditText)findViewById(R.id.houseinfotitle_newstyle7);
        Json_location=(TextView)findViewById(R.id.location_newstyle7);
        Json_room=(TextView)findViewById(R.id.roomhall_newstyle7);
        Json_price=(TextView)findViewById(R.id.houseprice_newstyle7);
        housecode=(TextView)findViewById(R.id.housecode_newstyle7);
        Json_label=(TextViewGroup)findViewById(R.id.Linearlayout_identifing_newstyle7);

        returnlayout=(RelativeLayout)findViewById(R.id.backlayout_newstyle7);
        sharewx=(Button)findViewById(R.id.sharewx_btn_newstyle7);
        shareframe=(Button)findViewById(R.id.shareframe_btn_newstyle7);
        scrollView=(ScrollView)findViewById(R.id.scrollview_newstyle7);


        img1=(ImageView)findViewById(R.id.image1_newstyle7);
        img2=(ImageView)findViewById(R.id.image2_newstyle7);
        img3=(ImageView)findViewById(R.id.image3_newstyle7);
        img4=(ImageView)findViewById(R.id.image4_newstyle7);

        qrcodeImageView=(ImageView)findViewById(R.id.qrcode_newstyle7);

    }

    /**
     * Reads the three extras, shows houseCode at once, and starts the detail and QR-code requests.
     */
    private void getDataMThod() {
        Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode=intent.getStringExtra("houseCode");
        housecode.setText(houseCode);
        // Both runnables are posted with zero delay to the main looper, so they run after onCreate
        // returns; the two responses can come back in either order.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Token saved in shared preferences; when none is stored, the default passed here
                // is sent instead.
                String token=SharedPreferencesUtils.getParam(ScreenshotShareNewType7Activity.this,"token","").toString();
                // Each request builds its own client with a 3-second connect timeout; a timeout or
                // other I/O error arrives in onFailure.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token",token)
                        .add("houseId",houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                // enqueue runs the call on OkHttp's worker threads, so these callbacks do not
                // touch views and hand their results to messageHandler instead.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // what 0 means "show msg.obj as a toast"; here the text is a fixed
                        // network-error message.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response, or a result other than OK or NK, sends no message
                        // and leaves the screen unchanged.
                        if (response.isSuccessful()) {
                            String string = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                // getString throws JSONException when "result" is missing, which
                                // ends in the catch below with only a printed trace.
                                if (jsonObject.getString("result").equals("OK")) {
                                    // data is forwarded as its JSON text and parsed again in case
                                    // 1 on the main thread.
                                    String string1 = jsonObject.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what=1;
                                    msg.obj = string1;
                                    messageHandler.sendMessage(msg);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    // NK replies carry the server's explanation in errorMsg, which
                                    // case 0 shows as a toast.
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
        // Same request shape as the one above, but with action doGetAgentHouseQrCode; its OK data
        // goes out as what 2.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String token=SharedPreferencesUtils.getParam(ScreenshotShareNewType7Activity.this,"token","").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token",token)
                        .add("houseId",houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String string = response.body().string();
                            System.out.println(string);
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                if (jsonObject.getString("result").equals("OK")) {
                                    String string1 = jsonObject.get("data").toString();
                                    Message msg = Message.obtain();
                                    // what 2 routes this data to the QR-code branch of
                                    // messageHandler.
                                    msg.what=2;
                                    msg.obj = string1;
                                    messageHandler.sendMessage(msg);
                                } else if (jsonObject.getString("result").equals("NK")) {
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

    /**
     * Created while the activity object is constructed on the main thread, so it is bound to the
     * main looper and handleMessage may update views. what 0 shows a toast, 1 fills the house
     * details, 2 loads the QR code; any other value is ignored.
     */
    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            JSONArray img;
            final String s_token= SharedPreferencesUtils.getParam(ScreenshotShareNewType7Activity.this, "token", "").toString();
            switch(msg.what){
                case 0:
                    Toast.makeText(ScreenshotShareNewType7Activity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // When the toast text equals the server's invalid-or-expired-token message,
                    // the stored token is reset so later requests no longer send the rejected one.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录"))
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType7Activity.this,"token","");
                    break;
                case 1:
                    try {
                        // Any missing key below throws JSONException, which skips every remaining
                        // field of this message, including the image list.
                        JSONObject jsondata = new JSONObject(msg.obj.toString());
                        Json_title.setText(jsondata.get("title").toString());
                        // Example: area "A" and villageName "B" show as "A-B".
                        Json_location.setText(jsondata.get("area").toString() + "-" + jsondata.get("villageName").toString());
                        // Example: houseRoomNum 3, houseHallNum 2 and acreage 89 show as
                        // "3房2厅/89㎡".
                        Json_room.setText(jsondata.get("houseRoomNum").toString()+"房"+
                                jsondata.get("houseHallNum").toString()+"厅"+"/"+
                                jsondata.get("acreage").toString()+"㎡");

                        String label=jsondata.get("houseLabel").toString();
                        // "a,b,c" yields three chips; an empty houseLabel still yields one empty
                        // string from split, so one blank chip.
                        String[] labellist=label.split(",");
                        // Clearing first keeps a repeated detail message from stacking old chips
                        // next to new ones.
                        Json_label.removeAllViews();
                        for(int i=0;i<labellist.length;i++){
                            // Inflated with a null parent, so the layout params written on the
                            // chip layout's root element are not applied when it is added.
                            TextView t=(TextView)LayoutInflater.from(ScreenshotShareNewType7Activity.this).inflate(R.layout.textview_for_label,null);
                            t.setText(labellist[i]);
                            t.setTextSize(9f);
                            t.setTextColor(Color.parseColor("#ffffff"));
                            Json_label.addView(t);
                        }
                        // Added after the loop, so the commission chip is always the last child of
                        // the label container.
                        TextView tt=(TextView)LayoutInflater.from(ScreenshotShareNewType7Activity.this).inflate(R.layout.textview_for_agentcommission,null);
                        tt.setText("佣金比例："+agentCommission);
                        tt.setTextSize(9f);
                        tt.setTextColor(Color.parseColor("#FF3D2A"));
                        Json_label.addView(tt);

                        Json_price.setText(jsondata.get("price").toString());
                        // Any "img" that is not a JSON array throws JSONException, which this
                        // catch handles.
                        img = jsondata.getJSONArray("img");
                        // Rebuilt from scratch on each detail message, keeping the order in which
                        // the server lists the URLs.
                        surl=new ArrayList<String>();
                        for(int i=0;i<img.length();i++){
                            surl.add(img.get(i).toString());
                        }
                        System.out.println(surl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // A QR response that arrives after the user has left is dropped here, since
                    // Glide rejects a destroyed activity; isDestroyed exists only from API 17,
                    // hence the version check.
                    if (ScreenshotShareNewType7Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType7Activity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject=new JSONObject(msg.obj.toString());
                        // Disk caching is off, so each visit fetches the QR image again; the
                        // placeholder shows while loading and the warning picture on failure.
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.drawable.nopic_300x)
                                .error(R.drawable.warning_pic)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareNewType7Activity.this).load(jsonObject.get("qrCodeUrl").toString())
                                .apply(requestOptions)
                                .into(qrcodeImageView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Wires every click handler. Each image slot opens SelectPicView with the current surl, the
     * listener and its own slot number, and the pick returns through VListener.onValue with that
     * same number.
     */
    private void setonclick() {
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // surl and VListener are read at tap time, so a tap before the detail response
                // arrives passes the list as it is then.
                new SelectPicView(ScreenshotShareNewType7Activity.this,surl,VListener,1).show();
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareNewType7Activity.this,surl,VListener,2).show();
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareNewType7Activity.this,surl,VListener,3).show();
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareNewType7Activity.this,surl,VListener,4).show();
            }
        });
        // Loads the picture chosen in SelectPicView into the image slot it was opened from
        VListener=new ValueListener() {
            @Override
            public void onValue(int i, String url) {
                // Unlike the QR image, a failed load here falls back to nopic_2 rather than the
                // warning picture.
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.nopic_300x)
                        .error(R.drawable.nopic_2)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                // Slot numbers outside 1 to 4 load nothing.
                if(i==1){
                    Glide.with(ScreenshotShareNewType7Activity.this).load(url)
                            .apply(requestOptions)
                            .into(img1);
                }
                else if(i==2){
                    Glide.with(ScreenshotShareNewType7Activity.this).load(url)
                            .apply(requestOptions)
                            .into(img2);
                }
                else if(i==3){
                    Glide.with(ScreenshotShareNewType7Activity.this).load(url)
                            .apply(requestOptions)
                            .into(img3);
                }
                else if(i==4){
                    Glide.with(ScreenshotShareNewType7Activity.this).load(url)
                            .apply(requestOptions)
                            .into(img4);
                }
            }

        };

        returnlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen; requests already enqueued still complete and post to
                // messageHandler, where case 2 checks the activity state.
                finish();
            }
        });
        Json_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the caret again after a share hid it.
                Json_title.setCursorVisible(true);
            }
        });
        // Shares the captured poster to a WeChat chat; the shareframe handler below runs the same
        // steps but targets Moments.
        sharewx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden before capture so the caret is not drawn into the screenshot.
                Json_title.setCursorVisible(false);
                byte[] bmpByte=null;
                double length = -1;
                // Captures the scroll view and writes it to a file whose measured size picks the
                // branch below.
                Bitmap bmp = ConstUtils.getScrollViewBitmap(scrollView);
                File image = ConstUtils.saveBitmapToFile(bmp);
                try {
                    // Inside the try, so a failure here or anywhere in the direct-share branch
                    // only prints a stack trace and nothing is sent.
                    length = ConstUtils.getFileSize(image);
                    // Small screenshots are shared directly, larger ones are compressed first
                    if (length < 200) {
                        String path = image.getPath();
                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                        // A new API object is created for each share from the app id string.
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType7Activity.this, "YOUR_WECHAT_APP_ID");

                        // The full screenshot travels as the image object; thumbData below is a
                        // separate small preview.
                        WXImageObject imgObj = new WXImageObject(bitmap);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        // The thumbnail is forced to 120x120, so a tall screenshot is squashed
                        // rather than cropped.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        ByteArrayOutputStream baos=new ByteArrayOutputStream();
                        int options=100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,baos);
                        // Lower the quality until the thumbnail fits into 32 KB
                        while (baos.toByteArray().length/1024>32){
                            baos.reset();
                            options=options/10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,baos);
                        }
                        bmpByte = baos.toByteArray();

                        msg.thumbData = bmpByte;

                        // Current time in milliseconds as the transaction string that identifies
                        // this request.
                        String buildTransaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction;
                        req.message = msg;
                        // WXSceneSession sends the image to a chat the user picks in WeChat.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        // Frees the decoded full-size bitmap's pixel memory once the request has
                        // been handed to sendReq.
                        bitmap.recycle();
                    }
                    else {
                        // Larger files go through Luban, which compresses in the background and
                        // delivers the result to onSuccess later, outside this try block.
                        Luban.with(ScreenshotShareNewType7Activity.this)
                                .load(image)
                                .ignoreBy(400)
                                .setTargetDir(image.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        // Only non-empty paths that do not end in .gif are
                                        // compressed.
                                        return !TextUtils.isEmpty(path)
                                                && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {

                                        String path = file.getPath();
                                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType7Activity.this, "YOUR_WECHAT_APP_ID");

                                        WXImageObject imgObj = new WXImageObject(bitmap);

                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                                        ByteArrayOutputStream bos=new ByteArrayOutputStream();
                                        int options=100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,bos);
                                        while (bos.toByteArray().length/1024>32){
                                            bos.reset();
                                            options=options/10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,bos);
                                        }
                                        byte[] bmpByte = bos.toByteArray();
                                        msg.thumbData = bmpByte;

                                        String buildTransaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = buildTransaction;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                        api.sendReq(req);
                                        bitmap.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // A compression failure is only printed; nothing is shared
                                        // and no toast appears.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Same flow as sharewx, capture, size check, optional Luban compression, but both branches
        // post to Moments.
        shareframe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden before capture, as in sharewx, so the caret stays out of the picture.
                Json_title.setCursorVisible(false);
                byte[] bmpByte=null;
                double length = -1;
                Bitmap bmp = ConstUtils.getScrollViewBitmap(scrollView);
                File image = ConstUtils.saveBitmapToFile(bmp);
                try {
                    length = ConstUtils.getFileSize(image);
                    if (length < 200) {
                        String path = image.getPath();
                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType7Activity.this, "YOUR_WECHAT_APP_ID");

                        WXImageObject imgObj = new WXImageObject(bitmap);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                        ByteArrayOutputStream baos=new ByteArrayOutputStream();
                        int options=100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,baos);
                        // Same thumbnail budget as in sharewx: quality falls from 100 to 10 to 1
                        // until the integer KB count is 32 or less.
                        while (baos.toByteArray().length/1024>32){
                            baos.reset();
                            options=options/10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,baos);
                        }
                        bmpByte = baos.toByteArray();

                        msg.thumbData = bmpByte;

                        String buildTransaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction;
                        req.message = msg;
                        // WXSceneTimeline posts the image to Moments instead of a chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                        bitmap.recycle();
                    }
                    else {
                        // As in sharewx, the compressed result is shared from onSuccess after
                        // launch returns.
                        Luban.with(ScreenshotShareNewType7Activity.this)
                                .load(image)
                                .ignoreBy(400)
                                .setTargetDir(image.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        return !TextUtils.isEmpty(path)
                                                && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {

                                        String path = file.getPath();
                                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType7Activity.this, "YOUR_WECHAT_APP_ID");

                                        WXImageObject imgObj = new WXImageObject(bitmap);

                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                                        ByteArrayOutputStream bos=new ByteArrayOutputStream();
                                        int options=100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,bos);
                                        while (bos.toByteArray().length/1024>32){
                                            bos.reset();
                                            options=options/10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG,options,bos);
                                        }
                                        byte[] bmpByte = bos.toByteArray();
                                        msg.thumbData = bmpByte;

                                        String buildTransaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = buildTransaction;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                        // Moments again in the compressed path, matching the
                                        // direct branch above.
                                        api.sendReq(req);
                                        bitmap.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // Failure is printed only; the user sees no message.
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
