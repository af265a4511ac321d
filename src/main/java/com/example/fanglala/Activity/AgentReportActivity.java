/*
 * Lets a user file a report: the screen collects reasons from four check boxes and up to five
 * evidence images chosen in the image selector, then sends them to the API as one multipart POST.
 * On submit the form is checked first. Each image is then copied into the app's private files
 * directory; files whose ConstUtils.getFileSize is 200 or more are first compressed with Luban and
 * copied in its callback. The arrays imageFiles and copyResults share imagePaths' indexes and
 * record each slot's outcome. Once isCopyFinished sees every slot settled, either uploadReport
 * runs or the failed images are dropped, and the server reply reaches handler, which shows a toast
 * and closes the screen on success.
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
import okhttp3.Callback;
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
 *  举报页面
 */

public class AgentReportActivity extends AppCompatActivity {

    /**
     * Value of the "userId" intent extra, sent unchanged as the userId form field of the report.
     */
    private String userId;
    private RelativeLayout layoutReason0,layoutReason1,layoutReason2,layoutReason3,layoutReasonOther;//举报原因也可直接通过点击布局选中
    /**
     * Reasons 1 to 3 can be combined, but Other excludes them: checking either side clears the
     * other in setListeners.
     */
    private CheckBox checkReason1,checkReason2,checkReason3,checkReasonOther;//多选框
    private EditText editOtherReason;//其它原因
    private TextView textImageCount;//图片个数显示

    /**
     * Each entry is a map with one "path" key holding the selected image path. The adapter shows
     * this same list, and its order is the slot index that imageFiles and copyResults follow.
     */
    private List<Map<String, Object>> imagePaths;//存储图片路径
    private GridViewAddImgesAdpter imageAdapter;//添加图片的适配器
    private GridView gridImages;
    private Button submitButton;
    /**
     * Private copies of the images, at the same indexes as imagePaths; a null slot means that
     * image has not been copied yet. A new array is made on every submit.
     */
    private File[] imageFiles;
    /**
     * Copy outcome for up to five slots. submitReport resets all five to true before copying, so
     * unused and still-running slots read as true until a copy or a compression fails.
     */
    private boolean[] copyResults=new boolean[5];//存储拷贝到指定目录的结果

