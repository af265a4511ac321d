/*
 * Collects a real name, an 18-character ID number and one photo, checks them on the device, and
 * uploads them as a multipart POST to the shared API URL together with the saved token. Tapping
 * the photo sets up the image picker and opens it, and onActivityResult keeps the chosen path in
 * photoPath and shows a preview. Submit shows a progress dialog, validates the input, and posts
 * the upload to the main queue. The OkHttp callbacks run off the main thread and report back
 * through resultHandler, which hides the dialog and then either shows the error or shows the
 * server's text and closes the screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class UserIdentifyActivity extends AppCompatActivity {
    private RelativeLayout rootLayout;
    private EditText nameEdit;
    private EditText idNumberEdit;
    private ImageView photoView;
    private Button submitButton;
    /**
     * Starts empty and stays empty until a picker result arrives; validateInput rejects an empty
     * path, so an upload never starts without a chosen file.
     */
    private String photoPath = "";
    /**
     * True between showLoading and hideLoading; onStop reads it to dismiss a dialog that is still
     * showing when the screen leaves view.
     */
    private boolean loading;

    /**
     * Bound to the main thread that builds the activity, so network callbacks hand over their
     * outcome as a Message instead of touching views. what 0 carries error text and what 1 carries
     * the server's success text. Both arrive with the dialog still up, which is why hideLoading
     * comes first.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            switch (msg.what) {
                case 0:
                    Toast.makeText(UserIdentifyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Only this exact server text clears the stored token, so later reads find no
                    // login; any other error text leaves the token in place.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(UserIdentifyActivity.this, "token", "");
                    }
                    break;
                case 1:
                    Toast.makeText(UserIdentifyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Success ends this screen right after the toast.
                    finish();
                    break;
            }
        }
    };

    private void showLoading() {
        loading = true;
        ProgressModule.showProgress(this, "努力加载中！您稍候", false);
    }

    /**
     * Called from resultHandler and after a failed validation; it both dismisses the dialog and
     * clears loading.
     */
    private void hideLoading() {
        loading = false;
        ProgressModule.dismissProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only dismisses the dialog; loading stays true, and a message that arrives later still
        // goes through hideLoading in the handler.
        if (loading) {
            ProgressModule.dismissProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_identify);
        if (Build.VERSION.SDK_INT >= 21) { //透明状态栏
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar returns null when the theme supplies no action bar, so this line
        // depends on the activity's theme.
        getSupportActionBar().hide();
        // Views must be bound first, because loadPlaceholder and setListeners both use the fields
        // that bindViews fills.
        bindViews();
        loadPlaceholder();
        setListeners();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.rr);
        nameEdit = findViewById(R.id.edit_name);
        idNumberEdit = findViewById(R.id.edit_id_number);
        photoView = findViewById(R.id.view_photo_content);
        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * Shows a fixed drawable in the photo slot until a picture is picked; the same placeholder,
     * error and cache options are built again in the picker loader and in onActivityResult.
     */
    private void loadPlaceholder() {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.defaultimageloader)
                .error(R.drawable.error)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(this)
                .load(Integer.valueOf(R.drawable.placeholder))
                .apply(options)
                .into(photoView);
    }

    private void setListeners() {
        // Tapping the background layout closes the screen without submitting.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //上传图片
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader passed to init is how the picker draws each image it lists, here
                // through Glide with the same options; init runs on every tap, before Singleselect
                // opens the picker.
                ISNav.getInstance().init(new ImageLoader() {      //初始化图片选择器
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.defaultimageloader)
                                .error(R.drawable.error)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                        Glide.with(context).load(path).apply(options).into(imageView);
                    }
                });
                Singleselect(v);
            }
        });

        //点击提交
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog goes up before validation, and a failed check takes it down again in
                // the else branch below.
                showLoading();
                if (validateInput()) {
                    // A zero-delay post defers building the request to the main queue after this
                    // click returns, so the fields read inside are still read on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // A missing token is sent as an empty form field, and the server's
                            // reply decides the outcome.
                            String token = SharedPreferencesUtils.getParam(UserIdentifyActivity.this, "token", "").toString();

                            //生成文件
                            File file = new File(photoPath);
                            MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
                            // A new client is built for each submit, and only the connect timeout
                            // is shortened to 3 seconds; read and write timeouts keep OkHttp's
                            // defaults.
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, file);
                            // realName and IdNum are sent exactly as typed, and the photo part
                            // carries the file's own name.
                            MultipartBody requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("action", "doRealPersonCheck")
                                    .addFormDataPart("token", token)
                                    .addFormDataPart("realName", nameEdit.getText().toString())
                                    .addFormDataPart("IdNum", idNumberEdit.getText().toString())
                                    .addFormDataPart("uploadRealPersonCheckPhoto", file.getName(), fileBody)
                                    .build();

                            Request request = new Request.Builder()
                                    .url(ConstUtils.apiUrl)
                                    .post(requestBody)
                                    .build();
                            // enqueue returns at once and both callbacks run on an OkHttp worker
                            // thread, so every UI change is routed through resultHandler.
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    // The dialog is dismissed here and again by hideLoading when
                                    // the handler processes the message.
                                    ProgressModule.dismissProgress();
                                    resultHandler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // A result other than OK or NK sends no message, so the dialog
                                    // stays up until the screen stops.
                                    if (response.isSuccessful()) {
                                        try {
                                            // string() reads and closes the body, so this path
                                            // needs no separate close.
                                            String responseData = response.body().string();
                                            JSONObject jsonobj = new JSONObject(responseData);
                                            // A missing result, data or errorMsg key throws
                                            // JSONException and ends up in the catch below; OK
                                            // sends data as the success text and NK sends errorMsg
                                            // as the error text.
                                            if (jsonobj.getString("result").equals("OK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = jsonobj.getString("data");
                                                resultHandler.sendMessage(msg);
                                            } else if (jsonobj.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = jsonobj.getString("errorMsg");
                                                resultHandler.sendMessage(msg);
                                            }
                                        } catch (JSONException e) {
                                            // Unparseable JSON is reported to the user with the
                                            // generic network text.
                                            System.out.println("json exception");
                                            e.printStackTrace();
                                            Message msg = Message.obtain();
                                            msg.what = 0;
                                            msg.obj = "网络不给力，请刷新";
                                            resultHandler.sendMessage(msg);
                                        }
                                    } else {
                                        // A non-2xx reply is closed without its body being read
                                        // and reports the same generic text.
                                        response.close();
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        resultHandler.sendMessage(msg);
                                    }
                                }
                            });
                        }
                    }, 0);
                } else {
                    hideLoading();
                }
            }
        });
    }

    /**
     * 单选 不需要剪切
     */
    public void Singleselect(View view) {
        // Builds a config for a single pick with no cropping and a camera entry shown first; the
        // request code 1 passed below is the value onActivityResult checks.
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(false)
                // 按钮文字
                .btnText("确定")
                // 按钮文字颜色
                .btnTextColor(Color.WHITE)
                // 状态栏颜色
                .statusBarColor(Color.parseColor("#6d41f5"))
                // 返回图标ResId
                .backResId(R.drawable.back_icon)
                // 标题
                .title("请选择图片")
                // 标题文字颜色
                .titleColor(Color.WHITE)
                // TitleBar背景色
                .titleBgColor(Color.parseColor("#6d41f5"))
                // 所有图片文字
                .allImagesText("所有图片")
                // 是否需要裁剪
                .needCrop(false)
                // 第一个是否显示相机
                .needCamera(true)
                // 是否记住上次选中记录
                .rememberSelected(false)
                .build();

        // Starts the picker for a result; its reply comes back to onActivityResult with request
        // code 1.
        ISNav.getInstance().toListActivity(this, config, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three checks must hold; a cancelled pick or a different request code leaves
        // photoPath and the preview unchanged.
        if (data != null && requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> pathList = data.getStringArrayListExtra("result");
            // With multiSelect(false) the list holds the one chosen path, so only index 0 is read.
            photoPath = pathList.get(0);
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.defaultimageloader)
                    .error(R.drawable.error)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            Glide.with(this).load(photoPath).apply(options).into(photoView);
        }
    }

    /**
     * Runs the checks in order (name, then ID number, then photo) and shows a toast for the first
     * failure only. Example: a name of letters or CJK characters, eighteen digits ending in X, and
     * a picked photo return true; a 17-digit ID fails on length before its pattern is tried.
     */
    private boolean validateInput() {
        boolean bool = false;
        if (nameEdit.getText().toString().equals("") || !matchesPattern(nameEdit.getText().toString(), "^[A-Za-z0-9\u4e00-\u9fa5]+$")) {
            Toast.makeText(UserIdentifyActivity.this, "真实姓名输入不符合要求，请重新输入", Toast.LENGTH_SHORT).show();
        } else if (idNumberEdit.getText().length() != 18 || !matchesPattern(idNumberEdit.getText().toString(), "^[xX0-9]+$")) {
            // The length is checked first, then the characters: exactly 18 of digits, x or X pass,
            // and X may appear at any position, not only the last.
            Toast.makeText(UserIdentifyActivity.this, "身份证号输入不符合要求，请重新输入", Toast.LENGTH_SHORT).show();
        } else if (photoPath.equals("")) {
            Toast.makeText(UserIdentifyActivity.this, "请选择要提交的身份证正面照片", Toast.LENGTH_SHORT).show();
        } else
            bool = true;
        return bool;
    }

    /**
     * Compiles the pattern on each call; matches() succeeds only when the whole string fits, not
     * just part of it.
     */
    public boolean matchesPattern(String str, String reg) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
