/*
 * Binds house listing rows from JSON strings within a star group. Each row shows the agent's name,
 * avatar and an optional level badge, plus the house code. Comma-separated house labels are drawn
 * as small white chips in a TextViewGroup. Below them come the title, a room, hall and area
 * summary, the price, a zone-village address and a cover image. The row's publishId is kept on the
 * holder.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.View.TextViewGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StarGroupListItemHouseAdapter extends BaseAdapter {
    private Context context;

    private List<String> houses;
    private List<String> labels = new ArrayList<>();
    private MyListener listener;

    public StarGroupListItemHouseAdapter(Context context, List<String> houses, MyListener listener){
        this.context = context;
        this.houses = houses;
        this.listener = listener;
    }
    @Override
    public int getCount() {
        // A null list yields zero rows.
        return houses == null ? 0 : houses.size();
    }

    @Override
    public Object getItem(int i) {
        return houses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.star_group_list_item_house, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        try {
            // Shared by the avatar and cover loads, with disk caching off; the level badge loads
            // without these options, so it has no placeholder or error image.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.img_loading)
                    .error(R.mipmap.img_load_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            JSONObject obj = new JSONObject(houses.get(i));
            // A value of "a,b" gives two chips; an empty string still yields one empty chip,
            // because "".split(",") returns a single empty element.
            String[] houseLabels = obj.get("houseLabel").toString().split(",");
            holder.agentName.setText(obj.get("agentName").toString());
            holder.houseCode.setText(obj.get("houseCode").toString());
            Glide.with(context).load(obj.get("avatarUrl").toString()).apply(options).into(holder.agentAvatar);
            // Visibility is set in both branches because a recycled view may still show the
            // previous row's badge state.
            if(obj.get("userAvatarLevelUrl").toString().equals("")){
                holder.levelIcon.setVisibility(View.GONE);
            }else{
                holder.levelIcon.setVisibility(View.VISIBLE);
                Glide.with(context).load(obj.get("userAvatarLevelUrl").toString()).into(holder.levelIcon);
            }
            holder.labelGroup.setMargin(10);
            // Clears old chips before adding new ones; without it, a recycled row would keep the
            // previous house's labels and add these on top.
            holder.labelGroup.removeAllViews();
            for(int j=0; j<houseLabels.length; j++){
                // The label layout's root must be a TextView for this cast to hold.
                TextView labelText = (TextView)LayoutInflater.from(context).inflate(R.layout.star_group_house_label, null);//解析标签布局
                labelText.setText(houseLabels[j]);
                // setTextSize with a bare number uses sp, so chips are 9sp.
                labelText.setTextSize(9);
                labelText.setTextColor(Color.parseColor("#ffffff"));
                holder.labelGroup.addView(labelText);
            }
            holder.titleText.setText(obj.get("houseTitle").toString());
            // For example 3, 2 and 89 read as "3室2厅/89平方米"; a missing key skips price,
            // address, image and publishId.
            holder.detailText.setText(obj.get("roomNum").toString() + "室" + obj.get("hallNum").toString() + "厅/" + obj.get("acreage").toString() + "平方米");
            // Price is in 万 units, so for example 150 shows as "150万" and 150.5 as "150.5万".
            holder.priceText.setText(obj.get("housePrice").toString() + "万");
            // A zone of "A" and a village of "B" show as "A-B".
            holder.addressText.setText(obj.get("zoneName").toString() + "-" + obj.get("villageName").toString());
            Glide.with(context).load(obj.get("imageUrl").toString()).apply(options).into(holder.coverImage);
            // Replaced on each successful bind, so it belongs to the house currently shown in this
            // view.
            holder.publishId = obj.get("publishId").toString();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return view;
    }
    private final class ViewHolder{
        ImageView coverImage;
        ImageView levelIcon;
        CircleImageView agentAvatar;
        TextView titleText;
        TextView detailText;
        TextView priceText;
        TextView addressText;
        TextViewGroup labelGroup;
        TextView agentName;
        TextView houseCode; //房源编号
        /**
         * Not set by the constructor; it stays null until a bind reaches the last step.
         */
        String publishId;
        ViewHolder(View view){
            coverImage = view.findViewById(R.id.cover_image);
            levelIcon = view.findViewById(R.id.level_icon);
            agentAvatar = view.findViewById(R.id.star_group_house_agent_avatar);
            titleText = view.findViewById(R.id.star_group_house_title_text);
            detailText = view.findViewById(R.id.detail_text);
            addressText = view.findViewById(R.id.address_text);
            priceText = view.findViewById(R.id.star_group_house_price_text);
            labelGroup = view.findViewById(R.id.label_group);
            agentName = view.findViewById(R.id.agent_name);
            houseCode = view.findViewById(R.id.house_code);
        }
    }
}
