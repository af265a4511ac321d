/*
 * Lets a user bind a phone number and password to an existing account, fill in a buyer profile or
 * an agent profile, and post it all as the "doBindPhoneForWxLogin" action. onCreate looks up the
 * views, starts a fetch of the interest and focus options, and installs the listeners. Each
 * network callback runs off the main thread and passes its result to one of two Handlers:
 * messageHandler for options, errors and success, and countdownHandler for the verification-code
 * button. The selections live in fields shared by the tag builders and the submit check: boolean
 * arrays parallel to the option lists, and lists of picked villages and agent labels.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.View.AgentLocationPicker;
import com.example.fanglala.View.AgentVillagePicker;
import com.example.fanglala.View.CompanySearchView;
import com.example.fanglala.View.SpecialistLabelPicker;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching Intent to carry "userName" and "userId" extras, which are sent unchanged
 * with the bind request.
 */
public class BindPhoneActivity extends AppCompatActivity {
    /**
     * Shown only while wechatCheckBox is checked and cleared whenever it is hidden, so the
     * submitted wechatNum is empty unless the box is ticked.
     */
    private EditText wechatEdit;
    private CheckBox wechatCheckBox;
    /**
     * Role sections: buyerCheckBox shows buyerLayout and hides the three agent layouts, and
     * agentCheckBox does the reverse.
     */
    private LinearLayout agentOnlyLayout;
    private LinearLayout buyerLayout;
    private LinearLayout agentLayout;
    private LinearLayout agentTypeLayout;
    private EditText storeEdit;
    private EditText addressEdit;
    private TextViewGroup villageGroup;
    private TextViewGroup labelGroup;
    /**
     * Village names chosen through AgentVillagePicker, joined with commas on submit; the add tag
     * is drawn only while there are fewer than two.
     */
    private ArrayList<String> selectedVillages;
    /**
     * Raw strings returned by SpecialistLabelPicker; only the text before the first comma of each
     * entry is shown and submitted.
     */
    private ArrayList<String> selectedLabels;
    /**
     * Holds the picked company, sent as agentCompany for agents and blanked for buyers.
     */
    private TextView companyText;
    /**
     * Holds the dash-separated area string; its parts feed city, area and zone on submit and the
     * first two arguments of the village picker.
     */
    private TextView areaText;
    private RelativeLayout areaLayout;
    private RelativeLayout companyLayout;
    private CheckBox buyerCheckBox;
    private CheckBox agentCheckBox;
    /**
     * Sent as fromRegisterInvitationCode exactly as typed; no check requires it.
     */
    private EditText inviteCodeEdit;
    /**
     * The two gender boxes act like radio buttons; male checked submits "1", anything else "2",
     * including neither checked.
     */
    private CheckBox maleCheckBox;
    private CheckBox femaleCheckBox;
    private TextViewGroup interestGroup;
    /**
     * Parallel to interestOptions: entry i is true when tag i is selected. It is null until
     * refreshTags first runs and is recreated all false on every refreshTags call.
     */
    private boolean[] selectedInterest;
    /**
     * Parallel to focusOptions in the same way as selectedInterest.
     */
    private boolean[] selectedFocus;
    private TextViewGroup focusGroup;
    private Button submitButton;

    private EditText passwordEdit;
    private EditText codeEdit;
    private EditText phoneEdit;
    private Button getCodeButton;
    private RelativeLayout backLayout;
    /**
     * Next number shown on the code button; each tick shows it and then decrements it, and it
     * returns to 60 when the countdown ends or a code request fails.
     */
    private int countdownSeconds = 60;
    /**
     * Timer task of the latest successful code request; countdownHandler cancels it once the count
     * reaches zero.
     */
    private TimerTask countdownTask;
    private String userName;

    /**
     * 1 while ticks may update the button, 0 after the countdown finishes or an error resets it; a
     * tick that arrives while this is 0 and countdownSeconds is above 0 changes nothing.
     */
    private int countingDown = 1;

    private String userId;

    /**
     * Option names from the server, filled by messageHandler's what 1 branch; each response is
     * appended to what is already there rather than replacing it.
     */
    private List<String> interestOptions = new ArrayList<>();
    private List<String> focusOptions = new ArrayList<>();

    /**
     * Live counts of selected tags, used to cap interests at one and focuses at three; refreshTags
     * zeroes both, and the submit handler recounts interests from the array.
     */
    private int selectedInterestCount = 0;
    private int selectedFocusCount = 0;


