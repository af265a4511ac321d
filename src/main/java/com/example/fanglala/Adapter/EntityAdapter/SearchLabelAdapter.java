/*
 * Drives a multi-select label list in which index 0 acts as an "all" entry. Checking it clears
 * every other label, and checking any other label clears it. State lives in a boolean array sized
 * once from the label list at construction. getView shows each row's JSON "labelName" and colours
 * it from that array. check and uncheck do not notify the adapter, so colours change only when the
 * list is redrawn.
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

public class SearchLabelAdapter extends BaseAdapter {
    private Context context;
    private List<String> labels;
    /**
     * One flag per label, index-aligned with labels; the size is fixed at construction, so the
     * label list must not grow afterwards or getView would index past the array.
     */
    private boolean[] checked;

    public SearchLabelAdapter(Context context, List<String> labels){
        this.context = context;
        this.labels = labels;
        // Needs a non-null list here, even though getCount tolerates null.
        checked = new boolean[labels.size()];
        for(int i=0; i<checked.length; i++){
            checked[i] = false;
        }
    }

    /**
     * The index must lie within the label count. For example, with flags [F,T,T], check(0) gives
     * [T,F,F]; then check(2) gives [F,F,T].
     */
    public void check(int index){
        checked[index] = true;
        if(index == 0){//选中全部后，其他的全取消
            for(int i=1; i<checked.length;i++){
                checked[i] = false;
            }
        }else{//选中其他部分，全部取消
            checked[0] = false;
        }
    }

    /**
     * Applies no exclusivity rule, so unchecking leaves every flag false, including "all".
     */
    public void uncheck(int index){
        checked[index] = false;
    }

    /**
     * Reports the stored flag for the index unchanged; an index outside the array throws.
     */
    public boolean isChecked(int index){
        return (checked[index] == true) ? true : false;
    }

    @Override
    public int getCount() {
        return labels == null ? 0 : labels.size();
    }

    @Override
    public Object getItem(int i) {
        return labels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_search_label, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        // A label that is not valid JSON or lacks "labelName" keeps the recycled view's old text;
        // its colour still follows checked[i].
        try{
            JSONObject obj = new JSONObject(labels.get(i));
            holder.labelText.setText(obj.get("labelName").toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        if(checked[i]){
            holder.labelText.setTextColor(context.getResources().getColor(R.color.label_checked));
        }else{
            holder.labelText.setTextColor(context.getResources().getColor(R.color.label_unchecked));
        }
        return view;
    }

    public final class ViewHolder{
        TextView labelText;
        ViewHolder(View view){
            labelText = (TextView) view.findViewById(R.id.label_text);
        }
    }
}
