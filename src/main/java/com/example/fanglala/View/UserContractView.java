/*
 * Dialog that loads agreement text from the server and shows it. onCreate inflates the layout,
 * sets up the window and starts the request. The OkHttp callbacks run off the UI thread, so they
 * pass results to the handler as messages. A what 0 message carries text to toast. A what 1
 * message carries the response's data object as JSON, which the handler parses to fill the text
 * view and make the window taller. The constructor's context is cast to Activity, so it must be
 * one.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserContractView extends Dialog {
    /**
     * Used for toasts and for the Activity casts.
     */
    private Context context;
    private TextView contentText;
    public UserContractView(Context context) {
        super(context);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_contract_layout);

        // initViews runs next and sets this to true, so that later call decides the behaviour.
        setCanceledOnTouchOutside(false);
        initViews();
        // Must come after initViews, because the handler writes into contentText.
        requestAgreement();
    }

    private void initViews() {
        contentText = (TextView) findViewById(R.id.agreement_content_text);

        setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        ((Activity)context).getWindowManager();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Writes back the window's own attributes unchanged; only the gravity below actually
        // changes.
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, normally
     * the UI thread, so the view updates below run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        Window window = UserContractView.this.getWindow();
                        ((Activity)context).getWindowManager();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        // The height becomes 1000 pixels only once content arrives; until then the
                        // window keeps its default size.
                        lp.height = 1000;
                        window.setAttributes(lp);

                        // msg.obj is the data object as a string, and its content field becomes
                        // the shown text. A missing key throws JSONException, which is caught
                        // below after the height has already changed.
                        JSONObject object = new JSONObject(msg.obj.toString());
                        contentText.setText(object.get("content").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void requestAgreement() {
        // A delay of 0 posts the runnable to the current thread's queue, so the request is built
        // after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetUserAgreement")
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);

                // enqueue runs the call on OkHttp's worker threads, and views must not be touched
                // there, hence the handler messages.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {

                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        // The shared progress indicator is dismissed only on this failure path.
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);

                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A non-2xx response, or a result other than OK or NK, sends no message,
                        // so neither text nor a toast appears.
                        if (response.isSuccessful()) {
                            try {
                                String responseBody = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // A missing result key makes getString throw JSONException, which
                                // the catch below handles.
                                if(jsonObject.getString("result").equals("OK")){
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.obj = jsonObject.get("data").toString();
                                    handler.sendMessage(msg);
                                } else if(jsonObject.getString("result").equals("NK")){
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = jsonObject.getString("errorMsg");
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
}
