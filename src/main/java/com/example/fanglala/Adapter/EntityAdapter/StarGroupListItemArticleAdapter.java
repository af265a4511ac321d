/*
 * Fills a list with article rows parsed from JSON strings: title, content, the addDate text and a
 * read count with a "次阅读" suffix. The constructor also accepts a MyListener, which is kept in a
 * field. Inflated views are reused through a holder stored in the tag.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StarGroupListItemArticleAdapter extends BaseAdapter {

    private Context context;
    private List<String> articles;
    private MyListener listener;

    public StarGroupListItemArticleAdapter(Context context, List<String> articles, MyListener listener){
        this.context = context;
        this.articles = articles;
        this.listener = listener;
    }
    @Override
    public int getCount() {
        // A null list yields zero rows.
        return articles == null ? 0 : articles.size();
    }

    @Override
    public Object getItem(int i) {
        return articles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            // Inflated with no parent; the holder is created only for a new view, so findViewById
            // runs once per view.
            view = LayoutInflater.from(context).inflate(R.layout.star_group_list_item_article, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        try {
            // Fields are filled in order, so a missing key stops at that field: earlier fields
            // show the new article, later ones keep the recycled view's text.
            JSONObject obj = new JSONObject(articles.get(i));
            holder.titleText.setText(obj.get("title").toString());
            holder.contentText.setText(obj.get("content").toString());
            // addDate is shown exactly as received, with no date formatting.
            holder.dateText.setText(obj.get("addDate").toString());
            // A readNum of 120 shows as "120次阅读".
            holder.readNumText.setText(obj.get("readNum").toString() + "次阅读");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return view;
    }
    private final class ViewHolder{
        TextView titleText;
        TextView contentText;
        TextView dateText;
        TextView readNumText;
        ViewHolder(View view){
            titleText = view.findViewById(R.id.title_text);
            contentText = view.findViewById(R.id.content_text);
            dateText = view.findViewById(R.id.date_text);
            readNumText = view.findViewById(R.id.read_num_text);
        }
    }
}
