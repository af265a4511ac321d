/*
 * Shows one shared house listing in a centred dialog and lets the user confirm it. onCreate binds
 * the views, then requestDetail posts the share id, the stored device id and the token to the API,
 * and OkHttp runs the call on a worker thread. The callback turns the reply into a Message for the
 * handler, which runs on the looper of the thread that created the dialog and is the only place
 * the views are written. A what of 0 shows its text as a toast; a what of 1 carries the "data"
 * JSON string that fills the fields. Confirm dismisses and then notifies the listener; cancel only
 * dismisses.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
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

public class CoinBubbleView extends Dialog {

    private Context context;
    /**
     * Starts as the share id sent in the request; after a successful load it is replaced by the
     * "houseId" field of the reply.
     */
    private String houseId;
    /**
     * data
     */
    private List<String> labels = new ArrayList<>();
    /**
     * widgets
     */
    private ImageView houseImage;
    private TextView houseTitleText,houseCodeText,shareMoneyText,priceText,commissionText,utilTimeText,moneyText,acreageText,roomInfoText,villageText,unitPriceText,orientationText,floorText,decorationText;
    /**
     * Container the house labels are inflated into, one TextView per comma-separated label.
     */
    private TextViewGroup labelGroup;
    private Button cancelButton,confirmButton;

    /**
     * listener
     */
    private MyListener listener;

    /**
     * Nothing is loaded here; the request starts only in onCreate, which runs when the dialog is
     * first shown.
     */
    public CoinBubbleView(Context context, String houseId, MyListener listener){
        super(context);
        this.context = context;
        this.houseId = houseId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there looks up this
        // content view.
        setContentView(R.layout.dialog_coin_bubble);
        setCanceledOnTouchOutside(false);
        initViews();
        requestDetail();
        bindListeners();
    }

    private void initViews() {
        houseImage = findViewById(R.id.dialog_coin_bubble_houseimage);
        houseTitleText = findViewById(R.id.dialog_coin_bubble_housetitle);
        houseCodeText = findViewById(R.id.dialog_coin_bubble_housecode);
        shareMoneyText = findViewById(R.id.dialog_coin_bubble_sharemoney);
        priceText = findViewById(R.id.dialog_coin_bubble_price);
        commissionText = findViewById(R.id.dialog_coin_bubble_commission);
        utilTimeText = findViewById(R.id.dialog_coin_bubble_utiltime);
        moneyText = findViewById(R.id.dialog_coin_bubble_money);
        acreageText = findViewById(R.id.dialog_coin_bubble_acreage);
        roomInfoText = findViewById(R.id.dialog_coin_bubble_roominfo);
        villageText = findViewById(R.id.dialog_coin_bubble_village);
        unitPriceText = findViewById(R.id.dialog_coin_bubble_unitprice);
        orientationText = findViewById(R.id.dialog_coin_bubble_orientation);
        floorText = findViewById(R.id.dialog_coin_bubble_floor);
        decorationText = findViewById(R.id.dialog_coin_bubble_decoration);
        labelGroup = findViewById(R.id.dialog_coin_bubble_labelgroup);
        cancelButton = findViewById(R.id.dialog_coin_bubble_cancel);
        confirmButton = findViewById(R.id.dialog_coin_bubble_confirm);

        // The window is centred and given a transparent background so only the layout's own shape
        // shows; the cast of context to Activity means the dialog has to be built with an Activity
        // context.
        Window dialogWindow = getWindow();
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        dialogWindow.setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void requestDetail(){
        // A zero delay posts the request setup to the end of the current looper's queue instead of
        // running it inside onCreate; enqueue then runs the network call asynchronously.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // appId and token come from SharedPreferences with an empty-string default, so a
                // missing value is sent as an empty field rather than left out.
                FormBody formBody = new FormBody
                        .Builder()
                        .add("action","doGetHouseShareDetail")
                        .add("appId",SharedPreferencesUtils.getParam(context,"deviceId","").toString())
                        .add("token",(SharedPreferencesUtils.getParam(context,"token", "")).toString())
                        .add("shareId",houseId)
                        .build();

                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call=okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // On a transport failure the shared progress indicator is dismissed and
                        // the fixed network message goes to the handler as a toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a successful HTTP status is parsed; other statuses, results other
                        // than "OK" or "NK" and JSON errors send no message, so the dialog keeps
                        // its unfilled layout.
                        if(response.isSuccessful()){
                            try {
                                String tempResponse = response.body().string();
                                JSONObject root = new JSONObject(tempResponse);
                                if(root.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    // Only the "data" member goes forward, as a string that the
                                    // handler parses again.
                                    message.obj = root.getString("data");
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
                dismiss();
                listener.onConfirm();
            }
        });
    }

    /**
     * Created with the dialog, so it binds to that thread's looper; OkHttp callbacks run off that
     * thread, so every view update goes through here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    Toast.makeText(context, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    JSONObject dataRoot;

                    try {
                        dataRoot = new JSONObject(message.obj.toString());
                        // Fields are set in order, so a missing key throws JSONException part-way
                        // and leaves the views above it filled and those below unchanged.
                        houseTitleText.setText(dataRoot.get("houseTitle").toString());
                        acreageText.setText(dataRoot.get("houseAcreage").toString()+"㎡");
                        orientationText.setText(dataRoot.get("orientation").toString());
                        decorationText.setText(dataRoot.get("decorationLevel").toString());
                        villageText.setText(dataRoot.get("villageName").toString());
                        priceText.setText(dataRoot.get("housePrice").toString()+"万元");
                        floorText.setText(dataRoot.get("floor").toString());
                        houseCodeText.setText("房源编码："+dataRoot.get("houseCode").toString());
                        houseId = dataRoot.get("houseId").toString();
                        roomInfoText.setText(dataRoot.get("houseRoomInfo").toString());
                        // housePrice is given in units of 10000 yuan
                        Double unitPrice = Double.parseDouble(dataRoot.get("housePrice").toString())*10000/ Double.parseDouble(dataRoot.get("houseAcreage").toString());
                        DecimalFormat df = new DecimalFormat("#0.00");
                        // Example: housePrice 150 and houseAcreage 100 give 150*10000/100 = 15000,
                        // which is at least 10000, so it becomes 1.5 and shows as "1.50万元/㎡";
                        // housePrice 80 gives 8000 and shows as "8000.00元/㎡". A zero acreage does
                        // not throw, since this is double division.
                        if (unitPrice>=10000){
                            unitPrice = unitPrice/10000;
                            unitPriceText.setText(df.format(unitPrice)+"万元/㎡");
                        }else {
                            unitPriceText.setText(df.format(unitPrice)+"元/㎡");
                        }

                        commissionText.setText(dataRoot.get("agentCommission").toString()+"%");
                        utilTimeText.setText(dataRoot.get("utillTime").toString());
                        moneyText.setText("￥"+dataRoot.get("shareMoney").toString());
                        shareMoneyText.setText(dataRoot.get("shareMoney").toString()+"元");

                        // imgUrls holds a JSON object whose "main" member is an array; both are
                        // re-parsed from their string form and only the first URL is loaded. An
                        // empty array makes get(0) throw, which also skips the labels below.
                        JSONObject imgUrlsRoot = new JSONObject(dataRoot.get("imgUrls").toString());
                        JSONArray imageArray = new JSONArray(imgUrlsRoot.get("main").toString());

                        // With DiskCacheStrategy.NONE the image is not kept in Glide's disk cache
                        // between loads.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.error)
                                .error(R.drawable.loading)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context).load(imageArray.get(0).toString()).apply(options).into(houseImage);

                        // split drops trailing empty strings, so "a,b," gives two labels, while an
                        // empty houseLabel gives one empty label.
                        String[] labelArray = dataRoot.get("houseLabel").toString().split(",");

                        // labels is only appended to here, never cleared, whereas labelGroup is
                        // emptied before its views are rebuilt from the whole list.
                        for(int i = 0;i<labelArray.length;i++){
                            labels.add(labelArray[i]);
                        }

                        labelGroup.removeAllViews();
                        for (int i=0;i<labels.size();i++){
                            // Inflating with a null parent means the item's XML layout params are
                            // not applied before addView; size 9 and white text are set in code.
                            TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.text_label_item, null);
                            tv.setText(labels.get(i));
                            tv.setTextSize(9);
                            tv.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(tv);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    };
}
