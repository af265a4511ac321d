/*
 * Stand-in for the JMessage IM SDK's chat-room info: not the SDK. Id and name.
 */
package cn.jpush.im.android.conversation;

public class ChatRoomInfo {
    private final long roomId;
    private String name;

    public ChatRoomInfo(long roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void copyFrom(ChatRoomInfo other) {
        this.name = other.name;
    }
}
