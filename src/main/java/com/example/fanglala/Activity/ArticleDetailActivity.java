/*
 * Shows one article. loadArticle posts a form with action doGetArticleDetail and the "articleId"
 * intent extra to the API, and the OkHttp callback turns the JSON reply into a message for
 * handler. On the main thread handler either fills in title, content, read count, add time and
 * author, or shows the error text, clearing the stored token for one exact token message. The back
 * row closes the screen, and the web page row only shows a toast.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//文章详情页面
public class ArticleDetailActivity extends AppCompatActivity {
    private RelativeLayout layoutBack,layoutWebPage;
    private TextView textTitle,textAuthor,textReadNum,textAddTime,textContent;

    /**
     * what 0 carries an error text; what 1 carries the reply's "data" value as a JSON string
     * holding the title, content, readNum, addTime and authorName keys.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://失败原因消息
                    Toast.makeText(ArticleDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // Only this exact server message empties the saved token; other errors leave
                    // it as it is.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        //登录token过期，清空token
                        SharedPreferencesUtils.setParam(ArticleDetailActivity.this,"token","");
                    }
                    break;
                case 1://获取信息成功
                    try{
                        JSONObject jsonObject=new JSONObject(msg.obj.toString());
                        textTitle.setText(jsonObject.get("title").toString());
                        textContent.setText(jsonObject.get("content").toString());
                        // The count gets a suffix, so a readNum of 12 shows as "12次阅读".
                        textReadNum.setText(jsonObject.get("readNum").toString()+"次阅读");
                        textAddTime.setText(jsonObject.get("addTime").toString());
                        textAuthor.setText(jsonObject.get("authorName").toString());
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();
        initViews();
        // loadArticle only queues work, so listeners are set without waiting for the reply.
        loadArticle();
        setListeners();
    }

    //绑定控件
    void initViews(){
        layoutBack=findViewById(R.id.layout_back);
        textTitle=findViewById(R.id.text_article_title);
        textAuthor=findViewById(R.id.text_article_author);
        textReadNum=findViewById(R.id.text_article_read_num);
        textAddTime=findViewById(R.id.text_article_add_time);
        textContent=findViewById(R.id.text_article_content);
        layoutWebPage=findViewById(R.id.layout_web_page);
    }

    //载入文章内容
    void loadArticle(){
        final String articleId=getIntent().getStringExtra("articleId");
        // A zero delay still runs the request setup on a later pass of the main loop, after
        // onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client=new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();
                //读取token
                String token= SharedPreferencesUtils.getParam(ArticleDetailActivity.this,"token","").toString();
                //创建一个请求体
                FormBody requestBody=new FormBody.Builder()
                        .add("action","doGetArticleDetail")
                        .add("articleId",articleId)
                        .build();
                //创建Request 对象
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(ConstUtils.apiUrl)
                        .build();
                //得到Call 对象
                Call call=  client.newCall(request);
                //得到回调
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message=Message.obtain();
                        message.what=0;
                        message.obj="网络不给力，请刷新";
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a successful reply is parsed; its "result" must be "OK" or "NK" for
                        // a message to be posted.
                        if(response.isSuccessful()){
                            try{
                                String responseData=response.body().string();//获取返回的数据
                                JSONObject jsonObject=new JSONObject(responseData);
                                if(jsonObject.getString("result").equals("OK")){
                                    Message message=Message.obtain();
                                    message.what=1;
                                    message.obj=jsonObject.getString("data");
                                    handler.sendMessage(message);
                                }else if(jsonObject.getString("result").equals("NK")){
                                    Message message=Message.obtain();
                                    message.what=0;
                                    message.obj=jsonObject.getString("errorMsg");
                                    handler.sendMessage(message);
                                }
                            }catch(JSONException e){
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0);
    }

    //设置监听
    void setListeners(){
        //点击返回按钮，关闭当前页面
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//完成这个页面
            }
        });

        // This row only shows a toast saying the web page feature is not available.
        layoutWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ArticleDetailActivity.this,"网页端功能尚未开发",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
