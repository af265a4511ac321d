/*
 * Builds an editable share card for one house listing and sends a screenshot of it to WeChat,
 * either to a chat or to the timeline. onCreate binds the views, starts two POST requests to
 * ConstUtils.apiUrl (house details and the agent's QR code), and wires the click handlers. The
 * OkHttp callbacks run off the UI thread, so they pass each result as a Message to messageHandler,
 * which fills the views. what 0 carries an error string, 1 the house JSON and 2 the QR code JSON.
 * Before sharing, the user can edit the title and swap each of the four pictures for one of the
 * listing images.
 */
package com.example.fanglala.Activity.ScreenshotShare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Listener.ValueListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.SelectPicView;
import com.example.fanglala.View.TextViewGroup;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Screen that renders the listing card inside shareScrollView; that whole scroll view is what gets
 * captured and shared.
 */
public class ScreenshotShareNewType3Activity extends AppCompatActivity {
  /**
   * An EditText so the user can change the title before sharing; the edited text ends up in the
   * captured image.
   */
  private EditText titleEditText;
  private TextView villageText;
  private TextView layoutText;
  private TextView priceText;
  private TextView houseCodeText;
  /**
   * Holds one inflated TextView per house label plus a final red commission tag; it is cleared and
   * rebuilt whenever house data arrives.
   */
  private TextViewGroup tagGroup;
  private RelativeLayout closeLayout;
  private Button sessionShareButton;
  private Button timelineShareButton;

  /**
   * Source view for the share image: its full content, not just the visible part, is handed to
   * ConstUtils.getScrollViewBitmap.
   */
  private ScrollView shareScrollView;
  /**
   * The four picture slots; slot n is tied to index n (1 to 4) in both the SelectPicView call and
   * pictureSelectListener.onValue.
   */
  private ImageView pictureSlot1;
  private ImageView pictureSlot2;
  private ImageView pictureSlot3;
  private ImageView pictureSlot4;
  private ImageView qrCodeImage;
  private TextView agentNameText;
  private CircleImageView avatarImage;

  /**
   * The three values below come from the launching Intent in loadHouseData; houseId is sent with
   * both requests.
   */
  private String houseCode;
  private String houseId;
  /**
   * Only shown as the red tag text, never sent to the server; a missing extra is rendered as the
   * text null.
   */
  private String agentCommission;

