/*
 * Collects house tags from two sources, text typed into tagInput and taps on a grid that the
 * server fills, and mirrors each accepted tag as a new TextView in lineBreakLayout. onCreate finds
 * the views, starts the tag request and then attaches the button handlers. selectedTags, tagCount
 * and the children of lineBreakLayout move together: each add appends one child, one name and one
 * count, and removal takes the last of each. The server reply comes back on an OkHttp thread and
 * reaches the grid through a Handler made on the thread that runs onCreate.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Listener.MyListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Bottom-anchored dialog for picking up to three house tags, typed in or chosen from a grid loaded
 * from the server; the chosen tags are kept as one comma-joined string and handed over through
 * ConstUtils.houseLabel on confirm.
 */
public class HouseTagPickerView extends Dialog {
    private Button addTagButton;
    private GridView tagGridView;
    private Button confirmButton;
    private EditText tagInput;
    private LineBreakLayout lineBreakLayout;
    /**
     * Tag names joined by commas, "" when nothing is chosen; their order matches the order of the
     * children in lineBreakLayout.
     */
    private String selectedTags = "";
    private SimpleAdapter tagAdapter;
    private Button removeLastButton;
    private Context context;
    /**
     * Number of chosen tags; both add paths refuse once it is above 2, so it stops at 3.
     */
    private int tagCount = 0;
    /**
     * Names from the server reply; a grid position indexes straight into this list.
     */
    private List<String> tagNames = new ArrayList<>();
    /**
     * Called after dismiss when the user confirms.
     */
    private MyListener listener;

