/*
 * Binds a list of JSON strings, one per house listing, into ListView rows; getView parses the
 * row's string anew on each call and fills a recycled ViewHolder. The constructor flags and
 * listType decide which parts of a row are shown. Type 0 hides the extra-info and footer areas.
 * Type 1 fills the share-money and remaining-time fields and, depending on showStatus and
 * showStats, shows a bought badge or statistic counts. Any other type shows the confirm button
 * and, with showStatus, the register number. A JSONException from a missing key stops binding that
 * row at that key, and the partly filled view is still returned.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.CheckHouseCodeConfirmView;
import com.example.fanglala.View.TextViewGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍卖大厅
 **/
public class AuctionHallAdapter extends BaseAdapter {

    /**
     * 上下文
     */
    private Context context;
    /**
     * Raw JSON object strings. Each one must contain every key that getView reads for the chosen
     * listType and flags.
     */
    private List<String> items;
    /**
     * Read only when listType is 1 and showStatus is false. It then hides the agent name and fills
     * the collection, share, read and phone-call counts.
     */
    private boolean showStats;
    /**
     * For listType 1 it picks the bought badge over the share-info block. For types other than 0
     * and 1 it reveals the agent register number.
     */
    private boolean showStatus;
    /**
     * When true, no avatar or level image is loaded, and the agent name, avatar, extra info,
     * footer and badge are set to GONE.
     */
    private boolean hideAgent;
    private boolean showDetails;
    /**
     * 列表类型：0合作，1分享，其他发布
     */
    private int listType;

    /**
     * Taken from the first getView parent and cast, so the adapter has to be attached to a
     * ListView or that cast throws.
     */
    private ListView listView;

    /**
     * Keeps the caller's list reference itself, so later changes to it show after
     * notifyDataSetChanged.
     */
    public AuctionHallAdapter(Context mContext, List<String> listData, int listType, boolean showStatus, boolean showStats, boolean showDetails, boolean hideAgent) {
        context = mContext;
        items = listData;
        this.listType = listType;
        this.showStatus = showStatus;
        this.showStats = showStats;
        this.showDetails = showDetails;
        this.hideAgent = hideAgent;
    }

