/*
 * The chat-room kind of conversation, built on AbstractConversation. Unread counts, drafts, title
 * changes, message flags and retraction are not supported here: those methods log a warning and
 * return 0, false, nothing or a zero-count AsyncResult. The message-editing methods first pass
 * Validator.checkState, then reject null input, cast to ChatMessage and set fields on the message
 * object. saveMessage only moves the stored last message forward, and receipt updates touch only
 * the latest message. getTargetInfo builds a ChatRoomInfo on first use, fills it from a
 * GetChatRoomInfoTask, and posts a ConversationRefreshEvent once the data arrives.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.proto.sync.receipt.MessageSyncEntry;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.Validator;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 聊天室会话
 */
public class ChatRoomConversation extends AbstractConversation {
    /**
     * Log tag for every Logger call in this class.
     */
    static final String TAG = "";

    @Override
    public final AsyncResult<Long> syncMessageCount(long msgId, long timestamp) {
        Logger.warn(TAG, strings[7]);
        // The count is fixed at zero for chat rooms; msgId and timestamp are ignored.
        return AsyncResult.of(0l);
    }

    @Override
    public final AsyncResult<Void> updateReceiptInfo(Collection<MessageSyncEntry> entries) {
        // When the check fails this returns null, not an AsyncResult, so callers must allow for
        // that.
        if (!Validator.checkState(strings[11], null)) {
            return null;
        }

        // getLatestMessage is read on every pass, and an entry is applied only when its server id
        // matches that message. For entries with ids 5 and 9 and a latest message of 9, only entry
        // 9's counts are written; the rest are dropped.
        for (MessageSyncEntry entry : entries) {
            ChatMessage message = (ChatMessage) getLatestMessage();
            if (message != null && entry.getServerMessageId() == message.getServerMessageId()) {
                message.setUnreceiptCnt(entry.getUnreceiptCount());
                message.setUnreceiptMtime(entry.getUnreceiptMtime());
            }
        }

        return AsyncResult.of((Void) null);
    }

    @Override
    protected final Message saveMessage(ChatMessage message) {
        // Uses >= so a message with the same create time as the current last one still replaces
        // it: with a last date of 1000, a message at 1000 updates and one at 999 does not. Nothing
        // else is done with the message here.
        if (message.getCreateTime() >= this.getLastMsgDate()) {
            ConversationManager.getInstance().updateLastMessage(type, targetId, targetAppKey, message);
        }
        return message;
    }

    @Override
    protected final String resolveTitle() {
        return title;
    }

    @Override
    public final void updateTitle(String newTitle) {
        Logger.warn(TAG, strings[27]);
    }

    @Override
    protected final boolean setMessageFlag(int flag) {
        Logger.warn(TAG, strings[12]);
        return false;
    }

