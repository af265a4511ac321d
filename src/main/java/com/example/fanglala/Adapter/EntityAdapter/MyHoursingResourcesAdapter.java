/*
 * Fills a list of the user's houses in which row 0 is always a promo banner and every later row is
 * a house card parsed from a JSON string in dataList. getView picks the mode by position alone, so
 * dataList entry 0 is counted but never read: a list of three strings shows the banner plus cards
 * for entries 1 and 2. Each row reuses one layout that holds both parts, and the ViewHolder caches
 * the lookups for it. Switching between the two parts is done by visibility on every bind.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.GlideImageLoader;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房源列表
 */
public class MyHoursingResourcesAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw JSON object strings, one per row; the string at index 0 is only a slot for the banner.
     */
    private List<String> dataList;
    private MyListener listener;

    //房源状态
    private String[] statusNames = new String[]{"审核中", "审核完成", "转发中", "转发已结束", "拍卖中", "待确认", "拍卖已结束"};

    public MyHoursingResourcesAdapter(Context context, List<String> dataList, MyListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The banner row is part of this count, so a null list shows nothing at all, not even the
        // banner.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so they change when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are recycled by the list, so a reused view already carries its ViewHolder as its
        // tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated without a parent, so the list applies its own layout params to the row.
            convertView = layoutInflater.inflate(R.layout.item_my_housing_resources, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both parts are in every row, so both visibilities are set on each bind; otherwise a
        // recycled card view could show up at position 0, or a banner at a card's position.
        if (position == 0) {
            viewHolder.bannerLayout.setVisibility(View.VISIBLE);
            viewHolder.contentLayout.setVisibility(View.GONE);
            // The banner images are two bundled resources, and they are set again and the banner
            // restarted each time row 0 is bound.
            List<Integer> images = new ArrayList();
            images.add(R.mipmap.d_banner_test1);
            images.add(R.mipmap.d_banner_test2);
            //设置图片加载器
            viewHolder.banner.setImageLoader(new GlideImageLoader());
            //设置图片集合
            viewHolder.banner.setImages(images);
            //设置banner样式
            viewHolder.banner.setBannerStyle(0);
            //banner设置方法全部调用完毕时最后调用
            viewHolder.banner.start();
            // Keeps the banner from holding focus inside the list row.
            viewHolder.banner.setFocusable(false);
        } else {
            viewHolder.bannerLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            // Any missing key throws, and the row is left with whatever the reused view last
            // showed.
            try {
                JSONObject jsonObject = new JSONObject(dataList.get(position));
                // The house id is kept on the holder for the bound row and is not displayed.
                viewHolder.houseId = jsonObject.getString("id").toString();
                viewHolder.title.setText(jsonObject.get("houseTitle").toString());
                viewHolder.price.setText(jsonObject.get("price").toString() + "万");
                // Builds the layout text, e.g. roomNum 3, hallNum 2, acreage 89 gives
                // "3房2厅/89平方米".
                viewHolder.area.setText(jsonObject.get("roomNum").toString() + "房" + jsonObject.get("hallNum").toString() + "厅/" + jsonObject.get("acreage").toString() + "平方米");
                viewHolder.village.setText(jsonObject.get("zoneName").toString() + "-" + jsonObject.get("villageName").toString());
                viewHolder.collect.setText(jsonObject.get("collection").toString());
                viewHolder.share.setText(jsonObject.get("shareNum").toString());
                viewHolder.read.setText(jsonObject.get("readNum").toString());
                viewHolder.phoneCall.setText(jsonObject.get("phoneCallNum").toString());
                viewHolder.houseCode.setText(jsonObject.get("houseCode").toString());
                // Keeps only the part before the first space, e.g. a value "A B" shows "A"; a
                // value with no space is shown whole.
                String[] addDate = jsonObject.get("addDate").toString().split(" ");
                viewHolder.addDate.setText(addDate[0]);
                viewHolder.commission.setText(jsonObject.get("agentCommission").toString() + "%");
                //加载房源图片
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.myfangyuan_error)
                        .error(R.mipmap.img_load_error)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                // With the memory cache skipped and no disk cache, every bind loads the image from
                // its URL again, showing the placeholder until it arrives.
                Glide.with(viewHolder.houseImage.getContext()).load(jsonObject.get("imageUrl").toString()).apply(options).into(viewHolder.houseImage);
                // The status text comes straight from the server's statusName field.
                viewHolder.status.setText(jsonObject.get("statusName").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return convertView;
    }

    private final class ViewHolder {
        //房源图片
        ImageView houseImage;
        //房源标题
        TextView title;
        //房源price
        TextView price;
        //状态
        TextView status;
        //收藏
        TextView collect;
        //转发
        TextView share;
        //浏览
        TextView read;
        //电话
        TextView phoneCall;
        //房源编号
        TextView houseCode;
        //入库时间
        TextView addDate;
        //小区名字
        TextView village;
        //房屋面积
        TextView area;
        //佣金百分比
        TextView commission;
        //房源id
        String houseId;
        //顶部广告布局
        RelativeLayout bannerLayout;
        //广告
        Banner banner;
        //房源内容
        LinearLayout contentLayout;

        /**
         * Runs once per inflated row, so getView does no view lookups when a row is reused.
         */
        ViewHolder(View view) {
            houseImage = view.findViewById(R.id.image);
            title = view.findViewById(R.id.table);
            price = view.findViewById(R.id.price);
            status = view.findViewById(R.id.status);
            collect = view.findViewById(R.id.collect);
            share = view.findViewById(R.id.transpond);
            read = view.findViewById(R.id.browse);
            phoneCall = view.findViewById(R.id.phone);
            houseCode = view.findViewById(R.id.code);
            addDate = view.findViewById(R.id.date);
            village = view.findViewById(R.id.ad_hoc);
            area = view.findViewById(R.id.hm);
            commission = view.findViewById(R.id.hc);
            bannerLayout = view.findViewById(R.id.my_house_resource_layout);
            banner = view.findViewById(R.id.banner);
            contentLayout = view.findViewById(R.id.my_house_resource_content);
        }
    }
}
