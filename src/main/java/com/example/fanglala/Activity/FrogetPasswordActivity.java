/*
 * Runs the reset-password screen for a user who is not logged in, where they enter a phone number,
 * an SMS code and a new password twice. The code button posts the phone number to
 * ConstUtils.apiUrl and, on an "OK" result, starts a one-second Timer whose ticks count down on
 * the button. The submit button checks the inputs, posts the reset request, and on success clears
 * the stored login data, logs out of JMessage and closes the screen. OkHttp callbacks and Timer
 * ticks run off the UI thread, so they only send Messages to two Handlers that update views on the
 * main thread. The countdown state lives in countdownSeconds, countingDown and countdownTask.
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

import cn.jpush.im.android.api.JMessageClient;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/*
修改密码的主操作界面
 */
public class FrogetPasswordActivity extends AppCompatActivity {

    /*顶部布局的内容*/
    private RelativeLayout backLayout;

    /*输入手机号*/
    private EditText phoneInput;

    /*输入验证码*/
    private EditText codeInput;

    /*输入新密码*/
    private EditText passwordInput;

    /*确认新密码*/
    private EditText confirmPasswordInput;

    /*获取验证码按钮*/
    private TextView getCodeButton;

    /*提交按钮*/
    private Button submitButton;

    /*倒计时的秒数*/
    private int countdownSeconds = 60;

    /*是否处于倒计时中（1为是）*/
    private int countingDown = 1;

