/*
 * Shows the user's stored invitation code with a copy button and marks agent status; on share, it
 * asks the API for an image URL, downloads that image and sends it to a WeChat friend. onCreate
 * reads saved preferences to fill the views and then wires the buttons. Sharing runs as a chain:
 * fetchInviteCode posts a form request, its OkHttp callback hands a Message to handler, handler's
 * code 1 calls downloadImage, and that callback returns the bytes as code 2 for decoding and
 * sending. Callbacks run off the UI thread, so each result passes through handler before any toast
 * or view work.
 */
package com.example.fanglala.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private TextView inviteCodeText;
    private Button copyButton,shareButton;
    private LinearLayout agentLayout;
    private ImageView agentImage;

    /**
     * Set in showProgress and cleared in dismissProgress; onStop reads it to decide whether a
     * dialog may still be showing.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        // On Lollipop and later the content is laid out under the status bar, which is made
        // transparent; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initViews must run first, because the next three calls use the view fields it assigns.
        initViews();
        showInviteCode();
        setListeners();
        updateAgentViews();
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.simple_bar_layout);
        inviteCodeText = (TextView) findViewById(R.id.invite_code_text);
        copyButton = (Button) findViewById(R.id.copy_btn);
        shareButton = (Button) findViewById(R.id.share_btn);
        agentLayout = (LinearLayout) findViewById(R.id.poster_layout);
        agentImage = (ImageView) findViewById(R.id.user_identity_image);
    }

    /**
     * 显示邀请码
     */
    private void showInviteCode(){
        // When the key was never saved, the empty default leaves the text view blank rather than
        // failing.
        String code = SharedPreferencesUtils.getParam(this, "device_const_data_registerinvitationcode","").toString();
        inviteCodeText.setText(code);
    }

    /**
     * 监听事件
     */
    private void setListeners(){
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies what the text view shows, which is the stored code loaded in
                // showInviteCode.
                ClipData mClipData = ClipData.newPlainText("inviteCode", inviteCodeText.getText().toString());
                cm.setPrimaryClip(mClipData);
                Toast.makeText(InviteActivity.this, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No image is sent until both the API call and the image download succeed.
                fetchInviteCode();
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 显示正在加载中
     * show progress
     */
    private void showProgress(){
        isLoading = true;
        ProgressModule.showProgress(InviteActivity.this, "努力加载中！您稍候", false);
    }

    /**
     * 关闭progress
     */
    private void dismissProgress() {
        isLoading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes a dialog that may still be up when the activity leaves the screen; the request
        // itself keeps running, and its later message still reaches handler.
        if(isLoading) {
            ProgressModule.dismissProgress();
        }
    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the UI thread.
     * Message codes are 0 for an error text to toast, 1 for an image URL, and 2 for downloaded
     * image bytes.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress dialog first, including code 1, so the dialog is
            // already gone while the image downloads.
            dismissProgress();
            SharedPreferencesUtils.getParam(InviteActivity.this, "token","").toString();
            switch (msg.what)
            {
                case 0:
                    Toast.makeText(InviteActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact error text clears the stored token; any other error just
                    // shows the toast.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(InviteActivity.this, "token","");
                    }
                    break;
                case 1:
                    String imageUrl = msg.obj.toString();
                    //分享图片到微信好友
                    downloadImage(imageUrl);
                    break;
                case 2:
                    //获取网络图片数据，转换成bitmap
                    byte[] imageBytes = (byte[])msg.obj;
                    // BitmapFactory returns null when the bytes are not a decodable image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length);

                    //新建一个IWXAPI对象，指向微信客户端
                    IWXAPI api = WXAPIFactory.createWXAPI(InviteActivity.this,"YOUR_WECHAT_APP_ID");
                    //初始化一个WXImageObject对象，封装你要发送的数据
                    WXImageObject imageObject = new WXImageObject(bitmap);
                    //初始化一个WXMediaMessage对象, 封装一个数据对象
                    WXMediaMessage mediaMessage = new WXMediaMessage(imageObject);

                    //获取当前系统时间来标识一个唯一的事物
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    String buff = String.valueOf(System.currentTimeMillis());
                    // A 13-digit millisecond timestamp such as 1234567890123 is cut to its first
                    // 10 digits, 1234567890; a shorter string is kept whole.
                    req.transaction = buff.length()>10?buff.substring(0,10):buff;
                    req.message = mediaMessage;
                    //0表示分享给微信好友，选项可以是WXSceneSession或WXSceneTimeline。
                    //用户选择SceneSession，消息将不会发表到朋友圈。用户选择SceneTimeline，消息将会发表到朋友圈一级页面，可以直接查看。
                    req.scene = 0;
                    //调用api接口，发送数据到微信
                    boolean result =  api.sendReq(req);
                    System.out.println("result=" + result);
            }

        }
    };

    /**
     * 获取邀请码和App下载二维码
     */
    private void fetchInviteCode(){
        // The dialog is shown before the request starts, and handler closes it when any reply
        // message arrives.
        showProgress();
        // Posting with zero delay runs the body on the current thread's looper after onClick
        // returns, not inside it.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // The variable timestamp holds the stored token, which is sent as the token form
                // field; a missing token sends an empty string.
                String timestamp = SharedPreferencesUtils.getParam(InviteActivity.this, "token","").toString();
                //创建一个OkHttpClient对象
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();

                //创建表单请求对象
                FormBody formBody = new FormBody.Builder().add("action","doGetInvitationCodeAndAppDownloadQrCode").add("token",timestamp).build();

                //创建一个请求对象
                Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();

                //发送请求获取响应
                Call call = okHttpClient.newCall(request);

                //回调方法响应，解析响应数据
                okhttp3.Callback callback = new okhttp3.Callback(){
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status skips parsing and goes to the final else with a generic
                        // network error.
                        if (response.isSuccessful()){
                            try {
                                String jsonData = response.body().string();
                                JSONObject jsonObject = new JSONObject(jsonData);
                                // The reply's result field picks the case: OK passes the data
                                // value on as the image URL, NK passes errorMsg to be shown, and
                                // any other value gets a generic message.
                                if(jsonObject.getString("result").equals("OK")) {
                                    String data = jsonObject.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = data;
                                    handler.sendMessage(msg);
                                }else if(jsonObject.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
                                    handler.sendMessage(msg);
                                }else{
                                    handler.sendMessage(handler.obtainMessage(0, "网络异常，请稍后重试"));
                                }

                            } catch (JSONException e) {
                                // Malformed JSON, or a missing result or errorMsg key, throws
                                // JSONException and is reported with the same generic message.
                                System.out.println("json exception");
                                e.printStackTrace();
                                handler.sendMessage(handler.obtainMessage(0, "网络异常，请稍后重试"));
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(0, "网络异常，请稍后重试"));
                        }
                    }};
                // enqueue runs the call on OkHttp's worker threads and returns at once, so the UI
                // thread is not blocked.
                call.enqueue(callback);
            }}, 0);
    }

    /**
     * 下载网络图片
     * @param url
     */
    public  void downloadImage(final String url){
        // Uses the same zero-delay post as fetchInviteCode; the URL is the data string from the
        // API reply, requested with a plain GET.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3,TimeUnit.SECONDS).build();
                Request request = new Request.Builder().url(url).build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(response.isSuccessful()){
                            Message message = Message.obtain();
                            message.what =2;
                            // The whole body is read into memory here on the callback thread, so
                            // handler receives a finished byte array.
                            message.obj = response.body().bytes();
                            handler.sendMessage(message);
                        }
                        else{
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = "网络异常，请稍后重试";
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        },0);
    }

    /**
     * 更新代理界面
     */
    private void updateAgentViews(){
        // isAgent is compared as a string: only "1" shows the poster section and the certified
        // medal, while anything else, including a missing key, hides it and shows the
        // unauthenticated medal.
        String isAgent =  SharedPreferencesUtils.getParam(this, "isAgent","").toString();
        if("1".equals(isAgent)) {
            agentLayout.setVisibility(View.VISIBLE);
            agentImage.setBackgroundResource(R.mipmap.medal_certified);
        }
        //不是代理
        else {
            agentLayout.setVisibility(View.GONE);
            agentImage.setBackgroundResource(R.mipmap.medal_unauthenticated);
        }
    }
}
