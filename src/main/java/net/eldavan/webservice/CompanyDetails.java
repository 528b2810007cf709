/*
 * Holds one company record in three forms: Gson fills it from webservice JSON using the
 * SerializedName keys, ORMLite stores it in the company_details table, and Android Parcel carries
 * it between components. In the database, logos, card, contact details, registration and rating
 * service are one-to-one foreign rows, and the remaining collections are lazy child tables linked
 * back through their companyDetails field. The only derived logic is the voucher handling:
 * getActiveVouchers filters and sorts the vouchers, and getActiveVoucherCount writes that count
 * back into voucherCount. writeToParcel and the private Parcel constructor must keep the same
 * field order, because Parcel data carries no field names. Two comparators order companies by
 * title, ignoring case.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Result class from JSON string
 * 
 */

@DatabaseTable(tableName = "company_details")
public class CompanyDetails implements Parcelable, InteractionDetail {

    /**
     * Column names for query builders; each one equals the columnName of the matching field below,
     * so renaming a column means changing both.
     */
    public static final String COLUMN_VOUCHER_COUNT = "voucher_count";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";

    /**
     * 
     * @return
     *         Current active voucher count
     */
    public int getActiveVoucherCount() {
        // Falls back to the stored count from the server or database when no voucher rows are
        // loaded or the collection is empty.
        int returnValue = voucherCount;

        if (vouchers != null && !vouchers.isEmpty()) {

            // refresh voucher count
            Collection<VoucherDetails> actives = getActiveVouchers();
            // A non-empty vouchers collection always gives a non-null list here, so the stored
            // count is replaced. For example, a server count of 5 with 3 loaded vouchers, one of
            // them expired, sets voucherCount to 2.
            if (actives != null)
                voucherCount = getActiveVouchers().size();

            returnValue = voucherCount;
        }
        return returnValue;
    }

    /**
     * 
     * @return
     *         Returns all active vouchers
     */
    public Collection<VoucherDetails> getActiveVouchers() {
        // Returns null rather than an empty list when no voucher collection is attached; when
        // every voucher is expired it returns an empty list.
        if (this.getVouchers() != null) {

            Iterator<VoucherDetails> iter = this.getVouchers().iterator();
            List<VoucherDetails> activeVouchers = new ArrayList<VoucherDetails>();
            while (iter.hasNext()) {
                VoucherDetails voucher = iter.next();
                // A voucher is dropped if either expiry check reports it expired; both must be
                // false for it to count as active.
                if (!voucher.isExpired() && !voucher.isVoucherExpired())
                    activeVouchers.add(voucher);
            }
            // The sort works on the new list, so the underlying (possibly lazy database)
            // collection is left unchanged.
            Collections.sort(activeVouchers, VoucherDetails.COMPARATOR_DATE_ASC);
            return activeVouchers;
        } else {
            return null;
        }
    }

    /**
     * id = true makes the server's Id the primary key, so ORMLite does not generate it and an
     * insert with an existing Id hits the same row.
     */
    @DatabaseField(columnName = "id", id = true)
    @SerializedName("Id")
    private Integer id;

    @DatabaseField(columnName = "branch_count")
    @SerializedName("NumberOfBranches")
    private Integer branchCount;

    /**
     * Lazy foreign collection: with eager = false, ORMLite loads MenuServiceItem rows whose
     * companyDetails column points here only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    @SerializedName("MenuServiceItems")
    private Collection<MenuServiceItem> menuServiceItems;

    @DatabaseField(columnName = "membership_card_count")
    @SerializedName("MembershipCards")
    private Integer membershipCardCount;

    @DatabaseField(columnName = "revision", index = true)
    @SerializedName("Revision")
    private Long revision;

    /**
     * Has no SerializedName, so Gson reads and writes it under the field name; it is kept only as
     * a database column.
     */
    @DatabaseField(columnName = "cache_timestamp")
    private Long cacheTimeStamp;

