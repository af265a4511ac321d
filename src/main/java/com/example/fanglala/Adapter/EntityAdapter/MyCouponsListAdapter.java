/*
 * Binds each JSON string to a coupon row showing a coupon image loaded through Glide, a status
 * name and an amount, each as the server sent it.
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

public class MyCouponsListAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;

    public MyCouponsListAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
            // Inflated with a null parent, so the root layout params of my_coupons_itme are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.my_coupons_itme, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        try {
            JSONObject obj = new JSONObject(list.get(i).toString());
            // AUTOMATIC lets Glide choose the disk caching, so coupon images can be reused across
            // binds and launches; the placeholder and error drawables cover loading and failure.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.dixiu)
                    .error(R.drawable.diuxiu)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            // couponsImgUrl is read before the texts, so a missing image key leaves both text
            // views with the reused row's old values.
            String url = obj.get("couponsImgUrl").toString();
            Glide.with(context).load(url).apply(options).into(viewHolder.couponsImage);
            viewHolder.couponsStatus.setText(obj.get("statusName").toString());
            // couponsMoney is shown as given, with no currency sign or formatting added.
            viewHolder.couponsMoney.setText(obj.get("couponsMoney").toString());
        } catch (JSONException e) {
            // Parse errors are only logged; the row is still returned.
            e.printStackTrace();
        }
        return view;
    }

    private final class ViewHolder {
        TextView couponsStatus, couponsMoney;
        ImageView couponsImage;

        ViewHolder(View v) {
            this.couponsStatus = (TextView) v.findViewById(R.id.couponsStatus);
            this.couponsImage = (ImageView) v.findViewById(R.id.couponsImage);
            this.couponsMoney = (TextView) v.findViewById(R.id.couponsMoney);
        }
    }
}
