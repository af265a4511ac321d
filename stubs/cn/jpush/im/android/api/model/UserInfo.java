/*
 * Stand-in for the JMessage IM SDK's user (sign-in service): not the SDK. Name and app key only;
 * the stand-in keeps no avatar. Abstract as in the SDK: the sign-in stand-in and the SDK's own
 * user record (conversation.UserEntity) extend it.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public abstract class UserInfo {
    public enum Gender {
        unknown, male, female
    }

    protected String userName;
    protected String appKey;

    protected UserInfo() {
    }

    protected UserInfo(String userName, String appKey) {
        this.userName = userName;
        this.appKey = appKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public File getAvatarFile() {
        return null;
    }
}
