/*
 * Holds a side-menu entry's title and icon id, both set by the constructor and replaceable through
 * the setters, with no checks on either value.
 */
package com.daldeza.samy.uidata;

/**
 * Side-menu entry with a title and a drawable id.
 */
public class SamyMenuItem implements SamyMenuItemInterface
{
    String title;
    int iconId;

    public SamyMenuItem(String title, int iconId)
    {
        this.title = title;
        this.iconId = iconId;
    }

    @Override
    public String getTitle() {
        return this.title;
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
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
