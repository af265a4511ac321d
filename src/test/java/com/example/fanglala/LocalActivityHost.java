package com.example.fanglala;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for activities run inside another one (LocalActivityManager, the house-resources
 * tab): on launch, Android 15 asks the package manager whether the intent is an SDK sandbox
 * activity, which Robolectric's package manager can't answer; on a phone, an app's own activity
 * never is. Used through @Config(shadows = LocalActivityHost.class).
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class LocalActivityHost {
    /**
     * Always false, as on a phone for an app's own activity, so an embedded activity launches
     * without consulting Robolectric's package manager.
     */
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
