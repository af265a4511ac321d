/*
 * Stand-in for the JMessage IM SDK's message packet (a message as the IM server delivers it): not
 * the SDK. It holds the values it is built with.
 */
package cn.jpush.im.android.protocol.packets.message;

import java.nio.charset.StandardCharsets;

public class ImMessagePacket {
    /** Raw bytes of a packet field. */
    public static class Bytes {
        private final byte[] data;

        public Bytes(byte[] data) {
            this.data = data;
        }

        public String toStringUtf8() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static class Notification {
        private final boolean customNotification;
        private final Bytes title;
        private final Bytes text;
        private final Bytes atPrefix;

        public Notification(boolean customNotification, Bytes title, Bytes text, Bytes atPrefix) {
            this.customNotification = customNotification;
            this.title = title;
            this.text = text;
            this.atPrefix = atPrefix;
        }

        public boolean getCustomNotification() {
            return customNotification;
        }

        public Bytes getTitle() {
            return title;
        }

        public Bytes getText() {
            return text;
        }

        public Bytes getAtPrefix() {
            return atPrefix;
        }
    }

    public static class Content {
        private final Bytes body;
        private final Notification notification;

        public Content(Bytes body, Notification notification) {
            this.body = body;
            this.notification = notification;
        }

        public Bytes getBody() {
            return body;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static class Options {
        private final boolean noNotification;

        public Options(boolean noNotification) {
            this.noNotification = noNotification;
        }

        public boolean getNoNotification() {
            return noNotification;
        }
    }

    private final long fromUid;
    private final long createTime;
    private final long serverMsgId;
    private final Content content;
    private final Options options;

    public ImMessagePacket(long fromUid, long createTime, long serverMsgId, Content content, Options options) {
        this.fromUid = fromUid;
        this.createTime = createTime;
        this.serverMsgId = serverMsgId;
        this.content = content;
        this.options = options;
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

    public Content getContent() {
        return content;
    }

    public Options getOptions() {
        return options;
    }
}
