/*
 * Fetches the logged-in agent's received calls with one doGetCallList post each time the screen
 * resumes, and shows them as JSON row strings. load runs the request off the main thread through
 * OkHttp's enqueue. Its callback only hands the outcome to the main-looper handler, which alone
 * touches rows, the adapter and the empty view. rows is the same list the adapter holds, so it is
 * filled in place and then announced with notifyDataSetChanged.
 */
package com.example.fanglala.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.example.fanglala.Adapter.EntityAdapter.CallListAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;
import com.example.fanglala.Utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The calls an agent received about their houses (the mine tab's call figure): house code, caller,
 * phone and time of each (doGetCallList, CallListAdapter).
 */
public class CallListActivity extends Activity {
    /**
     * Each entry is one call's JSON object text; the adapter reads this exact list instance, so it
     * is cleared and refilled, never replaced.
     */
    private final ArrayList<String> rows = new ArrayList<>();
    private CallListAdapter adapter;
    private View emptyView;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // what 0 carries a message to show and leaves the list and empty view as they were;
            // what 1 carries the data array's JSON text.
            if (msg.what == 0) {
                Toast.makeText(CallListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            rows.clear();
            try {
                JSONArray data = new JSONArray(msg.obj.toString());
                for (int i = 0; i < data.length(); i++) {
                    rows.add(data.get(i).toString());
                }
            } catch (JSONException e) {
                // On malformed data, rows stays as cleared, so the empty view shows.
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_list);
        emptyView = findViewById(R.id.call_list_empty);
        findViewById(R.id.call_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        adapter = new CallListAdapter(this, rows);
        ((ListView) findViewById(R.id.call_list_list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list on every return to this screen.
        load();
    }

    private void load() {
        // A missing token is sent as an empty string; the server's answer then decides, and a
        // rejection arrives as an errorMsg toast.
        FormBody body = new FormBody.Builder().add("action", "doGetCallList")
                .add("token", SharedPreferencesUtils.getParam(this, "token", "").toString()).build();
        new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().post(body).url(ConstUtils.apiUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(0, "网络不给力，请刷新").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject(response.body().string());
                    if (result.getString("result").equals("OK")) {
                        // getString turns the data array into its JSON text, which handleMessage
                        // parses again.
                        handler.obtainMessage(1, result.getString("data")).sendToTarget();
                    } else {
                        handler.obtainMessage(0, result.getString("errorMsg")).sendToTarget();
                    }
                } catch (JSONException e) {
                    // An unparseable answer sends no message, so the screen keeps its previous
                    // rows and shows no toast.
                    e.printStackTrace();
                }
            }
        });
    }
}
