/*
 * Binds each JSON string in the list to a row showing a house title with its buyer and seller, and
 * keeps the house, buyer and seller ids in the row's ViewHolder. Tapping the row's status button
 * posts a form request to ConstUtils.apiUrl through OkHttp, carrying the stored token and the
 * holder's ids. The network callbacks run off the main thread, so they pass results to a Handler
 * created on the main thread. That Handler either shows a Toast or opens the returned URL with an
 * ACTION_VIEW intent.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinChainAdapter extends BaseAdapter {
    Context context;
    private List<String> list;
    /**
     * Session token given by the caller; it is added unchanged to every request the status button
     * sends.
     */
    String token;

    public JoinChainAdapter(Context context, List<String> list,String token) {
        this.context = context;
        this.list = list;
        this.token=token;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.join_chain_item, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        JSONObject obj = null;
        try {

            // Each entry must be a JSON object string holding houseTitle, buyerName, sellerName,
            // houseId, buyerId and sellerId; a missing key or bad text throws JSONException and
            // goes to the catch at the end.
            obj = new JSONObject(list.get(i));
            viewHolder.houseTitle.setText(obj.get("houseTitle").toString());
            viewHolder.buyerName.setText("买家：" + obj.get("buyerName").toString());
            viewHolder.sellerName.setText("卖家：" + obj.get("sellerName").toString());
            // The ids stay on the holder because the click listener reads them later; since rows
            // are reused, a click sends whatever ids the row was last bound to.
            viewHolder.houseId = obj.get("houseId").toString();
            viewHolder.buyerId = obj.get("buyerId").toString();
            viewHolder.sellerId = obj.get("sellerId").toString();

            viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posting with delay 0 on a Handler made in the click callback runs the
                    // request code on the main thread after the click has been dispatched.
                    new Handler().postDelayed(new Runnable() {
                        @SuppressLint("HandlerLeak")
                        private final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // what 0 carries a text to show; what 1 carries the whole response
                                // body, whose data field is the URL to open.
                                switch (msg.what) {
                                    case 0:
                                        Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1:
                                        JSONObject objB;
                                        try {
                                            objB = new JSONObject(msg.obj.toString());
                                            String url = objB.get("data").toString();
                                            try {
                                                Uri uri = Uri.parse(url);
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(it);
                                            }catch (Exception e){
                                                Toast.makeText(context,"没有安装应用，跳转失败->前往下载流程",Toast.LENGTH_LONG).show();

                                            }
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        };

                        @Override
                        public void run() {
                            // A new client is made per click with a 3 second connect timeout, so a
                            // slow connection reaches onFailure quickly.
                            OkHttpClient client = new OkHttpClient.Builder()
                                    .connectTimeout(3, TimeUnit.SECONDS)
                                    .build();
                            //创建FormBody.Builder
                            FormBody.Builder builder = new FormBody.Builder();
                            //添加参数
                            builder.add("action","doGetSchemeForContractMlsbcHouseInfoOwnerChange")
                                    .add("token",token)
                                    .add("houseId",viewHolder.houseId)
                                    .add("fromUserId",viewHolder.sellerId)
                                    .add("toUserId",viewHolder.buyerId);

                            Request request = new Request.Builder().post(builder.build())
                                    .url(ConstUtils.apiUrl)
                                    .build();
                            // enqueue returns at once, and its results reach the screen only
                            // through messages to the handler above.
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    //回调的方法执行在子线程。
                                    Message msg = Message.obtain();
                                    // Connection failures and timeouts become a what 0 message, so
                                    // the user sees the fixed network text as a Toast.
                                    msg.what = 0;
                                    msg.obj = "网络不给力，请刷新";
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    JSONObject obj;
                                    // Only successful HTTP responses are read; other status codes
                                    // send no message, so the button gives no feedback.
                                    if (response.isSuccessful()) {
                                        String jsonData = null;
                                        try {
                                            jsonData = response.body().string();
                                            obj = new JSONObject(jsonData);
                                            // The result field decides the branch: OK forwards the
                                            // body for opening, NK forwards errorMsg as a Toast,
                                            // and any other value sends nothing.
                                            if (obj.getString("result").equals("OK")) {
                                                // This get throws JSONException when data is
                                                // missing, which skips the message, so only bodies
                                                // that carry data reach the handler.
                                                obj.get("data").toString();
                                                Message msg = Message.obtain();
                                                msg.what = 1;
                                                msg.obj = jsonData;
                                                handler.sendMessage(msg);

                                            } else if (obj.getString("result").equals("NK")) {
                                                Message msg = Message.obtain();
                                                msg.what = 0;
                                                msg.obj = obj.getString("errorMsg");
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
            });
        } catch (JSONException e) {
            // On bad JSON the reused row is blanked, its ids are set to null and its click
            // listener is removed, so it cannot show or send a previous row's data.
            viewHolder.houseTitle.setText("");
            viewHolder.buyerName.setText("");
            viewHolder.sellerName.setText("");
            viewHolder.houseId = viewHolder.buyerId = viewHolder.sellerId = null;
            viewHolder.statusButton.setOnClickListener(null);
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Holds the row's views plus the ids of the bound entry; getView fills the ids and the click
     * request reads them.
     */
    final class ViewHolder {
        TextView houseTitle, buyerName, sellerName;
        Button statusButton;
        String houseId,buyerId,sellerId;

        ViewHolder(View convertView) {
            houseTitle = (TextView) convertView.findViewById(R.id.house_name);
            buyerName = (TextView) convertView.findViewById(R.id.chain_buyer_name);
            sellerName = (TextView) convertView.findViewById(R.id.chain_seller_name);
            statusButton = (Button) convertView.findViewById(R.id.chain_status);
        }
    }
}
