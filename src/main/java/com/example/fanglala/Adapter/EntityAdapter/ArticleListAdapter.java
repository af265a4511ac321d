/*
 * Binds article rows from JSON strings, one object per item, showing title, creation time and a
 * thumbnail loaded with Glide. Each bind parses its string again, and row views are recycled
 * through a holder stored in the row's tag.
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

public class ArticleListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each string must be a JSON object with title, createTime and thumb_url keys; a missing key
     * throws in getView.
     */
    private List<String> items;
    public ArticleListAdapter(Context context, List<String> items){
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items==null?0:items.size();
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
        ViewHolder holder = null;
        // Only new rows are inflated and get a holder; recycled rows reuse theirs.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.article_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        try {
            JSONObject jsonObject = new JSONObject(items.get(position));
            holder.titleView.setText(jsonObject.get("title").toString());
            holder.timeView.setText(jsonObject.get("createTime").toString());
            // Placeholder while loading, error image on failure, and no disk cache, so thumbnails
            // are downloaded again instead of read from disk.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.img_loading)
                    .error(R.mipmap.img_load_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(context).load(jsonObject.get("thumb_url").toString()).apply(options).into(holder.thumbView);
        } catch (JSONException e) {
            // A parse or key error is only printed; the row is still returned, and views not set
            // before the failure keep their current contents.
            e.printStackTrace();
        }
        return convertView;
    }

    private final class ViewHolder{
        TextView titleView;
        TextView timeView;
        ImageView thumbView;
        ViewHolder(View view){
            titleView = (TextView) view.findViewById(R.id.tv_article_title);
            timeView = (TextView) view.findViewById(R.id.tv_article_time);
            thumbView = (ImageView)view.findViewById(R.id.iv_article_thumb);
        }
    }
}
