/*
 * Declares getters and setters for a contact list row's title, description, content and icon id.
 */
package com.daldeza.samy.uidata;

public interface ContactListItemInterface
{
    String getTitle();
    String getDescription();
    String getContent();

    int getIconId();

    void setTitle(String title);

    void setDescription(String description);

    void setContent(String content);

    void setIconId(int iconId);


}
