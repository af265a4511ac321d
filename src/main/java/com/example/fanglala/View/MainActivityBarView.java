/*
 * Bubble popup set to the TOP position with a transparent background, holding the three buttons of
 * view_main_activity_bar; a tap on any of them passes that button's text to the registered
 * listener.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.example.fanglala.R;
import com.xujiaji.happybubble.BubbleDialog;

public class MainActivityBarView extends BubbleDialog implements View.OnClickListener {

    private OnClickCustomButtonListener listener;
    private ViewHolder viewHolder;
    public MainActivityBarView(Context context) {
        super(context);

        calBar(true);
        setTransParentBackground();
        setPosition(new BubbleDialog.Position[]{BubbleDialog.Position.TOP});

        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.view_main_activity_bar, null);
        // Looks up the three buttons once; the dialog itself handles clicks from all of them.
        viewHolder = new ViewHolder(contentView);
        addContentView(contentView);

        viewHolder.firstButton.setOnClickListener(this);
        viewHolder.secondButton.setOnClickListener(this);
        viewHolder.thirdButton.setOnClickListener(this);

    }
    private static class ViewHolder {
        Button firstButton;
        Button secondButton;
        Button thirdButton;

        public ViewHolder(View view) {
            firstButton = (Button) view.findViewById(R.id.main_activity_btn_first);
            secondButton = (Button) view.findViewById(R.id.main_activity_btn_second);
            thirdButton = (Button) view.findViewById(R.id.main_activity_btn_third);
        }
    }
    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The listener can tell buttons apart only by their label, so changing a label in the
            // layout changes what it receives; with no listener set, taps do nothing.
            listener.onClick(((Button)view).getText().toString());
        }
    }
    public interface OnClickCustomButtonListener {
        void onClick(String text);
    }
    public void setOnClickCustomButtonListener(OnClickCustomButtonListener listener) {
        this.listener = listener;

    }
}
