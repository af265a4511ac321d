package com.example.fanglala.Entity;

/**
 * One share record of a listing: who shared it, how many reads the share brought and how it was
 * shared.
 */
public class ShareListEntity {
    private String userName;
    /**
     * The read count is kept as text, so callers parse it for numbers. All three values are set
     * only in the constructor.
     */
    private String shareNumber;
    private String shareType;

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
