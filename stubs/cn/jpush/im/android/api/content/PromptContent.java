/*
 * Stand-in for the JMessage IM SDK's prompt content (a notice shown in a chat): not the SDK.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class PromptContent extends MessageContent {
    private final String promptText;

    public PromptContent(String promptText) {
        this.promptText = promptText;
        this.contentType = ContentType.prompt;
    }

    public String getPromptText() {
        return promptText;
    }
}
