/*
 * Stand-in for the JMessage IM SDK's group member table: not the SDK. It keeps member ids in
 * memory under the member key the caller gives.
 */
package cn.jpush.im.android.db;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.db.core.DbSession;
import cn.jpush.im.android.protocol.im.group.GroupMember;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupMemberStorage {
    private static final Map<String, Set<Long>> members = new HashMap<>();

    /** Replaces the stored members of one group with the given ones. */
    public static class SyncMembersTask implements DbOperations.Transaction<Void> {
        private final Collection<GroupMember> groupMembers;
        private final String key;

        public SyncMembersTask(Collection<GroupMember> groupMembers, String key, long groupId) {
            this.groupMembers = groupMembers;
            this.key = key;
        }

        @Override
        public Void execInTransaction(DbSession session) {
            Set<Long> ids = new HashSet<>();
            for (GroupMember member : groupMembers) {
                ids.add(member.getUid());
            }
            synchronized (members) {
                members.put(key, ids);
            }
            return null;
        }
    }

    public static Set<Long> loadMembers(String key) {
        synchronized (members) {
            Set<Long> stored = members.get(key);
            return stored == null ? new HashSet<Long>() : new HashSet<>(stored);
        }
    }

    public static AsyncResult<Long> insertMember(long uid, long timestamp, String key) {
        synchronized (members) {
            Set<Long> stored = members.get(key);
            if (stored == null) {
                stored = new HashSet<>();
                members.put(key, stored);
            }
            stored.add(uid);
            return AsyncResult.forResult((long) stored.size());
        }
    }
}
