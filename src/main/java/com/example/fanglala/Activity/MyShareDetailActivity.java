/*
 * Shows the detail page of one shared house listing. onCreate reads the share id and a page tag
 * from the intent, then runs initViews, loadDetail and bindTabClicks in that order, because
 * loadDetail and the click listeners use the views that initViews looks up. loadDetail posts a
 * form request and sends the result to the main-thread handler as a Message. The handler fills the
 * text views, labels, image pager and share list from the returned JSON. The pager's pages are
 * three image groups placed one after another, so the tab clicks and onPageSelected work out the
 * selected tab and the page counter from the group sizes that the handler last stored.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.ShareListAdapter;
import com.example.fanglala.Adapter.PageAdapter.DetailPageAdapter;
import com.example.fanglala.Entity.ShareListEntity;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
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
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private DetailPageAdapter pageAdapter;
    /**
     * One ImageView per pager page. loadDetail replaces this list on each call, and addImageViews
     * fills it with as many views as allImageUrls has entries.
     */
    private List<ImageView> imageViews;
    private TextView pageIndexText,titleText,priceText,descText,codeText,typeText,floorText,decorationText,
            villageText,areaText,createYearText,unitPriceText,buildingTypeText,certificateYearText,
            orientationText,isOnlyText,elevatorText,elevatorRatioText,roomInfoText,commissionText,limitYearText,
            ownerNameText,ownerPhoneText,utilTimeText, shareMoneyText,totalReadText,totalSharersText,
            redPacketText;
    private RelativeLayout backLayout,firstTabLayout,secondTabLayout,thirdTabLayout;
    private TextView firstTabText,secondTabText,thirdTabText;
    /**
     * The main, out and design image lists hold each group's URLs. allImageUrls holds the three
     * groups joined in that order and is what the pager shows. The handler rebuilds all four on
     * each successful load. Tab clicks and onPageSelected read the three group sizes to map
     * between pager index and group.
     */
    private ArrayList<String> mainImageUrls = new ArrayList<>(),outImageUrls = new ArrayList<>(),designImageUrls = new ArrayList<>(),allImageUrls;
    private MyListener listener;
    /**
     * pageTag "0" selects the my-share request and shows the owner's contact details. Any other
     * value selects the in-share request and masks them. It must be present in the intent, because
     * equals is called on it.
     */
    private String pageTag,shareId;
    /**
     * Set while the progress dialog is shown and cleared when any handler message arrives.
     */
    private boolean loading;
    private TextViewGroup labelGroup;
    private List<String> labelList =new ArrayList<>();
    private ListView shareListView;
    private List<ShareListEntity> shareEntities;
    private ShareListAdapter shareListAdapter;
    private ScrollView scrollView;

    /**
     * Shows a progress dialog that cannot be cancelled. Each handler message hides it again
     * through hideLoading.
     */
    private void showLoading() {
        loading = true;
        ProgressModule.showProgress(
                this,
                "努力加载中！您稍候",
                false);
    }

    private void hideLoading() {
        loading = false;
        ProgressModule.dismissProgress();
    }

    /**
     * Posts a what=0 message, so the handler shows the text as a toast on the main thread. It is
     * callable from OkHttp's background callback.
     */
    private void sendError(String text) {
        Message msgMain = Message.obtain();
        msgMain.what=0;
        msgMain.obj=text;
        handler.sendMessage(msgMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share_detail);

        // Lets the layout draw behind a transparent status bar. Both calls need API 21, so older
        // devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);//内容延伸到状态栏下
            getWindow().setStatusBarColor(Color.TRANSPARENT);//设置顶部状态栏的背景色
        }
        getSupportActionBar().hide();
        Intent intent = getIntent();
        // A missing shareID extra leaves shareId null.
        shareId = intent.getStringExtra("shareID");
        pageTag = intent.getStringExtra("pageTag");
        initViews();
        loadDetail();
        bindTabClicks();
    }

    private void initViews(){
        pageIndexText = findViewById(R.id.my_share_detail_page_index_text);
        titleText = findViewById(R.id.my_share_detail_title_text);
        priceText = findViewById(R.id.my_share_detail_price_text);
        roomInfoText = findViewById(R.id.my_share_detail_room_info_text);
        areaText = findViewById(R.id.my_share_detail_area_text);
        unitPriceText = findViewById(R.id.my_share_detail_unit_price_text);
        orientationText = findViewById(R.id.my_share_detail_orientation_text);
        floorText = findViewById(R.id.my_share_detail_floor_text);
        typeText = findViewById(R.id.my_share_detail_type_text);
        limitYearText = findViewById(R.id.my_share_detail_limit_year_text);
        decorationText = findViewById(R.id.my_share_detail_decoration_text);
        villageText = findViewById(R.id.my_share_detail_village_text);

        ownerNameText = findViewById(R.id.my_share_detail_owner_name_text);
        ownerPhoneText = findViewById(R.id.my_share_detail_owner_phone_text);

        backLayout = findViewById(R.id.my_share_detail_back_layout);

        // Calls loadDetail again when onRefresh fires, which rebuilds the lists and adapter before
        // the request.
        listener =new MyListener() {
            @Override
            public void onRefresh() {//刷新
                loadDetail();
            }
        };

        viewPager = findViewById(R.id.my_share_detail_view_pager);

        descText = findViewById(R.id.my_share_detail_desc_text);

        firstTabLayout = findViewById(R.id.my_share_detail_first_tab_layout);
        secondTabLayout = findViewById(R.id.my_share_detail_second_tab_layout);
        thirdTabLayout = findViewById(R.id.my_share_detail_third_tab_layout);
        firstTabText = findViewById(R.id.my_share_detail_first_tab_text);
        secondTabText = findViewById(R.id.my_share_detail_second_tab_text);
        thirdTabText = findViewById(R.id.my_share_detail_third_tab_text);

        labelGroup = findViewById(R.id.my_share_detail_label_group);
        codeText = findViewById(R.id.my_share_detail_code_text);
        buildingTypeText = findViewById(R.id.my_share_detail_building_type_text);
        certificateYearText = findViewById(R.id.my_share_detail_certificate_year_text);
        isOnlyText = findViewById(R.id.my_share_detail_only_text);
        elevatorText = findViewById(R.id.my_share_detail_elevator_text);
        elevatorRatioText = findViewById(R.id.my_share_detail_elevator_ratio_text);
        commissionText = findViewById(R.id.my_share_detail_commission_text);

        createYearText = findViewById(R.id.my_share_detail_create_year_text);
        utilTimeText = findViewById(R.id.my_share_detail_util_time_text);
        shareMoneyText = findViewById(R.id.my_share_detail_share_money_text);

        totalReadText = findViewById(R.id.my_share_detail_total_read_text);
        totalSharersText = findViewById(R.id.my_share_detail_total_sharers_text);
        shareListView = findViewById(R.id.my_share_detail_share_list_view);

        redPacketText = findViewById(R.id.my_share_detail_red_packet_text);

        scrollView = findViewById(R.id.my_share_detail_scroll_view);
    }

    //加载图片View
    private void addImageViews(int imageSize){
        // Adds imageSize new views to imageViews, each filling the pager page and scaled to fit.
        // Because it appends, the caller relies on loadDetail having already replaced the list.
        // Otherwise views from an earlier load would remain in front.
        for (int i = 0; i < imageSize; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViews.add(imageView);
        }
    }

    /**
     * Resets the tab highlight to the first tab and replaces imageViews, shareEntities and the
     * share list adapter with empty ones. It then sends the request. The response reaches the
     * handler as what=1 with the data object's JSON text, or as what=0 with a message to toast.
     */
    private void loadDetail(){
        showLoading();//显示进度条

        //默认选中第一项
        firstTabText.setTextSize(15);
        firstTabText.setTextColor(Color.parseColor("#333333"));
        secondTabText.setTextSize(12);
        secondTabText.setTextColor(Color.parseColor("#999999"));
        thirdTabText.setTextSize(12);
        thirdTabText.setTextColor(Color.parseColor("#999999"));

        // A fresh list each call, so addImageViews in the handler starts counting from zero.
        imageViews = new ArrayList<>();

        shareEntities = new ArrayList<>();
        // The adapter wraps this same list object. The handler later clears and fills
        // shareEntities and then calls notifyDataSetChanged instead of creating a new adapter.
        shareListAdapter = new ShareListAdapter(this,shareEntities);
        shareListView.setAdapter(shareListAdapter);

        // With a delay of 0, the block runs on a later pass of the main looper. The network work
        // itself happens in OkHttp's enqueue, off the main thread.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS).build();//设置超时时间

                // Falls back to an empty token when none is stored.
                final String token = SharedPreferencesUtils.getParam(
                        MyShareDetailActivity.this,"token","").toString();
                FormBody body;
                // The two branches differ only in the action name. The token and shareId fields
                // are the same in both.
                if(pageTag.equals("0")){
                    body = new FormBody.Builder()
                            .add("action", "doGetMyShareDetail")
                            .add("token", token)
                            .add("shareId", shareId)
                            .build();
                }else{
                    body = new FormBody.Builder()
                            .add("action", "doGetMyInShareDetail")
                            .add("token", token)
                            .add("shareId", shareId)
                            .build();
                }

                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();
                Call call = client.newCall(request);
                // Both callbacks run on an OkHttp worker thread. Every outcome therefore goes
                // through the handler, and each path sends exactly one message, so the progress
                // dialog is always dismissed.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed connection, including the 3-second connect timeout, ends up
                        // here and produces a what=0 toast.
                        Message msgMain = Message.obtain();
                        msgMain.what=0;
                        msgMain.obj="网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msgMain);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException{
                        if(response.isSuccessful()){
                            try {
                                ResponseBody responseBody = response.body();
                                // string() reads the whole body once. A missing "result" key makes
                                // getString throw a JSONException, which falls into the catch
                                // below and sends the generic message.
                                String msg=responseBody.string();
                                JSONObject jsonObject = new JSONObject(msg);
                                // A result of "OK" forwards the data object as text, and "NK"
                                // forwards errorMsg as a toast. Any other result value sends a
                                // generic error message.
                                if(jsonObject.getString("result").equals("OK")){
                                    Message msgMain = Message.obtain();
                                    msgMain.what=1;
                                    // Only the "data" value is passed on, as text. The handler
                                    // parses it again on the main thread.
                                    msgMain.obj=jsonObject.get("data").toString();
                                    handler.sendMessage(msgMain);
                                }else if(jsonObject.getString("result").equals("NK")){
                                    Message msgMain = Message.obtain();
                                    msgMain.what=0;
                                    msgMain.obj=jsonObject.getString("errorMsg");
                                    handler.sendMessage(msgMain);
                                }else{
                                    sendError("网络不给力，请刷新");
                                }
                            } catch (JSONException e) {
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

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread. what=0 shows obj as a toast, what=1 fills the page from the data JSON text, and
     * what=2 shows a toast and then calls loadDetail again. The progress dialog is hidden first
     * for every message.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {

            hideLoading();

            switch (msg.what) {
                //错误提示
                case 0:
                    Toast.makeText(MyShareDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {


                        // In this case, any missing key makes get throw a JSONException. That
                        // skips everything after it, so fields set before the missing key keep
                        // their new text and the rest keep their old values.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        System.out.println(jsonObject);

                        titleText.setText(jsonObject.get("houseTitle").toString());
                        roomInfoText.setText(jsonObject.get("houseRoomInfo").toString());
                        areaText.setText(jsonObject.get("houseAcreage").toString()+"㎡");
                        orientationText.setText(jsonObject.get("orientation").toString());
                        decorationText.setText(jsonObject.get("decorationLevel").toString());
                        typeText.setText(jsonObject.get("type").toString());
                        limitYearText.setText(jsonObject.get("limitYear").toString());
                        villageText.setText(jsonObject.get("villageName").toString());
                        createYearText.setText(jsonObject.get("houseCreateYear").toString());
                        priceText.setText(jsonObject.get("housePrice").toString()+"万元");
                        floorText.setText(jsonObject.get("floor").toString());
                        descText.setText(jsonObject.get("houseDesc").toString());
                        codeText.setText("房源编码："+jsonObject.get("houseCode").toString());
                        buildingTypeText.setText(jsonObject.get("buildingType").toString());
                        certificateYearText.setText(jsonObject.get("houseCertificateYear").toString());
                        // The texts are shown exactly as the server sends them, with no mapping of
                        // values.
                        isOnlyText.setText(jsonObject.get("IsOnly").toString());
                        elevatorText.setText(jsonObject.get("hasElevator").toString());
                        elevatorRatioText.setText(jsonObject.get("elevatorAndHouseNumEachFloor").toString());
                        commissionText.setText(jsonObject.get("agentCommission").toString()+"%");
                        utilTimeText.setText(jsonObject.get("utillTime").toString());
                        // shareMoney fills both the price-style field and the red packet line.
                        shareMoneyText.setText("￥"+jsonObject.get("shareMoney").toString());
                        totalSharersText.setText("所有转发人数："+jsonObject.get("shareManNumAll").toString()+"人");
                        totalReadText.setText("所有转发次数："+jsonObject.get("shareReadNumAll").toString()+"次");
                        redPacketText.setText("红包金额："+jsonObject.get("shareMoney").toString()+"元");

                        //owner info
                        if(pageTag.equals("0")) {
                            ownerNameText.setText(jsonObject.get("houseOwnerName").toString());
                            ownerPhoneText.setText(jsonObject.get("houseOwnerPhone").toString());
                        }else{
                            ownerNameText.setText("***********");
                            ownerPhoneText.setText("***********");
                        }

                        //unit price
                        try {
                        // housePrice is in units of ten thousand, so it is scaled by 10000 and
                        // divided by area. For example, 300 and 100 give 30000, which is at least
                        // 10000 and is shown as "3.00万元/㎡". 50 and 100 give 5000, shown as
                        // "5000.00元/㎡". A non-numeric value is caught below and leaves the old
                        // text. A zero area gives infinity with double division, not an exception.
                        Double unitPrice = Double.parseDouble(jsonObject.get("housePrice").toString())*10000/
                                Double.parseDouble(jsonObject.get("houseAcreage").toString());
                        DecimalFormat df = new DecimalFormat("#0.00");
                        if(unitPrice>=10000){
                            Double numberForShow = unitPrice/10000;
                            unitPriceText.setText(df.format(numberForShow)+"万元/㎡");
                        }else{
                            unitPriceText.setText(df.format(unitPrice)+"元/㎡");
                        }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Replaced instead of cleared, so the old lists handed to an earlier
                        // adapter are not modified.
                        mainImageUrls = new ArrayList<>();
                        outImageUrls = new ArrayList<>();
                        designImageUrls = new ArrayList<>();
                        allImageUrls = new ArrayList<>();

                        //label
                        String[] labelArray = jsonObject.get("houseLabel").toString().split(",");
                        // An empty houseLabel still produces one element from split, which becomes
                        // one empty label view.
                        labelList.clear();
                        for(int i=0;i<labelArray.length;i++){
                            labelList.add(labelArray[i]);
                        }
                        // Clears the previous labels so a reload does not duplicate them.
                        labelGroup.removeAllViews();
                        for(int i=0;i<labelList.size();i++){
                            TextView textView = (TextView) LayoutInflater.from(MyShareDetailActivity.this).inflate(R.layout.house_label_textview_item,null);
                            textView.setText(labelList.get(i));
                            textView.setTextSize(9);
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            labelGroup.addView(textView);
                        }

                        //image
                        JSONObject imageIndexJson=new JSONObject(jsonObject.get("imgUrls").toString());
                        //main
                        if(!imageIndexJson.get("main").toString().equals("[]")) {
                            JSONArray mainImgArray = new JSONArray(imageIndexJson.get("main").toString());
                            for (int i = 0; i < mainImgArray.length(); i++) {
                                mainImageUrls.add(mainImgArray.get(i).toString());
                                allImageUrls.add(mainImgArray.get(i).toString());
                            }
                        }else{
                            mainImageUrls.add("safsdf.error.error");
                            allImageUrls.add("safsdf.error.error");
                        }
                        // Shows the counter for the first page of the main group, which matches
                        // the first-tab highlight set in loadDetail.
                        pageIndexText.setText("1"+"/"+mainImageUrls.size());
                        //out
                        if(!imageIndexJson.get("out").toString().equals("[]")) {
                            JSONArray outImgArray = new JSONArray(imageIndexJson.get("out").toString());
                            for (int i = 0; i < outImgArray.length(); i++) {
                                outImageUrls.add(outImgArray.get(i).toString());
                                allImageUrls.add(outImgArray.get(i).toString());
                            }
                        }else{
                            outImageUrls.add("safsdf.error.error");
                            allImageUrls.add("safsdf.error.error");
                        }
                        //design
                        if(!imageIndexJson.get("design").toString().equals("[]")) {
                            JSONArray designImgArray = new JSONArray(imageIndexJson.get("design").toString());
                            for (int i = 0; i < designImgArray.length(); i++) {
                                designImageUrls.add(designImgArray.get(i).toString());
                                allImageUrls.add(designImgArray.get(i).toString());
                            }
                        }else{
                            designImageUrls.add("safsdf.error.error");
                            allImageUrls.add("safsdf.error.error");
                        }

                        //create an imageview per url in allImageUrls, load them in adapter
                        addImageViews(allImageUrls.size());
                        viewPager.addOnPageChangeListener(MyShareDetailActivity.this);
                        pageAdapter = new DetailPageAdapter(MyShareDetailActivity.this,imageViews,allImageUrls,2);
                        viewPager.setAdapter(pageAdapter);

                        //load share list
                        if(shareEntities.size()!=0){
                            shareEntities.clear();
                        }
                        // If shareDetail is not an array, it is treated as an empty list.
                        JSONArray jsonArray = jsonObject.optJSONArray("shareDetail");
                        if(jsonArray==null){
                            jsonArray = new JSONArray();
                        }
                        for(int i=0;i<jsonArray.length();i++){
                            // Each entry is re-parsed from its text. A missing shareManName,
                            // readSum or shareType key throws and stops the loop, leaving the
                            // entries added so far.
                            JSONObject shareObject=new JSONObject(jsonArray.get(i).toString());
                            ShareListEntity shareListEntity = new ShareListEntity(shareObject.get("shareManName").toString(),
                                    shareObject.get("readSum").toString(),shareObject.get("shareType").toString());
                            shareEntities.add(shareListEntity);
                        }
                        // Called after the list is filled, so the ListView redraws with the new
                        // entries.
                        shareListAdapter.notifyDataSetChanged();

                        // Returns to the top once the content has changed.
                        scrollView.smoothScrollTo(0, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();;
                    }
                    break;
                case 2:
                    Toast.makeText(MyShareDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Reloads after showing the message. loadDetail shows the progress dialog
                    // again.
                    loadDetail();
                    break;
            }
        }

    };

    /**
     * Besides the back button, each tab gets the same highlight as onPageSelected and jumps to the
     * first page of its group. The first group starts at index 0, the second at the main size, and
     * the third at main plus out sizes. Until a load succeeds, the three lists are empty and the
     * counters read "1/0".
     */
    private void bindTabClicks(){

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        firstTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstTabText.setTextSize(15);
                firstTabText.setTextColor(Color.parseColor("#333333"));
                secondTabText.setTextSize(12);
                secondTabText.setTextColor(Color.parseColor("#999999"));
                thirdTabText.setTextSize(12);
                thirdTabText.setTextColor(Color.parseColor("#999999"));
                pageIndexText.setText("1"+"/"+mainImageUrls.size());
                // Passing false switches pages without scrolling animation. onPageSelected still
                // fires on a page change and sets the same highlight and counter again.
                viewPager.setCurrentItem(0, false);
            }
        });

        secondTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstTabText.setTextSize(12);
                firstTabText.setTextColor(Color.parseColor("#999999"));
                secondTabText.setTextSize(15);
                secondTabText.setTextColor(Color.parseColor("#333333"));
                thirdTabText.setTextSize(12);
                thirdTabText.setTextColor(Color.parseColor("#999999"));
                pageIndexText.setText("1"+"/"+outImageUrls.size());
                // With main 3 and out 2, the second tab jumps to index 3 and shows "1/2".
                viewPager.setCurrentItem(0+mainImageUrls.size(), false);
            }
        });

        thirdTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstTabText.setTextSize(12);
                firstTabText.setTextColor(Color.parseColor("#999999"));
                secondTabText.setTextSize(12);
                secondTabText.setTextColor(Color.parseColor("#999999"));
                thirdTabText.setTextSize(15);
                thirdTabText.setTextColor(Color.parseColor("#333333"));
                pageIndexText.setText("1"+"/"+designImageUrls.size());
                // With main 3 and out 2, the third tab jumps to index 5.
                viewPager.setCurrentItem(0+mainImageUrls.size()+outImageUrls.size(), false);
            }
        });

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Finds the group by comparing the index with the running group sizes, then shows the position
     * within that group. For example, with main 3, out 2 and design 1, index 4 is in the out group
     * and shows 4+1-3 = "2/2", and index 5 falls to the design group and shows 5+1-3-2 = "1/1".
     */
    @Override
    public void onPageSelected(int i) {
        if(i<mainImageUrls.size()){
            firstTabText.setTextSize(15);
            firstTabText.setTextColor(Color.parseColor("#333333"));
            secondTabText.setTextSize(12);
            secondTabText.setTextColor(Color.parseColor("#999999"));
            thirdTabText.setTextSize(12);
            thirdTabText.setTextColor(Color.parseColor("#999999"));
            pageIndexText.setText((i+1)+"/"+mainImageUrls.size());
        }else if(i<mainImageUrls.size()+outImageUrls.size()){
            firstTabText.setTextSize(12);
            firstTabText.setTextColor(Color.parseColor("#999999"));
            secondTabText.setTextSize(15);
            secondTabText.setTextColor(Color.parseColor("#333333"));
            thirdTabText.setTextSize(12);
            thirdTabText.setTextColor(Color.parseColor("#999999"));
            pageIndexText.setText((i+1-mainImageUrls.size())+"/"+outImageUrls.size());
        }else{
            firstTabText.setTextSize(12);
            firstTabText.setTextColor(Color.parseColor("#999999"));
            secondTabText.setTextSize(12);
            secondTabText.setTextColor(Color.parseColor("#999999"));
            thirdTabText.setTextSize(15);
            thirdTabText.setTextColor(Color.parseColor("#333333"));
            pageIndexText.setText((i+1-mainImageUrls.size()-outImageUrls.size())+"/"+designImageUrls.size());
        }

    }
}
