/*
 * Shows the outcome of one payment by asking the server, when the screen opens, whether the trade
 * in ConstUtils.outTradeNo has been paid. onCreate sets up the window, binds the views, starts the
 * check and wires the back button. fetchPaymentResult posts a form to ConstUtils.apiUrl with
 * OkHttp. Its callback runs off the main thread, so it only packs the outcome into a Message for
 * handler. handleMessage then sets the text and icon on the main thread, and clears the saved
 * token when the error text matches one fixed message.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;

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

public class PaymentResultActivity extends AppCompatActivity{
    private TextView statusText,messageText;
    private ImageView statusIcon;
    private RelativeLayout backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_result);
        // The layout-fullscreen flags let content draw under the status bar, and the transparent
        // colour (API 21 and up) lets it show through; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // initViews has to run first: setupBackClick calls a method on backButton and would throw
        // on a null field, and handler later writes to the other views it binds.
        initViews();
        refreshPaymentStatus();
        setupBackClick();

    }

    /**
     * Delegates to one fetch, so the status is checked once per creation of the activity; nothing
     * here polls again.
     */
    private void refreshPaymentStatus() {
        fetchPaymentResult();
    }


    private void initViews() {
        statusText = findViewById(R.id.payment_result_status);
        messageText = findViewById(R.id.payment_result_message);
        statusIcon = findViewById(R.id.payment_result_icon);
        backButton = findViewById(R.id.payment_result_back);

    }

    private void setupBackClick() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // 0: error message in obj, 1: payment confirmed
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // This Handler was built with the no-argument constructor while the activity was being
            // constructed on the main thread, so these view updates run on the main thread, which
            // the OkHttp callbacks cannot do directly. Any what value other than 0 or 1 is
            // ignored.
            switch (msg.what){
                case 1:
                    // The amount shown comes from ConstUtils.payAmount, not from the "data"
                    // field in the reply, which is put in obj but never read here.
                    statusText.setText(ConstUtils.payAmount);

                    messageText.setText("充值成功");
                    statusIcon.setBackgroundResource(R.drawable.rechargesuccess);
                    break;
                case 0:
                    Toast.makeText(PaymentResultActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();

                    // Only an exact match with this fixed error text overwrites the saved token
                    // with an empty string; any other error text leaves it in place.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(PaymentResultActivity.this,"token","");
                    }
                    // Network failures and "NK" replies both end here, so they show the same
                    // failed icon and text; only the toast differs.
                    statusText.setText("unknown");
                    messageText.setText("服务器繁忙，请稍后查看");
                    statusIcon.setBackgroundResource(R.drawable.rechargefailed);
                    break;
            }
        }
    };

        private void fetchPaymentResult(){
            // A zero delay queues the runnable on the main looper, to run after onCreate returns;
            // the request itself goes through enqueue, so the main thread never waits on the
            // network.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // A new client is built for each check; the 3-second connect timeout sends a
                    // server that cannot be reached to onFailure.
                    OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();
                    // getParam returns an Object with "" as the default when no token is stored;
                    // toString turns it into the form value.
                    Object token = SharedPreferencesUtils.getParam(PaymentResultActivity.this,"token","");
                    FormBody formBody = new FormBody.Builder()
                            .add("action", "doAppCheckWePayResult")
                            .add("token",token.toString())
                            .add("outTradeNo",ConstUtils.outTradeNo)
                            .build();

                    Request request = new Request.Builder()
                            .post(formBody)
                            .url(ConstUtils.apiUrl)
                            .build();
                    Call call = mOkHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = "网络不给力，请刷新";
                            handler.sendMessage(msg);
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx status sends no message, so the views stay as they were.
                            if (response.isSuccessful()) {
                                try {
                                    JSONObject json = new JSONObject(response.body().string());

                                    // "OK" leads to what 1 and "NK" to what 0 carrying errorMsg;
                                    // any other result sends nothing. A missing key makes
                                    // getString throw JSONException, which the catch below only
                                    // prints.
                                    if(json.getString("result").equals("OK")){
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        msg.obj = json.getString("data");
                                        handler.sendMessage(msg);
                                    }else if(json.getString("result").equals("NK")){
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = json.getString("errorMsg");
                                        handler.sendMessage(msg);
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
    }
