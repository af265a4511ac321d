/*
 * Shows a list of plain strings, one per picker row, in the single text view of the
 * picker_item_agent_certificate layout, recycling row views through a holder kept in each view's
 * tag.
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

public class AgentCertificatePickerAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    public AgentCertificatePickerAdapter(Context context,List<String> items){
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        // Null is treated as an empty list, giving zero rows.
        return items==null?0:items.size();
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
        ViewHolder holder = null;
        // Only a fresh row is inflated and given a holder; reused rows fetch the holder they were
        // tagged with.
        if(null==convertView){
            convertView = LayoutInflater.from(context).inflate(R.layout.picker_item_agent_certificate,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // Set on every bind, so a reused row shows its new item.
        holder.certificateView.setText(items.get(position));
        return convertView;
    }

    private final class ViewHolder{
        TextView certificateView;
        ViewHolder(View view){
            certificateView = (TextView) view.findViewById(R.id.tv_agent_certificate);
        }
    }
}
