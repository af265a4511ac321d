/*
 * Shows the activity_mywatchgroup layout and does nothing else.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.example.fanglala.R;

public class MyWatchGroupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywatchgroup);
    }
}
