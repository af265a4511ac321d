/*
 * Shows an agent's business card and lets the user share it as an image to a WeChat chat or to
 * Moments. onCreate inflates the layout, binds the views, queues two independent POST requests
 * (card details and QR code) and then wires the buttons. The OkHttp callbacks run off the main
 * thread, so they only pack results into Messages for messageHandler, which fills the views and
 * starts Glide loads on the main thread. Each share click captures the card's scroll view as a
 * bitmap, JPEG-compresses it until it is at most about 200 KB, and sends it with a 120x120
 * thumbnail through the WeChat SDK.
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
   名片15主页
 */

public class BusinessCard15Activity extends AppCompatActivity {

    //定义一些控件变量
    private Button button_backIndex;//返回主页按钮
    private Button button_shareto_friend;//分享给朋友按钮
    private Button button_shareto_moments;//分享至朋友圈按钮
    /**
     * The whole card content inside this scroll view is what the share buttons turn into the image
     * that gets sent.
     */
    private ScrollView layout_businessCardMain;//需要分享的布局
    private TextView text_userPersonalManifesto;  //宣言
    private TextView text_agentName; //姓名
    private TextView text_zoneName;  //商圈
    private TextView text_agentLabels;  //标签
    private TextView text_address;  //地址
    private ImageView image_qrcode; //二维码
    /**
     * Second trade-zone label, made visible only when the server's zoneName holds exactly two
     * comma-separated parts.
     */
    private TextView text_zoneName2;  //商圈2
    private CircleImageView image_head;  //头像
    //初始化控件
    private void initViews() {
        // findViewById only finds these ids after setContentView has inflated the card15 layout,
        // and loadPageThread, messageHandler and the click listeners all use these fields, so
        // onCreate must call this first.
        button_backIndex = (Button) findViewById(R.id.card15_button_backIndex);
        button_shareto_friend = (Button) findViewById(R.id.card15_button_shareto_friend);
        button_shareto_moments = (Button) findViewById(R.id.card15_button_shareto_moments);
        layout_businessCardMain = (ScrollView) findViewById(R.id.card15_layout_businessCardMain);

        text_userPersonalManifesto = (TextView) findViewById(R.id.card15_text_userPersonalManifesto);  //宣言
        text_agentName = (TextView) findViewById(R.id.card15_text_agentName);  //姓名
        text_zoneName = (TextView) findViewById(R.id.card15_text_zoneName);  //商圈
        text_agentLabels = (TextView) findViewById(R.id.card15_text_agentLabels);  //标签
        text_address = (TextView) findViewById(R.id.card15_text_address);  //地址

        image_qrcode = (ImageView)findViewById(R.id.card15_image_qrcode);  //二维码
        text_zoneName2 = (TextView) findViewById(R.id.card15_text_zoneName2);  //商圈2
        image_head= (CircleImageView) findViewById(R.id.card15_image_head);  //头像

    }

