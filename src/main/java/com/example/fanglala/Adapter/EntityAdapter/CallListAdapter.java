/*
 * Lists phone-call records, each stored as a JSON string. getView parses the row's string and
 * copies the house code, user name, phone number and call time into four text views without
 * formatting. If a key is missing, the exception is printed and the fields after that key keep
 * their previous text.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.fanglala.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拿电话列表
 **/

public class CallListAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 数据集
     */
    private List<String> items;

    /**
     * Keeps the caller's list reference. The list must not change size without
     * notifyDataSetChanged.
     */
    public CallListAdapter(Context mContext, List<String> listData) {
        context = mContext;
        items = listData;
    }

    @Override
    public int getCount() {
        // A null list yields an empty view.
        if (null != items) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //第一次加载
        if (null == convertView) {
            // Inflates and caches a holder only for a new row. Recycled rows reuse the holder from
            // the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_call_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            // The keys houseCode, userName, phoneNum and callTime are read in order. The first
            // missing key jumps to the catch block.
            JSONObject obj = new JSONObject(items.get(position));
            //code
            viewHolder.codeText.setText(obj.get("houseCode").toString());
            //姓名
            viewHolder.userNameText.setText(obj.get("userName").toString());
            //电话
            viewHolder.phoneText.setText(obj.get("phoneNum").toString());
            //时间
            viewHolder.timeText.setText(obj.get("callTime").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the four text views of one call row.
     */
    private final class ViewHolder {
        TextView codeText;
        TextView userNameText;
        TextView phoneText;
        TextView timeText;

        ViewHolder(View view) {
            codeText = (TextView) view.findViewById(R.id.call_item_code);
            userNameText = (TextView) view.findViewById(R.id.call_username);
            phoneText = (TextView) view.findViewById(R.id.call_item_phone);
            timeText = (TextView) view.findViewById(R.id.call_phone_time);
        }
    }
}
