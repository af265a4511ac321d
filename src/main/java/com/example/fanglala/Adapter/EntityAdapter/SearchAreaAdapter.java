/*
 * Lists search zones parsed from JSON strings and keeps a parallel selection array that colours
 * selected names orange and the rest black. check and uncheck change only the array; the caller
 * has to refresh the list for the colours to update. Choosing the first entry clears all others,
 * and choosing any other entry clears the first.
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
 * 搜索区域列表
 */
public class SearchAreaAdapter extends BaseAdapter {

    private Context context;
    private List<String> dataList;
    //点击状态
    private boolean[] selection;

    public SearchAreaAdapter(Context context, List<String> dataList) {
        this.context = context;
        this.dataList = dataList;
        // The array is sized once from the list, so it matches positions only while the list keeps
        // that size.
        selection = new boolean[dataList.size()];
        for (int i = 0; i < selection.length; i++) {
            selection[i] = false;
        }
    }

    //选定，选第一项时清除其余选定，选其他项时清除第一项
    public void check(int position) {
        // E.g. with four rows, check(2) then check(0) leaves only row 0 set, while check(0) then
        // check(3) leaves only row 3 set.
        selection[position] = true;
        if (position == 0) {
            for (int i = 1; i < selection.length; i++) {
                selection[i] = false;
            }
        } else {
            selection[0] = false;
        }
    }

    //移除选定
    public void uncheck(int position) {
        // Clearing a row does not select the first row again, so all rows can end up unselected.
        selection[position] = false;
    }

    /**
     * Reads the selection state of one row.
     */
    public boolean isChecked(int position) {
        if (selection[position]) {
            return true;
        } else {
            return false;
        }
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_area, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject jsonObject = new JSONObject(dataList.get(position));
            viewHolder.zoneName.setText(jsonObject.get("zoneName").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both colours are set explicitly because a recycled view keeps the colour of the row it
        // showed before.
        if (selection[position]) {
            viewHolder.zoneName.setTextColor(context.getResources().getColor(R.color.orange));
        } else {
            viewHolder.zoneName.setTextColor(context.getResources().getColor(R.color.black_two));
        }
        return convertView;
    }

    /**
     * Holds the single zone name view of a row.
     */
    public final class ViewHolder {

        //区域名称
        TextView zoneName;

        ViewHolder(View view) {
            zoneName = view.findViewById(R.id.search_mission_name);
        }
    }

}
