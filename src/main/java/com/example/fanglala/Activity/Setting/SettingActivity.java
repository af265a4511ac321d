/*
 * Runs the settings screen: the back bar closes it, the update button sends a version request
 * through OkHttp and shows the reply on the main thread, and the logout button clears the stored
 * login values before closing. The network callback shares two values with the main-thread code it
 * posts: the parsed data object and the installed version name, both fixed before posting.
 */
package com.example.fanglala.Activity.Setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.VersionInfoView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Settings of a logged-in user: check for a newer version (VersionInfoView downloads and installs
 * it), log out, clearing the account keys as a password change does.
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
        ((Button) findViewById(R.id.check_update_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersion();
            }
        });
        ((Button) findViewById(R.id.logout_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties each stored login value, so later reads find no account; the isBindWx
                // flag is reset to "0" rather than emptied.
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_account", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_password", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "token", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_username", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_IMSecret", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_IMID", "");
                SharedPreferencesUtils.setParam(SettingActivity.this, "device_const_data_isBindWx", "0");
                // Ends the JMessage IM session after the local values are cleared; then the
                // logged-out toast shows and the screen closes.
                JMessageClient.logout();
                Toast.makeText(SettingActivity.this, "已退出登录", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /** Asks for the newest version; a newer one than this app's is offered in VersionInfoView. */
    private void checkVersion() {
        // OkHttp runs enqueue callbacks off the main thread, so every Toast and the dialog go
        // through this main-looper Handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        FormBody body = new FormBody.Builder().add("action", "doGetAppVersion").build();
        // A new client is built for each check, with a 3-second connect timeout; a server not
        // reached in time lands in onFailure, which shows a network toast with no retry.
        new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().post(body).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> Toast.makeText(SettingActivity.this, "网络不给力，请刷新", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Reads the whole body and takes its "data" object; a body that isn't JSON, or
                    // has no object under "data", throws JSONException and the user sees nothing.
                    final JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
                    String current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    handler.post(() -> {
                        // Plain string equality: an installed "1.2.0" against "1.2" counts as
                        // different and opens the dialog, and a missing versionName gives "".
                        if (data.optString("versionName").equals(current)) {
                            Toast.makeText(SettingActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The whole data object goes to the view as a JSON string; the anonymous
                        // MyListener overrides nothing, so the view's callbacks do nothing here.
                        VersionInfoView view = new VersionInfoView(SettingActivity.this, data.toString(), new MyListener() {
                        });
                        view.show();
                        view.showDismissButton();
                    });
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
