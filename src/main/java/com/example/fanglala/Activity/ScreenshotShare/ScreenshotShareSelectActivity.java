/*
 * Lets the user pick one of nine share templates for a house and then opens the matching template
 * screen. onCreate binds the views, reads the house extras and posts a request for the template
 * codes the account may use. Its reply reaches the main-thread handler as message 2, which enables
 * the matching checkboxes. Taps on a row or its checkbox store a single 1-based choice in
 * selectedIndex. The confirm button fetches the user's info, and message 1 either opens the chosen
 * template with the three house extras or asks the agent to finish certification first; message 0
 * only shows a toast.
 */
package com.example.fanglala.Activity.ScreenshotShare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotShareSelectActivity extends AppCompatActivity {
    /**
     * Read once in initData and passed unchanged as extras to whichever template activity message
     * 1 starts.
     */
    private String houseId;
    private String agentCommission;
    private String houseCode;
    private RelativeLayout backLayout;
    /**
     * Parallel arrays indexed 0..8: row i and checkbox i stand for the same template, and the
     * click loops and the handler rely on that pairing.
     */
    private RelativeLayout[] itemLayouts;
    private CheckBox[] checkBoxes;
    private Button confirmButton;

    /**
     * 0 means nothing chosen yet; otherwise it holds array position + 1, so 1..9, and message 1
     * maps that number to an activity.
     */
    private int selectedIndex = 0; //当前选中的模板

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_share_select);
        // On API 21 and up the layout is drawn under a transparent status bar; older versions keep
        // the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar actionBar = getSupportActionBar();
        // The screen has its own back row (backLayout), so the support action bar is hidden.
        actionBar.hide();
        // initViews must run first: initData's reply and the listeners set up in setListeners both
        // index checkBoxes and itemLayouts, which are null until it fills them.
        initViews();
        initData();
        setListeners();
    }

    private void initViews() {
        // Both arrays hold exactly 9 entries, matching the hard-coded 9 in the click loops and the
        // nine house codes handled in message 2.
        checkBoxes = new CheckBox[9];
        itemLayouts = new RelativeLayout[9];
        backLayout = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_back);
        itemLayouts[0] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item1);
        itemLayouts[1] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item2);
        itemLayouts[2] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item3);
        itemLayouts[3] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item4);
        itemLayouts[4] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item5);
        itemLayouts[5] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item6);
        itemLayouts[6] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item7);
        itemLayouts[7] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item8);
        itemLayouts[8] = (RelativeLayout) findViewById(R.id.activity_screenshot_share_select_layout_item9);
        checkBoxes[0] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox1);
        checkBoxes[1] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox2);
        checkBoxes[2] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox3);
        checkBoxes[3] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox4);
        checkBoxes[4] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox5);
        checkBoxes[5] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox6);
        checkBoxes[6] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox7);
        checkBoxes[7] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox8);
        checkBoxes[8] = (CheckBox) findViewById(R.id.activity_screenshot_share_select_checkBox9);
        confirmButton = (Button) findViewById(R.id.activity_screenshot_share_select_button_confirm);
    }


    private void initData() {
        Intent intent = getIntent();
        // The three extras are read before the request is queued, so they are set before any later
        // confirm tap can use them.
        houseId = intent.getStringExtra("houseId").toString();
        agentCommission = intent.getStringExtra("agentCommission").toString();
        houseCode = intent.getStringExtra("houseCode").toString();
        // A zero delay queues the runnable on the main looper, so it runs after onCreate returns;
        // the network call inside is itself asynchronous through enqueue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored login token, with an empty string as the default, goes with every
                // request as a form field.
                String token = SharedPreferencesUtils.getParam(ScreenshotShareSelectActivity.this,"token","").toString();
                // A 3-second connect timeout means an unreachable server ends quickly in onFailure
                // rather than hanging.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                RequestBody requestBody = new FormBody.Builder()
                        .add("action", "doGetAPPBusinessCardAdAndHouseAdList")
                        .add("token",token)
                        .build();
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // OkHttp runs these callbacks on a background thread, so results are never applied
                // to views here; they go to the handler as messages instead.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Message code 0 makes the handler show obj as a toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-successful HTTP status sends no message, so the checkboxes keep
                        // whatever state they had.
                        if(response.isSuccessful()){


                            try {
                                JSONObject responseMap = new JSONObject(response.body().string());
                                System.out.println(responseMap);
                                // Only "OK" and "NK" are handled: "OK" forwards the data object as
                                // a JSON string under code 2, "NK" forwards the server's errorMsg
                                // under code 0, and any other result value sends nothing.
                                if(responseMap.getString("result").equals("OK")) //结果是成功
                                {
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.obj = responseMap.getString("data");
                                    handler.sendMessage(message);
                                }
                                else if(responseMap.getString("result").equals("NK")) //结果是失败
                                {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = responseMap.getString("errorMsg");
                                    handler.sendMessage(message);
                                }


                            } catch (JSONException e) {
                                // A malformed body is only logged; no message is sent, so the user
                                // sees no change.
                                System.out.println("json exception");
                                e.printStackTrace();
                            }


                        }


                    }
                });
            }
        },0);

    }

    private void setListeners() {
        // The back row simply closes this screen.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each row gets its own listener; position is copied into a final local because the
        // anonymous class cannot capture the changing loop variable i.
        for(int i = 0 ; i < 9 ; i++)
        {
            final int position = i;
            itemLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled checkbox marks a template the account may not use, so tapping its
                    // row changes nothing.
                    if(checkBoxes[position].isEnabled())
                    {
                        // Stored as position + 1 so that 0 can keep meaning "no choice"; tapping
                        // the third row (position 2) stores 3.
                        selectedIndex = position + 1;
                        // Clearing all nine boxes and then checking one keeps exactly one box
                        // checked, like a radio group.
                        for(int j = 0 ; j < 9 ; j++)
                        {
                            checkBoxes[j].setChecked(false);
                        }
                        checkBoxes[position].setChecked(true);
                    }

                }
            });
        }
        // The same logic is repeated for the checkboxes so that tapping the box itself behaves
        // like tapping its row. The box has already toggled itself before onClick runs, but the
        // reset below checks it again, so tapping a checked box leaves it checked.
        for(int i = 0 ; i < 9 ; i++)
        {
            final int position = i;
            checkBoxes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(checkBoxes[position].isEnabled())
                    {
                        selectedIndex = position + 1;
                        for(int j = 0 ; j < 9 ; j++)
                        {
                            checkBoxes[j].setChecked(false);
                        }
                        checkBoxes[position].setChecked(true);

                    }

                }
            });
        }
        // Confirm does not use a cached profile: every tap fetches the user info afresh, and the
        // decision on what to open is made in message 1.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern as initData: the runnable is queued on the main looper and the
                // request then runs asynchronously.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String token = SharedPreferencesUtils.getParam(ScreenshotShareSelectActivity.this,"token","").toString();
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        RequestBody requestBody = new FormBody.Builder()
                                .add("action","doGetUserInfo")
                                .add("token",token)
                                .build();
                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if(response.isSuccessful()){
                                    try {
                                        JSONObject responseMap = new JSONObject(response.body().string());
                                        System.out.println(responseMap);
                                        // A successful reply carries the user data as a JSON
                                        // string under code 1; "NK" and network errors fall back
                                        // to the code 0 toast.
                                        if(responseMap.getString("result").equals("OK")) //结果是成功
                                        {
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = responseMap.getString("data");
                                            handler.sendMessage(message);
                                        }
                                        else if(responseMap.getString("result").equals("NK")) //结果是失败
                                        {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = responseMap.getString("errorMsg");
                                            handler.sendMessage(message);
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
        });
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and every
     * branch below may touch views. It is the only way the OkHttp callbacks reach the UI.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // Code 0 carries a plain text message from a network failure or from the
                    // server's errorMsg.
                    Toast.makeText(ScreenshotShareSelectActivity.this ,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the text equals the server's invalid-or-expired-token message, the
                    // stored token is cleared to an empty string, and later requests send that
                    // empty token.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(ScreenshotShareSelectActivity.this,"token","");
                    }
                    break;
                case 1:
                    // If the screen is finishing, or already destroyed (a check only available
                    // from API 17), no activity is started and no dialog is shown.
                    if (ScreenshotShareSelectActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareSelectActivity.this.isDestroyed())) break;
                    try {
                        // final so the dialog's button listener below can read the status again
                        // after this method returns.
                        final JSONObject responseData = new JSONObject(msg.obj.toString());
                        // agentCheckStatus values "0" and "3" block access and lead to the
                        // certification dialog; any other value lets the chosen template open.
                        if(!responseData.get("agentCheckStatus").toString().equals("0") && !responseData.get("agentCheckStatus").toString().equals("3"))
                        {
                            // The choice is only checked after the user-info round trip, so with
                            // nothing chosen the user still waits for the request before seeing
                            // this toast.
                            if(selectedIndex == 0)
                            {
                                Toast.makeText(ScreenshotShareSelectActivity.this ,"请先选择要预览的模板", Toast.LENGTH_SHORT).show();
                            }
                            else if(selectedIndex == 1)
                            {
                                // The number maps to activities out of order: 1 opens Type4, 2
                                // Type3, 3 Type2, 4 Type7, 5 Type6, 6 Type5, 7 Type1, while 8 and
                                // 9 open Type8 and Type9. Each one receives the same three house
                                // extras.
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType4Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 2)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType3Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 3)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType2Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 4)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType7Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 5)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType6Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 6)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType5Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 7)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType1Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 8)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType8Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                            else if(selectedIndex == 9)
                            {
                                Intent intent = new Intent(ScreenshotShareSelectActivity.this,ScreenshotShareNewType9Activity.class);
                                intent.putExtra("houseId",houseId);
                                intent.putExtra("agentCommission",agentCommission);
                                intent.putExtra("houseCode",houseCode);
                                startActivity(intent);
                            }
                        }
                        else
                        {
                            // Shown only for status "0" or "3"; the choice in selectedIndex is
                            // kept, so confirming again after certification opens the template
                            // directly.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScreenshotShareSelectActivity.this);
                            alertDialogBuilder.setTitle("提示");
                            alertDialogBuilder.setMessage("请您先完成经纪人认证");
                            // The negative button has an empty handler, so tapping it only closes
                            // the dialog.
                            alertDialogBuilder.setNegativeButton("再让我想想",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialogBuilder.setPositiveButton("这就去认证",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        // Status "0" opens the first-time certification screen,
                                        // and status "3" opens the update screen with tag "3". No
                                        // other value can reach this listener, because the dialog
                                        // is built only for these two.
                                        if(responseData.get("agentCheckStatus").toString().equals("0"))
                                        {
                                            Intent intent = new Intent(ScreenshotShareSelectActivity.this, AgentAuActivity.class);
                                            startActivity(intent);
                                        }
                                        else if (responseData.get("agentCheckStatus").toString().equals("3")){
                                            Intent intent = new Intent(ScreenshotShareSelectActivity.this, UpdateAgentAuActivity.class);
                                            intent.putExtra("tag", "3");
                                            startActivity(intent);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            alertDialogBuilder.show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    try {
                        // Code 2 carries the data object, whose houseCardCodeList field is an
                        // array of template codes.
                        JSONObject data = new JSONObject(msg.obj.toString());
                        // The cast assumes the field is a JSON array; an empty array enables no
                        // checkbox.
                        JSONArray cardList = (JSONArray) data.get("houseCardCodeList");
                        for(int i = 0 ; i < cardList.length();i++)
                        {

                            // Codes "house001" through "house009" enable checkbox index code - 1,
                            // so ["house002","house007"] enables checkBoxes[1] and checkBoxes[6].
                            // Unknown codes are skipped, and a repeated code only sets the same
                            // flags again.
                            if(cardList.get(i).toString().equals("house001"))
                            {
                                // setClickable and setEnabled are both set to true; enabled is the
                                // flag the click listeners test before accepting a choice.
                                checkBoxes[0].setClickable(true);
                                checkBoxes[0].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house002"))
                            {
                                checkBoxes[1].setClickable(true);
                                checkBoxes[1].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house003"))
                            {
                                checkBoxes[2].setClickable(true);
                                checkBoxes[2].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house004"))
                            {
                                checkBoxes[3].setClickable(true);
                                checkBoxes[3].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house005"))
                            {
                                checkBoxes[4].setClickable(true);
                                checkBoxes[4].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house006"))
                            {
                                checkBoxes[5].setClickable(true);
                                checkBoxes[5].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house007"))
                            {
                                checkBoxes[6].setClickable(true);
                                checkBoxes[6].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house008"))
                            {
                                checkBoxes[7].setClickable(true);
                                checkBoxes[7].setEnabled(true);
                            }
                            else if(cardList.get(i).toString().equals("house009"))
                            {
                                checkBoxes[8].setClickable(true);
                                checkBoxes[8].setEnabled(true);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged; any checkboxes enabled before it stay
                        // enabled.
                        e.printStackTrace();
                    }
                    break;


            }


        }
    };

}
