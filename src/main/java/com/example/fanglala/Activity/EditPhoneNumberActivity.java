/*
 * Lets a logged-in user move the account to a new phone number: request a verification code for
 * the typed number, then submit the number with that code. Both steps post form data with the
 * stored token to ConstUtils.apiUrl through OkHttp. The OkHttp callbacks run off the main thread
 * and report back only by sending Messages to two main-thread Handlers. countdownHandler runs the
 * 60-second countdown on the "get code" view and restores it on errors. messageHandler shows
 * errors and, on success, blanks the stored token and closes the screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPhoneNumberActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private EditText phoneInput;
    private EditText codeInput;
    private Button submitButton;
    private TextView getCodeText;
    /**
     * Seconds left to show. Each tick displays the value and then decrements it, and it is reset
     * to 60 when the count ends or an error arrives.
     */
    private int countdownSeconds = 60;
    /**
     * Set to 1 while countdown ticks may update the view, and to 0 once the countdown has ended or
     * failed. Every tap on the "get code" view sets it back to 1.
     */
    private int countingDown = 1;
    /**
     * Tick task from the latest OK reply, kept so that countdownHandler can cancel it when the
     * count reaches zero.
     */
    private TimerTask countdownTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_number);
        // Lollipop and later draw the layout under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar() returns null without an action bar in the theme, so this line
        // relies on one being present.
        getSupportActionBar().hide();
        this.initViews();
        this.initData();
        this.initListeners();
    }
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back_button_layout);
        phoneInput = (EditText) findViewById(R.id.phone_input);
        submitButton = (Button) findViewById(R.id.submitPhone);
        codeInput = (EditText) findViewById(R.id.code_input);
        getCodeText = (TextView) findViewById(R.id.get_code);
    }
    private void initData() {

    }
    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCodeText.setOnClickListener(new View.OnClickListener() {
            // Built on the main thread while onCreate sets up the listeners, so it runs on the
            // main looper and may change views. what 1 is a tick. Any other what is an error whose
            // obj text is shown after the view is restored.
            private Handler countdownHandler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == 1) {
                        // 在此更新倒计时显示
                        if (countdownSeconds > 0 && countingDown==1) {
                            // Shows the value, then decrements it: "60秒" on the first tick and
                            // "1秒" on the sixtieth. The sixty-first tick finds 0 and takes the
                            // reset branch, about 61 seconds after the OK reply.
                            getCodeText.setText(Integer.toString(countdownSeconds--)+"秒");
                            getCodeText.setEnabled(false);
                        } else if (countdownSeconds==0) {
                            getCodeText.setText("获取验证码");
                            getCodeText.setEnabled(true);
                            countdownSeconds = 60;
                            countingDown=0;
                            // Only the task is cancelled; the reset values let the next tap start
                            // again from 60.
                            countdownTask.cancel();
                        }
                    }
                    else{
                        // Errors, including the empty-number case, bring back the clickable "get
                        // code" label and clear countingDown before the toast.
                        getCodeText.setText("获取验证码");
                        getCodeText.setEnabled(true);
                        countdownSeconds = 60;
                        countingDown=0;
                        Toast.makeText(EditPhoneNumberActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    super.handleMessage(msg);
                }
            };
            @Override
            public void onClick(View v) {
                // Disabling the view at once stops a second tap from sending another request while
                // one is pending.
                countingDown=1;
                getCodeText.setEnabled(false);
                getCodeText.setText("获取中...");
                // Posted with no delay, so the phone field is read on the main thread after this
                // click returns; only the network call itself runs on other threads.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        final String token = SharedPreferencesUtils.getParam(EditPhoneNumberActivity.this, "token", "").toString();
                        // With an empty number no request is made: the button comes back and a hint
                        // is shown. The format is checked only on submit, not here.
                        if(phoneInput.getText().toString().equals("")){
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = "请输入手机号码";
                            countdownHandler.sendMessage(message);
                        }
                        else {
                            String request_url = ConstUtils.apiUrl;
                            // A new client is built for each request with a 3-second connect
                            // timeout; the other timeouts are OkHttp's defaults.
                            OkHttpClient client_verification = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            FormBody formBody =
                                    new FormBody.Builder()
                                            .add("action", "doGetChangePhoneCode")
                                            .add("token",token)
                                            .add("newPhone",phoneInput.getText().toString())
                                            .build();
                            Request request_verification = new Request.Builder().post(formBody)
                                    .url(request_url)
                                    .build();
                            client_verification.newCall(request_verification).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    // A network failure goes to countdownHandler, which brings
                                    // back the "get code" text and shows the error text.
                                    countdownHandler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            // A reply that is not a JSON object, or that lacks
                                            // "result", throws JSONException. The catch then
                                            // reports it with the generic network text.
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            System.out.println(jsonObject);
                                            if(jsonObject.getString("result").equals("OK")){
                                                // The first tick comes after 1 s, and ticks then
                                                // repeat every second on the Timer thread. Each tick
                                                // sends only a what 1 message, so view changes stay
                                                // on the main thread.
                                                Timer timer = new Timer();
                                                countdownTask = new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        Message message = new Message();
                                                        message.what = 1;
                                                        countdownHandler.sendMessage(message);
                                                    }
                                                };
                                                timer.schedule(countdownTask,1000,1000);
                                            }
                                            else if(jsonObject.getString("result").equals("NK")){
                                                // NK passes the server's errorMsg through the same
                                                // what 0 path as a network failure.
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = jsonObject.getString("errorMsg");
                                                countdownHandler.sendMessage(message);
                                            }
                                            else{
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = "网络不给力，请刷新";
                                                countdownHandler.sendMessage(message);
                                            }
                                        }
                                        catch(JSONException e){
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            countdownHandler.sendMessage(message);
                                        }
                                    }
                                    else{
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        countdownHandler.sendMessage(message);
                                    }
                                }
                            });
                        }

                    }
                }, 0);

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String token = SharedPreferencesUtils.getParam(EditPhoneNumberActivity.this, "token", "").toString();
                // Checks run in order and stop at the first failure, so each tap shows at most one
                // message. The empty case toasts directly; the later checks go through
                // messageHandler, which shows the same short toast.
                if(phoneInput.getText().toString().equals("")){
                    Toast.makeText(EditPhoneNumberActivity.this,"请输入手机号码",Toast.LENGTH_SHORT).show();
                }
                else if(!matchesPattern(phoneInput.getText().toString(),"^((1[3,5,8][0-9])|(14[5,7])|(17[0,6,7,8])|(19[7]))\\d{8}$")) {
                    // "13812345678" passes because "138" fits 1[3,5,8][0-9] and eight digits
                    // follow, making 11 in all. "12012345678" fails because no prefix branch
                    // starts with 120.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "电话号码格式有误，请重新输入国内手机号";
                    messageHandler.sendMessage(message);
                }
                else if(codeInput.getText().toString().length()<4){
                    // Only a minimum of 4 characters is checked; whether the code is correct is
                    // left to the server.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "验证码输入有误，请重新输入验证码";
                    messageHandler.sendMessage(message);
                }
                else{
                    // Field values are read on the main thread as the form is built; the call then
                    // runs on OkHttp's threads.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(EditPhoneNumberActivity.this, "token", "").toString();
                            String request_url = ConstUtils.apiUrl;
                            OkHttpClient client_verification = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            FormBody formBody =
                                    new FormBody.Builder()
                                            .add("action", "doChangePhone")
                                            .add("token",token)
                                            .add("code",codeInput.getText().toString())
                                            .add("newPhone",phoneInput.getText().toString())
                                            .build();
                            Request request_verification = new Request.Builder().post(formBody)
                                    .url(request_url)
                                    .build();
                            client_verification.newCall(request_verification).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            System.out.println(jsonObject);
                                            // Only OK and NK produce a message. Any other result,
                                            // a non-success status or a JSON error ends here
                                            // without one.
                                            if(jsonObject.getString("result").equals("OK")){
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                // The server's "data" text becomes the success
                                                // toast, and messageHandler appends a prompt to log
                                                // in again.
                                                message.obj = jsonObject.getString("data");
                                                messageHandler.sendMessage(message);
                                            }
                                            else if(jsonObject.getString("result").equals("NK")){
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = jsonObject.getString("errorMsg");
                                                messageHandler.sendMessage(message);
                                            }
                                        }
                                        catch(JSONException e){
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
        });
    }
    /**
     * A field initializer, so the Handler is created with the activity on the main thread. Both
     * the validation branches and the OkHttp callbacks send to it: what 0 for errors and what 1
     * for success.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String token=SharedPreferencesUtils.getParam(EditPhoneNumberActivity.this, "token", "").toString();
            // 执行UI操作
            switch(msg.what){
                case 0:
                    Toast.makeText(EditPhoneNumberActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Only the server's exact invalid-or-expired-token text clears the stored
                    // token; other errors leave it in place.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditPhoneNumberActivity.this, "token", "");
                    }
                    break;
                case 1:
                    // After a successful change only the stored token is blanked, and the other
                    // saved account fields are kept. The toast then asks the user to log in again,
                    // and the screen closes.
                    SharedPreferencesUtils.setParam(EditPhoneNumberActivity.this, "token", "");
                    Toast.makeText(EditPhoneNumberActivity.this,msg.obj.toString()+"，请重新登录",Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Compiles patternstr on every call and uses matches(), which must cover the whole input
     * rather than a part of it.
     */
    public boolean matchesPattern(String str,String patternstr) {
        Pattern pattern = Pattern.compile(patternstr);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
