/*
 * An immutable event that carries an EventType and a Conversation, built through Builder so a
 * caller sets only what it needs. A field left unset on the builder is null in the event. A
 * builder can be reused: each build copies the values it holds at that moment.
 */
package com.example.fanglala.chat.entity;

import cn.jpush.im.android.api.model.Conversation;

/** A chat event posted on the IM EventBus, e.g. a conversation created from a detail screen. */
public class Event {
    private final EventType type;
    private final Conversation conversation;

    /**
     * The builder's fields are copied here, so later setter calls on the builder do not change an
     * event already built.
     */
    private Event(Builder builder) {
        this.type = builder.type;
        this.conversation = builder.conversation;
    }

    public EventType getType() {
        return type;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public static class Builder {
        private EventType type;
        private Conversation conversation;

        public Builder setType(EventType type) {
            this.type = type;
            return this;
        }

        public Builder setConversation(Conversation conversation) {
            this.conversation = conversation;
            return this;
        }

        /**
         * Performs no checks, so an event with a null type can be built.
         */
        public Event build() {
            return new Event(this);
        }
    }
}
