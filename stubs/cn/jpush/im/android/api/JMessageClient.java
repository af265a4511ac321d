/*
 * Stand-in for the JMessage IM SDK's client: not the SDK. It accepts a login with a non-empty id
 * and secret, keeps the current user, and calls back on the main thread. Single conversations and
 * their messages are kept in memory; a sent message is stored in its conversation and its
 * send-complete callback answered (0, success) on the main thread.
 */
package cn.jpush.im.android.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {
    private static final String APP_KEY = "fanglala";
    private static UserInfo myInfo;
    private static final Map<String, LocalConversation> conversations = new LinkedHashMap<>();

    public static void login(final String userName, final String password, final BasicCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
                    // Only empty or null strings are refused here, and no server is contacted; the
                    // real SDK signs the user in against the JMessage server.
                    callback.gotResult(871301, "user name or password is empty");
                } else {
                    myInfo = new UserInfo(userName, APP_KEY) { };
                    callback.gotResult(0, "Success");
                }
            }
        });
    }

    public static UserInfo getMyInfo() {
        return myInfo;
    }

    public static void logout() {
        myInfo = null;
    }

    public static synchronized Conversation getSingleConversation(String userName, String appKey) {
        return conversations.get(userName + "/" + appKey);
    }

    public static synchronized Conversation createSingleConversationInMemory(String userName, String appKey) {
        LocalConversation c = conversations.get(userName + "/" + appKey);
        if (c == null) {
            c = new LocalConversation(userName, appKey);
            conversations.put(userName + "/" + appKey, c);
        }
        return c;
    }

    /**
     * The message is only added to its conversation in memory and reported sent with code 0; the
     * real SDK sends it to the IM server and can report failures.
     */
    public static void sendMessage(final Message message) {
        final LocalMessage m = (LocalMessage) message;
        synchronized (JMessageClient.class) {
            m.conversation.messages.add(m);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m.callback != null) {
                    m.callback.gotResult(0, "Success");
                }
            }
        });
    }

    static class LocalConversation extends Conversation {
        private final String targetId;
        private final String appKey;
        private final List<Message> messages = new ArrayList<>();

        LocalConversation(String targetId, String appKey) {
            this.targetId = targetId;
            this.appKey = appKey;
        }

        @Override
        public String getTargetId() {
            return targetId;
        }

        @Override
        public String getTargetAppKey() {
            return appKey;
        }

        @Override
        public Message createSendMessage(MessageContent content) {
            return new LocalMessage(this, content);
        }

        @Override
        public List<Message> getAllMessage() {
            synchronized (JMessageClient.class) {
                return new ArrayList<>(messages);
            }
        }
    }

    static class LocalMessage extends Message {
        private final LocalConversation conversation;
        private final MessageContent content;
        private BasicCallback callback;

        LocalMessage(LocalConversation conversation, MessageContent content) {
            this.conversation = conversation;
            this.content = content;
        }

        @Override
        public MessageContent getContent() {
            return content;
        }

        @Override
        public void setOnSendCompleteCallback(BasicCallback callback) {
            this.callback = callback;
        }
    }
}
