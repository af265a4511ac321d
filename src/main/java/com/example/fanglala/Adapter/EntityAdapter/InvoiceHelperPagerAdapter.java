/*
 * Shows a fixed list of prebuilt page views in a ViewPager. Each page view is itself the key
 * object returned by instantiateItem, so isViewFromObject is a plain identity check.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class InvoiceHelperPagerAdapter extends PagerAdapter {

    protected List<View> pages;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public  InvoiceHelperPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    /**
     * 返回页面的数量
     */
    @Override
    public int getCount() {

        return pages.size();
    }

    /**
     * 删除view
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 位置超出列表范围时不做处理
        if (position > pages.size()-1) {
            return;
        }
        // Removes the page held at this index. The guard above keeps pages.get from throwing
        // IndexOutOfBoundsException once the list is shorter than the pager's position.
        container.removeView(pages.get(position));
    }


    /**
     * 添加该位置的view并将其作为页面对象返回
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Adds the same prebuilt view each time this position is created and returns it as the
        // key, which isViewFromObject matches by identity.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

}
