/*
 * Fills the task-house list, with each row parsed from a JSON string in dataList into a title, a
 * room/size line, a price, a zone-village line and an image. Every row also gets the same three
 * tag labels from the fixed tags array. The tags are rebuilt into the row's TextViewGroup on each
 * bind. Views are recycled through a ViewHolder kept as the row's tag.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务房源列表
 */
public class MyMissionAdapter extends BaseAdapter {

    private Context context;
    private List<String> dataList;
    private MyListener listener;
    /**
     * Fixed tag texts; every row shows the same three in this order.
     */
    private String[] tags = new String[]{"环境好", "环境优", "交通便利"};

    public MyMissionAdapter(Context context, List<String> dataList, MyListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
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
        MyMissionAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            // A view is only inflated when the list has none to reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_mission, null);
            viewHolder = new MyMissionAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyMissionAdapter.ViewHolder) convertView.getTag();
        }
        try {
            // The group must be emptied before adding, because a recycled row still holds its old
            // tags; without removeAllViews a second bind would show six tags instead of three.
            viewHolder.tagGroup.setMargin(10);
            viewHolder.tagGroup.removeAllViews();

            for (int i = 0; i < tags.length; i++) {
                // One tag view is inflated per tag on every bind, and the cast needs the root of
                // item_my_mission_tag to be a TextView.
                TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.item_my_mission_tag, null);
                tv.setText(tags[i]);
                tv.setTextSize(9);
                tv.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.tagGroup.addView(tv);
            }
            // A missing key throws, leaving the tags set
            // but the text from a reused row.
            JSONObject jsonObject = new JSONObject(dataList.get(position));
            System.out.print(jsonObject);
            System.out.println(jsonObject);
            viewHolder.title.setText(jsonObject.get("houseTitle").toString());
            // E.g. roomNum 2 and acreage 60 give "2室/60平方米".
            viewHolder.roomInfo.setText(jsonObject.get("roomNum").toString() + "室/" + jsonObject.get("acreage").toString() + "平方米");
            // This list reads the price from housePrice, not price, and shows it in units of 万.
            viewHolder.price.setText(jsonObject.get("housePrice").toString() + "万");
            viewHolder.village.setText(jsonObject.get("zoneName").toString() + "-" + jsonObject.get("villageName").toString());
            //加载房源图片
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.myfangyuan_error)
                    .error(R.mipmap.img_load_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            // Unlike the house list, only the disk cache is turned off here, so images may still
            // come from the memory cache.
            Glide.with(context).load(jsonObject.get("imageUrl").toString()).apply(options).into(viewHolder.houseImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private final class ViewHolder {
        //房源图片
        ImageView houseImage;
        //房源标题
        TextView title;
        //房源价格
        TextView price;
        //房源室数+平方米
        TextView roomInfo;
        //小区名
        TextView village;
        //标签
        TextViewGroup tagGroup;
        //单间图标
        ImageView singleRoomIcon;
        //有钥匙图标
        ImageView keyIcon;
        //视频
        ImageView videoIcon;
        //委托图标
        ImageView entrustIcon;

        /**
         * Looks up every child view once, when the row is inflated.
         */
        ViewHolder(View view) {
            houseImage = view.findViewById(R.id.mission_image);
            title = view.findViewById(R.id.mission_table);
            price = view.findViewById(R.id.mission_price);
            roomInfo = view.findViewById(R.id.mission_room_number);
            village = view.findViewById(R.id.mission_ad_hoc);
            tagGroup = view.findViewById(R.id.mission_tags);
            singleRoomIcon = view.findViewById(R.id.mission_single_room);
            keyIcon = view.findViewById(R.id.mission_key);
            videoIcon = view.findViewById(R.id.mission_video);
            entrustIcon = view.findViewById(R.id.mission_entrust);
        }
    }
}
