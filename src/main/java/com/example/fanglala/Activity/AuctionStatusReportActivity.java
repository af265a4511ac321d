/*
 * Lets the user report whether an auction ended in success or failure, and submits that report to
 * the server. On start it posts a form request for the joined customers and fills a buyer spinner
 * from the reply. Choosing success shows an image picker and the buyer spinner; choosing failure
 * hides them. Submission checks the choices, copies the first chosen image into app storage
 * (compressing it first when it is large) and then sends a multipart form. OkHttp callbacks run on
 * background threads and pass their outcome by message code to one Handler, which hides the
 * progress dialog, shows toasts, fills the spinner or closes the screen.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Adapter.EntityAdapter.GridViewAddImgesAdpter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.CustomGridView;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class AuctionStatusReportActivity extends Activity {

    /**
     * Id read from the launching Intent's "cooId" extra; it is sent with both the customer-list
     * request and the status update.
     */
    private String cooId;

    private Button submitButton, backButton;

    private CheckBox failBox, successBox;

    private LinearLayout imagePanel, buyerPanel;

    private GridView imageGrid;

    private Spinner buyerSpinner;

    private GridViewAddImgesAdpter imageAdapter;
    /**
     * Backing list of the image grid; each entry maps "path" to a chosen file path. Only index 0
     * is ever copied and uploaded.
     */
    private List<Map<String, Object>> selectedImages;

    /**
     * Parallel lists filled from the same JSON array: buyerNames holds userName for the upload,
     * and buyerLabels holds "userName phoneNum" for display, so one spinner position indexes both.
     * Both stay null until the customer list arrives, which submitReport checks.
     */
    private List<String> buyerNames, buyerLabels;

    private ArrayAdapter<String> buyerAdapter;

    /**
     * Copy of the chosen or compressed image inside getFilesDir(). uploadReport reads it, so it
     * must be set before any upload that includes an image.
     */
    private File copiedFile;

    /**
     * Result of the last ConstUtils.copyFile call; it decides whether the selection is cleared or
     * the upload goes ahead.
     */
    private boolean copyOk;

    /**
     * Created on the main thread, so messages sent from OkHttp callbacks are handled there. Code 0
     * shows msg.obj as a toast, 1 parses msg.obj as the customer-list JSON, and 2 shows the
     * server's data text and closes the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every code, so each reply that reaches the Handler ends the dialog started
            // by showProgress.
            hideProgress();
            switch (msg.what) {
                case 0: {
                    Toast.makeText(AuctionStatusReportActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
                case 1: {
                    // New lists are made on each reply, so a repeated reply replaces the buyers
                    // rather than appending to them.
                    buyerNames = new ArrayList<>();
                    buyerLabels = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // The reply's "data" must be a JSON array of objects with userName and
                        // phoneNum. A missing key throws JSONException, which leaves the spinner
                        // without this adapter while the lists keep the entries read so far.
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = new JSONObject(jsonArray.get(i).toString());
                            buyerNames.add(obj.get("userName").toString());
                            buyerLabels.add(obj.get("userName").toString() + " " + obj.get("phoneNum").toString());
                        }
                        buyerAdapter = new ArrayAdapter<String>(AuctionStatusReportActivity.this, android.R.layout.simple_spinner_item, buyerLabels);
                        buyerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        buyerSpinner.setAdapter(buyerAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 2: {
                    Toast.makeText(AuctionStatusReportActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only a confirmed status update reaches this code, so the screen closes after
                    // the server accepts the report.
                    finish();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings come before setContentView, which requestWindowFeature requires to
        // take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_auction_status_report);

        // Order matters: initData and setListeners use the views found by bindViews.
        bindViews();

        initData();

        setListeners();


    }

    private void setListeners() {

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Registers the Glide-backed loader again on each tap, before the selector opens;
                // the selector uses it to draw thumbnails with loading and error placeholders.
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context)
                                .load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });
                // maxNum is 1 minus the current count, so with no image it allows one pick and
                // after one image it passes 0. Request code 0 is the one onActivityResult checks.
                openImageSelector(view, 1 - selectedImages.size(), 0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport();
            }
        });

        // The two boxes work as a mutually exclusive pair. Success shows the image and buyer
        // panels whose input submitReport then requires.
        successBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successBox.setChecked(true);
                failBox.setChecked(false);
                imagePanel.setVisibility(View.VISIBLE);
                buyerPanel.setVisibility(View.VISIBLE);
            }
        });

        // Failure hides the panels but leaves selectedImages unchanged.
        failBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failBox.setChecked(true);
                successBox.setChecked(false);
                imagePanel.setVisibility(View.GONE);
                buyerPanel.setVisibility(View.GONE);
            }
        });
    }

    private void bindViews() {
        backButton = findViewById(R.id.btn_back);
        submitButton = findViewById(R.id.btn_submit);
        // The layout's grid is a CustomGridView, held through its GridView type.
        imageGrid = (CustomGridView) findViewById(R.id.grid_images);
        buyerSpinner = findViewById(R.id.spinner_buyer);
        failBox = findViewById(R.id.checkbox_fail);
        successBox = findViewById(R.id.checkbox_success);
        imagePanel = findViewById(R.id.panel_image);
        buyerPanel = findViewById(R.id.panel_buyer);

    }

    private void initData() {
        // The launching Intent must carry a "cooId" string extra; without it getStringExtra
        // returns null and toString throws.
        cooId = getIntent().getStringExtra("cooId").toString();
        selectedImages = new ArrayList<>();
        // The adapter wraps selectedImages itself, so later notifyDataSetChanged calls reflect
        // removals from that list.
        imageAdapter = new GridViewAddImgesAdpter(selectedImages, AuctionStatusReportActivity.this, 2);
        imageGrid.setAdapter(imageAdapter);


        // A 0 ms delay posts the fetch to the main queue, so it runs after onCreate has returned
        // and setListeners has run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                String token = SharedPreferencesUtils.getParam(AuctionStatusReportActivity.this, "token", "").toString();

                // Asks the server for the customers tied to this cooId. The token comes from
                // SharedPreferences and defaults to the empty string.
                FormBody body = new FormBody.Builder()
                        .add("action", "doGetMyJoinCustomerList")
                        .add("token", SharedPreferencesUtils.getParam(AuctionStatusReportActivity.this, "token", "").toString())
                        .add("cooId", cooId)
                        .build();
                Request request = new Request.Builder()
                        .post(body)
                        .url(ConstUtils.apiUrl)
                        .build();

                System.out.println(request);
                client.newCall(request).enqueue(new Callback() {

                    //遠程訪問異常時調用此方法
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        handler.sendMessage(msg);
                    }

                    //遠程訪問成功時調用此方法，並傳出response
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx reply, or a result other than OK or NK, sends no message, so
                        // neither the spinner nor a toast changes.
                        if (response.isSuccessful()) {
                            try {
                                String responseStr = response.body().string(); //獲取response中的字符串
                                JSONObject mJsonObj = new JSONObject(responseStr);
                                System.out.println(mJsonObj);
                                if (mJsonObj.getString("result").equals("OK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    // The whole JSON object is passed on, and the Handler reads
                                    // its data array.
                                    msg.obj = mJsonObj;
                                    handler.sendMessage(msg);
                                } else if (mJsonObj.getString("result").equals("NK")) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = mJsonObj.getString("errorMsg");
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


    /**
     * 跳转到图片选择器
     */
    public void openImageSelector(View view, int maxNum, int code) {
        // Multi-select is on and camera and crop are off, so the returned paths point at the
        // original files; maxNum caps how many the user can tick.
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
                .backResId(R.drawable.ic_back_white)
                .title("Images")
                .titleColor(Color.WHITE)
                .titleBgColor(Color.parseColor("#6d41f5"))
                .allImagesText("所有图片")
                .needCrop(false)
                .needCamera(false)
                .maxNum(maxNum)
                .rememberSelected(false)
                .build();

        // Opens the selector for a result; its paths come back in onActivityResult under the
        // "result" extra.
        ISNav.getInstance().toListActivity(this, config, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, the one the grid tap uses, is handled, and a null Intent is
        // ignored.
        if (requestCode == 0) {
            if (data != null) {
                List<String> stringArrayListExtra = data.getStringArrayListExtra("result");
                showSelectedImages(stringArrayListExtra, requestCode);
            }
        }
    }

    public void showSelectedImages(List<String> stringArrayListExtra, int requestCode) {
        // temp has nine slots, so one call handles at most nine paths; with the picker capped at
        // one, each call adds one entry or none.
        Map[] temp = new Map[9];
        for (int i = 0; i < stringArrayListExtra.size(); i++) {
            temp[i] = new HashMap<>();
            temp[i].put("path", stringArrayListExtra.get(i));
            // New paths are appended to the current selection instead of replacing it.
            selectedImages.add(temp[i]);
        }
        // Builds a new adapter instead of notifying the old one; both wrap the same list.
        imageAdapter = new GridViewAddImgesAdpter(selectedImages, AuctionStatusReportActivity.this, 2);
        imageGrid.setAdapter(imageAdapter);
    }


    private void showProgress(String msg) {
        ProgressModule.showProgress(AuctionStatusReportActivity.this, msg, true);
    }

    private void hideProgress() {
        ProgressModule.dismissProgress();
    }

    private void submitReport() {
        // Checks run in order. A success report needs an image and a spinner position inside
        // buyerNames, which also covers a customer list that never arrived (null) or an empty
        // spinner (position -1).
        if (successBox.isChecked() && selectedImages.size() == 0) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请选择合同图片";
            // Sent through the Handler so the toast appears and any open progress dialog is
            // dismissed.
            handler.sendMessage(msg);
        } else if (successBox.isChecked() && (buyerNames == null || buyerSpinner.getSelectedItemPosition() < 0
                || buyerSpinner.getSelectedItemPosition() >= buyerNames.size())) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "请选择买家";
            handler.sendMessage(msg);
        } else if (!successBox.isChecked() && selectedImages.size() == 0) {
            // 未成交且無圖片時直接提交
            uploadReport();
        } else {
            // Prepares the first selected image by copying it directly, or by compressing and then
            // copying it, and uploads only after a copy succeeds. A failure report that still
            // holds an image also takes this path, but uploadReport then leaves the image out.
            hideProgress();
            copyOk = true;
            File old = new File(selectedImages.get(0).get("path").toString());
            String dir = getFilesDir().toString();
            try {
                // Images whose ConstUtils.getFileSize value is below 200 are copied as they are;
                // the rest go through Luban first.
                if (ConstUtils.getFileSize(old) < 200.0) {//判斷當前圖片是否小於200
                    copyOk = ConstUtils.copyFile(old, dir + "/" + old.getName());
                    if (copyOk) {
                        System.out.println("复制文件:成功");
                    } else {
                        System.out.println("复制文件:失败");
                    }
                    // Set whether or not the copy worked; it is only read after a successful copy.
                    copiedFile = new File(dir + "/" + old.getName());
                    if (!copyOk) {
                        Toast.makeText(this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                        // copyOk is false for the whole loop, so every entry is removed, walking
                        // from the end so indices stay valid, and the user must pick again.
                        for (int i = selectedImages.size() - 1; i >= 0; i--) {//將異常文件剔除
                            if (!copyOk) {
                                selectedImages.remove(i);
                            }
                        }
                        imageAdapter.notifyDataSetChanged();
                    }
                    else{
                        uploadReport();
                    }
                } else {//對圖片進行壓縮
                    // Luban compresses asynchronously and the upload starts from onSuccess, so
                    // nothing in this method waits for it.
                    Luban.with(AuctionStatusReportActivity.this)
                            .load(old)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                    // 壓縮開始前調用，可以在該回調快速顯示loading
                                    ProgressModule.showProgress(AuctionStatusReportActivity.this, "图片压缩中，请稍后", false);
                                }

                                @Override
                                public void onSuccess(int index, File file) {
                                    // 壓縮成功後調用，回調壓縮後的圖片
                                    hideProgress();
                                    // Copies the compressed output, not the original file, into
                                    // the files directory under the compressed file's name.
                                    copyOk = ConstUtils.copyFile(file, dir + "/" + file.getName());
                                    if (copyOk) {
                                        System.out.println("复制文件:成功");
                                    } else {
                                        System.out.println("复制文件:失败");
                                    }
                                    copiedFile = new File(dir + "/" + file.getName());
                                    if (!copyOk) {//判斷圖片是否存在異常
                                        Toast.makeText(AuctionStatusReportActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                        for (int i = selectedImages.size() - 1; i >= 0; i--) {//將異常文件剔除
                                            if (!copyOk) {
                                                selectedImages.remove(i);
                                            }
                                        }
                                        imageAdapter.notifyDataSetChanged();
                                    }
                                    else{
                                        uploadReport();
                                    }


                                }

                                @Override
                                public void onError(int index, Throwable e) {
                                    // On a compression error the dialog closes, and no upload or
                                    // toast follows.
                                    ProgressModule.dismissProgress();
                                    // 當壓縮過程出現問題時調用
                                    System.out.println(e.toString());
                                }
                            }).launch();
                }
            } catch (Exception e) {
                // An exception from the size check or the copy is only printed, so no upload
                // starts and no message reaches the Handler.
                e.printStackTrace();
            }
        }
    }

    private void uploadReport() {
        // The dialog stays open until the Handler receives a reply message.
        showProgress("提交中，请稍后");
        String token = SharedPreferencesUtils.getParam(this, "token", "").toString();
        MediaType mediatype = MediaType.parse("image/*");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // One part is built per selected image, all from copiedFile, and only body[0] is attached
        // in success mode. With no images the loop does not run, so a failure report with an empty
        // selection never reads copiedFile.
        RequestBody[] body = new RequestBody[9];


            for (int i = 0; i < selectedImages.size(); i++) {
                body[i] = RequestBody.create(mediatype, copiedFile);
            }
        MultipartBody multipartBody = null;
        // actionType 1 marks success and carries the image plus the buyer's userName at the
        // spinner position that submitReport checked; actionType 2 marks failure and sends no
        // image or buyer.
        if(successBox.isChecked()){
            multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "doUpdateCooStatus")
                    .addFormDataPart("cooId", cooId)
                    .addFormDataPart("actionType","1")
                    .addFormDataPart("token", token)
                    .addFormDataPart("uploadCooSuccessImg[]",copiedFile.getName(),body[0])
                    .addFormDataPart("buyerCustomerName",buyerNames.get(buyerSpinner.getSelectedItemPosition()).toString())
                    .build();

        }
        else {
            multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "doUpdateCooStatus")
                    .addFormDataPart("cooId", cooId)
                    .addFormDataPart("actionType","2")
                    .addFormDataPart("token", token)
                    .build();
        }

        Request request = new Request.Builder()
                .url(ConstUtils.apiUrl)
                .post(multipartBody)
                .build();
        // Runs asynchronously, so this method returns right away and the outcome arrives only
        // through the Handler.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = "网络不给力，请刷新";
                ProgressModule.dismissProgress();
                handler.sendMessage(msg);
            }


            //遠程訪問成功時調用此方法，並傳出response
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // As with the customer-list request, a non-2xx reply or a result other than OK or
                // NK sends no message and so does not reach hideProgress.
                if (response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string(); //獲取response中的字符串
                        JSONObject mJsonObj = new JSONObject(responseStr);
                        if (mJsonObj.getString("result").equals("OK")) {
                            Message msg = Message.obtain();
                            msg.what = 2;
                            // On OK, the server's data string becomes the toast text shown before
                            // the screen closes.
                            msg.obj = mJsonObj.getString("data");
                            handler.sendMessage(msg);
                        } else if (mJsonObj.getString("result").equals("NK")) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = mJsonObj.getString("errorMsg");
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
