/*
 * A modal dialog for creating a house cooperation: the user enters seller and buyer percentages,
 * an info cost, a duration, a contract period and a list of customer names and phones, then
 * submits them in one form POST. Views are bound once in onCreate, and listeners then drive
 * everything through shared fields such as startTime, endTime and the two customer lists. Network
 * calls run on OkHttp worker threads and report back through messageHandler. Its message codes
 * choose a toast (0), a toast followed by closing the dialog (1), or an alert showing the contract
 * preview text (2).
 */
package com.example.fanglala.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Listener.ContractTimeSettingListener;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

public class AuctionView extends Dialog {

    private CheckBox confirmCheckBox;
    private TextView previewText, timeText;
    private EditText sellerPercentage, buyerPercentage, infoCost, durationDays;
    private TableLayout customerTable;
    private Button cancelButton, submitButton, addRowButton;

    private Context context;
    private String houseId;
    private String startTime = "", endTime = "";
    private MyListener listener;
    /**
     * Filled by validateInput in table row order, so index i in both lists describes the same row;
     * the submit handler reads them by that index.
     */
    private List<String> customerNames, customerPhones;
    /**
     * Re-entrancy guard shared by the two percentage watchers. Each watcher sets the other field's
     * text, which fires the other watcher, so this flag is cleared while that write happens.
     */
    private boolean updatingPercent = true;

    /**
     * Handed to ContractTimeSettingView, which calls it back once a time range is chosen.
     */
    private ContractTimeSettingListener timeListener;

