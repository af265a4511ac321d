/*
 * Shows a mission list by sending a JSON payload from loadData to the main-thread handler as a
 * what=1 message. The handler hides the progress dialog, turns each element of the payload's data
 * array into one JSON string per row and binds a new MyMissionAdapter. Only the handler changes
 * missionList, adapter, page and the empty view. Pull-to-refresh and load-more only show a toast
 * and end the gesture. A full reload happens when the MyListener given to the adapter calls
 * onRefresh, which posts what=3. Back must be pressed twice within two seconds to end the process.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.MyMissionAdapter;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.Utils.ProgressModule;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.example.fanglala.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMissionActivity extends Activity{
    private long lastBackTime;
    private RefreshLayout refreshLayout;
    private LinearLayout emptyLayout;
    private ListView listView;
    private MyMissionAdapter adapter;
    private MyListener listener;
    private ArrayList<String> missionList;
    private int page;
    private boolean loading;
    /**
     * Built during construction on the main thread, so every message, including the one loadData
     * sends, is handled there once the current callback has returned.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message m){
            // Every message, whatever its code, first clears loading and closes the dialog.
            hideProgress();
            switch (m.what){
                case 0:
                    Toast.makeText(MyMissionActivity.this,"拉取数据失败预留",Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Each what=1 replaces the list instead of appending to it, so rows never pile
                    // up across reloads.
                    missionList=new ArrayList<>();
                    emptyLayout.setVisibility(View.GONE);
                    JSONArray array;
                    try{
                        // The payload must be an object with a "data" member. If the key is
                        // missing, JSONException is only printed, and the old adapter and page are
                        // left as they were.
                        JSONObject obj=new JSONObject(m.obj.toString());
                        array=(JSONArray)obj.get("data");
                        for(int i=0;i<array.length();i++){
                            // Each row is kept as its JSON text, so the four-element array sent by
                            // loadData gives four strings.
                            missionList.add(array.get(i).toString());
                        }
                        // The adapter is rebuilt on every load and receives listener, which
                        // setListeners must already have assigned.
                        adapter=new MyMissionAdapter(MyMissionActivity.this,missionList,listener);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // page counts successful loads since loadData reset it to 0, so it is 1
                        // after the first load.
                        page++;
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    Toast.makeText(MyMissionActivity.this,"数据为空预留",Toast.LENGTH_SHORT).show();
                    // No code in this class sends what=2. This case shows a toast, rebinds the
                    // adapter and reveals the empty view.
                    adapter=new MyMissionAdapter(MyMissionActivity.this,missionList,listener);
                    listView.setAdapter(adapter);
                    missionList=new ArrayList<>();
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    // A full reload requested through listener. It falls through to default, which
                    // only breaks.
                    loadData();

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymission);
        initViews();
        // Runs before setListeners. Because loadData only queues a message, the handler builds the
        // adapter after onCreate returns, when listener is already set.
        loadData();
        setListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // loading stays true from showProgress until a handler message runs hideProgress, so
        // leaving the screen mid-load still closes the dialog.
        if(loading){
            ProgressModule.dismissProgress();
        }
    }

    private void initViews(){
        listView=findViewById(R.id.list_my_mission);
        refreshLayout=findViewById(R.id.mission_refreshLayout);
        refreshLayout.setRefreshHeader(new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary));
        // Load-more then fires only on an explicit pull at the bottom of the list.
        refreshLayout.setEnableAutoLoadMore(false);
        emptyLayout=findViewById(R.id.empty_layout);
    }

    private void loadData(){
        showProgress();
        page=0;
        missionList=new ArrayList<>();
        showProgress();
        //暂用本地示例数据填充列表
        Message m=Message.obtain();
        // what=1 sends the fixed JSON below through the handler's parse-and-bind path.
        m.what=1;
        m.obj="{\"result\":\"OK\",\"data\":[{\"cooperationId\":\"6\",\"imageUrl\":\"http:\\/\\/api.listings.example\\/api\\/common\\/housepic\\/135\\/main\\/0.png\",\"houseTitle\":\"xhsjshshsg\",\"roomNum\":\"1\",\"acreage\":\"15.00\",\"area\":\"海沧\",\"housePrice\":\"65.00\",\"cooStatus\":\"3\"},{\"cooperationId\":\"7\",\"imageUrl\":\"http:\\/\\/api.listings.example\\/api\\/common\\/housepic\\/135\\/main\\/0.png\",\"houseTitle\":\"xhsjshshsg\",\"roomNum\":\"1\",\"acreage\":\"15.00\",\"area\":\"海沧\",\"housePrice\":\"65.00\",\"cooStatus\":\"1\"},{\"cooperationId\":\"8\",\"imageUrl\":\"http:\\/\\/api.listings.example\\/api\\/common\\/housepic\\/135\\/main\\/0.png\",\"houseTitle\":\"xhsjshshsg\",\"roomNum\":\"1\",\"acreage\":\"15.00\",\"area\":\"海沧\",\"housePrice\":\"65.00\",\"cooStatus\":\"1\"},{\"cooperationId\":\"9\",\"imageUrl\":\"http:\\/\\/api.listings.example\\/api\\/common\\/housepic\\/135\\/main\\/0.png\",\"houseTitle\":\"xhsjshshsg\",\"roomNum\":\"1\",\"acreage\":\"15.00\",\"area\":\"海沧\",\"housePrice\":\"65.00\",\"cooStatus\":\"1\"}],\"errorMsg\":\"\"}";
        handler.sendMessage(m);
    }

    private void setListeners(){
        // Given to each adapter. onRefresh posts what=3 instead of calling loadData directly, so
        // the reload runs later on the main thread.
        listener=new MyListener(){
            @Override
            public void onRefresh(){
                System.out.println("test");
                Message message=Message.obtain();
                message.what=3;
                handler.sendMessage(message);
            }
        };

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                Toast.makeText(MyMissionActivity.this,"重新加载",Toast.LENGTH_SHORT).show();
                // Ends the pull gesture at once, marked as failed. This listener does not reload
                // the list.
                refreshLayout.finishRefresh(false);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The same for load-more: the gesture ends unsuccessfully and no page is
                // requested.
                refreshLayout.finishLoadMore(false);
                Toast.makeText(MyMissionActivity.this,"加载更多",Toast.LENGTH_SHORT).show();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(MyMissionActivity.this,"列表项点击，position"+position,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_BACK){
            System.out.println("press");
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitApp(){
        // lastBackTime starts at 0, so the first press always shows the hint. Example: hint at
        // time t, then a second press at t+1500 ms exits, while a press at t+2500 ms shows the
        // hint again and restarts the window.
        if(System.currentTimeMillis()-lastBackTime>2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackTime=System.currentTimeMillis();
        }else {
            finish();
            // Ends the whole process after finishing this activity.
            System.exit(0);
        }
    }

    private void showProgress(){
        loading=true;
        ProgressModule.showProgress(MyMissionActivity.this,"努力加载中！您稍候",false);
    }

    private  void hideProgress(){
        loading=false;
        ProgressModule.dismissProgress();
    }
}