    @DatabaseField(columnName = "title")
    @SerializedName("Title")
    private String title;

    @DatabaseField(columnName = "subline")
    @SerializedName("Subline")
    private String subline;

    @DatabaseField(columnName = "rss")
    @SerializedName("RssFeedUrl")
    private String rss;

    @DatabaseField(columnName = "url")
    @SerializedName("Url")
    private String url;

    @DatabaseField(columnName = "voucher_service")
    @SerializedName("VoucherService")
    private Boolean voucherService;

    @DatabaseField(columnName = "phone")
    @SerializedName("Phone")
    private String phone;

    @DatabaseField(columnName = "sort_size")
    @SerializedName("SortSize")
    private int sortSize;

    @DatabaseField(columnName = "region")
    @SerializedName("Region")
    private int region;

    /**
     * Not a database column, so it is lost when a record is reloaded from the database, and it is
     * not parcelled either.
     */
    private Collection<Integer> possibleVoucherCategories;

    @DatabaseField(columnName = "vouchers_activated")
    @SerializedName("VouchersActivated")
    private Boolean vouchersActivated;

    /**
     * Primitive int, so a missing JSON value or column reads as 0; getActiveVoucherCount may
     * overwrite it.
     */
    @DatabaseField(columnName = "voucher_count")
    @SerializedName("VoucherCount")
    private int voucherCount;

    /**
     * Defaults to false so a JSON object without "New" still gives a non-null value.
     */
    @DatabaseField(columnName = "is_new")
    @SerializedName("New")
    private Boolean isNew = false;

    /**
     * getNewSince replaces a null here with the current time on first access.
     */
    @DatabaseField(columnName = "new_since")
    @SerializedName("NewSince")
    private Date newSince;

    @DatabaseField(columnName = "days_active")
    @SerializedName("DaysActive")
    private int daysActive;

    /**
     * foreignAutoRefresh loads the TinyLogo row when this company is queried, instead of leaving
     * only its id set.
     */
    @DatabaseField(columnName = "fk_tiny_logo_id", foreign = true,
            foreignAutoRefresh = true, index = true)
    @SerializedName("TinyLogo")
    private TinyLogo tinyLogo;

    @DatabaseField(columnName = "fk_header_bar_logo_id", foreign = true,
            foreignAutoRefresh = true, index = true)
    @SerializedName("HeaderBarLogo")
    private HeaderBarLogo headerBarLogo;

    @DatabaseField(columnName = "fk_company_card_id", foreign = true,
            foreignAutoRefresh = true, index = true)
    @SerializedName("CompanyCard")
    private CompanyCard companyCard;

    @DatabaseField(columnName = "fk_contact_details_id", foreign = true,
            foreignAutoRefresh = true, index = true)
    @SerializedName("ContactDetails")
    private ContactDetails contactDetails;

    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    @SerializedName("PaymentProvider")
    private Collection<PaymentProvider> paymentProviders;

    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    @SerializedName("Settings")
    private Collection<Setting> settings;

    @DatabaseField(columnName = "fk_registration_id", foreign = true,
            foreignAutoRefresh = true, index = true)
    @SerializedName("Registration")
    private Registration registration;

    @DatabaseField(columnName = "fk_rating_service_id", foreign = true,
            foreignAutoRefresh = true, index = true)
    @SerializedName("RatingService")
    private RatingService ratingService;

    /**
     * Starts as an empty list, so getBranches returns non-null unless a null is set.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    private Collection<Branch> branches = new ArrayList<Branch>();

    /**
     * The child tables below (summaries, vouchers, cards) have no SerializedName, so they are
     * filled through the database rather than from the company JSON.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    private Collection<MembershipCardSummary> membershipCardSummaries;

    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    private Collection<VoucherDetails> vouchers;

    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    private Collection<MembershipCardDetails> membershipCards;

    /**
     * No SerializedName, so Gson uses the field name; the value is stored locally and is not
     * parcelled.
     */
    @DatabaseField(columnName = "my_samy")
    private boolean mySamy;

