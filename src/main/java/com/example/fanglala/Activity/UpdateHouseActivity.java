package com.example.fanglala.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import com.example.fanglala.View.HomeTypePicker;
import com.example.fanglala.View.HouseTagPickerView;
import com.example.fanglala.View.LocationPicker;
import com.example.fanglala.View.SinglePicker;
import com.example.fanglala.View.VillageSearchView;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class UpdateHouseActivity extends AppCompatActivity {
    // 省市区post变量
    private String province = "" ;
    /**
     * With province just above, these hold the location names posted as three separate form
     * fields. They are filled from the loaded listing, or from LocationPicker by splitting its
     * comma-joined value. Province and city can also come from the stored
     * device_const_data_user_province and device_const_data_user_city preferences when they are
     * still empty at the moment the location row is clicked. The village row refuses to open its
     * search until all three are non-empty.
     */
    private String city = "" ;
    private String area = "" ;

    // 合同起止时间
    private String agentStartTime = "";
    /**
     * With agentStartTime, these are the contract bounds as the strings the server or ConstUtils
     * hands over. Every call to formatDate on them appends "000", so they are treated as seconds
     * since the epoch. An empty string means no period is set. Exclusive listings fail validation
     * while either one is empty; non-exclusive listings post them as they are.
     */
    private String agentEndTime = "";

    /**
     * The listing being edited, read from the houseId intent extra in loadHouseInfo. It is sent
     * with the load request, the doModifyHouseInfo form and each picture upload, so it must be set
     * before any of those run.
     */
    private String houseId;

    // 布局
    private RelativeLayout backLayout;
    private RelativeLayout locationLayout;
    private RelativeLayout villageLayout;
    private RelativeLayout homeTypeLayout;
    private RelativeLayout orientationLayout;
    private RelativeLayout floorLayout;
    private RelativeLayout typeLayout;
    private RelativeLayout propertyYearLayout;
    private RelativeLayout propertyTypeLayout;
    private RelativeLayout decorationLayout;
    private RelativeLayout tagLayout;
    private RelativeLayout acreageLayout;
    private RelativeLayout priceLayout;
    private RelativeLayout contractLayout;
    /**
     * Holds the houseCode8 field, while exclusiveCodeLayout holds the houseCode13 field. Only one
     * of the two is visible at a time. The exclusive checkbox switches them, and so does the
     * isExclusive value applied from the loaded listing.
     */
    private RelativeLayout nonExclusiveCodeLayout;
    private RelativeLayout createYearLayout;
    private LinearLayout exclusiveCodeLayout;

    private RelativeLayout extraLayout;
    private RelativeLayout certificateYearLayout;
    private RelativeLayout buildingTypeLayout;

    // 控件
    private GridView mainPicsGrid;
    private GridView outPicsGrid;
    private GridView designPicsGrid;
    private GridView exclusivePicsGrid;

    private Button submitButton;
    private Button checkCode8Button;
    private Button checkCode13Button;

    private EditText floorEdit;
    private EditText acreageEdit;
    private EditText priceEdit;
    private TextView agentPeriodView;
    private EditText ownerNameEdit;
    private EditText ownerPhoneEdit;
    private EditText titleEdit;
    private EditText descriptionEdit;
    private EditText houseCode8Edit;
    private EditText houseCode13Edit;
    private EditText createYearEdit;
    private EditText sellingPointEdit;
    private EditText sellerAttitudeEdit;
    private EditText villageMatchingEdit;

    private EditText householdsEdit;
    private EditText elevatorsEdit;
    private EditText agentCommissionEdit;

    private CheckBox maleCheckBox;
    private CheckBox femaleCheckBox;
    private CheckBox exclusiveCheckBox;

    /**
     * These two pairs of boxes behave as radio pairs. Their click listeners force the clicked box
     * checked and its partner unchecked, and keep isOnly and hasElevator in step. The loaded
     * listing sets their initial state.
     */
    private CheckBox isOnlyYesBox;
    private CheckBox isOnlyNoBox;
    private CheckBox elevatorYesBox;
    private CheckBox elevatorNoBox;

    private TextView typeView;
    private TextView orientationView;
    private TextView villageNameView;
    private TextView locationView;
    private TextView roomsView;
    private TextView houseLabelView;
    private TextView limitYearView;
    private TextView propertyRightTypeView;
    private TextView decorationLevelView;
    private TextView certificateYearView;
    private TextView buildingTypeView;

    /**
     * Posted as IsOnly and hasElevator, each holding "是" or "否". Both start as "是". The loaded
     * listing resets them, and any stored value other than "否" becomes "是", matching how the boxes
     * are checked.
     */
    private String isOnly = "是";
    private String hasElevator = "是";

    // 照片
    private List<Map<String, Object>> mainPics;
    /**
     * Each list, with mainPics above, holds one map per picture with a single "path" key naming a
     * local file. loadHouseInfo creates the lists. Downloads and the image selector fill them, and
     * validation trims out any file it rejects. The grid adapters display them. The selector is
     * capped at nine main or out pictures and one design or exclusive picture.
     */
    private List<Map<String, Object>> outPics;
    private List<Map<String, Object>> designPics;
    private List<Map<String, Object>> exclusivePics;
    /**
     * Each adapter wraps the list with the matching name. When a list is refilled by the selector
     * or a finished download chain, a new adapter instance replaces the old one. When validation
     * removes a rejected picture, the current adapter is notified instead.
     */
    private GridViewAddImgesAdpter mainAdapter;
    private GridViewAddImgesAdpter outAdapter;
    private GridViewAddImgesAdpter designAdapter;
    private GridViewAddImgesAdpter exclusiveAdapter;
    /**
     * Set to the size of the matching list each time that grid's adapter is rebuilt, either after
     * a selection or after a download chain ends.
     */
    private int mainCount;
    private int outCount;
    private int designCount;
    private int exclusiveCount;

    // 服务器返回的实体数据
    private String roomNum = "";
    /**
     * roomNum, hallNum and bathroomNum are kept as strings. They hold either the values from the
     * loaded listing or single characters taken from the layout picker. Validation rejects any
     * empty count, and also a room count of "0".
     */
    private String hallNum = "";
    private String bathroomNum = "";
    /**
     * The owner's sex as posted, "男" or "女". The two sex checkboxes keep it in step, and the
     * loaded listing can set it to whatever text the server stored.
     */
    private String ownerSex = "男";
    /**
     * Holds "是" or "否". It decides which house code is checked for length and which code layout is
     * visible. It also decides whether contract times and a contract picture are required, whether
     * the exclusive picture is counted during validation, and whether the upload chain ends after
     * the design picture.
     */
    private String isExclusive = "否";
    /**
     * Read from the loaded listing and posted back unchanged. Nothing on this screen edits it.
     */
    private String houseZoneId = "";

    /**
     * Sized to the main and out lists at the start of each submission and filled by index. A slot
     * gets either the picked file itself or, after compression, its copy in the app files
     * directory. The upload steps send the arrays in this order.
     */
    private File[] mainFiles;
    private File[] outFiles;
    /**
     * The single design and exclusive files to upload. Each stays null until validation accepts a
     * picture. A null file makes its upload carry one empty part instead of an image.
     */
    private File designFile;
    private File exclusiveFile;

    /**
     * exclusiveUploaded and designUploaded hold the result of copying the compressed exclusive and
     * design pictures. A false value holds back that category's completion signal and drops the
     * picture from its list.
     */
    private boolean exclusiveUploaded;

    /**
     * One validity flag per main or out picture index, with nine slots to match the nine-picture
     * cap. Every slot is set true at the start of each submission. A slot is cleared when its
     * picture fails the image check or its compressed copy cannot be written.
     */
    private boolean[] mainFlags = new boolean[9];
    private boolean[] outFlags = new boolean[9];

    private boolean designUploaded;

    private boolean progressShowing = false;

    /**
     * checkCount counts completion signals from the picture categories. expectedCheckCount is how
     * many of the four categories (main, out, design, exclusive) will send one. validateAndSubmit
     * resets both, and submitHouseInfo runs when they become equal.
     */
    private int checkCount = 0;
    private int expectedCheckCount = 4;

    // 自定义监听器
    private MyListener houseTagListener;
    private ContractTimeSettingListener contractTimeListener;

    /**
     * Counts picture categories that have finished loading, out of four. It is only ever
     * incremented, so it covers the single load that loadHouseInfo starts, and the load dialog
     * closes when it reaches 4.
     */
    private int loadCount = 0;

    /**
     * showProgress and hideProgress wrap ProgressModule and keep progressShowing in step with the
     * dialog. Each network step below opens the dialog before its request and closes it from the
     * callback.
     */
    private void showProgress(String des){
        progressShowing = true;
        ProgressModule.showProgress(this,des,true);
    }

    private void hideProgress(){
        progressShowing = false;
        ProgressModule.dismissProgress();
    }

    /**
     * Looks up every view once and stores it in a field. loadHouseInfo sets adapters on the grids
     * and bindListeners attaches handlers to these fields, so onCreate must call this first.
     */
    private void bindViews(){
        mainPicsGrid = findViewById(R.id.deciation_mainPics);
        outPicsGrid = findViewById(R.id.deciation_outPics);
        designPicsGrid = findViewById(R.id.deciation_designPic);
        submitButton = findViewById(R.id.deciation_submit);
        houseCode8Edit = findViewById(R.id.deciation_houseCode8);
        houseCode13Edit = findViewById(R.id.deciation_houseCode13);
        villageNameView = findViewById(R.id.tv_update_villageName);
        houseLabelView =findViewById(R.id.tv_update_houseLabel);
        floorEdit = findViewById(R.id.et_update_floor);
        acreageEdit = findViewById(R.id.et_update_acreage);
        priceEdit = findViewById(R.id.et_update_houseprice);
        ownerNameEdit = findViewById(R.id.et_update_houseOwnerName);
        ownerPhoneEdit = findViewById(R.id.et_update_phone);
        titleEdit = findViewById(R.id.et_update_title);
        descriptionEdit = findViewById(R.id.et_update_houseDescription);
        maleCheckBox = findViewById(R.id.deciation_isExclusive_cb_male);
        femaleCheckBox = findViewById(R.id.deciation_isExclusive_cb_female);
        exclusiveCheckBox = findViewById(R.id.deciation_exclusive_cb);
        roomsView = findViewById(R.id.tv_update_homeType);
        orientationView = findViewById(R.id.tv_update_houseOrientationName);
        typeView = findViewById(R.id.tv_update_houseType);
        limitYearView = findViewById(R.id.tv_update_houseYearLimit);
        propertyRightTypeView = findViewById(R.id.tv_update_propertyRightType);
        decorationLevelView = findViewById(R.id.tv_update_fitMent);
        locationView = findViewById(R.id.tv_register_location);
        backLayout = findViewById(R.id.rl_back);
        agentPeriodView = findViewById(R.id.tv_update_contactTime);
        exclusivePicsGrid = findViewById(R.id.deciation_exclusive);
        exclusiveCodeLayout = findViewById(R.id.deciation_exclusive_house_code_layout);
        locationLayout = findViewById(R.id.rl_update_location);
        villageLayout = findViewById(R.id.rl_update_community);
        homeTypeLayout = findViewById(R.id.rl_update_roomNum);
        orientationLayout = findViewById(R.id.rl_update_directions);
        floorLayout = findViewById(R.id.rl_update_lc);
        typeLayout = findViewById(R.id.rl_update_house_type);
        propertyYearLayout = findViewById(R.id.rl_update_authorized_years);
        propertyTypeLayout = findViewById(R.id.rl_update_authorized_type);
        decorationLayout = findViewById(R.id.rl_update_decoration);
        tagLayout = findViewById(R.id.rl_update_home_labels);
        acreageLayout = findViewById(R.id.rl_update_mjs);
        priceLayout = findViewById(R.id.rl_update_selling_price);
        contractLayout = findViewById(R.id.rl_update_contract_periods);
        nonExclusiveCodeLayout = findViewById(R.id.rl_update_houseCodeCN8);
        createYearEdit = findViewById(R.id.et_update_live_years);
        createYearLayout = findViewById(R.id.rl_update_mj_year);
        sellingPointEdit = findViewById(R.id.et_update_house_sellingPoints);
        sellerAttitudeEdit = findViewById(R.id.et_update_house_sellerAttitude);
        villageMatchingEdit = findViewById(R.id.et_update_house_villageMatching);
        extraLayout = findViewById(R.id.rl_update_extra);
        certificateYearLayout = findViewById(R.id.rl_update_houseCertificateYear);
        buildingTypeLayout = findViewById(R.id.rl_update_building_type);
        certificateYearView = findViewById(R.id.tv_update_houseCertificateYearName);
        buildingTypeView = findViewById(R.id.tv_update_buildingTypeName);
        isOnlyYesBox = findViewById(R.id.deciation_isOnly_cb_yes);
        isOnlyNoBox = findViewById(R.id.deciation_isOnly_cb_no);
        elevatorYesBox = findViewById(R.id.deciation_hasElevatorCb_yes);
        elevatorNoBox = findViewById(R.id.deciation_hasElevatorCb_no);
        householdsEdit = findViewById(R.id.deciation_households);
        elevatorsEdit = findViewById(R.id.deciation_elevators);
        agentCommissionEdit = findViewById(R.id.et_update_agentCommission);
        checkCode8Button = findViewById(R.id.deciation_checkCode8);
        checkCode13Button = findViewById(R.id.deciation_checkCode13);
    }

    /**
     * First step of the upload chain. It starts only after doModifyHouseInfo returns OK and posts
     * mainFiles as a multipart request. An OK result moves on to uploadOutPics with the same house
     * id and token. An NK result or a network failure toasts a message and ends the chain there.
     */
    private void uploadMainPics(final String houseId, final String token){
        // Created on the main thread, because this method is only reached from a Handler callback.
        // The OkHttp callbacks below therefore hand their results back to the UI thread through
        // it.
        Handler mainPicsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        Toast.makeText(UpdateHouseActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        uploadOutPics(houseId,token);
                        break;
                }
            }
        };

        showProgress("上传图片中，请稍后");
        // A fresh client is built for each request, with a three-second connect timeout. The other
        // timeouts keep the OkHttp defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // Flag 1 makes buildUploadBody add the doModifyHousePicMain action. mainFiles is sent in
        // index order.
        Request request = buildUploadRequest(
                ConstUtils.apiUrl,
                mainFiles,
                houseId,
                token,
                1);

        // enqueue runs these callbacks on an OkHttp worker thread. That is why results go through
        // the Handler instead of touching views here.
        client.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure sends what 0 with a fixed network message. The handler only
                        // toasts it, so the later upload steps never start.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        hideProgress();
                        mainPicsHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        hideProgress();
                        // Only a 2xx response is read. Another status, or a result that is neither
                        // OK nor NK, sends no message, so no later step starts.
                        if (response.isSuccessful()){
                            try {
                                String rst = response.body().string();
                                JSONObject jo = new JSONObject(rst);
                                // The result key is compared with "OK" and "NK". A JSONException,
                                // for example a missing key, is only printed.
                                if (jo.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    // The data value rides along in obj, but the success branch of
                                    // the handler only looks at what.
                                    message.obj = jo.getString("data");
                                    mainPicsHandler.sendMessage(message);
                                } else if (jo.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jo.getString("errorMsg");
                                    mainPicsHandler.sendMessage(message);
                                }
                            } catch (JSONException e){
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Second step of the chain. It posts outFiles with flag 2, the doModifyHousePicOut action, and
     * starts uploadDesignPic on an OK reply. Failures toast and stop the chain exactly as in the
     * main step.
     */
    private void uploadOutPics(final String houseId,final String token){
        Handler outPicsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        Toast.makeText(UpdateHouseActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // The same houseId and token captured from the first step are passed on to
                        // the next.
                        uploadDesignPic(houseId,token);
                        break;
                }
            }
        };

        showProgress("上传图片中，请稍后");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // Flag 2 selects doModifyHousePicOut in buildUploadBody.
        Request request = buildUploadRequest(
                ConstUtils.apiUrl,
                outFiles,
                houseId,
                token,
                2);

        client.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        hideProgress();
                        outPicsHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        hideProgress();
                        if (response.isSuccessful()){
                            try {
                                String rst = response.body().string();
                                JSONObject jo = new JSONObject(rst);
                                if (jo.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jo.getString("data");
                                    outPicsHandler.sendMessage(message);
                                } else if (jo.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jo.getString("errorMsg");
                                    outPicsHandler.sendMessage(message);
                                }
                            } catch (JSONException e){
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Third step of the chain. It posts the single design file with flag 3. On an OK reply, a
     * non-exclusive listing ends the chain with a success toast, while an exclusive one continues
     * to uploadExclusivePic.
     */
    private void uploadDesignPic(final String houseId,final String token){
        Handler designPicsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        hideProgress();
                        Toast.makeText(UpdateHouseActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // isExclusive is read when the reply arrives, not when the chain began, so
                        // it reflects the checkbox state at that moment.
                        if (isExclusive.equals("否")){
                            hideProgress();
                            Toast.makeText(UpdateHouseActivity.this,"保存房源成功",Toast.LENGTH_LONG).show();
                        } else {
                            uploadExclusivePic(houseId,token);
                        }
                        break;
                }
            }
        };

        showProgress("上传图片中，请稍后");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // A null designFile becomes a null array. buildUploadBody turns that into one empty
        // upload_house_pics[] part, so the request is still sent.
        File[] designFiles = null;
        if (designFile != null){
            designFiles = new File[]{
                    designFile,
            };
        }

        // Flag 3 selects doModifyHousePicDesign.
        Request request = buildUploadRequest(
                ConstUtils.apiUrl,
                designFiles,
                houseId,
                token,
                3);

        client.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        hideProgress();
                        designPicsHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        hideProgress();
                        if (response.isSuccessful()){
                            try {
                                String rst = response.body().string();
                                JSONObject jo = new JSONObject(rst);
                                System.out.println(jo);
                                if (jo.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jo.getString("data");
                                    designPicsHandler.sendMessage(message);
                                } else if (jo.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jo.getString("errorMsg");
                                    designPicsHandler.sendMessage(message);
                                }
                            } catch (JSONException e){
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Last step, reached only for exclusive listings. It posts the exclusive file with flag 4, the
     * doModifyHousePicAgent action, and on OK closes the dialog and toasts that the listing was
     * saved.
     */
    private void uploadExclusivePic(final String houseId,final String token){
        Handler exclusivePicsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        Toast.makeText(UpdateHouseActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        hideProgress();
                        Toast.makeText(UpdateHouseActivity.this,"保存房源成功",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        showProgress("上传图片中，请稍后");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // As with the design file, a null exclusiveFile is sent as a single empty part.
        File[] exclusiveFiles = null;
        if (exclusiveFile != null){
            exclusiveFiles = new File[]{
                    exclusiveFile,
            };
        }

        Request request = buildUploadRequest(
                ConstUtils.apiUrl,
                exclusiveFiles,
                houseId,
                token,
                4);

        client.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        hideProgress();
                        exclusivePicsHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        hideProgress();
                        if (response.isSuccessful()){
                            try {
                                String rst = response.body().string();
                                JSONObject jo = new JSONObject(rst);
                                if (jo.getString("result").equals("OK")) {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jo.getString("data");
                                    exclusivePicsHandler.sendMessage(message);
                                } else if (jo.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jo.getString("errorMsg");
                                    exclusivePicsHandler.sendMessage(message);
                                }
                            } catch (JSONException e){
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Posts every text field of the form as a doModifyHouseInfo request. On an OK result it starts
     * the picture upload chain with uploadMainPics. Without a stored token it only toasts a login
     * prompt.
     */
    private void submitHouseInfo(){
        showProgress("提交信息中，请稍后");

        // 获取token
        Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
        final String token = value.toString();
        // The stored token defaults to "", so an empty string is the logged-out case.
        if (token != null && !token.equals("")){
            // Created on the main thread. what 0 toasts the server or network message; what 1
            // starts the upload chain.
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what){
                        case 0:
                            Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // The token is read again from preferences at this point instead of
                            // reusing the one checked above.
                            Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                            final String token = value.toString();

                            // houseId is the field that loadHouseInfo set from the intent.
                            uploadMainPics(houseId,token);

                            break;
                    }
                }
            };

            // A delay of 0 queues the request setup behind the current main-thread work. The form
            // values below are read when the runnable runs, still on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();

                    // 从共享首选项中读取token
                    String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();

                    // These keys are the server's form names. Location, room counts, sex,
                    // exclusivity, contract bounds, zone id, IsOnly and hasElevator come from
                    // fields; the rest is read straight from the views. The last field joins the
                    // two counts as elevators+"梯"+households+"户", so 2 and 4 give "2梯4户", the
                    // shape messageHandler splits apart when loading.
                    RequestBody requestBody = new FormBody
                            .Builder()
                            .add("action","doModifyHouseInfo")
                            .add("token",token)
                            .add("houseId",houseId)
                            .add("province",province)
                            .add("city",city)
                            .add("area",area)
                            .add("villageName",villageNameView.getText().toString())
                            .add("roomNum",roomNum)
                            .add("hallNum",hallNum)
                            .add("bathroomNum",bathroomNum)
                            .add("orientation",orientationView.getText().toString())
                            .add("floor",floorEdit.getText().toString())
                            .add("type",typeView.getText().toString())
                            .add("limitYear",limitYearView.getText().toString())
                            .add("propertyRightType",propertyRightTypeView.getText().toString())
                            .add("decorationLevel",decorationLevelView.getText().toString())
                            .add("acreage",acreageEdit.getText().toString())
                            .add("price",priceEdit.getText().toString())
                            .add("houseOwnerName",ownerNameEdit.getText().toString())
                            .add("houseOwnerSex",ownerSex)
                            .add("houseOwnerPhone",ownerPhoneEdit.getText().toString())
                            .add("houseTitle",titleEdit.getText().toString())
                            .add("houseDesc",descriptionEdit.getText().toString())
                            .add("houseCode8",houseCode8Edit.getText().toString())
                            .add("houseCode13",houseCode13Edit.getText().toString())
                            .add("isExclusive",isExclusive)
                            .add("houseLabel",houseLabelView.getText().toString())
                            .add("agentStartTime",agentStartTime)
                            .add("agentEndTime",agentEndTime)
                            .add("houseCreateYear",createYearEdit.getText().toString())
                            .add("houseZoneId",houseZoneId)
                            .add("mainSellPoint",sellingPointEdit.getText().toString())
                            .add("sellerAttitude",sellerAttitudeEdit.getText().toString())
                            .add("villageMatching",villageMatchingEdit.getText().toString())
                            .add("agentCommission",agentCommissionEdit.getText().toString())
                            .add("houseCertificateYear",certificateYearView.getText().toString())
                            .add("IsOnly",isOnly)
                            .add("hasElevator",hasElevator)
                            .add("buildingType",buildingTypeView.getText().toString())
                            .add("elevatorAndHouseNumEachFloor",elevatorsEdit.getText().toString() + "梯" + householdsEdit.getText().toString() + "户")
                            .build();

                    // Posted to ConstUtils.apiUrl, the endpoint that every form and upload request
                    // in this class shares. The action field selects the operation.
                    client.newCall(new Request.Builder()
                            .post(requestBody)
                            .url(ConstUtils.apiUrl)
                            .build())
                            .enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "网络不给力，请刷新";
                                    hideProgress();
                                    handler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The submit dialog is closed before the body is read. The
                                    // upload chain opens its own dialog if the reply is OK.
                                    hideProgress();
                                    // 请求成功
                                    if (response.isSuccessful()){
                                        try{
                                            String rst = response.body().string();
                                            JSONObject jsonObject = new JSONObject(rst);
                                            System.out.println(jsonObject);
                                            // A JSONException from a malformed body is only
                                            // printed, so neither a toast nor the upload chain
                                            // follows.
                                            if (jsonObject.getString("result").equals("OK")) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = jsonObject.getString("data");
                                                handler.sendMessage(message);

                                            } else if (jsonObject.getString("result").equals("NK")){
                                                Message message = Message.obtain();
                                                message.what = 0;
                                                message.obj = jsonObject.getString("errorMsg");
                                                handler.sendMessage(message);
                                            }
                                        } catch (JSONException e){
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
            }, 0);
        } else {
            // Only a toast is shown; no request is sent in this branch.
            Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the form in a fixed order and toasts the first problem found. When every check
     * passes, it prepares each picture category: small valid files are used as picked and large
     * ones are compressed and copied. It calls submitHouseInfo once every non-empty category has
     * sent its completion signal.
     */
    private void validateAndSubmit(){
        checkCount = 0;
        checkCount = 0;
        // Both counters are reset so that a repeated submit starts from zero with all four
        // categories expected. Empty categories are subtracted further down.
        expectedCheckCount = 4;
        showProgress("数据校验中，请稍后");
        // Created on the main thread. what 0 closes the dialog and toasts a validation message.
        // what 1 counts one finished category. Both isExclusive branches apply the same equality
        // test, so the count alone decides when submitHouseInfo runs.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        hideProgress();
                        Toast.makeText(UpdateHouseActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        checkCount++;
                        if (isExclusive.equals("是")){
                            if (checkCount == expectedCheckCount){
                                hideProgress();
                                submitHouseInfo();
                            }
                        } else if (isExclusive.equals("否")){
                            if (checkCount == expectedCheckCount){
                                hideProgress();
                                submitHouseInfo();
                            }
                        }
                }
            }
        };
        // The arrays match the list sizes at this moment. Their entries are filled by index as
        // each picture is checked or compressed.
        mainFiles = new File[mainPics.size()];
        outFiles = new File[outPics.size()];

        // The order of checks is title, label, room layout, area, floor, price, the house code
        // that matches isExclusive, contract times and picture for exclusive listings, households,
        // then elevators. The first failure sends a what 0 message, and none of the picture work
        // below runs.
        if (titleEdit.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入标题";
            handler.sendMessage(message);
        } else if (houseLabelView.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请填写房源标签";
            handler.sendMessage(message);
        } else if (roomNum.equals("") || roomNum.equals("0") || hallNum.equals("") || bathroomNum.equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请选择房屋厅室信息";
            handler.sendMessage(message);
        } else if (acreageEdit.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入房屋面积";
            handler.sendMessage(message);
        } else if (floorEdit.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入房屋所在楼层";
            handler.sendMessage(message);
        } else if (priceEdit.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入房屋市场价格";
            handler.sendMessage(message);
        } else if (isExclusive.equals("否") && houseCode8Edit.getText().toString().length() < 8){
            // 8位房源代码验证
            Message message = Message.obtain();
            // Length is the only test here: any eight or more characters pass. The exclusive code
            // check below likewise only requires fifteen or more characters.
            message.what = 0;
            message.obj = "请输入8位房源编码";
            handler.sendMessage(message);
        } else if (isExclusive.equals("是") && houseCode13Edit.getText().toString().length() < 15){
            // 15位房源代码验证
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入15位房源编码";
            handler.sendMessage(message);
        }
        else if (isExclusive.equals("是") && (agentStartTime.equals("") || agentEndTime.equals("") || exclusivePics.size() == 0)){
            // Only exclusive listings reach this check. Both contract bounds must be non-empty and
            // exclusivePics must hold a picture.
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请选择合同起止时间并添加一张合同照片";
            handler.sendMessage(message);
        } else if (householdsEdit.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入梯户比例";
            handler.sendMessage(message);
        } else if (elevatorsEdit.getText().toString().equals("")){
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "请输入梯户比例";
            handler.sendMessage(message);
        } else {

            // Validation passed, so the validation dialog closes. Compression callbacks may open
            // and close their own dialog while pictures are processed.
            hideProgress();

            // All nine flags start true on each submission, including slots beyond the list size.
            // The scan after compression reads the whole array, so a stale false from an earlier
            // run would block the signal.
            for (int i = 0; i < mainFlags.length; i++) {
                mainFlags[i] = true;
            }

            for (int i = 0; i < outFlags.length; i++) {
                outFlags[i] = true;
            }

            // Main pictures. A file under 200.0 as measured by ConstUtils.getFileSize is used as
            // it is if ConstUtils.isValidImage accepts it. A larger file is compressed with Luban
            // and copied into the files directory. The category's what 1 signal is sent only when
            // the last index is handled successfully.
            if (mainPics.size() != 0) {
                for (int i = 0; i < mainPics.size(); i++) {

                    File mainTempFile = new File(mainPics.get(i).get("path").toString());

                    // Compressed copies are written under the app's private files directory, named
                    // after the file Luban produces.
                    String path = UpdateHouseActivity.this.getFilesDir().toString();

                    try {
                        if (ConstUtils.getFileSize(mainTempFile) < 200.0) {
                            // 再次判断图片文件是否合法
                            if (ConstUtils.isValidImage(mainPics.get(i).get("path").toString())) {
                                // A small, valid file is uploaded from its original path.
                                mainFiles[i] = new File(mainPics.get(i).get("path").toString());
                                Message message = Message.obtain();
                                message.what = 1;
                                // Only the last index sends the signal, so a list of three
                                // pictures sends it once, when i is 2.
                                if (i == mainPics.size() - 1) handler.sendMessage(message);
                            } else {
                                Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                // The bad index is flagged and every flagged entry is removed. The
                                // removal runs from the end so that earlier indexes stay valid
                                // while removing. No signal is sent, so submission does not
                                // continue until the user submits again.
                                mainFlags[i] = false;

                                for (int j = mainPics.size() - 1; j >= 0; j--) {
                                    if (!mainFlags[j]) {
                                        mainPics.remove(j);
                                    }
                                }
                                mainAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // The position is copied into a final local because the Luban callback
                            // runs later and must still know which slot this file fills.
                            final int index = i;
                            Luban.with(UpdateHouseActivity.this)
                                    .load(mainTempFile)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            // Only the main category opens a compression dialog in
                                            // onStart; the out, design and exclusive listeners
                                            // just set the flag.
                                            progressShowing = true;
                                            ProgressModule.showProgress(UpdateHouseActivity.this,"图片压缩中，请稍后",false);
                                        }

                                        @Override
                                        public void onSuccess(int fileIndex, File juban_out) {
                                            progressShowing = false;
                                            hideProgress();
                                            // This index's flag becomes the copy result, so a
                                            // failed copy marks the picture as bad.
                                            mainFlags[index] = ConstUtils.copyFile(juban_out, path + "/" + juban_out.getName());
                                            if (mainFlags[index]) {
                                                System.out.println("复制文件:" + index + "成功");
                                            } else {
                                                System.out.println("复制文件:" + index + "失败");
                                            }

                                            // mainFiles points at the copy's path even when the
                                            // copy failed. The flag scan below decides whether the
                                            // category reports success.
                                            mainFiles[index] = new File(path + "/" + juban_out.getName());

                                            // Only the callback for the last index scans the
                                            // flags. If all nine are true it sends the what 1
                                            // signal. Otherwise it removes each flagged picture
                                            // and refreshes the grid without signalling.
                                            if (index == mainPics.size() - 1) {
                                                boolean flag = true;
                                                for (int j = 0; j < mainFlags.length; j++) {
                                                    if (!mainFlags[j]) {
                                                        flag = false;
                                                        break;
                                                    }
                                                }
                                                if (flag) {
                                                    Message message = Message.obtain();
                                                    message.what = 1;
                                                    handler.sendMessage(message);
                                                } else {
                                                    Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                    for (int j = mainPics.size() - 1; j >= 0; j--) {
                                                        if (!mainFlags[j]) {
                                                            mainPics.remove(j);
                                                        }
                                                    }
                                                    mainAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int fileIndex, Throwable e) {
                                            // 当压缩过程出现问题时调用
                                            progressShowing = false;
                                            // A compression error only closes the dialog and logs,
                                            // so this category sends no signal for that picture.
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty category never signals, so one fewer signal is expected. sendMessage
                // from the main thread only queues the message, so handleMessage runs after this
                // method returns. By then every decrement below has happened, so early signals are
                // compared against the final expected count.
                expectedCheckCount--;
            }

            // Out pictures follow the same rules as main pictures, using outFiles, outFlags and
            // outAdapter. Their onStart sets the flag without opening a dialog.
            if (outPics.size() != 0) {
                for (int i = 0; i < outPics.size(); i++) {

                    File outTempFile = new File(outPics.get(i).get("path").toString());

                    String path = UpdateHouseActivity.this.getFilesDir().toString();

                    try {
                        if (ConstUtils.getFileSize(outTempFile) < 200.0) {
                            // 再次判断图片文件是否合法
                            if (ConstUtils.isValidImage(outPics.get(i).get("path").toString())) {
                                // As with main pictures, a small valid file keeps its picked path.
                                outFiles[i] = new File(outPics.get(i).get("path").toString());
                                Message message = Message.obtain();
                                message.what = 1;
                                if (i == outPics.size() - 1) handler.sendMessage(message);
                            } else {
                                outFlags[i] = false;
                                Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                for (int j = outPics.size() - 1; j >= 0; j--) {
                                    if (!outFlags[j]) {
                                        outPics.remove(j);
                                    }
                                }
                                outAdapter.notifyDataSetChanged();
                            }
                        } else {
                            final int index = i;
                            Luban.with(UpdateHouseActivity.this)
                                    .load(outTempFile)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            progressShowing = true;
                                        }

                                        @Override
                                        public void onSuccess(int fileIndex, File juban_out) {
                                            progressShowing = false;
                                            hideProgress();
                                            // As for main pictures, the copy result becomes this
                                            // index's flag.
                                            outFlags[index] = ConstUtils.copyFile(juban_out, path + "/" + juban_out.getName());
                                            if (outFlags[index]) {
                                                System.out.println("复制文件:" + index + "成功");
                                            } else {
                                                System.out.println("复制文件:" + index + "失败");
                                            }

                                            outFiles[index] = new File(path + "/" + juban_out.getName());

                                            // The last out index scans all nine outFlags and
                                            // either signals or drops the flagged pictures.
                                            if (index == outPics.size() - 1) {
                                                boolean flag2 = true;
                                                for (int j = 0; j < outFlags.length; j++) {
                                                    if (!outFlags[j]) {
                                                        flag2 = false;
                                                        break;
                                                    }
                                                }
                                                if (flag2) {
                                                    Message message = Message.obtain();
                                                    message.what = 1;
                                                    handler.sendMessage(message);
                                                } else {
                                                    Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                    for (int j = outPics.size() - 1; j >= 0; j--) {
                                                        if (!outFlags[j]) {
                                                            outPics.remove(j);
                                                        }
                                                    }
                                                    outAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int fileIndex, Throwable e) {
                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                // No out pictures means one fewer expected signal.
                expectedCheckCount--;
            }

            // Design picture. Only index 0 is handled. A small valid file is kept as it is, and a
            // larger one is compressed and copied. A failed image check or copy removes it from
            // designPics and sends no signal.
            if (designPics.size() != 0) {

                String path = UpdateHouseActivity.this.getFilesDir().toString();

                if (designPics.size() != 0) {
                    File designFileTemp = new File(designPics.get(0).get("path").toString());

                    try {
                        if (ConstUtils.getFileSize(designFileTemp) < 200.0) {
                            // 再次判断图片文件是否合法
                            if (ConstUtils.isValidImage(designPics.get(0).get("path").toString())) {
                                // The picked file itself becomes the design upload.
                                designFile = new File(designPics.get(0).get("path").toString());
                                Message message = Message.obtain();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                designPics.remove(0);
                                designAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Luban.with(UpdateHouseActivity.this)
                                    .load(designFileTemp)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            progressShowing = true;
                                        }

                                        @Override
                                        public void onSuccess(int fileIndex, File file) {
                                            progressShowing = false;
                                            hideProgress();
                                            // designUploaded records whether the copy succeeded,
                                            // and only a successful copy sends the signal.
                                            designUploaded = ConstUtils.copyFile(file, path + "/" + file.getName());
                                            if (designUploaded) {
                                                System.out.println("复制成功");
                                            } else {
                                                System.out.println("复制失败");
                                            }

                                            // designFile points at the copy's path even when the
                                            // copy failed; only a true designUploaded lets
                                            // submission continue.
                                            designFile = new File(path + "/" + file.getName());

                                            if (designUploaded) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                handler.sendMessage(message);
                                            } else {
                                                Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                designPics.remove(0);
                                                designAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onError(int fileIndex, Throwable e) {

                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());

                                        }
                                    }).launch();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                // No design picture means one fewer expected signal.
                expectedCheckCount--;
            }

            // Exclusive picture. It is checked only for exclusive listings, in the same way as the
            // design picture. For example, an exclusive listing with two main pictures, no out
            // pictures, one design and one exclusive picture expects 4−1=3 signals: main, design
            // and exclusive.
            if (isExclusive.equals("是")) {
                if (exclusivePics.size() != 0) {
                    String path = UpdateHouseActivity.this.getFilesDir().toString();

                    File exclusiveFileTemp = new File(exclusivePics.get(0).get("path").toString());
                    try {
                        if (ConstUtils.getFileSize(exclusiveFileTemp) < 200.0) {
                            // 再次判断图片文件是否合法
                            if (ConstUtils.isValidImage(exclusivePics.get(0).get("path").toString())) {
                                // The picked file itself becomes the exclusive upload.
                                exclusiveFile = new File(exclusivePics.get(0).get("path").toString());
                                Message message = Message.obtain();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                exclusivePics.remove(0);
                                exclusiveAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Luban.with(UpdateHouseActivity.this)
                                    .load(exclusiveFileTemp)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                            progressShowing = true;
                                        }

                                        @Override
                                        public void onSuccess(int fileIndex, File file) {
                                            progressShowing = false;
                                            hideProgress();
                                            // exclusiveUploaded records the copy result; a false
                                            // value drops the picture instead of signalling.
                                            exclusiveUploaded = ConstUtils.copyFile(file, path + "/" + file.getName());

                                            exclusiveFile = new File(path + "/" + file.getName());

                                            if (exclusiveUploaded) {
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                handler.sendMessage(message);
                                            } else {
                                                Toast.makeText(UpdateHouseActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                                exclusivePics.remove(0);
                                                exclusiveAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onError(int fileIndex, Throwable e) {
                                            progressShowing = false;
                                            hideProgress();
                                            System.out.println(e.toString());
                                        }
                                    }).launch();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // Validation above already requires this picture for exclusive listings. This
                    // toast is a second guard; it sends no signal and does not lower the expected
                    // count.
                    Toast.makeText(UpdateHouseActivity.this,"独家房源需要选择合同截图文件！",Toast.LENGTH_SHORT).show();
                }
            } else {
                // A non-exclusive listing expects one signal fewer. With two main pictures, no out
                // pictures and one design picture, the count falls 4→3 at the out step and 3→2
                // here. Signals from main and design then bring checkCount to 2, and submission
                // starts.
                expectedCheckCount--;
            }

            // With every category empty on a non-exclusive listing, the expected count drops from
            // 4 to 0 and no picture sends a signal, so one is sent here instead.
            if (expectedCheckCount == 0){
                // Setting -1 means the increment in handleMessage brings checkCount to 0. That
                // equals the expected 0, so submitHouseInfo runs.
                checkCount = -1;
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Opens the ISNav image list with a multi-select configuration. maxNum caps how many pictures
     * may be chosen, and requestCode comes back in onActivityResult, where it selects the target
     * list. The grid click handlers set the Glide image loader on ISNav before calling this.
     */
    public void pickImages(View view, int maxNum, int requestCode){

        // Cropping and the camera tile are off, and rememberSelected is false, so each opening
        // starts with nothing selected.
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(true)
                // 确定按钮文字
                .btnText("确定")
                // 确定按钮文字颜色
                .btnTextColor(Color.WHITE)
                // 状态栏颜色
                .statusBarColor(Color.parseColor("#6d41f5"))
                // 返回图标ResId
                .backResId(R.drawable.back)
                // 标题
                .title("Images")
                // 标题文字颜色
                .titleColor(Color.WHITE)
                // TitleBar背景色
                .titleBgColor(Color.parseColor("#6d41f5"))
                .allImagesText("所有图片")
                .needCrop(false)
                // 第一个是否显示相机
                .needCamera(false)
                // 最大选择图片数量
                .maxNum(maxNum)
                //  多选时是否记住上次选择的图片
                .rememberSelected(false)
                .build();
        // Starts the selector for a result. The chosen paths come back under the "result" extra
        // that onActivityResult reads.
        ISNav.getInstance().toListActivity(this, config, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles results for request codes 0, 2, 3 and 4, the codes the four grids pass to
     * pickImages. A cancelled pick or missing data leaves the lists unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 多选分支
        if ((requestCode == 0 || requestCode == 2 || requestCode == 3  || requestCode == 4)&& resultCode == RESULT_OK) {

            if (data != null) {
                // The selector returns absolute file paths as a string list; each becomes one
                // "path" entry.
                ArrayList<String> mImageList = data.getStringArrayListExtra("result");
                onImagesSelected(mImageList, requestCode);
            }
        }
    }

    /**
     * Appends each chosen path to the list for requestCode (0 main, 2 out, 3 design, 4 exclusive)
     * as a one-key "path" map, then binds a new adapter to that grid. Any other code changes
     * nothing.
     */
    public void onImagesSelected(List<String> pathList, int requestCode){

        if (requestCode == 0){

            // The scratch array has nine slots, so pathList must not exceed nine entries.
            // pickImages caps the selection at 9 minus the pictures already present, which is
            // never more than nine.
            Map<String, Object>[] pics = new Map[9];
            for (int i = 0; i < pathList.size(); i++) {
                pics[i] = new HashMap<>();
                pics[i].put("path", pathList.get(i));
                mainPics.add(pics[i]);
            }
            // A new adapter is set instead of notifying the old one. The count fields follow the
            // list sizes.
            mainAdapter = new GridViewAddImgesAdpter(mainPics,UpdateHouseActivity.this,10);
            mainPicsGrid.setAdapter(mainAdapter);
            mainCount = mainPics.size();
        } else if (requestCode == 2){
            // The same nine-slot rule applies to the out list.
            Map<String, Object>[] pics = new Map[9];
            for (int i = 0; i < pathList.size(); i++) {
                pics[i] = new HashMap<>();
                pics[i].put("path", pathList.get(i));
                outPics.add(pics[i]);
            }
            outAdapter = new GridViewAddImgesAdpter(outPics,UpdateHouseActivity.this,10);
            outPicsGrid.setAdapter(outAdapter);
            outCount = outPics.size();
        } else if (requestCode == 3){
            // A one-slot array. The design grid asks for at most 1 minus the current count, so at
            // most one path arrives.
            Map<String, Object>[] pics = new Map[1];
            for (int i = 0; i < pathList.size(); i++) {
                pics[i] = new HashMap<>();
                pics[i].put("path", pathList.get(i));
                designPics.add(pics[i]);
            }
            designAdapter = new GridViewAddImgesAdpter(designPics,UpdateHouseActivity.this,2);
            designPicsGrid.setAdapter(designAdapter);
            designCount = designPics.size();
        } else if (requestCode == 4){
            // The exclusive grid uses the same one-slot rule as the design grid.
            Map<String, Object>[] pics = new Map[1];
            for (int i = 0; i < pathList.size(); i++) {
                pics[i] = new HashMap<>();
                pics[i].put("path", pathList.get(i));
                exclusivePics.add(pics[i]);
            }
            exclusiveAdapter = new GridViewAddImgesAdpter(exclusivePics,UpdateHouseActivity.this,2);
            exclusivePicsGrid.setAdapter(exclusiveAdapter);
            exclusiveCount = exclusivePics.size();
        }
    }

    /**
     * Wires every click handler. The checkboxes, the local pickers and the input rows only change
     * fields and views. The option rows, the submit button and the back row are the ones that
     * start requests or leave the screen.
     */
    private void bindListeners(){


        // Both code-check buttons need a stored token and send the user to LoginActivity without
        // one. They also need a non-empty code, which is then handed to a
        // CheckHouseCodeConfirmView.
        checkCode8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("".equals(SharedPreferencesUtils.getParam(UpdateHouseActivity.this,"token","").toString())){
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(UpdateHouseActivity.this,LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (houseCode8Edit.getText().toString().equals("")){
                        Toast.makeText(UpdateHouseActivity.this,"请先输入房源编码",Toast.LENGTH_LONG).show();
                    } else {
                        new CheckHouseCodeConfirmView(UpdateHouseActivity.this,houseCode8Edit.getText().toString()).show();
                    }
                }
            }
        });

        // The same check as the 8-character button, applied to the houseCode13 field.
        checkCode13Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ("".equals(SharedPreferencesUtils.getParam(UpdateHouseActivity.this,"token","").toString())){
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(UpdateHouseActivity.this,LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (houseCode13Edit.getText().toString().equals("")){
                        Toast.makeText(UpdateHouseActivity.this,"请先输入房源编码",Toast.LENGTH_LONG).show();
                    } else {
                        new CheckHouseCodeConfirmView(UpdateHouseActivity.this,houseCode13Edit.getText().toString()).show();
                    }
                }
            }
        });

        // 打开ISNavi
        mainPicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The image loader is set on the ISNav singleton at each click, before the
                // selector opens. The selector then renders thumbnails through Glide, with the
                // empty and error drawables as placeholders.
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.page_icon_empty)
                                .error(R.drawable.page_icon_error);

                        Glide.with(context)
                                .load(path)
                                .apply(options)
                                .into(imageView);

                    }
                });
                // maxNum is 9 minus the pictures already in the list, so with four main pictures
                // the selector allows five more. Request code 0 routes the result to mainPics.
                pickImages(view,9-mainPics.size(),0);
            }
        });

        // 打开ISNavi
        outPicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.page_icon_empty)
                                .error(R.drawable.page_icon_error);

                        Glide.with(context)
                                .load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });
                // Same cap for out pictures, with request code 2.
                pickImages(view,9-outPics.size(),2);
            }
        });

        // 打开ISNavi
        designPicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.page_icon_empty)
                                .error(R.drawable.page_icon_error);

                        Glide.with(context)
                                .load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });
                // The design and exclusive grids allow one picture in total: 1 minus the current
                // count, which is 0 once a picture is present.
                pickImages(view,1-designPics.size(),3);
            }
        });

        // 打开ISNavi
        exclusivePicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {

                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.page_icon_empty)
                                .error(R.drawable.page_icon_error);

                        Glide.with(context)
                                .load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });

                // Request code 4 routes the result to exclusivePics.
                pickImages(view,1-exclusivePics.size(),4);
            }
        });

        // All validation, compression and upload work starts from this button.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });

        // The sex checkboxes act as a radio pair. A click checks this box, unchecks the other and
        // updates ownerSex.
        maleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleCheckBox.setChecked(true);
                femaleCheckBox.setChecked(false);
                ownerSex = "男";
            }
        });

        femaleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                femaleCheckBox.setChecked(true);
                maleCheckBox.setChecked(false);
                ownerSex = "女";
            }
        });

        // After a click, isChecked already shows the new state. Switching clears the code field
        // being hidden, so only the code for the chosen mode keeps content when the form is
        // posted.
        exclusiveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!exclusiveCheckBox.isChecked()){
                    isExclusive = "否";
                    houseCode13Edit.setText("");
                    nonExclusiveCodeLayout.setVisibility(View.VISIBLE);
                    exclusiveCodeLayout.setVisibility(View.GONE);
                } else {
                    isExclusive = "是";
                    houseCode8Edit.setText("");
                    nonExclusiveCodeLayout.setVisibility(View.GONE);
                    exclusiveCodeLayout.setVisibility(View.VISIBLE);

                }
            }
        });

        // The picker's value is split on commas into three parts, and the first character of each
        // becomes roomNum, hallNum and bathroomNum. For a value "3室,2厅,1卫", the view shows
        // "3室2厅1卫" and the counts become "3", "2" and "1". Each count is a single character.
        homeTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeTypePicker homeTypePicker = new HomeTypePicker(UpdateHouseActivity.this,"厅室");
                homeTypePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                homeTypePicker.show();
                homeTypePicker.setHomeTypePickListener(new HomeTypePicker.HomeTypePickListener() {
                    @Override
                    public void onPicked(String value) {
                        String[] home = value.split(",");
                        roomsView.setText(home[0] + home[1] + home[2]);
                        roomNum = home[0].substring(0,1);
                        hallNum = home[1].substring(0,1);
                        bathroomNum = home[2].substring(0,1);
                    }
                });
            }
        });

        // The tag dialog reports back through houseTagListener, which is assigned later in this
        // method. The field is read only when the row is clicked, and by then it is set.
        tagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new HouseTagPickerView(UpdateHouseActivity.this,houseTagListener).show();
            }
        });

        // An empty province or city is seeded from stored device preferences before the picker
        // opens. The picker's value must split into at least three comma-separated parts, which
        // replace all three location fields.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (province.equals("")){
                    province = SharedPreferencesUtils.getParam(UpdateHouseActivity.this,
                            "device_const_data_user_province", "").toString();
                }

                if (city.equals("")){
                    city = SharedPreferencesUtils.getParam(UpdateHouseActivity.this,
                            "device_const_data_user_city", "").toString();
                }

                // The current names are passed in, presumably as the picker's starting selection;
                // area may still be empty.
                String[] data = new String[3];
                data[0] = province;
                data[1] = city;
                data[2] = area;
                LocationPicker locationPicker = new LocationPicker(UpdateHouseActivity.this,data,"省市区");
                locationPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                locationPicker.show();
                locationPicker.setLocationPickListener(new LocationPicker.LocationPickListener() {
                    @Override
                    public void onLocationPicked(String value) {
                        locationView.setText(value);
                        String[] location = value.split(",");
                        province = location[0];
                        city = location[1];
                        area = location[2];
                    }
                });
            }
        });

        // The orientation, type, year-limit, right-type, decoration, certificate-year and
        // building-type rows share one pattern. Each requires a token, shows a dialog, posts its
        // own do* action, then opens a SinglePicker on the full JSON response together with the
        // key name to read, and writes the choice into the row's view.
        orientationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){
                    showProgress("努力加载中！您稍候");
                    // The Runnable carries its own Handler field. It is built when the Runnable is
                    // constructed in this click handler on the main thread, so the OkHttp
                    // callbacks can reach the UI through it.
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                // The dialog closes first, whether the message carries an error or
                                // the option list.
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        // Only this exact server message sends the user to
                                        // LoginActivity. This row leaves the stored token as it
                                        // is, while the type, year-limit and right-type rows clear
                                        // it first.
                                        if (msg.obj.equals("token信息不合法或者超时，请重新登录")){
                                            Intent intent = new Intent(UpdateHouseActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }
                                        break;
                                    case 1:
                                        // The whole response text is passed, not just data.
                                        // "forwardName" names the field the picker reads for each
                                        // option.
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"朝向","请选择房屋的朝向",msg.obj.toString(),"forwardName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                orientationView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetHouseForword")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        // On an OK reply, the raw response string, not the
                                                        // parsed object, becomes the message payload.
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){
                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);
                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);
                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern as the orientation row, with action doGetHouseType and key typeName. On the
        // token-expiry message the stored token is cleared before LoginActivity opens.
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){
                    showProgress("努力加载中！您稍候");
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                                        if (msg.obj.equals("token信息不合法或者超时，请重新登录")){

                                            SharedPreferencesUtils.setParam(UpdateHouseActivity.this, "token", "");

                                            Intent intent = new Intent(UpdateHouseActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }

                                        break;
                                    case 1:
                                        // The chosen option replaces typeView's text, which
                                        // submitHouseInfo posts as type.
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"类型","请选择房屋的类型",msg.obj.toString(),"typeName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                typeView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetHouseType")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){
                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);
                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);
                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The village search is scoped to the chosen province, city and area, so all three must be
        // set first. The picked name only updates the view, which is posted as villageName.
        villageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (province.equals("") || city.equals("") || area.equals("")){
                    Toast.makeText(UpdateHouseActivity.this,"请先选择区域信息后再选择小区",Toast.LENGTH_SHORT).show();
                } else {
                    VillageSearchView villageSearchView = new VillageSearchView(UpdateHouseActivity.this,province,city,area);
                    villageSearchView.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    villageSearchView.show();
                    villageSearchView.setPickerListener(new VillageSearchView.VillagePickerListener() {
                        @Override
                        public void onVillagePicked(String data) {
                            villageNameView.setText(data);
                        }
                    });
                }
            }
        });

        // Tapping the row focuses its EditText and asks for the soft keyboard to stay visible. The
        // acreage, price and build-year rows do the same for their own fields.
        floorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floorEdit.setFocusable(true);
                floorEdit.setFocusableInTouchMode(true);
                floorEdit.requestFocus();
                UpdateHouseActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        acreageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acreageEdit.setFocusable(true);
                acreageEdit.setFocusableInTouchMode(true);
                acreageEdit.requestFocus();
                UpdateHouseActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                priceEdit.setFocusable(true);
                priceEdit.setFocusableInTouchMode(true);
                priceEdit.requestFocus();
                UpdateHouseActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        createYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createYearEdit.setFocusable(true);
                createYearEdit.setFocusableInTouchMode(true);
                createYearEdit.requestFocus();
                UpdateHouseActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // Same pattern with action doGetYearLimit and key houseYearLimitName, filling
        // limitYearView. The token is cleared on the expiry message.
        propertyYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){

                    showProgress("努力加载中！您稍候");
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                                        if (msg.obj.equals("token信息不合法或者超时，请重新登录")){

                                            SharedPreferencesUtils.setParam(UpdateHouseActivity.this, "token", "");

                                            Intent intent = new Intent(UpdateHouseActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }

                                        break;
                                    case 1:
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"产权年限","请选择产权年限",msg.obj.toString(),"houseYearLimitName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                limitYearView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetYearLimit")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){

                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);

                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);

                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern with doGetPropertyRightType and key typeName, filling
        // propertyRightTypeView. The token is cleared on the expiry message.
        propertyTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){

                    showProgress("努力加载中！您稍候");
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                                        if (msg.obj.equals("token信息不合法或者超时，请重新登录")){

                                            SharedPreferencesUtils.setParam(UpdateHouseActivity.this, "token", "");

                                            Intent intent = new Intent(UpdateHouseActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }

                                        break;
                                    case 1:
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"产权类型","请选择产权类型",msg.obj.toString(),"typeName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                propertyRightTypeView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetPropertyRightType")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){

                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);

                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);

                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern with doGetFitmentType and key fitmentName. A failure message only prints to
        // standard output, with no toast and no login redirect.
        decorationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){

                    showProgress("努力加载中！您稍候");
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        System.out.println("fail");
                                        break;
                                    case 1:
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"装修","请选择装修程度",msg.obj.toString(),"fitmentName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                decorationLevelView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetFitmentType")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){

                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);

                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);

                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Closes the screen. Edits that were not submitted are not posted.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The contract dialog reports through contractTimeListener, which is assigned just below
        // and read only when the row is clicked.
        contractLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ContractTimeSettingView(UpdateHouseActivity.this,contractTimeListener).show();
            }
        });


        // The tag and contract dialogs call these listeners. The listeners then pull the chosen
        // values out of static ConstUtils fields through onHouseLabelPicked and
        // onContractTimePicked.
        houseTagListener = new MyListener(){
            @Override
            public void onConfirm() {
                onHouseLabelPicked();
            }
        };

        contractTimeListener = new ContractTimeSettingListener() {
            @Override
            public void onTimeSet() {
                onContractTimePicked();
            }
        };

        // Same pattern with doGetHouseCertificateYear and key houseCertificateYearName. The stored
        // token is not cleared before the login redirect.
        certificateYearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){

                    showProgress("努力加载中！您稍候");
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                                        if (msg.obj.equals("token信息不合法或者超时，请重新登录")){

                                            Intent intent = new Intent(UpdateHouseActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }

                                        break;
                                    case 1:
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"房本年限","请选择房本年限",msg.obj.toString(),"houseCertificateYearName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                certificateYearView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetHouseCertificateYear")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){

                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);

                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);

                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern with doGetHouseBuildingType and key typeName, filling buildingTypeView. The
        // token is left in place on expiry.
        buildingTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object value = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "");
                final String token = value.toString();
                if (token != null && !token.equals("")){

                    showProgress("努力加载中！您稍候");
                    new Handler().postDelayed(new Runnable() {
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                hideProgress();
                                switch (msg.what){
                                    case 0:
                                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                                        if (msg.obj.equals("token信息不合法或者超时，请重新登录")){

                                            Intent intent = new Intent(UpdateHouseActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }

                                        break;
                                    case 1:
                                        SinglePicker picker = new SinglePicker(UpdateHouseActivity.this,"建筑类型","请选择建筑类型",msg.obj.toString(),"typeName");
                                        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        picker.show();
                                        picker.setListener(new SinglePicker.SinglePickerListener() {
                                            @Override
                                            public void onSelected(String data) {
                                                buildingTypeView.setText(data);
                                            }
                                        });
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();

                            // 从共享首选项中读取token
                            String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();
                            RequestBody requestBody = new FormBody
                                    .Builder()
                                    .add("action","doGetHouseBuildingType")
                                    .add("token",token)
                                    .build();

                            client.newCall(new Request.Builder()
                                    .post(requestBody)
                                    .url(ConstUtils.apiUrl)
                                    .build())
                                    .enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                            // 请求成功
                                            if (response.isSuccessful()){
                                                try{
                                                    String rst = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(rst);
                                                    if (jsonObject.getString("result").equals("OK")) {

                                                        Message message = Message.obtain();
                                                        message.what = 1;
                                                        message.obj = rst;
                                                        handler.sendMessage(message);

                                                    } else if (jsonObject.getString("result").equals("NK")){

                                                        Message message = Message.obtain();
                                                        message.what = 0;
                                                        message.obj = jsonObject.getString("errorMsg");
                                                        handler.sendMessage(message);

                                                    }
                                                } catch (JSONException e){
                                                    System.out.println("json exception");
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }, 0);

                }
                else {
                    Toast.makeText(UpdateHouseActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The elevator pair and the isOnly pair act as radio pairs like the sex boxes, keeping
        // hasElevator and isOnly set to "是" or "否".
        elevatorNoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                elevatorNoBox.setChecked(true);
                elevatorYesBox.setChecked(false);
                hasElevator = "否";
            }
        });

        elevatorYesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                elevatorNoBox.setChecked(false);
                elevatorYesBox.setChecked(true);
                hasElevator = "是";
            }
        });

        isOnlyNoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOnlyNoBox.setChecked(true);
                isOnlyYesBox.setChecked(false);
                isOnly = "否";
            }
        });

        isOnlyYesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOnlyNoBox.setChecked(false);
                isOnlyYesBox.setChecked(true);
                isOnly = "是";
            }
        });
    }

    /**
     * Creates the four picture lists with empty grids, then posts doGetHouseInfoForUpdate for the
     * intent's houseId. messageHandler fills the form from the reply and starts the picture
     * downloads. The dialog opened here stays up until all four picture categories have reported.
     */
    private void loadHouseInfo(){

        houseId = getIntent().getStringExtra("houseId");


        showProgress("数据加载中，请稍后");
        // The lists must exist before bindListeners and validation read their sizes. The adapters
        // bound here are replaced once each download chain finishes.
        mainPics = new ArrayList<Map<String, Object>>();
        mainAdapter = new GridViewAddImgesAdpter(mainPics,UpdateHouseActivity.this,10);
        mainPicsGrid.setAdapter(mainAdapter);

        outPics = new ArrayList<Map<String, Object>>();
        outAdapter = new GridViewAddImgesAdpter(outPics,UpdateHouseActivity.this,10);
        outPicsGrid.setAdapter(outAdapter);

        designPics = new ArrayList<Map<String, Object>>();
        designAdapter = new GridViewAddImgesAdpter(designPics,UpdateHouseActivity.this,2);
        designPicsGrid.setAdapter(designAdapter);

        exclusivePics = new ArrayList<Map<String, Object>>();
        exclusiveAdapter = new GridViewAddImgesAdpter(exclusivePics,UpdateHouseActivity.this,2);
        exclusivePicsGrid.setAdapter(exclusiveAdapter);


        // The zero-delay post runs the request setup after onCreate finishes, still on the main
        // thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // 从共享首选项中读取token
                String token = SharedPreferencesUtils.getParam(UpdateHouseActivity.this, "token", "").toString();

                // The form carries only the stored token, the action and the houseId.
                RequestBody requestBody = new FormBody
                        .Builder()
                        .add("action","doGetHouseInfoForUpdate")
                        .add("token",token)
                        .add("houseId",houseId)
                        .build();

                client.newCall(new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                // messageHandler is a field initialized with the activity, so it
                                // already exists by the time this callback fires.
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()){
                                    try {
                                        String rst = response.body().string();
                                        System.out.println(rst);
                                        JSONObject jsonObject = new JSONObject(rst);
                                        if (jsonObject.getString("result").equals("OK")) {
                                            // The data object is forwarded as JSON text and parsed
                                            // again on the main thread.
                                            String data = jsonObject.get("data").toString();
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = data;
                                            messageHandler.sendMessage(message);

                                        } else if (jsonObject.getString("result").equals("NK")){
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = jsonObject.getString("errorMsg");
                                            messageHandler.sendMessage(message);
                                        }
                                    } catch (JSONException e){
                                        System.out.println("json exception");
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });
            }
        }, 0);

    }


    /**
     * Main-thread receiver for the load. what 0 toasts an error, and what 1 fills the form from
     * the listing JSON and starts the downloads. what 2 to 5 each rebind one grid (main, out,
     * design, exclusive) when its download chain ends and count one finished category.
     */
    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // 失败或网络错误提示
                case 0:
                    Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                // 房源数据回传
                case 1:
                    try {
                        // Each key read here must be present in the reply. A missing key throws
                        // JSONException, which skips the rest of the form and all downloads, so
                        // the load dialog stays open.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        province = json.get("province").toString();
                        city = json.get("city").toString();
                        area = json.get("area").toString();
                        // The location view shows the three names joined with commas, the same
                        // shape LocationPicker returns.
                        locationView.setText(province + "," + city + "," + area);

                        villageNameView.setText(json.get("villageName").toString());
                        roomNum = json.get("roomNum").toString();
                        hallNum = json.get("hallNum").toString();
                        bathroomNum = json.get("bathroomNum").toString();
                        // The room view is rebuilt from the counts with 室, 厅 and 卫, so 3, 2 and 1
                        // show as "3室2厅1卫".
                        roomsView.setText(roomNum + "室" + hallNum + "厅" + bathroomNum + "卫");
                        orientationView.setText(json.get("orientation").toString());
                        floorEdit.setText(json.get("floor").toString());
                        typeView.setText(json.get("type").toString());

                        limitYearView.setText(json.get("limitYear").toString());
                        propertyRightTypeView.setText(json.get("propertyRightType").toString());
                        decorationLevelView.setText(json.get("decorationLevel").toString());

                        acreageEdit.setText(json.get("acreage").toString());
                        priceEdit.setText(json.get("price").toString());

                        ownerNameEdit.setText(json.get("houseOwnerName").toString());
                        isExclusive = json.get("isExclusive").toString();
                        // Only the code for the loaded mode is read into its field, and the
                        // matching layout is shown. The exclusive box's check state is set to
                        // match.
                        if (isExclusive.equals("是")){
                            exclusiveCheckBox.setChecked(true);
                            houseCode13Edit.setText(json.get("houseCode13").toString());
                            nonExclusiveCodeLayout.setVisibility(View.GONE);
                            exclusiveCodeLayout.setVisibility(View.VISIBLE);
                        } else {
                            exclusiveCheckBox.setChecked(false);
                            houseCode8Edit.setText(json.get("houseCode8").toString());
                            nonExclusiveCodeLayout.setVisibility(View.VISIBLE);
                            exclusiveCodeLayout.setVisibility(View.GONE);
                        }
                        // Any value other than "男" checks the female box, while ownerSex keeps the
                        // stored text.
                        ownerSex = json.get("houseOwnerSex").toString();
                        if (ownerSex.equals("男")){
                            maleCheckBox.setChecked(true);
                            femaleCheckBox.setChecked(false);
                        } else {
                            maleCheckBox.setChecked(false);
                            femaleCheckBox.setChecked(true);
                        }

                        ownerPhoneEdit.setText(json.get("houseOwnerPhone").toString());
                        titleEdit.setText(json.get("houseTitle").toString());
                        descriptionEdit.setText(json.get("houseDesc").toString());

                        houseLabelView.setText(json.get("houseLabel").toString());
                        // Contract bounds are kept as strings of seconds. Only a non-empty start
                        // time fills the period view, shown as two yyyy-MM-dd dates joined by " 至
                        // ".
                        agentStartTime = json.get("agentStartTime").toString();
                        agentEndTime = json.get("agentEndTime").toString();
                        if (!agentStartTime.equals("")){
                            agentPeriodView.setText(formatDate(agentStartTime + "000") + " 至 " + formatDate(agentEndTime  + "000"));
                        }

                        createYearEdit.setText(json.get("houseCreateYear").toString());
                        // Kept only so the save request can send it back.
                        houseZoneId = json.get("houseZoneId").toString();
                        sellingPointEdit.setText(json.get("mainSellPoint").toString());
                        sellerAttitudeEdit.setText(json.get("sellerAttitude").toString());
                        villageMatchingEdit.setText(json.get("villageMatching").toString());

                        // Optional fields are applied only when the value is neither empty nor the
                        // text "null". Otherwise the views keep their layout defaults.
                        if (!"".equals(json.get("agentCommission").toString()) && !"null".equals(json.get("agentCommission").toString())){
                            agentCommissionEdit.setText(json.get("agentCommission").toString());
                        }

                        if (!"".equals(json.get("houseCertificateYear").toString()) && !"null".equals(json.get("houseCertificateYear").toString())){
                            certificateYearView.setText(json.get("houseCertificateYear").toString());
                        }

                        if (!"".equals(json.get("buildingType").toString()) && !"null".equals(json.get("buildingType").toString())){
                            buildingTypeView.setText(json.get("buildingType").toString());
                        }

                        if (!"".equals(json.get("elevatorAndHouseNumEachFloor").toString()) && !"null".equals(json.get("elevatorAndHouseNumEachFloor").toString())){
                            // The stored form is "<a>梯<b>户". For "2梯4户", replacing 梯 with a comma
                            // and dropping 户 gives "2,4", which splits into ["2","4"]. A value
                            // without 梯 leaves a one-element array and the households empty.
                            String[] elevatorsAndHouseholds = json.get("elevatorAndHouseNumEachFloor").toString().replaceAll("梯",",").replaceAll("户","").split(",");
                            if (elevatorsAndHouseholds.length > 1) {
                                householdsEdit.setText(elevatorsAndHouseholds[1]);
                            }
                            elevatorsEdit.setText(elevatorsAndHouseholds[0]);
                        }

                        // The flags sent on save start from the stored answers, as the boxes do.
                        isOnly = "否".equals(json.get("IsOnly").toString()) ? "否" : "是";
                        hasElevator = "否".equals(json.get("hasElevator").toString()) ? "否" : "是";
                        if ("否".equals(json.get("IsOnly").toString())){
                            isOnlyYesBox.setChecked(false);
                            isOnlyNoBox.setChecked(true);
                        } else {
                            isOnlyYesBox.setChecked(true);
                            isOnlyNoBox.setChecked(false);
                        }

                        if ("否".equals(json.get("hasElevator").toString())){
                            elevatorYesBox.setChecked(false);
                            elevatorNoBox.setChecked(true);
                        } else {
                            elevatorYesBox.setChecked(true);
                            elevatorNoBox.setChecked(false);
                        }

                        // img is itself a JSON object holding main, out and design arrays. A
                        // category whose array text is "[]" counts as loaded at once instead of
                        // starting a download.
                        JSONObject imgs = new JSONObject(json.get("img").toString());

                        // 下载主图片
                        if (!imgs.get("main").toString().equals("[]")){
                            JSONArray mainImgs = new JSONArray(imgs.get("main").toString());
                            // The chain starts at index 0 and, once its last picture is handled,
                            // sends what 2 to this handler (flag + 1).
                            downloadHousePics(mainImgs,1,0);
                        } else {
                            // An empty category still has to count toward the four, or the dialog
                            // would never close.
                            loadCount++;
                        }

                        // 下载外景图
                        if (!imgs.get("out").toString().equals("[]")){
                            JSONArray outImgs = new JSONArray(imgs.get("out").toString());
                            downloadHousePics(outImgs,2,0);
                        } else {
                            loadCount++;
                        }

                        // 下载效果图
                        if (!imgs.get("design").toString().equals("[]")){
                            JSONArray designImgs = new JSONArray(imgs.get("design").toString());
                            downloadHousePics(designImgs,3,0);
                        } else {
                            loadCount++;
                        }

                        // 下载独家图
                        if (isExclusive.equals("是") && !json.get("ExclusiveHouseImg").toString().equals("")){
                                // The exclusive chain runs only for exclusive listings with a
                                // non-empty ExclusiveHouseImg value, and it ends with what 5.
                                JSONArray exclusiveImg = new JSONArray(json.get("ExclusiveHouseImg").toString());
                                downloadExclusivePics(exclusiveImg,0);
                        } else {
                            // Non-exclusive listings, and exclusive ones without a stored picture,
                            // count the exclusive category as loaded.
                            loadCount++;
                        }

                        // When all four categories were empty, loadCount reaches 4 here and the
                        // dialog closes without any download.
                        if (loadCount == 4){
                            hideProgress();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // A fresh adapter is bound over the filled list. The count includes every
                    // picture the chain added.
                    mainAdapter = new GridViewAddImgesAdpter(mainPics,UpdateHouseActivity.this,10);
                    mainPicsGrid.setAdapter(mainAdapter);
                    mainCount = mainPics.size();
                    // Each of cases 2 to 5 adds one finished category, and the fourth one closes
                    // the dialog.
                    loadCount++;
                    if (loadCount == 4){
                        hideProgress();
                    }
                    break;
                case 3:
                    outAdapter = new GridViewAddImgesAdpter(outPics,UpdateHouseActivity.this,10);
                    outPicsGrid.setAdapter(outAdapter);
                    outCount = outPics.size();
                    loadCount++;
                    if (loadCount == 4){
                        hideProgress();
                    }
                    break;
                case 4:
                    designAdapter = new GridViewAddImgesAdpter(designPics,UpdateHouseActivity.this,2);
                    designPicsGrid.setAdapter(designAdapter);
                    designCount = designPics.size();
                    loadCount++;
                    if (loadCount == 4){
                        hideProgress();
                    }
                    break;
                // The exclusive chain reports here; its grid uses the same one-picture adapter
                // setting as the design grid.
                case 5:
                    exclusiveAdapter = new GridViewAddImgesAdpter(exclusivePics,UpdateHouseActivity.this,2);
                    exclusivePicsGrid.setAdapter(exclusiveAdapter);
                    exclusiveCount = exclusivePics.size();
                    loadCount++;
                    if (loadCount == 4){
                        hideProgress();
                    }
                    break;
            }
        }
    };

    /**
     * Lays out the screen, makes the status bar transparent under a full-screen layout on Lollipop
     * and newer, and hides the action bar. It then binds views, starts the load and wires the
     * listeners, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_house_info);

        // The content draws under the status bar, which turns transparent. Earlier versions keep
        // the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // bindViews must run first, because loadHouseInfo sets adapters on the grids it finds.
        bindViews();
        loadHouseInfo();
        // The listeners read the lists that loadHouseInfo created, so they are attached after it.
        bindListeners();
    }

    /**
     * Copies the label that the tag dialog left in ConstUtils.houseLabel into the view, then
     * clears the static field.
     */
    public void onHouseLabelPicked(){
        // 设置标签了
        houseLabelView.setText(ConstUtils.houseLabel);
        ConstUtils.houseLabel = "";
    }

    /**
     * Takes the contract start and end that the dialog left in ConstUtils, shows them as dates,
     * and clears both static fields.
     */
    public void onContractTimePicked(){
        // 设置合同了
        agentStartTime = ConstUtils.contractStartTime;
        agentEndTime = ConstUtils.contractEndTime;
        // The handed-over values are seconds, and appending "000" turns them into milliseconds for
        // formatDate.
        agentPeriodView.setText(formatDate(agentStartTime + "000") + " 至 " + formatDate(agentEndTime + "000"));
        ConstUtils.contractStartTime = "";
        ConstUtils.contractEndTime = "";
    }

    /**
     * Turns a millisecond count given as decimal text into a yyyy-MM-dd date in the device's
     * default time zone. A null or non-numeric input returns null, and the parse error is printed.
     */
    public static String formatDate(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String res = null;
        if (null != time) {
            try {
                // For example, "86400000" parses to one day after the epoch, which formats as
                // 1970-01-02 in UTC. "000", from an empty seconds string, gives 1970-01-01 in UTC.
                long lt = new Long(time);
                Date date = new Date(lt);
                res = sdf.format(date);
                // Parsing the formatted string and formatting it again yields the same yyyy-MM-dd
                // text.
                res = sdf.format(sdf.parse(res));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Downloads the pictures of one category one at a time, handling index i of jsonArray on each
     * call. Flag 1 fills mainPics, 2 fills outPics, and any other value fills designPics. Each
     * picture is decoded, saved as a JPEG in the app files directory and appended to its list. The
     * next call starts only after this one's handler runs, so the list order follows the array
     * order.
     */
    private void downloadHousePics(final JSONArray jsonArray, final int flag, final int i){

        // A new Handler is built on the main thread for each call. The first call comes from
        // messageHandler, and later calls come from this handler or from runOnUiThread.
        Handler housePicsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // 成功和遍历到数组末尾也都返回msg.what = 1，但msg.obj有空无，可以判断
                        if (!msg.obj.toString().equals("")){
                            // A non-empty obj carries a skipped-picture notice to toast. The chain
                            // moves on either way.
                            Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        }

                        // After the last index, the category reports to messageHandler as flag +
                        // 1: 1 gives 2, 2 gives 3, and 3 gives 4.
                        if (i == jsonArray.length()-1){
                            Message message = Message.obtain();
                            message.what = flag + 1;
                            messageHandler.sendMessage(message);
                        } else {
                            // Recursing with i+1 builds a new handler and request for the next
                            // URL.
                            downloadHousePics(jsonArray,flag,i+1);
                        }
                        break;
                }
            }
        };

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // Each array element is a full URL fetched with GET. Its last path segment
                    // names the saved file.
                    final String path = jsonArray.get(i).toString();
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();
                    client.newCall(new Request.Builder()
                            .get()
                            .url(path)
                            .build())
                            .enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // 下载失败时清空并从头重新下载
                                    if (flag == 1){
                                        // A failed fetch for any picture clears the whole category
                                        // and restarts from index 0, so pictures already saved are
                                        // fetched again. This restart repeats on every failure.
                                        mainPics.clear();
                                    } else if (flag == 2){
                                        outPics.clear();
                                    } else {
                                        designPics.clear();
                                    }
                                    // The chain builds Handlers, so it restarts on the main thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadHousePics(jsonArray,flag,0);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {

                                    // Only a 2xx response is read; any other status sends no
                                    // message.
                                    if (response.isSuccessful()){

                                        InputStream inputStream = response.body().byteStream();
                                        if (inputStream == null){

                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                            housePicsHandler.sendMessage(message);

                                        } else {
                                            byte[] data = null;
                                            Bitmap bitmap = null;
                                            try {
                                                // The bytes from readStream are decoded into a
                                                // Bitmap. A null array or a failed decode leaves
                                                // bitmap null, and the picture is then skipped with
                                                // a notice.
                                                data = ConstUtils.readStream(inputStream);
                                                if (data != null){
                                                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            if (bitmap != null){
                                                inputStream.close();
                                                // Example: for flag 1, i 2 and a URL ending
                                                // "/a/b.jpg", the file is "<files
                                                // dir>/main_2_b.jpg". The index prefix keeps two
                                                // pictures that share a name apart.
                                                String[] str = path.split("/");
                                                String dirPath = UpdateHouseActivity.this.getFilesDir().toString();
                                                File file = null;
                                                if (flag == 1){
                                                    file = new File(dirPath + "/main_" + i + "_" + str[str.length - 1]);
                                                } else if (flag == 2){
                                                    file = new File(dirPath + "/out_" + i + "_" + str[str.length - 1]);
                                                } else {
                                                    file = new File(dirPath + "/design_" + i + "_" + str[str.length - 1]);
                                                }

                                                try {
                                                    FileOutputStream fos = new FileOutputStream(file);
                                                    if (fos != null) {
                                                        // The decoded bitmap is re-encoded as JPEG at
                                                        // quality 100 whatever its source format. The saved
                                                        // path is what the list stores and what a later
                                                        // upload sends.
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
                                                        fos.flush();

                                                        fos.close();

                                                        Map<String, Object> map = new HashMap<String, Object>();
                                                        if (flag == 1){
                                                            map.put("path", dirPath + "/main_" + i + "_" + str[str.length - 1]);
                                                            mainPics.add(map);
                                                        } else if (flag == 2){
                                                            map.put("path", dirPath + "/out_" + i + "_" + str[str.length - 1]);
                                                            outPics.add(map);
                                                        } else {
                                                            map.put("path", dirPath + "/design_" + i + "_" + str[str.length - 1]);
                                                            designPics.add(map);
                                                        }

                                                    } else {
                                                        Map<String, Object> map = new HashMap<String, Object>();
                                                        if (flag == 1){
                                                            map.put("path", "");
                                                            mainPics.add(map);
                                                        } else if (flag == 2){
                                                            map.put("path", "");
                                                            outPics.add(map);
                                                        } else {
                                                            map.put("path", "");
                                                            designPics.add(map);
                                                        }
                                                    }
                                                } catch (Exception e) {

                                                    Message message = Message.obtain();
                                                    message.what = 1;
                                                    message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                                    housePicsHandler.sendMessage(message);

                                                    e.printStackTrace();
                                                }

                                                // The message with an empty obj is the one that
                                                // advances the chain after a successful save.
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = "";
                                                housePicsHandler.sendMessage(message);

                                            } else {

                                                // An undecodable picture is left out of the list.
                                                // The chain still advances, with a notice.
                                                Message message = Message.obtain();
                                                message.what = 1;
                                                message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                                housePicsHandler.sendMessage(message);
                                            }
                                        }
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * The same one-at-a-time download for the exclusive pictures. Each is saved as
     * ExclusiveHouseImg_<i>_<name> and appended to exclusivePics, and after the last one the chain
     * reports what 5 to messageHandler.
     */
    private void downloadExclusivePics(final JSONArray jsonArray, final int i){

        // Unlike the house-picture handler, this one ignores obj, so no notice is toasted for a
        // skipped exclusive picture.
        Handler exclusivePicsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        Toast.makeText(UpdateHouseActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // After the last index the grid is rebound through messageHandler;
                        // otherwise the next index is fetched.
                        if (i == jsonArray.length()-1){
                            Message message = Message.obtain();
                            message.what = 5;
                            messageHandler.sendMessage(message);
                        } else {
                            downloadExclusivePics(jsonArray,i+1);
                        }
                        break;
                }
            }
        };

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // Each element is a full URL; its last path segment names the saved file.
                    final String path = jsonArray.get(i).toString();
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .build();
                    client.newCall(new Request.Builder()
                            .get()
                            .url(path)
                            .build())
                            .enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // On failure the list is cleared and the chain restarts from
                                    // index 0, on the main thread.
                                    exclusivePics.clear();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadExclusivePics(jsonArray,0);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {

                                    if (response.isSuccessful()){
                                        // The response stream is decoded directly. A null bitmap
                                        // fails inside the try below and is handled by its catch.
                                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                        String[] str = path.split("/");
                                        String dirPath = UpdateHouseActivity.this.getFilesDir().toString();
                                        // For i 0 and a URL ending "/c.jpg", the saved file is
                                        // "<files dir>/ExclusiveHouseImg_0_c.jpg".
                                        File file = new File(dirPath + "/ExclusiveHouseImg_" + i + "_" + str[str.length-1]);
                                        try {
                                            FileOutputStream fos = new FileOutputStream(file);

                                            bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
                                            fos.flush();

                                            fos.close();

                                            // The list stores the saved local path, not the remote
                                            // URL.
                                            Map<String, Object> map = new HashMap<String, Object>();
                                            map.put("path", dirPath + "/ExclusiveHouseImg_" + i + "_" + str[str.length-1]);
                                            exclusivePics.add(map);

                                        } catch (Exception e) {

                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                            exclusivePicsHandler.sendMessage(message);

                                            e.printStackTrace();
                                        }

                                        Message message = Message.obtain();
                                        message.what = 1;
                                        exclusivePicsHandler.sendMessage(message);

                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    private static RequestBody buildUploadBody(File[] files, String houseId, String token, int flag){
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // A null or empty array, or one whose first entry is null, becomes a single empty part
        // with an empty file name, so the request always carries the upload field. Once the first
        // entry is non-null, every entry is read by name, so each one must be non-null.
        if (files != null && files.length > 0){
            //有文件
            if (files[0] != null){
                for(int i=0; i<files.length; i++) {
                    builder.addFormDataPart("upload_house_pics[]", files[i].getName(),
                            RequestBody.create(MediaType.parse("image/*"), files[i]));
                }
            } else {
                builder.addFormDataPart("upload_house_pics[]", "",
                        RequestBody.create(MediaType.parse("image/*"), ""));
            }
        } else {
            //没有文件
            builder.addFormDataPart("upload_house_pics[]", "",
                    RequestBody.create(MediaType.parse("image/*"), ""));
        }

        // The action decides which picture set the server replaces, and it follows the order of
        // the upload chain.
        if (flag == 1){
            builder.addFormDataPart("action","doModifyHousePicMain");
        } else if (flag == 2){
            builder.addFormDataPart("action","doModifyHousePicOut");
        } else if (flag == 3){
            builder.addFormDataPart("action","doModifyHousePicDesign");
        } else if (flag == 4){
            builder.addFormDataPart("action","doModifyHousePicAgent");
        }

        // houseId and token are added after the pictures; both must be non-null strings for the
        // form part.
        builder.addFormDataPart("houseId",houseId);
        builder.addFormDataPart("token",token);

        return builder.build();
    }

    /**
     * Wraps buildUploadBody in a POST to url. Every caller here passes ConstUtils.apiUrl.
     */
    private static Request buildUploadRequest(String url, File[] files, String houseId, String token, int flag){
        Request.Builder builder = new Request.Builder();
        RequestBody requestBody = buildUploadBody(files,houseId,token,flag);
        builder.url(url).post(requestBody);
        return builder.build();
    }
}
