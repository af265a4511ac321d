/*
 * Lets an agent revise the comma-separated list of villages they serve and posts the result to the
 * server. initData splits the "village" extra into villageList and keeps the "area" extra, and
 * refreshVillageViews builds one tappable chip per list entry. Tapping a chip opens an
 * AgentVillagePicker for the agent's city and area; its choice replaces that entry, or onNoVillage
 * removes it, and then every chip is rebuilt. Submit joins villageList back with commas and posts
 * it with the saved token, and the replies come back through handler on the main thread, which
 * shows a toast and closes the screen on success.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.AgentVillagePicker;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAgentVillageActivity extends AppCompatActivity {
    private RelativeLayout backButton;
    private RelativeLayout submitButton;
    /**
     * Working copy of the villages. The picker callbacks edit it and submitVillages reads it, and
     * the chips are rebuilt from it after every change rather than edited in place.
     */
    private ArrayList<String> villageList;
    private TextViewGroup villageContainer;
    /**
     * City-area-zone string from the intent, split on "-" when a chip is tapped to give the picker
     * its city and area.
     */
    private String area;

    /**
     * Bound to the main thread because it is created there along with the activity; the OkHttp
     * callbacks post what 0 (error text) or what 1 (success text) to it, so the toasts and finish
     * run on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage( Message msg) {
            SharedPreferencesUtils.getParam(EditAgentVillageActivity.this,"token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditAgentVillageActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server message clears the stored token; other errors just
                    // show their toast.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(EditAgentVillageActivity.this,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditAgentVillageActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    EditAgentVillageActivity.this.finish();
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_agent_village_layout);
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
        backButton=(RelativeLayout)findViewById(R.id.edit_village_back_page_button);
        submitButton=(RelativeLayout)findViewById(R.id.edit_village_submit_button);
        villageContainer=(TextViewGroup)findViewById(R.id.edit_village_container);
    }
    private void initData(){
        Intent intent=getIntent();
        String village=intent.getStringExtra("village");
        area=intent.getStringExtra("area");
        villageList=new ArrayList<>();
        // Example: "A,B,C" gives three chips. String.split drops trailing empty pieces, so "A,B,"
        // gives two, while an empty extra gives a list holding one empty string and so one blank
        // chip. The extra must be present, because calling split on null throws.
        String[] villages=village.split(",");
        for(int i=0;i<villages.length;i++){
            villageList.add(villages[i]);
        }
        // Chips can be built only here, after initViews has found villageContainer and the list
        // has been filled.
        EditAgentVillageActivity.this.refreshVillageViews();
    }

    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditAgentVillageActivity.this.finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVillages();
            }
        });
    }

    private void submitVillages(){
        // A zero delay queues the Runnable on the main thread after the click; the request itself
        // runs on OkHttp's threads through enqueue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token= SharedPreferencesUtils.getParam(EditAgentVillageActivity.this,"token","").toString();
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                // Rebuilds the comma list, adding a comma only once villageStr is non-empty.
                // Example: ["A","B"] gives "A,B"; ["","B"] gives "B", because the empty first
                // entry leaves villageStr empty; ["A",""] gives "A,".
                String villageStr="";
                for(int i=0;i<villageList.size();i++){
                    if(!villageStr.equals("")){
                        villageStr+=",";
                    }
                    villageStr+=villageList.get(i).toString();
                }
                // An empty villageList posts an empty agentVillages value.
                FormBody requestBody = new FormBody.Builder().add("action","doModifyAgentVillages").add("token",token).add("agentVillages",villageStr).build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                Call call=client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure or the three-second connect timeout shows a generic
                        // toast and keeps the screen open.
                        Message msg = Message.obtain();
                        msg.what=0;
                        msg.obj="网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx reply, a result other than OK or NK, or bad JSON sends nothing
                        // to the handler, so no toast appears.
                        if(response.isSuccessful()) {
                            try {
                                String responseString=response.body().string();
                                JSONObject json=new JSONObject (responseString);
                                if(json.getString("result").equals("OK")){
                                    // data becomes the success toast; a missing data key throws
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

    private void refreshVillageViews(){
        // The container is cleared first because this runs again after every picker change;
        // without that, the new chips would pile up after the old ones.
        villageContainer.setMargin(20);
        villageContainer.removeAllViews();
        for(int i=0;i<villageList.size();i++){
            // Declared final so that the click and picker listeners below can reach this chip's
            // tag and text.
            final TextView villageView= (TextView) LayoutInflater.from(EditAgentVillageActivity.this).inflate(R.layout.selected_agent_village,null);
            villageView.setText(villageList.get(i));
            // The tag stores the position, which a choice replaces, but removal below matches by
            // text, so with duplicate names the first match is removed.
            villageView.setTag(i);
            villageContainer.addView(villageView);
            // Each chip gets its own listener holding its own view, so a tap edits that chip's
            // entry only.
            villageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // areas[0] and areas[1] are city and area; without them (no city-area-zone
                    // set yet) the user is asked to set it first.
                    String[] areas=EditAgentVillageActivity.this.area.split("-");
                    if (areas.length < 2) {
                        Toast.makeText(EditAgentVillageActivity.this, "请先设置城市区域", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the city and area are passed; a third part of the area string, if
                    // present, is not used here.
                    AgentVillagePicker picker=new AgentVillagePicker(EditAgentVillageActivity.this,areas[0],areas[1]);
                    picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    picker.show();
                    // Both callbacks change villageList and then rebuild every chip, which
                    // discards this chip's view and its listener.
                    picker.setListener(new AgentVillagePicker.AgentVillagePickeristener() {
                        @Override
                        public void onSelected(String value) {
                            // Choosing a village replaces the tapped chip's village; an empty
                            // choice changes nothing.
                            if(!value.equals("")) {
                                // Example: tapping the second chip (tag 1) and choosing "D" turns
                                // ["A","B","C"] into ["A","D","C"]; a replacement never changes
                                // the list length.
                                EditAgentVillageActivity.this.villageList.set((int) villageView.getTag(), value);
                                refreshVillageViews();
                            }
                        }

                        @Override
                        public void onNoVillage() {
                            // Removing the last entry leaves an empty list with no chips, and a
                            // submit then posts an empty agentVillages.
                            EditAgentVillageActivity.this.villageList.remove(villageView.getText().toString());
                            refreshVillageViews();
                        }
                    });
                }
            });
        }
    }
}
