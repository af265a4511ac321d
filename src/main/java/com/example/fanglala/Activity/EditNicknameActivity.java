/*
 * Lets a user change their nickname and, once the server accepts it, stores it locally. The submit
 * button first runs validateNickname, which shows a toast and stops on a bad value; a valid value
 * is posted with the saved token through OkHttp. The callbacks hand their result to handler on the
 * main thread. On success it shows the reply, writes the field's text to the
 * "device_const_data_username" preference and closes the screen; on error it shows the text and
 * clears the token for the token-rejection message.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNicknameActivity extends AppCompatActivity {
    private RelativeLayout backButton;
    private RelativeLayout submitButton;
    private EditText nicknameEditText;

    /**
     * Built on the main thread along with the activity, so handleMessage runs there even though
     * OkHttp posts from its own threads.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage( Message msg) {
            SharedPreferencesUtils.getParam(EditNicknameActivity.this,"token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditNicknameActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The token is cleared only on an exact match with this server text; any other
                    // wording leaves it set.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditNicknameActivity.this,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditNicknameActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The name stored here is read from the field when the reply arrives, not when
                    // submit was pressed, so text typed in between is what gets saved.
                    SharedPreferencesUtils.setParam(EditNicknameActivity.this,"device_const_data_username",nicknameEditText.getText().toString());
                    EditNicknameActivity.this.finish();
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_nickname_layout);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        initData();
        setListeners();
    }

    private void initViews(){
        backButton=(RelativeLayout)findViewById(R.id.edit_nickname_back_page_button);
        submitButton=(RelativeLayout)findViewById(R.id.edit_nickname_submit_button);
        nicknameEditText=(EditText)findViewById(R.id.edit_nickname_edit);
    }
    private void initData(){
        Intent intent=getIntent();
        String nickname=intent.getStringExtra("nickname");
        // A missing extra shows an empty box, which validateNickname rejects until text is
        // entered.
        nicknameEditText.setText(nickname);

    }
    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditNicknameActivity.this.finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validation passes; validateNickname shows its own toast
                // when it fails.
                if(validateNickname()){
                    submitNickname();
                }
            }
        });
    }

    private void submitNickname(){
        // A zero delay queues the Runnable on the main thread; enqueue then runs the request on
        // OkHttp's threads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token= SharedPreferencesUtils.getParam(EditNicknameActivity.this,"token","").toString();
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                // The field is read again here, so the value sent is the one present when the
                // Runnable runs.
                FormBody requestBody = new FormBody.Builder().add("action","doChangeUserName").add("token",token)
                        .add("newUserName",nicknameEditText.getText().toString()).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                Call call=client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The three-second connect timeout or any other IOException shows a
                        // generic toast, and the screen stays open.
                        Message msg = Message.obtain();
                        msg.what=0;
                        msg.obj="网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a 2xx reply whose result is OK or NK posts a message; anything
                        // else, including bad JSON, gives no toast.
                        if(response.isSuccessful()) {
                            try {
                                String responseString=response.body().string();
                                JSONObject json=new JSONObject (responseString);
                                if(json.getString("result").equals("OK")){
                                    // data is the success toast text; a missing key throws
                                    // JSONException, which is only printed.
                                    String tokenString=json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what=1;
                                    msg.obj=tokenString;
                                    handler.sendMessage(msg);
                                }
                                else if(json.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what=0;
                                    msg.obj=json.getString("errorMsg");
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
        },0);
    }
    /**
     * Rejects empty input, more than 20 chars, or any char other than ASCII letters, digits and
     * the CJK block U+4E00 to U+9FA5. Example: "Tom99" and any 20-char name made of allowed chars
     * pass; "Tom 99" fails on the space, and a 21-char name fails on length.
     */
    private boolean validateNickname(){
        boolean correct=false;
        // || short-circuits, so the pattern is compiled only when both length checks pass.
        if(nicknameEditText.getText().toString().equals("")||nicknameEditText.getText().length()>20||!matchesPattern(nicknameEditText.getText().toString(),"^[A-Za-z0-9\u4e00-\u9fa5]+$")){
            Toast.makeText(EditNicknameActivity.this,"新昵称输入有误，请按照要求重新输入",Toast.LENGTH_SHORT).show();
        }
        else{
            correct=true;
        }
        return correct;
    }
    /**
     * matches() tests the whole input rather than a substring, and the pattern is compiled anew on
     * each call.
     */
    public boolean matchesPattern(String input, String pStr) {
        Pattern p = Pattern.compile(pStr);
        Matcher m = p.matcher(input);
        return m.matches();
    }
}
