/*
 * Shows one property listing. On each resume it reads the listing id from an app-link URI or an
 * intent extra and posts three form requests to the shared API endpoint: listing detail,
 * collection status and a browse record. It fills the page from the detail reply. OkHttp callbacks
 * run off the main thread, so they pack results into a Message with a numeric what code for
 * messageHandler, which runs on the main thread and updates the views. The detail reply seeds the
 * state later clicks rely on: the three image groups behind the pager and tabs, houseId, the
 * agents with firstAgent, imId and canChat, and the thumbnail that gates WeChat sharing.
 */
package com.example.fanglala.Activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Adapter.EntityAdapter.AgentListAdapter;
import com.example.fanglala.Adapter.EntityAdapter.AuctionHallAdapter;
import com.example.fanglala.Adapter.PageAdapter.DetailPageAdapter;
import com.example.fanglala.Entity.AgentListEntity;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.CheckHouseCodeConfirmView;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.chat.database.UserEntry;
import com.example.fanglala.chat.entity.Event;
import com.example.fanglala.chat.entity.EventType;
import com.example.fanglala.chat.utils.DialogCreator;
import com.example.fanglala.chat.utils.SharePreferenceManager;
import com.example.fanglala.Utils.ConstUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewPager.OnPageChangeListener so that swiping through the combined image list can
 * restyle the three group tabs and the page counter. Only onPageSelected does any work.
 */
