/*
 * Stand-in for the JMessage IM SDK's own group record: not the SDK. The flags a group
 * conversation's target info carries.
 */
package cn.jpush.im.android.conversation;

public class InternalGroupInfo {
    private int noDisturb;
    private int unreadFlag;

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setUnreadFlag(int unreadFlag) {
        this.unreadFlag = unreadFlag;
    }
}
