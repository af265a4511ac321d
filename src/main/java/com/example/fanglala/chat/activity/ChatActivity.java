/*
 * Shows one JMessage single conversation and lets the user send text into it. onCreate reuses the
 * local conversation for targetId and the app key, or creates it, and binds an ArrayAdapter to the
 * lines list. showMessages rebuilds that list from all the conversation's stored messages. A send
 * builds a message from the trimmed input and clears the box. When the send completes, with any
 * status, the list is rebuilt.
 */
package com.example.fanglala.chat.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fanglala.R;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

/**
 * The conversation with one user (extras conv_title, targetId, targetAppKey): its messages and a
 * box to send text.
 */
public class ChatActivity extends AppCompatActivity {
    private Conversation conversation;
    /**
     * The adapter's backing list; showMessages refills it in place, so the adapter keeps pointing
     * at the same object.
     */
    private final List<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        String targetId = getIntent().getStringExtra("targetId");
        String appKey = getIntent().getStringExtra("targetAppKey");
        ((TextView) findViewById(R.id.chat_title)).setText(getIntent().getStringExtra("conv_title"));
        // A missing app key is passed as "" both to the lookup and to the creation, so the two
        // calls use the same key.
        conversation = JMessageClient.getSingleConversation(targetId, appKey == null ? "" : appKey);
        if (conversation == null) {
            conversation = Conversation.createSingleConversation(targetId, appKey == null ? "" : appKey);
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        input = (EditText) findViewById(R.id.chat_input);
        ((Button) findViewById(R.id.chat_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Empty or whitespace-only input sends nothing.
                if (text.isEmpty()) {
                    return;
                }
                Message message = conversation.createSendMessage(new TextContent(text));
                // The callback is set before sendMessage so that it is in place when the result
                // arrives. The status is not checked, so a failed send also refreshes the list.
                message.setOnSendCompleteCallback(new BasicCallback() {
                    @Override
                    public void gotResult(int status, String desc) {
                        showMessages();
                    }
                });
                JMessageClient.sendMessage(message);
                // The box is cleared as soon as the message is handed over, without waiting for
                // the send result.
                input.setText("");
            }
        });
        showMessages();
    }

    private void showMessages() {
        lines.clear();
        for (Message m : conversation.getAllMessage()) {
            MessageContent content = m.getContent();
            // Non-text messages show as empty rows, which keeps one row per message in
            // conversation order.
            lines.add(content instanceof TextContent ? ((TextContent) content).getText() : "");
        }
        adapter.notifyDataSetChanged();
    }
}
