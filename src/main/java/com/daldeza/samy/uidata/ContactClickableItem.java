package com.daldeza.samy.uidata;

/**
 * Contact row that acts on tap. The type ("phone", "email", "website") picks the action, the
 * description is the label shown and the content is the number, address or URL acted on.
 */
public class ContactClickableItem implements ContactListItemInterface
{
    String type;
    String description;
    String content;
    int iconId;

    /**
     * The type is not checked; a type other than the three listed is stored as given.
     */
    public ContactClickableItem(String type, String description, String content, int iconId)
    {
        this.type = type;
        this.description = description;
        this.content = content;
        this.iconId = iconId;
    }

    public String getType() {
        return this.type;
    }

    /**
     * The row has no title of its own; the label stands in for it.
     */
    @Override
    public String getTitle() {
        return this.description;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getContent() {
        return this.content;
    }

    @Override
    public int getIconId() {
        return this.iconId;
    }

    /**
     * Title and description are one field here. setTitle and setDescription both change what
     * getTitle and getDescription return.
     */
    @Override
    public void setTitle(String title) {
        this.description = title;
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
