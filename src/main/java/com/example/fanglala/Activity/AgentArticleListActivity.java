/*
 * Shows the articles of the agent whose id arrives in the "userId" intent extra, fetched by an
 * OkHttp POST of action doGetAgentAllArticle to ConstUtils.apiUrl. The network callbacks run on an
 * OkHttp worker thread and reach the UI only by posting to messageHandler: what 0 shows a toast,
 * what 1 refills the list and rebuilds the adapter, and what 4 reloads. Each article is kept as
 * its raw JSON string, so a tap can parse out its id and open ArticleDetailActivity. initViews has
 * to run before loadArticles and setListeners, since both use the views it looks up.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.StarGroupListItemArticleAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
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

/**
 * 经纪人文章列表页
 * */
public class AgentArticleListActivity extends AppCompatActivity {
    //头部返回按钮
    private RelativeLayout backLayout;
    //文章列表
    private ListView articleListView;
    //无数据显示值
    private LinearLayout emptyView;
    //定义文章信息
    private ArrayList<String> articles;
    //定义文章适配器
    private StarGroupListItemArticleAdapter articleAdapter;
    //刷新文章监听
    private MyListener refreshListener;
    //定义经纪人id
    private String agentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_article_list);

        //设置沉浸式状态栏
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

            //将主题色值设置为透明
            View decorView = getWindow().getDecorView();
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets the content extend under the status bar,
            // which is then made transparent; setStatusBarColor needs API 21, hence the version
            // check.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // getSupportActionBar() must not return null here, so the activity's theme has to supply
        // an action bar.
        getSupportActionBar().hide();

        initViews();
        loadArticles();
        setListeners();

    }

    private void initViews(){
        //初始化头部返回
        backLayout=(RelativeLayout)findViewById(R.id.layout_agent_article_list_back);
        //初始化文章列表
        articleListView=(ListView)findViewById(R.id.lv_agent_article_list);
        //初始化无数据显示值
        emptyView=(LinearLayout)findViewById(R.id.layout_agent_article_list_empty);
    }

    /**
     * Starts one fetch, and its result comes back only through messageHandler. The "userId" extra
     * must be present, because a null from getStringExtra makes the toString call throw.
     */
    private void loadArticles(){
        //接收经纪人id
        agentId = getIntent().getStringExtra("userId").toString();
        // The same list is kept across loads; the handler refills it and rebuilds the adapter on
        // every successful load.
        if(articles==null){
            articles=new ArrayList<String>();
        }
        // A zero delay still defers the request until onCreate has returned, so setListeners has
        // already assigned refreshListener before any response builds the adapter with it.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new client is built on every load, with a 3-second connect timeout; a timeout
                // reaches onFailure like any other IOException.
                OkHttpClient client=new OkHttpClient.Builder().connectTimeout(3,TimeUnit.SECONDS).build();

                FormBody formBody = new FormBody.Builder()
                        .add("action","doGetAgentAllArticle")
                        .add("agentId",agentId)
                        .build();


                Request request = new Request.Builder()
                        .post(formBody)
                        .url(ConstUtils.apiUrl)
                        .build();

                Call call = client.newCall(request);

                // enqueue returns at once, and both callbacks run off the main thread, so they
                // never touch views and only send messages.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // what 0 means "show msg.obj as a toast"; here the text is a fixed
                        // network-failure message.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = "网络不给力，请刷新";
                        messageHandler.sendMessage(message);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {



                        // A non-2xx response sends no message at all, so the screen stays as it
                        // was and no toast appears.
                        if(response.isSuccessful()){

                            try {

                                String json= response.body().string();

                                JSONObject object=new JSONObject(json);

                                // "OK" passes the whole object on and "NK" passes its errorMsg for
                                // a toast. Any other value sends nothing, and a missing "result"
                                // key throws JSONException, which is only printed.
                                if (object.getString("result").equals("OK")){


                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.obj = object;
                                    messageHandler.sendMessage(message);

                                }else if(object.getString("result").equals("NK")){

                                    Message message = Message.obtain();
                                    message.what = 0;
                                    message.obj = object.getString("errorMsg");
                                    messageHandler.sendMessage(message);

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }
        },0);
    }

    private void setListeners(){
        //头部返回监听
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgentArticleListActivity.this.finish();
            }
        });

        articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes articles directly; this matches the rows because the
                    // adapter was given this same list. A row without an "id" key throws
                    // JSONException, and nothing is opened.
                    JSONObject articleObject = new JSONObject(articles.get(position).toString());

                    Intent intent = new Intent(AgentArticleListActivity.this,ArticleDetailActivity.class);
                    intent.putExtra("articleId",articleObject.get("id").toString());
                    startActivity(intent);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        });
        //设置刷新接口
        refreshListener = new MyListener() {
            @Override
            public void onRefresh() {
                // The adapter receives this listener; posting what 4 makes the reload run on the
                // main thread through messageHandler instead of inside the adapter's call.
                Message message = Message.obtain();
                message.what = 4;
                messageHandler.sendMessage(message);
            }
        };
    }

    //定义数据通信Handler
    private Handler messageHandler = new Handler(){
        // The Handler was made with the no-argument constructor while the activity was being
        // constructed, so it processes messages on the main thread and may update views.
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(AgentArticleListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1:

                    try {
                        // msg.obj is the JSONObject from onResponse; it is turned back into text
                        // and parsed again before "data" is read.
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // A missing "data" key throws here, before articles.clear(), so the rows
                        // from the previous load remain.
                        JSONArray data= (JSONArray) object.get("data");
                        // Clearing first makes a reload replace rows rather than append them; for
                        // example, 3 old rows and 2 new ones give 2 rows, not 5.
                        articles.clear();
                        if(data.length()>0){
                            articleListView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            for(int i=0;i<data.length();i++){
                                articles.add(data.get(i).toString());
                            }

                            // The adapter is rebuilt on every successful load.
                            articleAdapter=new StarGroupListItemArticleAdapter(AgentArticleListActivity.this,articles
                                    ,refreshListener);
                            articleListView.setAdapter(articleAdapter);
                            articleAdapter.notifyDataSetChanged();

                        }else{
                            // For an empty array the old adapter stays attached, still holding the
                            // now-cleared list, and only emptyView is shown.
                            articleListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    // A reload reuses the same articles list, so the old rows stay visible until
                    // the new response clears them.
                    loadArticles();
                    break;
            }
        }
    };
}
