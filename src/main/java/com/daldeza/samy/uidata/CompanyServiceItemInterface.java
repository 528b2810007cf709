/*
 * Declares the read and update operations on a company service row, so callers can switch loading,
 * count, service type and index without the concrete class.
 */
package com.daldeza.samy.uidata;

public interface CompanyServiceItemInterface
{
    public String getTitle();

    public String getSubline();

    public int getIconResourceId();

    public boolean isLoading();

    public void setLoading(boolean set);

    public void setCount(int count);

    public int getCount();

    public String getServiceType();

    public void setServiceType(String serviceType);

    public int getServiceIndex();

    public void setServiceIndex(int index);
}
