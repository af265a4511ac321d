/*
 * Stand-in for the JMessage IM SDK's login session: not the SDK. No IM server signs a user in
 * here, so there is no signed-in user id (0).
 */
package cn.jpush.im.android;

public class UserSession {
    private static volatile long myUid;

    public static long getMyUid() {
        return myUid;
    }
}
