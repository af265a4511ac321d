/*
 * Feeds a list widget with county choices, each stored as a JSON string whose "area" value becomes
 * the row text. Exactly one position is highlighted with the checked colour, and callers move it
 * with setSelectedPosition. The setter does not notify the adapter, so the highlight only moves
 * once the list is redrawn. Rows reuse inflated views through a holder kept in the view's tag.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.fanglala.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCountyAdapter extends BaseAdapter {
    private Context context;
    private List<String> areas;
    /**
     * Starts at 0, so the first row is highlighted until a caller picks another; nothing checks
     * the range, so a value outside the list highlights no row.
     */
    private int selectedPosition = 0;

    public SearchCountyAdapter(Context context, List<String> areas){
        this.context = context;
        this.areas = areas;
    }

    public void setSelectedPosition(int pos){
        selectedPosition = pos;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the widget draws nothing instead of calling into the
        // list.
        return areas == null ? 0 : areas.size();
    }

    @Override
    public Object getItem(int i) {
        return areas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only a fresh view is inflated and gets a holder; a recycled view already carries its
        // holder in the tag, so findViewById runs once per view.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_search_county, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        // If the string is not valid JSON or lacks "area", the text is left as the recycled view
        // last showed it, but the colour below is still applied.
        try{
            JSONObject obj = new JSONObject(areas.get(i));
            holder.areaText.setText(obj.get("area").toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Both branches set a colour because a recycled view may still show the previous row's
        // highlight.
        if(selectedPosition == i){
            holder.areaText.setTextColor(context.getResources().getColor(R.color.label_checked));
        }else{
            holder.areaText.setTextColor(context.getResources().getColor(R.color.label_unchecked));
        }
        return view;
    }

    private final class ViewHolder{
        TextView areaText;
        ViewHolder(View view) {
            areaText = view.findViewById(R.id.area_text);
        }
    }
}
