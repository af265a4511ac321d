package com.example.fanglala.Activity.Setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;

/**
 * Settings of a logged-in user: log out, clearing the account keys as a password change does.
 */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().hide();
        ((RelativeLayout) findViewById(R.id.back_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Button) findViewById(R.id.logout_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_account", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_password", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "token", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_username", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_IMSecret", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_IMID", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_isBindWx", "0");
                JMessageClient.logout();
                Toast.makeText(SettingActivity.this, "已退出登录", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
