/*
 * Lets the user change the agent's company and save it to the server. The current value arrives as
 * the "company" intent extra. A CompanySearchView dialog can replace it in companyText, and the
 * save button posts that text with action doModifyAgentCompany and the stored token. The request
 * runs on OkHttp's worker thread, so each outcome becomes a Message for the handler field, which
 * runs on the main thread. In the handler, what 0 shows an error toast and keeps the screen open,
 * while what 1 shows the server's data text and finishes the activity.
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
import com.example.fanglala.View.CompanySearchView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditAgentCompanyActivity extends AppCompatActivity {

    private RelativeLayout saveLayout;
    private RelativeLayout backLayout;
    private RelativeLayout companyLayout;
    /**
     * The only holder of the value to submit: filled from the intent, overwritten by the picker,
     * and read as-is by submitCompany.
     */
    private TextView companyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_agent_company);

        // On API 21 and up the layout extends under a transparent status bar; older versions keep
        // the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // Order matters: initData and initListeners dereference the views that initViews looks up,
        // so running them first would throw a NullPointerException.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        saveLayout = (RelativeLayout) findViewById(R.id.save_layout);
        companyLayout = (RelativeLayout) findViewById(R.id.company_layout);
        companyText = (TextView) findViewById(R.id.company_text);
    }

    private void initData() {
        Intent intent = getIntent();
        String company = intent.getStringExtra("company");
        companyText.setText(company);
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
                submitCompany();
            }
        });
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker dialog is built on every tap. The window feature is requested
                // before show() because features must be requested before a dialog's content is
                // installed.
                CompanySearchView picker = new CompanySearchView(EditAgentCompanyActivity.this);
                picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                picker.show();

                picker.setListener(new CompanySearchView.CompanyPickerListener() {
                    @Override
                    public void onCompanyPicked(String company) {
                        // Only the displayed text changes here; nothing is sent until the save
                        // button runs submitCompany.
                        companyText.setText(company);
                        System.out.println(company);
                    }
                });
            }
        });

    }

    private void submitCompany() {
        // With zero delay, a Handler created on the main thread just queues the runnable on the
        // main looper, so it still runs on the UI thread and may read companyText; enqueue is what
        // moves the network call off it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = SharedPreferencesUtils.getParam(EditAgentCompanyActivity.this, "token","").toString();
                // A connection that cannot be opened within 3 seconds ends in onFailure.
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                String str = companyText.getText().toString();
                String[] result = str.split("-");
                // The displayed company text is posted verbatim as agentCompany.
                RequestBody formBody = new FormBody.Builder()
                        .add("action", "doModifyAgentCompany")
                        .add("token",token)
                        .add("agentCompany",companyText.getText().toString())
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                // Both callbacks run on OkHttp's dispatcher thread, so they never touch views
                // themselves and only post Messages to handler.
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Transport failures, including the connect timeout, become a what 0
                        // message with a fixed network-error text.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Responses with a non-2xx status are not parsed and post no message.
                        if (response.isSuccessful()) {
                            try {
                                String responseBodyStr = response.body().string();
                                JSONObject response_json = new JSONObject(responseBodyStr);
                                // Only result values OK and NK post a message. Any other value
                                // posts nothing, and a missing result key or a malformed body
                                // throws JSONException, which is only logged.
                                if(response_json.getString("result").equals("OK")) {
                                    // On OK the data value, whatever its JSON type, is stringified
                                    // and becomes the toast shown before the activity finishes.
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
     * As a field initializer it exists before onCreate, so it is ready before any callback can
     * post to it; the no-argument Handler binds to the looper of the thread constructing the
     * activity, which is the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = SharedPreferencesUtils.getParam(EditAgentCompanyActivity.this, "token","").toString();
            // Both cases call toString on msg.obj, so every sender sets obj.
            switch (msg.what) {
                case 0:
                    Toast.makeText(EditAgentCompanyActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // clear the stored token when the server rejects it
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(EditAgentCompanyActivity.this, "token","");
                    }
                    break;
                case 1:
                    Toast.makeText(EditAgentCompanyActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }

        }
    };
}
