/*
 * Binds each JSON string to a house row with label chips, code, title, room layout and size,
 * price, zone, status text and a picture loaded through Glide. The cooStatus code picks one of the
 * statusNames entries, and only status 2 shows the confirm button. Tapping that button opens a
 * ConfirmAuctionView with the row's cooperationId and the listener given to the constructor.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.View.ConfirmAuctionView;
import com.example.fanglala.View.TextViewGroup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAuctionAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    private String[] features = new String[]{"环境好", "环境优", "交通便利"};
    private String[] statusNames = new String[]{"待合作", "待确认", "已确认"};
    /**
     * Passed unchanged to each ConfirmAuctionView that the confirm button opens.
     */
    private MyListener listener;

    public MyAuctionAdapter(Context context, List<String> list, MyListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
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
            // Inflating with a null parent means the root layout params of my_auction_item are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.my_auction_item, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        try {
            // Placeholder while loading, another drawable on error, and no disk caching, so each
            // bind fetches the image again unless Glide's memory cache holds it.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.dixiu)
                    .error(R.drawable.diuxiu)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            JSONObject obj = new JSONObject(list.get(i));
            // houseLabel is a comma-separated list with one chip per part; for example "a,b" gives
            // two chips, and an empty string still gives one empty chip because split returns a
            // single empty element.
            String[] tags = obj.get("houseLabel").toString().split(",");
            viewHolder.labels.setMargin(10);
            // The group is cleared first because a reused row still holds the previous entry's
            // chips.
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
            // Example: roomNum 3, hallNum 2, acreage 89 gives "3室2厅/89平方米".
            viewHolder.roomNum.setText(obj.get("roomNum").toString() + "室" + obj.get("hallNum").toString() + "厅/" + obj.get("acreage").toString() + "平方米");
            viewHolder.salePrice.setText(obj.get("housePrice").toString() + "万");
            viewHolder.zoneName.setText(obj.get("zoneName").toString() + "-" + obj.get("villageName").toString());
            String cooStatus = obj.get("cooStatus").toString(); // 1待合作 2待确认 3已确认
            String status = "";
            // Values other than 1, 2 or 3 leave status empty, which also hides the confirm button
            // below.
            if (cooStatus.equals("1")) {
                status = "状态:" + statusNames[0];
            } else if (cooStatus.equals("2")) {
                status = "状态:" + statusNames[1];
            } else if (cooStatus.equals("3")) {
                status = "状态:" + statusNames[2];
            }
            viewHolder.status.setText(status);
            // The button shows only when the status text contains the second statusNames entry,
            // that is only for cooStatus 2.
            if (status.contains("待确认")) {
                viewHolder.confirmButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.confirmButton.setVisibility(View.GONE);
            }
            Glide.with(context).load(obj.get("imageUrl").toString()).apply(options).into(viewHolder.houseImage);
            // Cleared in the catch below if parsing fails, since the holder is reused.
            viewHolder.cooperationId = obj.get("cooperationId").toString();

        } catch (JSONException e) {
            // Fields set before the failing key keep their new text, and fields after it keep the
            // reused row's old text; only the id and the button are reset.
            viewHolder.cooperationId = null;
            viewHolder.confirmButton.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // The listener is set on every bind, after the try, so it reads the holder's current
        // cooperationId at click time; after a parse failure that id is null, but the button is
        // hidden.
        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmAuctionView confirmAuctionView = new ConfirmAuctionView(context,viewHolder.cooperationId,listener);
                confirmAuctionView.show();
            }
        });
        return view;
    }

    /**
     * Caches the row's views and the cooperationId of the entry bound to it.
     */
    private final class ViewHolder {
        TextView houseName, roomNum, zoneName, salePrice, status;
        Button confirmButton;
        TextViewGroup labels;
        ImageView houseImage, imageView66, levelImage1, levelImage3, levelImage4;
        TextView houseCode;
        String cooperationId;

        ViewHolder(View v) {
            this.houseImage = (ImageView) v.findViewById(R.id.trusteeship_header);
            this.houseName = (TextView) v.findViewById(R.id.trusteeship_house_name);
            this.roomNum = (TextView) v.findViewById(R.id.trusteeship_house_roomNum);
            this.zoneName = (TextView) v.findViewById(R.id.trusteeship_house_zoneName);
            this.salePrice = (TextView) v.findViewById(R.id.trusteeship_house_salePrice);
            this.status = (TextView) v.findViewById(R.id.trusteeship_house_status);
            this.confirmButton = (Button) v.findViewById(R.id.trusteeship_status);
            this.labels = (TextViewGroup) v.findViewById(R.id.trusteeship_labels);
            this.imageView66 = (ImageView) v.findViewById(R.id.imageView66);
            this.levelImage1 = (ImageView) v.findViewById(R.id.imageView_level1);
            this.levelImage3 = (ImageView) v.findViewById(R.id.imageView_level3);
            this.levelImage4 = (ImageView) v.findViewById(R.id.imageView_level4);
            this.houseCode = (TextView) v.findViewById(R.id.trusteeship_house_code);

        }
    }
}
