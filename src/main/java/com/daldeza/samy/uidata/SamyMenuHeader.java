package com.daldeza.samy.uidata;

/**
 * Side-menu header row; only the title is shown, so the icon id starts at 0.
 */
public class SamyMenuHeader implements SamyMenuItemInterface
{
    String title;
    /**
     * Never set by the constructor; stays 0 unless setIconId is called.
     */
    int iconId;

    public SamyMenuHeader(String title)
    {
        this.title = title;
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
