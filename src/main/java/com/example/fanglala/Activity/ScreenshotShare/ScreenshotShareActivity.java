/*
 * Shows a house listing as an editable card and sends a screenshot of it to WeChat as an image,
 * either to a chat or to the timeline. onCreate binds the views, queues two POST requests to
 * ConstUtils.apiUrl (one for the house fields and picture URLs by the houseId extra, one for the
 * agent's QR code) and then wires the click handlers. Both OkHttp callbacks run off the main
 * thread and hand their results to messageHandler by what code: 0 carries an error text to toast,
 * 1 the house JSON, 2 the QR JSON. Tapping one of the five picture slots opens SelectPicView over
 * the fetched URLs, and the choice comes back through picListener to load that slot. Each share
 * button renders shareScroll to a bitmap, compresses it and sends it.
 */
package com.example.fanglala.Activity.ScreenshotShare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

public class ScreenshotShareActivity extends AppCompatActivity {

    private EditText titleEdit;        // 标题
    private TextView areaText;         // 区域 和 小区名
    private TextView roomInfoText;     // 房间数，客厅数 和 面积
    private TextView priceText;        // 价格
    private TextViewGroup houseLabelGroup;   // 房源标签

    /**
     * Slots numbered 1 to 5 in this order; the number is given to SelectPicView and comes back as
     * pos in picListener.
     */
    private ImageView pic1View;
    private ImageView pic2View;
    private ImageView pic3View;
    private ImageView pic4View;
    private ImageView pic5View;

    private ImageView qrCodeView;

    private RelativeLayout backLayout;
    private Button sessionButton;
    private Button timelineButton;

    /**
     * Its whole content is rendered to a bitmap when sharing, so any title edited in titleEdit and
     * the pictures picked for the slots appear in the image sent.
     */
    private ScrollView shareScroll;

    /**
     * Read from the launching intent's "houseId" extra and sent with the house-info request.
     */
    private String houseId;

    /**
     * Null until a what 1 message arrives; each slot tap hands SelectPicView the current
     * reference, so a tap before the house data loads passes null.
     */
    private ArrayList<String> picUrls;

