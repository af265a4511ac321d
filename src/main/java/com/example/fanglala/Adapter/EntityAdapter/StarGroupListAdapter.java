/*
 * Binds a RecyclerView of agents in a star group, each row a JSON string giving avatar, name, area
 * and whether chat is allowed. Tapping an enabled chat button posts "doStartChat" with the agent
 * id, an empty houseId and the saved token to the API through OkHttp. The response arrives off the
 * main thread and is forwarded to the handler field as message 0 with error text or message 1 on
 * success. Message 0 shows a toast and clears the saved token on one specific expiry text. Message
 * 1 opens ChatActivity for the row in clickedPosition; if JMessage has no single conversation with
 * that target yet, it creates one and posts a createConversation event on EventBus.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.eventbus.EventBus;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.R;
import com.example.fanglala.Utils.SharedPreferencesUtils;
import com.example.fanglala.chat.activity.ChatActivity;
import com.example.fanglala.chat.entity.Event;
import com.example.fanglala.chat.entity.EventType;
import com.example.fanglala.Utils.ConstUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StarGroupListAdapter extends RecyclerView.Adapter{
    /**
     * Each entry is a JSON string; binding reads avatarUrl, agentName, area, agentId and
     * canChatStatus, and the chat success path also reads IMId.
     */
    private List<String> items; //数据源
    private Context context;
    /**
     * Written by the click listener and read by the handler when a success message arrives, so it
     * names whichever row was tapped most recently at that moment.
     */
    private int clickedPosition;

    public StarGroupListAdapter(List<String> items, Context context){
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // viewType is ignored because every row uses the same layout.
        return newViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever returns this class's ViewHolder.
        bindItem((com.example.fanglala.Adapter.EntityAdapter.StarGroupListAdapter.ViewHolder)viewHolder, i);
    }

    //创建新View，被LayoutManager所调用
    public ViewHolder newViewHolder(ViewGroup viewGroup, int viewType){
        // Inflates against the parent so layout params apply, but with attachToRoot false, since
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.star_group_list_item_agent, viewGroup,false);
        return new ViewHolder(view);
    }

    //将数据绑定到指定的View，被LayoutManager所调用
    public void bindItem(ViewHolder viewHolder, int i){
        try{
            // If the string is not valid JSON or a key is missing, the remaining steps are skipped
            // and the holder keeps its earlier binding, including listener, agentId and canChat.
            final JSONObject obj = new JSONObject(items.get(i));
            // Turns off Glide's disk cache for the avatar, shows a loading image meanwhile and an
            // error image if the load fails.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.mipmap.img_loading)
                    .error(R.mipmap.img_qr_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(context).load(obj.get("avatarUrl").toString()).apply(options).into(viewHolder.avatar);
            viewHolder.nameText.setText(obj.get("agentName").toString());
            viewHolder.areaText.setText(obj.get("area").toString());
            viewHolder.consultText.setText("向他咨询");
            viewHolder.consultText.setTextColor(Color.parseColor("#ffffff"));
            // Stored on the holder so the click handler sends the id of the row currently bound to
            // it.
            viewHolder.agentId = obj.get("agentId").toString();
            System.out.println(obj.get("canChatStatus").toString());
            // Only the exact string "0" disables chat; any other value enables it. A missing key
            // throws before this point.
            if("0".equals(obj.get("canChatStatus").toString())){//不可咨询
                viewHolder.chatButton.setBackgroundResource(R.drawable.bg_chat_disabled);
                viewHolder.canChat = false;
            }else{
                viewHolder.chatButton.setBackgroundResource(R.drawable.bg_chat_enabled);
                viewHolder.canChat = true;
            }
            // Re-set on every bind so the listener captures the current position and holder,
            // replacing the one from the view's previous row.
            viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recorded before the canChat check, so a tap on a disabled button still
                    // changes which row a pending success will open.
                    clickedPosition = i;
                    if(viewHolder.canChat){//可咨询时才发起会话
                        // A Handler created on the click thread with a zero delay queues the work
                        // to run after the current click handling; the network call itself is
                        // asynchronous through enqueue.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A new client per tap, with a 3-second connect timeout and OkHttp
                                // defaults for everything else.
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3L, TimeUnit.SECONDS)
                                        .build();
                                SharedPreferencesUtils.getParam(context, "token", "").toString();
                                // houseId is sent empty, and the token falls back to an empty
                                // string when none is saved.
                                FormBody request = new FormBody.Builder()
                                        .add("action", "doStartChat")
                                        .add("agentId",viewHolder.agentId)
                                        .add("houseId","")
                                        .add("token", SharedPreferencesUtils.getParam(context, "token", "").toString())
                                        .build();
                                Request build = new Request.Builder()
                                        .post(request)
                                        .url(ConstUtils.apiUrl)
                                        .build();
                                // OkHttp runs these callbacks on a background thread, so results
                                // go through the handler instead of touching views here.
                                client.newCall(build).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // A network failure becomes message 0 with a fixed retry
                                        // text, which the handler shows as a toast.
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = "网络不给力，请刷新";
                                        handler.sendMessage(msg);
                                    }
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Non-2xx responses, results other than "OK" or "NK", and
                                        // unparsable bodies send no message, so the user sees
                                        // nothing in those cases.
                                        if (response.isSuccessful()){
                                            try {//根据结果通知主线程
                                                String result=response.body().string();
                                                JSONObject jsonObject = new JSONObject(result);
                                                System.out.println(jsonObject);
                                                if(jsonObject.getString("result").equals("OK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 1;
                                                    // The "data" text rides along in msg.obj, but case 1
                                                    // ignores it and rereads the row from items instead.
                                                    msg.obj = jsonObject.get("data").toString();
                                                    handler.sendMessage(msg);
                                                }else if (jsonObject.getString("result").equals("NK")){
                                                    Message msg = Message.obtain();
                                                    msg.what = 0;
                                                    msg.obj = jsonObject.getString("errorMsg");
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
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter; that
     * must be the main thread, because the cases show toasts and start activities.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0://聊天不成功
                    Toast.makeText(context,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Compared with equals against this exact server text; only that message
                    // clears the saved token, and other errors just show the toast.
                    if(msg.obj.equals("token信息不合法或者超时，请重新登录")){
                        SharedPreferencesUtils.setParam(context, "token", "");
                    }
                    break;
                case 1://聊天成功
                    try {
                        // Parses the row at clickedPosition again to get the title and the IMId
                        // chat target.
                        JSONObject consultObj = new JSONObject(items.get(clickedPosition));
                        System.out.println(consultObj);
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("conv_title", consultObj.get("agentName").toString());
                        intent.putExtra("targetId", consultObj.get("IMId").toString());
                        intent.putExtra("targetAppKey", "");
                        context.startActivity(intent);
                        // The activity is started first; if JMessage has no single conversation
                        // with this target, one is created and announced to subscribers of the
                        // default EventBus.
                        if(JMessageClient.getSingleConversation(consultObj.get("IMId").toString(), "") == null) {
                            Conversation conv = Conversation.createSingleConversation(consultObj.get("IMId").toString(), "");
                            EventBus.getDefault().post(new Event.Builder()
                                    .setType(EventType.createConversation)//会话类型
                                    .setConversation(conv)//当前会话
                                    .build());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public int getItemCount() {
        // Unlike the list adapters, this does not guard against a null list, so items must be
        // non-null.
        return items.size();
    }

    //重新定义一个内部类 ViewHolder继承系统的RecyclerView.ViewHolder
    static class ViewHolder extends RecyclerView.ViewHolder{

        CircleImageView avatar;
        TextView nameText;
        TextView areaText;
        TextView consultText;
        RelativeLayout chatButton;
        /**
         * Set during binding and read by the chat click listener; they are not filled by the
         * constructor.
         */
        String agentId;
        boolean canChat;

        public ViewHolder(View view){
            super(view);
            avatar = view.findViewById(R.id.avatar);
            nameText = view.findViewById(R.id.name_text);
            areaText = view.findViewById(R.id.star_group_agent_area_text);
            consultText = view.findViewById(R.id.consult_text);
            chatButton = view.findViewById(R.id.chat_button);
        }
    }
}
