/*
 * Collects an agent's verification details (real name, ID number, certificate type, starting year,
 * an optional WeChat number, an optional registration number and up to four photos) and posts them
 * as one multipart request to ConstUtils.apiUrl. onCreate caches the views, fetches the
 * certificate type list from the same endpoint and then wires the click listeners. Network
 * callbacks never touch views themselves: they post Message objects to messageHandler, which fills
 * the type lists, shows toasts or closes the screen on the main thread. Each photo slot opens the
 * image picker with its own request code from 1 to 4. onActivityResult copies the picked image
 * into the app's files directory, compressing larger ones with Luban first, and stores it in the
 * slot's File field. The submit button runs validateInput over those fields, then builds one of
 * four multipart layouts depending on whether the type is "无" and whether the registration box is
 * ticked.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Adapter.EntityAdapter.AgentCertificatePickerAdapter;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class AgentAuActivity extends AppCompatActivity {
    private ImageView agentCheckImage;
    private ImageView realNameCheckImage;
    private ImageView businessCertImage;
    private ImageView registerIdImage;
    private EditText realNameInput;
    private EditText idNumInput;
    private EditText wechatInput;
    private EditText startYearInput;
    private EditText registerIdInput;
    private CheckBox wechatCheckBox;
    private CheckBox registerIdCheckBox;
    private RelativeLayout backLayout;
    private RelativeLayout agentCheckPhotoLayout;
    private RelativeLayout realNamePhotoLayout;
    private RelativeLayout businessCertLayout;
    private RelativeLayout registerIdPhotoLayout;
    private RelativeLayout registerIdPhotoArea;
    private RelativeLayout certificateTypeLayout;
    private LinearLayout certificateDetailLayout;
    private LinearLayout registerIdArea;
    private Button submitButton;
    private TextView certificateTypeText;
    /**
     * The four File fields carry the state between onActivityResult, which writes them, and
     * validateInput plus the submit listener, which read them. A non-null value points at a copy
     * inside getFilesDir(), not at the picker's source path. Null means the slot has no usable
     * photo: nothing was picked, the copy failed, or the registration checkbox was unticked.
     * validateInput turns a required null slot into a toast instead of a request.
     */
    private File agentCheckFile;
    private File realNameCheckPhotoFile;
    private File businessCertFile;
    private File registerIdPhotoFile;
    private boolean ready = true;

    /**
     * Parallel lists that messageHandler case 1 fills in the same loop, so the name at index i
     * belongs to the id at index i. Both stay null until the type list arrives. A later arrival
     * replaces them with fresh lists rather than appending.
     */
    private ArrayList<String> certificateTypeNames;
    private ArrayList<String> certificateTypeIds;

    /**
     * Row position chosen in the certificate dialog. Because the lists are parallel, it indexes
     * certificateTypeIds directly to get the agentCertificateTypeId sent on submit. It starts at
     * 0, but validateInput refuses to submit while certificateTypeText is empty, so a type has
     * been chosen in the dialog before this index is used.
     */
    private int selectedCertificateIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window pans instead of resizing when the keyboard opens, so a focused input lower in
        // the form is scrolled into view without the layout being re-measured.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_agent_certify);
        // On API 21 and above the content is laid out behind a status bar made transparent.
        // setStatusBarColor does not exist on earlier versions, which keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The action bar is hidden; going back is handled by backLayout's click listener, which
        // finishes the activity.
        getSupportActionBar().hide();

        initViews();
        loadCertificateTypes();
        bindListeners();
    }

    /**
     * Looks up each widget from activity_agent_certify once and keeps it in a field, so listeners,
     * validation and result handling all share the same references.
     */
    private void initViews(){
        backLayout = findViewById(R.id.backLayout);
        agentCheckPhotoLayout = findViewById(R.id.agent_au_check_photo_layout);
        realNamePhotoLayout = findViewById(R.id.real_name_check_photo_layout);
        agentCheckImage = findViewById(R.id.agent_check_image);
        realNameCheckImage = findViewById(R.id.real_name_check_image);
        certificateTypeText = findViewById(R.id.certificate_type_text);
        certificateTypeLayout = findViewById(R.id.certificate_type_layout);
        realNameInput = findViewById(R.id.real_name_input);
        idNumInput = findViewById(R.id.id_num_input);
        startYearInput = findViewById(R.id.start_year_input);
        submitButton = findViewById(R.id.submit_button);
        businessCertLayout = findViewById(R.id.business_cert_layout);
        businessCertImage = findViewById(R.id.business_cert_image);
        certificateDetailLayout = findViewById(R.id.certificate_detail_layout);
        wechatCheckBox = findViewById(R.id.wechat_check_box);
        wechatInput = findViewById(R.id.wechat_input);
        registerIdPhotoLayout = findViewById(R.id.register_id_photo_layout);
        registerIdImage = findViewById(R.id.register_id_image);
        registerIdInput = findViewById(R.id.register_id_input);
        registerIdCheckBox = findViewById(R.id.register_id_check_box);
        registerIdPhotoArea = findViewById(R.id.register_id_photo_area);
        registerIdArea = findViewById(R.id.register_id_area);
    }

    /**
     * Requests the certificate types with action doGetAgentCertificateType. The work sits in a
     * Runnable posted with zero delay, so it starts on a later pass of the main loop after
     * onCreate has returned. The call is enqueued, so OkHttp runs it off the main thread and
     * results come back only through messageHandler.
     */
    private void loadCertificateTypes(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each request builds its own client with a 3-second connect timeout; read and
                // write timeouts stay at the library defaults.
                final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3L, TimeUnit.SECONDS)
                        .build();

                FormBody formBody = new FormBody.Builder()
                        .add("action","doGetAgentCertificateType")
                        .build();

                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = okHttpClient.newCall(request);
                // OkHttp invokes these callbacks on a worker thread, which is why they only build
                // Message objects and leave every view update to messageHandler.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any I/O failure, a connect timeout included, becomes a what=0 message
                        // carrying a fixed network-error text, which the handler shows as a toast.
                        // Before that, any progress dialog shown through ProgressModule is
                        // dismissed.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only successful HTTP statuses are parsed. Any other status, or a JSON
                        // body whose result is neither OK nor NK, sends no message, so no toast
                        // appears and the type lists stay as they were.
                        if (response.isSuccessful()){
                            try {
                                // body().string() consumes the whole response body, so it is read
                                // exactly once here and parsed from that single string.
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                System.out.println(jsonObject);
                                // OK sends what=1 carrying the whole JSONObject, from which the
                                // handler later reads the data array. NK sends what=0 carrying the
                                // server's errorMsg text for a toast.
                                if (jsonObject.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jsonObject;
                                    messageHandler.sendMessage(message);
                                }else if (jsonObject.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
                                    messageHandler.sendMessage(message);
                                }
                            } catch (final JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        },0);
    }

    /**
     * Attaches every click handler. The photo slots call openImagePicker with request codes 1
     * (certificate), 2 (ID card), 3 (business licence) and 4 (registration card). onActivityResult
     * uses the same codes to decide which File field and ImageView receive the result.
     */
    private void bindListeners(){
        wechatCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking hides the WeChat input and clears its text. Submit always adds a
                // wechatNum part, which is then an empty string. validateInput requires a value
                // only while the box is ticked.
                if (wechatCheckBox.isChecked()){
                    wechatInput.setVisibility(View.VISIBLE);
                }else {
                    wechatInput.setVisibility(View.GONE);
                    wechatInput.setText("");
                }
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgentAuActivity.this.finish();
            }
        });

        agentCheckPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The certificate photo can be picked only once a type other than "无" is shown;
                // with empty text or "无" the click does nothing. This matches validateInput, which
                // asks for the certificate photo only for such types.
                if (!certificateTypeText.getText().toString().equals("") && !certificateTypeText.getText().toString().equals("无")){
                    // ISNav keeps one global ImageLoader. Each photo click installs a Glide loader
                    // again that draws the picker's thumbnails with a loading placeholder, an
                    // error image and no disk cache.
                    ISNav.getInstance().init(new ImageLoader() {
                        @Override
                        public void displayImage(Context context, String path, ImageView imageView) {
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_loading)
                                    .error(R.mipmap.img_load_error)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(context)
                                    .load(path)
                                    .apply(requestOptions)
                                    .into(imageView);

                            System.out.println(path);
                        }
                    });


                    // Request code 1 routes the picked image into agentCheckFile and
                    // agentCheckImage.
                    openImagePicker(v,1);
                }

            }
        });

        realNamePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_load_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context)
                                .load(path)
                                .apply(requestOptions)
                                .into(imageView);

                        System.out.println(path);
                    }
                });

                // Request code 2 routes the picked image into realNameCheckPhotoFile and
                // realNameCheckImage. Unlike slot 1, this slot does not depend on the chosen
                // certificate type, because validateInput always requires it.
                openImagePicker(v,2);
            }
        });

        businessCertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_load_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context)
                                .load(path)
                                .apply(requestOptions)
                                .into(imageView);

                        System.out.println(path);
                    }
                });

                // Request code 3 routes the picked image into businessCertFile and
                // businessCertImage. This is the first thing validateInput checks.
                openImagePicker(v,3);
            }
        });

        registerIdPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions requestOptions = new RequestOptions()
                                .placeholder(R.mipmap.img_loading)
                                .error(R.mipmap.img_load_error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context)
                                .load(path)
                                .apply(requestOptions)
                                .into(imageView);

                        System.out.println(path);
                    }
                });

                // Request code 4 routes the picked image into registerIdPhotoFile and
                // registerIdImage. The slot's layout sits inside registerIdPhotoArea, which is
                // visible only while the registration checkbox is ticked.
                openImagePicker(v,4);
            }
        });

        certificateTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new BottomDialog each time the type row is tapped. Its list is backed
                // by certificateTypeNames through AgentCertificatePickerAdapter, so its rows are
                // the names that messageHandler case 1 produced.
                final Dialog dialog = new Dialog(AgentAuActivity.this,R.style.BottomDialog);
                View contentView = LayoutInflater.from(AgentAuActivity.this).inflate(R.layout.dialog_agent_certificate_picker,null);
                ListView listView = contentView.findViewById(R.id.certificate_INFO_list);
                AgentCertificatePickerAdapter adapter = new AgentCertificatePickerAdapter(AgentAuActivity.this,certificateTypeNames);
                // pickFinish closes the dialog without changing the current choice or the stored
                // index.
                contentView.findViewById(R.id.pickFinish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Copies the chosen name into certificateTypeText, the value that
                        // validateInput and the submit branches compare with "无". The detail
                        // layout is shown for any other name and hidden for "无". The position is
                        // stored so the submit listener can fetch the id at the same index.
                        certificateTypeText.setText(certificateTypeNames.get(position));
                        if (!certificateTypeText.getText().toString().equals("无")){
                            certificateDetailLayout.setVisibility(View.VISIBLE);
                        }else {
                            certificateDetailLayout.setVisibility(View.GONE);
                        }
                        selectedCertificateIndex = position;
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(contentView);
                dialog.show();

                // After show(), the dialog's window attributes are copied, widened to the full
                // screen width, sized to the content's height and anchored to the bottom edge, and
                // the window background is made transparent.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(layoutParams);
            }
        });

        registerIdCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking shows the registration-number input and its photo area. Unticking hides
                // both and also clears registerIdPhotoFile, the typed number and the preview,
                // which goes back to img_sample. A later submit then takes a branch that sends
                // registerId as "" and adds no registerIdPhoto part.
                if (registerIdCheckBox.isChecked()){
                    registerIdPhotoArea.setVisibility(View.VISIBLE);
                    registerIdArea.setVisibility(View.VISIBLE);
                }else {
                    registerIdPhotoArea.setVisibility(View.GONE);
                    registerIdArea.setVisibility(View.GONE);
                    registerIdPhotoFile = null;
                    RequestOptions requestOptions = new RequestOptions()
                            .placeholder(R.mipmap.img_loading)
                            .error(R.mipmap.img_load_error)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    Glide.with(AgentAuActivity.this)
                            .load(R.mipmap.img_sample)
                            .apply(requestOptions)
                            .into(registerIdImage);
                    registerIdInput.setText("");
                }
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validateInput returns true. When it returns false it has
                // already shown a toast for the first rule that failed.
                if (validateInput()){
                    MediaType mediaType = MediaType.parse("image/*");
                    final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3L, TimeUnit.SECONDS)
                            .build();

                    RequestBody agentCheckPhoto;
                    // With type "无" no certificate photo is required, and agentCheckFile may be
                    // null, so agentCheckPhoto stays null. The "无" branches below never add it to
                    // the body.
                    if (!certificateTypeText.getText().toString().equals("无")){
                        agentCheckPhoto = RequestBody.create(mediaType,agentCheckFile);
                    }else {
                        agentCheckPhoto = null;
                    }

                    // validateInput requires these two photos for every certificate type, so both
                    // files are non-null by the time this line runs.
                    final RequestBody realNameCheckPhoto = RequestBody.create(mediaType,realNameCheckPhotoFile);

                    final RequestBody agentCheckPhotoOfBusinessCert = RequestBody.create(mediaType,businessCertFile);

                    RequestBody registerIdPhoto;

                    // registerIdPhotoFile is set only by a successful pick in slot 4 and is reset
                    // when the box is unticked. So in the ticked branches below it is non-null,
                    // which validateInput also checks.
                    if (registerIdPhotoFile != null){
                        registerIdPhoto = RequestBody.create(mediaType,registerIdPhotoFile);
                    }else {
                        registerIdPhoto = null;
                    }

                    // The login token stored under "token" in SharedPreferences, or "" when none
                    // is stored. messageHandler writes "" back when the server reports the token
                    // as invalid.
                    String token = SharedPreferencesUtils.getParam(AgentAuActivity.this,"token","").toString();

                    MultipartBody requestBody;
                    // Two choices give four body layouts. The agentCheckPhoto part is included
                    // only when the type is not "无". The registerIdPhoto part and the typed
                    // registerId are included only while the registration box is ticked; otherwise
                    // registerId is sent as "". All four layouts send action doAgentCheck, the
                    // name, the ID number, the token, the type id at selectedCertificateIndex, the
                    // start year, wechatNum, the ID photo and the business licence photo.
                    if (!certificateTypeText.getText().toString().equals("无")){
                        if (registerIdCheckBox.isChecked()){
                            requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName",realNameInput.getText().toString())
                                    .addFormDataPart("IdNum",idNumInput.getText().toString())
                                    .addFormDataPart("token",token)
                                    .addFormDataPart("agentCertificateTypeId",certificateTypeIds.get(selectedCertificateIndex))
                                    .addFormDataPart("agentStartYear",startYearInput.getText().toString())
                                    .addFormDataPart("wechatNum",wechatInput.getText().toString())
                                    .addFormDataPart("registerId",registerIdInput.getText().toString())
                                    .addFormDataPart("agentCheckPhoto",agentCheckFile.getName(),agentCheckPhoto)
                                    .addFormDataPart("realNameCheckPhoto",realNameCheckPhotoFile.getName(),realNameCheckPhoto)
                                    .addFormDataPart("registerIdPhoto",registerIdPhotoFile.getName(),registerIdPhoto)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert",businessCertFile.getName(),agentCheckPhotoOfBusinessCert)
                                    .build();
                        }else {
                            requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName",realNameInput.getText().toString())
                                    .addFormDataPart("IdNum",idNumInput.getText().toString())
                                    .addFormDataPart("token",token)
                                    .addFormDataPart("agentCertificateTypeId",certificateTypeIds.get(selectedCertificateIndex))
                                    .addFormDataPart("agentStartYear",startYearInput.getText().toString())
                                    .addFormDataPart("wechatNum",wechatInput.getText().toString())
                                    .addFormDataPart("registerId","")
                                    .addFormDataPart("agentCheckPhoto",agentCheckFile.getName(),agentCheckPhoto)
                                    .addFormDataPart("realNameCheckPhoto",realNameCheckPhotoFile.getName(),realNameCheckPhoto)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert",businessCertFile.getName(),agentCheckPhotoOfBusinessCert)
                                    .build();
                        }
                    }else {
                        if (registerIdCheckBox.isChecked()){
                            requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName",realNameInput.getText().toString())
                                    .addFormDataPart("IdNum",idNumInput.getText().toString())
                                    .addFormDataPart("token",token)
                                    .addFormDataPart("agentCertificateTypeId",certificateTypeIds.get(selectedCertificateIndex))
                                    .addFormDataPart("agentStartYear",startYearInput.getText().toString())
                                    .addFormDataPart("wechatNum",wechatInput.getText().toString())
                                    .addFormDataPart("registerId",registerIdInput.getText().toString())
                                    .addFormDataPart("realNameCheckPhoto",realNameCheckPhotoFile.getName(),realNameCheckPhoto)
                                    .addFormDataPart("registerIdPhoto",registerIdPhotoFile.getName(),registerIdPhoto)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert",businessCertFile.getName(),agentCheckPhotoOfBusinessCert)
                                    .build();
                        }else {
                            requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName",realNameInput.getText().toString())
                                    .addFormDataPart("IdNum",idNumInput.getText().toString())
                                    .addFormDataPart("token",token)
                                    .addFormDataPart("agentCertificateTypeId",certificateTypeIds.get(selectedCertificateIndex))
                                    .addFormDataPart("agentStartYear",startYearInput.getText().toString())
                                    .addFormDataPart("wechatNum",wechatInput.getText().toString())
                                    .addFormDataPart("registerId","")
                                    .addFormDataPart("realNameCheckPhoto",realNameCheckPhotoFile.getName(),realNameCheckPhoto)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert",businessCertFile.getName(),agentCheckPhotoOfBusinessCert)
                                    .build();
                        }
                    }

                    // Same endpoint as the type fetch; the action form field selects the server
                    // operation.
                    Request request = new Request.Builder()
                            .url(ConstUtils.apiUrl)
                            .post(requestBody)
                            .build();

                    Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = "网络不给力，请刷新";
                            ProgressModule.dismissProgress();
                            messageHandler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // OK sends what=2 with the server's data text, which the handler shows
                            // before closing the screen. NK sends what=0 with errorMsg. Any other
                            // status or result sends nothing.
                            if (response.isSuccessful()){
                                try {
                                    String responseData = response.body().string();
                                    JSONObject jsonObject = new JSONObject(responseData);
                                    if (jsonObject.getString("result").equals("OK")){
                                        Message message = Message.obtain();
                                        message.what = 2;
                                        // getString throws JSONException when data is missing; the
                                        // catch below then only prints the trace and the screen
                                        // stays open.
                                        message.obj = jsonObject.getString("data");
                                        messageHandler.sendMessage(message);
                                    }else if (jsonObject.getString("result").equals("NK")){
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = jsonObject.getString("errorMsg");
                                        messageHandler.sendMessage(message);
                                    }
                                } catch (final JSONException e) {
                                    System.out.println("json exception");
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread. That lets handleMessage update views and show toasts even though
     * sendMessage is called from OkHttp worker threads. what=0 carries error text, what=1 the
     * certificate-type JSON and what=2 the success text of a submit.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int i;
            switch (msg.what){
                case 0:
                    Toast.makeText(AgentAuActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the error text equals the server's invalid-or-expired-token message
                    // exactly, the stored token is also overwritten with "". Later requests from
                    // this screen then send an empty token.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(AgentAuActivity.this,"token","");
                    }
                    break;
                case 1:
                    try {
                        // Fresh lists are created before parsing. If an element fails partway
                        // through, the lists keep only the entries added before it. For example,
                        // if the third element lacks agentCertificateTypeName, two names and two
                        // ids are kept and the exception is printed.
                        certificateTypeNames = new ArrayList<>();
                        certificateTypeIds = new ArrayList<>();
                        // msg.obj is the JSONObject built in the fetch callback, and its text is
                        // parsed again here. Each array element is likewise re-parsed from its
                        // text. Names and ids are read through toString, so a numeric id 3 becomes
                        // the string "3" that is later sent as agentCertificateTypeId.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (i = 0;i < jsonArray.length();i++){
                            JSONObject jsonObject1 = new JSONObject(jsonArray.get(i).toString());
                            String certificateName = jsonObject1.get("agentCertificateTypeName").toString();
                            certificateTypeNames.add(certificateName);

                            String id = jsonObject1.get("id").toString();
                            certificateTypeIds.add(id);
                        }
                        System.out.println(certificateTypeNames);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // A successful submit shows the server's data text and closes the screen, so a
                    // second submission from the same instance is not possible.
                    Toast.makeText(AgentAuActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    AgentAuActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Checks the rules in a fixed order, toasts only the first one that fails and returns true
     * only when all pass. The ID number must be exactly 18 characters made of digits, x or X. If
     * it is not, every later rule is skipped and only the ID-format toast appears, even when the
     * certificate type or photos are also missing.
     */
    private boolean validateInput(){
        boolean state = false;
        Calendar calendar = Calendar.getInstance();

        // The business licence photo is required for every certificate type and is checked before
        // any text field.
        if (businessCertFile == null){
            Toast.makeText(AgentAuActivity.this, "请上传您的营业执照", Toast.LENGTH_SHORT).show();
        }else if (realNameInput.getText().toString().equals("")){
            Toast.makeText(AgentAuActivity.this, "请输入您的真实姓名", Toast.LENGTH_SHORT).show();
        }else if(!matchesPattern(realNameInput.getText().toString(),"^[A-Za-z0-9\u4e00-\u9fa5]+$")){
            Toast.makeText(AgentAuActivity.this, "真实姓名输入不符合要求，请重新输入", Toast.LENGTH_SHORT).show();
        }else if (idNumInput.getText().toString().equals("")){
            Toast.makeText(AgentAuActivity.this, "请输入您的身份证", Toast.LENGTH_SHORT).show();
        }else if (idNumInput.getText().toString().length() == 18 && matchesPattern(idNumInput.getText().toString(),"^[xX0-9]+$")){
            //身份证号第7至10位为出生年份，从业年份不得早于出生年份加16
            int minYear = Integer.parseInt(idNumInput.getText().toString().substring(6,10)) + 16;
            // The rules below run only for a well-formed ID number. For example, birth-year
            // characters reading 1985 give a minYear of 2001. An empty certificate type text means
            // no row has been picked yet in the dialog.
            if (certificateTypeText.getText().toString().equals("")){
                Toast.makeText(AgentAuActivity.this, "请选择您的中介证类型", Toast.LENGTH_SHORT).show();
            }else if (!certificateTypeText.getText().toString().equals("无") && agentCheckFile == null){
                Toast.makeText(AgentAuActivity.this, "请上传您的中介证照片", Toast.LENGTH_SHORT).show();
            }else if (realNameCheckPhotoFile == null){
                Toast.makeText(AgentAuActivity.this, "请上传您的身份证照片", Toast.LENGTH_SHORT).show();
            }else if (startYearInput.getText().toString().equals("")){
                Toast.makeText(AgentAuActivity.this, "请输入您开始从业的年份", Toast.LENGTH_SHORT).show();
            }else if (Integer.parseInt(startYearInput.getText().toString()) < minYear || Integer.parseInt(startYearInput.getText().toString()) > calendar.get(Calendar.YEAR) || startYearInput.getText().toString().length() < 4){
                Toast.makeText(AgentAuActivity.this, "请您输入正确的从业时间", Toast.LENGTH_SHORT).show();
            }else if (wechatCheckBox.isChecked() && wechatInput.getText().toString().equals("")){
                Toast.makeText(AgentAuActivity.this, "请输入您的微信号码", Toast.LENGTH_SHORT).show();
            }else if (registerIdCheckBox.isChecked() && registerIdInput.getText().toString().length() < 10){
                Toast.makeText(AgentAuActivity.this, "从业登记号输入不符合要求，请重新输入", Toast.LENGTH_SHORT).show();
            }else if (registerIdCheckBox.isChecked() && registerIdPhotoFile == null){
                Toast.makeText(AgentAuActivity.this, "请上传您的实名登记卡", Toast.LENGTH_SHORT).show();
            }else {
                state = true;
            }
        }else {
            Toast.makeText(AgentAuActivity.this, "身份证号输入不符合要求，请重新输入", Toast.LENGTH_SHORT).show();
        }

        // The result is false whenever a toast was shown above and true only from the final else
        // branch.
        return state;
    }

    /**
     * Opens the picker in single-select mode with a camera entry and no cropping. rememberSelected
     * is false, so earlier picks are not pre-ticked. The requestCode is passed through unchanged
     * so the result reaches onActivityResult with the slot's own code.
     */
    private void openImagePicker(View view,int requestCode){
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(false)
                .btnText("确定")
                .btnTextColor(Color.WHITE)
                .statusBarColor(Color.parseColor("#6d41f5"))
                .backResId(R.drawable.abc_ic_ab_back_material)
                .title("Images")
                .titleColor(Color.WHITE)
                .titleBgColor(Color.parseColor("#6d41f5"))
                .allImagesText("所有图片")
                .needCrop(false)
                .needCamera(true)
                .rememberSelected(false)
                .build();
        // The picker runs as a separate activity and its choice arrives later in onActivityResult,
        // not as a return value here.
        ISNav.getInstance().toListActivity(this,config,requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker closed without a choice normally returns no intent; with no data there is no
        // path to read and no slot changes.
        if (data != null){
            List<String> results = data.getStringArrayListExtra("result");
            // The picker runs in single-select mode, so only index 0 of the result list is used.
            final File file = new File(results.get(0).toString());
            // Copies go into the app's private files directory and keep the source file's name.
            final String path = getFilesDir().toString();
            if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null){
                try {
                    // The 200 threshold is compared with whatever ConstUtils.getFileSize returns.
                    // Values of 200 and above take the Luban compression path below.
                    if (ConstUtils.getFileSize(file) < 200){
                        boolean status = ConstUtils.copyFile(file,path + "/" + file.getName());
                        // The field is pointed at the destination path before the copy status is
                        // checked. The failure branch therefore loads the same path into the
                        // preview and then clears the field.
                        agentCheckFile = new File(path + "/" + file.getName());
                        if (status){
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(agentCheckFile)
                                    .apply(requestOptions)
                                    .into(agentCheckImage);
                        }else {
                            // After a failed copy, the preview still tries the destination path
                            // and falls back to img_sample through the error option.
                            // agentCheckFile is then set to null so that validateInput rejects the
                            // slot until a new pick succeeds.
                            Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(agentCheckFile)
                                    .apply(requestOptions)
                                    .into(agentCheckImage);
                            agentCheckFile = null;
                        }
                    }else {
                        // Luban compresses the picked file and reports back through this listener.
                        // onStart shows a progress dialog, and onSuccess and onError both dismiss
                        // it. The slot's field changes only in onSuccess, so after an error any
                        // earlier successful pick for this slot stays in place.
                        Luban.with(this).load(file).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                //压缩开始前调用，可以在方法内启动 loading UI
                                ProgressModule.showProgress(AgentAuActivity.this,"图片压缩中",true);
                            }

                            @Override
                            public void onSuccess(int index, File file1) {
                                //压缩成功后调用，返回压缩后的图片文件
                                ProgressModule.dismissProgress();
                                // The compressed output is copied, not the original file, so the
                                // submitted part is the smaller file.
                                boolean status = ConstUtils.copyFile(file1,path + "/" + file1.getName());
                                agentCheckFile = new File(path + "/" + file1.getName());
                                if (status){
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(agentCheckFile)
                                            .apply(requestOptions)
                                            .into(agentCheckImage);
                                }else {
                                    Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(agentCheckFile)
                                            .apply(requestOptions)
                                            .into(agentCheckImage);
                                    agentCheckFile = null;
                                }
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                //当压缩过程出现问题时调用
                                ProgressModule.dismissProgress();
                                // A compression error shows the same toast as a failed copy, but
                                // agentCheckFile is left untouched.
                                Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            }
                        }).launch();
                    }
                }catch (Exception e){
                    // An exception while sizing, copying or starting compression is only printed;
                    // no toast appears and the slot keeps whatever state it reached.
                    e.printStackTrace();
                }
            }else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null){
                // Request code 2 repeats the same size check, copy or compress path for the ID
                // card slot, writing realNameCheckPhotoFile and realNameCheckImage.
                try {
                    if (ConstUtils.getFileSize(file) < 200){
                        boolean status = ConstUtils.copyFile(file,path + "/" + file.getName());
                        realNameCheckPhotoFile = new File(path + "/" + file.getName());
                        if (status){
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(realNameCheckPhotoFile)
                                    .apply(requestOptions)
                                    .into(realNameCheckImage);
                        }else {
                            Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(realNameCheckPhotoFile)
                                    .apply(requestOptions)
                                    .into(realNameCheckImage);
                            realNameCheckPhotoFile = null;
                        }
                    }else {
                        // Compressed path for the ID card; on error realNameCheckPhotoFile keeps
                        // its previous value.
                        Luban.with(this).load(file).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                //压缩开始前调用，可以在方法内启动 loading UI
                                ProgressModule.showProgress(AgentAuActivity.this,"图片压缩中",true);
                            }

                            @Override
                            public void onSuccess(int index, File file1) {
                                //压缩成功后调用，返回压缩后的图片文件
                                ProgressModule.dismissProgress();
                                boolean status = ConstUtils.copyFile(file1,path + "/" + file1.getName());
                                realNameCheckPhotoFile = new File(path + "/" + file1.getName());
                                if (status){
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(realNameCheckPhotoFile)
                                            .apply(requestOptions)
                                            .into(realNameCheckImage);
                                }else {
                                    Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(realNameCheckPhotoFile)
                                            .apply(requestOptions)
                                            .into(realNameCheckImage);
                                    realNameCheckPhotoFile = null;
                                }
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                //当压缩过程出现问题时调用
                                ProgressModule.dismissProgress();
                                Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            }
                        }).launch();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null){
                // Request code 3 repeats the same steps for the business licence slot, writing
                // businessCertFile and businessCertImage.
                try {
                    if (ConstUtils.getFileSize(file) < 200){
                        boolean status = ConstUtils.copyFile(file,path + "/" + file.getName());
                        businessCertFile = new File(path + "/" + file.getName());
                        if (status){
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(businessCertFile)
                                    .apply(requestOptions)
                                    .into(businessCertImage);
                        }else {
                            Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(businessCertFile)
                                    .apply(requestOptions)
                                    .into(businessCertImage);
                            businessCertFile = null;
                        }
                    }else {
                        // Compressed path for the business licence; on error businessCertFile
                        // keeps its previous value.
                        Luban.with(this).load(file).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                //压缩开始前调用，可以在方法内启动 loading UI
                                ProgressModule.showProgress(AgentAuActivity.this,"图片压缩中",true);
                            }

                            @Override
                            public void onSuccess(int index, File file1) {
                                //压缩成功后调用，返回压缩后的图片文件
                                ProgressModule.dismissProgress();
                                boolean status = ConstUtils.copyFile(file1,path + "/" + file1.getName());
                                businessCertFile = new File(path + "/" + file1.getName());
                                if (status){
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(businessCertFile)
                                            .apply(requestOptions)
                                            .into(businessCertImage);
                                }else {
                                    Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(businessCertFile)
                                            .apply(requestOptions)
                                            .into(businessCertImage);
                                    businessCertFile = null;
                                }
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                //当压缩过程出现问题时调用
                                ProgressModule.dismissProgress();
                                Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            }
                        }).launch();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null){
                // Request code 4 repeats the same steps for the registration card slot. It can
                // still set registerIdPhotoFile after the box is unticked only if a pick was
                // already in flight. The submit branches attach the file only while the box is
                // ticked.
                try {
                    if (ConstUtils.getFileSize(file) < 200){
                        boolean status = ConstUtils.copyFile(file,path + "/" + file.getName());
                        registerIdPhotoFile = new File(path + "/" + file.getName());
                        if (status){
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(registerIdPhotoFile)
                                    .apply(requestOptions)
                                    .into(registerIdImage);
                        }else {
                            Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            RequestOptions requestOptions = new RequestOptions()
                                    .placeholder(R.mipmap.img_sample)
                                    .error(R.mipmap.img_sample)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);
                            Glide.with(AgentAuActivity.this)
                                    .load(registerIdPhotoFile)
                                    .apply(requestOptions)
                                    .into(registerIdImage);
                            registerIdPhotoFile = null;
                        }
                    }else {
                        // Compressed path for the registration card; on error registerIdPhotoFile
                        // keeps its previous value.
                        Luban.with(this).load(file).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                //压缩开始前调用，可以在方法内启动 loading UI
                                ProgressModule.showProgress(AgentAuActivity.this,"图片压缩中",true);
                            }

                            @Override
                            public void onSuccess(int index, File file1) {
                                //压缩成功后调用，返回压缩后的图片文件
                                ProgressModule.dismissProgress();
                                boolean status = ConstUtils.copyFile(file1,path + "/" + file1.getName());
                                registerIdPhotoFile = new File(path + "/" + file1.getName());
                                if (status){
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(registerIdPhotoFile)
                                            .apply(requestOptions)
                                            .into(registerIdImage);
                                }else {
                                    Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_sample)
                                            .error(R.mipmap.img_sample)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(AgentAuActivity.this)
                                            .load(registerIdPhotoFile)
                                            .apply(requestOptions)
                                            .into(registerIdImage);
                                    registerIdPhotoFile = null;
                                }
                            }

                            @Override
                            public void onError(int index, Throwable e) {
                                //当压缩过程出现问题时调用
                                ProgressModule.dismissProgress();
                                Toast.makeText(AgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                            }
                        }).launch();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compiles the regex on every call and uses matches(), so the whole string must match, not
     * just a substring. For example, "^[xX0-9]+$" matches "12345X" but not "12 345", and never
     * matches "" because + needs at least one character.
     */
    public boolean matchesPattern(String str, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
