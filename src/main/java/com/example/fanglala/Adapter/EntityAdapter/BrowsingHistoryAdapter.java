/*
 * Shows browsing-history entries, each stored as a JSON string. getView parses the row's string
 * and fills the title, a room/size line, the location, price and house code. It maps the "type"
 * field to a source label and loads the cover image with Glide. If a key is missing, the
 * JSONException is printed and the fields after that key stay as the recycled view had them.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浏览历史
 */

public class BrowsingHistoryAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    private List<String> items;
    private boolean editable = false;

    /**
     * Keeps the caller's list reference, so changes to it show after notifyDataSetChanged.
     */
    public BrowsingHistoryAdapter(Context mContext, List<String> listData, boolean editable) {
        context = mContext;
        items = listData;
        this.editable = editable;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches a holder only when there is no recycled row. Otherwise the holder
        // comes from the tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_browsing_history_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject obj = new JSONObject(items.get(position));
            viewHolder.titleText.setText(obj.get("houseTitle").toString());
            // With roomNum 3 and acreage 89 this shows "3室·89㎡". The values are used as sent, with
            // no formatting.
            viewHolder.roomText.setText(obj.get("roomNum").toString() + "室·" + obj.get("acreage").toString() + "㎡");
            viewHolder.areaText.setText(obj.get("zoneName").toString() + "-" + obj.get("villageName").toString());
            viewHolder.priceText.setText(obj.get("housePrice").toString() + "万元");
            viewHolder.codeText.setText(obj.get("houseCode").toString());
            // A type of "1" shows agency cooperation and "2" shows the limited-time listing. Any
            // other value, for example "0", falls back to the house hall label.
            if (obj.get("type").toString().equals("1")) {
                viewHolder.sourceText.setText("来源：中介合作");
            } else if (obj.get("type").toString().equals("2")) {
                viewHolder.sourceText.setText("来源：限时笋盘");
            } else {
                viewHolder.sourceText.setText("来源：房源大厅");
            }
            // Shows the progress animation while loading and default_img1 on failure. Nothing is
            // written to the disk cache, so covers are fetched again each time.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.default_img1)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            System.out.println(obj.get("imageUrl").toString());
            // Bound to the adapter's context, so the request follows that context's lifecycle.
            Glide
                    .with(context)
                    .load(obj.get("imageUrl").toString())
                    .apply(options)
                    .into(viewHolder.coverImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the seven views of one history row.
     */
    private final class ViewHolder {
        ImageView coverImage;
        TextView titleText;
        TextView roomText;
        TextView areaText;
        TextView priceText;
        TextView sourceText;
        TextView codeText;

        ViewHolder(View convertView) {
            coverImage = (ImageView) convertView.findViewById(R.id.browing_history_img);
            titleText = (TextView) convertView.findViewById(R.id.browsing_history_house_title);
            roomText = (TextView) convertView.findViewById(R.id.browsing_history_house_room_num);
            areaText = (TextView) convertView.findViewById(R.id.browsing_history_house_area);
            priceText = (TextView) convertView.findViewById(R.id.browsing_history_house_price);
            sourceText = (TextView) convertView.findViewById(R.id.browsing_history_source);
            codeText = (TextView) convertView.findViewById(R.id.browsing_history_code);
        }
    }
}
