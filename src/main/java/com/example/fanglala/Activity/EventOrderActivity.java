/*
 * Shows the order screen for one agent activity: on creation it posts a request for the activity's
 * details and the user's coupons, and it pays for the activity from the payment dialog's listener.
 * The OkHttp callbacks run off the main thread, so they only build Message objects and send them
 * to messageHandler, which updates views on the main thread. Codes 0 and 1 come from the detail
 * request, and codes 0, 2 and 4 from the payment request. The detail response fills cost,
 * totalMoney, selected and the parallel coupon lists, which the coupon click handler and the
 * payment request then read.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.CouponsAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.ListViewForScrollView;
import com.example.fanglala.View.PaymentView;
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

public class EventOrderActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView titleView;
    private TextView costView;
    private TextView totalView;
    private Button payButton;
    private ListView couponsListView;
    private ListView giftCouponsListView;
    private CardView cardView;


    /**
     * The per-unit price from the detail response; count stays 1 here, so the undiscounted total
     * count*cost equals cost.
     */
    private int cost;
    private String type;
    private int count = 1;
    /**
     * Recomputed on each coupon toggle and may go negative; only the displayed text is clamped to
     * "0.00", and that text, not this field, is sent as the payment amount.
     */
    private int totalMoney;

    /**
     * couponIds, couponMoneys and couponInfos are parallel: index i in each, in selected, and list
     * position i all refer to the same coupon, in the order the server returned them.
     */
    private ArrayList<String> couponIds;
    private ArrayList<String> couponMoneys;
    private ArrayList<String> couponInfos;
    private ArrayList<String> giftCoupons;
    /**
     * Stays null until the detail response arrives; the payment runnable returns early while it is
     * null.
     */
    private boolean[] selected;

    private CouponsAdapter couponsAdapter;
    private CouponsAdapter giftCouponsAdapter;

    private MyListener payListener;



    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper
     * and handleMessage may touch views even though the OkHttp callbacks that send to it run on
     * background threads.
     */
    private Handler messageHandler = new Handler()           //处理子线程命令
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Code 0: a server error or a network failure from either request; the text is
                // shown, and when it is the invalid-or-expired-token message the stored token is
                // set to an empty string.
                case 0:
                {
                    Toast.makeText(EventOrderActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录"))
                    {
                        SharedPreferencesUtils.setParam(EventOrderActivity.this, "token", "");   //清除token
                    }
                    break;
                }
                // Code 1: msg.obj is the string under "data" in the detail response, holding
                // activityInfo, couponsInfo and giftCouponsList.
                case 1:
                {
                    try{
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONObject activityInfo=new JSONObject(json.get("activityInfo").toString());
                        titleView.setText(activityInfo.get("activityName").toString());
                        // cost and totalMoney both start at the activity cost; e.g. a cost of 300
                        // shows "300.00" as the total before any coupon is picked.
                        cost=Integer.parseInt(activityInfo.get("cost").toString());
                        costView.setText("¥  "+activityInfo.get("cost").toString()+" 元/季度");
                        totalMoney=Integer.parseInt(activityInfo.get("cost").toString());
                        // type is the activityId passed in the intent; it selects one of three
                        // card colours, and any other value leaves the layout's colour.
                        if(type.equals("1")){
                            cardView.setCardBackgroundColor(Color.parseColor("#fdb310"));
                        }else if(type.equals("2")){
                            cardView.setCardBackgroundColor(Color.parseColor("#f8344c"));
                        }else if(type.equals("3")){
                            cardView.setCardBackgroundColor(Color.parseColor("#8043e6"));
                        }
                        totalView.setText(totalMoney+".00");

                        // The lists are rebuilt rather than appended to, so a second detail
                        // message replaces the coupons instead of duplicating them.
                        couponIds=new ArrayList<>();
                        couponMoneys=new ArrayList<>();
                        couponInfos=new ArrayList<>();
                        JSONArray couponsInfo=new JSONArray(json.get("couponsInfo").toString());
                        for(int i=0;i<couponsInfo.length();i++){
                            JSONObject temp=new JSONObject(couponsInfo.get(i).toString());
                            couponIds.add(temp.get("couponsId").toString());
                            couponMoneys.add(temp.get("couponsMoney").toString());
                            // The full coupon JSON text is kept for the adapter, while the id and
                            // amount are pulled out for the payment request and the total
                            // calculation.
                            couponInfos.add(couponsInfo.get(i).toString());
                        }
                        // One flag per coupon, all false, so nothing is discounted until the user
                        // taps; the same array is handed to the adapter and toggled in place by
                        // the click handler.
                        selected=new boolean[couponMoneys.size()];
                        for(int i=0;i<selected.length;i++){
                            selected[i]=false;
                        }
                        couponsAdapter=new CouponsAdapter(EventOrderActivity.this,couponInfos,selected);
                        couponsListView.setAdapter(couponsAdapter);

                        JSONArray giftCouponsInfo=new JSONArray(json.get("giftCouponsList").toString());

                        giftCoupons=new ArrayList<>();

                        for(int i=0;i<giftCouponsInfo.length();i++){
                            giftCoupons.add(giftCouponsInfo.get(i).toString());
                        }
                        // Gift coupons get a null selection array and no click listener is
                        // attached to their list, so they never change the total or the couponsIds
                        // sent.
                        giftCouponsAdapter=new CouponsAdapter(EventOrderActivity.this,giftCoupons,null);
                        giftCouponsListView.setAdapter(giftCouponsAdapter);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                }
                // Code 2: payment accepted; the server's message is shown, the
                // participated-activities list opens and this screen finishes, so Back does not
                // return to the paid order.
                case 2:
                {
                    Toast.makeText(EventOrderActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(EventOrderActivity.this, EventParticipatedActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                }
                // Code 4: payment refused; besides clearing the token on the token message, an
                // error containing 不足 opens DepositMoneyActivity while this order screen stays
                // open beneath it.
                case 4:
                {
                    Toast.makeText(EventOrderActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录"))
                    {
                        SharedPreferencesUtils.setParam(EventOrderActivity.this, "token", "");   //清除token
                    }else if(msg.obj.toString().contains("不足")){
                        Intent intent = new Intent(EventOrderActivity.this, DepositMoneyActivity.class);
                        startActivity(intent);
                    }
                    break;
                }


            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_order);
        // From API 21 the layout draws under a transparent status bar.
        if (Build.VERSION.SDK_INT>=21){
            View decorView=getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // initViews must run first because loadData's callbacks and the listeners use the view
        // fields it sets.
        initViews();
        loadData();
        initListeners();

    }

    void initViews(){
        backLayout=(RelativeLayout)findViewById(R.id.back_layout);
        cardView=(CardView)findViewById(R.id.event_card_layout);
        titleView=(TextView)findViewById(R.id.event_title);
        costView=(TextView)findViewById(R.id.event_cost);
        totalView=(TextView)findViewById(R.id.event_order_total);
        payButton=(Button)findViewById(R.id.order_to_pay);
        couponsListView=(ListViewForScrollView)findViewById(R.id.existed_coupons_list);
        giftCouponsListView=(ListViewForScrollView)findViewById(R.id.gift_coupons_list);
    }
    void loadData(){
        final Intent intent=getIntent();
        // The "type" extra is both the activityId sent to the server and the key for the card
        // colour in handleMessage.
        type=intent.getStringExtra("type");
        // A zero delay still defers the request to a later pass of the main looper, after onCreate
        // has returned and the listeners are attached.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //execute the task
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                        .build();//初始化OKhttp的实例对象
                String token=SharedPreferencesUtils.getParam(EventOrderActivity.this,"token","").toString();

                FormBody formBody = new FormBody.Builder()
                        .add("action","doGetAgentActivityDetailAndUserCoupons")
                        .add("token",token)
                        .add("activityId",type)
                        .build();
                // Both requests post a form to ConstUtils.apiUrl and are told apart by the
                // "action" field.
                final Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(msg);
                    }
                    public void onResponse (Call call, Response response) throws IOException {
                        // A non-2xx response or a result other than OK or NK sends no message, so
                        // the screen stays unfilled and no toast appears.
                        if (response.isSuccessful()) {
                            try {
                                String responses = response.body().string();
                                JSONObject json = new JSONObject(responses);
                                System.out.println(json);
                                if (json.getString("result").equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // Only the "data" string is passed on; handleMessage parses it
                                    // again.
                                    msg.obj = json.getString("data");
                                    messageHandler.sendMessage(msg);
                                }else if(json.getString("result").equals("NK")){
                                    Message msg= Message.obtain();
                                    msg.what=0;
                                    msg.obj=json.getString("errorMsg");
                                    messageHandler.sendMessage(msg);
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
    void initListeners(){
        // payListener is handed to PaymentView by the pay button; its onSuccess builds and sends
        // the doPayForActivity request, whose outcome returns through messageHandler as code 0, 2
        // or 4.
        payListener=new MyListener() {
            @Override
            public void onSuccess() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Built as a comma-separated list of the ids of selected coupons in list
                        // order, e.g. ids "7" and "9" selected give "7,9"; none selected gives an
                        // empty string.
                        String couponsIds="";
                        // Nothing is sent if pay is confirmed before the detail response has
                        // set selected.
                        if(selected==null){
                            return;
                        }
                        for(int i=0;i<selected.length;i++){
                            if(selected[i]){
                                if(!couponsIds.equals("")){
                                    couponsIds=couponsIds+",";
                                }
                                couponsIds=couponsIds+couponIds.get(i).toString();
                            }
                        }
                        if("0".equals(couponsIds)){
                            couponsIds = couponsIds.substring(0, couponsIds.length() - 1);
                        }
                        //execute the task
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3, TimeUnit.SECONDS)//设置超时时间
                                .build();//初始化OKhttp的实例对象
                        String token=SharedPreferencesUtils.getParam(EventOrderActivity.this,"token","").toString();

                        FormBody formBody = new FormBody.Builder()
                                .add("action","doPayForActivity")
                                .add("token",token)
                                .add("activityId",type)
                                .add("money",totalView.getText().toString())
                                .add("couponsIds",couponsIds)
                                .build();
                        final Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            public void onFailure(Call call, IOException e) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(msg);
                            }
                            public void onResponse (Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {
                                        String responses = response.body().string();
                                        JSONObject json = new JSONObject(responses);
                                        System.out.println(json);
                                        if (json.getString("result").equals("OK")) {
                                            Message msg = Message.obtain();
                                            msg.what = 2;
                                            msg.obj = json.getString("data");
                                            messageHandler.sendMessage(msg);
                                        }else if(json.getString("result").equals("NK")){
                                            Message msg= Message.obtain();
                                            msg.what=4;
                                            msg.obj=json.getString("errorMsg");
                                            messageHandler.sendMessage(msg);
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
        };

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        couponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped coupon is flipped and the total is recomputed from scratch rather
                // than adjusted, so tap order does not matter: cost 300 with coupons of 50 and 100
                // both selected gives 150, and deselecting the 100 gives 250.
                selected[position]=!selected[position];
                totalMoney=count*cost;
                for(int i=0;i<selected.length;i++){
                    if(selected[i]){
                        // Coupon amounts must parse as whole integers.
                        totalMoney=totalMoney-Integer.parseInt(couponMoneys.get(i).toString());
                    }
                }
                // Negative totals display as "0.00"; e.g. coupons of 200 and 150 on a cost of 300
                // give -50.
                if(totalMoney<0){
                    totalView.setText("0.00");
                }
                else{
                    totalView.setText(totalMoney+".00");
                }

                // The adapter is told to redraw so the flag toggled in the shared selected array
                // shows.
                couponsAdapter.notifyDataSetChanged();
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the displayed total text and payListener, the place the
                // payment request is sent from.
                PaymentView paymentView=new PaymentView(EventOrderActivity.this,totalView.getText().toString(),payListener,1);
                paymentView.show();
            }
        });
    }



}
