/*
 * Shows a bottom-aligned dialog with one picker wheel. The wheel lists the labelKey value of each
 * element in the "data" array of the given JSON string, and pressing done dismisses the dialog and
 * reports the chosen text to the listener, if one is set.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.fanglala.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinglePicker extends Dialog implements View.OnClickListener{

    private EasyPickerView pickerView;
    private ArrayList<String> dataList;

    private String title,subtitle;
    private Context context;
    private SinglePickerListener listener;
    private String jsonData;
    private String labelKey;

    /**
     * jsonData is only parsed in onCreate, so the picker's contents are fixed when the dialog is
     * first shown.
     */
    public SinglePicker(Context context,String title,String subtitle,String jsonData,String labelKey) {
        super(context);
        this.context = context;
        this.jsonData = jsonData;
        this.title = title;
        this.subtitle = subtitle;
        this.labelKey = labelKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_picker_layout);
        setCanceledOnTouchOutside(false);

        initViews();
        // parseData must run before setupViews, which passes dataList to the picker.
        parseData();
        setupViews();

        Window dialogWindow = this.getWindow();

        WindowManager m = ((Activity) context).getWindowManager();

        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    private void initViews(){
        pickerView = findViewById(R.id.easy_picker_view);
    }

    private void parseData(){
        dataList = new ArrayList<>();
        JSONArray jsonArray;
        try {
            // The cast requires "data" to be a JSON array. If a JSONException occurs, dataList
            // keeps only the elements added before the failure, and it may be empty.
            jsonArray = (JSONArray) new JSONObject(jsonData).get("data");
            for (int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                dataList.add(jsonObject.get(labelKey).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupViews(){
        pickerView.setDataList(dataList);
        ((TextView)findViewById(R.id.titleText)).setText(title);
        ((TextView)findViewById(R.id.subtitleText)).setText(subtitle);
        findViewById(R.id.done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done){
            dismiss();
            // The listener is optional and can be set any time before done is pressed.
            if (listener != null && !dataList.isEmpty()){
                // An empty dataList has no valid index, so nothing is reported then.
                listener.onSelected(dataList.get(pickerView.getCurIndex()));
            }
        }
    }

    /**
     * This may be called before or after show; only the listener set when done is pressed is used.
     */
    public void setListener(SinglePickerListener listener) {
        this.listener = listener;
    }

    public interface SinglePickerListener{
        void onSelected(String text);
    }
}
