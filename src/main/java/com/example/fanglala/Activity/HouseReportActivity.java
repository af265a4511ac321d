/*
 * A screen for reporting a house listing as false. The user ticks one or more reasons, attaches up
 * to five images through the image selector library, and taps submit. submit() validates the form
 * and copies every image into the app's private files directory, compressing large ones with Luban
 * first. Once every image has finished, it either calls uploadReport() or drops the failed images.
 * uploadReport() sends the reason, the house id, a stored token and the copied files as one
 * multipart POST through OkHttp, and uiHandler turns the reply into a toast. imagePaths,
 * imageFiles, copySuccess and doneCount carry state between the copy step and the upload, all
 * indexed by image position.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
 * Reasons are picked by tapping the whole row layout, not the checkbox itself; each row's click
 * handler sets the checkbox state in code.
 */
public class HouseReportActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private RelativeLayout noViewingLayout;//该房源无法带看布局
    private RelativeLayout photoMismatchLayout;//照片与实际不符布局
    private RelativeLayout addressMismatchLayout;//房源地址不符布局
    private RelativeLayout otherReasonLayout;//其他原因布局
    private CheckBox cbNoViewing;//该房源无法带看
    private CheckBox cbPhotoMismatch;//照片与实际不符
    private CheckBox cbAddressMismatch;//房源地址不符
    private CheckBox cbOtherReason;//其他原因

    private EditText etOtherReason;//其他原因编辑框
    private TextView tvImageCount;//照片数目
    private GridView gridView;
    private Button submitButton;

    /**
     * Attached images, each a map whose "path" key holds a picked file path. The list is only
     * appended to or pruned, never replaced, so the adapter built on it sees the same object. Its
     * size drives the picker limit, the validation, the count label and the multipart branch.
     */
    private List<Map<String,Object>> imagePaths;
    private GridViewAddImgesAdpter imageAdapter;

    private String houseId;
    /**
     * Reallocated on each submit with one slot per attached image. Slot i holds the private copy
     * of imagePaths entry i, and uploadReport reads it by the same index.
     */
    private File[] imageFiles;
    /**
     * One flag per possible image, fixed at five. submit resets all five to true before copying,
     * so slots past the attached count never read as failures in the five-slot scans.
     */
    private boolean[] copySuccess=new boolean[5];
    /** Number of images whose copy or compression has finished in the current submit. */
    private int doneCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_report);
        // On API 21 and above, the layout extends under a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // Views must be bound before initData attaches the adapter to gridView and before
        // setListeners registers handlers on them.
        initViews();
        initData();
        setListeners();
    }
    private void setListeners(){
        // Tapping any grid cell opens the picker, which is limited to the remaining capacity. For
        // example, with 2 images attached, 5-2 gives 3 more. Request code 0 is the only code
        // onActivityResult handles.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Registers a Glide-backed loader so the picker can draw thumbnails, with
                // placeholder and error images. It is registered again on every tap.
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions().placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context).load(path).apply(options).into(imageView); //拿去glide
                    }
                });
                openImagePicker(view, 5-imagePaths.size(),0);
            }
        });
        // The three specific reasons can be combined with each other. Checking one clears "other
        // reason" and empties its text box. Unchecking returns early and touches nothing else.
        noViewingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!cbNoViewing.isChecked()){
                    cbNoViewing.setChecked(true);
                }
                else {
                    cbNoViewing.setChecked(false);
                    return;
                }
                cbOtherReason.setChecked(false);
                etOtherReason.setVisibility(View.GONE);
                etOtherReason.setText("");
            }
        });

        photoMismatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!cbPhotoMismatch.isChecked()){
                    cbPhotoMismatch.setChecked(true);
                }
                else {
                    cbPhotoMismatch.setChecked(false);
                    return;
                }

                cbOtherReason.setChecked(false);
                etOtherReason.setVisibility(View.GONE);
                etOtherReason.setText("");
            }
        });

        addressMismatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!cbAddressMismatch.isChecked()){
                    cbAddressMismatch.setChecked(true);
                }
                else {
                    cbAddressMismatch.setChecked(false);
                    return;
                }

                cbOtherReason.setChecked(false);
                etOtherReason.setVisibility(View.GONE);
                etOtherReason.setText("");

            }
        });
        // "Other reason" excludes the rest: checking it unticks the three specific reasons and
        // shows the text box, and unchecking hides and empties that box.
        otherReasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!cbOtherReason.isChecked()){
                    cbNoViewing.setChecked(false);
                    cbPhotoMismatch.setChecked(false);
                    cbAddressMismatch.setChecked(false);
                    cbOtherReason.setChecked(true);
                    etOtherReason.setVisibility(View.VISIBLE);
                }
                else{
                    cbOtherReason.setChecked(false);
                    etOtherReason.setVisibility(View.GONE);
                    etOtherReason.setText("");
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        // The back row simply closes the screen without keeping any picked images or reasons.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HouseReportActivity.this.finish();
            }
        });
    }

    private void initViews(){
        backLayout=(RelativeLayout)findViewById(R.id.back_layout);
        noViewingLayout=(RelativeLayout)findViewById(R.id.no_viewing_layout);
        photoMismatchLayout=(RelativeLayout)findViewById(R.id.photo_mismatches);
        addressMismatchLayout=(RelativeLayout)findViewById(R.id.address_mismatches);
        otherReasonLayout=(RelativeLayout)findViewById(R.id.other_reasons);
        cbNoViewing=(CheckBox)findViewById(R.id.checkbox_no_viewing);
        cbPhotoMismatch=(CheckBox)findViewById(R.id.checkbox_photo_mismatches);
        cbAddressMismatch=(CheckBox)findViewById(R.id.checkbox_address_mismatches);
        cbOtherReason=(CheckBox)findViewById(R.id.checkbox_other_reasons);

        etOtherReason=(EditText)findViewById(R.id.et_other_reasons);
        tvImageCount=(TextView)findViewById(R.id.house_report_photo_count);
        // The layout view is a CustomGridView, stored in a plain GridView field.
        gridView=(CustomGridView)findViewById(R.id.house_report_photo_gridview);
        submitButton=(Button)findViewById(R.id.house_report_submit);
    }
    private void initData(){
        // The activity must be started with a "houseId" string extra. Without one, getStringExtra
        // returns null and the toString call throws during onCreate.
        houseId=getIntent().getStringExtra("houseId").toString();
        imagePaths = new ArrayList<>();
        // The adapter is given the shared list and a cap of 5, matching the picker limit and the
        // "/5" label.
        imageAdapter = new GridViewAddImgesAdpter(imagePaths, this,5);
        gridView.setAdapter(imageAdapter);
    }
    /**
     * Builds a multi-select picker with no crop step, no camera entry and at most maxmum
     * selections, then starts it. The chosen paths come back to onActivityResult under
     * requestcode.
     */
    public void openImagePicker(View view,int maxmum,int requestcode) {
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(true)

                /**是否记住上次选中记录 仅当multiSelect为true的时候显示*/
                .rememberSelected(false)
                // 状态栏颜色
                .statusBarColor(Color.parseColor("#6d41f5"))
                // 返回图标ResId
                .backResId(R.drawable.ic_back)
                // 标题
                .title("Images")
                // 标题文字颜色
                .titleColor(Color.WHITE)
                // TitleBar背景色
                .titleBgColor(Color.parseColor("#6d41f5"))
                .needCrop(false)
                // 第一个是否显示相机
                .needCamera(false)
                // 最大选择图片数量
                .maxNum(maxmum)
                //确定按钮 的  文字颜色
               .btnTextColor(0xFFFFFFFF)
                .btnText("确定")
                .allImagesText("所有图片")
                .build();
        ISNav.getInstance().toListActivity(this, config, requestcode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent, as when the picker is left without confirming, adds nothing.
        if (requestCode == 0 && data != null) {
            // The picker returns the chosen file paths as a string list under "result".
            ArrayList<String> pathList = data.getStringArrayListExtra("result");// 返回的imgaeList
            showSelectedImages(pathList,requestCode);
        }
    }
    /**
     * Appends each picked path, wrapped in a new map under "path", after the existing entries. A
     * second pick therefore adds to earlier images instead of replacing them. The adapter is then
     * rebuilt on the same list, and the label shows the new total, for example "3/5".
     */
    public void showSelectedImages(List<String> pathList,int requestCode){

        Map<String,Object> maps[]=new Map[9];

            for(int i=0;i<pathList.size();i++){
                maps[i]=new HashMap<String,Object>();
                maps[i].put("path",pathList.get(i));
                imagePaths.add(maps[i]);
            }
            // Debug output of every attached entry to standard output.
            for(int i=0;i<imagePaths.size();i++){
                System.out.println(imagePaths.get(i).toString());
            }
            imageAdapter = new GridViewAddImgesAdpter(imagePaths, HouseReportActivity.this,5);
            gridView.setAdapter(imageAdapter);
            tvImageCount.setText(imagePaths.size()+"/5");
    }

    private void showProgress(String message) {
        ProgressModule.showProgress(this, message, true);
    }

    private void hideProgress() {
        ProgressModule.dismissProgress();
    }
    /**
     * Validates the form, then makes a private copy of every image. When the last image finishes,
     * it starts the upload through the local handler, or removes the failed images so the user can
     * submit again.
     */
    private void submit(){
        showProgress("数据校验中，请稍后");
        // Created on the UI thread inside the click handler, so handleMessage runs there. what 0
        // dismisses the progress dialog and toasts msg.obj; what 1 starts the upload.
        Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0 :
                        hideProgress();
                        Toast.makeText(HouseReportActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                        break;
                    case 1 :
                        uploadReport();
                        break;
                }
            }
        };
        // Sized to the current image count, so slots line up with imagePaths indexes for
        // uploadReport.
        imageFiles=new File[imagePaths.size()];
        // The checks run in order and only the first failure is reported: no reason ticked, then
        // no image, then "other reason" ticked with an empty description.
        if(!cbNoViewing.isChecked()&&
                !cbPhotoMismatch.isChecked()&&
                !cbAddressMismatch.isChecked()&&
                !cbOtherReason.isChecked()){
            Message message=Message.obtain();
            message.what=0;
            message.obj="请至少选择一个举报原因";
            // Failures go through the handler rather than a direct toast, so the validation
            // progress dialog is dismissed in handleMessage.
            handler.sendMessage(message);
        }
        else if(imagePaths.size()==0){
            Message message=Message.obtain();
            message.what=0;
            message.obj="请至少添加一张图片证据";
            handler.sendMessage(message);
        }
        else if(cbOtherReason.isChecked()&&etOtherReason.getText().toString().equals("")){
            Message message=Message.obtain();
            message.what=0;
            message.obj="其他原因请填写具体描述";
            handler.sendMessage(message);
        }
        else{
            // The validation dialog is dismissed here; the compression path shows its own dialog
            // in Luban's onStart.
            hideProgress();
            // Resets the completion counter and all five success flags so an earlier submit's
            // results cannot leak into this one.
            doneCount=0;
            for (int i=0;i<copySuccess.length;i++){
                copySuccess[i]=true;
            }
            for (int i=0;i<imagePaths.size();i++){
                // desPath is the app's private files directory; each copy keeps the source file's
                // name there.
                File imgFile=new File(imagePaths.get(i).get("path").toString());
                final String desPath=getFilesDir().toString();
                try {
                    // 小图直接复制，大图先压缩再复制
                    if(ConstUtils.getFileSize(imgFile)<200.0d){
                        // copyFile reports success as a boolean, which is stored in this image's
                        // slot.
                        copySuccess[i]=ConstUtils.copyFile(imgFile,desPath+"/"+imgFile.getName());
                        if(copySuccess[i]){
                            System.out.println("复制文件:"+i+"成功");
                        }
                        else {
                            System.out.println("复制文件:"+i+"失败");
                        }
                        // The destination File is recorded even when the copy failed; the flag,
                        // not this slot, decides whether the upload starts.
                        imageFiles[i]=new File(desPath+"/"+imgFile.getName());

                        // The all-copied check runs only once every image has finished, then
                        // either starts the upload or drops the failed images.
                        if(++doneCount==imagePaths.size()){
                            boolean result=false;
                            // Scans all five flags; result becomes true on the first failure
                            // found.
                            for (int j=0;j<copySuccess.length;j++){
                                if(!copySuccess[j]){
                                    result=true;
                                    break;
                                }
                            }
                            // With no failures, message what=1 reaches the handler and calls
                            // uploadReport.
                            if(!result){
                                Message message=Message.obtain();
                                message.what=1;
                                handler.sendMessage(message);
                            }
                            else {
                                Toast.makeText(HouseReportActivity.this,"您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择",Toast.LENGTH_SHORT).show();
                                // Removes failed entries from the back so earlier removals do not
                                // shift later indexes. With failures at positions 1 and 3,
                                // position 3 is removed first, then 1, and the adapter, which
                                // holds this same list, is refreshed.
                                for (int j=imagePaths.size()-1;j>=0;j--){
                                    if(!copySuccess[j]){
                                        imagePaths.remove(j);
                                    }
                                }
                                imageAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else {
                        // Captures the loop index in a final variable so the compression callbacks
                        // write to this image's slots.
                        final int index=i;
                        // Large images are handed to Luban and finish in its callbacks, possibly
                        // after the loop ends. doneCount therefore reaches the total in whichever
                        // branch finishes last. For example, with two small images and one large
                        // one, the loop counts to 2 and onSuccess counts to 3.
                        Luban.with(HouseReportActivity.this)
                                .load(imgFile)
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                        // 压缩开始前调用，可以在方法内启动 loading UI
                                        ProgressModule.showProgress(HouseReportActivity.this, "图片压缩中，请稍后", false);
                                    }

                                    @Override
                                    public void onSuccess(int lubanIndex, File file) {
                                        // 压缩成功后调用，返回压缩后的图片文件
                                        hideProgress();
                                        // The compressed output, not the original, is copied into
                                        // the files directory under the compressed file's name.
                                        copySuccess[index]=ConstUtils.copyFile(file,desPath+"/"+file.getName());
                                        if(copySuccess[index]){
                                            System.out.println("复制文件:"+index+"成功");
                                        }
                                        else {
                                            System.out.println("复制文件:"+index+"失败");
                                        }

                                        // Records the copy's path for uploadReport, at the same
                                        // index as the original image.
                                        imageFiles[index]=new File(desPath+"/"+file.getName());
                                        // Same completion check as the direct-copy branch, reached
                                        // here once every image has finished.
                                        if(++doneCount==imagePaths.size()){
                                            boolean result=false;
                                            for (int j=0;j<copySuccess.length;j++){
                                                if(!copySuccess[j]){
                                                    result=true;
                                                    break;
                                                }
                                            }
                                            if(!result){
                                                Message message=Message.obtain();
                                                message.what=1;
                                                handler.sendMessage(message);
                                            }
                                            else {
                                                Toast.makeText(HouseReportActivity.this,"您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择",Toast.LENGTH_SHORT).show();
                                                for (int j=imagePaths.size()-1;j>=0;j--){
                                                    if(!copySuccess[j]){
                                                        imagePaths.remove(j);
                                                    }
                                                }
                                                imageAdapter.notifyDataSetChanged();
                                            }

                                        }

                                    }

                                    @Override
                                    public void onError(int lubanIndex, Throwable e) {
                                        // 当压缩过程出现问题时调用
                                        hideProgress();
                                        // A failed compression marks that slot's copySuccess as
                                        // false and leaves its imageFiles entry unset.
                                        System.out.println(e.toString());
                                        copySuccess[index]=false;
                                        // This callback always leaves a failed flag, so the
                                        // completion check here skips the scan and goes straight
                                        // to removing failed entries and refreshing the grid.
                                        if(++doneCount==imagePaths.size()){
                                            Toast.makeText(HouseReportActivity.this,"您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择",Toast.LENGTH_SHORT).show();
                                            for (int j=imagePaths.size()-1;j>=0;j--){
                                                if(!copySuccess[j]){
                                                    imagePaths.remove(j);
                                                }
                                            }
                                            imageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }).launch();
                    }

                } catch (Exception e) {
                    // An exception while sizing, copying or starting compression is only printed,
                    // and the loop moves on to the next image.
                    e.printStackTrace();
                }


            }

        }
    }
    /**
     * Builds the report from the checked reasons and the private copies made by submit, posts it,
     * and routes the server's answer to uiHandler.
     */
    private void uploadReport(){
        showProgress("提交中，请稍后");
        // The login token saved in shared preferences, or an empty string when none is stored.
        String token= SharedPreferencesUtils.getParam(HouseReportActivity.this,"token","").toString();

        String reportReason="";
        // "Other reason" sends only the typed text. Otherwise the checked labels are joined with
        // "|" in a fixed order (no viewing, photo mismatch, address mismatch). For example,
        // ticking the first and third gives "该房源无法带看|房源地址不符".
        if(cbOtherReason.isChecked()){
            reportReason=etOtherReason.getText().toString();
        }
        else {
            for (int j=0;j<3;j++){
                if(j==0){
                    if(cbNoViewing.isChecked()){
                        if(!reportReason.equals("")){
                            reportReason+="|";
                        }
                        reportReason+="该房源无法带看";
                    }
                }
                else if(j==1){
                    if(cbPhotoMismatch.isChecked()){
                        if(!reportReason.equals("")){
                            reportReason+="|";
                        }
                        reportReason+="照片与实际不符";
                    }
                }
                else if(j==2){
                    if(cbAddressMismatch.isChecked()){
                        if(!reportReason.equals("")){
                            reportReason+="|";
                        }
                        reportReason+="房源地址不符";
                    }
                }
            }
        }


        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
        // Only the connect timeout is set, at 3 seconds; read and write use the client defaults.
        OkHttpClient mOkHttpClient =new OkHttpClient.Builder()
                .connectTimeout(3l, TimeUnit.SECONDS)
                .build();
        // One file body per attached image, taken in list order from the copies in imageFiles.
        RequestBody[] Imagebodys=new RequestBody[9];
        for (int i=0;i<imagePaths.size();i++){
            Imagebodys[i]= RequestBody.create(MEDIA_TYPE_PNG,imageFiles[i]);
        }
        String BaseUrl=ConstUtils.apiUrl;
        RequestBody requestBody=null;

        // There is one branch for each image count from one to five. Each adds the same four text
        // fields plus that many file parts, all under the repeated field name
        // "upload_report_house_pics[]".
        if(imagePaths.size()==1){
            requestBody=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action","doReportFalseHouse")
                    .addFormDataPart("houseId",houseId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",reportReason)

                    .addFormDataPart("upload_report_house_pics[]",imageFiles[0].getName(),Imagebodys[0])

                    .build();
        }
        else  if(imagePaths.size()==2){
            requestBody=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action","doReportFalseHouse")
                    .addFormDataPart("houseId",houseId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",reportReason)

                    .addFormDataPart("upload_report_house_pics[]",imageFiles[0].getName(),Imagebodys[0])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[1].getName(),Imagebodys[1])

                    .build();
        }
        else  if(imagePaths.size()==3){
            requestBody=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action","doReportFalseHouse")
                    .addFormDataPart("houseId",houseId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",reportReason)

                    .addFormDataPart("upload_report_house_pics[]",imageFiles[0].getName(),Imagebodys[0])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[1].getName(),Imagebodys[1])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[2].getName(),Imagebodys[2])

                    .build();
        }
        else  if(imagePaths.size()==4){
            requestBody=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action","doReportFalseHouse")
                    .addFormDataPart("houseId",houseId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",reportReason)

                    .addFormDataPart("upload_report_house_pics[]",imageFiles[0].getName(),Imagebodys[0])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[1].getName(),Imagebodys[1])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[2].getName(),Imagebodys[2])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[3].getName(),Imagebodys[3])

                    .build();
        }
        else  if(imagePaths.size()==5){
            requestBody=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action","doReportFalseHouse")
                    .addFormDataPart("houseId",houseId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",reportReason)

                    .addFormDataPart("upload_report_house_pics[]",imageFiles[0].getName(),Imagebodys[0])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[1].getName(),Imagebodys[1])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[2].getName(),Imagebodys[2])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[3].getName(),Imagebodys[3])
                    .addFormDataPart("upload_report_house_pics[]",imageFiles[4].getName(),Imagebodys[4])

                    .build();
        }


        // All requests go to the single endpoint ConstUtils.apiUrl; the "action" form field
        // selects the operation.
        final Request request = new Request.Builder()
                .url(BaseUrl)
                .post(requestBody)
                .build();

        Call call = mOkHttpClient.newCall(request);
        // enqueue runs the call on an OkHttp background thread, so each outcome is passed to
        // uiHandler as a Message instead of touching views here.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=Message.obtain();
                message.what=0;
                // A connection or IO failure becomes a what=0 message, shown as a toast, and the
                // screen stays open.
                message.obj="网络不给力，请刷新";
                hideProgress();
                uiHandler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A JSON "result" of "OK" sends what=1 carrying the "data" text; "NK" sends what=0
                // carrying "errorMsg".
                if (response.isSuccessful()) {
                    try {
                        String str=response.body().string();
                        JSONObject reponsobj = new JSONObject(str);
                        if(reponsobj.getString("result").equals("OK")){
                            Message message=Message.obtain();
                            message.what=1;
                            message.obj=reponsobj.getString("data");
                            uiHandler.sendMessage(message);
                        }
                        else if(reponsobj.getString("result").equals("NK"))
                        {
                            Message message=Message.obtain();
                            message.what=0;
                            message.obj=reponsobj.getString("errorMsg");
                            uiHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON, or lacks the expected keys, is only
                        // logged.
                        System.out.println("json exception");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Created as the activity is constructed on the main thread, so messages from OkHttp's thread
     * are handled there. It always dismisses the progress dialog first. what=1 toasts the server
     * text and closes the screen; what=0 toasts the error and keeps the form for another try.
     */
    private Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            switch (msg.what){
                case 1 :
                    Toast.makeText(HouseReportActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    HouseReportActivity.this.finish();
                    break;
                case 0 :
                    Toast.makeText(HouseReportActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
