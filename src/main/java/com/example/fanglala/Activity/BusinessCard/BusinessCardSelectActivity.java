/*
 * Lets the user pick one of fifteen business-card templates and then opens the matching card
 * screen. On creation it binds parallel arrays of fifteen layouts and checkboxes, then asks the
 * server which template codes are available. That reply arrives on an OkHttp background thread and
 * is forwarded as a Message to messageHandler, which enables only the listed checkboxes (what 2).
 * Tapping a row or checkbox records the choice in selectedTemplate; the next button fetches the
 * user's info, whose reply (what 1) either asks for agent certification or starts the chosen
 * template's activity, while every error text goes through what 0 as a toast.
 */
package com.example.fanglala.Activity.BusinessCard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Activity.AgentAuActivity;
import com.example.fanglala.Activity.UpdateAgentAuActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCardSelectActivity extends AppCompatActivity {

    /**
     * templateLayouts and templateCheckBoxes are parallel arrays of fifteen: the same index names
     * one template row and its checkbox. Both are filled in initViews before any listener or
     * server reply reads them.
     */
    private RelativeLayout backView,templateLayouts[];
    private CheckBox templateCheckBoxes[];
    private Button nextButton;
    /**
     * Zero means nothing chosen; otherwise it holds the chosen checkbox index plus one, e.g.
     * checkbox index 9 gives 10, which case 1 maps to BusinessCard10Activity.
     */
    private int selectedTemplate = 0;

    /**
     * Created during activity construction on the main thread, so it handles messages on the main
     * looper; the OkHttp callbacks post here because they run on background threads and must not
     * touch views. Code 0 carries a toast text, 1 the user info JSON string, 2 the template code
     * list JSON string.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:{
                    Toast.makeText(BusinessCardSelectActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // One specific server error text is treated as an invalid token, so the stored
                    // token is cleared to an empty string and later requests send it empty.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(BusinessCardSelectActivity.this,"token","");
                    }
                }break;
                case 1: {
                    // The reply may arrive after the user has left; a dialog or startActivity from
                    // a finishing or destroyed activity is skipped. isDestroyed only exists from
                    // API 17, hence the version check.
                    if (BusinessCardSelectActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && BusinessCardSelectActivity.this.isDestroyed())) break;
                    try {
                        final JSONObject agentInfo = new JSONObject(msg.obj.toString());
                        // The status is read with get().toString(), so a numeric or string value
                        // both compare as text. Status 0 or 3 blocks the preview and asks for
                        // certification; a missing key throws JSONException, which is caught
                        // below, and then nothing is shown.
                        if(agentInfo.get("agentCheckStatus").toString().equals("0")||agentInfo.get("agentCheckStatus").toString().equals("3")){
                            AlertDialog.Builder builder=new AlertDialog.Builder(BusinessCardSelectActivity.this);
                            builder.setTitle("提示");
                            builder.setMessage("请您先完成经纪人认证");
                            // This button only relies on the dialog's default dismissal.
                            builder.setNegativeButton("再让我想想",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.setPositiveButton("这就去认证",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try{
                                        // Status 0 opens AgentAuActivity; status 3 opens
                                        // UpdateAgentAuActivity with the extra tag set to "3". The
                                        // status is read again from the captured agentInfo, the
                                        // same object tested above.
                                        if(agentInfo.get("agentCheckStatus").toString().equals("0")){
                                            Intent intent = new Intent(BusinessCardSelectActivity.this, AgentAuActivity.class);
                                            startActivity(intent);
                                        }else if(agentInfo.get("agentCheckStatus").toString().equals("3")){
                                            Intent intent = new Intent(BusinessCardSelectActivity.this, UpdateAgentAuActivity.class);
                                            intent.putExtra("tag","3");
                                            startActivity(intent);
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }

                                }
                            });
                            builder.show();
                        }else{
                            // The selection is checked only after the user info request succeeds,
                            // so with nothing chosen the toast appears after the network round
                            // trip. Values 2 to 5 have no branch and open nothing; case 2 never
                            // enables checkboxes 1 to 4, which would produce them.
                            if(selectedTemplate==0){
                                Toast.makeText(BusinessCardSelectActivity.this,"请先选择要预览的模板",Toast.LENGTH_SHORT).show();
                            }else if(selectedTemplate==1){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard1Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==6){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard6Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==7){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard7Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==8){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard8Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==9){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard9Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==10){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard10Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==11){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard11Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==12){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard12Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==13){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard13Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==14){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard14Activity.class);
                                startActivity(intent);
                            }else if(selectedTemplate==15){
                                Intent intent = new Intent(BusinessCardSelectActivity.this, BusinessCard15Activity.class);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed user info string is only logged; no dialog or screen opens.
                        e.printStackTrace();
                    }
                }break;
                case 2:{
                    try {
                        // All fifteen boxes are disabled first, so any template absent from the
                        // server list stays unselectable, and a parsing failure below leaves every
                        // box disabled.
                        for(int i=0;i<15;i++){
                            templateCheckBoxes[i].setEnabled(false);
                            templateCheckBoxes[i].setClickable(false);
                        }
                        // Only the templates listed by the server become selectable
                        JSONObject cardTemplateCodeList = new JSONObject(msg.obj.toString());
                        // A missing key throws JSONException, caught below, after the loop above
                        // has already disabled everything.
                        JSONArray array_cardTemplateCodeList = (JSONArray) cardTemplateCodeList.get("businesCardCodeList");
                        for(int i=0;i<array_cardTemplateCodeList.length();i++){
                            // Server codes map to checkbox indexes out of list order:
                            // personalized002 enables index 9 but personalized003 index 8, and
                            // top100 index 11 but fanglala315 index 10. Unknown codes match no
                            // branch and are ignored, and a repeated code just re-enables the same
                            // box.
                            if(array_cardTemplateCodeList.get(i).toString().equals("professional001")){
                                templateCheckBoxes[0].setClickable(true);
                                templateCheckBoxes[0].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("professional002")){
                                templateCheckBoxes[5].setClickable(true);
                                templateCheckBoxes[5].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("professional003")){
                                templateCheckBoxes[6].setClickable(true);
                                templateCheckBoxes[6].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("personalized001")){
                                templateCheckBoxes[7].setClickable(true);
                                templateCheckBoxes[7].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("personalized002")){
                                templateCheckBoxes[9].setClickable(true);
                                templateCheckBoxes[9].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("personalized003")){
                                templateCheckBoxes[8].setClickable(true);
                                templateCheckBoxes[8].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("top100")){
                                templateCheckBoxes[11].setClickable(true);
                                templateCheckBoxes[11].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("fanglala315")){
                                templateCheckBoxes[10].setClickable(true);
                                templateCheckBoxes[10].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("certification001")){
                                templateCheckBoxes[12].setClickable(true);
                                templateCheckBoxes[12].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("certification002")){
                                templateCheckBoxes[13].setClickable(true);
                                templateCheckBoxes[13].setEnabled(true);
                            }else if(array_cardTemplateCodeList.get(i).toString().equals("certification003")){
                                templateCheckBoxes[14].setClickable(true);
                                templateCheckBoxes[14].setEnabled(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card_select);
        // On API 21 and later the layout is drawn behind a transparent status bar;
        // setStatusBarColor only exists from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initViews must run first because both the server reply handler and the listeners index
        // the arrays it fills.
        initViews();
        loadCardAdList();
        initListeners();
    }

    private void initViews() {
        // Fifteen slots; the loops in the handler and in initListeners also hard-code 15, so
        // adding a template means changing each of them together with the index mappings in cases
        // 1 and 2.
        templateCheckBoxes = new CheckBox[15];
        templateLayouts = new RelativeLayout[15];
        backView = findViewById(R.id.back_view);

        // Index order does not follow the id names: index 9 is lite_professional_rl_model7 while
        // indexes 7 and 8 are the personalized rows. Cases 1 and 2 rely on these exact indexes.
        templateLayouts[0] = findViewById(R.id.professional_rl_model1);
        templateLayouts[1] = findViewById(R.id.lite_professional_rl_model1);
        templateLayouts[2] = findViewById(R.id.lite_professional_rl_model2);
        templateLayouts[3] = findViewById(R.id.lite_professional_rl_model3);
        templateLayouts[4] = findViewById(R.id.lite_professional_rl_model4);
        templateLayouts[5] = findViewById(R.id.lite_professional_rl_model5);
        templateLayouts[6] = findViewById(R.id.lite_professional_rl_model6);
        templateLayouts[7] = findViewById(R.id.lite_personalized_rl_model1);
        templateLayouts[8] = findViewById(R.id.lite_personalized_rl_model2);
        templateLayouts[9] = findViewById(R.id.lite_professional_rl_model7);
        templateLayouts[10] = findViewById(R.id.professional_rl_fm_model1);
        templateLayouts[11] = findViewById(R.id.professional_rl_top_model1);
        templateLayouts[12] = findViewById(R.id.professional_rl_cer_model1);
        templateLayouts[13] = findViewById(R.id.professional_rl_cer_model2);
        templateLayouts[14] = findViewById(R.id.professional_rl_cer_model3);

        templateCheckBoxes[0] = findViewById(R.id.professional_cb_model1);
        templateCheckBoxes[1] = findViewById(R.id.lite_professional_cb_model1);
        templateCheckBoxes[2] = findViewById(R.id.lite_professional_cb_model2);
        templateCheckBoxes[3] = findViewById(R.id.lite_professional_cb_model3);
        templateCheckBoxes[4] = findViewById(R.id.lite_professional_cb_model4);
        templateCheckBoxes[5] = findViewById(R.id.lite_professional_cb_model5);
        templateCheckBoxes[6] = findViewById(R.id.lite_professional_cb_model6);
        templateCheckBoxes[7] = findViewById(R.id.lite_personalized_cb_model1);
        templateCheckBoxes[8] = findViewById(R.id.lite_personalized_cb_model2);
        templateCheckBoxes[9] = findViewById(R.id.lite_professional_cb_model7);
        templateCheckBoxes[10] = findViewById(R.id.professional_cb_fm_model1);
        templateCheckBoxes[11] = findViewById(R.id.professional_cb_top_model1);
        templateCheckBoxes[12] = findViewById(R.id.professional_cb_cer_model1);
        templateCheckBoxes[13] = findViewById(R.id.professional_cb_cer_model2);
        templateCheckBoxes[14] = findViewById(R.id.professional_cb_cer_model3);

        nextButton = findViewById(R.id.create_card_btn);
    }

    /**
     * Asks the server for the template codes this user may use. The runnable is posted to a
     * Handler on the main thread and only enqueues the call, so the request itself runs on an
     * OkHttp thread and results come back through messageHandler.
     */
    private void loadCardAdList(){
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(BusinessCardSelectActivity.this,"token","").toString();
                // A new client with a three second connect timeout is built for each request.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                // The token comes from SharedPreferences, empty if none is stored; the action
                // field names the server operation.
                FormBody requestBody = new FormBody.Builder().add("action","doGetAPPBusinessCardAdAndHouseAdList").add("token",token).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx HTTP reply is dropped with no feedback, as is a result value
                        // other than OK or NK.
                        if(response.isSuccessful()){
                            try {
                                JSONObject result = new JSONObject(response.body().string());
                                System.out.println(result);
                                if(result.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    // data is passed on as a JSON string and parsed again by case
                                    // 2 on the main thread.
                                    msg.obj = result.getString("data");
                                    messageHandler.sendMessage(msg);
                                }else if(result.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = result.getString("errorMsg");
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
        };
        // A zero delay still queues the runnable behind the current main-thread work, so the
        // request is enqueued after onCreate returns.
        handler.postDelayed(runnable,0);
    }

    /**
     * Both the row and its checkbox run the same single-choice logic, so a tap on either selects
     * that template.
     */
    private void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        for(int i=0;i<15;i++){
            // position is copied into a final local because the anonymous listener captures it,
            // while the loop variable keeps changing.
            final int position = i;
            templateLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled boxes are ignored, so only templates enabled by case 2 can be
                    // chosen.
                    if(templateCheckBoxes[position].isEnabled()){
                        selectedTemplate = position+1;
                        // Clearing every box and then checking this one keeps exactly one box
                        // checked.
                        for(int i=0;i<15;i++){
                            templateCheckBoxes[i].setChecked(false);
                        }
                        templateCheckBoxes[position].setChecked(true);
                    }
                }
            });
        }


        for(int i=0;i<15;i++){
            final int position = i;
            templateCheckBoxes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox toggles itself before this listener runs; re-checking it here
                    // means tapping an already checked box leaves it checked rather than clearing
                    // it, and selectedTemplate stays set.
                    if(templateCheckBoxes[position].isEnabled()){
                        selectedTemplate = position+1;
                        for(int i=0;i<15;i++){
                            templateCheckBoxes[i].setChecked(false);
                        }
                        templateCheckBoxes[position].setChecked(true);
                    }
                }
            });
        }

        // Each tap sends a fresh user info request and each OK reply runs case 1 on its own, so
        // the certification check uses the server's current state rather than a cached one.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String token = SharedPreferencesUtils.getParam(BusinessCardSelectActivity.this,"token","").toString();
                        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                        // Same request shape as in loadCardAdList, but this action fetches user
                        // info, and its data goes to case 1 instead of case 2.
                        FormBody requestBody = new FormBody.Builder().add("action","doGetUserInfo").add("token",token).build();
                        Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                        okHttpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(msg);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Non-2xx replies and result values other than OK or NK give the
                                // user no feedback.
                                if(response.isSuccessful()){
                                    try {
                                        JSONObject result = new JSONObject(response.body().string());
                                        System.out.println(result);
                                        if(result.getString("result").equals("OK")){
                                            Message msg = Message.obtain();
                                            msg.what = 1;
                                            msg.obj = result.getString("data");
                                            messageHandler.sendMessage(msg);
                                        }else if(result.getString("result").equals("NK")){
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = result.getString("errorMsg");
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
                };
                // As in loadCardAdList, the zero-delay post only queues the enqueue on the main
                // thread; the network call runs on an OkHttp thread.
                handler.postDelayed(runnable,0);
            }
        });

    }
}
