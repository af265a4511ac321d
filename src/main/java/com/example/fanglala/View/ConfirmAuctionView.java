/*
 * Asks the user to confirm a cooperation and, on confirm, sends doConfirmCoo with the stored token
 * and the cooperation id. The tap shows a progress indicator and enqueues the request, and the
 * OkHttp callback posts a Message to the handler, which first hides the indicator and then acts on
 * what. A what of 1 shows the server's "data" text, dismisses the dialog and notifies the
 * listener. A what of 0 shows an error toast and leaves the dialog open for another try. Cancel
 * dismisses without any request.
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
import android.widget.Toast;

import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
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

public class ConfirmAuctionView extends Dialog {

    private Context context;
    /**
     * Sent unchanged as the cooperationId form field.
     */
    private String cooperationId;


    /**
     * listener
     */
    private MyListener listener;

    /**
     * loading
     */
    private boolean loading;
    /**
     * widgets
     */
    private Button cancelButton,confirmButton;

    /**
     * Nothing is sent here; the request starts only from the confirm button.
     */
    public ConfirmAuctionView(Context context, String cooperationId,MyListener listener){
        super(context);
        this.context = context;
        this.cooperationId = cooperationId;
        this.listener = listener;
    }

    /**
     * Sets the loading flag and shows the shared progress indicator; hideLoading reverses both.
     */
    private void showLoading(){
        loading=true;
        ProgressModule.showProgress(context, "努力加载中！您稍候", false);
    }

    private void hideLoading(){
        loading=false;
        ProgressModule.dismissProgress();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_auction);
        setCanceledOnTouchOutside(false);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        cancelButton = findViewById(R.id.dialog_confirm_auction_cancel);
        confirmButton = findViewById(R.id.dialog_confirm_auction_confirm);

        Window dialogWindow = getWindow();
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Centres the dialog; the cast requires it to be built with an Activity context.
        dialogWindow.setGravity(Gravity.CENTER);
    }

    private void bindListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is shown before the request is posted and stays up until the handler
                // calls hideLoading.
                showLoading();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        (SharedPreferencesUtils.getParam(context, "token", "")).toString();

                        // The token is read at tap time, so a token stored after the dialog opened
                        // is the one sent.
                        FormBody formBody = new FormBody
                                .Builder()
                                .add("action","doConfirmCoo")
                                .add("token",(SharedPreferencesUtils.getParam(context,"token", "")).toString())
                                .add("cooperationId",cooperationId)
                                .build();

                        Request request = new Request.Builder()
                                .post(formBody)
                                .url(ConstUtils.apiUrl)
                                .build();
                        final Call call=okHttpClient.newCall(request);
                        // When the status is not success, the JSON is bad, or "result" is neither
                        // "OK" nor "NK", an empty message is sent, so handler still runs
                        // hideLoading and the progress indicator closes.
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // This path dismisses the progress itself and also sends a what of
                                // 0, whose handling hides it again through hideLoading.
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                ProgressModule.dismissProgress();
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if(response.isSuccessful()){
                                    try {
                                        String tempResponse = response.body().string();
                                        JSONObject root = new JSONObject(tempResponse);
                                        System.out.println(root);
                                        if(root.getString("result").equals("OK")){
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            // Only the "data" string goes forward, as the toast
                                            // text shown on success.
                                            message.obj = root.getString("data");
                                            handler.sendMessage(message);
                                        }
                                        else if (root.getString("result").equals("NK")){
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = root.getString("errorMsg");
                                            handler.sendMessage(message);
                                        }
                                        else {
                                            handler.sendEmptyMessage(2);
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(2);
                                    }
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        });
                    }
                }, 0);
            }
        });
    }

    private void initData(){

    }

    /**
     * Bound to the looper of the thread that creates the dialog, so the toast, dismiss and
     * listener calls run there rather than on OkHttp's callback thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            // Runs for every message, including the empty what of 2, so each path out of the
            // request ends the loading state.
            hideLoading();
            switch (message.what) {
                case 0:
                    Toast.makeText(context, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(context,message.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Dismissed before onConfirm, so the listener runs with this dialog already
                    // closed.
                    dismiss();
                    listener.onConfirm();
                    break;
                // A what of 2 lands here: loading is already hidden and the dialog stays open
                // without a toast.
                default:
                    break;
            }
        }

    };
}
