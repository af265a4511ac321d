/*
 * Stand-in for the JMessage IM SDK's state checks: not the SDK. The SDK is ready when it has a
 * context and a signed-in user; a check that fails logs the caller's tag and tells the callback.
 */
package cn.jpush.im.android.message;

import cn.jpush.im.android.ContextHolder;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class Validator {
    public static class MessageTimeComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage a, ChatMessage b) {
            return Long.compare(a.getCreateTime(), b.getCreateTime());
        }
    }

    public static boolean isReady(String tag) {
        boolean ready = ContextHolder.context != null && UserSession.getMyUid() != 0;
        if (!ready) {
            Logger.warn("Validator", "not ready: " + tag);
        }
        return ready;
    }

    public static boolean checkState(String tag, BasicCallback callback) {
        boolean ready = isReady(tag);
        if (!ready && callback != null) {
            callback.gotResult(871300, "IM not ready");
        }
        return ready;
    }

    public static void verify(Set<Long> members, String key) {
        if (members == null) {
            throw new IllegalStateException("no member set for " + key);
        }
    }

    /** Display names of users: the stand-in knows no user names, so each id is shown as itself. */
    public static List<String> getDisplayNames(long groupId, Iterable<Long> userIds) {
        List<String> names = new ArrayList<>();
        for (Long id : userIds) {
            names.add(String.valueOf(id));
        }
        return names;
    }
}
