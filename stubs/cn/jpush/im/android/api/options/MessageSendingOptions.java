/*
 * Stand-in for the JMessage IM SDK's sending options: not the SDK. Kept, not acted on: the
 * stand-in delivers every message at once.
 */
package cn.jpush.im.android.api.options;

public class MessageSendingOptions {
    private boolean retainOffline;
    private boolean needReadReceipt;

    public void setRetainOffline(boolean retainOffline) {
        this.retainOffline = retainOffline;
    }

    public void setNeedReadReceipt(boolean needReadReceipt) {
        this.needReadReceipt = needReadReceipt;
    }
}
