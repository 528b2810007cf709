/*
 * Declares the row operations of a membership card: read title, subline and icon, and update
 * loading, count, the createCard flag and the service index.
 */
package com.daldeza.samy.uidata;

public interface MembershipCardItemInterface
{
    public String getTitle();

    public String getSubline();

    public int getIconResourceId();

    public boolean isLoading();

    public void setLoading(boolean set);

    public void setCount(int count);

    public int getCount();

    public boolean isCreateCard();

    public void setCreateCard(boolean createCard);

    public int getServiceIndex();

    public void setServiceIndex(int index);
}