    /**
     * Not a database column, so the category ids exist only on objects freshly parsed from JSON or
     * set by hand.
     */
    @SerializedName("Categories")
    private List<Integer> categoryIds;

    /**
     * The JSON "Branches" array goes into simpleBranches, not into the branches field.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    @SerializedName("Branches")
    private Collection<SimpleBranch> simpleBranches;

    public CompanyDetails() {
    }

    public Collection<AlertDetails> getAlertDetails() {
        return alertDetails;
    }

    public void setAlertDetails(Collection<AlertDetails> alertDetails) {
        this.alertDetails = alertDetails;
    }

    /**
     * Lazy child collection of AlertDetails rows linked through their companyDetails field; it is
     * not parcelled.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "companyDetails")
    private Collection<AlertDetails> alertDetails;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getBranchCount() {
        return branchCount;
    }

    public void setBranchCount(Integer branchCount) {
        this.branchCount = branchCount;
    }

    public Integer getMembershipCardCount() {
        return membershipCardCount;
    }

    public void setMembershipCardCount(Integer membershipCardCount) {
        this.membershipCardCount = membershipCardCount;
    }

    public Long getRevision() {
        return revision;
    }

    public void setRevision(Long revision) {
        this.revision = revision;
    }

    public Long getCacheTimeStamp() {
        return cacheTimeStamp;
    }

    public void setCacheTimeStamp(Long cacheTimeStamp) {
        this.cacheTimeStamp = cacheTimeStamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubline() {
        return subline;
    }

    public void setSubline(String subline) {
        this.subline = subline;
    }

    public String getRss() {
        return rss;
    }

    public void setRss(String rss) {
        this.rss = rss;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean isVoucherService() {
        return voucherService;
    }

    public void setVoucherService(Boolean voucherService) {
        this.voucherService = voucherService;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getSortSize() {
        return sortSize;
    }

    public void setSortSize(int sortSize) {
        this.sortSize = sortSize;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public Collection<Integer> getPossibleVoucherCategories() {
        return possibleVoucherCategories;
    }

    public void setPossibleVoucherCategories(
            Collection<Integer> possibleVoucherCategories) {
        this.possibleVoucherCategories = possibleVoucherCategories;
    }

    public Boolean isVouchersActivated() {
        return vouchersActivated;
    }

    public void setVouchersActivated(Boolean vouchersActivated) {
        this.vouchersActivated = vouchersActivated;
    }

    public int getVoucherCount() {
        return voucherCount;
    }

    public void setVoucherCount(int voucherCount) {
        this.voucherCount = voucherCount;
    }

    public Boolean isIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * The first read with no date stores the current time, so later reads and writeToParcel see
     * that same instant instead of null.
     */
    public Date getNewSince() {
        if (newSince == null)
            newSince = new Date();
        return newSince;
    }

    public void setNewSince(Date newSince) {
        this.newSince = newSince;
    }

    public int getDaysActive() {
        return daysActive;
    }

    public void setDaysActive(int daysActive) {
        this.daysActive = daysActive;
    }

    public TinyLogo getTinyLogo() {
        return tinyLogo;
    }

    public void setTinyLogo(TinyLogo tinyLogo) {
        this.tinyLogo = tinyLogo;
    }

    public HeaderBarLogo getHeaderBarLogo() {
        return headerBarLogo;
    }

    public void setHeaderBarLogo(HeaderBarLogo headerBarLogo) {
        this.headerBarLogo = headerBarLogo;
    }

    public CompanyCard getCompanyCard() {
        return companyCard;
    }

    public void setCompanyCard(CompanyCard companyCard) {
        this.companyCard = companyCard;
    }

    public ContactDetails getContactDetails() {
        return contactDetails;
    }

    public void setContactDetails(ContactDetails contactDetails) {
        this.contactDetails = contactDetails;
    }