    /**
     * Created on the main thread along with the activity, so handleMessage runs there and may
     * touch views even when the message was sent from an OkHttp worker thread. what 1 carries the
     * options JSON, what 2 signals a successful bind, and any other what must carry a String to
     * toast.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1) { // 更新行政区域数
                try {
                    // msg.obj is the text of the response's "data" field; the "interested" and
                    // "focused" keys must both be present, or a JSONException skips the tag
                    // refresh.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    JSONArray interests = (JSONArray)jsonObject.get("interested");
                    for(int i = 0;i<interests.length();i++) {
                        interestOptions.add(interests.get(i).toString());
                    }

                    JSONArray focuses = (JSONArray)jsonObject.get("focused");
                    for(int i = 0;i<focuses.length();i++) {
                        focusOptions.add(focuses.get(i).toString());
                    }
                    // Rebuilds both tag groups from the filled lists and recreates the selection
                    // arrays at matching sizes.
                    refreshTags();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(msg.what==2) {
                // After a successful bind the user is sent to LoginActivity and this screen
                // finishes, so the next login uses the new phone and password.
                Toast.makeText(BindPhoneActivity.this,"绑定成功,请重新登录",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(BindPhoneActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Carries what 0 errors from the options fetch and from submission, including
                // every validation message.
                Toast.makeText(BindPhoneActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        /** 设置状态栏背景状态 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
        getSupportActionBar().hide();

        // Order matters: initData calls refreshVillages and refreshLabels, which need the views
        // found by initViews, and the listeners reference those same views.
        initViews();
        initData();
        initListeners();
    }

    /**
     * Only looks up views and attaches no data or listeners, so it has to run before the other two
     * init steps.
     */
    private void initViews() {

        backLayout = (RelativeLayout)findViewById(R.id.layout_back);

        codeEdit = (EditText)findViewById(R.id.edit_code);
        phoneEdit = (EditText)findViewById(R.id.edit_phone);
        passwordEdit = (EditText)findViewById(R.id.edit_password);
        getCodeButton = (Button)findViewById(R.id.button_getcode);
        submitButton = (Button)findViewById(R.id.button_submit);

        buyerCheckBox = (CheckBox)findViewById(R.id.checkbox_buyer);
        agentCheckBox = (CheckBox)findViewById(R.id.checkbox_agent);

        inviteCodeEdit = (EditText)findViewById(R.id.edit_invitecode);

        maleCheckBox = (CheckBox)findViewById(R.id.checkbox_male);
        femaleCheckBox = (CheckBox)findViewById(R.id.checkbox_female);

        interestGroup = (TextViewGroup)findViewById(R.id.textview_interests);
        focusGroup = (TextViewGroup)findViewById(R.id.textview_focus);

        villageGroup = (TextViewGroup)findViewById(R.id.textview_villages);
        labelGroup = (TextViewGroup)findViewById(R.id.textview_labels);

        areaLayout = (RelativeLayout)findViewById(R.id.layout_agent_location);
        areaText = (TextView)findViewById(R.id.text_agent_location);
        companyText = (TextView)findViewById(R.id.text_company);
        companyLayout = (RelativeLayout)findViewById(R.id.layout_company);
        storeEdit =(EditText)findViewById(R.id.edit_agent_store);
        addressEdit = (EditText)findViewById(R.id.edit_agent_address);

        buyerLayout = (LinearLayout)findViewById(R.id.layout_buyer);
        agentLayout = (LinearLayout)findViewById(R.id.layout_agent_second);
        agentTypeLayout = (LinearLayout)findViewById(R.id.layout_agent_type);
        agentOnlyLayout = (LinearLayout)findViewById(R.id.layout_agent_only);

        wechatCheckBox = (CheckBox)findViewById(R.id.checkbox_wechat);
        wechatEdit = (EditText)findViewById(R.id.edit_wechat);
    }

