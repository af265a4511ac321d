/*
 * Stand-in for the JMessage IM SDK's user-change notice: not the SDK. Nothing in this code listens,
 * so it only logs the change.
 */
package cn.jpush.im.android.message;

public class UserChangeNotifier {
    public static void notifyChanged(String userName, String appKey, long mtime) {
        Logger.debug("UserChangeNotifier", userName + "/" + appKey + " changed at " + mtime);
    }
}
