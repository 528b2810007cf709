/*
 * Declares getters and setters for a debug row's test id and boxed icon id.
 */
package com.daldeza.samy.uidata;

public interface DebugListItemInterface
{
   String getTestId();
   void setTestId(String testId);

   Integer getIconId();
   void setIconId(Integer iconId);
}