    /**
     * Reads the intent extras, starts the options request and draws the initial, empty village and
     * label groups.
     */
    private void initData() {

        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        userId = intent.getStringExtra("userId");


        // Uses a 3 s connect timeout; the request only asks for the option lists used by the buyer
        // tags.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
        RequestBody requestBody = new FormBody.Builder()
                .add("action", "doGetUserRegisterFocusLabel")
                .build();
        final Request request = new Request.Builder()
                .post(requestBody)
                .url(ConstUtils.apiUrl)
                .build();


        // Posted with zero delay, so the call is enqueued from the main looper after onCreate
        // returns; OkHttp runs the request on its own threads, and the callbacks report through
        // messageHandler.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                //execute the task
                okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A connection failure becomes a toast asking the user to refresh; nothing
                        // here retries the fetch, so the option lists stay empty.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);


                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only "OK" and "NK" are acted on; an unsuccessful HTTP status, any other
                        // result value or bad JSON leaves the options empty without a toast.
                        if (response.isSuccessful()) {
                            JSONObject resultJSON = null;
                            try {
                                resultJSON = new JSONObject(response.body().string());

                                if (resultJSON.getString("result").equals("OK")) {

                                    Message message = Message.obtain();
                                    message.what = 1;
                                    // The data field is passed on as text and parsed again on the
                                    // main thread.
                                    message.obj = resultJSON.getString("data");
                                    messageHandler.sendMessage(message);

                                } else if (resultJSON.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = resultJSON.getString("errorMsg");
                                    messageHandler.sendMessage(message);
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



        // Both lists must exist before refreshVillages and refreshLabels read their sizes; they
        // start empty, so each group shows only its add tag.
        selectedVillages = new ArrayList<String>();
        selectedLabels = new ArrayList<>();

        refreshVillages();
        refreshLabels();

    }



    private void initListeners() {
        wechatCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unticking clears the number, so a hidden field always submits empty.
                if(wechatCheckBox.isChecked()) {
                    wechatEdit.setVisibility(View.VISIBLE);
                } else {
                    wechatEdit.setVisibility(View.GONE);
                    wechatEdit.setText("");
                }
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buyerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting both states makes the pair behave like radio buttons: tapping a box that
                // is already checked leaves it checked instead of toggling it off.
                buyerCheckBox.setChecked(true);
                agentCheckBox.setChecked(false);

                buyerLayout.setVisibility(View.VISIBLE);
                agentLayout.setVisibility(View.GONE);
                agentTypeLayout.setVisibility(View.GONE);
                agentOnlyLayout.setVisibility(View.GONE);

                // Switching role discards any WeChat entry.
                wechatCheckBox.setChecked(false);
                wechatEdit.setText("");
                wechatEdit.setVisibility(View.GONE);

                for(int i = 0;selectedInterest != null && i< selectedInterest.length;i++) {
                    selectedInterest[i] = false;
                }

                for(int i = 0;selectedFocus != null && i< selectedFocus.length;i++) {
                    selectedFocus[i] = false;
                }

                // Redraws every interest and focus tag unselected, recreating both arrays and
                // zeroing the counts, so buyer mode starts with no choices.
                refreshTags();

            }
        });

        agentCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agentCheckBox.setChecked(true);
                buyerCheckBox.setChecked(false);

                buyerLayout.setVisibility(View.GONE);
                agentLayout.setVisibility(View.VISIBLE);
                agentTypeLayout.setVisibility(View.VISIBLE);
                agentOnlyLayout.setVisibility(View.VISIBLE);

                wechatEdit.setText("");
                wechatEdit.setVisibility(View.GONE);
                wechatCheckBox.setChecked(false);

                // Agent mode also rebuilds the buyer tags, which clears their picks, and redraws
                // the label tags from selectedLabels; this click does not empty that list.
                refreshTags();
                refreshLabels();

                // Company, area, address and store are blanked, while the selected villages and
                // labels are kept.
                companyText.setText("");
                areaText.setText("");
                addressEdit.setText("");
                storeEdit.setText("");

            }
        });

        maleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same radio-button pattern as the role boxes; the female handler below mirrors
                // it.
                maleCheckBox.setChecked(true);
                femaleCheckBox.setChecked(false);
            }
        });

        femaleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                femaleCheckBox.setChecked(true);
                maleCheckBox.setChecked(false);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-arms the countdown so the ticks from this request update the button.
                countingDown = 1;

                // Disabled at once so a second code request cannot start while this one is
                // pending; countdownHandler re-enables the button on an error or when the count
                // ends.
                getCodeButton.setEnabled(false);
                getCodeButton.setText("获取中...");

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                    String phoneNum = phoneEdit.getText().toString();
                    // An empty phone number skips the request, and countdownHandler's error branch
                    // restores the button and toasts the prompt.
                    if(phoneEdit.getText().toString().equals("")) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "请输入绑定的手机号码";
                        countdownHandler.sendMessage(message);

                    } else {
                        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        System.out.print(phoneEdit.getText().toString());

                        RequestBody requestBody = new FormBody.Builder()
                                .add("action","doGetRigsterCode")
                                .add("phoneNum",phoneEdit.getText().toString())
                                .build();
                        final Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        //execute the task
                        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                countdownHandler.sendMessage(message);

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    JSONObject resultJSON = null;
                                    try {
                                        resultJSON = new JSONObject(response.body().string());

                                        if(resultJSON.getString("result").equals("OK")) {
                                            // Each successful request starts a new Timer whose
                                            // task sends a what 1 tick every second after a
                                            // one-second delay. With countdownSeconds at 60 the
                                            // ticks show 60秒 down to 1秒, and the sixty-first tick
                                            // finds zero and restores the button, about 61 s after
                                            // the response.
                                            Timer timer = new Timer();
                                            countdownTask = new TimerTask() {
                                                @Override
                                                public void run() {

                                                    Message message = new Message();
                                                    message.what = 1;
                                                    countdownHandler.sendMessage(message);
                                                }
                                            };
                                            timer.schedule(countdownTask, 1000, 1000);

                                        } else if (resultJSON.getString("result").equals("NK")) {
                                            // NK shows the server's errorMsg; any other result,
                                            // bad JSON or an unsuccessful status shows the generic
                                            // network message. Every branch here goes through what
                                            // 0, which restores the button.
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = resultJSON.getString("errorMsg");
                                            countdownHandler.sendMessage(message);
                                        } else {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            countdownHandler.sendMessage(message);
                                        }

                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        countdownHandler.sendMessage(message);
                                    }

                                } else {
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
            public void onClick(View view) {

                String isHouseAgent;
                // Role and gender become the "1"/"0" and "1"/"2" codes that the request sends.
                if(agentCheckBox.isChecked()) {
                    isHouseAgent = "1";
                } else {
                    isHouseAgent ="0";
                }


                String gender;
                if(maleCheckBox.isChecked()) {
                    gender="1";
                } else {
                    gender ="2";
                }


                // Recounts the selections from the arrays and treats a null array as nothing
                // selected; the interest count overwrites the field that the tag handlers also
                // use.
                selectedInterestCount = 0;
                for(int i = 0; selectedInterest != null && i< selectedInterest.length; i++) {
                    if (selectedInterest[i])
                        selectedInterestCount++;
                }

                int focusCount = 0;
                for(int i = 0; selectedFocus != null && i< selectedFocus.length; i++) {
                    if (selectedFocus[i])
                        focusCount++;
                }

                // Counts how many character classes the password uses, from 0 to 3: letters,
                // digits and symbols. For example, abc123 scores 2 and passes, and abcdefg scores
                // 1 and fails.
                int pwdStrength  = 0;
                if(!passwordEdit.getText().toString().equals("")) {
                    if(containsLetter(passwordEdit.getText().toString())) {
                        pwdStrength++;
                    }

                    if(containsDigit(passwordEdit.getText().toString())) {
                        pwdStrength++;
                    }

                    if(containsSymbol(passwordEdit.getText().toString())) {
                        pwdStrength++;
                    }
                }

                // Checks run in this order: password length, password strength, phone, code, then
                // the agent-only store, address, area, label and village, then the buyer-only
                // interest and focus, then WeChat. Only the first failure is toasted, through what
                // 0. Length counts chars, so 6 to 16 inclusive passes.
                if(passwordEdit.getText().toString().equals("") || passwordEdit.getText().length()<6||passwordEdit.getText().length()>16) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符";
                    messageHandler.sendMessage(message);
                } else if(pwdStrength<2) {
                    // Uses the same message as the length check; abcdefg, with letters only,
                    // reaches this branch with a strength of 1.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "密码需要由6-16位数字,字母或符号组成且至少含有2种及以上的字符";
                    messageHandler.sendMessage(message);

                } else if(phoneEdit.getText().toString().equals("")) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请输入绑定的手机号码";
                    messageHandler.sendMessage(message);
                } else if(codeEdit.getText().toString().equals("") || codeEdit.getText().length()!=4) {
                    // The code must be exactly four characters, so 12345 or an empty field is
                    // rejected.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "验证码输入有误，请重新输入";
                    messageHandler.sendMessage(message);


                }else if(isHouseAgent.equals("1") && storeEdit.getText().toString().equals("")) {
                    // The agent branches read the UI fields and the two lists; areaText must be
                    // non-empty here because submission splits it into location parts.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请输入您的门店";
                    messageHandler.sendMessage(message);
                } else if(isHouseAgent.equals("1") && addressEdit.getText().toString().equals("")) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请输入您的详细地址";
                    messageHandler.sendMessage(message);
                } else if(isHouseAgent.equals("1") && areaText.getText().toString().equals("")) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请选择您的地区";
                    messageHandler.sendMessage(message);
                } else if(isHouseAgent.equals("1") && selectedLabels.size()==0) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请选择中介标签";
                    messageHandler.sendMessage(message);
                } else if(isHouseAgent.equals("1") && selectedVillages.size()==0) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请选择主营小区";
                    messageHandler.sendMessage(message);
                } else if(!isHouseAgent.equals("1") && selectedInterestCount==0) {
                    // A buyer needs at least one interest (the tag UI caps it at one) and at least
                    // one focus (capped at three).
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请至少选择一个您感兴趣的行政区域";
                    messageHandler.sendMessage(message);
                } else if(!isHouseAgent.equals("1") && focusCount==0) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请至少选择一个您感兴趣的房屋类型";
                    messageHandler.sendMessage(message);
                } else if(wechatCheckBox.isChecked() && wechatEdit.getText().toString().equals("")) {
                    // A ticked WeChat box with an empty number blocks submission for both roles.
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "请输入您的微信号码";
                    messageHandler.sendMessage(message);
                } else {

                    // Copied into final locals so that the posted Runnable can read them.
                    final String agentFlag = isHouseAgent;
                    final String genderFlag = gender;

                    // Runs on the main looper, so the views below may be read and cleared; the
                    // network call itself is enqueued.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            // Joins the names of the selected options with commas, in option
                            // order; for options [A, B, C] with only B and C selected this yields
                            // B,C.
                            String interests = "";
                            for(int i = 0;i< selectedInterest.length;i++) {
                                if(selectedInterest[i]) {
                                    if(!interests.equals("")) {
                                        interests+=",";
                                    }
                                    interests+= interestOptions.get(i);
                                }
                            }

                            String focuses = "";
                            for(int i = 0;i< selectedFocus.length;i++) {
                                if(selectedFocus[i]) {
                                    if(!focuses.equals("")) {
                                        focuses+=",";
                                    }
                                    focuses+= focusOptions.get(i);
                                }
                            }

                            System.out.println("in="+interests+",co="+focuses);

                            String agentLabels="";
                            String villagesName="";

                            // An agent area text such as X-Y-Z splits into city X, area Y and zone
                            // Z; parts 0 to 2 are all sent, so the text needs at least three
                            // dash-separated parts.
                            String[] location = new String[3];
                            if(agentFlag.equals("1")) {
                                location = areaText.getText().toString().split("-");
                                // Only the part before the first comma of each label entry is
                                // sent, and the parts are joined with commas as agentLabelIds.
                                String labels ="";
                                for(int i = 0; i< selectedLabels.size(); i++) {
                                    String[] label = selectedLabels.get(i).toString().split(",");
                                    if(!labels.equals("")) {
                                        labels+=",";
                                    }
                                    labels+=label[0];
                                }
                                agentLabels = labels;

                                for(int i = 0; i< selectedVillages.size(); i++) {
                                    if(!villagesName.equals(""))
                                        villagesName+= ",";
                                    villagesName+= selectedVillages.get(i).toString();
                                }
                            } else {
                                // A buyer sends empty location parts, and the company, store and
                                // address fields are blanked so that leftover agent text is not
                                // sent.
                                location[0] ="";
                                location[1]="";
                                location[2]="";

                                companyText.setText("");
                                storeEdit.setText("");
                                addressEdit.setText("");
                            }

                            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            // device is always "1"; the invitation code and WeChat number go as
                            // typed and may be empty.
                            RequestBody requestBody = new FormBody.Builder()

                                    .add("action","doBindPhoneForWxLogin")
                                    .add("code",codeEdit.getText().toString())
                                    .add("userName", userName)
                                    .add("password",passwordEdit.getText().toString())
                                    .add("phoneNum",phoneEdit.getText().toString())
                                    .add("device","1")
                                    .add("isHouseAgent",agentFlag)
                                    .add("gender",genderFlag)
                                    .add("userInterested",interests)
                                    .add("userFocused", focuses)
                                    .add("city",location[0])
                                    .add("area",location[1])
                                    .add("zone",location[2])
                                    .add("agentCompany", companyText.getText().toString())
                                    .add("agentStore", storeEdit.getText().toString())
                                    .add("address", addressEdit.getText().toString())
                                    .add("agentLabelIds",agentLabels)
                                    .add("agentVillages",villagesName)
                                    .add("fromRegisterInvitationCode",inviteCodeEdit.getText().toString())
                                    .add("wechatNum",wechatEdit.getText().toString())
                                    .add("userId",userId)
                                    .build();
                            final Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //execute the task
                            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Only OK and NK are handled; an unsuccessful status, any
                                    // other result or bad JSON is only logged and shows no toast.
                                    if (response.isSuccessful()) {
                                        JSONObject resultJSON = null;
                                        try {
                                            String getData = response.body().string();

                                            resultJSON = new JSONObject(getData);
                                            //print the json data
                                            System.out.println(resultJSON);

                                            if(resultJSON.getString("result").equals("OK")) {

                                                Message message = Message.obtain();
                                                message.what = 2;
                                                // The what 2 branch ignores this data text and goes
                                                // straight to the login screen.
                                                message.obj = resultJSON.get("data").toString();
                                                messageHandler.sendMessage(message);

                                            } else if(resultJSON.getString("result").equals("NK")) {
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = resultJSON.getString("errorMsg");
                                                messageHandler.sendMessage(message);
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
        });

        // The picked string replaces areaText, which is later split on "-" for submission and for
        // the village picker.
        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AgentLocationPicker customDialog;

                customDialog = new AgentLocationPicker(BindPhoneActivity.this);
                // The feature is requested before show so the dialog is drawn without a title bar.
                customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customDialog.show();

                //点击事件时自定义弹窗接口回调
                customDialog.setListener(new AgentLocationPicker.AgentLocationPickerListener() {

                    @Override
                    public void onSelected(String location) {

                        areaText.setText(location);
                    }
                });

            }
        });

        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanySearchView customDialog;

                // Opens the company search dialog; the chosen value is written into companyText
                // and is only read again on submit.
                customDialog = new CompanySearchView(BindPhoneActivity.this);
                customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customDialog.show();

                //点击事件时自定义弹窗接口回调
                customDialog.setListener(new CompanySearchView.CompanyPickerListener() {

                    @Override
                    public void onCompanyPicked(String value) {

                        companyText.setText(value);
                        System.out.println(value);
                    }
                });

            }
        });
    }

    /**
     * Also created on the main thread, so timer ticks and network errors update the button from
     * the main thread.
     */
    Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1) {
                // Ticks count only while countingDown is 1; each tick shows the current value and
                // then decrements it, so 60 appears first.
                if(countdownSeconds>0&&countingDown==1) {
                    getCodeButton.setText(Integer.toString(countdownSeconds--)+"秒");
                    getCodeButton.setEnabled(false);

                } else if(countdownSeconds==0) {
                    // stop this countdown's timer so a later request does not tick twice
                    if(countdownTask != null) {
                        countdownTask.cancel();
                    }
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                    countdownSeconds = 60;
                    countingDown = 0;
                }
            } else {

                // Any message that is not a tick is an error: the button is restored and the count
                // reset to 60 before the message is toasted, so the user can request a code again
                // immediately.
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);
                countdownSeconds = 60;
                countingDown = 0;

                Toast.makeText(BindPhoneActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }

            super.handleMessage(msg);
        }
    };



    /**
     * Rebuilds the village tags from selectedVillages: one tag per village, then an empty add tag
     * while fewer than two are chosen. Every tag view is recreated on each call, so each listener
     * captures its tag's current text.
     */
    private void refreshVillages() {

        villageGroup.setMargin(20);
        villageGroup.removeAllViews();
        for(int i=0;i< selectedVillages.size();i++) {
            LayoutInflater mInflater = LayoutInflater.from(BindPhoneActivity.this);
            final TextView tagView = (TextView) mInflater.inflate(R.layout.item_newtag, null);
            tagView.setText(selectedVillages.get(i));
            tagView.setTag(i);
            villageGroup.addView(tagView); // 添加至grid view

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Villages are picked within the chosen city and area (parts 0 and 1 of
                    // areaText), so an area must be chosen first.
                    if(!areaText.getText().toString().equals("")) {
                        String[] location = areaText.getText().toString().split("-");
                        AgentVillagePicker customDialog;

                        customDialog = new AgentVillagePicker(BindPhoneActivity.this, location[0], location[1]);
                        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        customDialog.show();

                        //点击事件时自定义弹窗接口回调
                        customDialog.setListener(new AgentVillagePicker.AgentVillagePickeristener() {

                            @Override
                            public void onSelected(String village) {

                                //remove old village if any
                                for(int i=0;i< selectedVillages.size();i++) {
                                    // Drops any existing copy of the picked village. For example,
                                    // with [A, B], tapping A and picking B removes B here and A
                                    // below, leaving [B].
                                    if(selectedVillages.get(i).toString().equals(village)) {
                                        selectedVillages.remove(i);
                                    }
                                }

                                //replace the tapped village with the picked one
                                if(!village.equals("")) {
                                    // The tag is this village's position when the tags were drawn.
                                    // The removal above can shift positions, so the tapped village
                                    // is removed by its text instead.
                                    selectedVillages.remove(tagView.getText().toString());
                                    // The replacement is appended, so a replaced village moves to
                                    // the end of the list.
                                    selectedVillages.add(village);
                                    refreshVillages();
                                }
                            }

                            @Override
                            public void onNoVillage() {

                                // Choosing no village removes the tapped village and its tag.
                                selectedVillages.remove(tagView.getText().toString());
                                refreshVillages();
                            }
                        });
                    } else {
                        Toast.makeText(BindPhoneActivity.this,"请先选择地区信息后再选择小区",Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        // The add tag opens the same picker but only appends a non-empty pick, and its onNoVillage
        // does nothing.
        if(selectedVillages.size()<2) {
            LayoutInflater mInflater = LayoutInflater.from(BindPhoneActivity.this);
            TextView tagView = (TextView) mInflater.inflate(R.layout.item_newtag, null);
            villageGroup.addView(tagView); // 添加至grid view

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(!areaText.getText().toString().equals("")) {
                        String[] location = areaText.getText().toString().split("-");
                        AgentVillagePicker customDialog;

                        customDialog = new AgentVillagePicker(BindPhoneActivity.this, location[0], location[1]);
                        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        customDialog.show();

                        //点击事件时自定义弹窗接口回调
                        customDialog.setListener(new AgentVillagePicker.AgentVillagePickeristener() {

                            @Override
                            public void onSelected(String village) {

                                if(!village.equals("")) {
                                    selectedVillages.add(village);
                                    refreshVillages();
                                }
                            }

                            @Override
                            public void onNoVillage() {

                            }


                        });
                    } else {

                        Toast.makeText(BindPhoneActivity.this,"请先选择地区信息后再选择小区",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    /**
     * Rebuilds the agent label tags: each entry shows the text before its first comma, and an
     * empty add tag appears only while the list is empty, so the UI holds one label.
     */
    private void refreshLabels() {

        labelGroup.setMargin(20);
        labelGroup.removeAllViews();
        for(int i = 0; i< selectedLabels.size(); i++) {
            LayoutInflater mInflater = LayoutInflater.from(BindPhoneActivity.this);

            final TextView labelView = (TextView) mInflater.inflate(R.layout.item_newtag, null);
            String[] label = selectedLabels.get(i).toString().split(",");
            labelView.setText(label[0]);
            labelView.setTag(label[0]);

            labelGroup.addView(labelView); // 添加至grid view

            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SpecialistLabelPicker customDialog;

                    customDialog = new SpecialistLabelPicker(BindPhoneActivity.this);
                    customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    customDialog.show();

                    //点击事件时自定义弹窗接口回调
                    customDialog.setListener(new SpecialistLabelPicker.SpecialistLabelPickeristener() {

                        @Override
                        public void onSelected(String label) {

                            if(!label.equals("")) {

                                // With the single entry the add tag allows, index 0 is the tapped
                                // label; it is removed only if it contains the tapped text, and
                                // then the new pick is appended, replacing it.
                                if(selectedLabels.size()>0&&selectedLabels.get(0).toString().contains(labelView.getText().toString())) {
                                    selectedLabels.remove(0);

                                }

                                selectedLabels.add(label);
                                refreshLabels();
                            }
                        }

                        @Override
                        public void onClear() {

                            // Clearing removes the label, and the redraw brings back the add tag.
                            if(selectedLabels.size()>0&&selectedLabels.get(0).toString().contains(labelView.getText().toString())) {
                                selectedLabels.remove(0);
                            }


                            refreshLabels();
                        }
                    });
                }
            });

        }
        if(selectedLabels.size()<1) {
            LayoutInflater mInflater = LayoutInflater.from(BindPhoneActivity.this);
            TextView labelView = (TextView) mInflater.inflate(R.layout.item_newtag, null);

            labelGroup.addView(labelView); // 添加至grid view

            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        SpecialistLabelPicker customDialog;

                        customDialog = new SpecialistLabelPicker(BindPhoneActivity.this);
                        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        customDialog.show();

                        //点击事件时自定义弹窗接口回调
                        customDialog.setListener(new SpecialistLabelPicker.SpecialistLabelPickeristener() {

                            @Override
                            public void onSelected(String label) {

                                if(!label.equals("")) {
                                    // A non-empty pick is stored whole; only its first
                                    // comma-separated field is shown and sent.
                                    selectedLabels.add(label);
                                    System.out.println("label="+String.valueOf(selectedLabels));
                                    refreshLabels();
                                }
                            }

                            @Override
                            public void onClear() {


                            }
                        });

                }
            });
        }
    }

    //刷新区域等信息
    private void refreshTags() {

        // New arrays sized to the option lists drop every earlier pick, and the views below are
        // rebuilt to match, so after each call the arrays, views and counts agree.
        selectedInterest = new boolean[interestOptions.size()];
        selectedFocus = new boolean[focusOptions.size()];

        interestGroup.setMargin(20);
        interestGroup.removeAllViews();

        selectedInterestCount = 0;

        for(int i=0;i< interestOptions.size();i++) {
            LayoutInflater mInflater = LayoutInflater.from(BindPhoneActivity.this);
            final TextView optionView = (TextView) mInflater.inflate(R.layout.item_onetag, null);
            optionView.setText(interestOptions.get(i));
            // The view's tag holds its index into interestOptions and selectedInterest, and the
            // click handler parses it back.
            optionView.setTag(i);
            interestGroup.addView(optionView); // 添加至grid view

            selectedInterest[i] = false;

            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int num = Integer.parseInt(view.getTag().toString());

                    // Tapping a selected tag deselects it. An unselected tag is selected only
                    // while no interest is selected, so at most one can be on; otherwise a toast
                    // explains the limit.
                    if(selectedInterest[num]) {
                        optionView.setBackgroundResource(R.drawable.tag_unselected);
                        optionView.setTextColor(Color.parseColor("#666666"));
                        selectedInterest[num] = false;
                        selectedInterestCount--;
                    } else if(!selectedInterest[num]&&selectedInterestCount<1) {

                        optionView.setBackgroundResource(R.drawable.tag_selected);
                        optionView.setTextColor(Color.parseColor("#ffffff"));
                        selectedInterest[num] = true;
                        selectedInterestCount++;
                    } else if(selectedInterestCount>=1) {
                        Toast.makeText(BindPhoneActivity.this,"最多只能选择一个兴趣区域标签！",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


        focusGroup.setMargin(20);
        focusGroup.removeAllViews();

        selectedFocusCount = 0;

        for(int i=0;i< focusOptions.size();i++) {
            LayoutInflater mInflater = LayoutInflater.from(BindPhoneActivity.this);
            final TextView optionView = (TextView) mInflater.inflate(R.layout.item_onetag, null);
            optionView.setText(focusOptions.get(i));
            optionView.setTag(i);
            focusGroup.addView(optionView); // 添加至grid view

            selectedFocus[i] = false;

            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int num = Integer.parseInt(view.getTag().toString());

                    // The same toggle for focus tags, with a limit of three selected at once.
                    if(selectedFocus[num]) {
                        optionView.setBackgroundResource(R.drawable.tag_unselected);
                        optionView.setTextColor(Color.parseColor("#666666"));
                        selectedFocus[num] = false;
                        selectedFocusCount--;
                    } else if(!selectedFocus[num]&&selectedFocusCount<3) {

                        optionView.setBackgroundResource(R.drawable.tag_selected);
                        optionView.setTextColor(Color.parseColor("#ffffff"));
                        selectedFocus[num] = true;
                        selectedFocusCount++;
                    } else if(selectedFocusCount>=3) {
                        Toast.makeText(BindPhoneActivity.this,"最多只能选择三个关注标签！",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    //判断字符串是否包含字母
    public boolean containsLetter(String inputString) {

        // matches needs the whole string, so the .* on both sides turns it into a contains test;
        // only ASCII letters count, so 密码123 has none.
        return Pattern.compile(".*[a-zA-Z].*").matcher(inputString).matches();

    }

    //检查字符串是否包含数字
    public boolean containsDigit(String inputString) {

        // Counts ASCII digits 0-9 only, using the same contains pattern as the letter check.
        return Pattern.compile(".*[0-9].*").matcher(inputString).matches();

    }

    //检查字符串是否包含符号
    public boolean containsSymbol(String inputString) {

        // Deletes Unicode punctuation (P), marks (M) and symbols (S) and returns true if anything
        // was removed. ab!1 shrinks from 4 to 3 chars and counts, while a space belongs to none of
        // these classes and does not.
        int preStrLen = inputString.length();

        String afterReplace = inputString.replaceAll ("\\p{P}","") ;//特殊符号
        afterReplace = afterReplace.replaceAll ("\\p{M}","") ;//标记符号
        afterReplace = afterReplace.replaceAll ("\\p{S}","") ;//符号
        if(preStrLen != afterReplace.length()) {
            return true;
        }
        return false;

    }
}
