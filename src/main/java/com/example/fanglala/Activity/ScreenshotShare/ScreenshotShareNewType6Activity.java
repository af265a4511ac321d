/*
 * Builds a property poster on screen and shares it to WeChat as an image. On creation it reads the
 * house id, commission and house code from the launching Intent. It then sends two independent
 * POSTs to the same API endpoint, one for listing details and one for a QR code. Their OkHttp
 * callbacks run off the main thread and pass results to messageHandler as codes (0 error, 1
 * details, 2 QR code), and the handler fills the views. Tapping a photo slot opens a picker over
 * the URLs from the details reply, and picSelectListener loads the chosen one into that slot. Each
 * share button captures the scroll view to a file, compresses large files first, and sends the
 * image to a chat or to Moments.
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
 * Fields are filled in three stages: view references in initViews, Intent extras and network
 * results in initData and messageHandler, and click behaviour in initListeners.
 */
public class ScreenshotShareNewType6Activity extends AppCompatActivity {

    private EditText titleInput;
    private TextView locationView;
    private TextView specView;
    private TextView priceView;
    private TextView houseCodeView;
    private TextView agentNameView;
    private TextViewGroup labelGroup;
    private CircleImageView avatarView;
    private ImageView picView1, picView2, picView3, picView4;
    private ImageView qrCodeView;
    private RelativeLayout backLayout;
    private Button wechatFriendButton;
    private Button wechatMomentsButton;
    private ScrollView shareScrollView;
    /**
     * These are the three Intent extras. houseId goes into both requests, agentCommission becomes
     * the last label tag, and houseCode is shown as is. getStringExtra gives null for an absent
     * extra.
     */
    private String houseId, agentCommission, houseCode;
    /**
     * Photo URLs taken from the details reply. The field is null until message 1 has been handled,
     * and it is replaced by a fresh list each time that message is handled.
     */
    private ArrayList<String> imageUrls;
    /**
     * Assigned in initListeners after the photo click listeners are attached. Those listeners read
     * the field only when clicked, and by then it has been set.
     */
    private ValueListener picSelectListener;
    /**
     * Set in onDestroy so that messageHandler can drop detail and QR results that arrive after the
     * activity is gone.
     */
    private boolean activityDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_share_new_type6_layout);

        // setStatusBarColor exists only from API 21, hence the version check. The two layout flags
        // let content draw under the now transparent status bar while keeping the layout insets
        // stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // The order matters. initData writes to houseCodeView and initListeners attaches to the
        // views, so both need initViews to have run first.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
    }

    private void initViews() {
        titleInput = findViewById(R.id.screenshot_title);
        locationView = findViewById(R.id.screenshot_location);
        specView = findViewById(R.id.screenshot_spec);
        priceView = findViewById(R.id.screenshot_price);
        houseCodeView = findViewById(R.id.screenshot_house_code);
        labelGroup = findViewById(R.id.screenshot_label_group);
        backLayout = findViewById(R.id.back_layout);
        wechatFriendButton = findViewById(R.id.btn_friend_screenshot_share);
        wechatMomentsButton = findViewById(R.id.btn_moments_screenshot_share);
        shareScrollView = findViewById(R.id.screenshot_share_scrollview);
        picView1 = findViewById(R.id.screenshot_img_1);
        picView2 = findViewById(R.id.screenshot_img_2);
        picView3 = findViewById(R.id.screenshot_img_3);
        picView4 = findViewById(R.id.screenshot_img_4);
        qrCodeView = findViewById(R.id.screenshot_qr_code);
        agentNameView = findViewById(R.id.screenshot_agent_name);
        avatarView = findViewById(R.id.screenshot_avatar);
    }

    private void initData() {
        Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode = intent.getStringExtra("houseCode");
        houseCodeView.setText(houseCode);

        // A Handler created here binds to the main looper. With a delay of 0, the runnable runs on
        // the main thread soon after onCreate returns, and enqueue then moves the network call
        // onto OkHttp's own threads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The saved token is read when the runnable runs, not in onCreate. An absent value
                // falls back to the empty string.
                String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType6Activity.this, "token", "").toString();
                // A connection that is not made within 3 seconds ends in onFailure, which queues
                // the network-failure toast.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);
                // onFailure and onResponse run on an OkHttp worker thread. Results are therefore
                // wrapped in Messages for messageHandler instead of touching views here.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Message.obtain takes a Message from the shared pool. what 0 makes the
                        // handler show obj as a toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A reply with a non-2xx status sends no message at all, so nothing
                        // appears on screen for it.
                        if (response.isSuccessful()) {
                            try {
                                String jsonData = response.body().string();
                                JSONObject jsonObject = new JSONObject(jsonData);
                                // Only the result values "OK" and "NK" produce a message. Any
                                // other value ends silently, as does a missing "result" key or
                                // unparsable body, which throws JSONException into the catch
                                // below.
                                if (jsonObject.getString("result").equals("OK")) {
                                    // The data object is passed on as JSON text and parsed again
                                    // on the main thread in case 1.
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
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);

        // Same request pattern as above with a different action. The two calls are independent and
        // their replies may arrive in either order, since each fills different views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType6Activity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String jsonData = response.body().string();
                                System.out.println(jsonData);
                                JSONObject jsonObject = new JSONObject(jsonData);
                                if (jsonObject.getString("result").equals("OK")) {
                                    // The data object is handed on as text for case 2, which reads
                                    // qrCodeUrl from it.
                                    String data = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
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
     * Created as a field initializer, so it exists before onCreate runs. The no-argument Handler
     * binds to the looper of the thread constructing the activity, which for an Activity is the
     * main thread; the queued Messages are therefore handled where views may be touched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType6Activity.this, "token", "").toString();
            // After destruction only error toasts (what 0) still run. Detail and QR updates are
            // dropped, so no view or Glide work targets a finished activity.
            if (activityDestroyed && message.what != 0) {
                return;
            }
            switch (message.what) {
                case 0:
                    Toast.makeText(ScreenshotShareNewType6Activity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the error text equals this exact string, the stored token is reset to
                    // empty, so later reads of the token get an empty string.
                    if (message.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType6Activity.this, "token", "");
                    }
                    break;
                case 1:
                    try {
                        // Each get throws JSONException on a missing key, and the catch then skips
                        // the rest. Views set before the failing key keep their new values, and
                        // later ones stay as they were.
                        JSONObject json = new JSONObject(message.obj.toString());
                        titleInput.setText(json.get("title").toString());
                        locationView.setText(json.get("area").toString() + "-" + json.get("villageName").toString());
                        // For example, houseRoomNum 3, houseHallNum 2 and acreage 89 give
                        // "3房2厅/89㎡". The location line joins area and villageName with a hyphen.
                        specView.setText(json.get("houseRoomNum").toString() + "房" + json.get("houseHallNum").toString() + "厅/" + json.get("acreage").toString() + "㎡");

                        // DiskCacheStrategy.NONE makes Glide skip its disk cache, so each load
                        // fetches the image again. The placeholder shows while the image loads and
                        // the error drawable shows if it fails.
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.drawable.banner_default)
                                .error(R.drawable.img_default)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareNewType6Activity.this).load(json.get("avatar").toString()).apply(requestOptions).into(avatarView);

                        agentNameView.setText(json.get("agentName").toString());

                        // split keeps inner empty parts but drops trailing ones. "a,,b" gives
                        // three tags with a blank middle one, "a,b," gives two, and an empty
                        // string gives one blank tag.
                        String[] houseLabel = json.get("houseLabel").toString().split(",");
                        // Clearing first means a repeated details message rebuilds the tags
                        // instead of adding duplicates after the old ones.
                        labelGroup.removeAllViews();
                        for (int i = 0; i < houseLabel.length; i++) {
                            // Inflated with a null parent, so the layout attributes on the item's
                            // root element are not applied when it is added to labelGroup.
                            TextView textView = (TextView) LayoutInflater.from(ScreenshotShareNewType6Activity.this).inflate(R.layout.house_tag_layout_item, null);
                            textView.setText(houseLabel[i]);
                            textView.setTextSize(9);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(textView);
                        }

                        // The commission tag always comes last. It uses a different item layout
                        // and a red text colour, and it reads agentCommission from the Intent,
                        // which shows as "null" if the extra was absent.
                        TextView textView = (TextView) LayoutInflater.from(ScreenshotShareNewType6Activity.this).inflate(R.layout.house_tag_layout_item5, null);
                        textView.setText("佣金比例：" + agentCommission);
                        textView.setTextSize(9);
                        textView.setTextColor(Color.parseColor("#FF3D2A"));
                        labelGroup.addView(textView);

                        priceView.setText(json.get("price").toString());
                        // getJSONArray throws if img is missing or not an array. In that case
                        // imageUrls keeps its previous value, which is null on the first load.
                        JSONArray jsonArray = json.getJSONArray("img");
                        // A new list is made each time so that earlier URLs do not carry over. An
                        // empty img array gives an empty list rather than null.
                        imageUrls = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            imageUrls.add(jsonArray.get(i).toString());
                        }
                        System.out.println(imageUrls);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        JSONObject json = new JSONObject(message.obj.toString());
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.drawable.banner_default)
                                .error(R.drawable.img_default)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // The QR code uses the same Glide options as the avatar, so it is fetched
                        // again each time and is never read from the disk cache.
                        Glide.with(ScreenshotShareNewType6Activity.this).load(json.get("qrCodeUrl").toString()).apply(requestOptions).into(qrCodeView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void initListeners() {
        // The four slot listeners differ only in the slot number, 1 to 4, passed to SelectPicView.
        // That number comes back as type in picSelectListener.onValue.
        picView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType6Activity.this, imageUrls, picSelectListener, 1).show();
            }
        });

        picView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType6Activity.this, imageUrls, picSelectListener, 2).show();
            }
        });

        picView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType6Activity.this, imageUrls, picSelectListener, 3).show();
            }
        });

        picView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType6Activity.this, imageUrls, picSelectListener, 4).show();
            }
        });

        // onValue maps type 1 to 4 onto the matching ImageView. Any other type loads nothing.
        picSelectListener = new ValueListener() {
            @Override
            public void onValue(int type, String url) {
                // These options differ from the avatar and QR options only in the error drawable,
                // img_loading instead of img_default.
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.banner_default)
                        .error(R.drawable.img_loading)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                if (type == 1) {
                    Glide.with(ScreenshotShareNewType6Activity.this).load(url).apply(requestOptions).into(picView1);
                } else if (type == 2) {
                    Glide.with(ScreenshotShareNewType6Activity.this).load(url).apply(requestOptions).into(picView2);
                } else if (type == 3) {
                    Glide.with(ScreenshotShareNewType6Activity.this).load(url).apply(requestOptions).into(picView3);
                } else if (type == 4) {
                    Glide.with(ScreenshotShareNewType6Activity.this).load(url).apply(requestOptions).into(picView4);
                }
            }
        };

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the title shows the cursor again after a share has hidden it.
        titleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleInput.setCursorVisible(true);
            }
        });

        wechatFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the cursor before the capture keeps it out of the shared image.
                titleInput.setCursorVisible(false);
                // The whole content of the scroll view, including parts scrolled off screen, is
                // rendered to a bitmap and written to a file. Both branches below start from that
                // file.
                File shotFile = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(shareScrollView));
                try {
                    double bitmapSize = ConstUtils.getFileSize(shotFile);
                    // Small screenshots are shared as they are, larger ones are compressed first
                    if (bitmapSize < 200) {
                        // decodeFile returns null if the file cannot be decoded. The calls that
                        // follow then throw, and the outer catch only prints the stack trace.
                        Bitmap localBitmap = BitmapFactory.decodeFile(shotFile.getPath());
                        // A new IWXAPI is created on every share, using the app id string given
                        // here.
                        IWXAPI wxAPI = WXAPIFactory.createWXAPI(ScreenshotShareNewType6Activity.this, "YOUR_WECHAT_APP_ID");
                        WXImageObject imgObj = new WXImageObject(localBitmap);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        // The thumbnail is scaled to exactly 120×120 whatever the aspect ratio, so
                        // a tall screenshot is squashed in the preview.
                        Bitmap thumbBitmap = Bitmap.createScaledBitmap(localBitmap, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int mQuality = 100;
                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                        // Lower the JPEG quality until the thumbnail is at most 32 KB
                        while (baos.toByteArray().length / 1024 > 32) {
                            // reset empties the stream so that each pass measures only the latest
                            // encoding.
                            baos.reset();
                            // Integer division steps the quality 100, 10, 1. The check uses whole
                            // kilobytes, so 33,700 bytes (32 after truncation) already passes,
                            // while 33,800 bytes (33) triggers another pass.
                            mQuality = mQuality / 10;
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                        }
                        msg.thumbData = baos.toByteArray();

                        // The current time in milliseconds serves as the transaction string that
                        // tags this request.
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneSession sends the image to a chat, whereas the Moments button
                        // uses WXSceneTimeline.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        wxAPI.sendReq(req);
                        // The full bitmap is recycled only after sendReq, because the request was
                        // built from it.
                        localBitmap.recycle();
                    } else {
                        // The output goes to the screenshot's folder. The filter skips
                        // empty paths and GIFs. If the filter rejects the file or compression
                        // fails, onError only logs, and nothing is shared.
                        Luban.with(ScreenshotShareNewType6Activity.this).load(shotFile).ignoreBy(400).setTargetDir(shotFile.getParent()).filter(new CompressionPredicate() {
                            @Override
                            public boolean apply(String path) {
                                // Returning true lets Luban compress the path. An empty path, or
                                // one ending in .gif in any letter case via toLowerCase, is passed
                                // over.
                                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                            }
                        }).setCompressListener(new OnCompressListener() {
                            // Nothing happens when compression starts.
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(int index, File fileNew) {
                                // Runs when Luban finishes, after the click handler and its try
                                // block have returned, so exceptions here are not caught by that
                                // catch. Apart from that, it matches the small-file branch, using
                                // fileNew, the compressed copy, instead of the screenshot.
                                Bitmap localBitmap = BitmapFactory.decodeFile(fileNew.getPath());
                                IWXAPI wxAPI = WXAPIFactory.createWXAPI(ScreenshotShareNewType6Activity.this, "YOUR_WECHAT_APP_ID");
                                WXImageObject imgObj = new WXImageObject(localBitmap);
                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;
                                Bitmap thumbBitmap = Bitmap.createScaledBitmap(localBitmap, 120, 120, true);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int mQuality = 100;
                                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                                // The same quality steps apply: 100, then 10, then 1, until the
                                // thumbnail is at most 32 whole kilobytes.
                                while (baos.toByteArray().length / 1024 > 32) {
                                    baos.reset();
                                    mQuality = mQuality / 10;
                                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                                }
                                msg.thumbData = baos.toByteArray();

                                String transaction = String.valueOf(System.currentTimeMillis());
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = transaction;
                                req.message = msg;
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                                // The compressed image goes to a chat scene, the same as in the
                                // small-file branch of this button.
                                wxAPI.sendReq(req);
                                localBitmap.recycle();
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                System.out.println(e.toString());
                            }
                        }).launch();
                    }

                } catch (Exception e) {
                    // This catches failures from the file-size check and the direct share branch.
                    // For large files the try only sets up Luban, and the Luban callbacks run
                    // later, outside this block.
                    e.printStackTrace();
                }
            }
        });

        // Same flow as the chat button: hide the cursor, capture, check the size, then share
        // directly or after Luban compression. The only difference is WXSceneTimeline, which posts
        // to Moments, in both branches.
        wechatMomentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleInput.setCursorVisible(false);
                File shotFile = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(shareScrollView));
                try {
                    double bitmapSize = ConstUtils.getFileSize(shotFile);
                    // Same threshold as the chat button. Files at or above it go through Luban
                    // with the same settings: skip-size 400, output into the screenshot's folder,
                    // and GIFs excluded.
                    if (bitmapSize < 200) {
                        Bitmap localBitmap = BitmapFactory.decodeFile(shotFile.getPath());
                        IWXAPI wxAPI = WXAPIFactory.createWXAPI(ScreenshotShareNewType6Activity.this, "YOUR_WECHAT_APP_ID");
                        WXImageObject imgObj = new WXImageObject(localBitmap);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        Bitmap thumbBitmap = Bitmap.createScaledBitmap(localBitmap, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int mQuality = 100;
                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset();
                            mQuality = mQuality / 10;
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                        }
                        msg.thumbData = baos.toByteArray();

                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneTimeline posts to Moments rather than to a single chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        wxAPI.sendReq(req);
                        localBitmap.recycle();
                    } else {
                        Luban.with(ScreenshotShareNewType6Activity.this).load(shotFile).ignoreBy(400).setTargetDir(shotFile.getParent()).filter(new CompressionPredicate() {
                            @Override
                            public boolean apply(String path) {
                                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                            }
                        }).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(int index, File fileNew) {
                                // Runs after Luban finishes compressing. It builds the same
                                // message as the small-file branch from the compressed file and
                                // sends it to Moments.
                                Bitmap localBitmap = BitmapFactory.decodeFile(fileNew.getPath());
                                IWXAPI wxAPI = WXAPIFactory.createWXAPI(ScreenshotShareNewType6Activity.this, "YOUR_WECHAT_APP_ID");
                                WXImageObject imgObj = new WXImageObject(localBitmap);
                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;
                                Bitmap thumbBitmap = Bitmap.createScaledBitmap(localBitmap, 120, 120, true);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                int mQuality = 100;
                                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                                // The quality drops from 100 to 10 to 1, as in the other branches.
                                while (baos.toByteArray().length / 1024 > 32) {
                                    baos.reset();
                                    mQuality = mQuality / 10;
                                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
                                }
                                msg.thumbData = baos.toByteArray();

                                String transaction = String.valueOf(System.currentTimeMillis());
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = transaction;
                                req.message = msg;
                                // The compressed image goes to Moments, matching the direct branch
                                // of this button.
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                wxAPI.sendReq(req);
                                localBitmap.recycle();
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                // The error is only printed. No toast appears and no share request
                                // is sent.
                                System.out.println(e.toString());
                            }
                        }).launch();
                    }

                } catch (Exception e) {
                    // As with the chat button, this catch covers only the work done during the
                    // click, not the later Luban callbacks.
                    e.printStackTrace();
                }
            }
        });
    }
}
