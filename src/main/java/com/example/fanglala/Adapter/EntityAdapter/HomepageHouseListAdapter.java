/*
 * Renders a ListView in which each row pairs two house cards: the first card comes from houseList
 * and the second from secondHouseList at the same index. Every entry is a JSON object string,
 * parsed in getView on each bind and again inside each card's click listener. listType is fixed at
 * construction and switches between plain listings, which open PublishDetailActivity, and shared
 * listings, which open ShareDetailActivity and add remaining-time, reward and label-chip views.
 * The row count follows houseList alone, so secondHouseList only decides whether a row's second
 * card is filled or left blank.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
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
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Activity.ShareDetailActivity;
import com.example.fanglala.R;
import com.example.fanglala.View.TextViewGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row holders are cached in each row view's tag, so recycled rows skip findViewById. In exchange,
 * getView must reset every per-entry view state on each bind.
 */
public class HomepageHouseListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Entries for the first card of each row; the size of this list is the row count.
     */
    private List<String> houseList;
    /**
     * Entries for the second card, read at the same index as houseList, so a row's second card is
     * filled only when this list covers that index.
     */
    private List<String> secondHouseList;

    //1 代表正常显示的，2 代表分享的
    private int listType;


    /**
     * ListView Adapter，根据房源和次房源list的多少进行页面渲染
     */
    public HomepageHouseListAdapter(Context context, List<String> houseList, List<String> secondHouseList, int listType) {
        super();
        this.context= context;
        this.houseList = houseList;
        this.secondHouseList = secondHouseList;
        this.listType = listType;
    }

    @Override
    public int getCount() {
        // A null houseList gives an empty list rather than an exception.
        if(houseList != null){
            return houseList.size();
        }else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i){
        return houseList.get(i);
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder;
        // A row is inflated without a parent only when no recycled view is offered. Its new holder
        // is stored in the tag so later calls with this view reuse it.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_homepage_house_list_item,null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            //房源数据
            JSONObject itemJson = new JSONObject(houseList.get(position));
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.failed)
                    .error(R.drawable.waiting)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            //房源图片
            Glide.with(context)
                    .load(itemJson.get("imageUrl").toString())
                    .apply(options)
                    .into(viewHolder.houseImage) ;
            //房源名称
            viewHolder.houseName.setText(itemJson.get("houseTitle").toString());
            //房源编码
            viewHolder.houseCode.setText("房源编码："+itemJson.get("houseCode").toString());
            //房源价格
            viewHolder.housePrice.setText(itemJson.get("housePrice").toString() + "万");
            //房源标签
            String[] labels = itemJson.get("houseLabel").toString().split(",");
            // The holder's list survives recycling, so it is cleared before this entry's labels
            // are added. Without this, a reused row would keep the previous house's labels as
            // well.
            viewHolder.houseLabels.clear();
            // A houseLabel of "a,b" yields two labels. An empty houseLabel still yields one empty
            // label, because split returns a single empty string.
            for(int i = 0; i < labels.length; i++){
                viewHolder.houseLabels.add(labels[i]);
            }

            //如果是分享房源，显示分享语句等内容
            if(listType == 2){
                viewHolder.remainingTime.setText(itemJson.get("remainingTime").toString());
                viewHolder.remainingTimeUnit.setText(itemJson.get("remainingTimeUnit").toString());
                viewHolder.shareMoney.setText("¥"+itemJson.get("shareMoney").toString());

                // Chips are rebuilt from scratch on every bind, since the group may still hold
                // chips from the entry the row showed before.
                viewHolder.houseLabelGroup.removeAllViews();
                for(int i = 0; i < viewHolder.houseLabels.size(); i++){
                    TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.view_item_my_item_label, null);
                    label.setText(viewHolder.houseLabels.get(i));
                    // Label size 9 is in scaled pixels, the TextView default unit, as the other label chips.
                    label.setTextSize(9);
                    label.setTextColor(Color.parseColor("#ffffff"));
                    viewHolder.houseLabelGroup.addView(label);
                }
            }
            //用户头像
            Glide.with(context).load(itemJson.get("avatarUrl").toString()).apply(options).into(viewHolder.userAvatar);
            //用户头像标签
            if(itemJson.get("userAvatarLevelUrl").toString().equals("")){
                // An empty level URL hides the badge. The else branch restores visibility that an
                // earlier entry on this recycled row may have removed.
                viewHolder.userAvatarLevel.setVisibility(View.GONE);
            }
            else{
                viewHolder.userAvatarLevel.setVisibility(View.VISIBLE);
            }
            // The load runs in both cases; when the URL is empty, the badge view is already gone.
            Glide.with(context).load(itemJson.get("userAvatarLevelUrl").toString()).into(viewHolder.userAvatarLevel);
            //跳转事件
            viewHolder.houseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Parses the entry again at tap time, using the position captured when
                        // this listener was set. Each getView replaces the listener, so a recycled
                        // row opens the entry it was last bound to.
                        JSONObject jsonObject = new JSONObject(houseList.get(position));
                        //显示普通房源
                        if(listType == 1){
                            // Plain listings (listType 1) open by publishId. Any other listType is
                            // treated as a shared listing and opens by shareId.
                            Intent intent = new Intent(context, PublishDetailActivity.class);
                            intent.putExtra("publishId", jsonObject.get("publishId").toString());
                            context.startActivity(intent);
                        }
                        //显示分享房源
                        else{
                            Intent intent = new Intent(context, ShareDetailActivity.class);
                            intent.putExtra("shareId", jsonObject.get("shareId").toString());
                            context.startActivity(intent);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });

            //两个数字一样，或者次房源的数量比房源少并且小于次房源的数量的时候显示
            if((houseList.size() == secondHouseList.size()) || (secondHouseList.size() < houseList.size() && position < secondHouseList.size())){
                // Applies the same bind steps as the first card, using secondHouseList at this
                // row's index.
                JSONObject itemJson2 = new JSONObject(secondHouseList.get(position));
                //房源图片
                Glide.with(context)
                        .load(itemJson2.get("imageUrl").toString())
                        .apply(options)
                        .into(viewHolder.secondHouseImage) ;
                //房源名称
                viewHolder.secondHouseName.setText(itemJson2.get("houseTitle").toString());
                //房源编码
                viewHolder.secondHouseCode.setText("房源编码："+itemJson2.get("houseCode").toString());
                //房源价格
                viewHolder.secondHousePrice.setText(itemJson2.get("housePrice").toString() + "万");
                //房源标签
                String[] secondLabels = itemJson2.get("houseLabel").toString().split(",");
                // Cleared for the same reason as houseLabels, since this list is also kept on the
                // recycled holder.
                viewHolder.secondHouseLabels.clear();
                for(int i = 0; i < secondLabels.length; i++){
                    viewHolder.secondHouseLabels.add(secondLabels[i]);
                }

                //如果是分享房源，显示分享语句等内容
                if(listType == 2){
                    viewHolder.secondRemainingTime.setText(itemJson2.get("remainingTime").toString());
                    viewHolder.secondRemainingTimeUnit.setText(itemJson2.get("remainingTimeUnit").toString());
                    viewHolder.secondShareMoney.setText("¥"+itemJson2.get("shareMoney").toString());
                    viewHolder.secondHouseLabelGroup.removeAllViews();
                    for(int i = 0; i < viewHolder.secondHouseLabels.size(); i++){
                        TextView label = (TextView) LayoutInflater.from(context).inflate(R.layout.view_item_my_item_label, null);
                        label.setText(viewHolder.secondHouseLabels.get(i));
                        label.setTextSize(9);
                        label.setTextColor(Color.parseColor("#ffffff"));
                        viewHolder.secondHouseLabelGroup.addView(label);
                    }
                }

                //用户头像
                Glide.with(context).load(itemJson2.get("avatarUrl").toString()).apply(options).into(viewHolder.secondUserAvatar);
                //用户头像标签
                if(itemJson2.get("userAvatarLevelUrl").toString().equals("")){
                    viewHolder.secondUserAvatarLevel.setVisibility(View.GONE);
                }
                else{
                    viewHolder.secondUserAvatarLevel.setVisibility(View.VISIBLE);
                }
                Glide.with(context).load(itemJson2.get("userAvatarLevelUrl").toString()).into(viewHolder.secondUserAvatarLevel);
                // The second card has its own listener, so a tap on it opens the second entry
                // rather than the first.
                viewHolder.secondHouseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject jsonObject = new JSONObject(secondHouseList.get(position));
                            //显示普通房源
                            if(listType == 1){
                                Intent intent = new Intent(context, PublishDetailActivity.class);
                                intent.putExtra("publishId", jsonObject.get("publishId").toString());
                                context.startActivity(intent);
                            }
                            //显示分享房源
                            else{
                                Intent intent = new Intent(context, ShareDetailActivity.class);
                                intent.putExtra("shareId", jsonObject.get("shareId").toString());
                                context.startActivity(intent);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
                // The second card is shown here and hidden below when this row has no second house.
                viewHolder.secondCard.setVisibility(View.VISIBLE);

            } else {
                // INVISIBLE keeps the space the card takes in the layout rather than collapsing
                // it. The hidden card still holds whatever content it showed before.
                viewHolder.secondCard.setVisibility(View.INVISIBLE);
            }
            //将标记设置为分享房源
            if(listType == 2){
                viewHolder.houseLabelGroup.setVisibility(View.VISIBLE);
                viewHolder.secondHouseLabelGroup.setVisibility(View.VISIBLE);
                viewHolder.houseName.setMaxLines(1);
                viewHolder.secondHouseName.setMaxLines(1);

                viewHolder.remainingTimeLayout.setVisibility(View.VISIBLE);
                viewHolder.secondRemainingTimeLayout.setVisibility(View.VISIBLE);
                viewHolder.houseSrcLayout.setVisibility(View.VISIBLE);
                viewHolder.secondHouseSrcLayout.setVisibility(View.VISIBLE);
            }

        }catch (JSONException je){
            // A missing key or bad JSON stops binding at that point. The row is returned partly
            // filled, and the fields not reached keep what the recycled view showed before.
            je.printStackTrace();
        }
        return convertView;
    }


    /**
     * Holds every view a row needs for both cards, looked up once per inflated row. The two label
     * lists are per-holder scratch space refilled on each bind.
     */
    private final class ViewHolder{

        TextView houseName;
        TextView housePrice;
        TextViewGroup houseLabelGroup;
        TextView houseCode;
        ImageView houseImage;
        List<String> houseLabels = new ArrayList<>();

        TextView secondHouseName;
        TextView secondHousePrice;
        TextViewGroup secondHouseLabelGroup;
        TextView secondHouseCode;
        ImageView secondHouseImage;
        List<String> secondHouseLabels = new ArrayList<>();

        LinearLayout houseLayout;
        LinearLayout secondHouseLayout;

        /**
         * Wraps the whole second card, so its visibility decides whether the row shows one house
         * or two.
         */
        CardView secondCard;

        CircleImageView userAvatar;
        CircleImageView secondUserAvatar;
        ImageView userAvatarLevel;
        ImageView secondUserAvatarLevel;

        TextView remainingTime;
        TextView secondRemainingTime;
        TextView remainingTimeUnit;
        TextView secondRemainingTimeUnit;
        LinearLayout remainingTimeLayout;
        LinearLayout secondRemainingTimeLayout;

        TextView shareMoney;
        TextView secondShareMoney;

        RelativeLayout houseSrcLayout;
        RelativeLayout secondHouseSrcLayout;

        ViewHolder(View view) {
            this.houseName = view.findViewById(R.id.item_homepage_house_name_tv);
            this.housePrice = view.findViewById(R.id.item_homepage_house_price_tv);
            this.houseLabelGroup = view.findViewById(R.id.item_homepage_house_label_tv);
            this.houseCode = view.findViewById(R.id.item_homepage_house_code_tv);
            this.houseImage = view.findViewById(R.id.item_homepage_house_iv);

            this.secondHouseName = view.findViewById(R.id.item_homepage_second_house_name_tv);
            this.secondHousePrice = view.findViewById(R.id.item_homepage_second_house_price_tv);
            this.secondHouseLabelGroup = view.findViewById(R.id.item_homepage_second_house_label_tv);
            this.secondHouseCode = view.findViewById(R.id.item_homepage_second_house_code_tv);
            this.secondHouseImage = view.findViewById(R.id.item_homepage_second_house_iv);



            this.houseLayout = view.findViewById(R.id.item_homepage_house_layout);
            this.secondHouseLayout= view.findViewById(R.id.item_homepage_second_house_layout);

            this.secondCard = view.findViewById(R.id.second_ll);

            this.userAvatar = view.findViewById(R.id.item_homepage_user_avatar_iv);
            this.secondUserAvatar = view.findViewById(R.id.item_homepage_second_user_avatar_iv);
            this.userAvatarLevel =  view.findViewById(R.id.item_homepage_user_avatar_level_imageview);
            this.secondUserAvatarLevel =  view.findViewById(R.id.item_homepage_second_user_avatar_level_imageview);

            this.remainingTime = view.findViewById(R.id.item_homepage_house_remaining_time_tv);
            this.secondRemainingTime = view.findViewById(R.id.item_homepage_second_house_remaining_time_tv);
            this.remainingTimeUnit = view.findViewById(R.id.item_homepage_house_remaining_time_unit_tv);
            this.secondRemainingTimeUnit = view.findViewById(R.id.item_homepage_second_house_remaining_time_unit_tv);
            this.remainingTimeLayout = view.findViewById(R.id.item_homepage_house_remaining_time_title_layout);
            this.secondRemainingTimeLayout = view.findViewById(R.id.item_homepage_second_house_remaining_time_title_layout);

            this.shareMoney = view.findViewById(R.id.item_homepage_house_share_money_tv);
            this.secondShareMoney = view.findViewById(R.id.item_homepage_second_house_share_money_tv);


            this.houseSrcLayout = view.findViewById(R.id.item_homepage_house_src_layout);
            this.secondHouseSrcLayout = view.findViewById(R.id.rl2);

        }
    }
}
