/*
 * Stand-in for the JMessage IM SDK's in-memory user cache: not the SDK. Users by id.
 */
package cn.jpush.im.android.db;

import cn.jpush.im.android.conversation.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class UserInfoCache {
    private static final UserInfoCache INSTANCE = new UserInfoCache();
    private final Map<Long, UserEntity> users = new HashMap<>();

    public static UserInfoCache getInstance() {
        return INSTANCE;
    }

    public synchronized UserEntity get(long userId) {
        return users.get(userId);
    }
}
