/*
 * Binds each JSON string to a read-only house row. The row shows agent name and avatar, an
 * optional level badge, label chips, code, title, room layout and size, price, zone, a house
 * picture, and a status text chosen from cooStatus. Images load through Glide, and the row has no
 * click handling.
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
import com.example.fanglala.R;
import com.example.fanglala.View.TextViewGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBidAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    /**
     * Shared by all rows: each bind overwrites it, so it holds the cooStatus of the row bound
     * last, not of any particular row.
     */
    private String cooStatus;
    private String[] features = new String[]{"环境好", "环境优", "交通便利"};
    private String[] statusNames = new String[]{"待合作", "待确认", "已确认"};

    public MyBidAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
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
            // Inflating with a null parent means the root layout params of my_bid_item are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.my_bid_item, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        try {
            // No disk caching; the placeholder and error drawables apply to the avatar and the
            // house picture but not to the level badge.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.dixiu)
                    .error(R.drawable.diuxiu)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            JSONObject obj = new JSONObject(list.get(i));
            // houseLabel is read before the other fields, so a missing key fails the whole bind
            // before any view is updated.
            String[] tags = obj.get("houseLabel").toString().split(",");
            //经纪人头像
            viewHolder.agentName.setText(obj.get("agentName").toString());
            // The avatar goes into the agent header view.
            Glide.with(context).load(obj.get("avatarUrl").toString()).apply(options).into(viewHolder.agentHeader);
            // An empty userAvatarLevelUrl hides the badge and any other value shows it and loads
            // that URL; visibility is set on every bind, so a reused row does not carry over the
            // earlier state.
            if (obj.get("userAvatarLevelUrl").toString().equals("")) {
                viewHolder.levelBadge.setVisibility(View.GONE);
            } else {
                viewHolder.levelBadge.setVisibility(View.VISIBLE);
                Glide.with(context).load(obj.get("userAvatarLevelUrl").toString()).into(viewHolder.levelBadge);
            }


            viewHolder.labels.setMargin(10);
            // Cleared before adding so a reused row does not keep the previous entry's chips; an
            // empty houseLabel still adds one empty chip.
            viewHolder.labels.removeAllViews();
            for (int j = 0; j < tags.length; j++) {
                TextView tv = (TextView)
                        LayoutInflater.from(context).inflate(R.layout.group_text_textview, null);
                tv.setText(tags[j]);
                tv.setTextSize(9);
                tv.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.labels.addView(tv);
            }
            viewHolder.houseCode.setText(obj.get("houseCode").toString());
            viewHolder.houseName.setText(obj.get("houseTitle").toString());
            // Example: roomNum 2, hallNum 1, acreage 70 gives "2室1厅/70平方米"; the price line appends
            // 万 the same way, so 120 shows as "120万".
            viewHolder.roomNum.setText(obj.get("roomNum").toString() + "室" + obj.get("hallNum").toString() + "厅/" + obj.get("acreage").toString() + "平方米");
            viewHolder.salePrice.setText(obj.get("housePrice").toString() + "万");
            viewHolder.zoneName.setText(obj.get("zoneName").toString() + "-" + obj.get("villageName").toString());
            Glide.with(context).load(obj.get("imageUrl").toString()).apply(options).into(viewHolder.houseImage);
            cooStatus = obj.get("cooStatus").toString(); // 1待合作 2待确认 3已确认
            String status = "";
            // cooStatus 1, 2 and 3 map to statusNames entries 0, 1 and 2; any other value shows an
            // empty status.
            if (cooStatus.equals("1")) {
                status = "状态:" + statusNames[0];
            } else if (cooStatus.equals("2")) {
                status = "状态:" + statusNames[1];
            } else if (cooStatus.equals("3")) {
                status = "状态:" + statusNames[2];
            }

            viewHolder.status.setText(status);


        } catch (JSONException e) {
            // Nothing is reset here, so a reused row keeps the text set by its earlier bind for
            // every field after the key that failed.
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Caches the row's views so getView looks them up once per inflated row.
     */
    private final class ViewHolder {
        TextView houseName, roomNum, zoneName, salePrice, status;
        TextViewGroup labels;
        ImageView houseImage, levelImageA, levelImageB, levelImageC, levelImageD, levelBadge;
        CircleImageView agentHeader;
        TextView agentName, houseCode;

        ViewHolder(View v) {
            this.houseImage = (ImageView) v.findViewById(R.id.imageView_bid);
            this.houseName = (TextView) v.findViewById(R.id.bid_house_name);
            this.roomNum = (TextView) v.findViewById(R.id.bid_house_roomNum);
            this.zoneName = (TextView) v.findViewById(R.id.bid_house_zoneName);
            this.salePrice = (TextView) v.findViewById(R.id.bid_house_salePrice);
            this.status = (TextView) v.findViewById(R.id.bid_house_status);
            this.labels = (TextViewGroup) v.findViewById(R.id.bid_labels);
            this.levelImageA = (ImageView) v.findViewById(R.id.imageView_auctionLevel_a);
            this.levelImageB = (ImageView) v.findViewById(R.id.imageView_auctionLevel_B);
            this.levelImageC = (ImageView) v.findViewById(R.id.imageView_auctionLevel_c);
            this.levelImageD = (ImageView) v.findViewById(R.id.imageView_auctionLevel_d);
            this.levelBadge = (ImageView) v.findViewById(R.id.imageView_bid_level);
            this.agentHeader = (CircleImageView) v.findViewById(R.id.circle_bid_agent_header);
            this.agentName = (TextView) v.findViewById(R.id.bid_agent_name);
            this.houseCode = (TextView) v.findViewById(R.id.bid_house_code);


        }

    }
}
