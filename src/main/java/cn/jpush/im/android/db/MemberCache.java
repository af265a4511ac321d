/*
 * Remembers which user ids belong to each group, keyed by group id, and fills each group's set
 * from GroupMemberStorage the first time that group is asked for. addMember writes a new id to the
 * memory set and then inserts it in storage; removeExistingMembers and containsMember only read
 * the set; syncMembers hands the whole member list to a storage transaction that runs
 * asynchronously. The storage key for a group comes from buildMemberKey, so both layers must use
 * the same group id.
 */
package cn.jpush.im.android.db;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.Validator;
import cn.jpush.im.android.protocol.im.group.GroupMember;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MemberCache {
    /**
     * Log tags, messages and key prefixes read by index, filled by the static initializer below.
     */
    private static final String[] strings;
    private static MemberCache instance;
    /**
     * Maps a group id to its member user ids; a missing entry means the group has not been loaded
     * yet.
     */
    private Map<Long, Set<Long>> memberCache = new HashMap();

    static {
        String[] decoded = new String[6];
        String pending = "";
        int state = -1;
        int slot = 0;
        decoding:
        while (true) {
            char[] chars = pending.toCharArray();
            int length = chars.length;
            int pos;
            int decodeNow;
            if (length <= 1) {
                pos = 0;
                decodeNow = 1;
            } else {
                pos = 0;
                decodeNow = 0;
            }
            while (true) {
                if (decodeNow != 0) {
                    int keyIndex = pos;
                    while (true) {
                        // Decode using XOR
                        char ch = chars[pos];
                        int key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = 11;
                                break;
                            case 1:
                                key = 100;
                                break;
                            case 2:
                                key = 54;
                                break;
                            case 3:
                                key = 52;
                                break;
                            default:
                                key = 23;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decodeNow = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[slot] = value;
                            pending = "";
                            slot = 2;
                            state = 1;
                            break;
                        case 1:
                            decoded[slot] = value;
                            pending = "";
                            state = 2;
                            slot = 3;
                            break;
                        case 2:
                            decoded[slot] = value;
                            pending = "";
                            state = 3;
                            slot = 4;
                            break;
                        case 3:
                            decoded[slot] = value;
                            pending = "";
                            slot = 5;
                            state = 4;
                            break;
                        case 4:
                            decoded[slot] = value;
                            break decoding;
                        default:
                            decoded[slot] = value;
                            pending = "";
                            state = 0;
                            slot = 1;
                            break;
                    }
                    break;
                }
                decodeNow = 1;
            }
        }
        strings = decoded;
    }

    private MemberCache() {
    }

    /**
     * Synchronized on the method and again on the class object, which is the same lock, so
     * creation happens once.
     */
    public static synchronized MemberCache getInstance() {
        MemberCache memberCache;
        synchronized (MemberCache.class) {
            if (instance == null) {
                instance = new MemberCache();
            }
            memberCache = instance;
        }
        return memberCache;
    }

    /**
     * If storage returns null, null is stored and the next call loads again; containsMember is the
     * only caller here that handles a null set.
     */
    private Set<Long> getMembers(long groupId) {
        Set<Long> set = (Set) this.memberCache.get(Long.valueOf(groupId));
        if (set != null) {
            return set;
        }
        set = GroupMemberStorage.loadMembers(buildMemberKey(groupId));
        this.memberCache.put(Long.valueOf(groupId), set);
        return set;
    }

    /**
     * A non-zero group id gives a fixed prefix plus ConversationStorage.buildTargetKey for the id
     * with an empty app key; group id 0 maps to a separate fixed key instead.
     */
    private static String buildMemberKey(long groupId) {
        if (0 != groupId) {
            return strings[0] + ConversationStorage.buildTargetKey(String.valueOf(groupId), "");
        }
        return strings[1];
    }

    /**
     * Set.add returns false for an id already present, so a duplicate is neither re-inserted nor
     * written to storage and the method returns null. Only a new member yields the insert result.
     */
    public final AsyncResult<Long> addMember(long gId, long uId, long ts) {
        String key = buildMemberKey(gId);
        Set members = getMembers(gId);
        Validator.verify(members, key);
        if (members.add(Long.valueOf(uId))) {
            return GroupMemberStorage.insertMember(uId, ts, key);
        }
        return null;
    }

    /**
     * Mutates and returns the caller's collection: ids already in the group are removed, leaving
     * {1, 3} from uids {1, 2, 3} when the members are {2}. An empty input returns at once without
     * loading the group.
     */
    public final Collection<Long> removeExistingMembers(long groupId, Collection<Long> uids) {
        if (uids.isEmpty()) {
            Logger.debug(strings[4], strings[5]);
            return uids;
        } else {
            Set members = getMembers(groupId);
            Logger.debug(strings[4], strings[3] + groupId + strings[2] + members);
            uids.removeAll(members);
            return uids;
        }
    }

    public final boolean containsMember(long groupId, long userId) {
        Set members = getMembers(groupId);
        return members == null ? false : members.contains(Long.valueOf(userId));
    }

    /**
     * Null or empty input returns an already finished result with a null value. Otherwise the
     * group's set is loaded and checked first, then the sync runs in a database transaction off
     * the calling thread.
     */
    public final AsyncResult<Void> syncMembers(long groupId, Collection<GroupMember> members) {
        if (members == null || members.isEmpty()) {
            return AsyncResult.forResult(null);
        }
        String cacheKey = buildMemberKey(groupId);
        Set memberSet = getMembers(groupId);
        Validator.verify(memberSet, cacheKey);
        return DbOperations.runInTransactionAsync(new GroupMemberStorage.SyncMembersTask(members, cacheKey, groupId));
    }

    /**
     * Drops only the memory sets; each group reloads from storage on its next access.
     */
    public final void clearAll() {
        this.memberCache.clear();
    }

    /**
     * Adds to the memory set only, loading it first if needed, and writes nothing to storage.
     */
    final void addMemberLocal(long groupId, long uId) {
        getMembers(groupId).add(Long.valueOf(uId));
    }

}
