/*
 * Stores a test id and an icon id behind DebugListItemInterface; the Integer icon id is stored as
 * passed, so a null from the caller comes back from getIconId unchanged.
 */
package com.daldeza.samy.uidata;

public class DebugListItem implements DebugListItemInterface
{
    String testId;
    Integer iconId;

    public DebugListItem(String testId, Integer iconId)
    {
        this.testId = testId;
        this.iconId = iconId;
    }

    @Override
    public String getTestId() {
        return this.testId;
    }

    @Override
    public void setTestId(String testId) {
        this.testId = testId;
    }

    @Override
    public Integer getIconId() {
        return this.iconId;
    }

    @Override
    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }
}
