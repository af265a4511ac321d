/*
 * Lets a logged-in user change the password in two steps: request a verification code, then submit
 * the old password, the new one twice and the code. Both steps post form data with the stored
 * token to ConstUtils.apiUrl through OkHttp. OkHttp's callbacks run off the main thread and report
 * back by sending Message objects to one of two main-thread Handlers. countdownHandler drives the
 * 60-second countdown on the "get code" view and restores that view on errors. messageHandler
 * shows server messages and, on success, blanks the stored login data, logs out of JMessageClient
 * and closes the screen. Before the submit request is sent, the new password is checked locally
 * for a length of 6 to 16 and at least two of letters, digits and symbols.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    private EditText codeInput;
    private TextView getCodeText;
    /**
     * Seconds still to show. Each tick displays the current value and then decrements it. The
     * value goes back to 60 when the countdown ends or an error arrives.
     */
    private int countdownSeconds = 60;
    /**
     * Set to 1 while countdown ticks may update the "get code" view, and to 0 after the countdown
     * ends or fails. countdownHandler renders ticks only while it is 1, and each tap sets it back
     * to 1.
     */
    private int countingDown = 1;
    /**
     * Latest scheduled tick task. It is assigned on the OkHttp callback thread when the server
     * answers OK, and countdownHandler cancels it when the count reaches zero.
     */
    private TimerTask countdownTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        // From Lollipop on, the layout is drawn under a transparent status bar; older versions
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar() returns null when the theme provides no action bar, so this call
        // relies on one being present.
        getSupportActionBar().hide();
        // Views must be looked up before initListeners attaches handlers to them.
        this.initViews();
        this.initData();
        this.initListeners();
    }
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back_button_layout);
        oldPasswordInput = (EditText) findViewById(R.id.password_old_input);
        newPasswordInput = (EditText) findViewById(R.id.passwordInput);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password_input);
        submitButton = (Button) findViewById(R.id.submitPassword);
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
            // Created while onCreate builds the listeners, so this Handler is bound to the main
            // looper and its handleMessage may touch views. The Timer and OkHttp threads reach the
            // UI only by sending it messages. what 1 is a countdown tick; any other what is an
            // error whose obj is the text to show.
            private Handler countdownHandler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == 1) {
                        // 在此更新倒计时显示
                        if (countdownSeconds > 0 && countingDown==1) {
                            // Shows the value, then decrements it. The first tick shows "60秒" and
                            // leaves 59, and the sixtieth shows "1秒" and leaves 0. The sixty-first
                            // tick takes the reset branch, so the view comes back about 61 seconds
                            // after the OK reply.
                            getCodeText.setText(Integer.toString(countdownSeconds--)+"秒");
                            getCodeText.setEnabled(false);
                        } else if (countdownSeconds==0) {
                            getCodeText.setText("获取验证码");
                            getCodeText.setEnabled(true);
                            // Resetting the count to 60 and clearing countingDown prepares the
                            // next tap; cancelling the task stops further ticks.
                            countdownSeconds = 60;
                            countingDown=0;
                            countdownTask.cancel();
                        }
                    }
                    else{
                        // An error resets the count and the flag, so a later tap starts again from
                        // 60. The message carried in obj is then shown.
                        getCodeText.setText("获取验证码");
                        getCodeText.setEnabled(true);
                        countdownSeconds = 60;
                        countingDown=0;
                        Toast.makeText(EditPasswordActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    super.handleMessage(msg);
                }
            };
            @Override
            public void onClick(View v) {
                // The view is disabled and relabelled at once, so a second tap cannot send another
                // request while one is pending. Only countdownHandler enables it again.
                countingDown=1;
                getCodeText.setEnabled(false);
                getCodeText.setText("获取中...");
                // Posting with no delay runs the request setup on the main thread after this click
                // returns. enqueue then performs the call on OkHttp's own threads, so the
                // callbacks below send messages instead of touching views.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        // The stored token is read with an empty default and sent as it is; the
                        // server judges whether it is still valid.
                        final String token = SharedPreferencesUtils.getParam(EditPasswordActivity.this, "token", "").toString();
                        String request_url = ConstUtils.apiUrl;
                        // A new client is built for each request, and only the connect timeout is
                        // set, to 3 seconds; other timeouts keep OkHttp's defaults.
                        OkHttpClient client_verification = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        FormBody formBody =
                                new FormBody.Builder()
                                        .add("action", "doGetChangePasswordCode")
                                        .add("token",token)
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
                                // Goes to countdownHandler, which shows the text and restores the
                                // "get code" view.
                                countdownHandler.sendMessage(message);
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        // The body is read once as a string and parsed as JSON. A
                                        // reply that is not a JSON object, or that lacks "result",
                                        // throws JSONException and is handled in the catch below.
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        System.out.println(jsonObject);
                                        // "OK" starts the countdown. Any other result, an HTTP
                                        // error status or an unparsable reply restores the view and
                                        // shows a message.
                                        if(jsonObject.getString("result").equals("OK")){
                                            // The first tick comes after 1 s, and ticks then
                                            // repeat every second on the Timer's own thread. Each
                                            // tick only sends a what 1 message, so all view
                                            // changes stay on the main thread.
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
                                            // On NK the server's errorMsg becomes the text shown.
                                            // It goes through the same what 0 path as a network
                                            // failure, so the "get code" view is restored in the
                                            // same way.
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
                }, 0);

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            // Counts how many of three character classes the new password contains, giving a score
            // from 0 to 3. It reads newPasswordInput directly rather than its argument, and the
            // caller passes that field's text. Examples: "123456" scores 1, "abc123" scores 2 and
            // "abc12!" scores 3.
            private int getPasswordQuality(String password) {
                // 密码强度
              int strength = 0;
              // An empty field scores 0 without any pattern checks.
              if (!newPasswordInput.getText().toString().equals("")) {
                if (hasLetter(newPasswordInput.getText().toString())) {
                  strength++;
                }
                if (hasDigit(newPasswordInput.getText().toString())) {
                  strength++;
                }
                if (hasSymbol(newPasswordInput.getText().toString())) {
                  strength++;
                }
              }
              return strength;
            }
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, so each tap shows at most one
                // message. Length is counted in Java chars, from 6 to 16 inclusive. The first two
                // failures go through messageHandler with what 0, which shows a long toast; later
                // ones toast directly.
                if(newPasswordInput.getText().toString().equals("") || newPasswordInput.getText().length()<6|| newPasswordInput.getText().length()>16){
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符";
                    messageHandler.sendMessage(message);
                }
                else if (getPasswordQuality(newPasswordInput.getText().toString()) < 2) {
                    // A password with only one class, such as "12345678", scores 1 and gets the
                    // same text as the length check.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符";
                    messageHandler.sendMessage(message);
                }
                else if(oldPasswordInput.getText().toString().length()<6){
                    // Only a minimum of 6 chars is checked for the old password; whether it is
                    // correct is decided by the server.
                    Toast.makeText(EditPasswordActivity.this,"旧密码输入有误，请重新输入",Toast.LENGTH_SHORT).show();
                }
                else if (codeInput.getText().toString().equals("")){
                    Toast.makeText(EditPasswordActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                }
                else if(confirmPasswordInput.getText().toString().length()<6
                        || !confirmPasswordInput.getText().toString().equals(newPasswordInput.getText().toString())){
                    // The confirmation must equal the new password exactly, and this check runs
                    // only after all the other fields have passed.
                    Toast.makeText(EditPasswordActivity.this,"两次输入的新密码不同，请重新输入",Toast.LENGTH_SHORT).show();
                }
                else{
                    // The field values are read on the main thread while the form is built, before
                    // the call is enqueued.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            String token = SharedPreferencesUtils.getParam(EditPasswordActivity.this, "token", "").toString();
                            String request_url = ConstUtils.apiUrl;
                            OkHttpClient client_verification = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            // The token, the old and new passwords and the code go to the server
                            // in one form, and the server performs the actual change.
                            FormBody formBody =
                                    new FormBody.Builder()
                                            .add("action", "doChangePassword")
                                            .add("token",token)
                                            .add("oldPassword",oldPasswordInput.getText().toString())
                                            .add("newPassword",newPasswordInput.getText().toString())
                                            .add("code",codeInput.getText().toString())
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
                                            // Only OK and NK send a message. Any other result, a
                                            // non-success HTTP status or a JSON parse error ends
                                            // without one.
                                            if(jsonObject.getString("result").equals("OK")){
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                // On OK, the server's "data" text becomes the
                                                // success toast.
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
     * A field initializer, so this Handler is created with the activity on the main thread. Both
     * the validation branches and the OkHttp callbacks send to it: what 0 carries an error text
     * and what 1 the success text.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String token=SharedPreferencesUtils.getParam(EditPasswordActivity.this, "token", "").toString();
            // 执行UI操作
            switch(msg.what){
                case 0:
                    Toast.makeText(EditPasswordActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                    // Only the server's exact invalid-or-expired-token text clears the stored
                    // token; other errors leave it in place.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditPasswordActivity.this, "token", "");
                    }
                    break;
                case 1:
                    // On success the stored account, password, token, username and IM identity are
                    // blanked and the bind flag is set to "0". The IM session is then logged out
                    // and the screen closes.
                    Toast.makeText(EditPasswordActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"device_const_data_account","");
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"device_const_data_password","");
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"token","");
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"device_const_data_username","");
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"device_const_data_IMSecret","");
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"device_const_data_IMID","");
                    SharedPreferencesUtils.setParam(EditPasswordActivity.this,"device_const_data_isBindWx","0");
                    JMessageClient.logout();
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
  public boolean hasLetter(String password) {
    // matches() must cover the whole input, so the leading and trailing .* let the letter sit
    // anywhere. Only ASCII letters count, so "密码123" has none.
    Pattern letter = Pattern.compile(".*[a-zA-Z].*");//控制一个或全部字母
    Matcher match = letter.matcher(password);
    return match.matches();
  }
  public boolean hasDigit(String password) {
    // Only the ASCII digits 0-9 count, and they may appear anywhere in the input.
    Pattern letter = Pattern.compile(".*[0-9].*");//控制一个或全部数字
    Matcher match = letter.matcher(password);
    return match.matches();
  }
  public boolean hasSymbol(String password) {
    // Finds a symbol by removing every Unicode punctuation (P), mark (M) and symbol (S) character
    // and comparing lengths. For example, "abc12!" becomes "abc12", so 6 differs from 5 and the
    // result is true. A space belongs to none of these classes, so "abc 12" gives false.
    String p = password.replaceAll("\\p{P}", "");
    p = p.replaceAll("\\p{M}", "");
    p = p.replaceAll("\\p{S}", "");

    //有特殊字符则长度有差异
    if(password.length() != p.length())
      return true;
    else
      return false;
  }
}
