/*
 * Lists the signed-in user's own publications, fetched page by page from ConstUtils.apiUrl with
 * OkHttp and the token stored in SharedPreferences. Three request paths share publishList, adapter
 * and page. loadPublishes does the first load and reloads, with replies to handler.
 * Pull-to-refresh asks for page 0, with replies to refreshHandler. Load-more asks for the current
 * page, and loadMoreHandler appends its rows. Network callbacks hand results as Messages to
 * handlers created on the main thread, which update the list. Each batch that arrives as what=1
 * increments page, so the next load-more asks for the following page. Tapping a row opens
 * MyPublishDetailActivity with that row's publishId.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyPublishAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.Utils.ProgressModule;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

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

public class MyPublishActivity extends Activity implements AdapterView.OnItemClickListener {
    private long lastBackTime;
    private RelativeLayout backButton;//后退按钮
    private RelativeLayout tipLayout;
    private RefreshLayout refreshLayout;
    private LinearLayout emptyLayout;//空列表显示的提示
    private ListView listView;//列表控件
    private MyPublishAdapter adapter;//列表适配器
    private MyListener listener;//接口实例，刷新页面
    /**
     * Each element is one item of the server's data array as JSON text. onItemClick parses it
     * again to read publishId.
     */
    private ArrayList<String> publishList=new ArrayList<>();//信息列表
    /**
     * The next page number to request. It is reset to 0 before a first load or refresh and
     * incremented after each batch delivered as what=1.
     */
    private int page;//当前页数
    /**
     * True between showLoading and hideLoading. onStop uses it to close a dialog that is still
     * showing.
     */
    private boolean loading;
    /**
     * 处理所有的信息
     * m的what代表不同的信息，例如0代表弹出错误提示
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message m){
            // Runs on the main thread, where it was created. Every message hides the loading
            // dialog first. what codes: 0 error text in obj, 1 JSON payload in obj, 2 empty
            // result, 3 reload, 4 nothing more.
            hideLoading();
            switch (m.what){
                case 0:
                    Toast.makeText(MyPublishActivity.this,m.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Compares exactly against the server's token-expiry text. On a match the
                    // stored token becomes empty, so later loads take the not-logged-in branch.
                    if(m.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(MyPublishActivity.this,"token","");//清空旧的token缓存
                    }
                    break;

                case 1:
                    // A what=1 replaces the list: the first page is stored, not appended.
                    publishList.clear();
                    emptyLayout.setVisibility(View.GONE);
                    JSONArray j;
                    try{
                        JSONObject obj=new JSONObject(m.obj.toString());
                        // Expects data to be a JSON array. A missing key raises JSONException,
                        // which is only printed and leaves page unchanged.
                        j=(JSONArray)obj.get("data");
                        for(int i=0;i<j.length();i++){
                            publishList.add(j.get(i).toString());
                        }
                        adapter=new MyPublishAdapter(MyPublishActivity.this,publishList, listener);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // After the first page, page is 1, so a following load-more posts
                        // pageNum=1.
                        page++;
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    emptyLayout.setVisibility(View.VISIBLE);
                    // Follows an OK reply whose data text was "[]". It binds an empty adapter and
                    // resets page so the next request starts from page 0 again.
                    publishList=new ArrayList<>();
                    adapter=new MyPublishAdapter(MyPublishActivity.this,publishList, listener);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    page=0;
                    break;

                case 3:
                    // Sent by listener.onRefresh. It reruns the full first load, loading dialog
                    // included, then falls through to default, which does nothing.
                    loadPublishes();

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypublish);
        initViews();
        System.out.println("onCreate");
        // Called before setListeners. The request runs after onCreate returns and its reply
        // arrives later still, so listener is set by the time the handler builds an adapter with
        // it.
        loadPublishes();
        setListeners();
    }

    private void showLoading(){
        loading=true;
        ProgressModule.showProgress(MyPublishActivity.this,"努力加载中！您稍候",true);
    }

    private  void hideLoading(){
        loading=false;
        ProgressModule.dismissProgress();
    }

    /*
    onStop时若仍在加载则关闭加载框
     */
    @Override
    protected void onStop() {
        super.onStop();
        // hideLoading runs only when a message reaches handler, so this covers leaving the screen
        // while a request is still open.
        if(loading){
            ProgressModule.dismissProgress();
        }
    }

    private void initViews(){
        listView=findViewById(R.id.list_my_publish);
        refreshLayout=findViewById(R.id.mypublish_refreshLayout);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        refreshLayout.setEnableAutoLoadMore(false);
        backButton=findViewById(R.id.mypublish_back);
        emptyLayout=findViewById(R.id.myPublish_empty_layout);
        tipLayout=findViewById(R.id.mypublish_tip_layout);
    }

    private void loadPublishes(){
        // The launching Intent must carry an "init" string extra. "1" hides the tip layout, and
        // any other value shows it.
        if(getIntent().getStringExtra("init").equals("1")){
            tipLayout.setVisibility(View.GONE);
        }else{
            tipLayout.setVisibility(View.VISIBLE);
        }
        // Reset before the request is built, so the first load asks for pageNum=0.
        page=0;
        publishList=new ArrayList<>();
        System.out.println("showProgress");
        showLoading();
        // An empty stored token means not logged in. In that case the empty view is shown instead
        // of a request being sent.
        String token=SharedPreferencesUtils.getParam(MyPublishActivity.this,"token","").toString();
        if(null!=token&&!token.equals("")) {
            emptyLayout.setVisibility(View.INVISIBLE);
            // Posting with zero delay defers the request until the current callback returns.
            // OkHttp's enqueue then performs it and runs the callbacks off the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A new client is built for each request, with a three-second connect timeout.
                    // Connection failures arrive in onFailure.
                    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                    // pageNum is read from page when the Runnable runs, not when it is posted.
                    FormBody body=new FormBody.Builder().add("action","doGetMyPubish").add("token",token).add("pageNum",String.valueOf(page)).build();
                    Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {//访问接口失败
                            // The fixed network-error text goes to handler as what=0, which shows
                            // it as a toast.
                            Message message=Message.obtain();
                            message.what=0;
                            message.obj="网络不给力，请刷新";
                            ProgressModule.dismissProgress();
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {//访问成功有返回
                            if (response.isSuccessful()) {
                                try {
                                    String s = response.body().string();
                                    JSONObject obj = new JSONObject(s);
                                    System.out.println(obj);
                                    if (obj.getString("result").equals("OK")) {//访问成功且后端查询有结果
                                        String test=obj.get("data").toString();
                                        System.out.println(test);
                                        // Splits an OK result. Data whose text is exactly "[]"
                                        // becomes what=2, and anything else becomes what=1 with
                                        // the whole body as obj.
                                        if(!test.equals("[]")) {
                                            System.out.println("有数据2");
                                            Message m=Message.obtain();
                                            m.what=1;
                                            m.obj=s;
                                            handler.sendMessage(m);
                                        }else{
                                            System.out.println("没数据");
                                            Message m=Message.obtain();
                                            m.what=2;
                                            handler.sendMessage(m);
                                        }
                                    } else if(obj.getString("result").equals("NK")) {//访问成功但后端查询有错误
                                        // NK carries the server's errorMsg. Case 0 shows it as a
                                        // toast and checks it for token expiry.
                                        Message m=Message.obtain();
                                        m.what=0;
                                        m.obj = obj.getString("errorMsg");
                                        handler.sendMessage(m);
                                    } else {
                                        // Any other result value ends as what=4, which the handler
                                        // uses only to hide the loading dialog.
                                        handler.sendEmptyMessage(4);
                                    }
                                }catch(JSONException je){
                                    System.out.println("json exception");
                                    je.printStackTrace();
                                }
                            } else {
                                // A non-successful HTTP status also becomes what=4.
                                handler.sendEmptyMessage(4);
                            }
                        }
                    });
                }
            }, 0);
        }else{//没登录过
            // Not logged in: no request is made and the empty view is shown.
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Passed to every MyPublishAdapter built here. onRefresh posts what=3, so the reload
        // happens on the main thread through handler.
        listener=new MyListener(){
            @Override
            public void onRefresh(){
                System.out.println("test");
                Message message=Message.obtain();
                message.what=3;
                handler.sendMessage(message);
                System.out.println("refreshMyHousingResourcesActivity");
            }
        };

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {//页面在顶部时下拉重新刷新列表
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh always restarts from the first page, and the request itself sends
                // pageNum "0" directly.
                page=0;
                String token=SharedPreferencesUtils.getParam(MyPublishActivity.this,"token","").toString();
                if(null!=token&&!token.equals("")) {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    // refreshHandler is a field of this Runnable, set up when the Runnable is
                    // built here on the main thread. Its messages are therefore handled on the
                    // main thread even though OkHttp's callback thread sends them.
                    new Handler().postDelayed(new Runnable() {
                        //在主线程创建，处理下拉刷新的返回结果
                        Handler refreshHandler=new Handler(){
                            @Override
                            public void handleMessage(Message m){
                                // Unlike handler, this one never touches the loading dialog. The
                                // cases it handles end the pull gesture with finishRefresh.
                                switch (m.what){
                                    case 0:
                                        Toast.makeText(MyPublishActivity.this,m.obj.toString(),Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishRefresh(false);
                                        if(m.obj.equals("token信息不合法或者超时，请重新登录")){
                                            SharedPreferencesUtils.setParam(MyPublishActivity.this,"token","");//清空旧的token缓存
                                        }
                                        break;

                                    case 1:
                                        // Replaces the rows with the refreshed first page. An OK
                                        // reply with an empty data array leaves the list empty
                                        // without showing the empty view.
                                        publishList.clear();
                                        JSONArray j;
                                        try{
                                            JSONObject obj=new JSONObject(m.obj.toString());
                                            j=(JSONArray)obj.get("data");
                                            for(int i=0;i<j.length();i++){
                                                publishList.add(j.get(i).toString());
                                            }
                                            // Setting a new adapter makes the ListView rebuild its
                                            // rows from publishList.
                                            adapter=new MyPublishAdapter(MyPublishActivity.this,publishList, listener);
                                            listView.setAdapter(adapter);
                                            // page becomes 1, which matches the next load-more
                                            // request.
                                            page++;
                                            refreshLayout.finishRefresh(false);
                                        }catch(JSONException e){
                                            e.printStackTrace();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                            String token=SharedPreferencesUtils.getParam(MyPublishActivity.this,"token","").toString();
                            // Reads the token again inside the Runnable instead of using the value
                            // checked above.
                            FormBody body=new FormBody.Builder().add("action","doGetMyPubish").add("token",token).add("pageNum","0").build();
                            Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {//访问接口失败
                                    Message message=Message.obtain();
                                    message.what=0;
                                    message.obj="网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    // Network failures go to refreshHandler, which shows the
                                    // toast and ends the refresh.
                                    refreshHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {//访问成功有返回
                                    if (response.isSuccessful()) {
                                        try {
                                            String s = response.body().string();
                                            JSONObject obj = new JSONObject(s);
                                            System.out.println(obj);
                                            // Unlike loadPublishes, this path does not check OK
                                            // replies for an empty data array.
                                            if (obj.getString("result").equals("OK")) {//访问成功且后端查询有结果
                                                Message m=Message.obtain();
                                                m.what=1;
                                                m.obj=s;
                                                refreshHandler.sendMessage(m);
                                            } else if(obj.getString("result").equals("NK")) {//访问成功但后端查询有错误
                                                Message m=Message.obtain();
                                                m.what=0;
                                                m.obj = obj.getString("errorMsg");
                                                refreshHandler.sendMessage(m);
                                            }
                                        }catch(JSONException je){
                                            System.out.println("json exception");
                                            je.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }, 0);
                }else{//没登录过
                    emptyLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishRefresh(false);
                    Toast.makeText(MyPublishActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {//页面滑动到底部加载更多
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                String token=SharedPreferencesUtils.getParam(MyPublishActivity.this,"token","").toString();
                if(null!=token&&!token.equals("")) {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    // loadMoreHandler is set up the same way as refreshHandler, so it also handles
                    // its messages on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        //在主线程创建，处理加载更多的返回结果
                        Handler loadMoreHandler=new Handler(){
                            @Override
                            public void handleMessage(Message m){
                                switch (m.what){
                                    case 0:
                                        Toast.makeText(MyPublishActivity.this,m.obj.toString(),Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        if(m.obj.equals("token信息不合法或者超时，请重新登录")){
                                            SharedPreferencesUtils.setParam(MyPublishActivity.this,"token","");//清空旧的token缓存
                                        }
                                        break;

                                    case 1:
                                        try{
                                            JSONArray j;
                                            JSONObject obj=new JSONObject(m.obj.toString());
                                            j=(JSONArray)obj.get("data");
                                            // Appends to the existing rows. For example, a first
                                            // page of 10 plus one batch of 10 leaves 20 rows.
                                            for(int i=0;i<j.length();i++){
                                                publishList.add(j.get(i).toString());
                                            }
                                            // adapter is null only if no first load or refresh has
                                            // bound one yet. Otherwise the existing adapter is
                                            // just notified.
                                            if(adapter==null){
                                                adapter=new MyPublishAdapter(MyPublishActivity.this,publishList, listener);
                                                listView.setAdapter(adapter);
                                            }
                                            adapter.notifyDataSetChanged();
                                            // page advances only when rows arrived. An empty batch
                                            // leaves it unchanged, so the same page is requested
                                            // next time.
                                            page++;
                                            System.out.println(page);
                                            refreshLayout.finishLoadMore(false);
                                        }catch(JSONException e){
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 2:
                                        Toast.makeText(MyPublishActivity.this,"没有更多数据了",Toast.LENGTH_SHORT).show();
                                        refreshLayout.finishLoadMore(false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                            String token=SharedPreferencesUtils.getParam(MyPublishActivity.this,"token","").toString();
                            System.out.println("page="+String.valueOf(page));
                            // Sends the current page, for example 1 after the first load and 2
                            // after one more batch.
                            FormBody body=new FormBody.Builder().add("action","doGetMyPubish").add("token",token).add("pageNum",String.valueOf(page)).build();
                            Request request = new Request.Builder().post(body).url(ConstUtils.apiUrl).build();
                            client.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {//访问接口失败
                                    Message message=Message.obtain();
                                    message.what=0;
                                    message.obj="网络不给力，请刷新";
                                    ProgressModule.dismissProgress();
                                    loadMoreHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {//访问成功有返回
                                    if (response.isSuccessful()) {
                                        try {
                                            String s = response.body().string();
                                            JSONObject obj = new JSONObject(s);
                                            System.out.println(obj);
                                            if (obj.getString("result").equals("OK")) {//访问成功且后端查询有结果
                                                JSONArray j=(JSONArray)obj.get("data");
                                                // Here emptiness is checked on the parsed array's
                                                // length, and zero rows gives what=2.
                                                if(j.length()!=0) {
                                                    Message m=Message.obtain();
                                                    m.what=1;
                                                    m.obj=s;
                                                    loadMoreHandler.sendMessage(m);
                                                }else {
                                                    Message m=Message.obtain();
                                                    m.what=2;
                                                    loadMoreHandler.sendMessage(m);
                                                }
                                            } else if(obj.getString("result").equals("NK")) {//访问成功但后端查询有错误
                                                Message m=Message.obtain();
                                                m.what=0;
                                                m.obj = obj.getString("errorMsg");
                                                // NK errors from load-more are routed to
                                                // loadMoreHandler.
                                                loadMoreHandler.sendMessage(m);
                                            }
                                        }catch(JSONException je){
                                            System.out.println("json exception");
                                            je.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }, 0);
                }else{//没登录过
                    emptyLayout.setVisibility(View.VISIBLE);
                    refreshLayout.finishLoadMore(false);
                    Toast.makeText(MyPublishActivity.this,"该功能需要登录后才能使用，请先登录！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clicks are handled by this activity's own onItemClick.
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         Intent intent;
         intent=new Intent(MyPublishActivity.this, MyPublishDetailActivity.class);
         try {
             // position indexes publishList directly, since no header rows are added to the
             // ListView here. The extra key is publishID while the JSON field is publishId. If
             // parsing fails, the detail screen starts without the extra.
             intent.putExtra("publishID", new JSONObject(publishList.get(position)).get("publishId").toString());
         } catch (JSONException e) {
             e.printStackTrace();
         }
         startActivity(intent);
    }

    @Override
    //返回退出
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode== KeyEvent.KEYCODE_BACK){
            System.out.println("press");
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitApp(){
        // lastBackTime starts at 0, so the first press shows the hint. A second press within 2000
        // ms of it exits, and a later one shows the hint again.
        if(System.currentTimeMillis()-lastBackTime>2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();//提示内容
            lastBackTime=System.currentTimeMillis();
        }else {
            finish();
            // Ends the whole process, not just this screen, after finishing the activity.
            System.exit(0);
        }
    }
}
