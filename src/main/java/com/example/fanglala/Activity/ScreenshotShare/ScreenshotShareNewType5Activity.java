/*
 * Builds a shareable poster for one house listing, fills it from two server calls, and lets the
 * user capture it as an image and send it to a WeChat chat or to the WeChat timeline. onCreate
 * binds the views, reads the house id, commission and house code from the launching Intent, and
 * posts two requests. Their OkHttp callbacks run off the main thread, so they hand results to
 * messageHandler as message codes: 0 for errors, 1 for house details and 2 for the QR code.
 * Tapping one of the four photo slots opens a picker over imageUrls, and the chosen image comes
 * back through picSelectListener. Both share buttons save the scroll view as a file, shrink it
 * with Luban when its size is 200 or more, and send it with a JPEG thumbnail held to 32 KB or
 * less.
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

//分享截图类型的房源 类型5

public class ScreenshotShareNewType5Activity extends AppCompatActivity {

    private RelativeLayout backLayout;//返回
    private Button shareFriendButton;//分享至朋友
    private Button shareTimelineButton;//分享至朋友圈

    /**
     * Its content is the area captured as the shared image, so any view that should appear in the
     * poster must sit inside it.
     */
    private ScrollView screenshotScrollView;//截图的滚动view
    /**
     * Stays null until message code 1 has been handled; each handled response replaces it with a
     * fresh list in the order of the server's img array.
     */
    private ArrayList<String> imageUrls;//获取到的照片数组

    private TextView areaText;//区域
    private TextView roomInfoText;//房间信息
    private EditText titleEditText;//标题
    private CircleImageView avatarImage;//经纪人头像
    private TextView agentNameText;//经纪人名称
    private TextView priceText;//价格
    private ImageView picImageOne;//第一张图片
    private ImageView picImageTwo;//第二张图片
    private ImageView picImageThree;//第三张图片
    private ImageView picImageFour;//第四张图片
    private ImageView qrCodeImage;//底部的二维码

    private TextViewGroup labelGroup;//获取标签
    private TextView houseCodeText;//获取编码

    /**
     * Sent as the houseId form field in both the details request and the QR code request.
     */
    private String houseId;//獲取到的房源id
    /**
     * Never sent to the server; only shown as the last label in labelGroup.
     */
    private String agentCommission;//獲取到的佣金
    /**
     * Only displayed, and it is set before either request returns.
     */
    private String houseCode;//获取到的房源编码

    /**
     * Assigned inside setListeners after the photo click listeners are created; those listeners
     * read the field when a tap happens, not when they are built, so they see the assigned
     * listener.
     */
    private ValueListener picSelectListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loadData, because loadData writes into houseCodeText straight
        // away; setListeners needs the bound views as well.
        setContentView(R.layout.layout_screenshot_share_type5);

        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lays the content out behind the status bar and makes the bar transparent, so the
            // poster background reaches the top of the screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
        // The action bar is hidden; the layout's own backLayout provides the way out.
        getSupportActionBar().hide();

        initViews();

        loadData();

        setListeners();
    }

    //初始化view
    private void initViews() {
        // Ids and field names do not always match: roomInfoText binds houseInfoText and
        // agentNameText binds agentName.
        titleEditText=findViewById(R.id.titleEditText);
        areaText=findViewById(R.id.areaText);
        roomInfoText=findViewById(R.id.houseInfoText);
        priceText=findViewById(R.id.priceText);
        houseCodeText=findViewById(R.id.houseCodeText);

        labelGroup=findViewById(R.id.labelGroup);

        backLayout=findViewById(R.id.backLayout);

        shareFriendButton=findViewById(R.id.shareFriendButton);
        shareTimelineButton=findViewById(R.id.shareTimelineButton);

        screenshotScrollView=findViewById(R.id.screenshotScrollView);

        picImageOne=findViewById(R.id.picImageOne);
        picImageTwo=findViewById(R.id.picImageTwo);
        picImageThree=findViewById(R.id.picImageThree);
        picImageFour=findViewById(R.id.picImageFour);

        qrCodeImage=findViewById(R.id.qrCodeImage);

        agentNameText=findViewById(R.id.agentName);
        avatarImage=findViewById(R.id.avatarImage);

    }


    //获取数据
    private void loadData(){
        Intent intent=getIntent();
        // Extras that were not put in the Intent come back null.
        houseId=intent.getStringExtra("houseId");
        agentCommission=intent.getStringExtra("agentCommission");
        houseCode=intent.getStringExtra("houseCode");//获取传递过来的房源编码

        //加载房源编号
        houseCodeText.setText(houseCode);

        //加载房源信息
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Runnable is posted with a delay of 0, so it runs on the main thread after
                // onCreate has returned. The token is read from SharedPreferences and is empty
                // when none is stored.
                String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType5Activity.this, "token", "").toString();

                // A new client is built for each request, with a 3 second connect timeout; a
                // connection that cannot be made in time ends up in onFailure.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                // Both requests post to the same ConstUtils.apiUrl; the action field picks the
                // server operation and the token and houseId identify the caller and the listing.
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetHouseInfoForPhotoShare")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which
                // is why no view is touched here and every result travels through messageHandler
                // instead.
                okHttpClient.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Network failure becomes code 0, so the fixed network message is
                                // shown as a toast.
                                Message msg = Message.obtain();
                                msg.what = 0;      //消息的标识
                                msg.obj = "网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                messageHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Only a 2xx response is parsed; any other status sends no message
                                // at all, and the poster keeps its layout defaults.
                                if (response.isSuccessful()) {
                                    try {
                                        String responseData = response.body().string();

                                        JSONObject jsonObject = new JSONObject(responseData);

                                        // A result of OK forwards data as code 1, a result of NK
                                        // forwards errorMsg as code 0, and any other result value
                                        // sends nothing.
                                        if (jsonObject.getString("result").equals("OK")) {
                                            // The data object is turned back into a JSON string so
                                            // that it can ride in msg.obj and be parsed again on
                                            // the main thread.
                                            String data = jsonObject.get("data").toString();

                                            Message msg = Message.obtain();
                                            msg.what = 1;      //消息的标识
                                            msg.obj = data;
                                            messageHandler.sendMessage(msg);

                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;      //消息的标识
                                            msg.obj = jsonObject.getString("errorMsg");
                                            messageHandler.sendMessage(msg);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed body or a missing result key is only logged;
                                        // no toast appears.
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
            }
        }, 0);

        //加载二维码
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same flow as the details request, but with the QR code action and result code 2
                // on success.
                String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType5Activity.this, "token", "").toString();

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetAgentHouseQrCode")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                okHttpClient.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;      //消息的标识
                                msg.obj = "网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                messageHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String responseData = response.body().string();

                                        // Logs the raw QR response body before it is parsed.
                                        System.out.println(responseData);
                                        JSONObject jsonObject = new JSONObject(responseData);

                                        if (jsonObject.getString("result").equals("OK")) {
                                            String data = jsonObject.get("data").toString();

                                            Message msg = Message.obtain();
                                            msg.what = 2;      //消息的标识
                                            msg.obj = data;
                                            messageHandler.sendMessage(msg);

                                        } else if (jsonObject.getString("result").equals("NK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 0;      //消息的标识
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

    //数据处理
    private Handler messageHandler = new Handler() {
        // The Handler is built while the activity is constructed on the main thread, so it is
        // bound to the main looper and handleMessage may update views.
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType5Activity.this, "token", "").toString();

            switch (msg.what) {
                case 0:
                    // msg.obj is always a String here, either the fixed network message or the
                    // server's errorMsg.
                    Toast.makeText(ScreenshotShareNewType5Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    //判断是否需要重新登录
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(ScreenshotShareNewType5Activity.this, "token", "");
                    }
                    break;

                //加载房源信息
                case 1:
                    // Replies can arrive after the user has left the screen; isDestroyed only
                    // exists from API 17, hence the version check. The guard also keeps Glide from
                    // being started with a destroyed activity, which Glide rejects.
                    if (ScreenshotShareNewType5Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType5Activity.this.isDestroyed())) {
                        break;
                    }
                    try {
                        // Fields are filled in order, and the first missing key throws
                        // JSONException and stops the rest. For example, if price is absent, the
                        // title, area, labels and commission are set, but the price text and
                        // imageUrls are not.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        titleEditText.setText(jsonObject.get("title").toString());
                        // Joins area and villageName with a hyphen; area "A" and villageName "B"
                        // give "A-B".
                        areaText.setText(jsonObject.get("area").toString()+"-"+jsonObject.get("villageName").toString());//加载区域及小区
                        // Room count, hall count and area are joined with fixed unit text;
                        // houseRoomNum 3, houseHallNum 2 and acreage 89 give "3房2厅/89㎡".
                        roomInfoText.setText(jsonObject.get("houseRoomNum").toString()+"房"+jsonObject.get("houseHallNum").toString()+"厅"+"/"+jsonObject.get("acreage").toString()+"㎡");//加载户型及面积

                        //加载头像
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.default_avatar)
                                .error(R.drawable.error_background)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        // The avatar is never written to Glide's disk cache. The placeholder shows
                        // while it loads and the error drawable shows if the load fails.
                        Glide.with(ScreenshotShareNewType5Activity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(avatarImage);

                        //加载经纪人名称
                        agentNameText.setText(jsonObject.get("agentName").toString());

                        // A comma-separated string gives one label per piece, so "a,b" makes two
                        // labels. An empty houseLabel still yields one empty label, because
                        // splitting "" returns a single empty string.
                        String[] houseLabelArray=jsonObject.get("houseLabel").toString().split(",");

                        // Clears earlier labels so that a second code 1 message does not stack
                        // duplicates.
                        labelGroup.removeAllViews();

                        //先加载标识标签
                        for (int i=0;i<houseLabelArray.length;i++){
                            // Inflated without a parent; labelGroup.addView then attaches it with
                            // that group's default layout parameters.
                            TextView textView2 = (TextView) LayoutInflater.from(ScreenshotShareNewType5Activity.this).inflate(R.layout.item_grid_color_label2, null);
                            textView2.setText(houseLabelArray[i]);
                            textView2.setTextSize(9);
                            textView2.setTextColor(Color.parseColor("#ffffff"));

                            labelGroup.addView(textView2);

                        }

                        //加载佣金
                        TextView commissionTextView = (TextView) LayoutInflater.from(ScreenshotShareNewType5Activity.this).inflate(R.layout.item_house_label_type5, null);
                        // The commission label is always added after the house labels. Its text
                        // comes from the Intent extra, so an absent extra concatenates as "null".
                        commissionTextView.setText("佣金比例："+agentCommission);
                        commissionTextView.setTextSize(9);
                        commissionTextView.setTextColor(Color.parseColor("#FF3D2A"));

                        labelGroup.addView(commissionTextView);

                        //加载价格
                        priceText.setText(jsonObject.get("price").toString()+"");

                        // img must be a JSON array. Its entries, kept in server order, become the
                        // choices offered by SelectPicView.
                        JSONArray imgArray=jsonObject.getJSONArray("img");
                        imageUrls=new ArrayList<>();
                        for (int i=0;i<imgArray.length();i++){
                            imageUrls.add(imgArray.get(i).toString());
                        }
                        System.out.println(imageUrls);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    // Same lifetime guard as code 1, for the same reason.
                    if (ScreenshotShareNewType5Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType5Activity.this.isDestroyed())) {
                        break;
                    }
                    try{
                        // The QR data arrives as a JSON object whose qrCodeUrl field is the image
                        // to load.
                        JSONObject qrCodeJson=new JSONObject(msg.obj.toString());

                        //加载二维码
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.default_avatar)
                                .error(R.drawable.error_background)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        // Same loading options as the avatar; the QR image is never cached on
                        // disk.
                        Glide.with(ScreenshotShareNewType5Activity.this)
                                .load(qrCodeJson.get("qrCodeUrl").toString())
                                .apply(options)
                                .into(qrCodeImage);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    //设置监听
    private void setListeners() {
        //选择图片
        picImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trailing number names the slot. SelectPicView is handed picSelectListener,
                // and the listener's onValue receives that same number as position to decide which
                // ImageView to fill.
                new SelectPicView(ScreenshotShareNewType5Activity.this, imageUrls,picSelectListener ,1).show();
            }
        });

        picImageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType5Activity.this, imageUrls,picSelectListener ,2).show();
            }
        });

        picImageThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType5Activity.this, imageUrls,picSelectListener ,3).show();
            }
        });

        picImageFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SelectPicView(ScreenshotShareNewType5Activity.this, imageUrls,picSelectListener ,4).show();
            }
        });

        //选择图片的监听
        picSelectListener=new ValueListener() {
            // position picks the slot (1 to 4) and value is the image source handed to Glide; any
            // other position is ignored.
            @Override
            public void onValue(int position, String value) {
                // Differs from the avatar options only in its error drawable; nothing is cached on
                // disk.
                RequestOptions options= new RequestOptions()
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_background)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                if (position==1){
                    Glide.with(ScreenshotShareNewType5Activity.this)
                            .load(value)
                            .apply(options)
                            .into(picImageOne);
                }else if (position==2){
                    Glide.with(ScreenshotShareNewType5Activity.this)
                            .load(value)
                            .apply(options)
                            .into(picImageTwo);
                }else if (position==3){
                    Glide.with(ScreenshotShareNewType5Activity.this)
                            .load(value)
                            .apply(options)
                            .into(picImageThree);
                }else if (position==4){
                    Glide.with(ScreenshotShareNewType5Activity.this)
                            .load(value)
                            .apply(options)
                            .into(picImageFour);
                }

            }
        };

        //返回
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without sharing anything.
                finish();
            }
        });
        
        titleEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is shown only after a tap on the title, and each share button hides
                // it again before capturing.
                titleEditText.setCursorVisible(true);
            }
        });

        //截图分享至朋友
        shareFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the cursor first keeps it out of the captured bitmap, because the capture
                // happens right after.
                titleEditText.setCursorVisible(false);
                // The capture is written to a file, and from here on the file, not this bitmap,
                // feeds the share.
                Bitmap bitmap=ConstUtils.getScrollViewBitmap(screenshotScrollView);
                File bitmap_file=ConstUtils.saveBitmapToFile(bitmap);

                try {

                    // The value from getFileSize is compared with 200: below it the file is sent
                    // as it is, otherwise it first goes through Luban.
                    double bitmap_size=ConstUtils.getFileSize(bitmap_file);//获取压缩前图片的大小

                    if (bitmap_size<200){
                        Bitmap bitmap2=BitmapFactory.decodeFile(bitmap_file.getPath());

                        // A WeChat API handle is created for every share using the app id string,
                        // and the image is wrapped as a media message.
                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType5Activity.this, "YOUR_WECHAT_APP_ID");
                        WXImageObject imgObj = new WXImageObject(bitmap2);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        //设置缩略图
                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap2, 120, 120,true);

                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        int options = 100;

                        // The first pass uses quality 100; the loop below lowers quality only
                        // while the result is too large.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        while (true) {
                            // Integer division rounds down to whole KB before the check. For
                            // example, 40,960 bytes gives 40, which is above 32, so the output is
                            // reset and quality drops to 10, and then to 1 if it is still too big.
                            double bufferSize=output.toByteArray().length / 1024;
                            if (bufferSize > 32) { //循环判断如果压缩后图片是否大于32kb,大于继续压缩
                                output.reset();//清空output
                                options /= 10;//每次质量除以10
                                thumb.compress(Bitmap.CompressFormat.JPEG, options, output);//这里压缩options%，把压缩后的数据存放到output中
                            } else {
                                break;
                            }
                        }

                        //设置 缩略图。 注意 最终压缩过的缩略图大小不得超过32kb。
                        msg.thumbData = output.toByteArray();

                        // The current time in milliseconds, as text, tags the request so that each
                        // send has its own transaction value.
                        String buildTransaction = String.valueOf(System.currentTimeMillis());

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction;
                        req.message = msg;
                        // Scene 0 is the WeChat chat session, so the image goes to a friend and
                        // not to the timeline.
                        req.scene = 0;

                        api.sendReq(req);

                        // The decoded bitmap is recycled only after sendReq has been called.
                        bitmap2.recycle();

                    }else {
                        // Luban writes its output beside the original file. ignoreBy(400) tells
                        // Luban to leave files under 400 KB uncompressed, and launch works
                        // asynchronously, so sharing continues in onSuccess.
                        Luban.with(ScreenshotShareNewType5Activity.this)
                                .load(bitmap_file)
                                .ignoreBy(400)
                                .setTargetDir(bitmap_file.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        // Only non-empty paths that do not end in .gif are
                                        // compressed; the check ignores letter case, so .GIF is
                                        // left out too.
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // Decodes the file Luban hands back and then repeats the
                                        // same message, thumbnail and send steps as the direct
                                        // branch, with scene 0.
                                        Bitmap bitmap2=BitmapFactory.decodeFile(file.getPath());

                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType5Activity.this, "YOUR_WECHAT_APP_ID");
                                        WXImageObject imgObj = new WXImageObject(bitmap2);

                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;

                                        //设置缩略图
                                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap2, 120, 120,true);

                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        // The thumbnail again starts at quality 100 and is divided
                                        // by 10 on each pass while it is above 32 KB.
                                        int options = 100;

                                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                        while (true) {
                                            double bufferSize=output.toByteArray().length / 1024;
                                            if (bufferSize > 32) { //循环判断如果压缩后图片是否大于32kb,大于继续压缩
                                                output.reset();//清空output
                                                options /= 10;//每次质量除以10
                                                thumb.compress(Bitmap.CompressFormat.JPEG, options, output);//这里压缩options%，把压缩后的数据存放到output中
                                            } else {
                                                break;
                                            }
                                        }

                                        //设置 缩略图。 注意 最终压缩过的缩略图大小不得超过32kb。
                                        msg.thumbData = output.toByteArray();

                                        String buildTransaction = String.valueOf(System.currentTimeMillis());

                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = buildTransaction;
                                        req.message = msg;
                                        // Scene 0 again sends to a chat session, matching the
                                        // direct branch of this button.
                                        req.scene = 0;

                                        api.sendReq(req);

                                        bitmap2.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // A compression error is only printed, so nothing is
                                        // shared and the user gets no message.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }
                } catch (Exception e) {
                    // Any exception thrown while measuring, decoding or sending is printed, and
                    // the tap ends quietly.
                    e.printStackTrace();
                }
            }
        });

        //截图分享至朋友圈
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same capture and send flow as the friend button; only the scene differs.
                titleEditText.setCursorVisible(false);
                Bitmap bitmap=ConstUtils.getScrollViewBitmap(screenshotScrollView);
                File bitmap_file=ConstUtils.saveBitmapToFile(bitmap);

                try {
                    // The same 200 threshold as the friend button decides between a direct send
                    // and Luban compression.
                    double bitmap_size=ConstUtils.getFileSize(bitmap_file);//获取压缩前图片的大小

                    if (bitmap_size<200){
                        Bitmap bitmap2=BitmapFactory.decodeFile(bitmap_file.getPath());

                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType5Activity.this, "YOUR_WECHAT_APP_ID");
                        WXImageObject imgObj = new WXImageObject(bitmap2);

                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imgObj;

                        //设置缩略图
                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap2, 120, 120,true);

                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        int options = 100;

                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        while (true) {
                            double bufferSize=output.toByteArray().length / 1024;
                            if (bufferSize > 32) { //循环判断如果压缩后图片是否大于32kb,大于继续压缩
                                output.reset();//清空output
                                options /= 10;//每次质量除以10
                                thumb.compress(Bitmap.CompressFormat.JPEG, options, output);//这里压缩options%，把压缩后的数据存放到output中
                            } else {
                                break;
                            }
                        }

                        //设置 缩略图。 注意 最终压缩过的缩略图大小不得超过32kb。
                        msg.thumbData = output.toByteArray();

                        String buildTransaction = String.valueOf(System.currentTimeMillis());

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction;
                        req.message = msg;
                        // Scene 1 is the WeChat timeline, so the image is posted there instead of
                        // to a chat.
                        req.scene = 1;

                        api.sendReq(req);

                        bitmap2.recycle();

                    }else {
                        // Compression uses the same settings as the friend share: a 400 KB ignore
                        // threshold, the same directory and no GIFs.
                        Luban.with(ScreenshotShareNewType5Activity.this)
                                .load(bitmap_file)
                                .ignoreBy(400)
                                .setTargetDir(bitmap_file.getParent())
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String path) {
                                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(int index, File file) {
                                        // Decodes the compressed file and rebuilds the message
                                        // exactly as in the direct timeline branch.
                                        Bitmap bitmap2=BitmapFactory.decodeFile(file.getPath());

                                        IWXAPI api = WXAPIFactory.createWXAPI(ScreenshotShareNewType5Activity.this, "YOUR_WECHAT_APP_ID");
                                        WXImageObject imgObj = new WXImageObject(bitmap2);

                                        WXMediaMessage msg = new WXMediaMessage();
                                        msg.mediaObject = imgObj;

                                        //设置缩略图
                                        Bitmap thumb = Bitmap.createScaledBitmap(bitmap2, 120, 120,true);

                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        int options = 100;

                                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                        while (true) {
                                            double bufferSize=output.toByteArray().length / 1024;
                                            // The same whole-KB check applies: 40,960 bytes gives
                                            // 40, quality drops from 100 to 10, and then to 1 if
                                            // the thumbnail is still too large.
                                            if (bufferSize > 32) { //循环判断如果压缩后图片是否大于32kb,大于继续压缩
                                                output.reset();//清空output
                                                options /= 10;//每次质量除以10
                                                thumb.compress(Bitmap.CompressFormat.JPEG, options, output);//这里压缩options%，把压缩后的数据存放到output中
                                            } else {
                                                break;
                                            }
                                        }

                                        //设置 缩略图。 注意 最终压缩过的缩略图大小不得超过32kb。
                                        msg.thumbData = output.toByteArray();

                                        String buildTransaction = String.valueOf(System.currentTimeMillis());

                                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                                        req.transaction = buildTransaction;
                                        req.message = msg;
                                        // Scene 1 again targets the timeline, matching the direct
                                        // branch of this button.
                                        req.scene = 1;

                                        api.sendReq(req);

                                        // The decoded bitmap is recycled after the request has
                                        // been handed to the WeChat API.
                                        bitmap2.recycle();
                                    }

                                    @Override
                                    public void onError(int index, Throwable e) {
                                        // A compression failure is only printed, so nothing
                                        // reaches the timeline.
                                        System.out.println(e.toString());
                                    }
                                }).launch();
                    }

                } catch (Exception e) {
                    // Any exception in the timeline share is printed and the tap ends quietly, as
                    // in the friend share.
                    e.printStackTrace();
                }

            }
        });
    }
}
