/*
 * Shows a list of trade history entries, each a JSON string holding an action name, a time and a
 * signed amount. getView parses the entry and picks the sign from changeType. A ViewHolder kept as
 * the row's tag avoids repeating the view lookups on recycled rows.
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
 * 交易历史:
 */
public class MyTradeHistoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * One JSON object string per row.
     */
    private List<String> dataList;

    public MyTradeHistoryAdapter(Context context, List<String> dataList) {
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
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_trade_history, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            // Parse errors are only logged, so the row keeps whatever text it showed before.
            JSONObject jsonObject = new JSONObject(dataList.get(position).toString());
            viewHolder.actionName.setText(jsonObject.get("actionName").toString());
            viewHolder.time.setText(jsonObject.get("time").toString());
            String symbol = "+";
            // Only changeType "2" counts as a deduction; any other value, including a
            // missing-but-present empty one, shows "+".
            if ("2".equals(jsonObject.get("changeType").toString())) {
                symbol = "-";
            }
            // E.g. changeType "2" with changeValue 50 shows "- 50元".
            viewHolder.changeValue.setText(symbol + " " + jsonObject.get("changeValue").toString() + "元");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private final class ViewHolder {

        //阶段
        TextView actionName;
        //时间
        TextView time;
        //价格
        TextView changeValue;

        /**
         * Binds the three text views of item_trade_history.
         */
        ViewHolder(View view) {
            actionName = view.findViewById(R.id.trade_stage);
            time = view.findViewById(R.id.trade_time);
            changeValue = view.findViewById(R.id.trade_price);
        }
    }
}
