/*
 * Stand-in for the JMessage IM SDK's conversation table: not the SDK. It keeps the conversations
 * in memory, keyed like the SDK's cache (targetId/appKey for a single chat, targetId otherwise).
 * Only chat-room conversations can be made: the SDK's single and group conversation classes are
 * not part of this code.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.AbstractConversation;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ChatRoomConversation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Both maps are static and share one key: the type name, a colon, then targetId/appKey for single
 * chats (just targetId when appKey is null or empty) and targetId for other types. For example, a
 * chat room with target 42 gives "chatroom:42". Creating returns any existing conversation before
 * the chat-room check, and each new one gets an empty row that updateConversation merges values
 * into. The update methods give false when no conversation exists. queryConversationCount ignores
 * its arguments and counts every conversation held, and deleteConversation ignores id.
 */
public class ConversationStorage {
    private static final Map<String, AbstractConversation> conversations = new LinkedHashMap<>();
    private static final Map<String, ContentValues> rows = new LinkedHashMap<>();

    public static String buildTargetKey(String targetId, String appKey) {
        return appKey == null || appKey.isEmpty() ? targetId : targetId + "/" + appKey;
    }

    private static String key(ConversationType type, String targetId, String appKey) {
        return type + ":" + (type == ConversationType.single ? buildTargetKey(targetId, appKey) : targetId);
    }

    public static synchronized AbstractConversation createConversation(ConversationType type, String targetId, String appKey) {
        return createConversationWithExtra(type, targetId, appKey, null, 0, false);
    }

    public static synchronized AbstractConversation createConversationWithExtra(ConversationType type, String targetId,
            String appKey, String extra, long lastMsgDate, boolean countUnread) {
        AbstractConversation existing = conversations.get(key(type, targetId, appKey));
        if (existing != null) {
            return existing;
        }
        if (type != ConversationType.chatroom) {
            throw new UnsupportedOperationException("only chat-room conversations in this stand-in");
        }
        AbstractConversation conversation = new ChatRoomConversation();
        conversation.init(type, targetId, appKey);
        conversation.setExtra(extra);
        conversation.setLastMsgDate(lastMsgDate);
        conversations.put(key(type, targetId, appKey), conversation);
        rows.put(key(type, targetId, appKey), new ContentValues());
        return conversation;
    }

    public static synchronized AbstractConversation queryConversation(ConversationType type, String targetId, String appKey) {
        return conversations.get(key(type, targetId, appKey));
    }

    public static synchronized int queryConversationCount(String selection, String[] args) {
        return conversations.size();
    }

    public static synchronized void loadAllConversations(List<AbstractConversation> into) {
        into.addAll(conversations.values());
    }

    public static synchronized int queryUnreadCount(ConversationType type, String targetId, String appKey) {
        AbstractConversation conversation = queryConversation(type, targetId, appKey);
        return conversation == null ? 0 : conversation.getUnReadMsgCnt();
    }

    public static synchronized void insertOrUpdate(ConversationType type, String targetId, String appKey, ContentValues values) {
        if (queryConversation(type, targetId, appKey) == null) {
            createConversation(type, targetId, appKey);
        }
        updateConversation(type, targetId, appKey, values);
    }

    public static synchronized boolean updateConversation(ConversationType type, String targetId, String appKey, ContentValues values) {
        ContentValues row = rows.get(key(type, targetId, appKey));
        if (row == null) {
            return false;
        }
        row.putAll(values);
        return true;
    }

    public static synchronized boolean updateLatestMessage(ConversationType type, String targetId, String appKey, ChatMessage message) {
        AbstractConversation conversation = queryConversation(type, targetId, appKey);
        if (conversation == null) {
            return false;
        }
        conversation.setLatestMessage(message);
        return true;
    }

    public static synchronized boolean updateDraft(ConversationType type, String targetId, String appKey, String draft) {
        AbstractConversation conversation = queryConversation(type, targetId, appKey);
        if (conversation == null) {
            return false;
        }
        conversation.setDraft(draft);
        return true;
    }

    public static synchronized boolean updateTitle(ConversationType type, String targetId, String appKey, String title) {
        AbstractConversation conversation = queryConversation(type, targetId, appKey);
        if (conversation == null) {
            return false;
        }
        conversation.setTitle(title);
        return true;
    }

    public static synchronized boolean updateExtra(ConversationType type, String targetId, String appKey, String extra) {
        AbstractConversation conversation = queryConversation(type, targetId, appKey);
        if (conversation == null) {
            return false;
        }
        conversation.setExtra(extra);
        return true;
    }

    public static synchronized boolean resetUnreadCount(ConversationType type, String targetId, String appKey) {
        AbstractConversation conversation = queryConversation(type, targetId, appKey);
        if (conversation == null) {
            return false;
        }
        conversation.setUnreadCount(0);
        return true;
    }

    public static synchronized boolean deleteConversation(ConversationType type, String targetId, String appKey, String id) {
        rows.remove(key(type, targetId, appKey));
        return conversations.remove(key(type, targetId, appKey)) != null;
    }
}
