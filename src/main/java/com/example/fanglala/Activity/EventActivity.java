/*
 * Shows up to three purchasable plans and lets the user pick one and go on to ordering. On create
 * it posts the stored token to ConstUtils.apiUrl, asking which activities the user can join. The
 * OkHttp callback hands the parsed JSON to `handler`, which fills in the name and price of plan 1,
 * 2 or 3 according to each item's activityId. Clicking a plan's checkbox or card records
 * selectedType, keeps exactly that checkbox checked and copies its price into the summary. The buy
 * button then opens EventOrderActivity with the type, and a separate entry opens
 * EventParticipatedActivity.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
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

public class EventActivity extends AppCompatActivity {
  private RelativeLayout backLayout;

  private CheckBox plan1CheckBox;
  private CheckBox plan2CheckBox;
  private CheckBox plan3CheckBox;

  private CardView plan1Card;
  private CardView plan2Card;
  private CardView plan3Card;

  /**
   * 0 until a plan is clicked, then 1, 2 or 3, matching the activityId shown in that plan's
   * container.
   */
  private int selectedType;

  private Button buyButton;

  private RelativeLayout participatedLayout;

  private LinearLayout plan1Container;
  private LinearLayout plan2Container;
  private LinearLayout plan3Container;

  private TextView plan1Name;
  private TextView plan2Name;
  private TextView plan3Name;

  private TextView plan1Price;
  private TextView plan2Price;
  private TextView plan3Price;

  private TextView selectedPriceText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      View decorView = getWindow().getDecorView();
      int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      decorView.setSystemUiVisibility(option);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    getSupportActionBar().hide();

    // Views are bound before the request and the listeners, since the handler and the click
    // callbacks write to these fields.
    bindViews();
    loadActivities();
    bindListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  void bindViews() {
    this.backLayout = (RelativeLayout)findViewById(R.id.activity_event_back_layout);
    this.plan1CheckBox = (CheckBox)findViewById(R.id.activity_event_plan1_checkbox);
    this.plan2CheckBox = (CheckBox)findViewById(R.id.activity_event_plan2_checkbox);
    this.plan3CheckBox = (CheckBox)findViewById(R.id.activity_event_plan3_checkbox);
    this.plan1Card = (CardView)findViewById(R.id.activity_event_plan1_card);
    this.plan2Card = (CardView)findViewById(R.id.activity_event_plan2_card);
    this.plan3Card = (CardView)findViewById(R.id.activity_event_plan3_card);
    this.buyButton = (Button)findViewById(R.id.activity_event_buy_button);
    this.participatedLayout = (RelativeLayout)findViewById(R.id.activity_event_participated_events_layout);
    this.plan1Container = (LinearLayout)findViewById(R.id.activity_event_plan1_container);
    this.plan2Container = (LinearLayout)findViewById(R.id.activity_event_plan2_container);
    this.plan3Container = (LinearLayout)findViewById(R.id.activity_event_plan3_container);
    this.plan1Name = (TextView)findViewById(R.id.activity_event_plan1_name);
    this.plan2Name = (TextView)findViewById(R.id.activity_event_plan2_name);
    this.plan3Name = (TextView)findViewById(R.id.activity_event_plan3_name);
    this.plan1Price = (TextView)findViewById(R.id.activity_event_plan1_price);
    this.plan2Price = (TextView)findViewById(R.id.activity_event_plan2_price);
    this.plan3Price = (TextView)findViewById(R.id.activity_event_plan3_price);
    this.selectedPriceText = (TextView)findViewById(R.id.activity_event_selected_price_text);
  }

  void loadActivities() {
    // A zero delay only queues the runnable on the main looper; the HTTP call runs asynchronously
    // through enqueue.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();

        // The token falls back to an empty string when none is stored, such as after the handler
        // clears it.
        String token = SharedPreferencesUtils.getParam(EventActivity.this, "token", "").toString();
        FormBody requestBody = new FormBody.Builder()
                .add("action", "doGetCanJoinActivityInfo")
                .add("token", token)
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
            // Only 2xx responses with result "OK" or "NK" reach the handler; anything else leaves
            // the plans as the layout defines them.
            if (response.isSuccessful()) {
              try {
                JSONObject json = new JSONObject(response.body().string());
                System.out.println(json);
                if (json.getString("result").equals("OK")) {
                  Message msg = Message.obtain();
                  msg.what = 1;
                  // The whole JSONObject is sent; case 1 of the handler turns it back into text
                  // and parses it again to read "data".
                  msg.obj = json;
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

  void bindListeners() {
    backLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventActivity.this.finish();
      }
    });

    // A checkbox's own click would toggle it, but the listener forces it to checked and the others
    // to unchecked, so the three boxes behave like a radio group.
    plan1CheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedType = 1;
        plan1CheckBox.setChecked(true);
        plan2CheckBox.setChecked(false);
        plan3CheckBox.setChecked(false);

        // The price label has the form cost + "元/季度", and removing "/季度" leaves the bare amount;
        // for example, "99元/季度" becomes "99元".
        selectedPriceText.setText(plan1Price.getText().toString().replaceAll("/季度", ""));
      }
    });

    plan2CheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedType = 2;
        plan1CheckBox.setChecked(false);
        plan2CheckBox.setChecked(true);
        plan3CheckBox.setChecked(false);

        selectedPriceText.setText(plan2Price.getText().toString().replaceAll("/季度", ""));
      }
    });

    plan3CheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedType = 3;
        plan1CheckBox.setChecked(false);
        plan2CheckBox.setChecked(false);
        plan3CheckBox.setChecked(true);

        selectedPriceText.setText(plan3Price.getText().toString().replaceAll("/季度", ""));
      }
    });

    // Clicking a card does the same as clicking its checkbox, so either one selects the plan.
    plan1Card.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedType = 1;
        plan1CheckBox.setChecked(true);
        plan2CheckBox.setChecked(false);
        plan3CheckBox.setChecked(false);

        selectedPriceText.setText(plan1Price.getText().toString().replaceAll("/季度", ""));
      }
    });

    plan2Card.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedType = 2;
        plan1CheckBox.setChecked(false);
        plan2CheckBox.setChecked(true);
        plan3CheckBox.setChecked(false);

        selectedPriceText.setText(plan2Price.getText().toString().replaceAll("/季度", ""));
      }
    });

    plan3Card.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedType = 3;
        plan1CheckBox.setChecked(false);
        plan2CheckBox.setChecked(false);
        plan3CheckBox.setChecked(true);

        selectedPriceText.setText(plan3Price.getText().toString().replaceAll("/季度", ""));
      }
    });

    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The guard checks the checkboxes, not selectedType, so purchase is blocked until one plan
        // is checked.
        if (!plan1CheckBox.isChecked() && !plan2CheckBox.isChecked() && !plan3CheckBox.isChecked()) {
          Toast.makeText(EventActivity.this, "请先选择要购买的套餐", Toast.LENGTH_SHORT).show();
        } else {
          Intent intent = new Intent(EventActivity.this, EventOrderActivity.class);
          // The type is passed as a string extra ("1", "2" or "3").
          intent.putExtra("type", selectedType + "");
          EventActivity.this.startActivity(intent);
        }
      }
    });

    participatedLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(EventActivity.this, EventParticipatedActivity.class);
        EventActivity.this.startActivity(intent);
      }
    });
  }

  /**
   * Created on the main thread, so messages from the network callbacks are handled on the UI
   * thread. Code 0 shows an error, and code 1 carries the plan data.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          Toast.makeText(EventActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
          // If the error is the server's invalid-or-expired-token text, the saved token is wiped.
          if (msg.obj.equals("token信息不合法或者超时，请重新登录")) {
            SharedPreferencesUtils.setParam(EventActivity.this, "token", "");
          }
          break;
        case 1:
          try {
            JSONObject json = new JSONObject(msg.obj.toString());
            // "data" is read as an array of activity items, each with activityId, activityName and
            // cost.
            JSONArray activities = new JSONArray(json.get("data").toString());
            for (int i = 0; i < activities.length(); i++) {
              JSONObject item = new JSONObject(activities.get(i).toString());
              String activityId = item.get("activityId").toString();
              // Only ids "1", "2" and "3" are shown, each in its fixed container, which this
              // method only ever makes visible. Other ids are ignored, and a repeated id
              // overwrites the earlier text.
              if (activityId.equals("1")) {
                plan1Container.setVisibility(View.VISIBLE);
                plan1Name.setText(item.get("activityName").toString());
                // The price is stored with the per-quarter suffix, which the selection listeners
                // strip again when copying it into selectedPriceText.
                plan1Price.setText(item.get("cost").toString() + "元/季度");
              } else if (activityId.equals("2")) {
                plan2Container.setVisibility(View.VISIBLE);
                plan2Name.setText(item.get("activityName").toString());
                plan2Price.setText(item.get("cost").toString() + "元/季度");
              } else if (activityId.equals("3")) {
                plan3Container.setVisibility(View.VISIBLE);
                plan3Name.setText(item.get("activityName").toString());
                plan3Price.setText(item.get("cost").toString() + "元/季度");
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
      }
    }
  };
}
