/*
 * Stand-in for the JSON element of the Gson copy bundled in the JMessage IM SDK: not Gson. It holds
 * one parsed JSON value.
 */
package cn.jmessage.support.google.gson;

public class JsonElement {
    private final Object value;

    public JsonElement(Object value) {
        this.value = value;
    }

    public String getAsString() {
        return value == null ? null : value.toString();
    }
}
