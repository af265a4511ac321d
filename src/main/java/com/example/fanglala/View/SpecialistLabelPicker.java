/*
 * Shows a centered dialog whose picker wheel is filled with agent labels requested from the
 * server; no token is sent with the request. The response fills labelNames and labelIds in
 * parallel, and confirm reports the chosen entry as "name,id". Clear calls onClear, cancel only
 * closes the dialog, and each of the three buttons dismisses it.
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
import android.view.WindowManager;
import android.widget.Button;

import com.example.fanglala.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistLabelPicker extends Dialog {

    private AgentLocationEasyPickerView labelPickerView;
    private Button clearButton;
    private Button cancelButton;
    private Button confirmButton;
    private Context context;
    private SpecialistLabelPickeristener listener;
    /**
     * labelNames and labelIds stay null until the server list arrives, and then stay
     * index-aligned.
     */
    private ArrayList<String> labelNames;
    private ArrayList<String> labelIds;

    /**
     * Only code 1 is acted on. Code 0 messages from a failed request are received but show
     * nothing.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                try {
                    labelNames = new ArrayList<>();
                    labelIds = new ArrayList<>();
                    JSONArray jsonArray;
                    // The response is read from its string form. Every element needs labelName and
                    // id, or the JSONException leaves the picker unfilled.
                    jsonArray = (JSONArray) new JSONObject(msg.obj.toString()).get("data");
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                        labelNames.add(jsonObject.get("labelName").toString());
                        labelIds.add(jsonObject.get("id").toString());
                    }
                    labelPickerView.setDataList(labelNames);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public SpecialistLabelPicker(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specialist_label_picker_layout);
        setCanceledOnTouchOutside(false);
        initViews();
        // initViews must come first, because the response handler writes into labelPickerView.
        loadLabels();
        bindListeners();

        Window dialogWindow = this.getWindow();
        WindowManager m = ((Activity) context).getWindowManager();

        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.CENTER);
    }

    private void initViews(){
        labelPickerView = findViewById(R.id.agentLabelPickerView);
        confirmButton = findViewById(R.id.confirmAgentLabel);
        cancelButton = findViewById(R.id.cancelLabel);
        clearButton = findViewById(R.id.clearAgentLabel);
    }

    private void loadLabels(){
        requestLabels();
    }

    private void requestLabels(){
        // With a delay of 0, the request starts on this looper right after onCreate returns, and
        // its reply arrives through messageHandler.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Connecting times out after 3 seconds and then reaches onFailure.
                        OkHttpClient mOkHttpClient = new okhttp3.OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();
                        FormBody formBody = new FormBody.Builder()
                                .add("action","doGetAgentLabel")
                                .build();
                        Request request = new Request.Builder()
                                .post(formBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        Call call = mOkHttpClient.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // A non-success status or a result other than OK or NK sends no
                                // message, so the picker stays empty.
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject(response.body().string());
                                        if (jsonObject.getString("result").equals("OK")){
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = jsonObject;
                                            messageHandler.sendMessage(message);
                                        }else if (jsonObject.getString("result").equals("NK")){
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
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
                },
                0);
    }

    private void bindListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If getCurIndex throws, the index falls back to 0, which is the first label.
                int index = 0;
                try {
                    index = labelPickerView.getCurIndex();
                }catch (Exception e){

                }
                // Pressing confirm before the list loads, or when it is empty, reports nothing but
                // still closes the dialog. Otherwise, a label named A with id 3 is reported as
                // "A,3".
                if (listener!=null && labelNames!=null){
                    if (labelNames.size() != 0)
                        listener.onSelected(labelNames.get(index)+","+labelIds.get(index));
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
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClear is called even if the labels never loaded.
                if (listener!=null)
                    listener.onClear();
                dismiss();
            }
        });
    }

    public void setListener(SpecialistLabelPickeristener listener){
        this.listener = listener;
    }

    public interface SpecialistLabelPickeristener{
        void onSelected(String text);

        void onClear();
    }
}
