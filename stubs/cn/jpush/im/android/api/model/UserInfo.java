/*
 * Stand-in for the JMessage IM SDK's user: not the SDK. Abstract like the SDK's (its user entity
 * extends it); the stand-in's own user is in JMessageClient.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public abstract class UserInfo {
    public abstract String getUserName();

    public abstract String getAppKey();

    public abstract File getAvatarFile();
}
