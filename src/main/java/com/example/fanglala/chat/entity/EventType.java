package com.example.fanglala.chat.entity;

/** What a chat event announces to the conversation list. */
public enum EventType {
    /**
     * The only kind there is, so Event.type is this or null.
     */
    createConversation
}
