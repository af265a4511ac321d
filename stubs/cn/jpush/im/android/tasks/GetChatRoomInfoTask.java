/*
 * Stand-in for the JMessage IM SDK's chat-room info request: not the SDK. There is no IM server
 * here, so it answers with an error status and no rooms.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.conversation.ChatRoomInfo;

import java.util.List;
import java.util.Set;

public class GetChatRoomInfoTask {
    private final Set<Long> roomIds;
    private final RequestCallback<List<ChatRoomInfo>> callback;

    public GetChatRoomInfoTask(Set<Long> roomIds, RequestCallback<List<ChatRoomInfo>> callback, boolean waitForCompletion) {
        this.roomIds = roomIds;
        this.callback = callback;
    }

    public void execute() {
        callback.gotResult(871300, "no IM server", null);
    }
}
