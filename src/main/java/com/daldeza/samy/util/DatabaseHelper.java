/*
 * Opens, creates and upgrades the app's local SQLite database through ORMLite, and hands out one
 * DAO per entity class. onCreate creates every table, and onUpgrade moves an older file to the
 * current version one step at a time with ALTER statements. After either one, loadManagers fills
 * the DAO fields. Each getter reloads all of them when its own field is still null, so a caller
 * can use any getter without setting anything up first. Other methods empty the tables on a region
 * change, rebuild the end-user table, or copy the database file into the app's files folder.
 */
package com.daldeza.samy.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.AlertSummary;
import net.eldavan.webservice.Branch;
import net.eldavan.webservice.Category;
import net.eldavan.webservice.CompanyCard;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.CompanyDetailsCategories;
import net.eldavan.webservice.CompanySummary;
import net.eldavan.webservice.ContactDetailBaseModel;
import net.eldavan.webservice.ContactDetails;
import net.eldavan.webservice.EmailAddress;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Field;
import net.eldavan.webservice.FieldSubmission;
import net.eldavan.webservice.Form;
import net.eldavan.webservice.HeaderBarLogo;
import net.eldavan.webservice.Hologram;
import net.eldavan.webservice.Hotline;
import net.eldavan.webservice.ImageSize;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.InteractionLocation;
import net.eldavan.webservice.Language;
import net.eldavan.webservice.MembershipCardDetails;
import net.eldavan.webservice.MembershipCardSummary;
import net.eldavan.webservice.MenuServiceItem;
import net.eldavan.webservice.PaymentProvider;
import net.eldavan.webservice.PhoneNumber;
import net.eldavan.webservice.RatingService;
import net.eldavan.webservice.Region;
import net.eldavan.webservice.Registration;
import net.eldavan.webservice.Setting;
import net.eldavan.webservice.SimpleBranch;
import net.eldavan.webservice.TesterId;
import net.eldavan.webservice.TinyLogo;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.VoucherSummary;
import net.eldavan.webservice.Website;

import org.apache.commons.io.FileUtils;

