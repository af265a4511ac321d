/*
 * Lets an agent review an earlier certification submission, change it and send it again. onCreate
 * starts two independent requests, one for the list of certificate types and one for the stored
 * check info. Both callbacks post to the shared handler, which fills the type lists, the form
 * fields and, through loadRemotePhoto, local copies of the earlier photos. Four photo slots,
 * numbered 1 to 4 for agent certificate, ID card, business licence and register card, link
 * pickImage tags, onActivityResult request codes and loadRemotePhoto types, and each slot ends as
 * a File in getFilesDir. Tapping next runs validateInput and then posts one of four multipart
 * forms; a successful reply shows the server's text and finishes the activity.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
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

/**
 * State lives in the view references and the File slot fields below. Network callbacks run off the
 * main thread and reach views through handler or through the per-call handler in loadRemotePhoto.
 * loadRemotePhoto's response callback is the exception: it assigns the File fields directly from
 * the OkHttp thread.
 */
public class UpdateAgentAuActivity extends AppCompatActivity {

    /**
     * back closes the screen and certificateTypeLayout opens the type dialog. The four photo rows
     * (agentCertificateLayout, idNumberPhotoLayout, businessCertificateLayout,
     * registerIdPhotoLayout) open the image picker for slots 1 to 4. registerIdLayout is shown or
     * hidden together with the register id checkbox.
     */
    private RelativeLayout back,certificateTypeLayout,agentCertificateLayout, idNumberPhotoLayout, businessCertificateLayout,registerIdPhotoLayout,registerIdLayout;
    /**
     * Previews for slots 1 to 4 in that order; agentPhotoImageView is the preview for slot 4, the
     * register card.
     */
    private ImageView agentCertificateImageView, idNumberPhotoImageView, businessCertificateImageView,agentPhotoImageView;
    /**
     * Local files uploaded for slots 1 to 4; null means the slot still needs a picture.
     * onActivityResult and loadRemotePhoto set them, and a failed copy or download clears them.
     * Unticking the register id box also clears registerIdFile.
     */
    private File agentCertificateFile, idNumberPhotoFile, businessCertificateFile,registerIdFile;
    /**
     * remarkText shows the remark from the check info reply; title gets one of two texts depending
     * on the launching intent's tag.
     */
    private TextView certificateTypeText,remarkText,title;
    /**
     * Form inputs sent with the upload; wechatNum is visible only while checkBox is ticked, and
     * registerId sits inside registerIdLayout.
     */
    private EditText realName, IDNumber, agentStartYear,wechatNum,registerId;
    private Button next;
    private boolean isFirst = true;
    /**
     * Zero-based index into certificateList and certificateTypeIdList. The type dialog sets it to
     * the tapped position, and the check info reply sets it to the server type id minus one, so id
     * "3" becomes index 2. Submit sends certificateTypeIdList.get(certificateType).
     */
    private int certificateType = 0;
    /**
     * checkBox toggles the WeChat number field. checkBox_registerId toggles the register id
     * section and decides whether the upload carries registerId and its card photo.
     */
    private CheckBox checkBox,checkBox_registerId;
    /**
     * Parallel lists filled by handler case 1: position i holds a type's display name and its
     * server id. They stay null until that reply has been handled, which validateInput checks
     * before any upload.
     */
    private ArrayList<String> certificateList;
    private ArrayList<String> certificateTypeIdList;
    /**
     * agentCertificateChossse_layout_tijiao is shown and hidden together with registerIdLayout.
     * agentCertificatePhotoSection1 holds the slot 1 photo row and is shown for any type whose
     * label is not 无.
     */
    private LinearLayout agentCertificateChossse_layout_tijiao, agentCertificatePhotoSection1;


