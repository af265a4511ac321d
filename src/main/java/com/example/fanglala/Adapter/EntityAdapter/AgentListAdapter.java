/*
 * Binds AgentListEntity rows and wires three buttons per row: a paid phone call, a follow toggle
 * and a link to the agent's publish detail. getView fills texts, icons and a Glide avatar from the
 * entity, copies the follow state and house id into the row's holder, and sets fresh listeners
 * that capture the row position. The call and follow buttons need a saved login token and post
 * form requests to ConstUtils.apiUrl through OkHttp. Replies arrive on a worker thread, so results
 * travel as what-0 messages to messageHandler, which toasts the text and calls
 * notifyDataSetChanged so rows rebind from the updated entities.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Activity.LoginActivity;
import com.example.fanglala.Activity.PublishDetailActivity;
import com.example.fanglala.Entity.AgentListEntity;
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

public class AgentListAdapter extends BaseAdapter {
    private Context context;
    private List<AgentListEntity> agents;
    /**
     * Shared by every getView call and overwritten on each bind; it holds whichever row was bound
     * last.
     */
    private AgentListAdapter.ViewHolder holder = null;
    public AgentListAdapter(Context context, List<AgentListEntity> agents){
        this.context = context;
        this.agents = agents;
    }
    @Override
    public int getCount() {
        // A null list is reported as zero rows, so getItem and getView are not asked for any
        // position.
        return agents==null?0:agents.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entity itself, the same object that getView reads and the follow callbacks
        // update.
        return agents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only for a new row; a recycled row's holder comes from
        // its tag.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.agent_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // All four texts are rewritten on every bind so a recycled row shows none of the previous
        // agent's values.
        holder.certTypeView.setText(agents.get(position).getAgentCertType());
        holder.workingTimeView.setText(agents.get(position).getAgentWorkingTime());
        holder.creditView.setText(agents.get(position).getAgentCredit());
        holder.activeView.setText(agents.get(position).getAgentActive());
        // The icon follows the text just set: exactly "无" picks the no-certificate icon, and any
        // other value picks the certified one.
        if(holder.certTypeView.getText().toString().equals("无")){
            holder.certIcon.setBackgroundResource(R.mipmap.nocerticon);
        }else{
            holder.certIcon.setBackgroundResource(R.mipmap.certificationicon);
        }
        holder.nameView.setText(agents.get(position).getUserName());
        // An empty publishId hides the publish button and any other value shows it, so a recycled
        // row never keeps the previous visibility.
        if(agents.get(position).getPublishId().equals("")){
            holder.publishButton.setVisibility(View.GONE);
        }else{
            holder.publishButton.setVisibility(View.VISIBLE);
        }
        // Final so the call listener can read it; "0" and "1" set the icon here, and any other
        // value leaves the icon from the row's previous bind.
        final String canPhoneStatus = agents.get(position).getCanPhoneStatus();
        if(canPhoneStatus.equals("0")) {
            holder.callButton.setBackgroundResource(R.mipmap.nocallicon);
        }else if(canPhoneStatus.equals("1")) {
            holder.callButton.setBackgroundResource(R.mipmap.callicon);
        }
        // Placeholder while loading, error image on failure, and no disk cache, so the avatar is
        // fetched again instead of read from disk.
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.img_loading)
                .error(R.mipmap.img_load_error)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        // Loads the entity's image URL into the round avatar view with the options above.
        Glide.with(context).load(agents.get(position).getImgUrl()).apply(options).into(holder.avatarView);

        // Tag "0" means not followed and the button offers "+关注"; any other tag shows "取消关注" and
        // marks the holder as followed, which decides the action on the next click.
        if(agents.get(position).getConcernTag().equals("0")) {
            holder.focusText.setText("+关注");
            holder.concerned=false;
        }else{
            holder.focusText.setText("取消关注");
            holder.concerned=true;
        }
        // Applies the same mapping from the tag again; the text and followed flag end up as set
        // just above.
        if(agents.get(position).getConcernTag().equals("0")) {
            holder.focusText.setText("+关注");
        }else{
            holder.focusText.setText("取消关注");
            holder.concerned=true;
        }
        // Stored on the holder for the houseId field of the call request.
        holder.houseId = agents.get(position).getHouseId();
        // the listeners below must use this row's holder, not the last bound one
        final ViewHolder rowHolder = holder;
        // A new listener is set on every bind, replacing the one a recycled row had, so each click
        // acts on the agent shown now.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only status "1" acts; a click on any other status does nothing.
                if(canPhoneStatus.equals("1")) {
                    // An empty saved token means no login, handled in the else branch with a toast
                    // and LoginActivity.
                    final String token=SharedPreferencesUtils.getParam(context,"token","").toString();
                    if(null!=token&& !token.equals("")) {
                        // Zero-delay post to the current thread's Handler; the network work itself
                        // is asynchronous through enqueue.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                // A new client per click, with a three-second connect timeout.
                                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                // agentId comes from the entity at the captured position, while
                                // houseId comes from this row's holder as set during this bind.
                                FormBody formBody = new FormBody.Builder().add("action", "doCallPhoneMoney").add("agentId", agents.get(position).getUserId()).add("token", token).add("houseId",rowHolder.houseId).build();
                                Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                                okHttpClient.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // onFailure runs on an OkHttp worker thread, so the toast
                                        // text goes through messageHandler.
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";

                                        messageHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only a successful HTTP status is read; result OK opens
                                        // the dialer, NK toasts the server's errorMsg, and other
                                        // results are dropped.
                                        if (response.isSuccessful()) {
                                            String data = "";
                                            try {
                                                // The body is read once as a string and parsed as a
                                                // JSON object; a parse error is only printed.
                                                data = response.body().string();
                                                JSONObject jsonObject = new JSONObject(data);
                                                System.out.println(jsonObject);
                                                if (jsonObject.getString("result").equals("OK")) {
                                                    // Uses the phone number of the entity at the
                                                    // captured position at the time the reply arrives.
                                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agents.get(position).getPhoneNumber()));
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
            }
        });
        // Replaced on every bind like the call listener, so a reused row toggles the agent it now
        // shows.
        holder.focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same login check as the call button guards both follow actions.
                final String token=SharedPreferencesUtils.getParam(context,"token","").toString();
                if(null!=token&& !token.equals("")) {
                    // The holder's flag picks the action: false sends doAddFocus and true sends
                    // doRemoveFocus; appId is the saved deviceId preference.
                    if(rowHolder.concerned==false) {
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                FormBody formBody = new FormBody.Builder().add("action", "doAddFocus").add("token", token).add("appId", SharedPreferencesUtils.getParam(context, "deviceId", "").toString()).add("agentId", agents.get(position).getUserId()).build();
                                Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                                okHttpClient.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";

                                        messageHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only a reply with a successful HTTP status is parsed.
                                        if (response.isSuccessful()) {
                                            String data = "";
                                            try {
                                                data = response.body().string();
                                                JSONObject jsonObject = new JSONObject(data);
                                                if (jsonObject.getString("result").equals("OK")) {
                                                    // On OK both the holder flag and the entity tag flip
                                                    // to followed; later binds read the entity, so the
                                                    // button text changes after the handler's
                                                    // notifyDataSetChanged.
                                                    rowHolder.concerned=true;
                                                    agents.get(position).setConcernTag("1");
                                                    // The reply's data field is the text toasted to the
                                                    // user.
                                                    data = jsonObject.get("data").toString();
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = data;

                                                    messageHandler.sendMessage(msg);
                                                } else {
                                                    // NK toasts the server's errorMsg; other results
                                                    // leave the follow state unchanged.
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
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                // The token is read again here, inside the runnable, rather than
                                // taken from the click handler.
                                final String token=SharedPreferencesUtils.getParam(context,"token","").toString();
                                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build();
                                // Same form as the add request except for the action name.
                                FormBody formBody = new FormBody.Builder().add("action", "doRemoveFocus").add("token", token).add("appId", SharedPreferencesUtils.getParam(context, "deviceId", "").toString()).add("agentId", agents.get(position).getUserId()).build();
                                Request request = new Request.Builder().post(formBody).url(ConstUtils.apiUrl).build();
                                okHttpClient.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";

                                        messageHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            String data = "";
                                            try {
                                                data = response.body().string();
                                                JSONObject jsonObject = new JSONObject(data);
                                                if (jsonObject.getString("result").equals("OK")) {
                                                    // On OK the flag and entity tag go back to not
                                                    // followed, e.g. tag "1" becomes "0" and the next
                                                    // bind shows "+关注".
                                                    rowHolder.concerned=false;
                                                    agents.get(position).setConcernTag("0");
                                                    data = jsonObject.get("data").toString();
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = data;

                                                    messageHandler.sendMessage(msg);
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
                    }
                }else{
                    // Without a token the user is told to log in and LoginActivity is started.
                    Toast.makeText(context,"该功能需要登录后才能使用，请先登录",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        // The button is shown only when publishId is non-empty; it opens PublishDetailActivity
        // with that id as the publishId extra.
        holder.publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PublishDetailActivity.class);
                intent.putExtra("publishId",agents.get(position).getPublishId());
                context.startActivity(intent);
            }
        });
        return convertView;
    }
    /**
     * Built with the adapter, so it runs on the Looper of the constructing thread; every what-0
     * message both shows its text and refreshes the list, error messages included.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what==0) {
                Toast.makeText(context,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                // Rebinding every row makes the follow button text match the entity tags changed
                // by the callbacks.
                notifyDataSetChanged();
            }

        }
    };
    /**
     * Caches the row's views and carries per-row state: the house id for the call request and the
     * followed flag that chooses the follow action.
     */
    private final class ViewHolder{
        TextView nameView;
        RelativeLayout callButton;
        RelativeLayout focusButton;
        RelativeLayout publishButton;
        CircleImageView avatarView;
        TextView certTypeView;
        TextView workingTimeView;
        TextView focusText;
        TextView creditView;
        TextView activeView;
        ImageView certIcon;
        String houseId;
        /**
         * Starts false; getView sets it from the entity's tag on every bind.
         */
        boolean concerned = false;
        ViewHolder(View view){
            nameView = (TextView)view.findViewById(R.id.tv_agent_name);
            callButton = (RelativeLayout)view.findViewById(R.id.rl_agent_call);
            focusButton = (RelativeLayout)view.findViewById(R.id.rl_agent_focus);
            publishButton = (RelativeLayout)view.findViewById(R.id.rl_agent_publish);
            avatarView = (CircleImageView)view.findViewById(R.id.cv_agent_avatar);
            focusText = (TextView)view.findViewById(R.id.tv_agent_focus);
            certTypeView = (TextView)view.findViewById(R.id.tv_agent_cert_type);
            certIcon = (ImageView)view.findViewById(R.id.iv_agent_cert_icon);
            workingTimeView = (TextView)view.findViewById(R.id.tv_agent_working_time);
            creditView = (TextView)view.findViewById(R.id.tv_agent_credit);
            activeView = (TextView)view.findViewById(R.id.tv_agent_active);
        }
    }
}
