package com.example.fanglala.Entity;

/** One sharer of a share: who shared it, the reads the forwarding brought, and how it was shared. */
public class ShareListEntity {
    private final String userName;
    private final String shareNumber;
    private final String shareType;

    public ShareListEntity(String userName, String shareNumber, String shareType) {
        this.userName = userName;
        this.shareNumber = shareNumber;
        this.shareType = shareType;
    }

    public String getUserName() {
        return userName;
    }

    public String getShareNumber() {
        return shareNumber;
    }

    public String getShareType() {
        return shareType;
    }
}
