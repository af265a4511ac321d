/*
 * Builds a property poster and sends it to WeChat as an image. On creation it reads the house id,
 * commission and code from the launching Intent, then fires two independent POSTs to
 * ConstUtils.apiUrl, one for the listing details and one for the agent's QR code. OkHttp callbacks
 * run off the main thread, so they only package results into Messages for childHandler (what 1 =
 * details, 2 = QR code, 0 = error text), which fills the views on the main thread. Tapping one of
 * four photo slots opens SelectPicView over imgPath, and the chosen path comes back through
 * picSelectListener. The two share buttons capture the scroll view to a file, compress it with
 * Luban when it is large, and send it to a chat or to the timeline.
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
 * Network results reach the views only through childHandler, and imgPath is filled only by a
 * successful details response.
 */
public class ScreenshotShareNewType9Activity extends AppCompatActivity {
    private RelativeLayout main_layout;
    private Button shareSessionButton, shareTimelineButton;
    /**
     * Intent extras read in loadHouseData. houseId goes into both requests, agentCommission is
     * shown as the last label chip, and houseCode is shown in housenum at once, before any network
     * result.
     */
    private String houseId, agentCommission, houseCode;
    private EditText title1;

    private TextView houseArea1, houseRoomAndArea, housePrice1, housenum;
    private TextViewGroup houseLabel1;

