/*
 * Shows a shareable house card. It reads the house id, code and commission from the launching
 * intent, fetches the house details and an agent QR code with two POST requests, and renders both
 * into a scroll view. Both OkHttp callbacks run off the main thread and only pass results to
 * messageHandler, which updates the views: message 0 carries an error text, 1 the house data and 2
 * the QR data. Tapping one of the four photo slots opens a SelectPicView over the fetched image
 * URLs, and photoListener loads the picked URL into that slot. The two send buttons capture the
 * scroll view, save it to a file, shrink it with Luban when it is large, and send it through the
 * WeChat SDK to a chat or to the timeline.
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

public class ScreenshotShareNewType4Activity extends AppCompatActivity{
    private EditText titleEdit;
    private TextView locationView;
    private TextView roomInfoView;
    private TextView priceView;
    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private ImageView photoView4;

    private TextView houseCodeView;
    private TextView agentNameView;
    private TextViewGroup labelGroup;
    private RelativeLayout backLayout;
    private Button sendToSessionButton;
    private Button sendToTimelineButton;
    private ScrollView shareScrollView;
    private CircleImageView avatarView;
    private ImageView qrCodeView;

    /**
     * Intent extras read in loadHouseData. houseId is sent as a form field in both requests,
     * houseCode is only displayed, and agentCommission is shown as the last label tag.
     */
    private String houseId;
    private String houseCode;
    private String agentCommission;
    /**
     * Stays null until message 1 is handled. The photo slot click handlers read this field at the
     * moment of the tap and pass it to SelectPicView.
     */
    private ArrayList<String> imageUrls;

    /**
     * Assigned near the end of setListeners, after the photo click handlers are created. This
     * still works because each handler reads the field when tapped, not when it is built.
     */
    private ValueListener photoListener;

    /**
     * initViews must run before loadHouseData, because loadHouseData writes to houseCodeView
     * straight away. On API 21 and up, the fullscreen and stable layout flags plus a transparent
     * status bar let the layout draw behind the status bar. getSupportActionBar() is dereferenced
     * directly, so the theme must supply a support action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_share_new_type4);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        loadHouseData();
        setListeners();
    }

    /*
    初始化各个控件
    */
    private void initViews() {
        // Runs after setContentView, since findViewById searches the layout inflated there.
        titleEdit = findViewById(R.id.et_title);
        locationView = findViewById(R.id.tv_location);
        roomInfoView = findViewById(R.id.tv_room_info);
        priceView = findViewById(R.id.tv_price);
        houseCodeView = findViewById(R.id.tv_house_code);
        labelGroup = findViewById(R.id.tvg_label);
        backLayout = findViewById(R.id.rl_back);
        sendToSessionButton = findViewById(R.id.btn_send_to_session);
        sendToTimelineButton = findViewById(R.id.btn_send_to_timeline);
        shareScrollView = findViewById(R.id.sv_share);
        photoView1 = findViewById(R.id.iv_1);
        photoView2 = findViewById(R.id.iv_2);
        photoView3 = findViewById(R.id.iv_3);
        photoView4 = findViewById(R.id.iv_4);
        qrCodeView = findViewById(R.id.iv_qr_code);
        agentNameView = findViewById(R.id.tv_agent_name);
        avatarView = findViewById(R.id.iv_avatar);
    }

    /*
    获得房源信息
    */
    private void loadHouseData() {
        //获得上个activity传递来的intent
        Intent intent = this.getIntent();
        //取得houseId
        houseId = intent.getStringExtra("houseId");
        //取得agentCommission
        agentCommission = intent.getStringExtra("agentCommission");
        //取得houseCode
        houseCode = intent.getStringExtra("houseCode");
        // The code is shown at once from the intent, before either request has finished.
        houseCodeView.setText(houseCode);

        // A zero delay defers the request until the current main-thread work, including the rest
        // of onCreate, has finished. The house-info request and the QR request are sent
        // independently, so messages 1 and 2 may arrive in either order. Each part of the screen
        // is filled only by its own message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The token is read from shared preferences on every request and defaults to an
                // empty string, so a cleared token is still sent as an empty form field.
                String tokens = SharedPreferencesUtils.getParam(ScreenshotShareNewType4Activity.this, "token", "").toString();
                // A new client is built per request with a three-second connect timeout; a timeout
                // ends in onFailure.
                final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                final FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", tokens)
                        .add("houseId", houseId)
                        .build();
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                // enqueue runs the callback on an OkHttp worker thread, so the callback touches no
                // views and instead sends a Message to messageHandler.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // Any transport failure produces message 0 with a fixed network error text
                        // and also dismisses the shared progress dialog.
                        final Message identify = Message.obtain();
                        identify.what = 0;
                        identify.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(identify);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-2xx response sends no message, so the screen stays as it was. For
                        // a 2xx body, result OK forwards data in message 1 and NK forwards
                        // errorMsg in message 0. Any other result value is ignored, and a parse
                        // error is only printed.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject json = new JSONObject(response.body().string());
                                if(json.getString("result").equals("OK")){
                                    // data is turned back into a string so the Message carries
                                    // plain text; handleMessage parses it again as a JSONObject.
                                    Object object = json.get("data");
                                    final Message identify = Message.obtain();
                                    identify.what = 1;
                                    identify.obj = object.toString();
                                    messageHandler.sendMessage(identify);
                                }
                                else if(json.getString("result").equals("NK")) {
                                    final Message identify = Message.obtain();
                                    identify.what = 0;
                                    identify.obj = json.getString("errorMsg");
                                    messageHandler.sendMessage(identify);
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

        // Same request shape as the house-info call but with a different action. Its success
        // message uses what = 2 so the handler can tell the QR payload apart from the house data.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String tokens = SharedPreferencesUtils.getParam(ScreenshotShareNewType4Activity.this, "token", "").toString();
                final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                final FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", tokens)
                        .add("houseId", houseId)
                        .build();
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        final Message identify = Message.obtain();
                        identify.what = 0;
                        identify.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(identify);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                // The body is read once into a string, since an OkHttp response
                                // body can be consumed only once; it is then printed and parsed.
                                String jsonData = response.body().string();
                                System.out.println(jsonData);
                                JSONObject json = new JSONObject(jsonData);
                                if(json.getString("result").equals("OK")){
                                    Object object = json.get("data");
                                    final Message identify = Message.obtain();
                                    identify.what = 2;
                                    identify.obj = object.toString();
                                    messageHandler.sendMessage(identify);
                                }
                                else if(json.getString("result").equals("NK")) {
                                    final Message identify = Message.obtain();
                                    identify.what = 0;
                                    identify.obj = json.getString("errorMsg");
                                    messageHandler.sendMessage(identify);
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

    /*
    创建房源信息处理handler
     */
    private Handler messageHandler = new Handler(){
        // Created by a field initializer while the activity is being constructed on the main
        // thread, so this Handler is bound to the main looper and may update views. Codes other
        // than 0, 1 and 2 fall through to default and are ignored.
        @Override
        public void handleMessage(Message msg) {
            String mTokens = SharedPreferencesUtils.getParam(ScreenshotShareNewType4Activity.this, "token", "").toString();
            switch (msg.what) {
                case 0: // 显示错误信息，token失效时清除token
                    Toast.makeText(ScreenshotShareNewType4Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // msg.obj is a String here, so equals compares the text. Only an exact match
                    // with the server's expired-token wording resets the saved token to an empty
                    // string; any other error text leaves it untouched.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType4Activity.this, "token", "");
                    }
                    break;
                case 1:
                    // Skips the update when the activity is finishing or destroyed, because the
                    // response can arrive after the user has left and Glide refuses loads for a
                    // destroyed activity. isDestroyed exists only from API 17, hence the version
                    // check.
                    if (ScreenshotShareNewType4Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType4Activity.this.isDestroyed())) break;
                    // Text is built by concatenation. For example, area A and villageName B show
                    // as A-B, and houseRoomNum 3, houseHallNum 2 and acreage 89 show as 3房2厅/89㎡.
                    try {
                        // Every field is read with get or getJSONArray, which throw JSONException
                        // for a missing key. The catch then ends the update, so views set before
                        // that key keep their new text, and imageUrls is left unchanged when the
                        // failure comes before the photo list.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        //标题
                        titleEdit.setText(json.get("title").toString());
                        //小区名称
                        locationView.setText(json.get("area").toString() + "-" + json.get("villageName").toString());
                        //户型信息
                        roomInfoView.setText(json.get("houseRoomNum").toString() + "房" + json.get("houseHallNum").toString() + "厅/" + json.get("acreage").toString() + "㎡");
                        //头像
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.default_load)
                                .error(R.mipmap.default_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // Disk caching is turned off, so the avatar URL is fetched again on each
                        // load. The placeholder shows while loading and the error image shows on
                        // failure.
                        Glide.with(ScreenshotShareNewType4Activity.this).load(json.get("avatar").toString()).apply(requestOptions).into(avatarView);
                        //推荐人
                        agentNameView.setText(json.get("agentName").toString());
                        //标签
                        String label = json.get("houseLabel").toString();
                        // Labels are comma-separated: "a,b,c" gives three tags. An empty string
                        // gives one tag with empty text, because split returns a single empty
                        // element.
                        String[] labels =  label.split(",");
                        // Clearing first keeps the tags from piling up if message 1 is handled
                        // more than once.
                        labelGroup.removeAllViews();
                        for (int i = 0;i < labels.length;i++)
                        {
                            // Inflated with a null parent, so the layout params on the item_tag
                            // root are not applied when the tag is added.
                            TextView view = (TextView) LayoutInflater.from(ScreenshotShareNewType4Activity.this).inflate(R.layout.item_tag,null);
                            view.setText(labels[i]);
                            // Size 9 (in sp) and white text are applied in code to every tag, on
                            // top of whatever item_tag defines.
                            view.setTextSize(9);
                            view.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(view);
                        }
                        // The commission tag uses a second layout and red text and is added after
                        // the loop, so it is always the last child. agentCommission comes straight
                        // from the intent; for example, 2% shows as 佣金比例：2%.
                        TextView commission = (TextView) LayoutInflater.from(ScreenshotShareNewType4Activity.this).inflate(R.layout.item_tag2,null);
                        commission.setText("佣金比例：" + agentCommission);
                        commission.setTextSize(9);
                        commission.setTextColor(Color.parseColor("#FF3D2A"));
                        labelGroup.addView(commission);
                        //价格
                        priceView.setText(json.get("price").toString());
                        //房源照片
                        JSONArray photos = json.getJSONArray("img");
                        // A fresh list is created on each message 1. A list object handed to an
                        // earlier SelectPicView is not modified; only the field now points to the
                        // new list.
                        imageUrls = new ArrayList<>();
                        for (int i = 0;i < photos.length();i++) {
                            // Each element is stored through toString, so a non-string entry
                            // becomes its JSON text.
                            imageUrls.add(photos.get(i).toString());
                        }
                        System.out.println(imageUrls);
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                case 2:
                    // Same lifecycle guard as message 1, applied before Glide.with is called on
                    // the activity.
                    if (ScreenshotShareNewType4Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType4Activity.this.isDestroyed())) break;
                    try {
                        // Only qrCodeUrl is read. If the key is missing the catch skips the load,
                        // and the QR view keeps whatever image the layout gave it.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        //二维码
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.default_load)
                                .error(R.mipmap.default_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareNewType4Activity.this).load(json.get("qrCodeUrl").toString()).apply(requestOptions).into(qrCodeView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This break is shared by both the success path and the catch path of message
                    // 2.
                    break;
                default:
                    break;
            }
        }
    };

    /*
    设置各个控件的监听事件
    */
    private void setListeners() {
        //设置四个照片监听事件
        photoView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is the slot number, and onValue uses the same number to
                // pick which ImageView to load. Values 1 to 4 must match on both sides.
                SelectPicView s = new SelectPicView(ScreenshotShareNewType4Activity.this, imageUrls, photoListener, 1);
                s.show();
            }
        });
        // Slots 2 to 4 repeat slot 1 with their own number. imageUrls and photoListener are read
        // from the fields when the slot is tapped.
        photoView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView s = new SelectPicView(ScreenshotShareNewType4Activity.this, imageUrls, photoListener, 2);
                s.show();
            }
        });
        photoView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView s = new SelectPicView(ScreenshotShareNewType4Activity.this, imageUrls, photoListener, 3);
                s.show();
            }
        });
        photoView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView s = new SelectPicView(ScreenshotShareNewType4Activity.this, imageUrls, photoListener ,4);
                s.show();
            }
        });

        //监听SelectPicView的照片变动
        photoListener = new ValueListener() {
            // Builds the request options for the chosen slot, with a failure image that differs
            // from the one used for the avatar and QR code. A value of i outside 1 to 4 loads
            // nothing.
            @Override
            public void onValue(int i, String url) {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.mipmap.default_load)
                        .error(R.mipmap.default_loading_img_failed)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                // For example, tapping the third photo passes 3 through SelectPicView, and the
                // picked URL is loaded into photoView3.
                if (i == 1){
                    Glide.with(ScreenshotShareNewType4Activity.this).load(url).apply(requestOptions).into(photoView1);
                }
                else if(i == 2){
                    Glide.with(ScreenshotShareNewType4Activity.this).load(url).apply(requestOptions).into(photoView2);
                }
                else if(i == 3){
                    Glide.with(ScreenshotShareNewType4Activity.this).load(url).apply(requestOptions).into(photoView3);
                }
                else if(i == 4){
                    Glide.with(ScreenshotShareNewType4Activity.this).load(url).apply(requestOptions).into(photoView4);
                }
            }
        };

        //设置backLayout监听事件
        backLayout.setOnClickListener(new View.OnClickListener() {
            // finish closes the screen, but requests already enqueued still complete. Their
            // messages 1 and 2 are then dropped by the finishing check, while message 0 has no
            // guard and still shows its toast.
            @Override
            public void onClick(View v) {
                ScreenshotShareNewType4Activity.this.finish();
            }
        });

        //设置标题输入框点击事件
        titleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caret appears only after the title is tapped. Each send button hides it
                // again before capturing, so it is not drawn into the screenshot.
                titleEdit.setCursorVisible(true);
            }
        });

        //设置发送好友按钮点击事件
        sendToSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消输入框光标
                titleEdit.setCursorVisible(false);
                //截图
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(shareScrollView);
                // The captured bitmap is written to a file so its size can be checked and, when
                // needed, the file can be handed to Luban, which works on files.
                File file = ConstUtils.saveBitmapToFile(bitmap);
                //分享截图，过大时先压缩
                try {
                    // The screenshot goes to WeChat as-is only when ConstUtils.getFileSize reports
                    // less than 200; anything larger is first passed through Luban, which writes
                    // its output into the screenshot's folder and then shares that result.
                    if(ConstUtils.getFileSize(file) < 200){
                        // The image to share is decoded back from the saved file.
                        Bitmap b = BitmapFactory.decodeFile(file.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType4Activity.this, "WX_APP_ID_PLACEHOLDER");
                        WXImageObject imgObj = new WXImageObject(b);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        // The thumbnail is scaled to 120 by 120 pixels whatever the screenshot's
                        // aspect ratio.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(b, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        // Sizes are compared in whole kilobytes using integer division, so the
                        // loop repeats while the JPEG is 33792 bytes or more. For example, 40000
                        // bytes gives 39 > 32, so the buffer is cleared and the thumbnail
                        // recompressed at quality 10. Further passes use 1 and then 0, because
                        // options is divided by ten each time.
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset();
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options = options / 10, baos);
                        }

                        // thumbData receives the last encoding produced by the loop.
                        msg.thumbData = baos.toByteArray();
                        // The current time in milliseconds labels the request as its transaction
                        // string.
                        String did = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = did;
                        req.message = msg;
                        // The session scene sends to a single chat. The timeline button differs
                        // only in using WXSceneTimeline.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        // The decoded bitmap b is recycled after the request and is not used
                        // again.
                        b.recycle();
                    }
                    else {
                        // Luban compresses in the background: launch returns at once, and the
                        // share happens later in onSuccess.
                        Luban.with(ScreenshotShareNewType4Activity.this)
                                .load(file)
                                .ignoreBy(400)
                                .setTargetDir(file.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        // Returning false for empty paths or names ending in .gif
                                        // excludes them from compression. Lowercasing means .GIF
                                        // matches as well.
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                    }
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // file here is Luban's output and shadows the screenshot
                                        // file. The rest repeats the direct share path with the
                                        // session scene.
                                        Bitmap b = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType4Activity.this, "WX_APP_ID_PLACEHOLDER");
                                        WXImageObject imgObj = new WXImageObject(b);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(b, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset();
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options = options / 10, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String did = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = did;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                        api.sendReq(req);
                                        b.recycle();
                                    }
                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // A compression failure is only printed, so nothing is
                                        // shared and the user sees no message.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                }
                catch (Exception e){
                    // Exceptions thrown synchronously by the size check, decoding or sending are
                    // printed and swallowed. Code inside Luban's callbacks runs later, outside
                    // this try.
                    e.printStackTrace();
                }
            }
        });

        //设置发送朋友圈按钮点击事件
        sendToTimelineButton.setOnClickListener(new View.OnClickListener() {
            // Same steps as the chat button, except that both send paths use the timeline scene.
            @Override
            public void onClick(View v) {
                //取消输入框光标
                titleEdit.setCursorVisible(false);
                //截图
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(shareScrollView);
                File file = ConstUtils.saveBitmapToFile(bitmap);
                //分享截图，过大时先压缩
                try{
                    // Same size threshold and Luban fallback as the chat share.
                    if(ConstUtils.getFileSize(file) < 200){
                        Bitmap b = BitmapFactory.decodeFile(file.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType4Activity.this, "WX_APP_ID_PLACEHOLDER");
                        WXImageObject imgObj = new WXImageObject(b);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        Bitmap thumbBmp = Bitmap.createScaledBitmap(b, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset();
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options = options / 10, baos);
                        }

                        msg.thumbData = baos.toByteArray();
                        String did = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = did;
                        req.message = msg;
                        // The timeline scene posts the screenshot to the user's timeline instead
                        // of a single chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                        b.recycle();
                    }
                    else{
                        Luban.with(ScreenshotShareNewType4Activity.this)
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
                                    // onStart does nothing, so no progress is shown while Luban
                                    // compresses.
                                    @Override
                                    public void onStart() {}
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // file is Luban's output here; the decode, thumbnail loop
                                        // and send match the direct timeline path.
                                        Bitmap b = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType4Activity.this, "WX_APP_ID_PLACEHOLDER");
                                        WXImageObject imgObj = new WXImageObject(b);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(b, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset();
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options = options / 10, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String did = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = did;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                        api.sendReq(req);
                                        b.recycle();
                                    }
                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // As with the chat share, a failure is only printed and
                                        // nothing is sent.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                }
                catch (Exception e){
                    // Synchronous failures in the timeline share are printed and swallowed, as in
                    // the chat share.
                    e.printStackTrace();
                }
            }
        });
    }
}
