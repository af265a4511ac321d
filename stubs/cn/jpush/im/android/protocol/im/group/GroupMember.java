/*
 * Stand-in for the JMessage IM SDK's group member record: not the SDK.
 */
package cn.jpush.im.android.protocol.im.group;

public class GroupMember {
    private final long uid;

    public GroupMember(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }
}