    /**
     * Runs on the main thread and receives what the OkHttp callbacks post: what 0 carries an error
     * text, what 1 carries the server's data text and closes the screen. The progress dialog is
     * hidden first in both cases.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            switch (msg.what){
                case 0://失败原因消息
                    Toast.makeText(AgentReportActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1://成功，关闭当前界面
                    Toast.makeText(AgentReportActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_report);
        // On API 21 and above the layout extends under a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        // initViews must run before initData and setListeners, since both use the views it looks
        // up.
        initViews();
        initData();
        setListeners();
    }

    private void setListeners(){
        //图片gridview添加一张图片的图片监听，打开相册
        gridImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Glide-based loader is registered on the ISNav singleton before every
                // opening, so the selector can draw its thumbnails.
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        //Glide 加载图片简单用法
                        RequestOptions requestOptions=new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_load_error);
                        Glide.with(context).load(path).apply(requestOptions).into(imageView);
                    }
                });
                // Only the remaining capacity can be picked: with 2 images already added the
                // selector allows 5 - 2 = 3 more. Request code 0 is the one onActivityResult
                // checks for.
                openImageSelector(view,5-imagePaths.size(),0);
            }
        });


        //以下分别为选择原因的监听
        layoutReason1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking a fixed reason unchecks Other and hides and empties its text box;
                // unchecking only clears this box and leaves the others as they are.
                if(!checkReason1.isChecked()){
                    checkReason1.setChecked(true);
                    checkReasonOther.setChecked(false);
                    editOtherReason.setVisibility(View.GONE);
                    editOtherReason.setText("");
                }else{
                    checkReason1.setChecked(false);
                }
            }
        });

        layoutReason2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as reason 1, applied to reason 2.
                if(!checkReason2.isChecked()){
                    checkReason2.setChecked(true);
                    checkReasonOther.setChecked(false);
                    editOtherReason.setVisibility(View.GONE);
                    editOtherReason.setText("");
                }else{
                    checkReason2.setChecked(false);
                }
            }
        });

        layoutReason3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as reason 1, applied to reason 3.
                if(!checkReason3.isChecked()){
                    checkReason3.setChecked(true);
                    checkReasonOther.setChecked(false);
                    editOtherReason.setVisibility(View.GONE);
                    editOtherReason.setText("");
                }else{
                    checkReason3.setChecked(false);
                }
            }
        });

        layoutReasonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking Other clears all three fixed reasons and shows the text box; unchecking
                // hides the box and empties it, so old text is not sent later.
                if(!checkReasonOther.isChecked()){
                    checkReason1.setChecked(false);
                    checkReason2.setChecked(false);
                    checkReason3.setChecked(false);
                    checkReasonOther.setChecked(true);
                    editOtherReason.setVisibility(View.VISIBLE);
                }else{
                    checkReasonOther.setChecked(false);
                    editOtherReason.setVisibility(View.GONE);
                    editOtherReason.setText("");
                }
            }
        });

        //提交监听
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();//提交举报信息
            }
        });
    }

    //初始化控件
    private void initViews(){
        layoutReason0=findViewById(R.id.layout_reason_0);
        layoutReason1=findViewById(R.id.layout_reason_1);
        layoutReason2=findViewById(R.id.layout_reason_2);
        layoutReason3=findViewById(R.id.layout_reason_3);
        layoutReasonOther=findViewById(R.id.layout_reason_other);

        checkReason1=findViewById(R.id.check_report_reason_1);
        checkReason2=findViewById(R.id.check_report_reason_2);
        checkReason3=findViewById(R.id.check_report_reason_3);
        checkReasonOther=findViewById(R.id.check_other_report);

        editOtherReason=findViewById(R.id.edit_other_report);

        textImageCount=findViewById(R.id.text_picture_count);
        gridImages=(CustomGridView)findViewById(R.id.grid_view_images);
        submitButton=findViewById(R.id.button_submit);
    }

    //初始化数据
    private void initData(){
        // The starting intent must carry a "userId" string extra.
        userId=getIntent().getStringExtra("userId").toString();
        imagePaths=new ArrayList<>();//图片列表列表
        //适配器
        imageAdapter=new GridViewAddImgesAdpter(imagePaths,AgentReportActivity.this,5);
        gridImages.setAdapter(imageAdapter);
    }

    /**
     * 打开相册选择图片
     * num:最大值
     * requestCode:请求码
     */
    public void openImageSelector(View v, int num, int requestCode) {
        // Builds a multi-select setup without camera or cropping, capped at num images and not
        // preselecting earlier picks; the chosen paths come back in onActivityResult under the
        // "result" extra.
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(true)
                // 确定按钮文字颜色
                .btnText("确定").btnTextColor(Color.WHITE)
                // 使用沉浸式状态栏
                .statusBarColor(Color.parseColor("#6d41f5"))
                // 返回图标ResId
                .backResId(R.mipmap.icon_header_back)
                .title("请选择图片")
                .titleColor(Color.WHITE)
                .titleBgColor(Color.parseColor("#6d41f5"))
                .allImagesText("所有图片")
                // 第一个是否显示相机
                .needCamera(false)
                .needCrop(false)
                // 最大选择图片数量
                .maxNum(num)
                // 选择图片时是否记住上次选择！
                .rememberSelected(false)
                .build();
        ISNav.getInstance().toListActivity(AgentReportActivity.this, config, requestCode);
    }