    /**
     * Created on the main thread with the no-argument constructor, so it runs on the main looper,
     * and OkHttp callbacks post here to reach views. Code 0 shows an error text, 1 carries the
     * type list reply, 2 the submit result and 3 the check info data object.
     */
    private Handler handler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(UpdateAgentAuActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Only this exact server text clears the saved token; any other error text is
                    // just shown.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(UpdateAgentAuActivity.this,"token","");
                    }
                    break;
                case 1:
                    try {
                        // Both lists are rebuilt from scratch, so a repeated reply replaces rather
                        // than appends. They become non-null even if parsing then fails partway.
                        certificateList = new ArrayList<>();
                        certificateTypeIdList = new ArrayList<>();
                        // msg.obj is the JSONObject from the reply; it is turned back into text
                        // and parsed again here.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray jarr=(JSONArray) jsonObject.get("data");
                        // Name and id go in at the same index. With entries named A and B carrying
                        // ids 1 and 2, the lists become [A, B] and ["1", "2"]; tapping B sets
                        // certificateType to 1, and submit then sends "2".
                        for (int i = 0; i <jarr.length() ; i++) {
                            JSONObject jsonObject1 = new JSONObject(jarr.get(i).toString());
                            certificateList.add(jsonObject1.get("agentCertificateTypeName").toString());
                            certificateTypeIdList.add(jsonObject1.get("id").toString());

                        }
                        System.out.println(certificateList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Case 2 carries the data text of a successful submit; after the toast the
                    // activity finishes and the previous screen shows again.
                    Toast.makeText(UpdateAgentAuActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case 3:
                    try {
                        // msg.obj is the data object of doGetAgentCheckInfo. Each key read below
                        // must be present; a missing one makes get throw JSONException, and the
                        // fields after it stay unfilled.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        realName.setText(jsonObject.get("realName").toString());
                        IDNumber.setText(jsonObject.get("IDNumber").toString());
                        agentStartYear.setText(jsonObject.get("agentStartYear").toString());

                        // A non-empty earlier registerId restores the whole register section: box
                        // ticked, layouts shown, number filled and the card downloaded into slot
                        // 4. An empty one hides the section and leaves slot 4 null.
                        if(!"".equals(jsonObject.get("registerId").toString())){
                            checkBox_registerId.setChecked(true);
                            registerIdLayout.setVisibility(View.VISIBLE);
                            agentCertificateChossse_layout_tijiao.setVisibility(View.VISIBLE);
                            registerId.setText(jsonObject.get("registerId").toString());
                            loadRemotePhoto(jsonObject.get("registerIdPhoto").toString(),4);
                        }else{
                            checkBox_registerId.setChecked(false);
                            registerIdLayout.setVisibility(View.GONE);
                            agentCertificateChossse_layout_tijiao.setVisibility(View.GONE);
                        }
                        remarkText.setText(jsonObject.get("remark").toString());
                        // Converts the server's type id to the list index used on submit, so id
                        // "3" gives index 2. The label below is set from this reply, not from
                        // certificateList.
                        certificateType = Integer.parseInt(jsonObject.get("agentCertificateTypeId").toString())-1;
                        // For any type id other than "4", the slot 1 section is shown and its
                        // earlier photo is downloaded. For "4" both steps are skipped and slot 1
                        // stays null, which validateInput accepts only when the label is 无.
                        if (!jsonObject.get("agentCertificateTypeId").toString().equals("4")){
                            agentCertificatePhotoSection1.setVisibility(View.VISIBLE);
                            loadRemotePhoto(jsonObject.get("agentCertificatePhoto").toString(),1);
                        }
                        certificateTypeText.setText(jsonObject.get("agentCertificateTypeName").toString());
                        // The ID card and business licence photos are downloaded unconditionally
                        // into slots 2 and 3.
                        loadRemotePhoto(jsonObject.get("IDNumberPhoto").toString(),2);
                        loadRemotePhoto(jsonObject.get("businessCertificatePhoto").toString(),3);
                        // A stored WeChat number ticks the box and shows the field; without one,
                        // the field keeps its layout default state.
                        if(!jsonObject.get("agentWechatNum").toString().equals("")){
                            wechatNum.setText(jsonObject.get("agentWechatNum").toString());
                            checkBox.setChecked(true);
                            wechatNum.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Binds views, sets the title, starts both load requests and wires the click handlers. The
     * network work is asynchronous, so the form can appear empty until the replies arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resize mode shrinks the window when the keyboard opens, so lower fields can still be
        // scrolled into view.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_agent_au);
        // From Lollipop on, content is laid out under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        back                            = (RelativeLayout) findViewById(R.id.agent_au_back);
        agentCertificateLayout          = (RelativeLayout) findViewById(R.id.agent_certificate_layout);
        idNumberPhotoLayout             = (RelativeLayout) findViewById(R.id.id_number_photo_layout);
        agentCertificateImageView       = (ImageView) findViewById(R.id.agent_certificate_photo);
        idNumberPhotoImageView          = (ImageView) findViewById(R.id.id_number_photo);
        certificateTypeText             = (TextView) findViewById(R.id.certificate_type_text);
        certificateTypeLayout           = (RelativeLayout) findViewById(R.id.certificate_type_layout);
        realName                        = (EditText) findViewById(R.id.real_name);
        IDNumber                        = (EditText) findViewById(R.id.IDNumber);
        agentStartYear                  = (EditText) findViewById(R.id.agent_start_year);
        next                            =(Button) findViewById(R.id.next);
        businessCertificateLayout       = (RelativeLayout) findViewById(R.id.business_certificate_layout);
        businessCertificateImageView    = (ImageView) findViewById(R.id.business_certificate_photo);
        agentCertificateChossse_layout_tijiao        = (LinearLayout) findViewById(R.id.agent_certificate_chossse_layout_tijiao);
        remarkText                      = (TextView) findViewById(R.id.remark);
        title                           = (TextView) findViewById(R.id.title_name);
        checkBox                        = (CheckBox) findViewById(R.id.x_wecha);
        wechatNum                       = (EditText) findViewById(R.id.wechatNum);
        registerIdPhotoLayout           = (RelativeLayout) findViewById(R.id.register_id_photo_layout);
        agentPhotoImageView             = (ImageView) findViewById(R.id.agent_photo);
        registerId                      = (EditText) findViewById(R.id.register_id);
        checkBox_registerId             = (CheckBox) findViewById(R.id.x_register_id);
        registerIdLayout                = (RelativeLayout) findViewById(R.id.register_id_layout);
        agentCertificatePhotoSection1   = (LinearLayout) findViewById(R.id.agent_certificate_photo_section1);


        // The launching intent must carry a "tag" string extra; "2" selects the result title, and
        // any other value selects the rejection-reason title.
        if(getIntent().getStringExtra("tag").equals("2")){
            title.setText("认证结果");
        }else{
            title.setText("驳回理由");
        }

        // Posting with zero delay only defers building the request until the current main-thread
        // work ends; enqueue then runs the call on an OkHttp worker thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // A new client per request with a three-second connect timeout; a timeout ends in
                // onFailure.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                FormBody builder = new FormBody.Builder().add("action","doGetAgentCertificateType").build();
                Request request2 = new Request.Builder()
                        .post(builder)
                        .url(ConstUtils.apiUrl)
                        .build();
                okHttpClient.newCall(request2).enqueue(new Callback() {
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
                        // A reply with a non-2xx status posts nothing, so the type lists stay null
                        // and validateInput refuses the submit.
                        if(response.isSuccessful()){
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                System.out.println(jsonObject);
                                // result "OK" forwards the whole object to case 1, "NK" forwards
                                // errorMsg to case 0, and any other value is dropped silently.
                                if(jsonObject.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jsonObject;
                                    handler.sendMessage(message);
                                }else if(jsonObject.getString("result").equals("NK"))
                                {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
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
        // Independent of the type request; the two may complete in either order, since case 3 does
        // not read the type lists.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                // The saved token, or an empty string when none is stored, is sent to identify
                // whose check info to load.
                String token = SharedPreferencesUtils.getParam(UpdateAgentAuActivity.this, "token", "").toString();
                FormBody builder = new FormBody.Builder().add("action","doGetAgentCheckInfo").add("token",token).build();
                Request request2 = new Request.Builder()
                        .post(builder)
                        .url(ConstUtils.apiUrl)
                        .build();
                okHttpClient.newCall(request2).enqueue(new Callback() {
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
                        if(response.isSuccessful()){
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                System.out.println(jsonObject);
                                if(jsonObject.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    // Only the data object is forwarded; case 3 reads its fields.
                                    message.obj = jsonObject.get("data");
                                    handler.sendMessage(message);

                                }else if(jsonObject.getString("result").equals("NK"))
                                {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = jsonObject.getString("errorMsg");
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

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each photo row re-initialises the shared ISNav loader before opening the picker, so the
        // picker grid loads thumbnails with this Glide setup and no disk caching.
        agentCertificateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context).load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });
                // Tag 1 comes back as requestCode 1 in onActivityResult and fills the agent
                // certificate slot.
                pickImage(v,1);
            }
        });
        idNumberPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context).load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });
                // Tag 2 comes back as requestCode 2 and fills the ID card slot.
                pickImage(v,2);
            }
        });
        businessCertificateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context).load(path)
                                .apply(options)
                                .into(imageView);
                    }
                });
                // Tag 3 comes back as requestCode 3 and fills the business licence slot.
                pickImage(v,3);
            }
        });
        certificateTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A bottom-anchored dialog listing the certificate type names gathered by handler
                // case 1.
                Dialog mCameraDialog = new Dialog(UpdateAgentAuActivity.this, R.style.BottomDialog);

                View root = LayoutInflater.from(UpdateAgentAuActivity.this).inflate(R.layout.service_iten, null);
                ListView x = (ListView) root.findViewById(R.id.agent_au_list);
                // The adapter gets certificateList as it stands at tap time, which is null before
                // the type reply has been handled.
                AgentCertificatePickerAdapter  adapter = new AgentCertificatePickerAdapter(UpdateAgentAuActivity.this,certificateList);
                root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCameraDialog.dismiss();
                    }
                });

                x.setAdapter(adapter);

                x.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a type sets the label and shows the slot 1 section unless the
                        // name is 无. The position is stored as certificateType for the id lookup
                        // on submit. An earlier slot 1 file is kept when switching to 无; the 无
                        // branches of submit simply leave it out.
                        certificateTypeText.setText(certificateList.get(position));
                        if(!certificateTypeText.getText().toString().equals("无")){
                            agentCertificatePhotoSection1.setVisibility(View.VISIBLE);
                        }else{
                            agentCertificatePhotoSection1.setVisibility(View.GONE);
                        }
                        certificateType = position;
                        mCameraDialog.dismiss();
                    }
                });

                mCameraDialog.setContentView(root);
                mCameraDialog.show();
                // Window settings are applied after show. The current attributes are copied so
                // that only the width (full screen) and height (wrap) change, with a transparent
                // background and bottom gravity.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                Window window = mCameraDialog.getWindow();
                mCameraDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                params.copyFrom(window.getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(params);
            }
        });
        registerIdPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ISNav.getInstance().init(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, String path, ImageView imageView) {
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.error)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Glide.with(context).load(path)
                                .apply(options)
                                .into(imageView);
                        System.out.println(path);
                    }
                });
                // Tag 4 comes back as requestCode 4 and fills the register card slot, previewed in
                // agentPhotoImageView.
                pickImage(v,4);
            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unticking hides and empties the WeChat field, so the upload then sends an empty
                // wechatNum.
                if (checkBox.isChecked()) {
                    wechatNum.setVisibility(View.VISIBLE);
                } else {
                    wechatNum.setVisibility(View.GONE);
                    wechatNum.setText("");

                }
            }
        });
        checkBox_registerId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking resets slot 4 completely: layouts hidden, file dropped, preview back
                // to the mianbao drawable and number cleared. Submit then takes the branches that
                // send an empty registerId and no register photo.
                if (checkBox_registerId.isChecked()) {
                    registerIdLayout.setVisibility(View.VISIBLE);
                    agentCertificateChossse_layout_tijiao.setVisibility(View.VISIBLE);
                } else {
                    registerIdLayout.setVisibility(View.GONE);
                    agentCertificateChossse_layout_tijiao.setVisibility(View.GONE);
                    registerIdFile=null;
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.error)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);

                    Glide.with(UpdateAgentAuActivity.this)
                            .load(R.drawable.mianbao)
                            .apply(options)
                            .into(agentPhotoImageView);
                    registerId.setText("");
                }
            }
        }); next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validateInput passes. That check requires the ID and
                // business files, plus the certificate and register files when needed, to be
                // non-null before RequestBody.create reads them.
                if(validateInput()){
                    RequestBody photo1 =null;
                    RequestBody registerIdFile1=null;
                    MediaType MEDIA_TYPE = MediaType.parse("image/*");
                    OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                    // The certificate photo body exists only when the type is not 无; the same test
                    // below decides whether that part is added.
                    if(!certificateTypeText.getText().toString().equals("无")){
                        photo1 = RequestBody.create(MEDIA_TYPE, agentCertificateFile);
                    }
                    RequestBody idNumberPhoto = RequestBody.create(MEDIA_TYPE, idNumberPhotoFile);
                    RequestBody businessCertificatePhoto = RequestBody.create(MEDIA_TYPE, businessCertificateFile);

                    // registerIdFile1 stays null when slot 4 is empty. Only the ticked-box
                    // branches use it, and validateInput requires the file in that case.
                    if(registerIdFile!=null) {
                        registerIdFile1 = RequestBody.create(MEDIA_TYPE, registerIdFile);
                    }

                    String token = SharedPreferencesUtils.getParam(UpdateAgentAuActivity.this,"token","").toString();


                    RequestBody builder;
                    // Two flags choose among four forms. A label of 无 leaves out the certificate
                    // photo part. A ticked register box adds the number and card photo; otherwise
                    // registerId is sent as an empty string. Each form carries action
                    // doAgentCheck, name, ID number, token, type id, start year and WeChat number,
                    // and each file part is named after its local file.
                    if(!certificateTypeText.getText().toString().equals("无")){
                        if(checkBox_registerId.isChecked()) {

                            // Type not 无 and register box ticked: every text field plus all four
                            // photo parts.
                            builder = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)//表单类型
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName", realName.getText().toString())
                                    .addFormDataPart("IdNum", IDNumber.getText().toString())
                                    .addFormDataPart("token", token)
                                    .addFormDataPart("agentCertificateTypeId", certificateTypeIdList.get(certificateType))
                                    .addFormDataPart("agentStartYear", agentStartYear.getText().toString())
                                    .addFormDataPart("wechatNum", wechatNum.getText().toString())
                                    .addFormDataPart("registerId", registerId.getText().toString())
                                    .addFormDataPart("agentCheckPhoto", agentCertificateFile.getName(), photo1)
                                    .addFormDataPart("realNameCheckPhoto", idNumberPhotoFile.getName(), idNumberPhoto)
                                    .addFormDataPart("registerIdPhoto", registerIdFile.getName(), registerIdFile1)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert", businessCertificateFile.getName(), businessCertificatePhoto)
                                    .build();
                        }else{

                            // Type not 无 and box unticked: registerId is an empty string and there
                            // is no register photo part.
                            builder = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)//表单类型
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName", realName.getText().toString())
                                    .addFormDataPart("IdNum", IDNumber.getText().toString())
                                    .addFormDataPart("token", token)
                                    .addFormDataPart("agentCertificateTypeId", certificateTypeIdList.get(certificateType))
                                    .addFormDataPart("agentStartYear", agentStartYear.getText().toString())
                                    .addFormDataPart("registerId", "")
                                    .addFormDataPart("wechatNum", wechatNum.getText().toString())
                                    .addFormDataPart("agentCheckPhoto", agentCertificateFile.getName(), photo1)
                                    .addFormDataPart("realNameCheckPhoto", idNumberPhotoFile.getName(), idNumberPhoto)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert", businessCertificateFile.getName(), businessCertificatePhoto)
                                    .build();
                        }
                    }else{
                        // Type 无 and box ticked: no agentCheckPhoto part, but the register number
                        // and card are included.
                        if(checkBox_registerId.isChecked()) {

                            builder = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)//表单类型
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName", realName.getText().toString())
                                    .addFormDataPart("IdNum", IDNumber.getText().toString())
                                    .addFormDataPart("token", token)
                                    .addFormDataPart("agentCertificateTypeId", certificateTypeIdList.get(certificateType))
                                    .addFormDataPart("agentStartYear", agentStartYear.getText().toString())
                                    .addFormDataPart("wechatNum", wechatNum.getText().toString())
                                    .addFormDataPart("registerId", registerId.getText().toString())
                                    .addFormDataPart("realNameCheckPhoto", idNumberPhotoFile.getName(), idNumberPhoto)
                                    .addFormDataPart("registerIdPhoto", registerIdFile.getName(), registerIdFile1)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert", businessCertificateFile.getName(), businessCertificatePhoto)
                                    .build();
                        }else{

                            // Type 无 and box unticked: only the ID card and business licence
                            // photos are sent.
                            builder = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)//表单类型
                                    .addFormDataPart("action","doAgentCheck")
                                    .addFormDataPart("realName", realName.getText().toString())
                                    .addFormDataPart("IdNum", IDNumber.getText().toString())
                                    .addFormDataPart("token", token)
                                    .addFormDataPart("agentCertificateTypeId", certificateTypeIdList.get(certificateType))
                                    .addFormDataPart("agentStartYear", agentStartYear.getText().toString())
                                    .addFormDataPart("registerId", "")
                                    .addFormDataPart("wechatNum", wechatNum.getText().toString())
                                    .addFormDataPart("realNameCheckPhoto", idNumberPhotoFile.getName(), idNumberPhoto)
                                    .addFormDataPart("agentCheckPhotoOfBusinessCert", businessCertificateFile.getName(), businessCertificatePhoto)
                                    .build();
                        }
                    }

                    //构建请求
                    Request request = new Request.Builder()
                            .url(ConstUtils.apiUrl)//添加URL地址
                            .post(builder)
                            .build();

                    //发送请求获取响应
                    okHttpClient.newCall(request).enqueue(new Callback() {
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
                            // A non-2xx status posts nothing, leaving the screen open with no
                            // message.
                            if(response.isSuccessful()){
                                try {
                                    // 获得返回数据的字符串
                                    String str = response.body().string();
                                    JSONObject jsonObject = new JSONObject(str);
                                    // "OK" hands the data text to case 2, which shows it and
                                    // finishes. "NK" shows errorMsg, and other result values are
                                    // ignored.
                                    if(jsonObject.getString("result").equals("OK")){
                                        Message message = Message.obtain();
                                        message.what = 2;
                                        message.obj = jsonObject.getString("data");
                                        handler.sendMessage(message);
                                    }else if(jsonObject.getString("result").equals("NK"))
                                    {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = jsonObject.getString("errorMsg");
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
            }
        });

    }

    /**
     * Checks one rule at a time in the order below and shows the toast of the first rule broken,
     * so a tap reports at most one problem. Returns true only when no rule fails.
     */
    private boolean validateInput(){
        // 身份证号不足10位时不解析出生年份，后续校验会提示
        int year = IDNumber.getText().toString().length() >= 10 && matches2(IDNumber.getText().toString().substring(6,10), "^[0-9]+$") ? Integer.parseInt(IDNumber.getText().toString().substring(6,10))+16 : 0;
        // year, computed just before, takes characters 7 to 10 of the ID number as a birth year
        // plus 16, the earliest accepted start year. With fewer than 10 characters, or non-digits
        // in that span, it is 0. An ID whose characters 7 to 10 are 1990 gives 2006.
        Calendar calendar=Calendar.getInstance();
        //输入合法证件
        boolean x=true;
        // The business licence is checked first, before any typed field.
        if(businessCertificateFile==null){
            Toast.makeText(this, "请上传您的营业执照", Toast.LENGTH_SHORT).show();
            x=false;
        }else if(realName.getText().toString().equals("")){
            x=false;
            Toast.makeText(this, "请输入您的真实姓名", Toast.LENGTH_SHORT).show();
        }else if(!matches2(realName.getText().toString(), "^[A-Za-z0-9\u4e00-\u9fa5]+$")) {
            x=false;
            Toast.makeText(this,"真实姓名输入不符合要求，请重新输入",Toast.LENGTH_SHORT).show();
        }else if(IDNumber.getText().toString().equals("")){
            x=false;
            Toast.makeText(this, "请输入您的身份证", Toast.LENGTH_SHORT).show();
        }else if(IDNumber.getText().toString().length()!=18||!matches2(IDNumber.getText().toString(), "^[xX0-9]+$")){
            x=false;
            Toast.makeText(this,"身份证号输入不符合要求，请重新输入",Toast.LENGTH_SHORT).show();
        }else  if(certificateTypeText.getText().toString().equals("")){
            x=false;
            Toast.makeText(this, "请选择您的中介证类型", Toast.LENGTH_SHORT).show();
        }else if(certificateTypeIdList==null){
            x=false;
            Toast.makeText(this, "网络不给力，请刷新", Toast.LENGTH_SHORT).show();
        }else if(!certificateTypeText.getText().toString().equals("无")&&agentCertificateFile==null){
            Toast.makeText(this, "请上传您的中介证照片", Toast.LENGTH_SHORT).show();
            x=false;
        }else if(idNumberPhotoFile==null){
            Toast.makeText(this, "请上传您的身份证照片", Toast.LENGTH_SHORT).show();
            x=false;

        }else if(agentStartYear.getText().toString().equals("")){
            x=false;
            Toast.makeText(this, "请输入您开始从业的年份", Toast.LENGTH_SHORT).show();

        }else if(Integer.parseInt(agentStartYear.getText().toString())<year || Integer.parseInt(agentStartYear.getText().toString())>calendar.get(Calendar.YEAR)||agentStartYear.getText().toString().length()<4){
            x=false;
            Toast.makeText(this, "请您输入正确的从业时间", Toast.LENGTH_SHORT).show();

        }else if(checkBox.isChecked()&&wechatNum.getText().toString().equals("")){
            Toast.makeText(this, "请输入您的微信号码", Toast.LENGTH_SHORT).show();
            x=false;
        }else if(checkBox_registerId.isChecked()&&(registerId.getText().toString().length()<10)){
            Toast.makeText(this, "从业登记号输入不符合要求，请重新输入", Toast.LENGTH_SHORT).show();
            x=false;
        }else if(checkBox_registerId.isChecked()&&registerIdFile==null){
            Toast.makeText(this, "请上传您的实名登记卡", Toast.LENGTH_SHORT).show();
            x=false;
        }
        return x;
    }
    /**
     * Opens the image picker for a single image, with the camera as first entry, no cropping and
     * no remembered selection. tag is passed as the request code, which onActivityResult uses to
     * choose the slot.
     */
    private void pickImage(View view,int tag) {
        // 自由配置选项
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(false)

                .btnText("确定")

                // 确定按钮文字颜色
                .btnTextColor(Color.WHITE)

                // 状态栏颜色
                .statusBarColor(Color.parseColor("#6d41f5"))

                // 返回图标ResId
                .backResId(R.drawable.abc_ic_ab_back_material)
                .title("Images")
                .titleColor(Color.WHITE)

                .titleBgColor(Color.parseColor("#6d41f5"))

                .allImagesText("所有图片")


                .needCrop(false)
                // 第一个是否显示相机
                .needCamera(true)
                // 保存上次选择记录，下次进来的时候显示
                .rememberSelected(false)
                .build();

        // 跳转到图片选择器
        ISNav.getInstance().toListActivity(this, config, tag);
    }
    /**
     * Takes the first path from the picker's "result" list. For request codes 1 to 4 with
     * RESULT_OK, it stores a copy in getFilesDir as that slot's file and previews it. A null
     * intent, an empty list or another result code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Only the first path is used; the picker is configured for single selection.
            List<String> pathList = data.getStringArrayListExtra("result");

            if(pathList.size()!=0){
                File x1 = new File(pathList.get(0).toString());
                // Copies go to the app's files directory under the picked file's own name, so a
                // later pick with the same name replaces the earlier copy.
                String rootPath = getFilesDir().toString();

                // Slot 1, the agent certificate, previewed in agentCertificateImageView.
                if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        // Images below 200 (in the units ConstUtils.getFileSize returns) are copied as they
                        // are. Larger ones go through Luban compression first. Either way the slot
                        // ends up pointing at a copy in getFilesDir with the same file name, and
                        // any earlier file of that name is overwritten.
                        if (ConstUtils.getFileSize(x1) < 200) {
                            // The slot field points at the target path before the copy result is
                            // known. On failure the preview is reloaded from that path and the
                            // field cleared, so validateInput asks for this photo again.
                            boolean flag = ConstUtils.copyFile(x1, rootPath + "/" + x1.getName());
                            agentCertificateFile = new File(rootPath + "/" + x1.getName());
                            if (flag) {
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(agentCertificateFile)
                                        .apply(options)

                                        .into((ImageView) agentCertificateImageView);

                            } else {
                                Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(agentCertificateFile)
                                        .apply(options)
                                        .into((ImageView) agentCertificateImageView);
                                agentCertificateFile=null;
                            }
                        } else {
                            // Compression runs asynchronously; onSuccess repeats the copy step
                            // with the compressed file. onError only shows a toast and leaves the
                            // slot's previous file in place.
                            Luban.with(UpdateAgentAuActivity.this).load(x1).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {ProgressModule.showProgress(UpdateAgentAuActivity.this,"图片压缩中",true);

                                }

                                @Override
                                public void onSuccess(int index, File file) {
                                    ProgressModule.dismissProgress();

                                    boolean flag = ConstUtils.copyFile(file, rootPath + "/" + file.getName());
                                    agentCertificateFile = new File(rootPath + "/" + file.getName());
                                    if (flag) {
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(agentCertificateFile)
                                                .apply(options)

                                                .into((ImageView) agentCertificateImageView);

                                    } else {
                                        Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(agentCertificateFile)
                                                .apply(options)

                                                .into(agentCertificateImageView);
                                        agentCertificateFile = null;
                                    }
                                }

                                @Override
                                public void onError(int index, Throwable e) {
                                    ProgressModule.dismissProgress();
                                    Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();

                                }
                            }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        if (ConstUtils.getFileSize(x1) < 200) {
                            boolean flag = ConstUtils.copyFile(x1, rootPath + "/" + x1.getName());
                            idNumberPhotoFile = new File(rootPath + "/" + x1.getName());
                            if (flag) {
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(idNumberPhotoFile)
                                        .apply(options)

                                        .into((ImageView) idNumberPhotoImageView);

                            } else {
                                Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(idNumberPhotoFile)
                                        .apply(options)

                                        .into((ImageView) idNumberPhotoImageView);
                                idNumberPhotoFile = null;
                            }
                        } else {
                            // A compressed result replaces the ID card slot on success; on error
                            // the slot keeps its previous file.
                            Luban.with(UpdateAgentAuActivity.this).load(x1).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {ProgressModule.showProgress(UpdateAgentAuActivity.this,"图片压缩中",true);
                                }

                                @Override
                                public void onSuccess(int index, File file) {
                                    ProgressModule.dismissProgress();

                                    boolean flag = ConstUtils.copyFile(file, rootPath + "/" + file.getName());
                                    idNumberPhotoFile = new File(rootPath + "/" + file.getName());
                                    if (flag) {
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(idNumberPhotoFile)
                                                .apply(options)

                                                .into((ImageView) idNumberPhotoImageView);

                                    } else {
                                        Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(idNumberPhotoFile)
                                                .apply(options)

                                                .into(idNumberPhotoImageView);
                                        idNumberPhotoFile = null;
                                    }
                                }

                                @Override
                                public void onError(int index, Throwable e) {
                                    ProgressModule.dismissProgress();
                                    Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();

                                }
                            }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        if (ConstUtils.getFileSize(x1) < 200) {
                            boolean flag = ConstUtils.copyFile(x1, rootPath + "/" + x1.getName());
                            businessCertificateFile = new File(rootPath + "/" + x1.getName());
                            if (flag) {
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(businessCertificateFile)
                                        .apply(options)

                                        .into((ImageView) businessCertificateImageView);

                            } else {
                                Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(businessCertificateFile)
                                        .apply(options)

                                        .into((ImageView) businessCertificateImageView);
                                businessCertificateFile = null;
                            }
                        } else {

                            // A compressed result replaces the business licence slot on success;
                            // on error the slot keeps its previous file.
                            Luban.with(UpdateAgentAuActivity.this).load(x1).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {ProgressModule.showProgress(UpdateAgentAuActivity.this,"图片压缩中",true);
                                }

                                @Override
                                public void onSuccess(int index, File file) {
                                    ProgressModule.dismissProgress();

                                    boolean flag = ConstUtils.copyFile(file, rootPath + "/" + file.getName());
                                    businessCertificateFile = new File(rootPath + "/" + file.getName());
                                    if (flag) {
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(businessCertificateFile)
                                                .apply(options)

                                                .into((ImageView) businessCertificateImageView);

                                    } else {
                                        Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(businessCertificateFile)
                                                .apply(options)

                                                .into(businessCertificateImageView);
                                        businessCertificateFile = null;
                                    }
                                }

                                @Override
                                public void onError(int index, Throwable e) {
                                    ProgressModule.dismissProgress();
                                    Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();

                                }
                            }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        if (ConstUtils.getFileSize(x1) < 200) {
                            boolean flag = ConstUtils.copyFile(x1, rootPath + "/" + x1.getName());
                            registerIdFile = new File(rootPath + "/" + x1.getName());
                            if (flag) {
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(registerIdFile)
                                        .apply(options)

                                        .into((ImageView) agentPhotoImageView);

                            } else {
                                Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.mianbao)
                                        .error(R.drawable.mianbao)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE);

                                Glide.with(UpdateAgentAuActivity.this)
                                        .load(registerIdFile)
                                        .apply(options)

                                        .into((ImageView) agentPhotoImageView);
                                registerIdFile = null;
                            }
                        } else {

                            // A compressed result replaces the register card slot on success; on
                            // error the slot keeps its previous file.
                            Luban.with(UpdateAgentAuActivity.this).load(x1).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {ProgressModule.showProgress(UpdateAgentAuActivity.this,"图片压缩中",true);
                                }

                                @Override
                                public void onSuccess(int index, File file) {
                                    ProgressModule.dismissProgress();

                                    boolean flag = ConstUtils.copyFile(file, rootPath + "/" + file.getName());
                                    registerIdFile = new File(rootPath + "/" + file.getName());
                                    if (flag) {
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(registerIdFile)
                                                .apply(options)

                                                .into((ImageView) agentPhotoImageView);

                                    } else {
                                        Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();
                                        RequestOptions options = new RequestOptions()
                                                .placeholder(R.drawable.mianbao)
                                                .error(R.drawable.mianbao)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                                        Glide.with(UpdateAgentAuActivity.this)
                                                .load(registerIdFile)
                                                .apply(options)

                                                .into(agentPhotoImageView);
                                        registerIdFile = null;
                                    }
                                }

                                @Override
                                public void onError(int index, Throwable e) {
                                    ProgressModule.dismissProgress();
                                    Toast.makeText(UpdateAgentAuActivity.this, "您选择的图片中存在异常文件\n已为您剔除异常文件，请重新选择", Toast.LENGTH_SHORT).show();

                                }
                            }).launch();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        }
    }


    /**
     * Restores an earlier uploaded photo into slot type 1 to 4. It downloads remoteUrl, decodes it
     * as a Bitmap, writes it as JPEG to getFilesDir under the URL's last path segment, and points
     * the slot field at that file. A URL ending in /a.png is saved as a.png holding JPEG data.
     */
    private void loadRemotePhoto(String remoteUrl, int type){

        // A handler per call that captures type. It is created on the main thread, because this
        // method is called from the activity handler, so results are shown there.
        Handler handler  = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Failure: the message is shown and the slot is set to null. The preview gets
                    // the mianbao drawable that Glide falls back to for a null model, so
                    // validateInput asks for a new photo. For a type outside 1 to 4 only the toast
                    // appears.
                    case 0:
                        Toast.makeText(UpdateAgentAuActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                        if(type == 1 ){
                            agentCertificateFile = null;
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(agentCertificateFile)
                                    .apply(options)

                                    .into(agentCertificateImageView);
                        }else if(type == 2 ){
                            idNumberPhotoFile = null;
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(idNumberPhotoFile)
                                    .apply(options)

                                    .into(idNumberPhotoImageView);
                        }else if(type == 3 ){
                            businessCertificateFile = null;
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(businessCertificateFile)
                                    .apply(options)

                                    .into(businessCertificateImageView);
                        }else if(type == 4){
                            registerIdFile = null;
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(registerIdFile)
                                    .apply(options)

                                    .into(agentPhotoImageView);
                        }

                        break;
                    // Success: the slot file is already written, so its preview loads from disk.
                    case 1:
                        if(type == 1 ){
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(agentCertificateFile)
                                    .apply(options)

                                    .into(agentCertificateImageView);
                        }else if(type == 2 ){
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(idNumberPhotoFile)
                                    .apply(options)

                                    .into(idNumberPhotoImageView);
                        }else if(type == 3 ){
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(businessCertificateFile)
                                    .apply(options)

                                    .into(businessCertificateImageView);
                        }else if(type == 4){
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.mianbao)
                                    .error(R.drawable.mianbao)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE);

                            Glide.with(UpdateAgentAuActivity.this)
                                    .load(registerIdFile)
                                    .apply(options)

                                    .into(agentPhotoImageView);
                        }
                        break;
                    default:
                        break;
                }
            }
        };


        // Zero delay only defers building the request on the main thread; the download runs on an
        // OkHttp worker thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                Request request = new Request.Builder().get().url(remoteUrl).build();
                okHttpClient.newCall(request).enqueue(new Callback() {

                    // A failure is reported once through case 0 of the Handler above, which
                    // empties the slot so the user picks that photo again.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status posts nothing, so the slot keeps whatever it held,
                        // which is null on first load.
                        if(response.isSuccessful()){
                            // decodeStream returns null for data that cannot be decoded as an
                            // image; that case falls to the else branch and clears the slot.
                            Bitmap bm=BitmapFactory.decodeStream(response.body().byteStream());
                            if (bm != null) {
                                // The file name is the text after the last slash, including any
                                // query string. Because split drops trailing empty strings, a URL
                                // ending in a slash uses the segment before it.
                                String[] x1 = remoteUrl.split("/");
                                String rootPath = getFilesDir().toString();
                                // The slot field is set here on the OkHttp thread, before the
                                // write; if the write then fails, case 0 clears it again on the
                                // main thread.
                                if(type == 1 ){
                                    agentCertificateFile = new File(rootPath+"/"+x1[x1.length-1]);
                                }else if(type == 2 ){
                                    idNumberPhotoFile = new File(rootPath+"/"+x1[x1.length-1]);
                                }else if(type == 3 ){
                                    businessCertificateFile = new File(rootPath+"/"+x1[x1.length-1]);
                                }else if(type == 4){
                                    registerIdFile = new File(rootPath+"/"+x1[x1.length-1]);
                                }

                                //将Bitmap作为文件进行保持
                                FileOutputStream iStream = null;
                                try {

                                    if(type == 1 ){
                                        agentCertificateFile = new File(rootPath+"/"+x1[x1.length-1]);
                                        iStream = new FileOutputStream(agentCertificateFile);
                                    }else if(type == 2 ){
                                        idNumberPhotoFile = new File(rootPath+"/"+x1[x1.length-1]);
                                        iStream = new FileOutputStream(idNumberPhotoFile);
                                    }else if(type == 3 ){
                                        businessCertificateFile = new File(rootPath+"/"+x1[x1.length-1]);
                                        iStream = new FileOutputStream(businessCertificateFile);
                                    }else if(type == 4){
                                        registerIdFile = new File(rootPath+"/"+x1[x1.length-1]);
                                        iStream = new FileOutputStream(registerIdFile);
                                    }
                                    // iStream is null only when type is outside 1 to 4, and that
                                    // is reported like a bad image.
                                    if(iStream != null){
                                        // Re-encodes at JPEG quality 100 whatever the original
                                        // format was.
                                        bm.compress(Bitmap.CompressFormat.JPEG, 100, iStream);

                                        // Flushed and closed before message 1 is sent, so the
                                        // preview reads a complete file.
                                        iStream.flush();
                                        iStream.close();

                                        Message message = Message.obtain();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    }else{
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                        handler.sendMessage(message);
                                    }

                                } catch (Exception e) {
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                    handler.sendMessage(message);
                                    e.printStackTrace();
                                }
                            }else {
                                // An undecodable reply is reported the same way as a write error.
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "先前上传图片中存在异常图片，已为您剔除，请重新上传";
                                handler.sendMessage(message);
                            }
                        }
                    }
                });
            }
        }, 0);

    }
    /**
     * Compiles the pattern on every call and needs the whole string to match. matches2("2006",
     * "^[0-9]+$") is true, while "20a6" and "" are false, because + needs at least one digit.
     */
    public  boolean matches2(String str, String pattern) {
        return Pattern.compile(pattern).matcher(str).matches();
    }
}
