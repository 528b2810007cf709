/*
 * Holds the integer ids under which the app's loaders are registered with the loader manager.
 * ALL_CONSTANTS lists the fixed ids that SamyLoaderManager.notifyDataChangedOnAll walks.
 * LOADER_DYNAMIC is not in that list; instead it is the lowest id that startLoader records as
 * dynamic.
 */
package com.daldeza.samy.loaders;

public class SamyLoaderConstants {
    public static final int LOADER_COMPANY_DETAILS = 1001;
    public static final int LOADER_COMPANY_DETAILS_LIST = 1002;
    public static final int LOADER_COMPANY_DETAILS_LIST_MY_SAMY = 1003;
    public static final int LOADER_OFFER_DETAILS_LIST = 1004;
    public static final int LOADER_ALERT_DETAILS_LIST = 1005;
    public static final int LOADER_COMPANY_CATEGORY_LIST = 1006;
    public static final int LOADER_OFFER_CATEGORY_LIST = 1007;
    public static final int LOADER_MEMBERSHIP_CARDS_LIST = 1008;
    public static final int LOADER_ALERT_NEW_COMPANY_LIST = 1009;
    public static final int LOADER_ALERT_NEW_OFFER_LIST = 1010;
    public static final int LOADER_REGION = 1011;
    public static final int LOADER_DYNAMIC = 2000;

    /**
     * A new fixed id must also be added here, or notifyDataChangedOnAll will not notify it.
     */
    public static final int[] ALL_CONSTANTS = {
            LOADER_COMPANY_DETAILS,
            LOADER_COMPANY_DETAILS_LIST,
            LOADER_COMPANY_DETAILS_LIST_MY_SAMY,
            LOADER_OFFER_DETAILS_LIST,
            LOADER_ALERT_DETAILS_LIST,
            LOADER_COMPANY_CATEGORY_LIST,
            LOADER_OFFER_CATEGORY_LIST,
            LOADER_MEMBERSHIP_CARDS_LIST,
            LOADER_ALERT_NEW_COMPANY_LIST,
            LOADER_ALERT_NEW_OFFER_LIST,
            LOADER_REGION
    };

}