    //获取打开相册之后，获取到选中图片的路径，requestCode为0
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 图片选择结果回调
        if (requestCode == 0 && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            onImagesSelected(pathList,requestCode);
        }
    }

    /*
     * 在原来图片路径后面追加刚打开相册获取到的图片
     * @param paths
     */
    public void onImagesSelected(List<String> paths,int requestCode) {
        // Each selected path becomes a new one-key map appended after the entries already present;
        // with 2 present and 3 picked, imagePaths ends with 5.
        Map<String,Object>[] hashMap=new HashMap[9];
        for (int i=0;i<paths.size();i++){
            hashMap[i]=new HashMap<>();
            hashMap[i].put("path",paths.get(i));//增加图片路径
            imagePaths.add(hashMap[i]);
        }

        for (int i=0;i<imagePaths.size();i++){
        }

        //重新刷新显示
        imageAdapter=new GridViewAddImgesAdpter(imagePaths,AgentReportActivity.this,5);
        gridImages.setAdapter(imageAdapter);
        textImageCount.setText(imagePaths.size()+"/5");//设置图片个数
    }

    //显示等待进度条
    private void showProgress(String text){
        ProgressModule.showProgress(AgentReportActivity.this,text,true);
    }

    //隐藏等待进度条
    private void hideProgress(){
        ProgressModule.dismissProgress();
    }

    //所有图片都已复制完成或已失败
    private boolean isCopyFinished(){
        // A slot is still pending when it has no copied file yet and has not been marked failed.
        // For 2 images where slot 0 is copied and slot 1 is still compressing, slot 1 has
        // imageFiles null and copyResults true, so false is returned.
        for(int i=0;i<imagePaths.size();i++){
            if(imageFiles[i]==null&&copyResults[i]){
                return false;
            }
        }
        return true;
    }

    //提交举报信息
    private void submitReport(){
        // Validation errors go through chechHandler, which hides this dialog; when the copy branch
        // is taken it is hidden directly.
        showProgress("数据校验中，请稍后");
        // Local handler: what 0 shows a validation or copy error, what 1 means every image was
        // copied and starts uploadReport. Its messages are handled on the main thread after the
        // current click handler returns.
        final Handler chechHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0://失败，比如没有选择举报原因
                        hideProgress();
                        Toast.makeText(AgentReportActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                        break;
                    case 1://图片复制成功
                        uploadReport();
                        break;
                }
            }
        };
        // Fresh array with every slot null, sized to the current images, so isCopyFinished waits
        // for each one.
        imageFiles=new File[imagePaths.size()];

        // Rules are checked in order: at least one reason, then at least one image, then text when
        // Other is chosen; only the first rule that fails is shown.
        if(!checkReason1.isChecked()&&!checkReason2.isChecked()&&!checkReason3.isChecked()&&!checkReasonOther.isChecked()){
            Message message=Message.obtain();
            message.what=0;
            message.obj="请至少选择一个举报原因";
            chechHandler.sendMessage(message);
        }else if(imagePaths.size()==0){
            Message message=Message.obtain();
            message.what=0;
            message.obj="请至少添加一张图片证据";
            chechHandler.sendMessage(message);
        }else if(checkReasonOther.isChecked()&&editOtherReason.getText().toString().equals("")){
            Message message=Message.obtain();
            message.what=0;
            message.obj="其他原因请填写具体描述";
            chechHandler.sendMessage(message);
        }
        else{
            hideProgress();
            //将待复制的文件复制到私有目录后再进行上传，防止有人在上传过程中删除文件或修改文件后缀名
            for(int i=0;i<copyResults.length;i++){
                copyResults[i]=true;
            }

            for (int i=0;i<imagePaths.size();i++){
                File oldFile=new File(imagePaths.get(i).get("path").toString());//选择要上传的原文件
                // The copies go to the app's private files directory under the source file's name.
                final String newPath=getFilesDir().toString();//新路径
                try {
                    // Small files are copied at once on this thread; larger ones are compressed in
                    // the background and copied in onSuccess, so slots can settle in any order.
                    if(ConstUtils.getFileSize(oldFile)<200){//如果文件小于200kb不进行压缩
                        copyResults[i]=ConstUtils.copyFile(oldFile, newPath+"/"+ oldFile.getName());
                        if(copyResults[i]){
                            System.out.println("复制文件:"+i+"成功");
                        }else{
                            System.out.println("复制文件:"+i+"失败");
                        }
                        // The slot is filled even when the copy failed, which marks it settled for
                        // isCopyFinished.
                        imageFiles[i]=new File(newPath+"/"+ oldFile.getName());//数组保存图片路径
                        // The result is evaluated once every image has been copied or has
                        // failed, including images still being compressed.
                        if(isCopyFinished()){//最后一张已经读取出来了，说明已经结束复制
                            // A false flag in any of the five slots means at least one image
                            // failed; the upload starts only when none did.
                            int j=0;
                            boolean resultDo=false;
                            while (j<copyResults.length){
                                if(copyResults[j]==false){//图片文件复制出现异常情况
                                    resultDo=true;
                                    break;
                                }
                                j++;
                            }
                            if(!resultDo){
                                Message message=Message.obtain();
                                message.what=1;
                                chechHandler.sendMessage(message);
                            }else{
                                Toast.makeText(AgentReportActivity.this,"您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择",Toast.LENGTH_SHORT).show();
                                // Failed images are removed from the highest index down so the
                                // indexes still to check stay valid; flags [true, false, true]
                                // remove index 1 and shrink the list from 3 to 2.
                                for(int k=imagePaths.size()-1;k>=0;k--){
                                    if(!copyResults[k]){
                                        imagePaths.remove(k);
                                    }
                                }
                                // The current adapter shows this same list, so notifying it
                                // redraws the grid with the remaining images.
                                imageAdapter.notifyDataSetChanged();//刷新
                            }
                        }
                    }else{
                        // Copy of the loop index for the callback, which can only capture an
                        // effectively final variable.
                        final int m=i;
                        Luban.with(AgentReportActivity.this).load(oldFile).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                // A dialog opens for each image being compressed and is closed in
                                // onSuccess or onError.
                                ProgressModule.showProgress(AgentReportActivity.this,"图片压缩中，请稍后",false);
                            }

                            @Override
                            public void onSuccess(int index, File file) {
                                hideProgress();
                                // The compressed output is copied, not the source file, so the
                                // private copy gets the output's name.
                                copyResults[m]=ConstUtils.copyFile(file, newPath+"/"+ file.getName());
                                if(copyResults[m]){
                                    System.out.println("复制文件:"+ m+"成功");
                                }else{
                                    System.out.println("复制文件:"+ m+"失败");
                                }
                                // Set whether or not the copy worked, which marks slot m settled.
                                imageFiles[m]=new File(newPath+"/"+ file.getName());//数组保存图片路径
                                // In this path the result is evaluated once every image has been
                                // copied or has failed, whatever order the callbacks arrive in.
                                if(isCopyFinished()){//最后一张已经读取出来了，说明已经结束复制
                                    // Same check over all five flags as in the small-file branch.
                                    int n=0;
                                    boolean resultDo=false;
                                    while (n<copyResults.length){
                                        if(copyResults[n]==false){//图片文件复制出现异常情况
                                            resultDo=true;
                                            break;
                                        }
                                        n++;
                                    }
                                    if(!resultDo){
                                        Message message=Message.obtain();
                                        message.what=1;
                                        chechHandler.sendMessage(message);
                                    }else{
                                        Toast.makeText(AgentReportActivity.this,"您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择",Toast.LENGTH_SHORT).show();
                                        for(int k=imagePaths.size()-1;k>=0;k--){
                                            if(!copyResults[k]){
                                                imagePaths.remove(k);
                                            }
                                        }
                                        imageAdapter.notifyDataSetChanged();//刷新
                                    }
                                }
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                // On compression failure the dialog is closed and that slot's
                                // copy flag is set to false.
                                ProgressModule.dismissProgress();
                                // The false flag settles the slot for isCopyFinished even though
                                // imageFiles[m] stays null. Since a failure is now known, this
                                // path only removes failed images and never starts the upload.
                                copyResults[m]=false;
                                if(isCopyFinished()){
                                    Toast.makeText(AgentReportActivity.this,"您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择",Toast.LENGTH_SHORT).show();
                                    for(int k=imagePaths.size()-1;k>=0;k--){
                                        if(!copyResults[k]){
                                            imagePaths.remove(k);
                                        }
                                    }
                                    imageAdapter.notifyDataSetChanged();//刷新
                                }
                            }
                        }).launch();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //上传信息
    private void uploadReport(){
        // Called on the main thread from chechHandler; handler hides this dialog once a reply is
        // posted.
        showProgress( "提交中，请稍后");
        // Login token from shared preferences; an empty string is sent when none is stored.
        String token= SharedPreferencesUtils.getParam(AgentReportActivity.this,"token","").toString();
        //获取举报原因
        String results="";
        // With Other checked only its free text is sent. Otherwise the checked fixed reasons are
        // joined in order 1, 2, 3 with "|": reasons 1 and 3 give the first text, one "|", then the
        // third.
        if(checkReasonOther.isChecked()){
            results=editOtherReason.getText().toString();
        }else{
            for(int i=0;i<3;i++){
                if(i==0){
                    if(checkReason1.isChecked()){
                        if(!results.equals("")){
                            results=results+"|";
                        }
                        results=results+"发布不适当内容对我骚扰";
                    }
                }else if(i==1){
                    if(checkReason2.isChecked()){
                        if(!results.equals("")){
                            results=results+"|";
                        }
                        results=results+"该用户存在欺诈行为";
                    }
                }
                else if(i==2){
                    if(checkReason3.isChecked()){
                        if(!results.equals("")){
                            results=results+"|";
                        }
                        results=results+"该用户发布虚假信息";
                    }
                }
            }
        }


        RequestBody []requestBodies= new RequestBody[9];
        // One generic image media type is used for every file part, whatever the file's format.
        final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
        // A new client is built for each submit, with a 3-second connect timeout.
        OkHttpClient client=new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
        //通过for循环来多张选择放到requestBody
        for (int i=0;i<imagePaths.size();i++){
            // Each part reads the private copy made in submitReport, not the file first selected.
            requestBodies[i]=RequestBody.create(MEDIA_TYPE_PNG,imageFiles[i]);
        }

        // A body is built for 1 to 5 images. Each adds the action, userId, token and reportReason
        // fields, then one "upload_report_user_pics[]" part per image in slot order.
        RequestBody requestBody1 = null;
        if(imagePaths.size()==1){
            requestBody1=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)//设置类型
                    .addFormDataPart("action","doReportUser")
                    .addFormDataPart("userId",userId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",results)
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[0].getName(),requestBodies[0])
                    .build();
        }else if(imagePaths.size()==2){
            requestBody1=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)//设置类型
                    .addFormDataPart("action","doReportUser")
                    .addFormDataPart("userId",userId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",results)
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[0].getName(),requestBodies[0])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[1].getName(),requestBodies[1])
                    .build();
        }else if(imagePaths.size()==3){
            requestBody1=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)//设置类型
                    .addFormDataPart("action","doReportUser")
                    .addFormDataPart("userId",userId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",results)
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[0].getName(),requestBodies[0])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[1].getName(),requestBodies[1])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[2].getName(),requestBodies[2])
                    .build();
        }else if(imagePaths.size()==4){
            requestBody1=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)//设置类型
                    .addFormDataPart("action","doReportUser")
                    .addFormDataPart("userId",userId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",results)
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[0].getName(),requestBodies[0])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[1].getName(),requestBodies[1])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[2].getName(),requestBodies[2])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[3].getName(),requestBodies[3])
                    .build();
        }else if(imagePaths.size()==5){
            requestBody1=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)//设置类型
                    .addFormDataPart("action","doReportUser")
                    .addFormDataPart("userId",userId)
                    .addFormDataPart("token",token)
                    .addFormDataPart("reportReason",results)
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[0].getName(),requestBodies[0])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[1].getName(),requestBodies[1])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[2].getName(),requestBodies[2])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[3].getName(),requestBodies[3])
                    .addFormDataPart("upload_report_user_pics[]",imageFiles[4].getName(),requestBodies[4])
                    .build();
        }

        Request request1=new Request.Builder()
                .url(ConstUtils.apiUrl)
                .post(requestBody1)
                .build();//创建Request 对象
        Call call1= client.newCall(request1);//得到Call 对象
        // Callbacks run on an OkHttp thread, so results are passed to handler instead of touching
        // views here.
        call1.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=Message.obtain();
                message.what=0;
                message.obj="网络不给力，请刷新";
                ProgressModule.dismissProgress();
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A successful reply must be JSON whose "result" is "OK", with "data" as the text
                // shown, or "NK", with "errorMsg"; any other value posts no message.
                if(response.isSuccessful()){
                    try{
                        String responseData=response.body().string();//获取返回的数据
                        JSONObject jsonObject=new JSONObject(responseData);
                        if(jsonObject.getString("result").equals("OK")){
                            Message message=Message.obtain();
                            message.what=1;
                            message.obj=jsonObject.getString("data");
                            handler.sendMessage(message);
                        }else if(jsonObject.getString("result").equals("NK")){
                            Message message=Message.obtain();
                            message.what=0;
                            message.obj=jsonObject.getString("errorMsg");
                            handler.sendMessage(message);
                        }
                    }catch(JSONException e){
                        System.out.println("json exception");
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
