/*
 * Shows the details of one house listing the user published, fetched from the server by the id
 * passed in the launching intent. onCreate binds the views, starts loadDetail and wires the back
 * button. loadDetail shows a progress dialog and sends an asynchronous OkHttp form POST whose
 * callback runs off the main thread and reports back only through messages to resultHandler. The
 * handler hides the dialog, then either shows an error toast or fills the text views and the image
 * pager from the returned JSON. The activity also listens to its own ViewPager so the
 * "current/total" indicator follows the selected image.
 */
package com.example.fanglala.Activity;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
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
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPublishDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    /**
     * Read once from the intent extra "publishID" in onCreate and sent as the "publishId" form
     * field on every load.
     */
    private String publishId;
    private RelativeLayout backLayout;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private MyListener refreshListener;
    private TextView pageIndicator;

    private ImageView coverImage;
    private TextView titleView;
    private TextView priceView;
    private TextView roomInfoView;
    private TextView acreageView;
    private TextView unitPriceView;
    private TextView orientationView;
    private TextView floorView;
    private TextView typeView;
    private TextView ownerNameView;
    private TextView ownerPhoneView;
    private TextView limitYearView;
    private TextView decorationView;
    private TextView villageView;
    private TextView descView;
    /**
     * Set true by showProgress and false by hideProgress, so it tracks whether the progress dialog
     * opened by this activity is showing.
     */
    private boolean loading;
    private ViewPager viewPager;
    /**
     * Recreated empty by loadDetail before each request and filled by createImageViews once the
     * image URLs arrive, so the pager gets exactly one view per URL.
     */
    private List<ImageView> imageViews;
    private ArrayList<String> imageUrls;
    /**
     * Starts at 1 so the indicator reads "1/1" before any data arrives, and is overwritten with
     * the number of image URLs when there are any.
     */
    private int pageCount = 1;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there and may touch views. Message codes: 0 shows msg.obj as a toast, 1 renders msg.obj as
     * the listing JSON, and 2 shows a toast and then reloads.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch so the progress dialog closes for every outcome, including
            // errors.
            hideProgress();
            switch (msg.what) {
                case 0:
                    Toast.makeText(MyPublishDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // A response can arrive after the user has left the screen, so no view is
                    // updated then. isDestroyed only exists from API 17, hence the version check
                    // before calling it.
                    if (MyPublishDetailActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && MyPublishDetailActivity.this.isDestroyed())) break;
                    JSONObject obj = null;
                    try {
                        // Each get throws JSONException for a missing key, which skips every later
                        // update, including the images. Fields already set keep their new text.
                        obj = new JSONObject(msg.obj.toString());
                        MyPublishDetailActivity.this.titleView.setText(obj.get("houseTitle").toString());
                        MyPublishDetailActivity.this.roomInfoView.setText(obj.get("houseRoomInfo").toString());
                        MyPublishDetailActivity.this.acreageView.setText(obj.get("houseAcreage").toString() + "㎡");
                        MyPublishDetailActivity.this.orientationView.setText(obj.get("orientation").toString());
                        MyPublishDetailActivity.this.decorationView.setText(obj.get("decorationLevel").toString());
                        MyPublishDetailActivity.this.typeView.setText(obj.get("type").toString());
                        MyPublishDetailActivity.this.limitYearView.setText(obj.get("limitYear").toString());
                        MyPublishDetailActivity.this.villageView.setText(obj.get("villageName").toString());
                        MyPublishDetailActivity.this.priceView.setText(obj.get("housePrice").toString() + "万元");
                        MyPublishDetailActivity.this.floorView.setText(obj.get("floor").toString());
                        MyPublishDetailActivity.this.descView.setText(obj.get("houseDesc").toString());
                        MyPublishDetailActivity.this.ownerNameView.setText(obj.get("houseOwnerName").toString());
                        MyPublishDetailActivity.this.ownerPhoneView.setText(obj.get("houseOwnerPhone").toString());
                        // Price arrives in units of 万 (ten thousand yuan) and is scaled to yuan
                        // before dividing by acreage; e.g. price 300 and acreage 100 give 3000000
                        // / 100 = 30000 yuan per ㎡. An acreage of 0 gives Infinity or NaN rather
                        // than an exception. A non-numeric value leaves the unit price blank and the
                        // rest of the detail is shown.
                        try {
                        Double unitPrice = Double.parseDouble(obj.get("housePrice").toString()) * 10000 / Double.parseDouble(obj.get("houseAcreage").toString());
                        DecimalFormat df = new DecimalFormat("#0.00");
                        // Values of at least 10000 yuan per ㎡ are shown in 万 with two decimals, so
                        // 30000 becomes "3.00万元/㎡". A smaller value such as 8500 stays in yuan as
                        // "8500.00元/㎡".
                        if (unitPrice >= 10000.00) {
                            Double uPWan = unitPrice / 10000;
                            MyPublishDetailActivity.this.unitPriceView.setText(df.format(uPWan) + "万元/㎡");
                        } else {
                            MyPublishDetailActivity.this.unitPriceView.setText(df.format(unitPrice) + "元/㎡");
                        }
                        } catch (NumberFormatException e) {
                            MyPublishDetailActivity.this.unitPriceView.setText("");
                        }
                        // A fresh list is built on each response, so a reload does not append to
                        // the previous URLs.
                        MyPublishDetailActivity.this.imageUrls = new ArrayList<String>();
                        String imgs = obj.get("imgUrls").toString();
                        // The array text is compared with the literal "[]" before parsing. Only a
                        // non-empty image list switches the screen from the single cover image to
                        // the pager.
                        if(!imgs.equals("[]")) {
                            JSONArray imgsAry = new JSONArray(imgs);
                            for (int i = 0; i < imgsAry.length(); i++) {
                                MyPublishDetailActivity.this.imageUrls.add(imgsAry.get(i).toString());
                            }
                            // With three URLs the indicator starts at "1/3". onPageSelected later
                            // reads this same count.
                            MyPublishDetailActivity.this.pageCount = imgsAry.length();
                            MyPublishDetailActivity.this.pageIndicator.setText("1/" + MyPublishDetailActivity.this.pageCount);
                            MyPublishDetailActivity.this.viewPager.setVisibility(View.VISIBLE);
                            MyPublishDetailActivity.this.coverImage.setVisibility(View.GONE);
                            // Relies on loadDetail having already replaced imageViews with an
                            // empty list, so this call adds exactly one view per URL.
                            createImageViews(MyPublishDetailActivity.this.imageUrls.size());
                            viewPager.addOnPageChangeListener(MyPublishDetailActivity.this);
                            // The adapter receives both the views and the URLs, built in the same
                            // order and with the same size.
                            viewPager.setAdapter(new DetailPageAdapter(MyPublishDetailActivity.this, MyPublishDetailActivity.this.imageViews, MyPublishDetailActivity.this.imageUrls, 1));
                        }else {
                            MyPublishDetailActivity.this.pageIndicator.setText("1/1");
                            MyPublishDetailActivity.this.viewPager.setVisibility(View.GONE);
                            MyPublishDetailActivity.this.coverImage.setVisibility(View.VISIBLE);

                            // The cover image is loaded without disk caching, using these two
                            // drawables as placeholder and error images.
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.photo_zanwu)
                                    .error(R.drawable.photo_jiazaizhong)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(MyPublishDetailActivity.this)
                                    .load("")
                                    .apply(options)
                                    .into(MyPublishDetailActivity.this.coverImage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Shows the message and then starts a new load, which opens the progress dialog
                // again.
                case 2:
                    Toast.makeText(MyPublishDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadDetail();
                    break;
            }
        }
    };

    //show progress
    private void showProgress() {
        loading = true;
        ProgressModule.showProgress(this, "努力加载中！您稍候", false);
    }

    //hide progress
    private void hideProgress() {
        loading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_publish_detail);
        // Taken from the launching intent. It is read before loadDetail, which posts it to the
        // server.
        publishId = getIntent().getStringExtra("publishID");
        initViews();
        loadDetail();
        bindBackListener();
    }

    private void initViews(){
        pageIndicator = findViewById(R.id.tv_page_indicator);
        coverImage = findViewById(R.id.cover_image);
        titleView = findViewById(R.id.tv_detail_title);
        priceView = findViewById(R.id.tv_detail_price);
        roomInfoView = findViewById(R.id.tv_detail_room_info);
        acreageView = findViewById(R.id.tv_detail_acreage);
        unitPriceView = findViewById(R.id.tv_detail_unit_price);
        orientationView = findViewById(R.id.tv_detail_orientation);
        floorView = findViewById(R.id.tv_detail_floor);
        typeView = findViewById(R.id.tv_detail_type);
        ownerNameView = findViewById(R.id.tv_done_owner_name);
        ownerPhoneView = findViewById(R.id.tv_detail_owner_phone);
        limitYearView = findViewById(R.id.tv_detail_limit_year);
        decorationView = findViewById(R.id.tv_detail_decoration);
        villageView = findViewById(R.id.tv_detail_village);
        firstButton = findViewById(R.id.btn_first);
        backLayout = findViewById(R.id.rl_back);
        refreshListener = new MyListener() {
            @Override
            public void onRefresh() {
                loadDetail();
            }
        };
        // The pager is hidden or shown later by the handler, depending on whether the listing has
        // image URLs.
        viewPager = findViewById(R.id.house_detail_page_view);
        secondButton = findViewById(R.id.btn_second);
        thirdButton = findViewById(R.id.btn_third);
        descView = findViewById(R.id.tv_detail_desc);
    }

    /**
     * Adds imageNums full-size, fit-centre ImageViews to imageViews without clearing it, so the
     * list must be emptied before each call.
     */
    private void createImageViews(int imageNums){
        for(int i = 0; i < imageNums; ++i){
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViews.add(imageView);
        }
    }


    private void loadDetail(){
        showProgress();
        // Reset here, before the request, so the response handler can append views for the new
        // URLs only.
        imageViews = new ArrayList<ImageView>();
        // A delay of 0 still defers the request until the current main-thread message finishes, so
        // onCreate can return first. The network call itself is queued with enqueue and runs off
        // the main thread.
        new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            // A new client is built on each load. A connection that cannot be opened within 3
            // seconds fails and goes to onFailure.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build();
            // Reads the stored login token, falling back to the given default when none is saved.
            String token = SharedPreferencesUtils.getParam(MyPublishDetailActivity.this, "token", "").toString();
            FormBody formBody = new FormBody.Builder()
                    .add("action", "doGetMyPublishDetail")
                    .add("token", token)
                    .add("publishId", MyPublishDetailActivity.this.publishId)
                    .build();
            Request request = new Request.Builder()
                    .post(formBody)
                    .url(ConstUtils.apiUrl)
                    .build();
            Call call = okHttpClient.newCall(request);
            // Both callbacks run on an OkHttp worker thread, so they only build Messages and hand
            // them to resultHandler rather than touching views.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = "网络不给力，请刷新";
                    ProgressModule.dismissProgress();
                    resultHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A response that is not successful, or a result other than OK or NK, falls
                    // through to a generic error message so the progress dialog is dismissed.
                    if (response.isSuccessful()) {
                        // Reads the whole body as one string. The body can be consumed only once.
                        String responseResult = response.body().string();
                        JSONObject reObject = null;
                        try {
                            reObject = new JSONObject(responseResult);
                            Message msg;
                            // "OK" forwards the "data" object as text with code 1. The handler
                            // parses it again into a JSONObject.
                            if (reObject.getString("result").equals("OK")) {
                                msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = reObject.get("data").toString();
                                resultHandler.sendMessage(msg);
                                return;
                            } else if (reObject.getString("result").equals("NK")) {
                                msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = reObject.getString("errorMsg");
                                resultHandler.sendMessage(msg);
                                return;
                            }
                        } catch (JSONException e) {
                            System.out.println("json exception");
                            e.printStackTrace();
                        }
                    }
                    Message errMsg = Message.obtain();
                    errMsg.what = 0;
                    errMsg.obj = "网络不给力，请刷新";
                    resultHandler.sendMessage(errMsg);
                }
            });
        }
    }, 0);
    }

    private void bindBackListener() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen and returns to the activity that opened it.
                finish();
            }
        });
    }

    public void onPageScrolled(int i, float v, int i1) {

    }

    public void onPageSelected(int i) {
        // The page index starts at 0. Because Java evaluates left to right, i+1 is added as a
        // number before the string is joined. Selecting index 1 of 4 images shows "2/4".
        this.pageIndicator.setText(i+1 + "/" + this.pageCount);
    }

    public void onPageScrollStateChanged(int i) {

    }
}
