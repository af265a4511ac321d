/*
 * Floating, draggable icon built on AbastractDragFloatActionButton: it supplies its layout, takes
 * the ImageView from it, then loads a large or small icon with Glide depending on the isBig flag
 * given at construction. It also carries an x position supplied by whoever creates it.
 */
package com.example.fanglala.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.example.fanglala.Basic.AbastractDragFloatActionButton;
import com.example.fanglala.Listener.CoinsListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.App;

public class DragView extends AbastractDragFloatActionButton {

    private ImageView imageView;
    private boolean isBig;
    private int xPoint;
    public DragView(Context context, boolean isBig, String url, CoinsListener floatActionListener, int xPoint) {
        super(context,floatActionListener,url);
        this.isBig = isBig;
        this.xPoint = xPoint;
        // setBig uses imageView, so initContentView must already have run during super(...) or
        // this throws a NullPointerException.
        setBig();
    }

    /**
     * Views inflated from XML skip setBig, so no icon is loaded here, isBig stays false and xPoint
     * stays 0.
     */
    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_drag_image;
    }

    @Override
    public void initContentView(View mContentView) {
        imageView = (ImageView) mContentView.findViewById(R.id.img);
    }

    public int getxPoint(){
        return xPoint;
    }

    public void setBig(){
        if (isBig){
            Glide.with(App.getContext()).load(R.mipmap.drag_icon_one).into(imageView);
        }else {
            // The small variant also shrinks the image to a 30 by 30 dp box; the big one keeps the
            // layout's own size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(30),dpToPx(30));
            imageView.setLayoutParams(layoutParams);
            Glide.with(App.getContext()).load(R.mipmap.drag_icon).into(imageView);
        }
    }

    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 30 dp at density 1.5 gives 45.5, stored as
        // 45; at 2.75 it gives 83.0, stored as 83.
        return (int) (dp * density + 0.5f);
    }
}
