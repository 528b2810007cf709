/*
 * Holds a settings row's title and region as given to the constructor or the setters; nothing is
 * checked or defaulted, so a null region stays null.
 */
package com.daldeza.samy.uidata;

/**
 * Settings row; the region is "" on every row but the region row.
 */
public class SettingsItem implements SettingsItemInterface
{
    String title;
    String region;

    public SettingsItem(String title, String region)
    {
        this.title = title;
        this.region = region;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getRegion() {
        return this.region;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }
}
