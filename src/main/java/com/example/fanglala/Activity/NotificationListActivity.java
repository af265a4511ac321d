/*
 * Shows the locally stored messages of one type, chosen by the "groupId" intent extra, and opens
 * NotificationDetailActivity for a tapped message. initData reads groupId and loadMessages queries
 * DBManager; this runs on create, on every resume, and after each tap. Tapping first marks the
 * message read in the database, then starts the detail screen and reloads the list. Only groupId
 * "1" gets an adapter and title here; refresh and load-more gestures are closed at once without
 * loading.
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
import android.widget.TextView;

import com.example.fanglala.Adapter.EntityAdapter.NotificationListType1Adapter;
import com.example.fanglala.Entity.MessageEntity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.DB.DBManager;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

public class NotificationListActivity extends Activity {

    private RelativeLayout backLayout;
    private RefreshLayout refreshLayout;
    private LinearLayout emptyLayout;
    private TextView titleView;

    private ListView listView;
    private NotificationListType1Adapter adapter;

    private String groupId;

    /**
     * Replaced by a new list from the database on each load; onItemClick indexes it by row
     * position, so it must be the list the current adapter shows.
     */
    private ArrayList<MessageEntity> messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationlist);

        initView();
        initData();
        initListeners();
    }

    /**
     * Reloading on resume refreshes the rows when returning from the detail screen.
     */
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.notification_list_back);
        emptyLayout = (LinearLayout) findViewById(R.id.notificationlist_default_rootview);
        // 下拉刷新RefreshLayout
        refreshLayout = (RefreshLayout) findViewById(R.id.notificationlist_refreshLayout);
        BezierRadarHeader mBezierRadarHeader = new BezierRadarHeader(this).setEnableHorizontalDrag(true).setPrimaryColorId(R.color.colorPrimary);
        refreshLayout.setRefreshHeader(mBezierRadarHeader);
        refreshLayout.setEnableAutoLoadMore(false);
        // 列表ListView
        listView = (ListView) findViewById(R.id.notificationlist_listview);

        titleView = (TextView) findViewById(R.id.notificationlist_txtTitle);
    }

    private void initData() {
        // Read again on each call; equals below is called on it only when the type has messages,
        // which needs it non-null.
        groupId = getIntent().getStringExtra("groupId");
        messageList = new ArrayList<>();
        loadMessages();
    }

    private void loadMessages() {
        // clear empties the list the current adapter still holds, before the field is replaced by
        // a new query result.
        messageList.clear();
        messageList = new DBManager(this).getMessagesByType(groupId);
        if (messageList.size() != 0) {//有消息
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
            //分类型加载信息
            if (groupId.equals("1")) {//Type1系统通知
                adapter = new NotificationListType1Adapter(this, messageList);
                listView.setAdapter(adapter);
                titleView.setText("系统通知");
            }
        } else {//无消息
            listView.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Set whenever the query returns no messages, whatever groupId is, including "1".
            titleView.setText("未知类型消息");
        }
    }

    private void initListeners() {

        // 列表各项点击动作
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //标记本地消息为已读
                DBManager dbManager = new DBManager(NotificationListActivity.this);
                dbManager.markMessageRead(messageList.get(position).getMsgId());
                dbManager.closeDatabase();

                // 查看消息详情
                Intent intent = new Intent(NotificationListActivity.this, NotificationDetailActivity.class);
                // The detail screen loads the message from the server by this id.
                intent.putExtra("msgId", messageList.get(position).getMsgId());
                startActivity(intent);

                //更新本地信息
                loadMessages();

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