    @Override
    public final boolean updateUnreceiptCount(Message msg, int count, long mtime) {
        if (!Validator.checkState(strings[8], null)) {
            return false;
        }

        ChatMessage message = (ChatMessage) msg;
        // Strictly newer only: with a stored mtime of 500, an update at 500 is stale and returns
        // false, while 501 is applied and returns true.
        if (mtime > message.getUnreceiptMtime()) {
            message.setUnreceiptCnt(count);
            message.setUnreceiptMtime(mtime);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean updateMessageTime(Message msg, long mTime) {
        // msg must be a non-null ChatMessage, because it is cast and changed without a null check.
        if (!Validator.checkState(strings[18], null)) {
            return false;
        }

        ((ChatMessage) msg).setMessageTime(mTime);
        return true;
    }

    @Override
    public final boolean setMessageContent(Message message, MessageContent content) {
        if (!Validator.checkState(strings[20], null)) {
            return false;
        }

        if (message == null || content == null) {
            Logger.error(TAG, strings[19] + message + strings[21] + content);
            return false;
        }

        ChatMessage msg = (ChatMessage) message;
        // The enum and its string form are set together so the two type fields stay in step.
        msg.setContentType(content.getContentType());
        msg.setMsgTypeString(content.getContentType().toString());
        msg.setContent(content);
        return true;
    }

    @Override
    public final boolean setMessageStatus(Message message, MessageStatus status) {
        if (!Validator.checkState(strings[22], null)) {
            return false;
        }

        if (message == null || status == null) {
            Logger.error(TAG, strings[23] + message + strings[24] + status);
            return false;
        }

        ((ChatMessage) message).setStatus(status);
        return true;
    }

    @Override
    public final boolean setServerMessageId(Message message, Long serverMessageId) {
        if (!Validator.checkState(strings[25], null)) {
            return false;
        }

        // Server ids must be positive: 0 is rejected and logged, 1 is stored.
        if (message == null || 0L >= serverMessageId) {
            Logger.error(TAG, strings[23] + message + strings[26] + serverMessageId);
            return false;
        }

        ((ChatMessage) message).setServerMessageId(serverMessageId);
        return true;
    }

    @Override
    public final synchronized int getUnreadMessageCount() {
        Logger.warn(TAG, strings[0]);
        return 0;
    }

    @Override
    public final void setDraftText(String draftText) {
        Logger.warn(TAG, strings[16]);
    }

    @Override
    public final boolean markMessagesReceipted(Collection<Long> serverMsgIds) {
        if (!Validator.checkState(strings[9], null)) {
            return false;
        }

        for (Long serverMsgId : serverMsgIds) {
            ChatMessage msg = (ChatMessage) getLatestMessage();
            // Only the latest message can be flagged; ids of older messages are skipped, and the
            // result is true even when nothing matched.
            if (msg != null && serverMsgId.equals(msg.getServerMessageId())) {
                msg.setReceiptFlag(1);
            }
        }
        return true;
    }

    @Override
    public Object getTargetInfo() {
        if (!Validator.checkState(strings[28], null)) {
            return null;
        }

        // Built once. targetId must parse as a long, or parseLong throws NumberFormatException
        // before any request is made.
        if (targetInfo == null) {
            targetInfo = new ChatRoomInfo(Long.parseLong(targetId));
            // A title equal to targetId is the fallback title from the callback below, so it is
            // not copied in as a name.
            if (!targetId.equals(title)){
                ((ChatRoomInfo) targetInfo).setName(title);
            }
            GetChatRoomInfoTask task = new GetChatRoomInfoTask(
                    Collections.singleton(Long.parseLong(targetId)),
                    new RequestCallback<List<ChatRoomInfo>>() {
                        @Override
                        public final void gotResult(int i, String s, List<ChatRoomInfo> chatRoomInfos) {
                            // Success needs both code 0 and a non-empty list; only the first
                            // ChatRoomInfo is used.
                            if (i == 0 && chatRoomInfos.size() > 0) {
                                ChatRoomInfo info = (ChatRoomInfo) targetInfo;
                                // Copied into the existing object, not replaced, so a ChatRoomInfo
                                // already handed to callers shows the new data.
                                info.copyFrom(chatRoomInfos.get(0));

                                // A missing name falls back to targetId, which also keeps the
                                // check at the top of this method consistent.
                                title = (info.getName() == null) ? targetId : info.getName();
                                ConversationRefreshEvent event = new ConversationRefreshEvent(
                                        ChatRoomConversation.this,
                                        ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
                                // Lets listeners refresh anything that shows this conversation's
                                // title or info.
                                EventBus.getDefault().post(event);
                            } else {
                                // Clearing the field makes the next getTargetInfo call build a new
                                // placeholder and ask again. An object already returned keeps its
                                // placeholder values.
                                targetInfo = null;
                                Logger.info(TAG, TARGET_INFO_FAILURE_LOG);
                            }
                        }
                    }, false);
            task.execute();
        }
        // Returns the same object the callback fills in, so it may still hold only the id and the
        // title-based name.
        return targetInfo;
    }

    @Override
    public int getUnReadMsgCnt() {
        Logger.warn(TAG, strings[17]);
        return 0;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        Logger.warn(TAG, strings[2]);
        return false;
    }

    @Override
    public void retractMessage(final Message msg, final BasicCallback callback) {
        // Not supported here: the callback is never invoked.
        Logger.warn(TAG, strings[10]);
    }

    @Override
    public synchronized boolean setUnReadMessageCnt(int newCount) {
        Logger.warn(TAG, strings[1]);
        return false;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        // The three updateMessageExtra overloads share one check message and reject a null
        // message, content, key or value. Only the setter differs.
        if (!Validator.checkState(strings[5], null)) {
            return false;
        }

        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(TAG, strings[6] + message + strings[3] + key +
                    strings[4] + value);
            return false;
        }

        ((ChatMessage) message).getContent().setBooleanExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Number value) {
        if (!Validator.checkState(strings[5], null)) {
            return false;
        }

        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(TAG, strings[6] + message + strings[3] + key +
                    strings[4] + value);
            return false;
        }

        ((ChatMessage) message).getContent().setNumberExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, String value) {
        if (!Validator.checkState(strings[5], null)) {
            return false;
        }

        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(TAG, strings[6] + message + strings[3] + key +
                    strings[4] + value);
            return false;
        }

        ((ChatMessage) message).getContent().setStringExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtras(Message message, Map<String, String> extras) {
        // The map is handed straight to the content's setExtras after the null checks.
        if (!Validator.checkState(strings[13], null)) {
            return false;
        }

        if (message == null || message.getContent() == null || extras == null) {
            Logger.error(TAG, strings[15] + message + strings[14] + extras);
            return false;
        }

        ((ChatMessage) message).getContent().setExtras(extras);
        return true;
    }
    /**
     * Message table indexed 0 to 28 by the check and log calls above; filled once by the first
     * static block.
     */
    private static final String strings[];
    /**
     * Logged when the chat-room info request fails.
     */
    private static final String TARGET_INFO_FAILURE_LOG;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // each entry is XOR-encoded with a rolling five-value key
        int[] key = {37, 83, 76, 40, 33};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // The key index wraps with pos % 5, so position 7 uses key[2] and position 10 uses
                // key[0].
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            // intern makes equal texts share one instance.
            decoded[n] = new String(chars).intern();
        }
        // The final field is assigned only after every entry is processed.
        strings = decoded;
    }

    static {
        // XOR-encoded with a rolling five-value key
        char[] chars = "".toCharArray();
        int[] key = {67, 16, 48, 42, 70};
        for (int pos = 0; pos < chars.length; pos++) {
            // Same wrapping key index as the table above, with a separate five-value key.
            chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
        }
        TARGET_INFO_FAILURE_LOG = new String(chars).intern();
    }
}