    /**
     * Assigned in bindListeners after the slot listeners are created; this still reaches
     * SelectPicView because those listeners read the field at tap time, not at creation.
     */
    private ValueListener picListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screenshot_share);

        // setStatusBarColor exists only from API 21; the two layout flags let the content draw
        // under the now transparent status bar while keeping the layout insets stable.
        if( Build.VERSION.SDK_INT >= 21 ){
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT); //设置状态栏颜色
        }

        ActionBar compatActionBar = getSupportActionBar();
        compatActionBar.hide();

        // Views are bound first because the loads and listeners use these fields; the requests are
        // posted to the main queue, so they start only after onCreate returns.
        initViews();
        loadHouseData();
        bindListeners();
    }

    private void initViews(){
        titleEdit = (EditText)findViewById(R.id.screenshot_share_title);
        areaText = (TextView)findViewById(R.id.screenshot_share_house_area);
        roomInfoText = (TextView)findViewById(R.id.screenshot_share_house_room_info);
        priceText = (TextView)findViewById(R.id.screenshot_share_house_price);
        houseLabelGroup = (TextViewGroup)findViewById(R.id.screenshot_share_house_label_group);
        backLayout = (RelativeLayout) findViewById(R.id.screenshot_share_back_layout);
        sessionButton = (Button)findViewById(R.id.screenshot_share_session_button);
        timelineButton = (Button)findViewById(R.id.screenshot_share_timeline_button);

        shareScroll = (ScrollView)findViewById(R.id.screenshot_share_scroll);

        pic1View = (ImageView)findViewById(R.id.screenshot_share_pic_1);
        pic2View = (ImageView)findViewById(R.id.screenshot_share_pic_2);
        pic3View = (ImageView)findViewById(R.id.screenshot_share_pic_3);
        pic4View = (ImageView)findViewById(R.id.screenshot_share_pic_4);
        pic5View = (ImageView)findViewById(R.id.screenshot_share_pic_5);
        qrCodeView = (ImageView)findViewById(R.id.screenshot_share_qrcode);
    }

    private void loadHouseData(){
        Intent intent = getIntent();
        houseId = intent.getStringExtra("houseId");

        // A zero delay still defers the runnable until the main looper is free, after onCreate
        // finishes; the enqueued call then runs on OkHttp's own threads.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Falls back to an empty string when no token is stored, and the request is sent
                // anyway.
                String token = SharedPreferencesUtils.getParam(ScreenshotShareActivity.this,"token","").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action","doGetHouseInfoForPhotoShare")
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
                        // Runs on an OkHttp background thread, so the text goes to messageHandler,
                        // where what 0 shows it as a toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response, or a result other than OK or NK, sends no message,
                        // so the card keeps whatever the layout shows.
                        if( response.isSuccessful() ){
                            try {
                                String responseStr = response.body().string();
                                JSONObject object = new JSONObject(responseStr);
                                if( object.getString("result").equals("OK") ){
                                    // The data object is turned back into a string, and the
                                    // handler parses it again on the main thread.
                                    String data = object.get("data").toString();
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                }else if( object.getString("result").equals("NK") ){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = object.getString("errorMsg");
                                    messageHandler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                // A malformed body is only logged; the user sees no message.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);

        Handler handler01 = new Handler();
        // Independent of the house request and sent without houseId, so the QR code and the house
        // data can arrive in either order; each fills different views.
        handler01.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(ScreenshotShareActivity.this,"token","").toString();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("action","doGetAgentHomePageQrCode")
                        .add("token",token)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if( response.isSuccessful() ){
                            try {
                                String responseStr = response.body().string();
                                JSONObject object = new JSONObject(responseStr);
                                if( object.getString("result").equals("OK") ){
                                    String data = object.get("data").toString();
                                    Message message = Message.obtain();
                                    // what 2 routes the data to the QR-code branch of
                                    // messageHandler.
                                    message.what = 2;
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                }else if( object.getString("result").equals("NK") ){
                                    // Same NK handling as the house request, so a token error from
                                    // either call clears the token.
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = object.getString("errorMsg");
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
        },0);
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler is
     * tied to the main looper and handleMessage may touch views.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(ScreenshotShareActivity.this,"token","").toString();

            switch (msg.what){
                case 0: //错误提示
                    Toast.makeText(ScreenshotShareActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                        // When the text matches the server's invalid-or-expired-token message, the
                        // stored token is cleared, so later requests send an empty token.
                        if( msg.obj.equals("token信息不合法或者超时，请重新登录")){
                            SharedPreferencesUtils.setParam(ScreenshotShareActivity.this,"token","");
                        }
                    break;
                case 1:  //获取房源信息
                    try {
                        // Fields are filled in order; a missing key makes get throw JSONException,
                        // which leaves every later field, the labels and picUrls as they were.
                        JSONObject object = new JSONObject(msg.obj.toString());
                        titleEdit.setText(object.get("title").toString());
                        areaText.setText(object.get("area").toString() + "-" + object.get("villageName").toString());
                        roomInfoText.setText(object.get("houseRoomNum").toString() + "房" + object.get("houseHallNum").toString() + "厅" + "/" + object.get("acreage").toString() + "㎡");

                        // Labels come comma-separated, so "a,b" gives two chips; an empty string
                        // still gives one empty chip, since split returns a one-element array.
                        String[] houseLabelStr = object.get("houseLabel").toString().split(",");  // 存放房源标签
                        // Old chips are removed first, so a repeated what 1 message replaces the
                        // labels instead of adding to them.
                        houseLabelGroup.removeAllViews();
                        for( int i = 0; i < houseLabelStr.length; i++){
                            TextView mTextView = (TextView) LayoutInflater.from(ScreenshotShareActivity.this).inflate(R.layout.textview_group_item,null);
                            mTextView.setText(houseLabelStr[i]);
                            mTextView.setTextSize(9.0F);
                            mTextView.setTextColor(Color.parseColor("#ffffff"));
                            houseLabelGroup.addView(mTextView);
                        }

                        // Price is shown with the 万 unit appended to the server value.
                        priceText.setText(object.get("price").toString() + "万");

                        // This throws JSONException if "img" is not a JSON array, and the catch
                        // below leaves the pictures as they were.
                        JSONArray imgJson = object.getJSONArray("img");
                        // Only the URLs are kept; no slot is loaded here, and a slot changes only
                        // when a picture is picked through picListener.
                        picUrls = new ArrayList<>();
                        for( int i = 0; i < imgJson.length(); i++){
                            picUrls.add(imgJson.get(i).toString());
                        }

                        System.out.println(picUrls);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2: // 设置二维码
                    try{
                        JSONObject object = new JSONObject(msg.obj.toString());

                        // Shows the launcher icon while loading and default_black if the load
                        // fails; RESOURCE caches the decoded result on disk.
                        RequestOptions ropts = new RequestOptions()
                                .placeholder(R.drawable.ic_launcher)
                                .error(R.drawable.default_black)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

                        // Glide rejects loads for a destroyed activity, and this response can
                        // arrive after the user has left; isDestroyed needs API 17, so older
                        // devices rely on isFinishing alone.
                        if( ScreenshotShareActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= 17 && ScreenshotShareActivity.this.isDestroyed()) ){
                            break;
                        }

                        Glide.with(ScreenshotShareActivity.this)
                                .load(object.get("qrCodeUrl").toString())
                                .apply(ropts)
                                .into(qrCodeView);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private void bindListeners(){
        // Each slot opens the picker with its own number, 1 to 5, and SelectPicView reports the
        // choice back through picListener with that number.
        pic1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareActivity.this,picUrls,picListener,1);
                selectPicView.show();
            }
        });

        pic2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareActivity.this,picUrls,picListener,2);
                selectPicView.show();
            }
        });

        pic3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareActivity.this,picUrls,picListener,3);
                selectPicView.show();
            }
        });

        pic4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareActivity.this,picUrls,picListener,4);
                selectPicView.show();
            }
        });

        pic5View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicView selectPicView = new SelectPicView(ScreenshotShareActivity.this,picUrls,picListener,5);
                selectPicView.show();
            }
        });

        // Loads the chosen URL into the slot given by pos; a pos outside 1 to 5 matches no branch
        // and changes nothing.
        picListener = new ValueListener() {
            @Override
            public void onValue(int pos ,String value) {
                // Unlike the QR code, a failed picture load shows default_avatar.
                RequestOptions ropts = new RequestOptions()
                        .placeholder(R.drawable.ic_launcher)
                        .error(R.drawable.default_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

                if( pos == 1 ){
                    Glide.with(ScreenshotShareActivity.this)
                            .load(value)
                            .apply(ropts)
                            .into(pic1View);
                }else if( pos == 2 ){
                    Glide.with(ScreenshotShareActivity.this)
                            .load(value)
                            .apply(ropts)
                            .into(pic2View);
                }else if( pos == 3 ){
                    Glide.with(ScreenshotShareActivity.this)
                            .load(value)
                            .apply(ropts)
                            .into(pic3View);
                }else if( pos == 4 ){
                    Glide.with(ScreenshotShareActivity.this)
                            .load(value)
                            .apply(ropts)
                            .into(pic4View);
                }else if( pos == 5 ){
                    Glide.with(ScreenshotShareActivity.this)
                            .load(value)
                            .apply(ropts)
                            .into(pic5View);
                }
            }
        };

        // Closing the activity does not cancel the requests; the QR branch checks for a finished
        // activity for that reason.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ScreenshotShareActivity.this.finish();
            }
        });

        sessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new IWXAPI is created on each tap, and sendReq hands the request to the WeChat
                // app.
                final IWXAPI WX_API = WXAPIFactory.createWXAPI(ScreenshotShareActivity.this, "YOUR_WX_APP_ID");
                // Renders the full scroll content, not just the visible part, into one bitmap.
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(shareScroll);

                ByteArrayOutputStream baos =new ByteArrayOutputStream();//新建一个字节输出流

                // Quality steps 100, 90, 80 and so on until the output is at most 200 KB by
                // integer KB, or quality reaches 0. Example: 204,799 bytes gives 199 and stops, while 205,824 bytes
                // gives 201 and goes on. Bitmap.compress only accepts quality 0–100.
                int options=100;
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);//把bitmap以JPEG格式、质量100写入字节输出流
                while (baos.toByteArray().length/1024>200 && options>0){//大于200KB就继续压缩
                    baos.reset();//清空字节输出流
                    options-=10;//每次把压缩质量降低10
                    bitmap.compress(Bitmap.CompressFormat.JPEG,options,baos);//继续把bitmap压缩写入到baos
                }

                // The bytes from the last compress are sent, even if quality 0 still leaves them
                // above 200 KB.
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // The thumbnail is stretched to 120×120 whatever the aspect ratio, and it is made
                // before recycle frees the full bitmap, which is not used after that.
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumb, true);

                // The millisecond timestamp serves as the request id, so two taps within the same
                // millisecond share one id.
                String transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneSession sends the image to a single chat chosen in WeChat.
                req.scene = SendMessageToWX.Req.WXSceneSession;  // 发送给朋友
                WX_API.sendReq(req);
            }
        });

        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Follows the same path as the session button, including the quality loop down to
                // 200 KB; only the scene differs.
                final IWXAPI WX_API = WXAPIFactory.createWXAPI(ScreenshotShareActivity.this, "YOUR_WX_APP_ID");
                Bitmap bitmap = ConstUtils.getScrollViewBitmap(shareScroll);

                ByteArrayOutputStream baos =new ByteArrayOutputStream();//新建一个字节输出流

                int options=100;
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);//把bitmap以JPEG格式、质量100写入字节输出流
                while (baos.toByteArray().length/1024>200 && options>0){//大于200KB就继续压缩
                    baos.reset();//清空字节输出流
                    options-=10;//每次把压缩质量降低10
                    bitmap.compress(Bitmap.CompressFormat.JPEG,options,baos);//继续把bitmap压缩写入到baos
                }

                // As for the session share, these are the bytes of the final compress pass.
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // Same 120×120 thumbnail as the session share, built before the source bitmap is
                // recycled.
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                bitmap.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumb, true);

                String transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = transaction;
                req.message = msg;
                // WXSceneTimeline posts the image to the user's WeChat timeline instead of a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;  // 发送到朋友圈
                WX_API.sendReq(req);
            }
        });
    }
}
