/*
 * Builds a house poster screen and shares a screenshot of it to WeChat. onCreate binds the views
 * and reads houseId, agentCommission and houseCode from the launching intent. It then fires two
 * OkHttp form POSTs to ConstUtils.apiUrl, one for the house details and one for a QR code. Their
 * callbacks run off the main thread, so they pass results to the shared handler as Messages: 0 for
 * error text, 1 for house JSON and 2 for QR JSON. The six picture slots pick from the returned
 * image URLs through SelectPicView, and the two share buttons capture the scroll view, compress it
 * if large and send it to a chat or the timeline.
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

public class ScreenshotShareType1Activity extends AppCompatActivity {

    /**
     * Filled from the house-info "title" field. Its cursor shows only after a tap and is hidden
     * again before each capture.
     */
    private EditText titleEdit;
    private TextView areaText;
    private TextView roomInfoText;
    private TextView priceText;
    private TextView houseCodeText;
    /**
     * Six user-selectable picture slots. Slot n is passed to SelectPicView as the number n, and
     * that same number is checked again in valueListener.onValue to pick the view.
     */
    private ImageView pictureView1;
    private ImageView pictureView2;
    private ImageView pictureView3;
    private ImageView pictureView4;
    private ImageView pictureView5;
    private ImageView pictureView6;
    private ImageView qrCodeView;
    /**
     * Holds one tag view per comma-separated houseLabel plus a trailing commission tag. It is
     * rebuilt on each house-info message.
     */
    private TextViewGroup tagGroup;

    private RelativeLayout rootLayout;
    private Button sessionShareButton;
    private Button timelineShareButton;

    /**
     * Its full content is what gets captured and shared, so only views inside it appear in the
     * image.
     */
    private ScrollView screenshotScrollView;

    /**
     * Read from the intent in loadData. houseId is posted in both requests, agentCommission
     * appears only in the commission tag, and houseCode only in houseCodeText.
     */
    private String houseId;
    private String agentCommission;
    private String houseCode;

    /**
     * Assigned in initListeners. The picture click handlers read this field when clicked, not when
     * registered, so it is already set by the time any slot can be tapped.
     */
    private ValueListener valueListener;

    /**
     * Built from the house-info "img" array and replaced with a new list on each successful parse.
     * It stays null until the first message 1 gets that far.
     */
    private ArrayList<String> imageUrls;

    /**
     * Created on the main thread while the activity is constructed, so the no-argument Handler
     * binds to the main looper and handleMessage may touch views. msg.what picks the action: 0
     * toasts msg.obj, 1 fills the house details, 2 loads the QR code.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(ScreenshotShareType1Activity.this, "token", "").toString();

            switch (msg.what) {
                case 0:
                    Toast.makeText(ScreenshotShareType1Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the error text is exactly the server's invalid-or-expired-token
                    // message, the saved token is blanked in SharedPreferences, so later requests
                    // post an empty token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(ScreenshotShareType1Activity.this, "token", "");
                    }
                    break;
                case 1:
                    try {
                        // msg.obj is the response's "data" object as a string. A missing key
                        // throws JSONException, which skips every later step in this block, so
                        // fields set before the failure stay filled and later ones keep their old
                        // values.
                        JSONObject dataJSONObject = new JSONObject(msg.obj.toString());
                        titleEdit.setText(dataJSONObject.get("title").toString());
                        areaText.setText(dataJSONObject.get("area").toString() + "-" + dataJSONObject.get("villageName").toString());
                        // Example: houseRoomNum 3, houseHallNum 2 and acreage 89 give "3房2厅/89㎡".
                        // area and villageName are joined by a dash on the line above.
                        roomInfoText.setText(dataJSONObject.get("houseRoomNum").toString() + "房" + dataJSONObject.get("houseHallNum").toString() + "厅/" + dataJSONObject.get("acreage").toString() + "㎡");
                        // Example: "a,b,c" yields three tags. An empty houseLabel still yields one
                        // empty tag, because splitting "" returns a single empty string.
                        String[] houseLabels = dataJSONObject.get("houseLabel").toString().split(",");
                        // Clearing first stops repeated house-info messages from stacking
                        // duplicate tags.
                        tagGroup.removeAllViews();
                        for (int i = 0; i < houseLabels.length; i++) {
                            TextView textView = (TextView) LayoutInflater.from(ScreenshotShareType1Activity.this).inflate(R.layout.item_type1_tag, null);
                            textView.setText(houseLabels[i]);
                            textView.setTextSize(10);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            tagGroup.addView(textView);
                        }
                        // The commission tag uses its own layout and is added after all label
                        // tags, so it is always the last child of tagGroup.
                        TextView textView = (TextView) LayoutInflater.from(ScreenshotShareType1Activity.this).inflate(R.layout.item_type1_tag_commission, null);
                        textView.setText("佣金比例："+agentCommission);
                        textView.setTextSize(10);
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        tagGroup.addView(textView);
                        priceText.setText(dataJSONObject.get("price").toString());

                        // The new list is created only after getJSONArray succeeds, so a missing
                        // "img" key leaves imageUrls unchanged.
                        JSONArray images = dataJSONObject.getJSONArray("img");
                        imageUrls = new ArrayList<String>();
                        for (int i = 0; i < images.length(); i++) {
                            imageUrls.add(images.get(i).toString());
                        }
                        // Printed to standard output only, for inspecting the parsed URLs.
                        System.out.println(imageUrls);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Glide.with throws for a destroyed activity, so a QR response that arrives
                    // while the screen is closing is dropped. isDestroyed exists only from API 17
                    // (JELLY_BEAN_MR1), hence the version check before calling it.
                    if (ScreenshotShareType1Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareType1Activity.this.isDestroyed())) break;
                    try {
                        JSONObject dataJSONObject = new JSONObject(msg.obj.toString());

                        //设置二维码
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // With disk caching off, the QR image is fetched fresh each time.
                        // img_loading shows while it loads and img_qr_error if the load fails.
                        Glide.with(ScreenshotShareType1Activity.this).load(dataJSONObject.get("qrCodeUrl").toString()).apply(options).into(qrCodeView);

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
        setContentView(R.layout.activity_screenshot_share_type1);

        // From API 21 the content is drawn under a transparent status bar. LAYOUT_STABLE keeps the
        // layout from shifting when system bars change.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // loadData writes houseCodeText, so the views must be bound first. Its requests are posted
        // to the main looper and answered asynchronously, so initListeners has already run before
        // any result reaches the handler.
        initViews();
        loadData();
        initListeners();
    }

    private void initViews() {
        titleEdit = (EditText) findViewById(R.id.titleEdit);
        areaText = (TextView) findViewById(R.id.areaText);
        roomInfoText = (TextView) findViewById(R.id.roomInfoText);
        priceText = (TextView) findViewById(R.id.priceText);
        houseCodeText = (TextView) findViewById(R.id.houseCodeText);
        tagGroup = (TextViewGroup) findViewById(R.id.tagGroup);

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        sessionShareButton = (Button) findViewById(R.id.sessionShareButton);
        timelineShareButton = (Button) findViewById(R.id.timelineShareButton);

        screenshotScrollView = (ScrollView) findViewById(R.id.screenshotScrollView);
        pictureView1 = (ImageView) findViewById(R.id.pictureView1);
        pictureView2 = (ImageView) findViewById(R.id.pictureView2);
        pictureView3 = (ImageView) findViewById(R.id.pictureView3);
        pictureView4 = (ImageView) findViewById(R.id.pictureView4);
        pictureView5 = (ImageView) findViewById(R.id.pictureView5);
        pictureView6 = (ImageView) findViewById(R.id.pictureView6);
        qrCodeView = (ImageView) findViewById(R.id.qrCodeView);
    }

    /**
     * Each request is posted with a zero delay on the main looper, so both start after onCreate
     * returns. Each builds its own OkHttpClient with a 3-second connect timeout and enqueues, so
     * the HTTP work runs on OkHttp's threads and both requests can finish in either order.
     */
    private void loadData() {
        Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode = intent.getStringExtra("houseCode");
        houseCodeText.setText(houseCode);

        final Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            public void run() {
                String token = SharedPreferencesUtils.getParam(ScreenshotShareType1Activity.this, "token", "").toString();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // The action value is the only field that separates this request from the QR
                // request, which posts to the same URL with the same token and houseId.
                FormBody formBodySuccess = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(formBodySuccess)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx responses send no message at all. body().string() reads the
                        // whole body and may be called only once per response.
                        if (response.isSuccessful()) {
                            try {
                                String responseStr = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseStr);

                                //结果信息
                                if (jsonObject.getString("result").equals("OK")) {
                                    String buildingData = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = buildingData;
                                    handler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    handler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // JSON parse errors are only logged, so the screen keeps whatever
                                // it showed before.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);

        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            public void run() {
                // This request sends the token and the houseId, like the NewType posters.
                String token = SharedPreferencesUtils.getParam(ScreenshotShareType1Activity.this, "token", "").toString();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // Posts to the same endpoint as the house-info request. Its "OK" data must carry
                // "qrCodeUrl", which case 2 of the handler reads.
                FormBody formBodySuccess = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", token).add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(formBodySuccess)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Reports through the same message 0 as the house-info request, so the
                        // user sees the same toast whichever request fails.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Same handling as the house-info callback, except that "OK" data is sent
                        // as message 2 for the QR code.
                        if (response.isSuccessful()) {
                            try {
                                String responseStr = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseStr);

                                //结果信息
                                if (jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.obj = data;
                                    handler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    handler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // Logged only, so qrCodeView keeps its current image.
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
     * Wires the six picture slots, the slot-result listener, closing on a root-layout tap, the
     * title cursor and the two share buttons.
     */
    private void initListeners() {
        pictureView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imageUrls is read at click time, so the dialog gets whatever list the latest
                // house-info message produced. Slot number 1 comes back in onValue to target
                // pictureView1.
                new SelectPicView(ScreenshotShareType1Activity.this, imageUrls, valueListener, 1).show();
            }
        });

        pictureView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType1Activity.this, imageUrls, valueListener, 2).show();
            }
        });

        pictureView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType1Activity.this, imageUrls, valueListener, 3).show();
            }
        });

        pictureView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType1Activity.this, imageUrls, valueListener, 4).show();
            }
        });

        pictureView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType1Activity.this, imageUrls, valueListener, 5).show();
            }
        });

        pictureView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPicView(ScreenshotShareType1Activity.this, imageUrls, valueListener, 6).show();
            }
        });

        valueListener = new ValueListener() {
            @Override
            public void onValue(int num, String pictureUrl) {
                // Disk caching is off, so each selection loads the picture fresh. img_load_error
                // shows if the load fails.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.img_loading)
                        .error(R.mipmap.img_load_error)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                if (num == 1) {
                    Glide.with(ScreenshotShareType1Activity.this).load(pictureUrl).apply(options).into(pictureView1);
                } else if (num == 2) {
                    Glide.with(ScreenshotShareType1Activity.this).load(pictureUrl).apply(options).into(pictureView2);
                } else if (num == 3) {
                    Glide.with(ScreenshotShareType1Activity.this).load(pictureUrl).apply(options).into(pictureView3);
                } else if (num == 4) {
                    Glide.with(ScreenshotShareType1Activity.this).load(pictureUrl).apply(options).into(pictureView4);
                } else if (num == 5) {
                    Glide.with(ScreenshotShareType1Activity.this).load(pictureUrl).apply(options).into(pictureView5);
                } else if (num == 6) {
                    Glide.with(ScreenshotShareType1Activity.this).load(pictureUrl).apply(options).into(pictureView6);
                }
            }
        };

        // Tapping the root layout closes the screen.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        titleEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Showing the cursor only after a tap, and hiding it before each capture, keeps
                // the caret out of the shared image.
                titleEdit.setCursorVisible(true);
            }
        });

        // Shares to a WeChat chat. It captures the poster, saves it to a file and sends it either
        // directly or after Luban compression, depending on the saved file's size.
        sessionShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hidden before the capture so the edit caret is not drawn into the bitmap.
                titleEdit.setCursorVisible(false);
                // getScrollViewBitmap captures screenshotScrollView and saveBitmapToFile writes it
                // out. Later steps decode the saved file instead of reusing screenBitmap.
                Bitmap screenBitmap = ConstUtils.getScrollViewBitmap(screenshotScrollView);
                File screenFile = ConstUtils.saveBitmapToFile(screenBitmap);

                try {
                    // When ConstUtils.getFileSize reports under 200, the saved screenshot is sent
                    // as it is. Otherwise Luban compresses it first, and the send happens in
                    // onSuccess.
                    if (ConstUtils.getFileSize(screenFile) < 200) {
                        Bitmap bmp = BitmapFactory.decodeFile(screenFile.getPath());
                        // The API object is created per click with a fixed app id string.
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType1Activity.this, "YOUR_WX_APP_ID");
                        WXImageObject imageObject = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObject;
                        // Scaled to exactly 120x120, whatever the screenshot's aspect ratio.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        // Quality drops through 100, 10, 1 and 0 until the thumbnail passes.
                        // Integer division sets the cut: 33,792 bytes gives 33 and retries, while
                        // 33,791 gives 32 and passes.
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset();
                            options = options / 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        // The current time in milliseconds tags the request so WeChat's reply can
                        // be matched to it.
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneSession sends to a chat; the timeline button uses WXSceneTimeline
                        // instead.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        // The decoded full-size bitmap is released once sendReq has returned.
                        bmp.recycle();
                    } else {
                        // ignoreBy(400) tells Luban to leave files under 400 KB uncompressed.
                        // Output is written into the screenshot's own directory, and the send
                        // waits for onSuccess.
                        Luban.with(ScreenshotShareType1Activity.this)
                                .load(screenFile)
                                .ignoreBy(400)
                                .setTargetDir(screenFile.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        // Empty paths and GIF paths are left out of compression.
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // Repeats the direct branch on Luban's output file: decode
                                        // it, build a 120x120 thumbnail within the size check,
                                        // then send to a chat.
                                        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType1Activity.this, "YOUR_WX_APP_ID");
                                        WXImageObject imageObject = new WXImageObject(bmp);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imageObject;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        // Same quality steps as the direct branch: 100, 10, 1, 0
                                        // until under 33 KiB.
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset();
                                            options = options / 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String transaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg;
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                        api.sendReq(req);
                                        bmp.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // A compression failure is only printed, so nothing is
                                        // shared and the user sees no message.
                                        System.out.println(e.toString());
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                })
                                .launch();
                    }
                } catch (Exception e) {
                    // Any exception from capture, the size check, decoding or the direct send is
                    // printed, and the click ends without sharing.
                    e.printStackTrace();
                }

            }
        });

        // Shares to the WeChat timeline. The flow matches the session button step for step, and
        // only the scene differs.
        timelineShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                titleEdit.setCursorVisible(false);
                Bitmap screenBitmap = ConstUtils.getScrollViewBitmap(screenshotScrollView);
                File screenFile = ConstUtils.saveBitmapToFile(screenBitmap);

                try {
                    // The same getFileSize threshold of 200 picks between sending directly and
                    // compressing with Luban first.
                    if (ConstUtils.getFileSize(screenFile) < 200) {
                        Bitmap bmp = BitmapFactory.decodeFile(screenFile.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType1Activity.this, "YOUR_WX_APP_ID");
                        WXImageObject imageObject = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObject;
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        // Thumbnail quality steps 100, 10, 1, 0 as in the session flow, stopping
                        // once the byte count divided by 1024 is 32 or less.
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset();
                            options = options / 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneTimeline posts to the timeline rather than to a chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                        bmp.recycle();
                    } else {
                        // ignoreBy(400) and the GIF filter match the session flow, and the send
                        // happens only in onSuccess.
                        Luban.with(ScreenshotShareType1Activity.this)
                                .load(screenFile)
                                .ignoreBy(400)
                                .setTargetDir(screenFile.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // Decodes Luban's compressed output instead of the
                                        // original screenshot file.
                                        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareType1Activity.this, "YOUR_WX_APP_ID");
                                        WXImageObject imageObject = new WXImageObject(bmp);
                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imageObject;
                                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        int options = 100;
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        while (baos.toByteArray().length / 1024 > 32) {
                                            baos.reset();
                                            options = options / 10;
                                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                        }
                                        msg.thumbData = baos.toByteArray();
                                        String transaction = String.valueOf(System.currentTimeMillis());
                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = transaction;
                                        req.message = msg;
                                        // The timeline scene again, so the compressed path posts
                                        // to the same place as the direct one.
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                        api.sendReq(req);
                                        bmp.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // Only printed, so a failed compression shares nothing.
                                        System.out.println(e.toString());
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                })
                                .launch();
                    }
                } catch (Exception e) {
                    // Printed only, so the timeline share silently does nothing when any step
                    // throws.
                    e.printStackTrace();
                }

            }
        });
    }

}
