/*
 * Stand-in for the JMessage IM SDK's event notification content (a group event shown in a chat):
 * not the SDK.
 */
package cn.jpush.im.android.api.content;

import java.util.List;

public class EventNotificationContent extends MessageContent {
    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit
    }

    protected long groupID;
    protected long operator;
    protected EventNotificationType eventNotificationType;
    protected List<String> userNames;
    protected List<String> userDisplayNames;
    protected List<String> otherMemberDisplayNames;
    protected boolean isContainsMyself;
    protected String extra;
    protected String custom;

    protected EventNotificationContent() {
    }

    public List<String> getUserDisplayNames() {
        return userDisplayNames;
    }

    public List<String> getOtherMemberDisplayNames() {
        return otherMemberDisplayNames;
    }
}