    /**
     * Repeating task created when a code request returns "OK"; kept so the final tick can cancel
     * it. Stays null until the first successful request.
     */
    private TimerTask countdownTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_fanglala_forgetpassword);
        //注意代码顺序

        //设置状态栏的颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


            // 改变系统状态栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // 设置状态栏底色颜色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The action bar is hidden, so back_layout serves as the header and closes the screen when
        // tapped.
        getSupportActionBar().hide();

        // initViews must run before bindListeners, because every listener dereferences the view
        // fields it fills. initData currently does nothing.
        initViews();
        initData();
        bindListeners();

    }

    /*初始化控件*/
    private void initViews(){
        backLayout=(RelativeLayout)findViewById(R.id.back_layout);
        phoneInput =(EditText)findViewById(R.id.forget_phone_input);
        passwordInput=(EditText)findViewById(R.id.forget_newpwd_input);
        confirmPasswordInput=(EditText)findViewById(R.id.forget_renewpwd_input);
        submitButton=(Button)findViewById(R.id.forget_submit_button);
        codeInput=(EditText)findViewById(R.id.forget_code_input);
        getCodeButton=(TextView)findViewById(R.id.get_code_button);
    }

    /*绑定监听器*/
    private void bindListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-arms the flag that the last tick of the previous countdown, or a failure, set
                // to 0. Without this, later ticks match neither tick branch and the text never
                // changes.
                countingDown=1;

                // Disabling here blocks repeat taps while the request is in flight. Only the
                // failure branch or the final countdown tick enables the button again.
                getCodeButton.setEnabled(false);
                getCodeButton.setText("获取中...");

                // onClick runs on the UI thread, so this Handler binds to the main looper. A 0 ms
                // delay runs the Runnable on the main thread after onClick returns.
                Handler delayHandler=new Handler();
                delayHandler.postDelayed(new Runnable() {

                    // Built on the main thread together with the Runnable, so handleMessage runs
                    // on the UI thread even though messages come from OkHttp and Timer threads.
                    // what=1 is a countdown tick; what=0 carries toast text in obj.
                    Handler resultHandler=new Handler(){
                        @Override
                        public void handleMessage(Message msg) {

                            if (msg.what==1){//请求成功

                                if (countdownSeconds>0 && countingDown==1) {

                                    // The post-decrement shows the value before lowering it. The
                                    // first tick shows "60秒" and leaves 59, and the 60th shows
                                    // "1秒" and leaves 0, so the 61st tick takes the reset branch
                                    // about 61 s after "OK".
                                    getCodeButton.setText(Integer.toString(countdownSeconds--) + "秒");

                                    getCodeButton.setEnabled(false);
                                }else if (countdownSeconds==0){

                                    getCodeButton.setText("获取验证码");
                                    getCodeButton.setEnabled(true);
                                    // Restoring 60 and clearing the flag lets the next request
                                    // start a full countdown. Cancelling the task stops further
                                    // ticks from it.
                                    countdownSeconds=60;
                                    countingDown=0;
                                    //倒计时结束，停止定时任务
                                    if (countdownTask != null) {
                                        countdownTask.cancel();
                                    }
                                }
                            }
                            else{//请求失败
                                // Every what=0 message is sent before a Timer is scheduled or
                                // instead of it, so no countdown task is running here and none
                                // needs cancelling.
                                getCodeButton.setText("获取验证码");
                                getCodeButton.setEnabled(true);
                                countdownSeconds=60;
                                countingDown=0;
                                // msg.obj is dereferenced without a check; every what=0 sender in
                                // this listener sets a String.
                                Toast.makeText(FrogetPasswordActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                            }
                            super.handleMessage(msg);
                        }
                    };
                    @Override
                    public void run() {
                        //请求验证码
                        //步骤一：获取手机号
                        String phoneNum =phoneInput.getText().toString();

                        // Only the exact empty string is caught here; any other input, including
                        // spaces, is sent to the server.
                        if (phoneInput.getText().toString().equals("")){
                                //手机号为空的情况
                                Message msg=Message.obtain();
                                msg.what=0;
                                msg.obj="请输入绑定的手机号码";
                                resultHandler.sendMessage(msg);//发送消息
                        }else{
                            //手机号码有输入的情况
                            //建立okhttpclient实例来发出http请求
                            OkHttpClient client= new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();

                            //上传给服务器的数据
                            FormBody requestBody = new FormBody.Builder().add("action","doGetForgetPasswordCodeForUnLogin").add("phoneNum",phoneNum).build();

                            //建立一个Request对象
                            Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();

                            //发送http请求，异步加调用，enqueue参数为回调
                            client.newCall(request).enqueue(new okhttp3.Callback() {//注意包名
                                // Runs on an OkHttp worker thread, so the failure text is passed
                                // to the UI-thread handler instead of touching views. With the 3 s
                                // connect timeout, an unreachable server usually lands here after
                                // about three seconds.
                                @Override
                                public void onFailure(Call call, IOException e){
                                    //当request未能执行的时候

                                    /*需要在UI线程的过程*/
                                    Message msg=Message.obtain();
                                    msg.what=0;//0代表失败
                                    msg.obj="网络不给力，请刷新";
                                    resultHandler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException{
                                    /*response的body的string不能重复调用两次，如果想调用两次，需要先保存一下
                                    * response.body().string().*/
                                    if (response.isSuccessful()) {//假如收到正常的响应

                                        /*开启定时器倒计时*/

                                        try {
                                            // getString throws JSONException when "result" or
                                            // "errorMsg" is absent; the catch below turns that
                                            // into the generic toast.
                                            JSONObject json_object = new JSONObject(response.body().string());//不能调用两次。只能调用一次
                                            // "OK" starts the countdown. Any other result, a
                                            // non-successful response or a JSON error resets the
                                            // button with a toast.
                                            if ((json_object.getString("result")).equals("OK")) {

                                                // A new Timer is created for each successful
                                                // request. Its task first fires after 1000 ms and
                                                // then every 1000 ms on the Timer's own thread,
                                                // which is why it only posts what=1 instead of
                                                // changing the button.
                                                Timer timer=new Timer();

                                                countdownTask=new TimerTask() {
                                                    @Override
                                                    public void run() {

                                                        Message msg=new Message();
                                                        msg.what=1;//成功
                                                        resultHandler.sendMessage(msg);
                                                    }
                                                };

                                                timer.schedule(countdownTask,1000,1000);

                                            }else if ((json_object.getString("result").equals("NK"))){
                                                Message msg=Message.obtain();
                                                msg.what=0;
                                                msg.obj=json_object.getString("errorMsg");
                                                resultHandler.sendMessage(msg);
                                            }else{
                                                // Any result other than "OK" or "NK" is treated like
                                                // a network failure.
                                                Message msg=Message.obtain();
                                                msg.what=0;
                                                msg.obj="网络不给力，请刷新";
                                                resultHandler.sendMessage(msg);
                                            }
                                        } catch (JSONException e) {
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                            // A body that is not valid JSON gets the same generic
                                            // message as a network error.
                                            Message msg=Message.obtain();
                                            msg.what=0;
                                            msg.obj="网络不给力，请刷新";
                                            resultHandler.sendMessage(msg);
                                        }
                                    }else{
                                        // A non-2xx status also resets the button with the generic
                                        // text.
                                        Message msg=Message.obtain();
                                        msg.what=0;
                                        msg.obj="网络不给力，请刷新";
                                        resultHandler.sendMessage(msg);
                                    }
                                }
                            });
                        }


                    }
                },0);
            }
        });
        // Checks run in a fixed order: password rules, then phone, then code, then confirmation.
        // The first failure shows one message and stops, so an empty phone with a weak password
        // only reports the password.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*需要先对输入内容进行判断*/
                String phoneNumber=phoneInput.getText().toString();

                // n counts character kinds (letter, digit, punctuation/mark/symbol). "abc123"
                // gives 2 and passes, "abc!" gives 2, and "abcdef" gives 1 and is rejected below.
                int n=0;

                if (!passwordInput.getText().toString().equals("")){

                    if ((hasLetter(passwordInput.getText().toString()))) n++;
                    if ((hasDigit(passwordInput.getText().toString()))) n++;
                    if ((hasSpecialChar(passwordInput.getText().toString()))) n++;

                }

                // Length counts UTF-16 chars, so 6 to 16 pass: a 5-char or 17-char password is
                // rejected. The empty check is already covered by length<6.
                if (passwordInput.getText().toString().equals("")
                        || passwordInput.getText().length()<6 || passwordInput.getText().length()>16
                        ){
                    Message msg=Message.obtain();
                    msg.what=0;
                    msg.obj="密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符";
                    messageHandler.sendMessage(msg);
                }
                else {

                    if (n<2){
                        Message msg=Message.obtain();
                        msg.what=0;
                        msg.obj="密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符";
                        messageHandler.sendMessage(msg);
                    }else {
                        // The password and phone errors go through messageHandler as long toasts.
                        // The code and confirmation errors below show short toasts directly.
                        if (phoneInput.getText().toString().equals("")) {

                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = "请输入绑定的手机号码";
                            messageHandler.sendMessage(msg);
                        }  else if (codeInput.getText().toString().equals("")){
                            Toast.makeText(FrogetPasswordActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();

                        }else if (confirmPasswordInput.getText().toString().length()<6 ||
                                !(confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString()))){
                            // Because the password is already 6-16 chars, a confirmation that
                            // matches it is never shorter than 6; in practice this fires only on a
                            // mismatch.
                            Toast.makeText(FrogetPasswordActivity.this,"两次输入的新密码不同，请重新输入",Toast.LENGTH_SHORT).show();
                        }else{

                            // Same 0 ms main-thread post as the code request. The fields are read
                            // again inside run, so the values sent are those at run time.
                            Handler delayHandler=new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    //建立okhttpclient实例来发出http请求
                                    OkHttpClient client= new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();

                                    //上传给服务器的数据
                                    FormBody requestBody = new FormBody.Builder()
                                            .add("action","doResetPasswordForUnLogin")
                                            .add("phoneNum",phoneInput.getText().toString())
                                            .add("newPassword",passwordInput.getText().toString())
                                            .add("code",codeInput.getText().toString()).build();

                                    //建立一个Request对象
                                    Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();

                                    //发送http请求，异步加调用，enqueue参数为回调
                                    client.newCall(request).enqueue(new okhttp3.Callback() {//注意包名
                                        // Network failure reports through messageHandler as
                                        // what=0, unlike the code request, and leaves the inputs
                                        // untouched.
                                        @Override
                                        public void onFailure(Call call, IOException e){
                                            //当request未能执行的时候

                                            /*需要在UI线程的过程*/
                                            Message msg=Message.obtain();
                                            msg.what=0;//0代表失败
                                            msg.obj="网络不给力，请刷新";
                                            messageHandler.sendMessage(msg);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException{
                                            /*response的body的string不能重复调用两次，如果想调用两次，需要先保存一下
                                             * response.body().string().*/
                                            if (response.isSuccessful()) {//假如收到正常的响应

                                                try {
                                                    JSONObject json_object = new JSONObject(response.body().string());//不能调用两次。只能调用一次
                                                    // "OK" sends the server's "data" text as the success
                                                    // toast and "NK" sends "errorMsg". Any other result,
                                                    // a non-2xx status or a JSON error sends no message
                                                    // and leaves the screen as it is.
                                                    if ((json_object.getString("result")).equals("OK")) {
                                                        Message msg=Message.obtain();
                                                        msg.what=1;
                                                        msg.obj=json_object.getString("data");
                                                        messageHandler.sendMessage(msg);
                                                    }else if ((json_object.getString("result").equals("NK"))){
                                                        Message msg=Message.obtain();
                                                        msg.what=0;
                                                        msg.obj=json_object.getString("errorMsg");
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
                            },0);
                        }
                    }
                }
            }
        });
    }

    private void initData(){

    }


    /**
     * A field initializer runs while the Activity is constructed on the main thread, so this
     * Handler binds to the main looper. It serves only the reset flow: what=0 shows an error, and
     * what=1 logs the user out.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            String device_const_data_token = (SharedPreferencesUtils.getParam(FrogetPasswordActivity.this, "token", "")).toString();

            switch (msg.what){
                case 0:
                    Toast.makeText(FrogetPasswordActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                    // The error text is compared by string content with the token-expiry message
                    // from the server; on a match the stored token is cleared as well.
                    if ((msg.obj).equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "token", "");
                    }
                    break;
                case 1://修改密码成功
                    Toast.makeText(FrogetPasswordActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    //修改密码之后直接注销，不留在个人信息后台
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "device_const_data_account", "");
                    // Besides the account, the stored password, token, username and both IM
                    // credentials are blanked, and isBindWx returns to "0". The next login has to
                    // use the new password.
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "device_const_data_password","");
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "token","");
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "device_const_data_username", "");
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "device_const_data_IMSecret","");
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "device_const_data_IMID","");
                    SharedPreferencesUtils.setParam(FrogetPasswordActivity.this, "device_const_data_isBindWx", "0");//当退出登录时初始化存储数据

                    // Ends the JMessage IM session whose ID and secret were just cleared, then
                    // closes this screen.
                    JMessageClient.logout();

                    FrogetPasswordActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * matches() must cover the whole string, so the surrounding .* lets one ASCII letter anywhere
     * count. Non-ASCII letters such as Chinese characters do not count, and the pattern is
     * compiled on every call.
     */
    public boolean hasLetter(String s){//密码中包含字母
        return Pattern.compile(".*[a-zA-Z].*").matcher(s).matches();
    }

    /**
     * Only ASCII 0-9 count; full-width digits do not.
     */
    public boolean hasDigit(String s){//密码中包含数字（字符串中是否包含数字）
        return Pattern.compile(".*[0-9].*").matcher(s).matches();
    }

    /**
     * Strips Unicode punctuation (\p{P}), marks (\p{M}) and symbols (\p{S}) and reports whether
     * anything was removed. "ab#1" shrinks from 4 to 3 chars, so it is true; "$" goes via \p{S}. A
     * space is in none of these classes, so "ab 12" gives false.
     */
    public boolean hasSpecialChar(String s){//密码中是否包含特殊符号
        String mInputKey=s;
        //删除所有标点符号
        String noSymbol_punkt = mInputKey.replaceAll("\\p{P}", "");
        //删除所有标记字符
        String noSymbol_mathSymbol= noSymbol_punkt.replaceAll("\\p{M}", "");
        //删除所有符号（数学、货币等）
        String nothing= noSymbol_mathSymbol.replaceAll("\\p{S}", "");

        // Equal lengths mean nothing was stripped, so no special character is present.
        if (mInputKey.length() == nothing.length()) {
            //如果一个符号都没少,直接返回false
            return false;
        }
        //输入的字符串中有标点、标记或符号
        return true;
    }
}
