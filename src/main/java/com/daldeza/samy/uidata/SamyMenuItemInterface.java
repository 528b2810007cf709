/*
 * Declares getters and setters for a menu entry's title and icon id.
 */
package com.daldeza.samy.uidata;

public interface SamyMenuItemInterface
{
    String getTitle();
    int getIconId();

    void setTitle(String title);

    void setIconId(int iconId);
}
