/*
 * Stores the title, content and icon id given to the constructor, and each can be replaced through
 * its setter with no checks.
 */
package com.daldeza.samy.uidata;

/**
 * Contact row showing a title and HTML content; it has no description.
 */
public class ContactTextItem implements ContactListItemInterface
{
    String title;
    /**
     * The constructor does not set this, so it is null until setDescription is called.
     */
    String description;
    String content;
    int iconId;

    public ContactTextItem(String title, String content, int iconId)
    {
        this.title = title;
        this.content = content;
        this.iconId = iconId;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getContent() {
        // The content is returned as stored; any HTML in it is left for the caller to render.
        return this.content;
    }

    @Override
    public int getIconId() {
        return this.iconId;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
