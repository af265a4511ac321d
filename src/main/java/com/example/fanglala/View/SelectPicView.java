/*
 * Shows the given picture entries in a grid through CustomGridViewImagesAdpter. Tapping a cell
 * dismisses the dialog and passes the caller's position together with that cell's entry to the
 * ValueListener. Tapping outside closes the dialog without calling the listener.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Adapter.EntityAdapter.CustomGridViewImagesAdpter;
import com.example.fanglala.Listener.ValueListener;

import java.util.ArrayList;

public class SelectPicView extends Dialog {

    private Context context;
    private ArrayList<String> pictures;
    private ValueListener listener;
    /**
     * Index supplied by the caller and returned unchanged with the chosen picture, so the caller
     * can tell which slot the choice is for.
     */
    private int position;
    private CustomGridViewImagesAdpter adapter;
    private CustomGridView gridView;

    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only code 0 is handled, and it shows msg.obj as a short toast.
            switch (msg.what){
                case 0:
                    Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public SelectPicView(Context context, ArrayList<String> pictures, ValueListener listener, int position) {
        super(context);
        this.context = context;
        this.pictures = pictures;
        this.listener = listener;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_picture_layout);

        // Outside touches cancel the dialog and skip the listener entirely.
        setCanceledOnTouchOutside(true);
        initViews();
        bindAdapter();
        bindListeners();
    }

    private void initViews(){
        gridView=findViewById(R.id.gridView);
        Window dialogWindow = this.getWindow();
        // Requires context to be an Activity, or the cast throws ClassCastException.
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
    }

    private void bindAdapter(){
        // The adapter receives the same list object that onItemClick later indexes.
        adapter=new CustomGridViewImagesAdpter(pictures,context);
        gridView.setAdapter(adapter);
    }

    private void bindListeners(){
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // Two different positions are used here: SelectPicView.this.position is the
                // caller's index, and the parameter position is the tapped grid cell used to look
                // up pictures.
                listener.onValue(SelectPicView.this.position,pictures.get(position).toString());
            }
        });
    }
}
