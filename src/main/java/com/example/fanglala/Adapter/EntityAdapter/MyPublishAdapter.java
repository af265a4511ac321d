/*
 * Fills the "my publish" list by parsing each JSON string in dataList into a card with a title,
 * room/size, price, zone-village, image and a status line. The status field is either a single
 * code mapped to a fixed label, or a comma-separated list from which only codes 7 and 2 are turned
 * into labels. All rows share one layout, and a ViewHolder stored as the view's tag caches its
 * child views.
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
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的发布
 */
public class MyPublishAdapter extends BaseAdapter {

    private Context context;
    private List<String> dataList;
    private MyListener listener;

    public MyPublishAdapter(Context context, List<String> dataList, MyListener listener) {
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
        ViewHolder viewHolder;
        if (convertView == null) {
            // Only inflated when no recycled view is passed in.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_publish, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject jsonObject = new JSONObject(dataList.get(position));
            // The publish id is kept on the holder and never shown.
            viewHolder.publishId = jsonObject.getString("publishId").toString();
            viewHolder.title.setText(jsonObject.get("houseTitle").toString());
            // E.g. roomNum 2 and acreage 60 give "2室·60㎡".
            viewHolder.roomInfo.setText(jsonObject.get("roomNum").toString() + "室·" + jsonObject.get("acreage").toString() + "㎡");
            // The price is shown with the unit 万元, e.g. 120 gives "120万元".
            viewHolder.price.setText(jsonObject.get("housePrice").toString() + "万元");
            viewHolder.village.setText(jsonObject.get("zoneName").toString() + "-" + jsonObject.get("villageName").toString());
            //加载房源图片
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.myfangyuan_error)
                    .error(R.mipmap.img_load_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(context).load(jsonObject.get("imageUrl").toString()).apply(options).into(viewHolder.houseImage);

            // The status is a code string: either one code such as "4" or a comma list such as
            // "2,7".
            String status = jsonObject.get("status").toString();
            try {
                status = jsonObject.get("status").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String statusName = "";
            // The eight single codes map to fixed labels, and codes 1, 3 and 8 all show "待操作".
            if (status.equals("1")) {
                statusName = "状态:待操作";
            } else if (status.equals("2")) {
                statusName = "状态:转发中";
            } else if (status.equals("3")) {
                statusName = "状态:待操作";
            } else if (status.equals("4")) {
                statusName = "状态:拍卖中";
            } else if (status.equals("5")) {
                statusName = "状态:拍卖待确认";
            } else if (status.equals("6")) {
                statusName = "状态:拍卖已结束";
            } else if (status.equals("7")) {
                statusName = "状态:发布中";
            } else if (status.equals("8")) {
                statusName = "状态:待操作";
            } else {
                // Splits on commas and keeps only 7 and 2 in their order, e.g. "2,7" gives
                // "状态:转发中,发布中"; other codes are dropped, so "9" gives just "状态:".
                String[] statusArr = status.split(",");
                statusName += "状态:";
                // Records whether a label has been added yet, so that a comma is put only between
                // labels.
                boolean is = false;
                for (int i = 0; i < statusArr.length; i++) {
                    if (statusArr[i].equals("7")) {
                        if (is == true) {
                            statusName += ",发布中";
                        } else {
                            statusName += "发布中";
                        }
                        is = true;
                    } else if (statusArr[i].equals("2")) {
                        if (is == true) {
                            statusName += ",转发中";
                        } else {
                            statusName += "转发中";
                        }
                        is = true;
                    }
                }
            }
            // On a JSONException this line is skipped, so a recycled row keeps its old status
            // text.
            viewHolder.status.setText(statusName);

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
        //房源室数+平方米
        TextView roomInfo;
        //小区名
        TextView village;
        //房源价格
        TextView price;
        //房源状态
        TextView status;
        //发布id
        String publishId;

        /**
         * Only the views this adapter binds are looked up.
         */
        ViewHolder(View view) {
            houseImage = view.findViewById(R.id.my_publish_image);
            title = view.findViewById(R.id.my_publish_table);
            roomInfo = view.findViewById(R.id.my_publish_room_number);
            village = view.findViewById(R.id.my_publish_ad_hoc);
            price = view.findViewById(R.id.my_publish_pirce);
            status = view.findViewById(R.id.my_publish_state);
        }
    }
}