    private ScrollView scrollView1;
    private ImageView pic1_1, pic1_2, pic2_1, pic2_2, qrcode;
    private TextView agentName;
    private CircleImageView avater;
    /**
     * Assigned in setListeners after the slot click handlers are registered. Those handlers read
     * the field at click time, so they get the listener rather than the null the field held when
     * they were created.
     */
    private ValueListener picSelectListener;
    /**
     * Photo URLs from the details response's img array, handed to every SelectPicView as its
     * choices.
     */
    private ArrayList<String> imgPath;
    /**
     * Created on the main thread as a field initializer with no Looper argument, so handleMessage
     * runs on the main thread and may touch views. The network callbacks post here instead of
     * updating views themselves. msg.what chooses the branch: 0 shows msg.obj as a toast, 1 fills
     * the listing, 2 loads the QR code.
     */
    private Handler childHandler = new Handler() {
        public void handleMessage(Message msg) {//必须覆写这个方法
            String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType9Activity.this, "token", "").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(ScreenshotShareNewType9Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Compares against the exact token-rejection text from the server. Only on
                    // that match is the stored token blanked, so later code that reads "token"
                    // gets an empty string.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType9Activity.this, "token", "");
                    }
                    break;
                case 1:
                    // Responses may arrive after the user has left, and Glide.with on a destroyed
                    // activity throws, so the branch stops early. isDestroyed exists only from API
                    // 17 (JELLY_BEAN_MR1), hence the version test before calling it.
                    if (ScreenshotShareNewType9Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType9Activity.this.isDestroyed())) break;
                    JSONObject getSingle;
                    try {
                        // msg.obj is the response's "data" field, turned to text by toString in
                        // onResponse. get throws JSONException for any missing key; that exception
                        // is caught below, so views set before the missing key keep their new text
                        // and the rest stay unchanged.
                        getSingle = new JSONObject(msg.obj.toString());
                        String tempString3 = getSingle.get("title").toString();
                        title1.setText(tempString3);

                        houseArea1.setText(getSingle.get("area").toString() + "-" + getSingle.get("villageName").toString());
                        // Example: houseRoomNum 3, houseHallNum 2 and acreage 89 give "3房2厅/89㎡".
                        houseRoomAndArea.setText(getSingle.get("houseRoomNum").toString() + "房" + getSingle.get("houseHallNum").toString() + "厅/" + getSingle.get("acreage").toString() + "㎡");
                        // Disk caching is off, so each load fetches the avatar URL again. The
                        // placeholder shows while loading and the error drawable shows if the load
                        // fails.
                        RequestOptions options = new RequestOptions().placeholder(R.drawable.photo_load_animation)  //占位图
                                .error(R.drawable.photo_default_head)    //加载失败图
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(ScreenshotShareNewType9Activity.this).load(getSingle.get("avatar").toString()).apply(options).into(avater);
                        agentName.setText(getSingle.get("agentName").toString());
                        // Labels arrive as one comma-separated string, so "A,B" gives two chips.
                        // An empty string still splits into one empty element, which gives one
                        // blank chip.
                        final String[] label = getSingle.get("houseLabel").toString().split(",");
                        // Cleared first so a repeated details response does not append a second
                        // set of chips.
                        houseLabel1.removeAllViews();
                        for (int i = 0; i < label.length; i++) {
                            final TextView textView = (TextView) LayoutInflater.from(ScreenshotShareNewType9Activity.this).inflate(R.layout.textview_style1, null);
                            textView.setText(label[i]);
                            textView.setTextSize(9);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            houseLabel1.addView(textView);
                        }
                        // The commission chip is added after the loop, so it is always the last
                        // child, with its own layout and red text.
                        final TextView textView_g = (TextView) LayoutInflater.from(ScreenshotShareNewType9Activity.this).inflate(R.layout.textview_style3, null);
                        textView_g.setText("佣金比例：" + agentCommission);
                        textView_g.setTextSize(9);
                        textView_g.setTextColor(Color.parseColor("#FF3D2A"));
                        houseLabel1.addView(textView_g);

                        // The price is shown as received, with no unit or formatting added.
                        housePrice1.setText(getSingle.get("price").toString());
                        // This expects "img" to be a JSON array. imgPath stays null until
                        // this runs, so a photo picker opened earlier receives null.
                        JSONArray picArray = getSingle.getJSONArray("img");
                        // A fresh list replaces the old one, so a SelectPicView opened afterwards
                        // sees only this response's images.
                        imgPath = new ArrayList<String>();
                        for (int j = 0; j < picArray.length(); j++) {
                            imgPath.add(picArray.get(j).toString());
                        }
                        System.out.println(imgPath);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    break;
                case 2:
                    // Same guard as the details branch, because the QR response may also arrive
                    // while the activity is finishing.
                    if (ScreenshotShareNewType9Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType9Activity.this.isDestroyed())) break;
                    String result1 = msg.obj.toString();
                    JSONObject getQrCodeObject;
                    try {
                        getQrCodeObject = new JSONObject(result1);
                        RequestOptions options = new RequestOptions().placeholder(R.drawable.photo_load_animation)  //占位图
                                .error(R.drawable.photo_default_head)    //加载失败图
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        // qrCodeUrl comes from the QR response's data object and is loaded with
                        // disk caching off, so a changed image at the same URL is fetched fresh.
                        Glide.with(ScreenshotShareNewType9Activity.this).load(getQrCodeObject.get("qrCodeUrl").toString()).apply(options).into(qrcode);

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Sets up a full-screen window without an action bar, then binds views, starts both requests
     * and wires the listeners. initViews must run before loadHouseData, which writes to housenum
     * at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_share_newtype9);
        // setStatusBarColor exists only from API 21, so the transparent status bar and the layout
        // flags are applied only there, and content then draws beneath the status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //视图延伸到状态栏下方
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); //视图尽可能的布局在稳定的屏幕区域
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        loadHouseData();
        setListeners();
    }

    /**
     * Only looks up views and sets no data, so the views show their layout defaults until the
     * handler fills them.
     */
    private void initViews() {
        title1 = (EditText) findViewById(R.id.titleEditText);
        houseArea1 = (TextView) findViewById(R.id.house_area);
        houseRoomAndArea = (TextView) findViewById(R.id.house_room_area);
        housePrice1 = (TextView) findViewById(R.id.house_price1);
        housenum = (TextView) findViewById(R.id.house_num);
//        楼盘标签
        houseLabel1 = (TextViewGroup) findViewById(R.id.houseLabel1);

        main_layout = (RelativeLayout) findViewById(R.id.main_layout);

        shareSessionButton = (Button) findViewById(R.id.shareSession);
        shareTimelineButton = (Button) findViewById(R.id.shareTimeline);

        scrollView1 = (ScrollView) findViewById(R.id.imageScrollView1);

        pic1_1 = (ImageView) findViewById(R.id.pic1_1);
        pic1_2 = (ImageView) findViewById(R.id.pic1_2);
        pic2_1 = (ImageView) findViewById(R.id.pic2_1);
        pic2_2 = (ImageView) findViewById(R.id.pic2_2);

        qrcode = (ImageView) findViewById(R.id.qrcode);

        agentName = (TextView) findViewById(R.id.agent_name);
        avater = (CircleImageView) findViewById(R.id.imageView_avatar);

    }

    /**
     * Reads the three Intent extras, shows houseCode right away and queues two independent
     * requests. Their responses may arrive in either order, and each one posts its own message to
     * childHandler.
     */
    private void loadHouseData() {
        final Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode = intent.getStringExtra("houseCode");
        housenum.setText(houseCode);
        // A zero delay still defers the Runnable to a later pass of the main looper, after
        // onCreate returns. The request itself runs asynchronously through enqueue.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType9Activity.this, "token", "").toString();
                // Each request builds its own client with a 3-second connect timeout. A connection
                // that fails within that time lands in onFailure.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForPhotoShare")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = client.newCall(request);
                // These callbacks run on an OkHttp worker thread, so they only build Messages and
                // touch no view.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure becomes a what-0 message, so the fixed network-error
                        // text is shown as a toast.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        childHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-2xx response falls through silently: no message is sent and the
                        // views keep what they show.
                        if (response.isSuccessful()) {
                            try {
                                String ss = response.body().string();
                                JSONObject json = new JSONObject(ss);
                                // The reply carries a result field. "OK" forwards the data field
                                // to branch 1, "NK" forwards errorMsg to branch 0, and any other
                                // value sends nothing.
                                if (json.getString("result").equals("OK")) {
                                    String data = json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    childHandler.sendMessage(msg);
                                } else if (json.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
                                    childHandler.sendMessage(msg);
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

        // Second request, built the same way as the first except for the action name
        // doGetAgentHouseQrCode. Its OK data goes to branch 2.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType9Activity.this, "token", "").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetAgentHouseQrCode")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        childHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // Same reply handling as the details request: OK goes to branch 2 and NK
                        // to the toast, while any other result or a non-2xx status is dropped.
                        if (response.isSuccessful()) {
                            try {
                                String ss = response.body().string();
                                System.out.println(ss);
                                JSONObject json = new JSONObject(ss);
                                if (json.getString("result").equals("OK")) {
                                    String data = json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = data;
                                    childHandler.sendMessage(msg);
                                } else if (json.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = json.getString("errorMsg");
                                    childHandler.sendMessage(msg);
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
     * The slot numbers passed by the four handlers and the branches in onValue must match, so
     * adding or renumbering a slot means changing both.
     */
    private void setListeners() {

        pic1_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The final argument is the slot number. It comes back as position in
                // onValue and chooses which image view is replaced.
                SelectPicView spv = new SelectPicView(ScreenshotShareNewType9Activity.this, imgPath, picSelectListener, 1);
                spv.show();
            }
        });
        pic1_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SelectPicView spv = new SelectPicView(ScreenshotShareNewType9Activity.this, imgPath, picSelectListener, 2);
                spv.show();
            }
        });
        pic2_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SelectPicView spv = new SelectPicView(ScreenshotShareNewType9Activity.this, imgPath, picSelectListener, 3);
                spv.show();
            }
        });
        pic2_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SelectPicView spv = new SelectPicView(ScreenshotShareNewType9Activity.this, imgPath, picSelectListener, 4);
                spv.show();
            }
        });
        // Each returned path replaces only the image in its slot, and the pick is kept nowhere
        // else. A position outside 1 to 4 changes nothing. Failed loads show photo_load_default
        // here, not the avatar's error drawable.
        picSelectListener = new ValueListener() {
            @Override
            public void onValue(int position, String path) {//获取返回值的方法
                RequestOptions options = new RequestOptions().placeholder(R.drawable.photo_load_animation)  //占位图
                        .error(R.drawable.photo_load_default)    //加载失败图
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                if (position == 1) {
                    Glide.with(ScreenshotShareNewType9Activity.this).load(path).apply(options).into(pic1_1);
                } else if (position == 2) {
                    Glide.with(ScreenshotShareNewType9Activity.this).load(path).apply(options).into(pic1_2);
                } else if (position == 3) {
                    Glide.with(ScreenshotShareNewType9Activity.this).load(path).apply(options).into(pic2_1);
                } else if (position == 4) {
                    Glide.with(ScreenshotShareNewType9Activity.this).load(path).apply(options).into(pic2_2);
                }
            }
        };

        // Tapping the background layout closes the screen without sharing.
        main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The cursor is shown only after the title is tapped and is hidden again by both share
        // buttons, so it is absent from the captured image.
        title1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                title1.setCursorVisible(true);
            }
        });
        // Shares to a chat. Small captures are sent directly; larger ones are compressed by Luban
        // first and sent from its callback.
        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hidden before the capture so the edit cursor does not appear in the shared
                // image.
                title1.setCursorVisible(false);
                Bitmap bm = ConstUtils.getScrollViewBitmap(scrollView1);
                final File fileR = ConstUtils.saveBitmapToFile(bm);
                try {
                    // The 200 limit is in whatever unit ConstUtils.getFileSize returns. Below it
                    // the file is decoded and sent at once. Any exception in this block is caught
                    // at the end and only printed, so the user gets no feedback.
                    if (ConstUtils.getFileSize(fileR) < 200) {
                        final Bitmap bmp = BitmapFactory.decodeFile(fileR.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType9Activity.this, "YOUR_WECHAT_APP_ID");
                        // The full decoded image is the shared object; the small thumbnail built
                        // next goes alongside it as thumbData.
                        WXImageObject imgObj = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        // Scaled to 120 x 120 whatever the capture's aspect ratio, so a tall
                        // poster's thumbnail is squashed.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // options holds the JPEG quality for the retries; the first pass uses 100
                        // directly.
                        int options = 100;
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        // Integer division by 1024 means a thumbnail counts as over the limit only
                        // from 33 KB: 33,791 bytes gives 32 and passes, while 33,792 gives 33 and
                        // retries. Each retry divides the quality by ten, giving 100, then 10,
                        // then 1.
                        while (baos.toByteArray().length / 1024 > 32) {
                            baos.reset();
                            options /= 10;
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
                        }
                        msg.thumbData = baos.toByteArray();
                        // The current time in milliseconds labels the request, so two shares get
                        // different transaction strings unless they fall in the same millisecond.
                        String transaction = String.valueOf(System.currentTimeMillis());
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = transaction;
                        req.message = msg;
                        // WXSceneSession sends to a chat; the timeline button differs only by
                        // using WXSceneTimeline.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        // Recycled right after sendReq, so bmp must not be used past this line.
                        bmp.recycle();
                    } else {
                        // The 400 argument is passed to Luban together with the target directory
                        // taken from the capture file's folder. Compression runs asynchronously, so
                        // the send happens later in the callback.
                        Luban.with(ScreenshotShareNewType9Activity.this).load(fileR).ignoreBy(400).setTargetDir(fileR.getParent()).filter(new CompressionPredicate() {
                            @Override
                            public boolean apply(String path) {
                                // Accepts any non-empty path that does not end in .gif, compared
                                // in lower case so ".GIF" is excluded too.
                                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                            }
                        }).setCompressListener(new OnCompressListener() {
                            // Receives the compressed file that Luban wrote into the capture's
                            // folder and repeats the direct-send steps on it.
                            @Override
                            public void onSuccess(int index, File file) {
                                final Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                                IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType9Activity.this, "YOUR_WECHAT_APP_ID");
                                WXImageObject imgObj = new WXImageObject(bmp);
                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;
                                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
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
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                                api.sendReq(req);
                                bmp.recycle();
                            }

                            // Compression errors are only printed, so nothing is shared and the
                            // user is not told.
                            @Override
                            public void onError(int index, Throwable e) {
                                System.out.println(e.toString());
                            }

                            @Override
                            public void onStart() {
                                //　压缩开始前调用，可以在方法内启动 loading UI
                            }
                        }).launch();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Matches the chat share except for the scene. Any change to the capture, the size limit
        // or the thumbnail must be made in both handlers and in both branches of each.
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hidden before the capture for the same reason as in the chat share.
                title1.setCursorVisible(false);
                Bitmap bm = ConstUtils.getScrollViewBitmap(scrollView1);
                final File fileR = ConstUtils.saveBitmapToFile(bm);
                try {
                    if (ConstUtils.getFileSize(fileR) < 200) {
                        final Bitmap bmp = BitmapFactory.decodeFile(fileR.getPath());
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType9Activity.this, "YOUR_WECHAT_APP_ID");
                        WXImageObject imgObj = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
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
                        // WXSceneTimeline posts to the user's timeline instead of a chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                        bmp.recycle();
                    } else {
                        // Same Luban steps as the chat button, with the same 400 argument, target
                        // directory and gif filter.
                        Luban.with(ScreenshotShareNewType9Activity.this).load(fileR).ignoreBy(400).setTargetDir(fileR.getParent()).filter(new CompressionPredicate() {
                            @Override
                            public boolean apply(String path) {
                                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                            }
                        }).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onSuccess(int index, File file) {
                                final Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                                IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType9Activity.this, "YOUR_WECHAT_APP_ID");
                                WXImageObject imgObj = new WXImageObject(bmp);
                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;
                                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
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
                                // The timeline scene is used here too, so a large compressed
                                // capture goes to the same place as a small one.
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                api.sendReq(req);
                                bmp.recycle();
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                System.out.println(e.toString());
                            }

                            @Override
                            public void onStart() {
                                //　压缩开始前调用，可以在方法内启动 loading UI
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
