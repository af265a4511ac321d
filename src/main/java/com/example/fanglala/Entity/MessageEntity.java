/*
 * A mutable holder filled through its setters; all three values, the time included, are strings,
 * and any value never set stays null.
 */
package com.example.fanglala.Entity;

/**
 * One push message as DBManager reads it from the push_message table.
 */
public class MessageEntity {
    private String msgId;
    private String msgTime;
    private String msgContent;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
}
