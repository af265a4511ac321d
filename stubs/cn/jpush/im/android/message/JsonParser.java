/*
 * Stand-in for the JMessage IM SDK's JSON parser: not the SDK. It maps JSON onto a class through
 * fastjson and gives null for text that does not parse.
 */
package cn.jpush.im.android.message;

import com.alibaba.fastjson.JSON;

public class JsonParser {
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
