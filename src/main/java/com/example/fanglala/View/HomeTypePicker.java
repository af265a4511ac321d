/*
 * Bottom-anchored dialog for choosing a room layout with three EasyPickerView wheels for rooms,
 * halls and toilets. onCreate finds the views, fills the three lists and binds them, in that
 * order. Tapping the finish text sends the three centred labels joined by commas to the listener,
 * if one is set, and always closes the dialog.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.fanglala.R;

import java.util.ArrayList;

public class HomeTypePicker extends Dialog implements View.OnClickListener {
    private EasyPickerView roomPicker;
    private EasyPickerView hallPicker;
    private EasyPickerView toiletPicker;

    private ArrayList<String> roomList;
    private ArrayList<String> hallList;
    private ArrayList<String> toiletList;

    private Context context;

    private String title;
    private HomeTypePickListener pickListener;

    /**
     * context must be an Activity, because initViews casts it; title is shown in the dialog's
     * title view.
     */
    public HomeTypePicker(Context context,String title) {
        super(context);
        this.context = context;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_position_type_view);
        setCanceledOnTouchOutside(false);

        // Order matters: bindData needs both the pickers from initViews and the lists from
        // initData.
        initViews();
        initData();
        bindData();
    }

    private void initViews() {
        roomPicker = (EasyPickerView)findViewById(R.id.room_picker);
        hallPicker = (EasyPickerView)findViewById(R.id.hall_picker);
        toiletPicker = (EasyPickerView)findViewById(R.id.toilet_picker);

        Window dialogWindow = getWindow();
        ((Activity)context).getWindowManager();

        dialogWindow.getAttributes();

        //位置
        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    private void initData(){
        roomList = new ArrayList<>();
        hallList = new ArrayList<>();
        toiletList = new ArrayList<>();

        // Rooms start at 1, giving nine entries where index 0 is "1室"; halls and toilets start at
        // 0 with ten entries each.
        for (int i = 1; i < 10; i++) {
            roomList.add(i + "室");
        }

        for (int i = 0; i < 10; i++) {
            hallList.add(i + "厅");
        }

        for (int i = 0; i < 10; i++) {
            toiletList.add(i + "卫");
        }
    }

    private void bindData(){
        // setDataList copies each list and selects its first item.
        roomPicker.setDataList(roomList);
        hallPicker.setDataList(hallList);
        toiletPicker.setDataList(toiletList);

        ((TextView)findViewById(R.id.title)).setText(title);
        findViewById(R.id.finish_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.finish_tv){
            // The lists are filled in onCreate, so this guard mainly checks that a listener is
            // set.
            if (this.pickListener != null && roomList != null && roomList.size() != 0
                    && hallList != null && hallList.size() != 0
                    && toiletList != null && toiletList.size() != 0
                    ){
                // getCurIndex includes any drag still in progress. Example: wheels at indices 2, 1
                // and 0 give "3室,1厅,0卫".
                this.pickListener.onPicked(roomList.get(roomPicker.getCurIndex()) + "," + hallList.get(hallPicker.getCurIndex()) + "," + toiletList.get(toiletPicker.getCurIndex()));
            }
            // The dialog closes whether or not a listener received the result.
            dismiss();
        }
    }

    /**
     * The listener is read at click time, so it can be set before or after the dialog is shown.
     */
    public void setHomeTypePickListener(HomeTypePickListener pickListener) {
        this.pickListener = pickListener;
    }
    public interface HomeTypePickListener {
        void onPicked(String data);
    }
}
