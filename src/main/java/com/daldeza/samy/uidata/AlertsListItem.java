/*
 * Holds the values of one alerts-overview row as plain get and set pairs with no checks; the
 * counts start at 0 and the icon and title at null.
 */
package com.daldeza.samy.uidata;

import android.widget.ImageView;

/**
 * Plain holder for one row of the alerts overview; the adapter shows the icon's drawable.
 */
public class AlertsListItem implements MessagesListItemInterface
{
    private ImageView icon;
    private int itemCount;
    /**
     * Nothing here keeps unreadCount within itemCount, and the setters accept any int.
     */
    private int unreadCount;
    private String title;

    public ImageView getIcon() {
        return icon;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
