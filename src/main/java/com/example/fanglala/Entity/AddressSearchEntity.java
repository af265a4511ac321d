package com.example.fanglala.Entity;

/**
 * One search suggestion: a title (the keyword) and a line of text under it.
 */
public class AddressSearchEntity {
    private String title;
    private String text;

    /**
     * Values are set only here; there are no setters.
     */
    public AddressSearchEntity(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