/**
 * Database helper class used to manage the creation and upgrading of the database. This class also usually provides the
 * DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * onUpgrade uses this as its target and steps the stored version up to it, so raising it needs
     * a matching case there. A file still at version 1 gets both the v2 and the v3 step.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Used both as the SQLite file name and as the suffix of the copy that exportDatabase writes.
     */
    private static final String DATABASE_NAME = "samy.db";

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * A single statement, so onUpgrade passes it to execSQL as it is when the stored version is 1.
     */
    private static final String UPGRADE_TO_V2 = "ALTER TABLE company_details ADD cache_timestamp INTEGER;";
    /**
     * Two ALTER statements joined in one string and ended by semicolons; onUpgrade splits them on
     * ';' and runs them one by one.
     */
    private static final String UPGRADE_TO_V3 = "ALTER TABLE `voucherdetails` ADD `company_id` INTEGER; " +
    "ALTER TABLE `voucher_summary` ADD `company_id` INTEGER;";


    /**
     * Every DAO field starts null and is filled only by loadManagers. The getters read these
     * fields and trigger a reload of all of them whenever the one they need is still null.
     */
    private Dao<AlertSummary, Integer> alertSummaryManager = null;
    private Dao<AlertDetails, Integer> alertDetailsManager = null;
    private Dao<Branch, Integer> branchManager = null;
    private Dao<Category, Integer> categoryManager = null;
    private Dao<CompanyCard, Integer> companyCardManager = null;
    private Dao<CompanyDetails, Integer> companyDetailsManager = null;
    private Dao<CompanyDetailsCategories, Integer> companyDetailsCategoriesManager = null;
    private Dao<CompanySummary, Integer> companySummaryManager = null;
    private Dao<ContactDetailBaseModel, Integer> contactDetailBaseModelManager = null;
    private Dao<ContactDetails, Integer> contactDetailsManager = null;
    private Dao<EndUserDetails, Integer> endUserDetailsManager = null;
    private Dao<EmailAddress, Integer> emailAddressManager = null;
    private Dao<Field, Integer> fieldManager = null;
    private Dao<FieldSubmission, Integer> fieldSubmissionManager = null;
    private Dao<Form, Integer> formManager = null;
    private Dao<HeaderBarLogo, Integer> headerBarLogoManager = null;
    private Dao<Hologram, Integer> hologramManager = null;
    private Dao<Hotline, Integer> hotlineManager = null;
    private Dao<ImageSize, Integer> imageSizeManager = null;
    private Dao<Language, Integer> languageManager = null;
    private Dao<MembershipCardSummary, Integer> membershipCardSummaryManager = null;
    private Dao<MembershipCardDetails, Integer> membershipCardDetailsManager = null;
    private Dao<MenuServiceItem, Integer> menuServiceItemManager = null;
    private Dao<PaymentProvider, Integer> paymentProviderManager = null;
    private Dao<PhoneNumber, Integer> phoneNumberManager = null;
    private Dao<RatingService, Integer> ratingServiceManager = null;
    private Dao<Region, Integer> regionManager = null;
    private Dao<Registration, Integer> registrationManager = null;
    private Dao<Setting, Integer> settingManager = null;
    private Dao<SimpleBranch, Integer> simpleBranchManager = null;
    private Dao<TinyLogo, Integer> tinyLogoManager = null;
    private Dao<TesterId, Integer> testerIdManager = null;
    private Dao<VoucherSummary, Integer> voucherSummaryManager = null;
    private Dao<VoucherDetails, Integer> voucherDetailsManager = null;
    private Dao<Website, Integer> websiteManager = null;
    private Dao<Interaction, Integer> interactionManager = null;
    private Dao<InteractionLocation, Integer> interactionLocationManager = null;

    /**
     * Kept only so that exportDatabase can find the app's private files directory.
     */
    private final Context context;

    /**
     * The null cursor factory makes SQLite use its default cursors. The file is opened, and
     * onCreate or onUpgrade run, only on first access to the database, not here.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Fetches the DAO for every entity class in turn inside a single try. If one getDao call
     * throws, for example for Form, then Form and every field assigned after it keep their earlier
     * value (null on the first load), while the fields before it hold fresh DAOs. The exception is
     * only logged, so a caller sees the failure as a null returned from a getter.
     */
    public void loadManagers() {
        try {
            alertSummaryManager = getDao(AlertSummary.class);
            alertDetailsManager = getDao(AlertDetails.class);
            branchManager = getDao(Branch.class);
            categoryManager = getDao(Category.class);
            companyCardManager = getDao(CompanyCard.class);
            companyDetailsManager = getDao(CompanyDetails.class);
            companySummaryManager = getDao(CompanySummary.class);
            contactDetailBaseModelManager = getDao(ContactDetailBaseModel.class);
            contactDetailsManager = getDao(ContactDetails.class);
            companyDetailsCategoriesManager = getDao(CompanyDetailsCategories.class);
            endUserDetailsManager = getDao(EndUserDetails.class);
            emailAddressManager = getDao(EmailAddress.class);
            fieldManager = getDao(Field.class);
            fieldSubmissionManager = getDao(FieldSubmission.class);
            formManager = getDao(Form.class);
            headerBarLogoManager = getDao(HeaderBarLogo.class);
            hologramManager = getDao(Hologram.class);
            hotlineManager = getDao(Hotline.class);
            imageSizeManager = getDao(ImageSize.class);
            languageManager = getDao(Language.class);
            membershipCardSummaryManager = getDao(MembershipCardSummary.class);
            membershipCardDetailsManager = getDao(MembershipCardDetails.class);
            menuServiceItemManager = getDao(MenuServiceItem.class);
            paymentProviderManager = getDao(PaymentProvider.class);
            phoneNumberManager = getDao(PhoneNumber.class);
            ratingServiceManager = getDao(RatingService.class);
            regionManager = getDao(Region.class);
            registrationManager = getDao(Registration.class);
            settingManager = getDao(Setting.class);
            simpleBranchManager = getDao(SimpleBranch.class);
            tinyLogoManager = getDao(TinyLogo.class);
            testerIdManager = getDao(TesterId.class);
            voucherSummaryManager = getDao(VoucherSummary.class);
            voucherDetailsManager = getDao(VoucherDetails.class);
            websiteManager = getDao(Website.class);
            interactionManager = getDao(Interaction.class);
            interactionLocationManager = getDao(InteractionLocation.class);
        }
        catch (Exception e) {
            // Swallowed on purpose of the shown flow: neither onCreate nor onUpgrade nor the
            // getters get an exception from here.
            Log.e(TAG, "Unable to load managers", e);
        }
    }

    /**
     * Despite its name it drops nothing. It delegates to clearTablesForRegionChange, so the tables
     * and their columns stay and only their rows go.
     */
    public void dropTablesForRegionChange() throws SQLException {
        clearTablesForRegionChange();
    }

    /**
     * Deletes the rows of every entity table except EndUserDetails, Region and TesterId, whose
     * rows survive a region change. There is no transaction around the calls, so if one clearTable
     * throws, the tables before it are already empty and the later ones keep their rows.
     */
    public void clearTablesForRegionChange() throws SQLException {
        ConnectionSource connectionSource = getConnectionSource();
        // With no connection source the method only logs and returns normally, so the caller
        // cannot tell from the result that nothing was cleared.
        if (connectionSource != null) {
            TableUtils.clearTable(connectionSource, AlertSummary.class);
            TableUtils.clearTable(connectionSource, AlertDetails.class);
            TableUtils.clearTable(connectionSource, Branch.class);
            TableUtils.clearTable(connectionSource, Category.class);
            TableUtils.clearTable(connectionSource, CompanyCard.class);
            TableUtils.clearTable(connectionSource, CompanyDetails.class);
            TableUtils.clearTable(connectionSource, CompanySummary.class);
            TableUtils.clearTable(connectionSource, ContactDetailBaseModel.class);
            TableUtils.clearTable(connectionSource, ContactDetails.class);
            TableUtils.clearTable(connectionSource, CompanyDetailsCategories.class);
            TableUtils.clearTable(connectionSource, EmailAddress.class);
            TableUtils.clearTable(connectionSource, Field.class);
            TableUtils.clearTable(connectionSource, FieldSubmission.class);
            TableUtils.clearTable(connectionSource, Form.class);
            TableUtils.clearTable(connectionSource, HeaderBarLogo.class);
            TableUtils.clearTable(connectionSource, Hologram.class);
            TableUtils.clearTable(connectionSource, Hotline.class);
            TableUtils.clearTable(connectionSource, ImageSize.class);
            TableUtils.clearTable(connectionSource, Language.class);
            TableUtils.clearTable(connectionSource, MembershipCardSummary.class);
            TableUtils.clearTable(connectionSource, MembershipCardDetails.class);
            TableUtils.clearTable(connectionSource, MenuServiceItem.class);
            TableUtils.clearTable(connectionSource, PaymentProvider.class);
            TableUtils.clearTable(connectionSource, PhoneNumber.class);
            TableUtils.clearTable(connectionSource, RatingService.class);
            TableUtils.clearTable(connectionSource, Registration.class);
            TableUtils.clearTable(connectionSource, Setting.class);
            TableUtils.clearTable(connectionSource, SimpleBranch.class);
            TableUtils.clearTable(connectionSource, TinyLogo.class);
            TableUtils.clearTable(connectionSource, VoucherSummary.class);
            TableUtils.clearTable(connectionSource, VoucherDetails.class);
            TableUtils.clearTable(connectionSource, Website.class);
            TableUtils.clearTable(connectionSource, Interaction.class);
            TableUtils.clearTable(connectionSource, InteractionLocation.class);
        }
        else {
            Log.e(TAG, "No Connection Source to Clear Tables");
        }
    }

    /**
     * Passing true as ignoreErrors means a table that does not exist is skipped rather than
     * stopping the rest of the drops.
     */
    private void dropAllTables(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, AlertSummary.class, true);
        TableUtils.dropTable(connectionSource, AlertDetails.class, true);
        TableUtils.dropTable(connectionSource, Branch.class, true);
        TableUtils.dropTable(connectionSource, Category.class, true);
        TableUtils.dropTable(connectionSource, CompanyCard.class, true);
        TableUtils.dropTable(connectionSource, CompanyDetails.class, true);
        TableUtils.dropTable(connectionSource, CompanySummary.class, true);
        TableUtils.dropTable(connectionSource, ContactDetailBaseModel.class, true);
        TableUtils.dropTable(connectionSource, ContactDetails.class, true);
        TableUtils.dropTable(connectionSource, CompanyDetailsCategories.class, true);
        TableUtils.dropTable(connectionSource, EndUserDetails.class, true);
        TableUtils.dropTable(connectionSource, EmailAddress.class, true);
        TableUtils.dropTable(connectionSource, Field.class, true);
        TableUtils.dropTable(connectionSource, FieldSubmission.class, true);
        TableUtils.dropTable(connectionSource, Form.class, true);
        TableUtils.dropTable(connectionSource, HeaderBarLogo.class, true);
        TableUtils.dropTable(connectionSource, Hologram.class, true);
        TableUtils.dropTable(connectionSource, Hotline.class, true);
        TableUtils.dropTable(connectionSource, ImageSize.class, true);
        TableUtils.dropTable(connectionSource, Language.class, true);
        TableUtils.dropTable(connectionSource, MembershipCardSummary.class, true);
        TableUtils.dropTable(connectionSource, MembershipCardDetails.class, true);
        TableUtils.dropTable(connectionSource, MenuServiceItem.class, true);
        TableUtils.dropTable(connectionSource, PaymentProvider.class, true);
        TableUtils.dropTable(connectionSource, PhoneNumber.class, true);
        TableUtils.dropTable(connectionSource, RatingService.class, true);
        TableUtils.dropTable(connectionSource, Region.class, true);
        TableUtils.dropTable(connectionSource, Registration.class, true);
        TableUtils.dropTable(connectionSource, Setting.class, true);
        TableUtils.dropTable(connectionSource, SimpleBranch.class, true);
        TableUtils.dropTable(connectionSource, TesterId.class, true);
        TableUtils.dropTable(connectionSource, TinyLogo.class, true);
        TableUtils.dropTable(connectionSource, VoucherSummary.class, true);
        TableUtils.dropTable(connectionSource, VoucherDetails.class, true);
        TableUtils.dropTable(connectionSource, Website.class, true);
        TableUtils.dropTable(connectionSource, Interaction.class, true);
        TableUtils.dropTable(connectionSource, InteractionLocation.class, true);
    }

    /**
     * Drops and recreates the EndUserDetails table, which discards all its rows and rebuilds its
     * columns from the current entity definition. When getConnectionSource returns null it does
     * nothing and logs nothing.
     */
    public void recreateEndUserDetailsTable() throws SQLException {
        ConnectionSource connectionSource = getConnectionSource();
        if (connectionSource != null) {
            Log.i(TAG, "recreating end user details table");
            // ignoreErrors is true, so this also works when the table is already gone and the
            // create below still runs.
            TableUtils.dropTable(connectionSource, EndUserDetails.class, true);
            TableUtils.createTableIfNotExists(connectionSource, EndUserDetails.class);
        }
    }

    /**
     * Creates the table for every entity class that has a DAO field.
     */
    public void createTables(ConnectionSource connectionSource) throws SQLException {
        // onCreate passes its own connection source; other callers may pass null to use the
        // helper's.
        if (connectionSource == null) {
            connectionSource = getConnectionSource();
        }
        // IF NOT EXISTS leaves existing tables and their rows untouched on repeat calls, but it
        // also never adds new columns to an existing table. That is why onUpgrade alters tables
        // itself.
        TableUtils.createTableIfNotExists(connectionSource, AlertSummary.class);
        TableUtils.createTableIfNotExists(connectionSource, AlertDetails.class);
        TableUtils.createTableIfNotExists(connectionSource, Branch.class);
        TableUtils.createTableIfNotExists(connectionSource, Category.class);
        TableUtils.createTableIfNotExists(connectionSource, CompanyCard.class);
        TableUtils.createTableIfNotExists(connectionSource, CompanyDetails.class);
        TableUtils.createTableIfNotExists(connectionSource, CompanyDetailsCategories.class);
        TableUtils.createTableIfNotExists(connectionSource, CompanySummary.class);
        TableUtils.createTableIfNotExists(connectionSource, ContactDetailBaseModel.class);
        TableUtils.createTableIfNotExists(connectionSource, ContactDetails.class);
        TableUtils.createTableIfNotExists(connectionSource, EndUserDetails.class);
        TableUtils.createTableIfNotExists(connectionSource, EmailAddress.class);
        TableUtils.createTableIfNotExists(connectionSource, Field.class);
        TableUtils.createTableIfNotExists(connectionSource, FieldSubmission.class);
        TableUtils.createTableIfNotExists(connectionSource, Form.class);
        TableUtils.createTableIfNotExists(connectionSource, HeaderBarLogo.class);
        TableUtils.createTableIfNotExists(connectionSource, Hologram.class);
        TableUtils.createTableIfNotExists(connectionSource, Hotline.class);
        TableUtils.createTableIfNotExists(connectionSource, ImageSize.class);
        TableUtils.createTableIfNotExists(connectionSource, Language.class);
        TableUtils.createTableIfNotExists(connectionSource, MembershipCardSummary.class);
        TableUtils.createTableIfNotExists(connectionSource, MembershipCardDetails.class);
        TableUtils.createTableIfNotExists(connectionSource, MenuServiceItem.class);
        TableUtils.createTableIfNotExists(connectionSource, PaymentProvider.class);
        TableUtils.createTableIfNotExists(connectionSource, PhoneNumber.class);
        TableUtils.createTableIfNotExists(connectionSource, RatingService.class);
        TableUtils.createTableIfNotExists(connectionSource, Region.class);
        TableUtils.createTableIfNotExists(connectionSource, Registration.class);
        TableUtils.createTableIfNotExists(connectionSource, Setting.class);
        TableUtils.createTableIfNotExists(connectionSource, SimpleBranch.class);
        TableUtils.createTableIfNotExists(connectionSource, TesterId.class);
        TableUtils.createTableIfNotExists(connectionSource, TinyLogo.class);
        TableUtils.createTableIfNotExists(connectionSource, VoucherSummary.class);
        TableUtils.createTableIfNotExists(connectionSource, VoucherDetails.class);
        TableUtils.createTableIfNotExists(connectionSource, Website.class);
        TableUtils.createTableIfNotExists(connectionSource, Interaction.class);
        TableUtils.createTableIfNotExists(connectionSource, InteractionLocation.class);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Writes the generated CREATE statements for VoucherDetails to the log at error level.
            // A failure here is only printed and does not stop table creation below.
            Log.e(TAG, String.valueOf(TableUtils.getCreateTableStatements(connectionSource, VoucherDetails.class)));
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            if(!sqLiteDatabase.isReadOnly()) {
                sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
            }
            createTables(connectionSource);
        }
        catch (SQLException e) {
            // A failure while creating tables is rethrown, so the creation is rolled back and
            // onCreate runs again on the next open instead of leaving only some of the tables.
            Log.e(TAG, "onCreate", e);
            throw new RuntimeException(e);
        }
        // Runs only after the tables exist, so the DAOs are ready as soon as the first creation
        // finishes.
        loadManagers();
    }


    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.e(TAG, "Upgrading Database! from v" + oldVersion + " to v" + newVersion);
        // Each pass applies the step from oldVersion to oldVersion + 1. From 1 to 3 the loop runs
        // case 1 and then case 2; from 2 to 3 it runs only case 2. Any stored version without a
        // case falls to default and changes nothing.
        for (; oldVersion < newVersion; oldVersion++) {
            switch (oldVersion) {
                case 1:
                    sqLiteDatabase.execSQL(UPGRADE_TO_V2);
                    break;
                case 2:
                    // execSQL runs only the first statement of a string, so run each one separately
                    for (String statement : UPGRADE_TO_V3.split(";")) {
                        // Skips any piece that is only whitespace, so a stray semicolon does not
                        // send an empty statement.
                        if (!statement.trim().isEmpty()) {
                            // Adds back the terminator that split removed.
                            sqLiteDatabase.execSQL(statement + ";");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Reloads the DAOs after the schema changes, so the getters hand out managers built on the
        // upgraded file.
        loadManagers();
        Log.e(TAG, "Upgrade done to v" + newVersion);
    }

    /**
     * Close the database connections.
     */
    @Override
    public void close() {
        // Only delegates to the superclass. The DAO fields are not reset here, so after close the
        // getters return the same DAO objects and do not reload them.
        super.close();
    }


    /**
     * The pattern used by every getter: a null field triggers a full loadManagers, and the field
     * is returned afterwards. It can still be null if loading failed before reaching this entity.
     */
    public Dao<AlertSummary, Integer> getAlertSummaryManager() {
        if(alertSummaryManager == null) {
            loadManagers();
        }
        return alertSummaryManager;
    }

    public Dao<AlertDetails, Integer> getAlertDetailsManager() {
        if(alertDetailsManager == null) {
            loadManagers();
        }
        return alertDetailsManager;
    }

    public Dao<Branch, Integer> getBranchManager() {
        if(branchManager == null) {
            loadManagers();
        }
        return branchManager;
    }

    public Dao<Category, Integer> getCategoryManager() {
        if(categoryManager == null) {
            loadManagers();
        }
        return categoryManager;
    }

    public Dao<CompanyCard, Integer> getCompanyCardManager() {
        if(companyCardManager == null) {
            loadManagers();
        }
        return companyCardManager;
    }

    public Dao<CompanyDetails, Integer> getCompanyDetailsManager() {
        if(companyDetailsManager == null) {
            loadManagers();
        }
        return companyDetailsManager;
    }

    public Dao<CompanyDetailsCategories, Integer> getCompanyDetailsCategoriesManager() {
        if(companyDetailsCategoriesManager == null) {
            loadManagers();
        }
        return companyDetailsCategoriesManager;
    }

    /**
     * TesterId rows are left in place by clearTablesForRegionChange, although the table is still
     * created and dropped with the others.
     */
    public Dao<TesterId, Integer> getTesterIdManager() {
        if(testerIdManager == null) {
            loadManagers();
        }
        return testerIdManager;
    }

    public Dao<CompanySummary, Integer> getCompanySummaryManager() {
        if(companySummaryManager == null) {
            loadManagers();
        }
        return companySummaryManager;
    }

    public Dao<ContactDetailBaseModel, Integer> getContactDetailBaseModelManager() {
        if(contactDetailBaseModelManager == null) {
            loadManagers();
        }
        return contactDetailBaseModelManager;
    }

    public Dao<ContactDetails, Integer> getContactDetailsManager() {
        if(contactDetailsManager == null) {
            loadManagers();
        }
        return contactDetailsManager;
    }

    /**
     * recreateEndUserDetailsTable rebuilds this table but does not reset this field, so the getter
     * keeps returning the DAO it already holds.
     */
    public Dao<EndUserDetails, Integer> getEndUserDetailsManager() {
        if(endUserDetailsManager == null) {
            loadManagers();
        }
        return endUserDetailsManager;
    }

    public Dao<EmailAddress, Integer> getEmailAddressManager() {
        if(emailAddressManager == null) {
            loadManagers();
        }
        return emailAddressManager;
    }

    public Dao<Field, Integer> getFieldManager() {
        if(fieldManager == null) {
            loadManagers();
        }
        return fieldManager;
    }

    public Dao<FieldSubmission, Integer> getFieldSubmissionManager() {
        if(fieldSubmissionManager == null) {
            loadManagers();
        }
        return fieldSubmissionManager;
    }

    public Dao<Form, Integer> getFormManager() {
        if(formManager == null) {
            loadManagers();
        }
        return formManager;
    }

    public Dao<HeaderBarLogo, Integer> getHeaderBarLogoManager() {
        if(headerBarLogoManager == null) {
            loadManagers();
        }
        return headerBarLogoManager;
    }

    public Dao<Hologram, Integer> getHologramManager() {
        if(hologramManager == null) {
            loadManagers();
        }
        return hologramManager;
    }

    public Dao<Hotline, Integer> getHotlineManager() {
        if(hotlineManager == null) {
            loadManagers();
        }
        return hotlineManager;
    }

    public Dao<ImageSize, Integer> getImageSizeManager() {
        if(imageSizeManager == null) {
            loadManagers();
        }
        return imageSizeManager;
    }

    public Dao<Language, Integer> getLanguageManager() {
        if(languageManager == null) {
            loadManagers();
        }
        return languageManager;
    }

    public Dao<MembershipCardSummary, Integer> getMembershipCardSummaryManager() {
        if(membershipCardSummaryManager == null) {
            loadManagers();
        }
        return membershipCardSummaryManager;
    }

    public Dao<MembershipCardDetails, Integer> getMembershipCardDetailsManager() {
        if(membershipCardDetailsManager == null) {
            loadManagers();
        }
        return membershipCardDetailsManager;
    }

    public Dao<MenuServiceItem, Integer> getMenuServiceItemManager() {
        if(menuServiceItemManager == null) {
            loadManagers();
        }
        return menuServiceItemManager;
    }

    public Dao<PaymentProvider, Integer> getPaymentProviderManager() {
        if(paymentProviderManager == null) {
            loadManagers();
        }
        return paymentProviderManager;
    }

    public Dao<PhoneNumber, Integer> getPhoneNumberManager() {
        if(phoneNumberManager == null) {
            loadManagers();
        }
        return phoneNumberManager;
    }

    public Dao<RatingService, Integer> getRatingServiceManager() {
        if(ratingServiceManager == null) {
            loadManagers();
        }
        return ratingServiceManager;
    }

    /**
     * Region rows survive clearTablesForRegionChange, unlike most other entity tables.
     */
    public Dao<Region, Integer> getRegionManager() {
        if(regionManager == null) {
            loadManagers();
        }
        return regionManager;
    }

    public Dao<Registration, Integer> getRegistrationManager() {
        if(registrationManager == null) {
            loadManagers();
        }
        return registrationManager;
    }

    public Dao<Setting, Integer> getSettingManager() {
        if(settingManager == null) {
            loadManagers();
        }
        return settingManager;
    }

    public Dao<SimpleBranch, Integer> getSimpleBranchManager() {
        if(simpleBranchManager == null) {
            loadManagers();
        }
        return simpleBranchManager;
    }

    public Dao<TinyLogo, Integer> getTinyLogoManager() {
        if(tinyLogoManager == null) {
            loadManagers();
        }
        return tinyLogoManager;
    }

    public Dao<VoucherSummary, Integer> getVoucherSummaryManager() {
        if(voucherSummaryManager == null) {
            loadManagers();
        }
        return voucherSummaryManager;
    }

    public Dao<VoucherDetails, Integer> getVoucherDetailsManager() {
        if(voucherDetailsManager == null) {
            loadManagers();
        }
        return voucherDetailsManager;
    }

    public Dao<Website, Integer> getWebsiteManager() {
        if(websiteManager == null) {
            loadManagers();
        }
        return websiteManager;
    }

    public Dao<Interaction, Integer> getInteractionManager() {
        if(interactionManager == null) {
            loadManagers();
        }
        return interactionManager;
    }

    /**
     * Like the other getters, a failed reload is only logged, so callers should expect null here
     * when loadManagers could not reach this entity.
     */
    public Dao<InteractionLocation, Integer> getInteractionLocationManager() {
        if(interactionLocationManager == null) {
            loadManagers();
        }
        return interactionLocationManager;
    }

    /**
     * This copies the database file to a folder in the app's private files and returns the path of
     * the copy; other apps cannot read it there. It returns an empty string, not null, when that
     * folder is not writable. A failed copy throws to the caller.
     */
    public String exportDatabase() throws Exception {
        File filesDir = context.getFilesDir();
        // The device's data root. The database path below is built relative to it rather than
        // taken from the context.
        File data = Environment.getDataDirectory();

        // Only the time of day goes into the name, for example 14:05:09 gives the prefix
        // "14.05.09_".
        SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss_");

        String result = "";

        // When the files directory is not writable, no folder is made and no copy is attempted,
        // and the empty result is returned.
        if (filesDir.canWrite())
        {
            // The package name is written into the path here. java.io.File collapses the doubled
            // separators, so this resolves to the databases folder of that package under the data
            // root.
            String currentDBPath = "//data//com.daldeza.samy//databases//" +  DATABASE_NAME;
            File currentDB = new File(data, currentDBPath);
            File backupFolder = new File(filesDir + "/SamyBackupFolder");
            // mkdirs does nothing when the folder already exists, so repeated exports reuse the
            // same folder.
            backupFolder.mkdirs();
            // With the format above, an export at 14:05:09 is written as "14.05.09_samy.db" inside
            // the backup folder.
            File backupDB = new File(backupFolder, sdf.format(new Date()) + DATABASE_NAME);

            // copyFile replaces a file with the same name, so an export at the same time of day on
            // another day overwrites the earlier copy. It throws IOException when the source file
            // is missing.
            FileUtils.copyFile(currentDB, backupDB);

            // The path is absolute because it is built on the absolute files directory from the
            // context.
            result = backupDB.toString();
        }
        return result;
    }
}
