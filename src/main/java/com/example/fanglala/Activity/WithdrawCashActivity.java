/*
 * Sends a withdrawal request for an amount the user types, after a payment dialog confirms it. The
 * withdraw button checks that the amount is a nonzero multiple of 10 and, if it is, opens a
 * PaymentView with paymentListener; the doGetMoneyToWxWallet request, with the token and amount,
 * is sent only when that listener's onSuccess runs. The OkHttp callback runs off the main thread
 * and forwards the outcome to messageHandler, which shows an error toast for what 0, or shows the
 * server's message and closes the screen for what 1. onCreate binds the views before
 * initListeners, which attaches listeners to them.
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

import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.PaymentView;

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

public class WithdrawCashActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private EditText amountInput;
    private Button withdrawButton;
    /**
     * Built in initListeners and handed to each PaymentView; its onSuccess is the only path that
     * sends the request.
     */
    private MyListener paymentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_cash);

        /**透明状态栏*/
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getSupportActionBar().hide();
        
        // Views are bound first because initListeners sets click listeners on them.
        initViews();
        // Resets the shared static ConstUtils.tempValue to an empty string each time this screen
        // is created.
        resetConstants();
        initListeners();
    }

    void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.withdraw_relativeLayout_back);
        amountInput = (EditText) findViewById(R.id.withdraw_editText_amount);
        withdrawButton = (Button) findViewById(R.id.withdraw_button_withdraw);
    }

    void resetConstants() {
        ConstUtils.tempValue = "";
    }

    void initListeners() {
        paymentListener = new MyListener() {
            @Override
            public void onSuccess() {
                // The amount is read from the field again when payment succeeds; it is final so
                // the runnable below can capture it.
                final int amount = Integer.parseInt(amountInput.getText().toString());

                // A zero-delay post; the request itself is queued with enqueue, so no network work
                // blocks the posting thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient httpClient = new OkHttpClient
                                .Builder().connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        String token = SharedPreferencesUtils.getParam(WithdrawCashActivity.this, "token", "").toString();

                        // totalFee is sent as the integer's decimal text, so 30 becomes "30".
                        FormBody formBody = new FormBody.Builder()
                                .add("action", "doGetMoneyToWxWallet")
                                .add("token", token)
                                .add("totalFee", String.valueOf(amount))
                                .build();

                        Request request = new Request.Builder()
                                .post(formBody)
                                .url(ConstUtils.apiUrl)
                                .build();

                        httpClient.newCall(request)
                                .enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Non-2xx replies send no message, so the screen stays
                                        // open without any feedback.
                                        if (response.isSuccessful()) {
                                            try {
                                                JSONObject resultJson = new JSONObject(response.body().string());
                                                // Prints the whole response to standard output.
                                                System.out.println(resultJson);
                                                if (resultJson.getString("result").equals("OK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    // On OK, data is a string that is shown to the user
                                                    // before the screen closes.
                                                    msg.obj = resultJson.getString("data");
                                                    messageHandler.sendMessage(msg);
                                                }
                                                else if (resultJson.getString("result").equals("NK")) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = resultJson.getString("errorMsg");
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
        };

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is rejected here, before parseInt is reached.
                if (amountInput.getText().toString().equals("")) {
                    Toast.makeText(WithdrawCashActivity.this, "请输入提现金额！", Toast.LENGTH_SHORT).show();
                } else {
                    int amount = Integer.parseInt(amountInput.getText().toString());
                    // The checks run in order: zero gets the same prompt as an empty field; then
                    // amounts not divisible by 10 are refused, such as 25 (25 % 10 = 5), while 30
                    // passes.
                    if (amount == 0) {
                        Toast.makeText(WithdrawCashActivity.this, "请输入提现金额！", Toast.LENGTH_SHORT).show();
                    } else if (amount % 10 != 0) {
                        Toast.makeText(WithdrawCashActivity.this, "提现金额必须为10的整数倍，请重新输入", Toast.LENGTH_SHORT).show();
                    } else {
                        // The amount goes to PaymentView as text along with paymentListener, which
                        // runs once that view reports success.
                        PaymentView paymentView = new PaymentView(WithdrawCashActivity.this, amount + "", paymentListener, 2);
                        paymentView.show();
                    }
                }
            }
        });
    }

    /**
     * Created on the main thread during construction, so its code may show toasts and finish the
     * activity.
     */
    private  Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // 提示相关错误信息
                    Toast.makeText(WithdrawCashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server message clears the stored token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(WithdrawCashActivity.this, "token", "");
                    }
                    break;
                }
                case 1: {
                    // 提示返回信息并关闭页面
                    Toast.makeText(WithdrawCashActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }

            }
        }

    };

}
