/*
 * Lists share records, each row showing the sharer's name, the forwarded read count and the share
 * method behind fixed Chinese labels. Values come from ShareListEntity getters, so no JSON parsing
 * is involved. Views are reused through a holder stored in the tag.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.fanglala.Entity.ShareListEntity;
import com.example.fanglala.R;

import java.util.List;

public class ShareListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so changes the caller makes to this list appear after the list is
     * redrawn.
     */
    private List<ShareListEntity> entries;

    public ShareListAdapter(Context context, List<ShareListEntity> entries){
        this.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_share_list, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        // Built by string concatenation; a share number of 12 shows as "转发阅读量：12", and a null
        // value prints as "null".
        holder.sharerText.setText("分享人：" + entries.get(i).getUserName());
        holder.readCountText.setText("转发阅读量：" + entries.get(i).getShareNumber());
        holder.shareTypeText.setText("分享方式：" + entries.get(i).getShareType());
        return view;
    }

    private final class ViewHolder{
        TextView sharerText;
        TextView readCountText;
        TextView shareTypeText;
        ViewHolder(View view){
            sharerText = view.findViewById(R.id.sharer_text);
            readCountText = view.findViewById(R.id.read_count_text);
            shareTypeText = view.findViewById(R.id.share_type_text);
        }
    }
}
