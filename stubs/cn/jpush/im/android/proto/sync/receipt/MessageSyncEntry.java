/*
 * Stand-in for the JMessage IM SDK's receipt sync entry (how many receivers have not read a sent
 * message yet): not the SDK.
 */
package cn.jpush.im.android.proto.sync.receipt;

public class MessageSyncEntry {
    private final long serverMessageId;
    private final int unreceiptCount;
    private final long unreceiptMtime;

    public MessageSyncEntry(long serverMessageId, int unreceiptCount, long unreceiptMtime) {
        this.serverMessageId = serverMessageId;
        this.unreceiptCount = unreceiptCount;
        this.unreceiptMtime = unreceiptMtime;
    }

    public long getServerMessageId() {
        return serverMessageId;
    }

    public int getUnreceiptCount() {
        return unreceiptCount;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }
}
