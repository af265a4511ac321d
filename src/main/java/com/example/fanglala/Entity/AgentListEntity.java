/*
 * Holds every agent attribute as a string. All fields except concernTag are final and set only by
 * the twelve-argument constructor, so the follow state is the one value a screen can change after
 * building the object.
 */
package com.example.fanglala.Entity;

/**
 * One agent of a listing as the detail screens read it from the backend's agent arrays.
 */
public class AgentListEntity {
    private final String userId;
    private final String userName;
    private final String phoneNumber;
    private final String canPhoneStatus;
    private final String publishId;
    private final String imgUrl;
    /**
     * Not final, unlike the rest, so setConcernTag can update the follow state in place after a
     * follow or unfollow.
     */
    private String concernTag;
    private final String houseId;
    private final String agentCertType;
    private final String agentWorkingTime;
    private final String agentCredit;
    private final String agentActive;

    /**
     * All twelve arguments are Strings, so passing two in the wrong order still compiles;
     * concernTag comes seventh, between imgUrl and houseId.
     */
    public AgentListEntity(String userId, String userName, String phoneNumber, String canPhoneStatus, String publishId,
                           String imgUrl, String concernTag, String houseId, String agentCertType,
                           String agentWorkingTime, String agentCredit, String agentActive) {
        this.userId = userId;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
        this.canPhoneStatus = canPhoneStatus;
        this.publishId = publishId;
        this.imgUrl = imgUrl;
        this.concernTag = concernTag;
        this.houseId = houseId;
        this.agentCertType = agentCertType;
        this.agentWorkingTime = agentWorkingTime;
        this.agentCredit = agentCredit;
        this.agentActive = agentActive;
    }

    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getCanPhoneStatus() { return canPhoneStatus; }
    public String getPublishId() { return publishId; }
    public String getImgUrl() { return imgUrl; }
    /** "1" when the user follows this agent. */
    public String getConcernTag() { return concernTag; }
    /**
     * The only setter; the list item can be changed and redrawn without building a new entity.
     */
    public void setConcernTag(String concernTag) { this.concernTag = concernTag; }
    public String getHouseId() { return houseId; }
    public String getAgentCertType() { return agentCertType; }
    public String getAgentWorkingTime() { return agentWorkingTime; }
    public String getAgentCredit() { return agentCredit; }
    public String getAgentActive() { return agentActive; }
}
