/*
 * Binds each JSON string to a row of the coin history layout showing an action name, its date and
 * a signed amount.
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

public class MyChatHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;

    public MyChatHistoryAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;  
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            // Reuses the coin history row layout; this adapter's ViewHolder reads its three text
            // views by their coin ids.
            view = LayoutInflater.from(context).inflate(R.layout.my_coin_history_item, null);
            viewHolder = new MyChatHistoryAdapter.ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (MyChatHistoryAdapter.ViewHolder) view.getTag();
        }
        try {
            JSONObject obj = new JSONObject(list.get(i).toString());
            viewHolder.actionName.setText(obj.get("actionName").toString());
            viewHolder.actionTime.setText(obj.get("date").toString());
            String money;
            // changeType is compared as text, so a JSON number 2 and a string "2" both mean a
            // decrease; every other value, including 1, gets a plus sign.
            if ("2".equals(obj.get("changeType").toString())) {
                money = "- ";
            } else {
                money = "+ ";
            }
            // Example: changeType 2 and changeValue 50 give "- 50元"; changeType 1 and changeValue
            // 30 give "+ 30元".
            money += obj.get("changeValue").toString() + "元";
            viewHolder.actionMoney.setText(money);
        } catch (JSONException e) {
            // On bad JSON the reused row keeps whatever text its earlier bind left.
            e.printStackTrace();
        }
        return view;
    }

    private final class ViewHolder {
        TextView actionName, actionTime, actionMoney;

        ViewHolder(View v) {
            this.actionName = (TextView) v.findViewById(R.id.coin_action_name);
            this.actionTime = (TextView) v.findViewById(R.id.coin_action_time);
            this.actionMoney = (TextView) v.findViewById(R.id.coin_action_money);
        }
    }
}
