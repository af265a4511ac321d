/*
 * Hosts three pages in a NoPreloadViewPager: a share list, the user's housing resources, and an
 * article list. Each page is a nested activity started through a LocalActivityManager, and its
 * decor view is used as the pager page. createView binds the views and creates the manager.
 * initView wires the tab clicks and the agent button. initListener builds the pages, and initPages
 * installs the page-change listener at its end. Whenever a page is selected, the listener moves
 * the tab highlight and calls refreshData on that page's activity. The agent button fetches the
 * user's info over HTTP, hands the result to messageHandler on the main thread, and either opens
 * publishing or asks the user to finish agent authentication.
 */
package com.example.fanglala.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Activity.AgentAuActivity;
import com.example.fanglala.Activity.ArticleListActivity;
import com.example.fanglala.Activity.MyHousingResourcesActivity;
import com.example.fanglala.Activity.MyShareActivity;
import com.example.fanglala.Activity.PublishActivity;
import com.example.fanglala.Activity.UpdateAgentAuActivity;
import com.example.fanglala.Adapter.PageAdapter.ActivityAdapter;
import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.NoPreloadViewPager;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseResourceFragment extends BasicFragment{

    /**
     * Sliding is turned off in initListener, so pages change only through the tab clicks and the
     * setCurrentItem calls below.
     */
    private NoPreloadViewPager viewPager;
    private List<View> pageViews;
    //管理嵌套的ACtivity生命周期
    private LocalActivityManager activityManager;
    private ActivityAdapter pagerAdapter;

    private RelativeLayout userInfoButton;
    private RelativeLayout agentLayout;
    /**
     * Index of the selected page, 0 to 2. It is reset to 0 on each loadData, and onResume uses it
     * to refresh the page that is showing.
     */
    private int currentPage = 0;
    private RelativeLayout firstIndicator;
    private RelativeLayout secondIndicator;
    private RelativeLayout thirdIndicator;
    private LinearLayout firstTabLayout;
    private LinearLayout secondTabLayout;
    private LinearLayout thirdTabLayout;
    private TextView firstTabLabel;
    private TextView secondTabLabel;
    private TextView thirdTabLabel;
    private NoPreloadViewPager.OnPageChangeListener pageChangeListener;

    /**
     * These strings are only ids for the activity manager. Id 0 holds the MyShareActivity page, id
     * 1 holds MyHousingResourcesActivity, and id 2 holds ArticleListActivity. notifyPageSelected
     * looks them up by the same index.
     */
    private String[] pageActivityNames = new String[]{"MyHousingResourcesActivity","MyShareActivity","ArticleListActivity"};
    /**
     * 房源资源界面 不可见
     */
    @Override
    protected void onInvisible() {
        //必须在一开始就重置状态
        firstVisit = true;
    }

    public static HouseResourceFragment newInstance() {
        return new HouseResourceFragment();
    }
    @Override
    protected void loadData() {
        System.out.println("Fragment3已可见，加载数据");
        // Each time the fragment becomes visible, it rereads the agent flag and returns to page 0
        // without animation. notifyPageSelected is called directly, so the first page refreshes
        // without relying on the listener.
        tag = "HouseResourceFragment";
        updateAgentViews();
        currentPage = 0;
        viewPager.setCurrentItem(currentPage, false);
        notifyPageSelected(currentPage);
    }
    @Override
    protected void initListener() {
        System.out.println("HouseResourceFragment first time");
        pagerAdapter = null;
        // pageChangeListener is still unset when this runs the first time. initPages installs the
        // real listener once it has built the pages.
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setSlide(false);
        pageViews = null;
        initPages();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resourceView = inflater.inflate(R.layout.fragment_housing_resources,container,false);

        //管理嵌套的ACtivity生命周期
        activityManager = new LocalActivityManager(getActivity(), true);
        // Lets the nested activities restore any state saved with this fragment.
        activityManager.dispatchCreate(savedInstanceState);
        secondTabLabel = (TextView) resourceView.findViewById(R.id.my_share_label);
        secondTabLayout = (LinearLayout) resourceView.findViewById(R.id.second_tab_layout);
        secondIndicator = (RelativeLayout) resourceView.findViewById(R.id.second_indicator);
        // agentLayout is looked up by the id third_indicator, while thirdIndicator comes from
        // house_agent_info and userInfoButton from agent_layout.
        agentLayout = (RelativeLayout) resourceView.findViewById(R.id.third_indicator);
        firstTabLabel = (TextView) resourceView.findViewById(R.id.my_housing_resources_label);
        firstTabLayout = (LinearLayout) resourceView.findViewById(R.id.first_tab_layout);
        firstIndicator = (RelativeLayout) resourceView.findViewById(R.id.first_indicator);
        thirdTabLabel = (TextView) resourceView.findViewById(R.id.article_label);
        thirdTabLayout = (LinearLayout) resourceView.findViewById(R.id.third_tab_layout);
        thirdIndicator = (RelativeLayout) resourceView.findViewById(R.id.house_agent_info);
        viewPager = (NoPreloadViewPager) resourceView.findViewById(R.id.viewpager);

        userInfoButton = (RelativeLayout) resourceView.findViewById(R.id.agent_layout);

        return resourceView;
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        System.out.println("Fragment3 initEvent");
        secondTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab clicks jump straight to a page index with no animation. The resulting page
                // change is handled by pageChangeListener.
                viewPager.setCurrentItem(1, false);
            }
        });
        firstTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0, false);
            }
        });
        thirdTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2, false);
            }
        });
        userInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //查询用户信息，根据经纪人认证状态决定下一步
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If no token is stored, an empty token is sent and the server's reply
                        // decides the outcome.
                        String token = SharedPreferencesUtils.getParam(hostActivity, "token", "").toString();
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                        FormBody body = new FormBody.Builder().add("action", "doGetUserInfo").add("token", token).build();
                        client.newCall(new Request.Builder().post(body).url(ConstUtils.apiUrl).build())
                                .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Network failure: what 0 carries the text to show as a toast.
                                Message message = Message.obtain();
                                message.what = 0;
                                message.obj = "网络不给力，请刷新";
                                messageHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Only "OK" (what 1, with the data string) and "NK" (what 0, with
                                // errorMsg) produce a message. A non-success HTTP status, any
                                // other result value, or malformed JSON only logs, so the user
                                // sees nothing.
                                if (response.isSuccessful()) {
                                    try {
                                        JSONObject object = new JSONObject(response.body().string());
                                        System.out.println(object);
                                        if (object.getString("result").equals("OK")) {
                                            Message message = Message.obtain();
                                            message.what = 1;
                                            message.obj = object.getString("data");
                                            messageHandler.sendMessage(message);
                                        } else if (object.getString("result").equals("NK")) {
                                            Message message = Message.obtain();
                                            message.what = 0;
                                            message.obj = object.getString("errorMsg");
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
                }, 0L);
            }
        });
    }


    private void initPages() {
        pageViews = new ArrayList<View>();

        // One Intent is reused for all three pages: each time its class changes and the same
        // extras are written again. Every page is started with init "1".
        Intent intent = new Intent();
        //初始化第一个页面
        intent.setClass(getActivity(), MyShareActivity.class);
        intent.putExtra("init","1");
        intent.putExtra("test","22222");
        pageViews.add(startPageActivity(pageActivityNames[0], intent));

        //初始化第二个页面
        intent.setClass(getActivity(), MyHousingResourcesActivity.class);
        intent.putExtra("init","1");
        intent.putExtra("test","11111");
        pageViews.add(startPageActivity(pageActivityNames[1], intent));

        //初始化第三个页面
        intent.setClass(getActivity(), ArticleListActivity.class);
        intent.putExtra("init","1");
        intent.putExtra("test","22222");
        pageViews.add(startPageActivity(pageActivityNames[2], intent));

        pagerAdapter = new ActivityAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        pageChangeListener = new NoPreloadViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyPageSelected(position);

                currentPage = position;
                // The agent flag is read fresh from preferences on each selection, so a change
                // made elsewhere shows up on the next page switch.
                String isAgent = SharedPreferencesUtils.getParam(getContext(),"isAgent","").toString();
                switch (position) {
                    case 0:
                        //我的分享
                        secondIndicator.setVisibility(View.GONE);
                        firstIndicator.setVisibility(View.VISIBLE);
                        thirdIndicator.setVisibility(View.GONE);
                        secondTabLabel.setTextSize(12);
                        firstTabLabel.setTextSize(15);
                        thirdTabLabel.setTextSize(12);
                        // Pages 0 and 2 always hide the agent button. Page 1 shows it only for an
                        // agent and otherwise leaves it as it was. For example, a non-agent going
                        // from page 0 to page 1 keeps it hidden.
                        userInfoButton.setVisibility(View.GONE);

                        break;
                    case 1:
                        //我的房源
                        secondIndicator.setVisibility(View.VISIBLE);
                        firstIndicator.setVisibility(View.GONE);
                        thirdIndicator.setVisibility(View.GONE);
                        secondTabLabel.setTextSize(15);
                        firstTabLabel.setTextSize(12);
                        thirdTabLabel.setTextSize(12);
                        if ("1".equals(isAgent)) {
                            userInfoButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        //文章
                        secondIndicator.setVisibility(View.GONE);
                        firstIndicator.setVisibility(View.GONE);
                        thirdIndicator.setVisibility(View.VISIBLE);
                        secondTabLabel.setTextSize(12);
                        firstTabLabel.setTextSize(12);
                        thirdTabLabel.setTextSize(15);
                        userInfoButton.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    private View startPageActivity(String name, Intent intent) {
        //加载页面，返回页面视图
        return activityManager.startActivity(name, intent).getDecorView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("HouseResourceFragment");
        if (requestCode == 1 && resultCode == 0 && data != null) {
            data.getStringArrayListExtra("result");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //刷新数据
        if (ConstUtils.currentTabIndex == 2) {
            notifyPageSelected(currentPage);
        }
    }


    private void notifyPageSelected(int index) {
        // Finds the hosted activity by its id string. The type check guards the cast, so a missing
        // or different activity is simply not refreshed. An index outside 0 to 2 would fail on the
        // array lookup before the switch.
        Activity currentActivity = activityManager.getActivity(pageActivityNames[index]);
        switch (index) {
            case 0:
                if (currentActivity != null && currentActivity instanceof MyShareActivity) {
                    ((MyShareActivity) currentActivity).refreshData();
                }
                break;
            case 1:
                if (currentActivity != null && currentActivity instanceof MyHousingResourcesActivity) {
                    ((MyHousingResourcesActivity) currentActivity).refreshData();
                }
                break;
            case 2:
                if (currentActivity != null && currentActivity instanceof ArticleListActivity) {
                    ((ArticleListActivity) currentActivity).refreshData();
                }
                break;
        }
    }

    /**
     * 修改viewpage上经纪人界面的可见性
     */
    private void updateAgentViews() {
        String isAgent = SharedPreferencesUtils.getParam(getContext(),"isAgent","").toString();
        // Anything other than the string "1", including a missing value, counts as not an agent.
        // That hides the second tab and the agentLayout view.
        if (!"1".equals(isAgent)) {
            secondTabLayout.setVisibility(View.GONE);
            agentLayout.setVisibility(View.GONE);
        } else {
            secondTabLayout.setVisibility(View.VISIBLE);
            agentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created when the fragment is constructed. It receives the messages posted from OkHttp's
     * callback thread, so toasts, dialogs and activity starts run on the handler's looper.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(hostActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // When the server reports an invalid or expired token, the stored token is
                    // cleared, so the next request sends an empty one.
                    if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
                        SharedPreferencesUtils.setParam(hostActivity,"token","");
                    }
                    break;
                case 1:
                    try {
                        final JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            // An agentCheckStatus of 0 or 3 blocks publishing and shows a dialog.
                            // Any other value opens PublishActivity directly.
                            if (jsonObject.get("agentCheckStatus").toString().equals("0") || jsonObject.get("agentCheckStatus").toString().equals("3")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                                builder.setTitle("提示");
                                builder.setMessage("请您先完成经纪人认证");
                                builder.setNegativeButton("再让我想想", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                builder.setPositiveButton("这就去认证", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        try {
                                            // Status 0 opens the first-time AgentAuActivity.
                                            // Status 3 opens UpdateAgentAuActivity with tag "3".
                                            // The negative button just closes the dialog.
                                            if (jsonObject.get("agentCheckStatus").toString().equals("0")) {
                                                Intent intent = new Intent(getActivity(), AgentAuActivity.class);
                                                getActivity().startActivity(intent);
                                            } else if (jsonObject.get("agentCheckStatus").toString().equals("3")) {
                                                Intent intent = new Intent(getActivity(), UpdateAgentAuActivity.class);
                                                intent.putExtra("tag", "3");
                                                getActivity().startActivity(intent);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                builder.show();
                            } else {
                                Intent intent = new Intent(getActivity(), PublishActivity.class);
                                getActivity().startActivity(intent);
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

}
