/*
 * Replacement for banner 1.x (com.youth.banner), which no registry here serves: a picture pager
 * that turns by itself, with the members the app calls.
 */
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages wrap from the last picture straight back to the first, whereas banner 1.x adds extra edge
 * pages so it loops seamlessly; touching the pager does not pause the turning here, unlike banner
 * 1.x, which stops on touch and resumes on release.
 */
public class Banner extends FrameLayout {
    /** Milliseconds a picture stays before the next one. */
    private static final int DELAY = 2000;
    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> images = new ArrayList<>();
    private ImageLoaderInterface imageLoader;
    private OnBannerListener bannerListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean playing;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (playing && images.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size(), true);
                handler.postDelayed(this, DELAY);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, offset, offsetPixels);
            }

            public void onPageSelected(int position) {
                if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
            }

            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
            }
        });
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        images.clear();
        images.addAll(imageUrls);
        return this;
    }

    /** Style of the page marks; this pager shows none, so every style looks the same. */
    public Banner setBannerStyle(int bannerStyle) {
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.bannerListener = listener;
        return this;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /** Builds the pages from the images and starts turning them. */
    @SuppressWarnings("unchecked")
    public Banner start() {
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return images.size();
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, final int position) {
                View imageView = imageLoader.createImageView(getContext());
                imageLoader.displayImage(getContext(), images.get(position), imageView);
                imageView.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        if (bannerListener != null) bannerListener.OnBannerClick(position);
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        startAutoPlay();
        return this;
    }

    public void startAutoPlay() {
        handler.removeCallbacks(turn);
        playing = true;
        handler.postDelayed(turn, DELAY);
    }

    public void stopAutoPlay() {
        playing = false;
        handler.removeCallbacks(turn);
    }

    /** The pager showing the pictures. */
    public ViewPager getViewPager() {
        return pager;
    }
}
