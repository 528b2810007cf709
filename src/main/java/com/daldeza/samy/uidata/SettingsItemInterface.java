/*
 * Declares getters and setters for a settings row's title and region string.
 */
package com.daldeza.samy.uidata;

public interface SettingsItemInterface
{
    String getTitle();
    String getRegion();

    void setTitle(String title);

    void setRegion(String region);

}
