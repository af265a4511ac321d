/*
 * Lets the user pick an agent company name from a picker, filtered by what is typed. initData
 * requests all companies, and each text change sends a new doGetAgentCompanyList request with the
 * typed text, or "all" when the box is empty. The handler, on the creating thread's looper,
 * rebuilds dataList from the reply, puts a "填写" entry for the typed text first when the box is not
 * empty, and hands the list to the picker. Confirm reports the picked name, or the raw typed text
 * for that entry, to the listener given through setListener, then dismisses.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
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

public class CompanySearchView extends Dialog {
    private Context context;
    /**
     * data
     */
    private ArrayList<String> dataList;
    /**
     * widgets
     */
    private AgentLocationEasyPickerView pickerView;
    private EditText searchEdit;
    private Button cancelButton,confirmButton;
    /**
     * listener
     */
    private CompanyPickerListener listener;

    /**
     * The listener is not passed in here; without a setListener call, confirm only closes the
     * dialog.
     */
    public CompanySearchView(Context context){
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_company_search);
        setCanceledOnTouchOutside(false);
        initViews();
        // initData must run before bindListeners, which hands dataList to the picker and would
        // otherwise pass null.
        initData();
        bindListeners();
    }

    private void initViews(){
        pickerView = findViewById(R.id.dialog_company_search_picker);
        searchEdit = findViewById(R.id.dialog_company_search_edit);
        cancelButton = findViewById(R.id.dialog_company_search_cancel);
        confirmButton = findViewById(R.id.dialog_company_search_confirm);

        Window dialogWindow = getWindow();
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        dialogWindow.setGravity(Gravity.CENTER);

        pickerView.setRecycleMode(false);
    }

    private void initData(){
        dataList = new ArrayList<>();
        searchCompanies("all");
    }

    private void bindListeners(){
        pickerView.setDataList(dataList);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke sends its own request; replies can arrive in any order and each
                // replaces the list, so the last reply to arrive decides what is shown.
                if (searchEdit.getText().toString().length()>0){
                    searchCompanies(searchEdit.getText().toString());
                }else {
                    searchCompanies("all");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If getCurIndex throws, the first entry is used.
                int selectedIndex = 0;
                try {
                    selectedIndex = pickerView.getCurIndex();
                }catch (Exception e){

                }
                // With no listener or an empty list nothing is reported, but the dialog still
                // closes.
                if (listener!=null && dataList != null && dataList.size() != 0){
                    // the "填写" entry stands for the typed text itself
                    if (dataList.get(selectedIndex).toString().contains("填写")){
                        listener.onCompanyPicked(searchEdit.getText().toString());}
                    else {
                        listener.onCompanyPicked(dataList.get(selectedIndex));
                    }
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    private void searchCompanies(final String tempSearchKey){
        // The list is emptied at once, before the request is sent, and is refilled only when a
        // successful reply reaches the handler.
        if (dataList.size() != 0){
            dataList.clear();
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // Only action and searchKey are sent; no token or device id goes with this
                // request.
                FormBody formBody = new FormBody
                        .Builder()
                        .add("action","doGetAgentCompanyList")
                        .add("searchKey",tempSearchKey)
                        .build();

                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call=okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(response.isSuccessful()){
                            try {
                                String tempResponse = response.body().string();
                                JSONObject root = new JSONObject(tempResponse);
                                if(root.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    // The whole response body is forwarded, not just "data"; the
                                    // handler re-parses it and reads "data" itself.
                                    message.obj = tempResponse;
                                    handler.sendMessage(message);
                                }
                                else if (root.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = root.getString("errorMsg");
                                    handler.sendMessage(message);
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

    private Handler handler = new Handler(){
        public void handleMessage(Message message){
            switch (message.what){
                case 0:
                    Toast.makeText(context, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    // For that exact server message, besides the toast, the stored token is reset
                    // to an empty string.
                    if (message.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(context,"token","");
                    }
                    break;
                case 1:
                    // Clearing here keeps each reply from appending to entries left by an earlier
                    // reply.
                    dataList.clear();

                    // The edit text is read when the reply arrives, not when the request was sent.
                    // Example: with "ab" typed, the list becomes 填写"ab" followed by the returned
                    // names.
                    if (!searchEdit.getText().toString().equals("")){
                        dataList.add("填写\""+searchEdit.getText().toString()+"\"");
                    }


                    JSONArray rawlistArray;
                    JSONObject rawCompanyObject;

                    try {
                        JSONObject root = new JSONObject(message.obj.toString());
                        // "data" must be a JSON array of objects, each with a "name"; a
                        // JSONException leaves the entries added so far in dataList and skips
                        // setDataList.
                        rawlistArray = (JSONArray)root.get("data");
                            for (int i = 0;i < rawlistArray.length();i++){
                                rawCompanyObject = new JSONObject(rawlistArray.get(i).toString());
                                dataList.add(rawCompanyObject.get("name").toString());
                            }
                        pickerView.setDataList(dataList);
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
     * The listener is read only when confirm is tapped, so it can be set before or after the
     * dialog is shown.
     */
    public void setListener(CompanyPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Receives either a company name from the reply or the text typed in the search box.
     */
    public interface CompanyPickerListener{
        void onCompanyPicked(String companyName);
    }
}