    public HouseTagPickerView(Context context, MyListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_houselabel_picker);
        setCanceledOnTouchOutside(false);
        // initView runs first because initData and setView both use the fields it assigns.
        initView();
        initData();
        setView();

    }

    /**
     * Attaches the handlers for add, confirm and remove-last; all of them share selectedTags and
     * tagCount with the grid handler in initData.
     */
    private void setView() {
        final LayoutInflater inflater = getLayoutInflater();
        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order and only the first failing one shows a toast. Both
                // strings are wrapped in commas so only whole tags match: with selectedTags
                // "湖景,学区", typing "景" tests whether ",湖景,学区," contains ",景,", finds no match, and
                // is accepted.
                if(tagInput.getText().toString().equals("")){
                    Toast.makeText(context,"请输入要添加的标签",Toast.LENGTH_SHORT).show();
                }
                else if(tagCount>2){
                    Toast.makeText(context,"最多输入三个标签",Toast.LENGTH_SHORT).show();
                }
                else if(tagInput.getText().toString().length()>5){
                    Toast.makeText(context,"标签最多5个字符",Toast.LENGTH_SHORT).show();
                }
                else if((","+selectedTags+",").contains(","+tagInput.getText().toString()+","))
                {
                    Toast.makeText(context,"您已经添加过了这个标签，请勿重复选择！",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The new view is appended at the end of the layout, which keeps child index i
                    // paired with the i-th name in selectedTags.
                    TextView tv = (TextView) inflater.inflate(R.layout.grid_item_house_label, null);
                    tv.setText(tagInput.getText().toString());
                    lineBreakLayout.addView(tv);
                    // The first tag gets no leading comma: "" becomes "a", then "a,b".
                    if(selectedTags.equals(""))
                        selectedTags += tagInput.getText().toString();
                    else{
                        selectedTags += ",";
                        selectedTags += tagInput.getText().toString();
                    }
                    tagCount++;
                }

            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tags are stored before dismiss so listener.onConfirm can read
                // ConstUtils.houseLabel.
                ConstUtils.houseLabel = selectedTags;
                dismiss();
                listener.onConfirm();
            }
        });
        removeLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "a,b,c" splits into three parts, child 2 is removed, and the loop
                // rebuilds "a,b". "".split(",") yields one empty element, so the length test alone
                // cannot detect the empty case.
                String[] lastTags = selectedTags.split(",");
                // 没有已选标签时不做处理
                if(lastTags.length!=0 && !selectedTags.equals("")){
                    selectedTags = "";
                    // Relies on the layout holding exactly the added tag views in the order they
                    // were added.
                    lineBreakLayout.removeViewAt(lastTags.length-1);
                    // Copies every part except the last, with commas only between parts; with a
                    // single tag "a" the loop runs zero times and selectedTags ends as "".
                    for(int i = 0;i < lastTags.length-1;i++){
                        selectedTags+=lastTags[i];
                        if(i!=lastTags.length-2)
                            selectedTags+=",";
                    }
                    tagCount--;
                }
            }
        });
    }

    /**
     * Builds the reply handler, then posts the request with a zero delay, so it starts from the
     * main looper after onCreate has returned.
     */
    private void initData() {
        // msg.what 0 carries text to show in a toast; 1 carries the parsed reply object.
        Handler handler1 = new Handler(){


            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                        // Opens LoginActivity only when the text exactly equals this server
                        // message.
                        if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                            Intent toLogInActivity = new Intent(context, LoginActivity.class);
                            context.startActivity(toLogInActivity);
                        }
                        break;
                    case 1:
                        try {
                            // msg.obj is a JSONObject; it is serialized and parsed again, and a
                            // "data" array of objects with a "name" field is expected.
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            JSONArray jsonArray = new JSONArray(jsonObject.get("data").toString());
                            for(int i = 0;i < jsonArray.length();i++){
                                JSONObject object = new JSONObject(jsonArray.get(i).toString());
                                tagNames.add(object.get("name").toString());
                            }
                            tagCount = 0;
                            List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
                            for(int i = 0;i < tagNames.size();i++){
                                Map<String,Object> map = new HashMap<>();
                                map.put("tag",tagNames.get(i));
                                dataList.add(map);
                            }
                            // Each grid cell shows the map value under "tag" in
                            // R.id.house_label_text, so dataList and tagNames share the same
                            // positions.
                            tagAdapter = new SimpleAdapter(context,dataList,R.layout.grid_item_house_label,new String[]{"tag"},new int[]{R.id.house_label_text});
                            tagGridView.setAdapter(tagAdapter);
                            tagGridView.setVerticalSpacing(10);
                            tagGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    LayoutInflater inflater = getLayoutInflater();
                                    // Grid taps use the same whole-tag duplicate check and
                                    // three-tag limit as typed tags.
                                    if((","+selectedTags+",").contains(","+tagNames.get(position)+","))
                                    {
                                        Toast.makeText(context,"您已经添加过了这个标签，请勿重复选择！",Toast.LENGTH_SHORT).show();
                                    }
                                    else if(tagCount>2){
                                        Toast.makeText(context,"最多输入三个标签",Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // Same add steps as the typed path: a view is appended,
                                        // the name is comma-joined and the count goes up.
                                        TextView tv = (TextView) inflater.inflate(R.layout.grid_item_house_label, null);
                                        tv.setText(tagNames.get(position));
                                        lineBreakLayout.addView(tv);
                                        if(selectedTags.equals(""))
                                            selectedTags += tagNames.get(position);
                                        else{
                                            selectedTags += ",";
                                            selectedTags += tagNames.get(position);
                                        }
                                        tagCount++;
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // A parse error is only printed; if it happens before setAdapter, the
                            // grid stays empty.
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the connect timeout is set, to 3 seconds; OkHttp defaults apply to reading
                // and writing.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).build();
                // Form POST with action=doGetHouseLabel to ConstUtils.apiUrl.
                FormBody requestBody = new FormBody.Builder().add("action", "doGetHouseLabel").build();
                Request request = new Request.Builder().post(requestBody).url(ConstUtils.apiUrl).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // Any I/O failure becomes the fixed network message for the what-0 path.
                        Message message = Message.obtain();
                        message.what=0;
                        message.obj="网络不给力，请刷新";
                        handler1.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status, or a result that is neither "OK" nor "NK", sends no
                        // message, so the user sees neither a toast nor tags.
                        if(response.isSuccessful()) {
                            try {
                                // The body can be read only once, so it is kept in info.
                                String info = response.body().string();
                                JSONObject jsonObject = new JSONObject(info);
                                if(jsonObject.getString("result").equals("OK")){
                                    android.os.Message message = android.os.Message.obtain();
                                    message.what=1;
                                    message.obj=jsonObject;
                                    handler1.sendMessage(message);
                                }
                                else if(jsonObject.getString("result").equals("NK"))
                                {
                                    android.os.Message message = android.os.Message.obtain();
                                    message.what=0;
                                    message.obj=jsonObject.getString("errorMsg");
                                    handler1.sendMessage(message);
                                }

                            } catch (JSONException e) {
                                System.out.println("json exception");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, 0L);
    }

    private void initView() {
        lineBreakLayout = findViewById(R.id.house_label_line_view);
        tagGridView = findViewById(R.id.house_label_grid_view);
        addTagButton = findViewById(R.id.house_label_btn_add);
        tagInput = findViewById(R.id.house_label_input);
        confirmButton = findViewById(R.id.house_label_btn_confirm);
        // The context passed in must be an Activity, or the cast on the next lines throws.
        removeLastButton = findViewById(R.id.house_label_btn_remove);
        Window window = this.getWindow();
        WindowManager windowManager = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchors the dialog window to the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);

    }
}
