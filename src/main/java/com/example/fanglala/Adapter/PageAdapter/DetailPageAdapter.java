/*
 * Builds one picture page per position from parallel lists of ImageViews and URLs, setting the
 * scale type and starting a Glide load each time a page is instantiated.
 */
package com.example.fanglala.Adapter.PageAdapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;

import java.util.List;

/**
 * Pages of a detail screen's pictures: one ImageView per URL, loaded with Glide. Type 1 fills the
 * page (photos), type 2 shows the whole picture (floor plans and mixed galleries).
 */
public class DetailPageAdapter extends PagerAdapter {
    private final Context context;
    private final List<ImageView> imageViews;
    private final List<String> urls;
    private final int type;

    public DetailPageAdapter(Context context, List<ImageView> imageViews, List<String> urls, int type) {
        this.context = context;
        this.imageViews = imageViews;
        this.urls = urls;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Pages exist only where both lists have an entry: 5 image views and 3 URLs give 3 pages.
        return Math.min(imageViews.size(), urls.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = imageViews.get(position);
        // Any type other than 1 gets FIT_CENTER, not only 2.
        imageView.setScaleType(type == 1 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The loading image shows until Glide finishes; a failed load shows the error image
        // instead.
        RequestOptions options = new RequestOptions().placeholder(R.mipmap.img_loading).error(R.mipmap.img_load_error);
        Glide.with(context).load(urls.get(position)).apply(options).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; the ImageView stays in the list and is added again if the page
        // returns.
        container.removeView((View) object);
    }
}
