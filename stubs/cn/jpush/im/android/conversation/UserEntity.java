/*
 * Stand-in for the JMessage IM SDK's own user record (a row of its user table): not the SDK.
 * A conversation with one user holds it as its target info.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.model.UserInfo;

/**
 * Extends UserInfo with the user table's columns. Some setters convert before storing.
 * setBlacklist(boolean) stores 1 or 0. setMTime(long) narrows to int, so a value past
 * Integer.MAX_VALUE wraps: 2147483648 is stored as -2147483648.
 */
public class UserEntity extends UserInfo {
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** Gender as stored: 1 male, 2 female, anything else unknown. */
    public void setGender(int code) {
        setGender(code == 1 ? Gender.male : code == 2 ? Gender.female : Gender.unknown);
    }

    /** Modification time in seconds, as the user table keeps it. */
    public void setMTime(long mTime) {
        setMTime((int) mTime);
    }

    public void setBlacklist(boolean inBlacklist) {
        setBlacklist(inBlacklist ? 1 : 0);
    }

    private long userID;
    private String nickname;
    private String signature;
    private String genderString;
    private String extra;
    private String region;
    private String avatar;
    private String address;
    private String birthday;
    private String notename;
    private String noteText;
    private int star;
    private int mTime;
    private int blacklist;
    private int noDisturb;
    private boolean friend;
    private Gender gender;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getGenderString() {
        return genderString;
    }

    public void setGenderString(String genderString) {
        this.genderString = genderString;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getNotename() {
        return notename;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getmTime() {
        return mTime;
    }

    public void setMTime(int mTime) {
        this.mTime = mTime;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }
}
