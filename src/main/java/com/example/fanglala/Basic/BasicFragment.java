package com.example.fanglala.Basic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base of MainActivity's tab fragments. MainActivity shows one tab and hides the others; the
 * base turns that into hooks: on show, the first-visit hooks while firstVisit is set, then
 * onVisible and loadData; on hide, onInvisible and resetFirstVisit.
 */
public abstract class BasicFragment extends Fragment {
    /** The activity hosting the tabs (MainActivity). */
    protected static Activity hostActivity;

    protected boolean firstVisit = true;
    protected String tag;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // hostActivity is static, so every subclass sees the activity of whichever fragment
        // attached last.
        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
        initListeners(savedInstanceState);
        // The initial hidden state brings no onHiddenChanged, so a fragment created visible runs
        // its show hooks here; a hidden one waits until it is shown.
        if (!isHidden()) {
            becomeVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The base resetFirstVisit does nothing, so the first-visit hooks run again only if a
        // subclass sets firstVisit back.
        if (hidden) {
            onInvisible();
            resetFirstVisit();
        } else {
            becomeVisible();
        }
    }

    private void becomeVisible() {
        if (firstVisit) {
            // The order is onFirstVisible and initListener once, then onVisible and loadData on
            // every show.
            firstVisit = false;
            onFirstVisible();
            initListener();
        }
        onVisible();
        loadData();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initListeners(Bundle savedInstanceState) {
    }

    protected void initListener() {
    }

    protected void onFirstVisible() {
    }

    protected void onVisible() {
    }

    protected void loadData() {
    }

    protected void onInvisible() {
    }

    protected void resetFirstVisit() {
    }
}