    @Override
    public int getCount() {
        // A null list yields an empty view instead of a NullPointerException.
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
        // Ids are plain positions, so they do not stay with a listing when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (listView == null) {
            listView = (ListView) parent;
        }
        ViewHolder viewHolder;
        //第一次加载
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_auction_hall_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            //设置请求内容
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.default_img1)
                    .skipMemoryCache(true)
                    .centerCrop();
            JSONObject obj = new JSONObject(items.get(position));
            //标签列表
            String[] tagList = obj.get("houseLabel").toString().split(",");
            viewHolder.agentNameText.setText(obj.get("agentName").toString());
            Glide
                    .with(viewHolder.houseImage.getContext())
                    .load(obj.get("imageUrl").toString())
                    .apply(options)
                    .into(viewHolder.houseImage);
            if (!hideAgent) {
                Glide
                        .with(viewHolder.avatarImage.getContext())
                        .load(obj.get("avatarUrl").toString())
                        .apply(options)
                        .into(viewHolder.avatarImage);
                //是否有用户等级角标
                if (obj.has("userAvatarLevelUrl") && !obj.get("userAvatarLevelUrl").toString().equals("")) {
                    viewHolder.levelImage.setVisibility(View.VISIBLE);
                    Glide
                            .with(viewHolder.levelImage.getContext())
                            .load(obj.get("userAvatarLevelUrl").toString())
                            .apply(options)
                            .into(viewHolder.levelImage);
                } else {
                    viewHolder.levelImage.setVisibility(View.GONE);
                }
            } else {
                viewHolder.agentNameText.setVisibility(View.GONE);
                viewHolder.avatarImage.setVisibility(View.GONE);
                viewHolder.extraInfoLayout.setVisibility(View.GONE);
                viewHolder.footerLayout.setVisibility(View.GONE);
                viewHolder.badgeImage.setVisibility(View.GONE);
            }
            viewHolder.tagGroup.setMargin(10);
            // Clears the tags left over from the row this view showed before, so they are not
            // appended again.
            viewHolder.tagGroup.removeAllViews();
            for (int i = 0; i < tagList.length; i++) {
                if (!tagList[i].equals("null") && !tagList[i].equals("")) {
                    //生成标签
                    TextView text = (TextView) LayoutInflater.from(context).inflate(R.layout.tag_item_small, null);
                    text.setText(tagList[i]);
                    text.setTextSize(9);
                    text.setTextColor(Color.parseColor("#ffffff"));
                    //添加标签到标签组中
                    viewHolder.tagGroup.addView(text);
                }
            }
            // The commission goes into both the label and the text. Which one is visible depends
            // on listType and showStatus.
            viewHolder.commissionLabel.setText(obj.get("agentCommission").toString() + "%");
            viewHolder.titleText.setText(obj.get("houseTitle").toString());
            viewHolder.codeText.setText(obj.get("houseCode").toString());
            // acreage and housePrice are shown as sent, so 3 rooms, 2 halls and 89 give
            // "3房2厅/89平方米".
            viewHolder.roomInfoText.setText(obj.get("roomNum").toString() + "房" + obj.get("hallNum").toString() + "厅/" + obj.get("acreage").toString() + "平方米");
            viewHolder.areaText.setText(obj.get("area").toString() + "-" + obj.get("zoneName").toString() + "-" + obj.get("villageName").toString());
            viewHolder.priceText.setText(obj.get("housePrice").toString() + "万");
            viewHolder.commissionText.setText(obj.get("agentCommission").toString() + "%");
            // Picks the id key by list type: 0 reads cooperationId, 1 reads shareId, and any other
            // value, for example 2, reads publishId.
            if (listType == 0) {
                viewHolder.targetId = obj.get("cooperationId").toString();
            } else if (listType == 1) {
                viewHolder.targetId = obj.get("shareId").toString();
            } else {
                viewHolder.targetId = obj.get("publishId").toString();
            }
            // Both share widgets are reset to GONE on every bind. Below, they are shown again only
            // for the row at position 0.
            viewHolder.shareBadge.setVisibility(View.GONE);
            viewHolder.shareInfoLayout.setVisibility(View.GONE);
            if (listType == 0) {
                //隐藏多余区域
                viewHolder.extraInfoLayout.setVisibility(View.GONE);
                viewHolder.footerLayout.setVisibility(View.GONE);
            } else if (listType == 1) {
                viewHolder.shareMoneyText.setText("￥" + obj.get("shareMoney").toString());
                viewHolder.remainingTimeText.setText(obj.get("remainingTime").toString());
                viewHolder.remainingUnitText.setText(obj.get("remainingTimeUnit").toString());
                if (showStatus) {
                    viewHolder.shareBadge.setBackgroundResource(R.drawable.label_already_buy);
                    // Only the first row gets the bought badge, even though every row's badge gets
                    // the background.
                    if (position == 0) {
                        viewHolder.shareBadge.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (position == 0) {
                        viewHolder.shareInfoLayout.setVisibility(View.VISIBLE);
                    }
                    // In the non-status share list, the plain commission text replaces the label,
                    // and the tags and top badge are hidden.
                    viewHolder.commissionText.setVisibility(View.VISIBLE);
                    viewHolder.commissionLabel.setVisibility(View.GONE);
                    viewHolder.tagGroup.setVisibility(View.GONE);
                    viewHolder.badgeImage.setVisibility(View.GONE);
                    if (showStats) {
                        viewHolder.agentNameText.setVisibility(View.GONE);
                        viewHolder.collectionLayout.setVisibility(View.VISIBLE);
                        viewHolder.collectionText.setText(obj.get("collection").toString());
                        viewHolder.shareNumText.setText(obj.get("shareNum").toString());
                        viewHolder.readNumText.setText(obj.get("readNum").toString());
                        viewHolder.phoneCallText.setText(obj.get("phoneCallNum").toString());
                    }
                }
            } else {
                viewHolder.extraInfoLayout.setVisibility(View.GONE);
                viewHolder.footerLayout.setVisibility(View.GONE);
                viewHolder.badgeImage.setVisibility(View.GONE);
                // Only this branch makes the confirm button visible. In the other list types its
                // state comes from the layout or from a recycled row.
                viewHolder.confirmLayout.setVisibility(View.VISIBLE);
                if (showStatus) {
                    viewHolder.registerLayout.setVisibility(View.VISIBLE);
                    viewHolder.registerIdText.setText("从业登记号:" + obj.get("agentRegisterId").toString());
                }
            }
            // The listener reads the code from the holder at click time, so it uses the code of
            // whatever row this view is showing when it is tapped.
            ViewHolder clickHolder = viewHolder;
            //核验确认按钮点击事件
            viewHolder.confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty stored token means no login. The user gets a toast and
                    // LoginActivity; with a token, the code check dialog opens.
                    if ("".equals(SharedPreferencesUtils.getParam(context, "token", "").toString())) {
                        Toast.makeText(context, "该功能需要登录后才能使用，请先登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    } else {
                        CheckHouseCodeConfirmView checkHouseCodeConfirmView = new CheckHouseCodeConfirmView(context, clickHolder.codeText.getText().toString());
                        checkHouseCodeConfirmView.show();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the findViewById lookups for one inflated row so that recycled rows skip them.
     */
    private final class ViewHolder {
        ImageView houseImage;

        TextView titleText;

        TextView codeText;

        TextView roomInfoText;

        TextView areaText;

        TextView priceText;

        TextView commissionText;

        CircleImageView avatarImage;

        ImageView levelImage;

        ImageView badgeImage;

        TextView agentNameText;

        LinearLayout confirmLayout;

        LinearLayout extraInfoLayout;

        RelativeLayout footerLayout;

        TextViewGroup tagGroup;

        TextView commissionLabel;

        /**
         * 分享列表可见区域
         **/

        //分享列表 分享费展示
        TextView shareMoneyText;

        //从业登记号
        LinearLayout registerLayout;

        TextView registerIdText;

        //分享列表 角标
        ImageView shareBadge;

        //剩余天数
        TextView remainingTimeText;

        //剩余天数单位
        TextView remainingUnitText;

        //分享列表 统计数据
        LinearLayout collectionLayout;

        TextView collectionText;

        //分享列表 分享次数
        TextView shareNumText;

        //分享列表 浏览次数
        TextView readNumText;

        //分享列表 电话次数
        TextView phoneCallText;

        LinearLayout shareInfoLayout;

        /**
         * Set on every bind to the cooperation, share or publish id, chosen by listType.
         */
        String targetId;

        ViewHolder(View view) {
            houseImage = (ImageView) view.findViewById(R.id.auction_hall_item_img);
            titleText = (TextView) view.findViewById(R.id.auction_hall_house_title);
            roomInfoText = (TextView) view.findViewById(R.id.auction_hall_room_info);
            areaText = (TextView) view.findViewById(R.id.auction_hall_area);
            priceText = (TextView) view.findViewById(R.id.auction_hall_price);
            agentNameText = (TextView) view.findViewById(R.id.auction_hall_agent_name);
            commissionLabel = (TextView) view.findViewById(R.id.auction_hall_commission_label);
            commissionText = (TextView) view.findViewById(R.id.auctionhall_commission);
            codeText = (TextView) view.findViewById(R.id.auction_hall_code);
            shareMoneyText = (TextView) view.findViewById(R.id.auction_hall_share_money);
            tagGroup = (TextViewGroup) view.findViewById(R.id.auction_hall_tag_group);
            extraInfoLayout = (LinearLayout) view.findViewById(R.id.common_auction_hall_extra_info);
            footerLayout = (RelativeLayout) view.findViewById(R.id.common_auction_hall_footer);
            confirmLayout = (LinearLayout) view.findViewById(R.id.auction_hall_confirm_btn);
            badgeImage = (ImageView) view.findViewById(R.id.auction_hall_top);
            levelImage = (ImageView) view.findViewById(R.id.auction_hall_avatar_level);
            avatarImage = (CircleImageView) view.findViewById(R.id.auctionhall_avatar_small);
            registerLayout = (LinearLayout) view.findViewById(R.id.auction_hall_register);
            registerIdText = (TextView) view.findViewById(R.id.auction_hall_register_id);
            collectionLayout = (LinearLayout) view.findViewById(R.id.auction_hall_collection_data);
            remainingTimeText = (TextView) view.findViewById(R.id.auctionhall_remaining_time);
            remainingUnitText = (TextView) view.findViewById(R.id.auctionhall_remaining_time_text);
            shareBadge = (ImageView) view.findViewById(R.id.auction_hall_shared_badge);
            shareInfoLayout = (LinearLayout) view.findViewById(R.id.auction_hall_share_info);
            collectionText = (TextView) view.findViewById(R.id.auction_hall_collection);
            phoneCallText = (TextView) view.findViewById(R.id.auction_hall_phone_call);
            readNumText = (TextView) view.findViewById(R.id.auction_hall_read_num);
            shareNumText = (TextView) view.findViewById(R.id.auction_hall_share_num);
        }
    }

}
