/*
 * Shows the user's coupons in two collapsible sections, unused and used, and reloads them from the
 * server each time the screen resumes. onCreate sets up the window, binds views and attaches click
 * listeners. onResume calls loadCoupons, which resets both lists and adapters and sends an OkHttp
 * form POST. The network callbacks run off the main thread, so they only post Messages to
 * messageHandler, which fills the lists, toggles the empty views and sets the expanded state on
 * the UI thread. The header listeners and the handler share the usedExpanded and unusedExpanded
 * flags, which keep each arrow image matched to its container's visibility.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyCouponsListAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.ListViewForScrollView;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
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

public class MyCoupnsListActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private RelativeLayout usedHeader;
    private RelativeLayout unusedHeader;
    private RelativeLayout usedContainer;
    private RelativeLayout unusedContainer;
    private ImageView usedArrow;
    private ImageView unusedArrow;
    /**
     * True while the used container is shown. Header taps flip it, and each handled load result
     * sets it to true.
     */
    private boolean usedExpanded;
    private boolean unusedExpanded;
    private LinearLayout usedEmptyView;
    private LinearLayout unusedEmptyView;
    private ListViewForScrollView usedListView;
    private ListViewForScrollView unusedListView;
    private MyCouponsListAdapter usedAdapter;
    private MyCouponsListAdapter unusedAdapter;
    /**
     * Each element is the JSON text of one entry from the response's "noUsed" array, appended in
     * messageHandler.
     */
    private ArrayList<String> unusedCoupons;
    private ArrayList<String> usedCoupons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupns_list);
        // On API 21 and above the layout is drawn under a transparent status bar; older versions
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView=getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();

        // initViews must run before setListeners, because the listeners are attached to the fields
        // it fills; loadCoupons in onResume also relies on those fields.
        initViews();
        setListeners();
    }

    // 每次页面可见时重新加载优惠券列表
    @Override
    protected void onResume() {
        super.onResume();
        loadCoupons();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.my_coupons_list_back_layout);
        usedHeader = (RelativeLayout) findViewById(R.id.my_coupons_list_used_header);
        unusedHeader = (RelativeLayout) findViewById(R.id.my_coupons_list_unused_header);
        usedContainer = (RelativeLayout) findViewById(R.id.my_coupons_list_used_container);
        unusedContainer = (RelativeLayout) findViewById(R.id.my_coupons_list_unused_container);
        usedArrow = (ImageView) findViewById(R.id.my_coupons_list_used_arrow_image);
        unusedArrow = (ImageView) findViewById(R.id.my_coupons_list_unused_arrow_image);
        unusedEmptyView = (LinearLayout) findViewById(R.id.my_coupons_list_unused_empty_layout);
        unusedListView = (ListViewForScrollView) findViewById(R.id.my_coupons_list_unused_list_view);
        usedEmptyView = (LinearLayout) findViewById(R.id.my_coupons_list_used_empty_layout);
        usedListView = (ListViewForScrollView) findViewById(R.id.my_coupons_list_used_list_view);
    }

    /**
     * Each call builds fresh lists and adapters, so items from an earlier resume disappear before
     * the new response arrives.
     */
    public void loadCoupons() {
        usedCoupons = new ArrayList<>();
        usedAdapter = new MyCouponsListAdapter(this, usedCoupons);
        usedListView.setAdapter(usedAdapter);

        unusedCoupons = new ArrayList<>();
        unusedAdapter = new MyCouponsListAdapter(this, unusedCoupons);
        unusedListView.setAdapter(unusedAdapter);

        SharedPreferencesUtils.getParam(this, "token", "").toString();

        /**  ----  调用接口更新部分   ----  */
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // Connection attempts give up after 3 seconds, and onFailure then reports the
                // network message via code 0.
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                // The token comes from shared preferences and is an empty string when none is
                // stored.
                final String token = SharedPreferencesUtils.getParam(MyCoupnsListActivity.this, "token", "").toString();
                final FormBody requestBody = new FormBody.Builder()
                        .add("action", "doGetUserCouponsList")
                        .add("token", token)
                        .build();

                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                // These callbacks run on an OkHttp worker thread, so they never touch views
                // directly; every outcome is routed through messageHandler.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response sends no message, so the freshly reset lists stay
                        // empty.
                        if (response.isSuccessful()){
                            try {
                                String result = response.body().string();
                                JSONObject objects =new JSONObject(result);
                                // Only "OK" and "NK" are handled; any other result value produces
                                // no message.
                                if(objects.getString("result").equals("OK")) {
                                    String result2 = objects.get("data").toString();
                                    // An empty data array means the user has no coupons and sends
                                    // code 2. Otherwise data is expected to be an object, e.g.
                                    // {"noUsed":[...],"used":[]}, whose text goes out as code 1.
                                    if (!result2.equals("[]")){
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        message.obj = result2;
                                        messageHandler.sendMessage(message);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = 2;
                                        messageHandler.sendMessage(message);
                                    }
                                } else if (objects.getString("result").equals("NK")){
                                    Message message = Message.obtain();
                                    message.what = 0;
                                    // The server's errorMsg is shown to the user as a toast
                                    // through code 0.
                                    message.obj = objects.getString("errorMsg");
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
     * Created in a field initializer on the main thread, so handleMessage runs on the UI thread.
     * Code 0 shows a toast, code 1 fills the lists, and code 2 shows both empty states.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Toast.makeText(MyCoupnsListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1: {
                    unusedEmptyView.setVisibility(View.GONE);
                    // Clearing before adding keeps a single response's items, even if two loads
                    // overlap and both responses reach the current lists.
                    unusedCoupons.clear();
                    usedEmptyView.setVisibility(View.GONE);
                    usedCoupons.clear();
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        // A missing "noUsed" key throws JSONException, which skips straight to the
                        // catch, so the used section is not filled either.
                        JSONArray jsonArray = (JSONArray) jsonObject.get("noUsed");
                        // An empty array leaves the list empty and shows the empty view instead.
                        if (jsonArray.length() > 0) {
                            for(int i = 0; i < jsonArray.length(); i++) {
                                unusedCoupons.add(jsonArray.get(i).toString());
                            }
                            unusedAdapter.notifyDataSetChanged();
                        } else {
                            unusedEmptyView.setVisibility(View.VISIBLE);
                        }

                        JSONArray jsonArray1 = (JSONArray) jsonObject.get("used");
                        if (jsonArray1.length() > 0) {
                            for(int i = 0; i < jsonArray1.length(); i++) {
                                usedCoupons.add(jsonArray1.get(i).toString());
                            }
                            usedAdapter.notifyDataSetChanged();
                        } else {
                            usedEmptyView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // After every successful load the used section opens and the unused section
                    // collapses, and the flags are set to match so the next header tap toggles
                    // correctly.
                    usedContainer.setVisibility(View.VISIBLE);
                    usedArrow.setBackgroundResource(R.drawable.order_up_arrow);
                    usedExpanded = true;
                    unusedContainer.setVisibility(View.GONE);
                    unusedArrow.setBackgroundResource(R.drawable.order_down_arrow);
                    unusedExpanded = false;
                    break;
                }
                // Both sections show their empty views, with the same open and collapsed layout as
                // code 1.
                case 2: {
                    unusedEmptyView.setVisibility(View.VISIBLE);
                    usedEmptyView.setVisibility(View.VISIBLE);
                    usedContainer.setVisibility(View.VISIBLE);
                    usedArrow.setBackgroundResource(R.drawable.order_up_arrow);
                    usedExpanded = true;
                    unusedContainer.setVisibility(View.GONE);
                    unusedArrow.setBackgroundResource(R.drawable.order_down_arrow);
                    unusedExpanded = false;
                    break;
                }
                default:
            }
        }
    };

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        unusedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read before it is flipped. The up arrow marks an expanded section
                // and the down arrow a collapsed one.
                if (unusedExpanded) {
                    unusedContainer.setVisibility(View.GONE);
                    unusedArrow.setBackgroundResource(R.drawable.order_down_arrow);
                } else {
                    unusedContainer.setVisibility(View.VISIBLE);
                    unusedArrow.setBackgroundResource(R.drawable.order_up_arrow);
                }
                unusedExpanded = !unusedExpanded;
            }
        });

        usedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the unused header, applied to the used container, arrow and flag.
                if (usedExpanded) {
                    usedContainer.setVisibility(View.GONE);
                    usedArrow.setBackgroundResource(R.drawable.order_down_arrow);
                } else {
                    usedContainer.setVisibility(View.VISIBLE);
                    usedArrow.setBackgroundResource(R.drawable.order_up_arrow);
                }
                usedExpanded = !usedExpanded;
            }
        });
    }
}
