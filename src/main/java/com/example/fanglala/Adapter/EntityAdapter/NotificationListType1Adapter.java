/*
 * Shows the messages of one notification type, each row taking its time, fixed title and content
 * from a MessageEntity. For every bind a DBManager is opened to read the message's read state for
 * the unread mark, then closed. The time is formatted by MessageTimeUtils, and literal backslash-n
 * sequences are removed from the content.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.fanglala.Entity.MessageEntity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.DB.DBManager;
import com.example.fanglala.Utils.MessageTimeUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 通知列表
 */
public class NotificationListType1Adapter extends BaseAdapter {

    private Context context;
    /**
     * The message list; its order is the order shown.
     */
    private List<MessageEntity> messages;

    public NotificationListType1Adapter(Context context, List<MessageEntity> datas) {
        this.context = context;
        this.messages = datas;
    }

    @Override
    public int getCount() {
        // A null list shows an empty list.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notification_msg_type_one, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A database handle is opened per bind to look up this message's read state by id.
        DBManager dbManager = new DBManager(context);
        if (dbManager.isMessageUnread(messages.get(position).getMsgId())) {
            viewHolder.unreadMark.setVisibility(View.GONE);
            viewHolder.icon.setImageResource(R.mipmap.youxinxi);
        } else {
            viewHolder.unreadMark.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(R.mipmap.youxinxi);
        }
        // The raw message time is passed through MessageTimeUtils before it is shown.
        viewHolder.time.setText(MessageTimeUtils.formatTime(messages.get(position).getMsgTime()));
        // Every row in this list uses the same title.
        viewHolder.title.setText("平台消息");
        // The pattern "\\n" in Java source is the two characters backslash and n, so escaped
        // newlines in the stored text are removed rather than shown, and real line breaks are left
        // as they are.
        viewHolder.content.setText(messages.get(position).getMsgContent().toString().replace("\\n", ""));
        // Closes the handle opened above for this row.
        dbManager.closeDatabase();
        return convertView;
    }

    private final class ViewHolder {

        //消息图标
        CircleImageView icon;
        //未读标记
        TextView unreadMark;
        //标题
        TextView title;
        //时间
        TextView time;
        //内容
        TextView content;

        /**
         * Looks up the five row views once per inflated row.
         */
        ViewHolder(View view) {
            icon = view.findViewById(R.id.iv_notification_type_one_reads);
            unreadMark = view.findViewById(R.id.tv_notification_type_one_unreadcount_desc);
            title = view.findViewById(R.id.tv_notification_type_one_title);
            time = view.findViewById(R.id.tv_notification_type_one_time);
            content = view.findViewById(R.id.tv_notification_type_one_desc);
        }
    }
}
