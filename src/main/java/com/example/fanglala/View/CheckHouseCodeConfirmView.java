/*
 * A confirmation dialog for looking up a house by its code. Confirm checks a stored flag: when the
 * account is marked as not bound to WeChat, it shows a prompt and starts a WeChat authorization
 * request. Otherwise it shows a progress spinner and POSTs the code with the stored token. The
 * OkHttp callbacks post results to messageHandler, which hides the spinner, then either toasts an
 * error or opens HouseCodeInfoView with the returned data and closes this dialog.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckHouseCodeConfirmView extends Dialog{

    private RelativeLayout confirmLayout, cancelLayout;
    private Context context;
    /**
     * Sent unchanged as the houseCode form field.
     */
    private String houseCode;

    public CheckHouseCodeConfirmView(Context context, String houseCode) {
        super(context);
        this.context = context;
        this.houseCode = houseCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_housecode_confirm_dialog);
        setCanceledOnTouchOutside(true);// 点击外部区域关闭

        // bindViews must run first, because setListeners attaches handlers to the layouts it
        // binds.
        bindViews();
        initHook();
        setListeners();
    }

    private void bindViews() {
        confirmLayout = findViewById(R.id.cfi_confirm);
        cancelLayout = findViewById(R.id.cfi_cancel);

        Window dialogWindow = this.getWindow();
        WindowManager m = ((Activity)context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  // 获取对话框当前的参数值
        dialogWindow.setGravity(Gravity.CENTER);        // 设置显示位置
    }


    private void setListeners() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //首先判断是否绑定微信，如果未绑定，则发起微信授权，否则直接查询
                if("0".equals(SharedPreferencesUtils.getParam(context,"device_const_data_isBindWx","").toString())){
                    //提示信息去绑定
                    Toast.makeText(context,"该功能需要绑定微信账户才能使用，请前往绑定",Toast.LENGTH_SHORT).show();
                    // wxAuthMode=1 marks this WeChat authorization as a binding request for
                    // whoever handles the WeChat response; no query is made on this path.
                    ConstUtils.wxAuthMode=1;
                    // The authorization request uses the user-info scope and a fixed state string;
                    // its result is not handled in this dialog.
                    IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "mlsbc_wx_login";
                    api.sendReq(req);
                }else{
                    // 延时 0 ms 执行
                    showProgress();
                    // The spinner is shown on the main thread before the request is queued, so it
                    // stays visible until messageHandler hides it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String token_value = SharedPreferencesUtils.getParam(context, "token", "").toString();

                            // The connect timeout is 10 seconds; a timeout lands in onFailure.
                            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                    .connectTimeout(10, TimeUnit.SECONDS)
                                    .build();

                            RequestBody formBody = new FormBody.Builder()
                                    .add("action", "doCheckHouseCode")
                                    .add("token", token_value)
                                    .add("houseCode", houseCode)
                                    .build();

                            // Every path of the callbacks below sends a message, so messageHandler
                            // always gets the chance to hide the spinner.
                            okHttpClient.newCall(new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    hideProgress();
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    messageHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Non-success HTTP codes, JSON errors and results other than
                                    // OK or NK send a failure message, so the spinner is hidden on
                                    // those paths too.
                                    if (response.isSuccessful()) {
                                        try {
                                            String resultStr = response.body().string();
                                            JSONObject results = new JSONObject(resultStr);
                                            // OK passes the whole data value as a string to code
                                            // 1; NK passes the server's errorMsg to code 0.
                                            if (results.getString("result").equals("OK")) {
                                                String data = results.get("data").toString();
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = data;
                                                messageHandler.sendMessage(message);
                                            } else if (results.getString("result").equals("NK")) {
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = results.getString("errorMsg");
                                                messageHandler.sendMessage(message);
                                            } else {
                                                messageHandler.obtainMessage(0, "网络不给力，请刷新").sendToTarget();
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                            messageHandler.obtainMessage(0, "网络不给力，请刷新").sendToTarget();
                                        }
                                    } else {
                                        messageHandler.obtainMessage(0, "网络不给力，请刷新").sendToTarget();
                                    }
                                }
                            });
                        }
                    }, 0);
                }

            }
        });

    }

    private void showProgress(){
        ProgressModule.showProgress(context,"努力加载中！您稍候", false);
    };

    private void hideProgress(){
        ProgressModule.dismissProgress();
    };
    private void initHook(){};

    /**
     * Hides the progress spinner before handling any code, so every reply ends the loading state.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // 跳转到 查看房源信息 页面，并带入data
                    HouseCodeInfoView houseCodeInfoView = new HouseCodeInfoView(context, msg.obj.toString());
                    houseCodeInfoView.show();
                    // The info dialog is shown before this one is dismissed, so the house info
                    // stays on screen once the confirmation closes.
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

}
