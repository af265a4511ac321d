/*
 * Shows a dialog where the user builds a table of customer name and phone rows and submits them to
 * join the cooperation given by cooperationId. The add button appends editable rows, and each row
 * carries its own delete button. Submit first runs validateInput, which refills the parallel
 * userNames and phoneNumbers lists from the rows. It then turns them into a JSON array string and
 * posts it with the stored token through OkHttp. The OkHttp callback runs off the main thread and
 * reports back through handler: code 0 shows an error toast, and code 1 shows a success toast,
 * dismisses the dialog and calls listener.onSuccess.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// 合作
public class ParticipateCooperationView extends Dialog {

    /**
     * Context passed to the constructor; it is used for toasts, the progress spinner, preferences
     * and the rows' widgets, and initViews casts it to Activity.
     */
    private Context context;
    private  Button cancelButton, submitButton, addRowButton;
    private TableLayout tableLayout;
    private  String cooperationId;
    /**
     * Parallel to phoneNumbers: index i holds the name from table row i. Both lists are cleared
     * and rebuilt on every validateInput call.
     */
    private List<String> userNames;
    private List<String> phoneNumbers;
    private clickListener listener;
    /**
     * Set by showLoading and cleared by hideLoading to track whether the spinner is shown.
     */
    private boolean loading;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the dialog, so messages
     * sent from OkHttp's background thread run their toast and dismiss work on that thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every message hides the spinner first, so both error and success replies end the
            // loading state.
            hideLoading();
            switch (msg.what){
                case 0:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    ParticipateCooperationView.this.dismiss();
                    // Requires setClickListener to have been called before a successful reply
                    // arrives, because listener is used without a check.
                    listener.onSuccess();
                    break;
            }
        }
    };

    /**
     * Only stores its arguments; views and lists are created later, in onCreate.
     */
    public ParticipateCooperationView(Context context,String cooperationId) {
        super(context);
        this.context = context;
        this.cooperationId=cooperationId;
    }

    public void setClickListener(clickListener listener) {
        this.listener = listener;
    }

    private void showLoading(){
        loading=true;
        ProgressModule.showProgress(context,"努力加载中！您稍候",true);
    }

    private void hideLoading(){
        loading=false;
        ProgressModule.dismissProgress();
    }

    private void sendError(String text){
        Message msg=Message.obtain();
        msg.what=0;
        msg.obj=text;
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.participate_cooperation_layout);

        setCanceledOnTouchOutside(false);
        // Order matters: the views must be found before bindListeners attaches handlers to the
        // buttons, and the lists must exist before the first submit.
        initViews();
        initLists();
        bindListeners();
    }

    private void initViews(){
        this.tableLayout=findViewById(R.id.tableLayout);
        cancelButton=findViewById(R.id.cancel_button);
        submitButton=findViewById(R.id.submit_button);
        addRowButton=findViewById(R.id.add_button);

        Window dialogWindow = this.getWindow();
        // Requires context to be an Activity, or the cast throws ClassCastException.
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
    }

    private void initLists(){
        userNames=new ArrayList<String>();
        phoneNumbers=new ArrayList<String>();
    }

    /**
     * Returns false if the table has no rows or any row has an empty field, and stops at the first
     * empty row. On false the lists can be partial: rows ("A","1") then ("","2") leave userNames
     * as ["A"].
     */
    private boolean validateInput(){
        userNames.clear();
        phoneNumbers.clear();

        boolean result = true;
        // With no rows the toast is shown, the loop below does not run, and false is returned.
        if (tableLayout.getChildCount() == 0) {
            result = false;
            Toast.makeText(context, "请添加客户列表报备信息", Toast.LENGTH_SHORT).show();
        }
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            // Assumes every child is a TableRow built by addRow, with the name field at index 0
            // and the phone field at index 1.
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            EditText userName = (EditText) row.getChildAt(0);
            EditText phoneNum = (EditText) row.getChildAt(1);
            if (userName.getText().toString().equals("") || phoneNum.getText().toString().equals("")) {
                result = false;
                Toast.makeText(context, "客户列表存在空值得行，请填写完整或删除该行", Toast.LENGTH_SHORT).show();
                break;
            }
            userNames.add(userName.getText().toString());
            phoneNumbers.add(phoneNum.getText().toString());
        }
        return result;
    }

    private void bindListeners(){
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParticipateCooperationView.this.dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    // Builds the JSON array by hand; JSONObject.quote wraps each value in quotes
                    // and escapes it. Rows ("Li","123") and ("Wang","456") give
                    // [{"userName":"Li","phoneNum":"123"},{"userName":"Wang","phoneNum":"456"}].
                    // Indexing by child count works because a true result means both lists hold
                    // one entry per row.
                    String buyerCustomerList = "[";
                    for (int i = 0; i < tableLayout.getChildCount(); i++) {
                        buyerCustomerList += "{\"userName\":" + JSONObject.quote(userNames.get(i).toString()) + "," +
                                "\"phoneNum\":" + JSONObject.quote(phoneNumbers.get(i).toString()) + "}";
                        // Puts a comma between elements but none after the last one, which keeps
                        // the array valid JSON.
                        if (i != userNames.size() - 1)
                            buyerCustomerList += ",";
                    }
                    buyerCustomerList += "]";

                    showLoading();
                    // buyerCustomerList is reassigned above, so the anonymous Runnable can only
                    // capture a final copy of it.
                    final String bCList=buyerCustomerList;

                    // A zero delay queues the runnable on the current Looper, so it runs after
                    // this click handler returns. The request itself is made asynchronous by
                    // enqueue.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //execute the task
                            OkHttpClient client=new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            // The form sends the action, the token (an empty string if none is
                            // stored), the cooperation id and the JSON customer list.
                            FormBody body= new FormBody.Builder()
                                    .add("action","doJoinCoo")
                                    .add("token", SharedPreferencesUtils.getParam(context,"token","").toString())
                                    .add("cooperationId",cooperationId)
                                    .add("buyerCustomerList",bCList)
                                    .build();
                            client.newCall(new Request.Builder().post(body).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg=Message.obtain();
                                    msg.what=0;
                                    msg.obj="网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException{
                                    // Non-success HTTP codes and JSON errors send an error
                                    // message, so the spinner is hidden in those cases too.
                                    if (response.isSuccessful()) {

                                        try {
                                            // The response body can be read only once, so it is
                                            // kept in result before parsing.
                                            String result = response.body().string();
                                            JSONObject jsObject=new JSONObject(result);
                                            // "OK" and "NK" are handled; any other result
                                            // value sends a generic error message.
                                            if (jsObject.getString("result").equals("OK")){
                                                Message msg=Message.obtain();
                                                msg.what=1;
                                                // On success the server's data text becomes the
                                                // toast shown by handler case 1.
                                                msg.obj=jsObject.getString("data");
                                                handler.sendMessage(msg);
                                            }else if(jsObject.getString("result").equals("NK")){
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jsObject.getString("errorMsg");
                                                handler.sendMessage(msg);
                                            }else{
                                                sendError("网络不给力，请刷新");
                                            }
                                        } catch (JSONException e) {
                                            // getString throws JSONException when a key such as
                                            // result, data or errorMsg is missing, so those cases
                                            // also land here.
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                            sendError("网络不给力，请刷新");
                                        }
                                    }else{
                                        sendError("网络不给力，请刷新");
                                    }
                                }
                            });
                        }
                    }, 0);
                }
            }
        });
    }

    private void addRow() {
        // Each row holds a name field, a phone field that opens the phone keypad, and a delete
        // button.
        TableRow row = new TableRow(context);  //添加行

        EditText userName = new EditText(context);
        userName.setHint("客户姓名");
        userName.setSingleLine();
        userName.setTextSize(12);
        userName.setMinWidth(200);
        row.addView(userName);

        EditText phoneNum = new EditText(context);
        phoneNum.setHint("客户电话");
        phoneNum.setSingleLine();
        phoneNum.setTextSize(12);
        phoneNum.setMinWidth(400);
        phoneNum.setInputType(InputType.TYPE_CLASS_PHONE);
        row.addView(phoneNum);

        Button b = new Button(context);
        b.setText("删除");
        userName.setTextSize(12);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's parent is its own TableRow. Removing the row shifts the indices of
                // later rows, which is harmless because validateInput reads the rows again on each
                // submit.
                TableRow row = (TableRow) v.getParent();
                tableLayout.removeView(row);
            }
        });
        row.addView(b);
        tableLayout.addView(row);
    }

    /**
     * Callback that runs once the server has accepted the join request.
     */
    public interface clickListener {
        void onSuccess();
    }
}
