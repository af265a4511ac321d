/*
 * Shows a dialog where the user enters a share amount, may pick one coupon from a list fetched
 * from the server, and sees the amount left to pay. Confirming opens a PaymentView, and when that
 * payment succeeds a share request is posted for houseId. Every network callback runs on an OkHttp
 * thread, so it sends a Message to messageHandler, which does the UI work: code 0 shows an error,
 * 1 reports success, and 2 fills the coupon list. checkedStates, couponMoneys, couponIds and
 * selectedCouponMoney are shared by the list click, the amount watcher, the confirm button and the
 * share request.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Activity.DepositMoneyActivity;
import com.example.fanglala.Adapter.EntityAdapter.CouponsAdapter;
import com.example.fanglala.Listener.MyListener;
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

public class ShareView extends Dialog {

    private EditText amountInput;
    private Button cancelButton;
    private Button confirmButton;
    private TextView remainingText;
    /**
     * Called once, after the server accepts the share and the dialog has been dismissed.
     */
    private MyListener callback;
    private Context context;
    /**
     * Handed to PaymentView, so shareHouse runs only after the payment reports success.
     */
    private MyListener paymentListener;
    private String houseId;

    private ListView couponListView;
    private CouponsAdapter couponAdapter;
    /**
     * Kept index-aligned with the coupon lists; onItemClick keeps at most one entry true.
     */
    private boolean[] checkedStates = new boolean[0];
    /**
     * Filled together from the same server array, so index i in each list refers to the same
     * coupon.
     */
    private ArrayList<String> couponIds,couponMoneys,couponJsons;
    /**
     * Held as a string and parsed wherever it is used; "0" means no coupon, so the full amount is
     * charged.
     */
    private String selectedCouponMoney = "0";

    public ShareView(Context context, String houseId, MyListener callback ) {
        super(context);
        this.context = context;
        this.houseId = houseId;
        this.callback = callback;
    }

    /**
     * This handler is created with the dialog, so its messages run on the thread that built the
     * dialog rather than on the OkHttp callback threads.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // When the error text matches one specific server message, the stored token is
                    // cleared. The toast above is still shown.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(context,"token","");
                    }
                    // For another specific server message, the deposit screen is opened as well as
                    // the toast.
                    if (msg.obj.equals("用户余额不足")){
                        Intent intent = new Intent(context, DepositMoneyActivity.class);
                        context.startActivity(intent);
                    }
                    break;
                case 1:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // The dialog is dismissed before the owner's callback runs, so the callback
                    // sees it already closed.
                    dismiss();
                    callback.onSuccess();
                    break;
                case 2:
                    try {
                        // msg.obj is the whole response JSONObject. It is re-parsed from its
                        // string form, and each element of its "data" array must have couponsId
                        // and couponsMoney, or the JSONException aborts the whole list.
                        JSONObject jsonArray_data = new JSONObject(msg.obj.toString());
                        couponIds = new ArrayList<>();
                        couponMoneys = new ArrayList<>();
                        couponJsons = new ArrayList<>();
                        JSONArray jsonArray_array = new JSONArray(jsonArray_data.get("data").toString());

                        for (int i=0;i<jsonArray_array.length();i++){
                            JSONObject jsonObject = new JSONObject(jsonArray_array.get(i).toString());
                            couponIds.add(jsonObject.get("couponsId").toString());
                            couponMoneys.add(jsonObject.get("couponsMoney").toString());
                            couponJsons.add(jsonArray_array.get(i).toString());
                        }

                        // A new array starts all false, so no coupon is preselected. Until this
                        // message arrives checkedStates is empty, so no coupon counts.
                        checkedStates = new boolean[couponMoneys.size()];
                        for (int i=0;i<checkedStates.length;i++){
                            checkedStates[i]=false;
                        }

                        // The adapter gets the same checkedStates array that onItemClick changes
                        // before it calls notifyDataSetChanged.
                        couponAdapter = new CouponsAdapter(context,couponJsons,checkedStates);
                        couponListView.setAdapter(couponAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_layout);
        setCanceledOnTouchOutside(false);
        // initViews must run first, because loadCouponList's handler and bindListeners both use
        // the views it finds.
        initViews();
        loadCouponList();
        bindListeners();

        Window dialogWindow = this.getWindow();
        WindowManager m = ((Activity) context).getWindowManager();

        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Only the gravity is changed. The window keeps its default size.
        dialogWindow.setGravity(Gravity.CENTER);
    }

    private void initViews() {
        amountInput = findViewById(R.id.shareMoneyInput);
        cancelButton = findViewById(R.id.cancelShare);
        confirmButton = findViewById(R.id.submitShare);
        remainingText = findViewById(R.id.remainingMoney);

        couponListView = findViewById(R.id.couponList);
    }

    private void loadCouponList(){
        // With a delay of 0, run() executes on this thread's looper once onCreate has returned.
        // The request itself is still asynchronous through enqueue.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Connecting times out after 3 seconds and then reaches onFailure.
                        OkHttpClient mOkHttpClient = new okhttp3.OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        // The token saved in SharedPreferences is used, or an empty string if none
                        // is stored.
                        String token = SharedPreferencesUtils.getParam(context,"token","").toString();

                        FormBody formBody = new FormBody.Builder()
                                .add("action","doGetCouponsListForShare")
                                .add("token",token)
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
                                // A non-success HTTP status, or a result other than OK or NK,
                                // sends no message, so the list just stays empty. A JSON error is
                                // only logged.
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject(response.body().string());
                                        System.out.println(jsonObject);
                                        if (jsonObject.getString("result").equals("OK")){
                                            Message message = Message.obtain();
                                            message.what = 2;
                                            // The parsed object is passed whole, and handler code
                                            // 2 reads its "data" array.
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
        paymentListener = new MyListener() {
            @Override
            public void onSuccess() {
                shareHouse();
            }
        };

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is refused before any parsing, so Integer.valueOf below only ever
                // sees non-empty text.
                if (amountInput.getText().toString().equals("")) {
                    Toast.makeText(context, "请输入红包金额", Toast.LENGTH_SHORT).show();
                }else {
                    int shareMoney = Integer.valueOf(amountInput.getText().toString());
                    // selectedCouponMoney was last set by onItemClick or onTextChanged. If no
                    // coupon was ever chosen, it keeps its initial "0".
                    int couponsMoney = Integer.valueOf(selectedCouponMoney);
                    // The accepted range is 10 to 9999 inclusive, so 10 and 9999 pass while 9 and
                    // 10000 are refused.
                    if (shareMoney<10 || shareMoney>9999){
                        Toast.makeText(context,"红包金额需要大于等于10元并小于9999元，请重新输入",Toast.LENGTH_SHORT).show();
                    }else {
                        // A coupon worth more than the share is refused. For example, a share of
                        // 15 with a 20 coupon shows this toast and opens no payment.
                        if (shareMoney<couponsMoney){
                            Toast.makeText(context,"请输入大于等于优惠券的红包金额",Toast.LENGTH_SHORT).show();
                        }else {
                            // The payment shown is the remainder after the coupon; the share
                            // itself is still sent with the full shareMoney and the coupon id.
                            PaymentView paymentView = new PaymentView(context, (shareMoney - couponsMoney) + "", paymentListener,1);
                            paymentView.show();
                        }
                    }
                }
            }
        });

        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the checked coupon again unchecks it. The loop below then clears every
                // other entry, so at most one coupon is ever selected.
                checkedStates[position] = !checkedStates[position];
                boolean un = false;
                for (int i=0;i<checkedStates.length;i++){
                    if (i==position){

                    }else {
                        checkedStates[i]=false;
                    }
                }

                // selectedCouponMoney is updated only when an amount is entered. If the amount is
                // empty, the next edit to it refreshes the value through onTextChanged.
                if (!"".equals(amountInput.getText().toString())){
                    for (int i=0;i<checkedStates.length;i++){
                        if (checkedStates[i]){
                            selectedCouponMoney = couponMoneys.get(i).toString();
                            // un records whether a checked coupon was found, so that unchecking
                            // the last coupon resets the money to "0".
                            un=true;
                            break;
                        }
                    }
                    if (!un){
                        selectedCouponMoney = "0";
                    }
                    int shareMoney = Integer.parseInt(amountInput.getText().toString());
                    int couponsMoney = Integer.parseInt(selectedCouponMoney);
                    // The remainder never shows as negative. With 30 entered and a 50 coupon it
                    // shows 0, and with 80 entered it shows 30.
                    if (shareMoney<couponsMoney){
                        remainingText.setText("0");
                    }else {
                        remainingText.setText((shareMoney-couponsMoney)+"");
                    }
                }else {
                    remainingText.setText("0");
                }
                // The adapter is redrawn so the changed check marks appear.
                couponAdapter.notifyDataSetChanged();
            }
        });

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // This runs after every edit, and amountInput.getText already holds the new text, so
            // the remainder is recomputed on each keystroke.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Like onItemClick, this resets to "0" when nothing is checked, so a coupon value
                // from an earlier selection does not carry over.
                selectedCouponMoney = "0";
                // Before the coupon list arrives, checkedStates is empty and this loop does
                // nothing.
                for (int i=0;i<checkedStates.length;i++){
                    if (checkedStates[i]){
                        selectedCouponMoney = couponMoneys.get(i).toString();
                        break;
                    }
                }
                if (!"".equals(amountInput.getText().toString())){
                    // Only non-empty text reaches this parse. The same clamp-to-zero rule as in
                    // onItemClick applies.
                    int shareMoney = Integer.parseInt(amountInput.getText().toString());
                    int couponsMoney = Integer.parseInt(selectedCouponMoney);
                    if (shareMoney<couponsMoney){
                        remainingText.setText("0");
                    }else {
                        remainingText.setText((shareMoney-couponsMoney)+"");
                    }
                }else {
                    remainingText.setText("0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * This runs only through paymentListener, after PaymentView reports success.
     */
    private void shareHouse(){
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        String currentCouponId = "";
                        // This picks the id of the last checked coupon, or an empty string when
                        // none is checked. Because onItemClick keeps at most one entry true, this
                        // is the selected coupon.
                        for (int i=0;i<checkedStates.length;i++){
                            if (checkedStates[i]){
                                currentCouponId= couponIds.get(i).toString();
                            }
                        }

                        OkHttpClient mOkHttpClient = new okhttp3.OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .build();

                        String token = SharedPreferencesUtils.getParam(context,"token","").toString();

                        // shareMoney is sent as the raw entered text, which is the full amount and
                        // not the amount left after the coupon. durationDay is always "7".
                        FormBody formBody = new FormBody.Builder()
                                .add("action","doAddHouseShare")
                                .add("token",token)
                                .add("houseId",houseId)
                                .add("couponsIds",currentCouponId)
                                .add("shareMoney",amountInput.getText().toString())
                                .add("durationDay","7")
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
                                // Unlike loadCouponList, every outcome here sends a message. A
                                // non-OK result, a JSON error or a non-success status all show a
                                // failure toast, and only OK reaches handler code 1.
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject(response.body().string());
                                        if (jsonObject.getString("result").equals("OK")){
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = "发布分享成功";
                                            messageHandler.sendMessage(message);
                                        }else if (jsonObject.getString("result").equals("NK")){
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
                                            messageHandler.sendMessage(message);
                                        }else {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "发布分享失败";
                                            messageHandler.sendMessage(message);
                                        }

                                    } catch (JSONException e) {
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "发布分享失败";
                                        messageHandler.sendMessage(message);
                                    }
                                }else {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "发布分享失败";
                                    messageHandler.sendMessage(message);
                                }
                            }
                        });
                    }
                },
                0);
    }
}
