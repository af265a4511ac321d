/*
 * Shows one house listing and runs the actions on it: loading, sharing, changing its status,
 * submitting it for review, editing and deleting. Each server call is an OkHttp form POST to
 * ConstUtils.apiUrl that carries an action name, the stored token and houseId. The callbacks run
 * off the main thread and pass results to the single handler as a Message whose what code picks
 * the work. The detail answer (code 1) fills the views, the image pager and the permission flags
 * that the more menu and the share buttons read later. The editable record (code 6) is what
 * validateHouseInfo checks before a submission.
 */
package com.example.fanglala.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Activity.ScreenshotShare.ScreenshotShareSelectActivity;
import com.example.fanglala.Adapter.PageAdapter.DetailPageAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.AuctionView;
import com.example.fanglala.View.MyHouseDetailActivityBarView;
import com.example.fanglala.View.ShareView;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPageChangeListener so the pager can keep the three image tabs and the page counter
 * in step with the visible picture. Only onPageSelected does any work; the other two callbacks are
 * empty.
 */
public class MyHouseDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private RelativeLayout backLayout;
    private RelativeLayout mainImagesTab;
    private RelativeLayout outImagesTab;
    private RelativeLayout designImagesTab;
    /**
     * moreLayout is the button that opens the more menu and also the anchor that the bubble bar
     * points at. Handler code 1 hides it when no menu action is permitted.
     */
    private RelativeLayout moreLayout;

    /**
     * Each detail answer enables, greys out or hides these four share buttons according to its
     * can1st, can2nd, canSharePhoto and canShareH5 values.
     */
    private Button shareWxButton;
    private Button photoShareButton;
    private Button shareButton;
    private Button secondShareButton;

    private TextView titleText;
    private ViewPager imageViewPager;
    private TextViewGroup houseLabelGroup;
    private TextView buildingTypeText;
    private TextView houseCertificateYearText;
    private TextView isOnlyText;
    private TextView hasElevatorText;
    private TextView elevatorAndHouseNumText;
    private TextView agentCommissionText;
    private TextView houseCreateYearText;
    private TextView unitPriceText;
    private TextView priceText;
    private TextView houseCompositionText;
    private TextView acreageText;
    private TextView orientationText;
    private TextView floorText;
    private TextView typeText;
    private TextView houseOwnerNameText;
    private TextView limitYearText;
    private TextView decorationLevelText;
    private TextView villageNameText;
    private TextView houseOwnerPhoneText;
    /**
     * Shows the position within the current image group as "k/n", not the position within the
     * whole pager.
     */
    private TextView pageIndicator;
    private TextView statusText;
    /**
     * The tab texts mark the current image group: 15sp dark text for the selected tab and 12sp
     * grey text for the other two.
     */
    private TextView mainTabText;
    private TextView outTabText;
    private TextView designTabText;
    private TextView houseCodeText;
    private TextView houseDescText;
    private TextView mainSellPointText;
    private TextView sellerAttitudeText;
    private TextView villageMatchingText;

    private DetailPageAdapter pageAdapter;
    /**
     * Every loadHouseDetail call replaces this with an empty list, and handler code 1 then adds
     * one view per entry of allImageUrls. That keeps the views and the adapter's URL list the same
     * length and aligned by index.
     */
    private List<ImageView> imageViews;
    private MyHouseDetailActivityBarView actionBarView;

    /**
     * Comes from the "houseID" extra in onCreate. It is sent as the houseId form field with every
     * request and passed to the share, cooperation, screenshot and edit screens.
     */
    private String houseId;

    /**
     * Per-group URL lists, rebuilt from each detail answer. A group without images holds the
     * single placeholder "error", so no group is empty after a load. allImageUrls is main, then
     * out, then design; the pager shows it, and the tab offsets depend on that order.
     */
    private ArrayList<String> mainImageUrls;
    private ArrayList<String> outImageUrls;
    private ArrayList<String> designImageUrls;
    private ArrayList<String> allImageUrls;

    /**
     * Passed to ShareView and AuctionView. Its onSuccess reloads the detail, so the share and
     * cooperation state shown here follows what happened in those dialogs.
     */
    private MyListener shareListener;
    private ShareView shareView;
    private AuctionView auctionView;

    /**
     * Permission flags set by each detail answer; any value other than "0" means allowed.
     * initActionBarView reads them when the more menu opens and hides one bar button for each
     * false flag. All are false until the first answer arrives.
     */
    private boolean canDelete;
    private boolean canUpdate;
    private boolean canCooperation;
    private boolean canSubmitForVerify;
    private boolean canUpdateStatusAsDown;
    private boolean canUpdateStatusAsSold;

    /**
     * The editable record from the doGetHouseInfoForUpdate answer (handler code 6). It is null
     * until that answer arrives, and validateHouseInfo refuses to check anything before then.
     */
    private JSONObject houseInfoForUpdate;

    /**
     * Labels from the latest detail answer. They are cleared and refilled before the label views
     * are rebuilt, so reloads never add duplicates.
     */
    private List<String> houseLabels = new ArrayList<>();

    /**
     * The first main image, decoded by loadMainImage and shrunk by compressThumbnail. It serves as
     * the preview picture of shared links and stays null when the first main image is the
     * placeholder or fails to decode.
     */
    private Bitmap thumbnailBitmap;

    /**
     * The WeChat target chosen in a share dialog. It is stored before the share request is sent
     * because handler codes 4 and 8 read it only when the server answers.
     */
    private int shareScene;
    /**
     * Becomes true once the thumbnail step is over: at once when the first main image is the
     * placeholder, or through code 5 after a download decoded. Until then shareToWeChat shows only
     * a wait toast.
     */
    private boolean shareReady = false;
    private boolean loading;

    /**
     * Shows the progress dialog for loadHouseDetail. Any message that reaches the handler,
     * whatever its code, takes it down again through hideLoading.
     */
    private void showLoading(){
        this.loading = true;
        ProgressModule.showProgress(this,"努力加载中！您稍候",false);
    }

    /**
     * Called at the top of every handler message, so toast-only codes such as 7 also close the
     * progress dialog.
     */
    private void hideLoading(){
        this.loading = false;
        ProgressModule.dismissProgress();
    }


    /**
     * Loads no data; onResume does that, including on first start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_house_detail);
        // From API 21 the layout is drawn under a transparent status bar, so the image pager
        // reaches the top edge of the screen.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is hidden because the layout draws its own title and back area.
        actionBar.hide();

        Intent intent = getIntent();
        // Read before findViews and setListeners, because the click handlers registered there send
        // this id.
        houseId = intent.getStringExtra("houseID");

        findViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the tabs to the main group and reloads the detail on every resume. Changes made
        // on the edit screen or in a share dialog therefore show as soon as the user returns.
        mainTabText.setTextSize(15);
        mainTabText.setTextColor(Color.parseColor("#333333"));

        outTabText.setTextSize(12);
        outTabText.setTextColor(Color.parseColor("#999999"));

        designTabText.setTextSize(12);
        designTabText.setTextColor(Color.parseColor("#999999"));

        loadHouseDetail();
    }

    /**
     * Builds a new bubble menu anchored to moreLayout each time it opens, so the hidden buttons
     * follow the flags of the latest detail answer. The six hide calls map in order to submit,
     * edit, delete, take down, mark sold and cooperate.
     */
    private void initActionBarView() {
        actionBarView = (MyHouseDetailActivityBarView) new MyHouseDetailActivityBarView(this).setClickedView(moreLayout).calBar(true).setTransParentBackground()
                .setPosition(new BubbleDialog.Position[]{BubbleDialog.Position.BOTTOM});

        if (!canSubmitForVerify) {
            actionBarView.hideFirstButton();
        }
        if (!canUpdate) {
            actionBarView.hideSecondButton();
        }
        if (!canDelete) {
            actionBarView.hideThirdButton();
        }
        if (!canUpdateStatusAsDown) {
            actionBarView.hideFourthButton();
        }
        if (!canUpdateStatusAsSold) {
            actionBarView.hideFifthButton();
        }
        if (!canCooperation) {
            actionBarView.hideSixthButton();
        }


        // Dispatches on the exact label text of the tapped button and closes the bar first. Take
        // down, mark sold and submit post code 2 on OK (server message, then reload), and delete
        // posts code 3 (finish). Every NK answer posts its errorMsg as code 0.
        actionBarView.setOnClickCustomButtonListener(new MyHouseDetailActivityBarView.OnClickCustomButtonListener() {
            @Override
            public void onButtonClick(String buttonText) {
                actionBarView.hide();
                // Takes the listing down at once, without a confirmation dialog.
                if (buttonText.equals("下架房源")) {
                    // A delay of 0 only defers building the call to a later turn of the main loop.
                    // enqueue then runs the request on OkHttp's own threads, so the UI never waits
                    // on the network.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Each action builds its own client with a 3 second connect timeout. A
                            // failed connection goes to onFailure, which posts the fixed retry
                            // text as code 0.
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                            RequestBody body = new FormBody.Builder()
                                    .add("action", "doChangeHouseStatusAsDown")
                                    .add("token", SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString())
                                    .add("houseId", houseId)
                                    .build();

                            final Request request = new Request.Builder()
                                    .post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();

                            Call call = client.newCall(request);

                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    handler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Runs on a background thread, so it only parses the body and
                                    // posts a Message; views change only in the handler. A non-2xx
                                    // status posts nothing, and a body that is not JSON is only
                                    // logged.
                                    if (response.isSuccessful()) {
                                        String str = null;
                                        try {
                                            str = response.body().string();
                                            JSONObject json = new JSONObject(str);

                                            // The server answers with result "OK" or "NK"; any
                                            // other value posts nothing.
                                            if (json.getString("result").equals("OK")) {
                                                //反馈成功
                                                Message message = Message.obtain();
                                                // Code 2 shows data as a toast and reloads the
                                                // detail, so the new status and the changed
                                                // permissions appear.
                                                message.what = 2;
                                                message.obj = json.getString("data");
                                                handler.sendMessage(message);

                                            } else if (json.getString("result").equals("NK")) {
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = json.getString("errorMsg");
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
                } else if (buttonText.equals("标记房源为已销售")) {
                    // Same flow as taking the listing down, with the action
                    // doChangeHouseStatusAsSold. On OK the reload shows the sold status.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                            RequestBody body = new FormBody.Builder()
                                    .add("action", "doChangeHouseStatusAsSold")
                                    .add("token", SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString())
                                    .add("houseId", houseId)
                                    .build();

                            final Request request = new Request.Builder()
                                    .post(body)
                                    .url(ConstUtils.apiUrl)
                                    .build();

                            Call call = client.newCall(request);

                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    handler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        String str = null;
                                        try {
                                            str = response.body().string();
                                            JSONObject json = new JSONObject(str);
                                            System.out.println(json);
                                            // An OK answer goes through code 2, whose reload
                                            // brings in the new status and the permissions that
                                            // follow from it.
                                            if (json.getString("result").equals("OK")) {
                                                //反馈成功
                                                Message message = Message.obtain();
                                                message.what = 2;
                                                message.obj = json.getString("data");
                                                handler.sendMessage(message);

                                            } else if (json.getString("result").equals("NK")) {
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = json.getString("errorMsg");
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

                } else if (buttonText.equals("求合作")) {
                    // The cooperation dialog gets shareListener, so a successful request made
                    // there reloads this screen.
                    auctionView = new AuctionView(MyHouseDetailActivity.this, houseId, shareListener);
                    auctionView.show();
                } else if (buttonText.equals("提交审核")) {
                    // Sends the submission only when the editable record passes every check. On
                    // failure validateHouseInfo has already shown the first missing item, so
                    // nothing more happens here.
                    if (validateHouseInfo()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();

                                String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                                // Unlike the status changes, this body sends the token read just
                                // above instead of reading the preferences a second time.
                                RequestBody body = new FormBody.Builder()
                                        .add("action", "doSubmitHouseForVerify")
                                        .add("token", token)
                                        .add("houseId", houseId)
                                        .build();

                                final Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();

                                Call call = client.newCall(request);

                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            String str = null;
                                            try {
                                                str = response.body().string();
                                                JSONObject json = new JSONObject(str);

                                                if (json.getString("result").equals("OK")) {
                                                    //反馈成功
                                                    Message message = Message.obtain();
                                                    // Code 2 shows the server's message and reloads,
                                                    // which refreshes canSubmitForVerify and the other
                                                    // flags.
                                                    message.what = 2;
                                                    message.obj = json.getString("data");
                                                    handler.sendMessage(message);

                                                } else if (json.getString("result").equals("NK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    message.obj = json.getString("errorMsg");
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
                } else if (buttonText.equals("编辑房源")) {
                    // The edit screen gets the id under the key "houseId", while this screen
                    // itself reads "houseID". onResume reloads the detail after the edit screen
                    // returns.
                    if (canUpdate) {
                        Intent intent = new Intent(MyHouseDetailActivity.this, UpdateHouseActivity.class);
                        intent.putExtra("houseId", houseId);
                        startActivity(intent);
                    }
                } else if (buttonText.equals("删除房源")) {
                    // Deletion needs a confirmation: the request is made only from the positive
                    // button, and the negative button just closes the dialog.
                    if (canDelete) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyHouseDetailActivity.this);
                        builder.setTitle("确认删除房源");
                        builder.setMessage("被删除的房源将不可被恢复，请慎重考虑！");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        OkHttpClient client = new OkHttpClient.Builder()
                                                .connectTimeout(3, TimeUnit.SECONDS)
                                                .build();

                                        String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                                        // doRemoveHouse succeeds with no data field needed; code 3
                                        // carries no object.
                                        RequestBody body = new FormBody.Builder()
                                                .add("action", "doRemoveHouse")
                                                .add("token", token)
                                                .add("houseId", houseId)
                                                .build();

                                        final Request request = new Request.Builder()
                                                .post(body)
                                                .url(ConstUtils.apiUrl)
                                                .build();

                                        Call call = client.newCall(request);

                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = "网络不给力，请刷新";
                                                ProgressModule.dismissProgress();
                                                handler.sendMessage(message);
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                if (response.isSuccessful()) {
                                                    String str = null;
                                                    try {
                                                        str = response.body().string();
                                                        JSONObject json = new JSONObject(str);

                                                        if (json.getString("result").equals("OK")) {
                                                            //反馈成功
                                                            Message message = Message.obtain();
                                                            // Code 3 shows a success toast and finishes the
                                                            // screen, because the listing no longer exists.
                                                            message.what = 3;
                                                            handler.sendMessage(message);

                                                        } else if (json.getString("result").equals("NK")) {
                                                            Message message = Message.obtain();
                                                            message.what = 0;
                                                            message.obj = json.getString("errorMsg");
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
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();

                    } else {
                        // Shown when the delete label is tapped while canDelete is false at that
                        // moment.
                        Toast.makeText(MyHouseDetailActivity.this, "该房源不可删除，请联系管理员", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Binds every view of activity_my_house_detail and creates shareListener. It must run before
     * setListeners, which attaches handlers to these fields.
     */
    private void findViews() {
        pageIndicator = (TextView) findViewById(R.id.page_indicator);

        titleText = (TextView) findViewById(R.id.house_detail_title);

        priceText = (TextView) findViewById(R.id.price_text);
        houseCompositionText = (TextView) findViewById(R.id.house_composition_text);
        acreageText = (TextView) findViewById(R.id.acreage_text);
        unitPriceText = (TextView) findViewById(R.id.unit_price_text);
        orientationText = (TextView) findViewById(R.id.orientation_text);
        floorText = (TextView) findViewById(R.id.floor_text);
        typeText = (TextView) findViewById(R.id.type_text);

        houseOwnerNameText = (TextView) findViewById(R.id.house_owner_name_text);

        limitYearText = (TextView) findViewById(R.id.limit_year_text);
        decorationLevelText = (TextView) findViewById(R.id.decoration_level_text);
        villageNameText = (TextView) findViewById(R.id.village_name_text);
        houseOwnerPhoneText = (TextView) findViewById(R.id.house_owner_phone_text);
        statusText = (TextView) findViewById(R.id.house_status_text);
        backLayout = (RelativeLayout) findViewById(R.id.house_detail_back_layout);
        // A reload is the only reaction to a successful share or cooperation dialog; the dialogs
        // themselves decide what counts as success.
        shareListener = new MyListener() {
            @Override
            public void onSuccess() {
                loadHouseDetail();
            }
        };
        imageViewPager = (ViewPager) findViewById(R.id.house_image_view_pager);

        houseDescText = (TextView) findViewById(R.id.house_descibe_text);

        mainImagesTab = (RelativeLayout) findViewById(R.id.tab_house_main_images);
        outImagesTab = (RelativeLayout) findViewById(R.id.tab_house_out_images);
        designImagesTab = (RelativeLayout) findViewById(R.id.tab_house_design_images);

        mainTabText = (TextView) findViewById(R.id.main_image_tab_textview);
        outTabText = (TextView) findViewById(R.id.out_image_tab_textview);
        designTabText = (TextView) findViewById(R.id.design_image_tab_textview);
        //标签
        houseLabelGroup = (TextViewGroup) findViewById(R.id.house_label);

        houseCodeText = (TextView) findViewById(R.id.house_code_text);
        mainSellPointText = (TextView) findViewById(R.id.house_main_sell_point_text);
        sellerAttitudeText = (TextView) findViewById(R.id.house_seller_attitude_text);
        villageMatchingText = (TextView) findViewById(R.id.village_matching_text);
        moreLayout = (RelativeLayout) findViewById(R.id.more_layout_body);

        photoShareButton = (Button) findViewById(R.id.photo_share_button);
        shareWxButton = (Button) findViewById(R.id.wechat_share_button);
        shareButton = (Button) findViewById(R.id.share_button);
        secondShareButton = (Button) findViewById(R.id.second_share_button);

        buildingTypeText = (TextView) findViewById(R.id.building_type_text);
        houseCertificateYearText = (TextView) findViewById(R.id.house_certificate_year_text);
        isOnlyText = (TextView) findViewById(R.id.is_only_text);
        hasElevatorText = (TextView) findViewById(R.id.has_elevator_text);
        elevatorAndHouseNumText = (TextView) findViewById(R.id.elevator_and_house_num_text);
        agentCommissionText = (TextView) findViewById(R.id.agent_commission_text);
        houseCreateYearText = (TextView) findViewById(R.id.house_create_year_text);
    }

    /**
     * Appends count new image views that fill the pager page and keep their aspect ratio with
     * FIT_CENTER. The list holds only this load's views because loadHouseDetail replaced it with
     * an empty one just before.
     */
    private void initImageViews(int count) {
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(this);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViews.add(image);
        }
    }

    /**
     * Sends two independent requests at once: doGetHouseDetail for the display (code 1) and
     * doGetHouseInfoForUpdate for the editable record (code 6). They can answer in either order,
     * and the first message the handler receives closes the progress dialog. Both turn a non-2xx
     * status into the retry toast.
     */
    private void loadHouseDetail() {
        showLoading();

        // A new list for each load; handler code 1 fills it through initImageViews just before the
        // adapter is built.
        imageViews = new ArrayList<ImageView>();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                RequestBody body = new FormBody.Builder()
                        .add("action", "doGetHouseDetail")
                        .add("token", token)
                        .add("houseId", houseId)
                        .build();

                final Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String str = null;
                            try {
                                str = response.body().string();
                                JSONObject json = new JSONObject(str);
                                System.out.println(json);
                                if (json.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    // data is passed on as JSON text and parsed again on the main
                                    // thread by handler code 1.
                                    message.obj = json.get("data").toString();
                                    handler.sendMessage(message);

                                } else if (json.getString("result").equals("NK")) {

                                    //反馈失败
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = json.getString("errorMsg");
                                    handler.sendMessage(message);
                                }

                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();

                            }

                        } else {
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = "网络不给力，请刷新";
                            handler.sendMessage(message);
                        }
                    }
                });
            }
        }, 0);



        // The second request fetches the raw record that the edit screen works on. This screen
        // keeps it only for the submission checks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                String t = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                RequestBody b = new FormBody.Builder()
                        .add("action", "doGetHouseInfoForUpdate")
                        .add("token", t)
                        .add("houseId", houseId)
                        .build();

                final Request r = new Request.Builder()
                        .post(b)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call c = client.newCall(r);

                c.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String str = null;
                            try {
                                str = response.body().string();
                                System.out.println(str);
                                JSONObject json = new JSONObject(str);

                                if (json.getString("result").equals("OK")) {

                                    Message message = Message.obtain();
                                    // Code 6 only stores the record and changes no view.
                                    message.what = 6;
                                    message.obj = json.get("data").toString();
                                    handler.sendMessage(message);
                                } else if (json.getString("result").equals("NK")) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = json.getString("errorMsg");
                                    handler.sendMessage(message);
                                }

                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        } else {
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = "网络不给力，请刷新";
                            handler.sendMessage(message);
                        }
                    }
                });
            }
        }, 0);
    }

    /**
     * Registers every click handler. Each one reads fields at click time, so data from the latest
     * load is used even though the handlers are set only once in onCreate.
     */
    private void setListeners() {
        photoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the description to the clipboard, shows the paste hint (code 7) and opens
                // the screenshot share screen. agentCommission and houseCode are passed as
                // displayed, so they carry the "%" suffix and the "房源编码：" prefix added by handler
                // code 1.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", houseDescText.getText().toString()));

                Message message = Message.obtain();
                message.what = 7;
                handler.sendMessage(message);

                Intent screenshotIntent = new Intent(MyHouseDetailActivity.this, ScreenshotShareSelectActivity.class);

                screenshotIntent.putExtra("houseId", houseId);
                screenshotIntent.putExtra("agentCommission", agentCommissionText.getText().toString());
                screenshotIntent.putExtra("houseCode", houseCodeText.getText().toString());

                startActivity(screenshotIntent);
            }
        });

        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every tap so that it uses the current permission flags.
                initActionBarView();
                actionBarView.show();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first-time share dialog; a success there reloads the detail through
                // shareListener.
                shareView = new ShareView(MyHouseDetailActivity.this, houseId, shareListener);
                shareView.show();
            }
        });

        secondShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A bottom sheet with moments, chat and cancel options. The description is copied
                // to the clipboard as soon as it opens, before any option is chosen.
                final Dialog dialog = new Dialog(MyHouseDetailActivity.this, R.style.dialog_bottom_full);

                View view = LayoutInflater.from(MyHouseDetailActivity.this).inflate(R.layout.share_dialog_content, null);

                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", houseDescText.getText().toString()));

                view.findViewById(R.id.share_moments).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The scene must be stored before the request, because handler code 4
                        // reads it when the answer arrives.
                        shareScene = SendMessageToWX.Req.WXSceneTimeline;
                        dialog.dismiss();

                        Message message = Message.obtain();
                        message.what = 7;
                        handler.sendMessage(message);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();

                                String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                                // The do2ndShare answer carries shareId, shareKey, sign and
                                // shareTitle, which handler code 4 turns into the link it sends.
                                RequestBody body = new FormBody.Builder()
                                        .add("action", "do2ndShare")
                                        .add("token", token)
                                        .add("houseId", houseId)
                                        .build();

                                final Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();

                                Call call = client.newCall(request);

                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            String str = null;
                                            try {
                                                str = response.body().string();
                                                JSONObject json = new JSONObject(str);

                                                if (json.getString("result").equals("OK")) {
                                                    //反馈成功
                                                    Message message = Message.obtain();
                                                    // Code 4 builds the link itself from the returned
                                                    // keys instead of using a ready URL.
                                                    message.what = 4;
                                                    message.obj = json.get("data").toString();
                                                    handler.sendMessage(message);

                                                } else if (json.getString("result").equals("NK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    message.obj = json.getString("errorMsg");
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
                });

                view.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same request as the moments option; only the stored scene differs.
                        shareScene = SendMessageToWX.Req.WXSceneSession;
                        dialog.dismiss();
                        Message message = Message.obtain();
                        message.what = 7;
                        handler.sendMessage(message);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3, TimeUnit.SECONDS)
                                        .build();

                                String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                                RequestBody body = new FormBody.Builder()
                                        .add("action", "do2ndShare")
                                        .add("token", token)
                                        .add("houseId", houseId)
                                        .build();

                                final Request request = new Request.Builder()
                                        .post(body)
                                        .url(ConstUtils.apiUrl)
                                        .build();

                                Call call = client.newCall(request);

                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        ProgressModule.dismissProgress();
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            String str = null;
                                            try {
                                                str = response.body().string();
                                                JSONObject json = new JSONObject(str);

                                                if (json.getString("result").equals("OK")) {
                                                    //反馈成功
                                                    Message message = Message.obtain();
                                                    message.what = 4;
                                                    message.obj = json.get("data").toString();
                                                    handler.sendMessage(message);

                                                } else if (json.getString("result").equals("NK")) {
                                                    Message message = Message.obtain();
                                                    message.what = 0;
                                                    message.obj = json.getString("errorMsg");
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
                });

                view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // After showing, the window is stretched to full width, sized to its content and
                // pinned to the bottom with a fully transparent background. The inflated layout
                // alone draws the sheet.
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                Window dialogWindow = dialog.getWindow();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                params.copyFrom(dialogWindow.getAttributes());
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setAttributes(params);
            }
        });

        mainImagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab taps are ignored until the first detail answer has created the URL lists.
                if(mainImageUrls == null) return;
                mainTabText.setTextSize(15);
                mainTabText.setTextColor(Color.parseColor("#333333"));

                outTabText.setTextSize(12);
                outTabText.setTextColor(Color.parseColor("#999999"));

                designTabText.setTextSize(12);
                designTabText.setTextColor(Color.parseColor("#999999"));

                pageIndicator.setText("1/" + mainImageUrls.size());
                // Jumping to page 0 also calls onPageSelected, which applies the same styling and
                // counter again.
                imageViewPager.setCurrentItem(0);
            }
        });

        outImagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A group always has at least one entry after a load, so the counter never shows
                // "1/0".
                if(outImageUrls == null) return;
                mainTabText.setTextSize(12);
                mainTabText.setTextColor(Color.parseColor("#999999"));

                outTabText.setTextSize(15);
                outTabText.setTextColor(Color.parseColor("#333333"));

                designTabText.setTextSize(12);
                designTabText.setTextColor(Color.parseColor("#999999"));

                pageIndicator.setText("1/" + outImageUrls.size());
                // The out group starts right after the main group. With 3 main and 2 out images,
                // this tab shows "1/2" and jumps to page 3.
                imageViewPager.setCurrentItem(mainImageUrls.size());
            }
        });

        designImagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(designImageUrls == null) return;
                mainTabText.setTextSize(12);
                mainTabText.setTextColor(Color.parseColor("#999999"));

                outTabText.setTextSize(12);
                outTabText.setTextColor(Color.parseColor("#999999"));

                designTabText.setTextSize(15);
                designTabText.setTextColor(Color.parseColor("#333333"));

                pageIndicator.setText("1/" + designImageUrls.size());
                // The design group starts after main and out. With 3 main, 2 out and 4 design
                // images, this is page 5 and the counter shows "1/4".
                imageViewPager.setCurrentItem(mainImageUrls.size() + outImageUrls.size());
            }
        });

        // Link share that needs a login. After a target is chosen the stored token is checked, and
        // an empty token opens LoginActivity instead of sending a request. The description is
        // copied when the sheet opens and again just before the request.
        shareWxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", houseDescText.getText().toString()));


                final Dialog dialog = new Dialog(MyHouseDetailActivity.this, R.style.dialog_bottom_full);

                View view = LayoutInflater.from(MyHouseDetailActivity.this).inflate(R.layout.share_dialog_content, null);

                view.findViewById(R.id.share_moments).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                        Message message = Message.obtain();
                        message.what = 7;
                        handler.sendMessage(message);

                        shareScene = SendMessageToWX.Req.WXSceneTimeline;

                        String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();
                        // The preference is read with "" as default, so a missing token arrives
                        // here as the empty string.
                        if (token == null || token.equals("")){
                            Toast.makeText(MyHouseDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                            Intent loginIntent = new Intent(MyHouseDetailActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }else {

                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("text", houseDescText.getText().toString()));

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(3, TimeUnit.SECONDS)
                                            .build();

                                    String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                                    // The doShareToWxWithoutMoney answer holds a ready shareUrl
                                    // and shareTitle, which handler code 8 passes on unchanged.
                                    RequestBody body = new FormBody.Builder()
                                            .add("action", "doShareToWxWithoutMoney")
                                            .add("token", token)
                                            .add("houseId", houseId)
                                            .build();

                                    final Request request = new Request.Builder()
                                            .post(body)
                                            .url(ConstUtils.apiUrl)
                                            .build();

                                    Call call = client.newCall(request);

                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            ProgressModule.dismissProgress();
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                String str = null;
                                                try {
                                                    str = response.body().string();
                                                    JSONObject json = new JSONObject(str);

                                                    if (json.getString("result").equals("OK")) {
                                                        //反馈成功
                                                        Message message = Message.obtain();
                                                        // Code 8 sends the server's link to WeChat with the
                                                        // scene stored above.
                                                        message.what = 8;
                                                        message.obj = json.get("data").toString();
                                                        handler.sendMessage(message);

                                                    } else if (json.getString("result").equals("NK")) {
                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = json.getString("errorMsg");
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
                    }
                });

                view.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Message message = Message.obtain();
                        message.what = 7;
                        handler.sendMessage(message);

                        // Chat target; otherwise this is identical to the moments option.
                        shareScene = SendMessageToWX.Req.WXSceneSession;

                        String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();
                        if (token == null || token.equals("")){
                            Toast.makeText(MyHouseDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                            Intent loginIntent = new Intent(MyHouseDetailActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }else {

                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("text", houseDescText.getText().toString()));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(3, TimeUnit.SECONDS)
                                            .build();

                                    String token = SharedPreferencesUtils.getParam(MyHouseDetailActivity.this, "token", "").toString();

                                    RequestBody body = new FormBody.Builder()
                                            .add("action", "doShareToWxWithoutMoney")
                                            .add("token", token)
                                            .add("houseId", houseId)
                                            .build();

                                    final Request request = new Request.Builder()
                                            .post(body)
                                            .url(ConstUtils.apiUrl)
                                            .build();

                                    Call call = client.newCall(request);

                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            ProgressModule.dismissProgress();
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                String str = null;
                                                try {
                                                    str = response.body().string();
                                                    JSONObject json = new JSONObject(str);

                                                    if (json.getString("result").equals("OK")) {
                                                        //反馈成功
                                                        Message message = Message.obtain();
                                                        message.what = 8;
                                                        message.obj = json.get("data").toString();
                                                        handler.sendMessage(message);

                                                    } else if (json.getString("result").equals("NK")) {
                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = json.getString("errorMsg");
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
                    }
                });

                view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                Window dialogWindow = dialog.getWindow();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                params.copyFrom(dialogWindow.getAttributes());
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialogWindow.setAttributes(params);
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Maps a pager index to its group through the order of allImageUrls and shows the position
     * within that group. With 3 main, 2 out and 4 design images: index 2 shows "3/3" on main,
     * index 4 shows 4+1-3 = "2/2" on out, and index 6 shows 6+1-3-2 = "2/4" on design. The counts
     * include "error" placeholders, so an empty group still takes one page.
     */
    @Override
    public void onPageSelected(int i) {
        if (i < mainImageUrls.size()) {
            mainTabText.setTextSize(15);
            mainTabText.setTextColor(Color.parseColor("#333333"));

            outTabText.setTextSize(12);
            outTabText.setTextColor(Color.parseColor("#999999"));

            designTabText.setTextSize(12);
            designTabText.setTextColor(Color.parseColor("#999999"));

            pageIndicator.setText((i+1) + "/" + mainImageUrls.size());
        } else if (i < mainImageUrls.size() + outImageUrls.size()) {
            mainTabText.setTextSize(12);
            mainTabText.setTextColor(Color.parseColor("#999999"));


            outTabText.setTextSize(15);
            outTabText.setTextColor(Color.parseColor("#333333"));

            designTabText.setTextSize(12);
            designTabText.setTextColor(Color.parseColor("#999999"));


            pageIndicator.setText((i+1-mainImageUrls.size()) + "/" + outImageUrls.size());
        } else {
            mainTabText.setTextSize(12);
            mainTabText.setTextColor(Color.parseColor("#999999"));

            outTabText.setTextSize(12);
            outTabText.setTextColor(Color.parseColor("#999999"));

            designTabText.setTextSize(15);
            designTabText.setTextColor(Color.parseColor("#333333"));

            pageIndicator.setText((i+1-mainImageUrls.size()-outImageUrls.size()) + "/" + designImageUrls.size());
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    /**
     * Created on the main thread without a Looper argument, so it runs there. Every view update
     * from a network answer passes through it, and each message first closes the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideLoading();

            switch (msg.what) {
                //浮窗提示
                case 0:
                    // Every sender of code 0 sets obj to a string, either a fixed retry text or
                    // the server's errorMsg.
                    Toast.makeText(MyHouseDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        // A missing key throws JSONException, which skips every later step of this
                        // case, including the images and the permission flags.
                        JSONObject result = new JSONObject(msg.obj.toString());
                        //设置基本信息
                        titleText.setText(result.get("title").toString());
                        houseCompositionText.setText(result.get("houseComposition").toString());
                        acreageText.setText(result.get("acreage").toString() + "㎡");

                        orientationText.setText(result.get("orientation").toString());
                        decorationLevelText.setText(result.get("decorationLevel").toString());
                        typeText.setText(result.get("type").toString());
                        limitYearText.setText(result.get("limitYear").toString());

                        houseOwnerNameText.setText(result.get("houseOwnerName").toString());
                        houseOwnerPhoneText.setText(result.get("houseOwnerPhone").toString());
                        villageNameText.setText(result.get("villageName").toString());
                        // price is in units of ten thousand yuan, as the "万元" suffix shows, and
                        // acreage is in square metres.
                        priceText.setText(result.get("price").toString() + "万元");

                        floorText.setText(result.get("floor").toString());
                        houseDescText.setText(result.get("houseDesc").toString());
                        mainSellPointText.setText(result.get("mainSellPoint").toString());
                        sellerAttitudeText.setText(result.get("sellerAttitude").toString());
                        villageMatchingText.setText(result.get("villageMatching").toString());
                        houseCodeText.setText("房源编码：" + result.get("houseCode").toString());
                        buildingTypeText.setText(result.get("buildingType").toString());
                        houseCertificateYearText.setText(result.get("houseCertificateYear").toString());
                        isOnlyText.setText(result.get("IsOnly").toString());
                        hasElevatorText.setText(result.get("hasElevator").toString());
                        elevatorAndHouseNumText.setText(result.get("elevatorAndHouseNumEachFloor").toString());
                        agentCommissionText.setText(result.get("agentCommission").toString() + "%");
                        houseCreateYearText.setText(result.get("houseCreateYear").toString());
                        // price and acreage must be numeric strings for the unit price. If either
                        // is not, the unit price is left blank and the rest of the detail is shown.
                        try {
                        // Example with price 300 and acreage 100: 300 × 10000 / 100 = 30000 yuan
                        // per square metre, which is at least 10000, so it shows "3.00万元/㎡". With
                        // price 50 and acreage 80 the result is 6250, shown as "6250.00元/㎡".
                        double price = Double.parseDouble(result.get("price").toString());

                        Double unitPrice = price * 10000 / Double.parseDouble(result.get("acreage").toString());

                        DecimalFormat fnum = new DecimalFormat("#0.00");

                        if (unitPrice >= 10000) {
                            Double newUnitPrice = unitPrice / 10000;
                            String newUnitPriceStr = fnum.format(newUnitPrice);
                            unitPriceText.setText(newUnitPriceStr + "万元/㎡");
                        } else {
                            String unitPriceStr = fnum.format(unitPrice);
                            unitPriceText.setText(unitPriceStr + "元/㎡");
                        }
                        } catch (NumberFormatException e) {
                            unitPriceText.setText("");
                        }

                        // New lists each time, so images from an earlier load never carry over
                        // into this one.
                        mainImageUrls = new ArrayList<String>();
                        outImageUrls = new ArrayList<String>();
                        designImageUrls = new ArrayList<String>();
                        allImageUrls = new ArrayList<String>();

                        String labelsResult = result.get("houseLabel").toString();

                        // Labels are comma separated, so "a,b" gives two label views. An empty
                        // string splits into one empty element, so one blank label view is added.
                        String labels[] = labelsResult.split(",");

                        houseLabels.clear();
                        for (int i = 0; i < labels.length; i++) {
                            houseLabels.add(labels[i]);
                        }


                        // Old label views are removed first because this case runs on every
                        // reload.
                        houseLabelGroup.removeAllViews();

                        for (int i = 0; i < houseLabels.size(); i++) {
                            View v = LayoutInflater.from(MyHouseDetailActivity.this).inflate(R.layout.house_label_text_view, null);

                            TextView houseLabelText = (TextView) v;
                            houseLabelText.setText(houseLabels.get(i));
                            houseLabelText.setTextSize(9);
                            houseLabelText.setTextColor(Color.parseColor("#ffffff"));
                            houseLabelGroup.addView(houseLabelText);
                        }

                        String allowFirstTimeShare = result.get("can1st").toString();

                        // can2nd takes priority. With can2nd "1", only the second share button
                        // shows. Otherwise, with can1st "1", only the first shows. Otherwise the
                        // first button is disabled and tinted grey, and the second keeps its
                        // current visibility.
                        String allowSecondTimeShare = result.get("can2nd").toString();

                        //判断是否可以分享
                        //可二次分享
                        if (allowSecondTimeShare.equals("1")) {
                            //使能二次分享
                            secondShareButton.setEnabled(true);
                            secondShareButton.setVisibility(View.VISIBLE);
                            //隐藏一次分享
                            shareButton.setVisibility(View.GONE);
                        } else if (allowFirstTimeShare.equals("1")) {
                            //只可以一次分享
                            //使能一次分享
                            shareButton.setEnabled(true);
                            shareButton.setVisibility(View.VISIBLE);
                            //隐藏二次分享
                            secondShareButton.setVisibility(View.GONE);
                        } else {
                            //置灰一次分享
                            shareButton.setEnabled(false);
                            shareButton.setTextColor(Color.parseColor("#999999"));
                            ViewCompat.setBackgroundTintList(shareButton, getResources().getColorStateList(R.color.unenable));
                        }


                        // canSharePhoto "0" disables and greys out the screenshot share; any other
                        // value enables it.
                        if (result.get("canSharePhoto").toString().equals("0")) {
                            photoShareButton.setEnabled(false);
                            photoShareButton.setTextColor(Color.parseColor("#999999"));
                            ViewCompat.setBackgroundTintList(photoShareButton, getResources().getColorStateList(R.color.unenable));
                        } else {
                            photoShareButton.setEnabled(true);
                        }

                        // canShareH5 "0" does the same for the link share button; any other value
                        // enables it.
                        if (result.get("canShareH5").toString().equals("0")) {
                            shareWxButton.setEnabled(false);
                            shareWxButton.setTextColor(Color.parseColor("#999999"));
                            ViewCompat.setBackgroundTintList(shareWxButton, getResources().getColorStateList(R.color.unenable));
                        } else {
                            shareWxButton.setEnabled(true);
                        }

                        // Each permission flag treats any value other than "0" as allowed,
                        // including a missing or unexpected text.
                        if (result.get("canCooperation").toString().equals("0")) {
                            canCooperation = false;
                        } else {
                            canCooperation = true;
                        }
                        if (result.get("canUpdateStatusAsDown").toString().equals("0")) {
                            canUpdateStatusAsDown = false;
                        } else {
                            canUpdateStatusAsDown = true;
                        }
                        if (result.get("canUpdateStatusAsSold").toString().equals("0")) {
                            canUpdateStatusAsSold = false;
                        } else {
                            canUpdateStatusAsSold = true;
                        }
                        if (result.get("canDelete").toString().equals("0")) {
                            canDelete = false;
                        } else {
                            canDelete = true;
                        }
                        if (result.get("canUpdate").toString().equals("0")) {
                            canUpdate = false;
                        } else {
                            canUpdate = true;
                        }
                        if (result.get("canSubmitForVerify").toString().equals("0")) {
                            canSubmitForVerify = false;
                        } else {
                            canSubmitForVerify = true;
                        }

                        //更多处所有权限关闭时隐藏入口
                        if (!canCooperation && !canUpdateStatusAsDown && !canUpdateStatusAsSold && !canDelete && !canUpdate && !canSubmitForVerify) {
                            // With all six flags false the more entry is hidden, because every
                            // button of its menu would be hidden.
                            moreLayout.setVisibility(View.GONE);
                        } else {
                            moreLayout.setVisibility(View.VISIBLE);
                        }

                        // The status text is shown as the server sends it.
                        statusText.setText(result.get("status").toString());

                        // imageUrls is a JSON object with main, out and design arrays. A group
                        // whose text is exactly "[]" gets the placeholder "error" instead, so the
                        // pager always has at least three pages.
                        JSONObject imageJson = new JSONObject(result.get("imageUrls").toString());

                        if (!imageJson.get("main").toString().equals("[]")) {
                            JSONArray mainImages_jra = new JSONArray(imageJson.get("main").toString());
                            for (int i = 0; i < mainImages_jra.length(); i++) {
                                mainImageUrls.add(mainImages_jra.get(i).toString());
                                allImageUrls.add(mainImages_jra.get(i).toString());
                            }
                        } else {
                            mainImageUrls.add("error");
                            allImageUrls.add("error");
                        }

                        // The counter starts on the first main page, matching the tab styling set
                        // in onResume.
                        pageIndicator.setText("1/" + mainImageUrls.size());

                        if (!imageJson.get("out").toString().equals("[]")) {
                            JSONArray outImages_jra = new JSONArray(imageJson.get("out").toString());
                            for (int a = 0; a < outImages_jra.length(); a++) {
                                outImageUrls.add(outImages_jra.get(a).toString());
                                allImageUrls.add(outImages_jra.get(a).toString());
                            }
                        } else {
                            outImageUrls.add("error");
                            allImageUrls.add("error");
                        }

                        if (!imageJson.get("design").toString().equals("[]")) {
                            JSONArray designImages_jra = new JSONArray(imageJson.get("design").toString());
                            for (int b = 0; b < designImages_jra.length(); b++) {
                                designImageUrls.add(designImages_jra.get(b).toString());
                                allImageUrls.add(designImages_jra.get(b).toString());
                            }
                        } else {
                            designImageUrls.add("error");
                            allImageUrls.add("error");
                        }


                        //initialize images
                        initImageViews(allImageUrls.size());
                        // One image view per URL, so adapter views and URLs line up by index. The
                        // adapter receives both lists.
                        imageViewPager.addOnPageChangeListener(MyHouseDetailActivity.this);
                        pageAdapter = new DetailPageAdapter(MyHouseDetailActivity.this, imageViews, allImageUrls, 2);
                        imageViewPager.setAdapter(pageAdapter);

                        // The main list is never empty here because of the placeholder, so the
                        // thumbnail step starts after every detail answer.
                        if (mainImageUrls.size() != 0) {
                            loadMainImage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Shows the server's message, then reloads in full so the status and permissions
                // are refreshed.
                case 2:
                    Toast.makeText(MyHouseDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadHouseDetail();
                    break;
                case 3:
                    Toast.makeText(MyHouseDetailActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // Builds the second-share link from shareId, shareKey and sign given by
                // do2ndShare, then sends it with the scene the dialog stored.
                case 4:
                    try {
                        JSONObject returnInfo = new JSONObject(msg.obj.toString());
                        String shareKey = returnInfo.get("shareKey").toString();
                        String sign = returnInfo.get("sign").toString();
                        String shareTitle = returnInfo.get("shareTitle").toString();
                        String params = "shareId=" + returnInfo.get("shareId").toString() + "&shareKey=" + shareKey;
                        String url = "https://www.house-app.example/mobile/index.html?" + params + "&sign=" + sign;
                        System.out.println("url:" + url);

                        shareToWeChat(url, shareScene, shareTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The thumbnail has decoded: shrink it and allow sharing.
                case 5:
                    compressThumbnail();
                    shareReady = true;
                    break;
                // Only stores the editable record; a parse failure leaves the previous record, or
                // null, in place.
                case 6:
                    try {
                        houseInfoForUpdate = new JSONObject(msg.obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The long toast tells the user the description is on the clipboard and ready to
                // paste.
                case 7:
                    Toast.makeText(MyHouseDetailActivity.this, "房源详情的内容已经复制到剪切板，记得粘贴到朋友圈评论区霸屏哦！", Toast.LENGTH_LONG).show();
                    break;
                // The server's shareUrl is used as is, with the scene stored by the link-share
                // dialog.
                case 8:
                    try {
                        JSONObject returnInfo = new JSONObject(msg.obj.toString());
                        String url = returnInfo.get("shareUrl").toString();
                        String shareTitle = returnInfo.get("shareTitle").toString();

                        shareToWeChat(url, shareScene, shareTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

            }
        }
    };

    /**
     * 分享网页链接到微信
     */
    private void shareToWeChat(String link,int scene ,String shareTitle) {

        // Until shareReady is set, the user sees only the wait toast and nothing reaches WeChat,
        // although the server answer has already arrived.
        if (shareReady) {
            // A new API object is created for every share.
            IWXAPI api = WXAPIFactory.createWXAPI(MyHouseDetailActivity.this, "YOUR_WECHAT_APP_ID");

            WXWebpageObject webpage = new WXWebpageObject();

            webpage.webpageUrl = link;

            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = shareTitle;
            // The preview description is the displayed house title; the preview title comes from
            // the server answer.
            msg.description = titleText.getText().toString();

            // The size is measured again before use; a bitmap already at 25 KB or less is left as
            // it is.
            compressThumbnail();

            if (thumbnailBitmap != null) {
                msg.setThumbImage(thumbnailBitmap);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Keeping the first 10 digits of a 13-digit millisecond value drops the last three
            // digits, so the transaction id has one-second resolution.
            String transaction = String.valueOf(System.currentTimeMillis());

            if(transaction.length()>10){
                transaction = transaction.substring(0,10);
            }

            req.transaction = transaction;
            req.message = msg;

            // Values 0 and 1 match the SDK's session and timeline constants that the dialogs store
            // in shareScene.
            if (scene == 0) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else if (scene == 1) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            boolean result = api.sendReq(req);
            System.out.println("result=" + result);
        } else {
            Toast.makeText(MyHouseDetailActivity.this, "努力加载中！您稍候", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the first main image with a default OkHttp client and decodes it on the callback
     * thread. A decoded bitmap posts code 5, which compresses it and sets shareReady; a stream
     * that does not decode posts nothing. The placeholder "error" sets shareReady at once, so
     * sharing goes ahead without a preview picture.
     */
    private void loadMainImage() {
        if (!mainImageUrls.get(0).toString().equals("error")) {

            OkHttpClient client = new OkHttpClient();
            Request r = new Request.Builder()
                    .url(mainImageUrls.get(0).toString())
                    .build();

            Call c = client.newCall(r);
            c.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = "网络不给力，请刷新";
                    ProgressModule.dismissProgress();
                    // A failed download posts the retry toast, and shareReady stays as it was.
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    InputStream inputStream = response.body().byteStream();

                    thumbnailBitmap = BitmapFactory.decodeStream(inputStream);

                    if (thumbnailBitmap != null) {
                        Message message = Message.obtain();
                        message.what = 5;
                        handler.sendMessage(message);
                    }
                }
            });
        }else {
            shareReady = true;
        }
    }

    /**
     * Estimates the bitmap's size as a quality-100 JPEG. Above 25 KB it scales both sides by
     * 1/√(size/25), so the pixel count drops by that ratio: 100 KB at 800×600 gives ratio 4, √4 =
     * 2, and 400×300. length / 1024 is integer division before widening, so 25.9 KB counts as 25
     * and is kept.
     */
    private void compressThumbnail(){
        if (thumbnailBitmap == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        double currentSize = baos.toByteArray().length / 1024;

        if (currentSize > 25) {
            //判断bitmap占用空间是否大于允许最大空间  如果大于则压缩 小于则不压缩
            double wrate = currentSize / 25;
            double w = thumbnailBitmap.getWidth() / Math.sqrt(wrate);
            double h = thumbnailBitmap.getHeight() / Math.sqrt(wrate);

            // The field is replaced by the scaled copy; a later call measures this copy and may
            // shrink it further.
            thumbnailBitmap = scaleBitmap(thumbnailBitmap, w, h);
        }
    }

    // 缩放图片
    public static Bitmap scaleBitmap(Bitmap origin, double newWidth, double newHeight) {
        // Turns the target sizes into per-axis scale factors and lets createBitmap apply them with
        // filtering. An 800×600 origin with a 400.0×300.0 target gives factors 0.5 and 0.5.
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;

    }

    /**
     * Checks the editable record in a fixed order and stops at the first failing item, which
     * appears as a code 0 toast through the handler. It returns true only when every check passes.
     * The field names come from the doGetHouseInfoForUpdate answer, not from the displayed views.
     */
    private boolean validateHouseInfo() {
        boolean isValid = true;
        // The editable record comes in the second answer; until it has come nothing can be checked.
        if (houseInfoForUpdate == null) {
            Toast.makeText(this, "努力加载中！您稍候", Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            // A value such as "2梯4户" becomes "2,4户", then "2,4", then ["2", "4"]. An empty value
            // gives [""] and fails the first ratio check. "2梯" gives "2,", which split turns into
            // ["2"], so it fails the length check.
            String[] hjbl = houseInfoForUpdate.get("elevatorAndHouseNumEachFloor").toString().replaceAll("梯", ",").replaceAll("户", "").split(",");

            // Each image group counts as 0 when its text is "[]" and otherwise as its array
            // length. Main needs at least three images, out and design at least one each.
            JSONObject img = new JSONObject(houseInfoForUpdate.get("img").toString());

            int mainImgNum = 0;
            int outImgNum = 0;
            int designImgNum = 0;

            if (!img.get("main").toString().equals("[]")) {
                JSONArray mainImg = new JSONArray(img.get("main").toString());
                mainImgNum = mainImg.length();
            }

            if (!img.get("out").toString().equals("[]")) {
                JSONArray outImg = new JSONArray(img.get("out").toString());
                outImgNum = outImg.length();
            }

            if (!img.get("design").toString().equals("[]")) {
                JSONArray designImg = new JSONArray(img.get("design").toString());
                designImgNum = designImg.length();
            }

            if (houseInfoForUpdate.get("houseCertificateYear").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房本年限";
                handler.sendMessage(message);
            } else if (outImgNum == 0) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请至少添加一张小区图片";
                handler.sendMessage(message);
            } else if (designImgNum == 0) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请至少添加一张户型图片";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("buildingType").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择建筑类型";
                handler.sendMessage(message);
            } else if (hjbl[0].equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入梯户比例";
                handler.sendMessage(message);
            } else if (hjbl.length < 2 || hjbl[1].equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入梯户比例";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("isExclusive").toString().equals("是") && houseInfoForUpdate.get("houseCode13").toString().length() < 15) {
                // For isExclusive "是", houseCode13 needs at least 15 characters; for "否",
                // houseCode8 needs at least 8. Any other isExclusive value skips both code checks.
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入15位房源编码";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("isExclusive").toString().equals("否") && houseInfoForUpdate.get("houseCode8").toString().length() < 8) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入8位房源编码";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseCreateYear").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入房屋建造年代";
                handler.sendMessage(message);
            } else if (Integer.parseInt(houseInfoForUpdate.get("houseCreateYear").toString()) < 1800) {
                // 1799 or earlier is rejected. A year that is not an integer throws
                // NumberFormatException, which the catch below reports as an incomplete record.
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "房屋建造年代不合理，请重新输入";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("mainSellPoint").toString().toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入核心卖点";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("villageMatching").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入小区配套";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("sellerAttitude").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入业主心态";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseDesc").toString().length() < 30) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "房源详情太短，请重新输入";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseLabel").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请为您的房源至少添加一个房源标签";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("villageName").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房源所在小区";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("floor").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入房屋所在楼层";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("acreage").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入房屋面积";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("price").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入房屋市场价格";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseOwnerName").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入联系人姓名";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseOwnerPhone").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入联系人电话";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseTitle").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入标题";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseTitle").toString().length() < 10) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "标题太短，请重新输入";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseDesc").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请输入房源详情";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseDesc").toString().length() < 30) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "房源详情太短，请重新输入";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("province").toString().equals("") || houseInfoForUpdate.get("city").toString().equals("") || houseInfoForUpdate.get("area").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择区域信息";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("roomNum").toString().equals("0") || houseInfoForUpdate.get("roomNum").toString().equals("") || houseInfoForUpdate.get("hallNum").toString().equals("") || houseInfoForUpdate.get("bathroomNum").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房屋厅室信息";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseOwnerSex").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择联系人性别";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("orientation").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房屋朝向";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("houseLabel").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请填写房源标签";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("decorationLevel").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房屋装修程度";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("limitYear").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房屋产权期限";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("type").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房屋类型";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("propertyRightType").toString().equals("")) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择房屋产权类型";
                handler.sendMessage(message);
            } else if (mainImgNum < 3) {
                // The three-image minimum for main is checked late, so text fields are reported
                // before it.
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请至少添加三张房源图片";
                handler.sendMessage(message);
            } else if (houseInfoForUpdate.get("isExclusive").toString().equals("是") && (houseInfoForUpdate.get("agentStartTime").toString().equals("") || houseInfoForUpdate.get("agentEndTime").toString().equals("") || houseInfoForUpdate.get("ExclusiveHouseImg").toString().equals(""))) {
                // Only exclusive listings must have contract start and end times and a contract
                // image.
                Message message = Message.obtain();
                message.what = 0;
                message.obj = "请选择合同起止时间并添加一张合同照片";
                handler.sendMessage(message);
            } else {
                // Every check passed and isValid is still true here.
                return isValid;
            }
            // Reached after a failing check has posted its toast.
            isValid = false;


        } catch (JSONException | NumberFormatException e) {
            // A missing key or a non-numeric year ends the checks, shows the incomplete-record
            // toast and returns false.
            e.printStackTrace();
            // A field missing or not a number: the house is not complete yet.
            Toast.makeText(this, "房源信息不完整，请先编辑房源", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }
}
