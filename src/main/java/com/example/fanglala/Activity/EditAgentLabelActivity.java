/*
 * Edits the agent's labels as a list of strings whose first comma-separated part is shown and
 * submitted. The "label" intent extra seeds selectedLabels. refreshLabelViews rebuilds one
 * tappable TextView per entry, or a blank placeholder when the list is empty. Each tap opens a
 * SpecialistLabelPicker whose callbacks change selectedLabels and call refreshLabelViews again.
 * The save button joins the first parts with commas and posts them as agentLabelIds with action
 * doModifyAgentLabel. As in the sibling edit screens, OkHttp results are turned into Messages for
 * the main-thread handler: what 0 toasts and stays, and what 1 toasts and finishes.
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
import com.example.fanglala.View.SpecialistLabelPicker;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAgentLabelActivity extends AppCompatActivity {

    private RelativeLayout saveLayout;
    private RelativeLayout backLayout;

    /**
     * The working set of labels, shared by the views, the picker callbacks and submitLabels; each
     * entry is read through split(",")[0].
     */
    private ArrayList<String> selectedLabels;

    /**
     * Cleared and refilled by refreshLabelViews, so views stay in step with selectedLabels only if
     * every change calls that method afterwards.
     */
    private TextViewGroup labelContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_agent_label);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        // initData already builds label views, so it must run after initViews has found
        // labelContainer.
        initData();
        initListeners();
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        saveLayout = (RelativeLayout) findViewById(R.id.save_layout);
        labelContainer = (TextViewGroup) findViewById(R.id.label_container);
    }

    private void initData() {
        Intent intent = getIntent();
        String label = intent.getStringExtra("label");

        // The list starts with exactly one entry, the extra as given.
        selectedLabels = new ArrayList<String>();
        selectedLabels.add(label);

        refreshLabelViews();
    }

    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLabels();
            }
        });
    }

    private void submitLabels() {
        // Runs on the main thread (zero delay on a main-looper Handler), so it reads
        // selectedLabels on the same thread that the picker callbacks modify it on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(EditAgentLabelActivity.this, "token","").toString();
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // join the first comma-separated part of each label
                String labels = "";
                // Example: entries "3,Sales" and "7" give "3,7". An entry with no comma is used
                // whole, and an empty list sends an empty string.
                for (int i = 0; i < selectedLabels.size(); i ++) {
                    String[] arr = selectedLabels.get(i).toString().split(",");
                    if (!labels.equals(""))
                        labels += ",";
                    labels += arr[0];
                }

                // agentLabelIds carries the joined string built above, the same first parts that
                // the label views display.
                RequestBody formBody = new FormBody.Builder()
                        .add("action", "doModifyAgentLabel")
                        .add("token",token)
                        .add("agentLabelIds",labels)
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures and the 3-second connect timeout are reported as what 0
                        // with a fixed text.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a 2xx body with result OK or NK leads to a message; other statuses,
                        // other result values and JSON errors leave the screen unchanged.
                        if (response.isSuccessful()) {
                            try {
                                String responseBodyStr = response.body().string();
                                JSONObject response_json = new JSONObject(responseBodyStr);
                                if(response_json.getString("result").equals("OK")) {
                                    // The data value is stringified as the success toast; finish()
                                    // follows in the handler.
                                    String errorMsg = response_json.get("data").toString();
                                    Message msg = Message.obtain();
                                    msg.what=1;
                                    msg.obj=errorMsg;
                                    handler.sendMessage(msg);
                                } else if(response_json.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what=0;
                                    msg.obj = response_json.getString("errorMsg");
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
     * Exists from construction, so callbacks can always send to it; it handles messages on the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(EditAgentLabelActivity.this, "token","").toString();
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditAgentLabelActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // clear the stored token when the server rejects it
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(EditAgentLabelActivity.this, "token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditAgentLabelActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Rebuilds the label row from scratch on every change, so no view outlives the list entry it
     * was made from.
     */
    private void refreshLabelViews() {
        labelContainer.setMargin(20);
        labelContainer.removeAllViews();

        for(int i = 0; i < selectedLabels.size(); i++){
            // Text and tag are both the first comma-separated part, e.g. "3,Sales" shows "3".
            TextView tv = (TextView)LayoutInflater.from(EditAgentLabelActivity.this).inflate(R.layout.label_for_new_house,null);
            String[] str_arr = selectedLabels.get(i).toString().split(",");
            tv.setText(str_arr[0]);
            tv.setTag(str_arr[0]);
            labelContainer.addView(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpecialistLabelPicker picker = new SpecialistLabelPicker(EditAgentLabelActivity.this);
                    picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    picker.show();

                    picker.setListener(new SpecialistLabelPicker.SpecialistLabelPickeristener() {
                        @Override
                        public void onSelected(String label) {
                            if (!label.equals("")) {
                                // Replacement only ever looks at index 0: if the first entry
                                // contains the tapped view's text, it is removed before the new
                                // label is appended. Otherwise the new label is simply added
                                // alongside the existing ones.
                                if (selectedLabels.size() > 0 && selectedLabels.get(0).toString().contains(tv.getText().toString())) {
                                    selectedLabels.remove(0);
                                }
                                // Appending, then rebuilding, moves the replaced label to the end
                                // of the row.
                                selectedLabels.add(label);
                                refreshLabelViews();
                            }
                        }

                        @Override
                        public void onClear() {
                            // Clearing uses the same index 0 check; if it fails, the list is left
                            // as is but the row is still redrawn.
                            if (selectedLabels.size() > 0 && selectedLabels.get(0).toString().contains(tv.getText().toString())) {
                                selectedLabels.remove(0);
                            }
                            refreshLabelViews();
                        }
                    });
                }
            });
        }
        // empty placeholder label for picking the first one
        if (selectedLabels.size() < 1) {
            TextView tv = (TextView)LayoutInflater.from(EditAgentLabelActivity.this).inflate(R.layout.label_for_new_house,null);

            labelContainer.addView(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpecialistLabelPicker picker = new SpecialistLabelPicker(EditAgentLabelActivity.this);
                    picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    picker.show();

                    picker.setListener(new SpecialistLabelPicker.SpecialistLabelPickeristener() {
                        @Override
                        public void onSelected(String label) {
                            // An empty selection is ignored; a non-empty one becomes the list's
                            // only entry and the rebuild replaces this placeholder.
                            if (!label.equals("")) {
                                selectedLabels.add(label);
                                System.out.println("label="+selectedLabels);
                                refreshLabelViews();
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
}
