/*
 * Stand-in for the JMessage IM SDK's login session: not the SDK. It keeps the signed-in user's id
 * (0 when nobody is signed in).
 */
package cn.jpush.im.android;

public class UserSession {
    private static volatile long myUid;

    public static long getMyUid() {
        return myUid;
    }

    static void setMyUid(long uid) {
        myUid = uid;
    }
}
