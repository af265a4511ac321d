/*
 * Lists price-range options as plain strings, showing a check mark and the primary colour on
 * selected rows. The selection array is passed in and kept by reference. The caller changes
 * selection by writing to that same array and redrawing the list, because the adapter only reads
 * it.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fanglala.R;

import java.util.ArrayList;
import java.util.List;

public class SearchPriceAdapter extends BaseAdapter {
    private Context context;
    private List<String> prices;
    /**
     * The same array object the caller passed in, so the caller's later writes show on the next
     * redraw.
     */
    private boolean[] selected;

    /**
     * Copies the strings into a list. selected needs at least as many entries as priceArray, since
     * getView indexes it by row position.
     */
    public SearchPriceAdapter(Context context, String[] priceArray, boolean[] selected){
        this.context = context;
        prices = new ArrayList<>();
        for(int i=0; i<priceArray.length; i++){
            prices.add(priceArray[i]);
        }
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return prices == null ? 0 : prices.size();
    }

    @Override
    public Object getItem(int i) {
        return prices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_search_price, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        // Price strings are shown as given, with no parsing or formatting.
        holder.priceText.setText(prices.get(i));
        // Unselected rows explicitly restore the grey text and hide the mark, because a recycled
        // view may still carry the selected look.
        if(selected[i]){
            holder.priceText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.checkMark.setVisibility(View.VISIBLE);
        }else{
            holder.priceText.setTextColor(Color.parseColor("#333333"));
            holder.checkMark.setVisibility(View.GONE);
        }
        return view;
    }

    private final class ViewHolder{
        TextView priceText;
        ImageView checkMark;
        ViewHolder(View view){
            priceText = view.findViewById(com.example.fanglala.R.id.price_text);
            checkMark = view.findViewById(com.example.fanglala.R.id.check_mark);
        }
    }
}
