/*
 * Collects the fields of a house listing, checks them, prepares the chosen pictures and posts
 * everything to ConstUtils.apiUrl in stages. onCreate binds the views and creates one empty
 * picture list and adapter per grid. It then wires click listeners that fill the String fields and
 * TextViews through pickers, dialogs and small lookup requests. On submit, validateAndUpload stops
 * at the first missing field, otherwise copies or compresses each picture group into getFilesDir()
 * and counts finished groups before calling submitHouse. submitHouse posts the form and hands the
 * returned house id to a four-step upload chain (main, outdoor, contract, agent) that finishes the
 * activity.
 */
package com.example.fanglala.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Adapter.EntityAdapter.GridViewAddImgesAdpter;
import com.example.fanglala.Listener.ContractTimeSettingListener;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.CheckHouseCodeConfirmView;
import com.example.fanglala.View.ContractTimeSettingView;
import com.example.fanglala.View.CustomGridView;
import com.example.fanglala.View.HomeTypePicker;
import com.example.fanglala.View.HouseTagPickerView;
import com.example.fanglala.View.LocationPicker;
import com.example.fanglala.View.SinglePicker;
import com.example.fanglala.View.VillageSearchView;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Screen state lives in the fields below and is read only when a step runs. Pickers and dialogs
 * write Strings or TextViews, validateAndUpload reads them to decide what is missing, and
 * submitHouse copies their current values into the form body. Nothing is saved across a
 * configuration change by this class, so all state comes from onCreate and later user actions.
 */
public class PublishActivity extends AppCompatActivity {

    private TextView houseCertYearText;
    private TextView buildingTypeText;
    /**
     * onlyYesCheck and onlyNoCheck act as a two-way choice only through their click listeners in
     * bindListeners, which check one, uncheck the other and write onlyFlag. Setting either box
     * from code does not touch onlyFlag, so any new code that changes these boxes must also set
     * the flag, or the form will send the old value.
     */
    private CheckBox onlyYesCheck;//是
    private CheckBox onlyNoCheck;//否

    //标记房源是否有电梯
    private CheckBox elevatorNoCheck;
    /**
     * elevatorYesCheck and elevatorNoCheck are kept mutually exclusive by their click listeners,
     * which also write hasElevatorFlag as "是" or "否". The flag starts as "是", so a user who never
     * touches either box submits "是".
     */
    private CheckBox elevatorYesCheck;
    //梯户比例
    private EditText elevatorCountEdit;
    /**
     * Both edits are required by validateAndUpload, and submitHouse joins them into one field as
     * count + "梯" + households + "户". For inputs "2" and "4" the posted value is "2梯4户". The text
     * is not checked for digits, so whatever was typed is joined as is.
     */
    private EditText householdsPerFloorEdit;

    /**
     * Each button opens CheckHouseCodeConfirmView with the text of its matching code edit, after a
     * login check and a check that the edit is not empty. The buttons only look up a code; they do
     * not change any field used by the submit.
     */
    private Button checkCode8Button;
    private Button checkCode13Button;

    private TextView roomLayoutText;
    private TextView orientationText;//朝向

    private TextView houseTypeText;

    private TextView limitYearText;
    private TextView propertyRightText;
    private TextView decorationText;
    private TextView regionText;//所在区域
    private TextView houseTagText;//房源标签
    private TextView contractPeriodText;//合同周期
    /**
     * Both listeners are created at the end of bindListeners, after the click listeners that pass
     * them to dialogs. That order works because those click listeners read the fields only when
     * tapped, by which time bindListeners has finished.
     */
    private MyListener houseTagListener;
    private ContractTimeSettingListener contractTimeListener;

    private EditText floorEdit;//楼层
    private EditText areaEdit;//面积
    private EditText priceEdit;
    private EditText ownerNameEdit;
    private EditText ownerPhoneEdit;
    private EditText titleEdit;//标题
    private GridView mainPicGrid;
    private GridView outPicGrid;//户外
    private GridView agentPicGrid;
    private GridView contractPicGrid;
    private Button submitButton;
    private EditText descriptionEdit;//描述
    private EditText sellPointEdit;//卖点
    private EditText sellerAttitudeEdit;//房东配合度
    private EditText villageMatchingEdit;//小区配套
    private EditText houseCode8Edit;
    private EditText houseCode13Edit;
    private TextView villageNameText;//小区名称
    private EditText createYearEdit;
    private EditText agentCommissionEdit;
    private CheckBox maleCheck;
    private CheckBox femaleCheck;
    private CheckBox exclusiveCheck;
    private ScrollView scrollView;
    private LinearLayout exclusiveExtraLayout;

    /**
     * Filled only by the room picker, each as the first character of one comma-separated part.
     * validateAndUpload rejects "" for all three and also "0" for roomNum, so a picked room count
     * of zero blocks the submit while zero halls or bathrooms pass.
     */
    private String roomNum = "";
    private String hallNum = "";
    private String bathroomNum = "";
    /**
     * Default owner sex sent if neither sex box is tapped; the male and female listeners overwrite
     * it with "男" or "女".
     */
    private String ownerSex = "男";
    /**
     * Holds "是" or "否" and steers the whole flow: which house code is validated (8 for "否", 15
     * characters for "是"), whether contract dates and an agent picture are required, whether the
     * agent picture group is counted, and whether the upload chain stops after the contract
     * picture. It changes only in the exclusiveCheck listener.
     */
    private String exclusiveFlag = "否";
    /**
     * Set together from the location picker's comma-separated result. The region listener fills
     * province and city from SharedPreferences when still empty, so the picker opens on the stored
     * defaults. The village picker refuses to open until all three are non-empty.
     */
    private String province = "";
    private String city = "";
    private String area = "";
    /**
     * Copied from ConstUtils by refreshContractPeriod after the contract dialog reports a time.
     * They are timestamp strings in seconds, since formatDate gets them with "000" appended to
     * make milliseconds. Required only when exclusiveFlag is "是".
     */
    private String agentStartTime = "";
    private String agentEndTime = "";
    private String houseZoneId = "";
    /**
     * Both flags are sent as is in the submit form under IsOnly and hasElevator; only the checkbox
     * listeners change them.
     */
    private String onlyFlag = "否";
    private String hasElevatorFlag = "是";

    /**
     * Each list holds one HashMap per chosen picture with its file path under the key "path". The
     * grids' adapters share these list objects, so removing an entry and calling
     * notifyDataSetChanged updates the grid. mainPicList and outPicList hold up to 9 entries, the
     * contract and agent lists up to 1, as limited by the maxNum passed to pickImages.
     */
    private List<Map<String, Object>> mainPicList;
    private List<Map<String, Object>> outPicList;
    private List<Map<String, Object>> contractPicList;
    private List<Map<String, Object>> agentPicList;
    /**
     * onImagesSelected replaces each adapter with a new one over the same list, so a stored
     * reference to an older adapter would no longer be the one the grid shows.
     */
    private GridViewAddImgesAdpter mainPicAdapter;
    private GridViewAddImgesAdpter outPicAdapter;
    private GridViewAddImgesAdpter contractPicAdapter;
    private GridViewAddImgesAdpter agentPicAdapter;
    /**
     * Updated to the list size after each selection; nothing else in this class reads them.
     */
    private int mainPicCount;
    private int outPicCount;
    private int contractPicCount;
    private int agentPicCount;

    /**
     * Sized to the list length at each validateAndUpload and filled slot by slot as pictures are
     * copied or compressed. A null slot means that picture is not prepared yet, which allPrepared
     * uses to decide when a whole group is done. The upload steps send these files, not the
     * original paths.
     */
    private File[] mainPicFiles;
    private File[] outPicFiles;
    /**
     * The prepared copy of the single contract or agent picture, set after its copy or compression
     * and sent by uploadContractPicture or uploadAgentPicture.
     */
    private File contractPicFile;
    private File agentPicFile;

