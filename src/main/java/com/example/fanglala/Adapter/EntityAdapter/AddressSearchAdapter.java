/*
 * Feeds a list view one row per AddressSearchEntity, showing its title and text in the
 * address_poi_item layout. Rows are recycled: getView inflates a layout only when the list passes
 * no reusable view, and it keeps the two text views in a holder stored as the view's tag.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.fanglala.Entity.AddressSearchEntity;
import com.example.fanglala.R;

import java.util.List;

public class AddressSearchAdapter extends BaseAdapter {
    private Context context;//运行上下文
    private List<AddressSearchEntity> entities;//地址相关数据

    public AddressSearchAdapter(Context context,List<AddressSearchEntity> entities){
        this.context = context;
        this.entities = entities;
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and getItem is never
        // reached.
        return entities==null?0:entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A brand-new row is inflated and gets a holder; a recycled row already carries its holder
        // in the tag.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.address_poi_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // Both texts are set on every bind, so a recycled row never shows the previous entity's
        // values.
        holder.titleView.setText(entities.get(position).getTitle());
        holder.textView.setText(entities.get(position).getText());
        return convertView;
    }

    private final class ViewHolder{
        TextView titleView;
        TextView textView;
        ViewHolder(View view){
            titleView = (TextView)view.findViewById(R.id.tv_address_poi_title);
            textView = (TextView)view.findViewById(R.id.tv_address_poi_text);
        }
    }
}
