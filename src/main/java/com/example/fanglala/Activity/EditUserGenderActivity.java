/*
 * Lets the user set their gender as one of two codes, "1" for the male box and "2" for the female
 * box, and sends it to the server. onCreate binds the views, presets the boxes and gender from the
 * intent, then wires the buttons. The two check boxes act as a pair with exactly one checked, and
 * their clicks keep gender in step with them. submitGender posts the code with the stored token
 * from an OkHttp thread, and messageHandler on the main thread shows the outcome, closing the page
 * on success.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.R;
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

public class EditUserGenderActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private RelativeLayout submitLayout;

    private CheckBox maleCheckBox;
    private CheckBox femaleCheckBox;

    /**
     * Code sent as newGender; it holds "1" or "2" once loadGender has run.
     */
    private String gender;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_gender);

        //如果在5.0以上
        if(Build.VERSION.SDK_INT >= 21){
            //改状态栏透明
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // initViews must come first, because loadGender and setListeners use the check boxes it
        // looks up.
        initViews();
        loadGender();
        setListeners();
    }

    private void initViews(){
        backLayout=(RelativeLayout)findViewById(R.id.gender_edit_page_back_layout);
        submitLayout=(RelativeLayout)findViewById(R.id.gender_edit_page_submit_layout);
        maleCheckBox=(CheckBox)findViewById(R.id.male_checkbox);
        femaleCheckBox=(CheckBox)findViewById(R.id.female_checkbox);
    }
    private void loadGender() {
        // A missing "gender" extra throws at equals. Any value other than "1" checks female, and
        // gender then holds "2", so saving without a click sends what the boxes show.
        String s = getIntent().getStringExtra("gender");
        if(s.equals("1")){
            maleCheckBox.setChecked(true);
            femaleCheckBox.setChecked(false);
        }else{
            maleCheckBox.setChecked(false);
            femaleCheckBox.setChecked(true);
        }
        gender=s.equals("1")?"1":"2";
    }
    private void setListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGender();
            }
        });
        maleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so checking it again stops a tap on the
                // checked box from clearing it, and unchecking the other keeps exactly one
                // selected.
                maleCheckBox.setChecked(true);
                femaleCheckBox.setChecked(false);
                gender="1";
            }
        });
        femaleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                femaleCheckBox.setChecked(true);
                maleCheckBox.setChecked(false);
                gender="2";
            }
        });
    }

    /**
     * The zero-delay post runs the request setup from the main thread's queue, so gender is read
     * at the moment of the tap.
     */
    private void submitGender() {
       Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token= SharedPreferencesUtils.getParam(EditUserGenderActivity.this, "token","").toString();
                //创建okHttpClient对象
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody formBody = new FormBody.Builder()
                        .add("action","doModifyGender")
                        .add("token",token)
                        .add("newGender",gender)
                        .build();
                //创建一个Request
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                //new call
                Call call = mOkHttpClient.newCall(request);
                //请求加入调度
                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Runs on an OkHttp worker thread, so the network error text goes through
                        // messageHandler instead of touching views.
                        Message msg = Message.obtain();
                        msg.what =0;
                        msg.obj ="网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A failed status, or a result other than OK or NK, sends no message,
                        // leaving the page open with no feedback.
                        if (response.isSuccessful()){
                            try {
                                String result=response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.getString("result").equals("OK")){
                                    // data is forwarded, but code 1 shows a fixed toast and does
                                    // not read it.
                                    String s=jsonObject.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what =1;
                                    msg.obj =s;
                                    messageHandler.sendMessage(msg);
                                }else if(jsonObject.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what =0;
                                    msg.obj =jsonObject.getString("errorMsg");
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

    /**
     * Built on the main thread with the activity, so its messages run there: code 0 shows the
     * server or network text, and code 1 confirms the save and closes the page.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            SharedPreferencesUtils.getParam(EditUserGenderActivity.this, "token","").toString();
            switch (msg.what){
                case 0:
                    Toast.makeText(EditUserGenderActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only the server's exact invalid-or-expired-token text clears the stored
                    // token; other errors keep it.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditUserGenderActivity.this,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditUserGenderActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
