/*
 * Lists notification groups, where each dataList entry is a message type code and each row shows
 * that type's latest message and unread count read from the local database. A DBManager is opened
 * for each row bind and closed at its end. Type "1" is labelled as system notifications, and every
 * other code gets the same placeholder labels. Both branches share the same icon and the same
 * unread-count logic.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fanglala.Entity.MessageEntity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.DB.DBManager;

import java.util.List;

/**
 * 通知分组列表
 */
public class NotificationGroupListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Message type codes, one per group row; "1" is the system notification type.
     */
    private List<String> dataList;

    public NotificationGroupListAdapter(Context context, List<String> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list shows an empty list.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationGroupListAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            // Rows are inflated once and then recycled, with the holder kept as the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notification_group_list, null);
            viewHolder = new NotificationGroupListAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NotificationGroupListAdapter.ViewHolder) convertView.getTag();
        }
        // A database handle is opened on every bind and closed before returning, so no connection
        // outlives one row.
        DBManager dbManager = new DBManager(context);
        // The latest message of this type fills the row's time and preview text.
        MessageEntity messageEntity = dbManager.getLatestMessage(dataList.get(position).toString());
        // Only code "1" gets the system label and title.
        if (dataList.get(position).toString().equals("1")) {
            viewHolder.typeName.setText("系统通知");
            int count = 0;
            count = dbManager.getUnreadCountByType(dataList.get(position).toString());
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
            // when the count drops to 0; e.g. a count of 3 shows "3".
            if (count > 0) {
                viewHolder.unreadCount.setVisibility(View.VISIBLE);
                viewHolder.unreadCount.setText(count + "");
            } else {
                viewHolder.unreadCount.setVisibility(View.INVISIBLE);
            }
            viewHolder.time.setText(messageEntity.getMsgTime());
            viewHolder.title.setText("您有一条来自房拉拉的通知");
            viewHolder.content.setText(messageEntity.getMsgContent());
            viewHolder.typeIcon.setImageResource(R.drawable.icon_notification_type);
        } else {
            // Any type other than "1" shows these placeholder labels.
            viewHolder.typeName.setText("未定分类");
            int count = 0;
            count = dbManager.getUnreadCountByType(dataList.get(position).toString());
            if (count > 0) {
                viewHolder.unreadCount.setVisibility(View.VISIBLE);
                viewHolder.unreadCount.setText(count + "");
            } else {
                viewHolder.unreadCount.setVisibility(View.INVISIBLE);
            }
            viewHolder.time.setText(messageEntity.getMsgTime());
            viewHolder.title.setText("未定title");
            viewHolder.content.setText(messageEntity.getMsgContent());
            viewHolder.typeIcon.setImageResource(R.drawable.icon_notification_type);
        }
        // Closes the handle opened for this bind.
        dbManager.closeDatabase();
        return convertView;
    }

    private final class ViewHolder {
        //类型图标
        ImageView typeIcon;
        //分类名称
        TextView typeName;
        //系统未读通知数
        TextView unreadCount;
        //消息标题
        TextView title;
        //消息时间
        TextView time;
        //消息内容
        TextView content;

        /**
         * Maps the six row views once per inflated row.
         */
        ViewHolder(View view) {
            typeIcon = view.findViewById(R.id.iv_notification_type_icon);
            typeName = view.findViewById(R.id.tv_notification_type_title_desc);
            unreadCount = view.findViewById(R.id.tv_notification_type_unreadcount_desc);
            title = view.findViewById(R.id.tv_notification_type_title);
            time = view.findViewById(R.id.tv_notification_type_time);
            content = view.findViewById(R.id.tv_notification_type_desc);
        }
    }
}
