/*
 * Lets the user edit their interest tags. The interests they already have arrive as a
 * comma-separated intent extra. A POST to ConstUtils.apiUrl fetches every available label, and
 * each label is drawn as a clickable tag in the TextViewGroup, with the existing interests shown
 * as selected. Tapping a tag toggles it, but at most one tag can be selected at a time. Saving
 * posts the chosen labels, joined by commas, together with the stored token. Both network
 * callbacks run off the main thread, so they only post Message codes to `handler`, which does all
 * UI work: 0 shows an error toast, 1 confirms the save and closes the screen, and 2 builds the tag
 * list.
 */
package com.example.fanglala.Activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.View.TextViewGroup;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInterestActivity extends AppCompatActivity {
  private RelativeLayout backLayout;
  private RelativeLayout submitLayout;

  private TextViewGroup interestTagGroup;

  /**
   * Labels the user already had, taken from the "interest" extra; used only to preselect tags when
   * the label list arrives.
   */
  private ArrayList<String> initialInterests;
  /**
   * Every label the server offers, in server order; an index into this list is also an index into
   * selectedFlags and the tag stored on each TextView.
   */
  private List<String> allInterests = new ArrayList<>();
  /**
   * Parallel to allInterests (same length, same order); null until message 2 is handled.
   */
  private boolean[] selectedFlags;
  /**
   * Number of true entries in selectedFlags; the click handler uses it to cap the selection at
   * one.
   */
  private int selectedCount = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_user_interest);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      View decorView = getWindow().getDecorView();
      int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      decorView.setSystemUiVisibility(option);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    getSupportActionBar().hide();

    // Views must be bound first, because the listeners and the handler use these fields;
    // loadInterests also fills initialInterests before the label response can reach the handler.
    bindViews();
    loadInterests();
    bindListeners();
  }

  private void bindViews() {
    backLayout = (RelativeLayout)findViewById(R.id.edit_user_interest_back_layout);
    submitLayout = (RelativeLayout)findViewById(R.id.edit_user_interest_save_layout);

    interestTagGroup = (TextViewGroup)findViewById(R.id.edit_user_interest_tag_group);
  }

  private void loadInterests() {
    String interest = this.getIntent().getStringExtra("interest");
    this.initialInterests = new ArrayList<String>();
    // An empty extra splits into a single empty term, which preselects nothing unless the server
    // sends an empty label.
    String[] terms = interest.split(",");
    for (int i = 0; i < terms.length; i++) {
      this.initialInterests.add(terms[i]);
    }

    // A zero delay only queues the runnable on the main looper; the request itself runs
    // asynchronously through enqueue.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
        FormBody requestBody = new FormBody.Builder()
                .add("action", "doGetUserRegisterFocusLabel")
                .build();
        Request request = new Request.Builder()
                .post(requestBody)
                .url(ConstUtils.apiUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            // OkHttp callbacks are not on the UI thread, so failures become a code-0 message for
            // the handler to toast.
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "网络不给力，请刷新";
            handler.sendMessage(msg);
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            // Non-2xx responses, and results other than "OK" or "NK", post nothing, so the screen
            // just stays without tags.
            if (response.isSuccessful()) {
              try {
                JSONObject json = new JSONObject(response.body().string());
                if (json.getString("result").equals("OK")) {
                  Message msg = Message.obtain();
                  msg.what = 2;
                  // The "data" value is sent as a string, and case 2 of the handler parses it
                  // again as an object holding the "interested" array.
                  msg.obj = json.getString("data");
                  handler.sendMessage(msg);
                } else if (json.getString("result").equals("NK")) {
                  Message msg = Message.obtain();
                  msg.what = 0;
                  msg.obj = json.getString("errorMsg");
                  handler.sendMessage(msg);
                }
              } catch (JSONException e) {
                System.out.println("json exception");
                e.printStackTrace();
              }
            }
          }
        });
      }
    }, 0);
  }

  private void bindListeners() {
    backLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditUserInterestActivity.this.finish();
      }
    });
    submitLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditUserInterestActivity.this.submitInterests();
      }
    });
  }

  private void submitInterests() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        String token = SharedPreferencesUtils.getParam(EditUserInterestActivity.this, "token", "").toString();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // 生成选中的标签列表
        String interests = "";
        // Joins the selected labels in list order; for example, labels [x, y, z] with flags
        // [false, true, true] give "y,z". If the labels never loaded, allInterests is empty and
        // the loop never touches the null selectedFlags, so an empty string is sent.
        for (int i = 0; i < allInterests.size(); i++) {
          if (selectedFlags[i]) {
            if (!interests.equals("")) {
              interests += ",";
            }
            interests += allInterests.get(i);
          }
        }

        FormBody requestBody = new FormBody.Builder()
                .add("action", "doModifyUserInterested")
                .add("token", token)
                .add("newInterested", interests)
                .build();
        Request request = new Request.Builder()
                .post(requestBody)
                .url(ConstUtils.apiUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = "网络不给力，请刷新";
            handler.sendMessage(msg);
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
              try {
                String str = response.body().string();
                JSONObject json = new JSONObject(str);
                if (json.getString("result").equals("OK")) {
                  // Case 1 of the handler ignores this payload; it only toasts and finishes.
                  String myTagName = json.get("data").toString();
                  Message msg = Message.obtain();
                  msg.what = 1;
                  msg.obj = myTagName;
                  handler.sendMessage(msg);
                } else if (json.getString("result").equals("NK")) {
                  Message msg = Message.obtain();
                  msg.what = 0;
                  msg.obj = json.getString("errorMsg");
                  handler.sendMessage(msg);
                }
              } catch (JSONException e) {
                System.out.println("json exception");
                e.printStackTrace();
              }
            }
          }
        });
      }
    }, 0);
  }

  /**
   * Created with the activity on the main thread, so handleMessage runs on the UI thread and can
   * touch views.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      String token = SharedPreferencesUtils.getParam(EditUserInterestActivity.this, "token", "").toString();

      switch (msg.what) {
        case 0:
          Toast.makeText(EditUserInterestActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
          // When the error text is the server's invalid-or-expired-token message, the stored token
          // is cleared so later requests go without it.
          if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
            SharedPreferencesUtils.setParam(EditUserInterestActivity.this, "token", "");
          }
          break;
        case 1:
          Toast.makeText(EditUserInterestActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
          EditUserInterestActivity.this.finish();
          break;
        case 2:
          try {
            JSONObject json = new JSONObject(msg.obj.toString());
            JSONArray interests = (JSONArray)json.get("interested");
            selectedFlags = new boolean[interests.length()];
            for (int i = 0; i < interests.length(); i++) {
              allInterests.add(interests.get(i).toString());
              selectedFlags[i] = false;
            }

            // Marks each initial interest that matches an offered label; unmatched initial entries
            // are dropped. If two initial interests match, selectedCount starts at 2, and the user
            // has to deselect both before a new tag can be chosen.
            for (int i = 0; i < initialInterests.size(); i++) {
              for (int j = 0; j < allInterests.size(); j++) {
                if (allInterests.get(j).equals(initialInterests.get(i))) {
                  selectedFlags[j] = true;
                  selectedCount++;
                  break;
                }
              }
            }

            interestTagGroup.setMargin(20);
            interestTagGroup.removeAllViews();
            for (int i = 0; i < allInterests.size(); i++) {
              final TextView textView = (TextView)LayoutInflater.from(EditUserInterestActivity.this).inflate(R.layout.label, null);

              textView.setText(allInterests.get(i));
              // The tag records the index, so the shared click logic can find this label's slot in
              // selectedFlags.
              textView.setTag(i);

              if (selectedFlags[i]) {
                textView.setBackgroundResource(R.drawable.bg_rect_corner_radius_meseage_getcode);
                textView.setTextColor(Color.parseColor("#ffffff"));
              }
              interestTagGroup.addView(textView);

              textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // A selected tag is always deselected. An unselected tag is selected only when
                  // nothing else is selected; otherwise the user is told that only one interest
                  // tag is allowed.
                  int index = Integer.parseInt(v.getTag().toString());
                  if (selectedFlags[index] == true) {
                    textView.setBackgroundResource(R.drawable.bg_label_illegal);
                    textView.setTextColor(Color.parseColor("#666666"));
                    selectedFlags[index] = false;
                    selectedCount--;
                  } else if (!selectedFlags[index] && selectedCount < 1){
                    textView.setBackgroundResource(R.drawable.bg_rect_corner_radius_meseage_getcode);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    selectedFlags[index] = true;
                    selectedCount++;
                  } else if (selectedCount >= 1) {
                    Toast.makeText(EditUserInterestActivity.this, "最多只能选择一个兴趣区域标签！", Toast.LENGTH_SHORT).show();
                  }
                }
              });
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          break;
      }
    }
  };
}
