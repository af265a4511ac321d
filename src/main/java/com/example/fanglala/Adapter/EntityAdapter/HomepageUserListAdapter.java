/*
 * Feeds a ListView of agent rankings that repeats its entries endlessly. getCount reports
 * Integer.MAX_VALUE for any non-null list, and getView maps each position back into the list with
 * a modulo. Each entry is a JSON object string holding the name, share count, mlb, activeness,
 * avatar, level badge and top rank. Ranks 1 to 3 show a medal image; any other rank shows its
 * value as text.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageUserListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Ranking entries as JSON object strings. A null list makes the ListView empty, while an empty
     * list still reports the huge count.
     */
    private List<String> userList;


    /**
     * 用户排行的 ListView Adapter，列表数据循环显示
     */
    public HomepageUserListAdapter(Context context, List<String> userList) {
        super();
        this.context= context;
        this.userList = userList;
    }

    @Override
    public int getCount() {
        if(userList == null){
            return 0;
        }
        else{

            // Reported as the count so scrolling has no practical end. getView wraps the position,
            // so no row maps past the data.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public Object getItem(int i){
        return userList.get(i);
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder;
        // The holder is kept in the row's tag so recycled rows skip the view lookups.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.view_fragment_homepage_rank_item,null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            // Guards the modulo below, which would throw ArithmeticException on an empty list.
            // With an empty list, the row is returned unbound.
            if(userList.size() != 0){
                // Avatars and medals use Glide's automatic disk caching; the level badge is loaded
                // without these options.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.failed)
                        .error(R.drawable.icon)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

                // With 3 users, position 7 reads entry 7 % 3 = 1, so the rows cycle through the
                // list in order.
                JSONObject itemJson = new JSONObject(userList.get(position%userList.size()));
                //代办人姓名
                viewHolder.name.setText(itemJson.get("userName").toString());
                //代办人分享量
                viewHolder.shareNum.setText((itemJson.get("shareNum").toString()));
                //代办人mlb
                viewHolder.mlb.setText(itemJson.get("mlb").toString());
                //代办人活跃度
                viewHolder.activenessValue.setText(itemJson.get("activenessValue").toString());
                itemJson.get("superAgentLevel").toString();
                //代办人头像标签
                if(itemJson.get("userAvatarLevelUrl").toString().equals("")){
                    // An empty level URL hides the badge. The else branch restores it on a
                    // recycled row that an earlier entry hid.
                    viewHolder.avatarLevel.setVisibility(View.GONE);
                }
                else{
                    viewHolder.avatarLevel.setVisibility(View.VISIBLE);
                }
                Glide.with(context).load(itemJson.get("userAvatarLevelUrl").toString()).into(viewHolder.avatarLevel);
                //代办人头像
                Glide.with(context)
                        .load(itemJson.get("avatar").toString())
                        .apply(options)
                        .into(viewHolder.avatar) ;



                //排名
                String top= itemJson.get("top").toString();
                // top is compared as a string, so "1" to "3" pick a medal drawable, and any other
                // value is shown as-is in topText.
                if(top.equals("1")){
                    Glide.with(context)
                            .load(R.drawable.first)
                            .apply(options)
                            .into(viewHolder.topBadge) ;
                    // Each branch sets the visibility of both views, because a recycled row may
                    // come from an entry that took a different branch.
                    viewHolder.topBadge.setVisibility(View.VISIBLE);
                    viewHolder.topText.setVisibility(View.INVISIBLE);
                }else if(top.equals("2")){
                    Glide.with(context)
                            .load(R.drawable.second)
                            .apply(options)
                            .into(viewHolder.topBadge) ;
                    viewHolder.topBadge.setVisibility(View.VISIBLE);
                    viewHolder.topText.setVisibility(View.INVISIBLE);
                }else if(top.equals("3")){
                    Glide.with(context)
                            .load(R.drawable.third)
                            .apply(options)
                            .into(viewHolder.topBadge) ;
                    viewHolder.topBadge.setVisibility(View.VISIBLE);
                    viewHolder.topText.setVisibility(View.INVISIBLE);
                }else {
                    // Example: a top of "12" shows the text 12 and hides the medal image.
                    viewHolder.topText.setText(top);
                    viewHolder.topBadge.setVisibility(View.INVISIBLE);
                    viewHolder.topText.setVisibility(View.VISIBLE);
                }
            }

        }catch (JSONException je){
            // A bad entry leaves the row partly filled from its previous binding and does not stop
            // the list.
            je.printStackTrace();
        }
        return convertView;
    }


    private final class ViewHolder{

        CircleImageView avatar;
        TextView name;
        TextView shareNum;
        TextView mlb;
        TextView activenessValue;
        ImageView avatarLevel;
        TextView topText;
        ImageView topBadge;

        ViewHolder(View view) {
            this.avatar = (CircleImageView) view.findViewById(R.id.homepage_rank_avatar);
            this.name =  (TextView) view.findViewById(R.id.item_homepage_user_name_tv);
            this.shareNum =  (TextView) view.findViewById(R.id.item_homepage_user_sharenum_tv);
            this.mlb =  (TextView) view.findViewById(R.id.item_homepage_user_mlb_tv);
            this.activenessValue=  (TextView) view.findViewById(R.id.item_homepage_user_activeness_tv);
            this.avatarLevel =  (ImageView) view.findViewById(R.id.homepage_rank_avatar_level);
            this.topText =  (TextView) view.findViewById(R.id.item_homepage_user_top_tv);
            this.topBadge = (ImageView) view.findViewById(R.id.item_homepage_user_top_badge_iv);
        }
    }
}
