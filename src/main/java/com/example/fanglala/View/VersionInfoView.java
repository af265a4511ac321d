/*
 * A non-cancelable dialog that shows an update offer built from a JSON string, downloads the APK
 * when asked, and hands it to the system package installer. The constructor parses the JSON, and
 * onCreate then inflates the layout, looks up the views, fills in the name and description, and
 * wires up the buttons, in that order. A download shows a horizontal progress dialog that
 * DownloadUtils callbacks update. On success the file is opened with an install intent and the
 * caller's MyListener receives onFinish.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Listener.CustomClickListener;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.DownloadUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfoView extends Dialog {
    private Button downloadButton;
    private Button dismissButton;
    private TextView versionNameView;
    private TextView versionDescView;
    private JSONObject versionInfo;
    private Context context;
    private ProgressDialog progressDialog;
    private MyListener listener;
    /**
     * If the string is not valid JSON, the exception is printed and versionInfo stays null.
     */
    public VersionInfoView(Context context, String versionInfo, MyListener l) {
        super(context);
        this.context = context;
        this.listener = l;
        try {
            this.versionInfo = new JSONObject(versionInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because findViewById only finds views after the
        // content is inflated.
        setContentView(R.layout.version_info_layout);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        fillVersionInfo();
        bindListeners();
    }

    /**
     * The context passed to the constructor must be an Activity, because it is cast to one here.
     */
    private void initViews() {
        dismissButton = (Button) findViewById(R.id.dismiss_version_button);
        downloadButton = (Button) findViewById(R.id.download_button);
        versionNameView = (TextView) findViewById(R.id.id_version_name);
        versionDescView = (TextView) findViewById(R.id.id_version_desc);

        Window window = this.getWindow();
        ((Activity)context).getWindowManager();
        window.getAttributes();
        window.setGravity(Gravity.CENTER);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The keys versionName and versionDesc are read. If either is missing, the JSONException is
     * printed and the remaining text is left unset.
     */
    private void fillVersionInfo(){
        try {
            versionNameView.setText(versionInfo.get("versionName").toString());
            versionDescView.setText(versionInfo.get("versionDesc").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindListeners(){
        // Only single clicks start a download. onFastClick is empty, so rapid repeat taps do
        // nothing.
        downloadButton.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick() {
                try {
                    downloadApk(versionInfo.getString("downloadUrl").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFastClick() {

            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            VersionInfoView.this.dismiss();
            }
        });
    }

    /**
     * The bar runs from 0 to 100, so each value from onDownloading is shown as a percentage; for
     * example, 42 fills 42 of 100.
     */
    private void downloadApk(String downloadUrl) {
        //显示dialog 调用download下载
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载");
        progressDialog.setMessage("请稍后...");
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
        progressDialog.setCancelable(false);

        // The file is written as kuoke.apk at the root of external storage.
        DownloadUtils.getInstance().download(downloadUrl, Environment.getExternalStorageDirectory().getAbsolutePath(), "kuoke.apk", new DownloadUtils.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // 下载完成，取消下载对话框显示，安装
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Installation happens only while the progress dialog is still showing.
                    installApk(file);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onDownloading(int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // On failure the progress dialog is closed and a toast asks the user to retry. The
                // update dialog stays open, so the download button can be tapped again.
                progressDialog.dismiss();
                Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
            }

        });
    }


    /**
     *这个是安装apk的通用方法
     *
     */
    protected void installApk(File file)  {
        // A null or missing file returns early, so listener.onFinish is not called.
        if(file == null){
            return;
        }
        if (!file.exists()) {
            return;
        }
        Intent installIntent = new android.content.Intent();
        //设置动作
        installIntent.setAction(Intent.ACTION_VIEW);
        //设置数据和类型
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= 24)
        {
            //加上 采用FileProvider的方式
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName()+".apkProvider", file);
        }
        else
        {
            uri = Uri.fromFile(file);
        }


        installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
        context.startActivity(installIntent);
        // onFinish runs as soon as the installer activity is started, not after installation
        // completes.
        listener.onFinish();

    }

    /**
     * Call this only after onCreate, because dismissButton is assigned in initViews.
     */
    public void showDismissButton(){
        dismissButton.setVisibility(View.VISIBLE);
    }
}
