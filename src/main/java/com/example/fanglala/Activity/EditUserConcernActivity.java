/*
 * Lets the user pick up to three focus labels from a list sent by the server, then saves the
 * choice back to it. onCreate binds the views, reads the user's current concerns from the intent's
 * comma-separated "concern" extra, requests the label list and wires the back and submit buttons.
 * Both network calls run on OkHttp worker threads and report through messageHandler on the main
 * thread: code 0 shows an error, 1 confirms the save and closes, and 2 builds the label chips.
 * labels, selectedFlags and selectedCount are shared by the chip click handlers and
 * submitConcerns, and are filled only once code 2 has been handled.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserConcernActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private RelativeLayout submitLayout;
    private TextViewGroup labelGroup;
    /**
     * Label texts in server order; index i matches selectedFlags[i] and the tag set on the i-th
     * chip.
     */
    private List<String> labels=new ArrayList<>();
    /**
     * Concerns the user already had, taken from the intent and used only to preselect chips.
     */
    private ArrayList<String> originalConcerns;
    /**
     * Null until the label list arrives, then one flag per label, all starting false.
     */
    private boolean[] selectedFlags;
    /**
     * Count of true entries in selectedFlags; the chip handlers keep it in step and refuse new
     * selections once it reaches three.
     */
    private int selectedCount=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_concern);

        //如果在5.0以上
        if(Build.VERSION.SDK_INT >= 21){
            //改状态栏透明
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // initViews must run first, because loadLabels and setListeners both use the views it
        // looks up.
        initViews();
        loadLabels();
        setListeners();
    }

    private void initViews(){
        backLayout=(RelativeLayout)findViewById(R.id.concern_edit_page_back_layout);
        submitLayout=(RelativeLayout)findViewById(R.id.concern_edit_page_submit_layout);
        labelGroup=(TextViewGroup) findViewById(R.id.concern_edit_page_text_group);
    }
    private void loadLabels(){
        String s = getIntent().getStringExtra("concern");
        originalConcerns=new ArrayList<>();
        // For example "a,b" yields a and b; a name that is not among the server labels later
        // matches nothing and is not preselected.
        String[] array = s.split(",");
        for(int i=0;i<array.length;i++){
            originalConcerns.add(array[i]);
        }
        // The Handler is tied to the main thread's looper, so with a zero delay the runnable runs
        // on the main thread once onCreate has returned, and enqueue then does the network work
        // off that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //创建okHttpClient对象
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody formBody = new FormBody.Builder()
                        .add("action","doGetUserRegisterFocusLabel")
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
                        // OkHttp callbacks run on a worker thread, so no view is touched here;
                        // every outcome is handed to messageHandler instead.
                        Message msg = Message.obtain();
                        msg.what =0;
                        msg.obj ="网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A failed status, or a result other than OK or NK, sends no message, so
                        // the page simply shows no labels.
                        if (response.isSuccessful()){
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                if(jsonObject.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what =2;
                                    // data is passed on as a string and parsed again on the main
                                    // thread under code 2.
                                    msg.obj =jsonObject.getString("data");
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
                submitConcerns();
            }
        });
    }

    /**
     * Joins the selected labels in label order with commas and posts them with the stored token;
     * the reply comes back as code 1 or 0.
     */
    private void submitConcerns(){
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token= SharedPreferencesUtils.getParam(EditUserConcernActivity.this, "token","").toString();
                //创建okHttpClient对象
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // Example: labels A, B, C with flags true, false, true give "A,C". Before the
                // label list arrives, labels is empty, so the loop never reads selectedFlags and
                // an empty string is sent.
                String concerns="";
                for(int i=0;i<labels.size();i++){
                    if(selectedFlags[i]){
                        if(!concerns.equals("")){
                            concerns+=",";
                        }
                        concerns+=labels.get(i);
                    }
                }
                FormBody formBody = new FormBody.Builder()
                        .add("action","doModifyUserFocused")
                        .add("token",token)
                        .add("newFocused",concerns)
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
                        Message msg = Message.obtain();
                        msg.what =0;
                        msg.obj ="网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()){
                            try {
                                String result=response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                if(jsonObject.getString("result").equals("OK")){
                                    // data is forwarded, but code 1 shows a fixed toast and never
                                    // reads it.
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
     * Created on the main thread together with the activity, so handleMessage runs there and may
     * update views and finish the activity.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            SharedPreferencesUtils.getParam(EditUserConcernActivity.this, "token","").toString();
            switch (msg.what){
                case 0:
                    Toast.makeText(EditUserConcernActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text for an invalid or expired token clears the
                    // stored token; other errors leave it in place.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditUserConcernActivity.this,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditUserConcernActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    try {
                        JSONObject result= new JSONObject(msg.obj.toString());
                        // The cast expects "focused" to be a JSON array inside the data object
                        // forwarded by the label request.
                        JSONArray labelArray=(JSONArray) result.get("focused");

                        selectedFlags=new boolean[labelArray.length()];

                        for(int i=0;i<labelArray.length();i++){
                            labels.add(labelArray.get(i).toString());
                            selectedFlags[i]=false;
                        }
                        // Each original concern marks the first label with equal text and adds one
                        // to selectedCount; concerns with no matching label are skipped.
                        for(int i=0;i<originalConcerns.size();i++){
                            for(int j=0;j<labels.size();j++){
                                if(labels.get(j).equals(originalConcerns.get(i))){
                                    selectedFlags[j]=true;
                                    selectedCount++;
                                    break;
                                }
                            }
                        }

                        labelGroup.setMargin(20);
                        labelGroup.removeAllViews();
                        for(int i=0;i<labels.size();i++){
                            final TextView label=(TextView)LayoutInflater.from(EditUserConcernActivity.this).inflate(R.layout.concern_list_item,null);
                            label.setText(labels.get(i));
                            // The tag carries the index, so the click handler reads which label
                            // was tapped from the view rather than from the loop variable.
                            label.setTag(i);
                            // Only selected chips are restyled here; unselected ones keep the look
                            // given by the item layout.
                            if(selectedFlags[i]){
                                label.setBackgroundResource(R.drawable.item_bg_enabled);
                                label.setTextColor(Color.parseColor("#ffffff"));
                            }
                            labelGroup.addView(label);
                            label.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int index=Integer.parseInt(v.getTag().toString());
                                    // Tapping a selected chip always deselects it. An unselected
                                    // chip is selected only while fewer than three are chosen;
                                    // with a count of 3, the tap just shows the limit toast.
                                    if(selectedFlags[index]){
                                        label.setBackgroundResource(R.drawable.item_bg_unable);
                                        label.setTextColor(Color.parseColor("#666666"));
                                        selectedFlags[index]=false;
                                        selectedCount--;
                                    }else if(!selectedFlags[index] && selectedCount<3){
                                        label.setBackgroundResource(R.drawable.item_bg_enabled);
                                        label.setTextColor(Color.parseColor("#ffffff"));
                                        selectedFlags[index]=true;
                                        selectedCount++;
                                    }else if(selectedCount>=3){
                                        Toast.makeText(EditUserConcernActivity.this, "最多只能选择三个关注标签！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
