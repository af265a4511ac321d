/*
 * Stand-in for the JMessage IM SDK's message event (a message delivered as an event): not the SDK.
 * It holds the values it is built with.
 */
package cn.jpush.im.android.protocol.packets.event;

import cn.jpush.im.android.protocol.packets.message.ImMessagePacket;

public class MessageEvent2 {
    private final long fromUid;
    private final long createTime;
    private final long serverMsgId;
    private final ImMessagePacket.Bytes content;

    public MessageEvent2(long fromUid, long createTime, long serverMsgId, ImMessagePacket.Bytes content) {
        this.fromUid = fromUid;
        this.createTime = createTime;
        this.serverMsgId = serverMsgId;
        this.content = content;
    }

    public long getFromUid() {
        return fromUid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getServerMsgId() {
        return serverMsgId;
    }

    public ImMessagePacket.Bytes getContent() {
        return content;
    }
}
