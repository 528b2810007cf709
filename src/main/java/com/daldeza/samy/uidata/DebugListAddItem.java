/*
 * Stores a test id and an icon id behind DebugListItemInterface, with code identical to
 * DebugListItem, so the two types differ only by class.
 */
package com.daldeza.samy.uidata;

public class DebugListAddItem implements DebugListItemInterface
{
    String testId;
    Integer iconId;

    /**
     * Both values are boxed and stored as passed, with no null check.
     */
    public DebugListAddItem(String testId, Integer iconId)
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