public class PublishDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shows the images of all three groups as one continuous sequence; the tabs only jump to
     * positions within it.
     */
    private ViewPager viewPager;
    /**
     * Holds one ImageView per entry of allImages, built by initPageViews and handed to
     * DetailPageAdapter. loadData replaces the list on every resume, so each reload starts empty.
     */
    private List<ImageView> imageViews;
    private TextView pageIndicator;
    private TextView mainTabText;
    private TextView outTabText;
    private TextView designTabText;
    /**
     * Image URLs per group as parsed from imgUrls: main, out and design. An empty group holds one
     * placeholder string instead of a URL, so each list has at least one entry and the tab offsets
     * computed from their sizes stay consistent with allImages.
     */
    private ArrayList<String> mainImages;
    private ArrayList<String> outImages;
    private ArrayList<String> designImages;
    /**
     * Concatenation of mainImages, outImages and designImages in that order. Pager page i shows
     * allImages.get(i), which is why tab positions are sums of group sizes.
     */
    private ArrayList<String> allImages;
    private ListView agentList;
    private ListView otherList;
    private RelativeLayout backLayout;
    private RelativeLayout mainTab;
    private RelativeLayout outTab;
    private RelativeLayout designTab;
    private RelativeLayout collectLayout;
    private AgentListAdapter agentAdapter;
    /**
     * Agents parsed from agentInfo. agentAdapter holds this same list, so it is cleared and
     * refilled in place and the adapter notified rather than replaced.
     */
    private List<AgentListEntity> agents;
    private LinearLayout agentEmptyView;
    private LinearLayout otherEmptyView;
    private AuctionHallAdapter otherAdapter;
    private DetailPageAdapter pageAdapter;
    /**
     * Raw JSON text of each related listing, parsed again on click to get its publishId.
     * otherAdapter shares this list the way agentAdapter shares agents.
     */
    private ArrayList<String> otherPublishes;
    /**
     * Set in loadData from the app-link query parameter publishID or the publishId extra. It is
     * sent as id or publishId in every listing-specific request.
     */
    private String publishId;
    private TextView titleText;
    private TextView priceText;
    private TextView roomInfoText;
    private TextView acreageText;
    private TextView unitPriceText;
    private TextView orientationText;
    private TextView floorText;
    private TextView typeText;
    private TextView ownerText;
    private TextView limitYearText;
    private TextView decorationText;
    private TextView villageText;
    private TextView maskedText;
    private TextView descText;
    /**
     * Holds the comma-split pieces of houseLabel. It is cleared before each refill, so a reload
     * does not duplicate tags.
     */
    private List<String> labels = new ArrayList<>();
    private TextViewGroup labelGroup;
    /**
     * The background swaps between the collected and empty drawables and is kept in step with the
     * collected flag.
     */
    private ImageView collectIcon;
    /**
     * Filled only when the detail reply is handled; until then the report, chat and share requests
     * carry null here.
     */
    private String houseId;
    private TextView houseCodeText;
    private LinearLayout reportLayout;
    private TextView sellPointText;
    private TextView attitudeText;
    private TextView matchingText;
    private Button chatButton;
    /**
     * Taken from the first agent's canChatStatus, where only "0" disables chat. While false,
     * tapping the chat button does nothing at all.
     */
    private boolean canChat;
    private ScrollView scrollView;
    private LinearLayout houseCodeLayout;
    private TextView buildingTypeText;
    private TextView certYearText;
    private TextView isOnlyText;
    private TextView elevatorText;
    private TextView elevatorHouseNumText;
    private TextView commissionText;
    private Button callButton;
    private CircleImageView avatarImage;
    /**
     * The first entry of agentInfo; its avatar, phone status and phone number drive the call
     * button. It stays null when the listing has no agents, and the call request then returns
     * before sending.
     */
    private AgentListEntity firstAgent;
    private TextView createYearText;
    private RelativeLayout shareLayout;
    /**
     * Becomes true only after loadThumbnail has decoded the main image and code 6 has been
     * handled. shareToWeixin refuses to share until then.
     */
    private boolean shareReady = false;
    private boolean loading;
    /**
     * IM id of the first agent. Code 8 uses it as the target of the one-to-one conversation and
     * passes it to ChatActivity.
     */
    private String imId;
    /**
     * Written on an OkHttp thread by loadThumbnail and shrunk by compressThumb, it becomes the
     * thumbnail of the WeChat card.
     */
    private Bitmap thumbBitmap;

    //true表示处于收藏状态
    private boolean collected = false;

    private int retryCount = 0;

    /**
     * Holds 0 for a chat share or 1 for a timeline share. It is set in the share dialog before the
     * request is sent and read back when code 5 arrives.
     */
    private int shareScene;
    /**
     * Created on the main thread during field initialisation, so it is bound to the main looper
     * and handleMessage may touch views. Codes: 0 error toast, 1 listing detail, 2 added to
     * collection, 3 collection status, 4 removed from collection, 5 share link data, 6 thumbnail
     * decoded, 7 clipboard hint, 8 start chat.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            // Every code ends the loading state first, including toasts and the clipboard hint.
            // Whichever reply arrives first clears a spinner shown for any request.
            hideLoading();
            switch (msg.what){
                case 0:
                    Toast.makeText(PublishDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // The reply can arrive after the user has left. Filling the views of a
                    // finishing or destroyed activity is skipped, and isDestroyed only exists from
                    // API 17, hence the version check.
                    if (PublishDetailActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && PublishDetailActivity.this.isDestroyed())) break;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        System.out.println(jsonObject);
                        titleText.setText(jsonObject.get("houseTitle").toString());
                        roomInfoText.setText(jsonObject.get("houseRoomInfo").toString());
                        acreageText.setText(jsonObject.get("houseAcreage").toString() + "㎡");
                        orientationText.setText(jsonObject.get("orientation").toString());
                        decorationText.setText(jsonObject.get("decorationLevel").toString());
                        typeText.setText(jsonObject.get("type").toString());
                        limitYearText.setText(jsonObject.get("limitYear").toString());
                        // Owner and the masked village field get fixed asterisks, not values from
                        // the reply.
                        ownerText.setText("****");
                        maskedText.setText("***********");
                        villageText.setText(jsonObject.get("villageName").toString());
                        priceText.setText(jsonObject.get("housePrice").toString() + "万元");
                        floorText.setText(jsonObject.get("floor").toString());
                        houseCodeText.setText(jsonObject.get("houseCode").toString());
                        sellPointText.setText(jsonObject.get("mainSellPoint").toString());
                        attitudeText.setText(jsonObject.get("sellerAttitude").toString());
                        matchingText.setText(jsonObject.get("villageMatching").toString());
                        buildingTypeText.setText(jsonObject.get("buildingType").toString());
                        certYearText.setText(jsonObject.get("houseCertificateYear").toString());
                        isOnlyText.setText(jsonObject.get("IsOnly").toString());
                        createYearText.setText(jsonObject.get("houseCreateYear").toString());
                        elevatorText.setText(jsonObject.get("hasElevator").toString());
                        elevatorHouseNumText.setText(jsonObject.get("elevatorAndHouseNumEachFloor").toString());
                        commissionText.setText(jsonObject.get("agentCommission").toString() + "%");
                        houseId = jsonObject.get("houseId").toString();
                        descText.setText(jsonObject.get("houseDesc").toString());
                        // The price arrives in units of ten thousand yuan and the acreage in
                        // square metres, so yuan per square metre is price times 10000 over
                        // acreage. For example, 300 and 100 give 30000; that is at least 10000, so
                        // it shows as 3.00 in ten-thousand yuan per square metre. For 80 and 100
                        // the result is 8000, shown as 8000.00 yuan per square metre. Both fields
                        // must be numeric text.
                        Double unitPrice =  Double.parseDouble(jsonObject.get("housePrice").toString()) * 10000 / Double.parseDouble(jsonObject.get("houseAcreage").toString());
                        DecimalFormat df = new DecimalFormat( "#0.00");
                        if(unitPrice >= 10000){
                            Double myPrice = unitPrice / 10000;
                            unitPriceText.setText(df.format(myPrice) + "万元/㎡");
                        }else{
                            unitPriceText.setText(df.format(unitPrice) + "元/㎡");

                        }

                        // Creates fresh lists for each reply, so a reload does not append to the
                        // previous listing's images.
                        mainImages = new ArrayList<>();
                        outImages = new ArrayList<>();
                        designImages = new ArrayList<>();
                        allImages = new ArrayList<>();
                        // A JSON null label comes through as the text "null", and consecutive
                        // commas give empty pieces; both are filtered out below. For example,
                        // "a,,null" splits into three pieces but produces only one tag view.
                        String[] label = jsonObject.get("houseLabel").toString().split(",");
                        labels.clear();
                        for (int i = 0; i < label.length; i++) {
                            labels.add(label[i]);
                        }
                        // Old tag views are removed first because the same group is reused on
                        // every reload.
                        labelGroup.removeAllViews();

                        for (int i = 0; i < labels.size();i++){
                            if(!"null".equals(labels.get(i)) && !"".equals(labels.get(i))){
                                // Each tag is a separately inflated search_label_item, styled
                                // small and white below before being added to the group.
                                TextView tv = (TextView) LayoutInflater.from(PublishDetailActivity.this).inflate(R.layout.search_label_item,null);
                                tv.setText(labels.get(i));
                                tv.setTextSize(9);
                                tv.setTextColor(Color.parseColor("#ffffff"));
                                labelGroup.addView(tv);
                            }
                        }


                        // imgUrls is itself JSON text of an object whose main, out and design
                        // members are arrays. An empty array is detected by its exact text "[]".
                        JSONObject companies = new JSONObject(jsonObject.get("imgUrls").toString());
                        if(!companies.get("main").toString().equals("[]")){
                            JSONArray companyArray = new JSONArray(companies.get("main").toString());
                            for(int i = 0; i < companyArray.length();i++){
                                mainImages.add(companyArray.get(i).toString());
                                allImages.add(companyArray.get(i).toString());
                            }
                        }else{
                            // The placeholder keeps the group non-empty, so the counter never
                            // reads 1/0 and the tab still has a page to jump to. loadThumbnail
                            // recognises it because it does not parse as a URL.
                            mainImages.add("safsdf.error.error");
                            allImages.add("safsdf.error.error");
                        }

                        // The counter starts on the first main page, matching the tab styling
                        // reset in onResume.
                        pageIndicator.setText("1/" + mainImages.size());
                        if(!companies.get("out").toString().equals("[]")){
                            JSONArray companyArray = new JSONArray(companies.get("out").toString());
                            for(int i = 0; i < companyArray.length();i++){
                                outImages.add(companyArray.get(i).toString());
                                allImages.add(companyArray.get(i).toString());
                            }
                        }else{
                            outImages.add("safsdf.error.error");
                            allImages.add("safsdf.error.error");
                        }
                        if(!companies.get("design").toString().equals("[]")){
                            JSONArray companyArray = new JSONArray(companies.get("design").toString());
                            for(int i = 0; i < companyArray.length();i++){
                                designImages.add(companyArray.get(i).toString());
                                allImages.add(companyArray.get(i).toString());
                            }
                        }else{
                            designImages.add("safsdf.error.error");
                            allImages.add("safsdf.error.error");
                        }

                        // Must run before the adapter is built. DetailPageAdapter receives
                        // imageViews and allImages together and pairs them by position, so their
                        // lengths must match.
                        initPageViews(allImages.size());

                        // Registered once the group lists exist, because onPageSelected reads
                        // their sizes.
                        viewPager.addOnPageChangeListener(PublishDetailActivity.this);
                        pageAdapter = new DetailPageAdapter(PublishDetailActivity.this, imageViews, allImages, 2);
                        viewPager.setAdapter(pageAdapter);

                        // Cleared in place because agentAdapter holds this same list object.
                        agents.clear();
                        // agentInfo is cast straight to JSONArray, so the reply must carry an
                        // actual array there rather than array text.
                        JSONArray jsonArray = (JSONArray) jsonObject.get("agentInfo");
                        if (jsonArray.length() > 0){
                            agentList.setVisibility(View.VISIBLE);
                            agentEmptyView.setVisibility(View.GONE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element is reparsed from its text into a standalone
                                // JSONObject before its fields are read.
                                JSONObject agentObject = new JSONObject(jsonArray.get(i).toString());
                                System.out.println(agentObject);
                                // The house id comes from the parent reply, not the agent entry,
                                // so every agent carries the listing's houseId. The call request
                                // later sends it from firstAgent.
                                AgentListEntity agent = new AgentListEntity(
                                        agentObject.get("userId").toString(),
                                        agentObject.get("userName").toString(),
                                        agentObject.get("phoneNum").toString(),
                                        agentObject.get("canPhoneStatus").toString(),
                                        agentObject.get("publishId").toString(),
                                        agentObject.get("avatar").toString(),
                                        agentObject.get("hasFocus").toString(),
                                        jsonObject.get("houseId").toString(),
                                        agentObject.get("agentCertType").toString(),
                                        agentObject.get("agentYear").toString(),
                                        agentObject.get("mlb").toString(),
                                        agentObject.get("activenessValue").toString()
                                );
                                agents.add(agent);
                                // Only the first agent drives the bottom bar: avatar, call button
                                // colour, IM id and chat permission.
                                if(i == 0){
                                    firstAgent = agent;
                                    // Disk caching is off for the avatar, so Glide fetches it
                                    // again on each reload.
                                    RequestOptions requestOptions = new RequestOptions()
                                            .placeholder(R.mipmap.img_loading)
                                            .error(R.mipmap.img_load_error)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                                    Glide.with(PublishDetailActivity.this)
                                            .load(firstAgent.getImgUrl())
                                            .apply(requestOptions)
                                            .into(avatarImage);
                                    // "0" greys the call button and "1" colours it; any other
                                    // status leaves the previous colour. The colour only signals
                                    // the status, because the click handler does not read it.
                                    if(firstAgent.getCanPhoneStatus().equals("0")){
                                        callButton.setBackgroundColor(Color.parseColor("#666666"));
                                    }else if(firstAgent.getCanPhoneStatus().equals("1")){
                                        callButton.setBackgroundColor(Color.parseColor("#5846ee"));
                                    }
                                    //设置IM相关
                                    imId = agentObject.getString("IMId");
                                    // Only "0" disables chat; every other status enables it.
                                    if("0".equals(agentObject.get("canChatStatus").toString())){
                                        chatButton.setBackgroundColor(Color.parseColor("#666666"));
                                        canChat = false;
                                    }else{
                                        chatButton.setBackgroundColor(Color.parseColor("#5846ee"));
                                        canChat = true;
                                    }
                                }
                            }
                            // Notified once, after all agents are in the list.
                            agentAdapter.notifyDataSetChanged();
                        }else{
                            agentList.setVisibility(View.GONE);
                            agentEmptyView.setVisibility(View.VISIBLE);
                        }
                        // otherPublishList is stored as the raw text of each element. The item
                        // click parses that text again to find the publishId.
                        JSONArray publishesArray = (JSONArray) jsonObject.get("otherPublishList");
                        otherPublishes.clear();
                        if(publishesArray.length() > 0){
                            otherList.setVisibility(View.VISIBLE);
                            otherEmptyView.setVisibility(View.GONE);
                            for (int i = 0; i < publishesArray.length(); i++) {
                                otherPublishes.add(publishesArray.get(i).toString());
                            }
                            otherAdapter.notifyDataSetChanged();
                        }else{
                            otherList.setVisibility(View.GONE);
                            otherEmptyView.setVisibility(View.VISIBLE);
                        }
                        // Returns the scroll view to the top after the content changes. A listing
                        // opened from the related list therefore starts at the header.
                        scrollView.smoothScrollTo(0, 0);
                        // Started last so that mainImages is already filled; its result comes back
                        // later as code 6.
                        loadThumbnail();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    Toast.makeText(PublishDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Shows the server's message and switches the icon and flag together. The next
                    // tap on the collect area then sends a removal.
                    collectIcon.setBackgroundResource(R.drawable.detail_collected);
                    collected = true;
                    break;
                case 3:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // collectionStatus "1" means collected; any other value shows the empty
                        // icon and clears the flag.
                        if(jsonObject.get("collectionStatus").toString().equals("1")){
                            collectIcon.setBackgroundResource(R.drawable.detail_collected);
                            collected = true;
                        }else{
                            collectIcon.setBackgroundResource(R.drawable.detail_collect);
                            collected = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    Toast.makeText(PublishDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Mirrors code 2 for a successful removal, so the next tap adds the listing
                    // again.
                    collectIcon.setBackgroundResource(R.drawable.detail_collect);
                    collected = false;
                    break;
                case 5:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // The share reply supplies the page link and the card title. shareToWeixin
                        // takes the description from the title already on screen.
                        String shareUrl = jsonObject.get("shareUrl").toString();
                        String shareTitle = jsonObject.get("shareTitle").toString();
                        shareToWeixin(shareUrl, shareScene, shareTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    // Shrinks the freshly decoded bitmap once, then allows sharing.
                    compressThumb();
                    shareReady = true;
                    break;
                case 7:
                    // Posted when a share option is tapped, before the login check, so the hint
                    // also shows when the user is sent to log in.
                    Toast.makeText(PublishDetailActivity.this, "房源详情的内容已经复制到剪切板，记得粘贴到朋友圈评论区霸屏哦！", Toast.LENGTH_LONG).show();
                    break;
                case 8:
                    // Looks up the existing one-to-one conversation with the first agent's IM id.
                    // The same empty app key is passed for lookup, creation and the ChatActivity
                    // extra.
                    Conversation conv = JMessageClient.getSingleConversation(imId, "");
                    // null means no conversation with this agent exists yet.
                    if(conv == null){
                        conv = Conversation.createSingleConversation(imId, "");
                        //更新会话界面
                        EventBus.getDefault().post(new Event.Builder()
                                .setType(EventType.createConversation)
                                .setConversation(conv).build());
                    }

                    // The opening message carries the listing title, the price as displayed and
                    // the publishId.
                    cn.jpush.im.android.api.model.Message message = conv.createSendMessage(new TextContent(titleText.getText().toString() + " " + priceText.getText().toString() + " 点击查看房源详情：" + publishId));
                    message.setOnSendCompleteCallback(new BasicCallback() {
                        @Override
                        public void gotResult(int i, String s) {
                            // ChatActivity opens only when the send completes with code 0; any
                            // other code leaves the user on this page without a notice.
                            if ( i == 0){
                                Intent intent = new Intent(PublishDetailActivity.this, ChatActivity.class);
                                // The chat title is the first agent's user name, the same agent
                                // whose imId is the target.
                                intent.putExtra("conv_title", agents.get(0).getUserName());
                                intent.putExtra("targetId", imId);
                                intent.putExtra("targetAppKey", "");
                                startActivity(intent);
                            }
                        }
                    });
                    MessageSendingOptions options = new MessageSendingOptions();
                    options.setRetainOffline(true);
                    options.setNeedReadReceipt(false);

                    // 消息发送
                    JMessageClient.sendMessage(message);
                    break;
            }
        }
    };

    /**
     * Sets the flag and shows a progress indicator. Any later handler message hides it again.
     */
    private void showLoading() {
        loading = true;
        ProgressModule.showProgress(PublishDetailActivity.this, "努力加载中！您稍候", false);
    }

    /**
     * handleMessage calls this for every code, so any reply, success or error, clears the
     * indicator.
     */
    private void hideLoading() {
        loading = false;
        ProgressModule.dismissProgress();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_detail);
        // From Lollipop on, the layout extends under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The support action bar is hidden; the layout's own back area finishes the activity.
        this.getSupportActionBar().hide();
        // Views must be bound before listeners are attached, since every listener is registered on
        // a field that bindViews fills.
        bindViews();
        bindListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Styles the main tab as selected, matching the counter that the next detail reply sets to
        // the first main image.
        mainTabText.setTextSize(15);
        mainTabText.setTextColor(Color.parseColor("#333333"));
        outTabText.setTextSize(12);
        outTabText.setTextColor(Color.parseColor("#999999"));
        designTabText.setTextSize(12);
        designTabText.setTextColor(Color.parseColor("#999999"));
        // Runs on every resume, so the details and collection state are fetched again after
        // returning from other screens such as login.
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Looks up each view field in activity_publish_detail. It must run after setContentView, which
     * onCreate calls first.
     */
    private void bindViews() {
        otherList = (ListView)findViewById(R.id.other_list);
        agentList = (ListView)findViewById(R.id.agent_list);
        pageIndicator = (TextView)findViewById(R.id.page_indicator);
        titleText = (TextView)findViewById(R.id.title_text);
        priceText = (TextView)findViewById(R.id.total_price);
        roomInfoText = (TextView)findViewById(R.id.room_info);
        acreageText = (TextView)findViewById(R.id.house_acreage);
        unitPriceText = (TextView)findViewById(R.id.unit_price);
        orientationText = (TextView)findViewById(R.id.orientation);
        floorText = (TextView)findViewById(R.id.house_floor);
        typeText = (TextView)findViewById(R.id.house_type);
        ownerText = (TextView)findViewById(R.id.owner_ship);
        limitYearText = (TextView)findViewById(R.id.limit_year);
        decorationText = (TextView)findViewById(R.id.decoration);
        villageText = (TextView)findViewById(R.id.village_name);
        maskedText = (TextView)findViewById(R.id.masked_village_name);
        backLayout = (RelativeLayout)findViewById(R.id.back_layout);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        descText = (TextView)findViewById(R.id.desc);
        mainTab = (RelativeLayout)findViewById(R.id.main_tab);
        outTab = (RelativeLayout)findViewById(R.id.out_tab);
        designTab = (RelativeLayout)findViewById(R.id.design_tab);
        agentEmptyView = (LinearLayout)findViewById(R.id.agent_empty_view);
        otherEmptyView = (LinearLayout)findViewById(R.id.other_empty_view);
        mainTabText = (TextView)findViewById(R.id.main_tab_text);
        outTabText = (TextView)findViewById(R.id.out_tab_text);
        designTabText = (TextView)findViewById(R.id.design_tab_text);
        labelGroup = (TextViewGroup) findViewById(R.id.labels);
        collectLayout = (RelativeLayout)findViewById(R.id.collect_layout);
        collectIcon = (ImageView)findViewById(R.id.collect_icon);
        houseCodeText = (TextView)findViewById(R.id.house_code);
        reportLayout = (LinearLayout) findViewById(R.id.report_layout);
        sellPointText = (TextView) findViewById(R.id.sell_point);
        attitudeText = (TextView) findViewById(R.id.attitude);
        matchingText = (TextView) findViewById(R.id.matching);
        chatButton = (Button) findViewById(R.id.chat_button);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        houseCodeLayout = (LinearLayout) findViewById(R.id.house_code_layout);
        buildingTypeText = (TextView) findViewById(R.id.building_type);
        certYearText = (TextView) findViewById(R.id.cert_year);
        isOnlyText = (TextView) findViewById(R.id.is_only);
        elevatorText = (TextView) findViewById(R.id.elevator);
        elevatorHouseNumText = (TextView) findViewById(R.id.elevator_house_num);
        commissionText = (TextView) findViewById(R.id.commission);
        callButton = (Button) findViewById(R.id.call_button);
        avatarImage = (CircleImageView) findViewById(R.id.avatar);
        createYearText = (TextView) findViewById(R.id.create_year);
        shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
    }

    /**
     * Appends length full-size, fit-centred ImageViews to imageViews. It does not clear the list,
     * so it relies on loadData having replaced imageViews before the detail reply.
     */
    private void initPageViews(int length) {
        ImageView imageView;
        for (int i = 0; i < length; i++) {
            imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT,
                    ViewPager.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViews.add(imageView);
        }
    }

    /**
     * Picks the listing id, logs into the IM service when credentials are stored, resets the lists
     * and adapters, and queues the three listing requests.
     */
    private void loadData(){


        Intent appLinks = getIntent();
        Uri appLinkUri = appLinks.getData();
        // Read from the app's stored preferences; an empty string means the user is not logged in.
        String token = SharedPreferencesUtils.getParam(this, "token", "").toString();
        String userId = SharedPreferencesUtils.getParam(this, "device_const_data_userid", "").toString();
        // A deep link carries the id as the query parameter publishID; otherwise the caller's
        // publishId extra is used.
        if(appLinkUri != null){
            //通过链接打开时从Uri中取房源id
            publishId = appLinkUri.getQueryParameter("publishID");
        }else{
            publishId = getIntent().getStringExtra("publishId");
        }
        // Without a token only a hint is shown. The listing still loads, and the login-only
        // buttons check the token again when tapped.
        if (token == null || token.equals("")) {
            Toast.makeText(PublishDetailActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
        } else {
            String imid = SharedPreferencesUtils.getParam(this, "device_const_data_IMID", "").toString();
            String secret = SharedPreferencesUtils.getParam(this, "device_const_data_IMSecret", "").toString();
            // IM login needs both the stored id and the secret; if either is empty, the same hint
            // is shown instead.
            if(imid.equals("") || secret.equals("")){
                Toast.makeText(PublishDetailActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
            }else{
                loginJMessage(imid, secret);
            }
        }

        // Creates new lists and adapters on each call, which drops the previous listing's agents
        // and related listings before the reply arrives.
        agents = new ArrayList<>();
        agentAdapter = new AgentListAdapter(PublishDetailActivity.this, agents);
        agentList.setAdapter(agentAdapter);
        // The indicator stays up until the first handler message. That may be the collection
        // status reply rather than the detail.
        showLoading();

        imageViews = new ArrayList<>();
        otherPublishes = new ArrayList<>();
        otherAdapter = new AuctionHallAdapter(PublishDetailActivity.this, otherPublishes, 2, false, false, true, false);
        otherList.setAdapter(otherAdapter);

        // Posting with zero delay queues the block behind the current main-thread work. The
        // request itself then runs asynchronously through enqueue.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Uses a 3-second connect timeout; a failed connect reaches onFailure as an
                // IOException.
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();

                String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                // doGetPublishDetail takes the listing id, the stored deviceId as appId and the
                // token. The token is empty for guests.
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doGetPublishDetail")
                        .add("publishId", publishId)
                        .add("appId", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "deviceId", "").toString())
                        .add("token", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString())
                        .build();
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call = mOkHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Runs on an OkHttp thread, so the error text is handed to the handler as
                        // code 0 for the toast.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        ProgressModule.dismissProgress();
                        messageHandler.sendMessage(message);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-success HTTP status sends nothing to the handler.
                        if (response.isSuccessful()) {
                            try {
                                String a = response.body().string();
                                JSONObject jsonObject = new JSONObject(a);
                                System.out.println(jsonObject);
                                // result "OK" forwards data as text under code 1, and "NK"
                                // forwards errorMsg under code 0. Any other result is dropped.
                                if(jsonObject.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = jsonObject.get("data").toString();
                                    messageHandler.sendMessage(message);
                                }else if(jsonObject.getString("result").equals("NK")){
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

        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();

                // The status check sends type "3" with the listing id, the same pair used when
                // adding or removing a collection.
                FormBody formBody = new FormBody.Builder()
                        .add("action", "checkCollectionStatus")
                        .add("appId", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "deviceId", "").toString())
                        .add("id", publishId)
                        .add("type", "3")
                        .add("token", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString())
                        .build();
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call = mOkHttpClient.newCall(request);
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
                        if (response.isSuccessful()) {
                            try {
                                String a = response.body().string();
                                JSONObject jsonObject = new JSONObject(a);
                                System.out.println(a);
                                // On OK the data text goes out as code 3, whose handler reads
                                // collectionStatus.
                                if(jsonObject.getString("result").equals("OK")){
                                    Message message = Message.obtain();
                                    message.what = 3;
                                    message.obj = jsonObject.get("data").toString();
                                    messageHandler.sendMessage(message);
                                }else if(jsonObject.getString("result").equals("NK")){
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
        //这个是添加浏览记录的请求
        new Handler().postDelayed(new Runnable() {
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();

                // The browse record sends only appId, id and type, with no token. An OK reply
                // needs no screen change, so only NK posts a message.
                FormBody formBody = new FormBody.Builder()
                        .add("action", "doAddBrowseRecords")
                        .add("appId", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "deviceId", "").toString())
                        .add("id", publishId)
                        .add("type", "3")
                        .build();
                final Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                final Call call = mOkHttpClient.newCall(request);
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
                        if (response.isSuccessful()) {
                            try {
                                String a = response.body().string();
                                JSONObject jsonObject = new JSONObject(a);
                                if(jsonObject.getString("result").equals("OK")){
                                }else if(jsonObject.getString("result").equals("NK")){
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
     * Attaches all click handlers. Each login-only action reads the token at tap time, so logging
     * in elsewhere takes effect without recreating the screen.
     */
    private void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tab click restyles the three labels, resets the counter to that group's first page
        // and jumps the pager to the group's first index in allImages.
        mainTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainTabText.setTextSize(15);
                mainTabText.setTextColor(Color.parseColor("#333333"));
                outTabText.setTextSize(12);
                outTabText.setTextColor(Color.parseColor("#999999"));
                designTabText.setTextSize(12);
                designTabText.setTextColor(Color.parseColor("#999999"));
                pageIndicator.setText("1/"+mainImages.size());
                viewPager.setCurrentItem(0);
            }
        });

        outTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainTabText.setTextSize(12);
                mainTabText.setTextColor(Color.parseColor("#999999"));
                outTabText.setTextSize(15);
                outTabText.setTextColor(Color.parseColor("#333333"));
                designTabText.setTextSize(12);
                designTabText.setTextColor(Color.parseColor("#999999"));
                pageIndicator.setText("1/"+outImages.size());
                // The out group starts right after the main images. For example, 3 main images put
                // the first out image at index 3.
                viewPager.setCurrentItem(mainImages.size());
            }
        });

        designTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainTabText.setTextSize(12);
                mainTabText.setTextColor(Color.parseColor("#999999"));
                outTabText.setTextSize(12);
                outTabText.setTextColor(Color.parseColor("#999999"));
                designTabText.setTextSize(15);
                designTabText.setTextColor(Color.parseColor("#333333"));
                pageIndicator.setText("1/"+designImages.size());
                // The design group starts after both earlier groups. For example, 3 main and 2 out
                // images put its first page at index 5.
                viewPager.setCurrentItem(mainImages.size() + outImages.size());
            }
        });

        // The collected flag chooses between adding and removing. Both paths show the loading
        // indicator, and their replies arrive as codes 2 and 4.
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                // A guest gets a hint and the login screen instead of a request.
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PublishDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    if(!collected){
                        showLoading();
                        // doAddCollection sends the token with the listing id and type "3".
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                                FormBody formBody = new FormBody.Builder()
                                        .add("action", "doAddCollection")
                                        .add("appId", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "deviceId", "").toString())
                                        .add("token", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString())
                                        .add("id", publishId)
                                        .add("type", "3")
                                        .build();
                                final Request request = new Request.Builder()
                                        .post(formBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                final Call call = mOkHttpClient.newCall(request);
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
                                        if (response.isSuccessful()) {
                                            try {
                                                String a = response.body().string();
                                                JSONObject jsonObject = new JSONObject(a);
                                                // On OK the data text goes to code 2, which toasts
                                                // it and marks the listing collected.
                                                if(jsonObject.getString("result").equals("OK")){
                                                    Message message = Message.obtain();
                                                    message.what = 2;
                                                    message.obj = jsonObject.get("data").toString();
                                                    messageHandler.sendMessage(message);
                                                }else if(jsonObject.getString("result").equals("NK")){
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
                    }else{
                        showLoading();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                                // doRemoveCollection takes the same fields as the add request.
                                FormBody formBody = new FormBody.Builder()
                                        .add("action", "doRemoveCollection")
                                        .add("appId", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "deviceId", "").toString())
                                        .add("token", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString())
                                        .add("id", publishId)
                                        .add("type", "3")
                                        .build();
                                final Request request = new Request.Builder()
                                        .post(formBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                final Call call = mOkHttpClient.newCall(request);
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
                                        if (response.isSuccessful()) {
                                            try {
                                                String a = response.body().string();
                                                JSONObject jsonObject = new JSONObject(a);
                                                System.out.println(jsonObject);
                                                // On OK the data text goes to code 4, which toasts
                                                // it and clears the collected state.
                                                if(jsonObject.getString("result").equals("OK")){
                                                    Message message = Message.obtain();
                                                    message.what = 4;
                                                    message.obj = jsonObject.get("data").toString();
                                                    messageHandler.sendMessage(message);
                                                }else if(jsonObject.getString("result").equals("NK")){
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
                }
            }
        });

        agentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PublishDetailActivity.this, AgentInfoActivity.class);
                // The stored user id is compared with the tapped agent, so AgentInfoActivity
                // receives "1" for the user's own profile and "0" otherwise.
                if(SharedPreferencesUtils.getParam(PublishDetailActivity.this, "device_const_data_userid", "").toString().equals(agents.get(position).getUserId())){
                    intent.putExtra("myself", "1");
                }else {
                    intent.putExtra("myself", "0");
                }
                intent.putExtra("userId", agents.get(position).getUserId());
                startActivity(intent);
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishDetailActivity.this, HouseReportActivity.class);
                // houseId comes from the detail reply.
                intent.putExtra("houseId", houseId);
                startActivity(intent);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入IM聊天界面
                String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PublishDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    // While canChat is false the tap is ignored without any message.
                    if(canChat){
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                                String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                                // doStartChat sends the first agent's id and this house. An OK
                                // reply becomes code 8, which opens or creates the IM
                                // conversation.
                                FormBody formBody = new FormBody.Builder()
                                        .add("action", "doStartChat")
                                        .add("agentId", agents.get(0).getUserId())
                                        .add("houseId", houseId)
                                        .add("token", SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString())
                                        .build();
                                final Request request = new Request.Builder()
                                        .post(formBody)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                final Call call = mOkHttpClient.newCall(request);
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        message.obj = "网络不给力，请刷新";
                                        messageHandler.sendMessage(message);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            try {
                                                String a = response.body().string();
                                                JSONObject jsonObject = new JSONObject(a);
                                                System.out.println(jsonObject);
                                                if(jsonObject.getString("result").equals("OK")){
                                                    Message message = Message.obtain();
                                                    message.what = 8;
                                                    message.obj = jsonObject.get("data").toString();
                                                    messageHandler.sendMessage(message);
                                                }else if(jsonObject.getString("result").equals("NK")){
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
                }
            }
        });

        // Opens another instance of this activity for the tapped related listing; it loads
        // everything through its own onResume.
        otherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject itemObj = new JSONObject(otherPublishes.get(position));
                    //条目是房源
                    Intent intent = new Intent(PublishDetailActivity.this, PublishDetailActivity.class);
                    intent.putExtra("publishId", itemObj.get("publishId").toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        houseCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the empty string counts as logged out here, which is the default the
                // preference read returns.
                if("".equals(SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString())){
                    Toast.makeText(PublishDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PublishDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    // The confirmation view gets the house code as currently displayed, so it
                    // shows the reply's value only once the detail has been handled.
                    CheckHouseCodeConfirmView confirmView = new CheckHouseCodeConfirmView(PublishDetailActivity.this, houseCodeText.getText().toString());
                    confirmView.show();
                }
            }
        });

        //拨打电话事件
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                if (token == null || token.equals("")) {
                    Toast.makeText(PublishDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PublishDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                            // Without an agent there is no one to call, so the runnable exits
                            // before building the request.
                            if (firstAgent == null) {
                                return;
                            }
                            // doCallPhoneMoney must return OK before the dialer opens. houseId
                            // comes from the agent entry, which holds the listing's houseId.
                            FormBody formBody = new FormBody.Builder()
                                    .add("action", "doCallPhoneMoney")
                                    .add("agentId", firstAgent.getUserId())
                                    .add("token", token)
                                    .add("houseId", firstAgent.getHouseId())
                                    .build();
                            final Request request = new Request.Builder()
                                    .post(formBody)
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            final Call call = mOkHttpClient.newCall(request);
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
                                    if (response.isSuccessful()) {
                                        try {
                                            String a = response.body().string();
                                            JSONObject jsonObject = new JSONObject(a);
                                            System.out.println(jsonObject);
                                            if(jsonObject.getString("result").equals("OK")){
                                                // ACTION_DIAL only fills the number into the dialer;
                                                // the user still places the call. The new-task flag
                                                // is set on this intent, which is started from the
                                                // network callback thread.
                                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+firstAgent.getPhoneNumber()));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }else if(jsonObject.getString("result").equals("NK")){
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
            }
        });

        // Copies the description to the clipboard at once, then shows a bottom sheet with
        // timeline, chat and cancel options.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //复制房源描述到剪切板
                ClipboardManager clipboardManager = (ClipboardManager) PublishDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", descText.getText().toString());
                clipboardManager.setPrimaryClip(clipData);
                //弹窗选择
                final Dialog dialog = new Dialog(PublishDetailActivity.this, R.style.dialog_choose);
                View view = LayoutInflater.from(PublishDetailActivity.this).inflate(R.layout.share_choose_layout, null);
                view.findViewById(R.id.friend_circle_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each option closes the dialog and posts code 7 first, so the clipboard
                        // hint shows before the login check.
                        dialog.dismiss();
                        Message message = Message.obtain();
                        message.what = 7;
                        messageHandler.sendMessage(message);
                        // Kept in a field because the scene is only used later, when the share
                        // reply arrives as code 5.
                        shareScene = 1;
                        String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                        if (token == null || token.equals("")) {
                            Toast.makeText(PublishDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(PublishDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }else{
                            //复制描述到剪切板
                            ClipboardManager clipboardManager = (ClipboardManager) PublishDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copied again here, so the clipboard holds the description when the
                            // share request starts.
                            ClipData clipData = ClipData.newPlainText("text", descText.getText().toString());
                            clipboardManager.setPrimaryClip(clipData);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                                    String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                                    // doShareToWxWithoutMoney returns the link and title for
                                    // houseId. On OK the data becomes code 5, which calls
                                    // shareToWeixin with the saved scene.
                                    FormBody formBody = new FormBody.Builder()
                                            .add("action", "doShareToWxWithoutMoney")
                                            .add("token", token)
                                            .add("houseId", houseId)
                                            .build();
                                    final Request request = new Request.Builder()
                                            .post(formBody)
                                            .url(ConstUtils.apiUrl)
                                            .build();
                                    final Call call = mOkHttpClient.newCall(request);
                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = "网络不给力，请刷新";
                                            messageHandler.sendMessage(message);
                                        }
                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String a = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(a);
                                                    if(jsonObject.getString("result").equals("OK")){
                                                        Message message = Message.obtain();
                                                        message.what = 5;
                                                        message.obj = jsonObject.get("data").toString();
                                                        messageHandler.sendMessage(message);
                                                    }else if(jsonObject.getString("result").equals("NK")){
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
                    }
                });
                // The chat option follows the same flow as the timeline option and differs only in
                // the saved scene.
                view.findViewById(R.id.wx_friend_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Message message = Message.obtain();
                        message.what = 7;
                        messageHandler.sendMessage(message);
                        // Scene 0 makes shareToWeixin address a chat instead of the timeline.
                        shareScene = 0;
                        String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                        if (token == null || token.equals("")) {
                            Toast.makeText(PublishDetailActivity.this, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(PublishDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }else {
                            //复制描述到剪切板
                            ClipboardManager clipboardManager = (ClipboardManager) PublishDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("text", descText.getText().toString());
                            clipboardManager.setPrimaryClip(clipData);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                                    String token = SharedPreferencesUtils.getParam(PublishDetailActivity.this, "token", "").toString();
                                    FormBody formBody = new FormBody.Builder()
                                            .add("action", "doShareToWxWithoutMoney")
                                            .add("token", token)
                                            .add("houseId", houseId)
                                            .build();
                                    final Request request = new Request.Builder()
                                            .post(formBody)
                                            .url(ConstUtils.apiUrl)
                                            .build();
                                    final Call call = mOkHttpClient.newCall(request);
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
                                            if (response.isSuccessful()) {
                                                try {
                                                    String a = response.body().string();
                                                    JSONObject jsonObject = new JSONObject(a);
                                                    if (jsonObject.getString("result").equals("OK")) {
                                                        Message message = Message.obtain();
                                                        message.what = 5;
                                                        message.obj = jsonObject.get("data").toString();
                                                        messageHandler.sendMessage(message);
                                                    } else if (jsonObject.getString("result").equals("NK")) {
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
                    }
                });
                // Cancel only closes the sheet; the description stays on the clipboard.
                view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(true);
                // The window is adjusted after show, so the attribute copy taken below reflects
                // the dialog's current values.
                dialog.show();//显示对话框
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();

                // A colour of 0 is fully transparent, so only the inflated layout itself is
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                // Starting from a copy keeps every other attribute. Only width, height and gravity
                // change, giving a full-width sheet anchored at the bottom.
                lp.copyFrom(window.getAttributes()); //获取对话框当前的参值
                //设置宽度
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(lp);
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Maps the global page index to a group by comparing it with cumulative sizes, then shows the
     * position within that group. With 3 main, 2 out and 4 design images, index 4 falls in out and
     * shows 2/2, and index 6 falls in design and shows 2/4.
     */
    @Override
    public void onPageSelected(int i) {
        if(i < mainImages.size()){
            mainTabText.setTextSize(15);
            mainTabText.setTextColor(Color.parseColor("#333333"));
            outTabText.setTextSize(12);
            outTabText.setTextColor(Color.parseColor("#999999"));
            designTabText.setTextSize(12);
            designTabText.setTextColor(Color.parseColor("#999999"));
            // The index is zero-based, so the counter adds 1 and page 0 shows 1/n.
            pageIndicator.setText(i+1+"/"+mainImages.size());
        }else if(i < mainImages.size() + outImages.size()){
            mainTabText.setTextSize(12);
            mainTabText.setTextColor(Color.parseColor("#999999"));
            outTabText.setTextSize(15);
            outTabText.setTextColor(Color.parseColor("#333333"));
            designTabText.setTextSize(12);
            designTabText.setTextColor(Color.parseColor("#999999"));
            pageIndicator.setText(i+1-mainImages.size()+"/"+outImages.size());
        }else{
            mainTabText.setTextSize(12);
            mainTabText.setTextColor(Color.parseColor("#999999"));
            outTabText.setTextSize(12);
            outTabText.setTextColor(Color.parseColor("#999999"));
            designTabText.setTextSize(15);
            designTabText.setTextColor(Color.parseColor("#333333"));
            pageIndicator.setText(i+1-mainImages.size()-outImages.size()+"/"+designImages.size());
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Sends a web-page card to WeChat only after the thumbnail is ready. Otherwise it shows the
     * loading toast and sends nothing.
     */
    private void shareToWeixin(String url, int wxScene, String title) {
        if(shareReady){
            // A fresh API object is created on each call, using the app id passed here.
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            // The card title comes from the share reply; the description is the listing title
            // shown on screen.
            msg.description = titleText.getText().toString();
            // Runs the size check again before attaching the bitmap; a bitmap already within the
            // limit is left unchanged.
            compressThumb();
            msg.setThumbImage(thumbBitmap);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // A millisecond timestamp longer than ten characters keeps only its first ten,
            // dropping the trailing digits.
            String transaction = String.valueOf(System.currentTimeMillis());
            //transaction截取为最多10位
            if(transaction.length() > 10){
                req.transaction = transaction.substring(0, 10);
            }else{
                req.transaction = transaction;
            }
            req.message = msg;
            // Scene 0 sends to a chat and 1 to the timeline; any other value leaves the request's
            // default scene.
            if(wxScene == 0){
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }else if(wxScene == 1){
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // The boolean only reports whether the request was handed over; it is printed and not
            // acted on.
            boolean result = api.sendReq(req);
            System.out.println("result="+result);
        }else{
            // Reached while the thumbnail is still loading or if it never decoded.
            Toast.makeText(this, "努力加载中！您稍候", Toast.LENGTH_SHORT).show();
        }
    }

    //调整缩略图的大小，压缩到约25KB以内
    private void compressThumb() {
        // Measures the bitmap by encoding it as PNG in memory. PNG is lossless, so the quality
        // value has no effect on the byte count.
        ByteArrayOutputStream ops1 = new ByteArrayOutputStream();
        thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, ops1);
        // Integer division rounds down to whole kilobytes, so anything below 26 KB counts as
        // within the limit.
        int thumbSize = ops1.toByteArray().length / 1024;
        if(thumbSize > 25){
            // Dividing each side by the square root of the ratio divides the pixel count by the
            // ratio. For 100 KB the ratio is 4 with a root of 2, so a 400 by 300 bitmap becomes
            // 200 by 150. The result is not measured again in this pass.
            double reatio = thumbSize / 25.0;
            thumbBitmap = scaleBitmap(thumbBitmap, thumbBitmap.getWidth() / Math.sqrt(reatio), thumbBitmap.getHeight() / Math.sqrt(reatio));
        }
    }

    /**
     * The two values act as target width and height in pixels, not factors: each scale is the
     * target over the current size. For a 400 by 300 origin with targets 200 and 150, both scales
     * are 0.5. The true argument asks for filtering while scaling.
     */
    public static Bitmap scaleBitmap(Bitmap origin, double ratioWidth, double ratioHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) ratioWidth / width, (float) ratioHeight / height);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    /**
     * Downloads the first main image as the share thumbnail. A placeholder entry skips the
     * download, which leaves sharing disabled.
     */
    private void loadThumbnail(){
        // Without a main picture the list holds a placeholder, not a URL: no thumbnail then.
        if (okhttp3.HttpUrl.parse(mainImages.get(0)) == null) return;
        OkHttpClient mOkHttpClient = new OkHttpClient();

        Request request = new Request.Builder()
                .url(mainImages.get(0)
                        .toString())
                .build();
        final Call call = mOkHttpClient.newCall(request);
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
                // The body is decoded on the OkHttp thread straight into thumbBitmap. Only a
                // successful decode posts code 6, so a body that does not decode leaves shareReady
                // false.
                InputStream inputStream = response.body().byteStream();
                thumbBitmap = BitmapFactory.decodeStream(inputStream);
                if (thumbBitmap != null) {
                    Message message = Message.obtain();
                    message.what = 6;
                    messageHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Logs into JMessage with the stored IM id and secret, showing a loading dialog until the
     * callback returns.
     */
    private void loginJMessage(String username, String password) {
        final Dialog dialog = DialogCreator.createLoadingDialog(this, getString(R.string.logining));
        dialog.show();
        JMessageClient.login(username, password, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String loginDesc) {
                if (responseCode == 0) {
                    dialog.dismiss();
                    // On success the password is cached, and the avatar file path is stored, or
                    // null when there is no avatar file.
                    SharePreferenceManager.setCachedPsw(password);
                    // 同步头像到本地
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    File avatarFile = myInfo.getAvatarFile();
                    if (avatarFile != null) {
                        SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                    } else {
                        SharePreferenceManager.setCachedAvatarPath(null);
                    }
                    // 获取用户的username和appkey，然后保存其用户信息到local
                    String username = myInfo.getUserName();
                    String appKey = myInfo.getAppKey();
                    // A local user record is saved only when none exists for this username and app
                    // key, so repeated logins do not add duplicates.
                    UserEntry user = UserEntry.getUser(username, appKey);
                    if (null == user) {
                        UserEntry userEntry = new UserEntry(username, appKey);
                        userEntry.save();
                    }
                } else {
                    // Any non-zero response code dismisses the dialog and shows the login hint.
                    dialog.dismiss();
                    Toast.makeText(PublishDetailActivity.this, "部分功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
