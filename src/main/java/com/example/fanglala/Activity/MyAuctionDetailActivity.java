/*
 * Loads and shows the detail of one cooperation listing, chosen by the "cooperationId" and
 * "pageTag" intent extras. onCreate binds the views and calls loadDetail, which posts a form
 * request; the OkHttp callback runs off the main thread and passes each outcome as a Message to
 * messageHandler. The handler fills the text views, builds the three image URL lists (main,
 * exterior, layout) and one pager adapter for each. The tab listeners swap adapters, and
 * onPageSelected updates the page indicator from the shared pageCount field. pageTag "0" picks a
 * different server action and shows the owner's contact details instead of masking them.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.PageAdapter.DetailPageAdapter;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page-change listener so the "current/total" indicator follows
 * swipes.
 */
public class MyAuctionDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private TextView pageIndicator;
    private TextView titleText;
    private TextView priceText;
    private TextView compositionText;
    private TextView acreageText;
    private TextView unitPriceText;
    private TextView orientationText;
    private TextView floorText;
    private TextView typeText;
    private TextView limitYearText;
    private TextView decorationText;
    private TextView villageText;
    private TextView ownerNameText;
    private TextView ownerPhoneText;
    private RelativeLayout backLayout;
    private RelativeLayout mainTabLayout;
    private RelativeLayout outTabLayout;
    private RelativeLayout designTabLayout;
    private ViewPager viewPager;
    private TextView descText;
    private TextView sellerPercentText;
    private TextView buyerPercentText;
    private TextView infoCostText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView houseCodeText;
    private TextView tab1Label;
    private TextView tab2Label;
    private TextView tab3Label;
    private Button reportButton;
    private TextView buildingTypeText;
    private TextView certificateYearText;
    private TextView isOnlyText;
    private TextView elevatorText;
    private TextView elevatorHouseNumText;
    private TextView commissionText;
    private TextView createYearText;

    private List<ImageView> mainImageViews;
    private List<ImageView> outImageViews;
    private List<ImageView> designImageViews;
    private ArrayList<String> mainImageUrls;
    private ArrayList<String> outImageUrls;
    private ArrayList<String> designImageUrls;
    private DetailPageAdapter mainPageAdapter;
    private DetailPageAdapter outPageAdapter;
    private DetailPageAdapter designPageAdapter;

    private MyListener refreshListener;

    private boolean loading;

    /**
     * "0" chooses the owner's own cooperation view, and any other value the joined view. The
     * default is overwritten in onCreate by the intent extra.
     */
    private String pageTag = "0";
    private String cooperationId;

    /**
     * Number of pages in the adapter the pager currently shows. It is written on each successful
     * load and on each tab switch, and read by onPageSelected.
     */
    private int pageCount = 1;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread. The what codes are 0 for showing a text, 1 for binding detail JSON and 2 for showing
     * a text and reloading. Every message first closes the loading dialog.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            switch (msg.what) {
                case 0 : {
                    // obj is either the server's errorMsg or the fixed network-failure text set in
                    // loadDetail.
                    Toast.makeText(MyAuctionDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 1 : {
                    JSONObject response;
                    try {
                        // obj is the string form of the response's "data" field. A missing key in
                        // any get below throws JSONException, and the views set before that point
                        // keep their new text.
                        response = new JSONObject(msg.obj.toString());

                        // 绑定页面布局数据
                        titleText.setText(response.get("houseTitle").toString());
                        compositionText.setText(response.get("houseComposition").toString());
                        acreageText.setText(response.get("acreage").toString() + "㎡");
                        orientationText.setText(response.get("orientation").toString());
                        decorationText.setText(response.get("decorationLevel").toString());
                        typeText.setText(response.get("type").toString());
                        limitYearText.setText(response.get("limitYear").toString());
                        villageText.setText(response.get("villageName").toString());
                        priceText.setText(response.get("price").toString() + "万元");
                        floorText.setText(response.get("floor").toString());
                        houseCodeText.setText("房源编码：" + response.get("houseCode").toString());
                        descText.setText(response.get("houseDesc").toString());

                        // The nested cooperation object is parsed again from its string form. It
                        // supplies the split percentages, the info cost and the cooperation start
                        // and end times.
                        JSONObject cooDetail = new JSONObject(response.get("cooDetail").toString());
                        sellerPercentText.setText("卖方占比：" + cooDetail.get("cooperationDivideSellerPercentage").toString() + "%");
                        buyerPercentText.setText("买方占比：" + cooDetail.get("cooperationDivideBuyerPercentage").toString() + "%");
                        infoCostText.setText("信息费：" + cooDetail.get("infoCost").toString() + "元");
                        startTimeText.setText("合作开始时间：" + cooDetail.get("cooStartTime").toString());
                        endTimeText.setText("合作终止时间：" + cooDetail.get("cooEndTime").toString());

                        buildingTypeText.setText(response.get("buildingType").toString());
                        certificateYearText.setText(response.get("houseCertificateYear").toString());
                        isOnlyText.setText(response.get("IsOnly").toString());
                        elevatorText.setText(response.get("hasElevator").toString());
                        elevatorHouseNumText.setText(response.get("elevatorAndHouseNumEachFloor").toString());
                        commissionText.setText(response.get("agentCommission").toString() + "%");
                        createYearText.setText(response.get("houseCreateYear").toString());

                        // 判断页面来源后，绑定电话，姓名，报备按钮
                        if(pageTag.equals("0")){
                            ownerNameText.setText(response.get("houseOwnerName").toString());
                            ownerPhoneText.setText(response.get("houseOwnerPhone").toString());
                        } else {
                            ownerNameText.setText("***********");
                            ownerPhoneText.setText("***********");
                            if(response.get("canReportCooResult").toString().equals("1")){
                                reportButton.setVisibility(View.VISIBLE);
                            }
                        }

                        // Total price arrives in units of ten thousand yuan, so it is multiplied
                        // by 10000 to get yuan before dividing by area. For example, price 150 and
                        // acreage 100 give 1,500,000 / 100 = 15000. That is at least 10000, so 1.5
                        // is printed as "1.50万元/㎡". Price 80 and acreage 100 give 8000, shown as
                        // "8000.00元/㎡".
                        Double totalPrice = Double.parseDouble(response.get("price").toString()) * 10000;
                        Double acreage = Double.parseDouble(response.get("acreage").toString());
                        Double price = totalPrice/acreage;
                        // "#0.00" always prints two decimals and at least one integer digit.
                        DecimalFormat df = new DecimalFormat("#0.00");
                        if(price >= 10000){
                            Double unitPrice = price/10000;
                            unitPriceText.setText(df.format(unitPrice) + "万元/㎡");
                        } else {
                            unitPriceText.setText(df.format(price) + "元/㎡");
                        }

                        // Fresh lists on every successful load, so a reload replaces the previous
                        // URLs instead of appending to them.
                        mainImageUrls = new ArrayList<>();
                        outImageUrls = new ArrayList<>();
                        designImageUrls = new ArrayList<>();

                        // 解析主图，无图片时放入占位地址
                        JSONObject imgUrls = new JSONObject(response.get("imageUrls").toString());
                        // Emptiness is tested by comparing the value's string form with "[]".
                        if(!imgUrls.get("main").toString().equals("[]")){
                            JSONArray mainArray = new JSONArray(imgUrls.get("main").toString());
                            for(int i = 0; i < mainArray.length(); i++){
                                mainImageUrls.add(mainArray.get(i).toString());
                            }
                        } else {
                            // A single fixed entry keeps the list at size one, so the tab still
                            // has one pager page and the indicator reads "1/1".
                            mainImageUrls.add("safsdf.error.error");
                        }

                        // 主图数量赋值
                        pageCount = mainImageUrls.size();
                        pageIndicator.setText("1" + "/" + pageCount);

                        // 解析外观
                        if(!imgUrls.get("out").toString().equals("[]")){
                            JSONArray outArray = new JSONArray(imgUrls.get("out").toString());
                            for(int i = 0; i < outArray.length(); i++){
                                outImageUrls.add(outArray.get(i).toString());
                            }
                        } else {
                            outImageUrls.add("safsdf.error.error");
                        }

                        // 解析户型
                        if(!imgUrls.get("design").toString().equals("[]")){
                            JSONArray designArray = new JSONArray(imgUrls.get("design").toString());
                            for(int i = 0; i < designArray.length(); i++){
                                designImageUrls.add(designArray.get(i).toString());
                            }
                        } else {
                            designImageUrls.add("safsdf.error.error");
                        }

                        // One ImageView per URL, appended to the lists that loadDetail emptied, so
                        // each view list matches its URL list in size.
                        addImageViews(mainImageUrls.size(), 1);
                        addImageViews(outImageUrls.size(), 2);
                        addImageViews(designImageUrls.size(), 3);

                        //绑定viewPager监听器
                        viewPager.addOnPageChangeListener(MyAuctionDetailActivity.this);

                        //加载适配器
                        mainPageAdapter = new DetailPageAdapter(MyAuctionDetailActivity.this, mainImageViews, mainImageUrls, 1);
                        outPageAdapter = new DetailPageAdapter(MyAuctionDetailActivity.this, outImageViews, outImageUrls, 1);
                        designPageAdapter = new DetailPageAdapter(MyAuctionDetailActivity.this, designImageViews, designImageUrls, 2);
                        viewPager.setAdapter(mainPageAdapter);
                    } catch (JSONException e) {
                        // A parse failure is only printed. The fields bound before the failing key
                        // keep their new values.
                        e.printStackTrace();
                    }
                    break;
                }

                case 2 : {
                    // Shows the text, then fetches the detail again, which reopens the loading
                    // dialog.
                    Toast.makeText(MyAuctionDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadDetail();
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * 显示加载动画
     */
    private void showLoading() {
        // Shows the progress dialog and marks the screen as loading. hideLoading undoes both.
        loading = true;
        ProgressModule.showProgress(this, "努力加载中！您稍候",false);
    }

    /**
     * 隐藏加载动画
     */
    private void hideLoading() {
        loading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_auction_detail);

        // From API 21, content is laid out beneath a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The action bar is hidden, and closing the screen goes through backLayout instead.
        getSupportActionBar().hide();
        Intent intent = getIntent();
        // cooperationId is sent with every request, and pageTag decides which action is requested
        // and how the owner fields are shown.
        cooperationId = intent.getStringExtra("cooperationId");
        pageTag = intent.getStringExtra("pageTag");
        // The views must be bound before loadDetail, because the handler writes to them. The tab
        // listeners return early until a load has filled the URL lists.
        initViews();
        loadDetail();
        setClickListeners();
    }

    private void initViews() {
        pageIndicator = (TextView) findViewById(R.id.page_indicator);
        titleText = (TextView) findViewById(R.id.title_text);
        priceText = (TextView) findViewById(R.id.price_text);
        compositionText = (TextView) findViewById(R.id.composition_text);
        acreageText = (TextView) findViewById(R.id.acreage_text);
        unitPriceText = (TextView) findViewById(R.id.unit_price_text);
        orientationText = (TextView) findViewById(R.id.orientation_text);
        floorText = (TextView) findViewById(R.id.floor_text);
        typeText = (TextView) findViewById(R.id.type_text);
        limitYearText = (TextView) findViewById(R.id.limit_year_text);
        decorationText = (TextView) findViewById(R.id.decoration_text);
        villageText = (TextView) findViewById(R.id.village_text);
        ownerNameText = (TextView) findViewById(R.id.owner_name_text);
        ownerPhoneText = (TextView) findViewById(R.id.owner_phone_text);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        refreshListener = new MyListener() {
            @Override
            public void onRefresh() {
                loadDetail();
            }
        };
        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        descText = (TextView) findViewById(R.id.desc_text);
        mainTabLayout = (RelativeLayout) findViewById(R.id.main_tab_layout);
        outTabLayout = (RelativeLayout) findViewById(R.id.out_tab_layout);
        designTabLayout = (RelativeLayout) findViewById(R.id.design_tab_layout);
        sellerPercentText = (TextView) findViewById(R.id.seller_percent_text);
        buyerPercentText = (TextView) findViewById(R.id.buyer_percent_text);
        infoCostText = (TextView) findViewById(R.id.info_cost_text);
        startTimeText = (TextView) findViewById(R.id.start_time_text);
        endTimeText = (TextView) findViewById(R.id.end_time_text);
        houseCodeText = (TextView) findViewById(R.id.house_code_text);
        tab1Label = (TextView) findViewById(R.id.tab_1_label);
        tab2Label = (TextView) findViewById(R.id.tab_2_label);
        tab3Label = (TextView) findViewById(R.id.tab_3_label);
        reportButton = (Button) findViewById(R.id.report_button);
        buildingTypeText = (TextView) findViewById(R.id.building_type_text);
        certificateYearText = (TextView) findViewById(R.id.certificate_year_text);
        isOnlyText = (TextView) findViewById(R.id.is_only_text);
        elevatorText = (TextView) findViewById(R.id.elevator_text);
        elevatorHouseNumText = (TextView) findViewById(R.id.elevator_house_num_text);
        commissionText = (TextView) findViewById(R.id.commission_text);
        createYearText = (TextView) findViewById(R.id.create_year_text);
    }

    /**
     * Creates count ImageViews that fill their parent and scale with FIT_CENTER. Each is appended
     * to the main, exterior or layout list for type 1, 2 or 3, and any other type creates views
     * that are not stored. The target list must exist already, so loadDetail must have run first.
     */
    private void addImageViews(int count, int type) {
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(this);
            ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(mParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if(type == 1) {
                mainImageViews.add(imageView);
            } else if (type == 2){
                outImageViews.add(imageView);
            } else if (type == 3){
                designImageViews.add(imageView);
            }
        }
    }

    /**
     * 加载详细数据
     */
    private void loadDetail() {
        // The dialog opened here is closed by the handler when it receives any message.
        showLoading();

        // The view lists are recreated before the request, so the handler's addImageViews starts
        // from empty on each load.
        mainImageViews = new ArrayList<>();
        outImageViews = new ArrayList<>();
        designImageViews = new ArrayList<>();

        // A zero-delay post on the main looper runs this block after the current message, for
        // example after onCreate returns. The call itself is enqueued asynchronously.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each load, with a three-second connect timeout.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                // The stored login token, or "" when none is saved.
                String token = SharedPreferencesUtils.getParam(MyAuctionDetailActivity.this, "token", "").toString();

                FormBody formBody;
                // pageTag "0" requests doGetMyCooDetail and any other value requests
                // doGetMyJoinCooDetail. Both send the same token and cooperation id.
                if(pageTag.equals("0")) {
                    formBody = new FormBody.Builder()
                            .add("action", "doGetMyCooDetail")
                            .add("token", token)
                            .add("cooperationId", cooperationId)
                            .build();
                } else {
                    formBody = new FormBody.Builder()
                            .add("action", "doGetMyJoinCooDetail")
                            .add("token", token)
                            .add("cooperationId", cooperationId)
                            .build();
                }

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // OkHttp runs these callbacks on a background thread, so every UI change is sent
                // through messageHandler.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        // The dialog is dismissed here and again by hideLoading when the handler
                        // receives the message.
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-successful HTTP status, or a result other than "OK" or "NK", sends
                        // the network message, so the loading dialog is closed on those paths too.
                        if (response.isSuccessful()) {
                            try {
                                // The body can be read only once, so it is kept as a string for
                                // parsing.
                                String responseStr = response.body().string();
                                JSONObject jsonObject = new JSONObject(responseStr);
                                // "OK" forwards the data object as message 1, and "NK" forwards
                                // the server's errorMsg as message 0.
                                if (jsonObject.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jsonObject.get("data").toString();
                                    messageHandler.sendMessage(message);
                                } else if (jsonObject.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message);
                                } else {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    messageHandler.sendMessage(message);
                                }

                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        } else {
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = "网络不给力，请刷新";
                            messageHandler.sendMessage(message);
                        }
                    }

                });
            }
        }, 0);
    }

    private void setClickListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mainTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mainImageUrls == null) return;
                // The selected tab label is drawn at size 15 in dark grey, and the other two at
                // size 12 in light grey. The other two tabs repeat this pattern for their own
                // label.
                tab1Label.setTextSize(15);
                tab1Label.setTextColor(Color.parseColor("#333333"));
                tab2Label.setTextSize(12);
                tab2Label.setTextColor(Color.parseColor("#999999"));
                tab3Label.setTextSize(12);
                tab3Label.setTextColor(Color.parseColor("#999999"));

                // Switching tabs resets the indicator to the first page, because setting a new
                // adapter starts the pager at page one. Until a successful load has filled the
                // URL lists, a tap does nothing.
                pageCount = mainImageUrls.size();
                pageIndicator.setText("1/" + pageCount);
                viewPager.setAdapter(mainPageAdapter);
            }
        });

        outTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the main tab, this does nothing until a successful load has built the
                // exterior list.
                if(outImageUrls == null) return;
                tab1Label.setTextSize(12);
                tab1Label.setTextColor(Color.parseColor("#999999"));
                tab2Label.setTextSize(15);
                tab2Label.setTextColor(Color.parseColor("#333333"));
                tab3Label.setTextSize(12);
                tab3Label.setTextColor(Color.parseColor("#999999"));

                // For example, two exterior URLs make the indicator read "1/2" until the first
                // swipe.
                pageCount = outImageUrls.size();
                pageIndicator.setText("1/" + pageCount);
                viewPager.setAdapter(outPageAdapter);
            }
        });

        designTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early until a successful load has built the layout list.
                if(designImageUrls == null) return;
                tab1Label.setTextSize(12);
                tab1Label.setTextColor(Color.parseColor("#999999"));
                tab2Label.setTextSize(12);
                tab2Label.setTextColor(Color.parseColor("#999999"));
                tab3Label.setTextSize(15);
                tab3Label.setTextColor(Color.parseColor("#333333"));

                // When the server sent no layout images, the single fixed entry makes this "1/1".
                pageCount = designImageUrls.size();
                pageIndicator.setText("1/" + pageCount);
                viewPager.setAdapter(designPageAdapter);
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the report screen for this cooperation and passes the id under the key
                // "cooId".
                Intent intent = new Intent(MyAuctionDetailActivity.this, AuctionStatusReportActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cooId", cooperationId);
                startActivity(intent);
            }
        });
    }

    /**
     * Required by the listener interface, and scroll progress does not affect the indicator.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position is zero-based, so one is added. For example, position 2 with pageCount 5 shows
        // "3/5". The total is correct only while pageCount matches the adapter attached by the
        // last load or tab switch.
        pageIndicator.setText((position + 1) + "/" + pageCount);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