    //加载页面时请求数据
    private void loadPageThread() {


        // Created on the main thread, so postDelayed with 0 queues the runnable on the main
        // looper: it runs after onCreate returns, and the network work itself leaves the main
        // thread through enqueue.
        Handler handler = new Handler();
        // Reads the saved token and posts action doGetAgentInfoForBusinessCard to
        // ConstUtils.apiUrl with a 3-second connect timeout; the reply comes back as message 1 or
        // 0.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                //加载名片页面信息
                String token = SharedPreferencesUtils.getParam(BusinessCard15Activity.this, "token", "").toString();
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

                        // Connection failures and timeouts become a what=0 message, so the user
                        // sees the network text as a toast and the saved token stays as it is.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    //成功回调
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String message;
                        // A non-2xx HTTP status sends no message at all, so the page keeps its
                        // layout defaults and shows no toast.
                        if (response.isSuccessful()) {
                            try {
                                message = response.body().string();
                                //转JSON对象然后显示到请求结果中
                                JSONObject jsonObject = new JSONObject(message);
                                //获得数据
                                if (jsonObject.getString("result").equals("OK")) {
                                    //获得名片页面信息
                                    String data = jsonObject.get("data").toString();

                                    // The "data" object goes on as JSON text and is parsed again
                                    // in handleMessage, because views may only be touched on the
                                    // main thread.
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    messageHandler.sendMessage(msg);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    // "NK" passes the server's errorMsg on as a toast; any other
                                    // result value is dropped without a message.
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                // A malformed body or a missing "result" key is only logged, so
                                // the user sees no feedback for it.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        // Both runnables are queued back to back and their calls run in parallel, so message 1 and
        // message 2 can reach the handler in either order.
        handler.postDelayed(r, 0);


        //显示代理二维码
        Handler handler2 = new Handler();
        // Same request shape as the card request, but with action doGetAgentHomePageQrCode; a
        // successful reply becomes message 2, which carries the QR image URL.
        final Runnable r2 = new Runnable() {
            @Override
            public void run() {
                //加载二维码信息
                String token = SharedPreferencesUtils.getParam(BusinessCard15Activity.this, "token", "").toString();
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
        // Built when the activity object is constructed on the main thread, so handleMessage runs
        // there; this is why both network callbacks post results here instead of setting views
        // themselves.
        @Override
        public void handleMessage(Message msg) {

            String token = SharedPreferencesUtils.getParam(BusinessCard15Activity.this, "token", "").toString();

            // what 1 fills the text fields and the avatar, what 2 loads the QR image, and what 0
            // shows msg.obj as a toast; any other code is ignored.
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        //填充信息
                        text_userPersonalManifesto.setText(jsonObject.get("userPersonalManifesto").toString());  //宣言
                        text_agentName.setText(jsonObject.get("agentName").toString());  //姓名
                        String str = jsonObject.get("zoneName").toString();
                        // For example "A,B" yields ["A","B"], so the first label shows "A" and the
                        // second shows "B"; for "A" or "A," only the first label is set, because
                        // split drops trailing empty strings.
                        String[] split = str.split(",");
                        text_zoneName.setText(split[0]);   //商圈
                        // With three or more parts, only the first is shown and the second label
                        // keeps its layout visibility.
                        if(split.length==2){
                            text_zoneName2.setVisibility(View.VISIBLE);
                            text_zoneName2.setText(split[1]);
                        }
                        text_address.setText("公司地址："+jsonObject.get("address").toString());  //地址
                        text_agentLabels.setText(jsonObject.get("agentLabels").toString());  //标签


                        // The placeholder shows while loading, the error image replaces a failed
                        // load, and DiskCacheStrategy.NONE keeps the avatar out of Glide's disk
                        // cache.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        //显示个人头像
                        Glide.with(BusinessCard15Activity.this)
                                .load(jsonObject.get("avatar").toString())
                                .apply(options)
                                .into(image_head);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    try {
                        // msg.obj is the data object of the QR request, whose qrCodeUrl is handed
                        // straight to Glide.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_qr_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        //显示二维码
                        Glide.with(BusinessCard15Activity.this)
                                .load(jsonObject.get("qrCodeUrl").toString())
                                .apply(options)
                                .into(image_qrcode);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    // msg.obj is either the local network-failure text or the server's errorMsg.
                    Toast.makeText(BusinessCard15Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only an exact match with the server's token-expired text clears the saved
                    // token, so that every later request on this page is sent with an empty token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(BusinessCard15Activity.this, "token", "");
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
        setContentView(R.layout.activity_business_card15);

        //状态栏透明，隐藏标题栏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, content is laid out under a transparent status bar; older
            // versions keep their default status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // Views must be bound before loadPageThread queues its requests and before
        // setClickListeners attaches listeners to the buttons.
        initViews();//初始化控件--

        //加载页面信息
        loadPageThread();//加载页面信息--

        //设置监听器
        setClickListeners();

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


                // The API object is created again on each click with a fixed app id; nothing is
                // registered or checked before sendReq.
                IWXAPI wxApi = WXAPIFactory.createWXAPI(BusinessCard15Activity.this, "YOUR_WECHAT_APP_ID");

                // Captures the card's current content, so a share made before the requests return
                // sends the unfilled card.
                Bitmap getbitmap = ConstUtils.getScrollViewBitmap(layout_businessCardMain);


                //以下是图片压缩方案
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int quality = 100;
                getbitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                while (true) {//循环判断如果压缩后图片是否大于200kb,大于继续压缩
                    // Integer division rounds down, so 205,823 bytes counts as 200 KB and stops
                    // the loop; quality falls 100, 90, … 0, at most ten recompressions, and at 0
                    // the result is kept whatever its size.
                    if (baos.toByteArray().length / 1024>200 && quality>0) {
                        baos.reset();//重置baos，重新压缩bitmap到baos中
                        quality -= 10;//每次质量减少10
                        getbitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    }else {
                        break;
                    }
                }





                // The final compressed bytes become the full image; the original bitmap is only
                // used for the thumbnail afterwards.
                WXImageObject imgObj = new WXImageObject(baos.toByteArray());
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                Bitmap bmp = getbitmap;
                // Scales to exactly 120x120 with filtering, so a card that is not square gets
                // stretched in the thumbnail.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);//缩略图的宽和高为120*120
                // Recycling must come after both the compression loop and createScaledBitmap,
                // since neither can read a recycled bitmap.
                bmp.recycle();
                msg.thumbData = ConstUtils.bitmapToByteArray(thumbBmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // WXSceneSession sends the image into a chat; the other button differs only in
                // using WXSceneTimeline.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxApi.sendReq(req);
            }
        });

        //判断分享至朋友圈按钮是否被单击的回调
        button_shareto_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same capture, compression and thumbnail steps as the friend-share listener
                // above, repeated in full here.
                IWXAPI wxApi = WXAPIFactory.createWXAPI(BusinessCard15Activity.this, "YOUR_WECHAT_APP_ID");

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
                // WXSceneTimeline posts the image to Moments instead of a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                wxApi.sendReq(req);
            }
        });

    }

}
