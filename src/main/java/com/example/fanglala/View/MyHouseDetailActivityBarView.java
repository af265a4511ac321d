/*
 * Bubble popup set to the TOP position with a transparent background, holding the six buttons of
 * view_my_house_detail_bar. Each button can be hidden one at a time before use, and a tap on any
 * visible button passes its label text to the registered listener.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.example.fanglala.R;
import com.xujiaji.happybubble.BubbleDialog;

public class MyHouseDetailActivityBarView extends BubbleDialog implements View.OnClickListener {

    private OnClickCustomButtonListener listener;
    private ViewHolder viewHolder;
    public MyHouseDetailActivityBarView(Context context) {
        super(context);

        calBar(true);
        setTransParentBackground();
        setPosition(new BubbleDialog.Position[]{BubbleDialog.Position.TOP});

        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.view_my_house_detail_bar, null);
        viewHolder = new ViewHolder(contentView);
        addContentView(contentView);

        viewHolder.firstButton.setOnClickListener(this);
        viewHolder.secondButton.setOnClickListener(this);
        viewHolder.thirdButton.setOnClickListener(this);
        viewHolder.fourthButton.setOnClickListener(this);
        viewHolder.fifthButton.setOnClickListener(this);
        viewHolder.sixthButton.setOnClickListener(this);

    }

    /**
     * GONE removes the button from layout as well as from view, so the buttons left visible take
     * up its space.
     */
    public void hideFirstButton(){
        viewHolder.firstButton.setVisibility(View.GONE);
    }
    public void hideSecondButton(){
        viewHolder.secondButton.setVisibility(View.GONE);
    }
    public void hideThirdButton(){
        viewHolder.thirdButton.setVisibility(View.GONE);
    }
    public void hideFourthButton(){
        viewHolder.fourthButton.setVisibility(View.GONE);
    }
    public void hideFifthButton(){
        viewHolder.fifthButton.setVisibility(View.GONE);
    }
    public void hideSixthButton(){
        viewHolder.sixthButton.setVisibility(View.GONE);
    }
    /**
     * Holds the six buttons, found once in the inflated content view.
     */
    private static class ViewHolder {
        Button firstButton;
        Button secondButton;
        Button thirdButton;
        Button fourthButton;
        Button fifthButton;
        Button sixthButton;

        public ViewHolder(View view) {
            firstButton = (Button) view.findViewById(R.id.my_house_detail_activity_bar_btn_first);
            secondButton = (Button) view.findViewById(R.id.my_house_detail_activity_bar_btn_second);
            thirdButton = (Button) view.findViewById(R.id.my_house_detail_activity_bar_btn_third);
            fourthButton = (Button) view.findViewById(R.id.my_house_detail_activity_bar_btn_fourth);
            fifthButton = (Button) view.findViewById(R.id.my_house_detail_activity_bar_btn_fifth);
            sixthButton = (Button) view.findViewById(R.id.my_house_detail_activity_bar_btn_sixth);
        }
    }
    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Buttons are told apart only by their label text; with no listener set, taps are
            // ignored.
            listener.onButtonClick(((Button)view).getText().toString());
        }
    }
    public interface OnClickCustomButtonListener {
        void onButtonClick(String text);
    }
    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnClickCustomButtonListener(OnClickCustomButtonListener listener) {
        this.listener = listener;

    }
}
