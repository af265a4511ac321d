/*
 * Hosts four tab fragments in one container and switches between them from the bottom bar, plus a
 * centre button that pops up a three-choice bar. onCreate wires each bar button to selectTab with
 * its own index and builds the fragments, whose array order must match tabButtons. selectTab adds
 * a fragment on its first selection and afterwards only shows or hides it. The current index is
 * also stored in ConstUtils.currentTabIndex, where other code can read it.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;


import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.Fragment.HallFragment;
import com.example.fanglala.Fragment.HomePageFragment;
import com.example.fanglala.Fragment.HouseResourceFragment;
import com.example.fanglala.Fragment.MineFragment;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.MainActivityBarView;

/**
 * The main screen: a bottom bar of four tabs, 0 home, 1 hall, 2 house resources and 3 mine. The
 * shown tab's fragment is visible and the others are hidden, all kept alive.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Indexed like tabButtons: slot i is shown when button i is pressed.
     */
    private final BasicFragment[] tabs = new BasicFragment[4];
    private View[] tabButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        tabButtons = new View[]{findViewById(R.id.main_tab_home), findViewById(R.id.main_tab_hall),
                findViewById(R.id.main_tab_house), findViewById(R.id.main_tab_mine)};
        for (int i = 0; i < tabButtons.length; i++) {
            // A final copy of i, because the anonymous listener cannot capture the changing loop
            // variable.
            final int index = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(index);
                }
            });
        }
        tabs[0] = HomePageFragment.newInstance();
        tabs[1] = HallFragment.newInstance();
        tabs[2] = HouseResourceFragment.newInstance();
        tabs[3] = MineFragment.newInstance();
        findViewById(R.id.main_tab_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPublishBar(view);
            }
        });
        // Must come after the fragments are built, or selectTab would skip every null slot and
        // show nothing.
        selectTab(0);
    }

    /**
     * The bar's centre button opens MainActivityBarView, a bubble of three buttons told apart by
     * their labels: publish a house, my houses (tab 2's my-houses page), my cooperations (a
     * logged-in user's).
     */
    private void showPublishBar(View anchor) {
        final MainActivityBarView bar = new MainActivityBarView(this);
        bar.setClickedView(anchor);
        bar.setOnClickCustomButtonListener(new MainActivityBarView.OnClickCustomButtonListener() {
            @Override
            public void onClick(String text) {
                bar.dismiss();
                // My houses is checked before the token, so it opens without login; both other
                // choices need a token, and an empty one sends the user to LoginActivity instead.
                if (text.equals(getString(R.string.main_bar_my_houses))) {
                    selectTab(2);
                    // selectTab commits at once, so tab 2's views are already in the hierarchy and
                    // this click on its second-page tab reaches them.
                    findViewById(R.id.second_tab_layout).performClick();
                } else if (SharedPreferencesUtils.getParam(MainActivity.this, "token", "").toString().equals("")) {
                    Toast.makeText(MainActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else if (text.equals(getString(R.string.main_bar_publish))) {
                    startActivity(new Intent(MainActivity.this, PublishActivity.class));
                } else {
                    // Any label other than the two named ones opens the cooperations list.
                    startActivity(new Intent(MainActivity.this, MyAuctionActivity.class));
                }
            }
        });
        bar.show();
    }

    public void selectTab(int index) {
        ConstUtils.currentTabIndex = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every button gets its selected state, but only fragments already added are hidden; one
        // never added needs nothing, and the selected one is added on first use.
        for (int i = 0; i < tabs.length; i++) {
            tabButtons[i].setSelected(i == index);
            if (tabs[i] == null) {
                continue;
            }
            if (i == index) {
                if (tabs[i].isAdded()) {
                    transaction.show(tabs[i]);
                } else {
                    transaction.add(R.id.main_container, tabs[i]);
                }
            } else if (tabs[i].isAdded()) {
                transaction.hide(tabs[i]);
            }
        }
        // Runs the transaction before returning and skips the saved-state check, so switching also
        // works after onSaveInstanceState.
        transaction.commitNowAllowingStateLoss();
    }
}
