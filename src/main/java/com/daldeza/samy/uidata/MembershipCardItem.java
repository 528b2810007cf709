/*
 * Holds the mutable data of one membership card row: title, subline, icon resource id, count,
 * loading flag, service index, and a createCard flag the interface exposes. It mirrors
 * CompanyServiceItem but has createCard in place of the service type; fields are public and can be
 * changed directly.
 */
package com.daldeza.samy.uidata;

public class MembershipCardItem implements MembershipCardItemInterface
{
    public boolean loading;
    public String title;
    public String subline;
    public int resource_id;
    public int count;
    public int serviceIndex;
    public boolean createCard;

    /**
     * Starts with count -1, loading and createCard false and serviceIndex -1; the setters change
     * them later.
     */
    public MembershipCardItem(String title, String subline, int resource_id)
    {
        this.title = title;
        this.subline = subline;
        this.resource_id = resource_id;
        this.count = -1;
        this.loading = false;
        this.createCard = false;
        this.serviceIndex = -1;
    }

    /**
     * Uses the same defaults except that count takes the given value.
     */
    public MembershipCardItem(String title, String subline, int resource_id, int count)
    {
        this.title = title;
        this.subline = subline;
        this.resource_id = resource_id;
        this.count = count;
        this.loading = false;
        this.createCard = false;
        this.serviceIndex = -1;
    }



    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSubline() {
        return this.subline;
    }

    @Override
    public int getIconResourceId() {
        return this.resource_id;
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    public void setLoading(boolean set){
        this.loading = set;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return this.count;
    }



    /**
     * Reports the flag set through setCreateCard; both constructors start it false.
     */
    @Override
    public boolean isCreateCard() {
        return createCard;
    }

    @Override
    public void setCreateCard(boolean createCard) {
        this.createCard = createCard;
    }

    @Override
    public int getServiceIndex() {
        return serviceIndex;
    }

    @Override
    public void setServiceIndex(int index) {
        this.serviceIndex = index;
    }
}
