/*
 * Lists coupons, each stored as a JSON string, with an image, an amount and a checkbox. A boolean
 * array parallel to the list sets each checkbox. When that array is null, the checkboxes are
 * hidden, which makes the list view-only. Each bind parses the row's JSON and loads the image with
 * Glide.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
 * 优惠券列表
 **/

public class CouponsAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 数据集
     */
    private List<String> items;
    /**
     * 选中的优惠券
     **/
    private boolean selected[];

    /**
     * The selected array is indexed by list position, so it must have at least as many entries as
     * listData. The caller keeps ownership of it, and changes show on the next bind.
     */
    public CouponsAdapter(Context mContext, List<String> listData, boolean selected[]) {
        context = mContext;
        items = listData;
        this.selected = selected;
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
        //第一次加载
        if (null == convertView) {
            // Inflates and caches a holder only for a new row. Recycled rows reuse the holder from
            // the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_coupons_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject obj = new JSONObject(items.get(position).toString());
            //设置请求内容
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.default_img1)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            //优惠券图片
            Glide
                    .with(context)
                    .load(obj.get("couponsImgUrl").toString())
                    .apply(options)
                    .into(viewHolder.couponImage);
            if (this.selected != null) {
                // The checked state is set explicitly in both cases, so a recycled row never keeps
                // the previous coupon's tick.
                if (this.selected[position]) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }
            } else {
                // INVISIBLE keeps the checkbox's space, so the row layout matches the selectable
                // list.
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }
            //金额
            viewHolder.moneyText.setText(obj.get("couponsMoney").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the image, amount and checkbox of one coupon row.
     */
    private final class ViewHolder {
        ImageView couponImage;
        TextView moneyText;
        CheckBox checkBox;

        ViewHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.cb_coupons_check);
            couponImage = (ImageView) view.findViewById(R.id.coupons_img);
            moneyText = (TextView) view.findViewById(R.id.coupons_money);
        }
    }
}