    private RelativeLayout backLayout;
    private RelativeLayout regionLayout;//所在区域
    private RelativeLayout villageLayout;//小区名称
    private RelativeLayout roomLayout;//厅室
    private RelativeLayout forwardLayout;//朝向
    private RelativeLayout floorLayout;//楼层
    private RelativeLayout typeLayout;//类型
    private RelativeLayout limitYearLayout;//年限
    private RelativeLayout propertyRightLayout;//产权
    private RelativeLayout decorationLayout;//装修
    private RelativeLayout areaLayout;//面积
    private RelativeLayout priceLayout;//价格
    private RelativeLayout contractPeriodLayout;//委托周期
    private RelativeLayout tagLayout;//标签
    private RelativeLayout nonExclusiveLayout;//非独家
    private RelativeLayout createYearLayout;
    private RelativeLayout commissionLayout;
    private RelativeLayout houseCertYearLayout;
    private RelativeLayout buildingTypeLayout;
    //标记每一张图片的复制结果，true成功，false失败
    private boolean[] mainPicOkFlags = new boolean[9];
    private boolean[] outPicOkFlags = new boolean[9];
    /**
     * Copy result of the single contract picture. On false, validateAndUpload drops that picture
     * from its list and sends no completion message, so the submit does not go on.
     */
    private boolean contractPicOk;
    private boolean agentPicOk;
    //标记是否显示ProgressDialog
    private boolean progressShowing = false;
    //计数变量，记录需要上传图片类型总数
    private int uploadedCount;
    /**
     * Starts at the four picture groups (main, outdoor, contract, agent). validateAndUpload lowers
     * it once for each group that has nothing to prepare, and the submit starts when uploadedCount
     * reaches it.
     */
    private int pendingUploads = 4;

    /**
     * Goes through ProgressModule, so at most one progress dialog is managed for the screen, and
     * the flag records that it was shown from here.
     */
    private void showProgress(String str) {
        progressShowing = true;
        ProgressModule.showProgress(this, str, true);
    }

    /**
     * Called from UI handlers and also directly from OkHttp callbacks, so it may run on a network
     * thread as well as the main thread.
     */
    private void hideProgress() {
        progressShowing = false;
        ProgressModule.dismissProgress();
    }

    /**
     * Must run right after setContentView and before initAdapters and bindListeners, which use
     * these fields without null checks. The picture grids are looked up as CustomGridView but
     * stored as GridView, so only GridView methods are used on them.
     */
    private void bindViews() {
        mainPicGrid = (CustomGridView) findViewById(R.id.publish_mainroom_pic_grid);
        outPicGrid = (CustomGridView) findViewById(R.id.publish_outdoor_pic_grid);
        contractPicGrid = (CustomGridView) findViewById(R.id.publish_contract_pic_grid);
        submitButton = (Button) findViewById(R.id.publish_submit);
        houseCode8Edit = (EditText) findViewById(R.id.publish_housecode_8num_edt);
        houseCode13Edit = (EditText) findViewById(R.id.publish_housecode_13num_edt);
        villageNameText = (TextView) findViewById(R.id.publish_village);
        houseTagText = (TextView) findViewById(R.id.house_tag);
        floorEdit = (EditText) findViewById(R.id.publish_indoor_floor_edt);
        areaEdit = (EditText) findViewById(R.id.publish_indoor_area_edt);
        priceEdit = (EditText) findViewById(R.id.publish_indoor_price_edt);
        ownerNameEdit = (EditText) findViewById(R.id.publish_houseowner_name_edt);
        ownerPhoneEdit = (EditText) findViewById(R.id.publish_houseowner_phone_edt);
        titleEdit = (EditText) findViewById(R.id.publish_indoor_title_edt);
        descriptionEdit = (EditText) findViewById(R.id.publish_indoor_desc_edt);
        maleCheck = (CheckBox) findViewById(R.id.publish_houseowner_male_ck);
        femaleCheck = (CheckBox) findViewById(R.id.publish_houseowner_female_ck);
        exclusiveCheck = (CheckBox) findViewById(R.id.publish_exclusive_ck);
        roomLayoutText = (TextView) findViewById(R.id.indoor_room);
        orientationText = (TextView) findViewById(R.id.indoor_forward);
        houseTypeText = (TextView) findViewById(R.id.indoor_type);
        limitYearText = (TextView) findViewById(R.id.indoor_limitage);
        propertyRightText = (TextView) findViewById(R.id.indoor_propertyright);
        decorationText = (TextView) findViewById(R.id.indoor_decorate);
        regionText = (TextView) findViewById(R.id.indoor_cityzone);
        backLayout = (RelativeLayout) findViewById(R.id.publish_back);
        contractPeriodText = (TextView) findViewById(R.id.indoor_contract);
        agentPicGrid = (CustomGridView) findViewById(R.id.publish_agent_certificate_pic_grid);
        exclusiveExtraLayout = (LinearLayout) findViewById(R.id.exclusive_extra_layout);
        regionLayout = (RelativeLayout) findViewById(R.id.region);
        villageLayout = (RelativeLayout) findViewById(R.id.village_layout);
        roomLayout = (RelativeLayout) findViewById(R.id.room_type);
        forwardLayout = (RelativeLayout) findViewById(R.id.forward);
        floorLayout = (RelativeLayout) findViewById(R.id.floor);
        typeLayout = (RelativeLayout) findViewById(R.id.type);
        limitYearLayout = (RelativeLayout) findViewById(R.id.limitYear);
        propertyRightLayout = (RelativeLayout) findViewById(R.id.propertyright);
        decorationLayout = (RelativeLayout) findViewById(R.id.decoration);
        tagLayout = (RelativeLayout) findViewById(R.id.tag);
        areaLayout = (RelativeLayout) findViewById(R.id.area_layout);
        priceLayout = (RelativeLayout) findViewById(R.id.price_layout);
        contractPeriodLayout = (RelativeLayout) findViewById(R.id.contractTime_layout);
        nonExclusiveLayout = (RelativeLayout) findViewById(R.id.non_exclusive_layout);
        createYearEdit = (EditText) findViewById(R.id.create_year_edt);
        createYearLayout = (RelativeLayout) findViewById(R.id.createYear_layout);
        sellPointEdit = (EditText) findViewById(R.id.sell_point_edt);
        sellerAttitudeEdit = (EditText) findViewById(R.id.publish_seller_cooperate_edt);
        villageMatchingEdit = (EditText) findViewById(R.id.village_matching_edt);
        scrollView = (ScrollView) findViewById(R.id.publish_activity_scroll_view);
        commissionLayout = (RelativeLayout) findViewById(R.id.publish_commission_layout);
        agentCommissionEdit = (EditText) findViewById(R.id.publish_agent_commission_edt);
        houseCertYearLayout = (RelativeLayout) findViewById(R.id.house_certificate_year_layout);
        buildingTypeLayout = (RelativeLayout) findViewById(R.id.building_type_layout);
        houseCertYearText = (TextView) findViewById(R.id.house_certificate_year_text);
        buildingTypeText = (TextView) findViewById(R.id.building_type_text);
        onlyYesCheck = (CheckBox) findViewById(R.id.only_yes_check);
        onlyNoCheck = (CheckBox) findViewById(R.id.only_no_check);
        elevatorNoCheck = (CheckBox) findViewById(R.id.elevator_no_check);
        elevatorYesCheck = (CheckBox) findViewById(R.id.elevator_yes_check);
        elevatorCountEdit = (EditText) findViewById(R.id.elevator_count_edit);
        householdsPerFloorEdit = (EditText) findViewById(R.id.elevator_of_one_floor_edit);
        checkCode8Button = (Button) findViewById(R.id.check_8_house_code_button);
        checkCode13Button = (Button) findViewById(R.id.check_13_house_code_button);
    }

