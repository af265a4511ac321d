/*
 * Shows a confirmation dialog for a payment (type 1) or a withdrawal (type 2). It displays the
 * amount and sends the typed password with the stored token to the API as action doCheckPay; the
 * amount itself is only displayed and is not part of the request. Confirm disables the button,
 * then posts a runnable that enqueues an OkHttp request. Its callback thread reports back through
 * handler: code 0 shows an error and re-enables the button, 1 shows a success toast, calls the
 * listener and dismisses the dialog, and 2 re-enables the button. One specific error text also
 * clears the stored token.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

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

public class PaymentView extends Dialog {

    private Context context;
    /**
     * Text shown in amountTextView exactly as given; no arithmetic is done on it.
     */
    private String amount;
    private TextView amountTextView, titleTextView, labelTextView;
    private EditText passwordEditText;
    private Button confirmButton, cancelButton;
    private int type; //1为支付，2为提现
    private MyListener listener;

    /**
     * Bound to the Looper of the thread that creates the dialog, so the confirm button and toasts
     * are touched there rather than on OkHttp's callback thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    confirmButton.setEnabled(true);
                    Toast.makeText(context, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Compared by exact string equality with the server's error text. On a match
                    // the stored token becomes "", so later requests send an empty token.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(context,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // The listener from the constructor is called before the dialog is dismissed.
                    listener.onSuccess();
                    PaymentView.this.dismiss();
                    break;
                case 2:
                    // Sent after every onResponse, whatever its outcome.
                    confirmButton.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * type chooses the title and label text in bindData; listener must not be null, because a
     * successful reply calls it unchecked.
     */
    public PaymentView(Context context, String amount, MyListener listener, int type) {
        super(context);
        this.context = context;
        this.amount = amount;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);

        setCanceledOnTouchOutside(false);
        initViews();
        bindData();
        bindListeners();
    }

    private void initViews(){
        cancelButton=findViewById(R.id.cancel_button);
        confirmButton=findViewById(R.id.confirm_button);
        amountTextView=findViewById(R.id.amount_label);
        passwordEditText=findViewById(R.id.password_field);
        titleTextView=findViewById(R.id.title_label);
        labelTextView=findViewById(R.id.label);

        Window dialogWindow = this.getWindow();
        // Requires context to be an Activity, or the cast throws ClassCastException.
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // Replaces the dialog window's default background with a transparent one.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindData(){
        amountTextView.setText(amount);
        // A type other than 1 or 2 leaves the title and label as the layout defines them.
        if(type==1){
            titleTextView.setText("支付确认");
            labelTextView.setText("支付金额");
        }else if(type==2){
            titleTextView.setText("提现确认");
            labelTextView.setText("提现金额");
        }
    }

    private void bindListeners(){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the request on the next loop pass. The confirm button stays disabled until
                // the reply has been handled.
                confirmButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A new client is built on each confirm, with a 3-second connect timeout.
                        OkHttpClient client=new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        // getParam falls back to "" when no token is stored.
                        String token = SharedPreferencesUtils.getParam(context,"token","").toString();
                        FormBody body=new FormBody.Builder()
                                .add("action","doCheckPay")
                                .add("token",token)
                                .add("password",passwordEditText.getText().toString())
                                .build();

                        client.newCall(new Request.Builder().post(body).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Sends only code 0, whose case re-enables the button and shows
                                // the network error text.
                                Message msg=Message.obtain();
                                msg.what=0;
                                msg.obj="网络不给力，请刷新";
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException{
                                // A non-success HTTP status or an unparsable body produces no
                                // toast, so the user sees no response.
                                if (response.isSuccessful()) {
                                    try {
                                        String result = response.body().string();
                                        JSONObject jsObject=new JSONObject(result);
                                        System.out.println(jsObject);
                                        // A result other than OK or NK sends no code 0 or 1
                                        // message; only the code 2 below follows.
                                        if (jsObject.getString("result").equals("OK")){
                                            Message msg=Message.obtain();
                                            msg.what=1;
                                            msg.obj=jsObject.getString("data");
                                            handler.sendMessage(msg);
                                        }else if(jsObject.getString("result").equals("NK")){
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = jsObject.getString("errorMsg");
                                            handler.sendMessage(msg);
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                }
                                // Ensures the button is enabled again after each HTTP response,
                                // including OK and NK replies.
                                handler.sendEmptyMessage(2);
                            }
                        });
                    }
                }, 0);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentView.this.dismiss();
            }
        });
    }
}