  // 图片选择弹窗的图片集
  private ArrayList<String> pictureUrls;
  // 图片选择的监听器
  private ValueListener pictureSelectListener;
  //Handler，处理网络请求的结果
  private Handler messageHandler = new Handler() {
    // Runs on the main thread because the Handler is created in a field initializer while the
    // activity is built there, so every view update from the network callbacks goes through here.
    @Override
    public void handleMessage(Message msg) {
      SharedPreferencesUtils.getParam(ScreenshotShareNewType3Activity.this, "token", "").toString(); // 提取token
      // Messages with other what values are ignored.
      switch (msg.what) {

        // 错误的处理
        case 0:
          // msg.obj is always a String here: either the fixed network-failure text or the server's
          // errorMsg.
          Toast.makeText(ScreenshotShareNewType3Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
          // When the server reports an invalid or expired token, the stored token is cleared so
          // later requests send an empty token.
          if (msg.obj.equals("token信息不合法或者超时，请重新登录"))
            SharedPreferencesUtils.setParam(ScreenshotShareNewType3Activity.this, "token", "");
          break;

        // 获取房源信息
        case 1:
          // Skips the update if the activity is closing, because Glide refuses to load into a
          // destroyed activity; isDestroyed exists only from API 17, hence the version check.
          if (ScreenshotShareNewType3Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType3Activity.this.isDestroyed())) break;
          try {
            // Any missing key throws JSONException and stops the remaining steps, so views set
            // before that point keep their new values and the rest keep their old ones.
            JSONObject result = new JSONObject(msg.obj.toString());
            // 题目
            titleEditText.setText(result.get("title").toString());
            // 区域-小区名
            villageText.setText(result.get("area").toString() + "-" + result.get("villageName").toString());
            // 格局-面积
            layoutText.setText(result.get("houseRoomNum").toString() + "房" + result.get("houseHallNum").toString() + "厅" + "/" + result.get("acreage").toString() + "㎡");
            // 头像
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.head_portrait_icon).error(R.drawable.img_error).diskCacheStrategy(DiskCacheStrategy.NONE);
            // Disk caching is off, so the avatar is fetched again on every load instead of reusing
            // a stored copy.
            Glide.with(ScreenshotShareNewType3Activity.this).load(result.get("avatar").toString()).apply(requestOptions).into(avatarImage);
            // 经纪人名字
            agentNameText.setText(result.get("agentName").toString());
            // 标签
            String tags[] = result.get("houseLabel").toString().split(",");
            // 原有的全部删除
            tagGroup.removeAllViews();
            // 直接全部替换成新的
            for (int i = 0; i < tags.length; i++) {
              // Each label from houseLabel is a separate view; for example "south,new" gives two
              // tags, and an empty houseLabel still gives one empty tag, since split returns one
              // empty element.
              TextView autoLayoutTextView = (TextView) (LayoutInflater.from(ScreenshotShareNewType3Activity.this).inflate(R.layout.auto_layout_textview, null));
              autoLayoutTextView.setText(tags[i]);
              autoLayoutTextView.setTextSize(9);
              autoLayoutTextView.setTextColor(Color.parseColor("#ffffff"));
              tagGroup.addView(autoLayoutTextView);
            }
            // Added after the loop, so the commission tag is always the last child of tagGroup.
            TextView textView = (TextView) LayoutInflater.from(ScreenshotShareNewType3Activity.this).inflate(R.layout.auto_layout_red_color_textview, null);
            textView.setText("佣金比例：" + agentCommission);
            textView.setTextSize(9);
            textView.setTextColor(Color.parseColor("#FF3D2A"));
            tagGroup.addView(textView);
            // 价格
            priceText.setText(result.get("price").toString());
            // 图片
            JSONArray jsonArray = result.getJSONArray("img");
            // A new list replaces the old one; it stays null until this runs, so a slot tapped
            // before the house data arrives passes null to SelectPicView.
            pictureUrls = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
              pictureUrls.add(jsonArray.get(i).toString());
            }
            System.out.println(pictureUrls);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          break;

        // 获取二维码
        case 2:
          // Same destroyed-activity guard as case 1, needed before the Glide call below.
          if (ScreenshotShareNewType3Activity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ScreenshotShareNewType3Activity.this.isDestroyed())) break;
          try {
            JSONObject jsonObject = new JSONObject(msg.obj.toString());
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.head_portrait_icon).error(R.drawable.img_error).diskCacheStrategy(DiskCacheStrategy.NONE);
            // The QR code uses the avatar placeholder while loading and img_error if the load
            // fails.
            Glide.with(ScreenshotShareNewType3Activity.this).load(jsonObject.get("qrCodeUrl").toString()).apply(requestOptions).into(qrCodeImage);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters: the layout must be set before initViews calls findViewById, and the views
    // must exist before loadHouseData sets the house code text.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_screenshot_share_new_type_3);
    // The layout flags and transparent status bar are only applied from API 21, because
    // setStatusBarColor does not exist below it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      //两个标识位要结合使用，表示让应用的主体内容占用系统状态栏的空间
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      //设置状态栏透明
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    getSupportActionBar().hide();

    // 初始化界面
    initViews();
    // 添加加载数据
    loadHouseData();
    // 添加监听器
    setClickListeners();
  }

  /**
   * Binds every view field; all other methods assume these are non-null.
   */
  private void initViews() {
    titleEditText = findViewById(R.id.title_edit_text);
    villageText = findViewById(R.id.village_textView);
    layoutText = findViewById(R.id.layout_textView);
    priceText = findViewById(R.id.price_textView);
    houseCodeText = findViewById(R.id.house_code_textview);
    tagGroup = findViewById(R.id.tag_group);
    closeLayout = findViewById(R.id.close_layout);
    sessionShareButton = findViewById(R.id.session_share_button);
    timelineShareButton = findViewById(R.id.timeline_share_button);
    shareScrollView = findViewById(R.id.share_scroll_view);

    pictureSlot1 = findViewById(R.id.picture_slot_1);
    pictureSlot2 = findViewById(R.id.picture_slot_2);
    pictureSlot3 = findViewById(R.id.picture_slot_3);
    pictureSlot4 = findViewById(R.id.picture_slot_4);
    qrCodeImage = findViewById(R.id.qr_code_image);

    agentNameText = findViewById(R.id.agent_name_text);
    avatarImage = findViewById(R.id.avatar_demo_image);
  }

