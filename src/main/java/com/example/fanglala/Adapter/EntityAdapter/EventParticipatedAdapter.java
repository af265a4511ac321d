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
 * 已参与活动列表
 **/

public class EventParticipatedAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 数据集
     */
    private List<String> items;

    /**
     * Each entry is a JSON string with activityName, startTime and endTime.
     */
    public EventParticipatedAdapter(Context mContext, List<String> listData) {
        context = mContext;
        items = listData;
    }

    @Override
    public int getCount() {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //第一次加载
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_participated, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject obj = new JSONObject(items.get(position));
            //活动名
            viewHolder.nameText.setText(obj.get("activityName").toString());
            //时间
            String[] startTimeSplit = obj.get("startTime").toString().split(" ");
            viewHolder.startTimeText.setText("开始时间：" + startTimeSplit[0]);
            String[] endTimeSplit = obj.get("endTime").toString().split(" ");
            viewHolder.endTimeText.setText("结束时间：" + endTimeSplit[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private final class ViewHolder {
        TextView nameText;
        TextView startTimeText;
        TextView endTimeText;

        ViewHolder(View view) {

            nameText = (TextView) view.findViewById(R.id.participated_event_name);
            startTimeText = (TextView) view.findViewById(R.id.participated_event_time);
            endTimeText = (TextView) view.findViewById(R.id.participated_event_end_time);
        }
    }
}