    public Collection<PaymentProvider> getPaymentProviders() {
        return paymentProviders;
    }

    public void setPaymentProviders(Collection<PaymentProvider> paymentProviders) {
        this.paymentProviders = paymentProviders;
    }

    public Collection<Setting> getSettings() {
        return settings;
    }

    public void setSettings(Collection<Setting> settings) {
        this.settings = settings;
    }

    public Registration getRegistration() {
        return registration;
    }

    public void setRegistration(Registration registration) {
        this.registration = registration;
    }

    public RatingService getRatingService() {
        return ratingService;
    }

    public void setRatingService(RatingService ratingService) {
        this.ratingService = ratingService;
    }

    public Collection<MenuServiceItem> getMenuServiceItems() {
        return menuServiceItems;
    }

    public void setMenuServiceItems(Collection<MenuServiceItem> menuServiceItems) {
        this.menuServiceItems = menuServiceItems;
    }

    public Collection<Branch> getBranches() {
        return branches;
    }

    public void setBranches(Collection<Branch> branches) {
        this.branches = branches;
    }

    /**
     * Returns the same field as isVoucherService; the same holds for getVouchersActivated and
     * getIsNew further down.
     */
    public Boolean getVoucherService() {
        return voucherService;
    }

    public Boolean getVouchersActivated() {
        return vouchersActivated;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public Collection<VoucherDetails> getVouchers() {
        return vouchers;
    }

    public void setVouchers(Collection<VoucherDetails> vouchers) {
        this.vouchers = vouchers;
    }

    public Collection<MembershipCardDetails> getMembershipCards() {
        return membershipCards;
    }

    public void setMembershipCards(
            Collection<MembershipCardDetails> membershipCards) {
        this.membershipCards = membershipCards;
    }

    public Collection<MembershipCardSummary> getMembershipCardSummaries() {
        return membershipCardSummaries;
    }

    public void setMembershipCardSummaries(
            Collection<MembershipCardSummary> membershipCardSummaries) {
        this.membershipCardSummaries = membershipCardSummaries;
    }

    public boolean isMySamy() {
        return mySamy;
    }

    public void setMySamy(boolean mySamy) {
        this.mySamy = mySamy;
    }

    public String toString() {
        // Null title or subline appear as the text "null".
        return title + ", " + subline;
    }

    public Collection<SimpleBranch> getSimpleBranches() {
        return simpleBranches;
    }

    public void setSimpleBranches(Collection<SimpleBranch> simpleBranches) {
        this.simpleBranches = simpleBranches;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(ratingService, flags);
        out.writeParcelable(registration, flags);
        out.writeString(url);
        out.writeInt(daysActive);
        out.writeString(subline);
        out.writeInt(voucherCount);
        out.writeInt(sortSize);
        // Null and false are both written as 0, so a parcelled null isNew comes back as false.
        out.writeByte((byte) (isNew != null && isNew == true ? 1 : 0));
        out.writeParcelable(companyCard, flags);
        out.writeInt(region);
        out.writeString(phone);
        // The boxed fields from here on are written as values, so a null one comes back null. The
        // try block only logs a failure of a nested write.
        try {
            // getNewSince is used instead of the field so that a null date becomes the current
            // time and is stored in the field as a side effect.
            out.writeLong(getNewSince().getTime());
            out.writeString(rss);
            out.writeParcelable(headerBarLogo, flags);
            out.writeParcelable(contactDetails, flags);
            out.writeValue(vouchersActivated);
            out.writeValue(id);
            out.writeParcelable(tinyLogo, flags);
            out.writeValue(revision);
            out.writeString(title);
            out.writeValue(voucherService);
            // The lists are copied, since writeTypedList takes a List and these may be database
            // collections.
            out.writeTypedList(menuServiceItems == null ? null : new ArrayList<MenuServiceItem>(menuServiceItems));
            out.writeTypedList(branches == null ? null : new ArrayList<Branch>(branches));
            out.writeTypedList(paymentProviders == null ? null : new ArrayList<PaymentProvider>(paymentProviders));
            out.writeTypedList(settings == null ? null : new ArrayList<Setting>(settings));
        } catch (Exception err) {
            Log.e(CompanyDetails.class.getSimpleName(), "Exception Stacktrace", err);
        }
    }

    /**
     * Parcel calls this when rebuilding a CompanyDetails or an array of them; the Parcelable
     * contract needs it as a public static field named CREATOR.
     */
    public static final Creator<CompanyDetails> CREATOR = new Creator<CompanyDetails>() {
        public CompanyDetails createFromParcel(Parcel in) {
            return new CompanyDetails(in);
        }

        public CompanyDetails[] newArray(int size) {
            return new CompanyDetails[size];
        }
    };

    private CompanyDetails(Parcel in) {
        // this() runs the field initialisers first (empty branches, isNew false), which the reads
        // below then overwrite.
        this();
        // Each nested type is read with its own class loader so Parcel can resolve its CREATOR.
        ratingService = in
                .readParcelable(RatingService.class.getClassLoader());
        registration = in.readParcelable(Registration.class.getClassLoader());
        url = in.readString();
        daysActive = in.readInt();
        subline = in.readString();
        voucherCount = in.readInt();
        sortSize = in.readInt();
        isNew = in.readByte() == 1;
        companyCard = in.readParcelable(CompanyCard.class.getClassLoader());
        region = in.readInt();
        phone = in.readString();
        // After unparcelling, newSince is always non-null, because the writer never sends a null
        // date.
        newSince = new Date(in.readLong());
        rss = in.readString();
        headerBarLogo = in.readParcelable(HeaderBarLogo.class.getClassLoader());
        contactDetails = in.readParcelable(ContactDetails.class
                .getClassLoader());
        // A null class loader is enough here, since Boolean, Integer and Long are built-in types
        // that readValue handles directly; a null written by writeValue comes back as null.
        vouchersActivated = (Boolean) in.readValue(null);
        id = (Integer) in.readValue(null);
        tinyLogo = in.readParcelable(TinyLogo.class.getClassLoader());
        revision = (Long) in.readValue(null);
        title = in.readString();
        voucherService = (Boolean) in.readValue(null);
        menuServiceItems = in.createTypedArrayList(MenuServiceItem.CREATOR);
        // A null list written by writeTypedList comes back as null here, replacing the empty
        // default list that this() set up.
        branches = in.createTypedArrayList(Branch.CREATOR);
        paymentProviders = in.createTypedArrayList(PaymentProvider.CREATOR);
        settings = in.createTypedArrayList(Setting.CREATOR);
    }

    /**
     * Lowercases both titles with the default locale before comparing, so "apple" sorts before
     * "Banana". A plain compareTo would put "Banana" first, since 'B' (66) is less than 'a' (97).
     * Both titles must be non-null, or toLowerCase throws.
     */
    public static final Comparator<CompanyDetails> COMPARATOR_NAME_ASC = new Comparator<CompanyDetails>() {

        @Override
        public int compare(CompanyDetails comp, CompanyDetails compTwo) {

            return comp.getTitle().toLowerCase()
                    .compareTo(compTwo.getTitle().toLowerCase());
        }
    };

    public static final Comparator<CompanyDetails> COMPARATOR_NAME_DESC = new Comparator<CompanyDetails>() {

        @Override
        public int compare(CompanyDetails comp, CompanyDetails compTwo) {

            // Swapping the arguments reverses the order of COMPARATOR_NAME_ASC, with the same case
            // handling and non-null requirement.
            return compTwo.getTitle().toLowerCase()
                    .compareTo(comp.getTitle().toLowerCase());
        }
    };

    public List<Integer> getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(List<Integer> categoryIds) {
        this.categoryIds = categoryIds;
    }
}