    /**
     * First upload step, called with the id returned by submitHouse and the saved token. It sends
     * all prepared main pictures as one multipart request with picType 1. On an OK result it moves
     * on to uploadOutPictures with the same id and token; on NK or a network failure it shows the
     * message and finishes the activity.
     */
    private void uploadMainPictures(final String houseId, final String token) {
        // new Handler() binds to the looper of the thread that creates it, here the main thread.
        // Posting results through it lets the OkHttp callbacks, which run off the main thread,
        // show Toasts and call finish safely on the UI thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 1:
                        uploadOutPictures(houseId, token);
                        break;
                }
            }
        };
        // With no main pictures the request is skipped, but the step still goes through the
        // handler so the next step starts on the main thread.
        if (mainPicList.size() != 0) {
            showProgress("上传图片中，请稍后");
            // A new client per request with a 3-second connect timeout; a slow connect therefore
            // ends in onFailure with the network message.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build();
            // Uses mainPicFiles as filled by validateAndUpload, so this must only run after every
            // main picture has been prepared; a null slot would fail when the body is built.
            Request request = buildUploadRequest(ConstUtils.apiUrl, mainPicFiles, houseId, token, 1);
            //new call
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // Any IOException, including the connect timeout, is shown to the user and
                    // then closes the activity through case 0, leaving the house record created by
                    // submitHouse without its pictures.
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = "网络不给力，请刷新";
                    hideProgress();
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The dialog is hidden before the status check, so for a non-2xx status no
                    // message is sent and the chain simply stops here with the activity still
                    // open.
                    hideProgress();
                    if (response.isSuccessful()) {
                        try {
                            //获取响应内容（这是一段json），string()最好用一次
                            String body = response.body().string();
                            JSONObject jo = new JSONObject(body);
                            // The server reply is JSON with a "result" of "OK" or "NK"; "NK"
                            // carries the text to show in "errorMsg". Any other result value sends
                            // nothing, and a reply that is not valid JSON only prints the
                            // exception.
                            if (jo.getString("result").equals("OK")) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = jo.getString("data");
                                handler.sendMessage(msg);
                            } else if (jo.getString("result").equals("NK")) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = jo.getString("errorMsg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            System.out.println("json exception");
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Posting a message instead of calling uploadOutPictures directly keeps the step's
            // flow the same whether or not there were pictures.
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Second step: sends outPicFiles with picType 2 and continues to uploadContractPicture on OK.
     * Its failure handling matches uploadMainPictures: a message and finish on NK or network
     * failure, nothing on a non-2xx status.
     */
    private void uploadOutPictures(final String houseId, final String token) {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 1:
                        uploadContractPicture(houseId, token);
                        break;
                }
            }
        };
        // With no outdoor pictures the next step is called directly on the current thread, which
        // is the main thread when reached from the first step's handler.
        if (outPicList.size() == 0) {
            uploadContractPicture(houseId, token);
        } else {
            showProgress("上传图片中，请稍后");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build();
            // outPicFiles must be fully filled by validateAndUpload; each file becomes one
            // "upload_house_pics[]" part.
            Request request = buildUploadRequest(ConstUtils.apiUrl, outPicFiles, houseId, token, 2);
            //new call
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = "网络不给力，请刷新";
                    hideProgress();
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideProgress();
                    if (response.isSuccessful()) {
                        try {
                            //获取响应内容（这是一段json），string()最好用一次
                            String body = response.body().string();
                            JSONObject jo = new JSONObject(body);
                            if (jo.getString("result").equals("OK")) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = jo.getString("data");
                                handler.sendMessage(msg);
                            } else if (jo.getString("result").equals("NK")) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = jo.getString("errorMsg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            System.out.println("json exception");
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Third step: uploads the single contract picture with picType 3. After it, the chain ends for
     * a listing whose exclusiveFlag is "否" and goes on to uploadAgentPicture for "是".
     * exclusiveFlag is read when the message arrives, so it reflects the checkbox at that moment.
     */
    private void uploadContractPicture(final String houseId, final String token) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        hideProgress();
                        Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 1:
                        // Non-exclusive listings have no agent picture, so success here is the end
                        // of the whole publish and the activity closes with a success message.
                        if (exclusiveFlag.equals("否")) {
                            hideProgress();
                            Toast.makeText(PublishActivity.this, "上传房源成功", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            uploadAgentPicture(houseId, token);
                        }
                        break;
                }
            }
        };
        // The empty case repeats the handler's case 1 inline, so a listing without a contract
        // picture still either ends or goes on to the agent step.
        if (contractPicList.size() == 0) {
            if (exclusiveFlag.equals("否")) {
                hideProgress();
                Toast.makeText(PublishActivity.this, "上传房源成功", Toast.LENGTH_LONG).show();
                finish();
            } else {
                uploadAgentPicture(houseId, token);
            }
        } else {
            showProgress("上传图片中，请稍后");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build();
            // The single contract file is wrapped in a one-element array so buildUploadRequest can
            // treat it like the multi-picture groups.
            Request request = buildUploadRequest(ConstUtils.apiUrl, new File[]{contractPicFile}, houseId, token, 3);
            //new call
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = "网络不给力，请刷新";
                    hideProgress();
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideProgress();
                    if (response.isSuccessful()) {
                        try {
                            //获取响应内容（这是一段json），string()最好用一次
                            String body = response.body().string();
                            JSONObject jo = new JSONObject(body);
                            if (jo.getString("result").equals("OK")) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = jo.getString("data");
                                handler.sendMessage(msg);
                            } else if (jo.getString("result").equals("NK")) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = jo.getString("errorMsg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            System.out.println("json exception");
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Last step, reached only for exclusive listings. It uploads agentPicFile with picType 4 and
     * on OK shows the success message and closes the activity; on NK or a network failure it shows
     * the message and also closes.
     */
    private void uploadAgentPicture(final String houseId, final String token) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 1:
                        hideProgress();
                        Toast.makeText(PublishActivity.this, "上传房源成功", Toast.LENGTH_LONG).show();
                        finish();
                        break;
                }
            }
        };
        // validateAndUpload already requires an agent picture for exclusive listings, so the empty
        // branch only runs if the list was emptied after validation; it then reports success
        // without uploading.
        if (agentPicList.size() != 0) {
            showProgress("上传图片中，请稍后");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build();
            // agentPicFile is the prepared copy set in validateAndUpload, not the path the user
            // picked.
            Request request = buildUploadRequest(ConstUtils.apiUrl, new File[]{agentPicFile}, houseId, token, 4);
            //new call
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = "网络不给力，请刷新";
                    hideProgress();
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideProgress();
                    if (response.isSuccessful()) {
                        try {
                            //获取响应内容（这是一段json），string()最好用一次
                            String body = response.body().string();
                            JSONObject jo = new JSONObject(body);
                            if (jo.getString("result").equals("OK")) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = jo.getString("data");
                                handler.sendMessage(msg);
                            } else if (jo.getString("result").equals("NK")) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = jo.getString("errorMsg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            System.out.println("json exception");
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends every text field and flag as one form POST with action doSubmitHouse. On an OK result
     * the returned data holds the new house id, which starts the upload chain at
     * uploadMainPictures. Called only by validateAndUpload's handler once all picture groups are
     * ready, so the prepared File fields are in place before any upload needs them.
     */
    private void submitHouse() {

        // The progress dialog is shown before the token check, so a missing token closes it again
        // before the toast appears.
        showProgress("提交信息中，请稍后");
        // The token comes from SharedPreferences with "" as default; an empty token stops here
        // with a login hint and no request.
        String token = SharedPreferencesUtils.getParam(PublishActivity.this, "token", "").toString();
        if (token == null || token.equals("")) {
            hideProgress();
            Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
        } else {
            // postDelayed with 0 runs the Runnable on the next pass of the main looper, after the
            // progress dialog is shown; the network work itself goes through OkHttp's enqueue.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                // This handler is a field of the Runnable, so it is created on the main thread
                // when the Runnable is built, and its handleMessage runs there. It hides the
                // dialog first for both outcomes.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        hideProgress();
                        switch (msg.what) {
                            case 0:
                                Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // The button is disabled as soon as the server accepts the
                                // listing, so a second tap cannot create a second record while
                                // pictures upload. It is never re-enabled here; every path of the
                                // chain ends with finish().
                                submitButton.setEnabled(false);
                                try {
                                    // "data" is itself a JSON string whose "id" is used as the
                                    // house id; if it has no "id" the JSONException is only
                                    // printed and no upload starts.
                                    JSONObject result = new JSONObject(msg.obj.toString());
                                    String houseId = result.get("id").toString();
                                    String token = SharedPreferencesUtils.getParam(PublishActivity.this, "token", "").toString();
                                    uploadMainPictures(houseId, token);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                };

                // The token is read again here, not captured from submitHouse, so the request uses
                // whatever is stored when the Runnable runs.
                public void run() {
                    //访问网
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();
                    //准备参数
                    String token = SharedPreferencesUtils.getParam(PublishActivity.this, "token", "").toString();
                    // Field values are read from the views and Strings at this moment. Both house
                    // code edits are always sent; the exclusiveCheck listener clears the one that
                    // does not apply. elevatorAndHouseNumEachFloor joins the two edits, for
                    // example "1" and "3" become "1梯3户". houseLabel is the text the tag picker
                    // left in houseTagText.
                    RequestBody requestBody = new FormBody.Builder()
                            .add("action", "doSubmitHouse")
                            .add("token", token)
                            .add("province", province)
                            .add("city", city)
                            .add("area", area)
                            .add("villageName", villageNameText.getText().toString())
                            .add("roomNum", roomNum)
                            .add("hallNum", hallNum)
                            .add("bathroomNum", bathroomNum)
                            .add("orientation", orientationText.getText().toString())
                            .add("floor", floorEdit.getText().toString())
                            .add("type", houseTypeText.getText().toString())
                            .add("limitYear", limitYearText.getText().toString())
                            .add("propertyRightType", propertyRightText.getText().toString())
                            .add("decorationLevel", decorationText.getText().toString())
                            .add("acreage", areaEdit.getText().toString())
                            .add("price", priceEdit.getText().toString())
                            .add("houseOwnerName", ownerNameEdit.getText().toString())
                            .add("houseOwnerSex", ownerSex)
                            .add("houseOwnerPhone", ownerPhoneEdit.getText().toString())
                            .add("houseTitle", titleEdit.getText().toString())
                            .add("houseDesc", descriptionEdit.getText().toString())
                            .add("houseCode8", houseCode8Edit.getText().toString())
                            .add("houseCode13", houseCode13Edit.getText().toString())
                            .add("isExclusive", exclusiveFlag)
                            .add("houseLabel", houseTagText.getText().toString())
                            .add("agentStartTime", agentStartTime)
                            .add("agentEndTime", agentEndTime)
                            .add("houseCreateYear", createYearEdit.getText().toString())
                            .add("houseZoneId", houseZoneId)
                            .add("mainSellPoint", sellPointEdit.getText().toString())
                            .add("sellerAttitude", sellerAttitudeEdit.getText().toString())
                            .add("villageMatching", villageMatchingEdit.getText().toString())
                            .add("agentCommission", agentCommissionEdit.getText().toString())
                            .add("houseCertificateYear", houseCertYearText.getText().toString())
                            .add("IsOnly", onlyFlag)
                            .add("hasElevator", hasElevatorFlag)
                            .add("buildingType", buildingTypeText.getText().toString())
                            .add("elevatorAndHouseNumEachFloor", elevatorCountEdit.getText().toString() + "梯"
                                    + householdsPerFloorEdit.getText().toString() + "户")
                            .build();
                    //准备好 Request对象
                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(ConstUtils.apiUrl)
                            .build();
                    //new call
                    Call call = client.newCall(request);
                    // Unlike the upload steps, a non-2xx status here also reports the network
                    // message, so the handler always hides the dialog for a failed submit.
                    call.enqueue(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The dialog is hidden both here and in the handler; the second call
                            // has no further effect on the result.
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = "网络不给力，请刷新";
                            hideProgress();
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                try {
                                    //获取响应内容（这是一段json），string()最好用一次
                                    String body = response.body().string();
                                    JSONObject jo = new JSONObject(body);
                                    // Only "OK" and "NK" produce a message; another result value
                                    // or a JSON error leaves the progress dialog up, since only
                                    // the handler would hide it.
                                    if (jo.getString("result").equals("OK")) {
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        msg.obj = jo.getString("data");
                                        handler.sendMessage(msg);
                                    } else if (jo.getString("result").equals("NK")) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = jo.getString("errorMsg");
                                        handler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    System.out.println("json exception");
                                    e.printStackTrace();
                                }
                            } else {
                                // The body is not read on this branch, so the response is closed
                                // here to release the connection.
                                response.close();
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = "网络不给力，请刷新";
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }
            }, 0);
        }
    }




    /**
     * Runs on the submit button. It checks the form fields in a fixed order and reports the first
     * failure through imgDealHandler. When all pass it prepares each picture group: files below
     * 200 by ConstUtils.getFileSize are copied into getFilesDir(), larger ones are compressed with
     * Luban and the output copied. Each finished group sends one case-1 message, and when the
     * count of messages reaches pendingUploads the form is submitted.
     */
    private void validateAndUpload() {
        // Both counters are reset on every tap, so a retry after a failed check or a removed bad
        // picture starts counting from zero again.
        pendingUploads = 4;
        uploadedCount = 0;
        showProgress("数据校验中，请稍后");
        // sendMessage queues on the main looper and this method runs on the main thread, so no
        // message is handled until this method returns. By then every decrement of pendingUploads
        // below has happened, and the count is final before any comparison is made.
        final Handler imgDealHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0://校验未通过
                        hideProgress();
                        Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 1://一类图片处理完成
                        // Example: a non-exclusive listing with 3 main pictures, no outdoor
                        // pictures and 1 contract picture ends with pendingUploads 2 (4 minus
                        // outdoor minus agent). The main group's single message and the contract's
                        // message bring uploadedCount to 2, equal to pendingUploads, and
                        // submitHouse runs.
                        uploadedCount++;
                        // Both branches do the same thing, so the outcome depends only on the
                        // counts, not on exclusiveFlag.
                        if (exclusiveFlag.equals("是")) {
                            if (uploadedCount == pendingUploads) {
                                hideProgress();
                                submitHouse();
                            }
                        } else if (exclusiveFlag.equals("否")) {
                            if (uploadedCount == pendingUploads) {
                                hideProgress();
                                submitHouse();
                            }
                        }
                        break;
                }
            }
        };

        // The arrays are rebuilt from the current list sizes, so every slot starts null and the
        // group is not seen as prepared until each picture of this tap is done.
        mainPicFiles = new File[mainPicList.size()];
        outPicFiles = new File[outPicList.size()];
        // Checks run in this order and only the first failure is shown: title, tag, rooms, area,
        // floor, price, house code, contract details, elevators, households per floor.
        if(titleEdit.getText().toString().equals("")){
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入标题";
            imgDealHandler.sendMessage(msg);
        }else if(houseTagText.getText().toString().equals("")){
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请填写房源标签";
            imgDealHandler.sendMessage(msg);
        }else if (roomNum.equals("") || roomNum.equals("0") || hallNum.equals("") || bathroomNum.equals("")) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请选择房屋厅室信息";
            imgDealHandler.sendMessage(msg);
        } else if (areaEdit.getText().toString().equals("")) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入房屋面积";
            imgDealHandler.sendMessage(msg);
        } else if (floorEdit.getText().toString().equals("")) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入房屋所在楼层";
            imgDealHandler.sendMessage(msg);
        } else if (priceEdit.getText().toString().equals("")) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入房屋市场价格";
            imgDealHandler.sendMessage(msg);
        } else if (exclusiveFlag.equals("否") && houseCode8Edit.getText().toString().length() < 8) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入8位房源编码";
            imgDealHandler.sendMessage(msg);
        } else if (exclusiveFlag.equals("是") && houseCode13Edit.getText().toString().length() < 15) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入15位房源编码";
            imgDealHandler.sendMessage(msg);
        } else if (exclusiveFlag.equals("是") && (agentStartTime.equals("") || agentEndTime.equals("") || agentPicList.size() == 0)) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请选择合同起止时间并添加一张合同照片";
            imgDealHandler.sendMessage(msg);
        } else if (elevatorCountEdit.getText().toString().equals("")) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入梯户比例";
            imgDealHandler.sendMessage(msg);
        } else if (householdsPerFloorEdit.getText().toString().equals("")) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请输入梯户比例";
            imgDealHandler.sendMessage(msg);
        } else {
            // The checks passed, so the validation dialog is hidden before preparing pictures;
            // compression may show its own dialog later.
            hideProgress();
            //标记图片压缩处理状态
            for (int i = 0; i < mainPicOkFlags.length; i++) {
                mainPicOkFlags[i] = true;
            }
            for (int i = 0; i < outPicOkFlags.length; i++) {
                outPicOkFlags[i] = true;
            }
            //处理主图片
            if (mainPicList.size() != 0) {
                for (int i = 0; i < mainPicList.size(); i++) {
                    // Each entry's "path" is the file path the image selector returned; the
                    // prepared copy keeps the same file name inside getFilesDir().
                    File file = new File(mainPicList.get(i).get("path").toString());
                    String dirPath = getFilesDir().toString();
                    try {
                        // The 200 threshold is in whatever unit ConstUtils.getFileSize returns.
                        // Below it the file is copied at once; otherwise compression runs and its
                        // callback finishes the slot later.
                        if (ConstUtils.getFileSize(file) < 200) {//文件较小时不压缩，直接复制
                            mainPicOkFlags[i] = ConstUtils.copyFile(file, dirPath + "/" + file.getName());
                            if (mainPicOkFlags[i]) {
                                System.out.println("复制文件:" + i + "成功");
                            } else {
                                System.out.println("复制文件:" + i + "失败");
                            }
                            // The slot is filled whether or not the copy worked, so the group
                            // still counts as prepared; the flag decides whether it is sent on or
                            // removed.
                            mainPicFiles[i] = new File(dirPath + "/" + file.getName());
                            // The completion check passes once every picture of the group is
                            // prepared, so one success message is sent per category.
                            if (allPrepared(mainPicFiles)) {
                                // If any flag is false the group sends no message, so
                                // uploadedCount never reaches pendingUploads and the submit waits
                                // for the user to tap again with the remaining pictures.
                                boolean ok = true;//判断复制文件处理结果
                                for (int j = 0; j < mainPicOkFlags.length; j++) {
                                    if (!mainPicOkFlags[j]) {
                                        ok = false;
                                        break;
                                    }
                                }
                                if (ok) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    imgDealHandler.sendMessage(msg);
                                } else {
                                    Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                            "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    // Removing from the highest index down keeps the lower indexes
                                    // valid while entries go. For failed flags at 1 and 4, index 4
                                    // goes first, then 1, so each removal hits the right entry.
                                    for (int j = mainPicList.size() - 1; j >= 0; j--) {
                                        if (!mainPicOkFlags[j]) {
                                            mainPicList.remove(j);
                                        }
                                    }
                                    mainPicAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // The loop index is copied into a final local so the async callback
                            // fills the slot of this picture, not whatever i holds when it fires.
                            int finalI = i;
                            final String finalDirPath = dirPath;
                            // Each large picture starts its own Luban job, so several compressions
                            // may run at once and finish in any order; the allPrepared check in
                            // the callback handles that.
                            Luban.with(this)
                                    .load(file)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            // The main group's compression shows a progress
                                            // dialog; the other groups only set the flag in
                                            // onStart.
                                            progressShowing = true;
                                            ProgressModule.showProgress(PublishActivity.this, "图片压缩中，请稍后", false);
                                        }

                                        @Override
                                        public void onSuccess(int index, File file1) {
                                            progressShowing = false;
                                            hideProgress();
                                            // The compressed output file is copied in the same way
                                            // as small files, and its copy in getFilesDir()
                                            // becomes the picture to upload.
                                            mainPicOkFlags[finalI] = ConstUtils.copyFile(file1, finalDirPath + "/" + file1.getName());
                                            if (mainPicOkFlags[finalI]) {
                                                System.out.println("复制文件:" + finalI + "成功");
                                            } else {
                                                System.out.println("复制文件:" + finalI + "失败");
                                            }
                                            mainPicFiles[finalI] = new File(finalDirPath + "/" + file1.getName());
                                            // Whichever picture is prepared last, copied or
                                            // compressed, sends the group's message.
                                            if (allPrepared(mainPicFiles)) {
                                                boolean ok = true;//判断复制文件处理结果
                                                for (int j = 0; j < mainPicOkFlags.length; j++) {
                                                    if (!mainPicOkFlags[j]) {
                                                        ok = false;
                                                        break;
                                                    }
                                                }
                                                if (ok) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    imgDealHandler.sendMessage(msg);
                                                } else {
                                                    Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                                            "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                    for (int j = mainPicList.size() - 1; j >= 0; j--) {
                                                        if (!mainPicOkFlags[j]) {
                                                            mainPicList.remove(j);
                                                        }
                                                    }
                                                    mainPicAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int index, Throwable e) {
                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // No main pictures means this group sends no message, so the target count is
                // lowered by one.
                pendingUploads--;
            }
            //处理户外图片
            if (outPicList.size() != 0) {
                for (int i = 0; i < outPicList.size(); i++) {
                    File file = new File(outPicList.get(i).get("path").toString());
                    String dirPath = getFilesDir().toString();
                    try {
                        if (ConstUtils.getFileSize(file) < 200) {//文件较小时不压缩，直接复制
                            outPicOkFlags[i] = ConstUtils.copyFile(file, dirPath + "/" + file.getName());
                            if (outPicOkFlags[i]) {
                                System.out.println("复制文件:" + i + "成功");
                            } else {
                                System.out.println("复制文件:" + i + "失败");
                            }
                            outPicFiles[i] = new File(dirPath + "/" + file.getName());
                            // One success message for the outdoor category, sent when all its
                            // pictures are prepared.
                            if (allPrepared(outPicFiles)) {
                                boolean ok = true;//判断复制文件处理结果
                                for (int j = 0; j < outPicOkFlags.length; j++) {
                                    if (!outPicOkFlags[j]) {
                                        ok = false;
                                        break;
                                    }
                                }
                                if (ok) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    imgDealHandler.sendMessage(msg);
                                } else {
                                    Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                            "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    for (int j = outPicList.size() - 1; j >= 0; j--) {
                                        if (!outPicOkFlags[j]) {
                                            outPicList.remove(j);
                                        }
                                    }
                                    outPicAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            int finalI = i;
                            final String finalDirPath = dirPath;
                            // Compression output is copied like small files. If it fails, the slot
                            // stays null and the outdoor group never reports done.
                            Luban.with(this)
                                    .load(file)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            progressShowing = true;
                                        }

                                        @Override
                                        public void onSuccess(int index, File file1) {
                                            progressShowing = false;
                                            hideProgress();
                                            outPicOkFlags[finalI] = ConstUtils.copyFile(file1, finalDirPath + "/" + file1.getName());
                                            if (outPicOkFlags[finalI]) {
                                                System.out.println("复制文件:" + finalI + "成功");
                                            } else {
                                                System.out.println("复制文件:" + finalI + "失败");
                                            }
                                            outPicFiles[finalI] = new File(finalDirPath + "/" + file1.getName());
                                            if (allPrepared(outPicFiles)) {
                                                boolean ok = true;//判断复制文件处理结果
                                                for (int j = 0; j < outPicOkFlags.length; j++) {
                                                    if (!outPicOkFlags[j]) {
                                                        ok = false;
                                                        break;
                                                    }
                                                }
                                                if (ok) {
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    imgDealHandler.sendMessage(msg);
                                                } else {
                                                    Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                                            "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                    for (int j = outPicList.size() - 1; j >= 0; j--) {
                                                        if (!outPicOkFlags[j]) {
                                                            outPicList.remove(j);
                                                        }
                                                    }
                                                    outPicAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int index, Throwable e) {
                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                pendingUploads--;
            }
            //处理设计图片
            if (contractPicList.size() != 0) {
                String dirPath = getFilesDir().toString();
                if (contractPicList.size() != 0) {
                    final File file = new File(contractPicList.get(0).get("path").toString());
                    try {
                        if (ConstUtils.getFileSize(file) < 200) {//文件较小时不压缩，直接复制
                            // contractPicFile is set even when the copy fails, but only a true
                            // result sends the message that counts toward the submit.
                            contractPicOk = ConstUtils.copyFile(file, dirPath + "/" + file.getName());
                            contractPicFile = new File(dirPath + "/" + file.getName());
                            if (contractPicOk) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                imgDealHandler.sendMessage(msg);
                            } else {
                                Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                        "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                // On a failed copy the picture is dropped so the user can pick
                                // another; with no message sent, the submit waits for the next
                                // tap.
                                contractPicList.remove(0);
                                contractPicAdapter.notifyDataSetChanged();
                            }
                        } else {
                            final String finalDirPath = dirPath;
                            Luban.with(this)
                                    .load(file)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            progressShowing = true;
                                        }

                                        @Override
                                        public void onSuccess(int index, File file1) {
                                            progressShowing = false;
                                            hideProgress();
                                            contractPicOk = ConstUtils.copyFile(file1, finalDirPath + "/" + file1.getName());
                                            contractPicFile = new File(finalDirPath + "/" + file1.getName());
                                            if (contractPicOk) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                imgDealHandler.sendMessage(msg);
                                            } else {
                                                Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                                        "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                contractPicList.remove(0);
                                                contractPicAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onError(int index, Throwable e) {
                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                pendingUploads--;
            }
            //独家房源处理合同图片
            if (exclusiveFlag.equals("是")) {
                if (agentPicList.size() != 0) {
                    String dirPath = getFilesDir().toString();
                    final File file = new File(agentPicList.get(0).get("path").toString());
                    try {
                        if (ConstUtils.getFileSize(file) < 200) {//文件较小时不压缩，直接复制
                            // Same single-file handling as the contract picture, writing
                            // agentPicOk and agentPicFile.
                            agentPicOk = ConstUtils.copyFile(file, dirPath + "/" + file.getName());
                            agentPicFile = new File(dirPath + "/" + file.getName());
                            if (agentPicOk) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                imgDealHandler.sendMessage(msg);
                            } else {
                                Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                        "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                agentPicList.remove(0);
                                agentPicAdapter.notifyDataSetChanged();
                            }
                        } else {
                            final String finalDirPath = dirPath;
                            Luban.with(this)
                                    .load(file)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            progressShowing = true;
                                        }

                                        @Override
                                        public void onSuccess(int index, File file1) {
                                            progressShowing = false;
                                            hideProgress();
                                            agentPicOk = ConstUtils.copyFile(file1, finalDirPath + "/" + file1.getName());
                                            agentPicFile = new File(finalDirPath + "/" + file1.getName());
                                            if (agentPicOk) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                imgDealHandler.sendMessage(msg);
                                            } else {
                                                Toast.makeText(PublishActivity.this, "您选择的图片中存在异常文件\n" +
                                                        "已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                agentPicList.remove(0);
                                                agentPicAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onError(int index, Throwable e) {
                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Validation already requires an agent picture for exclusive listings, so this
                    // toast only runs if the list is empty at this point; no message is sent and
                    // pendingUploads is not lowered.
                    Toast.makeText(this, "独家房源需要选择合同截图文件！", Toast.LENGTH_SHORT).show();
                }
            } else {
                pendingUploads--;
            }
            // Zero pending groups means nothing will send a message, so one is sent here to start
            // the submit.
            if (pendingUploads == 0) {
                // uploadedCount starts at -1 so the single message raises it to 0, which equals
                // pendingUploads 0, and submitHouse runs; starting at 0 would make it 1 and never
                // match.
                uploadedCount = -1;
                Message msg = Message.obtain();
                msg.what = 1;
                imgDealHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Builds one multipart form: one "upload_house_pics[]" part per file, then an action chosen by
     * picType (1 main, 2 outdoor, 3 contract, 4 agent), then houseId and token. A picType outside
     * 1 to 4 adds no action part.
     */
    private static RequestBody buildUploadBody(File[] files, String houseId, String token, int picType) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (int i = 0; i < files.length; i++) {
            builder.addFormDataPart("upload_house_pics[]", files[i].getName(),
                    RequestBody.create(MediaType.parse("image/*"), files[i]));
        }
        if (picType == 1) {
            builder.addFormDataPart("action", "doUploadHousePicMain");
        } else if (picType == 2) {
            builder.addFormDataPart("action", "doUploadHousePicOut");
        } else if (picType == 3) {
            builder.addFormDataPart("action", "doUploadHousePicDesign");
        } else if (picType == 4) {
            builder.addFormDataPart("action", "doUploadHousePicAgent");
        }
        // houseId and token are added after the files in every case, so the server sees them in
        // the same place for all four picture types.
        builder.addFormDataPart("houseId", houseId);
        builder.addFormDataPart("token", token);
        return builder.build();
    }

    /**
     * Every upload posts to the same URL; the action part in the body is what tells the upload
     * types apart.
     */
    private static Request buildUploadRequest(String url, File[] files, String houseId, String token, int picType) {
        Request.Builder builder = new Request.Builder();
        builder.url(url).post(buildUploadBody(files, houseId, token, picType));
        return builder.build();
    }

    /**
     * Opens the image selector with multi-select, no crop and no camera. maxNum limits how many
     * may be picked this time, and requestCode comes back in onActivityResult to pick the target
     * list. The selection is not remembered, so each opening starts empty.
     */
    public void pickImages(View view, int maxNum, int requestCode) {
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(true)
                .btnText("确定")
                .btnTextColor(Color.WHITE)
                .statusBarColor(Color.parseColor("#6d41f5"))
                .backResId(R.mipmap.icon_back)
                .title("请选择图片")
                .titleColor(Color.WHITE)
                .titleBgColor(Color.parseColor("#6d41f5"))
                .allImagesText("所有图片")
                .needCrop(false)
                .needCamera(false)
                .maxNum(maxNum)
                .rememberSelected(false)
                .build();
        // The result arrives in onActivityResult as a string list under the key "result".
        ISNav.getInstance().toListActivity(this, config, requestCode);
    }

    /**
     * Hides the soft keyboard whenever the screen returns to the front, for example after the
     * image selector closes; peekDecorView can be null before the window is set up, hence the
     * check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().peekDecorView();
        if (null != view) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the four request codes used by pickImages are handled, and only on RESULT_OK; a
        // cancelled pick or null data changes nothing.
        if ((requestCode == 0 || requestCode == 2 || requestCode == 3 || requestCode == 4) && resultCode == RESULT_OK) {
            if (data != null) {
                List<String> list = data.getStringArrayListExtra("result");
                onImagesSelected(list, requestCode);
            }
        }
    }

    //pickImages回调，将选择的图片路径加入对应列表
    public void onImagesSelected(List<String> list, int requestCode) {
        // Appends the picked paths to the list for the request code (0 main, 2 outdoor, 3
        // contract, 4 agent), then gives the grid a new adapter over that list.
        if (requestCode == 0) {
            // The array bounds the number of paths this branch can take: 9 for main and outdoor,
            // matching the 9 - size limit passed to pickImages. More entries than the array holds
            // would throw.
            Map<String, Object>[] map = new Map[9];
            for (int i = 0; i < list.size(); i++) {
                map[i] = new HashMap<>();
                map[i].put("path", list.get(i));
                mainPicList.add(map[i]);
            }
            // Replacing the adapter also updates the field, so the removal code in
            // validateAndUpload notifies the adapter the grid now uses.
            mainPicAdapter = new GridViewAddImgesAdpter(mainPicList, PublishActivity.this, 10);
            mainPicGrid.setAdapter(mainPicAdapter);
            mainPicCount = mainPicList.size();
        } else if (requestCode == 2) {
            Map<String, Object>[] map = new Map[9];
            for (int i = 0; i < list.size(); i++) {
                map[i] = new HashMap<>();
                map[i].put("path", list.get(i));
                outPicList.add(map[i]);
            }
            outPicAdapter = new GridViewAddImgesAdpter(outPicList, PublishActivity.this, 10);
            outPicGrid.setAdapter(outPicAdapter);
            outPicCount = outPicList.size();
        } else if (requestCode == 3) {
            // Contract and agent groups take one picture, matching the 1 - size limit passed to
            // pickImages.
            Map<String, Object>[] map = new Map[1];
            for (int i = 0; i < list.size(); i++) {
                map[i] = new HashMap<>();
                map[i].put("path", list.get(i));
                contractPicList.add(map[i]);
            }
            contractPicAdapter = new GridViewAddImgesAdpter(contractPicList, PublishActivity.this, 2);
            contractPicGrid.setAdapter(contractPicAdapter);
            contractPicCount = contractPicList.size();
        } else if (requestCode == 4) {
            Map<String, Object>[] map = new Map[1];
            for (int i = 0; i < list.size(); i++) {
                map[i] = new HashMap<>();
                map[i].put("path", list.get(i));
                agentPicList.add(map[i]);
            }
            agentPicAdapter = new GridViewAddImgesAdpter(agentPicList, PublishActivity.this, 2);
            agentPicGrid.setAdapter(agentPicAdapter);
            agentPicCount = agentPicList.size();
        }
    }

    //添加点击监听
    private void bindListeners() {
        //查询8位房源编码
        checkCode8Button.setOnClickListener(new View.OnClickListener() {
            // Looking up a code needs a saved token; without one the user is sent to LoginActivity
            // and the check is not made.
            public void onClick(View v) {
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if ("".equals(token)) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (houseCode8Edit.getText().toString().equals("")) {
                        Toast.makeText(PublishActivity.this, "请先输入房源编码", Toast.LENGTH_LONG).show();
                    } else {
                        // The dialog gets the raw text of the 8-character code edit; no length
                        // check happens here, unlike in validateAndUpload.
                        CheckHouseCodeConfirmView checkHouseCodeConfirmView = new CheckHouseCodeConfirmView(PublishActivity.this, houseCode8Edit.getText().toString());
                        checkHouseCodeConfirmView.show();
                    }
                }
            }
        });

        //查询13位房源编码
        checkCode13Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if ("".equals(token)) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (houseCode13Edit.getText().toString().equals("")) {
                        Toast.makeText(PublishActivity.this, "请先输入房源编码", Toast.LENGTH_LONG).show();
                    } else {
                        // Same lookup as the 8-character button, but with the text of
                        // houseCode13Edit.
                        CheckHouseCodeConfirmView checkHouseCodeConfirmView = new CheckHouseCodeConfirmView(PublishActivity.this, houseCode13Edit.getText().toString());
                        checkHouseCodeConfirmView.show();
                    }
                }
            }
        });

        // A tap anywhere in the grid opens the selector; the tapped position is not used.
        mainPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selector's image loader is set on every tap. It loads with Glide, with no
                // disk or memory cache, a loading placeholder and an error image.
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context).load(path).apply(options).into(imageView);
                    }
                });
                // Only the remaining room is offered: with 4 main pictures already chosen, the
                // selector allows 5 more. With 9 chosen, maxNum is 0.
                pickImages(view, 9 - mainPicList.size(), 0);
            }
        });
        //跳转户外图片选择页面
        outPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context).load(path).apply(options).into(imageView);
                    }
                });
                pickImages(view, 9 - outPicList.size(), 2);
            }
        });
        contractPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context).load(path).apply(options).into(imageView);
                    }
                });
                // Once the contract picture is chosen the limit becomes 0; with none chosen it is
                // 1.
                pickImages(view, 1 - contractPicList.size(), 3);
            }
        });
        //跳转合同图片选择页面
        agentPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context).load(path).apply(options).into(imageView);
                    }
                });
                // Same one-picture limit for the agent picture, with request code 4.
                pickImages(view, 1 - agentPicList.size(), 4);
            }
        });

        //发布房源按钮
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole submit flow starts here; validateAndUpload ends either in a message to
                // the user or in a call to submitHouse.
                validateAndUpload();
            }
        });
        // The two sex boxes act as a pair only through these listeners, which set one, clear the
        // other and write ownerSex.
        maleCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                maleCheck.setChecked(true);
                femaleCheck.setChecked(false);
                ownerSex = "男";
            }
        });
        femaleCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                femaleCheck.setChecked(true);
                maleCheck.setChecked(false);
                ownerSex = "女";
            }
        });
        // Switching the exclusive state also clears the house code that no longer applies and
        // swaps the visible sections. Because the edit is cleared, switching back means typing
        // that code again.
        exclusiveCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when onClick runs, so unchecked here means
                // the user just turned exclusivity off.
                if (!exclusiveCheck.isChecked()) {
                    exclusiveFlag = "否";
                    houseCode13Edit.setText("");
                    nonExclusiveLayout.setVisibility(View.VISIBLE);
                    exclusiveExtraLayout.setVisibility(View.GONE);
                } else {
                    exclusiveFlag = "是";
                    houseCode8Edit.setText("");
                    nonExclusiveLayout.setVisibility(View.GONE);
                    exclusiveExtraLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        //选择厅室
        roomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The room picker is a dialog; its result comes through setHomeTypePickListener
                // after show().
                HomeTypePicker mTypePicker = new HomeTypePicker(PublishActivity.this, "厅室");
                mTypePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mTypePicker.show();
                mTypePicker.setHomeTypePickListener(new HomeTypePicker.HomeTypePickListener() {
                    @Override
                    public void onPicked(String text) {
                        // The picked text must have at least three comma-separated parts or
                        // typeArr[2] throws. Only the first character of each part is kept: for
                        // parts starting 3, 2 and 1, roomNum is "3", hallNum "2", bathroomNum "1".
                        // A two-digit count such as 10 keeps only "1".
                        String[] typeArr = text.split(",");
                        roomLayoutText.setText(typeArr[0] + typeArr[1] + typeArr[2]);
                        roomNum = typeArr[0].substring(0, 1);
                        hallNum = typeArr[1].substring(0, 1);
                        bathroomNum = typeArr[2].substring(0, 1);
                    }
                });
            }
        });
        tagLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag dialog reports back through houseTagListener, whose onConfirm calls
                // refreshHouseTag to copy the chosen label into houseTagText.
                HouseTagPickerView houseTagPickerView = new HouseTagPickerView(PublishActivity.this, houseTagListener);
                houseTagPickerView.show();
            }
        });
        //选择所在区域
        regionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty province and city are filled from the values stored under the
                // device_const_data_user keys, so the picker opens on those defaults; area has no
                // stored default.
                if (province.equals("")) {
                    province = SharedPreferencesUtils.getParam
                            (PublishActivity.this, "device_const_data_user_province", "").toString();
                }
                if (city.equals("")) {
                    city = SharedPreferencesUtils.getParam
                            (PublishActivity.this, "device_const_data_user_city", "").toString();
                }
                String[] selectedArr = {province, city, area};
                LocationPicker mLocationPicker = new LocationPicker(PublishActivity.this, selectedArr, "省市区");
                mLocationPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mLocationPicker.show();
                mLocationPicker.setLocationPickListener(new LocationPicker.LocationPickListener() {
                    @Override
                    public void onLocationPicked(String locationStr) {
                        regionText.setText(locationStr);
                        // The region text shows the comma-separated string as the picker returned
                        // it, and the three parts are stored separately for the form and the
                        // village search. A result with fewer than three parts would throw.
                        String[] locationArr = locationStr.split(",");
                        province = locationArr[0];
                        city = locationArr[1];
                        area = locationArr[2];
                    }
                });
            }
        });
        //选择朝向
        forwardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each lookup field loads its choices from the server, so it needs a saved token
                // first; with none it only shows a hint.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays up until the handler gets a message. A non-2xx status or a
                    // result other than OK or NK sends none.
                    showProgress("努力加载中！您稍候");

                    // Unlike some other lookups, this handler hides the dialog inside each case
                    // instead of before the switch; the outcome is the same for both handled
                    // cases.
                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    hideProgress();
                                    Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    // An invalid-token reply opens LoginActivity; this listener
                                    // leaves the stored token unchanged.
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    hideProgress();
                                    // The picker receives the whole reply body and the key name
                                    // "forwardName", and the picked value is written into
                                    // orientationText, which submitHouse sends as orientation.
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "朝向", "请选择房屋的朝向",
                                            msg.obj.toString(), "forwardName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            orientationText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    // Posting with delay 0 defers the request to the next pass of the main looper;
                    // the call itself runs on OkHttp's threads.
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetHouseForword")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                // On OK the whole response body is passed on, not
                                                // just the data field, since the picker is given the
                                                // full JSON.
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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
        //选择类型
        typeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same lookup pattern as orientation, with action doGetHouseType; the chosen value
                // goes into houseTypeText and is sent as type.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress("努力加载中！您稍候");

                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            hideProgress();
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        // Here an invalid-token reply also clears the stored token
                                        // before opening LoginActivity, so other features see the
                                        // user as logged out.
                                        SharedPreferencesUtils.setParam
                                                (PublishActivity.this, "token", "");
                                        Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "类型", "请选择房屋的类型",
                                            msg.obj.toString(), "typeName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            houseTypeText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetHouseType")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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
        //选择小区
        villageLayout.setOnClickListener(new View.OnClickListener() {
            // The village search is scoped by province, city and area, so it opens only when all
            // three are set; otherwise the user is asked to pick the region first.
            public void onClick(View v) {
                if (province.equals("") || city.equals("") || area.equals("")) {
                    Toast.makeText(PublishActivity.this, "请先选择区域信息后再选择小区", Toast.LENGTH_SHORT).show();
                } else {
                    VillageSearchView wheel2 = new VillageSearchView(PublishActivity.this, province, city, area);
                    wheel2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    wheel2.show();
                    wheel2.setPickerListener(new VillageSearchView.VillagePickerListener() {

                        @Override
                        public void onVillagePicked(String villageName) {
                            villageNameText.setText(villageName);
                        }
                    });
                }
            }
        });
        //楼层
        floorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the row focuses the floor edit and asks the window to keep the keyboard
                // visible; onResume hides it again when the screen returns.
                floorEdit.setFocusable(true);
                floorEdit.setFocusableInTouchMode(true);
                floorEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        //面积
        areaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                areaEdit.setFocusable(true);
                areaEdit.setFocusableInTouchMode(true);
                areaEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        //价格
        priceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                priceEdit.setFocusable(true);
                priceEdit.setFocusableInTouchMode(true);
                priceEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        //房源建造年代

        createYearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same focus behaviour for the build-year edit; that value is sent as
                // houseCreateYear and is not validated.
                createYearEdit.setFocusable(true);
                createYearEdit.setFocusableInTouchMode(true);
                createYearEdit.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        //产权年限
        limitYearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same lookup pattern with action doGetYearLimit; the chosen value fills
                // limitYearText, sent as limitYear. An invalid token is cleared before opening
                // LoginActivity.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress("努力加载中！您稍候");

                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            hideProgress();
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        SharedPreferencesUtils.setParam
                                                (PublishActivity.this, "token", "");
                                        Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "产权年限", "请选择产权年限",
                                            msg.obj.toString(), "houseYearLimitName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            limitYearText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetYearLimit")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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
        //产权性质
        propertyRightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same lookup pattern with action doGetPropertyRightType and key name "typeName";
                // the choice fills propertyRightText.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress("努力加载中！您稍候");

                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            hideProgress();
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        SharedPreferencesUtils.setParam
                                                (PublishActivity.this, "token", "");
                                        Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "产权类型", "请选择产权类型",
                                            msg.obj.toString(), "typeName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            propertyRightText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetPropertyRightType")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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
        //装修情况
        decorationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same lookup pattern with action doGetFitmentType; the chosen value fills
                // decorationText, sent as decorationLevel.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress("努力加载中！您稍候");

                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            hideProgress();
                            switch (msg.what) {
                                case 0:
                                    // On failure this lookup only prints to the console after
                                    // hiding the dialog; no toast or login redirect is shown.
                                    System.out.println("fail");
                                    break;
                                case 1:
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "装修", "请选择装修程度",
                                            msg.obj.toString(), "fitmentName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            decorationText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetFitmentType")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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

        // Leaving does not cancel requests or compressions already started.
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //确定合同时长
        contractPeriodLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog reports through contractTimeListener, whose onTimeSet calls
                // refreshContractPeriod to read the times from ConstUtils.
                ContractTimeSettingView contractTimeSettingView = new ContractTimeSettingView(PublishActivity.this, contractTimeListener);
                contractTimeSettingView.show();
            }
        });
        // onConfirm is the only way the chosen tag reaches the screen; it relies on the dialog
        // having stored the label in ConstUtils.houseLabel beforehand.
        houseTagListener = new MyListener() {
            @Override
            public void onConfirm() {
                refreshHouseTag();
            }
        };
        // onTimeSet expects ConstUtils.contractStartTime and contractEndTime to be set by the
        // dialog before it is called.
        contractTimeListener = new ContractTimeSettingListener() {
            @Override
            public void onTimeSet() {
                refreshContractPeriod();
            }
        };

        houseCertYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup pattern with action doGetHouseCertificateYear; the choice fills
                // houseCertYearText, sent as houseCertificateYear. An invalid-token reply opens
                // LoginActivity without clearing the token.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress("努力加载中！您稍候");

                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            hideProgress();
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "房本年限", "请选择房本年限",
                                            msg.obj.toString(), "houseCertificateYearName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            houseCertYearText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetHouseCertificateYear")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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
        buildingTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup pattern with action doGetHouseBuildingType and key name "typeName";
                // the choice fills buildingTypeText, sent as buildingType.
                String token = SharedPreferencesUtils.getParam
                        (PublishActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishActivity.this, "该功能需要登录后才能使用，请先登录！", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress("努力加载中！您稍候");

                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            hideProgress();
                            switch (msg.what) {
                                case 0:
                                    Toast.makeText(PublishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                                        Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    SinglePicker singlePicker = new SinglePicker(PublishActivity.this, "建筑类型", "请选择建筑类型",
                                            msg.obj.toString(), "typeName");
                                    singlePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    singlePicker.show();
                                    singlePicker.setListener(new SinglePicker.SinglePickerListener() {

                                        @Override
                                        public void onSelected(String selectedValue) {
                                            buildingTypeText.setText(selectedValue);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        public void run() {
                            //访问网
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //准备参数
                            String token = SharedPreferencesUtils.getParam
                                    (PublishActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("action", "doGetHouseBuildingType")
                                    .add("token", token)
                                    .build();
                            //准备好 Request对象
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            //new call
                            Call call = client.newCall(request);
                            //入队
                            call.enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        try {
                                            //获取响应内容（这是一段json），string()最好用一次
                                            String body = response.body().string();
                                            JSONObject jo = new JSONObject(body);
                                            if (jo.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = body;
                                                handler.sendMessage(msg);
                                            } else if (jo.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jo.getString("errorMsg");
                                                handler.sendMessage(msg);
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
        // Tapping a box that is already checked keeps it checked, so the pair always has exactly
        // one box set once the user has touched it.
        elevatorYesCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elevatorYesCheck.setChecked(true);
                elevatorNoCheck.setChecked(false);
                hasElevatorFlag = "是";
            }
        });
        elevatorNoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elevatorYesCheck.setChecked(false);
                elevatorNoCheck.setChecked(true);
                hasElevatorFlag = "否";
            }
        });
        // Same two-box pattern for onlyFlag, which starts as "否" and is sent as IsOnly.
        onlyNoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlyNoCheck.setChecked(true);
                onlyYesCheck.setChecked(false);
                onlyFlag = "否";
            }
        });
        onlyYesCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlyNoCheck.setChecked(false);
                onlyYesCheck.setChecked(true);
                onlyFlag = "是";
            }
        });
    }

    /**
     * The lists must exist before any grid tap or submit, since the listeners and
     * validateAndUpload call size() on them. The third adapter argument is 10 for the nine-picture
     * grids and 2 for the single-picture grids.
     */
    private void initAdapters() {
        mainPicList = new ArrayList<>();
        mainPicAdapter = new GridViewAddImgesAdpter(mainPicList, PublishActivity.this, 10);
        mainPicGrid.setAdapter(mainPicAdapter);

        outPicList = new ArrayList<>();
        outPicAdapter = new GridViewAddImgesAdpter(outPicList, PublishActivity.this, 10);
        outPicGrid.setAdapter(outPicAdapter);

        contractPicList = new ArrayList<>();
        contractPicAdapter = new GridViewAddImgesAdpter(contractPicList, PublishActivity.this, 2);
        contractPicGrid.setAdapter(contractPicAdapter);

        agentPicList = new ArrayList<>();
        agentPicAdapter = new GridViewAddImgesAdpter(agentPicList, PublishActivity.this, 2);
        agentPicGrid.setAdapter(agentPicAdapter);
    }

    /**
     * Setup order matters: views are bound first, adapters then attach to the bound grids, and
     * listeners last, since they use both the views and the lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // On Android 5.0 and later the layout extends under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        bindViews();
        initAdapters();
        bindListeners();
        // Scrolls the form back to its top after the views are set up.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Reads the label the tag dialog left in the static ConstUtils.houseLabel and then clears it,
     * so a later confirm without a new choice shows an empty tag, which validation rejects.
     */
    public void refreshHouseTag() {
        houseTagText.setText(ConstUtils.houseLabel);
        ConstUtils.houseLabel = "";
    }

    /**
     * Copies the contract times out of ConstUtils and clears them there. The kept values are in
     * seconds: appending "000" makes milliseconds for formatDate, for example "1000" becomes
     * "1000000", i.e. 1000 seconds.
     */
    public void refreshContractPeriod() {
        agentStartTime = ConstUtils.contractStartTime;
        agentEndTime = ConstUtils.contractEndTime;
        contractPeriodText.setText(formatDate(agentStartTime + "000") + " 至 " + formatDate(agentEndTime + "000"));
        ConstUtils.contractStartTime = "";
        ConstUtils.contractEndTime = "";
    }

    /**
     * Turns a millisecond timestamp string into yyyy-MM-dd text in the default time zone. Returns
     * null when the string is not a number, such as when an empty time gives just "000"... no,
     * "000" parses as 0; a non-numeric string gives null.
     */
    public static String formatDate(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = null;
        try {
            // Formatting, parsing and formatting again gives the same date text as the first
            // format; the result depends only on the first format.
            date = sdf.format(sdf.parse(sdf.format(new Date(new Long(timestamp)))));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /** True once every picture of a group has its prepared file, whichever finished last. */
    private static boolean allPrepared(File[] files) {
        // An empty array returns true, but the groups only call this when their list is non-empty,
        // so a group is never marked done without its pictures.
        for (File file : files) {
            if (file == null) {
                return false;
            }
        }
        return true;
    }
}
