/*
 * Stand-in for the JMessage IM SDK's conversation base class: not the SDK. It keeps the
 * conversation's target, title, counters and messages in memory; what differs by conversation kind
 * is left to the subclass (here only ChatRoomConversation).
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.proto.sync.receipt.MessageSyncEntry;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Messages are kept in arrival order. addMessage and appendMessages move lastMsgDate and
 * latestMessage only to a message whose create time is at least the current lastMsgDate, so an
 * equal time replaces the latest message. addMessage gives null when the subclass's saveMessage
 * does. createSendMessage stamps the target, send direction and current time but does not add the
 * message, and getAllMessage returns a copy of the list. getId joins type, target id and app key
 * with slashes.
 */
public abstract class AbstractConversation extends Conversation {
    protected ConversationType type;
    protected String targetId;
    protected String targetAppKey;
    protected String title;
    protected Object targetInfo;

    private String displayTitle;
    private String extra;
    private String draft;
    private long lastMsgDate;
    private Message latestMessage;
    private ContentType latestType;
    private long latestMsgTime;
    private String latestText;
    private int unreadCount;
    private boolean noDisturb;
    private final List<ChatMessage> messages = new ArrayList<>();

    /** Sets the target of a conversation the storage has just made or loaded. */
    public void init(ConversationType type, String targetId, String targetAppKey) {
        this.type = type;
        this.targetId = targetId;
        this.targetAppKey = targetAppKey;
        this.title = targetId;
    }

    public String getId() {
        return type + "/" + targetId + "/" + targetAppKey;
    }

    public ConversationType getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    /** Called after the last message date changed; nothing here depends on it. */
    public void onLastMsgDateUpdated() {
    }

    public Message getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(Message latestMessage) {
        this.latestMessage = latestMessage;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public void setLatestMsgTime(long latestMsgTime) {
        this.latestMsgTime = latestMsgTime;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isNoDisturb() {
        return noDisturb;
    }

    public int getUnReadMsgCnt() {
        return unreadCount;
    }

    /** Adds a message; counts it as unread when asked. Gives back the message kept. */
    public synchronized ChatMessage addMessage(ChatMessage message, boolean countUnread) {
        messages.add(message);
        if (countUnread) {
            unreadCount++;
        }
        if (message.getCreateTime() >= lastMsgDate) {
            lastMsgDate = message.getCreateTime();
            latestMessage = message;
        }
        return saveMessage(message) == null ? null : message;
    }

    /** Adds synced messages (sorted by time) with unreadCount more unread; true when added. */
    public synchronized AsyncResult<Boolean> appendMessages(long syncTime, List<ChatMessage> newMessages,
            Collection<Long> unreceiptServerIds, Collection<Long> receiptServerIds, ChatMessage last, int unreadCount) {
        messages.addAll(newMessages);
        this.unreadCount += unreadCount;
        if (last != null && last.getCreateTime() >= lastMsgDate) {
            lastMsgDate = last.getCreateTime();
            latestMessage = last;
        }
        return AsyncResult.forResult(Boolean.TRUE);
    }

    /** A message to send to this conversation's target (kept once it is sent). */
    public Message createSendMessage(MessageContent content) {
        ChatMessage message = new ChatMessage();
        message.setTargetID(targetId);
        message.setTargetAppKey(targetAppKey);
        message.setTargetType(type);
        message.setContent(content);
        message.setContentType(content == null ? null : content.getContentType());
        message.setDirect(MessageDirect.send);
        message.setCreateTime(System.currentTimeMillis());
        return message;
    }

    public synchronized List<Message> getAllMessage() {
        return new ArrayList<Message>(messages);
    }

    public abstract AsyncResult<Long> syncMessageCount(long msgId, long timestamp);

    public abstract AsyncResult<Void> updateReceiptInfo(Collection<MessageSyncEntry> entries);

    protected abstract Message saveMessage(ChatMessage message);

    protected abstract String resolveTitle();

    public abstract void updateTitle(String newTitle);

    protected abstract boolean setMessageFlag(int flag);

    public abstract boolean updateUnreceiptCount(Message msg, int count, long mtime);

    public abstract boolean updateMessageTime(Message msg, long mTime);

    public abstract boolean setMessageContent(Message message, MessageContent content);

    public abstract boolean setMessageStatus(Message message, MessageStatus status);

    public abstract boolean setServerMessageId(Message message, Long serverMessageId);

    public abstract int getUnreadMessageCount();

    public abstract void setDraftText(String draftText);

    public abstract boolean markMessagesReceipted(Collection<Long> serverMsgIds);

    public abstract boolean resetUnreadCount();

    public abstract void retractMessage(Message msg, BasicCallback callback);

    public abstract boolean setUnReadMessageCnt(int newCount);

    public abstract boolean updateMessageExtra(Message message, String key, Boolean value);

    public abstract boolean updateMessageExtra(Message message, String key, Number value);

    public abstract boolean updateMessageExtra(Message message, String key, String value);

    public abstract boolean updateMessageExtras(Message message, Map<String, String> extras);
}
