/*
 * Shows a centered dialog for picking a village within a city and area fixed at construction,
 * searched on the server as the user types. requestVillages sends the current search text, or all
 * when the box is empty. The shared handler rebuilds villageList from the reply, putting the typed
 * text first and then the server's names. Confirm passes either the typed text or the chosen name
 * to the listener, and a separate button reports that there is no village. A request runs once on
 * creation and again on every text change.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentVillagePicker extends Dialog{
    /**
     * Cast to Activity in initViews, so it must be an Activity context.
     */
    private Context context;

    private AgentLocationEasyPickerView villagePicker;
    private Button confirmButton,cancelButton,noVillageButton;
    private EditText searchInput;
    /**
     * Rebuilt on each OK reply. When the search box has text, the first entry is that text wrapped
     * in a prefix and quotes, so the server's names start at index 1.
     */
    private ArrayList<String> villageList;
    /**
     * Fixed at construction and sent with every search.
     */
    private String city,area;

    /**
     * onSelected receives a village name or the raw typed text; onNoVillage is called by the
     * no-village button.
     */
    public interface AgentVillagePickeristener{
        void onSelected(String location);
        void onNoVillage();
    }

    private AgentVillagePickeristener listener;
    public AgentVillagePicker(Context context,String city,String area) {
        super(context);
        this.context = context;
        this.city = city;
        this.area = area;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agentvillagepicker);
        this.setCanceledOnTouchOutside(false);

        // Views must be bound before search, because requestVillages reads searchInput.
        initViews();
        search();
        bindListeners();
    }

    private void initViews(){
        villagePicker = findViewById(R.id.villagePikcer);
        confirmButton = findViewById(R.id.village_picker_confirm);
        cancelButton = findViewById(R.id.village_picker_cancel);
        noVillageButton = findViewById(R.id.nullVillage);
        searchInput = findViewById(R.id.searchInput);


        Window window = getWindow();
        ((Activity)context).getWindowManager();
        window.getAttributes();

        window.setGravity(Gravity.CENTER);
    }

    private void search() {
        requestVillages();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // No loading indicator is used here, and error replies (what 0) leave the current list
            // unchanged.
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    try {
                        villageList = new ArrayList<>();
                        // the typed text is offered as the first choice
                        if(!searchInput.getText().toString().equals(""))
                            villageList.add("填写\""+searchInput.getText().toString()+"\"");
                        // The typed text is read when the reply arrives, not when the request was
                        // sent, so a reply for an older key can be labelled with newer text.
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        JSONArray jarr = (JSONArray)jobj.get("data");
                        for(int i = 0;i < jarr.length(); i++){
                            JSONObject jего = new JSONObject(jarr.get(i).toString());
                            villageList.add(jего.get("name").toString());
                        }
                        villagePicker.setDataList(villageList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private void requestVillages() {
        // An empty box searches with the key all instead of an empty string. The key is captured
        // here, before the request is queued.
        final String searchKey = searchInput.getText().toString().equals("") ? "all" : searchInput.getText().toString();
        // A delay of 0 queues the request on the calling thread's looper, and enqueue then runs
        // the HTTP call on OkHttp's threads.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doSearchVillage")
                        .add("searchKey",searchKey)
                        .add("city",city)
                        .add("area",area)
                        .build();
                final Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        // Only an HTTP success whose result is OK or NK sends a message to the
                        // handler.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject objResult = new JSONObject(response.body().string());
                                System.out.println(objResult);
                                if (objResult.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = objResult;
                                    handler.sendMessage(msg);
                                }else if(objResult.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = objResult.getString("errorMsg");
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
        }, 0);
    }

    private void bindListeners(){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to the first entry if the picker's index can't be read.
                int villageIndex=0;
                try{
                    villageIndex = villagePicker.getCurIndex();

                }catch (Exception e){

                }
                if(listener != null && villageList != null && villageList.size() != 0){
                    // An entry containing the prefix stands for the typed text, so the plain input
                    // is reported without the prefix and quotes. Other entries are reported as
                    // shown. Example: typing X puts the decorated X entry first, and confirming it
                    // reports X.
                    if(villageList.get(villageIndex).contains("填写"))
                        listener.onSelected(searchInput.getText().toString());
                    else listener.onSelected(villageList.get(villageIndex));
                }


                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        noVillageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null-guarded like confirm, and the dialog closes either way.
                if(listener != null)
                    listener.onNoVillage();
                dismiss();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit fires its own request. Replies are applied in arrival order, so the
                // list shown comes from whichever reply arrived last.
                requestVillages();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Read only when a button is clicked, so it can be set at any time before that.
     */
    public void setListener(AgentVillagePickeristener listener){
        this.listener = listener;
    }

}
