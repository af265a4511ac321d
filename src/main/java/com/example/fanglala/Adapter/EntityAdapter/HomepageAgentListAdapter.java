/*
 * Binds a list of agent JSON strings into a RecyclerView of avatar cards and opens the agent's
 * detail screen on tap. onCreateViewHolder inflates a row and attaches one click listener per
 * holder. onBindViewHolder parses the JSON at the given position, fills the avatar, name, mlb and
 * level badge, and stores the position in the row's tag. The listener reads that tag back at tap
 * time, so a row must have been bound before a tap can resolve to its entry.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Activity.AgentInfoActivity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageAgentListAdapter extends RecyclerView.Adapter<HomepageAgentListAdapter.ViewHolder>{

    /**
     * Each entry is one agent as a JSON object string, parsed again on every bind and on every
     * tap. The list is held by reference, so the owner's later changes appear after a notify call.
     */
    private List<String> agentList;
    private Context context;

    static class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView avatar;
        TextView name;
        TextView mlb;
        ImageView avatarLevel;

        public ViewHolder(View view) {
            super(view);
            avatar = (CircleImageView) view.findViewById(R.id.item_homepage_agent_imageView);
            name = (TextView) view.findViewById(R.id.item_homepage_agent_name) ;
            mlb = (TextView) view.findViewById(R.id.item_homepage_agent_mlb) ;
            avatarLevel = (ImageView) view.findViewById(R.id.item_user_avatar_level_imageview);
        }
    }

    public HomepageAgentListAdapter(List<String> agentList, Context context) {
        this.agentList = agentList;
        this.context = context;
    }

    @Override
    public HomepageAgentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_homepage_agent_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener is created once per holder, not once per bind, so it cannot capture a
        // position. It looks the entry up through the tag that onBindViewHolder sets.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AgentInfoActivity.class);
                try {
                    JSONObject itemJson = new JSONObject(agentList.get(Integer.parseInt(holder.itemView.getTag().toString())));
                    intent.putExtra("userId", itemJson.get("userId").toString());
                    // Compares the entry's userId with the id stored under
                    // device_const_data_userid, which defaults to an empty string. It passes
                    // myself as "1" when the agent is the current user and "0" otherwise.
                    if (SharedPreferencesUtils.getParam(HomepageAgentListAdapter.this.context, "device_const_data_userid", "").toString().equals(itemJson.get("userId").toString())) {
                        intent.putExtra("myself", "1");
                    } else {
                        intent.putExtra("myself", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing failed; in that case the intent carries no userId or
                // myself extras.
                context.startActivity(intent);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(HomepageAgentListAdapter.ViewHolder holder, int position) {
        try{
            JSONObject agentUser = new JSONObject(agentList.get(position));
            // With disk caching off, each bind fetches the avatar again unless Glide's memory
            // cache still holds it.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.failed)
                    .error(R.drawable.waiting)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(context)
                    .load(agentUser.get("avatar").toString())
                    .apply(options)
                    .into(holder.avatar) ;
            holder.name.setText(agentUser.get("userName").toString());
            agentUser.get("superAgentLevel").toString();
            // An empty userAvatarLevelUrl hides the badge. The else branch sets VISIBLE again
            // because a recycled holder may have been hidden by an earlier entry.
            if (agentUser.get("userAvatarLevelUrl").toString().equals("")) {
                holder.avatarLevel.setVisibility(View.GONE);
            }
            else {
                Glide.with(this.context).load(agentUser.get("userAvatarLevelUrl").toString()).into(holder.avatarLevel);
                holder.avatarLevel.setVisibility(View.VISIBLE);
            }
            holder.mlb.setText(agentUser.get("mlb").toString());
            // This is the position the click listener from onCreateViewHolder reads. It is set
            // after the fields, so it is stored only when the whole entry parsed.
            holder.itemView.setTag(position);
        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return agentList.size();
    }

}
