/*
 * Shows an agent's business card and shares it as a JPEG image to a WeChat chat or to Moments.
 * onCreate inflates the card1 layout, binds the views, queues the card-details and QR-code POST
 * requests and then sets up the buttons. Network callbacks on OkHttp threads send Messages to
 * messageHandler on the main thread, which writes the texts and starts Glide image loads. The
 * destroyed flag, set in onDestroy, makes the handler drop data messages that arrive after the
 * page is gone, while error toasts still run. Sharing captures the scroll view, compresses it to
 * about 200 KB or less and sends it with a 120x120 thumbnail.
 */
package com.example.fanglala.Activity.BusinessCard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/*
   名片主页
 */

public class BusinessCard1Activity extends AppCompatActivity {

    //定义一些控件变量
    private Button button_backIndex;//返回主页按钮
    private Button button_shareto_friend;//分享给朋友按钮
    private Button button_shareto_moments;//分享至朋友圈按钮
    /**
     * Its rendered content is captured by the share listeners as the image that gets sent.
     */
    private ScrollView layout_businessCardMain;//需要分享的布局
    private TextView text_userPersonalManifesto;  //宣言
    private TextView text_agentName; //姓名
    private TextView text_zoneNamer;  //商圈
    private TextView text_agentLabels;  //标签
    private TextView text_address;  //地址
    private ImageView image_qrcode; //二维码
    private CircleImageView image_head;  //头像
    /**
     * Written on the main thread in onDestroy and read in handleMessage on that same thread; once
     * true, messages 1 and 2 are ignored.
     */
    private boolean destroyed = false;  //页面是否已销毁

    //初始化控件
    private void initViews() {
        // These lookups only work after setContentView in onCreate; every later step (requests,
        // handler, listeners) depends on these fields being set.
        button_backIndex = (Button) findViewById(R.id.card1_button_backIndex);
        button_shareto_friend = (Button) findViewById(R.id.card1_button_shareto_friend);
        button_shareto_moments = (Button) findViewById(R.id.card1_button_shareto_moments);
        layout_businessCardMain = (ScrollView) findViewById(R.id.card1_layout_businessCardMain);

        text_userPersonalManifesto = (TextView) findViewById(R.id.card1_text_userPersonalManifesto);  //宣言
        text_agentName = (TextView) findViewById(R.id.card1_text_agentName);  //姓名
        text_zoneNamer = (TextView) findViewById(R.id.card1_text_zoneNamer);  //商圈
        text_agentLabels = (TextView) findViewById(R.id.card1_text_agentLabels);  //标签
        text_address = (TextView) findViewById(R.id.card1_text_address);  //地址

        image_qrcode = (ImageView)findViewById(R.id.card1_image_qrcode);  //二维码
        image_head= (CircleImageView) findViewById(R.id.card1_image_head);  //头像

    }

