/*
 * Bottom-anchored dialog where the user searches villages within a fixed province, city and area
 * and picks one from a picker wheel; the choice is reported through VillagePickerListener. Each
 * text change with non-empty input sends a POST carrying the token stored in shared preferences.
 * The callbacks forward outcomes to messageHandler, which rebuilds villageNames and refreshes the
 * picker. Its first entry wraps the typed text and the server's names follow. Pressing select
 * reads the picker index and reports either the typed text, the chosen name or an empty string,
 * then dismisses. villageNames is shared by the search, the handler and the click code.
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
import android.widget.EditText;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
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

public class VillageSearchView extends Dialog implements View.OnClickListener{
    private EditText searchInput;
    private EasyPickerView pickerView;
    /**
     * The same list object is given to the picker in bindEvents and again after each result.
     */
    private ArrayList<String> villageNames;
    private Context context;
    /**
     * Sent unchanged with every search request.
     */
    private String province,city,area;

    public VillageSearchView(Context context, String province, String city, String area) {
        super(context);
        this.context = context;
        this.province = province;
        this.city = city;
        this.area = area;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.village_search_view);

        // Stays false; unlike the agreement dialog, initViews here does not change it.
        setCanceledOnTouchOutside(false);

        initViews();
        initList();
        bindEvents();
    }

    private void initViews() {
        pickerView = (EasyPickerView) findViewById(R.id.pick_view);
        searchInput = (EditText) findViewById(R.id.id_village_search_input);
        Window window = this.getWindow();
        ((Activity)context).getWindowManager();
        // The returned attributes are unused; only the gravity changes the window.
        window.getAttributes();
        window.setGravity(Gravity.BOTTOM);

        pickerView.setRecycleMode(false);
    }

    private void initList(){
        // Created empty before bindEvents hands it to the picker, so the picker starts with
        // nothing.
        villageNames = new ArrayList<>();
    }

    private void bindEvents(){
        pickerView.setDataList(villageNames);
        findViewById(R.id.id_select_button).setOnClickListener(this);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(searchInput.getText().toString().length() > 0){
                    searchVillages(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public interface VillagePickerListener{
        void onVillagePicked(String villageName);
    }
    /**
     * Stays null until set; onClick then reports nothing.
     */
    private VillagePickerListener pickerListener;

    public void setPickerListener(VillagePickerListener l){
        pickerListener = l;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_select_button) {
            // Falls back to index 0 if getCurIndex throws.
            int index = 0;
            try {
                index = pickerView.getCurIndex();
            }catch (Exception e){

            }

            // With no listener or an empty list, the dialog just dismisses without reporting.
            if(pickerListener != null && villageNames != null && villageNames.size() != 0){
                if(searchInput.getText().toString().length() != 0) {
                    // After a result, index 0 is the entry built from the typed text and contains
                    // 填写, so picking it reports the raw input. For example, typing Oak yields
                    // 填写"Oak" first, and choosing that entry reports Oak.
                    if (villageNames.get(index).toString().contains("填写")) {
                        pickerListener.onVillagePicked(searchInput.getText().toString());
                    } else {
                        pickerListener.onVillagePicked(villageNames.get(index));
                    }
                }else {
                    // Empty input reports an empty string, even when the list has entries.
                    pickerListener.onVillagePicked("");
                }

            }

            dismiss();
        }
    }

    /**
     * Bound to the looper of the thread that creates the dialog, so the list and picker updates
     * run there.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // When this exact server message arrives, the stored token is set to empty, so
                    // later searches send an empty token.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(context,"token","");
                    }
                    break;
                case 1:
                    villageNames.clear();
                    // Uses the field's text at handling time, which may differ from the key that
                    // was actually searched.
                    villageNames.add("填写\"" + searchInput.getText().toString() + "\"");
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // data must be an array of objects, each with a name field.
                        JSONArray villages = (JSONArray) object.get("data");

                        for(int i=0;i<villages.length();i++) {
                            JSONObject tempObject = new JSONObject(villages.get(i).toString());
                            String name = tempObject.get("name").toString();
                            villageNames.add(name);
                        }

                        // Passes the list in again so the picker reloads it.
                        pickerView.setDataList(villageNames);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void searchVillages(final String name){
        // Empties the shared list immediately, before any response arrives.
        if(villageNames.size() != 0){
            villageNames.clear();
        }

        // A delay of 0 posts to the current thread. The token and the search key are read from the
        // input field when the runnable runs, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                String token = SharedPreferencesUtils.getParam(context,"token","").toString();

                FormBody formBody = new FormBody.Builder()
                        .add("action","doSearchVillage")
                        .add("token",token)
                        .add("searchKey",searchInput.getText().toString())
                        .add("province",province)
                        .add("city",city)
                        .add("area",area)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);

                // Callbacks run on OkHttp worker threads, so all UI work goes through
                // messageHandler.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {

                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-2xx response, or a result other than OK or NK, sends nothing, so
                        // the list stays as cleared.
                        if (response.isSuccessful()) {
                            try {
                                String responseBody = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if(jsonObject.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // Passes the whole body; the handler parses the data array
                                    // itself.
                                    msg.obj = responseBody;
                                    messageHandler.sendMessage(msg);
                                } else if(jsonObject.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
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
}
