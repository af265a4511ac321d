/*
 * Shows a centered dialog with three linked scroll pickers for city, area and zone, filled from
 * the server in a cascade. loadCities, loadAreas and loadZones each post a form request with an
 * action name. OkHttp's callback thread forwards the parsed reply to the shared handler as a
 * message whose what code picks which list to fill. Each filled list loads the next level for its
 * first entry, and a settled scroll on the city or area picker reloads the level below it. The
 * confirm button joins the current picks and passes them to the listener.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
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

public class AgentLocationPicker extends Dialog{
    /**
     * Used to show the progress indicator and cast to Activity in initViews, so it must be an
     * Activity context or the cast throws.
     */
    private Context context;

    private AgentLocationEasyPickerView cityPicker,areaPicker,zonePicker;
    private Button confirmButton,cancelButton;
    /**
     * Each list is null until its first successful reply and is then replaced by a new list on
     * every reply. The confirm handler relies on this null or empty state to decide whether to
     * report a selection.
     */
    private ArrayList<String> cityList,areaList,zoneList;

    /**
     * Receives the chosen location as city, area and zone joined by hyphens.
     */
    public interface AgentLocationPickerListener{
        void onSelected(String location);
    }

    /**
     * May stay null; confirm then only dismisses the dialog.
     */
    private AgentLocationPickerListener listener;

    public AgentLocationPicker(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agentlocationpicker);
        // Outside touches are ignored, so only the two buttons close the dialog.
        this.setCanceledOnTouchOutside(false);

        initViews();
        loadCities();
        bindListeners();
    }

    private void initViews(){
        cityPicker = findViewById(R.id.citypicker);
        areaPicker = findViewById(R.id.areapicker);
        zonePicker = findViewById(R.id.zonepicker);
        confirmButton = findViewById(R.id.location_picker_confirm);
        cancelButton = findViewById(R.id.location_picker_cancel);


        Window window = getWindow();
        ((Activity)context).getWindowManager();
        window.getAttributes();

        // Centres the dialog in the window.
        window.setGravity(Gravity.CENTER);
    }

    // what: 1 = cities loaded, 2 = areas loaded, 3 = zones loaded, 0 = error
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, including an error, hides the indicator that the matching load call
            // showed.
            hideLoading();
            switch (msg.what) {
                // The error text carried in msg.obj is not displayed; only the indicator is
                // hidden.
                case 0:
                    break;
                case 1:
                    try {
                        cityList = new ArrayList<>();
                        // msg.obj is the reply's JSONObject, re-parsed from its string form. Its
                        // data array holds one object per city, and each object's city field
                        // becomes the label.
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        JSONArray jarr = (JSONArray)jobj.get("data");
                        for(int i = 0;i < jarr.length(); i++){
                            JSONObject jего = new JSONObject(jarr.get(i).toString());
                            cityList.add(jего.get("city").toString());
                        }
                        cityPicker.setDataList(cityList);
                        // Areas are refetched for the first city, if there is one, matching the
                        // picker's starting position after new data. Without this, areaList would
                        // be stale or null until the user scrolls.
                        if (!cityList.isEmpty()) loadAreas(0);
                    } catch (JSONException e) {
                        // A malformed reply leaves cityList as the empty or partly filled list
                        // built so far, and the picker keeps its old items.
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    try {
                        // Same parsing as the city case, taking each entry's area field.
                        areaList = new ArrayList<>();
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        JSONArray jarr = (JSONArray)jobj.get("data");
                        for(int i = 0;i < jarr.length(); i++){
                            JSONObject jего = new JSONObject(jarr.get(i).toString());
                            areaList.add(jего.get("area").toString());
                        }
                        areaPicker.setDataList(areaList);
                        // Loads zones for the first area, the same way cities chain to areas.
                        if (!areaList.isEmpty()) loadZones(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 3:
                    try {
                        // Last level of the cascade: the zones are loaded and nothing further is
                        // requested.
                        zoneList = new ArrayList<>();
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        JSONArray jarr = (JSONArray)jobj.get("data");
                        for(int i = 0;i < jarr.length(); i++){
                            JSONObject jего = new JSONObject(jarr.get(i).toString());
                            zoneList.add(jего.get("zoneName").toString());
                        }
                        zonePicker.setDataList(zoneList);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requests the areas of the city at index in cityList. cityList.get(index) runs only when the
     * posted runnable runs, so if the list was replaced in between, the entry comes from the new
     * list.
     */
    private void loadAreas(final int index) {
        showLoading("努力加载中！您稍候");
        // A delay of 0 queues the request building on the calling thread's looper after the
        // current message instead of running it inline. The HTTP call itself runs on OkHttp's
        // threads through enqueue.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // Each request uses a new client with a 3-second connect timeout.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetAgentAuthAreaList")
                        .add("city",cityList.get(index))
                        .build();
                final Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is reported as what 0, so the handler only hides the
                        // indicator.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        // Only an HTTP success whose result is OK or NK produces a message. OK
                        // sends the whole reply object as msg.obj, and NK sends the server's
                        // errorMsg.
                        if (response.isSuccessful()) {
                            try {
                                JSONObject objResult = new JSONObject(response.body().string());
                                if (objResult.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 2;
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

    /**
     * Same flow as loadAreas, for the zones of the area at index in areaList, answered as what 3.
     */
    private void loadZones(final int index) {
        showLoading("努力加载中！您稍候");
        new Handler().postDelayed(new Runnable(){
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetAgentAuthZoneList")
                        .add("area",areaList.get(index))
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
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        if (response.isSuccessful()) {
                            try {
                                JSONObject objResult = new JSONObject(response.body().string());
                                if (objResult.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 3;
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

    /**
     * Starts the cascade. The request carries only the action name, and an OK reply arrives as
     * what 1.
     */
    private void loadCities() {
        showLoading("努力加载中！您稍候");
        new Handler().postDelayed(new Runnable(){
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody requestBody = new FormBody.Builder()
                        .add("action","doGetAgentAuthCityList")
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
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        if (response.isSuccessful()) {
                            try {
                                JSONObject objResult = new JSONObject(response.body().string());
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
        cityPicker.setOnScrollChangedListener(new AgentLocationEasyPickerView.OnScrollChangedListener() {
            @Override
            public void onScrollSettled(int pos) {
                // Each finished scroll fires a new request and does not cancel earlier ones.
                // Replies are applied in arrival order, so a slow earlier reply can overwrite a
                // later one. An empty picker settles at -1, which has no city to load.
                if (pos >= 0) loadAreas(pos);

            }

            // Index changes during a scroll are ignored; only the settled position loads data.
            @Override
            public void onScrollIndexChanged(int pos) {
            }
        });

        areaPicker.setOnScrollChangedListener(new AgentLocationEasyPickerView.OnScrollChangedListener() {
            @Override
            public void onScrollSettled(int pos) {
                // Settling on an area loads its zones from the current areaList, which belongs to
                // whichever city reply was applied last.
                if (pos >= 0) loadZones(pos);
            }

            @Override
            public void onScrollIndexChanged(int pos) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indices default to 0. Each read is guarded on its own, so a failing getCurIndex
                // falls back to the first entry of that list alone.
                int cityIndex=0,areaIndex=0,zoneIndex=0;
                try{
                    cityIndex = cityPicker.getCurIndex();

                }catch (Exception e){

                }
                try{
                    areaIndex = areaPicker.getCurIndex();

                }catch (Exception e){

                }
                try{
                    zoneIndex = zonePicker.getCurIndex();
                }catch (Exception e){

                }
                // Reports only when a listener is set and all three lists have entries. Example:
                // picks at 1, 0, 2 of [A, B], [C] and [D, E, F] give B-C-F.
                if(listener != null && cityList != null && cityList.size() != 0 && areaList != null && areaList.size() != 0 && zoneList != null && zoneList.size() != 0)
                    listener.onSelected(cityList.get(cityIndex)+"-"+areaList.get(areaIndex)+"-"+zoneList.get(zoneIndex));
                // The dialog closes whether or not anything was reported.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Can be set before or after the dialog is shown, because it is read only when confirm is
     * clicked.
     */
    public void setListener(AgentLocationPickerListener listener){
        this.listener = listener;
    }

    private void showLoading(String msg){
        // Each load call shows the indicator before its request, and the handler hides it on each
        // reply message.
        ProgressModule.showProgress(context,msg,true);
    }

    private void hideLoading(){
        ProgressModule.dismissProgress();
    }
}
