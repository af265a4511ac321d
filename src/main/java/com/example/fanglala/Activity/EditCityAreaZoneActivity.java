/*
 * Lets an agent change their city, area and zone, which the screen keeps as a single
 * "city-area-zone" text. initData shows the "area" extra, and the picker button opens an
 * AgentLocationPicker whose chosen value replaces that text. Submit splits the text on "-" and
 * posts the three parts with the saved token. The OkHttp callbacks report through handler on the
 * main thread, which shows the reply as a toast and closes the screen on success.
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
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.AgentLocationPicker;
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

public class EditCityAreaZoneActivity extends AppCompatActivity {
    private RelativeLayout backButton;
    private RelativeLayout submitButton;
    private RelativeLayout areaPickerButton;
    /**
     * Holds the only copy of the current selection; submitArea reads and splits it, so whatever
     * the picker writes here is what gets sent.
     */
    private TextView areaText;

    /**
     * Created on the main thread along with the activity, so messages from the OkHttp threads are
     * handled there; what 0 carries an error text and what 1 the success text.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage( Message msg) {
            SharedPreferencesUtils.getParam(EditCityAreaZoneActivity.this,"token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditCityAreaZoneActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact message clears the stored token; other errors leave both the
                    // token and the screen as they are.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditCityAreaZoneActivity.this,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditCityAreaZoneActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The screen closes only on what 1, so after an error the picked value stays
                    // on screen for another try.
                    EditCityAreaZoneActivity.this.finish();
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_city_area_zone_layout);
        // The edge-to-edge layout and clear status bar apply only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initViews must run first, because initData and setListeners use the views it finds.
        initViews();
        initData();
        setListeners();
    }

    private void initViews(){
        backButton=(RelativeLayout)findViewById(R.id.edit_city_area_zone_back_page_button);
        submitButton=(RelativeLayout)findViewById(R.id.edit_city_area_zone_submit_button);
        areaPickerButton=(RelativeLayout)findViewById(R.id.edit_city_area_zone_picker_button);
        areaText=(TextView) findViewById(R.id.edit_city_area_zone_txt);
    }
    private void initData(){
        Intent intent=getIntent();
        String area=intent.getStringExtra("area");
        // The text is shown as passed; a value with fewer than two dashes makes submit stop at the
        // check below until a new value is picked.
        areaText.setText(area);
    }
    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditCityAreaZoneActivity.this.finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitArea();
            }
        });
        areaPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is made on each tap; its listener only rewrites areaText, and
                // nothing is sent until submit is pressed.
                AgentLocationPicker picker=new AgentLocationPicker(EditCityAreaZoneActivity.this);
                picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                picker.show();
                picker.setListener(new AgentLocationPicker.AgentLocationPickerListener() {
                    @Override
                    public void onSelected(String value) {
                        // The value is stored as given; submit expects at least three parts
                        // separated by "-".
                        EditCityAreaZoneActivity.this.areaText.setText(value);
                    }
                });
            }
        });
    }

    private void submitArea(){
        // A zero delay runs the Runnable on the main thread after the click, which is why the
        // toast for a bad selection can be shown directly; only the enqueued call runs on OkHttp's
        // threads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token= SharedPreferencesUtils.getParam(EditCityAreaZoneActivity.this,"token","").toString();
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                // Splitting "c-a-z" gives three parts. With fewer (nothing picked yet) the user is
                // asked to pick first; parts beyond the third are ignored, and a name that itself
                // holds "-" shifts the fields.
                String[] areas=EditCityAreaZoneActivity.this.areaText.getText().toString().split("-");
                if (areas.length < 3) {
                    Toast.makeText(EditCityAreaZoneActivity.this, "请选择城市区域", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: "X-Y-Z" posts city X, area Y and zone Z.
                FormBody requestBody = new FormBody.Builder().add("action","doModifyCityAreaZone").add("token",token)
                        .add("city",areas[0]).add("area",areas[1]).add("zone",areas[2]).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                Call call=client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any IOException, including the three-second connect timeout, ends in a
                        // generic network toast.
                        Message msg = Message.obtain();
                        msg.what=0;
                        msg.obj="网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An unsuccessful status, a result other than OK or NK, or unparseable
                        // JSON posts nothing, so the user gets no feedback.
                        if(response.isSuccessful()) {
                            try {
                                String responseString=response.body().string();
                                JSONObject json=new JSONObject (responseString);
                                if(json.getString("result").equals("OK")){
                                    // data becomes the success toast text; a missing key throws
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
}
