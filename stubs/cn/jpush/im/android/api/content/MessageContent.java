/*
 * Stand-in for the JMessage IM SDK's message content: not the SDK. A content has a type and
 * string/number/boolean extras.
 */
package cn.jpush.im.android.api.content;

import cn.jmessage.support.google.gson.JsonElement;
import cn.jpush.im.android.api.enums.ContentType;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageContent {
    protected ContentType contentType;
    private final Map<String, Object> extras = new HashMap<>();

    /** Content types this stand-in can build from JSON; any other type gives null. */
    public static MessageContent fromJson(JsonElement json, ContentType type) {
        if (type == ContentType.text) {
            return new TextContent(json == null ? null : json.getAsString());
        }
        return null;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public boolean needAutoDownloadWhenRecv() {
        return false;
    }

    public void setBooleanExtra(String key, Boolean value) {
        extras.put(key, value);
    }

    public void setNumberExtra(String key, Number value) {
        extras.put(key, value);
    }

    public void setStringExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setExtras(Map<String, String> values) {
        extras.putAll(values);
    }
}
