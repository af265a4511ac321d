package com.example.fanglala.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.example.fanglala.Basic.BasicFragment;
import com.example.fanglala.Fragment.HallFragment;
import com.example.fanglala.Fragment.HomePageFragment;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

/**
 * The main screen: a bottom bar of four tabs, 0 home, 1 hall, 2 house resources and 3 mine. The
 * shown tab's fragment is visible and the others are hidden, all kept alive.
 */
public class MainActivity extends AppCompatActivity {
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
        selectTab(0);
    }

    public void selectTab(int index) {
        ConstUtils.currentTabIndex = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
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
        transaction.commitNowAllowingStateLoss();
    }
}