  /**
   * Reads the Intent extras and sends two independent requests; their responses can arrive in
   * either order, because each one updates different views.
   */
  private void loadHouseData() {
    Intent intent = getIntent();
    houseId = intent.getStringExtra("houseId");
    agentCommission = intent.getStringExtra("agentCommission");
    houseCode = intent.getStringExtra("houseCode");
    // Shown at once from the Intent, without waiting for any response.
    houseCodeText.setText(houseCode);
    // 获取基本信息
    new Handler().postDelayed(new Runnable() {
      // Posted with a zero delay, so this runs on a later pass of the main loop, after onCreate
      // has returned; the request itself is then sent on OkHttp's threads by enqueue.
      public void run() {
        String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType3Activity.this, "token", "").toString();
        // A new client is built for each request; a 3-second connect timeout sends connection
        // failures to onFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
        FormBody formBody =
          new FormBody.Builder()
            .add("action", "doGetHouseInfoForPhotoShare")
            .add("token", token)
            .add("houseId", houseId)
            .build();
        Request request =
          new Request.Builder()
            .post(formBody)
            .url(ConstUtils.apiUrl)
            .build();
        // enqueue returns at once; exactly one of onFailure or onResponse is called later, on a
        // background thread.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            // Also dismisses the shared progress indicator, then reports the fixed network-failure
            // text through the handler as what 0.
            Message message = Message.obtain();
            message.what = 0;
            message.obj = "网络不给力，请刷新";
            ProgressModule.dismissProgress();
            messageHandler.sendMessage(message);
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx status sends no message, so the screen simply stays unfilled.
            if (response.isSuccessful()) {
              try {
                // string() reads the whole body and closes it, so it can be read only once.
                String ans = response.body().string();
                JSONObject jsonObject = new JSONObject(ans);
                // 状态为OK
                if (jsonObject.getString("result").equals("OK")) {
                  // Only the data field is forwarded, as a string, which case 1 parses again as
                  // JSON.
                  ans = jsonObject.get("data").toString();
                  Message message = Message.obtain();
                  message.what = 1;
                  message.obj = ans;
                  messageHandler.sendMessage(message);
                }
                // 状态为NK
                else if (jsonObject.getString("result").equals("NK")) {
                  // An NK result forwards errorMsg as an error; any result other than OK or NK is
                  // dropped silently.
                  Message message = Message.obtain();
                  message.what = 0;
                  message.obj = jsonObject.getString("errorMsg");
                  messageHandler.sendMessage(message);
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

    // 获取房源对应的二维码
    new Handler().postDelayed(new Runnable() {
      // Same request flow as the house info request, but with action doGetAgentHouseQrCode; its
      // data goes to case 2.
      public void run() {
        String token = SharedPreferencesUtils.getParam(ScreenshotShareNewType3Activity.this, "token", "").toString();
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
        FormBody formBody =
          new FormBody.Builder()
            .add("action", "doGetAgentHouseQrCode")
            .add("token", token)
            .add("houseId", houseId)
            .build();
        Request request =
          new Request.Builder()
            .post(formBody)
            .url(ConstUtils.apiUrl)
            .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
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
            // As above, a non-2xx response or an unknown result value produces no message.
            if (response.isSuccessful()) {
              try {
                String ans = response.body().string();
                System.out.println(ans);
                JSONObject jsonObject = new JSONObject(ans);
                // 状态为OK
                if (jsonObject.getString("result").equals("OK")) {
                  ans = jsonObject.get("data").toString();
                  Message message = Message.obtain();
                  message.what = 2;
                  message.obj = ans;
                  messageHandler.sendMessage(message);
                }
                // 状态为NK
                else if (jsonObject.getString("result").equals("NK")) {
                  Message message = Message.obtain();
                  message.what = 0;
                  message.obj = jsonObject.getString("errorMsg");
                  messageHandler.sendMessage(message);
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
   * Wires all clicks; it runs before the zero-delay requests fire, so no response can reach the
   * handler before the listeners exist.
   */
  private void setClickListeners() {
    // 图片点中处理
    pictureSlot1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // pictureSelectListener is read when the tap happens, not when this listener is set, so it
        // is already assigned further down even though this code runs first.
        SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType3Activity.this, ScreenshotShareNewType3Activity.this.pictureUrls, pictureSelectListener, 1);
        selectPicView.show();
      }
    });

    pictureSlot2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType3Activity.this, ScreenshotShareNewType3Activity.this.pictureUrls, pictureSelectListener, 2);
        selectPicView.show();
      }
    });

    pictureSlot3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType3Activity.this, ScreenshotShareNewType3Activity.this.pictureUrls, pictureSelectListener, 3);
        selectPicView.show();
      }
    });

    pictureSlot4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectPicView selectPicView = new SelectPicView(ScreenshotShareNewType3Activity.this, ScreenshotShareNewType3Activity.this.pictureUrls, pictureSelectListener, 4);
        selectPicView.show();
      }
    });

    // 监听器
    pictureSelectListener = new ValueListener() {
      // Called back with the slot index given to SelectPicView and the chosen image path or URL;
      // any index other than 1 to 4 is ignored.
      @Override
      public void onValue(int i, String v) {
        // 根据i和v设置选择图片
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.head_portrait_icon).error(R.drawable.loading_failed).diskCacheStrategy(DiskCacheStrategy.NONE);
        // Slot images use loading_failed on error, unlike the avatar and QR code, which use
        // img_error.
        if (i == 1) {
          Glide.with(ScreenshotShareNewType3Activity.this).load(v).apply(requestOptions).into(pictureSlot1);
        } else if (i == 2) {
          Glide.with(ScreenshotShareNewType3Activity.this).load(v).apply(requestOptions).into(pictureSlot2);
        } else if (i == 3) {
          Glide.with(ScreenshotShareNewType3Activity.this).load(v).apply(requestOptions).into(pictureSlot3);
        } else if (i == 4) {
          Glide.with(ScreenshotShareNewType3Activity.this).load(v).apply(requestOptions).into(pictureSlot4);
        }
      }
    };

    // 关闭按钮
    closeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only closes this screen; requests still in flight can still post to messageHandler, and
        // the isFinishing guards make cases 1 and 2 skip them.
        finish();
      }
    });

    // 点击标题时显示光标
    titleEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The cursor is shown only while editing and hidden again by both share buttons, so it
        // does not appear in the screenshot.
        titleEditText.setCursorVisible(true);
      }
    });

    // 点击发送到微信会话
    sessionShareButton.setOnClickListener(new View.OnClickListener() {
      // Captures the scroll view, saves it to a file, and sends it to a WeChat chat
      // (WXSceneSession); the timeline button repeats this flow with a different scene.
      @Override
      public void onClick(View v) {
        // 隐藏光标
        titleEditText.setCursorVisible(false);
        // 当发送至微信好友时，生成图片的路径
        File file = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(shareScrollView));
        // Covers only the synchronous steps; errors inside the Luban callbacks are not caught
        // here.
        try {
          // Below the 200 size threshold the saved file is shared as is; otherwise it is
          // compressed with Luban first and shared from onSuccess.
          if (ConstUtils.getFileSize(file) < 200) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            //获取微信API实例
            IWXAPI msgApi = WXAPIFactory.createWXAPI(ScreenshotShareNewType3Activity.this, "WECHAT_APP_ID_PLACEHOLDER");
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            //压缩成小小的缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
            // Builds the preview: the image is stretched to 120x120 regardless of its aspect
            // ratio, then JPEG-encoded into this buffer.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //设置压缩质量
            int quality = 100;
            // Quality drops by integer division while the encoded thumbnail is over 32 KB: 100,
            // then 10, then 1, then 0.
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            //32kb以下不压缩
            while (baos.toByteArray().length / 1024 > 32) {
              // The buffer must be reset before each new encode; otherwise the new bytes would be
              // appended to the old ones and the size check would only grow.
              baos.reset();
              quality = quality / 10;
              thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            //保存压缩后的图片
            msg.thumbData = baos.toByteArray();

            // The current time in milliseconds serves as the request's transaction id.
            String transaction = String.valueOf(System.currentTimeMillis());
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = transaction;
            req.message = msg;
            // Scene Session sends the image to a chat; this is the only value that differs from
            // the timeline button.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            msgApi.sendReq(req);
            // The bitmap is recycled only after the image object and thumbnail have been built
            // from it and sendReq has been called.
            bmp.recycle();
          } else {
            // Compression runs asynchronously; launch() returns at once and the share happens
            // later in onSuccess.
            Luban.with(ScreenshotShareNewType3Activity.this)
              .load(file)
              .ignoreBy(400)
              .setTargetDir(file.getParent())
              .filter(new CompressionPredicate() {
                @Override
                public boolean apply(String path) {
                  // Skips files with an empty path or a .gif extension; the output goes into the
                  // same directory as the screenshot.
                  return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                }
              })
              .setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int index, File file) {
                  // The file given here is the compressed output, which may differ from the
                  // screenshot file captured in onClick; the steps below match the uncompressed
                  // branch.
                  Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                  //获取微信API实例
                  IWXAPI msgApi = WXAPIFactory.createWXAPI(ScreenshotShareNewType3Activity.this, "WECHAT_APP_ID_PLACEHOLDER");
                  WXImageObject imgObj = new WXImageObject(bmp);

                  WXMediaMessage msg = new WXMediaMessage();
                  msg.mediaObject = imgObj;

                  //压缩成小小的缩略图
                  Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  //设置压缩质量
                  int quality = 100;
                  thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                  //32kb以下不压缩
                  while (baos.toByteArray().length / 1024 > 32) {
                    baos.reset();
                    quality = quality / 10;
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                  }
                  //保存压缩后的图片
                  msg.thumbData = baos.toByteArray();

                  String transaction = String.valueOf(System.currentTimeMillis());
                  SendMessageToWX.Req req = new SendMessageToWX.Req();
                  req.transaction = transaction;
                  req.message = msg;
                  req.scene = SendMessageToWX.Req.WXSceneSession;
                  msgApi.sendReq(req);
                  bmp.recycle();
                }

                @Override
                public void onError(int index, Throwable e) {
                  // A compression failure is only printed, so the share is silently dropped.
                  System.out.println(e.toString());
                }
              }).launch();
          }

        } catch (Exception e) {
          // Failures while capturing, saving, decoding or sending are only printed; the user gets
          // no message.
          e.printStackTrace();
        }
      }
    });

    // 点击发送到微信朋友圈
    timelineShareButton.setOnClickListener(new View.OnClickListener() {
      // Same capture, compression and send flow as the chat button, but sent to the WeChat
      // timeline.
      @Override
      public void onClick(View v) {
        // 隐藏光标
        titleEditText.setCursorVisible(false);
        // 生成分享图片的路径
        File file = ConstUtils.saveBitmapToFile(ConstUtils.getScrollViewBitmap(shareScrollView));
        try {
          // The same size threshold as the chat button decides whether Luban compresses the file
          // first.
          if (ConstUtils.getFileSize(file) < 200) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            //获取微信API实例
            IWXAPI msgApi = WXAPIFactory.createWXAPI(ScreenshotShareNewType3Activity.this, "WECHAT_APP_ID_PLACEHOLDER");
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            //压缩成小小的缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //设置压缩质量
            int quality = 100;
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            //32kb以下不压缩
            while (baos.toByteArray().length / 1024 > 32) {
              baos.reset();
              quality = quality / 10;
              thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            //保存压缩后的图片
            msg.thumbData = baos.toByteArray();

            String transaction = String.valueOf(System.currentTimeMillis());
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = transaction;
            req.message = msg;
            // Scene Timeline posts the image to WeChat Moments instead of a chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            msgApi.sendReq(req);
            bmp.recycle();
          } else {
            // Same Luban setup as the chat button: threshold 400, GIFs skipped, output in the
            // screenshot's directory.
            Luban.with(ScreenshotShareNewType3Activity.this)
              .load(file)
              .ignoreBy(400)
              .setTargetDir(file.getParent())
              .filter(new CompressionPredicate() {
                @Override
                public boolean apply(String path) {
                  return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                }
              })
              .setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int index, File file) {
                  // Decodes the compressed output and builds the same message as above, with the
                  // timeline scene.
                  Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                  //获取微信API实例
                  IWXAPI msgApi = WXAPIFactory.createWXAPI(ScreenshotShareNewType3Activity.this, "WECHAT_APP_ID_PLACEHOLDER");
                  WXImageObject imgObj = new WXImageObject(bmp);

                  WXMediaMessage msg = new WXMediaMessage();
                  msg.mediaObject = imgObj;

                  //压缩成小小的缩略图
                  Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  //设置压缩质量
                  int quality = 100;
                  thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                  //32kb以下不压缩
                  while (baos.toByteArray().length / 1024 > 32) {
                    baos.reset();
                    quality = quality / 10;
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                  }
                  //保存压缩后的图片
                  msg.thumbData = baos.toByteArray();

                  String transaction = String.valueOf(System.currentTimeMillis());
                  SendMessageToWX.Req req = new SendMessageToWX.Req();
                  req.transaction = transaction;
                  req.message = msg;
                  req.scene = SendMessageToWX.Req.WXSceneTimeline;
                  msgApi.sendReq(req);
                  bmp.recycle();
                }

                @Override
                public void onError(int index, Throwable e) {
                  // As with the chat button, a compression error only prints and nothing is
                  // shared.
                  System.out.println(e.toString());
                }
              }).launch();
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
}
