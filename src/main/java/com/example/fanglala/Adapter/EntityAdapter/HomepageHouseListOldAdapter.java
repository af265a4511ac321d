/*
 * Binds house JSON strings into a RecyclerView with one house per row, showing the image, title,
 * code, price in 万 and a chip for each comma-separated label. onCreateViewHolder only inflates the
 * row and looks up its views. All data work happens in onBindViewHolder, which parses the entry at
 * the given position on every bind. Rows get no click handling here.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.View.TextViewGroup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageHouseListOldAdapter extends RecyclerView.Adapter<HomepageHouseListOldAdapter.ViewHolder>{

    private Context context;
    private List<String> houseList;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView price;
        TextViewGroup labelGroup;
        TextView code;
        ImageView image;
        /**
         * Label array of the entry last bound to this holder, replaced on each bind.
         */
        String[] labels;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_homepage_title_tv) ;
            price = (TextView) view.findViewById(R.id.item_homepage_price_tv) ;
            labelGroup = (TextViewGroup) view.findViewById(R.id.item_homepage_label_tv);
            code = (TextView) view.findViewById(R.id.item_homepage_code_tv);
            image = (ImageView) view.findViewById(R.id.item_homepage_iv);
        }
    }

    public HomepageHouseListOldAdapter(Context context, List<String> houseList) {
        super();
        this.context= context;
        this.houseList = houseList;
    }

    @Override
    public HomepageHouseListOldAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_homepage_house_list_old_item, parent, false);
        return new ViewHolder(view) ;
    }

    @Override
    public void onBindViewHolder(HomepageHouseListOldAdapter.ViewHolder holder, int position) {
        try{
            JSONObject itemJson = new JSONObject(houseList.get(position));

            // With disk caching off, images are fetched again once Glide's memory cache no longer
            // holds them.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.failed)
                    .error(R.drawable.waiting)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(context)
                    .load(itemJson.get("imageUrl").toString())
                    .apply(options)
                    .into(holder.image) ;
            holder.title.setText(itemJson.get("houseTitle").toString());
            holder.code.setText("房源编码："+itemJson.get("houseCode").toString());
            holder.price.setText(itemJson.get("housePrice").toString() + "万");

            // A houseLabel of "a,b,c" gives three chips. An empty value gives one empty chip,
            // since split returns one empty string.
            holder.labels = itemJson.get("houseLabel").toString().split(",");
            // Clears chips left by the entry this recycled holder showed before, so labels don't
            // pile up across binds.
            holder.labelGroup.removeAllViews();
            for(int i = 0; i<holder.labels.length; i++){
                TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.view_item_my_item_label, null);
                label.setText(holder.labels[i]);
                label.setTextSize(9);
                label.setTextColor(Color.parseColor("#ffffff"));
                holder.labelGroup.addView(label);
            }

        }catch (JSONException je){
            // Bad JSON or a missing key leaves the rest of the row as the previous binding left
            // it.
            je.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return houseList.size();
    }
}