    //加载页面时请求数据
    private void loadPageThread() {


        // postDelayed(r, 0) on a main-thread Handler defers building the request until onCreate
        // has returned; the HTTP call itself runs on OkHttp's threads through enqueue.
        Handler handler = new Handler();
        // Posts action doGetAgentInfoForBusinessCard with the stored token and a 3-second connect
        // timeout; success becomes message 1 and a server error becomes message 0.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                //加载名片页面信息
                String token = SharedPreferencesUtils.getParam(BusinessCard1Activity.this, "token", "").toString();
                //定义一个OkHttp的实例
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                //客户端访问中心服务器，将token作为参数请求数据
                //通过FormBody对象把键值对放进去，在请求到服务器
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentInfoForBusinessCard")
                        .add("token", token)
                        .build();
                //定义一个Request，对请求信息进行配置
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                //通过Request信息，创建call对象，用enqueue()异步提交
                client.newCall(request).enqueue(new Callback() {
                    //失败回调
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // A failed or timed-out connection becomes the network toast; its text
                        // never matches the token-expired string, so the token is kept.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    //成功回调
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String message;
                        // Responses with a non-2xx status send nothing, leaving the card without
                        // data and without a toast.
                        if (response.isSuccessful()) {
                            try {
                                message = response.body().string();
                                //转JSON对象然后显示到请求结果中
                                JSONObject jsonObject = new JSONObject(message);
                                //获得数据
                                if (jsonObject.getString("result").equals("OK")) {
                                    //获得名片页面信息
                                    String data = jsonObject.get("data").toString();

                                    // The data object is forwarded as a string and parsed again on
                                    // the main thread before any view is set.
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    // For "NK" the server's errorMsg is shown; results other than
                                    // "OK" and "NK" produce no message.
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                // Unparsable JSON or a missing key ends here with only a log line.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        // The two requests are independent and run at the same time, so the QR image and the card
        // text can arrive in either order.
        handler.postDelayed(r, 0);


        //显示代理二维码
        Handler handler2 = new Handler();
        // Identical flow with action doGetAgentHomePageQrCode; its "OK" data is sent as message 2
        // and holds qrCodeUrl.
        final Runnable r2 = new Runnable() {
            @Override
            public void run() {
                //加载二维码信息
                String token = SharedPreferencesUtils.getParam(BusinessCard1Activity.this, "token", "").toString();
                //定义一个OkHttp的实例
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                //客户端访问中心服务器，将token作为参数请求数据
                //通过FormBody对象把键值对放进去，在请求到服务器
                FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAgentHomePageQrCode")
                        .add("token", token)
                        .build();
                //定义一个Request，对请求信息进行配置
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                //通过Request信息，创建call对象，用enqueue()异步提交
                client.newCall(request).enqueue(new Callback() {
                    //失败回调
                    @Override
                    public void onFailure(Call call, IOException e) {

                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    //成功回调
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String message;
                        if (response.isSuccessful()) {
                            try {
                                message = response.body().string();
                                //转JSON对象然后显示到请求结果中
                                JSONObject jsonObject = new JSONObject(message);
                                //获得数据
                                if (jsonObject.getString("result").equals("OK")) {
                                    //获得二维码信息
                                    String data = jsonObject.get("data").toString();

                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = data;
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
        };
        handler2.postDelayed(r2, 0);
    }

    //定义一个消息处理器,用来获取以及处理消息
    private Handler messageHandler = new Handler() {
        // Runs on the main thread because the handler was created with the activity on that
        // thread; it is the only place the views are changed.
        @Override
        public void handleMessage(Message msg) {

            String token = SharedPreferencesUtils.getParam(BusinessCard1Activity.this, "token", "").toString();

            // After onDestroy, data messages are dropped so no views are set and no Glide load
            // starts for a finished activity; what 0 still shows its toast and may clear the
            // token.
            if (destroyed && msg.what != 0) {
                return;
            }

            // 1 fills the card texts and the avatar, 2 loads the QR image, 0 shows msg.obj as a
            // toast; other codes do nothing.
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        //填充信息
                        text_userPersonalManifesto.setText(jsonObject.get("userPersonalManifesto").toString());  //宣言
                        text_agentName.setText(jsonObject.get("agentName").toString());  //姓名
                        // The whole zoneName string is shown after a label prefix, with no
                        // splitting, so "A,B" appears as-is.
                        text_zoneNamer.setText("主营商圈:"+jsonObject.get("zoneName").toString());   //商圈
                        text_address.setText("地址:"+jsonObject.get("address").toString());  //地址
                        text_agentLabels.setText(jsonObject.get("agentLabels").toString());  //标签

                        // Placeholder while loading, error image on failure, and no disk caching
                        // for the avatar load.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        //显示个人头像
                        Glide.with(BusinessCard1Activity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(image_head);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    try {
                        // Parses the QR data object and passes its qrCodeUrl to Glide.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        //显示二维码
                        Glide.with(BusinessCard1Activity.this)
                                .load(jsonObject.get("qrCodeUrl").toString())
                                .apply(options)
                                .into(image_qrcode);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    // The toast text is either the local network message or the server's errorMsg.
                    Toast.makeText(BusinessCard1Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only the exact server token-expired text resets the stored token, so later
                    // requests from this page carry an empty token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard1Activity.this, "token", "");
                    }
                    break;
                default:
                    break;
            }
        }
    };


    //页面创建......................................................................................
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card1);

        //状态栏透明，隐藏标题栏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, the layout extends under a transparent status bar; earlier versions
            // skip this.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // Views are bound before requests are queued and listeners attached, since both read these
        // fields.
        initViews();//初始化控件--

        //加载页面信息
        loadPageThread();//加载页面信息--

        //设置监听器
        setClickListeners();

    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that any message handled after this point sees the page as
        // gone.
        destroyed = true;
        super.onDestroy();
    }


    //定义监听器
    private void setClickListeners() {
        //返回按钮的单击回调
        button_backIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();  //退出当前页面
            }
        });

        //判断分享给朋友按钮是否被单击的回调
        button_shareto_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A new API object with a fixed app id is created on every click and used once for
                // sendReq.
                IWXAPI wxApi = WXAPIFactory.createWXAPI(BusinessCard1Activity.this, "YOUR_WECHAT_APP_ID");

                // Takes whatever the card shows right now, including empty fields if the data has
                // not arrived yet.
                Bitmap getbitmap = ConstUtils.getScrollViewBitmap(layout_businessCardMain);


                //以下是图片压缩方案
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int quality = 100;
                getbitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                while (true) {//循环判断如果压缩后图片是否大于200kb,大于继续压缩
                    // Example: a 600 KB capture is recompressed at 90, 80, … until size/1024,
                    // rounded down, is no more than 200 or quality hits 0, so there are at most
                    // ten extra passes.
                    if (baos.toByteArray().length / 1024>200 && quality>0) {
                        baos.reset();//重置baos，重新压缩bitmap到baos中
                        quality -= 10;//每次质量减少10
                        getbitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    }else {
                        break;
                    }
                }





                // The bytes left in baos after the loop are the full-size shared image.
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                Bitmap bmp = getbitmap;
                // Forced to 120x120 regardless of the capture's aspect ratio, with bilinear
                // filtering on.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);//缩略图的宽和高为120*120
                // The capture is recycled only after compression and scaling have both read it;
                // moving this earlier would break both.
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Millisecond time is used as this request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // WXSceneSession targets a chat; the Moments listener below changes only this
                // scene value.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxApi.sendReq(req);
            }
        });

        //判断分享至朋友圈按钮是否被单击的回调
        button_shareto_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Repeats the friend-share steps exactly: capture, size-bounded JPEG compression,
                // thumbnail, then sendReq.
                IWXAPI wxApi = WXAPIFactory.createWXAPI(BusinessCard1Activity.this, "YOUR_WECHAT_APP_ID");

                Bitmap getbitmap = ConstUtils.getScrollViewBitmap(layout_businessCardMain);


                //以下是图片压缩方案
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int quality = 100;
                getbitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                //循环判断如果压缩后图片是否大于200kb,大于继续压缩
                while (true) {
                    if (baos.toByteArray().length / 1024 > 200 && quality>0) {
                        baos.reset();//重置baos，重新压缩bitmap到baos中
                        quality -= 10;//每次质量减少10
                        getbitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    } else {
                        break;
                    }

                }




                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                Bitmap bmp = getbitmap;
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);//缩略图的宽和高为120*120
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // WXSceneTimeline publishes the card image to Moments.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                wxApi.sendReq(req);
            }
        });

    }

}
