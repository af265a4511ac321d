/*
 * Binds agent rows from JSON strings, one object per item, and lets the user phone an agent after
 * the server approves the call. getView parses each string again on every bind, fills the texts
 * and two Glide images, and stores the agent's id and phone in the row's holder, where the call
 * button's listener reads them at click time. A click needs a saved login token; it posts a form
 * request through OkHttp, and on an OK result opens the dialer. Error texts are sent as messages
 * to messageHandler so the toast is shown on the thread that owns that handler.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.Utils.ConstUtils;

import de.hdodenhof.circleimageview.CircleImageView;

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

public class AgentHallAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each entry is JSON object text; every key read in getView must be present, because a missing
     * key throws and the bind falls into the catch.
     */
    private List<String> agents;
    public AgentHallAdapter(Context context, List<String> agents){
        this.context = context;
        this.agents = agents;
    }
    @Override
    public int getCount() {
        return agents==null?0:agents.size();
    }

    @Override
    public Object getItem(int position) {
        return agents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A holder is created only with a new row; recycled rows reuse the one stored in their
        // tag.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.agent_hall_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        try {
            final JSONObject jsonObject = new JSONObject(agents.get(position).toString());
            holder.userNameView.setText(jsonObject.get("userName").toString());
            // Company and store are joined with a hyphen, e.g. company "A" and store "B" show as
            // "A-B".
            holder.companyStoreView.setText(jsonObject.get("agentCompany").toString()+"-"+jsonObject.get("agentStore").toString());
            holder.villagesView.setText("主营："+jsonObject.get("agentVillages").toString());
            // Kept on the holder so the click listener bound to this view uses the values of the
            // agent currently shown.
            holder.userId = jsonObject.get("userId").toString();
            holder.agentPhone = jsonObject.get("agentPhone").toString();
            Glide.with(context).load(jsonObject.get("avatar").toString()).into(holder.avatarView);
            Glide.with(context).load(jsonObject.get("userAvatarLevelUrl").toString()).into(holder.levelIcon);
            // Status "0" swaps the icon and drops any listener a recycled row kept from an earlier
            // bind, so the button does not respond.
            if(jsonObject.get("canPhoneStatus").toString().equals("0")) {
                holder.callButton.setBackgroundResource(R.mipmap.nocallicon);
                holder.callButton.setOnClickListener(null);
            }else{
                holder.callButton.setBackgroundResource(R.mipmap.callicon);
                // Final copy of the holder so the anonymous listener and the network callback can
                // reach it.
                final ViewHolder agentHolder = holder;
                holder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty saved token means no login; that case shows a toast and opens
                        // LoginActivity instead of calling the server.
                        final String token=SharedPreferencesUtils.getParam(context,"token","").toString();
                        if(null!=token&& !token.equals("")) {
                        // Zero-delay post onto the Handler of the clicking thread; the request
                        // itself runs asynchronously through enqueue.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                // A new client per click, with a three-second connect timeout; the
                                // form carries the action name, the agent's id and the token.
                                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                FormBody formBody = new FormBody.Builder().add("action", "doCallPhoneOfAgentHall").add("agentId", agentHolder.userId).add("token", token).build();
                                Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                                okHttpClient.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // onFailure runs on an OkHttp worker thread, so the text
                                        // is passed to messageHandler to show the toast.
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";

                                        messageHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only a reply with a successful HTTP status is parsed;
                                        // other statuses end here without a message.
                                        if (response.isSuccessful()) {
                                            String data = "";
                                            try {
                                                data = response.body().string();
                                                JSONObject jsonObject = new JSONObject(data);
                                                System.out.println(jsonObject);
                                                // OK from the server opens the dialer with the
                                                // agent's number, NK toasts the server's errorMsg,
                                                // and any other result does nothing.
                                                if (jsonObject.getString("result").equals("OK")) {
                                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agentHolder.agentPhone));
                                                    // NEW_TASK lets startActivity run from a context
                                                    // that is not an Activity.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                } else {
                                                    if (jsonObject.getString("result").equals("NK")) {
                                                        Message msg = Message.obtain();
                                                        msg.what = 0;
                                                        msg.obj = jsonObject.getString("errorMsg");
                                                        messageHandler.sendMessage(msg);
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                System.out.println("json exception");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        },0);
                    }else{
                        Toast.makeText(context,"该功能需要登录后才能使用，请先登录",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
            }
            } catch (JSONException e) {
            // A failed parse clears the holder's agent data and the call listener, so a reused row
            // cannot dial the agent it showed before.
            e.printStackTrace();
            holder.userId = null;
            holder.agentPhone = null;
            holder.callButton.setOnClickListener(null);
        }
        return convertView;
    }
    /**
     * Created with the adapter, so it is bound to the Looper of the thread that constructs the
     * adapter; network callbacks reach the UI only through it.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            // Code 0 is the only one sent; its obj is the text to toast.
            if(msg.what==0) {
                Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * Caches the row's views once per inflated row and carries the bound agent's id and phone for
     * the call listener.
     */
    private final class ViewHolder{
        TextView userNameView;
        TextView villagesView;
        TextView companyStoreView;
        CircleImageView avatarView;
        ImageView levelIcon;
        ImageView callButton;
        String userId;
        String agentPhone;
        ViewHolder(View view){
            avatarView = (CircleImageView)view.findViewById(R.id.agent_hall_avatar);
            userNameView = (TextView)view.findViewById(R.id.agent_hall_name);
            companyStoreView = (TextView)view.findViewById(R.id.tv_agent_company);
            villagesView = (TextView)view.findViewById(R.id.tv_agent_villages);
            callButton = (ImageView) view.findViewById(R.id.iv_agent_wx_phone);
            levelIcon = (ImageView)view.findViewById(R.id.iv_agent_level_icon);
        }
    }
}
