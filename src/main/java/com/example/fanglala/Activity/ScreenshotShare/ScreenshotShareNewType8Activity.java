/*
 * Builds a house poster on screen from two parallel posts and shares a capture of it to WeChat.
 * onCreate reads the extras and then sends doGetHouseInfoForPhotoShare and doGetAgentHouseQrCode,
 * whose answers reach messageHandler as codes 1 and 2, in either order. Code 1 fills the texts,
 * labels, avatar and the four photo slots; code 2 fills the QR image. Tapping a photo slot offers
 * the house's full picture list and swaps that slot's image. A share button captures the scroll
 * view into a file, shrinks it with Luban when it is large, and sends it as an image message with
 * a small JPEG thumbnail.
 */
package com.example.fanglala.Activity.ScreenshotShare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
 * The eighth house poster (template house008): the house from doGetHouseInfoForPhotoShare, the
 * agent's house QR code from doGetAgentHouseQrCode, an editable title, four photo slots swapped
 * through SelectPicView, and the captured poster shared to a WeChat chat or Moments. Started by
 * ScreenshotShareSelectActivity with the extras houseId, agentCommission and houseCode.
 */
public class ScreenshotShareNewType8Activity extends AppCompatActivity {

    private EditText titleEditText;
    private TextView areaText, roomInfoText, priceText, houseCodeText, agentNameText;
    private TextViewGroup labelGroup;
    private RelativeLayout rootLayout;
    /**
     * Extras from the starting screen: houseId is sent with both posts, while agentCommission and
     * houseCode are only shown.
     */
    private String houseId, agentCommission, houseCode;
    private Button shareSessionButton, shareTimelineButton;
    private ScrollView screenshotScrollView;
    private ImageView[] photoImages;
    private ImageView qrCodeImage;
    private CircleImageView avatarImage;
    /**
     * All picture urls of the house, null until code 1 arrives; the photo slots show at most the
     * first four.
     */
    private ArrayList<String> imageUrls;

    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 0 is a server or network error, 1 carries the house object's JSON text, 2
                // the QR code object's.
                case 0:
                    Toast.makeText(ScreenshotShareNewType8Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // This server text means the token is rejected; clearing it logs the user out
                    // locally.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType8Activity.this, "token", "");
                    }
                    break;
                case 1:
                    // Answers can arrive after the screen has closed; skipping them keeps Glide
                    // and the views away from a dead activity, since Glide.with throws for a
                    // destroyed one. isDestroyed exists only from API 17.
                    if (ScreenshotShareNewType8Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType8Activity.this.isDestroyed())) break;
                    showHouse(msg.obj.toString());
                    break;
                case 2:
                    if (ScreenshotShareNewType8Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType8Activity.this.isDestroyed())) break;
                    try {
                        load(new JSONObject(msg.obj.toString()).getString("qrCodeUrl"), qrCodeImage);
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
        setContentView(R.layout.activity_screenshot_share_new_type8);
        // From API 21 the layout draws under a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");
        agentCommission = intent.getStringExtra("agentCommission");
        houseCode = intent.getStringExtra("houseCode");
        // Shown at once from the extra, before any answer arrives.
        houseCodeText.setText(houseCode);
        // Two independent requests: neither waits for the other, so the QR code may appear before
        // the house.
        post("doGetHouseInfoForPhotoShare", 1);
        post("doGetAgentHouseQrCode", 2);
        setListeners();
    }

    private void initViews() {
        titleEditText = findViewById(R.id.screenshot_share_new_type8_title_edittext);
        areaText = findViewById(R.id.screenshot_share_new_type8_area_text);
        roomInfoText = findViewById(R.id.screenshot_share_new_type8_roominfo_text);
        priceText = findViewById(R.id.screenshot_share_new_type8_price_text);
        houseCodeText = findViewById(R.id.screenshot_share_new_type8_houseCode_text);
        labelGroup = findViewById(R.id.screenshot_share_new_type8_labelContainer);
        rootLayout = findViewById(R.id.screenshot_share_new_type8_root_layout);
        shareSessionButton = findViewById(R.id.screenshot_share_new_type8_share_session_button);
        shareTimelineButton = findViewById(R.id.screenshot_share_new_type8_share_timeline_button);
        screenshotScrollView = findViewById(R.id.screenshot_share_new_type8_root_scrollview);
        photoImages = new ImageView[]{findViewById(R.id.screenshot_share_new_type8_photo_1), findViewById(R.id.screenshot_share_new_type8_photo_2),
                findViewById(R.id.screenshot_share_new_type8_photo_3), findViewById(R.id.screenshot_share_new_type8_photo_4)};
        qrCodeImage = findViewById(R.id.screenshot_share_new_type8_qrcode_imageview);
        agentNameText = findViewById(R.id.screenshot_share_new_type8_name);
        avatarImage = findViewById(R.id.screenshot_share_new_type8_icon_imageview);
    }

    /** Posts the action with the token and houseId; the data object goes to the handler as what. */
    private void post(final String action, final int what) {
        // A missing token is sent as an empty string, and the server's answer decides what
        // happens.
        String token = SharedPreferencesUtils.getParam(this, "token", "").toString();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
        FormBody formBody = new FormBody.Builder().add("action", action).add("token", token).add("houseId", houseId).build();
        Request request = new Request.Builder().url(ConstUtils.apiUrl).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                messageHandler.obtainMessage(0, "网络不给力，请刷新").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An HTTP error status sends no message, so nothing is shown for it.
                if (!response.isSuccessful()) {
                    return;
                }
                try {
                    JSONObject answer = new JSONObject(response.body().string());
                    if (answer.getString("result").equals("OK")) {
                        // get(...).toString() turns the data object into JSON text for the handler
                        // to parse again.
                        messageHandler.obtainMessage(what, answer.get("data").toString()).sendToTarget();
                    } else if (answer.getString("result").equals("NK")) {
                        messageHandler.obtainMessage(0, answer.getString("errorMsg")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showHouse(String data) {
        try {
            JSONObject house = new JSONObject(data);
            titleEditText.setText(house.getString("title"));
            // Example: area A, village B, 3 rooms, 2 halls and acreage 89 give "A-B" here and
            // "3房2厅/89㎡" on the next line.
            areaText.setText(house.getString("area") + "-" + house.getString("villageName"));
            roomInfoText.setText(house.getString("houseRoomNum") + "房" + house.getString("houseHallNum") + "厅/" + house.getString("acreage") + "㎡");
            priceText.setText(house.getString("price"));
            agentNameText.setText(house.getString("agentName"));
            load(house.getString("avatar"), avatarImage);
            // Cleared first, so the labels do not double if a house is shown again.
            labelGroup.removeAllViews();
            // houseLabel is a comma-separated list; each part becomes one label view.
            for (String label : house.getString("houseLabel").split(",")) {
                TextView labelText = (TextView) LayoutInflater.from(this).inflate(R.layout.text_child, null);
                labelText.setText(label);
                labelGroup.addView(labelText);
            }
            // The commission from the extra is appended as the last label, in its own layout.
            TextView commissionText = (TextView) LayoutInflater.from(this).inflate(R.layout.text_child_2, null);
            commissionText.setText("佣金比例：" + agentCommission);
            labelGroup.addView(commissionText);
            JSONArray array = house.getJSONArray("img");
            imageUrls = new ArrayList<>();
            // Every url is kept for the picker, but only the first four are loaded, one per slot;
            // slots beyond the array's length get no image here.
            for (int i = 0; i < array.length(); i++) {
                imageUrls.add(array.getString(i));
                if (i < photoImages.length) {
                    load(array.getString(i), photoImages[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void load(String url, ImageView view) {
        // Nothing is cached on disk, so every load fetches again; the loading and failure images
        // fill the view meanwhile.
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.loading).error(R.mipmap.loading_failed).diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(this).load(url).apply(options).into(view);
    }

    private void setListeners() {
        final ValueListener picSelectListener = new ValueListener() {
            @Override
            public void onValue(int position, String picUrl) {
                // position is the 1-based slot the picker was opened for, so slot 3 loads into
                // photoImages[2]; values out of range are ignored.
                if (position >= 1 && position <= photoImages.length) {
                    load(picUrl, photoImages[position - 1]);
                }
            }
        };
        for (int i = 0; i < photoImages.length; i++) {
            final int slot = i + 1;
            photoImages[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pictures come with the house; before they arrive there is nothing to pick.
                    if (imageUrls != null) {
                        new SelectPicView(ScreenshotShareNewType8Activity.this, imageUrls, picSelectListener, slot).show();
                    }
                }
            });
        }
        // A tap on the root that no child handles closes the screen.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor shows only while editing; share hides it again so it is not captured.
                titleEditText.setCursorVisible(true);
            }
        });
        shareSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneSession);
            }
        });
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
    }

    /** Captures the poster and sends it to WeChat; a capture of 200 KB or more goes through Luban first. */
    private void share(final int scene) {
        // Hidden before the capture, so the poster image carries no cursor.
        titleEditText.setCursorVisible(false);
        File file = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(screenshotScrollView));
        if (ConstUtils.getFileSize(file) < 200) {
            send(file, scene);
            return;
        }
        // ignoreBy(400) leaves files under 400 KB uncompressed, so a capture between 200 and 400
        // KB reaches onSuccess unchanged; gif paths are filtered out and the output goes next to
        // the capture.
        Luban.with(this).load(file).ignoreBy(400).setTargetDir(file.getParent()).filter(new CompressionPredicate() {
            @Override
            public boolean apply(String path) {
                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
            }
        }).setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int index, File compressed) {
                send(compressed, scene);
            }

            @Override
            public void onError(int index, Throwable e) {
                // On failure nothing is sent; the error is only printed.
                ProgressModule.dismissProgress();
                System.out.println(e.toString());
            }
        }).launch();
    }

    private void send(File file, int scene) {
        // The full capture becomes the image itself, and a 120 by 120 copy serves as the
        // thumbnail.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(bitmap);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // WeChat caps thumbData at 32 KB. Quality drops tenfold each round, 100 then 10 then 1,
        // and the loop stops at 1 whatever the size.
        while (baos.toByteArray().length / 1024 > 32 && quality > 1) {
            baos.reset();
            quality /= 10;
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        msg.thumbData = baos.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time gives each request a distinct transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        // Recycled last, after the message built from it has been sent.
        bitmap.recycle();
    }
}
