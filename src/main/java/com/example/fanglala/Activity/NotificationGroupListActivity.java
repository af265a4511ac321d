/*
 * Lists the push-message types stored in the local database, with no network call, and opens
 * NotificationListActivity for the tapped type. loadData reads the types from DBManager on create
 * and on every resume and shows either the list or the empty view. The tapped row's string is
 * passed on as the "groupId" extra. Pull-to-refresh and load-more only close their animations at
 * once, since the data is reloaded only by loadData.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.example.fanglala.Adapter.EntityAdapter.NotificationGroupListAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.DB.DBManager;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

public class  NotificationGroupListActivity extends Activity {

    private RelativeLayout backLayout;
    private RefreshLayout refreshLayout;
    private LinearLayout emptyLayout;

    private ListView listView;
    private NotificationGroupListAdapter adapter;

    /**
     * Holds the type strings from the database, in the same order the adapter shows them, so a row
     * position indexes the matching type.
     */
    private ArrayList<String> groupList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationgrouplist);

        initView();
        loadData();
        initListeners();
    }

    /**
     * Reloading on each resume picks up types stored while another screen was in front.
     */
    protected void onResume() {
        super.onResume();
        loadData();
    }

    private void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.notification_group_back);
        emptyLayout = (LinearLayout) findViewById(R.id.notificationgrouplist_default_rootview);
        // 下拉刷新RefreshLayout
        refreshLayout = (RefreshLayout) findViewById(R.id.notificationgrouplist_refreshLayout);
        BezierRadarHeader mBezierRadarHeader = new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary);
        refreshLayout.setRefreshHeader(mBezierRadarHeader);
        refreshLayout.setEnableAutoLoadMore(false);
        // 列表ListView
        listView = (ListView) findViewById(R.id.grouplist_listview);
    }

    private void loadData() {
        groupList = new ArrayList<>();
        // The list made on the line above is replaced at once by the database result; size() below
        // needs that result to be non-null.
        groupList = new DBManager(this).getPushMessageTypes();
        // Exactly one of the list and the empty view is visible; with no types the old adapter is
        // left bound but hidden.
        if (groupList.size() != 0) {//有消息
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);

            adapter = new NotificationGroupListAdapter(this, groupList);
            listView.setAdapter(adapter);
        } else {//无消息
            listView.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {

        // 列表各项点击动作
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到该分组的消息列表
                Intent intent = new Intent(NotificationGroupListActivity.this, NotificationListActivity.class);
                // Works because the adapter was built from this same groupList, so positions
                // match.
                intent.putExtra("groupId", groupList.get(position));

                startActivity(intent);
            }
        });

        // 返回按钮点击动作
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // RefreshLayout下拉刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Ends the gesture right away, since refreshing does not reload anything here.
                refreshlayout.finishRefresh(false);
            }
        });

        // RefreshLayout上拉加载监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                refreshlayout.finishLoadMore(false);
            }
        });
    }
}