    public AuctionView(Context context, String houseId, MyListener listener) {
        super(context);
        this.context = context;
        this.houseId = houseId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_dialog);
        setCanceledOnTouchOutside(false);// 点击外部区域不关闭
        // Must run before initState and setListeners, which dereference the view fields bound
        // here.
        bindViews();
        initState();
        setListeners();
    }

    private void bindViews() {
        confirmCheckBox = findViewById(R.id.sfdy);
        previewText = findViewById(R.id.auction_preview);
        customerTable = findViewById(R.id.customerTable);
        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        addRowButton = findViewById(R.id.addRow);
        sellerPercentage = findViewById(R.id.seller_percentage);
        buyerPercentage = findViewById(R.id.buyer_percentage);
        infoCost = findViewById(R.id.infoCost);
        durationDays = findViewById(R.id.duration);
        timeText = findViewById(R.id.contract_time);

        // The window is only re-centred; its size and other attributes keep their defaults.
        Window dialogWindow = this.getWindow();
        WindowManager m = ((Activity)context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  // 获取对话框当前的参数值
        dialogWindow.setGravity(Gravity.CENTER);        // 设置显示位置

    }

    private void initState() {
        // New empty lists on each creation; validateInput refills them before every submit.
        customerNames = new ArrayList<>();
        customerPhones = new ArrayList<>();
        confirmCheckBox.setChecked(false);
        // Submit stays disabled and tinted as invalid until the confirmation checkbox is ticked.
        submitButton.setEnabled(false);
        ViewCompat.setBackgroundTintList(submitButton, context.getResources().getColorStateList(R.color.first_step_unvalidate));

    }

    private void setListeners() {
        confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking enables the button and takes the invalid tint off; unchecking disables
                // and re-applies it.
                if (isChecked) {
                    submitButton.setEnabled(true);
                    ViewCompat.setBackgroundTintList(submitButton, null);
                } else {
                    submitButton.setEnabled(false);
                    ViewCompat.setBackgroundTintList(submitButton, context.getResources().getColorStateList(R.color.first_step_unvalidate));
                }
            }
        });

        previewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 延时 0 ms 执行
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A new client per click, with a 3 second connect timeout; the request
                        // carries only the action name and the stored token.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        // The token comes from shared preferences, with an empty string when none
                        // is stored.
                        Object token = SharedPreferencesUtils.getParam(context, "token", "");
                        String token_value = token.toString();

                        RequestBody formBody = new FormBody.Builder()
                                .add("action", "doGetContractPreViewForAddCoo")
                                .add("token", token_value)
                                .build();

                        // OkHttp callbacks run off the main thread, so results are passed to
                        // messageHandler rather than touching views here.
                        client.newCall(new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // A non-success HTTP status, or a result other than OK or NK,
                                // sends no message, so the user sees nothing.
                                if (response.isSuccessful()) {
                                    try {
                                        String resultStr = response.body().string();
                                        JSONObject results = new JSONObject(resultStr);
                                        if (results.getString("result").equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 2;
                                            message.obj = results.get("data").toString();
                                            messageHandler.sendMessage(message);
                                        } else if (results.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = results.getString("errorMsg");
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
                }, 0);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early, and sends no request, if any field is missing or any customer row
                // is incomplete.
                if (!validateInput())
                    return;
                //遍历客户表
                String str = "[";
                // With two complete rows this builds
                // [{"userName":"A","phoneNum":"1"},{"userName":"B","phoneNum":"2"}];
                // JSONObject.quote adds the quotes and escapes the text.
                for (int i = 0; i < customerTable.getChildCount(); i++) {
                    str += "{\"userName\":"+JSONObject.quote(customerNames.get(i).toString())+",\"phoneNum\":"+JSONObject.quote(customerPhones.get(i).toString())+"}";
                    // No comma is written after the last element. This works because validation
                    // only passes when the list size equals the table's child count.
                    if (i != customerNames.size() - 1)
                        str += ",";
                }
                str += "]";

                // A final copy is needed so the anonymous Runnable can read the built string.
                final String str2 = str;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        Object token = SharedPreferencesUtils.getParam(context, "token", "");
                        String token_value = token.toString();

                        // Field texts are sent as typed. startTime and endTime hold the raw values
                        // stored by updateContractTime, not the formatted dates shown in timeText.
                        RequestBody formBody = new FormBody.Builder()
                                .add("action", "doAddCooperation")
                                .add("houseId", houseId)
                                .add("token", token_value)
                                .add("cooperationDivideSellerPercentage", sellerPercentage.getText().toString())
                                .add("cooperationDivideBuyerPercentage", buyerPercentage.getText().toString())
                                .add("cooStartTime", startTime)
                                .add("cooEndTime", endTime)
                                .add("sellerCustomerList", str2)
                                .add("infoCost", infoCost.getText().toString())
                                .add("durationDay", durationDays.getText().toString())
                                .build();

                        client.newCall(new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String resultStr = response.body().string();
                                        JSONObject results = new JSONObject(resultStr);
                                        // OK maps to code 1, which shows the returned data as a
                                        // toast and closes the dialog; NK maps to code 0 with the
                                        // server's errorMsg.
                                        if (results.getString("result").equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = results.get("data").toString();
                                            messageHandler.sendMessage(message);
                                        } else if (results.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = results.getString("errorMsg");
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
                }, 0);
            }
        });

        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomerRow();
            }
        });

        timeListener = new ContractTimeSettingListener() {
            @Override
            public void onTimeSet(){
                updateContractTime();
            }
        };

        sellerPercentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When this field changes because the buyer watcher wrote to it, the flag is false
                // and nothing happens, which stops the two watchers from calling each other.
                if(updatingPercent){
                    updatingPercent = false;
                    if(!sellerPercentage.getText().toString().equals("")){
                        // The two fields always sum to 100, e.g. seller 30 gives buyer 70.
                        // Integer.valueOf throws on text that is not a whole number and on values
                        // outside int range; the other field is then cleared.
                        try {
                            // There is no range check: seller 150 gives buyer -50.
                            int n = 100 - Integer.valueOf(sellerPercentage.getText().toString());
                            buyerPercentage.setText(""+n);
                        } catch (NumberFormatException e) {
                            buyerPercentage.setText("");
                        }
                    }else buyerPercentage.setText("");
                    updatingPercent = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buyerPercentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the seller watcher: buyer 40 writes seller 60 while the flag keeps the
                // seller watcher idle.
                if(updatingPercent){
                    updatingPercent = false;
                    if(!buyerPercentage.getText().toString().equals("")){
                        try {
                            int n = 100 - Integer.valueOf(buyerPercentage.getText().toString());
                            sellerPercentage.setText(""+n);
                        } catch (NumberFormatException e) {
                            sellerPercentage.setText("");
                        }
                    }else sellerPercentage.setText("");
                    updatingPercent = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new time picker dialog opens on each tap; it reports back through
                // timeListener, which calls updateContractTime.
                new ContractTimeSettingView(context, timeListener).show();
            }
        });

    }

    /**
     * Reports only the first missing header field, in this order: percentages, info cost,
     * duration, contract time, at least one row. It then scans the rows anyway, so a second toast
     * about an empty row can follow the first.
     */
    private boolean validateInput(){
        // Cleared first so that repeated submit taps do not add rows to what earlier attempts
        // collected.
        customerNames.clear();
        customerPhones.clear();
        boolean valid = true;

        if (sellerPercentage.getText().toString().equals("")||buyerPercentage.getText().toString().equals("")){
            Toast.makeText(context, "请输入买方和卖方分成百分比", Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (infoCost.getText().toString().equals("")){
            Toast.makeText(context, "请输入信息费", Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (durationDays.getText().toString().equals("")){
            Toast.makeText(context, "请输入有效期限", Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (startTime.equals("") || endTime.equals("")){
            Toast.makeText(context, "请选择合同起止时间", Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (customerTable.getChildCount() == 0){
            Toast.makeText(context, "请添加客户列表报备信息", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // 无论前面的检查结果如何，都检查并收集客户列表
        for (int i = 0; i < customerTable.getChildCount(); i++) {
            // Each row's children are placed by addCustomerRow: name at index 0, phone at 1,
            // delete button at 2.
            TableRow tableRow = (TableRow) customerTable.getChildAt(i);
            EditText name = (EditText) tableRow.getChildAt(0);
            EditText phone = (EditText) tableRow.getChildAt(1);

            // Stops at the first row with an empty name or phone. The lists then hold only the
            // rows before it, and false is returned.
            if (name.getText().toString().equals("") || phone.getText().toString().equals("")) {
                Toast.makeText(context, "客户列表存在空值得行，请填写完整或删除该行", Toast.LENGTH_SHORT).show();
                valid = false;
                break;
            }
            customerNames.add(name.getText().toString());
            customerPhones.add(phone.getText().toString());
        }

        return valid;

    }

    /**
     * Appends one editable row to customerTable. Rows live only in the table until validateInput
     * copies their text into the lists.
     */
    private void addCustomerRow() {
        TableRow tableRow = new TableRow(context);

        EditText etName = new EditText(context);
        etName.setHint("客户姓名");
        etName.setSingleLine();
        etName.setMaxWidth(300);
        tableRow.addView(etName);
        EditText etPhone = new EditText(context);
        etPhone.setHint("客户电话");
        etPhone.setSingleLine();
        etPhone.setMaxWidth(350);
        // Gives the phone field a phone-style keyboard; any text is still accepted and is only
        // checked for being non-empty.
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        tableRow.addView(etPhone);
        Button btn = new Button(context);
        btn.setText("删除");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button's parent is its own row, so only that row is removed from the
                // table.
                TableRow parentrm =(TableRow)v.getParent();
                customerTable.removeView(parentrm);
            }
        });
        tableRow.addView(btn);
        customerTable.addView(tableRow);
    }

    /**
     * Reads the start and end values left in ConstUtils, keeps them for submission and shows them
     * as dates.
     */
    public void updateContractTime(){
        startTime = ConstUtils.contractStartTime;
        endTime = ConstUtils.contractEndTime;
        // Appending "000" turns a seconds value into milliseconds, for example 1600000000 into
        // 1600000000000.
        String text = "开始时间：" + formatDate(startTime+"000") + "\n" + "结束时间：" + formatDate(endTime+"000");
        timeText.setText(text);
        // Resets the shared values so a later dialog cannot pick up this selection.
        ConstUtils.contractStartTime="";
        ConstUtils.contractEndTime="";
    }

    /**
     * Returns a yyyy-MM-dd string for an epoch-milliseconds string, or null when the text is not a
     * valid long.
     */
    public static String formatDate(String time) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 时间格式
        String date = null;
        try {
            // new Long throws NumberFormatException on non-numeric text, which leaves date null.
            // The format, parse, format round trip yields the same yyyy-MM-dd string.
            date = sdf.format(sdf.parse(sdf.format(new Date(new Long(time)))));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Created with the default constructor when the dialog object is built, so it is bound to the
     * constructing thread's looper; worker-thread callbacks post here to reach the UI.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server message clears the stored token; other errors are
                    // just shown.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(context,"token","");
                    }
                    break;
                case 1:
                    Toast.makeText(context, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    dismiss();
                    break;
                case 2:
                    // Code 2 carries the preview text. The alert's single button has an empty
                    // handler, so tapping it only closes the alert.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("合同信息");
                    dialog.setMessage(msg.obj.toString());
                    dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    };
}
