/*
 * Takes a deposit amount, asks the server for prepay details and hands a signed pay request to the
 * WeChat open SDK. When the submit click passes validation, it posts a doGetWePayPrepayInfo
 * request with the token and amount. The reply comes back through messageHandler, which stores the
 * trade number and amount in static ConstUtils fields and then calls startWechatPay.
 * startWechatPay builds and signs a PayReq, sends it and closes this screen, so only the
 * ConstUtils fields outlive the activity.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositMoneyActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private Button submitButton;
    private EditText amountEdit;

    /**
     * Runs on the main thread: code 0 shows an error toast and clears the token when the
     * token-expiry message arrives, and code 1 carries the prepay JSON as a string.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    Toast.makeText(DepositMoneyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(DepositMoneyActivity.this, "token","");
                    }
                    break;
                case 1:
                    try {
                        JSONObject dataOb = new JSONObject(msg.obj.toString());
                        String prepayId = dataOb.getString("prepayId");
                        String partnerId = dataOb.getString("partnerId");
                        String nonceStr = dataOb.getString("nonceStr");
                        String mchKey = dataOb.getString("mchKey");
                        // Kept in static fields because this activity finishes as soon as the pay
                        // request is sent, so whatever reads the outcome later has no other access
                        // to the trade number or amount.
                        ConstUtils.outTradeNo = dataOb.getString("outTradeNo");
                        // The amount is read again from the field when the reply arrives, not
                        // taken from the value that was sent.
                        ConstUtils.payAmount = amountEdit.getText().toString();

                        startWechatPay(prepayId, partnerId, nonceStr, mchKey);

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
        setContentView(R.layout.activity_deposit_money);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        initViews();
        // The previous trade number is cleared each time the screen opens, so
        // ConstUtils.outTradeNo holds only one set by a reply to a request made here.
        resetTradeNo();
        initListeners();
    }

    void initViews(){
        backLayout = (RelativeLayout)findViewById(R.id.deposit_back);
        amountEdit = (EditText) findViewById(R.id.amount);
        submitButton = (Button) findViewById(R.id.deposit_submit);
    }

    void resetTradeNo(){
        ConstUtils.outTradeNo = "";
    }

    void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field, text that is not an integer and zero all give the same prompt
                // toast, and no request is sent for any of them.
                if(amountEdit.getText().toString().equals("")){
                    Toast.makeText(DepositMoneyActivity.this, "请输入充值金额！", Toast.LENGTH_SHORT).show();
                }else {
                    final int amount;
                    try {
                        // parseInt rejects decimals and values outside the int range, so "10.5"
                        // and "99999999999" both reach the catch and return early.
                        amount = Integer.parseInt(amountEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(DepositMoneyActivity.this, "请输入充值金额！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(amount==0){
                        Toast.makeText(DepositMoneyActivity.this, "请输入充值金额！", Toast.LENGTH_SHORT).show();
                    }else {
                        // The runnable runs on the main thread in a later loop pass; amount is
                        // final so the anonymous classes can capture it.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();

                                String token = SharedPreferencesUtils.getParam(DepositMoneyActivity.this, "token", "").toString();
                                // totalFee is the whole-number text of the parsed amount, so an
                                // input like "050" is sent as "50".
                                FormBody body = new FormBody.Builder().add("action", "doGetWePayPrepayInfo").add("token", token).add("totalFee", String.valueOf(amount)).build();
                                Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                                okhttp3.Call call = client.newCall(request);
                                call.enqueue(new okhttp3.Callback(){

                                    @Override
                                    public void onFailure(okhttp3.Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                        // A non-2xx response, or a result that is neither "OK" nor
                                        // "NK", sends no message, so the user gets no feedback in
                                        // that case.
                                        if(response.isSuccessful()){
                                            try {
                                                // the response carries the merchant key, so it is not printed
                                                JSONObject result = new JSONObject(response.body().string());
                                                if(result.getString("result").equals("OK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    msg.obj = result.getString("data");
                                                    messageHandler.sendMessage(msg);

                                                } else if(result.getString("result").equals("NK")) {
                                                    Message msg1 = Message.obtain();
                                                    msg1.what = 0;
                                                    msg1.obj = result.getString("errorMsg");
                                                    messageHandler.sendMessage(msg1);
                                                }
                                            } catch (JSONException e) {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                            }},0);
                    }

                }
            }
        });
    }

    /**
     * The string to sign lists the fields in ascending key order, then the merchant key is
     * appended; the upper-cased encode output becomes request.sign, and the values in it must
     * match the ones set on the PayReq.
     */
    private void startWechatPay(String prepayId, String partnerId, String nonceStr, String mchKey){
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        PayReq request = new PayReq();
        request.appId = "YOUR_WECHAT_APP_ID";
        request.partnerId = partnerId;
        request.prepayId= prepayId;
        request.packageValue = "Sign=WXPay";
        request.nonceStr= nonceStr;
        // currentTimeMillis gives milliseconds, and keeping the first 10 characters of the current
        // 13-digit value leaves whole seconds.
        String timestamp =String.valueOf(System.currentTimeMillis());
        if(timestamp.length()>10){
            timestamp=timestamp.substring(0,10);
        }
        request.timeStamp= timestamp;
        // The timestamp here is the same truncated string set on request.timeStamp, so the signed
        // value and the sent value agree.
        String resultStr="appid=YOUR_WECHAT_APP_ID"+"&noncestr="+nonceStr+"&package=Sign=WXPay&partnerid="+partnerId+"&prepayid="+prepayId+"&timestamp="+timestamp;
        String sign =ConstUtils.encode(resultStr+"&key="+mchKey,null).toUpperCase();
        request.sign= sign;
        api.sendReq(request);
        // The screen closes right after the request is handed to the SDK; the pay result is not
        // handled here.
        finish();
    }
}
